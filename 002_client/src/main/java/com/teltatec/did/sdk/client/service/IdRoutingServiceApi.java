/*
 * Retrofit interface for the HTTP calls to the service: registering and updating application
 * instances, fetching an instance's key set, sending, listing, reading and deleting mails, and
 * creating, reading and deleting requests. Each method only builds a Call, so nothing is sent
 * until the caller executes or enqueues it, and the fixed paths resolve against the client's base
 * URL.
 */
package com.teltatec.did.sdk.client.service;

import com.teltatec.did.sdk.client.service.model.ApplicationInstance;
import com.teltatec.did.sdk.client.service.model.Mail;
import com.teltatec.did.sdk.types.ApiCollectionResponse;
import com.teltatec.did.sdk.types.Request;

import java.util.UUID;

import org.jose4j.jwk.JsonWebKeySet;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface IdRoutingServiceApi {

  @POST("distributedid/applicationInstances")
  @Headers({"Content-Type: application/json; charset=UTF-8", "Accept: application/json; charset=UTF-8"})
  Call<ApplicationInstance> createApplicationInstance(@Body ApplicationInstance applicationInstance);

  /**
   * The instance to change is chosen by the id in the path, while the whole instance goes in the
   * body.
   */
  @PUT("distributedid/applicationInstances/{applicationInstanceId}")
  @Headers({"Content-Type: application/json; charset=UTF-8", "Accept: application/json; charset=UTF-8"})
  Call<ApplicationInstance> updateApplicationInstance(@Path("applicationInstanceId") UUID applicationInstanceId,
      @Body ApplicationInstance applicationInstance);

  @GET("distributedid/applicationInstances/{applicationInstanceId}/jwks")
  @Headers({"Accept: application/jwk-set+json; charset=UTF-8"})
  Call<JsonWebKeySet> getKeys(@Path("applicationInstanceId") UUID applicationInstanceId);

  /**
   * The mail is sent as a ready-made string declared as a JWT, not as a serialized object, and the
   * Void result means no response body is read.
   */
  @POST("distributedid/mails")
  @Headers({"Content-Type: application/jwt; charset=UTF-8", "Accept: application/json; charset=UTF-8"})
  Call<Void> sendMail(@Body String encryptedMail);

  @GET("distributedid/mails")
  @Headers({"Accept: application/json; charset=UTF-8"})
  Call<ApiCollectionResponse<Mail>> getMails();

  @GET
  @Headers({"Accept: application/json; charset=UTF-8"})
  Call<ApiCollectionResponse<Mail>> getNextMails(@Url String url);

  @GET("distributedid/mails/{mailId}")
  @Headers({"Accept: application/json; charset=UTF-8"})
  Call<Mail> getMail(@Path("mailId") UUID mailId);

  @DELETE("distributedid/mails/{mailId}")
  @Headers({"Accept: application/json; charset=UTF-8"})
  Call<Void> deleteMail(@Path("mailId") UUID mailId);

  @POST("distributedid/requests")
  @Headers({"Content-Type: application/json; charset=UTF-8", "Accept: application/json; charset=UTF-8"})
  Call<Request> createRequest(@Body Request request);

  @GET("distributedid/requests/{requestId}")
  @Headers({"Content-Type: application/json; charset=UTF-8", "Accept: application/json; charset=UTF-8"})
  Call<Request> getRequest(@Path("requestId") UUID requestId);

  @DELETE("distributedid/requests/{requestId}")
  @Headers({"Accept: application/json; charset=UTF-8"})
  Call<Void> deleteRequest(@Path("requestId") UUID requestId);
}
