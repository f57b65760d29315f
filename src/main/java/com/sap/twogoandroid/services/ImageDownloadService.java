/*
 * Downloads images in a background job and points friends in the model at them. Each distinct URL
 * from the intent is fetched through the content provider. TWOGO friends whose id matches the
 * parallel object-id list then get that URL, and a STORE model update is broadcast. The static
 * start and finish callbacks run on the worker thread only when the URL list is non-empty.
 */
package com.sap.twogoandroid.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.activities.AppGlobal;
import com.sap.twogoandroid.content.ContentProvider;
import com.sap.twogoandroid.model.Model;
import com.sap.twogoandroid.model.ModelFriend;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Service that runs in the background and downloads images.
 */
public class ImageDownloadService extends JobIntentService {

	public static final int JOB_ID = 1;

	public static final String EXTRA_URLS = "URLS";
	public static final String EXTRA_OBJECTIDS = "OBJECTIDS";
	public static final String EXTRA_MAX_DIMENSIONS = "MAX_DIMENSIONS";

	private static Runnable DOWNLOAD_STARTED_RUNABLE;
	public static void setDownloadStartedRunable(Runnable runnable) {
		DOWNLOAD_STARTED_RUNABLE = runnable;
	}

	private static Runnable DOWNLOAD_FINISHED_RUNABLE;
	public static void setDownloadFinishedRunable(Runnable runnable) {
		DOWNLOAD_FINISHED_RUNABLE = runnable;
	}

	public static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, ImageDownloadService.class, JOB_ID, work);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		ContentProvider cp = AppGlobal._contentProvider;
		if (cp != null) {
			@SuppressWarnings("unchecked")
			List<String> urls = (List<String>) intent.getSerializableExtra(EXTRA_URLS);
			@SuppressWarnings("unchecked")
			List<Long> objectIds = (List<Long>) intent.getSerializableExtra(EXTRA_OBJECTIDS);
			// -1 is passed on when no maximum dimension was supplied.
			int maxDimensions = intent.getIntExtra(EXTRA_MAX_DIMENSIONS, -1);
			if (urls != null && urls.size() > 0) {
				if (DOWNLOAD_STARTED_RUNABLE != null) {
					DOWNLOAD_STARTED_RUNABLE.run();
				}
				
				Set<String> downloaded = new HashSet<String>();
				for (String downloadURL : urls) {
					// The model is re-read for each URL, so no download is attempted while it is
					// null.
					if (cp.getModel() != null) {
						try {
							// A URL is marked only after a successful download, so a repeated URL
							// that failed is tried again.
							if (!downloaded.contains(downloadURL)) {
								cp.syncDownloadImage(downloadURL, maxDimensions);
								downloaded.add(downloadURL);
							}
						} catch (Exception e) {
							// Each failure is logged and the loop moves on to the next URL.
							Logger.e(ContentProvider.ServerTask.class, "Error downloading image in service: " + downloadURL, e);
						}
					}
				}
				Model model = cp.getModel();
				if (objectIds != null) {
					// Object ids pair with urls by index, so this list must not be longer than
					// urls. For example, ids [7, null] with urls [a, b] sets a on the TWOGO friend
					// with id "7" and assigns b to no one.
					for (int i = 0; i < objectIds.size(); i++) {
						Long objectId = objectIds.get(i);
						if (objectId != null && model != null) {
							String url = urls.get(i);
							for (ModelFriend friend : model.friends) {
								if (friend.source == ModelFriend.ContactSource.TWOGO
										&& objectId.longValue() == Long.parseLong(friend.id)) {
									friend.imageURL = url;
								}
							}
						}
					}
				}
				cp.broadcastModelUpdate(ContentProvider.ModelUpdate.STORE);

				if (DOWNLOAD_FINISHED_RUNABLE != null) {
					DOWNLOAD_FINISHED_RUNABLE.run();
				}
			}
		}
	}
}
