/*
 * Builds Hasher lambdas that look up a MessageDigest by algorithm name.
 */
package com.teltatec.did.sdk.claim;

import com.teltatec.did.sdk.exception.DidException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Provides specific hashing algorithms.
 */
public final class Hashers {
    private static final String SHA_256 = "SHA-256";

    private Hashers() {
    }

    /**
     * Creates a Sha256 Hasher
     *
     * @return Hasher
     */
    public static Hasher sha256() {
        return newHasher(SHA_256);
    }

    private static Hasher newHasher(String alg) {
        // Each hash call gets a new MessageDigest, so concurrent callers of one Hasher share no
        // digest state.
        return data -> getMessageDigest(alg).digest(data);
    }

    private static MessageDigest getMessageDigest(String alg) {
        try {
            return MessageDigest.getInstance(alg);
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm only fails when hash is called, with an unchecked DidException.
            throw new DidException("Unable to get MessageDigest instance with " + alg, e);
        }
    }
}
