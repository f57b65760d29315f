// Stand-in for the HERE SDK: an object that the map itself shows (traffic events, places, transit stops).
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.ViewObject;

public abstract class MapProxyObject extends ViewObject {
    MapProxyObject() {
    }

    @Override
    public ViewObject.Type getBaseType() { return ViewObject.Type.PROXY_OBJECT; }

    public abstract Type getType();

    public enum Type { TRAFFIC_EVENT, MARKER_CARTO, TRANSIT_STOP }
}
