package com.teltatec.did.sdk.json;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import java.util.UUID;

/** An adapter to support serializing and deserializing Java {@link UUID} instances. */
public class UuidAdapter {
    @ToJson
    public String toJson(UUID uuid) {
        // Writes the 36-character hyphenated form with lowercase hex digits.
        return uuid.toString();
    }

    @FromJson
    public UUID fromJson(String uuid) {
        // Throws IllegalArgumentException for a string not in UUID form.
        return UUID.fromString(uuid);
    }
}
