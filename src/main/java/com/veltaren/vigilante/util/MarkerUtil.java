/*
 * Reads a map marker's key from its snippet text, for both placed markers and marker options,
 * logging each key at debug level.
 */
package com.veltaren.vigilante.util;

import android.util.Log;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MarkerUtil {
	
	public static String getMarkerKey(Marker marker) {
		String markerId = marker.getSnippet();
		Log.d("getMarkerKey",markerId);
		return markerId ;
	}
	
	public static String getMarkerKey(MarkerOptions marker) {
		String markerId = marker.getSnippet();
		Log.d("getMarkerKey",markerId);
		return markerId ;
	}

}
