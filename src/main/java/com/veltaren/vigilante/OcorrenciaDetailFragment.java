/*
 * Shows one occurrence in detail and lets the user toggle the social reactions "eu vi", "apoio",
 * "falso alerta" and "resolvido" on it. onCreate finds the FeedItem in FeedContent.ITEM_MAP by the
 * argument id, or rebuilds it from a notification JSON kept in SharedPreferences; onCreateView
 * binds the Ocorrencia to the views and calls atualizarIndices, whose GetIndicesComentario task
 * fetches current counters and checked flags and rewrites both the Ocorrencia and the buttons.
 * Clicks change only local flags and counters; performPostSocialButtons sends the flags that
 * differ from the server's when the fragment pauses. Every server call is first scheduled on the
 * shared mTimer and then posted to the UI thread, and the timer is cancelled in onStop and
 * recreated in onStart or onResume.
 */
package com.veltaren.vigilante;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.veltaren.vigilante.component.ButtonPlus;
import com.veltaren.vigilante.component.TouchImageView;
import com.veltaren.vigilante.feed.FeedContent;
import com.veltaren.vigilante.model.Ocorrencia;
import com.veltaren.vigilante.model.OcorrenciaIndices;
import com.veltaren.vigilante.notificacao.Notificacao;
import com.veltaren.vigilante.notificacao.NotificacaoJsonSerializer;
import com.veltaren.vigilante.util.BitmapManager;
import com.veltaren.vigilante.util.VigilanteConfig;
import com.veltaren.vigilante.webservice.HttpUtil;
import com.veltaren.vigilante.webservice.ServerEditOcorrencia;
import com.veltaren.vigilante.webservice.ServerGetBitmap;
import com.veltaren.vigilante.webservice.ServerPostComentario;
import com.veltaren.vigilante.webservice.ServerPostMode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * A fragment representing a single Ocorrencia detail screen.
 */
public class OcorrenciaDetailFragment extends Fragment {
	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";

	/**
	 * The feed item this fragment is presenting.
	 */
	private FeedContent.FeedItem mItem;
	/**
	 * Root of the inflated layout; the indices task and the image click listener look up their
	 * views through it after onCreateView has returned.
	 */
	private View mRootView;
	/**
	 * Occurrence being shown, taken from mItem in onCreateView and left null when no item was
	 * found; onResume, onPause and the menu check for null before using it.
	 */
	private Ocorrencia mOcorrencia;
	/**
	 * Reaction buttons; their pressed and selected states mirror the mChecked flags through
	 * atualizarBotoesMarcados.
	 */
	private LinearLayout bt_euvi;
	private LinearLayout bt_apoiar;
	private LinearLayout bt_falso_alerta;
	private LinearLayout bt_comentar;
	private LinearLayout bt_resolvido;
	/**
	 * Opens the comment list; a badge next to it shows the comment count when that count is above
	 * zero.
	 */
	private ButtonPlus bt_comentario_plus;
	/**
	 * Logged-in user's id from "userloginprefs", or "" when absent; compared with the owner's id
	 * to decide how the resolved button is drawn.
	 */
	private String mUserId;
	/**
	 * Owner's confirmation dialog for changing the resolved status, built on first use in
	 * confirmarResolvidoDono and reused afterwards.
	 */
	private Dialog mResolvidoConfirmDialog;
	/**
	 * Built in onCreate and shown each time the delete menu action is chosen.
	 */
	private AlertDialog.Builder mExcluirDialogBuilder;
	
	/**
	 * Counter labels; actionSocialClickButtons parses their current text as an int to add or
	 * remove one vote.
	 */
	private TextView tv_euvi_indice;
	private TextView tv_apoiar_indice;
	private TextView tv_falso_alerta_indice;
	private TextView tv_comentar_indice;
	private TextView tv_resolvido_indice;
	private TextView tv_botao_comentario_indice;
	
	/**
	 * Local reaction state. initBotoesFlags copies it from the Ocorrencia, clicks toggle it, and
	 * performPostSocialButtons sends each flag that no longer matches the Ocorrencia's flag.
	 * mCheckedComentario is only read from the Ocorrencia and is never toggled here.
	 */
	private boolean mCheckedEuVi = false;
	private boolean mCheckedApoio = false;
	private boolean mCheckedFalsoAlerta = false;
	private boolean mCheckedComentario = false;
	private boolean mCheckedResolvidoSocial = false;
	
	/**
	 * Background thread used for all server work; each task runs with zero delay and hands off to
	 * the UI thread. A cancelled Timer cannot schedule again, so onStop nulls the field and the
	 * start and resume callbacks create a new one.
	 */
	private Timer mTimer = new Timer();
	
	/**
	 * Set in onCreateOptionsMenu and null until then, which is why checkTrashIconVisibility checks
	 * it.
	 */
	private Menu mMenu = null;
	
