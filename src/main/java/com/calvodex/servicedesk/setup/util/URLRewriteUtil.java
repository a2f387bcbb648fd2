package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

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
     * The URL (without the leading "/") that a portal alias URI "/portal/<alias>" redirects to: the home page of the
     * portal whose HelpDeskAdditionalInfo.ALIAS_URL is the alias; null when the URI is served as it is.
     */
    public String getAliasRedirectionURL(String uri, HttpServletRequest request, HttpServletResponse response) {
        String alias = uri.substring(uri.indexOf("/portal/") + "/portal/".length());
        try {
            DataObject info = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("HelpDeskAdditionalInfo",
                    new Criteria(Column.getColumn("HelpDeskAdditionalInfo", "ALIAS_URL"), alias, QueryConstants.EQUAL));
            if (!alias.isEmpty() && info.containsTable("HelpDeskAdditionalInfo")) {
                return "ui/home?isFirstLogin=true&PORTALID=" + info.getFirstValue("HelpDeskAdditionalInfo", "HELPDESKID");
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Portal alias could not be looked up", e);
        }
        LOGGER.log(Level.FINE, "No portal alias redirection for {0}", uri);
        return null;
    }
}
