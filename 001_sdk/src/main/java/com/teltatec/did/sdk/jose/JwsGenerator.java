/*
 * Signs a payload, given as bytes or as a string, into a JWS with the private half of a key. It
 * also writes the key's id and algorithm into the header. Both public methods share one setup step
 * and one signing step. A JoseException thrown while signing is rethrown as DidException.
 */
package com.teltatec.did.sdk.jose;

import com.teltatec.did.sdk.exception.DidException;

import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.lang.JoseException;

public class JwsGenerator {

    public JsonWebSignature createJws(byte[] payload, PublicJsonWebKey signingKey) {
        JsonWebSignature jws = createJws(signingKey);
        jws.setPayloadBytes(payload);
        return sign(jws);
    }

    public JsonWebSignature createJws(String payload, PublicJsonWebKey signingKey) {
        JsonWebSignature jws = createJws(signingKey);
        jws.setPayload(payload);
        return sign(jws);
    }

    private JsonWebSignature createJws(PublicJsonWebKey signingKey) {
        JsonWebSignature jws = new JsonWebSignature();
        jws.setKey(signingKey.getPrivateKey());
        jws.setKeyIdHeaderValue(signingKey.getKeyId());
        // The key's own algorithm value decides how the payload is signed. Keys from JwksGenerator
        // carry RS256, which is inside the JWS whitelist.
        jws.setAlgorithmHeaderValue(signingKey.getAlgorithm());
        return jws;
    }

    private JsonWebSignature sign(JsonWebSignature jws) {
        try {
            jws.sign();
            return jws;
        } catch (JoseException e) {
            throw new DidException(e);
        }
    }
}
