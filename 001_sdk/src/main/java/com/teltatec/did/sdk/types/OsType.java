package com.teltatec.did.sdk.types;

/**
 * Kinds of client platform, given in validation requests next to the push settings.
 */
public enum OsType {
    IOS,
    ANDROID,
    WEB,
    V2_SERVICE
}
