package com.teltatec.did.sdk.base64;

import org.jose4j.base64url.internal.apache.commons.codec.binary.Base64;

/**
 * Utility methods for base64 encoding/decoding.
 *
 * <p>This wraps a third-party API in order to unify usages and configuration options.
 * It always encodes using url-safe characters (RFC4648) without padding.
 */
public class Base64Util {
    /**
     * -1 disables line chunking and true selects the URL-safe alphabet. Output has no padding, so
     * 32 bytes encode to 43 characters.
     */
    private static final Base64 BASE_64_URL = new Base64(-1, null, true);

    // Prevent instantiation of utility class
    private Base64Util() {
    }

    /**
     * Encode binary data to a base64 string.
     *
     * @param bytes bytes to be encoded.
     * @return Base64 encoded string.
     */
    public static String encodeToString(byte[] bytes) {
        return BASE_64_URL.encodeToString(bytes);
    }

    /**
     * Decodes Base64 data into octets.
     *
     * @param encodedValue base64 encoded string.
     * @return Base64 decoded bytes.
     */
    public static byte[] decode(String encodedValue) {
        return BASE_64_URL.decode(encodedValue);
    }
}
