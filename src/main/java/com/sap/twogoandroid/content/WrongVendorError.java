package com.sap.twogoandroid.content;

/**
 * Error signalling that the vendor can't be identified.
 */
public class WrongVendorError extends Error {
	/**
	 * Extends Error, so catch (Exception) blocks do not intercept it.
	 */
	public WrongVendorError(String message) {
		super(message);
	}
}
