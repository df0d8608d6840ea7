/*
 * Stand-in for Google Maps v2's marker: an id that stays the same for the marker's life, and the
 * options it was added with.
 */
package com.google.android.gms.maps.model;

public final class Marker {

	private final String id;
	private final MarkerOptions options;

	public Marker(String id, MarkerOptions options) {
		this.id = id;
		this.options = options;
	}

	public String getId() {
		return id;
	}
}
