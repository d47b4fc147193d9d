package com.teltatec.did.example;

import com.teltatec.did.sdk.client.ApplicationInstanceCreator;
import com.teltatec.did.sdk.client.DistributedIdClient;
import com.teltatec.did.sdk.client.MessageHandler;
import com.teltatec.did.sdk.client.service.model.ApplicationInstance;
import com.teltatec.did.sdk.client.service.model.Challenge;
import com.teltatec.did.sdk.exception.DidException;
import com.teltatec.did.sdk.jose.JwksGenerator;
import com.teltatec.did.sdk.types.Claim;
import com.teltatec.did.sdk.types.ClaimReference;
import com.teltatec.did.sdk.types.Share;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Two application instances exchange a claim through the service at the given base URL: the
 * issuer issues a claim about the holder, the holder receives it and shares part of it back, and
 * the issuer receives and verifies the share.
 */
public class Example {

	public static void main(String[] args) {
		String baseUrl = args.length > 0 ? args[0] : "http://localhost:8080/";
		JwksGenerator jwksGenerator = new JwksGenerator();
		ApplicationInstanceCreator creator = new ApplicationInstanceCreator().withPingApiBaseUrl(baseUrl);
		ApplicationInstance issuer = creator.createForWeb(jwksGenerator.generate());
		ApplicationInstance holder = creator.createForWeb(jwksGenerator.generate());
		System.out.println("Registered issuer " + issuer.getId() + " and holder " + holder.getId());

		PrintingHandler handler = new PrintingHandler();
		DistributedIdClient issuerClient = new DistributedIdClient.Builder(issuer, handler).withBaseUrl(baseUrl).build();
		DistributedIdClient holderClient = new DistributedIdClient.Builder(holder, handler).withBaseUrl(baseUrl).build();
		// One random challenge per run, sent with both the claim and the share.
		Challenge challenge = new Challenge(UUID.randomUUID().toString());

		Claim claim = issuerClient.createClaim(holder.getId(), "Your membership", challenge,
				Map.of("firstName", "Ada", "lastName", "Lovelace"));
		System.out.println("Issuer created claim " + claim.getId() + " with " + claim.getData());

		// Delivers the claim mail to the shared handler, which keeps it in handler.claim for the
		// share below.
		holderClient.processMessages();
		Share share = new Share();
		// Only firstName is disclosed, so the issuer receives that entry and not lastName.
		share.setKeys(List.of("firstName"));
		share.setClaim(handler.claim);
		holderClient.shareData(issuer.getId(), "My first name", challenge, List.of(share));
		System.out.println("Holder shared " + share.getKeys());

		issuerClient.processMessages();
		// verifyData reports a failed check by throwing, so the next line runs only for a share
		// that passed.
		issuerClient.verifyData(handler.shares);
		System.out.println("Issuer verified " + handler.shares.get(0).getClaim().getData());
	}

	/**
	 * Prints each message as it arrives, with its verification errors, and keeps the last claim
	 * and shares.
	 */
	private static class PrintingHandler implements MessageHandler {
		/**
		 * Both are null until a matching message is processed, and each later claim or share
		 * message replaces the previous value.
		 */
		private Claim claim;
		private List<Share> shares;

		@Override
		public void handleShare(UUID senderId, String message, Challenge externalChallenge, List<Share> shares,
				List<DidException> exceptions) {
			this.shares = shares;
			shares.forEach(share -> System.out.println("Received share from " + senderId + " ('" + message + "'): "
					+ share.getClaim().getData() + ", errors " + exceptions));
		}

		@Override
		public void handleShareRequest(UUID senderId, String message, Challenge challenge, List<String> claimTypes) {
			System.out.println("Received request from " + senderId + " ('" + message + "') for " + claimTypes);
		}

		@Override
		public void handleClaim(UUID senderId, String message, Challenge challenge, Claim claim,
				List<DidException> exceptions) {
			this.claim = claim;
			System.out.println("Received claim from " + senderId + " ('" + message + "'): " + claim.getData()
					+ ", errors " + exceptions);
		}

		@Override
		public void handleExpiredClaim(UUID senderId, String message, Challenge challenge, ClaimReference expiredClaim,
				List<DidException> exceptions) {
			System.out.println("Received expiry from " + senderId + " ('" + message + "') of claim " + expiredClaim.getId());
		}

		@Override
		public void handleException(DidException e) {
			System.out.println("Could not process a message: " + e);
		}
	}
}
