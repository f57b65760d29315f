/*
 * Lets the user create or edit a ride intent. The activity reads a CreateRideState from the
 * launching intent, keeps it as an untouched snapshot and lets RideIntentCreator edit a clone. On
 * save it creates a new intent when id1 is -1; otherwise it updates the existing single or
 * round-trip intent through the ContentProvider's async calls. When a recurring ride is edited, a
 * dialog first asks whether to change this occurrence or the whole series, and a pool-car dialog
 * can rewrite the state into a round trip. A successful save returns the state to the caller as a
 * result extra, while back or the left action-bar group exits without a result.
 */
package com.sap.twogoandroid.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.CreateRideState;
import com.sap.twogoandroid.misc.TwoGoPreferences;
import com.sap.twogoandroid.model.ModelObjectArrayResponse;
import com.sap.twogoandroid.model.ModelResponse;
import com.sap.twogoandroid.model.ModelRideIntent;
import com.sap.twogoandroid.widget.RideIntentCreator;
import com.sap.twogoandroid.widget.TwoGoActionBar;
import com.sap.twogoandroid.widget.TwoGoDialog;

public class EditIntentActivity extends TwoGoBaseActivity {

	/**
	 * Callback for results of activities started from this screen; onPostResume calls it, not
	 * onActivityResult, so delivery happens once the activity is running again.
	 */
	public interface OnResultActivityChildListener {
		public void onResult(ActivityResult result);
	}

	/**
	 * Holds the three arguments of onActivityResult so they can be delivered later, in
	 * onPostResume.
	 */
	public static class ActivityResult {
		public int requestCode;
		public int resultCode;
		public Intent resultIntent;

		public ActivityResult(int requestCode, int resultCode, Intent resultIntent) {
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.resultIntent = resultIntent;
		}
	}

	/**
	 * Dialog ids passed to showTwoGoDialog and switched on in onCreateDialog.
	 */
	private static final int DIALOG_SERIES	 = 0;
	private static final int DIALOG_POOLCAR	 = 1;

	public static final TwoGoActionBar.Icon ADVANCED_MODE = TwoGoActionBar.Icon.Icon3;
	public static final TwoGoActionBar.Icon SAVE = TwoGoActionBar.Icon.Icon4;

	private RideIntentCreator mRideCreator;
	private ContentProvider mCP;
	private Boolean mEditRecurrence = null; // null: user has not asked yet, true: edit recurrence was chosen, false: edit only the current ride was chosen
	/**
	 * Snapshot of the state as received; the form edits a clone, and onCreateDialog reads this
	 * snapshot to decide which series buttons to offer.
	 */
	private CreateRideState mInitialState = null;
	private OnResultActivityChildListener listener;
	/**
	 * Result waiting for delivery to the listener; null means nothing is pending.
	 */
	private ActivityResult currentResult = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d(getClass(), "onCreate");

		// Without a content provider or a loaded model, the activity is finished and no layout,
		// action bar or button bar is set up.
		if (AppGlobal._contentProvider == null)
			ActivityHelper.finish(mThis);
		else {
			mCP = AppGlobal._contentProvider;

			if (mCP.getModel() == null)
				ActivityHelper.finish(mThis);
			else {

				setContentView(R.layout.ride_intent_edit_view);

				Intent intent = getIntent();
				// The state is read and the action bar is built before the button bar is created.
				handleNewIntent(intent);

				mButtonBar = createButtonBar();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleNewIntent(intent);
	}

	private void handleNewIntent(Intent intent) {
		CreateRideState state = null;

		// The extra is removed after reading so the same intent does not hand the state over a
		// second time; a missing extra leaves state null, which shows the "ride nonexistent" alert
		// and finishes.
		if (intent.hasExtra("EXTRA_RIDE_CREATE_STATE")) {
			state = (CreateRideState) intent.getSerializableExtra("EXTRA_RIDE_CREATE_STATE");
			intent.removeExtra("EXTRA_RIDE_CREATE_STATE");
		}

		if (state == null) {
			AlertActivity.showAlert(mThis, getString(R.string.alert_title_ride_nonexistent), null, getString(R.string.alert_msg_ride_nonexistent));
			ActivityHelper.finish(this);
		} else {
			mInitialState = state;
			// Cloning keeps mInitialState unchanged while the form edits its own copy.
			state = (CreateRideState) state.clone();

			// The series question is asked only for an existing recurring ride, and only while
			// mEditRecurrence is still null, which stays so until a series button is picked.
			mRideCreator = new RideIntentCreator(this, mCP, state);

			// may display the pop up for recurrence settings
			if (mEditRecurrence == null && state.recurrence != null && state.updateMode)
				showTwoGoDialog(DIALOG_SERIES);
			initActionBar(state);
		}
	}

	private void initActionBar(CreateRideState state) {
		mActionBar = createActionBar();

		// The left group leaves without saving, the same way as the back key.
		mActionBar.setGroupLeftListener(true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				restoreCreateRideStateAndExit();
			}
		});

