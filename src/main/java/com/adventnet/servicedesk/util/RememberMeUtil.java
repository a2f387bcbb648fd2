package com.adventnet.servicedesk.util;

import com.adventnet.authentication.util.AuthUtil;

/**
 * Sign-in by login name: finds the user a login name and domain belong to.
 */
public class RememberMeUtil {

    public RememberMeUtil() {
    }

    /**
     * The user id (AaaLogin.USER_ID) of the login name in the domain ("-" or null for no domain), or null when
     * there is no such login.
     */
    public Long getUserId(String loginName, String domainName) throws Exception {
        return AuthUtil.getUserId(loginName, domainName);
    }
}
