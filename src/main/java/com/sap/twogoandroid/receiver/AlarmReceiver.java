/*
 * Handles alarm broadcasts whose extras choose one task, and only the first that applies runs. A
 * ride intent id gives a ride-match notification; otherwise the flags choose, in order, a server
 * update check, location sharing or a widget refresh. The ride and update tasks call the content
 * provider with OnServerTaskCompleted callbacks that return a response object created beforehand.
 * The update check reschedules itself every 15 minutes while push is disabled, and location
 * sharing reschedules itself every 30 seconds, forming repeating chains. One Localization instance
 * is taken at the start and returned at the end.
 */
package com.sap.twogoandroid.receiver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;

import com.sap.android.util.logging.Logger;
import com.sap.android.util.misc.CalendarUtil;
import com.sap.android.util.os.LocationUtil;
import com.sap.android.util.os.Network;
import com.sap.android.util.os.SystemUtil;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.ActivityHelper;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.activities.LoginActivity;
import com.sap.twogoandroid.activities.TwoGoBaseActivity;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.DataAccessor;
import com.sap.twogoandroid.misc.Localization;
import com.sap.twogoandroid.misc.Misc;
import com.sap.twogoandroid.misc.Security;
import com.sap.twogoandroid.misc.TwoGoPreferences;
import com.sap.twogoandroid.model.Model;
import com.sap.twogoandroid.model.ModelBatchResponse;
import com.sap.twogoandroid.model.ModelNativeResponse;
import com.sap.twogoandroid.model.ModelRide;
import com.sap.twogoandroid.model.ModelRideIntent;
import com.sap.twogoandroid.services.LoadModelService;
import com.sap.twogoandroid.widget.TwoGoAppWidgetProvider;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver
{
    /**
     * Long extra naming the ride intent; the other three keys are boolean flags read in onReceive.
     */
    public static final String RIDE_INTENT_ID = "RIDE_INTENT_ID";
    public static final String CHECK_FOR_UPDATE = "CHECK_FOR_UPDATE";
    public static final String LOCATION_SHARING = "LOCATION_SHARING";
    public static final String UPDATE_WIDGET = "UPDATE_WIDGET";

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        // -1 is the default when the extra is absent and means there is no ride task.
        final long rideIntentId = intent.getLongExtra(RIDE_INTENT_ID, -1);
        final boolean checkForUpdate = intent.getBooleanExtra(CHECK_FOR_UPDATE, false);
        final boolean locationSharing = intent.getBooleanExtra(LOCATION_SHARING, false);
        final boolean updateWidget = intent.getBooleanExtra(UPDATE_WIDGET, false);
        final Localization loc = Localization.getInstance(context);

        if (rideIntentId != -1)
        {
            // show notification for specific rideIntent
            final ContentProvider cp = AppGlobal._contentProvider;
            // The ride's alarm is cancelled in the provider before either notification path runs.
            cp.cancelAlarm(rideIntentId);
            
            final String URL = "https://www.rides.example/res/ride/" + rideIntentId;
            // Both notification paths open the login activity with the ride URI as data. CLEAR_TOP
            // with SINGLE_TOP reuses an existing instance on top instead of stacking a new one.
            final Intent intentAlarm = new Intent(context, LoginActivity.class);
            intentAlarm.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intentAlarm.setData(Uri.parse(URL));
            // The id comes from the URI string's hash, so the detailed and fallback notifications
            // for one ride share an id.
            final int messageId = URL.hashCode();

            if (AppGlobal._security.hasOAuthCredentials() && Network.isAvailable(context))
            {
                final Model model = cp.getModel();
                // getResponse hands back this same object, so the refresh request and the
                // completion callback share one response.
                final ModelBatchResponse batchResponse = new ModelBatchResponse(model);
                cp.refreshRideIntent(rideIntentId, new DataAccessor.OnServerTaskCompleted<ModelBatchResponse>()
                {
                    @Override
                    public void onServerTaskCompleted()
                    {
                        // The ride intent is looked up again after the refresh. If it is missing
                        // or not matched, no notification is posted at all.
                        final ModelRideIntent ri = cp.findRideIntentById(rideIntentId);
                        if (ri != null && ri.isMatched())
                        {
                            final ModelRide ride = ri.ride;
                            final boolean isDriver = ride.isDriver;
                            String title = context.getString(R.string.notification_title_matched_ride);

                            String message = isDriver ? context.getString(R.string.notification_message_matched_ride_as_driver)
                                    : context.getString(R.string.notification_message_matched_ride_as_passenger);
                            // A separate Localization is taken and returned inside the callback,
                            // because the outer loc is returned when onReceive ends and the
                            // callback may run after that.
                            final Localization cbLoc = Localization.getInstance(context);
                            // The format string receives the start time, then the origin and
                            // destination short names, in that order.
                            message = String.format(message, cbLoc.getTimeWithSeparatedAmPm(ride.start), ri.originShortName, ri.destinationShortName);

                            Calendar today = CalendarUtil.getCalendar();
                            Calendar rideCal = CalendarUtil.getCalendar(ride.start);
                            String day = cbLoc.textifyDate(rideCal, today);
                            Localization.returnInstance(cbLoc);
                            // The day text, built by comparing the ride's start with today, is put
                            // on its own first line.
                            message = day + "\n" + message;
                            int largeIconId = isDriver ? R.drawable.role_matched_driver : R.drawable.role_matched_passenger;
                            SystemUtil.addNotification(
                                    context, 
                                    "com.sap.twogoandroid.notifications", 
                                    intentAlarm, 
                                    messageId, 
                                    title, 
                                    message, 
                                    R.drawable.ic_notification, 
                                    largeIconId, 
                                    null);
                        }
                    }

                    @Override
                    public ModelBatchResponse getResponse()
                    {
                        return batchResponse;
                    }
                });
            }
            else
            {
                // Without credentials or network no ride details are fetched, so a generic
                // notification with the unmatched icon is shown instead.
                String title = context.getString(R.string.notification_title_matched_ride);
                String message = context.getString(R.string.notification_message_matched_no_details);
                int largeIconId = R.drawable.role_unmatched_either;
                SystemUtil.addNotification(
                        context, 
                        "com.sap.twogoandroid.notifications", 
                        intentAlarm, 
                        messageId, 
                        title, 
                        message, 
                        R.drawable.ic_notification, 
                        largeIconId, 
                        null);
            }
        }
        else if (checkForUpdate)
        {
            Logger.i(this.getClass(), "Check for update.");

            if (AppGlobal._security.hasOAuthCredentials() && Network.isAvailable(context))
            {
                final ContentProvider cp = AppGlobal._contentProvider;
                final ModelNativeResponse<String> dataResponse = new ModelNativeResponse<String>(String.class);
                cp.asyncGetLatestUpdateDate(new DataAccessor.OnServerTaskCompleted<ModelNativeResponse<String>>()
                {
                    @Override
                    @SuppressLint("NewApi")
                    public void onServerTaskCompleted()
                    {
                        // Only a response whose errorCode is APP_NONE is evaluated; any other
                        // result is dropped without a log entry.
                        if (dataResponse.errorCode == DataAccessor.ErrorCode.APP_NONE)
                        {
                            try
                            {
                                // compare date with latest model update
                                long timeInMillis = Model.parseTime(dataResponse.result, false);
                                // The server time is stored before the comparison, whether or not
                                // a reload follows.
                                TwoGoPreferences.setUpdateNotificationReceivedAt(timeInMillis);

                                long lastModelUpdate = cp.getLastModelUpdateInMillis();

                                // A local model older than the server's latest change triggers a
                                // reload. With local 1000 and server 2000 the service is enqueued;
                                // with both at 2000 it is not.
                                if (lastModelUpdate < timeInMillis)
                                {
                                    Intent broadcastIntent = new Intent(context, LoadModelService.class);                                    
                                    LoadModelService.enqueueWork(context, broadcastIntent);
                                }

                            }
                            catch (Exception e)
                            {
                                // Parse and other failures are logged and swallowed. The next
                                // check is scheduled outside this callback in any case.
                                Logger.e(this.getClass(), "Error while checking for updates in backend.", e);
                            }
                        }

                    }

                    @Override
                    public ModelNativeResponse<String> getResponse()
                    {
                        return dataResponse;
                    }
                });
            }

            // reschedule even if unavailable
            scheduleUpdateCheck(context);
        }
        else if (locationSharing)
        {
            Logger.i(this.getClass(), "Check for location sharing.");
            
            final Security security = AppGlobal._security;
            final ContentProvider cp = AppGlobal._contentProvider;

            // Contacts are updated whenever the provider exists, even without credentials or
            // network.
            if (cp != null)
            {
                // load missing contacts
                cp.updateContacts(false);
            }

            if (cp != null && security.hasOAuthCredentials() && Network.isAvailable(context))
            {
                // When no ride is found, the sent marker is reset to -1 below, so the next ride
                // found can notify again.
                final ModelRide ride = cp.findRideToShareLocation();

                if (ride != null)
                {
                    final ModelRideIntent ri = cp.findRideIntentByRideId(ride.id);

                    if (ri != null)
                    {
                        // start tracking
                        if (ride.isTimeOkToShareOwnLocation()
                                && Misc.getShareLocation()
                                && TwoGoBaseActivity.hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION))
                        {
                            final LocationUtil locationUtil = new LocationUtil(context, true, 1000);

                            locationUtil.start(new LocationUtil.LocationResult()
                            {
                                @Override
                                public void gotLocation(Location location)
                                {
                                    // Each location fix is sent as a realtime position for this
                                    // ride intent.
                                    cp.asyncUpdateRealtimePositionsForRideIntent(ri.id, location.getLatitude(), location.getLongitude(), null);
                                }
                            });
                        }

                        // notify only once per ride
                        if (ride.isTimeOkToShowOtherLocations() && TwoGoPreferences.getLocationNotificationSent() != ride.id)
                        {
                            int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
                            // FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older devices
                            // get NEW_TASK alone.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            {
                                // clear the existing task (available since API 11)
                                flags |= Intent.FLAG_ACTIVITY_CLEAR_TASK;
                            }

                            Intent intentRide = ActivityHelper.createIntentOutsideOfActivity(context, LoginActivity.class, flags);
                            intentRide.putExtra("intentIdForLocationSharing", ri.id);

                            // Hashing the key text plus the intent id gives each ride intent its
                            // own notification id, separate from the ride-match ids above.
                            final int notificationId = ("intentIdForLocationSharing" + ri.id).hashCode();

                            boolean isDriver = ride.isDriver;
                            String title = isDriver ? context.getString(R.string.title_find_passenger) : context.getString(R.string.title_find_driver);

                            String message = isDriver ? context.getString(R.string.notification_message_matched_ride_as_driver)
                                    : context.getString(R.string.notification_message_matched_ride_as_passenger);
                            message = String.format(message, loc.getTimeWithSeparatedAmPm(ride.start), ri.originShortName, ri.destinationShortName);

                            Calendar today = CalendarUtil.getCalendar();
                            Calendar rideCal = CalendarUtil.getCalendar(ride.start);
                            String day = loc.textifyDate(rideCal, today);
                            message = day + "\n" + message;

                            // make notification
                            SystemUtil.addNotification(
                                    context, 
                                    "com.sap.twogoandroid.notifications", 
                                    intentRide, 
                                    notificationId, 
                                    title, 
                                    message, 
                                    R.drawable.ic_notification, 
                                    R.drawable.route, 
                                    null);
                            
                            // Recording the ride id here is what makes the once-per-ride check
                            // above hold on later alarms.
                            TwoGoPreferences.setLocationNotificationSent(ride.id);
                        }
                    }
                }
                else
                {
                    TwoGoPreferences.setLocationNotificationSent(-1);
                }
            }

            // reschedule
            Intent alarmIntent = new Intent(context, AlarmReceiver.class);
            // Rescheduling runs regardless of provider, credentials or network, so the 30-second
            // chain keeps going. It passes request code argument 1, while scheduleUpdateCheck
            // passes 0.
            alarmIntent.putExtra(LOCATION_SHARING, true);
            long triggerAtMillis = System.currentTimeMillis() + 30000L;

            SystemUtil.scheduleAlarm(context, 1, alarmIntent, triggerAtMillis);
        }
        else if (updateWidget)
        {
            Logger.i(this.getClass(), "Updating widget.");
            TwoGoAppWidgetProvider.updateWidgetsInBackground(context, null, null);
        }

        // release the localization instance
        Localization.returnInstance(loc);
    }

    /**
     * Schedules the next update check 900000 ms (15 minutes) ahead with request code argument 0,
     * but only while push messaging reports disabled. onReceive calls this after every check, so
     * the chain continues until push is enabled.
     */
    public static void scheduleUpdateCheck(Context context)
    {
        // setup alarm only if push notifications are not enabled
        if (!AppGlobal._gcmHelper.isEnabled())
        {
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.putExtra(CHECK_FOR_UPDATE, true);
            long triggerAtMillis = System.currentTimeMillis() + 900000L;

            SystemUtil.scheduleAlarm(context, 0, intent, triggerAtMillis);
        }
    }
}
