/*
 * Connects the app's screens to its backend: it holds the cached Model, answers lookups over it,
 * and turns user actions into service/method requests run by the inner ServerTask, usually bundled
 * as "Batch.execute" calls. Writes that change ride intents append two refresh requests,
 * recurrences and then intents, so that updateRefreshedIntents can rebuild the local intent lists
 * from the last two responses of the batch. loadModel fetches all user data in one batch, merges
 * it into a new Model, then persists it with storeModel and broadcasts LOAD and STORE updates.
 * Every ServerTask built as an update stamps mLastUpdateTriggeredTimestamp, and a loadModel that
 * started earlier then stops before it can overwrite newer state. Images, map tiles and routes are
 * fetched by background services or tasks and end up in ImageCache.
 */
package com.sap.twogoandroid.content;

import android.accounts.NetworkErrorException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import com.sap.android.util.io.Serializer;
import com.sap.android.util.logging.Logger;
import com.sap.android.util.misc.CalendarUtil;
import com.sap.android.util.os.ContactUtil;
import com.sap.android.util.os.ImageCache;
import com.sap.android.util.os.LocationUtil;
import com.sap.android.util.os.Network;
import com.sap.android.util.os.SystemUtil;
import com.sap.android.util.os.ToastManager;
import com.sap.android.util.thread.ProgressListener;
import com.sap.android.util.ui.RetrievalTask;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.ActivityHelper;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.activities.DayViewActivity;
import com.sap.twogoandroid.activities.LoginActivity;
import com.sap.twogoandroid.activities.TwoGoBaseActivity;
import com.sap.twogoandroid.content.DataAccessor.AuthenticationRequired;
import com.sap.twogoandroid.content.DataAccessor.ErrorCode;
import com.sap.twogoandroid.content.DataAccessor.IsUpdate;
import com.sap.twogoandroid.content.DataAccessor.OnServerTaskCompleted;
import com.sap.twogoandroid.misc.C.GENDER;
import com.sap.twogoandroid.misc.C.ROLE;
import com.sap.twogoandroid.misc.C.SMOKER;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.CreateRideState;
import com.sap.twogoandroid.misc.DrawableContainer;
import com.sap.twogoandroid.misc.InfoToStop;
import com.sap.twogoandroid.misc.MapRouteDownloader;
import com.sap.twogoandroid.misc.MapTileDownloader;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.misc.Security;
import com.sap.twogoandroid.misc.TwoGoPreferences;
import com.sap.twogoandroid.model.AbstractModelPersistentObject;
import com.sap.twogoandroid.model.Model;
import com.sap.twogoandroid.model.ModelAddressLocations;
import com.sap.twogoandroid.model.ModelAgreement;
import com.sap.twogoandroid.model.ModelBatchResponse;
import com.sap.twogoandroid.model.ModelBlacklist;
import com.sap.twogoandroid.model.ModelCampaignContent;
import com.sap.twogoandroid.model.ModelCar;
import com.sap.twogoandroid.model.ModelCommunity;
import com.sap.twogoandroid.model.ModelCompany;
import com.sap.twogoandroid.model.ModelErrorResponse;
import com.sap.twogoandroid.model.ModelGroup;
import com.sap.twogoandroid.model.ModelInfoToStop;
import com.sap.twogoandroid.model.ModelIntentSequence;
import com.sap.twogoandroid.model.ModelLocation;
import com.sap.twogoandroid.model.ModelMatchFinderProposal;
import com.sap.twogoandroid.model.ModelMatchFinderProposals;
import com.sap.twogoandroid.model.ModelNativeResponse;
import com.sap.twogoandroid.model.ModelObjectArrayResponse;
import com.sap.twogoandroid.model.ModelObjectResponse;
import com.sap.twogoandroid.model.ModelPOI;
import com.sap.twogoandroid.model.ModelProperty;
import com.sap.twogoandroid.model.ModelResponse;
import com.sap.twogoandroid.model.ModelRide;
import com.sap.twogoandroid.model.ModelRideIntent;
import com.sap.twogoandroid.model.ModelSection;
import com.sap.twogoandroid.model.ModelSectionStop;
import com.sap.twogoandroid.model.ModelSite;
import com.sap.twogoandroid.model.ModelSkipResultResponse;
import com.sap.twogoandroid.model.ModelTransitRoutingTrips;
import com.sap.twogoandroid.model.ModelTrip;
import com.sap.twogoandroid.model.ModelUser;
import com.sap.twogoandroid.model.ModelUserConfiguration;
import com.sap.twogoandroid.model.ModelUserPreferences;
import com.sap.twogoandroid.model.ModelVehicle;
import com.sap.twogoandroid.model.ModelWayPoint;
import com.sap.twogoandroid.services.ImageDownloadService;
import com.sap.twogoandroid.services.MapRouteDownloadService;
import com.sap.twogoandroid.services.MapTileDownloadService;
import com.sap.twogoandroid.widget.POIAdapter;
import com.sap.twogoandroid.widget.TwoGoAppWidgetProvider;
import com.sap.twogoandroid.widget.TwoGoDialog;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import me.leolin.shortcutbadger.ShortcutBadger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most methods are synchronized on this instance, so reads and edits of the shared model from the
 * UI thread, from the anonymous completion handlers and from background runnables are serialized
 * against each other.
 */
public class ContentProvider {

	/**
	 * Used for resources, broadcasts, system services and the intents that start the download
	 * services; it is stored as passed in.
	 */
	protected final Context mContext;

	/**
	 * Stays null until a model is restored from the cache or set by loadModel; other code reads it
	 * through getModel, which restores it lazily.
	 */
	private Model mModel;

	/**
	 * Created on demand by getDataAccessor and set back to null by releaseAccessor, so it can be
	 * null between those calls.
	 */
	protected DataAccessor mDataAccessor;

	/**
	 * Snapshot of the user and global POIs, rebuilt by setModelLoaded on every load; POIs added to
	 * the model afterwards only appear here after the next load.
	 */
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
	 * These default images are loaded once, during class initialization, from AppGlobal._context,
	 * so that context must be set before this class is first used; every caller receives the same
	 * shared Drawable instances.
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

	/**
	 * Action and extra key of the model update broadcast; broadcastModelUpdate writes the same
	 * strings as literals, so a change here has to be made there as well.
	 */
	public static final String MODEL_UPDATE_ACTION = "com.sap.twogoandroid.ACTION_MODEL_UPDATE";

	public static final String MODEL_UPDATE_TYPE = "com.sap.twogoandroid.TYPE";

	/**
	 * Bit flags passed to testForAvailability; only the REQUIRES_NETWORK bit is tested there.
	 */
	public static final int NOT_FOR_MOCK_MODE = 1;
	public static final int REQUIRES_NETWORK = 2;

	public static final long TEXT_CHANGED_TIMEOUT = 0;

	/**
	 * Receives the task id of every ServerTask, DownloadImageTask and UploadImageTask twice: once
	 * from the task constructor and once from its onPostExecute.
	 */
	public static interface ServerTaskRunnable {
		void run(long task_id);
	}

	/**
	 * Static, so a single pair of hooks is shared by all instances of this class; a null hook
	 * means no notification is sent.
	 */
	private static ServerTaskRunnable SERVER_TASK_STARTED_RUNABLE;
	private static ServerTaskRunnable SERVER_TASK_FINISHED_RUNABLE;

	public static void setServerTaskStartedRunable(ServerTaskRunnable runable) {
		SERVER_TASK_STARTED_RUNABLE = runable;
	}

	public static void setServerTaskFinishedRunable(ServerTaskRunnable runable) {
		SERVER_TASK_FINISHED_RUNABLE = runable;
	}

	/**
	 * Source of the ids passed to ServerTask; getAndIncrement hands out 1, 2, 3 and so on without
	 * duplicates even when several threads create tasks at once.
	 */
	@SuppressWarnings("boxing")
	private AtomicLong serverRequestID = new AtomicLong(1);

	/**
	 * Separate counter for image download and upload tasks; it also starts at 1 and feeds the same
	 * start and finish hooks.
	 */
	@SuppressWarnings("boxing")
	private AtomicLong serverTaskID = new AtomicLong(1);

	/**
	 * The no-argument Handler binds to the Looper of the thread that runs the constructor, so this
	 * object has to be created on a thread that has one; the location picker posts its address
	 * searches here.
	 */
	private Handler mHandler;
    /** 
     * Time stamp of the most recently triggered load.
     * 
     * loadModel() remembers the value at its start and compares it at well-defined points.
     * A newer value means that a newer load has taken over, and the current one stops.
     */
	private long mLastUpdateTriggeredTimestamp = 0;
	/**
	 * Intent whose participants were last written to the phone contacts; updateContacts compares
	 * against it so the contacts are only rebuilt when the next ride changes.
	 */
	private ModelRideIntent mLastRideIntentUsedForContactCreation = null;

	/**
	 * Ten worker threads for geocoding and driving-information tasks started with
	 * executeOnExecutor, so these lookups can run side by side instead of waiting on AsyncTask's
	 * default serial executor.
	 */
	private static final ExecutorService THREAD_POOL_EXECUTOR_SERVICE = Executors
			.newFixedThreadPool(10);

	protected ConnectivityManager mConnectivityManager;

	public ContentProvider(Context context) {
		mContext = context;
		mModel = null;
		mConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Created here, on the constructing thread, so the Handler is tied to that thread's
		// Looper.
		mHandler = new Handler();
	}

	/**
	 * A null field also fails the instanceof test, so the first call creates the accessor and
	 * later calls reuse it; any accessor that is not an HTTP accessor is replaced as well.
	 */
	private synchronized DataAccessor getDataAccessor() {
		final Security sec = AppGlobal._security;
		if (!(mDataAccessor instanceof AbstractDataAccessorHttp)) {
			mDataAccessor = AbstractDataAccessorHttp.getDataAccessor(mContext,
					sec);

		}
		return mDataAccessor;
	}

	/**
	 * Returns null while no accessor exists, for example right after releaseAccessor.
	 */
	public ModelUser getAccessorUser() {
		return mDataAccessor != null ? mDataAccessor.getAccessorUser() : null;
	}

	/**
	 * Ignored when either the accessor or the user is null; it does not create an accessor.
	 */
	public void setAccessorUser(final ModelUser user) {
		if (mDataAccessor != null && user != null) {
			mDataAccessor.setAuthenticatedUser(user);
		}
	}

	/**
	 * Start of the loaded date window: the calendar for today moved back NUM_OF_DAYS_IN_PAST, that
	 * is 14, days.
	 */
	public static Calendar getFirstDate() {
		final Calendar beginningOfFirstDay = CalendarUtil.getCalendarToday();
		beginningOfFirstDay.add(Calendar.DAY_OF_MONTH, -NUM_OF_DAYS_IN_PAST);
		return beginningOfFirstDay;
	}

	/**
	 * End of the window: today plus NUM_OF_DAYS minus NUM_OF_DAYS_IN_PAST, that is 43 − 14 = 29
	 * days, then one millisecond back, so the window from getFirstDate up to here spans 43 days
	 * and the end bound is inclusive.
	 */
	public static Calendar getLastDate() {
		final Calendar endOfLastDay = CalendarUtil.getCalendarToday();
		endOfLastDay.add(Calendar.DAY_OF_MONTH, NUM_OF_DAYS - NUM_OF_DAYS_IN_PAST);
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
		// Example: for an intent departing at 10:00, another intent of the same day at 07:30 gives
		// false; one departing exactly at the start of the day is not counted because the
		// comparison is strictly after that moment, and without a model the answer is true.
		Model model = getModel();
		Calendar day = CalendarUtil.getCalendar(intent.earliestDeparture);
		CalendarUtil.putToBeginningOfDay(day);
		long dayinmillis = day.getTimeInMillis();
		if (model != null) {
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

	/**
	 * Terminates the current accessor and drops the reference, so the next getDataAccessor call
	 * builds a fresh one.
	 */
	public synchronized void releaseAccessor() {
		final DataAccessor dac = getDataAccessor();
		if (dac != null) {
			dac.terminate();
		}
		mDataAccessor = null;
	}

	/**
	 * Asks the static state of the HTTP accessor class, so the answer does not depend on which
	 * accessor instance this provider holds.
	 */
	public boolean isBackendCallActive() {
		return AbstractDataAccessorHttp.isBackendCallActive();
	}

	/**
	 * One intent that is not in the past is enough; with no model or no intents the result is
	 * false.
	 */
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

	/**
	 * The && binds tighter than ||, so this reads: the first leg overlaps, or the trip is a round
	 * trip and the second leg overlaps; for a one-way ride the second leg is never checked.
	 */
	public synchronized boolean isOverlapping(CreateRideState state) {
		return this.isOverlapping(state.start1, state.getEnd1())
				|| state.roundTrip
				&& this.isOverlapping(state.start2, state.getEnd2());
	}

	/**
	 * Each intent's window is its requested earliest departure to latest arrival, except for
	 * matched intents, whose actual trip departure and arrival times are used instead.
	 */
	private synchronized boolean isOverlapping(Calendar depart, Calendar arrive) {
		final long d = depart.getTimeInMillis();
		final long a = arrive.getTimeInMillis();
		final Model model = getModel();
		if (model != null) {
			// Example: an existing window 08:00–09:00 and a new ride 08:30–10:00 give 08:30 <
			// 09:00 and 10:00 > 08:00, so they overlap; a new ride 09:00–10:00 fails the first
			// test and does not.
			for (ModelRideIntent ri : model.intents) {
				long start = ri.earliestDeparture;
				long end = ri.latestArrival;
				if (ri.isMatched()) {
					start = ri.trip.getDepartureTime();
					end = ri.trip.getArrivalTime();
				}
				// The new ride overlaps when its window intersects an existing window. A ride that
				// starts exactly when another ends does not count as overlapping.
				if (d < end && a > start) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the first entry whose isBlackListed accepts the user; null when no entry does or no
	 * model is loaded.
	 */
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

	/**
	 * Only the REQUIRES_NETWORK bit matters: flags 3 gives 3 & 2 = 2, so the network is checked
	 * and a short toast is shown when it is missing; flags 1 skips the check and always returns
	 * true.
	 */
	public synchronized boolean testForAvailability(Context ctx, int flags) {
		boolean retval = true;
		boolean availabilityFlag = (flags & REQUIRES_NETWORK) > 0;
		if (availabilityFlag && !Network.isAvailable(ctx)) {
			ToastManager.displayToastShort(ctx, R.string.alert_msg_no_network,
					false);
			retval = false;

		}
		return retval;
	}

	/**
	 * Splits the filter at spaces and lower-cases it with the app locale; every token must occur
	 * as a substring of at least one value, and different tokens may match different values.
	 * Example: "main berl" against ("Main St", "Berlin") passes, "main paris" fails. A null or
	 * blank filter accepts everything.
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

			// One flag per token, all false at first; a flag turns true as soon as any value
			// contains that token.
			final List<Boolean> partsFound = new ArrayList<>(parts.size());
			for (int pos = 0; pos < parts.size(); pos++) {
				partsFound.add(Boolean.FALSE);
			}

			// Null values are skipped, so a missing street or comment simply cannot satisfy a
			// token.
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

	/**
	 * Only USER, GLOBAL and CURRENT_LOCATION entries are matched against the text, using short
	 * name, street, city and location comment; every other type, such as ADDRESS results from the
	 * server search, is always kept. The input list is not changed; a new list is returned.
	 */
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
			default:
				retval.add(poi);
				break;
			}
		}
		return retval;
	}

	/**
	 * Returns null rather than an empty list when the response carries no result, no address list,
	 * or no addresses left after duplicates are removed; duplicates are removed in place in the
	 * response's own list.
	 */
	public List<ModelPOI> getDataFromAddressResolution(ModelPOI.POIType type,
			final ModelObjectResponse<ModelAddressLocations> locationsResult)
			throws Exception {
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

	/**
	 * Each location becomes a temporary POI; any entry equal to it is removed before it is
	 * appended, so the list ends with one copy and the new one at the end. Null or empty input
	 * leaves the list untouched.
	 */
	public void addLocationAsTempPOI(List<ModelPOI> pois, ModelPOI.POIType type,
			List<ModelLocation> locations) {
		if (locations == null || locations.isEmpty())
			return;
		for (ModelLocation l : locations) {
			ModelPOI poi = getPOIForLocation(l, type);
			pois.remove(poi);
			pois.add(poi);
		}
	}

	/**
	 * The id −1 marks a POI that has no stored counterpart on the server; the short name comes
	 * from the location itself.
	 */
	private ModelPOI getPOIForLocation(ModelLocation location, ModelPOI.POIType type) {
		ModelPOI tmpPOI = new ModelPOI();
		tmpPOI.id = -1;
		tmpPOI.type = type;
		tmpPOI.shortName = location.getShortName(null);
		tmpPOI.location = location;
		return tmpPOI;
	}

	/**
	 * LOAD is broadcast when the in-memory model is replaced, STORE after it has been persisted or
	 * changed in place.
	 */
	public enum ModelUpdate
	{
		LOAD,
		STORE
	}

	/**
	 * Callback of the location picker: onLocationPicked gets the chosen POI, onCancel runs when
	 * the dialog is cancelled.
	 */
	public interface OnLocation
	{
		void onLocationPicked(ModelPOI poi);

		void onCancel();
	}

	/**
	 * Builds a searchable single-choice dialog that lists server address matches for the typed
	 * text, then the resolved current location, then the given POIs; every refresh rebuilds the
	 * adapter from these three lists. The one-element arrays are mutable cells shared with the
	 * anonymous listeners, which can only capture effectively final locals. Only rows whose
	 * location is accessible by car can be chosen.
	 */
	public synchronized TwoGoDialog getLocationPickerDialog(final TwoGoBaseActivity activity, boolean cancelable, final boolean selectionDismissesDialog, String title, List<ModelPOI> initialData, String searchHint, final String initialSearchText, final OnLocation onLocationListener)
	{
		final TwoGoDialog dialog = activity.createDialog();
		dialog.setTitle(title);

		// placeholder for searchable list
		if (searchHint == null) searchHint = activity.getResources().getString(R.string.address_hint);

		dialog.init(999, cancelable, true, R.string.btn_cancel);
		dialog.setEmptyListMessage(R.string.empty_list_msg_address_instruction);

		// Holds at most one entry; each resolved current location replaces the previous one.
		final List<ModelPOI> currentLocation = new ArrayList<ModelPOI>(1);
		// A copy, so the caller's initial list is never changed by later refreshes.
		final List<ModelPOI> data = new ArrayList<ModelPOI>(initialData.size());
		data.addAll(initialData);
		// Time of the most recent text change; a queued search compares against it to see whether
		// it is still the latest.
		final long[] lastTextChangedTimestamp = new long[1];
		// Start time of the most recent server search; only the response whose start time still
		// matches may update the list.
		final long[] lastSearchTimestamp = new long[1];
		// Last non-empty trimmed search text, used to avoid sending the same search twice.
		final String[] lastSearchText = new String[1];
		// Server results of the latest search, shared between the search callback and every
		// refresh.
		final List<ModelPOI> addresses = new ArrayList<ModelPOI>();

		// Current-location lookup needs network, the C.CURRENT_LOCATION_LOOKUP_ACTIVATED switch
		// and the fine location permission; without any of them only search and the given POIs are
		// offered.
		if (Network.isAvailable(activity) && C.CURRENT_LOCATION_LOOKUP_ACTIVATED)
		{
			if (TwoGoBaseActivity.hasPermissions(activity, android.Manifest.permission.ACCESS_FINE_LOCATION))
			{
				dialog.setSpinner(true, R.string.empty_list_msg_address_searching);

				// A location available right away is resolved at once; the LocationUtil started
				// below may deliver another fix later, and each resolution replaces the
				// current-location entry.
				Location l = LocationUtil.getCurrentLocation(mContext);
				if (l != null)
				{
					final ModelObjectResponse<ModelAddressLocations> locationsResult = new ModelObjectResponse<ModelAddressLocations>(ModelAddressLocations.class);
					asyncGetCoordinates(l.getLatitude(), l.getLongitude(),
							new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelAddressLocations>>()
							{
								@Override
								public ModelObjectResponse<ModelAddressLocations> getResponse()
								{
									return locationsResult;
								}

								@Override
								public void onServerTaskCompleted()
								{
									// The spinner is turned off whatever the outcome; on an error
									// code the list stays as it was.
									dialog.setSpinner(false, R.string.empty_list_msg_address_instruction);
									if (locationsResult.errorCode == DataAccessor.ErrorCode.APP_NONE)
									{
										try
										{
											// Only the first resolved address is kept as the
											// current location.
											List<ModelPOI> dataWithCurrentLocation = getDataFromAddressResolution(ModelPOI.POIType.CURRENT_LOCATION, locationsResult);
											if (dataWithCurrentLocation != null && dataWithCurrentLocation.size() > 0)
											{
												currentLocation.clear();
												currentLocation.add(dataWithCurrentLocation.get(0));
												// The adapter is built without search text, so the
												// location shows up even while a filter is typed;
												// the comparator in translatePOIsToAdapterData
												// decides the final order.
												List<ModelPOI> dataWithAddresses = new ArrayList<ModelPOI>(); // refresh dialog
												dataWithAddresses.addAll(addresses);
												dataWithAddresses.addAll(currentLocation);
												dataWithAddresses.addAll(data);
												POIAdapter adapter = getLocationPickerAdapter(activity, dialog, dataWithAddresses, selectionDismissesDialog, null);
												dialog.setListAdapter(adapter);
												adapter.notifyDataSetChanged();
											}
										}
										catch (Exception e)
										{
											Logger.e(getClass(), "Resolution of geo coordinates failed.", e);
										}
									}
								}
							}
					);
				}
				// Requests a fresh location fix; gotLocation below repeats the same
				// reverse-geocoding and list refresh with the new coordinates.
				LocationUtil lu = new LocationUtil(activity, true, 1000L);
				lu.start(new LocationUtil.LocationResult()
				{
					@Override
					public void gotLocation(Location l)
					{
						final ModelObjectResponse<ModelAddressLocations> locationsResult = new ModelObjectResponse<ModelAddressLocations>(ModelAddressLocations.class);

						asyncGetCoordinates(l.getLatitude(), l.getLongitude(),
								new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelAddressLocations>>()
								{
									@Override
									public ModelObjectResponse<ModelAddressLocations> getResponse()
									{
										return locationsResult;
									}

									@Override
									public void onServerTaskCompleted()
									{
										// Same handling as for the immediate location: clear the
										// spinner, and on success replace the current-location
										// entry and rebuild the list.
										dialog.setSpinner(false, R.string.empty_list_msg_address_instruction);
										if (locationsResult.errorCode == DataAccessor.ErrorCode.APP_NONE)
										{
											try
											{
												List<ModelPOI> dataWithCurrentLocation = getDataFromAddressResolution(ModelPOI.POIType.CURRENT_LOCATION, locationsResult);
												if (dataWithCurrentLocation != null && dataWithCurrentLocation.size() > 0)
												{
													currentLocation.clear();
													currentLocation.add(dataWithCurrentLocation.get(0));
													List<ModelPOI> dataWithAddresses = new ArrayList<ModelPOI>(); // refresh dialog
													dataWithAddresses.addAll(addresses);
													dataWithAddresses.addAll(currentLocation);
													dataWithAddresses.addAll(data);
													POIAdapter adapter = getLocationPickerAdapter(activity, dialog, dataWithAddresses, selectionDismissesDialog, null);
													dialog.setListAdapter(adapter);
													adapter.notifyDataSetChanged();
												}
											}
											catch (Exception e)
											{
												Logger.e(getClass(), "Resolution of geo coordinates failed.", e);
											}
										}
									}
								}
						);
					}
				});
			}
		}

		final POIAdapter simpleAdapter = getLocationPickerAdapter(activity, dialog, data, selectionDismissesDialog, null);
		dialog.initSingleChoiceSearchableList(simpleAdapter, -1, searchHint, initialSearchText, new TwoGoDialog.SearchFilterListener()
		{
			@Override
			public void onSearchFilterChanged(final TwoGoDialog dialog, String search)
			{
				// Text is trimmed first; empty or unchanged text sends no server search but still
				// re-filters the list in the else branch.
				final String searchText = search.trim();

				// Example: typing "Main" and then "Main " gives "Main" twice, so the second change
				// does not search again.
				if (!"".equals(searchText) && !searchText.equals(lastSearchText[0]))
				{
					// Remembered before the search is posted, so further identical changes are
					// ignored even while this search is still running.
					lastSearchText[0] = searchText;

					// Without network no server search is queued, but the local lists are still
					// re-filtered below.
					if (Network.isAvailable(activity))
					{
						// fetch addresses from server
						final long textChangedTimestamp = System.currentTimeMillis();
						// Each qualifying change stamps the current time; the posted runnable
						// later compares this value to see whether another change happened in the
						// meantime.
						lastTextChangedTimestamp[0] = textChangedTimestamp;
						// Each started update is matched by exactly one updateCompleted call,
						// either in the runnable when it is stale or in the server callback on
						// both of its paths.
						TwoGoDialog.updateStarted();

						Runnable searchAddressRunnable = new Runnable()
						{
							@Override
							public void run()
							{
								// The runnable runs after the current message on the Handler's
								// thread; if another change stamped a newer time before then, this
								// search is dropped.
								if (lastTextChangedTimestamp[0] != textChangedTimestamp) // text changed since last time
								{
									// notify dialog to update again after new search
									TwoGoDialog.updateCompleted();
								}
								else
								{
									// The spinner signals the running server search; its message
									// changes to "not found details" when the answer arrives.
									dialog.setSpinner(true, R.string.empty_list_msg_address_searching);
									final long timeStamp = System.currentTimeMillis();
									// Marks this search as the newest; an older search that
									// answers later sees a different value and does not touch the
									// list.
									lastSearchTimestamp[0] = timeStamp;

									final ModelObjectResponse<ModelAddressLocations> locationsResult = new ModelObjectResponse<ModelAddressLocations>(ModelAddressLocations.class);
									asyncGetAddress(AppGlobal._security.getTwoGoUsername(), searchText,
													new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelAddressLocations>>()
													{
														@Override
														public ModelObjectResponse<ModelAddressLocations> getResponse()
														{
															return locationsResult;
														}

														@Override
														public void onServerTaskCompleted()
														{
															if (timeStamp != lastSearchTimestamp[0])
															{
																// a newer search has been started, its result is used instead
																// notify dialog to update again after new search
																TwoGoDialog.updateCompleted();
															}
															else
															{
																// "last task", which determines the list's contents

																dialog.setSpinner(false, R.string.empty_list_msg_address_not_found_details);
																// Only a successful response replaces the address
																// results; on an error the previous addresses stay
																// listed.
																if (locationsResult.errorCode == DataAccessor.ErrorCode.APP_NONE)
																{
																	try
																	{
																		// Locks the provider while the shared address list
																		// is cleared and refilled, the same lock the
																		// synchronized adapter builders use.
																		synchronized (ContentProvider.this)
																		{
																			addresses.clear();
																			// A null result leaves the address list empty, so
																			// only the current location and the given POIs
																			// remain.
																			List<ModelPOI> temp = getDataFromAddressResolution(ModelPOI.POIType.ADDRESS, locationsResult);
																			if (temp != null)
																				addresses.addAll(temp);

																			List<ModelPOI> dataWithAddresses = new ArrayList<ModelPOI>(); // refresh dialog
																			dataWithAddresses.addAll(addresses);
																			dataWithAddresses.addAll(currentLocation);
																			dataWithAddresses.addAll(data);
																			// The new adapter is filtered with the text this
																			// search was sent for.
																			POIAdapter adapter = getLocationPickerAdapter(activity, dialog, dataWithAddresses, selectionDismissesDialog,
																														  searchText);
																			dialog.setListAdapter(adapter);
																			adapter.notifyDataSetChanged();
																		}
																	}
																	catch (Exception e)
																	{
																		Logger.e(getClass(), "Search for addresses failed.", e);
																	}
																}

																// notify dialog to update again after new search
																TwoGoDialog.updateCompleted();
															}
														}
													}
									);
								}
							}
						};

						// Zero delay: the search still runs later, after the current message,
						// which gives the staleness check above its chance to work.
						mHandler.postDelayed(searchAddressRunnable, 0);
					}

					// Re-filters the existing lists with the new text right away while the server
					// search is still running.
					List<ModelPOI> dataWithAddresses = new ArrayList<ModelPOI>(); // refresh dialog
					dataWithAddresses.addAll(addresses);
					dataWithAddresses.addAll(currentLocation);
					dataWithAddresses.addAll(data);
					POIAdapter adapter = getLocationPickerAdapter(activity, dialog, dataWithAddresses, selectionDismissesDialog, searchText);
					dialog.setListAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
				else
				{
					List<ModelPOI> dataWithAddresses = new ArrayList<ModelPOI>(); // refresh dialog
					dataWithAddresses.addAll(addresses);
					dataWithAddresses.addAll(currentLocation);
					dataWithAddresses.addAll(data);
					POIAdapter adapter = getLocationPickerAdapter(activity, dialog, dataWithAddresses, selectionDismissesDialog, searchText);
					dialog.setListAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			}
		}, selectionDismissesDialog, new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				// When a selection closes the dialog, a click reports the chosen row at once;
				// otherwise the positive button reads the checked row.
				if (selectionDismissesDialog)
					onLocationSelected(dialog, (SparseArray) parent.getAdapter().getItem(position), onLocationListener);
			}
		}, new TwoGoDialog.SelectedItemValidator()
		{
			@Override
			public boolean isValid(AdapterView<?> parent, View v, int position, long id)
			{
				// Rows are the SparseArray items built by translatePOIsToAdapterData; header rows
				// carry no POI_OBJECT, so they come back null and are rejected.
				ModelPOI location = (ModelPOI) ((SparseArray) parent.getAdapter().getItem(position)).get(POIAdapter.DataFieldName.POI_OBJECT);

				boolean result;
				if (location != null && location.location != null)
				{
					// A location not accessible by car is rejected with a short toast; the row
					// then cannot be chosen.
					result = location.location.accessibleByCar;
					if (!result)
						ToastManager.displayToastShort(mContext, R.string.alert_msg_not_accessible_by_car, true);
				}
				else
				{
					result = false;
				}

				return result;
			}
		}
		);

		// Cancel reports onCancel; the button handler reports the checked row only when a
		// selection does not close the dialog by itself.
		dialog.initListeners(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				if (onLocationListener != null)
				{
					onLocationListener.onCancel();
				}
			}
		},
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dlg, int which)
					{
						if (!selectionDismissesDialog)
						{
							int selPos = dialog.getSingleChoicePosition();
							onLocationSelected(dialog, (SparseArray) dialog.getListView().getAdapter().getItem(selPos), onLocationListener);
						}
					}
				}
		);

