/*
 * Stand-in for the security framework's authentication provider base (com.adventnet.iam.security): the security
 * filter asks the provider named in the security settings file (authentication.provider) whether a request that
 * needs authentication is authenticated. Written from its callers in this project; the application overrides it.
 */
package com.adventnet.iam.security;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ZSecAuthenticationProviderImpl {

    public ZSecAuthenticationProviderImpl() {
    }

    /**
     * True when the request is authenticated. The base knows no way to authenticate a request: false.
     */
    public boolean isAuthenticated(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        return false;
    }

    /**
     * The value of the single sign-on cookie of the request; the base knows no such cookie: null.
     */
    public String GET_IAM_COOKIE(HttpServletRequest request) {
        return null;
    }

    /**
     * The address of the client, used to count throttled requests by caller. The base takes the connection's
     * address as given.
     */
    public String getRemoteAddr(HttpServletRequest request, String remoteIp) {
        return remoteIp;
    }
}
