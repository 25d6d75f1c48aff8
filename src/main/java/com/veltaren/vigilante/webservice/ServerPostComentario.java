/*
 * Sends a comment, or a euvi, apoioOcorrencia, resolvidosocial or falsaOcorrencia mark, for an
 * occurrence to the API and reports the outcome with a toast. execute takes up to four strings:
 * resource type, content, object id and an anonymous flag. doInBackground builds the URL from the
 * type and ServerPostMode, getComentarioJson builds the body, and postComentario sends it and
 * returns the HTTP status. onPostExecute maps that status, or a local code (-1 for cancellation or
 * errors, 0 for no response, 400 for a missing id or no body), to a message and toasts only
 * non-2xx results. The activity's indeterminate progress indicator is turned on in the constructor
 * and off in onPostExecute or onCancelled.
 */
package com.veltaren.vigilante.webservice;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.veltaren.vigilante.model.Comentario;
import com.veltaren.vigilante.model.EuVi;
import com.veltaren.vigilante.util.VigilanteConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class ServerPostComentario extends AsyncTask<String, Void, Integer>{
	/**
	 * Object id from the third param: the occurrence id when creating, the target record's id when
	 * updating.
	 */
	private String mId = "";
	private String mComentarioTipo;
	private String mComentarioContent;
	private ServerPostMode mModo;
	/**
	 * Starts as false and changes only when a fourth param is given.
	 */
	private Boolean mComentarioAnonimo;
	private Activity mActivity;
	
	public ServerPostComentario(Activity p_activity, ServerPostMode p_mode) {
		this.mActivity = p_activity;
		this.mModo = p_mode;
		this.mComentarioAnonimo = false;
		// Turned on at construction, before execute runs; onPostExecute and onCancelled turn it
		// off.
		mActivity.setProgressBarIndeterminateVisibility(true);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(String... params) {
		String url = "https://api.server.example:443/api/v1/";
		if (params.length > 0) { //primeiro parametro = mComentarioTipo
			mComentarioTipo = params[0];
			
			if (params.length > 1) {//segundo parametro = mComentarioContent
				mComentarioContent = params[1];
			}
			else {
				mComentarioContent = "";
			}
			
			// terceiro parametro = mId
			if (params.length > 2) {
				this.mId = params[2];

				// quarto parametro = mComentarioAnonimo
				if (params.length > 3) {
					// Any value except "false", ignoring case, means anonymous: "FALSE" gives
					// false, while "no" or "" gives true.
					this.mComentarioAnonimo = 
							!(params[3].toLowerCase(VigilanteConfig.LOCALE_PTBR).equals("false"));
				}
				
				// definir o tipo da URL
				if (mModo.equals(ServerPostMode.CREATE)) {
					// CREATE posts to the type's collection, so type "comentario" gives
					// .../api/v1/comentario/?format=json. UPDATE with id 42 targets
					// .../api/v1/comentario/42/?format=json.
					url += mComentarioTipo + "/?format=json";
				}
				else if (mModo.equals(ServerPostMode.UPDATE)) {
					url += mComentarioTipo + "/" + mId + "/?format=json";
				}
				Log.d("--ServerPostEuvi--", "url: " + url);
				
				// resultado do Post
				if (isCancelled()) {
					// For a cancelled task, AsyncTask calls onCancelled instead of onPostExecute,
					// so this -1 never produces a toast.
					return -1;
				}
				else {
					String json_comentario = getComentarioJson();
					
					if (json_comentario == null) {
						// mensagem tratada no onPostExecute()
						return 400;
					}
					else {
						// Passes back the server's status, or a local code produced inside
						// postComentario.
						return postComentario(url, json_comentario);
					}
				}
			}
			else { // mensagem de erro
				Log.e("ServerPostComentario", "execute() falou o terceiro parametro, " +
						"contendo o ID do comentario ou ocorrencia");
				// A missing id is reported with the same 400 as a malformed request, so
				// onPostExecute shows "Requisição mal formatada!".
				return 400;
			}

		} else {
			Log.d("ServerPostComentario", 
					"Params: nao pode ser null! Passe um tipo de ServerPostComentario!");
			// -1 falls to the default branch of onPostExecute, "Conexão falhou!".
			return -1;
		}
	}
	
	@Override
	protected void onPostExecute(Integer server_response_code) {
		String server_response_message = "";
		// Local codes share this switch with real HTTP statuses; 0 and -1 both reach the default
		// branch.
		switch (server_response_code) {
		case 200:
			// success! -> OK
			server_response_message = "Conexão realizada com sucesso!";
			Log.d("ServerPostComentario Conn OK! cod=" + server_response_code, 
					server_response_message);
			break;
		case 201:
			// success! -> Created
			server_response_message = "Registrado";
			Log.d("ServerPostComentario Conn OK! cod=" + server_response_code, 
					server_response_message);
			break;
		case 202:
			// success! -> Accepted 
			server_response_message = "Solicitação recebida, ela será processada assim que possível!";
			Log.d("ServerPostComentario Conn OK! cod=" + server_response_code,
					server_response_message);
			break;
		case 204:
			// success! -> No Content
			server_response_message = "Solicitação sem conteúdo. Sem atualizações.";
			Log.d("ServerPostComentario Conn OK! cod=" + server_response_code, 
					server_response_message);
			break;
		case 205:
			// success! -> Reset Content
			server_response_message = "Registrado";
			Log.d("ServerPostComentario Conn OK! cod=" + server_response_code, 
					server_response_message);
			break;
		case 400:
			// error! -> Bad Request
			server_response_message = "Requisição mal formatada!";
			Log.d("ServerPostComentario Conn ERROR! cod=" + server_response_code, 
					server_response_message);
			break;
		case 401:
			// error! -> Unauthorized
			server_response_message = "Requisição não autorizada!";
			Log.d("ServerPostComentario Conn ERROR! cod=" + server_response_code, 
					server_response_message);
			break;
		case 403:
			// error! -> Forbidden
			server_response_message = "Requisição proibida. Você não tem acesso à essa informação";
			Log.d("ServerPostComentario Conn ERROR! cod=" + server_response_code, 
					server_response_message);
			break;
		case 404:
			// error! -> Not Found
			server_response_message = "Requisição não encontrada!";
			Log.d("ServerPostComentario Conn ERROR! cod=" + server_response_code, 
					server_response_message);
			break;
		case 408:
			// error! -> Request Timeout
			server_response_message = "Limite de tempo esgotado! Tente novamente mais tarde.";
			Log.d("ServerPostComentario Conn ERROR! cod=" + server_response_code, 
					server_response_message);
			break;
		case 500:
		case 501:
		case 502:
		case 503:
		case 504:
			// failed! -> Internal Server Error 
            server_response_message = "Falha interna do servidor. A requisição não foi computada.";
			Log.d("ServerPostComentario Conn FAILED! cod=" + server_response_code,
					server_response_message);
			break;
		case 505:
			// failed! -> HTTP Version Not Supported
            server_response_message = "Versão HTTP não suportada pelo servidor";
			Log.d("ServerPostComentario Conn FAILED! cod=" + server_response_code, 
					server_response_message);
			break;

		default:
			server_response_message = "Conexão falhou!";
			Log.d("ServerPostComentario Conn FAILED! cod=" + server_response_code, 
					server_response_message);
			break;
		}

		// Only results outside 200–299 are toasted, so a successful post shows nothing beyond the
		// log.
		if (server_response_code < 200 || server_response_code >= 300) {
			Toast.makeText(mActivity, server_response_message, Toast.LENGTH_SHORT).show();
		}

		mActivity.setProgressBarIndeterminateVisibility(false);
	}

	@Override
	protected void onCancelled() {
		// Needed because onPostExecute is skipped after cancellation, and the indicator would
		// otherwise stay on.
		mActivity.setProgressBarIndeterminateVisibility(false);
	}

	/**
	 * Returns the request body, or null, which makes doInBackground return 400 without sending
	 * anything. Null results from an empty or absent user_uri or from a type outside the
	 * recognised list. Runs on the background thread, so the toast is posted to the UI thread.
	 */
	private String getComentarioJson() {
		String comentario_json;
		// recuperar o usuário logado das SharedPreferences
    	SharedPreferences user_prefs = mActivity.getSharedPreferences
    			("userloginprefs", android.content.Context.MODE_PRIVATE);
    
    	String user_uri = user_prefs.getString("user_uri", "");
    	if (user_uri.equals("")) {
            // runs in doInBackground: the toast is made and shown on the UI thread
            this.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText
                    		(mActivity.getApplicationContext(), 
                    				"Erro. Por favor, reinicie o aplicativo.", Toast.LENGTH_LONG);
                    toast.show();
                }
            });
            Log.e("Cadastrar ocorrencia - getUser", "Usuario nao logado! Ou tipo selecionado invalido.");
            comentario_json = null;
    	}
    	else {
    		Calendar c = Calendar.getInstance();
    		Date data_atualizacao = c.getTime();

    		// The update time is formatted in the device's default time zone with this pattern.
    		DateFormat output_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VigilanteConfig.LOCALE_PTBR);
    		String data_atual = output_format.format(data_atualizacao);
    		
    		if (this.mComentarioTipo.equals("comentario")) {
	    		if (this.mModo.equals(ServerPostMode.UPDATE)) {
	    			// Updating a comentario only deactivates it: ativo "N" plus the update time,
	    			// and the content param is ignored.
	    			comentario_json = "{\"ativo\":\"N\", " +
			        	"\"data_de_atualizacao\":\"" + data_atual + "\"}";

	    	        Log.d("ServerPostComentario => getComentarioJson EXISTENTE", comentario_json);
	    		}
	    		else {
	    			Comentario comentario = new Comentario();
	
	                // setup the fields
	    			comentario.setUsuarioUri(user_uri);
	    			// The occurrence is referenced by its API path, built from mId.
	    			comentario.setOcorrenciaUri("/api/v1/ocorrencia/" + this.mId + "/");
	    			comentario.setTexto(this.mComentarioContent);
	    			comentario.setAtivo("S");
	    			comentario.setAnonimo(this.mComentarioAnonimo);
	
	                // build json string
	                comentario_json = comentario.toJson();
	                Log.d("ServerPostComentario => getComentarioJson", comentario_json);
	    		}
    		}
    		else if (this.mComentarioTipo.equals("euvi")
    				|| this.mComentarioTipo.equals("apoioOcorrencia")
    				|| this.mComentarioTipo.equals("resolvidosocial")
    				|| this.mComentarioTipo.equals("falsaOcorrencia")) {
	    		if (this.mModo.equals(ServerPostMode.UPDATE)) {
	    			JsonObject update_obj = new JsonObject();
	    			// For these types the content param carries the new ativo value itself.
	    			update_obj.addProperty("ativo", this.mComentarioContent);
	    			update_obj.addProperty("data_de_atualizacao", data_atual);
	    			comentario_json = update_obj.toString();
	    		}
	    		else {
	    			// A create for any of these four types sends the same EuVi body; the type only
	    			// changes the URL.
	    			EuVi euvi = new EuVi();
	
	                // setup the fields
	    			euvi.setUsuarioUri(user_uri);
	    			euvi.setOcorrenciaUri("/api/v1/ocorrencia/" + this.mId + "/");
	
	    			euvi.setAtivo("S");
	
	                // build json string
	                comentario_json = euvi.toJson();
	                Log.d("ServerPostComentario => getEuViJson", comentario_json);
	    		}
	    	}
    		else {
    			// Unknown type: doInBackground turns this null into 400 and no request is sent.
    			comentario_json = null;
    		}
    	}
		
		return comentario_json;
	}

	
	/**
	 * Returns the response's HTTP status, 0 when execute returns null, or -1 on cancellation or
	 * any exception. The body is read only for logging and never changes the result.
	 */
	private Integer postComentario(String url_string, String json_comentario) {
		try {
			HttpPost httpPost = new HttpPost(url_string);
			httpPost.setHeader("User-Agent", 
					VigilanteConfig.getVigilanteAndroidFullVersionString(mActivity));

	 		Log.d("TESTE HTTP POST---", httpPost.toString());

	 		// replace all the line breaks with '\n' character if exists
	        String jsontostring = json_comentario.replace("\n", "\\n");
	        // Encoded as UTF-8 so the accented Portuguese text in comments is sent intact.
	        StringEntity se = new StringEntity(jsontostring, "UTF-8");
	        se.setContentType("application/json");
	        
	 		// Updates still go out as POST. The override header asks the server to handle them as
	 		// PATCH, changing only the fields in the body.
	 		if (this.mModo.equals(ServerPostMode.UPDATE)) {
	 			//metodo especial para um update de ocorrencia
	 			 httpPost.setHeader("X-HTTP-Method-Override", "PATCH");
			 }
	        httpPost.setEntity(se);
	        
	        // Cancellation is checked both before and after the network call, and the request is
	        // aborted in either case.
	        if (isCancelled()) {
	        	httpPost.abort();
	        	return -1;
	        }

	        HttpContext localContext = HttpUtil.getCSRFToken(httpPost, this.mActivity);

			HttpClient httpClient = new DefaultHttpClient();
	        HttpResponse response = httpClient.execute(httpPost, localContext);
	        if (isCancelled()) {
	        	httpPost.abort();
	        	return -1;
	        }
	        if (response != null){
				 
				Log.d("TESTE RESPONSE---", "Status: " + response.getStatusLine().getStatusCode());
				 
				int response_status = response.getStatusLine().getStatusCode();
		        HttpEntity entity = response.getEntity();
				String apiResponse = null;
				String response_error = null;
				
				try {
					apiResponse = HttpUtil._getResponseBody(entity);
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Shut down only after the body is read, because the entity stream needs the open
				// connection.
				httpClient.getConnectionManager().shutdown();
				
				if (apiResponse != null) {
					response_error = apiResponse.toString();
					Log.d("TESTE---Response Error", response_error);
				}
				else {
					Log.d("TESTE PostOcorrencia", "api response vazia");
				}
				
				// Returned even for error statuses; onPostExecute turns it into the user-facing
				// message.
				return response_status;
			}
	        else { // sem resposta do servidor
	        	return 0;
	        }
		} 
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		} 
		catch (ClientProtocolException e) {
			e.printStackTrace();
			return -1;
		} 
		catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
}
