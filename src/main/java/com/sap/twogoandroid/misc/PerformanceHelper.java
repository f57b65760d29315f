/*
 * Measures the time from a start event to later checkpoints and writes each duration to a trace
 * file. triggerEvent records the current time per event type in a concurrent map, so calls may
 * come from different threads. printDuration reads that start time and removes it unless the step
 * is partial. After a final call, a further call with no new trigger writes nothing.
 */
package com.sap.twogoandroid.misc;

import com.sap.android.util.logging.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PerformanceHelper {

    public enum PerformanceEvent {
        LoginPressed,
        AutoLogin,

        Refresh,

        ClickOnOtherDay,

        RideDetailsPassengerList,
        RideDetailsPassengerMap,
        RideDetailsDriverList,
        RideDetailsDriverMap,
        RideDetailsRequestList,
        RideDetailsRequestMap,

        RideIntentCreate,
        RideIntentDelete,
        RideIntentUpdate,

        LocationCreate,
        LocationDelete,
        LocationUpdate;
    }

    private static Map<PerformanceEvent, Long> mPerformanceNumbers = new ConcurrentHashMap<>();

    public static void triggerEvent(PerformanceEvent event) {
        mPerformanceNumbers.put(event, System.currentTimeMillis());
    }

    public static void printDuration(String message, PerformanceEvent event) {
        printDuration(message, event, false);
    }

    /**
     * A trigger at 1000 ms and a call at 1250 ms write "message: 250 ms.". Partial calls keep the
     * start time, so every checkpoint is measured from the same trigger.
     */
    public static void printDuration(String message, PerformanceEvent event, boolean isPartialStep) {
        Long startTime = mPerformanceNumbers.get(event);
        if(!isPartialStep) mPerformanceNumbers.remove(event);

        if(startTime != null) {

            long duration = System.currentTimeMillis() - startTime;

            try {
                Misc.traceToFile(message + ": " + duration + " ms.");
            }
            catch (Exception e) {
                // Trace-file failures are only logged and do not reach the caller.
                Logger.e(PerformanceHelper.class, "Error while writing performance log.", e);
            }
        }
    }
}
