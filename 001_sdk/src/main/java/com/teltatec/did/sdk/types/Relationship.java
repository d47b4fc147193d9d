/*
 * Wraps a single id so that a related object is referenced rather than embedded. Two references
 * are equal exactly when they have the same runtime class and equal ids.
 */
package com.teltatec.did.sdk.types;

import java.util.Objects;

/**
 * A reference to a related object by its id.
 */
public class Relationship<T> {
    private T id;

    public Relationship(T id) {
        this.id = id;
    }

    public T getId() {
        return id;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Relationship<?> that = (Relationship<?>) o;
        // Objects.equals counts two null ids as equal, and hashCode gives a null id the hash 0, so
        // equals and hashCode agree.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "Relationship{" +
                "id=" + id +
                '}';
    }
}
