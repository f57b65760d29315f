// Stand-in for the HERE SDK: one result of a route calculation.
package com.here.android.mpa.routing;

public class RouteResult {
    private final Route route;

    RouteResult(Route route) {
        this.route = route;
    }

    public Route getRoute() { return route; }
}
