package com.veltaren.vigilante;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltaren.vigilante.stubs.StubServer;
import com.veltaren.vigilante.webservice.ServerGetInfoUsuarioLogado;

/** Test support: the backend stand-in, a logged-in session, and waiting for the app's background tasks. */
final class Apoio {

	interface Condicao {
		boolean valida() throws Exception;
	}

	private Apoio() {
	}

	/** The stand-in, started once and reset to its seed. */
	static StubServer servidor() {
		StubServer servidor = StubServer.start();
		servidor.reset();
		return servidor;
	}

	/**
	 * Leaves the session as the login screen does: the stand-in's cookies stored, then the app's own
	 * ServerGetInfoUsuarioLogado stores the user and the occurrence types.
	 */
	static void entrar(Context ctx, StubServer servidor, String username) {
		ctx.getSharedPreferences("userlogincookies", Context.MODE_PRIVATE).edit()
				.putString("sessionid", servidor.login(username)).commit();
		new ServerGetInfoUsuarioLogado(ctx).execute("https://dev.app-server.example:443/api/v1/usuario/?format=json");
		final Context contexto = ctx;
		esperar(new Condicao() {
			public boolean valida() {
				return contexto.getSharedPreferences("tiposocorrenciajson", Context.MODE_PRIVATE).contains("tiposocorrenciajson");
			}
		});
	}

	/** Runs the main looper until the condition holds, for at most 15 s (AsyncTasks run on real threads). */
	static void esperar(Condicao condicao) {
		long fim = System.currentTimeMillis() + 15000;
		try {
			while (true) {
				ShadowLooper.idleMainLooper();
				if (condicao.valida()) {
					return;
				}
				assertTrue("condição não atingida a tempo", System.currentTimeMillis() < fim);
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The shown dialog holds each of these texts whole: all its lines fit in its view's height (real text metrics need the NATIVE graphics mode). */
	static void inteiro(Dialog dialogo, int... ids) {
		ShadowLooper.idleMainLooper();
		for (int id : ids) {
			TextView v = (TextView) dialogo.findViewById(id);
			assertTrue(v.getText() + " cortado", v.getLayout().getHeight() <= v.getHeight() - v.getTotalPaddingTop() - v.getTotalPaddingBottom());
		}
	}

	/** The options menu the window's AppCompat action bar really shows (its ActionMenuView's), or null. */
	static Menu menuMostrado(View v) {
		if (v instanceof ActionMenuView) return ((ActionMenuView) v).getMenu();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Menu menu = menuMostrado(((ViewGroup) v).getChildAt(i));
			if (menu != null) return menu;
		}
		return null;
	}
}