		if (state.updateMode)
			mActionBar.setGroupLeft(getString(R.string.ab_title_edit_ride));
		else
			mActionBar.setGroupLeft(getString(R.string.ab_title_create_ride));
		mActionBar.setGroupCenter(null);

		// switching to the chat wizard is only offered when creating a ride
		if (!state.updateMode)
			mActionBar.setIcon(ADVANCED_MODE, R.string.icon_switch, getString(R.string.btn_switch), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TwoGoPreferences.setUseChatWizard(true);
					Intent intent = ActivityHelper.createIntent(mThis, DayViewActivity.class);
					intent.putExtra("startRideCreationUseChatWizard", true);
					mThis.startActivity(intent);
					ActivityHelper.finish(mThis);
				}
			});

		// inviting friends edits the form's state as DayViewActivity's create state
		mActionBar.setIcon(TwoGoActionBar.Icon.Icon2, R.string.icon_person_add, getString(R.string.ab_title_invite_friends), v -> {
			DayViewActivity.setCreateRideState(mRideCreator.getCreateRideState());
			mThis.startActivity(ActivityHelper.createIntent(mThis, InviteFriendsActivity.class));
		});

		mActionBar.setIcon(SAVE, R.string.icon_save, getString(R.string.btn_submit), new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Nothing is sent unless both the consistency check and the form validation pass.
				CreateRideState state = mRideCreator.getCreateRideState();
				if (RideIntentCreator.checkForConsistency(mThis, state) && mRideCreator.isFormValid()) {
					// One response object is shared with the callback through getResponse, and its
					// errorCode is read once the server task completes.
					ModelObjectArrayResponse<ModelRideIntent> intentsResponse = new ModelObjectArrayResponse<ModelRideIntent>(
							ModelRideIntent.class);

					// An id1 of -1 marks a ride not yet stored on the server, so it is created
					// rather than updated.
					if (state.id1 == -1) {
						changeSpinnerState(true);
						mCP.asyncCreateRideIntent(state, new DataAccessor.OnServerTaskCompleted() {

							@Override
							public ModelResponse getResponse() {
								return intentsResponse;
							}

							@Override
							public void onServerTaskCompleted() {
								changeSpinnerState(false);
								if (intentsResponse.errorCode != DataAccessor.ErrorCode.APP_NONE)
									EditIntentActivity.this.displayErrorMessage(intentsResponse, null);
								else {
									ActivityHelper.trackEvent(mThis, "Intent", "create", state.getTrackingDetails());

									if (state.copyMode) {
										ActivityHelper.trackEvent(mThis, "Intent", "create", "by_copy_and_paste");
									}
									// A clone is handed on, so the result extra does not share the
									// object that the form keeps editing.
									onCreateOrUpdate((CreateRideState) state.clone());
								}
							}
						});

					} else {
						DataAccessor.OnServerTaskCompleted callback = new DataAccessor.OnServerTaskCompleted() {

							@Override
							public ModelResponse getResponse() {
								return intentsResponse;
							}

							@Override
							public void onServerTaskCompleted() {
								changeSpinnerState(false);
								if (intentsResponse.errorCode != DataAccessor.ErrorCode.APP_NONE)
									EditIntentActivity.this.displayErrorMessage(intentsResponse, null);
								else {
									// "Ride" is used when the outbound leg is matched, or on a
									// round trip when the return leg is; for example roundTrip
									// true, matched1 false, matched2 true gives "Ride", while a
									// one-way ride with matched1 false gives "Intent".
									String category = (state.matched1 || (state.roundTrip && state.matched2)) ? "Ride" : "Intent";
									ActivityHelper.trackEvent(mThis, category, "update", state.getTrackingDetails());
									onCreateOrUpdate((CreateRideState) state.clone());
								}
							}
						};

						// update
						changeSpinnerState(true);
						String rrule = state.getRecurrenceRule();
						// A round trip updates the whole sequence unless the first leg is in the
						// past and there is no recurrence rule; for example with leg1InPast true
						// and rrule null, only the second leg (id2) is updated.
						if (state.roundTrip) {
							if (!state.leg1InPast() || rrule != null)
								mCP.asyncUpdateRideIntentSequence(state.id1, state.subject1, state.orig1ShortName, state.isOrigin1POI, state.orig1Location,
										state.dest1ShortName, state.isDestination1POI, state.dest1Location, state.start1, state.getEnd1(), state.role1,
										state.acceptedGender1, state.acceptedHabit1, state.maxFreeSeats1, state.maxDetourInMinutes1,
										state.minSharedDurationInPercentage1, state.getCar1(), state.id2, state.subject2, state.orig2ShortName,
										state.isOrigin2POI, state.orig2Location, state.dest2ShortName, state.isDestination2POI, state.dest2Location,
										state.start2, state.getEnd2(), state.role2, state.acceptedGender2, state.acceptedHabit2, state.maxFreeSeats2,
										state.maxDetourInMinutes2, state.minSharedDurationInPercentage2, state.getCar2(), state.getAllFriends(),
										state.anyRoute1, state.acceptsPayment1, state.claimPayment1, state.getCar1(), state.lightSequence, rrule,
										state.businessTrip, state.poolCar, state.externalUserID, state.campaignId, callback);
							else
								mCP.asyncUpdateRideIntent(state.id2, state.subject2, state.orig2ShortName, state.isOrigin2POI, state.orig2Location,
										state.dest2ShortName, state.isDestination2POI, state.dest2Location, state.start2, state.getEnd2(), state.role2,
										state.acceptedGender2, state.acceptedHabit2, state.maxFreeSeats2, state.maxDetourInMinutes2,
										state.minSharedDurationInPercentage2, state.getCar2(), state.getAllFriends(), state.anyRoute2,
										state.acceptsPayment2, state.claimPayment2, state.lightSequence, rrule, state.businessTrip, state.poolCar,
										state.externalUserID, state.campaignId, callback);

						} else
							mCP.asyncUpdateRideIntent(state.id1, state.subject1, state.orig1ShortName, state.isOrigin1POI, state.orig1Location,
									state.dest1ShortName, state.isDestination1POI, state.dest1Location, state.start1, state.getEnd1(), state.role1,
									state.acceptedGender1, state.acceptedHabit1, state.maxFreeSeats1, state.maxDetourInMinutes1,
									state.minSharedDurationInPercentage1, state.getCar1(), state.getAllFriends(), state.anyRoute1,
									state.acceptsPayment1, state.claimPayment1, state.lightSequence, rrule, state.businessTrip, state.poolCar,
									state.externalUserID, state.campaignId, callback);
					}
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Logger.d(getClass(), "onSaveInstanceState");
	}

	/**
	 * Validates again, puts the state into the result intent with RESULT_OK and finishes; if
	 * validation fails, the activity stays open and no result is set.
	 */
	public void onCreateOrUpdate(final CreateRideState state) {
		if (RideIntentCreator.checkForConsistency(mThis, state) && mRideCreator.isFormValid()) {
			Intent result = new Intent();
			result.putExtra("EXTRA_RIDE_CREATE_STATE", state);
			setResult(RESULT_OK, result);
			ActivityHelper.finish(mThis);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		Logger.d(getClass(), "onRestoreInstanceState");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		return super.onKeyDown(keyCode, keyEvent);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
		boolean handled = false;
		// Back is handled only for a tracked, uncanceled key-up, and then acts like the left
		// action-bar group; other keys in this branch return false without reaching super.
		if ((keyEvent.isTracking()) && (!keyEvent.isCanceled())) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				handled = true;
				restoreCreateRideStateAndExit();
				break;
			}
		} else
			handled = super.onKeyUp(keyCode, keyEvent);

		return handled;
	}

	/**
	 * Finishes without setting a result, so the caller gets no saved state.
	 */
	private void restoreCreateRideStateAndExit() {
		// discard any pending ride creation state
		DayViewActivity.setCreateRideState(null);

		ActivityHelper.finish(mThis);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		final TwoGoDialog dialog = createDialog();

		switch (id) {
		case DIALOG_SERIES:
			// For a ride in the past only the "all" button is offered, so the only choice is
			// editing the series.
			if (mInitialState.isInPast())
				dialog.init(id, true, false, R.string.btn_all);
			else
				dialog.init(id, true, false, R.string.btn_this, R.string.btn_all);
			dialog.setTitle(R.string.dialog_title_update_ride);
			dialog.setText(getString(R.string.dialog_msg_update_ride_series));
			// Cancelling the series question shows the spinner and closes the activity instead of
			// editing.
			dialog.initListeners(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					changeSpinnerState(true);
					ActivityHelper.finish(mThis);
				}
			}, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The which value is compared with string resource ids, so the dialog reports
					// a button by its label resource.
					CreateRideState state = mRideCreator.getCreateRideState();

					switch (which) {
					case R.string.btn_this:
						// "This" drops the recurrence so only the current ride is saved, while
						// "all" loads the recurrence settings; both refresh the form.
						state.recurrence = null;
						mRideCreator.update();
						mEditRecurrence = false;
						break;
					case R.string.btn_all:
						state.useRecurrenceSettings();
						mRideCreator.update();
						mEditRecurrence = true;
						break;
					}
				}
			});
			break;
		case DIALOG_POOLCAR:
			// The buttons are listed as cancel, then ok.
			dialog.init(id, true, false, R.string.btn_cancel, R.string.btn_ok);
			dialog.setTitle(R.string.dialog_title_request_poolcar);
			dialog.setText(getString(R.string.dialog_msg_poolcar));
			dialog.initListeners(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the pool-car dialog only refreshes the form and leaves the state
					// as it was.
					mRideCreator.update();
				}
			}, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case R.string.btn_ok:
						// Accepting the pool car turns the state into a non-recurring round trip
						// with both legs set to driver or passenger, then refreshes the form.
						CreateRideState state = mRideCreator.getCreateRideState();
						state.recurrence = null;
						state.poolCar = true;
						state.role1 = C.ROLE.DriverOrPassenger;
						state.role2 = C.ROLE.DriverOrPassenger;
						state.roundTrip = true;
						mRideCreator.update();
						mEditRecurrence = false;
						break;
					case R.string.btn_cancel:
						mRideCreator.update();
						break;
					}
				}
			});
			break;
		}
		return dialog;
	}

	// Get the result from an activity opened by this activity.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A newer result replaces any result that has not been delivered yet.
		currentResult = new ActivityResult(requestCode, resultCode, data);
	}

	// Deliver the last activity result to the listener once the activity has resumed.
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// currentResult is cleared after delivery, so each result reaches the listener only once.
		if (currentResult != null && listener != null) {
			listener.onResult(currentResult);
			currentResult = null;
		}
	}

	/**
	 * A result stored while no listener is set stays pending until an onPostResume that finds a
	 * listener, unless a newer result replaces it first.
	 */
	public void setOnResultListener(OnResultActivityChildListener listener) {
		this.listener = listener;
	}

	/**
	 * Public entry point that shows the pool-car dialog handled in onCreateDialog.
	 */
	public void showPoolCarPopup() {
		showTwoGoDialog(DIALOG_POOLCAR);
	}
}
