/*
 * Builds the support and help settings screen. onCreate inflates the layout, wires click handlers
 * for a feedback mail, the hotline screen, the browser help page, a tutorial reset and a licenses
 * dialog, then fills the about text and refreshes the action bar. updateViews runs from both
 * onCreate and onResume, so the error-report icon shows whenever stored exception traces exist.
 * Launches of other apps are bracketed: setPausedForExternalContent is called before starting
 * them, and setBackFromExternalContent is called in onPostResume when the user returns.
 */
package com.sap.twogoandroid.activities;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sap.android.util.logging.Logger;
import com.sap.android.util.os.ToastManager;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.Localization;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.misc.Security;
import com.sap.twogoandroid.widget.TwoGoActionBar;
import com.sap.twogoandroid.widget.TwoGoDialog;

import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 *         This activity implements the support and help settings screen of the TwoGo mobile app.
 * 
 */
public class SettingsSupportHelpActivity extends TwoGoBaseActivity {
	
	/**
	 * Action-bar slot that updateViews fills with the error-report icon; sending a report empties
	 * it again by passing null for every value.
	 */
	public static final TwoGoActionBar.Icon SEND_ERROR_REPORT = TwoGoActionBar.Icon.Icon2;
	/**
	 * Id passed to showTwoGoDialog and matched in onCreateDialog to build the licenses dialog.
	 */
	private final int DIALOG_LICENSES = 2;
	
	/**
	 * Assigned in onCreate before initSettings writes the version text into it, so initSettings
	 * must not run earlier.
	 */
	private TextView mAboutTextView = null;

