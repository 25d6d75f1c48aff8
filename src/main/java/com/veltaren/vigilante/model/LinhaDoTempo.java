/*
 * Timeline entry filled by Gson through the serialized names on its fields, with plain getters and
 * setters. The id and user id are held as strings, and the class does no validation or conversion
 * of its own.
 */
package com.veltaren.vigilante.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class LinhaDoTempo {
	@SerializedName("data_de_atualizacao") 
	protected Date mDataDeAtualizacao;
	@SerializedName("data_de_cadastro") 
	protected Date mDataDeCadastro;
	@SerializedName("mensagem") 
	protected String mMensagem;	
	@SerializedName("resource_uri") 
	protected String mResourceUri;
	/**
	 * Stored as received; nothing here checks it against the ComentarioTipos codes.
	 */
	@SerializedName("tipo") 
	protected String mTipo;
	@SerializedName("titulo") 
	protected String mTitulo;
	/**
	 * Gson's string handling also accepts a numeric JSON id, e.g. 12 is read as "12".
	 */
	@SerializedName("id") 
	protected String mId;
	/**
	 * A numeric JSON value is read as a string in the same way as the id.
	 */
	@SerializedName("usuario_id") 
	protected String mUsuarioId;
	
	public Date getmDataDeAtualizacao() {
		return mDataDeAtualizacao;
	}
	public void setmDataDeAtualizacao(Date mDataDeAtualizacao) {
		this.mDataDeAtualizacao = mDataDeAtualizacao;
	}
	public Date getmDataDeCadastro() {
		return mDataDeCadastro;
	}
	public void setmDataDeCadastro(Date mDataDeCadastro) {
		this.mDataDeCadastro = mDataDeCadastro;
	}
	public String getmMensagem() {
		return mMensagem;
	}
	public void setmMensagem(String mMensagem) {
		this.mMensagem = mMensagem;
	}
	public String getmResourceUri() {
		return mResourceUri;
	}
	public void setmResourceUri(String mResourceUri) {
		this.mResourceUri = mResourceUri;
	}
	public String getmTipo() {
		return mTipo;
	}
	public void setmTipo(String mTipo) {
		this.mTipo = mTipo;
	}
	public String getmTitulo() {
		return mTitulo;
	}
	public void setmTitulo(String mTitulo) {
		this.mTitulo = mTitulo;
	}
	public String getmId() {
		return mId;
	}
	public void setmId(String mId) {
		this.mId = mId;
	}
	public String getUsuarioId() {
		return mUsuarioId;
	}
	public void setUsuarioId(String mUsuarioId) {
		this.mUsuarioId = mUsuarioId;
	}
	
	
}
