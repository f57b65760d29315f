/*
 * Drives a home-screen widget that shows the user's next ride intent. onUpdate picks one of four
 * states: app locked, no user logged in, no rides, or a ride summary. A matched ride shows times,
 * places, cost and the other party; an unmatched one shows its role and match status. The same
 * content is written to every widget id, with a tap that opens LoginActivity.
 * updateWidgetsInBackground runs onUpdate on a new instance off the calling thread, passing the
 * lock and logout flags through that instance's fields. While the widget is active, it schedules
 * an alarm through AlarmReceiver 30 seconds ahead. onEnabled and onDisabled record whether the
 * widget is active.
 */
package com.sap.twogoandroid.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.sap.android.util.os.SystemUtil;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.ActivityHelper;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.activities.LoginActivity;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.misc.Localization;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.misc.Security;
import com.sap.twogoandroid.misc.TwoGoPreferences;
import com.sap.twogoandroid.model.ModelBilling;
import com.sap.twogoandroid.model.ModelRide;
import com.sap.twogoandroid.model.ModelRideIntent;
import com.sap.twogoandroid.model.ModelStop;
import com.sap.twogoandroid.model.ModelUser;
import com.sap.twogoandroid.receiver.AlarmReceiver;

public class TwoGoAppWidgetProvider extends AppWidgetProvider {

	private final static long INTERVAL_MILLIS = 30 * 1000L; // 30 Seconds

	/**
	 * One-shot overrides set by updateWidgetsInBackground; onUpdate reads them and then resets
	 * both to false.
	 */
	private boolean mIsLocked;
	private boolean mIsLoggedOut;

	public TwoGoAppWidgetProvider() {
		mIsLocked = false;
		mIsLoggedOut = false;
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Long rideIntentId = null;
		int role_icon = R.drawable.ic_launcher;
		String date_line = "";
		String first_line = "";
		String second_line = "";
		String third_line = "";
		boolean dispMessage = false;

		ContentProvider cp = null;

		Security security = AppGlobal._security;

		// Locked takes priority over logged out; either state leaves cp null, so no ride data is
		// read.
		if (mIsLocked || security.usesVaultPassword()) {
			role_icon = R.drawable.ic_launcher;
			date_line = "";
			first_line = context.getString(R.string.notification_message_app_locked);
			second_line = "";
			third_line = "";
			dispMessage = true;
		} else if (mIsLoggedOut || !security.hasOAuthCredentials()) {
			role_icon = R.drawable.ic_launcher;
			date_line = "";
			first_line = context.getString(R.string.notification_message_no_user_logged_in);
			second_line = "";
			third_line = "";
			dispMessage = true;
		} else {
			cp = AppGlobal._contentProvider;
		}

		mIsLocked = false;
		mIsLoggedOut = false;

		if (cp != null) {
			ModelRideIntent nextRideIntent = cp.getNextRideIntent();
			if (nextRideIntent != null) {
				dispMessage = true;
				rideIntentId = nextRideIntent.id;
				{
					Localization loc = Localization.getInstance(context);

					if (nextRideIntent.isMatched()) {
						ModelRide ride = nextRideIntent.ride;
						if (ride.isDriver) {
							role_icon = R.drawable.role_matched_driver;
						} else {
							role_icon = R.drawable.role_matched_passenger;
						}

						date_line = loc.textifyDate(ride.start);
						first_line = loc.getTimeWithSeparatedAmPm(ride.start) + " - " + nextRideIntent.getShortNameOrig();
						second_line = loc.getTimeWithSeparatedAmPm(ride.end) + " - " + nextRideIntent.getShortNameDest();

						double moneyToGetFromPassengers = 0.0;
						String passenger_line = null;
						// For a driver, the passenger line is the first picked-up passenger, or a
						// count message when there is more than one. The sum adds each passenger's
						// billed cost: for example, 4.50 and 3.00 give 7.50.
						int cntPassengers = ride.getNumberOfPassengers();
						if (ride.isDriver && ride.stops != null) {
							for (ModelStop stop : ride.stops) {
								for (ModelUser passenger : stop.pickUps) {
									if (passenger_line == null) {
										passenger_line = passenger.getFullNameWithCompany();
									}
									ModelBilling passengerBilling = passenger.billing;
									if (passengerBilling != null) {
										moneyToGetFromPassengers += passengerBilling.actualCost;
									}
								}
							}
							if (cntPassengers > 1) {
								passenger_line = String.format(context.getString(R.string.msg_number_of_passengers), cntPassengers);
							}
						} else {
							passenger_line = ride.getDriverFullNameWithCompany();
						}

						// A driver sees a new billing with the intent's currency and the summed
						// passenger cost; a passenger sees the intent's own billing. Without
						// billing, the third line is only the name line.
						ModelBilling rideBilling = ride.intentBilling;
						if (rideBilling != null) {
							ModelBilling tempModelBilling = rideBilling;
							if (ride.isDriver) {
								tempModelBilling = new ModelBilling();
								tempModelBilling.currencyCode = rideBilling.currencyCode;
								tempModelBilling.actualCost = moneyToGetFromPassengers;
							}

							third_line = tempModelBilling.toString(AppGlobal.getLocale()) + ", " + passenger_line;
						} else {
							third_line = passenger_line;
						}

					} else {
						// Unmatched intents show a role icon and their departure-to-arrival
						// window; the third line says whether any match proposals exist.
						switch (nextRideIntent.role) {
						case Driver:
							role_icon = R.drawable.role_unmatched_driver;
							break;
						case Passenger:
							role_icon = R.drawable.role_unmatched_passenger;
							break;
						case DriverOrPassenger:
							role_icon = R.drawable.role_unmatched_either;
							break;
						}
						date_line = loc.textifyDate(nextRideIntent.earliestDeparture);
						first_line = loc.getTimeWithSeparatedAmPm(nextRideIntent.earliestDeparture) + " - " + nextRideIntent.getShortNameOrig();
						second_line = loc.getTimeWithSeparatedAmPm(nextRideIntent.latestArrival) + " - " + nextRideIntent.getShortNameDest();
						if (nextRideIntent.matchFinderProposals.isEmpty()) {
							third_line = context.getString(R.string.title_no_shared_ride_yet);
						} else {
							third_line = context.getString(R.string.title_close_matches_found);
						}
					}
					// Hands the Localization obtained from getInstance back.
					Localization.returnInstance(loc);
				}
			} else {
				role_icon = R.drawable.ic_launcher;
				date_line = "";
				first_line = context.getString(R.string.notification_message_no_rides_available);
				second_line = "";
				third_line = "";
				dispMessage = true;
			}
		}

		// dispMessage stays false only when the state is neither locked nor logged out and
		// AppGlobal._contentProvider is null; in that case the widgets are left unchanged.
		if (dispMessage) {
			final int N = appWidgetIds.length;
			for (int i = 0; i < N; i++) {
				int appWidgetId = appWidgetIds[i];

				// Create an Intent to launch LoginActivity
				int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
				// On Honeycomb and later the tap also clears the existing task, so LoginActivity
				// starts a fresh task.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					flags |= Intent.FLAG_ACTIVITY_CLEAR_TASK;
				}
				Intent intent = ActivityHelper.createIntentOutsideOfActivity(context, LoginActivity.class, flags);
				if (rideIntentId != null) {
					// The id is attached only when a ride intent is displayed.
					intent.putExtra("intentId", rideIntentId);
				}
				// Using the widget id as request code keeps a separate PendingIntent per widget,
				// and FLAG_UPDATE_CURRENT replaces old extras, so an earlier intentId is not
				// reused.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

				// Gets the layout for the App Widget and attaches an on-click listener to it
				RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);
				views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);
				views.setImageViewResource(R.id.widget_icon, role_icon);
				setText(views, R.id.widget_date_line, date_line);
				setText(views, R.id.widget_first_line, first_line);
				setText(views, R.id.widget_second_line, second_line);
				setText(views, R.id.widget_third_line, third_line);

