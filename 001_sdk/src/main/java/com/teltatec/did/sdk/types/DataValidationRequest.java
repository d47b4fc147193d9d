/*
 * Carries a validation request from an application: the application and entity ids, the push
 * token, the sandbox flag and OS type for push, a list of shares, and a unique token. It is a
 * plain mutable bean, and equality, hashing and toString cover all seven fields.
 */
package com.teltatec.did.sdk.types;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class DataValidationRequest {
    private UUID applicationId;
    private String pushToken;
    /**
     * A primitive, so it is false until it is set.
     */
    private boolean pushSandbox;
    private OsType osType;
    private UUID entityId;

    /**
     * Null until setShares is called, and a read-only view after that.
     */
    private List<Share> shares;
    private String uniqueToken;

    public UUID getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(final UUID applicationId) {
        this.applicationId = applicationId;
    }

    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public boolean isPushSandbox() {
        return pushSandbox;
    }

    public void setPushSandbox(boolean pushSandbox) {
        this.pushSandbox = pushSandbox;
    }

    public OsType getOsType() {
        return osType;
    }

    public void setOsType(OsType osType) {
        this.osType = osType;
    }

    public UUID getEntityId() {
        return entityId;
    }

    public void setEntityId(UUID entityId) {
        this.entityId = entityId;
    }

    public List<Share> getShares() {
        return shares;
    }

    public void setShares(List<Share> shares) {
        // Wraps the caller's list in a read-only view instead of copying it. Callers of getShares
        // can't add or remove entries, but changes the caller makes to its own list still show
        // through. A null argument throws NullPointerException.
        this.shares = Collections.unmodifiableList(shares);
    }

    public String getUniqueToken() {
        return uniqueToken;
    }

    public void setUniqueToken(String uniqueToken) {
        this.uniqueToken = uniqueToken;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        DataValidationRequest that = (DataValidationRequest) o;
        // osType is an enum, so comparing it with == is enough and also handles null. The other
        // object fields go through Objects.equals, which counts two nulls as equal.
        return pushSandbox == that.pushSandbox &&
                Objects.equals(applicationId, that.applicationId) &&
                Objects.equals(pushToken, that.pushToken) &&
                osType == that.osType &&
                Objects.equals(entityId, that.entityId) &&
                Objects.equals(shares, that.shares) &&
                Objects.equals(uniqueToken, that.uniqueToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(applicationId, pushToken, pushSandbox, osType, entityId, shares, uniqueToken);
    }

    @Override
    public String toString() {
        return "DataValidationRequest{" +
                "applicationId=" + applicationId +
                ", pushToken='" + pushToken + '\'' +
                ", isPushSandbox=" + pushSandbox +
                ", osType=" + osType +
                ", entityId=" + entityId +
                ", shares=" + shares +
                ", uniqueToken='" + uniqueToken + '\'' +
                '}';
    }
}
