// Stand-in for the HERE SDK: a waypoint of a route plan.
package com.here.android.mpa.routing;

import com.here.android.mpa.common.GeoCoordinate;

public class RouteWaypoint {
    private final GeoCoordinate originalPosition;

    public RouteWaypoint(GeoCoordinate position) {
        originalPosition = position;
    }

    public GeoCoordinate getOriginalPosition() { return originalPosition; }
}
