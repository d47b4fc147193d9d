package com.teltatec.did.sdk.claim;

import java.nio.charset.StandardCharsets;

/**
 * Hashing interface
 */
public interface Hasher {
    /**
     * Returns the byte array hash
     *
     * @param bytes bytes to be hashed
     * @return byte array hash
     */
    byte[] hash(byte[] bytes);

    /**
     * Returns the byte array hash of the UTF-8 bytes of a string
     *
     * @param data The data to be converted and hashed
     * @return byte array hash
     */
    default byte[] hash(String data) {
        // Strings are always hashed as UTF-8 bytes, so hashes of the same JWS string agree on
        // every platform.
        return hash(data.getBytes(StandardCharsets.UTF_8));
    }
}
