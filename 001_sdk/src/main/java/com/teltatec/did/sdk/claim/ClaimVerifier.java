package com.teltatec.did.sdk.claim;

import com.teltatec.did.sdk.base64.Base64Util;
import com.teltatec.did.sdk.exception.ClaimExpirationSignatureMismatchException;
import com.teltatec.did.sdk.exception.ClaimRegistrationExpiredException;
import com.teltatec.did.sdk.exception.ClaimRegistrationSignatureMismatchException;
import com.teltatec.did.sdk.exception.ClaimSignatureMismatchException;
import com.teltatec.did.sdk.exception.ClaimVerificationException;
import com.teltatec.did.sdk.exception.DidException;
import com.teltatec.did.sdk.jose.JwsConsumer;
import com.teltatec.did.sdk.types.Claim;
import com.teltatec.did.sdk.types.ClaimReference;
import com.teltatec.did.sdk.types.ClaimRegistration;
import com.teltatec.did.sdk.types.ExpirationSignature;
import com.teltatec.did.sdk.types.SaltedData;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.time.Clock;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.lang.JoseException;

import static com.teltatec.did.sdk.claim.ClaimConstants.HOLDER;
import static com.teltatec.did.sdk.claim.ClaimConstants.ISSUER;
import static com.teltatec.did.sdk.claim.ClaimConstants.SUBJECT;
import static com.teltatec.did.sdk.claim.ClaimConstants.VERSION;

/**
 * Verifies a {@link Claim} and {@link ClaimRegistration}.
 */
public class ClaimVerifier {
    private final JwsConsumer jwsConsumer = new JwsConsumer();
    private final Hasher hasher = Hashers.sha256(); // All hashing uses sha256.
    private final Moshi moshi = new Moshi.Builder().build();
    private final Clock clock = Clock.systemUTC();  // For timestamps

    /**
     * Verifies that a {@link Claim} is associated with a {@link ClaimRegistration}.
     * Will throw an exception if the claim is not valid
     *
     * @param claim the claim
     * @param claimRegistration the claim registration
     * @param issuerJwks the issuer JsonWebKeySet, containing the public key to verify
     */
    public void verify(Claim claim, ClaimRegistration claimRegistration, JsonWebKeySet issuerJwks) {
        // Association is checked first, so a mismatched pair fails before any key is used.
        if (!isAssociated(claim, claimRegistration)) {
            throw new ClaimVerificationException("Claim and registered claim do not match");
        }
        verify(claim, issuerJwks);
        // Expiry is enforced only here, through the registration, after the claim itself verifies.
        verify(claimRegistration, issuerJwks);
    }

    /**
     * Verify the signature of a {@link Claim}, a {@link ClaimRegistration}, then verifies the data within the claim.
     * Will throw an exception if validation fails.
     *
     * @param data map of key-value data to compare to the Claim
     * @param claim the claim
     * @param claimRegistration the claim registration
     * @param issuerJwks the issuer JsonWebKeySet, containing the public key to verify
     */
    public void verify(Map<String, String> data, Claim claim, ClaimRegistration claimRegistration, JsonWebKeySet issuerJwks) {
        // Data values are compared only after every signature check has passed.
        verify(claim, claimRegistration, issuerJwks);
        verifyDataPresentInClaim(data, claim);
    }

    private boolean isAssociated(Claim claim, ClaimRegistration registration) {
        // Both must hold: claim id equals the registration's transaction id, and the data hashes
        // are equal.
        return claim.getId().equals(registration.getTransactionId()) &&
                claim.getDataHash().equals(registration.getHash());
    }

