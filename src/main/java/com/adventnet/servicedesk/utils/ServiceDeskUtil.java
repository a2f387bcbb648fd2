package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import java.io.File;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * General help-desk helpers: the build and licence edition, and formatting.
 */
public class ServiceDeskUtil {

    private static final Logger LOGGER = Logger.getLogger(ServiceDeskUtil.class.getName());
    private static final String DATE_TIME_FORMAT = "MMM d, yyyy hh:mm a";

    /**
     * The path of a sign-off attachment's download (MSP and SCP editions): "/api/v3/signoffs/<id>/attachments/<id>/_download".
     */
    public static final Pattern SIGNOFF_ATTACHMENT_URL_PATTERN = Pattern.compile("/api/v3/signoffs/[0-9]+/attachments/[0-9]+/_download");

    private static ServiceDeskUtil instance = null;

    public static synchronized ServiceDeskUtil getInstance() {
        if (instance == null) {
            instance = new ServiceDeskUtil();
        }
        return instance;
    }

    /**
     * Whether the licence is of the managed-service-provider (MSP) edition, as the licence state reads it.
     */
    public static boolean isMSPLicense() {
        return MDHLicense.isMSPLicense();
    }

    /**
     * Whether the licence is of the service-center (SCP) edition, as the licence state reads it.
     */
    public static boolean isSCPLicense() {
        return MDHLicense.isSCPLicense();
    }

    public static boolean isMSPOrSCP() {
        return isMSPLicense() || isSCPLicense();
    }

    /**
     * The edition-specific subclass registered for a util name (for example "APIV2UTIL" or "MAIL_UTIL"), or null
     * when the edition registers none. Only the MSP and SCP editions register such subclasses, so in this build
     * every caller keeps its own class.
     */
    public static Object getUtilClassInstance(String utilName, Object args) {
        LOGGER.fine("No edition-specific util class for " + utilName);
        return null;
    }

    /**
     * The date and time as text for the user, for example "Mar 4, 2024 09:30 AM"; the default text when there is
     * no time (null or not after the epoch).
     */
    public static String getTimeAsString(long userId, Long timeInMillis, String defaultValue) {
        if (timeInMillis == null || timeInMillis <= 0) {
            return defaultValue;
        }
        return new SimpleDateFormat(DATE_TIME_FORMAT).format(new Date(timeInMillis));
    }

    /**
     * True for the help-desk build, false for the asset-management build.
     */
    public boolean isServiceDeskBuild() {
        return !isAssetBuild();
    }

    /**
     * This is the help-desk build, not the asset-management build.
     */
    public boolean isAssetBuild() {
        return false;
    }

    /**
     * The symbol of the server's default currency, shown before cost amounts, for example "$" (the currency of the
     * server's default locale; US dollars when that locale names no country).
     */
    public String getDefaultCurrency() {
        Locale locale = Locale.getDefault();
        if (locale.getCountry().isEmpty()) {
            locale = Locale.US;
        }
        return Currency.getInstance(locale).getSymbol(locale);
    }

    /**
     * The messages in the locale the request asks for.
     */
    public SDResourceBundle getResourceBundleObject(HttpServletRequest request) {
        return new SDResourceBundle(request);
    }

    /**
     * "Technician" for a user who is a technician (PortalTechnicians) of any helpdesk, otherwise "Requester".
     */
    public String getUserType(Long userId) throws Exception {
        DataObject technician = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("PortalTechnicians",
                new Criteria(Column.getColumn("PortalTechnicians", "USERID"), userId, QueryConstants.EQUAL));
        return technician.containsTable("PortalTechnicians") ? "Technician" : "Requester";
    }

    /**
     * True on a remote (satellite) server of a distributed install. This is a central install: false.
     */
    public boolean isRemoteServer() {
        return false;
    }

