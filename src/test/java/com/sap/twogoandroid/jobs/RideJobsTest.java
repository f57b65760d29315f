/*
 * Drives the ride screens end to end under Robolectric and checks both the screens and the JSON
 * that backend holds for each user. Each test logs a user in through dayView, then works the list,
 * the edit form, the detail screens, dialogs or the chat wizard. The tap helpers idle the main
 * looper after each click so that posted work runs before the next check. Form and detail results
 * are handed back to the day view by hand with receiveResult. The static dayController is set by
 * dayView and driven through pause, stop, restart and resume by the chat wizard test.
 */
package com.sap.twogoandroid.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.sap.twogoandroid.AppTest;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.ActivityHelper;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.activities.DayViewActivity;
import com.sap.twogoandroid.activities.EditIntentActivity;
import com.sap.twogoandroid.activities.SettingsActivity;
import com.sap.twogoandroid.misc.TwoGoPreferences;
import com.sap.twogoandroid.widget.TwoGoButtonBar;
import com.sap.twogoandroid.widget.TwoGoDialog;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Registers the nested shadow so that every test in this class uses it for
 * Activity.showDialog(int, Bundle).
 */
@Config(shadows = RideJobsTest.ShadowDialogArgsActivity.class)
public class RideJobsTest extends AppTest {

	/**
	 * Controller for the day view built by the latest dayView call. It is static so a test can
	 * drive that activity's lifecycle after the helper returns, and each call replaces it.
	 */
	private static org.robolectric.android.controller.ActivityController<DayViewActivity> dayController;

	/**
	 * Logs the user in, then opens the day view on the rides button bar entry as if it came from
	 * login, running it through setup. It returns once the list has rows or the content provider
	 * has a model, so a user with no rides still gets past the wait.
	 */
	private static DayViewActivity dayView(String user) throws Exception {
		login(user);
		Intent intent = ActivityHelper.createIntent(RuntimeEnvironment.getApplication(), DayViewActivity.class);
		intent.putExtra("EXTRA_ACTIVE_BUTTONBAR_ENTRY", TwoGoButtonBar.Entry.RIDES);
		intent.putExtra("fromLogin", true);
		dayController = org.robolectric.Robolectric.buildActivity(DayViewActivity.class, intent).setup();
		DayViewActivity a = dayController.get();
		waitFor(() -> rows(a) > 0 || AppGlobal._contentProvider.getModel() != null);
		return a;
	}

	/**
	 * Counts the adapter's rows, not the visible children, so the list must already have an
	 * adapter.
	 */
	private static int rows(DayViewActivity a) {
		return ((ListView) a.findViewById(android.R.id.list)).getAdapter().getCount();
	}

	/**
	 * Joins the text of every TextView under v in depth-first order, each followed by a bar. For
	 * example, a row holding HOME and WORK gives "HOME|WORK|"; answer relies on that trailing bar
	 * to match the last chat question.
	 */
	private static String texts(View v) {
		StringBuilder b = new StringBuilder();
		collect(v, b);
		return b.toString();
	}

	private static void collect(View v, StringBuilder b) {
		if (v instanceof TextView) b.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
	}

	/**
	 * Clicks the view, then idles the main looper so that whatever the click posts, such as a
	 * started activity or a shown dialog, exists before the caller looks for it.
	 */
	private static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * The user's intents array in the backend JSON. The tests rely on its size and order: the user
	 * starts with 2 intents, and new ones appear from index 2 on.
	 */
	private static JsonArray intents(String user) {
		return backend.user(user).getAsJsonArray("intents");
	}

	/**
	 * Turns the chat wizard off first so that the add button opens the edit form and not the chat;
	 * next(day) must then yield that form, hence the cast.
	 */
	private static EditIntentActivity createForm(DayViewActivity day) throws Exception {
		TwoGoPreferences.setUseChatWizard(false);
		tap(day, TwoGoButtonBar.Entry.ADD.id);
		return (EditIntentActivity) next(day);
	}

	/**
	 * Opens the date picker from the view, sets the given day and confirms it. Calendar.MONTH is
	 * zero-based, as updateDate expects, so it is passed unchanged. The dialog is returned so
	 * callers can inspect its picker limits.
	 */
	private static DatePickerDialog pickDate(Activity a, int id, Calendar day) {
		tap(a, id);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return d;
	}

