/*
 * Verification failure that carries the expected and actual holder UUIDs. Both fill the message
 * template that generateMessage builds from the class name. Equality and hashing use only this
 * pair of ids, so two instances with the same pair compare equal.
 */
package com.teltatec.did.sdk.exception;

import java.util.Objects;
import java.util.UUID;

public class ClaimHolderMismatchException extends ClaimVerificationException {
    private static final String MESSAGE = generateMessage(ClaimHolderMismatchException.class.getSimpleName());

    private final UUID expected;
    private final UUID actual;

    public ClaimHolderMismatchException(UUID expected, UUID actual) {
        // The template's placeholders are filled in order: expected first, actual second.
        super(String.format(MESSAGE, expected, actual));
        this.expected = expected;
        this.actual = actual;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ClaimHolderMismatchException that = (ClaimHolderMismatchException) o;
        return Objects.equals(expected, that.expected) &&
                Objects.equals(actual, that.actual);
    }

    @Override
    public int hashCode() {
        return Objects.hash(expected, actual);
    }
}
