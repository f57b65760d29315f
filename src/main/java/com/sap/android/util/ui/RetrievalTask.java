package com.sap.android.util.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.widget.ProgressBar;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.ActivityHelper;

/**
 * Represents an abstract task that will be executed asynchronously. The activity is set to busy (this will e.g.
 * show a progress bar) and a progress percentage will be visible to the user.
 */
public abstract class RetrievalTask extends AsyncTask<Void,Integer,Void>
{
	/**
	 * Progress monitor states.
	 */
	protected enum PROGRESS_MONITOR_STATUS
	{
		/**
		 * The status only moves HIDDEN -> SHOWING -> COMPLETED. COMPLETED is final and is set only
		 * by onCleanup.
		 */
		HIDDEN, SHOWING, COMPLETED,
	};

	/**
	 * A Handler created with no looper argument binds to the thread that loads this class. The
	 * delayed show runs on that thread.
	 */
	private static final Handler HANDLER = new Handler();

	public static final int PROGRESS_MONITOR_DELAY_IN_MS = 200;

	private int progressMonitorDelayInMs;
	private ProgressDialog progressDialog;

	protected Activity activity;
	/**
	 * Guarded by this. The delayed show runnable, onProgress and onCleanup read and change it.
	 */
	private PROGRESS_MONITOR_STATUS progressMonitorStatus = PROGRESS_MONITOR_STATUS.HIDDEN;
	/**
	 * Keeps the last progress so that a monitor shown after the delay can start at it instead of
	 * at 0.
	 */
	private int progressMonitorValue = 0;

	private boolean canceled = false;

	private Exception exception = null;

	private String text = null;

	/**
	 * Constructs task to be run.
	 * 
	 * @param activity
	 *            activity that calls the task.
	 * @param progressMonitorDelayInMs
	 *            progress monitor delay in milliseconds (0 or less for no delay before monitor is shown).
	 */
	protected RetrievalTask(Activity activity, int progressMonitorDelayInMs)
	{
		this.activity = activity;
		this.progressMonitorDelayInMs = progressMonitorDelayInMs;
	}

	/**
	 * Constructs task to be run with default show progress monitor delay.
	 * 
	 * @param activity
	 *            activity that calls the task.
	 */
	protected RetrievalTask(Activity activity)
	{
		this(activity, PROGRESS_MONITOR_DELAY_IN_MS);
	}

