/*
 * Holds one occurrence type as Gson binds it from JSON: id, name, icon reference, resource URI,
 * parent URI and tree id, all as strings. OcorrenciaJsonSerializer copies its resource URI into
 * Ocorrencia's tipo field and keeps the whole object beside it.
 */
package com.veltaren.vigilante.model;

import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;

public class TipoDeOcorrencia {

    /**
     * A string here, whereas Ocorrencia's id is a long.
     */
    @SerializedName("id")
    private String mId;

    @SerializedName("nome")
    private String mNome;

    @SerializedName("icone")
    private String mIcone;

    @SerializedName("resource_uri")
    private String mResourceUri;

    /**
     * Keeps the parent's URI as a plain string; no parent object is resolved in this class.
     */
    @SerializedName("parent")
    private String mParentUri;

    @SerializedName("tree_id")
    private String mTreeId;

    /**
     * Decoded icon held in memory and bound from no annotated key; nothing here fills it from
     * mIcone.
     */
    private Bitmap mIconeImagem;

    public String getId() { return mId; }

    public void setId(String id) { this.mId = id; }

    public String getNome() { return mNome; }

    public void setNome(String nome) { this.mNome = nome; }

    public String getIcone() {
        return mIcone;
    }

    public void setIcone(String icone) {
        this.mIcone = icone;
    }

    public String getResourceUri() {
        return mResourceUri;
    }

    public void setResourceUri(String resource_uri) {
        this.mResourceUri = resource_uri;
    }

    public String getParentUri() {
        return mParentUri;
    }

    public void setParentUri(String parent_uri) {
        this.mParentUri = parent_uri;
    }

    public Bitmap getIconeImagem() {
        return mIconeImagem;
    }

    public void setIconeImagem(Bitmap imagem) {
        this.mIconeImagem = imagem;
    }

    public String getmTreeId() {
        return mTreeId;
    }

    public void setmTreeId(String mTreeId) {
        this.mTreeId = mTreeId;
    }
}
