/*
 * Supplies timeline rows to a list view. Callers append LinhaDoTempo entries with
 * addLinhaDoTempoItem, and getCount, getItem and getView read that private list instead of the
 * ArrayAdapter's own storage. Each row shows the user id, title, message, formatted date and type,
 * with a background chosen by entry type. A trash icon appears on the logged-in user's own non-"H"
 * entries and reports the row position to the listener given at construction. A next-page URI is
 * kept alongside for the caller's paging.
 */
package com.veltaren.vigilante;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.veltaren.vigilante.component.TextViewPlus;
import com.veltaren.vigilante.model.LinhaDoTempo;
import com.veltaren.vigilante.util.BtnListViewClickListener;
import com.veltaren.vigilante.util.VigilanteConfig;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class LinhaDoTempoAdapter extends ArrayAdapter<String> {
	/**
	 * Backing store for every row; the superclass list is never filled, so positions here are the
	 * positions the list view sees.
	 */
	private ArrayList<LinhaDoTempo> mLinhaDoTempo;
	private Context mContext;
	private LayoutInflater mInflater;
	private int mViewResourceId;
	/**
	 * Receives the row position when a trash icon is tapped; if it is null, taps do nothing.
	 */
	private BtnListViewClickListener mLixeiraClickListener = null;
	/**
	 * Paging link set and read by the caller; it starts as an empty string, not null.
	 */
	private String mNextPageUri = "";

	public LinhaDoTempoAdapter(Context ctx, int viewResourceId, BtnListViewClickListener listener) {

		super(ctx, viewResourceId);

		mContext = ctx;
		mInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLinhaDoTempo = new ArrayList<LinhaDoTempo>();
		mViewResourceId = viewResourceId;
		mLixeiraClickListener  = listener;

	}

	/**
	 * Empties both the superclass list and mLinhaDoTempo, which is the list getCount reports.
	 */
	public void clear() {
		super.clear();
		mLinhaDoTempo.clear();
	}

	@Override
	public int getCount() {
		return mLinhaDoTempo.size();
	}

	@Override
	public String getItem(int position) {
		// The String item of this adapter is the entry's message text, not its title.
		return mLinhaDoTempo.get(position).getmMensagem();
	}
	
	public LinhaDoTempo getItemLinhaDoTempo(int position){
		return mLinhaDoTempo.get(position);
	}

	@Override
	public long getItemId(int position) {
		String id = mLinhaDoTempo.get(position).getmId();
		// An empty id maps to 0; otherwise the id text is parsed as a decimal long, so "42" gives
		// 42.
		return id.length() > 0 ? Long.parseLong(id): 0;
	}



	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A fresh row is inflated on every call, so the trash icon always starts with the layout's
		// own visibility and no state carries over from another row.
		View view = mInflater.inflate(mViewResourceId, null);
		
		SharedPreferences prefs = mContext.getSharedPreferences(
				"userloginprefs", Context.MODE_PRIVATE);
		// The logged-in user's id is read from preferences for each row; the empty default matches
		// only entries whose user id is also empty.
		String usuario_logado_id = prefs.getString("user_id", "");

		TextViewPlus tvUsuarioId = (TextViewPlus) view.findViewById(R.id.comentario_usuario_id);
		tvUsuarioId.setText(mLinhaDoTempo.get(position).getUsuarioId());
		tvUsuarioId.setCustomFont(getContext(), "fonts/AauxPro-Medium.ttf");
		
		TextViewPlus tvTitulo = (TextViewPlus) view.findViewById(R.id.comentario_usuario);
		tvTitulo.setText(mLinhaDoTempo.get(position).getmTitulo());
		tvTitulo.setCustomFont(getContext(), "fonts/AauxPro-Medium.ttf");
		
		TextViewPlus tvMensagem = (TextViewPlus) view.findViewById(R.id.comentario_texto);
		tvMensagem.setText(mLinhaDoTempo.get(position).getmMensagem());
		tvMensagem.setCustomFont(getContext(), "fonts/AauxPro-Medium.ttf");
		
		// Only the logged-in user's own entries get the trash icon, and never those of type "H".
		// The position is stored in the tag so the click reports the row this view was bound to.
		if (usuario_logado_id.equals(mLinhaDoTempo.get(position).getUsuarioId()) &&
			!mLinhaDoTempo.get(position).getmTipo().equals("H")){
			
				FrameLayout flExcluir =(FrameLayout) view.findViewById(R.id.comentario_excluir_icone);
				flExcluir.setVisibility(View.VISIBLE);
				flExcluir.setTag(Integer.valueOf(position));
				flExcluir.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (mLixeiraClickListener != null){
							mLixeiraClickListener.onBtnClick((Integer) v.getTag());
						}
					}
				});
					
		}

		//Formatação da data e hora
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm", VigilanteConfig.LOCALE_PTBR);
		String data_hora = df.format(mLinhaDoTempo.get(position).getmDataDeCadastro());
		
		TextViewPlus tvData = (TextViewPlus) view.findViewById(R.id.comentario_data);
		tvData.setText(data_hora);
		tvData.setCustomFont(getContext(), "fonts/AauxPro-Medium.ttf");

		//Alteração da cor de fundo
		String tipo_linha_do_tempo = mLinhaDoTempo.get(position).getmTipo();
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.comentario_layout);
		
		// Type "H" gets its own background and grey date text. "P" and "R" are tinted unless the
		// title is "Anônimo", in which case the layout keeps its default background. Any other
		// type gets a third background.
		if (tipo_linha_do_tempo.equals("H")) { 
			layout.setBackgroundColor(Color.parseColor("#FFDAA6"));
			tvData.setTextColor(Color.parseColor("#787878"));
			
		}
		else if (tipo_linha_do_tempo.equals("P") || tipo_linha_do_tempo.equals("R")){
			if (! mLinhaDoTempo.get(position).getmTitulo().equals("Anônimo"))
				layout.setBackgroundColor(Color.parseColor("#FFFADC"));
		}
		else
			layout.setBackgroundColor(Color.parseColor("#F3F3F3"));
		
		TextViewPlus tvTipo = (TextViewPlus) view.findViewById(R.id.comentario_tipo);
		tvTipo.setText(mLinhaDoTempo.get(position).getmTipo());
		tvTipo.setCustomFont(getContext(), "fonts/AauxPro-Medium.ttf");
		
		return view;
	}

	public void addLinhaDoTempoItem(LinhaDoTempo linhaDoTempo) {
		mLinhaDoTempo.add(linhaDoTempo);
	}
	
	public String getNextPageUri(){
		return mNextPageUri;
	}
	
	public void setNextPageUri(String nextPageUri){
		mNextPageUri = nextPageUri;
	}

}
