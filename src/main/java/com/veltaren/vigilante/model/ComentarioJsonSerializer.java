/*
 * Gson adapter for Comentario that accepts the comment's user either as a nested object or as a
 * plain URI string. On output it writes the base-class fields through Gson and adds text,
 * anonymity and user URI by hand. Each call builds its own Gson with the same date pattern and
 * without this adapter, so the nested Comentario parse uses plain reflection instead of calling
 * back into this class.
 */
package com.veltaren.vigilante.model;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ComentarioJsonSerializer implements JsonDeserializer<Comentario>, JsonSerializer<Comentario>{

	@Override
	public Comentario deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {

		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		Gson gson = gsonBuilder.create();
		
		// Expects an object with a "usuario" key; if the key is missing this is null and the
		// isJsonObject call below throws.
		JsonElement jsonUsuario = json.getAsJsonObject().get("usuario");
		
		Usuario usuario = null;
		
		// A nested user object is parsed into a Usuario and attached, so getUsuarioUri can then
		// fall back to that user's resource URI.
		if ( jsonUsuario.isJsonObject() ) {
			usuario = gson.fromJson(jsonUsuario, Usuario.class);
		}
		
		Comentario comentario = gson.fromJson(json, Comentario.class);
		
		if ( usuario != null ) {
			comentario.setUsuarioObject(usuario);
		}
		else if ( jsonUsuario.isJsonPrimitive() ) {
			comentario.setUsuarioUri(jsonUsuario.getAsString());
		}
		
		return comentario;
	}

	@Override
	public JsonElement serialize(Comentario comentario, Type typeofSrc, JsonSerializationContext context) {
		
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		Gson gson = gsonBuilder.create();
		// Only the base-class fields go through Gson; texto, anonimo and usuario are added by hand below.
		JsonObject jsonObject = gson.toJsonTree(comentario, ComentarioAbstract.class).getAsJsonObject();
		
		// Because getUsuarioUri falls back to the attached user's URI and then to an empty string,
		// "usuario" is written as a string whenever the stored URI is non-null or a user object is
		// attached.
		jsonObject.addProperty("texto", comentario.getTexto());
		jsonObject.addProperty("anonimo", comentario.getAnonimo());
		jsonObject.addProperty("usuario", comentario.getUsuarioUri());

		Log.d("TESTE serialize Comentario", jsonObject.toString());
		
		return jsonObject;
	}
}
