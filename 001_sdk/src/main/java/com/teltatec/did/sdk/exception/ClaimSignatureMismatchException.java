/*
 * Verification failure for a claim signature that does not match. Its message comes once from
 * generateMessage with the class's simple name.
 */
package com.teltatec.did.sdk.exception;

public class ClaimSignatureMismatchException extends ClaimVerificationException {

    private static final String MESSAGE = generateMessage(ClaimSignatureMismatchException.class.getSimpleName());

    public ClaimSignatureMismatchException() {
        super(MESSAGE);
    }
}