    /**
     * Verifies a {@link Claim}.
     * Will throw an exception if the claim is not valid
     *
     * @param claim the claim
     * @param issuerJwks the issuer JsonWebKeySet, containing the public key to verify
     */
    public void verify(Claim claim, JsonWebKeySet issuerJwks) {
        // DidException subclasses pass through unchanged. Any other failure becomes
        // ClaimVerificationException.
        translateException(() -> {
            JsonWebSignature jws = verifyClaimReference(claim, issuerJwks);
            Map<String, String> claimData = verifyClaimData(claim.getClaimData(), jws, issuerJwks);
            int version = getVersion(claimData);
            // A version 0 claim, with no version in the payload, skips metadata checks, and only
            // the per-field signatures are verified.
            if (version >= 1) {
                checkMetadataMatch(ISSUER, claim.getIssuer().getData(), claimData);
                checkMetadataMatch(HOLDER, claim.getHolder().getData(), claimData);
                checkMetadataMatch(SUBJECT, claim.getSubject().getData(), claimData);
                // This is a string comparison. A payload version "02" parses as 2 above but fails
                // here against "2".
                checkMetadataMatch(VERSION, Integer.toString(claim.getVersion()), claimData);
            }
        });
    }

    private int getVersion(Map<String, String> claimData) {
        String versionString = claimData.get(VERSION);
        // Absence of 'version' field indicates version 0 of Claim.
        if (versionString == null) {
            return 0;
        }
        try {
            return Integer.parseInt(versionString);
        } catch (NumberFormatException e) {
            // Any non-integer version rejects the claim rather than falling back to 0.
            throw new ClaimVerificationException(String.format("Unexpected value for 'version' field: '%s'", versionString));
        }
    }

    private void checkMetadataMatch(String field, String actual, Map<String, String> claimData) {
        String expected = claimData.get(field);
        // A field absent from the payload yields a null expected value and counts as a mismatch.
        if (!actual.equals(expected)) {
            throw new ClaimVerificationException(String.format("Claim %s does not match. Expected: '%s', Actual: '%s'", field, expected, actual));
        }
    }

    private void translateException(ThrowingRunnable runnable) {
        try {
            runnable.run();
        } catch (DidException e) {
            throw e;
        } catch (Exception e) {
            throw new ClaimVerificationException(e);
        }
    }

    @FunctionalInterface
    private interface ThrowingRunnable {
        void run() throws Exception;
    }

    /**
     * Verifies a {@link ClaimReference}.
     * Verifies the Claim signature without verifying the claim contents.
     * Will throw an exception if the claim is not valid
     *
     * @param claimReference the claim
     * @param issuerJwks the issuer JsonWebKeySet, containing the public key to verify
     */
    public void verify(ClaimReference claimReference, JsonWebKeySet issuerJwks) {
        translateException(() -> verifyClaimReference(claimReference, issuerJwks));
    }

    private Map<String, String> verifyClaimData(Map<SaltedData, SaltedData> claimData,
                                                JsonWebSignature jws,
                                                JsonWebKeySet issuerJwks) throws JoseException, IOException {
        // Value signatures carry no header of their own, so the claim JWS header is used to check
        // each one.
        String encodedHeader = jws.getHeaders().getEncodedHeader();
        Map<String, String> dataJsonMap = getCertifiedData(jws.getPayload());

        // Every claimData entry must have a signature in the payload. Payload entries without a
        // claimData entry, such as metadata, are allowed.
        claimData.forEach((key, value) -> {
            byte[] keyHash = hasher.hash(key.toBytes());
            String encodedSignature = getEncodedSignature(keyHash, dataJsonMap)
                    .orElseThrow(() -> new ClaimVerificationException(key.getData() + " not found in Claim.dataJson"));
            // Checks the salted value bytes, so a changed value or salt fails here.
            jwsConsumer.verify(encodedHeader, value.toBytes(), encodedSignature, issuerJwks);
        });
        return dataJsonMap;
    }

    private JsonWebSignature verifyClaimReference(ClaimReference claimReference, JsonWebKeySet issuerJwks) {
        String dataJson = claimReference.getDataJson();
        Objects.requireNonNull(dataJson, "Claim data JSON is null");
        // Reading verifies the JWS with the issuer keys. The comparison below then ties in the
        // separately stored dataSignature.
        JsonWebSignature jws = jwsConsumer.readJwsString(dataJson, issuerJwks);
        if (!jws.getEncodedSignature().equals(claimReference.getDataSignature())) {
            throw new ClaimSignatureMismatchException();
        }
        return jws;
    }

