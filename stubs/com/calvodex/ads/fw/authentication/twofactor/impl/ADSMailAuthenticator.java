/*
 * Stand-in for the two-factor framework's mail authenticator base (com.calvodex.ads.fw.authentication.twofactor.impl):
 * makes verification codes and keeps the code sent to a user until the framework's verification step reads it.
 * Written from its callers in this project; the application's SDMailAuthenticator extends it.
 */
package com.calvodex.ads.fw.authentication.twofactor.impl;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public abstract class ADSMailAuthenticator {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> SENT_CODES = new ConcurrentHashMap<>();

    public ADSMailAuthenticator() {
    }

    /**
     * The user's enrollment view, which the sign-in servlet answers after the password step.
     */
    public abstract JSONObject getEnrollmentDetails(HttpServletRequest request) throws Exception;

    /**
     * Sends a code to the address (or the user's enrolled one) and keeps it with putKey.
     */
    public abstract JSONObject sendSecretCode(HttpServletRequest request, HttpServletResponse response, String mailId);

    /**
     * A new six-digit verification code, for example "042917".
     */
    public static String generateVerificationCode() {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }

    /**
     * Keeps the code sent to the user for the mode, replacing an earlier one. An empty or null code (nothing was
     * sent) only drops the earlier code, so no empty code can ever be verified. The secret is not used by the mail
     * mode.
     */
    public void putKey(String loginName, String domainName, String code, String secret, String modeName) {
        String key = modeName + "/" + domainName + "/" + loginName;
        if (code == null || code.isEmpty()) {
            SENT_CODES.remove(key);
        } else {
            SENT_CODES.put(key, code);
        }
    }

    /**
     * True when the code is the one last sent to the user for the mode; a matched code is used up.
     */
    public boolean verifyKey(String loginName, String domainName, String code, String modeName) {
        return code != null && !code.isEmpty() && SENT_CODES.remove(modeName + "/" + domainName + "/" + loginName, code);
    }
}
