/*
 * Declares, with no implementation, a contract of methods that take account, site, user,
 * technician and entity ids or names and return ids, maps, lists, query Criteria, DataObjects,
 * JSON values or flags. Some methods return nothing and take a query, JSON object, map or form, so
 * their effect can only reach the caller through those arguments. The interface fixes only
 * signatures and a set of shared String and int constants; it sets no call order and holds no
 * state of its own. Most methods declare throws Exception, so callers must catch or rethrow it,
 * while implementations of the rest cannot throw checked exceptions. Many signatures use raw
 * collection types, so callers must cast the elements they read.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Every member is implicitly public; fields are also implicitly static and final, and methods are
 * abstract, so a concrete implementing class must define every method declared here.
 */
public interface MSPDeskUtilStub {

	/**
	 * These String fields omit final but are still final, because interface fields always are;
	 * each is set from a literal, so it is a constant that using code copies in when built, and
	 * changing a value means rebuilding every class that reads it.
	 */
	public static String ASSOCIATE = "associate";
	public static String DISSOCIATE = "dissociate";
	public static String BULK_ASSOCIATE = "bulkassociate";
	public static String BULK_DISSOCIATE = "bulkdissociate";
	public static String GLOBAL_ASSOCIATE = "globalassociate";
	public static String SDCHANGEMANAGER = "SDChangeManager";
	/**
	 * The three levels are distinct ints (3, 2, 1), so they can serve as switch case labels; any
	 * code that compares them by size depends on this descending order.
	 */
	public static final int SDADMIN	= 3;
	public static final int SDACCOUNTADMIN = 2;
	public static final int SDSITEADMIN	= 1;	

	/**
	 * These criterion codes are distinct compile-time ints (200, 201, 203, 301, 401), so they can
	 * be switch case labels; a new code must not reuse one of these values.
	 */
	public static final int POCCRIT = 200;
	public static final int ACC_ADD_CRIT = 201;
	public static final int REQ_PRODUCT_CRIT = 203;	
	public static final int ACCOUNTMANAGERCRIT = 301;
	public static final int ACCOUNTCRIT = 401;


	/**
	 * The final modifier on an abstract method's parameter is not part of the signature, so an
	 * implementation may declare the parameter without final and still override this method.
	 */
	public DataObject getEnabledCategories(final Long accountId, boolean previousOnly) throws Exception;


	/**
	 * Returns a raw ArrayList, so the element type is not fixed here and callers must cast each
	 * element they read.
	 */
	public ArrayList getAccountsForItem(final String itemName, final String titleName, final String viewName, final String itemID) throws Exception;



	public boolean showMSPProblems();

	public boolean showMSPRequestsForProblemAssociation();
	/**
	 * Takes the change id as a String, unlike moveDependencies below, which takes a Long, so
	 * callers holding a Long must convert it first.
	 */
	public void changeSite(String changeId, String additionalValue) throws Exception;

	public void moveDependencies(final Long changeId, final Long accountId, final Long dependencyId) throws Exception;

	public boolean isNotificationEnabled(final String configMethod, final Long accountId) throws Exception;

	public void checkLatestVersion(final ResourceBundle resourceBundle) throws Exception;
	public JSONObject getMSPAssociationJSON(final String moduleName, final String itemId, final Long itemHorizontId);

	public Long getAccountIdForRequester(final String requester) throws Exception;

	public Long getWOAccountId(final Long wo) throws Exception;

	public Long getEntityAccountID(String entityName, final Long horizontVal) throws Exception;

	/**
	 * The raw Collection and Map types leave the id and entry types open; callers must match
	 * whatever an implementation stores.
	 */
	public Map getTechniciansForSites(final Collection siteIds, final boolean includeAccountAdmin) throws Exception;

	public Map getTechniciansForSite(final Long siteId) throws Exception;

	public Long getAccountIdForEmailAddress(final String emailAddress) throws Exception;

