package com.teltatec.did.sdk.auth;

import com.teltatec.did.sdk.exception.AuthenticationException;
import com.teltatec.did.sdk.jose.JoseConstraints;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.jwt.consumer.JwtContext;
import org.jose4j.keys.resolvers.JwksVerificationKeyResolver;
import org.jose4j.keys.resolvers.VerificationKeyResolver;

// Verifies JWS auth tokens.
public class AuthTokenConsumer {
    private final Function<UUID, JsonWebKeySet> keyRetriever;

    // The key retriever fetches the key set used to verify each token, by issuer id.
    public AuthTokenConsumer(Function<UUID, JsonWebKeySet> keyRetriever) {
        this.keyRetriever = Objects.requireNonNull(keyRetriever);
    }

    // Deserialize and verify the JWS token.
    // The issuerId needs to be extracted in order to get the key used to verify the signature.
    public UUID getIssuerId(String jwt) {
        try {
            // Deserialize enough without validation to get data needed to get the signature verification key.
            JwtContext jwtContext = initialContext(jwt);
            // The issuer is read before any signature check. It only selects the key set, and the
            // second pass then requires this same issuer.
            String issuerIdStr = jwtContext.getJwtClaims().getIssuer();
            // A missing or non-UUID issuer throws here and surfaces as AuthenticationException.
            UUID issuerId = UUID.fromString(issuerIdStr);
            JsonWebKeySet jwks = Objects.requireNonNull(keyRetriever.apply(issuerId), "JsonWebKeySet is null");
            // Finally - Process and validate the jwt.
            secondPassConsumer(issuerIdStr, jwks).processContext(jwtContext);
            return issuerId;
        } catch (Exception e) {
            throw new AuthenticationException(e);
        }
    }

    private JwtContext initialContext(String jwt) throws InvalidJwtException {
        return firstPassConsumer().process(jwt);
    }

    /**
     * Parses only. The resulting context is unverified until secondPassConsumer has processed it.
     */
    private JwtConsumer firstPassConsumer() {
        return new JwtConsumerBuilder()
                .setSkipAllValidators()
                .setDisableRequireSignature()
                .setSkipSignatureVerification()
                .build();
    }

    private JwtConsumer secondPassConsumer(String issuerId, JsonWebKeySet jwks) {
        return new JwtConsumerBuilder()
                .setExpectedIssuer(issuerId)
                .setRequireExpirationTime()
                .setSkipDefaultAudienceValidation()
                .setAllowedClockSkewInSeconds(30)
                .setVerificationKeyResolver(verificationKeyResolver(jwks))
                .setJwsAlgorithmConstraints(JoseConstraints.JWS_ALGORITHM_CONSTRAINTS)
                .build();
    }

    private VerificationKeyResolver verificationKeyResolver(JsonWebKeySet jwks) {
        JwksVerificationKeyResolver keyResolver = new JwksVerificationKeyResolver(jwks.getJsonWebKeys());
        // When several keys match the header, each is tried against the signature to pick one.
        keyResolver.setDisambiguateWithVerifySignature(true);
        return keyResolver;
    }
}
