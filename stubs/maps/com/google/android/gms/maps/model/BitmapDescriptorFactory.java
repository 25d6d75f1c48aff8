// Stand-in for the Google Maps Android API (com.google.android.gms.maps.model): builds marker images.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	/** Never returns null. */
	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image);
	}
}
