/*
 * Connects the reports integration's framework hooks to the service desk platform's utilities for
 * scheduling, data access, resource bundles, mail, audit logs, module metadata, multi-helpdesk
 * context and OAuth credentials. Most methods pass straight to one platform call. The larger paths
 * are module discovery (getApiBasedModulesList, getChildModules, getParentModules), metainfo
 * caching per helpdesk (getMetaInfo), and export query building: getSelectQueryforApiBased builds
 * a list query, parseExportSelectQuery rebuilds its columns and joins, and modifyQueryForExport
 * adds STRING_AGG derived tables. Several methods read the current helpdesk id and resource bundle
 * from thread-local context, so they depend on what the calling thread has set.
 */
package com.calvodex.zrmeinteg.framework;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.recorder.DataRecorder;
import com.calvodex.zrmeinteg.sdputils.APIBasedModuleManager;
import com.calvodex.zrmeinteg.sdputils.ZRUDFHandler;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.TransactionManager;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Keeps one piece of state, the metainfo cache in apiMetaMap; every other method reads from or
 * writes to the platform.
 */
public class ZRSDPFrameWorkImpl extends ZRMEFrameWorkHandler {

    /**
     * Metainfo cache keyed first by helpdesk id and then by entity API name. It starts as null and
     * getMetaInfo or resetCurrentHelpdeskMetainfo create it on first use. A null inner map for a
     * helpdesk means its cache was reset.
     */
    private HashMap<Long, HashMap<String, JSONObject>> apiMetaMap = null;

    @Override
    public void resumeTask(String taskTemplateName, String startDateStr, Long timePeriod, String unit) throws Exception {
        AdminUtil.getInstance().resumeTask(taskTemplateName, startDateStr, timePeriod, unit);
    }

    @Override
    public boolean isScheduleEnabled(String scheduleName) throws Exception {
        return AdminUtil.getInstance().isScheduleEnabled_ScheduleTable(scheduleName);
    }

    @Override
    public void suspendTask(String taskTemplateName) throws Exception {
        // A ServiceDeskException from the platform is caught and ignored here, so the caller
        // returns normally and sees no sign that the suspend failed. Any other exception still
        // propagates.
        try {
            AdminUtil.getInstance().suspendTask(taskTemplateName);
        } catch (ServiceDeskException ex) {
        }
    }

    @Override
    public DataObject getDataObject(SelectQuery sql) throws Exception {
        return DataAccessUtil.getInstance().get(sql);
    }