	/**
	 * The one newer API call is guarded by the SDK version check below.
	 */
	@SuppressLint("NewApi")
	protected void setProgressDialog(String msg, boolean cancelable)
	{
		this.text = msg;

		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(ActivityHelper.getTextInColor(activity, msg, R.color.medium));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		// hide the progress number (only available since API 11)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			progressDialog.setProgressNumberFormat(null);

		progressDialog.setCanceledOnTouchOutside(cancelable);
		progressDialog.setCancelable(cancelable);

		if (cancelable)
		{
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					Logger.d(RetrievalTask.class, "canceling");

					// Sets the canceled flag first, so later onProgressUpdate and onPostExecute
					// calls do nothing.
					RetrievalTask.this.cancel();

					RetrievalTask.this.onCleanup();
					RetrievalTask.this.onCancel();
				}
			});
		}
	}

	public boolean isProgressDialogShowing()
	{
		return (progressDialog != null && progressDialog.isShowing());
	}
	
	protected void setProgressText(String text)
	{
		this.text = text;
	}

	/**
	 * AsyncTask is interrupted before the flag is set. The flag, not AsyncTask state, gates the UI
	 * callbacks.
	 */
	public void cancel()
	{
		super.cancel(true);

		canceled = true;
	}

	public boolean isCanceled()
	{
		return canceled;
	}

	/**
	 * This method will be called to setup the process.
	 */
	protected void onInitialization()
	{
		// Shows the busy indicators and the dialog, unless cleanup has already run.
		Runnable showProgressMonitorRunnable = new Runnable()
		{
			public void run()
			{
				synchronized (RetrievalTask.this)
				{
					// If the task finished within the delay, onCleanup has set COMPLETED and the
					// monitor is never shown.
					if (progressMonitorStatus != PROGRESS_MONITOR_STATUS.COMPLETED)
					{
						progressMonitorStatus = PROGRESS_MONITOR_STATUS.SHOWING;

						activity.setProgressBarVisibility(true);
						activity.setProgressBarIndeterminateVisibility(true);

						if (progressDialog != null)
						{
							progressDialog.show();

							// update progress bar color
							ProgressBar progressBar = (ProgressBar) progressDialog.findViewById(android.R.id.progress);
							com.sap.twogoandroid.view.ProgressBar.updateColors(activity, progressBar, R.color.primary,
									R.color.primary);

							// 0 is the initial value, so only positive progress collected while
							// hidden is replayed.
							if (progressMonitorValue > 0)
							{
								progressDialog.setProgress(progressMonitorValue);
							}
						}

						if (progressMonitorValue > 0)
						{
							activity.setProgress(progressMonitorValue);
						}

						onVisibility();
					}
				}
			}
		};

		// A delay of 0 or less shows the monitor at once, on the thread running onPreExecute.
		if (progressMonitorDelayInMs <= 0)
		{
			showProgressMonitorRunnable.run();
		}
		else
		{
			HANDLER.postDelayed(showProgressMonitorRunnable, progressMonitorDelayInMs);
		}
	}

	/**
	 * This method will be called to inform about the visibility of the progress monitor.
	 */
	protected void onVisibility()
	{
	}

	/**
	 * This method will be called to execute the desired retrieval task.
	 * 
	 * @throws Exception
	 *             exception which will be propagated to the parent.
	 */
	protected void doRetrieval() throws Exception
	{
	}

	/**
	 * This method will be called to update the progress monitor.
	 * 
	 * @param percentage
	 *            progress in percent.
	 */
	protected void onProgress(int percentage)
	{
		synchronized (this)
		{
			// Stored even while hidden so that the delayed show can replay it.
			progressMonitorValue = percentage;

			if (progressMonitorStatus == PROGRESS_MONITOR_STATUS.SHOWING)
			{
				activity.setProgress(progressMonitorValue);
				if(progressDialog != null)
					progressDialog.setProgress(progressMonitorValue);
			}
		}
	}

	/**
	 * This method will be called to clean up return progress monitor to initial state.
	 */
	protected synchronized void onCleanup()
	{
		try
		{
			// Only undoes what was shown. While still HIDDEN nothing is visible.
			if (progressMonitorStatus == PROGRESS_MONITOR_STATUS.SHOWING)
			{
				activity.setProgressBarVisibility(false);
				activity.setProgressBarIndeterminateVisibility(false);
				if (progressDialog != null)
				{
					// On failure the dialog is cancelled rather than dismissed. Its cancel
					// listener is removed first, as the task is no longer running.
					if(exception == null)
					{
						progressDialog.dismiss();
					}
					else
					{
						progressDialog.setOnCancelListener(null);
						progressDialog.cancel();
					}
				}
			}
		}
		catch (Exception ex)
		{
			Logger.e(getClass(), "Error while cleaning up retrieval task.", ex);
		}
		finally
		{
			// Always ends COMPLETED, even if hiding failed, so a still pending delayed show does
			// nothing.
			progressMonitorStatus = PROGRESS_MONITOR_STATUS.COMPLETED;
		}
	}

	/**
	 * This method will be called after successful execution.
	 */
	protected void onSuccess()
	{
	}

	/**
	 * This method will be called after an exception during execution, only when not canceled.
	 * 
	 * @param ex
	 *            exception which occurred during execution.
	 */
	protected void onException(Exception ex)
	{
	}

	/**
	 * This method will be called if the retrieval task is canceled.
	 */
	protected void onCancel()
	{
	}

	/**
	 * {@link AsyncTask#onPreExecute()}
	 */
	@Override
	protected void onPreExecute()
	{
		onInitialization();
	}

	/**
	 * {@link AsyncTask#doInBackground(Object...)}
	 */
	@Override
	protected Void doInBackground(Void... params)
	{
		try
		{
			doRetrieval();
		}
		catch (Exception exception)
		{
			// Wrapped runtime exceptions are reported by their cause, so onException sees the
			// underlying error.
			Throwable unwrappedException = Logger.unwrapRuntimeException(exception);

			// store the unwrapped exception if it is one, otherwise the original exception
			this.exception = unwrappedException instanceof Exception
					? (Exception) unwrappedException
					: exception;

			Logger.d(getClass(), "retrieval task for activity " + activity.getClass().getSimpleName() + " failed: "
					+ this.exception.getMessage(), this.exception);
		}

		// The result is unused. The outcome travels in the exception field to onPostExecute.
		return null;
	}

	/**
	 * {@link AsyncTask#onCancelled(Object)}
	 */
	@Override
	protected void onCancelled(Void result)
	{
		// The dialog's cancel listener may already have cleaned up and reported the cancel.
		synchronized (this)
		{
			if (progressMonitorStatus == PROGRESS_MONITOR_STATUS.COMPLETED)
				return;
		}

		cancel();

		onCleanup();
		onCancel();
	}

	/**
	 * {@link AsyncTask#onProgressUpdate(Object...)}
	 */
	@Override
	protected void onProgressUpdate(Integer... values)
	{
		// Updates queued before a cancel can still arrive, so they are dropped here.
		if (!isCanceled())
		{
			onProgress(values[0]);
			// The text may have been changed via setProgressText, so the message is refreshed on
			// every update.
			if (progressDialog != null)
				progressDialog.setMessage(ActivityHelper.getTextInColor(activity, text, R.color.medium));
		}
	}

	/**
	 * {@link AsyncTask#onPostExecute(Object)}
	 */
	@Override
	protected void onPostExecute(Void result)
	{
		// A canceled task has already run cleanup and onCancel, so it gets neither onSuccess nor
		// onException.
		if (!isCanceled())
		{
			// Cleanup runs first so the monitor is gone before onSuccess or onException start.
			onCleanup();

			if (exception != null)
			{
				onException(exception);
			}
			else
			{
				onSuccess();
			}
		}
		
		// release the activity, its context and its views
		activity = null;
		
		super.onPostExecute(result);
	}
}