	/**
	 * Same flow for a time picker, with hour in 0 to 23, so 16 and 0 means 4 pm.
	 */
	private static void pickTime(Activity a, int id, int hour, int minute) {
		tap(a, id);
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(hour, minute);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * The current moment plus the given days. The time of day is kept and months roll over, so 3
	 * days after the 30th lands in the next month.
	 */
	private static Calendar inDays(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return c;
	}

	/**
	 * Adds a ride for JONAS from HOME at 07:00 to WORK at 08:00, dayOffset days from today, in the
	 * driver role. The tests use it to give a sync something new to load.
	 */
	private static void addRide(int dayOffset) {
		backend.addRide(JONAS, com.google.gson.JsonParser.parseString(
				"{\"from\":\"HOME\",\"to\":\"WORK\",\"dayOffset\":" + dayOffset + ",\"departure\":\"07:00\",\"arrival\":\"08:00\",\"role\":\"Driver\"}").getAsJsonObject());
	}

	/**
	 * The terms-of-use id on the user's account in the backend JSON. Tests read it before and
	 * after acceptance to see that it changed.
	 */
	private static com.google.gson.JsonElement touAccepted(String user) {
		return backend.user(user).getAsJsonObject("user").getAsJsonObject("account").get("termsOfUseId");
	}

	/**
	 * Finds a TwoGoDialog that is showing among all dialogs shown so far. The one-element array
	 * lets the lambda keep what it found, and if several are showing, the last one in the list
	 * wins.
	 */
	private static TwoGoDialog shownDialog() {
		TwoGoDialog[] d = {null};
		waitFor(() -> {
			for (Dialog x : ShadowDialog.getShownDialogs()) if (x instanceof TwoGoDialog && x.isShowing()) d[0] = (TwoGoDialog) x;
			return d[0] != null;
		});
		return d[0];
	}

	/**
	 * Dialog version of tap: clicks a view inside the dialog, then idles the main looper.
	 */
	private static void tap(Dialog d, int id) {
		d.findViewById(id).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Robolectric's showDialog(id, args) calls onCreateDialog(id) and drops args; Android calls onCreateDialog(id, args) and onPrepareDialog(id, dialog, args). */
	@Implements(Activity.class)
	public static class ShadowDialogArgsActivity extends ShadowActivity {
		/**
		 * Uses the parent shadow's own dialogForId map, read by reflection, so each id's dialog is
		 * created once through onCreateDialog(id, args) and then reused. The dialog is prepared
		 * with the current args on every call before the parent showDialog shows it. When
		 * onCreateDialog returns null, nothing is stored and false is returned.
		 */
		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// Putting the new dialog into this map before calling super lets the parent method
			// find it already there.
			java.util.Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
			if (!dialogs.containsKey(id)) {
				Dialog d = ReflectionHelpers.callInstanceMethod(realActivity, "onCreateDialog", ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
				if (d == null) return false;
				dialogs.put(id, d);
			}
			// Runs on every show, not just the first, so a reused dialog also receives the new
			// args.
			ReflectionHelpers.callInstanceMethod(realActivity, "onPrepareDialog", ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialogs.get(id)), ClassParameter.from(Bundle.class, args));
			return super.showDialog(id, args);
		}
	}

	/**
	 * Runs before each test and grants fine location, so code that checks that permission finds it
	 * granted.
	 */
	@org.junit.Before
	public void grantLocation() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/**
	 * Clicks the ride container of the row at that position and returns the activity it starts,
	 * which in these tests is the details screen. getChildAt counts only on-screen children, so
	 * the row must be visible.
	 */
	private static Activity openRow(DayViewActivity a, int row) throws Exception {
		ListView lv = a.findViewById(android.R.id.list);
		lv.getChildAt(row).findViewById(R.id.row_container_ride_intent).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return next(a);
	}

	/**
	 * Waits for the form to finish, then passes its result code and data to the day view as the
	 * answer to the request the day view started. getNextStartedActivityForResult consumes that
	 * request, so it must be the day view's next pending one.
	 */
	private static void finishForm(DayViewActivity a, EditIntentActivity form) {
		waitFor(form::isFinishing);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static void save(EditIntentActivity form) {
		tap(form, EditIntentActivity.SAVE.id);
	}

	@Test
	public void dayViewListsRidesSyncReloadsAndSettingsOpens() throws Exception {
		// Adds a ride for ANNA one day ahead, leaving at 07:30 in the passenger role, before JONAS
		// opens the day view.
		backend.addRide(ANNA, com.google.gson.JsonParser.parseString("{\"from\":\"HOME\",\"to\":\"WORK\",\"dayOffset\":1,\"departure\":\"07:30\",\"arrival\":\"08:30\",\"role\":\"Passenger\"}").getAsJsonObject());
		DayViewActivity a = dayView(JONAS);
		// The list must show both rows before its texts are checked for WORK and for markup.
		waitFor(() -> rows(a) == 2);
		assertTrue(texts(a.findViewById(android.R.id.list)).contains("WORK"));
		assertNoMarkup(texts(a.findViewById(android.R.id.list)));
		// Drains every activity started so far, so the null check below sees only what the
		// connectivity broadcast starts.
		while (shadowOf(a).getNextStartedActivity() != null) {
		}
		// A connectivity change sent with the network-state permission must not open any screen.
		a.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION), android.Manifest.permission.ACCESS_NETWORK_STATE);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(a).getNextStartedActivity());
		// A ride two days out makes the manual sync add a row, taking the list from 2 to 3.
		addRide(2);
		tap(a, DayViewActivity.SYNCHRONIZE.id);
		waitFor(() -> rows(a) == 3);
		tap(a, DayViewActivity.SETTINGS.id);
		assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void createRoundTripThroughFormStoresBothLegsAndListsThem() throws Exception {
		DayViewActivity a = dayView(JONAS);
		EditIntentActivity form = createForm(a);
		// the white date and time texts sit on a background that the form tints
		assertNotNull(form.findViewById(R.id.adv_leg1_leave_after_date).getBackground());
		// Only the date is changed. The form defaults to a round trip, as the other tests untick
		// adv_roundtrip to get a single ride, so saving stores two intents and the count goes from
		// 2 to 4.
		pickDate(form, R.id.adv_leg1_leave_after_date, inDays(3));
		save(form);
		waitFor(() -> intents(JONAS).size() == 4);
		// The two new legs, at indexes 2 and 3, must carry the same sequenceId.
		assertEquals(intents(JONAS).get(2).getAsJsonObject().get("sequenceId"), intents(JONAS).get(3).getAsJsonObject().get("sequenceId"));
		// Once the form's result reaches the day view, the list also grows to 4.
		finishForm(a, form);
		waitFor(() -> rows(a) == 4);
	}

