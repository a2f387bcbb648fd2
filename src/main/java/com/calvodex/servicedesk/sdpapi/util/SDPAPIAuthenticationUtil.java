package com.calvodex.servicedesk.sdpapi.util;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Authentication checks of API requests.
 */
public class SDPAPIAuthenticationUtil {

    private static final Logger LOGGER = Logger.getLogger(SDPAPIAuthenticationUtil.class.getName());
    private static final List<String> LOCAL_ADDRESSES = Arrays.asList("127.0.0.1", "0:0:0:0:0:0:0:1", "::1");

    private static SDPAPIAuthenticationUtil instance = null;

    public static synchronized SDPAPIAuthenticationUtil getInstance() {
        if (instance == null) {
            instance = new SDPAPIAuthenticationUtil();
        }
        return instance;
    }

    /**
     * True when the request comes from this machine (a loopback address).
     */
    public boolean isRequestFromLocalhost(HttpServletRequest request) {
        return LOCAL_ADDRESSES.contains(request.getRemoteAddr());
    }

    /**
     * True when the API may be called without a secure (single sign-on) session while unsecured API calls are
     * restricted. No API is on that allow-list.
     */
    public boolean isAllowedAPI(String path, String method, boolean isV3, String requestFrom) {
        LOGGER.fine("Not on the unsecured-API allow-list: " + method + " " + path);
        return false;
    }

    /**
     * Passes when the security layer has authenticated the request's user (the user id is set for the thread);
     * throws a ServiceDeskException otherwise.
     */
    public void invokeApiAuthentication(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm, String format) throws Exception {
        if (MDHThreadLocal.getUserId() == null) {
            throw MessageUtil.getInstance().constructSDException("sdp.api.authentication.failed");
        }
    }

    /**
     * Passes when the API call has a user: MDHFilter has set the user of the signed-in session, technician key or
     * mobile key for the thread. Throws otherwise. Sign-in itself is not part of this fragment.
     */
    public static void authenticateAPICall(HttpServletRequest request) throws Exception {
        if (MDHThreadLocal.getUserId() == null) {
            throw MessageUtil.getInstance().constructSDException("sdp.api.authentication.failed");
        }
    }
}
