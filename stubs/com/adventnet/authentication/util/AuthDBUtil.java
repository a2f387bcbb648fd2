/*
 * Stand-in for the authentication framework's AuthDBUtil (com.adventnet.authentication.util): the sign-in service
 * (AaaService.NAME) a web context signs its users in to. Written from its callers in this project.
 */
package com.adventnet.authentication.util;

public class AuthDBUtil {

    private AuthDBUtil() {
    }

    /**
     * The sign-in service bound to the web context, or null when the context has none of its own (the callers then
     * use the default service "System"). No context is bound to a service of its own here: null.
     */
    public static String getServiceNameForContext(String contextPath) {
        return null;
    }
}
