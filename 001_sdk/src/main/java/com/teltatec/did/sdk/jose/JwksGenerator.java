/*
 * Creates a fresh key set of two 2048-bit RSA keys: one marked for signing ("sig") and one for
 * encryption ("enc"). Each key gets a random UUID key id. Any generation error surfaces as
 * DidException.
 */
package com.teltatec.did.sdk.jose;

import com.teltatec.did.sdk.exception.DidException;

import java.util.UUID;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.lang.JoseException;

public class JwksGenerator {

    private static final int KEY_SIZE_BITS = 2048;

    public JsonWebKeySet generate() {
        try {
            JsonWebKey signingKey = generateJsonWebKey("sig");
            JsonWebKey encryptionKey = generateJsonWebKey("enc");

            return new JsonWebKeySet(signingKey, encryptionKey);
        } catch (JoseException e) {
            throw new DidException("Could not generate keys", e);
        }
    }

    private JsonWebKey generateJsonWebKey(String use) throws JoseException {
        JsonWebKey key = RsaJwkGenerator.generateJwk(KEY_SIZE_BITS);
        key.setKeyId(UUID.randomUUID().toString());
        // Both keys are tagged RS256, the encryption key included. JwsGenerator and
        // NestedJwtGenerator copy this value into the JWS alg header.
        key.setAlgorithm("RS256");
        key.setUse(use);
        return key;
    }
}
