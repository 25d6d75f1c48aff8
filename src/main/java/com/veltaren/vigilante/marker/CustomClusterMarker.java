/*
 * Cluster item that wraps a MarkerOptions. The clustering library groups items by the wrapped
 * position, and MarkerRenderer copies the wrapped icon, title and snippet when it draws a single
 * marker.
 */
package com.veltaren.vigilante.marker;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;

public class CustomClusterMarker implements ClusterItem {

	
	private final MarkerOptions mMarker;
	
	public CustomClusterMarker(MarkerOptions marker) {
		mMarker = marker;
	}
	
	/**
	 * Marker with only a position, an empty title and an empty snippet; no icon is set.
	 */
	public CustomClusterMarker(double latitude, double longitude) {
		mMarker = new MarkerOptions()
				.position(new LatLng(latitude, longitude))
				.title("")
				.snippet("");
	}

	@Override
	public LatLng getPosition() {
		return mMarker.getPosition();
	}

	/**
	 * @return the mMarker
	 */
	public MarkerOptions getMarker() {
		return mMarker;
	}
}
