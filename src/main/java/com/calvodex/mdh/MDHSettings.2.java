package com.calvodex.mdh;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.servicedesk.utils.NonLoginAPIUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MDHSettings  {
    private Boolean isAssetBuild = null;
    private Boolean isMDHSetup = null;
    private List<String> nonMDHTables = new ArrayList<>();
    private Long creationHelpdeskId =  null;

    protected List<String> getNonMDHTables() {
        return nonMDHTables;
    }

    public boolean hasUserAccessToThisPortal(Long helpdeskId) throws Exception {
		return (helpdeskId != null) && getAccessiblePortals().containsKey(helpdeskId);
	}

    public Map<Long, String> getAccessiblePortals() throws Exception {
		return getAccessiblePortals(MDHUsers.getInstance().getUserId());
    }

    /**
     * Swaps the thread's helpdesk id so the non-login check runs for the given portal, then
     * restores the previous id in finally, even when the check throws. Any exception counts as not
     * enabled.
     */
    private boolean isSolutionEnabledForNonLogin(Long helpdeskId) throws Exception{
        Long oldHelpdeskId = MDHThreadLocal.getHelpdesk();
        try {
            MDHThreadLocal.setHelpdeskId(helpdeskId);
            if(!NonLoginAPIUtil.isNonLoginSupported("solution")) {
                return false;
            }
            return true;
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            MDHThreadLocal.setHelpdeskId(oldHelpdeskId);
        }
        return false;
    }

    public Map<Long, String> getAccessiblePortals(Long loggedUserId) throws Exception {
        return getAccessiblePortals(loggedUserId, false, false);
    }

    public Map<Long, String> getAvailablePortals(Long loggedUserId) throws Exception {
        return getAccessiblePortals(loggedUserId, true, false);
    }

    public Map<Long, String> getAccessiblePortals(Long loggedUserId, boolean canIncludeCustomPortalsToo) throws Exception {
        return getAccessiblePortals(loggedUserId, false, canIncludeCustomPortalsToo);
    }

    /**
     * Builds the portals a user may see, keyed by helpdesk id. The LinkedHashMap keeps the order
     * of the id list: the user's own order when one exists, otherwise the index order.
     */
    private Map<Long, String> getAccessiblePortals(Long loggedUserId, boolean canIncludeAvailablePortalsToo, boolean canIncludeCustomPortalsToo) throws Exception {
        Map<Long, String> accessiblePortals = new LinkedHashMap<>();
        String statusName = null;
        CustomList<Long> ownerIds = null;
        List<Long> helpdeskDetails = null;
        if(isUserAllowedToReorderPortal()) {
            helpdeskDetails = getAccessiblePortalsForUser(loggedUserId);
        }
        // An empty or absent user-specific order falls back to the full index list, so a user who
        // never reordered still gets every portal considered.
        if(helpdeskDetails == null || helpdeskDetails.size() == 0) {
            helpdeskDetails = getHelpdeskIDsByIndex();
        }
        for (Long helpdeskId : helpdeskDetails) {
            statusName = getHelpdeskStatus(helpdeskId);
            ownerIds = getHelpdeskOwnerIds(helpdeskId);
            if (MDHUsers.getInstance().isPortalUser(loggedUserId, helpdeskId)) {
                // New and Pre-Production portals are listed only for their owners, unless
                // available portals are requested as well.
                if ("Pre-Production".equals(statusName) || "New".equals(statusName)) {
                    if (canIncludeAvailablePortalsToo || (ownerIds != null && ownerIds.contains(loggedUserId))) {
                        accessiblePortals.put(helpdeskId, getHelpdeskName(helpdeskId));
                    }
                } else if ("Production".equals(statusName)) {
                    accessiblePortals.put(helpdeskId, getHelpdeskName(helpdeskId));
                } else if(("Retired".equals(statusName) || "License expired".equals(statusName)) && (canIncludeAvailablePortalsToo || ownerIds.contains(loggedUserId))){
                    accessiblePortals.put(helpdeskId, getRestrictedHelpdeskName(helpdeskId));
                }
            } else if(loggedUserId == null && statusName.equals("Production") && isSolutionEnabledForNonLogin(helpdeskId)){
                accessiblePortals.put(helpdeskId, getHelpdeskName(helpdeskId));
            }  else {
                // Custom portals are added only on request and only once MDH setup is done; their
                // names come from the custom-helpdesk map.
                if (canIncludeCustomPortalsToo && isCustomHelpdesk(helpdeskId) && isMDHSetup()) {
                    accessiblePortals.put(helpdeskId, getCustomHelpdeskDetails().get(helpdeskId));
                }
            }
        }
        return accessiblePortals;
    }



    /**
     * Maps helpdesk id to display name for portals in the two restricted statuses. The map is
     * cached against HelpDeskDetails. On a miss it is rebuilt from the database. If the query
     * throws, the partial map is returned and not cached, so the next call queries again.
     */
    private CustomMap<Long,String> getRestrictedHelpdeskDetails() {

        Object cacheRepositoryObj = CacheManager.getCacheRepository();
        SDPCacheRepositoryImpl cacheRepository = null;
        if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
            cacheRepository = (SDPCacheRepositoryImpl)cacheRepositoryObj;
        }
        List<String> tables = new ArrayList<>();
        tables.add("HelpDeskDetails");
        CustomMap<Long,String> restrictedHelpdesks = null;
        if(cacheRepository != null) {
            restrictedHelpdesks = (CustomMap<Long,String>)cacheRepository.getFromCommonCache("RESTRICTED_PORTALS_CACHE" ,tables, false);
        }
        if(restrictedHelpdesks == null) {
            restrictedHelpdesks = new CustomMap<>();
            try {
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("HelpDeskStatusDefinition"));
                sql.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "ID"));
                sql.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "INTERNAL_NAME"));
                sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
                sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "NAME"));
                sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "DISPLAYNAME"));
                sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "STATUSID"));
                sql.addJoin(new Join("HelpDeskStatusDefinition", "HelpDeskDetails", new String[]{"ID"}, new String[]{ "STATUSID" }, 1));

                sql.setCriteria(new Criteria(Column.getColumn("HelpDeskStatusDefinition", "INTERNAL_NAME"), new String[]{"License expired","Retired"}, 8));
                DataObject dObject = getAllHelpdeskData(sql);
               if(dObject.containsTable("HelpDeskDetails") && dObject.containsTable("HelpDeskStatusDefinition")) {
                    Row rowObj = null;
                    Criteria cri = null;
                    Long stausID = null;
                    // Details rows are grouped by status row, so ids come out ordered by status
                    // first.
                    Iterator it = dObject.getRows("HelpDeskStatusDefinition");
                    while(it.hasNext()) {
                        rowObj = (Row)it.next();
                        stausID = (Long)rowObj.get("ID");
                        cri = new Criteria(Column.getColumn("HelpDeskDetails", "STATUSID"), stausID, 0);
                        Iterator iter = dObject.getRows("HelpDeskDetails", cri);
                        while(iter.hasNext()) {
                            rowObj = (Row)iter.next();
                            restrictedHelpdesks.add((Long)rowObj.get("ID"), (String)rowObj.get("DISPLAYNAME"));
                        }
                    }
                }
                 if(cacheRepository != null) {
                    cacheRepository.addToCommonCache("RESTRICTED_PORTALS_CACHE",restrictedHelpdesks, tables);
                }
            } catch( Exception e) {
                e.printStackTrace();
            }
       }
       return restrictedHelpdesks;
    }

    public String getRestrictedHelpdeskName(Long helpdeskId) {
        return getRestrictedHelpdeskDetails().get(helpdeskId);
    }

    public boolean isRetiredOrLicenseExpiredHelpdesk(Long helpdeskID) {
        return getRestrictedHelpdeskDetails().containsKey(helpdeskID);
    }

    /**
     * Returns TRUE when the user must be kept out. Any exception also yields TRUE, so a failed
     * lookup denies access. A null helpdesk id yields FALSE.
     */
    public Boolean isRestrictedAccessHelpdesk(Long helpdeskId, Long userId) {
        try {
            String helpdeskStatus = getHelpdeskStatus(helpdeskId);
            if(helpdeskId != null && userId != null){
                // The org-admin flag in the thread context overrides both owner checks. An absent
                // flag counts as false.
                Boolean isOrgAdminOperationEnabled =  (Boolean)MDHThreadLocal.get().get("IS_ORG_ADMIN_OPERATION_ENABLED");
                isOrgAdminOperationEnabled = isOrgAdminOperationEnabled == null ? Boolean.FALSE : isOrgAdminOperationEnabled ;

                if("Pre-Production".equals(helpdeskStatus) && isHelpdeskExist(helpdeskId)) {
                    // A Pre-Production portal is restricted unless the user owns it or user
                    // validation is skipped for this thread.
                    return !isOrgAdminOperationEnabled && (!isPortalOwnerForHelpdesk(helpdeskId, userId) && !MDHThreadLocal.skipUserValidation());
                } else if(isRetiredOrLicenseExpiredHelpdesk(helpdeskId)) {
                    return !isOrgAdminOperationEnabled && !isPortalOwnerForHelpdesk(helpdeskId, userId);
                }
            } else if(helpdeskId != null && userId == null && !"Production".equals(helpdeskStatus) && !"Pre-Production".equals(helpdeskStatus)) {
                return Boolean.TRUE;
            }
        } catch(Exception e) {
            e.printStackTrace();
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public boolean canAllowHelpdeskDBOperations() {
        String helpdeskStatus =  getHelpdeskStatus();
        return canAllowHelpdeskDBOperations(helpdeskStatus);
    }
    /**
     * Always allows DB operations while a helpdesk is being created or deleted. A status other
     * than Retired or License expired, including null, is allowed. For those two statuses only the
     * org-admin flag allows them.
     */
    public boolean canAllowHelpdeskDBOperations(String helpdeskStatus) {
        Boolean isOrgAdminOperation =  (Boolean)MDHThreadLocal.get().get("IS_ORG_ADMIN_OPERATION_ENABLED");
        isOrgAdminOperation = isOrgAdminOperation == null ? Boolean.FALSE : isOrgAdminOperation;

        if(isHelpDeskCreationInProcess() || isHelpDeskDeletionInProcess() || (!"License expired".equals(helpdeskStatus)  && !"Retired".equals(helpdeskStatus))) {
           return true;
        }
        return  (isOrgAdminOperation) ? true : false ;
    }
    public boolean isLicenseExpiredHelpdesk(Long helpdeskId){
        return "License expired".equals(getHelpdeskStatus(helpdeskId));
    }
    public boolean isRetiredHelpdesk(Long helpdeskId) {
        return "Retired".equals(getHelpdeskStatus(helpdeskId));
    }
    public boolean isProductionHelpdesk(Long helpdeskId) {
        return "Production".equals(getHelpdeskStatus(helpdeskId));
    }
    private void reloadHelpdeskDetailsCache() {
        getHelpdeskDetails(true);
    }

    public  CustomMap<Long,String> getHelpdeskDetails() {
        return getHelpdeskDetails(false);
    }

    /**
     * Maps helpdesk id to display name for portals in New, Pre-Production or Production status. A
     * true reloadCache rebuilds the map even on a cache hit. The result is cached only when both
     * tables came back. After an exception the map, possibly empty, is returned uncached.
     */
    private  CustomMap<Long,String> getHelpdeskDetails(boolean reloadCache) {

            Object cacheRepositoryObj = CacheManager.getCacheRepository();
            SDPCacheRepositoryImpl cacheRepository = null;
            if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
                cacheRepository = (SDPCacheRepositoryImpl)cacheRepositoryObj;
            }
            List<String> tables = new ArrayList<>();
            tables.add("HelpDeskDetails");
            CustomMap<Long,String> helpdesks = null;
            if(cacheRepository != null) {
                helpdesks = (CustomMap<Long,String>)cacheRepository.getFromCommonCache("HELPDESK_CACHE",tables,false);
            }
            if(helpdesks == null || reloadCache) {
                helpdesks = new CustomMap<Long,String>();
                try {
                    SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("HelpDeskStatusDefinition"));
                    sql.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "ID"));
                    sql.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "INTERNAL_NAME"));
                    sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
                    sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "NAME"));
                    sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "DISPLAYNAME"));
                    sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "STATUSID"));
                    sql.addSelectColumn(Column.getColumn("HelpDeskTypeDefinition", "ID"));
                    sql.addSelectColumn(Column.getColumn("HelpDeskTypeDefinition", "INTERNAL_NAME"));

                    sql.addJoin(new Join("HelpDeskStatusDefinition", "HelpDeskDetails", new String[]{"ID"}, new String[]{ "STATUSID" }, 1));
                    sql.addJoin(new Join("HelpDeskDetails", "HelpDeskTypeDefinition", new String[]{"TYPEID"}, new String[]{"ID"}, 1));

                    Criteria criteria = new Criteria(Column.getColumn("HelpDeskStatusDefinition", "INTERNAL_NAME"), new String[]{"New","Pre-Production","Production"}, 8);
                    // The creation helpdesk id and the Custom type also filter this query, so
                    // neither is looked up through this map.
                    criteria = criteria.and(Column.getColumn("HelpDeskDetails", "ID"),creationHelpdeskId, 1);
                    criteria = criteria.and(Column.getColumn("HelpDeskTypeDefinition", "INTERNAL_NAME"), "Custom", 1);
                    sql.setCriteria(criteria);
                    DataObject dObject = getAllHelpdeskData(sql);
                    if(dObject.containsTable("HelpDeskDetails") && dObject.containsTable("HelpDeskStatusDefinition")) {
                        Row rowObj = null;
                        Criteria cri = null;
                        Long helpdeskID = null;
                        Long stausID = null;
                        Iterator it = dObject.getRows("HelpDeskStatusDefinition");
                        while(it.hasNext()) {
                            rowObj = (Row)it.next();
                            stausID = (Long)rowObj.get("ID");
                            cri = new Criteria(Column.getColumn("HelpDeskDetails", "STATUSID"), stausID, 0);
                            Iterator iter = dObject.getRows("HelpDeskDetails", cri);
                            while(iter.hasNext()) {
                                rowObj = (Row)iter.next();
                                helpdeskID = (Long)rowObj.get("ID");
                                helpdesks.add(helpdeskID, (String)rowObj.get("DISPLAYNAME"));
                            }
                        }
                        if(cacheRepository != null) {
                            cacheRepository.addToCommonCache("HELPDESK_CACHE",helpdesks,tables);
                        }

                    }

                } catch( Exception e) {
                    e.printStackTrace();
                }
            }
			return helpdesks;
	    }

	/**
	 * Any error while reading the map is treated as the helpdesk not existing.
	 */
	private boolean isHelpdeskExist(Long helpdeskID) {
		try {
			return getHelpdeskDetails().containsKey(helpdeskID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
    /**
     * Custom helpdesks are named from their own map. All others are named from the status-filtered
     * map, so a restricted or unknown id gives null.
     */
    public String getHelpdeskName(Long helpdeskID){
            if(isCustomHelpdesk(helpdeskID)){
                return getCustomHelpdeskDetails().get(helpdeskID);
            }
            return getHelpdeskDetails().get(helpdeskID);
    }
    public boolean isAssetBuild() {
        return isAssetBuild;
    }
}
