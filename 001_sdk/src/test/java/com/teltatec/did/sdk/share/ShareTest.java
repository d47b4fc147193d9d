/*
 * Tests the sharing path. Shares are compressed into coded values plus a dictionary and then
 * uncompressed, data validation requests are encrypted into a nested JWT and then decrypted, and
 * messages with a wrong type or version are refused. Fixed sender and receiver key sets are shared
 * by all tests. Each share built here carries a freshly created claim signed with the sender's
 * signing key.
 */
package com.teltatec.did.sdk.share;

import com.teltatec.did.sdk.claim.ClaimGenerator;
import com.teltatec.did.sdk.claim.ClaimVerifier;
import com.teltatec.did.sdk.exception.DataFormatException;
import com.teltatec.did.sdk.jose.JwksGenerator;
import com.teltatec.did.sdk.jose.JwksKeyUtil;
import com.teltatec.did.sdk.jose.NestedJwtGenerator;
import com.teltatec.did.sdk.types.Claim;
import com.teltatec.did.sdk.types.CompressedShareList;
import com.teltatec.did.sdk.types.DataValidationRequest;
import com.teltatec.did.sdk.types.EncryptedDataValidationRequest;
import com.teltatec.did.sdk.types.OsType;
import com.teltatec.did.sdk.types.Share;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwt.JwtClaims;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ShareTest {
    private static final JsonWebKeySet SENDER_KEYS = new JwksGenerator().generate();
    private static final JsonWebKeySet RECEIVER_KEYS = new JwksGenerator().generate();

    private final ClaimGenerator claimGenerator = new ClaimGenerator();

    /**
     * Sets keys and the claim but leaves the share's data null; tests that need data set it
     * themselves.
     */
    private Share share(Map<String, String> claimData, List<String> keys) {
        Share share = new Share();
        share.setKeys(keys);
        share.setClaim(claimGenerator.create(UUID.randomUUID(), UUID.randomUUID(), claimData,
                new JwksKeyUtil().getSigningKey(SENDER_KEYS)));
        return share;
    }

    @Test
    void compressedSharesKeepOnlySharedKeysAndStillVerify() throws Exception {
        Share share = share(Map.of("firstName", "Ada", "lastName", "Lovelace", "country", "UK"), List.of("firstName", "country"));
        share.setData(Map.of("firstName", "Ada", "country", "UK"));

        CompressedShareList compressed = new ShareListCompressor().compress(List.of(share));
        List<Share> shares = new ShareListUncompressor().uncompress(compressed);

        // The dictionary holds two entries, matching the two shared keys rather than the three
        // keys in the claim.
        assertEquals(2, compressed.getDictionary().size());
        Claim claim = shares.get(0).getClaim();
        // After uncompressing, the claim holds only the shared keys and still verifies against the
        // sender's keys, while the original share's claim keeps all three.
        assertEquals(Map.of("firstName", "Ada", "country", "UK"), claim.getData());
        assertEquals(share.getData(), shares.get(0).getData());
        assertEquals(3, share.getClaim().getData().size());
        new ClaimVerifier().verify(claim, SENDER_KEYS);

        // A claim whose claimData is null comes back with an empty map, not null.
        share.setClaim(Claim.fromJson("{\"claimData\":null}"));
        assertEquals(Map.of(), new ShareListUncompressor().uncompress(new ShareListCompressor().compress(List.of(share))).get(0).getClaim().getClaimData());
    }

    @Test
    void missingDictionaryOrCodeIsRefused() {
        CompressedShareList compressed = new ShareListCompressor().compress(List.of(share(Map.of("firstName", "Ada"), List.of("firstName"))));
        ShareListUncompressor uncompressor = new ShareListUncompressor();

        // Both an empty dictionary and a null one leave the codes unresolvable, and both are
        // refused with DataFormatException.
        compressed.setDictionary(Map.of());
        assertThrows(DataFormatException.class, () -> uncompressor.uncompress(compressed));
        compressed.setDictionary(null);
        assertThrows(DataFormatException.class, () -> uncompressor.uncompress(compressed));
    }

    @Test
    void encryptedRequestDecryptsToTheSameRequest() throws Exception {
        DataValidationRequest request = new DataValidationRequest();
        request.setApplicationId(UUID.randomUUID());
        request.setPushToken("push-token");
        request.setOsType(OsType.ANDROID);
        request.setUniqueToken("unique");
        request.setShares(List.of(share(Map.of("firstName", "Ada"), List.of("firstName"))));

        // Encrypts with the sender's and receiver's key sets. Decrypting with the same two gives a
        // request equal to the original, shares included.
        EncryptedDataValidationRequest encrypted = new RequestEncrypter().encrypt(request, SENDER_KEYS, RECEIVER_KEYS);

        assertEquals(request, new RequestDecrypter().decrypt(encrypted, SENDER_KEYS, RECEIVER_KEYS));
    }

    @Test
    void wrongMessageTypeOrVersionIsRefused() throws Exception {
        // Each pair sets type and version directly on the JWT claims, without going through
        // RequestEncrypter, so the refusal comes from the decrypter's own check of these two
        // claims.
        for (String[] typeAndVersion : new String[][]{{"claim", "2.0"}, {"share", "1.0"}}) {
            JwtClaims claims = new JwtClaims();
            claims.setStringClaim(MessageClaim.TYPE, typeAndVersion[0]);
            claims.setStringClaim(MessageClaim.VERSION, typeAndVersion[1]);
            EncryptedDataValidationRequest encrypted = new EncryptedDataValidationRequest();
            // Uses the overload that takes only the two key sets, with no sender or receiver ids.
            encrypted.setData(new NestedJwtGenerator().createNestedJwt(claims, SENDER_KEYS, RECEIVER_KEYS));

            assertThrows(DataFormatException.class, () -> new RequestDecrypter().decrypt(encrypted, SENDER_KEYS, RECEIVER_KEYS));
        }
    }
}
