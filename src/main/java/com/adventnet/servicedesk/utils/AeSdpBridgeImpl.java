/*
 * Implements AeSdpBridgeInterface for a help-desk build in which a few operations do real work and
 * most others throw UnsupportedOperationException at once. The working ones read or write tables
 * through DataAccessUtil (project role names, support-group and organisation-role memberships,
 * technician availability, template form rules, the user's audit activity) or through
 * RelationalAPI (search-index records). Others build throttle keys from the servlet request or
 * from the body kept in MDHThreadLocal, turn an uploaded project plan into JSON with MPXJ, and
 * mail system errors to administrators. Apart from the logger no state is kept, and several
 * methods take the current user from ServiceDeskUtil or MDHThreadLocal, so their answers depend on
 * the calling thread.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.UDFForm;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;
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
import com.calvodex.servicedesk.sdpapi.util.SDPAPIAuthenticationUtil;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;

/**
 * The help-desk build's implementation of AeSdpBridgeInterface, loaded by class name. Operations that no job of this
 * build reaches are not available here and throw UnsupportedOperationException.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface {

    /**
     * The class's only field, used only by the three-argument notifySystemError. Nothing else is
     * kept between calls, so every method works only from its arguments, the database and the data
     * held for the calling thread.
     */
    private static final Logger LOGGER = Logger.getLogger(AeSdpBridgeImpl.class.getName());

    /**
     * None of the eight addUserDetails overloads that take a name and password or a UDFForm reads
     * its arguments. Each throws UnsupportedOperationException at once, so no user row is created
     * through this bridge, and a caller gets an unchecked exception rather than a null DataObject.
     */
    @Override
    public DataObject addUserDetails(String userName,String uuid,String password) throws Exception {
        throw new UnsupportedOperationException("addUserDetails is not available in this build");
    }

    @Override
    public DataObject addUserDetails(String userName,String uuid,String password,String emailId) throws Exception {
        throw new UnsupportedOperationException("addUserDetails is not available in this build");
    }

    @Override
    public DataObject addUserDetails(String userName,String uuid,String password,String emailId,Long sitePath) throws Exception {
        throw new UnsupportedOperationException("addUserDetails is not available in this build");
    }

    /**
     * The overloads that also carry phone, mobile, e-mail and job title throw before touching any
     * of them, so none of these details is stored.
     */
    @Override
    public DataObject addUserDetails(String userName,String uuid,String password,String phoneNumber,String mobileNumber,String emailId,String jobTitle) throws Exception {
        throw new UnsupportedOperationException("addUserDetails is not available in this build");
    }

    @Override
    public DataObject addUserDetails(String userName,String uuid,String password,String phoneNumber,String mobileNumber,String emailId,String jobTitle,Long sitePath) throws Exception {
        throw new UnsupportedOperationException("addUserDetails is not available in this build");
    }

    /**
     * The UDFForm overloads with customer, site and sysId throw as well, so a caller holding a
     * filled form cannot turn it into user rows here.
     */
    @Override
    public DataObject addUserDetails(UDFForm userDetails,String customerId,String siteId) throws Exception {
        throw new UnsupportedOperationException("addUserDetails is not available in this build");
    }

    @Override
    public DataObject addUserDetails(UDFForm userDetails,String customerId,String siteId,String sysId) throws Exception {
        throw new UnsupportedOperationException("addUserDetails is not available in this build");
    }

    @Override
    public DataObject addUserDetails(UDFForm userDetails,String customerId,String siteId,boolean isTechnician, String sysId) throws Exception {
        throw new UnsupportedOperationException("addUserDetails is not available in this build");
    }

    /**
     * All three saveUserDetails overloads throw as addUserDetails does, so editing a user through
     * a UDFForm fails here too. Setting the isTechnician or sysId arguments makes no difference.
     */
    @Override
    public DataObject saveUserDetails(UDFForm userDetails,String customerId) throws Exception {
        throw new UnsupportedOperationException("saveUserDetails is not available in this build");
    }

    @Override
    public DataObject saveUserDetails(UDFForm userDetails,String customerId, String sysId) throws Exception {
        throw new UnsupportedOperationException("saveUserDetails is not available in this build");
    }

    @Override
    public DataObject saveUserDetails(UDFForm userDetails,String customerId, String sysId, boolean isTechnician) throws Exception {
        throw new UnsupportedOperationException("saveUserDetails is not available in this build");
    }

    /**
     * This method returns a constant instead of throwing, so a check made before showing widgets
     * completes normally with false. It needs no database lookup.
     */
    @Override
    public boolean isCustomWidgetEnabled() throws Exception {
        // Custom widgets come from installed custom apps; this build installs none.
        return false;
    }

    /**
     * Answers false for every id, null included, with no lookup, so a widget check through this
     * method always denies access and never throws.
     */
    @Override
    public boolean userHasWidgetAccess(Long userId) throws Exception {
        // Called with a custom app widget's id: no custom app is installed, so no such widget may be used.
        return false;
    }

    /**
     * Throws, although getUserDefaultProjectRoleString below does answer from SDUserProjectRoles.
     * A caller that needs the role id rather than its name cannot get it through this bridge.
     */
    @Override
    public Long getUserDefaultProjectRole(Long userId) throws Exception {
        throw new UnsupportedOperationException("getUserDefaultProjectRole is not available in this build");
    }

    /**
     * updateProjectMembers and setUserDefaultProjectRole both throw. Project roles can be read
     * here but not assigned, so this class never writes SDUserProjectRoles rows.
     */
    @Override
    public void updateProjectMembers(String[] uuid) throws Exception {
        throw new UnsupportedOperationException("updateProjectMembers is not available in this build");
    }

    @Override
    public Boolean setUserDefaultProjectRole(ActionForm form, DataObject userDO) throws Exception {
        throw new UnsupportedOperationException("setUserDefaultProjectRole is not available in this build");
    }

    /**
     * Reads the role with one joined query. For a user with several mapping rows, the name comes
     * from whichever row the DataObject yields first, because the query sets no sort order.
     */
    @Override
    public String getUserDefaultProjectRoleString(Long userId) throws Exception {
        // The name of the user's project role (SDUserProjectRoles to ProjectRoles), or "" when he has none.
        SelectQuery query = new SelectQueryImpl(Table.getTable("SDUserProjectRoles"));
        // The inner join drops a SDUserProjectRoles row whose PROJECTROLEID matches no
        // ProjectRoles.ROLEID. Such a dangling mapping therefore gives "" instead of a null name.
        query.addJoin(new com.adventnet.ds.query.Join("SDUserProjectRoles", "ProjectRoles", new String[]{"PROJECTROLEID"}, new String[]{"ROLEID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ProjectRoles", "ROLEID"));
        query.addSelectColumn(Column.getColumn("ProjectRoles", "ROLENAME"));
        // Limits the result to this user's mappings. Without this criterion, the first role of any
        // user would be returned.
        query.setCriteria(new Criteria(Column.getColumn("SDUserProjectRoles", "USERID"), userId, QueryConstants.EQUAL));
        // With no match, the DataObject has no ProjectRoles table at all, so the next line tests
        // for the table rather than for a null value.
        DataObject roles = DataAccessUtil.getInstance().get(query);
        // Example: a user mapped to a role named "Lead" gets "Lead"; a user with no mapping row
        // gets "". The result is never null unless ROLENAME itself is null.
        return roles.containsTable("ProjectRoles") ? (String) roles.getFirstValue("ProjectRoles", "ROLENAME") : "";
    }

    /**
     * Bulk role changes throw like the single-user setter above, so no user's project role changes
     * through this bridge.
     */
    @Override
    public Boolean updateProjectRoleForUsers(String[] ids, String roleId) throws Exception {
        throw new UnsupportedOperationException("updateProjectRoleForUsers is not available in this build");
    }

    /**
     * serviceDefinition throws before building any table, so callers get no Hashtable, not even an
     * empty one.
     */
    @Override
    public Hashtable serviceDefinition() throws Exception {
        throw new UnsupportedOperationException("serviceDefinition is not available in this build");
    }

    /**
     * No criteria are built or rewritten here: the join-table substitution this signature
     * describes is not performed, and the call throws.
     */
    @Override
    public Criteria getCriteria(String table, String joinTable, Criteria toReplace, String replaceWithTable, String column) throws Exception {
        throw new UnsupportedOperationException("getCriteria is not available in this build");
    }

    /**
     * A new empty list is returned on each call, so a caller that adds to it does not change what
     * later calls return.
     */
    @Override
    public ArrayList getUserGroupList() throws Exception {
        // The ids of the user groups: this build defines no user groups.
        return new ArrayList();
    }

    /**
     * Returns a fresh empty list whatever the technician id, without consulting any membership
     * table.
     */
    @Override
    public ArrayList getUserGroupsForUser(long technicianID) throws Exception {
        // The user groups the technician belongs to: this build defines none.
        return new ArrayList();
    }

    /**
     * Reads Queue_Technician on every call with no cache in between, so a membership added just
     * before the call is already seen.
     */
    @Override
    public Object[] getUserQueueIDs(long technicianID) throws Exception {
        // The support groups (Queue_Technician.QUEUEID) the technician is a member of.
        DataObject queues = DataAccessUtil.getInstance().get("Queue_Technician", new Criteria(
                com.adventnet.ds.query.Column.getColumn("Queue_Technician", "TECHNICIANID"), technicianID, com.adventnet.ds.query.QueryConstants.EQUAL));
        // Collects one entry per mapping row. A technician listed twice for the same queue would
        // show that queue id twice, because nothing removes duplicates.
        List<Object> queueIds = new ArrayList<>();
        // getRows walks only the Queue_Technician rows of the fetched DataObject, in the order it
        // holds them.
        java.util.Iterator<?> it = queues.getRows("Queue_Technician");
        while (it.hasNext()) {
            // QUEUEID is copied as the row returns it, without conversion, which is why the result
            // is typed as Object[].
            queueIds.add(((Row) it.next()).get("QUEUEID"));
        }
        // Example: a technician in queues 3 and 7 gets [3, 7]. A technician in no queue gets an
        // empty array of length 0, never null.
        return queueIds.toArray();
    }

    /**
     * Organisation roles are collected per mapping table: one query is run for each of the five
     * tables, so each call costs five reads.
     */
    @Override
    public JSONObject getOrgRolesForUserId(long userId, boolean filterInactive) throws Exception {
        // The organisation roles the user holds, per kind of role (site, region, department, queue, organisation):
        // {"orgroles": [{"name": <mapping table>, "role_details": [{"id": <ORGROLEID>}, ...]}, ...]}.
        JSONArray orgRoles = new JSONArray();
        // The array's order fixes the order of the groups in the result: site, then region,
        // department, queue and organisation.
        String[] mappings = {"SiteRoleToUserMapping", "RegionRoleToUserMapping", "DeptRoleToUserMapping", "QueueRoleToUserMapping",
            "OrganizationRoleToUserMapping"};
        for (String mapping : mappings) {
            // Each mapping table is expected to have USERID and ORGROLEID columns, because the
            // same two column names are used for all five.
            DataObject roles = DataAccessUtil.getInstance().get(mapping, new Criteria(
                    com.adventnet.ds.query.Column.getColumn(mapping, "USERID"), userId, com.adventnet.ds.query.QueryConstants.EQUAL));
            // A new array is made per table, so role ids from one kind of role never spill into
            // another group.
            JSONArray roleDetails = new JSONArray();
            java.util.Iterator<?> it = roles.getRows(mapping);
            while (it.hasNext()) {
                roleDetails.put(new JSONObject().put("id", ((Row) it.next()).get("ORGROLEID")));
            }
            // Tables with no rows for the user add no group. Example: site roles 4 and 9 plus
            // queue role 2 give
            // {"orgroles":[{"name":"SiteRoleToUserMapping","role_details":[{"id":4},{"id":9}]},{"name":"QueueRoleToUserMapping","role_details":[{"id":2}]}]}.
            if (roleDetails.length() > 0) {
                orgRoles.put(new JSONObject().put("name", mapping).put("role_details", roleDetails));
            }
        }
        // A user with no roles at all still gets an object, {"orgroles": []}, so callers can read
        // the key without a null check.
        return new JSONObject().put("orgroles", orgRoles);
    }

    /**
     * Throws before anything is recorded, so the approval status, reason and pre-approval flag
     * passed in are never stored.
     */
    @Override
    public void addApproverDetails(Long approvalId, Double status, Long requestId, boolean preApproval, String reason) throws Exception {
        throw new UnsupportedOperationException("addApproverDetails is not available in this build");
    }

    /**
     * The group-list query, attachment form, work-order assessment and FCR and group-assessment
     * updates from here through updateGroupInfoAssessment all throw without reading their
     * arguments.
     */
    @Override
    public SelectQueryImpl getGroupsListToRequestQuery(Criteria criteria, Boolean allGroups) throws Exception {
        throw new UnsupportedOperationException("getGroupsListToRequestQuery is not available in this build");
    }

    @Override
    public SDPBaseForm getAttachmentEntityForm(Long attachmentId, String callingDomain) throws Exception {
        throw new UnsupportedOperationException("getAttachmentEntityForm is not available in this build");
    }

    @Override
    public void workOrderAssessment(DataObject workOrderDo) throws Exception {
        throw new UnsupportedOperationException("workOrderAssessment is not available in this build");
    }

    @Override
    public void unmarkFCRStatus(DataObject requestDO) throws Exception {
        throw new UnsupportedOperationException("unmarkFCRStatus is not available in this build");
    }

    @Override
    public void updateGroupInfoAssessment(Long userId) throws Exception {
        throw new UnsupportedOperationException("updateGroupInfoAssessment is not available in this build");
    }

    /**
     * The five association checks that follow (category, GT, SG, SI, CS) throw instead of
     * answering Boolean.FALSE. A caller cannot read a thrown call as "not related".
     */
    @Override
    public Boolean isValidCategory(Long categoryId) throws Exception {
        throw new UnsupportedOperationException("isValidCategory is not available in this build");
    }

    @Override
    public Boolean isGTRelated(Long subCategoryId, Long itemId) throws Exception {
        throw new UnsupportedOperationException("isGTRelated is not available in this build");
    }

    @Override
    public Boolean isSGRelated(Long tplId, Long assetId) throws Exception {
        throw new UnsupportedOperationException("isSGRelated is not available in this build");
    }

    @Override
    public Boolean isSIAssociated(Long siteId, Long itemId) throws Exception {
        throw new UnsupportedOperationException("isSIAssociated is not available in this build");
    }

    @Override
    public Boolean isCSAssociated(Long assignedGroupId, Long categoryId) throws Exception {
        throw new UnsupportedOperationException("isCSAssociated is not available in this build");
    }

    /**
     * The change-module calls here throw: site and group restriction criteria, template
     * configuration and closure-rule updates for UDF fields.
     */
    @Override
    public Criteria getSiteAndGroupRestrictionCriteriaForChange(String chgTbaleName, String filter) throws Exception {
        throw new UnsupportedOperationException("getSiteAndGroupRestrictionCriteriaForChange is not available in this build");
    }

    @Override
    public DataObject getChgTpltConfiguration() throws Exception {
        throw new UnsupportedOperationException("getChgTpltConfiguration is not available in this build");
    }

    @Override
    public void updateUDFFieldsInChgClosureRules(DataObject udfFieldDO) throws Exception {
        throw new UnsupportedOperationException("updateUDFFieldsInChgClosureRules is not available in this build");
    }

    /**
     * The view and edit permission checks through isUserAllowedToEditEntity never answer true or
     * false. A permission check routed through them ends in an exception, never in an allow.
     */
    @Override
    public boolean isUserAllowedToViewEntity(String callingDomain,Long userId,boolean checkPortal) throws Exception {
        throw new UnsupportedOperationException("isUserAllowedToViewEntity is not available in this build");
    }

    @Override
    public boolean isUSerAllowedToViewAttachment(Long attachmentId,Long sitePerson) throws Exception {
        throw new UnsupportedOperationException("isUSerAllowedToViewAttachment is not available in this build");
    }

    @Override
    public boolean isUserAllowedToViewEntity(String callingDomain,Long userId,boolean checkPortal,boolean checkSite) throws Exception {
        throw new UnsupportedOperationException("isUserAllowedToViewEntity is not available in this build");
    }

    @Override
    public boolean isUserAllowedToEditEntity(String callingDomain,Long userId,boolean checkPortal) throws Exception {
        throw new UnsupportedOperationException("isUserAllowedToEditEntity is not available in this build");
    }

    /**
     * Rules for removed fields are not updated by template id here. The fieldName-based deletion
     * just below is the implemented path.
     */
    @Override
    public void updateRulesForRemovedFields(String callingDomain,Long templateId,ArrayList removeHash)throws Exception {
        throw new UnsupportedOperationException("updateRulesForRemovedFields is not available in this build");
    }

    /**
     * The list copy on the next line keeps removeAll from changing the caller's fieldType set. A
     * null fieldType or fieldSet throws NullPointerException before any delete is made.
     */
    @Override
    public void deleteRulesForRemovedFieldsInFWTemplates(String fieldName,long affectedEntityId, Set<String> fieldType, Set<String> fieldSet)throws Exception {
        // The field and form rules of the module's template (fieldName: the module, affectedEntityId: the template)
        // that act on a field the template had (fieldType) and no longer has (fieldSet) are deleted.
        List<String> removedFields = new ArrayList<>(fieldType);
        // Set difference by equals. Example: fieldType {"priority","site","group"} and fieldSet
        // {"priority","group"} leave ["site"]; a name only in fieldSet is ignored.
        removedFields.removeAll(fieldSet);
        // Returning here when nothing was removed runs no delete, and it also keeps an IN clause
        // with an empty list out of the query.
        if (removedFields.isEmpty()) {
            return;
        }
        // All three conditions must hold, so only rules of this module and template that name one
        // of the removed fields are matched; other templates' rules for a field of the same name
        // stay.
        Criteria criteria = new Criteria(Column.getColumn("TemplateFormRules", "MODULE"), fieldName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("TemplateFormRules", "TEMPLATE_ID"), affectedEntityId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("TemplateFormRules", "FIELD_NAME"), removedFields.toArray(), QueryConstants.IN));
        // The table is the one the criteria columns name, so only TemplateFormRules rows are
        // deleted. The call returns nothing about how many rows were removed.
        DataAccessUtil.getInstance().delete(criteria);
    }

    /**
     * Notification suggestions, timer stops and deletions, and the ownership move of scheduled
     * reports all throw here.
     */
    @Override
    public String getSuggestionsForNotification(DataObject requestDO) throws Exception {
        throw new UnsupportedOperationException("getSuggestionsForNotification is not available in this build");
    }

    @Override
    public void stopTechMarkTimer(Long techId, Long requestID) throws Exception {
        throw new UnsupportedOperationException("stopTechMarkTimer is not available in this build");
    }

    @Override
    public void deleteTimerEntriesForTechnicians(String[] technicianID) throws Exception {
        throw new UnsupportedOperationException("deleteTimerEntriesForTechnicians is not available in this build");
    }

    @Override
    public void moveScheduledReportsOwnership(Long[] customerIDs, Long toCustomerId) throws Exception {
        throw new UnsupportedOperationException("moveScheduledReportsOwnership is not available in this build");
    }

    /**
     * Rule matching throws rather than answering false, so a DataObject is never silently treated
     * as not matching.
     */
    @Override
    public boolean matchesRule(DataObject DO, Criteria criteria) throws Exception {
        throw new UnsupportedOperationException("matchesRule is not available in this build");
    }

    /**
     * Reports a system error without a service name; see notifySystemError(String, String, String).
     */
    @Override
    public void notifySystemError(String errorDetails,String stackTrace)throws Exception {
        // Passes a null service name, so the log line has no " in ..." part and the mail subject
        // is errorDetails alone.
        notifySystemError(errorDetails, stackTrace, null);
    }

    /**
     * Work-order tables are not updated when assets are deleted; the call throws before reading
     * the asset ids.
     */
    @Override
    public void updateWOTablesOnAssetDeletion(ArrayList assetIds) throws Exception {
        throw new UnsupportedOperationException("updateWOTablesOnAssetDeletion is not available in this build");
    }

    /**
     * Keeps one row per technician: an existing row is updated in place, and a new one is added
     * only when none is found.
     */
    @Override
    public Boolean setTechAvailabilityStatus(Long techId, Long statusId, String statusName) throws Exception {
        // Keeps the technician's availability status (1 online, 2 offline) with the time it was set.
        Criteria criteria = new Criteria(Column.getColumn("TechAvailabilityStatus", "TECHNICIANID"), techId, QueryConstants.EQUAL);
        // The fetched DataObject is reused to write, so an update goes back through the same
        // object it came from.
        DataObject status = DataAccessUtil.getInstance().get("TechAvailabilityStatus", criteria);
        // Only the first matching row is reused. If more than one existed, the others would be
        // left untouched.
        Row row = status.containsTable("TechAvailabilityStatus") ? status.getFirstRow("TechAvailabilityStatus") : new Row("TechAvailabilityStatus");
        // Setting TECHNICIANID on an existing row writes the same value again; it is needed for
        // the newly built row.
        row.set("TECHNICIANID", techId);
        // statusId and statusName are stored as given; nothing checks that the name belongs to the
        // id.
        row.set("STATUSID", statusId);
        row.set("STATUSNAME", statusName);
        // The server clock in epoch milliseconds, set on every call even when the status itself is
        // unchanged.
        row.set("UPDATEDTIME", System.currentTimeMillis());
        // The same test as above picks update or add, matching how the row was obtained.
        if (status.containsTable("TechAvailabilityStatus")) {
            // updateRow marks the reused row as changed in the DataObject before update persists
            // it.
            status.updateRow(row);
            DataAccessUtil.getInstance().update(status);
        } else {
            // A newly built row must be added to the DataObject before add writes it, or nothing
            // would be inserted.
            status.addRow(row);
            DataAccessUtil.getInstance().add(status);
        }
        // Always Boolean.TRUE when it returns; a failed read or write surfaces as an exception
        // instead.
        return Boolean.TRUE;
    }

    /**
     * Throws, so a row written by setTechAvailabilityStatus cannot be removed through this bridge
     * and stays until it is overwritten.
     */
    @Override
    public Boolean deleteTechAvailabilityStatus(Long techId) throws Exception {
        throw new UnsupportedOperationException("deleteTechAvailabilityStatus is not available in this build");
    }

    /**
     * The site and group technician models, service details and service action ids all throw.
     */
    @Override
    public JSONObject getSiteTechModel() throws Exception {
        throw new UnsupportedOperationException("getSiteTechModel is not available in this build");
    }

    @Override
    public JSONObject getGroupTechModel() throws Exception {
        throw new UnsupportedOperationException("getGroupTechModel is not available in this build");
    }

    @Override
    public Long getServiceID(Long requestId) throws Exception {
        throw new UnsupportedOperationException("getServiceID is not available in this build");
    }

    @Override
    public JSONObject getServiceDetails(Long svcId) throws Exception {
        throw new UnsupportedOperationException("getServiceDetails is not available in this build");
    }

    @Override
    public ArrayList getAllActionIDsInAService(Long serviceId) throws Exception {
        throw new UnsupportedOperationException("getAllActionIDsInAService is not available in this build");
    }

    /**
     * SMS configuration checks and action execution throw, so no action runs and no gateway state
     * is reported.
     */
    @Override
    public HashMap checkSmsConfigDetails() throws Exception {
        throw new UnsupportedOperationException("checkSmsConfigDetails is not available in this build");
    }

    @Override
    public Boolean isSMSGatewayConfigured() throws Exception {
        throw new UnsupportedOperationException("isSMSGatewayConfigured is not available in this build");
    }

    @Override
    public JSONObject executeAction(Long actionId,JSONObject advData, String type,Long reqId, Long reactedUid) throws Exception {
        throw new UnsupportedOperationException("executeAction is not available in this build");
    }

    @Override
    public JSONObject getServiceActionReqConfigDetails(Long serviceId) throws Exception {
        throw new UnsupportedOperationException("getServiceActionReqConfigDetails is not available in this build");
    }

    @Override
    /**
     * The site restriction of the signed-in user on the table's SITEID (ReportUtil's ticket lists pass "WorkOrder"):
     * none (null) for a user without the restricted role, else the sites he may see.
     */
    public Criteria getRestrictionRoleCriteria(String tableAlias, String dateColumn, String baseTable) throws Exception {
        // The signed-in user comes from ServiceDeskUtil, so the restriction always follows the
        // calling thread's user, not an id passed in.
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // null means no site restriction; a caller merging it with other criteria has to treat
        // null as "add nothing".
        if (!sdUtil.isRestrictedAccess()) {
            return null;
        }
        // getUserSites maps site id to site name. Only the ids are used; the names are dropped.
        Map<Long, String> sites = sdUtil.getUserSites(sdUtil.getUserId(), null);
        // Example: sites {1:"HQ", 4:"Branch"} with alias "WorkOrder" give WorkOrder.SITEID IN (1,
        // 4). The alias chooses which table's SITEID column is filtered.
        return new Criteria(Column.getColumn(tableAlias, "SITEID"), sites.keySet().toArray(new Long[0]), QueryConstants.IN);
    }

    /**
     * Template-group mappings are not deleted and group deletion is not handled; both throw.
     */
    @Override
    public void deleteFromTemplateGroupMapping(String tplId) throws Exception {
        throw new UnsupportedOperationException("deleteFromTemplateGroupMapping is not available in this build");
    }

    @Override
    public void handleGroupDeletion(Long gid) throws Exception {
        throw new UnsupportedOperationException("handleGroupDeletion is not available in this build");
    }

    /**
     * Although no checked exception is declared, this throws the unchecked
     * UnsupportedOperationException. It does not consult TechAvailabilityStatus, unlike
     * getTechAvailabilityInfo.
     */
    @Override
    public Boolean isTechnicianOnline(Long techId, String serviceName) {
        throw new UnsupportedOperationException("isTechnicianOnline is not available in this build");
    }

    /**
     * Reads the same single row that setTechAvailabilityStatus writes, by technician id.
     */
    @Override
    public JSONObject getTechAvailabilityInfo(Long techId, String apiVersion) throws Exception {
        // The technician's availability: {status: STATUSID (Long), status_name, updated_time}, or null when none is set.
        DataObject status = DataAccessUtil.getInstance().get("TechAvailabilityStatus", new Criteria(Column.getColumn("TechAvailabilityStatus", "TECHNICIANID"), techId, QueryConstants.EQUAL));
        // With no row the answer is null, not an empty object, so callers must check for null
        // before reading keys.
        if (!status.containsTable("TechAvailabilityStatus")) {
            return null;
        }
        // Only the first row is read, matching the row that setTechAvailabilityStatus updates.
        Row row = status.getFirstRow("TechAvailabilityStatus");
        // STATUSID becomes a Long whatever numeric type the row gives; a null STATUSID throws. A
        // null STATUSNAME or UPDATEDTIME makes JSONObject.put drop that key.
        return new JSONObject().put("status", ((Number) row.get("STATUSID")).longValue()).put("status_name", row.get("STATUSNAME")).put("updated_time", row.get("UPDATEDTIME"));
    }

    /**
     * The && means the role is checked only when the Projects module is on; with the module off
     * the answer is false without a role lookup.
     */
    @Override
    public Boolean isUserAllowedToViewProjectsTab() throws Exception {
        // The current user may see projects when the module is on and he holds the role to view them.
        return ServiceDeskUtil.getInstance().isModuleEnabled("Projects") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewProjects");
    }

    /**
     * Permission-type checks, notification authorization, entity validation and the logo URL all
     * throw.
     */
    @Override
    public Boolean isUserPermittedTo(String permissionType) throws Exception {
        throw new UnsupportedOperationException("isUserPermittedTo is not available in this build");
    }

    @Override
    public boolean hasNotificationAuthorization(String callingDomain,Long user,String notifyType,String type,Long domainId) throws Exception {
        throw new UnsupportedOperationException("hasNotificationAuthorization is not available in this build");
    }

    @Override
    public boolean isValidEntity(String callingDomain,Long entityId,String action) throws Exception {
        throw new UnsupportedOperationException("isValidEntity is not available in this build");
    }

    @Override
    public String getLogoURL(HttpServletRequest request) throws Exception {
        throw new UnsupportedOperationException("getLogoURL is not available in this build");
    }

    /**
     * Passes a null apiVersion, so this form gives the same JSON as the two-argument form.
     */
    @Override
    public JSONObject getTechAvailabilityInfo(Long techId) throws Exception {
        return getTechAvailabilityInfo(techId, null);
    }

    /**
     * The change-module calls from here through populateChangeUDFMappedValues throw, including the
     * user-merge and orphan-cleanup hooks in between.
     */
    @Override
    public Boolean isUserAssociatedToChange(Long changeId, Long techId) throws Exception {
        throw new UnsupportedOperationException("isUserAssociatedToChange is not available in this build");
    }

    @Override
    public HashMap<String, Hashtable> getUIPermissionsForChange(DataObject DO, String entityDOName, String entityName, Long entityId, Long userId) throws Exception {
        throw new UnsupportedOperationException("getUIPermissionsForChange is not available in this build");
    }

    @Override
    public Long getChangeStageID(String statusName) throws Exception {
        throw new UnsupportedOperationException("getChangeStageID is not available in this build");
    }

    @Override
    public void handleSpecialCasesForUserMerge(Long uid1, Long uid2, ArrayList<Long> wolist) throws Exception {
        throw new UnsupportedOperationException("handleSpecialCasesForUserMerge is not available in this build");
    }

    @Override
    public HashMap getExcludeColumns(String tableName) throws Exception {
        throw new UnsupportedOperationException("getExcludeColumns is not available in this build");
    }

    @Override
    public HashMap getAppendColumns(String tableName) throws Exception {
        throw new UnsupportedOperationException("getAppendColumns is not available in this build");
    }

    @Override
    public void deleteOrphanEntriesForRequester(Long userId) throws Exception {
        throw new UnsupportedOperationException("deleteOrphanEntriesForRequester is not available in this build");
    }

    @Override
    public ReadOnlyMap<Long, String> getAllStageDefinition() throws Exception {
        throw new UnsupportedOperationException("getAllStageDefinition is not available in this build");
    }

    @Override
    public Integer getMANAGERROLE_OWN_REQUEST() throws Exception {
        throw new UnsupportedOperationException("getMANAGERROLE_OWN_REQUEST is not available in this build");
    }

    @Override
    public void populateChangeUDFMappedValues(HashMap<String, JSONArray> valuesMap, HashMap<String, Long> dbFieldMap) throws Exception {
        throw new UnsupportedOperationException("populateChangeUDFMappedValues is not available in this build");
    }

    /**
     * Telephony extension registration throws; deregisterExtension further down does the same.
     */
    @Override
    public void registerExtension(String callingDomain) throws Exception {
        throw new UnsupportedOperationException("registerExtension is not available in this build");
    }

    @Override
    public boolean isSuperUserInChange(String userRole, String entityName) throws Exception {
        throw new UnsupportedOperationException("isSuperUserInChange is not available in this build");
    }

    @Override
    public void updateResolutionAttachmentDeleteHistory(Long attId, String fileName) throws Exception {
        throw new UnsupportedOperationException("updateResolutionAttachmentDeleteHistory is not available in this build");
    }

    /**
     * Request sharing, trash checks and chat enablement, criteria, expiry and counts all throw.
     */
    @Override
    public Criteria getShareRequestCriteria(Long userId,String userRole) throws Exception {
        throw new UnsupportedOperationException("getShareRequestCriteria is not available in this build");
    }

    @Override
    public Boolean checkTrash(Long id) throws Exception {
        throw new UnsupportedOperationException("checkTrash is not available in this build");
    }

    @Override
    public boolean isChatEnabledForTheUser(Long userId,String roleName) throws Exception {
        throw new UnsupportedOperationException("isChatEnabledForTheUser is not available in this build");
    }

    @Override
    public Criteria getChatGroupCriteriaForUser(Long callerId) throws Exception {
        throw new UnsupportedOperationException("getChatGroupCriteriaForUser is not available in this build");
    }

    @Override
    public int removeExpiredChatMemoryMessages(Long expirationInMillis) throws Exception {
        throw new UnsupportedOperationException("removeExpiredChatMemoryMessages is not available in this build");
    }

    @Override
    public void updateChatNotifCount(Long userId,Long chatId,Long chartCount) throws Exception {
        throw new UnsupportedOperationException("updateChatNotifCount is not available in this build");
    }

    /**
     * The auto-request flag, password-change display, work-order notes and access permission
     * checks from here throw, so no note is written.
     */
    @Override
    public boolean isAutoReqCreateEnabled() throws Exception {
        throw new UnsupportedOperationException("isAutoReqCreateEnabled is not available in this build");
    }

    @Override
    public Boolean showChangePW(HttpServletRequest request) throws Exception {
        throw new UnsupportedOperationException("showChangePW is not available in this build");
    }

    @Override
    public Long addWorkOrderNotes(Long workOrderID,String content, Long userId, String ipaddr, String Uri, Boolean isAudit) throws Exception {
        throw new UnsupportedOperationException("addWorkOrderNotes is not available in this build");
    }

    @Override
    public Boolean checkUserAccessPersmission(Long userID) throws Exception {
        throw new UnsupportedOperationException("checkUserAccessPersmission is not available in this build");
    }

    @Override
    public Boolean checkArcPersmission(Long userID) throws Exception {
        throw new UnsupportedOperationException("checkArcPersmission is not available in this build");
    }

    /**
     * No checked exception is declared, yet this throws the unchecked
     * UnsupportedOperationException on every call.
     */
    @Override
    public Long[] getAssociatedASSETIDs(Long woId) {
        throw new UnsupportedOperationException("getAssociatedASSETIDs is not available in this build");
    }

    /**
     * Parent work-order lookup, request UDF fields, field validation and reorder resets all throw.
     */
    @Override
    public Long getParentWOId(Long woId) throws Exception {
        throw new UnsupportedOperationException("getParentWOId is not available in this build");
    }

    @Override
    public HashMap getUDFFieldsForRequest() throws Exception {
        throw new UnsupportedOperationException("getUDFFieldsForRequest is not available in this build");
    }

    @Override
    public Boolean validateRequestUserField(DataObject requestDO, Field field, Long selectedValue) throws Exception {
        throw new UnsupportedOperationException("validateRequestUserField is not available in this build");
    }

    @Override
    public void resetReorderData() throws Exception {
        throw new UnsupportedOperationException("resetReorderData is not available in this build");
    }

    @Override
    public boolean checkChangeDefaultFieldNames(String wfName) throws Exception {
        throw new UnsupportedOperationException("checkChangeDefaultFieldNames is not available in this build");
    }

    /**
     * Action interfaces, non-login change authorization, archived-request lookups and the chat and
     * device-management flags throw.
     */
    @Override
    public ActionInterface getActionInterface(String domainName) throws Exception {
        throw new UnsupportedOperationException("getActionInterface is not available in this build");
    }

    @Override
    public Boolean hasChangeNonloginAuthorization(String action, Long domainId, Long requestId) throws Exception {
        throw new UnsupportedOperationException("hasChangeNonloginAuthorization is not available in this build");
    }

    @Override
    public Long getParentArchivedRequest(Long requestId) throws Exception {
        throw new UnsupportedOperationException("getParentArchivedRequest is not available in this build");
    }

    @Override
    public Long getMergedArchivedRequest(Long requestId) throws Exception {
        throw new UnsupportedOperationException("getMergedArchivedRequest is not available in this build");
    }

    @Override
    public boolean isSDPChatEnabled() throws Exception {
        throw new UnsupportedOperationException("isSDPChatEnabled is not available in this build");
    }

    @Override
    public boolean isNewReqChatEnabled() throws Exception {
        throw new UnsupportedOperationException("isNewReqChatEnabled is not available in this build");
    }

    @Override
    public Boolean isDCSeverAndPluginEnabled() throws Exception {
        throw new UnsupportedOperationException("isDCSeverAndPluginEnabled is not available in this build");
    }

    @Override
    public JSONObject getDCLoginDetails(Long userId) throws Exception {
        throw new UnsupportedOperationException("getDCLoginDetails is not available in this build");
    }

    @Override
    public JSONObject setMDMPIntegrationDetails(Long userId) throws Exception {
        throw new UnsupportedOperationException("setMDMPIntegrationDetails is not available in this build");
    }

    @Override
    public void removeRegisteredDevices(String[] userIds) throws Exception {
        throw new UnsupportedOperationException("removeRegisteredDevices is not available in this build");
    }

    /**
     * The DataObject-and-JSON overloads for adding, updating and deleting users also throw, so
     * user rows are neither created nor changed nor removed here.
     */
    @Override
    public String addUserDetails(DataObject userDO, JSONObject userJSON) throws Exception {
        throw new UnsupportedOperationException("addUserDetails is not available in this build");
    }

    @Override
    public String updateUserDetails(String userId, DataObject userDO, JSONObject userJSON) throws Exception {
        throw new UnsupportedOperationException("updateUserDetails is not available in this build");
    }

    @Override
    public void deleteUserDetails(List<Row> userRows) throws Exception {
        throw new UnsupportedOperationException("deleteUserDetails is not available in this build");
    }

    /**
     * Technicians are neither converted to requesters nor deleted: both calls throw before reading
     * the ids.
     */
    @Override
    public void moveTechniciansAsRequesters(String[] technicianIDs, Long userId) throws Exception {
        throw new UnsupportedOperationException("moveTechniciansAsRequesters is not available in this build");
    }

    @Override
    public void deleteTechnicians(String[] technicianIDs, Long userId, Boolean deleteUser) throws Exception {
        throw new UnsupportedOperationException("deleteTechnicians is not available in this build");
    }

    /**
     * Queue criteria and the PR and PO flags on work orders throw; getUserQueueIDs above is the
     * implemented way to read queue membership.
     */
    @Override
    public Criteria getQueueCriteria(Long userId, String tableAlias, String columnName) throws Exception {
        throw new UnsupportedOperationException("getQueueCriteria is not available in this build");
    }

    @Override
    public void updateHasPRForWorkOrder(Long workOrderId, boolean hasPR) throws Exception {
        throw new UnsupportedOperationException("updateHasPRForWorkOrder is not available in this build");
    }

    @Override
    public void updateHasPOForWorkOrder(Long workOrderId, boolean hasPO) throws Exception {
        throw new UnsupportedOperationException("updateHasPOForWorkOrder is not available in this build");
    }

    /**
     * The permission and editor checks, custom notification deletion and service category deletion
     * throw.
     */
    @Override
    public boolean checkUserPermission(Long userId) throws Exception {
        throw new UnsupportedOperationException("checkUserPermission is not available in this build");
    }

    @Override
    public Long allowedToModifyRequest(Long requestId) throws Exception {
        throw new UnsupportedOperationException("allowedToModifyRequest is not available in this build");
    }

    @Override
    public boolean isEditor(Long userId) throws Exception {
        throw new UnsupportedOperationException("isEditor is not available in this build");
    }

    @Override
    public void deleteCustomNotificationActions(Long[] actionIds) throws Exception {
        throw new UnsupportedOperationException("deleteCustomNotificationActions is not available in this build");
    }

    @Override
    public JSONObject deleteServiceCategories(String[] categoryIds, boolean forceDelete) {
        throw new UnsupportedOperationException("deleteServiceCategories is not available in this build");
    }

    /**
     * The release-module calls through getAllReleaseStageDataFromCache throw, whether they read,
     * check or edit.
     */
    @Override
    public Boolean toAccessReleaseModule() throws Exception {
        throw new UnsupportedOperationException("toAccessReleaseModule is not available in this build");
    }

    @Override
    public Boolean renderReleaseTabCIAssoc(long releaseId) throws Exception {
        throw new UnsupportedOperationException("renderReleaseTabCIAssoc is not available in this build");
    }

    @Override
    public JSONArray getReleaseVariables(Long releaseId, String variableType, boolean isTemplate) throws Exception {
        throw new UnsupportedOperationException("getReleaseVariables is not available in this build");
    }

    @Override
    public Boolean canEditRelease(Long releaseId, Long userId, boolean checkRole) throws Exception {
        throw new UnsupportedOperationException("canEditRelease is not available in this build");
    }

    @Override
    public EntityBeanObject getReleaseRoleBeanFromCache(String roleKey, String roleName) throws Exception {
        throw new UnsupportedOperationException("getReleaseRoleBeanFromCache is not available in this build");
    }

    @Override
    public Boolean toAccessChangeModule() throws Exception {
        throw new UnsupportedOperationException("toAccessChangeModule is not available in this build");
    }

    @Override
    public JSONArray getAllReleaseStageDataFromCache() throws Exception {
        throw new UnsupportedOperationException("getAllReleaseStageDataFromCache is not available in this build");
    }

    /**
     * License text, device-management links, SSL expiry and platform checks all throw.
     */
    @Override
    public String getLicenseTypeInEnglish() throws Exception {
        throw new UnsupportedOperationException("getLicenseTypeInEnglish is not available in this build");
    }

    @Override
    public StringBuffer getDCJumpToURL(HttpServletRequest request, HttpServletResponse response, StringBuffer url) throws Exception {
        throw new UnsupportedOperationException("getDCJumpToURL is not available in this build");
    }

    @Override
    public int fetchNumberofDaysToExpiry() throws Exception {
        throw new UnsupportedOperationException("fetchNumberofDaysToExpiry is not available in this build");
    }

    @Override
    public int getSSLRenewalThresholdInDays() throws Exception {
        throw new UnsupportedOperationException("getSSLRenewalThresholdInDays is not available in this build");
    }

    @Override
    public String getDCPluginOption() throws Exception {
        throw new UnsupportedOperationException("getDCPluginOption is not available in this build");
    }

    @Override
    public Boolean isWindows() throws Exception {
        throw new UnsupportedOperationException("isWindows is not available in this build");
    }

    /**
     * These feature flags throw instead of returning false, so a caller that uses them to decide
     * what to show gets an exception, not a default.
     */
    @Override
    public Boolean isServiceCatalogModuleEnabled() throws Exception {
        throw new UnsupportedOperationException("isServiceCatalogModuleEnabled is not available in this build");
    }

    @Override
    public Boolean isIncidentTemplatesAvailable() throws Exception {
        throw new UnsupportedOperationException("isIncidentTemplatesAvailable is not available in this build");
    }

    @Override
    public Boolean isServiceTemplatesAvailable() throws Exception {
        throw new UnsupportedOperationException("isServiceTemplatesAvailable is not available in this build");
    }

    @Override
    public Boolean isRedirectedToNewRequest() throws Exception {
        throw new UnsupportedOperationException("isRedirectedToNewRequest is not available in this build");
    }

    @Override
    public Boolean isDefaultTemplateAssocToSCategory() throws Exception {
        throw new UnsupportedOperationException("isDefaultTemplateAssocToSCategory is not available in this build");
    }

    @Override
    public JSONObject getUserServiceTemplates(Long userId, Long serviceCategoryId, String searchString) throws Exception {
        throw new UnsupportedOperationException("getUserServiceTemplates is not available in this build");
    }

    /**
     * The one-argument isTechnicianOnline throws like the two-argument form; a technician's stored
     * status is only available through getTechAvailabilityInfo.
     */
    @Override
    public Boolean isTechnicianOnline(Long techId) throws Exception {
        throw new UnsupportedOperationException("isTechnicianOnline is not available in this build");
    }

    @Override
    public Boolean isTechAvailabilityMarkingEnabled() throws Exception {
        throw new UnsupportedOperationException("isTechAvailabilityMarkingEnabled is not available in this build");
    }

    @Override
    public Boolean showStandardFreeLicenseUrl() throws Exception {
        throw new UnsupportedOperationException("showStandardFreeLicenseUrl is not available in this build");
    }

    @Override
    public Boolean isIncidentAndServiceMerged() throws Exception {
        throw new UnsupportedOperationException("isIncidentAndServiceMerged is not available in this build");
    }

    @Override
    public Boolean isDefaultRequestTemplateDisabled() throws Exception {
        throw new UnsupportedOperationException("isDefaultRequestTemplateDisabled is not available in this build");
    }

    @Override
    public String showTask() throws Exception {
        throw new UnsupportedOperationException("showTask is not available in this build");
    }

    @Override
    public Boolean isRecentItemsDisabled() throws Exception {
        throw new UnsupportedOperationException("isRecentItemsDisabled is not available in this build");
    }

    @Override
    public Boolean isQuickCreateEnabled() throws Exception {
        throw new UnsupportedOperationException("isQuickCreateEnabled is not available in this build");
    }

    /**
     * Recent items, menu JSON, URL parameters and chat enablement throw.
     */
    @Override
    public Vector getAllRecentItems(Long userId, HttpServletRequest request) throws Exception {
        throw new UnsupportedOperationException("getAllRecentItems is not available in this build");
    }

    @Override
    public JSONObject getMDMPMenuJson(HttpServletRequest request) throws Exception {
        throw new UnsupportedOperationException("getMDMPMenuJson is not available in this build");
    }

    @Override
    public void setMDMPURLParams(HttpServletRequest request, HttpServletResponse response, StringBuffer url) throws Exception {
        throw new UnsupportedOperationException("setMDMPURLParams is not available in this build");
    }

    @Override
    public Boolean isDCMDMPSame() throws Exception {
        throw new UnsupportedOperationException("isDCMDMPSame is not available in this build");
    }

    @Override
    public Boolean isChatEnabled(Long userId, String roleName) throws Exception {
        throw new UnsupportedOperationException("isChatEnabled is not available in this build");
    }

    @Override
    public JSONObject getAllowedAdmpMenus(HttpServletRequest request) {
        throw new UnsupportedOperationException("getAllowedAdmpMenus is not available in this build");
    }

    /**
     * Notification checks and sends, approval display names, reminders and tours throw; no
     * notification leaves through these calls.
     */
    @Override
    public boolean checkNotifyEnabled(String notifyType, String module, Long userId) throws Exception {
        throw new UnsupportedOperationException("checkNotifyEnabled is not available in this build");
    }

    @Override
    public void sendNotificationUsingAPI(Long notificationId, Long userId, String notifyType, String message) throws Exception {
        throw new UnsupportedOperationException("sendNotificationUsingAPI is not available in this build");
    }

    @Override
    public String getApprovalStatusDisplayName(String statusName, SDResourceBundle bundle) throws Exception {
        throw new UnsupportedOperationException("getApprovalStatusDisplayName is not available in this build");
    }

    @Override
    public Long getApprovalReminderTime(Long approvalId, Long sentTime, Long userId) throws Exception {
        throw new UnsupportedOperationException("getApprovalReminderTime is not available in this build");
    }

    @Override
    public boolean isApprovalReminderEnabled() throws Exception {
        throw new UnsupportedOperationException("isApprovalReminderEnabled is not available in this build");
    }

    @Override
    public boolean isApprovalClarificationReminderEnabled() throws Exception {
        throw new UnsupportedOperationException("isApprovalClarificationReminderEnabled is not available in this build");
    }

    @Override
    public Long getApprovalClarificationReminderTime(Long approvalId, Long sentTime, Long userId) throws Exception {
        throw new UnsupportedOperationException("getApprovalClarificationReminderTime is not available in this build");
    }

    @Override
    public Long getDefaultTemplateID() throws Exception {
        throw new UnsupportedOperationException("getDefaultTemplateID is not available in this build");
    }

    @Override
    public JSONArray getUserToursToLoad(Long userId) throws Exception {
        throw new UnsupportedOperationException("getUserToursToLoad is not available in this build");
    }

    /**
     * Only the fixed module name "Request" and the request id are passed on; no user id enters the
     * lookup.
     */
    @Override
    public Long getApprovalIdForUser(Long requestId) throws Exception {
        return com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil.getInstance().getPendingApprovalId("Request", requestId);
    }

    /**
     * No checked exception is declared, yet this throws on every call.
     */
    @Override
    public String getDCAPIKey() {
        throw new UnsupportedOperationException("getDCAPIKey is not available in this build");
    }

    /**
     * equalsIgnoreCase on the constant copes with a null setting. Example: "false" or "FALSE"
     * gives false, while null, "", "true" or any other text gives true.
     */
    @Override
    public Boolean canRequesterAccessSolution() throws Exception {
        // Requesters see solutions unless the help desk's requester settings turn them off.
        return !"false".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("VIEW_SOLUTIONS", "RequesterFeatures"));
    }

    /**
     * The setting read by canRequesterAccessSolution cannot be changed through this bridge, and
     * the forwarding pair below throws as well.
     */
    @Override
    public void setSolutionToRequester(Boolean canAccess) throws Exception {
        throw new UnsupportedOperationException("setSolutionToRequester is not available in this build");
    }

    @Override
    public Boolean canRequesterAccessForward() throws Exception {
        throw new UnsupportedOperationException("canRequesterAccessForward is not available in this build");
    }

    @Override
    public void setForwardSolutionToRequester(Boolean canForward) throws Exception {
        throw new UnsupportedOperationException("setForwardSolutionToRequester is not available in this build");
    }

    /**
     * Site references, portal criteria and moves of entities between sites all throw.
     */
    @Override
    public Boolean isSite24x7Integrated() {
        throw new UnsupportedOperationException("isSite24x7Integrated is not available in this build");
    }

    @Override
    public Boolean isPMTaskAssociated(Long taskId) throws Exception {
        throw new UnsupportedOperationException("isPMTaskAssociated is not available in this build");
    }

    @Override
    public JSONObject siteReferringEntities(Long siteId) throws Exception {
        throw new UnsupportedOperationException("siteReferringEntities is not available in this build");
    }

    @Override
    public Boolean isRequestTemplateAssociated(Long templateId) throws Exception {
        throw new UnsupportedOperationException("isRequestTemplateAssociated is not available in this build");
    }

    @Override
    public JSONObject inActiveEntityUsedInPortalCriteria() throws Exception {
        throw new UnsupportedOperationException("inActiveEntityUsedInPortalCriteria is not available in this build");
    }

    @Override
    public Boolean siteUsedInPortalCriteria(Long siteId) throws Exception {
        throw new UnsupportedOperationException("siteUsedInPortalCriteria is not available in this build");
    }

    @Override
    public void updatePortalUserCriteria(JSONObject criteriaJSON) throws Exception {
        throw new UnsupportedOperationException("updatePortalUserCriteria is not available in this build");
    }

    @Override
    public void validatePortalUserCriteria(JSONObject criteriaJSON, HashMap<String, Object> validationMap) throws Exception {
        throw new UnsupportedOperationException("validatePortalUserCriteria is not available in this build");
    }

    @Override
    public void fetchSiteReferringConfigsSiteForValidation(JSONObject siteJSON, HashMap<String, Object> validationMap, String entityName) throws Exception {
        throw new UnsupportedOperationException("fetchSiteReferringConfigsSiteForValidation is not available in this build");
    }

    @Override
    public void moveEntityToAnotherSite(String entityName, Long entityId, Long siteId) throws Exception {
        throw new UnsupportedOperationException("moveEntityToAnotherSite is not available in this build");
    }

    @Override
    public JSONObject getValidSiteForConfigEntity(DataObject entityDO) throws Exception {
        throw new UnsupportedOperationException("getValidSiteForConfigEntity is not available in this build");
    }

    /**
     * The AI calls here throw whether or not they declare a checked exception; void ones such as
     * disableAllPredictionsAndNotifyUsers do nothing before throwing.
     */
    @Override
    public boolean isAIConfigurationsInitialized() {
        throw new UnsupportedOperationException("isAIConfigurationsInitialized is not available in this build");
    }

    @Override
    public void disableAllPredictionsAndNotifyUsers() {
        throw new UnsupportedOperationException("disableAllPredictionsAndNotifyUsers is not available in this build");
    }

    @Override
    public void addDefaultAITraining() throws Exception {
        throw new UnsupportedOperationException("addDefaultAITraining is not available in this build");
    }

    @Override
    public boolean isMLAPInitialized() {
        throw new UnsupportedOperationException("isMLAPInitialized is not available in this build");
    }

    @Override
    public void addApprovalPredictionTraining() throws Exception {
        throw new UnsupportedOperationException("addApprovalPredictionTraining is not available in this build");
    }

    @Override
    public void addVectorSolutionSearchSchedule() throws Exception {
        throw new UnsupportedOperationException("addVectorSolutionSearchSchedule is not available in this build");
    }

    @Override
    public void disableApprovalPredictionsAndNotifyUsers() {
        throw new UnsupportedOperationException("disableApprovalPredictionsAndNotifyUsers is not available in this build");
    }

    @Override
    public void disablePlatformAIUsecase(String usecase) {
        throw new UnsupportedOperationException("disablePlatformAIUsecase is not available in this build");
    }

    @Override
    public void updateOnnxJarEnabledProperty(boolean isEnabled) {
        throw new UnsupportedOperationException("updateOnnxJarEnabledProperty is not available in this build");
    }

    @Override
    public JSONObject getZiaClientInfo(Long userId, HttpServletRequest request) throws Exception {
        throw new UnsupportedOperationException("getZiaClientInfo is not available in this build");
    }

    @Override
    public JSONObject getPlatformAIClientInfo() throws Exception {
        throw new UnsupportedOperationException("getPlatformAIClientInfo is not available in this build");
    }

    @Override
    public String getApprovalPrediction() throws Exception {
        throw new UnsupportedOperationException("getApprovalPrediction is not available in this build");
    }

    @Override
    public void updateApprovalPrediction(String approvalPrediction) throws Exception {
        throw new UnsupportedOperationException("updateApprovalPrediction is not available in this build");
    }

    @Override
    public Boolean isZiaApprovalEnabled() throws Exception {
        throw new UnsupportedOperationException("isZiaApprovalEnabled is not available in this build");
    }

    /**
     * Notification counts, approval-count caches and bot loading and training throw.
     */
    @Override
    public JSONObject getNotificationsCount(String notifyType, Long userId, String module) throws Exception {
        throw new UnsupportedOperationException("getNotificationsCount is not available in this build");
    }

    @Override
    public void updatePendingApprovalsCountCache(DataObject approvalDO) throws Exception {
        throw new UnsupportedOperationException("updatePendingApprovalsCountCache is not available in this build");
    }

    @Override
    public void deleteZiaNotification(DataObject notificationDO) throws Exception {
        throw new UnsupportedOperationException("deleteZiaNotification is not available in this build");
    }

    @Override
    public void loadZiaBotInStartup() throws Exception {
        throw new UnsupportedOperationException("loadZiaBotInStartup is not available in this build");
    }

    @Override
    public void loadZiaBot(Long portalId) throws Exception {
        throw new UnsupportedOperationException("loadZiaBot is not available in this build");
    }

    @Override
    public void defaultTrainingForApprovalPrediction() throws Exception {
        throw new UnsupportedOperationException("defaultTrainingForApprovalPrediction is not available in this build");
    }

    /**
     * Server initialization, folder correction, bot actions, extra entity criteria and user
     * validation throw.
     */
    @Override
    public void initializeMCPServers() throws Exception {
        throw new UnsupportedOperationException("initializeMCPServers is not available in this build");
    }

    @Override
    public void doPlatformAIFolderCorrection() {
        throw new UnsupportedOperationException("doPlatformAIFolderCorrection is not available in this build");
    }

    @Override
    public JSONObject getCustomFunctionUsedInBot(long functionId) {
        throw new UnsupportedOperationException("getCustomFunctionUsedInBot is not available in this build");
    }

    @Override
    public void deleteZiaBotAction(long actionId) {
        throw new UnsupportedOperationException("deleteZiaBotAction is not available in this build");
    }

    @Override
    public void updateZiaBotAction(JSONObject actionJSON) throws Exception {
        throw new UnsupportedOperationException("updateZiaBotAction is not available in this build");
    }

    @Override
    public Boolean isZiaBotActionButtonEntity(Entity entity) throws Exception {
        throw new UnsupportedOperationException("isZiaBotActionButtonEntity is not available in this build");
    }

    @Override
    public Criteria getAdditionalEntityCriteria(Entity entity, boolean isListView) throws Exception {
        throw new UnsupportedOperationException("getAdditionalEntityCriteria is not available in this build");
    }

    @Override
    public DataObject validateAndGetUserDO(String userId) {
        throw new UnsupportedOperationException("validateAndGetUserDO is not available in this build");
    }

    /**
     * Configuration references, completed statuses, closure codes, status ids and OLA renames and
     * deletions throw.
     */
    @Override
    public Boolean isConfigurationReferenced(Long configId) throws Exception {
        throw new UnsupportedOperationException("isConfigurationReferenced is not available in this build");
    }

    @Override
    public HashMap getAllCompletedStatus(boolean includeInactive) throws Exception {
        throw new UnsupportedOperationException("getAllCompletedStatus is not available in this build");
    }

    @Override
    public Hashtable getAllActiveRequestClosureCodes() throws Exception {
        throw new UnsupportedOperationException("getAllActiveRequestClosureCodes is not available in this build");
    }

    @Override
    public Long getStatusId(String statusName) throws Exception {
        throw new UnsupportedOperationException("getStatusId is not available in this build");
    }

    @Override
    public void renameOLAName(String oldName, String newName, Long olaId) throws Exception {
        throw new UnsupportedOperationException("renameOLAName is not available in this build");
    }

    @Override
    public void deleteFromOLA(String name, Long olaId) throws Exception {
        throw new UnsupportedOperationException("deleteFromOLA is not available in this build");
    }

    /**
     * Project edit rights, list queries, requester criteria and announcements throw;
     * isUserAllowedToViewProjectsTab above is the implemented project check.
     */
    @Override
    public Boolean canUserAddOrEditProject(Long userId) throws Exception {
        throw new UnsupportedOperationException("canUserAddOrEditProject is not available in this build");
    }

    @Override
    public Boolean canShowUnverifiedNotification() throws Exception {
        throw new UnsupportedOperationException("canShowUnverifiedNotification is not available in this build");
    }

    @Override
    public SelectQuery getSelectQuery(String tableName, String viewName, String module, HashMap params, HttpServletRequest request) throws Exception {
        throw new UnsupportedOperationException("getSelectQuery is not available in this build");
    }

    @Override
    public void applyRequesterCriteria(SelectQuery query, Long userId) throws Exception {
        throw new UnsupportedOperationException("applyRequesterCriteria is not available in this build");
    }

    @Override
    public SelectQuery getSolutionsSelectQuery() throws Exception {
        throw new UnsupportedOperationException("getSolutionsSelectQuery is not available in this build");
    }

    @Override
    public Boolean checkRoleTOPermisson(Long userId, String permission) throws Exception {
        throw new UnsupportedOperationException("checkRoleTOPermisson is not available in this build");
    }

    @Override
    public JSONObject getAnnouncementDetailsAsJSON(ArrayList<Long> announcementIds, boolean isPublic) {
        throw new UnsupportedOperationException("getAnnouncementDetailsAsJSON is not available in this build");
    }

    @Override
    public ArrayList<Long> getAnnouncementIds(String type, int count, Long userId) {
        throw new UnsupportedOperationException("getAnnouncementIds is not available in this build");
    }

    /**
     * Group chat, support-group queries and the chat flags throw.
     */
    @Override
    public void updateUsersForGroupChat(Long groupId, Long chatId, Hashtable oldUsers, Hashtable newUsers) throws Exception {
        throw new UnsupportedOperationException("updateUsersForGroupChat is not available in this build");
    }

    @Override
    public void deleteSupportGroupChat(Long groupId, Long chatId) throws Exception {
        throw new UnsupportedOperationException("deleteSupportGroupChat is not available in this build");
    }

    @Override
    public void endCollaboratorsChat(Long requestId) throws Exception {
        throw new UnsupportedOperationException("endCollaboratorsChat is not available in this build");
    }

    @Override
    public Hashtable getQueueTechnicians(String queueId) throws Exception {
        throw new UnsupportedOperationException("getQueueTechnicians is not available in this build");
    }

    @Override
    public boolean isSupportGroupMandate() throws Exception {
        throw new UnsupportedOperationException("isSupportGroupMandate is not available in this build");
    }

    @Override
    public boolean isTechnicianChatEnabled() throws Exception {
        throw new UnsupportedOperationException("isTechnicianChatEnabled is not available in this build");
    }

    @Override
    public boolean isClosedChatEnabled() throws Exception {
        throw new UnsupportedOperationException("isClosedChatEnabled is not available in this build");
    }

    @Override
    public boolean isChatDuringOpHoursEnabled() throws Exception {
        throw new UnsupportedOperationException("isChatDuringOpHoursEnabled is not available in this build");
    }

    @Override
    public boolean isCollaboratorsChatEnabled() throws Exception {
        throw new UnsupportedOperationException("isCollaboratorsChatEnabled is not available in this build");
    }

    @Override
    public void addOrRemoveUserFromChats(JSONObject responseObj, APIRequest apiRequest, String action) throws Exception {
        throw new UnsupportedOperationException("addOrRemoveUserFromChats is not available in this build");
    }

    @Override
    public void handleUserChannels(String action, Long userId, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        throw new UnsupportedOperationException("handleUserChannels is not available in this build");
    }

    @Override
    public void checkUserParticipatedChannelsOnGroupEdit(Hashtable oldUsers, Hashtable newUsers) throws Exception {
        throw new UnsupportedOperationException("checkUserParticipatedChannelsOnGroupEdit is not available in this build");
    }

    /**
     * Requester work orders, rejected e-mails and unknown-user activation throw, in both
     * activateUnknownUsersWO overloads.
     */
    @Override
    public DataObject getRequestersWO(Long[] userIds) throws Exception {
        throw new UnsupportedOperationException("getRequestersWO is not available in this build");
    }

    @Override
    public void addEmailToRejectedEmail(ArrayList emailIds) throws Exception {
        throw new UnsupportedOperationException("addEmailToRejectedEmail is not available in this build");
    }

    @Override
    public void deleteWOOnUnknownUserRejection(Long[] userIds) throws Exception {
        throw new UnsupportedOperationException("deleteWOOnUnknownUserRejection is not available in this build");
    }

    @Override
    public void activateUnknownUsersWO(Long[] userIds, Long siteId, Long departmentId, Long approvedBy) throws Exception {
        throw new UnsupportedOperationException("activateUnknownUsersWO is not available in this build");
    }

    @Override
    public void activateUnknownUsersWO(DataObject requestersDO, Long userId, Long siteId, Long departmentId, Long approvedBy) throws Exception {
        throw new UnsupportedOperationException("activateUnknownUsersWO is not available in this build");
    }

    @Override
    public ListResponse getActivityList(JSONObject inputData, Boolean isArchived) throws Exception {
        // The activities of the signed-in user: the operations recorded in AdminAuditHistory that the user performed,
        // latest first, paged by list_info (row_count, start_index). There is no archive of activities, so
        // isArchived selects nothing (the servlet passes its "request from web client" flag here).
        ListInfo listInfo = new ListInfo(inputData == null ? null : inputData.optJSONObject("list_info"));
        // rowCount is the page size the caller asked for; start_index is passed straight to the
        // query range.
        int rowCount = listInfo.getRowCount();
        SelectQuery query = new SelectQueryImpl(Table.getTable("AdminAuditHistory"));
        query.addSelectColumn(Column.getColumn("AdminAuditHistory", "*"));
        // The user comes from MDHThreadLocal, so only operations owned by the calling thread's
        // user are listed and nothing in inputData can widen that.
        query.setCriteria(new Criteria(Column.getColumn("AdminAuditHistory", "OPERATIONOWNERID"), MDHThreadLocal.getUserId(), QueryConstants.EQUAL));
        // Latest first by OPERATIONTIME, then by HISTORYID descending, so rows with equal times
        // keep one fixed order from page to page.
        query.addSortColumn(new SortColumn(Column.getColumn("AdminAuditHistory", "OPERATIONTIME"), false));
        query.addSortColumn(new SortColumn(Column.getColumn("AdminAuditHistory", "HISTORYID"), false));
        // One row more than asked for tells whether there are more rows.
        query.setRange(new Range(listInfo.getStartIndex(), rowCount + 1));
        DataObject dataObject = DataAccessUtil.getInstance().get(query);
        JSONArray activities = new JSONArray();
        Iterator<?> rows = dataObject.getRows("AdminAuditHistory");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            JSONObject activity = new JSONObject();
            // Fields are copied as the row gives them; a null column value makes JSONObject.put
            // leave that key out.
            activity.put("id", row.get("HISTORYID"));
            activity.put("module", row.get("MODULE"));
            activity.put("entity", row.get("ENTITY"));
            activity.put("entity_id", row.get("ENTITYID"));
            activity.put("operation", row.get("OPERATION"));
            activity.put("description", row.get("DESCRIPTION"));
            // Only the time is wrapped as {"value": text}, and it is left out entirely when null.
            Object operationTime = row.get("OPERATIONTIME");
            if (operationTime != null) {
                activity.put("operation_time", new JSONObject().put("value", operationTime.toString()));
            }
            // performed_by carries only the owner's id, which is always the calling user because
            // of the criterion above.
            activity.put("performed_by", new JSONObject().put("id", row.get("OPERATIONOWNERID")));
            activities.put(activity);
        }
        // Example: with row_count 10, 11 rows mean more exist and the 11th (index 10) is removed;
        // 7 rows mean no more, and all 7 are kept.
        boolean hasMoreRows = activities.length() > rowCount;
        if (hasMoreRows) {
            activities.remove(rowCount);
        }
        // The count passed is the size of this page, not a total over all pages.
        return new ListResponse("activities", activities, listInfo, new EntityMessages(), activities.length(), hasMoreRows);
    }

    /**
     * Asset validation, group criteria, queue names and sites, approvals cleanup and entity-delete
     * and integration hooks throw.
     */
    @Override
    public boolean validateAssociatedAssetsForRequester(Long requesterId) throws Exception {
        throw new UnsupportedOperationException("validateAssociatedAssetsForRequester is not available in this build");
    }

    @Override
    public Criteria getGroupRestrictionCriteria(String tableAlias) throws Exception {
        throw new UnsupportedOperationException("getGroupRestrictionCriteria is not available in this build");
    }

    @Override
    public String getQueueName(Long queueId) throws Exception {
        throw new UnsupportedOperationException("getQueueName is not available in this build");
    }

    @Override
    public Long getSiteIDForQueueID(Long queueId) throws Exception {
        throw new UnsupportedOperationException("getSiteIDForQueueID is not available in this build");
    }

    @Override
    public void deleteUnresolvedOrgRoleApprovals(Long userId) throws Exception {
        throw new UnsupportedOperationException("deleteUnresolvedOrgRoleApprovals is not available in this build");
    }

    @Override
    public void handleEntityDelete(String parameter, Long[] ids) throws Exception {
        throw new UnsupportedOperationException("handleEntityDelete is not available in this build");
    }

    @Override
    public void handleEntityForIntegration(String entityName, Long entityId, EntityBeanObject oldBean, EntityBeanObject newBean) {
        throw new UnsupportedOperationException("handleEntityForIntegration is not available in this build");
    }

    /**
     * Templates, credentials, locations, space and asset history and associations, task inputs and
     * business-hour time arithmetic all throw here.
     */
    @Override
    public ReadOnlyMap<Long, String> getAllTemplates() throws Exception {
        throw new UnsupportedOperationException("getAllTemplates is not available in this build");
    }

    @Override
    public String getOauthCredentialIDForOpOdMigration() throws Exception {
        throw new UnsupportedOperationException("getOauthCredentialIDForOpOdMigration is not available in this build");
    }

    @Override
    public JSONObject getLocationObject(String locationPath)throws Exception {
        throw new UnsupportedOperationException("getLocationObject is not available in this build");
    }

    @Override
    public void addHistoryForSpaceAssetAsso(Long requestId, Long approvalId, Object spaceIds) {
        throw new UnsupportedOperationException("addHistoryForSpaceAssetAsso is not available in this build");
    }

    @Override
    public void addHistoryForChildEntity(String childEntity, String childId, DataObject updatedDo) throws Exception {
        throw new UnsupportedOperationException("addHistoryForChildEntity is not available in this build");
    }

    @Override
    public String getNameForSpace(Long reference) throws Exception {
        throw new UnsupportedOperationException("getNameForSpace is not available in this build");
    }

    @Override
    public JSONObject getAssociatedSpaceForAssetAsJSON(Long childID) {
        throw new UnsupportedOperationException("getAssociatedSpaceForAssetAsJSON is not available in this build");
    }

    @Override
    public JSONArray getAssociatedASSETsAsJSON(Long childID) {
        throw new UnsupportedOperationException("getAssociatedASSETsAsJSON is not available in this build");
    }

    @Override
    public Long getSpaceIDForImport(JSONObject singleContent, String location) throws Exception {
        throw new UnsupportedOperationException("getSpaceIDForImport is not available in this build");
    }

    @Override
    public void attachSReqAndTaskInput(Long reference, DataObject TaskDO) throws Exception {
        throw new UnsupportedOperationException("attachSReqAndTaskInput is not available in this build");
    }

    @Override
    public Long findTime(Long date, Long noDays, Long mins, Long hrs, Long calenderId, Long cronId, Boolean upto, Boolean isFixedStart, Boolean ignoreBH) throws Exception {
        throw new UnsupportedOperationException("findTime is not available in this build");
    }

    @Override
    public Long getTimeDuration(Long date, Long hrs, Long mins, Long calenderId, Boolean withrespectivetime, Boolean isFixedStart, Boolean ignoreBH) throws Exception {
        throw new UnsupportedOperationException("getTimeDuration is not available in this build");
    }

    /**
     * Chat, workflow field handling, integration services, telephony and push-client setup throw.
     */
    @Override
    public boolean isRequeterChatEnabledForTech(Long technician) throws Exception {
        throw new UnsupportedOperationException("isRequeterChatEnabledForTech is not available in this build");
    }

    @Override
    public void checkAndHandleInactiveFieldForWF(String domainName, DataObject DO, String fieldName, String displayName, String type) {
        throw new UnsupportedOperationException("checkAndHandleInactiveFieldForWF is not available in this build");
    }

    @Override
    public void reloadChatCacheOnUsermerge(Long fromId) throws Exception {
        throw new UnsupportedOperationException("reloadChatCacheOnUsermerge is not available in this build");
    }

    @Override
    public void checkAndHandleDeletedFieldForWF(String workflow, Row fieldInfoRow) {
        throw new UnsupportedOperationException("checkAndHandleDeletedFieldForWF is not available in this build");
    }

    @Override
    public void checkAndHandleUDFDeletedFieldForWF(String workflow, Long uniqueId, String displayName) {
        throw new UnsupportedOperationException("checkAndHandleUDFDeletedFieldForWF is not available in this build");
    }

    @Override
    public JSONObject getIntegrationService(String domain) {
        throw new UnsupportedOperationException("getIntegrationService is not available in this build");
    }

    @Override
    public boolean isTelephonyEnabled(Long technician) throws Exception {
        throw new UnsupportedOperationException("isTelephonyEnabled is not available in this build");
    }

    @Override
    public boolean isCallActive(Long technician) {
        throw new UnsupportedOperationException("isCallActive is not available in this build");
    }

    @Override
    public void handleUserDeleteForTelephony(Long technician) throws Exception {
        throw new UnsupportedOperationException("handleUserDeleteForTelephony is not available in this build");
    }

    @Override
    public void deregisterExtension(String callingDomain) throws Exception {
        throw new UnsupportedOperationException("deregisterExtension is not available in this build");
    }

    @Override
    public void initApnsClient(HashMap requestMap) throws Exception {
        throw new UnsupportedOperationException("initApnsClient is not available in this build");
    }

    @Override
    public String getMSTeamsDynamicThrottleKey() throws Exception {
        // Teams calls are throttled per sender: the activity's from.aadObjectId (else from.id) in the request body
        // MDHFilter kept; null when the body names no sender.
        JSONObject activity = new JSONObject(String.valueOf(MDHThreadLocal.getAdditionalInfo("requestBody")));
        JSONObject from = activity.optJSONObject("from");
        // optString uses the fallback only when aadObjectId is absent or JSON null. Example: from
        // {"aadObjectId":"u1","id":"p9"} gives "u1", and {"id":"p9"} gives "p9".
        String sender = from == null ? "" : from.optString("aadObjectId", from.optString("id"));
        // A non-empty sender gives "msTeams_" plus the sender, for example "msTeams_u1"; an empty
        // one gives null.
        return sender.isEmpty() ? null : "msTeams_" + sender;
    }

    /**
     * Unlike the Teams, Outlook and calendar keys here, no WhatsApp key is built: the call throws.
     */
    @Override
    public String getWhatsAppDynamicThrottleKey()throws Exception {
        throw new UnsupportedOperationException("getWhatsAppDynamicThrottleKey is not available in this build");
    }

    /**
     * Reads the project plan the signed-in user uploaded (attachment_id; an .mpp file or another plan format MPXJ
     * reads) and answers it as the project module takes it: {"project": {name, start_time, end_time, tasks: [{id,
     * name, parent_id, start_time, end_time, percent_complete, milestone}]}}, times in epoch milliseconds. The
     * project module that stores the plan is not in this fragment.
     */
    @Override
    public JSONObject importProject(JSONObject response) throws Exception {
        // A missing attachment_id reads as "", and Long.valueOf("") throws NumberFormatException
        // before any file is looked up. The file is looked up under the current user's id.
        java.io.File file = com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil.getInstance().getUploadedTmpFile(
                Long.valueOf(response.optString("attachment_id")), ServiceDeskUtil.getInstance().getUserId());
        // UniversalProjectReader picks the reader from the file's content and gives null when it
        // recognises none, which the next lines turn into an IllegalArgumentException.
        net.sf.mpxj.ProjectFile plan = new net.sf.mpxj.reader.UniversalProjectReader().read(file);
        if (plan == null) {
            throw new IllegalArgumentException("Not a project plan: " + file.getName());
        }
        JSONArray tasks = new JSONArray();
        // getTasks lists every task of the plan at all depths, not only the top level, so nesting
        // is rebuilt from parent_id.
        for (net.sf.mpxj.Task task : plan.getTasks()) {
            // the plan's own summary row (id 0) is the project itself
            if (task.getID() == null || task.getID() == 0) {
                continue;
            }
            // A parent with id 0 is the summary row, so such a task becomes top level with
            // parent_id null; any other parent is referenced by unique id, the same value used for
            // each task's "id".
            net.sf.mpxj.Task parent = task.getParentTask();
            // A missing percentage becomes 0, and start and finish go through epochMillis, so
            // absent dates give JSON null instead of dropping the key.
            tasks.put(new JSONObject().put("id", task.getUniqueID()).put("name", task.getName())
                    .put("parent_id", parent == null || parent.getID() == 0 ? JSONObject.NULL : parent.getUniqueID())
                    .put("start_time", epochMillis(task.getStart())).put("end_time", epochMillis(task.getFinish()))
                    .put("percent_complete", task.getPercentageComplete() == null ? 0 : task.getPercentageComplete().doubleValue())
                    .put("milestone", task.getMilestone()));
        }
        net.sf.mpxj.ProjectProperties properties = plan.getProjectProperties();
        // The name falls back to the project title when the plan has no name; the tasks array sits
        // inside the project object.
        return new JSONObject().put("project", new JSONObject().put("name", properties.getName() != null ? properties.getName() : properties.getProjectTitle())
                .put("start_time", epochMillis(properties.getStartDate())).put("end_time", epochMillis(properties.getFinishDate())).put("tasks", tasks));
    }

    /**
     * JSONObject.NULL keeps the key with a null value, where a plain null would make put drop it.
     */
    private static Object epochMillis(java.time.LocalDateTime time) {
        // A plan time has no zone, so it is read as wall-clock time in the server's default zone;
        // the same file gives different milliseconds on servers in different zones.
        return time == null ? JSONObject.NULL : time.atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Full paths, the timesheet flag, date-field transforms and approver checks throw.
     */
    @Override
    public String getFullPath(String name, Long path) throws Exception {
        throw new UnsupportedOperationException("getFullPath is not available in this build");
    }

    @Override
    public boolean isTimesheetEnabled() throws Exception {
        throw new UnsupportedOperationException("isTimesheetEnabled is not available in this build");
    }

    @Override
    public void transformDateFields(JSONObject condition,Entity entity) throws Exception {
        throw new UnsupportedOperationException("transformDateFields is not available in this build");
    }

    @Override
    public boolean isApproverOfRequest(Long requestId, String userId) throws Exception {
        throw new UnsupportedOperationException("isApproverOfRequest is not available in this build");
    }

    @Override
    public String getMSOutlookDynamicThrottleKey(HttpServletRequest request) throws Exception {
        // Outlook add-in calls are throttled per calling address (the first X-Forwarded-For entry when a proxy on this
        // machine forwards the call, else the remote address).
        String forwarded = request.getHeader("X-Forwarded-For");
        // The && order means isRequestFromLocalhost is called only for a non-blank header.
        // Example: header "client1, proxy2" from localhost gives "outlookOffice_client1".
        return "outlookOffice_" + (forwarded != null && !forwarded.trim().isEmpty() && SDPAPIAuthenticationUtil.getInstance().isRequestFromLocalhost(request) ? forwarded.split(",")[0].trim() : request.getRemoteAddr());
    }

    @Override
    public String getMSCalendarDynamicThrottleKey(HttpServletRequest request) throws Exception {
        // Calendar change notifications are throttled per subscription (value[0].subscriptionId of the body MDHFilter
        // kept); a validation call has no body and gets no key.
        String body = (String) MDHThreadLocal.getAdditionalInfo("requestBody");
        JSONArray notifications = body == null || body.trim().isEmpty() ? null : new JSONObject(body).optJSONArray("value");
        // Only the first notification's subscription is used. Example:
        // {"value":[{"subscriptionId":"s1"},{"subscriptionId":"s2"}]} gives "msCalendar_s1"; a
        // first entry that is not an object throws.
        String subscription = notifications == null || notifications.isEmpty() ? "" : notifications.getJSONObject(0).optString("subscriptionId");
        return subscription.isEmpty() ? null : "msCalendar_" + subscription;
    }

    /**
     * Key checks, menu sync, monitoring configuration, bot commands and the app URL and enablement
     * checks throw.
     */
    @Override
    public boolean isMDMPKeyValid(String mdmpKey, String MDMP_KEY) {
        throw new UnsupportedOperationException("isMDMPKeyValid is not available in this build");
    }

    @Override
    public void testConnectionAndSyncMenus(Boolean errorResponse, JSONObject responseObj, JSONObject postObj, List zohoAppsList, SDPAPIForm sdpAPIForm, MessageUtil messageUtil, Long userId) {
        throw new UnsupportedOperationException("testConnectionAndSyncMenus is not available in this build");
    }

    @Override
    public void SDPMenuAPIGetResponse(Object value) {
        throw new UnsupportedOperationException("SDPMenuAPIGetResponse is not available in this build");
    }

    @Override
    public void loadSite24x7Configuration() {
        throw new UnsupportedOperationException("loadSite24x7Configuration is not available in this build");
    }

    @Override
    public void updateDCMDMPSameParam() {
        throw new UnsupportedOperationException("updateDCMDMPSameParam is not available in this build");
    }

    @Override
    public void initBotCommands(Long botId) {
        throw new UnsupportedOperationException("initBotCommands is not available in this build");
    }

    @Override
    public String getMEAppURL(String applicationName) throws Exception {
        throw new UnsupportedOperationException("getMEAppURL is not available in this build");
    }

    @Override
    public boolean isMEAppEnabled(String applicationName, String options) throws Exception {
        throw new UnsupportedOperationException("isMEAppEnabled is not available in this build");
    }

    @Override
    public boolean isMEAppIntegrated(String applicationName) throws Exception {
        throw new UnsupportedOperationException("isMEAppIntegrated is not available in this build");
    }

    /**
     * Subscription actions, module report criteria, project triggers and release beans throw.
     */
    @Override
    public Boolean msSubscriptionAction(String action) throws Exception {
        throw new UnsupportedOperationException("msSubscriptionAction is not available in this build");
    }

    @Override
    public Criteria getCriteriaForModuleReports(String type,String value) throws Exception {
        throw new UnsupportedOperationException("getCriteriaForModuleReports is not available in this build");
    }

    @Override
    public void invokeProjectCustomTrigger(String projectTrigger, String entityPlural, EntityBeanObject oldBean, EntityBeanObject newBean, Map<String, FieldDiff> fieldDiffMap, String type, JSONObject extraParams) throws Exception {
        throw new UnsupportedOperationException("invokeProjectCustomTrigger is not available in this build");
    }

    @Override
    public EntityBeanObject getReleaseBeanWithReqFields(Long releaseId, List<String> reqFields,boolean isReadOp, Long userId) throws Exception {
        throw new UnsupportedOperationException("getReleaseBeanWithReqFields is not available in this build");
    }

    /**
     * Profile-picture checks, support-group mappings, user assets, default configuration values
     * and mail moves throw.
     */
    @Override
    public boolean validateProfilePicURLForReactedBy(String value, Long commentId, Long portalId, Long userId, Long id, String callingDomain) throws Exception {
        throw new UnsupportedOperationException("validateProfilePicURLForReactedBy is not available in this build");
    }

    @Override
    public JSONArray getSupportGroupsMapping(String source) throws Exception {
        throw new UnsupportedOperationException("getSupportGroupsMapping is not available in this build");
    }

    @Override
    public void deleteSupportGroupMapping(Long mappingId) throws Exception {
        throw new UnsupportedOperationException("deleteSupportGroupMapping is not available in this build");
    }

    @Override
    public Hashtable getAllUserAssets() throws Exception {
        throw new UnsupportedOperationException("getAllUserAssets is not available in this build");
    }

    @Override
    public Object getDefaultConfigValue(String serviceName)throws Exception {
        throw new UnsupportedOperationException("getDefaultConfigValue is not available in this build");
    }

    @Override
    public void mapSupportGroups(String source, JSONObject mappingJSON) throws Exception {
        throw new UnsupportedOperationException("mapSupportGroups is not available in this build");
    }

    @Override
    public String getIntegProdName() {
        throw new UnsupportedOperationException("getIntegProdName is not available in this build");
    }

    @Override
    public HashMap<String, Integer> moveMailsToInbox() throws MailException {
        throw new UnsupportedOperationException("moveMailsToInbox is not available in this build");
    }

    @Override
    public HashMap<String, String> getSampleMail(String mailIds, String subject)throws MailException {
        throw new UnsupportedOperationException("getSampleMail is not available in this build");
    }

    /**
     * Notify types from rules, error-flag clearing, backward compatibility, dependent requests and
     * template lookups throw.
     */
    @Override
    public ArrayList<String> getImageSupportedNotifyTypeFromRules() {
        throw new UnsupportedOperationException("getImageSupportedNotifyTypeFromRules is not available in this build");
    }

    @Override
    public void clearMailProcessingErrorFlag() {
        throw new UnsupportedOperationException("clearMailProcessingErrorFlag is not available in this build");
    }

    @Override
    public void handleBackwardCompatibilityForReqCF(ExternalActionExecutorData executorData, JSONObject requestParams, JSONObject apiPostData) throws Exception {
        throw new UnsupportedOperationException("handleBackwardCompatibilityForReqCF is not available in this build");
    }

    @Override
    public void assoDependentRequests(Long requestId, Long[] requestIds, Long userId) throws Exception {
        throw new UnsupportedOperationException("assoDependentRequests is not available in this build");
    }

    @Override
    public JSONObject getTemplateFieldsJSON(Long templateId,String apiVersion, String admin) throws Exception {
        throw new UnsupportedOperationException("getTemplateFieldsJSON is not available in this build");
    }

    @Override
    public Long getTemplateID(String templateName) throws Exception {
        throw new UnsupportedOperationException("getTemplateID is not available in this build");
    }

    /**
     * The search-result builders and getSearchedIdsList throw, while the index readers below are
     * implemented through getDataToIndex.
     */
    @Override
    public JSONArray getWOSearchObject(ArrayList wosList, int currentAuthLevel) throws Exception {
        throw new UnsupportedOperationException("getWOSearchObject is not available in this build");
    }

    @Override
    public JSONArray getArcWOSearchObject(ArrayList arcwolist, int currentAuthLevel) throws Exception {
        throw new UnsupportedOperationException("getArcWOSearchObject is not available in this build");
    }

    @Override
    public JSONArray getSolutionSearchObject(ArrayList entityList, int currentAuthLevel) throws Exception {
        throw new UnsupportedOperationException("getSolutionSearchObject is not available in this build");
    }

    @Override
    public JSONArray getUserSearchObject(ArrayList userList, int currentAuthLevel) throws Exception {
        throw new UnsupportedOperationException("getUserSearchObject is not available in this build");
    }

    @Override
    public JSONArray getChangeSearchObject(ArrayList wosList, int currentAuthLevel) throws Exception {
        throw new UnsupportedOperationException("getChangeSearchObject is not available in this build");
    }

    @Override
    public JSONArray getAssetSearchObject(ArrayList assetList, int currentAuthLevel) throws Exception {
        throw new UnsupportedOperationException("getAssetSearchObject is not available in this build");
    }

    @Override
    public ArrayList getSearchedIdsList(String searchParam, String type) throws Exception {
        throw new UnsupportedOperationException("getSearchedIdsList is not available in this build");
    }

    /**
     * Each index reader differs only in the base table handed to getDataToIndex: WorkOrder here,
     * then SDUser, RequestNotification and Arc_Notification.
     */
    @Override
    public JSONArray getWODataToIndex(ArrayList toIndexList) throws Exception {
        return getDataToIndex("WorkOrder", toIndexList);
    }

    @Override
    public JSONArray getUserDataToIndex(ArrayList toIndexList) throws Exception {
        return getDataToIndex("SDUser", toIndexList);
    }

    /**
     * Unlike the work-order, user and conversation readers, assets are not read for indexing: the
     * call throws.
     */
    @Override
    public JSONArray getAssetDataToIndex(ArrayList toIndexList) throws Exception {
        throw new UnsupportedOperationException("getAssetDataToIndex is not available in this build");
    }

    @Override
    public JSONArray getConversationDataToIndex(ArrayList workOrderNote) throws Exception {
        return getDataToIndex("RequestNotification", workOrderNote);
    }

    @Override
    public JSONArray getArcConversationDataToIndex(ArrayList workOrderNote) throws Exception {
        return getDataToIndex("Arc_Notification", workOrderNote);
    }

    /**
     * The records of the search module on the table (SearchModule.BASETABLE) with the given keys, read by the
     * module's index query: {"id": key, <field>: value, ...} per record, empty values left out.
     */
    private JSONArray getDataToIndex(String baseTable, ArrayList keys) throws Exception {
        // The SearchModule row is found by base table, so each table needs exactly one registered
        // search module for the lookup to be meaningful.
        DataObject module = DataAccessUtil.getInstance().get("SearchModule", new Criteria(Column.getColumn("SearchModule", "BASETABLE"), baseTable, QueryConstants.EQUAL));
        // LuceneIndexUtil builds the index query from the module id, so the columns read come from
        // the module's configuration, not from this method.
        SelectQuery query = com.calvodex.servicedesk.lucene.util.LuceneIndexUtil.getInstance().getSelectQuery((Long) module.getFirstValue("SearchModule", "MODULEID"), baseTable, keys);
        // The first primary-key column of the base table; the result column of the same name,
        // matched case-insensitively, is renamed to "id".
        String keyColumn = (String) com.adventnet.db.persistence.metadata.util.MetaDataUtil.getTableDefinitionByName(baseTable).getPrimaryKey().getColumnList().get(0);
        JSONArray records = new JSONArray();
        // try-with-resources closes the DataSet and then the connection, even when reading a row
        // throws.
        try (java.sql.Connection connection = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
                com.adventnet.ds.query.DataSet rows = com.adventnet.db.api.RelationalAPI.getInstance().executeQuery(query, connection)) {
            while (rows.next()) {
                JSONObject record = new JSONObject();
                // Columns are numbered from 1, as in JDBC.
                for (int i = 1; i <= rows.getColumnCount(); i++) {
                    // Every value is read as text, so numbers and dates reach the index as
                    // strings.
                    String value = rows.getAsString(i);
                    if (value != null && !value.isEmpty()) {
                        // Null and empty values are left out. Example: a row with key 42, subject
                        // "Printer" and an empty category gives {"id":"42","subject":"Printer"},
                        // with the column names spelt as the DataSet gives them.
                        record.put(rows.getColumnName(i).equalsIgnoreCase(keyColumn) ? "id" : rows.getColumnName(i), value);
                    }
                }
                // A row whose values are all empty still adds {}, so the output has one entry per
                // row read.
                records.put(record);
            }
        }
        return records;
    }

    /**
     * Conversation index keys, additional field columns and approval status ids throw.
     */
    @Override
    public ArrayList<String> getConversationIndexKeyId(ArrayList workOrderNote) throws Exception {
        throw new UnsupportedOperationException("getConversationIndexKeyId is not available in this build");
    }

    @Override
    public JSONArray getAdditionalFieldsColumns(List domainNames, String additionalParams, String dataModel) throws Exception {
        throw new UnsupportedOperationException("getAdditionalFieldsColumns is not available in this build");
    }

    @Override
    public Object getApprovalStatusId(String statusName) throws Exception {
        throw new UnsupportedOperationException("getApprovalStatusId is not available in this build");
    }

    /**
     * Channel caches, external chat, plugin notifications, build numbers and connection tests
     * throw.
     */
    @Override
    public HashMap ChannelDetailsOpsFromCache(Long socialChannelId, String operation) {
        throw new UnsupportedOperationException("ChannelDetailsOpsFromCache is not available in this build");
    }

    @Override
    public boolean isSDPExtChatEnabled() throws Exception {
        throw new UnsupportedOperationException("isSDPExtChatEnabled is not available in this build");
    }

    @Override
    public JSONObject sendPluginNotification(JSONObject apiObject, Long ciId) throws Exception {
        throw new UnsupportedOperationException("sendPluginNotification is not available in this build");
    }

    @Override
    public Integer getADMPBuildNumber() throws Exception {
        throw new UnsupportedOperationException("getADMPBuildNumber is not available in this build");
    }

    @Override
    public String testPamConnection(String dialogPort, String ipaddr, String dialogUserName, Long passwordId, String dialogPassword) throws Exception {
        throw new UnsupportedOperationException("testPamConnection is not available in this build");
    }

    /**
     * Change role variables, inclusion checks, credential protocols, role lists and result objects
     * throw.
     */
    @Override
    public Map<String, String> getActiveChangeRolesVariables() throws Exception {
        throw new UnsupportedOperationException("getActiveChangeRolesVariables is not available in this build");
    }

    @Override
    public Boolean checkIfINCLUDEEXCLUDESGConfigured() throws Exception {
        throw new UnsupportedOperationException("checkIfINCLUDEEXCLUDESGConfigured is not available in this build");
    }

    @Override
    public DataObject getCredProtocolsDO()throws Exception {
        throw new UnsupportedOperationException("getCredProtocolsDO is not available in this build");
    }

    @Override
    public ArrayList getUsersWithRole(String roleName) throws Exception {
        throw new UnsupportedOperationException("getUsersWithRole is not available in this build");
    }

    @Override
    public Object getResultObject(String columnName, Criteria c, String letter)throws Exception {
        throw new UnsupportedOperationException("getResultObject is not available in this build");
    }

    /**
     * Jar presence checks, extra plan fields and the access control manager throw; plan import
     * itself is done by importProject.
     */
    @Override
    public Boolean isAvayaJarPresent() throws Exception {
        throw new UnsupportedOperationException("isAvayaJarPresent is not available in this build");
    }

    @Override
    public void getAdditionalFieldsFromMpp(HttpServletRequest request, HttpServletResponse response) throws Exception {
        throw new UnsupportedOperationException("getAdditionalFieldsFromMpp is not available in this build");
    }

    @Override
    public DefaultAccessControlManager getSDAccessControlManager() {
        throw new UnsupportedOperationException("getSDAccessControlManager is not available in this build");
    }

    /**
     * Thread-local resets, non-login solution access, integration services and service category
     * entries throw.
     */
    @Override
    public void resetChangeThreadLocal() throws Exception {
        throw new UnsupportedOperationException("resetChangeThreadLocal is not available in this build");
    }

    @Override
    public boolean solutionAuthorizationForNonLogin(Long sid) throws Exception {
        throw new UnsupportedOperationException("solutionAuthorizationForNonLogin is not available in this build");
    }

    @Override
    public void modifySolutionResultForNonLoginUser(Long sId, URIParseResult parsedURI, APIRequest request) throws Exception {
        throw new UnsupportedOperationException("modifySolutionResultForNonLoginUser is not available in this build");
    }

    @Override
    public boolean getIsIntegrationServiceEnabled(String integratedService) throws Exception {
        throw new UnsupportedOperationException("getIsIntegrationServiceEnabled is not available in this build");
    }

    @Override
    public String addServiceCategoryEntries(String callerName, String createdUserID, String displayName) throws Exception {
        throw new UnsupportedOperationException("addServiceCategoryEntries is not available in this build");
    }

    /**
     * Integration setup, comment counts, cache notifications to other servers and file-sync
     * registrations throw.
     */
    @Override
    public void addAPMIntegrationConf(HttpServletRequest request) throws Exception {
        throw new UnsupportedOperationException("addAPMIntegrationConf is not available in this build");
    }

    @Override
    public void addOPMIntegrationConf(HttpServletRequest request) throws Exception {
        throw new UnsupportedOperationException("addOPMIntegrationConf is not available in this build");
    }

    @Override
    public void updateCommentCount(Boolean isPublic, Long requestId) throws Exception {
        throw new UnsupportedOperationException("updateCommentCount is not available in this build");
    }

    @Override
    public JSONObject notifyToOtherAppServer(String host,String port, String cacheName, int timeOut, org.json.JSONObject jsonObject,String contentType,boolean deleteMsg,long payloadSize,long startTime) {
        throw new UnsupportedOperationException("notifyToOtherAppServer is not available in this build");
    }

    @Override
    public void notifyCacheSyncToOtherAppServer(String host, JSONObject values) {
        throw new UnsupportedOperationException("notifyCacheSyncToOtherAppServer is not available in this build");
    }

    @Override
    public void changeToStandaloneIfAttachPathDown() {
        throw new UnsupportedOperationException("changeToStandaloneIfAttachPathDown is not available in this build");
    }

    @Override
    public void registerAll(Path start) throws IOException {
        throw new UnsupportedOperationException("registerAll is not available in this build");
    }

    @Override
    public void addFileSyncEntryForAllSecondary(String host,String type ,boolean syncIsDelete,boolean isreload) {
        throw new UnsupportedOperationException("addFileSyncEntryForAllSecondary is not available in this build");
    }

    /**
     * Parser content, subjects, fields, actions and cache clearing throw.
     */
    @Override
    public String appendZiaParserContent(String body, String info) {
        throw new UnsupportedOperationException("appendZiaParserContent is not available in this build");
    }

    @Override
    public String getZiaParserSubject() {
        throw new UnsupportedOperationException("getZiaParserSubject is not available in this build");
    }

    @Override
    public HashMap<String,String> getZiaParserSupportedFields(boolean is_zia_parser_enabled) {
        throw new UnsupportedOperationException("getZiaParserSupportedFields is not available in this build");
    }

    @Override
    public Map<String, Map<String, Object>> getZiaParserSupportedActionsMap() {
        throw new UnsupportedOperationException("getZiaParserSupportedActionsMap is not available in this build");
    }

    @Override
    public void clearZiaParserNotificationCache() {
        throw new UnsupportedOperationException("clearZiaParserNotificationCache is not available in this build");
    }

    @Override
    public String getZiaParserInfoContentForDollarVariable(boolean isZiaParserEnabled) {
        throw new UnsupportedOperationException("getZiaParserInfoContentForDollarVariable is not available in this build");
    }

    /**
     * Template availability, role permissions, template DOs and telephony lookups throw.
     */
    @Override
    public boolean checkTemplateAvailability4User(Long userId, Long templateId) throws Exception {
        throw new UnsupportedOperationException("checkTemplateAvailability4User is not available in this build");
    }

    @Override
    public ArrayList getRolesWithPermission(String permission) throws Exception {
        throw new UnsupportedOperationException("getRolesWithPermission is not available in this build");
    }

    @Override
    public DataObject getRequestTemplateDO(Long templateId) throws Exception {
        throw new UnsupportedOperationException("getRequestTemplateDO is not available in this build");
    }

    @Override
    public String getDefaultTelephonyServiceName() {
        throw new UnsupportedOperationException("getDefaultTelephonyServiceName is not available in this build");
    }

    @Override
    public Boolean isZohoTelephonyIntegrated() {
        throw new UnsupportedOperationException("isZohoTelephonyIntegrated is not available in this build");
    }

    /**
     * Document-service checks, telephony tokens, user sync and agent and parser handling throw.
     */
    @Override
    public Boolean isDMSAlive() throws Exception {
        throw new UnsupportedOperationException("isDMSAlive is not available in this build");
    }

    @Override
    public JSONObject getZTTokens(String code, Long user) throws Exception {
        throw new UnsupportedOperationException("getZTTokens is not available in this build");
    }

    @Override
    public void addOrRemoveUsersForZohoTelephony(JSONObject responseObj, APIRequest apiRequest, String action, EntityEvent eventInfo) throws Exception {
        throw new UnsupportedOperationException("addOrRemoveUsersForZohoTelephony is not available in this build");
    }

    @Override
    public void removeUserFromZohoTelephony(Long userid, String email) throws Exception {
        throw new UnsupportedOperationException("removeUserFromZohoTelephony is not available in this build");
    }

    @Override
    public Boolean isUserTechinDefaultIT(Long requesterId) throws Exception {
        throw new UnsupportedOperationException("isUserTechinDefaultIT is not available in this build");
    }

    @Override
    public boolean isZiaAgentEnabled() {
        throw new UnsupportedOperationException("isZiaAgentEnabled is not available in this build");
    }

    @Override
    public void checkAndHandleZiaAgents(Long instanceId) {
        throw new UnsupportedOperationException("checkAndHandleZiaAgents is not available in this build");
    }

    @Override
    public void disableZiaParser(Long orgId) {
        throw new UnsupportedOperationException("disableZiaParser is not available in this build");
    }

    /**
     * Portal AI configuration is neither copied nor deleted; both calls throw.
     */
    @Override
    public void copyPlatformAIConfForPortal(Long newPortalId) {
        throw new UnsupportedOperationException("copyPlatformAIConfForPortal is not available in this build");
    }

    @Override
    public void deletePlatformAIConfForPortal(Long portalId1) {
        throw new UnsupportedOperationException("deletePlatformAIConfForPortal is not available in this build");
    }

    /**
     * Reports a system error: it is logged, and when the administrator has turned on the e-mailing of system errors
     * (MailUtilities.isSystemErrorNotificationConfigured) it is mailed to the administrators of the current helpdesk
     * who have an e-mail address, the service name (if any) before the details in the subject, the details and the
     * stack trace in the body.
     */
    @Override
    public void notifySystemError(String errorDetails, String stackTrace, String serviceName) throws Exception {
        // The error is logged before the mail setting is checked, so it is always logged, even
        // when no mail is sent. Example: service "Mail", details "X" logs "System error in Mail:
        // X".
        LOGGER.log(Level.SEVERE, "System error{0}: {1}", new Object[]{serviceName == null ? "" : " in " + serviceName, errorDetails});
        MailUtilities mailUtilities = MailUtilities.getInstance();
        // When e-mailing of system errors is off, nothing but the log line results.
        if (!mailUtilities.isSystemErrorNotificationConfigured()) {
            return;
        }
        StringBuilder toAddress = new StringBuilder();
        // Addresses are joined with commas in the order getSDAdmins gives the ids.
        for (Long adminId : mailUtilities.getSDAdmins()) {
            String emailId = ServiceDeskUtil.getInstance().getUserEMailID(adminId);
            // Administrators without an address are skipped. Example: three administrators whose
            // addresses are mail1, empty and mail2 give "mail1,mail2".
            if (emailId != null && !emailId.isEmpty()) {
                toAddress.append(toAddress.length() == 0 ? "" : ",").append(emailId);
            }
        }
        // With no address at all, an INFO line records that no one was mailed, and the method
        // returns without sending.
        if (toAddress.length() == 0) {
            LOGGER.log(Level.INFO, "No administrator with an e-mail address to notify of the system error");
            return;
        }
        // Example: service "Mail" and details "X" give the subject "Mail: X"; with no service the
        // subject is "X".
        String subject = serviceName == null ? errorDetails : serviceName + ": " + errorDetails;
        // The body is the details, a blank line, then the stack trace, or the details alone when
        // there is no trace.
        NotificationFactory.getInstance().sendMailNotification(toAddress.toString(), subject,
                stackTrace == null ? errorDetails : errorDetails + "\n\n" + stackTrace);
    }

    /**
     * History names for performers and vendors and the sendable-message check throw.
     */
    @Override
    public String getPerformedByForHistory(String messageID,SDResourceBundle bundle) {
        throw new UnsupportedOperationException("getPerformedByForHistory is not available in this build");
    }

    @Override
    public String getVendorForHistory(String messageID,SDResourceBundle bundle) {
        throw new UnsupportedOperationException("getVendorForHistory is not available in this build");
    }

    @Override
    public boolean isMessageSendable(String notifyType, boolean isTechNotify) throws Exception {
        throw new UnsupportedOperationException("isMessageSendable is not available in this build");
    }

}
