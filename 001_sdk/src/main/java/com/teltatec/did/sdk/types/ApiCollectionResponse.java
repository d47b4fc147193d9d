package com.teltatec.did.sdk.types;

import com.squareup.moshi.Json;

import java.util.Map;

/**
 * One page of a collection: its items, and links such as "next" to the following page.
 */
public class ApiCollectionResponse<T> {
    /**
     * The wire keys start with an underscore, so the field names alone would not match them.
     */
    @Json(name = "_embedded")
    private Embedded<T> embedded;
    @Json(name = "_links")
    private Map<String, Link> links;

    public Embedded<T> getEmbedded() {
        return embedded;
    }

    /**
     * Null if the body has no _links key.
     */
    public Map<String, Link> getLinks() {
        return links;
    }
}
