package com.veltaren.vigilante.webservice;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veltaren.vigilante.LinhaDoTempoAdapter;
import com.veltaren.vigilante.R;
import com.veltaren.vigilante.model.LinhaDoTempo;
import com.veltaren.vigilante.model.LinhaDoTempoJsonSerializer;
import com.veltaren.vigilante.model.Usuario;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class ServerGetLinhaDoTempo extends AsyncTask <String, List<LinhaDoTempo>, List<LinhaDoTempo>>{
	
	public final static String MODE_APPEND = "append";
	
	private Activity mActivity;
	
	private ListView mListView;
	
	private LinhaDoTempoAdapter mAdapter;
	
	//define a operacao a ser efetuada: sobrescrever (padrao) ou apenas adicionar ao fim da lista.
	private String mModo = ""; 
	
	private List <LinhaDoTempo> mLinhaDoTempo = new ArrayList<LinhaDoTempo>();
	
	/*
	 * URL para a proxima pagina (paginas posteriores).
	 * API traz essa informacao no cabecalho da consulta. */
	private String mNextPageUri = "";
	
	/*
	 * Numero de comentarios a partir do id definido (partindo de 0) para comecar a listar. *
	 * API traz essa informacao no cabecalho da consulta.
	 */
	private int mOffsetPages = 0;
	
	/*
	 *  Numero maximo de comentarios que serao listados apartir do offset.
	 *  API traz essa informacao no cabecalho da consulta.
	 */
	private int mLimitPages = 0;

	
	public ServerGetLinhaDoTempo(Activity activity, ListView parentListView, LinhaDoTempoAdapter parentAdapter) {
		super();
		mActivity = activity;
		mListView = parentListView;
		mAdapter = parentAdapter;
		
		mActivity.setProgressBarIndeterminateVisibility(true);
	}

	@Override
	protected List<LinhaDoTempo> doInBackground(String... params) {
		
		if (params.length >= 1) {
			String ocorrencia_id = params[0]; // id da ocorrencia
			if (params.length >= 2) {
				mModo = params[1];
			}
			/* Requisicao de linha do tempo dependera se esta e uma sobrescrita (padrao) ou 
			 * apenas a adicao a lista atual (append).
			 * Para realizar a adicao, e soh pedir a proxima pagina da lista. 
			 * 
			 * Se o modo estiver vazio, entao pedindo a primeira pagina (normalmente);
			 * no append sem proxima pagina, nao ha mais o que adicionar. */
			String uri = "";
			if (mModo.equals(ServerGetLinhaDoTempo.MODE_APPEND) 
				  && (!mAdapter.getNextPageUri().isEmpty())) { 
				uri = "https://backend.example:443" + mAdapter.getNextPageUri(); 
			} else if (mModo.equals(ServerGetLinhaDoTempo.MODE_APPEND)) {
				return mLinhaDoTempo;
			} else {
				uri = "https://backend.example:443/api/v1/linhadotemporead/?ocorrencia_id=" + 
							ocorrencia_id + "&format=json";
			}
			try {
				
				HttpGet httpGet = new HttpGet(uri);
				// contexto da requisicao com o token CSRF
				HttpContext localContext = HttpUtil.getCSRFToken(httpGet, mActivity);
				
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpResponse response = httpClient.execute(httpGet, localContext);

				if (response != null) { 
					HttpEntity entity = response.getEntity();
					String api_response = null;
					Log.d("TESTE---", "A " + response.getStatusLine().toString());
					
					try {
						api_response = HttpUtil._getResponseBody(entity);
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					httpClient.getConnectionManager().shutdown();
					
					if (api_response == null) {	
						Log.d("TESTE C", "api response vazia");
						return null;
					} else {
						Log.d("TESTE---", api_response.toString());
					}
					try {
						
						/* Converter JSON para objetos.
						 * Datas vem do JSON no formato yyyy-MM-dd'T'HH:mm:ss.
						 */
						GsonBuilder gsonBuilder = new GsonBuilder();
						gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
						gsonBuilder.registerTypeAdapter(
						        LinhaDoTempo.class, new LinhaDoTempoJsonSerializer());
						Gson gson = gsonBuilder.create();
						
						/* 
						 * Obtendo o elemento raiz do conjunto de objetos json 
						 */
						JsonElement jelem = gson.fromJson(api_response.toString(), 
								JsonElement.class);
						
						if(jelem == null) {
							return mLinhaDoTempo;
						}
						JsonObject rootObject = jelem.getAsJsonObject();
						
						/* o objeto "meta" traz os atributos "total_count", "next", 
						 * "offset", e "limit"
						 */
						JsonObject cabecalho = rootObject.getAsJsonObject("meta");
						
						JsonElement cabecalho_item = cabecalho.get("total_count"); 
						int total_count = 0;
						if (!cabecalho_item.isJsonNull()) {
							total_count = cabecalho_item.getAsInt();
						}
						if (total_count <= 0) {
							return mLinhaDoTempo;
						}
						// next
						cabecalho_item = cabecalho.get("next");
						mNextPageUri = "";
						if (!cabecalho_item.isJsonNull()) {
							mNextPageUri = cabecalho_item.getAsString();
						}
						// offset
						cabecalho_item = cabecalho.get("offset");
						mOffsetPages = 0;
						if (!cabecalho_item.isJsonNull()) {
							mOffsetPages = cabecalho_item.getAsInt();
						}
						// limit
						cabecalho_item = cabecalho.get("limit");
						mLimitPages = 0;
						if (!cabecalho_item.isJsonNull()) {
							mLimitPages = cabecalho_item.getAsInt();
						}
						
						/*
						 * Criando a lista de itens da linha do tempo com os JsonElements
						 */
						JsonArray itens = rootObject.getAsJsonArray("objects");
						LinhaDoTempo linhaDoTempo;
						// percorrendo JsonElements de objects
						Iterator<JsonElement> iterator = itens.iterator();
						while (iterator.hasNext()) {
							JsonElement json_item = iterator.next();
							linhaDoTempo = gson.fromJson(json_item, LinhaDoTempo.class);
							
							/*
							 * Adiciona item na lista 
							 */
							mLinhaDoTempo.add(linhaDoTempo);
						
						} // fim do while nas ocorrências
					} catch (Exception e) {
						Log.e("ERRRRRROR!!", "erro ao criar comentario do json");
						e.printStackTrace();
						return null;
					}
					
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
		return mLinhaDoTempo;	
	}
	
	@Override
	protected void onPostExecute(List<LinhaDoTempo> result) {
		if (result == null) {
			Log.e("Sem comentarios!", "Falha de conexao ou outra excecao." );
			Toast.makeText(mActivity, 
					mActivity.getResources().getString(R.string.error_ocorrencias_msg), 
					Toast.LENGTH_SHORT).show();
			mActivity.setProgressBarIndeterminateVisibility(false);
			liberaMutex();
		} else {
			 
			if (!result.isEmpty()) {
				Log.d("Conn OK!", "Conexao realizada com sucesso!");
				mAdapter.setNextPageUri(mNextPageUri);
				if (!mModo.equals(ServerGetLinhaDoTempo.MODE_APPEND)) {
					mAdapter.clear();
				} // fim do if
				// atualiza adapter com resultados
				for (int i = 0; i < mLinhaDoTempo.size(); i++) {
					mAdapter.addLinhaDoTempoItem(mLinhaDoTempo.get(i));
				}
				mAdapter.notifyDataSetChanged();
				if (mOffsetPages != 0) {
					mListView.smoothScrollByOffset(1);
				} else {
					mListView.smoothScrollToPosition(0);
				}
			} else {
				Log.d("Sem comentarios!", "Ocorrencia nao possui comentarios." );
				if (!mModo.equals(ServerGetLinhaDoTempo.MODE_APPEND)) {
					mAdapter.clear();
					mAdapter.notifyDataSetChanged();
				}
			}
			mActivity.setProgressBarIndeterminateVisibility(false);
			liberaMutex();
		}		
	}

	/*
	 *  Libera mutex de controle para que novas atualizacoes de comentarios possam iniciar. 
	 */
	private void liberaMutex() {
		/*
		 * Obtem o preference de controle de status da ultima atualizacao de comentarios
		 */
		SharedPreferences update_mutex = 
				mActivity.getSharedPreferences("updatecomentariosmutex", 
						Context.MODE_PRIVATE);
		/*
		 * Editor para mudar o valor do mutex. Libera. 
		 */
		SharedPreferences.Editor editor = update_mutex.edit();
		editor.putBoolean("locked", false);
		editor.commit();
		
	}
	
	/*
	 *  recebe uri de requisicao API com usuario responsavel pelo 
	 *  comentario e retorna com o objeto Usuario se conectir; 
	 */
	private Usuario getComentarioUsuario(String uri) {
		
		Usuario usuario = null;
		try {
			
			HttpGet httpGet = new HttpGet(uri);
			// contexto da requisicao com o token CSRF
			HttpContext localContext = HttpUtil.getCSRFToken(httpGet, mActivity);
			
			HttpResponse response = new DefaultHttpClient().execute(httpGet, localContext);

			if (response != null) { 
				HttpEntity entity = response.getEntity();
				String api_response = null;
								
				try {
					api_response = HttpUtil._getResponseBody(entity);
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if (api_response != null) {	
					try {
						
						/* Converter JSON para objetos */
						GsonBuilder gsonBuilder = new GsonBuilder();
						Gson gson = gsonBuilder.create();
						
						/* 
						 * Obtendo o elemento raiz do conjunto de objetos json 
						 */
						JsonElement jelem = gson.fromJson(api_response.toString(), 
								JsonElement.class);
						JsonObject rootObject = jelem.getAsJsonObject();
						
						/* Objetos recebidos em ordem definida como campos do JSON */
						usuario = gson.fromJson(rootObject, Usuario.class);
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				} // fim do if de api_response != null
			} 
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return usuario;
	}
}
