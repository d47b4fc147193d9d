/*
 * Verification failure for a mismatched expiration signature. Its message is built once by
 * generateMessage from the class's simple name.
 */
package com.teltatec.did.sdk.exception;

public class ClaimExpirationSignatureMismatchException extends ClaimVerificationException {

    private static final String MESSAGE = generateMessage(ClaimExpirationSignatureMismatchException.class.getSimpleName());

    public ClaimExpirationSignatureMismatchException() {
        super(MESSAGE);
    }
}
