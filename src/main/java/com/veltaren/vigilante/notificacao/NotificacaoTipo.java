/*
 * Gson-mapped record of a notification type with an id, a name and two timestamps, filled from the
 * SerializedName keys. NotificacaoJsonSerializer builds it when a notification's "tipo" value is a
 * JSON object.
 */
package com.veltaren.vigilante.notificacao;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class NotificacaoTipo {

	@SerializedName("id")
	private long mId;

	@SerializedName("nome")
	private String mNome;

	@SerializedName("data_de_cadastro")
	private Date mDataDeCadastro;
	
	@SerializedName("data_de_atualizacao")
	private Date mDataDeAtualizacao;

    /**
     * Autoboxes the primitive id, so the result is never null.
     */
    public Long getId() {
        return mId;
    }
    
    public void setId(Long id) {
        mId = id;
    }

    public String getNome() {
        return mNome;
    }
    
    public void setNome(String nome) {
        mNome = nome;
    }
	
	public Date getDataDeCadastro() {
		return mDataDeCadastro;
	}

	public void setDataDeCadastro(Date dataDeCadastro) {
        mDataDeCadastro = dataDeCadastro;
	}

	public Date getDataDeAtualizacao() {
		return mDataDeAtualizacao;
	}

	public void setDataDeAtualizacao(Date dataDeAtualizacao) {
		mDataDeAtualizacao = dataDeAtualizacao;
	}
	

}
