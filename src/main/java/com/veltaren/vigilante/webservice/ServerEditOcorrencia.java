/*
 * Sends one change to a single Ocorrencia on the server in the background and reports the HTTP
 * outcome as a toast. The mode passed as the first execute argument picks the JSON body: a soft
 * delete that marks the record inactive with the current timestamp, or a flip of its resolvido
 * flag that only the logged-in creator may make. doInBackground builds the URL from the resource
 * URI, asks getOcorrenciaJson for the body and passes both to postOcorrencia. postOcorrencia sends
 * a POST marked as PATCH and returns the status code, or -1 on cancellation or error.
 * onPostExecute maps that code to a Portuguese message and hides the progress indicator the
 * constructor turned on.
 */
package com.veltaren.vigilante.webservice;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.veltaren.vigilante.model.Ocorrencia;
import com.veltaren.vigilante.model.Usuario;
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class ServerEditOcorrencia extends AsyncTask<String, Void, Integer>
{
  /**
   * These are the mode values expected as the first execute argument. getOcorrenciaJson builds a
   * body only for MODE_DELETE and MODE_EDIT_RESOLVIDO, so any other mode ends as a local 400
   * without a request.
   */
  public static final String MODE_DELETE = "delete";
  public static final String MODE_EDIT   = "edit";
  public static final String MODE_EDIT_RESOLVIDO   = "resolvido";

  /**
   * Set from params[0] in doInBackground and read again in onPostExecute. onPostExecute reads it
   * only for 2xx codes, which can only arise after it has been set.
   */
  private String mModo;
  private Activity mActivity;
  private Ocorrencia mOcorrencia;
  /**
   * Resource path appended to the base URL. It comes from the Ocorrencia in the second
   * constructor, or from params[1] in delete mode.
   */
  private String mOcorrenciaUri;

  //Construtor sem uri de ocorrencia
  public ServerEditOcorrencia(Activity _Activity)
  {
    this.mActivity = _Activity;
    this.mOcorrencia = null;
    this.mOcorrenciaUri = null;
    // The progress indicator is turned on at construction, so the task is built on the UI thread;
    // onPostExecute turns it off.
    this.mActivity.setProgressBarIndeterminateVisibility(true);
  }

  //Construtor com uri de ocorrencia
  public ServerEditOcorrencia(Activity _Activity, Ocorrencia _Ocorrencia)
  {
    this.mActivity = _Activity;
    this.mOcorrencia = _Ocorrencia;
    // _Ocorrencia must be non-null here, since its resource URI is read at once.
    this.mOcorrenciaUri = _Ocorrencia.getResourceUri();
    this.mActivity.setProgressBarIndeterminateVisibility(true);
  }

  @Override
  protected void onPreExecute()
  {
    super.onPreExecute();
  }

  @Override
  protected Integer doInBackground(String... params)
  {
    String ocorrencia_url  = "https://api.server.example:443";
    Integer response_status;

    if(params.length > 0)
    {
      this.mModo = params[0];
      // Only delete mode may replace the URI, so the first constructor can be used with the URI
      // passed as the second argument, as in execute(MODE_DELETE, uri).
      if( this.mModo.equals(ServerEditOcorrencia.MODE_DELETE) && params.length >= 2 )
      {
        this.mOcorrenciaUri = params[1];
      }
      
      // A resource URI such as /a/7/ gives the base URL followed by /a/7/?format=json.
      ocorrencia_url += mOcorrenciaUri+"?format=json";
      Log.d("--ServerEditOcorrencia--", "url: "+ocorrencia_url);

      // Checking for cancellation before the body is built skips both the preferences read and the
      // network call.
      if( isCancelled() )
      {
        response_status = -1;
      }
      else
      {
        String ocorrencia_json = getOcorrenciaJson();
        
        if(ocorrencia_json == null)
        {
          // A null body means an unsupported mode or, in resolvido mode, a missing Ocorrencia or a
          // user who is not its creator. It is reported as 400 without contacting the server.
          response_status = 400; //Bad request!
        }
        else
        {
          response_status = postOcorrencia(ocorrencia_url, ocorrencia_json);  
        }
      }
    }
    else
    {
      Log.d("ServerEditOcorrencia", "Params: nao pode ser null! Passe um modo de ServerEditOcorrencia!");
      // -1 falls into the default case of onPostExecute and shows the generic failure message.
      response_status = -1; //Internal error
    }

    return response_status;
  }

 @Override
 protected void onPostExecute(Integer response_status)
 {
    String result;

    //Gerenciando o result de acordo com o http_status recebido
    switch(response_status)
    {
      //Bem sucedidas
      case 200:
        result = "Conexão realizada com sucesso!";
        Log.d("Conn OK!", result);
      break;
      case 201:
        result = "Registrado";
        Log.d("Conn OK!", result);
      break;
      case 202:
        result = "A ocorrência será excluída em breve";
        Log.d("Conn OK!", result);
      break;
      case 204:
        result = "Solicitação sem conteúdo. Sem atualizações.";
        Log.d("Conn OK!", result);
      break;
      case 205:
        result = "Registrado";
        Log.d("Conn OK!", result);
      break;

      //Erros de cliente
      case 400:
        result = "Requisição mal formatada!";
        Log.d("Conn ERROR!", result);
      break;
      case 401:
        result = "Requisição não autorizada!";
        Log.d("Conn ERROR!", result);
      break;
      case 403:
        result = "Requisição proibida. Você não tem acesso à essa informação";
        Log.d("Conn ERROR!", result);
      break;
      case 404:
        result = "Requisição não encontrada!";
        Log.d("Conn ERROR!", result);
      break;
      case 408:
        result = "Limite de tempo esgotado! Tente novamente mais tarde.";
        Log.d("Conn ERROR!", result);
      break;

      //Erros do servidor
      case 500:
      case 501:
      case 502:
      case 503:
      case 504:
        //500 - erro interno tbem está aqui
        result = "Falha interna do servidor. A requisição não foi computada.";
        Log.d("Conn FAILED!", result);
      break;
      case 505:
        result = "Versão HTTP não suportada pelo servidor";
        Log.d("Conn FAILED!", result);
      break;

      //Excecoes no doInBackground e demais status
      default:
        result = "Conexão falhou!";
        Log.d("Conn FAILED!", result);
      break;
    }

    // For any 2xx code in delete or resolvido mode, the code-based text is replaced by a
    // mode-specific one, so 200, 201 and 204 all read the same to the user.
    if(response_status >= 200 && response_status < 300) //bem sucedidas
    {
      if( this.mModo.equals(ServerEditOcorrencia.MODE_DELETE) )
      {
        result = "A ocorrência será excluída em breve";
      }
      else if( this.mModo.equals(ServerEditOcorrencia.MODE_EDIT_RESOLVIDO) )
      {
        result = "O status da Ocorrência será alterado em breve";
      }
    }

    //Mostrando o result
    Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
    // The indicator shown by the constructor is hidden for every status, including -1 and 0.
    mActivity.setProgressBarIndeterminateVisibility(false);
  }


  /** Monta o json correspondente ao modo de edicao da Ocorrencia. */
  private String getOcorrenciaJson()
  {
    // Stays null unless one of the two supported branches fills it; doInBackground treats null as
    // a bad request.
    String ocorrencia_json = null;

    //Data atual
    Calendar calendar = Calendar.getInstance();
    Date data_atualizacao = calendar.getTime();
    // The timestamp is local time, formatted as yyyy-MM-dd HH:mm:ss with the pt-BR locale from
    // VigilanteConfig.
    DateFormat output_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", VigilanteConfig.LOCALE_PTBR);
    String data_atual = output_format.format(data_atualizacao);

    if( this.mModo.equals(ServerEditOcorrencia.MODE_DELETE) )
    {
      // Soft delete: the record is sent with ativo set to N and the update timestamp rather than
      // being removed.
      ocorrencia_json = "{\"ativo\":\"N\", \"data_de_atualizacao\":\""+data_atual+"\"}";
    }
    else if( this.mModo.equals(ServerEditOcorrencia.MODE_EDIT_RESOLVIDO) 
            && this.mOcorrencia != null )
    {
      // Recuperando o usuario do login
      SharedPreferences prefs = this.mActivity.getSharedPreferences("userloginprefs", Activity.MODE_PRIVATE);
      // The stored login username is compared with the creator's username below; if none is
      // stored, the empty default is used.
      String loginUser = prefs.getString("username", "");

      // Usuario logado deve bater com o criador!
      Usuario usuario = this.mOcorrencia.getUsuarioObject();
      String criador  = usuario.getUsername();
      // Only the creator may toggle the flag: if getResolvido() is true the body becomes
      // {"resolvido":false}, and the reverse when it is false; anyone else gets no body.
      if( criador.equals(loginUser) )
      {
        //Só atualiza o status "resolvido" da Ocorrencia
        ocorrencia_json = "{\"resolvido\":"+(!this.mOcorrencia.getResolvido())+"}";
      }
    }

    //Retornando o json
    return ocorrencia_json;
  }


  private Integer postOcorrencia(String ocorrencia_url, String ocorrencia_json)
  {
    // 0 stays the result if execute gives no response, and onPostExecute shows that as the generic
    // failure.
    Integer response_status = 0;

    try
    {
      HttpPost httpPost = new HttpPost(ocorrencia_url);
        
      //JSON request entity
      Log.d("TESTE HTTP POST--- editOcorrencia json", ocorrencia_json);
      Log.d("TESTE HTTP POST--- editOcorrencia", httpPost.toString());
      // Raw newline characters in the JSON become the two-character sequence backslash-n before
      // encoding.
      String ocorrencia_json_escapado = ocorrencia_json.replace("\n", "\\n"); //Escapa as quebras de linha
      // The body bytes are produced in ISO-8859-1, while the content type is declared as
      // application/json.
      StringEntity rEntity = new StringEntity(ocorrencia_json_escapado, "ISO-8859-1");
      rEntity.setContentType("application/json");
      // The request goes out as POST, but the X-HTTP-Method-Override header asks the server to
      // treat it as a PATCH, updating only the fields in the body.
      httpPost.setHeader("X-HTTP-Method-Override", "PATCH");
      httpPost.setEntity(rEntity);

      //Volta se em modo isCancelled
      if( isCancelled() )
      {
        httpPost.abort();
        return -1;
      }

      //Pega o CSRF Token
      HttpContext localContext;
      // HttpUtil.getCSRFToken returns the HttpContext passed to execute, so the request carries
      // whatever that helper sets up in it.
      localContext = HttpUtil.getCSRFToken(httpPost, mActivity);
                
      //HTTP response object
      DefaultHttpClient httpclient = new DefaultHttpClient();
      HttpResponse httpResponse = httpclient.execute(httpPost, localContext);

      //Volta se em modo isCancelled
      if( isCancelled() )
      {
        // A cancellation that arrives while the request is in flight discards the server's status
        // and returns -1.
        httpPost.abort();
        return -1;
      }

      //Gerenciando resposta
      if (httpResponse != null)
      {
        Log.d("TESTE RESPONSE---", "Status: "+httpResponse.getStatusLine().getStatusCode() );
        // The status code is the result; the response body is read below only for logging.
        response_status = httpResponse.getStatusLine().getStatusCode();
                    
        HttpEntity httpEntity = httpResponse.getEntity();
        String apiResponse = null;

        try
        {
          apiResponse = HttpUtil._getResponseBody(httpEntity);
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
          String response_error = apiResponse.toString();
          Log.d("TESTE---Response Error", response_error);

        }
        else
        {
          Log.d("TESTE EditOcorrencia", "api response vazia");
        }
      }

    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
      // Every caught exception maps to -1, the same value used for cancellation.
      return -1;
    }
    catch (ClientProtocolException e)
    {
      e.printStackTrace();
      return -1;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return -1;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return -1;
    }

    return response_status;
  }

}
