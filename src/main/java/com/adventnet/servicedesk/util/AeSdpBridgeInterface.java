/*
 * Declares, as a Java interface with no method bodies, the operations a caller reaches through
 * whatever implementation it holds. All behaviour lives in implementing classes, so data flows
 * from the caller's arguments into the implementation and back through the declared return types.
 * The only shared state is the two String constants. Parameters and results come from the
 * persistence types DataObject, Row and Criteria, the query types SelectQuery and SelectQueryImpl,
 * org.json objects, servlet request and response objects, and the framework's form and entity
 * types. The declarations impose no call order, and most declare throws Exception, so callers must
 * catch or rethrow it.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.UDFForm;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.accesscontrol.DefaultAccessControlManager;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Interface members need no modifiers: each method is implicitly public and abstract, and each
 * field implicitly public static final, so the declarations that omit public are as visible as the
 * rest. None has a default body, so an implementing class must define every method or be abstract
 * itself.
 */
public interface AeSdpBridgeInterface
{
    /**
     * A compile-time constant: javac copies the literal into each class that reads it, so a
     * changed value reaches a caller only after that caller is recompiled.
     */
    public static final String JSON_SERVICE_CATEGORIES="service_categories";
    /**
     * Inlined into readers at compile time in the same way as the constant above; referencing the
     * constant instead of retyping the literal keeps both spellings in step.
     */
    public static final String JSON_REQUEST_TEMPLATES="request_templates";
    /**
     * First of an overload family chosen purely by argument count and type: three Strings select
     * this form. Because userName, uuid and password are all String, the compiler cannot catch
     * them being passed in the wrong order.
     */
    public DataObject addUserDetails(String userName,String uuid,String password) throws Exception;
    /**
     * A fourth String selects this form and binds to emailId; in the seven-argument form the
     * fourth String binds to phoneNumber instead.
     */
    public DataObject addUserDetails(String userName,String uuid,String password,String emailId) throws Exception;
    /**
     * The trailing Long sitePath separates this from the four-String form; a literal null in that
     * position still resolves here, since no other five-argument overload exists.
     */
    public DataObject addUserDetails(String userName,String uuid,String password,String emailId,Long sitePath) throws Exception;
    /**
     * Here emailId moves to sixth place, after phoneNumber and mobileNumber, so switching a call
     * from the four-argument form means reordering, not appending: addUserDetails(n, u, p, email)
     * becomes addUserDetails(n, u, p, phone, mobile, email, title).
     */
    public DataObject addUserDetails(String userName,String uuid,String password,String phoneNumber,String mobileNumber,String emailId,String jobTitle) throws Exception;
    /**
     * Keeps the seven-argument order and appends sitePath as a Long, mirroring how the
     * five-argument form extends the four-argument one.
     */
    public DataObject addUserDetails(String userName,String uuid,String password,String phoneNumber,String mobileNumber,String emailId,String jobTitle,Long sitePath) throws Exception;
    /**
     * The form-based overloads take customerId and siteId as Strings rather than Long, so any
     * numeric parsing is left to the implementation.
     */
    public DataObject addUserDetails(UDFForm userDetails,String customerId,String siteId) throws Exception;
    public DataObject addUserDetails(UDFForm userDetails,String customerId,String siteId,String sysId) throws Exception;
    /**
     * The boolean isTechnician is inserted before sysId rather than appended, so sysId moves from
     * the fourth to the fifth position compared with the overload above.
     */
    public DataObject addUserDetails(UDFForm userDetails,String customerId,String siteId,boolean isTechnician, String sysId) throws Exception;
    /**
     * Save counterpart of the form-based add overloads, returning a DataObject in the same way.
     */
    public DataObject saveUserDetails(UDFForm userDetails,String customerId) throws Exception;
    public DataObject saveUserDetails(UDFForm userDetails,String customerId, String sysId) throws Exception;
    /**
     * Unlike the matching add overload, the boolean comes last here, after sysId; the parameter
     * order differs between the add and save families.
     */
    public DataObject saveUserDetails(UDFForm userDetails,String customerId, String sysId, boolean isTechnician) throws Exception;
    /**
     * Returns a primitive boolean, so the result can never be null, unlike the Boolean-returning
     * checks further down.
     */
    public boolean isCustomWidgetEnabled() throws Exception;

	public boolean userHasWidgetAccess(Long userId) throws Exception;
	
    /**
     * Returns the role as a Long; the String variant below takes the same userId and returns a
     * String instead.
     */
    public Long getUserDefaultProjectRole(Long userId) throws Exception;

	public void updateProjectMembers(String[] uuid) throws Exception;

	/**
	 * Returns the wrapper Boolean, so a caller that uses it directly in a condition auto-unboxes
	 * it, and a null result would throw NullPointerException there.
	 */
	public Boolean setUserDefaultProjectRole(ActionForm form, DataObject userDO) throws Exception;

	public String getUserDefaultProjectRoleString(Long userId) throws Exception;

	public Boolean updateProjectRoleForUsers(String[] ids, String roleId) throws Exception;

	/**
	 * The raw Hashtable carries no key or value types, so each read needs a cast that is checked
	 * only at run time.
	 */
	public Hashtable serviceDefinition() throws Exception;

	/**
	 * Three String parameters name tables and a fourth names a column, all of the same type; the
	 * compiler cannot detect a swapped order between table, joinTable and replaceWithTable.
	 */
	public Criteria getCriteria(String table, String joinTable, Criteria toReplace, String replaceWithTable, String column) throws Exception;

	public ArrayList getUserGroupList() throws Exception;

