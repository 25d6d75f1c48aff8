/*
 * Loads a page of occurrence records from the web service in the background and puts them into the
 * shared feed. The constructor runs on the UI thread and hides the refresh item. doInBackground
 * reads a mode plus a city or URL, sends a GET request and checks the "meta" header for
 * maintenance and minimum version. It then parses the "objects" array into mOcorrencias and keeps
 * the paging values in fields. onPostExecute reads those fields to replace or extend the static
 * FeedContent lists, scroll the list and show the refresh item again. It then clears the "locked"
 * preference flag.
 */
package com.veltaren.vigilante.webservice;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Menu;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veltaren.vigilante.FeedAdapter;
import com.veltaren.vigilante.R;
import com.veltaren.vigilante.exceptions.VigilanteServerException;
import com.veltaren.vigilante.feed.FeedContent;
import com.veltaren.vigilante.model.Ocorrencia;
import com.veltaren.vigilante.model.OcorrenciaJsonSerializer;
import com.veltaren.vigilante.model.TipoDeOcorrencia;
import com.veltaren.vigilante.model.Usuario;
import com.veltaren.vigilante.util.BitmapManager;
import com.veltaren.vigilante.util.LockAppAlert;
import com.veltaren.vigilante.util.VigilanteConfig;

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

/**
 * The first execute argument is a mode, and the second is a city or a URL depending on that mode;
 * a null result means failure and an empty list means no records were found.
 */
public class ServerGetFeed extends AsyncTask<String, List<Ocorrencia>, List<Ocorrencia>>
{
	// definicoes dos modos do metodo execute(). determinam o que popular
	public static final String MODE_NORMAL = "normal";
	/**
	 * APPEND and URL_APPEND keep the items already in FeedContent, while NORMAL and URL clear them
	 * first; the two URL modes expect a complete request URL as the second argument.
	 */
	public static final String MODE_APPEND = "append";
	public static final String MODE_URL = "url";
	public static final String MODE_URL_APPEND = "url_append";
	/**
	 * Written in doInBackground and read later in onPostExecute, where it decides whether the feed
	 * is cleared.
	 */
	private String mModo = "";
	/**
	 * Collects the parsed records and is returned as the result; it stays empty when total_count
	 * is 0 or the response could not be read.
	 */
	private List<Ocorrencia> mOcorrencias = new ArrayList<Ocorrencia>();
	private Activity mActivity;
	private ListView mListView;
	private FeedAdapter mAdapter;
	/**
	 * Set only in non-URL modes; used both to filter the request URL and to name the city in toast
	 * messages.
	 */
	private String mCidade = "";
	private Menu mMenu;
	/**
	 * Taken from meta "next" and copied to FeedContent.NEXT_PAGE_URI only when at least one record
	 * arrives.
	 */
	private String mNextPageUri = "";
	/**
	 * Any value other than 0 marks a later page, so onPostExecute scrolls down by one row instead
	 * of jumping to the top.
	 */
	private int mOffsetPages = 0;
	private int mLimitPages = 0;
	/**
	 * Set only for a VigilanteServerException, so that onPostExecute can show a blocking alert
	 * instead of the generic error toast.
	 */
	private Exception mException = null;
	
	// construtor
	public ServerGetFeed(Activity activity, ListView listView, FeedAdapter adapter, Menu menu_activity)
	{
	    // Must run on the UI thread, because it changes the menu and the progress indicator that
	    // onPostExecute later restores.
	    mActivity = activity;
	    mListView = listView;
	    mAdapter = adapter;
	    mMenu = menu_activity;
	    
	    // esconder botao "atualizar" da tela de feed se foi passado parametro
	    if (mMenu != null)
	    {
	    	// The item stays hidden until one of the two branches of onPostExecute makes it
	    	// visible again.
	    	mMenu.findItem(R.id.action_refresh).setVisible(false);
	    }
	    
	    // mostrar loading da tela de feed
	    mActivity.setProgressBarIndeterminateVisibility(true);
	}
	
