package com.teltatec.did.sdk.types;

/**
 * Media type strings, each with a UTF-8 charset. The class can't be instantiated.
 * APPLICATION_JWKS_OR_JSON joins two types with a comma, a form usable as a single Accept value.
 */
public final class MediaType {

    public static final String APPLICATION_JSON = "application/json; charset=UTF-8";
    public static final String APPLICATION_JWKS = "application/jwk-set+json; charset=UTF-8";
    public static final String APPLICATION_JWKS_OR_JSON = "application/jwk-set+json; charset=UTF-8, application/json; charset=UTF-8";
    public static final String APPLICATION_JWT = "application/jwt; charset=UTF-8";
    public static final String TEXT_PLAIN = "text/plain; charset=UTF-8";

    private MediaType() {
    }
}
