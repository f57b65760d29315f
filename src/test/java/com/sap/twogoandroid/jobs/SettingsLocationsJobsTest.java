/*
 * Robolectric tests that drive the location settings from the list screen through the review
 * screen and its address picker dialog, then check what the fake backend stored for the user. Each
 * test logs in, opens a screen with a helper, performs clicks or typing, and waits for the
 * asynchronous server calls before reading the user's JSON. The helpers build list rows straight
 * from adapters and flatten their text so rows can be found by a substring. Screens are started
 * again after a save so the check sees freshly built lists.
 */
package com.sap.twogoandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sap.twogoandroid.AppTest;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.ActivityHelper;
import com.sap.twogoandroid.activities.AlertActivity;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.activities.DayViewActivity;
import com.sap.twogoandroid.activities.LoginActivity;
import com.sap.twogoandroid.activities.SettingsLocationsActivity;
import com.sap.twogoandroid.activities.SettingsLocationsReviewActivity;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.model.ModelLocation;
import com.sap.twogoandroid.model.ModelObjectResponse;
import com.sap.twogoandroid.model.ModelPOI;
import com.sap.twogoandroid.widget.TwoGoDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsLocationsJobsTest extends AppTest {

	/**
	 * Starts a new list screen on each call, so a check made after a save reads rows built from
	 * the current data, not from an earlier screen.
	 */
	private static SettingsLocationsActivity locations() {
		return start(SettingsLocationsActivity.class, ActivityHelper.createIntent(RuntimeEnvironment.getApplication(), SettingsLocationsActivity.class));
	}

	/**
	 * Scans the user's pois array in the backend JSON and returns the first whose shortName
	 * matches without regard to case, or null when none does; the deletion and rename tests rely
	 * on that null.
	 */
	private static JsonObject poi(String logon, String shortName) {
		for (JsonElement e : backend.user(logon).getAsJsonArray("pois")) {
			if (shortName.equalsIgnoreCase(e.getAsJsonObject().get("shortName").getAsString())) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/**
	 * Depth-first, in child order: each TextView adds its text and a newline, and other leaves add
	 * nothing. For example, a row holding "HOME" and "Bismarckplatz 1" gives "HOME\nBismarckplatz
	 * 1\n".
	 */
	private static String text(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "\n";
		}
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				b.append(text(((ViewGroup) v).getChildAt(i)));
			}
		}
		return b.toString();
	}

	/** The row of the list showing the given text, tapped. */
	private static void tapRow(Activity screen, String shown) {
		// Rows are built from the adapter with getView rather than read from laid-out children, so
		// rows that are not on screen are found too; performClick on such a detached row runs only
		// a click listener that the adapter set on the row itself.
		ListView list = screen.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// A plain substring test, so the first row whose text contains the given text is the
			// one tapped.
			if (text(row).contains(shown)) {
				row.performClick();
				return;
			}
		}
		// The failure message flattens the ListView's laid-out children, which can be fewer than
		// the adapter's rows.
		throw new AssertionError("no row " + shown + " in " + text(list));
	}

	private static String listText(Activity screen) {
		ListView list = screen.findViewById(android.R.id.list);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			b.append(text(list.getAdapter().getView(i, null, list)));
		}
		return b.toString();
	}

	/** Types the address into the location picker and picks the first address the GeoCoder found. */
	private static void pickAddress(String address) {
		// Idling the main looper first lets the picker dialog opened by the previous step show
		// before getLatestDialog reads it.
		shadowOf(Looper.getMainLooper()).idle();
		((TwoGoDialog) ShadowDialog.getLatestDialog()).getEditTextView().setText(address);
		pick(address);
	}

	/** Picks the first address the location picker lists that shows the text. */
	private static void pick(String shown) {
		shadowOf(Looper.getMainLooper()).idle();
		Dialog picker = ShadowDialog.getLatestDialog();
		ListView list = picker.findViewById(R.id.dialogList);
		// A one-element array, because the lambda cannot assign a local variable; -1 remains only
		// if the wait gives up.
		int[] row = { -1 };
		// Polls because the geocoder results reach the list asynchronously; each poll rebuilds
		// every row and stops at the first one containing the text.
		waitFor(() -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (text(list.getAdapter().getView(i, null, list)).contains(shown)) {
					row[0] = i;
					return true;
				}
			}
			return false;
		});
		// no empty text areas take the list's room
		assertEquals(View.GONE, picker.findViewById(R.id.scrollText).getVisibility());
		assertEquals(View.GONE, picker.findViewById(R.id.dialogTextHTML).getVisibility());
		// Unlike tapRow, this goes through the list's item click handling. The idle afterwards
		// delivers the posted result to the review screen.
		shadowOf(list).performItemClick(row[0]);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the AlertActivity the screen started. */
	private static String alert(Activity screen) {
		// Each poll takes the next started intent off the queue, so intents for other screens
		// started before the alert are consumed and lost.
		Intent[] alert = { null };
		waitFor(() -> {
			Intent i = shadowOf(screen).getNextStartedActivity();
			if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(AlertActivity.class.getName())) {
				alert[0] = i;
			}
			return alert[0] != null;
		});
		return alert[0].getStringExtra(AlertActivity.EXTRA_ALERT_MSG);
	}

	private static void save(SettingsLocationsReviewActivity review) {
		review.findViewById(SettingsLocationsReviewActivity.SAVE_DELETE.id).performClick();
		// The review screen finishes only after a successful save, so waiting for that makes sure
		// the server call is done before poi() reads the backend.
		waitFor(review::isFinishing);
	}

	@Test
	public void locationsListShowsHomeWorkAndTheSite() throws Exception {
		login(ANNA);
		String shown = listText(locations());
		// The flattened list is the assertion message, so a failure shows what the list held.
		assertTrue(shown, shown.contains("HOME") && shown.contains("Bismarckplatz 1"));
		assertTrue(shown, shown.contains("WORK") && shown.contains("Industriestrasse 10"));
		assertTrue(shown, shown.contains("Walldorf"));
	}

	@Test
	public void addLocationFromAnAddress() throws Exception {
		login(ANNA);
		SettingsLocationsActivity screen = locations();
		screen.findViewById(SettingsLocationsActivity.ADD.id).performClick();
		SettingsLocationsReviewActivity review = (SettingsLocationsReviewActivity) next(screen);
		pickAddress("Hauptstrasse 50");
		((EditText) review.findViewById(R.id.locations_shortname_edit)).setText("gym");
		save(review);
		// The name is typed as "gym" but looked up as "GYM". poi() ignores case, so the list check
		// below is what shows it is stored upper case, because String.contains is case sensitive.
		JsonObject stored = poi(ANNA, "GYM");
		assertNotNull(stored);
		// The stored address is the geocoder's full form with postcode and town, not the text that
		// was typed.
		assertTrue(stored.toString().contains("Hauptstrasse 50, 69190 Walldorf"));
		screen = locations();
		assertTrue(listText(screen).contains("GYM"));
	}

	/** The review screen for a new location that a geo or map link, opened from outside the app (logged in), leads to. */
	private static SettingsLocationsReviewActivity linkedLocation(String link) throws Exception {
		// The user is already logged in, so the login screen forwards to the day view, which
		// forwards again; the review screen is two starts further on.
		LoginActivity login = LoginJobsTest.launch(Uri.parse(link));
		// next() expects an activity that has already been started, so each hop first waits until
		// one has been.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		DayViewActivity day = (DayViewActivity) next(login);
		waitFor(() -> shadowOf(day).peekNextStartedActivity() != null);
		return (SettingsLocationsReviewActivity) next(next(day));
	}

	@Test
	public void geoAndMapLinksAddTheLocationFound() throws Exception {
		LoginJobsTest.logIn(LoginJobsTest.launch(null), ANNA, PASSWORD, null);
		SettingsLocationsReviewActivity review = linkedLocation("geo:49.4873,8.4660");
		pick("Paradeplatz 1, Mannheim");
		((EditText) review.findViewById(R.id.locations_shortname_edit)).setText("Mannheim");
		save(review);
		// The stored latitude is the picked address's value, 49.4875, not the link's 49.4873; with
		// a tolerance of 1e-9 the 0.0002 difference would fail.
		assertEquals(49.4875, poi(ANNA, "MANNHEIM").getAsJsonObject("location").get("latitude").getAsDouble(), 1e-9);
		linkedLocation("https://maps.google.com/maps?q=Hauptstrasse+100,+Heidelberg");
		pick("Hauptstrasse 100, Heidelberg");
		// handler() gives the activity that handles a URI: place pages and short map links reach
		// the login screen, while a plain search page is handled by none, so the result is null.
		assertEquals(LoginActivity.class.getName(), LoginJobsTest.handler(Uri.parse("https://www.google.com/maps/place/Paradeplatz/@49.4875,8.466,17z")));
		assertEquals(LoginActivity.class.getName(), LoginJobsTest.handler(Uri.parse("https://goo.gl/maps/x7Yz")));
		assertNull(LoginJobsTest.handler(Uri.parse("https://www.google.com/search?q=Paradeplatz")));
	}

	/** A saved location besides home and work, created the way the review screen does. */
	private static void savedLocation(String name, String address, double lat, double lon) throws Exception {
		ModelLocation location = new ModelLocation();
		location.address = address;
		location.latitude = lat;
		location.longitude = lon;
		ModelObjectResponse<ModelPOI> response = new ModelObjectResponse<>(ModelPOI.class);
		// A flag in an array that the callback sets and waitFor polls.
		boolean[] done = { false };
		AppGlobal._contentProvider.asyncCreateUserPOI(name, location, new DataAccessor.OnServerTaskCompleted<ModelObjectResponse<ModelPOI>>() {
			public ModelObjectResponse<ModelPOI> getResponse() {
				return response;
			}

			public void onServerTaskCompleted() {
				done[0] = true;
			}
		});
		waitFor(() -> done[0]);
		// The model is loaded again after the create so the list screen started next includes the
		// new location.
		AppGlobal._contentProvider.loadModel(null, null, true);
	}

	/**
	 * Taps the row showing the text and returns the review screen that the tap started.
	 */
	private static SettingsLocationsReviewActivity review(SettingsLocationsActivity screen, String row) throws Exception {
		tapRow(screen, row);
		return (SettingsLocationsReviewActivity) next(screen);
	}

	@Test
	public void renameALocation() throws Exception {
		login(ANNA);
		savedLocation("GYM", "Hauptstrasse 50, 69190 Walldorf", 49.3064, 8.6422);
		SettingsLocationsReviewActivity review = review(locations(), "GYM");
		// EDIT switches the review screen into editing, and the name field is filled with the
		// stored name.
		review.findViewById(SettingsLocationsReviewActivity.EDIT.id).performClick();
		EditText name = review.findViewById(R.id.locations_shortname_edit);
		assertEquals("GYM", name.getText().toString());
		name.setText("Fitness");
		save(review);
		assertNotNull(poi(ANNA, "FITNESS"));
		// Renaming replaces the poi rather than adding a second one.
		assertEquals(null, poi(ANNA, "GYM"));
		assertTrue(listText(locations()).contains("FITNESS"));
	}

	@Test
	public void movingHomeFetchesTheDrivingTimeToWork() throws Exception {
		login(ANNA);
		// Read before the move; the wait at the end needs a strictly larger time from the backend
		// for the new home.
		int before = AppGlobal._contentProvider.getTimeBetweenHomeAndWork();
		SettingsLocationsReviewActivity review = review(locations(), "HOME");
		review.findViewById(SettingsLocationsReviewActivity.EDIT.id).performClick();
		// Home's short name can't be edited; only its address can change.
		assertFalse(review.findViewById(R.id.locations_shortname_edit).isEnabled());
		review.findViewById(R.id.locations_address_edit).performClick();
		pickAddress("Paradeplatz 1");
		save(review);
		assertTrue(poi(ANNA, "HOME").toString().contains("Paradeplatz 1, 68161 Mannheim"));
		waitFor(() -> AppGlobal._contentProvider.getTimeBetweenHomeAndWork() > before);
	}

	@Test
	public void deleteALocation() throws Exception {
		login(ANNA);
		savedLocation("GYM", "Hauptstrasse 50, 69190 Walldorf", 49.3064, 8.6422);
		SettingsLocationsReviewActivity review = review(locations(), "GYM");
		// For a saved location that is not home, the same SAVE_DELETE button deletes it.
		review.findViewById(SettingsLocationsReviewActivity.SAVE_DELETE.id).performClick();
		waitFor(review::isFinishing);
		assertEquals(null, poi(ANNA, "GYM"));
		assertFalse(listText(locations()).contains("GYM"));
	}

	@Test
	public void aNameInUseShowsItsMessageAndStoresNothing() throws Exception {
		login(ANNA);
		SettingsLocationsActivity screen = locations();
		screen.findViewById(SettingsLocationsActivity.ADD.id).performClick();
		SettingsLocationsReviewActivity review = (SettingsLocationsReviewActivity) next(screen);
		pickAddress("Hauptstrasse 50");
		((EditText) review.findViewById(R.id.locations_shortname_edit)).setText("work");
		review.findViewById(SettingsLocationsReviewActivity.SAVE_DELETE.id).performClick();
		// The name was typed as "work", yet the message carries "WORK", so the name is upper-cased
		// before the check for duplicates.
		assertEquals(review.getString(R.string.alert_msg_location_short_name_already_used, "WORK"), alert(review));
		assertFalse(review.isFinishing());
		// Only home and work remain, so nothing was stored for the refused name.
		assertEquals(2, backend.user(ANNA).getAsJsonArray("pois").size());
	}

	@Test
	public void homeCannotBeDeleted() throws Exception {
		login(ANNA);
		SettingsLocationsReviewActivity review = review(locations(), "HOME");
		review.findViewById(SettingsLocationsReviewActivity.SAVE_DELETE.id).performClick();
		// Home is refused with the "location required" message and stays on the server.
		assertEquals(review.getString(R.string.alert_msg_location_required), alert(review));
		assertNotNull(poi(ANNA, "HOME"));
	}

	@Test
	public void aNameWithOtherCharactersIsRefused() throws Exception {
		login(ANNA);
		savedLocation("GYM", "Hauptstrasse 50, 69190 Walldorf", 49.3064, 8.6422);
		SettingsLocationsReviewActivity review = review(locations(), "GYM");
		review.findViewById(SettingsLocationsReviewActivity.EDIT.id).performClick();
		EditText name = review.findViewById(R.id.locations_shortname_edit);
		name.setText("GYM-2");
		// Idling lets the posted input check run; it puts back the former name and shows a toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("GYM", name.getText().toString());
		assertEquals(review.getString(R.string.alert_msg_location_invalid_characters), ShadowToast.getTextOfLatestToast());
	}
}
