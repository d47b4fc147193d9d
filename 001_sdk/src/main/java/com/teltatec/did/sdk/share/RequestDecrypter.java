package com.teltatec.did.sdk.share;

import com.teltatec.did.sdk.exception.DataFormatException;
import com.teltatec.did.sdk.jose.NestedJwtConsumer;
import com.teltatec.did.sdk.json.JsonUtil;
import com.teltatec.did.sdk.types.CompressedShareList;
import com.teltatec.did.sdk.types.DataValidationRequest;
import com.teltatec.did.sdk.types.EncryptedDataValidationRequest;
import com.teltatec.did.sdk.types.Share;
import com.squareup.moshi.JsonAdapter;

import java.io.IOException;
import java.util.List;

import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.MalformedClaimException;

/**
 * Utility for parsing {@link EncryptedDataValidationRequest}s.
 */
public class RequestDecrypter {

    /**
     * Built once from the shared public-key JsonUtil and reused by every decrypter.
     */
    private static final JsonAdapter<CompressedShareList> JSON_ADAPTER =
            JsonUtil.simple().adapter(CompressedShareList.class);
    private final NestedJwtConsumer nestedJwtConsumer;
    private final ShareListUncompressor uncompressor;

    /**
     * Builds a new {@link RequestDecrypter} instance.
     */
    public RequestDecrypter() {
        nestedJwtConsumer = new NestedJwtConsumer();
        uncompressor = new ShareListUncompressor();
    }

    /**
     * Decrypts an {@link EncryptedDataValidationRequest} and returns the original
     * {@link DataValidationRequest}.
     * @param encrypted the encrypted request to decrypt
     * @param senderPublicKeySet the public key of the sender, used to verify the signature of the nested JWT
     * @param receiverPrivateKeySet the private key of the receiver, used to decrypt the nested JWT
     * @return the decrypted {@link DataValidationRequest}
     * @throws DataFormatException when decrypting or decompressing the data fails
     */
    public DataValidationRequest decrypt(
            EncryptedDataValidationRequest encrypted,
            JsonWebKeySet senderPublicKeySet,
            JsonWebKeySet receiverPrivateKeySet
    ) throws DataFormatException {

        // Build decrypted share request
        DataValidationRequest request = new DataValidationRequest();
        // Routing fields are copied in plain form; only the data field is carried inside the
        // nested JWT.
        request.setApplicationId(encrypted.getApplicationId());
        request.setPushToken(encrypted.getPushToken());
        request.setPushSandbox(encrypted.isPushSandbox());
        request.setEntityId(encrypted.getEntityId());
        request.setOsType(encrypted.getOsType());

        // Parse and validate inner content
        String jwt = encrypted.getData();
        // Signature check and decryption happen here, before any claim is trusted.
        JwtClaims jwtClaims = nestedJwtConsumer.readJwtClaims(jwt, senderPublicKeySet, receiverPrivateKeySet);

        String messageType = readClaim(jwtClaims, MessageClaim.TYPE);
        String messageVersion = readClaim(jwtClaims, MessageClaim.VERSION);
        // A missing type or version also fails here.
        if (MessageValue.SHARE.equals(messageType) && MessageValue.VERSION.equals(messageVersion)) {

            // Copy unique token
            String uniqueToken = readClaim(jwtClaims, MessageClaim.UNIQUE_TOKEN);
            // A missing token claim reads as null and is stored as null.
            request.setUniqueToken(uniqueToken);

            // Read compressed list
            String json = jwtClaims.getRawJson();
            try {
                // The whole claim set is read as a compressed list, so the data and dictionary
                // claims map onto it while other claims are ignored.
                CompressedShareList compressedShareList = JSON_ADAPTER.fromJson(json);
                // A JSON null body leaves the request without shares rather than failing.
                if (compressedShareList != null) {

                    // Decompress share list
                    List<Share> shares = uncompressor.uncompress(compressedShareList);

                    // Copy decompressed share list
                    request.setShares(shares);
                }
            } catch (IOException e) {
                throw new DataFormatException("Could not convert from JSON", e);
            }
        } else {
            throw new DataFormatException(
                    String.format(
                            "Expected message of type 'share' and version '2.0' and got '%s' - '%s'",
                            messageType,
                            messageVersion
                    )
            );
        }
        return request;
    }

    /**
     * Turns a claim of the wrong type into DataFormatException; an absent claim returns null.
     */
    private String readClaim(JwtClaims claims, String key) throws DataFormatException {
        try {
            return claims.getStringClaimValue(key);
        } catch (MalformedClaimException e) {
            throw new DataFormatException(String.format("Could not read message '%s'", key), e);
        }
    }
}
