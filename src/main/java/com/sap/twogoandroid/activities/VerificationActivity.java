/*
 * Lets a user finish verifying an account from a link whose intent extras carry a verification key
 * and token. handleNewIntent reads the extras, wires buttons, spinners and the action bar, and
 * resets the security vault while keeping the registration credentials; onResume then loads
 * companies, sites and the user in one batch request. The number of companies and sites decides
 * whether the terms of use are requested at once or the company/site spinners and a personal-id
 * field are shown first, in which case Next requests the terms for the chosen site.
 * handleTOUResponse shows the terms dialog unless the user already accepted those terms, and
 * activateAccount then sends the activation and either logs in with the stored registration
 * credentials or shows a success dialog. Each server call turns changeSpinnerState on before it
 * starts and off in its completion callback.
 */
package com.sap.twogoandroid.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.sap.android.util.logging.Logger;
import com.sap.android.util.os.ToastManager;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.content.DataAccessorException;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.Security;
import com.sap.twogoandroid.misc.TwoGoPreferences;
import com.sap.twogoandroid.model.ModelAgreement;
import com.sap.twogoandroid.model.ModelBatchResponse;
import com.sap.twogoandroid.model.ModelCompany;
import com.sap.twogoandroid.model.ModelObjectArrayResponse;
import com.sap.twogoandroid.model.ModelObjectResponse;
import com.sap.twogoandroid.model.ModelSite;
import com.sap.twogoandroid.model.ModelUser;
import com.sap.twogoandroid.widget.TwoGoActionBar;
import com.sap.twogoandroid.widget.TwoGoDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays the view to verify a user account.
 * The verification key and token are passed as intent extras.
 */
