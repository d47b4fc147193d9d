/*
 * Picks a key from a set by its use alone, "sig" or "enc", and casts it to PublicJsonWebKey. The
 * first match wins, and no match returns null.
 */
package com.teltatec.did.sdk.jose;

import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.PublicJsonWebKey;

public class JwksKeyUtil {

    public PublicJsonWebKey getSigningKey(JsonWebKeySet jwks) {
        return (PublicJsonWebKey) jwks.findJsonWebKey(null, null, "sig", null);
    }

    public PublicJsonWebKey getEncryptionKey(JsonWebKeySet jwks) {
        return (PublicJsonWebKey) jwks.findJsonWebKey(null, null, "enc", null);
    }
}
