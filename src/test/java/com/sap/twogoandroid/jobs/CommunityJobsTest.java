/*
 * Robolectric tests for the inbox, community, alert and tutorial screens, each logging in a
 * fixture user, starting a screen and driving it through clicks. Each test checks the result both
 * in the views and in the JSON state the test backend keeps per user. The helpers below rebuild
 * list rows through the adapter, find rows by their text, read the unread badge and pull the next
 * started activity. Screens are started with a tab intent that marks which button-bar entry is
 * active. Asynchronous results are awaited with waitFor until the backend or the views catch up.
 */
package com.sap.twogoandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.sap.twogoandroid.AppTest;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.ActivityHelper;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.activities.AlertActivity;
import com.sap.twogoandroid.activities.DayViewActivity;
import com.sap.twogoandroid.activities.EditIntentActivity;
import com.sap.twogoandroid.activities.FollowerFollowingActivity;
import com.sap.twogoandroid.activities.MeActivity;
import com.sap.twogoandroid.activities.TutorialActivity;
import com.sap.twogoandroid.activities.InboxActivity;
import com.sap.twogoandroid.activities.LoginActivity;
import com.sap.twogoandroid.activities.UserInfoActivity;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.misc.CreateRideState;
import com.sap.twogoandroid.widget.TwoGoButtonBar;
import com.sap.twogoandroid.widget.TwoGoDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class CommunityJobsTest extends AppTest {

	/**
	 * Builds the intent a button-bar tab would send: an explicit intent for the screen, plus the
	 * entry to highlight under the extra key "EXTRA_ACTIVE_BUTTONBAR_ENTRY". Every test that
	 * starts a tabbed screen goes through this.
	 */
	private static Intent tab(Class<? extends Activity> type, TwoGoButtonBar.Entry entry) {
		Intent intent = ActivityHelper.createIntent(RuntimeEnvironment.getApplication(), type);
		intent.putExtra("EXTRA_ACTIVE_BUTTONBAR_ENTRY", entry);
		return intent;
	}

	/** The rows of a list, built by its adapter as the list would. */
	private static List<View> rows(ListView list) {
		// Each row is inflated fresh with a null convertView, so no recycled view is reused and
		// every position is built in full even if the ListView never laid it out.
		List<View> rows = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(adapter.getView(i, null, list));
		}
		return rows;
	}

	/**
	 * Looks for the plain message row whose inbox_text matches exactly. Rows of other layouts have
	 * no such view and are skipped by the null check. Throws when no row matches, so a missing
	 * message fails the test at once.
	 */
	private static View row(ListView list, String text) {
		for (View row : rows(list)) {
			TextView t = row.findViewById(R.id.inbox_text);
			if (t != null && t.getText().toString().equals(text)) {
				return row;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/**
	 * Same search over the terms-of-use cards' headline view. It returns null instead of throwing,
	 * so waitFor can use it to wait until a card has left the list.
	 */
	private static View touRow(ListView list, String headline) {
		for (View row : rows(list)) {
			TextView t = row.findViewById(R.id.inbox_tou_text);
			if (t != null && t.getText().toString().equals(headline)) {
				return row;
			}
		}
		return null;
	}

	/**
	 * Reads user.gamification.status.<partial> from the backend's JSON for the user. It returns
	 * null while that status is unset, and otherwise the value as a string, such as "ACCEPTED".
	 */
	private static String status(String user, String partial) {
		JsonElement e = backend.user(user).getAsJsonObject("user").getAsJsonObject("gamification").getAsJsonObject("status").get(partial);
		return e == null ? null : e.getAsString();
	}

	/**
	 * Clicks a button in the most recently created dialog, which must be a TwoGoDialog or the cast
	 * fails.
	 */
	private static void tapDialogButton(int id) {
		((TwoGoDialog) ShadowDialog.getLatestDialog()).findViewById(id).performClick();
	}

	/**
	 * Clicks the view, then consumes the next started activity and returns its class name. Because
	 * the intent is consumed, repeated calls on the same activity each see the next start.
	 */
	private static String opened(Activity from, int viewId) {
		from.findViewById(viewId).performClick();
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * The badge text only while the badge is visible. A hidden badge yields "", so it never equals
	 * a number such as "0".
	 */
	private static String unreadCount(Activity activity) {
		TextView count = activity.findViewById(R.id.button_bar_messages_count);
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}

	@Test
	public void inboxOpensMessageAndMarksItRead() throws Exception {
		login(ANNA);
		InboxActivity inbox = start(InboxActivity.class, tab(InboxActivity.class, TwoGoButtonBar.Entry.MESSAGES));
		ListView list = inbox.findViewById(R.id.inbox_list);
		// The fixture inbox starts with five unread items; opening one should bring the badge down
		// to "4".
		assertEquals("5", unreadCount(inbox));
		assertNoMarkup(((TextView) row(list, "Welcome aboard").findViewById(R.id.inbox_date)).getText());
		row(list, "Welcome aboard").findViewById(R.id.inbox_entry).performClick();
		// Opening the entry is asynchronous; the backend's read list holds one id once the read
		// mark has been sent.
		waitFor(() -> backend.user(ANNA).getAsJsonArray("read").size() == 1);
		assertEquals(50, backend.user(ANNA).getAsJsonArray("read").get(0).getAsLong());
		waitFor(() -> "4".equals(unreadCount(inbox)));
	}

	@Test
	public void followingFollowsSuggestedUserAndUserInfoUnfollows() throws Exception {
		login(ANNA);
		Intent intent = tab(FollowerFollowingActivity.class, TwoGoButtonBar.Entry.COMMUNITY);
		intent.putExtra("openCommunity", FollowerFollowingActivity.Type.Following.name());
		FollowerFollowingActivity community = start(FollowerFollowingActivity.class, intent);
		ListView list = community.findViewById(android.R.id.list);
		// The following list starts empty, so ADD shows suggestions instead of a dialog.
		assertEquals(0, list.getAdapter().getCount());
		community.findViewById(FollowerFollowingActivity.ADD.id).performClick();
		ListView suggested = community.findViewById(R.id.userlist);
		assertTrue(suggested.getAdapter().getCount() > 0);
		// Stays at -1 if no suggestion starts with "Jonas". If several match, the last one wins.
		int jonas = -1;
		for (int i = 0; i < suggested.getAdapter().getCount(); i++) {
			TextView name = suggested.getAdapter().getView(i, null, suggested).findViewById(R.id.user_displayname);
			if (name.getText().toString().startsWith("Jonas")) {
				jonas = i;
			}
		}
		suggested.performItemClick(null, jonas, jonas);
		JsonElement jonasId = backend.user(JONAS).getAsJsonObject("user").get("id");
		// Ids are compared as JsonElements, so contains works on equal JSON values.
		waitFor(() -> backend.user(ANNA).getAsJsonArray("following").contains(jonasId));
		waitFor(() -> list.getAdapter().getCount() == 1);
		// With one followed user, ADD now shows dialog 0 rather than the suggestion list.
		community.findViewById(FollowerFollowingActivity.ADD.id).performClick();
		assertEquals(Integer.valueOf(0), shadowOf(community).getLastShownDialogId());
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(((TextView) row.findViewById(R.id.user_displayname)).getText().toString().startsWith("Jonas"));
		// Clicking the row opens the user's info screen, where UNFOLLOW removes the follow again.
		row.performClick();
		Activity info = next(community);
		assertEquals(UserInfoActivity.class, info.getClass());
		info.findViewById(UserInfoActivity.UNFOLLOW.id).performClick();
		waitFor(() -> backend.user(ANNA).getAsJsonArray("following").size() == 0);
		waitFor(() -> info.findViewById(UserInfoActivity.UNFOLLOW.id).getVisibility() != View.VISIBLE);
	}

	@Test
	public void followerInviteIsSharedAndItsLinkMakesTheOpenerFollow() throws Exception {
		login(ANNA);
		FollowerFollowingActivity community = start(FollowerFollowingActivity.class, tab(FollowerFollowingActivity.class, TwoGoButtonBar.Entry.COMMUNITY));
		// On the followers view ADD shares an invite instead: a chooser wrapping a SEND intent.
		community.findViewById(FollowerFollowingActivity.ADD.id).performClick();
		waitFor(() -> shadowOf(community).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(community).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String link = send.getStringExtra(Intent.EXTRA_TEXT).replaceAll("(?s).*(https://\\S+).*", "$1");
		// Logs out so the link is opened by a different user, who logs in through the form it
		// leads to.
		ActivityHelper.logout(null);
		LoginActivity opened = LoginJobsTest.launch(Uri.parse(link));
		DayViewActivity day = start(DayViewActivity.class, LoginJobsTest.logIn(opened, JONAS, PASSWORD, null));
		// After login the day view forwards to the community screen, and the opener now follows
		// the inviter.
		waitFor(() -> shadowOf(day).peekNextStartedActivity() != null);
		assertEquals(FollowerFollowingActivity.class.getName(), shadowOf(day).getNextStartedActivity().getComponent().getClassName());
		assertTrue(backend.user(JONAS).getAsJsonArray("following").contains(backend.user(ANNA).getAsJsonObject("user").get("id")));
	}

	@Test
	public void inboxMarksAllRead() throws Exception {
		login(ANNA);
		InboxActivity inbox = start(InboxActivity.class, tab(InboxActivity.class, TwoGoButtonBar.Entry.MESSAGES));
		inbox.findViewById(InboxActivity.MARK_AS_READ.id).performClick();
		// Mark-all stores three ids. The badge goes from 5 to 2, so two counted items are not
		// among those marked.
		waitFor(() -> backend.user(ANNA).getAsJsonArray("read").size() == 3);
		waitFor(() -> "2".equals(unreadCount(inbox)));
		// Once nothing is left to mark, the action is hidden.
		assertEquals(View.GONE, inbox.findViewById(InboxActivity.MARK_AS_READ.id).getVisibility());
	}

	@Test
	public void inboxEventJoinOpensRideFormWithEventRide() throws Exception {
		login(JONAS);
		InboxActivity inbox = start(InboxActivity.class, tab(InboxActivity.class, TwoGoButtonBar.Entry.MESSAGES));
		row(inbox.findViewById(R.id.inbox_list), "Car-free day in Walldorf").findViewById(R.id.inbox_entry).performClick();
		// The event dialog's first button joins. It leads to the day view, which opens the ride
		// form prefilled for the event.
		tapDialogButton(R.id.dialogBtn1);
		Activity day = next(inbox);
		assertEquals(DayViewActivity.class, day.getClass());
		waitFor(() -> shadowOf(day).peekNextStartedActivity() != null);
		Intent form = shadowOf(day).getNextStartedActivity();
		assertEquals(EditIntentActivity.class.getName(), form.getComponent().getClassName());
		CreateRideState state = (CreateRideState) form.getSerializableExtra("EXTRA_RIDE_CREATE_STATE");
		assertEquals("WORK", state.dest1ShortName);
		// Only the day of the month is compared: the form should start two days from today.
		assertEquals(java.time.LocalDate.now().plusDays(2).getDayOfMonth(), state.start1.get(java.util.Calendar.DAY_OF_MONTH));
	}

	@Test
	public void inboxGamificationCardsAcceptAndRevoke() throws Exception {
		login(ANNA);
		InboxActivity inbox = start(InboxActivity.class, tab(InboxActivity.class, TwoGoButtonBar.Entry.MESSAGES));
		ListView list = inbox.findViewById(R.id.inbox_list);
		String experience = inbox.getString(R.string.tou_experience_intro_new), lottery = inbox.getString(R.string.tou_lottery_intro_new);
		// The experience card is accepted with the first dialog button and the lottery card
		// revoked with the third. Each card leaves the list once the backend records its status.
		touRow(list, experience).findViewById(R.id.inbox_tou_container).performClick();
		tapDialogButton(R.id.dialogBtn1);
		waitFor(() -> "ACCEPTED".equals(status(ANNA, "experience")));
		waitFor(() -> touRow(list, experience) == null);
		touRow(list, lottery).findViewById(R.id.inbox_tou_container).performClick();
		tapDialogButton(R.id.dialogBtn3);
		waitFor(() -> "REVOKED".equals(status(ANNA, "lottery")));
		waitFor(() -> touRow(list, lottery) == null);
		// Two cards handled take the badge from 5 to 3, so each card counted as one unread item.
		assertEquals("3", unreadCount(inbox));
	}

	@Test
	public void buttonBarOpensEachTab() throws Exception {
		login(ANNA);
		InboxActivity inbox = start(InboxActivity.class, tab(InboxActivity.class, TwoGoButtonBar.Entry.MESSAGES));
		// Rides and add both lead to the day view; add is not a separate screen.
		assertEquals(DayViewActivity.class.getName(), opened(inbox, R.id.button_bar_rides));
		assertEquals(DayViewActivity.class.getName(), opened(inbox, R.id.button_bar_add));
		assertEquals(FollowerFollowingActivity.class.getName(), opened(inbox, R.id.button_bar_community));
		MeActivity me = start(MeActivity.class, tab(MeActivity.class, TwoGoButtonBar.Entry.PROFILE));
		assertEquals("5", unreadCount(me));
		assertEquals(InboxActivity.class.getName(), opened(me, R.id.button_bar_messages));
		FollowerFollowingActivity community = start(FollowerFollowingActivity.class, tab(FollowerFollowingActivity.class, TwoGoButtonBar.Entry.COMMUNITY));
		assertEquals(MeActivity.class.getName(), opened(community, R.id.button_bar_profile));
	}

	@Test
	public void alertForBlockedAccountLogsOut() throws Exception {
		login(ANNA);
		InboxActivity inbox = start(InboxActivity.class, tab(InboxActivity.class, TwoGoButtonBar.Entry.MESSAGES));
		// The JSON payload carries the text shown; the blocked-account code makes dismissing the
		// alert log out.
		AlertActivity.showAlert(inbox, "Alert", null, DataAccessor.ErrorCode.GBAAS_BLOCKED, "{\"message\":\"Your account is blocked.\"}");
		Activity alert = next(inbox);
		assertEquals("Your account is blocked.", ((TextView) alert.findViewById(R.id.alert)).getText().toString());
		alert.findViewById(R.id.ab_icon_0).performClick();
		assertTrue(alert.isFinishing());
		// After dismissing, OAuth credentials and the content model are both gone.
		assertFalse(AppGlobal._security.hasOAuthCredentials());
		assertNull(AppGlobal._contentProvider.getModel());
	}

	@Test
	public void alertForOutdatedAppOpensStoreAndPlainAlertJustCloses() throws Exception {
		login(ANNA);
		InboxActivity inbox = start(InboxActivity.class, tab(InboxActivity.class, TwoGoButtonBar.Entry.MESSAGES));
		AlertActivity.showAlert(inbox, "Alert", null, DataAccessor.ErrorCode.SERVICE_DEPRECATED_USER_AGENT, null);
		Activity alert = next(inbox);
		assertEquals(inbox.getString(R.string.alert_msg_deprecated_client), ((TextView) alert.findViewById(R.id.alert)).getText().toString());
		alert.findViewById(R.id.ab_icon_0).performClick();
		Intent store = shadowOf(alert).getNextStartedActivity();
		// The deprecated-client alert sends the user to the app's store page when dismissed.
		assertEquals("market://details?id=com.sap.twogoandroid", store.getDataString());
		assertTrue(alert.isFinishing());
		// A plain alert starts nothing and keeps the session, in contrast to the two error codes
		// above.
		AlertActivity.showAlert(inbox, "Note", null, "Ride saved.");
		Activity plain = next(inbox);
		assertEquals("Ride saved.", ((TextView) plain.findViewById(R.id.alert)).getText().toString());
		plain.findViewById(R.id.ab_icon_0).performClick();
		assertTrue(plain.isFinishing());
		assertNull(shadowOf(plain).getNextStartedActivity());
		assertTrue(AppGlobal._security.hasOAuthCredentials());
	}

	@Test
	public void tutorialCoachMarkShowsOnFirstStartOnce() throws Exception {
		login(ANNA);
		DayViewActivity day = start(DayViewActivity.class, tab(DayViewActivity.class, TwoGoButtonBar.Entry.RIDES));
		// Advances the main looper's clock five seconds so that a coach mark posted with a delay
		// gets started.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Intent coach = shadowOf(day).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), coach.getComponent().getClassName());
		assertTrue(coach.getStringExtra(TutorialActivity.EXTRA_TEXT).contains(day.getString(R.string.title_create_first_ride)));
		// Shown tutorials are stored in a user property, and that record is what keeps the coach
		// mark from showing again.
		waitFor(() -> String.valueOf(backend.user(ANNA).getAsJsonObject("properties").get("com.sap.twogoandroid.property.tutorials")).contains("PlusButton"));
		TutorialActivity tutorial = start(TutorialActivity.class, coach);
		assertTrue(((TextView) tutorial.findViewById(R.id.tutorial_text)).getText().toString().contains(day.getString(R.string.title_create_first_ride)));
		assertNoMarkup(((TextView) tutorial.findViewById(R.id.tutorial_text)).getText());
		tutorial.findViewById(R.id.next_btn).performClick();
		assertTrue(tutorial.isFinishing());
		// A second start of the day view, after the tutorial was recorded, must start nothing.
		DayViewActivity again = start(DayViewActivity.class, tab(DayViewActivity.class, TwoGoButtonBar.Entry.RIDES));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void tutorialSkipsPlusButtonForUserWithRidesAndShowsCopy() throws Exception {
		login(JONAS);
		DayViewActivity day = start(DayViewActivity.class, tab(DayViewActivity.class, TwoGoButtonBar.Entry.RIDES));
		// Waits for the rides to show. A user who already has rides gets the copy-ride tip instead
		// of the create-first-ride tip.
		waitFor(() -> ((ListView) day.findViewById(android.R.id.list)).getChildCount() > 0);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Intent coach = shadowOf(day).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), coach.getComponent().getClassName());
		assertTrue(coach.getStringExtra(TutorialActivity.EXTRA_TEXT).contains(day.getString(R.string.title_copy_ride)));
		waitFor(() -> String.valueOf(backend.user(JONAS).getAsJsonObject("properties").get("com.sap.twogoandroid.property.tutorials")).contains("Copy"));
	}
}
