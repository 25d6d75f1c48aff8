package com.veltaren.vigilante.webservice;

/* Callback com o nome da cidade obtido pelo geocoder */
public interface GeocoderGetCidadeResponse {
	public void onTaskCompleted(String cidade);
}
