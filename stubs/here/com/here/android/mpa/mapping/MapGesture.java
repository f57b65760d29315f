// Stand-in for the HERE SDK: taps and long presses on the map view reach the gesture listeners;
// no other gesture is recognised.
package com.here.android.mpa.mapping;

import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.here.android.mpa.common.ViewObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapGesture {
    private final Map map;
    private final List<OnGestureListener> listeners = new CopyOnWriteArrayList<OnGestureListener>();
    private boolean longPressed;

    MapGesture(Map map) {
        this.map = map;
    }

    /**
     * This stub ignores priority and receiveConsumedEvents: every listener gets every event in the
     * order added, and no return value stops delivery, unlike the SDK, where a listener returning
     * true consumes the event.
     */
    public void addOnGestureListener(OnGestureListener listener, int priority, boolean receiveConsumedEvents) {
        listeners.add(listener);
    }

    void attach(View view) {
        final GestureDetector detector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) { return true; }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tap(new PointF(e.getX(), e.getY()));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                longPressed = true;
                for (OnGestureListener listener : listeners) {
                    listener.onLongPressEvent(new PointF(e.getX(), e.getY()));
                }
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                if (event.getActionMasked() == MotionEvent.ACTION_UP && longPressed) {
                    longPressed = false;
                    for (OnGestureListener listener : listeners) {
                        listener.onLongPressRelease();
                    }
                }
                return true;
            }
        });
    }

    /** A tap first reports its point, then the markers under it, if any. */
    private void tap(PointF point) {
        for (OnGestureListener listener : listeners) {
            listener.onTapEvent(new PointF(point.x, point.y));
        }
        List<ViewObject> hit = map.objectsAt(point);
        if (!hit.isEmpty()) {
            for (OnGestureListener listener : listeners) {
                listener.onMapObjectsSelected(new ArrayList<ViewObject>(hit));
            }
        }
    }

    public interface OnGestureListener {
        void onPanStart();

        void onPanEnd();

        void onMultiFingerManipulationStart();

        void onMultiFingerManipulationEnd();

        boolean onMapObjectsSelected(List<ViewObject> objects);

        boolean onTapEvent(PointF point);

        boolean onDoubleTapEvent(PointF point);

        void onPinchLocked();

        boolean onPinchZoomEvent(float scaleFactor, PointF point);

        void onRotateLocked();

        boolean onRotateEvent(float rotateAngle);

        boolean onTiltEvent(float angle);

        boolean onLongPressEvent(PointF point);

        void onLongPressRelease();

        boolean onTwoFingerTapEvent(PointF point);
    }
}
