/*
 * Holds the app's custom permission names as string constants, grouped in a nested class and read
 * as Manifest.permission.NAME.
 */
package com.sap.twogoandroid;

public final class Manifest
{
	public static final class permission
	{
		public final static String C2D_MESSAGE = "com.sap.twogoandroid.permission.C2D_MESSAGE";
		public final static String MODEL_UPDATE_NOTIFICATION = "com.sap.twogoandroid.permission.MODEL_UPDATE_NOTIFICATION";
		public final static String ALARM_NOTIFICATION = "com.sap.twogoandroid.permission.ALARM_NOTIFICATION";
	}
}
