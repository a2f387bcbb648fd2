/*
 * Wraps the inherited security filter with product-specific checks around each request, then turns
 * any security exception it reports into a localized message. doFilter rejects URIs containing
 * "//", loads the associate credential, normalizes the URI, may redirect portal aliases, and looks
 * up the URL and action rules from the filter's init parameters. Those rules drive a
 * password-expiry redirect, the ESM portal adjustment in validateESMCustomAttribute, and the
 * refusal checks in validateCustomAttribute, before the parent doFilter runs. Afterwards,
 * handlingException reads the IAMSecurityException request attribute, and for throttle violations
 * records RateLimitHistory rows and may notify administrators. The per-request state lives in
 * MDHThreadLocal, while the throttle history cache is an instance field shared by all requests.
 */
package com.calvodex.servicedesk.filter;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.Authenticator;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.RollingWindowThrottleRule;
import com.adventnet.iam.security.SecurityFilter;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.ThrottleRule;
import com.adventnet.iam.security.URLRule;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.LRUMap;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.mdh.MDHUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIAuthenticationUtil;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.setup.util.URLRewriteUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Adds checks before the parent filter runs and maps errors after it returns; the parent's own
 * rule enforcement happens inside super.doFilter.
 */
public class SdpSecurityFilter extends SecurityFilter {

