/*
 * Shows an alert screen for errors and messages and decides what leaving it does. The static
 * showAlert overloads build an intent through createIntent, add title, header, message and action
 * flags, and start this activity. The error-code overload turns each code into a message and a set
 * of flags; codes it does not list are traced through the security helper. onCreate and
 * onNewIntent both pass their intent to handleNewIntent, which rebuilds the bars. The left action
 * acts on the flags and then finishes the activity, and an icon to mail stored exception traces
 * appears when any exist.
 */
package com.sap.twogoandroid.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.content.DataAccessorException;
import com.sap.twogoandroid.misc.Security;
import com.sap.twogoandroid.model.ModelError;
import com.sap.twogoandroid.model.ModelResponse;
import com.sap.twogoandroid.widget.TwoGoActionBar;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertActivity extends TwoGoBaseActivity {
	/**
	 * Extra keys written by the static builders and read back in handleNewIntent and
	 * initActionBar, so both sides must use the same constants.
	 */
	public static final String EXTRA_ALERT_MSG = "ALERT_MSG";
	public static final String EXTRA_ALERT_REFRESH_DATA = "ALERT_REFRESH";
	public static final String EXTRA_ALERT_FORCE_LOGIN_DATA = "ALERT_FORCE_LOGIN";
	public static final String EXTRA_ALERT_HIDE_BUTTON_BAR = "ALERT_HIDE_BUTTON_BAR";
	public static final String EXTRA_ALERT_SHOW_TOU_DIALOG_DATA = "ALERT_SHOW_TOU_DIALOG";
	public static final String EXTRA_ALERT_NAVIGATE_TO_GOOGLE_PLAY = "ALERT_NAVIGATE_TO_GOOGLE_PLAY";

	/**
	 * Action bar slot for the send-report icon; initActionBar fills it, and passing nulls clears
	 * it.
	 */
	public static final TwoGoActionBar.Icon SEND_ERROR_REPORT = TwoGoActionBar.Icon.Icon4;

	/**
	 * Passes a null action, so the intent keeps no action.
	 */
	public static void showAlert(Activity caller, String title, String header, String alert) {
		showAlert(caller, null, title, header, alert);
	}

	/**
	 * Plain-text alert: the refresh, force-login and store flags are false and the TOU flag is
	 * left unset, so the left action only finishes the alert.
	 */
	public static void showAlert(Activity caller, String action, String title, String header, String alert) {
		Intent intent = createIntent(caller);

		if(action != null) {
			intent.setAction(action);
		}

		// Title and header are added only when non-null; a missing extra reads back as null in
		// initActionBar.
		if(title != null) {
			intent.putExtra("LEFT", title);
		}

		if(header != null) {
			intent.putExtra("CENTER", header);
		}

		// The message is stored even when null, and that null then reaches setLabelText in
		// handleNewIntent.
		intent.putExtra(EXTRA_ALERT_MSG, alert);
		intent.putExtra(EXTRA_ALERT_REFRESH_DATA, false);
		intent.putExtra(EXTRA_ALERT_FORCE_LOGIN_DATA, false);
		intent.putExtra(EXTRA_ALERT_NAVIGATE_TO_GOOGLE_PLAY, false);
		caller.startActivity(intent);
	}

	/**
	 * The caller's type decides whether the button bar is hidden. Every branch writes the flag, so
	 * it is always present in the intent.
	 */
	private static Intent createIntent(Activity caller) {
		Intent intent = ActivityHelper.createIntent(caller, AlertActivity.class);

		// Hide Button Bar on Login, Signup and Verification Screen
		if(caller instanceof LoginActivity) {
			intent.putExtra(EXTRA_ALERT_HIDE_BUTTON_BAR, true);
		} else if(caller instanceof SignupActivity) {
			intent.putExtra(EXTRA_ALERT_HIDE_BUTTON_BAR, true);
		} else if(caller instanceof VerificationActivity) {
			intent.putExtra(EXTRA_ALERT_HIDE_BUTTON_BAR, true);
		} else {
			intent.putExtra(EXTRA_ALERT_HIDE_BUTTON_BAR, false);
		}

		return intent;
	}

	/**
	 * Uses the response's own error code and passes the whole response as detail, so the default
	 * case can pull out its ModelError.
	 */
	public static void showAlert(Activity caller, String title, String header, ModelResponse response) {
		showAlert(caller, title, header, response.errorCode, response);
	}

	/**
	 * Flags start as refresh on and the rest off, and each case changes only what differs. For
	 * example, APP_DATA keeps refresh on, so leaving deletes the model and forces the day view.
	 */
	public static void showAlert(Activity caller, String title, String header, DataAccessor.ErrorCode errorCode, Object errorDetail) {
		Intent intent = createIntent(caller);

		intent.putExtra("LEFT", title);
		intent.putExtra("CENTER", header);

		boolean forceLogin = false;
		boolean refreshData = true;
		boolean showTOUDialog = false;
		boolean navigateToPlayStore = false;

		switch(errorCode) {

		//
		// display GBaaS messages
		//
		case GBAAS_BLOCKED:
			// Overrides the hide value set by createIntent. The detail is parsed as JSON and its
			// "message" field is shown. Force-login is set whether parsing works or fails, so
			// leaving always logs out.
			intent.putExtra(EXTRA_ALERT_HIDE_BUTTON_BAR, true);

			try {
				String detail = (String) errorDetail;
				final JSONObject json = new JSONObject(detail);
				intent.putExtra(EXTRA_ALERT_MSG, json.getString("message"));
				forceLogin = true;
			} catch(JSONException jsonex) {
				Logger.e(AlertActivity.class, "Error while parsing GBaas response JSON.", jsonex);
				intent.putExtra(EXTRA_ALERT_MSG, "GBaaS: Service is unavailable, we apologize for the inconvenience. We are actively working to resolve the issue, please try again soon.");
				forceLogin = true;
			}
			break;

		//
		// Legal TOU
		//
		case LEGAL_NEW_TOU_AVAILABLE:
			intent.putExtra(EXTRA_ALERT_MSG, caller.getString(R.string.alert_msg_new_tou));
			showTOUDialog = true;
			break;

		//
		// Client related server errors
		//
		case APP_NETWORK:
		// With refresh off and no other flag set, leaving only closes the alert.
		case APP_NETWORK_CANCELLED:
			intent.putExtra(EXTRA_ALERT_MSG, caller.getString(R.string.alert_msg_server));
			refreshData = false;
			break;

		case APP_NETWORK_TIMEOUT:
			intent.putExtra(EXTRA_ALERT_MSG, caller.getString(R.string.alert_msg_network_timeout));
			refreshData = false;
			break;

		//
		// Client related wrong data errors
		//
		case APP_DATA:
			intent.putExtra(EXTRA_ALERT_MSG, caller.getString(R.string.alert_msg_invalid));
			break;

		//
		// Deprecated Client (server out of sync) errors
		//
		case SERVICE_ARGUMENT_COUNT_MISMATCH:
		// Refresh must be off here because the click handler checks refresh before the store. With
		// refresh on, the store would never open.
		case SERVICE_ARGUMENT_TYPE_MISMATCH:
		case SERVICE_DEPRECATED_USER_AGENT:
			intent.putExtra(EXTRA_ALERT_MSG, caller.getString(R.string.alert_msg_deprecated_client));
			refreshData = false;
			navigateToPlayStore = true;
			break;

		//
		// Server related wrong data errors
		//
		case AUTHORISATION_NO_ACCESS:
			intent.putExtra(EXTRA_ALERT_MSG, caller.getString(R.string.alert_msg_data_inconsistent));
			break;

		case VERIFICATION_TOO_MANY_RESENDS:
			intent.putExtra(EXTRA_ALERT_MSG, caller.getString(R.string.alert_msg_too_many_verifications_send));
			break;

		case SERVICE_TEMPORARILY_UNAVAILABLE:
			intent.putExtra(EXTRA_ALERT_MSG, caller.getString(R.string.alert_msg_down_for_maintenance));
			refreshData = false;
			break;

		// Refresh stays on, but force-login wins because the click handler tests it first.
		case AUTHORISATION_USER_LOCKED:
			intent.putExtra(EXTRA_ALERT_MSG, caller.getString(R.string.alert_msg_user_locked));
			forceLogin = true;
			break;

		//
		// login required
		//
		case AUTHENTICATION_REQUIRED:
		case AUTHORISATION_PASSWORD_LOCKED:
		case AUTHORISATION_PASSWORD_EXPIRED:
		case AUTHORISATION_PASSWORD_IDLE_TIME_EXCEEDED:
		case AUTHORISATION_PASSWORD_INVALID:
			intent.putExtra(EXTRA_ALERT_MSG, caller.getString(R.string.alert_msg_login));
			forceLogin = true;
			break;

		//
		// Unexpected Data Status
		//
		default:
			// Builds the exception to trace. An Exception detail is used as it is. A ModelResponse
			// supplies its error's errorDetail, or else its errorDetails. Otherwise the detail's
			// text is used, or the code's name when the detail is null.
			Exception exception = null;

			// prepare exception
			if (errorDetail instanceof Exception) {
				exception = (Exception)errorDetail;
			} else
			if (errorDetail instanceof ModelResponse) {
				final ModelResponse response = (ModelResponse)errorDetail;
				final ModelError error = response.getError();

				if (error != null) {
					if (error.errorDetail != null) {
						final String errorDetailString = error.errorDetail.toString();
						exception = new DataAccessorException(errorCode, errorDetailString);

					} else
					if (error.errorDetails != null) {
						final String errorDetailString = error.errorDetails.toString();
						exception = new DataAccessorException(errorCode, errorDetailString);
					}
				}
			}

			if (exception == null) {
				// get description
				final String s = (errorDetail != null) ? errorDetail.toString() : errorCode.toString();
				exception = new DataAccessorException(errorCode, s);
			}

			// trace
			AppGlobal._security.traceException(exception, caller);

			// show alert
			intent.putExtra(EXTRA_ALERT_MSG, caller.getString(R.string.alert_msg_unexpected_error));
			break;
		}

		// data
		intent.putExtra(EXTRA_ALERT_REFRESH_DATA, refreshData);
		intent.putExtra(EXTRA_ALERT_FORCE_LOGIN_DATA, forceLogin);
		intent.putExtra(EXTRA_ALERT_SHOW_TOU_DIALOG_DATA, showTOUDialog);
		intent.putExtra(EXTRA_ALERT_NAVIGATE_TO_GOOGLE_PLAY, navigateToPlayStore);
		caller.startActivity(intent);
	}

	// ------------------------------------------------------------------------
	// DATA
	// ------------------------------------------------------------------------

	private boolean mHideButtonBar = false;

	// ------------------------------------------------------------------------
	// CONSTRUCTOR
	// ------------------------------------------------------------------------

	public AlertActivity() {
		super(false, true);
	}

	// ------------------------------------------------------------------------
	// INITIALIZATION
	// ------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before handleNewIntent, because setLabelText looks up R.id.alert
		// inside it.
		super.onCreate(savedInstanceState);

		// handle source
		setContentView(R.layout.alert_view);
		Intent intent = getIntent();
		handleNewIntent(intent);

		// hide button bar only after views created
		View rootLayout = findViewById(R.id.alert_root_layout);
		// The listener runs on every layout pass and re-reads mHideButtonBar, so a value changed
		// by a later intent shows at the next layout. The listener is never removed.
		ViewTreeObserver vto = rootLayout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				findViewById(R.id.button_bar).setVisibility(mHideButtonBar?View.GONE:View.VISIBLE);
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// When a new intent reaches an existing instance, the texts, bars and flags are rebuilt
		// from that intent.
		super.onNewIntent(intent);

		// handle source
		handleNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPostResume() {
		// Clears the paused-for-external-content state that the report handler sets before it
		// opens the mail app.
		super.onPostResume();
		// reset in any case
		setBackFromExternalContent();
	}

	// ------------------------------------------------------------------------
	// HELPERS
	// ------------------------------------------------------------------------

	private void handleNewIntent(Intent intent) {
		// texts
		initActionBar(intent);

		// hide button bar or not
		mHideButtonBar = intent.getBooleanExtra(EXTRA_ALERT_HIDE_BUTTON_BAR, false);

		// The shown message is also logged at warning level.
		final String sMsg = intent.getStringExtra(EXTRA_ALERT_MSG);
		ActivityHelper.setLabelText(this, R.id.alert, sMsg);
		Logger.w(this.getClass(), "Warning displayed: " + sMsg);
	}

	/**
	 * Both bars are recreated on each call. The flags are final locals, captured by the click
	 * listener.
	 */
	private void initActionBar(Intent intent) {

		final String left = intent.getStringExtra("LEFT");
		final String center = intent.getStringExtra("CENTER");
		final boolean refreshData = intent.getBooleanExtra(EXTRA_ALERT_REFRESH_DATA, false);
		final boolean forceLogin = intent.getBooleanExtra(EXTRA_ALERT_FORCE_LOGIN_DATA, false);
		final boolean showTOUDialog = intent.getBooleanExtra(EXTRA_ALERT_SHOW_TOU_DIALOG_DATA, false);
		final boolean navigateToGooglePlay = intent.getBooleanExtra(EXTRA_ALERT_NAVIGATE_TO_GOOGLE_PLAY, false);

		// create action bar
		mActionBar = createActionBar();
		mButtonBar = createButtonBar();

		// leave the alert: log out, reload data or open the store, depending on the error
		mActionBar.setGroupLeftListener(true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // Only one action runs, in this order: log out, then delete the model and retry,
			    // then open the store. The activity finishes in every case.
			    if (forceLogin) {
					// application major failure
					ActivityHelper.logout(mThis);

				} else
					if (refreshData) {
					// delete model to show splash
					ContentProvider cp = AppGlobal._contentProvider;
					// The content provider may not exist yet; in that case only the day view is
					// forced.
					if (cp != null) {
						cp.deleteModel();
					}

					// retry
					ActivityHelper.forceDayViewScreen(mThis, showTOUDialog);
				} else
                if (navigateToGooglePlay) {
					ActivityHelper.navigateToStore(AlertActivity.this);
				}

				ActivityHelper.finish(mThis);
			}
		});

		mActionBar.setGroupLeft(left);
		mActionBar.setGroupCenter(center);

		// The report icon is added only when traces exist at the time the bar is built.
		String exceptionTraces = AppGlobal._security.getExceptionTraces();
		if (exceptionTraces != null) {
			mActionBar.setIcon(SEND_ERROR_REPORT, R.string.icon_send, getString(R.string.btn_error_report), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Security security = AppGlobal._security;
					// The traces are read again at click time, because they may already have been
					// sent from another alert. Deleting them once the mail starts and then clearing
					// the icon keeps a second tap from sending them again.
					String exceptionTraces = security.getExceptionTraces();
					if (exceptionTraces != null) {
						// The activity is marked as paused before the external mail activity
						// starts. If no app can handle the intent, the mark is reset and the
						// method returns, so the traces are kept.
						setPausedForExternalContent();
						Intent intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
						intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.settings_email_development_support_subject));
						intent.putExtra(android.content.Intent.EXTRA_TEXT, exceptionTraces);
						intent.setType("message/rfc822");
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Logger.w(getClass(), "No activity found to send the error report.", e);
							setBackFromExternalContent();
							return;
						}
						// Traces are deleted only after startActivity returns without throwing.
						security.deleteExceptionTraces();
						ActivityHelper.trackEvent(mThis, "Error", "send_report", "alert");

						mActionBar.setIcon(SEND_ERROR_REPORT, null, null, null);
					}
				}
			});
		}
	}
}
