/*
 * Holds the metadata of a claim: its id and version, the salted issuer, subject, holder and
 * reference claim id, the creation time, and the data JSON with its signature, hash and partition
 * id. fromJson and toJson map this metadata to and from JSON through one shared Moshi adapter.
 * copyFieldValues lets subclasses such as Claim copy these fields into a new object, and it
 * depends on setHolder's side effect of filling an unset subject. equals, hashCode and toString
 * cover all eleven fields.
 */
package com.teltatec.did.sdk.types;

import com.teltatec.did.sdk.json.JsonUtil;
import com.squareup.moshi.JsonAdapter;

import java.io.IOException;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public class ClaimReference {
    /**
     * Built once from JsonUtil.simple() and shared by every fromJson and toJson call on this
     * class.
     */
    private static final JsonAdapter<ClaimReference> JSON_ADAPTER = JsonUtil.simple().adapter(ClaimReference.class);
    /**
     * The fields are protected so that subclasses can read them directly, as Claim.toString does.
     */
    protected UUID id;
    protected int version;
    protected SaltedData issuer;
    protected SaltedData subject;
    protected SaltedData holder;
    protected SaltedData referenceClaimId;
    protected Instant createDate;
    protected String dataJson;
    protected String dataSignature;
    protected String dataHash;
    protected String partitionId;

    /**
     * Throws IOException from the adapter when the JSON is malformed.
     */
    public static ClaimReference fromJson(String json) throws IOException {
        return JSON_ADAPTER.fromJson(json);
    }

    public String toJson() {
        return JSON_ADAPTER.toJson(this);
    }

    /**
     * Copies all the field values from {@code this} to the {@code destination} object.
     *
     * @param destination the destination object to copy the field values into
     */
    protected void copyFieldValues(ClaimReference destination) {
        // Each value is handed over by reference through the setters, so the SaltedData objects
        // are shared between source and destination.
        destination.setCreateDate(this.getCreateDate());
        destination.setDataHash(this.getDataHash());
        destination.setDataJson(this.getDataJson());
        destination.setDataSignature(this.getDataSignature());
        // setHolder must run before setSubject. setHolder copies the holder into a still-null
        // subject, and the later setSubject then restores the source's own subject. Example: a
        // source with holder H and subject null first gives the destination subject H, then null,
        // so it matches the source.
        destination.setHolder(this.getHolder());
        destination.setId(this.getId());
        destination.setIssuer(this.getIssuer());
        destination.setPartitionId(this.getPartitionId());
        destination.setReferenceClaimId(this.getReferenceClaimId());
        destination.setSubject(this.getSubject());
        destination.setVersion(this.getVersion());
    }

    /* Getters/setters section */

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public SaltedData getIssuer() {
        return issuer;
    }

    public void setIssuer(SaltedData issuer) {
        this.issuer = issuer;
    }

    public SaltedData getSubject() {
        return subject;
    }

    public void setSubject(SaltedData subject) {
        this.subject = subject;
    }

    public SaltedData getHolder() {
        return holder;
    }

    public void setHolder(SaltedData holder) {
        // The holder becomes the subject only while no subject is set. Example: on a new object,
        // setHolder(H) gives subject H. After setSubject(S), a call to setHolder(H2) leaves the
        // subject as S.
        this.holder = holder;
        if (subject == null) {
            setSubject(holder);
        }
    }

    public SaltedData getReferenceClaimId() {
        return referenceClaimId;
    }

    public void setReferenceClaimId(SaltedData referenceClaimId) {
        this.referenceClaimId = referenceClaimId;
    }

    public Instant getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Instant createDate) {
        this.createDate = createDate;
    }

    public String getDataJson() {
        return dataJson;
    }

    public void setDataJson(String dataJson) {
        this.dataJson = dataJson;
    }

    public String getDataSignature() {
        return dataSignature;
    }

    public void setDataSignature(String dataSignature) {
        this.dataSignature = dataSignature;
    }

    public String getDataHash() {
        return dataHash;
    }

    public void setDataHash(String dataHash) {
        this.dataHash = dataHash;
    }

    public String getPartitionId() {
        return partitionId;
    }

    public void setPartitionId(String partitionId) {
        this.partitionId = partitionId;
    }

    /* equals/hashCode/toString section */

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        // The classes must match exactly, so a ClaimReference never equals a Claim that has the
        // same metadata.
        if (o == null || getClass() != o.getClass())
            return false;
        ClaimReference that = (ClaimReference) o;
        return version == that.version &&
                Objects.equals(id, that.id) &&
                Objects.equals(issuer, that.issuer) &&
                Objects.equals(subject, that.subject) &&
                Objects.equals(holder, that.holder) &&
                Objects.equals(referenceClaimId, that.referenceClaimId) &&
                Objects.equals(createDate, that.createDate) &&
                Objects.equals(dataJson, that.dataJson) &&
                Objects.equals(dataSignature, that.dataSignature) &&
                Objects.equals(dataHash, that.dataHash) &&
                Objects.equals(partitionId, that.partitionId);
    }

    @Override
    public int hashCode() {
        // Hashes the same eleven fields that equals compares, so equal objects get equal hashes.
        return Objects.hash(id, version, issuer, subject, holder, referenceClaimId, createDate, dataJson, dataSignature,
                dataHash, partitionId);
    }

    @Override
    public String toString() {
        return "ClaimReference{" +
                "id=" + id +
                ", version=" + version +
                ", issuer=" + issuer +
                ", subject=" + subject +
                ", holder=" + holder +
                ", referenceClaimId=" + referenceClaimId +
                ", createDate=" + createDate +
                ", dataJson='" + dataJson + '\'' +
                ", dataSignature='" + dataSignature + '\'' +
                ", dataHash='" + dataHash + '\'' +
                ", partitionId='" + partitionId + '\'' +
                '}';
    }
}
