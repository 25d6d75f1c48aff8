package com.veltaren.vigilante.webservice;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veltaren.vigilante.R;
import com.veltaren.vigilante.model.Ocorrencia;
import com.veltaren.vigilante.util.VigilanteConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * Background task that sends one Ocorrencia to the server as a multipart POST and shows the
 * outcome in the given alert dialog. The result is the HTTP status, -1 for error or cancellation,
 * -404 when geocoding failed, or 0 when no response object came back.
 */
public class ServerPostOcorrencia extends AsyncTask<String, Void, Integer> {
	private Context mContext;
	private Dialog mAlertDialog;
	private ProgressDialog mProgressDialog;
	private Ocorrencia mOcorrencia;
	/**
	 * Must be passed exactly as the second execute() argument to fill address fields from the
	 * coordinates before posting.
	 */
	public static final String FILL_GEOLOCATION = "geolocation";

	/**
	 * Cadastrar uma nova ocorrência no servidor Vigilante
	 * 
	 * @param context
	 * @param ocorrencia
	 * @param alertDialog
	 * @param progressDialog
	 */
	public ServerPostOcorrencia(Context context, Ocorrencia ocorrencia,
			Dialog alertDialog, ProgressDialog progressDialog) {
		this.mContext = context;
		this.mOcorrencia = ocorrencia;
		this.mAlertDialog = alertDialog;
		this.mProgressDialog = progressDialog;
	}