		return dialog;
	}

	/**
	 * Filters with the search text (null means no filtering) and then builds the sectioned adapter
	 * rows.
	 */
	public synchronized POIAdapter getLocationPickerAdapter(Activity context, TwoGoDialog dialog, List<ModelPOI> data, boolean selectionDismissesDialog, String search)
	{
		List<ModelPOI> filtered = filterPOIs(data, search);
		return new POIAdapter(context, dialog, translatePOIsToAdapterData(filtered), selectionDismissesDialog);
	}

	/**
	 * Sorts the given list in place with a comparator that receives the current location, then
	 * writes a HEADER row before the first POI and whenever the type changes, followed by one
	 * CONTENT row per POI. Example: USER, USER, GLOBAL gives header, row, row, header, row. A type
	 * gets one header only if the comparator keeps equal types next to each other.
	 */
	private List<SparseArray<Object>> translatePOIsToAdapterData(List<ModelPOI> pois)
	{
		Collections.sort(pois, ModelPOI.getComparator(LocationUtil.getCurrentLocation(mContext)));
		List<SparseArray<Object>> result = new ArrayList<SparseArray<Object>>();

		ModelPOI.POIType previousType = null;
		for (ModelPOI poi : pois)
		{
			// a section item for each POI type
			if (previousType == null)
			{
				SparseArray<Object> item = new SparseArray<Object>();
				item.put(POIAdapter.DataFieldName.TYPE, POIAdapter.ItemType.HEADER);
				item.put(POIAdapter.DataFieldName.POI_HEADER, mContext.getString(getResourceIDForPOIType(poi.type)));
				result.add(item);
				previousType = poi.type;
			}

			if (previousType != poi.type)
			{
				SparseArray<Object> item = new SparseArray<Object>();
				item.put(POIAdapter.DataFieldName.TYPE, POIAdapter.ItemType.HEADER);
				item.put(POIAdapter.DataFieldName.POI_HEADER, mContext.getString(getResourceIDForPOIType(poi.type)));
				result.add(item);
				previousType = poi.type;
			}

			ModelWayPoint wp = poi.location.toWayPoint();

			SparseArray<Object> item = new SparseArray<Object>();
			item.put(POIAdapter.DataFieldName.TYPE, POIAdapter.ItemType.CONTENT);
			item.put(POIAdapter.DataFieldName.POI_ID, poi.id);
			item.put(POIAdapter.DataFieldName.POI_OBJECT, poi);
			item.put(POIAdapter.DataFieldName.POI_NAME, poi.shortName);
			// The city field stays empty because the city already appears in the address line,
			// built as "street, city".
			item.put(POIAdapter.DataFieldName.POI_CITY, "");
			item.put(POIAdapter.DataFieldName.POI_ADDRESS, wp.street + ", " + wp.city);
			result.add(item);
		}

		return result;
	}

	/**
	 * Maps a POI type to its section header string; types without a header map to −1.
	 */
	private int getResourceIDForPOIType(ModelPOI.POIType type)
	{
		int res;
		switch (type)
		{
			case USER:
				res = R.string.poi_user;
				break;
			case GLOBAL:
				res = R.string.poi_global;
				break;
			case CURRENT_LOCATION:
				res = R.string.poi_current_location;
				break;
			case ADDRESS:
				res = R.string.poi_address;
				break;
			default:
				res = -1;
				break;
		}
		return res;
	}

	private void onLocationSelected(TwoGoDialog dlg, SparseArray<Object> item, OnLocation onLocationListener)
	{
		// Nothing is reported when the row has no POI, such as a header, or when no listener was
		// given.
		ModelPOI poi = (ModelPOI) item.get(POIAdapter.DataFieldName.POI_OBJECT);
		if (onLocationListener != null && poi != null)
			onLocationListener.onLocationPicked(poi);
	}

	// --------------------------------------------------------------------------------------------
	// cached model
	// --------------------------------------------------------------------------------------------

	public synchronized Model getModel()
	{
		// Restores from the cache only when nothing is in memory and a cached copy exists;
		// otherwise the current field, possibly null, is returned.
		if (mModel == null && AppGlobal._security.hasCachedModel())
		{
			try
			{
				// A cache that cannot be read is deleted through deleteModel, so later calls
				// return null instead of failing again.
				loadCachedModel();
			}
			catch (Exception e)
			{
				// ignore and delete cached model
				deleteModel();
				Logger.d(getClass(), "Failed to create model from cache.", e);
			}
		}
		return mModel;
	}

	/**
	 * Turns an exception's printed stack trace into a string; if that fails, the exception's
	 * toString is returned.
	 */
	private String getStackTrace(Exception exception)
	{
		String s;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(baos);
			exception.printStackTrace(pw);
			// Closing the writer flushes its buffer into the byte stream; reading the bytes before
			// this would lose the text.
			pw.close();
			baos.close();
			s = new String(baos.toByteArray(), "UTF-8");
		}
		catch (Exception e)
		{
			Logger.e(getClass(), "Error while serializing exception.", e);
			s = exception.toString();
		}
		return s;
	}

	public synchronized void loadCachedModel()
	{
		// Throws when the cache is empty; getModel catches this and deletes the cached model.
		byte[] data = AppGlobal._security.getCachedModel();
		if (data == null)
			throw new RuntimeException("Cache is empty.");

		Logger.d(getClass(), "using cached model");

		Model newModel = (Model) Serializer.deserialize(data);

		// A restored model has no running server tasks, so any updating flags stored with it are
		// reset.
		for (ModelRideIntent rMi : newModel.intents)
		{
			rMi.isUpdating = false;
		}

		setModelLoaded(newModel);
	}

	/**
	 * The field is set before the POI list is rebuilt, because prepareUserAndGlobalPOIs reads the
	 * model through getModel; the LOAD broadcast comes last so receivers see both.
	 */
	public synchronized void setModelLoaded(Model newModel)
	{
		mModel = newModel;
		prepareUserAndGlobalPOIs();
		broadcastModelUpdate(ModelUpdate.LOAD);
	}

	/**
	 * Sends nothing without a context; only receivers that hold the model-update permission get
	 * the broadcast, and the extra carries the enum name, "LOAD" or "STORE".
	 */
	public void broadcastModelUpdate(ModelUpdate update)
	{
		if (mContext != null)
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.sap.twogoandroid.ACTION_MODEL_UPDATE");
			broadcastIntent.putExtra("com.sap.twogoandroid.TYPE", update.toString());
			mContext.sendBroadcast(broadcastIntent, "com.sap.twogoandroid.permission.MODEL_UPDATE_NOTIFICATION");
		}
	}

	/**
	 * User and global POIs with no distance limit; when no home POI is set, the list ends up
	 * empty.
	 */
	public synchronized void prepareUserAndGlobalPOIs()
	{
		mPOIsUserAndGlobal = getPOIsForSimpleAdapter(true, true, 0);
	}

	/**
	 * Never forces the default image, so a cached user picture is used when there is one.
	 */
	public synchronized Drawable getUserImage(TwoGoBaseActivity activity, ModelUser user, Integer reqWidth, Integer reqHeight, Boolean blurImage)
	{
		return getUserImage(activity, user, false, reqWidth, reqHeight, blurImage);
	}

	/**
	 * Looks first in the activity's own image store, keyed by URL, size and color, then in the
	 * global ImageCache; on that second path the image is recolored and/or blurred and added to
	 * the activity store, so the next call hits the first lookup. Returns null when neither cache
	 * has the URL; nothing is downloaded here.
	 */
	private Drawable getDrawable(TwoGoBaseActivity activity, String url, Integer reqWidth, Integer reqHeight, Integer newColor, Boolean blurImage)
	{
		Drawable result = null;

		DrawableContainer drawableContainer = activity.getImage(url, reqWidth, reqHeight, newColor);
		if (drawableContainer == null)
		{
			drawableContainer = ImageCache.getImage(url, reqWidth, reqHeight);
			if (newColor != null && drawableContainer != null)
			{
				drawableContainer = drawableContainer.recolorImage(mContext, reqWidth, reqHeight, newColor);
				drawableContainer = activity.addImage(drawableContainer, newColor);
			}
			if (blurImage != null && blurImage)
			{
				if (drawableContainer != null)
				{
					drawableContainer = drawableContainer.blurImage(mContext, reqWidth, reqHeight);
					drawableContainer = activity.addImage(drawableContainer, true);
				}
			}
		}
		if (drawableContainer != null)
		{
			result = drawableContainer.getDrawable();
		}

		return result;
	}

	/**
	 * Same lookup for a drawable resource: on a miss the container is built from the resource
	 * itself instead of from ImageCache, then recolored and/or blurred and registered with the
	 * activity.
	 */
	private Drawable getDrawable(TwoGoBaseActivity activity, int resId, Integer reqWidth, Integer reqHeight, Integer newColor, Boolean blurImage)
	{
		Drawable result = null;

		DrawableContainer drawableContainer = activity.getImage(resId, reqWidth, reqHeight, newColor);
		if (drawableContainer == null)
		{
			drawableContainer = new DrawableContainer(mContext, resId, reqWidth, reqHeight);
			if (newColor != null && drawableContainer != null)
			{
				drawableContainer = drawableContainer.recolorImage(mContext, reqWidth, reqHeight, newColor);
				drawableContainer = activity.addImage(drawableContainer, newColor);
			}
			if (blurImage != null && blurImage)
			{
				if (drawableContainer != null)
				{
					drawableContainer = drawableContainer.blurImage(mContext, reqWidth, reqHeight);
					drawableContainer = activity.addImage(drawableContainer, blurImage);
				}
			}
		}
		if (drawableContainer != null)
		{
			result = drawableContainer.getDrawable();
		}

		return result;
	}

	/**
	 * Null user gives the generic person resource, scaled and optionally blurred; a cached picture
	 * is used unless forceDefaultImage is set; otherwise the gender decides between the shared
	 * male, female and unspecified defaults, which are returned unscaled. Any exception falls back
	 * to the unspecified default.
	 */
	public synchronized Drawable getUserImage(TwoGoBaseActivity activity, ModelUser user, boolean forceDefaultImage, Integer reqWidth, Integer reqHeight, Boolean blurImage)
	{
		Drawable result;

		try
		{
			if (user == null)
			{
				result = getDrawable(activity, R.drawable.generic_person_unspecified, reqWidth, reqHeight, null, blurImage);
			}
			else if (user.imageURL != null && !forceDefaultImage && ImageCache.hasImage(user.imageURL))
			{
				result = getDrawable(activity, user.imageURL, reqWidth, reqHeight, null, blurImage);
			}
			else
			{
				switch (user.gender)
				{
					case Male:
					{
						result = DEFAULT_USER_IMAGE_MALE;
						break;
					}
					case Female:
					{
						result = DEFAULT_USER_IMAGE_FEMALE;
						break;
					}
					default:
					{
						result = DEFAULT_USER_IMAGE_UNSPECIFIED;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			Logger.e(getClass(), "Error while loading user image for " + user, e);
			result = DEFAULT_USER_IMAGE_UNSPECIFIED;
		}

		return result;
	}

    // ----------------------------------------------------- Members ------------------------------------------------------------
    public synchronized Drawable getImage(TwoGoBaseActivity activity, String url, Integer reqWidth, Integer reqHeight)
    {
        try
        {
            // Returns null when the URL is not in ImageCache or loading fails; no download is
            // started.
            if (ImageCache.hasImage(url))
            {
                return this.getDrawable(activity, url, reqWidth, reqHeight, null, null);
            }
        }
        catch (Exception ex)
        {
            Logger.e(this.getClass(), "Error while loading image for " + url, ex);
        }
        return null;
    }

    /**
     * The generic car image is used for a null car, for a car with no cached picture that is not
     * temporary, and after errors; temporary cars without a picture get the temporary-car image.
     */
    public synchronized Drawable getCarImage(final TwoGoBaseActivity activity, final ModelCar car, Integer reqWidth, Integer reqHeight)
    {
        Drawable result = DEFAULT_CAR_IMAGE;
        if (car != null)
        {
            try
            {
                if ((car.imageURL != null) && ImageCache.hasImage(car.imageURL))
                {
                    result = this.getDrawable(activity, car.imageURL, reqWidth, reqHeight, null, null);
                }
                else if (car.isTemporary)
                {
                    result = DEFAULT_TEMP_CAR_IMAGE;
                }
            }
            catch (Exception ex)
            {
                Logger.e(this.getClass(), "Error while loading car image for " + car, ex);
            }
        }
        return result;
    }

    /**
     * Uses the company's primary logo URL; without company or branding the URL stays null and the
     * default image path is taken.
     */
    public synchronized Drawable getCompanyLogo(TwoGoBaseActivity activity, ModelCompany company, Integer newColorResId, int reqWidth, int reqHeight, boolean returnDefaultImage)
    {
        String logoURL = null;
        if ((company != null) && (company.branding != null))
        {
            logoURL = company.branding.logoURL;
        }
        return this.getCompanyLogo(activity, logoURL, newColorResId, reqWidth, reqHeight, returnDefaultImage);
    }

    /**
     * Prefers the second logo URL and draws it without recoloring; a branded company without a
     * second logo falls back to the primary logo with the requested color.
     */
    public synchronized Drawable getCompanyLogoColored(TwoGoBaseActivity activity, ModelCompany company, Integer newColorResId, int reqWidth, int reqHeight, boolean returnDefaultImage)
    {
        String logoURL = null;
        if ((company != null) && (company.branding != null))
        {
            logoURL = company.branding.logo2URL;
            if (logoURL == null)
            {
                return this.getCompanyLogo(activity, company, newColorResId, reqWidth, reqHeight, returnDefaultImage);
            }
        }
        return this.getCompanyLogo(activity, logoURL, null, reqWidth, reqHeight, returnDefaultImage);
    }

    /**
     * The color resource is resolved once; a cached logo wins, otherwise the generic company logo
     * is used when returnDefaultImage is set, else the other built-in logo drawable, both
     * recolored with the same color.
     */
    private synchronized Drawable getCompanyLogo(TwoGoBaseActivity activity, String companyURL, Integer newColorResId, int reqWidth, int reqHeight, boolean returnDefaultImage)
    {
        Integer newColor = null;
        if (newColorResId != null)
        {
            newColor = mContext.getResources().getColor(newColorResId);
        }
        try
        {
            if ((companyURL != null) && ImageCache.hasImage(companyURL))
            {
                return this.getDrawable(activity, companyURL, reqWidth, reqHeight, newColor, null);
            }
        }
        catch (Exception ex)
        {
            Logger.e(this.getClass(), "Error while loading company logo image for " + companyURL, ex);
        }

        if (returnDefaultImage)
        {
            return this.getDrawable(activity, R.drawable.generic_company_logo, reqWidth, reqHeight, newColor, null);
        }
        else
        {
            return getDrawable(activity, R.drawable.twogo_logo, reqWidth, reqHeight, newColor, null);
        }
    }

    /**
     * The distance limit in kilometers applies to global POIs only; user POIs are always added
     * without a limit, and 0 disables the limit.
     */
    public synchronized List<ModelPOI> getPOIsForSimpleAdapter(boolean user, boolean global, int maxDistanceForGlobalPOI)
    {
        List<ModelPOI> pois = new ArrayList<ModelPOI>();
        if (user)
        {
            this.addPOIsForSimpleAdapter(pois, ModelPOI.POIType.USER, 0);
        }
        if (global)
        {
            this.addPOIsForSimpleAdapter(pois, ModelPOI.POIType.GLOBAL, maxDistanceForGlobalPOI);
        }
        return pois;
    }

    /**
     * Adds the model's POIs of one type; nothing at all is added when no home POI is set, because
     * distances are measured from home. A limit below 1 means no limit. Example: with a limit of
     * 20, a global POI 25 km from home is skipped.
     */
    private synchronized void addPOIsForSimpleAdapter(List<ModelPOI> pois, ModelPOI.POIType type, int maxDistance)
    {
        ModelPOI home = this.getPOIHome();
        if (home == null)
            maxDistance = 0;

        Model model = this.getModel();
        if (model != null)
        {
            if (home != null)
            {
                List<ModelPOI> allPois = model.pois;
                for (ModelPOI poi : allPois)
                {
                    if (poi.type == type)
                    {
                        if (maxDistance < 1 || ModelLocation.getDistanceInKm(home.location, poi.location) <= maxDistance)
                        {
                            pois.add(poi);
                        }
                    }
                }
            }
        }
    }

    public synchronized void removeBlacklistEntry(ModelBlacklist entry)
    {
        Model model = this.getModel();
        // Expects a loaded model; the change is not persisted here.
        model.blacklist.remove(entry);
    }

    public synchronized void replaceBlacklist(List<ModelBlacklist> blacklist)
    {
        Model model = this.getModel();
        if (model != null)
        {
            model.blacklist.clear();
            for (ModelBlacklist entry : blacklist)
            {
                // Entries go through addModelObject instead of a plain list add; with no model the
                // call does nothing, and nothing is persisted here.
                model.addModelObject(entry);
            }
        }
    }

    public synchronized void removePOI(ModelPOI poi)
    {
        Model model = this.getModel();
        // The home and work references are cleared by short name; the method expects a loaded
        // model.
        if ("HOME".equals(poi.shortName))
        {
            model.poiHome = null;
        }
        else if ("WORK".equals(poi.shortName))
        {
            model.poiWork = null;
        }
        List<ModelPOI> pois = model.pois;
        pois.remove(poi);
    }

    public synchronized void removeCar(final ModelCar car)
    {
        Model model = this.getModel();
        if (model != null)
        {
            List<ModelCar> cars = model.cars;
            // Removing the last car switches the role in the preferences to Passenger, and the
            // model is saved right away.
            cars.remove(car);

            if (cars.isEmpty() && model.preferences != null)
            {
                model.preferences.role = C.ROLE.Passenger;
            }

            this.storeModel();
        }
    }

    @SuppressLint("NewApi")
    public void asyncDownloadMapTile(final ModelLocation location, final int mapZoomLevel, final int withInPixel, final OnMapTileDownloadedCallback callback)
    {
        // The callback is called on the background thread, not on the UI thread; the Honeycomb
        // check chooses AsyncTask's shared thread pool, or a plain thread on older systems.
        var r = new Runnable()
        {
            @Override
            public void run()
            {
                var container = MapTileDownloader.downloadMapTile(mContext, getDataAccessor(), location.latitude, location.longitude, mapZoomLevel, withInPixel, null);
                if (callback != null)
                {
                    callback.onMapTileDownloaded(container);
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
        }
        else
        {
            new Thread(r).start();
        }
    }

    public interface OnMapTileDownloadedCallback
    {
        public void onMapTileDownloaded(DrawableContainer container);
    }

    @SuppressLint("NewApi")
    public DrawableContainer syncDownloadMapTile(ModelPOI poi, int mapZoomLevel, int withInPixel, int markerResId)
    {
        String tileKey = poi.getTileKey();
        var location = poi.location;
        // Blocks until the tile is downloaded; the result is cached under the POI's tile key
        // rather than under a URL.
        var container = MapTileDownloader.downloadMapTile(mContext, getDataAccessor(), location.latitude, location.longitude, mapZoomLevel, withInPixel, markerResId);

        this.addImageToCache(tileKey, container);

        return container;
    }

    @SuppressLint("NewApi")
    public void asyncDownloadMapRoute(final List<ModelWayPoint> waypoints, final int withInPixel, final OnMapRouteDownloadedCallback callback)
    {
        var r = new Runnable()
        {
            @Override
            public void run()
            {
                var container = MapRouteDownloader.downloadMapRoute(mContext, getDataAccessor(), waypoints, withInPixel, null);
                if (callback != null)
                {
                    callback.onMapRouteDownloaded(container);
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
        }
        else
        {
            new Thread(r).start();
        }
    }

    public interface OnMapRouteDownloadedCallback
    {
        public void onMapRouteDownloaded(DrawableContainer container);
    }

    @SuppressLint("NewApi")
    public DrawableContainer syncDownloadMapRoute(List<ModelWayPoint> waypoints, int withInPixel)
    {
        // The cache key is derived from the waypoints and the width, so the same route at the same
        // width maps to the same entry.
        var routeKey = MapRouteDownloader.getRouteKey(waypoints, withInPixel);
        var container = MapRouteDownloader.downloadMapRoute(mContext, getDataAccessor(), waypoints, withInPixel, null);
        this.addImageToCache(routeKey, container);
        return container;
    }

    public DrawableContainer syncDownloadImage(String url, int maxDimensions) throws Exception
    {
        // A positive size first limits the URL to that dimension, and the result then goes through
        // ImageCache.getURLWithModifiedAfter; the cache entry uses this final URL.
        String downloadURL = ImageCache.getURLWithModifiedAfter(maxDimensions > 0 ? Model.getURLWithMaxDimensions(url, maxDimensions) : url);
        var acc = this.getDataAccessor();
        DrawableContainer image = null;

        // Without OAuth credentials nothing is downloaded and null is returned.
        if (acc.hasOAuthCredentials())
        {
            image = acc.downloadImage(downloadURL, null);
            this.addImageToCache(downloadURL, image);
        }
        return image;
    }

   
    /**
     * An existing POI with the same id is changed in place, keeping the instance and updating
     * location and short name, and that instance is returned; otherwise the given POI is appended.
     * Home and work references follow the old name: renaming the home POI to anything else clears
     * poiHome. The model is not persisted here.
     */
    public synchronized ModelPOI addOrUpdatePOI(final ModelPOI newOrUpdatedPOI)
    {
        // download the POI tile into the cache in the background
        var executor = Executors.newFixedThreadPool(1);
        Runnable r = () ->
        {
            var container = MapTileDownloader.downloadMapTile(mContext, getDataAccessor(),
                                                              newOrUpdatedPOI.location.latitude, newOrUpdatedPOI.location.longitude, 
                                                              ModelPOI.TILE_ZOOM_LEVEL, ModelPOI.TILE_WIDTH, R.color.primary);
            this.addImageToCache(newOrUpdatedPOI.getTileKey(), container);
            // Passing null makes the listener notification use the current model, so a STORE
            // broadcast follows once the tile is cached.
            this.notifiyStoredListeners(null);
        };
        executor.execute(r);
        executor.shutdown();

        var model = this.getModel();
        List<ModelPOI> pois = model.pois;

        ModelPOI poi = null;
        for (Iterator<ModelPOI> i = pois.iterator(); i.hasNext();)
        {
            poi = i.next();
            // Matching is by id only, so a renamed POI is still found.
            if (poi.id != newOrUpdatedPOI.id)
            {
                continue;
            }

            if ("HOME".equals(poi.shortName))
            {
                model.poiHome = "HOME".equals(newOrUpdatedPOI.shortName) ? newOrUpdatedPOI : null;
            }
            else if ("WORK".equals(poi.shortName))
            {
                model.poiWork = "WORK".equals(newOrUpdatedPOI.shortName) ? newOrUpdatedPOI : null;
            }
            poi.location = newOrUpdatedPOI.location;
            poi.shortName = newOrUpdatedPOI.shortName;
            return poi;
        }

        // if we come here the POI is not found
        if ("HOME".equals(newOrUpdatedPOI.shortName))
        {
            model.poiHome = newOrUpdatedPOI;
        }
        else if ("WORK".equals(newOrUpdatedPOI.shortName))
        {
            model.poiWork = newOrUpdatedPOI;
        }

        pois.add(newOrUpdatedPOI);
        return newOrUpdatedPOI;
    }

    public synchronized ModelPOI getPOIHome()
    {
        var model = this.getModel();
        return (model != null) ? model.poiHome : null;
    }

    public synchronized ModelPOI getPOIWork()
    {
        var model = this.getModel();
        return (model != null) ? model.poiWork : null;
    }

    public synchronized void setTimeBetweenHomeAndWork(int timeInSeconds)
    {
        var model = this.getModel();
        if (model != null)
        {
            // Rounds seconds up to whole minutes: 3601 s gives 60 and then 61, while 3600 s gives
            // exactly 60.
            int timeInMin = timeInSeconds / 60;
            if ((timeInSeconds % 60) > 0)
                timeInMin += 1;

            model.timeBetweenHomeAndWork = timeInMin;
        }
    }

    public synchronized int getTimeBetweenHomeAndWork()
    {
        var model = this.getModel();
        // Falls back to 120 when no model is loaded or no positive value has been stored.
        return ((model != null) && (model.timeBetweenHomeAndWork > 0)) ? model.timeBetweenHomeAndWork : 120;
    }

    public synchronized Exception login(String username, char[] password)
    {
        // Each login starts from a freshly created accessor; the result is the exception field of
        // the login response.
        this.releaseAccessor();
        return this.getDataAccessor().login(username, password).exception;
    }

    public synchronized InfoToStop getDrivingInformation(ModelRide ride, int from, int to) throws NetworkErrorException
    {
        // from and to are indexes into ride.stops; the departure time for the request is the
        // estimated time at the from-stop, and the call blocks on the network.
        ModelLocation fromLoc = ride.stops.get(from).location;
        ModelLocation toLoc   = ride.stops.get(to).location;
        return this.getDataAccessor().getDrivingInformation(fromLoc.latitude, fromLoc.longitude, toLoc.latitude, toLoc.longitude, new Date(ride.stops.get(from).estimatedTime));
    }

    public synchronized InfoToStop getDrivingInformation(double latitude, double longitude, ModelLocation to, Date date) throws NetworkErrorException
    {
        return this.getDataAccessor().getDrivingInformation(latitude, longitude, to.latitude, to.longitude, date);
    }

    // ----------------------------------------------------- Helper ------------------------------------------------------------
    private boolean onCheckStep(long lastUpdateTriggered, ProgressListener listener, RetrievalTask task, String text) throws NetworkErrorException
    {
        // False when any update request was created after this load began, because the ServerTask
        // constructor raises the timestamp, or when the task was cancelled; otherwise the text is
        // shown with the progress value left unchanged.
        if ((mLastUpdateTriggeredTimestamp > lastUpdateTriggered) || ((task != null) && task.isCanceled()))
        {
            return false;
        }

        if (listener != null)
        {
            listener.setProgress(listener.getProgress(), text);
        }
        return true;
    }

    /**
     * Loads the model from the server and stores it.
     * 
     * Will be called from both the UI thread (and therefore must be free of Thread.sleep() calls and the like) and
     * background threads.
     * 
     * @param progressL the progress listener for displaying task progress
     * @param task the retrieval task, if started from a thread, or null
     * @param forceUpdate whether to reload even if the server reports no changes since the last update
     * @throws DataAccessorException when access to backend has failed
     * @throws NetworkErrorException when a network error occurs
     */
    public void loadModel(final ProgressListener progressL, final RetrievalTask task, final boolean forceUpdate)
        throws DataAccessorException, NetworkErrorException {

        // Taken before anything is downloaded; it later becomes the model's update stamp, so a
        // server change made while the download runs is newer than the stamp.
        final long now = System.currentTimeMillis();

        // Remember the time stamp of the last triggered load.
        final long lastUpdateTriggered = mLastUpdateTriggeredTimestamp;

        // Fills the progress bar from 0 to 99 across C.HTTP_TIMEOUT; the finally block jumps it to
        // 100.
        ProgressBarAnimator progressBarAnimator = new ProgressBarAnimator(0, 99, C.HTTP_TIMEOUT, progressL,
            mContext.getString(R.string.dayview_loading_data));

        SystemUtil.storeFileData(mContext, "ImageCache.bin", null);

        Model prevModel = getModel();
        // The new model is built from the previous one, and friends and user are copied over so
        // they stay available even if the later responses replace them.
        final Model newModel = new Model(prevModel);
        if (prevModel != null) {
            if (prevModel.friends != null) {
                newModel.friends.addAll(prevModel.friends);
            }
            newModel.setUser(prevModel.getUser());
        }

        try {
            // The animator runs only when there is a listener; shutdown lets its single task run
            // and then ends the thread.
            if (progressL != null) {
                ExecutorService threadPool = Executors.newSingleThreadExecutor();
                threadPool.execute(progressBarAnimator);
                threadPool.shutdown();
            }

            DataAccessor.CancellationCallback cancellationCallback = null;
            if (task != null) {
                // Lets the accessor poll the retrieval task's cancel flag during the batch.
                cancellationCallback = new DataAccessor.CancellationCallback() {
                    @Override
                    public synchronized boolean isCancelled() {
                        return task.isCanceled();
                    }
                };
            }

            DataAccessor da = getDataAccessor();

            // Unless forced, the server is first asked for the user's latest update time; if it is
            // older than the previous model's stamp, nothing has changed, so only the stamp moves
            // to now, the model is saved and the load ends. Example: stamp 10:00, server 09:55
            // gives an early return.
            if (prevModel != null && !forceUpdate) {
                String userName = AppGlobal._security.getTwoGoUsername();
                if (userName != null) {
                    ModelNativeResponse<String> response = new ModelNativeResponse<String>(String.class);
                    da.makeRequest(1L, true, 0L, true, "User", "getLatestUpdateDate", null, JSONHelper.getJSONArray(userName), response, null, Misc.getCallstackIfInTest("User.getLatestUpdateDate(" + userName + ")"));
                    // An error response skips the shortcut and the full load continues.
                    if (response.getError() == null) {
                        long latestUpdateServerTime = Model.parseTime(response.result, false);
                        if (latestUpdateServerTime < prevModel.updated) {
                            prevModel.updated = now;
                            storeModel();
                            return;
                        }
                    }
                }
            }

            // Window for the batch: the first date, an update cut-off that is the later of the
            // first date and the previous model's stamp, and the last date. Example: a model
            // stamped three days ago gives a cut-off three days ago; a first load uses the first
            // date.
            Calendar firstDateinModel = getFirstDate();
            Calendar lastDateinModel = getLastDate();
            Calendar lastUpdateTime = firstDateinModel;
            if (prevModel != null) {
                if (firstDateinModel.getTimeInMillis() < prevModel.updated) {
                    lastUpdateTime = (Calendar) firstDateinModel.clone();
                    lastUpdateTime.setTimeInMillis(prevModel.updated);
                }
            }

            // The previous user's company logo, and the second logo if it has one, are queued for
            // download before the new data arrives; both entries carry the user's id in the
            // parallel id list.
            if (prevModel != null) {
                ModelUser user = prevModel.getUser();
                String companyLogoURL = null; 
                if (user != null) {
                    companyLogoURL = user.getCompanyLogoURL();
                }
                if (companyLogoURL != null) {
                    companyLogoURL = ImageCache.getURLWithModifiedAfter(companyLogoURL);
                    ArrayList<String> urls = new ArrayList<String>();
                    urls.add(companyLogoURL);
                    ArrayList<Long> objectIDs = new ArrayList<Long>();
                    objectIDs.add(user.id);
                    
                    String companyLogo2URL = user.getCompanyLogo2URL();
                    if (companyLogo2URL != null) {
                        companyLogo2URL = ImageCache.getURLWithModifiedAfter(companyLogo2URL);
                        urls.add(companyLogo2URL);
                        objectIDs.add(user.id);
                    }

                    int width = mContext.getResources().getDisplayMetrics().widthPixels;
                    int height = mContext.getResources().getDisplayMetrics().heightPixels;
                    // The longer screen side limits the image size, e.g. 1080×1920 gives 1920.
                    int maxDimension = width > height? width : height;
                    
                    Intent intent = new Intent(mContext, ImageDownloadService.class);
                    intent.putExtra("URLS", urls);
                    intent.putExtra("OBJECTIDS", objectIDs);
                    intent.putExtra("MAX_DIMENSIONS", maxDimension);
                    ImageDownloadService.enqueueWork(mContext, intent);
                }
            }

            // One response object per batch entry, handed to ModelBatchResponse in this order;
            // updateRefreshedIntents later reads recurrenceResponse and intentsResponse as the
            // last two, so they must stay at the end.
            ModelObjectArrayResponse<ModelSite> siteResponse = new ModelObjectArrayResponse<ModelSite>(ModelSite.class);
            ModelObjectResponse<ModelUser> userResponse = new ModelObjectResponse<ModelUser>(ModelUser.class);
            ModelObjectArrayResponse<ModelCar> carResponse = new ModelObjectArrayResponse<ModelCar>(ModelCar.class);
            ModelObjectResponse<ModelUserPreferences> preferenceResponse =
                new com.sap.twogoandroid.model.ModelObjectResponse<ModelUserPreferences>(ModelUserPreferences.class);
            ModelObjectResponse<ModelProperty> tutorialsResponse =
                new com.sap.twogoandroid.model.ModelObjectResponse<ModelProperty>(ModelProperty.class);
            ModelObjectResponse<ModelProperty> shareLocationResponse =
                new com.sap.twogoandroid.model.ModelObjectResponse<ModelProperty>(ModelProperty.class);
            ModelObjectResponse<ModelProperty> initialRideResponse =
                new com.sap.twogoandroid.model.ModelObjectResponse<ModelProperty>(ModelProperty.class);
            ModelObjectArrayResponse<ModelPOI> userPOIResponse =
                new com.sap.twogoandroid.model.ModelObjectArrayResponse<ModelPOI>(ModelPOI.class);
            ModelObjectArrayResponse<ModelPOI> globalPOIResponse =
                new com.sap.twogoandroid.model.ModelObjectArrayResponse<ModelPOI>(ModelPOI.class);
            ModelObjectArrayResponse<ModelBlacklist> blacklistResponse =
                new ModelObjectArrayResponse<com.sap.twogoandroid.model.ModelBlacklist>(ModelBlacklist.class);
            ModelObjectArrayResponse<ModelCampaignContent> campaignContentResponse =
                new ModelObjectArrayResponse<ModelCampaignContent>(ModelCampaignContent.class);
            ModelObjectResponse<ModelUserConfiguration> userConfigurationResponse =
                new com.sap.twogoandroid.model.ModelObjectResponse<ModelUserConfiguration>(ModelUserConfiguration.class);
            ModelObjectResponse<ModelMatchFinderProposals> matchfinderProposalsResponse =
                new com.sap.twogoandroid.model.ModelObjectResponse<ModelMatchFinderProposals>(
                    ModelMatchFinderProposals.class);
            ModelObjectResponse<ModelTransitRoutingTrips> transitRoutingTripsResponse =
                new com.sap.twogoandroid.model.ModelObjectResponse<ModelTransitRoutingTrips>(
                    ModelTransitRoutingTrips.class);
            ModelObjectArrayResponse<ModelCommunity> communityResponse =
                    new ModelObjectArrayResponse<ModelCommunity>(ModelCommunity.class);
            ModelObjectArrayResponse<ModelRideIntent> postedIntentsResponse =
                    new ModelObjectArrayResponse<ModelRideIntent>(ModelRideIntent.class);
            ModelObjectArrayResponse<ModelUser> suggestedFollowingsResponse =
                    new ModelObjectArrayResponse<ModelUser>(ModelUser.class);
            ModelObjectResponse<ModelAgreement> agreementResponse =
                    new ModelObjectResponse<ModelAgreement>(ModelAgreement.class);
            ModelObjectArrayResponse<ModelRideIntent> recurrenceResponse =
                    new ModelObjectArrayResponse<ModelRideIntent>(ModelRideIntent.class);
            ModelObjectArrayResponse<ModelRideIntent> intentsResponse =
                    new ModelObjectArrayResponse<ModelRideIntent>(ModelRideIntent.class);

            ModelBatchResponse batchResponse =
                new ModelBatchResponse(newModel, siteResponse, userResponse, carResponse,
                    preferenceResponse, tutorialsResponse, shareLocationResponse, initialRideResponse,
                    userPOIResponse,
                    globalPOIResponse, blacklistResponse, campaignContentResponse, userConfigurationResponse,
                    matchfinderProposalsResponse,transitRoutingTripsResponse, communityResponse,
                    postedIntentsResponse, suggestedFollowingsResponse, agreementResponse, 
                    recurrenceResponse, intentsResponse);
            // Blocks until the batch answers or is cancelled through the callback.
            da.getAllUserData(batchResponse, cancellationCallback, firstDateinModel, lastUpdateTime, lastDateinModel);

            // Return from cancel pressed.
            if (cancellationCallback != null && cancellationCallback.isCancelled()) {
                return;
            }

            // Stop if a newer load has started or the task was cancelled.
            if (!onCheckStep(lastUpdateTriggered, progressL, task,
            		mContext.getString(R.string.dayview_loading_data))) {

                return;
            }

            // From here on each checkResponseForError throws DataAccessorException on a failed
            // part, which abandons the new model and leaves the previous one in place.
            checkResponseForError(siteResponse);
            newModel.sites = siteResponse.result;

            checkResponseForError(userResponse);
            newModel.setUser(userResponse.result);
            // The accessor is told about the freshly loaded user.
            da.setAuthenticatedUser(newModel.getUser());

            checkResponseForError(carResponse);
            // Cars from this response are marked as the user's own; getDefaultUserCar and
            // findCarById with onlyOwnCar only consider cars that carry this flag.
            for(ModelCar car : carResponse.result) {
                car.isOwnCar = true;
                newModel.addModelObject(car);
            }

            checkResponseForError(preferenceResponse);
            newModel.preferences = preferenceResponse.result;

            // Each of the three property responses is stored in userProperties under its own key,
            // and only when a value is present.
            checkResponseForError(tutorialsResponse);
            ModelProperty modelProperty = tutorialsResponse.result;
            if (modelProperty != null && modelProperty.value != null)
                newModel.userProperties.put(modelProperty.key, modelProperty.value);

            checkResponseForError(shareLocationResponse);
            modelProperty = shareLocationResponse.result;
            if (modelProperty != null && modelProperty.value != null)
                newModel.userProperties.put(modelProperty.key, modelProperty.value);

            checkResponseForError(initialRideResponse);
            modelProperty = initialRideResponse.result;
            if (modelProperty != null && modelProperty.value != null)
                newModel.userProperties.put(modelProperty.key, modelProperty.value);

            // Tile downloads are collected once per tile key and skipped when the tile is already
            // cached.
            Set<String> poiTileKeys = new HashSet<String>();
            List<ModelPOI> poisToDownloadTiles = new ArrayList<ModelPOI>();

            checkResponseForError(userPOIResponse);
            for (ModelPOI poi : userPOIResponse.result) {
                // The type is set from the response the POI came in, user or global.
                poi.type = ModelPOI.POIType.USER;
                newModel.addModelObject(poi);
                String poiTileKey = poi.getTileKey();
                if (!poiTileKeys.contains(poiTileKey) && !ImageCache.hasImage(poiTileKey)) {
                    poiTileKeys.add(poiTileKey);
                    poisToDownloadTiles.add(poi);
                }
            }

            checkResponseForError(globalPOIResponse);
            for (ModelPOI poi : globalPOIResponse.result) {
                poi.type = ModelPOI.POIType.GLOBAL;
                newModel.addModelObject(poi);
                String poiTileKey = poi.getTileKey();
                if (!poiTileKeys.contains(poiTileKey) && !ImageCache.hasImage(poiTileKey)) {
                    poiTileKeys.add(poiTileKey);
                    poisToDownloadTiles.add(poi);
                }
            }

            if ( prevModel != null ) {
                // Alarms of the previous model are cancelled before its intents are handed to the
                // new model.
                prevModel.cancelAlarms();
            }
            
            // keep intents not updated
            if ( prevModel != null) {
                // Previous intents departing between the first date and the update cut-off are
                // carried into the new model together with their rides, with the updating flag
                // cleared and the sequence link dropped.
                for (ModelRideIntent intent : prevModel.intents) {
                    if (intent.earliestDeparture < lastUpdateTime.getTimeInMillis()
                        && intent.earliestDeparture >= firstDateinModel.getTimeInMillis()) {
                        intent.isUpdating = false;
                        intent.sequence = null;
                        newModel.addModelObject(intent);
                        newModel.addModelObject(intent.ride);
                    }                
                }
            }

            checkResponseForError(blacklistResponse);
            newModel.addModelObjects(blacklistResponse.result);

            checkResponseForError(campaignContentResponse);
            newModel.addModelObjects(campaignContentResponse.result);
            // Runs after the campaign contents have been added, so the cleanup sees the new inbox.
            newModel.cleanupNotifiedCampaigns();

            checkResponseForError(userConfigurationResponse);
            newModel.userConfiguration = userConfigurationResponse.result;

            checkResponseForError(communityResponse);
            newModel.communities = communityResponse.result;

            checkResponseForError(postedIntentsResponse);
            List<ModelRideIntent> intentsPostedByUserHisFollowers = postedIntentsResponse.result;
            for(ModelRideIntent intentPostedByUserOrByHisFollower : intentsPostedByUserHisFollowers) {
                // Flags every intent from this response as posted, before the list is stored in
                // the model.
                intentPostedByUserOrByHisFollower.isPostedIntent = true;
            }
            newModel.postedIntents = postedIntentsResponse.result;

            checkResponseForError(suggestedFollowingsResponse);
            newModel.suggestedFollowings = suggestedFollowingsResponse.result;

            // The agreement request may fail with an unknown service or unknown method code
            // without aborting the load; any other error still throws.
            checkResponseForError(agreementResponse, DataAccessor.ErrorCode.REGISTRY_UNKNOWN_SERVICE_METHOD, 
                                  DataAccessor.ErrorCode.REGISTRY_UNKNOWN_SERVICE);
            newModel.agreement = agreementResponse.result;

            // Rebuilds intents, rides and sequences from the last two batch responses;
            // downloadRideImages is false because images are fetched in bulk after the model is
            // stored.
            updateRefreshedIntents(newModel, batchResponse, false);

            Set<String> startEndLocationOfTripsKeys = new HashSet<String>();
            List<List<ModelWayPoint>> startEndLocationsOfTrips = new ArrayList<List<ModelWayPoint>>();

            WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            // The display width is part of the map key and is passed to the route download
            // service, so the service produces images under the same keys.
            int w = display.getWidth();

            // One route per distinct map key that is not cached yet; trips without origin or
            // destination are skipped.
            for (ModelRideIntent intent : newModel.intents) {
                ModelTrip trip = intent.trip;
                if (trip == null) {
                    continue;
                }
                ModelLocation start = trip.getOrigin();
                ModelLocation end = trip.getDestination();
                if (start != null && end != null) {
                    String startEndLocationOfTripsKey = trip.getMapKey(w);
                    if (!startEndLocationOfTripsKeys.contains(startEndLocationOfTripsKey)
                        && !ImageCache.hasImage(startEndLocationOfTripsKey)) {
                        startEndLocationsOfTrips.add(trip.getWaypointsForMap());
                        startEndLocationOfTripsKeys.add(startEndLocationOfTripsKey);
                    }
                }
            }

            // Signal new match finder proposals
            Set<ModelRideIntent> intentsWithProposals = new HashSet<ModelRideIntent>();
            // Intents that already had proposals in the previous model; only intents outside this
            // set are flagged as having new proposals.
            if (prevModel != null) {
                for (ModelRideIntent i : prevModel.intents) {
                    if (!i.matchFinderProposals.isEmpty()) {
                        intentsWithProposals.add(i);
                    }
                }
            }
            
            checkResponseForError(matchfinderProposalsResponse);
            ModelMatchFinderProposals mfProposals = matchfinderProposalsResponse.result;
            // Proposals are matched to intents by id; an intent is flagged only when it is neither
            // in the past nor matched, and each flag and proposal is added at most once.
            for (List<ModelMatchFinderProposal> mfPropsals : mfProposals.proposalMap.values()) {
                for (ModelMatchFinderProposal proposal : mfPropsals ) {
                    for (ModelRideIntent intent : newModel.intents) {
                        if (intent.id == proposal.id) {
                            if( !intent.isInPast() && !intent.isMatched()) {
                                if (!intentsWithProposals.contains(intent)
                                        && !newModel.intentsWithNewMatchfinderProposals.contains(intent)) {
                                    newModel.intentsWithNewMatchfinderProposals.add(intent);
                                }
                            }

                            if (!intent.matchFinderProposals.contains(proposal)) {
                                intent.matchFinderProposals.add(proposal);
                            }
                        }
                    }
                }
            }

            // The flagged intents are sorted by their natural order.
            Collections.sort(newModel.intentsWithNewMatchfinderProposals);

            // Get transit routing trips
            if (checkResponseForError(transitRoutingTripsResponse)) {
                ModelTransitRoutingTrips trips = transitRoutingTripsResponse.result;
                for (long id : trips.tripsMap.keySet() ) {
                    for (ModelRideIntent i : newModel.intents) {
                        if (i.id == id) {
                            List<ModelTrip> transitTrips = trips.tripsMap.get(id);
                            i.transitRoutingTrips.clear();
                            i.transitRoutingTrips.addAll(transitTrips);
                            break;
                        }
                    }
                }
            }

            // keep participants of intents not updated
            if ( prevModel != null ) {
                // Participants of carried-over matched intents are added to the user list when
                // they are not in it yet.
                for (ModelRideIntent intent : prevModel.intents) {
                    if (intent.earliestDeparture < lastUpdateTime.getTimeInMillis()
                        && intent.earliestDeparture >= firstDateinModel.getTimeInMillis()
                        && intent.isMatched()) 
                    {
                        ModelTrip trip = intent.trip;
                        for (ModelUser participant : trip.participants) {
                            if (!newModel.users.contains(participant)) {
                                newModel.addModelObject(participant);
                            }
                        }
                    }
                }
            }

            // only if nobody else is loading right now
            if (mLastUpdateTriggeredTimestamp > lastUpdateTriggered) {
                return;
            }

            if (cancellationCallback != null && cancellationCallback.isCancelled()) {
                return;
            }

            // The stamp is the load's start time, taken at the beginning of this method.
            newModel.updated = now;
            // setModelLoaded swaps the model and broadcasts LOAD, then storeModel persists it and
            // broadcasts STORE.
            setModelLoaded(newModel);
            storeModel();

            // The background work below is skipped if a newer update started after saving; the
            // saved model stays.
            if (!onCheckStep(lastUpdateTriggered, progressL, task, mContext.getString(R.string.dayview_loading_done))) {
                return;
            }
            
            // Start service to download the static start/end of trip map images. 
            Intent intent = new Intent(mContext, MapRouteDownloadService.class);
            intent.putExtra("EXTRA_WAYPOINTS", (Serializable) startEndLocationsOfTrips);
            intent.putExtra("EXTRA_WIDTH", w);
            MapRouteDownloadService.enqueueWork(mContext, intent);
            
            // Start service to download images.
            downloadImagesInBackground(newModel);
            
            // Sort POIs before downloading their map tiles.
            Collections.sort(poisToDownloadTiles, ModelPOI.getComparator(null));

            // Start service to download map tiles for POIs
            intent = new Intent(mContext, MapTileDownloadService.class);
            intent.putExtra("ModelPOI", (Serializable) poisToDownloadTiles);
            MapTileDownloadService.enqueueWork(mContext, intent);

            // update app widgets in background
            TwoGoAppWidgetProvider.updateWidgetsInBackground(mContext, null, null);

            // False keeps the user's contact setting in charge, so contacts are only written when
            // that feature is on.
            updateContacts(false);
            
            // The runnable saves the model again once the server's home-to-work duration has been
            // stored.
            updateTimeBetweenHomeAndWork(new Runnable() {
            
                @Override
                public void run() {
                    storeModel();
                }
            });
            
            // Download offline map data in the background.
            downloadOfflineMapDataInBackground();

        } catch (JSONException e) {
            // JSON and IO failures are both reported as APP_FORMAT errors.
            Logger.e(getClass(), "incorrect format", e);
            throw new DataAccessorException(DataAccessor.ErrorCode.APP_FORMAT, e.getMessage());
        } catch (IOException e) {
            Logger.e(getClass(), "parsing error", e);
            throw new DataAccessorException(DataAccessor.ErrorCode.APP_FORMAT, e.getMessage());
        } catch (DataAccessorException e) {
            // Rethrow the exception.
            throw e;
        } finally {
            // Runs on every exit, including early returns and exceptions, and may pause for half a
            // second on the calling thread.
            progressBarAnimator.finish();
        }

    }

    /**
     * Rebuilds intent data from scratch: clears recurrence sequences, intents and rides; groups
     * recurring intents by sequenceId, where intents without one form single-intent sequences, and
     * sorts them; adds each intent with its ride and any car from trip vehicles not known yet;
     * finally derives the sequences from the intents. Null or empty responses leave the matching
     * lists empty.
     */
    private synchronized void updateIntents(Model model, ModelObjectArrayResponse<ModelRideIntent> recurringIntentsResponse, ModelObjectArrayResponse<ModelRideIntent> intentsResponse, boolean downloadRideImages) {
        model.recurrenceSequences.clear();
        model.intents.clear();
        model.rides.clear();

        List<ModelRideIntent> recurringIntents = recurringIntentsResponse.result;
        if (recurringIntents != null && recurringIntents.size() > 0) {
            // Example: recurring intents with sequence ids 5, 5 and none give one two-intent
            // sequence and one single-intent sequence.
            Map<Long, ModelIntentSequence> intents = new HashMap<>();
            for (ModelRideIntent intent : recurringIntents) {
                if (intent.sequenceId != null) {
                    ModelIntentSequence sequence = intents.get(intent.sequenceId);
                    if (sequence == null) {
                        sequence = new ModelIntentSequence();
                        intents.put(intent.sequenceId, sequence);
                    }
                    sequence.addIntent(intent);
                } else {
                    model.recurrenceSequences.add(new ModelIntentSequence(intent));
                }
            }
            for (ModelIntentSequence sequence : intents.values()) {
                model.recurrenceSequences.add(sequence);
            }
            Collections.sort(model.recurrenceSequences);
        }
        List<ModelRideIntent> intents = intentsResponse.result;
        if (intents != null && intents.size() > 0) {
            for (ModelRideIntent intent : intents) {
                model.addModelObject(intent);
                model.addModelObject(intent.ride);
                ModelTrip trip = intent.trip;
                if (trip != null) {
                    for (ModelSection section : trip.sections) {
                        ModelVehicle vehicle = section.vehicle;
                        if (vehicle != null) {
                            ModelCar car = vehicle.toCar();
                            // A car taken from a trip vehicle is only added when the model's car
                            // list does not already contain an equal one.
                            if (car != null && !model.cars.contains(car)) {
                                model.addModelObject(car);
                            }
                        }
                    }
                    if (downloadRideImages) {
                        downloadTripImages(model, trip, false);
                    }
                }
            }
        }
        // Sequences are recomputed from the intents list as it stands after all additions.
        model.sequences = ModelIntentSequence.getSequences(model.intents);
    }

    @SuppressLint("NewApi")
    private void downloadOfflineMapDataInBackground() {
    }

    /**
     * Unread inbox items, plus one if either the leaderboard or, failing that, the experience
     * terms need accepting, plus one for the lottery terms. Example: two unread items and all
     * three pending gives 2 + 1 + 1 = 4.
     */
    public int getNumberOfUnreadNotifications() {

        List<ModelCampaignContent> unreadInboxItems = getUnreadInboxItems();
        int ret = unreadInboxItems.size();
        ModelUser user = getUser();
        if (user != null) {
            if (user.needsToAcceptLeaderboardTOU()) {
                ret++;
            } else if (user.needsToAcceptExperienceTOU()) {
                ret++;
            }
            if (user.needsToAcceptLotteryTOU()) {
                ret++;
            }
        }
        return ret;
    }

    /**
     * Gathers the user, the model's users and cars, every trip's participants and vehicle cars,
     * suggested followings and the user's company; the sets keep each entry once before the
     * download is queued.
     */
    private synchronized void downloadImagesInBackground(Model model) {
        Set<ModelUser> users = new HashSet<>();
        Set<ModelCar> cars = new HashSet<>();
        ModelUser user = model.getUser();
        if (user != null) {
            users.add(user);
        }
        users.addAll(model.users);
        if (!model.cars.isEmpty()) {
            cars.addAll(model.cars);
        }
        for (ModelRideIntent intent : model.intents) {
            ModelTrip trip = intent.trip;
            if (trip != null) {
                users.addAll(trip.participants);
                for (ModelSection section : trip.sections) {
                    ModelVehicle vehicle = section.vehicle;
                    if (vehicle != null) {
                        ModelCar car = vehicle.toCar();
                        if (car != null) {
                            cars.add(car);
                        }
                    }
                }
            }
        }
        if (model.suggestedFollowings != null) {
            users.addAll(model.suggestedFollowings);
        }
        Set<ModelCompany> companies = new HashSet<>();
        if (user != null) {
            if (user.getCompany() != null) {
                companies.add(user.getCompany());
            }
        }
        asyncDownloadImages(model, users, cars, companies, model.communities, false);
    }

    /**
     * True when the response has no error; otherwise throws DataAccessorException unless the code
     * is one of the allowed ones, in which case false is returned. Example: the agreement call
     * answering REGISTRY_UNKNOWN_SERVICE gives false and no exception.
     */
    private boolean checkResponseForError(ModelResponse response, DataAccessor.ErrorCode... allowedErrors) throws DataAccessorException {
        boolean ret = false;
        DataAccessor.ErrorCode errorCode = response.errorCode;

        if (errorCode != DataAccessor.ErrorCode.APP_NONE) {
            boolean errorAllowed = false;
            if (allowedErrors != null) {
                for (DataAccessor.ErrorCode allowedError : allowedErrors) {
                    if (allowedError == errorCode) {
                        errorAllowed = true;
                        break;
                    }
                }
            }
            if (!errorAllowed) {
                DataAccessorException dataAccessorException = new DataAccessorException(response);
                throw dataAccessorException;
            }
        } else {
            ret = true;
        }
        return ret;
    }

    public synchronized ModelRideIntent getIntent(Model model, long intentId) {
        ModelRideIntent ret = null;
        // Linear search over the given model, not necessarily the current one; null model or
        // unknown id gives null.
        if (model != null) {
            List<ModelRideIntent> intents = model.intents;
            for (ModelRideIntent intent : intents) {
                if (intent.id == intentId) {
                    ret = intent;
                    break;
                }
            }
        }
        return ret;
    }

    public synchronized List<ModelPOI> getPOIsUserAndSystem() {
        // The snapshot built at the last load, not a fresh query.
        return mPOIsUserAndGlobal;
    }

    public synchronized void storeModel() {
        // Updates the launcher badge or the inbox notification first, then serializes the whole
        // model into the security cache and broadcasts STORE; nothing happens without a model.
        Model model = getModel();
        if (model != null) {
            try {
                // Below Android O the unread count goes to the launcher badge through
                // ShortcutBadger and the badge is removed at zero; from O on a notification for
                // new inbox messages is posted instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    int numberOfNotifications = getNumberOfUnreadNotifications();
                    if (numberOfNotifications != 0) {
                        ShortcutBadger.applyCount(mContext, numberOfNotifications);
                    } else {
                        ShortcutBadger.removeCount(mContext);
                    }
                } else {
                    int numberOfNewMessages = model.getNumberOfNewCampaignsForNotification();
                    // One new message uses the singular strings, several use the plural with the
                    // count; both share the id from "NewMessagesInInbox".hashCode(), so a newer
                    // notification replaces the older one, and zero posts nothing.
                    if (numberOfNewMessages == 1) {
                        Intent intent = ActivityHelper.createIntent(mContext, LoginActivity.class);
                        intent.putExtra("navigateToInbox", true);
                        SystemUtil.addNotification(mContext, "com.sap.twogoandroid.notifications", intent, "NewMessagesInInbox".hashCode(), mContext.getString(R.string.unread_message_title), mContext.getString(R.string.unread_message_content), R.drawable.ic_notification, null, null);
                    } else if (numberOfNewMessages > 1) {
                        Intent intent = ActivityHelper.createIntent(mContext, LoginActivity.class);
                        intent.putExtra("navigateToInbox", true);
                        SystemUtil.addNotification(mContext, "com.sap.twogoandroid.notifications", intent, "NewMessagesInInbox".hashCode(), mContext.getString(R.string.unread_messages_title), String.format(mContext.getString(R.string.unread_messages_content), numberOfNewMessages), R.drawable.ic_notification, null, null);
                    }
                }
            } catch (Exception e) {
                // Badge or notification errors are only logged, so the model is still persisted.
                Logger.e(getClass(), "Error while trying to update badge.", e);
            }
            AppGlobal._security.setCachedModel(Serializer.serialize(model));
            notifiyStoredListeners(model);
        }
    }

    public void notifiyStoredListeners(Model model) {
        // Null means the current model; without any model no broadcast is sent.
        if (model == null) {
            model = getModel();
        }
        if (model != null) {
            broadcastModelUpdate(ModelUpdate.STORE);
        }
    }

    public synchronized boolean canAnyRideBeEditedForDay(Calendar cal) {
        // Expects a loaded model; true as soon as one sequence touching the day can still be
        // edited.
        for (ModelIntentSequence sequence : getModel().sequences) {
            if (sequence.isRelevantForDate(cal) && sequence.canSequenceBeEdited()) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean hasIntentForDate(Calendar calendar) {
        Model model = getModel();
        if (model != null) {
            List<ModelRideIntent> intents = model.intents;
            for (ModelRideIntent intent : intents) {
                // Relevance for the day is decided by each intent's isRelevantForDate.
                if (intent.isRelevantForDate(calendar)) {
                    return true;
                }
            }
        }
        return false;
    }

    public synchronized List<ModelRideIntent> getIntentsForDate(Calendar calendar) {
        List<ModelRideIntent> ret = new ArrayList<>();
        Model model = getModel();
        if (model != null) {
            List<ModelRideIntent> intents = model.intents;
            for (ModelRideIntent intent : intents) {
                if (intent.isRelevantForDate(calendar)) {
                    ret.add(intent);
                }
            }
        }
        return ret;
    }

    public synchronized ModelUser getUser() {
        ModelUser ret = null;
        Model model = getModel();
        if (model != null) {
            ret = model.getUser();
        }
        return ret;
    }

    public synchronized List<ModelGroup> getMatchingGroups() {
        List<ModelGroup> matchingGroups = new ArrayList<>();
        ModelUser user = getUser();
        if (user != null) {
            if (user.groups != null) {
                for (ModelGroup group : user.groups) {
                    // Only groups of type Matching; an empty list when there is no user or the
                    // user has no groups.
                    if (group.type == C.GroupType.Matching) {
                        matchingGroups.add(group);
                    }
                }
            }
        }
        return matchingGroups;
    }

    public synchronized List<ModelSite> getSuggestedSites() {
        List<ModelSite> ret = null;
        Model model = getModel();
        if (model != null) {
            // Returns the model's own list, so changes made by the caller change the model.
            ret = model.sites;
        }
        return ret;
    }

    public synchronized ModelCar findCarById(long carId, boolean onlyOwnCar) {
        ModelCar ret = null;
        Model model = getModel();
        if (model != null) {
            List<ModelCar> cars = model.cars;
            for (ModelCar car : cars) {
                if (car.id == carId) {
                    // With onlyOwnCar, a car with the right id that is not the user's own is
                    // skipped and the search goes on.
                    if (onlyOwnCar && !car.isOwnCar) {
                        continue;
                    }
                    ret = car;
                    break;
                }
            }
        }
        return ret;
    }

    public synchronized ModelCar getDefaultUserCar() {
        ModelCar ret = null;
        Model model = getModel();
        if (model != null) {
            List<ModelCar> cars = model.cars;
            for (ModelCar car : cars) {
                // The first car that is both own and marked as default; null when none is.
                if (car.isOwnCar && car.defaultCar) {
                    ret = car;
                    break;
                }
            }
        }
        return ret;
    }

    public synchronized boolean isCarExisting(ModelCar car) {
        if (car != null) {
            Model model = getModel();
            if (model != null) {
                List<ModelCar> cars = model.cars;
                for (ModelCar c : cars) {
                    // Compared with ModelCar.equals, not by reference.
                    if (c.equals(car)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public synchronized void updateContacts(boolean force) {
        boolean contactFeatureEnabled = TwoGoPreferences.getCreateContacts();
        // Runs when the contact feature is on or forced, and only with the write-contacts
        // permission. Contacts are rebuilt when the next matched intent differs from the last one
        // used, was modified later, or force is set. Without a next matched intent, which includes
        // force with the feature off because the intent is only looked up when the feature is on,
        // existing contacts are deleted.
        if (contactFeatureEnabled || force) {
            if (TwoGoBaseActivity.hasPermissions(mContext, "android.permission.WRITE_CONTACTS")) {
                ModelRideIntent nextIntent = null;
                if (contactFeatureEnabled) {
                    nextIntent = getNextRideIntent();
                }
                if (nextIntent != null && nextIntent.isMatched()) {
                    if (mLastRideIntentUsedForContactCreation == null || !nextIntent.equals(mLastRideIntentUsedForContactCreation) || (nextIntent.modified > mLastRideIntentUsedForContactCreation.modified) || force) {
                        // Old contacts are deleted before the new ones are written, so only the
                        // current ride's passengers remain.
                        ContactUtil.deleteTwoGoContacts(mContext);
                        mLastRideIntentUsedForContactCreation = nextIntent;
                        ModelSection firstSection = null;
                        ModelTrip trip = nextIntent.trip;
                        if (trip != null) {
                            firstSection = trip.getFirstTwoGoSection();
                        }
                        if (firstSection != null) {
                            List<ModelUser> passengers = new ArrayList<>();
                            List<ModelLocation> locations = new ArrayList<>();
                            ModelUser currentUser = getUser();
                            List<ModelSectionStop> sectionStops = firstSection.stops;
                            // Collects the users picked up at the stops of the first section, each
                            // once and never the current user; the parallel list keeps the stop
                            // where each was picked up.
                            for (ModelSectionStop stop : sectionStops) {
                                List<ModelUser> pickups = stop.getPickUps(trip);
                                for (ModelUser pickup : pickups) {
                                    if (!passengers.contains(pickup)) {
                                        if (!pickup.equals(currentUser)) {
                                            passengers.add(pickup);
                                            locations.add(stop.location);
                                        }
                                    }
                                }
                            }
                            // Now we create the contacts for that section here...
                            C.ContactPrefixField prefixField = TwoGoPreferences.getContactPrefixField();
                            String prefix = TwoGoPreferences.getContactPrefix();
                            for (int i = 0; i < passengers.size(); i++) {
                                ModelUser passenger = passengers.get(i);
                                ModelLocation location = locations.get(i);
                                createContact(prefixField, prefix, i, passengers.size(), passenger, location);
                            }
                        }
                    }
                } else {
                    mLastRideIntentUsedForContactCreation = null;
                    ContactUtil.deleteTwoGoContacts(mContext);
                }
            }
        }
    }

    private void createContact(C.ContactPrefixField prefixField, String prefix, int index, int size, ModelUser user, ModelLocation location) {
        String counter;
        // The index is zero-based and padded to two digits only when there are ten or more
        // contacts: size 12, index 3 gives " (03) "; size 5, index 3 gives " (3) ".
        if (size >= 10 && index < 10) {
            counter = prefix + " (0" + index + ") ";
        } else {
            counter = prefix + " (" + index + ") ";
        }
        String displayName;
        String firstName;
        String lastName;
        switch (prefixField) {
            case FirstName:
                displayName = user.getFullName();
                firstName = counter + user.firstName;
                lastName = user.lastName;
                break;
            case LastName:
                displayName = user.getFullName();
                firstName = user.firstName;
                lastName = counter + user.lastName;
                break;
            case DisplayName:
            default:
                displayName = counter + user.getFullName();
                firstName = user.firstName;
                lastName = user.lastName;
                break;
        }
        String address;
        // The US locale puts the house number before the street; every other locale puts it after.
        if (Locale.US.equals(AppGlobal.getLocale())) {
            address = location.houseNumber + " " + location.street;
        } else {
            address = location.street + " " + location.houseNumber;
        }
        ContactUtil.addTwoGoContact(mContext, displayName, firstName, lastName, location.address, location.city, address, location.zip, user.phone, user.email);
    }

    public synchronized int getPOIIndex(String lastPOI) {
        int ret = -1;
        Model model = getModel();
        // Case-insensitive match on short name, returning the list index or −1; the method expects
        // a loaded model.
        for (int i = 0; i < model.pois.size(); i++) {
            ModelPOI poi = model.pois.get(i);
            if (poi.shortName.equalsIgnoreCase(lastPOI)) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    public synchronized ModelUser getUser(long userId) {
        ModelUser ret = null;
        Model model = getModel();
        if (model != null) {
            List<ModelUser> users = model.users;
            for (ModelUser user : users) {
                if (user.id == userId) {
                    ret = user;
                    break;
                }
            }
        }
        return ret;
    }

    public synchronized ModelUserPreferences getUserPreferences() {
        ModelUserPreferences ret = null;
        Model model = getModel();
        if (model != null) {
            ret = model.preferences;
        }
        return ret;
    }

    public synchronized boolean existsPhoneNumberOfParticipants(ModelRideIntent intent) {
        boolean phoneNumberExists = false;
        ModelTrip trip = intent.trip;
        if (trip != null) {
            // True when any participant, the current user included, has a phone number.
            phoneNumberExists = existsPhoneNumber(trip.participants);
        }
        return phoneNumberExists;
    }

    public synchronized Set<String> getPhoneNumbersOfParticipants(ModelRideIntent intent) {
        Set<String> phoneNumbers = new HashSet<>();
        ModelTrip trip = intent.trip;
        if (trip != null) {
            ModelUser theUser = getUser();
            // The current user is left out; the set keeps equal numbers once.
            for (ModelUser participant : trip.participants) {
                if (!participant.equals(theUser)) {
                    phoneNumbers.add(participant.phone);
                }
            }
        }
        return phoneNumbers;
    }

    private synchronized boolean existsPhoneNumber(List<ModelUser> users) {
        boolean ret = false;
        for (ModelUser user : users) {
            if (user.phone != null) {
                ret = true;
                break;
            }
        }
        return ret;

    }

    public synchronized boolean existsQuickCreateForDay(Calendar calendar) {
        boolean ret = false;

        if (getModel() != null) {
            // Only today or later: true when no sequence touches the day, or when exactly one
            // single-leg sequence does, regardless of other sequences. Example: one single leg
            // plus a round trip gives true; two single legs give false.
            if (!calendar.before(CalendarUtil.getCalendarToday())) {
                int cntSingleLegTrip = 0;
                boolean foundAnyRide = false;
                for (ModelIntentSequence sequence : getModel().sequences) {
                    if (sequence.isRelevantForDate(calendar)) {
                        foundAnyRide = true;
                        if (sequence.sequence.size() == 1) {
                            cntSingleLegTrip++;
                        }
                    }
                }
                if ((cntSingleLegTrip == 1) || (!foundAnyRide)) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    public synchronized boolean existsRideForDay(Calendar calendar) {
        boolean ride = false;
        if (getModel() != null) {
            for (ModelIntentSequence sequence : getModel().sequences) {
                if (sequence.isRelevantForDate(calendar)) {
                    ride = true;
                    break;
                }
            }
        }
        return ride;
    }

    public long getLastModelUpdateInMillis() {
        long ret = -1;
        Model model = getModel();
        if (model != null) {
            ret = model.updated;
        }
        return ret;
    }

	/**
	 * After this function the given ride is deleted in the local model.
	 */
	private void deleteRideIntentFromModel(long rideIntentId)
	{
		Model model = this.getModel();
		if (model != null)
		{
			// Removes the first intent with this id from the intent list and cancels its alarm.
			for (int i = 0; i < model.intents.size(); i++)
			{
				if (model.intents.get(i).id == rideIntentId)
				{
					model.intents.remove(i);
					model.cancelAlarm(rideIntentId);
					break;
				}
			}
			for (int i = 0; i < model.sequences.size(); i++)
			{
				ModelIntentSequence seq = model.sequences.get(i);
				for (int j = 0; j < seq.sequence.size(); j++)
				{
					// The intent is also removed from every sequence that holds it; a sequence
					// left empty is removed.
					if (seq.sequence.get(j).id == rideIntentId)
					{
						seq.sequence.remove(j);
						// After removal, the previous member is linked to the member that moved
						// into the freed position. Example: deleting B from A, B, C sets A's
						// sequenceNext to C's id.
						if (j > 0 && seq.sequence.size() > j) seq.sequence.get(j - 1).sequenceNext = seq.sequence.get(j).id;
						if (seq.sequence.size() == 0)
						{
							model.sequences.remove(i);
						}
					}
				}

			}
		}
	}

	/**
	 * This request will be send to the server.
	 */
	public void asyncDeleteRideIntent(final long rideIntentId, final DataAccessor.OnServerTaskCompleted<ModelNativeResponse<String>> callback)
	{
		// The intent is looked up before the request, so the completion handler can clear its
		// updating flag.
		final ModelRideIntent rideIntent = findRideIntentById(rideIntentId);

		final ModelNativeResponse<String> deleteIntentResponse = callback.getResponse();
		final ModelObjectArrayResponse<ModelRideIntent> recurringIntentsResponse = new ModelObjectArrayResponse<ModelRideIntent>(ModelRideIntent.class);
		final ModelObjectArrayResponse<ModelRideIntent> intentsResponse = new ModelObjectArrayResponse<ModelRideIntent>(ModelRideIntent.class);
		// The caller's delete response is the first entry and the two refresh responses follow, in
		// the same order as the requests.
		final ModelBatchResponse batchResponse = new ModelBatchResponse(deleteIntentResponse, recurringIntentsResponse, intentsResponse);

		DataAccessor.OnServerTaskCompleted<ModelBatchResponse> onServerTaskCompleted = new DataAccessor.OnServerTaskCompleted<ModelBatchResponse>()
		{
			@Override
			public ModelBatchResponse getResponse()
			{
				return batchResponse;
			}

			@Override
			public void onServerTaskCompleted()
			{
				// Cleared on success and on failure alike.
				rideIntent.isUpdating = false;

				if (deleteIntentResponse.errorCode == DataAccessor.ErrorCode.APP_NONE)
				{
					// The local copy is removed first, then the refreshed lists replace the local
					// intents.
					deleteRideIntentFromModel(rideIntentId);

					updateRefreshedIntents(getModel(), batchResponse, true);
				}

				callback.onServerTaskCompleted();

			}
		};

		List<JSONObject> params = new ArrayList<JSONObject>();
		try
		{
			JSONObject deleteIntent = new JSONObject();
			deleteIntent.put("id", 0L);
			deleteIntent.put("service", "Intent");
			deleteIntent.put("method", "delete");
			deleteIntent.put("params", ModelRideIntent.getParms(rideIntentId));
			params.add(deleteIntent);
			// Appends the recurrence and intent refresh requests after the delete.
			addIntentRefreshRequests(params);
			new ServerTask(onServerTaskCompleted, serverRequestID.getAndIncrement(), "Batch", "execute", null, DataAccessor.AuthenticationRequired.TRUE,
					DataAccessor.IsUpdate.TRUE).execute(params.toArray(new JSONObject[params.size()]));
		}
		catch (JSONException e)
		{
			Logger.e(this.getClass(), "Error while deleting ride intent.", e);
		}

		// Set after the task has been started; the completion handler runs later in onPostExecute
		// and clears it.
		rideIntent.isUpdating = true;
	}

	/**
	 * This request will be send to the server.
	 */
	public void asyncDeleteRideIntentSequence(final long rideIntentId, final DataAccessor.OnServerTaskCompleted<ModelNativeResponse<String>> callback)
	{
		// Does nothing when the intent is not found in any sequence.
		final ModelRideIntent rideIntent = findRideIntentById(rideIntentId);
		final ModelIntentSequence seq = findSequenceContainingRideById(rideIntentId);
		if (seq != null)
		{
			// The ids are collected up front because deleting them locally changes the sequence
			// being read.
			final List<Long> intentIds = new ArrayList<Long>();
			for (ModelRideIntent intent : seq.sequence)
			{
				intentIds.add(intent.id);
			}
			// The refreshed lists are applied to the model captured here, even if another model
			// has replaced it by then.
			final Model model = getModel();

			final ModelNativeResponse<String> deleteIntentResponse = callback.getResponse();
			final ModelObjectArrayResponse<ModelRideIntent> recurringIntentsResponse = new ModelObjectArrayResponse<ModelRideIntent>(
					ModelRideIntent.class);
			final ModelObjectArrayResponse<ModelRideIntent> intentsResponse = new ModelObjectArrayResponse<ModelRideIntent>(ModelRideIntent.class);
			final ModelBatchResponse batchResponse = new ModelBatchResponse(deleteIntentResponse, recurringIntentsResponse, intentsResponse);

			DataAccessor.OnServerTaskCompleted<ModelBatchResponse> onServerTaskCompleted = new DataAccessor.OnServerTaskCompleted<ModelBatchResponse>()
			{
				@Override
				public ModelBatchResponse getResponse()
				{
					return batchResponse;
				}

				@Override
				public void onServerTaskCompleted()
				{
					rideIntent.isUpdating = false;

					if (deleteIntentResponse.errorCode == DataAccessor.ErrorCode.APP_NONE)
					{
						for (Long intentId : intentIds)
						{
							deleteRideIntentFromModel(intentId);
						}
						updateRefreshedIntents(model, batchResponse, true);
					}

					callback.onServerTaskCompleted();
				}
			};

			List<JSONObject> params = new ArrayList<JSONObject>();
			try
			{
				JSONObject deleteIntent = new JSONObject();
				deleteIntent.put("id", 0L);
				deleteIntent.put("service", "Intent");
				deleteIntent.put("method", "deleteSequence");
				deleteIntent.put("params", ModelRideIntent.getParms(rideIntentId));
				params.add(deleteIntent);
				addIntentRefreshRequests(params);
				new ServerTask(onServerTaskCompleted, serverRequestID.getAndIncrement(), "Batch", "execute", null, DataAccessor.AuthenticationRequired.TRUE,
						DataAccessor.IsUpdate.TRUE).execute(params.toArray(new JSONObject[params.size()]));
			}
			catch (JSONException e)
			{
				Logger.e(this.getClass(), "Error while deleting ride intent sequence.", e);
			}

			rideIntent.isUpdating = true;
		}
	}

	/**
	 * This request will be send to the server.
	 */
	public void asyncDeleteRecurringRideIntentSequence(final long rideIntentId, final DataAccessor.OnServerTaskCompleted<ModelNativeResponse<String>> callback)
	{
		// Deletes the whole recurrence: the request names the intent's recurring id and the rule
		// of its recurring intent.
		final ModelRideIntent rideIntent = findRideIntentById(rideIntentId);
		final ModelIntentSequence seq = findSequenceContainingRideById(rideIntentId);

		final List<Long> intentIds = new ArrayList<Long>();
		for (ModelRideIntent intent : seq.sequence)
		{
			intentIds.add(intent.id);
		}

		final ModelNativeResponse<String> deleteIntentResponse = callback.getResponse();
		final ModelObjectArrayResponse<ModelRideIntent> recurringIntentsResponse = new ModelObjectArrayResponse<ModelRideIntent>(ModelRideIntent.class);
		final ModelObjectArrayResponse<ModelRideIntent> intentsResponse = new ModelObjectArrayResponse<ModelRideIntent>(ModelRideIntent.class);
		final ModelBatchResponse batchResponse = new ModelBatchResponse(deleteIntentResponse, recurringIntentsResponse, intentsResponse);

		DataAccessor.OnServerTaskCompleted<ModelBatchResponse> onServerTaskCompleted = new DataAccessor.OnServerTaskCompleted<ModelBatchResponse>()
		{
			@Override
			public ModelBatchResponse getResponse()
			{
				return batchResponse;
			}

			@Override
			public void onServerTaskCompleted()
			{
				rideIntent.isUpdating = false;

				if (deleteIntentResponse.errorCode == DataAccessor.ErrorCode.APP_NONE)
				{
					// Every intent of the affected recurrences is marked as updating before the
					// local copies are removed.
					updateObjectsOfRecurringIntent(rideIntent.recurringIntentId);
					for (Long intentId : intentIds)
					{
						deleteRideIntentFromModel(intentId);
					}
					updateRefreshedIntents(getModel(), batchResponse, true);
				}

				callback.onServerTaskCompleted();

			}
		};

		List<JSONObject> params = new ArrayList<JSONObject>();
		try
		{
			JSONObject deleteSequence = new JSONObject();
			deleteSequence.put("id", 0L);
			deleteSequence.put("service", "Recurrence");
			deleteSequence.put("method", "deleteSequence");
			deleteSequence.put("params", ModelRideIntent.getParms(rideIntent.recurringIntentId, rideIntent.getRecurringIntent(this).rrule));
			params.add(deleteSequence);
			addIntentRefreshRequests(params);
			new ServerTask(onServerTaskCompleted, serverRequestID.getAndIncrement(), "Batch", "execute", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
					.execute(params.toArray(new JSONObject[params.size()]));
		}
		catch (JSONException e)
		{
			Logger.e(this.getClass(), "Error while deleting ride intent.", e);
		}

		rideIntent.isUpdating = true;
	}

	/**
	 * Refreshes the ride intents.<br>
	 * 
	 * This request will be send to the server.
	 */
	public synchronized void asyncRefreshRideIntents(final DataAccessor.OnServerTaskCompleted<ModelBatchResponse> callback)
	{
		// Appends the two refresh responses to the caller's batch; the update flag is false, so
		// this neither raises the update timestamp nor stops a running load.
		final ModelBatchResponse response = callback.getResponse();
		response.addResponses(new ModelObjectArrayResponse<ModelRideIntent>(ModelRideIntent.class), new ModelObjectArrayResponse<ModelRideIntent>(ModelRideIntent.class));
		List<JSONObject> params = new ArrayList<JSONObject>();
		try
		{
			addIntentRefreshRequests(params);
			new ServerTask(callback, serverRequestID.getAndIncrement(), "Batch", "execute", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE).execute(params
					.toArray(new JSONObject[params.size()]));
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Deletes the car and reloads the cars, the user preferences and the ride intents in one batch. This request will be send to the server.
	 */
	public synchronized void asyncDeleteCarAndRefresh(long carId, String logonName, final DataAccessor.OnServerTaskCompleted<ModelBatchResponse> callback)
	{
		// Batch entries: id 1 deletes the car, id 2 reloads the user's cars, id 3 reloads the
		// preferences, followed by the two intent refresh requests; JSON failures become
		// RuntimeException.
		List<JSONObject> params = new ArrayList<JSONObject>();
		JSONObject userPOIData = new JSONObject();
		try
		{
			userPOIData.put("id", 1L);
			userPOIData.put("service", "Car");
			userPOIData.put("method", "delete");
			userPOIData.put("params", JSONHelper.getJSONArray(carId));
			params.add(userPOIData);

			JSONObject userRideData = new JSONObject();
			userRideData.put("id", 2L);
			userRideData.put("service", "Car");
			userRideData.put("method", "findByLogonName");
			userRideData.put("params", JSONHelper.getJSONArray(logonName));
			params.add(userRideData);

			JSONObject userPreferenceData = new JSONObject();
			userPreferenceData.put("id", 3L);
			userPreferenceData.put("service", "User");
			userPreferenceData.put("method", "getPreferences");
			userPreferenceData.put("params", JSONHelper.getJSONArray(logonName));
			params.add(userPreferenceData);

			addIntentRefreshRequests(params);
		}
		catch (JSONException e)
		{
			throw new RuntimeException(e);
		}
		new ServerTask(callback, serverRequestID.getAndIncrement(), "Batch", "execute", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE).execute(params
				.toArray(new JSONObject[params.size()]));
	}

	public static interface RedirectCallback
	{
		public void onRedirect(String redirectURL);
	}

	/**
	 * Resolves a redirect on a background thread and reports the resulting URL to the callback in
	 * onPostExecute on the UI thread.
	 */
	private class RedirectTask extends AsyncTask<String, Void, String>
	{
		private final DataAccessor.AuthenticationRequired mRequiresAuthentication;
		private final RedirectCallback mRedirectCallback;

		public RedirectTask(DataAccessor.AuthenticationRequired requiresAutentication, RedirectCallback redirectCallback)
		{
			mRequiresAuthentication = requiresAutentication;
			mRedirectCallback = redirectCallback;
		}

		@Override
		protected String doInBackground(String... url)
		{
			return getDataAccessor().getRedirectURL(mRequiresAuthentication, url[0]);
		}

		@Override
		protected void onPostExecute(String redirectURL)
		{
			if (mRedirectCallback != null)
				mRedirectCallback.onRedirect(redirectURL);
		}
	}

	/**
	 * This request will be made to an absolute URL and thus needs a special processing.
	 */
	public void asyncGetRedirectURL(String originalURL, RedirectCallback redirectCallback)
	{
		// The lookup is made without authentication.
		new RedirectTask(DataAccessor.AuthenticationRequired.FALSE, redirectCallback).execute(originalURL);
	}

	/**
	 * Gets the long URL of the given short URL. This request will be send to the server.
	 */
	public void asyncGetLongURL(String shortURL, DataAccessor.OnServerTaskCompleted callback)
	{
		new ServerTask(callback, serverRequestID.getAndIncrement(), "URLShortener", "getLongURL", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE)
				.execute(shortURL);
	}

	/**
	 * Resolves the given short URL. This request will be send to the server.
	 */
	public void asyncResolveShortURL(String shortURL, DataAccessor.OnServerTaskCompleted callback)
	{
		new ServerTask(callback, serverRequestID.getAndIncrement(), "URLShortener", "resolveShortURL", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE)
				.execute(shortURL);
	}

	/**
	 * Posts the ride intent to the community. This request will be send to the server.
	 */
	public void asyncPostToCommunity(long communityId, long intentId, DataAccessor.OnServerTaskCompleted callback)
	{
		// The parameters come from ModelCommunity.getParams as one object.
		new ServerTask(callback, serverRequestID.getAndIncrement(), "Community", "post", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute(ModelCommunity.getParams(communityId, intentId));

	}

	/**
	 * Deletes the user POI. This request will be send to the server.
	 */
	public synchronized void asyncDeleteUserPOI(long poiId, DataAccessor.OnServerTaskCompleted callback)
	{
		new ServerTask(callback, serverRequestID.getAndIncrement(), "UserPoi", "delete", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE).execute(poiId);
	}

	/**
	 * Creates a user POI. For home or work, the driving time to the other one is fetched in the same batch when it exists. This request will be send
	 * to the server.
	 */
	public synchronized void asyncCreateUserPOI(String shortName, ModelLocation location,
			final DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelPOI>> callback)
	{
		// Only a new home or work POI looks for its counterpart; if the counterpart exists, the
		// create and a driving-time query between the two go out in one batch.
		ModelPOI other = null;

		if ("HOME".equals(shortName))
		{
			other = getPOIWork();
		}
		else if ("WORK".equals(shortName))
		{
			other = getPOIHome();
		}

		if (other != null)
		{

			final Model model = this.getModel();
			final ModelObjectResponse<ModelPOI> userPOIResponse = callback.getResponse();
			final ModelObjectResponse<ModelInfoToStop> infoToStop = new ModelObjectResponse<ModelInfoToStop>(ModelInfoToStop.class);
			final ModelBatchResponse batchResponse = new ModelBatchResponse(model, userPOIResponse, infoToStop);

			List<JSONObject> params = new ArrayList<JSONObject>();
			JSONObject userPOIData = new JSONObject();
			try
			{
				userPOIData.put("id", 1L);
				userPOIData.put("service", "UserPoi");
				userPOIData.put("method", "create");
				userPOIData.put(
						"params",
						JSONHelper.getJSONArray(AppGlobal._security.getTwoGoUsername(), shortName, location.address, location.comment, location.latitude,
								location.longitude, location.addressLocationModified));
				params.add(userPOIData);

				JSONObject userRideData = new JSONObject();
				userRideData.put("id", 2L);
				userRideData.put("service", "GeoCoder");
				// Driving information from the new location to the counterpart, for the current
				// time.
				userRideData.put("method", "getDrivingInformationForDate");
				userRideData.put(
						"params",
						JSONHelper.getJSONArray(location.latitude, location.longitude, other.location.latitude, other.location.longitude,
								Model.formatDateTime(System.currentTimeMillis())));
				params.add(userRideData);
			}
			catch (JSONException e)
			{
				throw new RuntimeException(e);
			}
			DataAccessor.OnServerTaskCompleted<ModelBatchResponse> whenDone = new DataAccessor.OnServerTaskCompleted<ModelBatchResponse>()
			{
				@Override
				public ModelBatchResponse getResponse()
				{
					return batchResponse;
				}

				@Override
				public void onServerTaskCompleted()
				{
					// On success the duration in seconds is stored as minutes, rounded up; the
					// caller's callback runs either way.
					if (infoToStop.errorCode == DataAccessor.ErrorCode.APP_NONE && infoToStop.result != null)
					{
						setTimeBetweenHomeAndWork(infoToStop.result.durationInSeconds);
					}
					if (callback != null)
						callback.onServerTaskCompleted();
				}
			};
			new ServerTask(whenDone, serverRequestID.getAndIncrement(), "Batch", "execute", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE).execute(params
					.toArray(new JSONObject[params.size()]));
		}
		else
		{
			// No counterpart: a plain create with the same parameters and no driving-time query.
			new ServerTask(callback, serverRequestID.getAndIncrement(), "UserPoi", "create", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE).execute(
					AppGlobal._security.getTwoGoUsername(), shortName, location.address, location.comment, location.latitude, location.longitude,
					location.addressLocationModified);
		}

	}

	/**
	 * Reloads the specified ride intent from the server and downloads the images of its trip.<br>
	 * This request will be send to the server.
	 */
	public void asyncGetRealtimePositionsForRideIntent(ModelRideIntent rideIntent, final DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelRideIntent>> callback)
	{
		// Loads the intent by id; on success its trip's images are downloaded with the cache
		// ignored. The completion handler does not merge the loaded intent into the model.
		final Model model = this.getModel();
		final ModelObjectResponse<ModelRideIntent> rideIntentResponse = callback.getResponse();
		DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelRideIntent>> onServerResponseSystem = new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelRideIntent>>()
		{
			@Override
			public ModelObjectResponse<ModelRideIntent> getResponse()
			{
				return rideIntentResponse;
			}

			@Override
			public void onServerTaskCompleted()
			{
				if (rideIntentResponse.errorCode == DataAccessor.ErrorCode.APP_NONE)
				{
					ModelRideIntent intent = rideIntentResponse.result;
					if (intent != null)
					{
						ModelTrip trip = intent.trip;
						if (trip != null)
						{
							downloadTripImages(model, trip, true);
						}
					}
				}

				callback.onServerTaskCompleted();
			}
		};

		new ServerTask(onServerResponseSystem, serverRequestID.getAndIncrement(), "Intent", "findById", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE)
				.execute(rideIntent.id);
	}

	/**
	 * For every unmatched intent that departs in the future, requests up to 5 cached match
	 * proposals in one batch; responses are kept in the same order. On success each response's
	 * proposals replace those of the intent found through the first proposal's id, and the model
	 * is saved.
	 */
	private void downloadChangesInBackground(final Model model) {
		if (model != null) {
			try {
				List<ModelResponse> responses = new ArrayList<>();
				List<JSONObject> params = new ArrayList<>();
				long counter = 0;
				for (final ModelRideIntent ri : model.intents) {
					if (!ri.isMatched() && ri.earliestDeparture > System.currentTimeMillis()) {
						JSONObject getChanges = new JSONObject();
						getChanges.put("id", counter++);
						getChanges.put("service", "MatchFinder");
						getChanges.put("method", "getCachedChangesById");
						getChanges.put("params", JSONHelper.getJSONArray(ri.id, 5));
						params.add(getChanges);
						responses.add(new ModelObjectArrayResponse<>(ModelMatchFinderProposal.class));
					}
				}

				// No request is sent when no intent qualifies.
				if (counter != 0) {
					final ModelBatchResponse batchResponse = new ModelBatchResponse(model, responses);
					new ServerTask(
							new OnServerTaskCompleted<ModelBatchResponse>() {
								@Override
								public ModelBatchResponse getResponse() {
									return batchResponse;
								}

								@Override
								public void onServerTaskCompleted() {
									if (batchResponse.errorCode == ErrorCode.APP_NONE) {
										List<ModelRideIntent> affectedIntents = new ArrayList<>();
										for (ModelResponse response : responses) {
											if (response.errorCode == ErrorCode.APP_NONE) {
												ModelRideIntent intent = null;
												ModelObjectArrayResponse<ModelMatchFinderProposal> singleResponse = (ModelObjectArrayResponse<ModelMatchFinderProposal>) response;
												for (ModelMatchFinderProposal proposal : singleResponse.result) {
													// The intent is looked up once per response, using
													// its first proposal; later proposals are appended
													// to the same intent.
													if (intent == null) {
														for (ModelRideIntent ri : model.intents) {
															if (ri.id == proposal.id) {
																intent = ri;
																intent.matchFinderProposals.clear();
																affectedIntents.add(ri);
																break;
															}
														}
													}
													if (intent != null) {
														intent.matchFinderProposals.add(proposal);
													}
												}
											}
										}
										storeModel();
									}
								}
							}, serverRequestID.getAndIncrement(), "Batch", "execute", null, AuthenticationRequired.TRUE, IsUpdate.FALSE).execute(params.toArray(new JSONObject[params.size()]));

				}
			} catch (Exception e) {
				// Any failure here is only logged; the model stays as it was.
				Logger.e(this.getClass(), "Error while getting match finder proposals for umatched intents.", e);
			}
		}
	}

	/**
	 * Queues the image download service with URLs moved onto the backend host, plus a parallel id
	 * list in which user and community-member pictures carry the user id and logos and car
	 * pictures carry null; inbox event logo URLs are added unchanged. Nothing is queued without a
	 * model.
	 */
	public void asyncDownloadImages(final Model model, Set<ModelUser> users, Set<ModelCar> cars, Set<ModelCompany> companies, Collection<ModelCommunity> communities, boolean ignoreCache) {
		if (model != null) {
			final ArrayList<String> urls = new ArrayList<>();
			final ArrayList<Long> userIds = new ArrayList<>();
			if (users != null) {
				for (ModelUser u : users) {
					if (u.imageURL != null) {
						urls.add(getURLinBackendContext(u.imageURL));
						userIds.add(u.id);
					}
					if (u.companyLogoURL != null) {
						urls.add(getURLinBackendContext(u.companyLogoURL));
						userIds.add(null);
					}
					if (u.companyLogo2URL != null) {
						urls.add(getURLinBackendContext(u.companyLogo2URL));
						userIds.add(null);
					}
				}
			}
			if (communities != null) {
				for (ModelCommunity community : communities) {
					for (ModelUser member : community.members) {
						if (member.imageURL != null) {
							urls.add(getURLinBackendContext(member.imageURL));
							userIds.add(member.id);
						}
					}
				}
			}
			if (cars != null) {
				for (ModelCar c : cars) {
					if (c.imageURL != null) {
						urls.add(getURLinBackendContext(c.imageURL));
						userIds.add(null);
					}
				}
			}
			if (companies != null) {
				for (ModelCompany c : companies) {
					String logoURL = c.getLogoURL();
					if (logoURL != null) {
						urls.add(getURLinBackendContext(logoURL));
						userIds.add(null);
					}
					String logo2URL = c.getLogo2URL();
					if (logo2URL != null) {
						urls.add(getURLinBackendContext(logo2URL));
						userIds.add(null);
					}
				}
			}
			for (final ModelCampaignContent content : model.inbox) {
				String url = content.eventLogo;
				if (url != null)
					urls.add(url);
			}
			// The larger screen dimension becomes the size limit, e.g. 1080×1920 gives 1920.
			int maxWidth = mContext.getResources().getDisplayMetrics().widthPixels;
			int maxHeight = mContext.getResources().getDisplayMetrics().heightPixels;
			if (maxWidth > maxHeight)
				maxHeight = maxWidth;
			final Intent downloadImagesIntent = new Intent(mContext, ImageDownloadService.class);
			downloadImagesIntent.putExtra("URLS", urls);
			downloadImagesIntent.putExtra("OBJECTIDS", userIds);
			downloadImagesIntent.putExtra("MAX_DIMENSIONS", maxHeight);
			ImageDownloadService.enqueueWork(mContext, downloadImagesIntent);
		}
	}

	// Keeps the path of the given URL but moves it onto the configured backend host.
	private String getURLinBackendContext(String url) {
		int indexOfProtocolEnd = url.indexOf("://");
		int indexOfFirstSlash;
		if (indexOfProtocolEnd != -1) {
			indexOfFirstSlash = url.indexOf("/", indexOfProtocolEnd + 3);
		} else {
			indexOfFirstSlash = url.indexOf("/");
		}
		if (indexOfFirstSlash > -1) {
			return C.ENVIRONMENT.twoGoURL + url.substring(indexOfFirstSlash);
		} else {
			return url;
		}
	}



	public void asyncUpdateRealtimePositionsForRideIntent(long rideIntentId, double latitude, double longitude, OnServerTaskCompleted retval) {
		// Sends the intent id, the current time and the position as one parameter object.
		new ServerTask(retval, serverRequestID.getAndIncrement(), "Intent", "updateRealtimePosition", null, AuthenticationRequired.TRUE, IsUpdate.TRUE).execute(ModelRideIntent.getParms(rideIntentId, Calendar.getInstance(), latitude, longitude));
	}

	public synchronized void asyncUpdateUserPOI(final long poiId, final String shortName, final ModelLocation location, final OnServerTaskCompleted<ModelObjectResponse<ModelPOI>> callback) {
        final ModelPOI other;
        // Same pattern as creating a POI: updating home or work also fetches the driving time to
        // the counterpart when it exists.
        if ("HOME".equals(shortName)) {
            other = getPOIWork();
        } else if ("WORK".equals(shortName)) {
            other = getPOIHome();
        } else {
            other = null;
        }
        if (other != null) {
            final Model model = getModel();
            final ModelObjectResponse<ModelPOI> userPOIResponse = callback.getResponse();
            final ModelObjectResponse<ModelInfoToStop> infoToStop = new ModelObjectResponse<>(ModelInfoToStop.class);
            final ModelBatchResponse batchResponse = new ModelBatchResponse(model, userPOIResponse, infoToStop);

            List<JSONObject> params = new ArrayList<>();
            JSONObject userPOIData = new JSONObject();
            try {
                userPOIData.put("id", 1l);
                userPOIData.put("service", "UserPoi");
                userPOIData.put("method", "update");
                userPOIData.put("params", JSONHelper.getJSONArray(poiId, shortName, location.address, location.comment, location.latitude, location.longitude, location.addressLocationModified));
                params.add(userPOIData);

				JSONObject userRideData = new JSONObject();
                userRideData.put("id", 2l);
                userRideData.put("service", "GeoCoder");
                userRideData.put("method", "getDrivingInformationForDate");
				userRideData.put("params", JSONHelper.getJSONArray(
                        location.latitude, location.longitude,
                        other.location.latitude, other.location.longitude,
                        Model.formatDateTime(System.currentTimeMillis())));
                params.add(userRideData);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            final OnServerTaskCompleted<ModelBatchResponse> whenDone = new OnServerTaskCompleted<ModelBatchResponse>() {
                @Override
                public ModelBatchResponse getResponse() {
                    return batchResponse;
                }

                @Override
                public void onServerTaskCompleted() {
					if (infoToStop.errorCode == ErrorCode.APP_NONE && infoToStop.result != null) {
						setTimeBetweenHomeAndWork(infoToStop.result.durationInSeconds);
                    }
                    callback.onServerTaskCompleted();
                }
            };

            new ServerTask(whenDone, serverRequestID.getAndIncrement(), "Batch", "execute", null, AuthenticationRequired.TRUE, IsUpdate.TRUE).execute(params.toArray(new JSONObject[params.size()]));
        } else {
            new ServerTask(callback, serverRequestID.getAndIncrement(), "UserPoi", "update", null, AuthenticationRequired.TRUE, IsUpdate.TRUE).execute(poiId, shortName, location.address, location.comment, location.latitude, location.longitude, location.addressLocationModified);
        }
    }

	public void asyncCreateRideIntent(final CreateRideState state, final OnServerTaskCompleted<ModelObjectArrayResponse<ModelRideIntent>> callback) {
		Calendar firstIntentStartTime = (Calendar) state.start1.clone();
		Calendar firstIntentEndTime = (Calendar) state.getEnd1().clone();
        // A second leg exists only for round trips that have both a second start and a second end.
        Calendar secondIntentStartTime = state.roundTrip && state.start2 != null ? (Calendar) state.start2.clone() : null;
        Calendar secondIntentEndTime = state.roundTrip && state.getEnd2() != null ? (Calendar) state.getEnd2().clone() : null;
        String rrule = state.getRecurrenceRule();

		Model model = getModel();
		serverRequestID.getAndIncrement();
		final ModelObjectArrayResponse<ModelRideIntent> intentArrayResponse = callback.getResponse();
		final ModelObjectArrayResponse<ModelRideIntent> recurringIntentsResponse = new ModelObjectArrayResponse<>(ModelRideIntent.class);
		final ModelObjectArrayResponse<ModelRideIntent> intentsResponse = new ModelObjectArrayResponse<>(ModelRideIntent.class);
		final ModelBatchResponse batchResponse = new ModelBatchResponse(intentArrayResponse, recurringIntentsResponse, intentsResponse);
		OnServerTaskCompleted<ModelBatchResponse> onServerResponseSystem = new OnServerTaskCompleted<ModelBatchResponse>() {

			@Override
			public ModelBatchResponse getResponse() {
				return batchResponse;
			}

			@Override
			public void onServerTaskCompleted() {
				if (intentArrayResponse.errorCode == ErrorCode.APP_NONE) {
					// The ride state is remembered as the last intent only when creation
					// succeeded.
					AppGlobal._security.setLastIntent(state);
					// The refreshed lists are applied to the model captured when the request was
					// built.
					updateRefreshedIntents(model, batchResponse, true);
					if (callback != null) {
						if (callback != null)
							callback.onServerTaskCompleted();
					}
				} else {
					if (callback != null)
						callback.onServerTaskCompleted();
				}
			}
		};
		List<JSONObject> params = new ArrayList<>();
		try {
			JSONObject createIntent = new JSONObject();
			createIntent.put("id", 0L);
            // Request choice: one-way without a rule is Intent.create, one-way with a rule is
            // Recurrence.create; a round trip uses createSequence of Intent, or of Recurrence when
            // a rule is set.
            if (state.roundTrip && secondIntentStartTime != null && secondIntentEndTime != null) {
                if (rrule == null) {
                    createIntent.put("service", "Intent");
                    createIntent.put("method", "createSequence");
                } else {
                    createIntent.put("service", "Recurrence");
                    createIntent.put("method", "createSequence");
                }
            } else {
                if (rrule == null) {
                    createIntent.put("service", "Intent");
                    createIntent.put("method", "create");
                } else {
                    createIntent.put("service", "Recurrence");
                    createIntent.put("method", "create");
                }
            }

			createIntent.put("params", ModelRideIntent.getParams(state));

			params.add(createIntent);

			addIntentRefreshRequests(params);

			new ServerTask(onServerResponseSystem, serverRequestID.getAndIncrement(), "Batch", "execute", null, AuthenticationRequired.TRUE, IsUpdate.TRUE).execute(params.toArray(new JSONObject[params.size()]));
		} catch (JSONException e) {
			Logger.e(this.getClass(), "Error while creating/updating ride intent.", e);
		}
	}

	public void updateRefreshedIntents(final Model model, final ModelBatchResponse batchResponse, boolean downloadRideImages) {
		// Expects the recurrence refresh response second to last and the intent refresh response
		// last, as added by every caller together with addIntentRefreshRequests; any response
		// added after them would break this.
		updateIntents(model, (ModelObjectArrayResponse<ModelRideIntent>) batchResponse.responses.get(batchResponse.responses.size()-2), (ModelObjectArrayResponse<ModelRideIntent>) batchResponse.responses.get(batchResponse.responses.size()-1), downloadRideImages);
	}

	/**
	 * Appends recurrences by logon name and then intents by logon name, both with id 0 and with
	 * the day bounds left null; this order is what updateRefreshedIntents expects.
	 */
	public static void addIntentRefreshRequests(List<JSONObject> params) throws JSONException {
		String userLogonName = AppGlobal._security.getTwoGoUsername();
		Calendar firstDay = null;
		Calendar lastDay = null;

		JSONObject getRecurrenceIntents = new JSONObject();
		getRecurrenceIntents.put("id", 0L);
		getRecurrenceIntents.put("service", "Recurrence");
		getRecurrenceIntents.put("method", "findByLogonName");
		getRecurrenceIntents.put("params", ModelRideIntent.getParms(userLogonName));

		params.add(getRecurrenceIntents);

		JSONObject getRideIntents = new JSONObject();
		getRideIntents.put("id", 0L);
		getRideIntents.put("service", "Intent");
		getRideIntents.put("method", "findByLogonName");
		getRideIntents.put("params", ModelRideIntent.getParms(userLogonName, firstDay, lastDay));

		params.add(getRideIntents);
	}

	/**
	 * Collects each section's driver, every trip participant and each vehicle's car; the sets keep
	 * participants once even though they are added for every section.
	 */
	private void downloadTripImages(Model model, ModelTrip trip, boolean ignoreImageCache) {
		Set<ModelUser> users = new HashSet<>();
		Set<ModelCar> cars = new HashSet<>();
		for (ModelSection section : trip.sections) {
			ModelUser driver = section.getDriver(trip);
			if (driver != null) {
				users.add(driver);
			}
			users.addAll(trip.participants);
			ModelVehicle vehicle = section.vehicle;
			if (vehicle != null) {
				ModelCar car = vehicle.toCar();
				if (car != null) {
					cars.add(car);
				}
			}
		}
		asyncDownloadImages(model, users, cars, null, null, ignoreImageCache);
	}

	public void asyncUpdateRideIntentSequence(final long firstIntentId, final String firstSubject, final String firstOrigShortName, final boolean firstOrigIsPOI, final ModelLocation firstOrigLocation, final String firstDestShortName, final boolean firstDestIsPOI, final ModelLocation firstDestLocation, final Calendar firstStart, final Calendar firstEnd, final ROLE firstRole, final GENDER firstAcceptedGender, final SMOKER firstAcceptedHabit, final Integer firstMaxFreeSeats, final Integer firstMaxDetourTime, final Integer firstMinSharedDurationPercentage, final ModelCar firstCar, final long secondIntentId, final String secondSubject, final String secondOrigShortName, final boolean secondOrigIsPOI, final ModelLocation secondOrigLocation, final String secondDestShortName, final boolean secondDestIsPOI, final ModelLocation secondDestLocation, final Calendar secondStart, final Calendar secondEnd, final ROLE secondRole, final GENDER secondAcceptedGender, final SMOKER secondAcceptedHabit, final Integer secondMaxFreeSeats, final Integer secondMaxDetourTime, final Integer secondMinSharedDurationPercentage, final ModelCar secondCar, final Set<String> invitees, final Boolean anyRoute, final Boolean acceptsPayment, final Boolean claimPayment, final ModelCar car, final Boolean lightSequence, final String rrule, final Boolean businessTrip, final Boolean poolCar, final String externalUserID, final Long campaignId, final OnServerTaskCompleted<ModelObjectArrayResponse<ModelRideIntent>> callback) {
		final Model model = getModel();
		final ModelObjectArrayResponse<ModelRideIntent> intentsResponse = callback.getResponse();
		final ModelBatchResponse batchResponse = new ModelBatchResponse(model, intentsResponse);
		OnServerTaskCompleted<ModelBatchResponse> onServerResponseSystem = new OnServerTaskCompleted<ModelBatchResponse>() {

			@Override
			public ModelBatchResponse getResponse() {
				return batchResponse;
			}

			@Override
			public void onServerTaskCompleted() {
				// On success the refreshed lists replace the local intents; the caller's callback
				// runs either way.
				if (intentsResponse.errorCode == ErrorCode.APP_NONE) {
					updateRefreshedIntents(getModel(), batchResponse, true);
				}
				callback.onServerTaskCompleted();
			}

		};
		try {
			asyncUpdateRideIntentsInternal(firstIntentId, firstSubject, firstOrigShortName, firstOrigIsPOI, firstOrigLocation, firstDestShortName, firstDestIsPOI, firstDestLocation, firstStart, firstEnd, firstRole, firstAcceptedGender, firstAcceptedHabit, firstMaxFreeSeats, firstMaxDetourTime, firstMinSharedDurationPercentage, firstCar, secondIntentId, secondSubject, secondOrigShortName, secondOrigIsPOI, secondOrigLocation, secondDestShortName, secondDestIsPOI, secondDestLocation, secondStart, secondEnd, secondRole, secondAcceptedGender, secondAcceptedHabit, secondMaxFreeSeats, secondMaxDetourTime, secondMinSharedDurationPercentage, secondCar, invitees, anyRoute, acceptsPayment, claimPayment, lightSequence, rrule, businessTrip, poolCar, externalUserID, campaignId, onServerResponseSystem);
			// The sequence is marked as updating only after the request has been started.
			setSequenceUpdating(firstIntentId, true);
		} catch (JSONException e) {
			Logger.e(this.getClass(), "Error while updating roundtrip.", e);
			throw new DataAccessorException(ErrorCode.APP_FORMAT, "Error while updating roundtrip.");
		}
		// Sequences are re-sorted right away, before the server answers.
		Collections.sort(model.sequences);
	}

	public void asyncUpdateRideIntent(long intentId, String subject, String origShortName, boolean isOrigPOI, ModelLocation origLocation, String destShortName, boolean isDestPOI, ModelLocation destLocation, Calendar start, Calendar end, C.ROLE role, C.GENDER acceptedGender, C.SMOKER acceptedHabit, Integer maxFreeSeats, Integer maxDetourTime, Integer minSharedDurationPercentage, ModelCar vehicle, Set<String> invitees, Boolean anyRoute, Boolean acceptsPayment, Boolean claimPayment, Boolean lightSequence, String rrule, Boolean businessTrip, Boolean poolCar, String externalUserID, Long campaignId, final DataAccessor.OnServerTaskCompleted<ModelObjectArrayResponse<ModelRideIntent>> callback) {
		final Model model = getModel();

		final ModelObjectArrayResponse<ModelRideIntent> intentsResponse = callback.getResponse();

		final ModelBatchResponse batchResponse = new ModelBatchResponse(model, intentsResponse);

		final DataAccessor.OnServerTaskCompleted<ModelBatchResponse> onServerResponseSystem = new DataAccessor.OnServerTaskCompleted<ModelBatchResponse>() {
			@Override
			public ModelBatchResponse getResponse() {
				return batchResponse;
			}

			@Override
			public void onServerTaskCompleted() {
				if (intentsResponse.errorCode == DataAccessor.ErrorCode.APP_NONE) {
					updateRefreshedIntents(getModel(), batchResponse, true);
				}
				callback.onServerTaskCompleted();
			}
		};
		try {
			asyncUpdateRideIntentInternal(intentId, subject, origShortName, isOrigPOI, origLocation, destShortName, isDestPOI, destLocation, start, end, role, acceptedGender, acceptedHabit, maxFreeSeats, maxDetourTime, minSharedDurationPercentage, vehicle, invitees, anyRoute, acceptsPayment, claimPayment, lightSequence, rrule, businessTrip, poolCar, externalUserID, campaignId, onServerResponseSystem);
			setSequenceUpdating(intentId, true);
		} catch (JSONException e) {
			Logger.e(getClass(), "Error while updating single trip.", e);
			throw new DataAccessorException(DataAccessor.ErrorCode.APP_FORMAT, "Error while updating single trip.");
		}
		// Sorting is skipped when no model is loaded.
		if (model != null) {
			Collections.sort(model.sequences);
		}
	}
	public synchronized void setSequenceUpdating(long intentId, boolean isUpdating) {
		// Marks every intent of the sequence that holds the id; does nothing when no sequence
		// holds it.
		ModelIntentSequence seq = findSequenceContainingRideById(intentId);
		if (seq == null) {
			return;
		}
		for (ModelRideIntent i : seq.sequence) {
			i.isUpdating = isUpdating;
		}
	}
	private void updateObjectsOfRecurringIntent(Long recurringIntentId) {
		if (recurringIntentId == null) {
			return;
		}
		Model model = getModel();
		if (model == null) {
			return;
		}
		// Example: a round trip whose legs belong to recurrences 10 and 11 shares one sequence, so
		// deleting recurrence 10 also marks every intent of recurrence 11 as updating.
		Set<Long> allAffectedRecurrenceIds = new HashSet<>();
		for (ModelRideIntent i : model.intents) {
			if (recurringIntentId.equals(i.recurringIntentId)) {
				ModelIntentSequence seq = findSequenceContainingRideById(i);
				for (ModelRideIntent ri : seq.sequence) {
					if (ri.recurringIntentId != null) {
						allAffectedRecurrenceIds.add(ri.recurringIntentId);
					}
				}
			}
		}
		Set<ModelRideIntent> affectedIntents = new HashSet<>();
		for (ModelRideIntent i : model.intents) {
			if (i.recurringIntentId != null && allAffectedRecurrenceIds.contains(i.recurringIntentId)) {
				affectedIntents.add(i);
			}
		}
		for (ModelRideIntent i : affectedIntents) {
			setSequenceUpdating(i.id, true);
			i.isUpdating = true;
		}
	}
	private void updateRideIntentInModel(ModelRideIntent ri) {
		Model model = getModel();
		// Alarms are kept only for matched intents; an unmatched refreshed intent has its alarm
		// cancelled.
		if (!ri.isMatched()) {
			model.cancelAlarm(ri.id);
		}

		ModelRideIntent outdatedIntent = findRideIntentById(ri.id);

		if (outdatedIntent != null)
		{
			// The outdated copy's ride is removed, and the new ride is added further down when the
			// trip exists.
			ModelRide rideToRemove = outdatedIntent.ride;
			if (rideToRemove != null) {
				model.rides.remove(rideToRemove);
			}
		}

		// A new sequence is created when none holds the intent or its follower; remove-then-add
		// replaces an equal copy, and the sequence is re-sorted.
		ModelIntentSequence seq = findSequenceContainingRideById(ri);
		if (seq == null) {
			seq = new ModelIntentSequence();
			model.sequences.add(seq);
		}
		seq.sequence.remove(ri);
		seq.sequence.add(ri);
		Collections.sort(seq.sequence);

		// Relies on ModelRideIntent.equals so that the stale copy is the one removed from the
		// intent list.
		model.intents.remove(ri);
		model.intents.add(ri);

		ModelTrip trip = ri.trip;


		if (trip != null) {
			model.addModelObject(ri.ride);
			downloadTripImages(model, trip, true);
		}

	}
	public InfoToStop asyncGetDrivingInfo(ModelLocation from, ModelLocation to, Date date, DataAccessor.OnServerTaskCompleted onServerResponse) {
		// The server request runs on the shared pool and answers through the callback; the method
		// returns at once with an estimate based only on distance.
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "GeoCoder", "getDrivingInformationForDate", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE)
				.executeOnExecutor(THREAD_POOL_EXECUTOR_SERVICE, from.latitude,
						from.longitude,
						to.latitude,
						to.longitude, Model.formatDateTime(date.getTime()));

		// The estimate takes 3 × distance / 2 in integer math: 10 km gives 15, 7 km gives 10.
		int dist = ModelLocation.getDistanceInKm(from, to);

		// simple approximation of travel time by distance
		return new InfoToStop(dist, 3 * dist / 2);

	}
	public void asyncBlockUser(String logonName, String firstName, String lastName, DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Blacklist", "create", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute(logonName, firstName, lastName);
	}


	public void asyncDeleteUserImage(String logonName, final DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "User", "deleteImage", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute(logonName);
	}


	public void asyncStartCreateIntentChat(final DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "ChatWizard", "startCreateIntentChat", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute();
	}

	public void asyncAnswerChat(String var, String value, final DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "ChatWizard", "answer", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute(var, value);
	}

	public void asyncResumeChat(Integer minSeqNo, final DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "ChatWizard", "eh", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE)
				.execute(minSeqNo);
	}


	public void asyncDeleteCarImage(long carId, final DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Car", "deleteImage", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute(carId);
	}

	public void asyncRegisterDevice(String notificationRegistrationId, C.PushNotificationDeviceType deviceType, final DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "UserNotification", "registerDevice", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute(notificationRegistrationId, deviceType.name());
	}

	public synchronized void asyncUnblockUser(long idOfListEntry, final DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Blacklist", "delete", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute(idOfListEntry);
	}

	public synchronized void asyncGetBlockedUsers(String username, final DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Blacklist", "findByLogonName", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE)
				.execute(username);
	}

	public synchronized void asyncJoinCommunity(String joinToken, final DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Community", "join", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute(joinToken);
	}

	public synchronized void asyncGetChanges(long intentId, int resultLimit, final DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "MatchFinder", "getCachedChangesById", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE)
				.execute(intentId, resultLimit);
	}
	public synchronized void asyncEcho() {
		// With no callback, the task answers with a skip-result response and no completion handler
		// runs.
		new ServerTask(null, serverRequestID.getAndIncrement(), "Echo", "echo", null, DataAccessor.AuthenticationRequired.FALSE, DataAccessor.IsUpdate.FALSE)
				.execute("Ping");
	}
	public synchronized void asyncCreateCar(String username, String description, String licensePlateNumber, int maxFreeCapacity, Boolean makeDefaultVehicle, DataAccessor.OnServerTaskCompleted onServerResponse) throws JSONException {
		List<JSONObject> params = new ArrayList<JSONObject>();

		JSONObject createCar = new JSONObject();
		createCar.put("id", 1L);
		createCar.put("service", "Car");
		createCar.put("method", "create");
		// The default-vehicle flag is sent only when given; the second entry reloads the
		// preferences in the same batch.
		if (makeDefaultVehicle == null) {
			createCar.put("params", JSONHelper.getJSONArray(username, description, licensePlateNumber, maxFreeCapacity));
		}
		else{
			createCar.put("params", JSONHelper.getJSONArray(username, description, licensePlateNumber, maxFreeCapacity,makeDefaultVehicle));
		}
		params.add(createCar);

		JSONObject getUserPreferences = new JSONObject();
		getUserPreferences.put("id", 2L);
		getUserPreferences.put("service", "User");
		getUserPreferences.put("method", "getPreferences");
		getUserPreferences.put("params", JSONHelper.getJSONArray(username));
		params.add(getUserPreferences);

		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Batch", "execute", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute(params.toArray(new JSONObject[params.size()]));
	}

	public void asyncGetInviteDetails(long inviteId, DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Intent", "getInviteDetails", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE)
				.execute(ModelRideIntent.getParms(Long.valueOf(inviteId)));
	}

	public void asyncCreateCommunityInviteUrl(long communityId, DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Community", "createInviteUrl", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE)
				.execute(communityId);
	}

	public void asyncFollowCommunity(long currentUserId, long followee, final DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Community", "follow", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute(ModelCommunity.getParms(currentUserId, new long[]{followee}));
	}

	public void asyncUnfollowCommunity(long currentUserId, long followee, final DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Community", "unfollow", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute(ModelCommunity.getParms(currentUserId, followee));
	}
	public synchronized void asyncMarkAsRead(String logonName, List<Long> ids, DataAccessor.OnServerTaskCompleted onServerResponse) throws JSONException {
		List<JSONObject> params = new ArrayList<JSONObject>();

		// One markAsRead entry per id, numbered 0, 1, 2 and so on; an empty id list sends an empty
		// batch.
		long counter = 0;
		for (Long id : ids) {

			JSONObject createCar = new JSONObject();
			createCar.put("id", counter++);
			createCar.put("service", "Campaign");
			createCar.put("method", "markAsRead");
			createCar.put("params", JSONHelper.getJSONArray(logonName, id));
			params.add(createCar);
		}

		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Batch", "execute", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute(params.toArray(new JSONObject[params.size()]));
	}

	public synchronized void asyncUpdateCar(String logonName, long carId, String description, String licensePlateNumber, int maxFreeCapacity, Boolean makeDefaultVehicle, DataAccessor.OnServerTaskCompleted onServerResponse) throws JSONException {
		List<JSONObject> params = new ArrayList<JSONObject>();

		JSONObject createCar = new JSONObject();
		createCar.put("id", 1);
		createCar.put("service", "Car");
		createCar.put("method", "update");
		// Same layout as creating a car: the update first, then a preferences reload.
		if (makeDefaultVehicle == null) {
			createCar.put("params", JSONHelper.getJSONArray(carId, description,licensePlateNumber, maxFreeCapacity));
		}
		else{
			createCar.put("params", JSONHelper.getJSONArray(carId, description, licensePlateNumber, maxFreeCapacity,makeDefaultVehicle));
		}
		params.add(createCar);

		JSONObject getUserPreferences = new JSONObject();
		getUserPreferences.put("id", 2L);
		getUserPreferences.put("service", "User");
		getUserPreferences.put("method", "getPreferences");
		getUserPreferences.put("params", JSONHelper.getJSONArray(logonName));
		params.add(getUserPreferences);

		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Batch", "execute", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute(params.toArray(new JSONObject[params.size()]));
	}

	public synchronized void asyncUpdateUser(String logonName, String firstName, String lastName, String nickName,
						C.GENDER gender,
						String locale, String timeLocale, String dateLocale, String unitOfLengthLocale,
						final DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "User", "update", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute(logonName, firstName, lastName, nickName, gender.toString(), locale, timeLocale, dateLocale, unitOfLengthLocale);
	}

	public synchronized void asyncUpdateUserPreferences(
						String logonName, boolean isSmoker, C.SMOKER acceptedHabit,
						C.ROLE role, C.GENDER acceptedGender, int detourMinutes, int minPercentage,
						Boolean anyRoute, Boolean acceptsPayment, Boolean claimPayment, Boolean lightSequence,
						Boolean saveRecentLocations, Set<ModelGroup> matchingGroups,
						final DataAccessor.OnServerTaskCompleted onServerResponse) {
		// The matching groups are joined into one "|" separated string of ids.
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "User", "setPreferencesWithGroups", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute(logonName, isSmoker, acceptedHabit.toString(),
						role.toString(), acceptedGender.toString(),
						detourMinutes, minPercentage,
						anyRoute, acceptsPayment, claimPayment, lightSequence, saveRecentLocations, buildConcatenatedObjectString(matchingGroups));
	}

	public synchronized void asyncSetUserProperty(String logonName, String property, String value, final DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Property", "setString", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE)
				.execute(logonName, property, value);
	}

	public synchronized void asyncGetUserProperty(String logonName, String property, final DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Property", "get", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE)
				.execute(logonName, property);
	}

	public synchronized void asyncResolveCreateURL(String createURL, final DataAccessor.OnServerTaskCompleted callback) {
		new ServerTask(callback, serverRequestID.getAndIncrement(), "Dispatcher", "resolveCreateURL", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE)
				.execute(createURL);
	}

	public synchronized void asyncResolveEventURL(String eventURL, final DataAccessor.OnServerTaskCompleted callback) {
		new ServerTask(callback, serverRequestID.getAndIncrement(), "Dispatcher", "resolveEventURL", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE)
				.execute(eventURL);
	}

	public void asyncGetAddress(String logonName, String addressFragment, final DataAccessor.OnServerTaskCompleted onServerResponse) {

		// Null or empty text sends no request; the callback is called at once and its response is
		// left as it was.
		if (addressFragment == null || "".equals(addressFragment)) {
			JSONArray result = new JSONArray();
			result.put(new JSONObject());
			onServerResponse.onServerTaskCompleted();
			return;
		}

		// Runs on the shared pool without authentication, so several address lookups can run at
		// the same time.
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "GeoCoder", "resolve", null, DataAccessor.AuthenticationRequired.FALSE, DataAccessor.IsUpdate.FALSE)
				.executeOnExecutor(THREAD_POOL_EXECUTOR_SERVICE, addressFragment);
	}

  /**
   * Asynchronously resolve the given coordinates.
   * @param latitude latitude to resolve
   * @param longitude longitude to resolve
   * @param onServerResponse handles server responses
   */
  public void asyncGetCoordinates(double latitude, double longitude, DataAccessor.OnServerTaskCompleted onServerResponse)
  {
    new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "GeoCoder", "resolveCoordinate", null, DataAccessor.AuthenticationRequired.FALSE, DataAccessor.IsUpdate.FALSE).executeOnExecutor(THREAD_POOL_EXECUTOR_SERVICE, latitude, longitude);
  }

  /**
   * Asynchronously search the contacts by logon name.
   * @param term logon name to search for
   * @param onServerResponse receives the found contacts
   */
  public synchronized void asyncGetContacts(String term, DataAccessor.OnServerTaskCompleted onServerResponse)
  {
    new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Contact", "findByLogonName", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE).execute(term);
  }
  
  /**
   * Asynchronously retrieve a ride intent
   * @param rideIntentId intent to retrieve
   * @param onServerResponse receives the ride intent
   */
  public void asyncGetRideIntent(long rideIntentId, DataAccessor.OnServerTaskCompleted onServerResponse)
  {
    new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Intent", "findById", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE).execute(ModelRideIntent.getParms(rideIntentId));
  }

  /**
   * Asynchronously retrieve a ride
   * @param rideId ride to retrieve
   * @param onServerResponse receives the ride
   */
  public void asyncGetRide(long rideId, DataAccessor.OnServerTaskCompleted onServerResponse)
  {
    new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Ride", "findById", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE).execute(rideId);
  }
	  
  /**
   * Refresh a roundtrip in the local model
   * @param rideIntentId intent to retrieve
   * @param callback receives a batch response containing refreshed model objects
   */
  public synchronized void refreshRideIntent(long rideIntentId, final DataAccessor.OnServerTaskCompleted<ModelBatchResponse> callback)
  {
    // Loads the intent and the one following it in its sequence; each answer updates the model,
    // adds followers not loaded yet and removes loaded ids, and the same handler asks again until
    // nothing is left or an error occurs. Example: A→B→C loads A and B first, then C, then
    // notifies the caller.
    final Set<Long> intentsToLoad=new HashSet<Long>();
    intentsToLoad.add(rideIntentId);
    ModelRideIntent r=findRideIntentById(rideIntentId);
    if (r!=null && r.sequenceNext!=-1)
      intentsToLoad.add(r.sequenceNext);
    getModel();
    final ModelBatchResponse batchResponse = callback.getResponse();
    try
    {
      DataAccessor.OnServerTaskCompleted<ModelBatchResponse> inner = new DataAccessor.OnServerTaskCompleted<ModelBatchResponse>() {

        @Override
        public ModelBatchResponse getResponse()
        {
          return batchResponse;
        }

        @Override
        public void onServerTaskCompleted()
        {
          if (batchResponse.errorCode==DataAccessor.ErrorCode.APP_NONE)
          {
            try
            {
              ModelResponse firstErrorResponse=null;
              for (ModelResponse response: batchResponse.responses)
              {
                if (response.errorCode==DataAccessor.ErrorCode.APP_NONE)
                {
                  ModelObjectResponse<ModelRideIntent> intentResponse = (ModelObjectResponse<ModelRideIntent>)response;
                  ModelRideIntent ri = intentResponse.result;
                  updateRideIntentInModel(ri);
                  long nextIntentInSequence = ri.sequenceNext;
                  if (nextIntentInSequence!=-1 && !intentsToLoad.contains(nextIntentInSequence))
                    intentsToLoad.add(nextIntentInSequence);
                  // An id is removed only after it has been loaded successfully; a failed entry
                  // stops the loop at the end of this round.
                  intentsToLoad.remove(ri.id);
                }
                else
                {
                  if (firstErrorResponse==null)
                    firstErrorResponse=response;
                }
              }
              // Match proposals are refreshed after every round, not just the last one.
              downloadChangesInBackground(getModel());
              if (firstErrorResponse!=null)
              {
                // Error while executing batch request.
                callback.onServerTaskCompleted();
              }
              else if (intentsToLoad.size()>0)
                asyncGetRideIntents(intentsToLoad, this);
              else
                callback.onServerTaskCompleted();
            }
            catch (JSONException e)
            {
              Logger.e(getClass(), "Error while creating/updating ride intent.", e);
            }
          }
          else
          {
            if (callback!=null)
              callback.onServerTaskCompleted();
          }
        }};
      
      asyncGetRideIntents(intentsToLoad, inner);
      
    }
    catch (JSONException e)
    {
      Logger.e(getClass(), "Error while reading intents.", e);
      throw new DataAccessorException(DataAccessor.ErrorCode.APP_FORMAT, "Error while updating roundtrip.");
    }
  }

  /**
   * Asynchronously retrieve a set of ride intent
   * @param ids ids of intents to be loaded
   * @param onServerResponse receives a batch response with individual responses with loaded ride intent models 
   */
  private void asyncGetRideIntents(Set<Long> ids, DataAccessor.OnServerTaskCompleted<ModelBatchResponse> onServerResponse) throws JSONException
  {
    // Clears the caller's batch responses and adds one intent response per id, so the responses
    // line up with the requests, which are numbered from 0 in the set's iteration order.
    List<JSONObject> params=new ArrayList<JSONObject>();
    long counter=0;
    ModelBatchResponse batchResponse = onServerResponse.getResponse();
    batchResponse.responses.clear();
    for (long id: ids)
    {
      JSONObject readLegData=new JSONObject();
      readLegData.put("id", counter++);
      readLegData.put("service","Intent");
      readLegData.put("method","findById");
      readLegData.put("params",ModelRideIntent.getParms(id));
      params.add(readLegData);
      ModelObjectResponse intentResponse = new ModelObjectResponse<ModelRideIntent>(ModelRideIntent.class);
      batchResponse.addResponses(intentResponse);
    }

    new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Batch", "execute", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE).execute(params.toArray(new JSONObject[params.size()]));
  }
  
  /**
   * Internal asynchronous method for updating rideIntents and recurring rideIntents.
   * 
   * @param rideIntentId id of the ride intent to update
   * @param onServerResponse handles server responses
   * @throws JSONException is raised in case something goes wrong
   */
  private void asyncUpdateRideIntentInternal(
      long rideIntentId,
      String subject, 
      String originShortName,
      boolean originIsPOI,
      ModelLocation originLocation, 
      String destinationShortName, 
      boolean destinationIsPOI,
      ModelLocation destinationLocation,
      Calendar earliest, 
      Calendar latest,
      C.ROLE role,
      C.GENDER acceptedGender, 
      C.SMOKER acceptedHabit, 
      Integer maxFreeSeats,
      Integer maxDetourTime,
      Integer minSharedDurationPercentage, 
      ModelCar car,
      Set<String> invitees,
      Boolean anyRoute,
      Boolean acceptsPayment,
      Boolean claimPayment,
      Boolean lightSequence,
      String recurrenceRRULE,
      Boolean businessTrip,
      Boolean poolCar,
      String externalUserID,
      Long campaignId, 
      DataAccessor.OnServerTaskCompleted<ModelBatchResponse> onServerResponse) throws JSONException
    {
    List<JSONObject> params=new ArrayList<JSONObject>();
    long counter=0;
    // A recurring update addresses the recurring intent, when it is known, instead of the single
    // occurrence.
    long replaceRideIntentId = rideIntentId;

    JSONObject data=new JSONObject();
    // Recurring updates address the recurring intent instead of the single occurrence
    if (recurrenceRRULE!=null)
    {
      ModelRideIntent ri = findRideIntentById(rideIntentId);
      if (ri!=null && ri.recurringIntentId!=null)
        replaceRideIntentId = ri.recurringIntentId;
    }
    // A POI endpoint is sent by short name with the explicit location fields left null; a free
    // location sends address, comment and coordinates with the name left null.
    JSONObject p = ModelRideIntent.getParams(
                  replaceRideIntentId,
                  subject,
                  originIsPOI?originShortName:null,
                  originIsPOI?null:originLocation.address,
                  originIsPOI?null:originLocation.comment,
                  originIsPOI?null:originLocation.latitude,
                  originIsPOI?null:originLocation.longitude,
                  destinationIsPOI?destinationShortName:null,
                  destinationIsPOI?null:destinationLocation.address,
                  destinationIsPOI?null:destinationLocation.comment,
                  destinationIsPOI?null:destinationLocation.latitude,
                  destinationIsPOI?null:destinationLocation.longitude,
                  earliest, 
                  latest, 
                  null,
                  null,
                  recurrenceRRULE,
                  externalUserID,
                  campaignId);

    ModelRideIntent.addGenericIntentParameters(
        p, false, recurrenceRRULE,
        anyRoute, role, acceptedGender, acceptedHabit, 
        acceptsPayment, claimPayment, maxDetourTime, 
        minSharedDurationPercentage, businessTrip, 
        poolCar, lightSequence,maxFreeSeats,
        car);
    data.put("id", counter++);
    if (recurrenceRRULE==null)
      data.put("service","Intent");
    else
      data.put("service","Recurrence");
    data.put("method", "update");
    data.put("params", p);
    
    params.add(data);

    ModelObjectArrayResponse<ModelRideIntent> recurringIntentsResponse = new ModelObjectArrayResponse<ModelRideIntent>(ModelRideIntent.class);
    ModelObjectArrayResponse<ModelRideIntent> intentsResponse = new ModelObjectArrayResponse<ModelRideIntent>(ModelRideIntent.class);
    ModelBatchResponse batchResponse = onServerResponse.getResponse();
    // The two refresh responses are added after whatever the caller's batch already holds,
    // matching the order of the update request followed by the two refresh requests.
    batchResponse.addResponses(recurringIntentsResponse, intentsResponse);

    addIntentRefreshRequests(params);
    
    new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Batch", "execute", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE).execute(params.toArray(new JSONObject[params.size()]));
  }
  
  /**
   * Internal asynchronous method for updating two rideIntents.
   * 
   * @param outwardLegId id of the outward ride intent to update
   * @param onServerResponse handles server responses
   * @throws JSONException  is raised in case something goes wrong
   */
  private void asyncUpdateRideIntentsInternal(
      long outwardLegId,
      String subjectLeg1, 
      String originShortNameLeg1,
      boolean originIsPOILeg1,
      ModelLocation originLocationLeg1, 
      String destinationShortNameLeg1,
      boolean destinationIsPOILeg1,
      ModelLocation destinationLocationLeg1,
      Calendar earliestLeg1, 
      Calendar latestLeg1,
      C.ROLE roleLeg1,
      C.GENDER acceptedGenderLeg1, 
      C.SMOKER acceptedHabitLeg1, 
      Integer maxFreeSeatsLeg1,
      Integer maxDetourTimeLeg1,
      Integer minSharedDurationPercentageLeg1,
      ModelCar carLeg1,
      long inwardLegId,
      String subjectLeg2, 
      String originShortNameLeg2,
      boolean originIsPOILeg2,
      ModelLocation originLocationLeg2, 
      String destinationShortNameLeg2,
      boolean destinationIsPOILeg2,
      ModelLocation destinationLocationLeg2,
      Calendar earliestLeg2, 
      Calendar latestLeg2,
      C.ROLE roleLeg2,
      C.GENDER acceptedGenderLeg2, 
      C.SMOKER acceptedHabitLeg2, 
      Integer maxFreeSeatsLeg2,
      Integer maxDetourTimeLeg2,
      Integer minSharedDurationPercentageLeg2,
      ModelCar carLeg2,
      Set<String> invitees, 
      Boolean anyRoute,
      Boolean acceptsPayment,
      Boolean claimPayment,
      Boolean lightSequence,
      String recurrenceRRULE,
      Boolean businessTrip,
      Boolean poolCar,
      String externalUserID,
      Long campaignId,
      DataAccessor.OnServerTaskCompleted<ModelBatchResponse> onServerResponse) throws JSONException
  {
    List<JSONObject> params=new ArrayList<JSONObject>();
    long counter=0;
    // The return leg uses the outward leg's car when none is given.
    if (carLeg2==null)
      carLeg2=carLeg1;
    // Update the inward leg first unless the outward leg moves to an earlier start
    boolean updateLeg2First = true;
    // Example: outward leg stored at 08:00 and moved to 07:30 updates the outward leg first; any
    // other change updates the inward leg first.
    ModelRideIntent leg1 = findRideIntentById(outwardLegId);
    if (leg1!=null)
    {
      if (earliestLeg1.getTimeInMillis()<leg1.earliestDeparture)
        updateLeg2First=false;
    }

    JSONObject p;
    getModel();
    ModelBatchResponse batchResponse = onServerResponse.getResponse();
    // Without a rule two separate Intent.update entries are sent, in the order chosen above, and
    // three responses are added: one for the second update and two for the refresh.
    if (recurrenceRRULE==null)
    {
      JSONObject data=new JSONObject();
      data.put("id", counter++);
      p = ModelRideIntent.getParams(outwardLegId, 
          subjectLeg1,
          originIsPOILeg1?originShortNameLeg1:null,
          originIsPOILeg1?null:originLocationLeg1.address,
          originIsPOILeg1?null:originLocationLeg1.comment,
          originIsPOILeg1?null:originLocationLeg1.latitude,
          originIsPOILeg1?null:originLocationLeg1.longitude,
          destinationIsPOILeg1?destinationShortNameLeg1:null,
          destinationIsPOILeg1?null:destinationLocationLeg1.address,
          destinationIsPOILeg1?null:destinationLocationLeg1.comment,
          destinationIsPOILeg1?null:destinationLocationLeg1.latitude,
          destinationIsPOILeg1?null:destinationLocationLeg1.longitude,
          earliestLeg1, 
          latestLeg1, 
          null,
          null,
          null,
          externalUserID,
          campaignId);
      ModelRideIntent.addGenericIntentParameters(
          p,true,recurrenceRRULE,
          anyRoute,roleLeg1,acceptedGenderLeg1,acceptedHabitLeg1,
          acceptsPayment, claimPayment, maxDetourTimeLeg1, 
          minSharedDurationPercentageLeg1, businessTrip, 
          poolCar, lightSequence, maxFreeSeatsLeg1,
          carLeg1);
      data.put("service","Intent");
      data.put("method", "update");
      data.put("params", p);
      
      JSONObject data2=new JSONObject();
      data2.put("id", counter++);
      p = ModelRideIntent.getParams(inwardLegId, 
          subjectLeg2,
          originIsPOILeg2?originShortNameLeg2:null,
          originIsPOILeg2?null:originLocationLeg2.address,
          originIsPOILeg2?null:originLocationLeg2.comment,
          originIsPOILeg2?null:originLocationLeg2.latitude,
          originIsPOILeg2?null:originLocationLeg2.longitude,
          destinationIsPOILeg2?destinationShortNameLeg2:null,
          destinationIsPOILeg2?null:destinationLocationLeg2.address,
          destinationIsPOILeg2?null:destinationLocationLeg2.comment,
          destinationIsPOILeg2?null:destinationLocationLeg2.latitude,
          destinationIsPOILeg2?null:destinationLocationLeg2.longitude,
          earliestLeg2, 
          latestLeg2, 
          null,
          null,
          null,
          externalUserID,
          campaignId);
      ModelRideIntent.addGenericIntentParameters(
          p,true,recurrenceRRULE,
          anyRoute,roleLeg2,acceptedGenderLeg2,acceptedHabitLeg2,
          acceptsPayment, claimPayment, maxDetourTimeLeg2, 
          minSharedDurationPercentageLeg2, businessTrip, 
          poolCar, lightSequence, maxFreeSeatsLeg2,
          carLeg2);
      data2.put("service","Intent");
      data2.put("method", "update");
      data2.put("params", p);
      if (updateLeg2First)
      {
        params.add(data2);
        params.add(data);
      }
      else
      {
        params.add(data);
        params.add(data2);
      }

      ModelObjectResponse intentResponse = new ModelObjectResponse<ModelRideIntent>(ModelRideIntent.class);
      ModelObjectArrayResponse<ModelRideIntent> recurringIntentsResponse = new ModelObjectArrayResponse<ModelRideIntent>(ModelRideIntent.class);
      ModelObjectArrayResponse<ModelRideIntent> intentsResponse = new ModelObjectArrayResponse<ModelRideIntent>(ModelRideIntent.class);
      batchResponse.addResponses(intentResponse, recurringIntentsResponse, intentsResponse);
    }
    else
    {
      // With a rule a single Recurrence.updateSequence carries both legs, addressed by their
      // recurring intent ids when those are known.
      JSONObject data=new JSONObject();
      data.put("id", counter++);
      long leg1Id=outwardLegId;
      long leg2Id = inwardLegId;
      if (recurrenceRRULE!=null)
      {
        ModelRideIntent ri = findRideIntentById(outwardLegId);
        if (ri!=null && ri.recurringIntentId!=null)
          leg1Id=ri.recurringIntentId;
        ri = findRideIntentById(inwardLegId);
        if (ri!=null && ri.recurringIntentId!=null)
          leg2Id=ri.recurringIntentId;
      }
      p = ModelRideIntent.getParams(leg1Id, 
          subjectLeg1,
          originIsPOILeg1?originShortNameLeg1:null,
          originIsPOILeg1?null:originLocationLeg1.address,
          originIsPOILeg1?null:originLocationLeg1.comment,
          originIsPOILeg1?null:originLocationLeg1.latitude,
          originIsPOILeg1?null:originLocationLeg1.longitude,
          destinationIsPOILeg1?destinationShortNameLeg1:null,
          destinationIsPOILeg1?null:destinationLocationLeg1.address,
          destinationIsPOILeg1?null:destinationLocationLeg1.comment,
          destinationIsPOILeg1?null:destinationLocationLeg1.latitude,
          destinationIsPOILeg1?null:destinationLocationLeg1.longitude,
          earliestLeg1, 
          latestLeg1, 
          null,
          null,
          leg2Id,
          subjectLeg2,
          originIsPOILeg2?originShortNameLeg2:null,
          originIsPOILeg2?null:originLocationLeg2.address,
          originIsPOILeg2?null:originLocationLeg2.comment,
          originIsPOILeg2?null:originLocationLeg2.latitude,
          originIsPOILeg2?null:originLocationLeg2.longitude,
          destinationIsPOILeg2?destinationShortNameLeg2:null,
          destinationIsPOILeg2?null:destinationLocationLeg2.address,
          destinationIsPOILeg2?null:destinationLocationLeg2.comment,
          destinationIsPOILeg2?null:destinationLocationLeg2.latitude,
          destinationIsPOILeg2?null:destinationLocationLeg2.longitude,
          earliestLeg2, 
          latestLeg2, 
          null,
          null,
          recurrenceRRULE,
          externalUserID,
          campaignId);
      ModelRideIntent.addGenericIntentParameters(
          p,true,recurrenceRRULE,
          anyRoute,roleLeg1,acceptedGenderLeg1,acceptedHabitLeg1,
          acceptsPayment, claimPayment, maxDetourTimeLeg1, 
          minSharedDurationPercentageLeg1, businessTrip, 
          poolCar, lightSequence, maxFreeSeatsLeg1,
          carLeg1);
      data.put("service","Recurrence");
      data.put("method", "updateSequence");
      data.put("params", p);
      params.add(data);

      ModelObjectArrayResponse<ModelRideIntent> recurringIntentsResponse = new ModelObjectArrayResponse<ModelRideIntent>(ModelRideIntent.class);
      ModelObjectArrayResponse<ModelRideIntent> intentsResponse = new ModelObjectArrayResponse<ModelRideIntent>(ModelRideIntent.class);
      batchResponse.addResponses(recurringIntentsResponse, intentsResponse);
    }

    addIntentRefreshRequests(params);

    new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Batch", "execute", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE).execute(params.toArray(new JSONObject[params.size()]));
  }

  /**
   * Log out the current user asynchronously
   */
  public synchronized void asyncLogout(DataAccessor.OnServerTaskCompleted onServerResponse)
  {
    // Built with the current accessor passed explicitly and sent without authentication.
    ServerTask task = new ServerTask(getDataAccessor(), onServerResponse, serverRequestID.getAndIncrement(), "Authentication", "logout", null, DataAccessor.AuthenticationRequired.FALSE, DataAccessor.IsUpdate.FALSE);
    task.execute();
  }
  
  /**
   * Update a contact asynchronously
   * 
   * @param contactId id of the contact to update
   * @param details contact details to store
   */
  public synchronized void asyncUpdateContact(long contactId, String details, DataAccessor.OnServerTaskCompleted onServerResponse)
  {
    ServerTask task = new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Contact", "update", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE);
    task.execute(contactId, details);
  }

  /**
   * Accept gamification partials
   * The batch response receives a ModelUser response per partial.
   */
  public synchronized void asyncAcceptGamificationPartials(List<C.GamificationPartialType> types, DataAccessor.OnServerTaskCompleted<ModelBatchResponse> onServerResponse) throws JSONException
  {
    // One acceptPartial entry per type for the logged-in user, each with its own user response in
    // the caller's batch.
    List<JSONObject> params=new ArrayList<JSONObject>();
    long counter=0;
    ModelBatchResponse batchResponse = onServerResponse.getResponse();
    String user = AppGlobal._security.getTwoGoUsername();

    for (C.GamificationPartialType type: types)
    {
      JSONObject readLegData=new JSONObject();
      readLegData.put("id", counter++);
      readLegData.put("service","Gamification");
      readLegData.put("method","acceptPartial");
      readLegData.put("params",JSONHelper.getJSONArray(user, type.name()));
      params.add(readLegData);
      ModelObjectResponse userResponse = new ModelObjectResponse<ModelUser>(ModelUser.class);
      batchResponse.addResponses(userResponse);
    }
    
    ServerTask task = new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Batch", "execute", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE);
    task.execute(params.toArray(new JSONObject[params.size()]));
  }

  /**
   * Revoke gamification partials
   * The batch response receives a ModelUser response per partial.
   */
  public synchronized void asyncRevokeGamificationPartials(List<C.GamificationPartialType> types, DataAccessor.OnServerTaskCompleted<ModelBatchResponse> onServerResponse) throws JSONException
  {
    // Mirrors acceptance: one revokePartial entry and one user response per type.
    List<JSONObject> params=new ArrayList<JSONObject>();
    long counter=0;
    ModelBatchResponse batchResponse = onServerResponse.getResponse();
    
    String user = AppGlobal._security.getTwoGoUsername();
    for (C.GamificationPartialType type: types)
    {
      JSONObject readLegData=new JSONObject();
      readLegData.put("id", counter++);
      readLegData.put("service","Gamification");
      readLegData.put("method","revokePartial");
      readLegData.put("params",JSONHelper.getJSONArray(user, type.name()));
      params.add(readLegData);
      ModelObjectResponse userResponse = new ModelObjectResponse<ModelUser>(ModelUser.class);
      batchResponse.addResponses(userResponse);
    }
    
    ServerTask task = new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Batch", "execute", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE);
    task.execute(params.toArray(new JSONObject[params.size()]));
  }

	/**
	 * represents the task to do the login for the user.
	 */
	 public class LoginTask extends AsyncTask<Void, Void, Exception> {
		 
	    /**
	     * The password stays a char array from the caller to the login call.
	     */
	    private final String username;
	    private final char[] password;
	    private final OnLoginDoneCallback callback;
	 
	    /**
	     * Private; instances are created only through createLoginTask.
	     */
	    private LoginTask(String username, char[] password, OnLoginDoneCallback callback) {
	        this.username = username;
	        this.password = password;
	        this.callback = callback;
	    }
	 
		@Override
	    protected Exception doInBackground(Void... params) {
	        // Runs login on the background thread, which also replaces the accessor; the returned
	        // exception is the login result's error field.
	        return ContentProvider.this.login(username, password);
	    }

	    @Override
	    protected void onPostExecute(final Exception error) {
			Logger.d(getClass(), "LoginTask complete");
			// Reports on the UI thread; the callback must not be null.
			callback.onLoginDone(error);
	    }
	    
	    @Override
	    protected void onCancelled() {
	        // we don't support cancel of the login task for now.
	    }
	}

	/**
	 * callback to indicate that the login process has been completed.
	 */
	public interface OnLoginDoneCallback{
		void onLoginDone(Exception error);
	}

	/**
	 * indicates that it is requested to create a phone number to be added to the list of contacts.
	 */
	public synchronized void asyncCreatePhoneContact(String number, DataAccessor.OnServerTaskCompleted onServerResponse) {
		// Sends the logged-in user name and the number.
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Contact", 
				"createPhone", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE).execute(
				AppGlobal._security.getTwoGoUsername(), // logon name
				number // phone number
		);

	}
	

	/**
	 * callback to indicate that the download of an image has been completed
	 */
	public interface ImageDownloadCallback{
		void onImageDownloaded(DrawableContainer image);
	}

	/**
	 * verifies a contact entry that has been validated.
	 */
	public synchronized void asyncVerifyContact(long contactID, String verifyHash, DataAccessor.OnServerTaskCompleted onServerResponse) {

		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Contact", 
				"verify", null,  DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE).execute(
				contactID, // contact id
				verifyHash // verify hash
		);

	}

	/**
	 * activates an account after a new contact has been verified.
	 */
	public synchronized void asyncActivateAccount(long emailContactID, String emailVerifyHash, String smsVerifyHash,
			Long siteID, long termsOfUseVersionID, boolean didAcceptWaiver, String siteToken, String externalUserID,
			DataAccessor.OnServerTaskCompleted onServerResponse) {

		// Sent without authentication; the waiver flag is boxed explicitly.
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Account", "activate",
				null, DataAccessor.AuthenticationRequired.FALSE, DataAccessor.IsUpdate.TRUE).execute(
				emailContactID, // contact id
				emailVerifyHash, // verify hash
				smsVerifyHash, // sms verify hash
				siteID,
				termsOfUseVersionID,
				Boolean.valueOf(didAcceptWaiver),
				siteToken,
				externalUserID
		);
	}

	/**
	 * creates a new account with the given user data.
	 */
	public synchronized void asyncCreateAccount(String email, String smsNumber, String password, String firstName,
			String lastName, String homeAddressLabel, String homeAddressComment, double homeAddressLatitude,
			double homeAddressLongitude, boolean homeAddressLocationModified, String workAddressLabel,
			String workAddressComment, Double workAddressLatitude, Double workAddressLongitude,
			Boolean workAddressLocationModified, String siteToken, Locale locale, Long campaignId,
			String externalUserID, DataAccessor.OnServerTaskCompleted onServerResponse) {
		// All account data goes as one parameter object built by ModelUser.getParams, without
		// authentication.
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Account", "create",
				null, DataAccessor.AuthenticationRequired.FALSE, DataAccessor.IsUpdate.TRUE).execute(
				ModelUser.getParams(email, smsNumber, password, firstName, lastName, homeAddressLabel,
						homeAddressComment, homeAddressLatitude, homeAddressLongitude, homeAddressLocationModified,
						workAddressLabel, workAddressComment, workAddressLatitude, workAddressLongitude,
						workAddressLocationModified, siteToken, locale, campaignId, externalUserID));
	}

	/** Downloads the given image in the given imageview and rescales it to width reqWidth and height reqHeight */
	public void asyncLoadImageInView(String imageUrl, TwoGoBaseActivity parentActivity, ImageView output, Integer reqWidth, Integer reqHeight,
			ImageDownloadCallback successCallback, Runnable errorCallback){
			// Nothing happens for a null URL, and then neither callback runs.
			if (imageUrl != null) {
				DownloadImageTask download = new DownloadImageTask(parentActivity, output, reqWidth, reqHeight, successCallback, errorCallback);
				download.execute(imageUrl);
			}
		}

	/**
	 * requests several pieces of information from the server:<br>
	 * <ul>
	 * <li>the validation of a locale</li>
	 * <li>the validation of a password string</li>
	 * <li>the format of a phone number</li>
	 * <li>the format of an email address</li>
	 * </ul>
	 */
	public synchronized void asyncValidateInput(String locale, String password, String phone, String email,
			DataAccessor.OnServerTaskCompleted onServerResponse) throws JSONException {

		// a list of our batch items
		List<JSONObject> batchList = new ArrayList<JSONObject>();
		// Four validations in a fixed order, numbered 0 to 3: locale, password, phone, email, sent
		// as an unauthenticated batch.
		long idx = 0;

		// add the validation of the locale
		JSONObject batchObj = new JSONObject();
		batchObj.put("id", idx++);
		batchObj.put("method", "validateLocale");
		batchObj.put("service", "InputValidator");
		batchObj.put("params", JSONHelper.getJSONArray(locale)); // no authentication
		batchList.add(batchObj);

		// add the test of the password
		batchObj = new JSONObject();
		batchObj.put("id", idx++);
		batchObj.put("method", "validatePassword");
		batchObj.put("service", "InputValidator");
		batchObj.put("params", JSONHelper.getJSONArray(password)); // no authentication
		batchList.add(batchObj);

		// add the test of the phone number
		batchObj = new JSONObject();
		batchObj.put("id", idx++);
		batchObj.put("method", "validatePhoneNumber");
		batchObj.put("service", "InputValidator");
		batchObj.put("params", JSONHelper.getJSONArray(phone)); // no authentication
		batchList.add(batchObj);

		// add the test of the email address
		batchObj = new JSONObject();
		batchObj.put("id", idx++);
		batchObj.put("method", "validEmailAddress");
		batchObj.put("service", "InputValidator");
		batchObj.put("params", JSONHelper.getJSONArray(email)); // no authentication
		batchList.add(batchObj);

		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Batch","execute",
				null, DataAccessor.AuthenticationRequired.FALSE, DataAccessor.IsUpdate.FALSE).execute(batchList.toArray(new JSONObject[batchList.size()]));
	}

	/**
	 * requests several pieces of information from the server:<br>
	 * <ul>
	 * <li>the list of companies this user may choose from</li>
	 * <li>the list of sites this user may choose from</li>
	 * <li>the user object itself</li>
	 * </ul>
	 */
	public synchronized void asyncGetCompaniesAndSitesAndUser(long contactID, String verificationCode,
			String siteToken, DataAccessor.OnServerTaskCompleted onServerResponse) throws JSONException {

		// a list of our batch items
		List<JSONObject> batchList = new ArrayList<JSONObject>();
		// Three lookups numbered 0 to 2, all keyed by the same contact id, verification code and
		// site token.
		long idx = 0;

		// add the suggestCompany method
		JSONObject batchObj = new JSONObject();
		batchObj.put("id", idx++);
		batchObj.put("method", "suggestByContactVerification");
		batchObj.put("service", "Company");
		batchObj.put("params", JSONHelper.getJSONArray(Long.valueOf(contactID), verificationCode, siteToken)); // no authentication
		batchList.add(batchObj);

		// add the suggestSite method
		batchObj = new JSONObject();
		batchObj.put("id", idx++);
		batchObj.put("method", "suggestByContactVerification");
		batchObj.put("service", "Site");
		batchObj.put("params", JSONHelper.getJSONArray(Long.valueOf(contactID), verificationCode, siteToken)); // no authentication
		batchList.add(batchObj);

		// add request for user object
		batchObj = new JSONObject();
		batchObj.put("id", idx++);
		batchObj.put("method", "findByContactVerification");
		batchObj.put("service", "User");
		batchObj.put("params", JSONHelper.getJSONArray(Long.valueOf(contactID), verificationCode, siteToken)); // no authentication
		batchList.add(batchObj);

		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Batch","execute",
				null, DataAccessor.AuthenticationRequired.FALSE, DataAccessor.IsUpdate.FALSE).execute(batchList.toArray(new JSONObject[batchList.size()]));
	}

	/**
	 * asks the server for the latest terms of use for the given site id.
	 */
	public synchronized void asyncGetLatestTermsOfUse(long siteId, long contactID, String verificationCode,
			String siteToken, DataAccessor.OnServerTaskCompleted onServerResponse) {
		// Looked up by site id together with the contact verification data.
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Site","getLatestTermsOfUse",
				null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE).execute(
				ModelAgreement.getParams(Long.valueOf(siteId), Long.valueOf(contactID), verificationCode, siteToken));
	}
	
	/**
	 * asks the server for the latest terms of use for the given site token.
	 */
	public synchronized void asyncGetLatestTermsOfUse(long contactID, String verificationCode,
			String siteToken, DataAccessor.OnServerTaskCompleted onServerResponse) {
		// Looked up by site token only, so the site id is null.
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Site","getLatestTermsOfUseByToken",
				null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE).execute(
				ModelAgreement.getParams(null, Long.valueOf(contactID), verificationCode, siteToken));
	}

	/**
	 * asks the server for the latest terms of use for the given site id.
	 */
	public synchronized void asyncGetLatestTermsOfUse(long siteId, DataAccessor.OnServerTaskCompleted onServerResponse) {
		// Only the site id is sent; the verification fields are null.
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Site","getLatestTermsOfUse",
				null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE).execute(
				ModelAgreement.getParams(Long.valueOf(siteId), null, null, null));
	}

	/**
	 * resends the verification to the contact with the given id.
	 */
	public synchronized void asyncResendContactVerification(long contactID, DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Contact","resendVerification",
				null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE).execute(
				Long.valueOf(contactID));
	}

	/**
	 * joins the given objects with "|". Persistent model objects are represented by their id,
	 * all other objects by their string value. Returns null for a null collection.
	 */
	private String buildConcatenatedObjectString(Collection<?> types) {
		// Example: two persistent objects with ids 5 and 7 give "5|7"; a list of enum values gives
		// their string forms joined the same way; an empty collection gives "".
		String typeStrs = null;
		if(types!=null){
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			for(Object type : types){
				if(first){
					first = false;
				}else{
					sb.append("|");
				}
				if(type instanceof AbstractModelPersistentObject){
					// persistent objects are sent to the server by their id.
					sb.append(((AbstractModelPersistentObject)type).id);
				}else{
					sb.append(type.toString());
				}
			}
			typeStrs = sb.toString();
		}
		return typeStrs;
	}

	/**
	 * adds the given usage types to the contact.
	 */
	public synchronized void asyncAddContactUsageTypes(long contactId, List<C.ContactUsageType> usageTypesToAdd, DataAccessor.OnServerTaskCompleted onServerResponse) {
		// The usage types are sent as one "|" joined string.
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Contact","addUsageTypes",
				null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE).execute(
				Long.valueOf(contactId),
				buildConcatenatedObjectString(usageTypesToAdd)
		);
	}

	/**
	 * Removes the given usage types from the contact.
	 */
	public synchronized void asyncRemoveContactUsageTypes(long contactId, List<C.ContactUsageType> usageTypesToRemove, DataAccessor.OnServerTaskCompleted onServerResponse) {
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Contact","removeUsageTypes",
				null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE).execute(
				Long.valueOf(contactId),
				buildConcatenatedObjectString(usageTypesToRemove)
		);
	}

	/**
	 * assigns the given site to the given user account.
	 */
	public synchronized void asyncAssignSite(String twoGoUsername, long siteId, DataAccessor.OnServerTaskCompleted onServerResponse) {
		// Sent without authentication.
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "User","assignSite",
				null, DataAccessor.AuthenticationRequired.FALSE, DataAccessor.IsUpdate.TRUE).execute(
				twoGoUsername,
				Long.valueOf(siteId)
		);
	}

	/** Unregisters the given device id from the account. */
	public synchronized void asyncUnregisterDevice(String deviceID, DataAccessor.OnServerTaskCompleted onServerResponse){
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "UserNotification", "unregisterDevice",
				null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.TRUE).execute(
				deviceID
		);
	}

	/** Requests the server to reset the password of the user with the given logon name. */
	public synchronized void asyncResetPassword(String logonName, DataAccessor.OnServerTaskCompleted onServerResponse){
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Account", "resetPassword",
				null, DataAccessor.AuthenticationRequired.FALSE, DataAccessor.IsUpdate.FALSE).execute(
				logonName
		);
	}

	/** Requests the server sets the password of the given user with the given reset token. */
	public synchronized void asyncSetPassword(long id, String resetGUID, String newPassword, DataAccessor.OnServerTaskCompleted onServerResponse){
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "Account", "setPassword",
				null, DataAccessor.AuthenticationRequired.FALSE, DataAccessor.IsUpdate.FALSE).execute(
						Long.valueOf(id),
						resetGUID,
						newPassword
		);
	}

	/** Requests the server to accept the new terms of use for us. Returns nothing. */
	public synchronized void asyncAcceptNewTOU(long latestVersionID, DataAccessor.OnServerTaskCompleted onServerResponse){
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "User", "acceptTermsOfUse",
				null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE).execute(
						Long.valueOf(latestVersionID)
		);
	}

	/** Asks the server for the latest update date of our user account. */
	public void asyncGetLatestUpdateDate(DataAccessor.OnServerTaskCompleted onServerResponse)
	{
		new ServerTask(onServerResponse, serverRequestID.getAndIncrement(), "User", "getLatestUpdateDate",
				null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE).execute(
						AppGlobal._security.getTwoGoUsername()
		);
	}

	/**
	 * uploads the given image for the given car.
	 */
	public synchronized void asyncUploadImage(ModelCar car, Bitmap image, DataAccessor.OnServerTaskCompleted onServerResponse) {
		new UploadImageTask(onServerResponse, car, image).execute();
	}

	/**
	 * uploads the given image for the given user.
	 */
	public synchronized void asyncUploadImage(ModelUser user, Bitmap image, DataAccessor.OnServerTaskCompleted onServerResponse) {
		new UploadImageTask(onServerResponse, user, image).execute();
	}

	/** Adds the given image to the image cache and broadcasts that the cached image has changed. */
	private void addImageToCache(String imageUrl, DrawableContainer result) {
		// Stored under the normalized URL; the clear-cache broadcast carries the container's own
		// cache key.
		if (imageUrl != null && result!=null) {
			final String cacheKey = ImageCache.normalizeImageURL(imageUrl);
			ImageCache.storeImage(cacheKey, result);
			ActivityHelper.broadcastClearImageCache(mContext, result.cacheKey);
		}
	}

	public LoginTask createLoginTask(String username, char[] password, OnLoginDoneCallback callback) {
		// The only way to create a LoginTask, since its constructor is private.
		return new LoginTask(username, password, callback);
	}

	public synchronized ModelPOI findPOIById(long id) {
		Model model = getModel();
		if (model != null) {
			for (ModelPOI poi : model.pois) {
				if (poi.id == id) {
					return poi;
				}
			}
		}
		return null;
	}

	public synchronized ModelPOI findPOIByShortName(String shortName) {
		Model model = getModel();
		if (model != null) {
			for (ModelPOI poi : model.pois) {
				// Case-insensitive; shortName must not be null.
				if (shortName.equalsIgnoreCase(poi.shortName)) {
					return poi;
				}
			}
		}
		return null;
	}

	/** Returns the first ride for which sharing the own location is allowed right now. */
	public synchronized ModelRide findRideToShareLocation() {
		Model model = getModel();
		if (model != null) {
			// Rides are checked in model order; the first that allows sharing right now wins.
			for (ModelRide ride : model.rides) {
				if (ride.isTimeOkToShareOwnLocation()) {
					return ride;
				}
			}
		}
		return null;
	}

	public synchronized ModelRide findRideById(long id) {
		Model model = getModel();
		if (model != null) {
			for (ModelRide ride : model.rides) {
				if (ride.id == id) {
					return ride;
				}
			}
		}
		return null;
	}

	public synchronized ModelRideIntent findRideIntentByRideId(long id) {
		Model model = getModel();
		if (model != null) {
			for (ModelRideIntent intent : model.intents) {
				if (intent.ride != null && intent.ride.id == id) {
					return intent;
				}
			}
		}
		return null;
	}

	public synchronized ModelRideIntent findRideIntentById(long id) {
		Model model = getModel();
		if (model != null) {
			for (ModelRideIntent intent : model.intents) {
				if (intent.id == id) {
					return intent;
				}
			}
		}
		return null;
	}

	public void cancelAlarm(long rideIntentId) {
		Model model = getModel();
		if (model != null) {
			model.cancelAlarm(rideIntentId);
		}
	}

	public void cancelAlarms() {
		Model model = getModel();
		if (model != null) {
			model.cancelAlarms();
		}
	}

	public synchronized void rescheduleIntents() {
		Model model = getModel();
		if (model != null) {
			model.rescheduleIntents();
		}
	}

	/** Returns the index of the ride intent with the given id in the model's intent list, or -1. */
	public synchronized int findRideIntentListIdxById(long id) {
		Model model = getModel();
		if (model == null) {
			return -1;
		}
		for (int i = 0; i < model.intents.size(); i++) {
			ModelRideIntent intent = model.intents.get(i);
			if (intent.id == id) {
				return i;
			}
		}
		return -1;
	}

	public synchronized void deleteRideIntentById(long id) {
		// Removes by list index and cancels the alarm; unlike deleteRideIntentFromModel, the
		// sequences are left as they are.
		int idx = findRideIntentListIdxById(id);
		if (idx != -1) {
			Model model = getModel();
			if (model != null) {
				model.intents.remove(idx);
				model.cancelAlarm(id);
			}
		}
	}

	/** Looks up the sequence by the intent's id and, failing that, by its next sequence id. */
	public synchronized ModelIntentSequence findSequenceContainingRideById(ModelRideIntent ri) {
		// Falls back to the follower's id when the intent's own id is in no sequence.
		ModelIntentSequence result = findSequenceContainingRideById(ri.id);
		if (result == null && ri.sequenceNext != -1L) {
			result = findSequenceContainingRideById(ri.sequenceNext);
		}
		return result;
	}

	public synchronized ModelIntentSequence findSequenceContainingRideById(long id) {
		Model model = getModel();
		if (model != null) {
			for (ModelIntentSequence sequence : model.sequences) {
				for (ModelRideIntent intent : sequence.sequence) {
					// Also matches an intent whose sequenceNext equals the id, so a follower's id
					// finds its predecessor's sequence.
					if (intent.id == id || intent.sequenceNext == id) {
						return sequence;
					}
				}
			}
		}
		return null;
	}

	public synchronized ModelRideIntent findRecurrenceById(long id) {
		Model model = getModel();
		if (model != null) {
			// Searches the recurrence sequences only, not the regular ones.
			for (ModelIntentSequence seq : model.recurrenceSequences) {
				for (ModelRideIntent intent : seq.sequence) {
					if (intent.id == id) {
						return intent;
					}
				}
			}
		}
		return null;
	}

	public synchronized ModelIntentSequence findRecurrenceSequenceById(long id) {
		Model model = getModel();
		if (model != null) {
			for (ModelIntentSequence sequence : model.recurrenceSequences) {
				for (ModelRideIntent intent : sequence.sequence) {
					if (intent.id == id) {
						return sequence;
					}
				}
			}
		}
		return null;
	}

	/** Deletes all ride intents of the sequence at the given index and then the sequence itself. */
	public synchronized void deleteIntentSequenceByListIdx(int idx) {
		Model model = getModel();
		// Expects a loaded model and a valid index; each intent is removed by id, then the
		// sequence itself by index.
		for (ModelRideIntent intent : model.sequences.get(idx).sequence) {
			deleteRideIntentById(intent.id);
		}
		model.sequences.remove(idx);
	}

	public synchronized ModelSite findSiteByName(String siteName) {
		Model model = getModel();
		if (model != null) {
			for (ModelSite site : model.sites) {
				if (siteName.equalsIgnoreCase(site.name)) {
					return site;
				}
			}
		}
		return null;
	}

	public synchronized void deleteModel() {
		// Drops the in-memory model, clears the cached copy and cached images, and removes the
		// launcher badge.
		mModel = null;
		AppGlobal._security.setCachedModel(null);
		ImageCache.cleanupImages(null);
		ShortcutBadger.removeCount(mContext);
	}

	public List<ModelCampaignContent> getUnreadInboxItems() {
		List<ModelCampaignContent> inbox = new ArrayList<ModelCampaignContent>();
		Model model = getModel();
		if (model != null) {
			if (model.inbox != null) {
				for (ModelCampaignContent itm : model.inbox) {
					// Items not read yet, in inbox order; an empty list when there is no model or
					// inbox.
					if (itm.read == false) {
						inbox.add(itm);
					}
				}
			}
		}
		return inbox;
	}

	public ModelRideIntent getNextRideIntent() {
		ModelRideIntent nextIntent = null;
		long nextIntentMillis = Long.MAX_VALUE;
		Model model = getModel();
		if (model != null) {
			long now = System.currentTimeMillis();
			// A ride in progress is returned at once; otherwise the one with the nearest future
			// start wins. Matched intents use trip times, others their requested window. Example
			// at 10:00: a trip from 09:30 to 10:30 is returned directly; with 11:00 and 10:30
			// starts, 10:30 wins.
			for (ModelRideIntent intent : model.intents) {
				if (intent.isMatched()) {
					ModelTrip trip = intent.trip;
					if ((trip.getDepartureTime() <= now) && (trip.getArrivalTime() >= now)) {
						return intent;
					}
					if (trip.getDepartureTime() >= now) {
						long millisToTrip = trip.getDepartureTime() - now;
						if (millisToTrip < nextIntentMillis) {
							nextIntentMillis = millisToTrip;
							nextIntent = intent;
						}
					}
				} else {
					if ((intent.earliestDeparture <= now) && (intent.latestArrival >= now)) {
						return intent;
					}
					if (intent.earliestDeparture >= now) {
						long millisToTrip = intent.earliestDeparture - now;
						if (millisToTrip < nextIntentMillis) {
							nextIntentMillis = millisToTrip;
							nextIntent = intent;
						}
					}
				}
			}
		}
		return nextIntent;
	}

	public void updateTimeBetweenHomeAndWork(final Runnable successCallback) {
		final ModelPOI homePOI = getPOIHome();
		final ModelPOI workPOI = getPOIWork();

		// Nothing happens unless both home and work POIs are set.
		if ((homePOI != null) && (workPOI != null)) {

			final ModelObjectResponse<ModelInfoToStop> infoToStopResponse = new ModelObjectResponse<ModelInfoToStop>(
					ModelInfoToStop.class);
			InfoToStop info = asyncGetDrivingInfo(homePOI.location, workPOI.location, new Date(),
					new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelInfoToStop>>() {
						@Override
						public ModelObjectResponse<ModelInfoToStop> getResponse() {
							return infoToStopResponse;
						}

						@Override
						public void onServerTaskCompleted() {
							// The server's duration overwrites the estimate, and the callback runs
							// only on success.
							if (infoToStopResponse.errorCode == DataAccessor.ErrorCode.APP_NONE && infoToStopResponse.result != null) {
								int timeInSeconds = infoToStopResponse.result.durationInSeconds;
								setTimeBetweenHomeAndWork(timeInSeconds);

								if (successCallback != null) {
									successCallback.run();
								}
							}
						}
					});
			// The distance-based estimate is stored right away, converted to seconds for the
			// setter, which rounds back to minutes.
			setTimeBetweenHomeAndWork(info.timeToDestInMin * 60);
		}
	}

	public void checkForUpdate() {
		Security security = AppGlobal._security;
		// Only with OAuth credentials; the server's latest update time is saved as the time an
		// update notification was received.
		if (security.hasOAuthCredentials()) {
			final ModelNativeResponse<String> stringResponse = new ModelNativeResponse<String>(String.class);
			new ServerTask(new DataAccessor.OnServerTaskCompleted<ModelNativeResponse<String>>() {
				@Override
				public ModelNativeResponse<String> getResponse() {
					return stringResponse;
				}

				@Override
				public void onServerTaskCompleted() {
					if (stringResponse.errorCode == DataAccessor.ErrorCode.APP_NONE) {
						try {
							long version = Model.parseTime(stringResponse.result, false);
							TwoGoPreferences.setUpdateNotificationReceivedAt(version);
						} catch (Exception ex) {
							Logger.e(getClass(), "Error while checking for updates in backend.", ex);
						}
					}
				}
			}, serverRequestID.getAndIncrement(), "User", "getLatestUpdateDate", null, DataAccessor.AuthenticationRequired.TRUE, DataAccessor.IsUpdate.FALSE)
					.execute(security.getTwoGoUsername());
		}
	}

	/**
	 * Downloads one image, stores it in ImageCache, re-reads it at the requested size and shows
	 * it; its id comes from the image task counter and feeds the start and finish hooks.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, DrawableContainer> {
		private final TwoGoBaseActivity mActivity;
		private final ImageView mImageView;
		private final Integer mReqWidth;
		private final Integer mReqHeight;
		private final ImageDownloadCallback mSuccessCallback;
		private final Runnable mErrorCallback;
		private String mUrl;
		private final long id;

		public DownloadImageTask(TwoGoBaseActivity activity, ImageView imageView, Integer reqWidth, Integer reqHeight,
				ImageDownloadCallback successCallback, Runnable errorCallback) {
			mActivity = activity;
			mImageView = imageView;
			mReqHeight = reqHeight;
			mReqWidth = reqWidth;
			mSuccessCallback = successCallback;
			mErrorCallback = errorCallback;
			id = serverTaskID.getAndIncrement();
			if (SERVER_TASK_STARTED_RUNABLE != null) {
				SERVER_TASK_STARTED_RUNABLE.run(id);
			}
		}

		@Override
		protected DrawableContainer doInBackground(String... urls) {
			DrawableContainer bitmap = null;
			// Errors are logged and produce null, which leads to the error callback.
			try {
				if ((urls != null) && (urls.length > 0)) {
					mUrl = urls[0];
					DataAccessor dataAccessor = getDataAccessor();
					bitmap = dataAccessor.downloadImage(mUrl, null);
				}
			} catch (Exception e) {
				Logger.e(getClass(), "Error while downloading image.", e);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(DrawableContainer bitmap) {
			if (SERVER_TASK_FINISHED_RUNABLE != null) {
				SERVER_TASK_FINISHED_RUNABLE.run(id);
			}
			// Stored under the URL as given, then read back at the requested size before it
			// reaches the view.
			ImageCache.storeImage(mUrl, bitmap);
			bitmap = ImageCache.getImage(mUrl, mReqWidth, mReqHeight);
			mActivity.addImage(bitmap, (Integer) null);
			Drawable drawable = null;
			if (bitmap != null) {
				drawable = bitmap.getDrawable();
			}

			// Only a bitmap drawable counts as success; anything else, null included, runs the
			// error callback.
			if (drawable instanceof BitmapDrawable) {
				if (mImageView != null) {
					mImageView.setImageBitmap(((BitmapDrawable) drawable).getBitmap());
				}
				if (mSuccessCallback != null) {
					mSuccessCallback.onImageDownloaded(bitmap);
				}
			} else {
				if (mErrorCallback != null) {
					mErrorCallback.run();
				}
			}
		}
	}
	/**
	 * Its constructor runs on the calling thread: start hook, update timestamp for updates, and
	 * network check with toast. In the background the callback's response object is filled by the
	 * accessor, with failures recorded in its error code; on the UI thread the finish hook and the
	 * callback follow.
	 */
	public class ServerTask extends AsyncTask<Object, Void, ModelResponse> {
		private final DataAccessor.OnServerTaskCompleted callback;
		private final DataAccessor dataAccessor;
		private final long id;
		private final String service;
		private final String method;
		private final Map<String, String[]> templates;
		private final boolean authenticationRequired;
		private final boolean networkAvailable;
		private final String callStack;

		public ServerTask(DataAccessor.OnServerTaskCompleted callback, long id, String service, String method, Map<String, String[]> templates,
				DataAccessor.AuthenticationRequired authenticationRequired, DataAccessor.IsUpdate isUpdate) {
			// Uses this provider's accessor, creating it if needed.
			this(getDataAccessor(), callback, id, service, method, templates, authenticationRequired, isUpdate);
		}

		public ServerTask(DataAccessor dataAccessor, DataAccessor.OnServerTaskCompleted callback, long id, String service, String method, Map<String, String[]> templates,
				DataAccessor.AuthenticationRequired authenticationRequired, DataAccessor.IsUpdate isUpdate) {
			if (SERVER_TASK_STARTED_RUNABLE != null) {
				SERVER_TASK_STARTED_RUNABLE.run(id);
			}
			// Any update request makes a running loadModel discard its result and stops the day
			// view refresh.
			if (DataAccessor.IsUpdate.TRUE == isUpdate) {
				mLastUpdateTriggeredTimestamp = System.currentTimeMillis();
				DayViewActivity.cancelRefresh();
			}
			this.callback = callback;
			this.id = id;
			this.service = service;
			this.method = method;
			this.templates = templates;
			this.authenticationRequired = (DataAccessor.AuthenticationRequired.TRUE == authenticationRequired);
			// Network is checked once, when the task is created, not when it runs.
			this.networkAvailable = testForAvailability(mContext, REQUIRES_NETWORK);
			this.callStack = Misc.getCallstackIfInTest("ServerTask call stack: " + service + "." + method + "()");
			this.dataAccessor = dataAccessor;
		}

		@Override
		protected ModelResponse doInBackground(Object... params) {
			ModelResponse result = null;

			// Without network an error response is produced and the callback's own response object
			// is not touched.
			if (networkAvailable == false) {
				result = new ModelErrorResponse(DataAccessor.ErrorCode.APP_NETWORK, null);

			} else {
				if (callback != null) {
					result = callback.getResponse();
					// A callback that returns no response object ends the task with an exception
					// naming the service and method.
					if (result == null) {
						throw new RuntimeException("Response for " + service + "." + method + "()\" cannot be null.\n" + callStack);
					}
				} else {
					// Without a callback a placeholder response absorbs the result.
					result = new ModelSkipResultResponse();
				}
				try {

					// A single JSON object is passed as is, except for batch calls; anything else is wrapped in an array.
					Object argsObject = null;
					// A single JSON object is sent as is, e.g. the Community.post parameters; a
					// Batch.execute call's JSON objects are wrapped into one array; other values,
					// e.g. a car id, become a one-element array.
					if ((params != null) && (params.length == 1) && (params[0] instanceof JSONObject) && !"Batch".equals(service) && !"execute".equals(method)) {
						argsObject = params[0];
					} else {
						argsObject = JSONHelper.getJSONArray(params);
					}

					dataAccessor.makeRequest(id, authenticationRequired, 0, false, service, method, templates, argsObject, result, null, callStack);
				} catch (DataAccessorException daex) {
					Logger.d(ServerTask.class, "Error while executing backround task: " + service + "." + method + "()\n" + callStack);
					Logger.d(ServerTask.class, "Error while executing backround task: " + service + "." + method + "()", daex);
					// Only accessor failures become an error code here; other runtime exceptions
					// propagate.
					result.errorCode = daex.getErrorCode();
				}
			}
			return result;
		}

		@Override
		protected void onCancelled() {
			Logger.d(getClass(), "ServerTask cancelled: " + service + "." + method + "()");
		}

		public void processServerResult(ModelResponse result) {
			// Errors are logged, and the callback runs whether or not the call succeeded.
			if (result.errorCode != DataAccessor.ErrorCode.APP_NONE) {
				Logger.e(getClass(), "ServerTask error: " + result.getError());
			}
			if (callback != null) {
				callback.onServerTaskCompleted();
			}
		}

		@Override
		protected void onPostExecute(ModelResponse result) {
			Logger.d(getClass(), "ServerTask completed: " + service + "." + method + "()");
			if (SERVER_TASK_FINISHED_RUNABLE != null) {
				SERVER_TASK_FINISHED_RUNABLE.run(id);
			}

			processServerResult(result);
		}
	}
	/**
	 * Uploads a user or car picture to a URL built from the URL-encoded logged-in user name and,
	 * for cars, the car id. On success it sets the image URL on the model's user or car, caches
	 * the bitmap and broadcasts STORE without saving to disk; failures set APP_DATA.
	 */
	public class UploadImageTask extends AsyncTask<Void, Void, ModelResponse> {
		private final DataAccessor.OnServerTaskCompleted callback;
		private final long id;
		private final Bitmap img;
		private final ModelUser user;
		private final ModelCar car;

		public UploadImageTask(DataAccessor.OnServerTaskCompleted onServerResponse, ModelCar car, Bitmap img) {
			callback = onServerResponse;
			this.img = img;
			this.id = serverTaskID.getAndIncrement();
			this.user = null;
			this.car = car;
			if (SERVER_TASK_STARTED_RUNABLE != null) {
				SERVER_TASK_STARTED_RUNABLE.run(id);
			}
		}

		public UploadImageTask(DataAccessor.OnServerTaskCompleted onServerResponse, ModelUser user, Bitmap img) {
			callback = onServerResponse;
			this.img = img;
			this.id = serverTaskID.getAndIncrement();
			this.user = user;
			this.car = null;
			if (SERVER_TASK_STARTED_RUNABLE != null) {
				SERVER_TASK_STARTED_RUNABLE.run(id);
			}
		}

		@Override
		protected ModelResponse doInBackground(Void... params) {
			// The callback must not be null; its response object carries the error code back.
			ModelResponse result = callback.getResponse();
			try {
				String imageURL = null;

				if (user != null) {
					imageURL = C.ENVIRONMENT.twoGoBinaryRPCURL + "UserImage?logonName=" + URLEncoder.encode(AppGlobal._security.getTwoGoUsername(), "UTF-8");
				} else if (car != null) {
					imageURL = C.ENVIRONMENT.twoGoBinaryRPCURL + "CarImage?logonName=" + URLEncoder.encode(AppGlobal._security.getTwoGoUsername(), "UTF-8")
							+ "&carId=" + car.id;
				} else {
					// A task with neither user nor car ends with APP_DATA via the catch below.
					throw new IllegalArgumentException("Missing object");
				}

				if (user != null) {
					if (getDataAccessor().uploadImage(imageURL, img, null)) {
						Model model = getModel();
						ModelUser modelUser = model.getUser();
						modelUser.imageURL = imageURL;
						addImageToCache(imageURL, new DrawableContainer(mContext, imageURL, img));
						notifiyStoredListeners(model);
					} else {
						result.errorCode = DataAccessor.ErrorCode.APP_DATA;
					}
				} else {
					if (car != null) {
						if (getDataAccessor().uploadImage(imageURL, img, null)) {
							Model model = getModel();
							// The model's own car entry gets the new URL; a car unknown to the
							// model is only cached.
							ModelCar modelCar = findCarById(car.id, false);
							if (modelCar != null) {
								modelCar.imageURL = imageURL;
							}
							addImageToCache(imageURL, new DrawableContainer(mContext, imageURL, img));
							notifiyStoredListeners(model);
						} else {
							result.errorCode = DataAccessor.ErrorCode.APP_DATA;
						}
					}
				}
			} catch (Exception ex) {
				Logger.e(getClass(), "Error while uploading image.", ex);
				result.errorCode = DataAccessor.ErrorCode.APP_DATA;
			}
			return result;
		}

		@Override
		protected void onCancelled() {
			Logger.d(getClass(), "UploadImageTask cancelled");
		}

		@Override
		protected void onPostExecute(ModelResponse result) {
			Logger.d(getClass(), "UploadImageTask complete");
			if (SERVER_TASK_FINISHED_RUNABLE != null) {
				SERVER_TASK_FINISHED_RUNABLE.run(id);
			}
			if (callback != null) {
				callback.onServerTaskCompleted();
			}
		}
	}

	/**
	 * Steps the progress value from start to end, each step after animation time divided by the
	 * number of steps, and does nothing without a listener. Example: 30,000 ms over 0–99 gives
	 * 30000 / 99 = 303 ms per step.
	 */
	private class ProgressBarAnimator implements Runnable {
		private final long mTimeInterval;

		private final ProgressListener mListener;
		private final String mText;
		private final int mEndValue;
		private int mProgress;
		private boolean mCanceled;

		private ProgressBarAnimator(int startValue, int endValue, long animationMilliSeconds, ProgressListener listener, String text) {
			mProgress = startValue;
			mTimeInterval = animationMilliSeconds / (endValue - startValue);
			mListener = listener;
			mText = text;
			mEndValue = endValue;
			mCanceled = false;
		}

		public void cancel() {
			mCanceled = true;
		}

		/**
		 * Stops the loop, reports every value after the current one up to end − 1, then 100 with
		 * the done text, and pauses half a second on the calling thread.
		 */
		public void finish() {
			try {
				cancel();
				if (mListener != null) {
					for (int i = (mProgress + 1); i < mEndValue; i++) {
						mListener.setProgress(i, mText);
					}
					mListener.setProgress(100, mContext.getString(R.string.dayview_loading_done));
					Thread.sleep(500);
				}
			} catch (InterruptedException irex) {
				Logger.d(getClass(), "Progreass bar animation interrupted.", irex);
			}
		}

		@Override
		public void run() {
			if (mListener != null) {
				while ((mProgress < mEndValue) && !mCanceled) {
					try {
						Thread.sleep(mTimeInterval);
						// Checked again after the sleep, so no value is reported once finish has
						// started.
						if (mCanceled == false) {
							mListener.setProgress(mProgress, mText);
						}
					} catch (InterruptedException irex) {
						Logger.d(getClass(), "Progreass bar animation interrupted.", irex);
					} finally {
						// Advances even after an interrupt, so the loop always ends by the end
						// value.
						mProgress++;
					}
				}
			}
		}
	}
}
