/*
 * Keeps per-stop driving distance and duration for a ride and turns them into remaining distance,
 * minutes and arrival times. The constructor fills segment durations from the gaps between
 * consecutive stop ETAs, and setInfoBetweenStops and setInfoFromCurrentPosition let callers
 * overwrite entries later. Two counters track cache fills: an init method sets one to minus the
 * expected count, each matching cnt call adds one, and the matching hasCaching method reports true
 * once zero is reached. All methods after the constructor are synchronized on the instance.
 */
package com.sap.twogoandroid.misc;

import com.sap.android.util.misc.CalendarUtil;
import com.sap.twogoandroid.model.ModelRide;

public class DrivingInfo {

    private long mStartTimeRide;
    private InfoToStop[] mInfoBetweenStops;
    private InfoToStop[] mInfoFromCurrentPosition;
    /**
     * Starting at -1 means one increment reports completion even without an init call; e.g.
     * initCacheBetweenStops(3) sets -3, and after three cntCacheBetweenStops calls the value is 0
     * and caching counts as completed.
     */
    private int mCntCacheBetweenStops = -1;
    private int mCntCacheFromCurrentLocation = -1;

    /**
     * uses the given model to generate the initial driving information for every stop.
     */
    public DrivingInfo(ModelRide model) {

        int numberOfStops = model.stops.size();
        mInfoBetweenStops = new InfoToStop[numberOfStops];
        mInfoFromCurrentPosition = new InfoToStop[numberOfStops];
        mStartTimeRide = model.start;

        // initialize infos for every stop
        for (int idxStop = 0; idxStop < numberOfStops; idxStop++) {
            mInfoBetweenStops[idxStop] = new InfoToStop();
            mInfoFromCurrentPosition[idxStop] = new InfoToStop();
        }

        // The first segment is measured from the ride start, so index 0 holds the time from start
        // to the first stop.
        long lastETA = mStartTimeRide;
        // compute relative distance and duration between stops; info from current position starts at zero
        for (int idxStop = 0; idxStop < numberOfStops; idxStop++) {
            // Only the last stop gets the model's distance; every earlier segment starts at 0 km.
            int distanceInKm = idxStop < numberOfStops - 1 ? 0 : model.getDistance();
            long currentETA = model.stops.get(idxStop).estimatedTime;
            int durationInMin = CalendarUtil.getTimeDifferenceInMin(lastETA, currentETA);
            setInfoBetweenStops(idxStop, distanceInKm, durationInMin);
            lastETA = currentETA;
            setInfoFromCurrentPosition(idxStop, 0, 0);
        }
    }

    public synchronized void cntCacheBetweenStops() {
        mCntCacheBetweenStops++;
    }

    public synchronized void cntCacheFromCurrentLocation() {
        mCntCacheFromCurrentLocation++;
    }

    public synchronized void initCacheBetweenStops(int size) {
        mCntCacheBetweenStops = -size;
    }

    public synchronized void initCacheFromCurrentLocation(int size) {
        mCntCacheFromCurrentLocation = -size;
    }

    public synchronized boolean hasCachingBetweenStopsCompleted() {
        return mCntCacheBetweenStops >= 0;
    }

    public synchronized boolean hasCachingFromCurrentLocationCompleted() {
        return mCntCacheFromCurrentLocation >= 0;
    }

    public synchronized void setInfoBetweenStops(int idxStop, int distanceInKm, int durationInMin) {
        mInfoBetweenStops[idxStop].distanceInKm = distanceInKm;
        mInfoBetweenStops[idxStop].timeToDestInMin = durationInMin;
    }

    public synchronized void setInfoFromCurrentPosition(int idxStop, int distanceInKm, int durationInMin) {
        mInfoFromCurrentPosition[idxStop].distanceInKm = distanceInKm;
        mInfoFromCurrentPosition[idxStop].timeToDestInMin = durationInMin;
    }

    public synchronized long getETAOfStopInMin(int idxStop, int idxCurrentStop) {
        // The result is a millisecond timestamp; before the first stop is reached, the base is the
        // earlier of now and the ride start.
        return idxCurrentStop > 0 ?
                System.currentTimeMillis() + getInfoToStop(idxStop, idxCurrentStop).timeToDestInMin * 60000 :
                Math.min(System.currentTimeMillis(), mStartTimeRide) + getInfoToStop(idxStop, idxCurrentStop).timeToDestInMin * 60000;
    }

    public synchronized InfoToStop getInfoToStop(int idxStop, int idxCurrentStop) {
        // -1 is treated like 0, meaning the ride has not yet reached a stop.
        idxCurrentStop = idxCurrentStop == -1 ? 0 : idxCurrentStop;
        InfoToStop info = new InfoToStop();
        if (idxCurrentStop > 0) {
            info.distanceInKm = mInfoFromCurrentPosition[idxCurrentStop].distanceInKm;
            info.timeToDestInMin = mInfoFromCurrentPosition[idxCurrentStop].timeToDestInMin;
        } else {
            info.distanceInKm = 0;
            // Clamped so that a ride whose start has passed adds no negative waiting time.
            info.timeToDestInMin = Math.max(0, CalendarUtil.getTimeDifferenceInMin(System.currentTimeMillis(), mStartTimeRide));
        }
        // sum up distances and durations of the following stops
        for (int i = idxCurrentStop + 1; i <= idxStop; i++) {
            info.distanceInKm += mInfoBetweenStops[i].distanceInKm;
            info.timeToDestInMin += mInfoBetweenStops[i].timeToDestInMin;
        }

        return info;
    }

}
