package com.sap.twogoandroid.misc;

/**
 * Shared HERE credentials that the subclasses add to their image URLs.
 */
abstract class MapDownloader {

    // HERE map image API credentials
    protected static final String APP_ID = "YOUR_HERE_APP_ID";
    protected static final String APP_CODE = "YOUR_HERE_APP_CODE";
}
