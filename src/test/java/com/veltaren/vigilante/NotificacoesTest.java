/*
 * Runs two Robolectric tests of the notification flow, with maria logged in on the StubServer
 * before each test. In the first test, MainActivity arms a repeating alarm. Other users post
 * events over HTTP, and each poll starts NotificationService with the alarm's saved intent. The
 * test then checks the posted notification, where a tap leads, the "delete" flag in the
 * notificacaoupdate preferences, and that read notifications are gone from the server on the next
 * poll. In the second test, with no network or with notifications switched off, no alarm is armed
 * and the service posts nothing.
 */
package com.veltaren.vigilante;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.veltaren.vigilante.notificacao.NotificationService;
import com.veltaren.vigilante.stubs.StubServer;

/** The alarm, the polling service, the Android notifications, mark read and delete. */
@RunWith(ExecutorDeTestes.class)
public class NotificacoesTest {

	private Application mApp;
	private StubServer mServidor;
	private NotificationManager mNm;
	private ShadowAlarmManager mAlarmes;
	private SharedPreferences mPrefs;

	@Before
	public void entrar() {
		mApp = RuntimeEnvironment.getApplication();
		mServidor = Apoio.servidor();
		Apoio.entrar(mApp, mServidor, "maria");
		mNm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		mAlarmes = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
		// Holds the "delete" flag. The detail activity and the dismiss receiver raise it, and a
		// later poll clears it.
		mPrefs = mApp.getSharedPreferences("notificacaoupdate", Context.MODE_PRIVATE);
	}

	/** Another user comments on or votes for maria's occurrence 1, through the stand-in's API. */
	private void registrar(String usuario, String tipo) throws Exception {
		// For example, tipo "comentario" posts to api/v1/comentario/?format=json. The session
		// cookie makes the event belong to usuario, so that name opens the notification text.
		HttpURLConnection c = (HttpURLConnection) new URL("https://api.server.example/api/v1/" + tipo + "/?format=json").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Cookie", "sessionid=" + mServidor.login(usuario));
		try (OutputStream o = c.getOutputStream()) {
			// Every tipo gets the same body, aimed at occurrence 1.
			o.write("{\"ativo\":\"S\",\"texto\":\"Ainda está lá.\",\"ocorrencia\":\"/api/v1/ocorrencia/1/\"}".getBytes(StandardCharsets.UTF_8));
		}
		// Checks that the event exists on the server before any poll looks for it.
		assertEquals(201, c.getResponseCode());
	}

	/** maria's notifications on the stand-in with the given status. */
	private int comStatus(String status) {
		int n = 0;
		for (JsonObject o : mServidor.notificacoes("maria")) {
			// Matches the status string exactly: "L" counts read notifications and "N" unread
			// ones.
			n += o.get("status").getAsString().equals(status) ? 1 : 0;
		}
		return n;
	}

	/** The service started with the alarm's intent, until it has posted and maria has that many notifications, all read. */
	private Notification consultar(Intent alarme, final int total) {
		Robolectric.buildService(NotificationService.class, alarme).create().startCommand(0, 1);
		// The wait ends only when all three hold: one notification posted, total of them read, and
		// total on the server. On the second poll, total 1 also shows that the earlier read one
		// was deleted.
		Apoio.esperar(() -> shadowOf(mNm).getAllNotifications().size() == 1 && comStatus("L") == total
				&& mServidor.notificacoes("maria").size() == total);
		return shadowOf(mNm).getAllNotifications().get(0);
	}

	private boolean icone(Notification n, int drawable) {
		// Compares pixels with Bitmap.sameAs, so the posted icon must decode to the same image as
		// the drawable.
		return n.getLargeIcon().getBitmap().sameAs(BitmapFactory.decodeResource(mApp.getResources(), drawable));
	}

