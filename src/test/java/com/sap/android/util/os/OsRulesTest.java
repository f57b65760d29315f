/*
 * Checks two OS helpers in isolation. ImageCache is expected to file an image under its URL
 * without the size parameters, to offer a modifiedAfter variant of that URL, and to drop
 * everything on a full cleanup. LocationUtil is expected to let a much newer fix win, and within a
 * short span to let accuracy decide.
 */
package com.sap.android.util.os;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import com.sap.twogoandroid.AppTest;
import com.sap.twogoandroid.misc.DrawableContainer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class OsRulesTest extends AppTest {

	@Test
	public void imageCacheKeepsOneImagePerUrlWhateverItsSizeAndCleansUp() {
		String url = "https://www.rideshare.example/web/content/UserImage?logonName=anna";
		// The image is stored under a URL that carries maxWidth and maxHeight, yet hasImage finds
		// it by the bare URL, so the cache key leaves the size out.
		ImageCache.storeImage(url + "&maxWidth=100&maxHeight=100", new DrawableContainer(RuntimeEnvironment.getApplication(), url, new byte[] {1, 2}, null, null));
		assertTrue(ImageCache.hasImage(url));
		assertTrue(ImageCache.getURLWithModifiedAfter(url).startsWith(url + "&modifiedAfter="));
		// A just-stored image gives false from cleanupOldImages; cleanupImages(null) then removes
		// it whatever its age.
		assertFalse(ImageCache.cleanupOldImages());
		ImageCache.cleanupImages(null);
		assertFalse(ImageCache.hasImage(url));
	}

	private static Location fix(String provider, long time, float accuracy) {
		Location location = new Location(provider);
		location.setTime(time);
		location.setAccuracy(accuracy);
		return location;
	}

	@Test
	public void locationUtilPrefersMuchNewerThenMoreAccurateFixes() {
		long now = System.currentTimeMillis();
		Location best = fix(LocationManager.GPS_PROVIDER, now, 20);
		// All cases are compared against a 20 m GPS fix taken now. A fix three minutes newer wins
		// even at 500 m, and one three minutes older loses even at 5 m. A fix one second older but
		// at 10 m wins, and one second newer but at 300 m loses.
		assertTrue(LocationUtil.isBetterLocation(fix(LocationManager.NETWORK_PROVIDER, now + 3 * 60000, 500), best));
		assertFalse(LocationUtil.isBetterLocation(fix(LocationManager.GPS_PROVIDER, now - 3 * 60000, 5), best));
		assertTrue(LocationUtil.isBetterLocation(fix(LocationManager.NETWORK_PROVIDER, now - 1000, 10), best));
		assertFalse(LocationUtil.isBetterLocation(fix(LocationManager.NETWORK_PROVIDER, now + 1000, 300), best));
	}
}
