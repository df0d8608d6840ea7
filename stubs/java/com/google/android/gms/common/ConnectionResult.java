/*
 * Stand-in for Google Play services' ConnectionResult: the two result codes that MapFragment
 * switches on.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;

	private ConnectionResult() {
	}
}
