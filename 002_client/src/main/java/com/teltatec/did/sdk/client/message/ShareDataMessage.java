/*
 * Message subclass that carries shares in compressed form, with the same two fields as
 * CompressedShareList. data holds the shares with coded values, and dictionary maps each code back
 * to its value. It is mutable and does no checks.
 */
package com.teltatec.did.sdk.client.message;

import com.teltatec.did.sdk.types.Share;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Carries shares in compressed form: their data and the dictionary to uncompress it.
 */
public class ShareDataMessage extends Message {

  private List<Share> data;
  private Map<String, String> dictionary;

  public List<Share> getData() {
    return data;
  }

  public void setData(List<Share> data) {
    this.data = data;
  }

  public Map<String, String> getDictionary() {
    return dictionary;
  }

  public void setDictionary(Map<String, String> dictionary) {
    this.dictionary = dictionary;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // The class test above guarantees that the cast below succeeds, and super.equals adds the
    // comparison of message and challenge.
    if (!super.equals(o)) {
      return false;
    }
    ShareDataMessage that = (ShareDataMessage) o;
    return Objects.equals(data, that.data) &&
        Objects.equals(dictionary, that.dictionary);
  }

  @Override
  public int hashCode() {
    // Folds in the base hash, so messages that are equal on all four fields also get equal hashes.
    return Objects.hash(super.hashCode(), data, dictionary);
  }

  @Override
  public String toString() {
    return "ShareDataMessage{" +
        "data=" + data +
        ", dictionary=" + dictionary +
        ", message='" + message + '\'' +
        ", challenge=" + challenge +
        '}';
  }
}