    @Override
    protected List<Ocorrencia> doInBackground(String... params)
    {
        // With no arguments the task returns null, which leads to the generic error toast.
        if (params.length > 0)
 	   	{   		 	   		                                	         
	        mModo = params[0];
	        
	        String uri = "";
	        // For example, execute(MODE_NORMAL, "Campinas") sets mCidade, while execute(MODE_URL,
	        // nextUri) uses nextUri as the request address.
	        if (params.length > 1)
	        {
	        	if (mModo.equals(MODE_URL) || mModo.equals(MODE_URL_APPEND))
		        {
	        		uri = params[1];
		        }
	        	else
	        	{
		        	mCidade = params[1];
	        	}
	        }
	        else
	        {
	        	// erro caso a url nao tenha sido passada como parametro
	        	if (mModo.equals(MODE_URL) || mModo.equals(MODE_URL_APPEND))
	        	{
	        		// mException stays null here, so the user sees the generic error toast.
	        		Log.e("ServerGetFeed error!", "faltou passar a url como parametro do execute no modo URL");
	        		
	        		return null;
	        	}
	        }
                	        
            try 
            {
            	// montar url
            	if (uri.isEmpty())
            	{
            		// Only the non-URL modes reach this with an empty uri, so the address is built
            		// from mCidade.
            		uri = getUrl();
            	}
            	
                HttpGet httpGet = new HttpGet(uri);

                HttpContext localContext = HttpUtil.getCSRFToken(httpGet, mActivity);
                
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse response = httpClient.execute(httpGet, localContext);

                if (response != null)
                {
                	HttpEntity entity = response.getEntity();  
                	String apiResponse = null;
                	try
                	{
                		apiResponse = HttpUtil._getResponseBody(entity);
                	}
                	catch (ParseException e)
                	{
                		e.printStackTrace();
                	}
                	catch (IOException e)
                	{
                		e.printStackTrace();
                	}
                	// The connection is shut down only after the body has been read.
                	httpClient.getConnectionManager().shutdown();

                	if (apiResponse != null)
                	{
                		try 
                		{                                  
                			// Gson com deserializador customizado para ocorrencia
                			GsonBuilder gsonBuilder = new GsonBuilder();
                			// The date format applies to the date fields that Gson fills on
                			// Ocorrencia; each record goes through the registered
                			// OcorrenciaJsonSerializer.
                			gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                			gsonBuilder.registerTypeAdapter(Ocorrencia.class, new OcorrenciaJsonSerializer());
                			Gson gson = gsonBuilder.create();
                			JsonElement jelem = gson.fromJson(apiResponse.toString(), JsonElement.class);
                			
                			// Gson returns null for an empty body, which gives an empty list and
                			// the "Sem ocorrências" toast.
                			if (jelem == null)
                			{
                				return mOcorrencias;
                			}
                			
                			JsonObject rootObject = jelem.getAsJsonObject();
                			
                			// verificar se é tempo de manutencao
                			JsonObject cabecalho = rootObject.getAsJsonObject("meta");
                			JsonElement cabecalho_item = cabecalho.get("manutencao");
                			// When a meta value is JSON null it falls back to a default: an empty
                			// string for text and 0 for numbers.
                			String isManutencao = !cabecalho_item.isJsonNull() ? cabecalho_item.getAsString() : "";
                			// Only the exact value "S" means maintenance; the exception is caught
                			// below, kept in mException, and leads to a maintenance alert.
                			if (isManutencao.equals("S"))
                			{
                				// tipo 2: em manutencao
                				throw new VigilanteServerException(VigilanteServerException.MAINTENANCE_EXCEPTION, isManutencao);
                			}
                			
                			// checar versao do app
                			cabecalho_item = cabecalho.get("versao_minima");
                			String versao_minima = !cabecalho_item.isJsonNull() ? cabecalho_item.getAsString() : "";
                			// Throws VERSION_EXCEPTION when the app is older than required, and
                			// this takes the same path as maintenance.
                			checkVersion(versao_minima);
                			
            			    // parse do retorno do webservice
                			cabecalho_item = cabecalho.get("total_count");
                			// With a count of 0 the method returns the empty list without reading
                			// the paging values.
                			int total_count = !cabecalho_item.isJsonNull() ? cabecalho_item.getAsInt() : 0;
                			if (total_count > 0)
                			{
                				cabecalho_item = cabecalho.get("next");
                				mNextPageUri = !cabecalho_item.isJsonNull() ? cabecalho_item.getAsString() : "";
                				Log.d("## SERVER GET FEED! cabecalho - next:", mNextPageUri);
                				cabecalho_item = cabecalho.get("offset");
                				// For example, offset 20 means a later page, and onPostExecute
                				// then scrolls by one row.
                				mOffsetPages = !cabecalho_item.isJsonNull() ? cabecalho_item.getAsInt() : 0;
                				cabecalho_item = cabecalho.get("limit");
                				mLimitPages = !cabecalho_item.isJsonNull() ? cabecalho_item.getAsInt() : 0;
                				
                				JsonArray ocorrencias_array = rootObject.getAsJsonArray("objects");
                				Iterator<JsonElement> iterator = ocorrencias_array.iterator();

                				while (iterator.hasNext()) 
                				{
                					JsonElement json_ocorrencia = iterator.next();
                					Ocorrencia ocorrencia = gson.fromJson(json_ocorrencia, Ocorrencia.class);
                					
                					// buscar icone do tipo
                            		TipoDeOcorrencia tipo = ocorrencia.getTipoObject();
                            		if (tipo.getIcone() != null)
                            		{
                            			// The icon path is relative, so the server host is added
                            			// in front, and the bitmap is fetched here on the
                            			// background thread.
                            			tipo.setIconeImagem(BitmapManager.getBitmapManager().fetchBitmapIcon("https://api.server.example:443" + tipo.getIcone()));
                            		}
                            		
                            		// Records are added in the order of the server array.
                            		mOcorrencias.add(ocorrencia);
                				}
                			}
                			else
                			{
                				return mOcorrencias;
                			}
                		}
                		catch (VigilanteServerException e)
                		{
                			// This catch must come before the general Exception catch; it is the
                			// only place that sets mException.
                			Log.e("VigilanteServerException", e.getMessage());
                			mException = e;
                			
                			e.printStackTrace();
                			
                			return null;
                		}
                		catch (Exception e)
                		{
                			// Any other parsing failure returns null without setting mException,
                			// which leads to the generic toast.
                			Log.e("ERRRRRROR!!", "erro ao criar ocorrencia do json");
                			e.printStackTrace();
                			return null;
                		}
                	}
                	else
                	{
                		// The body could not be read, so the task fails without a specific cause.
                		Log.d("TESTE C", "api response vazia");
                		return null;
                	}
                }
            }
            catch (UnsupportedEncodingException e) 
            {
                // Each transport or request error returns null and leads to the generic error
                // toast.
                e.printStackTrace();
                return null;
            } 
            catch (ClientProtocolException e) 
            {
                e.printStackTrace();
                return null;
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
                return null;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            	return null;
            }
 	   	}
        else
        {
        	// falta parametros
        	return null;
        }        
        
        // Also reached when execute returned a null response, which yields an empty list and the
        // "no records" toast.
        return mOcorrencias;
    }
    
