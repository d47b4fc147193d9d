package com.teltatec.did.sdk.client;

import com.teltatec.did.sdk.auth.AuthTokenGenerator;
import com.teltatec.did.sdk.client.service.IdRoutingServiceApi;
import com.teltatec.did.sdk.client.service.model.ApplicationInstance;
import com.teltatec.did.sdk.client.service.model.Mail;
import com.teltatec.did.sdk.types.Request;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.jose4j.jwk.JsonWebKeySet;

/**
 * <p>Represents a client for accessing an ID Routing implementation.</p>
 */
public class IdRoutingClient {
	private static final String PING_API_BASE_URL = "https://api.pingone.com/v1/";

	private final IdRoutingServiceApi idRoutingServiceApi;
	private final ServiceApiUtils serviceApiUtils = new ServiceApiUtils();

	/**
	 * Instantiate the client using a {@link Builder}
	 * @param builder the builder instance being used
	 */
	public IdRoutingClient(Builder builder) {
		// Fails fast here if the Builder was constructed directly rather than through build(),
		// which is the only place the API is set.
		idRoutingServiceApi = Objects.requireNonNull(builder.idRoutingServiceApi);
	}

	/**
	 * <p>Update an ApplicationInstance's metadata.</p>
	 *
	 * @param applicationInstance The ApplicationInstance to update
	 * @return The updated ApplicationInstance returned by the server
	 * @throws com.teltatec.did.sdk.exception.DidException if the request fails due to network or server errors
	 */
	public ApplicationInstance updateApplicationInstance(ApplicationInstance applicationInstance) {
		// getId() is read for both the path and the message, so a null applicationInstance throws
		// NullPointerException before any request is sent.
		return serviceApiUtils.sendRequest(
				idRoutingServiceApi.updateApplicationInstance(applicationInstance.getId(),
						applicationInstance),
				() -> "Could not update Application Instance " + applicationInstance.getId());
	}

	/**
	 * Get the keys for the KeySet corresponding to an ApplicationInstance
	 * @param applicationInstanceId the ID of the ApplicationInstance to retrieve keys for
	 * @return the requested keys, or Optional.empty() if the server has none for this instance
	 * @throws com.teltatec.did.sdk.exception.DidException if the request fails due to network or server errors
	 */
	public Optional<JsonWebKeySet> getKeys(UUID applicationInstanceId) {
		// A 404 here maps to Optional.empty() rather than NotFoundException, and so does a
		// successful response with no body.
		return serviceApiUtils.sendRequestWithOptionalResponse(
				idRoutingServiceApi.getKeys(applicationInstanceId),
				() -> "Could not retrieve keys for Application Instance " + applicationInstanceId);
	}

	/**
	 * Send a message to the ID Routing server's mailbox for another application instance
	 * @param recipientId the public ApplicationInstance ID to send the mail to; only used in error messages
	 * @param jwt the JWT to send
	 * @throws com.teltatec.did.sdk.client.service.NotFoundException if the server returns NOT_FOUND;
	 * a DidException if the server rejects the mail or cannot be reached
	 */
	public void sendMail(UUID recipientId, String jwt) {
		// recipientId is not sent to the server; the recipient must be carried inside the JWT
		// itself.
		serviceApiUtils.sendRequest(
				idRoutingServiceApi.sendMail(jwt),
				() -> "Could not send mail to " + recipientId);
	}

	/**
	 * Retrieve metadata for a single mail in the server's mailbox for this ApplicationInstance
	 * @param mailId the ID of the mail to retrieve
	 * @return the Mail requested
	 * @throws com.teltatec.did.sdk.client.service.NotFoundException if the mail does not exist
	 */
	public Mail getMail(UUID mailId) {
		return serviceApiUtils.sendRequest(
				idRoutingServiceApi.getMail(mailId),
				() -> "Could not get mail " + mailId);
	}

