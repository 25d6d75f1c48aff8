/*
 * Gson adapter for LinhaDoTempo that only adds a date format. Each call builds a fresh Gson with
 * the pattern yyyy-MM-dd'T'HH:mm:ss and hands the whole object to that Gson's reflective mapping.
 * Nested fields are therefore mapped by the fresh Gson, not by the Gson that called this adapter.
 */
package com.veltaren.vigilante.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class LinhaDoTempoJsonSerializer implements JsonDeserializer<LinhaDoTempo>, JsonSerializer<LinhaDoTempo> {

	@Override
	public LinhaDoTempo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {

		// A separate Gson without this deserializer registered, so fromJson does not recurse.
		Gson gson = criarGson();

		return gson.fromJson(json, LinhaDoTempo.class);
	}

	@Override
	public JsonElement serialize(LinhaDoTempo linhaDoTempo, Type typeOfSrc, JsonSerializationContext context) {

		Gson gson = criarGson();

		return gson.toJsonTree(linhaDoTempo, LinhaDoTempo.class);
	}

	/**
	 * A new builder is made on every call, so no Gson instance is shared between calls.
	 */
	private Gson criarGson() {
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		return gsonBuilder.create();
	}
}
