/*
 * Runs sign-in through a WebView opened on the app server's login page, then hands off to
 * MainActivity once the server navigates to an api path. Callback watches each navigation:
 * onPageStarted shows the progress dialog and reroutes some server and Facebook URLs. On server
 * pages, onPageFinished saves the csrftoken and sessionid cookies to the userlogincookies
 * preferences, then getLoginInfo either starts ServerGetInfoUsuarioLogado and MainActivity or
 * shows the error dialog. With no connection at startup, only a retry-or-exit alert appears and
 * the layout is never set.
 */
package com.veltaren.vigilante;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veltaren.vigilante.util.ConnectionDetector;
import com.veltaren.vigilante.webservice.ServerGetInfoUsuarioLogado;

import java.util.List;
import java.util.Set;

@SuppressLint("SetJavaScriptEnabled")
public class LoginActivity extends Activity{

	/**
	 * Shared by onCreate and Callback; it is not cancelable, so it stays up until a page finishes
	 * or the handoff dismisses it.
	 */
	private ProgressDialog mProgressDialog;
	private android.app.AlertDialog mErrorDialog;
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		ConnectionDetector ver_conexao = new ConnectionDetector(this);
		// On this branch the layout, WebView and progress dialog are not created.
		if (ver_conexao.hasInternetConnection() == false) {
			alerta("Você está sem conexão com a internet.", "Atenção");
		}
		else {
			
			setContentView(R.layout.activity_login);

			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("Carregando...");
			mProgressDialog.setCancelable(false);

			mWebView = (WebView) findViewById(R.id.webViewLogin);

			mWebView.setWebViewClient(new Callback(this));
			mWebView.setVerticalScrollBarEnabled(false);
			mWebView.setHorizontalScrollBarEnabled(false);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.loadUrl("https://dev.app-server.example:443/accounts/login/");
			
		}
	}
	
	/**
	 * Exit finishes the activity. Retry finishes it and restarts it with the same intent, with
	 * animations suppressed, so onCreate checks the connection again.
	 */
	public void alerta(String texto, String titulo) {
		AlertDialog.Builder caixaAlerta = new AlertDialog.Builder(this);
		caixaAlerta.setMessage(texto);
		caixaAlerta.setTitle(titulo);
		caixaAlerta.setNegativeButton("Sair", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) { 
				finish();
			}
		});
		caixaAlerta.setPositiveButton("Tentar Novamente", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = getIntent();
		        overridePendingTransition(0, 0);
		        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		        finish();
		        overridePendingTransition(0, 0);
		        startActivity(intent);
				
			}
		});
		caixaAlerta.show();
		
	}

	private void showErrorDialog() {
		// Built once and reused; its OK button reloads the login page.
		if (mErrorDialog == null) {
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle("Erro");
			builder.setMessage("A conexão com o servidor falhou. Tente novamente.");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mWebView.loadUrl("https://dev.app-server.example:443/accounts/login/");
				}
			});
			mErrorDialog = builder.create();
		}
		mErrorDialog.show();
	}

	private class Callback extends WebViewClient {

		private LoginActivity mActivity;

		public Callback(LoginActivity activity) {
			mActivity = activity;
		}

		/**
		 * Splits the cookie string on ';' and each pair only on its first '=', so a value
		 * containing '=' stays whole. For example, "sessionid=ab=c; x" stores "ab=c" under
		 * sessionid and logs "x" as an invalid entry.
		 */
		private void getCookies(String cookieUrl) {
			String cookies = CookieManager.getInstance().getCookie(cookieUrl);

			if (cookies != null) {
				String[] cookies_entries = cookies.split("\\;");

				for (String entry : cookies_entries) {
					String[] entry_split = entry.trim().split("\\=", 2);
					String key = entry_split[0];
					String value = entry_split.length > 1 ? entry_split[1] : null;

					if (key != null && value != null) {
						// Only these two cookies are kept, and each is committed synchronously as
						// soon as it is found.
						if (key.equals("csrftoken") || key.equals("sessionid")) {

							SharedPreferences login_prefs = mActivity.getSharedPreferences(
									"userlogincookies", Context.MODE_PRIVATE);

							SharedPreferences.Editor editor = login_prefs.edit();
							editor.putString(key, value);
							editor.commit();
						}
					} else {
						Log.d("getCookie", "INVALID ENTRY!");
					}
				}
			}
		}

		private void getLoginInfo(String apiURL) {
			
			
			Log.d("CALLBACK", "getLoginInfo");
			Log.d("CALLBACK URL", apiURL);
			
			Uri parsedURL = Uri.parse(apiURL);
			List<String> path_segments = parsedURL.getPathSegments();
			Intent it;
			
			// A first path segment of "api" means login succeeded: the URL goes to
			// ServerGetInfoUsuarioLogado, MainActivity starts and this activity finishes. A
			// "callback" segment anywhere in the path stops loading and shows the error dialog
			// instead.
			if (!path_segments.isEmpty()) {
				if ( path_segments.get(0).equals("api")){
					Log.d("CALLBACK", "mesmo url");
					if (mActivity != null) {
						Log.d("CALLBACK", "init activity");
						ServerGetInfoUsuarioLogado sus = new ServerGetInfoUsuarioLogado(mActivity);
						sus.execute(apiURL);
						it = new Intent(mActivity, MainActivity.class);
						startActivity(it);
						mProgressDialog.dismiss();
						mActivity.finish();
					}
				}
				else if (path_segments.contains("callback")){
					mWebView.stopLoading();
					showErrorDialog();
					
				}
			}	
		}

		@Override
		public void onPageStarted(WebView webview, String url, Bitmap icon) {
			super.onPageStarted(webview, url, icon);
			mProgressDialog.show();
					
			// On the server host, an "ocorrencia" path is redirected to the mobile auth redirect
			// page. An "api" path hides the WebView so the api response is not shown before the
			// handoff.
			if ("dev.app-server.example".equals(Uri.parse(url).getHost())) {
				List<String> path_segments = Uri.parse(url).getPathSegments();
				if (!path_segments.isEmpty()) {
					if ( path_segments.get(0).equals("ocorrencia")){ //Se a URL iniciar pela palava "ocorrencia"
						mWebView.loadUrl("https://dev.app-server.example:443/mobile_auth_redirect/");
					}else if (path_segments.get(0).equals("api")) {
						webview.setVisibility(View.GONE);
					}
				}
			}
			else if (Uri.parse(url).getHost() != null && Uri.parse(url).getHost().contains("facebook.com")) {
				// A Facebook login.php URL without skip_api_login sends the WebView back to the
				// server login page. getQueryParameterNames throws UnsupportedOperationException
				// for non-hierarchical URIs, and that case takes the same fallback.
				if ("login.php".equals(Uri.parse(url).getLastPathSegment())) {
					try {
						Set<String> q = Uri.parse(url).getQueryParameterNames();
						
						if (!q.contains("skip_api_login")){
							mWebView.loadUrl("https://dev.app-server.example:443/accounts/login/");
						}
						
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
						mWebView.loadUrl("https://dev.app-server.example:443/accounts/login/");
					}
				}
				else if ("click.php".equals(Uri.parse(url).getLastPathSegment())) {
					
					mWebView.stopLoading();
				}
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load every URL itself, so onPageStarted still sees
			// each navigation.
			return false;
			
		}

		@Override
		public void onPageFinished(WebView webview, String finishedURL) {
			super.onPageFinished(webview, finishedURL);
			
			

			// Cookies are stored before getLoginInfo runs, so they are already in preferences when
			// ServerGetInfoUsuarioLogado is started.
			if ("dev.app-server.example".equals(Uri.parse(finishedURL).getHost())) {
				getCookies(finishedURL);
				getLoginInfo(finishedURL);
			} 
			
			// Runs for every finished page, whatever its host.
			mProgressDialog.dismiss();
			
		}

		
	}
	

}
