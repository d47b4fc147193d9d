/*
 * Adds to the claim reference metadata a map from salted attribute names to salted values, and
 * reads and writes the whole claim as JSON through a Moshi adapter. copy carries over both the
 * metadata and the map. getClaimReferenceForExpiry keeps only the metadata. getData removes the
 * salts to give a plain name-to-value view.
 */
package com.teltatec.did.sdk.types;

import com.teltatec.did.sdk.json.JsonUtil;
import com.squareup.moshi.JsonAdapter;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class Claim extends ClaimReference {
    /**
     * Because toJson is overridden to use this adapter, a Claim serializes as a Claim and not
     * through the parent's ClaimReference adapter.
     */
    private static final JsonAdapter<Claim> JSON_ADAPTER = JsonUtil.simple().adapter(Claim.class);
    /**
     * Never null: it starts as the immutable empty map, and setClaimData replaces null with that
     * same map.
     */
    private Map<SaltedData, SaltedData> claimData = Collections.emptyMap();

    public static Claim fromJson(String json) throws IOException {
        return JSON_ADAPTER.fromJson(json);
    }

    @Override
    public String toJson() {
        return JSON_ADAPTER.toJson(this);
    }

    public Claim copy() {
        final Claim copy = new Claim();
        this.copyFieldValues(copy);
        // The copy gets the same map instance, so a later change to that map shows in both claims.
        copy.setClaimData(this.claimData);
        return copy;
    }

    /**
     * This method creates a new {@link ClaimReference} holding the claim reference metadata of the claim. It
     * doesn't copy the claim data.
     *
     * @return the new {@link ClaimReference} object that is shallow-copied from this {@link Claim} object
     */
    public ClaimReference getClaimReferenceForExpiry() {
        final ClaimReference reference = new ClaimReference();
        this.copyFieldValues(reference);
        return reference;
    }

    /* Getters/setters section */

    public Map<SaltedData, SaltedData> getClaimData() {
        return claimData;
    }

    public void setClaimData(Map<SaltedData, SaltedData> claimData) {
        this.claimData = claimData == null ? Collections.emptyMap() : claimData;
    }

    /**
     * Returns a Map of claim attribute names to their values.
     *
     * @return the map of claim attributes
     */
    public Map<String, String> getData() {
        // Each salted key and value is reduced to its data string, so {("age",s1)->("30",s2)}
        // gives {"age"->"30"}. Two keys with the same data but different salts make
        // Collectors.toMap throw IllegalStateException, and a null value string throws
        // NullPointerException.
        return claimData.entrySet().stream()
                .collect(Collectors.toMap(e -> e.getKey().getData(), e -> e.getValue().getData()));
    }

    /* equals/hashCode/toString section */

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        // All inherited metadata fields are compared first, and claimData is compared only if they
        // match.
        if (!super.equals(o))
            return false;
        Claim claim = (Claim) o;
        return Objects.equals(claimData, claim.claimData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), claimData);
    }

    @Override
    public String toString() {
        return "Claim{" +
                "id=" + id +
                ", version=" + version +
                ", issuer=" + issuer +
                ", subject=" + subject +
                ", holder=" + holder +
                ", referenceClaimId=" + referenceClaimId +
                ", claimData=" + claimData +
                ", createDate=" + createDate +
                ", dataJson='" + dataJson + '\'' +
                ", dataSignature='" + dataSignature + '\'' +
                ", dataHash='" + dataHash + '\'' +
                ", partitionId='" + partitionId + '\'' +
                '}';
    }
}
