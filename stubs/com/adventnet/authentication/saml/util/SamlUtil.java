/*
 * Stand-in for the authentication framework's SAML helper (com.adventnet.authentication.saml.util): whether sign-in
 * through a SAML identity provider is on. No identity provider can be configured in this fragment. Written from its
 * callers in this project.
 */
package com.adventnet.authentication.saml.util;

public class SamlUtil {

    private SamlUtil() {
    }

    /**
     * True when SAML sign-in is configured and on; no identity provider is configured here: false.
     */
    public static boolean isSamlEnabled() {
        return false;
    }
}
