/*
 * Downloads map tiles for points of interest in a background job. Each distinct tile is fetched
 * once at ModelPOI's fixed zoom level and width, with the origin marker drawable passed along. A
 * single STORE model update is then broadcast. The static start and finish callbacks run only when
 * the POI list is non-empty.
 */
package com.sap.twogoandroid.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.sap.twogoandroid.R;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.model.ModelPOI;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Service that runs in the background and downloads map tiles.
 */
public class MapTileDownloadService extends JobIntentService {

	public static final int JOB_ID = 3;

	/**
	 * Extra key under which callers pass a serializable List of ModelPOI.
	 */
	public static final String EXTRA_POIS = "ModelPOI";

	private static Runnable DOWNLOAD_STARTED_RUNABLE;
	public static void setDownloadStartedRunable(Runnable runnable) {
		DOWNLOAD_STARTED_RUNABLE = runnable;
	}

	private static Runnable DOWNLOAD_FINISHED_RUNABLE;
	public static void setDownloadFinishedRunable(Runnable runnable) {
		DOWNLOAD_FINISHED_RUNABLE = runnable;
	}

	public static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, MapTileDownloadService.class, JOB_ID, work);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		ContentProvider cp = AppGlobal._contentProvider;
		if (cp != null) {
			@SuppressWarnings("unchecked")
			List<ModelPOI> pois = (List<ModelPOI>) intent.getSerializableExtra(EXTRA_POIS);

			if (pois != null && !pois.isEmpty()) {
				if (DOWNLOAD_STARTED_RUNABLE != null) {
					DOWNLOAD_STARTED_RUNABLE.run();
				}
				Set<String> downloaded = new HashSet<String>();
				for (ModelPOI poi : pois) {
					// The model is re-checked for each POI, and tiles are skipped while it is
					// null.
					if (cp.getModel() != null) {
						// POIs that share a tile key are fetched once; two POIs on the same tile
						// cause a single download.
						String key = poi.getTileKey();
						if (!downloaded.contains(key)) {
							cp.syncDownloadMapTile(poi, ModelPOI.TILE_ZOOM_LEVEL, ModelPOI.TILE_WIDTH, R.drawable.location_origin);
							downloaded.add(key);
						}
					}
				}
				// Broadcast once after all tiles rather than once per tile.
				cp.broadcastModelUpdate(ContentProvider.ModelUpdate.STORE);

				if (DOWNLOAD_FINISHED_RUNABLE != null) {
					DOWNLOAD_FINISHED_RUNABLE.run();
				}
			}
		}
	}
}
