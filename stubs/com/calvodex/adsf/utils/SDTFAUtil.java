/*
 * Stand-in for the two-factor authentication framework's SDTFAUtil (com.calvodex.adsf.utils): only the members its
 * callers in this project use.
 */
package com.calvodex.adsf.utils;

import java.util.Map;

public class SDTFAUtil {

    /**
     * The URI of the second-factor step of sign-in, reached before the user is signed in (a non-login URI).
     */
    public static final String adsAuthenticatorServletURL = "/RestAPI/TwoFactorAction";

    private static final SDTFAUtil INSTANCE = new SDTFAUtil();

    private SDTFAUtil() {
    }

    public static SDTFAUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Puts the admin-audit parameters of an organisation-wide two-factor settings change into the map: module and
     * entity "two_factor_authentication".
     */
    public void populateParamMapForGlobalTFA(Map<String, Object> paramMap) {
        paramMap.put("module", "two_factor_authentication");
        paramMap.put("entity", "two_factor_authentication");
    }
}
