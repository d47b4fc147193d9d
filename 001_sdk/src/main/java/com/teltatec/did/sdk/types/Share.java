/*
 * Mutable bean for one share: the keys offered, their values and the full claim behind them. In
 * ShareTest the claim holds more keys than are shared. Compressing and then uncompressing leaves
 * only the shared keys in the claim, while the share's own data comes back unchanged.
 */
package com.teltatec.did.sdk.types;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Data shared with another instance: the shared keys, their values and the claim that certifies
 * them.
 */
public class Share {
    private List<String> keys;
    private Map<String, String> data;
    private Claim claim;

    public List<String> getKeys() {
        return keys;
    }

    public void setKeys(List<String> keys) {
        this.keys = keys;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public Claim getClaim() {
        return claim;
    }

    public void setClaim(Claim claim) {
        this.claim = claim;
    }

    /* equals/hashCode/toString section */

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Share share = (Share) o;
        // Equality covers keys, data and claim, so it relies on Claim's own equals. This lets a
        // share that went through encryption or JSON compare equal to the original.
        return Objects.equals(keys, share.keys) &&
                Objects.equals(data, share.data) &&
                Objects.equals(claim, share.claim);
    }

    @Override
    public int hashCode() {
        return Objects.hash(keys, data, claim);
    }

    @Override
    public String toString() {
        return "Share{" +
                "keys=" + keys +
                ", data=" + data +
                ", claim=" + claim +
                '}';
    }
}