    @Override
    protected void onPostExecute(List<Ocorrencia> result) 
    {
		// A null result means failure, and the progress indicator is hidden before any alert is
		// shown.
		if (result == null)
		{
			// esconder loading da tela de feed
			mActivity.setProgressBarIndeterminateVisibility(false);
			
			// falha
			if (mException != null)
			{
				// The class is compared exactly, so a subclass of VigilanteServerException would
				// show no alert.
				if (mException.getClass().equals(VigilanteServerException.class))
				{
					// webservice deu erro especial, verifica o tipo
					int tipo = ((VigilanteServerException) mException).getTipo();
					
					// For any other tipo value, 0 is passed to LockAppAlert unchanged.
					int alert_tipo = 0;
					switch (tipo)
					{
						// versao desatualizada
						case VigilanteServerException.VERSION_EXCEPTION:
						{
							alert_tipo = LockAppAlert.VERSION_ALERT;
							break;
						}
						// em manutencao
						case VigilanteServerException.MAINTENANCE_EXCEPTION:
						{
							alert_tipo = LockAppAlert.MAINTENANCE_ALERT;
							break;
						}
					}
					
					LockAppAlert alerta = new LockAppAlert(mActivity, alert_tipo);
					alerta.show();
				}
			}
			else
			{
				// mensagem de erro generica
				String msg_error = "Erro. Não foi possível carregar as ocorrências";
				// For example, with mCidade "Campinas" the message ends in " de Campinas.", and
				// with no city it ends in just ".".
				msg_error += !mCidade.isEmpty() ? (" de " + mCidade + ".") : ".";
				
				Log.d("Conn FAILED!", "Conexao falhou!");
				
				Toast.makeText(mActivity, msg_error, Toast.LENGTH_SHORT).show();
			}
			
			// mostrar botao "atualizar"
		    if (mMenu != null)
		    {
		    	mMenu.findItem(R.id.action_refresh).setVisible(true);
		    }		
		    
		    // liberar mutex
			liberaMutex();
		}
		else
		{
			// When the list is empty, NEXT_PAGE_URI keeps its previous value.
			if (!result.isEmpty())
			{
				// salvar valores para consultas futuras ao webservice
				FeedContent.NEXT_PAGE_URI = mNextPageUri;
				
				// limpar feed se for modo nao-append. Feito somente aqui, depois que as novas ocorrencias
				// chegaram, para o feed nao ficar em branco durante a consulta ao webservice.
				if (!mModo.equals(MODE_APPEND) && !mModo.equals(MODE_URL_APPEND))
				{
					// The list and the map are cleared together before addItem fills them again.
					FeedContent.ITEMS.clear();
					FeedContent.ITEM_MAP.clear();
				}
				
				// adicionar os novos feeds ao adapter!
				Iterator<Ocorrencia> iterator = result.iterator();
				while (iterator.hasNext()) 
				{
					Ocorrencia ocorrencia = iterator.next();
					FeedContent.addItem(new FeedContent.FeedItem(ocorrencia));
				}
				// The adapter is notified once, after all items are added, rather than once per
				// item.
				mAdapter.notifyDataSetChanged();
				
				// esconder loading da tela de feed
				mActivity.setProgressBarIndeterminateVisibility(false);
				
				// auto-scroll 1 posicao para baixo se nao for a primeira pagina
				if (mOffsetPages != 0)
				{
					// Offset 0 means the first page, which is why the else branch goes back to the
					// top.
					mListView.smoothScrollByOffset(1);
				}
				else
				{
					// ou para o topo, se for a primeira pagina
					mListView.smoothScrollToPosition(0);
				}
			}
			else
			{
				// esconder loading da tela de feed
				mActivity.setProgressBarIndeterminateVisibility(false);

				Log.d("ServerGetFeed SEM OCORRENCIAS!", "Cidade sem ocorrencias, ou nao foram encontradas.");
				
				// mostrar alerta, nenhuma ocorrencia encontrada
				String msg_no_results = "Sem ocorrências";
				// For example, this gives "Sem ocorrências em Campinas." or, with no city, "Sem
				// ocorrências no local.".
				msg_no_results += !mCidade.isEmpty() ? (" em " + mCidade + ".") : " no local.";
				
				Toast.makeText(mActivity, msg_no_results, Toast.LENGTH_SHORT).show();
			}
			
			// mostrar botao "atualizar"
		    if (mMenu != null)
		    {
		    	mMenu.findItem(R.id.action_refresh).setVisible(true);
		    }
		    
		    // liberar mutex
			liberaMutex();
		}
    }
    
