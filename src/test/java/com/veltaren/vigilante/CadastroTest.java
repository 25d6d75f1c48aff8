/*
 * Drives the occurrence form and the position picker under Robolectric, with StubServer as the
 * backend. Two shadows replace the platform Geocoder and Filter. The @Before method resets the
 * server and the geocoder shadow's static state, and it gives LocationManager an enabled GPS
 * provider with a last known fix, which GPSTracker then reads. Helpers log in and build the form
 * (cadastro), walk the location confirm dialog (minhaLocalizacao), and wait for the result dialog
 * and check the stored occurrence (enviada). campos flattens the stored JSON into one string so a
 * single assertEquals can compare many fields.
 */
package com.veltaren.vigilante;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.location.*;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.*;
import android.widget.Filter;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.*;
import com.veltaren.vigilante.stubs.StubServer;

/** Register an occurrence (types, pickers, photo, GPS or map location, upload) and pick a position. */
@RunWith(ExecutorDeTestes.class)
@Config(shadows = {CadastroTest.GeocoderDoAparelho.class, CadastroTest.FiltroDoAparelho.class})
public class CadastroTest {

	/** The platform's own Filter (worker thread, constraint as a String) instead of Robolectric's synchronous one. */
	@Implements(Filter.class)
	public static class FiltroDoAparelho {
	}

	/** The device's platform geocoder: answers with the addresses set here, or fails. */
	@Implements(Geocoder.class)
	public static class GeocoderDoAparelho {
		/**
		 * The field is static, so its value carries over between tests until aparelho resets it to
		 * an empty list. Each test sets it before any geocoding it needs.
		 */
		static List<Address> enderecos;
		/**
		 * When true, every lookup reports onError instead of answering.
		 */
		static boolean falha;

		@Implementation
		protected void getFromLocation(double lat, double lng, int max, Geocoder.GeocodeListener l) {
			// Reverse lookup ignores the coordinates and reuses the name lookup, so any point gets
			// the same list.
			getFromLocationName(null, max, 0, 0, 0, 0, l);
		}

		@Implementation
		protected void getFromLocationName(String nome, int max, double a, double b, double c, double d, Geocoder.GeocodeListener l) {
			// The answer holds at most max addresses, copied into a new list. For example, max 1
			// with two addresses set returns only the first one, and an empty list returns an
			// empty answer.
			if (falha) l.onError("serviço indisponível");
			else l.onGeocode(new ArrayList<Address>(enderecos.subList(0, Math.min(max, enderecos.size()))));
		}
	}

	// The application context, so the prefs written by Apoio.entrar are the ones the activities
	// read.
	private final Context mApp = RuntimeEnvironment.getApplication();
	private StubServer mServidor;

