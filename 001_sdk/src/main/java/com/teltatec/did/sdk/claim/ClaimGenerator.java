package com.teltatec.did.sdk.claim;

import com.teltatec.did.sdk.base64.Base64Util;
import com.teltatec.did.sdk.exception.ClaimGenerationException;
import com.teltatec.did.sdk.jose.JwsGenerator;
import com.teltatec.did.sdk.json.JsonUtil;
import com.teltatec.did.sdk.types.Claim;
import com.teltatec.did.sdk.types.ClaimReference;
import com.teltatec.did.sdk.types.ClaimRegistration;
import com.teltatec.did.sdk.types.ExpirationSignature;
import com.teltatec.did.sdk.types.SaltedData;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Types;

import java.time.Clock;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.lang.JoseException;

import static com.teltatec.did.sdk.claim.ClaimConstants.HOLDER;
import static com.teltatec.did.sdk.claim.ClaimConstants.ISSUER;
import static com.teltatec.did.sdk.claim.ClaimConstants.LATEST_VERSION;
import static com.teltatec.did.sdk.claim.ClaimConstants.SUBJECT;
import static com.teltatec.did.sdk.claim.ClaimConstants.VERSION;
import static com.teltatec.did.sdk.types.SaltedData.createWithData;
import static java.util.stream.Collectors.toMap;

/**
 * Builds claims whose dataJson JWS binds salted keys and values. It also signs the registrations
 * and expirations that ClaimVerifier checks.
 */
public class ClaimGenerator {
    /**
     * The dataJson payload is a flat string-to-string map, so metadata is stored as strings too.
     */
    private static final JsonAdapter<Map<String, String>> MAP_STRING_STRING_JSON_ADAPTER = JsonUtil.simple()
            .adapter(Types.newParameterizedType(Map.class, String.class, String.class));

    private final JwsGenerator jwsGenerator = new JwsGenerator();
    private final Hasher hasher = Hashers.sha256(); // All hashing uses sha256.
    private final Clock clock = Clock.systemUTC();  // For timestamps

    /**
     * Creates the claim by assigning a new Random UUID, assigning the latest version,
     * creating the saltedData and assigning it to the claim, assigning the current date
     * createDate, and populating the dataJson field with a map of hash(data) to sign(data)
     * plus the metadata (issuer, holder, subject, version). Then generates the JWS and
     * populates it on the Claim.  It also generates the hash and signs the hash and adds those
     * fields as well.
     *
     * @param issuerId   applicationId of the issuer.
     * @param holderId   applicationId of the holder.
     * @param data       the data to be saved to the Claim
     * @param signingKey the signing key
     * @return {@link Claim}
     */
    public Claim create(UUID issuerId, UUID holderId, Map<String, String> data, PublicJsonWebKey signingKey) {
        var claim = new Claim();
        claim.setId(UUID.randomUUID());
        claim.setVersion(LATEST_VERSION);
        claim.setIssuer(createWithData(issuerId.toString()));
        claim.setHolder(createWithData(holderId.toString()));
        // Keys and values are wrapped in SaltedData separately, and claimData keeps these salted
        // pairs.
        Map<SaltedData, SaltedData> certifiedData = data.entrySet()
                .stream()
                .collect(toMap(entry -> createWithData(entry.getKey()), entry -> createWithData(entry.getValue())));
        claim.setClaimData(certifiedData);
        claim.setCreateDate(clock.instant());
        // Payload keys are base64url(sha256(salted key bytes)), and each maps to the bare
        // signature of the salted value. The plain data therefore lives only in claimData.
        Map<String, String> dataJsonMap = certifiedData
                .entrySet()
                .stream()
                .collect(Collectors.toMap(
                        entry -> Base64Util.encodeToString(hasher.hash(entry.getKey().toBytes())),
                        entry -> sign64(entry.getValue().toBytes(), signingKey)));
        // Metadata names share the map with hash keys. A 43-character hash key cannot equal these
        // short names.
        dataJsonMap.put(ISSUER, claim.getIssuer().getData());
        dataJsonMap.put(HOLDER, claim.getHolder().getData());
        dataJsonMap.put(SUBJECT, claim.getSubject().getData());
        // Written as a string, e.g. 2 becomes "2". The verifier compares this string form exactly.
        dataJsonMap.put(VERSION, Integer.toString(claim.getVersion()));
        String certJson = MAP_STRING_STRING_JSON_ADAPTER.toJson(dataJsonMap);
        // Generate JWS - compact serialized.
        JsonWebSignature jws = jwsGenerator.createJws(certJson, signingKey);
        String dataJson;
        try {
            dataJson = jws.getCompactSerialization();
        } catch (JoseException e) {
            throw new ClaimGenerationException(e);
        }
        claim.setDataJson(dataJson);
        // The hash covers the whole compact JWS string as UTF-8, not just the payload.
        // Registrations carry this same value.
        claim.setDataHash(Base64Util.encodeToString(hasher.hash(dataJson)));
        // ClaimVerifier requires this to equal the signature part of dataJson.
        claim.setDataSignature(jws.getEncodedSignature());
        return claim;
    }

