package com.veltaren.vigilante.model;

import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;

public class Comentario extends ComentarioAbstract {

	@SerializedName("texto") 
	protected String mTexto;
	
	@SerializedName("anonimo") 
	protected Boolean mAnonimo;
	
	/**
	 * Not annotated; the serializer writes "usuario" from getUsuarioUri instead.
	 */
	protected String mUsuarioUri;

	protected Usuario mUsuarioObject;
	
	public Comentario(){

	}
	
	public Comentario(String msg){
		mTexto = msg;
	}
	
	/**
	 * @return the mTexto
	 */
	public String getTexto() {
		return mTexto;
	}

	/**
	 * @param texto the mTexto to set
	 */
	public void setTexto(String texto) {
		mTexto = texto;
	}

	/**
	 * @return the mAnonimo
	 */
	public Boolean getAnonimo() {
		return mAnonimo;
	}

	/**
	 * @param anonimo the mAnonimo to set
	 */
	public void setAnonimo(Boolean anonimo) {
		mAnonimo = anonimo;
	}

	/**
	 * @return the mUsuarioUri
	 */
	public String getUsuarioUri() {

		// Order of precedence: the explicit URI, then the user object's resource URI, then an
		// empty string.
		if (mUsuarioUri != null) {
			return mUsuarioUri;
		}
		else if( mUsuarioObject != null ){
			return mUsuarioObject.getResourceUri();
		}
		
		else return "";
	}
	

	/**
	 * @param usuarioUri the mUsuarioUri to set
	 */
	public void setUsuarioUri(String usuarioUri) {
		mUsuarioUri = usuarioUri;
	}

	/**
	 * @return the mUsuarioObject
	 */
	public Usuario getUsuarioObject() {
		return mUsuarioObject;
	}

	/**
	 * @param usuarioObject the mUsuarioObject to set
	 */
	public void setUsuarioObject(Usuario usuarioObject) {
		mUsuarioObject = usuarioObject;
	}
	
	@Override
	public String toJson() {
		
		String result = "";
		
		// The text as a quoted JSON string, with quotes, backslashes and control characters (tabs,
		// line breaks) escaped: say "hi" becomes "say \"hi\"". mTexto must be non-null and is left as is.
		String texto = new JsonPrimitive(mTexto).toString();
		
		// anonimo is written unquoted, so a null Boolean appears as the literal null.
		result = "{"
					+"\"ativo\":\""+mAtivo+"\""
					+",\"anonimo\":"+mAnonimo
					+",\"texto\":"+texto
					+",\"usuario\":\""+this.getUsuarioUri()+"\""
					+",\"ocorrencia\":\""+this.getOcorrenciaUri()+"\""
				+"}";
			
		
		return result;
	}
}
