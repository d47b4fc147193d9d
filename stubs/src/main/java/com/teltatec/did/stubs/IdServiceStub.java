package com.teltatec.did.stubs;

import com.teltatec.did.sdk.auth.AuthTokenConsumer;
import com.teltatec.did.sdk.json.JsonUtil;
import com.teltatec.did.sdk.types.ApiErrorResponse;
import com.teltatec.did.sdk.types.ClaimRegistration;
import com.teltatec.did.sdk.types.ExpirationSignature;
import com.teltatec.did.sdk.types.TopLevelErrorCode;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Types;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwx.JsonWebStructure;

/**
 * Stand-in for the remote routing and registration service, which can't be reached from here: a
 * small in-memory HTTP server on localhost that answers every call of IdRoutingServiceApi and
 * IdRegistrationServiceApi, and nothing else. All it keeps is lost when it stops.
 *
 * <p>Start it with {@code mvn -B -q -f stubs exec:java -Dexec.args=8080} (the port) and hand
 * {@code http://localhost:8080/} to ApplicationInstanceCreator.withPingApiBaseUrl and
 * DistributedIdClient.Builder.withBaseUrl.
 */
public class IdServiceStub {
    private static final String PREFIX = "/distributedid/";
    private static final Set<String> LITERAL_SEGMENTS = Set.of("jwks", "expiries");
    /**
     * Small, so that a mailbox of a few mails is already read in several pages.
     */
    private static final int PAGE_SIZE = 2;
    private static final int PARTITIONS = 16;

    private static final JsonAdapter<Map<String, Object>> MAP_ADAPTER =
            JsonUtil.simple().adapter(Types.newParameterizedType(Map.class, String.class, Object.class));
    private static final JsonAdapter<ClaimRegistration> REGISTRATION_ADAPTER = JsonUtil.simple().adapter(ClaimRegistration.class);
    private static final JsonAdapter<ExpirationSignature> EXPIRATION_ADAPTER = JsonUtil.simple().adapter(ExpirationSignature.class);
    private static final JsonAdapter<ApiErrorResponse> ERROR_ADAPTER = JsonUtil.simple().adapter(ApiErrorResponse.class);

    private final HttpServer server;
    private final Map<UUID, Map<String, Object>> instances = new ConcurrentHashMap<>();
    private final Map<UUID, JsonWebKeySet> instanceKeys = new ConcurrentHashMap<>();
    // Each mailbox is ordered by a sequence number, which the next-page links point after.
    private final Map<UUID, NavigableMap<Long, Map<String, Object>>> mailboxes = new ConcurrentHashMap<>();
    private final AtomicLong mailSequence = new AtomicLong();
    private final Map<UUID, Map<String, Object>> requests = new ConcurrentHashMap<>();
    private final Map<String, ClaimRegistration> registrations = new ConcurrentHashMap<>();
    private final AuthTokenConsumer authTokenConsumer = new AuthTokenConsumer(instanceKeys::get);