	@Test
	public void createSingleRideAndEditSendsUpdate() throws Exception {
		DayViewActivity a = dayView(JONAS);
		EditIntentActivity form = createForm(a);
		// Unticking the round trip saves one intent, taking the count from 2 to 3, and that intent
		// has no sequenceId.
		tap(form, R.id.adv_roundtrip);
		pickDate(form, R.id.adv_leg1_leave_after_date, inDays(3));
		pickTime(form, R.id.adv_leg1_leave_after_time, 16, 0);
		save(form);
		waitFor(() -> intents(JONAS).size() == 3);
		assertFalse(intents(JONAS).get(2).getAsJsonObject().has("sequenceId"));
		finishForm(a, form);
		waitFor(() -> rows(a) == 3);
		// The new ride shows at row 2 and is opened for editing.
		Activity details = openRow(a, 2);
		tap(details, com.sap.twogoandroid.activities.IntentDetailsActivity.EDIT.id);
		// The edit intent the details screen started is launched by hand, since Robolectric does
		// not start activities on its own.
		Intent edit = shadowOf(details).getNextStartedActivity();
		EditIntentActivity form2 = start(EditIntentActivity.class, edit);
		pickTime(form2, R.id.adv_leg1_leave_after_time, 15, 0);
		save(form2);
		// Only the T15:00 part of earliestDeparture is checked, so the date and any zone suffix in
		// the string do not matter.
		waitFor(() -> intents(JONAS).get(2).getAsJsonObject().get("earliestDeparture").getAsString().contains("T15:00"));
	}

