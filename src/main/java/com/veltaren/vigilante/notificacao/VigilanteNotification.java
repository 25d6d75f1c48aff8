/*
 * Builds and posts the app's status-bar notifications, either for a single event or as an inbox
 * summary of several events. Both paths build a NotificationCompat builder with the same defaults,
 * small icon, content intent, delete broadcast and auto-cancel, then pass the result to the
 * private notify. That method posts it under one fixed tag and id, so each post replaces the
 * previous notification and cancel removes whichever is showing. The large icon is chosen from the
 * event's type name, falling back to the app icon when the type has no icon of its own.
 */
package com.veltaren.vigilante.notificacao;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.veltaren.vigilante.R;

import java.util.List;

public class VigilanteNotification {
    /**
     * The tag used to identify notifications.
     */
    private static final String NOTIFICATION_TAG = "Mensagem";
    private static final String NOTIFICATION_TITLE = "Vigilante";
    /**
     * Event count above which notify_list adds a "+N evento(s)" summary; with 9 events N is 3.
     */
    private static final int MAX_INBOX_NUMBER = 6;

    /**
     * Posts one notification with caller-supplied text: descricao is the content text, the ticker
     * and the expanded big text, and number is shown as the notification's count.
     */
    public static void notify(final Context context, final String titulo, final String descricao, 
    		final PendingIntent p_intent, final Bitmap largeIcon, final long date_when, final int number) {        
        // Decoded on every call, but used only when largeIcon is null.
        final Bitmap picture = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconvigilante);
        final String ticker = descricao;
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
        .setDefaults(Notification.DEFAULT_ALL)
        .setSmallIcon(R.drawable.ic_favicon)
        .setContentTitle(titulo)
        .setContentText(descricao)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setLargeIcon((largeIcon == null) ? picture : largeIcon)
        .setTicker(ticker)
        .setNumber(number)
        .setContentIntent(p_intent)
        .setDeleteIntent(getDeleteIntent(context))
        .setAutoCancel(true);
        
        // A zero or negative timestamp leaves the builder's own default time in place.
        if(date_when > 0)
        	builder.setWhen(date_when);
        
        // Set style
        builder.setStyle(new NotificationCompat.BigTextStyle()
        .bigText(descricao));

