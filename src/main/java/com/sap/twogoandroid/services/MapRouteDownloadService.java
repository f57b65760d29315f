/*
 * Downloads map routes in a background job. Each waypoint list from the intent is fetched at the
 * given width through the content provider, unless a route with the same key was already handled.
 * A single STORE model update is then broadcast. The static start and finish callbacks run only
 * when there is at least one waypoint list.
 */
package com.sap.twogoandroid.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.misc.MapRouteDownloader;
import com.sap.twogoandroid.model.ModelWayPoint;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Service that runs in the background and downloads routes.
 */
public class MapRouteDownloadService extends JobIntentService {

	public static final int JOB_ID = 2;

	public static final String EXTRA_WAYPOINTS = "EXTRA_WAYPOINTS";
	public static final String EXTRA_WIDTH = "EXTRA_WIDTH";

	private static Runnable DOWNLOAD_STARTED_RUNABLE;
	public static void setDownloadStartedRunable(Runnable runnable) {
		DOWNLOAD_STARTED_RUNABLE = runnable;
	}

	private static Runnable DOWNLOAD_FINISHED_RUNABLE;
	public static void setDownloadFinishedRunable(Runnable runnable) {
		DOWNLOAD_FINISHED_RUNABLE = runnable;
	}

	public static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, MapRouteDownloadService.class, JOB_ID, work);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		ContentProvider cp = AppGlobal._contentProvider;
		if (cp != null) {
			@SuppressWarnings("unchecked")
			List<List<ModelWayPoint>> startEndLocations = (List<List<ModelWayPoint>>) intent.getSerializableExtra(EXTRA_WAYPOINTS);
			// Width defaults to 0 when the extra is absent and is passed to both the route key and
			// the download.
			Integer width = intent.getIntExtra(EXTRA_WIDTH, 0);

			if (startEndLocations != null && !startEndLocations.isEmpty()) {
				if (DOWNLOAD_STARTED_RUNABLE != null) {
					DOWNLOAD_STARTED_RUNABLE.run();
				}
				
				Set<String> downloaded = new HashSet<String>();
				for (List<ModelWayPoint> wayPoints : startEndLocations) {
					// The model is re-checked for each list, and routes are skipped while it is
					// null.
					if (cp.getModel() != null) {
						String key = MapRouteDownloader.getRouteKey(wayPoints, width);
						// The key is recorded only after the download returns. An exception from
						// syncDownloadMapRoute is not caught here and ends the job before the
						// broadcast and finished callback.
						if (!downloaded.contains(key)) {
							cp.syncDownloadMapRoute(wayPoints, width);
							downloaded.add(key);
						}
					}
				}
				// Broadcast once after all routes rather than once per route.
				cp.broadcastModelUpdate(ContentProvider.ModelUpdate.STORE);

				if (DOWNLOAD_FINISHED_RUNABLE != null) {
					DOWNLOAD_FINISHED_RUNABLE.run();
				}
			}
		}
	}
}
