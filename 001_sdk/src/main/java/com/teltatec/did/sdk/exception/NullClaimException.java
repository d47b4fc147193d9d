/*
 * Raised for a null claim. Its message comes once from generateMessage with the class name.
 */
package com.teltatec.did.sdk.exception;

public class NullClaimException extends DidException {

    private static final String MESSAGE = generateMessage(NullClaimException.class.getSimpleName());

    public NullClaimException() {
        super(MESSAGE);
    }
}
