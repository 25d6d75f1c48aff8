// Stand-in for the Google Maps Android API (com.google.android.gms.maps): the map's state (camera, type, markers, listeners), nothing drawn.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Camera moves apply at once; onCameraChange is then posted to the main looper, as it is once
 * when the camera-change listener is set (a real map reports its first camera that way).
 */
public final class GoogleMap {

	public static final int MAP_TYPE_NONE = 0;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	private static final float MIN_ZOOM = 2f;
	private static final float MAX_ZOOM = 21f;
	/** View size assumed while the map's view is absent or unmeasured. */
	private static final int NOMINAL_WIDTH = 480;
	private static final int NOMINAL_HEIGHT = 800;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMarkerDragListener {
		void onMarkerDragStart(Marker marker);

		void onMarkerDrag(Marker marker);

		void onMarkerDragEnd(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private volatile CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	private int mMapType = MAP_TYPE_NORMAL;
	private boolean mMyLocationEnabled;
	private View mView;
	private Handler mMainHandler;

	private InfoWindowAdapter mInfoWindowAdapter;
	private OnInfoWindowClickListener mOnInfoWindowClickListener;
	private OnMarkerClickListener mOnMarkerClickListener;
	private OnCameraChangeListener mOnCameraChangeListener;
	private OnMapClickListener mOnMapClickListener;

	GoogleMap() {
	}

	/** The view whose size the projection uses (set by MapFragment). */
	void setView(View view) {
		mView = view;
	}

	public void setMapType(int type) {
		mMapType = type;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	public void setMyLocationEnabled(boolean enabled) {
		mMyLocationEnabled = enabled;
	}

	public void moveCamera(CameraUpdate update) {
		float zoom = Float.isNaN(update.mZoom) ? mCameraPosition.zoom : update.mZoom;
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		mCameraPosition = new CameraPosition(update.mTarget, zoom);
		postCameraChange();
	}

	/** No animation: the same as moveCamera. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/** Removes every marker. */
	public void clear() {
		List<Marker> markers = new ArrayList<Marker>(mMarkers);
		mMarkers.clear();
		for (Marker marker : markers) {
			marker.remove();
		}
	}

	public Marker addMarker(MarkerOptions options) {
		if (options.getPosition() == null) {
			throw new IllegalArgumentException("no position in marker options");
		}
		Marker marker = new Marker(this, options);
		pruneRemovedMarkers();
		mMarkers.add(marker);
		return marker;
	}

	/** Never null. */
	public CameraPosition getCameraPosition() {
		return mCameraPosition;
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	/** An immutable snapshot of the current camera. */
	public Projection getProjection() {
		View view = mView;
		int width = view == null ? 0 : view.getWidth();
		int height = view == null ? 0 : view.getHeight();
		if (width <= 0 || height <= 0) {
			width = NOMINAL_WIDTH;
			height = NOMINAL_HEIGHT;
		}
		return new Projection(mCameraPosition, width, height);
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		mInfoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mOnInfoWindowClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		mOnCameraChangeListener = listener;
		if (listener != null) {
			postCameraChange();
		}
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mOnMapClickListener = listener;
	}

	private void postCameraChange() {
		if (mMainHandler == null) {
			mMainHandler = new Handler(Looper.getMainLooper());
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				OnCameraChangeListener listener = mOnCameraChangeListener;
				if (listener != null) {
					listener.onCameraChange(getCameraPosition());
				}
			}
		});
	}

	private void pruneRemovedMarkers() {
		for (Iterator<Marker> it = mMarkers.iterator(); it.hasNext();) {
			if (it.next().isRemoved()) {
				it.remove();
			}
		}
	}

	// ---- What a finger reaches, and state a test can read ----

	/**
	 * A tap on the marker: the OnMarkerClickListener gets it; unless that returns true, the map
	 * does what it does by default (centres on the marker and shows its info window).
	 */
	public boolean performMarkerClick(Marker marker) {
		if (marker.isRemoved()) {
			throw new IllegalStateException("the marker is not on the map");
		}
		OnMarkerClickListener listener = mOnMarkerClickListener;
		boolean consumed = listener != null && listener.onMarkerClick(marker);
		if (!consumed && !marker.isRemoved()) {
			animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
			marker.showInfoWindow();
		}
		return consumed;
	}

	/** A tap on the marker's shown info window: the OnInfoWindowClickListener gets the marker. */
	public void performInfoWindowClick(Marker marker) {
		if (!marker.isInfoWindowShown()) {
			throw new IllegalStateException("the marker's info window is not shown");
		}
		OnInfoWindowClickListener listener = mOnInfoWindowClickListener;
		if (listener != null) {
			listener.onInfoWindowClick(marker);
		}
	}

	/** A tap on the map away from markers: closes any info window, then the OnMapClickListener gets the point. */
	public void performMapClick(LatLng point) {
		for (Marker marker : getMarkers()) {
			marker.hideInfoWindow();
		}
		OnMapClickListener listener = mOnMapClickListener;
		if (listener != null) {
			listener.onMapClick(point);
		}
	}

	/** The markers on the map now, in the order they were added. */
	public List<Marker> getMarkers() {
		pruneRemovedMarkers();
		return Collections.unmodifiableList(new ArrayList<Marker>(mMarkers));
	}

	public InfoWindowAdapter getInfoWindowAdapter() {
		return mInfoWindowAdapter;
	}

	/** The view of the info window shown now (as the adapter gave it), or null. */
	public View getShownInfoWindowView() {
		for (Marker marker : getMarkers()) {
			if (marker.isInfoWindowShown()) {
				return marker.getInfoWindowView();
			}
		}
		return null;
	}

	public int getMapType() {
		return mMapType;
	}

	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}
}
