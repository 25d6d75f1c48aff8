/*
 * Fetches one page of comments for an Ocorrencia in the background and loads them into a
 * ListView's ComentarioAdapter. The first execute argument is the Ocorrencia id, and an optional
 * second one selects append mode, which follows the next-page URI stored in the adapter instead of
 * asking for the first page. doInBackground parses the response envelope, keeps the meta fields
 * next, offset and limit in fields and turns each entry of objects into a Comentario.
 * onPostExecute then replaces or extends the adapter's items, stores the next-page URI back in the
 * adapter, scrolls the list and clears a locked flag in shared preferences on every path.
 */
package com.veltaren.vigilante.webservice;

import android.app.Activity;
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
import com.veltaren.vigilante.ComentarioAdapter;
import com.veltaren.vigilante.R;
import com.veltaren.vigilante.model.Comentario;
import com.veltaren.vigilante.model.ComentarioJsonSerializer;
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

public class ServerGetComentarios extends AsyncTask<String, List<Comentario>, List<Comentario>>
{
  public  static final String MODE_APPEND = "append";
  private String mModo = "";

  private Activity mActivity;
  private ComentarioAdapter mAdapter;
  private ListView mListView;
  /**
   * Comments parsed by this run. An AsyncTask instance runs only once, so the list starts empty,
   * and doInBackground returns it on success.
   */
  private List<Comentario> mComentarios = new ArrayList<Comentario>();
  /**
   * Next-page path from meta.next, or empty when there is none. onPostExecute copies it to the
   * adapter so a later append task can go on from it.
   */
  private String mNextPageUri = "";
  /**
   * meta.offset of this page; onPostExecute uses zero versus non-zero to choose how to scroll.
   */
  private int mOffsetPages = 0;
  private int mLimitPages = 0;

  public ServerGetComentarios(Activity _Activity, ListView _ListView,
                             ComentarioAdapter _ComentarioAdapter)
  {
    this.mActivity = _Activity;
    this.mListView = _ListView;
    this.mAdapter = _ComentarioAdapter;
    // The progress indicator is shown in the constructor, so the task is built on the UI thread;
    // onPostExecute hides it on both outcomes.
    this.mActivity.setProgressBarIndeterminateVisibility(true);
  }

