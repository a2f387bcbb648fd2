/*
 * Implements the MSPDeskUtilStub contract with members that all end the same way. Each raises an
 * UnsupportedOperationException carrying the one shared message, as its first and only statement,
 * before it reads any argument or touches the database, a request or thread-local state. No member
 * calls another, and the class holds no mutable state, so there is no call order to keep and one
 * instance can serve every thread. A change that gives any member real work must also produce what
 * its signature promises, because no member here returns a value at all.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.MSPDeskUtilStub;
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
 * The implementation of MSPDeskUtilStub that MSPFactory loads by name. Its members serve the managed-service-provider
 * (MSP) and support-centre (SCP) editions: every caller reaches them only behind an MSP or SCP licence check, and
 * neither edition is licensed (the licence grants nothing), so none is reached. Each refuses the call.
 */
public class MSPDeskUtilImpl implements MSPDeskUtilStub {

    /**
     * Every member reports this one message, so a log or stack trace shows the same text whichever
     * method was called. Changing it changes what all of them report.
     */
    private static final String NOT_LICENSED = "The MSP edition is not licensed";

    /**
     * Public and without arguments, because creating the class from its name needs a constructor
     * it can call with none. Nothing is set up here, since the only field is a compile-time
     * constant.
     */
    public MSPDeskUtilImpl() {
    }

