// Stand-in for the HERE SDK: reverse geocoding. There is no geocoder behind it, so every request
// completes on the main thread without error and without a result.
package com.here.android.mpa.search;

import android.os.Handler;
import android.os.Looper;

import com.here.android.mpa.common.GeoCoordinate;

public class ReverseGeocodeRequest2 {
    private final GeoCoordinate coordinate;

    public ReverseGeocodeRequest2(GeoCoordinate coordinate) {
        this.coordinate = coordinate;
    }

    public ErrorCode execute(final ResultListener<Location> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCompleted(null, ErrorCode.NONE);
            }
        });
        return ErrorCode.NONE;
    }
}