	@Before
	public void aparelho() {
		// Resets StubServer to its seed, so occurrence counts start from a known state in every
		// test.
		mServidor = Apoio.servidor();
		// Both static shadow fields are reset here, because static state outlives a single test.
		GeocoderDoAparelho.enderecos = new ArrayList<Address>();
		GeocoderDoAparelho.falha = false;
		LocationManager lm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-12.9572);
		fix.setLongitude(-38.4601);
		// The GPS provider is enabled before the fix is set, so GPSTracker takes its GPS branch.
		// These coordinates come back as the geolocation -12.9572,-38.4601 in the first test.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	private static Address endereco(String rua, String bairro, String cidade, double lat, double lng) {
		Address a = new Address(new Locale("pt", "BR"));
		a.setThoroughfare(rua);
		a.setSubLocality(bairro);
		a.setLocality(cidade);
		// The city is set as both locality and subAdminArea, while the admin area is fixed.
		a.setSubAdminArea(cidade);
		a.setAdminArea("Bahia");
		a.setCountryName("Brasil");
		// addressLine 0 joins street and city with a comma. The second test expects this text in
		// the address field.
		a.setAddressLine(0, rua + ", " + cidade);
		a.setLatitude(lat);
		a.setLongitude(lng);
		return a;
	}

	/** The picture file a gallery holds or a camera writes. */
	private static File imagem(File f) throws Exception {
		f.getParentFile().mkdirs();
		// Writes a real 640x480 PNG so that image decoding succeeds.
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}

	private static void botao(int qual) {
		// Clicks a button on the most recent AlertDialog. Idling the main looper then runs
		// whatever the click posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(qual).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void escolher(Activity a, int id, String nome) {
		Spinner s = (Spinner) a.findViewById(id);
		for (int i = 0; i < s.getCount(); i++) {
			// Matching is by equals on the adapter item, so the items must be Strings. No match
			// leaves the selection unchanged, and if names repeat, the last match wins.
			if (nome.equals(s.getItemAtPosition(i))) s.setSelection(i);
		}
		// Idling gives the posted selection listener time to run and refill the dependent spinner.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	private static String campos(JsonObject o, String... chaves) {
		String r = "";
		// A nested object contributes its resource_uri, and anything else contributes its own
		// value as a string, each followed by "|". For example, a tipo object plus anonimo true
		// gives "/api/v1/tipo/101/|true|". Every key must be present and non-null.
		for (String k : chaves) r += (o.get(k).isJsonObject() ? o.getAsJsonObject(k).get("resource_uri") : o.get(k)).getAsString() + "|";
		return r;
	}

	private static String texto(Dialog d) {
		return ((TextView) d.findViewById(R.id.txtStMsg)).getText().toString();
	}

	private CadastrarOcorrenciaActivity cadastro() {
		// Logging in first stores the type list, so the activity finds it during setup.
		Apoio.entrar(mApp, mServidor, "maria");
		return Robolectric.buildActivity(CadastrarOcorrenciaActivity.class).setup().get();
	}

	/** "Minha localização" with the GPS fix: the web geocoder's address in the confirm dialog. */
	private Dialog minhaLocalizacao(CadastrarOcorrenciaActivity cad) {
		cad.findViewById(R.id.cadastrar_ocorrencia_button).performClick();
		// The positive button on the location question chooses the device position.
		botao(AlertDialog.BUTTON_POSITIVE);
		// Geocoding finishes in the background, so the test waits until the custom dialog with
		// bt_positive exists.
		Apoio.esperar(() -> ShadowDialog.getLatestDialog().findViewById(R.id.bt_positive) != null);
		assertEquals("Rua Thomaz Gonzaga, Pernambués - Salvador, Bahia", texto(ShadowDialog.getLatestDialog()));
		// Checks that none of the dialog's texts is cut off, which needs the NATIVE graphics mode
		// on the test.
		Apoio.inteiro(ShadowDialog.getLatestDialog(), R.id.txtTitulo, R.id.txtStMsg, R.id.bt_negative, R.id.bt_positive);
		return ShadowDialog.getLatestDialog();
	}

	/** The result dialog and its button; returns what the stand-in stored. */
	private JsonObject enviada(CadastrarOcorrenciaActivity cad, int antes) {
		// Sending is asynchronous, so the test waits for the result dialog's btVoltarMenu button.
		Apoio.esperar(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btVoltarMenu) != null);
		assertEquals("Sua atitude ajuda a melhorar a cidade.", texto(ShadowDialog.getLatestDialog()));
		Apoio.inteiro(ShadowDialog.getLatestDialog(), R.id.txtTitulo, R.id.txtStMsg, R.id.btVoltarMenu);
		ShadowDialog.getLatestDialog().findViewById(R.id.btVoltarMenu).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cad).getResultCode());
		assertTrue(cad.isFinishing());
		// Exactly one occurrence is added. The first entry of StubServer's list is taken as the
		// new one.
		assertEquals(antes + 1, mServidor.ocorrencias().size());
		return mServidor.ocorrencias().get(0);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cadastraComSubtiposDataHoraFotoDaGaleriaEMinhaLocalizacao() throws Exception {
		// while the categories are still loading from the server, the empty list is no choice either
		Apoio.entrar(mApp, mServidor, "maria");
		// Clearing the cached types forces the activity to fetch them from the server.
		mApp.getSharedPreferences("tiposocorrenciajson", 0).edit().clear().commit();
		// A no-op executor means AsyncTasks never run, so the type list stays empty.
		ShadowPausedAsyncTask.overrideExecutor(tarefa -> {});
		CadastrarOcorrenciaActivity carregando = Robolectric.buildActivity(CadastrarOcorrenciaActivity.class).setup().get();
		carregando.findViewById(R.id.cadastrar_ocorrencia_button).performClick();
		assertEquals("Por favor, preencha o tipo da ocorrência!", ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		// Restores the normal executor, so later tasks run.
		ShadowPausedAsyncTask.overrideExecutor(null);

		CadastrarOcorrenciaActivity cad = cadastro();
		int antes = mServidor.ocorrencias().size();
		// The spinner's count is checked against StubServer's seed.
		assertEquals(9, ((Spinner) cad.findViewById(R.id.ocorrencia_tipo)).getCount());
		// With types loaded but none chosen, the form shows the same toast and no dialog.
		cad.findViewById(R.id.cadastrar_ocorrencia_button).performClick();
		assertEquals("Por favor, preencha o tipo da ocorrência!", ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		escolher(cad, R.id.ocorrencia_tipo, "Mobilidade");
		// The second subtype spinner stays hidden until a subtype that has children is chosen.
		assertEquals(View.GONE, cad.findViewById(R.id.ocorrencia_subtipo2).getVisibility());
		escolher(cad, R.id.ocorrencia_subtipo1, "Buraco na via");
		assertEquals(4, ((Spinner) cad.findViewById(R.id.ocorrencia_subtipo2)).getCount());
		escolher(cad, R.id.ocorrencia_subtipo2, "Outros");

		EditText data = (EditText) cad.findViewById(R.id.ocorrencia_data);
		EditText hora = (EditText) cad.findViewById(R.id.ocorrencia_hora);
		long agora = new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(data.getText() + " " + hora.getText()).getTime();
		// The date and time fields default to the current time, with two minutes of slack.
		assertTrue(Math.abs(System.currentTimeMillis() - agora) < 120000);
		// Focus opens the DatePickerDialog, and idling lets it show.
		data.requestFocus();
		ShadowLooper.idleMainLooper();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2024, 2, 5);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		hora.requestFocus();
		ShadowLooper.idleMainLooper();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(9, 5);
		((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		((EditText) cad.findViewById(R.id.ocorrencia_descricao)).setText("Buraco fundo na faixa da direita ");
		// Ticking the anonymous box makes anonimo true in the stored JSON.
		cad.findViewById(R.id.ocorrencia_anonimo).performClick();

		// a picked file that is no picture, or that cannot be opened, is only reported
		File nota = new File(cad.getCacheDir(), "galeria/nota.txt");
		nota.getParentFile().mkdirs();
		Files.write(nota.toPath(), "não é uma foto".getBytes("UTF-8"));
		// The text file cannot be decoded, and apagada.png is never created. Each must give
		// exactly one toast.
		for (File escolhido : new File[] {nota, new File(cad.getCacheDir(), "galeria/apagada.png")}) {
			int avisos = ShadowToast.shownToastCount();
			cad.findViewById(R.id.linear_carregar_imagem).performClick();
			botao(AlertDialog.BUTTON_POSITIVE);
			IntentForResult galeria = shadowOf(cad).getNextStartedActivityForResult();
			shadowOf(cad).receiveResult(galeria.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(escolhido)));
			assertEquals(avisos + 1, ShadowToast.shownToastCount());
			assertEquals("Erro ao carregar imagem", ShadowToast.getTextOfLatestToast());
		}

		cad.findViewById(R.id.linear_carregar_imagem).performClick();
		botao(AlertDialog.BUTTON_POSITIVE);
		IntentForResult galeria = shadowOf(cad).getNextStartedActivityForResult();
		// The positive button on the picture-source dialog opens the gallery.
		assertEquals(Intent.ACTION_PICK, galeria.intent.getAction());
		Uri foto = Uri.fromFile(imagem(new File(cad.getCacheDir(), "galeria/foto.png")));
		shadowOf(cad).receiveResult(galeria.intent, Activity.RESULT_OK, new Intent().setData(foto));
		// A left padding of zero on ocorrencia_imagem_um is the test's sign that the picture was
		// set.
		assertEquals(0, cad.findViewById(R.id.ocorrencia_imagem_um).getPaddingLeft());

		cad.findViewById(R.id.cadastrar_ocorrencia_button).performClick();
		// Answering no to the location question opens GetPositionActivity with request code 147.
		botao(AlertDialog.BUTTON_NEGATIVE);
		IntentForResult mapa = shadowOf(cad).getNextStartedActivityForResult();
		assertEquals(GetPositionActivity.class.getName() + " 147", mapa.intent.getComponent().getClassName() + " " + mapa.requestCode);

		minhaLocalizacao(cad).findViewById(R.id.bt_positive).performClick();
		JsonObject o = enviada(cad, antes);
		// The trailing space of the description is gone in the stored text. data_de_sinistro joins
		// both picker choices in yyyy-MM-dd'T'HH:mm:ss form; DatePickerDialog months are
		// zero-based, so month 2 is stored as 03. ativo is S for a public report.
		assertEquals("/api/v1/tipo/101/|/api/v1/usuario/1/|Buraco fundo na faixa da direita|2024-03-05T09:05:00|-12.9572,-38.4601|"
				+ "Rua Thomaz Gonzaga - Pernambués, Salvador - BA, Brasil|Rua Thomaz Gonzaga|Pernambués|Salvador|Bahia|Brasil|S|true|",
				campos(o, "tipo", "usuario", "descricao", "data_de_sinistro", "geolocation", "address", "rua", "bairro", "cidade", "estado", "pais", "ativo", "anonimo"));
		byte[] jpeg = new byte[2];
		// Only the first two bytes of the served image are read and compared as signed Java bytes.
		new URL("https://dev.server.example" + o.get("imagem_um").getAsString()).openStream().read(jpeg);
		assertEquals("[-1, -40]", Arrays.toString(jpeg));

		// the map's request for the city's occurrences now brings the new one
		boolean noMapa = false;
		for (JsonElement e : JsonParser.parseReader(new InputStreamReader(new URL("https://api.example:443/api/v1/ocorrencia/?cidade__iexact=Salvador"
				+ "&&origin=-12.9572,-38.4601&dist=2000000000&format=json").openStream(), "UTF-8")).getAsJsonObject().getAsJsonArray("objects")) {
			// |= keeps the flag true once any listed id equals the new one.
			noMapa |= e.getAsJsonObject().get("id").equals(o.get("id"));
		}
		assertTrue(noMapa);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void naoNaLocalizacaoLevaAoMapaEEnviaOPontoEscolhidoComFotoDaCameraEDenunciaPrivada() throws Exception {
		CadastrarOcorrenciaActivity cad = cadastro();
		int antes = mServidor.ocorrencias().size();
		escolher(cad, R.id.ocorrencia_tipo, "Energia");
		escolher(cad, R.id.ocorrencia_subtipo1, "Iluminação pública");
		// A subtype with children shows the second spinner, and choosing one without children
		// hides it again.
		assertEquals(View.VISIBLE, cad.findViewById(R.id.ocorrencia_subtipo2).getVisibility());
		escolher(cad, R.id.ocorrencia_subtipo1, "Falta de energia");
		assertEquals(View.GONE, cad.findViewById(R.id.ocorrencia_subtipo2).getVisibility());
		View explicacao = cad.findViewById(R.id.textDenunciaPrivadaExplicacao);
		assertEquals(View.GONE, explicacao.getVisibility());
		// The private-report box reveals its explanation and makes ativo P.
		cad.findViewById(R.id.ocorrencia_privada).performClick();
		assertEquals(View.VISIBLE, explicacao.getVisibility());

		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = camera.activityInfo.name = "com.android.camera";
		// Registers a camera activity, so resolving ACTION_IMAGE_CAPTURE finds one.
		shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		cad.findViewById(R.id.linear_carregar_imagem).performClick();
		botao(AlertDialog.BUTTON_NEGATIVE);
		IntentForResult foto = shadowOf(cad).getNextStartedActivityForResult();
		// Writes the picture at the EXTRA_OUTPUT path before the result arrives, as a camera
		// would.
		imagem(new File(((Uri) foto.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// The result carries no data, because the picture is in the file.
		shadowOf(cad).receiveResult(foto.intent, Activity.RESULT_OK, null);
		assertEquals(0, cad.findViewById(R.id.ocorrencia_imagem_um).getPaddingLeft());

		minhaLocalizacao(cad).findViewById(R.id.bt_negative).performClick();
		IntentForResult mapa = shadowOf(cad).getNextStartedActivityForResult();
		// a point no geocoder can place fails to send; after Back on its message the form is sent again
		shadowOf(cad).receiveResult(mapa.intent, Activity.RESULT_OK, new Intent().putExtra("latitude", -3.1).putExtra("longitude", -60.0));
		Apoio.esperar(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btVoltarMenu) != null);
		assertEquals("Erro", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtTitulo)).getText().toString());
		ShadowDialog.getLatestDialog().onBackPressed();
		cad.findViewById(R.id.cadastrar_ocorrencia_button).performClick();
		// Sending again asks the location question again.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		botao(AlertDialog.BUTTON_NEGATIVE);
		mapa = shadowOf(cad).getNextStartedActivityForResult();
		// Set before GetPositionActivity is built, so its reverse lookup returns this address.
		GeocoderDoAparelho.enderecos = Arrays.asList(endereco("Avenida Getúlio Vargas", "Centro", "Feira de Santana", -12.256, -38.958));
		// Builds the map screen from the same intent the form started.
		GetPositionActivity pos = Robolectric.buildActivity(GetPositionActivity.class, mapa.intent).setup().get();
		((MapFragment) pos.getFragmentManager().findFragmentById(R.id.map_get_position)).getMap().performMapClick(new LatLng(-12.256, -38.958));
		// Confirms the tapped point and sets the activity's result.
		pos.processPosition(null);
		// Hands the map screen's result code and intent back to the form.
		shadowOf(cad).receiveResult(mapa.intent, shadowOf(pos).getResultCode(), shadowOf(pos).getResultIntent());

		JsonObject o = enviada(cad, antes);
		// The address is the geocoder's addressLine 0, and anonimo is false because the box was
		// never ticked.
		assertEquals("/api/v1/tipo/301/|-12.256,-38.958|Avenida Getúlio Vargas, Feira de Santana|Feira de Santana|Centro|P|false|",
				campos(o, "tipo", "geolocation", "address", "cidade", "bairro", "ativo", "anonimo"));
		assertFalse(o.get("imagem_um").isJsonNull());
	}

	@Test
	public void escolhePosicaoTocandoOMapaOuBuscandoEnderecoESateliteAlterna() throws Exception {
		GetPositionActivity pos = Robolectric.buildActivity(GetPositionActivity.class).setup().get();
		GoogleMap mapa = ((MapFragment) pos.getFragmentManager().findFragmentById(R.id.map_get_position)).getMap();
		AutoCompleteTextView busca = (AutoCompleteTextView) pos.findViewById(R.id.input_search_address);
		// Confirming before any point is chosen shows an alert and keeps the screen open.
		pos.processPosition(null);
		assertEquals("Você deve apontar um local no mapa!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(pos.isFinishing());

		GeocoderDoAparelho.enderecos = Arrays.asList(endereco("Avenida Paulo VI", "Pituba", "Salvador", -13.0005, -38.4602));
		mapa.performMapClick(new LatLng(-13.0005, -38.4602));
		assertEquals(new LatLng(-13.0005, -38.4602), mapa.getMarkers().get(0).getPosition());
		// A tap reverse-geocodes the point and writes the address into the search field.
		assertEquals("Avenida Paulo VI, Pituba - Salvador, Bahia", busca.getText().toString());
		// FiltroDoAparelho filters on a worker thread, so the test polls until the suggestion
		// count arrives.
		Apoio.esperar(() -> busca.getAdapter().getCount() == 1);

		GeocoderDoAparelho.enderecos = Arrays.asList(endereco("Avenida Oceânica", "Barra", "Salvador", -13.0092, -38.5275),
				GeocoderDoAparelho.enderecos.get(0));
		busca.setText("Avenida");
		Apoio.esperar(() -> busca.getAdapter().getCount() == 2);
		busca.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals(new LatLng(-13.0092, -38.5275), mapa.getMarkers().get(0).getPosition());

		// the platform geocoder fails: the web geocoder's point becomes the chosen one
		GeocoderDoAparelho.falha = true;
		busca.setText("Avenida Paulista");
		busca.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Apoio.esperar(() -> mapa.getMarkers().get(0).getPosition().latitude < -20);
		// an address the web geocoder does not know leaves the marker and the chosen point
		LatLng paulista = mapa.getMarkers().get(0).getPosition();
		busca.setText("Travessa Fantasma, Cidade Nenhuma");
		busca.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		Apoio.esperar(() -> "Local não encontrado.".equals(ShadowToast.getTextOfLatestToast()));
		// A failed lookup keeps the previous marker and the chosen point.
		assertEquals(paulista, mapa.getMarkers().get(0).getPosition());

		// the action bar's "Configurações" icon opens the menu the screen shows; "Visão de satélite" toggles
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, mapa.getMapType());
		// Finds the menu that the action bar's ActionMenuView really shows.
		Menu menu = Apoio.menuMostrado(pos.getWindow().getDecorView());
		View icone = pos.findViewById(R.id.action_settings);
		assertTrue(icone.isShown());
		for (int tipo : new int[] {GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_HYBRID}) {
			icone.performClick();
			// The first pass expects the satellite item checked because the map is hybrid, and
			// toggling makes it normal. The second pass expects it unchecked and toggles back to
			// hybrid.
			assertEquals(tipo == GoogleMap.MAP_TYPE_NORMAL, menu.findItem(R.id.action_config_satelite).isChecked());
			menu.performIdentifierAction(R.id.action_config_satelite, 0);
			assertEquals(tipo, mapa.getMapType());
		}

		pos.processPosition(null);
		assertEquals(Activity.RESULT_OK, shadowOf(pos).getResultCode());
		// The result carries the point from the web geocoder, within 1e-4.
		assertEquals(-23.5614, shadowOf(pos).getResultIntent().getDoubleExtra("latitude", 0), 1e-4);
		assertEquals(-46.6559, shadowOf(pos).getResultIntent().getDoubleExtra("longitude", 0), 1e-4);
	}
}
