/*
 * Shows a toast from a string resource or from text, with long, short or a given duration,
 * optionally placed by gravity. Every public method ends in the private displayToast, which
 * creates and shows the Toast inside a Runnable. That Runnable is either posted to the main looper
 * or run at once.
 */
package com.sap.android.util.os;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * The boolean of every method tells whether the toast is posted to the main thread. With false it
 * is shown on the calling thread, which then needs a looper of its own.
 */
public class ToastManager
{
    public static void displayToastLong(Context context, int resId, boolean onUiThread)
    {
        // The resource is resolved right away on the calling thread; getText keeps any styling the
        // string has.
        displayToast(context, context.getText(resId), onUiThread, Toast.LENGTH_LONG, null, 0);
    }

    public static void displayToastLong(Context context, String text, boolean onUiThread)
    {
        // A null gravity leaves the toast at its default position.
        displayToast(context, text, onUiThread, Toast.LENGTH_LONG, null, 0);
    }

    public static void displayToastShort(Context context, int resId, boolean onUiThread)
    {
        displayToast(context, context.getText(resId), onUiThread, Toast.LENGTH_SHORT, null, 0);
    }

    public static void displayToastShort(Context context, String text, boolean onUiThread)
    {
        displayToast(context, text, onUiThread, Toast.LENGTH_SHORT, null, 0);
    }

    public static void displayToast(Context context, int resId, boolean onUiThread, int duration, int gravity, int yOffset)
    {
        // The int gravity is boxed, so this overload always sets a gravity; the horizontal offset
        // is always 0.
        displayToast(context, context.getText(resId), onUiThread, duration, gravity, yOffset);
    }

    private static void displayToast(final Context context, final CharSequence text, boolean onUiThread, final int duration, final Integer gravity, final int yOffset)
    {
        Runnable show = new Runnable()
        {
            @Override
            public void run()
            {
                // Built inside the Runnable so the toast is created on the same thread that shows
                // it.
                Toast toast = Toast.makeText(context, text, duration);
                if(gravity != null)
                {
                    toast.setGravity(gravity, 0, yOffset);
                }
                toast.show();
            }
        };
        if(onUiThread)
        {
            // post returns at once, and the toast appears after the main thread's current work.
            new Handler(Looper.getMainLooper()).post(show);
        }
        else
        {
            show.run();
        }
    }
}
