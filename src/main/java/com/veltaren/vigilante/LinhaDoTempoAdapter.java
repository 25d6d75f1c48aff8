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
	private ArrayList<LinhaDoTempo> mLinhaDoTempo;
	private Context mContext;
	private LayoutInflater mInflater;
	private int mViewResourceId;
	private BtnListViewClickListener mLixeiraClickListener = null;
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
		return mLinhaDoTempo.get(position).getmMensagem();
	}
	
	public LinhaDoTempo getItemLinhaDotTempo(int position){
		return mLinhaDoTempo.get(position);
	}

	@Override
	public long getItemId(int position) {
		String id = mLinhaDoTempo.get(position).getmId();
		return id.length() > 0 ? Long.parseLong(id): 0;
	}



	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View view = mInflater.inflate(mViewResourceId, null);
		
		SharedPreferences prefs = mContext.getSharedPreferences(
				"userloginprefs", Context.MODE_PRIVATE);
		String usuario_logado_id = prefs.getString("user_id", "");

		TextViewPlus txtv1 = (TextViewPlus) view.findViewById(R.id.comentario_usuario_id);
		txtv1.setText(mLinhaDoTempo.get(position).getUsuarioId());
		txtv1.setCustomFont(getContext(), "fonts/AauxPro-Medium.ttf");
		
		TextViewPlus txtv2 = (TextViewPlus) view.findViewById(R.id.comentario_usuario);
		txtv2.setText(mLinhaDoTempo.get(position).getmTitulo());
		txtv2.setCustomFont(getContext(), "fonts/AauxPro-Medium.ttf");
		
		TextViewPlus txtv3 = (TextViewPlus) view.findViewById(R.id.comentario_texto);
		txtv3.setText(mLinhaDoTempo.get(position).getmMensagem());
		txtv3.setCustomFont(getContext(), "fonts/AauxPro-Medium.ttf");
		
		if (usuario_logado_id.equals(mLinhaDoTempo.get(position).getUsuarioId()) &&
			!mLinhaDoTempo.get(position).getmTipo().equals("H")){
			
				FrameLayout imgv1 =(FrameLayout) view.findViewById(R.id.comentario_excluir_icone);
				imgv1.setVisibility(View.VISIBLE);
				imgv1.setTag(Integer.valueOf(position));
				imgv1.setOnClickListener(new View.OnClickListener() {
					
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
		
		TextViewPlus txtv4 = (TextViewPlus) view.findViewById(R.id.comentario_data);
		txtv4.setText(data_hora);
		txtv4.setCustomFont(getContext(), "fonts/AauxPro-Medium.ttf");

		//Alteração da cor de fundo
		String tipo_linha_do_tempo = mLinhaDoTempo.get(position).getmTipo();
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.comentario_layout);
		
		if (tipo_linha_do_tempo.equals("H")) { 
			layout.setBackgroundColor(Color.parseColor("#FFDAA6"));
			txtv4.setTextColor(Color.parseColor("#787878"));
			
		}
		else if (tipo_linha_do_tempo.equals("P") || tipo_linha_do_tempo.equals("R")){
			if (! mLinhaDoTempo.get(position).getmTitulo().equals("Anônimo"))
				layout.setBackgroundColor(Color.parseColor("#FFFADC"));
		}
		else
			layout.setBackgroundColor(Color.parseColor("#F3F3F3"));
		
		TextViewPlus txtv5 = (TextViewPlus) view.findViewById(R.id.comentario_tipo);
		txtv5.setText(mLinhaDoTempo.get(position).getmTipo());
		txtv5.setCustomFont(getContext(), "fonts/AauxPro-Medium.ttf");
		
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
