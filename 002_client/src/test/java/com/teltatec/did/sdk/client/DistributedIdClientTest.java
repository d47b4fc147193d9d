/*
 * Exercises DistributedIdClient end to end against an IdServiceStub HTTP server on a free local
 * port, started once for the class and stopped after it. Before each test two web instances are
 * registered afresh, a with KEYS_A and b with KEYS_B, so every test starts with new ids and empty
 * mailboxes. Claim registrations and requests left by earlier tests stay on the server. Each
 * client has its own RecordingHandler: processMessages reads the instance's mail and passes each
 * message to that handler, and the tests then check the handler's lists. The helper methods build
 * routing and registration clients that talk to the same server directly, so tests can inspect
 * what the clients left there.
 */
package com.teltatec.did.sdk.client;

import com.teltatec.did.sdk.auth.AuthTokenGenerator;
import com.teltatec.did.sdk.claim.ClaimGenerator;
import com.teltatec.did.sdk.client.service.NotFoundException;
import com.teltatec.did.sdk.client.service.model.ApplicationInstance;
import com.teltatec.did.sdk.client.service.model.Challenge;
import com.teltatec.did.sdk.client.service.model.Mail;
import com.teltatec.did.sdk.exception.ApiException;
import com.teltatec.did.sdk.exception.ClaimGenerationException;
import com.teltatec.did.sdk.exception.ClaimRegistrationExpiredException;
import com.teltatec.did.sdk.exception.ClaimSignatureMismatchException;
import com.teltatec.did.sdk.exception.DataFormatException;
import com.teltatec.did.sdk.exception.DidException;
import com.teltatec.did.sdk.exception.NetworkException;
import com.teltatec.did.sdk.exception.UnknownTypeMessageProcessingError;
import com.teltatec.did.sdk.jose.JwksGenerator;
import com.teltatec.did.sdk.jose.JwksKeyUtil;
import com.teltatec.did.sdk.jose.NestedJwtGenerator;
import com.teltatec.did.sdk.types.Claim;
import com.teltatec.did.sdk.types.ClaimReference;
import com.teltatec.did.sdk.types.ClaimRegistration;
import com.teltatec.did.sdk.types.OsType;
import com.teltatec.did.sdk.types.Request;
import com.teltatec.did.sdk.types.SaltedData;
import com.teltatec.did.sdk.types.Share;
import com.teltatec.did.sdk.types.TopLevelErrorCode;
import com.teltatec.did.stubs.IdServiceStub;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwt.JwtClaims;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DistributedIdClientTest {
    /**
     * Generated once for the class run; every test registers new instances with these same two
     * sets, so only the instance ids differ between tests.
     */
    private static final JsonWebKeySet KEYS_A = new JwksGenerator().generate();
    private static final JsonWebKeySet KEYS_B = new JwksGenerator().generate();
    /**
     * Holds two entries, so a share of only firstName can be told apart from the full claim data.
     */
    private static final Map<String, String> DATA = Map.of("firstName", "Ada", "country", "UK");
    private static final Challenge CHALLENGE = new Challenge("challenge");

    private static IdServiceStub stub;
    private static String baseUrl;

    private ApplicationInstance a;
    private ApplicationInstance b;
    private DistributedIdClient clientA;
    private DistributedIdClient clientB;
    /**
     * Instance fields, so JUnit's default per-method lifecycle gives each test empty handlers.
     */
    private final RecordingHandler handlerA = new RecordingHandler();
    private final RecordingHandler handlerB = new RecordingHandler();

    @BeforeAll
    static void startStub() throws Exception {
        // Port 0 lets the server pick a free port, so the real URL is only known from getBaseUrl
        // after construction.
        stub = new IdServiceStub(0);
        stub.start();
        baseUrl = stub.getBaseUrl();
    }

    @AfterAll
    static void stopStub() {
        stub.stop();
    }

    @BeforeEach
    void registerTwoInstances() {
        // One creator registers both instances; b's second argument becomes its push token, which
        // for a web instance has to be a URL.
        ApplicationInstanceCreator creator = new ApplicationInstanceCreator().withPingApiBaseUrl(baseUrl);
        a = creator.createForWeb(KEYS_A);
        b = creator.createForWeb(KEYS_B, "https://b.example/callback");
        // Each client keeps the instance object it was built with; updatePushToken writes into
        // that same object, as updatesPushTokenOfItsOwnInstanceOnly checks on a.
        clientA = new DistributedIdClient.Builder(a, handlerA).withBaseUrl(baseUrl).build();
        clientB = new DistributedIdClient.Builder(b, handlerB).withBaseUrl(baseUrl).build();
    }

    /**
     * The routing client authenticates as the given instance with a token signed by that
     * instance's key set, and IdServiceStub checks it against the keys stored when the instance
     * was registered.
     */
    private IdRoutingClient routingClient(ApplicationInstance instance) {
        return new IdRoutingClient.Builder(new AuthTokenGenerator(instance.getJwks(), instance.getId()))
                .withPingApiBaseUrl(baseUrl)
                .build();
    }

    private IdRegistrationClient registrationClient() {
        return new IdRegistrationClient.Builder().withPingApiBaseUrl(baseUrl).build();
    }

    /**
     * Wraps the claim in a single share that discloses only firstName, so a receiver sees
     * {firstName=Ada} rather than both DATA entries.
     */
    private List<Share> shareOf(Claim claim) {
        Share share = new Share();
        share.setKeys(List.of("firstName"));
        share.setClaim(claim);
        return List.of(share);
    }

    @Test
    void registersInstancesWithTheirPublicKeysOnly() {
        UUID applicationId = UUID.randomUUID();
        ApplicationInstance android = new ApplicationInstanceCreator().withPingApiBaseUrl(baseUrl)
                .createForAndroid(KEYS_A, "push", applicationId, UUID.randomUUID());

        assertNotNull(a.getId());
        assertNotNull(a.getCreatedAt());
        assertEquals(OsType.WEB, a.getOsType());
        assertEquals("https://b.example/callback", b.getPushToken());
        assertEquals(OsType.ANDROID, android.getOsType());
        assertEquals(applicationId, android.getApplication().getId());
        assertEquals(KEYS_A, android.getJwks());
        // IdServiceStub answers the jwks call with PUBLIC_ONLY output, and d is the JWK parameter
        // that holds a private key, so no published key may contain it; the expected count of 2
        // assumes each JwksGenerator set holds two keys.
        JsonWebKeySet published = routingClient(b).getKeys(a.getId()).orElseThrow();
        assertEquals(2, published.getJsonWebKeys().size());
        assertTrue(published.getJsonWebKeys().stream().noneMatch(key -> key.toJson().contains("\"d\"")));
        // A web instance's push token must be a URL, so "no url" is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> new ApplicationInstanceCreator().withPingApiBaseUrl(baseUrl).createForWeb(KEYS_A, "no url"));
    }

    @Test
    void applicationInstanceJsonKeepsOrDropsPrivateKeys() throws Exception {
        // With private keys the JSON round-trips to an equal instance; without them, the signing
        // key read back has no private part.
        assertEquals(a, ApplicationInstance.fromJson(a.toJson(true)));
        ApplicationInstance published = ApplicationInstance.fromJson(a.toJson(false));
        assertFalse(a.toJson(false).contains("\"d\""));
        assertNull(new JwksKeyUtil().getSigningKey(published.getJwks()).getPrivateKey());
        // Reads the private parameter d of the first key in KEYS_A, so the next assertion can
        // check that toString does not expose it.
        String privateExponent = (String) KEYS_A.getJsonWebKeys().get(0).toParams(JsonWebKey.OutputControlLevel.INCLUDE_PRIVATE).get("d");
        assertFalse(a.toString().contains(privateExponent));
    }

    @Test
    void updatesPushTokenOfItsOwnInstanceOnly() {
        // The assertion reads a itself rather than a copy from the server, which shows that the
        // client changed the instance it was built with.
        clientA.updatePushToken("new-token");

        assertEquals("new-token", a.getPushToken());
        // b's token is valid, but the server accepts an instance update only with that instance's
        // own token and answers 403 ACCESS_FAILED, which the routing client raises as
        // ApiException.
        ApiException e = assertThrows(ApiException.class, () -> routingClient(b).updateApplicationInstance(a));
        assertEquals(TopLevelErrorCode.ACCESS_FAILED, e.getApiErrorResponse().getCode());
    }

    @Test
    void claimIsRegisteredMailedSharedBackAndVerified() {
        // createClaim both registers the claim, which can then be read by partition id and data
        // hash, and mails it to b.
        Claim claim = clientA.createClaim(b.getId(), "your claim", CHALLENGE, DATA);
        assertNotNull(registrationClient().getClaim(claim.getPartitionId(), claim.getDataHash()));

        // b reads its mailbox; the claim arrives through handleClaim with no verification errors.
        clientB.processMessages();
        assertEquals(List.of(claim), handlerB.claims);
        assertEquals(List.of(), handlerB.errors);
        assertEquals(List.of("your claim"), handlerB.messages);

        // b shares back the claim as it received it, limited to firstName, so a's handler gets
        // data without the country entry.
        clientB.shareData(a.getId(), "shared", CHALLENGE, shareOf(handlerB.claims.get(0)));
        clientA.processMessages();
        List<Share> shares = handlerA.shares;
        assertEquals(Map.of("firstName", "Ada"), shares.get(0).getClaim().getData());
        assertEquals(List.of(), handlerA.errors);
        // This check passes when nothing is thrown; the tests for expired and changed claims cover
        // the throwing cases.
        clientA.verifyData(shares);
    }

    @Test
    void referenceClaimMustBelongToTheHolder() {
        Claim ofA = clientA.createClaimForSelf(DATA);
        Claim ofB = clientA.createClaim(b.getId(), "first", CHALLENGE, DATA);

        Claim referencing = clientA.createClaim(b.getId(), "second", CHALLENGE, DATA, ofB);
        assertEquals(ofB.getId().toString(), referencing.getReferenceClaimId().getData());
        // ofA is a's self-claim, not a claim held by b, so using it as the reference of a claim
        // for b fails with ClaimGenerationException.
        assertThrows(ClaimGenerationException.class, () -> clientA.createClaim(b.getId(), "third", CHALLENGE, DATA, ofA));
    }

    @Test
    void claimForSelfIsRegisteredWithoutMail() {
        Claim claim = clientA.createClaimForSelf(DATA);

        // The server gives each registration a random transaction id, so this equality holds only
        // if the claim takes its id from the registration response.
        ClaimRegistration registration = registrationClient().getClaim(claim.getPartitionId(), claim.getDataHash());
        assertEquals(claim.getId(), registration.getTransactionId());
        // A self-claim is only registered, so a's own mailbox stays empty.
        assertEquals(0, routingClient(a).getAllMails().count());
        clientA.verifyData(shareOf(claim));
    }

    @Test
    void shareRequestReachesTheRecipient() {
        clientA.requestShare(b.getId(), "please share", CHALLENGE, List.of("firstName"));

        clientB.processMessages();
        assertEquals(List.of("firstName"), handlerB.requestedKeys);
        assertEquals(List.of(a.getId()), handlerB.senders);
        assertEquals(List.of(CHALLENGE), handlerB.challenges);
    }

    @Test
    void expiredClaimIsReportedAndFailsVerification() {
        Claim claim = clientA.createClaim(b.getId(), "your claim", CHALLENGE, DATA);
        ClaimReference reference = claim.getClaimReferenceForExpiry();
        // The server's expiries call checks no caller, so this refusal of b, which did not issue
        // the claim, comes from the client; the count of one below confirms nothing was stored for
        // it.
        assertThrows(IllegalArgumentException.class, () -> clientB.expireClaim(reference, "expired", CHALLENGE));

        clientA.expireClaim(reference, "expired", CHALLENGE);

        assertEquals(1, registrationClient().getClaim(claim.getPartitionId(), claim.getDataHash()).getIdExpiries().size());
        clientB.processMessages();
        assertEquals(List.of(reference), handlerB.expiredClaims);
        // Once the registration carries an expiry, verifying any share of the claim fails with
        // ClaimRegistrationExpiredException.
        assertThrows(ClaimRegistrationExpiredException.class, () -> clientB.verifyData(shareOf(claim)));
    }

    @Test
    void changedOrUnregisteredClaimFailsVerification() {
        Claim claim = clientA.createClaim(b.getId(), "your claim", CHALLENGE, DATA);
        // The copy keeps every salt but replaces each value with "changed", so the recomputed
        // hashes no longer match what was signed.
        Claim changed = claim.copy();
        changed.setClaimData(claim.getClaimData().entrySet().stream().collect(Collectors.toMap(
                Map.Entry::getKey, entry -> new SaltedData("changed", entry.getValue().getSalt()))));
        // Made by ClaimGenerator alone, so the claim is signed but never registered; with the
        // registered claim's partition id, the lookup key of partition plus hash matches no
        // registration and the server's 404 becomes NotFoundException.
        Claim unregistered = new ClaimGenerator().create(a.getId(), b.getId(), DATA, new JwksKeyUtil().getSigningKey(KEYS_A));
        unregistered.setPartitionId(claim.getPartitionId());

        assertThrows(ClaimSignatureMismatchException.class, () -> clientB.verifyData(shareOf(changed)));
        assertThrows(NotFoundException.class, () -> clientB.verifyData(shareOf(unregistered)));
    }

    @Test
    void everyMailReachesTheHandlerAcrossPagesAndIsDeleted() throws Exception {
        // Six mails in total, three valid share requests followed by three that cannot be
        // processed; with the server's page size of 2 they span three pages.
        for (int i = 0; i < 3; i++) {
            clientA.requestShare(b.getId(), "request " + i, CHALLENGE, List.of("firstName"));
        }
        IdRoutingClient routingA = routingClient(a);
        // Both of these are well-formed nested JWTs from a to b: one has an unknown type and
        // version, the other a known type whose payload is just {}.
        routingA.sendMail(b.getId(), nestedJwt("poll", "2.0"));
        routingA.sendMail(b.getId(), nestedJwt("claim", "1.0"));
        JwtClaims claims = new JwtClaims();
        // The third mail carries no claims and is encrypted for KEYS_A instead of b's keys.
        routingA.sendMail(b.getId(), new NestedJwtGenerator().createNestedJwt(claims, a.getId(), KEYS_A, b.getId(), KEYS_A));

        // Failures go to handleException in mail order without stopping the run, and every mail,
        // failed or not, is deleted, as the final count of zero shows.
        clientB.processMessages();

        assertEquals(List.of("request 0", "request 1", "request 2"), handlerB.messages);
        assertEquals(3, handlerB.exceptions.size());
        // The unknown type fails directly, while the other two failures wrap a
        // DataFormatException.
        assertInstanceOf(UnknownTypeMessageProcessingError.class, handlerB.exceptions.get(0));
        assertInstanceOf(DataFormatException.class, handlerB.exceptions.get(1).getCause());
        assertInstanceOf(DataFormatException.class, handlerB.exceptions.get(2).getCause());
        assertEquals(0, routingClient(b).getAllMails().count());
    }

    /**
     * Signs as a and encrypts for b with b's keys, so only the chosen type, version and the {}
     * payload decide how b handles the message.
     */
    private String nestedJwt(String type, String version) throws Exception {
        JwtClaims claims = new JwtClaims();
        claims.setStringClaim("type", type);
        claims.setStringClaim("version", version);
        claims.setStringClaim("payload", "{}");
        return new NestedJwtGenerator().createNestedJwt(claims, a.getId(), KEYS_A, b.getId(), KEYS_B);
    }

    @Test
    void givenHandlerIsUsedAndMissingHandlerIsRefused() {
        // Built without a handler, so processMessages() must be given one; the overload that takes
        // a handler works.
        DistributedIdClient withoutHandler = new DistributedIdClient.Builder(b).withBaseUrl(baseUrl).build();
        clientA.requestShare(b.getId(), "please share", CHALLENGE, List.of("firstName"));

        assertThrows(IllegalStateException.class, withoutHandler::processMessages);
        // The refused call left the mail in place, since it still reaches handlerA here.
        withoutHandler.processMessages(handlerA);
        assertEquals(List.of("please share"), handlerA.messages);
        assertEquals(List.of(), handlerA.exceptions);
    }

    @Test
    void requestsAreCreatedReadAndDeleted() {
        Instant expiresAt = Instant.now().plus(1, ChronoUnit.HOURS);
        // The server stores the request under a new id, adds createdAt and records the caller as
        // its applicationInstance.
        Request created = clientA.createRequest(Map.of("purpose", "age check"), expiresAt);

        assertEquals(a.getId(), created.getApplicationInstance().getId());
        // Exact equality means expiresAt comes back from JSON without losing precision.
        assertEquals(expiresAt, created.getExpiresAt());
        assertNotNull(created.getCreatedAt());
        // Any registered instance may read a request, so b reads a's request here.
        assertEquals(created, clientB.getRequest(created.getId()));
        assertEquals(Map.of("purpose", "age check"), created.getDetails());
        clientA.deleteRequest(created.getId());
        assertThrows(NotFoundException.class, () -> clientA.getRequest(created.getId()));
    }

    @Test
    void mailsAreReadAcrossPagesAndDeleted() {
        for (int i = 0; i < 3; i++) {
            clientA.requestShare(b.getId(), "request " + i, CHALLENGE, List.of("firstName"));
        }
        IdRoutingClient routingB = routingClient(b);

        // There are three mails and the page size is 2, so getAllMails has to follow the next link
        // to collect the third.
        List<Mail> mails = routingB.getAllMails().collect(Collectors.toList());
        assertEquals(3, mails.size());
        assertEquals(mails.get(1).getContent(), routingB.getMail(mails.get(1).getId()).getContent());
        routingB.deleteMail(mails.get(1).getId());
        assertThrows(NotFoundException.class, () -> routingB.getMail(mails.get(1).getId()));
        // The server looks up mail ids only in the caller's mailbox, so a cannot read b's mail and
        // gets NotFoundException.
        assertThrows(NotFoundException.class, () -> routingClient(a).getMail(mails.get(0).getId()));
        assertEquals(2, routingB.getAllMails().count());
    }

    @Test
    void failuresMapToTheirExceptions() throws Exception {
        // A missing key set becomes an empty Optional, while a missing request becomes
        // NotFoundException.
        assertTrue(routingClient(a).getKeys(UUID.randomUUID()).isEmpty());
        assertThrows(NotFoundException.class, () -> clientA.getRequest(UUID.randomUUID()));

        // Never registered: the token is signed with KEYS_A, but the server has no keys under this
        // id and answers 401 ACCESS_FAILED; getAllMails throws on the call itself, before the
        // stream is used.
        ApplicationInstance unknown = new ApplicationInstance();
        unknown.setId(UUID.randomUUID());
        unknown.setJwks(KEYS_A);
        ApiException e = assertThrows(ApiException.class, () -> routingClient(unknown).getAllMails());
        assertEquals(TopLevelErrorCode.ACCESS_FAILED, e.getApiErrorResponse().getCode());

        // The server is created and stopped without being started, so the URL names a port no
        // server answers on, and the failed connection surfaces as NetworkException.
        IdServiceStub stopped = new IdServiceStub(0);
        String stoppedUrl = stopped.getBaseUrl();
        stopped.stop();
        assertThrows(NetworkException.class, () -> new DistributedIdClient.Builder(a).withBaseUrl(stoppedUrl).build()
                .getRequest(UUID.randomUUID()));
    }

    /**
     * Records every callback in arrival order into lists the tests read directly; exceptions holds
     * whole-message failures from handleException, and errors holds verification errors passed
     * along with a message.
     */
    private static class RecordingHandler implements MessageHandler {
        final List<UUID> senders = new ArrayList<>();
        final List<String> messages = new ArrayList<>();
        final List<Challenge> challenges = new ArrayList<>();
        final List<Share> shares = new ArrayList<>();
        final List<String> requestedKeys = new ArrayList<>();
        final List<Claim> claims = new ArrayList<>();
        final List<ClaimReference> expiredClaims = new ArrayList<>();
        final List<DidException> errors = new ArrayList<>();
        final List<DidException> exceptions = new ArrayList<>();

        /**
         * Shared bookkeeping for the four message callbacks; share requests pass an empty error
         * list because they carry no claim to verify.
         */
        private void received(UUID sender, String message, Challenge challenge, List<DidException> errors) {
            senders.add(sender);
            messages.add(message);
            challenges.add(challenge);
            this.errors.addAll(errors);
        }

        @Override
        public void handleShare(UUID senderId, String message, Challenge externalChallenge, List<Share> shares,
                                List<DidException> exceptions) {
            received(senderId, message, externalChallenge, exceptions);
            this.shares.addAll(shares);
        }

        @Override
        public void handleShareRequest(UUID senderId, String message, Challenge challenge, List<String> claimTypes) {
            received(senderId, message, challenge, List.of());
            requestedKeys.addAll(claimTypes);
        }

        @Override
        public void handleClaim(UUID senderId, String message, Challenge challenge, Claim claim,
                                List<DidException> exceptions) {
            received(senderId, message, challenge, exceptions);
            claims.add(claim);
        }

        @Override
        public void handleExpiredClaim(UUID senderId, String message, Challenge challenge, ClaimReference expiredClaim,
                                       List<DidException> exceptions) {
            received(senderId, message, challenge, exceptions);
            expiredClaims.add(expiredClaim);
        }

        @Override
        public void handleException(DidException e) {
            exceptions.add(e);
        }
    }
}
