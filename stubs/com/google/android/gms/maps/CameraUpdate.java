/*
 * Stand-in for Google Maps (not served in a version that has getMap()): only the members the app
 * calls. It draws no map; it keeps the markers and camera moves it is given.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
