/*
 * Background service that fetches the user's notifications, shows them as system notifications and
 * then updates them on the server. onStartCommand starts ServerGetNotifications only when a user
 * id is stored and notifications are enabled. That task downloads the list, parses it with
 * NotificacaoJsonSerializer and caches the raw array. Its onPostExecute chooses what to display,
 * optionally deletes read items, and marks the shown unread ones as read through
 * ServerEditNotifications. The "notificacaoupdate" preferences ("enabled", "delete",
 * "notificacaojson") are shared with NotificacaoReceiver, which schedules this service by alarm.
 */
package com.veltaren.vigilante.notificacao;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veltaren.vigilante.MainActivity;
import com.veltaren.vigilante.OcorrenciaDetailActivity;
import com.veltaren.vigilante.feed.FeedContent;
import com.veltaren.vigilante.model.Ocorrencia;
import com.veltaren.vigilante.webservice.HttpUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class NotificationService extends Service {

    /**
     * Android creates services through a public no-argument constructor, so this must stay.
     */
    public NotificationService() {
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("Notification service", "START service");
        // With no "user_id" stored, the empty default skips all work, but the service keeps
        // running.
        SharedPreferences login_pref = getSharedPreferences("userloginprefs", Context.MODE_PRIVATE);
        String user_id = login_pref.getString("user_id", "");
        boolean notify_enabled;

        if (!user_id.equals("")) {
            // verifica se notificação esta habilitada
            notify_enabled = getSharedPreferences("notificacaoupdate", Context.MODE_PRIVATE).getBoolean("enabled", true);
            if (notify_enabled) {
                new ServerGetNotifications().execute();
            } else {
                stopSelf();
            }
        }
        
        // START_STICKY asks the system to recreate the service if it is killed; the intent
        // argument is not read here, so a null intent on restart is harmless.
        return START_STICKY;
    }
    
    // No relation with this service as of now
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
	
    @Override
    public void onDestroy() {
        stopSelf();
        super.onDestroy();
    }

	/**
	 * doInBackground runs on a worker thread and onPostExecute on the main thread. mNotificacoes
	 * collects the parsed items and is the same list returned as result.
	 */
	class ServerGetNotifications extends AsyncTask<String, List<Notificacao>, List<Notificacao>>{
        private List<Notificacao> mNotificacoes = new ArrayList<Notificacao>();

        @Override
        protected List<Notificacao> doInBackground(String... arg0) {
            try {
                HttpGet httpGet = new HttpGet("https://dev.app-server.example:443/api/v1/notificacao/?format=json&limit=0");
                HttpContext localContext = HttpUtil.getCSRFToken(httpGet, NotificationService.this);
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse response = httpClient.execute(httpGet, localContext);

                // A null response falls through to the final return, giving an empty list rather
                // than null.
                if (response != null) {
                    
                    // Get body from api response
                    HttpEntity entity = response.getEntity();
                    String apiResponse = null;
                    try {
                        // If reading the body fails, apiResponse stays null and the else branch
                        // below returns null, which onPostExecute logs as an error.
                        apiResponse = HttpUtil._getResponseBody(entity);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Each fetch creates its own DefaultHttpClient, so its connection manager is
                    // shut down once the body has been read.
                    httpClient.getConnectionManager().shutdown();

                    if (apiResponse != null) {

                        GsonBuilder gsonBuilder = new GsonBuilder();
                        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        gsonBuilder.registerTypeAdapter(Notificacao.class, new NotificacaoJsonSerializer());
                        Gson gson = gsonBuilder.create();
                        
                        // The body is first read as a generic tree to reach the "meta"/"objects"
                        // envelope; a blank body makes Gson return null, which yields an empty
                        // list.
                        JsonElement jelem = gson.fromJson(apiResponse.toString(), JsonElement.class);
                        // Check if JsonElement Exists
                        if (jelem == null)
                            return mNotificacoes;

                        JsonObject rootObject = jelem.getAsJsonObject();
                        
                        JsonObject meta = rootObject.getAsJsonObject("meta");
                        
                        // If "objects" is missing, getAsJsonArray returns null and the size call
                        // throws; the generic catch below turns that into a null result.
                        JsonArray notificacoes = rootObject.getAsJsonArray("objects");
                        if (notificacoes.size() > 0) {
                            SharedPreferences notificacao_prefs = getSharedPreferences("notificacaoupdate", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = notificacao_prefs.edit();
                            // The raw array is cached only when non-empty, so a fetch with no
                            // items keeps the previously cached JSON.
                            editor.putString("notificacaojson", notificacoes.toString());
                            editor.commit();
                        }
                        
                        for (JsonElement json_notificacao : notificacoes) {
                            // DEBUG
                            Log.d("JSON notificacao", json_notificacao.toString());
                            // Gson uses the registered NotificacaoJsonSerializer here, so each
                            // item arrives with its tipo and ocorrencia objects attached.
                            Notificacao notificacao = gson.fromJson(json_notificacao, Notificacao.class);

                            // Arraylist holding the data, we populate it while parse the
                            // json data
                            mNotificacoes.add(notificacao);
                        }
                    } else {
                        Log.d("ServerGetNotification", "api response vazia");
                        return null;
                    }
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return mNotificacoes;
        }
        

        @Override
        protected void onPostExecute(List<Notificacao> result) {
            boolean notify_enabled, notify_delete;

            // There are three outcomes: null logs an error, an empty list only logs, and a
            // non-empty list is processed. Of these, only the disabled branch stops the service
            // directly; otherwise stopping waits for a ServerEditNotifications task to finish.
            if (result == null) {
                Log.e("Get notifications", "ERRO!!");
            } else if (!result.isEmpty()){
                Log.d("Get notifications", "possui notificacoes");
                // Carrega settings atualizados para notificao
                SharedPreferences update_pref = getSharedPreferences("notificacaoupdate", Context.MODE_PRIVATE);
                // notification settings
                notify_enabled = update_pref.getBoolean("enabled", true);
                // notification delete settings
                notify_delete = update_pref.getBoolean("delete", false);
                // The delete task receives every fetched notification, and deleteNotificacoes
                // skips the unread ones. The flag is reset right away, so one broadcast leads to
                // at most one delete pass.
                if (notify_delete) {
                    // Delete server notifications
                    new ServerEditNotifications(mNotificacoes).execute(ServerEditNotifications.MODE_DELETE);
                    // Reset delete flag
                    SharedPreferences.Editor editor = update_pref.edit();
                    editor.putBoolean("delete", false);
                    editor.commit();
                }
                // Unread items are always selected, and read ones only when no delete is pending.
                // For statuses [N, L, N], that selects all three with delete off and the two N
                // items with delete on. If every item is read, has_new_notifications stays false,
                // so nothing is shown or marked.
                if (notify_enabled) {
                    boolean has_new_notifications = false;
                    List<Notificacao> new_notifications = new ArrayList<Notificacao>();
                    
                    for (Notificacao notificacao : result) {

                        if (notificacao.isNaoLida()) {
                            new_notifications.add(notificacao);
                            // has_new_notifications is what gates display; read items alone never
                            // trigger a notification even when new_notifications is non-empty.
                            has_new_notifications = true;
                        } else if (!notify_delete){
                            new_notifications.add(notificacao);
                        }
                    }
                    // send notifications!
                    if(!new_notifications.isEmpty() && has_new_notifications) {
                        // send notification
                        send_notification(new_notifications);
                                                 
                        // set notifications as read
                        new ServerEditNotifications(result).execute(ServerEditNotifications.MODE_MARK_AS_READ);
                    }
                } else {
                    // stop service if notifications are disabled
                    stopSelf();
                }
            } else {
                Log.d("Get notifications", "sem notificacoes");
            }
        }
        
    }
	
	
	/**
	 * Sends one HTTP request per notification in the mode given as the first execute argument:
	 * "read" marks unread items as read, and any other value deletes read items. doInBackground
	 * yields null for an empty list and true otherwise.
	 */
	class ServerEditNotifications extends AsyncTask<String, Boolean, Boolean>{
	    public final static String MODE_MARK_AS_READ = "read";
	    public static final String MODE_DELETE = "delete";
	    private List<Notificacao> mNotificacoes = new ArrayList<Notificacao>();
        private String mModo;
        
        public ServerEditNotifications(List<Notificacao> notificacoes) {
            mNotificacoes = notificacoes;
        }
        
        @Override
        protected Boolean doInBackground(String... params) {
            
            // Returning null makes onPostExecute log the empty case and skip stopSelf.
            if (mNotificacoes.isEmpty())
                return null;

            // Without a mode argument, no request is sent and the task still returns true.
            if (params.length > 0) {
                mModo = params[0];

                if (mModo.equals(MODE_MARK_AS_READ))
                    marcarNotificacoesLidas();
                else
                    deleteNotificacoes();
            }
            
            // HTTP status codes are only logged, so true is returned even when every request
            // failed.
            return true;
        }
        /**
         * Only items whose fetched status is not "N" are deleted; the statuses are the ones read
         * at fetch time, not refreshed from the server.
         */
        private void deleteNotificacoes() {
            // Already checked that notificacoes are not empty
            for (Notificacao notificacao : mNotificacoes) {
                // skip notificacao if it is still new
                if (!notificacao.isNaoLida()) {
                    String url = null;
                    Integer result_code = 0;
                    
                    // construct resource url
                    url = "https://dev.app-server.example:443/api/v1/notificacao/" + Long.toString(notificacao.getId()) + "/";
                    
                    // Returns -1 on an exception or cancellation, 0 when no response came back,
                    // and otherwise the HTTP status code.
                    result_code = deleteNotificacao(url);
                    
                    // DEBUG
                    Log.d("DeleteNotification","url: " + url);
                    Log.d("DeleteNotification","result_code: " + result_code);
                }
            }
        }
        /**
         * Only items still "N" in the fetched data are patched. Items already read need no
         * request.
         */
        private void marcarNotificacoesLidas() {
            // Already checked that notificacoes are not empty
            for (Notificacao notificacao : mNotificacoes) {
                // do nothing if notificacao is not new
                if (notificacao.isNaoLida()) {
                    String url = null;
                    Integer result_code = 0;
                    
                    // construct resource url
                    url = "https://dev.app-server.example:443/api/v1/notificacao/" + Long.toString(notificacao.getId()) + "/";
                    
                    result_code = marcarNotificacaoLida(url);

                    // DEBUG
                    Log.d("MarkAsReadNotification","url: " + url);
                    Log.d("MarkAsReadNotification","result_code: " + result_code);

                }
            }
        }

        private Integer deleteNotificacao(String uri) {
            Integer response_status = 0;
            try {
                HttpDelete httpDelete = new HttpDelete(uri);

                // DEBUG
                Log.d("TESTE HTTP DELETE---", httpDelete.toString());

                // The override header repeats the real method. A server that reads the method from
                // this header sees DELETE as well.
                httpDelete.setHeader("X-HTTP-Method-Override", "DELETE");

                
                // Cancellation is checked before and after the network call; abort releases the
                // request and -1 is reported.
                if (this.isCancelled()) {
                    httpDelete.abort();
                    return -1;
                }

                HttpContext localContext = HttpUtil.getCSRFToken(httpDelete, NotificationService.this);
                HttpClient httpClient = new DefaultHttpClient();

                // Execute HTTP DELETE Request
                HttpResponse response = httpClient.execute(httpDelete, localContext);

                if (this.isCancelled()) {
                    httpDelete.abort();
                    return -1;
                }
                
                if (response != null ) {
                    // DEBUG
                    Log.d("TESTE RESPONSE---","Status: " + response.getStatusLine().getStatusCode());
                    
                    response_status = response.getStatusLine().getStatusCode();
                    
                    // Get body from api response
                    HttpEntity entity = response.getEntity();
                    String apiResponse = null;
                    try {
                        apiResponse = HttpUtil._getResponseBody(entity);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Shutting down the per-request client's connection manager frees its
                    // connections after each single request.
                    httpClient.getConnectionManager().shutdown();

                    // DEBUG
                    if (apiResponse != null) {
                        String response_error = apiResponse.toString();
                        Log.d("TESTE---Response Error",response_error);
                    } else {
                        Log.d("TESTE DeleteNotificacoes", "api response vazia");
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return -1;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return -1;
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }

            return response_status;
        }
        private Integer marcarNotificacaoLida(String uri) {
            Integer response_status = 0;
            
            try {
                // The body changes only the status, setting it to "L", the value that isNaoLida
                // treats as read.
                String string_json = "{\"status\":\"L\"}";
                
                HttpPost httpPost = new HttpPost(uri);
                
                // DEBUG
                Log.d("TESTE HTTP POST (PATCH)---", httpPost.toString());
                
                // Escape newlines inside the json string
                string_json = string_json.replace("\n", "\\n"); 
                
                // The body is plain ASCII, so the ISO-8859-1 charset encodes it byte-for-byte; the
                // content type is set separately just below.
                StringEntity se = new StringEntity( string_json, "ISO-8859-1");
                
                se.setContentType("application/json");
                // The request goes out as POST, and the override header asks a server that honours
                // it to treat it as a partial PATCH update.
                httpPost.setHeader("X-HTTP-Method-Override", "PATCH");
                
                httpPost.setEntity(se);
                
                if (this.isCancelled()) {
                    httpPost.abort();
                    return -1;
                }

                HttpContext localContext = HttpUtil.getCSRFToken(httpPost, NotificationService.this);
                HttpClient httpClient = new DefaultHttpClient();

                // Execute HTTP POST Request
                HttpResponse response = httpClient.execute(httpPost, localContext);

                if (this.isCancelled()) {
                    httpPost.abort();
                    return -1;
                }
                
                if (response != null ) {
                    // DEBUG
                    Log.d("TESTE RESPONSE---","Status: " + response.getStatusLine().getStatusCode());
                    
                    response_status = response.getStatusLine().getStatusCode();
                    
                    // Get body from api response
                    HttpEntity entity = response.getEntity();
                    String apiResponse = null;
                    try {
                        apiResponse = HttpUtil._getResponseBody(entity);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    httpClient.getConnectionManager().shutdown();

                    // DEBUG
                    if (apiResponse != null) {
                        String response_error = apiResponse.toString();
                        Log.d("TESTE---Response Error",response_error);
                    } else {
                        Log.d("TESTE EditNotificacoes (mark as read)", "api response vazia");
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return -1;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return -1;
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }

            return response_status;
        }

        
        
        @Override
        protected void onPostExecute(Boolean result) {
            // Whichever edit task finishes first calls stopSelf when delete and mark-as-read both
            // run; the other keeps running on its own thread.
            if (result == null) {
                Log.e("Edit notifications", "Sem notificacoes!!");
            } else {
                if (result) {
                    Log.d("Edit notifications", "notificacoes atualizadas");
                } else {
                    Log.d("Edit notifications", "sem atualizacoes. possivel erro.");
                }
                NotificationService.this.stopSelf();
            }
        }
	}

    /**
     * Passes 0 as the number shown on a single notification.
     */
    private void send_notification(List<Notificacao> notificacoes) {
        send_notification(notificacoes, 0);
    }
    private void send_notification(List<Notificacao> notificacoes, int number) {
        // The two intents form the back stack: backIntent puts MainActivity at the bottom, and
        // intent1 goes on top. intent1 stays a plain MainActivity intent when the first
        // notification has no ocorrencia.
        Intent backIntent = new Intent(this, MainActivity.class);
        backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent intent1 = new Intent(this, MainActivity.class);
        // limpa feed ao receber notificação
        FeedContent.ITEMS.clear();
        FeedContent.ITEM_MAP.clear();
        // lista solo deve conter obj da ocorrencia para intent da MainActivity
        Notificacao first_noti = notificacoes.get(0);
        Ocorrencia ocorrencia = first_noti.getOcorrenciaObject();
        if (ocorrencia != null) {
            String ocorrencia_id = String.valueOf(ocorrencia.getId());
            // The feed item is keyed by the ocorrencia id string, the same value sent as "item_id"
            // below. Only the first notification's ocorrencia is used, even when several are
            // shown.
            FeedContent.addItem(new FeedContent.FeedItem(ocorrencia_id, ocorrencia));
            Log.d("NotificationService DEBUG!!", "Ocorrencia id: " + ocorrencia_id);

            // Back stack: MainActivity below the detail of the ocorrencia
            intent1 = new Intent(this, OcorrenciaDetailActivity.class);
            intent1.putExtra("item_id", ocorrencia_id);
            // The extra is keyed by the receiver's action string with the value true.
            intent1.putExtra(NotificacaoReceiver.ACTION_DELETE_NOTIFICATIONS, true);
            Log.d("NotificationService DEBUG!!", "intent extras: " + intent1.getExtras().toString());
        } else {
            Log.e("NotificationServicve ERROR!!", "Ocorrencia nula!");
        }
        // FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent with request code 0, so a
        // tap always carries the extras built in this call.
        PendingIntent pIntent = PendingIntent.getActivities(this, 0,
            new Intent[] {backIntent, intent1}, PendingIntent.FLAG_CANCEL_CURRENT);

        // Two or more selected items use the list notification; a single item uses the plain one
        // with the given number.
        if (notificacoes.size() > 1)
            VigilanteNotification.notify_list(this, notificacoes, pIntent);
        else
            VigilanteNotification.notify(this, first_noti, pIntent, number);
    }
}
