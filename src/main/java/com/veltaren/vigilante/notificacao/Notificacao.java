/*
 * Holds one notification as Gson builds it from the server's JSON, with each SerializedName key
 * mapped onto an m-prefixed field. The status string carries the read state: "N" means unread and
 * "L" means read, and isNaoLida and toggleLida both work from it. The linked Ocorrencia and
 * NotificacaoTipo have no SerializedName key and start as null. NotificacaoJsonSerializer sets
 * them through their setters after the main parse.
 */
package com.veltaren.vigilante.notificacao;

import com.google.gson.annotations.SerializedName;
import com.veltaren.vigilante.model.Ocorrencia;

import java.util.Date;

public class Notificacao {

	@SerializedName("id")
	private long mId;

    @SerializedName("mensagem")
    protected String mMensagem;

    @SerializedName("titulo")
    protected String mTitulo;

	@SerializedName("status")
	protected String mStatus;

	@SerializedName("usuario")
	protected String mUsuarioUri;

	@SerializedName("data_de_cadastro")
	private Date mDataDeCadastro;
	
	@SerializedName("data_de_atualizacao")
	private Date mDataDeAtualizacao;
    
    /**
     * Stays null unless set. send_notification in NotificationService reads it from the first
     * notification to decide whether a tap opens the detail screen.
     */
    private Ocorrencia mOcorrenciaObject = null;

    private NotificacaoTipo mTipoObject = null; 

	public String getUsuarioUri() {
		return mUsuarioUri;
	}
	public void setUsuarioUri(String usuarioUri) {
		mUsuarioUri = usuarioUri;
	}

    /**
     * Autoboxes the primitive mId, so the result is never null; setId unboxes its argument, so
     * passing null throws.
     */
    public Long getId() {
        return mId;
    }
    
    public void setId(Long id) {
        mId = id;
    }

    public Ocorrencia getOcorrenciaObject() {
        return mOcorrenciaObject;
    }
    
    public void setOcorrenciaObject(Ocorrencia ocorrenciaObject) {
        mOcorrenciaObject = ocorrenciaObject;
    }
	
	public NotificacaoTipo getTipoObject() {
        return mTipoObject;
    }
    
    public void setTipoObject(NotificacaoTipo tipoObject) {
        mTipoObject = tipoObject;
    }

    public String getTitulo() {
        return mTitulo;
    }
    
    public void setTitulo(String titulo) {
        mTitulo = titulo;
    }
    
    public String getMensagem() {
        return mMensagem;
    }
    
    public void setMensagem(String mensagem) {
        mMensagem = mensagem;
    }
	
	public String getStatus() {
		return mStatus;
	}
	public void setStatus(String status) {
		mStatus = status;
	}
	/**
	 * Calls equals on mStatus, so the status must be set before this is called; only the exact
	 * string "N" counts as unread.
	 */
	public boolean isNaoLida(){
		if (mStatus.equals("N"))
			return true;
		return false;
	}
	/**
	 * "L" becomes "N", and "N" or any other value becomes "L"; a status of "X", for example, comes
	 * back as "L". Returns the value now stored.
	 */
	public String toggleLida() {
		if (mStatus.equals("L"))
			mStatus = "N";
		else if (mStatus.equals("N"))
			mStatus = "L";
		else
			mStatus = "L";
		
		return mStatus;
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