    @Override
    public void deleteData(Criteria cri) throws Exception {
        // Tries the delete up to three times, but retries only when the failure is recognised as a
        // deadlock. The waits grow linearly: 500 ms after the first attempt and 1000 ms after the
        // second. If the third attempt fails, its exception is rethrown. A failure that is not a
        // deadlock is rethrown at once.
        int maxRetries = 3;
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
                ResourcesUtil.getInstance().delete(cri);
                return;
            } catch (Exception e) {
                // The attempt < maxRetries check means the last attempt never sleeps and always
                // rethrows. For example, on attempt 3 of 3 a deadlock goes straight to throw e.
                if (attempt < maxRetries && isDeadlockException(e)) {
                    ZRLogger.log(Level.WARNING, "Deadlock detected on delete (Criteria), retrying attempt {0} of {1}", new Object[]{attempt, maxRetries});
                    Thread.sleep(500 * attempt);
                } else {
                    throw e;
                }
            }
        }
    }

    @Override
    public void deleteData(DeleteQuery query) throws Exception {
        // Same retry policy as the Criteria overload, three attempts with 500 ms and 1000 ms
        // waits, applied to a DeleteQuery executed through DeleteUtil.
        int maxRetries = 3;
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
                DeleteUtil.executeDelete(query);
                return;
            } catch (Exception e) {
                if (attempt < maxRetries && isDeadlockException(e)) {
                    ZRLogger.log(Level.WARNING, "Deadlock detected on delete (DeleteQuery), retrying attempt {0} of {1}", new Object[]{attempt, maxRetries});
                    Thread.sleep(500 * attempt);
                } else {
                    throw e;
                }
            }
        }
    }

    /**
     * Walks the whole cause chain, so a deadlock SQLException wrapped inside other exceptions is
     * still found. The match is a case-sensitive search for the lowercase word "deadlock" in the
     * message. An SQLException with a null message, or one that uses other wording, does not
     * count.
     */
    private boolean isDeadlockException(Throwable e) {
        while (e != null) {
            if (e instanceof SQLException) {
                String msg = e.getMessage();
                if (msg != null && msg.contains("deadlock")) {
                    return true;
                }
            }
            e = e.getCause();
        }
        return false;
    }

    @Override
    public String getUserTimeZone(Long userID) throws Exception {
        return ResourcesUtil.getInstance().getUserTimeZone(userID);
    }
    
    @Override
    public Scheduler getWorkEngine(String moduleName) throws Exception {
        return ResourcesUtil.getInstance().getTaskEngine(moduleName);
    }

    @Override
    public void populateAuditLog(String module, String message, String cause, int type, int action) throws Exception {
        ServiceDeskUtil.getInstance().populateSystemLog(module, "", message, cause, type, action);
    }

    @Override
    public void populateUserAuditLog(String module,String message,String cause,int type,int action) throws Exception {
       // Logs the entry against the current user when one is known. Without a user id it falls
       // back to the system-log overload that takes no user.
       Long userId = getUserId();
       if(userId == null)
        {
          ServiceDeskUtil.getInstance().populateSystemLog(module, "", message, cause, type, action);
        }
       else
        {
          ServiceDeskUtil.getInstance().populateSystemLog(module, "", message, cause, type, action,userId);
        }
    }
    @Override
    public Long getUserId() throws Exception {
        return ServiceDeskUtil.getInstance().getUserId();
    }

    @Override
    public String sendMailNotification(String toAddress, String title, String description, boolean isMailNotify, boolean isFailure) throws Exception {
        // Does nothing and returns null unless outgoing mail is configured, so neither the system
        // error notice nor the mail is sent when mail is off.
        if (ServiceDeskUtil.getInstance().isOutgoingMailConfigured() != false) {
            // The bridge implementation is loaded by class name through reflection, and a new
            // instance is created on every call.
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            // A failure is reported with title and description only. Any other notice also gets
            // the localized system-notification label as a third argument.
            if (isFailure) {
                sdpBridge.notifySystemError(title, description);
            } else {
                sdpBridge.notifySystemError(title, description, getResourceBuldleString("sdp.admin.zreports.system_notification"));
            }
            // The returned string comes from the mail send and is produced only when isMailNotify
            // is true. Otherwise the system notice is still raised and null is returned.
            if(isMailNotify)
                return NotificationFactory.getInstance().sendMailNotification(toAddress, title, description);
            else
                return null;
        }
        return null;
    }

    @Override
    public void executeUpdateQuery(UpdateQuery updateQuery) throws Exception {
        ResourcesUtil.getInstance().update(updateQuery);
    }

    @Override
    public String getEmailIDforUserID(String userID) throws Exception {
        // The id arrives as a string and is parsed with Long.parseLong, so a non-numeric or null
        // id throws NumberFormatException before any lookup.
        return ServiceDeskUtil.getInstance().getUserEMailID(Long.parseLong(userID));
    }

    @Override
    public String getRootDir() throws Exception {
        return SDDataManager.getInstance().getRootDir();
    }

    @Override
    public String getBuildNo() throws Exception {
        return SDDataManager.getInstance().getBuildNumber();
    }

    @Override
    public boolean isRequestMigrationCompleted() throws Exception {
        // Asset builds count as migrated without checking anything. Otherwise the global config
        // value is parsed with Boolean.valueOf, so a missing (null) value or any text other than
        // "true" in any letter case gives false.
        if(ServiceDeskUtil.getInstance().isAssetBuild())
            return true;
        else
            return Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED_FOR_PORTAL", "RequestUDFMigration"));
    }

    @Override
    public HashSet getIgnoreTableList() throws Exception {
        // Returns a new set on every call, so callers may change it without affecting later calls.
        // The names are stored exactly as written here, and most of them are lowercase.
        HashSet inValidTables = new HashSet();
        inValidTables.add("task_input");
        inValidTables.add("pendingindexrecords");
        inValidTables.add("pendinguploadrecords");
        inValidTables.add("PendingUniquePKModuleRecords");
        inValidTables.add("actablecolumns");
        inValidTables.add("dynamictables");
        inValidTables.add("itservice");
        inValidTables.add("baseelement");
        inValidTables.add("errorlog");
        inValidTables.add("periodic");
        inValidTables.add("applicationstatus");
        inValidTables.add("globalconfig");
        inValidTables.add("aaaaccsession");
        inValidTables.add("scheduled_task");
        inValidTables.add("samlsp");
        inValidTables.add("connectivity_status");
        inValidTables.add("browserlogincount");
        inValidTables.add("calendar");
        inValidTables.add("ai_trainingjob");
        inValidTables.add("eventnotification");
        inValidTables.add("eventnotification_persview");
        inValidTables.add("agentsettings");
        inValidTables.add("backupschedule");
        inValidTables.add("lucenesettings");
        return inValidTables;
    }

    @Override
    public void populateModuleAdditionalFields(String moduleName) throws Exception {
        ZRUDFHandler.getInstance().populateModuleAdditionalFields(moduleName);
    }

    @Override
    public String getResourceBuldleString(String key) throws Exception {
        return SDResourceBundle.getDefaultLocaleResourceBundle().getString(key);
    }

    @Override
    public String getResourceBuldleString(String key, Object[] param) throws Exception {
        return SDResourceBundle.getDefaultLocaleResourceBundle().getString(key, param);
    }

    @Override
    public String getUSResourceBuldleString(String key) throws Exception {
        return SDResourceBundle.getDefaultUSLocaleResourceBundle().getString(key);
    }

    @Override
    public HashMap getProxyDetails() throws Exception {
        // Returns null, not an empty map, when no proxy is configured. When a proxy is configured
        // the map holds the keys HOST, PORT, USERNAME and PASSWORD.
        HashMap proxyDetails = new HashMap();
        ProxySettingsForm form = ProxySettingsUtil.getInstance().getProxyDetails();
        if (!form.isEmpty()) {
            proxyDetails.put("HOST", form.getProxyHost());
            proxyDetails.put("PORT", form.getProxyPort());
            proxyDetails.put("USERNAME", form.getProxyUserName());
            proxyDetails.put("PASSWORD", form.getProxyPassword());
            return proxyDetails;
        }
        return null;
    }

    @Override
    public HashMap getUserIDforEmailIDList(Set userList) throws Exception {
        // This overload always asks for case-sensitive matching of the email ids.
        return ServiceDeskUtil.getInstance().getUserIDforEmailIDList(userList,true);
    }

    @Override
    public HashMap getUserIDforEmailIDList(Set userList, boolean isCaseSensitive) throws Exception {
        return ServiceDeskUtil.getInstance().getUserIDforEmailIDList(userList,isCaseSensitive);
    }

    @Override
    public String getUserPersonalizedTimeFormat(long accountID) throws Exception {
        return ServiceDeskUtil.getTimeFormatForUser(accountID);
    }

    @Override
    public String getActiveDatabase() throws Exception {
        return ConnectionUtil.getActiveDBServer();
    }

    @Override
    public String getRequestSDBundle(HttpServletRequest req, String key) throws Exception {
        return new SDResourceBundle(req).getString(key);
    }

    @Override
    public String getRequestSDBundle(HttpServletRequest req, String key, Object[] param) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(req);
        return bnd.getString(key, param);
    }

    @Override
    public String getMETrackerID() throws Exception {
        return ServiceDeskUtil.getInstance().getMETrackerID();

    }
    @Override
    public boolean reloadCredentials(HttpServletRequest request) throws Exception {
        return ServiceDeskUtil.getInstance().reloadCredentials(request);

    }


    @Override
    public Connection getDBConnection() throws Exception {
      return DBUtilities.getInstance().getConnection();
    }

    @Override
    public String getSelectQuery(SelectQuery query) throws Exception {
        return RelationalAPI.getInstance().getSelectSQL(query);
    }

    @Override
    public DataObject constructDataObject() throws Exception {
       return DataAccessUtil.getInstance().constructDataObject();
    }

    @Override
    public void addDataObject(DataObject obj) throws Exception {
        ResourcesUtil.getInstance().add(obj);
    }

    @Override
    public void updateDataObject(DataObject obj) throws Exception {
        ResourcesUtil.getInstance().update(obj);
    }

    @Override
    public String getNextScheduleTime(String scheduleTime) throws Exception     {

        // Fetches the Schedule row with the given name, joined to its Task_Input row on
        // SCHEDULE_ID. The same join is used in getLastExecutionTimeOfTask.
        SelectQuery sqlImpl = (SelectQuery) new SelectQueryImpl(new Table("Schedule"));
        sqlImpl.addSelectColumn(Column.getColumn("Task_Input", "*"));
        sqlImpl.addSelectColumn(Column.getColumn("Schedule", "*"));
        sqlImpl.addJoin(new Join("Schedule", "Task_Input", new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, 2));
        sqlImpl.setCriteria((Criteria) new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleTime, 0));
        DataObject taskDO = DataAccessUtil.getInstance().get(sqlImpl);
        // Returns null when no schedule has that name. Otherwise it takes SCHEDULE_TIME from the
        // Task_Input row and formats it with the current user's personal time format, so it needs
        // a current user id.
        if (!taskDO.isEmpty()) {
            Row taskRow = taskDO.getRow("Task_Input");
            Date fetchedDate = (Date) taskRow.get("SCHEDULE_TIME");
            GregorianCalendar cal = new GregorianCalendar(Locale.US);
            cal.setTime(fetchedDate);
            String nextScheduleTime = DateTime.longdateToString(new Long(cal.getTimeInMillis()).longValue(), getUserPersonalizedTimeFormat(getUserId().longValue()));
            return nextScheduleTime;
        }
        return null;
    }
        
    @Override
    public LinkedHashMap getApiBasedModulesList(){
        // The LinkedHashMap keeps insertion order, so callers see the report-enabled modules first
        // and then "cmdb" followed by its descendants, depth first. Keys are API names and values
        // are display names.
        LinkedHashMap apiBasedModules = new LinkedHashMap();
        List<SDModule> moduleDetails = SDModuleUtil.getAllModulesWithReportsEnabled();
        for (SDModule moduleDetail : moduleDetails) {
            // The custom-module licence check is the same for every module. If it fails, no
            // report-enabled module from this list is added at all.
            if (SDPAPIUtil.validateLicenseForEntity("custom_module")) {
                apiBasedModules.put(moduleDetail.getName(), getZRModuleName(moduleDetail.getDisplayPluralName(), moduleDetail.getName()));
            }
        }
        
        // CI modules are listed only outside MSP/SCP builds and only when the CI licence is valid.
        // "cmdb" is always shown as "CI".
        if(!ServiceDeskUtil.isMSPOrSCP()&&SDPAPIUtil.validateLicenseForEntity("ci")){
            apiBasedModules.put("cmdb", "CI");
            getChildModules("cmdb", apiBasedModules);
        }
        
        return apiBasedModules;
    }
    
    /**
     * Adds the descendants of apiName to modules depth first: each child is added and then its own
     * children are added before the next sibling. Names go through getZRModuleName, so CI children
     * become "CI <name> Custom Fields".
     */
    private void getChildModules(String apiName, LinkedHashMap modules){
        ArrayList<Long> subModulesId = SDModuleUtil.getChildModules(SDModuleUtil.getModuleDetails(apiName).getId());

        if(subModulesId.size()!=0){
            for(Long subModuleId:subModulesId){
               SDModule module = SDModuleUtil.getModuleDetails(subModuleId);
               String moduleName = module.getDisplayPluralName();
               moduleName = getZRModuleName(moduleName,module.getName());
               modules.put(module.getName(), moduleName);
               getChildModules(module.getName(), modules);
            }       
        }
    }
    
     @Override
    public List getParentModules(String apiName) throws Exception{
         // Builds the chain of ancestors from the nearest parent upward. The empty-string sentinel
         // only starts the loop, and the loop ends when a module has no parent. For a module with
         // parent P and grandparent G the result is [P, G] as report display names. A top-level
         // module gives an empty list.
         List modules = new ArrayList();
         String parentModule="";
         while(parentModule!=null){
             SDModule parentModuleObj = SDModuleUtil.getParentModule(SDModuleUtil.getEntityID(apiName));
             if(parentModuleObj==null){
                 parentModule=null;
                 continue;
             }
             apiName=parentModuleObj.getName();
             modules.add(getZRModuleName(parentModuleObj.getDisplayPluralName(),apiName));
         }
         return modules;
        }

    @Override
    public int getDBVersion() throws Exception {
        return DBUtilities.getInstance().getDatabaseMajorVersion();
    }

    @Override
    public boolean isCIModule(String apiName) {
         SDModule module = SDModuleUtil.getModuleDetails(apiName); 
         // A module counts as a CI module when its category name is exactly "cmdb". This test
         // decides the CI naming in getZRModuleName and the trimming in getMetaInfo.
         if(CustomModuleUtil.getCategoryName(module.getCategoryId()).equals("cmdb"))
						return true;
         return false;
     }

    @Override
     public String getParentModule(String apiName) {
         SDModule parentModuleObj = SDModuleUtil.getParentModule(SDModuleUtil.getModuleDetails(apiName).getId());
         if(parentModuleObj!=null){
             String parentModule=parentModuleObj.getDisplayPluralName();
             parentModule=getZRModuleName(parentModule,parentModuleObj.getName());
             return parentModule;
         }
         return null;
         
     }

    @Override
    public void setUSResourceBundle() throws Exception {
        // Puts a US-locale bundle into the thread's additional info under the key
        // "SDResourceBundle". It stays there until removeUSResourceBundle is called on the same
        // thread.
        MDHThreadLocal.setAdditionalInfo("SDResourceBundle", new SDResourceBundle(Locale.US , Boolean.valueOf(true)));
    }

    @Override
    public void removeUSResourceBundle(){
       MDHThreadLocal.removeAdditionalInfo("SDResourceBundle");
   }
    @Override
    public Long getEntityId(String apiName) throws Exception
    {
        return SDModuleUtil.getModuleDetails(apiName).getId();
    }
    
    @Override
    public String getBaseTable(String apiName)
    {
        return Entity.getByName(apiName).getIdentifierField().getTableName();
    }
    @Override
    public String getApiModuleName(String apiName) {
        SDModule module = SDModuleUtil.getModuleDetails(apiName);
        if(module!=null)
            return getZRModuleName(module.getDisplayPluralName(),apiName);
        return null;
    }
    
    
    /**
     * Builds the name the reports side uses for a module. "cmdb" becomes "CI". Another CI module
     * with plural display name "Servers" becomes "CI Servers Custom Fields". Names that are not CI
     * keep their display name. Every result then goes through removeUnsupportedChars.
     */
    public String getZRModuleName(String moduleName, String apiName){
        if (isCIModule(apiName)) {
            if ("cmdb".equals(apiName)) {
                moduleName = "CI";
            } else {
                moduleName = "CI " + moduleName + " Custom Fields";
            }
        }
        moduleName =removeUnsupportedChars(moduleName);
        return moduleName;
    }
    
    @Override
    public String  removeUnsupportedChars(String name)
    {
        // Backslashes, then /, %, + and ;, all become "-", and double quotes become single quotes.
        // For example, A/B+C"x" becomes A-B-C'x'. The commons-lang3 calls return null for null
        // input.
        name = StringUtils.replace(name, "\\", "-");
        name = RegExUtils.replaceAll(name, "[/%+;]", "-");
        name = StringUtils.replace(name, "\"", "'");
        return name;
    }
    
    @Override
    public Long getEntityId(Long fieldId)throws Exception{
        // A field may belong to several entities, and only the first one in the returned list is
        // used. An empty list gives null.
        List<Long> entities = CustomModuleUtil.getEntitiesForField(fieldId);
        if(entities.size()!=0){
            return entities.get(0);
        }
        return null;
    }
      
    @Override
    public JSONObject getMetaInfo(String apiName) throws Exception {
        // Lazily creates the outer cache so that getMetaInfo works even before
        // resetCurrentHelpdeskMetainfo has run.
        if (this.apiMetaMap == null) {
            this.apiMetaMap = new HashMap<Long, HashMap<String, JSONObject>>();
        }
        HashMap<String, JSONObject> currentHelpdeskMetaInfos = apiMetaMap.get(getCurrentHelpdeskID());
        // Also covers a helpdesk whose entry was set to null by resetCurrentHelpdeskMetainfo: a
        // new empty inner map replaces it, so all entities are fetched again.
        if(currentHelpdeskMetaInfos==null){
            currentHelpdeskMetaInfos = new HashMap<String, JSONObject>();
            apiMetaMap.put(getCurrentHelpdeskID(), currentHelpdeskMetaInfos);
        }
        // A cached null counts as a miss, so an entity whose metainfo could not be loaded is
        // requested again on every call.
        if(currentHelpdeskMetaInfos.get(apiName)==null){
            if (this.isCIModule(apiName)) {
            Long entityId = SDModuleUtil.getEntityID(apiName);
            Set entityFieldIDs = CustomModuleUtil.getFieldIdsOnlyForCurrentEntity(entityId);
            JSONObject metaInfo = getMetaInfo(apiName, false);
            // For CI modules a null result returns at once without writing to the cache.
            if (metaInfo == null) {
                return null;
            }
            JSONObject defaultFieldJson = metaInfo.getJSONObject("fields");
            // Non-root CI modules keep only udf_fields, id and created_time from the standard
            // fields. The iterator's remove is what drops each other key from the fields object.
            // The root "cmdb" module keeps all its fields except linked_instance.
            if (!apiName.equals("cmdb")) {
                Iterator<String> keys = defaultFieldJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!(key.equals("udf_fields") || key.equals("id") || key.equals("created_time"))) {
                        keys.remove();
                    }
                }
            } else {
                defaultFieldJson.remove("linked_instance");
            }
            // Inherited CI custom fields are also listed under udf_fields. Only those whose id is
            // among the entity's own field ids stay. This step needs udf_fields to be present for
            // every CI module, root included.
            JSONObject dynamicFields = defaultFieldJson.getJSONObject("udf_fields").getJSONObject("fields");
            Iterator<String> keys = dynamicFields.keys();
            while (keys.hasNext()) {
                JSONObject dynamicField = dynamicFields.getJSONObject(keys.next());
                if (!entityFieldIDs.contains(dynamicField.getLong("id"))) {
                    keys.remove();
                }
            }
            // The trimmed metainfo is cached per helpdesk, so later calls return it without
            // another API call until the cache is reset.
            currentHelpdeskMetaInfos.put(apiName, metaInfo);
            } else {
                currentHelpdeskMetaInfos.put(apiName, getMetaInfo(apiName, false));
            }
        }
        return currentHelpdeskMetaInfos.get(apiName);
    }

    @Override
    public void resetCurrentHelpdeskMetainfo(){
        if (this.apiMetaMap == null) {
            this.apiMetaMap = new HashMap<Long, HashMap<String, JSONObject>>();
        }
        // Stores null rather than removing the key. getMetaInfo treats the null as a missing map
        // and rebuilds the current helpdesk's cache, and other helpdesks keep theirs.
        apiMetaMap.put(getCurrentHelpdeskID(),null);
        
    }
    @Override
    public void  resetcolumnAliasCache() throws Exception
    {
        ZRUDFHandler.getInstance().resetcolumnAliasCache();
    }
    
    @Override
    public String getColumnNameByEntity(String apiName, String apiFieldName){
        Field field = EntityFields.getFieldByName(Entity.getByName(apiName), apiFieldName);
        if (field != null) {
            return field.getColumnName();
        }
        return null;
    }
    
     @Override
     public String getTableName(String moduleApiName, String apiKeyName) {
         Field field = EntityFields.getFieldByName(Entity.getByName(moduleApiName), apiKeyName);
        if (field != null) {
            return field.getTableName();
        }
        return null;
     }
     
     @Override
     public String getDisplayName(String apiName,String moduleApiName) throws Exception{
        Entity entity = null;
        entity = Entity.getByName(moduleApiName);
        Field field = EntityFields.getFieldByName(entity, apiName);
        // Throws a NullPointerException when the module has no field with that API name.
        return field.getDisplayValue();
     }

    @Override
    public Map getFieldDetails(Long fieldId) throws Exception{
        // Both field lookups load the "udf_field" bean by id. This one returns the physical table
        // and column, while getFieldJson returns its type and display name.
        EntityBeanObject udfBean= EntityBeanUtil.getTempObject("udf_field",fieldId);
        Map fieldDetails = new HashMap(); 
        fieldDetails.put("table_name", udfBean.get("table_name"));
        fieldDetails.put("column_name", udfBean.get("column_name"));
        return fieldDetails;
    }
    
    @Override
     public JSONObject getFieldJson(Long fieldId)throws Exception{
         JSONObject fieldDetails = new JSONObject();
         EntityBeanObject udfBean= EntityBeanUtil.getTempObject("udf_field",fieldId);
         fieldDetails.put("display_type", (Object) udfBean.get("field_type"));
         fieldDetails.put("display_name", (Object) udfBean.get("display_name"));
         return fieldDetails;
     }
    
     @Override
 public String getApiName(Long  entityId)
     {
         return SDModuleUtil.getModuleDetails(entityId).getName();
     }
     
     @Override
 public String getDependentField(String apiName,String fieldApiName)
{
        Field field = EntityFields.getFieldByName(Entity.getByName(apiName), fieldApiName);
         // A dependency is reported only when the field depends on exactly one other field. No
         // dependency, or several, gives null.
         if(field !=null && field.getDependsOnFields() != null && field.getDependsOnFields().length() == 1)
         {
             return field.getDependsOnFields().getString(0);
             }
         return null;
     }
     @Override
     public JSONObject getMetaInfoWithDefaultLocale(String entityName) throws Exception{
        // Removes the US bundle for the duration of the call, so metainfo labels come out in the
        // default locale. The finally block always puts a US bundle back, even if none was set
        // before the call.
        try {
            removeUSResourceBundle();
            return getMetaInfo(entityName,false);
        } 
        finally{
                    setUSResourceBundle();
                    }
     }
     
     /**
      * Runs the entity's own metainfo API call as the system user. Outside export, the input
      * carries "for":"reports" so the handler prepares report metainfo. Any exception is logged at
      * INFO and turns into a null result, so callers must handle null. On success it returns only
      * the "metainfo" object of the response.
      */
     private JSONObject getMetaInfo(String entityName,boolean isForExport) throws Exception {
        JSONObject responseObj = null;
        
        try {
            APIHandler handler = EntityLocator.getEntityHandler(Entity.getByName(entityName));
            JSONObject inputJSON = new JSONObject();
            if(!isForExport){
                inputJSON.put("for","reports");
            }
            InputData inputData = InputData.getInputDataForCustomOperation(inputJSON, Entity.getByName(entityName), null);
            APIRequest apiRequest = APIRequest.getInstance(inputData, null, true, EntityOperation.GET);
            apiRequest.userId = ServiceDeskUtil.getInstance().getSystemUser();
            apiRequest.convenienceOperationName = "metainfo";
            handler.handleAPICall(apiRequest);
            responseObj = apiRequest.result.er.getResultJSON(EntityOperation.GET);
        }
        catch(Exception e){
            ZRLogger.log(Level.INFO, "Reports :: Exception on getting meta-info for the entity : "+entityName,e);
        }
        return responseObj != null ? responseObj.getJSONObject("metainfo") : null;
    }
   @Override
   public SelectQuery getSelectQueryforApiBased(String moduleName, JSONObject list_info, String apiName) throws Exception{
    Entity entity = Entity.getByName(apiName);
    InputData inputData1 = InputData.getInputDataForCustomOperation(list_info, entity, (Long) null);
    NavigationInfo navInfo1 = APIFrameworkUtil.getNavigationInfo(entity.getPath());
    // The request is flagged fromReport and runs as the system user, so the list query it builds
    // is not limited by the calling user's own permissions.
    APIRequest apiRequest1 = APIRequest.getInstance(inputData1, navInfo1, true, EntityOperation.GET, false, false, (Long) null);
    apiRequest1.requestPolicy.fromReport = true;
    apiRequest1.userId = ServiceDeskUtil.getInstance().getSystemUser();
    SelectQuery query = null;
    try{
        // The handler reads the request from APIContext while it builds the query. It is set just
        // before the handler is used and removed in finally, so the thread does not keep it after
        // an error.
        APIContext.setAPIrequest(apiRequest1);
        DefaultEntityHandler handler = (DefaultEntityHandler)apiRequest1.entity.getHandlerInstance();
        query = handler.getSelectQueryForList(apiRequest1.inputData.listInfoObj, apiRequest1, navInfo1);
        // Order matters: parseExportSelectQuery first rebuilds the list query's columns and joins,
        // and modifyQueryForExport then adds its aggregate subquery columns to the rebuilt query.
        parseExportSelectQuery(entity, moduleName, query);
        modifyQueryForExport(query, inputData1.listInfoObj.getRequiredFields(), entity, handler);
        }
    catch(Exception e){
        ZRLogger.log(Level.INFO,"api based modules query formation exception in api side");
        throw e;
    }
    finally{
        APIContext.removeAPIRequest();
    }
    return query;
}

    /**
     * Rebuilds the list query's columns for export. It takes the original select columns, rebuilds
     * the query without them and then walks the captured list. Aliases of the form field#refField
     * are kept only for the reference's default field or fields named in the module's include
     * list. Columns of cached reference entities are redirected to the reference table through
     * aliased joins. Each kept column is re-added under the module's display name for its field.
     */
    void parseExportSelectQuery(Entity entity, String moduleName, SelectQuery modifiedQuery) throws Exception {
        List<Column> selectColumns = modifiedQuery.getSelectColumns();
        int colSize = selectColumns.size();
        modifiedQuery = SDPMetaDataUtil.removeSelectColumns(modifiedQuery);
        List includeReferFields = (List) ZRMEHandlerConstant.INCLUDE_REFER_FORRAPIBASED.get(moduleName);
        List emailIncludeFields = (List) ZRMEHandlerConstant.EMAILIDINCLUDEFIELDS.get(moduleName);
        modifiedQuery.getTableList();
        List<String> refEntList = new ArrayList<String>();
        for (int index = 0; index < colSize; index++) {
            Column selectCol = selectColumns.get(index);
            String oldColName = selectCol.getColumnAlias();
            // For modules listed in the email include map, a matching column gets a copy with
            // "#email_id" added to its alias. The copy goes at the end of the list and colSize
            // grows, so this same loop visits it later.
            if (emailIncludeFields != null && emailIncludeFields.contains(oldColName)) {
                selectColumns.add(new Column(selectCol.getTableAlias(), selectCol.getColumnName(), selectCol.getColumnAlias() + "#email_id"));
                colSize++;
            }
            String refEntityFieldName = null;
            String fieldName = oldColName;
            Field currentField = SDPAPIUtil.getFieldForXPath(entity, fieldName);
            // For an alias such as owner#name, fieldName is owner and refEntityFieldName is name.
            // The reference field defaults to "name" when the field does not set one.
            if (oldColName.contains("#")) {
                String[] fieldNames = oldColName.split("#");
                fieldName = fieldNames[0];
                currentField = SDPAPIUtil.getFieldForXPath(entity, fieldName);
                refEntityFieldName = fieldNames[1];
                String defaultReferField = currentField.getReferenceField() == null ? "name" : currentField.getReferenceField();
                // Skips a sub-column whose field was already kept, or whose reference field is
                // neither the default nor in the include list. With no include list, owner#name is
                // kept and records owner, so a later owner#email_id is skipped.
                if (refEntList.contains(fieldName)
                        || (!refEntityFieldName.equals(defaultReferField)
                        && (includeReferFields == null || !includeReferFields.contains(refEntityFieldName)))) {
                    continue;
                }
                // Reference fields named in the include list are not recorded, so they do not
                // block the field's default column when it appears later.
                if (includeReferFields == null || !includeReferFields.contains(refEntityFieldName)) {
                    refEntList.add(fieldName);
                }
            }
            Entity refEntity = currentField != null ? currentField.getRefEntity() : null;
            String tableName = selectCol.getTableAlias();
            String colName = selectCol.getColumnName();
            // Only reference entities whose data is cached are rewritten. For these, the column is
            // redirected to the reference entity's name field (or the chosen reference field), and
            // dummy columns are left as they are.
            if (refEntity != null && SDPAPIUtil.isEntityDataCached(refEntity)) {
                Field nameField = refEntity.getFieldByName(refEntityFieldName == null ? "name" : refEntityFieldName);
                if (nameField != null && !nameField.isDummyColumn()) {
                    tableName = nameField.getTableName();
                    colName = nameField.getColumnName();
                    Field idField = refEntity.getIdentifierField();
                    String idTable = idField.getTableName();
                    // The reference id table is joined under the alias <field>_<idTable>. That
                    // join is added only if no table in the query already uses that alias, so
                    // several columns from the same reference share one join.
                    int size = modifiedQuery.getTableList().size();
                    boolean checkTable = false;
                    for (int i = 0; i < size; i++) {
                        if ((currentField.getName() + "_" + idTable).equals(((Table) modifiedQuery.getTableList().get(i)).getTableAlias())) {
                            checkTable = true;
                        }
                    }
                    if (!checkTable) {
                        Join j = new Join(currentField.getTableName(), idTable, new String[]{currentField.getColumnName()}, new String[]{idField.getColumnName()},
                                currentField.getTableName(), currentField.getName() + "_" + idTable, 1);
                        modifiedQuery.addJoin(j);
                    }
                    // When the name column lives in a different table from the reference id, that
                    // table must also be joined under a field-prefixed alias. A direct foreign key
                    // between the two is used when one exists.
                    if (!idTable.equals(tableName)) {
                        ForeignKeyDefinition fk = QueryConstructor.getSuitableFK(idTable, tableName);
                        if (fk == null) {
                            // No direct FK: join both tables through the first table that references both of them
                            List masterTableFks = MetaDataUtil.getReferringForeignKeyDefinitions(idTable);
                            List slaveTableFKs = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
                            masterLoop:
                            for (Object fkObj : masterTableFks) {
                                ForeignKeyDefinition fkDetails = (ForeignKeyDefinition) fkObj;
                                for (Object slaveFKObj : slaveTableFKs) {
                                    ForeignKeyDefinition slaveFKDetails = (ForeignKeyDefinition) slaveFKObj;
                                    // The first table (in list order) that references both the id
                                    // table and the name table serves as a bridge. The loop adds
                                    // two joins through it and then stops, so only one path is
                                    // added.
                                    if (fkDetails.getSlaveTableName().equalsIgnoreCase(slaveFKDetails.getSlaveTableName())) {
                                        modifiedQuery.addJoin(new Join(fkDetails.getMasterTableName(), fkDetails.getSlaveTableName(),
                                                new String[]{(String) fkDetails.getFkColumns().get(0)},
                                                new String[]{(String) fkDetails.getFkRefColumns().get(0)},
                                                currentField.getName() + "_" + fkDetails.getMasterTableName(),
                                                currentField.getName() + "_" + fkDetails.getSlaveTableName(), 1));
                                        modifiedQuery.addJoin(new Join(slaveFKDetails.getSlaveTableName(), slaveFKDetails.getMasterTableName(),
                                                new String[]{(String) slaveFKDetails.getFkRefColumns().get(0)},
                                                new String[]{(String) slaveFKDetails.getFkColumns().get(0)},
                                                currentField.getName() + "_" + slaveFKDetails.getSlaveTableName(),
                                                currentField.getName() + "_" + slaveFKDetails.getMasterTableName(), 1));
                                        break masterLoop;
                                    }
                                }
                            }
                        } else {
                            // Uses the first join QueryConstructor builds between the two tables,
                            // and re-aliases both sides with the field prefix so that they fit the
                            // alias given to the id table above.
                            Join newJoin = (Join) QueryConstructor.getJoins(Arrays.asList(new String[]{idTable, tableName})).get(0);
                            Join j = new Join(newJoin.getBaseTableName(), newJoin.getReferencedTableName(), newJoin.getBaseTableColumns(), newJoin.getReferencedTableColumns(),
                                    currentField.getName() + "_" + idTable, currentField.getName() + "_" + tableName, 1);
                            modifiedQuery.addJoin(j);
                        }
                    }
                    // From here the column reads from the field-prefixed alias of the name table,
                    // not from the table's own name.
                    tableName = currentField.getName() + "_" + tableName;
                }
            }
            // Colour fields and columns whose field cannot be resolved are dropped from the
            // export. Every other column is re-added with a display name taken from
            // APIBasedModuleManager.
            if (currentField != null && currentField.getFieldType() != FieldType.COLOR) {
                String displayName = IntegCommonUtil.getInstance().replaceDoubleQuoteToSingleQuote(
                        APIBasedModuleManager.getInstance().getDisplayName(moduleName, currentField.getName()));
                // An email reference column that is in the include list gets " Email" added to its
                // label. For example, Requester becomes Requester Email, so it is not confused
                // with the name column.
                if (refEntityFieldName != null && refEntityFieldName.equals("email_id") && includeReferFields != null
                        && includeReferFields.contains(refEntityFieldName)) {
                    displayName = displayName + " Email";
                }
                Column col = Column.getColumn(tableName, colName, displayName);
                modifiedQuery.addSelectColumn(col);
            }
        }
    }
   
