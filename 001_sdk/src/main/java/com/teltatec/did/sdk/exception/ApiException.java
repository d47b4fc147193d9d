/*
 * Wraps a failed API call by keeping the parsed ApiErrorResponse next to the message. toString
 * appends that response after the usual exception text.
 */
package com.teltatec.did.sdk.exception;

import com.teltatec.did.sdk.types.ApiErrorResponse;

public class ApiException extends DidException {

    private final ApiErrorResponse apiErrorResponse;

    public ApiException(String message, ApiErrorResponse apiErrorResponse) {
        super(message);
        this.apiErrorResponse = apiErrorResponse;
    }

    public ApiErrorResponse getApiErrorResponse() {
        return apiErrorResponse;
    }

    @Override
    public String toString() {
        return super.toString() + ": " + apiErrorResponse;
    }
}
