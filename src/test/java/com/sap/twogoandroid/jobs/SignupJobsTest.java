/*
 * Robolectric tests that drive the app's screens through sign-up, the email verification link, the
 * password reset link and a vault passcode change, checking both what the screens show and what
 * the in-memory backend has recorded. The signUp helper fills the form, picks a home address in
 * the location picker and hands the location screen's result back to the sign-up screen by hand,
 * because Robolectric does not pass results between activities. Most later steps run
 * asynchronously, so the tests wait through settle, which advances the main looper until a
 * condition holds. All tests share the backend object and the AppGlobal statics.
 */
package com.sap.twogoandroid.jobs;

import static com.sap.twogoandroid.jobs.LoginJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sap.twogoandroid.AppTest;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.ActivityHelper;
import com.sap.twogoandroid.activities.AlertActivity;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.activities.DayViewActivity;
import com.sap.twogoandroid.activities.LoginActivity;
import com.sap.twogoandroid.activities.PasswordResetActivity;
import com.sap.twogoandroid.activities.SettingsPrivacyActivity;
import com.sap.twogoandroid.activities.SignupActivity;
import com.sap.twogoandroid.activities.SignupLocationActivity;
import com.sap.twogoandroid.activities.VaultPasswordActivity;
import com.sap.twogoandroid.activities.VerificationActivity;
import com.sap.twogoandroid.widget.TwoGoDialog;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SignupJobsTest extends AppTest {
	/**
	 * Address used to sign up and to look the account up in the backend;
	 * passwordBreakingTheRulesShowsItsMessage expects no account under it, so it must not already
	 * exist there.
	 */
	private static final String MAIL = "lena.hoffmann@kraichgau-logistics.example";

	/** Runs the looper with its delayed tasks until the condition holds. */
	private static void settle(java.util.function.BooleanSupplier condition) {
		waitFor(() -> {
			// Before each check, the paused main looper is advanced by 100 ms of its clock, so
			// tasks posted with a delay become due and run before the condition is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	/** Sign up from the login screen: the form, then the home address picked from GeoCoder.resolve, then Finish. */
	private static SignupActivity signUp(String password) throws Exception {
		// Permissions and a line number are set on the shadows before the first activity starts,
		// so code that queries them during creation already sees them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+496227123456");
		LoginActivity login = launch(null);
		tap(login, R.id.login_screen_button_signup);
		SignupActivity signup = (SignupActivity) next(login);
		type(signup, R.id.et_signup_first, "Lena");
		type(signup, R.id.et_signup_last, "Hoffmann");
		type(signup, R.id.et_signup_email, MAIL);
		type(signup, R.id.et_signup_password, password);
		tap(signup, R.id.btn_signup_next);
		// The intent is taken off the started-activity queue here and reused below, so
		// receiveResult can pair the result with this request.
		Intent toLocation = shadowOf(signup).getNextStartedActivity();
		SignupLocationActivity location = start(SignupLocationActivity.class, toLocation);
		assertNoMarkup(((TextView) location.findViewById(R.id.tv_signup_location_why)).getText());
		tap(location, R.id.et_signup_location_address);
		// Tapping the address field opens the picker dialog, so the latest dialog is that picker.
		TwoGoDialog picker = (TwoGoDialog) ShadowDialog.getLatestDialog();
		picker.getEditTextView().setText("Hauptstrasse 50");
		ListView list = picker.getListView();
		// Address suggestions arrive asynchronously, so this waits until the list has rows and one
		// of them reads "Hauptstrasse".
		settle(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && !texts(list).isEmpty() && texts(list).contains("Hauptstrasse"));
		// Clicks the row at position 1, the second row, with id 1.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// Runs the work the click posted before Finish is tapped.
		shadowOf(Looper.getMainLooper()).idle();
		tap(location, R.id.btn_signup_location_finish);
		// A finishing location screen shows that it set its result and closed.
		assertTrue(location.isFinishing());
		// Passes the location screen's result intent to the sign-up screen with RESULT_OK, so the
		// sign-up flow continues with the chosen address.
		shadowOf(signup).receiveResult(toLocation, Activity.RESULT_OK, shadowOf(location).getResultIntent());
		return signup;
	}

	@Test
	public void signUpStoresAccountWithHomeAndAsksToVerify() throws Exception {
		SignupActivity signup = signUp("Pendeln#2025");
		settle(() -> backend.user(MAIL) != null);
		JsonObject a = backend.user(MAIL);
		assertEquals("Lena", a.getAsJsonObject("user").get("firstName").getAsString());
		// The backend keeps the password exactly as typed, so a plain string comparison is enough.
		assertEquals("Pendeln#2025", a.get("password").getAsString());
		assertTrue(a.getAsJsonArray("pois").get(0).toString().contains("Hauptstrasse 50"));
		// The account is stored before the verify-email prompt appears, which is why the backend
		// is polled first.
		settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(signup.getString(R.string.dialog_msg_verify_email)));
	}

	@Test
	public void passwordBreakingTheRulesShowsItsMessage() throws Exception {
		// This password has 6 characters, fewer than the minimum of 8 that the expected message is
		// formatted with below.
		SignupActivity signup = signUp("kurz#1");
		// A one-element array lets the lambda keep the intent it found, since a lambda can only
		// capture effectively final locals.
		Intent[] alert = new Intent[1];
		// getNextStartedActivity consumes each intent, so intents for other screens are discarded
		// while polling until an AlertActivity intent turns up.
		settle(() -> (alert[0] = shadowOf(signup).getNextStartedActivity()) != null && alert[0].getComponent() != null
				&& alert[0].getComponent().getClassName().equals(AlertActivity.class.getName()));
		assertEquals(String.format(signup.getString(R.string.alert_msg_password_invalid_too_short), 8), alert[0].getStringExtra(AlertActivity.EXTRA_ALERT_MSG));
		// A rejected password leaves no account behind.
		assertNull(backend.user(MAIL));
	}

	@Test
	public void verificationLinkActivatesAccountAndLogsIn() throws Exception {
		SignupActivity signup = signUp("Pendeln#2025");
		settle(() -> backend.user(MAIL) != null && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		// The first dialog button closes the verify prompt, and the sign-up screen finishes with
		// it.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogBtn1).performClick();
		assertTrue(signup.isFinishing());
		// Simulates opening the mailed link: the app's launch intent is turned into an ACTION_VIEW
		// of the link the backend last issued.
		Intent link = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.sap.twogoandroid");
		link.setAction(Intent.ACTION_VIEW).setData(Uri.parse(backend.lastLink()));
		// setup runs create, start and resume, and on that path the login screen forwards the link
		// to the verification screen.
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, link).setup();
		Intent toVerify = shadowOf(login.get()).getNextStartedActivity();
		assertEquals(VerificationActivity.class.getName(), toVerify.getComponent().getClassName());
		VerificationActivity verify = start(VerificationActivity.class, toVerify);
		// Waits until the organisation and site labels loaded for the account appear, each
		// followed by a "|".
		settle(() -> texts(verify.getWindow().getDecorView()).contains("Kraichgau Logistics GmbH|") && texts(verify.getWindow().getDecorView()).contains("Walldorf|"));
		tap(verify, R.id.btn_verify_next);
		// Tapping next brings up the terms-of-use dialog, a TwoGoDialog identified by its title.
		settle(() -> ShadowDialog.getLatestDialog() instanceof TwoGoDialog && ShadowDialog.getLatestDialog().isShowing());
		TwoGoDialog tou = (TwoGoDialog) ShadowDialog.getLatestDialog();
		assertEquals(verify.getString(R.string.title_terms_of_use_tou), ((android.widget.TextView) tou.findViewById(R.id.dialogTitle)).getText().toString());
		// After the second button is pressed, the asserts that follow expect the screen to finish
		// and the account to be activated with site id 20.
		tou.findViewById(R.id.dialogBtn2).performClick();
		settle(verify::isFinishing);
		assertTrue(backend.user(MAIL).get("activated").getAsBoolean());
		assertEquals(20, backend.user(MAIL).getAsJsonObject("user").getAsJsonObject("site").get("id").getAsInt());
		// Pausing and resuming the login screen lets it react to coming back; it then shows a
		// dialog whose second button leads on to the day view.
		login.pause().resume();
		shownDialog(login.get()).findViewById(R.id.dialogBtn2).performClick();
		settle(() -> shadowOf(login.get()).peekNextStartedActivity() != null);
		assertEquals(DayViewActivity.class.getName(), nextName(login.get()));
	}

	@Test
	public void passwordResetLinkSetsNewPasswordAfterRefusingMismatch() throws Exception {
		LoginActivity login = launch(null);
		type(login, R.id.login_screen_edit_login, ANNA);
		tap(login, R.id.reset_password);
		// Confirms the reset request in the dialog; the backend then holds a reset token and a new
		// link.
		shownDialog(login).findViewById(R.id.dialogBtn1).performClick();
		settle(() -> backend.user(ANNA).has("resetToken"));
		LoginActivity fromMail = launch(Uri.parse(backend.lastLink()));
		PasswordResetActivity reset = (PasswordResetActivity) next(fromMail);
		type(reset, R.id.passwordreset_edit_password, "Neu#Passwort9");
		type(reset, R.id.passwordreset_edit_password_repeat, "Neu#Passwort8");
		tap(reset, R.id.btn_save);
		// Mismatched repeats are rejected locally with a toast, and the stored password stays the
		// old one.
		assertEquals(reset.getString(R.string.password_reset_error_not_matching), ShadowToast.getTextOfLatestToast());
		assertEquals(PASSWORD, backend.user(ANNA).get("password").getAsString());
		type(reset, R.id.passwordreset_edit_password_repeat, "Neu#Passwort9");
		tap(reset, R.id.btn_save);
		settle(reset::isFinishing);
		assertEquals(reset.getString(R.string.password_reset_success), ShadowToast.getTextOfLatestToast());
		assertNotNull(AppGlobal._contentProvider.login(ANNA, PASSWORD.toCharArray()));
		assertNull(AppGlobal._contentProvider.login(ANNA, "Neu#Passwort9".toCharArray()));
	}

	private static void savePasscode(SettingsPrivacyActivity screen, String old, String passcode) throws Exception {
		// Peeks rather than polls, so the intent stays queued for next to consume, while a
		// reference to it is kept for receiveResult.
		Intent sent = shadowOf(screen).peekNextStartedActivity();
		VaultPasswordActivity vault = (VaultPasswordActivity) next(screen);
		// A null old passcode stands for the first passcode, where the old-password field is left
		// empty.
		if (old != null) type(vault, R.id.old_password, old);
		type(vault, R.id.enter_password, passcode);
		type(vault, R.id.reenter_password, passcode);
		vault.findViewById(VaultPasswordActivity.SAVE.id).performClick();
		// Hands the vault screen's result code and intent back to the settings screen, as
		// Robolectric does not deliver it on its own.
		shadowOf(screen).receiveResult(sent, shadowOf(vault).getResultCode(), shadowOf(vault).getResultIntent());
	}

	@Test
	public void changedPasscodeUnlocksAndTheOldOneNoLonger() throws Exception {
		// Logs in and opens the day view, then waits for the content model to load before the
		// settings screen is built.
		start(DayViewActivity.class, logIn(launch(null), ANNA, PASSWORD, null));
		settle(() -> AppGlobal._contentProvider.getModel() != null);
		ActivityController<SettingsPrivacyActivity> c = Robolectric.buildActivity(SettingsPrivacyActivity.class,
				ActivityHelper.createIntent(RuntimeEnvironment.getApplication(), SettingsPrivacyActivity.class)).setup();
		SettingsPrivacyActivity screen = c.get();
		tap(screen, R.id.vault);
		savePasscode(screen, null, "secret1");
		tap(screen, R.id.vault_set_password);
		savePasscode(screen, "secret1", "secret22");
		finishBackgroundWork(); // nothing of the app's still reads the vault when it locks
		// The screen is stopped and left for just over two seconds of wall-clock time, after which
		// restarting it is expected to start a locked LoginActivity.
		c.pause().stop();
		Thread.sleep(2100);
		c.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		LoginActivity locked = (LoginActivity) next(screen);
		// In the locked state the email field is hidden, and only the vault password is asked for.
		assertEquals(View.GONE, locked.findViewById(R.id.til_email).getVisibility());
		type(locked, R.id.login_screen_edit_vault_password, "secret1");
		tap(locked, R.id.login_screen_button_login);
		// The replaced passcode opens nothing: no activity is started and the vault stays closed.
		assertNull(shadowOf(locked).peekNextStartedActivity());
		assertFalse(AppGlobal._security.isVaultOpen());
		type(locked, R.id.login_screen_edit_vault_password, "secret22");
		tap(locked, R.id.login_screen_button_login);
		assertTrue(AppGlobal._security.isVaultOpen());
		settle(() -> shadowOf(locked).peekNextStartedActivity() != null);
		assertEquals(DayViewActivity.class.getName(), nextName(locked));
	}
}
