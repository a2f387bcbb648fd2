/*
 * Per-thread store of the multi-helpdesk context. MDHFilter fills it at the start of each request
 * (user id, locale, web or mobile flags, helpdesk id) and clears it with remove() at the end; the
 * security filter adds the org-admin flag and loads the helpdesk; everything downstream reads it.
 * Background code switches the helpdesk with setHelpdeskId or loadHelpdeskDetails and restores
 * the old id itself. All values live in one map per thread, so get() hands back that map (for
 * example IS_ORG_ADMIN_OPERATION_ENABLED), and additional info is a second map of free keys.
 * A negative helpdesk id stands for the ESM directory (the organisation level above the portals).
 */
package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MDHThreadLocal {

    private static final String HELPDESK_ID = "HELPDESK_ID";
    private static final String USER_ID = "USER_ID";
    private static final String LOCALE = "LOCALE";
    private static final String IS_WEB_REQUEST = "IS_WEB_REQUEST";
    private static final String IS_SDP_MOBILE_NATIVE_REQUEST = "IS_SDP_MOBILE_NATIVE_REQUEST";
    private static final String SKIP_USER_VALIDATION = "SKIP_USER_VALIDATION";
    private static final String IS_ORG_ADMIN_OPERATION_ENABLED = "IS_ORG_ADMIN_OPERATION_ENABLED";
    private static final String IS_AI_AGENT_ENABLED = "IS_AI_AGENT_ENABLED";
    private static final String FETCH_ALL_AI_AGENTS = "FETCH_ALL_AI_AGENTS";
    private static final String INTEGRATION_KEY = "INTEGRATION_KEY";
    private static final String CAN_SKIP_ESM_CHECK = "CAN_SKIP_ESM_CHECK";
    private static final String IS_ESM_ACCESS_AUTHORIZED_BY_FILTER = "IS_ESM_ACCESS_AUTHORIZED_BY_FILTER";
    private static final String IS_ONLY_COMMON_DATA_TO_BE_FETCHED = "IS_ONLY_COMMON_DATA_TO_BE_FETCHED";
    private static final String REPORT_SCHEDULED_OR_DASHBOARD = "REPORT_SCHEDULED_OR_DASHBOARD";
    private static final String REPORT_SCHEDULED_OR_DASHBOARD_DATA = "REPORT_SCHEDULED_OR_DASHBOARD_DATA";
    private static final String ADDITIONAL_INFO = "ADDITIONAL_INFO";

    private static final ThreadLocal<Map<String, Object>> CONTEXT = ThreadLocal.withInitial(HashMap::new);

    private MDHThreadLocal() {
    }

    /**
     * The whole context of this thread; callers read flags from it by key, for example
     * IS_ORG_ADMIN_OPERATION_ENABLED.
     */
    public static Map<String, Object> get() {
        return CONTEXT.get();
    }

    /**
     * Drops the whole context of this thread, so nothing survives into the next request served
     * by the same thread.
     */
    public static void remove() {
        CONTEXT.remove();
    }

    public static Long getHelpdesk() {
        return (Long) CONTEXT.get().get(HELPDESK_ID);
    }

    public static void setHelpdeskId(Long helpdeskId) {
        CONTEXT.get().put(HELPDESK_ID, helpdeskId);
    }

    public static void removeHelpdesk() {
        CONTEXT.get().remove(HELPDESK_ID);
    }

    /**
     * Switches the thread to the given helpdesk; a negative id selects the ESM directory of that
     * organisation, as the security filter does for org-admin operations.
     */
    public static void loadHelpdeskDetails(Long helpdeskId) {
        setHelpdeskId(helpdeskId);
    }

    /**
     * True while the thread works on the ESM directory, that is while its helpdesk id is negative.
     */
    public static boolean isESMDirectory() {
        Long helpdeskId = getHelpdesk();
        return helpdeskId != null && helpdeskId < 0;
    }

    public static Long getUserId() {
        return (Long) CONTEXT.get().get(USER_ID);
    }

    public static void setUserId(Long userId) {
        CONTEXT.get().put(USER_ID, userId);
    }

    public static void removeUser() {
        CONTEXT.get().remove(USER_ID);
    }

    /**
     * The locale of the request being served (set by MDHFilter), or null outside a request.
     */
    public static Locale getLocale() {
        return (Locale) CONTEXT.get().get(LOCALE);
    }

    public static void setLocale(Locale locale) {
        CONTEXT.get().put(LOCALE, locale);
    }

    public static boolean isRequestFromWeb() {
        return Boolean.TRUE.equals(CONTEXT.get().get(IS_WEB_REQUEST));
    }

    public static void setWebRequest(Boolean isWebRequest) {
        CONTEXT.get().put(IS_WEB_REQUEST, isWebRequest);
    }

    public static boolean isRequestFromSDPMobileNative() {
        return Boolean.TRUE.equals(CONTEXT.get().get(IS_SDP_MOBILE_NATIVE_REQUEST));
    }

    public static void setSDPMobileNativeRequest(Boolean isMobileNative) {
        CONTEXT.get().put(IS_SDP_MOBILE_NATIVE_REQUEST, isMobileNative);
    }

    /**
     * Never null: FALSE until setUserSkipValidation sets it, so callers can negate it directly and
     * hand the saved value back to setUserSkipValidation.
     */
    public static Boolean skipUserValidation() {
        return Boolean.TRUE.equals(CONTEXT.get().get(SKIP_USER_VALIDATION));
    }

    public static void setUserSkipValidation(Boolean skipUserValidation) {
        CONTEXT.get().put(SKIP_USER_VALIDATION, skipUserValidation);
    }

    public static boolean isOrgAdminOperationEnabled() {
        return Boolean.TRUE.equals(CONTEXT.get().get(IS_ORG_ADMIN_OPERATION_ENABLED));
    }

    public static void setOrgAdminOperation(Boolean isOrgAdminOperation) {
        CONTEXT.get().put(IS_ORG_ADMIN_OPERATION_ENABLED, isOrgAdminOperation);
    }

    public static boolean isAIAgentEnabled() {
        return Boolean.TRUE.equals(CONTEXT.get().get(IS_AI_AGENT_ENABLED));
    }

    public static void setAIAgentEnabled(boolean isAIAgentEnabled) {
        CONTEXT.get().put(IS_AI_AGENT_ENABLED, isAIAgentEnabled);
    }

    /**
     * Never null, so callers can save it and hand it back to fetchAllAIAgents.
     */
    public static Boolean isAllAIAgentsEnabled() {
        return Boolean.TRUE.equals(CONTEXT.get().get(FETCH_ALL_AI_AGENTS));
    }

    public static void fetchAllAIAgents(Boolean fetchAllAIAgents) {
        CONTEXT.get().put(FETCH_ALL_AI_AGENTS, fetchAllAIAgents);
    }

    /**
     * The integration key the request authenticated with, or null for a user's own call.
     */
    public static String getIntegrationKey() {
        return (String) CONTEXT.get().get(INTEGRATION_KEY);
    }

    public static void setIntegrationKey(String integrationKey) {
        CONTEXT.get().put(INTEGRATION_KEY, integrationKey);
    }

    /**
     * Null unless set; TRUE makes the portal scoping of queries skip this thread.
     */
    public static Boolean getCanSkipEsmCheck() {
        return (Boolean) CONTEXT.get().get(CAN_SKIP_ESM_CHECK);
    }

    /**
     * Used by the all-portal persistence (SDPersistenceBeanUtil) around each of its calls.
     */
    public static void setCanSkipEsmCheck(Boolean canSkipEsmCheck) {
        CONTEXT.get().put(CAN_SKIP_ESM_CHECK, canSkipEsmCheck);
    }

    public static boolean isEsmAccessAuthorizedByFilter() {
        return Boolean.TRUE.equals(CONTEXT.get().get(IS_ESM_ACCESS_AUTHORIZED_BY_FILTER));
    }

    public static boolean isOnlyCommonDataToBeFetched() {
        return Boolean.TRUE.equals(CONTEXT.get().get(IS_ONLY_COMMON_DATA_TO_BE_FETCHED));
    }

    /**
     * Non-null while a scheduled report or a dashboard is being built on this thread.
     */
    public static Object getReportScheduledOrDashboard() {
        return CONTEXT.get().get(REPORT_SCHEDULED_OR_DASHBOARD);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getReportScheduledOrDashboardData() {
        return (Map<String, Object>) CONTEXT.get().get(REPORT_SCHEDULED_OR_DASHBOARD_DATA);
    }

    public static void setReportScheduledOrDashboardData(Map<String, Object> data) {
        CONTEXT.get().put(REPORT_SCHEDULED_OR_DASHBOARD_DATA, data);
    }

    public static Object getAdditionalInfo(String key) {
        return getAdditionalInfoMap().get(key);
    }

    public static void setAdditionalInfo(String key, Object value) {
        getAdditionalInfoMap().put(key, value);
    }

    public static void removeAdditionalInfo(String key) {
        getAdditionalInfoMap().remove(key);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> getAdditionalInfoMap() {
        return (Map<String, Object>) CONTEXT.get().computeIfAbsent(ADDITIONAL_INFO, k -> new HashMap<String, Object>());
    }
}
