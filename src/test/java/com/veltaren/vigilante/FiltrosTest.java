package com.veltaren.vigilante;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.veltaren.vigilante.feed.FeedContent;
import com.veltaren.vigilante.stubs.StubServer;
import com.veltaren.vigilante.util.VigilanteConfig;

/** The filter screen, the filtered map and the filtered feed. */
@RunWith(ExecutorDeTestes.class)
@Config(shadows = FiltrosTest.GeocoderDoAparelho.class)
public class FiltrosTest {

	/** The device's platform geocoder: it knows the seeded cities by their full name and names the nearest one for a point. */
	@Implements(Geocoder.class)
	public static class GeocoderDoAparelho {
		static final String[] CIDADES = {"Salvador", "Feira de Santana", "São Paulo"};
		static final double[][] GEO = {{-12.9714, -38.5014}, {-12.2664, -38.9663}, {-23.5505, -46.6333}};
		/** Whether a city name was looked up on the UI thread, where the device's lookup (it may go to the network) would freeze the screen. */
		static boolean sNaThreadDaInterface;

		static List<Address> cidade(int i) {
			List<Address> r = new ArrayList<Address>();
			Address a = new Address(VigilanteConfig.LOCALE_PTBR);
			a.setLocality(CIDADES[i]);
			a.setLatitude(GEO[i][0]);
			a.setLongitude(GEO[i][1]);
			r.add(a);
			return r;
		}

		@Implementation
		protected List<Address> getFromLocationName(String nome, int max) {
			sNaThreadDaInterface |= Looper.myLooper() == Looper.getMainLooper();
			for (int i = 0; i < CIDADES.length; i++) {
				if (CIDADES[i].equalsIgnoreCase(nome.trim())) return cidade(i);
			}
			return new ArrayList<Address>();
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			int m = 0;
			for (int i = 1; i < CIDADES.length; i++) {
				if (Math.hypot(GEO[i][0] - lat, GEO[i][1] - lng) < Math.hypot(GEO[m][0] - lat, GEO[m][1] - lng)) m = i;
			}
			return cidade(m);
		}
	}

	private SharedPreferences mPrefs;
	private Intent mPedido;
	private StubServer mServidor;

	@Before
	public void entrar() {
		mServidor = Apoio.servidor();
		Apoio.entrar(RuntimeEnvironment.getApplication(), mServidor, "maria");
		mPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("filtrosprefs", 0);
		GeocoderDoAparelho.sNaThreadDaInterface = false;
	}

