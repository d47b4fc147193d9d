package com.teltatec.did.sdk.client;

import com.teltatec.did.sdk.client.service.IdRegistrationServiceApi;
import com.teltatec.did.sdk.types.ClaimRegistration;
import com.teltatec.did.sdk.types.ExpirationSignature;

import java.util.Objects;

/**
 * <p>Represents a client for accessing an ID Registration implementation.</p>
 */
public class IdRegistrationClient {
	private static final String PING_API_BASE_URL = "https://api.pingone.com/v1/";

	private final IdRegistrationServiceApi idRegistrationServiceApi;
	private final ServiceApiUtils serviceApiUtils = new ServiceApiUtils();

	/**
	 * Instantiate the client using a {@link Builder}
	 * @param builder the builder instance being used
	 */
	public IdRegistrationClient(Builder builder) {
		// Unlike IdRoutingClient, this does not null-check the API, so a Builder that was never
		// built yields a client whose calls throw NullPointerException.
		idRegistrationServiceApi = builder.idRegistrationServiceApi;
	}

	/**
	 * Creates a claim on the ID Registration server
	 * @param claimRegistration the ClaimRegistration object to create
	 * @return a ClaimRegistration with the Registration ID populated by the server
	 * @throws com.teltatec.did.sdk.exception.DidException if the claim was invalid or the server could not be reached
	 */
	public ClaimRegistration createClaim(ClaimRegistration claimRegistration) {
		// A 404 from the server surfaces as NotFoundException, any other failure status as
		// ApiException, and an I/O failure as NetworkException.
		return serviceApiUtils.sendRequest(idRegistrationServiceApi.createClaim(claimRegistration),
				() -> "Could not create claim");
	}

	/**
	 * Revoke or expire a claim on the registration server
	 * @param partitionId the partition ID of the registration to update
	 * @param hash the registration ID of the registration to update
	 * @param expirationSignature an ExpirationSignature object stating the desired action
	 * @return a ClaimRegistration with its status populated by the server
	 * @throws com.teltatec.did.sdk.exception.DidException if the request was rejected by the server
	 * or the server could not be reached
	 */
	public ClaimRegistration expireClaim(String partitionId, String hash,
			ExpirationSignature expirationSignature) {
		return serviceApiUtils.sendRequest(
				idRegistrationServiceApi.expireClaim(partitionId, hash, expirationSignature),
				() -> "Could not expire claim");
	}

	/**
	 * Retrieves a claim from the registration server
	 * @param partitionId the partition ID of the registration to retrieve
	 * @param hash the registration ID of the registration to retrieve
	 * @return a ClaimRegistration matching the provided details if one exists
	 * @throws com.teltatec.did.sdk.client.service.NotFoundException if the claim does not exist;
	 * a DidException if the claim was invalid or the server could not be reached
	 */
	public ClaimRegistration getClaim(String partitionId, String hash) {
		return serviceApiUtils.sendRequest(
				idRegistrationServiceApi.getClaim(partitionId, hash),
				() -> "Could not retrieve claim");
	}

	/**
	 * Builds an <code>IdRegistrationClient</code> instance
	 */
	public static final class Builder {
		private String pingApiBaseUrl = PING_API_BASE_URL;
		private IdRegistrationServiceApi idRegistrationServiceApi;

		/**
		 * Override the default Ping API base URL
		 * @param pingApiBaseUrl the URL to use for the Ping API endpoints
		 * @return the Builder instance being used
		 */
		public Builder withPingApiBaseUrl(String pingApiBaseUrl) {
			this.pingApiBaseUrl = Objects.requireNonNull(pingApiBaseUrl);
			// The URL is only read by build(), so this must be called before build() to take
			// effect.
			return this;
		}

		/**
		 * Initialize the client's ID Registration API
		 * @return an initialized IdRegistrationClient instance
		 */
		public IdRegistrationClient build() {
			final ServiceApiUtils serviceApiUtils = new ServiceApiUtils();
			// The registration API is built without an AuthTokenGenerator, so no Authorization
			// header is added to its requests.
			idRegistrationServiceApi = serviceApiUtils.createRetrofit(pingApiBaseUrl)
					.create(IdRegistrationServiceApi.class);

			// Each build() call creates a fresh Retrofit and OkHttpClient, so clients built from
			// one Builder share no connection pool.
			return new IdRegistrationClient(this);
		}
	}
}
