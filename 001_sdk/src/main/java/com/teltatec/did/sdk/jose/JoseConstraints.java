/*
 * Shared algorithm whitelists for JOSE processing. Signatures may use only RS256, RS384 or RS512,
 * key management only RSA-OAEP-256, and content encryption only A128CBC-HS256. Consumers that
 * apply these reject any other algorithm.
 */
package com.teltatec.did.sdk.jose;

import org.jose4j.jwa.AlgorithmConstraints;

public final class JoseConstraints {

    private JoseConstraints() {

    }

    public static final AlgorithmConstraints JWS_ALGORITHM_CONSTRAINTS = new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT, "RS256", "RS384", "RS512");
    public static final AlgorithmConstraints JWE_ALGORITHM_CONSTRAINTS = new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT, "RSA-OAEP-256");
    public static final AlgorithmConstraints CONTENT_ALGORITHM_CONSTRAINTS = new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT, "A128CBC-HS256");

}