	/**
	 * <p>Delete a mail from the server's mailbox for this ApplicationInstance.</p>
	 * @param mailId the ID of the mail to delete
	 * @throws com.teltatec.did.sdk.exception.DidException if this request fails due to network or server errors
	 */
	public void deleteMail(UUID mailId) {
		serviceApiUtils.sendRequest(
				idRoutingServiceApi.deleteMail(mailId),
				() -> "Could not delete mail " + mailId);
	}

	/**
	 * Retrieve metadata for all mails in this ApplicationInstance's mailbox
	 * @return a stream of the mails in the server's mailbox, enumerated as the server responds
	 * @throws com.teltatec.did.sdk.exception.DidException if the server could not be reached
	 */
	public Stream<Mail> getAllMails() {
		// The stream is lazy and fetches the first page when the stream is built, with later pages
		// fetched during traversal, so network exceptions can surface while consuming the stream,
		// not just when this method returns.
		return serviceApiUtils.getResultStream(
				idRoutingServiceApi.getMails(),
				idRoutingServiceApi::getNextMails,
				"Could not retrieve mails");
	}

	/**
	 * <p>Create a Request on the server.</p>
	 *
	 * @param request the Request to create
	 * @return the created Request including reference information
	 * @throws com.teltatec.did.sdk.exception.DidException if the request was invalid or the server could not be reached
	 */
	public Request createRequest(Request request) {
		return serviceApiUtils.sendRequest(
				idRoutingServiceApi.createRequest(request),
				() -> "Could not create request");
	}

	/**
	 * <p>Retrieve a request from the server.</p>
	 *
	 * @param requestId the request ID of the request to retrieve
	 * @return the requested Request
	 * @throws com.teltatec.did.sdk.client.service.NotFoundException if the request does not exist;
	 * a DidException if the server could not be reached
	 */
	public Request getRequest(UUID requestId) {
		return serviceApiUtils.sendRequest(
				idRoutingServiceApi.getRequest(requestId),
				() -> "Could not retrieve request " + requestId);
	}

	/**
	 * <p>Delete a request from the server.</p>
	 *
	 * @param requestId the request ID of the Request to delete
	 * @throws com.teltatec.did.sdk.client.service.NotFoundException if the request does not exist;
	 * a DidException if the server could not be reached
	 */
	public void deleteRequest(UUID requestId) {
		serviceApiUtils.sendRequest(
				idRoutingServiceApi.deleteRequest(requestId),
				() -> "Could not delete request " + requestId);
	}

	/**
	 * Builds an <code>IdRoutingClient</code> instance
	 */
	public static final class Builder {
		private final AuthTokenGenerator authTokenGenerator;
		private String pingApiBaseUrl = PING_API_BASE_URL;

		private IdRoutingServiceApi idRoutingServiceApi;

		public Builder() {
			// A null generator means requests carry no Authorization header; ServiceApiUtils skips
			// the interceptor in that case.
			this(null);
		}

		public Builder(AuthTokenGenerator authTokenGenerator) {
			this.authTokenGenerator = authTokenGenerator;
		}

		/**
		 * Override the default Ping API base URL
		 * @param pingApiBaseUrl the URL to use for the Ping API endpoints
		 * @return the Builder instance being used
		 */
		public Builder withPingApiBaseUrl(String pingApiBaseUrl) {
			this.pingApiBaseUrl = Objects.requireNonNull(pingApiBaseUrl);
			return this;
		}

		/**
		 * Initialize the client's ID Routing API
		 * @return an initialized IdRoutingClient instance
		 */
		public IdRoutingClient build() {
			final ServiceApiUtils serviceApiUtils = new ServiceApiUtils();
			// A token is generated per request by the interceptor, not once here, so the generator
			// may be invoked on every call.
			idRoutingServiceApi = serviceApiUtils.createRetrofit(pingApiBaseUrl, authTokenGenerator)
					.create(IdRoutingServiceApi.class);

			return new IdRoutingClient(this);
		}
	}
}
