/*
 * Stand-in for Google Play services' CameraUpdate, for running under Robolectric; not the real
 * library. It holds the bounds the camera is to show.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
	final LatLngBounds bounds;

	CameraUpdate(LatLngBounds bounds) {
		this.bounds = bounds;
	}
}
