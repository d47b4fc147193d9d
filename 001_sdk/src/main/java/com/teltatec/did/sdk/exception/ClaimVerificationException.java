/*
 * Base of the claim verification failures. It either wraps a cause under a message that
 * generateMessage builds from this class's name, or it carries a subclass's own message.
 */
package com.teltatec.did.sdk.exception;

public class ClaimVerificationException extends DidException {

    private static final String MESSAGE = generateMessage(ClaimVerificationException.class.getSimpleName());

    public ClaimVerificationException(Throwable cause) {
        super(MESSAGE, cause);
    }

    public ClaimVerificationException(String message) {
        super(message);
    }
}
