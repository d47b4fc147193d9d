/*
 * Round-trips SDK types through JSON. A claim and its expiry reference, written with toJson and
 * read with fromJson, must equal the originals. A Request written through the Moshi adapter from
 * JsonUtil.simple() must read back equal, with its details flattened into the top-level object.
 */
package com.teltatec.did.sdk.json;

import com.teltatec.did.sdk.claim.ClaimGenerator;
import com.teltatec.did.sdk.jose.JwksGenerator;
import com.teltatec.did.sdk.jose.JwksKeyUtil;
import com.teltatec.did.sdk.types.Claim;
import com.teltatec.did.sdk.types.ClaimReference;
import com.teltatec.did.sdk.types.Relationship;
import com.teltatec.did.sdk.types.Request;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JsonTest {

    @Test
    void claimAndReferenceReadBackEqual() throws Exception {
        Claim claim = new ClaimGenerator().create(UUID.randomUUID(), UUID.randomUUID(), Map.of("firstName", "Ada"),
                new JwksKeyUtil().getSigningKey(new JwksGenerator().generate()));
        ClaimReference reference = claim.getClaimReferenceForExpiry();

        assertEquals(claim, Claim.fromJson(claim.toJson()));
        assertEquals(reference, ClaimReference.fromJson(reference.toJson()));
    }

    @Test
    void requestDetailsAreFlattenedAndReadBack() throws Exception {
        JsonAdapter<Request> adapter = JsonUtil.simple().adapter(Request.class);
        Request request = new Request();
        request.setId(UUID.randomUUID());
        request.setApplicationInstance(new Relationship<>(UUID.randomUUID()));
        request.setCreatedAt(Instant.now());
        request.setExpiresAt(Instant.now().plusSeconds(60));
        // A LinkedHashMap rather than Map.of, because details is modified after the first write.
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("purpose", "age check");
        request.setDetails(details);

        String json = adapter.toJson(request);

        // The detail is expected as a plain key and value of the request's JSON, not inside a
        // nested details object.
        assertTrue(json.contains("\"purpose\":\"age check\""), json);
        assertEquals(request, adapter.fromJson(json));
        details.put("id", "reserved");
        // Once details holds a key named like the request's own id field, writing fails with a
        // JsonDataException whose cause is an IllegalArgumentException, and the test checks both
        // layers.
        assertInstanceOf(IllegalArgumentException.class, assertThrows(JsonDataException.class, () -> adapter.toJson(request)).getCause());
    }
}
