// Stand-in for the HERE SDK: the current-position marker of the map; only its visibility is kept.
package com.here.android.mpa.mapping;

public class PositionIndicator {
    private boolean visible;

    PositionIndicator() {
    }

    public PositionIndicator setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }
}