	@Test
	public void alarmeConsultaNotificaMarcaLidasAbreDetalheEApagaLidas() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// getNextScheduledAlarm removes the alarm from the shadow's list. That is why the peek
		// further down finds none until the receiver arms it again.
		ScheduledAlarm alarme = mAlarmes.getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarme.type);
		// Repeats every 30 seconds of elapsed real time.
		assertEquals(30000, alarme.interval);
		Intent servico = shadowOf(alarme.operation).getSavedIntent();
		assertEquals(NotificationService.class.getName(), servico.getComponent().getClassName());

		registrar("joao", "comentario");
		Notification n = consultar(servico, 1);
		assertEquals("Vigilante", shadowOf(n).getContentTitle());
		assertEquals("joao comentou sua ocorrência: \nAinda está lá.", shadowOf(n).getBigText());
		assertTrue(icone(n, R.drawable.ic_notificacao_social_comentar));

		// tap: the detail of occurrence 1 above the map; the detail raises the delete flag
		Intent[] abertas = shadowOf(n.contentIntent).getSavedIntents();
		assertEquals(MainActivity.class.getName(), abertas[0].getComponent().getClassName());
		assertEquals(OcorrenciaDetailActivity.class.getName(), abertas[1].getComponent().getClassName());
		// Clears the shade so that the next wait's size == 1 sees only the new notification.
		mNm.cancelAll();
		ActivityController<OcorrenciaDetailActivity> detalhe = Robolectric.buildActivity(OcorrenciaDetailActivity.class, abertas[1]).setup();
		assertEquals(mServidor.ocorrencia(1).get("descricao").getAsString(),
				((TextView) detalhe.get().findViewById(R.id.ocorrencia_descricao)).getText().toString());
		// Defaults to false here and to true further down, so a missing key fails both checks.
		assertTrue(mPrefs.getBoolean("delete", false));
		detalhe.pause().stop();

		// next poll deletes the read one and announces only the new one
		registrar("ana", "apoioOcorrencia");
		// Only ana's support is left: joao's comment was read, then deleted by this poll.
		n = consultar(servico, 1);
		assertEquals("ana apoiou sua ocorrência", shadowOf(n).getBigText());
		assertTrue(icone(n, R.drawable.ic_notificacao_social_apoiar));
		assertFalse(mPrefs.getBoolean("delete", true));

		// dismiss: the receiver raises the flag and arms the alarm again
		assertNull(mAlarmes.peekNextScheduledAlarm());
		mNm.cancelAll();
		// Fires the intent Android sends when the user swipes the notification away.
		n.deleteIntent.send();
		Apoio.esperar(() -> mAlarmes.peekNextScheduledAlarm() != null);
		assertTrue(mPrefs.getBoolean("delete", false));
		alarme = mAlarmes.getNextScheduledAlarm();
		assertEquals(30000, alarme.interval);

		// several new ones: one inbox-style notification, the read one deleted
		registrar("joao", "falsaOcorrencia");
		registrar("ana", "comentario");
		// Uses the intent of the newly armed alarm, not the first one.
		n = consultar(shadowOf(alarme.operation).getSavedIntent(), 2);
		assertEquals("2 novos eventos:", shadowOf(n).getContentText());
		// The summary is the first line, then the events newest first: ana's comment was
		// registered after joao's report.
		assertEquals("[2 novos eventos:, ana comentou sua ocorrência, joao marcou sua ocorrência como falsa]",
				shadowOf(n).getTextLines().toString());
		main.pause().stop();
	}

	@Test
	public void semRedeOuDesligadasNadaAgendaENadaNotifica() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo rede = cm.getActiveNetworkInfo();
		// The saved network is put back later, so only this first setup runs offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(mAlarmes.peekNextScheduledAlarm());

		// online again, but notifications turned off in the map's settings
		shadowOf(cm).setActiveNetworkInfo(rede);
		shadowOf(main.get()).clickMenuItem(R.id.action_config_notificacoes);
		// Takes the activity through onResume again with notifications off. Still no alarm is
		// armed.
		main.pause().resume();
		assertNull(mAlarmes.peekNextScheduledAlarm());

		// the service, started as an armed alarm would, posts nothing and stops
		registrar("joao", "comentario");
		// A bare intent for the service, as an armed alarm would start it.
		final NotificationService servico = Robolectric.buildService(NotificationService.class,
				new Intent(mApp, NotificationService.class)).create().startCommand(0, 1).get();
		Apoio.esperar(() -> shadowOf(servico).isStoppedBySelf());
		assertTrue(shadowOf(mNm).getAllNotifications().isEmpty());
		// joao's comment stays unread on the server, because the service posts nothing.
		assertEquals(1, comStatus("N"));
		main.pause().stop();
	}
}
