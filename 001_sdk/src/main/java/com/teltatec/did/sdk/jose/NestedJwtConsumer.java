/*
 * Reads nested JWTs. It decrypts the outer JWE with the receiver's key set, verifies the inner JWS
 * against the sender's key set, and returns the inner claims, enforcing all three algorithm
 * whitelists along the way. getIssuerId reads only the outer header's "iss" value; it does no
 * decryption and needs no keys.
 */
package com.teltatec.did.sdk.jose;

import com.teltatec.did.sdk.exception.DataFormatException;
import com.teltatec.did.sdk.exception.DidException;

import java.util.UUID;

import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.jwx.JsonWebStructure;
import org.jose4j.keys.resolvers.JwksDecryptionKeyResolver;
import org.jose4j.keys.resolvers.JwksVerificationKeyResolver;
import org.jose4j.lang.JoseException;

public class NestedJwtConsumer {

    public JwtClaims readJwtClaims(String compactSerialization, JsonWebKeySet senderKeyset, JsonWebKeySet receiverKeyset) throws DataFormatException {
        // A new consumer is built on each call from the two key sets passed in. Decryption keys
        // are chosen from the receiver set and verification keys from the sender set.
        JwtConsumer jwtConsumer = new JwtConsumerBuilder()
                .setExpectedAudience(false, new String[0])
                .setDecryptionKeyResolver(new JwksDecryptionKeyResolver(receiverKeyset.getJsonWebKeys()))
                .setVerificationKeyResolver(new JwksVerificationKeyResolver(senderKeyset.getJsonWebKeys()))
                .setJwsAlgorithmConstraints(JoseConstraints.JWS_ALGORITHM_CONSTRAINTS)
                .setJweAlgorithmConstraints(JoseConstraints.JWE_ALGORITHM_CONSTRAINTS)
                .setJweContentEncryptionAlgorithmConstraints(JoseConstraints.CONTENT_ALGORITHM_CONSTRAINTS)
                .build();

        try {
            // A failure to decrypt, a failure to verify, or a breach of a constraint arrives as
            // InvalidJwtException and is rethrown as DataFormatException.
            return jwtConsumer.processToClaims(compactSerialization);
        } catch (InvalidJwtException e) {
            throw new DataFormatException("Could not read nested JWT", e);
        }
    }

    public UUID getIssuerId(String compactSerialization) {
        try {
            JsonWebStructure jsonWebStructure = JsonWebStructure.fromCompactSerialization(compactSerialization);
            // NestedJwtGenerator sets this header on the outer JWE only when it is given a sender
            // id, so tokens built without ids end up in the catch below.
            String iss = jsonWebStructure.getHeaders().getStringHeaderValue("iss");
            // A missing value, or one that is not a UUID, is reported as a DidException.
            return UUID.fromString(iss);
        } catch (IllegalArgumentException | NullPointerException | JoseException e) {
            throw new DidException("Could not read nested JWT", e);
        }
    }

}
