package com.sap.twogoandroid;

public final class BuildConfig
{
	public final static boolean DEBUG = false;
}
