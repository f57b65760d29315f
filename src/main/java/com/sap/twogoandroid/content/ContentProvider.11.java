package com.sap.twogoandroid.content;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;
import com.sap.android.util.logging.Logger;
import com.sap.android.util.os.ImageCache;
import com.sap.android.util.thread.ProgressListener;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.activities.DayViewActivity;
import com.sap.twogoandroid.activities.TwoGoBaseActivity;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.DrawableContainer;
import com.sap.twogoandroid.misc.InfoToStop;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.misc.Security;
import com.sap.twogoandroid.misc.TwoGoPreferences;
import com.sap.twogoandroid.model.Model;
import com.sap.twogoandroid.model.ModelCampaignContent;
import com.sap.twogoandroid.model.ModelCar;
import com.sap.twogoandroid.model.ModelErrorResponse;
import com.sap.twogoandroid.model.ModelInfoToStop;
import com.sap.twogoandroid.model.ModelNativeResponse;
import com.sap.twogoandroid.model.ModelObjectResponse;
import com.sap.twogoandroid.model.ModelPOI;
import com.sap.twogoandroid.model.ModelResponse;
import com.sap.twogoandroid.model.ModelRideIntent;
import com.sap.twogoandroid.model.ModelSite;
import com.sap.twogoandroid.model.ModelSkipResultResponse;
import com.sap.twogoandroid.model.ModelTrip;
import com.sap.twogoandroid.model.ModelUser;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import me.leolin.shortcutbadger.ShortcutBadger;
import org.json.JSONObject;

public class ContentProvider {
	/**
	 * Static hooks shared by every instance. Ids come from both serverRequestID and serverTaskID,
	 * which both start at 1, so the same id value can occur twice.
	 */
	static private ServerTaskRunnable SERVER_TASK_STARTED_RUNABLE;
	static private ServerTaskRunnable SERVER_TASK_FINISHED_RUNABLE;

	private AtomicLong serverRequestID = new AtomicLong(1);
	private AtomicLong serverTaskID = new AtomicLong(1);

	protected final Context mContext;

	private Model mModel;

	private long mLastUpdateTriggeredTimestamp = 0;

	public enum ModelUpdate {
		LOAD,
		STORE,
	};

	public interface OnMapTileDownloadedCallback {
		void onMapTileDownloaded(DrawableContainer image);
	}

	public interface OnMapRouteDownloadedCallback {
		void onMapRouteDownloaded(DrawableContainer image);
	}

	public interface ImageDownloadCallback {
		void onImageDownloaded(DrawableContainer image);
	}

	public interface RedirectCallback {
		void onRedirect(String redirectURL);
	}

	public synchronized ModelSite findSiteByName(String siteName) {
		Model model = getModel();
		if (model != null) {
			for (ModelSite site : model.sites) {
				// siteName must not be null. The match ignores case, and the first match wins.
				if (siteName.equalsIgnoreCase(site.name)) {
					return site;
				}
			}
		}
		return null;
	}

	/**
	 * Clears the in-memory model, the cached model, all cached images and the launcher badge.
	 */
	public synchronized void deleteModel() {
		mModel = null;
		AppGlobal._security.setCachedModel(null);
		ImageCache.cleanupImages(null);
		ShortcutBadger.removeCount(mContext);
	}

	/**
	 * Always returns a new list, empty when there is no model or inbox.
	 */
	public List<ModelCampaignContent> getUnreadInboxItems() {
		List<ModelCampaignContent> inbox = new ArrayList<ModelCampaignContent>();
		Model model = getModel();
		if (model != null) {
			if (model.inbox != null) {
				for (ModelCampaignContent itm : model.inbox) {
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
			// An intent in progress is returned at once, the first one in list order. Otherwise
			// the one with the nearest future start wins, and ties keep the earlier entry.
			// Finished intents are ignored, and null means none. With now = 1000, starts at 1500
			// and 1200 pick the 1200 one.
			for (ModelRideIntent intent : model.intents) {
				// Matched intents are timed by their trip. Unmatched ones use their own departure
				// and arrival window.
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

		// Does nothing unless both home and work POIs exist.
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
							// The success callback runs only when the server answers without error
							// and with a result. Failures are silent.
							if (infoToStopResponse.errorCode == DataAccessor.ErrorCode.APP_NONE && infoToStopResponse.result != null) {
								int timeInSeconds = infoToStopResponse.result.durationInSeconds;
								setTimeBetweenHomeAndWork(timeInSeconds);

								if (successCallback != null) {
									successCallback.run();
								}
							}
						}
					});
			// Sets a first estimate immediately from the returned info, converting minutes to
			// seconds (25 min gives 1500 s). The server result later overwrites it in seconds.
			setTimeBetweenHomeAndWork(info.timeToDestInMin * 60);
		}
	}

