// Stand-in for the HERE SDK: a calculated route shown on the map.
package com.here.android.mpa.mapping;

import com.here.android.mpa.routing.Route;

public class MapRoute extends MapObject {
    private final Route route;
    private int color;
    private boolean trafficEnabled;

    public MapRoute(Route route) {
        this.route = route;
    }

    public MapRoute setColor(int color) {
        this.color = color;
        return this;
    }

    public MapRoute setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
        return this;
    }
}
