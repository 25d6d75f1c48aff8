package com.veltaren.vigilante.model;

import com.google.gson.annotations.SerializedName;

/**
 * User as the server sends it, nested in occurrences and comments or alone for the logged-in
 * user. The id is kept as the JSON text, e.g. "5".
 */
public class Usuario {

	@SerializedName("id")
	private String mId;

	@SerializedName("username")
	private String mUsername;

	@SerializedName("resource_uri")
	private String mResourceUri;

	public String getId() {
		return mId;
	}

	public String getUsername() {
		return mUsername;
	}

	public String getResourceUri() {
		return mResourceUri;
	}
}
