/*
 * Abstract base holding the text and challenge that each message object inherits. ShareDataMessage
 * adds its own fields and calls super.equals, so these two fields are compared too. equals
 * requires the same runtime class, so objects of different subclasses never compare equal, even
 * with equal text and challenge.
 */
package com.teltatec.did.sdk.client.message;

import com.teltatec.did.sdk.client.service.model.Challenge;

import java.util.Objects;

/**
 * Base of the messages sent between application instances: a text message and the challenge
 * passed with it.
 */
public abstract class Message {

  protected String message;
  protected Challenge challenge;

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public Challenge getChallenge() {
    return challenge;
  }

  public void setChallenge(Challenge challenge) {
    this.challenge = challenge;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Message that = (Message) o;
    return Objects.equals(message, that.message) &&
        Objects.equals(challenge, that.challenge);
  }

  @Override
  public int hashCode() {
    return Objects.hash(message, challenge);
  }
}
