package com.calvodex.mdh;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Settings and table metadata for Multi Desk Helpdesk.
 */
public class MDHSettings {

	private static Logger out = Logger.getLogger(MDHSettings.class.getName());
	private static MDHSettings settings = null;
	private final Long defaultHelpDesk = 1L;
	
	private Boolean isAssetBuild = null;
	private Boolean isMDHSetup = null;
	private Map<String,Long> helpdeskCreationDetails = new LinkedHashMap<>();
	private Boolean mdhSetupTransitionState = null;
	private final String mdh_Setup_Transition_State = "MDHSETTINGS_mdhSetupTransitionState";
	private Map<String,Long> helpdeskUpdateDetails = new LinkedHashMap<>(); 
	private Map<String,Long> helpdeskDeletionDetails = new LinkedHashMap<>();
	private List<String> mdhtables = null;
	private List<String> referredMDHTables = null;
	private List<String> referredNullableMDHTables = null;
	private List<String> dynamicTablesList = null;
	private List<String> commonMDHTables = new ArrayList<>();
	private List<String>  readEnabledMDHTables = new ArrayList<>();
	private Map<String,Object> referredUserTables = new LinkedHashMap<>();
	private Map<String,Object> referredCITables = new LinkedHashMap<>();
	private List<String> nonMDHTables = new ArrayList<>();
	protected List<String> skipUserValidationTables = new ArrayList<>();
	private List<String> referredPKUserTables = new ArrayList<>();
	private Map<Long,String> portalStatus = null;
	private Map<Long,String> portalTypes = null;
	private DataObject dynamicCriteriaFieldsDO = null;
	private DataObject dynamicCriteriaTypeDO = null;
	private Map<String , List<String>> portalTechRefTableDetails = null;
	private Map<String , String> integKeyRefTableDetails = null;
	private List<String> flexiPersonalizationInvolvedTables = new ArrayList<>();
	
	private final String valueSepatator = "###";
	private static final String HELPDESKID = "HELPDESKID";
	private static final String ROLEID = "ROLEID";
	private static final String PROJECTROLES = "ProjectRoles";
	private static final String ROLENAME = "ROLENAME";
	private static final String HELPDESKDETAILS_CACHE_DO = "HELPDESKDETAILS_CACHE_DO";
	private static final String HELPDESK_SEQUENCE_CACHE = "HELPDESK_SEQUENCE_CACHE";
	private static final String ORGANIZATION_ADMIN = "ORGANIZATION_ADMIN";
	private static final String COMMON_FLEXI_LISTVIEW = "COMMON_FLEXI_LISTVIEW";
	private static final String IS_ORG_ADMIN_OPERATION_ENABLED = "IS_ORG_ADMIN_OPERATION_ENABLED";
	private static final String CUSTOM_HELPDESKDETAILS_CACHE_DO = "CUSTOM_HELPDESKDETAILS_CACHE_DO";
	private static final String CUSTOM_HELPDESKDETAILS_CACHE = "CUSTOM_HELPDESKDETAILS_CACHE";
	private static final String HELPDESK_DETAILS_INDEX_CACHE = "HELPDESK_DETAILS_INDEX_CACHE";
	private static final String USER_ACCESSIBLE_PORTALS_CACHE = "USER_ACCESSIBLE_PORTALS_CACHE";
	private ArrayList<String> cudRoles = null;
	private Map<Long,String> threadErrorMessages;
	private boolean isAnyHelpdeskCreationInProcess = false;
	private CustomMap<String, String> autoPopulateDateColumnDetails = new CustomMap<>();
	private CustomMap<Long,String> portalTypeShortNames = null;
	private Long creationHelpdeskId = null;
	private boolean isDynamicTablesLoaded = false;
	private boolean isMultiPortalTablesLoaded = false;
	private List<Long> portalIdsMarkedForDeletion = new ArrayList<>();
	private CustomMap<Long, CustomMap<Long,Long>> defaultSequenceDetails = null;
	private boolean isESMSequencesLoadedForMigration = false;
	private Boolean isMigrationProgress = null;
	private static final String USERADDITIONALFIELDS = "UserAdditionalFields";
	private static final String SELECT = "SELECT";
	private static final String FROM = "FROM";
	private static final String BETWEEN = "BETWEEN";
	private static final String IS = "IS";
	private static final String AND = "AND";
	private static final String OR = "OR";
	private static final String NULL = "NULL";
	private static final String IN = "IN";
	private static final String EQ = "=";
	private static final String OPENBR = "(";
	private static final String CLOSEBR = ")";
	private CustomList<String> helpdeskCoreTable = null;
	private Set<String> userEntityTableList = null;
	
