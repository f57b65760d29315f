/*
 * Turns Google Cloud Messaging broadcasts into local notifications and background model reloads.
 * onReceive passes the JSON "message" extra to sendNotification. For a deleted message that method
 * cancels the notification; it also drops push ids already handled in the last five minutes.
 * Otherwise it posts a plain notification when the inner message is not JSON, or hands the parsed
 * action to addActionToQueue. That method logs out on Logout. For any other action it keeps at
 * most one queue entry per intent id and restarts a five-second quiet window. Only the delayed
 * runnable whose timestamp is still the latest drains the queue and enqueues one LoadModelService
 * job, so a burst of pushes yields a single reload. QUEUE is read and changed only under the
 * GCMReceiver class lock.
 */
package com.sap.twogoandroid.receiver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sap.android.util.logging.Logger;
import com.sap.android.util.misc.CalendarUtil;
import com.sap.android.util.os.SystemUtil;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.ActivityHelper;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.activities.LoginActivity;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.misc.Localization;
import com.sap.twogoandroid.misc.TwoGoPreferences;
import com.sap.twogoandroid.model.ModelRide;
import com.sap.twogoandroid.model.ModelRideIntent;
import com.sap.twogoandroid.services.LoadModelService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class GCMReceiver extends BroadcastReceiver {

	/**
	 * Maps each push id to the time it was first handled. The map is static, so it dedupes across
	 * receiver instances, and ConcurrentHashMap lets the cleanup loop remove keys while iterating
	 * over them.
	 */
	private static final Map<String, Long> PROCESSED_MESSAGES = new ConcurrentHashMap<String, Long>();

	@Override
	public void onReceive(Context context, Intent intent) {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		// Anything other than a send error or a deleted message, including ordinary data messages,
		// falls through to the last branch.
		String messageType = gcm.getMessageType(intent);

		if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			Logger.e(getClass(), "Received error from GCM server:" + intent.getExtras());
		} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
			// For a deleted message the payload's id is used only to cancel the notification
			// posted earlier under that id.
			sendNotification(context, intent.getExtras().getString("message"), true/* cancel */);
		} else {
			sendNotification(context, intent.getExtras().getString("message"), false/* cancel */);
		}

		// Marks the broadcast as handled; it is set even when processing only logged an error.
		setResultCode(Activity.RESULT_OK);
	}

	@SuppressLint("NewApi")
	private synchronized void sendNotification(Context ctx, String message, boolean cancel) {
		if (message != null) {
			try {
				JSONObject json = new JSONObject(message);
				// The id is required: a missing id makes getString throw, the outer catch logs it,
				// and nothing is shown or cancelled. Its hashCode is the notification id, which is
				// how a later deleted message cancels the notification posted here.
				String notificationID = json.getString("id");

				if (!cancel) {
					String msg = json.getString("message");
					String pushMessageID = json.getString("id");
					// A push id seen in the last five minutes is ignored, so a redelivered message
					// neither notifies nor queues twice.
					if (!PROCESSED_MESSAGES.containsKey(pushMessageID)) {
						PROCESSED_MESSAGES.put(pushMessageID, System.currentTimeMillis());

						JSONObject innerMessage = null;
						try {
							// The inner message is either a JSON object with intentId and action
							// or plain text. Plain text leaves innerMessage null and takes the
							// simple notification branch below.
							innerMessage = new JSONObject(msg);
						} catch (Exception e) {
							Logger.d(getClass(), "Message is not a JSON object: " + msg);
						}

						if (innerMessage != null) {
							// optLong gives 0 and optString gives an empty string when the key is
							// absent, so a message without an action reaches addActionToQueue with
							// a null action.
							long intentId = innerMessage.optLong("intentId");
							String actionString = innerMessage.optString("action");
							Action action = null;
							if (actionString != null && !"".equals(actionString)) {
								try {
									// valueOf throws for any name not in Action. The action then
									// stays null and is still passed on, which restarts the reload
									// window without adding a queue entry.
									action = Action.valueOf(actionString);
								} catch (Exception e) {
									Logger.e(getClass(), "Unknown action received from backend: \"" + actionString + "\"", e);
								}
							}
							addActionToQueue(pushMessageID, intentId, action, ctx);
						} else {
							// No details
							Intent intent = new Intent(ctx, LoginActivity.class);
							// Plain-text pushes open LoginActivity and use the outer title field.
							// The notification id is the push id's hashCode, matching the cancel
							// path.
							SystemUtil.addNotification(ctx, "com.sap.twogoandroid.notifications", intent, notificationID.hashCode(),
									json.getString("title"), msg, R.drawable.ic_notification, R.drawable.ic_launcher,
									null);
						}

						// Cleanup time stamps and remove the ones older than 5 min
						for (String key : PROCESSED_MESSAGES.keySet()) {
							Long timeStamp = PROCESSED_MESSAGES.get(key);
							// 300000 ms is five minutes, so an id stamped at t=0 is removed by the
							// first processed message after t=300000. Stale ids are pruned only
							// when a new message gets this far.
							if (timeStamp != null && timeStamp < (System.currentTimeMillis() - 300000)) {
								PROCESSED_MESSAGES.remove(key);
							}
						}
					}
				} else {
					// Cancel notifications
					SystemUtil.cancelNotification(ctx, notificationID.hashCode());
				}
			} catch (Exception e) {
				Logger.e(getClass(), "Error while processing push notification.", e);
			}
		}
	}

	/**
	 * Static synchronized, so it holds the same class lock as the drain in the delayed runnable,
	 * and the two never interleave on QUEUE.
	 */
	private static synchronized void addActionToQueue(final String messageId, final long intentId, final Action action,
			final Context ctx) {
		if (action == Action.Logout) {
			logout(ctx);
		} else {
			// Based on intentId, remove redundant actions in the queue
			if (isActionRelevant(action)) {
				// Earlier entries for the same intent id are dropped so only the latest action per
				// intent survives. For example, IntentCreatedMatch then IntentUpdateMatch for
				// intent 42 within the window leaves one entry, the update.
				for (Iterator<QueueEntry> iter = QUEUE.iterator(); iter.hasNext();) {
					QueueEntry entry = iter.next();
					if (entry.intentId == intentId) {
						iter.remove();
					}
				}
				QUEUE.add(new QueueEntry(messageId, intentId, action));
			}
			final long timeStamp = System.currentTimeMillis();
			// Each call stamps the newest time, and runnables scheduled earlier give up when their
			// stamp no longer matches. Pushes at t=0 and t=3000 schedule checks at t=5000 and
			// t=8000. The first check sees 3000 instead of 0 and does nothing; the second matches
			// and drains.
			LAST_ENTRY_ADDED = timeStamp;
			// Also stored in preferences; LoadModelService overwrites the stamp after its reload.
			TwoGoPreferences.setUpdateNotificationReceivedAt(timeStamp);
			HANDLER.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (LAST_ENTRY_ADDED == timeStamp) {
						// No newer action, we can consume all actions
						synchronized (GCMReceiver.class) {
							// Copies and then clears the queue under the lock, so entries added
							// afterwards start a fresh batch.
							List<QueueEntry> entriesToProcess = new ArrayList<>(QUEUE.size());
							entriesToProcess.addAll(QUEUE);
							QUEUE.clear();
							reloadData(entriesToProcess, ctx);
						}
					}
				}
			}, 5000/* delayMillis */);
		}
	}

	private static void logout(Context context) {
		// Resetting to 0 makes every pending runnable's timestamp check fail, so no reload starts
		// after logout.
		LAST_ENTRY_ADDED = 0;
		ActivityHelper.broadcastLogout(context);
		ActivityHelper.logout(null);
	}

	@SuppressLint("NewApi")
	private synchronized static void reloadData(List<QueueEntry> entriesToProcess, Context context) {
		// Enqueuing runs LoadModelService's started callback at once; the actual load happens
		// later on the job's worker thread.
		Intent loadModelIntent = new Intent(context, LoadModelService.class);
		LoadModelService.enqueueWork(context, loadModelIntent);
	}

	/**
	 * Sends a notification that we updated the model.
	 * 
	 * @param ctx
	 *            Context to send the notification.
	 * @param messageId
	 *            ID of the original message.
	 * @param intentId
	 *            ID of the intent that was updated.
	 * @param action
	 *            Action that happened.
	 */
	private static void notifyUserAppLocked(Context ctx, String messageId, long intentId, Action action) {
		// A null or non-match action posts nothing, and the default case below also returns for
		// any action the switch does not list.
		if (isActionRelevant(action)) {

			String title;
			switch (action) {
			case IntentCreatedMatch:
				title = ctx.getString(R.string.notification_title_matched_ride);
				break;
			case IntentUpdateMatch:
				title = ctx.getString(R.string.notification_title_updated_ride);
				break;
			case IntentCanceledMatchByMe:
			case IntentCanceledMatchByOther:
				title = ctx.getString(R.string.notification_title_canceled_ride);
				break;
			default:
				return;
			}

			// We don't have the details, so link to the ride by its intent id
			final String URL = "https://www.ridehub.example/res/ride/" + intentId;
			Intent intent = new Intent(ctx, LoginActivity.class);
			// SINGLE_TOP with CLEAR_TOP reuses an existing LoginActivity, closing activities above
			// it, and delivers the link to it instead of starting a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setData(Uri.parse(URL));

			String msg = ctx.getString(R.string.notification_message_matched_no_details);
			int largeIconResId = R.drawable.role_unmatched_either;

			SystemUtil.addNotification(ctx, "com.sap.twogoandroid.notifications", intent, URL.hashCode(), title, msg,
					R.drawable.ic_notification, largeIconResId, null);
		}
	}

	private static void notifyUser(Context ctx, String messageId, long intentId, Action action) {
		ContentProvider cp = AppGlobal._contentProvider;
		// Nothing is posted when the intent id is not in the current model or the action is not a
		// match action.
		ModelRideIntent intent = cp.findRideIntentById(intentId);
		if (intent != null && isActionRelevant(action)) {

			// URL to the details page in the app
			final String URL = "https://www.ridehub.example/res/ride/" + intent.id;

			Intent notificationIntent = new Intent(ctx, LoginActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationIntent.setData(Uri.parse(URL));

			String title;
			String msg;
			String rideInfo;
			int largeIconResId;
			long start;
			ModelRide ride = intent.ride;
			// A ride on the intent means it is matched: the title depends on created versus
			// updated, and the text and icon depend on whether the user drives. Without a ride the
			// intent is treated as cancelled, and its role picks the text and icon.
			if (ride != null) {
				if (action == Action.IntentCreatedMatch) {
					title = ctx.getString(R.string.notification_title_new_ride);
				} else {
					title = ctx.getString(R.string.notification_title_updated_ride);
				}
				start = ride.start;
				boolean userIsDriver = ride.isDriver;
				if (userIsDriver) {
					rideInfo = ctx.getString(R.string.notification_message_matched_ride_as_driver);
				} else {
					rideInfo = ctx.getString(R.string.notification_message_matched_ride_as_passenger);
				}
				if (userIsDriver) {
					largeIconResId = R.drawable.role_matched_driver;
				} else {
					largeIconResId = R.drawable.role_matched_passenger;
				}
			} else {
				title = ctx.getString(R.string.notification_title_canceled_ride);
				// Unmatched intents have no ride start, so the earliest departure is shown
				// instead.
				start = intent.earliestDeparture;
				switch (intent.role) {
				case Driver:
					rideInfo = ctx.getString(R.string.notification_message_unmatched_ride_as_driver);
					largeIconResId = R.drawable.role_unmatched_driver;
					break;
				case Passenger:
					rideInfo = ctx.getString(R.string.notification_message_unmatched_ride_as_passenger);
					largeIconResId = R.drawable.role_unmatched_passenger;
					break;
				default:
					rideInfo = ctx.getString(R.string.notification_message_unmatched_ride_as_either);
					largeIconResId = R.drawable.role_unmatched_either;
					break;
				}
			}
			Localization loc = Localization.getInstance(ctx);
			String timeInfo = loc.getTimeWithSeparatedAmPm(start);
			// rideInfo is a format string filled with the time, the origin short name and the
			// destination short name, in that order.
			msg = String.format(rideInfo, timeInfo,
					intent.originShortName, intent.destinationShortName);
			// Prefixes a line giving the start date relative to the current calendar.
			msg = loc.textifyDate(CalendarUtil.getCalendar(start), CalendarUtil.getCalendar()) + "\n" + msg;
			// Hands the Localization instance back, pairing with getInstance above.
			Localization.returnInstance(loc);

			SystemUtil.addNotification(ctx, "com.sap.twogoandroid.notifications", notificationIntent, URL.hashCode(), title,
					msg, R.drawable.ic_notification, largeIconResId, null);
		}
	}

	/**
	 * Checks if this is a relevant action that needs to be notified to the user.
	 * 
	 * @param action
	 *            Action to be checked.
	 * @return true, if it is relevant; false, if it is irrelevant.
	 */
	private static boolean isActionRelevant(Action action) {
		// The null check is needed because switching on a null enum throws NullPointerException.
		if (action == null) {
			return false;
		}
		switch (action) {
		case IntentCreatedMatch:
		case IntentUpdateMatch:
		case IntentCanceledMatchByMe:
		case IntentCanceledMatchByOther:
			return true;
		}

		return false;
	}

	/**
	 * Match actions waiting for the quiet window to end.
	 */
	private static final List<QueueEntry> QUEUE = new ArrayList<>();

	private static class QueueEntry {
		private final String messageId;
		private final long intentId;
		private final Action action;

		private QueueEntry(String messageId, long intentId, Action action) {
			this.messageId = messageId;
			this.intentId = intentId;
			this.action = action;
		}

		@Override
		public String toString() {
			return intentId + "-->" + action + "(" + messageId + ")";
		}
	}

	/**
	 * Time of the most recent queued action, or 0 after logout; each delayed runnable compares its
	 * own stamp with it.
	 */
	private static long LAST_ENTRY_ADDED = 0;
	/**
	 * The no-argument Handler binds to the Looper of the thread that first initializes this class,
	 * and the delayed drain runs on that thread.
	 */
	private static final Handler HANDLER = new Handler();

	/**
	 * Actions sent by the backend in push messages.
	 */
	private enum Action {

		IntentCanceled,

		IntentCanceledMatchByMe,

		IntentCanceledMatchByOther,

		IntentCreatedMatch,

		IntentNew,

		IntentUpdated,

		IntentUpdatedByUser,

		IntentUpdateMatch,

		/**
		 * Only Logout and the four match actions get their own handling in GCMReceiver; every
		 * other value just restarts the reload window.
		 */
		IntentProposalsCreatedOrUpdated, IntentProposalsDeleted, RideCreated, RideDeleted, RideUpdated, Update, Logout,
	}
}
