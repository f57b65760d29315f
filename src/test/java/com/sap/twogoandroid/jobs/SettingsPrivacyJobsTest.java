/*
 * Robolectric tests for the settings menu, the privacy screen and the support screen, each checked
 * against the fake backend, the stored preferences or the intents the screen starts. The passcode
 * tests go through VaultPasswordActivity and hand its result back by hand, because Robolectric
 * does not return activity results by itself. Contact creation runs against Contacts, an in-memory
 * provider registered under the contacts authority, which records inserts and handles the contact
 * utility's query and the delete used to remove contacts. The text helpers flatten dialog windows,
 * including WebView content, so texts from the server or the bundled pages can be found by a
 * substring.
 */
package com.sap.twogoandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sap.android.util.os.ContactUtil;
import com.sap.twogoandroid.AppTest;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.ActivityHelper;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.activities.LoginActivity;
import com.sap.twogoandroid.activities.SettingsActivity;
import com.sap.twogoandroid.activities.SettingsPrivacyActivity;
import com.sap.twogoandroid.activities.SettingsSupportHelpActivity;
import com.sap.twogoandroid.activities.VaultPasswordActivity;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.misc.TwoGoPreferences;
import com.sap.twogoandroid.model.ModelFriend;
import com.sap.twogoandroid.model.ModelObjectArrayResponse;
import com.sap.twogoandroid.model.ModelRideIntent;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.widget.TwoGoDialog;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsPrivacyJobsTest extends AppTest {

	/**
	 * Granted through the shadow application, so the app's permission check passes without a
	 * prompt.
	 */
	private static void grant(String permission) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
	}

	/**
	 * Returns the value of the first property whose key ends with the suffix, in the JSON object's
	 * entry order, or null when none does; boolean values come back as "true" or "false".
	 */
	private static String property(String logon, String suffix) {
		for (var e : backend.user(logon).getAsJsonObject("properties").entrySet()) {
			if (e.getKey().endsWith(suffix)) {
				return e.getValue().getAsString();
			}
		}
		return null;
	}

	private SettingsPrivacyActivity privacy() {
		return start(SettingsPrivacyActivity.class, ActivityHelper.createIntent(RuntimeEnvironment.getApplication(), SettingsPrivacyActivity.class));
	}

	@Test
	public void settingsRowsOpenTheirScreens() throws Exception {
		login(ANNA);
		SettingsActivity settings = start(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
		// Parallel arrays: a tap on rows[i] must start the screen named screens[i].
		int[] rows = { R.id.settings_user, R.id.settings_commuting_options, R.id.settings_locations, R.id.settings_cars, R.id.settings_notifications,
				R.id.settings_blacklist, R.id.settings_privacy, R.id.settings_support_help };
		String[] screens = { "SettingsProfileActivity", "SettingsCommutingOptionsActivity", "SettingsLocationsActivity", "SettingsCarsActivity",
				"SettingsNotificationsActivity", "SettingsBlacklistActivity", "SettingsPrivacyActivity", "SettingsSupportHelpActivity" };
		for (int i = 0; i < rows.length; i++) {
			settings.findViewById(rows[i]).performClick();
			// Each started activity is taken off the queue before the next click, so every pass
			// checks its own row's screen.
			Activity screen = next(settings);
			assertEquals(screens[i], screen.getClass().getSimpleName());
		}
		settings.findViewById(R.id.settings_review_on_app_store).performClick();
		// The review row starts an external VIEW intent rather than a screen of the app.
		assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());
		assertFalse(((TextView) settings.findViewById(R.id.settings_review_on_app_store)).getText().toString().isEmpty());
	}

	@Test
	public void locationSharingIsStoredOnTheServer() throws Exception {
		login(ANNA);
		grant(Manifest.permission.ACCESS_FINE_LOCATION);
		SettingsPrivacyActivity screen = privacy();
		// Each click toggles the setting, and each state is awaited on the server before the next
		// click.
		screen.findViewById(R.id.location_sharing).performClick();
		waitFor(() -> "true".equals(property(ANNA, "shareLocation")));
		screen.findViewById(R.id.location_sharing).performClick();
		waitFor(() -> "false".equals(property(ANNA, "shareLocation")));
	}

	@Test
	public void pushOffUnregistersTheDeviceAndOnLogsInAgain() throws Exception {
		login(ANNA);
		// The registration ID is read only after the push helper reports itself enabled.
		waitFor(() -> AppGlobal._gcmHelper.isEnabled());
		AppGlobal._contentProvider.asyncRegisterDevice(AppGlobal._gcmHelper.getRegistrationID(), C.PushNotificationDeviceType.Android, null);
		waitFor(() -> backend.user(ANNA).getAsJsonArray("devices").size() == 1);
		// Set beforehand so the checkbox starts checked and the first click turns push off.
		TwoGoPreferences.setAllowPushNotifications(true);
		SettingsPrivacyActivity screen = privacy();
		CheckBox push = screen.findViewById(R.id.push_notifications);
		assertTrue(push.isChecked());
		push.performClick();
		// Turning push off removes the device on the server and clears the preference; turning it
		// on sets the preference and leads to the device being registered again.
		waitFor(() -> backend.user(ANNA).getAsJsonArray("devices").isEmpty());
		assertFalse(TwoGoPreferences.getAllowPushNotifications());
		push.performClick();
		assertTrue(TwoGoPreferences.getAllowPushNotifications());
		waitFor(() -> backend.user(ANNA).getAsJsonArray("devices").size() == 1);
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Fills VaultPasswordActivity as started by the privacy screen, saves, and hands its result back. */
	private static void passcode(SettingsPrivacyActivity screen, String old, String passcode) throws Exception {
		// Peeking leaves the intent in the queue for next(), and the same intent is needed so
		// receiveResult matches the request.
		Intent sent = shadowOf(screen).peekNextStartedActivity();
		Activity vault = next(screen);
		// A null old passcode means none is set yet, so only the two new fields are filled.
		if (old != null) {
			type(vault, R.id.old_password, old);
		}
		type(vault, R.id.enter_password, passcode);
		type(vault, R.id.reenter_password, passcode);
		vault.findViewById(VaultPasswordActivity.SAVE.id).performClick();
		// The activity finishes only on a valid save.
		assertTrue(vault.isFinishing());
		// Delivers the vault screen's result code and data to the privacy screen's result
		// handling.
		shadowOf(screen).receiveResult(sent, shadowOf(vault).getResultCode(), shadowOf(vault).getResultIntent());
	}

	@Test
	public void passcodeIsSetChangedAndRemoved() throws Exception {
		login(ANNA);
		SettingsPrivacyActivity screen = privacy();
		// The "set password" row stays hidden until a passcode exists.
		assertEquals(View.GONE, screen.findViewById(R.id.vault_set_password).getVisibility());
		screen.findViewById(R.id.vault).performClick();
		passcode(screen, null, "secret1");
		assertTrue(AppGlobal._security.usesVaultPassword());
		assertTrue(AppGlobal._security.checkVaultPassword("secret1"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.vault_set_password).getVisibility());

		screen.findViewById(R.id.vault_set_password).performClick();
		passcode(screen, "secret1", "secret22");
		assertTrue(AppGlobal._security.checkVaultPassword("secret22"));

		// With a passcode set, the vault row asks for the current passcode in a dialog, and
		// confirming it removes the passcode.
		screen.findViewById(R.id.vault).performClick();
		TwoGoDialog dialog = (TwoGoDialog) ShadowDialog.getLatestDialog();
		dialog.getEditTextView().setText("secret22");
		dialog.findViewById(R.id.dialogBtn1).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(AppGlobal._security.usesVaultPassword());
		assertEquals(View.GONE, screen.findViewById(R.id.vault_set_password).getVisibility());
	}

	@Test
	public void passcodesTooShortOrNotMatchingAreRefused() throws Exception {
		login(ANNA);
		SettingsPrivacyActivity screen = privacy();
		screen.findViewById(R.id.vault).performClick();
		Activity vault = next(screen);
		View save = vault.findViewById(VaultPasswordActivity.SAVE.id);
		// A five-character passcode keeps SAVE hidden, while the seven-character one below shows
		// it.
		type(vault, R.id.enter_password, "abc12");
		type(vault, R.id.reenter_password, "abc12");
		assertFalse(save.getVisibility() == View.VISIBLE);
		type(vault, R.id.enter_password, "secret1");
		type(vault, R.id.reenter_password, "secret1");
		assertEquals(View.VISIBLE, save.getVisibility());
		// With a mismatching re-entry SAVE stays visible, but the click refuses, leaves the screen
		// open and clears the re-entry field.
		type(vault, R.id.reenter_password, "secret2");
		save.performClick();
		assertFalse(vault.isFinishing());
		assertEquals("", ((EditText) vault.findViewById(R.id.reenter_password)).getText().toString());
	}

	@Test
	public void aWrongCurrentPasscodeKeepsTheVault() throws Exception {
		login(ANNA);
		SettingsPrivacyActivity screen = privacy();
		screen.findViewById(R.id.vault).performClick();
		passcode(screen, null, "secret1");
		screen.findViewById(R.id.vault_set_password).performClick();
		Activity vault = next(screen);
		// A wrong current passcode keeps the vault screen open, and a wrong one in the removal
		// dialog keeps the dialog open; the first passcode still works afterwards.
		type(vault, R.id.old_password, "wrong11");
		type(vault, R.id.enter_password, "secret22");
		type(vault, R.id.reenter_password, "secret22");
		vault.findViewById(VaultPasswordActivity.SAVE.id).performClick();
		assertFalse(vault.isFinishing());
		screen.findViewById(R.id.vault).performClick();
		TwoGoDialog dialog = (TwoGoDialog) ShadowDialog.getLatestDialog();
		dialog.getEditTextView().setText("wrong11");
		dialog.findViewById(R.id.dialogBtn1).performClick();
		assertTrue(dialog.isShowing());
		assertTrue(AppGlobal._security.checkVaultPassword("secret1"));
	}

	@Test
	public void passcodeTimeoutIsChosenFromTheList() throws Exception {
		login(ANNA);
		SettingsPrivacyActivity screen = privacy();
		screen.findViewById(R.id.vault).performClick();
		passcode(screen, null, "secret1");
		screen.findViewById(R.id.vault_set_timeout).performClick();
		// Idling shows the choice dialog before it is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialogList);
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.scrollText).getVisibility());
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.dialogTextHTML).getVisibility());
		// Position 2 is stored as timeout 2, and the label at index 2 of the same string array is
		// shown on the screen.
		shadowOf(list).performItemClick(2);
		assertEquals(2, TwoGoPreferences.getVaultTimeout());
		String[] items = screen.getResources().getStringArray(R.array.pref_vault_timeout);
		assertEquals(items[2], ((TextView) screen.findViewById(R.id.vault_timeout)).getText().toString());
	}

	@Test
	public void privacyStatementAndTermsOfUseShowTheServersTexts() throws Exception {
		login(ANNA);
		SettingsPrivacyActivity screen = privacy();
		screen.findViewById(R.id.privacy_statement).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The statement may be shown in a TextView or a WebView, so the text helper covers both.
		assertTrue(text(ShadowDialog.getLatestDialog()).contains("We keep your name"));
		ShadowDialog.getLatestDialog().dismiss();
		screen.findViewById(R.id.terms_of_use).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(text(ShadowDialog.getLatestDialog()).contains("You share rides at your own risk"));
	}

	private static String text(android.app.Dialog dialog) {
		// The decor view covers the whole dialog window, title and buttons included.
		return text(dialog.getWindow().getDecorView());
	}

	private static String text(View root) {
		StringBuilder b = new StringBuilder();
		collect(root, b);
		return b.toString();
	}

	private static void collect(View v, StringBuilder b) {
		if (v instanceof TextView) {
			b.append(((TextView) v).getText()).append('\n');
		}
		// A WebView holds its page outside any TextView: the data last loaded through
		// loadDataWithBaseURL (empty if none) is added, then the last loaded URL, which
		// StringBuilder writes as "null" when there is none.
		if (v instanceof android.webkit.WebView) {
			var shadow = shadowOf((android.webkit.WebView) v);
			b.append(shadow.getLastLoadDataWithBaseURL() != null ? shadow.getLastLoadDataWithBaseURL().data : "").append(shadow.getLastLoadedUrl()).append('\n');
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				collect(((android.view.ViewGroup) v).getChildAt(i), b);
			}
		}
	}

	/** A contacts store double: keeps the raw contacts and data rows written and answers ContactUtil's data query. */
	public static class Contacts extends android.content.ContentProvider {
		/**
		 * Rows written through insert, kept in insertion order: raw contacts in raw and all other
		 * rows in data.
		 */
		final java.util.List<ContentValues> raw = new java.util.ArrayList<>(), data = new java.util.ArrayList<>();

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

		@Override public Uri insert(Uri uri, ContentValues v) {
			// Only the RawContacts URI goes to raw; every other URI, names and phones included,
			// goes to data.
			java.util.List<ContentValues> rows = uri.equals(RawContacts.CONTENT_URI) ? raw : data;
			// Ids count across both lists, so they are unique as long as nothing has been deleted;
			// for example, a first raw contact gets 1 and its next two data rows get 2 and 3.
			v.put(BaseColumns._ID, (long) raw.size() + data.size() + 1);
			rows.add(v);
			return ContentUris.withAppendedId(uri, v.getAsLong(BaseColumns._ID));
		}

		@Override public int delete(Uri uri, String selection, String[] args) {
			// Deletion is supported only by SYNC1. Raw contacts with a matching SYNC1 are removed
			// and their ids recorded (gone.add returns true for a new id), then every data row
			// pointing to one of them goes too; the count is of raw contacts only.
			assertEquals(RawContacts.SYNC1 + " = ?", selection);
			java.util.Set<Long> gone = new java.util.HashSet<>();
			raw.removeIf(r -> args[0].equals(r.getAsString(RawContacts.SYNC1)) && gone.add(r.getAsLong(BaseColumns._ID)));
			data.removeIf(d -> gone.contains(d.getAsLong(Data.RAW_CONTACT_ID)));
			return gone.size();
		}

		/**
		 * The selection is ignored: a data row is returned when its MIMETYPE is among the
		 * arguments, with the display name taken from the StructuredName row of the same raw
		 * contact, or null. Six values go in a fixed order, so the projection must have exactly
		 * six columns in that order, or addRow throws.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			for (ContentValues d : data) {
				if (java.util.Arrays.asList(args).contains(d.getAsString(Data.MIMETYPE))) {
					String name = data.stream().filter(n -> n.get(Data.RAW_CONTACT_ID).equals(d.get(Data.RAW_CONTACT_ID)) && StructuredName.CONTENT_ITEM_TYPE.equals(n.get(Data.MIMETYPE)))
							.map(n -> n.getAsString(StructuredName.DISPLAY_NAME)).findFirst().orElse(null);
					c.addRow(new Object[] { d.get(Data.RAW_CONTACT_ID), name, d.get(Data.MIMETYPE), d.get(Data.DATA1), d.get(Data.DATA2), d.get(Data.DATA3) });
				}
			}
			return c;
		}
	}

	@Test
	public void contactsAreCreatedForTheRidesParticipantsWithThePrefixAndRemovedWhenOff() throws Exception {
		login(ANNA);
		// Tomorrow at 07:30, so the ride lies in the future.
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DAY_OF_MONTH, 1);
		start.set(Calendar.HOUR_OF_DAY, 7);
		start.set(Calendar.MINUTE, 30);
		ModelObjectArrayResponse<ModelRideIntent> created = new ModelObjectArrayResponse<>(ModelRideIntent.class);
		boolean[] done = {false};
		// The ride is created as the first user; the test then logs in as the other user, and the
		// contact checked below is the first user's.
		AppGlobal._contentProvider.asyncCreateRideIntent(rideState(C.ROLE.Passenger, start), new DataAccessor.OnServerTaskCompleted<ModelObjectArrayResponse<ModelRideIntent>>() {
			public void onServerTaskCompleted() { done[0] = true; }
			public ModelObjectArrayResponse<ModelRideIntent> getResponse() { return created; }
		});
		waitFor(() -> done[0]);
		login(JONAS);
		// The double is registered before contacts are switched on, so every contact write lands
		// in it.
		Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		grant(Manifest.permission.WRITE_CONTACTS);
		SettingsPrivacyActivity screen = privacy();
		screen.findViewById(R.id.create_contacts).performClick();
		assertTrue(TwoGoPreferences.getCreateContacts());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.create_contacts_details).getVisibility());
		screen.findViewById(R.id.contact_details_last).performClick();
		assertEquals(C.ContactPrefixField.LastName, TwoGoPreferences.getContactPrefixField());
		// The prefix is typed with spaces around it and stored trimmed.
		type(screen, R.id.contact_prefix, " Ride ");
		assertEquals("Ride", TwoGoPreferences.getContactPrefix());
		ModelFriend anna = ContactUtil.getContacts(screen, false, 0, 0).iterator().next();
		// With the last name chosen as the prefix field, the prefix is put into the last name and
		// the first name is left unchanged.
		assertEquals("Anna Becker|Anna|Ride (0) Becker|[+4915112345601]", anna.displayName + "|" + anna.firstName + "|" + anna.lastName + "|" + anna.phones);
		// One raw contact was written for the ride's participant.
		assertEquals(1, contacts.raw.size());
		screen.findViewById(R.id.create_contacts).performClick();
		assertFalse(TwoGoPreferences.getCreateContacts());
		// Switching off goes through delete(), which empties both the raw contacts and their data
		// rows.
		assertTrue(contacts.raw.isEmpty() && contacts.data.isEmpty());
	}

	@Test
	public void logoutShowsLoginAndForgetsTheUser() throws Exception {
		waitFor(() -> AppGlobal._gcmHelper.isEnabled());
		login(ANNA);
		// Copied while logged in so the tokens can still be checked on the server after logout.
		String access = new String(AppGlobal._security.getOAuthAccessToken()), refresh = new String(AppGlobal._security.getOAuthRefreshToken());
		assertEquals(1, backend.user(ANNA).getAsJsonArray("devices").size());
		assertTrue(backend.isValid(access) && backend.isValid(refresh));
		SettingsPrivacyActivity screen = privacy();
		screen.findViewById(SettingsPrivacyActivity.LOGOUT.id).performClick();
		// A null model marks the end of the local logout; the server's token revocation and device
		// removal are awaited separately below.
		waitFor(() -> AppGlobal._contentProvider.getModel() == null);
		assertEquals(LoginActivity.class, next(screen).getClass());
		assertNull(AppGlobal._contentProvider.getUser());
		assertNull(AppGlobal._security.getTwoGoUsername());
		waitFor(() -> !backend.isValid(access) && !backend.isValid(refresh) && backend.user(ANNA).getAsJsonArray("devices").isEmpty());
	}

	private SettingsSupportHelpActivity support() {
		return start(SettingsSupportHelpActivity.class, ActivityHelper.createIntent(RuntimeEnvironment.getApplication(), SettingsSupportHelpActivity.class));
	}

	@Test
	public void feedbackWritesAMailAndHelpOpensTheOnlineHelp() throws Exception {
		login(ANNA);
		SettingsSupportHelpActivity screen = support();
		screen.findViewById(R.id.settings_feedback).performClick();
		// Feedback wraps the mail in a chooser; the send intent itself travels in EXTRA_INTENT.
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
		screen.findViewById(R.id.settings_help).performClick();
		Intent help = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertTrue(help.getDataString().endsWith("/web/content/Doc/en"));
	}

	@Test
	public void hotlineListsTheSitesSupportContactsAndMailsThem() throws Exception {
		login(ANNA);
		SettingsSupportHelpActivity screen = support();
		screen.findViewById(R.id.settings_hotline).performClick();
		Activity hotline = next(screen);
		ListView list = hotline.findViewById(android.R.id.list);
		// The site has exactly one support contact, and tapping it starts a mail addressed to it.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(text(row).contains("carpool-support@kraichgau-logistics.example"));
		row.performClick();
		Intent mail = shadowOf(hotline).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("carpool-support@kraichgau-logistics.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void resetTutorialsStoresTheIntroAsLastShown() throws Exception {
		login(ANNA);
		// Marks the last tutorial as shown; the reset stores "Intro" on the server, and
		// values()[1] is then the next one.
		Misc.setLastShownTutorial(C.Tutorial.values()[C.Tutorial.values().length - 1]);
		SettingsSupportHelpActivity screen = support();
		screen.findViewById(R.id.reset_tutorials).performClick();
		waitFor(() -> "Intro".equals(property(ANNA, "tutorials")));
		assertEquals(C.Tutorial.values()[1], Misc.getNextTutorial());
		assertEquals(screen.getString(R.string.msg_reset_tutorials), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void licencesShowTheBundledPageAndTheVersionIsShown() throws Exception {
		login(ANNA);
		SettingsSupportHelpActivity screen = support();
		assertTrue(((TextView) screen.findViewById(R.id.about)).getText().toString().contains(Misc.getVersion()));
		screen.findViewById(R.id.licenses).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(text(ShadowDialog.getLatestDialog()).contains("file:///android_asset/licenses/licenses.html"));
		// Opening the asset proves the page is bundled, since open throws an IOException when it
		// is missing.
		screen.getAssets().open("licenses/licenses.html").close();
	}

	@Test
	public void errorReportMailsTheStoredTracesOnce() throws Exception {
		login(ANNA);
		AppGlobal._security.setExceptionTraces("java.lang.IllegalStateException: test");
		SettingsSupportHelpActivity screen = support();
		View icon = screen.findViewById(SettingsSupportHelpActivity.SEND_ERROR_REPORT.id);
		assertEquals(View.VISIBLE, icon.getVisibility());
		// With this check on, starting an activity that no app handles throws
		// ActivityNotFoundException, so the first click sends nothing and the traces are kept.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		icon.performClick();
		assertEquals("java.lang.IllegalStateException: test", AppGlobal._security.getExceptionTraces());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		// With the check off the mail starts; only then are the traces cleared and the icon
		// hidden.
		icon.performClick();
		Intent mail = shadowOf(screen).getNextStartedActivity();
		assertEquals("java.lang.IllegalStateException: test", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertNull(AppGlobal._security.getExceptionTraces());
		assertFalse(icon.getVisibility() == View.VISIBLE);
	}
}
