package com.calvodex.servicedesk.utils;

/**
 * The account (customer of the managed-service-provider edition) the current request works in, kept per thread.
 */
public class AccountThreadLocal {

    private static final ThreadLocal<Long> ACCOUNT_ID = new ThreadLocal<>();

    private AccountThreadLocal() {
    }

    /**
     * The account of the current request; null when the request works in no account.
     */
    public static Long getAccountId() {
        return ACCOUNT_ID.get();
    }
}