	public void checkForUpdate() {
		Security security = AppGlobal._security;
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
							// The server answer is parsed as a time. Parse failures are logged and
							// leave the stored value unchanged.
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
			// Reports finished before the result is handled, so the hook fires even when the error
			// callback runs.
			if (SERVER_TASK_FINISHED_RUNABLE != null) {
				SERVER_TASK_FINISHED_RUNABLE.run(id);
			}
			// The downloaded image is stored under its URL, then read back at the requested size.
			// On failure both the image and mUrl may be null.
			ImageCache.storeImage(mUrl, bitmap);
			bitmap = ImageCache.getImage(mUrl, mReqWidth, mReqHeight);
			mActivity.addImage(bitmap, (Integer) null);
			Drawable drawable = null;
			if (bitmap != null) {
				drawable = bitmap.getDrawable();
			}

			// Success requires a BitmapDrawable. Anything else, including a failed download, goes
			// to the error callback.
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

	private class RedirectTask extends AsyncTask<String, Void, String> {
		private final DataAccessor.AuthenticationRequired mRequiresAuthentication;
		private final RedirectCallback mRedirectCallback;

		public RedirectTask(DataAccessor.AuthenticationRequired requiresAutentication, RedirectCallback redirectCallback) {
			mRequiresAuthentication = requiresAutentication;
			mRedirectCallback = redirectCallback;
		}

		@Override
		protected String doInBackground(String... urls) {
			DataAccessor dataAccessor = getDataAccessor();
			// At least one URL must be passed to execute.
			String url = urls[0];
			url = dataAccessor.getRedirectURL(mRequiresAuthentication, url);
			return url;
		}

		@Override
		protected void onPostExecute(String url) {
			if (mRedirectCallback != null) {
				mRedirectCallback.onRedirect(url);
			}
		}
	}

	public interface ServerTaskRunnable {
		public void run(long id);
	}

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
			this(getDataAccessor(), callback, id, service, method, templates, authenticationRequired, isUpdate);
		}

		public ServerTask(DataAccessor dataAccessor, DataAccessor.OnServerTaskCompleted callback, long id, String service, String method, Map<String, String[]> templates,
				DataAccessor.AuthenticationRequired authenticationRequired, DataAccessor.IsUpdate isUpdate) {
			if (SERVER_TASK_STARTED_RUNABLE != null) {
				SERVER_TASK_STARTED_RUNABLE.run(id);
			}
			// Update calls record their trigger time and cancel the day view refresh at
			// construction, even if execute is never called.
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
			// Network availability is sampled once, when the task is constructed, not when it
			// runs.
			this.networkAvailable = testForAvailability(mContext, 2);
			this.callStack = Misc.getCallstackIfInTest("ServerTask call stack: " + service + "." + method + "()");
			this.dataAccessor = dataAccessor;
		}