	/**
	 * Recreates the timer that onStop cancelled and nulled when the fragment becomes visible
	 * again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if(mTimer == null)
			mTimer = new Timer(); 
	}

	/**
	 * Re-fetches the indices on every resume so that counters changed elsewhere, for example in
	 * the comment list, are shown again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(mTimer == null)
			mTimer = new Timer(); 
		if(mOcorrencia != null)
			atualizarIndices();
	}

	/**
	 * Sends the reaction changes made while the screen was visible; nothing is sent when no
	 * occurrence was loaded.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.d("OcorreciaDetail - ONPAUSE", "performPostSocial");
		 if(mOcorrencia != null)
				this.performPostSocialButtons();
	}

	/**
	 * Timer.cancel discards tasks that have not started yet, and the field stays null until
	 * onStart or onResume replaces it.
	 */
	@Override
	public void onStop() {
		super.onStop();
		mTimer.cancel();
		mTimer.purge();
		mTimer = null;
	}
	
	/**
	 * Resolves which feed item to show before any view exists; the options menu is enabled here so
	 * the delete action can appear.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		// When the launching intent asked for it, marks read notifications for deletion before the
		// item is looked up.
		if(getArguments().containsKey("com.veltaren.vigilante.action.DELETE_NOTIFICATIONS")  
				&& getArguments().getBoolean("com.veltaren.vigilante.action.DELETE_NOTIFICATIONS",false) ){
			
			deletarNotificacoesLidas(getActivity());
		}
				
		// User id read once here and compared later with the occurrence owner's id.
		SharedPreferences userLoginPrefs = getActivity().getSharedPreferences(
				"userloginprefs", Context.MODE_PRIVATE);
		mUserId = userLoginPrefs.getString("user_id", "");
		
		if (getArguments().containsKey(ARG_ITEM_ID)) {
			String arg_item_id =  getArguments().getString(ARG_ITEM_ID);
			Log.d("Detail DEBUG!!","arg_item_id: "+arg_item_id);
			Log.d("Detail DEBUG!!","item_map: "+FeedContent.ITEM_MAP.toString());
			
			// The id is missing from the feed map (for example, when the screen is opened from a
			// notification), so the occurrence is rebuilt from the stored notification JSON, which
			// adds it to the map.
			if (FeedContent.ITEM_MAP.isEmpty() || !FeedContent.ITEM_MAP.containsKey(arg_item_id)) {
				
				if(getOcorrenciaFromJson()){
					Log.d("DETAIL -> get Ocorrencia via json","SUCCESS!");
					Log.d("Detail DEBUG!!","item_map: "+FeedContent.ITEM_MAP.toString());
					// When the stored notification holds a different occurrence, the id is
					// replaced by that of the first entry the map's iterator returns, provided its
					// Ocorrencia is not null.
					if(!FeedContent.ITEM_MAP.containsKey(arg_item_id)){
						Log.d("Detail DEBUG!!","INVALID arg_item_id: "+arg_item_id);
						Iterator<FeedContent.FeedItem> item_it = (FeedContent.ITEM_MAP.values()).iterator();
						if(item_it.hasNext()){
							Ocorrencia o = item_it.next().getOcorrencia();
							if(o != null){
								arg_item_id = Long.toString(o.getId());
								Log.d("Detail DEBUG!!","NEW arg_item_id: "+arg_item_id);
							}
						}
					}
				}
				else{
					Log.e("DETAIL -> get Ocorrencia via json","FAIL!");
				}
			}
			
			// mItem stays null when the id is still unknown; onCreateView then returns the layout
			// without binding any data.
			mItem = FeedContent.ITEM_MAP.get(arg_item_id);
		}
		
		initExcluirDialog();
	}

	/**
	 * Only sets the boolean "delete" in the "notificacaoupdate" preferences; commit writes it
	 * synchronously before returning.
	 */
	private void deletarNotificacoesLidas(Context context){
		SharedPreferences update_pref = context.getSharedPreferences(
				"notificacaoupdate", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = update_pref.edit();
		editor.putBoolean("delete", true);
		editor.commit();
	}
	
	/**
	 * Reads "notificacaojson" as a JSON array and uses only its first element, deserialized as a
	 * Notificacao through NotificacaoJsonSerializer, to add a FeedItem keyed by the occurrence id.
	 * Returns true only when an item was added; an empty string, an empty array or malformed JSON
	 * (JsonSyntaxException) returns false.
	 */
	private boolean getOcorrenciaFromJson(){
		boolean ok = false;
		try{
			SharedPreferences update_pref = getActivity().getSharedPreferences(
					"notificacaoupdate", Context.MODE_PRIVATE);
			String noti_json = update_pref.getString("notificacaojson", "");
			
			if(!noti_json.isEmpty()){
				Log.d("DETAIL -> getOcorrenciaFromJson-> json",noti_json);
				GsonBuilder gsonBuilder = new GsonBuilder();
				// Dates in the stored JSON carry seconds but no zone or milliseconds; other forms
				// fail to parse.
				gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				gsonBuilder.registerTypeAdapter(Notificacao.class, new NotificacaoJsonSerializer());
				Gson gson = gsonBuilder.create();

				JsonArray notificacoes = gson.fromJson(noti_json, JsonArray.class);
				 
				Iterator<JsonElement> iterator = notificacoes.iterator();
				if (iterator.hasNext()) {
					JsonElement json_notificacao = iterator.next();
					Log.d("JSON notificacao", json_notificacao.toString());
					Notificacao notificacao = gson.fromJson(json_notificacao, Notificacao.class);
					Ocorrencia ocorrencia = notificacao.getOcorrenciaObject();
					// Key is the decimal id, the same form used for ARG_ITEM_ID and for
					// Long.toString elsewhere.
					String ocorrencia_id = String.valueOf(ocorrencia.getId());
					Log.d("DETAIL -> getOcorrenciaFromJson-> ocorrenciaID","Ocorrencia id: "+ocorrencia_id);
					FeedContent.addItem(new FeedContent.FeedItem(ocorrencia_id, ocorrencia));
					ok = true;
				}
			}
			else
				Log.d("DETAIL -> getOcorrenciaFromJson-> json","NAO EXISTE JSON!");
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return ok;
	}
	
	/**
	 * The positive button starts the delete request, returns RESULT_OK with the occurrence id
	 * under "exclude", and finishes the activity. This work runs on the UI thread after a hop
	 * through the timer. The negative button needs no code because the dialog closes itself.
	 */
	private void initExcluirDialog(){
		mExcluirDialogBuilder = new AlertDialog.Builder(getActivity());
		mExcluirDialogBuilder.setTitle("Deseja mesmo excluir a ocorrência?");
		mExcluirDialogBuilder.setPositiveButton("Excluir", new DialogInterface.OnClickListener() {
		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {

								Intent it = new Intent();
								// Lets the calling activity know which occurrence was deleted.
								it.putExtra("exclude", mOcorrencia.getId());
								ServerEditOcorrencia post = new ServerEditOcorrencia(getActivity(),
										mOcorrencia);
								post.execute("delete");
							    getActivity().setResult(Activity.RESULT_OK, it);
							    getActivity().finish();
							}
						});
					}
				}, 0);
				
			}
		});
		mExcluirDialogBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
	}
	
	/**
	 * The menu may be created before or after onCreateView; whichever call to
	 * checkTrashIconVisibility runs second finds both the menu and the occurrence, so both orders
	 * work.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		mMenu = menu;
		inflater.inflate(R.menu.ocorrencia_detail, menu);
		if(mOcorrencia != null)
			this.checkTrashIconVisibility();
	}
	
	/**
	 * Only the delete action is handled here; it asks for confirmation first, and every item still
	 * reaches the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if(item.getItemId() == R.id.action_delete){
			Log.d("OcorrenciaDetailFragment->OnOptionsItemSelected", "Clicado Excluir!");
			mExcluirDialogBuilder.show();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Overwrites the local flags with the ones stored on the Ocorrencia. It runs in onCreateView
	 * and again after each successful indices fetch.
	 */
	public void initBotoesFlags(){
		mCheckedApoio = mOcorrencia.isCheckedApoio();
		mCheckedComentario = mOcorrencia.isCheckedComentario();
		mCheckedEuVi = mOcorrencia.isCheckedEuVi();
		mCheckedFalsoAlerta = mOcorrencia.isCheckedFalso();
		mCheckedResolvidoSocial =  mOcorrencia.isCheckedResolvidoSocial();
	}
	
	/**
	 * Sets both pressed and selected on each button from the local flags. When the occurrence is
	 * resolved and the current user owns it, matched by id, the resolved button is shown on
	 * whatever the social flag says.
	 */
	public void atualizarBotoesMarcados(){
		
		bt_euvi.setPressed(mCheckedEuVi);
		bt_apoiar.setPressed(mCheckedApoio);
		bt_falso_alerta.setPressed(mCheckedFalsoAlerta);
		bt_comentar.setPressed(mCheckedComentario);
		bt_resolvido.setPressed(mCheckedResolvidoSocial);
		bt_euvi.setSelected(mCheckedEuVi);
		bt_falso_alerta.setSelected(mCheckedFalsoAlerta);
		bt_apoiar.setSelected(mCheckedApoio);
		bt_comentar.setSelected(mCheckedComentario);
		bt_resolvido.setSelected(mCheckedResolvidoSocial);
		if(mOcorrencia.getResolvido() && mOcorrencia.getUsuarioObject().getId().equals(mUserId)){
			bt_resolvido.setSelected(mOcorrencia.getResolvido());
			bt_resolvido.setPressed(mOcorrencia.getResolvido());
		}
	}
	
	/**
	 * Shows and enables delete only when the occurrence's usuario string equals the stored
	 * "user_uri"; an empty stored value matches only an empty usuario.
	 */
	public void checkTrashIconVisibility(){
		Log.d("OcorrenciaDetailFragment->checkTrashIconVisibility", "Testando botao de lixo!");
		SharedPreferences userDataPref = getActivity().getSharedPreferences("userloginprefs", 
				Context.MODE_PRIVATE);
		String user_uri = userDataPref.getString("user_uri", "");
		
		if(mOcorrencia.getUsuario().equals(user_uri)){
			if( mMenu != null ){
				mMenu.findItem(R.id.action_delete).setVisible(true);
				mMenu.findItem(R.id.action_delete).setEnabled(true);
			}
		}
		else{
			if( mMenu != null ){
				mMenu.findItem(R.id.action_delete).setVisible(false);
				mMenu.findItem(R.id.action_delete).setEnabled(false);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Button references are bound even when no item was found, but listeners and data are
		// attached only inside the mItem check.
		mRootView = inflater.inflate(R.layout.fragment_ocorrencia_detail, container, false);
		
		bt_euvi = (LinearLayout) mRootView.findViewById(R.id.bt_euvi);
		bt_apoiar = (LinearLayout)mRootView.findViewById(R.id.bt_apoiar);
		bt_falso_alerta = (LinearLayout)mRootView.findViewById(R.id.bt_falso);
		bt_comentar = (LinearLayout)mRootView.findViewById(R.id.bt_comentar);
		bt_resolvido = (LinearLayout)mRootView.findViewById(R.id.bt_resolvido);
		bt_comentario_plus = (ButtonPlus)mRootView.findViewById(R.id.comentar_ocorrencia_button);
		
		// The calls below run in order: owner check for the menu, local flags from the model,
		// button states, and then an asynchronous refresh from the server.
		if (mItem != null) {
			mOcorrencia = mItem.getOcorrencia();
			//testando botao de excluir ocorrencia
			this.checkTrashIconVisibility();
			// Initializing flags
			this.initBotoesFlags();
			
			// Atualizando botoes
			this.atualizarBotoesMarcados();
			
			//Atualizando Indices do servidor
			this.atualizarIndices();
			
			// The date and the hour of the incident are formatted separately, with the pt-BR
			// locale, and shown after the short address.
			DateFormat dataFormat = new SimpleDateFormat("dd/MM/yyyy", VigilanteConfig.LOCALE_PTBR);
			DateFormat horaFormat = new SimpleDateFormat("HH:mm", VigilanteConfig.LOCALE_PTBR);

			String dataSinistro = "Data: " + dataFormat.format(mOcorrencia.getDataDeSinistro());
			String horaSinistro = " - Hora: " + horaFormat.format(mOcorrencia.getDataDeSinistro());
			
			String delator;
			// Anonymous occurrences show a fixed label and never the author's username.
			if(mOcorrencia.getAnonimo()){
				delator = "Anônimo";
			}else{
				delator = mOcorrencia.getUsuarioObject().getUsername();
			}
			
			TextView descricao = ((TextView) mRootView.findViewById(R.id.ocorrencia_descricao));
			// With no description, the text already in the layout is kept and drawn grey and
			// italic across its whole length.
			if(mOcorrencia.getDescricao() != null && !mOcorrencia.getDescricao().equals("")){
				descricao.setText(mOcorrencia.getDescricao());
			}else{
				descricao.setTextColor(Color.GRAY);
				SpannableString spanString = new SpannableString(descricao.getText());
				spanString.setSpan(new StyleSpan(Typeface.ITALIC), 0, spanString.length(), 0);
				descricao.setText(spanString);
			}
			((TextView) mRootView.findViewById(R.id.ocorrencia_endereco)).setText(mOcorrencia.getAddressResumido() + "\n" 
					+ dataSinistro + horaSinistro);
			
			ImageView iconeTipo = (ImageView) mRootView.findViewById(R.id.ocorrencia_icone);
			// Icon URL is the server base plus the type's icon path; a cached bitmap is used when
			// present, otherwise the image held on the type object.
			String icone_url = "https://server.example:443" + mOcorrencia.getTipoObject().getIcone();
			Bitmap icone_bitmap = BitmapManager.getBitmapManager().getBitmapIcon(icone_url);
			if(icone_bitmap != null)
				iconeTipo.setImageBitmap(icone_bitmap);
			else
				iconeTipo.setImageBitmap(mOcorrencia.getTipoObject().getIconeImagem());
			
			DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm",VigilanteConfig.LOCALE_PTBR);
	        String data_hora = df.format(mOcorrencia.getDataDeCadastro());
			((TextView) mRootView.findViewById(R.id.ocorrencia_data)).setText(data_hora);
			
			TextView tipoOcorrencia =((TextView) mRootView.findViewById(R.id.ocorrencia_nome));
			tipoOcorrencia.setText(mOcorrencia.getTipoObject().getNome());
			// For private occurrences ("P"), two spaces are prepended and an ImageSpan covers only
			// the first one, so the icon is followed by one space and then the type name.
			if(mOcorrencia.getAtivo().equals("P")){
				SpannableString tipoComIcone = new SpannableString("  " + tipoOcorrencia.getText().toString());
				
				ImageSpan iconePrivada = new ImageSpan(mRootView.getContext(), R.drawable.botao_invisivel_transp_low_small);
				tipoComIcone.setSpan(iconePrivada, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

				tipoOcorrencia.setText(tipoComIcone);
			}
			
			((TextView) mRootView.findViewById(R.id.ocorrencia_autor)).setText(delator);

			Log.d("-->> Total Euvi: ", mOcorrencia.getTotalEuVi());
			tv_euvi_indice = (TextView) mRootView.findViewById(R.id.bt_txt_social_total_euvi);
			// Totals are strings from the model and are shown unchanged; each button's click
			// handler goes to actionSocialClickButtons with a type key.
			tv_euvi_indice.setText(mOcorrencia.getTotalEuVi());
			bt_euvi.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							actionSocialClickButtons("euvi");
						}
					});
			
			Log.d("-->> Total Apoio: ", mOcorrencia.getTotalApoio());
			tv_apoiar_indice = (TextView) mRootView.findViewById(R.id.bt_txt_social_total_apoiar);
			tv_apoiar_indice.setText(mOcorrencia.getTotalApoio());
			bt_apoiar.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							actionSocialClickButtons("apoioOcorrencia");
						}
					});
			
			Log.d("-->> Total Falso: ", mOcorrencia.getTotalFalso());
			tv_falso_alerta_indice = (TextView) mRootView.findViewById(R.id.bt_txt_social_total_falso);
			tv_falso_alerta_indice.setText(mOcorrencia.getTotalFalso());
			bt_falso_alerta.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							actionSocialClickButtons("falsaOcorrencia");
						}
					});
			
			Log.d("-->> Total Comentario: ", mOcorrencia.getTotalComentario());
			tv_comentar_indice = (TextView) mRootView.findViewById(R.id.bt_txt_social_total_comentar);
			tv_comentar_indice.setText(mOcorrencia.getTotalComentario());
			bt_comentar.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							actionSocialClickButtons("comentario");
						}
					});
			
			tv_botao_comentario_indice = (TextView) mRootView.findViewById(R.id.indice_botao_comentario);
			
			// Long.parseLong throws NumberFormatException on a non-numeric total; the badge is
			// visible only for counts above zero, so a total of "3" shows "3" and "0" hides it.
			if(Long.parseLong(mOcorrencia.getTotalComentario()) > 0){
				tv_botao_comentario_indice.setText(mOcorrencia.getTotalComentario());
				tv_botao_comentario_indice.setVisibility(View.VISIBLE);
			}
			else
				tv_botao_comentario_indice.setVisibility(View.GONE);
			
			// Opens the comment list for this occurrence, passing the id as a decimal string.
			bt_comentario_plus.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(arg0.getContext(), ComentarioListActivity.class);
							intent.putExtra("ocorrencia_id", Long.toString(mOcorrencia.getId()));
					        startActivity(intent);
						}
					});
			
			Log.d("-->> Total Resolvido: ", mOcorrencia.getTotalResolvido());
			tv_resolvido_indice = (TextView) mRootView.findViewById(R.id.bt_txt_social_total_resolvido);
			tv_resolvido_indice.setText(mOcorrencia.getTotalResolvido());
			// The owner, matched by stored username, gets the confirmation that changes the
			// occurrence's own resolved status; any other user just toggles the social "resolvido"
			// vote.
			bt_resolvido.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							SharedPreferences prefs = arg0.getContext().getSharedPreferences("userloginprefs",
									Context.MODE_PRIVATE);
							String username = prefs.getString("username", "");
							if(mOcorrencia.getUsuarioObject().getUsername().equals(username))
								confirmarResolvidoDono();
							else
								actionSocialClickButtons("resolvidosocial");
						}
					});

			// baixando imagem 1
			if(mOcorrencia.getImagemUm() != null && !mOcorrencia.getImagemUm().equals("")){

				Log.d("carregando imagem da ocorrencia",""+mOcorrencia.getImagemUm());
		    	ImageButton imagem_um = (ImageButton)mRootView.findViewById(R.id.ocorrencia_img1);
		    	
		    	// Uses the cached bitmap when present; otherwise ServerGetBitmap downloads the
		    	// image into the button.
		    	String bitmap_url = "https://server.example:443" + mOcorrencia.getImagemUm();
				Bitmap bitmap = BitmapManager.getBitmapManager().getBitmapImage(bitmap_url);
				if(bitmap != null)
					imagem_um.setImageBitmap(bitmap);
				else
					new ServerGetBitmap(getActivity(),imagem_um).execute(bitmap_url);		
				
				// The enlarged view opens only when the button's bitmap does not equal the default
				// image's bitmap, that is, once a real image is shown. The cast assumes the
				// drawable is a BitmapDrawable.
				imagem_um.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {

				    	ImageButton imagem_um = (ImageButton)mRootView.findViewById(R.id.ocorrencia_img1);
						Bitmap bitmap = ((BitmapDrawable)imagem_um.getDrawable()).getBitmap();
				    	Bitmap defaultImage = ((BitmapDrawable) (getResources().getDrawable(R.drawable.image_default))).getBitmap();
						
				    	// ckeck if the shown image is different from default image so we can show an image bigger
				    	if(!defaultImage.equals(bitmap)){
				    		// Touching outside does not close the dialog; back cancels it and
				    		// re-applies the button states, while "Voltar" dismisses it without
				    		// calling the cancel listener.
				    		final Dialog dialog = new Dialog(mRootView.getContext(),R.style.CustomAlertDialog);
				    		dialog.setCanceledOnTouchOutside(false);
				    		dialog.setContentView(R.layout.dialog_imagem_maior);
			
				    		TouchImageView image = (TouchImageView) dialog.findViewById(R.id.imagem_ampliada);
				    		image.setImageBitmap(bitmap);
				    		
				    		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								
								@Override
								public void onCancel(DialogInterface dialog) {
									atualizarBotoesMarcados();
								}
							});
				    		
				    		Button btVoltar = (Button)dialog.findViewById(R.id.btVoltar);
				    		btVoltar.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
				    		
				       		dialog.show();
				    	}
				    	
					}
				});
			
			}
			else{
				// Without a first image, the image button is removed from the layout.
				mRootView.findViewById(R.id.ocorrencia_img1).setVisibility(View.GONE);
			}

		}
		
		return mRootView;
	}

	/**
	 * AsyncTask has to be started on the UI thread, so the timer task posts to runOnUiThread
	 * before it executes GetIndicesComentario with a URL that filters by this occurrence's id.
	 */
	private void atualizarIndices(){
		mTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						String indices_url = "https://server.example:443/api/v1/ocorrenciaindices/?id__exact="
								+mOcorrencia.getId()+"&format=json";
						new GetIndicesComentario(getActivity()).execute(indices_url);
					}
				});
			}
		}, 0);
	}
	
	/**
	 * For each of the four reactions whose local flag differs from the model flag, schedules one
	 * post. With no record yet (id below 0) it creates one with "S" against the occurrence id;
	 * otherwise it updates that record with "S" or "N". Example: euvi off with EuViID -1, tapped
	 * once, so CREATE ("euvi","S",occurrenceId); euvi on with EuViID 42, tapped off, so UPDATE
	 * ("euvi","N","42").
	 */
	private void performPostSocialButtons() {
		  
		  if(this.mCheckedEuVi != mOcorrencia.isCheckedEuVi()){
			  mTimer.schedule(new TimerTask() {
						
					@Override
					public void run() {
							getActivity().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									if(mOcorrencia.getEuViID() < 0){
										ServerPostComentario post = new ServerPostComentario(getActivity(), ServerPostMode.CREATE);
										post.execute("euvi","S",Long.toString(mOcorrencia.getId()));
									}
									else{
										String s = mCheckedEuVi?"S":"N";
										ServerPostComentario post = new ServerPostComentario(getActivity(), ServerPostMode.UPDATE);
										post.execute("euvi",s,Long.toString(mOcorrencia.getEuViID()));
									}
								}
							});
						}
					}, 0);
		  }
		  
		  if(this.mCheckedFalsoAlerta != mOcorrencia.isCheckedFalso()) {
			  mTimer.schedule(new TimerTask() {
				
					@Override
					public void run() {
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if(mOcorrencia.getFalsoID() < 0){
									ServerPostComentario post = new ServerPostComentario(getActivity(), ServerPostMode.CREATE);
									post.execute("falsaOcorrencia","S",Long.toString(mOcorrencia.getId()));
								}
								else{
									String s = mCheckedFalsoAlerta?"S":"N";
									ServerPostComentario post = new ServerPostComentario(getActivity(), ServerPostMode.UPDATE);
									post.execute("falsaOcorrencia",s,Long.toString(mOcorrencia.getFalsoID()));
								}
							}
						});
					}
				}, 0);
		  }
		  
		  if(this.mCheckedApoio != mOcorrencia.isCheckedApoio()) {
			  mTimer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if(mOcorrencia.getApoioID() < 0){
									ServerPostComentario post = new ServerPostComentario(getActivity(), ServerPostMode.CREATE);
									post.execute("apoioOcorrencia","S",Long.toString(mOcorrencia.getId()));
								}
								else{
									String s = mCheckedApoio?"S":"N";
									ServerPostComentario post = new ServerPostComentario(getActivity(), ServerPostMode.UPDATE);
									post.execute("apoioOcorrencia",s,Long.toString(mOcorrencia.getApoioID()));
								}
							}
						});
					}
				}, 0);
		  }
		  
		  if(this.mCheckedResolvidoSocial != mOcorrencia.isCheckedResolvidoSocial()) {
			  mTimer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if(mOcorrencia.getResolvidoID() < 0){
									ServerPostComentario post = new ServerPostComentario(getActivity(), ServerPostMode.CREATE);
									post.execute("resolvidosocial","S",Long.toString(mOcorrencia.getId()));
								}
								else{
									String s = mCheckedResolvidoSocial?"S":"N";
									ServerPostComentario post = new ServerPostComentario(getActivity(), ServerPostMode.UPDATE);
									post.execute("resolvidosocial",s,Long.toString(mOcorrencia.getResolvidoID()));
								}
							}
						});
					}
				}, 0);
		  }

	}
	
	/**
	 * Flips the local flag and moves the shown counter by one, never below zero: "3" turned on
	 * becomes "4", and "0" turned off stays "0". Non-numeric counter text is caught after the flag
	 * has already flipped, leaving the counter unchanged. Nothing is sent here; onPause sends it.
	 * The button states are always refreshed at the end.
	 */
	private void actionSocialClickButtons(String tipoComentario) {
		try {
			int indice;
			if(tipoComentario.equals("euvi")) {
				  this.mCheckedEuVi = !this.mCheckedEuVi;
				  indice = Integer.parseInt(tv_euvi_indice.getText().toString());
				  if(this.mCheckedEuVi)
					  indice++;
				  else
					  indice--;
				  tv_euvi_indice.setText(Integer.toString(Math.max(indice, 0)));
			}
			else if(tipoComentario.equals("falsaOcorrencia")) {
				  this.mCheckedFalsoAlerta = !this.mCheckedFalsoAlerta;
	
				  indice = Integer.parseInt(tv_falso_alerta_indice.getText().toString());
				  if(this.mCheckedFalsoAlerta)
					  indice++;
				  else
					  indice--;
				  tv_falso_alerta_indice.setText(Integer.toString(Math.max(indice, 0)));
			}
	
			else if(tipoComentario.equals("resolvidosocial")) {
				  this.mCheckedResolvidoSocial = !this.mCheckedResolvidoSocial;
				  
				  indice = Integer.parseInt(tv_resolvido_indice.getText().toString());
				  if(this.mCheckedResolvidoSocial)
					  indice++;
				  else
					  indice--;
				  tv_resolvido_indice.setText(Integer.toString(Math.max(indice, 0)));
			}
			
			else if(tipoComentario.equals("apoioOcorrencia")) {
				  this.mCheckedApoio = !this.mCheckedApoio;
				  
				  indice = Integer.parseInt(tv_apoiar_indice.getText().toString());
				  if(this.mCheckedApoio)
					  indice++;
				  else
					  indice--;
				  tv_apoiar_indice.setText(Integer.toString(Math.max(indice, 0)));
		  }
			else if(tipoComentario.equals("comentario")) {
				  Intent intent = new Intent(getActivity(), ComentarioListActivity.class);
				  intent.putExtra("ocorrencia_id", Long.toString(mOcorrencia.getId()));
		          startActivity(intent);
		    }

		} catch (NumberFormatException e) {
			Log.e("OcorrenciaDetailFragment Integer parse ERROR!",
					"erro ao interpretar indice do " + tipoComentario);
			e.printStackTrace();
		}
		
		atualizarBotoesMarcados();
		
	}
	
	/**
	 * Builds the dialog on first call from the confirmation layout, weighting Cancel and Sim 0.4
	 * and 0.6 with a right margin on Cancel, and reuses it on later calls. The listeners use the
	 * field, which is assigned before the first show.
	 */
	protected void confirmarResolvidoDono() {
		if (mResolvidoConfirmDialog == null) {
			LayoutInflater inflater = getActivity()
					.getLayoutInflater();
			View dialog_view = inflater.inflate(R.layout.dialog_address_confirm, null);

			final Dialog dialog = new Dialog(getActivity(),	R.style.CustomAlertDialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCanceledOnTouchOutside(false);

			Button negative = (Button) dialog_view.findViewById(R.id.bt_negative);
			negative.setText("Cancelar");
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
					android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 0.4f);
			layoutParams.setMargins(0, 0, 10, 0);
			negative.setLayoutParams(layoutParams);
			negative.setGravity(Gravity.CENTER);

			negative.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mResolvidoConfirmDialog.dismiss();
				}
			});

			((TextView) dialog_view.findViewById(R.id.txtStMsg)).setText("Você é o dono desta Ocorrência, "
					+ "ao confirmar esta ação, o status dela será alterado. Tem certeza disso? ");
			((TextView) dialog_view.findViewById(R.id.txtTitulo)).setText("Confirmar?");

			Button positive = (Button) dialog_view.findViewById(R.id.bt_positive);
			positive.setLayoutParams(new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 
					android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 0.6f));
			positive.setText("Sim");

			positive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					

					// On "Sim", the resolved button is flipped and ServerEditOcorrencia is sent
					// with "resolvido", on the UI thread after a hop through the timer, while the
					// dialog closes at once.
					mTimer.schedule(new TimerTask() {
					
						@Override
						public void run() {
								getActivity().runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										// Draws the opposite of the model's current status right
										// away; the model itself is left unchanged until the next
										// indices fetch.
										bt_resolvido.setSelected(!mOcorrencia.getResolvido());
										bt_resolvido.setPressed(!mOcorrencia.getResolvido());
										ServerEditOcorrencia post = new ServerEditOcorrencia(getActivity(),
												mOcorrencia);
										post.execute("resolvido");
									}
								});
							}
						}, 0);
					
					mResolvidoConfirmDialog.dismiss();
				}
			});
			dialog.setContentView(dialog_view);

			mResolvidoConfirmDialog = dialog;
		}

		mResolvidoConfirmDialog.show();
	}

	/**
	 * Loads the social indices of the ocorrencia from the server and
	 * refreshes the buttons and counters.
	 */
	private class GetIndicesComentario extends AsyncTask<String, Void, OcorrenciaIndices> {

		/**
		 * Activity captured when the task is created; it supplies the CSRF context, the error
		 * toast and hiding the progress indicator.
		 */
		private Activity mActivity;

		public GetIndicesComentario(Activity activity) {
			this.mActivity = activity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Indeterminate progress in the window is shown here and hidden in onPostExecute on
			// success or failure.
			getActivity().setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected OcorrenciaIndices doInBackground(String... params) {
			OcorrenciaIndices indices = null;
			if(params.length > 0){
				String uri = params[0];

				try {
					HttpGet httpGet = new HttpGet(uri);
					HttpContext localContext = HttpUtil.getCSRFToken(httpGet,mActivity);
					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse response = httpclient.execute(httpGet, localContext);
					if (response != null) {
						HttpEntity entity = response.getEntity();
						String apiResponse = null;
						try {
							apiResponse = HttpUtil._getResponseBody(entity);
						} catch (ParseException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Runs after the body has been read, because the entity's content needs
						// the open connection.
						httpclient.getConnectionManager().shutdown();
						if (apiResponse == null) {
							indices =  null;
						}
						else{
							try {

								GsonBuilder gsonBuilder = new GsonBuilder();
									
								Gson gson = gsonBuilder.create();
							
					    		JsonElement jelem = gson.fromJson(apiResponse.toString(), JsonElement.class);
					    		if (jelem != null) {
					    			JsonObject rootObject = jelem.getAsJsonObject();
					    			rootObject.getAsJsonObject("meta");
					    			JsonArray indices_list = rootObject.getAsJsonArray("objects");
					    			JsonElement json_indices = indices_list.get(0);
					                
					                if(json_indices == null)
					                	indices=  null;
					                else
					                	indices = gson.fromJson(json_indices, OcorrenciaIndices.class);
					                
					    		}
					    		
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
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
			}
			return indices;
		}

		@Override
		protected void onPostExecute(OcorrenciaIndices result) {
			try {
				if (result != null) {
					mOcorrencia.setCheckedEuVi(result.isCheckedEuVi());
					mOcorrencia.setCheckedFalso(result.isCheckedFalso());
					mOcorrencia.setCheckedApoio(result.isCheckedApoio());
					mOcorrencia.setCheckedResolvidoSocial((result.isCheckedResolvidoSocial()));
					mOcorrencia.setCheckedComentario(result.isCheckedComentario());
					mOcorrencia.setPopularidade(result.getPopularidade());
					mOcorrencia.setEuViID(result.getEuviID());
					mOcorrencia.setFalsoID(result.getFalsoID());
					mOcorrencia.setApoioID(result.getApoioID());
					mOcorrencia.setResolvidoID(result.getResolvidoID());
					mOcorrencia.setResolvido(result.getResolvido());
					mOcorrencia.setResolvidoParceiro(result.getResolvidoParceiro());
					
					
		    		initBotoesFlags();
		    		atualizarBotoesMarcados();
		    		
					Log.d("-->> Total EuVi: ", result.getEuvi());
					mOcorrencia.setTotalEuVi(result.getEuvi());
					((TextView) mRootView.findViewById(R.id.bt_txt_social_total_euvi)).setText(mOcorrencia.getTotalEuVi());
					
					Log.d("-->> Total Apoio: ", result.getApoio());
					mOcorrencia.setTotalApoio(result.getApoio());
					((TextView) mRootView.findViewById(R.id.bt_txt_social_total_apoiar)).setText(mOcorrencia.getTotalApoio());
					
					Log.d("-->> Total Falso Alerta: ", result.getFalso());
					mOcorrencia.setTotalFalso(result.getFalso());
					((TextView) mRootView.findViewById(R.id.bt_txt_social_total_falso)).setText(mOcorrencia.getTotalFalso());
					
					Log.d("-->> Total Resolvido Alerta: ", result.getResolvidoSocial());
					mOcorrencia.setTotalResolvido(result.getResolvidoSocial());
					((TextView) mRootView.findViewById(R.id.bt_txt_social_total_resolvido)).setText(mOcorrencia.getTotalResolvido());
					
					Log.d("-->> Total Comentarios: ", result.getComentario());
					mOcorrencia.setTotalComentario(result.getComentario());
					((TextView) mRootView.findViewById(R.id.bt_txt_social_total_comentar)).setText(mOcorrencia.getTotalComentario());
					
					tv_botao_comentario_indice = (TextView) mRootView.findViewById(R.id.indice_botao_comentario);
					// Same badge rule as in onCreateView, applied to the refreshed total.
					if(Long.parseLong(mOcorrencia.getTotalComentario()) > 0){
						tv_botao_comentario_indice.setText(mOcorrencia.getTotalComentario());
						tv_botao_comentario_indice.setVisibility(View.VISIBLE);
					}
					else
						tv_botao_comentario_indice.setVisibility(View.GONE);
					
					// Keeps the type's icon path in step with the resolved state: if neither
					// resolved nor partner-resolved, "_resolvido_duplo" is stripped; if resolved
					// and missing, it is inserted before ".png", so "tipo.png" becomes
					// "tipo_resolvido_duplo.png". The displayed ImageView is not changed here.
					String caminhoIcone = mOcorrencia.getTipoObject().getIcone();
					if(caminhoIcone != null){
						if(!mOcorrencia.getResolvido() && !mOcorrencia.getResolvidoParceiro() && caminhoIcone.contains("_resolvido_duplo"))
							mOcorrencia.getTipoObject().setIcone(caminhoIcone.replace("_resolvido_duplo", ""));
						else if(mOcorrencia.getResolvido() && !caminhoIcone.contains("_resolvido_duplo"))
							mOcorrencia.getTipoObject().setIcone(caminhoIcone.replace(".png", "_resolvido_duplo.png"));
					}
						
				} else {
					Log.d("Conn FAILED!", "Conexao falhou!");
					Toast.makeText(mActivity,"Erro ao carregar índices da Ocorrência", Toast.LENGTH_SHORT).show();
				}
				// Also reached after the null-result toast, so the indicator is hidden whenever
				// onPostExecute does not throw before this point.
				mActivity.setProgressBarIndeterminateVisibility(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
