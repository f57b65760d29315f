package com.sap.twogoandroid.gcm;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sap.android.util.logging.Logger;
import com.sap.twogoandroid.misc.C;

import java.io.IOException;

/**
 * Registers the device for push messages in the background. Until that succeeds, push is not
 * enabled and the app polls for updates instead.
 */
public class GCMHelper {

	private volatile String mRegistrationID;

	public GCMHelper(Context context) {
		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mRegistrationID = gcm.register(C.GCM_SENDER_ID);
				} catch (IOException e) {
					Logger.e(GCMHelper.class, "Registration for push messages failed.", e);
				}
			}
		}).start();
	}

	public boolean isEnabled() {
		return mRegistrationID != null;
	}

	public String getRegistrationID() {
		return mRegistrationID;
	}
}
