package com.teltatec.did.sdk.share;

/** The top level claim names used to serialize a {@link com.teltatec.did.sdk.types.Share}. */
public class MessageClaim {
    /** The claim field for the message type. */
    public static final String TYPE = "type";

    /** The claim field for the message version. */
    public static final String VERSION = "version";


    /** The claim field for the known message data fields. */
    public static final String DATA = "data";

    /** The claim field for the dictionary of compressed values. */
    public static final String DICTIONARY = "dictionary";


    /** the claim field for the unique token. */
    public static final String UNIQUE_TOKEN = "unique_token";

    /** The name of the claim that holds a Base64Url encoded payload. */
    public static final String PAYLOAD = "payload";

    /**
     * Holder of claim names only; the private constructor stops instances.
     */
    private MessageClaim() {
        // All static
    }
}
