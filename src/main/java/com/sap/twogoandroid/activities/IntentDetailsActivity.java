/*
 * Shows one ride intent, found by the id in the launching Intent, as a list of trip rows and as a
 * map, with a tab that flips between the two. handleNewIntent loads the intent and builds the
 * tabs, map, action bar and list. getIntentSection builds row descriptors, and
 * inflateSectionsToSubElements expands each section placeholder into detail rows for
 * IntentDetailsListAdapter. updateActionButtons polls every 500 ms while the intent is updating,
 * then installs delete, edit, SMS and share buttons. The mLocationSharing runnable, queued on
 * mHandler from onResume and removed in onPause, prompts for location sharing and polls realtime
 * positions every 30 seconds.
 */
package com.sap.twogoandroid.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sap.android.util.logging.Logger;
import com.sap.android.util.misc.CalendarUtil;
import com.sap.android.util.os.Network;
import com.sap.android.util.os.PhoneServices;
import com.sap.android.util.os.ToastManager;
import com.sap.android.util.ui.AnimationHelper;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.Localization;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.misc.TwoGoPreferences;
import com.sap.twogoandroid.model.Model;
import com.sap.twogoandroid.model.ModelCar;
import com.sap.twogoandroid.model.ModelCommunity;
import com.sap.twogoandroid.model.ModelIntentSequence;
import com.sap.twogoandroid.model.ModelInviteDetails;
import com.sap.twogoandroid.model.ModelLocation;
import com.sap.twogoandroid.model.ModelMatchFinderProposal;
import com.sap.twogoandroid.model.ModelObjectResponse;
import com.sap.twogoandroid.model.ModelRideIntent;
import com.sap.twogoandroid.model.ModelSection;
import com.sap.twogoandroid.model.ModelTrip;
import com.sap.twogoandroid.model.ModelUser;
import com.sap.twogoandroid.view.SwitchView;
import com.sap.twogoandroid.widget.FacetedTab;
import com.sap.twogoandroid.widget.IntentDetailsListAdapter;
import com.sap.twogoandroid.widget.IntentDetailsListAdapter.Group;
import com.sap.twogoandroid.widget.TwoGoActionBar;
import com.sap.twogoandroid.widget.TwoGoDialog;
import com.sap.twogoandroid.widget.TwoGoListAdapter;
import com.sap.twogoandroid.widget.TwoGoMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IntentDetailsActivity extends AbstractTripDetailsActivity
{
	@Override
	protected List<Object> getSaveState()
	{
		// Appends the map scheme after whatever the superclass saves.
		List<Object> result = super.getSaveState();
		result.add(mMapScheme);
		return result;
	}

	@Override
	protected void setSaveState(List<Object> saveState)
	{
		// Restores only the map scheme, read as the first element of the saved list.
		mMapScheme = (String)saveState.get(0);
	}

	/**
	 * Key of the long extra carrying the ride intent id; a missing extra or the value -1 means no
	 * id.
	 */
	public static final String EXTRA_INTENT_ID = "INTENT_ID";

	// actionbar buttons
	public static final TwoGoActionBar.Icon SHARE = TwoGoActionBar.Icon.Icon2;
	public static final TwoGoActionBar.Icon EDIT = TwoGoActionBar.Icon.Icon3;
	public static final TwoGoActionBar.Icon DELETE = TwoGoActionBar.Icon.Icon4;
	public static final TwoGoActionBar.Icon TEXT_MESSAGE = TwoGoActionBar.Icon.Icon5;
	/**
	 * Dialog ids passed to showTwoGoDialog or showDialog and switched on in onCreateDialog.
	 */
	private static final int DIALOG_SMS = 0;
	private static final int DIALOG_SHARE_LOCATION = 1;
	private static final int DIALOG_SHARE_INTENT = 2;

	/**
	 * Intent being shown; replaced by the fresh copy once an update finishes in
	 * updateActionButtons.
	 */
	private ModelRideIntent mRideIntent;
	private TextView mDate;
	private Handler mHandler;
	private FacetedTab mFacetedTab;
	private SwitchView mMainSwitchView;
	/**
	 * Current map scheme: updated by the map's listener, kept across recreation by the save state,
	 * and reapplied in onResume.
	 */
	private String mMapScheme = "carnav.traffic.day";
	private boolean mIsMapInitialized = false;
	/**
	 * True while a realtime position request is in flight; its completion callback requeues the
	 * poll, so onResume does not queue another one.
	 */
	private boolean mRealtimeRequestPending = false;
	/**
	 * 0 is the list tab and 1 is the map tab, matching the button order given to FacetedTab.
	 */
	private int mSelectedTab;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger.d(getClass(), "onCreate");

		// Without the shared content provider nothing can be loaded, so the user is sent back to
		// login and this activity finishes.
		if (AppGlobal._contentProvider != null)
		{
			setContentView(R.layout.intent_details_view);
			mDate = (TextView)findViewById(R.id.tv_date);
			mHandler = new Handler();

			Intent intent = getIntent();
			handleNewIntent(intent);

			mButtonBar = createButtonBar();
		}
		else 
		{
			// fallback for when the activity is re-created but the app global (object) was discarded
			Intent intent = ActivityHelper.createIntent(this, LoginActivity.class,
				Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			ActivityHelper.finish(this);
		}
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		setBackFromExternalContent();
	}

	/**
	 * If the new Intent carries no id, the previously shown mRideIntent stays and the screen is
	 * rebuilt from it.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		handleNewIntent(intent);
	}

	private void handleNewIntent(Intent intent)
	{
		if (intent.hasExtra(EXTRA_INTENT_ID))
		{
			// The -1 default catches an extra that is present but not a long.
			long intentID = intent.getLongExtra(EXTRA_INTENT_ID, -1);
			if (intentID != -1)
			{
				mRideIntent = AppGlobal._contentProvider.findRideIntentById(intentID);
			}
		}

		// An unknown id shows an alert and closes the screen; nothing else is built.
		if (mRideIntent == null)
		{
			AlertActivity.showAlert(mThis, getString(R.string.alert_title_intent_nonexistent),
				null, getString(R.string.alert_msg_intent_nonexistent));
			ActivityHelper.finish(this);
		}
		else 
		{
			Localization loc = getLocalization();
			mDate.setText(loc.textifyDate(
				CalendarUtil.getCalendar(mRideIntent.earliestDeparture), CalendarUtil.getCalendar()));
			Localization.returnInstance(loc);

			// if the device is Offline we set the map to the list view because intent details map view still needs online 
			mSelectedTab = (Network.isAvailable(this) && TwoGoPreferences.getIntentDetailsInitialMapView()) ? 1 : 0;
			// The map tab starts selected only when the network is up and the stored preference
			// asks for it. The spinner shown here is hidden by the map's post-draw runnable.
			if (mSelectedTab == 1)
			{
				changeMapSpinnerState(true);
			}

			// create map
			mMap = new TwoGoMap(this, mMapScheme, new TwoGoMap.OnMapSchemeChangedListener() {
                @Override
				public void onMapSchemeChanged(String mapScheme)
				{
					// Keeping the scheme lets onResume and the saved state reapply it.
					mMapScheme = mapScheme;
				}
			});

			FacetedTab.TabSelectionListener tabListener = new FacetedTab.TabSelectionListener()
			{
				@Override
				public void onSelected(int btnId)
				{
					// This listener handles user taps and is also called directly after setup. It
					// flips and tracks only when the tab really changes, so the setup call, where
					// mSelectedTab already matches, only initialises content.
					if (btnId == 1)
					{
						// Runs on every selection of the map tab, so permissions are rechecked and
						// the map listeners are registered again each time.
						ensureMapIsInitialized();

						// on selecting the map, check whether data can be requested from the server
						AppGlobal._contentProvider.testForAvailability(mThis, ContentProvider.REQUIRES_NETWORK);
						// Remembers the choice so the next opening starts on the same tab.
						TwoGoPreferences.setIntentDetailsInitialMapView(true);
						if (mSelectedTab == 0)
						{
							mMainSwitchView.applyRotation();
							mSelectedTab = 1;
							ActivityHelper.trackEvent(mThis, "Intent", "show_details_map", "");
						}
					}
					else 
					{
						TwoGoPreferences.setIntentDetailsInitialMapView(false);
						if (mSelectedTab == 1)
						{
							mMainSwitchView.applyRotation();
							mSelectedTab = 0;
							ActivityHelper.trackEvent(mThis, "Intent", "show_details_list", "");
						}
					}
				}
			};

			// Button order fixes the indices: list is 0, map is 1.
			mFacetedTab = new FacetedTab(getWindow().getDecorView(), 
					new int[] { R.id.btn_list, R.id.btn_map }, tabListener);
			mFacetedTab.selectTab(mSelectedTab);
			// Tracks the initially shown view once; the direct listener call below adds no event
			// because no flip happens.
			if(mSelectedTab == 1)
				ActivityHelper.trackEvent(mThis, "Intent", "show_details_map", "");
			else
				ActivityHelper.trackEvent(mThis, "Intent", "show_details_list", "");

			// swing between list and map
			ViewGroup mainFlipContainer = (ViewGroup)findViewById(R.id.flip_container);
			mainFlipContainer.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
			// Built after selectTab. Any listener call made before this point finds mSelectedTab
			// equal to the tab, so it never reaches applyRotation on the still-null view. The
			// boolean picks the side that starts visible.
			mMainSwitchView = new SwitchView(mainFlipContainer, 
				findViewById(android.R.id.list), findViewById(R.id.map_container),
				600, 310.0F, 
				0, 
				(mSelectedTab == 1), null);

			// init the content of the tab view
			tabListener.onSelected(mSelectedTab);
			// The action bar comes before the list because updateActionButtons may replace
			// mRideIntent and rebuild the list itself.
			initActionBar();
			showRequestInfo();
		}			
	}

	/**
	 * Asks for the map permissions with an explanation string. On grant it starts the map with
	 * initMap as the callback, hides the spinner after the first draw, and opens directions for a
	 * tapped address. On denial the map shows a missing-permissions text.
	 */
	private void ensureMapIsInitialized()
	{
        String[] requestedPermission = TwoGoMap.REQUEST_MAP_PERMISSIONS;
		requestPermissions(mThis, Integer.valueOf(R.string.permission_explanation_external_storage_fine_location_map),
				new TwoGoBaseActivity.PermissionsRequestResponseHandler(requestedPermission)
		{
			@Override
			public void onPermissionsGranted()
			{
				mMap.init(new Runnable()
				{
					@Override
					public void run()
					{
						initMap();
					}
				});

				mIsMapInitialized = true;
				mMap.setOnPostDrawRunnable(new Runnable()
				{
					@Override
					public void run()
					{
						changeMapSpinnerState(false);
					}
				});

				mMap.setOnAddressSelectedListener(new TwoGoMap.OnAddressSelectedListener()
				{
					@Override
                    public void onAdressSelected(ModelLocation location)
					{
                        // getDirectionsIntent may return null, in which case the tap does nothing.
                        Intent intent = Misc.getDirectionsIntent(mThis, location);
                        if (intent != null)
                        {
                            // Marks the pause as caused by external content before leaving;
                            // onPostResume clears the mark on return.
                            setPausedForExternalContent();
                            startActivity(intent);
							ActivityHelper.trackEvent(mThis, "Intent", "open_geo_location", "from_map");
						}
					}
				});
			}

			@Override
			public void onPermissionsDenied(List<String> notGrantedPermissions)
			{
				super.onPermissionsDenied(notGrantedPermissions);

				// tell the user that the map lacks the needed permissions
				mMap.displayMissingPermissionsText();
			}
		});
	}

	private void initMap()
	{
		// Draws the route from the intent's waypoints and earliest departure, but only once the
		// map reports it is initialized.
		if(mMap.isInitialized())
		{
			mMap.setRoute(mRideIntent.getWaypointsForMap(), new Date(mRideIntent.earliestDeparture));
		}		
	}

	/**
	 * Left group closes the screen. The title is chosen in this order: matched with the user among
	 * the trip's drivers gives driver; matched otherwise gives passenger; unmatched and past gives
	 * past; anything else gives unmatched.
	 */
	private void initActionBar()
	{
		mActionBar = createActionBar();
		mActionBar.setGroupLeftListener(true, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ActivityHelper.finish(mThis);
			}
		});

		if (mRideIntent.isMatched())
		{
			ModelTrip trip = mRideIntent.trip;
			ModelUser user = AppGlobal._contentProvider.getUser();
			if (trip.getDrivers().contains(user))
			{
				mActionBar.setGroupLeft(getString(R.string.ab_title_driver_itinerary));
			}
			else 
			{
				mActionBar.setGroupLeft(getString(R.string.ab_title_passenger_itinerary));
			}
		}
		else if (mRideIntent.isInPast())
		{
			mActionBar.setGroupLeft(getString(R.string.ab_title_past_itinerary));
		}
		else
		{
			mActionBar.setGroupLeft(getString(R.string.ab_title_unmatched_itinerary));
		}

		mActionBar.setGroupCenter(null);
		updateActionButtons();
	}

	private void updateActionButtons()
	{
		final ContentProvider cp = AppGlobal._contentProvider;
		// Re-reads the intent from the provider by id; if it no longer exists the screen closes.
		final ModelRideIntent intent = cp.findRideIntentById(mRideIntent.id);

		if (intent == null)
		{
			ActivityHelper.finish(mThis);
		}
		else 
		{
			final ModelIntentSequence sequence = cp.findSequenceContainingRideById(mRideIntent);
			// While the provider marks the intent as updating, a loading indicator shows and a
			// check is posted every 500 ms. When the update ends, the fresh intent is adopted, the
			// list rebuilt and this method runs again.
			if (intent.isUpdating)
			{
				mActionBar.setLoadingRight(true);
				mHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						ModelRideIntent ri = cp.findRideIntentById(mRideIntent.id);
						if (ri == null)
						{
							ActivityHelper.finish(mThis);
						}
						else if (ri.isUpdating)
						{
							// Reposts the same runnable, so the polling continues until isUpdating
							// clears or the intent disappears.
							mHandler.postDelayed(this, 500);
						}
						else 
						{
							mRideIntent = ri;
	
							// we've got a new intent, assign to list view
							showRequestInfo();							
							// mHandler was created on the main thread in onCreate, so this runs
							// immediately there.
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									updateActionButtons();
								}
							});
						}
					}
				}, 500);
			}
			else
			{
				mActionBar.setLoadingRight(false);
				// Buttons appear only when the intent belongs to a known sequence and is either
				// upcoming with a non-negative id, or recurring. For example, a past one-off
				// intent gets none, while a past recurring one still does.
				if ((sequence != null) && 
						((!mRideIntent.isInPast() && (mRideIntent.id >= 0)) ||
						(mRideIntent.recurringIntentId != null)))
				{
					mActionBar.setIcon(DELETE, R.string.icon_trash_white,
						getString(R.string.btn_delete), new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Delete does not delete here. It returns RESULT_OK with the id
								// under "rideIntentId" to the caller and finishes.
								Intent payload = new Intent();
								payload.putExtra("rideIntentId", mRideIntent.id);
								setResult(RESULT_OK, payload);
								ActivityHelper.finish(mThis);
							}
						});
	
					mActionBar.setIcon(EDIT, R.string.icon_edit,
						getString(R.string.icon_description_edit), new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Request code 0 pairs with onActivityResult, which forwards a
								// successful edit to this screen's caller.
								Intent intent = ActivityHelper.createIntent(mThis, EditIntentActivity.class);
								intent.putExtra("EXTRA_RIDE_CREATE_STATE", sequence.createState(false));
								startActivityForResult(intent, 0);
							}
						});
	
					// The SMS button needs at least one participant phone number and a device that
					// can send SMS.
					if (cp.existsPhoneNumberOfParticipants(mRideIntent) && PhoneServices.isSMSAvailable(mThis))
					{
						mActionBar.setIcon(TEXT_MESSAGE, R.string.icon_comment_text,
							getString(R.string.icon_description_sms_passengers),
								new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										if (AppGlobal._contentProvider.testForAvailability(mThis, ContentProvider.NOT_FOR_MOCK_MODE))
										{
											// Within 30 minutes of the ride being active the user
											// picks a canned message; otherwise an empty SMS
											// opens.
											if (mRideIntent.isActiveWithinXMinutes(30))
											{
												showTwoGoDialog(DIALOG_SMS);
												ActivityHelper.trackEvent(mThis, "Ride", "send_sms",
														"driver_active");
											}
											else
											{
												sendSMS("");
												ActivityHelper.trackEvent(mThis, "Ride", "send_sms",
														"driver_inactive");
											}
										}
									}
								});
					}

					final ModelUser user = cp.getUser();
					final Model model = cp.getModel();
					final List<C.Sharing> sharingOptions = user.getSharingOptions(model);
					if (sharingOptions.size() > 0)
					{
						// Built with literal placeholder text only to test whether external
						// sharing is possible; the real subject and body come from the server in
						// shareExternal.
						final Intent sharingIntent = 
							ActivityHelper.getSharingIntent(mThis, model, user, "subject", "body");
						mActionBar.setIcon(SHARE, R.string.icon_share, 
							getString(R.string.btn_share), new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									// With a single option, external sharing wins if a sharing
									// intent exists; otherwise it falls back to followers, and
									// Community does nothing. Several options open the share
									// dialog.
									if (sharingOptions.size() == 1)
									{
										if (sharingIntent != null)
										{
											shareExternal(cp, sequence, model, user);
										}
										else
										{
											if (sharingOptions.contains(C.Sharing.FollowerFollowing))
											{
												shareFollowerFollowing(cp, sequence, user);
											}
			
											else if (sharingOptions.contains(C.Sharing.Community))
											{
												// TODO generate dialog with possible communities
											}
										}
									}
									else 
									{
										showDialog(DIALOG_SHARE_INTENT);
									}
								}
						});
					}
					else 
					{
						// No sharing options: the share slot is cleared.
						mActionBar.setIcon(SHARE, null, null, null);
					}
				}
			}
		}
	}

	/**
	 * Posts the sequence's first ride to the model's "Follower" community, but only when that
	 * community exists and has members. A spinner shows during the request; on success the toast
	 * wording depends on whether there is one member or several.
	 */
	private void shareFollowerFollowing(final ContentProvider cp, ModelIntentSequence sequence, final ModelUser user)
	{
		Model model = cp.getModel();
		if (model != null)
		{
			final ModelCommunity follower = model.getCommunity("Follower");
			if ((follower != null) && (follower.members.size() > 0))
			{
				changeSpinnerState(true);

				final ModelObjectResponse<ModelCommunity> communityResponse = 
					new ModelObjectResponse<ModelCommunity>(ModelCommunity.class);
					
				cp.asyncPostToCommunity(follower.id, 
					sequence.sequence.get(0).id,
					new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelCommunity>>()
					{
						@Override
						public ModelObjectResponse<ModelCommunity> getResponse()
						{
							return communityResponse;
						}

						@Override
						public void onServerTaskCompleted()
						{
							changeSpinnerState(false);
							if (communityResponse.errorCode == DataAccessor.ErrorCode.APP_NONE)
							{
								if (follower.members.size() > 1)
								{
									ToastManager.displayToastLong(mThis, 
										getString(R.string.msg_intent_posted_to_followers_success), true);
								}
								else 
								{
									ToastManager.displayToastLong(mThis, 
										getString(R.string.msg_intent_posted_to_follower_success), true);
								}
							}
						}
					});
			}
		}
	}

	private void shareExternal(final ContentProvider cp, final ModelIntentSequence sequence,
		final Model model, final ModelUser user)
	{
		changeSpinnerState(true);

		final ModelObjectResponse<ModelInviteDetails> inviteDetailsResponse = 
			new ModelObjectResponse<ModelInviteDetails>(ModelInviteDetails.class);
			
		// Asks the server for invite text for the sequence's first ride, then builds the sharing
		// intent from its subject and body.
		cp.asyncGetInviteDetails(
			sequence.sequence.get(0).id,
			new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelInviteDetails>>()
			{
				@Override
				public ModelObjectResponse<ModelInviteDetails> getResponse()
				{
					return inviteDetailsResponse;
				}

				@Override
				public void onServerTaskCompleted()
				{
					changeSpinnerState(false);

					try
					{
						if (inviteDetailsResponse.errorCode == DataAccessor.ErrorCode.APP_NONE)
						{
							ModelInviteDetails details = inviteDetailsResponse.result;
							Intent sharingIntent = ActivityHelper.getSharingIntent(mThis, model, user,
								details.subject, details.body);
							if (sharingIntent != null)
							{
								setPausedForExternalContent();
								startActivity(sharingIntent);
								// The event label records whether the shared sequence is a round
								// trip.
								ActivityHelper.trackEvent(mThis, "Intent", "share", 
									sequence.isRoundTrip() ? "round_trip" : "single_trip");
							}
						}
					}
					catch (Exception ex)
					{
						Logger.e(getClass(), "Error while parsing invite details message.", ex);
					}
				}
			});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a successful edit, request code 0, is handled: its data is passed on to this
		// screen's caller and the screen closes.
		if ((requestCode == 0) && (resultCode == RESULT_OK))
		{
			setResult(RESULT_OK, data);
			ActivityHelper.finish(mThis);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Logger.d(getClass(), "onSaveInstanceState");
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
		Logger.d(getClass(), "onRestoreInstanceState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Removing before posting keeps at most one tick queued. The first tick comes 5 seconds
		// after resume, unless a realtime request is still pending and will requeue itself.
		if (isSuccessfullyResumed())
		{
			mHandler.removeCallbacks(mLocationSharing);
			if (!mRealtimeRequestPending)
			{
				mHandler.postDelayed(mLocationSharing, 5000);
			}
			mMap.setMapScheme(mMapScheme);
		}
	}

	@Override
	protected void onPause()
	{
		// Stops the polling chain while the activity is not visible.
		mHandler.removeCallbacks(mLocationSharing);

		super.onPause();
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		// Returns null for the location-sharing dialog when offline and for unknown ids.
		TwoGoDialog dialog = createDialog();

		switch (id)
		{
		case DIALOG_SMS:
			dialog.init(id, true, false);
			dialog.setTitle(R.string.dialog_title_sms_passengers);
			final String[] smsItems = getResources().getStringArray(R.array.sms_all);
			ArrayAdapter<String> smsAdapter = new ArrayAdapter<String>(this,
					R.layout.row_text, smsItems);
			dialog.initSingleChoiceList(smsAdapter, 0, true,
				new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
						int position, long id)
					{
						// The tapped canned message becomes the SMS body.
						String msg = smsItems[position];
						sendSMS(msg);
					}
				}, null);
			break;
		case DIALOG_SHARE_LOCATION:
			if (!Network.isAvailable(mThis))
			{
				dialog = null;
			}
			else 
			{
				// Buttons are identified in the click listener by their string resource ids.
				dialog.init(id, false, false,
					R.string.text_no, R.string.text_yes);
				dialog.setTitle(R.string.dialog_title_location_sharing);
				dialog.setText(R.string.dialog_msg_location_sharing, R.string.privacy_statement_share_location);

				dialog.initListeners(null, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// "No" records the refusal. "Yes" asks for fine location and enables
						// sharing only once it is granted; nothing is recorded on denial.
						if (whichButton == R.string.text_no)
						{
							Misc.setShareLocation(false);
						}
						else if (whichButton == R.string.text_yes)
						{
							String[] requestedPermissions =
									{ 	"android.permission.ACCESS_FINE_LOCATION" };
							requestPermissions(mThis, null,
									new TwoGoBaseActivity.PermissionsRequestResponseHandler(requestedPermissions)
							{
								@Override
								public void onPermissionsGranted()
								{
									Misc.setShareLocation(true);
								}
							});
						}
					}
				});
			}
			break;
		case DIALOG_SHARE_INTENT:
			final ContentProvider cp = AppGlobal._contentProvider;
			final Model model = cp.getModel();
			final ModelUser user = cp.getUser();
			final List<C.Sharing> sharingOptions = user.getSharingOptions(model);

			// generate choice list from the available sharing options
			final Map<Integer, C.Sharing> choiceMap = new HashMap<Integer, C.Sharing>();
			final List<String> sharingItems = new ArrayList<String>();
			if (sharingOptions.contains(C.Sharing.FollowerFollowing))
			{
				choiceMap.put(sharingItems.size(), C.Sharing.FollowerFollowing);
				sharingItems.add(getString(R.string.dialog_option_follower));
			}
			if (sharingOptions.contains(C.Sharing.Community))
			{
				choiceMap.put(sharingItems.size(), C.Sharing.Community);
				sharingItems.add(getString(R.string.dialog_option_community));
			}
			if (sharingOptions.contains(C.Sharing.External))
			{
				choiceMap.put(sharingItems.size(), C.Sharing.External);
				sharingItems.add(getString(R.string.dialog_option_external));
			}

			dialog.init(id, true, false);
			dialog.setTitle(R.string.dialog_title_share);
			ArrayAdapter<String> sharingAdapter =
					new ArrayAdapter<String>(this, R.layout.row_text, sharingItems);
			dialog.initSingleChoiceList(sharingAdapter, 0, true,
				new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
						int position, long id)
					{
						C.Sharing sharingOption = choiceMap.get(position);

						ModelIntentSequence sequence = 
							cp.findSequenceContainingRideById(mRideIntent);
						if (sequence != null)
						{
							switch (sharingOption)
							{
							case FollowerFollowing:
								shareFollowerFollowing(cp, sequence, user);
								break;
							case External:
								shareExternal(cp, sequence, model, user);
								break;
							// Community falls through to default and does nothing.
							case Community:
							// TODO generate submenu with possible communities
							default: break;
							}
						}
					}
				}, null);
			break;

		default:
			dialog = null;
			break;
		}

		return dialog;
	}

	private void sendSMS(String msg)
	{
		final Set<String> numbers =
				AppGlobal._contentProvider.getPhoneNumbersOfParticipants(mRideIntent);
		// Opens the SMS app only when at least one participant number is known.
		if (numbers.size() > 0)
		{
			setPausedForExternalContent();
			PhoneServices.sendSMS(mThis, numbers, msg);
		}
	}

	private void showRequestInfo()
	{
		// Each call installs a new adapter holding a single group built from the current
		// mRideIntent.
		AnimationHelper.setCascadeAnimation(getListView(),
				100);
		List<Group> groups = new ArrayList<Group>();
		groups.add(getIntentSection());

		TwoGoListAdapter adapter = new IntentDetailsListAdapter(this, groups);
		setListAdapter(adapter);
	}

	private Group getIntentSection()
	{
		final ContentProvider cp = AppGlobal._contentProvider;

		Group result = new Group();

		// A trip exists for a matched intent. Without one, the origin and destination are shown as
		// a search in progress, with alternatives if there are any.
		ModelTrip trip = mRideIntent.trip;

		final ModelUser user = cp.getUser();
		if (trip != null)
		{
			List<ModelSection> sections = new ArrayList<ModelSection>();
			for (ModelSection section : trip.sections)
			{
				// Each trip section is split at the user's stops into several display sections.
				sections.addAll(section.createSectionsFromStops(user));
			}

			SparseArray<Object> currentSection = null;
			ModelSection previousSection = null;
			for (int i = 0; i < sections.size(); ++i)
			{
				ModelSection section = sections.get(i);
				// A virtual TwoGo section counts as closing only if it is the very last section.
				boolean isLastTwoGoSection = section.isVirtualTwoGoSection() && (i == sections.size() - 1); 

				// a virtual TwoGo section at the end is drawn in rail color
				int sectionColor = 
					isLastTwoGoSection ? getResources().getColor(R.color.transport_rail) :
					getColor(section);

				// The first section starts with an opening marker; each later one starts with a
				// connector blending the previous section's color into its own.
				if (previousSection == null)
				{
					result.mData.add(createStartEnd(sectionColor));
				}
				else
				{
					SparseArray<Object> connector = 
						createConnector(getColor(previousSection), sectionColor);
					long transferTime =
							getTransferTime(previousSection, section);
					// With no transfer time, the previous section's arrival row is hidden unless
					// that section is public transport.
					if (transferTime > 0)
					{
						connector.put(IntentDetailsListAdapter.DataFieldName.TEXT_STRING, String.format(
							getString(R.string.intent_details_transfer_time),
							transferTime));
					}
					else if (currentSection != null)
					{
						// currentSection here still refers to the previous section's row.
						currentSection.put(IntentDetailsListAdapter.DataFieldName.SECTION_HIDE_ARRIVAL, !previousSection.isPublicTransport());
					}

					result.mData.add(connector);
				}

				currentSection = createSection(section, trip, sectionColor);
				result.mData.add(currentSection);

				// A closing virtual TwoGo section ends the list itself: its arrival is hidden and
				// an end marker is added. Resetting previousSection skips the closing segment
				// below.
				if (isLastTwoGoSection)
				{
					previousSection = null;
					currentSection.put(IntentDetailsListAdapter.DataFieldName.SECTION_HIDE_ARRIVAL, true);
					result.mData.add(createStartEnd(sectionColor));
				}
				else 
				{
					previousSection = section;
				}
			}

			// Otherwise the list ends with a connector to the rail color and a fake copy of the
			// last section, whose arrival row is hidden. Example: sections walk and car give
			// marker, walk, connector, car, connector, fake car copy, marker.
			if (previousSection != null)
			{
				int previousColor = getColor(previousSection);
				int color = getResources().getColor(R.color.transport_rail);
				result.mData.add(createConnector(previousColor, color));

				// add a closing section copied from the last section
				ModelSection endSection = previousSection.copySection();
				endSection.routeType = C.TransportType.fake;

				currentSection.put(IntentDetailsListAdapter.DataFieldName.SECTION_HIDE_ARRIVAL, true);
				currentSection = createSection(endSection, trip, color);
				result.mData.add(currentSection);

				result.mData.add(createStartEnd(color));
			}
		}
		else 
		{
			int headerResId;
			switch (mRideIntent.role)
			{
				case Passenger:
					headerResId = R.string.intent_details_searching_for_driver;
					break;
				case Driver:
					headerResId = R.string.intent_details_searching_for_passenger;
					break;
				default:
					headerResId = R.string.intent_details_searching_for_either;
					break;
			}

			ModelSection startSection = new ModelSection();
			startSection.routeType = C.TransportType.fake;
			startSection.departureTime = mRideIntent.earliestDeparture;
			startSection.departureLocationName = mRideIntent.getShortNameOrig();
			startSection.departureLocation = mRideIntent.origin;

			ModelSection endSection = new ModelSection();
			endSection.routeType = C.TransportType.fake;
			// The end section shows the latest arrival in its departure fields, since
			// createSection reads departure time and location.
			endSection.departureTime = mRideIntent.latestArrival;
			endSection.departureLocationName = mRideIntent.getShortNameDest();
			endSection.departureLocation = mRideIntent.destination;

			int color = getResources().getColor(R.color.transport_other);
			// The "searching" header and the alternatives are shown only for intents that are not
			// in the past.
			if (!mRideIntent.isInPast())
			{
				result.mData.add(createHeader(color, headerResId));
			}

			result.mData.add(createSection(startSection, null, null));
			result.mData.add(createStartEnd(color));
			result.mData.add(createSection(endSection, null, null));
			result.mData.add(createStartEnd(color));

			if (!mRideIntent.isInPast())
			{
				result.mData.add(createHeader(color, R.string.intent_details_alternatives));
				if (mRideIntent.matchFinderProposals.isEmpty() &&
						mRideIntent.transitRoutingTrips.isEmpty())
				{
					result.mData.add(createText(color, R.string.intent_details_no_alternatives_found_yet));
					result.mData.add(createStartEnd(color));
				}

				// Shared by both loops, so only one leading divider appears before the first
				// alternative of either kind.
				boolean isFirst = true;
				if (!mRideIntent.matchFinderProposals.isEmpty())
				{
					for (ModelMatchFinderProposal proposal : 
							mRideIntent.matchFinderProposals)
					{
						String changes =
							proposal.getChangesText(mThis, mRideIntent, false);
						// Proposals whose changes text is null are skipped entirely.
						if (changes != null)
						{
							if (isFirst)
							{
								isFirst = false;
								result.mData.add(createDivider());
							}
	
							result.mData.add(
								createTwoGoMatchFinderProposal(proposal, mRideIntent));
							result.mData.add(createDivider());
						}
					}
	
					// The closing marker is added even when every proposal was skipped.
					result.mData.add(createStartEnd(color));
				}

				if (!mRideIntent.transitRoutingTrips.isEmpty())
				{
					for (ModelTrip transitTrip : mRideIntent.transitRoutingTrips)
					{
						if (isFirst)
						{
							isFirst = false;
							result.mData.add(createDivider());
						}

						result.mData.add(createTransitRoutingTrip(transitTrip));
						result.mData.add(createDivider());
					}

					result.mData.add(createStartEnd(color));
				}
			}
		}

		return inflateSectionsToSubElements(result);
	}

	/**
	 * Rows whose COMMON_TYPE is -1 are section placeholders and are expanded; every other row is
	 * copied unchanged. Each expansion is framed by two section dividers and holds departure,
	 * address, participant rows for TwoGo sections, and arrival.
	 */
	private Group inflateSectionsToSubElements(Group original)
	{
		Group result = new Group();
		for (SparseArray<Object> section : original.mData)
		{
			if ((Integer)section.get(IntentDetailsListAdapter.DataFieldName.COMMON_TYPE) != -1)
			{
				result.mData.add(section);
			}
			else 
			{
				final ContentProvider cp = AppGlobal._contentProvider;

				ModelSection sectionObject = (ModelSection)section.get(IntentDetailsListAdapter.DataFieldName.SECTION_OBJECT);
				ModelTrip trip = (ModelTrip)section.get(IntentDetailsListAdapter.DataFieldName.TRIP_OBJECT);

				// add section divider
				result.mData.add(createSectionDivider(section));

				// add first stop (possibly driver) of section
				result.mData.add(createSectionDepartureTimeLocation(section));
		
				// possibly add address of first stop
				result.mData.add(createSectionAddress(section));
		
				// Row count after the address row, used below to tell whether any participant rows
				// were added.
				int resultSize = result.mData.size();
		
				// Participant rows apply only to TwoGo sections of a matched trip.
				if ((trip != null) && sectionObject.isTwoGoSection())
				{
					ModelUser driver = sectionObject.getDriver(trip);
					final ModelUser user = cp.getUser();
	
					boolean isDriver = (driver != null) && driver.equals(user);
					ModelCar car = null;
					if (sectionObject.vehicle != null)
					{
						car = sectionObject.vehicle.toCar();
					}
					
					// A driver sees the car on the first section only, plus the passengers to pick
					// up in every section.
					if (isDriver)
					{
						if (sectionObject.isFirstSection())
						{
							addCarSection(result, section, car);
						}
	
						int totalNumberOfTripUsers = trip.getPassengers().size();
						// The singular pick-up text is used when the whole trip has exactly one
						// passenger.
						int singlePickupText = (totalNumberOfTripUsers == 1) ?
								R.string.intent_details_pick_up_single_passenger : 
								R.string.intent_details_pick_up_passenger;
						addUserSections(result, section, sectionObject.getDeparturePickUp(trip), totalNumberOfTripUsers, 
							C.ROLE.Passenger, singlePickupText, R.string.intent_details_pick_up_passengers);
					}
					else if (sectionObject.isFirstSection())
					{
						addUserSection(result, section, driver, C.ROLE.Driver, null);
						addCarSection(result, section, car);
						addBillingSection(result, section, sectionObject.billing,
								getString(R.string.intent_details_fair_share_for_driver));
						addUserSections(result, section, sectionObject.getOtherPassengers(trip, user),
							trip.getPassengers().size(), C.ROLE.Passenger,
							R.string.intent_details_fellow_passenger, R.string.intent_details_fellow_passengers);
					}
				}
		
				SparseArray<Object> arrival = createSectionArrivalTimeLocation(section);
				if (arrival != null)
				{
					result.mData.add(arrival);
				}
				else if ((result.mData.size() == resultSize) && (sectionObject.arrivalDropOff.isEmpty()))
				{
					result.mData.add(createSectionHeader(result.mData.get(resultSize - 1), ""));
				}
				
				// end of section
				result.mData.add(createSectionDivider(section));		
			}
		}

		return result;
	}

	/**
	 * Runs on mHandler. While the activity is paused it does nothing and does not requeue, so the
	 * chain stops until onResume starts it again.
	 */
	private Runnable mLocationSharing = new Runnable()
	{
		@Override
		public void run()
		{
			if (!isPaused())
			{
				final ContentProvider cp = AppGlobal._contentProvider;

				if (mRideIntent.isTimeOkToShareOwnLocation())
				{
					// The sharing prompt appears only in the allowed time window and only while no
					// sharing choice is stored; a failure to show it is logged.
					if (!Misc.getShareLocationSet())
					{
						try
						{
							showTwoGoDialog(DIALOG_SHARE_LOCATION);
						}
						catch (Exception e)
						{
							Logger.d(getClass(), "Cannot open share location dialog.", e);
						}
					}
				}

				if (mRideIntent.isTimeOkToShowOtherLocations())
				{
					// The screen is kept on only while the map tab shows realtime positions.
					if (mSelectedTab == 1)
					{
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
					else
					{
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}

					final ModelObjectResponse<ModelRideIntent> rideIntentResponse =
						new ModelObjectResponse<ModelRideIntent>(ModelRideIntent.class);
					// Set before the request so onResume does not queue a second tick while this
					// one is outstanding.
					mRealtimeRequestPending = true;
	
					cp.asyncGetRealtimePositionsForRideIntent(mRideIntent,
						new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelRideIntent>>()
					{
						@Override
						public ModelObjectResponse<ModelRideIntent> getResponse()
						{
							return rideIntentResponse;
						}

						@Override
						public void onServerTaskCompleted()
						{
							mRealtimeRequestPending = false;
							ModelTrip trip = null;
							ModelRideIntent intent = rideIntentResponse.result;
							if (intent != null)
							{
								trip = intent.trip;
							}
		
							// only update the positions when the map is ready
							if ((trip != null) && (mMap != null) && mMap.isInitialized())
							{
								mMap.updateRealTimePositions(null,
										trip.participants);
							}
		
							// Removing before posting keeps exactly one tick queued 30 seconds
							// ahead, even if another was queued meanwhile.
							mHandler.removeCallbacks(mLocationSharing);
							mHandler.postDelayed(mLocationSharing, 30000);
						}
					});
				}
				else
				{
					// Outside the realtime window no request is made, but the check is still
					// repeated every 30 seconds.
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					mHandler.postDelayed(mLocationSharing, 30000);
				}
			}
		}
	};
}
