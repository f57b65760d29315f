package com.sap.twogoandroid.misc;

/**
 * encapsulates driving information towards a stop.
 */
public class InfoToStop {
    public int distanceInKm;
    public int timeToDestInMin;

    /**
     * Creates an info with distance and time set to 0.
     */
    public InfoToStop() {
        distanceInKm = 0;
        timeToDestInMin = 0;
    }

    /**
     * Both values are stored as given, with no range check, so negative values pass through.
     */
    public InfoToStop(int distanceInKm, int timeToDestInMin) {
        this.distanceInKm = distanceInKm;
        this.timeToDestInMin = timeToDestInMin;
    }
}