    /**
     * Named after the package; init and the ESM refusal path log through the separate logger field
     * inherited from the parent filter instead.
     */
    private static final Logger LOGGER = Logger.getLogger(SdpSecurityFilter.class.getPackage().getName());
    /**
     * Keys of custom attributes read from an ActionRule through getCustomAttribute; their values
     * are compared as the strings "true", "false", "all" or "zmon" further down.
     */
    private static final String CUSTOM_ATTR_REMOTE_SERVER = "remote_server";
    private static final String CUSTOM_ATTR_ALLOWED_PORTALS = "allowed_portals";
    private static final String CUSTOM_ATTR_STATIC_FILES = "static_files";
    private static final String CUSTOM_ATTR_IS_ESM = "is_esm";
    private static final String CUSTOM_ATTR_DEMO_ALLOWED = "demo_allowed";
    private static final String CUSTOM_ATTR_USER_TYPE = "user_type";
    private static final String TWO_FACTOR_ACTION_URI = "/RestAPI/TwoFactorAction";
    private static final String LOGOUT_URI = "/jsp/Logout.jsp";
    /**
     * Regular expression used with String.matches, so it must match the whole URI:
     * "/api/v3/portals" and "/api/v3/portals/12" match, "/api/v3/portals/12/x" does not.
     */
    private static final String PORTAL_UPDATE_URI = "/api/v3/portals(/[0-9]+)?";
    private static final String ESM_DIRECTORY_URI = "/ESM.do";
    /**
     * Compared against the normalized request URI as a password-expiry exemption, while
     * CHANGEPWD_URI is the redirect target that carries the view mode.
     */
    private static final String CHANGE_PWD_URI = "/changePwd.do";
    private static final String AJAX_SERVLET_URI = "/servlet/AJaxServlet";
    /**
     * Same value as API_V3_URL; this one is used by the double-slash check in doFilter and by the
     * pattern building in setURLIDs, the other by isAPICall.
     */
    private static final String APIV3_URI = "/api/v3";
    private static final String MULTIPART = "multipart";
    private static final String JSESSIONIDSSO = "JSESSIONIDSSO";
    private static final String ERRORMSG = "ErrorMsg";
    private static final String ERROR = "ERROR";
    private static final String TRUE = "true";
    private static final String FALSE = "false";
    private static final String PUT = "PUT";
    private static final String ALL = "all";
    private static final String PASSWORD_EXPIRED = "password_expired";
    private static final String FILENAME = "filename";
    private static final String REQUESTER = "Requester";
    private static final String SECURITY = "security";
    private static final String THROTTLE_EXCEED = "throttle-exceed";
    private static final String SECURITY_SETTINGS = "SECURITY_SETTINGS";
    private static final String PUSH_NOTIFICATION_FOR_URL_ACCESS_VIOLATION = "PUSH_NOTIFICATION_FOR_URL_ACCESS_VIOLATION";
    private static final String X_FORWARDED_FOR = "X-Forwarded-For";
    private static final String CHANGEPWD_URI = "/changePwd.do?mode=view";
    private static final String AUTHENTICATION_PUBLIC="public";
    /**
     * Resource key stored in the VIOLATION_TYPE column of each RateLimitHistory row, not a message
     * text.
     */
    private static final String VIOLATION_MSG = "sdp.admin.url.access.violation.type.detail";
    private static final String CHANGE_PASSWORD = "/api/v3/users/_change_password";
    private static final String MSP_ACC_LOGIN_SERVLET    = "/accLogin/MSPAccountLoginServlet";
    private static final String SCP_CXPORTAL_SERVLET   = "/portalServlet/AjaxPortalServlet";
    private static final String CUSTOM_ATTR_IS_REBRAND = "rebrand";
    private static final String ESM_DIRECTORY = "esmDirectory";
    private static final String MC_CONTEXT = "/mc";
    private static final String SD_CONTEXT = "/sd";
    private static final String INLINEIMAGES_CONTEXT = "/inlineimages";
    /**
     * Normalized URIs under this prefix are first offered to the alias lookup in doFilter before
     * any rule is checked.
     */
    private static final String PORTAL_URI = "/portal/";
    private static final String API_V3_URL = "/api/v3";
    /**
     * Any exception from the parent init is printed under a schema-error banner to both the logger
     * and the console, and then System.exit(0) stops the whole JVM, so the application does not
     * keep running with this filter uninitialized.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        try{
            super.init(filterConfig);
        }
        catch(Exception e){

            logger.log(Level.INFO,"===================\t\tSECURITY XML SCHEMA ERROR\t\t====================");
            logger.log(Level.INFO,e.getMessage());

            ConsoleOut.println("========== SECURITY XML SCHEMA ERROR ==========");
            ConsoleOut.println(e.getMessage());

            System.exit(0);
        }
    }

    /**
     * Steps run in a fixed order, and each refusal returns before the parent filter runs:
     * double-slash rejection, credential loading, alias redirect, password-expiry redirect, ESM
     * check, then custom attributes. Only after all of them pass does super.doFilter run, followed
     * by handlingException.
     */
    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc) throws IOException, ServletException {
        
    	HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		String requestUri = ((HttpServletRequest) request).getRequestURI();
    	
    	// Checked on the raw request URI before any normalization. For example,
    	// "/api/v3//requests" gets a JSON failure with code 4007, while "//api/v3/requests" does
    	// not start with "/api/v3" and is redirected to the error page.
    	if (requestUri.indexOf("//") != -1) {
    		if(requestUri.startsWith(APIV3_URI)){
    			try {
    				// A failure while writing the JSON response is only printed; the request is
    				// still ended by the return below.
    				SDPAPIUtil.writeFailureResponse(response, 4007, ServiceDeskUtil.getInstance().getResourceBundleObject(request).getString("sdp.api.validation.url.invalid"),null);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    		else{
    			response.sendRedirect("/jsp/AuthError.jsp?ErrorMsg=sdp.api.validation.url.invalid");
    		}
    		return;
		}
    	
        // Throws ServletException on any failure, which aborts the request before any rule is
        // looked up.
        loadCredentialForRequest(request); // Load Associate Credential
        
        String uri = SecurityUtil.getNormalizedURI(SecurityUtil.getRequestURI(request));
        // Removes a single trailing slash unless the URI is the root, so "/api/v3/requests/" and
        // "/api/v3/requests" find the same URL rule.
        uri = (!"/".equals(uri) && uri.endsWith("/"))? uri.substring(0,uri.length()-1) : uri;
        if(uri.startsWith(PORTAL_URI)){
        	// A non-null alias result ends the request with a redirect to "/" plus that value; a
        	// null result falls through to the normal checks.
        	String redirectURI = URLRewriteUtil.getInstance().getAliasRedirectionURL(uri, request, response);
        	if(redirectURI!=null){
        		response.sendRedirect("/"+redirectURI);
        		return;
        	}
        }
        SecurityFilterProperties securityFilterConfig = super.getInitParameters();
        // A URI with no URL rule, or a method and action value with no action rule, is only logged
        // and still passed to the parent filter.
        URLRule urlRule = securityFilterConfig.getURLRule(uri);
        if (urlRule != null) {
            String actionParamValue = null;
            // The action parameter is optional; when it is null, only the HTTP method selects the
            // action rule.
            String actionParamName = urlRule.getActionParamName();
            if (actionParamName != null) {
                actionParamValue = request.getParameter(actionParamName);
            }
            ActionRule actionRule = urlRule.getActionRule(request.getMethod(), actionParamValue);

            if (actionRule != null) {

                LOGGER.log(Level.INFO, "RequestURI ::: " + uri + ",   method ::: " + request.getMethod() +
                        "  ,   action rule path ::: " + actionRule.getPath() + "  ,   actionParamName ::: "
                        + actionParamName + ";   ,   actionParamValue ::: " + actionParamValue + "  ,   PORTALID ::: " + MDHThreadLocal.getHelpdesk());

                /*check that the url is not a static file */
                if (!TRUE.equals(actionRule.getCustomAttribute(CUSTOM_ATTR_STATIC_FILES))) {
                    // getSession() without an argument creates a session if none exists, so this
                    // check never sees a null session.
                    String isPwdExpired = (String) request.getSession().getAttribute(PASSWORD_EXPIRED);

                    // With an expired password, every URI except the password change, AJAX,
                    // two-factor, logout and change-password API URIs is redirected. The two
                    // account servlets are exempt only when the MSP or SCP check passes; otherwise
                    // they are redirected too.
                    if (TRUE.equals(isPwdExpired) &&
                            !uri.equals(CHANGE_PWD_URI) && !uri.equals(AJAX_SERVLET_URI) && !uri.equals(TWO_FACTOR_ACTION_URI) && !uri.equals(LOGOUT_URI) && !uri.equals(CHANGE_PASSWORD) &&
                            (!ServiceDeskUtil.isMSPOrSCP() || (!uri.equals(MSP_ACC_LOGIN_SERVLET) &&  !uri.equals(SCP_CXPORTAL_SERVLET) ))
                        ) {
                        response.sendRedirect(CHANGEPWD_URI);
                        return;
                    }
                    /*ESM checks for custom attributes*/
                    if (!validateESMCustomAttribute(request, response, uri, actionRule)) {
                        // The exception attribute is set for consistency with parent-filter
                        // refusals, but handlingException is never reached on this path because of
                        // the return.
                        response.sendError(403);
                        request.setAttribute(IAMSecurityException.class.getName(), new IAMSecurityException("UNAUTHORISED"));
                        logger.log(Level.SEVERE, "==== ESM validation failed, hence not proceeding the request ===");
                        return;
                    }
                }
                // Marks API calls made within an SSO session as password-authenticated; this
                // attribute is set before the parent filter runs.
                if(request.getSession().getAttribute(JSESSIONIDSSO)!=null && actionRule.isAPI()){
                	request.setAttribute("ZSEC_AUTH_TYPE", Authenticator.AUTH_TYPE.PASSWORD.getValue());
                }

                /*Read the custom attribute for validation*/
                if (validateCustomAttribute(request, response, uri, actionRule)) {
                    if (!response.isCommitted()) // an API refusal has already been written as JSON
                        response.sendRedirect("/jsp/AuthError.jsp?ErrorMsg=sdp.common.header.autherror");
                    return;
                }

            } else {
                LOGGER.log(Level.INFO, "ActionRule can not be NULL for the URI : " + uri);
            }
        } else {
            LOGGER.log(Level.INFO, "URLRule can not be NULL for the URI : " + uri);
        }
        super.doFilter(req, res, fc);
        // Runs after the whole chain has returned, so it sees any IAMSecurityException attribute
        // set by the parent filter or further down the chain.
        handlingException(request, uri, urlRule);
    }

    /**
     *  Load the credential based on the request context path 
     *  1. InlineImage request
     *  2. Servlet 
     *  @param request
     * @throws ServletException 
     */
    private void loadCredentialForRequest(HttpServletRequest request) throws ServletException  {
        try {
            Credential cred = null; 
            // In the root context, every request loads the credential except a GET whose
            // normalized URI matches the inline-image or attachment pattern and carries a "key"
            // parameter; only the parameter's presence is checked, not its value.
            if("".equals(request.getContextPath())) {
                if("GET".equals(request.getMethod()) && (InlineImageUtil.INLINE_IMAGE_URL_PATTERN.matcher(SecurityUtil.getNormalizedURI(SecurityUtil.getRequestURI(request))).matches() || AttachmentAPIUtil.ATTACHMENT_URL_PATTERN.matcher(SecurityUtil.getNormalizedURI(SecurityUtil.getRequestURI(request))).matches()) && request.getParameterMap().containsKey("key") ){
                    //Do nothing(don't load credential for attachment URL with a token key);
                } else {
                    cred = AuthUtil.setAssociateCredential(request);
                }
            } else if(!(INLINEIMAGES_CONTEXT.equals(request.getContextPath())) && !(SD_CONTEXT.equals(request.getContextPath())) && !MC_CONTEXT.equals(request.getContextPath())) {   //not for the inline images, sd and mc contexts
                request.setAttribute("disableCredentialCheck", true);
                cred = AuthUtil.setAssociateCredential(request);
                request.removeAttribute("disableCredentialCheck");
            }
            // When no credential was loaded, the user credential is left as it is.
            if(cred!=null) {
                AuthUtil.setUserCredential(cred);
            }
        } catch (Exception e) {
            // Only the message of the original exception is carried into the ServletException.
            throw new ServletException(e.getMessage());
        }
    }

    /*
    * Validate The ESM custom attribute for user loggedin
    * */
    private boolean validateESMCustomAttribute(HttpServletRequest request, HttpServletResponse response, String uri, ActionRule actionRule) throws IOException {

        // The method acts only on an organization-admin MDH setup; otherwise it returns true and
        // changes nothing. The single false result, at the ESM directory branch below, makes
        // doFilter send a 403.
        if (MDHSettings.getInstance().isOrganizationAdmin() && MDHSettings.getInstance().isMDHSetup()) {
            // The sign encodes the target: negative means the ESM organization level and positive
            // means a single portal, matching how changePortal writes the cookie.
            Long portalId = MDHThreadLocal.getHelpdesk();
            Boolean isOrgAdminOperation = Boolean.FALSE;
            String value = getCookieValue(request, "PORTALID");
            // A non-numeric PORTALID cookie makes Long.valueOf throw NumberFormatException, which
            // is not caught in this method.
            Boolean isNegativeID = (value != null) && (Long.valueOf(value) < 0);
            // An integration key, or a positive PORTALID in the request parameters or headers,
            // counts as the request naming its own portal.
            Boolean isReqContainsPORTALID = (MDHThreadLocal.getIntegrationKey() != null) || isReqContainsPortalInfo(request);
            Boolean fromESMDirectory=Boolean.valueOf(request.getParameter(ESM_DIRECTORY));

            // Example: the cookie holds -5, the request names no portal, the user is not logging
            // in, and the thread-local portal is 5, so portalId becomes -5. The same negation
            // happens for an esmDirectory=true request or for a PUT to /api/v3/portals/5.
            if (isNegativeID && !isReqContainsPORTALID) {
                if (!Boolean.valueOf((String) request.getAttribute("isUserLoggingIn"))) { // If password login from portal to ESM, then cookie value will be negative portal id. So no need to convert the portalId to negative id.
                    portalId = -portalId;
                }
            } else if (fromESMDirectory || (PUT.equals(request.getMethod()) && uri.matches(PORTAL_UPDATE_URI))) {
                portalId = -portalId;
            }


            if (portalId != null) {

                // A rule counts as a non-login URL only when it is public and also lists no roles.
                boolean isNonLoginURL = AUTHENTICATION_PUBLIC.equalsIgnoreCase(actionRule.getAuthentication()) && actionRule.getRoles() == null;
                List<String> allowedRoles = new ArrayList<>();
                if (isNonLoginURL || actionRule.getRoles() != null || TRUE.equals(actionRule.getCustomAttribute(CUSTOM_ATTR_IS_ESM))) {
                    if (actionRule.getRoles() != null) {
                        allowedRoles = Arrays.asList(actionRule.getRoles());
                    }

                    Boolean isESMurl=false, isPortlUrl=false;
                    // Only API calls that name no portal are classified here: rules marked is_esm
                    // become ESM URLs and all others become portal URLs, which then blocks the
                    // implied-role path below.
                    if(isAPICall(uri) && !isReqContainsPORTALID) {
                        if (TRUE.equals(actionRule.getCustomAttribute(CUSTOM_ATTR_IS_ESM))) {
                            isESMurl=true;
                        } else {
                            isPortlUrl=true;
                        }
                    }

                    if (isNonLoginURL || isESMurl || allowedRoles.contains("SDOrgAdmin")
                            || (MDHUsers.getInstance().containsOrgAdminImpliedRole(allowedRoles) && !isPortlUrl)
                            || allowedRoles.contains("Common_Role")) {

                        // A rule whose only role is SDOrgAdmin is always an organization-admin
                        // operation, and on /ESM.do the cookie is also forced negative; for
                        // example, portalId 7 writes -7.
                        if (allowedRoles.size() == 1 && allowedRoles.get(0).equals("SDOrgAdmin")) {
                            isOrgAdminOperation = Boolean.TRUE;
                            if (ESM_DIRECTORY_URI.equals(uri)) {
                                changePortal(-(Math.abs(portalId)), response);
                            }
                        } else { //rest calls without PID should consider as OrganizationAdmin operation
                            // Other qualifying rules are organization-admin operations when a pure
                            // REST call names no portal, or, for non-REST calls, when portalId is
                            // already negative.
                            if (MDHSettings.getInstance().isPureRestAPICall(request)) {
                                if (!isReqContainsPORTALID) {
                                    isOrgAdminOperation = Boolean.TRUE;
                                }
                            } else if (portalId < 0) { //organization Admin operations
                                isOrgAdminOperation = Boolean.TRUE;
                            }
                        }
                    }
                }
                // A negative portal that did not qualify above is handled in two ways. An
                // ESM-directory request is accepted as an organization-admin operation only if the
                // rule lists no roles, and is refused otherwise unless this is an error dispatch.
                // Any other request has its cookie flipped back to the positive portal.
                if (portalId < 0 && !isOrgAdminOperation) {
                    if(fromESMDirectory){

                        //This case is for fromESM request which is not in public role
                        if (allowedRoles.size() == 0) {
                            isOrgAdminOperation = Boolean.TRUE;
                        }else if(!DispatcherType.ERROR.equals(request.getDispatcherType())){
                            //This case is if user miss to check URL while role is changing
                            LOGGER.log(Level.INFO,"Invalid url called from ESM directory");
                            return false;
                        }

                    } else {
                        //This is case for reverse portal to esm, set to normal portal
                        LOGGER.log(Level.INFO, "Cookie changed from ESM to Portal : URL ::: " + uri + " :: " + allowedRoles);
                        changePortal(-portalId, response);
                    }
                }
            }

            if (isOrgAdminOperation) {
                MDHThreadLocal.setOrgAdminOperation(Boolean.TRUE);
                // Math.abs before negation always yields the organization-level id; for example,
                // portalId 5 or -5 both load helpdesk -5.
                MDHThreadLocal.loadHelpdeskDetails(-(Math.abs(portalId)));
                // The cookie is rewritten only when it was not already negative, so repeated
                // ESM-directory requests do not add the same cookie again.
                if (!isNegativeID && fromESMDirectory) {
                    changePortal(-(Math.abs(portalId)), response);
                }
            } else {
                // Loads the thread-local helpdesk rather than the local portalId, so any negation
                // applied above is not used here.
                MDHThreadLocal.loadHelpdeskDetails(MDHThreadLocal.getHelpdesk());
            }
        }
        return true;
    }

    /**
     * Returns true to refuse and false to allow. Checks run in order: remote server, allowed
     * portals, requester user type, demo build, then rebrand, and the first failing check decides
     * the result. An exception in any check also refuses the request.
     */
    private boolean validateCustomAttribute(HttpServletRequest request, HttpServletResponse response, String uri, ActionRule actionRule) {

        try {
            /*If the security tag contains remote_server name as custom attribute otherwise don't allowed the remote server*/

            if (ServiceDeskUtil.getInstance().isRemoteServer() && !isAPICall(uri) && (actionRule.getCustomAttribute(CUSTOM_ATTR_REMOTE_SERVER) == null || FALSE.equals(actionRule.getCustomAttribute(CUSTOM_ATTR_REMOTE_SERVER)))) {
                LOGGER.log(Level.INFO, "******** Remote server check is missing for requested url ********");
                return true;
            }

            /*Check for allowed portals in custom attribute*/

            if (actionRule.getCustomAttribute(CUSTOM_ATTR_ALLOWED_PORTALS) != null && !ServiceDeskUtil.isSCPLicense()) {
                // Entries are compared exactly, with no trimming: a value of "it, hr" yields "
                // hr", which does not equal "hr". The whole check is skipped under an SCP license.
                String portals = actionRule.getCustomAttribute(CUSTOM_ATTR_ALLOWED_PORTALS); // comma separated short names of portals
                String portalShortName = MDHSettings.getInstance().getPortalShortNameForHelpdesk();
                String[] arrOfPortals = portals.split(",");
                if (!Arrays.asList(arrOfPortals).contains(portalShortName)) {
                    LOGGER.log(Level.INFO, "******** Configured portals are not matched for requested url ********");
                    return true;
                }
            }

            /*Check for user type (all or agent) in custom attribute and user login type*/
            if(MDHThreadLocal.getUserId()!=null && REQUESTER.equals(ServiceDeskUtil.getInstance().getUserType(MDHThreadLocal.getUserId()))){

                boolean validate_user_type = true;
                // Under an MSP license, an SDAccountManager requester is exempt when the rule
                // lists ViewInventoryWS, ViewProblems or any of the four report roles.
                if(ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", MDHThreadLocal.getUserId())) {
                    List<String> allowedRoles = new ArrayList<>();
                    if (actionRule.getRoles() != null) {
                        allowedRoles = Arrays.asList(actionRule.getRoles());
						boolean isManageReportsRole=allowedRoles.contains("ViewReports") || allowedRoles.contains("CreateReports") || allowedRoles.contains("ModifyReports") || allowedRoles.contains("DeleteReports");
                        if(allowedRoles != null && (allowedRoles.contains("ViewInventoryWS") || allowedRoles.contains("ViewProblems") || isManageReportsRole)){
                            validate_user_type=false;
                        }
                     }
                 }

                // A requester is refused unless user_type is exactly "all". Only API URIs get a
                // JSON 4002 body; other URIs rely on the redirect in doFilter.
                if(validate_user_type && (actionRule.getCustomAttribute(CUSTOM_ATTR_USER_TYPE) == null || !ALL.equals(actionRule.getCustomAttribute(CUSTOM_ATTR_USER_TYPE)))){
                    LOGGER.log(Level.INFO, "'" + uri + "' is not availble for requester login.");
                    if (isAPICall(uri)) {
						SDPAPIUtil.writeFailureResponse(response, 4002, ServiceDeskUtil.getInstance().getResourceBundleObject(request).getString("sdp.api.unauthorized"),null);
                    }
                    return true;
                }
            }

            /*check the url whether it is violating the demo settings*/
            if (FALSE.equals(actionRule.getCustomAttribute(CUSTOM_ATTR_DEMO_ALLOWED)) && SDDataManager.getInstance().isDemoBuild()) {
                String method = request.getMethod();
                LOGGER.log(Level.INFO, "'" + uri + "' - operation restricted on demo setup. Method: " + method);
    			SDPAPIUtil.writeFailureResponse(response, 4002, ServiceDeskUtil.getInstance().getResourceBundleObject(request).getString("sdp.demo.errormsg"),null);
                return true;
            }
            /*check the url whether it is violating the Rebrand settings*/
            if (RebrandUtil.getInstance().isRebrand() && actionRule.getCustomAttribute(CUSTOM_ATTR_IS_REBRAND) != null && "zmon".equals(actionRule.getCustomAttribute(CUSTOM_ATTR_IS_REBRAND))) {
                LOGGER.log(Level.INFO, "'" + uri + "' is not availble for rebranded version.");
                if (isAPICall(uri)) {
                    SDPAPIUtil.writeFailureResponse(response, 4002, ServiceDeskUtil.getInstance().getResourceBundleObject(request).getString("sdp.api.unauthorized"),null);
                }
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.log(Level.INFO, "Custom attribute validation could not be completed for the URI : " + uri);
            return true;
        }

        return false;
    }

    /**
     * Returns the first cookie with the given name, or null when the name is null, no cookies were
     * sent, or none match.
     */
    private String getCookieValue(HttpServletRequest req, String cookieName) {
    	Cookie[] cookies=req.getCookies();
    	if(cookieName!=null && cookies!=null){
    		for(Cookie c:cookies){
    			if(cookieName.equals(c.getName())) return c.getValue();
    		}
    	}
    	return null;
    }

    /*
    * Helper method for change Cookie value
    * Negative value for ESM, Positive value for Portalshortcode
    * */
    private void changePortal(final Long portalId, HttpServletResponse response) {

        // A max age of -1 makes this a session cookie, and the "/" path sends it with every
        // request to the host.
        Cookie c = new Cookie("PORTALID", portalId.toString());
        c.setPath("/");
        c.setMaxAge(-1);
        response.addCookie(c);
    }
    /*
     * Helper method for check request parameter for accepting the PORTALID
     * */
    private Boolean isReqContainsPortalInfo(HttpServletRequest httprequest) {
        try {
            if (httprequest.getParameter("PORTALID")!= null && Long.valueOf(httprequest.getParameter("PORTALID"))>0){
                return Boolean.TRUE;
            }
            else if(httprequest.getHeader("PORTALID")!= null && Long.valueOf(httprequest.getHeader("PORTALID"))>0){
                return Boolean.TRUE;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return Boolean.FALSE;
    }
    /*
    * Helper method for check api call or not
    * */
    private Boolean isAPICall(String uri) {
        Boolean toReturn = Boolean.FALSE;
        // Prefix test only, so any URI beginning with "/api/v3" counts as an API call.
        if(uri.startsWith(API_V3_URL)){
            toReturn = Boolean.TRUE;
        }
        return toReturn;
    }

    /**
     * Does nothing unless an IAMSecurityException is stored on the request. Each known error code
     * is mapped to a localized message, unknown codes keep the generic message, and the result is
     * passed to the error page through the ErrorMsg attribute. Throttle codes additionally record
     * rate-limit history.
     */
    private void handlingException(HttpServletRequest request, String uri, URLRule urlRule) {
        if (request.getAttribute(IAMSecurityException.class.getName()) != null) {
            SDResourceBundle bnd = null;
            try {
                bnd = ServiceDeskUtil.getInstance().getResourceBundleObject(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
            LOGGER.log(Level.INFO, "\n\n************************** SECURITY EXCEPTION **************************\n\n");
            IAMSecurityException ex = (IAMSecurityException) request.getAttribute(IAMSecurityException.class.getName());
            String errorCode = ex.getErrorCode();
            // Removing the information in error message and throwing a generic, sanitized message to the user
            String errorMessage = bnd.getString("sdp.vulnerability.error.unknownexception.msg");
            if (errorCode.equals("PATTERN_NOT_MATCHED")) {
                // When the rule's allowed-value regex is the name "filename", a file-name message
                // is used; any other pattern names the offending parameter instead.
                if (FILENAME.equals(ex.getParameterRule().getAllowedValueRegex())) {
                    errorMessage = bnd.getString("sdp.security.filname.notmatched");
                } else {
                    errorMessage = bnd.getString("sdp.security.pattern.notmatched", new String[]{ex.getParameterName()});
                }
            } else if (errorCode.equals("EXTRA_PARAM_FOUND") || errorCode.equals("EXTRA_PARAM_LIMIT_EXCEEDED")) {
                errorMessage = bnd.getString("sdp.security.extraparam.limit.exceeded");

            } else if (errorCode.equals("FILE_SIZE_MORE_THAN_ALLOWED_SIZE")) {
                errorMessage = bnd.getString("sdp.security.filesize.morethan.allowedsize");
            } else if (errorCode.equals("MORE_THAN_MAX_OCCURANCE")) {
                errorMessage = bnd.getString("sdp.security.morethan.max.occurance");
            } else if (errorCode.equals("UNAUTHORISED")) {
                errorMessage = bnd.getString("sdp.common.header.autherror");
            } else if (errorCode.equals("INVALID_CSRF_TOKEN")) {
                String csrfCookie = getCookieValue(request, "sdpcsrfcookie");
                // A missing CSRF cookie, or a cookie that differs from the sdpcsrfparam parameter,
                // is reported as a lost session; a matching pair gets the general authorization
                // error.
                if (csrfCookie == null || !csrfCookie.equals(request.getParameter("sdpcsrfparam"))) {
                    errorMessage = bnd.getString("sdp.admin.orgrole.messages.failure.nosession"); //$NON-NLS-1$
                } else {
                    errorMessage = bnd.getString("sdp.common.header.autherror");
                }

            } else if(errorCode.equals("UNABLE_TO_PARSE_DATA_TYPE")|| errorCode.equals("DATATYPE_NOT_MATCHED")) {
            	errorMessage = bnd.getString("sdp.security.datatype.notmatched", new String[]{ex.getParameterName(),ex.getParameterRule().getDataType()});
            }
            else if(errorCode.equals("EMPTY_VALUE_NOT_ALLOWED")) {
            	errorMessage = bnd.getString("sdp.security.empty.value.notallowed", new String[]{ex.getParameterName()});
            }else if(errorCode.equals("INVALID_FILE_EXTENSION")) {
            	errorMessage = bnd.getString("sdp.security.invalid.extension");
            }else if(errorCode.equals("UNMATCHED_FILE_CONTENT_TYPE")) {
            	errorMessage = bnd.getString("sdp.security.invalid.contenttype");
            }
			else if (errorCode.equals("EMPTY_FILE_NOT_ALLOWED")) {
				errorMessage = bnd.getString("sdp.common.minattach.message");
			}else if(errorCode.equals("EMPTY_VALUE_NOT_ALLOWED")){
				errorMessage = bnd.getString("sdp.security.empty.value.notallowed",new String[] {ex.getParameterName()});
			}
			else if(errorCode.equals("REMOTE_IP_LOCKED")){
				errorMessage = bnd.getString("sdp.security.toomany.attempt.blocked");
			}
			else if(errorCode.equals("EMPTY_FILE_NOT_ALLOWED")){
				errorMessage = bnd.getString("sdp.security.empty.file.not.allowed");
			}
			else if(errorCode.equals("AUTHENTICATION_FAILED")){
		        errorMessage = bnd.getString("sdp.api.authentication.failed");
			}else if(errorCode.equals("URL_FIXED_THROTTLES_LIMIT_EXCEEDED") || errorCode.equals("URL_LIVE_THROTTLES_LIMIT_EXCEEDED") 
					|| errorCode.equals("URL_ROLLING_THROTTLES_LIMIT_EXCEEDED") || errorCode.equals("URL_SLIDING_THROTTLES_LIMIT_EXCEEDED")){
				errorMessage = bnd.getString("sdp.security.threshold.blocked");
				// History is recorded only outside ERROR dispatches; a null dispatcher type also
				// skips recording.
				if (request.getDispatcherType() != null  && !ERROR.equals(request.getDispatcherType().toString())) {
                    TreeMap<Long, ThrottleRule> throttleDetailsMap = ex.getURLAccessInfo().getThrottlesRule().getThrottleRuleMap();
                    // TreeMap keys are sorted, so the rule taken is the one with the smallest key.
                    Long key = throttleDetailsMap.keySet().iterator().next();
                    ThrottleRule throttleRule = throttleDetailsMap.get(key);
                    String actionParamValue = null;
                    // The action value is derived the same way doFilter derives it, so history
                    // rows match the rule that was evaluated.
                    if (urlRule != null) {
                        String actionParamName = urlRule.getActionParamName();
                        if (actionParamName != null) {
                            actionParamValue = request.getParameter(actionParamName);
                        }
                    }
                    IAMSecurityException iamException  = (IAMSecurityException) request.getAttribute(IAMSecurityException.class.getName());
                    // The client IP is the first comma-separated entry of X-Forwarded-For when
                    // that header is present and the request comes from localhost; otherwise it is
                    // the remote address. Recording failures are caught inside
                    // captureThrottleExceedingHistory.
                    captureThrottleExceedingHistory(throttleRule, uri, actionParamValue, request.getMethod(), MDHThreadLocal.getUserId(), request.getHeader(X_FORWARDED_FOR) != null && SDPAPIAuthenticationUtil.getInstance().isRequestFromLocalhost(request) ? request.getHeader(X_FORWARDED_FOR).split(",")[0] : request.getRemoteAddr(), iamException, request.getContextPath());
                }
			} else if (errorCode.equals("VIRUS_DETECTED")) {
        		errorMessage = bnd.getString("sdp.av.scan.error.message");
                }else if (errorCode.equals("MORE_THAN_MAX_LENGTH")){
                    errorMessage = bnd.getString("sdp.security.maxlength.error");
                }
			LOGGER.log(Level.INFO, "ZOHO Security Error Message : " + errorMessage);
            //Pass the error message to the error page
            request.setAttribute(ERRORMSG, errorMessage);
        }
    }

    /**
     * Finds or creates the URL pattern and concrete URL rows for a violation, links the history
     * row to the URL, and links it to a throttle configuration when one exists. For /api/v3 URIs,
     * numeric segments become "(\\d+)": "/api/v3/requests/42/notes" becomes
     * "/api/v3/requests/(\\d+)/notes", and the context path is prepended.
     */
    private void setURLIDs(ThrottleRule throttleRule, String requestURI, String actionParamValue, String httpMethod, Row historyRow, String contextPath) throws Exception {
        String patternUrl = requestURI;
        if (requestURI.startsWith(APIV3_URI)) {
            String[] splitURL = requestURI.split("/");
            patternUrl = "";
            // Starts at index 1 because splitting a URI that begins with "/" leaves an empty first
            // element.
            for (int i = 1; i < splitURL.length; i++) {
                patternUrl += "/";
                if (splitURL[i].trim().matches("\\d+")) {
                    patternUrl += "(\\d+)";
                } else {
                    patternUrl += splitURL[i];
                }
            }
        }
        patternUrl = contextPath + patternUrl;
        // Lookups use this cached DataObject, while missing rows are written through
        // ResourcesUtil.update.
        DataObject cache = com.calvodex.servicedesk.security.SecurityUtil.getInstance().getThrottleURLConfigs();
        Criteria cri = new Criteria(Column.getColumn("URLPatterns", "PATTERN"), patternUrl, QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("URLPatterns", "HTTP_METHOD"), httpMethod, QueryConstants.EQUAL));
        cri = cri.and(new Criteria(Column.getColumn("URLPatterns", "OPERATION_VALUE"), actionParamValue, QueryConstants.EQUAL));
        DataObject dObj = cache.getDataObject("URLPatterns", cri);
        Row row = new Row("URLPatterns");
        if (!dObj.containsTable("URLPatterns")) {
            dObj = ResourcesUtil.getInstance().constructDataObject();
            row.set("PATTERN", patternUrl);
            row.set("HTTP_METHOD", httpMethod);
            row.set("OPERATION_VALUE", actionParamValue);
            dObj.addRow(row);
            dObj = ResourcesUtil.getInstance().update(dObj);
        }
        // The id comes either from the cached match or from the row just written.
        Long patternId = Long.parseLong(dObj.getFirstValue("URLPatterns", "ID").toString());
        
        // The concrete URL is stored with its real numbers, and it references the pattern id found
        // above.
        cri = new Criteria(Column.getColumn("ThrottleExceededURLS", "URL"), contextPath + requestURI, QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("ThrottleExceededURLS", "HTTP_METHOD"), httpMethod, QueryConstants.EQUAL));
        cri = cri.and(new Criteria(Column.getColumn("ThrottleExceededURLS", "OPERATION_VALUE"), actionParamValue, QueryConstants.EQUAL));
        dObj = cache.getDataObject("ThrottleExceededURLS", cri);
        if (!dObj.containsTable("ThrottleExceededURLS")) {
            row = new Row("ThrottleExceededURLS");
            row.set("URL", contextPath + requestURI);
            row.set("HTTP_METHOD", httpMethod);
            row.set("OPERATION_VALUE", actionParamValue);
            row.set("URL_PATTERN_ID", patternId);
            dObj = ResourcesUtil.getInstance().constructDataObject();
            dObj.addRow(row);
            dObj = ResourcesUtil.getInstance().update(dObj);
        }
        historyRow.set("URL_ID", dObj.getFirstValue("ThrottleExceededURLS", "ID"));

        // With no integration key, only configurations that apply to all users are matched;
        // integration-key calls instead match configurations for the current helpdesk.
        boolean isUserCall = MDHThreadLocal.getIntegrationKey() == null;
        
        cri = new Criteria(Column.getColumn("ThrottleURLConfig", "APPLIES_TO_ALL_USERS"), isUserCall, QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("ThrottleURLConfig", "URL_PATTERN_ID"), patternId, QueryConstants.EQUAL);
        
        if(!isUserCall){
            cri = cri.and(Column.getColumn("ThrottleURLConfig", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL);
        }

        dObj = cache.getDataObject("ThrottleURLConfig", cri); 

        // URL_CONFIG_ID stays unset when no configuration matches.
        if (dObj.containsTable("ThrottleURLConfig")) {
            row = dObj.getFirstRow("ThrottleURLConfig");
            if (row != null) {
                historyRow.set("URL_CONFIG_ID", row.get("ID"));
            }
        }
    }

    /**
     * Synchronized on the filter instance, so the duplicate check and the insert below do not
     * interleave between threads. Returns the inserted history row, or null when the same client
     * is still within the lock period of an earlier violation.
     */
    private synchronized Row getHistoryRow(ThrottleRule throttleRule, String requestURI, String actionParamValue, String httpMethod, Long loggedInUserId, String ipAddress, IAMSecurityException iamException, String contextPath) throws Exception{
        Long integKeyId = null;
    	// For integration-key calls, the key's id is resolved from the cached key definitions; it
    	// becomes part of the duplicate key and of the stored row.
    	if(MDHThreadLocal.getIntegrationKey() != null){
            DataObject integDO = IntegrationKeyUtil.getInstance().getIntegrationKeyCacheDO();
            Criteria cri = new Criteria(Column.getColumn("IntegrationKeyDefinition", "INTEGRATIONKEY"), MDHThreadLocal.getIntegrationKey(), QueryConstants.EQUAL);
            integKeyId = Long.parseLong(integDO.getValue("IntegrationKeyDefinition", "ID", cri).toString());
        }

    	if(!isAlreadyAnExceedingURI(throttleRule, contextPath + requestURI, loggedInUserId, actionParamValue, httpMethod, ipAddress, iamException, integKeyId)){
            DataObject historyObject = ResourcesUtil.getInstance().constructDataObject();
            Row historyRow = new Row("RateLimitHistory");
            historyRow.set("IP", ipAddress);
            // Uses the violation time reported by the security exception, not the current clock,
            // so the duplicate check compares times from the same source.
            historyRow.set("OPERATIONTIME", iamException.getAccessInfoLock().getViolatedTimeInMillis());
            historyRow.set("USERID", loggedInUserId);
            historyRow.set("VIOLATION_TYPE", VIOLATION_MSG);
            historyRow.set("THRESHOLD", throttleRule.getThreshold());
            historyRow.set("DURATION", throttleRule.getDuration());
             setURLIDs(throttleRule, requestURI, actionParamValue, httpMethod, historyRow, contextPath);
            Long oldHelpdeskId = MDHThreadLocal.getHelpdesk();
            Long oldUserId = MDHThreadLocal.getUserId();
            try {
                // For user calls, the helpdesk and user thread-locals are cleared during the
                // insert, so the row is added without that context. Integration-key calls keep the
                // context and store the key id instead.
                if(MDHThreadLocal.getIntegrationKey() == null){
                    MDHThreadLocal.removeHelpdesk();
                    MDHThreadLocal.removeUser();
                }else{
                   historyRow.set("INTEG_KEY_ID", integKeyId);
                }
                historyObject.addRow(historyRow);
                DataAccessUtil.getInstance().add(historyObject);
            } catch (Exception e) {
                throw e;
            } finally {
                // The finally block restores both thread-local values even when the insert fails;
                // the catch only rethrows the exception.
                MDHThreadLocal.setHelpdeskId(oldHelpdeskId);
                MDHThreadLocal.setUserId(oldUserId);
            }
            return historyRow;
        }else return null;
    }
    /**
     * Every exception, including a ClassCastException for a throttle rule that is not
     * rolling-window, is printed here and never reaches the filter. A notification is sent only
     * when a new row was inserted and the SECURITY_SETTINGS flag is "true".
     */
    private void captureThrottleExceedingHistory(ThrottleRule throttleRule, String requestURI, String actionParamValue, String httpMethod, Long loggedInUserId, String ipAddress, IAMSecurityException iamException, String contextPath){
        try {
            Row historyRow = getHistoryRow(throttleRule, requestURI, actionParamValue, httpMethod, loggedInUserId, ipAddress, iamException, contextPath);
            if (historyRow != null && Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue(PUSH_NOTIFICATION_FOR_URL_ACCESS_VIOLATION, SECURITY_SETTINGS))) {
                sendThrottleExceedPushNotification(historyRow.getLong("LOG_ID"), loggedInUserId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds up to 50 entries, shared by all requests this filter handles. Each key maps to the
     * time of the last recorded violation.
     */
    LRUMap<String, Long> throttleExceedingHistoryCache = new LRUMap(50, null);
    /**
     * Returns true while the earlier violation's lock period is still running. The cache key
     * concatenates URI, action value, method, the user id or else the IP, and the integration key
     * id or "allusers". For example, user 7 calling GET /api/v3/requests with no action value and
     * no key gives "/api/v3/requestsnullGET7allusers".
     */
    private boolean isAlreadyAnExceedingURI(ThrottleRule throttleRule, String requestURI, Long loggedInUserId, String actionParamValue, String httpMethod, String ipAddress, IAMSecurityException iamException, Long integKeyId) throws Exception {
    	RollingWindowThrottleRule rollingWinThr=(RollingWindowThrottleRule)(Object)throttleRule;
    	Long lockPeriod=rollingWinThr.getLockPeriod();
    	  String cacheThresholdKey = requestURI + actionParamValue + httpMethod +(loggedInUserId == null ? ipAddress:loggedInUserId)+(integKeyId == null ? "allusers" : integKeyId);
          Long throttleExceedOldTime = throttleExceedingHistoryCache.get(cacheThresholdKey);
          Long throttleExceedCurrentTime = iamException.getAccessInfoLock().getViolatedTimeInMillis();

          // On a cache miss, the database is asked for the newest matching history row, sorted by
          // time descending and limited to one row. No row means this is a first violation, and
          // the cache is left unfilled.
          if (throttleExceedOldTime == null) {
              Criteria criteria = null;
              SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ThrottleExceededURLS"));
              sql.addSelectColumn(Column.getColumn("RateLimitHistory", "LOG_ID"));
              sql.addSelectColumn(Column.getColumn("RateLimitHistory", "OPERATIONTIME")); 
              sql.addJoin(new Join("ThrottleExceededURLS", "RateLimitHistory", new String[]{"ID"}, new String[]{"URL_ID"}, Join.INNER_JOIN));
              SortColumn sc = new SortColumn(Column.getColumn("RateLimitHistory", "OPERATIONTIME"), false);
              sql.addSortColumn(sc);
              // Anonymous requests are matched by IP and logged-in requests by user id, mirroring
              // the cache key.
              if (loggedInUserId == null) {
                  criteria = new Criteria(Column.getColumn("RateLimitHistory", "IP"), ipAddress, QueryConstants.EQUAL);
              } else {
                  criteria = new Criteria(Column.getColumn("RateLimitHistory", "USERID"), loggedInUserId, QueryConstants.EQUAL);
              }
              criteria = criteria.and(Column.getColumn("RateLimitHistory", "INTEG_KEY_ID"), integKeyId, QueryConstants.EQUAL);
              criteria = criteria.and(Column.getColumn("ThrottleExceededURLS", "URL"), requestURI, QueryConstants.EQUAL);
              criteria = criteria.and(Column.getColumn("ThrottleExceededURLS", "OPERATION_VALUE"), actionParamValue, QueryConstants.EQUAL);
              criteria = criteria.and(Column.getColumn("ThrottleExceededURLS", "HTTP_METHOD"), httpMethod, QueryConstants.EQUAL);
              sql.setCriteria(criteria);
              sql.setRange(new Range(0, 1));
              DataObject dataObject = DataAccessUtil.getInstance().get(sql);
              if (!dataObject.containsTable("RateLimitHistory")) {
                  return Boolean.FALSE;
              }
              Row row = dataObject.getFirstRow("RateLimitHistory");
              if (row == null) {
                  return Boolean.FALSE;
              }
              throttleExceedOldTime = row.getLong("OPERATIONTIME");
              throttleExceedingHistoryCache.put(cacheThresholdKey, throttleExceedOldTime);
          }
          // Example: an earlier violation at 1000 with a lock period of 60000, checked at 70000,
          // gives 61000 < 70000. The cache then takes the new violation time and false is
          // returned, so a new row is recorded.
          if ((throttleExceedOldTime + lockPeriod) < System.currentTimeMillis()) {
              throttleExceedingHistoryCache.put(cacheThresholdKey, throttleExceedCurrentTime);
              return Boolean.FALSE;
          }
          return Boolean.TRUE;
      }
    /**
     * User calls notify all organization admins, and integration-key calls notify the SD admins of
     * the current helpdesk. Nothing is written when the list is empty.
     */
    private void sendThrottleExceedPushNotification(Long moduleId, Long loggedInUserId) throws Exception {
        Collection<?> adminIds = MDHThreadLocal.getIntegrationKey() == null ? MDHSettings.getInstance().getAllOrganizationAdmins() : MDHUtil.getInstance().getSDAdminList(MDHThreadLocal.getHelpdesk()).keySet();
        if (!adminIds.isEmpty()) {
            DataObject notificationObject = ResourcesUtil.getInstance().constructDataObject();
            Row notificationRow = new Row("DynamicNotifications");
            notificationRow.set("MODULEID", moduleId);
            notificationRow.set("MODULE", SECURITY);
            notificationRow.set("NOTIFY_TIME", System.currentTimeMillis());
            notificationRow.set("NOTIFY_TYPE", THROTTLE_EXCEED);
            notificationRow.set("OWNERID", loggedInUserId);
            notificationObject.addRow(notificationRow);

            Long orgAdminId = null;
            for (Object adminIdObj : adminIds) {
                // The admin ids are cast to Long, so every entry of the collection must be a Long.
                orgAdminId = (Long) adminIdObj;
                Row users_notifyRow = new Row("UserNotifications");
                // Each per-admin row copies the id of the notification row before the add, linking
                // the two tables in one DataObject.
                users_notifyRow.set("DYNAMICNOTIFICATIONID", notificationRow.get("DYNAMICNOTIFICATIONID"));
                users_notifyRow.set("USERID", orgAdminId);
                notificationObject.addRow(users_notifyRow);
            }
            if (notificationObject.containsTable("UserNotifications")) {
                DataObject dataObject =ResourcesUtil.getInstance().add(notificationObject);
                // The notifications cache is refreshed only when the returned DataObject contains
                // the notification row.
                if (dataObject.containsTable("DynamicNotifications")){
                	NotificationOperationHandler.getInstance().updateUserNotificationsCache(dataObject);
                }
            }
        }
    }
}
