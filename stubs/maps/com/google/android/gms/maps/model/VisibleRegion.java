// Stand-in for the Google Maps Android API (com.google.android.gms.maps.model): the part of the world a projection shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
