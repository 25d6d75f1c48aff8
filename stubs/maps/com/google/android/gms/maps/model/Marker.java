// Stand-in for the Google Maps Android API (com.google.android.gms.maps.model): a marker placed on a GoogleMap.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

/**
 * Equality is identity (equals/hashCode are not overridden): markers are hash keys while they move.
 */
public final class Marker {

	private final GoogleMap mMap;
	private volatile LatLng mPosition;
	private final String mTitle;
	private final String mSnippet;
	private final BitmapDescriptor mIcon;
	private boolean mRemoved;
	private boolean mInfoWindowShown;
	private View mInfoWindowView;

	/** Used by the stand-in's GoogleMap.addMarker, which registers the marker on the map. */
	public Marker(GoogleMap map, MarkerOptions options) {
		mMap = map;
		mPosition = options.getPosition();
		mTitle = options.getTitle();
		mSnippet = options.getSnippet();
		mIcon = options.getIcon();
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setPosition(LatLng position) {
		mPosition = position;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}

	/** Takes the marker off its map; later calls do nothing. */
	public void remove() {
		if (!mRemoved) {
			mRemoved = true;
			hideInfoWindow();
		}
	}

	/**
	 * Hides any other marker's info window, then asks the map's InfoWindowAdapter for
	 * getInfoWindow(this), or getInfoContents(this) when that is null, and keeps the view.
	 * With no adapter, or null from both, the window is shown with no custom view (the default one).
	 */
	public void showInfoWindow() {
		if (mRemoved) {
			return;
		}
		for (Marker other : mMap.getMarkers()) {
			if (other != this) {
				other.hideInfoWindow();
			}
		}
		View view = null;
		GoogleMap.InfoWindowAdapter adapter = mMap.getInfoWindowAdapter();
		if (adapter != null) {
			view = adapter.getInfoWindow(this);
			if (view == null) {
				view = adapter.getInfoContents(this);
			}
		}
		mInfoWindowView = view;
		mInfoWindowShown = true;
	}

	// ---- State a test can read ----

	public void hideInfoWindow() {
		mInfoWindowShown = false;
		mInfoWindowView = null;
	}

	public boolean isInfoWindowShown() {
		return mInfoWindowShown;
	}

	/** The view the adapter gave for the shown info window, or null. */
	public View getInfoWindowView() {
		return mInfoWindowView;
	}

	public boolean isRemoved() {
		return mRemoved;
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}
}