	/**
	 * Takes a primitive long, so a null id cannot be passed, unlike the Long parameters used by
	 * most other methods.
	 */
	public ArrayList getUserGroupsForUser(long technicianID) throws Exception;

	public Object[] getUserQueueIDs(long technicianID) throws Exception;

	/**
	 * Both parameters are primitives, so neither may be null; filterInactive has no third state.
	 */
	public JSONObject getOrgRolesForUserId(long userId, boolean filterInactive) throws Exception;
	
    /**
     * status is a boxed Double, so a caller may pass null and any unboxing happens inside the
     * implementation.
     */
    public void addApproverDetails(Long approvalId, Double status, Long requestId, boolean preApproval, String reason) throws Exception;

	/**
	 * Returns the concrete SelectQueryImpl rather than the SelectQuery interface, and the boxed
	 * Boolean allGroups admits null as well as true and false.
	 */
	public SelectQueryImpl getGroupsListToRequestQuery(Criteria criteria, Boolean allGroups) throws Exception;

	public SDPBaseForm getAttachmentEntityForm(Long attachmentId, String callingDomain) throws Exception;

	public void workOrderAssessment(DataObject workOrderDo) throws Exception;

	public void unmarkFCRStatus(DataObject requestDO) throws Exception;

	public void updateGroupInfoAssessment(Long userId) throws Exception;

	/**
	 * Boolean wrapper return: if (isValidCategory(id)) unboxes the result and throws
	 * NullPointerException on a null value, whereas the primitive-boolean checks cannot.
	 */
	public Boolean isValidCategory(Long categoryId) throws Exception;

	/**
	 * The pair checks here and below each take two Long ids of the same type, so the compiler
	 * cannot detect the two arguments being swapped.
	 */
	public Boolean isGTRelated(Long subCategoryId, Long itemId) throws Exception;

	public Boolean isSGRelated(Long tplId, Long assetId) throws Exception;

	public Boolean isSIAssociated(Long siteId, Long itemId) throws Exception;

	public Boolean isCSAssociated(Long assignedGroupId, Long categoryId) throws Exception;

	/**
	 * Both the table name (parameter chgTbaleName) and filter are Strings, and their order is not
	 * type-checked.
	 */
	public Criteria getSiteAndGroupRestrictionCriteriaForChange(String chgTbaleName, String filter) throws Exception;

	public DataObject getChgTpltConfiguration() throws Exception;

	public void updateUDFFieldsInChgClosureRules(DataObject udfFieldDO) throws Exception;
	
	/**
	 * The four-argument overload below adds only checkSite; both return a primitive boolean.
	 */
	public boolean isUserAllowedToViewEntity(String callingDomain,Long userId,boolean checkPortal) throws Exception;
	
	/**
	 * The method name is spelled isUSerAllowedToViewAttachment, so callers and implementations
	 * must match that exact capitalisation.
	 */
	public boolean isUSerAllowedToViewAttachment(Long attachmentId,Long sitePerson) throws Exception;
	
	public boolean isUserAllowedToViewEntity(String callingDomain,Long userId,boolean checkPortal,boolean checkSite) throws Exception;
	
	/**
	 * Takes the same three parameters as the three-argument view check, in the same order.
	 */
	public boolean isUserAllowedToEditEntity(String callingDomain,Long userId,boolean checkPortal) throws Exception;
	
	
	/**
	 * removeHash is a raw ArrayList, so its element type is not checked at compile time.
	 */
	public void updateRulesForRemovedFields(String callingDomain,Long templateId,ArrayList removeHash)throws Exception;

	/**
	 * affectedEntityId is a primitive long, while the two sets are typed Set<String>.
	 */
	public void deleteRulesForRemovedFieldsInFWTemplates(String fieldName,long affectedEntityId, Set<String> fieldType, Set<String> fieldSet)throws Exception;
	
	public String getSuggestionsForNotification(DataObject requestDO) throws Exception;
	
	public void stopTechMarkTimer(Long techId, Long requestID) throws Exception;
	
	/**
	 * Takes technician ids as a String array, unlike stopTechMarkTimer above, which takes a single
	 * Long techId.
	 */
	public void deleteTimerEntriesForTechnicians(String[] technicianID) throws Exception;
	
	/**
	 * Many source ids are paired with a single target id; an empty array is a legal argument.
	 */
	public void moveScheduledReportsOwnership(Long[] customerIDs, Long toCustomerId) throws Exception;

	/**
	 * Takes a DataObject and a Criteria and reports a primitive boolean.
	 */
	public boolean matchesRule(DataObject DO, Criteria criteria) throws Exception;


    /**
     * A two-argument form; a three-argument overload later in the interface adds serviceName.
     */
    public void notifySystemError(String errorDetails,String stackTrace)throws Exception;
   
   
    
    /**
     * assetIds is a raw ArrayList, so its elements are unchecked.
     */
    public void updateWOTablesOnAssetDeletion(ArrayList assetIds) throws Exception;

   
    public Boolean setTechAvailabilityStatus(Long techId, Long statusId, String statusName) throws Exception;

    public Boolean deleteTechAvailabilityStatus(Long techId) throws Exception;

     public JSONObject getSiteTechModel() throws Exception;
    
	public JSONObject getGroupTechModel() throws Exception;
	public Long getServiceID(Long requestId) throws Exception;
    public JSONObject getServiceDetails(Long svcId) throws Exception;
    public ArrayList getAllActionIDsInAService(Long serviceId) throws Exception;

