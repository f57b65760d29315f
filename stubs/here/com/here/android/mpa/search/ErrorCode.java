// Stand-in for the HERE SDK: outcome of a search request.
package com.here.android.mpa.search;

public enum ErrorCode { NONE }
