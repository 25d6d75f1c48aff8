/*
 * Gson deserializer for Notificacao that parses the nested "tipo" and "ocorrencia" objects on
 * their own and attaches them to the result. Each call builds an inner Gson with the server's date
 * pattern and the Ocorrencia adapter. It parses each nested value only when it is a JSON object,
 * then parses the whole element with that same inner Gson. Results that were parsed overwrite the
 * matching fields on the new Notificacao.
 */
package com.veltaren.vigilante.notificacao;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.veltaren.vigilante.model.Ocorrencia;
import com.veltaren.vigilante.model.OcorrenciaJsonSerializer;

import java.lang.reflect.Type;

public class NotificacaoJsonSerializer implements JsonDeserializer <Notificacao> {

    @Override
    public Notificacao deserialize(JsonElement json, Type typeOfT,
            JsonDeserializationContext context) throws JsonParseException {

        // The inner Gson does not register this deserializer, so the final fromJson for
        // Notificacao uses plain reflection instead of calling back into this method.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        gsonBuilder.registerTypeAdapter(Ocorrencia.class, new OcorrenciaJsonSerializer());
        Gson gson = gsonBuilder.create();

        //Get the JsonObject
        JsonObject jsonObject = json.getAsJsonObject();
        
        //Parse Tipo ou deixar null
        NotificacaoTipo tipo = null;
        JsonElement jsonTipo = jsonObject.get("tipo");
        // A "tipo" given as JSON null or as a plain value leaves tipo null instead of failing the
        // whole parse.
        if (jsonTipo.isJsonObject()) {
        	tipo = gson.fromJson(jsonTipo, NotificacaoTipo.class);
        }

        //Parse Ocorrencia ou deixar null
        Ocorrencia ocorrencia = null;
        JsonElement jsonOcorrencia = jsonObject.get("ocorrencia");
        if (jsonOcorrencia.isJsonObject()) {
            ocorrencia = gson.fromJson(jsonOcorrencia, Ocorrencia.class);
        }
        
        Notificacao notificacao = gson.fromJson(json, Notificacao.class);
        
        // Setters are applied only for parsed objects, so a non-object value never replaces what
        // the reflective parse produced.
        if (tipo != null)
            notificacao.setTipoObject(tipo);
        
        if (ocorrencia != null)
            notificacao.setOcorrenciaObject(ocorrencia);
        
        return notificacao;
    }
    

}