    /**
     * Returns a raw HashMap, so keys and values must be cast by the caller.
     */
    public HashMap checkSmsConfigDetails() throws Exception;
    public Boolean isSMSGatewayConfigured() throws Exception;
    /**
     * Three Long parameters (actionId, reqId, reactedUid) sit among other types, so only the Long
     * ones can be silently swapped.
     */
    public JSONObject executeAction(Long actionId,JSONObject advData, String type,Long reqId, Long reactedUid) throws Exception;
    public JSONObject getServiceActionReqConfigDetails(Long serviceId) throws Exception;

	public Criteria getRestrictionRoleCriteria(String tableAlias, String dateColumn, String baseTable) throws Exception;
	
	/**
	 * tplId is a String here, while other template ids in this interface are Long.
	 */
	public void deleteFromTemplateGroupMapping(String tplId) throws Exception;
	
	public void handleGroupDeletion(Long gid) throws Exception;

	
    /**
     * Declares no checked exception, while the one-argument isTechnicianOnline overload further
     * down declares throws Exception, so callers of that form must handle it.
     */
    public Boolean isTechnicianOnline(Long techId, String serviceName);
    /**
     * The apiVersion String is the only difference from the one-argument overload below.
     */
    public JSONObject getTechAvailabilityInfo(Long techId, String apiVersion) throws Exception;
    public Boolean isUserAllowedToViewProjectsTab() throws Exception;
    public Boolean isUserPermittedTo(String permissionType) throws Exception;
    public boolean hasNotificationAuthorization(String callingDomain,Long user,String notifyType,String type,Long domainId) throws Exception;
    public boolean isValidEntity(String callingDomain,Long entityId,String action) throws Exception;
	public String getLogoURL(HttpServletRequest request) throws Exception;
	public JSONObject getTechAvailabilityInfo(Long techId) throws Exception;
	public Boolean isUserAssociatedToChange(Long changeId, Long techId) throws Exception;
	/**
	 * The outer map is typed, but its Hashtable values are raw.
	 */
	public HashMap<String, Hashtable> getUIPermissionsForChange(DataObject DO, String entityDOName, String entityName, Long entityId, Long userId) throws Exception;

	public Long getChangeStageID(String statusName) throws Exception;
    
	 /**
	  * wolist is typed ArrayList<Long>; uid1 and uid2 are both Long, so their order is not
	  * type-checked.
	  */
	 public void handleSpecialCasesForUserMerge(Long uid1, Long uid2, ArrayList<Long> wolist) throws Exception;
	 

	 /**
	  * Raw HashMap result, as in the append counterpart below.
	  */
	 public HashMap getExcludeColumns(String tableName) throws Exception;

	 public HashMap getAppendColumns(String tableName) throws Exception;
	 
	 public void deleteOrphanEntriesForRequester(Long userId) throws Exception;
	 
	 /**
	  * The annotation applies to this method declaration; the return type ReadOnlyMap<Long,
	  * String> is itself parameterised.
	  */
	 @SuppressWarnings("rawtypes")
	ReadOnlyMap<Long, String> getAllStageDefinition() throws Exception;
	/**
	 * Returns a boxed Integer, so using it as an int unboxes it and fails on null.
	 */
	public Integer getMANAGERROLE_OWN_REQUEST() throws Exception;
	/**
	 * Both maps are typed, and the method returns nothing, so any output must go through the maps
	 * passed in or through other state.
	 */
	public  void populateChangeUDFMappedValues(HashMap<String, JSONArray> valuesMap, HashMap<String, Long> dbFieldMap) throws Exception;
	public void registerExtension(String callingDomain) throws Exception;
    public boolean isSuperUserInChange(String userRole, String entityName) throws Exception;
    public void updateResolutionAttachmentDeleteHistory(Long attId, String fileName) throws Exception;
    
	public Criteria getShareRequestCriteria(Long userId,String userRole) throws Exception;
	
	public Boolean checkTrash(Long id) throws Exception;

	public boolean isChatEnabledForTheUser(Long userId,String roleName) throws Exception;

	public Criteria getChatGroupCriteriaForUser(Long callerId) throws Exception;
	
	/**
	 * Returns a primitive int, while the millisecond argument is a boxed Long that may be null at
	 * the type level.
	 */
	public int removeExpiredChatMemoryMessages(Long expirationInMillis) throws Exception;

	public void updateChatNotifCount(Long userId,Long chatId,Long chartCount) throws Exception;
	
	public boolean isAutoReqCreateEnabled() throws Exception;

	 public Boolean showChangePW(HttpServletRequest request) throws Exception;
	 
	 /**
	  * Three Long values and three Strings share this signature; Boolean isAudit is boxed.
	  */
	 public Long addWorkOrderNotes(Long workOrderID,String content, Long userId, String ipaddr, String Uri, Boolean isAudit) throws Exception;

	public Boolean checkUserAccessPersmission(Long userID) throws Exception;

	public Boolean checkArcPersmission(Long userID) throws Exception;

	/**
	 * Declares no checked exception, unlike getParentWOId below, which takes the same woId.
	 */
	public Long[] getAssociatedASSETIDs(Long woId);

	public Long getParentWOId(Long woId) throws Exception;

    public HashMap getUDFFieldsForRequest() throws Exception;

    /**
     * Field is the v3api entity Field type imported above, and selectedValue is a Long.
     */
    public Boolean validateRequestUserField(DataObject requestDO, Field field, Long selectedValue) throws Exception;
    public void resetReorderData() throws Exception;
    
    public boolean checkChangeDefaultFieldNames(String wfName) throws Exception;

	
	/**
	 * Returns an ActionInterface chosen by the domainName String.
	 */
	public ActionInterface getActionInterface(String domainName) throws Exception;

	public Boolean hasChangeNonloginAuthorization(String action, Long domainId, Long requestId) throws Exception;

