/*
 * Signals failed authentication, either with a fixed default message or by wrapping a cause.
 */
package com.teltatec.did.sdk.exception;

public class AuthenticationException extends DidException {

    private static final String DEFAULT_MESSAGE = "Authentication failed";

    public AuthenticationException() {
        super(DEFAULT_MESSAGE);
    }

    public AuthenticationException(Throwable cause) {
        super(cause);
    }
}
