// Stand-in for the HERE SDK: the layer a map object is drawn in.
package com.here.android.mpa.mapping;

public enum MapOverlayType { POI_OVERLAY, ROAD_OVERLAY }