    /**
     * Builds the list URL, with a city filter added when mCidade is set. Only spaces are escaped,
     * so "Rio de Janeiro" becomes "?cidade__iexact=Rio%20de%20Janeiro&format=json" and any other
     * characters are sent unchanged.
     */
    private String getUrl()
    {
		String uri;
		
		if (!mCidade.isEmpty())
		{
			// substitui espacos na url por %20
			String cidade = mCidade.replaceAll(" ", "%20");

			String filter = "?cidade__iexact=" + cidade + "&format=json";
			uri = "https://api.server.example:443/api/v1/ocorrencia/" + filter;
		}
		else
		{
	        uri = "https://api.server.example:443/api/v1/ocorrencia/?format=json";
		}
		
		return uri;
    }
    
    /**
     * Sets "locked" to false in the "updatefeedmutex" preferences. It is called at the end of both
     * branches of onPostExecute, and commit writes the value before this method returns.
     */
    private void liberaMutex()
    {
		// destrava feed
		final String update_mutex_file = "updatefeedmutex";
		SharedPreferences update_mutex = mActivity.getSharedPreferences(update_mutex_file, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = update_mutex.edit();
		editor.putBoolean("locked", false);
		editor.commit();
		Log.d("Mutex liberado.", "ServerGetFeed liberou o mutex de atualizacao");
    }
    
    /**
     * The format of min_version decides what it is compared with: "1.2.0" is checked against
     * versionName and "15" against versionCode. An empty or null value skips the check, and if the
     * package lookup fails the feed carries on.
     */
    private void checkVersion(String min_version) throws VigilanteServerException
    {
		if (min_version != null && !min_version.isEmpty())
		{
			try
			{
				PackageInfo pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
				String current_version;
				
				if (min_version.contains("."))
				{
					// versao x.y.z
					current_version = pInfo.versionName;
				}
				else
				{
					// versao inteiro
					current_version = Integer.toString(pInfo.versionCode);
				}
				
				if (VigilanteConfig.isVersaoDesatualizada(current_version, min_version))
				{
					// desatualizado
					Log.d("CheckAppVersion LOG!", "Desatualizado!");
					
					// tipo 1: versao desatualizada
					throw new VigilanteServerException(VigilanteServerException.VERSION_EXCEPTION, min_version);
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// erro ao pegar versao atual
				Log.e("CheckAppVersion ERROR!", "Falha ao pegar versao atual do app");
				e.printStackTrace();
			}
		}
    }
    
	/**
	 * Sends a GET request to uri and maps the root JSON object to a Usuario. It returns null on
	 * any network or parsing error, including an empty body, where jelem is null.
	 */
	private Usuario getOcorrenciaUsuario(String uri)
	{
		String apiResponse = null;
		HttpEntity entity;
		try
		{
			HttpGet httpGet = new HttpGet(uri);
			HttpContext localContext = HttpUtil.getCSRFToken(httpGet, mActivity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(httpGet, localContext);
			
			if (response != null)
			{
				entity = response.getEntity();
				
	        	try
	        	{
					apiResponse = HttpUtil._getResponseBody(entity);
				}
	        	catch (ParseException e)
	        	{
					e.printStackTrace();
				}
	        	catch (IOException e)
	        	{
					e.printStackTrace();
				}
	        	
	        	if (apiResponse != null)
	        	{
	        		try 
	        		{                                  
	        			GsonBuilder gsonBuilder = new GsonBuilder();
	        			Gson gson = gsonBuilder.create();
	        			JsonElement jelem = gson.fromJson(apiResponse.toString(), JsonElement.class);										
		        		JsonObject rootObject = jelem.getAsJsonObject();
		        		Usuario usuario = gson.fromJson(rootObject, Usuario.class);
		        		
		        		return usuario;
	        		}
	        		catch (Exception e)
	        		{
	        			e.printStackTrace();
	        		}
	        	}
			}
		}
        catch (UnsupportedEncodingException e) 
        {
            e.printStackTrace();
        } 
        catch (ClientProtocolException e) 
        {
            e.printStackTrace();
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
		catch (Exception e)
		{
			e.printStackTrace();
		} 
		
		return null;
	}
	
	/**
	 * Works like getOcorrenciaUsuario but maps the root JSON object to a TipoDeOcorrencia,
	 * returning null on any failure.
	 */
	private TipoDeOcorrencia getOcorrenciaTipo(String uri)
	{
		String apiResponse = null;
		HttpEntity entity;
		try
		{
			HttpGet httpGet = new HttpGet(uri);
			HttpContext localContext = HttpUtil.getCSRFToken(httpGet, mActivity);
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(httpGet, localContext);
			
			if (response != null)
			{
				entity = response.getEntity();
				
	        	try
	        	{
					apiResponse = HttpUtil._getResponseBody(entity);
				}
	        	catch (ParseException e)
	        	{
					e.printStackTrace();
				}
	        	catch (IOException e)
	        	{
					e.printStackTrace();
				}
	        	
	        	if (apiResponse != null)
	        	{
	        		try 
	        		{                                  
	        			GsonBuilder gsonBuilder = new GsonBuilder();
	        			Gson gson = gsonBuilder.create();
	        			JsonElement jelem = gson.fromJson(apiResponse.toString(), JsonElement.class);										
		        		JsonObject rootObject = jelem.getAsJsonObject();
		        		return gson.fromJson(rootObject, TipoDeOcorrencia.class);
	        		}
	        		catch (Exception e)
	        		{
	        			e.printStackTrace();
	        		}
	        	}
			}
		}
        catch (UnsupportedEncodingException e) 
        {
            e.printStackTrace();
        } 
        catch (ClientProtocolException e) 
        {
            e.printStackTrace();
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        }
		catch (Exception e)
		{
			e.printStackTrace();
		} 
		
		return null;
	}
}
