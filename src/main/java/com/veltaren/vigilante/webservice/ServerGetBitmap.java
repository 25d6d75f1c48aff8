/*
 * Loads a bitmap in the background from the URL given as the first execute argument, through the
 * shared BitmapManager. It then shows the bitmap in the given ImageView or, on failure, shows an
 * error toast.
 */
package com.veltaren.vigilante.webservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.veltaren.vigilante.util.BitmapManager;

/** Classe que executa a transacao de entrada da imagem a partir de uma URI.
  * Atualiza um ImageView quando a resposta for retornada.
  */
public class ServerGetBitmap extends AsyncTask<String, Void, Bitmap>
{
  private ImageView mImageView;
  private Context mContext;
  /**
   * Set only when fetching runs out of memory, so onPostExecute can add a memory-specific toast.
   */
  private boolean mOutOfMemory;

  public ServerGetBitmap(Context _Context, ImageView _ImageView)
  {
    this.mOutOfMemory = false;
    this.mContext     = _Context;
    this.mImageView   = _ImageView;
  }

  @Override
  protected Bitmap doInBackground(String... params)
  {
    String imagem_url;
    Bitmap imagem = null;

    if(params.length > 0)
    {
      imagem_url = params[0];

      try
      {
        //Fetching Bitmap do servidor
        imagem = BitmapManager.getBitmapManager().fetchBitmapImage(imagem_url);
        Log.d("ServerGetBitmap OK!", "Imagem capturada: "+imagem_url);
      }
      catch(OutOfMemoryError err)
      {
        //Erro catastrofico!
        Log.e("No Memory available!!", "fetchBitmap failed: "+imagem_url, err);
        this.mOutOfMemory = true;
        // A garbage collection is requested after the failed allocation; the task still returns
        // null.
        System.gc();
      }
      catch(Exception e)
      {
        //fetchBitmap excecao
        e.printStackTrace();
      }
    }

    return imagem;
  }

  @Override
  protected void onPostExecute(Bitmap imagem)
  {
    if( imagem != null )
    {
      this.mImageView.setImageBitmap(imagem);
    }
    else
    {
      // On an out-of-memory failure both the long memory toast and the short generic one are
      // shown. An empty argument list also ends here, with a null bitmap.
      if( this.mOutOfMemory == true )
      {
        Toast.makeText(this.mContext, "Memória cheia! Imagem não carregada.", Toast.LENGTH_LONG).show();
      }

      Log.d("ServerGetBitmap FAILED!", "Erro ao pegar imagem do servidor!");

      Toast.makeText(mContext,
                    "Não foi possível carregar a imagem.",
                    Toast.LENGTH_SHORT).show();
    }
  }

}
