/*
 * Switches of features that can be turned off for the whole install. Each switch is read once, at class load, from
 * the system property of the same name ("true" or "false"); a switch that is not set is on.
 */
package com.calvodex.servicedesk.utils;

public class FeatureConfigurator {

    /**
     * The bundled Redis cache server (external cache); it decides the start of the server on MSP and SCP editions.
     */
    public static final boolean IS_REDIS_CACHE_ENABLED = isEnabled("IS_REDIS_CACHE_ENABLED");

    /**
     * Non-login (public) pages and API calls of custom modules.
     */
    public static final boolean IS_CM_NONLOGIN_ENABLED = isEnabled("IS_CM_NONLOGIN_ENABLED");

    /**
     * Bell and mobile notifications of SLA escalations (MSP and SCP editions).
     */
    public static final boolean IS_SLA_BELL_AND_MOBILE_NOTIFICATION_FEATURE_ENABLED =
            isEnabled("IS_SLA_BELL_AND_MOBILE_NOTIFICATION_FEATURE_ENABLED");

    /**
     * Global search (Lucene) over the records of custom modules.
     */
    public static final boolean IS_CM_GLOBAL_SEARCH_ENABLED = isEnabled("IS_CM_GLOBAL_SEARCH_ENABLED");

    private FeatureConfigurator() {
    }

    private static boolean isEnabled(String feature) {
        return Boolean.parseBoolean(System.getProperty(feature, "true"));
    }
}
