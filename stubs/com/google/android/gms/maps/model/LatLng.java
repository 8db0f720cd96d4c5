/*
 * Stand-in for Google Maps (not served in a version that has getMap()): only the members the app
 * calls. It draws no map; it keeps the markers and camera moves it is given.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
