/*
 * Tests the comment timeline of an occurrence under Robolectric. Each test signs a user in, opens
 * ComentarioListActivity for an occurrence id, and waits until the list holds the expected row
 * count with no AsyncTask still active. On the short screen only visible rows have child views, so
 * the helpers scroll a row into view before reading it. A long press is simulated with a down
 * event, the main looper advanced past the long-press timeout, and then an up event. The tests
 * cover paging and its recovery after a failed load, sending blank, anonymous and signed comments,
 * and both ways of reaching the delete confirmation.
 */
package com.veltaren.vigilante;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veltaren.vigilante.stubs.StubServer;

/** The timeline of an occurrence (list, next page), posting a comment (optionally anonymous), deleting one's own. */
@RunWith(ExecutorDeTestes.class)
@Config(qualifiers = "h240dp") // a short screen: the list shows one row, so the seed's timelines need scrolling
public class ComentariosTest {

	/**
	 * Assigned from Apoio.servidor() before each test; the tests change its page limit and down
	 * state and read occurrences back from it.
	 */
	private StubServer mServidor;

	@Before
	public void iniciar() {
		mServidor = Apoio.servidor();
	}

	/**
	 * Signs the user in, builds the activity with the occurrence id extra through setup (create,
	 * start, resume), and returns the list only once it holds linhas rows.
	 */
	private ListView abrir(String usuario, String ocorrenciaId, int linhas) {
		Context app = RuntimeEnvironment.getApplication();
		Apoio.entrar(app, mServidor, usuario);
		Intent intent = new Intent(app, ComentarioListActivity.class).putExtra("ocorrencia_id", ocorrenciaId);
		ListView lista = (ListView) Robolectric.buildActivity(ComentarioListActivity.class, intent).setup().get().findViewById(R.id.lista_comentarios);
		return esperar(lista, linhas);
	}

	/** Waits for the row count with no load still running (onCreate and onResume each start one), then lays the rows out. */
	private static ListView esperar(final ListView lista, final int linhas) {
		Apoio.esperar(new Apoio.Condicao() {
			public boolean valida() {
				// Requiring an idle pool as well as the count stops the second load from replacing
				// the rows after the wait returns. The cast holds because the platform's
				// THREAD_POOL_EXECUTOR is a ThreadPoolExecutor.
				return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0 && lista.getAdapter().getCount() == linhas;
			}
		});
		// Runs posted main-thread work, such as the adapter notification and layout, so the child
		// views match the adapter.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return lista;
	}

	/** Scrolls the row into view and returns it as shown. */
	private static View linha(ListView lista, int posicao) {
		lista.setSelection(posicao);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// getChildAt counts only visible children, so the adapter position is offset by the first
		// visible one. For example, position 2 with first visible 1 gives child 1.
		return lista.getChildAt(posicao - lista.getFirstVisiblePosition());
	}

	private static String texto(View linha, int id) {
		return ((TextView) linha.findViewById(id)).getText().toString();
	}

	private static boolean lixeira(View linha) {
		return linha.findViewById(R.id.comentario_excluir_icone).getVisibility() == View.VISIBLE;
	}

