package com.calvodex.mdh;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

public class MDHSettings
{
    private static Logger out = Logger.getLogger(MDHSettings.class.getName());

    /**
     * Id of the default helpdesk, also the fallback when no better portal is found.
     */
    private final Long defaultHelpDesk = 1L;
    private Boolean isAssetBuild = null;
    private Boolean isMDHSetup = null;
    private Map<String, Long> helpdeskCreationDetails= new LinkedHashMap<>();
    private Map<String, Long> helpdeskUpdateDetails= new LinkedHashMap<>();
    private Map<String, Long> helpdeskDeletionDetails= new LinkedHashMap<>();
    private List<String> mdhtables =  null;
    private List<String> commonMDHTables = new ArrayList<String>();
    private List<String> referredPKUserTables = new ArrayList<>();
    private Set<String> userEntityTableList = null;


    public  Boolean isHelpdeskOperationInProcess(){

        // Operations are tracked per thread name. This is true only when the calling thread has an
        // entry in the creation, update or deletion map.
        return helpdeskCreationDetails.size() > 0 && helpdeskCreationDetails.get(Thread.currentThread().getName()) != null  ||
                helpdeskUpdateDetails.size() > 0 && helpdeskUpdateDetails.get(Thread.currentThread().getName()) != null ||
                helpdeskDeletionDetails.size() > 0 && helpdeskDeletionDetails.get(Thread.currentThread().getName()) != null ;
    }
    protected List<String> getCommonMDHTables() {
        return commonMDHTables;
    }
    public Long getUserDefaultHelpdesk(Long userId,HttpServletRequest request) throws Exception
    {
        // A stored default for the user takes precedence over everything below.
        Long tempId = getUserDefaultHelpdesk(userId);
        if(tempId != null)
        {
            return tempId;
        }
        // No accessible portal at all: without a request the result is null. With a request, the
        // SSO session is invalidated and the default helpdesk is returned.
        Set<Long> accessibelPortals = getAccessiblePortals(userId).keySet();
        if(accessibelPortals.size() == 0)
        {
            if(request==null){
                return null;
            }
            String ssoId = getCookieValue(request, System.getProperty("org.apache.catalina.authenticator.Constants.SSO_SESSION_COOKIE_NAME"));
            if(ssoId != null)
            {
                MDHUsers.getInstance().invalidateSession(ssoId);
            }
            return defaultHelpDesk;
        }
        Long orgDefaultPortalID = getOrganizationDefaultPortalID();
        if(orgDefaultPortalID != null)
        {
            if(accessibelPortals.contains(orgDefaultPortalID))
            {
                return orgDefaultPortalID;
            }

            // The org default is not accessible here. A user who does not own it gets their first
            // accessible portal when it is retired or license-expired; so does every user on MSP
            // or SCP. Otherwise the default helpdesk is kept.
            if(!isPortalOwnerForHelpdesk(orgDefaultPortalID,userId) && isRetiredOrLicenseExpiredHelpdesk(orgDefaultPortalID) )
            {
                // The set is non-empty at this point, so index 0 always exists.
                return accessibelPortals.toArray(new Long[1])[0];
            }
            if(MDHLicense.isMSPOrSCP())
            {
                return accessibelPortals.toArray(new Long[1])[0];
            }
        }
        else if(isRetiredOrLicenseExpiredHelpdesk(defaultHelpDesk) || MDHLicense.isMSPOrSCP()){
            return accessibelPortals.toArray(new Long[1])[0];
        }

        // Returned even when it is not among the user's accessible portals.
        return defaultHelpDesk;
    }
    public boolean isDefaultHelpdesk(Long helpdeskId)
    {
        // A null id means the helpdesk bound to the current thread.
        helpdeskId = helpdeskId == null ? MDHThreadLocal.getHelpdesk() : helpdeskId;
        return defaultHelpDesk.equals(helpdeskId);
    }
    public Long getDefaultHelpdeskId()
    {
        return defaultHelpDesk;
    }

