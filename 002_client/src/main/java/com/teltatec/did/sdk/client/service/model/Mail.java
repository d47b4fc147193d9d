package com.teltatec.did.sdk.client.service.model;

import java.util.UUID;

/**
 * A mailbox entry; content is the compact JWT that was sent.
 */
public class Mail {

  /**
   * There is no constructor or setter, so both fields stay null unless a reflective reader, such
   * as a JSON binder, fills them.
   */
  private UUID id;
  private String content;

  public UUID getId() {
    return id;
  }

  public String getContent() {
    return content;
  }

  @Override
  public String toString() {
    return "Mail{" +
        "id=" + id +
        ", content='" + content + '\'' +
        '}';
  }
}
