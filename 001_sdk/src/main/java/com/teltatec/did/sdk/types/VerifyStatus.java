package com.teltatec.did.sdk.types;

/**
 * Verification states. DetailedTransactionStatus holds one of these next to its provider messages.
 */
public enum VerifyStatus {
    REQUESTED,
    IN_PROGRESS,
    PARTIAL,
    SUCCESS,
    APPROVED_MANUALLY,
    APPROVED_NO_REQUEST,
    NOT_REQUIRED,
    FAIL
}
