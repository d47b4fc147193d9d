/*
 * Mutable model of a request held by the routing service, with getters and setters that do no
 * checks. JsonTest writes one with JsonUtil.simple() and expects the entries of details to appear
 * as top-level JSON keys. It also expects the written request to read back into an equal object,
 * and expects writing to fail when a details key is a reserved field name such as id.
 */
package com.teltatec.did.sdk.types;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * A request kept by the routing service. Read and written only through {@link RequestAdapter},
 * which flattens details into the top-level object.
 */
public class Request {
    private UUID id;
    private Relationship<UUID> applicationInstance;
    private String registeredApp;
    private Instant createdAt;
    private Instant expiresAt;
    /**
     * Free-form extra fields, flattened into the top-level object when written. Their keys must
     * not clash with the top-level field names, as JsonTest shows for id.
     */
    private Map<String, Object> details;
    /**
     * links and embedded have setters but no getters here, yet both still count in equals and
     * hashCode.
     */
    private Map<String, Link> links;
    private Embedded<Request> embedded;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public Relationship<UUID> getApplicationInstance() {
        return applicationInstance;
    }

    public void setApplicationInstance(Relationship<UUID> applicationInstance) {
        this.applicationInstance = applicationInstance;
    }

    public String getRegisteredApp() {
        return registeredApp;
    }

    public void setRegisteredApp(String registeredApp) {
        this.registeredApp = registeredApp;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Instant createdAt) {
        this.createdAt = createdAt;
    }

    public Instant getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(Instant expiresAt) {
        this.expiresAt = expiresAt;
    }

    public Map<String, Object> getDetails() {
        return details;
    }

    public void setDetails(Map<String, Object> details) {
        this.details = details;
    }

    public void setLinks(Map<String, Link> links) {
        this.links = links;
    }

    public void setEmbedded(Embedded<Request> embedded) {
        this.embedded = embedded;
    }

    /* equals/hashCode section */

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Request request = (Request) o;
        // Compares every field, links and embedded included, so a request read back from JSON
        // equals the original only if each field round-trips. Instant equality compares both
        // seconds and nanoseconds.
        return Objects.equals(id, request.id) &&
                Objects.equals(applicationInstance, request.applicationInstance) &&
                Objects.equals(registeredApp, request.registeredApp) &&
                Objects.equals(createdAt, request.createdAt) &&
                Objects.equals(expiresAt, request.expiresAt) &&
                Objects.equals(details, request.details) &&
                Objects.equals(links, request.links) &&
                Objects.equals(embedded, request.embedded);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, applicationInstance, registeredApp, createdAt, expiresAt, details, links, embedded);
    }
}
