package com.adventnet.servicedesk.utils;

import java.util.regex.Pattern;

/**
 * Accounts (customers) of the managed-service-provider (MSP) edition.
 */
public class AccountUtilStub {

    /**
     * The path of an account's logo: "/api/v3/accounts/<id>/logo". Under the MSP edition a GET of it with a "key"
     * parameter is authorised by the key, without a signed-in session.
     */
    public static final Pattern ACCOUNT_LOGO_URL_PATTERN = Pattern.compile("/api/v3/accounts/[0-9]+/logo");

    /** The one instance, handed out by MSPFactory.getAccountUtil(). */
    static final AccountUtilStub INSTANCE = new AccountUtilStub();

    private AccountUtilStub() {
    }

    /**
     * The account whose login URL (the address its users sign in at) is the given one, or null when none is. Only
     * the MSP edition has accounts; it is not licensed here, so no account has one: null.
     */
    public Long getAccountForLoginUrl(String loginUrl) {
        return null;
    }

    /**
     * The account whose login web URL (host name) is the given one, or null; see getAccountForLoginUrl.
     */
    public Long getAccountForLoginWebUrl(String loginWebUrl) {
        return null;
    }

    /**
     * The accounts the user may see. Only the MSP edition has accounts; it is not licensed here: none.
     */
    public java.util.Set<Long> getUserAccounts_ReadOnly(Long userId) {
        return java.util.Collections.emptySet();
    }

    /**
     * The account of the service provider itself (the MSP organisation); null, as no account exists here.
     */
    public Long getMSPOrganization() {
        return null;
    }

    /**
     * The criteria matching records shared with the accounts through account groups of the entity; null (no
     * account groups exist here), which adds nothing when merged.
     */
    public com.adventnet.ds.query.Criteria getAGCriteriaForAccs(String entityName, Object[] accountIds) {
        return null;
    }

    /**
     * Adds to the request the accounts of the account groups it names; no account groups exist here.
     */
    public void loadAccIdsOfAccGroups(com.calvodex.sdpod.v3api.APIRequest apiRequest) {
        // no account groups
    }
}
