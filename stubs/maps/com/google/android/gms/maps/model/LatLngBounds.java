// Stand-in for the Google Maps Android API (com.google.android.gms.maps.model): a latitude/longitude rectangle.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	/** True when the point lies inside; a box whose west edge is east of its east edge crosses the 180th meridian. */
	public boolean contains(LatLng point) {
		if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) {
			return false;
		}
		if (southwest.longitude <= northeast.longitude) {
			return point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
		}
		return point.longitude >= southwest.longitude || point.longitude <= northeast.longitude;
	}

	@Override
	public String toString() {
		return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
	}
}
