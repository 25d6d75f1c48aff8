/*
 * Holds one reported occurrence as Gson binds it from a JSON object: description, location parts,
 * several dates, four image strings, reaction totals with a checked flag and usually an id,
 * resolution flags and popularity. Most fields take their key from @SerializedName, while
 * mUsuario, mTipo and the two object fields are filled afterwards by OcorrenciaJsonSerializer from
 * nested JSON objects. Yes/no flags travel as the strings "S" and "N", and the boolean accessors
 * at the end convert between the two forms. getAddressResumido joins the location parts into one
 * line and uses isBairroValido to decide whether the neighbourhood appears.
 */
package com.veltaren.vigilante.model;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Ocorrencia {
	
	/**
	 * Primitive long, so it reads 0 when the key is absent from the JSON; the reaction id fields
	 * below behave the same way.
	 */
	@SerializedName("id")
	private long mId;
	
	private String mUsuario;
	
	/**
	 * Set the same way as mUsuario, from the nested tipo object's resource URI.
	 */
	private String mTipo;
	
	@SerializedName("descricao")
	private String mDescricao;
	
	@SerializedName("address")
	private String mAddress;

	/**
	 * Boxed Boolean, so it stays null rather than false when the key is missing; mResolvido and
	 * mResolvidoParceiro behave the same way.
	 */
	@SerializedName("anonimo")
	private Boolean mAnonimo;
	
	@SerializedName("pais")
	private String mPais;
	
	@SerializedName("estado")
	private String mEstado;
	
	@SerializedName("cidade")
	private String mCidade;
	
	@SerializedName("bairro")
	private String mBairro;
	
	@SerializedName("rua")
	private String mRua;
	
	/**
	 * Location kept as one string exactly as received; nothing in this class splits it into
	 * coordinates.
	 */
	@SerializedName("geolocation")
	private String mGeoLocationString;
	
	/**
	 * Parsed with the pattern yyyy-MM-dd'T'HH:mm:ss set in OcorrenciaJsonSerializer, which also
	 * applies to the two Date fields below.
	 */
	@SerializedName("data_de_sinistro")
	private Date mDataDeSinistro;
	
	/**
	 * Text form of the occurrence date with no annotated key; nothing in this class derives it
	 * from mDataDeSinistro, so the two are set independently.
	 */
	private String mDataDeSinistroString;
	
	/**
	 * Decoded image held in memory next to the mImagemUm string; nothing here loads it from that
	 * string or clears it.
	 */
	private Bitmap mImagemUmObject;
	
	@SerializedName("data_de_cadastro")
	private Date mDataDeCadastro;

	@SerializedName("data_de_atualizacao")
	private Date mDataDeAtualizacao;
	
	/**
	 * Totals arrive as strings, so callers needing numbers must parse them; euvi, falso, apoio and
	 * resolvido_social each have a total, a checked flag and an id, while comentario has no id.
	 */
	@SerializedName("euvi")
	private String mTotalEuVi;
	
	@SerializedName("euvi_checked")
	private String mEuViChecked;
	
	@SerializedName("euvi_id")
	private long mEuVi_id;
	
	@SerializedName("falso")
	private String mTotalFalso;
	
	@SerializedName("falso_checked")
	private String mFalsoChecked;
	
	@SerializedName("falso_id")
	private long mFalso_id;
	
	@SerializedName("apoio")
	private String mTotalApoio;
	
	@SerializedName("apoio_checked")
	private String mApoioChecked;
	
	@SerializedName("apoio_id")
	private long mApoio_id;
	
	@SerializedName("resolvido_social_id")
	private long mResolvido_id;
	
	@SerializedName("comentario")
	private String mTotalComentario;
	
	@SerializedName("comentario_checked")
	private String mComentarioChecked;
	
	@SerializedName("resolvido_social")
	private String mTotalResolvido;
	
	@SerializedName("resolvido_social_checked")
	private String mResolvidoSocialChecked;
	
	@SerializedName("resolvido")
	private Boolean mResolvido;
	
	@SerializedName("resolvido_parceiro")
	private Boolean mResolvidoParceiro;
	
	@SerializedName("popularidade")
	private String mPopularidade;
	
	@SerializedName("imagem_um")
	private String mImagemUm;
	
	@SerializedName("imagem_dois")
	private String mImagemDois;
	
	@SerializedName("imagem_tres")
	private String mImagemTres;
	
	@SerializedName("imagem_quatro")
	private String mImagemQuatro;
	
	@SerializedName("resource_uri")
	private String mResourceUri;
	
	/**
	 * Protected rather than private, so subclasses and classes in this package can touch it
	 * directly; it holds "S" or "N" when set through setAtivo(boolean).
	 */
	@SerializedName("ativo")
	protected String mAtivo;
	
	/**
	 * Stays null unless OcorrenciaJsonSerializer finds a JSON object under usuario; when that key
	 * holds anything else, both this and mUsuario stay unset.
	 */
	private Usuario mUsuarioObject = null;
	/**
	 * Filled the same way from the tipo key.
	 */
	private TipoDeOcorrencia mTipoObject = null;
		
	public long getId() {
		return mId;
	}

	public void setId(long id) {
		this.mId = id;
	}

	public String getUsuario() {
		return mUsuario;
	}

	public void setUsuario(String usuario) {
		this.mUsuario = usuario;
	}

	public String getTipo() {
		return mTipo;
	}

	public void setTipo(String tipo) {
		this.mTipo = tipo;
	}

	public String getDescricao() {
		return mDescricao;
	}

	public void setDescricao(String descricao) {
		this.mDescricao = descricao;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		this.mAddress = address;
	}

	public Boolean getAnonimo() {
		return mAnonimo;
	}

	public void setAnonimo(Boolean anonimo) {
		this.mAnonimo = anonimo;
	}

	public String getPais() {
		return mPais;
	}

	public void setPais(String pais) {
		this.mPais = pais;
	}

	public String getEstado() {
		return mEstado;
	}

	public void setEstado(String estado) {
		this.mEstado = estado;
	}

	public String getCidade() {
		return mCidade;
	}

	public void setCidade(String cidade) {
		this.mCidade = cidade;
	}

	public String getBairro() {
		return mBairro;
	}

	public void setBairro(String bairro) {
		this.mBairro = bairro;
	}

	public String getRua() {
		return mRua;
	}

	public void setRua(String rua) {
		this.mRua = rua;
	}

	public String getGeoLocationString() {
		return mGeoLocationString;
	}

	public void setGeoLocationString(String geoLocationString) {
		this.mGeoLocationString = geoLocationString;
	}

	public Date getDataDeSinistro() {
		return mDataDeSinistro;
	}

	public void setDataDeSinistro(Date dataDeSinistro) {
		this.mDataDeSinistro = dataDeSinistro;
	}
	
	public String getDataDeSinistroString() {
		return mDataDeSinistroString;
	}

	public void setDataDeSinistroString(String dataDeSinistroString) {
		this.mDataDeSinistroString = dataDeSinistroString;
	}
	
	public Date getDataDeCadastro() {
		return mDataDeCadastro;
	}

	public void setDataDeCadastro(Date dataDeCadastro) {
		this.mDataDeCadastro = dataDeCadastro;
	}
	
	public Date getDataDeAtualizacao() {
		return mDataDeAtualizacao;
	}

	public void setDataDeAtualizacao(Date dataDeAtualizacao) {
		this.mDataDeAtualizacao = dataDeAtualizacao;
	}
	
	public Usuario getUsuarioObject() {
		return mUsuarioObject;
	}

	public void setUsuarioObject(Usuario usuarioObject) {
		this.mUsuarioObject = usuarioObject;
	}
	
	public TipoDeOcorrencia getTipoObject() {
		return mTipoObject;
	}

	public void setTipoObject(TipoDeOcorrencia tipoObject) {
		this.mTipoObject = tipoObject;
	}
	
	public String getImagemUm() {
		return mImagemUm;
	}

	public void setImagemUm(String imagem) {
		this.mImagemUm = imagem;
	}
	
	public String getImagemDois() {
		return mImagemDois;
	}

	public void setImagemDois(String imagem) {
		this.mImagemDois = imagem;
	}
	
	public String getImagemTres() {
		return mImagemTres;
	}

	public void setImagemTres(String imagem) {
		this.mImagemTres = imagem;
	}
	
	public String getImagemQuatro() {
		return mImagemQuatro;
	}

	public void setImagemQuatro(String imagem) {
		this.mImagemQuatro = imagem;
	}
	
	public Bitmap getImagemUmObject() {
		return mImagemUmObject;
	}

	public void setImagemUmObject(Bitmap imagemUmObject) {
		this.mImagemUmObject = imagemUmObject;
	}
	
	public String getTotalEuVi() {
		return mTotalEuVi;
	}

	public void setTotalEuVi(String totalEuVi) {
		this.mTotalEuVi = totalEuVi;
	}	
	
    public String getEuViChecked() {
        return mEuViChecked;
    }

    public void setEuViChecked(String checked) {
        this.mEuViChecked = checked;
    }
    
    public long getEuViID() {
        return mEuVi_id;
    }

    public void setEuViID(long id) {
        this.mEuVi_id = id;
    }
	
	public String getTotalFalso() {
		return mTotalFalso;
	}

	public void setTotalFalso(String totalFalso) {
		this.mTotalFalso = totalFalso;
	}	

    public String getFalsoChecked() {
        return mFalsoChecked;
    }

    public void setFalsoChecked(String checked) {
        this.mFalsoChecked = checked;
    }
    
    public long getFalsoID() {
        return mFalso_id;
    }

    public void setFalsoID(long id) {
        this.mFalso_id = id;
    }
    
	public String getTotalApoio() {
		return mTotalApoio;
	}

	public void setTotalApoio(String totalApoio) {
		this.mTotalApoio = totalApoio;
	}		

    public String getApoioChecked() {
        return mApoioChecked;
    }

    public void setApoioChecked(String checked) {
        this.mApoioChecked = checked;
    }
    
    public long getApoioID() {
        return mApoio_id;
    }

    public void setApoioID(long id) {
        this.mApoio_id = id;
    }
	
	public long getResolvidoID() {
		return mResolvido_id;
	}

	public void setResolvidoID(long id) {
		this.mResolvido_id = id;
	}

	public String getTotalComentario() {
		return mTotalComentario;
	}

	public void setTotalComentario(String totalComentario) {
		this.mTotalComentario = totalComentario;
	}

    public String getComentarioChecked() {
        return mComentarioChecked;
    }

    public void setComentarioChecked(String checked) {
        this.mComentarioChecked = checked;
    }
	
	
	public String getTotalResolvido() {
		return mTotalResolvido;
	}

	public void setTotalResolvido(String totalResolvido) {
		this.mTotalResolvido = totalResolvido;
	}	

    public String getResolvidoSocialChecked() {
        return mResolvidoSocialChecked;
    }

    public void setResolvidoSocialChecked(String checked) {
        this.mResolvidoSocialChecked = checked;
    }

	public Boolean getResolvido() {
		return mResolvido;
	}

	public void setResolvido(Boolean mResolvido) {
		this.mResolvido = mResolvido;
	}
	
	public Boolean getResolvidoParceiro() {
		return mResolvidoParceiro;
	}

	public void setResolvidoParceiro(Boolean mResolvidoParceiro) {
		this.mResolvidoParceiro = mResolvidoParceiro;
	}	
	
	public String getPopularidade() {
		return mPopularidade;
	}

	public void setPopularidade(String popularidade) {
		this.mPopularidade = popularidade;
	}	
	
	public String getResourceUri() {
        return mResourceUri;
    }

    public void setResourceUri(String resource_uri) {
        this.mResourceUri = resource_uri;
    }
    
    /**
     * Accepts the neighbourhood only when it is non-empty, contains no '?', and its first code
     * point lies outside the Hiragana, Katakana and Katakana Phonetic Extensions blocks; later
     * characters are not checked by block. For example "Centro" passes, "Vila?" fails on the '?',
     * and a name beginning with a Katakana letter fails. The null and empty tests come first so
     * codePointAt(0) is reached only on a non-empty string.
     */
    public boolean isBairroValido() {
		return  ((mBairro != null) 
				&& (!mBairro.isEmpty()) 
				&& (!mBairro.contains("?"))
				&& (Character.UnicodeBlock.of(mBairro.codePointAt(0)) != Character.UnicodeBlock.HIRAGANA)
				&& (Character.UnicodeBlock.of(mBairro.codePointAt(0)) != Character.UnicodeBlock.KATAKANA)
				&& (Character.UnicodeBlock.of(mBairro.codePointAt(0)) != Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS));
	}
	
	/**
	 * Builds "rua, bairro - cidade, estado", adding each separator only when text precedes it so
	 * the result never starts with one. Example: rua "Rua X", bairro "Y", cidade "Z", estado "W"
	 * gives "Rua X, Y - Z, W"; only cidade "Z" and estado "W" gives "Z, W"; all four null gives an
	 * empty string.
	 */
	public String getAddressResumido() {
		String ret = "";
		if(mRua != null) {
			ret += mRua;			
		}
		
		// The neighbourhood goes through isBairroValido, while the other parts are only checked
		// for null.
		if(isBairroValido()) {
			if(!ret.equals("")) {
				ret += ", ";
			}						
			ret += mBairro; 			
		}

		// The city is set off with " - " rather than a comma, separating it from the
		// street-and-neighbourhood part.
		if(mCidade != null) {
			if(!ret.equals("")) {
				ret += " - ";
			}						
			ret += mCidade;
		}
		
		if(mEstado != null) {
			if(!ret.equals("")) {
				ret += ", ";
			}						
			ret += mEstado; 			
		}
		
		return ret;		
	}

    public String getAtivo() { return mAtivo; }

    public void setAtivo(String ativo) { this.mAtivo = ativo; }

    /**
     * Expects mAtivo to be set, since calling equals on a null field throws NullPointerException;
     * the isChecked methods below share this rule, unlike OcorrenciaIndices, whose tests return
     * false on null.
     */
    public boolean isAtivo() { return mAtivo.equals("S"); }

    /**
     * Overloads the String setter: true stores "S" and false stores "N", and isAtivo treats any
     * value other than "S" as inactive.
     */
    public void setAtivo(boolean ativo) { this.mAtivo = ativo ? "S" : "N"; }

    public boolean isCheckedEuVi() { return mEuViChecked.equals("S"); }

    public void setCheckedEuVi(boolean checked) { this.mEuViChecked = checked ? "S" : "N"; }

    public boolean isCheckedFalso() {
        return mFalsoChecked.equals("S");
    }

    public void setCheckedFalso(boolean checked) {
        this.mFalsoChecked = checked ? "S" : "N";
    }

    public boolean isCheckedApoio() {
        return mApoioChecked.equals("S");
    }

    public void setCheckedApoio(boolean checked) {
        this.mApoioChecked = checked ? "S" : "N";
    }

    public boolean isCheckedComentario() {
        return mComentarioChecked.equals("S");
    }

    public void setCheckedComentario(boolean checked) {
        this.mComentarioChecked = checked ? "S" : "N";
    }

    public boolean isCheckedResolvidoSocial() {
        return mResolvidoSocialChecked.equals("S");
    }

    public void setCheckedResolvidoSocial(boolean checked) {
        this.mResolvidoSocialChecked = checked ? "S" : "N";
    }

}
