/*
 * Forward-geocodes a city name through the Google Geocoding web service on a background thread and
 * passes the matched city name to a listener. The name given to the constructor is URI-encoded
 * into the address query, and doInBackground ignores its params. onPostExecute forwards whatever
 * doInBackground returned to onTaskCompleted on the UI thread.
 */
package com.veltaren.vigilante.webservice;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class GeocoderGetCidade extends AsyncTask<String, Void, String> {
	private GeocoderGetCidadeResponse  listener;
	private String cidade;

	public GeocoderGetCidade (GeocoderGetCidadeResponse listener,String cidade){
		this.listener= listener;
		this.cidade=cidade;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		String novoNomeCidade="";
		final String googleMapUrl = "http://maps.googleapis.com/maps/api/geocode/json?address="+Uri.encode(cidade)+"&sensor=true&language=pt-br";

		try{
			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = gsonBuilder.create();

			String result = new DefaultHttpClient().execute(new HttpGet(googleMapUrl), new BasicResponseHandler());

			JsonElement jelem = gson.fromJson(result, JsonElement.class);

			// Gson returns null for an empty body, and this is the only path that returns null
			// instead of an empty string, so the listener must handle both.
			if(jelem==null){
				return null;
			}

			JsonObject 	 rootObject = jelem.getAsJsonObject();
			JsonArray  	 results = rootObject.getAsJsonArray("results");

			// No match yields an empty string, as do malformed components and any exception below.
			if(results.size()<1){
				/* Informacoes de lugar nao disponiveis */
				return "";
			}

			JsonObject   result_j = results.get(0).getAsJsonObject();

			/* Obtendo informacoes de endereco (address_component) */
			if(result_j==null){
				return "";
			}

			JsonArray address_components = result_j.getAsJsonArray("address_components");

			JsonObject component;
			for(JsonElement address_component : address_components){
				component = address_component.getAsJsonObject();

				if(component == null) {
					Log.d("Component", "component null");
					return "";
				}

				Log.d("Component", component.toString());
				JsonArray types_array = component.getAsJsonArray("types");
				if(types_array == null) {
					Log.d("Component", "types_array null");
					return "";
				}

				Log.d("Component", types_array.toString());
				JsonElement type_json = types_array.get(0);
				if(type_json == null) {
					Log.d("Component", "type_json null");
					return "";
				}

				String type = type_json.getAsString();

				// Unlike GeocoderGetAddressComponents, the first component whose first type is
				// locality or administrative_area_level_2 wins and the loop stops. If none
				// matches, the result stays empty.
				if(type.equals("locality") || type.equals("administrative_area_level_2")){ //CIDADE
					novoNomeCidade = component.get("long_name").getAsString();
					break;
				}
			}
			novoNomeCidade = (novoNomeCidade!=null) ? novoNomeCidade:"";
		}
		catch(Exception e)
		{
			Log.e("GetPositionActivity --Geocoder alterna", "FALHOU!");
			e.printStackTrace();
			return "";
		}


		return novoNomeCidade;
	}

	@Override
	protected void onPostExecute(String novoNomeCidade) {
		listener.onTaskCompleted(novoNomeCidade);
	}
}