	/*
	 * -------------------------------------------------------------------------
	 * protected methods
	 * -------------------------------------------------------------------------
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d(getClass(), "onCreate");
		
		setContentView(R.layout.settings_support_help);
		
		initActionBar();

		mButtonBar = createButtonBar();
		
		findViewById(R.id.settings_feedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks the activity as leaving for external content before the mail chooser
				// opens; onPostResume clears the mark on return.
				setPausedForExternalContent();
				
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@carpool.example" });
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Hello TwoGo team,\n\n");
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback TwoGo mobile Android");
				emailIntent.setType("message/rfc822");

				// The chooser lets the user pick any app that handles message/rfc822 instead of
				// going straight to a default.
				startActivity(Intent.createChooser(emailIntent, "Send Email"));
				
				ActivityHelper.trackEvent(mThis, "Feedback", "send_email", "");
			}
		});
		
		findViewById(R.id.settings_hotline).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Intent intent = ActivityHelper.createIntent(mThis, SettingsHotlineActivity.class);
				startActivity(intent);
			}
		});	
		
		findViewById(R.id.settings_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPausedForExternalContent();
				
				Locale locale = AppGlobal.getLocale();
				String language = null;
				// Falls back to "en" when the app has no locale; for a German locale the language
				// is "de" and the URL becomes the RPC base plus "Doc/de".
				if(locale != null)
					language = locale.getLanguage();
				else
					language = "en";
				
				setPausedForExternalContent();
				final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(C.ENVIRONMENT.twoGoBinaryRPCURL + "Doc/" + language));
				startActivity(browserIntent);
				
				ActivityHelper.trackEvent(mThis, "Help", "open", "");
			}
		});
		
		mAboutTextView = (TextView) findViewById(R.id.about);
		
		Button resetTutorialButton = (Button) findViewById( R.id.reset_tutorials );
		resetTutorialButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stores the intro tutorial as the last shown tutorial, then confirms the reset
				// with a short toast.
				Misc.setLastShownTutorial(C.Tutorial.Intro, true);
				
				ToastManager.displayToastShort(getApplicationContext(), R.string.msg_reset_tutorials, true);
			}
		});
		
		TextView licensesTextView = (TextView)findViewById(R.id.licenses);
		licensesTextView.setText(ActivityHelper.getUnderlinedText(this, getString(R.string.pref_licenses)));
		licensesTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// open dialog
				showTwoGoDialog(DIALOG_LICENSES);
			}
		});
		
		licensesTextView.setTextColor(getResources().getColor(R.color.primary));

		// Needs mAboutTextView from the lookup above, so it has to stay after that line.
		initSettings();
		// First refresh of the error-report icon; onResume repeats it every time the screen comes
		// back.
		updateViews();
	}

	/**
	 * initializes the action bar
	 */
	private void initActionBar() {
		mActionBar = createActionBar();
		mActionBar.setGroupLeftListener(true, new View.OnClickListener() {
			public void onClick(View v) {
				ActivityHelper.finish(mThis);
			}
		});
		
		mActionBar.setGroupLeft(getString(R.string.settings_support_help));
		mActionBar.setGroupCenter(null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Logger.d(getClass(), "onSaveInstanceState");
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		Logger.d(getClass(), "onRestoreInstanceState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		updateViews();
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// Runs after resume has completed, ending the external-content state set before mail,
		// chooser or browser launches.
		setBackFromExternalContent();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	/*
	 * -------------------------------------------------------------------------
	 * private methods
	 * -------------------------------------------------------------------------
	 */

	private void initSettings() {
				
		String versionString = Misc.getVersion();
		// Only debug builds append a build time. It is the timestamp of the classes.dex entry
		// inside the installed APK, or the current time if that entry is missing; any exception is
		// logged and the plain version string is kept.
		if (Misc.isDebugVersion())
			try {
				Localization l = getLocalization();
				final ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), 0);
				long date = System.currentTimeMillis();
				ZipFile zf = new ZipFile(ai.sourceDir);
				// The finally block closes the zip file even if reading the entry throws.
				try {
					ZipEntry ze = zf.getEntry("classes.dex");
					if (ze != null) {
						date = ze.getTime();
					}
				} finally {
					zf.close();
				}
				versionString += " (" + l.textifyDayTime(date) + ")";
				// Hands back the Localization instance taken from getLocalization once the date
				// has been formatted.
				Localization.returnInstance(l);				
			} catch (final Exception e) {
				Logger.e(getClass(), "Error while calculating version string.", e);
			}
		// The app_about string has a format placeholder that receives the version text, with or
		// without the debug timestamp.
		mAboutTextView.setText(String.format(getString(R.string.app_about), versionString));
	}

	private void updateViews() {
		final String exceptionTraces = AppGlobal._security.getExceptionTraces();
		if (exceptionTraces != null) {
			mActionBar.setIcon(SEND_ERROR_REPORT, R.string.icon_send, getString(R.string.btn_error_report),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Security security = AppGlobal._security;
							// Traces are read again at click time, because they may have been
							// deleted since the icon was set.
							final String exceptionTraces = security.getExceptionTraces();
							if (exceptionTraces != null) {
								setPausedForExternalContent();
								final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
								emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@carpool.example" });
								emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.settings_email_development_support_subject));
								emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, exceptionTraces);
								emailIntent.setType("message/rfc822");

								// If no app can send mail, the failure is logged and the
								// external-content mark is cleared, since nothing left the
								// activity; the traces are kept so the report can be sent later.
								try {
									startActivity(emailIntent);
								} catch (ActivityNotFoundException e) {
									Logger.w(getClass(), "No activity found to send the error report.", e);
									setBackFromExternalContent();
									return;
								}
								// Traces are deleted once the mail starts, so a second tap finds
								// null and does nothing.
								security.deleteExceptionTraces();
								
								ActivityHelper.trackEvent(mThis, "Error", "send_report", "settings");
								
								// Removes the icon so the report cannot be started again from this
								// screen.
								mActionBar.setIcon(SEND_ERROR_REPORT, null, null, null);
							}
						}
					});
		}
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only DIALOG_LICENSES configures the dialog: it loads the bundled licenses HTML asset and
		// shows a single OK button.
		final TwoGoDialog dialog = createDialog();
        switch (id) {
        case DIALOG_LICENSES:
        	dialog.setTitle(R.string.dialog_title_licenses);
        	dialog.setContentURL("file:///android_asset/licenses/licenses.html", true);        	
        	dialog.init(id, true, false, R.string.btn_ok);
            dialog.initListeners(null, null);
            break;
        }
        return dialog;
    }
}
