package com.adventnet.servicedesk.utils;

import java.util.TreeMap;

/**
 * Asset helpers of the managed-service-provider (MSP) edition.
 */
public class MSPAssetUtil {

    /** The one instance, handed out by MSPFactory.getMSPAssetUtil(). */
    static final MSPAssetUtil INSTANCE = new MSPAssetUtil();

    private MSPAssetUtil() {
    }

    /**
     * The LDAP domains of the account (all accounts for null), domain name to its id, sorted by name. Accounts and
     * their LDAP domains exist only in the MSP edition, which is not licensed here: an empty map.
     */
    public TreeMap<String, Long> getDomainsForLDAP(Long accountId) {
        return new TreeMap<>();
    }
}
