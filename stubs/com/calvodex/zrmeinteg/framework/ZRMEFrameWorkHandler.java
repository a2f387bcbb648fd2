/*
 * Stand-in for the analytics integration framework's product-handler base class. The framework itself (the
 * analytics server and its synchronisation engine) is not part of this build; this class declares the contract the
 * product's plug-in (ZRSDPFrameWorkImpl) fulfils and hands the framework's stand-ins the plug-in instance.
 */
package com.calvodex.zrmeinteg.framework;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;

import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.TransactionManager;

import org.json.JSONObject;

public abstract class ZRMEFrameWorkHandler {

    private static final String PRODUCT_HANDLER = "com.calvodex.zrmeinteg.framework.ZRSDPFrameWorkImpl";

    private static ZRMEFrameWorkHandler handler = null;

    /**
     * The product's plug-in, loaded by name once.
     */
    public static synchronized ZRMEFrameWorkHandler getInstance() throws Exception {
        if (handler == null) {
            handler = (ZRMEFrameWorkHandler) Class.forName(PRODUCT_HANDLER).getDeclaredConstructor().newInstance();
        }
        return handler;
    }

    public abstract void resumeTask(String taskTemplateName, String startDateStr, Long timePeriod, String unit) throws Exception;
    public abstract boolean isScheduleEnabled(String scheduleName) throws Exception;
    public abstract void suspendTask(String taskTemplateName) throws Exception;
    public abstract DataObject getDataObject(SelectQuery sql) throws Exception;
    public abstract void deleteData(Criteria cri) throws Exception;
    public abstract void deleteData(DeleteQuery query) throws Exception;
    public abstract String getUserTimeZone(Long userID) throws Exception;
    public abstract Scheduler getWorkEngine(String moduleName) throws Exception;
    public abstract void populateAuditLog(String module, String message, String cause, int type, int action) throws Exception;
    public abstract void populateUserAuditLog(String module, String message, String cause, int type, int action) throws Exception;
    public abstract Long getUserId() throws Exception;
    public abstract String sendMailNotification(String toAddress, String title, String description, boolean isMailNotify, boolean isFailure) throws Exception;
    public abstract void executeUpdateQuery(UpdateQuery updateQuery) throws Exception;
    public abstract String getEmailIDforUserID(String userID) throws Exception;
    public abstract String getRootDir() throws Exception;
    public abstract String getBuildNo() throws Exception;
    public abstract boolean isRequestMigrationCompleted() throws Exception;
    public abstract HashSet getIgnoreTableList() throws Exception;
    public abstract void populateModuleAdditionalFields(String moduleName) throws Exception;
    public abstract String getResourceBuldleString(String key) throws Exception;
    public abstract String getResourceBuldleString(String key, Object[] param) throws Exception;
    public abstract String getUSResourceBuldleString(String key) throws Exception;
    public abstract HashMap getProxyDetails() throws Exception;
    public abstract HashMap getUserIDforEmailIDList(Set userList) throws Exception;
    public abstract HashMap getUserIDforEmailIDList(Set userList, boolean isCaseSensitive) throws Exception;
    public abstract String getUserPersonalizedTimeFormat(long accountID) throws Exception;
    public abstract String getActiveDatabase() throws Exception;
    public abstract String getRequestSDBundle(HttpServletRequest req, String key) throws Exception;
    public abstract String getRequestSDBundle(HttpServletRequest req, String key, Object[] param) throws Exception;
    public abstract String getMETrackerID() throws Exception;
    public abstract boolean reloadCredentials(HttpServletRequest request) throws Exception;
    public abstract Connection getDBConnection() throws Exception;
    public abstract String getSelectQuery(SelectQuery query) throws Exception;
    public abstract DataObject constructDataObject() throws Exception;
    public abstract void addDataObject(DataObject obj) throws Exception;
    public abstract void updateDataObject(DataObject obj) throws Exception;
    public abstract String getNextScheduleTime(String scheduleTime) throws Exception;
    public abstract LinkedHashMap getApiBasedModulesList();
    public abstract List getParentModules(String apiName) throws Exception;
    public abstract int getDBVersion() throws Exception;
    public abstract boolean isCIModule(String apiName);
    public abstract String getParentModule(String apiName);
    public abstract void setUSResourceBundle() throws Exception;
    public abstract void removeUSResourceBundle();
    public abstract Long getEntityId(String apiName) throws Exception;
    public abstract String getBaseTable(String apiName);
    public abstract String getApiModuleName(String apiName);
    public abstract String removeUnsupportedChars(String name);
    public abstract Long getEntityId(Long fieldId) throws Exception;
    public abstract JSONObject getMetaInfo(String apiName) throws Exception;
    public abstract void resetCurrentHelpdeskMetainfo();
    public abstract void resetcolumnAliasCache() throws Exception;
    public abstract String getColumnNameByEntity(String apiName, String apiFieldName);
    public abstract String getTableName(String moduleApiName, String apiKeyName);
    public abstract String getDisplayName(String apiName, String moduleApiName) throws Exception;
    public abstract Map getFieldDetails(Long fieldId) throws Exception;
    public abstract JSONObject getFieldJson(Long fieldId) throws Exception;
    public abstract String getApiName(Long entityId);
    public abstract String getDependentField(String apiName, String fieldApiName);
    public abstract JSONObject getMetaInfoWithDefaultLocale(String entityName) throws Exception;
    public abstract SelectQuery getSelectQueryforApiBased(String moduleName, JSONObject list_info, String apiName) throws Exception;
    public abstract String getColumnName(String columnAlias, String tableName) throws Exception;
    public abstract JSONObject getColumnDetails(Object fieldID) throws Exception;
    public abstract Long getLastExecutionTimeOfTask(String scheduleName) throws Exception;
    public abstract TransactionManager getDBUserTransaction() throws Exception;
    public abstract Boolean isModuleEnabled(String moduleName) throws Exception;
    public abstract boolean isModuleExist(String apiName) throws Exception;
    public abstract void updateforAA(String moduleid, String columnAlias, String oldValue, String newValue, String refertoalias1, String refertovalue1) throws Exception;
    public abstract Long getCurrentHelpdeskID();
    public abstract String getESMDir(String prefix, String suffix);
    public abstract String getHelpDeskName(Long helpDeskID);
    public abstract void loadMDHDetails(Long helpDeskId);
    public abstract Long getHelpDeskIDForTask(DataObject taskDO) throws Exception;
    public abstract String getMDHDynamicTableName(String tableName);
    public abstract JSONObject getZROauthCredentials(Object credID, boolean includeRefreshToken) throws Exception;
    public abstract JSONObject generateOAUTHJson(ZRConfigurationDefForm zrConfigForm) throws Exception;
    public abstract Object updateZROauthCredentials(ZRConfigurationDefForm zrConfigForm, OauthTokens tokens, Object credID, boolean isQuickSetup) throws Exception;
    public abstract void deleteOauthCredentials(Object credID) throws Exception;
    public abstract String decryptPassword(String password) throws Exception;
    public abstract String getSDWebURL() throws Exception;
    public abstract String removeURLCharacters(String hostName);
    public abstract void addUserAuditLog(String action, HttpServletRequest request) throws Exception;
    public abstract String removeOSCommandInjectionChars(String actualValue) throws Exception;
    public abstract String getLoginNameFor(Long userID) throws Exception;
    public abstract Object getResponseObject(HashMap requestObj) throws Exception;
    public abstract void logRemoteCommand(String command) throws Exception;
}