	private static final String MDHSETTINGS_ISANYHELPDESKCREATIONINPROCESS = "MDHSETTINGS_ISANYHELPDESKCREATIONINPROCESS";
	private static final String IS_MDH_SETUP_CACHE = "IS_MDH_SETUP_CACHE";
	private static final String USER_DEFAULT_HELPDESK_CACHE = "USER_DEFAULT_HELPDESK_CACHE";
	private static final String DYNAMIC_TABLES_CACHE = "DYNAMIC_TABLES_CACHE";
	private static final String PORTAL_SHORTNAME_FOR_HELPDESK_CACHE = "PORTAL_SHORTNAME_FOR_HELPDESK_CACHE";
	private static final String MULTI_PORTAL_TABLES_CACHE = "MULTI_PORTAL_TABLES_CACHE";
	private static final String ORGANIZATIONUSER = "OrganizationUser";
	private static final List<String> MDH_TABLES_LIST = new ArrayList<>(Arrays.asList(new String[] {"HelpDeskDetails"}));
	private static final String ZIAAGENTDEFINITION = "ZiaAgentDefinition";
	private static final String USERID = "USERID";
	
	private static final String IS_ENABLED = "IS_ENABLED";
	
	/**
	 * Any exception while detecting the build type is swallowed, and the metadata listener and
	 * fixed table lists are still set up.
	 */
	protected MDHSettings() {
		try {
			if (isAssetBuild == null) {
				// During a migration the build type is read from the AaaService rows instead of
				// the product name.
				if (isMigrationOperationInvoked()) {
					DataObject serviceDO = DataAccess.get("AaaService",new Criteria(Column.getColumn("AaaService", "NAME"), "AdventNetAssetExplorer", 0));
					isAssetBuild = serviceDO.containsTable("AaaService");
				}
				else {
					Wield wield = Wield.getInstance();
					String productName = wield.getProductName();
					isAssetBuild = productName.equals("AdventNet CalvoDex AssetExplorer");
				}
			}
		} catch (Exception e) {
		}
		DataAccess.registerForMetaDataChanges(new MDCListener());
		
		helpdeskCoreTable = new CustomList<>();
		helpdeskCoreTable.insert("HelpDeskAdditionalInfo");
		helpdeskCoreTable.insert("CustomHelpDeskDetails");
		
		commonMDHTables.add("RecentItems");
		commonMDHTables.add("OauthToken");
		commonMDHTables.add("OauthCredential");
		commonMDHTables.add("MailAuthType");
		commonMDHTables.add("OrganizationDefaultPortal");
		commonMDHTables.add("HelpDeskLogo");
		commonMDHTables.add("OAuthProviderImages");
		
		skipUserValidationTables.add("UserDefaultHelpDesk");
		skipUserValidationTables.add("AaaLogin");
		skipUserValidationTables.add("ApprovalDetails");
		skipUserValidationTables.add("UserNotifications");
		skipUserValidationTables.add("POApproverDetails");
		skipUserValidationTables.add("UserDepartment");
		skipUserValidationTables.add("PortalUserAssociation");
		
		autoPopulateDateColumnDetails.add("ReplyTemplate","CREATEDTIME");
		autoPopulateDateColumnDetails.add("RequestTemplate_List","CREATEDTIME");
		autoPopulateDateColumnDetails.add("TaskTemplateDetails","CREATEDTIME");
		
		defaultSequenceDetails = new CustomMap<>();
		CustomMap<Long,Long> sequenceDetails = new CustomMap<>();
		// Helpdesk 1 starts with one entry, mapping 1 to MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK.
		sequenceDetails.add(1L,MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK);
		defaultSequenceDetails.add(defaultHelpDesk,sequenceDetails);
		
		flexiPersonalizationInvolvedTables.add("SortColumnDetails");
		flexiPersonalizationInvolvedTables.add("DisplayColumnDetails");
		flexiPersonalizationInvolvedTables.add("FlexiPersonalization");
		flexiPersonalizationInvolvedTables.add("FlexiViewSQL");
	}
	
