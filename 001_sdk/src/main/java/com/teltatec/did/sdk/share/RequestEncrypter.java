package com.teltatec.did.sdk.share;

import com.teltatec.did.sdk.exception.DidException;
import com.teltatec.did.sdk.jose.NestedJwtGenerator;
import com.teltatec.did.sdk.json.JsonUtil;
import com.teltatec.did.sdk.types.CompressedShareList;
import com.teltatec.did.sdk.types.DataValidationRequest;
import com.teltatec.did.sdk.types.EncryptedDataValidationRequest;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Types;

import java.util.HashMap;
import java.util.Map;

import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.lang.JoseException;

/**
 * Utility for creating {@link EncryptedDataValidationRequest}s.
 */
public class RequestEncrypter {

    /**
     * A generic map adapter so the claim map, including nested shares and dictionary, is written
     * with the SDK adapters.
     */
    private static final JsonAdapter<Map<String, Object>> JSON_ADAPTER =
            JsonUtil.simple().adapter(
                    Types.newParameterizedType(Map.class, String.class, Object.class)
            );
    private final NestedJwtGenerator nestedJwtGenerator;
    private final ShareListCompressor compressor;

    /**
     * Builds a new {@link RequestEncrypter} instance.
     */
    public RequestEncrypter() {
        nestedJwtGenerator = new NestedJwtGenerator();
        compressor = new ShareListCompressor();
    }

    /**
     * Wraps the specified request in an {@link EncryptedDataValidationRequest} instance.
     * @param request the request to encrypt
     * @param senderPrivateKeySet the private key of the sender, used to sign the nested JWT
     * @param receiverPublicKeySet the public key of the receiver, used to encrypt the nested JWT
     * @return the wrapped {@link EncryptedDataValidationRequest}
     * @throws JoseException when encrypting the data fails
     */
    public EncryptedDataValidationRequest encrypt(
            DataValidationRequest request,
            JsonWebKeySet senderPrivateKeySet,
            JsonWebKeySet receiverPublicKeySet
    ) throws JoseException {

        // Initialize basic data
        EncryptedDataValidationRequest encrypted = new EncryptedDataValidationRequest();
        // Routing fields stay outside the encrypted payload so they can be read without the
        // receiver key.
        encrypted.setApplicationId(request.getApplicationId());
        encrypted.setPushToken(request.getPushToken());
        encrypted.setPushSandbox(request.isPushSandbox());
        encrypted.setOsType(request.getOsType());
        encrypted.setEntityId(request.getEntityId());

        // Compress the share list
        CompressedShareList compressedShareList = compressor.compress(request.getShares());

        // Build JWT claims
        Map<String, Object> claimMap = new HashMap<>();
        claimMap.put(MessageClaim.TYPE, MessageValue.SHARE);
        claimMap.put(MessageClaim.VERSION, MessageValue.VERSION);
        claimMap.put(MessageClaim.UNIQUE_TOKEN, request.getUniqueToken());

        claimMap.put(MessageClaim.DATA, compressedShareList.getData());
        claimMap.put(MessageClaim.DICTIONARY, compressedShareList.getDictionary());

        // The claims go through Moshi and are then parsed back, so the SDK adapters shape nested
        // values before jose4j sees them.
        String jsonClaims = JSON_ADAPTER.toJson(claimMap);
        JwtClaims jwtClaims;
        try {
            jwtClaims = JwtClaims.parse(jsonClaims);
        } catch (InvalidJwtException e) {
            // DidException is thrown here although the method only declares JoseException, so
            // callers should also expect it.
            throw new DidException("Could not create JWT claims", e);
        }

        // Sign and encrypt data
        String jwt = nestedJwtGenerator.createNestedJwt(jwtClaims, senderPrivateKeySet, receiverPublicKeySet);
        encrypted.setData(jwt);

        return encrypted;
    }
}
