/*
 * Keeps the device's latest Location together with the address reverse-geocoded for it. Each
 * setCurrentLocation call replaces both, so the address belongs to the stored location or is null.
 */
package com.branorel.idrive.user;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.branorel.utils.ASLog;

import java.util.List;
import java.util.Locale;

public class UserLocation {

	private Location currentLocation;
	private Address currentAddress;
	private Geocoder geocoder;

	// INITIALIZATION
	UserLocation(final Context context, final Locale locale) {
		geocoder = new Geocoder(context, locale);
	}

	// GETTERS AND SETTERS
	@SuppressWarnings("deprecation")
	public void setCurrentLocation(final Location currentlocation) {
		this.currentLocation = currentlocation;
		try {
			// Asks the Geocoder for up to three matches but keeps only the first; the call blocks
			// while the lookup runs, and an empty list makes get(0) throw into the catch.
			List<Address> addresses = geocoder.getFromLocation(
					currentlocation.getLatitude(),
					currentlocation.getLongitude(), 3);
			this.currentAddress = addresses.get(0);
		} catch (Exception e) {
			// No address is better than the previous location's.
			this.currentAddress = null;
			ASLog.defaultWarning(e);
		}
	}

	public Location getCurrentLocation() {
		return currentLocation;
	}

	public Address getCurrentAddress() {
		return currentAddress;
	}

	public String getShortStringAddress() throws RuntimeException {
		// Joins street and feature name with a comma; throws when the last lookup produced no
		// address.
		if (currentAddress == null) {
			throw new RuntimeException("Empty data");
		} else {
			return currentAddress.getThoroughfare() + ", "
					+ currentAddress.getFeatureName();
		}
	}

}
