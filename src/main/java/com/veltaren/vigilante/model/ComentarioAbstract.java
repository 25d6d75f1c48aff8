package com.veltaren.vigilante.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Fields shared by comment-like records. Each subclass builds its own request body in toJson.
 */
public abstract class ComentarioAbstract {
	
	@SerializedName("id") 
	protected long mId;
	
	@SerializedName("ocorrencia") 
	protected String mOcorrenciaUri;
	
	@SerializedName("data_de_cadastro") 
	protected Date mDataDeCadastro;
	
	@SerializedName("data_de_atualizacao") 
	protected Date mDataDeAtualizacao;
	
	/**
	 * Text flag; setAtivo(boolean) writes "S" or "N", but the String setter accepts any value.
	 */
	@SerializedName("ativo") 
	protected String mAtivo;
	
	/**
	 * @return the mId
	 */
	public long getId() {
		return mId;
	}

	/**
	 * @param id the mId to set
	 */
	public void setId(long id) {
		mId = id;
	}

	/**
	 * @return the mOcorrenciaUri
	 */
	public String getOcorrenciaUri() {
		return mOcorrenciaUri;
	}

	/**
	 * @param ocorrenciaUri the mOcorrenciaUri to set
	 */
	public void setOcorrenciaUri(String ocorrenciaUri) {
		this.mOcorrenciaUri = ocorrenciaUri;
	}

	/**
	 * @return the mDataDeCadastro
	 */
	public Date getDataDeCadastro() {
		return mDataDeCadastro;
	}

	/**
	 * @param dataDeCadastro the mDataDeCadastro to set
	 */
	public void setDataDeCadastro(Date dataDeCadastro) {
		mDataDeCadastro = dataDeCadastro;
	}

	/**
	 * @return the mDataDeAtualizacao
	 */
	public Date getDataDeAtualizacao() {
		return mDataDeAtualizacao;
	}

	/**
	 * @param dataDeAtualizacao the mDataDeAtualizacao to set
	 */
	public void setDataDeAtualizacao(Date dataDeAtualizacao) {
		mDataDeAtualizacao = dataDeAtualizacao;
	}

	/**
	 * @return the mAtivo
	 */
	public String getAtivo() {
		return mAtivo;
	}

	/**
	 * @param ativo the mAtivo to set
	 */
	public void setAtivo(String ativo) {
		mAtivo = ativo;
	}

	/**
	 * @param ativo sets mAtivo to "S" when true, "N" otherwise
	 */
	public void setAtivo(boolean ativo) {
		if (ativo) {
			mAtivo = "S";
		}
		else {
			mAtivo = "N";
		}
	}

	/**
	 * Each subclass decides which fields its JSON body includes.
	 */
	public abstract String toJson();
	
}
