/*
 * Fetches the list of occurrence types from the API on a background thread, turns each JSON object
 * into a TipoDeOcorrencia and caches the result in SharedPreferences on the UI thread.
 * doInBackground fills mTipos and mTiposJson. If the response has an empty objects array,
 * getTiposDefault repeats the request against a fixed URL and fills the same two fields.
 * onPostExecute writes a uri-to-name map and the raw JSON array to two preference files and, when
 * an adapter was given, rebuilds the spinner from the stored JSON. Results live in instance
 * fields, and an AsyncTask instance executes only once.
 */
package com.veltaren.vigilante.webservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veltaren.vigilante.component.SpinnerAdapterPlus;
import com.veltaren.vigilante.model.TipoDeOcorrencia;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class ServerGetTiposOcorrencia extends AsyncTask<String, List<TipoDeOcorrencia>, List<TipoDeOcorrencia>>{

	/**
	 * Raw JSON text of the last parsed objects array. It stays empty when nothing was parsed, and
	 * fillAdapter parses it again to build the spinner.
	 */
	private String mTiposJson = "";
	private Context mContext = null;
	private SpinnerAdapterPlus mSpinnerAdapter = null;
	/**
	 * Resource URIs kept index-aligned with the spinner entries, so spinner position n maps to
	 * element n here. It must be non-null whenever an adapter is supplied, because fillAdapter
	 * clears it.
	 */
	private ArrayList<String> mTiposUri = null;
	/**
	 * Collects the parsed types and is also the value handed to onPostExecute, where an empty list
	 * counts as failure.
	 */
	private List<TipoDeOcorrencia> mTipos = new ArrayList<TipoDeOcorrencia>();

	/**
	 * Cache-only variant: with no adapter, onPostExecute stores the preferences and skips the
	 * spinner.
	 */
	public ServerGetTiposOcorrencia(Context p_context) {
		this.mContext = p_context;
		this.mSpinnerAdapter = null;
		this.mTiposUri = null;
	}

	public ServerGetTiposOcorrencia(Context p_context,
			SpinnerAdapterPlus opcoes,
			ArrayList<String> opcoes_uri) {
		this.mContext = p_context;
		this.mSpinnerAdapter = opcoes;
		this.mTiposUri = opcoes_uri;
	}

	@Override
	protected List<TipoDeOcorrencia> doInBackground(String... params) {
		if (params.length > 0) {
			String uri = params[0];
		 	try {
		 		HttpGet httpGet = new HttpGet(uri);
		 		// The HttpContext from HttpUtil.getCSRFToken is passed to execute below, so the
		 		// request runs with it.
		 		HttpContext localContext = HttpUtil.getCSRFToken(httpGet, mContext); 

				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpGet, localContext);
				if (response != null) {
					HttpEntity entity = response.getEntity();
					Log.d("TESTE---ServerGetTipos", "A " + response.getStatusLine().toString());
					String apiResponse = null;
					
					try {
						apiResponse = HttpUtil._getResponseBody(entity);
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The body is read before the connection manager shuts down, because the
					// entity's stream depends on the open connection.
					httpClient.getConnectionManager().shutdown();
					
					if (apiResponse != null) {
						Log.d("TESTE---", apiResponse.toString());
						try {
							 
							GsonBuilder gsonb = new GsonBuilder();
							Gson gson = gsonb.create();
							 
							JsonElement jelem = gson.fromJson(apiResponse.toString(), JsonElement.class);
							
							JsonObject jobject = jelem.getAsJsonObject();
							
							jobject.getAsJsonObject("meta");
							
							JsonArray jarray = jobject.getAsJsonArray("objects");

							// The fallback asks for types whose usuario is null and fills mTipos
							// and mTiposJson itself. It catches its own errors, so a failed
							// fallback just leaves mTipos empty.
							if (jarray.size() < 1) { // erro no request de tipos
								String root_uri = "https://api.server.example:443/api/v1/tipo/";
								getTiposDefault(root_uri + "?usuario__isnull=true&format=json");
							}
							else {
								mTiposJson = jarray.toString();
								
								Iterator<JsonElement> it = jarray.iterator();
								JsonElement json_tipo;
								TipoDeOcorrencia tipo;
								while(it.hasNext()) {
									json_tipo = it.next();
									// Each array element becomes one TipoDeOcorrencia through
									// Gson's default field mapping.
									tipo = gson.fromJson(json_tipo, TipoDeOcorrencia.class);
									Log.d("Tipo---Capturando", tipo.getNome());
									mTipos.add(tipo);
								}
							}                           
							  
						} 
						catch (Exception e) {
							Log.e("ERRRRRROR!!", "erro ao criar tipo do json");
							e.printStackTrace();
							// Clearing drops any types added before the failure, so onPostExecute
							// sees an empty list and skips caching instead of storing a partial
							// set.
							mTipos.clear();
							}
						} else {
						Log.d("TESTE C", "api response vazia");
					}
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return mTipos;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return mTipos;
			} catch (IOException e) {
				e.printStackTrace();
				return mTipos;
			} 
			catch (Exception e) {
				e.printStackTrace();
				return mTipos;
			}
		}

		return mTipos;
	}

	@Override
	protected void onPostExecute(List<TipoDeOcorrencia> result) {
		// An empty result leaves both preference files untouched, so previously cached types stay
		// available.
		if (!result.isEmpty()) {
			Log.d("Conn OK!", "Conexao realizada com sucesso!");


			//Salvando os tipos de ocorrencia nas preferences
			SharedPreferences tipos_prefs = mContext.getSharedPreferences
					("userocorrenciatiposprefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = tipos_prefs.edit();
			// Cleared first so types gone from the server do not linger. Keys are resource URIs
			// and values are names, and a repeated URI keeps the last name written.
			editor.clear();
			for (TipoDeOcorrencia tipo: result) {
				editor.putString(tipo.getResourceUri(), tipo.getNome());
			}
			editor.commit();
			
			//Salvando o JSON com os Tipos de Ocorrencia nas preferences
			SharedPreferences tipos_json_prefs = mContext.getSharedPreferences(
					"tiposocorrenciajson", Context.MODE_PRIVATE);
			SharedPreferences.Editor editorJson = tipos_json_prefs.edit();
			editorJson.clear();
			editorJson.putString("tiposocorrenciajson", mTiposJson);
			editorJson.commit();
			
			// The spinner is rebuilt only after the cache is written, and it is built from
			// mTiposJson rather than from result.
			if (mSpinnerAdapter != null) {
				fillAdapter();
			}
		}
		else {
			Log.d("Conn FAILED!", "Conexao falhou!");
		}
	}

	/**
	 * Runs on the UI thread from onPostExecute. Only entries whose level is "0" go into the
	 * spinner, preceded by one prompt entry paired with an empty URI. For levels 0, 1, 0 with
	 * names A, B, C, the adapter gets the prompt, A and C, and mTiposUri gets "", A's uri and C's
	 * uri.
	 */
	private void fillAdapter() {
		JsonParser parser = new JsonParser();
		JsonElement element = parser.parse(mTiposJson);
		if (element.isJsonArray()) {

			JsonArray datasets = element.getAsJsonArray();
			Log.d("ServerGetTiposOcorrencia -> datasets", datasets.toString());

			// Usandos as categorias de numero 0 para preencher o spinner
			String categoria = "0";
			ArrayList<String> tipo = new ArrayList<String>();
			mSpinnerAdapter.clear();
			mTiposUri.clear();
			JsonObject dataset;
			for (int i=0; i < datasets.size(); i++) {
				dataset = datasets.get(i).getAsJsonObject();

				if (dataset.get("level").getAsString().equals(categoria)) {
					// tipo counts the level-0 entries added so far, so the prompt is added once,
					// and only when at least one level-0 entry exists.
					if (tipo.size() == 0){
						mSpinnerAdapter.add("Selecione a Categoria");
						mTiposUri.add("");
					}
					mSpinnerAdapter.add(dataset.get("nome").getAsString());
					mTiposUri.add(dataset.get("resource_uri").getAsString());
					tipo.add(dataset.get("nome").getAsString());
					Log.d("Adicionado ao spinner nv.0", dataset.get("nome").getAsString());
				}
				Log.d(dataset.get("nome").getAsString(), dataset.get("resource_uri").getAsString());
			}
			mSpinnerAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Same request-and-parse path as doInBackground but without the empty-array check. It runs on
	 * the background thread and clears mTipos on a parse error.
	 */
	private void getTiposDefault(String p_url) {
		try {
	 		HttpGet httpGet = new HttpGet(p_url);

	 		HttpContext localContext = HttpUtil.getCSRFToken(httpGet, mContext); 

			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(httpGet, localContext);
			if (response != null) {
				HttpEntity entity = response.getEntity();
				String apiResponse = null;
				
				try {
					apiResponse = HttpUtil._getResponseBody(entity);
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				httpClient.getConnectionManager().shutdown();
				
				if (apiResponse != null) {
					try {
						 
						GsonBuilder gsonb = new GsonBuilder();
						Gson gson = gsonb.create();
						 
						JsonElement jelem = gson.fromJson(apiResponse.toString(), JsonElement.class);
						
						JsonObject jobject = jelem.getAsJsonObject();
						
						jobject.getAsJsonObject("meta");
						
						JsonArray jarray = jobject.getAsJsonArray("objects");
						mTiposJson = jarray.toString();
						
						Iterator<JsonElement> it = jarray.iterator();
						JsonElement json_tipo;
						TipoDeOcorrencia tipo;
						while(it.hasNext()) {
							json_tipo = it.next();
							tipo = gson.fromJson(json_tipo, TipoDeOcorrencia.class);
							Log.d("Tipo---Capturando", tipo.getNome());
							mTipos.add(tipo);
						}
					} 
					catch (Exception e) {
						Log.e("ERRRRRROR!!", "erro ao criar tipo (default) do json");
						e.printStackTrace();
						mTipos.clear();
						}
					}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
