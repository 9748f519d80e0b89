/*
 * Stand-in for Google Play services' GoogleMap, for running under Robolectric; not the real
 * library. Nothing is drawn: it keeps the map type, the markers added since the last clear() and
 * the bounds of the last camera animation, for tests to read.
 */
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
	public static final int MAP_TYPE_SATELLITE = 2;

	private int mapType;
	private List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private LatLngBounds cameraBounds;

	GoogleMap() {
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	/**
	 * Returns nothing, unlike the library, whose addMarker returns the Marker it added.
	 */
	public void addMarker(MarkerOptions options) {
		markers.add(options);
	}

	public void clear() {
		markers.clear();
	}

	public void animateCamera(CameraUpdate update) {
		cameraBounds = update.bounds;
	}

	public List<MarkerOptions> getMarkers() {
		return markers;
	}

	public LatLngBounds getCameraBounds() {
		return cameraBounds;
	}
}
