/*
 * Stand-in for the authentication framework's PAM (com.adventnet.authentication): the password sign-in through the
 * configured login modules. Sign-in itself is not part of this fragment: there is no password store, so every
 * password sign-in is refused with a LoginException, which the callers report as a failed login. Written from its
 * callers in this project.
 */
package com.adventnet.authentication;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

public class PAM {

    private static final Logger LOGGER = Logger.getLogger(PAM.class.getName());

    /**
     * Name of the request parameter that carries the domain of the login name ("-" for no domain).
     */
    public static final String DOMAINNAME = "domainName";

    private PAM() {
    }

    /**
     * Signs the user in to the service with the password, through the login module named by the request parameter
     * AUTHRULE_NAME. No password store exists in this fragment, so the sign-in is always refused.
     */
    public static void login(String loginName, String password, String service, HttpServletRequest request) throws LoginException {
        LOGGER.log(Level.INFO, "Password sign-in to service {0} through {1} refused: no password store", new Object[]{service, request.getParameter("AUTHRULE_NAME")});
        throw new LoginException("Password sign-in is not available");
    }
}
