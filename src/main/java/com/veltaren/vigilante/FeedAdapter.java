/*
 * Builds rows of the occurrence feed from the static FeedContent.ITEMS list, which every count,
 * item and id lookup reads directly. getView inflates a new row for each call and fills in type,
 * reporter, short address and a popularity counter. It then picks one of two layouts: with an
 * image it takes the picture from BitmapManager's cache or starts a ServerGetBitmap download into
 * the row. Without an image it hides the image view and uses a second set of counter and
 * resolved-icon views. The resolved and partner-resolved states add an icon and force the counter
 * box to show.
 */
package com.veltaren.vigilante;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltaren.vigilante.component.RoundedImageView;
import com.veltaren.vigilante.component.TextViewPlus;
import com.veltaren.vigilante.feed.FeedContent;
import com.veltaren.vigilante.model.Ocorrencia;
import com.veltaren.vigilante.util.BitmapManager;
import com.veltaren.vigilante.webservice.ServerGetBitmap;

/**
 * Custom das ocorrencias cadastradas
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class FeedAdapter extends ArrayAdapter<String> {
    private LayoutInflater mInflater;

    private int mViewResourceId;

    private FeedContent mContent;

    /**
     * The FeedContent passed in is kept in mContent, while the list data itself is read from the
     * static FeedContent.ITEMS.
     */
    public FeedAdapter(final Context ctx, final int viewResourceId, FeedContent content) {
        super(ctx, viewResourceId);

        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContent = content;
        mViewResourceId = viewResourceId;
    }
    
    @Override
    public int getCount() {
        return FeedContent.ITEMS.size();
    }

    @Override
    public String getItem(final int position) {
        // Returns the occurrence's tipo string.
        return FeedContent.ITEMS.get(position).getOcorrencia().getTipo();
    }

    @Override
    public long getItemId(final int position) {
        // Item ids are parsed from the item's string id, so an id that is not a number throws
        // NumberFormatException.
        return Long.parseLong(FeedContent.ITEMS.get(position).id);
    }
    
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Desenha o layout feed item a partir do XML
        View view;
        view = mInflater.inflate(mViewResourceId, null);
        
        Ocorrencia ocorrencia = FeedContent.ITEMS.get(position).getOcorrencia();
        
        TextViewPlus tv = (TextViewPlus) view.findViewById(R.id.feed_tipo);
        tv.setText(ocorrencia.getTipoObject().getNome());
        tv.setCustomFont(this.getContext(), "fonts/AauxPro-Medium.ttf");

        String delator;
        TextView tvUsuario = (TextView) view.findViewById(R.id.feed_usuario);

        // Anonymous occurrences show "Anônimo" and never read the user object.
        if (ocorrencia.getAnonimo()) {
            delator = "Anônimo";
        } else {
            delator = ocorrencia.getUsuarioObject().getUsername();
        }
        tvUsuario.setText(delator);

        TextView tvEndereco = (TextView) view.findViewById(R.id.feed_endereco);
        tvEndereco.setText(ocorrencia.getAddressResumido());
        
        TextView tvSomatorioIndice = (TextViewPlus) view.findViewById(R.id.feed_somatorio_indice);
        TextView tvSomatorioIndiceSemImagem = (TextViewPlus) view.findViewById(R.id.feed_somatorio_indice_sem_imagem);
        LinearLayout layoutIndice = (LinearLayout) view.findViewById(R.id.feed_indice);
        LinearLayout layoutIndiceSemImagem = (LinearLayout) view.findViewById(R.id.feed_indice_sem_imagem);
        ImageView resolvido = (ImageView) view.findViewById(R.id.feed_resolvido_indice);
        ImageView resolvidoSemImagem = (ImageView) view.findViewById(R.id.feed_resolvido_indice_sem_imagem);
        
        // Both resolved icons start hidden, and only the resolved branches below make one visible.
        resolvido.setVisibility(View.GONE);
        resolvidoSemImagem.setVisibility(View.GONE);

        // Ativo "P": icone antes do tipo
        if (ocorrencia.getAtivo().equals("P")) {
            // Two leading spaces are added and the image span covers index 0 to 1. The icon
            // replaces the first space and the second space sits between the icon and the type
            // name.
            SpannableString string = new SpannableString("  " + tv.getText().toString());

            ImageSpan imageSpan = new ImageSpan(this.getContext(), R.drawable.botao_invisivel_transp_low_small);

            string.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            tv.setText(string);
        }

        // Popularity arrives as a string and is parsed here. A value that is not a number throws
        // NumberFormatException.
        Long totalIndice = Long.parseLong(ocorrencia.getPopularidade());
        // An imagemUm that is null or empty selects the layout without an image.
        if (ocorrencia.getImagemUm() != null && !ocorrencia.getImagemUm().equals("")) { // SE EXISTE IMAGEM
            Log.d("carregando imagem da ocorrencia", ocorrencia.getImagemUm());

            RoundedImageView imagem_um = (RoundedImageView) view.findViewById(R.id.feed_image);

            // The image's relative path is appended to the server base to form the full URL, and
            // that URL is also used for the BitmapManager lookup.
            String bitmap_url = "https://dev.app-server.example:443" + ocorrencia.getImagemUm();

            BitmapManager instance = BitmapManager.getBitmapManager();
            Bitmap bitmap = instance.getBitmapImage(bitmap_url);

            // A cached bitmap is set at once. Otherwise ServerGetBitmap fetches it and receives
            // the image view to fill.
            if (bitmap != null) {
                imagem_um.setImageBitmap(bitmap);
            } else {
                // Carrega fotos
                ServerGetBitmap getBitmap = new ServerGetBitmap(view.getContext()
                        , imagem_um);
                getBitmap.execute(bitmap_url);
            }

            // The no-image counter views are hidden, so only the with-image set can show.
            tvSomatorioIndiceSemImagem.setVisibility(View.GONE);
            layoutIndiceSemImagem.setVisibility(View.GONE);
            
            tvSomatorioIndice.setVisibility(View.VISIBLE);
            layoutIndice.setVisibility(View.VISIBLE);
            
            // A count of zero hides the counter, and counts above 999 are capped: 1500 shows
            // "999+" while 42 shows "42".
            if (totalIndice == 0) {
                tvSomatorioIndice.setVisibility(View.GONE);
                layoutIndice.setVisibility(View.GONE);
                tvSomatorioIndice.setText("");
            } else {
                tvSomatorioIndice.setVisibility(View.VISIBLE);
                layoutIndice.setVisibility(View.VISIBLE);

                if (totalIndice > 999L)
                    tvSomatorioIndice.setText("999+");
                else
                    tvSomatorioIndice.setText(ocorrencia.getPopularidade());
            }
	        
        	// caso esteja como Resolvido
	        if(ocorrencia.getResolvido()) {
        		// Resolvido is checked first, so an occurrence marked both ways gets the
        		// resolvido_duplo icon. Either state forces the counter box to show with its
        		// padding, even when the count is zero and the text is empty.
        		resolvido.setVisibility(View.VISIBLE);
        		if(layoutIndice.getVisibility() == View.VISIBLE)
        			layoutIndice.setVisibility(View.VISIBLE);
        		layoutIndice.setPadding(10, 10, 8, 10);
	        	resolvido.setImageResource(R.drawable.icone_feed_app_resolvido_duplo);
	        	tvSomatorioIndice.setVisibility(View.VISIBLE);
	        	layoutIndice.setVisibility(View.VISIBLE);
        	}
	        // caso esteja como Resolvido Parceiro
        	else if(ocorrencia.getResolvidoParceiro()) {
        		// Same layout changes as the resolved case; only the icon drawable differs.
        		resolvido.setVisibility(View.VISIBLE);
        		if(layoutIndice.getVisibility() == View.VISIBLE)
        			layoutIndice.setVisibility(View.VISIBLE);
        		layoutIndice.setPadding(10, 10, 8, 10);
	        	resolvido.setImageResource(R.drawable.icone_feed_app_resolvido);
	        	tvSomatorioIndice.setVisibility(View.VISIBLE);
	        	layoutIndice.setVisibility(View.VISIBLE);
        	}
        } else { // SE NAO EXISTE IMAGEM
            // With no image, the image view is hidden and the text box's margins are set to zero.
            RoundedImageView imagem_um = (RoundedImageView) view.findViewById(R.id.feed_image);
            imagem_um.setVisibility(View.GONE);
            
            LinearLayout text_box = (LinearLayout) view.findViewById(R.id.feed_text_box);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) text_box.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            text_box.setLayoutParams(params);
            
            // Mirrors the branch with an image: the with-image counter views are hidden, and the
            // no-image set follows the same zero and "999+" rules.
            tvSomatorioIndice.setVisibility(View.GONE);
            layoutIndice.setVisibility(View.GONE);
            
            if (totalIndice == 0) {
            	tvSomatorioIndiceSemImagem.setVisibility(View.GONE);
            	layoutIndiceSemImagem.setVisibility(View.GONE);
            	tvSomatorioIndiceSemImagem.setText("");
            } else {
            	tvSomatorioIndiceSemImagem.setVisibility(View.VISIBLE);
            	layoutIndiceSemImagem.setVisibility(View.VISIBLE);

                if (totalIndice > 999L)
                	tvSomatorioIndiceSemImagem.setText("999+");
                else
                	tvSomatorioIndiceSemImagem.setText(ocorrencia.getPopularidade());
	        }
            
            // caso esteja como Resolvido
	        if(ocorrencia.getResolvido()) {
        		// Same precedence as the branch with an image: resolved wins over
        		// partner-resolved, and either state forces the counter box to show.
        		resolvidoSemImagem.setVisibility(View.VISIBLE);
        		if(layoutIndiceSemImagem.getVisibility() == View.VISIBLE)
        			layoutIndiceSemImagem.setVisibility(View.VISIBLE);
        		layoutIndiceSemImagem.setPadding(10, 10, 8, 10);
        		resolvidoSemImagem.setImageResource(R.drawable.icone_feed_app_resolvido_duplo);
        		tvSomatorioIndiceSemImagem.setVisibility(View.VISIBLE);
        		layoutIndiceSemImagem.setVisibility(View.VISIBLE);
        	}
	        // caso esteja como Resolvido Parceiro
        	else if(ocorrencia.getResolvidoParceiro()) {
        		resolvidoSemImagem.setVisibility(View.VISIBLE);
        		if(layoutIndiceSemImagem.getVisibility() == View.VISIBLE)
        			layoutIndiceSemImagem.setVisibility(View.VISIBLE);
        		layoutIndiceSemImagem.setPadding(10, 10, 8, 10);
        		resolvidoSemImagem.setImageResource(R.drawable.icone_feed_app_resolvido);
        		tvSomatorioIndiceSemImagem.setVisibility(View.VISIBLE);
        		layoutIndiceSemImagem.setVisibility(View.VISIBLE);
        	}
	        
			// Display size is in pixels, so a screen 1080 pixels wide limits the type text to 930
			// pixels. Only rows without an image get this limit.
			WindowManager wm = (WindowManager) view.getContext()
                    .getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point size = new Point();

			display.getSize(size);
			int width = size.x;
			
			// Limita a largura do tipo a largura da tela menos 150px
			tv.setMaxWidth(width - 150);
        }
        // A new view is inflated on every call and convertView is not reused.
        return view;
    }
}
