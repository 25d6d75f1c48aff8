/*
 * Lets the user pick one map point and returns it to the calling activity as latitude and
 * longitude extras with RESULT_OK. The point, kept in mPosition, is set either by a tap on the map
 * or by a search in the bar. A tap also reverse-geocodes the point into the search bar. A search
 * geocodes the typed text with the platform Geocoder and hands off to GeocoderAlternativeGetLatLng
 * when that throws IOException. Reverse geocoding first uses the platform Geocoder, then an
 * AsyncTask that queries a geocode web service and parses its JSON with Gson. The map, error
 * dialog and search bar are built in onCreate and again in onResume, and processPosition and
 * processSearch depend on that setup having run.
 */
package com.veltaren.vigilante;

import android.support.v7.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veltaren.vigilante.model.Ocorrencia;
import com.veltaren.vigilante.util.GPSTracker;
import com.veltaren.vigilante.util.VigilanteConfig;
import com.veltaren.vigilante.webservice.GeocoderAlternativeGetLatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class GetPositionActivity extends ActionBarActivity {

	public static final int GET_LATLNG_RESPONSE = 147;
	
	/**
	 * Built once by initErrorDialog and shown by processPosition when no point has been chosen;
	 * its OK button only dismisses it.
	 */
	private AlertDialog mErrorDialog;
	private AutoCompleteTextView mSearchBar;
	private GoogleMap mGoogleMap;
	/**
	 * The chosen point. It stays null until a map tap, a found search or the alternative geocoder
	 * sets it. processPosition returns it, and both reverse-geocoding paths read it.
	 */
	private LatLng mPosition;
	/**
	 * Mirrors the satellite menu checkbox: true pairs with the hybrid map type and false with the
	 * normal one.
	 */
	private boolean mIsSateliteMap = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_position);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(0, 55, 118)));
		actionBar.setDisplayShowHomeEnabled(false);
		LayoutInflater inflater = LayoutInflater.from(this);
		inflater.inflate(R.layout.actionbar_title, null);
		
		// Setup failures here are only printed; onResume, which follows onCreate, runs the same
		// three steps again.
		try{
			iniciarMapa();
			initErrorDialog();
			initAutoComplete();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume. iniciarMapa and initErrorDialog reuse what they already built,
		// while initAutoComplete attaches a new adapter and new listeners each time.
		iniciarMapa();
		initErrorDialog();
		initAutoComplete();
	}

	private void initErrorDialog() {
		if (mErrorDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Você deve apontar um local no mapa!");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			mErrorDialog = builder.create();
		}
	}

	private void iniciarMapa() {
		// When getMap gives null, a toast is shown and mGoogleMap stays null, so the next call
		// tries again.
		if (mGoogleMap == null) {
			mGoogleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map_get_position)).getMap();
			if (mGoogleMap == null) {
				Toast.makeText(getApplicationContext(), "Desculpe! Erro ao criar o mapa.", Toast.LENGTH_SHORT).show();
			}
		}
		// Runs even when the map already existed, so each resume resets the map type, the camera
		// and the click listener; configurarMapa does nothing while the map is null.
		configurarMapa();
	}

	private void configurarMapa() {
		if (mGoogleMap != null) {
			mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				
			mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
			mGoogleMap.getUiSettings().setRotateGesturesEnabled(true);
			mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
			mGoogleMap.setMyLocationEnabled(true);

			// The camera is chosen in three ways. With location available and a fix, it centers on
			// the fix at close zoom. With location available but a null fix, it centers on
			// DEFAULT_GEOPOINT at close zoom. Without location, it centers on DEFAULT_GEOPOINT at
			// far zoom.
			GPSTracker gps = new GPSTracker(this);
			if (gps.canGetLocation()) {
				Location loc = gps.getLocation();
				double lat = VigilanteConfig.DEFAULT_GEOPOINT.latitude;
				double lng = VigilanteConfig.DEFAULT_GEOPOINT.longitude;
				if(loc != null){
					lat = loc.getLatitude();
					lng = loc.getLongitude();
				} else {
					Toast.makeText(getApplicationContext(), "Não foi possível pegar sua localização.", Toast.LENGTH_LONG).show();
				}
				mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng),
						VigilanteConfig.DEFAULT_ZOOM_CLOSE));
				Log.d("INIT -- local usuario", "lat/lng:zoom" + lat + "," + lng
						+ " : " + VigilanteConfig.DEFAULT_ZOOM_CLOSE);
			} else {
				mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(VigilanteConfig.DEFAULT_GEOPOINT,
						VigilanteConfig.DEFAULT_ZOOM_FAR));
				Log.d("INIT -- local default",
						"lat/lng:zoom" + VigilanteConfig.DEFAULT_GEOPOINT.latitude + ","
								+ VigilanteConfig.DEFAULT_GEOPOINT.longitude + " : "
								+ 13.0F);
			}

			// A tap removes every overlay with clear(), adds a single marker at the tapped point,
			// and then fills the search bar with that point's address.
			mGoogleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng latLng) {
					mPosition = latLng;
					mGoogleMap.clear();
					MarkerOptions marker = new MarkerOptions().position(mPosition);
					mGoogleMap.addMarker(marker);
					updateAddressField();
				}
			});
		}
	}

	/**
	 * With a point, the activity returns it as two double extras and finishes. Without one, the
	 * error dialog is shown and the activity stays open.
	 */
	public void processPosition(View v) {
		if (mPosition == null) {
			mErrorDialog.show();
		} else {
			Intent it = new Intent();
			it.putExtra("latitude", mPosition.latitude);
			it.putExtra("longitude", mPosition.longitude);
			setResult(RESULT_OK, it);
			finish();
		}
	}

	/**
	 * Geocodes the search text and takes at most one result. A found address becomes mPosition,
	 * and the map then moves to search zoom and shows only that marker. Unlike a map tap, this
	 * path does not rewrite the search bar.
	 */
	public void processSearch(View v) {
		String address_search = mSearchBar.getText().toString();
		Geocoder geocoder = new Geocoder(this, VigilanteConfig.LOCALE_PTBR);
		try {
			List<Address> addressList = geocoder.getFromLocationName(address_search, 1);
			if (addressList != null && !addressList.isEmpty()) {
				Address address = addressList.get(0);
				mPosition = new LatLng(address.getLatitude(), address.getLongitude());
                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mPosition, VigilanteConfig.DEFAULT_ZOOM_SEARCH));
				mGoogleMap.clear();
				MarkerOptions marker = new MarkerOptions().position(mPosition);
				mGoogleMap.addMarker(marker);
			} else {
				Toast.makeText(getApplicationContext(), "Endereço não encontrado", Toast.LENGTH_LONG).show();
			}
			// The keyboard is hidden whether or not an address was found, but not when the
			// geocoder throws.
			hideKeyBoard(mSearchBar);
		} catch (IOException e) {
			Log.e("Falha no geocoder", "Erro ao carregar lat/lng de : " + address_search);
			e.printStackTrace();
			Log.d("Falha no geocoder", "Tentando usar o geocoder alternativo...");
			// Gives the alternative geocoder a non-null LatLng when no point has been chosen yet;
			// the point it finds (not LOCAL_NAO_ENCONTRADO) becomes mPosition.
			new GeocoderAlternativeGetLatLng(getApplicationContext(), mGoogleMap, mPosition != null ? mPosition : new LatLng(0,0)) {
				@Override
				protected void onPostExecute(LatLng position) {
					super.onPostExecute(position);
					if (position != null && position != GeocoderAlternativeGetLatLng.LOCAL_NAO_ENCONTRADO) mPosition = position;
				}
			}.execute(new String[] {address_search, "movemarker"});
		}

	}

	/**
	 * The window token of the given view identifies the window whose soft keyboard is hidden.
	 */
	private void hideKeyBoard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Each call replaces the adapter and both listeners on the same view.
	 */
	private void initAutoComplete() {
		mSearchBar = (AutoCompleteTextView) findViewById(R.id.input_search_address);
		AutoCompleteAdapter adapter = new AutoCompleteAdapter(this);
		mSearchBar.setAdapter(adapter);
		mSearchBar.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only a key-down of Enter is consumed by returning true, so it starts a search
				// instead of reaching the text; every other key returns false and behaves
				// normally.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					Log.d("On Key down", "keycode = " + keyCode);
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						Log.d("On Key down", "keycode = KEYCODE_ENTER");
						processSearch(v);
						return true;
					}
				}
				return false;
			}});
		mSearchBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A tap on the right-hand drawable starts the search
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Index 2 of getCompoundDrawables is the right-hand drawable. A release whose
					// x lies within that drawable's width from the right edge counts as a tap on
					// it; for example, a width of 400 with a 48-wide drawable accepts any x of 352
					// or more.
					if (event.getX() >= (mSearchBar.getWidth() - mSearchBar.getCompoundDrawables()[2].getBounds()
							.width())) {
						processSearch(v);
					}
				}
				// Returning false lets the view handle the touch as well, so focus and cursor
				// placement still work.
				return false;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.getposition, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Syncs the checkbox with mIsSateliteMap each time the menu is about to be shown.
		MenuItem mi = menu.findItem(R.id.action_config_satelite);
		if(mIsSateliteMap){
			mi.setChecked(true);
		}else{
			mi.setChecked(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = true;
		int id = item.getItemId();
		
		if (id == R.id.action_settings) {
			// For the settings item, the submenu's checkbox is synced again before it opens.
			MenuItem mi = item.getSubMenu().findItem(R.id.action_config_satelite);
			if(mIsSateliteMap){
				mi.setChecked(true);
			}else{
				mi.setChecked(false);
			}
		}else if (id == R.id.action_config_satelite) {
			// Flips between hybrid and normal. The flag changes even when the map is null, so the
			// checkbox stays consistent with it.
			if(mIsSateliteMap){
				mIsSateliteMap = false;
				if(mGoogleMap != null){
					mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);	
				}
				
			}else{
				mIsSateliteMap = true;
				if(mGoogleMap != null){
					mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				}
				
			}
		} else {
			b = super.onOptionsItemSelected(item);
		}
		return b;
	}

	/**
	 * Dropdown adapter fed by the platform Geocoder. Its filter looks up at most four addresses
	 * for the typed text on a worker thread, then publishes those that have a first address line.
	 */
	private class AutoCompleteAdapter extends ArrayAdapter<Address> implements Filterable {
		private Geocoder mGeocoder;

		/**
		 * Reused buffer, cleared at the start of each formatting call.
		 */
		private StringBuilder mSb = new StringBuilder();

		private LayoutInflater mInflater;

		public AutoCompleteAdapter(Context context) {
			super(context, -1);

			mInflater = LayoutInflater.from(context);
			mGeocoder = new Geocoder(context, VigilanteConfig.LOCALE_PTBR);
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {

			// A recycled view is reused as a TextView; otherwise a one-line dropdown row is
			// inflated.
			final TextView tv = (convertView != null 
							   ? (TextView) convertView 
							   : (TextView) mInflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false));

			tv.setText(createFormattedAddressFromAddress(getItem(position)));
			return tv;
		}

		private String createFormattedAddressFromAddress(Address address) {
			mSb.setLength(0);
			// getMaxAddressLineIndex is the last valid index, inclusive, hence the <= bound. Lines
			// "Rua A" and "Centro" give index 1 and the result "Rua A, Centro". An index of -1
			// skips the loop and gives an empty string.
			final int addressLineSize = address.getMaxAddressLineIndex();
			for (int i = 0; i <= addressLineSize; i++) {
				mSb.append(address.getAddressLine(i));
				if (i != addressLineSize) {
					mSb.append(", ");
				}
			}
			return mSb.toString();
		}

		@Override
		public Filter getFilter() {
			Filter myFilter = new Filter() {
				@Override
				protected Filter.FilterResults performFiltering(CharSequence constraint) {
					// performFiltering runs off the UI thread, so the blocking Geocoder call
					// belongs here. A null constraint or an IOException yields an empty list
					// rather than null, so publishResults can always iterate.
					List<Address> addressList = null;
					if (constraint != null) {
						try {
							addressList = mGeocoder.getFromLocationName((String) constraint, 4);
						} catch (IOException e) {}
					}
					if (addressList == null) {
						addressList = new ArrayList<Address>();
					}
					final FilterResults filterResults = new FilterResults();
					filterResults.values = addressList;
					filterResults.count = addressList.size();
					return filterResults;
				}

				@SuppressWarnings({ "unchecked" })
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// publishResults runs on the UI thread. The old items are cleared first, and
					// addresses whose first line is null are skipped.
					clear();
					for (Address address : (List<Address>) results.values) {
						if (address.getAddressLine(0) != null) {
							add(address);
						}
					}
					if (results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}

				@Override
				public CharSequence convertResultToString(Object resultValue) {
					String str;
					if (resultValue == null) {
						Log.d("convertResult", "NO RESULT!");
						str = "";
					} else {
						str = createFormattedAddressFromAddress((Address) resultValue);
					}
					return str;
				}
			};
			return myFilter;
		}
	}
	/**
	 * Reverse-geocodes mPosition into a short address in the search bar; mPosition must already be
	 * set, which the map-tap listener does before calling this. An IOException, whether from the
	 * lookup or thrown below for a null first entry, hands off to GeocoderAlternativeGetAddress.
	 */
	private void updateAddressField() {
		double lat = mPosition.latitude;
		double lng = mPosition.longitude;
		Log.d("updateAddressField", new StringBuilder("lat, long: ").append(lat).append(", ").append(lng).toString());
		Geocoder geocoder = new Geocoder(this, VigilanteConfig.LOCALE_PTBR);
			try {
				List<Address> addressList = null;
				addressList = geocoder.getFromLocation(lat, lng, 1);
				if (addressList != null && !addressList.isEmpty()) {
					Address endereco = addressList.get(0);
					if(endereco ==  null){
						throw new IOException("empty address!");
					}
					// Every part except the city defaults to an empty string. The city can stay
					// null when both locality and SubAdminArea are missing.
					String rua = "";
					String bairro = "";
					String cidade = "";
					String estado = "";
					String pais = "";
					if(endereco.getThoroughfare() != null){
						rua = endereco.getThoroughfare();
					}
					if(endereco.getSubLocality() != null){
						bairro = endereco.getSubLocality();
					}
					if(endereco.getAdminArea() != null){
						estado = endereco.getAdminArea();
					}
					if(endereco.getCountryName() != null){
						pais = endereco.getCountryName();
					}
					// When there is no locality, the city falls back to SubAdminArea.
					if(endereco.getLocality() == null){
						cidade = endereco.getSubAdminArea();
					}else{
						cidade = endereco.getLocality();
					}
					Ocorrencia o = new Ocorrencia();
					o.setRua(rua);
					o.setBairro(bairro);
					o.setCidade(cidade);
					o.setEstado(estado);
					o.setPais(pais);
					mSearchBar.setText(o.getAddressResumido());
					
				} else {
					Log.d("Erro ao pegar endereco do Geocoder", "Endereço não encontrado");
				}
			} catch (IOException e){
				e.printStackTrace();
				// doInBackground never reads the empty string argument; the task takes its
				// coordinates from mPosition.
				new GeocoderAlternativeGetAddress().execute(new String [] {""});
			}
	}

	/**
	 * Fallback reverse geocoder. doInBackground does the HTTP lookup off the UI thread and stores
	 * the formatted address in mEndereco. onPostExecute, on the UI thread, writes that address to
	 * the search bar or shows a toast saying both geocoders failed.
	 */
	class GeocoderAlternativeGetAddress extends AsyncTask<String, Void, Boolean>{

		private String mEndereco = "";
		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			try {
				result = geocoderAlternative();
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				// A successful lookup that produced an empty address still fills the bar, using a
				// fixed unavailable message.
				if(!mEndereco.isEmpty()){
					mSearchBar.setText(mEndereco);
				}else{
					mSearchBar.setText("Endereço indisponível.");
				}
			}else{
				Log.e("Falha nos 2 geocoders", "Erro ao carregar info de lat/lng: "+
											mPosition.latitude+","+mPosition.longitude);
				Toast.makeText(getApplicationContext(), "Informações de geolocalização indisponíveis. Verifique sua conexão e tente mais tarde.",
															Toast.LENGTH_LONG).show();
			}
		}
		
		// Reverse geocoding through the Google Maps geocode web service
		private boolean geocoderAlternative() {	
			Log.d("UPDATE address search field", "--> Usando o Geocoder alternativo");
			double lat = mPosition.latitude;
			double lng = mPosition.longitude;
			Log.d("updateAddressField --Sem Geocoder", new StringBuilder("lat, long: ").append(lat).append(", ").append(lng).toString());
			String query = "http://maps.googleapis.com/maps/api/geocode/json?latlng=";
			// Coordinates are appended as decimal strings, so -23.5 and -46.6 become
			// "-23.5,-46.6", followed by the sensor and pt-br language parameters.
			query += new StringBuilder().append(lat).append(",").append(lng).append("&sensor=false&language=pt-br").toString();
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				String rua = "";
				String bairro = "";
				String cidade = "";
				String estado = "";
				String pais = "";
				GsonBuilder builder = new GsonBuilder();
				Gson gson = builder.create();
				HttpGet getRequest = new HttpGet(query);
				// BasicResponseHandler returns the body as a string and throws for a status of 300
				// or above; the outer catch turns that into false.
				String response = httpClient.execute(getRequest, new BasicResponseHandler());
				httpClient.getConnectionManager().shutdown();
				JsonElement jelem = gson.fromJson(response, JsonElement.class);
				if(jelem == null){
					return false;
				}else{
					JsonObject jobject = jelem.getAsJsonObject();
					JsonArray jarray = jobject.getAsJsonArray("results");
					// Only the first result is read. An empty results array makes get(0) throw,
					// which is caught and returns false.
					JsonObject jobj = jarray.get(0).getAsJsonObject();
					if(jobj != null){
						JsonArray alladdrs = jobj.getAsJsonArray("address_components");
						Iterator<JsonElement> partes_addr = alladdrs.iterator();
						while(partes_addr.hasNext()){
							JsonObject component = partes_addr.next().getAsJsonObject();
							if(component == null){
								Log.d("Component", "component null");
								return false;
							}
							Log.d("Component", component.toString());
							JsonArray types_array = component.getAsJsonArray("types");
							if(types_array == null){
								Log.d("Component", "types_array null");
								return false;
							}
							Log.d("Component", types_array.toString());
							// Only the first entry in a component's types list decides which
							// address part it fills.
							JsonElement type_json = types_array.get(0);
							if(type_json == null){
								Log.d("Component", "type_json null");
								return false;
							}
							Log.d("Component", type_json.toString());
 							String type = type_json.getAsString();
 							Log.d("Address type" , type);
 							// Both locality and administrative_area_level_2 write cidade, so
 							// whichever comes later in the array wins.
 							if(type.equals("locality") || type.equals("administrative_area_level_2")){
								Log.d("Pegando cidade", component.get("long_name").getAsString());
								cidade = component.get("long_name").getAsString();
 							}else if(type.equals("country")){
 								Log.d("Pegando pais", component.get("long_name").getAsString());
 								pais = component.get("long_name").getAsString();
 							}else if(type.equals("administrative_area_level_1")){
								Log.d("Pegando estado", component.get("long_name").getAsString());
 								estado = component.get("long_name").getAsString();
 							}else if(type.equals("neighborhood")){
 								Log.d("Pegando bairro", component.get("long_name").getAsString());
 								bairro = component.get("long_name").getAsString();
 							}else if(type.equals("route")){
 								Log.d("Pegando rua", component.get("long_name").getAsString());
 								rua = component.get("long_name").getAsString();
 							}
						}
						// A result without a city counts as a failure, so onPostExecute shows the
						// toast instead of a partial address.
						if(cidade == null || cidade.equals("")){
							Log.d("updateAddressField - Geocode Alternativo", "Cidade nao retornada");
							return false;
						}
						Ocorrencia o = new Ocorrencia();
						o.setRua(rua);
						o.setBairro(bairro);
						o.setCidade(cidade);
						o.setEstado(estado);
						o.setPais(pais);
						
						mEndereco = o.getAddressResumido();
						return true;
					}
				}
			} catch (Exception e) {
				Log.e("updateAddressField --Geocoder alterna", "FALHOU!");
				e.printStackTrace();
				return false;
			}
			return false;
		}

	}
}
