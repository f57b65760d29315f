// Stand-in for the HERE SDK: an Android view pinned to a coordinate of the map.
package com.here.android.mpa.mapping;

import android.view.View;

import com.here.android.mpa.common.GeoCoordinate;

public class MapOverlay {
    final View view;
    final GeoCoordinate coordinate;

    public MapOverlay(View view, GeoCoordinate coordinate) {
        this.view = view;
        this.coordinate = coordinate;
    }
}