	public Long getAccountIdForEmailAddresses(final String emailAddresses) throws Exception;

	/**
	 * Declares no checked exception, so an implementation cannot throw Exception here; the result
	 * is a raw Map whose key and value types the signature does not fix.
	 */
	public Map sortMapByValue(Map map);

	public Long getAccountForDomain(final Long domainName) throws Exception;

	public Long getAccountForCAB(final Long cabId) throws Exception;

	public DataObject getAccountActiveUsers(final Long accountIds) throws Exception;

	public Map getUserSites(final Long userId) throws Exception;

	public Long getUserIdForUserNameSite(final Long accountId, final String loginName, final Long siteId) throws Exception;

	/**
	 * Overloaded with a form that also takes a site id; a call with one String argument resolves
	 * to this form at compile time.
	 */
	public Map getTechsWithRole(final String role) throws Exception;

	public Map getTechsWithRole(final String role, final Long siteID) throws Exception;

	public Map getTechsWithImpliedRole(final String role) throws Exception;

	public Map getTechsWithImpliedRole(final String role, final Long siteID) throws Exception;

	public Map getViewAllTechs() throws Exception;

	public Map getViewAllTechs(final Long siteID) throws Exception;


	public String getSiteFromXML(final Document document) throws Exception;
	
	public void handleECMSPSyncRemoval();

	public void setMspEnableCallMadeForECMSP(boolean callMade);
	/**
	 * Declares no checked exception and returns a raw Hashtable, so callers cast the keys and
	 * values they read.
	 */
	public Hashtable getLoginCookies(final Long accountID);

	public Long getAssetAccountID(final Long assetId) throws Exception;

	public String getAccountName(final Long accountId) throws Exception;


	public boolean hasPermissionToAssociateContract() throws Exception;

	public boolean hasPermissionToMarkAWorklogBilled() throws Exception;

	public Long getAccountIdFromQueueMail(String queueMail) throws Exception;
	public void backUpIntegrations(boolean replaceExistingBackup) throws Exception;

	public void restoreIntegrations(boolean deleteBackupFile) throws Exception;

	public void updateMEIntegrationConfiguration(final String zcId, String accountId) throws Exception;
	public Criteria getShareAssetCriteria(final Long shareUserIds, final String orgAsset) throws Exception;

	public Vector<Long> getSharedAssets(final Long userId, final Object[] primaryKeyValues) throws Exception;

	public Long getAgreementAccount(final Long agreementId) throws Exception;
	public Map getAgreementSites(final Long agreementId) throws Exception;
	/**
	 * Three overloads share this name; a call passing a literal null as the only argument does not
	 * compile, because neither the Long nor the String form is more specific than the other.
	 */
	public HashMap getMSPSenderInfo(final Long reqID) throws Exception;
	public HashMap getMSPSenderInfo(final String sendersEMail) throws Exception;
	public HashMap getMSPSenderInfo(final String sendersEMail, String requesterName) throws Exception;

	public boolean showRecentItems() throws Exception;

	public DataObject getNotDeletedSites(final String[] deletedSiteNames) throws Exception;
	/**
	 * Takes and returns a primitive long, so passing a null Long unboxes and throws
	 * NullPointerException before the method is reached.
	 */
	public long getUnassignedDepartmentForSite(final long siteID) throws Exception;

	public boolean hasImpliedRole(final Long loggedinUserId, final String roleName) throws Exception;

	public Long getSiteForWorkOrder(final Long workOrderId) throws Exception;

	public String getAccountURLForLoginName(final String loginName, final String domainName) throws Exception;

	public LinkedHashMap getQueuesForSite(final Long siteId) throws Exception;
	public boolean checkSecondaryReqEmail(final Long accountId, final String[] queueMail) throws Exception;

	public String getNotificationContent(final String string, final Column column, final Long siteID) throws Exception;
	