	private static void tocarLongo(ListView lista, int posicao) {
		View alvo = linha(lista, posicao);
		// x is the row's centre; y adds the row's top because the events are dispatched in the
		// list's coordinates.
		float x = alvo.getWidth() / 2, y = alvo.getTop() + alvo.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		lista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the clock past the long-press timeout lets the pending long-press check fire
		// before the up event, so the gesture is not taken as a tap.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 200, TimeUnit.MILLISECONDS);
		lista.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void listaALinhaDoTempoCarregaAProximaPaginaNoFimEVoltaAoMapa() {
		// With a limit of 2 the first page has two rows and the third row comes only from an
		// append.
		mServidor.setLimite(2);
		ListView lista = abrir("maria", "1", 2);
		View historico = linha(lista, 0);
		assertEquals("Ocorrência registrada", texto(historico, R.id.comentario_usuario));
		assertEquals("Buraco na pista - registrada por maria.", texto(historico, R.id.comentario_texto));
		assertEquals("02/05/2025 08:15", texto(historico, R.id.comentario_data));
		// The cast requires the history row's background to be a plain ColorDrawable.
		assertEquals(0xFFFFDAA6, ((ColorDrawable) historico.findViewById(R.id.comentario_layout).getBackground()).getColor());
		assertTrue("maria's own history row is not deletable", !lixeira(historico));
		ComentarioListActivity tela = (ComentarioListActivity) lista.getContext();

		// The next page fails while the backend is down; back up, the end of the list loads it again.
		mServidor.setForaDoAr(true);
		// Reaching the last row starts the next-page load, which fails while the server is down
		// and shows the error toast.
		linha(lista, 1);
		Apoio.esperar(() -> tela.getString(R.string.error_ocorrencias_msg).equals(ShadowToast.getTextOfLatestToast()));
		mServidor.setForaDoAr(false);
		// Scrolling away and back gives the scroll listener a new arrival at the end, which
		// retries the load.
		linha(lista, 0);
		linha(lista, 1); // the end of the first page: the next one is appended
		esperar(lista, 3);
		View deOutro = linha(lista, 1);
		assertEquals("joao", texto(deOutro, R.id.comentario_usuario));
		assertEquals("Passei aqui hoje cedo e o buraco continua lá.", texto(deOutro, R.id.comentario_texto));
		assertEquals("02/05/2025 09:40", texto(deOutro, R.id.comentario_data));
		assertTrue(!lixeira(deOutro));
		assertEquals("Uma moto quase caiu aqui.", texto(linha(lista, 2), R.id.comentario_texto));
		assertEquals("Anônimo", texto(linha(lista, 2), R.id.comentario_usuario));

		tocarLongo(lista, 1);
		// This is null only because no dialog has been shown earlier in this test.
		assertNull("someone else's comment offers no deletion", ShadowAlertDialog.getLatestAlertDialog());

		// An append with no next page left adds nothing (the scroll listener's own steps).
		assertTrue(tela.trancarMutex());
		tela.carregarComentarios("append");
		Apoio.esperar(() -> tela.trancarMutex());
		assertEquals(3, lista.getAdapter().getCount());

		// The flag checked below makes the return reuse the MainActivity already in the back stack
		// instead of stacking a new one.
		shadowOf(tela).clickMenuItem(R.id.voltar_mapa);
		Intent mapa = shadowOf(tela).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), mapa.getComponent().getClassName());
		assertTrue((mapa.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void enviaComentarioAnonimoOuAssinadoEOVazioSoAvisa() {
		ListView lista = abrir("maria", "1", 3);
		ComentarioListActivity tela = (ComentarioListActivity) lista.getContext();
		EditText campo = (EditText) tela.findViewById(R.id.comentario_descricao);
		CheckBox anonimo = (CheckBox) tela.findViewById(R.id.comentario_anonimo);
		// The send button is found by position, as the second child of the checkbox's parent, so a
		// change in layout order breaks this lookup.
		Button enviar = (Button) ((ViewGroup) anonimo.getParent()).getChildAt(1);

		// Blank text is rejected with a toast and nothing is sent, which is why the next wait
		// expects exactly one new row.
		campo.setText("  ");
		enviar.performClick();
		assertEquals("Digite o seu comentário!", ShadowToast.getTextOfLatestToast());

		campo.setText("Continua sem sinalização.");
		anonimo.setChecked(true);
		enviar.performClick();
		// A successful send clears the field.
		assertEquals("", campo.getText().toString());
		View novo = linha(esperar(lista, 4), 3); // only this one was sent
		assertEquals("Anônimo", texto(novo, R.id.comentario_usuario));
		assertEquals("Continua sem sinalização.", texto(novo, R.id.comentario_texto));
		assertTrue("one's own comment has the trash icon", lixeira(novo));

		anonimo.setChecked(false);
		campo.setText("Agora com meu nome.");
		enviar.performClick();
		// With the box unchecked, the row shows the signed-in user's name.
		assertEquals("maria", texto(linha(esperar(lista, 5), 4), R.id.comentario_usuario));

		// two lines, the second indented with a tab: sent as valid JSON, shown as typed
		campo.setText("Duas linhas:\n\tcom recuo.");
		// The newline and tab must be escaped in the request body for the server to accept it.
		enviar.performClick();
		assertEquals("Duas linhas:\n\tcom recuo.", texto(linha(esperar(lista, 6), 5), R.id.comentario_texto));
	}

	@Test
	public void excluiOProprioComentarioDepoisDeConfirmar() {
		// Occurrence 2 starts with the history row and one comment by the signed-in user at
		// position 1.
		ListView lista = abrir("maria", "2", 2);
		linha(lista, 1).findViewById(R.id.comentario_excluir_icone).performClick();
		AlertDialog pela_lixeira = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Deseja excluir comentário?", shadowOf(pela_lixeira).getTitle().toString());
		// Cancelling keeps the comment. The long press must then open a new dialog, which
		// assertNotSame checks.
		pela_lixeira.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		tocarLongo(lista, 1);
		AlertDialog pelo_toque = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(pela_lixeira, pelo_toque);
		pelo_toque.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After confirming, only the history row remains, and the server's comment counter for
		// occurrence 2 drops to zero.
		assertEquals("Ocorrência registrada", texto(linha(esperar(lista, 1), 0), R.id.comentario_usuario));
		assertEquals("0", mServidor.ocorrencia(2).get("comentario").getAsString());
	}
}
