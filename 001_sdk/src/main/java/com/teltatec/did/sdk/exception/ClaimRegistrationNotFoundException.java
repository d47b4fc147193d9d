/*
 * Verification failure that names the claim id whose registration is missing. A null id prints as
 * "null".
 */
package com.teltatec.did.sdk.exception;

import java.util.UUID;

public class ClaimRegistrationNotFoundException extends ClaimVerificationException {
    public ClaimRegistrationNotFoundException(UUID claimId) {
        super(String.format("Registration not found for claim %s", claimId));
    }
}
