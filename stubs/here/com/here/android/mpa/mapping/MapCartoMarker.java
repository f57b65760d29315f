// Stand-in for the HERE SDK: a place that the map shows by itself.
package com.here.android.mpa.mapping;

public class MapCartoMarker extends MapProxyObject {
    private final Location location;

    public MapCartoMarker(Location location) {
        this.location = location;
    }

    @Override
    public Type getType() { return Type.MARKER_CARTO; }

    public Location getLocation() { return location; }
}
