/*
 * Reverse-geocodes a coordinate string through the Google Geocoding web service on a background
 * thread and hands the parsed address parts to a listener. The constructor stores the listener and
 * the coordinate. doInBackground ignores its params and runs geocoderAlternative, which fills the
 * instance map. onPostExecute then passes that map to the listener on success, or null on any
 * failure.
 */
package com.veltaren.vigilante.webservice;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class GeocoderGetAddressComponents extends AsyncTask<String, Boolean, Boolean> {
	private GeocoderGetAddressComponentsResponse mListener;
	
	private String mGeolocation;
	
	/**
	 * Filled under the keys formatted_address, pais, cidade, estado, bairro and rua, and a key is
	 * absent when no component of that type appears. Entries put before a failure stay in the map,
	 * but the listener then gets null instead.
	 */
	private Map<String, String> mAddressComponents;
	{
		mAddressComponents= new HashMap<String, String>();
	}

	/**
	 * The listener must be non-null because onPostExecute calls it unconditionally. Geolocation
	 * goes into the latlng query parameter without URI encoding, so it must already be in a form
	 * the service accepts, such as -12.95,-38.46.
	 */
	public GeocoderGetAddressComponents (GeocoderGetAddressComponentsResponse listener, String geolocation){
		this.mListener= listener;
		this.mGeolocation= geolocation;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		return geocoderAlternative();
	}

	/* DICIONARIO DE ATRIBUTOS (mAddressComponents)
	 * hashmap.put("formatted_address", formatted_address);
	 * hashmap.put("pais",pais);
	 * hashmap.put("cidade",cidade);
	 * hashmap.put("estado",estado);
	 * hashmap.put("bairro",bairro);
	 * hashmap.put("rua",rua);
	 * 
	 * */
	private boolean geocoderAlternative(){

		Log.d("_--TESTE GeocoderGetFormatedAddress","lat/lng: "+mGeolocation);
		final String googleMapUrl = "http://maps.googleapis.com/maps/api/geocode/json?latlng="+mGeolocation+"&sensor=false&language=pt-br";

		try{
			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = gsonBuilder.create();

			String result = new DefaultHttpClient().execute(new HttpGet(googleMapUrl), new BasicResponseHandler());

			JsonElement jelem = gson.fromJson(result, JsonElement.class);

			if(jelem==null){
				return false;
			}

			JsonObject 	 rootObject = jelem.getAsJsonObject();
			JsonArray  	 results = rootObject.getAsJsonArray("results");
			// Only the first result is read. An empty results array makes get(0) throw, which the
			// catch turns into false, so the listener receives null.
			JsonObject   result_j = results.get(0).getAsJsonObject();

			/* Obtendo informacoes de endereco formatado (formatted_address) */
			if(result_j != null){
				JsonElement formatted_address_node = result_j.get("formatted_address");
				mAddressComponents.put("formatted_address", formatted_address_node.getAsString());
				Log.d("Component - ADDRESS", mAddressComponents.get("formatted_address"));
			} else {
				return false;
			}

			/* Obtendo informacoes de endereco (address_component) */
			JsonArray address_components = result_j.getAsJsonArray("address_components");

			JsonObject component;
			// Only the first entry of each component's types array picks its key. Locality and
			// administrative_area_level_2 both write cidade, so when both occur the later one in
			// the array wins.
			for(JsonElement address_component : address_components){
				component = address_component.getAsJsonObject();

				if(component == null) {
					Log.d("Component", "component null");
					return false;
				}

				Log.d("Component", component.toString());
				JsonArray types_array = component.getAsJsonArray("types");
				if(types_array == null) {
					Log.d("Component", "types_array null");
					return false;
				}

				Log.d("Component", types_array.toString());
				JsonElement type_json = types_array.get(0);
				if(type_json == null) {
					Log.d("Component", "type_json null");
					return false;
				}

				Log.d("Component", type_json.toString());

				String type = type_json.getAsString();
				Log.d("Address type",type);

				if(type.equals("country")){ //PAIS
					Log.d("Pegando pais", component.get("long_name").getAsString());
					mAddressComponents.put("pais",component.get("long_name").getAsString());
				}
				else if(type.equals("locality") || type.equals("administrative_area_level_2")){ //CIDADE
					Log.d("Pegando cidade", component.get("long_name").getAsString());
					mAddressComponents.put("cidade",component.get("long_name").getAsString());
				}
				else if(type.equals("administrative_area_level_1")){ //ESTADO
					Log.d("Pegando estado",component.get("long_name").getAsString());
					mAddressComponents.put("estado",component.get("long_name").getAsString());
				}
				else if(type.equals("neighborhood")){ //BAIRRO
					Log.d("Pegando Bairro", component.get("long_name").getAsString());
					mAddressComponents.put("bairro",component.get("long_name").getAsString());
				}
				else if(type.equals("route")){ //RUA
					Log.d("Pegando Rua", component.get("long_name").getAsString());
					mAddressComponents.put("rua",component.get("long_name").getAsString());
				}
			}
			

		}
		catch(Exception e)
		{
			// Network errors, HTTP statuses of 300 or above from BasicResponseHandler, malformed
			// JSON and missing fields all end here as false.
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	protected void onPostExecute(Boolean sucesso) {
		// Runs on the UI thread, and a false result reports null rather than the partly filled
		// map.
		if(sucesso) mListener.onGeocoderCompleted(mAddressComponents);
		else mListener.onGeocoderCompleted(null);
	}
}
