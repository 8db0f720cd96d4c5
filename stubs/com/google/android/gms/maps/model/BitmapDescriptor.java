/*
 * Stand-in for Google Maps (not served in a version that has getMap()): only the members the app
 * calls. It draws no map; it keeps the markers and camera moves it is given.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
