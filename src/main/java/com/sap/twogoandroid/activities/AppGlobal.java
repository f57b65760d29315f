package com.sap.twogoandroid.activities;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;

import com.sap.android.util.logging.Logger;
import com.sap.android.util.os.ImageCache;
import com.sap.android.util.os.Preferences;
import com.sap.android.util.os.SystemUtil;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.gcm.GCMHelper;
import com.sap.twogoandroid.misc.C;
import com.sap.twogoandroid.misc.Localization;
import com.sap.twogoandroid.misc.Security;
import com.sap.twogoandroid.misc.UncaughtExceptionHandler;
import com.sap.twogoandroid.receiver.AlarmReceiver;
import com.sap.twogoandroid.services.LoadModelService;
import com.sap.twogoandroid.widget.TwoGoAppWidgetProvider;

import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Holds process-wide singletons. The static fields stay null until init has run.
 */
public class AppGlobal extends Application {

	// ------------------------------------------------------------------------
	// OPTIONS
	// ------------------------------------------------------------------------

	/**
	 * Application is run in test
	 */
	public static boolean _isTest = false;

	// ------------------------------------------------------------------------
	// DATA
	// ------------------------------------------------------------------------

	/**
	 * Global context
	 */
	public static Context _context;

	/**
	 * Helper class for android shared data
	 */
    private static Preferences _sharedPreferences;

	/**
	 * Handler for security related functions
	 */
    public static Security _security;

	/**
	 * System default typeface
	 */
	public static Typeface _defaultFont;

	/**
	 * Central content provider
	 */
	public static ContentProvider _contentProvider;

	/**
	 * Helper class for GCM
	 */
	public static GCMHelper _gcmHelper;

	/**
	 * Current locale
	 */
	private static Locale _locale;

	public static final String CHANNEL_ID = "com.sap.twogoandroid.notifications";

	// ------------------------------------------------------------------------
	// INITIALIZATION
	// ------------------------------------------------------------------------

    @Override
	public void onCreate() {
		super.onCreate();
		Logger.init(this, "TwoGo");
		Logger.d(this.getClass(), "create");

		// init
		AppGlobal.init(getApplicationContext());

		// init server check
		AlarmReceiver.scheduleUpdateCheck(_context);

		// initial location sharing handling
		Intent updateIntent = new Intent(_context, AlarmReceiver.class);
		updateIntent.putExtra("LOCATION_SHARING", true);
		// Location sharing is first handled 30000 ms, that is 30 s, after the process starts.
		long triggerAtTime = System.currentTimeMillis() + 30000L;
		SystemUtil.scheduleAlarm(_context, 1, updateIntent, triggerAtTime);

		// update widget if available
		TwoGoAppWidgetProvider.updateWidgetsInBackground(_context, null, null);
	}

	/**
	 * Everything below reads _context, so it is set first.
	 */
	public static void init(Context context) {
		// set context and data
		AppGlobal._context = context;

		// set uncaught exception handler
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(_context));

		// init helper
        AppGlobal._sharedPreferences = new Preferences(_context);
        // AlertActivity and onTerminate read _security without a null check, so it must be set
        // before either runs.
        AppGlobal._security = new Security(_context);

		// init default font
		AppGlobal._defaultFont = C.TYPEFACE.Default(_context);

		// init content provider
		AppGlobal._contentProvider = new ContentProvider(_context);
		// With no model there is nothing to count, so the launcher badge is cleared.
		if(_contentProvider.getModel()==null) {
			// delete counter if no model present
			ShortcutBadger.removeCount(_context);
		}

		// init GCM
		AppGlobal._gcmHelper = new GCMHelper(_context);

		// init update check
		Intent updateIntent = new Intent(context, AlarmReceiver.class);
		updateIntent.putExtra("CHECK_FOR_UPDATE", true);
		// The first update check runs 15 minutes after init.
		long triggerAtTime = System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES;
		SystemUtil.scheduleAlarm(context, 0, updateIntent, triggerAtTime);

        // determine current locale
        AppGlobal._locale = context.getResources().getConfiguration().locale;

		// create a notification channel
		AppGlobal.createNotificationChannels(_context);

		// start image cache cleanup
		if (ImageCache.cleanupOldImages()) {
			// start service
			Intent loadModelIntent = new Intent(context, LoadModelService.class);
			LoadModelService.enqueueWork(context, loadModelIntent);
		}

		// log device
		Logger.i(AppGlobal.class, "Manufacturer: " + Build.MANUFACTURER);
		Logger.i(AppGlobal.class, "Model: " + Build.MODEL);
	}

	private static void createNotificationChannels(Context context) {
		// Notification channels exist only from API 26. Below that, nothing is created.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelName = context.getString(R.string.channel_name);
			String description = context.getString(R.string.channel_description);
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setShowBadge(true);
			channel.setDescription(description);
			// The notification content is hidden on a secure lock screen.
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

			// Register the channel with the system. You can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			// Runs on every start. Re-creating an existing channel ID keeps the user's settings
			// for it.
			notificationManager.createNotificationChannel(channel);
		}
	}

	// ------------------------------------------------------------------------
	// EVENTS
	// ------------------------------------------------------------------------

	/**
	 * Supply current locale correctly
	 */
	public static Locale getLocale() {
		// Outside tests this follows the live platform default, so a locale change at runtime is
		// picked up.
		if (AppGlobal._isTest) {
			// for testing
			return _locale;
		} else {
			// the current locale
			return Locale.getDefault();
		}
	}

	@Override
	public void onTerminate() {
		Logger.d(this.getClass(), "terminate");
		AppGlobal._security.lockVault();
		super.onTerminate();
	}

	public static Preferences getPreferences() { return AppGlobal._sharedPreferences; }

	public static void setTestLocale(Locale locale) {
		// this method takes care of reinitializing everything needed.
		// recommendation: call this at the beginning on the before() method
		AppGlobal._locale = locale;
		// Never reset here; once set, getLocale keeps returning _locale.
		AppGlobal._isTest = true;

		// set in platform
		Locale.setDefault(locale);

		// invalidate static locale fields in logic
		Localization.reset();
	}
}
