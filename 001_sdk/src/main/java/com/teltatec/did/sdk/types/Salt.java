package com.teltatec.did.sdk.types;

import com.teltatec.did.sdk.base64.Base64Util;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Represents a salt value of 16 bytes. A random salt can be generated via the static constructor
 * {@link #newRandomSalt()}.
 * <p>
 * A {@link Salt} object internally stores its salt as bytes, and you can call {@link #toString()} to get its
 * Base64-encoded version.
 */
public class Salt implements Comparable<Salt> {
    /**
     * One generator is shared by every salt this class creates.
     */
    private static final SecureRandom secureRandom = new SecureRandom();
    private static final int SALT_BYTES = 16;

    private final byte[] bytes;

    /**
     * Creates a salt from the given raw bytes, which must be exactly 16 bytes long. The bytes are copied.
     *
     * @param bytes the raw salt bytes
     */
    public Salt(byte[] bytes) {
        // A null array fails here with NullPointerException. The array is copied, so later changes
        // by the caller cannot alter the salt.
        if (bytes.length != SALT_BYTES)
            throw new IllegalArgumentException("Salt bytes must be + " + SALT_BYTES + " but was " + bytes.length);

        this.bytes = Arrays.copyOf(bytes, bytes.length);
    }

    /**
     * Recreates a salt from its Base64-encoded string form. To generate a new salt, use {@link #newRandomSalt()}.
     *
     * @param salt the Base64-encoded salt value to recreate the object from
     */
    public Salt(String salt) {
        // The decoded length must also be 16. In padded Base64, 16 bytes are 24 characters ending
        // in "==".
        this(Base64Util.decode(salt));
    }


    public static Salt newRandomSalt() {
        byte[] bytes = new byte[SALT_BYTES];
        secureRandom.nextBytes(bytes);

        return new Salt(bytes);
    }

    /**
     * Returns the Base64-encoded version of the salt
     */
    @Override
    public String toString() {
        return Base64Util.encodeToString(bytes);
    }

    /**
     * Returns a copy of the salt bytes
     */
    public byte[] getBytes() {
        return Arrays.copyOf(bytes, bytes.length);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Salt salt = (Salt) o;
        return Arrays.equals(bytes, salt.bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public int compareTo(Salt o) {
        // Orders by the Base64 text, not the raw bytes. The encoding is one-to-one, so the result
        // is 0 exactly when equals is true.
        return Comparator.comparing(Object::toString).compare(this, o);
    }
}
