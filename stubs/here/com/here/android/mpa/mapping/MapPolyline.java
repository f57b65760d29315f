// Stand-in for the HERE SDK: a line drawn along a polyline.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.GeoPolyline;

/**
 * Only stores its style, with no getters and no drawing, unlike the HERE SDK polyline.
 */
public class MapPolyline extends MapObject {
    private final GeoPolyline polyline;
    private int lineColor;
    private int lineWidth;
    private int dashPrimaryLength;
    private int dashSecondaryLength;
    private boolean dashEnabled;

    public MapPolyline(GeoPolyline polyline) {
        this.polyline = polyline;
    }

    public MapPolyline setLineColor(int color) {
        lineColor = color;
        return this;
    }

    public MapPolyline setLineWidth(int width) {
        lineWidth = width;
        return this;
    }

    public MapPolyline setDashPrimaryLength(int length) {
        dashPrimaryLength = length;
        return this;
    }

    public MapPolyline setDashSecondaryLength(int length) {
        dashSecondaryLength = length;
        return this;
    }

    public MapPolyline setDashEnabled(boolean enabled) {
        dashEnabled = enabled;
        return this;
    }
}
