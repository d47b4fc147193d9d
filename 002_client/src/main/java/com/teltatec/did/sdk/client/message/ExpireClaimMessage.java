/*
 * Message subtype that carries a ClaimReference instead of a full Claim, beside the inherited
 * message and challenge fields; equality, hashing and text output include both the inherited state
 * and the reference.
 */
package com.teltatec.did.sdk.client.message;

import com.teltatec.did.sdk.types.ClaimReference;

import java.util.Objects;

public class ExpireClaimMessage extends Message {

  private ClaimReference claim;

  public ClaimReference getClaim() {
    return claim;
  }

  public void setClaim(ClaimReference claim) {
    this.claim = claim;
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
    ExpireClaimMessage that = (ExpireClaimMessage) o;
    return Objects.equals(claim, that.claim);
  }

  /**
   * The hash mixes the parent's hash with the reference, matching the fields that equals compares.
   */
  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), claim);
  }

  @Override
  public String toString() {
    return "ExpireClaimMessage{" +
        "claim=" + claim +
        ", message='" + message + '\'' +
        ", challenge=" + challenge +
        '}';
  }
}
