/*
 * Backs the login API and login page: it reports which sign-in methods are switched on, checks
 * credentials through `PAM.login`, and after a successful login hands back a technician or mobile
 * key plus a role code. Results go out in one of three forms: v3-style JSON written straight to
 * the response, small HTML wrappers, or compressed and optionally encrypted redirect URLs for the
 * mobile app. Many answers are built from global or login configuration and kept in `CacheUtil` or
 * the common cache repository, registered against the tables they are read from. Several of those
 * getters hand back copies rather than the cached object. Password-reset tokens, domain lookups,
 * mobile app version checks and two-factor login rules are handled here too, all through static
 * methods with no instance state.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.authentication.PAM;
import com.adventnet.authentication.saml.util.SamlUtil;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;
import com.calvodex.servicedesk.authentication.oauthsso.OAuthSsoUtil;
import com.calvodex.servicedesk.authentication.util.AESUtil;
import com.calvodex.servicedesk.authentication.util.RSAUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIServletRequestWrapper;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the class directly. The only shared mutable data are the
 * caches reached through `CacheUtil` and the common cache repository, plus the helpdesk id held in
 * `MDHThreadLocal`, which `populateKeyAndRoles` changes and then restores.
 */
public class AuthenticationUtil {

    /**
     * Key for the human-readable text inside most `SDPAPIException` payloads built here.
     * `ERROR_STRING` below is used only by `logAndThrow`, so the two kinds of payload carry their
     * text under different keys.
     */
    public static final String ERROR_MESSAGE_STRING = "message";
    public static final String ERROR_STRING = "error";
    public static final int MAX_LOGIN_NAME_LENGTH = 100;
    public static final int MAX_LOGIN_NAME_LENGTH_WITH_DOMAIN = 201;

    /**
     * Session attribute in which `constructSamlRedirectForMobile` expects the mobile client's RSA
     * public key. If it is missing or empty, the method fails with error 4001 naming `public_key`
     * instead of returning an unencrypted success redirect.
     */
    public static final String ATTR_PRE_AUTH_PUBLIC_KEY = "Pre-Auth-Public-Key";
    public static final String ATTR_PRE_AUTH_STATE = "mobilePreAuthState";
    private static Logger logger = Logger.getLogger(AuthenticationUtil.class.getName());
    /**
     * Maps each `auth_type` accepted by `authenticateUser` to the login module passed as
     * `AUTHRULE_NAME`. Any `auth_type` not listed here is rejected. The AD and LDAP module names
     * are also the values that `isAdAuthEnabled` and `isLdapAuthEnabled` look for in
     * `getSdPamList`, while local auth is switched by a global config flag instead.
     */
    public static final Properties MODULES = new Properties();

    static {
        MODULES.setProperty("local_auth", "RememberMeLoginModule");
        MODULES.setProperty("ad_auth", "SDRelationalLoginModule");
        MODULES.setProperty("ldap_auth", "LDAPLoginModule");
    }
	