/**
 * Adds columns for multi-valued reference fields. Each dotted required field that qualifies is
 * grouped, each group becomes a derived table that groups by the entity id and joins values with
 * STRING_AGG and ";", and the main query joins that table on the id. The outer query selects each
 * aggregated value as sub_<group>.<display name>.
 */
public void modifyQueryForExport(SelectQuery query,List<String> requiredFields,Entity entity,DefaultEntityHandler handler) throws Exception{

HashMap<String, HashMap<String, ArrayList<Field>>> refEntityVsFieldsMap = new HashMap<String, HashMap<String, ArrayList<Field>>>();
for(String name : requiredFields){
    ArrayList<Field> fields = new ArrayList<Field>();
    Field f = SDPAPIUtil.getFieldForXPath(entity, name);
    boolean isValidField = true;
    // Only dotted paths are considered. A path with no dot never adds a column here.
    if(name.contains(".")){
        fields = (ArrayList<Field>)SDPAPIUtil.parseFieldsFromXPath(entity, name);
        fields.removeIf(field -> field==null);
        int dotCount = StringUtils.countMatches(name, ".");
        // A one-dot path must resolve to 2 fields and a two-dot path to 3; deeper paths are skipped.
        if(dotCount > 2 || (dotCount==1 && fields.size()!=2) || (dotCount==2 && fields.size()!=3)){
            isValidField = false;
        }
        Field entityField = null;
        if(isValidField){
            entityField = fields.get(fields.size()-2);
            Field primitiveField = fields.get(fields.size()-1);
            if(!FieldType.STRING.equals(primitiveField.getFieldType()) || entityField.getRefEntity()==null || !entityField.isCollection() || entityField.isStandaloneCRUD() || "after".equals(f.getAddRefEntity())){
                isValidField = false;
            }
        }
        if(!isValidField)
            continue;
            String fieldName = name.split("\\.")[0];
            // Dynamic fields are grouped together: option-based ones under "udf_field" and other
            // references under "refer_field". Other fields are grouped by the first segment of
            // their path, so tags.name and tags.code share one subquery.
            if(entityField.isDynamicField()){
                if(!fields.get(1).getEntity().isDescendantOf(Entity.getByName("option"))){
                    if(!refEntityVsFieldsMap.containsKey("refer_field"))
                    {
                        refEntityVsFieldsMap.put("refer_field", new HashMap<String, ArrayList<Field>>());
                    }
                    refEntityVsFieldsMap.get("refer_field").put(name, fields);
                }
                else
                {
                    if(!refEntityVsFieldsMap.containsKey("udf_field"))
                    {
                        refEntityVsFieldsMap.put("udf_field", new HashMap<String, ArrayList<Field>>());
                    }
                    refEntityVsFieldsMap.get("udf_field").put(name, fields);
                }
            }
            else 
            {
                if(!refEntityVsFieldsMap.containsKey(fieldName))
                {
                    refEntityVsFieldsMap.put(fieldName, new HashMap<String, ArrayList<Field>>());
                }
                refEntityVsFieldsMap.get(fieldName).put(name, fields);
            }
        }
    }
    Field identifierField = entity.getIdentifierField();
    Column identifierColumn = new Column(identifierField.getTableName(), identifierField.getColumnName());
    for(Map.Entry<String, HashMap<String, ArrayList<Field>>> mainEntry : refEntityVsFieldsMap.entrySet())
    {
        HashMap<String, ArrayList<Field>> columnsMap = mainEntry.getValue();
        ArrayList<Column> columns = new ArrayList<Column>();
        // One subquery per group starts from the entity's base table. The id column comes first so
        // the subquery can be grouped and joined on it.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(identifierField.getTableName()));
        columns.add(identifierColumn);
        String subQueryColumnAlaisesName = "sub_"+mainEntry.getKey();
        Field joinField = null;
        Field columnField = null;
        for(Map.Entry<String, ArrayList<Field>> entry : columnsMap.entrySet())
        {
            ArrayList<Field> fields = entry.getValue();
            joinField = fields.get(fields.size()-2);
            columnField = fields.get(fields.size()-1);
            String selectColumnName = columnField.getColumnName();

            // The aggregate reads from the alias <joinField>_<table>. This assumes the join added
            // for the field uses that alias, and the label is the join field's display value with
            // double quotes made single.
            String tableAliasName = joinField.getName()+"_"+columnField.getTableName();
            String columnAliasName = IntegCommonUtil.getInstance().replaceDoubleQuoteToSingleQuote(joinField.getDisplayValue());
                
            if(joinField.isDynamicField()){    
                Join udfJoin = UDFValueHandler.getJoinForDynamicField((DynamicField) joinField);
                // A dynamic field's join is added only once, even when several paths in the group
                // share it.
                if(!selectQuery.getJoins().contains(udfJoin))
                {
                selectQuery.addJoin(udfJoin);
                }
            }
            else{
                handler.addJoinToQuery(selectQuery, joinField);
            }
            try{
                // Called for the joins it adds to the subquery. A field whose joins cannot be
                // built throws IllegalArgumentException and is skipped, without an outer column.
                handler.addPartialDataColumnsForRefEntity(selectQuery, joinField.getRefEntity(), joinField);
            }
            catch(IllegalArgumentException argException){
                 ZRLogger.log(Level.INFO, "Skipping field due to missing join: {0}, {1}", 
                       new Object[]{joinField.getName(), argException.getMessage()});
                continue;
            }
            // The select columns added by the handler are removed again, so the subquery selects
            // only the id and the STRING_AGG columns collected in the columns list.
            for(Column column : selectQuery.getSelectColumns())
            {
                selectQuery.removeSelectColumn(column);
            }
            // Joins the field's values for one id with ";". For example, two rows with values a
            // and b for the same record give "a;b".
            Function stringAggColumn = Function.createFunction("STRING_AGG",new Object[]{Column.getColumn(tableAliasName, selectColumnName),";"});
            stringAggColumn.setColumnAlias(columnAliasName);
            columns.add(stringAggColumn);
            query.addSelectColumn(new Column(subQueryColumnAlaisesName,columnAliasName));
        }
    selectQuery.addSelectColumns(columns);
    // Grouping by the id gives one subquery row per record, so the outer join does not add extra
    // rows to the main query.
    selectQuery.addGroupByColumns(Arrays.asList(identifierColumn));
    DerivedTable derivedTable = new DerivedTable(subQueryColumnAlaisesName, selectQuery);
    Criteria criteriaForJoin = new Criteria(identifierColumn,Column.getColumn(subQueryColumnAlaisesName, identifierField.getColumnName()), 0);
    // The derived table, aliased sub_<group>, is joined to the main query's base table on equal
    // identifier columns.
    Join join = new Join(Table.getTable(identifierField.getTableName()), derivedTable, criteriaForJoin, 1);
    query.addJoin(join);
    }
}

    @Override
    public String getColumnName(String columnAlias, String tableName) throws Exception {
        // Finds the ColumnAliases row by table name and alias, and returns its physical column
        // name.
        Row row = getColumnAliasesRow(columnAlias, tableName);
        return row.getString("COLUMNNAME");
    }
    
    public Row getColumnAliasesRow(String columnAlias, String tableName) throws Exception{
       Criteria c = new Criteria(new Column("ColumnAliases","TABLENAME"),tableName,0);
       c = c.and(new Criteria(new Column("ColumnAliases","ALIASNAME"),columnAlias,0));
       SelectQuery query = new SelectQueryImpl(new Table("ColumnAliases"));
       query.addSelectColumn(new Column("ColumnAliases","COLUMNNAME"));
       query.addSelectColumn(new Column("ColumnAliases","REFERENCE_ENTITY_ID"));
       query.addSelectColumn(new Column("ColumnAliases","COLUMNALIASESID"));
       query.setCriteria(c);
       DataObject daob = getDataObject(query);
       return daob.getFirstRow("ColumnAliases");
    }
    @Override
    public JSONObject getColumnDetails(Object fieldID) throws Exception{
        JSONObject columnDetails = new JSONObject();
        SelectQuery query = new SelectQueryImpl(new Table("ColumnAliases"));
        query.addSelectColumn(new Column("ColumnAliases", "COLUMNNAME"));
        query.addSelectColumn(new Column("ColumnAliases", "ALIASNAME"));
        query.addSelectColumn(new Column("ColumnAliases", "TABLENAME"));
        query.addSelectColumn(new Column("ColumnAliases", "COLUMNALIASESID"));
        // Looks the alias up by its COLUMNALIASESID primary key and returns its column, alias and
        // table names under the keys columnName, columnAlias and tableName.
        Criteria c = new Criteria(new Column("ColumnAliases", "COLUMNALIASESID"), fieldID, 0);
        query.setCriteria(c);
        DataObject daob = getDataObject(query);
        Row row = daob.getFirstRow("ColumnAliases");
        columnDetails.put("columnName", row.getString("COLUMNNAME"));
        columnDetails.put("columnAlias", row.getString("ALIASNAME"));
        columnDetails.put("tableName", row.getString("TABLENAME"));
        return columnDetails;
    }
     @Override
    public Long getLastExecutionTimeOfTask(String scheduleName) throws  Exception
    {
        SelectQuery sqlImpl = (SelectQuery) new SelectQueryImpl(new Table("Schedule"));
        sqlImpl.addSelectColumn(Column.getColumn("Task_Input", "*"));
        sqlImpl.addSelectColumn(Column.getColumn("Schedule", "*"));
        sqlImpl.addJoin(new Join("Schedule", "Task_Input", new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, 2));
        sqlImpl.setCriteria((Criteria) new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0));
        DataObject taskDO = getDataObject(sqlImpl);
        // Returns EXECUTION_START_TIME from the schedule's Task_Input row as epoch milliseconds.
        // It returns 0 when no schedule has that name.
        if (!taskDO.isEmpty()) {
            Row taskRow = taskDO.getRow("Task_Input");
            Date fetchedDate = (Date) taskRow.get("EXECUTION_START_TIME");
            GregorianCalendar cal = new GregorianCalendar(Locale.US);
            cal.setTime(fetchedDate);
            return new Long(cal.getTimeInMillis());
        }
        return 0l;
    }

    @Override
    public TransactionManager getDBUserTransaction() throws Exception
    {
        return ResourcesUtil.getInstance().getUserTransaction();
    }

    @Override
    public Boolean isModuleEnabled(String moduleName) throws Exception
    {
       // On MSP/SCP builds, release, problem and CI-mapping report modules are always disabled,
       // whatever the module settings say. Names are compared without regard to case.
       if(ServiceDeskUtil.isMSPOrSCP() && ("Release Downtimes".equalsIgnoreCase(moduleName) || "Release Stage Info".equalsIgnoreCase(moduleName) || "Release Status Comments".equalsIgnoreCase(moduleName) || "Release and Associated Projects".equalsIgnoreCase(moduleName) || "Release and Associated Changes".equalsIgnoreCase(moduleName) || "Release Asset Mappings".equalsIgnoreCase(moduleName) || "Release Roles".equalsIgnoreCase(moduleName) || "Release and Associated CIs".equalsIgnoreCase(moduleName) || "Releases".equalsIgnoreCase(moduleName)||"Request CI Map".equalsIgnoreCase(moduleName) || "Change CI Map".equalsIgnoreCase(moduleName) ||"CI Relationship".equalsIgnoreCase(moduleName) || "Problems".equalsIgnoreCase(moduleName) || "Problem and Associated Changes".equalsIgnoreCase(moduleName) || "Problem and Associated Requests".equalsIgnoreCase(moduleName) || "Problem Solution".equalsIgnoreCase(moduleName) || "Problem and Associated Assets".equalsIgnoreCase(moduleName) || "Problem Workaround".equalsIgnoreCase(moduleName) || "Problem and Associated CIs".equalsIgnoreCase(moduleName)))
       {
           return false;
       }
       else if("Change".equalsIgnoreCase(moduleName) || "Release Downtimes".equalsIgnoreCase(moduleName) || "Release Stage Info".equalsIgnoreCase(moduleName) || "Release Status Comments".equalsIgnoreCase(moduleName) || "Release and Associated Projects".equalsIgnoreCase(moduleName) || "Release and Associated Changes".equalsIgnoreCase(moduleName) || "Release Asset Mappings".equalsIgnoreCase(moduleName) || "Release Roles".equalsIgnoreCase(moduleName)|| "Release and Associated CIs".equalsIgnoreCase(moduleName) || "Releases".equalsIgnoreCase(moduleName) || "Change Asset Map".equalsIgnoreCase(moduleName))
       {
           return ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule");
       }
       else if("Request CI Map".equalsIgnoreCase(moduleName) || "Change CI Map".equalsIgnoreCase(moduleName) ||"CI Relationship".equalsIgnoreCase(moduleName))
       {
           return ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule");
       }
       else if("Request".equalsIgnoreCase(moduleName))
       {
           return ServiceDeskUtil.getInstance().isModuleEnabled("Requests");
       }
       else if("Assets".equalsIgnoreCase(moduleName) || "Request Asset Map".equalsIgnoreCase(moduleName) || "Change Asset Map".equalsIgnoreCase(moduleName))
       {
           return ServiceDeskUtil.getInstance().isModuleEnabled("Assets");
       }
       else if("Project".equalsIgnoreCase(moduleName))
       {
           return ServiceDeskUtil.getInstance().isModuleEnabled("Projects");
       }
       else if("Solutions".equalsIgnoreCase(moduleName))
       {
           return ServiceDeskUtil.getInstance().isModuleEnabled("Solutions");
       }
       else if("Problems".equalsIgnoreCase(moduleName) || "Problem and Associated Changes".equalsIgnoreCase(moduleName) || "Problem and Associated Requests".equalsIgnoreCase(moduleName) || "Problem Solution".equalsIgnoreCase(moduleName) || "Problem and Associated Assets".equalsIgnoreCase(moduleName)|| "Problem Workaround".equalsIgnoreCase(moduleName)|| "Problem and Associated CIs".equalsIgnoreCase(moduleName))
       {
           return ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule");
       }
       return true;
    }

    @Override
    public boolean isModuleExist(String apiName) throws Exception
    {
        // A module exists only if it is found and licensed. Custom modules need the custom-module
        // licence. CI modules need the CI licence and a build that is not MSP/SCP. Any other
        // module needs a licence for its own API name. Unknown modules give false.
        if(SDModuleUtil.getModuleDetails(apiName) != null)
        {
            if(SDModuleUtil.getModuleDetails(apiName).isCustomModule())
            {
                if(SDPAPIUtil.validateLicenseForEntity("custom_module"))
                {
                    return true;
                }
            }
            else if(isCIModule(apiName))
            {
                if(ServiceDeskUtil.isMSPOrSCP()){
                    return false;
                }
                if(SDPAPIUtil.validateLicenseForEntity("ci"))
                {
                    return true;
                }
            }
            else
            {
                if(SDPAPIUtil.validateLicenseForEntity(apiName))
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
        public void updateforAA(String moduleid, String columnAlias, String oldValue, String newValue, String refertoalias1, String refertovalue1) throws Exception
        {
        DataRecorder.getInstance().updateforAA(moduleid, columnAlias, oldValue, newValue, refertoalias1, refertovalue1);
	}    
    @Override
    public Long getCurrentHelpdeskID(){
        // The helpdesk id comes from thread-local context, so callers on other threads must first
        // call loadMDHDetails.
        return MDHThreadLocal.getHelpdesk();
    }
    @Override
    public String getESMDir(String prefix, String suffix){
        // The helpdesk id is placed between a path separator and the suffix. For prefix /data,
        // helpdesk 5 and suffix /logs on a system using "/", the result is /data/5/logs.
        return prefix+File.separator+MDHThreadLocal.getHelpdesk()+suffix;
    }
    
    @Override
    public String getHelpDeskName(Long helpDeskID){
       return MDHSettings.getInstance().getHelpdeskName(helpDeskID);
    }
    
    @Override
    public void loadMDHDetails(Long helpDeskId){
         MDHThreadLocal.setHelpdeskId(helpDeskId);
    }
    
    @Override
    public Long getHelpDeskIDForTask(DataObject taskDO)throws Exception {
        Long taskID = null;
        // A task's helpdesk is found through Task_Input.INSTANCE_ID, which is matched to the
        // ZRScheduleInfo INSTANCEID to read HELPDESKID. A DataObject without Task_Input raises an
        // exception that includes its contents.
        if(taskDO.containsTable("Task_Input")) {
            taskID = (Long) taskDO.getFirstValue("Task_Input", "INSTANCE_ID");
            Criteria criteria = new Criteria(new Column("ZRScheduleInfo", "INSTANCEID"), (Object) taskID, 0);
            DataObject zrScheduleInfoDO = DataAccessUtil.getInstance().get("ZRScheduleInfo", criteria);
            Long helpDeskID = (Long) zrScheduleInfoDO.getFirstRow("ZRScheduleInfo").get("HELPDESKID");
            return helpDeskID;
        }
        throw new Exception("Unable to find Helpdesk id From ZRScheduleInfo table\nTask DO ==>" + taskDO.toString());
    }

    @Override
    public String getMDHDynamicTableName(String tableName){
        return MDHSettings.getInstance().getDynamicTableName(tableName);
    }
    
    @Override
    public JSONObject getZROauthCredentials(Object credID, boolean includeRefreshToken) throws Exception{
        JSONObject oauthJson = null;
        // A null credential id returns null without touching OAuth storage.
        if(credID != null) {
            OauthUtil oauthUtil = OauthUtil.getInstance();
            oauthJson = oauthUtil.getOauthClientJson(credID);
            // The refresh token is fetched only when asked for and is added to the returned JSON
            // under "refreshtoken".
            if(includeRefreshToken){
                oauthJson.put("refreshtoken", oauthUtil.getRefreshToken(oauthJson).getValue());
            }
        }
        return oauthJson;
    }
    
    @Override
    public JSONObject generateOAUTHJson(ZRConfigurationDefForm zrConfigForm) throws Exception {
        JSONObject oauthJSON = new JSONObject();
        oauthJSON.put("clientid", zrConfigForm.getClientID());
        oauthJSON.put("clientsecret", zrConfigForm.getClientSecret());
        // The auth and token endpoints are the accounts URL followed by a configured path when one
        // is set, or by the built-in /oauth/v2/auth and /oauth/v2/token paths otherwise.
        String oauthURL = ConfigurationInterface.getInstance().getToolParamsProperty("OAUTH_AUTH_URL");
        if (oauthURL != null) {
            oauthJSON.put("authurl", zrConfigForm.getAccountsURL() + oauthURL);
        } else {
            oauthJSON.put("authurl", zrConfigForm.getAccountsURL() + "/oauth/v2/auth");
        }
        String oauthTokenURL = ConfigurationInterface.getInstance().getToolParamsProperty("OAUTH_TOKEN_URL");
        if (oauthTokenURL != null) {
            oauthJSON.put("tokenurl", zrConfigForm.getAccountsURL() + oauthTokenURL);
        } else {
            oauthJSON.put("tokenurl", zrConfigForm.getAccountsURL() + "/oauth/v2/token");
        }
            String analyticsUrl = zrConfigForm.getURL();
            // Configurations whose URL starts with one of the two analytics API hosts, or sites
            // with the integration flag set to "true", take the OAUTH_SCOPE tool parameter instead
            // of the default scope parameter.
            boolean isExistingZohoSync = analyticsUrl != null && !analyticsUrl.equals("")
                    && (analyticsUrl.startsWith("https://analyticsapi.zoho") || analyticsUrl.startsWith("https://analytics.zoho"));

            boolean enableZAInteg = ConfigurationInterface.getInstance().getToolParamsProperty("ENABLE_ZA_INTERGRATION") != null
                    && ConfigurationInterface.getInstance().getToolParamsProperty("ENABLE_ZA_INTERGRATION").equals("true");
            String oauthScope = null;
            oauthScope = ConfigurationInterface.getInstance().getToolParamsProperty("APLUSCLOUD_OAUTH_SCOPE");
            if (isExistingZohoSync || enableZAInteg) {
                oauthScope = ConfigurationInterface.getInstance().getToolParamsProperty("OAUTH_SCOPE");
            } else if (zrConfigForm.isZROP()) {
                oauthScope = ConfigurationInterface.getInstance().getToolParamsProperty("ZROP.modeling.all,ZROP.metadata.all,ZROP.usermanagement.all,ZROP.share.all,ZROP.data.all");
            }
        oauthJSON.put("URL", zrConfigForm.getURL());
        // If no non-empty scope was found in the tool parameters, a fixed scope is chosen by the
        // same tests: the analytics full-access scope, the ZROP scope list, or the default
        // full-access scope, in that order.
        if (oauthScope != null && !oauthScope.equals("")) {
            oauthJSON.put("scope",oauthScope);
        } else {
                oauthJSON.put("scope", isExistingZohoSync || enableZAInteg ? "ZohoAnalytics.fullaccess.all" : zrConfigForm.isZROP() ? "ZROP.modeling.all,ZROP.metadata.all,ZROP.usermanagement.all,ZROP.share.all,ZROP.data.all" : "MEAplus.fullaccess.all");
        }
        return oauthJSON;
    }
    
    @Override
    public Object updateZROauthCredentials(ZRConfigurationDefForm zrConfigForm, OauthTokens tokens, Object credID, boolean isQuickSetup) throws Exception{
        OauthUtil oauthUtil = OauthUtil.getInstance();
        JSONObject oauthJSON = generateOAUTHJson(zrConfigForm);
        // The add-or-update call returns the id to use from now on, which may be new when credID
        // was null. It is also put into the JSON so the stored tokens link to it.
        credID = oauthUtil.addOrUpdateOauthCredentials(oauthJSON,credID);
        oauthJSON.put("credentialid", credID);
        // Quick setup saves only the client credentials, and the tokens are stored later.
        if(!isQuickSetup)
            oauthUtil.storeTokens(oauthJSON, tokens, true);
        return credID;
    }
    
    @Override
    public void deleteOauthCredentials(Object credID) throws Exception{
        // Deletes the client credentials and then their tokens. A null id does nothing.
        if (credID != null) {
            OauthUtil oauthUtil = OauthUtil.getInstance();
            oauthUtil.deleteOAuthCredentials(credID);
            oauthUtil.deleteOAuthTokens(credID);
        }
    }
    
    @Override
    public String decryptPassword(String password) throws Exception {
        return SecurityUtil.getInstance().decryptDataWithRSA(password);
    }
    
    @Override
    public String getSDWebURL() throws Exception {
        return ServiceDeskUtil.getInstance().getSDWebUrl();
    }
    
    @Override
    public String removeURLCharacters(String hostName) {
        if (hostName != null) {
            // Strips #, &, / and ? from the host name. For example, host/a?b#c&d becomes hostabcd,
            // and null is returned unchanged.
            hostName = hostName.replace("#", "");
            hostName = hostName.replace("&", "");
            hostName = hostName.replace("/", "");
            hostName = hostName.replace("?", "");
        }
        return hostName;
    }
    
    @Override
    public void addUserAuditLog(String action,HttpServletRequest request) throws Exception {
        // Every entry is logged as an integration action in the advanced_analytics sub-module in
        // application mode. Only the action text changes between calls.
        JSONObject userAuditObject= new JSONObject();
        userAuditObject.put("module","integration");
        userAuditObject.put("action",action);
        userAuditObject.put("sub_module","advanced_analytics");
        userAuditObject.put("mode","application");
        UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject,request);
    }
    
     @Override
    public String removeOSCommandInjectionChars(String actualValue) throws Exception {
        return SecurityUtil.getInstance().removeOSCommandInjectionChars(actualValue);
    }
    
    @Override
    public String getLoginNameFor(Long userID) throws Exception {
        // String.valueOf turns a null login name into the text "null" rather than returning null.
        return String.valueOf(ServiceDeskUtil.getInstance().getLoginNameFor(userID));
    }
    
    @Override
    public Object getResponseObject(HashMap requestObj) throws Exception {
        return IntegCommonUtil.getInstance().getResponseObject(requestObj);
    }
    
    @Override
    public void logRemoteCommand(String command) throws Exception {
        SecurityUtil.logRemoteCommand("AAIntegration",command);
    }    
}