				// Tell the AppWidgetManager to perform an update on the current app widget
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
		}
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		TwoGoPreferences.setWidgetActive(false);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		TwoGoPreferences.setWidgetActive(true);
		updateWidgetsInBackground(context, null, null);
	}

	/**
	 * Null or blank text hides the row; other text goes through Misc.fromHtml before display.
	 */
	private void setText(RemoteViews views, int viewId, String text) {
		if (text == null || "".equals(text.trim()))
			views.setViewVisibility(viewId, View.GONE);
		else {
			views.setViewVisibility(viewId, View.VISIBLE);
			views.setTextViewText(viewId, Misc.fromHtml(text));
		}
	}

	@SuppressLint("NewApi")
	public static void updateWidgetsInBackground(final Context context, final Boolean isLoggedOut, final Boolean isLocked) {
		try {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
					ComponentName twoGoAppWidgetProvider = new ComponentName(context, TwoGoAppWidgetProvider.class);
					int[] allWidgetIds = appWidgetManager.getAppWidgetIds(twoGoAppWidgetProvider);

					// The method is static, so a new provider instance carries the flags into
					// onUpdate.
					TwoGoAppWidgetProvider instance = new TwoGoAppWidgetProvider();
					if (isLocked != null)
						instance.mIsLocked = isLocked;
					if (isLoggedOut != null)
						instance.mIsLoggedOut = isLoggedOut;

					instance.onUpdate(context, appWidgetManager, allWidgetIds);
				}
			};
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
			} else {
				new Thread(r).start();
			}
		} finally {
			if (TwoGoPreferences.getWidgetActive()) {
				// Schedule the next widget update
				Intent intent = new Intent(context, AlarmReceiver.class);
				intent.putExtra("UPDATE_WIDGET", true);
				SystemUtil.scheduleAlarm(context, 2, intent, System.currentTimeMillis() + INTERVAL_MILLIS);
			}
		}
	}

}
