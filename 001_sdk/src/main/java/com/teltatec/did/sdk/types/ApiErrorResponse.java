/*
 * Holds the error code and text a service sends back for a failed call. The constructor is the
 * only place the fields are set, and no setter changes them afterwards; toString prints both for
 * logging.
 */
package com.teltatec.did.sdk.types;

/**
 * The error body a service answers a failed call with.
 */
public class ApiErrorResponse {
    private TopLevelErrorCode code;
    private String message;

    public ApiErrorResponse(TopLevelErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public TopLevelErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ApiErrorResponse{" +
                "code=" + code +
                ", message='" + message + '\'' +
                '}';
    }
}
