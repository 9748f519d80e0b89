/*
 * Stand-in for Google Play services' LatLngBounds, for running under Robolectric; not the real
 * library. Longitudes are not wrapped at 180 degrees.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	private LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public static final class Builder {
		private boolean empty = true;
		private double south, west, north, east;

		public Builder include(LatLng point) {
			if (empty) {
				south = north = point.latitude;
				west = east = point.longitude;
				empty = false;
			} else {
				south = Math.min(south, point.latitude);
				north = Math.max(north, point.latitude);
				west = Math.min(west, point.longitude);
				east = Math.max(east, point.longitude);
			}
			return this;
		}

		public LatLngBounds build() {
			if (empty)
				throw new IllegalStateException("no included points");
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
