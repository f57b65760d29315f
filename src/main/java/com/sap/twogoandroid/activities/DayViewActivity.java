/*
 * Shows the signed-in user's own and posted ride intents as a list grouped by day, and acts as the
 * hub that starts the other screens. onCreate and onNewIntent copy launch extras into pending
 * fields, and onResume decides whether to reload the model through the single static
 * ModelRetrievalTask or to act on the cached one. A successful load reaches onModelRetrieved,
 * which rebuilds the list through updateListAdapter and calls updateViews; each handler there
 * consumes and clears its own pending field. The activity shares RETRIEVAL_TASK, the two
 * scroll-on-resume timestamps and the ride-creation backup in AppGlobal._security with its other
 * instances and with the screens it opens. Delete, terms-of-use, connection and location-sharing
 * dialogs and the overlay tutorials are driven from dialog, layout and lifecycle callbacks.
 */
package com.sap.twogoandroid.activities;

import android.accounts.NetworkErrorException;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.ListView;

import com.sap.android.util.io.Serializer;
import com.sap.android.util.logging.Logger;
import com.sap.android.util.misc.CalendarUtil;
import com.sap.android.util.os.Network;
import com.sap.android.util.os.SystemUtil;
import com.sap.android.util.os.ToastManager;
import com.sap.android.util.thread.AbstractProgressListener;
import com.sap.android.util.ui.RetrievalTask;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.content.DataAccessorException;
import com.sap.twogoandroid.drawable.DayBackgroundDrawable;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.CreateRideState;
import com.sap.twogoandroid.misc.Localization;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.misc.TwoGoPreferences;
import com.sap.twogoandroid.model.Model;
import com.sap.twogoandroid.model.ModelAgreement;
import com.sap.twogoandroid.model.ModelCampaignContent;
import com.sap.twogoandroid.model.ModelCar;
import com.sap.twogoandroid.model.ModelCommunity;
import com.sap.twogoandroid.model.ModelIntentSequence;
import com.sap.twogoandroid.model.ModelLocation;
import com.sap.twogoandroid.model.ModelNativeResponse;
import com.sap.twogoandroid.model.ModelObjectArrayResponse;
import com.sap.twogoandroid.model.ModelObjectResponse;
import com.sap.twogoandroid.model.ModelPOI;
import com.sap.twogoandroid.model.ModelRide;
import com.sap.twogoandroid.model.ModelRideIntent;
import com.sap.twogoandroid.model.ModelUser;
import com.sap.twogoandroid.model.ModelUserPreferences;
import com.sap.twogoandroid.widget.RideIntentListAdapter;
import com.sap.twogoandroid.widget.TwoGoActionBar;
import com.sap.twogoandroid.widget.TwoGoButtonBar;
import com.sap.twogoandroid.widget.TwoGoDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * List-based activity: setListAdapter and getListView come from TwoGoBaseActivity, which also
 * supplies mActionBar, mButtonBar, mThis, the spinner and dialog helpers used throughout.
 */
public class DayViewActivity extends TwoGoBaseActivity {
	private static final String DIALOG_ARG_MSG = "msg";
	private static final String DIALOG_ARG_NAVIGATE_TO_STORE = "navigateToStore";
	private static final int DIALOG_TOU = 0;
	private static final int DIALOG_CONNECTION_PROBLEM = 2;
	private static final int DIALOG_SHARE_LOCATION = 3;
	public static final String DIALOG_DELETE_INTENT_ID = "intentId";
	public static final int DIALOG_DELETE_ROUNDTRIP = 1;
	public static final int DIALOG_DELETE_SERIES = 4;
	public static final int DIALOG_DELETE_ROUNDTRIP_SERIES = 5;
	public static final int DIALOG_DELETE_SINGLETRIP = 6;
	public static final int DIALOG_DELETE_POOLCAR = 7;
	public static final int RIDE_SETTINGS_UPDATED = 2;
	public static final String REFRESH_DATA_ACTION = "com.sap.twogoandroid.ACTION_REFRESH_DATA";
	public static final String EXTRA_RIDE_CREATE_STATE = "EXTRA_RIDE_CREATE_STATE";
	public static final String EXTRA_FROM_LOGIN = "fromLogin";
	public static final String EXTRA_FROM_LOGIN_COMMUNITY_JOIN_TOKEN = "fromLoginCommunityJoinToken";
	public static final String EXTRA_SHOW_TOU_DIALOG = "showTOUDialog";
	public static final String EXTRA_FROM_LOGIN_INTENT_ID = "fromLoginIntentId";
	public static final String EXTRA_FROM_LOGIN_INTENT_ID_FOR_LOCATION_SHARING = "fromLoginIntentIdForLocationSharing";
	public static final String EXTRA_FROM_LOGIN_RIDE_ID = "fromLoginRideId";
	public static final String EXTRA_FROM_LOGIN_NAVIGATE_TO_INBOX = "navigateToInbox";
	public static final String EXTRA_FROM_LOGIN_CREATE_STATE = "fromLoginCreateState";
	public static final String EXTRA_FROM_LOGIN_CAMPAIGN_CONTENT = "fromLoginCampaignContent";
	public static final String EXTRA_FROM_LOGIN_COORDINATES = "fromLoginCoordinates";
	public static final String EXTRA_FROM_LOGIN_ADDRESS = "fromLoginAddress";
	public static final String EXTRA_START_RIDE_CREATION_USE_CHAT_WIZARD = "startRideCreationUseChatWizard";
	public static final String EXTRA_RIDE_INTENT_ID = "rideIntentId";
	public static final String EXTRA_INTENT_STARTED_FROM_OTHER_APP = "startedFromOtherApp";
	public static final TwoGoActionBar.Icon TODAY = TwoGoActionBar.Icon.Icon0;
	public static final TwoGoActionBar.Icon SYNCHRONIZE = TwoGoActionBar.Icon.Icon1;
	public static final TwoGoActionBar.Icon SETTINGS = TwoGoActionBar.Icon.Icon3;
	/**
	 * Filled in the static initializer with three codes; onException still shows an alert for
	 * these even when a task was created with ignoreErrors set.
	 */
	private static final Set<DataAccessor.ErrorCode> NOT_IGNORABLE_ERRORS = new HashSet<>();
	/**
	 * The one model load that may run at a time, shared by all instances. createModelRetrievalTask
	 * cancels any previous task before storing a new one, and onCancel, onPostExecute and
	 * cancelRefresh reset it to null, so null means idle.
	 */
	private static ModelRetrievalTask RETRIEVAL_TASK = null;
	public static final int INTENT_CRUD = 0;

	private RideIntentListAdapter mAdapter;
	private ContentProvider mCP;
	private Handler mHandler;
	private BroadcastReceiver mRefreshBroadcastReceiver;
	/**
	 * True from the moment the terms-of-use dialog is built until one of its buttons is pressed;
	 * doRetrieval cancels itself while it is true, so no model is loaded before the new terms are
	 * answered.
	 */
	private boolean mTOUDialogOpened = false;
	/**
	 * Static scroll targets set before leaving for another screen; onResume passes them to
	 * updateListAdapter once and then resets both, so they apply to a single return only.
	 */
	private static Long scrollToTimeOnResume;
	private static Long scrollToIntentOnResume;
	private boolean mStartedFromOtherApp = false;
	private boolean mCampaignDisplayed = false;
	/**
	 * The fields from here to addressForNewPOI are pending launch requests; handleNewIntent fills
	 * them and the handlers called by updateViews null each one when they act on it.
	 */
	private Boolean navigateToInbox = null;
	private Long intentIdToShow = null;
	private String communityJoinToken = null;
	private Long intentIdToShowForLocationSharing = null;
	private Long rideIdToShow = null;
	private CreateRideState createRideStateFromURL = null;
	private ModelCampaignContent campaignContentFromURL = null;
	private double[] coordinatesForNewPOI = null;
	private String addressForNewPOI = null;
	/**
	 * True while a dialog prepared in onPrepareDialog is visible; startTutorial and delayed
	 * tutorials do nothing while it is set.
	 */
	private boolean activityStarted = false;
	/**
	 * Tutorial ids already scheduled by startIntentDelayed in this instance, so each id is
	 * scheduled at most once, even if its first scheduled run finds the screen busy and starts
	 * nothing.
	 */
	private Set<C.Tutorial> triggeredTutorials = new HashSet<>();
	private BroadcastReceiver mConnectivityReceiver = null;
	private boolean mCalledFromLogin = false;
	/**
	 * Visible list row used as the anchor for the Copy tutorial; the scroll listener clears it on
	 * any scroll movement because the row's screen position would no longer match.
	 */
	private View mRideIntentContainer = null;
	/**
	 * Location-sharing prompt loop: onResume posts this after 5 seconds, and while no ride
	 * qualifies it re-posts itself every 30 seconds. The loop ends once the dialog opens, the
	 * activity is paused or a sharing choice has been stored.
	 */
	private Runnable mLocationSharing = new Runnable() {
		@Override
		public void run() {
			if (!DayViewActivity.this.isPaused() && !Misc.getShareLocationSet()) {
				ModelRide ride = DayViewActivity.this.mCP.findRideToShareLocation();
				if (ride != null && ride.isTimeOkToShareOwnLocation()) {
					try {
						DayViewActivity.this.showTwoGoDialog(DIALOG_SHARE_LOCATION);
					} catch (Exception e) {
						Logger.d(getClass(), "Cannot open share location dialog.", e);
					}
				} else {
					DayViewActivity.this.mHandler.postDelayed(DayViewActivity.this.mLocationSharing, 30000L);
				}
			}

		}
	};
	/**
	 * Both day background drawables are built in the constructor; they use the same bright color
	 * and differ only in the second color, medium versus primary.
	 */
	public final Drawable normalDayBackgroundDrawable;
	public final Drawable highlightDayBackgroundDrawable;

