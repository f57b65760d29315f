/*
 * Robolectric tests that drive the profile screens end to end against a backend fake whose
 * per-user JSON is read through backend.user. These screens are the me tab, the user info page,
 * the complete-profile page and the complete-address page. Helpers remove a stored location
 * through the app's ContentProvider and load the model again, fill in the most recent location
 * picker and click its address row, and find a stored location in the backend by short name. Each
 * test logs a user in, starts an activity and clicks its views, then waits until both the backend
 * JSON and the app's model show the result. The helpers that read AppGlobal._contentProvider
 * (getPOIWork, getPOIHome, suggested) depend on login having run first, because that provider is
 * static shared state.
 */
package com.sap.twogoandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.View;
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
import com.sap.twogoandroid.activities.CompleteAddressActivity;
import com.sap.twogoandroid.activities.CompleteProfileActivity;
import com.sap.twogoandroid.activities.MeActivity;
import com.sap.twogoandroid.activities.UserInfoActivity;
import com.sap.twogoandroid.activities.SettingsActivity;
import com.sap.twogoandroid.activities.SettingsCarsActivity;
import com.sap.twogoandroid.activities.SettingsLocationsActivity;
import com.sap.twogoandroid.activities.SettingsProfileActivity;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.model.ModelNativeResponse;
import com.sap.twogoandroid.model.ModelPOI;
import com.sap.twogoandroid.model.ModelUser;
import com.sap.twogoandroid.widget.TwoGoButtonBar;
import com.sap.twogoandroid.widget.TwoGoDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ProfileJobsTest extends AppTest {

	/**
	 * Builds the launch intent for a tab screen and stores the button bar entry under the
	 * "EXTRA_ACTIVE_BUTTONBAR_ENTRY" key.
	 */
	private static Intent tab(Class<? extends Activity> type, TwoGoButtonBar.Entry entry) {
		Intent intent = ActivityHelper.createIntent(RuntimeEnvironment.getApplication(), type);
		intent.putExtra("EXTRA_ACTIVE_BUTTONBAR_ENTRY", entry);
		return intent;
	}

	/** Deletes the user's WORK (or HOME) location through the app and reloads the model. */
	private static void removeWork(String user) throws Exception {
		remove(user, AppGlobal._contentProvider.getPOIWork());
	}

	/**
	 * The delete callback ignores completion, so the helper instead waits on the backend JSON and
	 * then calls loadModel with forced flag true, so later provider getters are read after the
	 * deletion.
	 */
	private static void remove(String user, ModelPOI poi) throws Exception {
		ContentProvider cp = AppGlobal._contentProvider;
		// Handed to the provider through getResponse; its content is never checked here.
		ModelNativeResponse<String> response = new ModelNativeResponse<>(String.class);
		cp.asyncDeleteUserPOI(poi.id, new DataAccessor.OnServerTaskCompleted<ModelNativeResponse<String>>() {
			public ModelNativeResponse<String> getResponse() {
				return response;
			}

			public void onServerTaskCompleted() {
			}
		});
		// Waiting for exactly one remaining location only ends if the user had two before the
		// delete, as with the fixture users' home and work.
		waitFor(() -> backend.user(user).getAsJsonArray("pois").size() == 1);
		cp.loadModel(null, null, true);
	}

	/** Types into the latest location picker and picks the address found. */
	private static void pickAddress(String query) {
		// The picker must be the most recently shown dialog, so this is called right after the
		// click that opens it.
		TwoGoDialog dialog = (TwoGoDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialogEditText)).setText(query);
		ListView list = dialog.getListView();
		// One-element array so the lambda can record the matching row; it stays -1 while nothing
		// matches.
		int[] found = {-1};
		waitFor(() -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// Each adapter item is a SparseArray row whose key 6 holds a ModelPOI. Rows
				// without one, and rows whose type is not ADDRESS, are skipped. For example, the
				// query "Paradeplatz 1" matches an address that begins "Paradeplatz 1, …" through
				// startsWith.
				ModelPOI poi = (ModelPOI) ((SparseArray<?>) list.getAdapter().getItem(i)).get(6);
				if (poi != null && poi.type == ModelPOI.POIType.ADDRESS && poi.location.address.startsWith(query)) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		// Clicks with both position and id set to the found index, since the matching is done by
		// position only.
		list.performItemClick(null, found[0], found[0]);
	}

	/**
	 * Scans the backend's pois array linearly and returns the first entry whose shortName equals
	 * the given name, or null, so callers can wait until it appears.
	 */
	private static JsonObject poi(String user, String name) {
		for (JsonElement e : backend.user(user).getAsJsonArray("pois")) {
			if (name.equals(e.getAsJsonObject().get("shortName").getAsString())) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** Robolectric's showDialog calls only onCreateDialog(int); Android calls onCreateDialog(int, Bundle), which the activity overrides. */
	private static TwoGoDialog showTwoArgDialog(Activity activity, int id) throws Exception {
		// getDeclaredMethod finds only a method declared on the activity's own class, not an
		// inherited one; without such an override this throws NoSuchMethodException.
		java.lang.reflect.Method create = activity.getClass().getDeclaredMethod("onCreateDialog", int.class, android.os.Bundle.class);
		create.setAccessible(true);
		// Invoked with a null Bundle; the cast expects the dialog for this id to be a TwoGoDialog.
		TwoGoDialog dialog = (TwoGoDialog) create.invoke(activity, id, null);
		dialog.show();
		return dialog;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * getNextStartedActivity removes the intent from the shadow's queue, so consecutive calls each
	 * report the screen started by their own click.
	 */
	private static String opened(Activity from, int viewId) {
		from.findViewById(viewId).performClick();
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void meShowsProfileAndSetsWorkplace() throws Exception {
		login(ANNA);
		removeWork(ANNA);
		// The work location is removed first, so the work row shows the "add" label instead of an
		// address.
		MeActivity me = start(MeActivity.class, tab(MeActivity.class, TwoGoButtonBar.Entry.PROFILE));
		assertEquals("Bismarckplatz 1", text(me, R.id.home_address));
		assertEquals(me.getString(R.string.user_info_work_add), text(me, R.id.work_address));
		assertTrue(text(me, R.id.company_name).length() > 0);
		// Clicking the work panel opens the location picker that pickAddress then fills.
		me.findViewById(R.id.user_info_work_panel).performClick();
		pickAddress("Paradeplatz 1");
		waitFor(() -> poi(ANNA, "WORK") != null);
		assertTrue(poi(ANNA, "WORK").getAsJsonObject("location").get("address").getAsString().startsWith("Paradeplatz 1"));
		// The label is updated asynchronously after the server stores the location, so the test
		// waits instead of asserting right away.
		waitFor(() -> "Paradeplatz 1".equals(text(me, R.id.work_address)));
		// Each remaining panel is checked by the screen class it starts.
		assertEquals(SettingsActivity.class.getName(), opened(me, R.id.user_info_settings_panel));
		assertEquals(SettingsCarsActivity.class.getName(), opened(me, R.id.user_info_car_panel));
		assertEquals(SettingsLocationsActivity.class.getName(), opened(me, R.id.user_info_locations_panel));
		assertEquals(SettingsProfileActivity.class.getName(), opened(me, R.id.user_info_email_panel));
	}

	/**
	 * Looks up a suggested user in the loaded model by first name, and throws AssertionError with
	 * that name so a missing fixture fails clearly.
	 */
	private static ModelUser suggested(String firstName) {
		for (ModelUser user : AppGlobal._contentProvider.getModel().suggestedFollowings) {
			if (firstName.equals(user.firstName)) {
				return user;
			}
		}
		throw new AssertionError("not suggested: " + firstName);
	}

	@Test
	public void userInfoBlocksUnblocksTextsAndAddsContact() throws Exception {
		// The shadow package manager reports telephony, so the activity runs as on a device that
		// can text and call.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		login(ANNA);
		Intent intent = ActivityHelper.createIntent(RuntimeEnvironment.getApplication(), UserInfoActivity.class);
		intent.putExtra("LEFT", "Driver");
		intent.putExtra("EXTRA_USER", suggested("Jonas"));
		UserInfoActivity info = start(UserInfoActivity.class, intent);
		assertEquals("Kraichgau Logistics GmbH", text(info, R.id.company_name));
		// The home panel is hidden when the page shows another user.
		assertEquals(View.GONE, info.findViewById(R.id.user_info_home_panel).getVisibility());
		// BLOCK toggles: the first click adds one blacklist entry and the second removes it, and
		// each change is awaited in both the backend and the local provider.
		info.findViewById(UserInfoActivity.BLOCK.id).performClick();
		waitFor(() -> backend.user(ANNA).getAsJsonArray("blacklist").size() == 1);
		assertEquals("Weber", backend.user(ANNA).getAsJsonArray("blacklist").get(0).getAsJsonObject().get("lastName").getAsString());
		waitFor(() -> AppGlobal._contentProvider.getBlacklistEntry(suggested("Jonas")) != null);
		info.findViewById(UserInfoActivity.BLOCK.id).performClick();
		waitFor(() -> backend.user(ANNA).getAsJsonArray("blacklist").size() == 0);
		waitFor(() -> AppGlobal._contentProvider.getBlacklistEntry(suggested("Jonas")) == null);
		info.findViewById(UserInfoActivity.TEXT_MESSAGE.id).performClick();
		Intent sms = shadowOf(info).getNextStartedActivity();
		assertTrue(String.valueOf(sms.getData()).contains("4915112345602"));
		info.findViewById(UserInfoActivity.ADD_TO_FAVORITES.id).performClick();
		// Adding a contact asks for a permission; the intent started right after the request is
		// dequeued unchecked, so the next one read follows the permission result.
		int request = shadowOf(info).getLastRequestedPermission().requestCode;
		shadowOf(info).getNextStartedActivity();
		// The permission is denied, yet an insert-or-edit contact intent with name and phone is
		// still expected.
		info.onRequestPermissionsResult(request, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		Intent contact = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, contact.getAction());
		assertEquals("Jonas Weber", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("+4915112345602", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		// A second page for the same user; checkActivities(true) makes Robolectric fail
		// startActivity for intents no activity resolves, so the call intent fails and the page is
		// expected to start AlertActivity.
		UserInfoActivity caller = start(UserInfoActivity.class, intent);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		caller.findViewById(R.id.user_info_phone_panel).performClick();
		request = shadowOf(caller).getLastRequestedPermission().requestCode;
		caller.onRequestPermissionsResult(request, new String[] {Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(AlertActivity.class.getName(), shadowOf(caller).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void completeProfileUploadsPickedCroppedPhoto() throws Exception {
		// Storage and camera permissions are granted up front, so no permission prompt interrupts
		// the photo flow.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		login(ANNA);
		CompleteProfileActivity profile = start(CompleteProfileActivity.class, ActivityHelper.createIntent(RuntimeEnvironment.getApplication(), CompleteProfileActivity.class));
		profile.findViewById(R.id.add_picture_image).performClick();
		ListView sources = ((TwoGoDialog) ShadowDialog.getLatestDialog()).getListView();
		// Row 0 of the picture source dialog leads to the gallery pick; the looper is idled so the
		// pick intent is actually started.
		sources.performItemClick(null, 0, 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Returning a media store image URI as the pick result makes the page start a crop intent
		// next.
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/7")));
		Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.sap.twogoandroid.file.provider", output.getAuthority());
		Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		// Writes a 200×200 blue PNG where the crop would have saved it, taking the output URI's
		// last segment as the file name inside TwoGo on external storage.
		try (OutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "TwoGo/" + output.getLastPathSegment()))) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, new Intent());
		((TwoGoDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.dialogBtn1).performClick();
		waitFor(() -> backend.user(ANNA).getAsJsonObject("user").has("imageURL"));
		String url = backend.user(ANNA).getAsJsonObject("user").get("imageURL").getAsString();
		// The provider's user must end up with the same URL the backend stored, which shows the
		// model was refreshed after the upload.
		waitFor(() -> url.equals(AppGlobal._contentProvider.getUser().imageURL));
		assertTrue(AppGlobal._contentProvider.getUser().hasOwnImage());
	}

	@Test
	public void completeAddressAddsWorkplaceWithDrivingTime() throws Exception {
		login(ANNA);
		removeWork(ANNA);
		// SINGLE_TOP is passed through createIntent as a flag on the launch intent.
		CompleteAddressActivity address = start(CompleteAddressActivity.class,
				ActivityHelper.createIntent(RuntimeEnvironment.getApplication(), CompleteAddressActivity.class, Intent.FLAG_ACTIVITY_SINGLE_TOP));
		address.findViewById(R.id.add_picture_image).performClick();
		// Robolectric's showDialog would miss the activity's two-argument override, so dialog 1 is
		// built by reflection; row 1 leads to the location picker.
		showTwoArgDialog(address, 1).getListView().performItemClick(null, 1, 1);
		pickAddress("Paradeplatz 1");
		waitFor(() -> poi(ANNA, "WORK") != null);
		assertTrue(poi(ANNA, "WORK").getAsJsonObject("location").get("address").getAsString().startsWith("Paradeplatz 1"));
		// A positive home-to-work time shows that the driving time was computed after the
		// workplace was stored.
		waitFor(() -> AppGlobal._contentProvider.getTimeBetweenHomeAndWork() > 0);
		waitFor(() -> "Paradeplatz 1".equals(text(address, R.id.upload_picture_text)));
		// Once the address is set, the bottom button shows the "done" text, and clicking it
		// finishes the activity.
		assertEquals(address.getString(R.string.btn_done), text(address, R.id.upload_later_btn));
		address.findViewById(R.id.upload_later_btn).performClick();
		assertTrue(address.isFinishing());
	}

	@Test
	public void completeAddressClosesWithoutHome() throws Exception {
		login(ANNA);
		// Removes home instead of work, so the page has no home location when it starts.
		remove(ANNA, AppGlobal._contentProvider.getPOIHome());
		CompleteAddressActivity address = start(CompleteAddressActivity.class,
				ActivityHelper.createIntent(RuntimeEnvironment.getApplication(), CompleteAddressActivity.class, Intent.FLAG_ACTIVITY_SINGLE_TOP));
		assertTrue(address.isFinishing());
	}
}
