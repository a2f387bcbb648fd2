package com.calvodex.mdh;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MDHSettings {
	private static Logger out              			= Logger.getLogger(MDHSettings.class.getName());
	private List<Long> portalIdsMarkedForDeletion   = new ArrayList<Long>();
	
	private CustomList<String> helpdeskCoreTable = null;
	
	private Map<String, String> integKeyRefTableDetails = null;
		
	// Joins the names as "a, b and c", truncated to 50 characters
	public String getAliasURLUpdatedHelpdeskName(String[] instances) {
		String updatedInstancesName = "";
		for(int instanceIndex = 0; instanceIndex < instances.length; instanceIndex++) {
			// A single name takes the index-0 branch, so it gets no " and ". For example, ["A",
			// "B", "C"] gives "A, B and C". An empty array returns "".
			if(instanceIndex == instances.length - 1 && instances.length != 1) {
				updatedInstancesName += " and " + instances[instanceIndex];
			} else if(instanceIndex == 0) {
				updatedInstancesName = instances[instanceIndex];
			} else {
				updatedInstancesName += ", " + instances[instanceIndex];
			}
		}
		// The ellipsis is added after cutting, so the result can be up to 53 characters.
		if(updatedInstancesName.length() > 50) {
			updatedInstancesName = updatedInstancesName.substring(0, 50) + "...";
		}
		return updatedInstancesName;
	}
	
	 public void addInstanceLogoConfigEntry(String portalInstanceShortName) throws Exception {
	        // The logo file must already exist as FileInfo named "esm-<shortName>.png".
	        DataObject FileInfoDobj = (DataObject) SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.get("FileInfo", new Criteria(Column.getColumn("FileInfo", "NAME"), "esm-" + portalInstanceShortName + ".png", 0));
	        DataObject dObject = PersistenceUtil.getPersistence().constructDataObject();
	        Long helpdeskId = null;;
	        Long addedBy = null;;
	        Long addedOn = null;

	        // While a helpdesk is being created, the entry belongs to that helpdesk and the
	        // current user. Otherwise it goes to the default helpdesk, with the system user and a
	        // fixed ADDEDON of 1.
	        if (isHelpDeskCreationInProcess()) {
	            helpdeskId = MDHThreadLocal.getHelpdesk();
	            addedOn = System.currentTimeMillis();
	            addedBy = MDHUsers.getInstance().getUserId();
	        } else {
	            helpdeskId = getDefaultHelpdeskId();
	            addedOn = 1L;
	            addedBy = MDHUsers.getInstance().getSystemUser();
	        }

	        Row rowObj = new Row("MediaDetails");
	        rowObj.set("ADDEDBY", addedBy);
	        rowObj.set("ADDEDON", addedOn);
	        rowObj.set("FILEID", (Long) FileInfoDobj.getFirstRow("FileInfo").get("FILEID"));
	        rowObj.set("MODULE", "portal");
	        rowObj.set("IS_ENTITY_ASSOCIATED", true);
	        // The media row carries no helpdesk; the helpdesk link is kept only in HelpDeskLogo.
	        rowObj.set("HELPDESKID", null);
	        dObject.addRow(rowObj);
	        
	        // MEDIAID is taken from the MediaDetails row after it joins the same DataObject, so
	        // the HelpDeskLogo row links to it. Both rows are written together by the single add
	        // below.
	        Object mediaID = rowObj.get("MEDIAID");

	        rowObj = new Row("HelpDeskLogo");
	        rowObj.set("HELPDESKID", helpdeskId);
	        rowObj.set("MEDIAID", mediaID);

	        dObject.addRow(rowObj);
	        SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.add(dObject);

	    }

	protected void updateHelpdeskCriteriaForReportForMSP(String helpdeskFKName, String helpdeskFKTableAlias, WhereExpression selectCriteria, Vector fromTable, FromTable selectTable) throws Exception { }

	public Long getPartiallyCreatedHelpDeskID() throws Exception {
		String helpdeskID = GlobalConfigUtil.getInstance().getGlobalConfigValue("CREATION_HELPDESKID", "ESM");
		Long helpdeskIDLong = null;
		if (helpdeskID != null) {
			// Null when CREATION_HELPDESKID is not configured. A non-numeric value throws
			// NumberFormatException.
			helpdeskIDLong = Long.valueOf(helpdeskID);
		}
		return helpdeskIDLong;
	}


	private void reloadCustomHelpDeskDetailsDOCache() {
	        getCustomHelpDeskDetailsDOCache(Boolean.TRUE); 
	}
	public DataObject getCustomHelpDeskDetailsDOCache() { 
	        return getCustomHelpDeskDetailsDOCache(Boolean.FALSE); 
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	        private DataObject getCustomHelpDeskDetailsDOCache(boolean reloadCache) {
	                
	                try{
	                        
	                        ArrayList<String> dependentTableNames = new ArrayList<String>();
	                        dependentTableNames.add("HelpDeskDetails");
	                        dependentTableNames.add("HelpDeskLogo");
	                        dependentTableNames.add("CustomHelpDeskDetails");
	                        
	                        SDPCacheRepositoryImpl cacheImpl = null;
	                Object cacheRepository = CacheManager.getCacheRepository();
	                if (cacheRepository instanceof SDPCacheRepositoryImpl) {
	                        cacheImpl = (SDPCacheRepositoryImpl) cacheRepository;
	                }
	                        DataObject dObject = null;
	                if(cacheImpl!=null)
	                        {
	                                dObject = (DataObject) cacheImpl.getFromCommonCache("CUSTOM_HELPDESKDETAILS_CACHE_DO",
	                                                dependentTableNames, true);
	                        }
	                        
	                        // reloadCache always requeries and overwrites the cached entry. When
	                        // the repository is not an SDPCacheRepositoryImpl, every call queries.
	                        if (dObject == null || reloadCache) {
	                                SelectQuery query = new SelectQueryImpl(Table.getTable("CustomHelpDeskDetails"));
	                                query.addSelectColumn(Column.getColumn("CustomHelpDeskDetails", "HELPDESKID"));
	                                query.addSelectColumn(Column.getColumn("CustomHelpDeskDetails", "URL")); 
	                                query.addSelectColumn(Column.getColumn("CustomHelpDeskDetails", "OPEN_IN_NEW_TAB"));
	                                query.addSelectColumn(Column.getColumn("HelpDeskDetails","ID")); 
	                                query.addSelectColumn(Column.getColumn("HelpDeskDetails","NAME")); 
	                                query.addSelectColumn(Column.getColumn("HelpDeskDetails","DISPLAYNAME")); 
	                                query.addSelectColumn(Column.getColumn("HelpDeskDetails","TYPEID")); 
	                                query.addSelectColumn(Column.getColumn("HelpDeskDetails","STATUSID"));
	                                query.addSelectColumn(Column.getColumn("HelpDeskDetails","DESCRIPTION")); 
	                                query.addSelectColumn(Column.getColumn("HelpDeskDetails","REORDERED_INDEX"));
	                                query.addSelectColumn(Column.getColumn("HelpDeskLogo","HELPDESKID"));
	                                query.addSelectColumn(Column.getColumn("HelpDeskLogo","MEDIAID"));
	                                query.addJoin(new Join("CustomHelpDeskDetails", "HelpDeskDetails", new String[] {"HELPDESKID"},new String[] {"ID"}, 1)); 
	                                query.addJoin(new Join("HelpDeskDetails", "HelpDeskLogo", new String[] {"ID"},new String[] {"HELPDESKID"}, 1));
	                                query.addSortColumn(new SortColumn(Column.getColumn("CustomHelpDeskDetails", "HELPDESKID"),true)); 
	                                // The result holds only helpdesks that have a
	                                // CustomHelpDeskDetails row, sorted by HELPDESKID ascending.
	                                dObject = (DataObject) SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(query);     
	                                if(cacheImpl!=null)
	                                { 
	                                        cacheImpl.addToCommonCache("CUSTOM_HELPDESKDETAILS_CACHE_DO",dObject,dependentTableNames);
	                                }
	                        }
	                        
	                        // Returns null when the query or cache access throws.
	                        return dObject;                 
	                        
	                }catch(Exception e){
	                        e.printStackTrace();
	                }
	                
	                return null;
	        }
	
	private void reloadCustomHelpdeskDetailsCache(){
                getCustomHelpdeskDetails(Boolean.TRUE); 
        }
        
        private Map<Long, String> getCustomHelpdeskDetails() { 
                return getCustomHelpdeskDetails(Boolean.FALSE); 
        }
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Map<Long, String> getCustomHelpdeskDetails(boolean reloadCache){
	        Map<Long, String> map = new HashMap<Long,String>();
	        
	        try{
	                ArrayList<String> dependentTableNames = new ArrayList<String>();
	                dependentTableNames.add("HelpDeskDetails");
	                dependentTableNames.add("HelpDeskLogo");
	                dependentTableNames.add("CustomHelpDeskDetails");
	                
	                SDPCacheRepositoryImpl cacheImpl = null;
	                Object cacheRepository = CacheManager.getCacheRepository();
	                if (cacheRepository instanceof SDPCacheRepositoryImpl) {
	                        cacheImpl = (SDPCacheRepositoryImpl) cacheRepository;
	                }
	                if(cacheImpl!=null)
	                {
	                        map = (Map) cacheImpl.getFromCommonCache("CUSTOM_HELPDESKDETAILS_CACHE",dependentTableNames,true);
	                }
	                
	                if(map == null || reloadCache){
	                        map = new HashMap<Long,String> ();
	                
	                        // A reload of this map rebuilds it from the cached DataObject and does
	                        // not force a fresh query. To reread the tables, reload the DataObject
	                        // cache first.
	                        DataObject dObject = this.getCustomHelpDeskDetailsDOCache();
	                       
	                        // When the query yields no HelpDeskDetails rows, the empty map is
	                        // returned but not cached, so the next call queries again.
	                        if(dObject.containsTable("HelpDeskDetails")){
	                                Row rowObj = null;
	                                Iterator itr = dObject.getRows("HelpDeskDetails");
	                                Long helpdeskId = null;
	                                while (itr.hasNext()) {
	                                        rowObj = (Row) itr.next();
	                                        helpdeskId = (Long) rowObj.getLong("ID");
	                                        String helpdeskName = (String) rowObj.getString("DISPLAYNAME");
	                                        map.put(helpdeskId, helpdeskName);
	                                }
	                                if(cacheImpl!=null){
	                                cacheImpl.addToCommonCache("CUSTOM_HELPDESKDETAILS_CACHE",map,dependentTableNames);
	                                }
	                        }
	                }
	        }catch(Exception e){
	                e.printStackTrace();
	                }
	        // Never returns null. After a failure the map is empty or holds only the rows read so
	        // far, which isCustomHelpdesk relies on.
	        return map;
	}
		
	public boolean isCustomHelpdesk(Long helpdeskID){
	        boolean isCustom=false;
	        Map<Long, String> customHelpdeskNames = this.getCustomHelpdeskDetails();
	        // A null ID gives false, because no helpdesk ID in the map is null.
	        isCustom= customHelpdeskNames.containsKey(helpdeskID);
	        return isCustom; 
	}
	
        
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<Long> getHelpdeskIDsByIndex() {
		Object cacheRepository = CacheManager.getCacheRepository();
		SDPCacheRepositoryImpl cacheImpl = null;
		if (cacheRepository instanceof SDPCacheRepositoryImpl) {
			cacheImpl = (SDPCacheRepositoryImpl) cacheRepository;
		}
		List<String> dependTables = new ArrayList<String>();
		dependTables.add("HelpDeskDetails");
		List<Long> helpdeskDetails = null;
		if (cacheImpl != null) {
			helpdeskDetails = (List<Long>) cacheImpl.getFromCommonCache("HELPDESK_DETAILS_INDEX_CACHE", dependTables, false);
		}
		// Sorted by REORDERED_INDEX ascending. On failure the list may be empty or partial, and it
		// is then not cached.
		if (helpdeskDetails == null) {
			helpdeskDetails = new ArrayList<Long>();
			try {
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
				sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
				sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "DISPLAYNAME"));
				sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "REORDERED_INDEX"));
				sql.addSortColumn(new SortColumn(Column.getColumn("HelpDeskDetails", "REORDERED_INDEX"), Boolean.TRUE));
				DataObject dObject = DataAccessUtil.getInstance().get(sql);
				if (dObject.containsTable("HelpDeskDetails")) {
					Row rowObj = null;
					Long helpdeskId = null;
					Iterator itr = dObject.getRows("HelpDeskDetails");
					while (itr.hasNext()) {
						rowObj = (Row) itr.next();
						helpdeskId = (Long) rowObj.getLong("ID");
						helpdeskDetails.add(helpdeskId);
					}
				}
				if (cacheImpl != null) {
					cacheImpl.addToCommonCache("HELPDESK_DETAILS_INDEX_CACHE", helpdeskDetails, dependTables);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return helpdeskDetails;
	}

	public boolean canCreateNewCustomInstance() {
		try {
			Long maxHelpdeskCount = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_CUSTOM_HELPDESK_COUNT", "ESM"));
			DataObject dObject = getCustomHelpDeskDetailsDOCache();
			// For example, a limit of 5 with 5 rows gives false. A missing or non-numeric limit,
			// or a null DataObject, throws and also gives false.
			if (dObject.size("CustomHelpDeskDetails") >= maxHelpdeskCount) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private List<Long> getAccessiblePortalsForUser(Long userId) {
			List<Long> accessPortalsList = null;
			try{
				// Each user has their own entry in the LRU cache. That entry depends on
				// HelpDeskDetails and UserReorderHelpDeskDetails.
				Map tempCachedObject = CacheUtil.getLRUCommonCacheAsLinkedHashMap("USER_ACCESSIBLE_PORTALS_CACHE");
				if (tempCachedObject != null && tempCachedObject.containsKey(userId)) {
					accessPortalsList = (List) tempCachedObject.get(userId);
				}else {
					accessPortalsList= new ArrayList<Long>();
					Row rowObj = null;
					Long helpdeskId = null;
					SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("UserReorderHelpDeskDetails"));
					sql.addSelectColumn(Column.getColumn("UserReorderHelpDeskDetails", "ID"));
					sql.addSelectColumn(Column.getColumn("UserReorderHelpDeskDetails","USERID"));
					sql.addSelectColumn(Column.getColumn("UserReorderHelpDeskDetails", "HELPDESKID"));
					sql.addSelectColumn(Column.getColumn("UserReorderHelpDeskDetails", "REORDERED_INDEX"));
					sql.setCriteria(new Criteria(Column.getColumn("UserReorderHelpDeskDetails", "USERID"), userId, 0));
					sql.addSortColumn(new SortColumn(Column.getColumn("UserReorderHelpDeskDetails", "REORDERED_INDEX"), true));
					DataObject dObject = SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.get(sql);
					if (dObject.containsTable("UserReorderHelpDeskDetails")) {
						Iterator itr = dObject.getRows("UserReorderHelpDeskDetails");
						while (itr.hasNext()) {
							rowObj = (Row) itr.next();
							helpdeskId = (Long) rowObj.getLong("HELPDESKID");
							accessPortalsList.add(helpdeskId);
						}	
						// Portals the user never reordered are appended in the global order after
						// the user's own order. For example, user rows [3, 1] and global [1, 2, 3,
						// 4] give [3, 1, 2, 4]. This only runs when the user has reorder rows;
						// otherwise an empty list is cached for that user.
						List<Long> portalIDList = getHelpdeskIDsByIndex();
						for(Long portal:portalIDList){
							if(!accessPortalsList.contains(portal)){
								accessPortalsList.add(portal);
							}
						}
					}					
					List<String> dependentTableName = new ArrayList<String>();
					dependentTableName.add("HelpDeskDetails");
					dependentTableName.add("UserReorderHelpDeskDetails");
					CacheUtil.addToLRUCommonCache("USER_ACCESSIBLE_PORTALS_CACHE",userId, accessPortalsList, dependentTableName);
				}
			}
			catch(Exception e){
				e.printStackTrace();
			} 
			// Null if the cache lookup throws; otherwise the list as filled so far.
			return accessPortalsList;
	}
	
	public boolean isUserAllowedToReorderPortal(){
		try{
			// Only a value equal to "true", ignoring case, enables reordering. Null or anything
			// else gives false.
			return Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_USER_ALLOW_TO_REORDER_INSTANCE", "ESMPortalCustomization"));
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	protected boolean isHelpDeskCoreTable(String tableName) {
		return helpdeskCoreTable.contains(tableName);
	}

	 public Long getCustomPortalTypeID() throws Exception {

	        Map<Long, String> portalTypeDetails = getPortalTypeDetails();

	        // Returns the first key found whose value is "Custom". Throws when no type has that
	        // name.
	        for (final Long key : portalTypeDetails.keySet()) {
	            if ("Custom".equals(portalTypeDetails.get(key))) {
	                return key;
	             }
	        }

	        throw new Exception("Custom portal cannot be NULL");
	    }

	    private void authorizePortalAccess() throws Exception {
	        // Throws only when all four hold: MDH is set up, the filter did not authorize, no
	        // helpdesk operation is running, and the user check fails.
	        if (getInstance().isMDHSetup() && !MDHThreadLocal.isEsmAccessAuthorizedByFilter() && !getInstance().isHelpdeskOperationInProcess() && !isUserAuthorizedForPortal()) {
	            final Long helpDeskId = MDHThreadLocal.getHelpdesk();
	            final Long userId = MDHThreadLocal.getUserId();
	            throw new DataAccessException("User (" + userId + ") doesn't have a permission to access the helpdesk instance (" + helpDeskId + ").");
	        }
	    }

	    /**
	     * To verify whether a specific user is authorized for a particular portal
	     *
	     */
	    protected boolean isUserAuthorizedForPortal() {
	        final Long helpdesk = MDHThreadLocal.getHelpdesk();
	        final Long userId = MDHThreadLocal.getUserId();

	        //Determine user is present or not
	        if (userId != null) { 
	            //Determine whether the user is valid one
	            if (helpdesk == null || ((!MDHThreadLocal.isOrgAdminOperationEnabled() && !MDHUsers.getInstance().isPortalUser(userId) && !MDHThreadLocal.skipUserValidation()) || !getInstance().isValidHelpdeskId(helpdesk))) {                
	                return false;
	            }
	        }

	        //Determine whether the task being executed is permitted to be executed by user for a specific portal or not
	        if (helpdesk != null && MDHThreadLocal.isRequestFromWeb() && getInstance().isRestrictedAccessHelpdesk(helpdesk, userId)) {
	            return false;
	        }

	        return true;
	    }

	    public Long getMaxHelpDeskCount() throws Exception {
	        // Throws when MAX_HELPDESK_COUNT is missing or not numeric.
	        return Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_HELPDESK_COUNT", "ESM"));
	    }
	    protected void reloadMultiPortalTablesForLB() {
			// Only load-balanced setups drop the cached entry, so the next read rebuilds it.
			if (AELoadbalancerUtil.getInstance().isLBSetup()) {                                 
				SDPCacheRepositoryImpl cacheImpl = null;
				Object cacheRepository = CacheManager.getCacheRepository();
				if (cacheRepository instanceof SDPCacheRepositoryImpl) {
					cacheImpl = (SDPCacheRepositoryImpl) cacheRepository;
				}
				if (cacheImpl != null) {
					cacheImpl.removeCommonCachedData("MULTI_PORTAL_TABLES_CACHE");
				}   
			}
	    }
	    public String getAbbreviatePortalName(Long helpdeskId) throws Exception {
	        DataObject dObject = getHelpDeskDetailsDOCache();
	        // Returns null when the helpdesk has no HelpDeskAdditionalInfo row.
	        if (dObject.containsTable("HelpDeskAdditionalInfo")) {
	            final Row additionalInfoRow = dObject.getRow("HelpDeskAdditionalInfo", new Criteria(Column.getColumn("HelpDeskAdditionalInfo", "HELPDESKID"), helpdeskId, 0));
	            if (additionalInfoRow != null) {
	                return (String) (additionalInfoRow.get("SHORT_NAME"));
	            }
	        }
	        return null;
	     }
	

	 private boolean isReferringIntegrationKeyTable(final String tableName) throws Exception {
	        return getIntegrationKeyRefTables().containsKey(tableName);
	    }


	 @SuppressWarnings({ "rawtypes", "unchecked" })
	 private Map<String, String> getIntegrationKeyRefTables() throws Exception {
	        // Built once per instance and never rebuilt, so later metadata changes are not seen.
	        if (integKeyRefTableDetails == null) {
	            integKeyRefTableDetails = new HashMap<String, String>();
	            List fkObjList = MetaDataUtil.getReferringForeignKeyDefinitions("IntegrationKeyDefinition", "ID");
	            ForeignKeyDefinition fkObj = null;
	            List<String> parentColList = null;
	            List<String> childColList = null;
	            String refTableName = null;
	            String columnName = null;
	            for (Object key : fkObjList) {
	                fkObj = (ForeignKeyDefinition) key;
	                refTableName = fkObj.childTableName();
	                if (!"IntegrationKeyRoles".equals(refTableName)) {
	                    parentColList = fkObj.parentColumnNames();
	                    childColList = fkObj.childColumnNames();
	                    // For a composite key, this picks the child column paired with the
	                    // parent's ID column. For example, parents [X, ID] and children [A, B]
	                    // give B.
	                    columnName = childColList.get(parentColList.indexOf("ID"));
	                    // The first foreign key found for a table wins. IntegrationKeyRoles is
	                    // never included.
	                    if (!integKeyRefTableDetails.containsKey(refTableName)) {
	                        integKeyRefTableDetails.put(refTableName, columnName);
	                    }
	                }
	            }
	        }
	        return integKeyRefTableDetails;
	    }

	 public void updateIntegrationKeyForHistoryOperation(DataObject dObject, Row rowObj) {
	        try {
	            final String tableName = rowObj.getOriginalTableName();
	            if (isReferringIntegrationKeyTable(tableName)) {
	                final Long integrationKeyID = IntegrationKeyUtil.getInstance().getIntegrationKeyIDForKey(MDHThreadLocal.getIntegrationKey());
	                // Nothing changes unless the thread's integration key resolves to an ID.
	                if (integrationKeyID != null) {
	                    rowObj.set(getInstance().getIntegrationKeyRefTables().get(tableName), integrationKeyID);
	                    final Long systemUserID = MDHUsers.getInstance().getSystemUser();
	                    // Each history table names its owner column differently; all others use
	                    // OPERATIONOWNERID.
	                    if ("UserDeptHistory".equals(tableName)) {
	                        rowObj.set("UPDATEDBY", systemUserID);
	                    } else if ("ResourceStateHistory".equals(tableName)) {
	                        rowObj.set("USERID", systemUserID);
	                    } else {
	                        rowObj.set("OPERATIONOWNERID", systemUserID);
	                    }
	                    dObject.updateRow(rowObj);
	                }
	            }
	        } catch (final Exception e) {
	            // Only a message is logged, without the exception. The row keeps any values
	            // already set.
	            out.log(Level.INFO, "exception occured while updating integration key for history operations.");
	        }
	    }
	 
	    public void setPortalDeletionOperation(final Long portalId) {
	        portalIdsMarkedForDeletion.add(portalId);
	    }

	    public void removePortalDeletionOperation(final Long portalId) {
	        // Passing a Long selects remove(Object), so the first matching ID is removed rather
	        // than an index. A portal marked twice needs two removals before
	        // isPortalDeletionInProgress turns false.
	        portalIdsMarkedForDeletion.remove(portalId);
	    }

	    public boolean isPortalDeletionInProgress(final Long portalId) {
	        return portalIdsMarkedForDeletion.contains(portalId);
	    }
}
