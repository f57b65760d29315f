// Stand-in for the HERE SDK: "calculates" a route that runs straight through the plan's waypoints
// and answers on the main thread.
package com.here.android.mpa.routing;

import android.os.Handler;
import android.os.Looper;

import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Ignores the dynamic penalty and the plan's route options, reports progress straight as 100 and
 * always gives RoutingError.NONE, unlike the HERE SDK router.
 */
public class CoreRouter {
    private DynamicPenalty dynamicPenalty;

    public CoreRouter() {
    }

    public void setDynamicPenalty(DynamicPenalty penalty) { dynamicPenalty = penalty; }

    public void calculateRoute(RoutePlan plan, final Listener listener) {
        final List<GeoCoordinate> geometry = new ArrayList<GeoCoordinate>();
        for (int i = 0; i < plan.getWaypointCount(); i++) {
            GeoCoordinate p = plan.getWaypoint(i).getOriginalPosition();
            geometry.add(new GeoCoordinate(p.getLatitude(), p.getLongitude()));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(100);
                listener.onCalculateRouteFinished(Collections.singletonList(new RouteResult(new Route(geometry))), RoutingError.NONE);
            }
        });
    }

    public interface Listener {
        void onProgress(int percentage);

        void onCalculateRouteFinished(List<RouteResult> results, RoutingError error);
    }
}
