/*
 * Turns an occurrence JSON object into an Ocorrencia, reading the nested usuario and tipo objects
 * first, then storing each on the result both as an object and as its resource URI string.
 */
package com.veltaren.vigilante.model;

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

public class OcorrenciaJsonSerializer implements JsonDeserializer<Ocorrencia>, JsonSerializer<Ocorrencia> 
{
    @Override
    public Ocorrencia deserialize(JsonElement json, Type typeOfT,
            JsonDeserializationContext context) throws JsonParseException 
    {
    	// A fresh Gson with no adapters registered, so binding Ocorrencia below uses plain
    	// reflection and does not re-enter this deserializer; its date pattern covers all three
    	// Date fields.
    	GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		Gson gson = gsonBuilder.create();
    	
        JsonObject jsonObject = json.getAsJsonObject();
        
        Usuario usuario = null;
    	// Both the usuario and tipo keys must be present, because isJsonObject is called on what
    	// get returns; a string or JSON null under the key just leaves the local reference null.
    	JsonElement usuarioJson = jsonObject.get("usuario");
    	if(usuarioJson.isJsonObject())
    	{
    		usuario = gson.fromJson(usuarioJson, Usuario.class);  
    	}
    	
    	TipoDeOcorrencia tipo = null;
    	JsonElement tipoJson = jsonObject.get("tipo");
    	if(tipoJson.isJsonObject())
    	{
    		tipo = gson.fromJson(tipoJson, TipoDeOcorrencia.class);    		
    	}
        
    	// The nested objects were read first because this binding leaves mUsuario and mTipo unset.
    	Ocorrencia result = gson.fromJson(json, Ocorrencia.class);
    	
    	// Skipped when usuario was not an object, so mUsuario and mUsuarioObject then remain
    	// unset.
    	if(usuario != null)
    	{
    		result.setUsuario(usuario.getResourceUri());
    		result.setUsuarioObject(usuario);
    	}
    	
    	if(tipo != null)
    	{
    		result.setTipo(tipo.getResourceUri());
    		result.setTipoObject(tipo);
    	}
        return result;
    }

	@Override
	public JsonElement serialize(Ocorrencia src, Type typeOfSrc,
			JsonSerializationContext context) {
		return null;
	}
}
