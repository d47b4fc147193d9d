package com.teltatec.did.sdk.types;

/**
 * Header-name prefixes that end in ": ", joined to a value as in CONTENT_TYPE +
 * MediaType.APPLICATION_JSON.
 */
public final class HttpHeader {

    public static final String CONTENT_TYPE = "Content-Type: ";
    public static final String ACCEPT = "Accept: ";

    private HttpHeader() {
    }
}
