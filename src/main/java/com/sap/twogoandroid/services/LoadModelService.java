/*
 * Reloads the model from the backend in a background job and tells open screens to refresh.
 * enqueueWork runs the started callback on the caller's thread right after queuing. onHandleWork
 * runs the finished callback in finally, so it fires even when loading throws or no content
 * provider exists.
 */
package com.sap.twogoandroid.services;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.misc.TwoGoPreferences;

/**
 * Service that runs in the background and tries to load the model from the backend.
 *
 * @see JobIntentService
 */
public class LoadModelService extends JobIntentService {

	public static final int JOB_ID = 4;

	private static Runnable LOAD_MODEL_STARTED_RUNABLE;
	public static void setLoadModelStartedRunable(Runnable runnable) {
		LOAD_MODEL_STARTED_RUNABLE = runnable;
	}

	private static Runnable LOAD_MODEL_FINISHED_RUNABLE;
	public static void setLoadModelFinishedRunable(Runnable runnable) {
		LOAD_MODEL_FINISHED_RUNABLE = runnable;
	}

	public static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, LoadModelService.class, JOB_ID, work);
		if (LOAD_MODEL_STARTED_RUNABLE != null) {
			LOAD_MODEL_STARTED_RUNABLE.run();
		}
	}

	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		try {
			ContentProvider cp = AppGlobal._contentProvider;
			if (cp != null) {
				// Load the model
				cp.loadModel(null, null, true);

				// Send a notification, there may be open Activities that need to refresh
				Intent broadcastIntent = new Intent();
				// Sent only after loadModel returned without throwing.
				broadcastIntent.setAction("com.sap.twogoandroid.ACTION_REFRESH_DATA");
				// Only receivers holding the model-update permission get this broadcast.
				getBaseContext().sendBroadcast(broadcastIntent, "com.sap.twogoandroid.permission.MODEL_UPDATE_NOTIFICATION");
				// Overwrites the stamp GCMReceiver stored on receipt, recording when the reload
				// finished.
				TwoGoPreferences.setUpdateNotificationReceivedAt(System.currentTimeMillis());
			}
		} catch (Exception e) {
			// Errors are logged, not rethrown, so the job ends normally.
			Logger.e(getClass(), "Error while loading model in background.", e);
		} finally {
			if (LOAD_MODEL_FINISHED_RUNABLE != null) {
				LOAD_MODEL_FINISHED_RUNABLE.run();
			}
		}
	}
}
