/*
 * Reports a message of unrecognised type. The type string is formatted into a template that
 * generateMessage builds from the class name.
 */
package com.teltatec.did.sdk.exception;

public class UnknownTypeMessageProcessingError extends DidException {

    private static final String MESSAGE_FORMAT = generateMessage(UnknownTypeMessageProcessingError.class.getSimpleName());

    public UnknownTypeMessageProcessingError(String type) {
        super(String.format(MESSAGE_FORMAT, type));
    }
}
