// Stand-in for the HERE SDK: an object the app adds to the map.
package com.here.android.mpa.mapping;

import com.here.android.mpa.common.ViewObject;

public abstract class MapObject extends ViewObject {
    private int zIndex;
    private MapOverlayType overlayType = MapOverlayType.POI_OVERLAY;

    MapObject() {
    }

    @Override
    public Type getBaseType() { return Type.USER_OBJECT; }

    public MapObject setZIndex(int zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MapObject setOverlayType(MapOverlayType overlayType) {
        this.overlayType = overlayType;
        return this;
    }
}
