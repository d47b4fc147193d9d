/*
 * Checks the messages the exceptions build from the bundle. The issuer and holder mismatch
 * messages name the expected id before the actual one, and the unknown-type message quotes its
 * argument. The fixed messages must not be blank, and the verification message must not depend on
 * its cause.
 */
package com.teltatec.did.sdk.exception;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExceptionMessageTest {

    @Test
    void generatedMessagesAreGivenWithTheirValues() {
        UUID expected = UUID.randomUUID();
        UUID actual = UUID.randomUUID();
        String issuer = new ClaimIssuerMismatchException(expected, actual).getMessage();
        String holder = new ClaimHolderMismatchException(expected, actual).getMessage();

        assertTrue(issuer.indexOf(expected.toString()) < issuer.indexOf(actual.toString()), issuer);
        assertTrue(holder.indexOf(expected.toString()) < holder.indexOf(actual.toString()), holder);
        assertTrue(new UnknownTypeMessageProcessingError("poll").getMessage().contains("'poll'"));
        for (Exception e : List.of(new ClaimExpirationSignatureMismatchException(), new ClaimRegistrationExpiredException(),
                new ClaimSignatureMismatchException(), new ClaimVerificationException(new IllegalStateException()),
                new NullClaimException())) {
            assertFalse(e.getMessage().isBlank(), e.getClass().getSimpleName());
        }
        // Causes of two different types give equal messages, so the text comes from the bundle and
        // not from the cause.
        assertEquals(new ClaimVerificationException(new IllegalStateException()).getMessage(),
                new ClaimVerificationException(new RuntimeException()).getMessage());
    }
}