	/**
	 * Without a content provider the activity shows an alert and finishes before any view,
	 * receiver or adapter is set up; onDestroy allows for the receiver never having been
	 * registered.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d(this.getClass(), "onCreate");
		this.mCP = AppGlobal._contentProvider;
		if (this.mCP == null) {
			AlertActivity.showAlert(this.mThis, "Error", null, "I could not initialize a content provider.");
			ActivityHelper.finish(this);
		} else {
			this.setContentView(R.layout.day_view);
			this.mButtonBar = this.createButtonBar();
			Intent intent = this.getIntent();
			// Launch extras are read before the adapter exists; this may open the ride-creation
			// screen at once, but list filling waits for the updateListAdapter call at the end.
			this.handleNewIntent(intent);
			this.mHandler = new Handler();
			this.mAdapter = new RideIntentListAdapter(this);
			this.setListAdapter(this.mAdapter);
			ListView lv = this.getListView();
			lv.setItemsCanFocus(true);
			// Any non-idle scroll state drops the Copy tutorial anchor; onLayoutChanged picks a
			// fresh visible row on a later layout pass.
			lv.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (scrollState != SCROLL_STATE_IDLE) {
						DayViewActivity.this.mRideIntentContainer = null;
					}

				}

				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});
			View rootLayout = this.findViewById(R.id.dayview_root_layout);
			// Runs on every layout pass of the root view, so tutorial placement is re-evaluated
			// whenever views move or appear.
			rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					DayViewActivity.this.onLayoutChanged();
				}
			});
			// The Intro tutorial is marked as shown here, so getNextTutorial already returns the
			// next one when the layout callbacks run.
			if (C.Tutorial.Intro.equals(Misc.getNextTutorial())) {
				Misc.setLastShownTutorial(C.Tutorial.Intro);
			}

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.sap.twogoandroid.ACTION_REFRESH_DATA");
			// Rebuilds the list, without clearing the creation backup or scrolling, whenever a
			// model-update broadcast arrives; the work is moved to the UI thread because it
			// touches the adapter.
			this.mRefreshBroadcastReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					DayViewActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							DayViewActivity.this.updateListAdapter(false, null, null, false);
						}
					});
				}
			};
			// Registered with a broadcast permission, so only senders holding that permission
			// reach this receiver; onDestroy unregisters it.
			this.registerReceiver(this.mRefreshBroadcastReceiver, intentFilter, "com.sap.twogoandroid.permission.MODEL_UPDATE_NOTIFICATION", null);
			// restoreScrollStateForUpdate is true with no time, so one second after filling,
			// scrollToTime(null) moves the list to today.
			this.updateListAdapter(false, null, null, true);
		}
	}

	/**
	 * Each extra is copied into its field and then removed from the intent, so the same request is
	 * not acted on again if the intent is read a second time. The -1 defaults are never used
	 * because hasExtra is checked first.
	 */
	private void handleNewIntent(Intent intent) {
		this.mCalledFromLogin = intent.getBooleanExtra("fromLogin", false);
		if (intent.hasExtra("navigateToInbox")) {
			this.navigateToInbox = Boolean.valueOf(intent.getBooleanExtra("navigateToInbox", false));
			intent.removeExtra("navigateToInbox");
		}

		if (intent.hasExtra("fromLoginIntentId")) {
			this.intentIdToShow = intent.getLongExtra("fromLoginIntentId", -1L);
			intent.removeExtra("fromLoginIntentId");
		}

		if (intent.hasExtra("fromLoginCommunityJoinToken")) {
			this.communityJoinToken = intent.getStringExtra("fromLoginCommunityJoinToken");
			intent.removeExtra("fromLoginCommunityJoinToken");
		}

		if (intent.hasExtra("fromLoginIntentIdForLocationSharing")) {
			this.intentIdToShowForLocationSharing = intent.getLongExtra("fromLoginIntentIdForLocationSharing", -1L);
			intent.removeExtra("fromLoginIntentIdForLocationSharing");
		}

		if (intent.hasExtra("fromLoginRideId")) {
			this.rideIdToShow = intent.getLongExtra("fromLoginRideId", -1L);
			intent.removeExtra("fromLoginRideId");
		}

		if (intent.hasExtra("fromLoginCreateState")) {
			// The creation state arrives as a byte array and is rebuilt with Serializer, while the
			// campaign content is a plain Serializable extra.
			this.createRideStateFromURL = (CreateRideState)Serializer.deserialize(intent.getByteArrayExtra("fromLoginCreateState"));
			intent.removeExtra("fromLoginCreateState");
		}

		if (intent.hasExtra("fromLoginCampaignContent")) {
			this.campaignContentFromURL = (ModelCampaignContent)intent.getSerializableExtra("fromLoginCampaignContent");
			intent.removeExtra("fromLoginCampaignContent");
		}

		if (intent.hasExtra("fromLoginCoordinates")) {
			this.coordinatesForNewPOI = intent.getDoubleArrayExtra("fromLoginCoordinates");
			intent.removeExtra("fromLoginCoordinates");
		}

		if (intent.hasExtra("fromLoginAddress")) {
			this.addressForNewPOI = intent.getStringExtra("fromLoginAddress");
			intent.removeExtra("fromLoginAddress");
		}

		this.mStartedFromOtherApp = intent.getBooleanExtra("startedFromOtherApp", false);
		// The action bar is rebuilt on every call, including calls from onNewIntent.
		this.initActionBar();
		// Unlike the other extras, this one is acted on immediately instead of waiting for a
		// model; useChatWizard defaults to true.
		if (intent.hasExtra("startRideCreationUseChatWizard")) {
			boolean useChatWizard = intent.getBooleanExtra("startRideCreationUseChatWizard", true);
			intent.removeExtra("startRideCreationUseChatWizard");
			this.startRideCreation(useChatWizard);
		}

	}

	/**
	 * Starts a load with a progress dialog that reports errors, but only when the provider reports
	 * the network as usable and no unfinished task exists; otherwise it just turns the refresh
	 * indicator off.
	 */
	private synchronized void refreshListView() {
		if (this.mCP.testForAvailability(this.mThis, ContentProvider.REQUIRES_NETWORK)) {
			if (RETRIEVAL_TASK == null || RETRIEVAL_TASK.mFinished) {
				this.createModelRetrievalTask(this, true, false, null);
			}
		} else {
			this.setRefreshing(false);
		}

	}

	private void setRefreshing(boolean refreshing) {
		this.mActionBar.setLoadingLeft(refreshing);
	}

