/*
 * Shows the user's commuting preferences and sends changes to the server: role, minimum
 * shared-duration share, maximum detour, claim-payment, matching group and women-only.
 * handleNewIntent reads an optional ride-creation state from the intent, finds the views, reads
 * detour bounds from the user configuration and attaches change listeners; showSettings then fills
 * the widgets from the stored preferences. Each listener compares its widget with the stored
 * preference and, when they differ, addSaveIcon puts a save button in the action bar whose handler
 * calls asyncUpdateUserPreferences. While that call runs, mServerTaskActive makes the back key
 * send the task to the background instead of going back.
 */
package com.sap.twogoandroid.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.sap.android.util.logging.Logger;
import com.sap.android.util.os.ToastManager;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.CreateRideState;
import com.sap.twogoandroid.misc.Localization;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.model.Model;
import com.sap.twogoandroid.model.ModelGroup;
import com.sap.twogoandroid.model.ModelObjectResponse;
import com.sap.twogoandroid.model.ModelSettings;
import com.sap.twogoandroid.model.ModelUser;
import com.sap.twogoandroid.model.ModelUserPreferences;
import com.sap.twogoandroid.widget.TwoGoActionBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SettingsCommutingOptionsActivity extends TwoGoBaseActivity
{
	/**
	 * Action-bar slot that holds the save button while unsaved changes exist; removeSaveIcon
	 * clears the same slot.
	 */
	public static final TwoGoActionBar.Icon SAVE = TwoGoActionBar.Icon.Icon4;
	/**
	 * Extra key used both to receive the CreateRideState and to return it, with preferences
	 * applied, as the RESULT_OK data.
	 */
	public static final String EXTRA_RIDE_CREATE_STATE = "rideCreateState";

	/**
	 * Default detour bounds in minutes, replaced by the server configuration only when both min
	 * and max are present. The slider runs from 0 to DETOUR_MAX - DETOUR_MIN and minutes =
	 * progress + DETOUR_MIN; with 5..99 the slider max is 94 and progress 10 means 15 minutes.
	 */
	private int DETOUR_MIN = 5;
	private int DETOUR_MAX = 99;

	private RadioGroup mCommutingSharedDuration;
	private Spinner mRole;
	private TextView mTextDetour;
	private SeekBar mSliderDetour;
	private View mClaimPaymentOption;
	private CompoundButton mClaimPayment;
	private CreateRideState mRideCreateState;
	private List<Integer> mBufferValues;
	private View mMatchingOptions;
	private Spinner mMatchingGroup;
	private View mWomen;
	private CompoundButton mWomenOnly;
	/**
	 * True from the moment a save starts until its completion callback runs; onKeyUp reads it to
	 * keep the back key from leaving the screen.
	 */
	private boolean mServerTaskActive;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger.d(this.getClass(), "onCreate");

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		setContentView(R.layout.settings_commuting_options);
		
		Intent intent = getIntent();
		// Both onCreate and onNewIntent run handleNewIntent, which re-finds the views, re-attaches
		// every listener and refills the widgets from the stored preferences.
		handleNewIntent(intent);

		mButtonBar = createButtonBar();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
        //Handle new intent
		handleNewIntent(intent);
	}
	
	private void handleNewIntent(Intent intent)
	{
		// Null when the screen was not opened from ride creation; a successful save then leaves
		// the screen open instead of returning a result.
		mRideCreateState = (CreateRideState) intent.getSerializableExtra(EXTRA_RIDE_CREATE_STATE);
		
		mRole = (Spinner) findViewById(R.id.commuting_role);
		mRole.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				ContentProvider cp = AppGlobal._contentProvider;
				ModelUserPreferences pref = cp.getUserPreferences();
				
				// The spinner position is used as the ordinal of C.ROLE, so the spinner entries
				// must stay in enum order; showSettings selects by the same ordinal.
				if (pref.role != C.ROLE.values()[mRole.getSelectedItemPosition()])
					addSaveIcon();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		
		// Listeners capture this provider and fetch the preferences on each event, so comparisons
		// are made against the latest stored values.
		final ContentProvider cp = AppGlobal._contentProvider;
		if(cp != null)
		{
			Model model = cp.getModel();
			if(model != null)
			{
				if(model.userConfiguration != null)
				{
					ModelSettings settings = model.userConfiguration.settings;
					
					//retrieve max/min values for detour commitment
					if((settings.detour != null) && (settings.detour.min != null) && (settings.detour.max != null))
					{
						// Both bounds are taken together so the slider range and the minute offset
						// stay consistent.
						DETOUR_MAX = settings.detour.max;
						DETOUR_MIN = settings.detour.min;
					}
				}
			}
		}

		mSliderDetour = (SeekBar) findViewById(R.id.slider_commuting_detour);
		mCommutingSharedDuration = (RadioGroup) findViewById(R.id.group_commuting_shared_duration);
		mCommutingSharedDuration.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{

				ModelUserPreferences pref = cp.getUserPreferences();

				// Compares with the bucket of the stored percentage, not the raw value: a stored
				// 40 maps to option B, so checking B shows no save button.
				if(mCommutingSharedDuration.getCheckedRadioButtonId() != getDurationPercentageCheckOption(pref))
				{
					addSaveIcon();
				}
			}
		});
		mTextDetour = (TextView) findViewById(R.id.text_commuting_detour);
		// Must run after the bounds are read, since the range depends on both.
		mSliderDetour.setMax(DETOUR_MAX - DETOUR_MIN);
		
		mClaimPaymentOption = findViewById(R.id.claim_payment_option);
		mClaimPayment = (CompoundButton) findViewById(R.id.claim_payment);
		mClaimPayment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				ModelUserPreferences pref = cp.getUserPreferences();
				if (isChecked != pref.claimPayment)
					addSaveIcon();
			}
		});

		mMatchingOptions = findViewById(R.id.commuting_matching);
		mMatchingGroup = (Spinner) findViewById(R.id.commuting_matching_group);
		mMatchingGroup.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				ModelUserPreferences pref = cp.getUserPreferences();
				// check if no matching groups yet set by user (this is the first time)
				if((pref.matchingGroups == null) || (pref.matchingGroups.isEmpty()))
				{
					// check if any other option besides "Everybody" is selected; shy sites have no "Everybody"
					if (mMatchingGroup.getSelectedItemPosition() > 0 || cp.getUser().site.shy)
						addSaveIcon();
				}
				else
				{
					// check if user changed from one set preference to another
					if (!pref.isSetMatchingGroup((String)mMatchingGroup.getSelectedItem()))
						addSaveIcon();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		
		mWomen = findViewById(R.id.commuting_women);
		mWomenOnly = (CompoundButton) findViewById(R.id.commuting_women_only);
		mWomenOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				ModelUserPreferences pref = cp.getUserPreferences();
				// Checked means only women are accepted (Female); unchecked counts as a change
				// only if Female is what is stored.
				if (isChecked)
				{
					if (pref.acceptedGender != C.GENDER.Female)
						addSaveIcon();
				}
				else
				{
					if (pref.acceptedGender == C.GENDER.Female)
						addSaveIcon();
				}
			}
		});
		
		initActionBar();

		showSettings();
	}

	private void initActionBar()
	{
		mActionBar = createActionBar();
		mActionBar.setGroupLeftListener(true, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The left group of the action bar acts as back and closes the screen without
				// saving.
				ActivityHelper.finish(mThis);
			}
		});
		mActionBar.setGroupLeft(getString(R.string.settings_ride));
		mActionBar.setGroupCenter(null);
	}

	private void addSaveIcon()
	{
		// User and preferences are captured when the icon is set; each call replaces the click
		// handler, so the handler compares with the values current at the last change.
		final ContentProvider cp = AppGlobal._contentProvider;
		final ModelUser user = cp.getUser();
		final ModelUserPreferences pref = cp.getUserPreferences();
		mActionBar.setIcon(SAVE, R.string.icon_save, getString(R.string.btn_submit), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// When the provider reports it cannot reach the service, nothing is saved and the
				// save button stays.
				if (!AppGlobal._contentProvider.testForAvailability(mThis, 3))
				{
					return;
				}

				int newSharedDuration;
				// Each radio button maps to a fixed percentage (0, 30, 60, 90);
				// getDurationPercentageCheckOption maps these back to the same buttons, e.g. 30
				// falls in the 16–45 range of B. With no known button the stored percentage is
				// kept.
				switch (mCommutingSharedDuration.getCheckedRadioButtonId())
				{
					case R.id.commuting_shared_durationA:
						newSharedDuration = 0;

						break;
					case R.id.commuting_shared_durationB:
						newSharedDuration = 30;

						break;
					case R.id.commuting_shared_durationC:
						newSharedDuration = 60;

						break;
					case R.id.commuting_shared_durationD:
						newSharedDuration = 90;
						
						break;

					default:
						newSharedDuration = pref.minSharedDurationPercentage;
						break;
				}
				
				final C.ROLE newRole = C.ROLE.values()[mRole.getSelectedItemPosition()];
				final boolean roleUpdate = newRole != pref.role;
				
				// Switching to a non-passenger role without a default car opens the car options
				// with closeOnSave and returns without saving; the save button stays for a later
				// attempt.
				if (roleUpdate && newRole != C.ROLE.Passenger && cp.getDefaultUserCar() == null)
				{
					/* user has no car assigned but wants to drive => goto car options */
					ToastManager.displayToastLong(mThis, R.string.alert_msg_no_car, true);

					Intent intent = ActivityHelper.createIntent(mThis, SettingsCarOptionsActivity.class);
					intent.putExtra("closeOnSave", true);
					startActivity(intent);
					
					return;
				}

				// Converts slider progress back to minutes, e.g. progress 10 with DETOUR_MIN 5
				// gives 15.
				final int newDetourMinutes = mSliderDetour.getProgress() + DETOUR_MIN;
				final boolean detourUpdated = newDetourMinutes != pref.maxDetourMinutes;
				final boolean claimPayment = mClaimPayment.isChecked();
				final boolean claimPaymentUpdated = claimPayment != pref.claimPayment;
				
				Set<ModelGroup> matchingGroups = null;
				// Position 0 sends no group (null) unless the site is shy. A group is picked by the
				// first name that is equal.
				int firstGroupPosition = (user != null && user.site.shy) ? 0 : 1;
				// On a non-shy site position 0 is "Everybody" and sends null; if no group name
				// matches the selection, null is sent as well.
				if (mMatchingGroup.getSelectedItemPosition() >= firstGroupPosition)
				{
					String selectedGroupName = (String)mMatchingGroup.getSelectedItem();
					List<ModelGroup> groups = cp.getMatchingGroups();
					for (ModelGroup group : groups)
					{
						if (group.name.equals(selectedGroupName))
						{
							matchingGroups = new HashSet<ModelGroup>();
							matchingGroups.add(group);
							
							break;
						}
					}
				}
				
				// Only female users can change the accepted gender; all others resend the stored
				// value.
				C.GENDER acceptedGender = pref.acceptedGender;
				if (user != null)
				{
					if(user.gender == C.GENDER.Female)
						acceptedGender = mWomenOnly.isChecked() ? C.GENDER.Female : C.GENDER.Unspecified;
				}
				
				// Set before the async call so a back press during the request is already caught.
				setStateServerTask(true);
				
				cp.getModel();

				// Filled by the data accessor and handed to it through getResponse; read in
				// onServerTaskCompleted.
				final ModelObjectResponse<ModelUserPreferences> userPreferencesResponse = new ModelObjectResponse<ModelUserPreferences>(ModelUserPreferences.class);

				// Preferences not shown on this screen are resent unchanged from the stored
				// preferences.
				cp.asyncUpdateUserPreferences(AppGlobal._security.getTwoGoUsername(), pref.isSmoker, pref.acceptedHabit, newRole, acceptedGender, newDetourMinutes,
						newSharedDuration, pref.anyRoute, pref.acceptsPayment, claimPayment, pref.lightSequence, pref.saveRecentLocations, matchingGroups,
						new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelUserPreferences>>()
						{

							@Override
							public ModelObjectResponse<ModelUserPreferences> getResponse()
							{
								return userPreferencesResponse;
							}

							@Override
							public void onServerTaskCompleted()
							{
								// Cleared first, whatever the outcome, so the back key and the
								// base activity's spinner state are released on errors too.
								setStateServerTask(false);

								ModelUserPreferences userPreferences = null;

								// Only on success are the returned preferences put into the model
								// and persisted; events are tracked only for the fields that
								// actually changed.
								if (userPreferencesResponse.errorCode == DataAccessor.ErrorCode.APP_NONE)
								{
									userPreferences = userPreferencesResponse.result;

									Model model = cp.getModel();
									model.preferences = userPreferences;

									cp.storeModel();

									if (roleUpdate)
										ActivityHelper.trackEvent(mThis, "Profile", "update", "role");

									if (detourUpdated)
										ActivityHelper.trackEvent(mThis, "Commuting", "update", "detour_time");

									if (claimPaymentUpdated)
										ActivityHelper.trackEvent(mThis, "Commuting", "update", "claim_payment");
								}

								// Success removes the save button; a constraint violation is shown
								// as the role-needs-a-car alert; any other error shows an alert
								// built from the response.
								switch (userPreferencesResponse.errorCode)
								{
									case APP_NONE:
										removeSaveIcon();

										// When started from ride creation, the new preferences are
										// applied to its state, returned as RESULT_OK and the
										// screen closes.
										if (mRideCreateState != null && userPreferences != null)
										{
											mRideCreateState.applyPreferences(userPreferences);

											Intent data = new Intent();
											data.putExtra(EXTRA_RIDE_CREATE_STATE, mRideCreateState);
											
											setResult(RESULT_OK, data);

											// go back to the create ride activity
											ActivityHelper.finish(mThis);
										}

										break;

									case OBJECT_CONSTRAINT_VIOLATION:
										AlertActivity.showAlert(mThis, getString(R.string.alert_title), null, getString(R.string.alert_msg_role_not_possible_no_car));
										
										break;
										
									default:
										AlertActivity.showAlert(mThis, getString(R.string.alert_title), null, userPreferencesResponse);
										
										break;
								}
							}
						});
			}
		});
	}

	private void removeSaveIcon()
	{
		// Passing nulls for label, text and listener empties the save slot.
		mActionBar.setIcon(SAVE, null, null, null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Logger.d(this.getClass(), "onSaveInstanceState");	
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
		Logger.d(this.getClass(), "onRestoreInstanceState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Claim-payment visibility depends on the user's features and is re-evaluated on every
		// resume, not only at creation.
		updateClaimPaymentOption();
	}
	
	private void setStateServerTask(boolean active)
	{
		mServerTaskActive = active;

		// The same flag drives the base activity's spinner state, so progress display and back-key
		// handling stay in step.
		changeSpinnerState(active);
	}

	private void updateTextDetour(int value)
	{
		Localization loc = getLocalization();
		
		StringBuilder sb = new StringBuilder();
		// The label is built from the slider's current progress plus DETOUR_MIN and also becomes
		// the slider's content description for screen readers.
		sb.append(loc.choiceFormatMinutesLowerCase(mSliderDetour.getProgress() + DETOUR_MIN));

		Localization.returnInstance(loc);
		
		mTextDetour.setText(sb.toString());
		mSliderDetour.setContentDescription(sb.toString());
	}

	private void showSettings()
	{
		ContentProvider cp = AppGlobal._contentProvider;
		ModelUserPreferences pref = cp.getUserPreferences();

		updateTextDetour(pref.maxDetourMinutes);
		
		// The listener is attached before setProgress, so setting the stored value also refreshes
		// the label; the save button stays hidden because the value equals the stored one.
		mSliderDetour.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				updateTextDetour(progress - DETOUR_MIN);
				
				// Announces the changed value to accessibility services while the slider moves.
				mSliderDetour.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
				
				ContentProvider cp = AppGlobal._contentProvider;
				ModelUserPreferences pref = cp.getUserPreferences();
				if (pref.maxDetourMinutes != progress + DETOUR_MIN)
					addSaveIcon();
			}

		});

		// All listeners are already attached, so these calls fire them; each compares equal to the
		// stored preference and adds no save button.
		mCommutingSharedDuration.check(getDurationPercentageCheckOption(pref));
		mRole.setSelection(pref.role.ordinal(), true);
		mSliderDetour.setProgress(pref.maxDetourMinutes - DETOUR_MIN);
		mClaimPayment.setChecked(pref.claimPayment);
		updateClaimPaymentOption();
		
		int durationInMins = cp.getTimeBetweenHomeAndWork();
		
		Misc.getQuickCreateBuffer(durationInMins, cp.getUserPreferences().role);
		
		// The buffer list uses 5-minute steps up to the border, 15-minute steps below 90, then
		// 30-minute steps up to 180; with min 25 and border 45 it holds
		// 25,30,35,40,45,60,75,90,120,150,180.
		int min = Misc.roundToNextXMinutes(5, durationInMins); //rounded up to 5 minutes, at least 15 minutes
		min = Math.max(min, 15);
		
		int fiveMinutesBorder = Misc.roundToNextXMinutes(15, durationInMins + 15);
		
		mBufferValues = new ArrayList<Integer>();
		
		for (int i = min; i < fiveMinutesBorder; i = i + 5)
			mBufferValues.add(i);

		for (int i = fiveMinutesBorder; i < 90; i = i + 15)
			mBufferValues.add(i);

		// Keeps the 30-minute steps from starting below 90; a border above 90 skips the 15-minute
		// loop, e.g. 105 yields 105,135,165.
		fiveMinutesBorder = Math.max(fiveMinutesBorder, 90);

		for (int i = fiveMinutesBorder; i <= 180; i = i + 30)
			mBufferValues.add(i);

		ModelUser user = cp.getUser();
		ModelUserPreferences preferences = cp.getUserPreferences();
		
		// The whole matching section is hidden unless the women-only option or the group spinner
		// is shown.
		boolean showMatchingOptions = false;
		if (user.gender == C.GENDER.Female)
		{
			mWomen.setVisibility(View.VISIBLE);
			mWomenOnly.setChecked(preferences.acceptedGender == C.GENDER.Female);
			
			showMatchingOptions = true;
		}
		else
		{
			mWomen.setVisibility(View.GONE);
		}
		
		List<ModelGroup> matchingGroups = cp.getMatchingGroups();
		if (!matchingGroups.isEmpty())
		{
			mMatchingGroup.setVisibility(View.VISIBLE);
			
			showMatchingOptions = true;
			
			// sort the groups
			Collections.sort(matchingGroups);
			
			// prepare the string array
			boolean isShy = user.site.shy;
			// Non-shy sites reserve index 0 for "Everybody", shifting every group by one; shy
			// sites list groups only.
			int offSet = isShy ? 0 : 1;
			String matchingGroupOptions[] = new String[matchingGroups.size() + offSet];
			if(!isShy)
				matchingGroupOptions[0] = getString(R.string.pref_matching_group_everybody);
			
			//fill data into array
			int checkNo = 0;
			for(int i = 0; i < matchingGroups.size(); i++)
			{
				matchingGroupOptions[i + offSet] = matchingGroups.get(i).name;
				if(preferences.isSetMatchingGroup(matchingGroupOptions[i + offSet]))
					checkNo = i + offSet;
			}
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.row_text_spinner, matchingGroupOptions);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			mMatchingGroup.setAdapter(adapter);
			mMatchingGroup.setSelection(checkNo);
		}
		else
		{
			mMatchingGroup.setVisibility(View.GONE);
		}
		
		if (showMatchingOptions)
			mMatchingOptions.setVisibility(View.VISIBLE);
		else
			mMatchingOptions.setVisibility(View.GONE);
	}
	
	private void updateClaimPaymentOption()
	{
		ContentProvider cp = AppGlobal._contentProvider;
		ModelUser user = cp.getUser();
		// The option is shown only to users with the Billing_DisplayCosts feature.
		if (user.hasFeature(C.FeatureType.Billing_DisplayCosts))
			mClaimPaymentOption.setVisibility(View.VISIBLE);
		else
			mClaimPaymentOption.setVisibility(View.GONE);
	}
	
	/**
	 * Maps a stored percentage to a radio button: up to 15 is A, 16–45 B, 46–80 C, above 80 D;
	 * e.g. 60 gives C.
	 */
	private int getDurationPercentageCheckOption(ModelUserPreferences pref)
	{
		int minSharedDuration = pref.minSharedDurationPercentage;

		if(minSharedDuration <= 15)
		{
			return R.id.commuting_shared_durationA;
		}
		else if(minSharedDuration <= 45)
		{
			return R.id.commuting_shared_durationB;
		}
		else if(minSharedDuration <= 80)
		{
			return R.id.commuting_shared_durationC;
		}
		else
		{
			return R.id.commuting_shared_durationD;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean consumed = false;
		
		/* catch BACK key to make sure that pressing it does not cancel a running server task */
		/* prepare for tracking KEYCODE_BACK to override its default action if required */
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			event.startTracking();
			consumed = true;
		}
		else
			consumed = super.onKeyDown(keyCode, event);
		
		return consumed;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean consumed = false;
		
		if (event.isTracking() && !event.isCanceled())
		{
			/* catch BACK key to make sure that pressing it does not cancel a running server task */
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				// During a server task back is consumed and the task moved to the background
				// instead of leaving the screen, so the completion callback still finds this
				// activity.
				if (mServerTaskActive)
					consumed = true;
			}
			
			if (!consumed)
				consumed = super.onKeyUp(keyCode, event);
			
			if (consumed)
			{
				if ((keyCode == KeyEvent.KEYCODE_BACK) && mServerTaskActive)
				{
					moveTaskToBack(true);
				}
			}
		}
		else
			consumed = super.onKeyUp(keyCode, event);
		
		return consumed;
	}
}
