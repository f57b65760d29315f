package com.sap.twogoandroid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.CreateRideState;
import com.sap.twogoandroid.model.ModelPOI;

import java.util.Calendar;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.Backend;

/**
 * The jobs' tests: the app under Robolectric against the backend stand-in, which starts once and is back at its
 * seed before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/** Seed users of stubs/backend/seed.json: Anna has home and work, Jonas a car and rides for tomorrow. */
	protected static final String ANNA = "anna.becker@kraichgau-logistics.example";
	protected static final String JONAS = "jonas.weber@kraichgau-logistics.example";
	protected static final String PASSWORD = "Carpool#2024";

	protected static Backend backend;

	@BeforeClass
	public static void startBackend() {
		backend = Backend.start();
	}

	@Before
	public void resetBackend() {
		if (System.getProperty("log") != null) {
			org.robolectric.shadows.ShadowLog.stream = System.out;
		}
		backend.reset();
		// the support library's FileProvider caches its folders across tests, and each test has folders of its own
		((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache")).clear();
	}

	/**
	 * The app's background work ends within its test (AsyncTask's pool, the app's own threads and executors, and what they
	 * hand to the main thread): what it hands on later would reach the next test (its broadcasts, its crash handler on that
	 * test's model).
	 */
	@After
	public void finishBackgroundWork() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> pool.getQueue().isEmpty() && Thread.getAllStackTraces().entrySet().stream()
				.noneMatch(t -> t.getKey() != Thread.currentThread() && runsAppCode(t.getValue()))
				&& shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** A thread runs the app's code unless it waits for messages in a looper. */
	private static boolean runsAppCode(StackTraceElement[] stack) {
		boolean app = false;
		for (StackTraceElement frame : stack) {
			if (frame.getClassName().equals("android.os.MessageQueue")) {
				return false;
			}
			app |= frame.getClassName().startsWith("com.sap.");
		}
		return app;
	}

	/** Logs in and loads the model through the app's ContentProvider, as LoginActivity and DayViewActivity do. */
	protected static void login(String user) throws Exception {
		assertNull(AppGlobal._contentProvider.login(user, PASSWORD.toCharArray()));
		AppGlobal._contentProvider.loadModel(null, null, true);
	}

	/** The shown text holds none of the app's markup ([small], <font ...>, &rarr; ...), only its formatting. */
	protected static void assertNoMarkup(CharSequence shown) {
		assertFalse(String.valueOf(shown), java.util.regex.Pattern.compile("\\[/?[a-z]+/?]|</?[a-z]+|&[a-z]+;").matcher(shown).find());
	}

	/** The create form's state of a HOME to WORK ride of an hour, as DayViewActivity fills it. */
	protected static CreateRideState rideState(C.ROLE role, Calendar start) {
		ContentProvider cp = AppGlobal._contentProvider;
		CreateRideState st = new CreateRideState();
		for (ModelPOI p : cp.getModel().pois) {
			if ("HOME".equals(p.shortName)) { st.orig1ShortName = p.shortName; st.orig1Location = p.location; }
			if ("WORK".equals(p.shortName)) { st.dest1ShortName = p.shortName; st.dest1Location = p.location; }
		}
		st.isOrigin1POI = st.isDestination1POI = true;
		st.start1 = start;
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.HOUR_OF_DAY, 1);
		st.setEnd1(end);
		st.role1 = role;
		if (role == C.ROLE.Driver) st.setCar1(cp.getModel().cars.get(0));
		return st;
	}

	/** Runs the main looper and lets background work go on until the condition holds (20 s at most). */
	protected static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		fail("condition not met in time");
	}

	/** Starts the activity with the Intent the app sends (through create, start, resume and a first idle). */
	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** The next activity that the given one started, started in turn. */
	protected static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			fail(from.getClass().getSimpleName() + " started no activity");
		}
		return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}
}
