/*
 * Sets up per-thread request context in MDHThreadLocal before the rest of the filter chain runs,
 * and tears it down afterwards. For each top-level request it picks a user id, either from the
 * session credential or from a key sent with the request. It then picks a helpdesk id from, in
 * turn, a chat id, a portal id in the URI, MDHSettings defaults, or a PORTALID parameter or
 * header. For the /AppIntegrations URI it checks and keeps the request body and stores a throttle
 * key. After the chain returns it deletes files listed under "decrypted_file_paths" and clears the
 * thread local. init must run first so the static isAssetBuild flag matches the settings.
 */
package com.calvodex.mdh;

import com.adventnet.authentication.Credential;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.adsf.utils.SDTFAUtil;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.utils.MobileAuthKeyUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MDHFilter implements Filter {
    private static Logger logger = Logger.getLogger(MDHFilter.class.getName());

    /**
     * Static and set only in init, so every instance shares it. When true, doFilter skips all
     * URI-based helpdesk resolution and only sets the default helpdesk if none is set.
     */
    private static boolean isAssetBuild =false;

    /**
     * Matches a single chat such as "/api/v3/chats/12" or "/api/v3/chats/12/messages", where the
     * optional tail holds only letters and underscores. Splitting on "/" gives ["", "api", "v3",
     * "chats", "12", ...], so index 4 is the chat id.
     */
    private static final Pattern CHATSREGEX_PATTERN = Pattern.compile("/api/v3/chats/[0-9]+(/([A-Za-z_])*)?");
    /**
     * Used with matches(), so it accepts only the bare collection URI. There the chat id has to
     * come from the INPUT_DATA parameter instead of the path.
     */
    private static final Pattern CHATURI_PATTERN = Pattern.compile("/api/v3/chats");

    private String approvalURI = "/approval/Approve.jsp";
    private String approveURI = "/approval/ApproveRequest.jsp";

    /**
     * Checked against the raw getRequestURI value, not reqUri. A match marks the request to skip
     * user validation.
     */
    private static final Pattern PORTALLOGOURL_PATTERN = Pattern.compile("/api/v3/portals/(\\d+)/images");

    private static final String INPUT_DATA = "INPUT_DATA";
    private static final String CHATID = "chatId";

    private static final String LOGINJSPURI = "/Login.jsp";
    private static final String DOMAINSERVLETURI = "/domainServlet/AJaxDomainServlet";
    private static final String DOMAINAPIURL="/api/v3/app_resources/domains";

    private String action = "action";
    private static final String SAMLRESPONSEURI = "/SamlResponseServlet";
    private static final String SAMLREQUESTURI = "/SamlRequestServlet";

    private final String apiClient = "APICLIENT";

    /**
     * For a URI such as "/api/v3/portals/5/requests", segment 4 ("5") is used directly as the
     * helpdesk id, with no lookup as chats need.
     */
    private static final Pattern PORTALAPIREGEX_PATTERN = Pattern.compile("/api/v3/portals/[0-9]*(/\\w*)?");
    /**
     * For "/api/v3/associate_portal_requesters/7", segment 4 ("7") becomes the helpdesk id in the
     * same way.
     */
    private static final Pattern USERASSOCIATEAPIREGEX_PATTERN = Pattern.compile("/api/v3/associate_portal_requesters/[0-9]*");
	private static String mobileLoginApiUri = "/api/v3/app_resources/authenticate";

    private static final String SDPMOBILE = "sdp_mobile";

	private String colon = " : ";
    private String appIntegrationURI = "/AppIntegrations";

    private static final String TECHNICIAN_KEY = "TECHNICIAN_KEY";
    private static final String AUTHTOKEN = "AUTHTOKEN";
    private static final String REQUESTFROM = "requestFrom";
    private static final String SDPMOBILENATIVE = "sdpmobilenative";

    private static final String FORGOTPASSWORDPAGEURI = "/jsp/ForgotPassword.jsp";
    private static final String AUTHENTICATIONSERVLETURI = "/servlet/AuthenticationServlet";
    private static final String SENDFORGOTPASSWORDLINKACTION = "sendPasswordResetLink";
    private static final String RESETPASSWORDURI = "/ResetPassword";
    private static final String CHECKNEWPASSWORDACTION = "checkNewPwd";
    private static final String PASSWORDPOLICYACTION = "getPwdPolicy";
    private static final String RESETPASSWORDACTION = "resetPassword";
    /**
     * URIs that bypass helpdesk resolution whatever the user state. The static block fills this
     * list once, when the class loads.
     */
    private static ArrayList<String> nonloginUrls = new ArrayList<>();
    /**
     * Actions on AuthenticationServlet that bypass helpdesk resolution, but only while no user id
     * is known.
     */
    private static ArrayList<String> authenticationServletUrlActions = new ArrayList<>();
    static {
        nonloginUrls.add(SDTFAUtil.adsAuthenticatorServletURL);
        nonloginUrls.add(mobileLoginApiUri);
        nonloginUrls.add(LOGINJSPURI);
        nonloginUrls.add(FORGOTPASSWORDPAGEURI);
        nonloginUrls.add(RESETPASSWORDURI);
        nonloginUrls.add(DOMAINAPIURL);
        authenticationServletUrlActions.add(CHECKNEWPASSWORDACTION);
        authenticationServletUrlActions.add(PASSWORDPOLICYACTION);
        authenticationServletUrlActions.add(SENDFORGOTPASSWORDLINKACTION);
        authenticationServletUrlActions.add(RESETPASSWORDACTION);
    }
    @Override
    public void destroy() {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Container threads are reused, so at the start of each original REQUEST dispatch any
        // error message stored under this thread's id and any leftover thread-local state are
        // cleared. The finally clears the thread local even if the message lookup throws; that
        // exception is only printed.
        if(DispatcherType.REQUEST.equals(request.getDispatcherType())){
            try{
                if(MDHSettings.getInstance().getMDHErrorMessage(Thread.currentThread().getId()) != null){
                    MDHSettings.getInstance().removeMDHErrorMessage(Thread.currentThread().getId());
                }
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                MDHThreadLocal.remove();
            }
        }
        // INCLUDE dispatches run inside an outer request whose context is already set, so setup is
        // skipped unless an error exception is attached. The finally block tests the same
        // condition, so setup and teardown always happen as a pair.
        if (!DispatcherType.INCLUDE.equals(request.getDispatcherType()) || request.getAttribute("javax.servlet.error.exception") != null) {
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            // Most routing checks use this normalised URI, but the mobile-login, approval and root
            // checks below compare the raw getRequestURI.
            String reqUri = SecurityUtil.getRequestURI(httpRequest);
            if(appIntegrationURI.equals(reqUri)) { 
                try {
                    String serviceName = httpRequest.getParameter("serviceName");
                    // The body is read whole, with lines joined by the platform line separator, so
                    // separators count toward the length. An empty body is allowed only for
                    // "msCalendar", and more than 50000 characters is rejected. The exception is
                    // rethrown, so the chain never runs. The reader is used up here, so the text
                    // is kept under "requestBody" for later code.
                    if (serviceName!= null && (serviceName.equals("msTeams") || serviceName.equals("msCalendar"))) {
                        String requestBody = request.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
                        if(requestBody.isEmpty() && !serviceName.equals("msCalendar")){
                            throw new IAMSecurityException("LESS_THAN_MIN_LENGTH");
                        }else if(requestBody.length() > 50000){
                            throw new IAMSecurityException("MORE_THAN_MAX_LENGTH");
                        }
                        MDHThreadLocal.setAdditionalInfo("requestBody", requestBody);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                }
            }

            try {
            	MDHThreadLocal.setLocale(request.getLocale());
				// getSession() creates a session when none exists, so even anonymous requests get
				// one here.
				Credential cred = (Credential) httpRequest.getSession().getAttribute("com.adventnet.authentication.Credential");
				Long userId = cred == null ? null : cred.getUserId();
				// The mobile login call is itself authenticating, so no key lookup is done and no
				// user id is put in the thread local for it.
				if(userId == null && !mobileLoginApiUri.equals(httpRequest.getRequestURI())) {
                    userId = getUserIdFromTechnicianKey(httpRequest);
				}
                if (!mobileLoginApiUri.equals(httpRequest.getRequestURI())) {
                    MDHThreadLocal.setUserId(userId);
                }
                MDHThreadLocal.setWebRequest(Boolean.TRUE);

                if(reqUri.equals(SAMLREQUESTURI)){
                    // A mobile SAML login stores isMobileNative and deviceUid in the session. A
                    // later request to "/" reads that flag to keep treating the client as mobile
                    // native.
                    boolean isMobileNative=AuthenticationUtil.isRequestFromMobileApp(httpRequest);	
                    logger.log(Level.INFO,"SamlMobile | isMobileNative: " + isMobileNative +" requestFrom: " + httpRequest.getHeader(REQUESTFROM));
                    if(isMobileNative){
                        httpRequest.getSession().setAttribute("isMobileNative","true");
                        httpRequest.getSession().setAttribute("deviceUid", AuthenticationUtil.getDeviceUid(httpRequest));
                    }
                }
                if (!isAssetBuild){
                    // Set only for the domain and authentication servlets, and trimmed. For any
                    // other URI it is null, and contains(null) is false.
                    String actionValue = (reqUri.equals(DOMAINSERVLETURI) || reqUri.equals(AUTHENTICATIONSERVLETURI)) && httpRequest.getParameter(action) != null ? httpRequest.getParameter(action).trim() : null;
                    // Resolution is skipped for nonloginUrls, for the domain servlet, and, while
                    // no user id is known, for the SAML request and response URIs, for
                    // AuthenticationServlet with a listed action, and for the two MFA URIs under
                    // an SCP license. For example, an anonymous call to AuthenticationServlet with
                    // action=resetPassword skips, but the same call with any unlisted action does
                    // not.
                    if (!nonloginUrls.contains(reqUri) && !reqUri.equals(DOMAINSERVLETURI) && (userId != null || !reqUri.equals(SAMLRESPONSEURI)) && (userId != null || !reqUri.equals(SAMLREQUESTURI)) && (userId != null || !reqUri.equals(AUTHENTICATIONSERVLETURI) || !authenticationServletUrlActions.contains(actionValue)) && !(ServiceDeskUtil.isSCPLicense() && (userId == null && (reqUri.equals("/ids-authn/v1/mfa/authenticate") || reqUri.equals("/api/v3/app_resources/post_mfa"))))) {
                        Long helpdesId = null;
                        JSONObject input_data = null;
                        Long chatId = null;
                        // opt returns null when "chatId" is missing. A non-numeric value makes
                        // getLong throw, which ends setup through the outer catch.
                        if (CHATURI_PATTERN.matcher(reqUri).matches()) {
                            if (request.getParameter(INPUT_DATA) != null) {
                                input_data = new JSONObject(request.getParameter(INPUT_DATA));
                            }
                            if (input_data != null && input_data.opt(CHATID) != null) {
                                chatId = input_data.getLong(CHATID);
                            }
                        }
                        // A chat's helpdesk is looked up through MDHSettings from the chat id,
                        // whether that id came from INPUT_DATA or from path segment 4.
                        if (CHATSREGEX_PATTERN.matcher(reqUri).matches() || (CHATURI_PATTERN.matcher(reqUri).matches() && chatId != null)) {
                            if (chatId == null) {
                                chatId = Long.valueOf(reqUri.split("/")[4]);
                            }
                            helpdesId = MDHSettings.getInstance().getHelpdeskId(chatId);
                            MDHThreadLocal.setHelpdeskId(helpdesId);
                        } else if(PORTALAPIREGEX_PATTERN.matcher(reqUri).matches() || USERASSOCIATEAPIREGEX_PATTERN.matcher(reqUri).matches()){
                            helpdesId = Long.valueOf(reqUri.split("/")[4]);
                            MDHThreadLocal.setHelpdeskId(helpdesId);
                        }
                        // The APICLIENT header decides when it is present, so APICLIENT "other"
                        // with requestFrom "sdpmobilenative" gives false. Only when APICLIENT is
                        // absent is requestFrom checked.
                        boolean isMobileNative=false;
                        if(httpRequest.getHeader(apiClient) != null){
                            isMobileNative = SDPMOBILE.equals(httpRequest.getHeader(apiClient));
                        }else{
                            isMobileNative = SDPMOBILENATIVE.equals(httpRequest.getHeader(REQUESTFROM));
                        }
                        if(httpRequest.getRequestURI().equals("/") && "true".equals(httpRequest.getSession().getAttribute("isMobileNative")) ){
                            isMobileNative = true;
                        }
                        MDHThreadLocal.setSDPMobileNativeRequest(isMobileNative);
                        // Defaults apply only when no chat or portal id was found above. For pure
                        // REST calls, post_login_props uses the user's default and any other call
                        // uses the global default. Other requests use the user default taken from
                        // the request and response.
                        if (MDHThreadLocal.getHelpdesk() == null) {
                            boolean isRestAPIcall = MDHSettings.getInstance().isPureRestAPICall(httpRequest);
                            if (isRestAPIcall) {
                                if (reqUri.contains("post_login_props")) {
                                    MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getUserDefaultHelpdesk(userId,httpRequest));
                                } else {
                                    MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
                                }
                            } else {
                                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getUserDefaultHelpdesk(httpRequest,httpResponse));
                                if (request.getAttribute("isUserLoggingIn") != null) {
                                    Boolean isUserLoggingIn = Boolean.parseBoolean(request.getAttribute("isUserLoggingIn").toString());
                                    if (isUserLoggingIn) {
                                        // On login, the redirect attribute is set for later code
                                        // unless the client is mobile native.
                                        if (!MDHThreadLocal.isRequestFromSDPMobileNative() && MDHSettings.getInstance().isRedirectToESMPortalPageForSDP(httpRequest)) {
                                            httpRequest.setAttribute("isRedirectToESMPortalPageForSDP", true);
                                        }
                                    }
                                }
                            }
                            // A positive PORTALID parameter overrides the default just chosen and
                            // wins over the header. A non-numeric parameter throws
                            // NumberFormatException, which the outer catch absorbs, so the request
                            // proceeds with the default.
                            if(httpRequest.getParameter("PORTALID") != null && Long.valueOf(httpRequest.getParameter("PORTALID")) > 0L ){
                                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getNonLoginPortalId(httpRequest,httpResponse));
                                if(!isRestAPIcall){
                                    // For browser requests the chosen helpdesk is remembered in a
                                    // cookie with path "/" that lasts only for the browser
                                    // session.
                                    Cookie cookie=new Cookie("PORTALID",MDHThreadLocal.getHelpdesk().toString());
                                    cookie.setPath("/");//all portal can access this variable
                                    cookie.setMaxAge(-1);//session cookie, discarded when the browser closes
                                    httpResponse.addCookie(cookie);
                                }
                            }else if(httpRequest.getHeader("PORTALID") != null){
                               // A bad PORTALID header has its own try, so it is only logged and
                               // the helpdesk picked earlier stays.
                               try{
                                    if(Long.valueOf(httpRequest.getHeader("PORTALID")) > 0L){
                                        MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getNonLoginPortalId(httpRequest,httpResponse));
                                    }
                                }catch(Exception e) {
                                    logger.log(Level.INFO , e.getMessage());
                                } 
                            }
                        }
                    }
                    // This runs for every request when isAssetBuild is false, including those on
                    // nonloginUrls, and it uses the raw request URI.
                    if(approvalURI.equals(httpRequest.getRequestURI()) || approveURI.equals(httpRequest.getRequestURI()) || PORTALLOGOURL_PATTERN.matcher(httpRequest.getRequestURI()).matches()){
                        MDHThreadLocal.setUserSkipValidation(true);
                    }
                    
                    if(appIntegrationURI.equals(reqUri)) { 
                        String serviceName = httpRequest.getParameter("serviceName");
                        String externalThrottleKey = null;
                        // The bridge is created by reflection on every /AppIntegrations request.
                        // "outlookOffice" gets a throttle key even though its body is not checked
                        // above.
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                        switch(serviceName){
                            case "msTeams":
                                externalThrottleKey = sdpBridge.getMSTeamsDynamicThrottleKey();
                                break;
                            case "outlookOffice":
                                externalThrottleKey = sdpBridge.getMSOutlookDynamicThrottleKey(httpRequest);
                                break;
                            case "msCalendar":
                                externalThrottleKey = sdpBridge.getMSCalendarDynamicThrottleKey(httpRequest);
                                break;
                            default:
                                break;
                        }
                        // Only a non-empty key is stored, so downstream code sees either a usable
                        // key or nothing.
                        if(externalThrottleKey != null && !externalThrottleKey.isEmpty()) {
                            MDHThreadLocal.setAdditionalInfo("externalThrottleKey", externalThrottleKey);
                        }
                    }
                } else if (MDHThreadLocal.getHelpdesk() == null){
                    MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        try {
            chain.doFilter(request, response);
        }catch(IOException io){
            throw io;
        }catch(ServletException se){
            throw se;
        }finally {
            // Included requests keep the MDH thread local, unless they carry an error exception attribute
            if (!DispatcherType.INCLUDE.equals(request.getDispatcherType()) || request.getAttribute("javax.servlet.error.exception") != null) {
                try{
                    // Later code may record file paths here. Each existing file is first passed to
                    // deleteTmpFile, and deleteUnzippedFile is tried only when that returns false.
                    // A failure on one file is logged and the loop goes on to the next.
                    List<String> decryptedFilePaths = (List<String>) MDHThreadLocal.getAdditionalInfo("decrypted_file_paths");
                    if(decryptedFilePaths != null){
                        decryptedFilePaths.forEach(path -> {
                            File file = new File(path);
                            if (file.exists()) {
                                try {
                                    if (!AttachmentAPIUtil.deleteTmpFile(file)) {
                                        AttachmentAPIUtil.deleteUnzippedFile(file);
                                    }
                                } catch (Exception exception) {
                                    logger.log(Level.SEVERE, "Unexpected error occurred in deleting the unzipped file", exception);
                                }
                            }
                        });
                    }
                }catch(Exception e){
                    logger.log(Level.SEVERE, "Unexpected error occurred while getting the unzipped file paths from MDHThreadLocal", e);
                }
                // Removed last, because the file list read above lives in this thread local.
                MDHThreadLocal.remove();
            }
        }
    }

    /**
     * Reads the asset-build flag once. Since the field is static, the most recent init call sets
     * it for all instances.
     */
    @Override
    public void init(FilterConfig filterConfig) {
        isAssetBuild = MDHSettings.getInstance().isAssetBuild();
    }
    
    /**
     * Returns the USER_ID of the first AaaLogin row matching a key sent with the request, or null
     * when no key is sent or nothing matches. The key comes from the TECHNICIAN_KEY header, then
     * that parameter, then the AUTHTOKEN header, then that parameter. The client type comes from
     * APICLIENT, falling back to requestFrom. With no client type, the key is encrypted before
     * lookup. For "sdp_deluge" the encrypted form is used only if it matches a stored key, and
     * other clients send the key as given. Mobile clients are checked against mobile auth keys and
     * all others against technician keys. If that finds nothing, the raw key is tried as an
     * integration key. Lookup exceptions propagate to doFilter's catch.
     */
    private Long getUserIdFromTechnicianKey(HttpServletRequest httpRequest) throws Exception {
        String techKeyFromRequest = httpRequest.getHeader(TECHNICIAN_KEY) != null ? httpRequest.getHeader(TECHNICIAN_KEY) : httpRequest.getParameter(TECHNICIAN_KEY);
        if (techKeyFromRequest == null) {
            techKeyFromRequest = httpRequest.getHeader(AUTHTOKEN) != null ? httpRequest.getHeader(AUTHTOKEN) : httpRequest.getParameter(AUTHTOKEN);
        }
        if (techKeyFromRequest != null) {
            String techKey = techKeyFromRequest;
            String apiClientHeader = httpRequest.getHeader(apiClient);

            if (apiClientHeader == null) {
                apiClientHeader = httpRequest.getHeader(REQUESTFROM);
            }
            if (apiClientHeader == null || apiClientHeader.equals("")) {
                techKey = TechnicianKeyUtil.getInstance().getEncryptedTechKey(techKeyFromRequest);
            } else if ("sdp_deluge".equals(apiClientHeader)) {
                // Use the encrypted form only when it matches a stored technician key
                String encryptedKey = TechnicianKeyUtil.getInstance().getEncryptedTechKey(techKeyFromRequest);
                DataObject tempDObj = TechnicianKeyUtil.getInstance().getTechnicianKeyLoginInfo(encryptedKey);
                if (tempDObj != null && !tempDObj.isEmpty()) {
                    techKey = encryptedKey;
                }
            }
            DataObject dObj;
            if (SDPMOBILE.equals(apiClientHeader) || SDPMOBILENATIVE.equals(apiClientHeader)) {
                dObj = MobileAuthKeyUtil.getMobileAuthKeyDo(techKey);
            } else {
                dObj = TechnicianKeyUtil.getInstance().getTechnicianKeyLoginInfo(techKey);
            }
            if (dObj == null || dObj.isEmpty()) {
                dObj = IntegrationKeyUtil.getInstance().getIntegrationKeyInfo(techKeyFromRequest);
            }
            if (dObj != null && dObj.containsTable("AaaLogin")) {
                return (Long) dObj.getFirstValue("AaaLogin", "USER_ID");
            }
        }
        return null;
    }
}