	@Test
	public void createWeeklyRideStoresRecurrence() throws Exception {
		DayViewActivity a = dayView(JONAS);
		EditIntentActivity form = createForm(a);
		tap(form, R.id.adv_roundtrip);
		pickDate(form, R.id.adv_leg1_leave_after_date, inDays(3));
		// Ticking repeat makes saving store one recurrence whose rrule starts with
		// FREQ=WEEKLY;BYDAY=. The weekday after it is not checked.
		tap(form, R.id.repeat);
		save(form);
		waitFor(() -> backend.user(JONAS).getAsJsonArray("recurrences").size() == 1);
		assertTrue(backend.user(JONAS).getAsJsonArray("recurrences").get(0).getAsJsonObject().get("rrule").getAsString().startsWith("FREQ=WEEKLY;BYDAY="));
		finishForm(a, form);
		// Checks only that at least one row was added to the 2 already there.
		waitFor(() -> rows(a) > 2);
	}

	@Test
	public void arrivalEqualToDepartureShowsMappedConstraintMessage() throws Exception {
		DayViewActivity a = dayView(JONAS);
		EditIntentActivity form = createForm(a);
		tap(form, R.id.adv_roundtrip);
		pickDate(form, R.id.adv_leg1_leave_after_date, inDays(3));
		// Departure and arrival both at 08:00 must be refused. The message comes through a started
		// alert activity whose ALERT_MSG extra holds the mapped string, and no intent is stored,
		// so the count stays 2.
		pickTime(form, R.id.adv_leg1_leave_after_time, 8, 0);
		pickTime(form, R.id.adv_leg1_arrive_before_time, 8, 0);
		save(form);
		waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
		assertEquals(form.getString(R.string.alert_msg_route_time_departure_after_arrival), shadowOf(form).getNextStartedActivity().getStringExtra("ALERT_MSG"));
		assertEquals(2, intents(JONAS).size());
	}

	@Test
	public void newTermsOfUseShowDialogAndAcceptSendsAcceptance() throws Exception {
		DayViewActivity a = dayView(JONAS);
		// Publishing new terms before the sync makes the sync show the terms dialog. The old
		// termsOfUseId is read first so it can be compared afterwards.
		backend.publishTermsOfUse("Cost sharing rules changed");
		com.google.gson.JsonElement accepted = touAccepted(JONAS);
		addRide(2);
		tap(a, DayViewActivity.SYNCHRONIZE.id);
		TwoGoDialog d = shownDialog();
		assertEquals(a.getString(R.string.dialog_title_terms_of_use), ((TextView) d.findViewById(R.id.dialogTitle)).getText().toString());
		// dialogBtn2 accepts the terms. The test then waits for the provider to clear newTOU and
		// checks that the backend id changed.
		tap(d, R.id.dialogBtn2);
		waitFor(() -> AppGlobal._contentProvider.newTOU == null);
		assertNotEquals(accepted, touAccepted(JONAS));
		// The sync still loads the ride added above, so the model's intents reach 3.
		waitFor(() -> AppGlobal._contentProvider.getModel().intents.size() == 3);
	}

	/**
	 * Opens the row's details, taps delete, passes the details result to the day view by hand, and
	 * returns the confirmation dialog the day view then shows. The dialog's message and button
	 * texts show which kind of delete it offers.
	 */
	private static TwoGoDialog deleteRow(DayViewActivity a, int row) throws Exception {
		Activity details = openRow(a, row);
		tap(details, com.sap.twogoandroid.activities.IntentDetailsActivity.DELETE.id);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return shownDialog();
	}

	@Test
	public void deleteSingleRideThenRoundTripRemovesThemFromStandInAndList() throws Exception {
		DayViewActivity a = dayView(JONAS);
		TwoGoDialog d = deleteRow(a, 0);
		// Row 0 is a single ride, so the plain single-ride message is shown. dialogBtn1 confirms,
		// and both the backend and the list drop to 1.
		assertEquals(a.getString(R.string.dialog_msg_delete_ride_single), ((TextView) d.findViewById(R.id.dialogTextPlain)).getText().toString());
		tap(d, R.id.dialogBtn1);
		waitFor(() -> intents(JONAS).size() == 1 && rows(a) == 1);
		// A new round trip brings the list to 3. Its leg at row 1 gets a dialog whose second
		// button is the round-trip choice, and that button removes both legs, taking the count
		// back to 1.
		EditIntentActivity form = createForm(a);
		pickDate(form, R.id.adv_leg1_leave_after_date, inDays(3));
		save(form);
		finishForm(a, form);
		waitFor(() -> rows(a) == 3);
		d = deleteRow(a, 1);
		assertEquals(a.getString(R.string.btn_roundtrip), ((TextView) d.findViewById(R.id.dialogBtn2)).getText().toString());
		tap(d, R.id.dialogBtn2);
		waitFor(() -> intents(JONAS).size() == 1 && rows(a) == 1);
	}

