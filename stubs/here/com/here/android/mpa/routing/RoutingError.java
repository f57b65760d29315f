// Stand-in for the HERE SDK: outcome of a route calculation.
package com.here.android.mpa.routing;

public enum RoutingError { NONE }
