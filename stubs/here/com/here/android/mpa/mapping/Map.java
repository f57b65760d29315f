// Stand-in for the HERE SDK: keeps the map state it is given and projects linearly around the centre.
// Nothing is rendered; the fragment's view only hosts the overlays.
package com.here.android.mpa.mapping;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.ViewObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class Map {
    public static final float MOVE_PRESERVE_ORIENTATION = -1f;
    private static final double MIN_ZOOM = 0;
    private static final double MAX_ZOOM = 20;

    private final MapFragment fragment;
    private final PositionIndicator positionIndicator = new PositionIndicator();
    private final List<OnTransformListener> transformListeners = new CopyOnWriteArrayList<OnTransformListener>();
    private final List<MapObject> objects = new ArrayList<MapObject>();
    private final List<MapOverlay> overlays = new ArrayList<MapOverlay>();
    private GeoCoordinate center = new GeoCoordinate(0, 0);
    private double zoom = MIN_ZOOM;
    private float orientation;
    private float tilt;
    private String scheme;
    private Locale displayLanguage;
    private Projection projection;
    private boolean trafficInfoVisible;
    private boolean transformPending;

    Map(MapFragment fragment) {
        this.fragment = fragment;
    }

    public PositionIndicator getPositionIndicator() { return positionIndicator; }

    public boolean setMapDisplayLanguage(Locale locale) {
        displayLanguage = locale;
        changed();
        return true;
    }

    public Map setProjectionMode(Projection mode) {
        projection = mode;
        changed();
        return this;
    }

    public Map setMapScheme(String scheme) {
        this.scheme = scheme;
        changed();
        return this;
    }

    public Map setTrafficInfoVisible(boolean visible) {
        trafficInfoVisible = visible;
        changed();
        return this;
    }

    public void addTransformListener(OnTransformListener listener) { transformListeners.add(listener); }

    public boolean addMapObject(MapObject object) {
        if (objects.contains(object)) {
            return false;
        }
        objects.add(object);
        changed();
        return true;
    }

    public boolean removeMapObject(MapObject object) {
        boolean removed = objects.remove(object);
        changed();
        return removed;
    }

    /** Shows the overlay's view in the map view with its top-left corner at the overlay's coordinate. */
    public boolean addMapOverlay(MapOverlay overlay) {
        overlays.add(overlay);
        View mapView = fragment.getView();
        if (mapView instanceof ViewGroup && overlay.view.getParent() == null) {
            // The view is placed once at the pixel of the coordinate and is not moved when the map
            // centre or zoom changes later, unlike SDK overlays, which stay on their coordinate.
            PointF p = projectToPixel(overlay.coordinate).getResult();
            overlay.view.setTranslationX(p.x);
            overlay.view.setTranslationY(p.y);
            ((ViewGroup) mapView).addView(overlay.view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        changed();
        return true;
    }

    public boolean removeMapOverlay(MapOverlay overlay) {
        boolean removed = overlays.remove(overlay);
        if (overlay.view.getParent() instanceof ViewGroup && overlay.view.getParent() == fragment.getView()) {
            ((ViewGroup) overlay.view.getParent()).removeView(overlay.view);
        }
        changed();
        return removed;
    }

    /**
     * Like setTilt and setCenter below, this ignores the animation argument and applies the value
     * at once, whereas the SDK can animate the change.
     */
    public void setOrientation(float orientation, Animation animation) {
        this.orientation = orientation;
        moved();
    }

    public void setTilt(float tilt, Animation animation) {
        this.tilt = tilt;
        moved();
    }

    public void setCenter(GeoCoordinate center, Animation animation) {
        this.center = new GeoCoordinate(center.getLatitude(), center.getLongitude());
        moved();
    }

    public void setZoomLevel(double level) {
        zoom = clampZoom(level);
        moved();
    }

    public double getMinZoomLevel() { return MIN_ZOOM; }
    public double getMaxZoomLevel() { return MAX_ZOOM; }

    /** Centres on the box and picks the largest zoom at which it fits the view (the zoom stays if the view has no size). */
    public void zoomTo(GeoBoundingBox box, Animation animation, float orientation) {
        GeoCoordinate tl = box.getTopLeft();
        GeoCoordinate br = box.getBottomRight();
        if (Double.isNaN(tl.getLatitude() + tl.getLongitude() + br.getLatitude() + br.getLongitude())) {
            return;
        }
        center = new GeoCoordinate((tl.getLatitude() + br.getLatitude()) / 2, (tl.getLongitude() + br.getLongitude()) / 2);
        if (getWidth() > 0 && getHeight() > 0) {
            double degreesPerPixel = Math.max(Math.abs(tl.getLatitude() - br.getLatitude()) / getHeight(),
                    Math.abs(br.getLongitude() - tl.getLongitude()) / getWidth());
            zoom = clampZoom(Math.log(360 / (256 * degreesPerPixel)) / Math.log(2));
        }
        if (orientation != MOVE_PRESERVE_ORIENTATION) {
            this.orientation = orientation;
        }
        moved();
    }

    public int getWidth() {
        View view = fragment.getView();
        return view == null ? 0 : view.getWidth();
    }

    public int getHeight() {
        View view = fragment.getView();
        return view == null ? 0 : view.getHeight();
    }

    /**
     * Ignores orientation and tilt, which the SDK's projection takes into account, so with a
     * rotated or tilted map the pixels differ from the SDK's.
     */
    public PixelResult projectToPixel(GeoCoordinate coordinate) {
        double d = degreesPerPixel();
        return new PixelResult(new PointF((float) (getWidth() / 2.0 + (coordinate.getLongitude() - center.getLongitude()) / d),
                (float) (getHeight() / 2.0 - (coordinate.getLatitude() - center.getLatitude()) / d)));
    }

    public GeoCoordinate pixelToGeo(PointF point) {
        double d = degreesPerPixel();
        return new GeoCoordinate(center.getLatitude() - (point.y - getHeight() / 2.0) * d,
                center.getLongitude() + (point.x - getWidth() / 2.0) * d);
    }

    /** Markers whose icon covers the pixel (at least 48 x 48 px around the icon's centre). */
    List<ViewObject> objectsAt(PointF point) {
        List<ViewObject> result = new ArrayList<ViewObject>();
        for (MapObject object : objects) {
            if (object instanceof MapMarker) {
                MapMarker marker = (MapMarker) object;
                float w = marker.icon == null ? 0 : marker.icon.getWidth();
                float h = marker.icon == null ? 0 : marker.icon.getHeight();
                PointF anchor = marker.anchor != null ? marker.anchor : new PointF(w / 2, h / 2);
                PointF p = projectToPixel(marker.getCoordinate()).getResult();
                if (Math.abs(point.x - (p.x - anchor.x + w / 2)) <= Math.max(w / 2, 24)
                        && Math.abs(point.y - (p.y - anchor.y + h / 2)) <= Math.max(h / 2, 24)) {
                    result.add(marker);
                }
            }
        }
        return result;
    }

    private double degreesPerPixel() { return 360 / (256 * Math.pow(2, zoom)); }

    private double clampZoom(double level) {
        return Double.isNaN(level) ? zoom : Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
    }

    private void changed() { fragment.requestFrame(); }

    /** A change of the view: the transform listeners hear of it once the current work on the main thread is done. */
    private void moved() {
        if (!transformPending) {
            transformPending = true;
            fragment.post(new Runnable() {
                @Override
                public void run() {
                    transformPending = false;
                    for (OnTransformListener listener : transformListeners) {
                        listener.onMapTransformStart();
                    }
                    for (OnTransformListener listener : transformListeners) {
                        listener.onMapTransformEnd(new MapState());
                    }
                }
            });
        }
        changed();
    }

    public enum Animation { NONE, BOW }

    public enum Projection { GLOBE }

    public static final class Scheme {
        public static final String CARNAV_TRAFFIC_DAY = "carnav.traffic.day";
        public static final String CARNAV_TRAFFIC_NIGHT = "carnav.traffic.night";
        public static final String CARNAV_TRAFFIC_HYBRID_DAY = "carnav.traffic.hybrid.day";
        public static final String CARNAV_HYBRID_DAY = "carnav.hybrid.day";
        public static final String CARNAV_HYBRID_NIGHT = "carnav.hybrid.night";
        public static final String NORMAL_DAY = "normal.day";
        public static final String NORMAL_NIGHT = "normal.night";
        public static final String SATELLITE_DAY = "satellite.day";
        public static final String SATELLITE_NIGHT = "satellite.night";

        private Scheme() {
        }
    }

    public static final class PixelResult {
        private final PointF result;

        PixelResult(PointF result) {
            this.result = result;
        }

        public PointF getResult() { return result; }
    }

    public interface OnTransformListener {
        void onMapTransformStart();

        void onMapTransformEnd(MapState mapState);
    }
}