	public Long getAccountIdForLoginName(String loginName, String domain) throws Exception;
	
	public boolean overrideUserSite() throws Exception;

	/**
	 * Unlike most maps here this one is typed, so callers get String keys and Long values without
	 * casting.
	 */
	public Map<String, Long> getLoginNamesVsUserIdsForAccount(Long accountId)  throws Exception; 

	public Hashtable getTechPeers(Long techId, final Long siteId) throws Exception;

	public boolean isFirstRespChecked(final String moduleName) throws Exception;
	public List<Long> getTechAccountReferSites(final Long orgId, int currentRolecount)  throws Exception; 
    
    public Long getPOAccountId(final Long purchaseOrderId) throws Exception;
	

	/**
	 * The site id is a primitive long, so a null Long argument throws NullPointerException on
	 * unboxing; the other six arguments are objects and may be passed as null.
	 */
	public boolean checkZRStaticDO(long siteId, String critName, String conditionName, String critValue, String tableName, String colName, Long userId) throws Exception;

	public void handleTechAccMappings(final Long userId, final DataObject dataObject, final Long techAccountId, final String techAccountLoginName, final boolean mailSent) throws Exception;

	public void handleConfigurationImport(final Properties properties) throws Exception;
	
	public Long getSiteAccountModelTimestamp() throws Exception;
	
	public List getAllAccountManagers(final Long accountID, Long siteID) throws Exception;
	
	public Long getAccountManagersRoleId() throws Exception;
	
	public Long getPointOfContactRoleId() throws Exception;
	
	public Criteria getAdLoginDomainsCriteria(Long siteID, boolean isMSPEnabled) throws Exception;

	public SelectQueryImpl getSqlToGetAllAdDomains(Long siteID) throws Exception;
	
	public String getLogoUrl();
	
	public boolean isChangeSharedToUser(Long techID, Long userID) throws Exception;
	
	public ArrayList getAccountsForTemplate(final Long templateID, String moduleName) throws Exception;
	
	public boolean isMSPRequester(Long userID) throws Exception;
	
	public boolean canSetAccountCookies(HttpServletRequest request) throws Exception;
	
	public boolean isMSPRequester(Long userId, String siteName) throws Exception;
	
	/**
	 * Returns void, so any result must be written into the passed DataObject, Row, list or
	 * userJSON map.
	 */
	public void modifyGetAllUserJson(DataObject userDO,Row userRow, List<String> requiredColumns, HashMap userJSON)throws Exception;
	
	public boolean isAccInfoIconEnabledForUser(final Long userID) throws Exception;
	
	public boolean isGoogleAnalyticsEnabled();
	
	public String getOptionName(String propertyName);
	
	public HashMap getSCPPlaceholderMap(HashMap placeHolderMap);
	
	public JSONObject getSurveyHeaderDetails(String moduleName)throws Exception;
	
	public boolean isChangeAccessibletoUser(Long userId, Long workorderId, boolean viewall) throws Exception;

	public boolean canModifyIsBillableWorkLogField() throws Exception;
	
	public Long getUserIdForOTPLogin(String loginName) throws Exception;
	
	/**
	 * The three OTP methods declare no checked exception, so implementations must handle failures
	 * inside them.
	 */
	public String getOTPforLogin(String loginName);
	
	/**
	 * Returns a Long wrapper; unboxing the result into a long throws NullPointerException if an
	 * implementation returns null.
	 */
	public Long getOTPExpiryTime(String loginName);
	
	public void removeOTPforLogin(String loginName);

	public String getDomainNameforLogin(String loginName) throws Exception;
	
	public boolean isCXPortalAccessible(Long acc_id) throws Exception;
	
	public boolean isLoginEnabledForPortal(Long acc_id) throws Exception;
	
	public Criteria getAccessibleProjectsCriteria(final Long userID, final String moduleName) throws Exception;
	
	public boolean checkAccessForViewAllProjects() throws Exception;
	
