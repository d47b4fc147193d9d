package com.teltatec.did.sdk.exception;

import java.util.ResourceBundle;

/**
 * Unchecked base of the SDK exceptions. Fixed messages are read from the bundle
 * com/teltatec/did/sdk/exception/messages.properties, keyed by the exception's simple class name.
 */
public class DidException extends RuntimeException {

    /**
     * Loaded once when the class is initialized; a missing bundle makes this class and every
     * subclass fail to initialize.
     */
    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("com.teltatec.did.sdk.exception.messages");

    public DidException(String message) {
        super(message);
    }

    public DidException(String message, Throwable cause) {
        super(message, cause);
    }

    public DidException(Throwable cause) {
        super(cause);
    }

    /**
     * Some messages are format strings whose values the caller fills in with String.format.
     */
    protected static String generateMessage(String key) {
        // Throws MissingResourceException for an unknown key, so renaming a subclass means
        // renaming its key in the bundle.
        return MESSAGES.getString(key);
    }
}