public class VerificationActivity
    extends TwoGoBaseActivity {

    /** Intent extra key for verification token. */
    public static final String EXTRA_VERIFICATION_TOKEN =
            "EXTRA_VERIFICATION_TOKEN";

    /** Intent extra key for verification key. */
    public static final String EXTRA_VERIFICATION_KEY =
            "EXTRA_VERIFICATION_KEY";

    /** Action bar cancel button. */
    public static final TwoGoActionBar.Icon CANCEL = TwoGoActionBar.Icon.Icon0;

    /** Action bar next button. */
    public static final TwoGoActionBar.Icon NEXT = TwoGoActionBar.Icon.Icon3;

    /** Constant for TOU dialog. */
    private final int DIALOG_TOU = 0;

    /** Constant for success dialog. */
    private final int DIALOG_SUCCESS = 1;

    /** Cancel button. */
    private Button mCancelButton;

    /** Next button. */
    private Button mNextButton;

    /** Hash string for verification. */
    private String mVerificationToken = null;

    /** Key for verification. */
    private Long mVerificationKey = null;

    /** Current TOU model. */
    private ModelAgreement mTOU = null;

    /** Layout for site company selection. */
    private View mCompanySiteSelection;

    /** Drop down for company selection. */
    private Spinner mCompanySpinner;

    /** Drop down for site selection. */
    private Spinner mSiteSpinner;

    /** Layout for personal id selection. */
    private View mPersonalIdSelection;

    /** Personal id selection. */
    private EditText mPersonalId;

    /** Loaded list of companies. */
    private List<ModelCompany> mAllCompanies = null;

    /** Loaded list of sites. */
    private List<ModelSite> mAllSites = null;

    /** Sites for the selected company. */
    private List<ModelSite> mCompanySites = null;

    /** Loaded user. */
    private ModelUser mUser = null;

    /** Last selected company index. */
    private int mLastSelectedCompanyPosition = 0;

    /** Last selected site index. */
    private int mLastSelectedSitePosition = 0;

    /** Shortcut to the global content provider. */
    private ContentProvider mCP;

    /**
     * Creates this verification activity and register default values.
     */
    public VerificationActivity(){
        super(false, true);
        // Caches the global content provider once, so every asynchronous server call in this
        // activity goes through this field.
        mCP = AppGlobal._contentProvider;
    }

    /*************************************************************************
     * Activity bindings
     **/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before handleNewIntent, because that method looks up every
        // button, spinner and text field by id.
        setContentView(R.layout.verification);

         Intent intent = getIntent();
         // All setup lives in handleNewIntent, so a relaunch through onNewIntent re-reads the key
         // and token and rebinds the views the same way.
         handleNewIntent(intent);
    }

    /**
     * A new intent is delivered when bringing back an already started
     * activity to top.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new link's key and token replace the old ones; onResume, which the platform calls
        // afterwards, reloads data only if no companies were loaded yet.
        handleNewIntent(intent);
    }

    /**
     * Reads the verification extras, binds click and selection listeners, and resets the
     * credential vault while keeping any registration username and password. It runs on every
     * create and every new intent, so view references and listeners are replaced each time.
     */
    private void handleNewIntent(Intent intent) {

        // The token is stored as given; a missing extra leaves it null, and it is sent unchanged
        // as the verify hash with each server request.
        mVerificationToken = intent.getStringExtra(EXTRA_VERIFICATION_TOKEN);
        try {
            // The key extra must be a decimal string: "12345" becomes 12345L, while a missing
            // extra or text such as "abc" throws and reaches the catch below.
            mVerificationKey = Long.parseLong(
                    intent.getStringExtra(EXTRA_VERIFICATION_KEY));
        } catch (Exception e) {
            Logger.d(getClass(), "Verification key format is invalid.", e);
            AlertActivity.showAlert(
                    mThis, getString(R.string.alert_title), null,
                    getString(R.string.alert_msg_verification_link_invalid));
            ActivityHelper.finish(mThis);
        }

        /* set listeners */

        View.OnClickListener cancelClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the layout's Cancel button and the action bar icon use this listener; it
                // closes the activity without contacting the server.
                ActivityHelper.finish(mThis);
            }
        };

        mCancelButton = (Button) findViewById(R.id.btn_verify_cancel);
        mCancelButton.setOnClickListener(cancelClickListener);

        // Next first enforces the personal id when one is required, then requests the latest terms
        // of use for the selected site and passes the reply to handleTOUResponse.
        View.OnClickListener nextClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //if site and personal id are setup properly
                //get covering TOU for user and call display
                if (mUser != null
                        && mUser.isCompanyUserWithNonCompanyEmail()
                        && !mUser.hasFeature(
                                C.FeatureType.NoPersonalIDRequired)) {
                    // A personal id is demanded only from a company user with a non-company email
                    // whose features lack NoPersonalIDRequired; updateVisibilityOfUIElements and
                    // activateAccount use the same test, so all three must stay in step. If the
                    // helper reports the field as empty, a toast explains the requirement and
                    // nothing is sent.
                    if (ActivityHelper.shakeEditViewIfEmpty(
                            mThis, mPersonalId)) {
                        // Show message to user
                        ToastManager.displayToastLong(
                                mThis,
                                R.string.alert_msg_profile_personal_id_required,
                                true);
                        return;
                    }
                }

                // mCompanySites is built only by updateSpinners. Until the company and site lists
                // have been shown, or while no site is selected, Next does nothing.
                if (mCompanySites == null || mSiteSpinner == null
                        || mSiteSpinner.getSelectedItemPosition() < 0) {
                    return;
                }
                // The completion callback below turns the busy state off before handling the
                // reply, so each call made here is paired with a later false.
                changeSpinnerState(true);

                // The spinner position indexes mCompanySites directly; this holds because
                // updateSpinners builds the site adapter from that same sorted list.
                ModelSite site = mCompanySites.get(
                        mSiteSpinner.getSelectedItemPosition());

                String verifyHash = mVerificationToken;

                /**
                 * call service.getLatestTermsOfUse for the selected site
                 */
                final ModelObjectResponse<ModelAgreement> agreementResponse =
                        new ModelObjectResponse<ModelAgreement>(
                                ModelAgreement.class);

                // Sends the selected site's id with a null fourth argument; the B2C request in
                // loadCompanySiteAndUserInfo instead uses an overload without a site id that
                // passes "B2C_FREE".
                mCP.asyncGetLatestTermsOfUse(
                        site.id,
                        mVerificationKey,
                        verifyHash,
                        null,
                        new DataAccessor.OnServerTaskCompleted<
                            ModelObjectResponse<ModelAgreement>>() {

                            @Override
                            public ModelObjectResponse<ModelAgreement>
                            getResponse() {

                                // getResponse exposes this captured object and
                                // onServerTaskCompleted hands it to handleTOUResponse, which reads
                                // its errorCode and result, so it links the request to its
                                // completion.
                                return agreementResponse;
                            }

                            @Override
                            public void onServerTaskCompleted() {

                                changeSpinnerState(false);

                                handleTOUResponse(agreementResponse);
                            }
                        });
            }
        };

        mNextButton = (Button) findViewById(R.id.btn_verify_next);
        mNextButton.setOnClickListener(nextClickListener);

        // This container keeps its layout visibility until updateVisibilityOfUIElements makes it
        // visible for more than one site.
        mCompanySiteSelection = findViewById(R.id.company_site_selection);

        mCompanySpinner = (Spinner) findViewById(R.id.spinner_verify_company);
        mCompanySpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                            View view, int position, long id) {

                        // The comparison skips rebuilds when setSelection in updateSpinners or
                        // onResume re-selects the stored position. A real change rebuilds the site
                        // list with site index -1, so the first site of the new company is
                        // selected.
                        if (position != mLastSelectedCompanyPosition) {
                            mLastSelectedCompanyPosition = position;
                            updateSpinners(position, -1);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        mSiteSpinner = (Spinner) findViewById(R.id.spinner_verify_site);
        mSiteSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> parent, View view,
                            int position, long id) {

                        // Stored so that onResume can restore the site choice when the activity
                        // comes back to the foreground.
                        mLastSelectedSitePosition = position;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        mPersonalIdSelection = findViewById(R.id.personal_id_selection);
        mPersonalId = (EditText) findViewById(R.id.et_verify_personal_id);

        // The registration username and password are read before deleteVault and, when both exist,
        // stored again into the new vault, so they carry across the vault reset for the login
        // after activation.
        Security security = AppGlobal._security;

        String userName = security.getRegistrationUsername();
        char[] password = security.getRegistrationPassword();

        security.deleteVault();
        security.createVault(null);

        if (userName != null && password != null) {
            security.setRegistrationCredentials(userName,
                    password);
        }

        // The action bar icons reuse the same two listeners, so Cancel and Next behave identically
        // from the layout and from the bar.
        initActionBar(cancelClickListener, nextClickListener);
    }

    /**
     * Initializes the action bar.
     */
    private void initActionBar(
            View.OnClickListener cancelClickListener,
            View.OnClickListener nextClickListener) {

        mActionBar = new TwoGoActionBar(this, R.drawable.twogo_logo);
        mActionBar.setGroupLeftListener(false, null);
        mActionBar.setGroupLeft(null);
        // CANCEL and NEXT are the fixed icon slots declared as constants at the top of the class.
        mActionBar.setIcon(CANCEL,
                R.string.icon_cancel, getString(R.string.btn_cancel),
                cancelClickListener);
        mActionBar.setIcon(NEXT,
                R.string.icon_next, getString(R.string.btn_next),
                nextClickListener);
    }

    /**
     * Loads all companies and their related sites and information about the
     * user. Based on this information it calls the correct dialogs.
     */
    private void loadCompanySiteAndUserInfo() {
        // Requests companies, sites and the user in one batch; everything else happens in the
        // callback, and an exception while starting the request logs and closes the activity.
        try {
            String verifyHash = mVerificationToken;

            changeSpinnerState(true);

            final ModelObjectArrayResponse<ModelCompany> companiesResponse =
                    new ModelObjectArrayResponse<ModelCompany>(
                            ModelCompany.class);

            final ModelObjectArrayResponse<ModelSite> sitesResponse =
                    new ModelObjectArrayResponse<ModelSite>(ModelSite.class);

            final ModelObjectResponse<ModelUser> userResponse =
                    new ModelObjectResponse<ModelUser>(ModelUser.class);

            // The batch wraps the three part responses; batchResponse.errorCode reports the call
            // as a whole, while each part keeps its own errorCode and result.
            final ModelBatchResponse batchResponse =
                    new ModelBatchResponse(
                            companiesResponse, sitesResponse, userResponse);

            mCP.asyncGetCompaniesAndSitesAndUser(
                    mVerificationKey,
                    verifyHash,
                    null,
                    new DataAccessor.OnServerTaskCompleted<ModelBatchResponse>() {

                        @Override
                        public ModelBatchResponse getResponse() {
                            return batchResponse;
                        }

                        @Override
                        public void onServerTaskCompleted() {

                            changeSpinnerState(false);

                            // The parts are inspected only on batch success; a part carrying an
                            // error leaves its field unchanged, which is null on the first load.
                            if (batchResponse.errorCode
                                    == DataAccessor.ErrorCode.APP_NONE) {

                                if (companiesResponse.errorCode
                                        == DataAccessor.ErrorCode.APP_NONE) {

                                    mAllCompanies =
                                            companiesResponse.result;
                                }

                                if (sitesResponse.errorCode
                                        == DataAccessor.ErrorCode.APP_NONE) {

                                    mAllSites =
                                            sitesResponse.result;
                                }

                                if (userResponse.errorCode
                                        == DataAccessor.ErrorCode.APP_NONE) {

                                    mUser = userResponse.result;
                                }

                                // Without both lists there is nothing to offer, so the method
                                // stops here with the busy state already off and the screen left
                                // as laid out.
                                if (mAllCompanies == null
                                        || mAllSites == null) {

                                    return;
                                }

                                // Sorted by the models' natural order; updateSpinners relies on
                                // company spinner positions matching this sorted list.
                                Collections.sort(mAllCompanies);
                                Collections.sort(mAllSites);

                                /*
                                 * Based on the amount of companies decide which
                                 * dialog to show, if any.
                                 */
                                final ModelObjectResponse<ModelAgreement>
                                    agreementResponse =
                                        new ModelObjectResponse<
                                            ModelAgreement>(
                                                ModelAgreement.class);

                                // The flow depends on the company count: none requests the terms
                                // for "B2C_FREE", one company with a single site and no personal
                                // id requirement requests that site's terms, anything else shows
                                // the selection UI.
                                switch (mAllCompanies.size()) {
                                    case 0: // no company: B2C case
                                        // The busy state was just switched off above; switching it
                                        // on again keeps the indicator up during this second
                                        // request.
                                        changeSpinnerState(true);

                                        /* call service.getLatestTermsOfUse
                                         * with site=B2C_FREE */
                                        mCP.asyncGetLatestTermsOfUse(
                                                mVerificationKey,
                                                verifyHash,
                                                "B2C_FREE",
                                                new DataAccessor.OnServerTaskCompleted<
                                                        ModelObjectResponse<
                                                            ModelAgreement>>() {

                                            @Override
                                            public ModelObjectResponse<
                                            ModelAgreement>
                                            getResponse() {

                                                return agreementResponse;
                                            }

                                            @Override
                                            public void onServerTaskCompleted() {

                                                changeSpinnerState(false);

                                                handleTOUResponse(
                                                        agreementResponse);
                                            }
                                        });
                                        break;

                                    // Example: one company, one site and a loaded user who is not
                                    // a company user with a non-company email goes straight to
                                    // that site's terms; two sites, or a user that failed to load,
                                    // shows the spinners instead.
                                    case 1: // exactly one company
                                        // There is only one site: get TOU for
                                        // user and single site -> no need to
                                        // show dialogs here
                                        if (mAllSites.size() == 1
                                                && mUser != null
                                                && !mUser
                                                    .isCompanyUserWithNonCompanyEmail()) {

                                            changeSpinnerState(true);

                                            /* call service.getLatestTermsOfUse
                                             * with the single site */
                                            mCP.asyncGetLatestTermsOfUse(
                                                    mAllSites.get(0).id,
                                                    mVerificationKey,
                                                    verifyHash,
                                                    null,
                                                    new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelAgreement>>() {

                                                        @Override
                                                        public ModelObjectResponse<ModelAgreement> getResponse() {

                                                            return agreementResponse;
                                                        }

                                                        @Override
                                                        public void onServerTaskCompleted() {

                                                            changeSpinnerState(false);

                                                            handleTOUResponse(agreementResponse);
                                                        }
                                                    });
                                        } else {
                                            // several sites or personal id
                                            // needed: ask the user
                                            updateVisibilityOfUIElements();
                                            // Passing -1 for both indices lets updateSpinners
                                            // choose the company and site flagged as default.
                                            updateSpinners(-1, -1);
                                        }
                                        break;

                                    default:
                                        // several companies matching:
                                        updateVisibilityOfUIElements();
                                        updateSpinners(-1, -1);
                                        break;
                                }
                            } else {
                                // These four codes mean the link itself cannot be used and share
                                // one fixed message; any other error shows an alert built from the
                                // batch response. The activity closes in both cases.
                                switch (batchResponse.errorCode) {
                                    case AUTHENTICATION_REQUIRED:
                                    case AUTHORISATION_NO_ACCESS:
                                    case VERIFICATION_INVALID_PIN:
                                    case VERIFICATION_NO_VERIFICATION_PENDING:
                                        AlertActivity
                                                .showAlert(
                                                        mThis,
                                                        getString(R.string.alert_title),
                                                        null,
                                                        getString(R.string.alert_msg_verification_link_invalid));
                                        break;

                                    default:
                                        AlertActivity.showAlert(mThis,
                                                getString(R.string.alert_title),
                                                null, batchResponse);
                                        break;
                                }
                                ActivityHelper.finish(mThis);
                            }
                        }
                    });
        } catch (Exception e) {
            // Covers exceptions thrown while starting the request; errors reported by the server
            // arrive in the callback above instead.
            Logger.e(getClass(), "Error while receiving companies.", e);
            ActivityHelper.finish(mThis);
        }
    }

    /**
     * Update the visibility of all UI elements based on the user information:
     * 	- personal info if it has the feature to do so
     * 	- company and site selection if there are multiple possible sites
     */
    private void updateVisibilityOfUIElements() {
        // Views are only ever made visible here, never hidden, so a repeated call from onResume
        // cannot undo an earlier show.
        if (mUser != null
                && mUser.isCompanyUserWithNonCompanyEmail()
                && !mUser.hasFeature(C.FeatureType.NoPersonalIDRequired)) {
            mPersonalIdSelection.setVisibility(View.VISIBLE);
        }

        // The selection layout appears only when more than one site exists across all companies;
        // with a single site it stays as laid out even though updateSpinners still fills the
        // spinners.
        if (mAllSites != null && mAllSites.size() > 1) {
            // more than one site
            mCompanySiteSelection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update property of company and site list. Saves the loaded properties in
     * member variables.
     * @param selectedCompanyIndex Index company to select.
     * @param selectedSiteIndex Index site to select.
     */
    private void updateSpinners(int selectedCompanyIndex, int selectedSiteIndex) {
        // Both lists must be non-null here; if either is empty the method returns early and leaves
        // the spinners and mCompanySites unchanged.
        if (mAllCompanies.isEmpty() || mAllSites.isEmpty()) {
            return;
        }

        ModelCompany selectedCompany = null;
        ModelSite defaultSite = null;

        // The company adapter is built only while that spinner is still empty; later calls only
        // rebuild the site list for the chosen company.
        if (mCompanySpinner.getCount() == 0) {
            String[] companyNames = new String[mAllCompanies.size()];
            for (int i = 0; i < mAllCompanies.size(); ++i) {
                ModelCompany c = mAllCompanies.get(i);
                companyNames[i] = c.name;
            }

            selectedCompany = mAllCompanies.get(0);

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mThis,
                    R.layout.row_text_spinner, companyNames);

            adapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);

            mCompanySpinner.setAdapter(adapter);

            // Scans every site for the isDefault flag, and if several are flagged the last one
            // wins. Without an explicit company index, the default site's company becomes the
            // selected one and its index in the sorted company list is stored; with no flagged
            // site the first company is used.
            for (ModelSite site : mAllSites) {
                if (site.isDefault) {
                    defaultSite = site;
                    if (selectedCompanyIndex == -1) {
                        selectedCompany = site.company;
                        mLastSelectedCompanyPosition =
                                mAllCompanies.indexOf(site.company);
                    }
                }
            }
            // Because mLastSelectedCompanyPosition already holds this index, a selection callback
            // triggered by this call fails the listener's comparison and causes no second rebuild.
            mCompanySpinner.setSelection(mLastSelectedCompanyPosition);
        }

        // An explicit index overrides the default, as used by the company listener and onResume:
        // index 2 selects the third company in sorted order.
        if (selectedCompanyIndex > -1) {
            selectedCompany = mAllCompanies.get(selectedCompanyIndex);
        }

        // Rebuilt on every call; the Next listener and activateAccount index this list with the
        // site spinner position, so it must match the adapter built below.
        mCompanySites = new ArrayList<ModelSite>();
        for (ModelSite s : mAllSites) {
            // ModelCompany equality decides which sites belong to the selected company.
            if (s.company.equals(selectedCompany)) {
                mCompanySites.add(s);
            }
        }

        // An out-of-range site index is ignored, e.g. index 3 for a company with two sites, and
        // the default site or the first entry is used.
        if (selectedSiteIndex > -1 && selectedSiteIndex < mCompanySites.size()) {
            defaultSite = mCompanySites.get(selectedSiteIndex);
        }

        int defaultSiteIndex = 0;

        // Sorted before the names are built, so positions in siteNames, the adapter and
        // mCompanySites line up.
        Collections.sort(mCompanySites);

        String[] siteNames = new String[mCompanySites.size()];
        for (int i = 0; i < mCompanySites.size(); ++i) {
            ModelSite s = mCompanySites.get(i);
            siteNames[i] = s.name;
            // The default site is found by equality; if it belongs to another company no entry
            // matches and index 0 is kept.
            if (s.equals(defaultSite)) {
                defaultSiteIndex = i;
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mThis,
                R.layout.row_text_spinner, siteNames);

        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);

        mSiteSpinner.setAdapter(adapter);
        // Selects the default site, or the first site when none matched.
        mSiteSpinner.setSelection(defaultSiteIndex);
    }

    /**
     * Determines if the latest accepted TOU matches the TOU retrieved from
     * service.
     * If both matches the user can be activated automatically.
     * @param agreementResponse service response for latest TOU
     */
    private void handleTOUResponse(
            ModelObjectResponse<ModelAgreement> agreementResponse) {

        // On success the terms are kept in mTOU for the dialog and the activation request; any
        // error shows an alert built from the response and closes the activity.
        if (agreementResponse.errorCode
                == DataAccessor.ErrorCode.APP_NONE) {

            mTOU = agreementResponse.result;

            // Activation skips the dialog only when the loaded user's accepted terms id equals the
            // id just received; a user who failed to load always sees the terms.
            if (mUser == null || mTOU.id != mUser.getAcceptedTOUId()) {
                //display TOU dialog and accept
                showTwoGoDialog(DIALOG_TOU);
            } else {
                //activateAccount
                activateAccount();
            }
        } else {
            AlertActivity.showAlert(mThis, getString(R.string.alert_title),
                    null, agreementResponse);
            ActivityHelper.finish(mThis);
        }
    }

    /**
     * Builds the terms dialog with Decline and Accept and the success dialog with OK for the two
     * ids declared in this class; any other id returns the created dialog without content.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        TwoGoDialog dialog = createDialog();

        switch (id) {
        case DIALOG_TOU:
            // Without loaded terms there is nothing to accept, so the activity closes and no
            // dialog is returned.
            if(mTOU == null){
                // no TOU loaded -> abort here
                ActivityHelper.finish(mThis);
                return null;
            }

            dialog.setTitle(R.string.title_terms_of_use_tou);
            String htmlContent = mTOU.toHTML(mThis, AppGlobal.getLocale());
            dialog.setText(htmlContent, true, true);
            // The buttons are identified by their string resource ids; the click listener below
            // compares whichButton with R.string.btn_accept, so both places must use the same
            // resource.
            dialog.init(
                    id,
                    false, true, R.string.btn_decline, R.string.btn_accept);

            // Cancelling the dialog and pressing Decline both close the activity without
            // activating the account.
            dialog.initListeners(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ActivityHelper.finish(mThis);
                }
            }, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (whichButton == R.string.btn_accept)  {
                        activateAccount();
                    } else {
                        ActivityHelper.finish(mThis);
                    }
                }
            });
            break;

        case DIALOG_SUCCESS:
            dialog.setTitle(R.string.dialog_title_verify_success);
            dialog.init(id, true, false, R.string.btn_ok);
            // A user that failed to load, or an accepted terms id of -1, selects the registration
            // success message; otherwise the verification success message is shown.
            if (mUser == null || mUser.getAcceptedTOUId() == -1) {
                dialog.setText(new int[] { R.string.dialog_msg_register_success });
            } else {
                dialog.setText(new int[] { R.string.dialog_msg_verify_success });
            }
            // No cancel listener is set; the OK button only closes the activity.
            dialog.initListeners(null, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                    ActivityHelper.finish(mThis);
                }
            });
            break;
        }

        return dialog;
    }

    /**
     * Activates a user.
     * Boolean accepted value is always true since the user has already
     * accepted the TOU.
     */
    private void activateAccount() {
        // The busy state stays on until the activation reply arrives and is turned on again while
        // a following login runs.
        changeSpinnerState(true);

        Long siteId = null;
        // The site id comes from the selected site when the site spinner has entries; in the
        // direct single-site and B2C flows updateSpinners never ran, the spinner is empty and
        // siteId stays null.
        if (mSiteSpinner.getCount() > 0) {
            siteId = mCompanySites
                    .get(mSiteSpinner.getSelectedItemPosition()).id;
        }

        String siteToken = null;
        // With no companies the string "B2C_FREE" is sent as the site token, matching the terms
        // request made for that case.
        if ((mAllCompanies == null || mAllCompanies.isEmpty())) {
            //no company for domain of email address of previous account :
            // B2C case -> sending B2C_FREE
            siteToken = "B2C_FREE";
        }

        String externalId = null;
        // Same personal-id condition as in the Next listener; otherwise externalId stays null and
        // the field's text is not sent.
        if (mUser != null
                && mUser.isCompanyUserWithNonCompanyEmail()
                && !mUser.hasFeature(C.FeatureType.NoPersonalIDRequired)) {

            externalId = mPersonalId.getText().toString();
        }

        // Make final for use in anonymous class
        final String personalID = externalId;

        final ModelObjectResponse<ModelUser> userReponse =
                new ModelObjectResponse<ModelUser>(ModelUser.class);

        // Sends key, token, site id, the loaded terms id and the personal id; the accepted flag is
        // fixed to true because this runs only after Accept or when the user already accepted the
        // same terms.
        mCP.asyncActivateAccount(mVerificationKey, mVerificationToken, null,
                siteId, mTOU.id, true, siteToken, personalID,
                new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelUser>>() {

                    @Override
                    public ModelObjectResponse<ModelUser> getResponse() {

                        return userReponse;
                    }

                    @Override
                    public void onServerTaskCompleted() {

                        changeSpinnerState(false);

                        // On success the activity tries to log the user in; on failure it shows an
                        // error message with the personal id as a value and closes.
                        if (userReponse.errorCode
                                == DataAccessor.ErrorCode.APP_NONE) {

                            // Logging in with new credentials
                            Security security = AppGlobal._security;
                            // Automatic login needs an existing vault and stored credentials whose
                            // username equals the activated user's logon name ignoring case, so
                            // "ABC" matches "abc"; any missing value or mismatch leads to the
                            // success dialog instead.
                            if (security.isVaultExisting()) {
                                try {
                                    ModelUser activatedUser =
                                            userReponse.result;

                                    String userName =
                                            security
                                            .getRegistrationUsername();

                                    char[] password =
                                            security
                                            .getRegistrationPassword();

                                    if (userName != null
                                            && password != null
                                            && activatedUser != null
                                            && userName
                                            .equalsIgnoreCase(
                                                    activatedUser.logonName)) {

                                        // login the activated user with the
                                        // registration credentials, which are
                                        // reset first
                                        security
                                        .resetRegistrationCredentials();

                                        // The username and password read above are passed to the
                                        // login task after resetRegistrationCredentials has been
                                        // called.
                                        ContentProvider.LoginTask loginTask = mCP
                                                .createLoginTask(
                                                        userName,
                                                        password,
                                                        new ContentProvider.OnLoginDoneCallback() {
                                                            @Override
                                                            public void onLoginDone(
                                                                    Exception error) {


                                                                // Auto login is switched on only when the login
                                                                // reports no error; the start URL handling and
                                                                // finish below run either way.
                                                                if (DataAccessorException
                                                                        .getErrorCode(error)
                                                                        == DataAccessor.ErrorCode.APP_NONE) {
                                                                    // Switch on auto login.
                                                                    TwoGoPreferences.setAutoLogin(true);
                                                                }

                                                                // The verification is finished: start
                                                                // the start URL, if any, and close
                                                                // this activity.
                                                                changeSpinnerState(false);

                                                                // When a start URL is stored it is opened in
                                                                // LoginActivity as intent data before this activity
                                                                // closes.
                                                                String url = TwoGoPreferences.getStartURL(true);
                                                                if (url != null) {
                                                                    Intent intent = ActivityHelper.createIntent(mThis, LoginActivity.class);
                                                                    intent.setData(Uri.parse(url));
                                                                    startActivity(intent);
                                                                }

                                                                ActivityHelper.finish(mThis);
                                                            }
                                                        });

                                        loginTask.execute();

                                        // Turned on again because the login runs asynchronously;
                                        // its callback turns the busy state off.
                                        changeSpinnerState(true);
                                    } else {
                                        // The current dialog is dismissed first, then the success
                                        // dialog appears; its OK button closes the activity.
                                        dismissDialog();
                                        showTwoGoDialog(DIALOG_SUCCESS);
                                    }
                                } catch (Exception e) {
                                    // An exception while reading the credentials or starting the
                                    // login is handled like a successful activation without login.
                                    Logger.e(getClass(), "Error while parsing activated user.", e);
                                    dismissDialog();
                                    showTwoGoDialog(DIALOG_SUCCESS);
                                }
                            } else {
                                dismissDialog();
                                showTwoGoDialog(DIALOG_SUCCESS);
                            }
                        } else {
                            // The "personalID" entry supplies the entered id as a value to the
                            // error message.
                            Map<String, Object[]> values =
                                    new HashMap<String, Object[]>();
                            values.put(
                                    "personalID",
                                    new Object[] { personalID });
                            // An activation error shows an alert and closes the activity.
                            displayErrorMessage(userReponse, values);
                            ActivityHelper.finish(mThis);
                        }
                    }
                }
        );

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // mAllCompanies serves as the loaded flag: while it is null, each resume repeats the batch
        // request.
        if (mAllCompanies == null) {
            //init never called before
            loadCompanySiteAndUserInfo();
        } else {
            // setup properties again for reused activity
            updateVisibilityOfUIElements();
            // A reused activity restores the previous company and site from the stored positions,
            // and the explicit setSelection calls apply them to both spinners.
            updateSpinners(mLastSelectedCompanyPosition,
                    mLastSelectedSitePosition);
            mCompanySpinner.setSelection(mLastSelectedCompanyPosition);
            mSiteSpinner.setSelection(mLastSelectedSitePosition);
        }
    }

}
