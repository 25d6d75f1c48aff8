/*
 * Checks the first-launch path: splash, a five-page tutorial, the terms screen, then login. A
 * second splash then goes straight to login, because accepting the terms stores a "visualizado"
 * mark. proxima asserts which activity was started next and that the current one is finishing, and
 * returns the intent for building that next screen.
 */
package com.veltaren.vigilante;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.CheckBox;

/** First launch: splash, tutorial, terms, login; later launches go straight to the login. */
@RunWith(ExecutorDeTestes.class)
public class PrimeiroAcessoTest {

	private Intent proxima(Activity activity, Class<?> esperada) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(esperada.getName(), intent.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		return intent;
	}

	private InicioActivity splash() {
		InicioActivity inicio = Robolectric.buildActivity(InicioActivity.class).setup().get();
		// Nothing starts at once. The splash moves on only after its delay, which the three-second
		// idle lets run.
		assertEquals(null, shadowOf(inicio).getNextStartedActivity());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		return inicio;
	}

	@Test
	public void primeiroAcessoPassaPeloTutorialETermosDepoisVaiDiretoAoLogin() {
		Tutorial tutorial = Robolectric.buildActivity(Tutorial.class, proxima(splash(), Tutorial.class)).setup().get();
		ViewPager galeria = (ViewPager) tutorial.findViewById(R.id.galeria);
		Button botao = (Button) tutorial.findViewById(R.id.bt_ir_termo);
		assertEquals(5, galeria.getAdapter().getCount());
		// The last page (index 4) shows "Iniciar!". Going back to page 3 shows the bt_ir_login
		// text again, so the label follows the current page.
		galeria.setCurrentItem(4);
		assertEquals("Iniciar!", botao.getText().toString());
		galeria.setCurrentItem(3);
		assertEquals(tutorial.getString(R.string.bt_ir_login), botao.getText().toString());
		botao.performClick();

		TermoUso termo = Robolectric.buildActivity(TermoUso.class, proxima(tutorial, TermoUso.class)).setup().get();
		Button avancar = (Button) termo.findViewById(R.id.bt_avancar_termos);
		CheckBox aceito = (CheckBox) termo.findViewById(R.id.chk_termos);
		// The advance button stays disabled until the checkbox is ticked.
		assertFalse(avancar.isEnabled());
		aceito.performClick();
		assertTrue(avancar.isEnabled());
		avancar.performClick();
		proxima(termo, LoginActivity.class);
		assertEquals(1, termo.getSharedPreferences("Arq_Visualizacao", 0).getInt("visualizado", 0));

		// With visualizado now 1, the splash skips the tutorial and terms.
		proxima(splash(), LoginActivity.class);
	}
}
