/*
 * Robolectric tests of MainActivity's map against the server from Apoio.servidor, with "maria"
 * logged in before each test. GeocoderDoAparelho replaces the platform Geocoder through static
 * fields set by preparar and conhece, so each test chooses one known place, an empty answer or an
 * IOException. abrirMapa can seed a GPS fix before building the activity, and esperarMarcadores
 * polls the markers by snippet while advancing the looper clock. The tests cover clustering and
 * refresh, the maintenance and version lock, address search with the device geocoder and with the
 * web geocoder, and the satellite and notification menu.
 */
package com.veltaren.vigilante;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.location.Location;
import android.location.LocationManager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.veltaren.vigilante.stubs.StubServer;
import com.veltaren.vigilante.util.VigilanteConfig;

/** The map of occurrences, the app lock, address search, map settings. */
@RunWith(ExecutorDeTestes.class)
@Config(shadows = MapaTest.GeocoderDoAparelho.class)
public class MapaTest {

	/** The device's platform geocoder: answers with the places it knows, or fails as without its service. */
	@Implements(Geocoder.class)
	public static class GeocoderDoAparelho {
		/**
		 * When null, both lookups answer an empty list, not null.
		 */
		static Address sLugar;
		/**
		 * Makes both lookups throw, as a device without the geocoder service would.
		 */
		static boolean sFalha;
		/** Whether the map asked for a city on the UI thread, where the device's lookup (it may go to the network) would freeze the screen. */
		static boolean sNaThreadDaInterface;

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) throws IOException {
			// The flag is OR-ed, so one lookup on the main thread keeps it true until preparar
			// resets it.
			sNaThreadDaInterface |= Looper.myLooper() == Looper.getMainLooper();
			// A reverse lookup ignores its coordinates and answers as a name search does, so the
			// known place is the answer anywhere on the map.
			return getFromLocationName(null, max);
		}

