/*
 * Mutable bean with no checks, forming one entry of a registration's expiry list. ClaimTest builds
 * one with createExpirationSignature for a time an hour ahead and one for two seconds back. The
 * verifier accepts the first and refuses the second with ClaimRegistrationExpiredException.
 */
package com.teltatec.did.sdk.types;

import java.util.UUID;

/**
 * The issuer's signature over a claim's data hash and the epoch-second timestamp at which it
 * expires.
 */
public class ExpirationSignature {
    private String hash;
    private UUID applicationInstanceId;
    /**
     * Held as a String rather than an Instant, so no conversion happens in this class.
     */
    private String expiryTimestamp;
    private String expirySignature;

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public UUID getApplicationInstanceId() {
        return applicationInstanceId;
    }

    public void setApplicationInstanceId(UUID applicationInstanceId) {
        this.applicationInstanceId = applicationInstanceId;
    }

    public String getExpiryTimestamp() {
        return expiryTimestamp;
    }

    public void setExpiryTimestamp(String expiryTimestamp) {
        this.expiryTimestamp = expiryTimestamp;
    }

    public String getExpirySignature() {
        return expirySignature;
    }

    public void setExpirySignature(String expirySignature) {
        this.expirySignature = expirySignature;
    }
}