		@Override
		protected ModelResponse doInBackground(Object... params) {
			ModelResponse result = null;

			if (networkAvailable == false) {
				result = new ModelErrorResponse(DataAccessor.ErrorCode.APP_NETWORK, null);

			} else {
				if (callback != null) {
					result = callback.getResponse();
					// The callback must always return a response object, because the request
					// writes its result into it. Null fails the background thread with the call
					// stack attached.
					if (result == null) {
						throw new RuntimeException("Response for " + service + "." + method + "()\" cannot be null.\n" + callStack);
					}
				} else {
					result = new ModelSkipResultResponse();
				}
				try {

					// A single JSON object is passed as is, except for batch calls; anything else is wrapped in an array.
					Object argsObject = null;
					if ((params != null) && (params.length == 1) && (params[0] instanceof JSONObject) && !"Batch".equals(service) && !"execute".equals(method)) {
						argsObject = params[0];
					} else {
						argsObject = JSONHelper.getJSONArray(params);
					}

					dataAccessor.makeRequest(id, authenticationRequired, 0, false, service, method, templates, argsObject, result, null, callStack);
				} catch (DataAccessorException daex) {
					Logger.d(ServerTask.class, "Error while executing backround task: " + service + "." + method + "()\n" + callStack);
					Logger.d(ServerTask.class, "Error while executing backround task: " + service + "." + method + "()", daex);
					// The error code is written into the callback's own response object, so the
					// callback sees it through its own reference to that object, not through the
					// return value.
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
			// The callback runs on errors too. Each callback checks errorCode itself.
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
			// A cancelled AsyncTask skips onPostExecute, so a cancelled task never reports
			// finished to this hook.
			if (SERVER_TASK_FINISHED_RUNABLE != null) {
				SERVER_TASK_FINISHED_RUNABLE.run(id);
			}

			processServerResult(result);
		}
	}

	public interface OnLoginDoneCallback {
		void onLoginDone(Exception error);
	}

	public class LoginTask extends AsyncTask<Void, Void, Exception> {
		private final String username;
		private final char[] password;
		private final OnLoginDoneCallback callback;

		private LoginTask(String username, char[] password, OnLoginDoneCallback callback) {
			this.username = username;
			this.password = password;
			this.callback = callback;
		}

		@Override
		protected Exception doInBackground(Void... params) {
			Exception loginResult = login(username, password);
			return loginResult;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Exception error) {
			Logger.d(getClass(), "LoginTask complete");
			// The callback must be non-null. A cancelled login never calls it.
			callback.onLoginDone(error);
		}
	}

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
			// The callback must be non-null here, despite the null check in onPostExecute.
			ModelResponse result = callback.getResponse();
			try {
				String imageURL = null;

				// Exactly one of user or car is set by the constructors. The URL is always built
				// from the logged-in username, not from the passed user.
				if (user != null) {
					imageURL = C.ENVIRONMENT.twoGoBinaryRPCURL + "UserImage?logonName=" + URLEncoder.encode(AppGlobal._security.getTwoGoUsername(), "UTF-8");
				} else if (car != null) {
					imageURL = C.ENVIRONMENT.twoGoBinaryRPCURL + "CarImage?logonName=" + URLEncoder.encode(AppGlobal._security.getTwoGoUsername(), "UTF-8")
							+ "&carId=" + car.id;
				} else {
					// Caught below and reported as APP_DATA.
					throw new IllegalArgumentException("Missing object");
				}

				if (user != null) {
					if (getDataAccessor().uploadImage(imageURL, img, null)) {
						Model model = getModel();
						// Updates the model's current user, not the user object passed in. This
						// runs on the background thread, as does the listener notification.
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
							// If the car is no longer in the model, the cache and listeners are
							// still updated.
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

	private class ProgressBarAnimator implements Runnable {
		private final long mTimeInterval;

		private final ProgressListener mListener;
		private final String mText;
		private final int mEndValue;
		private int mProgress;
		private boolean mCanceled;

		private ProgressBarAnimator(int startValue, int endValue, long animationMilliSeconds, ProgressListener listener, String text) {
			mProgress = startValue;
			// Requires endValue greater than startValue: equal values divide by zero, and a
			// negative interval makes Thread.sleep throw. Integer division, e.g. 3000 ms over 20
			// to 80 gives 50 ms per step.
			mTimeInterval = animationMilliSeconds / (endValue - startValue);
			mListener = listener;
			mText = text;
			mEndValue = endValue;
			mCanceled = false;
		}

		public void cancel() {
			mCanceled = true;
		}

		public void finish() {
			try {
				cancel();
				if (mListener != null) {
					// Fills the steps after the current one up to mEndValue - 1, then always jumps
					// to 100, whatever mEndValue was. The caller then blocks for 500 ms.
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
						// Checked again after the sleep so a cancel during the wait produces no
						// further update.
						if (mCanceled == false) {
							mListener.setProgress(mProgress, mText);
						}
					} catch (InterruptedException irex) {
						Logger.d(getClass(), "Progreass bar animation interrupted.", irex);
					} finally {
						// Incremented in finally so an interrupted sleep still advances the step
						// and the loop cannot spin forever.
						mProgress++;
					}
				}
			}
		}
	}

	public interface OnLocation {
		public void onLocationPicked(ModelPOI newLocation);

		public void onCancel();
	}
}
