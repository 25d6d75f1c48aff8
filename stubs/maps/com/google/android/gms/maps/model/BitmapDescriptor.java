// Stand-in for the Google Maps Android API (com.google.android.gms.maps.model): an opaque marker image.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	private final Bitmap mBitmap;

	BitmapDescriptor(Bitmap bitmap) {
		mBitmap = bitmap;
	}
}
