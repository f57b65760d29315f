// Stand-in for the HERE SDK: waypoints and options of a route to calculate.
package com.here.android.mpa.routing;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps waypoints in the order added; the stub CoreRouter reads only them, not the options.
 */
public class RoutePlan {
    private final List<RouteWaypoint> waypoints = new ArrayList<RouteWaypoint>();
    private RouteOptions routeOptions = new RouteOptions();

    public RoutePlan() {
    }

    public RoutePlan addWaypoint(RouteWaypoint waypoint) {
        waypoints.add(waypoint);
        return this;
    }

    public RouteWaypoint getWaypoint(int index) { return waypoints.get(index); }

    public int getWaypointCount() { return waypoints.size(); }

    public RoutePlan setRouteOptions(RouteOptions options) {
        routeOptions = options;
        return this;
    }

    public RouteOptions getRouteOptions() { return routeOptions; }
}
