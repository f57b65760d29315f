/*
 * Drives the settings screens under Robolectric: commuting options, notifications and reminder
 * alarms, the profile with phone verification and photo, cars, and the block list. Each test logs
 * a user in, starts a screen from intent, changes widgets and presses action bar icons. It then
 * reads the user's JSON from backend through the small helpers at the bottom to check what was
 * sent. Many tests then call loadModel and start the screen again to check what it shows. Alerts
 * are read from the extra of the started alert activity. Camera and crop answers are fed back by
 * hand after PNG files are written where the app reads them.
 */
package com.sap.twogoandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sap.twogoandroid.AppTest;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.ActivityHelper;
import com.sap.twogoandroid.activities.AlertActivity;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.activities.SettingsBlacklistActivity;
import com.sap.twogoandroid.activities.SettingsCarOptionsActivity;
import com.sap.twogoandroid.activities.SettingsCarsActivity;
import com.sap.twogoandroid.activities.SettingsCommutingOptionsActivity;
import com.sap.twogoandroid.activities.SettingsNotificationsActivity;
import com.sap.twogoandroid.activities.SettingsProfileActivity;
import com.sap.twogoandroid.misc.TwoGoPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class SettingsJobsTest extends AppTest {

	@Test
	public void commutingOptionsAreSavedAndShownAfterReload() throws Exception {
		login(ANNA);
		SettingsCommutingOptionsActivity a = start(SettingsCommutingOptionsActivity.class, intent(SettingsCommutingOptionsActivity.class));
		((Spinner) a.findViewById(R.id.commuting_role)).setSelection(2);
		((SeekBar) a.findViewById(R.id.slider_commuting_detour)).setProgress(20);
		// Role position 2 must be stored as Passenger, the duration choice as 90 percent, and
		// women only as Female.
		a.findViewById(R.id.commuting_shared_durationD).performClick();
		a.findViewById(R.id.claim_payment).performClick();
		a.findViewById(R.id.commuting_women_only).performClick();
		((Spinner) a.findViewById(R.id.commuting_matching_group)).setSelection(1);
		// ab_icon_4 saves the options, and the wait takes the icon becoming GONE as the sign that
		// the save is done.
		a.findViewById(R.id.ab_icon_4).performClick();
		waitFor(() -> a.findViewById(R.id.ab_icon_4).getVisibility() == View.GONE);
		JsonObject p = prefs(ANNA);
		assertEquals("Passenger", p.get("driver").getAsString());
		assertEquals(20, p.get("maxDetourMinutes").getAsInt());
		assertEquals(90, p.get("minSharedDurationPercentage").getAsInt());
		assertTrue(p.get("claimPayment").getAsBoolean());
		assertEquals("Female", p.get("acceptedGender").getAsString());
		assertEquals("Early shift", p.getAsJsonArray("matchingGroups").get(0).getAsJsonObject().get("name").getAsString());

		// loadModel runs before a second screen is started, and that screen must show every saved
		// value again.
		AppGlobal._contentProvider.loadModel(null, null, true);
		SettingsCommutingOptionsActivity b = start(SettingsCommutingOptionsActivity.class, intent(SettingsCommutingOptionsActivity.class));
		assertEquals(2, ((Spinner) b.findViewById(R.id.commuting_role)).getSelectedItemPosition());
		assertEquals(20, ((SeekBar) b.findViewById(R.id.slider_commuting_detour)).getProgress());
		assertTrue(checked(b, R.id.commuting_shared_durationD) && checked(b, R.id.claim_payment) && checked(b, R.id.commuting_women_only));
		assertEquals("Early shift", ((Spinner) b.findViewById(R.id.commuting_matching_group)).getSelectedItem());
		// A detour of 20 is shown as the label "20 minutes".
		assertEquals("20 minutes", ((TextView) b.findViewById(R.id.text_commuting_detour)).getText().toString());
	}

	@Test
	public void commutingDriverRoleWithoutCarOpensCarOptionsAndSavesNothing() throws Exception {
		login(ANNA);
		SettingsCommutingOptionsActivity a = start(SettingsCommutingOptionsActivity.class, intent(SettingsCommutingOptionsActivity.class));
		((Spinner) a.findViewById(R.id.commuting_role)).setSelection(1);
		// Role position 1 needs a car and this user has none yet, so saving opens the car options
		// screen and the stored role stays DriverOrPassenger.
		a.findViewById(R.id.ab_icon_4).performClick();
		assertEquals(SettingsCarOptionsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals("DriverOrPassenger", prefs(ANNA).get("driver").getAsString());
	}

	@Test
	public void notificationChoicesAreSavedAsContactUsageTypes() throws Exception {
		login(JONAS);
		SettingsNotificationsActivity a = start(SettingsNotificationsActivity.class, intent(SettingsNotificationsActivity.class));
		// Email is the starting choice for JONAS.
		assertTrue(checked(a, R.id.rb_email));
		a.findViewById(R.id.cb_intent_updates).performClick();
		// Choosing email and SMS opens a privacy dialog, and dialogBtn1 agrees so that the SMS
		// choice is kept.
		a.findViewById(R.id.rb_email_sms).performClick();
		Dialog privacy = ShadowDialog.getLatestDialog();
		privacy.findViewById(R.id.dialogBtn1).performClick();
		a.findViewById(R.id.ab_icon_3).performClick();
		waitFor(() -> a.findViewById(R.id.ab_icon_3).getVisibility() == View.GONE);
		assertTrue(usageTypes(JONAS, "EMail").contains("IntentCreatedUpdatedCancelled"));
		assertTrue(usageTypes(JONAS, "EMail").contains("RideCreatedUpdatedCancelled"));
		assertTrue(usageTypes(JONAS, "SMS").contains("RideCreatedUpdatedCancelled"));

		// The second round unticks intent updates and switches to SMS only. Email loses both usage
		// types, SMS keeps ride updates, and a reloaded screen shows the same choices.
		a.findViewById(R.id.cb_intent_updates).performClick();
		a.findViewById(R.id.rb_sms).performClick();
		a.findViewById(R.id.ab_icon_3).performClick();
		waitFor(() -> a.findViewById(R.id.ab_icon_3).getVisibility() == View.GONE);
		assertFalse(usageTypes(JONAS, "EMail").contains("IntentCreatedUpdatedCancelled"));
		assertFalse(usageTypes(JONAS, "EMail").contains("RideCreatedUpdatedCancelled"));
		assertTrue(usageTypes(JONAS, "SMS").contains("RideCreatedUpdatedCancelled"));
		AppGlobal._contentProvider.loadModel(null, null, true);
		SettingsNotificationsActivity b = start(SettingsNotificationsActivity.class, intent(SettingsNotificationsActivity.class));
		assertTrue(checked(b, R.id.rb_sms) && !checked(b, R.id.cb_intent_updates));
	}

	@Test
	public void notificationSmsChoiceDisagreedFallsBackToEmail() throws Exception {
		login(JONAS);
		SettingsNotificationsActivity a = start(SettingsNotificationsActivity.class, intent(SettingsNotificationsActivity.class));
		a.findViewById(R.id.rb_sms).performClick();
		// dialogBtn2 declines, so the choice falls back to email and the text message acceptance
		// stays false.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogBtn2).performClick();
		assertTrue(checked(a, R.id.rb_email));
		assertFalse(TwoGoPreferences.getPricacyStatementTextMessagesAccepted());
	}

	@Test
	public void localNotificationChoicesAndReminderRescheduleAlarms() throws Exception {
		// A ride one day ahead leaving at 07:30, which the reminder alarms below are timed
		// against.
		JsonObject ride = new JsonObject();
		for (String[] kv : new String[][] {{"dayOffset", "1"}, {"departure", "07:30"}, {"arrival", "08:30"}, {"from", "HOME"}, {"to", "WORK"}, {"role", "Passenger"}}) {
			ride.addProperty(kv[0], kv[1]);
		}
		backend.addRide(ANNA, ride);
		login(JONAS);
		SettingsNotificationsActivity a = start(SettingsNotificationsActivity.class, intent(SettingsNotificationsActivity.class));
		// Each local notification toggle must flip on click, whatever state it starts in.
		for (int id : new int[] {R.id.unlock_on_notification, R.id.text_on_notification, R.id.sound_on_notification, R.id.vibrate_on_notification, R.id.lights_on_notification}) {
			boolean was = checked(a, id);
			a.findViewById(id).performClick();
			assertEquals(!was, checked(a, id));
		}
		// Spinner position 6 is stored as 60 minutes, which puts the first ride alarm 60 minutes
		// before the 07:30 departure: 06:30 tomorrow in local time.
		AlarmManager alarms = a.getSystemService(AlarmManager.class);
		((Spinner) a.findViewById(R.id.matched_rides_reminder)).setSelection(6);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(60, TwoGoPreferences.getReminderMinutes());
		long first = firstAlarm(alarms);
		assertEquals(LocalDate.now().plusDays(1).atTime(6, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), first);
		((Spinner) a.findViewById(R.id.matched_rides_reminder)).setSelection(4);
		// Position 4 moves that alarm 45 minutes later, to 07:15, which is 2,700,000 ms after the
		// first.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(45 * 60000L, firstAlarm(alarms) - first);
		((Spinner) a.findViewById(R.id.matched_rides_reminder)).setSelection(0);
		// Position 0 leaves no ride alarm, so firstAlarm gives -1, and a new screen shows position
		// 0 again.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, firstAlarm(alarms));
		SettingsNotificationsActivity b = start(SettingsNotificationsActivity.class, intent(SettingsNotificationsActivity.class));
		assertEquals(0, ((Spinner) b.findViewById(R.id.matched_rides_reminder)).getSelectedItemPosition());
		assertEquals(TwoGoPreferences.getSoundOnNotification(), checked(b, R.id.sound_on_notification));
	}

	@Test
	public void profileNamesGenderUnitsAndSiteAreSaved() throws Exception {
		login(ANNA);
		SettingsProfileActivity a = start(SettingsProfileActivity.class, intent(SettingsProfileActivity.class));
		((EditText) a.findViewById(R.id.profile_first)).setText("Annika");
		((EditText) a.findViewById(R.id.profile_nick)).setText("Ani");
		((Spinner) a.findViewById(R.id.profile_gender)).setSelection(0);
		((Spinner) a.findViewById(R.id.profile_distance_unit)).setSelection(1);
		Spinner site = a.findViewById(R.id.profile_site);
		// Flips the site between positions 0 and 1 whatever it was, so a site change is always
		// sent; the wait then checks the expected site name.
		site.setSelection(site.getSelectedItemPosition() == 0 ? 1 : 0);
		a.findViewById(R.id.ab_icon_3).performClick();
		waitFor(() -> "Mannheim".equals(user(ANNA).getAsJsonObject("site").get("name").getAsString()));
		JsonObject u = user(ANNA);
		assertEquals("Annika", u.get("firstName").getAsString());
		assertEquals("Ani", u.get("nickName").getAsString());
		// Gender position 0 is sent as Unspecified and distance unit position 1 as en_US, and the
		// local user's first name is updated too.
		assertEquals("Unspecified", u.get("gender").getAsString());
		assertEquals("en_US", u.get("unitOfLengthLocale").getAsString());
		assertEquals("Annika", AppGlobal._contentProvider.getUser().firstName);
	}

	@Test
	public void profileEmptyFirstNameIsShakenAndNotSent() throws Exception {
		login(ANNA);
		SettingsProfileActivity a = start(SettingsProfileActivity.class, intent(SettingsProfileActivity.class));
		((EditText) a.findViewById(R.id.profile_first)).setText("");
		((EditText) a.findViewById(R.id.profile_last)).setText("Becker-Marx");
		// With an empty first name, saving starts an animation on that field and keeps the save
		// icon visible. After 300 ms the backend still holds the old last name, so nothing was
		// sent.
		a.findViewById(R.id.ab_icon_3).performClick();
		assertNotNull(a.findViewById(R.id.profile_first).getAnimation());
		assertEquals(View.VISIBLE, a.findViewById(R.id.ab_icon_3).getVisibility());
		Thread.sleep(300);
		assertEquals("Becker", user(ANNA).get("lastName").getAsString());
	}

	@Test
	public void profilePhoneNumberIsVerifiedWithPinAndWrongPinRefused() throws Exception {
		login(ANNA);
		SettingsProfileActivity a = start(SettingsProfileActivity.class, intent(SettingsProfileActivity.class));
		// The verify button stays hidden until the user has an unverified phone number.
		assertEquals(View.GONE, a.findViewById(R.id.btn_verify).getVisibility());
		((EditText) a.findViewById(R.id.profile_phone)).setText("+4915199988877");
		a.findViewById(R.id.ab_icon_3).performClick();
		waitFor(() -> a.findViewById(R.id.btn_verify).getVisibility() == View.VISIBLE);
		assertEquals("+4915199988877", contact(ANNA, "SMS").get("detail").getAsString());
		assertFalse(contact(ANNA, "SMS").get("verified").getAsBoolean());
		// The PIN from saving the number. The wait after tapping verify needs a different PIN,
		// which shows that a new one was requested.
		String firstPin = backend.lastPin();

		a.findViewById(R.id.btn_verify).performClick();
		waitFor(() -> !firstPin.equals(backend.lastPin()) && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		// Chooses a PIN that cannot match the real one: 0000, or 1111 when 0000 is the real one.
		String wrong = backend.lastPin().equals("0000") ? "1111" : "0000";
		((EditText) d.findViewById(R.id.dialogEditText)).setText(wrong);
		d.findViewById(R.id.dialogBtn1).performClick();
		ShadowActivity sa = shadowOf(a);
		waitFor(() -> sa.peekNextStartedActivity() != null);
		// A wrong PIN shows the verification-failed alert and leaves verified false.
		assertEquals(a.getString(R.string.alert_msg_verification_failed), sa.getNextStartedActivity().getStringExtra(AlertActivity.EXTRA_ALERT_MSG));
		assertFalse(contact(ANNA, "SMS").get("verified").getAsBoolean());

		a.findViewById(R.id.btn_verify).performClick();
		// Waits for a new dialog object, not the first one, before the right PIN is typed.
		waitFor(() -> ShadowDialog.getLatestDialog() != d && ShadowDialog.getLatestDialog().isShowing());
		Dialog d2 = ShadowDialog.getLatestDialog();
		((EditText) d2.findViewById(R.id.dialogEditText)).setText(backend.lastPin());
		d2.findViewById(R.id.dialogBtn1).performClick();
		waitFor(() -> contact(ANNA, "SMS").get("verified").getAsBoolean());
		waitFor(() -> a.findViewById(R.id.btn_verify).getVisibility() == View.GONE);
	}

	@Test
	public void profilePhoneNumberIsCreatedWhenUserHasNoneAndInvalidOneRefused() throws Exception {
		login(ANNA);
		// Removes the SMS contact and the phone from the local user, so saving has to create a
		// contact rather than update one.
		AppGlobal._contentProvider.getUser().contacts.remove(AppGlobal._contentProvider.getUser().getContactSMS());
		AppGlobal._contentProvider.getUser().phone = null;
		SettingsProfileActivity a = start(SettingsProfileActivity.class, intent(SettingsProfileActivity.class));
		((EditText) a.findViewById(R.id.profile_phone)).setText("+4915177766655");
		a.findViewById(R.id.ab_icon_3).performClick();
		waitFor(() -> a.findViewById(R.id.btn_verify).getVisibility() == View.VISIBLE);
		assertEquals("+4915177766655", contact(ANNA, "SMS").get("detail").getAsString());
		assertNotNull(AppGlobal._contentProvider.getUser().getContactSMS());
		assertEquals("+4915177766655", AppGlobal._contentProvider.getUser().phone);
		String pin = backend.lastPin();
		a.findViewById(R.id.btn_verify).performClick();
		waitFor(() -> !pin.equals(backend.lastPin()) && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

		SettingsProfileActivity b = start(SettingsProfileActivity.class, intent(SettingsProfileActivity.class));
		((EditText) b.findViewById(R.id.profile_phone)).setText("call me");
		// Text that is not a phone number shows the invalid-phone alert with that text filled in.
		// The screen finishes and the stored number does not change.
		b.findViewById(R.id.ab_icon_3).performClick();
		assertEquals(String.format(b.getString(R.string.alert_msg_phone_invalid), "call me"),
				shadowOf(b).getNextStartedActivity().getStringExtra(AlertActivity.EXTRA_ALERT_MSG));
		assertTrue(b.isFinishing());
		assertEquals("+4915177766655", contact(ANNA, "SMS").get("detail").getAsString());
	}

	@Test
	public void profilePhotoIsUploadedAndDeleted() throws Exception {
		login(ANNA);
		SettingsProfileActivity a = start(SettingsProfileActivity.class, intent(SettingsProfileActivity.class));
		// The user already has an imageURL. The test waits for the backend to serve content there
		// after the upload, and for that to stop once the photo is removed.
		String url = user(ANNA).get("imageURL").getAsString();
		pickPhoto(a, R.id.profile_img);
		// Confirms the dialog that follows the photo pick before saving.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogBtn1).performClick();
		a.findViewById(R.id.ab_icon_3).performClick();
		waitFor(() -> backendHasImage(url));

		AppGlobal._contentProvider.loadModel(null, null, true);
		SettingsProfileActivity b = start(SettingsProfileActivity.class, intent(SettingsProfileActivity.class));
		b.findViewById(R.id.profile_img).performClick();
		// Item 2 of the picture menu removes the photo, while item 1 takes one, as pickPhoto does.
		chooseItem(2);
		b.findViewById(R.id.ab_icon_3).performClick();
		waitFor(() -> !backendHasImage(url));
	}

	@Test
	public void carIsAddedEditedMadeDefaultGivenPhotoAndDeleted() throws Exception {
		login(ANNA);
		SettingsCarsActivity list = start(SettingsCarsActivity.class, intent(SettingsCarsActivity.class));
		// With no cars, the list screen opens the add screen by itself, so next(list) returns it.
		SettingsCarOptionsActivity add = (SettingsCarOptionsActivity) next(list);
		((EditText) add.findViewById(R.id.car_description)).setText("Red hatchback");
		((EditText) add.findViewById(R.id.car_license)).setText("HD-AB 101");
		add.findViewById(R.id.ab_icon_4).performClick();
		waitFor(add::isFinishing);
		assertEquals("HD-AB 101", car(ANNA, 0).get("plate").getAsString());
		// The first car added becomes the default car.
		assertTrue(car(ANNA, 0).get("defaultCar").getAsBoolean());

		list.findViewById(R.id.ab_icon_3).performClick();
		SettingsCarOptionsActivity second = (SettingsCarOptionsActivity) next(list);
		assertFalse(checked(second, R.id.cb_default_car));
		((EditText) second.findViewById(R.id.car_description)).setText("Grey van");
		((EditText) second.findViewById(R.id.car_license)).setText("HD-CD 202");
		second.findViewById(R.id.ab_icon_4).performClick();
		waitFor(second::isFinishing);
		assertEquals(2, backend.user(ANNA).getAsJsonArray("cars").size());

		shadowOf(Looper.getMainLooper()).idle();
		// Idles so the list reloads, then finds the van by its text, since row order is not
		// asserted.
		ListView lv = refreshedList(list);
		assertEquals(2, lv.getAdapter().getCount());
		int van = rowOf(lv, "Grey van");
		lv.performItemClick(lv.getAdapter().getView(van, null, lv), van, van);
		SettingsCarOptionsActivity edit = (SettingsCarOptionsActivity) next(list);
		assertEquals("HD-CD 202", ((EditText) edit.findViewById(R.id.car_license)).getText().toString());
		((EditText) edit.findViewById(R.id.car_description)).setText("Grey minibus");
		// Ticking default on the second car takes it away from the first, and the added photo must
		// be served at the car's imageURL.
		edit.findViewById(R.id.cb_default_car).performClick();
		pickPhoto(edit, R.id.car_img);
		edit.findViewById(R.id.ab_icon_4).performClick();
		waitFor(edit::isFinishing);
		JsonObject minibus = car(ANNA, 1);
		assertEquals("Grey minibus", minibus.get("description").getAsString());
		assertTrue(minibus.get("defaultCar").getAsBoolean());
		assertFalse(car(ANNA, 0).get("defaultCar").getAsBoolean());
		assertNotNull(minibus.get("imageURL"));
		assertTrue(backendHasImage(minibus.get("imageURL").getAsString()));

		AppGlobal._contentProvider.loadModel(null, null, true);
		// carIntent opens the car by id with closeOnSave, so saving finishes the screen, which the
		// waits rely on.
		SettingsCarOptionsActivity photo = start(SettingsCarOptionsActivity.class, carIntent(minibus.get("id").getAsLong()));
		photo.findViewById(R.id.car_img).performClick();
		chooseItem(2);
		photo.findViewById(R.id.ab_icon_4).performClick();
		waitFor(photo::isFinishing);
		// Removing the photo drops imageURL from the car JSON.
		assertEquals(null, car(ANNA, 1).get("imageURL"));

		SettingsCarOptionsActivity del = start(SettingsCarOptionsActivity.class, carIntent(minibus.get("id").getAsLong()));
		// ab_icon_3 deletes the car once the dialog is confirmed, leaving one car in the backend
		// and in the list.
		del.findViewById(R.id.ab_icon_3).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogBtn1).performClick();
		waitFor(del::isFinishing);
		assertEquals(1, backend.user(ANNA).getAsJsonArray("cars").size());
		assertEquals(1, refreshedList(list).getAdapter().getCount());
	}

	@Test
	public void carWithDuplicateLicencePlateShowsMessage() throws Exception {
		login(JONAS);
		SettingsCarsActivity list = start(SettingsCarsActivity.class, intent(SettingsCarsActivity.class));
		assertEquals(1, refreshedList(list).getAdapter().getCount());
		list.findViewById(R.id.ab_icon_3).performClick();
		SettingsCarOptionsActivity add = (SettingsCarOptionsActivity) next(list);
		((EditText) add.findViewById(R.id.car_description)).setText("Second car");
		((EditText) add.findViewById(R.id.car_license)).setText("hd-jw 402");
		// The plate is typed in lower case and is still refused as a duplicate of the user's one
		// car. The alert shows the plate as typed, the screen stays open, and no car is added.
		add.findViewById(R.id.ab_icon_4).performClick();
		ShadowActivity sa = shadowOf(add);
		waitFor(() -> sa.peekNextStartedActivity() != null);
		assertEquals(String.format(add.getString(R.string.alert_msg_car_licenseplate_already_used), "hd-jw 402"),
				sa.getNextStartedActivity().getStringExtra(AlertActivity.EXTRA_ALERT_MSG));
		assertFalse(add.isFinishing());
		assertEquals(1, backend.user(JONAS).getAsJsonArray("cars").size());
	}

	@Test
	public void userIsBlockedByNameAndUnblocked() throws Exception {
		login(ANNA);
		SettingsBlacklistActivity a = start(SettingsBlacklistActivity.class, intent(SettingsBlacklistActivity.class));
		// block types first and last name into the dialog and confirms it.
		block(a, "Jonas", "Weber");
		waitFor(() -> rows(a) == 1);
		assertEquals("Weber", backend.user(ANNA).getAsJsonArray("blacklist").get(0).getAsJsonObject().get("lastName").getAsString());
		ListView lv = a.findViewById(android.R.id.list);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("Jonas Weber", ((TextView) row.findViewById(R.id.item_text2)).getText().toString());
		// Clicking the row unblocks the user, and both the list and the backend drop to 0.
		row.performClick();
		waitFor(() -> rows(a) == 0);
		assertEquals(0, backend.user(ANNA).getAsJsonArray("blacklist").size());
	}

	@Test
	public void blockingSameUserTwiceShowsMessageAndReloadsList() throws Exception {
		login(ANNA);
		SettingsBlacklistActivity a = start(SettingsBlacklistActivity.class, intent(SettingsBlacklistActivity.class));
		block(a, "Jonas", "Weber");
		waitFor(() -> rows(a) == 1);
		// With the local list cleared, blocking the same name in lower case is still refused. The
		// alert shows the names as typed, the local list comes back to one entry, and the backend
		// keeps one.
		AppGlobal._contentProvider.getModel().blacklist.clear();
		block(a, "jonas", "weber");
		ShadowActivity sa = shadowOf(a);
		waitFor(() -> sa.peekNextStartedActivity() != null);
		assertEquals(String.format(a.getString(R.string.alert_msg_user_already_blocked), "jonas", "weber"),
				sa.getNextStartedActivity().getStringExtra(AlertActivity.EXTRA_ALERT_MSG));
		waitFor(() -> AppGlobal._contentProvider.getModel().blacklist.size() == 1);
		assertEquals(1, backend.user(ANNA).getAsJsonArray("blacklist").size());
	}

	/**
	 * Earliest trigger time among scheduled alarms whose PendingIntent carries RIDE_INTENT_ID, so
	 * other alarms are ignored; gives -1 when there are none.
	 */
	private static long firstAlarm(AlarmManager alarms) {
		return shadowOf(alarms).getScheduledAlarms().stream().filter(x -> shadowOf(x.operation).getSavedIntent().hasExtra("RIDE_INTENT_ID"))
				.mapToLong(x -> x.triggerAtTime).min().orElse(-1);
	}

	/**
	 * Unlike the day view helper in RideJobsTest, this one counts a list without an adapter as 0
	 * rows.
	 */
	private static int rows(Activity a) {
		Adapter adapter = ((ListView) a.findViewById(android.R.id.list)).getAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}

	private static void block(SettingsBlacklistActivity a, String first, String last) {
		a.findViewById(R.id.ab_icon_3).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.dialogEditText)).setText(first);
		((EditText) d.findViewById(R.id.dialogEditText2)).setText(last);
		d.findViewById(R.id.dialogBtn1).performClick();
	}

	/** Taps the picture and takes a photo: the camera and crop apps answer with a file. */
	private static void pickPhoto(Activity a, int imageView) throws Exception {
		// Grants camera and storage up front, so code that checks these permissions finds them
		// granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		a.findViewById(imageView).performClick();
		chooseItem(1);
		ShadowActivity sa = shadowOf(a);
		Intent camera = sa.getNextStartedActivity();
		// The camera answer is read from original.png and the crop answer from cropped.png, both
		// in a TwoGo folder on external storage. Each file is written before the matching result
		// arrives, and both results carry empty intents.
		File dir = new File(Environment.getExternalStorageDirectory(), "TwoGo");
		writePng(new File(dir, "original.png"));
		sa.receiveResult(camera, Activity.RESULT_OK, new Intent());
		Intent crop = sa.getNextStartedActivity();
		// The camera result must lead to a crop request.
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		writePng(new File(dir, "cropped.png"));
		sa.receiveResult(crop, Activity.RESULT_OK, new Intent());
	}

	/**
	 * Clicks the item at that position in the latest dialog's list, building its row view for the
	 * click.
	 */
	private static void chooseItem(int position) {
		AbsListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialogList);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/**
	 * Writes a 64 by 64 single-color PNG, creating the folder first. PNG is lossless, so the
	 * quality of 100 has no effect.
	 */
	private static void writePng(File file) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF3366CC);
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * True when a GET on the URL answers 200 with a non-empty body. The connection is disconnected
	 * in the finally block, and any exception is rethrown as IllegalStateException.
	 */
	private static boolean backendHasImage(String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestProperty("Connection", "close"); // no keep-alive thread left behind
			try (InputStream in = c.getInputStream()) {
				return c.getResponseCode() == 200 && in.readAllBytes().length > 0;
			} finally {
				c.disconnect();
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Idles first so that pending list updates land before the ListView is read.
	 */
	private static ListView refreshedList(SettingsCarsActivity list) {
		shadowOf(Looper.getMainLooper()).idle();
		return list.findViewById(R.id.lv_car_list);
	}

	/**
	 * Index of the first row whose description contains text, building each row's view to read it;
	 * throws AssertionError when no row matches.
	 */
	private static int rowOf(ListView lv, String text) {
		Adapter ad = lv.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			if (((TextView) ad.getView(i, null, lv).findViewById(R.id.tv_item_car_description)).getText().toString().contains(text)) {
				return i;
			}
		}
		throw new AssertionError("no row " + text);
	}

	private static Intent intent(Class<? extends Activity> type) {
		return ActivityHelper.createIntent(RuntimeEnvironment.getApplication(), type);
	}

	/**
	 * closeOnSave and userCarId open the car options on an existing car, which then finishes after
	 * saving.
	 */
	private static Intent carIntent(long carId) {
		Intent i = intent(SettingsCarOptionsActivity.class);
		i.putExtra("closeOnSave", true);
		i.putExtra("userCarId", carId);
		return i;
	}

	private static boolean checked(Activity a, int id) {
		return ((CompoundButton) a.findViewById(id)).isChecked();
	}

	private static JsonObject prefs(String user) {
		return backend.user(user).getAsJsonObject("preferences");
	}

	private static JsonObject user(String user) {
		return backend.user(user).getAsJsonObject("user");
	}

	private static JsonObject car(String user, int i) {
		return backend.user(user).getAsJsonArray("cars").get(i).getAsJsonObject();
	}

	/**
	 * First contact of the given type, such as "SMS" or "EMail", or null when there is none.
	 */
	private static JsonObject contact(String user, String type) {
		for (JsonElement e : user(user).getAsJsonArray("contacts")) {
			if (type.equals(e.getAsJsonObject().get("type").getAsString())) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/**
	 * The usage types as JSON text, so callers can check them with contains, for example for
	 * "RideCreatedUpdatedCancelled".
	 */
	private static String usageTypes(String user, String type) {
		return contact(user, type).getAsJsonArray("usageTypes").toString();
	}
}
