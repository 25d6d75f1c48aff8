package com.veltaren.vigilante;

import android.support.v7.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.veltaren.vigilante.util.DatePickerFragment;
import com.veltaren.vigilante.util.VigilanteConfig;
import com.veltaren.vigilante.webservice.GeocoderGetCidade;
import com.veltaren.vigilante.webservice.GeocoderGetCidadeResponse;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Activity responsável pela configuração dos filtros a serem aplicados para consulta dos 
 * registros de problemas urbanos no servidor
 * 
 */
public class FiltrosActivity extends ActionBarActivity implements GeocoderGetCidadeResponse {

	CheckBox mCbAtivarFiltros;
	CheckBox mCbLocalizacaoAtual;

	CheckBox mCbTipoMobilidade;
	CheckBox mCbTipoEnergia;
	CheckBox mCbTipoAgua;
	CheckBox mCbTipoDesordem;
	CheckBox mCbTipoCrime;
	CheckBox mCbTipoAmbiente;
	CheckBox mCbTipoServicos;
	CheckBox mCbTipoOutros;

	EditText mCidade;
	EditText mDtIni;
	EditText mDtFim;

	LinearLayout mLayoutFiltro;

	/**
	 * Chave usada para guardar o parâmetro do tipo cidade nas preferences
	 */
	public static final String CIDADE = "filtroCidade";
	/**
	 * Chave usada para guardar o parâmetro do tipo data inicial nas preferences
	 */
	public static final String DATA_INI = "dataIni";
	/**
	 * Chave usada para guardar o parâmetro do tipo data final nas preferences
	 */
	public static final String DATA_FIM = "dataFim";
	/**
	 * Chave usada para guardar o parâmetro do tipo booleano de localização
	 * atual nas preferences
	 */
	public static final String LOCALIZACAO_ATUAL = "localizacaoAtual";
	/**
	 * Chave usada para guardar o parâmetro do tipo booleano de utilização dos
	 * filtros nas preferences
	 */
	public static final String USAR_FILTROS = "utilizarFiltros";

	/**
	 * Chave usada para guardar o parâmetro do tipo booleano que indica se o
	 * mapa deve ser recarregado com os parâmetros atuais nas preferences
	 */
	public static final String RELOAD_MAP = "carregarMapa";

	public static final String TIPO_MOBILIDADE = "tipoMobilidade";
	public static final String TIPO_ENERGIA = "tipoEnergia";
	public static final String TIPO_AGUA = "tipoAgua";
	public static final String TIPO_DESORDEM = "tipoDesordem";
	public static final String TIPO_CRIME = "tipoCrime";
	public static final String TIPO_AMBIENTE = "tipoAmbiente";
	public static final String TIPO_SERVICOS = "tipoServicos";
	public static final String TIPO_OUTROS = "tipoOutros";

