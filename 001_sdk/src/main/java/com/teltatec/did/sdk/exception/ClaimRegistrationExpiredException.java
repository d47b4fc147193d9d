/*
 * Verification failure for an expired claim registration. Its message is built once by
 * generateMessage from the class's simple name.
 */
package com.teltatec.did.sdk.exception;

public class ClaimRegistrationExpiredException extends ClaimVerificationException {

    private static final String MESSAGE = generateMessage(ClaimRegistrationExpiredException.class.getSimpleName());

    public ClaimRegistrationExpiredException() {
        super(MESSAGE);
    }
}
