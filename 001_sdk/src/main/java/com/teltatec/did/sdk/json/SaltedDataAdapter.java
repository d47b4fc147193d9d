package com.teltatec.did.sdk.json;

import com.teltatec.did.sdk.types.Salt;
import com.teltatec.did.sdk.types.SaltedData;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

/**
 * Manual JSON serialization of {@link SaltedData} as a single string, with data and salt
 * separated by a delimiter character.
 */
public class SaltedDataAdapter {

    /**
     * A control character is used so ordinary text data is unlikely to contain it; data holding it
     * would split at the wrong place.
     */
    private static final char JSON_DELIMITER = (char) 1;

    @ToJson
    public String toJson(SaltedData saltedData) {
        // Example: data "abc" and salt "xyz" become "abc", the delimiter, then "xyz".
        return saltedData.getData() + JSON_DELIMITER + saltedData.getSalt();
    }

    @FromJson
    public SaltedData fromJson(String jsonValue) {
        // Splits at the first delimiter only, so any later delimiter stays part of the salt.
        final int idx = jsonValue.indexOf(JSON_DELIMITER);
        if(idx == -1) {
            throw new IllegalArgumentException("Invalid SaltedData JSON value: does not contain delimiter");
        }
        final String data = jsonValue.substring(0, idx);
        final String salt = jsonValue.substring(idx + 1);
        return new SaltedData(data, new Salt(salt));
    }
}
