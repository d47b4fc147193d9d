/*
 * Registers a new application instance with the routing service over Retrofit and returns it
 * carrying the caller's own key set. Web callers may pass a callback URL, which is syntax-checked
 * and then sent in the push-token field. Android callers pass a push token plus optional
 * application and environment IDs, which are sent as relationships. Only the public parts of the
 * keys leave the process; the returned instance gets the caller's key set put back afterwards.
 */
package com.teltatec.did.sdk.client;

import com.teltatec.did.sdk.client.service.IdRoutingServiceApi;
import com.teltatec.did.sdk.client.service.model.ApplicationInstance;
import com.teltatec.did.sdk.exception.DidException;
import com.teltatec.did.sdk.types.OsType;
import com.teltatec.did.sdk.types.Relationship;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;
import java.util.UUID;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.lang.JoseException;

import retrofit2.Retrofit;

public class ApplicationInstanceCreator {

	private static final String PING_API_BASE_URL = "https://api.pingone.com/";

	private String pingApiBaseUrl = PING_API_BASE_URL;

	/**
	 * Overrides the service base URL used by later create calls; null is rejected at once rather
	 * than at request time.
	 */
	public ApplicationInstanceCreator withPingApiBaseUrl(String pingApiBaseUrl) {
		this.pingApiBaseUrl = Objects.requireNonNull(pingApiBaseUrl);
		return this;
	}

	public ApplicationInstance createForWeb(JsonWebKeySet jwks) {
		return createForWeb(jwks, null);
	}

	public ApplicationInstance createForWeb(JsonWebKeySet jwks, String callbackUrl) {
		// Validation runs before any network call, so a bad URL fails without contacting the
		// service.
		validateCallbackUrl(callbackUrl);
		return create(jwks, OsType.WEB, callbackUrl, null, null);
	}

	public ApplicationInstance createForAndroid(JsonWebKeySet jwks, String pushToken, UUID applicationId, UUID environmentId) {
		return create(jwks, OsType.ANDROID, pushToken, applicationId, environmentId);
	}

	/**
	 * Builds a new Retrofit client on every call, so a base URL changed in between takes effect on
	 * the next create.
	 */
	private ApplicationInstance create(JsonWebKeySet jwks, OsType osType, String pushToken, UUID applicationId, UUID environmentId) {
		ServiceApiUtils serviceApiUtils = new ServiceApiUtils();
		Retrofit retrofit = serviceApiUtils.createRetrofit(pingApiBaseUrl);
		IdRoutingServiceApi idRoutingServiceApi = retrofit.create(IdRoutingServiceApi.class);

		ApplicationInstance toCreate = new ApplicationInstance();
		// Strips private key material before the instance is serialized for the request.
		toCreate.setJwks(publicOnly(jwks));
		toCreate.setOsType(osType);
		toCreate.setPushToken(pushToken);
		if (applicationId != null) {
			toCreate.setApplication(new Relationship<>(applicationId));
		}
		if (environmentId != null) {
			toCreate.setEnvironment(new Relationship<>(environmentId));
		}

		ApplicationInstance created = serviceApiUtils.sendRequest(idRoutingServiceApi.createApplicationInstance(toCreate), () -> "Could not create Application Instance");

		// Replaces whatever key set the service returned with the caller's original one, which
		// DistributedIdClient later reads for signing and decrypting.
		created.setJwks(jwks);

		return created;
	}
	
	/**
	 * A null URL means no callback and passes. URI.toURL throws IllegalArgumentException for a
	 * relative reference such as a bare path, so only absolute URLs with a known scheme are
	 * accepted.
	 */
	private void validateCallbackUrl(String callbackUrl) {
		if (callbackUrl == null) {
			return;
		}
		try {
			new URI(callbackUrl).toURL();
		} catch (URISyntaxException | MalformedURLException | IllegalArgumentException e) {
			throw new IllegalArgumentException("callback URL is invalid", e);
		}
	}
	
	/**
	 * Round-trips the set through JSON written at PUBLIC_ONLY level to get a copy without private
	 * parts.
	 */
	private JsonWebKeySet publicOnly(JsonWebKeySet jwks) {
		try {
			return new JsonWebKeySet(jwks.toJson(JsonWebKey.OutputControlLevel.PUBLIC_ONLY));
		} catch (JoseException e) {
			throw new DidException("Could not convert JsonWebKeySet", e);
		}
	}
}