	@Test
	public void deleteEntireSeriesRemovesRecurrence() throws Exception {
		DayViewActivity a = dayView(JONAS);
		EditIntentActivity form = createForm(a);
		tap(form, R.id.adv_roundtrip);
		pickDate(form, R.id.adv_leg1_leave_after_date, inDays(3));
		tap(form, R.id.repeat);
		save(form);
		finishForm(a, form);
		waitFor(() -> rows(a) > 2);
		// Row 2 belongs to the weekly series, so the second button offers the entire series.
		// Tapping it empties recurrences and leaves the two starting intents.
		TwoGoDialog d = deleteRow(a, 2);
		assertEquals(a.getString(R.string.btn_entire_series), ((TextView) d.findViewById(R.id.dialogBtn2)).getText().toString());
		tap(d, R.id.dialogBtn2);
		waitFor(() -> backend.user(JONAS).getAsJsonArray("recurrences").size() == 0 && rows(a) == 2);
		assertEquals(2, intents(JONAS).size());
	}

	/**
	 * Waits until the chat list text ends with the question and the first choice button shows the
	 * expected label. It clicks nothing, so callers tap choice_1 themselves when they need to.
	 */
	private static void answer(Activity chat, String question, int button) {
		waitFor(() -> texts(chat.findViewById(android.R.id.list)).endsWith(question + "|") && ((TextView) chat.findViewById(R.id.choice_1)).getText().toString().equals(chat.getString(button)));
	}

	/**
	 * Opens the place chooser from the first choice and clicks the entry whose POI shortName
	 * equals name. Each adapter item is a SparseArray whose key 6 is read as a ModelPOI, and items
	 * without one are skipped.
	 */
	private static void answerPlace(Activity chat, String question, String name) {
		answer(chat, question, R.string.btn_choose_location);
		tap(chat, R.id.choice_1);
		ListView list = shownDialog().getListView();
		int[] at = {-1};
		waitFor(() -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				com.sap.twogoandroid.model.ModelPOI poi = (com.sap.twogoandroid.model.ModelPOI) ((android.util.SparseArray<?>) list.getAdapter().getItem(i)).get(6);
				// The assignment stores the index and is always true because i starts at 0, so the
				// matching entry ends the wait.
				if (poi != null && name.equals(poi.shortName)) return (at[0] = i) >= 0;
			}
			return false;
		});
		// The found position is clicked with no row view passed in.
		list.performItemClick(null, at[0], at[0]);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void chatWizardCreatesRideFromAnswersAndListsIt() throws Exception {
		DayViewActivity a = dayView(JONAS);
		// The wizard is switched on only after the day view is up, right before the add button is
		// tapped.
		TwoGoPreferences.setUseChatWizard(true);
		tap(a, TwoGoButtonBar.Entry.ADD.id);
		// The day view is paused and stopped while the chat is in front, and restarted and resumed
		// only after the chat finishes.
		dayController.pause().stop();
		Activity chat = next(a);
		answerPlace(chat, "Where does your ride start?", "HOME");
		answerPlace(chat, "Where do you want to go?", "WORK");
		answer(chat, "When do you want to leave?", R.string.btn_choose_date_time);
		// Picking the date also checks that the picker's max date is less than 31 days from now.
		assertTrue(pickDate(chat, R.id.choice_1, inDays(3)).getDatePicker().getMaxDate() < inDays(31).getTimeInMillis());
		// Confirming the date opens a time picker straight away, and confirming 09:15 ends the
		// chat.
		TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
		t.updateTime(9, 15);
		t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(chat::isFinishing);
		dayController.restart().resume();
		// By then the backend holds 3 intents, and the new one leaves at 09:15.
		assertEquals(3, intents(JONAS).size());
		assertTrue(intents(JONAS).get(2).getAsJsonObject().get("earliestDeparture").getAsString().contains("T09:15"));
		waitFor(() -> rows(a) == 3);
	}
}
