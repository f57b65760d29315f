// Stand-in for the HERE SDK: a box given by its top-left and bottom-right corners.
package com.here.android.mpa.common;

public class GeoBoundingBox {
    private GeoCoordinate topLeft;
    private GeoCoordinate bottomRight;

    public GeoBoundingBox(GeoCoordinate topLeft, GeoCoordinate bottomRight) {
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
    }

    public GeoCoordinate getTopLeft() { return topLeft; }
    public GeoCoordinate getBottomRight() { return bottomRight; }
    public void setTopLeft(GeoCoordinate topLeft) { this.topLeft = topLeft; }
    public void setBottomRight(GeoCoordinate bottomRight) { this.bottomRight = bottomRight; }

    /** Returns a new box that holds this one and the other. */
    public GeoBoundingBox merge(GeoBoundingBox other) {
        return new GeoBoundingBox(
                new GeoCoordinate(Math.max(topLeft.getLatitude(), other.topLeft.getLatitude()),
                        Math.min(topLeft.getLongitude(), other.topLeft.getLongitude())),
                new GeoCoordinate(Math.min(bottomRight.getLatitude(), other.bottomRight.getLatitude()),
                        Math.max(bottomRight.getLongitude(), other.bottomRight.getLongitude())));
    }
}
