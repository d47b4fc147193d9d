/*
 * Exchanges signed, encrypted messages between application instances and issues, verifies and
 * expires claims held in a registration service. Outgoing calls build a typed message, turn it
 * into JSON with Moshi, and put it in the "payload" claim of a JWT that also carries "type" and
 * version "2.0". nestedJwtGenerator seals that JWT with this instance's keys and the recipient's
 * public keys, and idRoutingClient posts it. processMessages fetches every mail, opens it with
 * nestedJwtConsumer and dispatches on "type" to a MessageHandler, then deletes each mail. Key
 * lookups for this instance's own ID use its local key set instead of the routing service.
 */
package com.teltatec.did.sdk.client;

import com.teltatec.did.sdk.auth.AuthTokenGenerator;
import com.teltatec.did.sdk.claim.ClaimGenerator;
import com.teltatec.did.sdk.claim.ClaimVerifier;
import com.teltatec.did.sdk.client.message.ClaimMessage;
import com.teltatec.did.sdk.client.message.ExpireClaimMessage;
import com.teltatec.did.sdk.client.message.RequestShareMessage;
import com.teltatec.did.sdk.client.message.ShareDataMessage;
import com.teltatec.did.sdk.client.service.model.ApplicationInstance;
import com.teltatec.did.sdk.client.service.model.Challenge;
import com.teltatec.did.sdk.exception.ClaimGenerationException;
import com.teltatec.did.sdk.exception.ClaimRegistrationNotFoundException;
import com.teltatec.did.sdk.exception.ClaimVerificationException;
import com.teltatec.did.sdk.exception.DataFormatException;
import com.teltatec.did.sdk.exception.DidException;
import com.teltatec.did.sdk.exception.UnknownTypeMessageProcessingError;
import com.teltatec.did.sdk.jose.JwksKeyUtil;
import com.teltatec.did.sdk.jose.NestedJwtConsumer;
import com.teltatec.did.sdk.jose.NestedJwtGenerator;
import com.teltatec.did.sdk.json.JsonUtil;
import com.teltatec.did.sdk.share.ShareListCompressor;
import com.teltatec.did.sdk.share.ShareListUncompressor;
import com.teltatec.did.sdk.types.Claim;
import com.teltatec.did.sdk.types.ClaimReference;
import com.teltatec.did.sdk.types.ClaimRegistration;
import com.teltatec.did.sdk.types.CompressedShareList;
import com.teltatec.did.sdk.types.ExpirationSignature;
import com.teltatec.did.sdk.types.Request;
import com.teltatec.did.sdk.types.SaltedData;
import com.teltatec.did.sdk.types.Share;
import com.squareup.moshi.JsonAdapter;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.lang.JoseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DistributedIdClient {

	private static final Logger logger = LoggerFactory.getLogger(DistributedIdClient.class);

	/**
	 * One shared adapter per message type; each pairs with a type string that sendMail writes and
	 * processMessages switches on, so the two must stay in step.
	 */
	private static final JsonAdapter<ShareDataMessage> SHARE_DATA_MESSAGE_JSON_ADAPTER = JsonUtil.simple().adapter(ShareDataMessage.class);
	private static final JsonAdapter<RequestShareMessage> REQUEST_SHARE_MESSAGE_JSON_ADAPTER = JsonUtil.simple().adapter(RequestShareMessage.class);
	private static final JsonAdapter<ClaimMessage> CLAIM_MESSAGE_JSON_ADAPTER = JsonUtil.simple().adapter(ClaimMessage.class);
	private static final JsonAdapter<ExpireClaimMessage> EXPIRE_CLAIM_MESSAGE_JSON_ADAPTER = JsonUtil.simple().adapter(ExpireClaimMessage.class);

	/**
	 * Supplies the sender ID and the key set used for signing, decrypting and authenticating.
	 * updatePushToken changes it in place.
	 */
	private final ApplicationInstance applicationInstance;

	private final IdRoutingClient idRoutingClient;
	private final IdRegistrationClient idRegistrationClient;

	private final NestedJwtGenerator nestedJwtGenerator;
	private final NestedJwtConsumer nestedJwtConsumer;

	private final ClaimGenerator claimGenerator;
	private final ClaimVerifier claimVerifier;

	private final ShareListCompressor shareListCompressor = new ShareListCompressor();
	private final ShareListUncompressor shareListUncompressor = new ShareListUncompressor();
	private final JwksKeyUtil jwksKeyUtil = new JwksKeyUtil();

	/**
	 * Null when built with the one-argument Builder; the no-argument processMessages then throws
	 * instead of processing.
	 */
	private MessageHandler messageHandler;

	private DistributedIdClient(ApplicationInstance applicationInstance,
								IdRoutingClient idRoutingClient,
								IdRegistrationClient idRegistrationClient,
								ClaimGenerator claimGenerator,
								ClaimVerifier claimVerifier,
								NestedJwtGenerator nestedJwtGenerator,
								NestedJwtConsumer nestedJwtConsumer,
								MessageHandler messageHandler) {
		this.applicationInstance = applicationInstance;
		this.idRoutingClient = idRoutingClient;
		this.idRegistrationClient = idRegistrationClient;
		this.claimGenerator = claimGenerator;
		this.claimVerifier = claimVerifier;
		this.nestedJwtGenerator = nestedJwtGenerator;
		this.nestedJwtConsumer = nestedJwtConsumer;
		this.messageHandler = messageHandler;
	}

	public void setMessageHandler(MessageHandler messageHandler) {
		this.messageHandler = messageHandler;
	}

	/**
	 * The token is set on the shared instance before the update call, so the local copy keeps the
	 * new value even if the update fails.
	 */
	public void updatePushToken(String pushToken) {
		applicationInstance.setPushToken(pushToken);
		idRoutingClient.updateApplicationInstance(applicationInstance);
	}

	public void shareData(UUID recipientId, String message, Challenge challenge, List<Share> shares) {

		// Shares travel as compressed data plus a dictionary; handleShare rebuilds the list on the
		// receiving side.
		CompressedShareList compressedShareList = shareListCompressor.compress(shares);

		ShareDataMessage shareDataMessage = new ShareDataMessage();
		shareDataMessage.setMessage(message);
		shareDataMessage.setChallenge(challenge);
		shareDataMessage.setData(compressedShareList.getData());
		shareDataMessage.setDictionary(compressedShareList.getDictionary());

		String payload = SHARE_DATA_MESSAGE_JSON_ADAPTER.toJson(shareDataMessage);
		sendMail(recipientId, "share", payload);
	}

	/**
	 * Sends only the wanted keys; what to share back is left to the recipient's handler.
	 */
	public void requestShare(UUID recipientId, String message, Challenge challenge, List<String> requestedKeys) {
		RequestShareMessage requestShareMessage = new RequestShareMessage();
		requestShareMessage.setMessage(message);
		requestShareMessage.setChallenge(challenge);
		requestShareMessage.setRequestedKeys(requestedKeys);
		String payload = REQUEST_SHARE_MESSAGE_JSON_ADAPTER.toJson(requestShareMessage);
		sendMail(recipientId, "request_share", payload);
	}

	public Claim createClaim(UUID subjectId, String message, Challenge challenge, Map<String, String> claimData) {
		return createClaim(subjectId, message, challenge, claimData, null);
	}

	/**
	 * The subject's keys are fetched once and reused for both claim creation and the mail. A claim
	 * whose subject is this instance itself is registered but not mailed.
	 */
	public Claim createClaim(UUID subjectId, String message, Challenge challenge, Map<String, String> claimData, Claim referenceClaim) {

		JsonWebKeySet subjectJwks = getKeys(subjectId);
		Claim claim = doCreateClaim(subjectId, subjectJwks, claimData, referenceClaim);

		if (!subjectId.equals(applicationInstance.getId())) {
			sendClaimMessage(subjectId, subjectJwks, message, challenge, claim);
		}

		return claim;
	}

	private void sendClaimMessage(UUID recipient, JsonWebKeySet recipientJwks, String message, Challenge challenge, Claim claim) {
		ClaimMessage claimMessage = new ClaimMessage();
		claimMessage.setMessage(message);
		claimMessage.setChallenge(challenge);
		claimMessage.setClaim(claim);
		String payload = CLAIM_MESSAGE_JSON_ADAPTER.toJson(claimMessage);
		sendMail(recipient, recipientJwks, "claim", payload);
	}

	/**
	 * No key lookup and no mail: the subject is this instance, so its own key set is passed
	 * straight through.
	 */
	public Claim createClaimForSelf(Map<String, String> claimData) {
		return doCreateClaim(applicationInstance.getId(), applicationInstance.getJwks(), claimData, null);
	}

	/**
	 * Signs with this instance's signing key, optionally checks and links a reference claim,
	 * registers the claim, then copies the registration's transaction and partition IDs onto the
	 * returned claim.
	 */
	private Claim doCreateClaim(UUID subjectId, JsonWebKeySet subjectJwks, Map<String, String> claimData, Claim referenceClaim) {
		PublicJsonWebKey signingKey = jwksKeyUtil.getSigningKey(applicationInstance.getJwks());
		Claim claim = claimGenerator.create(applicationInstance.getId(), subjectId, claimData, signingKey);

		if (referenceClaim != null) {

			// Issuer and holder data are parsed as UUIDs, so a non-UUID value throws
			// IllegalArgumentException here.
			UUID referenceClaimIssuerId = UUID.fromString(referenceClaim.getIssuer().getData());
			UUID referenceClaimHolderId = UUID.fromString(referenceClaim.getHolder().getData());

			// A reference claim may only back a new claim for the same holder.
			if (!referenceClaimHolderId.equals(subjectId)) {
				throw new ClaimGenerationException(String.format("Reference claim does not belong to holder %s", subjectId));
			}

			JsonWebKeySet referenceClaimIssuerJwks;
			// When the subject issued the reference claim itself, the subject keys already fetched
			// are reused instead of a second lookup.
			if (referenceClaimIssuerId.equals(subjectId)) {
				referenceClaimIssuerJwks = subjectJwks;
			} else {
				referenceClaimIssuerJwks = getKeys(referenceClaimIssuerId);
			}

			// Checks the reference claim only against the issuer's keys; unlike verify below, no
			// registration is fetched here.
			claimVerifier.verify(referenceClaim, referenceClaimIssuerJwks);

			// The reference ID is stored salted rather than as plain text.
			SaltedData salted = SaltedData.createWithData(referenceClaim.getId().toString());
			claim.setReferenceClaimId(salted);
		}

		ClaimRegistration toCreate = claimGenerator.createClaimRegistration(claim, signingKey);
		ClaimRegistration created = idRegistrationClient.createClaim(toCreate);

		// The ID and partition exist only after registration; verify later finds the registration
		// by partition ID and data hash.
		claim.setId(created.getTransactionId());
		claim.setPartitionId(created.getPartitionId());

		return claim;
	}

	/**
	 * Looks up the recipient's keys first and fails with DidException when none are found.
	 */
	private void sendMail(UUID recipientId, String type, String payload) {
		JsonWebKeySet recipientJwks = getKeys(recipientId);
		sendMail(recipientId, recipientJwks, type, payload);

	}

	private void sendMail(UUID recipientId, JsonWebKeySet recipientJwks, String type, String payload) {
		JwtClaims jwtClaims = new JwtClaims();
		jwtClaims.setStringClaim("type", type);
		// The version must match the "2.0" check in processMessages or the recipient rejects the
		// mail.
		jwtClaims.setStringClaim("version", "2.0");
		jwtClaims.setStringClaim("payload", payload);

		try {
			String jwt = nestedJwtGenerator.createNestedJwt(jwtClaims, applicationInstance.getId(), applicationInstance.getJwks(), recipientId, recipientJwks);
			idRoutingClient.sendMail(recipientId, jwt);
		} catch (JoseException e) {
			// The checked JoseException is wrapped so callers see only the unchecked DidException.
			throw new DidException("Could not create JWT claims", e);
		}
	}

	private JsonWebKeySet getKeys(UUID applicationInstanceId) {
		return getOptionalKeys(applicationInstanceId)
				.orElseThrow(() -> new DidException("Could not get public keys for " + applicationInstanceId));
	}

	/**
	 * Own ID is answered from the local key set, which includes private parts, without a
	 * routing-service call.
	 */
	private Optional<JsonWebKeySet> getOptionalKeys(UUID applicationInstanceId) {
		if (applicationInstanceId.equals(applicationInstance.getId())) {
			return Optional.of(applicationInstance.getJwks());
		}
		return idRoutingClient.getKeys(applicationInstanceId);
	}

	/**
	 * Only the issuer may expire a claim. The check compares the issuer string with this
	 * instance's UUID.toString form. Expiry is registered before the holder is mailed, so if the
	 * mail fails the claim is still expired. The same reference object is returned.
	 */
	public ClaimReference expireClaim(ClaimReference claimReference, String message, Challenge challenge) {
		if (!claimReference.getIssuer().getData().equals(applicationInstance.getId().toString())) {
			throw new IllegalArgumentException("Cannot cancel claim created by another application instance");
		}

		PublicJsonWebKey signingKey = jwksKeyUtil.getSigningKey(applicationInstance.getJwks());
		// The signature is stamped with the current time.
		ExpirationSignature expirationSignature = claimGenerator.createExpirationSignature(claimReference, signingKey, Instant.now());
		idRegistrationClient.expireClaim(claimReference.getPartitionId(), claimReference.getDataHash(), expirationSignature);
		UUID subjectId = UUID.fromString(claimReference.getHolder().getData());
		sendExpireClaimMessage(subjectId, message, challenge, claimReference);

		return claimReference;
	}

	private void sendExpireClaimMessage(UUID recipientId, String message, Challenge challenge, ClaimReference claimReference) {
		ExpireClaimMessage expireClaimMessage = new ExpireClaimMessage();
		expireClaimMessage.setMessage(message);
		expireClaimMessage.setChallenge(challenge);
		expireClaimMessage.setClaim(claimReference);
		String payload = EXPIRE_CLAIM_MESSAGE_JSON_ADAPTER.toJson(expireClaimMessage);
		sendMail(recipientId, "expire_claim", payload);
	}

	/**
	 * A thin pass-through: the request is created by the routing client and its result returned as
	 * is.
	 */
	public Request createRequest(Map<String, Object> details, Instant expiresAt) {
		Request toCreate = new Request();
		toCreate.setExpiresAt(expiresAt);
		toCreate.setDetails(details);
		return idRoutingClient.createRequest(toCreate);
	}

	public Request getRequest(UUID requestId) {
		return idRoutingClient.getRequest(requestId);
	}

	public void deleteRequest(UUID requestId) {
		idRoutingClient.deleteRequest(requestId);
	}

	public void processMessages() {
		if (messageHandler == null) {
			throw new IllegalStateException("MessageHandler not configured");
		}

		processMessages(messageHandler);
	}

	/**
	 * For each mail, strips surrounding quotes, reads the sender ID, fetches the sender's keys and
	 * decrypts and checks the JWT, then checks the version and dispatches on type. An unknown type
	 * is reported to the handler instead of thrown. DidException reaches the handler unchanged and
	 * any other exception is wrapped. The finally block deletes every mail, failed ones included,
	 * so a bad mail is not fetched again.
	 */
	public void processMessages(MessageHandler messageHandler) {
		idRoutingClient.getAllMails().forEach(mail -> {
			try {
				String jwt = stripQuotes(mail.getContent());
				// The sender ID has to be read before verification, because it selects the keys
				// used to read the claims.
				UUID senderId = nestedJwtConsumer.getIssuerId(jwt);
				JwtClaims jwtClaims = nestedJwtConsumer.readJwtClaims(jwt, getKeys(senderId), applicationInstance.getJwks());

				String type = jwtClaims.getStringClaimValue("type");
				String version = jwtClaims.getStringClaimValue("version");

				if (!"2.0".equals(version)) {
					throw new DataFormatException("Expected message version '2.0' but was " + version);
				}

				String payloadJson = jwtClaims.getStringClaimValue("payload");

				switch (type) {
					case "share": {
						// fromJson may return null, for example for a JSON "null" payload;
						// requireNonNull turns that into an exception, which the catch below
						// reports.
						ShareDataMessage shareDataMessage = Objects.requireNonNull(SHARE_DATA_MESSAGE_JSON_ADAPTER.fromJson(payloadJson));
						handleShare(senderId, shareDataMessage, messageHandler);
						break;
					}
					case "request_share": {
						RequestShareMessage requestShareMessage = Objects.requireNonNull(REQUEST_SHARE_MESSAGE_JSON_ADAPTER.fromJson(payloadJson));
						handleRequestShare(senderId, requestShareMessage, messageHandler);
						break;
					}
					case "claim": {
						ClaimMessage claimMessage = Objects.requireNonNull(CLAIM_MESSAGE_JSON_ADAPTER.fromJson(payloadJson));
						handleClaim(senderId, claimMessage, messageHandler);
						break;
					}
					case "expire_claim": {
						ExpireClaimMessage expireClaimMessage = Objects.requireNonNull(EXPIRE_CLAIM_MESSAGE_JSON_ADAPTER.fromJson(payloadJson));
						handleExpireClaim(senderId, expireClaimMessage, messageHandler);
						break;
					}
					default: {
						messageHandler.handleException(new UnknownTypeMessageProcessingError(type));
					}
				}
			} catch (DidException e) {
				logger.error("Failed to process message {}", mail, e);
				messageHandler.handleException(e);
			} catch (Exception e) {
				logger.error("Failed to process message {}", mail, e);
				messageHandler.handleException(new DidException(e));
			} finally {
				// Deletion in finally runs after the handler has been called or the error
				// reported, whatever the outcome.
				idRoutingClient.deleteMail(mail.getId());
			}
		});
	}

	/**
	 * Verification failures are passed along with the shares rather than thrown; an empty list
	 * means every share's claim checked out.
	 */
	private void handleShare(UUID senderId, ShareDataMessage shareDataMessage, MessageHandler messageHandler) throws DataFormatException {
		CompressedShareList compressed = new CompressedShareList();
		compressed.setData(shareDataMessage.getData());
		compressed.setDictionary(shareDataMessage.getDictionary());
		List<Share> shares = shareListUncompressor.uncompress(compressed);
		List<DidException> errors = verifyNoThrow(shares);
		messageHandler.handleShare(senderId, shareDataMessage.getMessage(), shareDataMessage.getChallenge(), shares, errors);
	}

	private void handleRequestShare(UUID senderId, RequestShareMessage requestShareMessage, MessageHandler messageHandler) {
		messageHandler.handleShareRequest(senderId, requestShareMessage.getMessage(), requestShareMessage.getChallenge(), requestShareMessage.getRequestedKeys());
	}

	private void handleClaim(UUID senderId, ClaimMessage claimMessage, MessageHandler messageHandler) {
		List<DidException> errors = verifyNoThrow(claimMessage.getClaim());
		messageHandler.handleClaim(senderId, claimMessage.getMessage(), claimMessage.getChallenge(), claimMessage.getClaim(), errors);
	}

	private void handleExpireClaim(UUID senderId, ExpireClaimMessage expireClaimMessage, MessageHandler messageHandler) {
		// Expire messages are not verified, so the handler always gets an empty error list.
		messageHandler.handleExpiredClaim(senderId, expireClaimMessage.getMessage(), expireClaimMessage.getChallenge(), expireClaimMessage.getClaim(), Collections.emptyList());
	}

	/**
	 * Collects at most one exception per share, from verifying that share's claim.
	 */
	private List<DidException> verifyNoThrow(List<Share> shares) {
		List<DidException> errors = new ArrayList<>();
		shares.forEach(share -> errors.addAll(verifyNoThrow(share.getClaim())));
		return errors;
	}

	/**
	 * DidException is kept as is; other runtime errors are wrapped, for example
	 * IllegalArgumentException from parsing a non-UUID issuer.
	 */
	private List<DidException> verifyNoThrow(Claim claim) {
		List<DidException> errors = new ArrayList<>();
		try {
			verify(claim);
		} catch (DidException e) {
			errors.add(e);
		} catch (RuntimeException e) {
			errors.add(new DidException(e));
		}
		return errors;
	}

	/**
	 * Unlike verifyNoThrow, this stops and throws at the first share that fails.
	 */
	public void verifyData(List<Share> shares) {
		for (Share share : shares) {
			verify(share.getClaim());
		}
	}

	/**
	 * Checks run in order: null claim, registration lookup by partition ID and data hash, issuer
	 * keys, then checking the claim against both the registration and the keys.
	 */
	private void verify(Claim claim) {

		if (claim == null) {
			throw new ClaimVerificationException("Claim is null");
		}

		ClaimRegistration claimRegistration = idRegistrationClient.getClaim(claim.getPartitionId(), claim.getDataHash());

		if (claimRegistration == null) {
			throw new ClaimRegistrationNotFoundException(claim.getId());
		}

		UUID issuerId = UUID.fromString(claim.getIssuer().getData());
		JsonWebKeySet issuerKeys = getKeys(issuerId);

		claimVerifier.verify(claim, claimRegistration, issuerKeys);
	}

	/**
	 * Drops the first and last character when the content starts with a quote, so "\"abc\""
	 * becomes "abc".
	 */
	private String stripQuotes(String s) {
		if (s.startsWith("\"")) {
			return s.substring(1, s.length() - 1);
		}
		return s;
	}

	public static class Builder {

		private final ApplicationInstance applicationInstance;

		private final MessageHandler messageHandler;

		/**
		 * Used only for the routing and registration clients that build creates itself; injected
		 * clients ignore it.
		 */
		private String baseUrl = "https://api.pingone.com/v1/";

		private IdRoutingClient idRoutingClient;
		private IdRegistrationClient idRegistrationClient;

		private ClaimGenerator claimGenerator = new ClaimGenerator();
		private ClaimVerifier claimVerifier = new ClaimVerifier();

		private NestedJwtGenerator nestedJwtGenerator = new NestedJwtGenerator();
		private NestedJwtConsumer nestedJwtConsumer = new NestedJwtConsumer();

		public Builder(ApplicationInstance applicationInstance, MessageHandler messageHandler) {
			this.applicationInstance = Objects.requireNonNull(applicationInstance);
			this.messageHandler = Objects.requireNonNull(messageHandler);
		}

		/**
		 * No handler is set, so processMessages must be given one explicitly or setMessageHandler
		 * called first.
		 */
		public Builder(ApplicationInstance applicationInstance) {
			this.applicationInstance = Objects.requireNonNull(applicationInstance);
			this.messageHandler = null;
		}

		public Builder withBaseUrl(String baseUrl) {
			this.baseUrl = baseUrl;
			return this;
		}

		public Builder withIdRoutingClient(IdRoutingClient idRoutingClient) {
			this.idRoutingClient = idRoutingClient;
			return this;
		}

		public Builder withIdRegistrationClient(IdRegistrationClient idRegistrationClient) {
			this.idRegistrationClient = idRegistrationClient;
			return this;
		}

		public Builder withClaimGenerator(ClaimGenerator claimGenerator) {
			this.claimGenerator = claimGenerator;
			return this;
		}

		public Builder withClaimVerifier(ClaimVerifier claimVerifier) {
			this.claimVerifier = claimVerifier;
			return this;
		}

		public Builder withNestedJwtGenerator(NestedJwtGenerator nestedJwtGenerator) {
			this.nestedJwtGenerator = nestedJwtGenerator;
			return this;
		}

		public Builder withNestedJwtConsumer(NestedJwtConsumer nestedJwtConsumer) {
			this.nestedJwtConsumer = nestedJwtConsumer;
			return this;
		}

		/**
		 * The auth token generator is built from this instance's keys and ID and given only to a
		 * default routing client; the default registration client gets none.
		 */
		public DistributedIdClient build() {
			AuthTokenGenerator authTokenGenerator = new AuthTokenGenerator(applicationInstance.getJwks(), applicationInstance.getId());

			if (idRoutingClient == null) {
				idRoutingClient = new IdRoutingClient.Builder(authTokenGenerator)
						.withPingApiBaseUrl(baseUrl)
						.build();
			}

			if (idRegistrationClient == null) {
				idRegistrationClient = new IdRegistrationClient.Builder()
						.withPingApiBaseUrl(baseUrl)
						.build();
			}

			return new DistributedIdClient(applicationInstance, idRoutingClient, idRegistrationClient, claimGenerator, claimVerifier, nestedJwtGenerator, nestedJwtConsumer, messageHandler);
		}
	}
}
