/*
 * String constants for comment type codes; the class holds no state.
 */
package com.veltaren.vigilante.model;

public class ComentarioTipos {

	public static final String RESOLVIDO = "resolvidosocial";
	public static final String EU_VI = "euvi";
	public static final String COMENTARIO = "comentario";
	public static final String FALSO_ALERTA = "falsaOcorrencia";
	public static final String APOIAR = "apoioOcorrencia";
	
	public ComentarioTipos(){
		
	}
	
}
