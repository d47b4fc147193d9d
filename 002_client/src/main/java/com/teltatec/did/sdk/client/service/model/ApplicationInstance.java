/*
 * Holds one application instance as exchanged with the service, including its JSON web key set,
 * and converts it to and from JSON with two Moshi adapters. Parsing always uses the adapter built
 * by builderWithPrivateKeys, while writing picks that adapter or the simple one on each call.
 * Equality and hashing compare the keys through their parameter maps, so key sets are matched by
 * their contents rather than as objects.
 */
package com.teltatec.did.sdk.client.service.model;

import com.teltatec.did.sdk.json.JsonUtil;
import com.teltatec.did.sdk.types.OsType;
import com.teltatec.did.sdk.types.Relationship;
import com.squareup.moshi.JsonAdapter;

import java.io.IOException;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;

public class ApplicationInstance {

  /**
   * Both adapters are built once for the class and shared by every instance; toJson only chooses
   * between them.
   */
  private static final JsonAdapter<ApplicationInstance> PUBLIC_JSON_ADAPTER = JsonUtil.simple().adapter(ApplicationInstance.class);
  private static final JsonAdapter<ApplicationInstance> PRIVATE_JSON_ADAPTER =
      JsonUtil.builderWithPrivateKeys().build().adapter(ApplicationInstance.class);
  private UUID id;
  private JsonWebKeySet jwks;
  private Relationship<UUID> application;
  private Relationship<UUID> environment;
  private String pushToken;
  private OsType osType;
  private Instant createdAt;
  private Instant updatedAt;

  public static ApplicationInstance fromJson(String json) throws IOException {
    return PRIVATE_JSON_ADAPTER.fromJson(json);
  }

  /**
   * true selects the adapter from builderWithPrivateKeys and false the simple one; toString uses
   * neither.
   */
  public String toJson(boolean includePrivateInformation) {
    return getJsonAdapter(includePrivateInformation).toJson(this);
  }

  private JsonAdapter<ApplicationInstance> getJsonAdapter(boolean includePrivateInformation) {
    return includePrivateInformation ? PRIVATE_JSON_ADAPTER : PUBLIC_JSON_ADAPTER;
  }

  public UUID getId() {
    return id;
  }

  public void setId(UUID id) {
    this.id = id;
  }

  public JsonWebKeySet getJwks() {
    return jwks;
  }

  public void setJwks(JsonWebKeySet jwks) {
    this.jwks = jwks;
  }

  public Relationship<UUID> getApplication() {
    return application;
  }

  public void setApplication(Relationship<UUID> application) {
    this.application = application;
  }

  public Relationship<UUID> getEnvironment() {
    return environment;
  }

  public void setEnvironment(Relationship<UUID> environment) {
    this.environment = environment;
  }

  public String getPushToken() {
    return pushToken;
  }

  public void setPushToken(String pushToken) {
    this.pushToken = pushToken;
  }

  public OsType getOsType() {
    return osType;
  }

  public void setOsType(OsType osType) {
    this.osType = osType;
  }

  public Instant getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(Instant createdAt) {
    this.createdAt = createdAt;
  }

  public Instant getUpdatedAt() {
    return updatedAt;
  }

  public void setUpdatedAt(Instant updatedAt) {
    this.updatedAt = updatedAt;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApplicationInstance that = (ApplicationInstance) o;
    // Every field takes part, with jwks compared through getKeyParams instead of directly.
    return Objects.equals(id, that.id) &&
        Objects.equals(application, that.application) &&
        Objects.equals(environment, that.environment) &&
        Objects.equals(pushToken, that.pushToken) &&
        osType == that.osType &&
        Objects.equals(createdAt, that.createdAt) &&
        Objects.equals(updatedAt, that.updatedAt) &&
        Objects.equals(getKeyParams(jwks), getKeyParams(that.jwks));
  }

  /**
   * A null set gives an empty list, so two instances that differ only in having a null jwks versus
   * an empty key set are equal. Keys are compared as a list in set order with private parameters
   * included, so the same keys in a different order make instances unequal.
   */
  private List<Map<String, Object>> getKeyParams(JsonWebKeySet jwks) {
    if (jwks == null) {
      return Collections.emptyList();
    }
    return jwks.getJsonWebKeys().stream()
        .map(key -> key.toParams(JsonWebKey.OutputControlLevel.INCLUDE_PRIVATE))
        .collect(Collectors.toList());
  }

  @Override
  public int hashCode() {
    // Uses the same key parameter lists as equals, so equal instances hash alike even when their
    // key set objects differ.
    return Objects.hash(id, application, environment, pushToken, osType, createdAt, updatedAt, getKeyParams(jwks));
  }

  @Override
  public String toString() {
    // Only the public key parameters are written, so this text never exposes private key material.
    return "ApplicationInstance{" +
        "id=" + id +
        ", jwks=" + (jwks == null ? null : jwks.toJson(JsonWebKey.OutputControlLevel.PUBLIC_ONLY)) +
        ", application=" + application +
        ", environment=" + environment +
        ", pushToken='" + pushToken + '\'' +
        ", osType=" + osType +
        ", createdAt=" + createdAt +
        ", updatedAt=" + updatedAt +
        '}';
  }
}
