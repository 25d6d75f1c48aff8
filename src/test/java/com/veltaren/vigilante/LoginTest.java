/*
 * Robolectric tests that drive LoginActivity through its WebView. Robolectric's WebView never
 * loads pages, so navegar does the browser's part: it sends real HTTP requests, carries cookies
 * through CookieManager, follows each redirect itself and reports every page to the activity's
 * WebViewClient, which is where the activity reacts. One test walks a full login, checks the
 * stored cookies, user and occurrence types, and checks that MainActivity starts. Another test
 * removes the network and checks the retry and exit dialog. A third test sends an error to a
 * social-login callback and checks that the error dialog's OK reloads the login page.
 */
package com.veltaren.vigilante;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The login page in the WebView, the session stored, the user and the types fetched, the map opened. */
@RunWith(ExecutorDeTestes.class)
public class LoginTest {

	/**
	 * The first URL the activity must load, and the URL the error dialog's OK loads again. The
	 * tests compare it exactly, so the explicit ":443" port must match what the activity builds.
	 */
	private static final String LOGIN = "https://dev.app-server.example:443/accounts/login/";

	/**
	 * The browser's part, which Robolectric's WebView does not play: from url (posting corpo, if any) it follows the
	 * stand-in's redirects, keeps the cookies set in CookieManager and tells the WebViewClient of each page. Returns the last URL.
	 */
	private static String navegar(WebView webView, String url, String corpo) throws Exception {
		// The client is read from the shadow because the activity set it with setWebViewClient,
		// and nothing else would call it.
		WebViewClient cliente = shadowOf(webView).getWebViewClient();
		while (true) {
			cliente.onPageStarted(webView, url, null);
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// The loop follows redirects itself so that each hop's Set-Cookie headers are stored
			// and each hop's URL reaches onPageStarted. If HttpURLConnection followed them, the
			// intermediate hops would be hidden.
			c.setInstanceFollowRedirects(false);
			// Sends the cookies set by earlier hops or earlier calls, so the session made by the
			// POST reaches the pages after the redirect.
			String cookies = CookieManager.getInstance().getCookie(url);
			if (cookies != null) c.setRequestProperty("Cookie", cookies);
			// setDoOutput turns the request into a POST. The body is sent only on the first
			// request of a call.
			if (corpo != null) {
				c.setDoOutput(true);
				c.getOutputStream().write(corpo.getBytes(StandardCharsets.UTF_8));
			}
			int status = c.getResponseCode();
			// Walks the headers by index because a response can carry several Set-Cookie headers,
			// and getHeaderField("Set-Cookie") would return just one of them. Index 0 is the
			// status line, so the walk starts at 1 and stops at the first null key.
			for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
				if (c.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) CookieManager.getInstance().setCookie(url, c.getHeaderField(i));
			}
			c.disconnect();
			// Any status that is not 3xx ends the walk, 4xx and 5xx included, and is reported as a
			// finished page.
			if (status / 100 != 3) {
				cliente.onPageFinished(webView, url);
				return url;
			}
			// Location is resolved against the current URL, so a relative
			// "/api/v1/usuario/?format=json" from LOGIN becomes the full API URL asserted in the
			// first test.
			url = new URL(new URL(url), c.getHeaderField("Location")).toString();
			// After a redirect the body is dropped, so the next hop is a GET.
			corpo = null;
		}
	}

	/**
	 * Idling the main looper runs the work the click posts, such as dismissing the dialog or
	 * starting an activity, before the caller asserts.
	 */
	private static AlertDialog clicar(AlertDialog dialogo, int botao) {
		dialogo.getButton(botao).performClick();
		ShadowLooper.idleMainLooper();
		return dialogo;
	}

	@Test
	public void entraNaPaginaDoServidorGuardaSessaoUsuarioETiposEAbreOMapa() throws Exception {
		Apoio.servidor();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		WebView webView = (WebView) login.findViewById(R.id.webViewLogin);
		// The activity loads the login page as soon as it is set up, before any navigation by the
		// test.
		assertEquals(LOGIN, shadowOf(webView).getLastLoadedUrl());

		// A plain GET of the login page: the csrftoken cookie reaches the activity's preferences,
		// but without a session no screen is started yet.
		navegar(webView, LOGIN, null);
		assertTrue(login.getSharedPreferences("userlogincookies", Context.MODE_PRIVATE).contains("csrftoken"));
		assertNull(shadowOf(login).getNextStartedActivity());

		// The POST ends its redirect chain at the user API URL. That page is where the activity
		// hides the WebView, starts MainActivity and finishes itself.
		String api = navegar(webView, LOGIN, "username=maria");
		assertEquals("https://dev.app-server.example:443/api/v1/usuario/?format=json", api);
		assertEquals(View.GONE, webView.getVisibility());
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
		SharedPreferences cookies = login.getSharedPreferences("userlogincookies", Context.MODE_PRIVATE);
		// The stored sessionid must be the one the browser holds. The default "?" makes the check
		// fail if none was stored.
		assertTrue(CookieManager.getInstance().getCookie(api).contains("sessionid=" + cookies.getString("sessionid", "?")));

		final SharedPreferences usuario = login.getSharedPreferences("userloginprefs", Context.MODE_PRIVATE);
		final SharedPreferences tipos = login.getSharedPreferences("tiposocorrenciajson", Context.MODE_PRIVATE);
		// The user and the types arrive off the main thread, so the test polls for the types key.
		// The user assertions that follow rely on those preferences being written by then.
		Apoio.esperar(new Apoio.Condicao() {
			public boolean valida() {
				return tipos.contains("tiposocorrenciajson");
			}
		});
		assertEquals("maria", usuario.getString("username", null));
		assertEquals("1", usuario.getString("user_id", null));
		assertEquals("/api/v1/usuario/1/", usuario.getString("user_uri", null));
		assertTrue(tipos.getString("tiposocorrenciajson", "").contains("\"nome\":\"Mobilidade\""));
		// A second preferences file maps each type's URI to its name.
		assertEquals("Mobilidade", login.getSharedPreferences("userocorrenciatiposprefs", Context.MODE_PRIVATE).getString("/api/v1/tipo/1/", null));
	}

	@Test
	public void semConexaoAvisaSemCarregarPaginaTentaDeNovoOuSai() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the activity sees no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AlertDialog alerta = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Você está sem conexão com a internet.", shadowOf(alerta).getMessage().toString());
		assertEquals("Sair", alerta.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// Offline, the activity never sets the layout that holds the WebView, so no page is
		// loaded.
		assertNull(login.findViewById(R.id.webViewLogin));

		// The positive button ("Tentar Novamente") starts a new LoginActivity and finishes this
		// one.
		clicar(alerta, AlertDialog.BUTTON_POSITIVE);
		Intent deNovo = shadowOf(login).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), deNovo.getComponent().getClassName());
		assertTrue(login.isFinishing());

		// The new activity is built with the restart intent. Still offline, it shows the same
		// dialog, and its negative "Sair" button finishes it without starting anything.
		LoginActivity outra = Robolectric.buildActivity(LoginActivity.class, deNovo).setup().get();
		AlertDialog segundo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Tentar Novamente", segundo.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		clicar(segundo, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(outra.isFinishing());
		assertNull(shadowOf(outra).getNextStartedActivity());
	}

	@Test
	public void paginaDeCallbackParaEMostraErroCujoOkVoltaAoLogin() throws Exception {
		Apoio.servidor();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		WebView webView = (WebView) login.findViewById(R.id.webViewLogin);
		// A page without a host (a blank page) is passed over.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, "about:blank", null);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
		// The page's own navigation to the social login's return, which Robolectric records only through loadUrl.
		String retorno = "https://dev.app-server.example:443/accounts/facebook/login/callback/?error=access_denied";
		webView.loadUrl(retorno);
		// navegar then reports the callback URL and its error query to the client, which shows the
		// error dialog instead of moving on.
		navegar(webView, retorno, null);

		AlertDialog erro = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(erro.isShowing());
		assertEquals("A conexão com o servidor falhou. Tente novamente.", shadowOf(erro).getMessage().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
		clicar(erro, AlertDialog.BUTTON_POSITIVE);
		// OK loads LOGIN again in the same WebView.
		assertEquals(LOGIN, shadowOf(webView).getLastLoadedUrl());
	}
}
