// Stand-in for the HERE SDK: a fragment showing a plain light view in place of the rendered map.
package com.here.android.mpa.mapping;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.here.android.mpa.common.MapEngine;
import com.here.android.mpa.common.OnEngineInitListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("deprecation")
public class MapFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map map = new Map(this);
    private final MapGesture gesture = new MapGesture(map);
    private final List<OnMapRenderListener> renderListeners = new CopyOnWriteArrayList<OnMapRenderListener>();
    private boolean initialised;
    private boolean framePending;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        MapEngine.getInstance().init(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFEFEDE6);
        gesture.attach(view);
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
                if (r - l != oldR - oldL || b - t != oldB - oldT) {
                    for (OnMapRenderListener listener : renderListeners) {
                        listener.onSizeChanged(r - l, b - t);
                    }
                    requestFrame();
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapRenderListener listener : renderListeners) {
            announceBuffer(listener);
        }
        requestFrame();
    }

    @Override
    public void onDestroyView() {
        for (OnMapRenderListener listener : renderListeners) {
            listener.onGraphicsDetached();
        }
        super.onDestroyView();
    }

    /** Starts the engine; the listener is answered with Error.NONE on the main thread. */
    public void init(final OnEngineInitListener listener) {
        if (getActivity() != null) {
            MapEngine.getInstance().init(getActivity());
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                initialised = true;
                listener.onEngineInitializationCompleted(OnEngineInitListener.Error.NONE);
            }
        });
    }

    /** Null until init has completed. */
    public Map getMap() { return initialised ? map : null; }

    public MapGesture getMapGesture() { return initialised ? gesture : null; }

    public void addOnMapRenderListener(OnMapRenderListener listener) {
        renderListeners.add(listener);
        if (getView() != null) {
            announceBuffer(listener);
        }
        requestFrame();
    }

    private void announceBuffer(final OnMapRenderListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRenderBufferCreated();
            }
        });
    }

    void post(Runnable runnable) { handler.post(runnable); }

    /** One "frame" after a change: pre- and post-draw callbacks, while the view exists. */
    void requestFrame() {
        if (framePending) {
            return;
        }
        framePending = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                framePending = false;
                if (getView() == null) {
                    return;
                }
                // No drawing happens between these two loops, so renderTime counts only the
                // onPreDraw callbacks and invalidated is always true, unlike the HERE SDK, which
                // reports the time of an actual map render.
                long start = SystemClock.uptimeMillis();
                for (OnMapRenderListener listener : new ArrayList<OnMapRenderListener>(renderListeners)) {
                    listener.onPreDraw();
                }
                for (OnMapRenderListener listener : new ArrayList<OnMapRenderListener>(renderListeners)) {
                    listener.onPostDraw(true, SystemClock.uptimeMillis() - start);
                }
            }
        });
    }
}
