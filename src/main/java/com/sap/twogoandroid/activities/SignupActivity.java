/*
 * Collects sign-up data in two steps. This screen gathers name, email, password and an optional
 * phone number, validates them, then opens a location screen to pick the home address. When that
 * screen returns with a finish action, the account is created asynchronously on the server. On
 * success the local vault is reset, registration credentials and preferences are stored, and a
 * verify-email dialog is shown that finishes the activity; on failure an error message is shown.
 * handleNewIntent runs from both onCreate and onNewIntent, so every new intent re-reads the extras
 * and rewires the views.
 */
package com.sap.twogoandroid.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.sap.android.util.io.Serializer;
import com.sap.android.util.os.ToastManager;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.misc.Security;
import com.sap.twogoandroid.misc.TwoGoPreferences;
import com.sap.twogoandroid.model.ModelFriend;
import com.sap.twogoandroid.model.ModelLocation;
import com.sap.twogoandroid.model.ModelObjectResponse;
import com.sap.twogoandroid.model.ModelUser;
import com.sap.twogoandroid.widget.TwoGoActionBar;
import com.sap.twogoandroid.widget.TwoGoDialog;

import java.util.HashMap;
import java.util.Map;

public class SignupActivity extends TwoGoBaseActivity {

    /**
     * Request code for the home-location screen, matched in onActivityResult.
     */
    public static final int REQUEST_CODE_HOME_LOCATION = 0;

    /**
     * Extra keys. The my-data extra arrives as a Serializable but is forwarded to the location
     * screen as a byte array made by Serializer.
     */
    public static final String EXTRA_INVITE_CODE = "EXTRA_INVITE_CODE";
    public static final String EXTRA_MY_DATA = "EXTRA_MY_DATA";

    private final int DIALOG_VERIFY_EMAIL = 0;

    private Button mCancelButton;
    private Button mNextButton;
    private EditText mFirstName;
    private EditText mLastName;
    private EditText mEmail;
    private EditText mPassword;
    private EditText mPhone;
    /**
     * Bottom button container, hidden while the soft keyboard is shown; the action bar keeps
     * offering the same cancel and next actions.
     */
    private View mSignupButtons;
    
    /**
     * Taken from the launching intent and passed unchanged to account creation; null when the
     * intent has no such extra.
     */
    private Long mCampaignId = null; 
    private String mExternalUserId = null; 

    private ModelFriend myData = null;
    /**
     * Home location returned by the location screen; it is sent back on a later next tap so the
     * earlier choice is kept.
     */
    private ModelLocation mSelectedHomeLocation = null;
    private String mInviteCode = null;
    /**
     * Keyboard state seen at the last layout pass, so the button visibility changes only when that
     * state flips.
     */
    private boolean mSoftKeyBoardVisible = false;

    public static final TwoGoActionBar.Icon CANCEL = TwoGoActionBar.Icon.Icon0;
    public static final TwoGoActionBar.Icon NEXT = TwoGoActionBar.Icon.Icon3;

    /*
     * -------------------------------------------------------------------------
     * public methods
     * -------------------------------------------------------------------------
     */

    public SignupActivity() {
        super(false, true);
    }
    
