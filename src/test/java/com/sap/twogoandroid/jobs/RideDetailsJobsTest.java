/*
 * Robolectric tests of the ride details screen and the screens reached from it: apply change,
 * transit routing, the ride form, invite friends and the day view, all run against the backend
 * fake. Setup rides are created through the app's own ContentProvider with call, which wraps an
 * async request in a callback, waits for it to complete and asserts no error code. ride builds a
 * HOME to WORK ride for a role and a start time computed by at. Screens are checked by flattening
 * their text with texts into a "|"-separated string that assertions search or match. login
 * switches the user of the static AppGlobal._contentProvider, so the order of ride and login calls
 * decides whose model each step reads.
 */
package com.sap.twogoandroid.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.mapping.MapMarker;
import com.here.android.mpa.mapping.MapRoute;
import com.sap.twogoandroid.AppTest;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.AlertActivity;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.activities.ApplyChangeActivity;
import com.sap.twogoandroid.activities.DayViewActivity;
import com.sap.twogoandroid.activities.EditIntentActivity;
import com.sap.twogoandroid.activities.IntentDetailsActivity;
import com.sap.twogoandroid.activities.InviteFriendsActivity;
import com.sap.twogoandroid.activities.TransitRoutingActivity;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.CreateRideState;
import com.sap.twogoandroid.misc.TwoGoPreferences;
import com.sap.twogoandroid.model.ModelCommunity;
import com.sap.twogoandroid.model.ModelNativeResponse;
import com.sap.twogoandroid.model.ModelObjectArrayResponse;
import com.sap.twogoandroid.model.ModelObjectResponse;
import com.sap.twogoandroid.model.ModelResponse;
import com.sap.twogoandroid.model.ModelRideIntent;
import com.sap.twogoandroid.receiver.AlarmReceiver;
import com.sap.twogoandroid.widget.TwoGoMap;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class RideDetailsJobsTest extends AppTest {
	/** Logs the user in and creates a HOME to WORK ride through the app's ContentProvider. */
	private static ModelRideIntent ride(String user, C.ROLE role, Calendar start) throws Exception {
		login(user);
		ContentProvider cp = AppGlobal._contentProvider;
		// rideState and login come from AppTest; the ride is created as the user just logged in.
		CreateRideState st = rideState(role, start);
		ModelObjectArrayResponse<ModelRideIntent> r = new ModelObjectArrayResponse<>(ModelRideIntent.class);
		// The raw cast lets the generic callback pass where the create call expects its own
		// callback type; the first result element is the created ride.
		call(r, cb -> cp.asyncCreateRideIntent(st, (DataAccessor.OnServerTaskCompleted) cb));
		return r.result.get(0);
	}

	/** Runs a server call of the app (a setup step of another user) and waits for its answer. */
	private static void call(ModelResponse r, Consumer<DataAccessor.OnServerTaskCompleted<ModelResponse>> request) {
		// One-element array so the anonymous callback can flag completion for the waiting lambda.
		boolean[] done = {false};
		request.accept(new DataAccessor.OnServerTaskCompleted<ModelResponse>() {
			@Override public ModelResponse getResponse() { return r; }
			@Override public void onServerTaskCompleted() { done[0] = true; }
		});
		waitFor(() -> done[0]);
		// Asserting APP_NONE here makes a failed setup call stop the test at its cause instead of
		// at a later assertion.
		assertEquals(DataAccessor.ErrorCode.APP_NONE, r.errorCode);
	}

	/**
	 * Returns a time relative to now. For a future day the clock is first set to 7:30; for day 0
	 * it keeps the current time. Seconds and milliseconds are cleared. For example, at(1, -90)
	 * gives tomorrow 6:00, at(1, 540) gives tomorrow 16:30 and at(0, 5) gives now plus five
	 * minutes.
	 */
	private static Calendar at(int days, int minutes) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, days);
		if (days > 0) { c.set(Calendar.HOUR_OF_DAY, 7); c.set(Calendar.MINUTE, 30); }
		c.add(Calendar.MINUTE, minutes);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	private static IntentDetailsActivity details(long id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IntentDetailsActivity.class);
		intent.putExtra(IntentDetailsActivity.EXTRA_INTENT_ID, id);
		return start(IntentDetailsActivity.class, intent);
	}

	/**
	 * Walks the view tree depth first and appends each TextView's text followed by '|'. ListViews
	 * are rendered row by row through getView with a null convertView, so rows not laid out are
	 * included too. The ListView branch comes before the ViewGroup branch, so a list's laid-out
	 * children are not read a second time. Two labels "A" and "B" give "A|B|".
	 */
	private static String texts(View v) {
		StringBuilder b = new StringBuilder();
		if (v instanceof TextView) b.append(((TextView) v).getText()).append('|');
		if (v instanceof ListView) {
			ListView l = (ListView) v;
			for (int i = 0; i < l.getAdapter().getCount(); i++) b.append(texts(l.getAdapter().getView(i, null, l)));
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return b.toString();
	}

	@Test
	public void matchedRideShowsDriverCarAndFlipsToMap() throws Exception {
		// A passenger ride tomorrow at 7:30, which the fixture matches with a driver whose name,
		// company and car the details page lists.
		long anna = ride(ANNA, C.ROLE.Passenger, at(1, 0)).id;
		IntentDetailsActivity a = details(anna);
		String shown = texts(a.getWindow().getDecorView());
		assertTrue(shown, shown.contains(a.getString(R.string.ab_title_passenger_itinerary) + "|"));
		assertTrue(shown, shown.contains("|Jonas Weber|Kraichgau Logistics GmbH|›|Blue estate car|HD-JW 402|"));
		// The page shows only the other participant, not the viewing user.
		assertFalse(shown, shown.contains("Anna Becker"));
		assertNoMarkup(shown);
		a.findViewById(R.id.btn_map).performClick();
		// Idles two seconds so the flip animation to the map finishes before visibility is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, a.findViewById(R.id.map_container).getVisibility());
		assertEquals(View.GONE, a.findViewById(android.R.id.list).getVisibility());
		// The map choice is saved in preferences as the initial view.
		assertTrue(TwoGoPreferences.getIntentDetailsInitialMapView());
	}

	@Test
	public void matchedRideShowsOtherParticipantsRealtimePositionOnMap() throws Exception {
		// Both rides start five minutes from now, so they are current enough for positions to be
		// shared.
		long jonas = ride(JONAS, C.ROLE.Driver, at(0, 5)).id;
		long ride = ride(ANNA, C.ROLE.Passenger, at(0, 5)).id;
		// The passenger posts a position for their ride before the driver logs in and opens the
		// map.
		call(new ModelNativeResponse<>(String.class), cb -> AppGlobal._contentProvider.asyncUpdateRealtimePositionsForRideIntent(ride, 49.41, 8.69, cb));
		login(JONAS);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(TwoGoMap.REQUEST_MAP_PERMISSIONS);
		IntentDetailsActivity a = details(jonas);
		a.findViewById(R.id.btn_map).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// The map and its dynamic markers are private fields, so they are read by reflection; the
		// marker collection is live, so waiting on it sees markers added later.
		TwoGoMap map = ReflectionHelpers.getField(a, "mMap");
		Collection<?> markers = ReflectionHelpers.getField(map, "mDynamicMapObjects");
		waitFor(() -> !markers.isEmpty());
		MapMarker anna = (MapMarker) markers.iterator().next();
		assertEquals("Anna Becker", anna.getDescription());
		// The marker's latitude must equal the posted 49.41 within 1e-6.
		assertEquals(49.41, anna.getCoordinate().getLatitude(), 1e-6);
	}

	/**
	 * Idles the main looper after the click so posted work can start an activity, then returns
	 * that intent or null if none was started.
	 */
	private static Intent tap(IntentDetailsActivity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void shareSendsInviteDetailsToShareChooser() throws Exception {
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "org.example.mail";
		mail.activityInfo.name = "org.example.mail.Send";
		// Registers one fake activity for plain-text ACTION_SEND so the share intent has a target
		// to offer in the chooser.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
		long anna = ride(ANNA, C.ROLE.Passenger, at(1, 0)).id;
		IntentDetailsActivity a = details(anna);
		a.findViewById(R.id.ab_icon_2).performClick();
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text must end with a link fragment holding this ride's id.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("#ride/" + anna));
	}

	@Test
	public void sharePostsRideToFollowersWhoseDayViewOffersIt() throws Exception {
		login(ANNA);
		// ANNA follows a community before JONAS shares; 101 and 102 are passed as given to
		// asyncFollowCommunity.
		call(new ModelObjectResponse<>(ModelCommunity.class), cb -> AppGlobal._contentProvider.asyncFollowCommunity(101, 102, cb));
		login(JONAS);
		// Uses JONAS's first ride from the fixture instead of creating one.
		ModelRideIntent ride = AppGlobal._contentProvider.getModel().intents.get(0);
		IntentDetailsActivity a = details(ride.id);
		a.findViewById(R.id.ab_icon_2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.dialogList);
		// The share dialog's first option must be posting to followers.
		assertEquals(a.getString(R.string.dialog_option_follower), options.getAdapter().getItem(0));
		options.performItemClick(null, 0, 0);
		String posted = a.getString(R.string.msg_intent_posted_to_follower_success);
		waitFor(() -> posted.equals(ShadowToast.getTextOfLatestToast()));
		// The backend records the posted ride id under followerPosts.
		assertEquals(ride.id, backend.user(JONAS).getAsJsonArray("followerPosts").get(0).getAsLong());

		// the follower's day view offers the posted ride; its button opens it filled in the ride form
		login(ANNA);
		// The follower's day view is opened as ANNA after switching users back.
		DayViewActivity day = start(DayViewActivity.class, new Intent(RuntimeEnvironment.getApplication(), DayViewActivity.class));
		ListView list = day.findViewById(android.R.id.list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Jonas offers a ride from Heidelberg to Walldorf", ((TextView) row.findViewById(R.id.description_text)).getText().toString());
		assertEquals("Ride along", ((TextView) row.findViewById(R.id.action_button)).getText().toString());
		assertTrue(row.findViewById(R.id.row_container_ride_intent).isEnabled());
		row.findViewById(R.id.action_button).performClick();
		waitFor(() -> shadowOf(day).peekNextStartedActivity() != null);
		EditIntentActivity form = (EditIntentActivity) next(day);
		assertTrue(texts(form.findViewById(R.id.adv)).contains("Heidelberg|Bismarckplatz 1, Heidelberg|Walldorf|Industriestrasse 10, Walldorf|"));
		LoginJobsTest.tap(form, EditIntentActivity.SAVE.id);
		waitFor(() -> backend.user(ANNA).getAsJsonArray("intents").size() == 1);
		JsonObject stored = backend.user(ANNA).getAsJsonArray("intents").get(0).getAsJsonObject();
		// The stored passenger ride copies the offered ride's earliest departure exactly.
		assertEquals(backend.user(JONAS).getAsJsonArray("intents").get(0).getAsJsonObject().get("earliestDeparture"), stored.get("earliestDeparture"));
		assertEquals("Passenger", stored.getAsJsonObject("setting").get("role").getAsString());
	}

	@Test
	public void smsEditAndDeleteOfMatchedRide() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		// ANNA's ride is created only so that JONAS's ride is matched; the details page is then
		// opened as JONAS.
		ride(ANNA, C.ROLE.Passenger, at(1, 0));
		login(JONAS);
		ModelRideIntent ride = AppGlobal._contentProvider.getModel().intents.get(0);
		IntentDetailsActivity a = details(ride.id);
		Intent sms = tap(a, R.id.ab_icon_5);
		// The text intent's scheme-specific part is the other participant's number.
		assertEquals("+4915112345601", sms.getData().getSchemeSpecificPart());
		Intent edit = tap(a, R.id.ab_icon_3);
		// The edit intent carries a CreateRideState whose id1 is the ride's id.
		assertEquals(ride.id, ((CreateRideState) edit.getSerializableExtra("EXTRA_RIDE_CREATE_STATE")).id1);
		// Deleting finishes the page and hands the ride id back in the result intent under
		// "rideIntentId".
		tap(a, R.id.ab_icon_4);
		assertTrue(a.isFinishing());
		assertEquals(ride.id, shadowOf(a).getResultIntent().getLongExtra("rideIntentId", -1));
	}

	/** Clicks the first row of the given type (key 1) in the ride details list. */
	private static Intent clickRow(IntentDetailsActivity a, int type) {
		ListView list = a.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Integer.valueOf(type).equals is used so rows with a null or non-integer key 1 simply
			// do not match.
			if (Integer.valueOf(type).equals(((SparseArray<?>) list.getAdapter().getItem(i)).get(1))) {
				// The click goes to a freshly inflated row view, so it exercises the row's own
				// click listener, not the ListView's item click.
				list.getAdapter().getView(i, null, list).performClick();
				return shadowOf(a).getNextStartedActivity();
			}
		}
		// The failure message includes the flattened list text to show which rows were present.
		throw new AssertionError("no row of type " + type + ": " + texts(list));
	}

	@Test
	public void applyChangeMovesRideToProposedTimesAndMatchesIt() throws Exception {
		// ANNA's ride tomorrow at 6:00; the return ride added next gives the second ride whose
		// alternatives are checked at the end.
		long anna = ride(ANNA, C.ROLE.Passenger, at(1, -90)).id;
		backend.addRide(ANNA, com.google.gson.JsonParser.parseString("{dayOffset:1,departure:'15:30',arrival:'16:30',from:WORK,to:HOME,role:Passenger}").getAsJsonObject());
		// Sets the reminder lead time before the match, which schedules the alarm this test later
		// delivers.
		TwoGoPreferences.setReminderMinutes(15);
		login(ANNA);
		IntentDetailsActivity a = details(anna);
		// Row type 13 opens the apply-change screen for a proposed time.
		ApplyChangeActivity apply = start(ApplyChangeActivity.class, clickRow(a, 13));
		CharSequence times = ((TextView) apply.findViewById(R.id.tv_times)).getText();
		assertTrue(times.toString(), times.toString().startsWith("7:30"));
		// The first character of the proposed times is colored red, which marks the changed time.
		assertEquals(android.graphics.Color.RED, ((android.text.Spanned) times).getSpans(0, 1, android.text.style.ForegroundColorSpan.class)[0].getForegroundColor());
		assertNoMarkup(texts(apply.getWindow().getDecorView()));
		apply.findViewById(R.id.ab_icon_4).performClick();
		waitFor(apply::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(apply).getResultCode());
		// After applying, the stored departure has moved from 6:00 to 7:30.
		assertTrue(backend.user(ANNA).getAsJsonArray("intents").get(0).getAsJsonObject().get("earliestDeparture").getAsString().contains("T07:30"));
		assertTrue(AppGlobal._contentProvider.findRideIntentById(anna).isMatched());
		// the matched ride's reminder refreshes it and fetches the other rides' alternatives
		new AlarmReceiver().onReceive(apply, shadowOf(apply.getSystemService(AlarmManager.class)).getScheduledAlarms().stream().map(al -> shadowOf(al.operation).getSavedIntent())
				.filter(i -> i.getLongExtra(AlarmReceiver.RIDE_INTENT_ID, -1) == anna).findFirst().get());
		// Success means some other ride of the user has received match-finder proposals.
		waitFor(() -> AppGlobal._contentProvider.getModel().intents.stream().anyMatch(i -> i.id != anna && !i.matchFinderProposals.isEmpty()));
	}

	@Test
	public void transitAlternativeIsListedAndShownOnMap() throws Exception {
		// The 6:00 ride has a transit alternative starting at 6:00, which row type 14 opens.
		long anna = ride(ANNA, C.ROLE.Passenger, at(1, -90)).id;
		login(ANNA);
		IntentDetailsActivity a = details(anna);
		assertNoMarkup(texts(a.findViewById(android.R.id.list)));
		// Built with an ActivityController, so the test can later drive pause, stop and destroy.
		ActivityController<TransitRoutingActivity> controller = Robolectric.buildActivity(TransitRoutingActivity.class, clickRow(a, 14)).setup();
		TransitRoutingActivity transit = controller.get();
		String shown = texts(transit.findViewById(android.R.id.list));
		// The regular expression fixes the order of the legs: walk from home, a bus leg, then a
		// walk to the destination.
		assertTrue(shown, shown.matches(".*6:00 .*\\|Walk\\|Bismarckplatz 1\\|.*Walk 7 min \\(0.5 km\\).*\\|Bus\\|Hauptstrasse 100\\|.*\\|Walk\\|Bahnhofstrasse 1\\|.*Industriestrasse 10.*"));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(TwoGoMap.REQUEST_MAP_PERMISSIONS);
		transit.findViewById(R.id.btn_map).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		TwoGoMap map = ReflectionHelpers.getField(transit, "mMap");
		waitFor(map::isInitialized);
		List<?> onMap = ReflectionHelpers.getField(ReflectionHelpers.getField(map, "mMap"), "objects");
		// Three route objects must be on the map, counted from the map's private object list.
		assertEquals(3, onMap.stream().filter(o -> o instanceof MapRoute).count());
		// the engine outlives the screen: its download listener goes with the screen
		List<?> engineListeners = ReflectionHelpers.getField(MapEngine.getInstance(), "downloadListeners");
		// The map engine is a singleton that outlives the screen, so destroying the screen must
		// remove exactly one download listener.
		int withScreen = engineListeners.size();
		controller.pause().stop().destroy();
		assertEquals(withScreen - 1, engineListeners.size());
	}

	@Test
	public void invitedFriendsGoWithNewRide() throws Exception {
		// ANNA has a ride tomorrow at 7:30; the new form is for tomorrow at 16:30.
		ride(ANNA, C.ROLE.Passenger, at(1, 0));
		Intent form = new Intent(RuntimeEnvironment.getApplication(), EditIntentActivity.class);
		form.putExtra("EXTRA_RIDE_CREATE_STATE", rideState(C.ROLE.Passenger, at(1, 540)));
		EditIntentActivity edit = start(EditIntentActivity.class, form);
		// ab_icon_2 opens the invite screen from the ride form.
		edit.findViewById(R.id.ab_icon_2).performClick();
		InviteFriendsActivity invite = (InviteFriendsActivity) next(edit);
		EditText field = invite.findViewById(R.id.invite_friends_search_field);
		field.setText("max.muster@example.org");
		invite.findViewById(R.id.invite_friends_add_button).performClick();
		// Typing "jon" filters the contacts to the one matching user, labelled with their ride
		// tomorrow.
		field.setText("jon");
		ListView contacts = invite.findViewById(R.id.contactlist);
		assertEquals("Jonas Weber (ride tomorrow)|" + JONAS + "|✕|", texts(contacts));
		contacts.performItemClick(null, 0, 0);
		// Both invitees are listed, each followed by a remove mark.
		assertEquals("Jonas Weber|" + JONAS + "|✕||max.muster@example.org|✕|", texts(invite.findViewById(R.id.invited_friends_list)));
		invite.finish();
		edit.findViewById(R.id.ab_icon_4).performClick();
		waitFor(edit::isFinishing);
		JsonArray stored = backend.user(ANNA).getAsJsonArray("intents");
		// The saved ride is the last one stored, and its invitees keep the order email first, then
		// user.
		assertEquals("[\"max.muster@example.org\",\"" + JONAS + "\"]", stored.get(stored.size() - 1).getAsJsonObject().get("invitees").toString());
	}

	@Test
	public void inviteRefusesInvalidAndRepeatedAddresses() throws Exception {
		login(ANNA);
		Intent form = new Intent(RuntimeEnvironment.getApplication(), EditIntentActivity.class);
		form.putExtra("EXTRA_RIDE_CREATE_STATE", rideState(C.ROLE.Passenger, at(1, 0)));
		EditIntentActivity edit = start(EditIntentActivity.class, form);
		edit.findViewById(R.id.ab_icon_2).performClick();
		InviteFriendsActivity invite = (InviteFriendsActivity) next(edit);
		EditText field = invite.findViewById(R.id.invite_friends_search_field);
		// The invalid address's toast is checked inside the loop; the duplicate's toast is checked
		// after the loop, because it is the latest.
		for (String typed : new String[] {"nobody@", "max.muster@example.org", "max.muster@example.org"}) {
			field.setText(typed);
			invite.findViewById(R.id.invite_friends_add_button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			if (typed.equals("nobody@")) assertEquals(invite.getString(R.string.alert_msg_invalid_email), ShadowToast.getTextOfLatestToast());
		}
		assertEquals(invite.getString(R.string.alert_msg_already_invited), ShadowToast.getTextOfLatestToast());
		// The shared create-ride state keeps only the one valid address, once.
		assertEquals(Set.of("max.muster@example.org"), DayViewActivity.getCreateRideState().newInvitedFriends);
	}

	@Test
	public void unmatchedRideSearchesAndHasNoAlternativesYet() throws Exception {
		login(JONAS);
		// JONAS's first fixture ride has no match yet.
		IntentDetailsActivity a = details(AppGlobal._contentProvider.getModel().intents.get(0).id);
		String shown = texts(a.getWindow().getDecorView());
		assertTrue(shown, shown.contains(a.getString(R.string.ab_title_unmatched_itinerary) + "|"));
		assertTrue(shown, shown.contains("|" + a.getString(R.string.intent_details_searching_for_passenger) + "|"));
		assertTrue(shown, shown.contains("|" + a.getString(R.string.intent_details_no_alternatives_found_yet) + "|"));
		// The text action is hidden while there is no other participant.
		assertEquals(View.GONE, a.findViewById(R.id.ab_icon_5).getVisibility());
	}

	@Test
	public void detailsOfUnknownRideShowAlertAndClose() throws Exception {
		login(JONAS);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IntentDetailsActivity.class).putExtra(IntentDetailsActivity.EXTRA_INTENT_ID, 424242L);
		// Only create() runs; the page must finish and start AlertActivity already during onCreate
		// for this id.
		IntentDetailsActivity a = Robolectric.buildActivity(IntentDetailsActivity.class, intent).create().get();
		assertTrue(a.isFinishing());
		assertEquals(AlertActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void applyChangeOfRideDeletedMeanwhileAlertsAndCloses() throws Exception {
		long anna = ride(ANNA, C.ROLE.Passenger, at(1, -90)).id;
		login(ANNA);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(TwoGoMap.REQUEST_MAP_PERMISSIONS);
		IntentDetailsActivity a = details(anna);
		ApplyChangeActivity apply = start(ApplyChangeActivity.class, clickRow(a, 13));
		// Deletes the ride through the provider after the apply screen is open, so applying then
		// hits a missing ride.
		call(new ModelNativeResponse<>(String.class), cb -> AppGlobal._contentProvider.asyncDeleteRideIntent(anna, (DataAccessor.OnServerTaskCompleted) cb));
		apply.findViewById(R.id.ab_icon_4).performClick();
		waitFor(apply::isFinishing);
		// The apply screen closes with RESULT_CANCELED, starts an alert, and the backend keeps no
		// rides.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(apply).getResultCode());
		assertEquals(AlertActivity.class.getName(), shadowOf(apply).getNextStartedActivity().getComponent().getClassName());
		assertTrue(backend.user(ANNA).getAsJsonArray("intents").isEmpty());
	}
}
