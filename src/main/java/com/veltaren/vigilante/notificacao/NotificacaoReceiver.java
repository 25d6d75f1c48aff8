/*
 * Reacts to broadcasts by scheduling or cancelling the alarm that periodically starts
 * NotificationService. When the broadcast carries ACTION_DELETE_NOTIFICATIONS, it first stores a
 * "delete" flag in the "notificacaoupdate" preferences for the service to read on its next fetch.
 * If notifications are disabled or there is no internet connection, it cancels the alarm and stops
 * the service. Otherwise it replaces the alarm with an inexact repeating one.
 */
package com.veltaren.vigilante.notificacao;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import com.veltaren.vigilante.util.ConnectionDetector;
import com.veltaren.vigilante.util.VigilanteConfig;

public class NotificacaoReceiver extends BroadcastReceiver {
    /**
     * NotificationService also uses this string as an extra key on the detail-screen intent it
     * builds.
     */
    public static final String ACTION_DELETE_NOTIFICATIONS = "com.veltaren.vigilante.action.DELETE_NOTIFICATIONS";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Notificacao onReceive", "BEGIN");
        boolean notify_enabled;
        SharedPreferences update_pref = context.getSharedPreferences("notificacaoupdate", Context.MODE_PRIVATE);

        String action = intent.getAction();
        Log.d("Notificacao onReceive", "apos getAction");
        
        // set preference for delete all notifications in server
        if (ACTION_DELETE_NOTIFICATIONS.equals(action)) {
            Log.d("Notificacao onReceive", "dentro do ACTION_DELETE");
            SharedPreferences.Editor editor = update_pref.edit();
            editor.putBoolean("delete", true);
            // commit writes the flag synchronously, so it is stored before any service run
            // scheduled below reads it.
            editor.commit();
        }
        ConnectionDetector conn_detect = new ConnectionDetector(context);
        Intent i = new Intent(context, NotificationService.class);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The same intent and request code 0 yield a PendingIntent that matches the one from
        // earlier broadcasts, which is what lets am.cancel(pi) remove a previously set alarm.
        PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
        
        // Defaults to true, so notifications stay on until the preference is written as false.
        notify_enabled = update_pref.getBoolean("enabled", true);
        if (!notify_enabled) {
            am.cancel(pi);
            context.stopService(i);
        } else if (conn_detect.hasInternetConnection()) {
            // Cancelling first ensures only one repeating alarm exists. The first run comes one
            // NOTIFICATION_UPDATE_LOOP after now, and later runs come roughly every loop, waking
            // the device if needed.
            am.cancel(pi);
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + VigilanteConfig.NOTIFICATION_UPDATE_LOOP, VigilanteConfig.NOTIFICATION_UPDATE_LOOP, pi);
        } else {
            am.cancel(pi);
            context.stopService(i);
        }
        
    }

}
