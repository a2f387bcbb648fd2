package com.calvodex.servicedesk.authentication.oauthsso;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Sign-in through OAuth identity providers (single sign-on).
 */
public class OAuthSsoUtil {

    private static final Logger LOGGER = Logger.getLogger(OAuthSsoUtil.class.getName());

    private OAuthSsoUtil() {
    }

    /**
     * The identity providers offered on the sign-in page, one JSON object each. No provider can be configured in this
     * fragment (it holds no OAuth provider settings): an empty list.
     */
    public static List<JSONObject> getLoginFeatures() throws Exception {
        return new ArrayList<>();
    }

    /**
     * Brings the providers' settings in line with a changed web URL (alias). Without configured providers there is
     * nothing to change.
     */
    public static void handleAliasChanges() {
        LOGGER.log(Level.FINE, "Web URL changed; no OAuth identity provider to update");
    }
}
