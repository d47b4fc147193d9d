/*
 * Declares the three calls to the registration service. Retrofit turns each method into an HTTP
 * request and returns a Call that the caller must execute. A claim is created by posting its
 * registration, then fetched again or given an expiry by its partition id and hash.
 */
package com.teltatec.did.sdk.client.service;

import com.teltatec.did.sdk.types.ClaimRegistration;
import com.teltatec.did.sdk.types.ExpirationSignature;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Retrofit definition of the registration service; relative paths resolve against the Retrofit
 * base URL.
 */
public interface IdRegistrationServiceApi {

  @POST("distributedid/claims")
  @Headers({"Content-Type: application/json; charset=UTF-8", "Accept: application/json; charset=UTF-8"})
  Call<ClaimRegistration> createClaim(@Body ClaimRegistration claimRegistration);

  @GET("distributedid/claims/{partitionId}/{hash}")
  @Headers({"Accept: application/json; charset=UTF-8"})
  Call<ClaimRegistration> getClaim(@Path("partitionId") String partitionId, @Path("hash") String hash);

  /**
   * Answers with a ClaimRegistration, as getClaim does, rather than with the posted expiry.
   */
  @POST("distributedid/claims/{partitionId}/{hash}/expiries")
  @Headers({"Content-Type: application/json; charset=UTF-8", "Accept: application/json; charset=UTF-8"})
  Call<ClaimRegistration> expireClaim(@Path("partitionId") String partitionId, @Path("hash") String hash,
      @Body ExpirationSignature expirationSignature);
}
