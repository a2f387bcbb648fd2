package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MDHSettings {
	
	private static Logger out = Logger.getLogger(MDHSettings.class.getName());
	
	/**
	 * Dynamic table list for helpdesks
	 */
	private List<String> dynamicTablesList 			= null;

	/**
	 * Holds portal type internal names by type id
	 */
	private Map<Long, String> portalTypes           = null;

	/*
	 * Holds Dynamic Fields Persistence
	 */
	private DataObject dynamicCriteriaFieldsDO      = null;
	
	/*
	 * Holds Dynamic Criteria Type Persistence
	 */
	private DataObject dynamicCriteriaTypeDO      = null;
	

	private CustomMap<Long,String> portalTypeShortNames = null;
	
	private Long creationHelpdeskId = null;
	
	/**
	 * Builds one map of helpdesk ID to type short name for all helpdesks and caches it against the
	 * HelpDeskDetails table. Only one entry is then read from it. Throws on a null ID and returns
	 * null for an ID with no mapped short name.
	 */
	public String getPortalShortNameForHelpdesk(Long helpdeskID) throws Exception {
		
		if (helpdeskID == null) {
			throw new Exception("Servicedesk instance ID cannot be NULL.");
		}
		
		Object cacheRepositoryObj = CacheManager.getCacheRepository();
		SDPCacheRepositoryImpl cacheRepository = null;
		Map<Long, String> portalShortNamesForHelpdesk = null;
		List<String> tables = new ArrayList<String>(Arrays.asList("HelpDeskDetails"));
		if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
			cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
			portalShortNamesForHelpdesk = (Map) cacheRepository.getFromCommonCache("PORTAL_SHORTNAME_FOR_HELPDESK_CACHE", tables, false);
		}
		if (portalShortNamesForHelpdesk == null) {
			portalShortNamesForHelpdesk = new CustomMap<Long, String>();
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
			sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
			sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "TYPEID"));
			sql.addSelectColumn(Column.getColumn("HelpDeskTypeDefinition", "ID"));
			sql.addSelectColumn(Column.getColumn("HelpDeskTypeDefinition", "SHORT_NAME"));
			// The type definitions are fetched in the same query so each helpdesk's TYPEID can be
			// resolved from this DataObject without another database call.
			sql.addJoin(new Join("HelpDeskDetails", "HelpDeskTypeDefinition", new String[] { "TYPEID" }, new String[] { "ID" }, 1));
			DataObject dObject = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(sql);
			if (dObject.containsTable("HelpDeskDetails")) {
				Row rowObj = null; Long id = null;
				for(Iterator it = dObject.getRows("HelpDeskDetails") ; it.hasNext() ;) {
					rowObj = (Row) it.next();
					id = rowObj.getLong("ID");
					// rowObj is overwritten here with the matching type definition row, so the
					// helpdesk ID must be read before this line. A helpdesk whose TYPEID matches
					// no type row is left out of the map.
					rowObj = dObject.getRow("HelpDeskTypeDefinition", new Criteria(Column.getColumn("HelpDeskTypeDefinition", "ID"), rowObj.getLong("TYPEID"), 0));
					if (rowObj != null) {
						((CustomMap) portalShortNamesForHelpdesk).add(id, rowObj.getString("SHORT_NAME"));
					}
				}
				// The map is cached only when the query returned helpdesk rows, so an empty result
				// queries again on the next call. Without the SDP cache repository the map is
				// rebuilt on every call.
				if(cacheRepository != null) {
					cacheRepository.addToCommonCache("PORTAL_SHORTNAME_FOR_HELPDESK_CACHE", portalShortNamesForHelpdesk, tables);
				}
			}
		}
		return portalShortNamesForHelpdesk.get(helpdeskID);
	}

	/**
	 * Loaded on first use and kept for the life of this instance. If loading throws or the type
	 * table is empty, null is returned and the next call tries again.
	 */
	public Map<Long, String> getPortalTypeDetails() {
		try{
			if(portalTypes == null) {
				loadPortalTypeDetails();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return portalTypes;
	}

	/**
	 * Both maps are replaced together and only when type rows exist. The LinkedHashMap keeps the
	 * types in the order the rows were read.
	 */
	private void loadPortalTypeDetails() throws Exception {
		DataObject dObject = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("HelpDeskTypeDefinition", (Criteria) null);
		if(dObject.containsTable("HelpDeskTypeDefinition")){
			portalTypes = new LinkedHashMap<Long, String>();
			portalTypeShortNames = new CustomMap<Long,String>();
			Row rowObj = null;
			for(Iterator it = dObject.getRows("HelpDeskTypeDefinition"); it.hasNext();) {
				rowObj = (Row) it.next();
				Long id = (Long)rowObj.get("ID");
				portalTypes.put(id, (String) rowObj.get("INTERNAL_NAME"));
				portalTypeShortNames.add(id, (String) rowObj.get("SHORT_NAME"));
			}
		}
	}

	/**
	 * Return the ProjectRoleId if found. Else returns null
	 */
	protected Long getProjectRoleId(String roleName) throws Exception {
		Criteria cri = new Criteria(new Column("ProjectRoles", "ROLENAME"), roleName, 0);
		DataObject dObject = PersistenceUtil.getPurePersistenceLite().get("ProjectRoles", cri);
		if(dObject.containsTable("ProjectRoles")) {
			// Only the first matching role is used if several roles share the name.
			return (Long) dObject.getFirstRow("ProjectRoles").get("ROLEID");
		} else {
			return null;
		}
	}


	/**
	 * Return the PK ID of PortalUser table.
	 */
	protected Long getPortalUserPKID(Long userID) throws Exception {
		Long toReturn = null;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalUsers"));
		sql.addSelectColumn(Column.getColumn("PortalUsers", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), userID, 0));
		DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(sql);
		if(dObj.containsTable("PortalUsers")) {
			Row row = dObj.getFirstRow("PortalUsers");
			toReturn = (Long) row.get("ID");
		}
		return toReturn;
	}
	
	/**
	 * Return the PortalUsers rows of the given user as a DataObject.
	 */
	public DataObject getPortalUserDO(Long userID) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalUsers"));
		sql.addSelectColumn(Column.getColumn("PortalUsers", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), userID, 0));
		DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(sql);
		return dObj;
	}

	//Check for active technicians
	public boolean isPortalTechnicianAlreadyExist(Long userId) throws Exception {
		// The helpdesk comes from MDHThreadLocal, so the result depends on the calling thread's
		// current helpdesk.
		return isPortalTechnicianAlreadyExist(userId, MDHThreadLocal.getHelpdesk());
	}

	/**
	 * Matches only a PortalUsers row that is ACTIVE, belongs to this helpdesk and is joined to a
	 * PortalTechnicians row. Any such row makes the result true.
	 */
	private boolean isPortalTechnicianAlreadyExist(Long userId, Long helpdeskId) throws Exception{
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
		sqImpl.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
		sqImpl.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
		sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
		sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
		sqImpl.addJoin(new Join("PortalTechnicians", "PortalUsers", new String[] {"ID"}, new String[]{"ID"}, 2));
		Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"),userId,0);
		cri = cri.and(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
		cri = cri.and(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, 0);
		sqImpl.setCriteria(cri);
		DataObject dObject = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(sqImpl);
		return (dObject.containsTable("PortalTechnicians"));
	}

	private boolean isLoginUser(Long userId,Long helpdeskID) throws Exception{
		Criteria cri = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0);
		DataObject dObject = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("AaaLogin", cri);
		return (dObject.containsTable("AaaLogin"));
	}

	//Check for deleted users
	public boolean isPortalTechnicianAlreadyDeleted(Long userId) throws Exception {
		return isPortalTechnicianAlreadyDeleted(userId, MDHThreadLocal.getHelpdesk());
	}

	/**
	 * Same lookup as the active check, but only a RESIGNED PortalUsers row counts.
	 */
	private boolean isPortalTechnicianAlreadyDeleted(Long userId, Long helpdeskId) throws Exception{
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
		sqImpl.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
		sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
		sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
		sqImpl.addJoin(new Join("PortalTechnicians", "PortalUsers", new String[] {"ID"}, new String[]{"ID"}, 2));
		Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"),userId,0);
		cri = cri.and(Column.getColumn("PortalUsers", "STATUS"), "RESIGNED", 0);
		cri = cri.and(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, 0);
		sqImpl.setCriteria(cri);
		DataObject dObject = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(sqImpl);
		return (dObject.containsTable("PortalTechnicians"));
	}

	public boolean isPortalTechnicianInAnyHelpdesk(Long userID) throws Exception {
		return isPortalTechnicianInAnyHelpdesk(userID, null);
	}

	/**
	 * The helpdesk passed in is skipped, so this asks whether the user is a technician in some
	 * other portal. A null helpdeskID, as from the public overload, lets every portal count.
	 * Returns on the first match.
	 */
	protected boolean isPortalTechnicianInAnyHelpdesk(Long userID, Long helpdeskID) throws Exception {
		Set availablePortalIds = getAvailablePortals(userID).keySet();
		if(availablePortalIds.size() > 0) {
			for(Object portalId : availablePortalIds){
				if(!portalId.equals(helpdeskID)  && MDHUsers.getInstance().isPortalTechnician(userID, (Long)portalId)){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Return true if the current user is helpdesk owner for the current helpdesk (From MDHThreadLocal)
	 */
	public boolean isPortalOwner() {
		Long userID = MDHThreadLocal.getUserId();
		if(userID != null) {
			return isPortalOwner(userID);
		}
		return false;
	}

	/**
	 * Return true if user is helpdesk owner for the current helpdesk (From MDHThreadLocal)
	 * @param userID
	 */
	public boolean isPortalOwner(Long userID) {
		// False when the thread has no current helpdesk.
		Long helpdeskID = MDHThreadLocal.getHelpdesk();
		if(helpdeskID != null) {
			return isPortalOwnerForHelpdesk(helpdeskID, userID);
		}
		return false;
	}

	/**
	 * Return true if user is helpdesk owner of the given helpdesk
	 * @param helpdeskId
	 * @param userId
	 */
	public boolean isPortalOwnerForHelpdesk(Long helpdeskId, Long userId) {

		try {
			CustomMap<Long, CustomList<Long>> portalOwnersDetails = getPortalOwnersDetails();
			ArrayList ownerIds = (ArrayList) portalOwnersDetails.get(helpdeskId);
			return ownerIds == null? false : ownerIds.contains(userId);

		} catch (Exception e) {
			out.log(Level.INFO, e.getMessage());
		}
		return false;
	}

	/**
	 * Reads the shared helpdesk cache rather than the database. A null user ID gives false.
	 */
	public boolean isPortalOwnerInAnyPortal(Long userID) throws Exception {
		DataObject dObject = getHelpDeskDetailsDOCache();
		// The cached DataObject holds no HelpDeskOwners table when no helpdesk in it has an owner,
		// and then the result is false.
		if(userID != null && dObject.containsTable("HelpDeskOwners")) {
			Row rowObj = dObject.getRow("HelpDeskOwners", new Criteria(Column.getColumn("HelpDeskOwners", "OWNEDBY"), userID, 0));
			if (rowObj != null) {
				return true;
			}
		}
		return false;
	}
	
	
	public DataObject getHelpDeskDetailsDOCache(){
		return getHelpDeskDetailsDOCache(false);
	}
	
	protected void reloadHelpDeskDetailsDOCache(){
		getHelpDeskDetailsDOCache(true);
	}
	
	/**
	 * One DataObject of helpdesks with their owners, logo, sequence range, type, status and
	 * dynamic user criteria, cached against the six listed tables. reloadCache skips the cached
	 * copy and overwrites it with a fresh query. Any failure is printed and gives null.
	 */
	private DataObject getHelpDeskDetailsDOCache(boolean reloadCache){
		try{
			ArrayList<String> tableNames = new ArrayList<String>();
			tableNames.add("HelpDeskDetails");
			tableNames.add("HelpDeskOwners");
			tableNames.add("DynamicUserCriteria");
			tableNames.add("ESMSequenceConfig");
			tableNames.add("HelpDeskLogo");
			tableNames.add("HelpDeskAdditionalInfo");
			Object cacheRepositoryObj = CacheManager.getCacheRepository();
			SDPCacheRepositoryImpl cacheRepository = null;
			if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
				cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
			}
			DataObject dObject = null;
			if(cacheRepository != null) {
				dObject = (DataObject) cacheRepository.getFromCommonCache("HELPDESKDETAILS_CACHE_DO",tableNames,true);
			}
			if (dObject == null || reloadCache) {
				SelectQuery query = new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
				query.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
				query.addSelectColumn(Column.getColumn("HelpDeskDetails", "NAME"));
				query.addSelectColumn(Column.getColumn("HelpDeskDetails", "DISPLAYNAME"));
				query.addSelectColumn(Column.getColumn("HelpDeskDetails", "TYPEID"));
				query.addSelectColumn(Column.getColumn("HelpDeskDetails", "STATUSID"));
				query.addSelectColumn(Column.getColumn("HelpDeskDetails", "DESCRIPTION"));
				query.addSelectColumn(Column.getColumn("HelpDeskDetails", "REORDERED_INDEX"));
				query.addSelectColumn(Column.getColumn("HelpDeskAdditionalInfo", "HELPDESKID"));
				query.addSelectColumn(Column.getColumn("HelpDeskAdditionalInfo", "LICENSE_COMPONENT_NAME"));
				query.addSelectColumn(Column.getColumn("HelpDeskAdditionalInfo", "IS_ALLUSER_AS_REQUESTER"));
				query.addSelectColumn(Column.getColumn("HelpDeskAdditionalInfo", "ALIAS_URL"));
				query.addSelectColumn(Column.getColumn("HelpDeskAdditionalInfo", "SHORT_NAME"));
				query.addSelectColumn(Column.getColumn("ESMSequenceConfig", "HELPDESKID"));
				query.addSelectColumn(Column.getColumn("ESMSequenceConfig", "START_SEQUENCE"));
				query.addSelectColumn(Column.getColumn("ESMSequenceConfig", "END_SEQUENCE"));
				query.addSelectColumn(Column.getColumn("HelpDeskTypeDefinition", "ID"));
				query.addSelectColumn(Column.getColumn("HelpDeskTypeDefinition", "NAME"));
				query.addSelectColumn(Column.getColumn("HelpDeskTypeDefinition", "SHORT_NAME"));
				query.addSelectColumn(Column.getColumn("HelpDeskTypeDefinition", "INTERNAL_NAME"));
				query.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "ID"));
				query.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "NAME"));
				query.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "INTERNAL_NAME"));
				query.addSelectColumn(Column.getColumn("HelpDeskOwners", "ID"));
				query.addSelectColumn(Column.getColumn("HelpDeskOwners", "HELPDESKID"));
				query.addSelectColumn(Column.getColumn("HelpDeskOwners", "OWNEDBY"));
				query.addSelectColumn(Column.getColumn("HelpDeskLogo", "HELPDESKID"));
				query.addSelectColumn(Column.getColumn("HelpDeskLogo", "MEDIAID"));
				query.addSelectColumn(Column.getColumn("DynamicUserCriteria", "ID"));
				query.addSelectColumn(Column.getColumn("DynamicUserCriteria", "FIELDID"));
				query.addSelectColumn(Column.getColumn("DynamicUserCriteria", "CRITERIAID"));
				query.addSelectColumn(Column.getColumn("DynamicUserCriteria", "OPERATOR"));
				query.addSelectColumn(Column.getColumn("DynamicUserCriteria", "HELPDESKID"));
				query.addSelectColumn(Column.getColumn("UserCriteriaFields", "ID"));
				query.addSelectColumn(Column.getColumn("UserCriteriaFields", "NAME"));
				query.addSelectColumn(Column.getColumn("UserCriteriaFields", "TABLENAME"));
				query.addSelectColumn(Column.getColumn("UserCriteriaFields", "COLUMNNAME"));
				query.addSelectColumn(Column.getColumn("UserCriteriaType", "ID"));
				query.addSelectColumn(Column.getColumn("UserCriteriaType", "NAME"));
				query.addSelectColumn(Column.getColumn("UserCriteriaSiteValues", "ID"));
				query.addSelectColumn(Column.getColumn("UserCriteriaSiteValues", "CRITERIAID"));
				query.addSelectColumn(Column.getColumn("UserCriteriaSiteValues", "VALUEID"));
				query.addSelectColumn(Column.getColumn("UserCriteriaDepartmentValues", "ID"));
				query.addSelectColumn(Column.getColumn("UserCriteriaDepartmentValues", "CRITERIAID"));
				query.addSelectColumn(Column.getColumn("UserCriteriaDepartmentValues", "VALUEID"));
				// The cached helpdesk snapshot is filtered on creationHelpdeskId and on the
				// "Custom" type internal name. Both conditions must hold, so changing either
				// changes what every cache reader sees.
				Criteria cri = new Criteria(Column.getColumn("HelpDeskDetails", "ID"), creationHelpdeskId, 1);
				cri = cri.and(Column.getColumn("HelpDeskTypeDefinition", "INTERNAL_NAME"), "Custom", 1);
				query.setCriteria(cri);
				Join joinObj = new Join("HelpDeskDetails", "HelpDeskOwners", new String[] { "ID" }, new String[] {"HELPDESKID"}, 1);
				query.addJoin(joinObj);
				joinObj = new Join("HelpDeskDetails", "ESMSequenceConfig", new String[] { "ID" }, new String[] {"HELPDESKID"}, 1);
				query.addJoin(joinObj);
				joinObj = new Join("HelpDeskDetails", "HelpDeskTypeDefinition", new String[] {"TYPEID"}, new String[] {"ID"}, 1);
				query.addJoin(joinObj);
				joinObj = new Join("HelpDeskDetails", "HelpDeskStatusDefinition", new String[] {"STATUSID"}, new String[] {"ID"}, 1);
				query.addJoin(joinObj);
				joinObj = new Join("HelpDeskDetails", "HelpDeskLogo", new String[] { "ID" }, new String[] {"HELPDESKID"}, 1);
				query.addJoin(joinObj);
				joinObj = new Join("HelpDeskDetails", "DynamicUserCriteria", new String[] { "ID" }, new String[] {"HELPDESKID"}, 1);
				query.addJoin(joinObj);
				joinObj = new Join("DynamicUserCriteria", "UserCriteriaFields", new String[] { "FIELDID" }, new String[] {"ID"}, 1);
				query.addJoin(joinObj);
				joinObj = new Join("DynamicUserCriteria", "UserCriteriaType", new String[] { "CRITERIAID" }, new String[] {"ID"}, 1);
				query.addJoin(joinObj);
				joinObj = new Join("DynamicUserCriteria", "UserCriteriaSiteValues", new String[] { "ID" }, new String[] {"CRITERIAID"}, 1);
				query.addJoin(joinObj);
				joinObj = new Join("DynamicUserCriteria", "UserCriteriaDepartmentValues", new String[] { "ID" }, new String[] {"CRITERIAID"}, 1);
				query.addJoin(joinObj);
				joinObj = new Join("HelpDeskDetails", "HelpDeskAdditionalInfo", new String[] { "ID" }, new String[] { "HELPDESKID" }, 1);
				query.addJoin(joinObj);
				// Rows are ordered by ascending START_SEQUENCE, so readers of the cached
				// DataObject see helpdesks in sequence-range order.
				query.addSortColumn(new SortColumn(Column.getColumn("ESMSequenceConfig", "START_SEQUENCE"), true));
				dObject = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(query);
				if(cacheRepository != null) {
					cacheRepository.addToCommonCache("HELPDESKDETAILS_CACHE_DO", dObject, tableNames);
				}
			} 
			return dObject;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Read once per instance and never refreshed afterwards. A failed read prints the error,
	 * returns null and is retried on the next call.
	 */
	public DataObject getDynamicCriteriaFieldsDO() {
		try {
			if(dynamicCriteriaFieldsDO == null) {
				dynamicCriteriaFieldsDO =  PersistenceUtil.getPurePersistenceLite().get("UserCriteriaFields", (Criteria) null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dynamicCriteriaFieldsDO;
	}
	
	/**
	 * Same load-once rule as the criteria fields: never refreshed, and null after a failed read.
	 */
	public DataObject getDynamicCriteriaTypeDO() {
		try {
			if(dynamicCriteriaTypeDO == null) {
				dynamicCriteriaTypeDO =  PersistenceUtil.getPurePersistenceLite().get("UserCriteriaType", (Criteria) null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dynamicCriteriaTypeDO;
	}

	/**
	 * A null name gives false without consulting the table list.
	 */
	protected boolean isDynamicTable(String tableName) throws Exception {
		if(tableName == null) {
			return false;
		} else {
			return dynamicTablesList.contains(tableName);
		}
	}
	
	public boolean isITHelpdesk() throws Exception {
		return isITHelpdesk(MDHThreadLocal.getHelpdesk());
	}
	
}
