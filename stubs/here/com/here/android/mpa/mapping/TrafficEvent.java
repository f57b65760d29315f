// Stand-in for the HERE SDK: a traffic event and its text.
package com.here.android.mpa.mapping;

public class TrafficEvent {
    private final String eventText;

    public TrafficEvent(String eventText) {
        this.eventText = eventText;
    }

    public String getEventText() { return eventText; }
}
