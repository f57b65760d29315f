// Stand-in for the HERE SDK: the options of a route plan.
package com.here.android.mpa.routing;

import java.util.Date;

/**
 * Its enums hold only some of the HERE SDK values, and its settings are stored without effect.
 */
public class RouteOptions {
    private TransportMode transportMode = TransportMode.CAR;
    private Type routeType = Type.FASTEST;
    private Date time;
    private TimeType timeType;

    public RouteOptions() {
    }

    public RouteOptions setTime(Date time, TimeType type) {
        this.time = time;
        timeType = type;
        return this;
    }

    public RouteOptions setRouteType(Type type) {
        routeType = type;
        return this;
    }

    public RouteOptions setTransportMode(TransportMode mode) {
        transportMode = mode;
        return this;
    }

    public TransportMode getTransportMode() { return transportMode; }

    public enum TransportMode { CAR, PEDESTRIAN, PUBLIC_TRANSPORT }

    public enum Type { FASTEST }

    public enum TimeType { DEPARTURE }
}
