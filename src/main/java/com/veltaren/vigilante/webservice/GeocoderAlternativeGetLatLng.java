package com.veltaren.vigilante.webservice;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veltaren.vigilante.util.VigilanteConfig;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class GeocoderAlternativeGetLatLng  extends AsyncTask<String, Void, LatLng> {
	
	private GoogleMap mGoogleMap;
	
	private Context mContext;
	
	private String mModo;
  
	private LatLng mPosition;
	
	/* Preenche um parametro para o endereço por exemplo:
	 * new GeocoderAlternativeGetLatLng(getActivity(), mMapView.getMap(), null).execute("Salvador, BA");
	 * 
	 *  Opcoes de modo: MODE_MOVE_CAMERA  &  MODE_MOVE_CAMERA_WITH_MARKER
	 *  
	 *  NOTA: Se passar o modo MODE_MOVE_CAMERA_WITH_MARKER, o parametro position nao poder ser nulo.
	 * 
	 * */
		
	/* CONSTRUTOR
	 * Parametros:
	 * 
	 * 		mContext:  Necessario para colocar um toast quando nao achar a geolocalizacao
	 * 		mGoogleMap: Necessario para mover o marker
	 * 		mPosition:  posicao de referencia, obrigatoria no modo MODE_MOVE_CAMERA_WITH_MARKER
	 * */
	public GeocoderAlternativeGetLatLng(Context context, GoogleMap map, LatLng position_ref){

		mContext = context;	
		mGoogleMap = map;
		mPosition = position_ref;

	}
	
	/* Opcoes de modo */
	public static final String MODE_MOVE_CAMERA = "onlymove";
	
	public static final String MODE_MOVE_CAMERA_WITH_MARKER = "movemarker";
	
	/* Resultado de local nao encontrado: comparado pela referencia, pois LatLng ajusta -999 para uma coordenada valida */
	public static final LatLng LOCAL_NAO_ENCONTRADO = new LatLng(-999, -999);
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected LatLng doInBackground(String... params) {
		LatLng position = null;
		mModo  = MODE_MOVE_CAMERA;
		
		if(params.length>=1){
			String endereco = params[0]; // parametro 1 e o endereco
			
			if(params.length>=2){ // parametro 2 e o modo
				mModo = params[1];
			}
			
			if(mModo.equals(MODE_MOVE_CAMERA_WITH_MARKER) && mPosition==null){
				Log.e("GeocoderAlternativeGetLatLng", "Params: Se o modo for MODE_MOVE_CAMERA_WITH_MARKER, passe uma referencia LatLng ");
			} else {
				position = geocoderAlternative(endereco); // chama o geocoder alternativo
			}		
			
		} else {
			Log.e("GeocoderAlternativeGetLatLng", "Params: endereco nao pode ser null! Passe uma string para o endereco");
		}	
		
		return position;
	}

	@Override
	protected void onPostExecute(LatLng position) {
		if(position!=null){
			Log.d("Geocoder Alternativo- RESULT","lat/lng: "+position.latitude+", "+position.longitude);
	
			//geolocalizacao encontrada - coocordenadas validas		
			if(position != LOCAL_NAO_ENCONTRADO){
				if(mModo.equals(MODE_MOVE_CAMERA)){ //somente mover a camera
					mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, VigilanteConfig.DEFAULT_ZOOM_SEARCH));
				} else if (mModo.equals(MODE_MOVE_CAMERA_WITH_MARKER)){
					
					/* Define uma referencia geografica */
					mPosition = position;

					/* Move camera para  posicao correspondente ao endereco */
					mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mPosition,VigilanteConfig.DEFAULT_ZOOM_SEARCH));
					
					mGoogleMap.clear(); //limpando o mapa

					/* Adiciona novo marker no mapa referente ao novo local */
					MarkerOptions marker = new MarkerOptions().position(mPosition);
					mGoogleMap.addMarker(marker);
				}
			}else { /* Informacoes de lugar nao disponiveis (Zero_result)*/
				Log.d("Geocoder Alternativo","Local nao encontrado!");
				Toast.makeText(mContext, "Local não encontrado.", Toast.LENGTH_LONG).show();
			}			
			
		} else{ /* Informacoes de geolocalizacao indisponiveis (quedas do servidor) */
			Log.e("GeocoderAlternativeGetLatLng","Erro: nao foi possivel pegar LatLng");
			Toast.makeText(mContext, "Informações de geolocalização indisponíveis. Por favor, tente mais tarde.", Toast.LENGTH_LONG).show();
		}
	}
	
	private LatLng geocoderAlternative(String endereco){

		String enderecoCodificado = Uri.encode(endereco);
		
		Log.d("GetPositionActivity -> processSearch","--> Usando o Geocoder alternativo. Endereco: "+enderecoCodificado);

		final String googleMapUrl = "http://maps.googleapis.com/maps/api/geocode/json?address="+enderecoCodificado+"&sensor=false&language=pt-br";

		double latitude;
		double longitude;

		try{
			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = gsonBuilder.create();

			String result = new DefaultHttpClient().execute(new HttpGet(googleMapUrl), new BasicResponseHandler());

			JsonElement jelem = gson.fromJson(result, JsonElement.class);

			if(jelem==null){
				return null;
			}

			JsonObject rootObject = jelem.getAsJsonObject();

			JsonArray results = rootObject.getAsJsonArray("results");

			if(results.size()<1){
				/* Informacoes de lugar nao disponiveis */
				return LOCAL_NAO_ENCONTRADO;
			}

			JsonObject resultObject = results.get(0).getAsJsonObject();
			if(resultObject== null){
				return null;
			}

			JsonObject geometryObject = resultObject.getAsJsonObject("geometry");
			if(geometryObject== null || geometryObject.isJsonNull()){
				return null;
			}

			JsonObject locationObject = geometryObject.getAsJsonObject("location");
			if(locationObject== null || locationObject.isJsonNull()){
				return null;
			}

			latitude  = !locationObject.get("lat").isJsonNull()?locationObject.get("lat").getAsFloat():-999;
			longitude = !locationObject.get("lng").isJsonNull()?locationObject.get("lng").getAsFloat():-999;

			if(latitude==-999 || longitude==-999) //erro
				return null;

			Log.d("GetPositionActivity --Geocoder alterna", "lat/lng: "+latitude+", "+longitude );	
		}
		catch(Exception e)
		{
			Log.e("GetPositionActivity --Geocoder alterna", "FALHOU!");
			e.printStackTrace();
			return null;
		}

		return new LatLng(latitude, longitude);
	}
	
}
