/*
 * Reports a network failure with a message and its underlying cause.
 */
package com.teltatec.did.sdk.exception;

public class NetworkException extends DidException {

    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
