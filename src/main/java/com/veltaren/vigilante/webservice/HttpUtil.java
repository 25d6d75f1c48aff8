package com.veltaren.vigilante.webservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.veltaren.vigilante.util.VigilanteConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Session and response helpers shared by the server tasks. The session is the pair of cookies
 * that LoginActivity stores in the prefs file VigilanteConfig.PREFS_COOKIES.
 */
public final class HttpUtil {

	private static final String TAG = "HttpUtil";

	private static final String COOKIE_CSRF = "csrftoken";

	private static final String COOKIE_SESSAO = "sessionid";

	private static final String HEADER_CSRF = "X-CSRFToken";

	private static final String CHARSET_PADRAO = "UTF-8";

	private HttpUtil() {
	}

	/**
	 * Puts the stored session on the request: the X-CSRFToken header, when a token is stored, and
	 * a context whose cookie store holds csrftoken and sessionid for the request's host. Missing
	 * values are left out, so the result is never null.
	 */
	public static HttpContext getCSRFToken(HttpRequestBase request, Context ctx) {
		String csrftoken = null;
		String sessionid = null;

		if (ctx != null) {
			SharedPreferences cookies_prefs = ctx.getSharedPreferences(VigilanteConfig.PREFS_COOKIES,
					Context.MODE_PRIVATE);
			csrftoken = cookies_prefs.getString(COOKIE_CSRF, null);
			sessionid = cookies_prefs.getString(COOKIE_SESSAO, null);
		}

		URI uri = request.getURI();
		String host = uri != null ? uri.getHost() : null;

		CookieStore cookieStore = new BasicCookieStore();

		if (csrftoken != null && !csrftoken.isEmpty()) {
			request.setHeader(HEADER_CSRF, csrftoken);
			cookieStore.addCookie(criarCookie(COOKIE_CSRF, csrftoken, host));
		}

		if (sessionid != null && !sessionid.isEmpty()) {
			cookieStore.addCookie(criarCookie(COOKIE_SESSAO, sessionid, host));
		}

		HttpContext localContext = new BasicHttpContext();
		localContext.setAttribute(HttpClientContext.COOKIE_STORE, cookieStore);

		return localContext;
	}

	/**
	 * Reads the entity as text in the charset of its content type, or UTF-8 when it names none.
	 * Returns null for a null entity or an entity without content.
	 */
	public static String _getResponseBody(HttpEntity entity) throws IOException, ParseException {
		if (entity == null) {
			return null;
		}

		InputStream instream = entity.getContent();
		if (instream == null) {
			return null;
		}

		Charset charset = null;
		try {
			ContentType contentType = ContentType.get(entity);
			if (contentType != null) {
				charset = contentType.getCharset();
			}
		} catch (UnsupportedCharsetException e) {
			Log.w(TAG, "Charset desconhecido na resposta: " + e.getMessage());
		}

		if (charset == null) {
			charset = Charset.forName(CHARSET_PADRAO);
		}

		try {
			Reader reader = new InputStreamReader(instream, charset);
			StringBuilder buffer = new StringBuilder();
			char[] tmp = new char[4096];
			int lidos;
			while ((lidos = reader.read(tmp)) != -1) {
				buffer.append(tmp, 0, lidos);
			}
			return buffer.toString();
		} finally {
			instream.close();
		}
	}

	private static BasicClientCookie criarCookie(String nome, String valor, String host) {
		BasicClientCookie cookie = new BasicClientCookie(nome, valor);
		cookie.setPath("/");
		if (host != null) {
			cookie.setDomain(host);
		}
		return cookie;
	}
}
