// Stand-in for the HERE SDK: callbacks around the (here empty) drawing of the map.
package com.here.android.mpa.mapping;

public interface OnMapRenderListener {
    void onRenderBufferCreated();

    void onPreDraw();

    void onPostDraw(boolean invalidated, long renderTime);

    void onSizeChanged(int width, int height);

    void onGraphicsDetached();
}