	/**
	 * Returns void, so any change to the query must be made on the passed SelectQuery object.
	 */
	public void modifyProjectScopeSQL(final SelectQuery sQuery, final String moduleName) throws Exception;
	
	public Criteria getAllowedProjectMembersCriteria(final Long projectID) throws Exception;
	
	public Criteria getAllowedProjectTemplateMembersCriteria(final Long projectTempID) throws Exception; 
	
	public boolean isTFA_ApplicableforUser(Long userId);
	
	/**
	 * Returns void and throws no checked exception, so any change to the rules must be made on the
	 * passed JSONObject.
	 */
	public void retainDefaultAccessRuleOnlyForMSP(JSONObject accessRules);
	
	public boolean isDefaultCABFeatureEnabled();

	public JSONObject getAccountJSON(final Long accountId) throws Exception;
	
	public Long getCurrentAccountForECMSP() throws Exception;
	 
	public boolean validateChangeAccountAndCAB(Long cabId, Long accountId) throws Exception;
	
	public boolean isUserEligibleForMail(Long techId, Long siteId, String mailId) throws Exception;

	public void updateSDPAppObj(final JSONObject requestObj, Long ruleId, HttpServletRequest request) throws Exception;

	public List getDepartmentIDsForAccounts(final Long[] roleIds) throws Exception;

	public boolean checkproblemincidentaccountrestriction(Long appportID, Long probID) throws Exception;

	public boolean checkproblemchangeaccountrestriction(Long appportID, Long probID) throws Exception;

	/**
	 * Has no public modifier but is still public, since every interface method is; an
	 * implementation must declare it public or it fails to compile.
	 */
	void automationbundleLicenseChange() throws Exception;

	public boolean hasPermissionToViewAssociatedBillingContract() throws Exception;

	/**
	 * Returns a Boolean object rather than a boolean, so using a null result directly in a
	 * condition throws NullPointerException.
	 */
	public Boolean getGeneralTaskAccountMandatory() throws Exception;

	/**
	 * Returns void, so any change must be made on the passed list.
	 */
	public void handleAllowedParentAliasesForRequestMetricsForMSP(ArrayList<String> allowedParentAliasesForRequestMetrics);
	
	public Criteria modifyCriteriaforReportFolders(Criteria crit) throws Exception;

	/**
	 * Declares no checked exception and returns void, so any change must land on the passed report
	 * config object.
	 */
	public void updateAccountSiteInAPIReportConfig(APIReportConfig reportConfig, String accountName, String siteName);

	public String handleAccountSiteFilterInReportTitle(String title, String accountName, String siteName);

	public String[] validateChangeIncidentsAccountRestriction(Long accountId, String[] incidentsId) throws Exception;

	public void modifyIntegrationJSONForMSP(final String appName, final Long accountId, final JSONObject integrationJson);

	public boolean is_AD_SSP_ApplicableForUser(String domainName, String siteName);
	
	public boolean showMSPRequestsForChangeAssociation();

	public boolean isOutgoingConfigured(Long acc_id) throws Exception;
	
	public Long getAccountIdForEntityId(String entityName, Long id) throws Exception;
	
	public ArrayList<String> mspVariablesSupportedNotifType() throws Exception;

	public HashMap addMSPVariables(HashMap variableMap, ResourceBundle bundle) throws Exception;

	public NotificationContentForm modifyNotifyFormForMSP(NotificationContentForm form, EntityBeanObject ebObj) throws Exception;
		
	public Long getAccountIdOfOutgoingServer(String senderEmailAddr, String domainName, Long accid) throws Exception;
	/**
	 * Declares no checked exception, unlike most methods here, so an implementation must handle
	 * failures itself.
	 */
	public String setAccountInThreadLocal(String USERTHREADLOCAL) ;

    public List handleThreadLocalForWFNotification(String workflowName,EntityDOHolder dObject) throws Exception;

