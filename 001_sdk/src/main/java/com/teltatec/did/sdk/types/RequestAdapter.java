/*
 * Moshi adapter that turns a Request into one flat JSON object and back. Writing puts id,
 * applicationInstance, registeredApp, createdAt and expiresAt first, each through the adapter
 * Moshi supplies for its type. It then merges the free-form details map into the same object.
 * Reading reverses this: known names go to their setters, and every other key goes into details.
 * The _links and _embedded members are read but never written.
 */
package com.teltatec.did.sdk.types;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.ToJson;

import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class RequestAdapter {
    private static final String ID = "id";
    private static final String APPLICATION_INSTANCE = "applicationInstance";
    private static final String REGISTERED_APP = "registeredApp";
    private static final String CREATED_AT = "createdAt";
    private static final String EXPIRES_AT = "expiresAt";
    private static final String LINKS = "_links";
    private static final String EMBEDDED = "_embedded";

    /**
     * Names that a details key may not use when writing, so a detail can't take the name of a
     * fixed field or of _links or _embedded.
     */
    private static final Set<String> RESERVED_KEYS = new HashSet<>(
            Arrays.asList(ID, APPLICATION_INSTANCE, REGISTERED_APP, CREATED_AT, EXPIRES_AT, LINKS, EMBEDDED));

    @ToJson
    public void toJson(
                       final JsonWriter writer,
                       final Request request,
                       final JsonAdapter<UUID> uuidAdapter,
                       final JsonAdapter<Instant> instantAdapter,
                       final JsonAdapter<Object> objectAdapter,
                       final JsonAdapter<Relationship<UUID>> relationshipAdapter,
                       final JsonAdapter<String> stringAdapter)
            throws IOException {
        // A null request writes nothing and returns.
        if (request == null) {
            return;
        }
        writer.beginObject();
        writer.name(ID);
        uuidAdapter.toJson(writer, request.getId());
        writer.name(APPLICATION_INSTANCE);
        relationshipAdapter.toJson(writer, request.getApplicationInstance());
        writer.name(REGISTERED_APP);
        stringAdapter.toJson(writer, request.getRegisteredApp());
        writer.name(CREATED_AT);
        instantAdapter.toJson(writer, request.getCreatedAt());
        writer.name(EXPIRES_AT);
        instantAdapter.toJson(writer, request.getExpiresAt());

        // Details are written after the fixed fields, in the map's own iteration order. A null map
        // adds no members.
        if (request.getDetails() != null) {
            for (final Map.Entry<String, Object> entry : request.getDetails().entrySet()) {
                writer.name(entry.getKey());

                // A details key such as "expiresAt" throws IllegalArgumentException with the
                // message "Reserved key: 'expiresAt'". The check happens after the name has been
                // written.
                if (RESERVED_KEYS.contains(entry.getKey())) {
                    throw new IllegalArgumentException("Reserved key: '" + entry.getKey() + "'");
                }

                objectAdapter.toJson(writer, entry.getValue());
            }
        }
        writer.endObject();
    }

    @FromJson
    public Request fromJson(
                            final JsonReader reader,
                            final JsonAdapter<UUID> uuidAdapter,
                            final JsonAdapter<Instant> instantAdapter,
                            final JsonAdapter<Object> objectAdapter,
                            final JsonAdapter<Relationship<UUID>> relationshipAdapter,
                            final JsonAdapter<Map<String, Link>> linkMapAdapter,
                            final JsonAdapter<Embedded<Request>> embeddedAdapter,
                            final JsonAdapter<String> stringAdapter)
            throws IOException {
        // A LinkedHashMap keeps the unknown keys in the order they appear in the JSON.
        final Map<String, Object> details = new LinkedHashMap<>();
        final Request request = new Request();
        reader.beginObject();

        while (reader.hasNext()) {
            final String name = reader.nextName();
            switch (name) {
                case ID:
                    request.setId(uuidAdapter.fromJson(reader));
                    break;
                case APPLICATION_INSTANCE:
                    request.setApplicationInstance(relationshipAdapter.fromJson(reader));
                    break;
                case REGISTERED_APP:
                    request.setRegisteredApp(stringAdapter.fromJson(reader));
                    break;
                case CREATED_AT:
                    request.setCreatedAt(instantAdapter.fromJson(reader));
                    break;
                case EXPIRES_AT:
                    request.setExpiresAt(instantAdapter.fromJson(reader));
                    break;
                case LINKS:
                    request.setLinks(linkMapAdapter.fromJson(reader));
                    break;
                case EMBEDDED:
                    request.setEmbedded(embeddedAdapter.fromJson(reader));
                    break;
                default:
                    // An unknown name such as "color": "red" is decoded generically by
                    // objectAdapter and kept in details rather than dropped.
                    details.put(name, objectAdapter.fromJson(reader));
                    break;
            }
        }

        // details is set even when no extra keys were found, so it is an empty map in that case,
        // not null.
        request.setDetails(details);
        // endObject consumes the closing brace once hasNext reports that no names remain.
        reader.endObject();

        return request;
    }
}
