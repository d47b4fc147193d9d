/*
 * Plain mutable bean for a claim's registry entry, with getters and setters that do no checks, so
 * any field may be null until it is set. In the tests, createClaimRegistration fills the instance
 * id, hash, timestamp and signature from a claim. The caller then sets the transaction id itself,
 * and setIdExpiries replaces the whole expiry list.
 */
package com.teltatec.did.sdk.types;

import java.util.List;
import java.util.UUID;

/**
 * The registry entry of a claim: its data hash signed with a timestamp by the issuing instance.
 * The service assigns transactionId and partitionId; idExpiries holds the expirations added since.
 */
public class ClaimRegistration {
    private UUID applicationInstanceId;
    private String hash;
    private String hashTimestamp;
    private String hashSignature;
    private UUID transactionId;
    private String partitionId;
    /**
     * Replaced as a whole by setIdExpiries. The tests put a single entry here and expect the
     * verifier to accept the claim while that entry's time is ahead and to refuse it once the time
     * has passed.
     */
    private List<ExpirationSignature> idExpiries;

    public UUID getApplicationInstanceId() {
        return applicationInstanceId;
    }

    public void setApplicationInstanceId(UUID applicationInstanceId) {
        this.applicationInstanceId = applicationInstanceId;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getHashTimestamp() {
        return hashTimestamp;
    }

    public void setHashTimestamp(String hashTimestamp) {
        this.hashTimestamp = hashTimestamp;
    }

    public String getHashSignature() {
        return hashSignature;
    }

    public void setHashSignature(String hashSignature) {
        this.hashSignature = hashSignature;
    }

    public UUID getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(UUID transactionId) {
        this.transactionId = transactionId;
    }

    public String getPartitionId() {
        return partitionId;
    }

    public void setPartitionId(String partitionId) {
        this.partitionId = partitionId;
    }

    public List<ExpirationSignature> getIdExpiries() {
        return idExpiries;
    }

    public void setIdExpiries(List<ExpirationSignature> idExpiries) {
        this.idExpiries = idExpiries;
    }
}
