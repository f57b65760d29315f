package com.sap.twogoandroid.content;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Handler;
import com.sap.android.util.misc.CalendarUtil;
import com.sap.android.util.os.Network;
import com.sap.android.util.os.ToastManager;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.misc.CreateRideState;
import com.sap.twogoandroid.misc.Security;
import com.sap.twogoandroid.model.Model;
import com.sap.twogoandroid.model.ModelAddressLocations;
import com.sap.twogoandroid.model.ModelAgreement;
import com.sap.twogoandroid.model.ModelBlacklist;
import com.sap.twogoandroid.model.ModelLocation;
import com.sap.twogoandroid.model.ModelObjectResponse;
import com.sap.twogoandroid.model.ModelPOI;
import com.sap.twogoandroid.model.ModelRideIntent;
import com.sap.twogoandroid.model.ModelUser;
import com.sap.twogoandroid.model.ModelWayPoint;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class ContentProvider {

	protected final Context mContext;

	private Model mModel;

	protected DataAccessor mDataAccessor;

	protected List<ModelPOI> mPOIsUserAndGlobal;

	public ModelAgreement newTOU;

	/**
	 * Número de días iniciales de búsqueda
	 */
	public static final int NUM_OF_DAYS = 43;

	/**
	 * Número de días iniciales buscados en el pasado
	 */
	public static final int NUM_OF_DAYS_IN_PAST = 14;

	/**
	 * These drawables load when the class initializes, so AppGlobal._context must already be set
	 * by then.
	 */
	public static final Drawable DEFAULT_USER_IMAGE_UNSPECIFIED = AppGlobal._context
			.getResources()
			.getDrawable(R.drawable.generic_person_unspecified);

	public static final Drawable DEFAULT_USER_IMAGE_MALE = AppGlobal._context
			.getResources()
			.getDrawable(R.drawable.generic_person_male);

	public static final Drawable DEFAULT_USER_IMAGE_FEMALE = AppGlobal._context
			.getResources()
			.getDrawable(R.drawable.generic_person_female);

	public static final Drawable DEFAULT_CAR_IMAGE = AppGlobal._context
			.getResources()
			.getDrawable(R.drawable.generic_car);

	public static final Drawable DEFAULT_TEMP_CAR_IMAGE = AppGlobal._context
			.getResources()
			.getDrawable(R.drawable.generic_temp_car);

	public static final String MODEL_UPDATE_ACTION = "com.sap.twogoandroid.ACTION_MODEL_UPDATE";

	public static final String MODEL_UPDATE_TYPE = "com.sap.twogoandroid.TYPE";

	public static final int NOT_FOR_MOCK_MODE = 1;
	public static final int REQUIRES_NETWORK = 2;

	public static final long TEXT_CHANGED_TIMEOUT = 0;

	public static interface ServerTaskRunnable {
		void run(long task_id);
	}

	private static ServerTaskRunnable SERVER_TASK_STARTED_RUNABLE;
	private static ServerTaskRunnable SERVER_TASK_FINISHED_RUNABLE;

	public static void setServerTaskStartedRunable(ServerTaskRunnable runable) {
		SERVER_TASK_STARTED_RUNABLE = runable;
	}

	public static void setServerTaskFinishedRunable(ServerTaskRunnable runable) {
		SERVER_TASK_FINISHED_RUNABLE = runable;
	}

	@SuppressWarnings("boxing")
	private AtomicLong serverRequestID = new AtomicLong(1);

	@SuppressWarnings("boxing")
	private AtomicLong serverTaskID = new AtomicLong(1);

	private Handler mHandler;
	private long mLastUpdateTriggeredTimestamp = 0;
	private ModelRideIntent mLastRideIntentUsedForContactCreation = null;

	private static final ExecutorService THREAD_POOL_EXECUTOR_SERVICE = Executors
			.newFixedThreadPool(10);

	protected ConnectivityManager mConnectivityManager;

	public ContentProvider(Context context) {
		mContext = context;
		mModel = null;
		mConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// new Handler() binds to the constructing thread's Looper, so the provider must be created
		// on a thread that has one.
		mHandler = new Handler();
	}

	private synchronized DataAccessor getDataAccessor() {
		final Security sec = AppGlobal._security;
		// A null accessor, or one of any other type, is replaced by an HTTP accessor.
		if (!(mDataAccessor instanceof AbstractDataAccessorHttp)) {
			mDataAccessor = AbstractDataAccessorHttp.getDataAccessor(mContext,
					sec);

		}
		return mDataAccessor;
	}

	public ModelUser getAccessorUser() {
		// Reads the field without creating an accessor, so this is null until getDataAccessor has
		// run.
		return mDataAccessor != null ? mDataAccessor.getAccessorUser() : null;
	}

	public void setAccessorUser(final ModelUser user) {
		if (mDataAccessor != null && user != null) {
			mDataAccessor.setAuthenticatedUser(user);
		}
	}

	/**
	 * Starts NUM_OF_DAYS_IN_PAST days before the calendar CalendarUtil returns for today. With 14,
	 * the search window opens two weeks back.
	 */
	public static Calendar getFirstDate() {
		final Calendar beginningOfFirstDay = CalendarUtil.getCalendarToday();
		beginningOfFirstDay.add(Calendar.DAY_OF_MONTH, -NUM_OF_DAYS_IN_PAST);
		return beginningOfFirstDay;
	}

	/**
	 * Ends NUM_OF_DAYS - 14 days after that same calendar, minus one millisecond. With 43 this is
	 * 29 days ahead, so 14 past days plus 29 forward days make up the 43-day window.
	 */
	public static Calendar getLastDate() {
		final Calendar endOfLastDay = CalendarUtil.getCalendarToday();
		endOfLastDay.add(Calendar.DAY_OF_MONTH, NUM_OF_DAYS - 14);
		endOfLastDay.add(Calendar.MILLISECOND, -1);
		return endOfLastDay;
	}

	/**
	 * get beginning of current date of given RideIntent instance and return
	 * false when existing another RideIntent for the same day prior to this ride
	 * intent instance; otherwise return true; in case no RideIntent objects are
	 * existing return true as well
	 */
	public boolean isFirstIntentOfTheDay(ModelRideIntent intent) {
		Model model = getModel();
		Calendar day = CalendarUtil.getCalendar(intent.earliestDeparture);
		CalendarUtil.putToBeginningOfDay(day);
		long dayinmillis = day.getTimeInMillis();
		if (model != null) {
			// Both comparisons are strict, so the given intent itself, one at exactly midnight,
			// and one with the same departure time do not count as earlier. A null model yields
			// true.
			for (ModelRideIntent ri : model.intents) {
				if (ri.earliestDeparture > dayinmillis
						&& ri.earliestDeparture < intent.earliestDeparture) {
					return false;
				}
			}
			return true;
		} else
			return true;
	}

	public synchronized void releaseAccessor() {
		// getDataAccessor may create an accessor here only to terminate it. The next call then
		// builds a fresh one.
		final DataAccessor dac = getDataAccessor();
		if (dac != null) {
			dac.terminate();
		}
		mDataAccessor = null;
	}

	public boolean isBackendCallActive() {
		return AbstractDataAccessorHttp.isBackendCallActive();
	}

	public synchronized boolean hasFutureIntents() {
		final Model model = getModel();
		if (model != null) {
			for (ModelRideIntent ri : model.intents) {
				if (!ri.isInPast()) {
					return true;
				}
			}
		}
		return false;
	}

	public synchronized boolean hasIntents() {
		final Model model = getModel();
		return model != null && !model.intents.isEmpty();
	}

	public synchronized boolean isOverlapping(CreateRideState state) {
		// && binds tighter than ||, so the return leg is checked only for round trips.
		return this.isOverlapping(state.start1, state.getEnd1())
				|| state.roundTrip
				&& this.isOverlapping(state.start2, state.getEnd2());
	}

	private synchronized boolean isOverlapping(Calendar depart, Calendar arrive) {
		final long d = depart.getTimeInMillis();
		final long a = arrive.getTimeInMillis();
		final Model model = getModel();
		if (model != null) {
			for (ModelRideIntent ri : model.intents) {
				long start = ri.earliestDeparture;
				long end = ri.latestArrival;
				// For a matched intent the actual trip times replace the intent's flexible window.
				if (ri.isMatched()) {
					start = ri.trip.getDepartureTime();
					end = ri.trip.getArrivalTime();
				}
				// Only the new ride's departure and arrival are tested, both strictly inside an
				// existing window. A ride that starts exactly when another ends does not count as
				// overlapping.
				if (d > start && d < end || a > start && a < end) {
					return true;
				}
			}
		}
		return false;
	}

	public synchronized ModelBlacklist getBlacklistEntry(final ModelUser user) {
		final Model model = getModel();
		if (model != null) {
			for (ModelBlacklist blackListEntry : model.blacklist) {
				if (blackListEntry.isBlackListed(user)) {
					return blackListEntry;
				}
			}
		}
		return null;
	}

	public synchronized boolean testForAvailability(Context ctx, int flags) {
		boolean retval = true;
		// Only REQUIRES_NETWORK is tested. NOT_FOR_MOCK_MODE has no effect here.
		boolean availabilityFlag = (flags & REQUIRES_NETWORK) > 0;
		if (availabilityFlag && !Network.isAvailable(ctx)) {
			ToastManager.displayToastShort(ctx, R.string.alert_msg_no_network,
					false);
			retval = false;

		}
		return retval;
	}

	/**
	 * True when every space-separated word of the filter occurs, case-insensitively, in at least
	 * one non-null value. The words may be spread across values: "main berlin" matches street
	 * "Main St" and city "Berlin". A null or blank filter matches everything.
	 */
	private boolean matchesFilter(final String filterString,
			final String... values) {

		if (filterString != null && !"".equals(filterString.trim())) {

			final String filterStringLC = filterString.toLowerCase(AppGlobal
					.getLocale());
			final List<String> parts = new ArrayList<>();

			final StringTokenizer strt = new StringTokenizer(filterStringLC,
					" ", false);
			while (strt.hasMoreTokens()) {
				final String filterPart = strt.nextToken().trim();
				if (!"".equals(filterPart)) {
					parts.add(filterPart);
				}
			}

			final List<Boolean> partsFound = new ArrayList<>(parts.size());
			for (int pos = 0; pos < parts.size(); pos++) {
				partsFound.add(Boolean.FALSE);
			}

			for (final String value : values) {
				for (int fp = 0; fp < parts.size(); fp++) {
					final String filterPart = parts.get(fp);
					if (value != null
							&& value.toLowerCase(AppGlobal.getLocale())
									.indexOf(filterPart) != -1) {
						partsFound.set(fp, true);
					}
				}
			}

			for (final Boolean partFound : partsFound) {
				if (!partFound) {
					return false;
				}
			}
		}
		return true;
	}

	public List<ModelPOI> filterPOIs(final List<ModelPOI> data,
			final String filterString) {
		final List<ModelPOI> retval = new ArrayList<>();
		for (final ModelPOI poi : data) {
			switch (poi.type) {
			case USER:
			case GLOBAL:
			case CURRENT_LOCATION:
				final ModelWayPoint wp = poi.location.toWayPoint();
				if (this.matchesFilter(filterString, poi.shortName, wp.street,
						wp.city, poi.location.comment)) {
					retval.add(poi);
				}
				break;
			// POI types other than these three are always kept, whatever the filter.
			default:
				retval.add(poi);
				break;
			}
		}
		return retval;
	}

	public List<ModelPOI> getDataFromAddressResolution(ModelPOI.POIType type,
			final ModelObjectResponse<ModelAddressLocations> locationsResult)
			throws Exception {
		// Returns null, not an empty list, when there is no result or no addresses remain after
		// duplicates are removed.
		List<ModelPOI> data = null;
		if (locationsResult.result != null) {
			final List<ModelLocation> addresses = locationsResult.result.addresses;
			if (addresses != null) {
				ModelLocation.removeDuplicates(addresses);
				if (addresses.size() > 0) {
					data = new ArrayList<>();
					this.addLocationAsTempPOI(data, type, addresses);
				}
			}
		}
		return data;
	}

	public void addLocationAsTempPOI(List<ModelPOI> pois, ModelPOI.POIType type,
			List<ModelLocation> locations) {
		if (locations == null || locations.isEmpty())
			return;
		for (ModelLocation l : locations) {
			ModelPOI poi = getPOIForLocation(l, type);
			// Removing before adding keeps a single entry for a POI equal to the new one and moves
			// it to the end of the list.
			pois.remove(poi);
			pois.add(poi);
		}
	}

	private ModelPOI getPOIForLocation(ModelLocation location, ModelPOI.POIType type) {
		ModelPOI tmpPOI = new ModelPOI();
		tmpPOI.id = -1;
		tmpPOI.type = type;
		tmpPOI.shortName = location.getShortName(null);
		tmpPOI.location = location;
		return tmpPOI;
	}

}