	public Long getColumnModuleID(Long fieldID) throws Exception;

	public boolean checkcolumnModIdIsParent(Long child, Long parent) throws Exception;

	public Criteria getTemplateCritBasedOnAccount(Criteria critera) throws Exception;

	public boolean isUserAuthorised(final String userId, final String roleName) throws Exception;

	public boolean checkRequesterAndAccount(Long setId, Long setId2, boolean fireNotifyEvent, boolean value) throws Exception;

	public boolean roleCanbeAdded(final Long roleID, final Long accId) throws Exception;

	public String getColumnIdForSurveyCrit(String columnCriteria) throws Exception;

	public Column getSurveyRuleCrit(String ruleCriteria) throws Exception;

	public void createSelectQueryForSCP(SelectQueryImpl query) throws Exception;

	public boolean isSurveyLoginInvalid(Long userId, HttpServletRequest request) throws Exception;

    public JSONArray getCritValuesForSCP(String valueType, ArrayList groupValues) throws Exception;

    public boolean isSurveyLoginRequired() throws Exception;

    /**
     * Returns Object[], so the element types and array length are not fixed by the signature and
     * callers must check and cast each element.
     */
    public Object[] getRuleCritForSurvey(int workorderCriteriaSize) throws Exception;

    public Criteria getPOCCrit(String value, Column castColumn) throws Exception;

    public boolean isTechnicianCheckBasedOnLogin() throws Exception;

	/**
	 * Takes raw ArrayList arguments for names and skill ids, so the element types are not checked
	 * when the call is compiled.
	 */
	public ArrayList getMSPUsers(Long accountid, EntityBeanObject ebObj, ArrayList names, ArrayList skillIds) throws Exception;

	/**
	 * The boolean[] argument is an array, so an implementation can write values into it that the
	 * caller sees after the call returns.
	 */
	public String[] modifyNotificationContentForMSP(String[] placeHolder, String template, Long accId, Entity bundleEntity, boolean[] displayHoriFlag) throws Exception;

	public ArrayList getallUserForOrgRolePerformanceSettingsSCP(String[] userIdString , JSONObject configObj);

	public String getJobSheetFileName(Long jobSheetId);

	public boolean isBundlingFeatureEnabledForMSP() throws Exception;

	public Long getAccountIdFromResourceMapping(String poNumber);

	public void scheduleScanAccountSpecific() throws Exception;

	/**
	 * Takes a Long and declares no checked exception; it returns void, so it offers no result for
	 * callers to check.
	 */
	public void setThreadLocal(Long accId);

    public Long getAccountIdForDomain(Long resourceId) throws Exception;

	/**
	 * Declares no checked exception and returns a Long wrapper, so callers unboxing it must allow
	 * for a null result.
	 */
	public Long getCustomerIdForAPICall();

	public boolean checkSiteAccessForAccMgr(Long poNum) throws Exception;

	public Long getSamlMappingIdForAccount(Long accountId)throws Exception;

	public boolean isSAMLEnabledForSP(Long vendorId) throws Exception;

	public boolean checkForIncludeMSPAccountMapping(String methodName) throws Exception;

	public boolean checkForIncludeNullAccountMapping(String methodName) throws Exception;

	/**
	 * The map parameter is typed as String keys to lists of Strings, so callers must build it with
	 * exactly those types.
	 */
	public boolean skipAccountCriteriaForAPI(ListInfo listInfo, String mod_name, HashMap<String, List<String>> moduleSharedMap) throws Exception;

	/**
	 * The JSONArray result comes from an implementation; the signature leaves open whether it is
	 * the same array object that was passed in.
	 */
	public JSONArray modifyJsonForOPMIntegrationForMSP(JSONArray propertyArray, String assocModName) throws Exception;
	
	/**
	 * Declared with throws Exception like most methods here, so callers must catch or rethrow it.
	 */
	public String getOrganizationName() throws Exception;

}
