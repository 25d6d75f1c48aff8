/*
 * Fetches the logged-in user from the URL given as the only execute argument, takes the first
 * element of "objects" and maps it to Usuario. On success, onPostExecute stores the username, id
 * and resource URI in the "userloginprefs" preferences. It then starts ServerGetTiposOcorrencia
 * for that username. Any failure gives a null result and a toast.
 */
package com.veltaren.vigilante.webservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veltaren.vigilante.model.Usuario;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class ServerGetInfoUsuarioLogado extends AsyncTask<String, Usuario, Usuario>
{
	private Context mContext;
	
	public ServerGetInfoUsuarioLogado(Context context)
    {
        mContext = context;
    }
	
    @Override
    protected Usuario doInBackground(String... params)
    {
        // With no URL the task returns null, and onPostExecute shows the error toast.
        if (params.length > 0)
        {
        	String uri = params[0];
        	String apiResponse = null;
            HttpEntity entity;
			try 
			{
				HttpGet httpGet = new HttpGet(uri);
	
				HttpContext localContext = HttpUtil.getCSRFToken(httpGet, mContext);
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
		        	// The connection is shut down once the body has been read, whether or not the
		        	// read succeeded.
		        	httpClient.getConnectionManager().shutdown();
		        	
		        	if (apiResponse != null)
		        	{
		        		try 
		        		{                                  
		        			GsonBuilder gsonBuilder = new GsonBuilder();
		        			Gson gson = gsonBuilder.create();
		        			JsonElement jelem = gson.fromJson(apiResponse.toString(), JsonElement.class);										
			        		JsonObject rootObject = jelem.getAsJsonObject();
			        		
			        		// buscar 1 usuario, sempre vem 1 objeto no array, o usuario logado
			        		rootObject.getAsJsonObject("meta");
			        		JsonArray usuario_array = rootObject.getAsJsonArray("objects");
		                	// An empty array makes get(0) throw, and the catch below turns that
		                	// into a null result.
		                	JsonElement json_usuario = usuario_array.get(0);
		                	if (json_usuario == null)
		                	{
		                		return null;
		                	}	                					
		                	Usuario usuario = gson.fromJson(json_usuario, Usuario.class);
		        			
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
        }
        
        return null;
    }
    
    @Override
    protected void onPostExecute(Usuario result) 
    {
		if (result != null) {
			
    		// armazena dados do usuario localmente
			final String login_prefs_file = "userloginprefs";
			// Written on the UI thread; commit stores all three values before the follow-up
			// request starts.
			SharedPreferences login_prefs = mContext.getSharedPreferences(login_prefs_file, Context.MODE_PRIVATE);
	
			final String login_prefs_username = "username";
			final String login_prefs_id = "user_id";
			final String login_prefs_uri = "user_uri";
			SharedPreferences.Editor editor = login_prefs.edit();
			editor.putString(login_prefs_username, result.getUsername());
			editor.putString(login_prefs_id, result.getId());
			editor.putString(login_prefs_uri, result.getResourceUri());
			editor.commit();
			
			Log.d("Conn OK!", "Dados do usuario cadastrados com sucesso!");
			
			// como tenho o username do usuario, chamar ServerGetTiposOcorrencia para buscar
			// os tipos de ocorrencia do usuario
			fetchTiposOcorrencia(result.getUsername());
		}
		else {
			Log.d("Conn FAILED!", "Conexao falhou!");
			
			String msg_error = "Não foi possível carregar os dados do usuario.";
			Toast.makeText(mContext, msg_error, Toast.LENGTH_SHORT).show();
		}
    }
    
    private void fetchTiposOcorrencia(String username)
    {
    	// Uri.encode makes the username safe for the query string, so "ana maria" becomes
    	// "ana%20maria".
    	String uri = "tipo/?usuario__username=" + Uri.encode(username) + "&format=json";
    	new ServerGetTiposOcorrencia(mContext).execute("https://api.server.example:443/api/v1/" + uri);
    }
}
