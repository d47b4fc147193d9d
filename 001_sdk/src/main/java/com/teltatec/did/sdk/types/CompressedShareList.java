package com.teltatec.did.sdk.types;

import java.util.List;
import java.util.Map;

/**
 * Shares whose values are replaced by codes, and the dictionary that maps each code back to its
 * value.
 */
public class CompressedShareList {
    /**
     * Share values here are codes; without the dictionary, or with a code it lacks, uncompressing
     * fails with DataFormatException.
     */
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
}
