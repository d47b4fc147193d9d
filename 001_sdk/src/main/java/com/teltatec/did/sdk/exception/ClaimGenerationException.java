/*
 * Reports a failed claim generation, either by wrapping a cause under a fixed default message or
 * by carrying a caller's message.
 */
package com.teltatec.did.sdk.exception;

public class ClaimGenerationException extends DidException {

    private static final String DEFAULT_MESSAGE = "Claim generation failed";

    public ClaimGenerationException(Throwable cause) {
        super(DEFAULT_MESSAGE, cause);
    }

    public ClaimGenerationException(String message) {
        super(message);
    }
}
