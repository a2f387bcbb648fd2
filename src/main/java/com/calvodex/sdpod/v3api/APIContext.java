/*
 * Keeps the state of the v3 call running on the current thread in one lazily built Context per
 * thread, written by setters such as setAPIrequest and read back anywhere later on that thread.
 * getNavigationInfo and getLoggedInUserId combine this state with fallbacks: the parsed URL, and
 * the thread's MDH user. Values stay on the thread until clearThreadLocal removes the whole
 * Context.
 */
package com.calvodex.sdpod.v3api;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * What the current thread's v3 call keeps at hand: the API request, the parsed URL, the Accept header, the portal,
 * the client's address and user agent, and a free map. clearThreadLocal() forgets all of it.
 */
public class APIContext {

    /**
     * withInitial gives each thread its own Context on first get(), and again after remove().
     * Getters therefore never see a null Context, though its fields may be null.
     */
    private static final ThreadLocal<Context> CONTEXT = ThreadLocal.withInitial(Context::new);

    private static class Context {
        private APIRequest apiRequest;
        private URIParseResult uriParseResult;
        private String acceptHeader;
        private String portal;
        private String clientIP;
        private String userAgent;
        /**
         * getThreadLocal hands this live map to callers, who write to it directly.
         */
        private final Map<String, Object> values = new HashMap<>();
    }

    /**
     * getHeader gives null for an absent header, so these fields may be null, and each call
     * overwrites the earlier values.
     */
    public static void storeAcceptsHeaderInfo(HttpServletRequest request) {
        Context context = CONTEXT.get();
        context.acceptHeader = request.getHeader("Accept");
        context.clientIP = request.getRemoteAddr();
        context.userAgent = request.getHeader("User-Agent");
    }

    public static void storeCurrentPortal(String portal) {
        CONTEXT.get().portal = portal;
    }

    public static String getCurrentPortal() {
        return CONTEXT.get().portal;
    }

    public static void setURIContext(URIParseResult uriParseResult) {
        CONTEXT.get().uriParseResult = uriParseResult;
    }

    public static URIParseResult getURIContext() {
        return CONTEXT.get().uriParseResult;
    }

    public static NavigationInfo getNavigationInfo() {
        Context context = CONTEXT.get();
        // A stored API request wins even when its navigationInfo is null; the method then returns
        // null without consulting the parsed URL.
        if (context.apiRequest != null) {
            return context.apiRequest.navigationInfo;
        }
        return context.uriParseResult != null ? context.uriParseResult.navigationInfo : null;
    }

    public static APIRequest getAPIRequest() {
        return CONTEXT.get().apiRequest;
    }

    public static void setAPIrequest(APIRequest apiRequest) {
        CONTEXT.get().apiRequest = apiRequest;
    }

    public static void removeAPIRequest() {
        // Clears only the request; the portal, headers, URL result and map stay until
        // clearThreadLocal.
        CONTEXT.get().apiRequest = null;
    }

    /** The user the call runs as: the request's user, else the thread's logged-in user. */
    public static Long getLoggedInUserId() {
        APIRequest apiRequest = CONTEXT.get().apiRequest;
        if (apiRequest != null && apiRequest.userId != null) {
            return apiRequest.userId;
        }
        return MDHThreadLocal.getUserId();
    }

    public static String getClientIP() {
        return CONTEXT.get().clientIP;
    }

    public static String getUserAgent() {
        return CONTEXT.get().userAgent;
    }

    public static Map<String, Object> getThreadLocal() {
        return CONTEXT.get().values;
    }

    public static void clearThreadLocal() {
        // Drops the whole Context, so the next access starts from an empty one.
        CONTEXT.remove();
    }
}
