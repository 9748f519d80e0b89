/*
 * Stand-in for Google Play services' CameraUpdateFactory, for running under Robolectric; not the
 * real library.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	/**
	 * The padding is ignored here, whereas the library insets the bounds by it.
	 */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(bounds);
	}
}