	/**
	 * Builds mdhtables from the tables with a foreign key to HelpDeskDetails, then builds
	 * referredMDHTables from those plus every table that refers to them, directly or through other
	 * tables. Nothing is filled in, and the loaded flag stays false, when HelpDeskDetails has no
	 * referring foreign keys.
	 */
	private void loadMultiPortalTables() throws Exception{
		out.log(Level.INFO,"Loading all servicedesk instance tables");
		mdhtables = new ArrayList<String>();
		// These two lists are synchronized and mdhtables is a plain list.
		referredMDHTables = Collections.synchronizedList(new ArrayList<>());
		referredNullableMDHTables = Collections.synchronizedList(new ArrayList<>());
		List<ForeignKeyDefinition> tables = MetaDataUtil.getReferringForeignKeyDefinitions("HelpDeskDetails");
		if (tables != null && tables.size() > 0) {
			for(ForeignKeyDefinition fkd : tables) {
				// A table with two foreign keys to HelpDeskDetails is listed once, and the
				// helpdesk core tables are never listed.
				if(!mdhtables.contains(fkd.getSlaveTableName()) && !helpdeskCoreTable.contains(fkd.getSlaveTableName())) {
					mdhtables.add(fkd.getSlaveTableName());
				}
			}
			if(!isAssetBuild) {
				mdhtables.add("SDSeqGenState");
			}
			
			// referredPKUserTables and nonMDHTables must be filled before the walk below, since
			// loadReferredTables uses both lists to decide where to stop.
			referredPKUserTables = new ArrayList<>();
			loadUserReferredTables("SDUser");
			referredPKUserTables.add("SDUser");
			
			nonMDHTables= new ArrayList<String>();
			nonMDHTables.add("SDUser");
			
			if (MDHLicense.isMSPOrSCP()) {
				nonMDHTables.add("AccountDefinition");
			}
			
			nonMDHTables.add("ApprovalDetails");
			
			if (MDHLicense.isSCPLicense()) {
				nonMDHTables.add("PortalLinkImages");
			}
			
			nonMDHTables.add("DepartmentAdditionalFields");
			
			if(mdhtables.size() > 0) {
				for(String  fkTable : mdhtables) {
					loadReferredTables(mdhtables,fkTable);
					// Tables whose HELPDESKID column allows nulls are also tracked separately.
					if(MetaDataUtil.getTableDefinitionByName(fkTable).getColumnDefinitionByName(HELPDESKID).isNullable()) {
						loadReferredNullableMDHTables(fkTable);
					}
				}
				// The direct tables are appended after their referrers, so referredMDHTables
				// always contains every entry of mdhtables.
				for(String table : mdhtables) {
					if(!referredMDHTables.contains(table)){
						referredMDHTables.add(table);
					}
				}
			}
			
			// A composite-key user table with a key column pointing at an MDH table is moved into
			// the referred MDH list. The raw iterator lets it be removed from referredPKUserTables
			// while looping, and it must be removed before loadReferredTables runs, because that
			// method refuses to walk from any table still in referredPKUserTables.
			Iterator itr = referredPKUserTables.iterator();
			while (itr.hasNext()) {
				String pkUserTable = (String) itr.next();
				TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(pkUserTable);
				List<String> pkColumns = tableObj.getPrimaryKey().getColumnList();
				if (pkColumns.size() > 1) {
					for (String columnName : pkColumns) {
						if (isReferringMDHTable(tableObj, columnName)) {
							itr.remove();
							// referredMDHTables is already non-null and isMultiPortalTablesLoaded
							// is still false here, so this returns the list being built without
							// starting another load.
							getReferredMDHTables().add(pkUserTable);
							loadReferredTables(mdhtables,pkUserTable);
							break;
						}
					}
				}
			}
			
			out.log(Level.INFO,"Loading user servicedesk instance tables");
			loadReferredTables("AaaUser",referredUserTables);
			loadReferredTables("CI",referredCITables);
			
			// In a load balanced setup, this common cache entry marks the lists as built. The
			// getters treat its absence as a signal to drop and rebuild them.
			if(AELoadbalancerUtil.getInstance().isLBSetup()) {
				Object cacheRepositoryObj = CacheManager.getCacheRepository();
				SDPCacheRepositoryImpl cacheRepository = null;
				if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
					cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
					if(cacheRepository != null) {
						cacheRepository.addToCommonCache(MULTI_PORTAL_TABLES_CACHE,true,null);
					}
				}
			}
			// Set last, so a load that throws partway through leaves the flag false.
			isMultiPortalTablesLoaded = true;
		}
	}

	/**
	 * Returns null when the user has no default helpdesk or when any lookup fails. An empty cache
	 * is first primed with at most the cache's maximum size of rows. A miss then costs one query
	 * for that user, and the result is cached.
	 */
	protected Long getUserDefaultHelpdesk(Long userID) throws Exception {
		try {
			Row rowObj = null;
			Iterator it = null;
			Map<?, ?> cachedObject = CacheUtil.getLRUCommonCacheAsLinkedHashMap(USER_DEFAULT_HELPDESK_CACHE);

			if (cachedObject == null) {
				Integer size = CacheUtil.getLRUCacheMaxSize(USER_DEFAULT_HELPDESK_CACHE);
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("UserDefaultHelpDesk"));
				sql.addSelectColumn(Column.getColumn("UserDefaultHelpDesk", "USERID"));
				sql.addSelectColumn(Column.getColumn("UserDefaultHelpDesk", "HELPDESKID"));
				sql.setRange(new Range(0, size));
				DataObject dObject = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(sql);
				/* no rows in DB */
				if (!dObject.containsTable("UserDefaultHelpDesk")) {
					return null;
				}
				it = dObject.getRows("UserDefaultHelpDesk");
				while (it.hasNext()) {
					rowObj = (Row) it.next();
					CacheUtil.addToLRUCommonCache(USER_DEFAULT_HELPDESK_CACHE, rowObj.getLong(USERID),
							rowObj.getLong(HELPDESKID), null);
				}
				cachedObject = CacheUtil.getLRUCommonCacheAsLinkedHashMap(USER_DEFAULT_HELPDESK_CACHE);
			}

			if (cachedObject.containsKey(userID)) {
				return (Long) cachedObject.get(userID);
			} else {
				DataObject dObject = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("UserDefaultHelpDesk",
						new Criteria(Column.getColumn("UserDefaultHelpDesk", "USERID"), userID, 0));
				/* no rows in DB */
				if (!dObject.containsTable("UserDefaultHelpDesk")) {
					return null;
				}
				rowObj = dObject.getFirstRow("UserDefaultHelpDesk");
				CacheUtil.addToLRUCommonCache(USER_DEFAULT_HELPDESK_CACHE, rowObj.getLong(USERID),
						rowObj.getLong(HELPDESKID), null);
				return rowObj.getLong(HELPDESKID);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void removeUserDefaultPortalFromCache(Long userID, Long helpdeskID) throws Exception {
		if ((userID != null) && (helpdeskID != null)) {
			// Evicts only when the user's default is exactly this helpdesk. The lookup itself may
			// prime the cache first.
			if (isUserHaveAnyDefaultHelpdesk(userID) && helpdeskID.equals(getUserDefaultHelpdesk(userID))) {
				CacheUtil.removeFromLRUCommonCache(USER_DEFAULT_HELPDESK_CACHE, userID);
			}
		}
	}

	/**
	 * The rows are deleted first, and the cache entry is dropped only if it still names the
	 * current thread's helpdesk. The check reads the cached value, which the delete does not
	 * change.
	 */
	public void removeUserDefaultPortal(Long userId) throws Exception {
		if (userId != null) {
			Criteria cri = new Criteria(Column.getColumn("UserDefaultHelpDesk", "USERID"), userId,
					0);
			PersistenceUtil.getPersistence().delete(cri);
			removeUserDefaultPortalFromCache(userId, MDHThreadLocal.getHelpdesk());
		}
	}

	public CustomList<Long> getHelpdeskOwnerIds(Long helpdeskId) throws Exception {
		return getPortalOwnersDetails().get(helpdeskId);
	}

	public String getHelpdeskStatus() {
		return getHelpdeskStatus(MDHThreadLocal.getHelpdesk());
	}

	public String getHelpdeskStatus(Long helpdeskId) {
		return getHelpdeskStatusNameDetails().get(helpdeskId);
	}
	public static MDHSettings getInstance() {
		if (settings == null) {
			synchronized (MDHSettings.class) {
				if (settings == null) {
					settings = ObjectHolder.instance;
				}
			}	
		}
		return settings;
	}
	
	/**
	 * The static block runs once, on first access to instance. On MSP or SCP licenses it calls the
	 * subclass's no-argument static getInstance by reflection. If that fails, it falls back to the
	 * base class so callers never get null.
	 */
	private static class ObjectHolder {
		public static MDHSettings instance; 
		static {
			if (MDHLicense.isMSPOrSCP()) {
				try {
					String className = "com.calvodex.mdh.MSPMDHSettings";
					if (MDHLicense.isSCPLicense()) {
						className = "com.calvodex.mdh.SCPMDHSettings";
					}
					Method getInstance = Class.forName(className).getMethod("getInstance", (Class<?>[])null);
					instance =  (MDHSettings) getInstance.invoke(null, (Object[])null);
				} 
				catch (Exception e) {
					out.log(Level.SEVERE,"Unable to instantiate class for MDHSettings:",e);
					instance =  new MDHSettings();
				}
			}
			else {
				instance = new MDHSettings();
			}
			
		}
	}

	private void loadReferredTables(List<String> mdhtables, String fkTable) throws Exception{
		List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions(fkTable);
		if(referringTables != null && referringTables.size() > 0) {
			for(ForeignKeyDefinition referTable : referringTables) {
				if(!mdhtables.contains(referTable.getSlaveTableName())) {
					TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(referTable.getSlaveTableName());
					// The recursion stops at tables already collected, direct MDH tables,
					// nonMDHTables and referredPKUserTables, whether as the referrer or as the
					// table being walked from. Adding a table before recursing into it keeps
					// foreign key cycles from looping forever.
					if(!getReferredMDHTables().contains(tableObj.getTableName()) &&  !mdhtables.contains(tableObj.getTableName()) && !nonMDHTables.contains(tableObj.getTableName()) && !nonMDHTables.contains(fkTable) && !referredPKUserTables.contains(tableObj.getTableName()) && !referredPKUserTables.contains(fkTable)) {
						getReferredMDHTables().add(tableObj.getTableName());
						loadReferredTables(mdhtables,tableObj.getTableName());
					}		
				}
			}
		}	
	}	
	
	/**
	 * Returns the live list. The add and remove methods below change it in place. A missing common
	 * cache flag triggers a full rebuild through getReferredMDHTables, which also replaces
	 * mdhtables.
	 */
	protected List<String> getMDHTables() throws Exception{
		if(AELoadbalancerUtil.getInstance().isLBSetup() && isMultiPortalTablesLoaded) {
			Object cacheRepositoryObj = CacheManager.getCacheRepository();
			SDPCacheRepositoryImpl cacheRepository = null;
			if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
				cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
				if(cacheRepository != null) {
					if(cacheRepository.getFromCommonCache(MULTI_PORTAL_TABLES_CACHE,null,true) == null) {
						isMultiPortalTablesLoaded = false;
						this.referredMDHTables = null;
						getReferredMDHTables();
					}
				}
			}
		}
		
		if(!hasDynamicTableCache()) {
			loadDynamicTables();
		}
		
		return mdhtables;
	}
	
	protected Map<String,Object> getReferredUserTables(){
		return referredUserTables;
	}
	
	protected Map<String, Object> getReferredCITables() {
		return referredCITables;
	}
	
	protected List<String> getReferredPKUserTables(){
		return referredPKUserTables;
	}
	
	public void loadReferredMDHTables() throws Exception {
		getReferredMDHTables();
	}
	
	/**
	 * Loads both table lists on first use, or after a reset, and makes sure the dynamic tables are
	 * loaded before returning the live synchronized list.
	 */
	protected List<String> getReferredMDHTables() throws Exception {
		if(AELoadbalancerUtil.getInstance().isLBSetup() && isMultiPortalTablesLoaded) {
			Object cacheRepositoryObj = CacheManager.getCacheRepository();
			SDPCacheRepositoryImpl cacheRepository = null;
			if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
				cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
				if(cacheRepository != null) {
					if(cacheRepository.getFromCommonCache(MULTI_PORTAL_TABLES_CACHE,null,true) == null) {
						isMultiPortalTablesLoaded = false;
						this.referredMDHTables = null;
					}
				}
			}
		}
		
		if(referredMDHTables == null) {
			loadMultiPortalTables();
			loadDynamicTables();
		}
		
		if(!hasDynamicTableCache()) {
			loadDynamicTables();
		}
		
		return referredMDHTables;
		
	}
	
	protected void addReferredMDHTableToCache(String tableName) throws Exception
	{
		// Tables listed in nonMDHTables are never added, and duplicates are skipped.
		if(!getReferredMDHTables().contains(tableName) && !nonMDHTables.contains(tableName)){
			getReferredMDHTables().add(tableName);
		}
	
	}
	
	protected void removeReferredMDHTableFromCache(String tableName) throws Exception
	{
		getReferredMDHTables().remove(tableName);
	}
	
	protected boolean isMDHTable(String tableName) throws Exception
	{
		// A null table name is never an MDH table.
		if(tableName!= null && getReferredMDHTables() != null) {
			return getReferredMDHTables().contains(tableName);
		}
		
		return false;
	}
	
	public boolean isDirectMDHTable(String tableName) throws Exception
	{
		if(tableName  != null && getMDHTables()  != null) {
			return getMDHTables().contains(tableName);
		}
		
		return false;
	}
	
	protected void addDirectMDHTableToCache(String tableName) throws Exception
	{
		if(!getMDHTables().contains(tableName) && !nonMDHTables.contains(tableName)){
			getMDHTables().add(tableName);
		}
	
	}
	
	protected void removeDirectMDHTableFromCache(String tableName) throws Exception
	{
		getMDHTables().remove(tableName);
	}

}
