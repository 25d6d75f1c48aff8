package com.veltaren.vigilante.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.util.Locale;

public class VigilanteConfig {

	/* configuracao operacional */
	
	public static final String PREFS_COOKIES = "userlogincookies";
	
    public static final String PREFS_USER = "userloginprefs";

    public static final String PREFS_FILTROS = "filtrosprefs";
    
    public static final String PREFS_USER_OCORRENCIA_TYPES = "userocorrenciatiposprefs";

    public static final String PREFS_UPDATE_MUTEX = "updateocorrenciamutex";
    
    public static final String PREFS_FEED_MUTEX = "updatefeedmutex";
    
    public static final String PREFS_COMENTARIOS_MUTEX = "updatecomentariosmutex";
    
    public static final String PREFS_NOTIFICACAO_JSON = "notificacaojson";
    
    public static final String PREFS_NOTIFICACAO = "notificacaoupdate";
    
    public static final String PREFS_TYPES_OCORRENCIA_JSON = "tiposocorrenciajson";
    
    public static final int IMAGE_UPLOAD_SIZE = 500;
    
    public static final long MOVE_CAMERA_UPDATE_DELAY = 1000;
    
    public static final long MOVE_CAMERA_UPDATE_LOOP = 30000;
    
    public static final long NOTIFICATION_UPDATE_LOOP = 30000;
    
    public static final float DEFAULT_ZOOM_SEARCH = 14;
    
    public static final float DEFAULT_ZOOM_CLOSE = 13;
    
    public static final float MAX_CLUSTER_ZOOM = 14;
   
    public static final float DEFAULT_ZOOM_FAR = 11;
    
    public static float MAP_ZOOM = 0;
    
    public static final int LIMIT_OCORRENCIAS_PAGINA = 200;

	public static final String SERVER_ADDRESS = "https://dev.vigilante.example:443";

	public static final String API_URL = SERVER_ADDRESS+"/api/v1/";
	
	public static final String SERVER_HOST = "dev.vigilante.example";

    public static final String SERVER_PORT = "443";

    public static final String LOGIN_URL = SERVER_ADDRESS+"/accounts/login/";

    public static final String NOTIFICATION_URL = SERVER_ADDRESS+"/api/v1/notificacao/?format=json&limit=0";

	public static final String API_TIPOS_DEFAULT_QUERY ="tipo/?usuario__isnull=true&format=json";
   
    /* App default configuration params*/
    public static final String DEFAULT_CITY = "Salvador";
    public static final LatLng DEFAULT_GEOPOINT = new LatLng(-12.956896, -38.460449);

	/* localization params */
	public static final Locale LOCALE_PTBR = new Locale("pt", "BR");

	/*############################ INTRODUCAO******************/
	
	public static final String FONTE_PADRAO="fonts/AauxPro-Light.ttf";
    
	// fim da configuracao operacional //
	
	
	public static String getAndroidVersionString(){
		StringBuilder builder = new StringBuilder();
	    builder.append("Android ");
	    
	    Field fields[] = Build.VERSION_CODES.class.getFields();
	    for (Field field : fields) {
	        String fieldName = field.getName();
	        int fieldValue = -1;

	        try {
	            fieldValue = field.getInt(new Object());
	        } catch (IllegalArgumentException e) {
	            e.printStackTrace();
	        } catch (IllegalAccessException e) {
	            e.printStackTrace();
	        } catch (NullPointerException e) {
	            e.printStackTrace();
	        }

	        if (fieldValue == Build.VERSION.SDK_INT) {
	            builder.append(fieldName).append(" ").append(Build.VERSION.RELEASE);
	            builder.append(" (sdk=").append(fieldValue).append(")");
	        }
	    }
	    return builder.toString();
	}
	
	
	public static String getVigilanteAndroidFullVersionString(Context context){
		String current_version = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			current_version = "VigilanteApp "+pInfo.versionName+" ("+Integer.toString(pInfo.versionCode) +") ";
			current_version+= getAndroidVersionString();	
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return current_version;
	}
	
	/**
	 * Verifica se a versao do app onde esta rodando e inferior ao minimo definido.
	 * 
	 * @param current_version String com versao do app atual a ser comparado
	 * @param min_version 	  Versao minima
	 * @return TRUE - se versao atual e inferior a minima. False- caso contrario.
	 */
	public static boolean isVersaoDesatualizada(String current_version, String min_version)
	{		
		boolean desatualizada = false;	
		
		if(min_version!= null && !min_version.isEmpty()){
			try{
				
				/* Checagem multi-nivel: ex: minimo = 1.2.4 atual = 1.0.2 */
				if(min_version.contains(".")){
					String[] current_version_parsed = current_version.split("\\.");
					String[] min_version_parsed = min_version.split("\\.");
					
					/* Versao atual possui tantos ou mais niveis que a minima: ex: atual = 1.0.2 minima = 1.0 */
					if(current_version_parsed.length >=min_version_parsed.length){
						for(int i=0; i<current_version_parsed.length; i++){
							/* Todos os niveis da versao minima sao iguais aos da atual */
							if(min_version_parsed.length <= i){
								desatualizada = false;
								break;
							}
							
							int diff = Integer.parseInt(current_version_parsed[i])-Integer.parseInt(min_version_parsed[i]);
							/* Versao inferior ao minimo */
							if(diff<0){
								desatualizada = true;
								break;
							}
							
							/* Versao superior a minima */
							if(diff>0){
								desatualizada = false;
								break;
							}
						}
						
					} else{/* Versao atual possui menos niveis que a minima: ex: minima = 1.2.5 atual = 1.0 */
						for(int i=0; i<min_version_parsed.length; i++){
							/* Caso versao atual tenha menos niveis que a versao minima */
							if(current_version_parsed.length <= i){
								desatualizada = true;
								break;
							}
							
							int diff = Integer.parseInt(current_version_parsed[i])-Integer.parseInt(min_version_parsed[i]);
							/* Versao inferior ao minimo */
							if(diff<0){
								desatualizada = true;
								break;
							}
							
							/* Versao superior a minima */
							if(diff>0){
								desatualizada = false;
								break;
							}
						}
					}	
					
				} else { /* Comparacao de um unico nivel: ex: 2 */
					desatualizada = Integer.parseInt(current_version)<Integer.parseInt(min_version);
				}
				
				Log.d("CheckAppVersion LOG!", "Versao atual: "+current_version+", versao minima: "+min_version);
			}catch(NumberFormatException e){
				Log.e("CheckAppVersion ERROR!", "Falha no parser. Versao atual: "+current_version+", versao minima: "+min_version);
				e.printStackTrace();
			}
		}
		
		return desatualizada;
	}
		

}
