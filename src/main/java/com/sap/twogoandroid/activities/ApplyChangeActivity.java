/*
 * Shows a match-finder proposal's date, time window, route and change summary beside a map, and on
 * submit sends the ride-intent state from the launching Intent to the server. handleNewIntent
 * reads the extras, wraps each changed part in red tags through appendText, builds the map behind
 * a permission request and then calls initActionBar to wire the save icon. The save handler
 * chooses one of three update calls from the round-trip flag, leg 1's timing and the recurrence
 * rule. On success it returns a cloned state with RESULT_OK. The map listener, the save-state
 * methods and onResume all share the map scheme field.
 */
package com.sap.twogoandroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sap.android.util.misc.CalendarUtil;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.misc.CreateRideState;
import com.sap.twogoandroid.misc.Localization;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.model.ModelLocation;
import com.sap.twogoandroid.model.ModelMatchFinderProposal;
import com.sap.twogoandroid.model.ModelMatchFinderProposal.Change;
import com.sap.twogoandroid.model.ModelObjectArrayResponse;
import com.sap.twogoandroid.model.ModelResponse;
import com.sap.twogoandroid.model.ModelRideIntent;
import com.sap.twogoandroid.widget.TwoGoActionBar;
import com.sap.twogoandroid.widget.TwoGoMap;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApplyChangeActivity extends TwoGoMapActivity
{
	/**
	 * Extra keys the caller uses to pass the stored intent id, the serialized proposal and the
	 * serialized CreateRideState that the save handler submits.
	 */
	public static final String EXTRA_INTENT_ID = "EXTRA_INTENT_ID";
	public static final String EXTRA_PROPOSAL = "EXTRA_PROPOSAL";

	public static final String EXTRA_CREATE_STATE = "EXTRA_CREATE_STATE";

	/**
	 * Action-bar slot that holds the submit button.
	 */
	public static final TwoGoActionBar.Icon SAVE = TwoGoActionBar.Icon.Icon4;

	private ModelRideIntent mRideIntent;
	private ModelMatchFinderProposal mMatchFinderProposal;
	private CreateRideState mCreateRideState;
	/**
	 * Starting map scheme; the map listener overwrites it and onResume reapplies it.
	 */
	private String mMapScheme = "carnav.traffic.day";

	private TextView mDate;
	private TextView mTimes;
	private TextView mLocations;
	private TextView mChanges;

	@Override
	protected List<Object> getSaveState()
	{
		List<Object> result = super.getSaveState();

		// The scheme is appended after the entries the superclass saves.
		result.add(mMapScheme);
		
		return result;
	}

	@Override
	protected void setSaveState(List<Object> saveState)
	{
		mMapScheme = (String) saveState.get(0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apply_change);

		Intent intent = getIntent();

		handleNewIntent(intent);

		createButtonBar();
	}
	
	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		
		setBackFromExternalContent();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		handleNewIntent(intent);
	}

	private void handleNewIntent(Intent intent)
	{
		// -1 means no id was passed; mRideIntent then keeps its earlier value, which is null on
		// first creation.
		long intentId = intent.getLongExtra(EXTRA_INTENT_ID, -1L);
		if (intentId != -1L)
		{
			mRideIntent = AppGlobal._contentProvider.findRideIntentById(intentId);
		}
		mMatchFinderProposal = (ModelMatchFinderProposal) intent.getSerializableExtra(EXTRA_PROPOSAL);

		mCreateRideState = (CreateRideState) intent.getSerializableExtra(EXTRA_CREATE_STATE);

		// Empty set by default, so with no proposal nothing is marked as changed.
		Set<Change> changed = new HashSet<Change>(0);

		if (mMatchFinderProposal != null)
		{
			changed = mMatchFinderProposal.getChanges(mRideIntent);
		}

		Localization loc = getLocalization();

		mDate = (TextView) findViewById(R.id.tv_date);
		// The date is the proposal's earliest departure, turned into text relative to the current
		// calendar.
		mDate.setText(loc.textifyDate(CalendarUtil.getCalendar(mMatchFinderProposal.earliestDeparture), CalendarUtil.getCalendar()));

		StringBuilder timeString = new StringBuilder();

		// The departure and arrival times are highlighted separately, so a proposal that changes
		// only the arrival marks only the second time.
		appendText(timeString, loc.getTimeWithSeparatedAmPm(mMatchFinderProposal.earliestDeparture), Change.Departure, changed);
		timeString.append(" - ");
		appendText(timeString, loc.getTimeWithSeparatedAmPm(mMatchFinderProposal.latestArrival), Change.Arrival, changed);

		mTimes = (TextView) findViewById(R.id.tv_times);
		mTimes.setText(timeString.toString());

		StringBuilder locationString = new StringBuilder();

		// When both ends are POIs, their short names share one line joined by an arrow. Otherwise
		// the arrow gets its own line between HTML breaks, and any non-POI end shows its full
		// address.
		if (mMatchFinderProposal.isOriginPOI && mMatchFinderProposal.isDestinationPOI)
		{
			appendText(locationString, mMatchFinderProposal.originShortName, Change.Origin, changed);
			locationString.append(" &rarr; ");
			appendText(locationString, mMatchFinderProposal.destinationShortName, Change.Destination, changed);
		}
		else
		{
			if (mMatchFinderProposal.isOriginPOI)
			{
				appendText(locationString, mMatchFinderProposal.originShortName, Change.Origin, changed);
			}
			else
			{
				appendText(locationString, mMatchFinderProposal.origin.address, Change.Origin, changed);
			}
			locationString.append("<br />&rarr;<br />");
			if (mMatchFinderProposal.isDestinationPOI)
			{
				appendText(locationString, mMatchFinderProposal.destinationShortName, Change.Destination, changed);
			}
			else
			{
				appendText(locationString, mMatchFinderProposal.destination.address, Change.Destination, changed);
			}
		}

		mLocations = (TextView) findViewById(R.id.tv_locations);
		mLocations.setText(locationString.toString());

		// Null means there is no change text, and the view is then hidden.
		String changesString = mMatchFinderProposal.getChangesText(mThis, mRideIntent, true);

		mChanges = (TextView) findViewById(R.id.tv_changes);

		if (changesString != null)
		{
			mChanges.setText(changesString);
		}
		else
		{
			mChanges.setVisibility(View.GONE);
		}

		// The spinner stays on until the map's post-draw runnable turns it off.
		changeMapSpinnerState(true);

		// Keeps mMapScheme in step with the user's choice so that save-state and onResume carry it
		// forward.
		mMap = new TwoGoMap(this, mMapScheme, new TwoGoMap.OnMapSchemeChangedListener()
		{
			@Override
			public void onMapSchemeChanged(String mapScheme)
			{
				mMapScheme = mapScheme;
			}
		});

		String[] requestedPermissions = TwoGoMap.REQUEST_MAP_PERMISSIONS;

		// Map setup runs only once the permissions are granted; if they are denied, the map shows
		// its missing-permissions text instead.
		requestPermissions(mThis, R.string.permission_explanation_external_storage_fine_location_map, new PermissionsRequestResponseHandler(requestedPermissions)
		{
			@Override
			public void onPermissionsGranted()
			{
				// initMap runs when initialization finishes and draws the proposal's route.
				mMap.init(new Runnable()
				{
					@Override
					public void run()
					{
						initMap();
					}
				});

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
						// Tapping an address opens a directions Intent. Marking the activity as
						// paused for external content pairs with setBackFromExternalContent in
						// onPostResume.
						Intent intent = Misc.getDirectionsIntent(ApplyChangeActivity.this.mThis, location);
						if(intent != null)
						{
							ApplyChangeActivity.this.setPausedForExternalContent();
							ApplyChangeActivity.this.startActivity(intent);
							ActivityHelper.trackEvent(ApplyChangeActivity.this.mThis, "Proposal", "open_geo_location", "from_map");
						}
					}
				});
			}

			@Override
			public void onPermissionsDenied(List<String> notGrantedPermissions)
			{
				super.onPermissionsDenied(notGrantedPermissions);
				
				mMap.displayMissingPermissionsText();
			}
		});

		initActionBar();
	}

	/**
	 * Wraps text in [red] tags only when its part is in the changed set. For example, if changed
	 * holds only Origin, "Home" becomes "[red]Home[/red]" while the destination is added as is.
	 */
	private void appendText(StringBuilder builder, String text, Change change, Set<Change> changed)
	{
		if (changed.contains(change))
		{
			builder.append("[red]");
			builder.append(text);
			builder.append("[/red]");
		}
		else
		{
			builder.append(text);
		}
	}

	private void initActionBar()
	{
		mActionBar = createActionBar();

		// The left group closes the screen without submitting.
		mActionBar.setGroupLeftListener(true, new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				ActivityHelper.finish(mThis);
			}
		});
		mActionBar.setGroupLeft(getString(R.string.title_apply_changes));
		mActionBar.setGroupCenter(null);
		mActionBar.setIcon(SAVE, R.string.icon_save, getString(R.string.btn_submit), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The state is copied into a final local so the async callback below can read it.
				final CreateRideState state = mCreateRideState;

				ContentProvider mCP = AppGlobal._contentProvider;

				// The server task fills this response, and the callback checks its errorCode to
				// choose between the error message and finishing.
				final ModelObjectArrayResponse<ModelRideIntent> intentsResponse = new ModelObjectArrayResponse<ModelRideIntent>(ModelRideIntent.class);

				DataAccessor.OnServerTaskCompleted callback = new DataAccessor.OnServerTaskCompleted()
				{
					@Override
					public void onServerTaskCompleted()
					{
						// The spinner is turned off before branching, so it clears on both error
						// and success.
						changeSpinnerState(false);

						if (intentsResponse.errorCode != DataAccessor.ErrorCode.APP_NONE)
						{
							displayErrorMessage(intentsResponse, null);
						}
						else
						{
							// "Ride" if leg 1 is matched, or if it is a round trip whose leg 2 is
							// matched; otherwise "Intent". For example, a one-way trip with
							// matched1 false is tracked as "Intent".
							String category = state.matched1 || (state.roundTrip && state.matched2) ? "Ride" : "Intent";
							ActivityHelper.trackEvent(mThis, category, "update", state.getTrackingDetails());
							Intent payload = new Intent();
							// A clone is returned so the result holds a snapshot of the state at
							// submit time.
							payload.putExtra("EXTRA_RIDE_CREATE_STATE", (CreateRideState) state.clone());
							setResult(RESULT_OK, payload);
							ActivityHelper.finish(mThis);
						}
					}

					@Override
					public ModelResponse getResponse()
					{
						return intentsResponse;
					}
				};

				// The spinner is shown before the async call starts and is cleared in the
				// callback.
				changeSpinnerState(true);

				String rrule = state.getRecurrenceRule();
				if (state.roundTrip)
				{
					// On a round trip whose first leg is already past and that has no recurrence
					// rule, only leg 2 is updated, by id2. Otherwise both legs go in one sequence
					// update.
					if (state.leg1InPast() && rrule == null)
					{
						mCP.asyncUpdateRideIntent(state.id2, state.subject2, state.orig2ShortName, state.isOrigin2POI, state.orig2Location,
								state.dest2ShortName, state.isDestination2POI, state.dest2Location, state.start2, state.getEnd2(), state.role2, state.acceptedGender2,
								state.acceptedHabit2, state.maxFreeSeats2, state.maxDetourInMinutes2, state.minSharedDurationInPercentage2, state.getCar2(), state.getAllFriends(), state.anyRoute2, state.acceptsPayment2,
								state.claimPayment2, state.lightSequence, rrule, state.businessTrip,
								state.poolCar, state.externalUserID, state.campaignId, callback);
					}
					else
					{
						mCP.asyncUpdateRideIntentSequence(state.id1, state.subject1, state.orig1ShortName, state.isOrigin1POI, state.orig1Location, state.dest1ShortName,
								state.isDestination1POI, state.dest1Location, state.start1, state.getEnd1(), state.role1, state.acceptedGender1, state.acceptedHabit1, state.maxFreeSeats1,
								state.maxDetourInMinutes1, state.minSharedDurationInPercentage1, state.getCar1(), state.id2, state.subject2,
								state.orig2ShortName, state.isOrigin2POI, state.orig2Location, state.dest2ShortName, state.isDestination2POI, state.dest2Location,
								state.start2, state.getEnd2(), state.role2, state.acceptedGender2, state.acceptedHabit2, state.maxFreeSeats2, state.maxDetourInMinutes2,
								state.minSharedDurationInPercentage2, state.getCar2(), state.getAllFriends(), state.anyRoute1, state.acceptsPayment1, state.claimPayment1, state.getCar1(),
								state.lightSequence, rrule, state.businessTrip,
								state.poolCar, state.externalUserID, state.campaignId, callback);
					}
				}
				else
				{
					// Not a round trip: only leg 1 is updated, by id1, using the same friends,
					// sequence and campaign fields.
					mCP.asyncUpdateRideIntent(state.id1, state.subject1, state.orig1ShortName, state.isOrigin1POI, state.orig1Location, state.dest1ShortName,
							state.isDestination1POI, state.dest1Location, state.start1, state.getEnd1(), state.role1, state.acceptedGender1, state.acceptedHabit1, state.maxFreeSeats1,
							state.maxDetourInMinutes1, state.minSharedDurationInPercentage1, state.getCar1(), state.getAllFriends(), state.anyRoute1, state.acceptsPayment1, state.claimPayment1,
							state.lightSequence, rrule, state.businessTrip,
							state.poolCar, state.externalUserID, state.campaignId, callback);
				}
			}
		});
	}

	private void initMap()
	{
		// The route is only set on an initialized map, and it starts at the proposal's earliest
		// departure.
		if (mMap.isInitialized())
		{
			mMap.setRoute(mMatchFinderProposal.getWaypointsForMap(), new Date(mMatchFinderProposal.earliestDeparture));
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// mMap is created in handleNewIntent from onCreate, so it exists here. The stored scheme
		// is reapplied on every resume.
		mMap.setMapScheme(mMapScheme);
	}

}
