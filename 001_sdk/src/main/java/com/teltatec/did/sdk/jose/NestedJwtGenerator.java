/*
 * Builds a nested JWT. The claims' JSON is signed with the sender's "sig" key into a JWS. The
 * JWS's compact form then becomes the payload of a JWE, encrypted to the receiver's "enc" key with
 * RSA-OAEP-256 and A128CBC-HS256. Optional sender and receiver UUIDs go into the outer JWE as
 * plain iss and aud headers, where NestedJwtConsumer.getIssuerId can read the sender without
 * decrypting. No explicit sign or encrypt call is made: the getCompactSerialization calls perform
 * both, and their JoseException propagates unwrapped.
 */
package com.teltatec.did.sdk.jose;

import java.util.UUID;

import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;

public class NestedJwtGenerator {

    /**
     * These must stay inside the JWE and content whitelists in JoseConstraints, or
     * NestedJwtConsumer will reject the result.
     */
    private static final String KEY_MANAGEMENT_ALGORITHM = "RSA-OAEP-256";
    private static final String CONTENT_ENCRYPTION_ALGORITHM = "A128CBC-HS256";

    private final JwksKeyUtil jwksKeyUtil = new JwksKeyUtil();

    public String createNestedJwt(JwtClaims jwtClaims, JsonWebKeySet senderKeyset, JsonWebKeySet receiverKeyset) throws JoseException {
        // With no ids, the outer JWE carries neither an iss nor an aud header, so getIssuerId
        // fails on the result.
        return createNestedJwt(jwtClaims, null, senderKeyset, null, receiverKeyset);
    }

    public String createNestedJwt(JwtClaims jwtClaims, UUID senderId, JsonWebKeySet senderKeyset, UUID receiverId, JsonWebKeySet receiverKeyset) throws JoseException {
        // If the sender set has no "sig" key, this is null and the getPrivateKey call in createJws
        // throws NullPointerException.
        PublicJsonWebKey signingKey = jwksKeyUtil.getSigningKey(senderKeyset);

        String json = jwtClaims.toJson();
        JsonWebSignature jws = createJws(json, signingKey);

        PublicJsonWebKey encryptionKey = jwksKeyUtil.getEncryptionKey(receiverKeyset);
        // What gets encrypted is the signed compact JWS string, not the raw claims, which is why
        // the content type below is JWT.
        JsonWebEncryption jwe = createJwe(jws.getCompactSerialization(), senderId, receiverId, encryptionKey);

        return jwe.getCompactSerialization();
    }

    private JsonWebSignature createJws(String payload, PublicJsonWebKey signingKey) {
        JsonWebSignature jws = new JsonWebSignature();
        jws.setKey(signingKey.getPrivateKey());
        jws.setKeyIdHeaderValue(signingKey.getKeyId());
        jws.setAlgorithmHeaderValue(signingKey.getAlgorithm());
        jws.setPayload(payload);

        return jws;
    }

    private JsonWebEncryption createJwe(String payload, UUID senderId, UUID receiverId, PublicJsonWebKey encryptionKey) {
        JsonWebEncryption jwe = new JsonWebEncryption();
        jwe.setAlgorithmHeaderValue(KEY_MANAGEMENT_ALGORITHM);
        jwe.setEncryptionMethodHeaderParameter(CONTENT_ENCRYPTION_ALGORITHM);
        // Encrypting needs only the receiver's public key. Its kid goes into the header so the
        // receiver's set can supply the matching private key.
        jwe.setKey(encryptionKey.getPublicKey());
        jwe.setKeyIdHeaderValue(encryptionKey.getKeyId());
        jwe.setContentTypeHeaderValue("JWT");
        jwe.setPayload(payload);

        // A null id simply leaves its header out.
        if (senderId != null) {
            jwe.setHeader("iss", senderId.toString());
        }

        if (receiverId != null) {
            jwe.setHeader("aud", receiverId.toString());
        }

        return jwe;
    }
}
