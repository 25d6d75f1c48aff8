// Stand-in for the Google Maps Android API (com.google.android.gms.maps): an immutable Web-Mercator snapshot of the camera.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * The world is 256 * 2^zoom pixels square, the camera target at the centre of a view of the given size.
 * Safe to use from any thread.
 */
public final class Projection {

	private final double mWorldSize;
	private final double mCenterX;
	private final double mCenterY;
	private final int mWidth;
	private final int mHeight;
	private final VisibleRegion mVisibleRegion;

	/**
	 * Uses only the camera's target and zoom. A real projection also reflects the camera's tilt
	 * and bearing.
	 */
	Projection(CameraPosition camera, int width, int height) {
		mWorldSize = 256.0 * Math.pow(2.0, camera.zoom);
		mCenterX = worldX(camera.target.longitude);
		mCenterY = worldY(camera.target.latitude);
		mWidth = width;
		mHeight = height;
		mVisibleRegion = new VisibleRegion(visibleBounds());
	}

	public Point toScreenLocation(LatLng location) {
		double dx = worldX(location.longitude) - mCenterX;
		// the nearest copy of the world
		if (dx > mWorldSize / 2) {
			dx -= mWorldSize;
		} else if (dx < -mWorldSize / 2) {
			dx += mWorldSize;
		}
		double dy = worldY(location.latitude) - mCenterY;
		return new Point((int) Math.round(mWidth / 2.0 + dx), (int) Math.round(mHeight / 2.0 + dy));
	}

	public LatLng fromScreenLocation(Point point) {
		return toLatLng(mCenterX + point.x - mWidth / 2.0, mCenterY + point.y - mHeight / 2.0);
	}

	public VisibleRegion getVisibleRegion() {
		return mVisibleRegion;
	}

	private LatLngBounds visibleBounds() {
		LatLng northWest = toLatLng(mCenterX - mWidth / 2.0, mCenterY - mHeight / 2.0);
		LatLng southEast = toLatLng(mCenterX + mWidth / 2.0, mCenterY + mHeight / 2.0);
		double west = northWest.longitude;
		double east = southEast.longitude;
		if (mWidth >= mWorldSize) {
			west = -180.0;
			east = 180.0;
		}
		return new LatLngBounds(new LatLng(southEast.latitude, west), new LatLng(northWest.latitude, east));
	}

	private double worldX(double longitude) {
		return (longitude + 180.0) / 360.0 * mWorldSize;
	}

	private double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		sin = Math.max(-0.9999, Math.min(0.9999, sin));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * mWorldSize;
	}

	private LatLng toLatLng(double x, double y) {
		double yNorm = Math.max(0.0, Math.min(1.0, y / mWorldSize));
		double latitude = Math.toDegrees(2 * Math.atan(Math.exp(Math.PI * (1 - 2 * yNorm))) - Math.PI / 2);
		double longitude = x / mWorldSize * 360.0 - 180.0;
		return new LatLng(latitude, longitude);
	}
}