    /**
     * True when the user's account holds the role (AaaRole.NAME, through AaaAuthorizedRole, AaaAccount and AaaLogin).
     */
    public boolean isUserContainsRole(String roleName, Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaRole"));
        query.addSelectColumn(Column.getColumn("AaaRole", "*"));
        query.addJoin(new Join("AaaRole", "AaaAuthorizedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
        query.setCriteria(criteria);
        return SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(query).containsTable("AaaRole");
    }

    /**
     * True when sign-offs (an MSP and SCP feature) are on: under either edition's licence.
     */
    public boolean isSignoffEnabled() {
        return isMSPOrSCP();
    }

    /**
     * The id of the user the current thread works for (set by MDHFilter for each request), or null outside a request.
     */
    public Long getUserId() {
        return MDHThreadLocal.getUserId();
    }

    /**
     * The user of the v3 API call the thread is serving; the thread's user when no API call is being served.
     */
    public Long getUserIdFromAPIContext() {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest != null && apiRequest.userId != null) {
            return apiRequest.userId;
        }
        return getUserId();
    }

    /**
     * "Technician" or "Requester" for the current user.
     */
    public String getUserType() throws Exception {
        return getUserType(getUserId());
    }

    public boolean isTechnician() throws Exception {
        return "Technician".equals(getUserType());
    }

    /**
     * True when the current user holds the role.
     */
    public boolean isUserContainsRole(String roleName) throws Exception {
        return isUserContainsRole(roleName, getUserId());
    }

    /**
     * True when the user's access to the module is limited to the sites he is mapped to (role "Restrict site
     * access").
     */
    public boolean isRestrictedAccess(String moduleKey, Long userId) throws Exception {
        return isUserContainsRole("Restrict site access", userId);
    }

    /**
     * The sites the user may see in the module, id to name: all active sites, or for a restricted user his own and
     * the sites they refer to.
     */
    public Map<Long, String> getUserSites(Long userId, String moduleKey) throws Exception {
        return TechSiteMappingUtil.getInstance().getAssociatedAndReferencedSiteNames(userId, moduleKey, true);
    }

    /**
     * The system user (AaaUser named "System"), who performs what no person does; null when there is none.
     */
    public Long getSystemUser() throws Exception {
        DataObject user = DataAccessUtil.getInstance().get("AaaUser",
                new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "System", QueryConstants.EQUAL));
        return user.containsTable("AaaUser") ? (Long) user.getFirstValue("AaaUser", "USER_ID") : null;
    }