    public void updateUserDefaultCache(Long userId,Long helpdeskid) throws Exception
    {
        CacheUtil.updateToLRUCommonCache("USER_DEFAULT_HELPDESK_CACHE", userId, helpdeskid, null);
    }
    public boolean updateUserDefaultHelpdesk(HttpServletRequest request,Long userId, Long helpdeskId) throws Exception
    {
        if(userId != null && isValidHelpdeskId(helpdeskId) && hasUserAccessToThisPortal(helpdeskId))
        {
            try
            {
                MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
                MDHThreadLocal.setUserId(userId);
                // The first switch by an owner of a "New" helpdesk moves it to "Pre-Production".
                // The change is recorded in the admin audit under the system user.
                if("New".equals(getHelpdeskStatus(helpdeskId)) && getHelpdeskOwnerIds(helpdeskId).contains(userId)){
                    updateHelpdeskStatus(helpdeskId,"Pre-Production");
                    ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
                    fieldDiffArrayList.add(new FieldDiff("status","New","Pre-Production"));
                    HashMap<String, Object> paramMap = new HashMap<>();
                    paramMap.put("module","portal");
                    paramMap.put("entityId", helpdeskId);
                    paramMap.put("operation", "edit");
                    paramMap.put("isCommonData", true);
                    paramMap.put("userId", MDHUsers.getInstance().getSystemUser());
                    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
                }
                // True means the switch was accepted, whether or not the status changed. It leaves
                // the thread's helpdesk and user set to helpdeskId and userId. Any exception is
                // printed and yields false.
                return true;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void updateHelpdeskStatus(Long helpdeskId, String statusName) throws Exception
    {
        // The old status is read before the update. It drives the cache clean-up and the log
        // message.
        String oldStatus = getHelpdeskStatus(helpdeskId);
        Long statusId = getPortalStatusId(statusName);
        if(statusId != null)
        {
            // The thread's current helpdesk is saved here and restored in finally, so callers keep
            // their own helpdesk context.
            Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
            try
            {
                MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
                UpdateQuery uQuery = new UpdateQueryImpl("HelpDeskDetails");
                uQuery.setCriteria(new Criteria(Column.getColumn("HelpDeskDetails" , "ID"), helpdeskId, 0));
                uQuery.setUpdateColumn("STATUSID", statusId);
                PersistenceUtil.getPersistence().update(uQuery);
                // An expired or retired helpdesk releases its license by renaming its component.
                // For helpdesk 5 the name becomes NO_LICENSE_ALLOCATED_5.
                if("License expired".equals(statusName) || "Retired".equals(statusName)){
                    uQuery= new UpdateQueryImpl("HelpDeskAdditionalInfo");
                    uQuery.setUpdateColumn("LICENSE_COMPONENT_NAME","NO_LICENSE_ALLOCATED_"+helpdeskId);
                    uQuery.setCriteria(new Criteria(Column.getColumn("HelpDeskAdditionalInfo" , "HELPDESKID"), helpdeskId, 0));
                    PersistenceUtil.getPersistence().update(uQuery);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Runs even when the update above failed. Leaving "License expired" for
                // "Production" clears the owners' cached roles. Moving into "License expired" also
                // ends the active sessions of non-owners.
                if("Production".equals(statusName) && "License expired".equals(oldStatus)){
                    removeAllOwnersRoleCache(helpdeskId);
                }
                else if ("License expired".equals(statusName)){
                    removeAllOwnersRoleCache(helpdeskId);
                    removeNonOwnersActiveSessions(helpdeskId);
                }
                if(oldHelpdeskID != null)
                {
                    MDHThreadLocal.loadHelpdeskDetails(oldHelpdeskID);
                }
                else
                {
                    MDHThreadLocal.removeHelpdesk();
                }
            }
            String message = getHelpdeskName(helpdeskId)+" instance 'Status' changed from '"+oldStatus+"' to '"+statusName+"'";
            populateCommonMessageInSystemLog("ESM", "servicedesk instance", message, "service desk instance status has changed", "Update",MDHThreadLocal.getUserId());
        }
        else
        {
            // An unknown status name throws before anything is changed.
            throw new Exception("Status doesn't exists --> : "+statusName);
        }
    }

    public void updateHelpdeskCriteria(SelectQuery query) throws Exception
    {
        // The public entry checks portal access first. The protected overload lets interceptor
        // calls skip that check.
        authorizePortalAccess();
        updateHelpdeskCriteria(query,false);
    }
    // Restricts the query (and its joins and derived tables) to the current helpdesk and filters AI agent users.
    protected void updateHelpdeskCriteria(SelectQuery query, boolean isCalledViaInterceptor) throws Exception
    {
        out.log(Level.FINE, "SQL Query START : {0}",RelationalAPI.getInstance().getSelectSQL(query));
        if(MDHThreadLocal.getCanSkipEsmCheck()==null || Boolean.FALSE.equals(MDHThreadLocal.getCanSkipEsmCheck())){
            // Operator precedence makes MDHThreadLocal.isOnlyCommonDataToBeFetched() enough on its
            // own to apply the filtering, whatever the other conditions are. The remaining clauses
            // need a current helpdesk and a non-asset build.
            if(MDHThreadLocal.getHelpdesk() != null &&  !isAssetBuild && (isMDHSetup() || (!isMDHSetup() && isHelpDeskCreationInProcess()) || isHelpDeskDeletionInProcess())|| MDHThreadLocal.isOnlyCommonDataToBeFetched())
            {
                List<Table> tableList = query.getTableList();
                Criteria mdhCriteria = null;
                // The first table in the list is treated as the base table. Its filter goes into
                // the WHERE clause rather than a join condition.
                String baseTableName = tableList.get(0).getTableName();
                String baseTableAlias = tableList.get(0).getTableAlias();
                if(getReferredMDHTables().contains(baseTableName)) {
                    mdhCriteria = updateHelpdeskCriteria(MetaDataUtil.getTableDefinitionByName(baseTableName), baseTableAlias, true);
                }
                else if(referredPKUserTables.contains(baseTableName)) {
                    mdhCriteria = getUserCriteria(query,baseTableName,baseTableAlias);
                }
                List<Join> joins = query.getJoins();
                int size = joins.size();

                if(size > 0)
                {
                    Join join = null;
                    Criteria portalUserCriteria=null;
                    // Joins to derived tables recurse through the public overload, which runs
                    // authorizePortalAccess() again for the subquery.
                    for(int i = 0; i <= size-1; i++)
                    {
                        join = joins.get(i);
                        if(join.getReferencedTable() instanceof DerivedTable)
                        {
                            updateHelpdeskCriteria((SelectQuery)((DerivedTable)join.getReferencedTable()).getSubQuery());
                        }
                        else
                        {
                            Criteria additionalCriteria = null;
                            boolean isBaseTableMDH = getReferredMDHTables().contains(join.getBaseTableName());
                            boolean isReferencedTableMDH = getReferredMDHTables().contains(join.getReferencedTableName());
                            boolean isUserBaseTable = referredPKUserTables.contains(join.getBaseTableName());
                            if(!isBaseTableMDH)
                            {
                                if(isReferencedTableMDH)
                                {
                                    // A CI table joined from a user table is left unfiltered.
                                    if ("CI".equals(join.getReferencedTableName()) && isUserBaseTable) {
                                        continue;
                                    }
                                    additionalCriteria = updateHelpdeskCriteria(MetaDataUtil.getTableDefinitionByName(join.getReferencedTableName()), join.getReferencedTableAlias(), false);
                                    // PortalUsers and PortalTechnicians filters are kept out of
                                    // the join's own criteria. They are OR-ed together and later
                                    // AND-ed into the WHERE clause, so a row passes if any one of
                                    // these joins matches the current helpdesk.
                                    if("PortalUsers".equals(join.getReferencedTableName()) || "PortalTechnicians".equals(join.getReferencedTableName())){
                                        portalUserCriteria=portalUserCriteria==null ? additionalCriteria : portalUserCriteria.or(additionalCriteria);
                                        additionalCriteria=null;
                                    }
                                }
                                else if(!isUserBaseTable && referredPKUserTables.contains(join.getReferencedTableName()))
                                {
                                    additionalCriteria = getUserCriteria(query,join);
                                }
                            }
                            else if(isReferencedTableMDH)
                            {
                                // When both sides are MDH tables, no extra filter is added for a
                                // join along a defined relationship whose HELPDESKID columns are
                                // not nullable. The filter is added when the join is not along a
                                // relationship, or when either side's HELPDESKID is nullable.
                                boolean hasRelationshipColumns = true;
                                if(join.getBaseTableColumns() != null && !hasRelationshipBetweenTables(join.getBaseTableName(), join.getReferencedTableName(), join.getBaseTableColumns()[0], join.getReferencedTableColumns()[0]))
                                {
                                    hasRelationshipColumns = false;
                                }
                                else if(join.getBaseTableColumns() == null)
                                {
                                    Criteria joinCri = join.getCriteria();
                                    if(joinCri != null)
                                    {
                                        // One-element array used as an out-parameter. The join
                                        // only counts as relationship-based if at least one
                                        // right-hand criterion compares against a column.
                                        boolean[] isAnyJoinRightCriteriaByColumn = {false};
                                        hasRelationshipColumns = isJoinCriteriaFormedByRelationshipColumn(joinCri,join,isAnyJoinRightCriteriaByColumn) && isAnyJoinRightCriteriaByColumn[0];
                                    }
                                }

                                TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(join.getReferencedTableName());
                                TableDefinition baseTableObj = MetaDataUtil.getTableDefinitionByName(join.getBaseTableName());
                                if(!hasRelationshipColumns || ( mdhtables.contains(join.getReferencedTableName()) && ( tableObj.getColumnDefinitionByName("HELPDESKID").isNullable() ||
                                        ( mdhtables.contains(join.getBaseTableName() ) && baseTableObj.getColumnDefinitionByName("HELPDESKID").isNullable() ) ) ) )
                                {
                                    additionalCriteria = updateHelpdeskCriteria(MetaDataUtil.getTableDefinitionByName(join.getReferencedTableName()), join.getReferencedTableAlias(), false);
                                }
                            }

                            if(additionalCriteria != null)
                            {
                                // Only the first base and referenced column pair is copied into
                                // the criteria. It is written there so the join's column equality
                                // sits alongside the helpdesk filter.
                                if(join.getBaseTableColumns() != null && join.getBaseTableColumn(0) != null)
                                {
                                    Criteria joinCriteria = new Criteria(Column.getColumn(join.getBaseTableAlias(),join.getBaseTableColumn(0)),Column.getColumn(join.getReferencedTableAlias(),join.getReferencedTableColumn(0)),0);
                                    joinCriteria = joinCriteria.and(join.getCriteria() == null ? additionalCriteria : join.getCriteria().and(additionalCriteria));
                                    join.setCriteria(joinCriteria);
                                }
                                else
                                {
                                    join.setCriteria(join.getCriteria() == null ? additionalCriteria : join.getCriteria().and(additionalCriteria));
                                }
                            }
                        }
                    }
                    if(portalUserCriteria!=null){
                        mdhCriteria=mdhCriteria==null? portalUserCriteria : mdhCriteria.and(portalUserCriteria);
                    }
                }

                if(mdhCriteria != null)
                {
                    Criteria existingCriteria = query.getCriteria();
                    // The helpdesk criteria comes first and is AND-ed with any existing criteria;
                    // a null existing criteria is replaced outright.
                    existingCriteria = existingCriteria == null ? mdhCriteria :  mdhCriteria.and(existingCriteria);
                    query.setCriteria(existingCriteria);
                }
                // Endpoint access rules are narrowed to this helpdesk's rule. A negative portal id
                // gives "OPERATION_TFA"; portal 3 gives "OPERATION_TFA_3".
                if(baseTableName.equals("IDSFwEndpointAccessRule") && !MDHThreadLocal.isRequestFromSDPMobileNative()){
                    Criteria existingCriteria = query.getCriteria();
                    long portalID = MDHThreadLocal.getHelpdesk();
                    String portalAccessRUleName = portalID < 0 ?  "OPERATION_TFA" : "OPERATION_TFA_"+MDHThreadLocal.getHelpdesk();
                    Criteria newCriteria = new Criteria(new Column("IDSFwEndpointAccessRule","DISPLAY_NAME"),portalAccessRUleName,0);

                    existingCriteria = existingCriteria == null ? newCriteria : newCriteria.and(existingCriteria);
                    query.setCriteria(existingCriteria);
                }
            }
        }
        // The AI agent filter runs even when the ESM check is skipped. It is not applied while the
        // user entity table list is still null, before Entity is initialized.
        if (!isAssetBuild && !MDHThreadLocal.isAllAIAgentsEnabled() && getUserEntityTableList()!=null) {
            List<Table> tableList = query.getTableList();
            String baseTableName = tableList.get(0).getTableName();
            String baseTableAlias = tableList.get(0).getTableAlias();
            if (getUserEntityTableList().contains(baseTableName)) {
                Criteria aiUserAgentCriteria = null;
                // With AI agents disabled, every user column of the base table is restricted
                // against a subquery of SDUser ids whose type is not AIAgent. When enabled, the
                // columns are checked against agents disabled in the current helpdesk. Multiple
                // columns are AND-ed.
                if (!MDHThreadLocal.isAIAgentEnabled()) {
                    for (String column : getUserRelationColumns(baseTableName)) {
                        aiUserAgentCriteria = (aiUserAgentCriteria == null ? getNonAIAgentUserCriteria(baseTableAlias, column) : aiUserAgentCriteria.and(getNonAIAgentUserCriteria(baseTableAlias, column)));
                    }
                }else{
                    for (String column : getUserRelationColumns(baseTableName)) {
                        aiUserAgentCriteria = (aiUserAgentCriteria == null ? getAIAgentCriteria(baseTableAlias, column) : aiUserAgentCriteria.and(getAIAgentCriteria(baseTableAlias, column)));
                    }
                }
                if (aiUserAgentCriteria != null) {
                    Criteria existingCriteria = query.getCriteria();
                    query.setCriteria((existingCriteria == null) ? aiUserAgentCriteria : aiUserAgentCriteria.and(existingCriteria));
                }
            }
        }
        out.log(Level.FINE, "SQL Query END ( {0} ) : {1}",new Object[]{MDHThreadLocal.getHelpdesk(),RelationalAPI.getInstance().getSelectSQL(query)});
    }

    public Set<String> getUserEntityTableList() throws DataAccessException {
        // Built once, and only after Entity is initialized; until then null is returned. It covers
        // the tables of the orguser, user and technician entities plus two user tables.
        if (Entity.isInitialized() && userEntityTableList == null) {
            List<String> entityNames = Arrays.asList("orguser", "user", "technician");
            userEntityTableList = new HashSet<>();
            for (String entityName : entityNames) {
                userEntityTableList.addAll(Entity.getByName(entityName).getAllTables());
                userEntityTableList.addAll(Entity.getByName(entityName).getAllTablesForGetOperation());
                userEntityTableList.addAll(Entity.getByName(entityName).getAllTablesForListView());
            }
            userEntityTableList.add("UserAttachments");
            userEntityTableList.add("UserAdditionalFields");
        }
        return userEntityTableList;
    }
    protected Criteria getNonAIAgentUserCriteria(String tableName, String criteriaColumnName) throws Exception {
        SelectQuery subquery= new SelectQueryImpl(Table.getTable("SDUser"));
        subquery.addSelectColumn(Column.getColumn("SDUser","USERID"));
        Criteria tmpCri = new Criteria(Column.getColumn("SDUser","TYPEID"), ServiceDeskUtil.getInstance().getSDUserTypeID("AIAgent"), 1);
        subquery.setCriteria(tmpCri);
        Column dc = new DerivedColumn("TYPEID",subquery);
        Criteria aiAgentcriteria =  new Criteria(new Column(tableName, criteriaColumnName), dc, 8);
        return aiAgentcriteria;
    }
    protected Criteria getAIAgentCriteria(String tableName, String criteriaColumnName) throws Exception {
        SelectQuery subquery= new SelectQueryImpl(Table.getTable("ZiaAgentDefinition"));
        subquery.addSelectColumn(Column.getColumn("ZiaAgentDefinition","USERID"));
        Criteria tmpCri = new Criteria(Column.getColumn("ZiaAgentDefinition","IS_ENABLED"), false, 0);
        tmpCri = tmpCri.and(new Criteria(Column.getColumn("ZiaAgentDefinition","HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0));
        subquery.setCriteria(tmpCri);
        Column dc = new DerivedColumn("IS_ENABLED",subquery);
        Criteria  aiAgentcriteria =  new Criteria(new Column(tableName, criteriaColumnName), dc, 9);
        return aiAgentcriteria;
    }
    /**
     * Relationships to SDUser win. AaaUser relationships are used only when SDUser yields none,
     * and an empty list means no user filter.
     */
    protected List<String> getUserRelationColumns(String tableName) throws Exception {
        List<String> sdUserColumns = getColumnsFromRelationship("SDUser", tableName);
        if (!sdUserColumns.isEmpty()) {
            return sdUserColumns;
        }
        List<String> aaaUserColumns = getColumnsFromRelationship("AaaUser", tableName);
        if (!aaaUserColumns.isEmpty()) {
            return aaaUserColumns;
        }
        return Collections.emptyList();
    }
    /**
     * A relationship value may be a single column name or a list of them; any other type yields an
     * empty list.
     */
    private List<String> getColumnsFromRelationship(String userTable, String tableName) throws Exception {
        Map<?, ?> relationshipColumns = getInstance().getRelationshipColumns(userTable, tableName, true);
        Object value = relationshipColumns.get(tableName);
        if (value == null) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<>();
        if (value instanceof String) {
            result.add((String) value);
        } else if (value instanceof List) {
            result.addAll((List<String>) value);
        }
        return result;
    }
}