	/**
	 * The ride intent id comes from the "intentId" argument and defaults to 0 when no arguments
	 * are given. For the terms and location-sharing cases, returning null means
	 * Activity.showDialog shows nothing.
	 */
	protected Dialog onCreateDialog(int id, Bundle args) {
		TwoGoDialog dialog = this.createDialog();
		long rideIntentId;
		if (args != null) {
			rideIntentId = args.getLong("intentId", 0L);
		} else {
			rideIntentId = 0L;
		}

		ModelRideIntent ri = this.mCP.findRideIntentById(Long.valueOf(rideIntentId));
		switch (id) {
		case DIALOG_TOU:
			// The terms text comes from mCP.newTOU and is rendered as HTML. Decline logs out.
			// Accept sends the acceptance and, on failure, alerts and logs out. On success it
			// clears newTOU, replaces the activity intent with a fresh one without the
			// showTOUDialog extra so onResume will not reopen the dialog, and reloads the model.
			final ModelAgreement tou = this.mCP.newTOU;
			if (tou != null) {
				dialog.init(id, false, true, new int[]{R.string.btn_decline, R.string.btn_accept});
				dialog.setTitle(R.string.dialog_title_terms_of_use);
				String htmlContent = tou.toHTML(this.mThis, AppGlobal.getLocale());
				dialog.setText(htmlContent, true, true);
				dialog.initListeners(null, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						DayViewActivity.this.mTOUDialogOpened = false;
						// Buttons report the string resource id of their label as whichButton,
						// which is why it is compared with R.string ids.
						if (whichButton == R.string.btn_accept) {
							DayViewActivity.this.changeSpinnerState(true);
							ContentProvider cp = AppGlobal._contentProvider;
							final ModelObjectResponse<ModelUser> userResponse = new ModelObjectResponse(ModelUser.class);
							cp.asyncAcceptNewTOU(tou.id, new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelUser>>() {
								public ModelObjectResponse<ModelUser> getResponse() {
									return userResponse;
								}

								public void onServerTaskCompleted() {
									DayViewActivity.this.changeSpinnerState(false);
									if (userResponse.errorCode != DataAccessor.ErrorCode.APP_NONE) {
										AlertActivity.showAlert(DayViewActivity.this.mThis, DayViewActivity.this.getString(R.string.alert_title), null, DayViewActivity.this.getString(R.string.alert_msg_accepting_new_tou_failed));
										ActivityHelper.logout(DayViewActivity.this.mThis, false);
									} else {
										DayViewActivity.this.mCP.newTOU = null;
										Intent intent = ActivityHelper.createIntent(DayViewActivity.this.mThis, DayViewActivity.class);
										DayViewActivity.this.setIntent(intent);
										DayViewActivity.this.refreshListView();
									}

								}
							});
						} else {
							ActivityHelper.logout(DayViewActivity.this.mThis);
						}

					}
				});
				this.mTOUDialogOpened = true;
			} else {
				dialog = null;
			}
			break;
		case DIALOG_DELETE_ROUNDTRIP:
			dialog.init(id, true, false, new int[]{R.string.btn_singleride, R.string.btn_roundtrip});
			dialog.setTitle(R.string.dialog_title_delete_ride);
			dialog.setText(this.getString(R.string.dialog_msg_delete_ride));
			break;
		case DIALOG_CONNECTION_PROBLEM:
			dialog.setTitle(R.string.alert_title);
			break;
		case DIALOG_SHARE_LOCATION:
			// Offered only while no sharing choice is stored and the network is up. "No" stores
			// false; "Yes" requests fine-location permission and stores true only when the
			// permission is granted.
			if (!Misc.getShareLocationSet() && Network.isAvailable(this.mThis)) {
				dialog.init(id, false, false, new int[]{R.string.text_no, R.string.text_yes});
				dialog.setTitle(R.string.dialog_title_location_sharing);
				dialog.setText(R.string.dialog_msg_location_sharing, R.string.privacy_statement_share_location);
				dialog.initListeners(null, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (whichButton == R.string.text_no) {
							Misc.setShareLocation(false);
						} else if (whichButton == R.string.text_yes) {
							String[] requestedPermissions = {"android.permission.ACCESS_FINE_LOCATION"};
							DayViewActivity.this.requestPermissions(DayViewActivity.this.mThis, null, new TwoGoBaseActivity.PermissionsRequestResponseHandler(requestedPermissions) {
								public void onPermissionsGranted() {
									Misc.setShareLocation(true);
								}
							});
						}

					}
				});
			} else {
				dialog = null;
			}
			break;
		case DIALOG_DELETE_SERIES:
			// A past occurrence of a recurring intent can only be deleted together with its whole
			// series, so the single-ride button is left out.
			if (ri.isInPast() && ri.recurringIntentId != null) {
				dialog.init(id, true, false, new int[]{R.string.btn_entire_series});
			} else {
				dialog.init(id, true, false, new int[]{R.string.btn_singleride, R.string.btn_entire_series});
			}

			dialog.setTitle(R.string.dialog_title_delete_ride);
			dialog.setText(this.getString(R.string.dialog_msg_delete_ride_series));
			break;
		case DIALOG_DELETE_ROUNDTRIP_SERIES:
			if (ri.isInPast() && ri.recurringIntentId != null) {
				dialog.init(id, true, false, new int[]{R.string.btn_entire_series});
			} else {
				dialog.init(id, true, false, new int[]{R.string.btn_singleride, R.string.btn_roundtrip, R.string.btn_entire_series});
			}

			dialog.setTitle(R.string.dialog_title_delete_ride);
			dialog.setText(this.getString(R.string.dialog_msg_delete_ride_roundtrip_series));
			break;
		case DIALOG_DELETE_SINGLETRIP:
			dialog.init(id, true, false, new int[]{R.string.btn_delete});
			dialog.setTitle(R.string.dialog_title_delete_ride);
			dialog.setText(this.getString(R.string.dialog_msg_delete_ride_single));
			break;
		case DIALOG_DELETE_POOLCAR:
			dialog.init(id, true, false, new int[]{R.string.btn_roundtrip});
			dialog.setTitle(R.string.dialog_title_delete_ride);
			dialog.setText(this.getString(R.string.dialog_msg_delete_ride_single));
		}

		return dialog;
	}

	private void setActivityStarted(boolean started) {
		this.activityStarted = started;
		if (!started) {
			this.startTutorial(null, null, null, null, null, null, null);
		}

	}

	/**
	 * Runs each time a cached dialog is shown, which is why the listeners that depend on the
	 * intent id in args are attached here rather than in onCreateDialog. Showing marks
	 * activityStarted; dismissing clears it and re-runs startTutorial.
	 */
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		this.setActivityStarted(true);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface arg0) {
				DayViewActivity.this.setActivityStarted(false);
			}
		});
		TwoGoDialog dlg = (TwoGoDialog)dialog;
		// One response object is shared by whichever delete call the pressed button starts; the
		// provider fills it before onServerTaskCompleted runs.
		final ModelNativeResponse<String> deleteIntentResponse = new ModelNativeResponse(String.class);
		Long rideIntentId;
		if (args != null && args.containsKey("intentId")) {
			rideIntentId = args.getLong("intentId");
		} else {
			rideIntentId = null;
		}

		ModelRideIntent mri;
		if (rideIntentId != null) {
			mri = this.mCP.findRideIntentById(rideIntentId);
		} else {
			mri = null;
		}

		final ModelRideIntent targetIntent;
		String msg;
		switch (id) {
		// Button to call mapping used by all delete dialogs: round trip deletes the intent's
		// sequence, single ride deletes only this intent, and entire series deletes the recurring
		// sequence. Each callback stops the spinner, clears the creation backup and tracks the
		// event on success, and always rebuilds the list scrolled to the intent's departure.
		case DIALOG_DELETE_ROUNDTRIP:
			targetIntent = mri;
			dlg.initListeners(null, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (targetIntent != null) {
						switch (which) {
						case R.string.btn_roundtrip:
							DayViewActivity.this.changeSpinnerState(true);
							DayViewActivity.this.mCP.asyncDeleteRideIntentSequence(targetIntent.id, new DataAccessor.OnServerTaskCompleted<ModelNativeResponse<String>>() {
								public ModelNativeResponse<String> getResponse() {
									return deleteIntentResponse;
								}

								public void onServerTaskCompleted() {
									DayViewActivity.this.changeSpinnerState(false);
									if (deleteIntentResponse.errorCode == DataAccessor.ErrorCode.APP_NONE) {
										DayViewActivity.this.clearCreateRideState();
										ActivityHelper.trackEvent(DayViewActivity.this.mThis, "Intent", "delete", "both_legs");
									}

									DayViewActivity.this.updateListAdapter(false, targetIntent.earliestDeparture, null, false);
								}
							});
							break;
						case R.string.btn_singleride:
							DayViewActivity.this.changeSpinnerState(true);
							DayViewActivity.this.mCP.asyncDeleteRideIntent(targetIntent.id, new DataAccessor.OnServerTaskCompleted<ModelNativeResponse<String>>() {
								public ModelNativeResponse<String> getResponse() {
									return deleteIntentResponse;
								}

								public void onServerTaskCompleted() {
									DayViewActivity.this.changeSpinnerState(false);
									if (deleteIntentResponse.errorCode == DataAccessor.ErrorCode.APP_NONE) {
										DayViewActivity.this.clearCreateRideState();
										ActivityHelper.trackEvent(DayViewActivity.this.mThis, "Intent", "delete", "one_leg");
									}

									DayViewActivity.this.updateListAdapter(false, targetIntent.earliestDeparture, null, false);
								}
							});
						}
					}

				}
			});
			break;
		case DIALOG_CONNECTION_PROBLEM:
			// The message and the store flag come from onException; the store flag is set only for
			// the deprecated-client case.
			if (args != null) {
				msg = args.getString("msg");
			} else {
				msg = this.getString(R.string.alert_msg_server);
			}

			final boolean navigateToStore;
			if (args != null) {
				navigateToStore = args.getBoolean("navigateToStore", false);
			} else {
				navigateToStore = false;
			}

			// With no cached model there is nothing to fall back to, so OK logs out. With a cached
			// model OK only closes the dialog, or first opens the store when navigateToStore is
			// set.
			if (AppGlobal._security.getCachedModel() == null) {
				Logger.i(DayViewActivity.class, "no cached data available");
				dlg.init(id, true, false, new int[]{R.string.btn_ok});
				dlg.setText(msg);
				dlg.initListeners(null, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ActivityHelper.logout(DayViewActivity.this.mThis);
					}
				});
			} else {
				dlg.init(id, true, false, new int[]{R.string.btn_ok});
				dlg.setText(msg);
				dlg.initListeners(null, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (navigateToStore) {
							ActivityHelper.navigateToStore(DayViewActivity.this.mThis);
						}

					}
				});
			}
			break;
		// The terms and location-sharing dialogs get their listeners in onCreateDialog, so nothing
		// is prepared for them here.
		default:
			break;
		case DIALOG_DELETE_SERIES:
			targetIntent = mri;
			dlg.initListeners(null, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (targetIntent != null) {
						switch (which) {
						case R.string.btn_entire_series:
							DayViewActivity.this.changeSpinnerState(true);
							DayViewActivity.this.mCP.asyncDeleteRecurringRideIntentSequence(targetIntent.id, new DataAccessor.OnServerTaskCompleted<ModelNativeResponse<String>>() {
								public ModelNativeResponse<String> getResponse() {
									return deleteIntentResponse;
								}

								public void onServerTaskCompleted() {
									DayViewActivity.this.changeSpinnerState(false);
									if (deleteIntentResponse.errorCode == DataAccessor.ErrorCode.APP_NONE) {
										DayViewActivity.this.clearCreateRideState();
										ActivityHelper.trackEvent(DayViewActivity.this.mThis, "Intent", "delete", "single_leg_series");
									}

									DayViewActivity.this.updateListAdapter(false, targetIntent.earliestDeparture, null, false);
								}
							});
							break;
						case R.string.btn_singleride:
							DayViewActivity.this.changeSpinnerState(true);
							DayViewActivity.this.mCP.asyncDeleteRideIntent(targetIntent.id, new DataAccessor.OnServerTaskCompleted<ModelNativeResponse<String>>() {
								public ModelNativeResponse<String> getResponse() {
									return deleteIntentResponse;
								}

								public void onServerTaskCompleted() {
									DayViewActivity.this.changeSpinnerState(false);
									if (deleteIntentResponse.errorCode == DataAccessor.ErrorCode.APP_NONE) {
										DayViewActivity.this.clearCreateRideState();
										ActivityHelper.trackEvent(DayViewActivity.this.mThis, "Intent", "delete", "single_leg");
									}

									DayViewActivity.this.updateListAdapter(false, targetIntent.earliestDeparture, null, false);
								}
							});
						}
					}

				}
			});
			break;
		case DIALOG_DELETE_ROUNDTRIP_SERIES:
			targetIntent = mri;
			dlg.initListeners(null, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (targetIntent != null) {
						switch (which) {
						case R.string.btn_roundtrip:
							DayViewActivity.this.changeSpinnerState(true);
							DayViewActivity.this.mCP.asyncDeleteRideIntentSequence(targetIntent.id, new DataAccessor.OnServerTaskCompleted<ModelNativeResponse<String>>() {
								public ModelNativeResponse<String> getResponse() {
									return deleteIntentResponse;
								}

								public void onServerTaskCompleted() {
									DayViewActivity.this.changeSpinnerState(false);
									if (deleteIntentResponse.errorCode == DataAccessor.ErrorCode.APP_NONE) {
										DayViewActivity.this.clearCreateRideState();
										ActivityHelper.trackEvent(DayViewActivity.this.mThis, "Intent", "delete", "both_legs");
									}

									DayViewActivity.this.updateListAdapter(false, targetIntent.earliestDeparture, null, false);
								}
							});
							break;
						case R.string.btn_singleride:
							DayViewActivity.this.changeSpinnerState(true);
							DayViewActivity.this.mCP.asyncDeleteRideIntent(targetIntent.id, new DataAccessor.OnServerTaskCompleted<ModelNativeResponse<String>>() {
								public ModelNativeResponse<String> getResponse() {
									return deleteIntentResponse;
								}

								public void onServerTaskCompleted() {
									DayViewActivity.this.changeSpinnerState(false);
									if (deleteIntentResponse.errorCode == DataAccessor.ErrorCode.APP_NONE) {
										DayViewActivity.this.clearCreateRideState();
										ActivityHelper.trackEvent(DayViewActivity.this.mThis, "Intent", "delete", "one_leg");
									}

									DayViewActivity.this.updateListAdapter(false, targetIntent.earliestDeparture, null, false);
								}
							});
							break;
						case R.string.btn_entire_series:
							DayViewActivity.this.changeSpinnerState(true);
							DayViewActivity.this.mCP.asyncDeleteRecurringRideIntentSequence(targetIntent.id, new DataAccessor.OnServerTaskCompleted<ModelNativeResponse<String>>() {
								public ModelNativeResponse<String> getResponse() {
									return deleteIntentResponse;
								}

								public void onServerTaskCompleted() {
									DayViewActivity.this.changeSpinnerState(false);
									if (deleteIntentResponse.errorCode == DataAccessor.ErrorCode.APP_NONE) {
										DayViewActivity.this.clearCreateRideState();
										ActivityHelper.trackEvent(DayViewActivity.this.mThis, "Intent", "delete", "both_legs_series");
									}

									DayViewActivity.this.updateListAdapter(false, targetIntent.earliestDeparture, null, false);
								}
							});
						}
					}

				}
			});
			break;
		case DIALOG_DELETE_SINGLETRIP:
			targetIntent = mri;
			dlg.initListeners(null, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (targetIntent != null) {
						DayViewActivity.this.changeSpinnerState(true);
						DayViewActivity.this.mCP.asyncDeleteRideIntent(targetIntent.id, new DataAccessor.OnServerTaskCompleted<ModelNativeResponse<String>>() {
							public ModelNativeResponse<String> getResponse() {
								return deleteIntentResponse;
							}

							public void onServerTaskCompleted() {
								DayViewActivity.this.changeSpinnerState(false);
								if (deleteIntentResponse.errorCode == DataAccessor.ErrorCode.APP_NONE) {
									DayViewActivity.this.clearCreateRideState();
									ActivityHelper.trackEvent(DayViewActivity.this.mThis, "Intent", "delete", "one_leg");
								}

								DayViewActivity.this.updateListAdapter(false, targetIntent.earliestDeparture, null, false);
							}
						});
					}

				}
			});
			break;
		case DIALOG_DELETE_POOLCAR:
			targetIntent = mri;
			dlg.initListeners(null, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (targetIntent != null) {
						switch (which) {
						case R.string.btn_roundtrip:
							DayViewActivity.this.changeSpinnerState(true);
							DayViewActivity.this.mCP.asyncDeleteRideIntentSequence(targetIntent.id, new DataAccessor.OnServerTaskCompleted<ModelNativeResponse<String>>() {
								public ModelNativeResponse<String> getResponse() {
									return deleteIntentResponse;
								}

								public void onServerTaskCompleted() {
									DayViewActivity.this.changeSpinnerState(false);
									if (deleteIntentResponse.errorCode == DataAccessor.ErrorCode.APP_NONE) {
										DayViewActivity.this.clearCreateRideState();
										ActivityHelper.trackEvent(DayViewActivity.this.mThis, "Intent", "delete", "both_legs");
									}

									DayViewActivity.this.updateListAdapter(false, targetIntent.earliestDeparture, null, false);
								}
							});
						}
					}

				}
			});
		}

	}

	/**
	 * Results from the editor and details screens come back under INTENT_CRUD. A "rideIntentId"
	 * extra is a delete request, and its sequence decides the dialog. For example, a non-recurring
	 * sequence with two editable legs and no pool-car request opens DIALOG_DELETE_ROUNDTRIP with
	 * single-ride and round-trip buttons.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		long intentId;
		switch (requestCode) {
		case INTENT_CRUD:
			if (data != null && resultCode == RESULT_OK) {
				if (data.hasExtra("rideIntentId")) {
					intentId = data.getLongExtra("rideIntentId", -1L);
					ModelIntentSequence seq = this.mCP.findSequenceContainingRideById(intentId);
					if (seq != null) {
						Bundle args = new Bundle();
						args.putLong("intentId", intentId);
						if (seq.containsPoolCarRequests()) {
							this.showTwoGoDialog(DIALOG_DELETE_POOLCAR, args);
						} else if (seq.existsMultipleEditableIntents()) {
							if (seq.getRecurrenceModel() == null) {
								this.showTwoGoDialog(DIALOG_DELETE_ROUNDTRIP, args);
							} else {
								this.showTwoGoDialog(DIALOG_DELETE_ROUNDTRIP_SERIES, args);
							}
						} else if (seq.getRecurrenceModel() != null) {
							this.showTwoGoDialog(DIALOG_DELETE_SERIES, args);
						} else {
							this.showTwoGoDialog(DIALOG_DELETE_SINGLETRIP, args);
						}
					}
				} else if (data.hasExtra("EXTRA_RIDE_CREATE_STATE")) {
					CreateRideState state = (CreateRideState)data.getSerializableExtra("EXTRA_RIDE_CREATE_STATE");
					this.returnFromRideCreateEdit(state);
				}
			}
			break;
		// The settings screen hands back an updated creation state, which replaces the stored
		// backup only when present.
		case RIDE_SETTINGS_UPDATED:
			if (resultCode == RESULT_OK) {
				CreateRideState state = (CreateRideState)data.getSerializableExtra("rideCreateState");
				if (state != null) {
					setCreateRideState(state);
				}
			}
		}

	}

	private void returnFromRideCreateEdit(CreateRideState state) {
		if (state != null) {
			this.updateListAdapter(true, state.start1.getTimeInMillis(), null, false);
		}

	}

	/**
	 * The adapter position is taken now, but setSelection is posted to the list so it runs after
	 * any pending layout.
	 */
	private void scrollToIntent(long intentId) {
		final int index = this.mAdapter.getPositionForIntent(intentId);
		final ListView lv = this.getListView();
		lv.post(new Runnable() {
			public void run() {
				lv.setSelection(index);
			}
		});
	}

	/**
	 * A null time means the start of today. The target is the first intent in the model's
	 * own-intent order whose earliest departure is at or after the time; posted intents are not
	 * searched. For intents at yesterday 08:00, today 07:30 and today 17:00 in that order, today
	 * 07:30 is chosen, and with no match the list does not move.
	 */
	private void scrollToTime(Long timeStamp) {
		if (timeStamp == null) {
			timeStamp = CalendarUtil.getCalendarToday().getTimeInMillis();
		}

		ModelRideIntent scrollToIntent = null;
		Model m = this.mCP.getModel();
		if (m != null) {
			Iterator iterator = m.intents.iterator();

			while(iterator.hasNext()) {
				ModelRideIntent mri = (ModelRideIntent)iterator.next();
				if (mri.earliestDeparture >= timeStamp.longValue()) {
					scrollToIntent = mri;
					break;
				}
			}
		}

		if (scrollToIntent != null) {
			this.scrollToIntent(scrollToIntent.id);
		}

	}

	private void initActionBar() {
		this.mActionBar = new TwoGoActionBar(this, true);
		this.mActionBar.setGroupLeftListener(false, null);
		this.mActionBar.setGroupLeft(null);
		this.mActionBar.setGroupCenter(this.getString(R.string.ab_title_day_view));
		this.mActionBar.setIcon(TODAY, R.string.icon_today, this.getString(R.string.icon_description_calendar), new View.OnClickListener() {
			public void onClick(View v) {
				DayViewActivity.this.scrollToTime(null);
			}
		});
		this.mActionBar.setIcon(SYNCHRONIZE, R.string.icon_sync, this.getString(R.string.icon_description_recycle), new View.OnClickListener() {
			public void onClick(View v) {
				// The sync icon does nothing while a load is running, so pressing it twice starts
				// one load.
				if (DayViewActivity.RETRIEVAL_TASK == null) {
					DayViewActivity.this.refreshListView();
				}

			}
		});
	}

	/**
	 * The settings icon is only present once a model has been loaded; otherwise its slot is
	 * cleared.
	 */
	private void updateAddIcon() {
		if (this.isModelReceived()) {
			this.mActionBar.setIcon(SETTINGS, R.string.icon_settings, this.getString(R.string.ab_title_settings), new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = ActivityHelper.createIntent(DayViewActivity.this.mThis, SettingsActivity.class);
					DayViewActivity.this.startActivity(intent);
				}
			});
		} else {
			this.mActionBar.setIcon(SETTINGS, null, null, null);
		}

	}

	/**
	 * Both paths require the provider to report the network as usable. The chat wizard starts for
	 * today. The form is prefilled from the last created intent in copy mode or, without one, from
	 * a default round trip, and is then moved onto today.
	 */
	public void startRideCreation(boolean useChatWizard) {
		if (AppGlobal._contentProvider.testForAvailability(this.mThis, ContentProvider.REQUIRES_NETWORK)) {
			if (useChatWizard) {
				Intent intent = ActivityHelper.createIntent(this.mThis, ChatWizardActivity.class);
				intent.putExtra("forDate", CalendarUtil.getCalendarToday());
				this.startActivity(intent);
			} else {
				CreateRideState state = AppGlobal._security.getLastIntent();
				if (state != null) {
					state.copyMode = true;
				} else {
					state = this.initRoundTrip();
					state.copyMode = false;
				}

				state.putInContextOfDay(CalendarUtil.getCalendarToday());
				state.updateMode = false;
				this.startCreateForm(state);
			}
		}

	}

	@SuppressLint({"NewApi"})
	private boolean hasPermanentMenuKey() {
		// On API 14 and later the device is asked directly; on older versions the result is true
		// below API 11 and false from 11 to 13.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? ViewConfiguration.get(this).hasPermanentMenuKey() : Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
	}

	private boolean isModelReceived() {
		return this.mCP != null && this.mCP.getModel() != null;
	}

	/**
	 * Builds the default commute: leg 1 from home to work, leg 2 back from work to home. The work
	 * POI is optional; without it leg 1's destination and leg 2's origin stay null and are flagged
	 * as non-POI.
	 */
	private CreateRideState initRoundTrip() {
		String seq1Orig = this.mCP.getPOIHome().shortName;
		ModelLocation seq1OrigLocation = this.mCP.getPOIHome().location;
		String seq1Dest = null;
		String seq2Orig = null;
		ModelPOI pw = this.mCP.getPOIWork();
		ModelLocation seq1DestLocation = null;
		ModelLocation seq2OrigLocation = null;
		if (pw != null) {
			seq1DestLocation = pw.location;
			seq1Dest = pw.shortName;
			seq2Orig = pw.shortName;
			seq2OrigLocation = pw.location;
		}

		Calendar earliestStartDay = CalendarUtil.getCalendarToday();
		ModelUserPreferences smp = this.mCP.getUserPreferences();
		Model m = this.mCP.getModel();
		ModelCar car = null;
		if (m != null) {
			car = this.mCP.getDefaultUserCar();
		}

		// The morning start is computed from the configured morning end time, the home-to-work
		// travel time and the user's role; the afternoon leg starts at the configured afternoon
		// minute. Free seats fall back to C.TWOGO_FREE_SEATS_DEFAULT when there is no default car.
		int morningArrivalMin = Misc.getQuickCreateStartTime(TwoGoPreferences.getEndTimeMorningInMin(), false, this.mCP.getTimeBetweenHomeAndWork(), smp.role);
		return this.initRideCreateState(seq1Orig, true, seq1OrigLocation, seq1Dest, seq1Dest != null, seq1DestLocation, CalendarUtil.getCalendarOnDay((Calendar)earliestStartDay.clone(), morningArrivalMin, false), this.mCP.getTimeBetweenHomeAndWork(), smp.role, smp.acceptedGender, smp.acceptedHabit, car == null ? C.TWOGO_FREE_SEATS_DEFAULT : car.freeSeats, smp.maxDetourMinutes, smp.minSharedDurationPercentage, smp.anyRoute, smp.acceptsPayment, smp.claimPayment, seq2Orig, seq2Orig != null, seq2OrigLocation, seq1Orig, true, seq1OrigLocation, CalendarUtil.getCalendarOnDay((Calendar)earliestStartDay.clone(), TwoGoPreferences.getStartTimeAfternoonInMin(), false), this.mCP.getTimeBetweenHomeAndWork(), smp.role, smp.acceptedGender, smp.acceptedHabit, car == null ? C.TWOGO_FREE_SEATS_DEFAULT : car.freeSeats, smp.maxDetourMinutes, smp.minSharedDurationPercentage, smp.anyRoute, smp.acceptsPayment, smp.claimPayment, true, false, smp.lightSequence, false, false);
	}

	/**
	 * The spinner is stopped and activityStarted reset before anything else, so state left by a
	 * previous screen cannot block tutorials. If the base class reports an unsuccessful resume,
	 * nothing below runs, including registering the connectivity receiver.
	 */
	protected void onResume() {
		super.onResume();
		this.changeSpinnerState(false);
		this.setActivityStarted(false);
		if (!this.isSuccessfullyResumed()) {
			return;
		}

		// The first reload after a connectivity change is allowed once CACHE_UPDATE_TIMEOUT has
		// passed since the last model update. Each later one needs that much time since the
		// previous trigger, and reports with the noConnectivity flag are ignored.
		this.mConnectivityReceiver = new BroadcastReceiver() {
			private long mLastUpdateTriggered;

			{
				this.mLastUpdateTriggered = DayViewActivity.this.mCP.getLastModelUpdateInMillis();
			}

			public void onReceive(Context context, Intent intent) {
				boolean noConnectivity = intent.getBooleanExtra("noConnectivity", false);
				boolean updateIntervalPassed = System.currentTimeMillis() - this.mLastUpdateTriggered >= C.CACHE_UPDATE_TIMEOUT;
				if (!noConnectivity && DayViewActivity.this.mCP != null && updateIntervalPassed) {
					this.mLastUpdateTriggered = System.currentTimeMillis();
					ActivityHelper.forceDayViewScreen(DayViewActivity.this.mThis, false);
				}

			}
		};
		// Registered on every resume and unregistered in onPause, so connectivity changes are only
		// handled while the activity is in front.
		this.registerReceiver(this.mConnectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"), "android.permission.ACCESS_NETWORK_STATE", null);
		boolean showTOUDialog = this.getShowTermsOfUse();
		// While new terms are pending only the terms dialog is shown; no reload, list update,
		// location prompt or tutorial happens on this resume.
		if (showTOUDialog) {
			this.showTwoGoDialog(DIALOG_TOU);
		} else {
			boolean resetScrollingOnResumeParameters = scrollToTimeOnResume != null || scrollToIntentOnResume != null;
			Model m = this.mCP.getModel();
			// With no model, stored OAuth credentials lead to a forced background load unless a
			// dialog is open; in that case the method returns without the list update, location
			// prompt or tutorials below. Without credentials the activity finishes.
			if (m == null) {
				if (AppGlobal._security.hasOAuthCredentials()) {
					if (this.isDialogOpen()) {
						return;
					}

					this.updateModelInBackground(true);
				} else {
					ActivityHelper.finish(this.mThis);
				}
			} else {
				// A reload is needed only when it is possible (network up, no task, no backend
				// call), the launch did not ask to show a ride, intent or inbox, and the data is
				// outdated. Otherwise the pending launch requests are handled right away through
				// updateViews.
				boolean updatePossible = !showTOUDialog && Network.isAvailable(this) && RETRIEVAL_TASK == null && !this.mCP.isBackendCallActive();
				boolean appStartedToShowRide = this.rideIdToShow != null || this.intentIdToShow != null || this.intentIdToShowForLocationSharing != null || this.navigateToInbox != null;
				boolean dataOutdated = System.currentTimeMillis() - this.mCP.getLastModelUpdateInMillis() > C.CACHE_UPDATE_TIMEOUT;
				// -1 means no update notification was recorded. If one arrived after the model's
				// update time, the data counts as outdated even when it is newer than
				// CACHE_UPDATE_TIMEOUT.
				long lastUpdateNotification = TwoGoPreferences.getUpdateNotificationReceivedAt();
				if (lastUpdateNotification != -1L) {
					dataOutdated = dataOutdated || m.updated < lastUpdateNotification;
				}

				boolean needUpdate = updatePossible && !appStartedToShowRide && dataOutdated;
				if (needUpdate) {
					this.createModelRetrievalTask(this, false, true, null);
				} else {
					this.updateViews();
				}
			}

			if (RETRIEVAL_TASK != null) {
				this.setRefreshing(true);
			}

			// The stored scroll targets are applied once, then reset so a later resume does not
			// scroll again.
			this.updateListAdapter(false, scrollToTimeOnResume, scrollToIntentOnResume, false);
			if (resetScrollingOnResumeParameters) {
				scrollToTimeOnResume = null;
				scrollToIntentOnResume = null;
			}

			this.activityStarted = false;
			// Removing first leaves at most one pending location-sharing check, however often the
			// activity resumes.
			this.mHandler.removeCallbacks(this.mLocationSharing);
			this.mHandler.postDelayed(this.mLocationSharing, 5000L);
			if (this.isModelReceived()) {
				this.startTutorial(null, null, null, null, null, null, null);
			}

		}
	}

	/**
	 * A delayed start re-checks that the activity is not paused, no other activity or dialog is
	 * up, no spinner runs and the tutorial's condition still holds. If any check fails the
	 * tutorial is dropped for this instance, because its id is already recorded. A zero delay
	 * starts it at once without these checks.
	 */
	private synchronized void startIntentDelayed(final TutorialCondition condition, final C.Tutorial id, final Intent intent, int delay) {
		if (!this.triggeredTutorials.contains(id)) {
			this.triggeredTutorials.add(id);
			if (delay > 0) {
				this.mHandler.postDelayed(new Runnable() {
					public void run() {
						synchronized(DayViewActivity.this.mThis) {
							if (!DayViewActivity.this.mThis.isPaused() && !DayViewActivity.this.activityStarted && !DayViewActivity.this.isSpinnerActive() && !DayViewActivity.this.isDialogOpen() && condition.isMet()) {
								DayViewActivity.this.startActivity(intent);
								Misc.setLastShownTutorial(id);
							}

						}
					}
				}, (long)delay);
			} else {
				synchronized(this.mThis) {
					this.startActivity(intent);
					Misc.setLastShownTutorial(id);
				}
			}
		}

	}

	/**
	 * Runs only when a next tutorial exists and the screen is idle and in front. The delay is
	 * C.TIME_TO_START_OVERLAY_TUTORIALS_MILLIS, except that CompleteAddress starts immediately
	 * outside test runs. Because startIntentDelayed records the id, whichever branch schedules a
	 * given id first wins.
	 */
	private void startTutorial(final TutorialCondition condition, String text, Integer markerX, Integer markerY, Integer markerRX, Integer markerRY, Integer markerRD) {
		C.Tutorial id = Misc.getNextTutorial();
		if (id != null && !this.activityStarted && !this.isDialogOpen() && !this.isPaused()) {
			int delay = C.TIME_TO_START_OVERLAY_TUTORIALS_MILLIS;
			if (C.Tutorial.CompleteAddress.equals(id) && !AppGlobal._isTest) {
				delay = 0;
			}

			Intent intent;
			// The overlay tutorial needs text and marker geometry, which only onLayoutChanged
			// supplies, and it is skipped while the load's progress dialog is on screen.
			if (text != null && !this.isPaused() && (RETRIEVAL_TASK == null || !RETRIEVAL_TASK.isProgressDialogShowing())) {
				intent = ActivityHelper.createIntent(this.mThis, TutorialActivity.class, Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("EXTRA_TEXT", text);
				intent.putExtra("EXTRA_MARKER_POSITION_X", markerX);
				intent.putExtra("EXTRA_MARKER_POSITION_Y", markerY);
				intent.putExtra("EXTRA_MARKER_POSITION_RX", markerRX);
				intent.putExtra("EXTRA_MARKER_POSITION_RY", markerRY);
				intent.putExtra("EXTRA_MARKER_POSITION_RD", markerRD);
				this.startIntentDelayed(condition, id, intent, delay);
			}

			final ContentProvider cp = AppGlobal._contentProvider;
			ModelUser user = cp.getUser();
			Intent completeProfileIntent;
			// A user who already has an own image skips the profile tutorial: it is marked shown
			// and the next id is fetched, so CompleteAddress can be handled in the same call.
			if (user != null && C.Tutorial.CompleteProfile.equals(id)) {
				if (user.hasOwnImage()) {
					Misc.setLastShownTutorial(id);
					id = Misc.getNextTutorial();
				} else {
					completeProfileIntent = ActivityHelper.createIntent(this.mThis, CompleteProfileActivity.class, Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// The condition is re-checked when the delayed start fires, so the profile
					// screen is not opened if an image was added meanwhile.
					this.startIntentDelayed(new TutorialCondition() {
						public boolean isMet() {
							ModelUser user = cp.getUser();
							return !user.hasOwnImage();
						}
					}, id, completeProfileIntent, delay);
				}
			}

			if (C.Tutorial.CompleteAddress.equals(id)) {
				ModelPOI pw = cp.getPOIWork();
				Intent completeAddressIntent;
				// Without a work POI the address screen is scheduled; with one the tutorial is
				// simply marked shown.
				if (pw == null) {
					completeAddressIntent = ActivityHelper.createIntent(this.mThis, CompleteAddressActivity.class, Intent.FLAG_ACTIVITY_SINGLE_TOP);
					this.startIntentDelayed(new TutorialCondition() {
						public boolean isMet() {
							ModelPOI pw = cp.getPOIWork();
							return pw == null;
						}
					}, id, completeAddressIntent, delay);
				} else {
					Misc.setLastShownTutorial(id);
				}
			}

		}
	}

	/**
	 * Read from the current activity intent; after the terms are accepted that intent is replaced
	 * by one without the extra.
	 */
	private boolean getShowTermsOfUse() {
		Intent intent = this.getIntent();
		return intent != null ? intent.getBooleanExtra("showTOUDialog", false) : false;
	}

	/**
	 * Always returns false, so updateViews always goes on to the pending launch handlers.
	 */
	private boolean showNewsIfAvailable() {
		return false;
	}

	/**
	 * The new intent's extras become pending requests that the next updateViews call acts on.
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.handleNewIntent(intent);
	}

	/**
	 * One-shot: the flag is cleared before opening the inbox, and the list is set to scroll to
	 * today when the user comes back.
	 */
	private void handleNavigateToInbox() {
		if (this.navigateToInbox != null && this.navigateToInbox.booleanValue()) {
			this.navigateToInbox = null;
			scrollToTimeOnResume = CalendarUtil.getCalendarToday().getTimeInMillis();
			Intent intent = ActivityHelper.createIntent(this.mThis, InboxActivity.class);
			intent.putExtra("EXTRA_ACTIVE_BUTTONBAR_ENTRY", TwoGoButtonBar.Entry.MESSAGES);
			this.startActivity(intent);
		}

	}

	/**
	 * Needs both a model and a join token. The token is cleared before the server call, so it is
	 * sent only once.
	 */
	private void handleJoinCommunity() {
		final ContentProvider cp = AppGlobal._contentProvider;
		String token = this.communityJoinToken;
		Model m = cp.getModel();
		if (m != null && token != null) {
			this.communityJoinToken = null;
			scrollToTimeOnResume = CalendarUtil.getCalendarToday().getTimeInMillis();
			this.changeSpinnerState(true);
			final ModelObjectArrayResponse<ModelCommunity> communityResponse = new ModelObjectArrayResponse(ModelCommunity.class);
			cp.asyncJoinCommunity(token, new DataAccessor.OnServerTaskCompleted<ModelObjectArrayResponse<ModelCommunity>>() {
				public ModelObjectArrayResponse<ModelCommunity> getResponse() {
					return communityResponse;
				}

				public void onServerTaskCompleted() {
					DayViewActivity.this.changeSpinnerState(false);
					if (communityResponse.errorCode == DataAccessor.ErrorCode.APP_NONE) {
						Model m = cp.getModel();
						// The newly followed user is found by diffing the following lists before
						// and after the join. For example, before [A, B] and after [A, B, C]
						// leaves [C], whose first name is shown in the toast and who is dropped
						// from the suggestions.
						List<ModelUser> followingBefore = m.getFollowing();
						Iterator iterator = communityResponse.result.iterator();

						while(iterator.hasNext()) {
							ModelCommunity newModel = (ModelCommunity)iterator.next();
							m.addModelObject(newModel);
						}

						cp.asyncDownloadImages(m, null, null, null, communityResponse.result, false);
						List<ModelUser> followingAfter = m.getFollowing();
						followingAfter.removeAll(followingBefore);
						if (followingAfter.size() > 0) {
							ModelUser nowFollowing = followingAfter.get(0);
							if (m.suggestedFollowings != null) {
								m.suggestedFollowings.remove(nowFollowing);
							}

							ToastManager.displayToastLong(DayViewActivity.this.mThis, String.format(DayViewActivity.this.getString(R.string.msg_community_joined), new Object[]{nowFollowing.firstName}), true);
						}

						cp.storeModel();
					}

					// The community list opens whether or not the join succeeded.
					Intent intent = ActivityHelper.createIntent(DayViewActivity.this.mThis, FollowerFollowingActivity.class);
					intent.putExtra("EXTRA_ACTIVE_BUTTONBAR_ENTRY", TwoGoButtonBar.Entry.COMMUNITY);
					intent.putExtra("openCommunity", FollowerFollowingActivity.Type.Following.name());
					DayViewActivity.this.startActivity(intent);
				}
			});
		}

	}

	/**
	 * Without an address, the first two coordinates are formatted as "lat, lon"; for example
	 * [48.1, 11.5] becomes "48.1, 11.5". Both fields are cleared even when the network check
	 * fails, so the request is not retried.
	 */
	private void handleNewPOIData() {
		ContentProvider cp = AppGlobal._contentProvider;
		Model m = cp.getModel();
		if (m != null) {
			String address = this.addressForNewPOI;
			double[] coordinates = this.coordinatesForNewPOI;
			if (address == null && coordinates != null) {
				address = Double.toString(coordinates[0]) + ", " + Double.toString(coordinates[1]);
			}

			this.addressForNewPOI = null;
			this.coordinatesForNewPOI = null;
			if (address != null && cp.testForAvailability(this.mThis, ContentProvider.REQUIRES_NETWORK)) {
				scrollToTimeOnResume = CalendarUtil.getCalendarToday().getTimeInMillis();
				Intent intent = ActivityHelper.createIntent(this.mThis, SettingsLocationsActivity.class);
				intent.putExtra("EXTRA_ACTIVE_BUTTONBAR_ENTRY", TwoGoButtonBar.Entry.RIDES);
				intent.putExtra("address", address);
				this.startActivity(intent);
				ActivityHelper.trackEvent(this.mThis, "App", "open", "geo_url");
			}

		}
	}

	/**
	 * Matched intents open as ride details and unmatched ones as intent details; an id missing
	 * from the model produces a toast.
	 */
	private void readAndDisplayIntentOrRide(long intentId, boolean forceMapViewForSharingLocation) {
		ModelRideIntent mri = this.mCP.findRideIntentById(Long.valueOf(intentId));
		if (mri != null) {
			if (mri.isMatched()) {
				this.showRideDetails(mri, true, forceMapViewForSharingLocation);
			} else {
				this.showIntentDetails(mri, true);
			}
		} else {
			ToastManager.displayToastLong(this.mThis, R.string.alert_msg_intent_nonexistent, true);
		}

	}

	/**
	 * The location-sharing id takes priority over the plain intent id and is always cleared. A
	 * ride id is resolved to its intent only when no intent id is pending; if it cannot be
	 * resolved it stays set, so the second block looks it up again and shows the "ride
	 * nonexistent" toast.
	 */
	private void handleShowIntentOrRide() {
		Model m = AppGlobal._contentProvider.getModel();
		if (m != null) {
			boolean forceMapViewForLocationSharing = this.intentIdToShowForLocationSharing != null;
			Long intentIdToShow;
			if (forceMapViewForLocationSharing) {
				intentIdToShow = this.intentIdToShowForLocationSharing;
			} else {
				intentIdToShow = this.intentIdToShow;
			}

			this.intentIdToShowForLocationSharing = null;
			if (intentIdToShow == null && this.rideIdToShow != null) {
				ModelRideIntent ri = this.mCP.findRideIntentByRideId(this.rideIdToShow);
				if (ri != null) {
					intentIdToShow = ri.id;
					this.rideIdToShow = null;
				}
			}

			if (intentIdToShow != null) {
				this.intentIdToShow = null;
				this.readAndDisplayIntentOrRide(intentIdToShow.longValue(), forceMapViewForLocationSharing);
				// Launches that came through login are tracked as opened from an intent URL.
				if (this.mCalledFromLogin) {
					ActivityHelper.trackEvent(this.mThis, "App", "open", "intent_url");
				}
			}

			if (this.rideIdToShow != null) {
				long rideId = this.rideIdToShow.longValue();
				this.rideIdToShow = null;
				ModelRideIntent ri = this.mCP.findRideIntentByRideId(rideId);
				if (ri != null) {
					this.showRideDetails(ri, true, forceMapViewForLocationSharing);
					if (this.mCalledFromLogin) {
						ActivityHelper.trackEvent(this.mThis, "App", "open", "intent_url");
					}
				} else {
					ToastManager.displayToastLong(this.mThis, R.string.alert_msg_ride_nonexistent, true);
				}
			}
		}

	}

	private void handleCreateRideForm() {
		Model m = this.mCP.getModel();
		if (m != null && m.getUser() != null) {
			// On a first login with no intents, the first event campaign in the inbox that carries
			// an intent sequence is picked, at most once per instance.
			if (this.campaignContentFromURL == null && !this.mCP.hasIntents() && !this.mCampaignDisplayed && this.mCalledFromLogin) {
				Iterator iterator = m.inbox.iterator();

				while(iterator.hasNext()) {
					ModelCampaignContent campaignContent = (ModelCampaignContent)iterator.next();
					if (campaignContent.type == C.CampaignType.Event && campaignContent.createIntentSequence != null) {
						this.campaignContentFromURL = campaignContent;
						this.mCampaignDisplayed = true;
						break;
					}
				}
			}

			boolean initialRideDisplayed = Misc.getInitialRideDisplayed();
			// Likewise, until the initial ride has been shown once, the user's site template
			// sequence is turned into a creation state.
			if (this.createRideStateFromURL == null && !this.mCP.hasIntents() && !initialRideDisplayed && this.mCalledFromLogin) {
				ModelUser currentUser = m.getUser();
				if (this.createRideStateFromURL == null && currentUser.site != null && currentUser.site.initialSequence != null) {
					this.createRideStateFromURL = currentUser.site.initialSequence.createState(false);
				}
			}

			// A campaign takes precedence: it opens the inbox, and any pending creation state is
			// kept for a later updateViews call.
			if (this.campaignContentFromURL != null) {
				Intent intent = ActivityHelper.createIntent(this.mThis, InboxActivity.class);
				intent.putExtra("extraCampaignContent", this.campaignContentFromURL);
				this.startActivity(intent);
				this.campaignContentFromURL = null;
			} else if (this.createRideStateFromURL != null) {
				try {
					Misc.setInitialRideDisplayed(true);
					// The shown flag is set before the past-time check, so a rejected template is
					// not offered again. The finally block clears the state even if opening the
					// form throws.
					if (!this.createRideStateFromURL.inPastAllowed() && this.createRideStateFromURL.start1.before(CalendarUtil.getCalendar())) {
						ToastManager.displayToastLong(this.mThis, R.string.alert_msg_create_in_past, true);
					} else {
						this.scrollToTime(this.createRideStateFromURL.start1.getTimeInMillis());
						this.createRideStateFromURL.dayCreatedFor = CalendarUtil.putToBeginningOfDay((Calendar)this.createRideStateFromURL.start1.clone());
						this.startCreateForm(this.createRideStateFromURL);
					}
				} finally {
					this.createRideStateFromURL = null;
				}
			}

		}
	}

	/**
	 * The state is stored as the creation backup and its start becomes the scroll target on
	 * return; the editor reports back through onActivityResult under INTENT_CRUD.
	 */
	private synchronized void startCreateForm(CreateRideState state) {
		setCreateRideState(state);
		scrollToTimeOnResume = state.start1.getTimeInMillis();
		Intent intent = ActivityHelper.createIntent(this.mThis, EditIntentActivity.class);
		intent.putExtra("EXTRA_RIDE_CREATE_STATE", state);
		this.startActivityForResult(intent, INTENT_CRUD);
	}

	public void showIntentDetails(ModelRideIntent mri, boolean scrollTo) {
		if (mri != null) {
			if (scrollTo) {
				scrollToIntent(mri.id);
			}
			Intent intent = ActivityHelper.createIntent(this.mThis, IntentDetailsActivity.class);
			intent.putExtra("INTENT_ID", mri.id);
			this.startActivityForResult(intent, INTENT_CRUD);
		}
	}

	/**
	 * In addition to opening details, the ride's id is stored so that returning from the details
	 * screen scrolls the list back to this row.
	 */
	public void showRideDetails(final ModelRideIntent mri, boolean scrollTo, boolean forceMapViewForLocationSharing) {
		if (mri != null) {
			if (scrollTo) {
				scrollToIntent(mri.id);
			}

			if (mri != null) {
				scrollToIntentOnResume = mri.id;
				Intent intent = ActivityHelper.createIntent(this.mThis, IntentDetailsActivity.class);
				intent.putExtra("INTENT_ID", mri.id);
				this.startActivityForResult(intent, INTENT_CRUD);
			}
		}
	}

	public void showUserInfo(ModelUser user, int headerResId) {
		ModelUser currentUser = this.mCP.getUser();
		// Opening one's own user shows the profile screen. Others open user info titled with
		// headerResId, and the passenger header is tracked separately from every other header,
		// which is tracked as driver.
		if (currentUser != null && currentUser.id == user.id) {
			Intent intent = ActivityHelper.createIntent(this.mThis, MeActivity.class);
			intent.putExtra("EXTRA_ACTIVE_BUTTONBAR_ENTRY", TwoGoButtonBar.Entry.PROFILE);
			this.startActivity(intent);
		} else {
			Intent intent = ActivityHelper.createIntent(this.mThis, UserInfoActivity.class);
			intent.putExtra("LEFT", this.getString(headerResId));
			intent.putExtra("CENTER", (String)null);
			intent.putExtra("EXTRA_USER", user);
			this.startActivity(intent);
			if (headerResId == R.string.ab_title_passenger) {
				ActivityHelper.trackEvent(this.mThis, "User", "show_details", "of_passenger");
			} else {
				ActivityHelper.trackEvent(this.mThis, "User", "show_details", "of_driver");
			}
		}

	}

	/**
	 * The null check matters because onResume may return before registering the receiver.
	 */
	protected void onPause() {
		if (this.mConnectivityReceiver != null) {
			this.unregisterReceiver(this.mConnectivityReceiver);
			this.mConnectivityReceiver = null;
		}

		super.onPause();
	}

	protected void onDestroy() {
		// Any running load is cancelled on destroy, including one started by another instance,
		// because the task slot is static.
		cancelRefresh();
		if (this.mRefreshBroadcastReceiver != null) {
			this.unregisterReceiver(this.mRefreshBroadcastReceiver);
		}

		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Only tracked, non-cancelled key releases are handled here. Back first cancels a running
	 * load; only a back with no load running leaves, finishing the activity when it was started
	 * from another app and otherwise moving the task to the background. Other keys are reported as
	 * not consumed.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean consumed = true;
		if (event.isTracking() && !event.isCanceled()) {
			if (keyCode == KeyEvent.KEYCODE_MENU) {
				Intent intent = ActivityHelper.createIntent(this.mThis, SettingsActivity.class);
				this.startActivity(intent);
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (!cancelRefresh()) {
					if (this.mStartedFromOtherApp) {
						ActivityHelper.finish(this);
					} else {
						this.moveTaskToBack(true);
					}
				}
			} else {
				consumed = false;
			}
		} else {
			consumed = super.onKeyUp(keyCode, event);
		}

		return consumed;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and inflated again on every prepare, so items are never duplicated.
		menu.clear();
		this.getMenuInflater().inflate(R.menu.main, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch(item.getItemId()) {
		case R.id.menu_settings:
			Intent intent = ActivityHelper.createIntent(this, SettingsActivity.class);
			this.startActivity(intent);
			consumed = true;
		// The settings case falls through to default, which returns the flag set above.
		default:
			return consumed;
		}
	}

	/**
	 * Returns false without doing anything while a task runs. Cached data counts as current when
	 * it is within CACHE_UPDATE_TIMEOUT, when the network is down, or when a ride or intent is
	 * waiting to be shown. The progress dialog is shown only with an empty cache, and errors are
	 * ignored only when a cache exists.
	 */
	private synchronized boolean updateModelInBackground(boolean forceUpdate) {
		Model m = this.mCP.getModel();
		boolean cacheFilled = m != null;
		if (RETRIEVAL_TASK != null) {
			return false;
		} else {
			boolean showProgress = !cacheFilled;
			boolean dataNotOutdated = cacheFilled && (System.currentTimeMillis() - this.mCP.getLastModelUpdateInMillis() <= C.CACHE_UPDATE_TIMEOUT || !Network.isAvailable(this) || this.rideIdToShow != null || this.intentIdToShow != null);
			boolean ignoreErrors = !showProgress;
			// forceUpdate skips the freshness test. For example, with a cache older than the
			// timeout, network up and nothing pending, a load starts without a dialog and with
			// errors ignored.
			if (!dataNotOutdated || forceUpdate) {
				this.createModelRetrievalTask(this, showProgress, ignoreErrors, null);
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Called from the task's onSuccess with the task's progress flag, which here becomes
	 * restoreScrollStateForUpdate: after a load that showed a progress dialog, the list scrolls to
	 * today.
	 */
	private void onModelRetrieved(final boolean wasDialogOpen) {
		if (this.isModelReceived()) {
			this.updateViews();
			this.runOnUiThread(new Runnable() {
				public void run() {
					DayViewActivity.this.updateListAdapter(true, null, null, wasDialogOpen);
				}
			});
			this.runOnUiThread(new Runnable() {
				public void run() {
					if (DayViewActivity.this.mCP != null) {
						Model m = DayViewActivity.this.mCP.getModel();
						// One system notification is posted for each intent with new match
						// proposals. Its id is the hash of a fixed prefix plus the intent id, so
						// repeated proposals for one intent replace its earlier notification.
						// Tapping it starts LoginActivity with the intent id in a new, cleared
						// task.
						if (m != null && m.intentsWithNewMatchfinderProposals != null && m.intentsWithNewMatchfinderProposals.size() > 0) {
							Iterator iterator = m.intentsWithNewMatchfinderProposals.iterator();

							while(iterator.hasNext()) {
								ModelRideIntent ri = (ModelRideIntent)iterator.next();
								int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									flags |= Intent.FLAG_ACTIVITY_CLEAR_TASK;
								}

								Intent showRideIntent = ActivityHelper.createIntentOutsideOfActivity(DayViewActivity.this.mThis, LoginActivity.class, flags);
								showRideIntent.putExtra("intentId", ri.id);
								String title = DayViewActivity.this.mThis.getString(R.string.notification_title_alternative_ride);
								String messageFormat = DayViewActivity.this.mThis.getString(R.string.notification_message_alternative_ride);
								Localization loc = Localization.getInstance(DayViewActivity.this.mThis);
								String message = String.format(messageFormat, loc.getTimeWithSeparatedAmPm(ri.earliestDeparture), ri.originShortName, ri.destinationShortName);
								message = loc.textifyDate(CalendarUtil.getCalendar(ri.earliestDeparture), CalendarUtil.getCalendar()) + "\n" + message;
								int largeIconId = R.drawable.route;
								SystemUtil.addNotification(DayViewActivity.this.mThis, "com.sap.twogoandroid.notifications", showRideIntent, ("NewMatchFinderProposal" + ri.id).hashCode(), title, message, R.drawable.ic_notification, largeIconId, null);
							}

							// The list is emptied and the model stored, so the same proposals are
							// not notified again after the next load.
							m.intentsWithNewMatchfinderProposals.clear();
							DayViewActivity.this.mCP.storeModel();
						}

					}
				}
			});
			this.startTutorial(null, null, null, null, null, null, null);
		}

	}

	/**
	 * Only redraws existing rows; the grouping is rebuilt only by updateListAdapter.
	 */
	protected void onModelUpdate(ContentProvider.ModelUpdate updateType) {
		this.mAdapter.notifyDataSetChanged();
	}

	public void logout() {
		// Posted to the UI thread so background callers can trigger a logout.
		this.runOnUiThread(new Runnable() {
			public void run() {
				ActivityHelper.logout(DayViewActivity.this.mThis);
			}
		});
	}

	/**
	 * Skipped while paused. Each handler clears its own pending field, so calling this repeatedly
	 * does nothing more; several handlers may still start screens in the same pass.
	 */
	private void updateViews() {
		if (!this.isPaused()) {
			boolean newsAvailable = this.showNewsIfAvailable();
			if (!newsAvailable) {
				this.handleNavigateToInbox();
				this.handleJoinCommunity();
				this.handleNewPOIData();
				this.handleShowIntentOrRide();
				this.handleCreateRideForm();
			}
		}

	}

	public void clearCreateRideState() {
		AppGlobal._security.setIntentBackup(null);
	}

	/**
	 * Does nothing beyond the optional backup clear and icon update when there is no model. Own
	 * and posted intents are merged and sorted only when posted intents exist. Each row is marked
	 * first-on-day when its day differs from the previous row's; for example 07:30 Mon, 17:00 Mon
	 * and 08:00 Tue give true, false, true.
	 */
	public void updateListAdapter(boolean clearCreateState, Long scrollTime, final Long scollToIntent, boolean restoreScrollStateForUpdate) {
		if (clearCreateState) {
			this.clearCreateRideState();
		}

		if (this.mCP != null) {
			Model m = this.mCP.getModel();
			if (m == null) {
				return;
			}

			ArrayList<RideIntentListAdapter.Group> groups = new ArrayList();
			List<ModelRideIntent> myAndPostedIntents = new ArrayList();
			myAndPostedIntents.addAll(m.intents);
			if (m.postedIntents != null) {
				myAndPostedIntents.addAll(m.postedIntents);
				Collections.sort(myAndPostedIntents);
				this.removeOverlappingPosts(myAndPostedIntents, m.postedIntents);
			}

			Calendar currentDay = null;

			for (ModelRideIntent mri : myAndPostedIntents) {
				boolean isFirstOnDay = true;
				if (currentDay == null) {
					currentDay = (Calendar)mri.calEarliestDeparture.clone();
					CalendarUtil.putToBeginningOfDay(currentDay);
				} else {
					Calendar day = (Calendar)mri.calEarliestDeparture.clone();
					CalendarUtil.putToBeginningOfDay(day);
					if (currentDay.equals(day)) {
						isFirstOnDay = false;
					} else {
						currentDay = day;
					}
				}

				groups.add(this.getTripSection(mri, isFirstOnDay));
			}

			this.mAdapter.update(groups);
			this.mAdapter.notifyDataSetChanged();
			// Scrolling waits one second so the rebuilt list has been laid out. A null scrollTime
			// with the restore flag set scrolls to today.
			if (scrollTime != null || restoreScrollStateForUpdate) {
				this.mHandler.postDelayed(new Runnable() {
					public void run() {
						DayViewActivity.this.scrollToTime(scrollTime);
					}
				}, 1000L);
			}

			if (scollToIntent != null) {
				this.mHandler.postDelayed(new Runnable() {
					public void run() {
						DayViewActivity.this.scrollToIntent(scollToIntent.longValue());
					}
				}, 1000L);
			}
		}

		this.updateAddIcon();
	}

	// Posted intents that overlap one of the user's own matched rides are hidden.
	private void removeOverlappingPosts(List<ModelRideIntent> allIntents, List<ModelRideIntent> postedIntents) {
		Set<ModelRideIntent> postedIntentsToRemove = new HashSet();

		// A posted intent is dropped when any non-posted, matched intent in the merged list
		// overlaps it; the set keeps each one once even if several rides overlap it.
		for (ModelRideIntent pr : postedIntents) {
			for (ModelRideIntent ri : allIntents) {
				if (!ri.isPostedIntent && ri.isMatched() && ri.isOverlapping(pr)) {
					postedIntentsToRemove.add(pr);
				}
			}
		}

		allIntents.removeAll(postedIntentsToRemove);
	}

	/**
	 * Walks child indexes up to the adapter count; getChildAt returns null past the laid-out rows.
	 * The result is the first visible child whose screen position is not negative and that
	 * contains a visible view with resId, or null if there is none.
	 */
	private View getVisibleListViewItem(int resId) {
		ListView lv = this.getListView();
		int pos = 0;

		while(pos < lv.getCount()) {
			View view = lv.getChildAt(pos);
			int[] position;
			if (view != null) {
				if (view.getVisibility() == View.VISIBLE) {
					position = new int[2];
					view.getLocationOnScreen(position);
					if (position[0] > -1 && position[1] > -1) {
						view = view.findViewById(resId);
					} else {
						view = null;
					}
				} else {
					view = null;
				}
			}

			if (view != null && view.getVisibility() == View.VISIBLE) {
				return view;
			}

			++pos;
		}

		return null;
	}

	private void onLayoutChanged() {
		// Tutorials are placed only after a model is loaded and while no campaign or creation
		// state from the launch is waiting to be shown.
		if (this.isModelReceived() && this.campaignContentFromURL == null && this.createRideStateFromURL == null) {
			C.Tutorial id = Misc.getNextTutorial();
			// The Copy anchor is captured once per idle scroll period, only when Copy is the next
			// tutorial, no spinner runs and there are at least two own intents.
			if (this.mRideIntentContainer == null && C.Tutorial.Copy.equals(id) && !this.isSpinnerActive() && this.mCP.getModel() != null && this.mCP.getModel().intents.size() >= 2) {
				this.mRideIntentContainer = this.getVisibleListViewItem(R.id.row_intent);
			}

			// Users who already have intents skip the plus-button tutorial.
			if (C.Tutorial.PlusButton.equals(id) && this.mCP.hasIntents()) {
				Misc.setLastShownTutorial(C.Tutorial.PlusButton);
				id = Misc.getNextTutorial();
			}

			String text;
			int x;
			int y;
			int markerRX;
			View uiElement;
			int[] location;
			int width;
			int height;
			int markerDistance;
			if (C.Tutorial.PlusButton.equals(id)) {
				uiElement = this.findViewById(TwoGoButtonBar.Entry.ADD.id);
				if (uiElement != null && uiElement.getVisibility() == View.VISIBLE && !this.isSpinnerActive()) {
					location = new int[2];
					uiElement.getLocationOnScreen(location);
					width = uiElement.getWidth();
					height = uiElement.getHeight();
					// The marker sits at the horizontal center, raised by height / 1.5, with both
					// radii at 0.75 × height. For example, a 200×120 element at (100, 1700) gives
					// x 200, y 1620 and radii 90 and 90.
					x = location[0] + width / 2;
					y = location[1] - (int)((double)height / 1.5D);
					markerDistance = (int)((double)height * 0.75D);
					markerRX = (int)((double)height * 0.75D);
					text = "[big][b]" + this.getResources().getString(R.string.title_create_first_ride) + "[/b][/big][br/][br/]" + this.getResources().getString(R.string.text_create_first_ride);
					// The condition is re-evaluated when the delayed overlay fires, so it is
					// skipped if the tutorial has advanced or a spinner has started meanwhile.
					this.startTutorial(new TutorialCondition() {
						public boolean isMet() {
							View uiElement = DayViewActivity.this.findViewById(TwoGoActionBar.Icon.Icon3.id);
							return C.Tutorial.PlusButton.equals(Misc.getNextTutorial()) && uiElement != null && uiElement.getVisibility() == View.VISIBLE && !DayViewActivity.this.isSpinnerActive();
						}
					}, text, x, y, markerDistance, markerRX, 5);
				}
			} else if (this.mRideIntentContainer != null) {
				uiElement = this.mRideIntentContainer.findViewById(R.id.row_container_ride_intent);
				if (uiElement != null) {
					location = new int[2];
					uiElement.getLocationOnScreen(location);
					width = uiElement.getWidth();
					height = uiElement.getHeight();
					x = location[0] + width / 2;
					// For the Copy tutorial the marker is placed at the row's top edge, centered
					// horizontally, with the same 0.75 × height radii.
					y = location[1];
					markerDistance = (int)((double)height * 0.75D);
					markerRX = (int)((double)height * 0.75D);
					text = "[big][b]" + this.getResources().getString(R.string.title_copy_ride) + "[/b][/big][br/][br/]" + this.getResources().getString(R.string.text_copy_ride);
					this.startTutorial(new TutorialCondition() {
						public boolean isMet() {
							return DayViewActivity.this.mRideIntentContainer != null && !DayViewActivity.this.isSpinnerActive() && C.Tutorial.Copy.equals(Misc.getNextTutorial());
						}
					}, text, x, y, markerDistance, markerRX, 5);
				}
			}

		}
	}

	public DayViewActivity() {
		this.normalDayBackgroundDrawable = new DayBackgroundDrawable(this, R.color.bright, R.color.medium);
		this.highlightDayBackgroundDrawable = new DayBackgroundDrawable(this, R.color.bright, R.color.primary);
	}

	/**
	 * The built state is stored as the creation backup only while the activity is not paused.
	 */
	public CreateRideState initRideCreateState(String orig1ShortName, boolean isOrigin1POI, ModelLocation orig1, String dest1ShortName, boolean isDestination1POI, ModelLocation dest1, Calendar start1, int estimatedDuration1, C.ROLE role1, C.GENDER acceptedGender1, C.SMOKER acceptedHabit1, Integer maxFreeSeats1, Integer maxDetourInMinutes1, Integer minSharedDurationInPercentage1, Boolean anyRoute1, Boolean acceptsPayment1, Boolean claimPayment1, String orig2ShortName, boolean isOrigin2POI, ModelLocation orig2, String dest2ShortName, boolean isDestination2POI, ModelLocation dest2, Calendar start2, int estimatedDuration2, C.ROLE role2, C.GENDER acceptedGender2, C.SMOKER acceptedHabit2, Integer maxFreeSeats2, Integer maxDetourInMinutes2, Integer minSharedDurationInPercentage2, Boolean anyRoute2, Boolean acceptsPayment2, Boolean claimPayment2, boolean isRoundTrip, boolean isSecondLegSingleTrip, Boolean lightStyle, Boolean businessTrip, Boolean poolCar) {
		CreateRideState state = this.createRideCreateState(orig1ShortName, isOrigin1POI, orig1, dest1ShortName, isDestination1POI, dest1, start1, estimatedDuration1, role1, acceptedGender1, acceptedHabit1, maxFreeSeats1, maxDetourInMinutes1, minSharedDurationInPercentage1, anyRoute1, acceptsPayment1, claimPayment1, orig2ShortName, isOrigin2POI, orig2, dest2ShortName, isDestination2POI, dest2, start2, estimatedDuration2, role2, acceptedGender2, acceptedHabit2, maxFreeSeats2, maxDetourInMinutes2, minSharedDurationInPercentage2, anyRoute2, acceptsPayment2, claimPayment2, isRoundTrip, isSecondLegSingleTrip, lightStyle, businessTrip, poolCar);
		if (!this.isPaused()) {
			setCreateRideState(state);
		}

		return state;
	}

	private CreateRideState createRideCreateState(String orig1ShortName, boolean isOrigin1POI, ModelLocation orig1, String dest1ShortName, boolean isDestination1POI, ModelLocation dest1, Calendar start1, int estimatedDuration1, C.ROLE role1, C.GENDER acceptedGender1, C.SMOKER acceptedHabit1, Integer maxFreeSeats1, Integer maxDetourInMinutes1, Integer minSharedDurationInPercentage1, Boolean anyRoute1, Boolean acceptsPayment1, Boolean claimPayment1, String orig2ShortName, boolean isOrigin2POI, ModelLocation orig2, String dest2ShortName, boolean isDestination2POI, ModelLocation dest2, Calendar start2, int estimatedDuration2, C.ROLE role2, C.GENDER acceptedGender2, C.SMOKER acceptedHabit2, Integer maxFreeSeats2, Integer maxDetourInMinutes2, Integer minSharedDurationInPercentage2, Boolean anyRoute2, Boolean acceptsPayment2, Boolean claimPayment2, boolean isRoundTrip, boolean isSecondLegSingleTrip, Boolean lightStyle, Boolean businessTrip, Boolean poolCar) {
		// dayCreatedFor is always today, and both legs get the same default subject text.
		CreateRideState state = new CreateRideState();
		state.dayCreatedFor = CalendarUtil.getCalendarToday();
		state.subject1 = this.getString(R.string.ride_subject);
		state.orig1ShortName = orig1ShortName;
		state.isOrigin1POI = isOrigin1POI;
		state.orig1Location = orig1;
		state.dest1ShortName = dest1ShortName;
		state.isDestination1POI = isDestination1POI;
		state.dest1Location = dest1;
		state.start1 = start1;
		state.drivingDuration1 = estimatedDuration1;
		state.role1 = role1;
		state.acceptedGender1 = acceptedGender1;
		state.acceptedHabit1 = acceptedHabit1;
		state.maxFreeSeats1 = maxFreeSeats1;
		state.maxDetourInMinutes1 = maxDetourInMinutes1;
		state.minSharedDurationInPercentage1 = minSharedDurationInPercentage1;
		state.anyRoute1 = anyRoute1;
		state.acceptsPayment1 = acceptsPayment1;
		state.claimPayment1 = claimPayment1;
		state.subject2 = this.getString(R.string.ride_subject);
		state.orig2ShortName = orig2ShortName;
		state.isOrigin2POI = isOrigin2POI;
		state.orig2Location = orig2;
		state.dest2ShortName = dest2ShortName;
		state.isDestination2POI = isDestination2POI;
		state.dest2Location = dest2;
		state.start2 = start2;
		state.drivingDuration2 = estimatedDuration2;
		state.role2 = role2;
		state.acceptedGender2 = acceptedGender2;
		state.acceptedHabit2 = acceptedHabit2;
		state.maxFreeSeats2 = maxFreeSeats2;
		state.maxDetourInMinutes2 = maxDetourInMinutes2;
		state.minSharedDurationInPercentage2 = minSharedDurationInPercentage2;
		state.anyRoute2 = anyRoute2;
		state.acceptsPayment2 = acceptsPayment2;
		state.claimPayment2 = claimPayment2;
		state.roundTrip = isRoundTrip;
		state.isSecondLegSingleTrip = isSecondLegSingleTrip;
		state.lightSequence = lightStyle;
		state.businessTrip = businessTrip;
		state.poolCar = poolCar;
		return state;
	}

	/**
	 * Each intent becomes one group holding one data row. Posted intents get a click callback; own
	 * intents get long-click copy and a row click listener.
	 */
	private RideIntentListAdapter.Group getTripSection(final ModelRideIntent rideIntent, boolean showDate) {
		RideIntentListAdapter.Group result = new RideIntentListAdapter.Group();
		final SparseArray<Object> data = new SparseArray();
		data.put(RideIntentListAdapter.DataFieldName.TYPE, RideIntentListAdapter.ItemType.ROW_OWN_RIDE);
		data.put(RideIntentListAdapter.DataFieldName.RIDE_INTENT, rideIntent);
		data.put(RideIntentListAdapter.DataFieldName.IS_FIRST_ON_DAY, showDate);
		data.put(RideIntentListAdapter.DataFieldName.UPDATING, rideIntent.isUpdating);
		data.put(RideIntentListAdapter.DataFieldName.EDIT_MODE_AVAIL, rideIntent.isEditable());
		if (rideIntent.isPostedIntent) {
			data.put(RideIntentListAdapter.DataFieldName.ONCLICK_POSTED_INTENT_CALLBACK, new View.OnClickListener() {
				public void onClick(View view) {
					// Posted intents without an invite URL ignore clicks. Otherwise the URL is
					// resolved to a sequence and its state opens the creation form; an error or an
					// empty sequence shows the expired-link toast, and exceptions are logged.
					if (rideIntent.inviteUrl != null) {
						DayViewActivity.this.changeSpinnerState(true);
						final ModelObjectResponse<ModelIntentSequence> intentSequenceResponse = new ModelObjectResponse(ModelIntentSequence.class);
						DayViewActivity.this.mCP.asyncResolveCreateURL(rideIntent.inviteUrl, new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelIntentSequence>>() {
							public ModelObjectResponse<ModelIntentSequence> getResponse() {
								return intentSequenceResponse;
							}

							public void onServerTaskCompleted() {
								try {
									DayViewActivity.this.changeSpinnerState(false);
									if (intentSequenceResponse.errorCode == DataAccessor.ErrorCode.APP_NONE) {
										ModelIntentSequence seq = intentSequenceResponse.result;
										if (!seq.sequence.isEmpty()) {
											CreateRideState state = seq.createState(true);
											DayViewActivity.this.startCreateForm(state);
										} else {
											ToastManager.displayToastLong(DayViewActivity.this.mThis, R.string.alert_msg_short_link_expired, true);
										}
									} else {
										ToastManager.displayToastLong(DayViewActivity.this.mThis, R.string.alert_msg_short_link_expired, true);
									}
								} catch (Exception e) {
									Logger.e(this.getClass(), "Error while resolving event URL: " + rideIntent.inviteUrl, e);
								}

							}
						});
					}

				}
			});
		} else {
			data.put(RideIntentListAdapter.DataFieldName.ON_LONG_CLICK_CALLBACK, new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					// Long-click copy: the sequence's state is fixed up and its ids are set to -1,
					// so the form creates new intents instead of editing the existing ones.
					ModelIntentSequence seq = DayViewActivity.this.mCP.findSequenceContainingRideById(rideIntent);
					if (seq != null) {
						final CreateRideState state = seq.createState(true);
						state.fixState(true, true);
						state.updateMode = false;
						state.id1 = -1L;
						state.id2 = -1L;
						final Calendar date = CalendarUtil.getCalendarToday();
						int year = date.get(Calendar.YEAR);
						int month = date.get(Calendar.MONTH);
						int day = date.get(Calendar.DAY_OF_MONTH);
						// The picker opens on today with today as its minimum date. The chosen day
						// is moved into the state, which then opens the form in copy mode; the
						// copied toast appears immediately, before a date is picked.
						DatePickerDialog dateDialog = new DatePickerDialog(DayViewActivity.this.mThis, android.R.style.Theme_DeviceDefault_Light_Dialog, new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
								date.set(Calendar.YEAR, year);
								date.set(Calendar.MONTH, monthOfYear);
								date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
								state.putInContextOfDay(date);
								state.updateMode = false;
								state.copyMode = true;
								DayViewActivity.this.startCreateForm(state);
							}
						}, year, month, day);
						CalendarUtil.setMinMaxDate(dateDialog, date, null);
						dateDialog.show();
						ToastManager.displayToastShort(DayViewActivity.this.mThis, state.roundTrip ? R.string.alert_msg_roundtrip_copied : R.string.alert_msg_single_ride_copied, true);
					}

					// Returning true consumes the long press, so no ordinary click follows it.
					return true;
				}
			});
			data.put(RideIntentListAdapter.DataFieldName.ONCLICK_CALLBACK, new RideIntentRowClickListener(rideIntent));
		}

		result.mData.add(data);
		return result;
	}

	public static CreateRideState getCreateRideState() {
		return AppGlobal._security.getIntentBackup();
	}

	/**
	 * Any running load is replaced by a silent one that ignores errors; the callback runs in
	 * onPostExecute once the new load has finished.
	 */
	public synchronized void reloadDataInBackground(Runnable callback) {
		cancelRefresh();
		this.createModelRetrievalTask(this, false, true, callback);
	}

	@SuppressLint({"NewApi"})
	public static void setCreateRideState(CreateRideState state) {
		AppGlobal._security.setIntentBackup(state);
	}

	/**
	 * Returns whether a task was running; the back key uses this to decide whether to leave.
	 */
	public static synchronized boolean cancelRefresh() {
		if (RETRIEVAL_TASK != null) {
			RETRIEVAL_TASK.cancel();
			RETRIEVAL_TASK = null;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The old task is cancelled before the new one is stored and started, and the orientation
	 * stays locked until onPostExecute or onCancel releases it.
	 */
	private synchronized ModelRetrievalTask createModelRetrievalTask(DayViewActivity activity, boolean showProgressDialog, boolean ignoreErrors, Runnable callback) {
		cancelRefresh();
		RETRIEVAL_TASK = new ModelRetrievalTask(activity, showProgressDialog, ignoreErrors, callback);
		RETRIEVAL_TASK.execute(new Void[0]);
		activity.blockOrientation(true);
		return RETRIEVAL_TASK;
	}

	static {
		// These codes block login or use entirely, so they are reported even during silent
		// reloads.
		NOT_IGNORABLE_ERRORS.add(DataAccessor.ErrorCode.SERVICE_DEPRECATED_USER_AGENT);
		NOT_IGNORABLE_ERRORS.add(DataAccessor.ErrorCode.AUTHORISATION_PASSWORD_LOCKED);
		NOT_IGNORABLE_ERRORS.add(DataAccessor.ErrorCode.AUTHORISATION_USER_LOCKED);
	}

	/**
	 * Not a View listener: the adapter calls onClick(forceMap) itself. Any running load is
	 * cancelled before details open.
	 */
	public class RideIntentRowClickListener {
		private final ModelRideIntent mRideIntent;

		private RideIntentRowClickListener(ModelRideIntent mri) {
			this.mRideIntent = mri;
		}

		public void onClick(boolean forceMap) {
			DayViewActivity.cancelRefresh();
			if (this.mRideIntent != null) {
				if (this.mRideIntent.isMatched()) {
					DayViewActivity.this.showRideDetails(this.mRideIntent, false, forceMap);
				} else {
					DayViewActivity.this.showIntentDetails(this.mRideIntent, false);
				}
			}

		}
	}

	/**
	 * Re-checked when a delayed tutorial fires, to skip it if its reason has gone away meanwhile.
	 */
	private interface TutorialCondition {
		boolean isMet();
	}

	/**
	 * Runs the model load for the activity. onInitialization sets up the progress display,
	 * doRetrieval loads through the content provider, and onSuccess hands the result to
	 * onModelRetrieved. onPostExecute and onCancel both release the orientation lock and the
	 * static task slot, and onException turns failures into alerts or dialogs.
	 */
	private class ModelRetrievalTask extends RetrievalTask {
		private long mStarted;
		private final DayViewActivity mInstance;
		private final boolean mShowProgress;
		private final boolean mIgnoreErrors;
		/**
		 * Set only in onPostExecute, after the static slot has already been cleared;
		 * refreshListView reads it.
		 */
		private boolean mFinished;
		private Runnable mCallback;

		private ModelRetrievalTask(DayViewActivity activity, boolean showProgressDialog, boolean ignoreErrors, Runnable callback) {
			super(activity);
			this.mInstance = activity;
			this.mShowProgress = showProgressDialog;
			this.mIgnoreErrors = ignoreErrors;
			this.mFinished = false;
			this.mCallback = callback;
		}

		protected void onInitialization() {
			super.onInitialization();
			if (this.mShowProgress) {
				String headline = this.mInstance.getString(R.string.dayview_loading_data);
				this.setProgressDialog(headline, this.mInstance.mCP.getModel() != null);
				this.mInstance.setRefreshing(true);
			}

		}

		/**
		 * When the terms dialog is open the load is cancelled before anything is fetched. A
		 * progress listener exists only when progress is shown, forwarding percent and text. The
		 * provider's last flag is true only when progress is shown and errors are not ignored.
		 */
		protected void doRetrieval() throws DataAccessorException, NetworkErrorException {
			this.mStarted = System.currentTimeMillis();
			Logger.i(this.getClass(), "loading model...");
			if (this.mInstance.mTOUDialogOpened) {
				this.cancel(true);
			} else {
				AbstractProgressListener progressListener = null;
				if (this.mShowProgress) {
					progressListener = new AbstractProgressListener() {
						public void onProgress(int progressInPercent, String info) {
							ModelRetrievalTask.this.publishProgress(new Integer[]{Integer.valueOf(progressInPercent)});
							ModelRetrievalTask.this.setProgressText(info);
						}
					};
				}

				// The refresh indicator is a view, so turning it on is posted to the UI thread
				// from this background step.
				this.mInstance.runOnUiThread(new Runnable() {
					public void run() {
						ModelRetrievalTask.this.mInstance.setRefreshing(true);
					}
				});

				try {
					this.mInstance.mCP.loadModel(progressListener, this, this.mShowProgress && !this.mIgnoreErrors);
				} catch (Exception e) {
					this.onException(e);
				}

			}
		}

		/**
		 * For silent loads the cancel time is recorded as an update notification. On the next
		 * resume any model updated before that time counts as outdated, so the load is retried.
		 */
		protected void onCancel() {
			Logger.i(this.getClass(), "canceled (" + (System.currentTimeMillis() - this.mStarted) + " ms)");
			this.mInstance.blockOrientation(false);
			this.mInstance.setRefreshing(false);
			DayViewActivity.RETRIEVAL_TASK = null;
			if (!this.mShowProgress) {
				TwoGoPreferences.setUpdateNotificationReceivedAt(System.currentTimeMillis());
			}

		}

		protected void onException(Exception e) {
			Logger.e(this.getClass(), "Exception in retrieval task.", e);
			// Exceptions other than DataAccessorException are treated as APP_NETWORK, and a
			// cancelled network call is ignored. A blocked account shows the server's error text;
			// new terms open the terms dialog.
			DataAccessor.ErrorCode ec = DataAccessor.ErrorCode.APP_NETWORK;
			if (e instanceof DataAccessorException) {
				ec = ((DataAccessorException)e).getErrorCode();
			}

			if (ec != DataAccessor.ErrorCode.APP_NETWORK_CANCELLED) {
				if (ec == DataAccessor.ErrorCode.GBAAS_BLOCKED) {
					AlertActivity.showAlert(this.mInstance, this.mInstance.getString(R.string.alert_title), null, ec, ((DataAccessorException)e).response.getErrorText());
				} else if (ec == DataAccessor.ErrorCode.LEGAL_NEW_TOU_AVAILABLE) {
					this.mInstance.showTwoGoDialog(DayViewActivity.DIALOG_TOU);
				} else if (this.mInstance.mCP.getModel() != null) {
					if (DataAccessor.ErrorCode.AUTHENTICATION_REQUIRED.equals(ec)) {
						ActivityHelper.forceLoginScreen(this.mInstance);
					}

					if (!this.mIgnoreErrors || DayViewActivity.NOT_IGNORABLE_ERRORS.contains(ec)) {
						AlertActivity.showAlert(this.mInstance, this.mInstance.getString(R.string.alert_title), null, ec, e);
					}
				} else {
					// Without a cached model each known code gets its own message in the
					// connection dialog. A deprecated client also sets the store flag; unknown
					// codes are traced and keep the unexpected-error text.
					Bundle args = new Bundle();
					String msg = this.mInstance.getString(R.string.alert_msg_unexpected_error);
					switch(ec) {
					case APP_NETWORK:
						msg = this.mInstance.getString(R.string.alert_msg_server);
						break;
					case APP_NETWORK_TIMEOUT:
						msg = this.mInstance.getString(R.string.alert_msg_network_timeout);
						break;
					case APP_DATA:
						msg = this.mInstance.getString(R.string.alert_msg_invalid);
						break;
					case SERVICE_DEPRECATED_USER_AGENT:
						msg = this.mInstance.getString(R.string.alert_msg_deprecated_client);
						args.putBoolean("navigateToStore", true);
						break;
					case AUTHORISATION_PASSWORD_LOCKED:
						msg = this.mInstance.getString(R.string.alert_msg_password_locked);
						break;
					case AUTHORISATION_USER_LOCKED:
						msg = this.mInstance.getString(R.string.alert_msg_user_locked);
						break;
					case SERVICE_TEMPORARILY_UNAVAILABLE:
						msg = this.mInstance.getString(R.string.alert_msg_down_for_maintenance);
						break;
					case SECURITY_PRIMARY_EMAIL_NOT_VERIFIED:
						msg = this.mInstance.getString(R.string.alert_msg_not_verified);
						break;
					case AUTHENTICATION_REQUIRED:
					case AUTHORISATION_PASSWORD_EXPIRED:
					case AUTHORISATION_PASSWORD_IDLE_TIME_EXCEEDED:
					case AUTHORISATION_PASSWORD_INVALID:
						msg = this.mInstance.getString(R.string.alert_msg_login);
						break;
					default:
						AppGlobal._security.traceException(e, this.mInstance);
					}

					args.putString("msg", msg);

					// The activity may already be closing when the load fails, so a failure to
					// open the dialog is only logged.
					try {
						this.mInstance.showTwoGoDialog(DayViewActivity.DIALOG_CONNECTION_PROBLEM, args);
					} catch (Exception dialogException) {
						Logger.d(this.getClass(), "Failed to open error dialog. Maybe the view is already closed.", dialogException);
					}
				}
			}

		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			this.mInstance.blockOrientation(false);
			// The static slot is cleared before the callback runs, so a callback can start a new
			// load right away.
			DayViewActivity.RETRIEVAL_TASK = null;
			this.mFinished = true;
			this.mInstance.setRefreshing(false);
			if (this.mCallback != null) {
				this.mCallback.run();
			}

		}

		protected void onSuccess() {
			Logger.i(this.getClass(), "finished (" + (System.currentTimeMillis() - this.mStarted) + " ms)");
			// The progress flag is passed on so a load that showed a dialog ends with the list
			// scrolled to today.
			this.mInstance.onModelRetrieved(this.mShowProgress);
		}
	}
}