	private static GoogleMap mapa(Activity main) {
		return ((MapFragment) main.getFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** Snippets (occurrence ids) of the markers shown; a cluster shows as "null". */
	private static String marcadores(GoogleMap mapa) {
		TreeSet<String> r = new TreeSet<String>();
		for (Marker m : mapa.getMarkers()) r.add(String.valueOf(m.getSnippet()));
		return r.toString();
	}

	/** The map, after its first load (the menu is drawn once a frame passes). */
	private ActivityController<MainActivity> abrirMapa() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		final GoogleMap mapa = mapa(c.get());
		Apoio.esperar(() -> !mapa.getMarkers().isEmpty());
		return c;
	}

	/** The resource of the icon the action bar shows for a menu item. */
	private static int icone(Activity activity, int item) {
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		return shadowOf(((TextView) activity.findViewById(item)).getCompoundDrawables()[0]).getCreatedFromResId();
	}

	/** Opens the filter screen asked for with request code 30 (a fragment's is tagged above 16 bits) over the activity. */
	private FiltrosActivity filtros(ActivityController<? extends Activity> c) {
		ShadowActivity.IntentForResult pedido = shadowOf(c.get()).getNextStartedActivityForResult();
		mPedido = pedido.intent;
		assertEquals(FiltrosActivity.class.getName(), mPedido.getComponent().getClassName());
		assertEquals(30, pedido.requestCode & 0xffff);
		c.pause().stop();
		return Robolectric.buildActivity(FiltrosActivity.class, mPedido).setup().get();
	}

	/** Taps a date field and picks a day in the DatePickerFragment; returns the picker's maximum as dd/MM/yyyy. */
	private static String escolherData(FiltrosActivity f, int campo, int ano, int mes, int dia) {
		final Dialog antes = ShadowDialog.getLatestDialog();
		f.findViewById(campo).performClick();
		Apoio.esperar(() -> ShadowDialog.getLatestDialog() != antes);
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(ano, mes - 1, dia);
		d.getButton(Dialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(d.getDatePicker().getMaxDate());
	}

	/** The feed's occurrence ids, once it holds that many. */
	private static String feed(int itens) {
		Apoio.esperar(() -> FeedContent.ITEMS.size() == itens);
		TreeSet<String> r = new TreeSet<String>();
		for (FeedContent.FeedItem item : FeedContent.ITEMS) r.add(item.id);
		return r.toString();
	}

	private static void marcar(Activity a, int... ids) {
		for (int id : ids) ((CheckBox) a.findViewById(id)).performClick();
	}

	private static void salvar(FiltrosActivity f) {
		ArrayList<View> v = new ArrayList<View>();
		f.getWindow().getDecorView().findViewsWithText(v, "Salvar", View.FIND_VIEWS_WITH_TEXT);
		v.get(0).performClick();
		Apoio.esperar(() -> f.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
	}

	@Test
	public void mapaRecarregaSoComAsOcorrenciasDosFiltrosEAcendeOsIcones() {
		ActivityController<MainActivity> c = abrirMapa();
		MainActivity main = c.get();
		assertEquals(R.drawable.filtro_off, icone(main, R.id.linear_webview));
		shadowOf(main).clickMenuItem(R.id.linear_webview);
		FiltrosActivity f = filtros(c);

		// its own menu (R.menu.filtros) is shown in the action bar's overflow once a frame passes
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertTrue(Apoio.menuMostrado(f.getWindow().getDecorView()).findItem(R.id.action_settings).isVisible());
		View campos = f.findViewById(R.id.layout_filtro);
		assertEquals(View.GONE, campos.getVisibility());
		marcar(f, R.id.filtro_on_off);
		assertEquals(View.VISIBLE, campos.getVisibility());
		assertTrue(mPrefs.getBoolean(FiltrosActivity.USAR_FILTROS, false));
		((EditText) f.findViewById(R.id.filtro_cidade)).setText("são paulo");
		marcar(f, R.id.tipo_mobilidade, R.id.tipo_ambiente);
		escolherData(f, R.id.filtro_dtfim, 2025, 5, 10);
		assertEquals("10/05/2025", ((EditText) f.findViewById(R.id.filtro_dtfim)).getText().toString());
		// the start picker is capped at the end date
		assertEquals("10/05/2025", escolherData(f, R.id.filtro_dtini, 2025, 5, 1));
		assertEquals("01/05/2025", ((EditText) f.findViewById(R.id.filtro_dtini)).getText().toString());
		salvar(f);
		assertEquals("São Paulo", shadowOf(f).getResultIntent().getStringExtra(FiltrosActivity.CIDADE));
		assertEquals("São Paulo", mPrefs.getString(FiltrosActivity.CIDADE, null));
		assertFalse(GeocoderDoAparelho.sNaThreadDaInterface);

		// a slow backend: it answers only once the map's periodic refresh (1 s after the camera moves) is due
		final long ate = System.currentTimeMillis() + 1500;
		synchronized (mServidor) {
			c.restart().start().resume();
			Apoio.esperar(() -> System.currentTimeMillis() > ate);
		}
		final GoogleMap mapa = mapa(main);
		assertEquals(-23.5505, mapa.getCameraPosition().target.latitude, 1e-6);
		final long depois = System.currentTimeMillis() + 1000;
		Apoio.esperar(() -> System.currentTimeMillis() > depois && !mapa.getMarkers().isEmpty());
		// São Paulo: 10 (Mobilidade, 05/05) matches, once; 11 is Desordem, 12 is from 30/04
		assertEquals("[10]", marcadores(mapa));
		assertEquals(R.drawable.filtro_on, icone(main, R.id.linear_webview));
		assertEquals(R.drawable.icone_config_on, icone(main, R.id.action_settings));
	}

	@Test
	public void dataEscolhidaDepoisDeGirarOAparelhoVaiAoCampo() {
		ActivityController<FiltrosActivity> c = Robolectric.buildActivity(FiltrosActivity.class).setup();
		marcar(c.get(), R.id.filtro_on_off);
		// the start date's picker is open when the device turns
		c.get().findViewById(R.id.filtro_dtini).performClick();
		c.recreate();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(2025, 4, 1);
		d.getButton(Dialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("01/05/2025", ((EditText) c.get().findViewById(R.id.filtro_dtini)).getText().toString());
	}

	@Test
	public void filtrosDesligadosOuLocalizacaoAtualNaoLevamOMapaParaACidadeGuardada() {
		// left so by an earlier session: filters off, São Paulo and Desordem stored
		mPrefs.edit().putBoolean(FiltrosActivity.USAR_FILTROS, false).putString(FiltrosActivity.CIDADE, "São Paulo")
				.putBoolean(FiltrosActivity.TIPO_DESORDEM, true).commit();
		ActivityController<MainActivity> c = abrirMapa();
		final GoogleMap mapa = mapa(c.get());
		shadowOf(c.get()).clickMenuItem(R.id.linear_webview);
		FiltrosActivity f = filtros(c);
		assertFalse(((CheckBox) f.findViewById(R.id.filtro_on_off)).isChecked());
		assertEquals(View.GONE, f.findViewById(R.id.layout_filtro).getVisibility());
		assertEquals("São Paulo", ((EditText) f.findViewById(R.id.filtro_cidade)).getText().toString());
		assertTrue(((CheckBox) f.findViewById(R.id.tipo_desordem)).isChecked());
		salvar(f);
		c.restart().start().resume();
		assertEquals(VigilanteConfig.DEFAULT_GEOPOINT, mapa.getCameraPosition().target);
		Apoio.esperar(() -> !mapa.getMarkers().isEmpty());

		shadowOf(c.get()).clickMenuItem(R.id.linear_webview);
		f = filtros(c);
		marcar(f, R.id.filtro_on_off, R.id.localizacao_atual);
		assertEquals(View.GONE, f.findViewById(R.id.filtro_cidade).getVisibility());
		salvar(f);
		assertTrue(mPrefs.getBoolean(FiltrosActivity.LOCALIZACAO_ATUAL, false));
		assertEquals("", mPrefs.getString(FiltrosActivity.CIDADE, null));
		// the current city, Salvador, with Desordem: occurrence 3 only
		c.restart().start().resume();
		assertEquals(VigilanteConfig.DEFAULT_GEOPOINT, mapa.getCameraPosition().target);
		Apoio.esperar(() -> !mapa.getMarkers().isEmpty());
		assertEquals("[3]", marcadores(mapa));
	}

	@Test
	public void feedRecarregaComOsFiltrosAoVoltarPeloBotaoVoltar() {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), OcorrenciaListActivity.class).putExtra("cidade", "Salvador");
		ActivityController<OcorrenciaListActivity> c = Robolectric.buildActivity(OcorrenciaListActivity.class, it).setup();
		OcorrenciaListActivity lista = c.get();
		Apoio.esperar(() -> !FeedContent.ITEMS.isEmpty() && !lista.getSharedPreferences("updatefeedmutex", 0).getBoolean("locked", true));
		assertEquals(R.drawable.filtro_off, icone(lista, R.id.action_config_filtros_feed));
		shadowOf(lista).clickMenuItem(R.id.action_config_filtros_feed);
		FiltrosActivity f = filtros(c);

		marcar(f, R.id.filtro_on_off);
		EditText cidade = (EditText) f.findViewById(R.id.filtro_cidade);
		cidade.requestFocus();
		cidade.setText("Salvador");
		assertEquals(View.VISIBLE, f.findViewById(R.id.clearCityBtn).getVisibility());
		f.findViewById(R.id.clearCityBtn).performClick();
		assertEquals("", cidade.getText().toString());
		// a name the platform geocoder does not know: the web geocoder stand-in names the city
		cidade.setText("feira");
		marcar(f, R.id.tipo_agua);
		escolherData(f, R.id.filtro_dtfim, 2025, 5, 10);
		f.onBackPressed();
		Apoio.esperar(() -> "Endereço não encontrado".equals(ShadowToast.getTextOfLatestToast()));
		// the screen stays until the city is named, so it returns the result and the saved filters
		assertFalse(f.isFinishing());
		Apoio.esperar(() -> f.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
		assertEquals("Feira de Santana", mPrefs.getString(FiltrosActivity.CIDADE, null));

		shadowOf(lista).receiveResult(mPedido, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
		c.restart().start().resume();
		// Feira de Santana, Água, until 10/05: 9 (07/05); 8 is Mobilidade
		Apoio.esperar(() -> FeedContent.ITEMS.size() == 1 && FeedContent.ITEMS.get(0).id.equals("9"));
		assertEquals(R.drawable.filtro_on, icone(lista, R.id.action_config_filtros_feed));
		c.pause().stop().destroy();

		// A feed of Feira de Santana opened with filters on; "Localização atual" ticked from the city field opens no date picker.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // the user taps, as on a device
		it.putExtra("cidade", "Feira de Santana");
		c = Robolectric.buildActivity(OcorrenciaListActivity.class, it).setup();
		feed(1);
		shadowOf(c.get()).clickMenuItem(R.id.action_config_filtros_feed);
		FiltrosActivity tela = filtros(c);
		tela.findViewById(R.id.filtro_cidade).requestFocus();
		final Dialog nenhum = ShadowDialog.getLatestDialog();
		marcar(tela, R.id.localizacao_atual, R.id.tipo_mobilidade);
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowDialog.getLatestDialog() == nenhum);
		escolherData(tela, R.id.filtro_dtini, 2025, 5, 1);
		salvar(tela);
		shadowOf(c.get()).receiveResult(mPedido, Activity.RESULT_OK, shadowOf(tela).getResultIntent());
		c.restart().start().resume();
		// the feed keeps to its own city: 8 (Mobilidade) and 9 (Água), not Salvador's or São Paulo's
		assertEquals("[8, 9]", feed(2));

		// Reopened with "Localização atual" saved, the start date stays; filters off reload the feed's own city.
		shadowOf(c.get()).clickMenuItem(R.id.action_config_filtros_feed);
		tela = filtros(c);
		ShadowLooper.idleMainLooper();
		assertEquals("01/05/2025", ((EditText) tela.findViewById(R.id.filtro_dtini)).getText().toString());
		marcar(tela, R.id.filtro_on_off);
		salvar(tela);
		shadowOf(c.get()).receiveResult(mPedido, Activity.RESULT_OK, shadowOf(tela).getResultIntent());
		c.restart().start().resume();
		assertEquals("[8, 9]", feed(2));
	}
}
