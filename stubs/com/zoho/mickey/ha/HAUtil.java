/*
 * Stands in for the framework's high-availability helper (com.zoho.mickey.ha.HAUtil). This install is a single node
 * with no high-availability pair, so high availability is never enabled.
 */
package com.zoho.mickey.ha;

public class HAUtil {

    private HAUtil() {
    }

    /**
     * False: a single node has no partner to fail over to.
     */
    public static boolean isHAEnabled() {
        return false;
    }
}