    /**
     * Generates the {@link ClaimRegistration} for a claim, signing the claim's data hash
     * together with the current timestamp.
     *
     * @param claim claim for which to generate a {@link ClaimRegistration}.
     * @param signingKey claim signing key
     * @return ClaimRegistration
     */
    public ClaimRegistration createClaimRegistration(Claim claim, PublicJsonWebKey signingKey) {
        var claimRegistration = new ClaimRegistration();
        // Without an issuer, the registration carries no application instance id.
        if (claim.getIssuer() != null) {
            claimRegistration.setApplicationInstanceId(UUID.fromString(claim.getIssuer().getData()));
        }
        claimRegistration.setHash(claim.getDataHash());
        String hashTimestamp = currentTimestamp();
        claimRegistration.setHashTimestamp(hashTimestamp);
        // Generate a signature for the hash
        JsonWebSignature jws = jwsGenerator.createJws(claim.getDataHash() + hashTimestamp, signingKey);
        try {
            claimRegistration.setHashSignature(jws.getCompactSerialization());
        } catch (JoseException e) {
            throw new ClaimGenerationException(e);
        }
        return claimRegistration;
    }


    /**
     * Generates {@link ExpirationSignature}, signing the claim's data hash
     * together with the expiry timestamp.
     *
     * @param claimReference claim to generate expiration signature for.
     * @param signingKey claim signing key
     * @param expiresAt instant at which the claim expires.
     */
    public ExpirationSignature createExpirationSignature(ClaimReference claimReference, PublicJsonWebKey signingKey,
                                                         Instant expiresAt) {
        var expirationSignature = new ExpirationSignature();
        expirationSignature.setHash(claimReference.getDataHash());
        // Throws if the reference has no issuer or the issuer is not a UUID.
        expirationSignature.setApplicationInstanceId(UUID.fromString(claimReference.getIssuer().getData()));
        String expiryTimestamp = timestampString(expiresAt);
        expirationSignature.setExpiryTimestamp(expiryTimestamp);
        // Generate a signature for the hash
        final JsonWebSignature jws = jwsGenerator.createJws(claimReference.getDataHash() + expiryTimestamp, signingKey);
        try {
            expirationSignature.setExpirySignature(jws.getCompactSerialization());
        } catch (JoseException e) {
            throw new ClaimGenerationException(e);
        }
        return expirationSignature;
    }

    private String currentTimestamp() {
        return timestampString(clock.instant());
    }

    private String timestampString(Instant instant) {
        // Whole seconds, with milliseconds dropped: 1500 ms gives "1". ClaimVerifier reads this
        // back with Instant.ofEpochSecond.
        long secondsSinceEpoch = instant.toEpochMilli() / 1000;
        return Long.toString(secondsSinceEpoch);
    }

    /**
     * Keeps only the signature part of the JWS. The verifier supplies the dataJson header and the
     * value bytes to check it.
     */
    private String sign64(byte[] input, PublicJsonWebKey signingKey) {
        final JsonWebSignature jws = jwsGenerator.createJws(input, signingKey);
        return jws.getEncodedSignature();
    }
}
