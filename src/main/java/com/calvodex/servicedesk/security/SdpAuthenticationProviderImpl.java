/*
 * Decides whether a servlet request counts as authenticated for the security filter. A session
 * carrying the JSESSIONIDSSO attribute passes at once. Requests to the API prefixes, or
 * mobile-client notification calls, with a URL rule get a chain of exemptions, otherwise an API
 * credential check. If that check throws, an error response is written and the request fails.
 * Every other path ends in failure logging and false. The class also names the SSO cookie and
 * resolves the client address behind a local proxy.
 */
package com.calvodex.servicedesk.security;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityFilter;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.URLRule;
import com.adventnet.iam.security.ZSecAuthenticationProviderImpl;
import com.adventnet.servicedesk.utils.AccountUtilStub;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIAuthenticationUtil;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.FileAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SdpAuthenticationProviderImpl extends ZSecAuthenticationProviderImpl {

    private static final Logger LOGGER = Logger.getLogger(SdpAuthenticationProviderImpl.class.getPackage().getName());

    private static final String JSESSIONIDSSO = "JSESSIONIDSSO";

    private static final String API_V3_URI = "/api/v3/";
    private static final String API_CMDB_URI = "/api/cmdb/";

    private static final String SDPAPI_URI = "/sdpapi/";
    private static final String SD_CONTEXT = "/sd/";
    private static final String SD_CONTEXT_TRAIL = "/sd";
    private static final String API_NON_LOGIN_EXECUTOR_FILENAME = "SDPAPINonLoginModuleExecutors.properties";
    /**
     * Matches a v3 image path, for example "/api/v3/x/_images/" plus 32 to 42 lowercase letters,
     * digits or underscores and an image extension. Failures on such URIs get no error body
     * written.
     */
    private static final String API_VALID_URL_PATTERN = "/api/v3/[a-z0-9_/]+/_images/[a-z0-9_]{32,42}\\.(jpeg|jpg|png|gif|bmp)$";

    private static final String APICLIENT = "APICLIENT";
    private static final String SDPMOBILE = "sdp_mobile";
    private static final String GET_NOTIFICATIONS = "/getNotifications";

    public SdpAuthenticationProviderImpl() {
    }

    @Override
    public boolean isAuthenticated(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String uri = com.adventnet.iam.security.SecurityUtil.getRequestPath(request);
        // Drops one trailing slash except on the root, so "/api/v3/requests/" becomes
        // "/api/v3/requests" before the rule lookup and the pattern matches.
        uri = (!"/".equals(uri) && uri.endsWith("/")) ? uri.substring(0, uri.length() - 1) : uri;
        // getSession() creates a session when none exists, so this check never sees a null
        // session.
        if (request.getSession().getAttribute(JSESSIONIDSSO) != null) {
            return true;
        }

        // Mobile notification calls qualify by either client header. Any URI outside these
        // prefixes skips straight to the failure block and returns false.
        if (uri.startsWith(API_V3_URI) || uri.startsWith(SDPAPI_URI) || uri.startsWith(API_CMDB_URI) || ((SDPMOBILE.equals(request.getHeader(APICLIENT)) || "sdpmobilenative".equals(request.getHeader("requestFrom"))) && uri.startsWith(GET_NOTIFICATIONS))) {
            SecurityFilterProperties securityFilterConfig = SecurityFilter.getInitParameters(request);
            URLRule urlRule = securityFilterConfig.getURLRule(uri);
            // A URI with no URL rule in the filter configuration also falls through to false.
            if (urlRule != null) {
                try {
                    // Collects the reasons to skip the credential check; only false leads to
                    // authenticateAPICall.
                    Boolean isAuthenticated = false;
                    if (SD_CONTEXT.equals(request.getContextPath())) {
                        isAuthenticated = checkIsNonLoginEntity(request);
                    }
                    if (SD_CONTEXT_TRAIL.equals(request.getContextPath())) {
                        ActionRule actionRule = (ActionRule)request.getAttribute(SecurityRequestWrapper.ZsecAttributes.urlrule.name());
                        if (actionRule != null && actionRule.isOptionalURL()) {
                            isAuthenticated = true;
                        }
                    }
                    if ("GET".equals(request.getMethod()) && request.getParameterMap().containsKey("key") && (InlineImageUtil.INLINE_IMAGE_URL_PATTERN.matcher(uri).matches() || FileAPIUtil.MISCELLANEOUS_FILE_URL_PATTERN.matcher(uri).matches() || AttachmentAPIUtil.ATTACHMENT_URL_PATTERN.matcher(uri).matches() || (ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.getInstance().isSignoffEnabled() && ServiceDeskUtil.SIGNOFF_ATTACHMENT_URL_PATTERN.matcher(uri).matches()) || (ServiceDeskUtil.isMSPLicense() && AccountUtilStub.ACCOUNT_LOGO_URL_PATTERN.matcher(uri).matches()))) {
                        isAuthenticated = true;
                    }
                    if (!isAuthenticated) {
                        // Failure is signalled only by an exception, which jumps to the catch.
                        // Reaching the next line means the call was accepted.
                        SDPAPIAuthenticationUtil.authenticateAPICall(request);
                    }
                    String apiClient = request.getHeader(APICLIENT);
                    // Tracks every cmdb call and v3 calls whose APICLIENT header is missing, is
                    // "sdp_deluge", or is neither "sdp_web" nor "sdp_mobile". For example,
                    // "sdp_web" on /api/v3/requests is not tracked, but no header is.
                    if ((uri.startsWith(API_V3_URI) && (apiClient == null || !(apiClient.equals("sdp_web") || apiClient.equals(SDPMOBILE)) || apiClient.equals("sdp_deluge"))) || uri.startsWith(API_CMDB_URI)) {
                        SDPAPIUtil.trackExternalAPIUsage(uri, request, apiClient);
                    }
                    return true;
                } catch (Exception e) {
                    LOGGER.log(Level.INFO, "SdpAuthenticationProviderImpl ::: Error while authenticating for the URI : "+uri+"; Message : "+e.getMessage());
                    if (!com.adventnet.iam.security.SecurityUtil.isValidPattern(uri, API_VALID_URL_PATTERN)) {
                        // An SDPAPIException supplies its own code; any other exception maps to
                        // 401. After writing, control falls through to the logging below and
                        // returns false.
                        int errorCode = e instanceof SDPAPIException ? ((SDPAPIException) e).getErrorCode() : 401;
                        String errorMsg = e.getMessage();
                        SDPAPIUtil.writeFailureResponse(response, errorCode,errorMsg,null);
                    }
                }
            }
        }

        LOGGER.log(Level.INFO, "\n\n************************** SECURITY AUTHENTICATION EXCEPTION **************************\n\n");
        LOGGER.log(Level.INFO, "SdpAuthenticationProviderImpl ::: Authentication is failed for the URI : "+uri);
        // Reads the attribute under the literal name "urlrule", only to log it.
        ActionRule rule = (ActionRule) request.getAttribute("urlrule");
        LOGGER.log(Level.INFO, "SdpAuthenticationProviderImpl ::: ActionRule : "+rule);
        LOGGER.log(Level.INFO, "\n\n***************************************************************************************\n\n");
        return false;
    }

    /**
     * To get the IAM cookie
     *
     * @param request
     * @return returns the IAM cookie.
     */
    @Override
    public String GET_IAM_COOKIE(HttpServletRequest request) {
        // The cookie name comes from a JVM system property, so it follows the container's SSO
        // configuration.
        return com.adventnet.iam.security.SecurityUtil.getCookie(request, System.getProperty("org.apache.catalina.authenticator.Constants.SSO_SESSION_COOKIE_NAME"));
    }

    /**
     * Splits the path info into tokens and takes the last one as the entity. It is exempt only if
     * that entity is a key in the map built from the non-login executors properties file. An empty
     * token list makes get(-1) throw, and the caller treats that as an authentication failure.
     */
    private Boolean checkIsNonLoginEntity(HttpServletRequest request) throws Exception {
        List urlTokenList = SDPAPIV2Util.getInstance().getV2URLTokensAsList(request.getPathInfo(), null);
        int urlLength = urlTokenList.size();
        String entity = (String) urlTokenList.get(--urlLength);
        Map nonLoginExecutors = com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance().getModuleClassNamesMap(entity, API_NON_LOGIN_EXECUTOR_FILENAME);
        return nonLoginExecutors.containsKey(entity);
    }

    @Override
    public String getRemoteAddr(HttpServletRequest request, String remoteIp) {
        // Only a proxy on this machine is trusted to name the client in X-Forwarded-For.
        return (request.getHeader("X-Forwarded-For") != null && SDPAPIAuthenticationUtil.getInstance().isRequestFromLocalhost(request)) ? request.getHeader("X-Forwarded-For").split(",")[0] : remoteIp;
    }
}
