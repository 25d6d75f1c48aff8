/*
 * Downloads one page of occurrence records from a paginated JSON API on a background thread, then
 * plots them as clustered map markers on the UI thread and starts a new task for the next page
 * when one is allowed. doInBackground reads the URI and an optional cutoff date, fetches the page,
 * and checks the "meta" header for a maintenance flag and a minimum app version. It then
 * deserializes "objects" into Ocorrencia items and prefetches each type icon. onPostExecute adds
 * markers to the shared cluster manager and records marker key to occurrence in the shared map. It
 * then either chains the next page or hides the progress indicator and clears the "locked" flag in
 * the "updateocorrenciamutex" preferences. Header errors reach the UI thread through mException
 * and become a lock alert; other failures return null and show a toast.
 */
package com.veltaren.vigilante.webservice;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.maps.android.clustering.ClusterManager;
import com.veltaren.vigilante.R;
import com.veltaren.vigilante.exceptions.VigilanteServerException;
import com.veltaren.vigilante.marker.CustomClusterMarker;
import com.veltaren.vigilante.model.Ocorrencia;
import com.veltaren.vigilante.model.OcorrenciaJsonSerializer;
import com.veltaren.vigilante.model.TipoDeOcorrencia;
import com.veltaren.vigilante.model.Usuario;
import com.veltaren.vigilante.util.BitmapManager;
import com.veltaren.vigilante.util.LockAppAlert;
import com.veltaren.vigilante.util.MarkerUtil;
import com.veltaren.vigilante.util.VigilanteConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class ServerGetOcorrencia extends AsyncTask<String, List<Ocorrencia>, List<Ocorrencia>> {

    /**
     * Filled only by the parse loop and returned as the task result; an early success exit returns
     * it empty rather than null.
     */
    private List<Ocorrencia> mOcorrencias = new ArrayList<Ocorrencia>();
    /**
     * The cluster manager and marker map come from the caller and are handed unchanged to each
     * chained task, so every page adds to the same map.
     */
    private ClusterManager<CustomClusterMarker> mMapClusterManager;
    private HashMap<String, Ocorrencia> mMarkerOcorrenciaMap;
    /**
     * Taken from BitmapManager.getBitmapManager(), so the icons fetched in the background are
     * asked for again through the same instance in onPostExecute.
     */
    private BitmapManager mBitmapManager = null;

    /**
     * Raw cutoff text kept so it can be forwarded unchanged as the second parameter of the next
     * page's task.
     */
    private String mDataHoraLimiteString;
    /**
     * Newest registration date seen so far, seeded by the second constructor and moved forward in
     * the parse loop.
     */
    private Date mDataHoraAtualizacao;
    private Date mDataHoraLimite;
    /**
     * Set when the loop meets an item at or before the cutoff, which also blocks chaining to the
     * next page.
     */
    private boolean mIsCanceledByDate;
    /**
     * Filled from meta "next", "offset" and "limit"; onPostExecute uses all three to decide
     * whether another page is fetched.
     */
    private String mNextPageUri = "";
    private int mOffsetPages = 0, mLimitPages = 0;

    /**
     * Carries a VigilanteServerException from the background thread to onPostExecute; other
     * exceptions are never stored here, so they end in the generic toast.
     */
    private Exception mException = null;
    private Activity mActivity;

    /**
     * Turns on the activity's indeterminate progress indicator at once; onPostExecute turns it off
     * or leaves it on for the chained task.
     */
    public ServerGetOcorrencia(Activity activity, ClusterManager<CustomClusterMarker> clusterManager, HashMap<String, Ocorrencia> marker_map) {

        mMapClusterManager = clusterManager;
        mActivity = activity;
        mMarkerOcorrenciaMap = marker_map;
        mBitmapManager = BitmapManager.getBitmapManager();
        mDataHoraAtualizacao = null;
        mDataHoraLimite = null;
        mIsCanceledByDate = false;
        mActivity.setProgressBarIndeterminateVisibility(true);
    }

    /**
     * The given Date is stored by reference, so when the loop calls setTime on it, the caller's
     * own Date object changes in place.
     */
    public ServerGetOcorrencia(Activity activity, ClusterManager<CustomClusterMarker> clusterManager, HashMap<String, Ocorrencia> marker_map, Date data_hora_atualizacao) {

        mMapClusterManager = clusterManager;
        mActivity = activity;
        mMarkerOcorrenciaMap = marker_map;
        mBitmapManager = BitmapManager.getBitmapManager();
        mDataHoraAtualizacao = data_hora_atualizacao;
        mDataHoraLimite = null;
        mIsCanceledByDate = false;
        mActivity.setProgressBarIndeterminateVisibility(true);
    }

    /**
     * Takes either a URI alone, or a URI plus a cutoff in dd/MM/yyyy HH:mm:ss form. Returns the
     * page's list on success, or null on failure.
     */
    @Override
    protected List<Ocorrencia> doInBackground(String... params) {

        String uri;

        mDataHoraLimiteString = "";
        DateFormat date_format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", VigilanteConfig.LOCALE_PTBR);

        // a proxima pagina eh buscada por uma nova tarefa, que recebe a uri e a data limite
        if (params.length >= 2) { // uri + data
            uri = params[0];
            // When the first task ran without a cutoff, an empty string is forwarded here. It
            // fails to parse, so the limit stays null and no date filtering happens.
            mDataHoraLimiteString = params[1];

            try {
                mDataHoraLimite = date_format.parse(mDataHoraLimiteString);
            }
            catch (ParseException e) {
                mDataHoraLimite = null;
                Log.e("ServerGetOcorrencia- parser error!", "Erro interpretar data limite passada como parametro: " + mDataHoraLimiteString);
                e.printStackTrace();
            }
        }
        else if (params.length == 1) { // uri
            uri = params[0];
        }
        else {
            // With no parameters, null goes to onPostExecute, which shows the error toast because
            // mException is still null.
            return null;
        }

        try {
            HttpGet httpGet = new HttpGet(uri);
            // The HttpContext from HttpUtil.getCSRFToken is the one passed to execute, so the
            // request runs with whatever that call set up.
            HttpContext localContext = HttpUtil.getCSRFToken(httpGet, mActivity);
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpGet, localContext);

            // If no response object comes back, the whole block is skipped and the still-empty
            // list is returned as a success.
            if (response != null) {
                HttpEntity entity = response.getEntity();
                Log.d("TESTE---", "A " + response.getStatusLine().toString());

                String apiResponse = null;
                try {
                    apiResponse = HttpUtil._getResponseBody(entity);
                }
                catch (org.apache.http.ParseException e1) {
                    e1.printStackTrace();
                }
                catch (IOException e1) {
                    e1.printStackTrace();
                }
                // The connection manager is shut down right after the body is read, so nothing
                // below may touch the entity stream again.
                httpClient.getConnectionManager().shutdown();

                // A body that could not be read comes back as null here and ends the task as a
                // failure.
                if (apiResponse == null) {
                    Log.d("TESTE C", "api response vazia");
                    return null;
                }

                Log.d("TESTE---", apiResponse.toString());

                try {

                    GsonBuilder gsonBuilder = new GsonBuilder();
                    // The date pattern is for Gson's built-in Date handling; the registered
                    // serializer handles the Ocorrencia objects themselves.
                    gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    gsonBuilder.registerTypeAdapter(Ocorrencia.class, new OcorrenciaJsonSerializer());
                    Gson gson = gsonBuilder.create();

                    JsonElement jelem = gson.fromJson(apiResponse.toString(), JsonElement.class);

                    // Gson returns null for an empty body, which is treated as a successful page
                    // with no occurrences.
                    if(jelem == null) {
                        return mOcorrencias;
                    }

                    JsonObject rootObject = jelem.getAsJsonObject();
                    // If "meta" or any key read below is missing, the isJsonNull call throws. The
                    // generic catch then turns the whole page into a failure.
                    JsonObject cabecalho = rootObject.getAsJsonObject("meta");

                    //Trecho de codigo utilizado para setar um alerta caso a aplicacao esteja em manutencao
                    JsonElement cabecalho_item = cabecalho.get("manutencao");
                    String isManutencao = (!cabecalho_item.isJsonNull() ? cabecalho_item.getAsString() : "");
                    // Only the exact value "S" marks maintenance; the thrown exception stops
                    // parsing before any item is read.
                    if(isManutencao.equals("S")) {
                        throw new VigilanteServerException(VigilanteServerException.MAINTENANCE_EXCEPTION, isManutencao);
                    }

                    //Trecho de codigo utilizado checar se a versao atual do app nao esta desatualizada em relacao ao minimo requerido
                    cabecalho_item = cabecalho.get("versao_minima");
                    String versao_minima = (!cabecalho_item.isJsonNull() ? cabecalho_item.getAsString() : "");
                    // May throw VERSION_EXCEPTION, which is handled just like the maintenance
                    // case.
                    checkVersion(versao_minima);

                    cabecalho_item = cabecalho.get("total_count");
                    int total_count = (!cabecalho_item.isJsonNull() ? cabecalho_item.getAsInt() : 0);

                    // Returning here leaves mNextPageUri at "", so onPostExecute does not chain
                    // another task.
                    if(total_count <= 0) {
                        return mOcorrencias;
                    }

                    cabecalho_item = cabecalho.get("next");
                    mNextPageUri = (!cabecalho_item.isJsonNull() ? cabecalho_item.getAsString() : "");

                    cabecalho_item = cabecalho.get("offset");
                    mOffsetPages = (!cabecalho_item.isJsonNull() ? cabecalho_item.getAsInt() : 0);

                    cabecalho_item = cabecalho.get("limit");
                    mLimitPages = (!cabecalho_item.isJsonNull() ? cabecalho_item.getAsInt() : 0);

                    JsonArray ocorrencias = rootObject.getAsJsonArray("objects");

                    // Items are taken in server order, and the cutoff check below assumes newest
                    // come first.
                    for (JsonElement json_ocorrencia : ocorrencias) {
                        Ocorrencia ocorrencia = gson.fromJson(json_ocorrencia, Ocorrencia.class);

                        // Example: with a cutoff of 10:00 and items at 10:05, 10:01 and 10:00, the
                        // first two are added. The third stops the loop and sets
                        // mIsCanceledByDate, so later items and pages are skipped.
                        if(mDataHoraLimite != null && !ocorrencia.getDataDeCadastro().after(mDataHoraLimite)) { //para antes de chegar na ocorrencia anterior a data limite
                            mIsCanceledByDate = true;
                            break;
                        }

                        if(mDataHoraAtualizacao == null) { // pegar a data mais recente (para atualizar posteriormente)
                            // Cloned so that the later setTime calls do not change the
                            // occurrence's own registration date.
                            mDataHoraAtualizacao = (Date)ocorrencia.getDataDeCadastro().clone();
                        }
                        else if(mDataHoraAtualizacao.before(ocorrencia.getDataDeCadastro())){
                            mDataHoraAtualizacao.setTime(ocorrencia.getDataDeCadastro().getTime());
                        }

                        TipoDeOcorrencia tipo = ocorrencia.getTipoObject();

                        if(tipo.getIcone() != null) {
                            // Fetched here on the background thread; onPostExecute asks
                            // getBitmapIcon for the same prefixed URL and sets an icon only if
                            // that returns non-null.
                            tipo.setIconeImagem(mBitmapManager.fetchBitmapIcon("https://dev.server.example:443" + tipo.getIcone()));
                        }

                        Log.d("OCORRENCIA---", ocorrencia.getAddress());

                        mOcorrencias.add(ocorrencia);
                    }
                }
                catch (VigilanteServerException e) {
                    Log.e("VigilanteServerException", e.getMessage());
                    mException = e;
                    e.printStackTrace();
                    return null;
                }
                catch (Exception e) {
                    Log.e("ERRRRRROR!!", "erro ao criar ocorrencia do json");
                    e.printStackTrace();
                    return null;
                }
            }

        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        catch (ClientProtocolException e) {
            e.printStackTrace();
            return null;
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return mOcorrencias;
    }

    /**
     * Runs on the UI thread with the doInBackground result; null means failure and a list, even an
     * empty one, means success.
     */
    @Override
    protected void onPostExecute(List<Ocorrencia> result) {
        if(result == null) {
            Log.e("Sem ocorrencias!", "Falha de conexao ou outra excecao.");
            if(mException != null) {
                // Matches the exact class only, so a subclass of VigilanteServerException would
                // show no alert and no toast.
                if(mException.getClass().equals(VigilanteServerException.class)) {
                    int alert_tipo = 0, exception_tipo = ((VigilanteServerException)mException).getTipo();
                    // Exception types with no case keep alert_tipo at 0 when building the
                    // LockAppAlert.
                    switch(exception_tipo) { // tipo da excecao -> tipo do alerta
                        case VigilanteServerException.VERSION_EXCEPTION: alert_tipo = LockAppAlert.VERSION_ALERT; break;
                        case VigilanteServerException.MAINTENANCE_EXCEPTION: alert_tipo = LockAppAlert.MAINTENANCE_ALERT; break;
                    }

                    LockAppAlert alerta = new LockAppAlert(mActivity, alert_tipo);
                    alerta.show();
                }
            }
            else {
                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.error_ocorrencias_msg), Toast.LENGTH_SHORT).show();
            }

            mActivity.setProgressBarIndeterminateVisibility(false);
            // A failure ends the chain, so the update mutex is released here and no later page
            // runs.
            liberaMutex();
        }
        else {
            if (!result.isEmpty()) {
                Log.d("Conn OK!", "Conexao realizada com sucesso!");
                for(Ocorrencia ocorrencia : result) {
                    // Expects "latitude,longitude", for example "-23.5,-46.6" split into two
                    // parts. Entries with fewer parts or an empty half are skipped with no marker.
                    String[] geolocation = ocorrencia.getGeoLocationString().split(",");

                    if(geolocation.length >= 2 && !geolocation[0].equals("") && !geolocation[1].equals("")) {
                        double latitude = Double.valueOf(geolocation[0]);
                        double longitude = Double.valueOf(geolocation[1]);

                        MarkerOptions marker = new MarkerOptions().position(new LatLng(latitude, longitude))
                                .title(ocorrencia.getTipoObject().getNome())
                                .snippet(Long.toString(ocorrencia.getId()));

                        Bitmap resized_icon = mBitmapManager.getBitmapIcon("https://dev.server.example:443" + ocorrencia.getTipoObject().getIcone());

                        if(resized_icon != null) {
                            marker.icon(BitmapDescriptorFactory.fromBitmap(resized_icon));
                        }

                        // The key comes from MarkerUtil.getMarkerKey on the options, so the map
                        // entry lets a marker be traced back to its occurrence.
                        String marker_key = MarkerUtil.getMarkerKey(marker);
                        Log.d("cadastrando marker_key", marker_key);
                        mMarkerOcorrenciaMap.put(marker_key, ocorrencia);

                        mMapClusterManager.addItem(new CustomClusterMarker(marker));
                    }
                }
                // Clustering runs once, after all of this page's items are added.
                mMapClusterManager.cluster();
            }
            else {
                Log.d("Sem ocorrencias!", "Nao possui ocorrencias no local.");
            }

            // Chains only if a next URI exists, no item hit the cutoff, and offset plus limit is
            // below LIMIT_OCORRENCIAS_PAGINA. With a limit of 20 and a cap of 100, offset 0 gives
            // 20 and continues. Offset 80 gives 100 and stops.
            if(mNextPageUri != null && !mNextPageUri.equals("") && !mIsCanceledByDate && (mOffsetPages + mLimitPages) < VigilanteConfig.LIMIT_OCORRENCIAS_PAGINA) {
                // The new task uses the first constructor, so it starts with no newest date. The
                // progress indicator stays on and the mutex stays locked until the last page
                // finishes.
                ServerGetOcorrencia getOcorrencias = new ServerGetOcorrencia(mActivity, mMapClusterManager, mMarkerOcorrenciaMap);
                getOcorrencias.execute("https://dev.server.example:443" + mNextPageUri, mDataHoraLimiteString);
            }
            else {
                mActivity.setProgressBarIndeterminateVisibility(false);
                liberaMutex();
            }
        }
    }

    /**
     * If min_version contains a dot, it is compared with versionName; otherwise it is compared
     * with versionCode as text. The comparison itself is left to
     * VigilanteConfig.isVersaoDesatualizada.
     */
    private void checkVersion(String min_version) throws VigilanteServerException {
        if(min_version != null && !min_version.isEmpty()) {
            PackageInfo pInfo;
            try {
                pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);

                String current_version;

                if(min_version.contains(".")) {
                    current_version = pInfo.versionName;
                }
                else {
                    current_version = Integer.toString(pInfo.versionCode);
                }

                if(VigilanteConfig.isVersaoDesatualizada(current_version, min_version)) {
                    Log.d("CheckAppVersion LOG!", "Desatualizado!");
                    throw new VigilanteServerException(VigilanteServerException.VERSION_EXCEPTION, min_version);
                }
            }
            catch (PackageManager.NameNotFoundException e) {
                Log.e("CheckAppVersion ERROR!", "Falha ao pegar versao atual do app");
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes locked=false with a synchronous commit; this runs at both points where a chain of
     * page tasks ends.
     */
    private void liberaMutex() {
        SharedPreferences update_mutex = mActivity.getSharedPreferences("updateocorrenciamutex", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = update_mutex.edit();
        editor.putBoolean("locked", false);
        editor.commit();

        Log.d("Mutex liberado.", "ServerGetOcorrencia liberou o mutex de atualizacao");
    }

    /**
     * Fetches one user record from the given URI with a plain Gson (no date pattern). Any HTTP or
     * parse failure is logged and null is returned.
     */
    private Usuario getOcorrenciaUsuario(String uri) {

        Usuario usuario = null;

        try {
            HttpGet httpGet = new HttpGet(uri);
            HttpContext localContext = HttpUtil.getCSRFToken(httpGet, mActivity);
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpGet, localContext);

            if (response != null) {
                HttpEntity entity = response.getEntity();

                String apiResponse = null;
                try {
                    apiResponse = HttpUtil._getResponseBody(entity);
                }
                catch (org.apache.http.ParseException e1) {
                    e1.printStackTrace();
                }
                catch (IOException e1) {
                    e1.printStackTrace();
                }

                if (apiResponse != null) {
                    try {
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        Gson gson = gsonBuilder.create();

                        JsonElement jelem = gson.fromJson(apiResponse.toString(), JsonElement.class);
                        JsonObject rootObject = jelem.getAsJsonObject();

                        usuario = gson.fromJson(rootObject, Usuario.class);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        catch (ClientProtocolException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return usuario;
    }

    /**
     * Same flow as getOcorrenciaUsuario but deserializes a TipoDeOcorrencia, again returning null
     * on any failure.
     */
    private TipoDeOcorrencia getOcorrenciaTipo(String uri) {

        TipoDeOcorrencia tipo = null;

        try {
            HttpGet httpGet = new HttpGet(uri);
            HttpContext localContext = HttpUtil.getCSRFToken(httpGet, mActivity);
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(httpGet, localContext);

            if (response != null) {
                HttpEntity entity = response.getEntity();

                String apiResponse = null;
                try {
                    apiResponse = HttpUtil._getResponseBody(entity);
                }
                catch (org.apache.http.ParseException e1) {
                    e1.printStackTrace();
                }
                catch (IOException e1) {
                    e1.printStackTrace();
                }

                if (apiResponse != null) {
                    try {
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        Gson gson = gsonBuilder.create();

                        JsonElement jelem = gson.fromJson(apiResponse.toString(), JsonElement.class);
                        JsonObject rootObject = jelem.getAsJsonObject();

                        tipo = gson.fromJson(rootObject, TipoDeOcorrencia.class);

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        catch (ClientProtocolException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return tipo;
    }

}
