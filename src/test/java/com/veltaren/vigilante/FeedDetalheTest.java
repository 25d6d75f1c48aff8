/*
 * Tests the feed list and the occurrence detail screen under Robolectric, with a user signed in
 * before each test and AsyncTask work run inline. feed() opens a city's feed and waits for the
 * static FeedContent.ITEMS to reach a given size. detalhe() taps that occurrence's row, checks the
 * item_id extra of the intent it starts, and builds the detail activity from that same intent. The
 * tests compare rendered counters and flags with the server's JSON, including a vote sent from
 * another session over a direct HTTP request. In the voting test the order matters: votes reach
 * the server only when the detail activity pauses.
 */
package com.veltaren.vigilante;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.veltaren.vigilante.component.TouchImageView;
import com.veltaren.vigilante.feed.FeedContent;
import com.veltaren.vigilante.stubs.StubServer;

/** The feed list and the occurrence detail, against the backend stand-in. */
@RunWith(ExecutorDeTestes.class)
public class FeedDetalheTest {

	/**
	 * Assigned before each test; the tests set its page limit and down state and read occurrences
	 * back as JSON.
	 */
	private StubServer mServidor;

	@Before
	public void entrar() {
		// Background work runs at once on the main thread, so when the looper is idle every load it started is done.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		mServidor = Apoio.servidor();
		// Every screen then loads as this user, which decides the own-vote flags and which menu
		// items appear.
		Apoio.entrar(RuntimeEnvironment.getApplication(), mServidor, "maria");
	}

