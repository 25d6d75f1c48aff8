package com.veltaren.vigilante.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

/**
 * Last known position of the device, taken once when the tracker is built: from the GPS
 * provider, or else from the network provider, each read only when it is enabled.
 * canGetLocation() is true only when a position was found, so getLocation() is then non-null.
 */
public class GPSTracker {

	private static final String TAG = "GPSTracker";

	private final Context mContext;

	private boolean mGpsHabilitado = false;

	private boolean mRedeHabilitada = false;

	private Location mLocation = null;

	public GPSTracker(Context context) {
		mContext = context;
		obterUltimaLocalizacao();
	}

	private void obterUltimaLocalizacao() {
		LocationManager locationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			return;
		}

		try {
			mGpsHabilitado = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			mRedeHabilitada = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			if (mGpsHabilitado) {
				mLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (mLocation == null && mRedeHabilitada) {
				mLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} catch (SecurityException e) {
			Log.e(TAG, "Sem permissao de localizacao: " + e.getMessage());
			mLocation = null;
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Provedor de localizacao inexistente: " + e.getMessage());
			mLocation = null;
		}
	}

	public boolean canGetLocation() {
		return mLocation != null;
	}

	public Location getLocation() {
		return mLocation;
	}

	/**
	 * Asks the user to open the location settings. Needs an Activity context.
	 */
	public void showSettingsAlert() {
		AlertDialog.Builder caixaAlerta = new AlertDialog.Builder(mContext);

		caixaAlerta.setTitle("Localização indisponível");
		caixaAlerta.setMessage("Não foi possível obter sua localização. Deseja abrir as configurações de localização?");

		caixaAlerta.setPositiveButton("Configurações", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				mContext.startActivity(intent);
			}
		});

		caixaAlerta.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		caixaAlerta.show();
	}
}
