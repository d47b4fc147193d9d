package com.teltatec.did.sdk.types;

/**
 * A link to another resource, such as the next page of a collection.
 */
public class Link {
    /**
     * Kept as the service sends it; nothing here resolves it.
     */
    private String href;

    public String getHref() {
        return href;
    }
}
