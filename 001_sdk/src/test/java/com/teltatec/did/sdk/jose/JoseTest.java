/*
 * Checks key-set generation and nested JWTs. A generated set holds two keys with different ids,
 * one for signing and one for encryption, and JwksKeyUtil picks each by its use. A nested JWT from
 * NestedJwtGenerator names its sender, and the consumer reads that id without any keys. Its claims
 * can be read only with the sender's keys for the signature together with the receiver's key set.
 */
package com.teltatec.did.sdk.jose;

import com.teltatec.did.sdk.exception.DataFormatException;

import java.util.UUID;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwt.JwtClaims;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JoseTest {
    private final JwksGenerator jwksGenerator = new JwksGenerator();
    private final JwksKeyUtil jwksKeyUtil = new JwksKeyUtil();

    @Test
    void generatesOneSigningAndOneEncryptionKey() {
        JsonWebKeySet jwks = jwksGenerator.generate();

        assertEquals(2, jwks.getJsonWebKeys().size());
        assertEquals("sig", jwksKeyUtil.getSigningKey(jwks).getUse());
        assertEquals("enc", jwksKeyUtil.getEncryptionKey(jwks).getUse());
        assertNotEquals(jwksKeyUtil.getSigningKey(jwks).getKeyId(), jwksKeyUtil.getEncryptionKey(jwks).getKeyId());
    }

    @Test
    void nestedJwtIsReadByTheReceiverOnly() throws Exception {
        JsonWebKeySet sender = jwksGenerator.generate();
        JsonWebKeySet receiver = jwksGenerator.generate();
        UUID senderId = UUID.randomUUID();
        JwtClaims claims = new JwtClaims();
        claims.setStringClaim("type", "claim");

        String jwt = new NestedJwtGenerator().createNestedJwt(claims, senderId, sender, UUID.randomUUID(), receiver);
        NestedJwtConsumer consumer = new NestedJwtConsumer();

        assertEquals(senderId, consumer.getIssuerId(jwt));
        // Reading with only the public half of the sender's keys shows that checking the sender's
        // signature needs no private key.
        JsonWebKeySet senderPublic = new JsonWebKeySet(sender.toJson(JsonWebKey.OutputControlLevel.PUBLIC_ONLY));
        assertEquals("claim", consumer.readJwtClaims(jwt, senderPublic, receiver).getStringClaimValue("type"));
        // Passing the sender's set twice, or the receiver's set twice, makes reading fail with
        // DataFormatException.
        assertThrows(DataFormatException.class, () -> consumer.readJwtClaims(jwt, sender, sender));
        assertThrows(DataFormatException.class, () -> consumer.readJwtClaims(jwt, receiver, receiver));
    }
}
