/*
 * Comment subtype that adds only a user URI to the base fields. It keeps an "S"/"N" active flag
 * that can be toggled and has a JSON form built by string concatenation.
 */
package com.veltaren.vigilante.model;

import com.google.gson.annotations.SerializedName;

public class EuVi extends ComentarioAbstract {

	@SerializedName("usuario") 
	protected String mUsuarioUri;
	
	
	public EuVi(){
		
	}
	
	/**
	 * @param usuarioUri the mUsuarioUri to set
	 */
	public void setUsuarioUri(String usuarioUri) {
		mUsuarioUri = usuarioUri;
	}
	
	/**
	 * @return the mUsuarioUri
	 */
	public String getUsuarioUri() {
		return mUsuarioUri;
	}
	

	public boolean isAtivo(){
		// Throws if mAtivo has never been set.
		return mAtivo.equals("S");
	}
	
	public String toggleAtivo(){
		// Any value other than "S" becomes "S", and "S" becomes "N"; a null flag throws.
		if ( mAtivo.equals("S") ){
			mAtivo = "N";
		}
		else if ( mAtivo.equals("N") ){
			mAtivo = "S";
		}
		else {
			mAtivo = "S";
		}
		
		return mAtivo;
	}
	
	@Override
	public String toJson() {

		String result = "";
		
		// Built by concatenation, so a null field appears as the quoted text "null".
		result = "{"
					+"\"ativo\":\""+mAtivo+"\""
					+",\"usuario\":\""+this.getUsuarioUri()+"\""
					+",\"ocorrencia\":\""+this.getOcorrenciaUri()+"\""
				+"}";
			
		
		return result;
	}

}