	 public Long getParentArchivedRequest(Long requestId) throws Exception;
	 
	 public Long getMergedArchivedRequest(Long requestId) throws Exception;
	 
	 public boolean isSDPChatEnabled() throws Exception;

	 public boolean isNewReqChatEnabled() throws Exception;

	public Boolean isDCSeverAndPluginEnabled() throws Exception;

	public JSONObject getDCLoginDetails(Long userId) throws Exception;

	public JSONObject setMDMPIntegrationDetails(Long userId) throws Exception;

	public void removeRegisteredDevices(String[] userIds) throws Exception;

	/**
	 * A DataObject-and-JSON overload that returns a String, unlike the other addUserDetails forms
	 * that return a DataObject; the differing parameter list is what lets the return types differ.
	 */
	public String addUserDetails(DataObject userDO, JSONObject userJSON) throws Exception;

	/**
	 * userId is a String here, while most user ids in this interface are Long.
	 */
	public String updateUserDetails(String userId, DataObject userDO, JSONObject userJSON) throws Exception;

	/**
	 * Takes typed Row objects instead of ids.
	 */
	public void deleteUserDetails(List<Row> userRows) throws Exception;

	public void moveTechniciansAsRequesters(String[] technicianIDs, Long userId) throws Exception;

	/**
	 * Boolean deleteUser is boxed, so null is accepted at the call site.
	 */
	public void deleteTechnicians(String[] technicianIDs, Long userId, Boolean deleteUser) throws Exception;

	public Criteria getQueueCriteria(Long userId, String tableAlias, String columnName) throws Exception;

	public void updateHasPRForWorkOrder(Long workOrderId, boolean hasPR) throws Exception;

	public void updateHasPOForWorkOrder(Long workOrderId, boolean hasPO) throws Exception;

	public boolean checkUserPermission(Long userId) throws Exception;

	/**
	 * Returns a Long, not a boolean, so callers receive a value to inspect rather than a yes or
	 * no.
	 */
	public Long allowedToModifyRequest(Long requestId) throws Exception;

	public boolean isEditor(Long userId) throws Exception;

	public void deleteCustomNotificationActions(Long[] actionIds) throws Exception;

	/**
	 * Declares no checked exception and returns a JSONObject; forceDelete is a primitive boolean.
	 */
	public JSONObject deleteServiceCategories(String[] categoryIds, boolean forceDelete);

	public Boolean toAccessReleaseModule() throws Exception;

	/**
	 * Takes a primitive long releaseId, while the neighbouring release methods take a boxed Long.
	 */
	public Boolean renderReleaseTabCIAssoc(long releaseId) throws Exception;

	public JSONArray getReleaseVariables(Long releaseId, String variableType, boolean isTemplate) throws Exception;

	public Boolean canEditRelease(Long releaseId, Long userId, boolean checkRole) throws Exception;

	public EntityBeanObject getReleaseRoleBeanFromCache(String roleKey, String roleName) throws Exception;

	public Boolean toAccessChangeModule() throws Exception;

	public JSONArray getAllReleaseStageDataFromCache() throws Exception;

	public String getLicenseTypeInEnglish() throws Exception;

	/**
	 * Takes and returns a StringBuffer alongside the servlet request and response.
	 */
	public StringBuffer getDCJumpToURL(HttpServletRequest request, HttpServletResponse response, StringBuffer url) throws Exception;

	/**
	 * Returns a primitive int day count, as does the threshold method below.
	 */
	public int fetchNumberofDaysToExpiry() throws Exception;

	public int getSSLRenewalThresholdInDays() throws Exception;

	public String getDCPluginOption() throws Exception;

	public Boolean isWindows() throws Exception;

	public Boolean isServiceCatalogModuleEnabled() throws Exception;

	public Boolean isIncidentTemplatesAvailable() throws Exception;

	public Boolean isServiceTemplatesAvailable() throws Exception;

	public Boolean isRedirectedToNewRequest() throws Exception;

	public Boolean isDefaultTemplateAssocToSCategory() throws Exception;

	public JSONObject getUserServiceTemplates(Long userId, Long serviceCategoryId, String searchString) throws Exception;

	public Boolean isTechnicianOnline(Long techId) throws Exception;

	public Boolean isTechAvailabilityMarkingEnabled() throws Exception;

	public Boolean showStandardFreeLicenseUrl() throws Exception;

	public Boolean isIncidentAndServiceMerged() throws Exception;

	public Boolean isDefaultRequestTemplateDisabled() throws Exception;

	public String showTask() throws Exception;

	public Boolean isRecentItemsDisabled() throws Exception;

	public Boolean isQuickCreateEnabled() throws Exception;

	/**
	 * Returns a raw Vector; elements must be cast by the caller.
	 */
	public Vector getAllRecentItems(Long userId, HttpServletRequest request) throws Exception;

	public JSONObject getMDMPMenuJson(HttpServletRequest request) throws Exception;

	public void setMDMPURLParams(HttpServletRequest request, HttpServletResponse response, StringBuffer url) throws Exception;

	public Boolean isDCMDMPSame() throws Exception;

	public Boolean isChatEnabled(Long userId, String roleName) throws Exception;

	/**
	 * One of the few servlet-request methods that declare no checked exception.
	 */
	public JSONObject getAllowedAdmpMenus(HttpServletRequest request);

	public boolean checkNotifyEnabled(String notifyType, String module, Long userId) throws Exception;

	public void sendNotificationUsingAPI(Long notificationId, Long userId, String notifyType, String message) throws Exception;

	public String getApprovalStatusDisplayName(String statusName, SDResourceBundle bundle) throws Exception;

