// Stand-in for the HERE SDK: a marker with an icon at a coordinate.
package com.here.android.mpa.mapping;

import android.graphics.PointF;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;

/**
 * Only stores its icon, anchor and texts; unlike the HERE SDK marker, it draws nothing.
 */
public class MapMarker extends MapObject {
    private final GeoCoordinate coordinate;
    Image icon;
    PointF anchor;
    private String title;
    private String description;

    public MapMarker(GeoCoordinate coordinate, Image icon) {
        this.coordinate = coordinate;
        this.icon = icon;
    }

    public GeoCoordinate getCoordinate() { return coordinate; }

    public MapMarker setIcon(Image icon) {
        this.icon = icon;
        return this;
    }

    public MapMarker setAnchorPoint(PointF anchor) {
        this.anchor = anchor;
        return this;
    }

    public MapMarker setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() { return title; }

    public MapMarker setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getDescription() { return description; }
}
