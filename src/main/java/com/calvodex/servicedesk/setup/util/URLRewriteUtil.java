package com.calvodex.servicedesk.setup.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Rewrites of portal URLs ("/portal/<alias>...").
 */
public class URLRewriteUtil {

    private static final Logger LOGGER = Logger.getLogger(URLRewriteUtil.class.getName());
    private static final URLRewriteUtil INSTANCE = new URLRewriteUtil();

    private URLRewriteUtil() {
    }

    public static URLRewriteUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The URL (without the leading "/") that a portal alias URI redirects to, or null when the URI is served as it
     * is. No portal aliases are defined in this fragment, so every URI is served as it is.
     */
    public String getAliasRedirectionURL(String uri, HttpServletRequest request, HttpServletResponse response) {
        LOGGER.log(Level.FINE, "No portal alias redirection for {0}", uri);
        return null;
    }
}
