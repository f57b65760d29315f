package com.sap.android.util.thread;

/**
 * The ProgressListener class represents a progress monitor.
 */
public interface ProgressListener
{
	int getProgress();

	/**
	 * AbstractProgressListener forwards value to onProgress only when it differs from the last
	 * reported value.
	 */
	void setProgress(int value, String text);

	void onProgress(int percentage, String text);
}
