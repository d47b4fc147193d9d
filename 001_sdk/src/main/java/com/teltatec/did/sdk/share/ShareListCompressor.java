package com.teltatec.did.sdk.share;

import com.teltatec.did.sdk.types.Claim;
import com.teltatec.did.sdk.types.CompressedShareList;
import com.teltatec.did.sdk.types.SaltedData;
import com.teltatec.did.sdk.types.Share;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Compresses a list of shares, replacing all repeated claim values with shorter alias codes.
 */
public class ShareListCompressor {

    /**
     * Compresses the specified list of shares.
     * @param shares the share list
     * @return the compressed result
     */
    public CompressedShareList compress(List<Share> shares) {
        // Filtering comes first so dropped claim values never reach the dictionary.
        List<Share> filteredShares = filterClaimData(shares);

        // Compress data and certs
        Map<String, String> dictionary = createDictionary(filteredShares);
        // Maps each original string to its index code for lookups while compressing.
        Map<String, String> reverseDictionary = reverse(dictionary);
        List<Share> compressedShares = filteredShares.stream()
                .map(s -> compress(s, reverseDictionary))
                .collect(Collectors.toList());

        CompressedShareList compressedShareList = new CompressedShareList();
        compressedShareList.setData(compressedShares);
        compressedShareList.setDictionary(dictionary);
        return compressedShareList;
    }

    /**
     * For compactness, remove any unused claim data for each claim in the specified
     * list of shares.
     * @param shares the list of shares
     * @return the altered list of shares
     */
    private List<Share> filterClaimData(List<Share> shares)  {
        return shares.stream()
                .map(this::filterClaimData)
                .collect(Collectors.toList());
    }

    /**
     * For compactness, remove any unused claim data.
     * @param share the share to be compressed
     * @return the altered share
     */
    private Share filterClaimData(Share share) {
        // Get set of keys that should be kept
        Collection<String> keysToKeep;
        // Explicit keys win over the data map; with neither, every claim entry is dropped.
        if(share.getKeys() != null) {
            keysToKeep = share.getKeys();
        } else if(share.getData() != null) {
            keysToKeep = share.getData().keySet();
        } else {
            keysToKeep = Collections.emptySet();
        }


        // Filter claim data for compactness
        Share filteredShare = new Share();
        filteredShare.setKeys(share.getKeys());
        filteredShare.setData(share.getData());
        filteredShare.setClaim(filterClaimData(keysToKeep, share.getClaim()));
        return filteredShare;
    }

    /**
     * For compactness, remove any unused claim data from a claim
     * @param keysToKeep the keys that should not be removed
     * @param claim the claim to clean up
     * @return a full copy of the claim, with unused data removed
     */
    private Claim filterClaimData(Collection<String> keysToKeep, Claim claim) {
        if(claim == null || claim.getClaimData() == null) {
            return claim;
        }
        // Entries are kept only when the plain data of their key is in the kept keys; salts play
        // no part in matching.
        Map<SaltedData, SaltedData> filteredClaimData = claim.getClaimData()
                .entrySet()
                .stream()
                .filter(entry -> keysToKeep.contains(entry.getKey().getData()))
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue
                ));
        // Works on a copy so the caller's claim keeps all its data.
        Claim filtered = claim.copy();
        filtered.setClaimData(filteredClaimData);
        return filtered;
    }

    /**
     * Indexes all string values from the specified list of shares.
     * @param shares the list of shares
     * @return a dictionary matching incremental indices with strings
     */
    private Map<String, String> createDictionary(List<Share> shares) {
        // Each distinct value gets the next index in the set's iteration order, so codes are not
        // stable between runs. Example: three distinct strings get codes "0", "1" and "2".
        return getAllValues(shares).stream()
                .collect(Collectors.toMap(incrementingIndex(), Function.identity()));
    }

    /**
     * Gets a list of all strings contained in the specified list of shares.
     * @param shares a list of shares
     * @return the list of all strings
     */
    private Set<String> getAllValues(List<Share> shares) {
        return shares.stream()
                .flatMap(share -> Stream.concat(
                        share.getData() == null ? Stream.empty() : share.getData().values().stream(),
                        share.getClaim() == null || share.getClaim().getClaimData() == null ? Stream.empty() : share.getClaim().getClaimData().values().stream().map(SaltedData::getData)
                ))
                .collect(Collectors.toSet());
    }

    /**
     * Compresses the specified share.
     * @param share the share to compress
     * @param reverseDictionary a map of strings to index strings.
     * @return the compressed share
     */
    private Share compress(Share share, Map<String, String> reverseDictionary) {
        Map<String, String> compressedData = compress(share.getData(), reverseDictionary);
        Claim compressedClaim = compress(share.getClaim(), reverseDictionary);

        Share compressedShare = new Share();
        compressedShare.setKeys(share.getKeys());
        compressedShare.setData(compressedData);
        compressedShare.setClaim(compressedClaim);
        return compressedShare;
    }

    /**
     * Compresses the specified claim data
     * @param data the data to compress
     * @param reverseDictionary a map of strings to index strings.
     * @return the compressed data
     */
    private Map<String, String> compress(
            Map<String, String> data,
            Map<String, String> reverseDictionary
    ) {
        if(data == null) {
            return null;
        }
        // Every value was gathered into the dictionary, so the lookup finds it; a null data value
        // makes toMap throw.
        return data.entrySet().stream().collect(Collectors.toMap(
                Map.Entry::getKey,
                e -> reverseDictionary.get(e.getValue())
        ));
    }

    /**
     * Compresses the specified claim data
     * @param claim the claim to compress
     * @param reverseDictionary a map of strings to index strings.
     * @return the compressed claim
     */
    private Claim compress(Claim claim, Map<String, String> reverseDictionary) {
        if(claim == null || claim.getClaimData() == null) {
            return claim;
        }
        // Only the value's data is replaced by its code; keys and salts stay as they are.
        Map<SaltedData, SaltedData> compressedCertData = claim.getClaimData()
                .entrySet()
                .stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> new SaltedData(
                                reverseDictionary.get(e.getValue().getData()),
                                e.getValue().getSalt()
                        )
                ));
        Claim compressedClaim = claim.copy();
        compressedClaim.setClaimData(compressedCertData);
        return compressedClaim;
    }

    /**
     * Reverses a {@link Map}
     * @param map the input {@link Map}
     * @param <K> the key type
     * @param <V> the value type
     * @return the output {@link Map}
     */
    private <K, V> Map<V, K> reverse(Map<K, V> map) {
        // Dictionary values are distinct since they came from a set, so reversing has no duplicate
        // keys.
        return map.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getValue,
                        Map.Entry::getKey
                ));
    }

    /**
     * Creates a new function that can be used to increment string indices
     * @return the incrementing function
     */
    private Function<String, String> incrementingIndex() {
        // Counts across calls; a fresh function is needed per dictionary so codes start at "0".
        return new Function<String, String>() {
            int i = 0;

            @Override
            public String apply(String s) {
                return Integer.toString(i++);
            }
        };
    }
}
