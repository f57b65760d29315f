/*
 * Drives the app's background parts under Robolectric against the test backend: Application
 * startup, the JobIntentService services, the alarm receiver's reminder, update check and location
 * sharing, push messages, the home-screen widget, the file provider and the crash handler.
 * keepJobWork installs JobIntentService's pre-O enqueuers, so each enqueueWork shows up as a
 * started service. queued finds that service and run executes its work directly. Rides are created
 * through the ContentProvider from AppTest's rideState, and the tests then expect a matched intent
 * in the model. Alarms, notifications and widget views are read back from Robolectric's shadow
 * system services.
 */
package com.sap.twogoandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;
import android.support.v4.app.JobIntentService;
import android.view.WindowManager;

import com.sap.android.util.os.ImageCache;
import com.sap.android.util.os.CameraUtil;
import com.sap.twogoandroid.AppTest;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.TwoGoFileProvider;
import com.sap.twogoandroid.widget.TwoGoAppWidgetProvider;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.activities.LoginActivity;
import com.sap.twogoandroid.activities.SettingsSupportHelpActivity;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.misc.TwoGoPreferences;
import com.sap.twogoandroid.misc.CreateRideState;
import com.sap.twogoandroid.model.Model;
import com.sap.twogoandroid.model.ModelObjectArrayResponse;
import com.sap.twogoandroid.model.ModelCar;
import com.sap.twogoandroid.model.ModelPOI;
import com.sap.twogoandroid.model.ModelResponse;
import com.sap.twogoandroid.model.ModelRideIntent;
import com.sap.twogoandroid.receiver.AlarmReceiver;
import com.sap.twogoandroid.services.ImageDownloadService;
import com.sap.twogoandroid.services.LoadModelService;
import com.sap.twogoandroid.services.MapRouteDownloadService;
import com.sap.twogoandroid.services.MapTileDownloadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Permission;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class BackgroundJobsTest extends AppTest {

	/**
	 * These are the services whose queued work must stay visible; each one gets a compat enqueuer
	 * before every test.
	 */
	private static final Class<?>[] SERVICES = {ImageDownloadService.class, MapRouteDownloadService.class, MapTileDownloadService.class, LoadModelService.class};

	/** Robolectric's JobScheduler drops the work of JobIntentService; its pre-O path keeps it as a started service. */
	@Before
	public void keepJobWork() throws Exception {
		// CompatWorkEnqueuer is a nested class that is not public, so it is looked up by name and
		// built through its (Context, ComponentName) constructor.
		Class<?> enqueuer = Class.forName("android.support.v4.app.JobIntentService$CompatWorkEnqueuer");
		Constructor<?> create = enqueuer.getDeclaredConstructor(Context.class, ComponentName.class);
		create.setAccessible(true);
		for (Class<?> service : SERVICES) {
			ComponentName name = new ComponentName(app(), service);
			// With an enqueuer already in JobIntentService's static per-component map, enqueueWork
			// uses it instead of making a JobScheduler one, and the work becomes a startService
			// call.
			enqueuers().put(name, create.newInstance(app(), name));
		}
	}

	@After
	public void dropJobWork() throws Exception {
		// The map is static, so it is emptied after each test; otherwise enqueuers bound to this
		// test's Application would carry over into the next test.
		enqueuers().clear();
	}

	@SuppressWarnings("unchecked")
	private static Map<ComponentName, Object> enqueuers() throws Exception {
		// sClassWorkEnqueuer is a private static field; get(null) reads the static value through
		// reflection.
		Field field = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
		field.setAccessible(true);
		return (Map<ComponentName, Object>) field.get(null);
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The last work queued for the service, null if none. */
	private static Intent queued(Class<?> service) {
		// Every started-service intent is scanned and the last match is kept, so a later enqueue
		// wins. Nothing is consumed, so repeated calls return the same intent.
		Intent last = null;
		for (Intent intent : shadowOf(app()).getAllStartedServices()) {
			if (intent.getComponent().getClassName().equals(service.getName())) {
				last = intent;
			}
		}
		return last;
	}

	/** Runs the queued work as the service's job would. */
	private static void run(Class<? extends JobIntentService> service) throws Exception {
		Intent work = queued(service);
		assertNotNull(service.getSimpleName() + " not queued", work);
		// Robolectric builds the service so that onCreate runs. The protected onHandleWork is then
		// invoked on the test thread, bypassing JobIntentService's worker, so its effects are
		// visible as soon as run returns.
		JobIntentService instance = Robolectric.buildService(service, work).create().get();
		Method handle = service.getDeclaredMethod("onHandleWork", Intent.class);
		handle.setAccessible(true);
		// An exception thrown by the work reaches the test wrapped in InvocationTargetException.
		handle.invoke(instance, work);
	}

	/** The user asks for a ride HOME to WORK for an hour from start (the driver in his car). */
	private static void ride(String user, C.ROLE role, Calendar start) throws Exception {
		login(user);
		ContentProvider cp = AppGlobal._contentProvider;
		CreateRideState state = rideState(role, start);
		// The provider fills this response object, and its errorCode is read once the callback has
		// set done.
		ModelObjectArrayResponse<ModelRideIntent> created = new ModelObjectArrayResponse<>(ModelRideIntent.class);
		// A one-element array gives the anonymous callback a flag that the waitFor lambda can also
		// read.
		boolean[] done = {false};
		cp.asyncCreateRideIntent(state, new DataAccessor.OnServerTaskCompleted<ModelObjectArrayResponse<ModelRideIntent>>() {
			public void onServerTaskCompleted() { done[0] = true; }
			public ModelObjectArrayResponse<ModelRideIntent> getResponse() { return created; }
		});
		waitFor(() -> done[0]);
		assertEquals(DataAccessor.ErrorCode.APP_NONE, created.errorCode);
	}

	/** Anna rides with Jonas tomorrow at 7:30 (his seeded ride); then Jonas is logged in. */
	private static ModelRideIntent matchAnnaWithJonas() throws Exception {
		// The start is tomorrow at 7:30 in the default time zone; seconds and milliseconds stay
		// those of now.
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DAY_OF_MONTH, 1);
		start.set(Calendar.HOUR_OF_DAY, 7);
		start.set(Calendar.MINUTE, 30);
		ride(ANNA, C.ROLE.Passenger, start);
		// The driver logs in last, so the loaded model, and therefore matched(), shows the ride
		// from his side.
		login(JONAS);
		return matched();
	}

	private static ModelRideIntent matched() {
		// findFirst().get() throws NoSuchElementException when no intent is matched, which fails
		// the calling test.
		return AppGlobal._contentProvider.getModel().intents.stream().filter(ModelRideIntent::isMatched).findFirst().get();
	}

	/** Fires the scheduled alarm that carries the extra, as the AlarmManager does. */
	private static void fire(String extra) {
		// Only the first alarm whose saved intent carries the extra is delivered, straight to
		// AlarmReceiver with the application context.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.hasExtra(extra)) {
				new AlarmReceiver().onReceive(app(), intent);
				return;
			}
		}
		fail(extra + " not scheduled");
	}

	private static List<Notification> notifications() {
		return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
	}

	/** The activities that tapping the notifications open. */
	private static List<Intent> opened() {
		// Each notification's content PendingIntent is unwrapped to the intent a tap would start.
		return notifications().stream().map(n -> shadowOf(n.contentIntent).getSavedIntent()).collect(Collectors.toList());
	}

	@Test
	public void appGlobalSetsUpSingletonsChannelAndAlarmsAndReloadsAfterImageCleanup() throws Exception {
		// The Application's onCreate has already run before the test, so its singletons, channel
		// and exactly two alarms must exist.
		assertTrue(app() instanceof AppGlobal);
		assertNotNull(AppGlobal._contentProvider);
		assertNotNull(AppGlobal._security);
		assertNotNull(app().getSystemService(NotificationManager.class).getNotificationChannel(AppGlobal.CHANNEL_ID));
		ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
		assertEquals(2, alarms.getScheduledAlarms().size());

		// One image is cached, then every file in the app's files directory is dated 15 days back
		// (15*24*3600*1000 ms, computed as long). A second onCreate then finds the cache old and
		// is expected to queue a model load.
		ImageCache.storeImage("https://www.rideshare.example/web/content/UserImage?logonName=x", new com.sap.twogoandroid.misc.DrawableContainer(app(), "x", new byte[] {1}, null, null));
		for (String name : app().fileList()) {
			app().getFileStreamPath(name).setLastModified(System.currentTimeMillis() - 15L * 24 * 3600 * 1000);
		}
		app().onCreate();
		assertNotNull(queued(LoadModelService.class));
	}

	@Test
	public void loadModelServiceLoadsTheModelAndBroadcastsTheRefresh() throws Exception {
		// This is a login without a model load, so the intents in the model can only come from the
		// service's run.
		AppGlobal._contentProvider.login(JONAS, PASSWORD.toCharArray());
		LoadModelService.enqueueWork(app(), new Intent(app(), LoadModelService.class));
		run(LoadModelService.class);
		Model model = AppGlobal._contentProvider.getModel();
		// The model must hold exactly as many intents as the backend keeps for the driver user.
		assertEquals(backend.user(JONAS).getAsJsonArray("intents").size(), model.intents.size());
		List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
		assertTrue(broadcasts.stream().anyMatch(i -> "com.sap.twogoandroid.ACTION_REFRESH_DATA".equals(i.getAction())));
	}

	@Test
	public void imageDownloadServiceCachesTheUploadedCarImage() throws Exception {
		login(JONAS);
		ContentProvider cp = AppGlobal._contentProvider;
		ModelCar car = cp.getModel().cars.get(0);
		boolean[] done = {false};
		// A 40x30 bitmap is uploaded as the car's image. After the reload the car has an imageURL,
		// and run asserts that ImageDownloadService was queued before it caches that URL.
		cp.asyncUploadImage(car, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), new DataAccessor.OnServerTaskCompleted<ModelResponse>() {
			public void onServerTaskCompleted() { done[0] = true; }
			public ModelResponse getResponse() { return null; }
		});
		waitFor(() -> done[0]);
		cp.loadModel(null, null, true);
		String url = cp.getModel().cars.get(0).imageURL;
		assertNotNull(url);
		run(ImageDownloadService.class);
		assertTrue(ImageCache.hasImage(url));
	}

	@Test
	public void alarmReceiverRemindsOfTheMatchedRideOnceWithANotificationThatOpensIt() throws Exception {
		// The reminder is 15 minutes ahead and the ride 15 min 8 s ahead, so the reminder falls
		// due about 8 s from now.
		TwoGoPreferences.setReminderMinutes(15);
		Calendar start = Calendar.getInstance();
		start.add(Calendar.MINUTE, 15);
		start.add(Calendar.SECOND, 8);
		ride(JONAS, C.ROLE.Driver, start);
		ride(ANNA, C.ROLE.Passenger, start);
		login(JONAS);
		ModelRideIntent ride = matched();
		// This sleeps until 100 ms past the reminder time, which is the ride start minus 15
		// minutes. For a start at now + 15 min 8 s that is about 8.1 s, and Math.max keeps the
		// wait at 0 if that moment has already passed.
		Thread.sleep(Math.max(0, ride.ride.start - 15 * 60000 - System.currentTimeMillis() + 100)); // the reminder is due
		fire(AlarmReceiver.RIDE_INTENT_ID);
		// The reminder's notification is told apart from others as the one whose tap intent
		// carries a data URI.
		waitFor(() -> opened().stream().anyMatch(i -> i.getData() != null));
		Intent open = opened().stream().filter(i -> i.getData() != null).findFirst().get();
		assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
		// A tap reopens the app through LoginActivity on a URI ending in /res/ride/ followed by
		// the ride id.
		assertTrue(open.getDataString().endsWith("/res/ride/" + ride.id));
		Bundle shown = notifications().stream().filter(n -> shadowOf(n.contentIntent).getSavedIntent().getData() != null).findFirst().get().extras;
		// The short and expanded texts are joined with | so a single check covers both.
		assertNoMarkup(shown.getCharSequence(Notification.EXTRA_TEXT) + "|" + shown.getCharSequence(Notification.EXTRA_BIG_TEXT));
		// the refreshed ride sets no reminder for a time that has passed
		assertFalse(shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
				.anyMatch(a -> shadowOf(a.operation).getSavedIntent().getLongExtra(AlarmReceiver.RIDE_INTENT_ID, -1) == ride.id));
	}

	@Test
	public void alarmReceiverUpdateCheckQueuesLoadModelWhenTheServerHasNewerData() throws Exception {
		login(JONAS);
		Thread.sleep(1100);
		fire(AlarmReceiver.CHECK_FOR_UPDATE);
		// The receiver's queued LoadModelService shows up as a started service because of
		// keepJobWork.
		waitFor(() -> queued(LoadModelService.class) != null);
	}

	@Test
	public void alarmReceiverSharesTheLocationDuringTheRideAndNotifies() throws Exception {
		Calendar start = Calendar.getInstance();
		start.add(Calendar.MINUTE, 5);
		ride(JONAS, C.ROLE.Driver, start);
		ride(ANNA, C.ROLE.Passenger, start);
		login(JONAS);
		Misc.setShareLocation(true);
		// Sharing is switched on in the app's setting and the fine-location permission is granted.
		// The simulated GPS fix at 49.41, 8.69 is the position the backend must then receive.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(49.41);
		fix.setLongitude(8.69);
		fix.setTime(System.currentTimeMillis());
		shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(fix);
		fire(AlarmReceiver.LOCATION_SHARING);
		// One second of main-looper time lets the receiver's location work pick up the simulated
		// fix.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		long id = matched().id;
		// The backend is polled until the driver's matched intent has a realtimePosition; its
		// longitude must then be 8.69 within 1e-6.
		waitFor(() -> backend.user(JONAS).getAsJsonArray("intents").asList().stream().anyMatch(i -> i.getAsJsonObject().get("id").getAsLong() == id && i.getAsJsonObject().has("realtimePosition")));
		assertEquals(8.69, backend.user(JONAS).getAsJsonArray("intents").asList().stream().filter(i -> i.getAsJsonObject().get("id").getAsLong() == id).findFirst().get().getAsJsonObject().getAsJsonObject("realtimePosition").get("longitude").getAsDouble(), 1e-6);
		// The sharing notification names the ride by its id under intentIdForLocationSharing.
		assertTrue(opened().stream().anyMatch(i -> i.getLongExtra("intentIdForLocationSharing", -1) == id));
	}

	@Test
	public void mapServicesCacheTheTilesOfPlacesAndTheRoutesOfRides() throws Exception {
		// After the match, the model has POIs and trips, and the two map services were queued for
		// them, which run asserts.
		matchAnnaWithJonas();
		run(MapTileDownloadService.class);
		run(MapRouteDownloadService.class);
		Model model = AppGlobal._contentProvider.getModel();
		for (ModelPOI poi : model.pois) {
			assertTrue(poi.shortName, ImageCache.hasImage(poi.getTileKey()));
		}
		// Route images are keyed by width, so the default display's width is read to build the
		// same key.
		int width = app().getSystemService(WindowManager.class).getDefaultDisplay().getWidth();
		int routes = 0;
		for (ModelRideIntent intent : model.intents) {
			if (intent.trip != null) {
				assertTrue(ImageCache.hasImage(intent.trip.getMapKey(width)));
				routes++;
			}
		}
		// At least one intent must have a trip, so the route check cannot pass on an empty loop.
		assertTrue(routes > 0);
	}

	private static void push(String type, String message) {
		// A push arrives as a c2dm RECEIVE broadcast aimed at the app's package by category;
		// message_type is added only when given, such as deleted_messages.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName()).putExtra("message", message);
		if (type != null) {
			push.putExtra("message_type", type);
		}
		app().sendOrderedBroadcast(push, null);
		// Idling the main looper lets the receivers and the work they post run before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void gcmMessageShowsANotificationThatOpensTheAppAndDeletedCancelsIt() {
		push(null, "{\"id\":\"m1\",\"title\":\"Carpool\",\"message\":\"Your ride was changed\"}");
		Notification shown = notifications().stream().filter(n -> "Carpool".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
		assertEquals("Your ride was changed", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(LoginActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		// A deleted_messages push with the same id must cancel the notification shown before.
		push("deleted_messages", "{\"id\":\"m1\"}");
		assertFalse(notifications().contains(shown));
	}

	@Test
	public void gcmActionReloadsTheModelAndLogoutLogsOut() throws Exception {
		login(JONAS);
		// A message whose inner JSON holds an action queues no reload at once; the reload is
		// queued only after 5 s of looper time have passed.
		push(null, "{\"id\":\"m2\",\"title\":\"t\",\"message\":\"{\\\"intentId\\\":1,\\\"action\\\":\\\"IntentUpdated\\\"}\"}");
		assertNull(queued(LoadModelService.class));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNotNull(queued(LoadModelService.class));
		// A Logout action must clear the stored OAuth credentials.
		push(null, "{\"id\":\"m3\",\"title\":\"t\",\"message\":\"{\\\"action\\\":\\\"Logout\\\"}\"}");
		assertFalse(AppGlobal._security.hasOAuthCredentials());
	}

	private static View widget(int id) {
		return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
	}

	private static String line(int id, int line) {
		return ((TextView) widget(id).findViewById(line)).getText().toString();
	}

	@Test
	public void widgetShowsTheNextRideAndOpensTheAppOnItWhenTapped() throws Exception {
		// a launcher applies widget updates one at a time; Robolectric applies them on the updating threads, so each gets views of its own
		shadowOf(AppWidgetManager.getInstance(app())).setAlwaysRecreateViewsDuringUpdate(true);
		int id = shadowOf(AppWidgetManager.getInstance(app())).createWidget(TwoGoAppWidgetProvider.class, R.layout.appwidget);
		// Before anyone logs in, the first line shows the no-user-logged-in text.
		assertEquals(app().getString(R.string.notification_message_no_user_logged_in), line(id, R.id.widget_first_line));
		login(JONAS);
		ModelRideIntent next = AppGlobal._contentProvider.getNextRideIntent();
		// With null for the last argument the widget shows the next ride; the later call with true
		// switches it to the app-locked text.
		TwoGoAppWidgetProvider.updateWidgetsInBackground(app(), null, null);
		// The lines must end with the next ride's origin and destination short names.
		waitFor(() -> line(id, R.id.widget_first_line).endsWith(next.getShortNameOrig()) && line(id, R.id.widget_second_line).endsWith(next.getShortNameDest()));
		widget(id).findViewById(R.id.widget_layout).performClick();
		Intent open = shadowOf(app()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
		// A tap starts LoginActivity with the ride's id under intentId.
		assertEquals(next.id, open.getLongExtra("intentId", -1));
		TwoGoAppWidgetProvider.updateWidgetsInBackground(app(), null, true);
		waitFor(() -> line(id, R.id.widget_first_line).equals(app().getString(R.string.notification_message_app_locked)));
	}

	@Test
	public void fileProviderSharesTheCameraAndCropFilesUnderItsAuthority() throws Exception {
		assertTrue(CameraUtil.isExternalLocationAvailable());
		File original = new File(Environment.getExternalStorageDirectory(), "TwoGo/original.png");
		// The URI must carry the same authority string it was requested with.
		Uri uri = TwoGoFileProvider.getUriForFile(app(), "com.sap.twogoandroid.file.provider", original);
		assertEquals("com.sap.twogoandroid.file.provider", uri.getAuthority());
		try (OutputStream out = new FileOutputStream(original)) {
			out.write(new byte[] {7, 8});
		}
		// Querying the content URI gives the file's display name and its 2-byte size.
		try (Cursor shared = app().getContentResolver().query(uri, null, null, null, null)) {
			assertTrue(shared.moveToFirst());
			assertEquals("original.png", shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(2, shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
		}
		// The crop file must exist in the same TwoGo folder as the original.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "TwoGo/cropped.png").exists());
	}

	/** The handler's report thread ends the process 4 s after a crash; here its exit is refused. */
	@Test
	public void uncaughtExceptionStoresItsTraceWhichTheErrorReportSends() throws Exception {
		login(JONAS);
		CountDownLatch exited = new CountDownLatch(1);
		// Every permission is granted except System.exit, which throws instead, so the handler's
		// exit cannot end the test JVM.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) { }
			public void checkPermission(Permission permission, Object context) { }
			public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		try {
			// The crash happens on a thread of its own, so the app's default uncaught handler
			// stores its trace.
			Thread crash = new Thread(() -> { throw new IllegalStateException("boom in the background"); });
			crash.start();
			waitFor(() -> AppGlobal._security.getExceptionTraces() != null);
			// The default handler is replaced only after the trace is stored. The report thread's
			// refused exit then surfaces as an uncaught SecurityException that reaches this
			// handler and releases the latch.
			Thread.setDefaultUncaughtExceptionHandler((thread, e) -> exited.countDown());
			Activity help = start(SettingsSupportHelpActivity.class, new Intent(app(), SettingsSupportHelpActivity.class));
			// ab_icon_2 on the help screen sends the error report.
			help.findViewById(R.id.ab_icon_2).performClick();
			Intent report = shadowOf(help).getNextStartedActivity();
			// Other started activities are skipped until the ACTION_SEND intent comes up.
			while (report != null && !Intent.ACTION_SEND.equals(report.getAction())) {
				report = shadowOf(help).getNextStartedActivity();
			}
			assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("boom in the background"));
			// Sending the report must also clear the stored traces.
			assertNull(AppGlobal._security.getExceptionTraces());
			crash.join();
			// The latch waits 5 s, which is longer than the 4 s the report thread waits before
			// exiting.
			assertTrue(exited.await(5, TimeUnit.SECONDS));
		} finally {
			// The security manager is global to the JVM, so it is removed even when an assertion
			// fails.
			System.setSecurityManager(null);
		}
	}
}
