/*
 * Verification failure with a fixed message: the claim and its registration are not associated.
 */
package com.teltatec.did.sdk.exception;

public class ClaimRegistrationMismatchException extends ClaimVerificationException {
    public ClaimRegistrationMismatchException() {
        super("Claim and claim registration are not associated");
    }
}
