/*
 * Stand-in for Google Play services' exception for a device without the services.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

	public GooglePlayServicesNotAvailableException(int errorCode) {
		super("Google Play services are not available: " + errorCode);
	}
}
