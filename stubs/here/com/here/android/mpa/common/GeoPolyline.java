// Stand-in for the HERE SDK: an ordered list of coordinates.
package com.here.android.mpa.common;

import java.util.ArrayList;
import java.util.List;

public class GeoPolyline {
    private final List<GeoCoordinate> points = new ArrayList<GeoCoordinate>();

    public GeoPolyline() {
    }

    public void add(GeoCoordinate point) { points.add(point); }

    public int getNumberOfPoints() { return points.size(); }

    /** The smallest box holding every point; null while the line is empty. */
    public GeoBoundingBox getBoundingBox() {
        if (points.isEmpty()) {
            return null;
        }
        double north = -90, south = 90, west = 180, east = -180;
        for (GeoCoordinate p : points) {
            north = Math.max(north, p.getLatitude());
            south = Math.min(south, p.getLatitude());
            west = Math.min(west, p.getLongitude());
            east = Math.max(east, p.getLongitude());
        }
        return new GeoBoundingBox(new GeoCoordinate(north, west), new GeoCoordinate(south, east));
    }
}