  @Override
  protected List<Comentario> doInBackground(String... params)
  {
    List<Comentario> comentarios = null;

    if(params.length >= 1)
    {
      String ocorrencia_id = params[0];

      if(params.length >= 2)
      {
        this.mModo = params[1]; //Modo
      }

      String comentarios_url;
      // Append mode with a stored next page: the adapter's URI is a path appended to the base URL.
      if( mModo.equals(ServerGetComentarios.MODE_APPEND) && !(mAdapter.getNextPageUri().isEmpty()))
      {
        String proxima_pagina_uri = mAdapter.getNextPageUri();
        comentarios_url = "https://api.server.example:443"+proxima_pagina_uri;
      }
      else if( mModo.equals(ServerGetComentarios.MODE_APPEND) )
      {
        // Append mode with no next page returns the empty list without any request. onPostExecute
        // then keeps the current items and only releases the lock.
        return mComentarios; //sem proxima pagina, nada a adicionar
      }
      else
      {
        comentarios_url  =  "https://api.server.example:443";
        // First page: for id 12, the comentario endpoint is queried with
        // ?ocorrencia__id__exact=12&format=json.
        comentarios_url += "/api/v1/comentario/?ocorrencia__id__exact="+ocorrencia_id+"&format=json";
      }

      try
      {
        //Conexao Ao Servidor
        HttpGet httpGet = new HttpGet(comentarios_url);
        HttpContext localContext = HttpUtil.getCSRFToken(httpGet, this.mActivity);
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpResponse httpResponse = httpClient.execute(httpGet, localContext);

        if (httpResponse != null)
        {
          HttpEntity httpEntity = httpResponse.getEntity();
          Log.d("TESTE---", "A " + httpResponse.getStatusLine().toString());

          //Analisando Resposta
          String apiResponse = null;
          try {
            apiResponse = HttpUtil._getResponseBody(httpEntity);
          } catch (ParseException e) {
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          }
          // The connection manager is shut down as soon as the body has been read, before parsing
          // starts.
          httpClient.getConnectionManager().shutdown();

          if (apiResponse != null)
          {
            Log.d("TESTE---", apiResponse.toString());
            //Montando GSON
            try
            {
              GsonBuilder gsonBuilder = new GsonBuilder();
              // Dates in comment JSON are parsed as yyyy-MM-dd'T'HH:mm:ss, with no zone part.
              gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
              gsonBuilder.registerTypeAdapter(Comentario.class, new ComentarioJsonSerializer());
              Gson gson = gsonBuilder.create();

              JsonElement jelem = gson.fromJson(apiResponse.toString() ,JsonElement.class);
              if( jelem == null )
              {
                // A response that Gson parses to null is treated as a page with no comments.
                return mComentarios;
              }

              JsonObject rootObject = jelem.getAsJsonObject();
              JsonObject cabecalho = rootObject.getAsJsonObject("meta");
              JsonElement cabecalho_item;

              //meta-total_count
              int total_count = 0;
              cabecalho_item = cabecalho.get("total_count");
              if (!cabecalho_item.isJsonNull()) {
                // total_count counts as zero when it is null. With zero, the paging fields and the
                // list are left untouched, so an empty list is returned.
                total_count = cabecalho_item.getAsInt();
              }

              //meta-total_count
              if (total_count > 0)
              {
                //meta-next
                cabecalho_item = cabecalho.get("next");
                if (!cabecalho_item.isJsonNull()) {
                  mNextPageUri = cabecalho_item.getAsString();
                }
                else {
                  // A null meta.next resets the next page to empty, which stops further append
                  // requests.
                  mNextPageUri = "";
                }

                //meta-offset
                cabecalho_item = cabecalho.get("offset");
                if (!cabecalho_item.isJsonNull()) {
                  mOffsetPages = cabecalho_item.getAsInt();
                }
                else {
                  mOffsetPages = 0;
                }

                //meta-limit
                cabecalho_item = cabecalho.get("limit");
                if (!cabecalho_item.isJsonNull()) {
                  mLimitPages = cabecalho_item.getAsInt();
                }
                else {
                  mLimitPages = 0;
                }

                //objects
                JsonArray comentarios_array = rootObject.getAsJsonArray("objects");

                //iterator comentario
                Iterator<JsonElement> iterator = comentarios_array.iterator();
                JsonElement json_comentario;
                Comentario comentario;

                //Adicionando os comentarios recebidos
                while( iterator.hasNext() )
                {
                  json_comentario = iterator.next();
                  comentario = gson.fromJson(json_comentario, Comentario.class);
                  // Each element of objects is converted by the registered
                  // ComentarioJsonSerializer and added in response order.
                  mComentarios.add(comentario);
                }
              }
            }
            catch(Exception e)
            {
              Log.e("ERRRRRROR!!", "erro ao criar comentario do json");
              e.printStackTrace();
              // Any parse failure returns null, which onPostExecute reports with the error toast;
              // comments already collected are discarded.
              return null;
            }
          }
          else
          {
            Log.d("TESTE C", "api response vazia");
            // An unreadable body also returns null, while a null httpResponse falls through and
            // returns the still-empty list.
            return null;
          }
        }
      }
      catch (UnsupportedEncodingException e)
      {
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

      // Reached on success and when execute gives no response; a call without arguments skips all
      // of this and returns null.
      comentarios = mComentarios;
    }

    return comentarios;
  }

  @Override
  protected void onPostExecute(List<Comentario> comentarios)
  {
    if (comentarios != null )
    {
      // The next-page URI is stored only when comments arrived, so an empty page leaves the
      // adapter's previous value in place.
      if (!comentarios.isEmpty())
      {
        Log.d("Conn OK!", "Conexao realizada com sucesso!");

        //Atualizando proxima url
        this.mAdapter.setNextPageUri( this.mNextPageUri );

        //Adicionando itens no adaptador
        if( !mModo.equals(ServerGetComentarios.MODE_APPEND) )
        {
          // Outside append mode the new page replaces the adapter's contents; in append mode it is
          // added after them.
          this.mAdapter.clear();
        }

        for( int i=0; i<mComentarios.size(); i++ )
        {
          this.mAdapter.addComentarioItem(this.mComentarios.get(i));
        }

        //Notificando o adaptador do novo item - refresh
        mAdapter.notifyDataSetChanged();
        // A later page (offset such as 20) nudges the list down by one item, while the first page
        // (offset 0) scrolls back to the top.
        if( this.mOffsetPages != 0)
        {
          mListView.smoothScrollByOffset(1);
        }
        else
        {
          mListView.smoothScrollToPosition(0);
        }
      }
      else
      {
        //nenhum comentario encontrado
        Log.d("Sem comentarios!", "Ocorrencia nao possui comentarios.");
        // An empty first page clears the list, while an empty append leaves what is already shown.
        if( !mModo.equals(ServerGetComentarios.MODE_APPEND) )
        {
          this.mAdapter.clear();
          mAdapter.notifyDataSetChanged();
        }
      }

      mActivity.setProgressBarIndeterminateVisibility(false);
      liberaMutex();
    }
    else
    {
      //Erro de conexao ou outra excecao
      Log.e("Sem comentarios!", "Falha de conexao ou outra excecao.");
      Toast.makeText(mActivity,
                     mActivity.getResources().getString(R.string.error_ocorrencias_msg),
                     Toast.LENGTH_SHORT).show();
      mActivity.setProgressBarIndeterminateVisibility(false);
      liberaMutex();
    }
  }

  /**
   * Writes locked=false to the updatecomentariosmutex preferences with a synchronous commit. Both
   * branches of onPostExecute call it, so the flag is released whatever the outcome.
   */
  private void liberaMutex()
  {
    SharedPreferences update_mutex = this.mActivity.getSharedPreferences("updatecomentariosmutex", Activity.MODE_PRIVATE);
    SharedPreferences.Editor editor = update_mutex.edit();
    editor.putBoolean("locked", false);
    editor.commit();
  }

  /**
   * Fetches a single user's JSON from usuario_url and maps it to Usuario with a plain Gson.
   * Returns null if the request, the body read or the mapping fails, or when execute gives no
   * response.
   */
  private Usuario getComentarioUsuario(String usuario_url)
  {
    Usuario usuario = null;

    try
    {
      //Conexao Ao Servidor
      HttpGet httpGet = new HttpGet(usuario_url);
      HttpContext localContext = HttpUtil.getCSRFToken(httpGet, this.mActivity);
      DefaultHttpClient httpClient = new DefaultHttpClient();
      HttpResponse httpResponse = httpClient.execute(httpGet, localContext);

      if (httpResponse != null)
      {
        HttpEntity httpEntity = httpResponse.getEntity();

        //Analisando Resposta
        String apiResponse = null;
        try {
          apiResponse = HttpUtil._getResponseBody(httpEntity);
        } catch (ParseException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }

        if (apiResponse != null)
        {
          //Montando GSON
          try
          {
            GsonBuilder gsonBuilder = new GsonBuilder();
            Gson gson = gsonBuilder.create();
            JsonElement jelem = gson.fromJson(apiResponse.toString() ,JsonElement.class);
            JsonObject rootObject = jelem.getAsJsonObject();
            // json para objeto Usuario
            usuario = gson.fromJson(rootObject, Usuario.class);
          }
          catch(Exception e)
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

    return usuario;
  }

}
