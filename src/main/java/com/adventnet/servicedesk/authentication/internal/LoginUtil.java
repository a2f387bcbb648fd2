package com.adventnet.servicedesk.authentication.internal;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Sign-in helpers: the details of a sign-in attempt kept for its user audit, and the sign-in page's settings.
 */
public class LoginUtil {

    private static final Logger LOGGER = Logger.getLogger(LoginUtil.class.getName());
    private static final LoginUtil INSTANCE = new LoginUtil();

    /**
     * Request attribute holding the audit keys of the sign-in attempt (a Map of key to value).
     */
    public static final String USER_AUDIT_KEYS_ATTRIBUTE = "LOGIN_USER_AUDIT_KEYS";

    public LoginUtil() {
    }

    public static LoginUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Adds a key (for example "message" or "status_code") to the user audit of the request's sign-in attempt; a
     * later value of the same key replaces the earlier one.
     */
    @SuppressWarnings("unchecked")
    public void addUserAuditKeys(HttpServletRequest request, String key, String value) {
        Map<String, String> auditKeys = (Map<String, String>) request.getAttribute(USER_AUDIT_KEYS_ATTRIBUTE);
        if (auditKeys == null) {
            auditKeys = new LinkedHashMap<>();
            request.setAttribute(USER_AUDIT_KEYS_ATTRIBUTE, auditKeys);
        }
        auditKeys.put(key, value);
        LOGGER.log(Level.FINE, "Sign-in audit key {0} = {1}", new Object[]{key, value});
    }

    /**
     * True when the sign-in page encrypts the password with the server's public key before sending it
     * (GlobalConfig PASSWORD_ENCRYPTION / SECURITY_SETTINGS, off by default).
     */
    public Boolean isPasswordEncryptEnabled() throws Exception {
        return Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("PASSWORD_ENCRYPTION", "SECURITY_SETTINGS", "false"));
    }
}
