/*
 * Holds only the reaction counters, checked flags, reaction ids, resolution flags, popularity and
 * resource URI of an occurrence, under the same JSON keys Ocorrencia uses, so one JSON object can
 * be bound to either class. Checked flags are stored as "S"/"N" strings but exposed only through
 * boolean isChecked/setChecked pairs. Each test is written as "S".equals(field), so a flag missing
 * from the JSON reads as false instead of throwing.
 */
package com.veltaren.vigilante.model;

import com.google.gson.annotations.SerializedName;

public class OcorrenciaIndices {

    /**
     * Primitive, so it is 0 when the id key is absent; the four reaction id fields behave the same
     * way.
     */
    @SerializedName("id")
    private long mId;

    /**
     * Totals stay strings as in Ocorrencia, but the accessors drop the Total prefix, so getEuvi
     * here reads what getTotalEuVi reads there.
     */
    @SerializedName("euvi")
    private String mEuvi;

    @SerializedName("euvi_checked")
    private String mEuViChecked;

    @SerializedName("euvi_id")
    private long mEuviID;

    @SerializedName("falso")
    private String mFalso;

    @SerializedName("falso_checked")
    private String mFalsoChecked;

    @SerializedName("falso_id")
    private long mFalsoID;

    @SerializedName("apoio")
    private String mApoio;

    @SerializedName("apoio_checked")
    private String mApoioChecked;

    @SerializedName("apoio_id")
    private long mApoioID;

    /**
     * Bound from resolvido_social_id, so it pairs with mResolvidoSocial and its checked flag, not
     * with the mResolvido Boolean below.
     */
    @SerializedName("resolvido_social_id")
    private long mResolvidoID;

    @SerializedName("comentario")
    private String mComentario;

    @SerializedName("comentario_checked")
    private String mComentarioChecked;

    @SerializedName("resolvido_social")
    private String mResolvidoSocial;

    @SerializedName("resolvido_social_checked")
    private String mResolvidoSocialChecked;

    /**
     * Boxed Boolean, so it is null when the key is absent; getResolvido returns that null, and
     * unboxing it into a boolean would throw.
     */
    @SerializedName("resolvido")
    private Boolean mResolvido;

    @SerializedName("resolvido_parceiro")
    private Boolean mResolvidoParceiro;

    @SerializedName("popularidade")
    private String mPopularidade;

    @SerializedName("resource_uri")
    private String mResourceUri;

    public long getId() { return mId; }

    public void setId(long id) { this.mId = id; }

    public String getApoio() {
        return mApoio;
    }

    public void setApoio(String apoio) {
        this.mApoio = apoio;
    }

    public String getComentario() { return mComentario; }

    public void setComentario(String comentario) { this.mComentario = comentario; }

    public String getEuvi() { return mEuvi; }

    public void setEuvi(String euvi) { this.mEuvi = euvi; }

    public String getFalso() { return mFalso; }

    public void setFalso(String falso) { this.mFalso = falso; }

    public String getResolvidoSocial() { return mResolvidoSocial; }

    public void setResolvidoSocial(String resolvido) { this.mResolvidoSocial = resolvido; }

    /**
     * No getter returns the raw checked string; setting true writes "S" and false writes "N", and
     * any other value received from JSON, including null, reads as false.
     */
    public boolean isCheckedEuVi() { return "S".equals(mEuViChecked); }

    public void setCheckedEuVi(boolean checked) { this.mEuViChecked = checked ? "S" : "N"; }

    public boolean isCheckedFalso() {
        return "S".equals(mFalsoChecked);
    }

    public void setCheckedFalso(boolean checked) {
        this.mFalsoChecked = checked ? "S" : "N";
    }

    public boolean isCheckedApoio() {
        return "S".equals(mApoioChecked);
    }

    public void setCheckedApoio(boolean checked) {
        this.mApoioChecked = checked ? "S" : "N";
    }

    public boolean isCheckedResolvidoSocial() {
        return "S".equals(mResolvidoSocialChecked);
    }

    public void setCheckedResolvidoSocial(boolean checked) {
        this.mResolvidoSocialChecked = checked ? "S" : "N";
    }

    public boolean isCheckedComentario() {
        return "S".equals(mComentarioChecked);
    }

    public void setCheckedComentario(boolean checked) {
        this.mComentarioChecked = checked ? "S" : "N";
    }

    public long getApoioID() {
        return mApoioID;
    }

    public void setApoioID(long apoio_id) {
        this.mApoioID = apoio_id;
    }

    /**
     * Named getEuviID here but getEuViID in Ocorrencia, though both read the euvi_id key.
     */
    public long getEuviID() {
        return mEuviID;
    }

    public void setEuviID(long euvi_id) {
        this.mEuviID = euvi_id;
    }

    public long getFalsoID() {
        return mFalsoID;
    }

    public void setFalsoID(long falso_id) {
        this.mFalsoID = falso_id;
    }

    public long getResolvidoID() {
        return mResolvidoID;
    }

    public void setResolvidoID(long resolvido_id) {
        this.mResolvidoID = resolvido_id;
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

    public Boolean getResolvidoParceiro() {
        return mResolvidoParceiro;
    }

    public void setResolvidoParceiro(Boolean resolvidoParceiro) {
        this.mResolvidoParceiro = resolvidoParceiro;
    }

    public Boolean getResolvido() {
        return mResolvido;
    }

    public void setResolvido(Boolean resolvido) {
        this.mResolvido = resolvido;
    }

}
