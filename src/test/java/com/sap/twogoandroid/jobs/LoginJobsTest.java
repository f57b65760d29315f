/*
 * Robolectric tests for login, passcode locking, links opened from outside the app and the intro
 * pager. launch resolves a link through the manifest the way a browser would, starts LoginActivity
 * with it and drops an intro start that would hide the real next screen. logIn fills the form,
 * answers the push dialog and returns the day-view intent, which tests start themselves to follow
 * what it opens. Several helpers idle the main looper after clicks so posted work has run before
 * the assertions. Intro pages are driven through the JavaScript interface object their WebViews
 * expose.
 */
package com.sap.twogoandroid.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sap.twogoandroid.AppTest;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.activities.DayViewActivity;
import com.sap.twogoandroid.activities.EditIntentActivity;
import com.sap.twogoandroid.activities.FollowerFollowingActivity;
import com.sap.twogoandroid.activities.InboxActivity;
import com.sap.twogoandroid.activities.IntentDetailsActivity;
import com.sap.twogoandroid.activities.IntroActivity;
import com.sap.twogoandroid.activities.LoginActivity;
import com.sap.twogoandroid.activities.PasswordResetActivity;
import com.sap.twogoandroid.activities.SignupActivity;
import com.sap.twogoandroid.activities.VerificationActivity;
import com.sap.twogoandroid.widget.TwoGoDialog;

