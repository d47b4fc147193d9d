/*
 * Exercises the claim life cycle. ClaimGenerator creates a claim over salted data, signed with the
 * issuer's signing key, and a registration for it. ClaimVerifier then checks the claim, its expiry
 * reference, the registration, the claim paired with its registration, and a disclosed subset, all
 * against the issuer's key set. The key set is made once and shared by all tests, while issuer and
 * holder ids are new for each test instance. Each failure case changes one thing on a copy and
 * expects a specific exception.
 */
package com.teltatec.did.sdk.claim;

import com.teltatec.did.sdk.exception.ClaimRegistrationExpiredException;
import com.teltatec.did.sdk.exception.ClaimSignatureMismatchException;
import com.teltatec.did.sdk.exception.ClaimVerificationException;
import com.teltatec.did.sdk.jose.JwksGenerator;
import com.teltatec.did.sdk.jose.JwksKeyUtil;
import com.teltatec.did.sdk.types.Claim;
import com.teltatec.did.sdk.types.ClaimRegistration;
import com.teltatec.did.sdk.types.SaltedData;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.PublicJsonWebKey;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ClaimTest {
    private static final JsonWebKeySet ISSUER_KEYS = new JwksGenerator().generate();
    private static final PublicJsonWebKey SIGNING_KEY = new JwksKeyUtil().getSigningKey(ISSUER_KEYS);
    private static final Map<String, String> DATA = Map.of("firstName", "Ada", "lastName", "Lovelace");

    private final ClaimGenerator generator = new ClaimGenerator();
    private final ClaimVerifier verifier = new ClaimVerifier();
    private final UUID issuerId = UUID.randomUUID();
    private final UUID holderId = UUID.randomUUID();

    private Claim createClaim() {
        return generator.create(issuerId, holderId, DATA, SIGNING_KEY);
    }

    // As the registration service does, the registration carries the claim's id as its transaction id.
    private ClaimRegistration register(Claim claim) {
        ClaimRegistration registration = generator.createClaimRegistration(claim, SIGNING_KEY);
        // Every registration made through this helper gets its own claim's id, so foreign below
        // differs from claim in both its hash and its transaction id.
        registration.setTransactionId(claim.getId());
        return registration;
    }

    @Test
    void createdClaimAndRegistrationVerify() {
        Claim claim = createClaim();
        ClaimRegistration registration = register(claim);

        assertEquals(DATA, claim.getData());
        assertEquals(holderId.toString(), claim.getSubject().getData());
        assertEquals(issuerId, registration.getApplicationInstanceId());
        assertEquals(claim.getDataHash(), registration.getHash());
        // verify returns nothing, so passing means no exception was thrown.
        verifier.verify(claim, ISSUER_KEYS);
        verifier.verify(claim.getClaimReferenceForExpiry(), ISSUER_KEYS);
        verifier.verify(registration, ISSUER_KEYS);
        verifier.verify(claim, registration, ISSUER_KEYS);
        // A subset of the claim's data with matching values passes. The next test shows that a
        // changed value, or a key the claim lacks, fails with ClaimVerificationException.
        verifier.verify(Map.of("firstName", "Ada"), claim, registration, ISSUER_KEYS);
    }

    @Test
    void changedDataWrongKeyOrForeignRegistrationFail() {
        Claim claim = createClaim();
        ClaimRegistration registration = register(claim);

        assertThrows(ClaimVerificationException.class,
                () -> verifier.verify(Map.of("firstName", "Eve"), claim, registration, ISSUER_KEYS));
        assertThrows(ClaimVerificationException.class,
                () -> verifier.verify(Map.of("country", "UK"), claim, registration, ISSUER_KEYS));

        // Each case works on its own copy, so claim stays valid for the assertions that follow.
        Claim changed = claim.copy();
        SaltedData key = changed.getClaimData().keySet().iterator().next();
        // The keys of claimData are SaltedData. The first key's value is replaced by "Eve" under
        // the same salt, so only the value changes and the existing signature no longer matches.
        changed.setClaimData(Map.of(key, new SaltedData("Eve", changed.getClaimData().get(key).getSalt())));
        assertThrows(ClaimSignatureMismatchException.class, () -> verifier.verify(changed, ISSUER_KEYS));

        Claim wrongHolder = claim.copy();
        // A new holder with its own salt fails as a general verification error rather than as a
        // signature mismatch.
        wrongHolder.setHolder(SaltedData.createWithData(UUID.randomUUID().toString()));
        assertThrows(ClaimVerificationException.class, () -> verifier.verify(wrongHolder, ISSUER_KEYS));

        Claim otherSignature = claim.copy();
        // A valid signature taken from another claim, made with the same key, is still refused
        // because it signs different data.
        otherSignature.setDataSignature(createClaim().getDataSignature());
        assertThrows(ClaimSignatureMismatchException.class, () -> verifier.verify(otherSignature, ISSUER_KEYS));

        JsonWebKeySet otherKeys = new JwksGenerator().generate();
        // With a freshly generated key set, neither the pair nor the registration can be matched
        // to the issuer's signatures.
        assertThrows(ClaimSignatureMismatchException.class, () -> verifier.verify(claim, registration, otherKeys));
        assertThrows(ClaimSignatureMismatchException.class, () -> verifier.verify(registration, otherKeys));

        ClaimRegistration foreign = register(createClaim());
        assertThrows(ClaimVerificationException.class, () -> verifier.verify(claim, foreign, ISSUER_KEYS));
    }

    @Test
    void pastExpiryFailsAndFutureExpiryPasses() {
        Claim claim = createClaim();
        ClaimRegistration registration = register(claim);
        Instant now = Instant.now();

        // A time one hour ahead passes. Two seconds back fails, and each setIdExpiries call
        // replaces the list, so only one entry is checked at a time.
        registration.setIdExpiries(List.of(generator.createExpirationSignature(claim, SIGNING_KEY, now.plus(1, ChronoUnit.HOURS))));
        verifier.verify(claim, registration, ISSUER_KEYS);

        registration.setIdExpiries(List.of(generator.createExpirationSignature(claim, SIGNING_KEY, now.minusSeconds(2))));
        assertThrows(ClaimRegistrationExpiredException.class, () -> verifier.verify(claim, registration, ISSUER_KEYS));
    }
}