	/**
	 * Lists the domain names under which the given login name exists, for a user choosing a
	 * domain. Any failure is logged and yields the partly filled or empty list, never an
	 * exception. A domain stored as "-" is reported as "Not in Domain".
	 */
	public static ArrayList<String> searchDomain(String username) {
	
        ArrayList<String> domains = new ArrayList<String>();
        try {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaLogin"));
            query.addSelectColumn(Column.getColumn("AaaLogin","*"));
            Join idJoin = new Join("AaaLogin", "SDUser", new String[] {"USER_ID" }, new String[] { "USERID" }, 1);
            query.addJoin(idJoin);

            // The name match is the only fixed filter. The branch below adds a join and filters
            // for whichever directory source is active, so the result holds only domains from that
            // source.
            Criteria finalCriteria = new Criteria(Column.getColumn("AaaLogin","NAME"), username, 0, false);
            Join domainJoin = null;
            // With AD authentication on, the login's `DOMAINNAME` must match a `DomainInfo` row
            // marked public. Otherwise the user must come from an `LDAPAdapter` row marked
            // imported. The choice follows `ADAuthenticationUtil` at call time and is not cached.
            if(ADAuthenticationUtil.getInstance().isADAuthenticationEnabled()) {
                domainJoin = new Join("SDUser", "DomainInfo", new String[]{"DOMAIN_ID"}, new String[]{"DOMAINID"}, 1);
                finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), Column.getColumn("DomainInfo", "DOMAINNAME"), 2));
                finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("DomainInfo","ISPUBLIC"), "true", 2));
            } else {
                domainJoin = new Join("SDUser", "LDAPAdapter", new String[]{"LDAP_ID"}, new String[]{"LDAP_ID"}, 1);
                finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("LDAPAdapter","ISIMPORTED"), "true", 0));
            }
            query.addJoin(domainJoin);
            query.setCriteria(finalCriteria);
            
            // Sorting by `DOMAINNAME` gives the caller a stable, ordered list. The "-" to "Not in
            // Domain" rewrite happens after sorting, so that entry keeps the position of "-" in
            // the sort.
            SortColumn sortColumn = new SortColumn(Column.getColumn("AaaLogin","DOMAINNAME"), true);
			query.addSortColumn(sortColumn);
            logger.log(Level.FINE, "Query to fetch domain name for given loginname {0} ", RelationalAPI.getInstance()
                    .getSelectSQL(query));
            DataObject dataObject = DataAccessUtil.getInstance().get(query);
            Iterator it = dataObject.getRows("AaaLogin");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                String domain = null;
               domain = (String)row.get("DOMAINNAME");
                if("-".equals(domain))
                    domain = "Not in Domain";
                domains.add(domain);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while searching for domain", e);
        }

        return domains;
    }
    
    /**
     * Convenience overload that passes a null account id, which skips the account-to-site joins.
     * Every `AaaLogin` row with this name is then considered, whatever account it belongs to.
     */
    public static ArrayList<String> searchLocalAuthDomain(String username) {
        return searchLocalAuthDomain(username, null);
    }

    /**
     * Finds the domains a local-auth user can log in under. Rows whose `DOMAINNAME` is null are
     * folded into one "Not in Domain" entry appended after the sorted names. Exceptions are logged
     * and leave the list as built so far.
     */
    public static ArrayList<String> searchLocalAuthDomain(String username, String accountId) {
    	
    	ArrayList<String> domains = new ArrayList<String>();
    	
        try {
        	
            SelectQueryImpl query;
            // In an asset build the query starts from `PortalTechnicians` and reaches `AaaLogin`
            // through `PortalUsers` and `SDUser`. Only logins tied to a portal technician are
            // found; in other builds any `AaaLogin` row with the name qualifies.
            if(!ServiceDeskUtil.getInstance().isAssetBuild()){
                query = new SelectQueryImpl(Table.getTable("AaaLogin"));
            } else {
                query = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
                query.addJoin(new Join("PortalTechnicians", "PortalUsers", new String[]{"ID"}, new String[]{"ID"}, 1));
                query.addJoin(new Join("PortalUsers", "SDUser", new String[]{"USERID"}, new String[]{"USERID"}, 1));

                Join join = new Join("SDUser","AaaLogin", new String[]{"USERID"},new String[]{"USER_ID"},1);
                query.addJoin(join);
            }
            query.addSelectColumn(new Column("AaaLogin","*"));
            
            Criteria finalCriteria = new Criteria(Column.getColumn("AaaLogin","NAME"), username, 0, false);
            
            // The account filter is applied only under an MSP license and only when an account id
            // is given. It walks login, department, department definition and site, then to the
            // account-site mapping, keeping logins whose site belongs to `accountId`.
            if(ServiceDeskUtil.isMSPLicense() && accountId != null) {
                Join userDept = new Join("AaaLogin", "UserDepartment", new String[] {"USER_ID" }, new String[] { "USERID" }, 2);
                query.addJoin(userDept);
                Join deptSite = new Join("UserDepartment", "DepartmentDefinition", new String[] {"DEPTID" }, new String[] { "DEPTID" }, 2);
                query.addJoin(deptSite);
                Join siteAccount = new Join("DepartmentDefinition", "AccountSiteMapping", new String[] {"SITEID" }, new String[] { "SITEID" }, 2);
                query.addJoin(siteAccount);
                finalCriteria = finalCriteria.and(new Criteria(new Column("AccountSiteMapping","ACCOUNTID"), accountId, 0));
            }
            
            query.setCriteria(finalCriteria);
            SortColumn sortColumn = new SortColumn(new Column("AaaLogin","DOMAINNAME"), true);
            query.addSortColumn(sortColumn);
            logger.log(Level.FINE, "Query to fetch local auth domain name for given loginname {0} ", RelationalAPI.getInstance()
                    .getSelectSQL(query));
            DataObject dataObject = DataAccessUtil.getInstance().get(query);
            Iterator iterator = dataObject.getRows("AaaLogin");
            boolean bolNotInDomain = false;
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String domain = (String)row.get("DOMAINNAME");
                domain = ("-".equals(domain)) ? "Not in Domain" : domain;
                // A null domain only sets a flag, so many null rows still produce one entry, added
                // after the loop. For example, rows with "corp", null and null give ["corp", "Not
                // in Domain"]. A "-" row is rewritten inline before this check, so "-" plus null
                // rows can list "Not in Domain" twice.
                if(domain == null){
                    bolNotInDomain = true;
                } else {
                    domains.add(domain);
                }
            }   
            if(bolNotInDomain){
                domains.add("Not in Domain");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while searching for local auth domain", e);
        }

        return domains;
    }
    
    /**
     * Returns the domain names from `DomainInfo`, either all of them or only the public ones, with
     * a separate cache key for each variant. On a cache miss the list is loaded and cached against
     * the `DomainInfo` table. A database failure propagates to the caller.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<String> getAllDomainForLogin(boolean onlyPublic) throws Exception {
        
        String key = onlyPublic ? "PUBLIC_DOMAIN_NAMES" : "ALL_DOMAIN_NAMES";
        ArrayList<String> domains = (ArrayList<String>) CacheUtil.getFromCache(key);
		
        if(domains == null) {
            domains = new ArrayList<String>();

            SelectQuery sq = new SelectQueryImpl(Table.getTable("DomainInfo"));
            sq.addSelectColumn(Column.getColumn("DomainInfo", "DOMAINID"));
            sq.addSelectColumn(Column.getColumn("DomainInfo", "DOMAINNAME"));
            if(onlyPublic) {
                sq.setCriteria(new Criteria(Column.getColumn("DomainInfo", "ISPUBLIC"), Boolean.TRUE, 0));
            }

            DataObject dObject = DataAccessUtil.getInstance().get(sq);

            Iterator iterator = dObject.getRows("DomainInfo");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();

                String domainName = (String) row.get("DOMAINNAME");

                domains.add(domainName);
            }
         
			CacheUtil.addToCache(key, domains, Collections.singletonList("DomainInfo"));
        }
		
		// A clone is returned so callers may add entries without changing the cached list.
		// `getDomainPropsJson` relies on this when it appends LDAP domains to the public list.
		return (ArrayList<String>) domains.clone();
    }
    
    /**
     * Reads a `LoginInfo` flag. A missing value makes `equalsIgnoreCase` throw
     * `NullPointerException`, which is treated as "off" without logging. Any other failure is
     * logged and also yields false. The next two flag readers follow the same pattern.
     */
    public static boolean isDomainDropdownEnabled() {
        
        try{
            return GlobalConfigUtil.getInstance().getGlobalConfigValue("enableDomainDropdown", "LoginInfo").equalsIgnoreCase("true");
        }
        catch(Exception ex){
            if(!(ex instanceof NullPointerException)) {
                logger.log(Level.SEVERE, "Exception occurred while checking is domain dropdown enabled", ex);
            }
        }
        return false;
    }   
    
    public static boolean isDomainFilteringEnabled() {
        
        try{
            return GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowFilteredDomainList", "LoginInfo").equalsIgnoreCase("true");
        }
        catch(Exception ex){
            if(!(ex instanceof NullPointerException)) {
                logger.log(Level.SEVERE, "Exception occurred while checking is domain filtering enabled", ex);
            }
        }
        
        return false;
    }
    
    /**
     * Controls whether requesters may use the mobile apps. It is false unless the config value is
     * literally "true", ignoring case.
     */
    public static boolean isApiAllowedForRequester() {
        
        try{
            return GlobalConfigUtil.getInstance().getGlobalConfigValue("ALLOW_MOBILEAPPS_FOR_REQUESTERS", "RequesterFeatures").equalsIgnoreCase("true");
        }
        catch(Exception ex){
            if(!(ex instanceof NullPointerException)) {
                logger.log(Level.SEVERE, "Exception occurred while checking is api allowed for requester", ex);
            }
        }
        
        return false;
    }
    
    /**
     * Unlike the neighbouring flag readers, this one falls back to true. A missing value or any
     * exception leaves local authentication reported as enabled, which keeps it available when the
     * setting has never been stored.
     */
    public static boolean isLocalAuthEnabled() {
        try {
            return GlobalConfigUtil.getInstance().getGlobalConfigValue("Enable_LocalAuthentication_Login","User_Login").equalsIgnoreCase("true");
        }
        catch(Exception ex){
            if(!(ex instanceof NullPointerException)) {
                logger.log(Level.SEVERE, "Exception occurred while checking is localauth enabled", ex);
            }
        }
        return true;
    }
	
    /**
     * AD authentication counts as enabled when `SDRelationalLoginModule` is among the configured
     * modules from `getSdPamList`. Any exception, including a failed database read, is logged and
     * reported as disabled.
     */
    public static boolean isAdAuthEnabled() {
        try {
            ArrayList<String> sdPamList = getSdPamList();
			
            return sdPamList.contains("SDRelationalLoginModule");
        }
        catch(Exception ex){
            logger.log(Level.SEVERE, "Exception occurred while checking is adauth enabled", ex);
        }
        
        return false;
    }	
	
    /**
     * An account id of -1 means no particular account and falls back to the global module check.
     * Any other id counts as AD-enabled when at least one AD domain is returned for that account
     * by the MSP desk query.
     */
    public static boolean isAdAuthEnabled(long accId) {
        try {
            if(accId != -1){
                SelectQueryImpl sql = MSPFactory.getMSPDeskUtil().getSqlToGetAllAdDomains(accId);
                DataObject dobj = ResourcesUtil.getInstance().get(sql);
                if(dobj.isEmpty()){
                    return false;
                }
                return true;
            }
            return isAdAuthEnabled();
        }
        catch(Exception ex){
            logger.log(Level.SEVERE, "Exception occurred while checking is adauth enabled", ex);
        }
        
        return false;
    }
    
    public static boolean isLdapAuthEnabled() {
        try {
            ArrayList<String> sdPamList = getSdPamList();
			
            return sdPamList.contains("LDAPLoginModule");
        }
        catch(Exception ex){
            logger.log(Level.SEVERE, "Exception occurred while checking is ldap auth enabled", ex);
        }
        
        return false;
    }
    
    /**
     * True only when local, AD, LDAP, SAML and OAuth SSO sign-in are all off. The local-auth check
     * defaults to true on errors, so a read failure there keeps this false.
     * `canAllowForgotPassword` uses this to allow the reset link in that state as well.
     */
    public static boolean isNoAuthEnabled() throws Exception {
        return !isLocalAuthEnabled() &&
               !isAdAuthEnabled() &&
               !isLdapAuthEnabled() &&
               !SamlUtil.isSamlEnabled() &&
               !isOAuthSsoAllowed();
    }

    /**
     * `getSession(false)` returns null when the request has no session, so this expects a session
     * to exist already. It reports only whether an `SsoError` attribute was left in it.
     */
    public static boolean hasSsoError(HttpServletRequest request) {
        return request.getSession(false).getAttribute("SsoError") != null;
    }

    /**
     * True when SAML is the sole enabled method. `getCachedAuthTypeStatusJson` exposes this as
     * `only_saml` so the login page can go straight to the identity provider.
     */
    public static boolean isOnlySamlEnabled() throws Exception {
        return !isLocalAuthEnabled() &&
               !isAdAuthEnabled() &&
               !isLdapAuthEnabled() &&
               !isOAuthSsoAllowed() &&
               SamlUtil.isSamlEnabled();
    }

    /**
     * Mirror of `isOnlySamlEnabled` for OAuth SSO: every other method must be off and at least one
     * OAuth login feature must be configured.
     */
    public static boolean isOnlyOAuthEnabled() throws Exception {
        return !isLocalAuthEnabled() &&
               !isAdAuthEnabled() &&
               !isLdapAuthEnabled() &&
               !SamlUtil.isSamlEnabled() &&
               isOAuthSsoAllowed();
    }

    /**
     * Same test as `isOnlySamlEnabled()`, but the AD part is judged per account through
     * `isAdAuthEnabled(accId)`, so an account without AD domains can still count as SAML-only.
     */
    public static boolean isOnlySamlEnabled(long accId) throws Exception {
        return !isLocalAuthEnabled() &&
               !isAdAuthEnabled(accId) &&
               !isLdapAuthEnabled() &&
               !isOAuthSsoAllowed() &&
               SamlUtil.isSamlEnabled();
    }

    /**
     * Reads the `LOGIN_FORM` setting. `Boolean.parseBoolean` turns null or any value other than
     * "true" (ignoring case) into false, so the form stays expanded unless this is explicitly set.
     */
    public static boolean canCollapseLoginForm() throws Exception {
        return Boolean.parseBoolean(LoginConfigUtil.getLoginConfigValue("LOGIN_FORM", "COLLAPSE_LOGIN_FORM"));
    }

    public static void setCollapseLoginForm(boolean value) throws Exception {
        LoginConfigUtil.updateLoginConfigValue("LOGIN_FORM", "COLLAPSE_LOGIN_FORM", String.valueOf(value));
    }

    /**
     * `Boolean.parseBoolean` gives false when the setting is absent, so local login after an SSO
     * error must be switched on explicitly. Exceptions from the config read propagate.
     */
    public static boolean canAllowLocalAuthOnSsoError() throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ALLOW_LOCAL_AUTH_ON_SAML_ERROR", "AUTHENTICATION"));
    }
    
    /**
     * Falls back to true on any exception, including the `NullPointerException` from a missing
     * value, which unlike the other flag readers is also logged. Two-factor authentication for the
     * mobile app is therefore assumed on unless the stored value says otherwise.
     */
    public static boolean isTwoFactorAuthEnabledForMobileApp(){
        
        try{
            return GlobalConfigUtil.getInstance().getGlobalConfigValue("TFA_ENABLED_FOR_MOBILE_APP","SECURITY_SETTINGS").equalsIgnoreCase("true");
        }
        catch(Exception ex){
            logger.log(Level.SEVERE, "Exception occurred while checking is TFA enabled for mobile app", ex);
        }
        
        return true;
    }

    /**
     * Despite the name, this logs the message and returns the exception without throwing it, so
     * callers must write `throw logAndThrow(...)`. The text goes under the "error" key, not under
     * "message".
     */
    public static Exception logAndThrow(String msg) {
        logger.log(Level.SEVERE, msg);

        return new SDPAPIException(4001, new JSONObject().put(ERROR_STRING, msg));
    }

    /**
     * Logs a user in from API input. `auth_type`, `username` and `password` must be present and
     * non-empty, and the domain defaults to "-". The call builds a wrapped request carrying the
     * login module and extra parameters, then runs `PAM.login`. It returns true on success; every
     * failure becomes an `SDPAPIException` whose message depends on what the login attempt left on
     * the request.
     */
    public static boolean authenticateUser(JSONObject inputJson, HttpServletRequest request) throws Exception {

        String authType = ensureAndGetString(inputJson, "auth_type");
        String username = ensureAndGetString(inputJson, "username");
        String domain = getDomainFromInputJson(inputJson);

        String password = ensureAndGetString(inputJson, "password");

        // Lower-casing happens before the `MODULES` lookup, so "LOCAL_AUTH" and "local_auth" are
        // treated the same. The enabled checks below then make sure the chosen method is switched
        // on; if not, the call fails with 4510.
        authType = authType.toLowerCase();

        if (!MODULES.containsKey(authType)) {
            logger.log(Level.INFO, "Unknown auth_type provided: {0}", authType);

            throw new SDPAPIException(4001, new JSONObject().put(ERROR_MESSAGE_STRING, "Unknown auth_type provided"));
        } else if ("local_auth".equals(authType) && !isLocalAuthEnabled()) {
            logger.log(Level.INFO, "Local Authentication is not enabled");

            throw new SDPAPIException(4510, new JSONObject().put(ERROR_MESSAGE_STRING, "Local Authentication is not enabled"));
        } else if ("ad_auth".equals(authType) && !isAdAuthEnabled()) {
            logger.log(Level.INFO, "AD Authentication is not enabled");

            throw new SDPAPIException(4510, new JSONObject().put(ERROR_MESSAGE_STRING, "AD Authentication is not enabled"));
        } else if ("ldap_auth".equals(authType) && !isLdapAuthEnabled()) {
            logger.log(Level.INFO, "LDAP Authentication is not enabled");

            throw new SDPAPIException(4510, new JSONObject().put(ERROR_MESSAGE_STRING, "LDAP Authentication is not enabled"));
        }

        // These parameters are layered over the original request through
        // `SDPAPIServletRequestWrapper`. `AUTHRULE_NAME` selects the login module; a `TreeMap`
        // keeps the keys sorted.
        Map<String, String[]> parameterMap = new TreeMap<String, String[]>();
        parameterMap.put("AUTHRULE_NAME", new String[]{MODULES.getProperty(authType)});

        // The domain and `j_username` parameters are added only for a non-null domain.
        // `getDomainFromInputJson` substitutes "-" when no usable domain is sent, so the login
        // module still receives a domain value.
        if (domain != null) {
            parameterMap.put(PAM.DOMAINNAME, new String[]{domain});
            parameterMap.put("j_username", new String[]{username});
        }

        if (inputJson.has("captcha_text")) {
            parameterMap.put("captcha_text", new String[]{inputJson.getString("captcha_text")});
        }

        // The user id is looked up before the login attempt and is used only in log lines and to
        // choose the failure message below. A null id does not stop the attempt; it only decides
        // the fallback message.
        Long userID = new RememberMeUtil().getUserId(username, domain);
        SDPAPIServletRequestWrapper req = new SDPAPIServletRequestWrapper(request, parameterMap);

        try {
            String service = null;

            // The service name comes from the context path. A lookup failure or a null result both
            // fall back to "System", so a missing mapping never aborts the login.
            try {
                service = AuthDBUtil.getServiceNameForContext(request.getContextPath());
            } catch (Exception e) {
                // Falls back to the default service below
            }

            service = service == null ? "System" : service;

            PAM.login(username, password, service, req);

            return true;
        } catch (LoginException le) {
            // The failure branches are checked in a fixed order: CAPTCHA, locked account,
            // concurrent session, name too long, unknown user, then anything else. All of them
            // raise error 4002. When a CAPTCHA image is present it is returned with the message,
            // so the client can show the challenge on its next attempt.
            if (request.getAttribute("captcha_image") != null) {
                JSONObject responseObj = new JSONObject();
                responseObj.put("captcha_image", request.getAttribute("captcha_image"));

                if(request.getAttribute("invalid_captcha") != null) {
                    logger.log(Level.WARNING, "Invalid Captcha for {0}", userID);

                    responseObj.put(ERROR_MESSAGE_STRING, "Incorrect CAPTCHA provided.");
                } else {
                    responseObj.put(ERROR_MESSAGE_STRING, "Login Failed. Username and/or password provided is wrong");
                }

                throw new SDPAPIException(4002, responseObj);
            } else if (request.getAttribute("account_locked") != null) {
                logger.log(Level.WARNING, "Account is locked for {0}", userID);

                // The locked-account text is configurable in `SECURITY_SETTINGS`. The literal
                // sentence is only the default used when no value is stored.
                String lockedMsg = GlobalConfigUtil.getInstance().getGlobalConfigValue("ACCOUNT_LOCKED_INFO_MESSAGE",
                        "SECURITY_SETTINGS", "Your Account has been locked. Please contact your administrator or try later");

                throw new SDPAPIException(4002, new JSONObject().put(ERROR_MESSAGE_STRING, lockedMsg));
            } else if (request.getAttribute("error_message_for_concurrent_login") != null) {
                logger.log(Level.WARNING, "User already logged in with user id {0}", userID);

                throw new SDPAPIException(4002, new JSONObject().put(ERROR_MESSAGE_STRING, "There is an active session for this user. Close all active sessions and log in again."));
            } else if (request.getAttribute("login_name_max_length_exceed") != null) {
                logger.log(Level.INFO, "Maximum length for login name is exceeded");
                throw new SDPAPIException(4002, new JSONObject()
                        .put(ERROR_MESSAGE_STRING, request.getAttribute("login_name_max_length_exceed")));
            }
            else if (userID == null) {
                logger.log(Level.WARNING, "Invalid username/domain name");

                throw new SDPAPIException(4002, new JSONObject().put(ERROR_MESSAGE_STRING, "Login Failed. Username and/or password provided is wrong"));
            } else {
                logger.log(Level.SEVERE, "Exception while logging in as {0}", userID);
                logger.log(Level.SEVERE, "Exception trace- ", le);
                throw new SDPAPIException(4002, new JSONObject().put(ERROR_MESSAGE_STRING, "Login Failed. Username and/or password provided is wrong"));
            }
        }
    }

    /**
     * Returns the names of the configured login modules, ordered by `SDPamConf.EXECORDER`. The
     * list is cached under `SD_PAM_LIST` against the two tables it reads. The enabled checks for
     * AD and LDAP auth depend on it.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<String> getSdPamList() throws Exception {

        ArrayList<String> sdPamList = (ArrayList<String>) CacheUtil.getFromCache("SD_PAM_LIST");
        if(sdPamList == null) {
            sdPamList = new ArrayList<String>();

            SelectQuery query = new SelectQueryImpl(Table.getTable("SDPamConf"));

            query.addSelectColumn(Column.getColumn("SDPamConf", "PAMMODULE_ID"));
            query.addSelectColumn(Column.getColumn("AaaPamModule", "PAMMODULE_ID"));
            query.addSelectColumn(Column.getColumn("AaaPamModule", "NAME"));


            Join aaaPamModuleJoin = new Join("SDPamConf", "AaaPamModule", new String[]{"PAMMODULE_ID"},
                    new String[]{"PAMMODULE_ID"}, 2);
            query.addJoin(aaaPamModuleJoin);

            // Ordering by execution order makes the cached list follow module evaluation order.
            // The enabled checks only test membership, so order matters only to other callers.
            SortColumn execColAsc = new SortColumn(Column.getColumn("SDPamConf", "EXECORDER"), true);
            query.addSortColumn(execColAsc);

            DataObject dO = DataAccessUtil.getInstance().get(query);
            Iterator iterator = dO.getRows("AaaPamModule");

            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();

                sdPamList.add(row.getString("NAME"));
            }

			CacheUtil.addToCache("SD_PAM_LIST", sdPamList, Arrays.asList("SDPamConf", "AaaPamModule"));
        }

		// A clone is returned so callers cannot change the cached list shared by later calls.
		return (ArrayList<String>) sdPamList.clone();
    }

    /**
     * Issues the credentials returned after a successful login. It resolves the user, rejects
     * requesters barred from mobile use, picks the user's default helpdesk, and within that
     * helpdesk loads or creates the key. It returns
     * `{"user_info":{"auth_token":..,"role_code":..}}`. Every rejection is also recorded in the
     * login audit keys with a status code.
     */
    public static JSONObject populateKeyAndRoles(String username, String domainName, boolean callFromMobileApp, HttpServletRequest request) throws Exception {

        JSONObject resultJson = new JSONObject();

        Long userId = new RememberMeUtil().getUserId(username, domainName);

        if(userId == null) {
            logger.log(Level.SEVERE, "userID is null. Couldn''t load technician key for the user : ''{0}'' Domain : ''{1}''", new Object[]{SecurityUtil.getInstance().getMaskedContent(username), SecurityUtil.getInstance().getMaskedContent(domainName)});
            throw new SDPAPIException(4004);
        }

        // `canRequesterAccessMobileApp` may report a user with no instance access by throwing an
        // exception carrying a fixed message. That one message is turned into a 4002 error; any
        // other exception, including the 4002 raised inside the try, is rethrown unchanged.
        try {
            Boolean hasAccess=SDPAPIUtil.getInstance().canRequesterAccessMobileApp(userId);
            if(Boolean.FALSE.equals(hasAccess)) {
                String message = "Requesters are not allowed to use mobile application";
                logger.log(Level.SEVERE, "{0} Username: ''{1}'' Domain : ''{2}''", new Object[]{message, SecurityUtil.getInstance().getMaskedContent(username), SecurityUtil.getInstance().getMaskedContent(domainName)});
                LoginUtil.getInstance().addUserAuditKeys(request, "message", message);
                LoginUtil.getInstance().addUserAuditKeys(request, "status_code", "403");
                throw new SDPAPIException(4002, new JSONObject().put(ERROR_MESSAGE_STRING, message));
            }
        } catch(Exception e) {
            if("You don't have access to any instance.".equals(e.getMessage())) {
                String message = "User doesn't have access to any instance.";
                logger.log(Level.SEVERE, "{0} Username: ''{1}'' Domain : ''{2}''", new Object[]{message, SecurityUtil.getInstance().getMaskedContent(username), SecurityUtil.getInstance().getMaskedContent(domainName)});
                LoginUtil.getInstance().addUserAuditKeys(request, "message", message);
                LoginUtil.getInstance().addUserAuditKeys(request, "status_code", "403");
                throw new SDPAPIException(4002, new JSONObject().put(ERROR_MESSAGE_STRING, message));
            } else {
                throw e;
            }
        }

        // The default helpdesk is required. Without one there is nowhere to create or read a key,
        // so the login is refused with a 403 audit status.
        Long portalId = MDHSettings.getInstance().getUserDefaultHelpdesk(userId, request);

        if(portalId == null) {
            String message = "User doesn't have access to any instance or API not allowed for requester";
            logger.log(Level.SEVERE, message + ". Username: ''{0}'' Domain : ''{1}''", new Object[]{SecurityUtil.getInstance().getMaskedContent(username), SecurityUtil.getInstance().getMaskedContent(domainName)});
            LoginUtil.getInstance().addUserAuditKeys(request, "message", message);
            LoginUtil.getInstance().addUserAuditKeys(request, "status_code", "403");
            throw new SDPAPIException(4002, new JSONObject().put(ERROR_MESSAGE_STRING, message));
        }

        // The caller's helpdesk id is saved here and restored in the `finally` block. The key
        // lookups below must run in the user's default helpdesk, and the calling thread must not
        // keep that switch afterwards, even when an exception is thrown.
        Long threadPortalId = MDHThreadLocal.getHelpdesk();

        try {
            MDHThreadLocal.setHelpdeskId(portalId);
            Long loginID = TechnicianKeyUtil.getInstance().getLoginID(userId);
            String authToken ;

            // Mobile logins get a per-device key created or refreshed for this login id and device
            // uid. Other callers receive the existing technician key and fail with a 500 audit
            // status if none has been generated.
            if(callFromMobileApp) {
                String deviceUid = getDeviceUid(request);
                DataObject dataObject = MobileAuthKeyUtil.addOrUpdateMobileAppKey(loginID, deviceUid);
                authToken = (String) dataObject.getFirstValue("MobileAuthKey", "MOBILE_AUTH_KEY");
            } else {
                DataObject technicianKeyDO = TechnicianKeyUtil.getInstance().getTechnicianKeyInfo(loginID);

                if(technicianKeyDO == null || technicianKeyDO.isEmpty()){
                    String message = "Login Failed. Technician Key not generated for the user";
                    logger.log(Level.INFO, message);
                    LoginUtil.getInstance().addUserAuditKeys(request, "message", message);
                    LoginUtil.getInstance().addUserAuditKeys(request, "status_code", "500");
                    throw new SDPAPIException(4002 , new JSONObject().put(ERROR_MESSAGE_STRING, message));
                }


                authToken = (String) technicianKeyDO.getFirstValue("TechnicianKeyDefinition", "TECHNICIANKEY");    // Confidential data, never logged
            }

            JSONObject userInfoJson = new JSONObject();

            userInfoJson.put("auth_token", authToken);

            List<String> userRoles = ServiceDeskUtil.getInstance().getUserRolesForApi(userId);

            // The role code is the absolute value of the role list's `hashCode`. It changes
            // whenever the set or order of roles changes, which lets a client notice role changes
            // without receiving the role names.
            int roleCode = Math.abs(userRoles.hashCode());

            userInfoJson.put("role_code", roleCode);
            resultJson.put("user_info", userInfoJson);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage());
            throw e;
        } finally {
            MDHThreadLocal.setHelpdeskId(threadPortalId);
        }

        return resultJson;
    }

    /**
     * Finishes a SAML login started from the mobile app by turning the outcome into a redirect URL
     * for the app's SAML endpoint. On success the payload is encrypted with the client's RSA key
     * from the session. Every exception is caught and turned into a failure redirect, so this
     * method never throws.
     */
    public static String constructSamlRedirectForMobile(HttpServletRequest request) {
        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();

            if (userId == null) {

                // With no logged-in user the SAML step failed. The concurrent-session case is
                // checked first, then a stored SAML error code, and finally an unknown error with
                // code 4004.
                Object samlErrorCode = request.getSession(false).getAttribute("SAML_errorCode");

                if(request.getSession().getAttribute("error_message_for_concurrent_login") != null) {
                    String message = "SAML authentication failed as there is an active session for this user. Close all active sessions and log in again.";
                    logger.log(Level.SEVERE, message);
                    LoginUtil.getInstance().addUserAuditKeys(request, "message", message);
                    LoginUtil.getInstance().addUserAuditKeys(request, "status_code", "403");
                    throw new SDPAPIException(4002, new JSONObject().put(ERROR_MESSAGE_STRING, message));
                } else if(samlErrorCode != null) {
                    String message = "SAML authentication failed with error code " + samlErrorCode;
                    logger.log(Level.SEVERE, message);
                    LoginUtil.getInstance().addUserAuditKeys(request, "message", message);
                    LoginUtil.getInstance().addUserAuditKeys(request, "status_code", String.valueOf(samlErrorCode));
                    throw new SDPAPIException(4002, new JSONObject().put(ERROR_MESSAGE_STRING, message));
                } else {
                    String message = "Unknown error occurred!";
                    LoginUtil.getInstance().addUserAuditKeys(request, "message", message);
                    LoginUtil.getInstance().addUserAuditKeys(request, "status_code", String.valueOf(samlErrorCode));
                    throw new SDPAPIException(4004, new JSONObject().put(ERROR_MESSAGE_STRING, message));
                }
            } else {

                // The client's public key must have been placed in the session earlier under
                // `ATTR_PRE_AUTH_PUBLIC_KEY`. Without it the key cannot be wrapped, so a 4001
                // error is raised and then converted into a failure redirect by the catch below.
                String rsaPublicKey = (String) request.getSession().getAttribute(ATTR_PRE_AUTH_PUBLIC_KEY);

                if (rsaPublicKey == null || rsaPublicKey.isEmpty()) {
                    throw new SDPAPIException(4001, "public_key");
                }

                String username = ServiceDeskUtil.getInstance().getLoginName();
                String domain = ServiceDeskUtil.getInstance().getDomainNameForUserId(userId);

                JSONObject resultJson = populateKeyAndRoles(username, domain, true, request);
                return constructSuccessRedirectForMobile(MobileAppUtil.getAppSamlEndpoint(), resultJson, rsaPublicKey);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while constructing SAML redirect for mobile", e);
            // Failure redirects are built without an RSA key, so their payload is only gzipped and
            // Base64url-encoded, not encrypted.
            return constructFailureRedirectForMobile(MobileAppUtil.getAppSamlEndpoint(), e);
        }
    }

    /**
     * Wraps a result or error(s) into a v3 response envelope and picks the HTTP status. It returns
     * `{"response_json":..,"http_status":..}`. Any input that is not an `SDPAPIException`, an
     * array of them or a `JSONObject`, null included, is logged and replaced by a 4004 error.
     */
    public static JSONObject getV3JsonAndStatus(Object errorsOrResultJson) {
        boolean isFailure = errorsOrResultJson instanceof SDPAPIException || errorsOrResultJson instanceof SDPAPIException[];
        boolean isSuccess = errorsOrResultJson instanceof JSONObject;

        if (!isSuccess && !isFailure) {
            logger.log(Level.SEVERE, "writeResponse supports writing only SDPAPIException, SDPAPIException[] or JSONObject. Provided {0}",
                    errorsOrResultJson == null ? "null" : errorsOrResultJson.getClass());
            errorsOrResultJson = new SDPAPIException(4004);
            isFailure = true;
        }

        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("result");
        EntityMessages em = new EntityMessages();
        er.addMessages(em);

        SDPAPIException[] exceptions = new SDPAPIException[0];
        if (isSuccess) {
            er.setData((JSONObject)errorsOrResultJson);
        } else {
            exceptions = errorsOrResultJson instanceof SDPAPIException[]
                    ? (SDPAPIException[]) errorsOrResultJson
                    : new SDPAPIException[]{(SDPAPIException) errorsOrResultJson};

            for (SDPAPIException se : exceptions) {
                em.addFailure(se);
            }
        }

        // The status is taken from the first exception's error code only. When several failures
        // are passed, their order decides the HTTP status, while every failure still appears in
        // the messages.
        int httpStatus = isFailure ? APIFrameworkUtil.getHttpStatusCode(exceptions[0].getErrorCode()) : HttpServletResponse.SC_OK;

        return new JSONObject().put("response_json", er.getResultJSON(EntityOperation.GET)).put("http_status", httpStatus);
    }

    /**
     * Thin wrapper that builds the v3 envelope and writes it as JSON with the status computed from
     * the input.
     */
    public static void writeResponse(HttpServletResponse response, Object errorsOrResultJson) {

        JSONObject v3Json = getV3JsonAndStatus(errorsOrResultJson);
        APIFrameworkUtil.writeResponse(response, v3Json.getJSONObject("response_json").toString(), "application/json", v3Json.getInt("http_status"));
    }

    /**
     * Returns the last path segment of the request URI. For example, "/api/v3/login" gives
     * "login". A null URI or a bare "/" gives null. Because `String.split` drops trailing empty
     * strings, "/api/login/" also gives "login".
     */
    public static String getOperationName(HttpServletRequest request) {
        String requestURI = request.getRequestURI();

        if (requestURI != null && !requestURI.equals("/")) {
            String[] tokens = requestURI.split("/");
            return tokens[tokens.length - 1];
        }

        return null;
    }

    /**
     * Looks for the device uid in three places in turn: the `device-uid` header (blank counts as
     * missing), the session attribute `deviceUid`, then the request parameter. `getSession()`
     * creates a session if none exists, so this call can start one. The result may still be null.
     */
    public static String getDeviceUid(HttpServletRequest request) {
        String deviceUid = request.getHeader("device-uid");

        if (deviceUid == null || deviceUid.trim().isEmpty()) {
            deviceUid = (String) request.getSession().getAttribute("deviceUid");
        }

        if(deviceUid == null) {
            deviceUid = request.getParameter("deviceUid");
        }

        return deviceUid;
    }

    /**
     * Parses a request parameter as a JSON object. A missing parameter raises 4012 and unparsable
     * text raises 4001, both naming the property so the client can see which input was wrong.
     */
    public static JSONObject ensureAndGetJson(HttpServletRequest request, String property) throws SDPAPIException {
        String jsonString = request.getParameter(property);

        if (jsonString == null) {
            logger.log(Level.SEVERE, "Invalid Input. Parameter {0} not provided", property);
            throw new SDPAPIException(4012, property, new JSONObject().put(ERROR_MESSAGE_STRING ,"Invalid Input. Property '" + property + "' not found in the request"));
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            return jsonObject;
        } catch (JSONException je) {
            logger.log(Level.SEVERE, "JSONException occurred because of invalid json string-", je);
            throw new SDPAPIException(4001, property, new JSONObject().put(ERROR_MESSAGE_STRING ,"'" + property + "' is not a valid Json String"));
        }
    }

    /**
     * Returns the property only if it is a non-empty string. Missing, null or empty values raise
     * 4012. A value of another type, such as a number, raises 4001 with the actual class in the
     * message.
     */
    public static String ensureAndGetString(JSONObject jsonObject, String property) throws SDPAPIException {
        Object value = ensureAndGetProperty(jsonObject, property);

        if (value == null || (value instanceof String && ((String)value).isEmpty())) {
            logger.log(Level.SEVERE, "Invalid Input. Property {0} cant be empty", property);
            throw new SDPAPIException(4012, property, new JSONObject().put(ERROR_MESSAGE_STRING ,"Invalid Input. Property '" + property + "' can't be empty"));
        }

        if (!(value instanceof String)) {
            String message = "Invalid Input. Expected Property '" + property + "' as String, got " + value.getClass();
            logger.log(Level.SEVERE, message);
            throw new SDPAPIException(4001, property, new JSONObject().put(ERROR_MESSAGE_STRING , message));
        }

        return (String)value;
    }

    /**
     * Fails with 4012 when the key is absent. A key that is present with a JSON null passes this
     * check and is left for the caller to judge.
     */
    public static Object ensureAndGetProperty(JSONObject jsonObject, String property) throws SDPAPIException {
        if (!jsonObject.has(property)) {
            logger.log(Level.SEVERE, "Invalid Input. Missing {0}", property);
            throw new SDPAPIException(4012, property, new JSONObject().put(ERROR_MESSAGE_STRING, "Invalid Input. Missing '" + property + "'"));
        }

        return jsonObject.get(property);
    }

    /**
     * The domain is "-" when the key is absent or the value is empty, and also for `ldap_auth`
     * outside an MSP license. For example, `{"auth_type":"ldap_auth","domain":"corp"}` gives "-"
     * unless `isMSPLicense()` is true. `auth_type` is required here too, so a missing one raises
     * 4012.
     */
    public static String getDomainFromInputJson(JSONObject inputJson) throws SDPAPIException {

        String authType = ensureAndGetString(inputJson, "auth_type");
        //domain defaults to "-" if the key is not available in the inputjson
        String domain = inputJson.has("domain") ? inputJson.getString("domain") : "-";
        if((domain != null && domain.isEmpty()) || (("ldap_auth".equals(authType)) && !ServiceDeskUtil.isMSPLicense())) {
            domain = "-";
        }

        return domain;
    }

    /**
     * Forgot-password defaults to on when the setting is absent. The local-IP check below defaults
     * to off.
     */
    public static boolean isForgotPasswordEnabled() throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("FORGOT_PASSWORD_ENABLED", "SECURITY_SETTINGS", "true"));
    }
    
     public static boolean isLocalIPDisabled() throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("LOCAL_IP_DISABLED", "SECURITY_SETTINGS", "false"));
    }

    /**
     * Both setters store the boolean as the strings "true" or "false", matching what the getters
     * above parse.
     */
    public static void setForgotPasswordEnabled(boolean enable) throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("FORGOT_PASSWORD_ENABLED", "SECURITY_SETTINGS", Boolean.toString(enable));
    }
    
    public static void setLocalIPDisabled(boolean disable) throws Exception {
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("LOCAL_IP_DISABLED", "SECURITY_SETTINGS", Boolean.toString(disable));
    }

    /**
     * The reset link is offered only when the feature is on, local auth is on or no method is
     * configured at all, and the build is not a demo build.
     */
    public static boolean canAllowForgotPassword() throws Exception {
        return isForgotPasswordEnabled() && (isLocalAuthEnabled() || isNoAuthEnabled()) && !SDDataManager.getInstance().isDemoBuild();
    }

    /**
     * Validity is stored in minutes and defaults to 15. A non-numeric stored value makes
     * `parseLong` throw.
     */
    public static long getForgotPasswordLinkValidity() throws Exception {
        return Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("FORGOT_PASSWORD_LINK_VALIDITY", "SECURITY_SETTINGS", "15"));
    }

    /**
     * Formats the validity for display from the bundle's hour and minute labels. For example, 90
     * becomes "1 <hrs> 30 <mins>", 60 becomes "1 <hrs> " with a trailing space, 15 becomes "15
     * <mins>", and 0 becomes an empty string.
     */
    public static String getForgotPasswordLinkValidity(SDResourceBundle bnd) throws Exception {
        long validMin = getForgotPasswordLinkValidity();

        return (validMin >= 60 ? validMin / 60 + " " + bnd.getString("common.hrs") + " ": "") +
                (validMin % 60 != 0 ? validMin % 60 + " " + bnd.getString("common.mins") : "");
    }

    /**
     * Returns the owner of a reset token, or null when no row has this token. Expiry is not
     * checked here; `isUuidValid` does that.
     */
    public static Long getUserId(String uuid) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("PasswordResetLink", "UUID"), uuid, 0);
        DataObject dataObject = DataAccessUtil.getInstance().get("PasswordResetLink", criteria);
        Row row = dataObject.getRow("PasswordResetLink");
        return row != null ? row.getLong("USERID") : null;
    }

    /**
     * A token is valid when its row exists, it is within the validity window and its user still
     * has a login name. Expired tokens and tokens of deleted users are removed as they are found.
     * For example, with validity 15 a row created at time T expires once the current time exceeds
     * T + 900000 ms.
     */
    public static boolean isUuidValid(String uuid) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("PasswordResetLink", "UUID"), uuid, 0);
        DataObject serverDO = DataAccessUtil.getInstance().get("PasswordResetLink", criteria);
        Row row = serverDO.getRow("PasswordResetLink");

        if (row == null) {
            logger.log(Level.SEVERE, "Forgot Password Link invalid");
            return false;
        }

        long createdTime = row.getLong("CREATEDTIME");
        if (System.currentTimeMillis() > (createdTime + TimeUnit.MINUTES.toMillis(getForgotPasswordLinkValidity()))) {
            logger.log(Level.SEVERE, "Forgot Password Link has expired");
            removeUuid(uuid);
            return false;
        }

        long userId = row.getLong("USERID");
        if(ServiceDeskUtil.getInstance().getLoginNameFor(userId) == null) {
            logger.log(Level.SEVERE, "User may have been deleted");
            removeUuid(uuid);
            return false;
        }
        return true;
    }

    /**
     * Concatenates two random UUIDs and strips their hyphens, giving a 64-character hex token.
     * That is twice the length of a single UUID with its hyphens removed.
     */
    public static String generateUuid() {
        return (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "");
    }

    /**
     * Removes any earlier token for the user before storing the new one, so each user has at most
     * one live reset link. Under an SCP license the row is written through `addAllHelpdeskData`
     * instead of the plain add.
     */
    public static void assignUuid(Long userId, String uuid) throws Exception {

        // Delete the old UUID
        Criteria criteria = new Criteria(Column.getColumn("PasswordResetLink", "USERID"), userId, 0);
        DataAccessUtil.getInstance().delete(criteria);

        // Create the row for the new UUID
        Long createdTime = System.currentTimeMillis();
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("PasswordResetLink");
        row.set("USERID", userId);
        row.set("CREATEDTIME", createdTime);
        row.set("UUID", uuid);

        dataObject.addRow(row);

        // Persist the new UUID
        ServiceDeskUtil.getInstance();
        if (ServiceDeskUtil.isSCPLicense()) {
            MDHSettings.getInstance().addAllHelpdeskData(dataObject);
        } else {
            DataAccessUtil.getInstance().add(dataObject);
        }
    }

    public static String getPasswordResetLink(String uuid) throws Exception {
        return getPasswordResetLink(ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol(), uuid);
    }

    /**
     * The token is appended without encoding. The hex tokens from `generateUuid` need none.
     */
    public static String getPasswordResetLink(String serverUrl, String uuid) throws Exception {
        return serverUrl + "/ResetPassword?token=" + uuid;
    }

    /**
     * Deletes by token alone. Nothing happens if no row matches.
     */
    public static void removeUuid(String uuid) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("PasswordResetLink", "UUID"), uuid, 0);
        DataAccessUtil.getInstance().delete(criteria);
    }

    /**
     * Finds active users whose user principal name matches either the AD properties or the Azure
     * id map. The result covers user, login, account and contact rows. Any exception is logged and
     * gives null, so callers must handle a null result.
     */
    public static DataObject getAccountDOForUpn(String upn){
        DataObject dataObject = null;
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
            query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1));
            query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
            query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 2));
            query.addJoin(new Join("SDUser", "ADUserProps", new String[]{"USERID"}, new String[]{"USERID"}, 1));
            query.addJoin(new Join("SDUser", "AzureUserIdMap", new String[]{"USERID"}, new String[]{"USERID"}, 1));
            Criteria activeCriteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
            // The two UPN sources are OR-ed and then AND-ed with the active-status filter. A
            // deactivated user is never returned even if the UPN matches.
            Criteria primaryCriteria = new Criteria(Column.getColumn("ADUserProps", "USERPRINCIPALNAME"), upn, 0,false);
            primaryCriteria = primaryCriteria.or(new Criteria(Column.getColumn("AzureUserIdMap", "USERPRINCIPALNAME"), upn, 0,false));
            query.setCriteria(activeCriteria.and(primaryCriteria));
            logger.log(Level.FINE,"Query for checking the users from the upn address {0}",RelationalAPI.getInstance().getSelectSQL(query));
            ServiceDeskUtil.getInstance();
            if (ServiceDeskUtil.isSCPLicense()) {
                dataObject = MDHSettings.getInstance().getAllHelpdeskData(query);
            } else {
                dataObject = DataAccessUtil.getInstance().get(query);
            }
        }catch(Exception ex){
            logger.log(Level.SEVERE,"Exception occurred while getting account do for upn",ex);
        }
        return dataObject;
    }

    /**
     * Email counterpart of `getAccountDOForUpn`. An active user matches if the address is their
     * primary contact email or one of their requester email ids. Null is returned when the query
     * fails.
     */
    public static DataObject getAccountDOForEmail(String email) {
        DataObject dataObject = null;

        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
            query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 1));
            query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
            query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 2));
            query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 2));
            query.addJoin(new Join("SDUser","RequesterEMailIDs",new String[]{"USERID"},new String[]{"USERID"}, 1));
            Criteria primaryCriteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), email, 0,false);
            Criteria secondaryCriteria = new Criteria(Column.getColumn("RequesterEMailIDs", "EMAILID"), email, 0,false);
            Criteria activeCriteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
            query.setCriteria(activeCriteria.and(primaryCriteria.or(secondaryCriteria)));
            logger.log(Level.FINE,"Query for checking the users from the email address {0}",RelationalAPI.getInstance().getSelectSQL(query));

            ServiceDeskUtil.getInstance();
            // Under an SCP license the query runs across all helpdesks through `MDHSettings`;
            // otherwise it runs against the current data store only. `getAccountDOForUpn` makes
            // the same choice.
            if (ServiceDeskUtil.isSCPLicense()) {
                dataObject = MDHSettings.getInstance().getAllHelpdeskData(query);
            } else {
                dataObject = DataAccessUtil.getInstance().get(query);
            }
        } catch(Exception ex){
            logger.log(Level.SEVERE,"Exception occurred while getting account do for email",ex);
        }

        return dataObject;
    }

    /**
     * The client id is taken from the first of these that is present: the `APICLIENT` header, the
     * `APICLIENT` parameter, then the `requestFrom` header. A request counts as mobile only when
     * that value matches one of the two names below, ignoring case.
     */
    public static boolean isRequestFromMobileApp(HttpServletRequest request) {
        String apiClient = request.getHeader("APICLIENT");
        if(apiClient == null) {
            apiClient = request.getParameter("APICLIENT");
        }
        if(apiClient == null) {
            apiClient = request.getHeader("requestFrom");
        }

        return "sdp_mobile".equalsIgnoreCase(apiClient) || "sdpmobilenative".equalsIgnoreCase(apiClient);
    }

    /**
     * Compares dot-separated numeric versions part by part, treating missing parts as 0. It
     * returns true when the current version is newer or equal. For example, "5.14" vs "5.9.7"
     * gives true because 14 > 9, and "6.0" vs "6.0.0" gives true. A non-numeric part throws
     * `NumberFormatException`.
     */
    public static boolean isNewerVersion(String currentVersionStr, String targetVersionStr) {
        String[] currentVersion = currentVersionStr.split("\\.");
        String[] targetVersion = targetVersionStr.split("\\.");
        int length = Math.max(currentVersion.length, targetVersion.length);

        for (int i = 0; i < length; i++) {
            int currentPart = i < currentVersion.length ? Integer.parseInt(currentVersion[i]) : 0;
            int targetPart = i < targetVersion.length ? Integer.parseInt(targetVersion[i]) : 0;

            if (currentPart > targetPart) {
                return true;
            } else if (currentPart < targetPart) {
                return false;
            }
        }

        return true;
    }

    /**
     * The `mobile-app-version` header holds slash-separated parts: app kind at index 0, platform
     * at 1, version at 2, such as "SDP/Android/6.0.1". Without the header the client is told to
     * upgrade with error 4510.
     */
    public static String getSplitPortion(HttpServletRequest request, int i) throws SDPAPIException {
        String mobileAppVersion = request.getHeader("mobile-app-version");

        if (mobileAppVersion == null) {
            throw new SDPAPIException(4510, new JSONObject().put("message","Please upgrade your mobile application to continue"));
        }

        return mobileAppVersion.split("/")[i];
    }

    public static boolean isSdpApp(HttpServletRequest request) throws SDPAPIException {
        return "SDP".equals(getSplitPortion(request, 0));
    }

    public static boolean isAndroidApp(HttpServletRequest request) throws SDPAPIException {
        return "Android".equals(getSplitPortion(request, 1));
    }

    public static String getMobileAppVersion(HttpServletRequest request) throws SDPAPIException {
        return getSplitPortion(request, 2);
    }

    /**
     * The minimum app version depends on the platform and then on the app or license kind. For
     * example, an Android client whose first header part is "SDP" needs at least 6.0.1, and an
     * iOS-style client under an MSP license needs 5.14. Only non-API exceptions from the license
     * checks become 4004.
     */
    public static boolean isMobileAppCompatible(HttpServletRequest request) throws SDPAPIException {

        String targetVersionStr;

        try {
            if(isAndroidApp(request)) {
                if(isSdpApp(request)) {
                    targetVersionStr = "6.0.1";
                } else if (ServiceDeskUtil.isMSPLicense()) {
                    targetVersionStr = "5.9.7";
                } else if (ServiceDeskUtil.isSCPLicense()) {
                    targetVersionStr = "1.8.1";
                } else {
                    targetVersionStr = "3.4.2";
                }
            } else {
                if(isSdpApp(request)) {
                    targetVersionStr = "6.0.1";
                } else if (ServiceDeskUtil.isMSPLicense()) {
                    targetVersionStr = "5.14";
                } else if (ServiceDeskUtil.isSCPLicense()) {
                    targetVersionStr = "1.8.3";
                } else {
                    targetVersionStr = "2.2.5";
                }
            }
        } catch (SDPAPIException e) {
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while getting target mobile app version", e);
            throw new SDPAPIException(4004);
        }

        // The version is read after the target is chosen, and the comparison lets equal versions
        // through.
        String currentVersionStr = getMobileAppVersion(request);
        return isNewerVersion(currentVersionStr, targetVersionStr);
    }
    /**
     * A user counts as logged in if their account has an active desktop session row. Failing that,
     * any mobile auth key stored for their login id counts too, with no check of when the key was
     * issued.
     */
    public static boolean isUserLoggedin(Long userId) throws Exception{

        // check if user logged in by checking user session in Desktop
        SelectQueryImpl sessionQuery = new SelectQueryImpl(Table.getTable("AaaAccSession"));
        sessionQuery.addSelectColumn(Column.getColumn("AaaAccSession", "SESSION_ID"));
        Criteria accountidCriteria = new Criteria(Column.getColumn("AaaAccSession", "ACCOUNT_ID"), MDHUsers.getInstance().getAccountId(userId), 0);
        Criteria isActiveCriteria = new Criteria(Column.getColumn("AaaAccSession", "STATUS"), "ACTIVE", 0);
        sessionQuery.setCriteria(accountidCriteria.and(isActiveCriteria));
        DataObject activeSessionsDO = DataAccessUtil.getInstance().get(sessionQuery);
        if(!activeSessionsDO.isEmpty()){
            return true;
        }
        else{
            // check if user logged in by checking Mobile Authentication key
            SelectQueryImpl mobileAuthQuery = new SelectQueryImpl(Table.getTable("MobileAuthKey"));
            mobileAuthQuery.addSelectColumn(Column.getColumn("MobileAuthKey","ID"));
            Criteria loginidCriteria = new Criteria(Column.getColumn("MobileAuthKey","LOGIN_ID"), TechnicianKeyUtil.getInstance().getLoginID(userId), 0);
            mobileAuthQuery.setCriteria(loginidCriteria);
            DataObject mobileAuthDO = DataAccessUtil.getInstance().get(mobileAuthQuery);
            if(!mobileAuthDO.isEmpty()){
                return true;
            }
        }
        return false;
    }
    /**
     * Marks a technician as available at login, but only if they are a technician in some helpdesk
     * and availability marking is enabled. A technician already marked offline (status 2) is left
     * offline; anyone else is set to online (status 1).
     */
    public static void addTechnicianStatus(Long userId) throws Exception{

        if(MDHSettings.getInstance().isPortalTechnicianInAnyHelpdesk(userId)){

            Long statusOnline = new Long(1L);
            Long statusOffline = new Long(2L);
            String isTechAvailabilityEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("isEnabled", "Tech_availability_marking");

            if(isTechAvailabilityEnabled != null && isTechAvailabilityEnabled.equalsIgnoreCase("true")) {   // No I18n
                // The bridge implementation is loaded by class name at run time, so a missing
                // class surfaces here as an exception to the caller rather than as a compile-time
                // dependency.
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                JSONObject techInfo = sdpBridge.getTechAvailabilityInfo(userId, "Technician");
                if(techInfo != null && techInfo.opt("status")!= null && ((Long)techInfo.opt("status")).equals(statusOffline)){
                    logger.log(Level.FINE, "Technician Availability status remains to be offline");
                }else {
                    sdpBridge.setTechAvailabilityStatus(userId, statusOnline,""); // No I18n
                }
            }
        }
    }
    /**
     * Builds the login page's base properties: product info, dynamic user addition, auth types,
     * domain settings, password encryption and forgot-password state. The shared part is cached in
     * the common cache against the listed tables. `auth_types` is rebuilt for every request
     * because SAML's `req_url` can depend on the request.
     */
    public static JSONObject getBasePropsJson(HttpServletRequest request) throws SDPAPIException{

        SDPCacheRepositoryImpl sdpCacheRepository = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
        JSONObject baseProperties = (JSONObject) sdpCacheRepository.getFromCommonCache("BASE_PROPS_JSON",null,false);

        if(baseProperties != null){
            //Clone is added so that auth_type which are not common for all request should not be added to cache.
            JSONObject baseResponseProps = new JSONObject (baseProperties.toString());
            baseResponseProps.put("auth_types", getAuthTypeStatusJson(request));
            return baseResponseProps;
        }
        try {
            baseProperties = new JSONObject();

            JSONObject productJson = new JSONObject();
            productJson.put("product_name", MDHLicense.getInstance().getProductName());
            productJson.put("release_number", SDDataManager.getInstance().getReleaseNumber());
            baseProperties.put("product_info", productJson);

            Boolean dynamicUserEnabled = ServiceDeskUtil.getInstance().isDynamicUserAdditionEnabled();
            baseProperties.put("dynamic_user_addition", dynamicUserEnabled);

            JSONObject authType = getCachedAuthTypeStatusJson();
            baseProperties.put("auth_types", authType);

            JSONObject domainProps = getDomainPropsJson();
            baseProperties.put("domain_props", domainProps);

            JSONObject pwdEncJson = getPasswordEncryptionJson();
            baseProperties.put("password_encryption", pwdEncJson);

            JSONObject forgotPasswordJson = new JSONObject();
            Boolean isForgotPasswordEnabled = canAllowForgotPassword();
            forgotPasswordJson.put("is_enabled", isForgotPasswordEnabled);
            baseProperties.put("forgot_password", forgotPasswordJson);

            baseProperties.put("v3_header_supported", true);

            // The cache entry depends on every table the values above were read from. `DomainInfo`
            // is included because domain listing is part of these properties.
            sdpCacheRepository.addToCommonCache("BASE_PROPS_JSON",baseProperties,Arrays.asList("GlobalConfig", "DomainInfo", "SDPamConf", "AaaPamModule", "AUTHCONFIG",
                    "OAuthFeatures", "OAuthProviders", "OAuthProviderImages", "LoginConfig", "OAuthFieldMap"));
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Internal Error", ex);
            throw new SDPAPIException(4004);
        }

        //Clone is added so that auth_type which are not common for all request should not be added to cache.
        JSONObject baseResponseProps = new JSONObject (baseProperties.toString());
        baseResponseProps.put("auth_types", getAuthTypeStatusJson(request));
        return baseResponseProps;
    }

    /**
     * Adds the SAML request URL to a fresh copy of the cached auth types when SAML is on. With a
     * request the URL may be account-specific under MSP; without one the global URL is used. Any
     * failure becomes error 4004.
     */
    public static JSONObject getAuthTypeStatusJson(HttpServletRequest request) throws SDPAPIException {

        JSONObject authType = getCachedAuthTypeStatusJson();

        try {

            JSONObject samlJson = authType.optJSONObject("saml_auth");

            if (samlJson != null && samlJson.optBoolean("is_enabled")) {
                URI samlRequestUri = request != null ? getSamlRequestURI(request) : getSamlRequestURI();
                samlJson.put("req_url", String.valueOf(samlRequestUri));
            }

            return authType;
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Internal Error", ex);
            throw new SDPAPIException(4004);
        }
    }

    /**
     * Builds the enabled state of each login method and caches it in the common cache. A copy is
     * returned on both the hit and the miss path, so callers such as `getAuthTypeStatusJson` may
     * add fields freely.
     */
    @SuppressWarnings("unchecked")
    private static JSONObject getCachedAuthTypeStatusJson() throws SDPAPIException {
        JSONObject authType;

        SDPCacheRepositoryImpl sdpCacheRepository = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
        authType = (JSONObject) sdpCacheRepository.getFromCommonCache("AUTH_TYPES_JSON", null,false);

        if(authType != null) {
            return new JSONObject(authType.toString());
        }

        try {
            authType = new JSONObject();

            Boolean isAdAuthEnabled = AuthenticationUtil.isAdAuthEnabled();
            authType.put("ad_auth", new JSONObject().put("is_enabled", isAdAuthEnabled));

            Boolean isLDAPAuthEnabled = AuthenticationUtil.isLdapAuthEnabled();
            authType.put("ldap_auth", new JSONObject().put("is_enabled", isLDAPAuthEnabled));

            Boolean isLocalAuthEnabled = AuthenticationUtil.isLocalAuthEnabled();
            authType.put("local_auth", new JSONObject().put("is_enabled", isLocalAuthEnabled));

            Boolean isSamlAuthEnabled = SamlUtil.isSamlEnabled();
            JSONObject samlJson = new JSONObject().put("is_enabled", isSamlAuthEnabled);
            // The extra SAML fields are computed only when SAML is on, so a disabled SAML entry
            // holds just `is_enabled`.
            if (isSamlAuthEnabled) {
                samlJson.put("collapse_loginform", canCollapseLoginForm());
                samlJson.put("only_saml", AuthenticationUtil.isOnlySamlEnabled());
            }
            authType.put("saml_auth", samlJson);

            Boolean isOAuthEnabled = isOAuthSsoAllowed();
            JSONObject oauthJson = new JSONObject().put("is_enabled", isOAuthEnabled);
            // When OAuth SSO is allowed, the provider login features and a generic request URL
            // with an empty id are included. The client presumably adds a provider id, since the
            // URL ends in "id=".
            if (isOAuthEnabled) {
                List<JSONObject> features = OAuthSsoUtil.getLoginFeatures();
                oauthJson.put("idp_details", features);
                oauthJson.put("req_url", String.valueOf(getOAuthRequestURI("")));
            }
            authType.put("oauth_auth", oauthJson);

            sdpCacheRepository.addToCommonCache("AUTH_TYPES_JSON",authType, Arrays.asList("GlobalConfig","SDPamConf", "AaaPamModule", "AUTHCONFIG",
                    "OAuthFeatures", "OAuthProviders", "OAuthProviderImages", "LoginConfig", "OAuthFieldMap"));
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Internal Error", ex);
            throw new SDPAPIException(4004);
        }

        return new JSONObject(authType.toString());
    }

    /**
     * Builds the domain settings for the login page. The result is cached only when domain listing
     * is on, so with listing off it is rebuilt on every call. A cache hit returns the cached
     * object itself, not a copy. Any failure becomes error 4004.
     */
    @SuppressWarnings("unchecked")
    public static JSONObject getDomainPropsJson() throws Exception {
        JSONObject domainProps = (JSONObject)CacheUtil.getFromCache("DOMAIN_PROPS_JSON");

        if(domainProps != null) {
            return domainProps;
        }

        try{
            domainProps = new JSONObject();

            Boolean showDomains = AuthenticationUtil.isDomainDropdownEnabled();

            Boolean domainFiltering = AuthenticationUtil.isDomainFilteringEnabled();

            Boolean ldapEnabled = AuthenticationUtil.isLdapAuthEnabled();

            domainProps.put("domain_listing", showDomains);
            domainProps.put("domain_filtering", domainFiltering);

            if(showDomains) {
                ArrayList<String> domainsArr = AuthenticationUtil.getAllDomainForLogin(true);
                // Under an MSP license with LDAP on, the LDAP domain names are appended after the
                // public AD domains. This relies on `getAllDomainForLogin` returning a clone that
                // can be extended.
                if (ServiceDeskUtil.isMSPLicense() && ldapEnabled) {
                    TreeMap tm = MSPFactory.getMSPAssetUtil().getDomainsForLDAP(null);
                    Set set = tm.keySet();
                    Iterator iterator = set.iterator();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        domainsArr.add(key);
                    }
                }

                JSONArray domains = new JSONArray(domainsArr);

                domainProps.put("domains_list", domains);

                CacheUtil.addToCache("DOMAIN_PROPS_JSON", domainProps, Arrays.asList("GlobalConfig","DomainInfo","SDPamConf","AaaPamModule"));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Internal Error", ex);
            throw new SDPAPIException(4004);
        }

        return domainProps;
    }

    /**
     * The SAML entry point is built from the configured web URL with the default port removed, so
     * the same host yields the same URL whether or not the port was configured.
     */
    public static URI getSamlRequestURI() throws Exception {
        String webUrl = replaceDefaultPorts(ServiceDeskUtil.getInstance().getScheme(), ServiceDeskUtil.getInstance().getSDWebUrl());
        return URI.create(webUrl + "/SamlRequestServlet");
    }

    /**
     * The id is appended unencoded after `id=`. The auth types JSON passes an empty id, giving a
     * URL that ends in "id=".
     */
    public static URI getOAuthRequestURI(String id) throws Exception {
        String webUrl = replaceDefaultPorts(ServiceDeskUtil.getInstance().getScheme(), ServiceDeskUtil.getInstance().getSDWebUrl());
        return URI.create(webUrl + "/servlet/SDOAuthRequestServlet?mode=login&id=" + id);
    }

    //Strips trailing slashes and the scheme's default port (80 for http, 443 otherwise) from the web URL
    public static String replaceDefaultPorts(String httpScheme, String aliasURL) {
        aliasURL = aliasURL.trim();
        while(aliasURL.endsWith("/")) {
            aliasURL = aliasURL.substring(0,aliasURL.length()-1);
        }
        String regex = "http".equalsIgnoreCase(httpScheme)? ":80(?!.)":":443(?!.)";     // :80 or :443 but not :8080 or :443xy

        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(aliasURL);

        return httpScheme + "://" + m.replaceFirst("");
    }

    /**
     * Outside MSP there is one global SAML configuration. Under MSP the SAML configuration depends
     * on the account the request belongs to.
     */
    public static URI getSamlRequestURI(HttpServletRequest request) throws Exception {
        if (!ServiceDeskUtil.isMSPLicense()) {
            return getSamlRequestURI();
        } else {
            return getSamlURIForMSP(request);
        }
    }

    /**
     * Finds the requesting account from `account_uri` in the `input_data` parameter, or otherwise
     * from the server name, then the SAML mapping for that account. If `input_data` is present
     * without `account_uri`, the id stays -1. It returns null when no mapping exists or SAML is
     * disabled for it.
     */
    public static URI getSamlURIForMSP(HttpServletRequest request) throws Exception {
        Long samlAccID = -1L;
        if(request.getParameter("input_data")!=null){
            JSONObject inputJson = new JSONObject(request.getParameter("input_data"));
            if(inputJson.has("account_uri")) {
                String account_uri = inputJson.getString("account_uri");
                samlAccID = MSPFactory.getAccountUtil().getAccountForLoginUrl(account_uri);
                logger.log(Level.INFO, "Checking saml with Account uri");
            }
        }else {
            String reqWebURL = request.getServerName();
            samlAccID = MSPFactory.getAccountUtil().getAccountForLoginWebUrl(reqWebURL);
            logger.log(Level.INFO, "Checking saml with weburl");
           
        }
        Long id = MSPFactory.getMSPDeskUtil().getSamlMappingIdForAccount(samlAccID);
        logger.log(Level.INFO, "saml belongs to the account :{0}", id);
        // The returned URL carries the mapping id, so the SAML request servlet can use that
        // account's provider settings.
        if ((id != null) && MSPFactory.getMSPDeskUtil().isSAMLEnabledForSP(id)) {
            String webUrl = replaceDefaultPorts(ServiceDeskUtil.getInstance().getScheme(), ServiceDeskUtil.getInstance().getSDWebUrl());
            return URI.create(webUrl + "/SamlRequestServlet?id=" + id);
        }
        return null;
    }
    
     /**
      * Same null-tolerant pattern as the other flag readers: a missing value quietly means false,
      * and other failures are logged and also give false.
      */
     public static boolean preferLocalAuthentication(){
        
        try{
            return GlobalConfigUtil.getInstance().getGlobalConfigValue("PREFER_LOCALAUTH_IN_DROPDOWN","AUTHENTICATION").equalsIgnoreCase("true");
        }
        catch(Exception ex){
            if(!(ex instanceof NullPointerException)) {
                logger.log(Level.SEVERE, "Exception occurred while checking whether to prefer localauth as default option", ex);
            }
        }
        
        return false;
    }

    /**
     * When password encryption is on, the client gets the server's public key and a transformation
     * name with which to encrypt the password. When it is off, only `is_enabled` is sent.
     */
    public static JSONObject getPasswordEncryptionJson() throws Exception {

        JSONObject jsonObject = new JSONObject();

        Boolean isEncryptionEnabled = new LoginUtil().isPasswordEncryptEnabled();

        jsonObject.put("is_enabled", isEncryptionEnabled);

        if (isEncryptionEnabled) {
            String publicKey = SecurityUtil.getInstance().getPublicKey();

            jsonObject.put("public_key", publicKey);

            jsonObject.put("algorithm_info", new JSONObject().put("transformation", "fips_compatible"));
        }

        return jsonObject;
    }

    /**
     * The JSON is HTML-encoded before being placed in a hidden div, so text inside it cannot form
     * markup. The page can read it back from the element with id `response_json`.
     */
    public static String getHiddenDivHtml(JSONObject responseJson) throws Exception {
        return "<div id='response_json' hidden>\n" + XSSEncoder.getInstance().encodeHTML(responseJson.toString()) + "</div><p>Loading... Please Wait...</p>";
    }

    /**
     * Writes the envelope from `getV3JsonAndStatus` as HTML, using the computed status as the HTTP
     * status.
     */
    public static void writeHiddenDiv(JSONObject v3Json, HttpServletResponse response) throws Exception {
        String html = AuthenticationUtil.getHiddenDivHtml(v3Json.getJSONObject("response_json"));
        APIFrameworkUtil.writeResponse(response, html, "text/html", v3Json.getInt("http_status"));
    }

    /**
     * Input is capped at 1 MB (1048576 bytes) before compression, and anything larger is rejected
     * with `IllegalArgumentException`. Try-with-resources closes the gzip stream, which writes the
     * gzip trailer before the bytes are read out.
     */
    private static byte[] getGzippedData(byte[] data) throws Exception {
        int maxInputSize = 1024 * 1024; // 1 MB

        if (data.length > maxInputSize) {
            throw new IllegalArgumentException("Input data exceeds maximum allowed size of 1 MB");
        }

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

        try (GZIPOutputStream gzip = new GZIPOutputStream(byteStream)) {
            gzip.write(data);
        }

        return byteStream.toByteArray();
    }

    /**
     * UTF-8 bytes are gzipped and then Base64url-encoded without padding, so the result can go
     * straight into a query string.
     */
    private static String getUrlEncGzippedData(String inputData) throws Exception{
        byte[] compressedData = getGzippedData(inputData.getBytes(StandardCharsets.UTF_8));

        return Base64.getUrlEncoder().withoutPadding().encodeToString(compressedData);    // No I18N
    }

    /**
     * Encrypts with the given RSA public key and returns unpadded Base64url text.
     */
    public static String getUrlEncRsaData(String rsaPublicKey, String inputData) throws Exception{

        byte[] rsaKeyBytes = RSAUtil.encrypt(inputData.getBytes(StandardCharsets.UTF_8), rsaPublicKey);  // NO I18N

        return Base64.getUrlEncoder().withoutPadding().encodeToString(rsaKeyBytes);
    }

    /**
     * The order is gzip first, then AES, then Base64url. Compressing after encryption would gain
     * little, because ciphertext barely compresses.
     */
    private static String getUrlEncAesGzippedData(String inputData, String aesSecret, String iv) throws Exception {
        byte[] gzipDataBytes = getGzippedData(inputData.getBytes(StandardCharsets.UTF_8));
        byte[] aesGzipDataBytes = AESUtil.encryptBytes(gzipDataBytes, aesSecret, iv);

        return Base64.getUrlEncoder().withoutPadding().encodeToString(aesGzipDataBytes);
    }

    public static String constructSuccessRedirectForMobile(String endpoint, JSONObject resultJson, String rsaPublicKey) throws Exception {
        return constructCompressedRedirectForMobile(endpoint, resultJson, rsaPublicKey);
    }

    /**
     * A non-API exception is replaced by a 4004 error. If even the redirect cannot be built, the
     * bare endpoint is returned, so the app is still redirected.
     */
    public static String constructFailureRedirectForMobile(String endpoint, Exception exception) {
        try {
            return constructCompressedRedirectForMobile(endpoint, exception instanceof SDPAPIException ? exception : new SDPAPIException(4004), null);
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Error constructing failure redirect for mobile", e);
            return endpoint;
        }
    }

    /**
     * With a client key, the response is compressed, encrypted under a fresh AES secret and IV,
     * and the IV joined to the secret is RSA-wrapped into the `key` parameter. Without a key, only
     * the compressed payload and status code are sent.
     */
    private static String constructCompressedRedirectForMobile(String endpoint, Object errorsOrResultJson, String rsaPublicKey) throws Exception {
        JSONObject v3JsonAndStatus = getV3JsonAndStatus(errorsOrResultJson);

        String resultData = v3JsonAndStatus.getJSONObject("response_json").toString();
        int statusCode = v3JsonAndStatus.getInt("http_status");

        if (rsaPublicKey != null && !rsaPublicKey.isEmpty()) {
            // Encrypt the payload with a fresh AES key, which is sent wrapped with the client's RSA public key
            String aesSecret = AESUtil.generateSecret();
            // A new IV is generated for every redirect and placed before the secret in the
            // RSA-wrapped value, so the `key` parameter carries both.
            String iv = AESUtil.generateSecret(12);
            String encryptedCompressedData = getUrlEncAesGzippedData(resultData, aesSecret, iv);

            String encryptedAesSecret = getUrlEncRsaData(rsaPublicKey, iv + aesSecret);

            return endpoint + "?response_json=" + encryptedCompressedData + "&key=" + encryptedAesSecret + "&status_code="+statusCode;
        } else {
            // No client key: the payload is only compressed
            String urlEncGzippedData = getUrlEncGzippedData(v3JsonAndStatus.getJSONObject("response_json").toString());

            return endpoint + "?response_json=" + urlEncGzippedData + "&status_code="+statusCode;
        }
    }
    /**
     * Sends the result to the window that opened this popup and then closes it. The nonce lets the
     * inline script run under the page's content security policy. Posting with
     * `window.location.origin` as the target origin limits delivery to an opener on the same
     * origin.
     */
    public static void writePostMessageAndClosePopup(JSONObject v3Json, String type, HttpServletRequest request, HttpServletResponse response) {
        // Escape "</" so the JSON cannot close the script element
        String resultJson = v3Json.getJSONObject("response_json").put("type", type).toString().replace("</", "<\\/");
        String sdpNonce = SecurityUtil.getInstance().getCSPNonce(request);

        String html = "<script nonce='" + sdpNonce + "'>window.opener.postMessage(" + resultJson +",window.location.origin);" +
                        "window.close();</script>";

        APIFrameworkUtil.writeResponse(response, html, "text/html", v3Json.getInt("http_status"));
    }

    /**
     * Returns the redirect URI provided to OAuth providers
     * @return redirect URI for OAuth SSO
     * @throws Exception
     */

    public static URI getRedirectUri()throws Exception{
        // Built from the raw scheme and web URL, without `replaceDefaultPorts`. Unlike
        // `getOAuthRequestURI`, an explicitly configured default port or trailing slash stays in
        // the result.
        String protocol = ServiceDeskUtil.getInstance().getScheme();
        String host = ServiceDeskUtil.getInstance().getSDWebUrl();

        return URI.create(protocol + "://" + host + "/servlet/AuthenticationServlet?action=oauthEndpoint");
    }

    /**
     * Checks if Two-Factor Authentication (TFA) is enforced for a user during the login attempt.
     * A tfa entity bean is filled with the user id and user type of the given loginName and domainName
     * and evaluated against the configured TFA login rules.
     * @param loginName
     * @param domainName
     * @return true if TFA is enforced for the user or no rules are configured, false otherwise
     * @throws LoginException
     */

    public static Boolean isTFARequiredForUser(String loginName, String domainName) throws LoginException {
        // The user type is "technician" if the user is a portal technician in any helpdesk,
        // otherwise "requester". Any exception, including a failed rule parse, is logged and
        // rethrown as `LoginException`, so the login fails instead of skipping two-factor
        // authentication.
        try {
            Long userID = AuthUtil.getUserId(loginName, domainName);
            String userType = MDHSettings.getInstance().isPortalTechnicianInAnyHelpdesk(userID)?"technician":"requester"; //No I18N

            Entity tfa = Entity.getByName("tfa");
            EntityBeanObject tfaBean = EntityBeanObject.getNewBeanObject(tfa);
            tfaBean.put("user", userID);
            tfaBean.put("user_type", userType);

            JSONArray tfaLoginRules = getTFALoginRulesFromCache();

            // With no rules configured, two-factor authentication applies to everyone.
            if (tfaLoginRules == null || tfaLoginRules.isEmpty()) {
                return true;
            }

            Rule rule = RuleParser.getRule(tfaLoginRules);

            EntityDOHolder holder = new EntityDOHolder(tfa, null, tfaBean);
            return rule.eval(holder);
        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Error verifying if Two-Factor Authentication is required for the user attempting to login." ,ex);
            throw new LoginException("Error verifying if Two-Factor Authentication is required for the user attempting to login.");
        }
    }

    /**
     *
     * @param request
     * @return The login rules with display names, and the ids of inactive or login-disabled users
     * @throws Exception
     */
    public static JSONObject getModifiedTFALoginRules(HttpServletRequest request) throws Exception {

        // Turns stored TFA rules into what the editor displays. `user_type` values become id and
        // name pairs. User ids become user cards, and inactive or login-disabled users are marked
        // in the name and listed separately, except while saving.
        String criteriaJSONString = LoginConfigUtil.getLoginConfigValue("TFA", "TFA_LOGIN_RULE");


        JSONArray criteriaJSON =  criteriaJSONString == null ? new JSONArray() : new JSONArray(criteriaJSONString);
        JSONArray modifiedCriteriaJSON = new JSONArray();
        JSONArray tfaLoginRulesInactiveUsers = new JSONArray();
        JSONObject responseJSON = new JSONObject();
        if(!criteriaJSON.isEmpty()) {

            int criteriaJsonLen = criteriaJSON.length();

            for(int i=0; i<criteriaJsonLen; i++){

                JSONObject innerCriteria = criteriaJSON.getJSONObject(i);
                JSONArray values = innerCriteria.getJSONArray("values");
                JSONArray valuesModified = new JSONArray();

                // The labels come from the resource bundle. Any `user_type` value other than
                // "all_users" or "technician" is shown as a requester.
                if(innerCriteria.getString("field").equals("user_type")) {

                    ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
                    int valuesLen=values.length();
                    for(int j=0; j<valuesLen ; j++){
                        String id = values.getString(j);
                        String name = id.equals("all_users") ? bnd.getString("ae.software.all.users") : id.equals("technician") ? bnd.getString("common.technician") : bnd.getString("common.requester");
                        valuesModified.put(new JSONObject().put("id",id).put("name",name));
                    }
                } else {
                    Long[] longArray = new Long[values.length()];
                    int valuesLen = values.length();
                    // While saving, the status suffix and the inactive list are skipped, so saved
                    // values keep plain names.
                    boolean skipUserValidation = request.getParameter("method").equals("saveTFALoginRules");
                    // User validation is skipped while saving the rules

                    for (int j = 0; j < valuesLen; j++)
                        longArray[j] = Long.parseLong(values.getString(j));
                    JSONArray resultArray = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("orguser"), longArray);
                    ArrayList<String> loginEnabledUsersId = getLoginEnabledUserIds(longArray);
                    valuesLen = resultArray.length();
                    ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
                    for (int j = 0; j < valuesLen; j++) {

                        JSONObject userPartialData = resultArray.getJSONObject(j);
                        String userID = userPartialData.getString("id");
                        // An inactive user is labelled as inactive even if they also lack a login.
                        // The login-disabled label is used only for active users without an
                        // `AaaLogin` row.
                        String status = !isActiveUser(Long.parseLong(userID)) ? bnd.getString("booking.status.inactive") : !loginEnabledUsersId.contains(userID) ? bnd.getString("common.login.disabled") : null;

                        if(!skipUserValidation && status != null) {
                            valuesModified.put(new JSONObject().put("id", userID).put("name", userPartialData.getString("name")+"("+status+")").put("email_id",userPartialData.get("email_id")).put("profile_pic",userPartialData.get("profile_pic")));
                            tfaLoginRulesInactiveUsers.put(userID);
                        } else {
                            valuesModified.put(new JSONObject().put("id", userID).put("name", userPartialData.getString("name")).put("email_id", userPartialData.get("email_id")).put("profile_pic", userPartialData.get("profile_pic")));
                        }

                    }
                }
                innerCriteria.put("values", valuesModified);
                modifiedCriteriaJSON.put(innerCriteria);
            }
        }
        responseJSON.put("modifiedCriteriaJSON",modifiedCriteriaJSON); //No I18N
        responseJSON.put("tfaLoginRulesInactiveUsers",tfaLoginRulesInactiveUsers); // NO I18N
        return responseJSON;
    }



    @SuppressWarnings("unchecked")
    public static JSONArray getTFALoginRulesFromCache() throws Exception {
        // Loads the stored rules once and caches them against `LoginConfig`. A null or "[]" stored
        // value gives an empty array. The cached array itself is returned, not a copy.
        JSONObject tfaLoginRulesCache = (JSONObject) CacheUtil.getFromCache("TFA_LOGIN_RULES");
        if(tfaLoginRulesCache == null) {

            // "all_users" is expanded into technician and requester

            String criteriaJSONString = LoginConfigUtil.getLoginConfigValue("TFA", "TFA_LOGIN_RULE");       //NO I18N

            JSONArray criteriaJSON =(criteriaJSONString != null && !criteriaJSONString.equals("[]")) ? (new JSONArray(criteriaJSONString)) : new JSONArray();
            // For evaluation, "all_users" is expanded into technician and requester. The raw text
            // is searched for "all_users", and if it appears anywhere, every `user_type` condition
            // is overwritten with both types.
            if (criteriaJSONString != null && !criteriaJSONString.equals("[]") && criteriaJSONString.contains("all_users")) {
                int criteriaJsonLen = criteriaJSON.length();
                for (int i = 0; i < criteriaJsonLen; i++) {
                    if (criteriaJSON.getJSONObject(i).getString("field").equals("user_type")) {
                        criteriaJSON.getJSONObject(i).put("values", new JSONArray().put("technician").put("requester"));
                    }
                }
            }
            tfaLoginRulesCache = new JSONObject();
            CacheUtil.addToCache("TFA_LOGIN_RULES", tfaLoginRulesCache.put("tfa_login_rules",criteriaJSON), Arrays.asList("LoginConfig"));
        }

        return tfaLoginRulesCache.getJSONArray("tfa_login_rules"); //NO I18N
    }

    /**
     * Validates the TFA login rules and drops inactive or login-disabled users from the user condition.
     * @param tfaLoginRules
     * @return empty JSONObject if valid, otherwise one holding the "eSTATUS" error key
     * @throws Exception
     */
    public static JSONObject validateTFALoginRules(JSONArray tfaLoginRules) throws Exception {
        // Checks rules before saving and returns an empty object when they are valid, or `eSTATUS`
        // with an error key otherwise. As a side effect it rewrites the first `user` condition in
        // the caller's array to keep only active, login-enabled users, and drops that condition if
        // none remain.
        JSONObject result = new JSONObject();

        int len = tfaLoginRules.length();

        // Asset builds accept only a single rule, and it must not be a `user_type` rule.
        if (ServiceDeskUtil.getInstance().isAssetBuild()){
            if (len > 1 || tfaLoginRules.getJSONObject(0).getString("field").equals("user_type")) {
                logger.log(Level.SEVERE, "user_type field is not allowed in AE");
                result.put("eSTATUS","tfa.login.rules.invalid");
            }
        } else {

            // Two conditions on the same field are refused, so at most one `user_type` and one
            // `user` rule can coexist.
            if(len == 2 && tfaLoginRules.getJSONObject(0).getString("field").equals(tfaLoginRules.getJSONObject(1).getString("field"))) {

                logger.log(Level.SEVERE, "Both field names cannot be the same");
                result.put("eSTATUS","tfa.login.rules.invalid");

            } else {

                for (int i = 0; i < len; i++) {
                    JSONObject fieldConditionJSONObj = tfaLoginRules.getJSONObject(i);
                    if (fieldConditionJSONObj.getString("field").equals("user_type")) {
                        String condition = fieldConditionJSONObj.getString("condition");
                        JSONArray values = fieldConditionJSONObj.getJSONArray("values");
                        String userTypeRegex = "^(all_users|technician|requester)$";
                        // A valid `user_type` condition uses "is" with exactly one value from the
                        // regex. For example, `{"condition":"is","values":["technician"]}` passes,
                        // while two values or "is_not" fail.
                        if (!(values != null && !values.isEmpty() && condition.equals("is") && values.length() == 1 && Pattern.matches(userTypeRegex, values.getString(0)))) {
                            logger.log(Level.SEVERE, "user_type field condition JSONObject is not valid");
                            result.put("eSTATUS", "tfa.login.rules.invalid");
                            break;
                        }
                    }
                }
            }
        }
        // User filtering runs only when the structural checks passed. An invalid rule set is
        // returned unchanged.
        if(result.isEmpty()) {
            for (int i = 0; i < len; i++) {
                if (tfaLoginRules.getJSONObject(i).getString("field").equals("user")) {
                    JSONArray userIDList = tfaLoginRules.getJSONObject(i).getJSONArray("values");
                    if (userIDList == null || userIDList.isEmpty()) {
                        logger.log(Level.SEVERE, "values for the user field condition is null or empty");
                        result.put("eSTATUS", "tfa.login.rules.invalid");
                        break;
                    } else {
                        int userIDListLength = userIDList.length();
                        JSONArray activeUsers = new JSONArray();
                        Long[] longArray=new Long[userIDListLength];
                        for(int j = 0 ;j<userIDListLength;j++)
                            longArray[j] = Long.parseLong(userIDList.getString(j));
                        ArrayList<String> loginEnabledUsersId = getLoginEnabledUserIds(longArray);
                        for (int j = 0; j < userIDListLength; j++) { // Keep only active, login-enabled users
                            if (isActiveUser(userIDList.getLong(j)) && loginEnabledUsersId.contains(String.valueOf(userIDList.getLong(j)))) {
                                activeUsers.put(userIDList.getString(j));
                            }
                        }
                        // Removing the condition while indexing by `i` is fine because the loop
                        // breaks right after, so no later index is affected.
                        if (activeUsers.isEmpty()) {
                            tfaLoginRules.remove(i);
                        } else {
                            tfaLoginRules.getJSONObject(i).put("values", activeUsers);
                        }
                        break;
                    }
                }

            }
        }
        return result;
    }

    /**
     * Null ids and users missing from the cached lookup count as inactive. Only an `SDUser.STATUS`
     * of "ACTIVE" counts as active.
     */
    public static boolean isActiveUser(Long userID) throws Exception {

        if(userID!=null) {
            DataObject dob = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID); // No I18N

            if (dob != null && dob.containsTable("SDUser")) {
                return "ACTIVE".equals((String) dob.getFirstValue("SDUser", "STATUS"));
            }
        }

        return false;
    }
    
    /**
     * Returns as strings the ids among `userids` that have an `AaaLogin` row, which is what "login
     * enabled" means here. Strings are used because callers compare them with ids taken from JSON.
     */
    public static ArrayList<String> getLoginEnabledUserIds(Long[] userids) throws Exception {
	
		ArrayList<String> loginEnabledUserIds = new ArrayList<String>();
		
        Criteria loginEnabled = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userids, 8);
        SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaLogin"));
        sql.addSelectColumns(Arrays.asList(Column.getColumn("AaaLogin", "USER_ID"), Column.getColumn("AaaLogin", "LOGIN_ID")));
        sql.setCriteria(loginEnabled);

        DataObject loginTable = DataAccessUtil.getInstance().get(sql);

        Iterator loginTableRows = loginTable.getRows("AaaLogin", (Criteria) null);
        while (loginTableRows.hasNext()) {
            Row r = (Row) loginTableRows.next();
            loginEnabledUserIds.add(String.valueOf(r.getLong("USER_ID")));
        }
		
		return loginEnabledUserIds;
    }
	
    public static boolean isOAuthSsoEnabled() {
        return Boolean.parseBoolean(LoginConfigUtil.getLoginConfigValue("OAUTH_SSO", "ENABLED", "false"));
    }

    /**
     * OAuth SSO counts as usable only when the login-config flag is on and at least one login
     * feature exists. If reading the features fails, the error is logged and SSO is treated as
     * unavailable.
     */
    public static boolean isOAuthSsoAllowed() {
        if (isOAuthSsoEnabled()) {
            try {
                return !OAuthSsoUtil.getLoginFeatures().isEmpty();
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Error while checking if OAuth SSO is allowed", ex);
            }
        }

        return false;
    }

    /**
     * Recomputes the OAuth redirect URI and lets OAuth SSO update its settings after the web alias
     * changes, since both depend on the alias URL.
     */
    public static void onAliasUrlChange() {
        OauthUtil.setRedirectUri();
        OAuthSsoUtil.handleAliasChanges();
    }

    /**
     * The client is told that web tabs are supported; this value does not depend on configuration.
     */
    public static JSONObject getCompatibilityPropsJson() {
        JSONObject compatibilityProps = new JSONObject();

        compatibilityProps.put("web_tab_supported", true);

        return compatibilityProps;
    }
}
