/*
 * Wraps Android system services and private app files: notifications that start an intent when
 * tapped, one-shot wake-up alarms delivered as broadcasts, the clipboard, and whole-file reads and
 * writes in the app's private storage. File methods log IO errors and return rather than throw,
 * and they release streams through close, which only logs as well.
 */
package com.sap.android.util.os;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.misc.Misc;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SystemUtil
{
    /**
     * Shared by notifications and alarms: an existing pending intent with the same request code
     * and an equal intent keeps its identity but gets the new extras, and the immutable flag stops
     * receivers from filling in fields.
     */
    private static final int PENDING_INTENT_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    /**
     * The message is shown formatted from the app's markup, as the widget shows it. Tapping the
     * notification starts the given intent. A largeIcon bitmap wins over largeIconRes;
     * the same id replaces an earlier notification.
     */
    public static void addNotification(Context context, String channelId, Intent intent, int notificationId, String title, String message, int smallIconRes, Integer largeIconRes, Bitmap largeIcon)
    {
        CharSequence text = Misc.fromHtml(message);
        // The content text is the collapsed one-line view and BigTextStyle shows the full text
        // when expanded. Auto-cancel removes the notification on tap. The notification id doubles
        // as the pending intent's request code, so different notifications keep separate intents.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
            .setSmallIcon(smallIconRes)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, notificationId, intent, PENDING_INTENT_FLAGS));
        if(largeIcon == null && largeIconRes != null)
        {
            // decodeResource returns null for a resource that is not a bitmap, in which case no
            // large icon is set.
            largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIconRes);
        }
        if(largeIcon != null)
        {
            builder.setLargeIcon(largeIcon);
        }
        getNotificationManager(context).notify(notificationId, builder.build());
    }

    public static void cancelNotification(Context context, int notificationId)
    {
        getNotificationManager(context).cancel(notificationId);
    }

    private static NotificationManager getNotificationManager(Context context)
    {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The broadcast intent and request code identify the alarm: scheduling again replaces it, and
     * cancelAlarm with equal values removes it.
     */
    public static void scheduleAlarm(Context context, int requestCode, Intent intent, long triggerAtMillis)
    {
        // an alarm set in the past fires at once: a time that has passed is not set
        if (triggerAtMillis > System.currentTimeMillis())
        {
            // RTC_WAKEUP uses wall-clock time and wakes the device; set lets the system batch
            // alarms, so delivery may come somewhat later than triggerAtMillis.
            getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, triggerAtMillis, PendingIntent.getBroadcast(context, requestCode, intent, PENDING_INTENT_FLAGS));
        }
    }

    public static void cancelAlarm(Context context, int requestCode, Intent intent)
    {
        // The same request code, an equal intent and the same flags yield the pending intent the
        // alarm was scheduled with, which is what AlarmManager.cancel matches on.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PENDING_INTENT_FLAGS);
        getAlarmManager(context).cancel(pendingIntent);
        // Cancelling the pending intent as well removes it from the system, not just from the
        // alarm.
        pendingIntent.cancel();
    }

    private static AlarmManager getAlarmManager(Context context)
    {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public static void copyToClipboard(Context context, String label, String text)
    {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces whatever primary clip was there; the label is a description for the user, not
        // part of the text.
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    /**
     * Writes the data to the app's private file of that name; null deletes the file.
     */
    public static void storeFileData(Context context, String name, byte[] data)
    {
        if(data == null)
        {
            // Deleting a missing file just returns false, which is ignored, so this is a no-op
            // then.
            context.deleteFile(name);
            return;
        }
        OutputStream os = null;
        try
        {
            // MODE_PRIVATE truncates and overwrites an existing file of that name.
            os = context.openFileOutput(name, Context.MODE_PRIVATE);
            os.write(data);
        }
        catch(IOException e)
        {
            Logger.e(SystemUtil.class, "Cannot write file " + name, e);
        }
        finally
        {
            close(os);
        }
    }

    /**
     * Returns null if the file does not exist or cannot be read.
     */
    public static byte[] readFileData(Context context, String name)
    {
        InputStream is = null;
        try
        {
            is = context.openFileInput(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The file is read in 8 KB chunks until read returns -1; for example, a 20000-byte
            // file arrives as 8192 + 8192 + 3616 bytes.
            byte[] buffer = new byte[8192];
            int len;
            while((len = is.read(buffer)) != -1)
            {
                bytes.write(buffer, 0, len);
            }
            return bytes.toByteArray();
        }
        catch(FileNotFoundException e)
        {
            // A missing file is expected and not logged; callers get null in both failure cases
            // and cannot tell them apart.
            return null;
        }
        catch(IOException e)
        {
            Logger.e(SystemUtil.class, "Cannot read file " + name, e);
            return null;
        }
        finally
        {
            // The finally block also runs after the return value has been computed, so the stream
            // is closed on every path.
            close(is);
        }
    }

    public static boolean existsFileData(Context context, String name)
    {
        // Checks only that the file exists, not that it can be read.
        return context.getFileStreamPath(name).exists();
    }

    public static String[] getFiles(Context context)
    {
        // Returns bare names in the app's private files directory, which ImageCache filters by its
        // prefix.
        return context.fileList();
    }

    private static void close(Closeable closeable)
    {
        // The null check is needed because the open may fail before the stream is assigned.
        if(closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch(IOException e)
            {
                Logger.d(SystemUtil.class, "Cannot close file.", e);
            }
        }
    }
}