	@Override
	protected void onPreExecute() {
		// Exibe barra de progresso enquanto estiver executando
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	/**
	 * AsyncTask calls this instead of onPostExecute once cancel() was called, so cancelled runs
	 * never reach the status dialog.
	 */
	@Override
	protected void onCancelled() {
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		Log.d("Cadastrar Ocorrencia CANCEL", "Cadastro de ocorrencia cancelado");
		// Notifica o usuário que a ação foi cancelada
		Toast.makeText(mContext,
				mContext.getResources().getString(R.string.cancelar_ocorrencia_msg),
				Toast.LENGTH_LONG).show();
	}

	@Override
	protected Integer doInBackground(String... params) {
		// params[0] = URL/rota para o servidor
		// params[1] = "geolocation", ele preenche os dados de geolocalização
		String url;
		if (params.length >= 1) {
			url = params[0];
			// Any other second argument, or none, posts the Ocorrencia with its address fields as
			// they already are.
			if (params.length >= 2 && params[1].equals(ServerPostOcorrencia.FILL_GEOLOCATION)) {
				// Preenche os dados de geolocalização da objeto mOcorrencia
				if (isCancelled()) {
					return -1;
				}
				// Verifica se o preenchimento dos dados de geolocalizacao
				// foram preenchidos com sucesso
				if (!fillGeolocationData()) {
					// Negative, so it cannot be confused with an HTTP 404 status in onPostExecute.
					return -404;
				}
			}
			if (isCancelled()) {
				return -1;
			}
			return this.postOcorrencia(url);
		} else {
			Log.d("ServerConnector", "Params: nao pode ser null! Passe um objeto JSON");
			return -1;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		// Dependendo da resposta, exibe uma mensagem específica
		String msg, titulo;
		titulo = "Obrigado!";
		// Codes not listed here, including -1 and 0, fall to the generic failure message.
		switch (result) {
		case 200:
			// "200 OK"
			msg = "Conexao realizada com sucesso!";
			Log.d("Conn OK!", msg);
			break;
		case 201:
			// "201 Created"
			msg = "Sua atitude ajuda a melhorar a cidade.";
			Log.d("Conn OK!", msg);
			break;
		case 202:
			// "202 Accepted"
			msg = "Ocorrência recebida, ela será processada assim que possível!";
			Log.d("Conn OK!", msg);
			break;
		case 204:
			// "204 No Content"
			msg = "Solicitação sem conteúdo. Sem atualizações.";
			Log.d("Conn OK!", msg);
			break;
		case 205:
			// "205 Reset Content"
			msg = "Sua atitude ajuda a melhorar a cidade.";
			Log.d("Conn OK!", msg);
			break;
		case 400:
			// "400 Bad Request"
			msg = "Requisição mal formatada!";
			Log.d("Conn ERROR!", msg);
			break;
		case 401:
			// "401 Unauthorized"
			msg = "Requisição não autorizada!";
			Log.d("Conn ERROR!", msg);
			break;
		case 403:
			// "403 Forbidden"
			msg = "Requisição proibida. Você não tem acesso à essa informação";
			Log.d("Conn ERROR!", msg);
			break;
		case 404:
			// "404 Not Found"
			msg = "Requisição não encontrada!";
			Log.d("Conn ERROR!", msg);
			break;
		case 408:
			// "408 Request TimeOut"
			msg = "Limite de tempo esgotado! Tente novamente mais tarde.";
			Log.d("Conn ERROR!", msg);
			break;
		case 500:
		case 501:
		case 502:
		case 503:
		case 504:
			// "500 Internal Server Error", "501 Not Implemented",
			// "502 Bad Gateway", "503 Service Unavailable", "504 Gateway TimeOut"
			msg = "Falha interna do servidor. A requisição não foi computada.";
			Log.d("Conn FAILED!", msg);
			break;
		case 505:
			// "505 HTTP Version Not Supported"
			msg = "Versão HTTP não suportada pelo servidor";
			Log.d("Conn FAILED!", msg);
			break;
		case -404:
			// Falha no preenchimento dos dados do Geocoder
			msg = mContext.getResources().getString(
					R.string.error_geocoder_msg);
			titulo = "Erro";
			Log.d("Conn ERROR!", msg);
			break;
		default:
			msg = "Conexão falhou!";
			Log.d("Conn FAILED!", msg);
		}
		// Fecha a barra de progresso
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		// Exibe a mensagem para o usuário
		TextView msgCadastroConcluido = (TextView) mAlertDialog.findViewById(R.id.txtStMsg);
		msgCadastroConcluido.setText(msg);
		// Exibe o título
		TextView msgCadastroTitulo = (TextView) mAlertDialog.findViewById(R.id.txtTitulo);
		msgCadastroTitulo.setText(titulo);

		// Exibe a mensagem de status
		mAlertDialog.show();
	}

	/**
	 * Realiza o POST dos dados ao servidor
	 * 
	 * @param url
	 * @return status HTTP da resposta, 0 sem resposta ou -1 em caso de erro/cancelamento
	 */
	private Integer postOcorrencia(String url) {
		try {
			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("User-Agent", VigilanteConfig.getVigilanteAndroidFullVersionString(mContext));

			// Prepara os dados do Multipart para ser enviado com o POST
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			// encoding necessario para separar acentos e carecteres especiais da string
			// para o POST
			Charset chars = Charset.forName("ISO-8859-1");
			// Text parts are encoded as ISO-8859-1, so characters outside Latin-1 cannot be
			// represented in them.
			builder.setCharset(chars);
			// Modo Browser Compatible
			builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

			// Coloca a imagem como parte do Multipart
			if (mOcorrencia.getImagemUmObject() != null) {
				Bitmap bm = mOcorrencia.getImagemUmObject();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Quality 85 of 100; the file name carries the current time in milliseconds, for
				// example "image" + millis + ".jpg".
				bm.compress(Bitmap.CompressFormat.JPEG, 85, bos);
				byte[] data = bos.toByteArray();
				// Adiciona a imagem Array de Bytes ao POST, definindo um nome para o arquivo
				String image_filename = "image" + new Date().getTime() + ".jpg";
				ByteArrayBody bab = new ByteArrayBody(data, image_filename);
				builder.addPart("imagem_um", bab);
			}

			// Coloca os campos de texto como parte do Multipart
			builder.addTextBody("address", mOcorrencia.getAddress() != null ? mOcorrencia.getAddress() :"");
			builder.addTextBody("descricao", mOcorrencia.getDescricao() != null ? mOcorrencia.getDescricao() : "");

			// Corrige nome para evitar erro de caracters especiais na API
			if (mOcorrencia.getPais() != null ) {
				// Must run before the "pais" part is added, which reads the replaced value.
				mOcorrencia.setPais(mOcorrencia.getPais().replace("Rep\u00fablica Federativa do Brasil", "Brasil"));
			}
			if (mOcorrencia.getAddress() != null) {
			if (mOcorrencia.getAddress().contains("Rep\u00fablica Federativa do Brasil")) {
                mOcorrencia.setAddress(mOcorrencia.getAddress().replace("Rep\u00fablica Federativa do Brasil", "Brasil"));
				}
			}

			builder.addTextBody("tipo", mOcorrencia.getTipo() != null ? mOcorrencia.getTipo() : "");
			builder.addTextBody("usuario", mOcorrencia.getUsuario() != null ? mOcorrencia.getUsuario() :"");
			builder.addTextBody("geolocation",
					mOcorrencia.getGeoLocationString() != null ? mOcorrencia.getGeoLocationString() :"");
			builder.addTextBody("cidade", mOcorrencia.getCidade() != null ? mOcorrencia.getCidade() :"");
			builder.addTextBody("estado", mOcorrencia.getEstado() != null ? mOcorrencia.getEstado() :"");
			builder.addTextBody("pais", mOcorrencia.getPais() != null ? mOcorrencia.getPais() :"");
			builder.addTextBody("bairro", mOcorrencia.getBairro() != null ? mOcorrencia.getBairro() :"");
			builder.addTextBody("rua", mOcorrencia.getRua() != null ? mOcorrencia.getRua() :"");
			// Second "address" part, built after the replacement above, so both forms of the
			// address are sent.
			builder.addTextBody("address", mOcorrencia.getAddress() != null ? mOcorrencia.getAddress() :"");
			builder.addTextBody("data_de_sinistro",
					mOcorrencia.getDataDeSinistroString() != null ? mOcorrencia.getDataDeSinistroString() :"");
			// Defaults to "S" when the value is null or empty.
			builder.addTextBody("ativo",mOcorrencia.getAtivo() != null && !mOcorrencia.getAtivo().isEmpty() ? 
					mOcorrencia.getAtivo() :"S");
			
			// The field is omitted entirely when not anonymous, rather than sent as false.
			if(mOcorrencia.getAnonimo()){
				builder.addTextBody("anonimo", "True");
			}

			//Define a entidade com o multipart
			httpPost.setEntity(builder.build());
			Log.d("TESTE HTTP POST---", httpPost.toString());

			// Last cheap point to stop before the network call.
			if (isCancelled()) {
				httpPost.abort();
				return -1;
			}

			// Último passo, executa o post
			HttpContext localContext = HttpUtil.getCSRFToken(httpPost, mContext);
			// Blocking call; cancellation is only checked again after it returns.
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(httpPost, localContext);
			if (isCancelled()) {
				httpPost.abort();
				return -1;
			}
			if (response != null) {
				Log.d("TESTE RESPONSE---","Status: " + response.getStatusLine().getStatusCode());
				// The status is returned whatever happens when reading the body; the body is only
				// logged.
				int response_status = response.getStatusLine().getStatusCode();
				String response_string = null;
				String response_error;
				// Organiza a resposta
				HttpEntity response_entity = response.getEntity();
				try {
					// Obtem o corpo da resposta do servidor
					response_string = HttpUtil._getResponseBody(response_entity);
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				httpClient.getConnectionManager().shutdown();
				if (response_string != null) {
					response_error = response_string.toString();
					Log.d("TESTE---Response Error", response_error);
				} else {
					Log.d("TESTE PostOcorrencia", "api response vazia");
				}
				// Retorna o status da resposta HTTP
				return response_status;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		// Reached only when execute() returned a null response.
		return 0;
	}

	/**
	 * Preenche os dados de geolocalizacao da mOcorrencia com dados do Geocoder
	 * 
	 * @return boolean
	 */
	private boolean fillGeolocationData() {
		boolean retorno;
		double latitude;
		double longitude;
		// Verifica se ja foi preenchido a geolocalizacao
		String[] geolocation = mOcorrencia.getGeoLocationString().split(",", -1);
		if (geolocation[0].equals("") || geolocation[1].equals("")) {
			return false;
		} else {
			latitude = Double.valueOf(geolocation[0]);
			longitude = Double.valueOf(geolocation[1]);

			Log.d("-Server POST ocorrencia","iniciando Geocoder padrao");
			Geocoder geocoder = new Geocoder(mContext,
					VigilanteConfig.LOCALE_PTBR);

			try {
				Log.d("_--location TESTE","lat/lng: " + mOcorrencia.getGeoLocationString());
				// Obtem a lista com os dados das localizacoes
				List<Address> addresses = geocoder.getFromLocation(
					latitude, longitude, 1);
				Log.d("_--ADDRESS TESTE", String.valueOf(addresses));
			    
				// Retorna o endereco completo como String
				if (addresses != null && !addresses.isEmpty()) {
					Address fetchedAddress = addresses.get(0);
					StringBuilder strAddress = new StringBuilder();
					mOcorrencia.setBairro(fetchedAddress.getSubLocality());
					mOcorrencia
							.setCidade((fetchedAddress.getLocality() == null ? fetchedAddress.getSubAdminArea() : fetchedAddress.getLocality()));
					mOcorrencia.setPais(fetchedAddress.getCountryName());
					mOcorrencia.setEstado(fetchedAddress.getAdminArea());
					mOcorrencia.setRua(fetchedAddress.getThoroughfare());
                    
					for (int i = 0; i <= fetchedAddress.getMaxAddressLineIndex(); i++) {
						strAddress.append(fetchedAddress.getAddressLine(i));
						if (i != fetchedAddress.getMaxAddressLineIndex()) {
							strAddress.append(", ");
						}
					}

					mOcorrencia.setAddress(strAddress.toString());
					retorno = true;
				} else {
					Log.d("_--ADDRESS TESTE", "ERRROR! LOCATION NOT FOUND");
					retorno = false;
				}
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("ERRO GEOCODER", "IOException");
				retorno = this.geocoderAlternative();
				if (!retorno) {
					Log.d("ERRO GEOCODER ALTERNATIVE",
							"geocoder alternativo falhou tambem.");
				}

			}
			return retorno;
		}
	}

	/**
	 * Preenche os dados de geolocalizacao da mOcorrencia usando a API de
	 * geocodificacao do Google Maps
	 * 
	 * @return boolean
	 */
	private boolean geocoderAlternative() {
		String googleMapUrl;
		JsonElement jelem;
		Gson gson;
		GsonBuilder gsonBuilder;
		JsonObject rootObject, result;
		JsonArray results, types_array;
		Log.d("_--TESTE Geocoder B", "Entrou no Geocoder Alterna");
		Log.d("_--TESTE Geocoder B", "lat/lng: "
				+ mOcorrencia.getGeoLocationString());
		// The geolocation string goes into latlng unchanged, so it must already be in "lat,lng"
		// form.
		googleMapUrl = "http://maps.googleapis.com/maps/api/geocode/json?latlng="
				+ mOcorrencia.getGeoLocationString()
				+ "&sensor=false"
				+ "&language=pt-br";

		try {
			HttpClient urlClient = new DefaultHttpClient();
			HttpGet greq = new HttpGet(googleMapUrl);
			gsonBuilder = new GsonBuilder();
			gson = gsonBuilder.create();
			ResponseHandler<String> respHandler = new BasicResponseHandler();

			// Busca a resposta da API do Google Maps
			String responseBody = urlClient.execute(greq, respHandler);
			urlClient.getConnectionManager().shutdown();

			// Parsing JSON
			jelem = gson.fromJson(responseBody, JsonElement.class);
			// prevent null pointer
			if (jelem == null) {
				return false;
			}
			rootObject = jelem.getAsJsonObject();
			results = rootObject.getAsJsonArray("results");
			// get first item
			result = results.get(0).getAsJsonObject();
			if (result != null) {
				String address = result.get("formatted_address").getAsString();
				mOcorrencia.setAddress(address);
				Log.d("Component - ADDRESS", mOcorrencia.getAddress());
				Iterator<JsonElement> iterator = result.getAsJsonArray(
						"address_components").iterator();
				// Itera na lista fornecida pelo Json
				while (iterator.hasNext()) {
					JsonObject component = iterator.next().getAsJsonObject();
					if (component == null) {
						Log.d("Component", "component null");
						return false;
					}
					Log.d("Component", component.toString());
					types_array = component.getAsJsonArray("types");
					if (types_array == null) {
						Log.d("Component", "types_array null");
						return false;
					}
					Log.d("Component", types_array.toString());
					// Usa o primeiro tipo do componente
					JsonElement type_json = types_array.get(0);
					if (type_json == null) {
						Log.d("Component", "type_json null");
						return false;
					}
					Log.d("Component", type_json.toString());
					String type = type_json.getAsString();
					Log.d("Address type", type);
					// Obtem o pais, cidade, estado, bairro e rua, respectivamente
					if (type.equals("country")) {
						Log.d("Pegando pais", component.get("long_name")
								.getAsString());
						mOcorrencia.setPais(component.get("long_name")
								.getAsString());
					} else if (type.equals("locality")
							|| type.equals("administrative_area_level_2")) {
						Log.d("Pegando cidade", component.get("long_name")
								.getAsString());
						mOcorrencia.setCidade(component.get("long_name")
								.getAsString());
					} else if (type.equals("administrative_area_level_1")) {
						Log.d("Pegando estado", component.get("long_name")
								.getAsString());
						mOcorrencia.setEstado(component.get("long_name")
								.getAsString());
					} else if (type.equals("neighborhood")) {
						Log.d("Pegando Bairro", component.get("long_name")
								.getAsString());
						mOcorrencia.setBairro(component.get("long_name")
								.getAsString());
					} else if (type.equals("route")) {
						Log.d("Pegando Rua", component.get("long_name")
								.getAsString());
						mOcorrencia.setRua(component.get("long_name")
								.getAsString());
					}
				}
				// True even when no component matched; fields not matched keep their earlier
				// values.
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return false;
	}

}
