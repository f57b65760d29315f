// Stand-in for the HERE SDK: the engine singleton. No map data is ever downloaded,
// so download listeners are kept but never called.
package com.here.android.mpa.common;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MapEngine {
    private static final MapEngine INSTANCE = new MapEngine();
    Context context;
    private final List<OnMapDownloadListener> downloadListeners = new ArrayList<OnMapDownloadListener>();

    private MapEngine() {
    }

    public static MapEngine getInstance() { return INSTANCE; }

    /** Called by the map fragment with its application context; images load their resources through it. */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void addMapDataDownloadListener(OnMapDownloadListener listener) {
        downloadListeners.add(listener);
    }

    public void removeMapDataDownloadListener(OnMapDownloadListener listener) {
        downloadListeners.remove(listener);
    }

    public abstract static class OnMapDownloadListener {
        public void onMapDataDownloadStart() {
        }

        public void onMapDataDownloadInProgress() {
        }

        public void onMapDataDownloadEnd() {
        }
    }
}
