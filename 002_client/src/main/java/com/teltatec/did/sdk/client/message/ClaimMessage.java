/*
 * Message subtype that adds one Claim to the inherited message and challenge fields, with
 * equality, hashing and text output covering both the inherited state and the claim.
 */
package com.teltatec.did.sdk.client.message;

import com.teltatec.did.sdk.types.Claim;

import java.util.Objects;

public class ClaimMessage extends Message {

  private Claim claim;

  public Claim getClaim() {
    return claim;
  }

  public void setClaim(Claim claim) {
    this.claim = claim;
  }

  /**
   * A subclass instance never equals a ClaimMessage, because the classes must match exactly.
   */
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
    ClaimMessage that = (ClaimMessage) o;
    return Objects.equals(claim, that.claim);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), claim);
  }

  @Override
  public String toString() {
    return "ClaimMessage{" +
        "claim=" + claim +
        ", message='" + message + '\'' +
        ", challenge=" + challenge +
        '}';
  }
}
