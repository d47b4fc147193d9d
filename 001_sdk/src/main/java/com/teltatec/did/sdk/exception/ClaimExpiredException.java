/*
 * Verification failure with a fixed message, raised for an expired claim.
 */
package com.teltatec.did.sdk.exception;

public class ClaimExpiredException extends ClaimVerificationException {
    public ClaimExpiredException() {
        super("Claim is expired");
    }
}
