// Stand-in for the HERE SDK: anything shown on the map that a tap can select.
package com.here.android.mpa.common;

public abstract class ViewObject {
    public abstract Type getBaseType();

    public enum Type { USER_OBJECT, PROXY_OBJECT }
}
