package com.teltatec.did.sdk.share;

/** The top level claim values used to serialize a {@link com.teltatec.did.sdk.types.Share}. */
public class MessageValue {
    /** The value of the message version. */
    public static final String VERSION = "2.0";

    /** The message type that is used when sending a share. */
    public static final String SHARE = "share";


    /** The message type that is used when sending a share request. */
    public static final String REQUEST_SHARE = "request_share";

    /**
     * Holder of constant values only; the private constructor stops instances.
     */
    private MessageValue() {
        // All static
    }

    /** The message type that is used when sending a claim. */
    public static final String CLAIM = "claim";

    /** The message type that is used when expiring a claim. */
    public static final String EXPIRE_CLAIM = "expire_claim";
}
