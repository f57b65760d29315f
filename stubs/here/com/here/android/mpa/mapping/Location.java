// Stand-in for the HERE SDK: the place behind a carto marker.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.GeoCoordinate;

public class Location {
    private final GeoCoordinate coordinate;
    private final LocationInfo info;

    public Location(GeoCoordinate coordinate, LocationInfo info) {
        this.coordinate = coordinate;
        this.info = info;
    }

    public GeoCoordinate getCoordinate() { return coordinate; }

    public LocationInfo getInfo() { return info; }
}
