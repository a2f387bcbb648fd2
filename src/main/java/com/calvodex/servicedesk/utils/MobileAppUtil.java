package com.calvodex.servicedesk.utils;

/**
 * Settings of the mobile apps.
 */
public class MobileAppUtil {

    /**
     * The address the mobile app listens on for the result of a SAML sign-in started from the app (its own URL
     * scheme, which the device hands to the app).
     */
    public static final String APP_SAML_ENDPOINT = "sdpmobileapp://saml/response";

    private MobileAppUtil() {
    }

    /**
     * The address the result of a SAML sign-in from the mobile app is redirected to; see APP_SAML_ENDPOINT.
     */
    public static String getAppSamlEndpoint() {
        return APP_SAML_ENDPOINT;
    }
}
