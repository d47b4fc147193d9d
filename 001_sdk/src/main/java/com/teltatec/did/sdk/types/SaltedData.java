package com.teltatec.did.sdk.types;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.Objects;

import org.jose4j.lang.ByteUtil;

/**
 * Represents data combined with a {@link Salt}.
 */
public class SaltedData implements Comparable<SaltedData> {
    /**
     * Both fields are final, so hash codes stay stable while instances serve as keys in Claim's
     * map.
     */
    private final String data;
    private final Salt salt;

    /**
     * Neither argument is checked. A null data or salt is accepted here, but toBytes then throws
     * NullPointerException.
     */
    public SaltedData(String data, Salt salt) {
        this.data = data;
        this.salt = salt;
    }

    /**
     * The data's salt value will be randomly generated for you, and the original data is supplied as the first
     * parameter.
     *
     * @param data the original data
     * @return a {@link SaltedData} that has a randomly generated salt value
     */
    public static SaltedData createWithData(String data) {
        return new SaltedData(data, Salt.newRandomSalt());
    }

    public String getData() {
        return data;
    }

    public Salt getSalt() {
        return salt;
    }

    @Override
    public String toString() {
        return "SaltedData{" +
                "data='" + data + '\'' +
                ", salt='" + salt + '\'' +
                '}';
    }

    /**
     * Converts the data's {@link Salt} into bytes, then prepends it to the UTF-8 bytes of the data.
     *
     * @return the combined bytes of the {@link Salt} and the data
     */
    public byte[] toBytes() {
        // salt bytes first, then the data bytes
        return ByteUtil.concat(salt.getBytes(), data.getBytes(StandardCharsets.UTF_8));
    }

    /* equals/hashCode/compareTo section */

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        SaltedData that = (SaltedData) o;
        return Objects.equals(data, that.data)
                && Objects.equals(salt, that.salt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(data, salt);
    }

    @Override
    public int compareTo(final SaltedData o) {
        // Orders by data first, then by salt. A null data or salt throws NullPointerException
        // unless both sides are the same object.
        return Objects.compare(this, o, Comparator.comparing(SaltedData::getData)
                .thenComparing(SaltedData::getSalt));
    }
}