    /**
     * The user's name (AaaUser.FIRST_NAME), or null for an unknown user.
     */
    public String getUserName(Long userId) throws Exception {
        DataObject user = DataAccessUtil.getInstance().get("AaaUser",
                new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
        return user.containsTable("AaaUser") ? (String) user.getFirstValue("AaaUser", "FIRST_NAME") : null;
    }

    /**
     * The user's login name (AaaLogin.NAME), or null when he has no login.
     */
    public String getLoginNameFor(Long userId) throws Exception {
        DataObject login = DataAccessUtil.getInstance().get("AaaLogin",
                new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
        return login.containsTable("AaaLogin") ? (String) login.getFirstValue("AaaLogin", "NAME") : null;
    }

    /**
     * The user's AaaUser row with his contact rows (AaaUserContactInfo, AaaContactInfo) and his SDUser row (STATUS).
     */
    public DataObject getUserFromLRUCache(Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("SDUser", "*"));
        query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
        return DataAccessUtil.getInstance().get(query);
    }

    /**
     * The user's e-mail address, or null when he has none.
     */
    public String getUserEMailID(long userId) throws Exception {
        DataObject user = getUserFromLRUCache(userId);
        return user.containsTable("AaaContactInfo") ? (String) user.getFirstValue("AaaContactInfo", "EMAILID") : null;
    }

    /**
     * E-mail address to user id for the addresses of the set that belong to a user; case-insensitive unless asked.
     */
    public HashMap<String, Long> getUserIDforEmailIDList(Set emailIds, boolean caseSensitive) throws Exception {
        HashMap<String, Long> result = new HashMap<>();
        if (emailIds == null || emailIds.isEmpty()) {
            return result;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaContactInfo"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        query.addJoin(new Join("AaaContactInfo", "AaaUserContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailIds.toArray(), QueryConstants.IN, caseSensitive));
        DataObject contacts = DataAccessUtil.getInstance().get(query);
        Iterator<?> it = contacts.getRows("AaaContactInfo");
        while (it.hasNext()) {
            Row contact = (Row) it.next();
            Row link = contacts.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"),
                    contact.get("CONTACTINFO_ID"), QueryConstants.EQUAL));
            if (link != null) {
                result.put((String) contact.get("EMAILID"), (Long) link.get("USER_ID"));
            }
        }
        return result;
    }

    /**
     * The time format of the user's personal settings; every user has the default "hh:mm a".
     */
    public static String getTimeFormatForUser(long userId) {
        return "hh:mm a";
    }

    /**
     * Users that may sign in as technicians without a site restriction: technician id to his name.
     */
    public Map<Long, String> getSDAllAccessTechnicians(Long helpdeskId) throws Exception {
        Map<Long, String> technicians = new HashMap<>();
        DataObject techDO = DataAccessUtil.getInstance().get("PortalTechnicians", null);
        Iterator<?> it = techDO.getRows("PortalTechnicians");
        while (it.hasNext()) {
            Long userId = (Long) ((Row) it.next()).get("USERID");
            if (!isRestrictedAccess("SDP_REQUEST", userId)) {
                technicians.put(userId, getUserName(userId));
            }
        }
        return technicians;
    }

    /**
     * Whether the licence grants the module (e.g. "Requests", "ChangeModule", "Projects"), so none without one; no module
     * name (a role asked for outside any module) licenses nothing and passes.
     */
    public boolean isModuleEnabled(String moduleName) {
        return moduleName == null || moduleName.isEmpty() || MDHLicense.getInstance().checkModuleInLicense(moduleName);
    }

    /**
     * Whether the licence grants the purchase-order module.
     */
    public boolean isPOModuleEnabled() {
        return isModuleEnabled("Purchase");
    }

    /**
     * Whether the licence grants purchase requests.
     */
    public boolean isPurchaseRequestEnabled() {
        return isModuleEnabled("PurchaseRequest");
    }

    /**
     * The key under which error-message tables list the framework error code: the code itself.
     */
    public String getAdventNetErrorString(int errorCode) {
        return String.valueOf(errorCode);
    }

    /**
     * The text for the framework error code, in the server's default locale.
     */
    public String getAdventNetErrorMsg(int errorCode) {
        return SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.error.code", new Object[]{String.valueOf(errorCode)});
    }

    /**
     * Turns the schedule's task on again (Task_Input ADMIN_STATUS enabled), or schedules the task when it has none.
     */
    public static void enableTaskInputForSchedule(String scheduleName, String templateName, String taskName) throws Exception {
        com.adventnet.servicedesk.setup.util.CalendarScheduler.enableTaskInputForSchedule(scheduleName, templateName, taskName);
    }

    /**
     * All sites with their definitions (SiteDefinition) and names (SDOrganization, same id).
     */
    public DataObject getAllSiteDoFromCache() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SiteDefinition"));
        query.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
        query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        query.addJoin(new Join("SiteDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
        return DataAccessUtil.getInstance().get(query);
    }

    /**
     * The sites that are not deleted: site id to site name.
     */
    public Map<Long, String> getAllActiveSites() throws Exception {
        HashMap<Long, String> sites = new HashMap<>();
        DataObject siteDO = getAllSiteDoFromCache();
        Iterator<?> it = siteDO.getRows("SiteDefinition");
        while (it.hasNext()) {
            Row site = (Row) it.next();
            if (!Boolean.TRUE.equals(site.get("ISDELETED"))) {
                sites.put((Long) site.get("SITEID"), getSiteName((Long) site.get("SITEID")));
            }
        }
        return sites;
    }

    /**
     * The site's name (SDOrganization.NAME), or null for an unknown site.
     */
    public String getSiteName(Long siteId) throws Exception {
        DataObject org = DataAccessUtil.getInstance().get("SDOrganization",
                new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, QueryConstants.EQUAL));
        return org.containsTable("SDOrganization") ? (String) org.getFirstValue("SDOrganization", "NAME") : null;
    }

    /**
     * The organisation's default site is kept as "no site": null.
     */
    public Long getDefaultSiteId() {
        return null;
    }

    /**
     * The site whose settings of the kind (SiteConfigSettings.CONFIGID, e.g. 2 holidays, 7 site referral) the site
     * uses: the site it refers to, or the site itself when it refers to none.
     */
    public Long getReferedSiteID(Long siteId, int configId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), siteId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configId, QueryConstants.EQUAL));
        DataObject config = DataAccessUtil.getInstance().get("SiteConfigSettings", criteria);
        if (config.containsTable("SiteConfigSettings")) {
            Object referTo = config.getFirstValue("SiteConfigSettings", "REFER_TO_SITE_ID");
            if (referTo != null) {
                return (Long) referTo;
            }
        }
        return siteId;
    }

    /**
     * The sites that refer to another site for settings of the kind: site id to the site referred to.
     */
    public Map<Long, Long> getPureReferedSites(int configId) throws Exception {
        Map<Long, Long> sites = new HashMap<>();
        Criteria criteria = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), null, QueryConstants.NOT_EQUAL));
        DataObject config = DataAccessUtil.getInstance().get("SiteConfigSettings", criteria);
        Iterator<?> it = config.getRows("SiteConfigSettings");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            // a site that refers to itself keeps its own settings
            if (!row.get("REFER_TO_SITE_ID").equals(row.get("SITEID"))) {
                sites.put((Long) row.get("SITEID"), (Long) row.get("REFER_TO_SITE_ID"));
            }
        }
        return sites;
    }

    /**
     * The site's time zone (SiteDefinition.TIMEZONE); the server's zone for no site or a site without one.
     */
    public TimeZone getTimeZone(Long siteId) throws Exception {
        if (siteId != null) {
            DataObject site = DataAccessUtil.getInstance().get("SiteDefinition",
                    new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
            if (site.containsTable("SiteDefinition") && site.getFirstValue("SiteDefinition", "TIMEZONE") != null) {
                return TimeZone.getTimeZone((String) site.getFirstValue("SiteDefinition", "TIMEZONE"));
            }
        }
        return TimeZone.getDefault();
    }

    /**
     * The holidays (HolidayDefinition) of the site, or of the site it refers to for holidays (config 2); a null
     * site gives the holidays of the default site (SITEID null).
     */
    public DataObject getHolidayDO(Long siteId) throws Exception {
        Long holidaySite = siteId == null ? null : getReferedSiteID(siteId, 2);
        return DataAccessUtil.getInstance().get("HolidayDefinition",
                new Criteria(Column.getColumn("HolidayDefinition", "SITEID"), holidaySite, QueryConstants.EQUAL));
    }

    /**
     * All support groups (QueueDefinition).
     */
    public DataObject getAllQueuesDOFromCache() throws Exception {
        return DataAccessUtil.getInstance().get("QueueDefinition", null);
    }

    /**
     * Writes a system log entry (ErrorLog) by the current user.
     */
    public void populateSystemLog(String module, String subModule, String message, String probableCause, int type, int action) throws Exception {
        populateSystemLog(module, subModule, message, probableCause, type, action, getUserId());
    }

    public void populateSystemLog(String module, String subModule, String message, String probableCause, int type, int action, Long ownerId) throws Exception {
        ErrorLogUtil.getInstance().populateSystemLogRetID(module, subModule, message, probableCause, type, action, ownerId);
    }

    /**
     * The install root (system property server.home).
     */
    public String getServerHomeDir() {
        return System.getProperty("server.home");
    }

    /**
     * The folder shared by the nodes of a load-balanced setup for attachments and indexes; one node here, so the
     * install root.
     */
    public String getAttachPathForLB() {
        return new File(SDDataManager.getInstance().getRootDir()).getPath();
    }

    /**
     * Decimal places of amounts: 2.
     */
    public Integer getNumberOfDecimalPointsAllowed() {
        return 2;
    }

    /**
     * True when a mail server for outgoing mail is set up (a row in OutgoingMailServer).
     */
    public boolean isOutgoingMailConfigured() throws Exception {
        return DataAccessUtil.getInstance().get("OutgoingMailServer", null).containsTable("OutgoingMailServer");
    }

    /**
     * Sales representatives are a user type of the SCP edition only.
     */
    public boolean isSalesRepSDUserType(Long userId) {
        return isSCPLicense();
    }

    /**
     * The id of the product-usage tracker; no tracking here: null.
     */
    public String getMETrackerID() {
        return null;
    }

    /**
     * The address clients reach the server at, without the scheme: <host name>:<port>, the port from the system
     * property jetty.http.port (8080 when unset).
     */
    public String getSDWebUrl() throws Exception {
        return InetAddress.getLocalHost().getHostName() + ":" + System.getProperty("jetty.http.port", "8080");
    }

    /**
     * The scheme clients reach the server with: "http" (the server listens for plain HTTP).
     */
    public String getScheme() {
        return "http";
    }

    /**
     * The address clients reach the server at, with its scheme, for example "http://host:8080".
     */
    public String getSDWebUrlWithProtocol() throws Exception {
        String webUrl = getSDWebUrl();
        return webUrl.contains("://") ? webUrl : getScheme() + "://" + webUrl;
    }

    /**
     * The names of the user's roles (AaaRole.NAME), sorted, so that the same roles always give the same list.
     */
    public List<String> getUserRolesForApi(Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaRole"));
        query.addSelectColumn(Column.getColumn("AaaRole", "*"));
        query.addJoin(new Join("AaaRole", "AaaAuthorizedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
        DataObject roles = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(query);
        List<String> roleNames = new ArrayList<>();
        if (roles.containsTable("AaaRole")) {
            Iterator<Row> rows = roles.getRows("AaaRole");
            while (rows.hasNext()) {
                roleNames.add(rows.next().getString("NAME"));
            }
        }
        Collections.sort(roleNames);
        return roleNames;
    }

    /**
     * The login name of the current user, or null.
     */
    public String getLoginName() throws Exception {
        return getLoginNameFor(getUserId());
    }

    /**
     * The login id (AaaLogin.LOGIN_ID) of the current user, or null.
     */
    public Long getLoginId() throws Exception {
        DataObject login = DataAccessUtil.getInstance().get("AaaLogin",
                new Criteria(Column.getColumn("AaaLogin", "USER_ID"), getUserId(), QueryConstants.EQUAL));
        return login.containsTable("AaaLogin") ? (Long) login.getFirstValue("AaaLogin", "LOGIN_ID") : null;
    }

    /**
     * The domain of the user's login (AaaLogin.DOMAINNAME, "-" for none), or null when he has no login.
     */
    public String getDomainNameForUserId(Long userId) throws Exception {
        DataObject login = DataAccessUtil.getInstance().get("AaaLogin",
                new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
        return login.containsTable("AaaLogin") ? (String) login.getFirstValue("AaaLogin", "DOMAINNAME") : null;
    }

    /**
     * True when users unknown to the help desk are added on their first sign-in through a directory (GlobalConfig
     * DYNAMIC_USER_ADDITION / User_Login, off by default).
     */
    public boolean isDynamicUserAdditionEnabled() throws Exception {
        return getGlobalConfigParamValueAsBooleanLiteral("DYNAMIC_USER_ADDITION", "User_Login");
    }

    /**
     * True when the GlobalConfig value of the parameter in the category is "true" (any case); false when it is
     * something else or not set.
     */
    public boolean getGlobalConfigParamValueAsBooleanLiteral(String parameter, String category) throws Exception {
        return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category));
    }

    /**
     * True when the current user's access is limited to the sites he is mapped to (see isRestrictedAccess(String, Long)).
     */
    public boolean isRestrictedAccess() throws Exception {
        return isRestrictedAccess(null, getUserId());
    }

    /**
     * The id of the user the request is served for (the thread's user, set by MDHFilter for the request).
     */
    public Long getLoggedInUserID(HttpServletRequest request) {
        return getUserId();
    }

    /**
     * The user's AaaLogin row, or null when he cannot sign in.
     */
    public Row hasLogin(Long userId) throws Exception {
        DataObject login = DataAccessUtil.getInstance().get("AaaLogin",
                new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
        return login.getRow("AaaLogin");
    }

    /**
     * The id of the user with that e-mail address (ignoring case), or null.
     */
    public Long getUserIdForMail(String emailId) throws Exception {
        if (emailId == null) {
            return null;
        }
        HashMap<String, Long> users = getUserIDforEmailIDList(Collections.singleton(emailId.trim()), false);
        return users.isEmpty() ? null : users.values().iterator().next();
    }

    /**
     * The text without HTML tags, with the common entities turned back into characters.
     */
    public String getHTMLStrippedValue(String html) {
        if (html == null) {
            return null;
        }
        return html.replaceAll("(?s)<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    /**
     * The first day of the week as a zero-based day index in text ("0" Sunday ... "6" Saturday), from GlobalConfig
     * (category "Personalize", parameter "WEEK_START_DAY"); "0" when not set.
     */
    public String getWeekStartDay() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("WEEK_START_DAY", "Personalize", "0");
    }

    /**
     * The date pattern the user sees dates in.
     */
    public static String getDateFormatForUser(Long userId) {
        return "MMM d, yyyy";
    }

    /**
     * The GlobalConfig rows (CATEGORY, PARAMETER, PARAMVALUE), cached.
     */
    public DataObject getGlobalConfigCache() throws Exception {
        DataObject globalConfig = (DataObject) com.adventnet.servicedesk.util.CacheUtil.getFromCache("GLOBAL_CONFIG_DO");
        if (globalConfig == null) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("GlobalConfig"));
            query.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
            globalConfig = DataAccessUtil.getInstance().get(query);
            com.adventnet.servicedesk.util.CacheUtil.addToCache("GLOBAL_CONFIG_DO", globalConfig, Collections.singletonList("GlobalConfig"));
        }
        return globalConfig;
    }

    /**
     * The helpdesk's logo: with "getPath" the path of its image file (the FileInfo of the MediaDetails of
     * HelpDeskLogo) in custom/customimages under the server home, or null when the helpdesk has no logo.
     */
    public String getCompanyLogo(String mode) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("HelpDeskLogo"));
        query.addSelectColumn(Column.getColumn("HelpDeskLogo", "*"));
        query.addSelectColumn(Column.getColumn("MediaDetails", "*"));
        query.addSelectColumn(Column.getColumn("FileInfo", "*"));
        query.addJoin(new Join("HelpDeskLogo", "MediaDetails", new String[]{"MEDIAID"}, new String[]{"MEDIAID"}, Join.INNER_JOIN));
        query.addJoin(new Join("MediaDetails", "FileInfo", new String[]{"FILEID"}, new String[]{"FILEID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("HelpDeskLogo", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
        Row file = DataAccessUtil.getInstance().get(query).getRow("FileInfo");
        if (file == null || file.get("NAME") == null) {
            return null;
        }
        return getServerHomeDir() + File.separator + "custom" + File.separator + "customimages" + File.separator + file.get("NAME");
    }

    /**
     * Deletes the folder of cached report files with everything in it; true when it is gone.
     */
    public boolean clearReportCache(File dir) {
        if (dir == null || !dir.exists()) {
            return true;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    clearReportCache(child);
                } else {
                    child.delete();
                }
            }
        }
        return dir.delete();
    }

    /**
     * Puts the credential of the request's signed-in session on the thread again; false when the session has none.
     */
    public boolean reloadCredentials(HttpServletRequest request) {
        Credential credential = AuthUtil.setAssociateCredential(request);
        AuthUtil.setUserCredential(credential);
        return credential != null;
    }
    /**
     * The account's saved preference (UserPreference.PREFVALUE), or null when it has none.
     */
    public String getUserPreference(Long accountId, String name) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("UserPreference", "ACCOUNTID"), accountId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("UserPreference", "PREFNAME"), name, QueryConstants.EQUAL));
        DataObject preference = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("UserPreference", criteria);
        return preference.containsTable("UserPreference") ? (String) preference.getFirstValue("UserPreference", "PREFVALUE") : null;
    }

    public String getUserPreference(long accountId, String name) throws Exception {
        return getUserPreference(Long.valueOf(accountId), name);
    }

    /**
     * The preference of the account of the request's user (the thread's user), or null.
     */
    public String getUserPreference(HttpServletRequest request, String name) throws Exception {
        Long accountId = com.calvodex.mdh.MDHUsers.getInstance().getAccountId(getUserId());
        return accountId == null ? null : getUserPreference(accountId, name);
    }

    /**
     * Saves the account's preference (replacing the value it had), as text.
     */
    public void setUserPreference(Long accountId, String name, Object value) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("UserPreference", "ACCOUNTID"), accountId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("UserPreference", "PREFNAME"), name, QueryConstants.EQUAL));
        DataObject preference = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("UserPreference", criteria);
        if (preference.containsTable("UserPreference")) {
            Row row = preference.getFirstRow("UserPreference");
            row.set("PREFVALUE", String.valueOf(value));
            preference.updateRow(row);
            SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.update(preference);
        } else {
            Row row = new Row("UserPreference");
            row.set("ACCOUNTID", accountId);
            row.set("PREFNAME", name);
            row.set("PREFVALUE", String.valueOf(value));
            DataObject added = new com.adventnet.persistence.WritableDataObject();
            added.addRow(row);
            SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.add(added);
        }
    }

    public void setUserPreference(long accountId, String name, String value) throws Exception {
        setUserPreference(Long.valueOf(accountId), name, (Object) value);
    }

    /**
     * The id of the user type (SDUserType, e.g. "Requester", "Technician", "AIAgent"; the name in any case), or null.
     */
    public Long getSDUserTypeID(String typeName) throws Exception {
        DataObject type = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("SDUserType",
                new Criteria(Column.getColumn("SDUserType", "NAME"), typeName, QueryConstants.EQUAL, false));
        return type.containsTable("SDUserType") ? (Long) type.getFirstValue("SDUserType", "ID") : null;
    }

    /**
     * The roles the user's account holds: role id (AaaRole.ROLE_ID) to role name.
     */
    public java.util.Hashtable getAssociatedRolesForUser(Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaRole"));
        query.addSelectColumn(Column.getColumn("AaaRole", "*"));
        query.addJoin(new Join("AaaRole", "AaaAuthorizedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
        DataObject roles = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(query);
        java.util.Hashtable roleMap = new java.util.Hashtable();
        Iterator<?> it = roles.getRows("AaaRole");
        while (it.hasNext()) {
            Row role = (Row) it.next();
            roleMap.put(role.get("ROLE_ID"), role.get("NAME"));
        }
        return roleMap;
    }

    /**
     * True when the user is a technician.
     */
    public boolean isTechnicianCheck(Long userId) throws Exception {
        return "Technician".equals(getUserType(userId));
    }

    /**
     * The department's name (DepartmentDefinition.DEPTNAME), or null for an unknown department.
     */
    public String getDepartmentName(Long departmentId) throws Exception {
        DataObject department = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("DepartmentDefinition",
                new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), departmentId, QueryConstants.EQUAL));
        return department.containsTable("DepartmentDefinition") ? (String) department.getFirstValue("DepartmentDefinition", "DEPTNAME") : null;
    }

    /**
     * Whether the current v3 API call runs as the system user.
     */
    public boolean isSystemUserInAPI() throws Exception {
        Long userId = getUserIdFromAPIContext();
        return userId != null && userId.equals(getSystemUser());
    }

    /**
     * The additional fields (ColumnAliases rows) whose column lies in the table.
     */
    public DataObject getUDFDO(String udfTableName) throws Exception {
        return DataAccessUtil.getInstance().get("ColumnAliases",
                new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), udfTableName, QueryConstants.EQUAL, false));
    }

    /**
     * Records that the user opened the record (table RecentItems, one row per user, module and record; the latest
     * visit's time, URL, title and image).
     */
    public void updateRecentItems2Call(Long entityId, String module, Long userId, String url, String title, String image) throws Exception {
        Criteria criteria = getRecentItemCriteria(entityId, module).and(new Criteria(Column.getColumn("RecentItems", "USERID"), userId, QueryConstants.EQUAL));
        DataObject dobj = DataAccessUtil.getInstance().get("RecentItems", criteria);
        Row row = dobj.getRow("RecentItems");
        boolean isNew = row == null;
        if (isNew) {
            row = new Row("RecentItems");
            row.set("USERID", userId);
            row.set("MODULE", module);
            row.set("ENTITYID", entityId);
        }
        row.set("URL", url);
        row.set("TITLE", title);
        row.set("IMAGE", image);
        row.set("ACCESSEDTIME", System.currentTimeMillis());
        if (isNew) {
            dobj.addRow(row);
        } else {
            dobj.updateRow(row);
        }
        DataAccessUtil.getInstance().update(dobj);
    }

    /**
     * Removes the deleted record from the recent items (of every user; userId is the user who deleted it).
     */
    public void deleteRecentItems(Long entityId, Long userId, String module) throws Exception {
        DataAccessUtil.getInstance().delete(getRecentItemCriteria(entityId, module));
    }

    private Criteria getRecentItemCriteria(Long entityId, String module) {
        return new Criteria(Column.getColumn("RecentItems", "ENTITYID"), entityId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("RecentItems", "MODULE"), module, QueryConstants.EQUAL));
    }

    /**
     * The largest size of a description in bytes: GlobalConfig DescriptionSize/Description, else 1 MB.
     */
    public long getDescriptionSize() throws Exception {
        return Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("DescriptionSize", "Description", "1048576"));
    }

    /**
     * The folder (under fileAttachments) of the current portal, ending with a separator: "" for the default
     * portal, else "<portal id>/".
     */
    public String getPortalBasedPath() {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        return helpdeskId == null || helpdeskId <= 1L ? "" : helpdeskId + File.separator;
    }

    /**
     * The root folder of attachments: the shared attachment folder of the install.
     */
    public String getAttachmentPath() {
        return getAttachPathForLB();
    }
}
