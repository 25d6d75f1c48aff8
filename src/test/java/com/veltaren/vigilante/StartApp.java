/*
 * Prints the screens of the app as it starts. It builds InicioActivity, dumps its visible view
 * tree to stdout, and idles the main looper five seconds. It then follows whatever activity was
 * started, and repeats until a screen starts none.
 */
package com.veltaren.vigilante;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltaren.vigilante.stubs.StubServer;

/**
 * Starts the app under Robolectric (its host here), with the backend stand-in: the launcher activity of the manifest, then each
 * screen it opens, until one waits for the user; prints what each screen shows.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(ExecutorDeTestes.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer.start();
		Activity tela = Robolectric.buildActivity(InicioActivity.class).setup().get();
		while (true) {
			mostrar(tela);
			ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
			Intent proxima = shadowOf(tela).getNextStartedActivity();
			if (proxima == null) {
				break;
			}
			// asSubclass throws ClassCastException if the started component is not an Activity.
			Class<? extends Activity> classe = Class.forName(proxima.getComponent().getClassName()).asSubclass(Activity.class);
			tela = Robolectric.buildActivity(classe, proxima).setup().get();
		}
		System.out.println("Aguardando o usuário em " + tela.getClass().getSimpleName());
	}

	private void mostrar(Activity tela) {
		System.out.println("== " + tela.getClass().getSimpleName());
		mostrar(tela.getWindow().getDecorView(), "  ");
	}

	private void mostrar(View view, String recuo) {
		// A view that is not visible is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String texto = ((TextView) view).getText().toString().replace('\n', ' ');
			// Text is flattened to one line and cut after 70 characters, with an ellipsis added.
			System.out.println(recuo + view.getClass().getSimpleName() + ": " + (texto.length() > 70 ? texto.substring(0, 70) + "…" : texto));
		} else if (view.getId() >>> 24 == 0x7f) {
			System.out.println(recuo + view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId()));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				mostrar(((ViewGroup) view).getChildAt(i), recuo);
			}
		}
	}
}
