package com.teltatec.did.sdk.json;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import java.util.Map;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.lang.JoseException;

/** An adapter for supporting serializing and deserializing of jose4j {@link JsonWebKey}s. */
public class JsonWebKeyAdapter {
    private final JsonWebKey.OutputControlLevel outputControlLevel;

    /**
     * Creates an adapter with the specified params. See {@link JsonWebKey#toParams(JsonWebKey.OutputControlLevel)}
     * for more information.
     * @param outputControlLevel the output control level
     */
    public JsonWebKeyAdapter(JsonWebKey.OutputControlLevel outputControlLevel) {
        this.outputControlLevel = outputControlLevel;
    }

    @ToJson
    public Map<String, Object> toJson(JsonWebKey jwk) {
        // The control level fixed at construction decides whether private parameters appear in the
        // output map.
        return jwk.toParams(outputControlLevel);
    }

    @FromJson
    public JsonWebKey fromJson(Map<String, Object> params) throws JoseException {
        // The key type is chosen from the parameters; an unknown or malformed key fails with
        // JoseException.
        return JsonWebKey.Factory.newJwk(params);
    }
}
