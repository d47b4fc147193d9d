/*
 * Verification failure with a fixed message, raised when a claim registration's signature does not
 * match.
 */
package com.teltatec.did.sdk.exception;

public class ClaimRegistrationSignatureMismatchException extends ClaimVerificationException {
    public ClaimRegistrationSignatureMismatchException() {
        super("ClaimRegistration signature does not match");
    }
}
