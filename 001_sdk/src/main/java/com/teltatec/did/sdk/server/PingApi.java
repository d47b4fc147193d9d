package com.teltatec.did.sdk.server;

/** A collection of URLs pointing to Ping's API to facilitate testing and onboarding. */
public final class PingApi {
    /** NA = North America Root URL of the hosted environment. */
    public static final String PRODUCTION_NA_BASE_URL = "https://api.pingone.com/v1/";

    /** EU = European Union Root URL of the hosted environment. */
    public static final String PRODUCTION_EU_BASE_URL = "https://api.pingone.eu/v1/";

    /** AP = Asia-Pacific Root URL of the hosted environment. */
    public static final String PRODUCTION_AP_BASE_URL = "https://api.pingone.asia/v1/";

    /** Root URL of the hosted onboarding environment. */
    public static final String ORT_BASE_URL = "https://api-staging.pingone.com/v1/";

    /** Root URL of the hosted test environment. */
    public static final String TEST_BASE_URL = "https://api-test.pingone.com/v1/";

    /**
     * Constants only; the private constructor stops instances.
     */
    private PingApi() {
        // no need to instantiate
    }
}
