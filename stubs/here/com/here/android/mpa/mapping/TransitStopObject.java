// Stand-in for the HERE SDK: a public transport stop shown by the map.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.GeoCoordinate;

public class TransitStopObject extends MapProxyObject {
    private final GeoCoordinate coordinate;

    public TransitStopObject(GeoCoordinate coordinate) {
        this.coordinate = coordinate;
    }

    @Override
    public Type getType() { return Type.TRANSIT_STOP; }

    public GeoCoordinate getCoordinate() { return coordinate; }
}