		@Implementation
		protected List<Address> getFromLocationName(String nome, int max) throws IOException {
			if (sFalha) {
				throw new IOException("Service not Available");
			}
			// A fresh mutable list is returned on each call, so the caller may change it.
			return sLugar == null ? new ArrayList<Address>() : new ArrayList<Address>(Collections.singletonList(sLugar));
		}
	}

	private StubServer mServidor;
	private Context mContexto;
	private ActivityController<MainActivity> mControle;
	private MainActivity mMain;
	private GoogleMap mMapa;

	@Before
	public void preparar() {
		mContexto = RuntimeEnvironment.getApplication();
		mServidor = Apoio.servidor();
		Apoio.entrar(mContexto, mServidor, "maria");
		// Static fields outlive a test, so every test starts from a geocoder that works but knows
		// no place.
		GeocoderDoAparelho.sFalha = false;
		GeocoderDoAparelho.sLugar = null;
		GeocoderDoAparelho.sNaThreadDaInterface = false;
	}

	@After
	public void encerrar() {
		if (mControle != null) {
			mControle.pause().stop().destroy(); // cancels the refresh Timer
		}
	}

	/** The one place the device's geocoder knows from now on. */
	private static void conhece(String cidade, double lat, double lng) {
		// Only the locality and the coordinates are set, and the map reads the city from the
		// locality.
		GeocoderDoAparelho.sLugar = new Address(VigilanteConfig.LOCALE_PTBR);
		GeocoderDoAparelho.sLugar.setLocality(cidade);
		GeocoderDoAparelho.sLugar.setLatitude(lat);
		GeocoderDoAparelho.sLugar.setLongitude(lng);
	}

	/** Opens the map with the device's GPS fix at lat, lng (or with none). */
	private void abrirMapa(double... fix) {
		if (fix.length > 0) {
			LocationManager lm = (LocationManager) mContexto.getSystemService(Context.LOCATION_SERVICE);
			Location gps = new Location(LocationManager.GPS_PROVIDER);
			gps.setLatitude(fix[0]);
			gps.setLongitude(fix[1]);
			// Without a fix nothing is seeded, and the map opens at
			// VigilanteConfig.DEFAULT_GEOPOINT at zoom 11, as the lock test asserts.
			shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
		}
		mControle = Robolectric.buildActivity(MainActivity.class).setup();
		mMain = mControle.get();
		mMapa = ((MapFragment) mMain.getFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private Marker marcador(String id) {
		for (Marker m : mMapa.getMarkers()) {
			// String.valueOf turns a cluster's null snippet into "null", so marcador("null") finds
			// a cluster.
			if (id.equals(String.valueOf(m.getSnippet()))) {
				return m;
			}
		}
		return null;
	}

	/** Waits (running the looper clock too, for the renderer's animations) until exactly these markers are on the map ("null": a cluster). */
	private void esperarMarcadores(final String... ids) {
		Apoio.esperar(new Apoio.Condicao() {
			public boolean valida() {
				// Each poll advances the clock by 100 ms, so the renderer's animated marker
				// changes can finish.
				ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
				List<String> vistos = new ArrayList<String>();
				for (Marker m : mMapa.getMarkers()) {
					vistos.add(String.valueOf(m.getSnippet()));
				}
				// Both sides are sorted, so order does not matter but repeats do: "null", "null"
				// means exactly two clusters.
				Collections.sort(vistos);
				Arrays.sort(ids);
				return vistos.equals(Arrays.asList(ids));
			}
		});
	}

	/** Another user registers an occurrence on the stand-in meanwhile. */
	private String novaOcorrencia(String tipo, String geolocation) throws IOException {
		HttpPost post = new HttpPost("https://dev.server.example:443/api/v1/ocorrencia/?format=json");
		post.setHeader("Cookie", "sessionid=" + mServidor.login("joao"));
		post.setEntity(MultipartEntityBuilder.create().addTextBody("tipo", "/api/v1/tipo/" + tipo + "/")
				.addTextBody("geolocation", geolocation).build());
		// 201 means the server created the occurrence.
		assertEquals(201, new DefaultHttpClient().execute(post).getStatusLine().getStatusCode());
		// The new id is read from the first entry of the server's list of occurrences.
		return mServidor.ocorrencias().get(0).get("id").getAsString();
	}

	private static Dialog trava(String titulo) {
		// The lock dialog appears only after the version check returns, so the test polls for any
		// dialog.
		Apoio.esperar(new Apoio.Condicao() {
			public boolean valida() {
				return ShadowDialog.getLatestDialog() != null;
			}
		});
		Dialog trava = ShadowDialog.getLatestDialog();
		assertEquals(titulo, texto(trava.getWindow().getDecorView(), R.id.dlg_atualizar_titulo));
		Apoio.inteiro(trava, R.id.dlg_atualizar_titulo, R.id.dlg_atualizar_mensagem, R.id.dlg_atualizar_bt_positivo);
		return trava;
	}

	private static String texto(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The screen the map opened last, which must be of this class. */
	private Intent aberta(Class<?> tela) {
		// getNextStartedActivity takes the intent off the queue, so each started screen can be
		// checked only once.
		Intent intent = shadowOf(mMain).getNextStartedActivity();
		assertEquals(tela.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private void buscar(String endereco) {
		EditText campo = (EditText) mMain.findViewById(R.id.input_search_address);
		campo.setText(endereco);
		// Only the Enter key's ACTION_DOWN is sent, which is enough to start the search.
		campo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void mapaMostraAsOcorrenciasDaCidadeEmClustersComJanelaEDetalhe() throws Exception {
		conhece("Salvador", -12.9572, -38.4601);
		abrirMapa(-12.9572, -38.4601);
		// The camera follows the GPS fix at zoom 13.
		assertEquals(new LatLng(-12.9572, -38.4601), mMapa.getCameraPosition().target);
		assertEquals(13f, mMapa.getCameraPosition().zoom, 0f);
		esperarMarcadores("1", "2", "3", "4", "5", "6");

		// Occurrences 1, 2 and 3 lie close together: at zoom 11 they draw as one cluster; a tap zooms in by one.
		mMapa.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-12.99, -38.49), 11f));
		esperarMarcadores("null", "4", "5", "6");
		mMapa.performMarkerClick(marcador("null"));
		// The cluster tap zooms in from 11 to 12.
		assertEquals(12f, mMapa.getCameraPosition().zoom, 0f);

		// Another user registers one meanwhile: the refresh after the next camera move adds it alone.
		String nova = novaOcorrencia("102", "-12.9600,-38.4700");
		mMapa.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-12.9572, -38.4601), 15f));
		esperarMarcadores("1", "2", "3", "4", "5", "6", nova);

		// A marker: title = type name, snippet = id; its info window, then its detail.
		Marker m2 = marcador("2");
		mMapa.performMarkerClick(m2);
		View janela = mMapa.getShownInfoWindowView();
		assertEquals("Semáforo quebrado", texto(janela, R.id.ocorrencia_preview_tipo_nome));
		assertEquals("Semáforo apagado desde a chuva de ontem.", texto(janela, R.id.ocorrencia_preview_descricao));
		mMapa.performInfoWindowClick(m2);
		Intent detalhe = aberta(OcorrenciaDetailActivity.class);
		assertEquals("2", detalhe.getStringExtra("item_id"));
		// A RESULT_OK carrying "exclude" = 2 removes marker 2 on the spot, with no reload.
		shadowOf(mMain).receiveResult(detalhe, Activity.RESULT_OK, new Intent().putExtra("exclude", 2L));
		assertNull(marcador("2"));
		// Zooming out and back in clusters again, without the deleted occurrence.
		mMapa.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-12.99, -38.49), 11f));
		// Without occurrence 2, and with the new one, the same view now shows two clusters beside
		// markers 5 and 6.
		esperarMarcadores("null", "null", "5", "6");
		mMapa.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-12.9572, -38.4601), 15f));
		esperarMarcadores("1", "3", "4", "5", "6", nova);

		// "Nova ocorrência" opens the registration; its RESULT_OK reloads the map.
		ArrayList<View> botao = new ArrayList<View>();
		// The button is found by its visible text.
		mMain.getWindow().getDecorView().findViewsWithText(botao, "Nova ocorrência", View.FIND_VIEWS_WITH_TEXT);
		botao.get(0).performClick();
		Intent cadastro = aberta(CadastrarOcorrenciaActivity.class);
		String outra = novaOcorrencia("401", "-12.9700,-38.4650");
		// A null result intent is enough to reload.
		shadowOf(mMain).receiveResult(cadastro, Activity.RESULT_OK, null);
		esperarMarcadores("1", "3", "4", "5", "6", nova, outra);
		// No reverse lookup ran on the main thread at any point in this test.
		assertFalse(GeocoderDoAparelho.sNaThreadDaInterface);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void travaDoAplicativoPorManutencaoOuVersao() {
		conhece("Salvador", -12.9572, -38.4601);
		mServidor.setManutencao(true);
		abrirMapa();
		assertEquals(VigilanteConfig.DEFAULT_GEOPOINT, mMapa.getCameraPosition().target);
		// With no GPS fix, the map opens at the default point at zoom 11.
		assertEquals(11f, mMapa.getCameraPosition().zoom, 0f);
		Dialog trava = trava("Manutenção!");
		trava.findViewById(R.id.dlg_atualizar_bt_positivo).performClick();
		// The maintenance button closes the app.
		assertTrue(mMain.isFinishing());
		// The first activity is torn down here because mControle is about to be replaced, and
		// encerrar only tears down the second.
		mControle.pause().stop().destroy();

		mServidor.setManutencao(false);
		mServidor.setVersaoMinima("1.2");
		// The old dialog is cleared so that trava waits for the new one.
		ShadowDialog.reset();
		abrirMapa();
		trava = trava("Atualização!");
		trava.findViewById(R.id.dlg_atualizar_bt_positivo).performClick();
		// The update button opens the store page but leaves the lock dialog showing.
		assertEquals("market://details?id=com.veltaren.vigilante", shadowOf(mMain).getNextStartedActivity().getDataString());
		assertTrue(trava.isShowing());
	}

	@Test
	public void buscaDeEnderecoLevaACidadeECarregaSuasOcorrencias() {
		conhece("Salvador", -12.9572, -38.4601);
		abrirMapa(-12.9572, -38.4601);
		esperarMarcadores("1", "2", "3", "4", "5", "6");
		View barra = mMain.findViewById(R.id.search_container);
		// The search bar stays hidden until the search button is pressed.
		assertFalse(barra.isShown());
		mMain.findViewById(R.id.button_search_in_map).performClick();
		assertTrue(barra.isShown());

		conhece("São Paulo", -23.5503, -46.6340);
		buscar("Praça da Sé, São Paulo");
		assertEquals(new LatLng(-23.5503, -46.6340), mMapa.getCameraPosition().target);
		// A found address moves the camera to the place at zoom 14.
		assertEquals(14f, mMapa.getCameraPosition().zoom, 0f);
		// Salvador's markers stay on the map, and São Paulo's occurrences 10 to 12 are added.
		esperarMarcadores("1", "2", "3", "4", "5", "6", "10", "11", "12");
		assertEquals("Você está em São Paulo", ShadowToast.getTextOfLatestToast());
		mMapa.performMarkerClick(marcador("11"));
		TextView descricao = (TextView) mMapa.getShownInfoWindowView().findViewById(R.id.ocorrencia_preview_descricao);
		// An occurrence without a description shows this text in grey italics.
		assertEquals("Sem descrição", descricao.getText().toString());
		assertEquals(Color.GRAY, descricao.getCurrentTextColor());
		assertEquals(Typeface.ITALIC, ((Spanned) descricao.getText()).getSpans(0, 1, StyleSpan.class)[0].getStyle());
		shadowOf(mMain).clickMenuItem(R.id.action_feed);
		// The feed is opened for the city of the last search.
		assertEquals("São Paulo", aberta(OcorrenciaListActivity.class).getStringExtra("cidade"));

		GeocoderDoAparelho.sLugar = null;
		LatLng alvo = mMapa.getCameraPosition().target;
		buscar("Rua que não existe");
		assertEquals("Endereço não encontrado", ShadowToast.getTextOfLatestToast());
		// An address that is not found leaves the camera where it was.
		assertEquals(alvo, mMapa.getCameraPosition().target);
	}

	@Test
	public void semGeocoderDoAparelhoOGeocoderDaWebNomeiaACidadeEAcheOEndereco() {
		GeocoderDoAparelho.sFalha = true;
		abrirMapa();
		// The device geocoder fails, yet the map still opens at the default point with its
		// occurrences.
		esperarMarcadores("null", "4", "5", "6");
		buscar("Feira de Santana");
		// The web geocoder names Feira de Santana, whose occurrences 8 and 9 are added to those
		// already loaded.
		esperarMarcadores("1", "2", "3", "4", "5", "6", "8", "9");
		assertEquals(14f, mMapa.getCameraPosition().zoom, 0f);
		assertEquals("Você está em Feira de Santana", ShadowToast.getTextOfLatestToast());

		LatLng alvo = mMapa.getCameraPosition().target;
		buscar("Travessa Fantasma, Cidade Nenhuma");
		// The web geocoder reports a miss with a different toast from the device geocoder's, and
		// only after its request, so the test polls.
		Apoio.esperar(() -> "Local não encontrado.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(alvo, mMapa.getCameraPosition().target);
	}

	@Test
	@Config(qualifiers = "tvdpi")
	public void configuracoesSateliteENotificacoesComMarcaDeSelecao() {
		abrirMapa();
		RelativeLayout.LayoutParams botao = (RelativeLayout.LayoutParams) mMain.getFragmentManager().findFragmentById(R.id.map)
				.getView().findViewById(2).getLayoutParams();
		assertEquals(71, botao.topMargin); // 53.3 dp at 213 dpi, the factor 213/160

		Menu menu = new PopupMenu(mMain, null).getMenu(); // the window's options panel, as the framework builds it
		// The activity fills the menu as the framework would.
		mMain.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, mMapa.getMapType());
		for (int vez = 0; vez < 2; vez++) {
			boolean satelite = vez == 0;
			// Each pass toggles both items: the first turns satellite on (HYBRID) and
			// notifications off, and the second turns them back.
			mMain.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_config_satelite));
			mMain.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_config_notificacoes));
			assertEquals(satelite ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL, mMapa.getMapType());
			// A missing key counts as enabled.
			assertEquals(!satelite, mContexto.getSharedPreferences("notificacaoupdate", 0).getBoolean("enabled", true));
			// Opening the settings refreshes the check marks from the current state.
			mMain.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_settings));
			assertEquals(satelite, menu.findItem(R.id.action_config_satelite).isChecked());
			assertEquals(!satelite, menu.findItem(R.id.action_config_notificacoes).isChecked());
		}
	}
}
