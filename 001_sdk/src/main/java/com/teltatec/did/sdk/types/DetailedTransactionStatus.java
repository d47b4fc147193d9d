/*
 * Pairs an overall verification status with a list of per-provider message maps. It is a mutable
 * bean compared by value.
 */
package com.teltatec.did.sdk.types;

import java.util.List;
import java.util.Objects;

public class DetailedTransactionStatus {
    private VerifyStatus status;
    /**
     * Stored as given, with no copy and no null check.
     */
    private List<ProviderMessages> providerMessagesList;

    public VerifyStatus getStatus() {
        return status;
    }

    public void setStatus(VerifyStatus status) {
        this.status = status;
    }

    public List<ProviderMessages> getProviderMessagesList() {
        return providerMessagesList;
    }

    public void setProviderMessagesList(List<ProviderMessages> providerMessagesList) {
        this.providerMessagesList = providerMessagesList;
    }

    /* equals/hashCode/toString section */

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        // Uses instanceof rather than an exact class check, so an instance of a subclass can equal
        // this object. A null argument fails the test and returns false.
        if (!(o instanceof DetailedTransactionStatus))
            return false;
        DetailedTransactionStatus that = (DetailedTransactionStatus) o;
        return status == that.status
                && Objects.equals(providerMessagesList, that.providerMessagesList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(status, providerMessagesList);
    }

    @Override
    public String toString() {
        return "DetailedTransactionStatus{" +
                "status=" + status +
                ", providerMessagesList=" + providerMessagesList +
                '}';
    }
}
