/*
 * Immutable holder of a challenge string, compared and hashed by that string alone; subclasses
 * never equal it, and a null value is allowed and equals another null value.
 */
package com.teltatec.did.sdk.client.service.model;

import java.util.Objects;

/**
 * The challenge value passed with every message.
 */
public class Challenge {

  private final String value;

  public Challenge(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Challenge that = (Challenge) o;
    return Objects.equals(value, that.value);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(value);
  }

  @Override
  public String toString() {
    return "Challenge{" +
        "value='" + value + '\'' +
        '}';
  }
}
