/*
 * Adapts a list of Comentario objects to rows of a ListView. It keeps its own ArrayList instead of
 * the ArrayAdapter's storage, so getCount, getItem and getItemId all read that list. Callers fill
 * the list through addComentarioItem and empty it through clear. getView builds each row from
 * scratch and shows a delete icon only on comments written by the user whose id is stored in the
 * "userloginprefs" preferences.
 */
package com.veltaren.vigilante;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.veltaren.vigilante.component.TextViewPlus;
import com.veltaren.vigilante.model.Comentario;
import com.veltaren.vigilante.util.VigilanteConfig;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ComentarioAdapter extends ArrayAdapter<String> {
	private LayoutInflater mInflater;
	private Context mContext;

	private int mViewResourceId;

	private ArrayList<Comentario> mComentarios;
	private String mNextPageUri = "";

	public ComentarioAdapter(Context ctx, int viewResourceId) {
		super(ctx, viewResourceId);

		mContext = ctx;
		mInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mComentarios = new ArrayList<Comentario>();
		mViewResourceId = viewResourceId;
	}

	/**
	 * Empties both the inherited storage and the private list, since getCount reports only the
	 * private list's size.
	 */
	@Override
	public void clear() {
		super.clear();
		mComentarios.clear();
	}

	@Override
	public int getCount() {
		return mComentarios.size();
	}

	/**
	 * Returns the comment author's user id, the same value getView writes into the row's
	 * comentario_usuario_id field.
	 */
	@Override
	public String getItem(int position) {

		return mComentarios.get(position).getUsuarioObject().getId();
	}
	
	public Comentario getItemComentario(int position) {
		
		return mComentarios.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mComentarios.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		view = mInflater.inflate(mViewResourceId, null);

		// The logged-in id is read again for every row, with the empty string as the default when
		// no "user_id" is stored.
		SharedPreferences Pref = mContext.getSharedPreferences(
				"userloginprefs", Context.MODE_PRIVATE);
		String usuario_logado_id = Pref.getString("user_id", "");

		TextViewPlus tv = (TextViewPlus) view
				.findViewById(R.id.comentario_usuario_id);
		tv.setText(mComentarios.get(position).getUsuarioObject().getId());
		tv.setCustomFont(this.getContext(), "fonts/AauxPro-Medium.ttf");

		tv = (TextViewPlus) view.findViewById(R.id.comentario_usuario);
		tv.setText(mComentarios.get(position).getUsuarioObject()
				.getUsername());
		tv.setCustomFont(this.getContext(), "fonts/AauxPro-Medium.ttf");

		tv = (TextViewPlus) view.findViewById(R.id.comentario_texto);
		tv.setText(mComentarios.get(position).getTexto());
		tv.setCustomFont(this.getContext(), "fonts/AauxPro-Medium.ttf");

		// The delete icon is shown only when the row's author id equals the logged-in id and the
		// row's comentario_tipo text is not "H".
		if (usuario_logado_id.equals(mComentarios.get(position).getUsuarioObject()
				.getId())) {
			tv = (TextViewPlus) view.findViewById(R.id.comentario_tipo);
			if (!tv.getText().equals("H")) {
				FrameLayout fl = (FrameLayout) view.findViewById(R.id.comentario_excluir_icone);
				fl.setVisibility(View.VISIBLE);
			}
		}

		// Formats the creation date as day/month/year with a 24-hour clock, using the pt-BR locale
		// from VigilanteConfig.
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm",
				VigilanteConfig.LOCALE_PTBR);
		String data_hora = df.format(mComentarios.get(position).getDataDeCadastro());

		tv = (TextViewPlus) view.findViewById(R.id.comentario_data);
		tv.setText(data_hora);
		tv.setCustomFont(this.getContext(), "fonts/AauxPro-Medium.ttf");

		return view;
	}

	public void addComentarioItem(Comentario comentario) {
		mComentarios.add(comentario);
	}
	
	/**
	 * Holds the empty string until setNextPageUri is called.
	 */
	public String getNextPageUri() {
		return mNextPageUri;
	}

	public void setNextPageUri(String nextPageUri) {
		this.mNextPageUri = nextPageUri;
	}
}