    /**
     * Looks up by the base64url form of the hash, matching how ClaimGenerator wrote the payload
     * keys.
     */
    private Optional<String> getEncodedSignature(byte[] keyHash, Map<String, String> dataJsonMap) {
        String keyHash64 = Base64Util.encodeToString(keyHash);
        if (dataJsonMap.containsKey(keyHash64)) {
            return Optional.of(dataJsonMap.get(keyHash64));
        }
        return Optional.empty();
    }

    /**
     * Verifies a {@link ClaimRegistration}.
     * Will throw an exception if the claim is not valid.
     *
     * @param claimRegistration the claim registration to verify
     * @param issuerJwks the issuer JsonWebKeySet, containing the public key to verify
     */
    public void verify(ClaimRegistration claimRegistration, JsonWebKeySet issuerJwks) {
        try {
            // Expiry is checked before the hash signature, so an expired registration reports
            // expiry whatever its signature.
            if (isExpired(claimRegistration, issuerJwks)) {
                throw new ClaimRegistrationExpiredException();
            }
            JsonWebSignature jws = jwsConsumer.readJwsString(claimRegistration.getHashSignature(), issuerJwks);
            // The payload must be exactly hash plus timestamp, as built by
            // createClaimRegistration.
            if (!jws.getPayload().equals(claimRegistration.getHash() + claimRegistration.getHashTimestamp())) {
                throw new ClaimRegistrationSignatureMismatchException();
            }
        } catch (JoseException e) {
            throw new ClaimVerificationException(e);
        }
    }

    private boolean isExpired(ClaimRegistration claimRegistration, JsonWebKeySet issuerJwks) throws JoseException {
        // A null or empty expiry list means the registration never expires.
        if (claimRegistration.getIdExpiries() == null) {
            return false;
        }
        // Each expiry's signature is verified before its timestamp is used. The first past expiry
        // returns true, and later entries are not examined.
        for (ExpirationSignature expirationSignature : claimRegistration.getIdExpiries()) {
            verifyExpirationSignature(expirationSignature, issuerJwks);
            Instant now = clock.instant();
            // Epoch seconds, as written by ClaimGenerator.timestampString.
            Instant expiresAt = Instant.ofEpochSecond(Long.parseLong(expirationSignature.getExpiryTimestamp()));
            // Strictly before now, so an expiry equal to the current instant is still valid.
            if (expiresAt.isBefore(now)) {
                return true;
            }
        }
        return false;
    }

    private void verifyExpirationSignature(ExpirationSignature expirationSignature, JsonWebKeySet issuerJwks) throws JoseException {
        JsonWebSignature jws = jwsConsumer.readJwsString(expirationSignature.getExpirySignature(), issuerJwks);
        if (!jws.getPayload().equals(expirationSignature.getHash() + expirationSignature.getExpiryTimestamp())) {
            throw new ClaimExpirationSignatureMismatchException();
        }
    }

    /**
     * Only the requested keys are compared, and extra claim entries are ignored. An empty data map
     * always passes.
     */
    private void verifyDataPresentInClaim(Map<String, String> data, Claim claim) {
        Map<String, String> dataFromClaim = claim.getClaimData().entrySet().stream()
                .collect(Collectors.toMap(
                        entry -> entry.getKey().getData(),
                        entry -> entry.getValue().getData()));
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (!dataFromClaim.containsKey(entry.getKey())) {
                throw new ClaimVerificationException(entry.getKey() + " not found in claim");
            } else if (!entry.getValue().equals(dataFromClaim.get(entry.getKey()))) {
                throw new ClaimVerificationException(entry.getKey() + " does not match value in claim");
            }
        }
    }

    /**
     * Expects a JSON object whose values are all strings, matching the generator's map adapter.
     */
    private Map<String, String> getCertifiedData(String certJSON) throws IOException {
        JsonAdapter<Map<String, String>> mapJsonAdapter = moshi.adapter(
                Types.newParameterizedType(Map.class, String.class, String.class));
        return mapJsonAdapter.fromJson(certJSON);
    }
}
