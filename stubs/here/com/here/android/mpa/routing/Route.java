// Stand-in for the HERE SDK: a calculated route, as its geometry.
package com.here.android.mpa.routing;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPolyline;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only the geometry, without the maneuvers and length a HERE SDK route carries.
 */
public class Route {
    private final List<GeoCoordinate> geometry;

    Route(List<GeoCoordinate> geometry) {
        this.geometry = geometry;
    }

    public List<GeoCoordinate> getRouteGeometry() { return new ArrayList<GeoCoordinate>(geometry); }

    public GeoBoundingBox getBoundingBox() {
        GeoPolyline line = new GeoPolyline();
        for (GeoCoordinate p : geometry) {
            line.add(p);
        }
        return line.getBoundingBox();
    }

    public enum TrafficPenaltyMode { OPTIMAL }
}
