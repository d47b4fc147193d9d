/*
 * Builds short-lived signed tokens in which the application instance id is both issuer and
 * subject. The constructor pulls the signing key out of the key set once. Each generate() call
 * builds fresh claims and signs them through JwsGenerator. JOSE failures come back as
 * AuthenticationException.
 */
package com.teltatec.did.sdk.auth;

import com.teltatec.did.sdk.exception.AuthenticationException;
import com.teltatec.did.sdk.jose.JwksKeyUtil;
import com.teltatec.did.sdk.jose.JwsGenerator;

import java.util.Objects;
import java.util.UUID;

import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;

// Generates JWS auth tokens signed with the application instance's signing key.
public class AuthTokenGenerator {
    private static final int EXPIRE_MINUTES = 10;  // Minutes from now that the token expires.
    /**
     * Together with EXPIRE_MINUTES this gives a window from 2 minutes before issue to 10 minutes
     * after, 12 minutes in all.
     */
    private static final int NOT_BEFORE_MINUTES = 2; // Minutes from now that the token did become active.
    private static final String AUDIENCE = "cloud.teltatec.com";

    private final UUID applicationInstanceId;
    private final PublicJsonWebKey signingKey;
    private final JwsGenerator jwsGenerator = new JwsGenerator();

    public AuthTokenGenerator(JsonWebKeySet jwks, UUID applicationInstanceId) {
        JwksKeyUtil jwksKeyUtil = new JwksKeyUtil();
        // Construction fails with NullPointerException if the set holds no signing key, so
        // generate() never signs with a null key.
        this.signingKey = Objects.requireNonNull(jwksKeyUtil.getSigningKey(jwks),
                "Signing key not found in JsonWebKeySet");
        this.applicationInstanceId = applicationInstanceId;
    }

    public String generate() {
        final JwtClaims claims = new JwtClaims();
        claims.setIssuer(applicationInstanceId.toString());
        claims.setSubject(applicationInstanceId.toString());
        claims.setAudience(AUDIENCE);
        claims.setExpirationTimeMinutesInTheFuture(EXPIRE_MINUTES);
        claims.setNotBeforeMinutesInThePast(NOT_BEFORE_MINUTES);
        // A random token id is set on each call, so two tokens issued in the same second still
        // differ.
        claims.setGeneratedJwtId();
        claims.setIssuedAtToNow();
        try {
            // The JoseException is wrapped as an unchecked AuthenticationException.
            return jwsGenerator.createJws(claims.toJson(), signingKey).getCompactSerialization();
        } catch (JoseException e) {
            throw new AuthenticationException(e);
        }
    }
}