    /**
     * @param port the port on the loopback address; 0 takes a free one
     */
    public IdServiceStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        IdServiceStub stub = new IdServiceStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        stub.start();
        System.out.println("Service stand-in listening at " + stub.getBaseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            int start = path.indexOf(PREFIX);
            if (start < 0) {
                throw new StubException(404, TopLevelErrorCode.NOT_FOUND, "Unknown path " + path);
            }
            String[] segments = path.substring(start + PREFIX.length()).split("/");
            StringBuilder route = new StringBuilder(exchange.getRequestMethod()).append(' ').append(segments[0]);
            for (int i = 1; i < segments.length; i++) {
                route.append(LITERAL_SEGMENTS.contains(segments[i]) ? "/" + segments[i] : "/*");
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            route(exchange, route.toString(), segments, body);
        } catch (StubException e) {
            send(exchange, e.status, ERROR_ADAPTER.toJson(new ApiErrorResponse(e.code, e.getMessage())));
        } catch (Exception e) {
            send(exchange, 400, ERROR_ADAPTER.toJson(new ApiErrorResponse(TopLevelErrorCode.INVALID_DATA, String.valueOf(e))));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String route, String[] segments, String body) throws Exception {
        switch (route) {
            case "POST applicationInstances":
                send(exchange, 201, MAP_ADAPTER.toJson(storeInstance(UUID.randomUUID(), body, Instant.now().toString())));
                break;
            case "PUT applicationInstances/*": {
                UUID id = UUID.fromString(segments[1]);
                Map<String, Object> instance = found(instances.get(id), "Application instance " + id);
                if (!id.equals(caller(exchange))) {
                    throw new StubException(403, TopLevelErrorCode.ACCESS_FAILED, "Only the instance itself may update it");
                }
                send(exchange, 200, MAP_ADAPTER.toJson(storeInstance(id, body, (String) instance.get("createdAt"))));
                break;
            }
            case "GET applicationInstances/*/jwks": {
                caller(exchange);
                UUID id = UUID.fromString(segments[1]);
                send(exchange, 200, found(instanceKeys.get(id), "Application instance " + id).toJson(JsonWebKey.OutputControlLevel.PUBLIC_ONLY));
                break;
            }
            case "POST mails":
                sendMail(exchange, body);
                break;
            case "GET mails":
                send(exchange, 200, MAP_ADAPTER.toJson(mailPage(mailboxes.get(caller(exchange)), exchange.getRequestURI().getQuery())));
                break;
            case "GET mails/*": {
                Map<String, Object> mail = mailboxes.get(caller(exchange)).values().stream()
                        .filter(each -> segments[1].equals(each.get("id")))
                        .findFirst()
                        .orElse(null);
                send(exchange, 200, MAP_ADAPTER.toJson(found(mail, "Mail " + segments[1])));
                break;
            }
            case "DELETE mails/*":
                if (!mailboxes.get(caller(exchange)).values().removeIf(mail -> segments[1].equals(mail.get("id")))) {
                    throw new StubException(404, TopLevelErrorCode.NOT_FOUND, "Mail " + segments[1] + " not found");
                }
                send(exchange, 204, null);
                break;
            case "POST requests": {
                Map<String, Object> request = MAP_ADAPTER.fromJson(body);
                UUID id = UUID.randomUUID();
                request.put("id", id.toString());
                request.put("createdAt", Instant.now().toString());
                request.put("applicationInstance", Map.of("id", caller(exchange).toString()));
                requests.put(id, request);
                send(exchange, 201, MAP_ADAPTER.toJson(request));
                break;
            }
            case "GET requests/*":
                caller(exchange);
                send(exchange, 200, MAP_ADAPTER.toJson(found(requests.get(UUID.fromString(segments[1])), "Request " + segments[1])));
                break;
            case "DELETE requests/*":
                caller(exchange);
                found(requests.remove(UUID.fromString(segments[1])), "Request " + segments[1]);
                send(exchange, 204, null);
                break;
            case "POST claims": {
                ClaimRegistration registration = REGISTRATION_ADAPTER.fromJson(body);
                registration.setTransactionId(UUID.randomUUID());
                registration.setPartitionId(Integer.toString(Math.floorMod(registration.getHash().hashCode(), PARTITIONS)));
                registrations.put(registration.getPartitionId() + "/" + registration.getHash(), registration);
                send(exchange, 201, REGISTRATION_ADAPTER.toJson(registration));
                break;
            }
            case "GET claims/*/*":
                send(exchange, 200, REGISTRATION_ADAPTER.toJson(findRegistration(segments)));
                break;
            case "POST claims/*/*/expiries": {
                ClaimRegistration registration = findRegistration(segments);
                List<ExpirationSignature> expiries = registration.getIdExpiries() == null
                        ? new ArrayList<>() : new ArrayList<>(registration.getIdExpiries());
                expiries.add(EXPIRATION_ADAPTER.fromJson(body));
                registration.setIdExpiries(expiries);
                send(exchange, 200, REGISTRATION_ADAPTER.toJson(registration));
                break;
            }
            default:
                throw new StubException(404, TopLevelErrorCode.NOT_FOUND, "Unknown call " + route);
        }
    }

    /**
     * Keeps the instance with its id and timestamps, and its key set for checking its tokens.
     */
    private Map<String, Object> storeInstance(UUID id, String body, String createdAt) throws Exception {
        Map<String, Object> instance = MAP_ADAPTER.fromJson(body);
        JsonWebKeySet jwks = new JsonWebKeySet(MAP_ADAPTER.toJson((Map<String, Object>) instance.get("jwks")));
        instance.put("jwks", MAP_ADAPTER.fromJson(jwks.toJson(JsonWebKey.OutputControlLevel.PUBLIC_ONLY)));
        instance.put("id", id.toString());
        instance.put("createdAt", createdAt);
        instance.put("updatedAt", Instant.now().toString());
        instances.put(id, instance);
        instanceKeys.put(id, jwks);
        mailboxes.putIfAbsent(id, new ConcurrentSkipListMap<>());
        return instance;
    }

    /**
     * The body is the compact JWE; its aud header names the recipient's mailbox.
     */
    private void sendMail(HttpExchange exchange, String body) throws Exception {
        caller(exchange);
        UUID recipient = UUID.fromString(JsonWebStructure.fromCompactSerialization(body).getHeader("aud"));
        NavigableMap<Long, Map<String, Object>> mailbox = found(mailboxes.get(recipient), "Application instance " + recipient);
        Map<String, Object> mail = Map.of("id", UUID.randomUUID().toString(), "content", body);
        mailbox.put(mailSequence.incrementAndGet(), mail);
        send(exchange, 201, MAP_ADAPTER.toJson(mail));
    }

    /**
     * A page of the mails after the sequence number in the query, so that the next link still
     * holds when earlier mails are deleted.
     */
    private Map<String, Object> mailPage(NavigableMap<Long, Map<String, Object>> mailbox, String query) {
        long after = query != null && query.startsWith("after=") ? Long.parseLong(query.substring("after=".length())) : 0;
        List<Map.Entry<Long, Map<String, Object>>> page = mailbox.tailMap(after, false).entrySet().stream()
                .limit(PAGE_SIZE + 1)
                .collect(Collectors.toList());
        Map<String, Object> links = new HashMap<>();
        if (page.size() > PAGE_SIZE) {
            links.put("next", Map.of("href", "distributedid/mails?after=" + page.get(PAGE_SIZE - 1).getKey()));
        }
        List<Map<String, Object>> items = page.stream().limit(PAGE_SIZE).map(Map.Entry::getValue).collect(Collectors.toList());
        return Map.of("_embedded", Map.of("items", items), "_links", links);
    }

    private ClaimRegistration findRegistration(String[] segments) {
        return found(registrations.get(segments[1] + "/" + segments[2]), "Claim registration " + segments[2]);
    }

    /**
     * The calling instance, from its bearer token, checked with that instance's keys.
     */
    private UUID caller(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            throw new StubException(401, TopLevelErrorCode.ACCESS_FAILED, "Missing bearer token");
        }
        try {
            return authTokenConsumer.getIssuerId(authorization.substring("Bearer ".length()));
        } catch (RuntimeException e) {
            throw new StubException(401, TopLevelErrorCode.ACCESS_FAILED, "Invalid bearer token");
        }
    }

    private static <T> T found(T value, String what) {
        if (value == null) {
            throw new StubException(404, TopLevelErrorCode.NOT_FOUND, what + " not found");
        }
        return value;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static class StubException extends RuntimeException {
        private final int status;
        private final TopLevelErrorCode code;

        StubException(int status, TopLevelErrorCode code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }
}
