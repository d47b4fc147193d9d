package com.teltatec.did.sdk.exception;

/**
 * Checked: data read from a message or payload does not have the expected form.
 */
public class DataFormatException extends Exception {

    /**
     * Checked, unlike the unchecked DidException, so every caller must deal with a malformed
     * payload.
     */
    public DataFormatException(String message) {
        super(message);
    }

    /**
     * Keeps the cause so the underlying parse or crypto error stays in the stack trace.
     */
    public DataFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
