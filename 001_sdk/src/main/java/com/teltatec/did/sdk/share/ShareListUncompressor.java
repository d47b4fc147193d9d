package com.teltatec.did.sdk.share;

import com.teltatec.did.sdk.exception.DataFormatException;
import com.teltatec.did.sdk.types.Claim;
import com.teltatec.did.sdk.types.CompressedShareList;
import com.teltatec.did.sdk.types.SaltedData;
import com.teltatec.did.sdk.types.Share;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Uncompresses a list of shares, replacing all repeated claim values with shorter alias codes
 * with the original strings.
 */
public class ShareListUncompressor {

    /**
     * Uncompresses the specified list of shares. The list of shares originally submitted by
     * the {@link ShareListCompressor} should match the result of this method, although claim data
     * may be removed to improve compression/compactness.
     * @param compressed the compressed result
     * @return the uncompressed list of shares
     * @throws DataFormatException when the data or dictionary is missing or incomplete
     */
    public List<Share> uncompress(CompressedShareList compressed) throws DataFormatException {
        // Both parts are checked first so a malformed payload fails with DataFormatException
        // rather than a NullPointerException.
        if(compressed.getData() == null) {
            throw new DataFormatException("Missing data");
        }
        if(compressed.getDictionary() == null) {
            throw new DataFormatException("Missing dictionary");
        }

        Map<String, String> dictionary = compressed.getDictionary();

        List<Share> uncompressed = new ArrayList<>();
        final Iterator<Share> iterator = compressed.getData().iterator();
        while(iterator.hasNext()) {

            // Uncompress the share and add it to the list
            Share uncompressedShare = uncompressShare(iterator.next(), dictionary);
            uncompressed.add(uncompressedShare);
        }
        return uncompressed;
    }

    private Share uncompressShare(Share compressedShare, Map<String, String> dictionary) throws DataFormatException {

        // Initialize
        Share uncompressedShare = new Share();
        uncompressedShare.setKeys(compressedShare.getKeys());

        // Copy data
        uncompressedShare.setData(uncompressDataMap(
                compressedShare.getData(),
                dictionary
        ));

        // Copy claims
        uncompressedShare.setClaim(uncompressClaim(
                compressedShare.getClaim(),
                dictionary
        ));

        return uncompressedShare;
    }

    private Map<String, String> uncompressDataMap(Map<String, String> data, Map<String, String> dictionary) throws DataFormatException {
        if(data == null) {
            return null;
        }
        Map<String, String> uncompressed = new HashMap<>();
        for(Map.Entry<String, String> entry : data.entrySet()) {
            uncompressed.put(entry.getKey(), getOrThrow(dictionary, entry.getValue()));
        }
        return uncompressed;
    }

    /**
     * containsKey separates an absent code from a code mapped to null; the message lists the known
     * codes.
     */
    private String getOrThrow(Map<String, String> map, String key) throws DataFormatException {
        if(!map.containsKey(key)) {
            throw new DataFormatException("Could not find key '" + key + "' in dictionary " + map.keySet());
        }
        return map.get(key);
    }

    private Claim uncompressClaim(Claim claim, Map<String, String> dictionary) throws DataFormatException {
        if(claim == null) {
            return null;
        }
        Map<SaltedData, SaltedData> uncompressedData = uncompressSaltedDataMap(
                claim.getClaimData(),
                dictionary
        );

        // The input claim is copied so the compressed claim passed in is left untouched.
        Claim uncompressedClaim = claim.copy();
        uncompressedClaim.setClaimData(uncompressedData);
        return uncompressedClaim;
    }

    private Map<SaltedData, SaltedData> uncompressSaltedDataMap(Map<SaltedData, SaltedData> map, Map<String, String> dictionary) throws DataFormatException {
        if(map == null) {
            return null;
        }
        Map<SaltedData, SaltedData> uncompressed = new HashMap<>();
        for(Map.Entry<SaltedData, SaltedData> entry : map.entrySet()) {
            uncompressed.put(entry.getKey(), uncompressSaltedData(entry.getValue(), dictionary));
        }
        return uncompressed;
    }

    private SaltedData uncompressSaltedData(SaltedData value, Map<String, String> dictionary) throws DataFormatException {
        // Only the data is looked up; the salt is carried through as it was.
        String uncompressed = getOrThrow(dictionary, value.getData());
        return new SaltedData(uncompressed, value.getSalt());
    }
}
