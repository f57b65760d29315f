// Stand-in for the HERE SDK: the state passed to transform listeners (the code reads nothing from it).
package com.here.android.mpa.mapping;

public class MapState {
    MapState() {
    }
}
