// Stand-in for the HERE SDK: routing penalties; only the traffic mode is kept.
package com.here.android.mpa.routing;

public class DynamicPenalty {
    private Route.TrafficPenaltyMode trafficPenaltyMode;

    public DynamicPenalty() {
    }

    public void setTrafficPenaltyMode(Route.TrafficPenaltyMode mode) { trafficPenaltyMode = mode; }
}
