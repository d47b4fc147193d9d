package com.teltatec.did.sdk.types;

import java.util.List;

/**
 * The items embedded in a collection response.
 */
public class Embedded<T> {
    private List<T> items;

    /**
     * Null if the body had no items key.
     */
    public List<T> getItems() {
        return items;
    }
}
