/*
 * Handles a throwable that escapes any thread. A WrongVendorError, thrown directly or as the
 * cause, opens a web page, and an InternalError is only logged. Anything else is traced through
 * AppGlobal._security and the content model is deleted. A new looper thread then shows a toast,
 * the handler waits four seconds, and a second thread offers the saved traces as an email before
 * ending the process with System.exit(1).
 */
package com.sap.twogoandroid.misc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;

import com.sap.android.util.logging.Logger;
import com.sap.android.util.os.ToastManager;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.content.AbstractDataAccessorHttp;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.content.WrongVendorError;

import java.io.IOException;

public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
  private Context mContext;


  public UncaughtExceptionHandler(Context context)
  {
    // A null context falls back to AppGlobal._context, which is read once at construction.
    if (context != null)
    {
      mContext = context;
    }
    else
    {
      mContext = AppGlobal._context;
    }
  }


  @Override
  public void uncaughtException(final Thread thread, final Throwable ex)
  {
    // wrong vendor: open the app download page in the browser
    if (ex instanceof WrongVendorError || ex.getCause() instanceof WrongVendorError)
    {
      Intent browserIntent = new Intent(Intent.ACTION_VIEW);
      browserIntent.setData(Uri.parse("https://www.rideshare.example/app"));
      mContext.startActivity(browserIntent);
    }
    else if (ex instanceof InternalError)
    {
      Logger.e(getClass(), "InternalError will be ignored.", ex);
    }
    else
    {
      // A heap dump is written only when AppGlobal._isTest is set and only for OutOfMemoryError; a
      // failed write is logged and handling goes on.
      if (AppGlobal._isTest && ex instanceof OutOfMemoryError)
      {
        try
        {
          Debug.dumpHprofData(Environment.getExternalStorageDirectory().getAbsolutePath() + "/heapdump.hprof");
        }
        catch (IOException e1)
        {
          Logger.e(getClass(), "Error while writing heap dump.", e1);
        }
      }

      final Security security = AppGlobal._security;
      if (security != null)
      {
        // The exception is traced first, because both threads below read
        // security.getExceptionTraces().
        security.traceException(ex, mContext);

        final ContentProvider cp = AppGlobal._contentProvider;
        cp.deleteModel();
      }

      Logger.e(getClass(), "Uncaught exception logged.", ex);

      // show error
      new Thread()
      {
        @Override
        public void run()
        {
          Looper.prepare(); // a toast needs a looper on this thread
          try
          {
            // On an emulator the trace text itself is shown and printed; elsewhere a generic error
            // string is shown.
            if (AbstractDataAccessorHttp.isEmulator && (security != null))
            {
              String text = security.getExceptionTraces();
              ToastManager.displayToastLong(mContext, text, false);
              System.out.println(text);
            }
            else
            {
              ToastManager.displayToastLong(mContext, R.string.alert_msg_unexpected_error, false);
            }
          }
          catch (Exception e)
          {
            Logger.e(getClass(), "Error while logging uncaught exception.", e);
          }
          Looper.loop();
        }
      }.start();

      try
      {
        // The pause gives the toast thread time to display before the next thread starts, since
        // that thread ends the process.
        Thread.sleep(4000); // wait for toasts to show
      }
      catch (InterruptedException e)
      {
        Logger.e(getClass(), "Error while sleeping before creating error report email.", e);
      }

      // create error report email
      new Thread()
      {
        @Override
        public void run()
        {
          Looper.prepare();
          if (!AbstractDataAccessorHttp.isEmulator && security != null)
          {
            String exceptionText = security.getExceptionTraces();
            if (exceptionText != null)
            {
              // Traces are deleted before the email is offered, so the same traces are not offered
              // again.
              security.deleteExceptionTraces();
              Intent intent = new Intent(Intent.ACTION_SEND);
              // FLAG_ACTIVITY_NEW_TASK is required for starting an activity from a context that
              // may not be an Activity.
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"info@rideshare.example"});
              intent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.settings_email_development_support_subject));
              intent.putExtra(Intent.EXTRA_TEXT, exceptionText);
              intent.setType("message/rfc822");
              mContext.startActivity(intent);
            }
          }

          // Runs whether or not an email was started, so the emulator path ends the process here
          // too.
          System.exit(1); // kill current process
          Looper.loop();
        }
      }.start();
    }
  }
}
