/*
 * Checks authentication tokens. A token made by AuthTokenGenerator from an issuer's key set is
 * read by AuthTokenConsumer, which gets a key set for the issuer id through the function it is
 * given and returns that issuer id. A token signed with another key set, or one past its expiry,
 * is refused with AuthenticationException.
 */
package com.teltatec.did.sdk.auth;

import com.teltatec.did.sdk.exception.AuthenticationException;
import com.teltatec.did.sdk.jose.JwksGenerator;
import com.teltatec.did.sdk.jose.JwksKeyUtil;
import com.teltatec.did.sdk.jose.JwsGenerator;

import java.util.UUID;

import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AuthTokenTest {
    private final JsonWebKeySet issuerKeys = new JwksGenerator().generate();
    private final UUID issuerId = UUID.randomUUID();

    @Test
    void tokenNamesItsIssuer() {
        String token = new AuthTokenGenerator(issuerKeys, issuerId).generate();

        // The lambda ignores the id it receives and returns the same key set every time, so only
        // the token's signature decides the outcome.
        assertEquals(issuerId, new AuthTokenConsumer(id -> issuerKeys).getIssuerId(token));
    }

    @Test
    void tokenSignedByOtherKeysOrExpiredIsRefused() throws Exception {
        JsonWebKeySet otherKeys = new JwksGenerator().generate();
        String foreign = new AuthTokenGenerator(otherKeys, issuerId).generate();
        assertThrows(AuthenticationException.class, () -> new AuthTokenConsumer(id -> issuerKeys).getIssuerId(foreign));

        JwtClaims claims = new JwtClaims();
        claims.setIssuer(issuerId.toString());
        // The expiry is set 3600 seconds before now. The token is signed with the issuer's own
        // signing key, so the expiry is the only thing wrong with it.
        claims.setExpirationTime(NumericDate.fromSeconds(NumericDate.now().getValue() - 3600));
        String expired = new JwsGenerator().createJws(claims.toJson(), new JwksKeyUtil().getSigningKey(issuerKeys))
                .getCompactSerialization();
        assertThrows(AuthenticationException.class, () -> new AuthTokenConsumer(id -> issuerKeys).getIssuerId(expired));
    }
}