        // Build notification
        notify(context, builder.build());
    }
    
    /**
     * Single-event variant: the text comes from getNotificacaoMensagem, the icon from the event
     * type and the timestamp from the event's registration date, under the fixed title.
     */
    public static void notify(final Context context, Notificacao notificacao, final PendingIntent p_intent, int number) {
    	Bitmap largeIcon;
    	largeIcon = getNotificacaoImagem(context, notificacao);
        String text = getNotificacaoMensagem(notificacao);
    	
    	notify(context, NOTIFICATION_TITLE, text,
                p_intent, largeIcon,
                notificacao.getDataDeCadastro().getTime(),
                number);
    }
    
    /**
     * Collapses a list of events into one inbox-style notification whose count is the list size
     * and whose time and icon come from the first event.
     */
    public static void notify_list(final Context context, List<Notificacao> notificacoes, final PendingIntent p_intent) {
    	final int qtde_notify = notificacoes.size();
    	// An empty list posts nothing, which also keeps get(0) below from running on an empty
    	// list.
    	if(qtde_notify <= 0) return;
    	final int overflow_notify = notificacoes.size() - MAX_INBOX_NUMBER;
    	
    	NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        
        // For example, 3 events give "3 novos eventos:", which is used as the first inbox line,
        // the content text and the ticker.
        String total_title = qtde_notify + " novos eventos:";
        inboxStyle.setBigContentTitle(NOTIFICATION_TITLE);
        inboxStyle.addLine(total_title);
        	        
        // Every event's title is added as a line, including those past MAX_INBOX_NUMBER.
        for(Notificacao notificacao : notificacoes)
        	inboxStyle.addLine(notificacao.getTitulo());
        
        // overflow is size minus 6: 7 events give "+1 evento", 8 give "+2 eventos", and 6 or fewer
        // set no summary.
        if (overflow_notify == 1)
        	inboxStyle.setSummaryText("+" + overflow_notify + " evento");
        else if(overflow_notify > 1)
        	inboxStyle.setSummaryText("+" + overflow_notify + " eventos");
        
        // Usa a primeira notificacao para pegar data
        Notificacao first_noti = notificacoes.get(0);
        
        Bitmap largeIcon;
    	final Bitmap picture = BitmapFactory.decodeResource(context.getResources(), R.drawable.iconvigilante);
    	largeIcon = getNotificacaoImagem(context, first_noti);
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
        		.setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.ic_favicon)
                .setContentTitle(NOTIFICATION_TITLE)
                .setContentText(total_title)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setLargeIcon((largeIcon == null) ? picture : largeIcon)
                .setTicker(total_title)
                .setNumber(qtde_notify)
                .setContentIntent(p_intent)
                .setDeleteIntent(getDeleteIntent(context))
                .setAutoCancel(true)
                .setWhen(first_noti.getDataDeCadastro().getTime());
        
        // Set style
        builder.setStyle(inboxStyle);

        // Build notification
        notify(context, builder.build());
    }
    
    @TargetApi(Build.VERSION_CODES.ECLAIR)
	private static void notify(final Context context, final Notification notification) {
        final NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Tagged notify needs API level 5; older devices use an integer id taken from the tag's
        // hash, and cancel repeats the same branch so the same notification is removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            nm.notify(NOTIFICATION_TAG, 0, notification);
        } else {
            nm.notify(NOTIFICATION_TAG.hashCode(), notification);
        }
    }
    
    /**
     * Maps the event type name to a drawable; any name other than the six listed returns null, and
     * callers replace null with the app icon.
     */
    public static Bitmap getNotificacaoImagem(Context context, Notificacao notificacao) {
    	Resources res = context.getResources();
    	Bitmap largeIcon = null;
    	
    	if (notificacao.getTipoObject().getNome().equals("Comentario"))
			largeIcon = BitmapFactory.decodeResource(res, R.drawable.ic_notificacao_social_comentar);
		else if (notificacao.getTipoObject().getNome().equals("EuVi"))
			largeIcon = BitmapFactory.decodeResource(res, R.drawable.ic_notificacao_social_eu_vi);
		else if (notificacao.getTipoObject().getNome().equals("Apoio"))
			largeIcon = BitmapFactory.decodeResource(res, R.drawable.ic_notificacao_social_apoiar);
		else if (notificacao.getTipoObject().getNome().equals("Falso"))
			largeIcon = BitmapFactory.decodeResource(res, R.drawable.ic_notificacao_social_falso);
		else if (notificacao.getTipoObject().getNome().equals("ResolvidoSocial") ||
				notificacao.getTipoObject().getNome().equals("ResolvidoParceiro"))
			largeIcon = BitmapFactory.decodeResource(res, R.drawable.ic_notificacao_social_resolvido);
		
		return largeIcon;
    }
    
    /**
     * Broadcast to NotificacaoReceiver with the delete action, attached as the delete intent.
     * Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier intent of this kind and creates
     * a new one.
     */
    public static PendingIntent getDeleteIntent(Context context) {
    	final Intent delete_i = new Intent(context, NotificacaoReceiver.class);
        delete_i.setAction("com.veltaren.vigilante.action.DELETE_NOTIFICATIONS");
        return PendingIntent.getBroadcast(context, 0, delete_i, PendingIntent.FLAG_CANCEL_CURRENT);
    }
    
    /**
     * Comment events get the message after the title on a new line, so title "Novo" and message
     * "Oi" give "Novo: " then "Oi"; other types show only the title.
     */
    public static String getNotificacaoMensagem(Notificacao notificacao) {
    	String text = notificacao.getTitulo();
		if(notificacao.getTipoObject().getNome().equals("Comentario"))
			text = notificacao.getTitulo() + ": \n" + notificacao.getMensagem();
		
    	return text;
    }
    
    /**
     * Cancel any notifications we may have put up.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
	public static void cancel(final Context context) {
        final NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            nm.cancel(NOTIFICATION_TAG, 0);
        } else {
            nm.cancel(NOTIFICATION_TAG.hashCode());
        }
    }
    
}