	public Long getApprovalReminderTime(Long approvalId, Long sentTime, Long userId) throws Exception;

	public boolean isApprovalReminderEnabled() throws Exception;

	public boolean isApprovalClarificationReminderEnabled() throws Exception;

	public Long getApprovalClarificationReminderTime(Long approvalId, Long sentTime, Long userId) throws Exception;

	public Long getDefaultTemplateID() throws Exception;

	public JSONArray getUserToursToLoad(Long userId) throws Exception;

	public Long getApprovalIdForUser(Long userId) throws Exception;

	/**
	 * Declares no exception and returns a String.
	 */
	public String getDCAPIKey();

	public Boolean canRequesterAccessSolution() throws Exception;

	public void setSolutionToRequester(Boolean canAccess) throws Exception;

	public Boolean canRequesterAccessForward() throws Exception;

	public void setForwardSolutionToRequester(Boolean canForward) throws Exception;

	public Boolean isSite24x7Integrated();

	public Boolean isPMTaskAssociated(Long taskId) throws Exception;

	public JSONObject siteReferringEntities(Long siteId) throws Exception;

	public Boolean isRequestTemplateAssociated(Long templateId) throws Exception;

	public JSONObject inActiveEntityUsedInPortalCriteria() throws Exception;

	public Boolean siteUsedInPortalCriteria(Long siteId) throws Exception;

	public void updatePortalUserCriteria(JSONObject criteriaJSON) throws Exception;

	public void validatePortalUserCriteria(JSONObject criteriaJSON, HashMap<String, Object> validationMap) throws Exception;

	public void fetchSiteReferringConfigsSiteForValidation(JSONObject siteJSON, HashMap<String, Object> validationMap, String entityName) throws Exception;

	public void moveEntityToAnotherSite(String entityName, Long entityId, Long siteId) throws Exception;

	public JSONObject getValidSiteForConfigEntity(DataObject entityDO) throws Exception;

	/**
	 * This and the next several AI-related methods declare no checked exception, so callers need
	 * no try block.
	 */
	public boolean isAIConfigurationsInitialized();

	public void disableAllPredictionsAndNotifyUsers();

	public void addDefaultAITraining() throws Exception;

	public boolean isMLAPInitialized();

	public void addApprovalPredictionTraining() throws Exception;

	public void addVectorSolutionSearchSchedule() throws Exception;

	public void disableApprovalPredictionsAndNotifyUsers();

	public void disablePlatformAIUsecase(String usecase);

	public void updateOnnxJarEnabledProperty(boolean isEnabled);

	public JSONObject getZiaClientInfo(Long userId, HttpServletRequest request) throws Exception;

	public JSONObject getPlatformAIClientInfo() throws Exception;

	public String getApprovalPrediction() throws Exception;

	public void updateApprovalPrediction(String approvalPrediction) throws Exception;

	public Boolean isZiaApprovalEnabled() throws Exception;

	public JSONObject getNotificationsCount(String notifyType, Long userId, String module) throws Exception;

	public void updatePendingApprovalsCountCache(DataObject approvalDO) throws Exception;

	public void deleteZiaNotification(DataObject notificationDO) throws Exception;

	public void loadZiaBotInStartup() throws Exception;

	public void loadZiaBot(Long portalId) throws Exception;

	public void defaultTrainingForApprovalPrediction() throws Exception;

	public void initializeMCPServers() throws Exception;

	public void doPlatformAIFolderCorrection();

	/**
	 * functionId and, below, actionId are primitive longs, so null cannot be passed.
	 */
	public JSONObject getCustomFunctionUsedInBot(long functionId);

	public void deleteZiaBotAction(long actionId);

	public void updateZiaBotAction(JSONObject actionJSON) throws Exception;

	public Boolean isZiaBotActionButtonEntity(Entity entity) throws Exception;

	public Criteria getAdditionalEntityCriteria(Entity entity, boolean isListView) throws Exception;

	/**
	 * The user id arrives as a String and no checked exception is declared.
	 */
	public DataObject validateAndGetUserDO(String userId);

	public Boolean isConfigurationReferenced(Long configId) throws Exception;

	public HashMap getAllCompletedStatus(boolean includeInactive) throws Exception;

	public Hashtable getAllActiveRequestClosureCodes() throws Exception;

	public Long getStatusId(String statusName) throws Exception;

	public void renameOLAName(String oldName, String newName, Long olaId) throws Exception;

	public void deleteFromOLA(String name, Long olaId) throws Exception;

	public Boolean canUserAddOrEditProject(Long userId) throws Exception;

	public Boolean canShowUnverifiedNotification() throws Exception;

	/**
	 * params is a raw HashMap, so entries are unchecked.
	 */
	public SelectQuery getSelectQuery(String tableName, String viewName, String module, HashMap params, HttpServletRequest request) throws Exception;

	public void applyRequesterCriteria(SelectQuery query, Long userId) throws Exception;

	public SelectQuery getSolutionsSelectQuery() throws Exception;

	public Boolean checkRoleTOPermisson(Long userId, String permission) throws Exception;

	/**
	 * Declares no checked exception; isPublic is a primitive boolean.
	 */
	public JSONObject getAnnouncementDetailsAsJSON(ArrayList<Long> announcementIds, boolean isPublic);

	/**
	 * count is a primitive int next to a Long userId.
	 */
	public ArrayList<Long> getAnnouncementIds(String type, int count, Long userId);

	/**
	 * oldUsers and newUsers are raw Hashtables, as in the group-edit check below.
	 */
	public void updateUsersForGroupChat(Long groupId, Long chatId, Hashtable oldUsers, Hashtable newUsers) throws Exception;