import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginJobsTest extends AppTest {
	/**
	 * Base of the web links the app is expected to accept; the link tests append paths and queries
	 * to it.
	 */
	static final String WEB = "https://www.rideshare.example/web";

	/** The activity that Android hands a link to from outside the app (a browser's VIEW intent), through the manifest's filters; null if none. */
	static String handler(Uri link) {
		// MATCH_DEFAULT_ONLY with CATEGORY_BROWSABLE mirrors what a browser may start. The first
		// match is taken as the handler.
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE), PackageManager.MATCH_DEFAULT_ONLY);
		return found.isEmpty() ? null : found.get(0).activityInfo.name;
	}

	static LoginActivity launch(Uri link) {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.sap.twogoandroid");
		// With a link, the test first checks that the manifest routes it to LoginActivity, then
		// targets that class explicitly so the start does not depend on resolution order.
		if (link != null) {
			assertEquals(LoginActivity.class.getName(), handler(link));
			intent = new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE).setClassName(RuntimeEnvironment.getApplication(), LoginActivity.class.getName());
		}
		LoginActivity login = start(LoginActivity.class, intent);
		Intent intro = shadowOf(login).peekNextStartedActivity();
		// A fresh install starts the intro first. That start is consumed here so that tests see
		// the link's or login's own next activity.
		if (intro != null && intro.getComponent().getClassName().equals(IntroActivity.class.getName())) shadowOf(login).getNextStartedActivity();
		return login;
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		// Clicks often post work to the main thread; idling runs it before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The dialog shown with showDialog(id), prepared as Android does (Robolectric skips onPrepareDialog(id, dialog, args) then). */
	static TwoGoDialog shownDialog(Activity a) throws Exception {
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof TwoGoDialog && ShadowDialog.getLatestDialog().isShowing());
		TwoGoDialog d = (TwoGoDialog) ShadowDialog.getLatestDialog();
		// onPrepareDialog(int, Dialog, Bundle) is protected, so it is reached by reflection and
		// called with the id of the last dialog shown and a null bundle.
		Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class, Bundle.class);
		prepare.setAccessible(true);
		prepare.invoke(a, shadowOf(a).getLastShownDialogId(), d, null);
		return d;
	}

	static String texts(View v) {
		// Depth-first concatenation of all text in the tree, each followed by '|'. For example, a
		// group holding "HOME" and "WORK" gives "HOME|WORK|", which lets tests check the order of
		// labels with contains.
		StringBuilder b = new StringBuilder();
		if (v instanceof TextView) b.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	static String nextName(Activity a) {
		// Consumes the next started activity; null when none is queued.
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	/** Logs in through the form (with the app passcode if given), declines push, returns the intent of the day view. */
	static Intent logIn(LoginActivity login, String user, String password, String passcode) throws Exception {
		type(login, R.id.login_screen_edit_login, user);
		type(login, R.id.login_screen_edit_password, password);
		if (passcode != null) {
			// The lock box must be checked before the passcode field is filled.
			tap(login, R.id.lock_app_on_exit);
			type(login, R.id.login_screen_edit_vault_password, passcode);
		}
		tap(login, R.id.login_screen_button_login);
		// The push dialog's second button declines push.
		shownDialog(login).findViewById(R.id.dialogBtn2).performClick();
		// Waits specifically for the day view, so any other start queued first does not satisfy
		// the wait.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null && shadowOf(login).peekNextStartedActivity().getComponent().getClassName().equals(DayViewActivity.class.getName()));
		return shadowOf(login).getNextStartedActivity();
	}

	@Test
	public void loginAsksPushRegistersDeviceAndShowsRides() throws Exception {
		LoginActivity login = launch(null);
		type(login, R.id.login_screen_edit_login, JONAS);
		type(login, R.id.login_screen_edit_password, PASSWORD);
		tap(login, R.id.login_screen_button_login);
		// The first button accepts push; the device is then registered with the id from the GCM
		// helper.
		shownDialog(login).findViewById(R.id.dialogBtn1).performClick();
		waitFor(() -> backend.user(JONAS).getAsJsonArray("devices").size() == 1);
		assertEquals(AppGlobal._gcmHelper.getRegistrationID(), backend.user(JONAS).getAsJsonArray("devices").get(0).getAsJsonObject().get("deviceId").getAsString());
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		DayViewActivity day = (DayViewActivity) next(login);
		ListView list = day.findViewById(android.R.id.list);
		// The two fixture rides show as two rows labelled HOME and WORK.
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertTrue(texts(list).contains("HOME|") && texts(list).contains("WORK|"));
	}

	@Test
	public void wrongPasswordShowsLoginErrorAndEmptyFieldStaysLocal() throws Exception {
		LoginActivity login = launch(null);
		type(login, R.id.login_screen_edit_login, ANNA);
		// With the password left empty no toast appears and no credentials are stored; only the
		// second, wrong attempt reaches the login error.
		tap(login, R.id.login_screen_button_login);
		assertNull(ShadowToast.getLatestToast());
		assertFalse(AppGlobal._security.hasOAuthCredentials());
		type(login, R.id.login_screen_edit_password, "Wrong#2024");
		tap(login, R.id.login_screen_button_login);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(login.getString(R.string.alert_msg_login), ShadowToast.getTextOfLatestToast());
		assertFalse(AppGlobal._security.hasOAuthCredentials());
	}

	@Test
	public void forgotPasswordSendsResetForTypedEmail() throws Exception {
		LoginActivity login = launch(null);
		type(login, R.id.login_screen_edit_login, ANNA);
		tap(login, R.id.reset_password);
		TwoGoDialog d = shownDialog(login);
		// The reset dialog is prefilled with the login typed so far.
		assertEquals(ANNA, d.getEditTextView().getText().toString());
		d.findViewById(R.id.dialogBtn1).performClick();
		waitFor(() -> backend.user(ANNA).has("resetToken"));
		// The mailed link carries the user's id as key.
		assertTrue(backend.lastLink().contains("/res/account/password/set?key=" + backend.user(ANNA).getAsJsonObject("user").get("id")));
		waitFor(() -> login.getString(R.string.msg_success_reset_password).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Logs in with "lock app on exit", leaves the day view so the vault locks, and returns the login screen it forces. */
	private static LoginActivity lockedApp() throws Exception {
		LoginActivity login = launch(null);
		// "246810" becomes the passcode that the tests below use to unlock.
		Intent dayIntent = logIn(login, ANNA, PASSWORD, "246810");
		ActivityController<DayViewActivity> day = Robolectric.buildActivity(DayViewActivity.class, dayIntent).setup();
		// Waits until the model is loaded before leaving, so the vault has something to lock.
		waitFor(() -> AppGlobal._contentProvider.getModel() != null);
		day.pause().stop();
		// Real wall-clock wait between stop and restart. The tests rely on it for the vault to
		// count as locked when the day view resumes.
		Thread.sleep(2100);
		day.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		Intent forced;
		// Drains started activities until the forced LoginActivity appears; the loop ends with
		// null if it never does, which the next assertion catches.
		while ((forced = shadowOf(day.get()).getNextStartedActivity()) != null && !forced.getComponent().getClassName().equals(LoginActivity.class.getName())) {
		}
		assertNotNull(forced);
		LoginActivity locked = start(LoginActivity.class, forced);
		// The locked screen hides the email field and asks for the passcode only.
		assertEquals(View.GONE, locked.findViewById(R.id.til_email).getVisibility());
		return locked;
	}

	@Test
	public void lockOnExitThenPasscodeUnlocksToRides() throws Exception {
		LoginActivity locked = lockedApp();
		assertTrue(locked.findViewById(R.id.login_screen_edit_vault_password).isFocused());
		// Credentials stay unavailable until the passcode is entered.
		assertFalse(AppGlobal._security.hasOAuthCredentials());
		type(locked, R.id.login_screen_edit_vault_password, "246810");
		tap(locked, R.id.login_screen_button_login);
		waitFor(() -> shadowOf(locked).peekNextStartedActivity() != null);
		assertEquals(DayViewActivity.class.getName(), nextName(locked));
		assertTrue(AppGlobal._security.hasOAuthCredentials());
	}

	@Test
	public void sixWrongPasscodesResetTheVault() throws Exception {
		LoginActivity locked = lockedApp();
		// Five wrong passcodes keep the locked form; the sixth resets the vault.
		for (int i = 0; i < 5; i++) {
			type(locked, R.id.login_screen_edit_vault_password, "000000");
			tap(locked, R.id.login_screen_button_login);
			assertEquals(View.GONE, locked.findViewById(R.id.til_email).getVisibility());
		}
		type(locked, R.id.login_screen_edit_vault_password, "000000");
		tap(locked, R.id.login_screen_button_login);
		assertEquals(locked.getString(R.string.alert_msg_vault_reset), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, locked.findViewById(R.id.til_email).getVisibility());
		// After the reset the vault is no longer both in use and existing, the email field is
		// back, and the lock box stays checked.
		assertFalse(AppGlobal._security.usesVaultPassword() && AppGlobal._security.isVaultExisting());
		assertTrue(((CheckBox) locked.findViewById(R.id.lock_app_on_exit)).isChecked());
	}

	@Test
	public void linksOpenVerificationPasswordResetAndSignup() throws Exception {
		// Query parameters key and token become the verification extras, and a password-set link's
		// token becomes PasswordResetActivity's "token" extra.
		LoginActivity verify = launch(Uri.parse(WEB + "/res/account/verify?key=7&token=abc"));
		Intent v = shadowOf(verify).getNextStartedActivity();
		assertEquals(VerificationActivity.class.getName(), v.getComponent().getClassName());
		assertEquals("7", v.getStringExtra("EXTRA_VERIFICATION_KEY"));
		assertEquals("abc", v.getStringExtra("EXTRA_VERIFICATION_TOKEN"));
		LoginActivity reset = launch(Uri.parse(WEB + "/res/account/password/set?key=101&token=t1"));
		Intent r = shadowOf(reset).getNextStartedActivity();
		assertEquals(PasswordResetActivity.class.getName(), r.getComponent().getClassName());
		assertEquals("t1", r.getStringExtra("token"));
		// Signup is only reached with contacts and phone-state permissions granted, so they are
		// granted before the create link is opened.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
		LoginActivity signup = launch(Uri.parse(WEB + "/res/account/create/WALLDORF-COMMUTERS"));
		Intent s = shadowOf(signup).getNextStartedActivity();
		assertEquals(SignupActivity.class.getName(), s.getComponent().getClassName());
		// The last path segment of the create link is passed on as the invite code.
		assertEquals("WALLDORF-COMMUTERS", s.getStringExtra(SignupActivity.EXTRA_INVITE_CODE));
	}

	@Test
	public void rideLinkBeforeLoginOpensRideDetailsAfterLogin() throws Exception {
		// The id of the first fixture ride of the other user, which the ride link then refers to.
		long id = backend.user(JONAS).getAsJsonArray("intents").get(0).getAsJsonObject().get("id").getAsLong();
		LoginActivity login = launch(Uri.parse(WEB + "/#ride/" + id));
		Intent dayIntent = logIn(login, JONAS, PASSWORD, null);
		// The ride id survives login as the "fromLoginIntentId" extra, and the day view uses it to
		// open the ride's details.
		assertEquals(id, dayIntent.getLongExtra("fromLoginIntentId", -1));
		DayViewActivity day = start(DayViewActivity.class, dayIntent);
		waitFor(() -> shadowOf(day).peekNextStartedActivity() != null);
		Intent details = shadowOf(day).getNextStartedActivity();
		assertEquals(IntentDetailsActivity.class.getName(), details.getComponent().getClassName());
	}

	@Test
	public void communityJoinLinkJoinsAfterLogin() throws Exception {
		LoginActivity login = launch(Uri.parse(WEB + "/res/community/join/WALLDORF-COMMUTERS"));
		DayViewActivity day = start(DayViewActivity.class, logIn(login, ANNA, PASSWORD, null));
		waitFor(() -> shadowOf(day).peekNextStartedActivity() != null);
		assertEquals(FollowerFollowingActivity.class.getName(), nextName(day));
		// The invite code joins the community, which the model then holds under its display name.
		assertNotNull(AppGlobal._contentProvider.getModel().getCommunity("Walldorf commuters"));
	}

	/** Opens the link from outside the app (logged in); returns the screen that the day view it leads to opens, started. */
	private static Activity openedBy(String link) throws Exception {
		// Works only after a login: the login screen then forwards straight to the day view, which
		// opens the link's target screen.
		LoginActivity login = launch(Uri.parse(link));
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		DayViewActivity day = (DayViewActivity) next(login);
		waitFor(() -> shadowOf(day).peekNextStartedActivity() != null);
		return next(day);
	}

	@Test
	public void createTimetableAndShortLinksOpenThePrefilledRideForm() throws Exception {
		// Logs in once; the links below are each opened afterwards as a fresh launch.
		logIn(launch(null), ANNA, PASSWORD, null);
		// hh=06&mm=45 shows as "6:45 AM", and the saved ride starts tomorrow at T06:45.
		EditIntentActivity create = (EditIntentActivity) openedBy(WEB + "/res/ride/create?from=Paradeplatz+1,+Mannheim&to=WORK&hh=06&mm=45");
		assertTrue(texts(create.findViewById(R.id.adv)).contains("Mannheim|Paradeplatz 1, Mannheim|WORK|Industriestrasse 10, Walldorf|"));
		assertEquals("6:45 AM", ((TextView) create.findViewById(R.id.adv_leg1_leave_after_time)).getText().toString());
		// Passenger is chosen before saving.
		tap(create, R.id.adv_btn_passenger);
		tap(create, EditIntentActivity.SAVE.id);
		waitFor(() -> backend.user(ANNA).getAsJsonArray("intents").size() == 1);
		JsonObject stored = backend.user(ANNA).getAsJsonArray("intents").get(0).getAsJsonObject();
		assertEquals("Paradeplatz 1, Mannheim", stored.getAsJsonObject("origin").getAsJsonObject("location").get("address").getAsString());
		assertTrue(stored.get("earliestDeparture").getAsString().startsWith(LocalDate.now().plusDays(1) + "T06:45"));

		JsonObject ride = backend.user(JONAS).getAsJsonArray("intents").get(0).getAsJsonObject();
		LocalDate day = LocalDate.now().plusDays(3);
		// The timetable link copies the other user's ride into the form for the date in dt, here
		// three days ahead, at the ride's 7:30 time.
		EditIntentActivity timetable = (EditIntentActivity) openedBy(WEB + "/res/timetable/" + ride.get("id") + "?dt=" + day);
		assertTrue(texts(timetable.findViewById(R.id.adv)).contains("Heidelberg|Bismarckplatz 1, Heidelberg|Walldorf|Industriestrasse 10, Walldorf|"));
		assertEquals("7:30 AM", ((TextView) timetable.findViewById(R.id.adv_leg1_leave_after_time)).getText().toString());
		assertEquals(day.getDayOfMonth(), DayViewActivity.getCreateRideState().start1.get(Calendar.DAY_OF_MONTH));

		// A known short link opens the same kind of prefilled form, while an unknown one only
		// shows the expired-link toast.
		EditIntentActivity shortLink = (EditIntentActivity) openedBy("https://www.rideshare.example/~/walldorf-0730");
		assertTrue(texts(shortLink.findViewById(R.id.adv)).contains("HOME|Bismarckplatz 1, Heidelberg|Walldorf|Industriestrasse 10, Walldorf|"));
		assertEquals("7:30 AM", ((TextView) shortLink.findViewById(R.id.adv_leg1_leave_after_time)).getText().toString());
		launch(Uri.parse("https://www.rideshare.example/~/unknown"));
		waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.alert_msg_short_link_expired).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void eventLinkShowsTheEventInTheInbox() throws Exception {
		logIn(launch(null), JONAS, PASSWORD, null);
		// The event link opens the inbox, which shows the event in a dialog with an HTML body.
		InboxActivity inbox = (InboxActivity) openedBy(WEB + "/res/event/61?externalUserId=jw");
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof TwoGoDialog && ShadowDialog.getLatestDialog().isShowing());
		TwoGoDialog event = (TwoGoDialog) ShadowDialog.getLatestDialog();
		assertTrue(texts(event.getWindow().getDecorView()).startsWith("Car-free day in Walldorf|"));
		String message = shadowOf((WebView) event.findViewById(R.id.dialogTextHTML)).getLastLoadDataWithBaseURL().data;
		assertTrue(message, message.contains("Share a ride on Friday") && message.contains("WORK"));
	}

	/** The WebView of the page the pager shows. */
	private static WebView page(View v, String url) {
		// Depth-first search for the WebView whose last loaded URL equals url. Returns null if no
		// page in the tree loaded it.
		if (v instanceof WebView && url.equals(shadowOf((WebView) v).getLastLoadedUrl())) return (WebView) v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = page(((ViewGroup) v).getChildAt(i), url);
			if (w != null) return w;
		}
		return null;
	}

	private static IntroActivity bridge(IntroActivity intro) {
		ViewPager pager = intro.findViewById(R.id.introViewPager);
		// Finds the WebView of the current pager item by its content URL and takes the object
		// registered on it under the name "IntroActivity". The bridge methods are thus called on
		// the object that the page's JavaScript reaches.
		WebView w = page(pager, IntroActivity.getIntroContentNames().get(pager.getCurrentItem()));
		return (IntroActivity) shadowOf(w).getJavascriptInterface("IntroActivity");
	}

	@Test
	public void firstStartShowsFivePagesThatTheBridgePagesAndCloses() throws Exception {
		// The launcher intent is used without launch so that the intro start is kept and
		// inspected.
		LoginActivity login = start(LoginActivity.class, RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.sap.twogoandroid"));
		Intent introIntent = shadowOf(login).getNextStartedActivity();
		IntroActivity intro = start(IntroActivity.class, introIntent);
		ViewPager pager = intro.findViewById(R.id.introViewPager);
		assertEquals(5, pager.getAdapter().getCount());
		assertNotNull(page(pager, "file:///android_res/raw/intro0.html"));
		// Next, next, previous leaves the pager at 1, and skip finishes the intro.
		bridge(intro).nextPage();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pager.getCurrentItem());
		bridge(intro).nextPage();
		shadowOf(Looper.getMainLooper()).idle();
		bridge(intro).previousPage();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, pager.getCurrentItem());
		bridge(intro).skip();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(intro.isFinishing());

		IntroActivity last = start(IntroActivity.class, introIntent);
		ViewPager lastPager = last.findViewById(R.id.introViewPager);
		// Five nextPage calls from page 0 end on page 4, the last of five, so nextPage does not
		// move past the last page.
		for (int i = 0; i < 5; i++) {
			bridge(last).nextPage();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(4, lastPager.getCurrentItem());
		assertNotNull(page(lastPager, "file:///android_res/raw/intro4.html"));
		// one press of back steps back one page
		last.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		last.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, lastPager.getCurrentItem());
		// Signup from the intro needs the same permissions as the signup link; once granted,
		// signUp opens SignupActivity and finishes the intro.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
		bridge(last).signUp();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SignupActivity.class.getName(), nextName(last));
		assertTrue(last.isFinishing());

		// done and login each finish a fresh intro.
		IntroActivity done = start(IntroActivity.class, introIntent);
		bridge(done).done();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.isFinishing());
		IntroActivity back = start(IntroActivity.class, introIntent);
		bridge(back).login();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(back.isFinishing());
	}
}
