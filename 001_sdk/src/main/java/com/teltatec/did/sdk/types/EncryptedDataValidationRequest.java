/*
 * Has the same application, push and entity fields as DataValidationRequest, but a single opaque
 * data string takes the place of the shares and the unique token. It is a mutable bean, and
 * equals, hashCode and toString cover all six fields.
 */
package com.teltatec.did.sdk.types;

import java.util.Objects;
import java.util.UUID;

public class EncryptedDataValidationRequest {
    private UUID applicationId;
    private String pushToken;
    /**
     * A primitive, so it is false until it is set.
     */
    private boolean pushSandbox;
    private OsType osType;
    private UUID entityId;
    /**
     * Kept exactly as given. Nothing in this class parses, decrypts or checks it.
     */
    private String data;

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

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        // The classes must match exactly, so an instance of a subclass never compares equal.
        if (o == null || getClass() != o.getClass())
            return false;
        EncryptedDataValidationRequest that = (EncryptedDataValidationRequest) o;
        // osType is compared with == because it is an enum. The other object fields use
        // Objects.equals, so two nulls count as equal.
        return pushSandbox == that.pushSandbox &&
                Objects.equals(applicationId, that.applicationId) &&
                Objects.equals(pushToken, that.pushToken) &&
                osType == that.osType &&
                Objects.equals(entityId, that.entityId) &&
                Objects.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(applicationId, pushToken, pushSandbox, osType, entityId, data);
    }

    @Override
    public String toString() {
        return "EncryptedDataValidationRequest{" +
                "applicationId=" + applicationId +
                ", pushToken='" + pushToken + '\'' +
                ", pushSandbox=" + pushSandbox +
                ", osType=" + osType +
                ", entityId=" + entityId +
                ", data='" + data + '\'' +
                '}';
    }
}
