/*
 * Shows a map of occurrences, grouped into clusters by the maps clustering library, and keeps
 * reloading the occurrences of the city under the map center; it also opens the detail,
 * registration, list and filter screens. Each camera move replaces a Timer whose task, run on the
 * UI thread, calls atualizarOcorrencias. That method takes a lock stored in SharedPreferences and
 * finds the city with the platform Geocoder inside an AsyncTask. If the Geocoder throws,
 * GeocoderAlternativeGetOcorrenciasCity asks the geocoding web service instead, and the successful
 * paths end in carregarOcorrencias, which builds the query URL and hands it to
 * ServerGetOcorrencia. The map, cluster manager, marker-to-occurrence map and city-to-date map are
 * shared by these steps and are rebuilt together in configurarMapa and resultFromFiltro. Filter
 * flags and the notification switch are read from SharedPreferences at each use; only the filter
 * city is also kept in a field.
 */
package com.veltaren.vigilante;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.veltaren.vigilante.component.TextViewPlus;
import com.veltaren.vigilante.feed.FeedContent;
import com.veltaren.vigilante.marker.CustomClusterMarker;
import com.veltaren.vigilante.marker.MarkerRenderer;
import com.veltaren.vigilante.model.Ocorrencia;
import com.veltaren.vigilante.notificacao.NotificationService;
import com.veltaren.vigilante.util.BitmapManager;
import com.veltaren.vigilante.util.ConnectionDetector;
import com.veltaren.vigilante.util.GPSTracker;
import com.veltaren.vigilante.util.MarkerUtil;
import com.veltaren.vigilante.util.VigilanteConfig;
import com.veltaren.vigilante.webservice.GeocoderAlternativeGetLatLng;
import com.veltaren.vigilante.webservice.ServerGetOcorrencia;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class MainActivity extends Activity 
{
	/**
	 * Request codes passed to startActivityForResult. onActivityResult has cases for the first two
	 * only, so a return tagged RESULT_FILTROS falls to its default branch.
	 */
	private static final int RESULT_CADASTRO_OCORRENCIA = 10;
	private static final int RESULT_DETALHES_OCORRENCIA = 20;
	private static final int RESULT_FILTROS = 30;
	
	private GoogleMap mGoogleMap;
	/**
	 * Shared BitmapManager instance; onCreate gives it the screen density before the layout and
	 * map are built.
	 */
	private BitmapManager mBitmapManager = null;
	/**
	 * Maps the key that MarkerUtil.getMarkerKey derives from a marker to that marker's occurrence.
	 * The info window and its click listener look occurrences up here, ServerGetOcorrencia
	 * receives this same instance, and onActivityResult removes entries using the occurrence id as
	 * text.
	 */
	private HashMap<String, Ocorrencia> mMarkerOcorrenciaMap = new HashMap<String, Ocorrencia>();
	/**
	 * City name to the date used as that city's update limit. It is synchronized because
	 * geocoderAlternative writes it from an AsyncTask background thread while the UI thread reads
	 * it. A newly seen city gets new Date(0), the epoch.
	 */
	private Map<String, Date> mCidadesListadas = Collections.synchronizedMap(new HashMap<String, Date>());
	/**
	 * Marker last opened by a single-marker click. When the detail screen reports a deletion,
	 * onActivityResult removes this marker from the marker manager and then resets the field to
	 * null.
	 */
	private Marker mMarkerClicked;
	/**
	 * City whose occurrences load when no filter city applies. Each camera-driven update replaces
	 * it with the geocoded city, and resultFromFiltro with the filter city.
	 */
	private String mCidadeAtual = "Salvador";
	/**
	 * Last camera target. The camera listener writes it, and both geocoding paths read it to find
	 * the city.
	 */
	private LatLng mMapCenter = VigilanteConfig.DEFAULT_GEOPOINT;
	/**
	 * Tracks whether the hybrid map type is on; the options menu reads it for its check mark and
	 * flips it on toggle.
	 */
	private boolean mIsSateliteMap = false;
	/**
	 * Filter city read from preferences; empty means no city filter. onCreate and resultFromFiltro
	 * assign it.
	 */
	private String cidadeFiltro = "";
	/**
	 * Options menu, kept so changeFilterIconOnOff can swap icons later; it is null until
	 * onCreateOptionsMenu runs.
	 */
	private Menu mMenu = null;

	private ClusterManager<CustomClusterMarker> mClusterManager;
	// Algoritmo padrao do gerenciador, guardado para ler seus itens (ele nao os remove um a um).
	private Algorithm<CustomClusterMarker> mAlgoritmo;
	/**
	 * Search input field. processSearch reads its text, and the keyboard helpers attach to it.
	 */
	private AutoCompleteTextView mSearchBar;
	private TextViewPlus mSearchButton;
	
	
	/**
	 * True from onCreate, onStart or onResume until the next onPause, onStop or onDestroy. While
	 * it is false the timer task skips the update, so a tick that fires after leaving the screen
	 * does nothing.
	 */
	private boolean mIsActivityFocused;
	
	/**
	 * Drives the periodic update. A cancelled Timer cannot schedule again, so the camera listener
	 * creates a new one on each camera change, and onStop cancels the current one.
	 */
	private Timer mTimer = new Timer();
	
	@Override
	protected void onResume()
	{
		super.onResume();
		mIsActivityFocused = true;
		
		// Scheduling is redone on each resume, so the alarm interval restarts from now. reloadMap
		// then applies a filter reload if one is pending.
		agendarService();
		
		reloadMap();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		mIsActivityFocused = false;
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Stops periodic updates while the screen is not visible. The first camera change after
		// coming back creates a fresh timer.
		mTimer.cancel();
		mIsActivityFocused = false;
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mIsActivityFocused = false;
	}
	
	// ----------------------------------------------------------
    // MAIN LIFE CYCLE
    // ----------------------------------------------------------
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// An intent with EXIT set to true closes this activity while it is already running;
		// onCreate checks the same extra on a fresh launch.
		if ((intent.hasExtra("EXIT")) && (intent.getBooleanExtra("EXIT", false)))
		{
			Log.d("Main - close App", "entrou no intent extra EXIT = true");
		    finish();
		}
	}
	
	/**
	 * Schedules NotificationService through AlarmManager, but only when the notification
	 * preference (default true) is on and ConnectionDetector reports an internet connection. The
	 * first alarm fires one NOTIFICATION_UPDATE_LOOP from now on the elapsed-realtime clock, and
	 * it wakes the device.
	 */
	protected void agendarService()
	{
		// Le sharedPreference que indica se o notification service esta habilitado.
		boolean notify_enabled = getSharedPreferences("notificacaoupdate", MODE_PRIVATE).getBoolean("enabled", true);
		
		if (notify_enabled)
		{
			ConnectionDetector conn_detect = new ConnectionDetector(this);
			Intent i = new Intent(this, NotificationService.class);
				
			if (conn_detect.hasInternetConnection())
			{
				AlarmManager am = (AlarmManager) getSystemService(Activity.ALARM_SERVICE);
				
				// Request code 0 and flags 0 with an equal intent make getService return a
				// PendingIntent that matches an earlier one, so the cancel below reaches any
				// previous schedule.
				PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
				
				am.cancel(pi); // cancela agendamentos anteriores!
				
				// registra a intent para ser lancada para o servico em intervalo inexato
				am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + VigilanteConfig.NOTIFICATION_UPDATE_LOOP, VigilanteConfig.NOTIFICATION_UPDATE_LOOP, pi);
			}
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        mIsActivityFocused = true;
        
        agendarService();        
        
        // finish() only marks the activity to close, so the rest of onCreate still runs and the
        // map and views are built even on the exit path.
        if ((getIntent().getBooleanExtra("EXIT", false)))
        {
            finish();
        }
         
        // setta o mutex para liberado! As ocorrencias podem ser recarregadas.
		SharedPreferences update_mutex = getSharedPreferences("updateocorrenciamutex", MODE_PRIVATE);
		// A lock left true by an earlier run would block every update, because trancarMutex
		// refuses while it is set. Resetting it here makes the first update possible.
		SharedPreferences.Editor editor = update_mutex.edit();
		editor.putBoolean("locked", false);
		editor.commit();
        
        // Para utilizar a ActionBar ProgressBar - permitir indeterminate
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        // BitmapManager is fetched as a shared instance and given densityDpi here.
        mBitmapManager = BitmapManager.getBitmapManager();
        mBitmapManager.setDpi(this.getResources().getDisplayMetrics().densityDpi);

        // The indeterminate progress feature requested just above must come before this call,
        // because the platform rejects requestWindowFeature once content has been set.
        setContentView(R.layout.activity_main);
        
        ActionBar actionBar = getActionBar(); 
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(0, 55, 118)));
        actionBar.setDisplayShowHomeEnabled(false);
        
        // Leitura da cidade do SharedPreferences (Se existir)
        SharedPreferences filtros = getSharedPreferences("filtrosprefs", Context.MODE_PRIVATE);
        // The empty default means no saved filter city.
        cidadeFiltro = filtros.getString("filtroCidade","");
        // pegando se está utilizando filtros
        Boolean usarFiltros = filtros.getBoolean("utilizarFiltros", false);
        
        if (!cidadeFiltro.isEmpty() && usarFiltros)
        {
        	// Assigning the same String object lets the reference comparison in configurarMapa
        	// choose the filter city as the starting camera target.
        	mCidadeAtual = cidadeFiltro;
        	if (!mCidadesListadas.containsKey(cidadeFiltro)) 
        	{
        		// Atualiza a cidade para que seus marcadores sejam carregados proximamente.
        		mCidadesListadas.put(cidadeFiltro, new Date(0)); // marca a UTC 0 para ser carregado todan hora!
        	}
        }
        
        initActionBarTitle();
        
        // Failures in these setup steps are only printed, so the activity still opens with
        // whatever was built before the exception.
        try
        {
            initAutoComplete();
        	iniciarMapa();
        	iniciarPublicidade();
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
    	mIsActivityFocused = true;
    	// iniciarMapa does nothing once mGoogleMap is set, so this call builds the map only if
    	// onCreate could not.
    	iniciarMapa(); // TODO: refactor onstart, colocar so quando precisar remontar o mapa
    }
    
	// ----------------------------------------------------------
    // CRIACAO E CONFIGURACAO DA ACTIVITY
    // ----------------------------------------------------------
    
    private void initActionBarTitle()
    {
    	// Replaces the text title with the inflated actionbar_title layout, shown as the action
    	// bar's custom view.
    	getActionBar().setDisplayShowCustomEnabled(true);
    	getActionBar().setDisplayShowTitleEnabled(false);
		View v = LayoutInflater.from(this).inflate(R.layout.actionbar_title, null);
		getActionBar().setCustomView(v);
    }
    
    @SuppressWarnings("MissingPermission")
    private void iniciarMapa() 
    {
	    // Obtem a referência do mapa a partir do fragmento - Criacao tardia
        if (mGoogleMap == null) 
        {
          // getMap returns null when the map is not ready. In that case the toast reports it, and
          // configurarMapa checks for null and does nothing, so mGoogleMap stays null and the next
          // onStart tries again.
          mGoogleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
          if (mGoogleMap == null) 
          {
              Toast.makeText(getApplicationContext(),
                      "Desculpe! Erro ao criar o mapa.", Toast.LENGTH_SHORT).show();
          }
          configurarMapa(); // customiza
        }
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    private void iniciarPublicidade()
     {
       // The banner page is loaded into the WebView with JavaScript on; its address is fixed in
       // code.
       WebView webViewBanner = (WebView) findViewById(R.id.banner_publicidade);
       webViewBanner.getSettings().setJavaScriptEnabled(true);
       webViewBanner.loadUrl("http://ads.example/banner.php");
     }
    
    // Usa offsets para fixar o botao relativo a densidade.
    private void configurarMyLocationButton()
    {
        // Change the position of "myLocation" button
        View locationButton = ((View) getFragmentManager().findFragmentById(R.id.map).getView().findViewById(1).getParent()).findViewById(2);
        
        // The button is reached through fixed view ids inside the map fragment's view, and the
        // cast requires its layout params to be RelativeLayout params. It moves to the top right
        // by clearing the top-alignment rule and adding right alignment.
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        
        // fator approximates the dp-to-pixel scale. Densities without a case keep 1, and
        // DENSITY_TV uses DENSITY_TV/DENSITY_DEFAULT, which is 213/160.
        float fator = 1;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        switch (metrics.densityDpi)
        {
	        case DisplayMetrics.DENSITY_XHIGH:
	        {
	        	fator = 2.0f;
	        	break;
	        }
	        case DisplayMetrics.DENSITY_XXHIGH:
	        {
	        	fator = 3.0f;
	        	break;
	        }
	        case DisplayMetrics.DENSITY_TV:
	        {
	        	fator = DisplayMetrics.DENSITY_TV / (float) DisplayMetrics.DENSITY_DEFAULT;
	        	break;
	        }
	        case DisplayMetrics.DENSITY_HIGH:
	        {
	        	fator = 1.5f;
	        	break;
	        }
	        default:
	        {
	        	// normal
	    	}
        }
        
        // Both margins scale by fator. For DENSITY_XHIGH (fator 2) that gives round(106.6) = 107
        // px from the top and 20 px from the right; for DENSITY_TV it gives about 71 and 13.
        rlp.setMargins(0, (int) Math.round(53.3*fator), Math.round(10*fator), 0);
    }
     
    /**
     * Applies map settings, positions the camera, clears all marker state and builds a new
     * ClusterManager with MarkerRenderer and a distance-based algorithm. The three configurar
     * calls at the end must come after that, because each listener they set uses mClusterManager.
     */
    private void configurarMapa()
    {       
    	if (mGoogleMap != null)
    	{	
    		// Generic Map Settings
    		mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    		
    		// Mapa: Habilida a localizacao atual do usuario
        	mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true); // Botao de localizacao
        	mGoogleMap.getUiSettings().setRotateGesturesEnabled(true); // Rotacao habilitada
        	mGoogleMap.getUiSettings().setZoomControlsEnabled(false);  // Controles de zoom desabilitados
    	    mGoogleMap.setMyLocationEnabled(true);                     // Exibe a localizacao atual
    	    // Runs right after the location layer is enabled, because configurarMyLocationButton
    	    // looks the button up inside the fragment's view.
    	    configurarMyLocationButton();
    	    
    	    // pegando se está utilizando filtros
    	    Boolean usarFiltros = getSharedPreferences("filtrosprefs", Context.MODE_PRIVATE).getBoolean("utilizarFiltros", false);
    	    
    	    // Verifica para qual local o mapa deve ir
    	    if ((mCidadeAtual == cidadeFiltro) && (usarFiltros))
    	    {
    	    	// Move a tela para a cidade filtrda salva no sharedPreference
                moverParaCidadePadrao(mCidadeAtual);
    	    }
    	    else
    	    {
        	    // Obtem a localizacao atual do usuario - Ponto de partida
        	    GPSTracker gps = new GPSTracker(this);
        	    // The filter check above compares String references, so it holds after onCreate or
        	    // resultFromFiltro assigned cidadeFiltro to mCidadeAtual. Otherwise the camera
        	    // starts at the device location at close zoom when GPSTracker can supply one, or
        	    // at the default point at far zoom.
        	    if(gps.canGetLocation())
        		{
        	        Location location = gps.getLocation();
        	        // Move a tela para a localizacao atual
        	        double latitude = location.getLatitude();
        	        double longitude = location.getLongitude();
        	        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), VigilanteConfig.DEFAULT_ZOOM_CLOSE));
        	        Log.d("INIT -- local usuario", "lat/lng:zoom" + latitude + "," + longitude + " : " + VigilanteConfig.DEFAULT_ZOOM_CLOSE);
        	    } 
        		else
        		{
        	        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(VigilanteConfig.DEFAULT_GEOPOINT, VigilanteConfig.DEFAULT_ZOOM_FAR));
            		Log.d("INIT -- local default", "lat/lng:zoom" + VigilanteConfig.DEFAULT_GEOPOINT.latitude 
    						+ "," + VigilanteConfig.DEFAULT_GEOPOINT.longitude + " : " + 13f);
        		}
    	    }
    	    
    	    // RESETANDO O MAPA E LIMPANDO O MapOcorrenciaHashmap pois novas ocorrencias vão ser carregadas
    	    mMarkerOcorrenciaMap.clear();
    	    // Both maps and the drawn markers are emptied together, so no marker key still points
    	    // to an occurrence that is no longer drawn, and each city is registered again with the
    	    // epoch date on its next update.
    	    mCidadesListadas.clear();
    	    mGoogleMap.clear();

            // Gerenciador de clusters dos marcadores.
    	    mClusterManager = new ClusterManager<CustomClusterMarker>(this, mGoogleMap);
            // The renderer is given the same manager it renders for.
            mClusterManager.setRenderer(new MarkerRenderer(getApplicationContext(), mGoogleMap, mClusterManager));
            // Kept in mAlgoritmo because onActivityResult reads its items to rebuild the cluster
            // set after a deletion.
            mAlgoritmo = new NonHierarchicalDistanceBasedAlgorithm<CustomClusterMarker>();
            mClusterManager.setAlgorithm(mAlgoritmo);

    	    configurarInfoWindow();
    	    configurarCameraMapa();
    	    configurarMarcadoresMapa();
    	}
    }

    /**
     * The map's single info-window adapter slot goes to the cluster manager's MarkerManager, which
     * passes each request to the adapter of the collection that owns the marker. The adapter set
     * below covers the collection of individual markers.
     */
    private void configurarInfoWindow() 
    {
        // Criacao ou seta os eventos de telas de informacao dos pontinhos.
        mGoogleMap.setInfoWindowAdapter(mClusterManager.getMarkerManager());
        mClusterManager.getMarkerCollection().setOnInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() 
        {
            // Usa a interface default para exibir to infowindow e somente muda o conteudo de dentro
            @Override
			public View getInfoWindow(Marker marker) 
            {
				// Returning null keeps the map's default window frame and lets getInfoContents
				// supply what goes inside it.
				return null;
			}

            @Override
            public View getInfoContents(Marker marker) 
            {
            	// The occurrence is found with the same key used to fill mMarkerOcorrenciaMap; a
            	// marker with no entry gives null here.
            	String marker_key = MarkerUtil.getMarkerKey(marker);
            	Ocorrencia ocorrencia = mMarkerOcorrenciaMap.get(marker_key);
            	
            	// Setando a parametros da info Window.
            	Typeface fonte = Typeface.createFromAsset(getAssets(), "fonts/AauxPro-Light.ttf");
                
            	// Exibindo os dados do no.
            	final View myContentView = getLayoutInflater().inflate(R.layout.infowindow_ocorrencia_preview, null);
            	
                // Setando legenda
                TextView tipo_nome = ((TextView) myContentView.findViewById(R.id.ocorrencia_preview_tipo_nome));
                // The type caption and the window title both show the marker title, trimmed.
                tipo_nome.setText(marker.getTitle().trim());
                tipo_nome.setTypeface(fonte);
                
                TextView descricao = ((TextView) myContentView.findViewById(R.id.ocorrencia_preview_descricao));
                descricao.setTypeface(fonte);
                //Verificar se tem descricao e se nao tem, deixar texto em italico e cor cinza.
                if ((ocorrencia.getDescricao() == null) || (ocorrencia.getDescricao().equals(""))) 
                {
                	// With no description, the layout's own placeholder text stays in place and is
                	// turned gray and italic by a span covering its whole length.
                	descricao.setTextColor(Color.GRAY);
                	SpannableString spanString = new SpannableString(descricao.getText());
                	spanString.setSpan(new StyleSpan(Typeface.ITALIC), 0, spanString.length(), 0);
                	descricao.setText(spanString);
                }
                else 
                {
                	descricao.setText(ocorrencia.getDescricao());
                }
                
                TextView title = ((TextView) myContentView.findViewById(R.id.infowindow_title));
                title.setTypeface(fonte);
                title.setText(marker.getTitle().trim());
                
            	// The Maps API draws the info window as a static image, so this button gets no
            	// clicks of its own; any tap on the window goes to the OnInfoWindowClickListener
            	// below.
            	Button botao_detalhes = (Button) myContentView.findViewById(R.id.bt_detalhe_ocorrencia);
            	botao_detalhes.setTypeface(fonte);
            	
                if ((ocorrencia.getImagemUm() == null) || (ocorrencia.getImagemUm().equals(""))) 
                {
                	// esconde a view que exibe a imagem
                	myContentView.findViewById(R.id.preview_img).setVisibility(View.GONE);
                }
                else
                {
                    Log.d("IMAGEM","https://api.example:443" + ocorrencia.getImagemUm());
                    
                    //TODO colocar imagem da miniatura
                    myContentView.findViewById(R.id.preview_img).setVisibility(View.GONE);
                }

                return myContentView;
            }
        });
        
        mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() 
        {
			@Override
			public void onInfoWindowClick(Marker marker) 
			{
				// FeedContent is emptied and refilled with only the clicked occurrence, stored
				// under its marker key. That is the same key sent as item_id, so the detail screen
				// finds a feed with one entry.
				FeedContent.ITEMS.clear();
	   		 	FeedContent.ITEM_MAP.clear();
	   		 	
				//Chama a activity de detalhes com informacoes da ocorrencia sobre o evento.
				String marker_key = MarkerUtil.getMarkerKey(marker);
				if (mMarkerOcorrenciaMap.containsKey(marker_key))
				{
					Ocorrencia marker_ocorrencia = mMarkerOcorrenciaMap.get(marker_key);

				    FeedContent.addItem(new FeedContent.FeedItem(marker_key, marker_ocorrencia));
				        
					Intent detailIntent = new Intent(MainActivity.this, OcorrenciaDetailActivity.class); 
					detailIntent.putExtra("item_id", marker_key);
				
					// Started for a result so that a deletion reported back is handled in
					// onActivityResult.
					startActivityForResult(detailIntent, RESULT_DETALHES_OCORRENCIA);
				}
				else
				{
					Toast.makeText(MainActivity.this, "Erro! Ocorrencia não encontrada.", Toast.LENGTH_SHORT).show();
				}
			}
		});
    }
    
    // A cada mudanca de camera, reagenda a atualizacao periodica das ocorrencias.
    private void configurarCameraMapa()
    {
        mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() 
        {
            @Override
            public void onCameraChange(CameraPosition center) 
            {
                // The cluster manager must see every camera change to recluster. The zoom is also
                // published in VigilanteConfig.MAP_ZOOM, and the target is kept for geocoding.
                mClusterManager.onCameraChange(center);
                VigilanteConfig.MAP_ZOOM = center.zoom;
                mMapCenter = center.target;
                
                // Processamentos para recarregar as bolinhas (Pede ao ServerGetOcorrencias)
                // Apenas recarrega o mapa caso a activity esteja em foco.
                
                mTimer.cancel();
                // Replacing the timer means only the latest camera position triggers updates: the
                // first tick comes MOVE_CAMERA_UPDATE_DELAY after the last change and then repeats
                // every MOVE_CAMERA_UPDATE_LOOP.
                mTimer = new Timer();
                mTimer.schedule(new TimerTask() 
                {
					@Override
					public void run() 
					{
						// Timer tasks run on the Timer's own thread, so the work is posted to the
						// UI thread, where it can show dialogs and touch the map.
						runOnUiThread(new Runnable() 
						{
		                    public void run() 
		                    {

		                    	if (mIsActivityFocused)
		        				{
		                            // faz verificacao se ja existe algum processo de update xum processo corrente
		        					SharedPreferences update_mutex = getSharedPreferences("updateocorrenciamutex", MODE_PRIVATE);
		        					
		        					// This is only a read. The lock itself is taken inside
		        					// atualizarOcorrencias by trancarMutex, so a lock taken
		        					// between the two checks still stops the update there.
		        					boolean mutex_locked = update_mutex.getBoolean("locked", false);
		        					
		        					if (mutex_locked) 
		        					{
		        						// remove a chamada para atualizar as ocorrencias da fila.
		        						Log.d("LOCKED MUTEX!", "atualizacao da cidade foi cancelada por ja ter atualizacao em progresso");
		        					}
		        					else
		        					{
				                    	ConnectionDetector ver_conexao = new ConnectionDetector(MainActivity.this);
				                    	// Without a connection the tick shows an alert instead,
				                    	// and because the timer repeats, the alert can appear
				                    	// again each period while the device stays offline.
				                    	if (ver_conexao.hasInternetConnection())
				        				{
				                    		atualizarOcorrencias();
				        				}
				        				else 
				        				{
				        					// Alerta que nao conseguiu se conectar a Internet para poder atualizar as informaçoes sobre ocorrencias.
				        					AlertDialog.Builder caixaAlerta = new AlertDialog.Builder(MainActivity.this);
										    caixaAlerta.setMessage("Não foi possível conectar à Internet. Verifique sua conexão.");
										    caixaAlerta.setTitle("Atenção!");
										    caixaAlerta.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											   public void onClick(DialogInterface dialog, int id) {
											         //Sem nada		
											   }
										    });
										    caixaAlerta.show();
				        				}
		        					}
		        				}
		        				else
		        				{
		        					Log.d("Atualizacao!", "atualizacao da cidade foi cancelada porque a activity nao esta em foco.");
		        				}
		                    }
		                });	
					}
				}, VigilanteConfig.MOVE_CAMERA_UPDATE_DELAY, VigilanteConfig.MOVE_CAMERA_UPDATE_LOOP); // 30 segundos para atualizacao
            }
        });
    }

	/**
	 * Sends map marker clicks to the cluster manager, which hands cluster clicks and single-marker
	 * clicks to the two listeners set here.
	 */
	private void configurarMarcadoresMapa()
	{
        // Adicionar itens no evento de click para marcadores e cluster.
        mGoogleMap.setOnMarkerClickListener(mClusterManager);
        
        // Zoom a partir da bolinha
        mClusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<CustomClusterMarker>() 
        {
            @Override
            public boolean onClusterClick(Cluster<CustomClusterMarker> cluster) 
            {
            	Log.d("onClusterClick", cluster.toString());
  
            	// Zoom ao clicar em uma bolinha
            	if (mGoogleMap.getCameraPosition().zoom < mGoogleMap.getMaxZoomLevel())
            	{
            		float zoom = mGoogleMap.getCameraPosition().zoom + 1.0f;
            		
            		CameraUpdate new_pos = CameraUpdateFactory.newLatLngZoom(cluster.getPosition(), zoom);
            		mGoogleMap.moveCamera(new_pos);
            	}
                // Returning false leaves the click unconsumed, so the map's default marker
                // handling also runs.
                return false;
            }
        });

        mClusterManager.getMarkerCollection().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() 
        {
        	// move marcador para uma posicao acima para criar espaço
            // para conseguir visualizar a infowindow completa.
            @Override
            public boolean onMarkerClick(Marker marker) 
            {
            	// Pegando a altura do container para se basear para mover para cima
            	RelativeLayout mapContainer = (RelativeLayout) findViewById(R.id.map_container);
            	// The container height sets how far the camera shifts, so the offset follows the
            	// on-screen map size in pixels.
            	int container_height = mapContainer.getHeight();
            	Log.d("Container height", "" + container_height);

            	Projection projection = mGoogleMap.getProjection();
            	
            	LatLng markerLatLng = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
            	Point markerScreenPosition = projection.toScreenLocation(markerLatLng);
            	// The target point lies container_height/2 - 30 px above the marker. Centering the
            	// camera there puts the marker about 30 px above the container's bottom edge. With
            	// a 1000 px container and the marker at y = 600, the target is y = 130, and the
            	// marker ends at 500 + 470 = 970.
            	Point pointHalfScreenAbove = new Point(markerScreenPosition.x, markerScreenPosition.y - container_height/2 + 30);

                LatLng aboveMarkerLatLng = projection.fromScreenLocation(pointHalfScreenAbove);
                CameraUpdate center = CameraUpdateFactory.newLatLng(aboveMarkerLatLng);
                mGoogleMap.animateCamera(center);

                mMarkerClicked = marker;
                
                marker.showInfoWindow();
                // Returning true consumes the click so the default centering does not override the
                // offset animation, which is why the info window is opened here by hand.
                return true;
            }
        });
	}
	
	// -----------------------------------------------------------------------
    // REQUISICAO DE ATUALIZACAO DAS OCORRENCIAS E DO GEOCODER (Geocoder + alternative) => GoogleMaps API
    // ----------------------------------------------------------------------- 
	
	
	// Tranca o mutex de atualizacao das ocorrencias, caso esteja liberado; diz se o trancou.
	private boolean trancarMutex()
	{
		// faz verificacao se ja existe algum processo de update xum processo corrente
		SharedPreferences update_mutex = getSharedPreferences("updateocorrenciamutex", MODE_PRIVATE);
		
		// The lock is a boolean in private preferences, so it outlives the activity and the
		// process, and commit writes it before the method returns. The read and the write are
		// separate steps, which works because every caller shown runs on the UI thread.
		boolean mutex_locked = update_mutex.getBoolean("locked", false);
		
		if (mutex_locked) 
		{
			Log.d("LOCKED MUTEX!", "atualizacao da cidade foi cancelada por ja ter atualizacao em progresso");
			return false;
		}
		else
		{
			SharedPreferences.Editor editor = update_mutex.edit();
			editor.putBoolean("locked", true);
			editor.commit();
			return true;
		}
	}
	
	/**
	 * Clears the lock unconditionally, whichever path took it.
	 */
	private void liberarMutex()
	{
		// libera o mutex de atualizacao das ocorrencias
		SharedPreferences update_mutex = getSharedPreferences("updateocorrenciamutex", MODE_PRIVATE);
		
		SharedPreferences.Editor editor = update_mutex.edit();
		editor.putBoolean("locked", false);
		editor.commit();
		
		Log.d("Mutex de ocorrencias", "Mutex liberado.");
	}
	
	/**
	 * Returns at once when another update holds the lock. Otherwise the lock stays held until a
	 * path below releases it: no address, no city, an exception inside carregarOcorrencias, or the
	 * fallback geocoder failing. Once a ServerGetOcorrencia request starts, this method leaves the
	 * lock held.
	 */
	private void atualizarOcorrencias()
	{
		if (!trancarMutex())
			return;

    	Log.d("UPDATE", "--> Atualizando as ocorrencias no mapa");
    	// The center is copied into finals now, so later camera moves do not change the point
    	// being geocoded.
    	final double latitude = mMapCenter.latitude;
        final double longitude = mMapCenter.longitude;
    	
        Log.d("onCameraChange", new StringBuilder("lat, long: ").append(latitude).append(", ").append(longitude).toString());
        
        final Geocoder geocoder = new Geocoder(this, VigilanteConfig.LOCALE_PTBR);
        
        // O Geocoder pode consultar a rede: a busca roda em segundo plano e o resultado volta para a thread da interface.
        new AsyncTask<Void, Void, List<Address>>()
        {
        	// The background IOException is kept so onPostExecute can rethrow it on the UI thread,
        	// where the catch below starts the fallback geocoder.
        	private IOException mFalha;

        	@Override
        	protected List<Address> doInBackground(Void... params)
        	{
        		try
        		{
        			// Asks for at most one address.
        			return geocoder.getFromLocation(latitude, longitude, 1);
        		}
        		catch (IOException e)
        		{
        			mFalha = e;
        			return null;
        		}
        	}

        	@Override
        	protected void onPostExecute(List<Address> addresses)
        	{
        try 
        {
			if (mFalha != null)
				throw mFalha;
			if ((addresses != null) && (!addresses.isEmpty()))
			{
			    Address fetchedAddress = addresses.get(0);
			    String cidade;
			    // Locality is preferred; when the address has none, the sub-admin area is used as
			    // the city name, and both may be null.
			    if (fetchedAddress.getLocality() == null) 
			    	cidade = fetchedAddress.getSubAdminArea();
			    else
			    	cidade = fetchedAddress.getLocality();
			    	
		    	if ((cidade != null))
		    	{
				    if (!mCidadesListadas.containsKey(cidade)) 
				    {
				        // Atualiza a cidade para que seus marcadores sejam carregados proximamente.
				    	Log.d("onCameraChange", new StringBuilder("Carregando ocorrencias de: ").append(cidade).toString());
				        mCidadesListadas.put(cidade, new Date(0)); // marca a UTC 0 para ser carregado todan hora!
				    }
				    else
				    {
				    	Log.d("onCameraChange", new StringBuilder("Atualizando ocorrencias de: ").append(cidade).toString());
				    }
					// The toast naming the city appears only when the geocoded city differs from
					// the previous one.
					if (!mCidadeAtual.equals(cidade))
					{
						mCidadeAtual = cidade;
						indicarCidadeNoMapa(cidade);
					}
					
				    // pegando se está utilizando filtros
				    SharedPreferences filtros = getSharedPreferences("filtrosprefs", Context.MODE_PRIVATE);
				    Boolean usarFiltros = filtros.getBoolean("utilizarFiltros", false);

					// With filters on and a filter city set, the filter city is loaded instead of
					// the geocoded one, although the geocoded city still becomes mCidadeAtual.
					// Spaces become %20, so "Vila Nova" is sent as "Vila%20Nova".
					if (!cidadeFiltro.isEmpty() && usarFiltros)
					{
						// Troca os espacos por %20, formato esperado pela API
						String cidade_url = cidadeFiltro.replaceAll(" ", "%20");
						
						if (mCidadesListadas.containsKey(cidadeFiltro))
						{
						    carregarOcorrencias(cidade_url, mCidadesListadas.get(cidadeFiltro));
						}
						else
						{
					        // Atualiza a cidade para que seus marcadores sejam carregados proximamente.
					        mCidadesListadas.put(cidadeFiltro, new Date(0)); // marca a UTC 0 para ser carregado todan hora!

					        carregarOcorrencias(cidade_url, mCidadesListadas.get(cidadeFiltro));
						}
					}
					else
					{
						// atualizando normalmente a cidade com base na coordenada obtida
						String cidade_url = mCidadeAtual.replaceAll(" ", "%20");
						// get cannot return null here, because mCidadeAtual equals cidade, which
						// was put into the map above if it was missing.
						carregarOcorrencias(cidade_url, mCidadesListadas.get(mCidadeAtual));
					}
		    	}
		    	else
		    	{
		    		Log.d("onCameraChange - Geocoder", "Cidade nao retornada");
					liberarMutex();
		    	}
			}
			else
			{
				Log.d("Erro ao pegar endereco do Geocoder", "Endereço não encontrado");
				liberarMutex();
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			// Geocoder falhou: usa a alternativa via requisicao a API do Google
			new GeocoderAlternativeGetOcorrenciasCity().execute(new String[] {""});
		}	
        	}
        }.execute();
	}
	
    /**
     * Fallback that resolves the map center's city through the geocoding web service in the
     * background and, on success, loads that city's occurrences on the UI thread.
     */
    class GeocoderAlternativeGetOcorrenciasCity extends AsyncTask<String, Void, Boolean>
    {
    	/**
    	 * City found by geocoderAlternative, handed from the background thread to onPostExecute;
    	 * AsyncTask makes the background write visible there.
    	 */
    	private String mCidade = "";
    	
		@Override
		protected Boolean doInBackground(String... arg0) 
		{
			boolean b = false;
			try 
			{
				// Any exception counts as failure, so onPostExecute receives false.
				b = geocoderAlternative();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			return b;
		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			if (result) 
			{
				if (!mCidadeAtual.equals(mCidade))
		    	{
		    	    mCidadeAtual = mCidade;
		    	    indicarCidadeNoMapa(mCidadeAtual);
		    	} 
		    	// mCidadesListadas holds mCidade at this point, because geocoderAlternative put it
		    	// there before returning true.
		    	String cidade_url = mCidade.replaceAll(" ", "%20");
				carregarOcorrencias(cidade_url, mCidadesListadas.get(mCidade));
			}
			else
			{
    			Log.e("Falha nos 2 geocoders", "Erro ao carregar info de lat/lng: " + mMapCenter.latitude 
    						+ "," + mMapCenter.longitude);
                Toast.makeText(getApplicationContext(), 
    					"Informações de geolocalização indisponíveis. Verifique sua conexão e tente mais tarde.", Toast.LENGTH_LONG).show();
    			
				// RELEASE MUTEX!
				SharedPreferences update_mutex = getSharedPreferences("updateocorrenciamutex", MODE_PRIVATE);
				
    			// Does the same as liberarMutex, so the next camera tick can try again.
    			SharedPreferences.Editor editor = update_mutex.edit();
    			editor.putBoolean("locked", false);
    			editor.commit();
			}
		}
		
    	/**
    	 * Returns true only when a city name was found, and in that case it has also registered
    	 * the city in mCidadesListadas and set mCidade. It runs off the UI thread and reads
    	 * mMapCenter when called, which can differ from the point the first geocoder used.
    	 */
    	private boolean geocoderAlternative()
    	{
    		Log.d("UPDATE", "--> Usando o Geocoder alternativo");
        	double latitude = mMapCenter.latitude;
            double longitude = mMapCenter.longitude;
            
            Log.d("onCameraChange --Sem Geocoder", new StringBuilder("lat, long: ").append(latitude).append(", ").append(longitude).toString());
    		
        	// The query asks for the address at the center point, with results in Brazilian
        	// Portuguese.
        	String googleMapUrl = "http://maps.googleapis.com/maps/api/geocode/json?latlng=" + latitude + ","
            		 + longitude + "&sensor=false&language=pt-br";
            
            try 
            {
    			String cidade = "";
            	
    			GsonBuilder gsonBuilder = new GsonBuilder();
    			Gson gson = gsonBuilder.create();
    			DefaultHttpClient httpClient = new DefaultHttpClient();
    			HttpGet httpGet = new HttpGet(googleMapUrl);
    			// BasicResponseHandler throws for a status of 300 or above, and the outer catch
    			// turns that into false.
    			String response = httpClient.execute(httpGet, new BasicResponseHandler());
    			httpClient.getConnectionManager().shutdown();
    			
    			// Converte a resposta em uma JsonElement
    			JsonElement jelem = gson.fromJson(response, JsonElement.class);
    			if (jelem != null)
    			{	
	    			JsonObject rootObject = jelem.getAsJsonObject();
	    			JsonArray results = rootObject.getAsJsonArray("results");
	    			// Only the first result is examined; an empty results array makes get(0)
	    			// throw, which also ends in false.
	    			JsonObject result = results.get(0).getAsJsonObject();
	    			
	    			if (result != null)
	    			{
		    			JsonArray results_components = result.getAsJsonArray("address_components");
		    			Iterator<JsonElement> iter = results_components.iterator();
		    			
		            	JsonArray types_array;
		            	JsonObject component;
		            	JsonElement type_json;
	    						    				
		    			// Components are scanned in response order. The first one whose first type
		    			// is locality or administrative_area_level_2 supplies its long_name; a
		    			// component's later types are not checked.
		    			while (iter.hasNext()) 
		    			{
		    				component = iter.next().getAsJsonObject();
		    				if (component == null)
		    				{
		    					Log.d("Component", "component null");
		    					return false;
		    				}
		    				Log.d("Component", component.toString());

		    				types_array = component.getAsJsonArray("types");
		    				// A component without a types array ends the whole search with false
		    				// instead of being skipped.
		    				if (types_array == null)
		    				{
		    					Log.d("Component", "types_array null");
		    					return false;
		    				}
		    				Log.d("Component", types_array.toString());
		    			
			            	type_json = types_array.get(0);
			     			if (type_json == null)
			    			{
			    				Log.d("Component", "type_json null");
			    				return false;
			    			}
			            	Log.d("Component", type_json.toString());
			            	String type = type_json.getAsString();
			            	
			            	// coleta a cidade onde o usuario esta
			            	Log.d("Address type", type);
			            	if ((type.equals("locality")) || (type.equals("administrative_area_level_2")))
			            	{
			            		Log.d("Pegando cidade", component.get("long_name").getAsString());
			            		cidade = component.get("long_name").getAsString();
			            		break; // achou a cidade
			            	}
		    			}
			         
		    			// An empty cidade means no component matched.
		    			if ((cidade != null) && (!cidade.equals("")))
				    	{
			    			// verifica se jah foi atualizada a cidade recentemente
		    			    if (!mCidadesListadas.containsKey(cidade)) 
		    			    {
		    			        // Atualiza a cidade para que seus marcadores sejam carregados proximamente.
		    			    	Log.d("onCameraChange --Geocoder alterna", new StringBuilder("Carregando ocorrencias de: ").append(cidade).toString());
		    			        mCidadesListadas.put(cidade, new Date(0)); // marca a UTC 0 para ser carregado todan hora!
		    			    }
		    			    else
		    			    {
		    			    	Log.d("onCameraChange --Geocoder alterna", new StringBuilder("Atualizando ocorrencias de: ").append(cidade).toString());
		    			    }
		    			    
		    			    mCidade = cidade;
		    			    
		    			    return true;
				    	}
				    	else
			    		{
				    		Log.d("onCameraChange - Geocode Alternativo", "Cidade nao retornada");
			    			return false;
			    		}
	    			}
    			}
    		} 
            catch (Exception e)
        	{
        		Log.e("onCameraChange --Geocoder alterna", "FALHOU!");
        		e.printStackTrace();
        	}

        	return false;
    	}
    	
    }
	
    // Request the updated list of ocorrencia to the VigilanteAPI for cidade_filtro
    
    /**
     * Assembles the url with the user's filters and requests the ocorrencias from the server
     * @param cidade_filtro cidade ja formatada para a url
     * @param data_atualizacao data limite da atualizacao
     */
    public void carregarOcorrencias(String cidade_filtro, Date data_atualizacao)
    {
        try
        {
	        // The date limit is formatted as dd/MM/yyyy HH:mm:ss in the default time zone and
	        // passed to ServerGetOcorrencia as the second argument, alongside the Date itself.
	        DateFormat date_format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", 
	        		VigilanteConfig.LOCALE_PTBR);
	        String date_limit = date_format.format(data_atualizacao);
	        
	        String filter = "?";
        	
	        // An empty city adds no city term, leaving only the geographic and filter terms.
	        if ((!cidade_filtro.equals("")) && (cidade_filtro != null))
	        {
	            // Coloca os parametros padrao
	            filter += "cidade__iexact=" + cidade_filtro + "&";
	        }
	        
	        String lat = new StringBuilder().append(mGoogleMap.getCameraPosition().target.latitude).toString();
	        String lng = new StringBuilder(",").append(mGoogleMap.getCameraPosition().target.longitude).toString();
	        // origin is the camera target as "lat,lng", and dist is a fixed distance in meters.
	        // For Salvador with the target at -12.9,-38.5 and no filters, the query becomes
	        // ?cidade__iexact=Salvador&&origin=-12.9,-38.5&dist=2000000000&format=json.
	        String filter_geo = "&origin=" + lat + lng + "&dist=2000000000&"; // em metros
	        filter += filter_geo;
	        
	        // pegando se está utilizando filtros
	        SharedPreferences filtros = getSharedPreferences("filtrosprefs", Context.MODE_PRIVATE);
	        Boolean usarFiltros = filtros.getBoolean("utilizarFiltros", false);

	        if (usarFiltros)
	        {
	        	//SE ESTOU UTILIZANDO FILTROS PEGA SUAS INFORMACOES E COLOCA NA URL
	            filtros.getString("filtroCidade","");
	            String dtIni = filtros.getString("dataIni","");
	            String dtFim = filtros.getString("dataFim","");
	            filtros.getBoolean("localizacaoAtual", false);
	            
	            Boolean flagNaoTemTipo = true;
	            // Each type key whose preference is true adds its TIPOS value to a single
	            // comma-joined tipo__tree_id__in term; for example, two checked types with values
	            // A and B give tipo__tree_id__in=A,B&. The order follows the key iteration of
	            // TIPOS.
	            for (String tipo : FiltrosActivity.TIPOS.keySet())
	            {
	                if (filtros.getBoolean(tipo, false))
	                {
	                	// Comeca a adicionar no filtro
	                	if (flagNaoTemTipo)
	                	{
	                		filter += "tipo__tree_id__in=";
	                		flagNaoTemTipo = false;
	                	}
	                	else
	                	{
	                		filter += ",";
	                	}
	                	
	                	filter += FiltrosActivity.TIPOS.get(tipo); // FORMATO ENTIDADE1,ENTIDADE2,(...)
	                }
	            }
	            
	            if (!flagNaoTemTipo)
	            {
	            	filter += "&"; // se comecou a colocar os termos para as entidades.
	            }
	            
	            // Data de referencia
	            // Pegando dtIni
	            if ((!dtIni.equals("")) && (dtIni != null))
            	{
	            	// Dates are stored as day/month/year and reordered to year-month-day. The
	            	// start date gets 00:00, with %20 as the encoded space before the time.
	            	String[] dataInicial = dtIni.split("/");
            		// FORMATO data_de_sinistro__gte=${ANO}-${MES}-${DIA}%2000:00&
            		filter += "data_de_sinistro__gte=" + dataInicial[2] + "-" + dataInicial[1] + "-" + dataInicial[0] + "%2000:00&";
            	}
	            // Pegando dtFim
	            if ((!dtFim.equals("")) && (dtFim != null))
            	{
	            	// The end date gets 23:59, so the range reaches the end of its last day.
	            	String[] dataFinal = dtFim.split("/");
            		// FORMATO data_de_sinistro__lte=${ANO}-${MES}-${DIA}%2023:59&
            		filter += "data_de_sinistro__lte=" + dataFinal[2] + "-" + dataFinal[1] + "-" + dataFinal[0] + "%2023:59&";
            	}
	        }
	        // format=json always ends the query, which is why every earlier term leaves a trailing
	        // &.
	        String url = "https://api.example:443/api/v1/ocorrencia/" + filter + "format=json";
			
			// Chama o servidor para atualizar as ocorrencias.
			new ServerGetOcorrencia(this, mClusterManager, mMarkerOcorrenciaMap, data_atualizacao).execute(new String[] {url, date_limit});
    	}
    	catch (Exception e)
    	{
    		// On failure the lock is released so a later tick can retry; the exception message is
    		// read but not shown.
    		e.getMessage();
    		liberarMutex();
    	}
	}
    
    /**
     * Takes a View so it matches the click-handler signature. A RESULT_OK return from the
     * registration screen triggers atualizarOcorrencias in onActivityResult.
     */
    public void callCadastrarOcorrencia(View v)
    {
        Intent it = new Intent(this, CadastrarOcorrenciaActivity.class);
        startActivityForResult(it, RESULT_CADASTRO_OCORRENCIA);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
	    // RETURN FROM USER ACTIVITY
		// check if it is from other presentation and if its result was sucessfully 
	    if (resultCode == RESULT_OK) 
	    {
	      // Only RESULT_OK returns reach this switch.
	      switch (requestCode)
	      {
	      	// After a new occurrence is registered, the map is refreshed at once, subject to the
	      	// update lock.
	      	case RESULT_CADASTRO_OCORRENCIA:
	      	{
	      		// Ocorrencia was create
	       	    // atualizacao das ocorrencias na tela.
	       	    atualizarOcorrencias();
	            break;
	      	}
	    	case RESULT_DETALHES_OCORRENCIA:
	    	{
    			Log.d("RESULT_DETALHES_OCORRENCIA", "recebeu onActivityResult");
	    		// Ocorrencia excluida: remove o marcador clicado
	    		if (data.hasExtra("exclude")) 
	    		{
	    			Log.d("RESULT_DETALHES_OCORRENCIA", "hasExtra exclude");

	    			// -1 is the default when the extra has no id. The deleted occurrence's id, as
	    			// text, is also its key in mMarkerOcorrenciaMap.
	    			long excluido_id = data.getLongExtra("exclude", -1);

	    			Log.d("-- Extra exclude id", "" + excluido_id);
		    		if (excluido_id != -1)
		    		{
		    			if (mMarkerOcorrenciaMap.containsKey(Long.toString(excluido_id)))
	    				{
		    				Log.d("-- Marker exclude", "contains in map");
		    				// A ocorrencia sai tambem do gerenciador de clusters: os demais itens voltam sem ela.
		    				mMarkerOcorrenciaMap.remove(Long.toString(excluido_id));
		    				// The cluster set is rebuilt from the algorithm's items, leaving out
		    				// any item whose marker snippet equals the deleted id; id 42, for
		    				// example, drops items with snippet "42".
		    				Collection<CustomClusterMarker> itens = mAlgoritmo.getItems();
		    				mClusterManager.clearItems();
		    				for (CustomClusterMarker item : itens)
		    					if (!Long.toString(excluido_id).equals(item.getMarker().getSnippet()))
		    						mClusterManager.addItem(item);
		    				if (mMarkerClicked != null)
			    			{
			    				Log.d("-- Removendo marker", mMarkerClicked.getSnippet());
			    				// The clicked marker is also removed from the marker manager, and
			    				// only then is reclustering requested.
			    				mClusterManager.getMarkerManager().remove(mMarkerClicked);
			    				mMarkerClicked = null;
			    				mClusterManager.cluster();
			    			}
		    				Log.d("-- Removendo marker", "marker clicked = null");
	    				}
		    			Log.d("-- Removendo marker", "not found in map");
		    		}
	    		}
	    		break;
	    	}
	    	default:
	    		break;
	      }
	    }
	}
	
    /**
     * Applies the filter settings. It clears all marker and city state, takes the filter city as
     * current when filters are on, and loads at once. It takes the lock without checking the
     * result, so it loads even while another update holds the lock.
     */
    private void resultFromFiltro()
    {
        SharedPreferences filtros = getSharedPreferences("filtrosprefs", Context.MODE_PRIVATE);
        String cidade = filtros.getString("filtroCidade", "");
        
        SharedPreferences.Editor editor = filtros.edit();
        editor.putString("filtroCidade", cidade);
        editor.commit();
    
        // LIMPA LISTA DE CIDADES LISTADAS E MARCADORES NO MAPA
        mCidadesListadas.clear();
        mGoogleMap.clear();
        mMarkerOcorrenciaMap.clear();
        mClusterManager.clearItems();
        
         // ALTERANDO O NOME DA CIDADE ALVO
		
        if ((!cidade.isEmpty()) && (cidade != null) && filtros.getBoolean("utilizarFiltros", false))
        {
        	mCidadeAtual = cidade;
            cidadeFiltro = mCidadeAtual;
            moverParaCidadePadrao(mCidadeAtual);
        }
        else
        {
            cidadeFiltro = "";
        }
        
        // The current city is registered with the epoch so the get below returns a date, since the
        // clears above emptied the map.
        mCidadesListadas.put(mCidadeAtual, new Date(0));
		changeFilterIconOnOff();
		// ATUALIZAR MARCADORES DO MAPA COM BASE NOS FILTROS (A partir da cidadeAtual)
		String cidade_url = mCidadeAtual.replaceAll(" ", "%20");
		trancarMutex();
		carregarOcorrencias(cidade_url, mCidadesListadas.get(mCidadeAtual));
    }

    private void changeFilterIconOnOff()
    {
    	if (mMenu != null)
    	{
			// pegando se está utilizando filtros e altera a cor do icone
		    Boolean usarFiltros = getSharedPreferences("filtrosprefs", Context.MODE_PRIVATE).getBoolean("utilizarFiltros", false);
		    // Both the filter icon and the settings icon switch to their "on" images while filters
		    // are in use.
		    if (usarFiltros)
		    {
		    	mMenu.findItem(R.id.linear_webview).setIcon(R.drawable.filtro_on);
		    	mMenu.findItem(R.id.action_settings).setIcon(R.drawable.icone_config_on);
		    }
		    else
		    {
		    	mMenu.findItem(R.id.linear_webview).setIcon(R.drawable.filtro_off);
		    	mMenu.findItem(R.id.action_settings).setIcon(R.drawable.icone_config);
		    }
    	}
    }
    
    /**
     * Geocodes the typed text on the calling thread and moves the camera to the first match at
     * search zoom. If the platform Geocoder throws IOException, GeocoderAlternativeGetLatLng
     * retries with the text and an "onlymove" argument, and the keyboard stays open on that path.
     */
    public void processSearch(View v)
    {
		//obtem o texto digitado
		String address_search = mSearchBar.getText().toString().trim();
		
		if (!address_search.equals(""))
		{
	        Geocoder geocoder = new Geocoder(this, VigilanteConfig.LOCALE_PTBR);
		
	        try 
	        {
	            List<Address> addresses = geocoder.getFromLocationName(address_search, 1);
	    
				if ((addresses != null) && (!addresses.isEmpty()))
				{
				    LatLng position = new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
				    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, VigilanteConfig.DEFAULT_ZOOM_SEARCH));
				}
				else
				{
					Toast.makeText(getApplicationContext(), "Endereço não encontrado", Toast.LENGTH_LONG).show();
				}
				hideKeyBoard(mSearchBar);
	        } 
	        catch (IOException e) 
	        {
				Log.e("Falha no geocoder", "Erro ao carregar lat/lng de : " + address_search);
				e.printStackTrace();
		    
				Log.d("Falha no geocoder", "Tentando usar o geocoder alternativo...");
				
				new GeocoderAlternativeGetLatLng(getApplicationContext(), mGoogleMap, null)
						.execute(new String[] {address_search, "onlymove"});
	        }
		}
    }
    
    /**
     * Moves the camera to the first geocoder match at far zoom and returns that match's locality,
     * or its sub-admin area (possibly null). It returns the input unchanged when nothing matches
     * or the geocoder throws, and an empty string for empty input.
     */
    private String moverParaCidadePadrao(String address_search)
    {
    	String cidade = address_search;
    	if (!cidade.isEmpty() && (cidade != null))
    	{
            Geocoder geocoder = new Geocoder(this, VigilanteConfig.LOCALE_PTBR);
    	    
            try 
            {
                List<Address> addresses = geocoder.getFromLocationName(address_search, 1);
        
        		if ((addresses != null) && (!addresses.isEmpty()))
        		{
        		    LatLng position = new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
        		    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, VigilanteConfig.DEFAULT_ZOOM_FAR));
        		    Address fetchedAddress = addresses.get(0);
        		    if (fetchedAddress.getLocality() == null) 
        		    	cidade = fetchedAddress.getSubAdminArea();
        		    else
        		    	cidade = fetchedAddress.getLocality();
        		}
        		else
        		{
        			Toast.makeText(getApplicationContext(), "Endereço não encontrado", Toast.LENGTH_LONG).show();
        		}
        
            } 
            catch (IOException e) 
            {
        		Log.e("Falha no geocoder", "Erro ao carregar lat/lng de : " + address_search);
        		e.printStackTrace();
        	    
        		Log.d("Falha no geocoder", "Tentando usar o geocoder alternativo...");
        		
        		new GeocoderAlternativeGetLatLng(getApplicationContext(), mGoogleMap, null)
        				.execute(new String[] {address_search, "onlymove"});
            }
    	}
		else
			cidade = "";
    	
    	return cidade;
    }
    
    private void hideKeyBoard(View v) 
    {
    	InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
    	
        if (imm != null) 
        {
            // Hiding uses the view's window token, so the view must be attached to a window.
            imm.hideSoftInputFromWindow(v.getWindowToken() , 0);
        }
    }
    
    private void showKeyBoard(View v) {
    	InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
    	
        if (imm != null) 
        {
        	// Focus is requested first so the soft keyboard attaches to the search field.
        	// SHOW_FORCED keeps the keyboard open until it is hidden explicitly.
        	v.requestFocus();
            imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
        }
	}
    
    private void indicarCidadeNoMapa(String cidade)
    {
    	// Shown when a geocoded city differs from the current one.
    	Toast.makeText(this, "Você está em " + cidade, Toast.LENGTH_LONG).show();
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.main, menu);
		// Stored so changeFilterIconOnOff can update the icons after filters change; calling it
		// here makes the first display match the saved flag.
		mMenu = menu;
		
	    changeFilterIconOnOff();
		return true;
	}

	/**
	 * Runs before the menu shows and syncs the satellite and notification check marks with
	 * mIsSateliteMap and the notification preference, whose default is true, as in agendarService.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// altero o item de menu que deu o check de acordo com o modo.
		MenuItem mi_satelite = menu.findItem(R.id.action_config_satelite);
        
        if (mIsSateliteMap) 
        {
        	mi_satelite.setChecked(true);
        }
        else
        {
        	mi_satelite.setChecked(false);
        }
        
        // atualiza o item dos checkbox das notificacoes
        MenuItem mi_notificacoes = menu.findItem(R.id.action_config_notificacoes);

        // Le sharedPreference que indica se o notification service esta habilitado.
        boolean notify_enabled = getSharedPreferences("notificacaoupdate", MODE_PRIVATE).getBoolean("enabled", true);
        
        if (notify_enabled)
        {
	        mi_notificacoes.setChecked(true);
        }
        else
        {
	        mi_notificacoes.setChecked(false);
        }
        // finish notificacoes check radio
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		boolean toReturn = true;
		
		if (id == R.id.action_feed) 
		{
			// The list screen receives the current city, not the filter city, under the "cidade"
			// extra.
			Intent it = new Intent(this, OcorrenciaListActivity.class);
			// pega a cidade atual
			it.putExtra("cidade", mCidadeAtual);
			startActivity(it);
		}
	    else if (id == R.id.action_settings) 
		{
			// The settings item opens a submenu, and the same syncing is repeated for it when the
			// item is selected.
			MenuItem mi_satelite = item.getSubMenu().findItem(R.id.action_config_satelite);
	        
	        if (mIsSateliteMap) 
	        {
	        	mi_satelite.setChecked(true);
	        }
	        else
	        {
	        	mi_satelite.setChecked(false);
	        }
	        
	        // atualiza o item dos checkbox das notificacoes
	        MenuItem mi_notificacoes = item.getSubMenu().findItem(R.id.action_config_notificacoes);

	        // Le sharedPreference que indica se o notification service esta habilitado.
	        boolean notify_enabled = getSharedPreferences("notificacaoupdate", MODE_PRIVATE).getBoolean("enabled", true);
	        
	        if (notify_enabled)
	        {
		        mi_notificacoes.setChecked(true);
	        }
	        else
	        {
		        mi_notificacoes.setChecked(false);
	        }
	        // finish notificacoes check radio
		}
	    else if (id == R.id.action_config_satelite) 
	    {
        	// Satellite mode uses MAP_TYPE_HYBRID. The flag flips even when the map is null, so
        	// the check mark still changes.
        	if (mIsSateliteMap) 
        	{
	        	mIsSateliteMap = false;
	        	if (mGoogleMap != null)
	        	{
		        	mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
	        	}
        	}
        	else
        	{
        		mIsSateliteMap = true;
        		if (mGoogleMap != null)
	        	{
		    		mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
	        	}
	    	}
	    }
	    else if (id == R.id.action_config_notificacoes) 
	    {
	        // Toggle notificacoes
	    	SharedPreferences update_pref = getSharedPreferences("notificacaoupdate", MODE_PRIVATE);
	        // Only the preference flips here; agendarService reads it at the next onCreate or
	        // onResume.
	        boolean notify_enabled = update_pref.getBoolean("enabled", true);
	        SharedPreferences.Editor editor = update_pref.edit();
	        
	        if (notify_enabled)
	        {
	        	editor.putBoolean("enabled", false);
	        }
	        else
	        {
	        	editor.putBoolean("enabled", true);
	        }
	        
	        editor.commit();
	    }
	    else
	    {
	    	// The filter screen's result is not applied in onActivityResult; the map reloads
	    	// through reloadMap on resume when the carregarMapa preference is set.
	    	if (id == R.id.linear_webview)
	    	{
	    		//chamar filtro.
	    		Intent filtros = new Intent(this, FiltrosActivity.class);
	    		startActivityForResult(filtros, RESULT_FILTROS);
	    	}
	    	// Every item not matched above, the filter item included, returns the superclass
	    	// result.
	    	toReturn = super.onOptionsItemSelected(item);
	    }
	    	
        return toReturn;
	}
	
	private void toggleSearchBarVisibility()
    {
        RelativeLayout searchFields = (RelativeLayout) findViewById(R.id.search_container);
        // isShown also requires every ancestor to be visible, so a hidden parent makes this branch
        // show the bar.
        if (searchFields.isShown())
        {
            searchFields.setVisibility(View.GONE);
            hideKeyBoard(mSearchBar);
        }
        else
        {
        	searchFields.setVisibility(View.VISIBLE);
            showKeyBoard(mSearchBar);
        }
    }
	
	private void initSearchButton()
	{
		// The search button only toggles the bar; the search itself runs from the field's Enter
		// key.
		mSearchButton = (TextViewPlus) findViewById(R.id.button_search_in_map);
		
		mSearchButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
			    toggleSearchBarVisibility();
			}
		});
	}
	
	private void initAutoComplete()
	{
		initSearchButton();
	    mSearchBar = (AutoCompleteTextView) findViewById(R.id.input_search_address);
		
		// Set key listener for AutoComplete
		mSearchBar.setOnKeyListener(new View.OnKeyListener() 
		{
	        public boolean onKey(View v, int keyCode, KeyEvent event) 
	        {
				//calls the search
	        	boolean toReturn = false;
	        	// A key-down of Enter starts the search and consumes the key; any other key goes
	        	// on to the view.
	        	if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
	            {
	            	processSearch(v);
	            	toReturn = true;
	            }
				
	            return toReturn;
	        }
	    });
		
		mSearchBar.setOnTouchListener(new View.OnTouchListener() 
		{
		    @Override
		    public boolean onTouch(View v, MotionEvent event) 
		    {
		        if (event.getAction() == MotionEvent.ACTION_UP) 
		        {
		            // Index 2 of getCompoundDrawables is the right-hand drawable. A release at x
		            // at or beyond the view's right edge minus that drawable's width counts as a
		            // tap on it.
		            if (event.getX() >= (mSearchBar.getRight() - mSearchBar.getCompoundDrawables()[2].getBounds().width())) 
		            {
		                // toque no icone da direita fecha a barra de busca
		            	toggleSearchBarVisibility();
		            }
		        }
		        // Returning false lets the field handle the touch normally, such as placing the
		        // cursor.
		        return false;
		    }
		});
	}
	
    /**
    * Recarrega o mapa quando os filtros pedirem o recarregamento
    */
    private void reloadMap()
    {
    	// Leitura da pendencia de recarregamento no SharedPreferences
        SharedPreferences filtrosSP = getSharedPreferences("filtrosprefs", Context.MODE_PRIVATE);
        // carregarMapa marks a pending filter reload. It is cleared only after resultFromFiltro
        // finishes without an exception, so a failed reload is retried on the next resume.
        Boolean reloadMap = filtrosSP.getBoolean("carregarMapa", false);
        if(reloadMap){
        	try{
        		resultFromFiltro();
        		//Remove a pendencia
        		SharedPreferences.Editor editor = filtrosSP.edit();
    	        editor.putBoolean("carregarMapa", false);
    	        editor.commit();
        	}catch(NullPointerException e){
        		// Only a NullPointerException gets a toast; other exceptions are just printed, and
        		// in both cases the flag stays set.
        		Toast.makeText(this, "Erro ao carregar ocorrências. Por favor, reinicie o aplicativo!", Toast.LENGTH_SHORT).show();
        		e.printStackTrace();
        	}catch(Exception e)
        	{
        		e.printStackTrace();
        	}
        }
    }
}
