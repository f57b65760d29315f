package com.sap.android.util.thread;

/**
 * The AbstractProgressListener class represents the default implementation of a progress monitor.
 */
public abstract class AbstractProgressListener implements ProgressListener
{
	private int percentage;
	/**
	 * Starts at 0, so calling setProgress with 0 before any other value never reaches onProgress.
	 * Only a changed percentage is reported.
	 */
	private int percentageLastNotifiedAbout;

	@Override
	public int getProgress()
	{
		return percentage;
	}

	@Override
	public void setProgress(int percentage, String text)
	{
		// save current progress
		this.percentage = percentage;

		// value is only interesting if it differs from the last notified value
		if (percentageLastNotifiedAbout != percentage)
		{
			percentageLastNotifiedAbout = percentage;
			onProgress(percentage, text);
		}
	}

	@Override
	public abstract void onProgress(int percentage, String text);
}
