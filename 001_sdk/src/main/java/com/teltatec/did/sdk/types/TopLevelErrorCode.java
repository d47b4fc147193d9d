package com.teltatec.did.sdk.types;

/**
 * Broad error categories, ranging from invalid data and failed requests to rate limiting and
 * unexpected errors.
 */
public enum TopLevelErrorCode {
    INVALID_DATA,
    REQUEST_FAILED,
    INVALID_REQUEST,
    NOT_FOUND,
    ACCESS_FAILED,
    REQUEST_LIMITED,
    UNEXPECTED_ERROR
}