	public void deleteSupportGroupChat(Long groupId, Long chatId) throws Exception;

	public void endCollaboratorsChat(Long requestId) throws Exception;

	public Hashtable getQueueTechnicians(String queueId) throws Exception;

	public boolean isSupportGroupMandate() throws Exception;

	public boolean isTechnicianChatEnabled() throws Exception;

	public boolean isClosedChatEnabled() throws Exception;

	public boolean isChatDuringOpHoursEnabled() throws Exception;

	public boolean isCollaboratorsChatEnabled() throws Exception;

	/**
	 * The action String is passed with the JSON response and the APIRequest.
	 */
	public void addOrRemoveUserFromChats(JSONObject responseObj, APIRequest apiRequest, String action) throws Exception;

	public void handleUserChannels(String action, Long userId, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception;

	public void checkUserParticipatedChannelsOnGroupEdit(Hashtable oldUsers, Hashtable newUsers) throws Exception;

	public DataObject getRequestersWO(Long[] userIds) throws Exception;

	public void addEmailToRejectedEmail(ArrayList emailIds) throws Exception;

	public void deleteWOOnUnknownUserRejection(Long[] userIds) throws Exception;

	/**
	 * Overload taking an array of user ids; the form below takes a requesters DataObject plus a
	 * single userId.
	 */
	public void activateUnknownUsersWO(Long[] userIds, Long siteId, Long departmentId, Long approvedBy) throws Exception;

	public void activateUnknownUsersWO(DataObject requestersDO, Long userId, Long siteId, Long departmentId, Long approvedBy) throws Exception;

	/**
	 * isArchived is a boxed Boolean, so null is possible at the type level.
	 */
	public ListResponse getActivityList(JSONObject inputData, Boolean isArchived) throws Exception;

	public boolean validateAssociatedAssetsForRequester(Long requesterId) throws Exception;

	public Criteria getGroupRestrictionCriteria(String tableAlias) throws Exception;

	public String getQueueName(Long queueId) throws Exception;

	public Long getSiteIDForQueueID(Long queueId) throws Exception;
	public void deleteUnresolvedOrgRoleApprovals(Long userId) throws Exception;
	public void handleEntityDelete(String parameter, Long[] ids) throws Exception;

	/**
	 * Declares no checked exception, so implementations cannot throw checked exceptions from it.
	 */
	public void handleEntityForIntegration(String entityName, Long entityId, EntityBeanObject oldBean, EntityBeanObject newBean);

	/**
	 * Same ReadOnlyMap<Long, String> return type as the annotated stage method above, without the
	 * annotation.
	 */
	public ReadOnlyMap<Long, String> getAllTemplates() throws Exception;


	public String getOauthCredentialIDForOpOdMigration() throws Exception;

	public JSONObject getLocationObject(String locationPath)throws Exception;
	
	/**
	 * spaceIds is typed Object, so the compiler accepts any argument.
	 */
	public void addHistoryForSpaceAssetAsso(Long requestId, Long approvalId, Object spaceIds);
	/**
	 * Lacks public yet is still public, being an interface member.
	 */
	void addHistoryForChildEntity(String childEntity, String childId, DataObject updatedDo) throws Exception;

	public String getNameForSpace(Long reference) throws Exception;

	public JSONObject getAssociatedSpaceForAssetAsJSON(Long childID) ;

	public JSONArray getAssociatedASSETsAsJSON(Long childID);

	public Long getSpaceIDForImport(JSONObject singleContent, String location) throws Exception;

	public void attachSReqAndTaskInput(Long reference, DataObject TaskDO) throws Exception;

	/**
	 * Parameter order is date, noDays, mins, hrs; getTimeDuration below takes hrs before mins, so
	 * a call copied between them must swap those two arguments.
	 */
	public Long findTime(Long date, Long noDays, Long mins, Long hrs, Long calenderId, Long cronId, Boolean upto, Boolean isFixedStart, Boolean ignoreBH) throws Exception;

	/**
	 * Here hrs precedes mins, the reverse of findTime, and all three Boolean flags are boxed.
	 */
	public Long getTimeDuration(Long date, Long hrs, Long mins, Long calenderId, Boolean withrespectivetime, Boolean isFixedStart, Boolean ignoreBH) throws Exception;
	public boolean isRequeterChatEnabledForTech(Long technician) throws Exception;

	/**
	 * No checked exception is declared on this or the two deleted-field handlers below.
	 */
	public void checkAndHandleInactiveFieldForWF(String domainName, DataObject DO, String fieldName, String displayName, String type);
	/**
	 * Package visibility is not implied by the missing public; interface methods are always
	 * public.
	 */
	void reloadChatCacheOnUsermerge(Long fromId) throws Exception;
	public void checkAndHandleDeletedFieldForWF(String workflow, Row fieldInfoRow);
	
	public void checkAndHandleUDFDeletedFieldForWF(String workflow, Long uniqueId, String displayName);

	public JSONObject getIntegrationService(String domain);
	public boolean isTelephonyEnabled(Long technician) throws Exception;

	public boolean isCallActive(Long technician);

	public void handleUserDeleteForTelephony(Long technician) throws Exception;
	
	public void deregisterExtension(String callingDomain) throws Exception; 

	public void initApnsClient(HashMap requestMap) throws Exception;

	public String getMSTeamsDynamicThrottleKey() throws Exception;

    public  String getWhatsAppDynamicThrottleKey()throws Exception;

	public JSONObject importProject(JSONObject response) throws Exception;
	
	public String getFullPath(String name, Long path) throws Exception;
	
	public boolean isTimesheetEnabled() throws Exception;
	
	public void transformDateFields(JSONObject condition,Entity entity) throws Exception;
	
	public boolean isApproverOfRequest(Long requestId, String userId) throws Exception;

	public String getMSOutlookDynamicThrottleKey(HttpServletRequest request) throws Exception;

    public String getMSCalendarDynamicThrottleKey(HttpServletRequest request) throws Exception;
	
	/**
	 * Both arguments are Strings differing only in case (mdmpKey and MDMP_KEY), so their order is
	 * not type-checked.
	 */
	public boolean isMDMPKeyValid(String mdmpKey, String MDMP_KEY);

	/**
	 * zohoAppsList is a raw List and no checked exception is declared.
	 */
	public void testConnectionAndSyncMenus(Boolean errorResponse, JSONObject responseObj, JSONObject postObj, List zohoAppsList,
			SDPAPIForm sdpAPIForm, MessageUtil messageUtil, Long userId);

	/**
	 * Accepts any Object and returns nothing.
	 */
	public void SDPMenuAPIGetResponse(Object value);

	public void loadSite24x7Configuration();

	public  void updateDCMDMPSameParam();
	
	public void initBotCommands(Long botId);

	public String getMEAppURL(String applicationName) throws Exception;

	public boolean isMEAppEnabled(String applicationName, String options) throws Exception;

	public boolean isMEAppIntegrated(String applicationName) throws Exception;
	
	public Boolean msSubscriptionAction(String action) throws Exception;

	public Criteria getCriteriaForModuleReports(String type,String value) throws Exception;

        /**
         * fieldDiffMap maps String keys to FieldDiff values, and oldBean and newBean are both
         * EntityBeanObject, so their order is not type-checked.
         */
        public void invokeProjectCustomTrigger(String projectTrigger, String entityPlural, EntityBeanObject oldBean, EntityBeanObject newBean, Map<String, FieldDiff> fieldDiffMap, String type, JSONObject extraParams) throws Exception; //No I18N
	public EntityBeanObject getReleaseBeanWithReqFields(Long releaseId, List<String> reqFields,boolean isReadOp, Long userId) throws Exception;

	/**
	 * Three Long ids, portalId, userId and id, are adjacent, so the compiler cannot detect them
	 * being swapped.
	 */
	public boolean validateProfilePicURLForReactedBy(String value, Long commentId, Long portalId, Long userId, Long id, String callingDomain) throws Exception;

	public JSONArray getSupportGroupsMapping(String source) throws Exception;

	public void deleteSupportGroupMapping(Long mappingId) throws Exception;

	public Hashtable getAllUserAssets() throws Exception;

	/**
	 * Returns a plain Object, so the caller must cast it.
	 */
	public Object getDefaultConfigValue(String serviceName)throws Exception;

	public void mapSupportGroups(String source, JSONObject mappingJSON) throws Exception;

	public String getIntegProdName();
    
    /**
     * Declares MailException instead of Exception, so implementations may throw only MailException
     * or its subtypes as checked exceptions here.
     */
    public HashMap<String, Integer> moveMailsToInbox() throws MailException;

	/**
	 * Same MailException limit as above; mailIds is a single String rather than a collection.
	 */
	public HashMap<String, String> getSampleMail(String mailIds, String subject)throws MailException;


	public ArrayList<String> getImageSupportedNotifyTypeFromRules();

    public void clearMailProcessingErrorFlag();

	/**
	 * Takes the executor data together with two JSON objects; the method returns nothing.
	 */
	public void handleBackwardCompatibilityForReqCF(ExternalActionExecutorData executorData,	JSONObject requestParams, JSONObject apiPostData) throws Exception;

	public void assoDependentRequests(Long requestId, Long[] requestIds, Long userId) throws Exception;

	public JSONObject getTemplateFieldsJSON(Long templateId,String apiVersion, String admin) throws Exception;
    
    public Long getTemplateID(String templateName) throws Exception;

    
	/**
	 * Each search-object builder here takes a raw ArrayList plus a primitive int currentAuthLevel.
	 */
	public JSONArray getWOSearchObject(ArrayList wosList, int currentAuthLevel) throws Exception;

	public JSONArray getArcWOSearchObject(ArrayList arcwolist, int currentAuthLevel) throws Exception;

	public JSONArray getSolutionSearchObject(ArrayList entityList, int currentAuthLevel) throws Exception;

	public JSONArray getUserSearchObject(ArrayList userList, int currentAuthLevel) throws Exception;

	public JSONArray getChangeSearchObject(ArrayList wosList, int currentAuthLevel) throws Exception;

	public JSONArray getAssetSearchObject(ArrayList assetList, int currentAuthLevel) throws Exception;

	/**
	 * Returns a raw ArrayList chosen by the type String.
	 */
	public ArrayList getSearchedIdsList(String searchParam, String type) throws Exception;

	public JSONArray getWODataToIndex(ArrayList toIndexList) throws Exception;

	public JSONArray getUserDataToIndex(ArrayList toIndexList) throws Exception;

	public JSONArray getAssetDataToIndex(ArrayList toIndexList) throws Exception;

	public JSONArray getConversationDataToIndex(ArrayList workOrderNote) throws Exception;

	public JSONArray getArcConversationDataToIndex(ArrayList workOrderNote) throws Exception;

	/**
	 * Returns typed ArrayList<String> from a raw ArrayList argument.
	 */
	public ArrayList<String> getConversationIndexKeyId(ArrayList workOrderNote) throws Exception;

	public JSONArray getAdditionalFieldsColumns(List domainNames, String additionalParams, String dataModel) throws Exception;

	/**
	 * Returns Object, not a specific id type, so callers must cast.
	 */
	public Object getApprovalStatusId(String statusName) throws Exception;

	/**
	 * The method name begins with a capital letter; it returns a raw HashMap and declares no
	 * exception.
	 */
	public HashMap ChannelDetailsOpsFromCache(Long socialChannelId, String operation);

	public boolean isSDPExtChatEnabled() throws Exception;

	public JSONObject sendPluginNotification(JSONObject apiObject, Long ciId) throws Exception;

	public Integer getADMPBuildNumber() throws Exception;

	/**
	 * Takes both passwordId and dialogPassword, plus three other String parameters whose order is
	 * unchecked.
	 */
	public String testPamConnection(String dialogPort, String ipaddr, String dialogUserName,
								  Long passwordId, String dialogPassword) throws Exception;												  

	public Map<String, String> getActiveChangeRolesVariables() throws Exception;
	
	public Boolean checkIfINCLUDEEXCLUDESGConfigured() throws Exception;

	public DataObject getCredProtocolsDO()throws Exception;

	public ArrayList getUsersWithRole(String roleName) throws Exception;

	/**
	 * Returns Object from a column name, a Criteria and the letter String.
	 */
	public Object getResultObject(String columnName, Criteria c, String letter)throws Exception;

	public Boolean isAvayaJarPresent() throws Exception;

	public void getAdditionalFieldsFromMpp(HttpServletRequest request, HttpServletResponse response) throws Exception;

	/**
	 * Returns the concrete DefaultAccessControlManager class rather than an interface type.
	 */
	public   DefaultAccessControlManager getSDAccessControlManager();
	
	public void  resetChangeThreadLocal() throws Exception;
	public boolean solutionAuthorizationForNonLogin(Long sid) throws Exception;

	public void modifySolutionResultForNonLoginUser(Long sId, URIParseResult parsedURI, APIRequest request) throws Exception;
	
    public boolean getIsIntegrationServiceEnabled(String integratedService) throws Exception;
    
    public String addServiceCategoryEntries(String callerName, String createdUserID, String displayName) throws Exception;

	public void addAPMIntegrationConf(HttpServletRequest request) throws Exception;

	public void addOPMIntegrationConf(HttpServletRequest request) throws Exception;

	public void updateCommentCount(Boolean isPublic, Long requestId) throws Exception;


	/**
	 * Writes org.json.JSONObject in full, though it is the same type as the imported JSONObject;
	 * primitive timeOut, payloadSize and startTime cannot be null.
	 */
	public JSONObject notifyToOtherAppServer(String host,String port, String cacheName, int timeOut, org.json.JSONObject jsonObject,String contentType,boolean deleteMsg,long payloadSize,long startTime);
	public void notifyCacheSyncToOtherAppServer(String host, JSONObject values);
	public void changeToStandaloneIfAttachPathDown();
	/**
	 * Declares only IOException, so this is the one method taking a java.nio Path that callers
	 * handle as I/O failure.
	 */
	public void registerAll(Path start) throws IOException;
	public void addFileSyncEntryForAllSecondary(String host,String type ,boolean syncIsDelete,boolean isreload);
	public String appendZiaParserContent(String body, String info);
	public String getZiaParserSubject() ;
	/**
	 * The boolean argument is primitive, and the result is a typed HashMap<String, String>.
	 */
	public HashMap<String,String> getZiaParserSupportedFields(boolean is_zia_parser_enabled) ;
	public Map<String, Map<String, Object>> getZiaParserSupportedActionsMap() ;
	public void clearZiaParserNotificationCache() ;
	public String getZiaParserInfoContentForDollarVariable(boolean isZiaParserEnabled) ;

	public boolean checkTemplateAvailability4User(Long userId, Long templateId) throws Exception;

	public ArrayList getRolesWithPermission(String permission) throws Exception;

	public DataObject getRequestTemplateDO(Long templateId) throws Exception;

	public String getDefaultTelephonyServiceName();

	public Boolean isZohoTelephonyIntegrated();

	public Boolean isDMSAlive() throws Exception;

	public JSONObject getZTTokens(String code, Long user) throws Exception;

	public void addOrRemoveUsersForZohoTelephony(JSONObject responseObj, APIRequest apiRequest, String action,
			EntityEvent eventInfo) throws Exception;

	public void removeUserFromZohoTelephony(Long userid, String email) throws Exception;

	public Boolean isUserTechinDefaultIT(Long requesterId) throws Exception;

	public boolean isZiaAgentEnabled();

	public void checkAndHandleZiaAgents(Long instanceId);

	public void disableZiaParser(Long orgId);

	public void copyPlatformAIConfForPortal(Long newPortalId);

	public void deletePlatformAIConfForPortal(Long portalId1);

	/**
	 * Overload of the two-argument notifySystemError with serviceName appended; the argument count
	 * selects between them.
	 */
	public void notifySystemError(String errorDetails, String stackTrace, String serviceName) throws Exception;

    /**
     * Returns formatted performedBy text for history logs.
     *
     * @param messageID i18n message id
     * @param bundle i18n bundle
     * @return formatted performedBy string
     */
	public String getPerformedByForHistory(String messageID,SDResourceBundle bundle);

   /**
     * Returns formatted vendorName text for history logs.
     *
     * @param messageID i18n message id
     * @param bundle i18n bundle
     * @return formatted vendorName string
     */
	public String getVendorForHistory(String messageID,SDResourceBundle bundle);

	/**
	 * notifyType is a String and isTechNotify a primitive boolean; the result is primitive and so
	 * never null.
	 */
	public boolean isMessageSendable(String notifyType, boolean isTechNotify) throws Exception;
}
