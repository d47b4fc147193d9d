/*
 * Links a provider id to a map of that provider's messages. DetailedTransactionStatus holds a list
 * of these, and they are compared by value.
 */
package com.teltatec.did.sdk.types;

import java.util.Map;
import java.util.Objects;

public class ProviderMessages {
    private String providerId;
    /**
     * Stored by reference as given. It may be null, which equals and hashCode both accept.
     */
    private Map<String, String> messages;

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getProviderId() {
        return providerId;
    }

    public Map<String, String> getMessages() {
        return messages;
    }

    public void setMessages(Map<String, String> messages) {
        this.messages = messages;
    }

    /* equals/hashCode/toString section */

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        // The instanceof check lets an instance of a subclass compare equal, and a null argument
        // returns false.
        if (!(o instanceof ProviderMessages))
            return false;
        ProviderMessages that = (ProviderMessages) o;
        return Objects.equals(providerId, that.providerId) &&
                Objects.equals(messages, that.messages);
    }

    @Override
    public int hashCode() {
        return Objects.hash(providerId, messages);
    }

    @Override
    public String toString() {
        return "ProviderMessages{" +
                "providerId='" + providerId + '\'' +
                ", messages=" + messages +
                '}';
    }
}
