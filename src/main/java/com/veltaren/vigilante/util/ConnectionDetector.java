/*
 * Answers from the system ConnectivityManager's active network. The result is true only when such
 * a network exists and reports itself connected. A missing service or a SecurityException gives
 * false instead of an exception.
 */
package com.veltaren.vigilante.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Tells whether the device has a connected network.
 */
public class ConnectionDetector {

	private static final String TAG = "ConnectionDetector";

	/**
	 * The context is used only for getSystemService.
	 */
	private Context mContext;

	public ConnectionDetector(Context context) {
		mContext = context;
	}

	public boolean hasInternetConnection() {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity == null) {
				return false;
			}

			NetworkInfo info = connectivity.getActiveNetworkInfo();
			// getActiveNetworkInfo returns null when no network is active, which gives false.
			return info != null && info.isConnected();
		} catch (SecurityException e) {
			// Sem a permissao ACCESS_NETWORK_STATE.
			Log.e(TAG, "Nao foi possivel verificar a conexao: " + e.getMessage());
			return false;
		}
	}
}
