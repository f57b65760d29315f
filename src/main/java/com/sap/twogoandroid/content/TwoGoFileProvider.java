package com.sap.twogoandroid.content;

import android.support.v4.content.FileProvider;

/**
 * Minimum required subclass to provide file sharing with other apps or facilities like email applications.
 */
public class TwoGoFileProvider extends FileProvider {}
