// Stand-in for the HERE SDK: callback of the engine start.
package com.here.android.mpa.common;

public interface OnEngineInitListener {
    void onEngineInitializationCompleted(Error error);

    enum Error { NONE }
}
