package com.teltatec.did.sdk.claim;

/**
 * Constants class providing single source of truth for strings.
 */
public final class ClaimConstants {
    /**
     * New claims get this version. ClaimVerifier checks metadata only for version 1 or above.
     */
    static final int LATEST_VERSION = 2;

    // Metadata
    static final String ISSUER = "issuer";
    static final String HOLDER = "holder";
    static final String SUBJECT = "subject";
    static final String VERSION = "version";

    // Prevent instantiation of constants class
    private ClaimConstants() {
    }
}
