package com.teltatec.did.sdk.json;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import java.time.Instant;

/** An adapter to support serializing and deserializing Java {@link Instant} instances. */
public class InstantAdapter {
    /**
     * Writes the ISO-8601 form from Instant.toString, which Instant.parse below reads back, so the
     * round trip keeps the value.
     */
    @ToJson
    public String toJson(Instant instant) {
        return instant.toString();
    }

    @FromJson
    public Instant fromJson(String instant) {
        return Instant.parse(instant);
    }
}
