// Stand-in for the HERE SDK: a traffic event shown by the map.
package com.here.android.mpa.mapping;

public class TrafficEventObject extends MapProxyObject {
    private final TrafficEvent trafficEvent;

    public TrafficEventObject(TrafficEvent trafficEvent) {
        this.trafficEvent = trafficEvent;
    }

    @Override
    public Type getType() { return Type.TRAFFIC_EVENT; }

    public TrafficEvent getTrafficEvent() { return trafficEvent; }
}
