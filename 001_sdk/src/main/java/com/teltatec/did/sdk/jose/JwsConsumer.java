package com.teltatec.did.sdk.jose;

import com.teltatec.did.sdk.exception.ClaimSignatureMismatchException;
import com.teltatec.did.sdk.exception.DidException;

import org.jose4j.base64url.Base64Url;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.VerificationJwkSelector;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.lang.JoseException;

public class JwsConsumer {

    private final Base64Url base64url = new Base64Url();
    private final VerificationJwkSelector jwkSelector = new VerificationJwkSelector();

    public JsonWebSignature readJwsString(String compactSerialization, JsonWebKeySet jwks) {
        try {
            JsonWebSignature jws = new JsonWebSignature();
            jws.setCompactSerialization(compactSerialization);
            // The constraint is set before verification, so a header naming any other algorithm is
            // refused.
            jws.setAlgorithmConstraints(JoseConstraints.JWS_ALGORITHM_CONSTRAINTS);
            // The key is matched to the token's header values among the jwks keys; no match is a
            // signature mismatch.
            JsonWebKey verificationKey = jwkSelector.select(jws, jwks.getJsonWebKeys());
            if (verificationKey == null) {
                throw new ClaimSignatureMismatchException();
            }
            jws.setKey(verificationKey.getKey());
            // A bad signature becomes a claim mismatch, while JOSE parse errors become a plain
            // DidException.
            if (!jws.verifySignature()) {
                throw new ClaimSignatureMismatchException();
            }
            return jws;
        } catch (JoseException e) {
            throw new DidException(e);
        }
    }

    /**
     * Reassembles the compact JWS from its parts and verifies its signature against the jwks
     *
     * @param encodedHeader    the encoded JWS header
     * @param data             the payload bytes
     * @param encodedSignature the encoded signature
     * @param jwks             the jwks holding the signer's key
     */
    public void verify(String encodedHeader, byte[] data, String encodedSignature, JsonWebKeySet jwks) {
        // The payload bytes are base64url-encoded so header, payload and signature form the
        // compact string the signature covers.
        final String reassembledSignature = encodedHeader + "." + base64url.base64UrlEncode(data) + "." + encodedSignature;
        readJwsString(reassembledSignature, jwks); // this verifies the signature
    }
}
