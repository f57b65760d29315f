/*
 * Lets the user choose which contacts (email, SMS or both) receive ride confirmations, which email
 * updates they receive, and how local notifications and ride reminders behave. Local settings
 * (unlock, text, sound, vibrate, lights, reminder) are written to TwoGoPreferences as soon as a
 * widget changes, while contact usage types are only marked dirty by showing a save icon. Saving
 * diffs the current widgets against a baseline captured by checkConfirmationType and
 * checkReceiveOptions, then runs up to four server calls in a fixed chain. Each successful call
 * merges the returned contact into the user model and stores it. When the chain ends, the baseline
 * is re-read from the model.
 */
package com.sap.twogoandroid.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.sap.android.util.logging.Logger;
import com.sap.android.util.os.ToastManager;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.DataAccessor.ErrorCode;
import com.sap.twogoandroid.content.DataAccessor.OnServerTaskCompleted;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.C.ContactUsageType;
import com.sap.twogoandroid.misc.TwoGoPreferences;
import com.sap.twogoandroid.model.ModelContact;
import com.sap.twogoandroid.model.ModelObjectResponse;
import com.sap.twogoandroid.model.ModelResponse;
import com.sap.twogoandroid.model.ModelUser;
import com.sap.twogoandroid.view.TextView;
import com.sap.twogoandroid.widget.TwoGoActionBar;
import com.sap.twogoandroid.widget.TwoGoButtonBar;
import com.sap.twogoandroid.widget.TwoGoDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SettingsNotificationsActivity extends TwoGoBaseActivity
{
	/**
	 * Spinner positions index straight into this array, so the reminder spinner's entries must
	 * match it in count and order.
	 */
	private static int[] REMINDER_TIMES_IN_MINUTES =  new int[] {-1, 0,5,10,15,30,60,360,720,1440};
	
    /**
     * Dialog id passed to showTwoGoDialog and matched again in onCreateDialog.
     */
    private final int DIALOG_PRIVACY_STATEMENT_TEXT_MESSAGES = 2;
	/**
	 * Action bar slot used for the save icon; showSave fills it and removeSaveIcon empties it.
	 */
	public static final TwoGoActionBar.Icon SAVE = TwoGoActionBar.Icon.Icon3;
	
	private ContentProvider mCP;
	private TwoGoActionBar mActionBar;
	private TwoGoButtonBar mButtonBar;
	
	private RadioGroup mRGMainGroup;
	private TextView mHeaderConfirmation;
	
	/**
	 * Localized labels set on the radio buttons; prepareForSubmit compares the checked button's
	 * text against these, so each radio button's text must equal its label.
	 */
	public String SMS_CONFIRMATION;
	public String CALENDAR_CONFIRMATION;
	public String CALENDAR_AND_SMS_CONFIRMATION;
	
	private TextView mHeaderReceive;
	public String CAL_UPDATES_RECEIVE;
	public String RIPPLER_RECEIVE;
	public String MATCHFINDER_RECEIVE;
	private RadioButton mRbEmail, mRbSMS, mRbEmailAndSMS;
	private CheckBox mCbIntentUpdates, mCbRippler, mCbMatchfinder;


	private CompoundButton mUnlockOnNotification, mTextOnNotification;
	private CompoundButton mSoundOnNotification, mVibrateOnNotification, mLightsOnNotification;
	private Spinner mReminder;

	/**
	 * True while the code sets widgets itself, so the change listeners neither show the save icon
	 * nor open the privacy dialog.
	 */
	private boolean initialChecking = false;
	/**
	 * Label of the confirmation option the server model had when last read; empty until
	 * checkConfirmationType runs.
	 */
	private String mInitialConfirmationType = "";
	/**
	 * Email usage types that were checked when last read, used as the baseline for the checkbox
	 * diff.
	 */
	private Set<ContactUsageType> initialEmailReceiveConfig;
	ModelUser user;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger.d(this.getClass(), "onCreate");

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.settings_notifications);
        
		mCP = AppGlobal._contentProvider;
		user = mCP.getUser();
		initialEmailReceiveConfig = new HashSet<ContactUsageType>();
		
		mHeaderReceive = (TextView)findViewById(R.id.tv_notification_receive_header);
		mHeaderConfirmation = (TextView) findViewById(R.id.tv_notification_confirmed_header);

		mCbIntentUpdates = (CheckBox) findViewById(R.id.cb_intent_updates);
		mCbRippler = (CheckBox) findViewById(R.id.cb_rippler);
		mCbMatchfinder = (CheckBox) findViewById(R.id.cb_matchfinder);
		
		mRGMainGroup = (RadioGroup)findViewById(R.id.rg_notification);
		mRbEmail = (RadioButton) findViewById(R.id.rb_email);
		mRbSMS = (RadioButton) findViewById(R.id.rb_sms);
		mRbEmailAndSMS = (RadioButton) findViewById(R.id.rb_email_sms);
		
		initActionBar();
		mButtonBar = createButtonBar();

		mHeaderConfirmation.setText(getString(R.string.notification_header_confirmation).toUpperCase());
		mHeaderReceive.setText(getString(R.string.notification_header_receive).toUpperCase());
		
		// The labels must be read before checkConfirmationType, which stores one of them as the
		// initial confirmation type.
		SMS_CONFIRMATION = getString(R.string.notification_sms);
		CALENDAR_CONFIRMATION = getString(R.string.notification_calender);
		CALENDAR_AND_SMS_CONFIRMATION = mThis.getString(R.string.notification_calender_and_sms);
		CAL_UPDATES_RECEIVE = getString(R.string.notification_intent_updates);
		RIPPLER_RECEIVE = getString(R.string.notification_rippler);
		MATCHFINDER_RECEIVE = getString(R.string.notification_matchfinder);
		
		// On first creation the listeners are not attached yet, so filling the widgets here cannot
		// trigger the save icon.
		checkConfirmationType();
		checkReceiveOptions();

        // With this feature both SMS options are hidden; the touch listeners below then skip their
        // toast because they require VISIBLE.
        if(user.hasFeature(C.FeatureType.HideSMSOption)) {
            mRbEmailAndSMS.setVisibility(View.GONE);
            mRbSMS.setVisibility(View.GONE);
        } else {
            mRbEmailAndSMS.setVisibility(View.VISIBLE);
            mRbSMS.setVisibility(View.VISIBLE);
        }
		
		mCbIntentUpdates.setText(CAL_UPDATES_RECEIVE);
		mCbRippler.setText(RIPPLER_RECEIVE);
		mCbMatchfinder.setText(MATCHFINDER_RECEIVE);
		mRbEmail.setText(CALENDAR_CONFIRMATION);
		mRbSMS.setText(SMS_CONFIRMATION);
		mRbEmailAndSMS.setText(CALENDAR_AND_SMS_CONFIRMATION);
		
		//disable SMS options if no phonenumber is available
		mRbEmailAndSMS.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// checkConfirmationType makes the SMS buttons non-clickable when there is no
				// verified SMS contact; returning true consumes the touch so the button is not
				// checked and only the hint toast shows.
				if (!mRbEmailAndSMS.isClickable() && mRbEmailAndSMS.getVisibility() == View.VISIBLE) {
					ToastManager.displayToastLong(mThis, R.string.notification_check_phonenumber, false);
					return true;
				} else {
					return false;
				}
			}
		});

        //disable SMS options if no phonenumber is available
		mRbSMS.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!mRbSMS.isClickable() && mRbSMS.getVisibility() == View.VISIBLE) {
					ToastManager.displayToastLong(mThis, R.string.notification_check_phonenumber, false);
					return true;
				} else {
					return false;
				}
			}
		});
		
		//show "save" if the User click something that will change the ContactUsageTypes
		OnCheckedChangeListener listener = new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Any checkbox change by the user marks the form dirty; changes made while
				// refilling the form are ignored.
				if (!initialChecking) {
					showSave();
				}
			}
		};
		
		RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (!initialChecking) {
					// Choosing an SMS option before the text message privacy statement has been
					// accepted opens the consent dialog instead of the save icon; the dialog
					// either shows the save icon on agree or moves the selection back to email.
					if ((mRbEmailAndSMS.isChecked() || mRbSMS.isChecked()) && !TwoGoPreferences.getPricacyStatementTextMessagesAccepted()) {
						if (mRbEmailAndSMS.isChecked()) {
							chosenAction = ReceiveActions.EMAIL_SMS;
						} else if (mRbSMS.isChecked()){
							chosenAction = ReceiveActions.SMS;
						}
						showTwoGoDialog(DIALOG_PRIVACY_STATEMENT_TEXT_MESSAGES);
					} else {
						showSave();
					}
				}
			}
		};
		
		mCbIntentUpdates.setOnCheckedChangeListener(listener);
		mCbRippler.setOnCheckedChangeListener(listener);
		mCbMatchfinder.setOnCheckedChangeListener(listener);
		mRGMainGroup.setOnCheckedChangeListener(radioListener);

		mUnlockOnNotification = (CompoundButton)findViewById(R.id.unlock_on_notification);
		mUnlockOnNotification.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unlike the contact options, these switches persist immediately and need no save.
				TwoGoPreferences.setWakeUpOnNotification(isChecked);
			}
		});
		mSoundOnNotification = (CompoundButton)findViewById(R.id.sound_on_notification);
		mSoundOnNotification.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				TwoGoPreferences.setSoundOnNotification(isChecked);
			}
		});
		mTextOnNotification = (CompoundButton)findViewById(R.id.text_on_notification);
		mTextOnNotification.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				TwoGoPreferences.setTextOnNotification(isChecked);
			}
		});
		mVibrateOnNotification = (CompoundButton)findViewById(R.id.vibrate_on_notification);
		mVibrateOnNotification.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				TwoGoPreferences.setVibrateOnNotification(isChecked);
			}
		});
		mLightsOnNotification = (CompoundButton)findViewById(R.id.lights_on_notification);
		mLightsOnNotification.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				TwoGoPreferences.setLightsOnNotification(isChecked);
			}
		});

		mReminder = (Spinner)findViewById(R.id.matched_rides_reminder);
		mReminder.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Stores the chosen minutes and reschedules existing intents so pending reminders
				// use the new lead time.
				TwoGoPreferences.setReminderMinutes(REMINDER_TIMES_IN_MINUTES[position]);
				ContentProvider cp = AppGlobal._contentProvider;
				cp.rescheduleIntents();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Runs after the reminder listener is attached, so a stored value that is not in the list
		// is corrected both in the spinner and in the preference.
		initSettings();

		updateViews();
	}

	/**
	 * Selects the spinner entry equal to the stored reminder minutes; if none is equal, snaps to
	 * the entry with the smallest absolute difference and writes that value back.
	 */
	private void initSettings()
	{
		//Reminder
		boolean settingFound = false;
		int nearestDiff = Integer.MAX_VALUE;
		int nearestIndex = 0;
		for(int i=0; i<REMINDER_TIMES_IN_MINUTES.length && !settingFound; i++)
		{
			if(REMINDER_TIMES_IN_MINUTES[i] == TwoGoPreferences.getReminderMinutes())
			{
				mReminder.setSelection(i);
				settingFound = true;
			}
			else
			{
				// Example: stored 20 gives differences 21, 20, 15, 10, 5, 10, ... so 15 at index 4
				// wins; with a tie such as 45 (30 and 60 both differ by 15) the strict < keeps the
				// earlier index 5.
				int diff = Math.abs(REMINDER_TIMES_IN_MINUTES[i]-TwoGoPreferences.getReminderMinutes());
				if(diff < nearestDiff)
				{
					nearestDiff = diff;
					nearestIndex = i;
				}
			}
		}
		// The loop stops at an exact match, so this branch only runs when no entry equals the
		// stored value.
		if(!settingFound)
		{
			TwoGoPreferences.setReminderMinutes(REMINDER_TIMES_IN_MINUTES[nearestIndex]);
			mReminder.setSelection(nearestIndex);
		}
	}
	
	/**
	 * Refreshes the switches from preferences; also called in onResume so values changed elsewhere
	 * appear when returning.
	 */
	private void updateViews()
	{
		mUnlockOnNotification.setChecked(TwoGoPreferences.getWakeUpOnNotification());
		mTextOnNotification.setChecked(TwoGoPreferences.getTextOnNotification());
		mSoundOnNotification.setChecked(TwoGoPreferences.getSoundOnNotification());
		mVibrateOnNotification.setChecked(TwoGoPreferences.getVibrateOnNotification());
		mLightsOnNotification.setChecked(TwoGoPreferences.getLightsOnNotification());
	}

	private void initActionBar() {

		mActionBar = createActionBar();

		mActionBar.setGroupLeftListener(true, new OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityHelper.finish(mThis);
			}
		});
		mActionBar.setGroupLeft(getString(R.string.settings_notifications));
		mActionBar.setGroupCenter(null);
	}

	/**
	 * Installs the save icon; tapping it submits only when the availability test on the content
	 * provider passes.
	 */
	private void showSave() {
		mActionBar.setIcon(SAVE, R.string.icon_save, getString(R.string.btn_submit), new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppGlobal._contentProvider.testForAvailability(mThis, 3)) {
					submitChanges();
				}
			}
		});
	}
	
	/**
	 * Clears the save slot once a submit chain has completed.
	 */
	private void removeSaveIcon() {
		mActionBar.setIcon(SAVE, null, null, null);
	}

	/**
	 * Rebuilds the confirmation baseline: collects the type of every contact whose usage types
	 * include RideCreatedUpdatedCancelled, then checks the matching radio button. Two entries mean
	 * both channels; otherwise the first entry picks email or SMS. It expects at least one such
	 * contact.
	 */
	private void checkConfirmationType() {
		initialChecking = true;
		
		ModelUser user = mCP.getUser();
		List<ModelContact> contacts = user.contacts;
		List<C.ContactType> contactConfirmationTypes = new ArrayList<C.ContactType>();
	
		for (ModelContact contact : contacts) {
			Logger.d(this.getClass(), "--> " + contact.toString());
			for (C.ContactUsageType type : contact.usageTypes) {
				Logger.d(this.getClass(), type.toString());
				if (type.equals(ContactUsageType.RideCreatedUpdatedCancelled)) {
					contactConfirmationTypes.add(contact.type);
				}
			}
		}
		C.ContactType type = contactConfirmationTypes.get(0);
		
		// Example: an email contact and an SMS contact both listing the type give size 2, so
		// CALENDAR_AND_SMS_CONFIRMATION becomes the baseline.
		if (contactConfirmationTypes.size() == 2) {
			this.mInitialConfirmationType = CALENDAR_AND_SMS_CONFIRMATION;
			mRbEmailAndSMS.setChecked(true);
		} else if (type.equals(C.ContactType.EMail)) {
			this.mInitialConfirmationType = CALENDAR_CONFIRMATION;
			mRbEmail.setChecked(true);
		} else if (type.equals(C.ContactType.SMS)) {
			this.mInitialConfirmationType = SMS_CONFIRMATION;
			mRbSMS.setChecked(true);
		}
		
		// SMS options stay usable only with a verified SMS contact; this also keeps the later SMS
		// server calls from running without a contact id.
		if (user.getContactSMS() == null || !user.getContactSMS().verified) {
			//disable radiobuttons with SMS
			mRbEmailAndSMS.setClickable(false);
			mRbSMS.setClickable(false);
			mRbEmail.setClickable(true);
		} else {
			mRbEmailAndSMS.setClickable(true);
			mRbSMS.setClickable(true);
		}
		
		initialChecking = false;
	}

	/**
	 * Rebuilds the email receive baseline from the model and ticks the matching checkboxes.
	 */
	private void checkReceiveOptions() {
		ModelUser user = mCP.getUser();
		List<ModelContact> contacts = user.contacts;
		ModelContact emailContact = null;
		
		// If several email contacts exist, the last one in the list is used, the same rule
		// prepareForSubmit follows.
		for (ModelContact contact : contacts) {
			if (contact.type.equals(C.ContactType.EMail)) {
				emailContact = contact;
			}
		}
		
		initialChecking = true;
		// Cleared so that a call after a submit reflects the updated model, not the previous
		// baseline.
		initialEmailReceiveConfig.clear();
		
		//can be null if the user has no email contact
		if (emailContact != null) {
			// Boxes are only ever set to checked here; after a submit the boxes already show the
			// saved state, so none needs unchecking.
			for (C.ContactUsageType type : emailContact.usageTypes) {
				if (type.equals(ContactUsageType.IntentCreatedUpdatedCancelled)) {
					mCbIntentUpdates.setChecked(true);
					initialEmailReceiveConfig.add(ContactUsageType.IntentCreatedUpdatedCancelled);
				} else if (type.equals(ContactUsageType.Matchfinder)) {
					mCbMatchfinder.setChecked(true);
					initialEmailReceiveConfig.add(ContactUsageType.Matchfinder);
				} else if (type.equals(ContactUsageType.Rippler)) {
					mCbRippler.setChecked(true);
					initialEmailReceiveConfig.add(ContactUsageType.Rippler);
				}
			}
		}
		
		initialChecking = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		updateViews();
	}
	
	/**
	 * Passes the flag to changeSpinnerState; set true when a submit starts and false when the
	 * chain ends or any step fails.
	 */
	private void setServerTaskActive(boolean active) {
		changeSpinnerState(active);
	}

	/**
	 * Alert with a plain message text.
	 */
	private void showError(String text) {
		AlertActivity.showAlert(mThis, getString(R.string.alert_title), null, text);
	}
	
	/**
	 * Alert built from the server response itself.
	 */
	private void showError(ModelResponse response) {
		AlertActivity.showAlert(mThis, getString(R.string.alert_title), null, response);
	}


	/**
	 * State shared by prepareForSubmit and the four update steps: the contacts being changed and
	 * the usage types to add to or remove from each.
	 */
	ModelContact sms;
	ModelContact email = null;
	List<ContactUsageType> usageTypesEmailAppend;
	List<ContactUsageType> usageTypesEmailRemove;
	List<ContactUsageType> usageTypesSMSAppend;
	List<ContactUsageType> usageTypesSMSRemove;
	/**
	 * Records which SMS option opened the privacy dialog.
	 */
	private ReceiveActions chosenAction = null;

	/**
	 * Runs four server steps in a fixed chain: SMS append, email append, SMS remove, email remove.
	 * Each step calls the next only on success, and an empty list skips straight on. Because
	 * additions come before removals, a failure part way leaves a confirmation type on both
	 * channels rather than on neither; the save icon then stays so the user can retry.
	 */
	private void submitChanges() {
		setServerTaskActive(true);
		prepareForSubmit();
		updateUsageTypesSmsAppend(new Runnable() {
			@Override
			public void run() {
				updateUsageTypesEmailAppend(new Runnable() {
					@Override
					public void run() {
						updateUsageTypesSmsRemove(new Runnable() {
							@Override
							public void run() {
								updateUsageTypesEmailRemove(new Runnable() {
									@Override
									public void run() {
										// Every step succeeded: clear the busy state and the save
										// icon, then re-read the baselines from the updated model
										// so the next save diffs against the saved state.
										Logger.i(this.getClass(), "Finished Submit");
										setServerTaskActive(false);
										removeSaveIcon();
										checkConfirmationType();
										checkReceiveOptions();
									}
								});
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Turns the difference between the baseline and the current widgets into the four add and
	 * remove lists. The lists are created fresh on each call, so a retried submit starts clean.
	 */
	private void prepareForSubmit() {
		
		sms = user.getContactSMS();
		for (ModelContact contact : user.contacts) {
			if (contact.type.equals(C.ContactType.EMail)) {
				email = contact;
			}
		}
		
		// The checked option is identified by its label text, which is why the label fields must
		// match the radio button texts.
		String type = ((RadioButton)mRGMainGroup.findViewById(mRGMainGroup.getCheckedRadioButtonId())).getText().toString();
		
		usageTypesEmailAppend = new ArrayList<ContactUsageType>();
		usageTypesEmailRemove = new ArrayList<ContactUsageType>();
		usageTypesSMSAppend = new ArrayList<ContactUsageType>();
		usageTypesSMSRemove = new ArrayList<ContactUsageType>();
		
		ContactUsageType confirmationType = ContactUsageType.RideCreatedUpdatedCancelled;

		//check mainGroup & prepare Confirmations
		if (mInitialConfirmationType.equals(SMS_CONFIRMATION)) {
			if (type.equals(CALENDAR_CONFIRMATION)) {
				usageTypesEmailAppend.add(confirmationType);
				usageTypesSMSRemove.add(confirmationType);
			} else if (type.equals(CALENDAR_AND_SMS_CONFIRMATION)) {
				usageTypesEmailAppend.add(confirmationType);
			}
		} else if (mInitialConfirmationType.equals(CALENDAR_AND_SMS_CONFIRMATION)) {
			if (type.equals(CALENDAR_CONFIRMATION)) {
				usageTypesSMSRemove.add(confirmationType);
			} else if (type.equals(SMS_CONFIRMATION)) {
				usageTypesEmailRemove.add(confirmationType);
			}
		} else if (mInitialConfirmationType.equals(CALENDAR_CONFIRMATION)) {
			if (type.equals(CALENDAR_AND_SMS_CONFIRMATION)) {
				usageTypesSMSAppend.add(confirmationType);
			} else if (type.equals(SMS_CONFIRMATION)) {
				usageTypesEmailRemove.add(confirmationType);
				usageTypesSMSAppend.add(confirmationType);
			}
		}
		
		//prepare ReceiveOptions
		if (mCbIntentUpdates.isChecked() && !initialEmailReceiveConfig.contains(ContactUsageType.IntentCreatedUpdatedCancelled)) {
			usageTypesEmailAppend.add(ContactUsageType.IntentCreatedUpdatedCancelled);
		} else if (!mCbIntentUpdates.isChecked() && initialEmailReceiveConfig.contains(ContactUsageType.IntentCreatedUpdatedCancelled)) {
			usageTypesEmailRemove.add(ContactUsageType.IntentCreatedUpdatedCancelled);
		}
		
		if (mCbRippler.isChecked() && !initialEmailReceiveConfig.contains(ContactUsageType.Rippler)) {
			usageTypesEmailAppend.add(ContactUsageType.Rippler);
		} else if (!mCbRippler.isChecked() && initialEmailReceiveConfig.contains(ContactUsageType.Rippler)) {
			usageTypesEmailRemove.add(ContactUsageType.Rippler);
		}
		
		if (mCbMatchfinder.isChecked() && !initialEmailReceiveConfig.contains(ContactUsageType.Matchfinder)) {
			usageTypesEmailAppend.add(ContactUsageType.Matchfinder);
		} else if (!mCbMatchfinder.isChecked() && initialEmailReceiveConfig.contains(ContactUsageType.Matchfinder)) {
			usageTypesEmailRemove.add(ContactUsageType.Matchfinder);
		}
	}
	
	/**
	 * First step of the chain: adds usage types to the SMS contact, or moves straight on when
	 * there is nothing to add.
	 */
	private void updateUsageTypesSmsAppend(final Runnable onSuccessRunnable) {
		if (usageTypesSMSAppend.isEmpty()) {
			onSuccessRunnable.run();
		} else {
			final ModelObjectResponse<ModelContact> contactResponse = new ModelObjectResponse<ModelContact>(ModelContact.class);
			// The response object is filled by the async call and handed back through getResponse,
			// then read in onServerTaskCompleted.
			mCP.asyncAddContactUsageTypes(sms.id, usageTypesSMSAppend, new OnServerTaskCompleted<ModelObjectResponse<ModelContact>>() {
				@Override public ModelObjectResponse<ModelContact> getResponse() { return contactResponse; }
				@Override
				public void onServerTaskCompleted() {
					// Any error code other than APP_NONE ends the chain here: the busy state is
					// cleared and the next step never runs. A no-access error is shown from the
					// response; other errors show a message formatted with the contact.
					if (contactResponse.errorCode != ErrorCode.APP_NONE) {
						setServerTaskActive(false);
						if (contactResponse.errorCode != ErrorCode.AUTHORISATION_NO_ACCESS) {
							showError(String.format(getString(R.string.alert_msg_changing_notifications_failed), sms));
						} else {
							showError(contactResponse);
						}
					} else {
						ActivityHelper.trackEvent(mThis, "Profile", "update", "enableSMS");

						// Merges the returned contact into the user model and persists it before
						// the next step, so a later failure keeps the steps that already
						// succeeded.
						ModelContact updatedContact = contactResponse.result;
						mCP.getUser().addOrUpdateContact(updatedContact);
						mCP.storeModel();
						onSuccessRunnable.run();
					}
				}
			});
		}
	}
	
	/**
	 * Third step: removes usage types from the SMS contact, with the same error and success
	 * handling as the append step.
	 */
	private void updateUsageTypesSmsRemove(final Runnable onSuccessRunnable) {
		if (usageTypesSMSRemove.isEmpty()) {
			onSuccessRunnable.run();
		} else {
			final ModelObjectResponse<ModelContact> contactResponse = new ModelObjectResponse<ModelContact>(ModelContact.class);
			mCP.asyncRemoveContactUsageTypes(sms.id, usageTypesSMSRemove, new OnServerTaskCompleted<ModelObjectResponse<ModelContact>>() {
				@Override public ModelObjectResponse<ModelContact> getResponse() { return contactResponse; }
				@Override
				public void onServerTaskCompleted() {
					if (contactResponse.errorCode != ErrorCode.APP_NONE) {
						setServerTaskActive(false);
						if (contactResponse.errorCode != ErrorCode.AUTHORISATION_NO_ACCESS) {
							showError(String.format(getString(R.string.alert_msg_changing_notifications_failed), sms));
						} else {
							showError(contactResponse);
						}
					} else {
						ActivityHelper.trackEvent(mThis, "Profile", "update", "disableSMS");

						ModelContact updatedContact = contactResponse.result;
						mCP.getUser().addOrUpdateContact(updatedContact);
						mCP.storeModel();
						onSuccessRunnable.run();
					}
				}
			});
		}
	}
	
	/**
	 * Second step: adds usage types to the email contact found in prepareForSubmit.
	 */
	private void updateUsageTypesEmailAppend(final Runnable onSuccessRunnable) {
		if (usageTypesEmailAppend.isEmpty()) {
			onSuccessRunnable.run();
		} else {
			final ModelObjectResponse<ModelContact> contactResponse = new ModelObjectResponse<ModelContact>(ModelContact.class);
			mCP.asyncAddContactUsageTypes(email.id, usageTypesEmailAppend, new OnServerTaskCompleted<ModelObjectResponse<ModelContact>>() {
				@Override public ModelObjectResponse<ModelContact> getResponse() { return contactResponse; }
				@Override
				public void onServerTaskCompleted() {
					if (contactResponse.errorCode != ErrorCode.APP_NONE) {
						setServerTaskActive(false);
						if (contactResponse.errorCode != ErrorCode.AUTHORISATION_NO_ACCESS) {
							showError(String.format(getString(R.string.alert_msg_changing_notifications_failed), email));
						} else {
							showError(contactResponse);
						}
					} else {
						ActivityHelper.trackEvent(mThis, "Profile", "update", "enableEmail");

						ModelContact updatedContact = contactResponse.result;
						mCP.getUser().addOrUpdateContact(updatedContact);
						mCP.storeModel();
						onSuccessRunnable.run();
					}
				}
			});
		}
	}
	
	/**
	 * Last step: removes usage types from the email contact; on success it runs the final callback
	 * from submitChanges.
	 */
	private void updateUsageTypesEmailRemove(final Runnable onSuccessRunnable) {
		if (usageTypesEmailRemove.isEmpty()) {
			onSuccessRunnable.run();
		} else {
			final ModelObjectResponse<ModelContact> contactResponse = new ModelObjectResponse<ModelContact>(ModelContact.class);
			mCP.asyncRemoveContactUsageTypes(email.id, usageTypesEmailRemove, new OnServerTaskCompleted<ModelObjectResponse<ModelContact>>() {
				@Override public ModelObjectResponse<ModelContact> getResponse() { return contactResponse; }
				@Override
				public void onServerTaskCompleted() {
					if (contactResponse.errorCode != ErrorCode.APP_NONE) {
						setServerTaskActive(false);
						if (contactResponse.errorCode != ErrorCode.AUTHORISATION_NO_ACCESS) {
							showError(String.format(getString(R.string.alert_msg_changing_notifications_failed), email));
						} else {
							showError(contactResponse);
						}
					} else {
						ActivityHelper.trackEvent(mThis, "Profile", "update", "disableEmail");

						ModelContact updatedContact = contactResponse.result;
						mCP.getUser().addOrUpdateContact(updatedContact);
						mCP.storeModel();
						onSuccessRunnable.run();
					}
				}
			});
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Logger.d(this.getClass(), "onSaveInstanceState");
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		Logger.d(this.getClass(), "onRestoreInstanceState");
	}

    /**
     * Builds the consent dialog for the SMS options; any other id returns the dialog without
     * further setup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        ContentProvider cp = AppGlobal._contentProvider;
        cp.getUser();

        TwoGoDialog dialog = createDialog();
        switch (id)
        {
            case DIALOG_PRIVACY_STATEMENT_TEXT_MESSAGES:
            	dialog.setTitle(R.string.title_data_protection_information);
            	// The button labels also act as button ids, which is why the click switch below
            	// matches on these string resources.
            	dialog.init(id, true, false, R.string.btn_i_agree, R.string.btn_i_disagree);
            	dialog.setText(new int[] {R.string.privacy_statement_phone_verification});
            
            	// Cancelling or declining moves the selection back to email; that change reaches
            	// the radio listener, which sees no SMS option checked and shows the save icon.
            	dialog.initListeners(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mRbEmail.setChecked(true);
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
	                    // Agreeing stores the acceptance, so later SMS choices skip the dialog,
	                    // and marks the form dirty.
	                    switch (whichButton)
	                    {
	                        case R.string.btn_i_agree:
	                        	TwoGoPreferences.setPricacyStatementTextMessagesAccepted();
	                        	showSave();
	                            break;
	                        case R.string.btn_i_disagree:
	                        	mRbEmail.setChecked(true);
	                            break;
	                    }
					}
				});
            break;
        }
        return dialog;
    }
    
    /**
     * Options used by chosenAction to record which channel choice led to the consent dialog.
     */
    private enum ReceiveActions {
    	SMS, EMAIL_SMS, EMAIL
    }
}
