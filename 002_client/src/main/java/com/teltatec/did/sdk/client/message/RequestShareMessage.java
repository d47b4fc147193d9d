/*
 * Message subtype listing requested keys beside the inherited message and challenge fields, with
 * equality, hashing and text output over both.
 */
package com.teltatec.did.sdk.client.message;

import java.util.List;
import java.util.Objects;

public class RequestShareMessage extends Message {

  private List<String> requestedKeys;

  public List<String> getRequestedKeys() {
    return requestedKeys;
  }

  /**
   * The list is stored as given, so later changes by the caller show up in equals and hashCode.
   */
  public void setRequestedKeys(List<String> requestedKeys) {
    this.requestedKeys = requestedKeys;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    RequestShareMessage that = (RequestShareMessage) o;
    // Lists compare in order, so keys [a, b] and [b, a] differ.
    return Objects.equals(requestedKeys, that.requestedKeys);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), requestedKeys);
  }

  @Override
  public String toString() {
    return "RequestShareMessage{" +
        ", message='" + message + '\'' +
        ", challenge=" + challenge +
        ", requestedKeys=" + requestedKeys +
        '}';
  }
}
