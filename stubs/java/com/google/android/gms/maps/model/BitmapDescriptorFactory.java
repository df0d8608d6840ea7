/*
 * Stand-in for Google Maps v2's marker image factory. Like the real one, it refuses resource id 0,
 * the id of a drawable name that does not exist.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		if (resourceId == 0)
			throw new IllegalArgumentException("No image resource");
		return new BitmapDescriptor(resourceId);
	}
}
