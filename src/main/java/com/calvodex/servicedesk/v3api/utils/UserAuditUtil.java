/*
 * Records user actions as rows in monthly audit tables and reads them back as paged, filtered JSON
 * lists. On the write side, addUserAuditLogs folds module names through MODULES_MAP and works out
 * the acting user and the client. It then writes one row to the current month's USERAUDITLOG
 * table, plus an overflow row in the table's _ADVANCED_LOG companion when the name is too long;
 * getUserAuditTableName creates both tables the first time a month is used. On the read side,
 * getUserAuditLogData turns a time filter into a list of month tables and counts each one, then
 * walks them newest first to fill one page through getUserAuditRows and getDataFromRow. All
 * callers share the static state: the singleton, the alias maps, and the exclusion lists, which
 * are loaded from a config file only through getInstance.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.util.UserAgentReader;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.UserAuditListener;
import com.calvodex.sdpod.v3api.utils.AssetModuleAPIUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIAuthenticationUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.Year;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAuditUtil {

    /**
     * Shared instance, built on the first getInstance call and returned by every later one.
     */
    private static UserAuditUtil userAuditUtil = null;

    public static final Logger USER_ACCESS_AUDIT_LOGGER = Logger.getLogger("UserAccessAudit");

    /**
     * Upper bound on the day span, ends included as counted by getDaysGap, that a time-filtered
     * audit search may cover; getUserAuditLogData rejects wider ranges with SDPAPIException 4001.
     */
    public static final long MAX_AUDIT_DATE_RANGE_DAYS = 90;

    /**
     * Maps a canonical module name to the entity names stored under it, so an event for
     * "request_task" or "base_task" is recorded as "task". Several keys list themselves as an
     * alias, e.g. "note".
     */
    public static final Map<String, List<String>> ENTITY_NAME_MAP = new HashMap<>();

    static {
        ENTITY_NAME_MAP.put("webhook", Arrays.asList("app_service_action", "app_service_actions"));
        ENTITY_NAME_MAP.put("user_notification", Arrays.asList("push_notification"));
        ENTITY_NAME_MAP.put("custom_menu", Arrays.asList("action_menus"));
        ENTITY_NAME_MAP.put("approval_level", Arrays.asList(
                "request_approval_level", "change_approval_level", "purchase_approval_level", "pr_approval_level", "release_approval_level", "approval_levels"
        ));
        ENTITY_NAME_MAP.put("approval", Arrays.asList(
                "request_approval", "change_approval", "purchase_approval", "pr_approval", "release_approval", "approvals", "all_modules_approval", "po_approval"
        ));
        ENTITY_NAME_MAP.put("approval_clarification", Arrays.asList("approval_clarifications"));
        ENTITY_NAME_MAP.put("task", Arrays.asList(
                "request_task", "problem_task", "change_task", "release_task", "project_task", "base_task", "cm_task"
        ));
        ENTITY_NAME_MAP.put("task_dependency", Arrays.asList(
                "project_task_template_dependency", "request_task_template_dependency", "problem_task_template_dependency"
        ));
        ENTITY_NAME_MAP.put("worklog", Arrays.asList(
                "request_worklog", "problem_worklog", "change_worklog", "release_worklog", "project_worklog", "base_worklog"
        ));
        ENTITY_NAME_MAP.put("member", Arrays.asList("project_member", "project_template_member", "chat_user"));
        ENTITY_NAME_MAP.put("comment", Arrays.asList("solution_comment"));
        ENTITY_NAME_MAP.put("downtime", Arrays.asList("change_downtime", "release_downtime"));
        ENTITY_NAME_MAP.put("change_fafr", Arrays.asList("change_ffr"));
        ENTITY_NAME_MAP.put("change", Arrays.asList("changes", "release_change"));
        ENTITY_NAME_MAP.put("user", Arrays.asList("orguser"));
        ENTITY_NAME_MAP.put("note", Arrays.asList("request_note", "note", "release_note", "change_note", "problem_note"));
        ENTITY_NAME_MAP.put("problem", Arrays.asList("problems", "change_problem_association"));
        ENTITY_NAME_MAP.put("problem_custom_trigger", Arrays.asList("problem_custom_trigger", "problem_custom_trigger_group"));
        ENTITY_NAME_MAP.put("active_directory", Arrays.asList("active_directory", "active_directory_domain"));
        ENTITY_NAME_MAP.put("ad_schedule", Arrays.asList("ad_full_sync_schedule", "ad_delta_sync_schedule"));
        ENTITY_NAME_MAP.put("azure_schedule", Arrays.asList("azure_full_sync_schedule", "azure_delta_sync_schedule"));
    }

    /**
     * Reverse of ENTITY_NAME_MAP, from alias to canonical name; addUserAuditLogs uses it for both
     * module and sub-module, and names it does not contain are stored as given.
     */
    public static final Map<String, String> MODULES_MAP = new HashMap<>();

    static {
        // This block must stay after the one that fills ENTITY_NAME_MAP: Java runs static
        // initializers in source order, and an earlier call would find the map empty and leave
        // MODULES_MAP empty too.
        initializeModuleMap();
    }

    /**
     * Module names read from entities_to_exclude in user_audit_config.json; addUserAuditLogs drops
     * events for these modules. It stays null when the file or the key is missing, and
     * isEntityPresent treats null as nothing excluded.
     */
    public static JSONArray excluded_entities = null;

    /**
     * Module names read from entities_for_get in the same config file, looked up by
     * isEntityPresent under the "capture_get" property; null when the key or file is absent.
     */
    public static JSONArray capture_get_entities = null;

    /**
     * Creates the shared instance on the first call. The exclusion config is loaded into the
     * static fields through a separate temporary instance. When the file or its
     * entities_to_exclude key is missing, excluded_entities stays null, so every later call looks
     * for the file again.
     */
    public static UserAuditUtil getInstance() {
        if (userAuditUtil == null) {
            userAuditUtil = new UserAuditUtil();
        }
        if (excluded_entities == null) {
            new UserAuditUtil().initializeExcludedEntities();
        }
        return userAuditUtil;
    }

    /**
     * Builds and stores one audit row from the keys of data (module, module_id, action, name,
     * sub_module, sub_module_id, userId, mode, userAgent, status_code, historyId, isAdminEntity,
     * isHelpDeskCreationInProcess) and the HTTP request. Any Exception raised on the way is caught
     * at the end, so despite the throws clause the caller sees no failure; the event is just not
     * recorded.
     */
    public void addUserAuditLogs(JSONObject data, HttpServletRequest request) throws Exception {
        try {
            String tableName = getUserAuditTableName();
            Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();            
            DataObject userAccessDo = DataAccessUtil.getInstance().constructDataObject();
            String module = data.optString("module");

            // Events are dropped for modules listed in the exclusion config and for helpdesks that
            // are retired or whose license has expired.
            boolean isEntityExcludedForUserAccessLog = isEntityPresent(module, "excluded");
            if (isEntityExcludedForUserAccessLog || MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(currentHelpdeskId)) {
                return;
            }
            // optLong gives 0 for a missing or non-numeric module_id, so 0 is stored as null
            // rather than as an ID.
            Long entityId = data.optLong("module_id") == 0 ? null : data.optLong("module_id");
            // A missing action becomes "", and the lowercase form is what the status_*_edit checks
            // below compare against.
            String userAccessAction = data.optString("action").toLowerCase();
            String name = data.optString("name");
            // NAME holds 500 characters. Longer names are cut to their first 498 characters here
            // and kept whole in the advanced log row added further down, and an empty name is
            // stored as null. Example: a 620-character name stores 498 characters in NAME and all
            // 620 in ADDITIONAL_INFO.
            String trimmedName = (name!=null && name.length() > 500) ? name.substring(0, 498) : ("".equalsIgnoreCase(name) ? null : name);                        
            boolean isAdminEntity = data.optBoolean("isAdminEntity");
            Long userId = null;
            // An explicit userId of 0, or one that is not a number, falls back to the current
            // session user, just as a missing userId does.
            if (data.has("userId")) {
                long tempUserId = data.optLong("userId");
                userId = tempUserId == 0 ? sdUtil.getUserId() : tempUserId;
            } else {
                userId = sdUtil.getUserId();
            }
            // Only authentication events may be recorded without a user; any other event whose
            // user cannot be resolved is skipped here.
            if (userId == null && !"authentication".equalsIgnoreCase(module)) {
                return;
            }
            String userType = null;
            // The user type is looked up only for non-authentication events. In the ESM directory
            // or during an org-admin operation it is always recorded as Org Admin.
            if (userId != null && !"authentication".equalsIgnoreCase(module)) {
                userType = sdUtil.getUserType(userId);
                if (MDHThreadLocal.isESMDirectory() || MDHThreadLocal.isOrgAdminOperationEnabled()) {
                    userType = "Org Admin";
                }
            }
            // Under an SCP license the stored types are relabelled: Technician becomes Support
            // Rep, and Requester becomes Account Manager for sales reps and Contact otherwise.
            // Other types, such as Org Admin, pass through unchanged.
            if (userType != null && ServiceDeskUtil.isSCPLicense()) {
                if ("Technician".equals(userType)) {
                    userType = "Support Rep";
                } else if ("Requester".equals(userType)) {
                    if (ServiceDeskUtil.getInstance().isSalesRepSDUserType(userId)) {
                        userType = "Account Manager";
                    } else {
                        userType = "Contact";
                    }
                }
            }
            // Aliases are folded to their canonical module, e.g. "change_worklog" is stored as
            // "worklog".
            if (MODULES_MAP.containsKey(module)) {
                module = MODULES_MAP.get(module);
            }
            // Status edits are stored as plain "disabled" or "enabled"; every other action keeps
            // its lowercased form.
            if ("status_disabled_edit".equals(userAccessAction)) {
                userAccessAction = "disabled";
            }
            if ("status_enabled_edit".equals(userAccessAction)) {
                userAccessAction = "enabled";
            }

            // Calls made with an integration key are attributed to the system user, with a user
            // type that names the key, overriding the user resolved above. This runs after the
            // null-user check, so such events still need a resolvable user to get this far.
            String integrationKey = MDHThreadLocal.getIntegrationKey();
            if (integrationKey != null) {
                DataObject integrationKeyInfo = IntegrationKeyUtil.getInstance().getIntegrationKeyInfo(integrationKey);
                Row integrationKeyRow = integrationKeyInfo.getRow("IntegrationKeyDefinition");
                userId = ServiceDeskUtil.getInstance().getSystemUser();
                String integrationKeyName = (String) integrationKeyRow.getString("NAME");
                userType = "Integration Key (" + integrationKeyName + ")";
            }

            Row userAccessRow = new Row(tableName);
            String requestPath = "NA";
            String clientIPAddress = "NA";

            // Without an explicit request the current one is used. From here on the request must
            // be non-null: otherwise the header reads below throw and control goes to the catch
            // block.
            if (request == null) {
                request = SecurityUtil.getCurrentRequest();
            }

            String mode = "NA";
            // An explicit mode in data wins; otherwise the client type is guessed from the request
            // headers.
            if (data.has("mode")) {
                mode = data.getString("mode");
            } else {
                mode = detectClientTypeUsingHttpRequest(request); // Lets detect the operation mode based on this request
            }
            requestPath = SecurityUtil.getNormalizedURI(SecurityUtil.getRequestURI(request));
            // X-Forwarded-For is read only when the connection comes from localhost, and then its
            // first comma-separated entry is taken as the client address. Otherwise the socket's
            // remote address is used.
            clientIPAddress = (request.getHeader("X-Forwarded-For") != null && SDPAPIAuthenticationUtil.getInstance().isRequestFromLocalhost(request)) ? request.getHeader("X-Forwarded-For").split(",")[0] : request.getRemoteAddr();
            String userAgent = null;
            // A userAgent in data wins. The header fallback reads the current request, not the
            // request parameter, and gives null when there is no current request.
            if (data.has("userAgent")) {
                userAgent = data.getString("userAgent");
            } else {
                HttpServletRequest httpServletRequest = SecurityUtil.getCurrentRequest();
                userAgent = httpServletRequest != null ? httpServletRequest.getHeader("USER-AGENT") : null;
            }
            // The status code defaults to 200 when the caller gives none.
            long statusCode = 200;
            if (data.has("status_code")) {
                statusCode = data.getLong("status_code");
            }
            userAccessRow.set("IP_ADDRESS", clientIPAddress);
            userAccessRow.set("ACCESS_TIME", System.currentTimeMillis());
            userAccessRow.set("CLIENT_TYPE", mode);
            userAccessRow.set("MODULE", module);
            userAccessRow.set("NAME", trimmedName);
            userAccessRow.set("MODULE_ID", entityId);
            userAccessRow.set("ACTION", userAccessAction);
            userAccessRow.set("LINK", requestPath);
            userAccessRow.set("USERID", userId);
            userAccessRow.set("USER_TYPE", userType);
            // While a helpdesk is being created (isHelpDeskCreationInProcess), a positive helpdesk
            // ID is stored negated, e.g. 42 becomes -42. Zero or negative IDs are stored as they
            // are, and a null ID stays null.
            userAccessRow.set("HELPDESKID", currentHelpdeskId!=null ? (data.optBoolean("isHelpDeskCreationInProcess") && currentHelpdeskId>0 ? -currentHelpdeskId: currentHelpdeskId) : null);
            userAccessRow.set("ISADMINENTITY", isAdminEntity);
            userAccessRow.set("USER_AGENT", userAgent);
            userAccessRow.set("STATUS_CODE", statusCode);


            // HISTORY_ID is set only when the caller passes one.
            if (data.has("historyId")) {
                userAccessRow.set("HISTORY_ID", data.getLong("historyId"));
            }

            // The sub-module is stored only when it is non-empty, and it goes through the same
            // alias map. Its ID follows the same 0-means-null rule as module_id.
            String subModule = data.optString("sub_module");
            if (subModule != null && !"".equalsIgnoreCase(subModule)) {
                if (MODULES_MAP.containsKey(subModule)) {
                    subModule = MODULES_MAP.get(subModule);
                }
                Long subModule_id = data.optLong("sub_module_id") == 0 ? null : data.optLong("sub_module_id");
                userAccessRow.set("SUB_MODULE", subModule);
                userAccessRow.set("SUBMODULE_ID", subModule_id);
            }

            userAccessDo.addRow(userAccessRow);
            
            // Advance Log start
            if(name!=null && name.length()>500){
                // The overflow row is tied to the audit row through LOG_ID, copied from the ID of
                // the row built above. Both rows sit in one DataObject and are written by the
                // single add call below. If the advanced table does not exist, this step is
                // skipped and only the trimmed name is kept.
                String advancetableName = getAdvLogTableName(tableName);
                if (isTableExists(advancetableName)) {
                    Row advLogRow = new Row(advancetableName);
                    advLogRow.set("LOG_ID", userAccessRow.get("ID"));
                    advLogRow.set("ADDITIONAL_INFO", name);
                    userAccessDo.addRow(advLogRow);
                }
            }
            // Advance Log End
			
            USER_ACCESS_AUDIT_LOGGER.log(Level.INFO, "Adding the entity - " + module + " Operation Name - " + userAccessAction);

            DataAccessUtil.getInstance().add(userAccessDo);
        } catch (Exception e) {
            // The original failure is swallowed. Admins get an audit-log-error notification,
            // limited by isAllowedToFailureNotification to one per hour. Recipients are all
            // organization admins in an MDH setup and the helpdesk admin list otherwise. A failure
            // while notifying is only logged.
            try {
                if (isAllowedToFailureNotification()) {
                    ArrayList<Long> adminUserList;
                    if (MDHSettings.getInstance().isMDHSetup()) {
                        adminUserList = new ArrayList<>(MDHSettings.getInstance().getAllOrganizationAdmins());
                    } else {
                        adminUserList = new ArrayList<>(MDHUtil.getInstance().getSDAdminList().keySet());
                    }
                    // The system log entry carries the event data and the exception text, and its
                    // returned ID links the notification to it.
                    long logId = ErrorLogUtil.getInstance().populateSystemLogRetID("Admin", "Audit Log", "Failed to capture the audit log action\n Data: " + data, e.toString(), 1, 7);
                    TechnicianSpaceUtil.getInstance().addUsersNotification("audit_log", logId, "audit-log-error", ServiceDeskUtil.getInstance().getSystemUser(), adminUserList, null);
                }
            } catch (Exception ex) {
                USER_ACCESS_AUDIT_LOGGER.log(Level.SEVERE, "Exception in UserAudit log error notification ", ex);
            }
            e.printStackTrace();
        }
    }

    /**
     * Guesses the client from request headers, first match wins. A User-Agent containing "mobile"
     * in any case, or "SDP" in exact case, gives "mobile". Next comes X-Client-Type, lowercased,
     * then a Postman User-Agent. Then Apiclient, lowercased after "sdp_web" is renamed to
     * "application" and "doc-tool" to "api doc tool". Anything else is "others".
     */
    private static String detectClientTypeUsingHttpRequest(HttpServletRequest request) {
        String userAgent = request.getHeader("User-Agent");
        String customClientType = request.getHeader("X-Client-Type");
        String apiClient = request.getHeader("Apiclient");

        if ((userAgent != null && userAgent.toLowerCase().contains("mobile")) || (userAgent != null && userAgent.contains("SDP"))) {
            return "mobile";
        } else if (customClientType != null) {
            return customClientType.toLowerCase();
        } else if (userAgent != null && userAgent.toLowerCase().contains("postman")) {
            return "postman";
        } else if (apiClient != null) {
            if ("sdp_web".equals(apiClient)) {
                apiClient = "Application";
            } else if ("doc-tool".equals(apiClient)) {
                apiClient = "API Doc tool";
            }
            return apiClient.toLowerCase();
        }
        return "others";
    }

    /**
     * Reads user_audit_config.json from the user-audit folder of the configuration directory into
     * the two static lists. A missing file or key leaves that list unchanged. Any read or parse
     * error is printed and ignored.
     */
    private void initializeExcludedEntities() {
        try {
            String configLocation = SDDataManager.getInstance().getConfDir() + File.separator + "user-audit" + File.separator + "user_audit_config.json";
            if (new File(configLocation).exists()) {
                String jsonString = new String(Files.readAllBytes(Paths.get(configLocation)));
                JSONObject jsonObject = new JSONObject(jsonString);
                if (jsonObject.has("entities_to_exclude")) {
                    excluded_entities = jsonObject.getJSONArray("entities_to_exclude");
                }
                if (jsonObject.has("entities_for_get")) {
                    capture_get_entities = jsonObject.getJSONArray("entities_for_get");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks whether module is in the list chosen by property, either "excluded" or "capture_get";
     * any other property checks an empty list and returns false. Entries are compared with equals,
     * so only string entries of exactly the same case match.
     */
    private boolean isEntityPresent(String module, String property) {

        boolean isPresent = false;
        JSONArray entitesList = new JSONArray();
        if ("excluded".equals(property)) {
            entitesList = excluded_entities;
        } else if ("capture_get".equals(property)) {
            entitesList = capture_get_entities;
        }
        if (entitesList == null) {
            return isPresent;
        }
        for (int i = 0; i < entitesList.length(); i++) {
            Object currentEntity = entitesList.get(i);
            if (currentEntity.equals(module)) {
                isPresent = true;
                break;
            }
        }
        return isPresent;
    }

    /**
     * Serves one page of audit entries. The input_data parameter may carry list_info with
     * start_index (default 0), row_count (default 100, and values above 100 are rejected),
     * sort_field, sort_order and search_criteria. Input_data that fails to parse is printed and
     * treated as absent.
     */
    public JSONObject getUserAuditLogData(HttpServletRequest request) throws Exception {
        String str_input_data = request.getParameter("input_data");
        JSONObject input_data = null;
        JSONObject list_info = null;
        if (str_input_data != null && !str_input_data.isEmpty()) {
            try {
                input_data = new JSONObject(str_input_data);
                list_info = input_data.optJSONObject("list_info");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        int start_index = 0, row_count = 100;
        Long techId = ServiceDeskUtil.getInstance().getUserId();
        String sort_field = "ACCESS_TIME";
        boolean sort_order = true;
        Object search_criteria = null;
        Integer totalRowCount = 0;
        Integer tempStartIndex = null;

        boolean isTodayFilter = false;
        // A URL containing "_total_count" asks only for counts: tables are still counted, but no
        // rows are fetched.
        boolean isCountCall = request.getRequestURL().toString().contains("_total_count");
        if (list_info != null) {

            start_index = list_info.optInt("start_index", start_index);
            row_count = list_info.optInt("row_count", row_count);

            if (row_count > 100) {
                throw new SDPAPIException(4001, "row_count");
            }

            sort_field = list_info.optString("sort_field", sort_field).toUpperCase();
            // Without list_info the order stays ascending. With list_info it is ascending only
            // when sort_order is "asc" or "A", and descending otherwise, including when the key is
            // missing.
            sort_order = list_info.has("sort_order") && ("asc".equals(list_info.get("sort_order")) || "A".equals(list_info.get("sort_order")));

            if (list_info.has("search_criteria")) {
                search_criteria = list_info.get("search_criteria");
            }
        }

        List<String> tableNames = new ArrayList<>();
        if (search_criteria == null) {
            tableNames.add(getUserAuditTableName());
        } else {

            // The time span comes from the display_time entry of the criteria. With no such entry
            // both dates are null, getDaysGap returns -1, and the current month's table is used
            // below.
            Hashtable fromTotimestamp = determine_From_To_Times(search_criteria);
            Long fromDate = (Long) fromTotimestamp.get("date1");
            Long toDate = (Long) fromTotimestamp.get("date2");

            // Example: bounds 89 calendar days apart count as 90 days and pass; bounds 90 days
            // apart count as 91 and are rejected.
            if (getDaysGap(fromDate, toDate) > MAX_AUDIT_DATE_RANGE_DAYS) {
                throw new SDPAPIException(4001);
            }

            if (fromDate != null && toDate != null) {
                tableNames = getAllTableNames(fromDate, toDate);
            }
        }

        // Also covers a time range whose months have no existing tables: the current month's table
        // is read instead.
        if (tableNames.size() == 0) {
            String currentMonthTable = getUserAuditTableName();
            tableNames.add(currentMonthTable);
        }

        // getAllTableNames lists months oldest first, and the loop below walks the list from its
        // end, so tables are read newest first by default. For an ascending time sort over several
        // months the list is reversed, so the oldest month is read first.
        if (sort_order && "time.display_value".equalsIgnoreCase(sort_field) && tableNames.size() > 1) {
            Collections.reverse(tableNames);
        }

        JSONArray resJson = new JSONArray();
        // One row more than the page size is requested in total. If that extra row arrives there
        // is a further page, and the extra row is removed before returning.
        int remainingRowsToFetch = row_count + 1;
        boolean has_more_rows = false;
        Integer currRowCount = 0;

        // Each table is counted, then start_index is used up across tables. Example: one table of
        // 250 rows, start_index 0 and row_count 100 fetch 101 rows, so remainingRowsToFetch
        // reaches 0, has_more_rows becomes true and the 101st row is dropped. With start_index
        // 200, the same table yields 50 rows and has_more_rows stays false.
        for (int i = tableNames.size() - 1; i >= 0; i--) {
            String tableName = tableNames.get(i);
            int tableRowCount = 0;
            // Without search criteria the count covers the whole table, apart from the helpdesk
            // restriction. With criteria the count applies them, except that a "$(today)" filter
            // on a page request skips the count query.
            if (list_info != null && !list_info.has("search_criteria")) {
                tableRowCount = Math.toIntExact(getRowCount(tableName, search_criteria));
            } else {
                Object searchCriteria = null;
                if (list_info != null && list_info.has("search_criteria")) {
                    searchCriteria = list_info.get("search_criteria");
                }
                isTodayFilter = isTodayFilterApplied(searchCriteria);
                //  Improved performance by avoiding unnecessary  database call for records count (only used on top of for today filter)
                if (isTodayFilter && !isCountCall) {
                    // The count is assumed to be start_index + row_count, just enough for the
                    // requested page, so no COUNT runs. The real page size is later taken from
                    // resJson.
                    tableRowCount = start_index + row_count;
                } else {
                    tableRowCount = Math.toIntExact(getRowCount(tableName, searchCriteria));
                }
            }

            totalRowCount += tableRowCount;

            if (remainingRowsToFetch == 0) {
                // We need not fetch data from this table.
            } else {
                // An offset beyond this table's rows skips the table and carries the rest of the
                // offset to the next one. Example: start_index 150 and a newest table of 60 rows
                // leave start_index 90 for the next table. The continue also skips the resets of
                // tempStartIndex and start_index below.
                if (start_index > tableRowCount) {
                    start_index -= tableRowCount;
                    continue;
                } else {
                    int rowsFromFilteredTable = remainingRowsToFetch;

                    // When the page runs past the end of this table, only the rows the table can
                    // still supply are requested, capped by what is left to fetch. Later tables
                    // start at offset 0.
                    if ((start_index + row_count) > tableRowCount) {
                        rowsFromFilteredTable = Math.min(remainingRowsToFetch, tableRowCount - start_index + 1);
                    }
                    if(!isCountCall) {
                        getUserAuditRows(tableName, start_index, rowsFromFilteredTable, resJson, techId, sort_order, sort_field, search_criteria, list_info);
                    }
                    remainingRowsToFetch -= rowsFromFilteredTable;
                }
            }
            // tempStartIndex keeps the offset used in the last table actually read. It stays null
            // when every table was skipped, which makes the reported row_count 0 further down.
            tempStartIndex = start_index;
            start_index = 0;
            if (remainingRowsToFetch == 0) {
                has_more_rows = true;
            }
        }

        Integer search_criteria_idx = null;
        if (list_info != null) {
            search_criteria_idx = list_info.optInt("start_index", start_index);
        }
        // There is no further page when the total across tables does not pass the requested start
        // plus row_count. search_criteria_idx holds the original start_index, since the loop has
        // used up start_index itself.
        if ((search_criteria_idx != null && totalRowCount <= (search_criteria_idx + row_count))) {
            has_more_rows = false;
        }

        // With the today shortcut the counts are not real, so only the arrival of the look-ahead
        // row decides has_more_rows.
        if(isTodayFilter && resJson.length() > row_count) {
            has_more_rows = true;
        }

        // Drops the look-ahead row, so at most row_count entries are returned.
        if (has_more_rows) {
            resJson.remove(resJson.length() - 1);
        }

        JSONObject res = new JSONObject();
        res.put("status_code", 2000);
        res.put("status", "success");
        JSONObject resultObj = new JSONObject();
        if (tableNames.size() > 0) {
            resultObj.put("response_status", res);
            resultObj.put("user_audit_logs", resJson);

            // Without list_info the response reports only has_more_rows. With it, the caller's
            // list_info is echoed back, updated with the paging results.
            if (list_info == null) {
                JSONObject l_info = new JSONObject();
                l_info.put("has_more_rows", has_more_rows);
                resultObj.put("list_info", l_info);
            } else {
                resultObj.put("list_info", list_info);
                list_info.put("has_more_rows", has_more_rows);
                list_info.put("get_total_count", false);

                // Each check below overrides the ones before it. The value starts at row_count. On
                // the last page it shrinks to what remains after tempStartIndex, and then to the
                // total minus the original start plus one when the total falls short of the page
                // end. It widens to the full total when there is no further page yet the total
                // passes the page end. It is 0 when no table was read, and with the today shortcut
                // it is the number of entries returned.
                currRowCount = row_count;

                if (tempStartIndex != null && (tempStartIndex + row_count) > totalRowCount) {
                    currRowCount = totalRowCount - tempStartIndex; // Meaning we are on the last page
                }

                if (totalRowCount < (search_criteria_idx + row_count)) {
                    currRowCount = totalRowCount - search_criteria_idx + 1;
                }

                if (!has_more_rows && totalRowCount > (search_criteria_idx + row_count)) {
                    currRowCount = totalRowCount;
                }
                if (tempStartIndex == null) {
                    currRowCount = 0;
                }
                if (isTodayFilter && !isCountCall) {
                    currRowCount = resJson.length();
                }
                list_info.put("row_count", currRowCount);
                list_info.put("sort_order", sort_order ? "asc" : "desc");
                list_info.put("total_count", totalRowCount);
            }
        } else {
            resultObj.put("userAuditLog", "No tables to fetch data.");
        }
        return resultObj;
    }

    /**
     * Maps a 1-based month (1 to 12) to the uppercase English three-letter abbreviation used in
     * table names; any other value throws ArrayIndexOutOfBoundsException.
     */
    private static String getMonthAbbreviation(int month) {
        String[] monthAbbreviations = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
        return monthAbbreviations[month - 1];
    }

    /**
     * Counts the rows of one month table that match the criteria, given as a single object or as
     * an array whose entries are ANDed. In an MDH setup outside the ESM directory, the count is
     * limited to the current helpdesk, the same limit getUserAuditRows applies, so counts and
     * fetched rows agree.
     */
    private Long getRowCount(String tableName, Object searchCriteria) throws Exception {
        SelectQueryImpl countQuery = new SelectQueryImpl(new Table(tableName));
        countQuery.addSelectColumn(Column.getColumn(tableName, "ID").count());

        Criteria crit = null;
        if (searchCriteria instanceof JSONObject) {
            crit = getCriteriaFromInput(tableName, (JSONObject) searchCriteria);
        }
        if (searchCriteria instanceof JSONArray) {
            crit = getCriteriaFromInput(tableName, (JSONArray) searchCriteria);
        }

        if (MDHSettings.getInstance().isMDHSetup() && !MDHThreadLocal.isESMDirectory()) {
            Criteria helpdeskCrit = new Criteria(new Column(tableName, "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0);
            crit = crit != null ? crit.and(helpdeskCrit) : helpdeskCrit;
        }

        countQuery.setCriteria(crit);

        return DButilities.getInstance().executeAndGetCountFromDB(countQuery, 1);
    }

    /**
     * Returns one audit entry by ID with its full name. The advanced log table is joined on
     * LOG_ID, and when a companion row exists its ADDITIONAL_INFO replaces the trimmed NAME. An
     * unknown ID, or any error, gives an empty object.
     */
    public JSONObject getuserAuditRow(String tableName, long id) {
        JSONObject userAuditRow = new JSONObject();
        try {
            SelectQueryImpl sq = new SelectQueryImpl(new Table(tableName));
            sq.addJoin(new Join(tableName, getAdvLogTableName(tableName), new String[]{"ID"}, new String[]{"LOG_ID"}, 1));
            sq.addSelectColumn(Column.getColumn(tableName, "*"));
            sq.addSelectColumn(Column.getColumn(getAdvLogTableName(tableName), "*"));      
            
            Criteria crit = new Criteria(new Column(tableName, "ID"), id, 0);            
            sq.setCriteria(crit);
            DataObject dObj = DataAccessUtil.getInstance().get(sq);
            if (!dObj.isEmpty()) {
                Row row = dObj.getRow(tableName);
                Map helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
                SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                Map<String, Object> moduleEntityProps = getAuditCustomEntityProps("module");
                Map<String, Object> subModuleEntityProps = getAuditCustomEntityProps("sub_modules");
                userAuditRow = getDataFromRow(row, moduleEntityProps, subModuleEntityProps, helpdeskDetails, bnd, ServiceDeskUtil.getInstance().getUserId());
                
                Row advLogRow = dObj.getRow(getAdvLogTableName(tableName));
                if (advLogRow != null) {
                    userAuditRow.put("name", advLogRow.get("ADDITIONAL_INFO"));
                }              
            }
        } catch (Exception e) {
            e.printStackTrace();            
        }
        return userAuditRow;
    }

    /**
     * Fetches up to nowOfRows rows, starting at start_index, from one month table and appends them
     * to resObj after whatever earlier tables added. start_index is already relative to this
     * table. ID and ACCESS_TIME are always selected, and fields_required adds further columns.
     */
    private void getUserAuditRows(String tableName, int start_index, int nowOfRows, JSONArray resObj, Long techId, boolean sort_order, String sort_field, Object search_fields, JSONObject list_info) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(new Table(tableName));

        ServiceDeskUtil.getInstance();
        JSONArray fields_required = list_info != null ? list_info.optJSONArray("fields_required") : null;

        sq.addSelectColumn(Column.getColumn(tableName, "ID"));
        sq.addSelectColumn(Column.getColumn(tableName, "ACCESS_TIME"));

        int len =0;
        if(fields_required != null){
           len = fields_required.length();
        }
        for (int i = 0; i < len; i++) {
            // Names are uppercased first and the mapping compares ignoring case, so "info" and
            // "INFO" both become NAME, and performed_from becomes USER_AGENT. "time" is skipped
            // because ACCESS_TIME is already selected; any other name is used as a column name as
            // it stands.
            String fieldName = fields_required.getString(i).toUpperCase();
            if ("performed_from".equalsIgnoreCase(fieldName)) {
                fieldName = "USER_AGENT";
            } else if ("info".equalsIgnoreCase(fieldName)) {
                fieldName = "NAME";
            } else if ("helpdesk".equalsIgnoreCase(fieldName)) {
                fieldName = "HELPDESKID";
            } else if ("username".equalsIgnoreCase(fieldName)) {
                fieldName = "USERID";
            } else if ("status".equalsIgnoreCase(fieldName)) {
                fieldName = "STATUS_CODE";
            }
            if (!"time".equalsIgnoreCase(fieldName) && !fieldName.isEmpty()) {
                sq.addSelectColumn(Column.getColumn(tableName, fieldName));
            }
        }

        // Search Filters
        Criteria crit = null;
        // Uses the same criteria and helpdesk limit as getRowCount, so the offsets worked out from
        // counts line up with the rows fetched here.
        if (search_fields != null) {
            if (search_fields instanceof JSONObject) {
                crit = getCriteriaFromInput(tableName, (JSONObject) search_fields);
            } else {
                crit = getCriteriaFromInput(tableName, (JSONArray) search_fields);
            }
        }

        if (MDHSettings.getInstance().isMDHSetup() && !MDHThreadLocal.isESMDirectory()) {
            Criteria helpdeskCrit = new Criteria(new Column(tableName, "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0);
            crit = crit != null ? crit.and(helpdeskCrit) : helpdeskCrit;
        }

        if (crit != null) {
            sq.setCriteria(crit);
        }

        Map<String, String> sortFieldMap = new HashMap<>();
        sortFieldMap.put("table_name", "ID");
        sortFieldMap.put("module.display_value", "MODULE");
        sortFieldMap.put("helpdesk.display_value", "HELPDESKID");
        sortFieldMap.put("sub_module.display_value", "SUB_MODULE");
        sortFieldMap.put("status", "STATUS_CODE");
        sortFieldMap.put("user_type", "USER_TYPE");
        sortFieldMap.put("action", "ACTION");
        sortFieldMap.put("name", "NAME");
        sortFieldMap.put("module_id", "MODULE_ID");
        sortFieldMap.put("submodule_id", "SUBMODULE_ID");
        sortFieldMap.put("client_type", "CLIENT_TYPE");
        sortFieldMap.put("ip_address", "IP_ADDRESS");
        // sort_field arrives uppercased and is lowercased for this lookup. Fields outside the map,
        // including time.display_value, sort by ACCESS_TIME.
        sort_field = sortFieldMap.getOrDefault(sort_field.toLowerCase(), "ACCESS_TIME");

        SortColumn sortCol = new SortColumn(tableName, sort_field, sort_order);
        sq.addSortColumn(sortCol);

        Range range = new Range(start_index, nowOfRows);
        sq.setRange(range);
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        // The module and sub-module property files and the helpdesk names are loaded once per
        // table, not per row, and shared by every getDataFromRow call in the loop.
        if (!dObj.isEmpty()) {
            Map helpdeskDetails = MDHSettings.getInstance().getHelpdeskDetails();
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            Map<String, Object> moduleEntityProps = getAuditCustomEntityProps("module");
            Map<String, Object> subModuleEntityProps = getAuditCustomEntityProps("sub_modules");
            Iterator iterator = dObj.getRows(tableName);
            SDDataManager.getInstance().isDemoBuild();
            while (iterator.hasNext()) {
                JSONObject currentRow = new JSONObject();
                Row row = (Row) iterator.next();
                currentRow = getDataFromRow(row, moduleEntityProps, subModuleEntityProps, helpdeskDetails, bnd, techId);
                resObj.put(currentRow);
            }
        }
    }

    /**
     * Maps a condition word to the numeric operator that Criteria takes. "equal" and "contains"
     * must match exactly, while "eq", "between" and "in" are matched ignoring case. Any other word
     * gives -1.
     */
    private int getCondition(String condition) {
        int res = -1;
        if ("equal".equals(condition) || "eq".equalsIgnoreCase(condition)) {
            res = 0;
        } else if ("contains".equals(condition)) {
            res = 12;
        } else if ("between".equalsIgnoreCase(condition)) {
            res = 14;
        } else if ("in".equalsIgnoreCase(condition)) {
            res = 8;
        }
        return res;
    }

    /**
     * Lists the USERAUDITLOG_<MON>_<YEAR> tables from the month of startTimestamp to the month of
     * endTimestamp, oldest first, keeping only tables that exist. After each step the day is set
     * to 1, so a start on the 31st cannot skip a shorter month. Example: a range from mid-March to
     * early May checks March, then April 1 and May 1, and stops at June 1.
     */
    private static List<String> getAllTableNames(long startTimestamp, long endTimestamp) throws MetaDataException {
        List<String> tableNames = new ArrayList<>();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTimestamp);

        while (calendar.getTimeInMillis() <= endTimestamp) {
            String tableName = "USERAUDITLOG_" + getMonthAbbreviation(calendar.get(Calendar.MONTH) + 1) + "_" + calendar.get(Calendar.YEAR);
            TableDefinition refTableDef = MetaDataUtil.getTableDefinitionByName(tableName);
            if (refTableDef != null) {
                tableNames.add(tableName);
            }

            calendar.add(Calendar.MONTH, 1);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        }

        return tableNames;
    }

    /**
     * Counts calendar days in the system time zone with both ends included, so two times on the
     * same day give 1. Returns -1 when either bound is null, which never exceeds the range limit.
     */
    public long getDaysGap(Long fromDate, Long toDate) {
        if (fromDate != null && toDate != null) {
            ZoneId zone = ZoneId.systemDefault();
            LocalDate fromLocalDate = new Date(fromDate).toInstant().atZone(zone).toLocalDate();
            LocalDate toLocalDate = new Date(toDate).toInstant().atZone(zone).toLocalDate();

            return ChronoUnit.DAYS.between(fromLocalDate, toLocalDate) + 1;
        }
        return -1;
    }

    /**
     * Creates one month's audit table with its columns and a foreign key from USERID to SDUser. It
     * adds an index on ACCESS_TIME and a composite index on HELPDESKID and ACCESS_TIME, which
     * matches the helpdesk-limited, time-sorted queries above. It then creates the advanced log
     * companion. Errors while building the table are printed and rethrown.
     */
    public void createUserAuditDynamicTable(String tableName) throws Exception {

        try {
            DynamicMetaDataUtil.createDynamicTable(tableName, null, "ID", false, "Asset");
            DynamicMetaDataUtil.addDynamicColumn(tableName, "USERID", "BIGINT", 10, null, true);
            DynamicMetaDataUtil.addDynamicColumn(tableName, "USER_TYPE", "CHAR", 200, null, true);
            DynamicMetaDataUtil.addDynamicColumn(tableName, "IP_ADDRESS", "CHAR", 100, null, true);
            DynamicMetaDataUtil.addDynamicColumn(tableName, "ACCESS_TIME", "BIGINT", 100, null, true);
            DynamicMetaDataUtil.addDynamicColumn(tableName, "CLIENT_TYPE", "CHAR", 100, null, true);
            DynamicMetaDataUtil.addDynamicColumn(tableName, "MODULE", "CHAR", 100, null, true);
            DynamicMetaDataUtil.addDynamicColumn(tableName, "NAME", "CHAR", 500, null, true);
            DynamicMetaDataUtil.addDynamicColumn(tableName, "SUB_MODULE", "CHAR", 100, null, true);
            DynamicMetaDataUtil.addDynamicColumn(tableName, "MODULE_ID", "BIGINT", 100, null, true);
            DynamicMetaDataUtil.addDynamicColumn(tableName, "SUBMODULE_ID", "BIGINT", 100, null, true);
            DynamicMetaDataUtil.addDynamicColumn(tableName, "ACTION", "CHAR", 100, null, true);
            DynamicMetaDataUtil.addDynamicColumn(tableName, "LINK", "CHAR", 100, null, true);
            DynamicMetaDataUtil.addDynamicColumn(tableName, "HELPDESKID", "BIGINT", 10, null, true);
            DynamicMetaDataUtil.addDynamicColumn(tableName, "ISADMINENTITY", "BOOLEAN", 10, null, true);
            DynamicMetaDataUtil.addDynamicColumn(tableName, "USER_AGENT", "CHAR", 200, null, true);
            DynamicMetaDataUtil.addDynamicColumn(tableName, "HISTORY_ID", "BIGINT", 10, null, true);
            DynamicMetaDataUtil.addDynamicColumn(tableName, "STATUS_CODE", "BIGINT", 100, null, true);

            DynamicMetaDataUtil.addForeignKey(tableName, "SDUser", "USERID", "USERID", 1);

            DynamicMetaDataUtil.addIndexColumn(tableName, "ACCESS_TIME");
            DynamicMetaDataUtil.addCompositeIndex(tableName,Arrays.asList(new String[]{"HELPDESKID","ACCESS_TIME"}) ,tableName+"_HelpdeskAccessTime");
            
            // Advance log Table
            createUserAuditAdvanceLogTable(tableName);
            
            // On MS SQL Server, full-text indexes are added on NAME and USER_AGENT, both keyed on
            // the table's "_pk" index. The shared USERAUDIT catalog is created on every run, and
            // its failure is only logged, since the catalog may already exist. A failure anywhere
            // in this block is logged and does not fail the table creation.
            try {
                String databaseServerType = ConnectionUtil.getActiveDBServer();
                if ("mssql".equalsIgnoreCase(databaseServerType)) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("CREATE FULLTEXT CATALOG ").append("USERAUDIT").append(" AS DEFAULT;");
                    try {
                        SDQueryExecutor.execUpdate(stringBuilder.toString());
                    } catch (Exception ex) {
                        USER_ACCESS_AUDIT_LOGGER.log(Level.INFO, "Full text catalog USERAUDIT not created, it may already exist", ex);
                    }

                    StringBuilder queryBuilder = new StringBuilder();
                    queryBuilder.append("CREATE FULLTEXT INDEX ON ").append(tableName).append(" (NAME) KEY INDEX ").append(tableName + "_pk").append(" ON ").append(("USERAUDIT"));
                    SDQueryExecutor.execUpdate(queryBuilder.toString(), -1);

                    StringBuilder queryBuilder1 = new StringBuilder();
                    queryBuilder1.append("CREATE FULLTEXT INDEX ON ").append(tableName).append(" (USER_AGENT) KEY INDEX ").append(tableName + "_pk").append(" ON ").append(("USERAUDIT"));
                    SDQueryExecutor.execUpdate(queryBuilder1.toString(), -1);

                    SDQueryExecutor.execUpdate("ALTER FULLTEXT INDEX ON " + tableName + " START FULL POPULATION;");
                }
            } catch (Exception e) {
                USER_ACCESS_AUDIT_LOGGER.log(Level.INFO, "Exception while creating full text index for user audit log table - " + tableName, e);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns the current month's table name, USERAUDITLOG_<MON>_<YEAR>, and creates the table and
     * its advanced log companion when either is missing. The month comes from LocalDate.now and
     * the year from Year.now, both in the system time zone.
     */
    public String getUserAuditTableName() throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("USERAUDITLOG_");
        LocalDate currentDate = LocalDate.now();

        Year currentYear = Year.now();
        String abbreviatedMonth = currentDate.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
        sb.append(abbreviatedMonth.toUpperCase()).append("_");
        sb.append(currentYear);

        String tableName = sb.toString();

        String advancedLogTableName = getAdvLogTableName(tableName);
        // The checks and the creation share one lock, so two requests never create the same table.
        synchronized (UserAuditUtil.class) {
            if (MetaDataUtil.getTableDefinitionByName(tableName) == null) {
                createUserAuditDynamicTable(tableName);
            }
            // The companion table is checked on its own, so a month table that exists without one
            // still gets it. createUserAuditDynamicTable also creates the companion for new
            // tables.
            if (!isTableExists(advancedLogTableName)) {
                createUserAuditAdvanceLogTable(tableName);
            }
        }
        
        return tableName;
    }

    /**
     * Builds the ACCESS_TIME range for a display_time filter. A wrapped value such as "$(today)"
     * is stripped to "today" and resolved by DateTime for the user. A value without the "$("
     * wrapper, or "custom_range", gives null, meaning no time limit. A "values" array supplies the
     * bounds directly, using the same operator code getCondition returns for "between".
     */
    private Criteria getTimeCritetria(JSONObject searech_criteria, String value, String tableName, Long userId) throws Exception {
        Criteria timeCri = null;
        if (!searech_criteria.has("values")) {
            if (value.startsWith("$(")) {
                value = value.substring(value.indexOf("$(") + 2, value.length() - 1);
            } else {
                value = null;
            }
            if (value != null && !value.equals("custom_range")) {
                Hashtable daterange = DateTime.determine_From_To_Times(value, userId);
                long fromdate = (long) daterange.get("date1");
                long todate = (long) daterange.get("date2");

                timeCri = new Criteria(new Column(tableName, "ACCESS_TIME"), new Long[]{fromdate, todate}, 14);
            }
        } else {
            JSONArray valuesInp = (JSONArray) searech_criteria.get("values");
            int valuesInpLength = valuesInp.length();
            Long newValues[] = new Long[valuesInpLength];
            for (int i = 0; i < valuesInpLength; i++) {
                newValues[i] = (Long) valuesInp.getLong(i);
            }
            timeCri = new Criteria(new Column(tableName, "ACCESS_TIME"), newValues, 14);
        }

        return timeCri;
    }

    /**
     * Turns one criteria object (field, condition, value or values, optional children) into a
     * Criteria on the audit table. A "values" array forces the "in" condition. username and
     * helpdesk searches are resolved by name through createCriteriaForTable, and display_time
     * through getTimeCritetria.
     */
    private Criteria getCriteriaFromInput(String tableName, JSONObject searech_criteria) throws Exception {
        Criteria criteria = null;
        String field = searech_criteria.getString("field");
        String value = null;
        JSONArray valuesArray = new JSONArray();
        String condition = searech_criteria.getString("condition");

        // Check if "value" is present in searech_criteria
        if (searech_criteria.has("value")) {
            value = searech_criteria.getString("value");
        } else if (searech_criteria.has("values")) {
            valuesArray = searech_criteria.optJSONArray("values");
            condition = "in";
        }
        
        // Maps API field names to columns: "module.display_value" and "module.id" both end up as
        // MODULE, and "time.display_value" as ACCESS_TIME. Unmapped fields are uppercased and used
        // as column names.
        if ("module.display_value".equalsIgnoreCase(field)) {
            field = "module";
        }
        else if ("sub_module.display_value".equalsIgnoreCase(field)) {
            field = "sub_module";
        }
        else if ("time.display_value".equalsIgnoreCase(field)) {
            field = "ACCESS_TIME";
        }
        else if ("helpdesk.display_value".equalsIgnoreCase(field)) {
            field = "helpdeskid";
        }
        else if ("status".equalsIgnoreCase(field)) {
            field = "STATUS_CODE";
        }
        else if ("username.id".equalsIgnoreCase(field)) {
            field = "USERID";
        }
        else if ("module.id".equalsIgnoreCase(field)) {
            field = "MODULE";
        }
        else if ("sub_module.id".equalsIgnoreCase(field)) {
            field = "SUB_MODULE";
        }

        Long userId = ServiceDeskUtil.getInstance().getUserId();

        if ("username".equalsIgnoreCase(field)) {
            criteria = createCriteriaForTable("AaaUser", "FIRST_NAME", value, valuesArray, condition, tableName);
        } else if ("helpdeskid".equalsIgnoreCase(field)) {
            criteria = createCriteriaForTable("helpdeskdetails", "DISPLAYNAME", value, valuesArray, condition, tableName);
        } else if ("display_time".equalsIgnoreCase(field)) {
            Criteria timeCri = getTimeCritetria(searech_criteria, value, tableName, userId);
            if (criteria == null) {
                criteria = timeCri;
            } else {
                criteria.and(timeCri);
            }
        } else if ("module_id".equalsIgnoreCase(field) || "submodule_id".equalsIgnoreCase(field)) {
            // module_id and submodule_id always use equality with the single value, whatever the
            // condition says.
            criteria = new Criteria(new Column(tableName, field.toUpperCase()), value, 0);
        } else if ("in".equals(condition)) {
            criteria = new Criteria(new Column(tableName, field.toUpperCase()), valuesArray.toList().toArray(), 8);
        } else {
            criteria = new Criteria(new Column(tableName, field.toUpperCase()), value, getCondition(condition));
        }

        // Children are parsed recursively and ANDed onto the parent, so a criteria tree becomes
        // one conjunction; siblings are never ORed.
        if (searech_criteria.has("children")) {
            JSONArray childrenArray = searech_criteria.getJSONArray("children");
            for (int j = 0; j < childrenArray.length(); j++) {
                JSONObject currChildJson = childrenArray.getJSONObject(j);
                Criteria childcrit = getCriteriaFromInput(tableName, currChildJson);
                if (criteria == null) {
                    criteria = childcrit;
                } else {
                    criteria = criteria.and(childcrit);
                }
            }
        }
        return criteria;
    }

    /**
     * ANDs the criteria of every object in the array. Entries that produce null are skipped, and
     * an empty array gives null, meaning no filter.
     */
    private Criteria getCriteriaFromInput(String tableName, JSONArray searech_criteria) throws Exception {
        Criteria criteria = null;
        for (int i = 0; i < searech_criteria.length(); i++) {
            JSONObject searchObj = searech_criteria.getJSONObject(i);
            Criteria cri = getCriteriaFromInput(tableName, searchObj);
            if (cri != null) {
                if (criteria == null) {
                    criteria = cri;
                } else {
                    criteria = criteria.and(cri);
                }
            }
        }
        return criteria;
    }

    /**
     * Resolves a name search into IDs on the audit table. AaaUser rows are matched on FIRST_NAME,
     * or helpdeskdetails rows on DISPLAYNAME. Each match becomes an equality on USERID or
     * HELPDESKID of the audit table, and the equalities are ORed. Example: three matching users
     * give USERID = a OR USERID = b OR USERID = c.
     */
    private Criteria createCriteriaForTable(String tableName, String columnName, String value, JSONArray valuesArray, String condition, String auditTableName) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, "*"));
        Criteria crit = null;
        if ("in".equals(condition)) {
            crit = new Criteria(new Column(tableName, columnName), valuesArray, 8);
        } else {
            crit = new Criteria(new Column(tableName, columnName), (Object) value, getCondition(condition));
        }
        if (crit != null) {
            sql.setCriteria(crit);
        }
        // The lookup runs with all AI agents included, and the previous thread-local setting is
        // restored in finally even when the query throws.
        Boolean oldAIAgentInfo = MDHThreadLocal.isAllAIAgentsEnabled();
        DataObject dObj = null;
        try {
            MDHThreadLocal.fetchAllAIAgents(Boolean.TRUE);
            dObj = DataAccessUtil.getInstance().get(sql);
        } finally {
            MDHThreadLocal.fetchAllAIAgents(oldAIAgentInfo);
        }
        Criteria userCri = null;
        String tableColumnName = "AaaUser".equalsIgnoreCase(tableName) ? "USER_ID" : "ID";
        String currUserCriColumn = "AaaUser".equalsIgnoreCase(tableName) ? "USERID" : "HELPDESKID";

        if (dObj != null && !dObj.isEmpty()) {

            Iterator iterator = dObj.getRows(tableName);
            while (iterator.hasNext()) {
                Row currRow = (Row) iterator.next();
                Long id = (Long) currRow.getLong(tableColumnName);
                Criteria curUserCri = new Criteria(new Column(auditTableName, currUserCriColumn), id, 0);

                if (userCri == null) {
                    userCri = curUserCri;
                } else {
                    userCri = userCri.or(curUserCri);
                }
            }

        } else {
            // With no match the result compares USERID with -1, for helpdesk searches as well.
            userCri = new Criteria(new Column(auditTableName, "USERID"), -1, 0);
        }
        return userCri;
    }

    /**
     * Loads entity.properties, or sub_entity.properties for "sub_modules", from conf/user-audit
     * under the root directory; the values are bundle keys for module display names. Any failure,
     * including a missing file, returns an empty map, and display names then fall back to the
     * lowercase module name.
     */
    public Map getAuditCustomEntityProps(String action) throws Exception {

        String fileName = "entity.properties";
        if ("sub_modules".equals(action)) {
            fileName = "sub_entity.properties";
        }

        String filePath = SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "user-audit" + File.separator + fileName;
        try (FileInputStream fipStream = new FileInputStream(filePath)) {
            Properties auditEntityProps = new Properties();
            auditEntityProps.load(fipStream);
            return auditEntityProps;
        } catch (Exception ex) {
            USER_ACCESS_AUDIT_LOGGER.log(Level.SEVERE, "Exception when trying to close file input stream when getting custom entity map", ex);
            return new HashMap<>();
        }
    }

    /**
     * Finds the criteria object whose field is display_time: the object itself, or the first such
     * entry of an array. When there is none it returns an empty object, whose optString calls give
     * "", so callers see no time filter.
     */
    private JSONObject getDisplayTimeFieldJSON(Object searchCriteria) {
        JSONObject displayTimeObj = new JSONObject();
        if (searchCriteria instanceof JSONObject) {
            JSONObject obj = (JSONObject) searchCriteria;
            String field = obj.optString("field");
            if ("display_time".equals(field)) {
                return obj;
            }
        } else if (searchCriteria instanceof JSONArray) {
            JSONArray searchArray = (JSONArray) searchCriteria;
            int len = searchArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = searchArray.optJSONObject(i);
                String field = obj.optString("field");
                if ("display_time".equals(field)) {
                    return obj;
                }
            }
        }
        return displayTimeObj;
    }

    /**
     * Resolves the display_time filter into epoch bounds stored under date1 and date2. "is" takes
     * a named range such as "$(today)", unwrapped and resolved by DateTime for the current user.
     * "between" takes two values. Any other condition leaves the table empty.
     */
    private Hashtable determine_From_To_Times(Object searchCriteria) throws Exception {
        Hashtable htab = new Hashtable();
        JSONObject searchObj = getDisplayTimeFieldJSON(searchCriteria);
        String fieldVal = searchObj.optString("value");
        String condition = searchObj.optString("condition");
        Long fromdate = null;
        Long todate = null;
        if ("is".equals(condition)) {
            if (!"".equals(fieldVal)) {
                if (fieldVal.startsWith("$(")) {
                    fieldVal = fieldVal.substring(fieldVal.indexOf("$(") + 2, fieldVal.length() - 1);
                }
                Hashtable daterange = DateTime.determine_From_To_Times(fieldVal, ServiceDeskUtil.getInstance().getUserId());
                fromdate = (Long) daterange.get("date1");
                todate = (Long) daterange.get("date2");
            }
        }
        else if("between".equals(condition)) {
            JSONArray values = searchObj.optJSONArray("values");
            int length = values.length();
            // Any other number of values leaves both bounds null, so neither key is stored.
            if(length == 2) {
                fromdate = values.getLong(0);
                todate = values.getLong(1);
            }
        }
        // Hashtable takes no null values: without a time filter the dates are left out
        if (fromdate != null && todate != null) {
            htab.put("date1", fromdate);
            htab.put("date2", todate);
        }

        return htab;
    }

    /**
     * Picks a label for an entity: the first of name, title and subject, then message for
     * broadcast_message only. Returns "" when none is present.
     */
    public String getEntityName(EntityBeanObject entitObj) {
        String name = "";
        if (entitObj.has("name")) {
            return entitObj.get("name").toString();
        }
        if (entitObj.has("title")) {
            return entitObj.get("title").toString();
        }
        if (entitObj.has("subject")) {
            return entitObj.get("subject").toString();
        }
        if ("broadcast_message".equals(entitObj.getEntityOrRelationName()) && entitObj.has("message")) {
            return entitObj.get("message").toString();
        }

        return name;
    }

    /**
     * True only for an "is" condition whose value is exactly "$(today)"; a bare "today" without
     * the wrapper does not count. getUserAuditLogData uses this to skip count queries.
     */
    public boolean isTodayFilterApplied(Object searchCriteria) throws Exception {
        boolean isTodayFilter = false;
        JSONObject searchObj = getDisplayTimeFieldJSON(searchCriteria);
        String fieldVal = searchObj.optString("value");
        String condition = searchObj.optString("condition");        
        if ("is".equals(condition) && !"".equals(fieldVal)) {
            if (fieldVal.startsWith("$(")) {
                fieldVal = fieldVal.substring(fieldVal.indexOf("$(") + 2, fieldVal.length() - 1);
                if(fieldVal.equals("today")) {
                    isTodayFilter = true;
                }
            }           
        }        
        return isTodayFilter;
    }

    /**
     * && binds tighter than ||, so this reads: (not from the web client, or from the doc tool via
     * Apiclient) and not an internal call; or a mobile call; or an external call; or an entity
     * with a UserAuditListener. Any one of the last three allows auditing even for internal calls.
     */
    public boolean isUserAduitAllowed(APIRequest apiRequest) {

        return (!apiRequest.isFromWebClient() || apiRequest.getTransientValue("Apiclient") != null && "doc-tool".equals(apiRequest.getTransientValue("Apiclient"))) && !apiRequest.isInternalCall() || apiRequest.isFromMobileClient() || apiRequest.isExternalCall() || isUserAuditListenerExists(apiRequest.entity);
    }

    /**
     * Scans every listener on the entity for a UserAuditListener. A null entity, a null list or
     * any error gives false.
     */
    public boolean isUserAuditListenerExists(Entity entity) {
        boolean isauditListenerExists = false;
        try {
            if (entity != null) {
                List<EntityListener> listeners = entity.getListeners();
                if (listeners != null) {
                    for (EntityListener listener : listeners) {
                        if (UserAuditListener.class.isInstance(listener)) {
                            isauditListenerExists = true;
                        }
                    }
                }
            }            
        } catch (Exception e) {
            e.printStackTrace();
        }        
        return isauditListenerExists;
    }

    /**
     * Records reads: a request without an entity ID is logged as "list", one with an ID as "get".
     * For nested requests the parent entity is the module and the requested entity the sub-module.
     * Skipped: a user reading their own user record, chat lists and nested asset_asset requests.
     * Errors are printed and never thrown.
     */
    public void logUserAuditforGetCall(APIRequest apiRequest) {

        try {
            if (isUserAduitAllowed(apiRequest) && !apiRequest.isInternalCall()) {
                boolean skiplog = false;
                Long entityId = (Long) apiRequest.entityId;
                JSONObject data = new JSONObject();
                String action = entityId == null ? "list" : "get";
                String entityName = apiRequest.entity.getName();

                if (apiRequest.navigationInfo != null) {
                    data.put("module", apiRequest.navigationInfo.getParentEntity().getName());
                    data.put("module_id", apiRequest.navigationInfo.getParentId());
                    data.put("sub_module", entityName);
                    if ("get".equals(action)) {
                        data.put("sub_module_id", entityId);
                    }
                } else {
                    data.put("module", entityName);
                    if ("get".equals(action)) {
                        data.put("module_id", entityId);
                    }
                }
                data.put("action", action);
                if ("user".equals(entityName) && "get".equals(action) && ServiceDeskUtil.getInstance().getUserId().equals(entityId)) {
                    skiplog = true;
                }
                if ("chat".equals(entityName) && "list".equals(action)) {
                    skiplog = true;
                }
                if (apiRequest.navigationInfo != null && "asset_asset".equalsIgnoreCase(entityName)) {
                    skiplog = true;
                }
                if (!skiplog) {
                    addUserAuditLogs(data, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorts ascending by the string value under key, ignoring case.
     */
    public JSONArray sortJsonArray(JSONArray jsonArr, String key) {
        return sortJsonArray(jsonArr, key, "asc");
    }

    /**
     * Returns a new array; any order other than "asc" in any case sorts descending. Every element
     * must be an object whose key holds a string, otherwise the comparator throws.
     */
    public JSONArray sortJsonArray(JSONArray jsonArr, String key, String order) {
        JSONArray sortedJsonArray = new JSONArray();
        List<JSONObject> jsonValues = new ArrayList<>();
        for (int i = 0; i < jsonArr.length(); i++) {
            jsonValues.add(jsonArr.getJSONObject(i));
        }
        Collections.sort(jsonValues, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                String valA = new String();
                String valB = new String();

                valA = (String) a.get(key);
                valB = (String) b.get(key);

                return "asc".equalsIgnoreCase(order) ? valA.toLowerCase().compareTo(valB.toLowerCase()) : valB.toLowerCase().compareTo(valA.toLowerCase());
            }
        });
        for (int i = 0; i < jsonArr.length(); i++) {
            sortedJsonArray.put((JSONObject) jsonValues.get(i));
        }
        return sortedJsonArray;
    }

    /**
     * Reduces a raw User-Agent header to "browser-OS", using "Unknown Browser" or "Unknown OS" for
     * parts the parser cannot name; null gives "Unknown Browser-Unknown OS". If parsing throws,
     * the raw string is returned unchanged.
     */
    public String getUserAgent(String userAgentData) throws Exception {
        try {
            if (userAgentData != null) {
                UserAgentReader userAgentParser = new UserAgentReader(userAgentData);
                // Parsing the user agent
                String separator = "-";
                userAgentData = (userAgentParser.getBrowserName() == null ? "Unknown Browser" : userAgentParser.getBrowserName()) + separator + (userAgentParser.getBrowserOperatingSystem() == null ? "Unknown OS" : userAgentParser.getBrowserOperatingSystem());
            } else {
                userAgentData = "Unknown Browser-Unknown OS";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userAgentData;
    }

    /**
     * Inverts ENTITY_NAME_MAP into MODULES_MAP; an alias listed under two keys would keep
     * whichever key the HashMap iteration visits last.
     */
    private static void initializeModuleMap() {
        for (Map.Entry<String, List<String>> entry : ENTITY_NAME_MAP.entrySet()) {
            String key = entry.getKey();
            for (String value : entry.getValue()) {
                MODULES_MAP.put(value, key);
            }
        }
    }

    /**
     * Logs convenience operations that are neither GET nor internal, under the operation's name.
     * It logs once for a single entity ID, or once per ID of a bulk request, reusing the same JSON
     * object with module_id overwritten for each ID. Nothing is logged when there are no IDs.
     */
    public void addUserAuditLogEntryForAPIConvenienceOperation(APIRequest apiRequest) {        
        try {
            String convenienceOperationName = apiRequest.convenienceOperationName;
            if(!apiRequest.isInternalCall() && !apiRequest.operation.equals(EntityOperation.GET)) {
                JSONObject userAuditObject = new JSONObject();
                userAuditObject.put("action", convenienceOperationName);            
                userAuditObject.put("module", apiRequest.entity.getName());
                Long entityId = (Long) apiRequest.entityId;          
                if(entityId != null) {
                    userAuditObject.put("module_id", entityId);
                    UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);
                }
                else {
                    Long []entityIds=apiRequest.inputData.getEntityIDs();
                
                    if(entityIds != null) {  
                        for(int i=0; i<entityIds.length; i++) {                            
                            userAuditObject.put("module_id", (Long) entityIds[i]);                
                            UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }        
    }        

    /**
     * Name of the companion table that keeps names too long for the NAME column.
     */
    public String getAdvLogTableName(String tableName) {   
        return tableName+"_ADVANCED_LOG";
    }    

    /**
     * True when the metadata layer knows the table; a lookup error counts as absent.
     */
    public boolean isTableExists(String tableName){
        boolean isTableExists = false;
        try{
            TableDefinition refTableDef = MetaDataUtil.getTableDefinitionByName(tableName);
            if (refTableDef != null) {
                isTableExists = true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return isTableExists;
    }

    /**
     * Creates the companion of a month table: LOG_ID references the month table's ID, and
     * ADDITIONAL_INFO holds the full name. Errors are printed and swallowed, so the caller cannot
     * tell whether the table was made; addUserAuditLogs checks isTableExists before writing to it.
     */
    public void createUserAuditAdvanceLogTable(String tableName) {
        try {    
            String advancedLogTableName = getAdvLogTableName(tableName);
            DynamicMetaDataUtil.createDynamicTable(advancedLogTableName, null, "ID", false, "Asset");
            DynamicMetaDataUtil.addDynamicColumn(advancedLogTableName, "LOG_ID", "BIGINT", 10, null, true);
            DynamicMetaDataUtil.addDynamicColumn(advancedLogTableName, "ADDITIONAL_INFO", "CHAR", -1, null, true);
            DynamicMetaDataUtil.addForeignKey(advancedLogTableName, tableName, "LOG_ID", "ID", 1);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Turns one audit row into the API's JSON shape, leaving out columns that are null. A module's
     * display name comes from CustomModuleUtil when the name contains "cm_", from common.asset for
     * asset entities, from the bundle key in the properties map when listed, and otherwise from
     * the lowercase module name. Sub-modules follow the same rule without the asset case.
     */
    private JSONObject getDataFromRow(Row row, Map moduleEntityProps, Map subModuleEntityProps, Map helpdeskDetails, SDResourceBundle bnd, Long techId) throws Exception {
        JSONObject currentRow = new JSONObject();

        if (row != null) {
            Long userId = (Long) row.getLong("USERID");
            String module = (String) row.getString("MODULE");
            Long helpdeskID = (Long) row.getLong("HELPDESKID");
            // Sub-module names are lowercased before the property lookup, while module names are
            // looked up as stored.
            String subModule = row.getString("SUB_MODULE") != null ? ((String) row.getString("SUB_MODULE")).toLowerCase() : null;
            Long access_time = (Long) row.getLong("ACCESS_TIME");

            // id
            currentRow.put("id", (Long) row.getLong("ID"));

            // username
            if (userId != null) {
                String userName = ServiceDeskUtil.getInstance().getUserName(userId);
                currentRow.put("username", userName);
            }
            JSONObject module_obj = new JSONObject();
            if (module != null) {
                module_obj.put("entity_name", module);

                String I18NKeyModuleName = "-";
                if (moduleEntityProps.containsKey(module)) {
                    I18NKeyModuleName = moduleEntityProps.get(module).toString();
                } 

                if (module.contains("cm_")) {
                    CustomModuleUtil.setModuleNamesInModuleObj(helpdeskID, module_obj);
                } else if (AssetModuleAPIUtil.getInstance().isAssetModuleEntity(module)) {
                    module_obj.put("display_value", bnd.getString("common.asset"));
                } else {
                    module_obj.put("display_value", "-".equalsIgnoreCase(I18NKeyModuleName) ? module.toLowerCase() : bnd.getString(I18NKeyModuleName));
                }
                currentRow.put("module", module_obj);
            }

            // sub module
            JSONObject subModObj = new JSONObject();
            if (subModule != null) {
                subModObj.put("entity_name", subModule);

                String I18NKeySubModuleName = "-";
                if (subModuleEntityProps.containsKey(subModule)) {
                    I18NKeySubModuleName = subModuleEntityProps.get(subModule).toString();
                } 

                if (subModule.contains("cm_")) {
                    CustomModuleUtil.setModuleNamesInModuleObj(helpdeskID, subModObj);
                } else {
                    subModObj.put("display_value", "-".equalsIgnoreCase(I18NKeySubModuleName) ? subModule.toLowerCase() : bnd.getString(I18NKeySubModuleName));
                }
                currentRow.put("sub_module", subModObj);
            }

            // helpdesk
            String portalName = (String) helpdeskDetails.get(helpdeskID);
            JSONObject helpdeskObj = new JSONObject();
            if (helpdeskID != null) {
                helpdeskObj.put("display_value", portalName);
                helpdeskObj.put("value", helpdeskID);
                currentRow.put("helpdesk", helpdeskObj);
            }

            // time
            JSONObject timeObj = new JSONObject();
            if (access_time != null) {
                timeObj.put("value", access_time);
                timeObj.put("display_value", ServiceDeskUtil.getTimeAsString(techId, access_time, "N/A"));
                currentRow.put("time", timeObj);
            }

            Long  userAuditUserID = (Long) row.getLong("USERID");
            if(userAuditUserID != null) {            
                currentRow.put("user_id", userAuditUserID);
            }

            String IP_Address = (String) row.getString("IP_ADDRESS");
            if(IP_Address != null) {   
                currentRow.put("ip_address", IP_Address);
            }

            String clientType = (String) row.getString("CLIENT_TYPE");
            if(clientType != null) {   
                currentRow.put("client_type", clientType);
            }

            Long  moduleId = (Long) row.getLong("MODULE_ID");
            if (moduleId != null) {
                currentRow.put("module_id", moduleId);
            }

            String action = (String) row.getString("ACTION");
            if (action != null) {
                currentRow.put("action", action);
            }

            String name = (String) row.getString("NAME");
            // The name is withheld from the response in the ESM directory.
            if (name != null && !MDHThreadLocal.isESMDirectory() ) {
                currentRow.put("name", name);
            }                 

            Long submoduleId = (Long) row.getLong("SUBMODULE_ID");
            if (submoduleId != null) {
                currentRow.put("submodule_id", submoduleId);
            }

            String userAgent = (String) row.getString("USER_AGENT");
            if (userAgent != null) {
                currentRow.put("performed_from", getUserAgent(userAgent));
            }

            Long statusCode = (Long) row.getLong("STATUS_CODE");
            if (statusCode != null) {
                currentRow.put("status", statusCode);
            }

            String userType= (String) row.getString("USER_TYPE");
            if(userType != null) {
                currentRow.put("user_type", userType);
            }

            // The month table name travels with id; that pair is what getuserAuditRow needs to
            // fetch the full entry.
            currentRow.put("table_name", row.getTableName());
        }
        return currentRow;
    }
    

/**
 * Reads the newest audit-log-error notification. Another notification is allowed when none exists
 * yet, or when the newest is old enough. A query error returns false, which suppresses the
 * notification.
 */
private boolean isAllowedToFailureNotification() {
    boolean isAllowed = false;

    SelectQueryImpl dynamicNotifyQuery = new SelectQueryImpl(new Table("DynamicNotifications"));
    dynamicNotifyQuery.addSelectColumn(Column.getColumn("DynamicNotifications", "DYNAMICNOTIFICATIONID"));
    dynamicNotifyQuery.addSelectColumn(Column.getColumn("DynamicNotifications", "NOTIFY_TIME"));
    dynamicNotifyQuery.addSortColumn(new SortColumn("DynamicNotifications", "NOTIFY_TIME", false));
    dynamicNotifyQuery.setCriteria(new Criteria(new Column("DynamicNotifications", "NOTIFY_TYPE"), "audit-log-error", 0));
    dynamicNotifyQuery.setRange(new Range(0, 1));

    try {

        DataObject dataObject = DataAccessUtil.getInstance().get(dynamicNotifyQuery);

        if (!dataObject.isEmpty()) {
            Row notifyRow = dataObject.getFirstRow("DynamicNotifications");
            Long notifyTime = (Long) notifyRow.get("NOTIFY_TIME");
            Long currentTime = System.currentTimeMillis();
            Long timeDiff = currentTime - notifyTime;

            // At most one failure notification per hour
            if (timeDiff >= 3600000L) {
                isAllowed = true;
            }
        } else {
            isAllowed = true;
        }

    } catch (Exception e) {
        e.printStackTrace();
    }

    return isAllowed;
}

}
