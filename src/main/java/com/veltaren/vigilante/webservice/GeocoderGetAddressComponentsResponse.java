package com.veltaren.vigilante.webservice;

import java.util.Map;

/* Callback com os componentes de endereco obtidos pelo geocoder */
public interface GeocoderGetAddressComponentsResponse {
	public void onGeocoderCompleted(Map<String, String> output);
}