    /**
     * Neither accountId nor previousOnly is read. A null account and a real one meet the same
     * exception, so no caller learns anything about categories from the outcome.
     */
    @Override
    public DataObject getEnabledCategories(final Long accountId, boolean previousOnly) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * All four string arguments are ignored, a null itemID included. The declared throws Exception
     * is not what leaves: the refusal is the unchecked UnsupportedOperationException.
     */
    @Override
    public ArrayList getAccountsForItem(final String itemName, final String titleName, final String viewName, final String itemID) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * Declares no checked exception yet still throws, because UnsupportedOperationException
     * extends RuntimeException and may leave a method without a throws clause. A caller expecting
     * a plain true or false gets neither.
     */
    @Override
    public boolean showMSPProblems() {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * No false is ever returned, so a caller cannot read the result as an instruction to hide
     * these requests. It has to handle the exception instead.
     */
    @Override
    public boolean showMSPRequestsForProblemAssociation() {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * The throw comes before anything else, so no site change is written for any changeId. Nothing
     * is left half done for the caller to undo.
     */
    @Override
    public void changeSite(String changeId, String additionalValue) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * Throws before any dependency is moved. The three ids may be null or name missing rows
     * without changing the outcome.
     */
    @Override
    public void moveDependencies(final Long changeId, final Long accountId, final Long dependencyId) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * configMethod and accountId never shape the result, because there is none. A surrounding
     * catch (Exception) also catches this refusal, since it is a RuntimeException.
     */
    @Override
    public boolean isNotificationEnabled(final String configMethod, final Long accountId) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * The resource bundle is never opened, so no missing-key lookup can fail here. The refusal is
     * the only failure the caller sees.
     */
    @Override
    public void checkLatestVersion(final ResourceBundle resourceBundle) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * Gives back no JSONObject, not even an empty one. Code that builds a response from this value
     * cannot count on receiving an object.
     */
    @Override
    public JSONObject getMSPAssociationJSON(final String moduleName, final String itemId, final Long itemHorizontId) {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * Like every Long getter here, it gives no null to mean "no account". The call always ends in
     * the exception, so a caller's null check never runs on its value.
     */
    @Override
    public Long getAccountIdForRequester(final String requester) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Long getWOAccountId(final Long wo) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Long getEntityAccountID(String entityName, final Long horizontVal) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * The collection of site ids is neither iterated nor checked. An empty, null or very large
     * collection all lead to the same immediate exception.
     */
    @Override
    public Map getTechniciansForSites(final Collection siteIds, final boolean includeAccountAdmin) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Map getTechniciansForSite(final Long siteId) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Long getAccountIdForEmailAddress(final String emailAddress) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Long getAccountIdForEmailAddresses(final String emailAddresses) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * Even this general-purpose helper refuses. The map passed in comes back neither sorted nor
     * unchanged, and the map itself is not touched.
     */
    @Override
    public Map sortMapByValue(Map map) {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Long getAccountForDomain(final Long domainName) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Long getAccountForCAB(final Long cabId) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public DataObject getAccountActiveUsers(final Long accountIds) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Map getUserSites(final Long userId) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Long getUserIdForUserNameSite(final Long accountId, final String loginName, final Long siteId) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * Neither getTechsWithRole overload delegates to the other: this one and the siteID variant
     * below each throw directly.
     */
    @Override
    public Map getTechsWithRole(final String role) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Map getTechsWithRole(final String role, final Long siteID) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Map getTechsWithImpliedRole(final String role) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Map getTechsWithImpliedRole(final String role, final Long siteID) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Map getViewAllTechs() throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Map getViewAllTechs(final Long siteID) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * The DOM document is not parsed or walked, so a malformed or null document cannot raise a
     * parsing error. Only UnsupportedOperationException leaves this method.
     */
    @Override
    public String getSiteFromXML(final Document document) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * Void with no throws clause, yet it still throws. A caller that uses it as a fire-and-forget
     * cleanup step will see the unchecked exception propagate.
     */
    @Override
    public void handleECMSPSyncRemoval() {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * The flag is not stored, because the class has no field to hold it. A later call cannot
     * observe whether it was set.
     */
    @Override
    public void setMspEnableCallMadeForECMSP(boolean callMade) {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * No cookies are looked up for the account and no Hashtable is created. The caller gets no
     * empty table to iterate.
     */
    @Override
    public Hashtable getLoginCookies(final Long accountID) {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Long getAssetAccountID(final Long assetId) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public String getAccountName(final Long accountId) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean hasPermissionToAssociateContract() throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean hasPermissionToMarkAWorklogBilled() throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Long getAccountIdFromQueueMail(String queueMail) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * No backup is written, whatever replaceExistingBackup says, so an existing backup file is
     * neither replaced nor kept by this call.
     */
    @Override
    public void backUpIntegrations(boolean replaceExistingBackup) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * deleteBackupFile is never acted on. No file is read, restored or removed before the
     * exception.
     */
    @Override
    public void restoreIntegrations(boolean deleteBackupFile) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public void updateMEIntegrationConfiguration(final String zcId, String accountId) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Criteria getShareAssetCriteria(final Long shareUserIds, final String orgAsset) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * No Vector is built from primaryKeyValues. An empty array, a null one and a full one give the
     * same outcome.
     */
    @Override
    public Vector<Long> getSharedAssets(final Long userId, final Object[] primaryKeyValues) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Long getAgreementAccount(final Long agreementId) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Map getAgreementSites(final Long agreementId) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * The three getMSPSenderInfo overloads each throw on their own. None narrows its arguments and
     * hands off to another.
     */
    @Override
    public HashMap getMSPSenderInfo(final Long reqID) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public HashMap getMSPSenderInfo(final String sendersEMail) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public HashMap getMSPSenderInfo(final String sendersEMail, String requesterName) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean showRecentItems() throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public DataObject getNotDeletedSites(final String[] deletedSiteNames) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * Returns a primitive long, so there is no sentinel such as zero or minus one to signal "no
     * department". Only the exception comes back.
     */
    @Override
    public long getUnassignedDepartmentForSite(final long siteID) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean hasImpliedRole(final Long loggedinUserId, final String roleName) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Long getSiteForWorkOrder(final Long workOrderId) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public String getAccountURLForLoginName(final String loginName, final String domainName) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public LinkedHashMap getQueuesForSite(final Long siteId) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean checkSecondaryReqEmail(final Long accountId, final String[] queueMail) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * The Column argument is not inspected. No notification text is produced for any site, a null
     * siteID included.
     */
    @Override
    public String getNotificationContent(final String string, final Column column, final Long siteID) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Long getAccountIdForLoginName(String loginName, String domain) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean overrideUserSite() throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Map<String, Long> getLoginNamesVsUserIdsForAccount(Long accountId) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Hashtable getTechPeers(Long techId, final Long siteId) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean isFirstRespChecked(final String moduleName) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public List<Long> getTechAccountReferSites(final Long orgId, int currentRolecount) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Long getPOAccountId(final Long purchaseOrderId) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * None of the seven arguments is read, and no query is built from tableName and colName.
     */
    @Override
    public boolean checkZRStaticDO(long siteId, String critName, String conditionName, String critValue, String tableName, String colName, Long userId) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public void handleTechAccMappings(final Long userId, final DataObject dataObject, final Long techAccountId, final String techAccountLoginName, final boolean mailSent) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public void handleConfigurationImport(final Properties properties) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * No timestamp is reported, not even zero. Code that compares timestamps to detect model
     * changes gets no value to compare.
     */
    @Override
    public Long getSiteAccountModelTimestamp() throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public List getAllAccountManagers(final Long accountID, Long siteID) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Long getAccountManagersRoleId() throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Long getPointOfContactRoleId() throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Criteria getAdLoginDomainsCriteria(Long siteID, boolean isMSPEnabled) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public SelectQueryImpl getSqlToGetAllAdDomains(Long siteID) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * Has no throws clause, like the other getters without one. A page asking for the logo URL
     * must catch a RuntimeException here, not a checked exception.
     */
    @Override
    public String getLogoUrl() {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean isChangeSharedToUser(Long techID, Long userID) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public ArrayList getAccountsForTemplate(final Long templateID, String moduleName) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean isMSPRequester(Long userID) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * The HttpServletRequest is neither read nor changed, so no cookie or attribute is set on it
     * before the refusal.
     */
    @Override
    public boolean canSetAccountCookies(HttpServletRequest request) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean isMSPRequester(Long userId, String siteName) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * userJSON is left exactly as given. No column is added or removed before the exception.
     */
    @Override
    public void modifyGetAllUserJson(DataObject userDO,Row userRow, List<String> requiredColumns, HashMap userJSON)throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean isAccInfoIconEnabledForUser(final Long userID) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * No false comes back for the analytics switch. Callers reading it as a simple flag see the
     * exception instead.
     */
    @Override
    public boolean isGoogleAnalyticsEnabled() {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public String getOptionName(String propertyName) {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public HashMap getSCPPlaceholderMap(HashMap placeHolderMap) {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public JSONObject getSurveyHeaderDetails(String moduleName)throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean isChangeAccessibletoUser(Long userId, Long workorderId, boolean viewall) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean canModifyIsBillableWorkLogField() throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Long getUserIdForOTPLogin(String loginName) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * No one-time password is generated or looked up for the login name. None of the members keeps
     * state, so no password is stored for getOTPExpiryTime or removeOTPforLogin to see later.
     */
    @Override
    public String getOTPforLogin(String loginName) {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * No password is issued, so there is no expiry to report. The Long is never returned, null or
     * otherwise.
     */
    @Override
    public Long getOTPExpiryTime(String loginName) {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * Nothing is removed: the login name is not looked up and no stored value changes.
     */
    @Override
    public void removeOTPforLogin(String loginName) {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public String getDomainNameforLogin(String loginName) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean isCXPortalAccessible(Long acc_id) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean isLoginEnabledForPortal(Long acc_id) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Criteria getAccessibleProjectsCriteria(final Long userID, final String moduleName) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean checkAccessForViewAllProjects() throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * The SelectQuery passed in keeps whatever criteria and joins it had, because the method
     * throws before touching it.
     */
    @Override
    public void modifyProjectScopeSQL(final SelectQuery sQuery, final String moduleName) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Criteria getAllowedProjectMembersCriteria(final Long projectID) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Criteria getAllowedProjectTemplateMembersCriteria(final Long projectTempID) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean isTFA_ApplicableforUser(Long userId) {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * accessRules is not pruned. Every rule it held is still there when the exception leaves.
     */
    @Override
    public void retainDefaultAccessRuleOnlyForMSP(JSONObject accessRules) {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean isDefaultCABFeatureEnabled() {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public JSONObject getAccountJSON(final Long accountId) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Long getCurrentAccountForECMSP() throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean validateChangeAccountAndCAB(Long cabId, Long accountId) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean isUserEligibleForMail(Long techId, Long siteId, String mailId) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * Neither the JSON body, the rule id nor the request is used, and nothing is persisted.
     */
    @Override
    public void updateSDPAppObj(final JSONObject requestObj, Long ruleId, HttpServletRequest request) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public List getDepartmentIDsForAccounts(final Long[] roleIds) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean checkproblemincidentaccountrestriction(Long appportID, Long probID) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean checkproblemchangeaccountrestriction(Long appportID, Long probID) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public void automationbundleLicenseChange() throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean hasPermissionToViewAssociatedBillingContract() throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Boolean getGeneralTaskAccountMandatory() throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * The list of allowed parent aliases is neither extended nor trimmed. Its contents are the
     * same before and after the call.
     */
    @Override
    public void handleAllowedParentAliasesForRequestMetricsForMSP(ArrayList<String> allowedParentAliasesForRequestMetrics) {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * The input criteria is not handed back unchanged. The caller gets the exception instead of
     * its own Criteria, so this cannot be treated as a pass-through.
     */
    @Override
    public Criteria modifyCriteriaforReportFolders(Criteria crit) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public void updateAccountSiteInAPIReportConfig(APIReportConfig reportConfig, String accountName, String siteName) {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * No string is returned, not even the original title. accountName and siteName are never added
     * to it.
     */
    @Override
    public String handleAccountSiteFilterInReportTitle(String title, String accountName, String siteName) {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public String[] validateChangeIncidentsAccountRestriction(Long accountId, String[] incidentsId) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public void modifyIntegrationJSONForMSP(final String appName, final Long accountId, final JSONObject integrationJson) {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean is_AD_SSP_ApplicableForUser(String domainName, String siteName) {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean showMSPRequestsForChangeAssociation() {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean isOutgoingConfigured(Long acc_id) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Long getAccountIdForEntityId(String entityName, Long id) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public ArrayList<String> mspVariablesSupportedNotifType() throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * variableMap is not filled with any variable, and the bundle is not read. The map is exactly
     * as given when the exception leaves.
     */
    @Override
    public HashMap addMSPVariables(HashMap variableMap, ResourceBundle bundle) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public NotificationContentForm modifyNotifyFormForMSP(NotificationContentForm form, EntityBeanObject ebObj) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Long getAccountIdOfOutgoingServer(String senderEmailAddr, String domainName, Long accid) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * The argument is not written to any thread-local, so the current thread's state is the same
     * after the call.
     */
    @Override
    public String setAccountInThreadLocal(String USERTHREADLOCAL) {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public List handleThreadLocalForWFNotification(String workflowName,EntityDOHolder dObject) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Long getColumnModuleID(Long fieldID) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean checkcolumnModIdIsParent(Long child, Long parent) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Criteria getTemplateCritBasedOnAccount(Criteria critera) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean isUserAuthorised(final String userId, final String roleName) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean checkRequesterAndAccount(Long setId, Long setId2, boolean fireNotifyEvent, boolean value) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean roleCanbeAdded(final Long roleID, final Long accId) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public String getColumnIdForSurveyCrit(String columnCriteria) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Column getSurveyRuleCrit(String ruleCriteria) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * The query is not altered. Its select columns and criteria stay as the caller built them.
     */
    @Override
    public void createSelectQueryForSCP(SelectQueryImpl query) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean isSurveyLoginInvalid(Long userId, HttpServletRequest request) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public JSONArray getCritValuesForSCP(String valueType, ArrayList groupValues) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean isSurveyLoginRequired() throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * workorderCriteriaSize is not used, and no array of any length is returned.
     */
    @Override
    public Object[] getRuleCritForSurvey(int workorderCriteriaSize) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Criteria getPOCCrit(String value, Column castColumn) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean isTechnicianCheckBasedOnLogin() throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public ArrayList getMSPUsers(Long accountid, EntityBeanObject ebObj, ArrayList names, ArrayList skillIds) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public String[] modifyNotificationContentForMSP(String[] placeHolder, String template, Long accId, Entity bundleEntity, boolean[] displayHoriFlag) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public ArrayList getallUserForOrgRolePerformanceSettingsSCP(String[] userIdString , JSONObject configObj) {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public String getJobSheetFileName(Long jobSheetId) {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean isBundlingFeatureEnabledForMSP() throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Long getAccountIdFromResourceMapping(String poNumber) {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public void scheduleScanAccountSpecific() throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * The account id is not placed in any thread-local, so later calls on this thread see no
     * account set by this method.
     */
    @Override
    public void setThreadLocal(Long accId) {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Long getAccountIdForDomain(Long resourceId) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Long getCustomerIdForAPICall() {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean checkSiteAccessForAccMgr(Long poNum) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public Long getSamlMappingIdForAccount(Long accountId)throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean isSAMLEnabledForSP(Long vendorId) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean checkForIncludeMSPAccountMapping(String methodName) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public boolean checkForIncludeNullAccountMapping(String methodName) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * Neither listInfo nor the module-sharing map is consulted, so there is no answer, yes or no,
     * on skipping the account criteria.
     */
    @Override
    public boolean skipAccountCriteriaForAPI(ListInfo listInfo, String mod_name, HashMap<String, List<String>> moduleSharedMap) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    @Override
    public JSONArray modifyJsonForOPMIntegrationForMSP(JSONArray propertyArray, String assocModName) throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

    /**
     * Gives no organisation name, not even an empty string. The exception is its only outcome, as
     * it is for every member above.
     */
    @Override
    public String getOrganizationName() throws Exception {
        throw new UnsupportedOperationException(NOT_LICENSED);
    }

}
