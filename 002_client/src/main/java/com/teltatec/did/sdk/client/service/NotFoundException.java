package com.teltatec.did.sdk.client.service;

/**
 * Unchecked exception holding a message; callers need not declare it.
 */
public class NotFoundException extends RuntimeException {

  public NotFoundException(String message) {
    super(message);
  }
}