    /*
     * -------------------------------------------------------------------------
     * protected methods
     * -------------------------------------------------------------------------
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize view
        setContentView( R.layout.signup );

        final Intent intent = getIntent();
        
        // handle intent
        handleNewIntent(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // handle intent
        handleNewIntent(intent);
    }

    private void handleNewIntent(Intent intent) {
        // get extras from intent
        myData = (ModelFriend)intent.getSerializableExtra(EXTRA_MY_DATA);

        // handle campaign and external user parameters
        if(intent.hasExtra("campaignId")) {
            // getLongExtra returns -1 when the value cannot be read as a long, and that is mapped
            // to null. If a later intent lacks these extras, the earlier campaign and user values
            // remain.
            mCampaignId = intent.getLongExtra("campaignId", -1);
            if(mCampaignId == -1)
                mCampaignId = null;
        }
        if(intent.hasExtra("externalUserid"))
            mExternalUserId = intent.getStringExtra("externalUserid");

        mInviteCode = intent.getStringExtra(EXTRA_INVITE_CODE);

        // add button listeners
        View.OnClickListener cancelClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                ActivityHelper.finish(mThis);
            }
        };

        mCancelButton = (Button)findViewById( R.id.btn_signup_cancel );
        mCancelButton.setOnClickListener( cancelClickListener );

        View.OnClickListener nextClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // Proceeds only when every field passes; location and friend data are serialized
                // to byte arrays before they are put in the intent.
                if( inputValid() ) {
                    final Intent intent = ActivityHelper.createIntent(mThis, SignupLocationActivity.class);
                    if(mSelectedHomeLocation != null)
                        intent.putExtra("EXTRA_SELECTED_HOME", Serializer.serialize(mSelectedHomeLocation));
                    if(myData != null)
                        intent.putExtra(EXTRA_MY_DATA, Serializer.serialize(myData));

                    // The result is handled in onActivityResult under REQUEST_CODE_HOME_LOCATION.
                    startActivityForResult(intent, REQUEST_CODE_HOME_LOCATION);
                }
            }
        };

        mNextButton = (Button)findViewById( R.id.btn_signup_next );
        mNextButton.setOnClickListener( nextClickListener );

        mFirstName = (EditText)findViewById( R.id.et_signup_first );
        mLastName  = (EditText)findViewById( R.id.et_signup_last );
        mEmail     = (EditText)findViewById( R.id.et_signup_email );
        mPassword  = (EditText)findViewById( R.id.et_signup_password );
        mPhone     = (EditText)findViewById( R.id.et_signup_phone );

        if(myData != null) {
            // set friend values
            if(myData.firstName != null)
                mFirstName.setText(myData.firstName);
            if(myData.lastName != null)
                mLastName.setText(myData.lastName);
            // Only the first email and first phone of the friend record are copied into the form.
            if(!myData.emails.isEmpty())
                mEmail.setText(myData.emails.get(0));
            if(!myData.phones.isEmpty())
                mPhone.setText(myData.phones.get(0));
        }
        else {
            // no friend values, try to fill from given permissions
            String phone = null;
            // Reading the line number needs READ_PHONE_STATE, and even with that permission
            // getLine1Number may return null.
            if(hasPermissions(mThis, Manifest.permission.READ_PHONE_STATE)) {
                final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                phone = telephonyManager.getLine1Number();
            }

            // if self's phone number could be retrieved, fill in phone EditText
            // otherwise hide the phone EditText
            boolean showPhoneNumber = false;
            if(phone != null) {
                // The number is used only if both PhoneNumberUtils checks pass. Otherwise the
                // whole phone row is hidden, mPhone stays empty, and inputValid then skips the
                // phone.
                if(PhoneNumberUtils.isWellFormedSmsAddress(phone) && PhoneNumberUtils.isGlobalPhoneNumber(phone)) {
                    mPhone.setText(phone);
                    showPhoneNumber = true;
                }
            }
            if(!showPhoneNumber)
                findViewById(R.id.phone_selection).setVisibility(View.GONE);
        }

        mSignupButtons = findViewById(R.id.signup_buttons);

        final FrameLayout frameLayout = (FrameLayout)findViewById(R.id.root_layout);
        frameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Example: the first layout pass with the keyboard up hides the buttons and sets
                // the flag; later passes with the keyboard still up change nothing; the first pass
                // after it closes shows the buttons again.
                if(ActivityHelper.isKeyboardVisible(mThis)) {
                    if(!mSoftKeyBoardVisible)
                        mSignupButtons.setVisibility(View.GONE);
                    mSoftKeyBoardVisible = true;
                }
                else {
                    if(mSoftKeyBoardVisible)
                        mSignupButtons.setVisibility(View.VISIBLE);
                    mSoftKeyBoardVisible = false;
                }
            }
        });

        initActionBar(cancelClickListener, nextClickListener);
    }

    /**
     * initializes the step one action bar
     * @param cancelClickListener - the cancel click listener
     * @param nextClickListener - the next click listener
     */
    private void initActionBar(final View.OnClickListener cancelClickListener, final View.OnClickListener nextClickListener) {
        // action bar
        mActionBar = new TwoGoActionBar(this, R.drawable.twogo_logo);
        mActionBar.setGroupLeftListener(false, null);
        mActionBar.setGroupLeft(null);
        mActionBar.setIcon(CANCEL, R.string.icon_cancel, getString(R.string.btn_cancel), cancelClickListener);
        mActionBar.setIcon(NEXT, R.string.icon_next, getString(R.string.btn_next), nextClickListener);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	final TwoGoDialog dialog = createDialog();
        switch (id) {
        case DIALOG_VERIFY_EMAIL:
        	dialog.setTitle(R.string.dialog_title_verify_email);
        	dialog.init(id, true, false, R.string.btn_ok);
        	dialog.setText(new int[]{R.string.dialog_msg_verify_email});
            // Cancelling and confirming both turn the spinner on and then finish the activity.
            dialog.initListeners(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    changeSpinnerState(true);
                    ActivityHelper.finish(mThis);
                }
            }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                    changeSpinnerState( true );
                    ActivityHelper.finish(mThis);
                }
            } );
            break;
        }

        return dialog;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CODE_HOME_LOCATION:
            // Acts only on RESULT_OK with home-location bytes present. Any action other than
            // ACTION_FINISH just stores the location for the next round trip.
            if(resultCode == RESULT_OK) {
                final byte[] homeLocationBytes = data.getByteArrayExtra("EXTRA_HOME_LOCATION");
                if(homeLocationBytes != null) {
                    mSelectedHomeLocation = (ModelLocation)Serializer.deserialize(homeLocationBytes);
                    final String action = data.getStringExtra("EXTRA_ACTION");

                    if("ACTION_FINISH".equals(action)) {
                        // Field values are read again from the views. After inputValid, a valid
                        // phone already holds its normalized form.
                        final String phoneOrg = mPhone.getText().toString().trim();
                        final String firstName = mFirstName.getText().toString().trim();
                        final String lastName  = mLastName.getText().toString().trim();
                        final String password = mPassword.getText().toString().trim();
                        final String phone = Misc.getValidPhoneNumber(mThis, phoneOrg);

                        // do the server request for account creation
                        final String email = mEmail.getText().toString().trim();

                        // The spinner stays on during the request and is turned off first in the
                        // completion callback.
                        changeSpinnerState(true);
                        final ContentProvider cp = AppGlobal._contentProvider;
                        final ModelObjectResponse<ModelUser> userResponse = new ModelObjectResponse<ModelUser>(ModelUser.class);
                        cp.asyncCreateAccount(email, phone, password, firstName, lastName, mSelectedHomeLocation.address,
                        		null, mSelectedHomeLocation.latitude, mSelectedHomeLocation.longitude, mSelectedHomeLocation.addressLocationModified,
                        		null, null, null, null, null,
                                mInviteCode,
                                AppGlobal.getLocale(),
                                mCampaignId, mExternalUserId,
                                new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelUser>>() {
                                    // The data accessor fills this response object;
                                    // onServerTaskCompleted then reads errorCode from the same
                                    // instance.
                                    public ModelObjectResponse<ModelUser> getResponse() {
                                        return userResponse;
                                    }

                                    public void onServerTaskCompleted() {
                                        changeSpinnerState(false);
                                        if(userResponse.errorCode == DataAccessor.ErrorCode.APP_NONE) {
                                            // server returned no error, store credentials and ask to verify the email
                                            Security security = AppGlobal._security;
                                    		// The vault is deleted and recreated before the
                                    		// credentials are stored, so nothing from an earlier
                                    		// vault remains alongside them.
                                    		security.deleteVault();
                                    		security.createVault(null);
                                            security.setRegistrationCredentials(email, password.toCharArray());
                                            TwoGoPreferences.setWalkthroughVaultCompleted(true);
    
                                            // Vault password and auto-login are both switched off
                                            // for the new account.
                                            TwoGoPreferences.setUseVaultPassword(false);
                                            TwoGoPreferences.setAutoLogin(false);
    
                                            showTwoGoDialog(DIALOG_VERIFY_EMAIL);
                                        }
                                        else {
                                            // Gives displayErrorMessage the invite code, email and
                                            // phone, keyed by name, along with the failed
                                            // response.
                                            final Map<String, Object[]> values = new HashMap<String, Object[]>();
                                            values.put("inviteCode", new Object[] { mInviteCode });
                                            values.put("email", new Object[] { email });
                                            values.put("sms", new Object[] { phone });
                                            displayErrorMessage(userResponse, values);
                                        }
                                    }
                                }
                        );
                    }
                }
            }
            break;
        }
    }
    
    /**
     * Checks the first name, last name, email, password and phone in that order. Every failing
     * field is shaken, but only the first failure gets focus and a toast, tracked through
     * validated. Example: with an empty last name and an empty password, both fields shake, focus
     * and the toast go to the last name, and the method returns false.
     */
    private boolean inputValid() {
        String phone = null;
        String email = null;

        boolean validated = true;

        // first name?
        if(ActivityHelper.shakeEditViewIfEmpty(mThis, mFirstName)) {
            validated = false;
            mFirstName.requestFocus();
            ToastManager.displayToastLong(mThis, R.string.alert_msg_profile_first_name_required, true);
        }

        // last name?
        if(ActivityHelper.shakeEditViewIfEmpty(mThis, mLastName)) {
            if(validated) {
                mLastName.requestFocus();
                ToastManager.displayToastLong(mThis, R.string.alert_msg_profile_last_name_required, true);
                validated = false;
            }
        }

        // email address?
        if(ActivityHelper.shakeEditViewIfEmpty(mThis, mEmail)) {
            if(validated) {
                mEmail.requestFocus();
                ToastManager.displayToastLong(mThis, R.string.alert_msg_profile_email_required, true);
                validated = false;
            }
        }
        // The format check also runs on empty input. An invalid address shakes the field without a
        // toast and gets focus only if no earlier field failed.
        email = mEmail.getText().toString();
        email = Misc.getValidEmailAddress(email);
        if(email == null) {
            ActivityHelper.shakeView(mThis, mEmail);
            if(validated)
                mEmail.requestFocus();
            validated = false;
        }

        //Password?
        if(ActivityHelper.shakeEditViewIfEmpty(mThis, mPassword)) {
            if(validated) {
                mPassword.requestFocus();
                ToastManager.displayToastLong(mThis, R.string.alert_msg_profile_password_required, true);
                validated = false;
            }
        }

        // The phone is optional: empty input is skipped, an invalid number fails with a toast
        // quoting the text, and a valid one replaces the field text with its normalized form.
        phone = mPhone.getText().toString().trim();
        if(!"".equals(phone)) {
            phone = Misc.getValidPhoneNumber(mThis, phone);
            if(phone == null) {
                ActivityHelper.shakeView(mThis, mPhone);
                if(validated) {
                    mPhone.requestFocus();
                    ToastManager.displayToastLong(mThis, String.format(getString(R.string.alert_msg_phone_invalid), mPhone.getText().toString().trim()), true);
                }
                validated = false;
            }
            else {
                // set valid phone number
                mPhone.setText(phone);
            }
        }

        return validated;
    }
}