	/**
	 * Each type preference key maps to the code string for its type. All eight TIPO_ keys have an
	 * entry, so a stored type key can be looked up with the same string.
	 */
	public final static HashMap<String, String> TIPOS = new HashMap<String, String>();
	static {
		TIPOS.put(TIPO_AGUA, "2");
		TIPOS.put(TIPO_AMBIENTE, "6");
		TIPOS.put(TIPO_CRIME, "5");
		TIPOS.put(TIPO_DESORDEM, "4");
		TIPOS.put(TIPO_ENERGIA, "3");
		TIPOS.put(TIPO_MOBILIDADE, "1");
		TIPOS.put(TIPO_OUTROS, "8");
		TIPOS.put(TIPO_SERVICOS, "7");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView. This feature is what makes
		// setProgressBarIndeterminateVisibility work while the web service lookup runs.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_filtros);
		
		// configura o actionbar e o titulo center dele (ambos necessários para
		// ocorrer)
		initActionBarTitle();

		mCbAtivarFiltros = (CheckBox) findViewById(R.id.filtro_on_off);
		mLayoutFiltro = (LinearLayout) findViewById(R.id.layout_filtro);
		mCbAtivarFiltros.setChecked(false);

		mCbTipoAgua = (CheckBox) findViewById(R.id.tipo_agua);
		mCbTipoAmbiente = (CheckBox) findViewById(R.id.tipo_ambiente);
		mCbTipoCrime = (CheckBox) findViewById(R.id.tipo_crime);
		mCbTipoDesordem = (CheckBox) findViewById(R.id.tipo_desordem);
		mCbTipoEnergia = (CheckBox) findViewById(R.id.tipo_energia);
		mCbTipoMobilidade = (CheckBox) findViewById(R.id.tipo_mobilidade);
		mCbTipoOutros = (CheckBox) findViewById(R.id.tipo_outros);
		mCbTipoServicos = (CheckBox) findViewById(R.id.tipo_servicos);
		mCbLocalizacaoAtual = (CheckBox) findViewById(R.id.localizacao_atual);

		mCidade = (EditText) findViewById(R.id.filtro_cidade);
		mCidade.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The clear button is visible only while the city field has focus.
				Button limparCidade = (Button) findViewById(R.id.clearCityBtn);
				// esconde o botão para limpar o campo de cidade fora de foco
				if (!hasFocus) {
					limparCidade.setVisibility(View.GONE);
				} else {
					// ao receber foco, exibe o botão para limpar o campo de
					// cidade
					limparCidade.setVisibility(View.VISIBLE);
				}
			}
		});

		mDtIni = (EditText) findViewById(R.id.filtro_dtini);
		mDtFim = (EditText) findViewById(R.id.filtro_dtfim);

		init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.filtros, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// o botão Home/Up aplica os filtros e retorna para a activity principal
		int id = item.getItemId();
		// This item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		} else if (id == android.R.id.home) {
			filtrarGeral();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Inicializa o título na barra de ação (action bar) do aplicativo com a
	 * logotipo do mesmo
	 */
	private void initActionBarTitle() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.rgb(0, 55, 118))); // Configura a cor azul do activity_actionbar
		actionBar.setDisplayShowHomeEnabled(false);

		LayoutInflater inflator = LayoutInflater.from(this);
		inflator.inflate(R.layout.actionbar_title, null);
	}

	/**
	 * Método chamado ao alterar o checkbox que indica a utilização dos filtros
	 * @param view
	 */
	public void filtroOnOff(View view) {
		if (mCbAtivarFiltros.isChecked()) {
			mLayoutFiltro.setVisibility(View.VISIBLE);
		} else {
			mLayoutFiltro.setVisibility(View.GONE);
		}
		
		// salva a situação dos filtros (on/off) nas configurações
		SharedPreferences filtros = getSharedPreferences("filtrosprefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = filtros.edit();

		// Only the on/off state is saved immediately. All other fields are saved when the screen
		// is left through retornarActivityPrincipal.
		editor.putBoolean(USAR_FILTROS, mCbAtivarFiltros.isChecked());

		editor.commit();
	}

	/**
	 * Método chamado ao alterar o checkbox que indica a utilização da
	 * localização atual
	 * @param view
	 */
	public void localizacaoAtualOnOff(View view) {
		// This only changes visibility. The choice is saved when the screen is left; while it is
		// ticked, the hidden city is neither validated nor stored (filtrarGeral).
		if (mCbLocalizacaoAtual.isChecked()) {
			mCidade.setVisibility(View.GONE);
		} else {
			mCidade.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Método chamado ao clicar no botão salvar
	 * @param view
	 */
	public void filtrar(View view) {
		filtrarGeral();
	}

	/**
	 * Método que tenta encontrar uma cidade válida a partir de seu nome
	 * informado pelo usuário e chama a rotina para redirecionar a solicitação para a atividade principal 
	 */
	private void filtrarGeral() {
		final String cidadeOriginal = mCbLocalizacaoAtual.isChecked() ? "" : mCidade.getText().toString();
		// O Geocoder pode consultar a rede: a validação roda em segundo plano e o resultado volta para a thread da interface.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return validarNomeCidade(cidadeOriginal);
			}

			@Override
			protected void onPostExecute(String cidade) {
		/*
		 * se teve retorno pela api do android, retorna a cidade para a activity
		 * principal
		 */
		if ((cidade != null && !cidade.isEmpty()) || cidadeOriginal.isEmpty() || cidadeOriginal == null) {
			retornarActivityPrincipal(cidade);
		} else {
			/*
			 * só tentamos a api do webservice se o nome da cidade não for nulo
			 */
			new GeocoderGetCidade(FiltrosActivity.this, cidadeOriginal).execute();
			setProgressBarIndeterminateVisibility(true);
		}
			}
		}.execute();
	}

	/**
	 * Método responsável por salvar as alterações nas preferences e retornar para a activity principal.
	 * @param cidade
	 */
	private void retornarActivityPrincipal(String cidade) {
		Intent intent = new Intent();
		intent.putExtra(CIDADE, cidade);
		SharedPreferences filtros = getSharedPreferences("filtrosprefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = filtros.edit();
		// salva os campos nas configuracoes
		editor.putBoolean(USAR_FILTROS, mCbAtivarFiltros.isChecked());
		editor.putBoolean(LOCALIZACAO_ATUAL, mCbLocalizacaoAtual.isChecked());
		// The stored city is the resolved name from the Geocoder or web service, not what the user
		// typed, so the field shows that name the next time the screen opens. It may be "" or
		// null.
		editor.putString(CIDADE, cidade);
		editor.putString(DATA_INI, mDtIni.getText().toString());
		editor.putString(DATA_FIM, mDtFim.getText().toString());

		editor.putBoolean(TIPO_AGUA, mCbTipoAgua.isChecked());
		editor.putBoolean(TIPO_AMBIENTE, mCbTipoAmbiente.isChecked());
		editor.putBoolean(TIPO_CRIME, mCbTipoCrime.isChecked());
		editor.putBoolean(TIPO_DESORDEM, mCbTipoDesordem.isChecked());
		editor.putBoolean(TIPO_ENERGIA, mCbTipoEnergia.isChecked());
		editor.putBoolean(TIPO_MOBILIDADE, mCbTipoMobilidade.isChecked());
		editor.putBoolean(TIPO_OUTROS, mCbTipoOutros.isChecked());
		editor.putBoolean(TIPO_SERVICOS, mCbTipoServicos.isChecked());

		// commit() writes synchronously, so the preferences are already saved when finish()
		// returns control to the main activity.
		editor.commit();
		// retorna para a activity principal
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Ao sair da tela, salva as alterações sem clicar no botão
	 */
	@Override
	public void onBackPressed() {
		// filtrarGeral saves the preferences and the result and closes the screen itself, also after
		// the web service lookup, so super.onBackPressed() is not called.
		filtrarGeral();
	}

	/**
	 * Método que inicia os campos da tela a partir dos valores salvos na
	 * sharedpreferences
	 */
	private void init() {
		SharedPreferences filtros = getSharedPreferences("filtrosprefs", MODE_PRIVATE);

		Boolean usarFiltros = filtros.getBoolean(USAR_FILTROS, false);
		String cidade = filtros.getString(CIDADE, "");
		String dtIni = filtros.getString(DATA_INI, "");
		String dtFim = filtros.getString(DATA_FIM, "");
		Boolean localAtual = filtros.getBoolean(LOCALIZACAO_ATUAL, false);

		mCbTipoAgua.setChecked(filtros.getBoolean(TIPO_AGUA, false));
		mCbTipoAmbiente.setChecked(filtros.getBoolean(TIPO_AMBIENTE, false));
		mCbTipoCrime.setChecked(filtros.getBoolean(TIPO_CRIME, false));
		mCbTipoDesordem.setChecked(filtros.getBoolean(TIPO_DESORDEM, false));
		mCbTipoEnergia.setChecked(filtros.getBoolean(TIPO_ENERGIA, false));
		mCbTipoMobilidade.setChecked(filtros.getBoolean(TIPO_MOBILIDADE, false));
		mCbTipoOutros.setChecked(filtros.getBoolean(TIPO_OUTROS, false));
		mCbTipoServicos.setChecked(filtros.getBoolean(TIPO_SERVICOS, false));

		mCbAtivarFiltros.setChecked(usarFiltros);
		mCbLocalizacaoAtual.setChecked(localAtual);

		mCidade.setText(cidade);
		mDtFim.setText(dtFim);
		mDtIni.setText(dtIni);

		// Visibility is set by hand because setChecked does not call the layout's onClick handlers
		// filtroOnOff and localizacaoAtualOnOff.
		if (usarFiltros) {
			mLayoutFiltro.setVisibility(View.VISIBLE);
		} else {
			mLayoutFiltro.setVisibility(View.GONE);
		}
		if (localAtual) {
			mCidade.setVisibility(View.GONE);
		} else {
			mCidade.setVisibility(View.VISIBLE);
		}

		// TODO: REFATORAR PARA VER SE PODE USAR APENAS 1 DATEPICKER PARA AS
		// DUAS DATAS
		mDtIni.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The focus listener opens the picker on the first tap. The click listener below
				// covers taps while the field already has focus, when no focus change fires.
				if (hasFocus) {
					showDatePickerDialogIni(mDtIni, mDtFim.getText().toString(), "");
				} else {
					Log.d("DataField", "lost Focus! do nothing.");
				}
			}
		});

		mDtIni.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDatePickerDialogIni(mDtIni, mDtFim.getText().toString(), "");

			}

		});

		mDtFim.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showDatePickerDialogFim(mDtFim, "", mDtIni.getText().toString());
				} else {
					Log.d("DataField", "lost Focus! do nothing.");
				}
			}
		});

		mDtFim.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDatePickerDialogFim(mDtFim, "", mDtIni.getText().toString());
			}

		});

		SharedPreferences.Editor editor = filtros.edit();

		// Every time this screen opens, the map is flagged to be reloaded, even if the user
		// changes nothing.
		editor.putBoolean(RELOAD_MAP, true);

		editor.commit();
	}

	/**
	 * Exibe um DatePicker para o elemento data inicial
	 * @param dateEditText
	 *            o datefield que quer controlar
	 * @param max
	 *            data máxima
	 * @param min
	 *            data mínima
	 */
	public void showDatePickerDialogIni(View dateEditText, String max, String min) {
		((EditText) dateEditText).setText("");
		if (max.isEmpty()) {
			Date d = new Date();
			max = d.toString();
		}
		// When an end date is already set, the maximum handed to the picker is the end date text;
		// with no end date it is the current moment as Date.toString(). The minimum is always
		// empty here.
		DatePickerFragment newFragment = new DatePickerFragment(max, min);
		newFragment.setEditText((EditText) dateEditText);
		newFragment.show(getFragmentManager(), "datePicker");
	}

	/**
	 * Exibe um DatePicker para o elemento data final
	 * @param dateEditText
	 *            o datefield que quer controlar
	 * @param max
	 *            data máxima
	 * @param min
	 *            data mínima
	 */
	public void showDatePickerDialogFim(View dateEditText, String max, String min) {
		((EditText) dateEditText).setText("");
		Date d = new Date();
		max = d.toString();
		// The maximum is always the current moment as Date.toString(), whatever was passed in; the
		// minimum is the start date text, which may be empty.
		DatePickerFragment newFragment = new DatePickerFragment(max, min);
		newFragment.setEditText((EditText) dateEditText);
		newFragment.show(getFragmentManager(), "datePicker");
	}

	/**
	 * Valida se a cidade informada pelo usuário existe, utilizando o Geocoder
	 * do Android
	 * @param cidadeOriginal
	 * @return String nome da cidade conforme retorno da API
	 */
	private String validarNomeCidade(String cidadeOriginal) {
		String cidade = "";
		if (cidadeOriginal.isEmpty() || cidadeOriginal == null) {
			cidade = "";
		} else {

			Geocoder geocoder = new Geocoder(this, VigilanteConfig.LOCALE_PTBR);
			try {
				// Only the first match is requested, so an ambiguous name resolves to whichever
				// address the Geocoder ranks first.
				List<Address> addresses = geocoder.getFromLocationName(cidadeOriginal, 1);

				if (addresses == null || addresses.isEmpty()) {
					// The toast only informs the user; filtrarGeral still tries the web service
					// for this name. This runs in the background, so the toast is shown from the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(getApplicationContext(), "Endereço não encontrado", Toast.LENGTH_LONG).show();
						}
					});
				} else {
					Address fetchedAddress = addresses.get(0);
					// If both locality and subAdminArea are null, this returns null, and
					// filtrarGeral then falls through to the web service.
					if (fetchedAddress.getLocality() == null) {
						// algumas cidades menores são identificadas no geocoder
						// como subadminarea
						cidade = fetchedAddress.getSubAdminArea();
					} else {
						cidade = fetchedAddress.getLocality();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return cidade;
	}

	/**
	 * Callback da interface GeocoderGetCidadeResponse, chamado ao concluir a
	 * verificação do nome da cidade pelo webservice
	 */
	@Override
	public void onTaskCompleted(String cidade) {
		// The spinner is turned on in filtrarGeral only on the web service path, so it is turned
		// off here before leaving.
		setProgressBarIndeterminateVisibility(false);
		retornarActivityPrincipal(cidade);
	}

	/**
	 * Método para limpar o edittext de cidade
	 * @param view
	 */
	public void clearCity(View view) {
		mCidade.setText("");
	}
}