	private OcorrenciaListActivity feed(String cidade, final int itens) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), OcorrenciaListActivity.class).putExtra("cidade", cidade);
		OcorrenciaListActivity feed = Robolectric.buildActivity(OcorrenciaListActivity.class, intent).setup().get();
		// ITEMS is static, so a second feed waits for the earlier items to be replaced. With itens
		// 0 the wait ends only once the list has been emptied.
		Apoio.esperar(() -> FeedContent.ITEMS.size() == itens);
		return feed;
	}

	/** Taps the feed row of the occurrence and opens the detail screen it starts. */
	private ActivityController<OcorrenciaDetailActivity> detalhe(OcorrenciaListActivity feed, String id) {
		ListView lista = feed.findViewById(android.R.id.list);
		// Resolves the id through ITEM_MAP to its position in ITEMS, so the tap hits that
		// occurrence wherever paging placed it.
		int posicao = FeedContent.ITEMS.indexOf(FeedContent.ITEM_MAP.get(id));
		// The row view is built fresh from the adapter, because performItemClick only needs a
		// view, a position and an id to reach the click listener.
		lista.performItemClick(lista.getAdapter().getView(posicao, null, lista), posicao, posicao);
		Intent intent = shadowOf(feed).getNextStartedActivity();
		// The detail activity is then built from this exact intent, so the extra arrives as the
		// feed sends it.
		assertEquals(id, intent.getStringExtra("item_id"));
		return Robolectric.buildActivity(OcorrenciaDetailActivity.class, intent).setup();
	}

	private static String texto(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static Bitmap imagem(View v, int id) {
		Drawable d = ((ImageView) v.findViewById(id)).getDrawable();
		// Gives null for any other drawable or for none, so a later getWidth fails instead of
		// passing.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	/** Another user supports the occurrence from their own device. */
	private void apoiarComo(String usuario, long id) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("https://api.server.example/api/v1/apoioOcorrencia/?format=json").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		// The session cookie from login makes the server record this support under the other user
		// rather than the signed-in one.
		c.setRequestProperty("Cookie", "sessionid=" + mServidor.login(usuario));
		// The body links the support to the occurrence by its resource path.
		c.getOutputStream().write(("{\"ocorrencia\":\"/api/v1/ocorrencia/" + id + "/\"}").getBytes(StandardCharsets.UTF_8));
		// 201 (Created) confirms the support exists before the detail screen loads it.
		assertEquals(201, c.getResponseCode());
	}

	private String contadores(String id) {
		JsonObject o = mServidor.ocorrencia(Long.parseLong(id));
		// Joins eu vi, apoio, falso and resolvido in the same order as the view version below, so
		// the two strings can be compared directly.
		return o.get("euvi").getAsString() + " " + o.get("apoio").getAsString() + " " + o.get("falso").getAsString() + " "
				+ o.get("resolvido_social").getAsString();
	}

	private static String contadores(View v) {
		return texto(v, R.id.bt_txt_social_total_euvi) + " " + texto(v, R.id.bt_txt_social_total_apoiar) + " "
				+ texto(v, R.id.bt_txt_social_total_falso) + " " + texto(v, R.id.bt_txt_social_total_resolvido);
	}

	@Test
	public void feedListaPaginaAtualizaEAbreODetalhe() {
		// A page size of 5 leaves the sixth Salvador occurrence for a second page.
		mServidor.setLimite(5);
		OcorrenciaListActivity feed = feed("Salvador", 5);
		ListView lista = feed.findViewById(android.R.id.list);
		// Newest first: 4 (maria, private), 3 (anonymous), 2 (joao, image), 1 (maria), 6 (resolved by a partner).
		View linha = lista.getAdapter().getView(1, null, lista);
		assertEquals("Lixo acumulado", texto(linha, R.id.feed_tipo));
		assertEquals("Anônimo", texto(linha, R.id.feed_usuario));
		assertEquals("Avenida Paulo VI, Pituba - Salvador, Bahia", texto(linha, R.id.feed_endereco));
		linha = lista.getAdapter().getView(3, null, lista);
		assertEquals("maria", texto(linha, R.id.feed_usuario));
		// Rows without an image show the sum in the sem_imagem view and hide the image view.
		assertEquals("5", texto(linha, R.id.feed_somatorio_indice_sem_imagem));
		assertEquals(View.GONE, linha.findViewById(R.id.feed_image).getVisibility());
		linha = lista.getAdapter().getView(2, null, lista);
		assertEquals("2", texto(linha, R.id.feed_somatorio_indice));
		assertEquals(320, imagem(linha, R.id.feed_image).getWidth());
		linha = lista.getAdapter().getView(4, null, lista);
		// The resolved badge is checked by the drawable resource it was created from.
		assertEquals(View.VISIBLE, linha.findViewById(R.id.feed_resolvido_indice_sem_imagem).getVisibility());
		assertEquals(R.drawable.icone_feed_app_resolvido,
				shadowOf(((ImageView) linha.findViewById(R.id.feed_resolvido_indice_sem_imagem)).getDrawable()).getCreatedFromResId());

		// Scrolling to the end loads the last page, which has no next one.
		lista.setSelection(4);
		// Selecting the last row reaches the end of the list, which starts the next-page load.
		Apoio.esperar(() -> FeedContent.ITEMS.size() == 6);
		assertEquals("5", FeedContent.ITEMS.get(5).id);
		// An empty NEXT_PAGE_URI means no further page is left.
		assertEquals("", FeedContent.NEXT_PAGE_URI);
		linha = lista.getAdapter().getView(5, null, lista);
		assertEquals(R.drawable.icone_feed_app_resolvido_duplo,
				shadowOf(((ImageView) linha.findViewById(R.id.feed_resolvido_indice_sem_imagem)).getDrawable()).getCreatedFromResId());

		// Back at the top, the refresh item reloads the first page.
		lista.setSelection(0);
		// Refreshing brings the list back to the first page only, which is why the wait expects
		// five items.
		shadowOf(feed).clickMenuItem(R.id.action_refresh);
		Apoio.esperar(() -> FeedContent.ITEMS.size() == 5);

		// Child 1 is position 1 because the list is back at the top, and that row is occurrence 3
		// in the newest-first order.
		lista.performItemClick(lista.getChildAt(1), 1, 1);
		assertEquals("3", shadowOf(feed).getNextStartedActivity().getStringExtra("item_id"));

		feed("Recife", 0);
		Apoio.esperar(() -> "Sem ocorrências em Recife.".equals(ShadowToast.getTextOfLatestToast()));

		// With the backend down the feed says it could not load them, not that the city has none.
		mServidor.setForaDoAr(true);
		feed("Salvador", 0);
		// A load failure gets its own message, distinct from the empty-city one above.
		Apoio.esperar(() -> "Erro. Não foi possível carregar as ocorrências de Salvador.".equals(ShadowToast.getTextOfLatestToast()));
		mServidor.setForaDoAr(false);
	}

	@Test
	public void detalheMostraDadosImagemEAbreComentarios() {
		// Occurrence 11 has no description, so a gray italic placeholder is shown instead.
		OcorrenciaDetailActivity detalhe = detalhe(feed("São Paulo", 3), "11").get();
		TextView descricao = detalhe.findViewById(R.id.ocorrencia_descricao);
		assertEquals("Sem descrição", descricao.getText().toString());
		assertEquals(Color.GRAY, descricao.getCurrentTextColor());
		// The placeholder's first character must carry an italic StyleSpan; [0] takes the first
		// span found.
		assertEquals(Typeface.ITALIC, ((Spanned) descricao.getText()).getSpans(0, 1, StyleSpan.class)[0].getStyle());

		OcorrenciaListActivity feed = feed("Salvador", 6);
		assertEquals("Anônimo", texto(detalhe(feed, "3").get().findViewById(R.id.ocorrencia_detail_container), R.id.ocorrencia_autor));
		detalhe = detalhe(feed, "2").get();
		View v = detalhe.findViewById(R.id.ocorrencia_detail_container);
		assertEquals("Semáforo apagado desde a chuva de ontem.", texto(v, R.id.ocorrencia_descricao));
		assertEquals("Avenida Tancredo Neves, Caminho das Árvores - Salvador, Bahia\nData: 06/05/2025 - Hora: 17:00", texto(v, R.id.ocorrencia_endereco));
		assertEquals("06/05/2025 17:40", texto(v, R.id.ocorrencia_data));
		assertEquals("Semáforo quebrado", texto(v, R.id.ocorrencia_nome));
		assertEquals("joao", texto(v, R.id.ocorrencia_autor));
		// Only a positive width is checked, because the size depends on density.
		assertTrue(imagem(v, R.id.ocorrencia_icone).getWidth() > 0); // its size follows the density BitmapManager was given
		// These are the four counters plus the comment total: only the signed-in user's eu vi, and
		// one comment.
		assertEquals("1 0 0 0 1", contadores(v) + " " + texto(v, R.id.bt_txt_social_total_comentar));
		assertTrue(v.findViewById(R.id.bt_euvi).isSelected());
		// Delete is hidden because the occurrence belongs to another user.
		assertFalse(shadowOf(detalhe).getOptionsMenu().findItem(R.id.action_delete).isVisible());

		Bitmap foto = imagem(v, R.id.ocorrencia_img1);
		assertEquals(320, foto.getWidth());
		v.findViewById(R.id.ocorrencia_img1).performClick();
		Dialog zoom = ShadowDialog.getLatestDialog();
		assertTrue(zoom.isShowing());
		// The zoom dialog must show the same Bitmap instance, not a reloaded copy.
		assertSame(foto, imagem(zoom.findViewById(android.R.id.content), R.id.imagem_ampliada));
		assertTrue(zoom.findViewById(R.id.imagem_ampliada) instanceof TouchImageView);
		zoom.findViewById(R.id.btVoltar).performClick();
		assertFalse(zoom.isShowing());

		// Both comment buttons must start the comments screen for occurrence 2.
		for (int botao : new int[] {R.id.comentar_ocorrencia_button, R.id.bt_comentar}) {
			v.findViewById(botao).performClick();
			Intent comentarios = shadowOf(detalhe).getNextStartedActivity();
			assertEquals(ComentarioListActivity.class.getName(), comentarios.getComponent().getClassName());
			assertEquals("2", comentarios.getStringExtra("ocorrencia_id"));
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void votosSaoEnviadosNaPausaEODonoResolveEExclui() throws IOException {
		OcorrenciaListActivity feed = feed("Salvador", 6);
		// Posted before the detail opens, so the screen's own load has to pick it up.
		apoiarComo("ana", 2);
		ActivityController<OcorrenciaDetailActivity> controle = detalhe(feed, "2");
		final View v = controle.get().findViewById(R.id.ocorrencia_detail_container);
		// The counters and flags come from ocorrenciaindices, for maria: her "eu vi" is on, ana's support is new.
		Apoio.esperar(() -> contadores(v).equals("1 1 0 0"));
		assertTrue(v.findViewById(R.id.bt_euvi).isSelected());
		// Each click toggles the user's vote: eu vi goes from on to off (1 to 0), and the other
		// three go on (apoio 1 to 2, falso 0 to 1, resolvido 0 to 1).
		for (int botao : new int[] {R.id.bt_euvi, R.id.bt_apoiar, R.id.bt_falso, R.id.bt_resolvido}) {
			v.findViewById(botao).performClick();
		}
		assertEquals("0 2 1 1", contadores(v));
		// The server still has the old counts, because clicks change only the screen until the
		// pause.
		assertEquals("1 1 0 0", contadores("2"));
		controle.pause();
		Apoio.esperar(() -> contadores("2").equals("0 2 1 1"));
		controle.stop().destroy();

		shadowOf(feed).clickMenuItem(R.id.action_refresh);
		// Waits for the refreshed feed item to carry the new total, so the next detail starts from
		// updated data.
		Apoio.esperar(() -> FeedContent.ITEM_MAP.get("2").getOcorrencia().getTotalApoio().equals("2"));
		final View v2 = detalhe(feed, "2").get().findViewById(R.id.ocorrencia_detail_container);
		assertEquals("0 2 1 1", contadores(v2));
		// The flags follow the user's own votes: eu vi was removed and apoio was added.
		assertFalse(v2.findViewById(R.id.bt_euvi).isSelected());
		assertTrue(v2.findViewById(R.id.bt_apoiar).isSelected());

		// maria owns occurrence 1: her resolvido asks first and then changes the occurrence itself.
		OcorrenciaDetailActivity detalhe = detalhe(feed, "1").get();
		final View v1 = detalhe.findViewById(R.id.ocorrencia_detail_container);
		v1.findViewById(R.id.bt_resolvido).performClick();
		Dialog confirmar = ShadowDialog.getLatestDialog();
		assertEquals("Confirmar?", texto(confirmar.findViewById(android.R.id.content), R.id.txtTitulo));
		Apoio.inteiro(confirmar, R.id.txtTitulo, R.id.txtStMsg, R.id.bt_negative, R.id.bt_positive);
		confirmar.findViewById(R.id.bt_positive).performClick();
		Apoio.esperar(() -> mServidor.ocorrencia(1).get("resolvido").getAsBoolean());
		assertEquals("O status da Ocorrência será alterado em breve", ShadowToast.getTextOfLatestToast());
		// The counter stays 0 because the owner's confirmation sets the occurrence's resolvido
		// flag rather than adding a vote.
		assertEquals("0", texto(v1, R.id.bt_txt_social_total_resolvido));

		assertTrue(shadowOf(detalhe).getOptionsMenu().findItem(R.id.action_delete).isVisible());
		shadowOf(detalhe).clickMenuItem(R.id.action_delete);
		AlertDialog excluir = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		excluir.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deletion leaves the occurrence on the server with ativo set to N, so it can still be
		// read back here.
		Apoio.esperar(() -> mServidor.ocorrencia(1).get("ativo").getAsString().equals("N"));
		assertTrue(detalhe.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(detalhe).getResultCode());
		// The result carries the deleted id as the long extra exclude; 0 is the fallback if the
		// extra is missing.
		assertEquals(1L, shadowOf(detalhe).getResultIntent().getLongExtra("exclude", 0));
	}
}
