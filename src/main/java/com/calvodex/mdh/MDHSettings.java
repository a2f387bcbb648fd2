/*
 * Splits one database among many helpdesk instances and keeps the metadata for each instance in
 * one singleton, whose class ObjectHolder picks by license. Foreign-key metadata sorts the tables
 * into several lists: direct tables (those with an FK to HelpDeskDetails), tables that refer to
 * them, tables with a nullable HELPDESKID and tables keyed by a user. The query rewriters use
 * these lists to add HELPDESKID, sequence-range and portal-user conditions, either to SelectQuery
 * objects or to raw report SQL parsed with SwisSQLAPI. Helpdesk names, statuses, owners, sequence
 * blocks and default portals are read through the shared cache repository and rebuilt from the
 * database on a miss. Creation, update and deletion modes are kept per thread name, and
 * getReferredMDHTables must build the table lists before any code reads mdhtables directly.
 */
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
import com.adventnet.ds.query.Join;
import com.calvodex.servicedesk.utils.NonLoginAPIUtil;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.HashMap;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.util.HashSet;
import org.apache.commons.lang3.StringUtils;
import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.statement.select.CaseStatement;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SetOperatorClause;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhenStatement;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;
import java.util.TreeMap;
import java.util.Vector;
import java.util.stream.Collectors;
import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.swissqlapi.sql.statement.select.SelectStatement;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.adventnet.ds.query.GroupByClause;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import java.io.File;
import java.io.FileWriter;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.common.util.IntegrationKeyUtil;

/*
 * Settings and table metadata for Multi Desk Helpdesk.
 */
public class MDHSettings {

	private static Logger out = Logger.getLogger(MDHSettings.class.getName());
	/**
	 * Holds the instance that getInstance hands out; it is filled from ObjectHolder.instance on
	 * the first call and reused after that.
	 */
	private static MDHSettings settings = null;
	/**
	 * Id of the default helpdesk. getDynamicTableName and getPortalViewName never add a suffix for
	 * it, the constructor gives it the first sequence block, and several fallbacks return it.
	 */
	private final Long defaultHelpDesk = 1L;
	
	/**
	 * Decided once in the constructor: during a migration by looking for the AaaService row,
	 * otherwise by comparing the Wield product name. Most rewriters skip all helpdesk criteria
	 * when it is true.
	 */
	private Boolean isAssetBuild = null;
	/**
	 * Cached answer of isMDHSetup(boolean). setMDHSetup overwrites it, and on an LB setup it is
	 * recomputed whenever IS_MDH_SETUP_CACHE is missing from the common cache.
	 */
	private Boolean isMDHSetup = null;
	/**
	 * Maps a thread name to the id of the helpdesk that thread is creating.
	 * isHelpDeskCreationInProcess and getNewHelpDeskId read it by the calling thread's name.
	 */
	private Map<String,Long> helpdeskCreationDetails = new LinkedHashMap<>();
	/**
	 * Local copy of the transition flag. The value in ExternalCacheRepositoryImpl under the key
	 * below wins whenever it is present.
	 */
	private Boolean mdhSetupTransitionState = null;
	private final String mdh_Setup_Transition_State = "MDHSETTINGS_mdhSetupTransitionState";
	/**
	 * Thread name to helpdesk id for the update mode; it works like helpdeskCreationDetails.
	 */
	private Map<String,Long> helpdeskUpdateDetails = new LinkedHashMap<>(); 
	/**
	 * Thread name to helpdesk id for the deletion mode, read by isHelpDeskDeletionInProcess.
	 */
	private Map<String,Long> helpdeskDeletionDetails = new LinkedHashMap<>();
	/**
	 * Direct tables, that is tables with an FK to HelpDeskDetails minus helpdeskCoreTable, plus
	 * SDSeqGenState outside asset builds. It stays null until loadMultiPortalTables runs.
	 */
	private List<String> mdhtables = null;
	/**
	 * Every table whose rows belong to a helpdesk: the direct tables plus each table reached from
	 * them through foreign keys. Null means not loaded yet, and getReferredMDHTables treats that
	 * as the signal to rebuild.
	 */
	private List<String> referredMDHTables = null;
	/**
	 * Tables whose HELPDESKID is nullable, together with the tables that refer to them. It is
	 * filled by loadReferredNullableMDHTables and by the dynamic-table loader.
	 */
	private List<String> referredNullableMDHTables = null;
	/**
	 * DynamicTables names seen on the last successful loadDynamicTables. The next load compares
	 * its size with the new list to spot added or deleted tables.
	 */
	private List<String> dynamicTablesList = null;
	/**
	 * Tables that never receive helpdesk criteria from updateHelpdeskCriteria, even though they
	 * sit in the referred list.
	 */
	private List<String> commonMDHTables = new ArrayList<>();
	/**
	 * Tables listed here make both criteria builders and the report helper return without adding a
	 * condition.
	 */
	private List<String>  readEnabledMDHTables = new ArrayList<>();
	/**
	 * Maps each table whose primary key chains to AaaUser to its referencing column, stored as a
	 * String, or as an ArrayList when several foreign keys exist.
	 */
	private Map<String,Object> referredUserTables = new LinkedHashMap<>();
	/**
	 * Same shape as referredUserTables, but for tables chained to CI.
	 */
	private Map<String,Object> referredCITables = new LinkedHashMap<>();
	/**
	 * Tables that the referred-table walk never enters or adds. The list is rebuilt on each load
	 * and depends on the license.
	 */
	private List<String> nonMDHTables = new ArrayList<>();
	/**
	 * Filled in the constructor. The list is protected, so code outside this class reads it.
	 */
	protected List<String> skipUserValidationTables = new ArrayList<>();
	/**
	 * SDUser and the tables whose primary key contains a column referring to it. The rewriters
	 * give these tables portal-user membership criteria instead of HELPDESKID criteria.
	 */
	private List<String> referredPKUserTables = new ArrayList<>();
	/**
	 * Status id to INTERNAL_NAME, loaded lazily once by loadPortalStatusDetails and never
	 * refreshed afterwards.
	 */
	private Map<Long,String> portalStatus = null;
	/**
	 * Type id to INTERNAL_NAME, loaded together with portalTypeShortNames by
	 * loadPortalTypeDetails.
	 */
	private Map<Long,String> portalTypes = null;
	/**
	 * UserCriteriaFields rows, loaded once on first use.
	 */
	private DataObject dynamicCriteriaFieldsDO = null;
	private DataObject dynamicCriteriaTypeDO = null;
	/**
	 * Maps a table name to strings of the form "userColumn###idColumn", one for each foreign key
	 * of that table referencing PortalTechnicians.USERID.
	 */
	private Map<String , List<String>> portalTechRefTableDetails = null;
	/**
	 * Maps a table name to its column referencing IntegrationKeyDefinition.ID.
	 */
	private Map<String , String> integKeyRefTableDetails = null;
	private List<String> flexiPersonalizationInvolvedTables = new ArrayList<>();
	
	/**
	 * Same separator that getPortalTechnicianRefTables writes and
	 * isReferringPortalTechUserIDColumn splits on.
	 */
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
	/**
	 * Role names from CUDRoles joined to AaaRole. The list reloads while it is empty.
	 */
	private ArrayList<String> cudRoles = null;
	/**
	 * Messages keyed by thread id, set and read through setMDHErrorMessage and getMDHErrorMessage.
	 */
	private Map<Long,String> threadErrorMessages;
	/**
	 * Local fallback for the flag stored under MDHSETTINGS_ISANYHELPDESKCREATIONINPROCESS; the
	 * external cache value wins when present.
	 */
	private boolean isAnyHelpdeskCreationInProcess = false;
	/**
	 * Table name to the date column that the caller fills automatically. The constructor seeds
	 * three template tables with CREATEDTIME.
	 */
	private CustomMap<String, String> autoPopulateDateColumnDetails = new CustomMap<>();
	private CustomMap<Long,String> portalTypeShortNames = null;
	/**
	 * Id of the helpdesk most recently created, set through addNewlyCreatedHelpdeskIdIntoCache.
	 * The helpdesk detail queries use it as a filter value, and the sequence methods use it while
	 * the helpdesk is still missing from the sequence cache.
	 */
	private Long creationHelpdeskId = null;
	/**
	 * Set once dynamic tables were loaded while the cache repository reported a false caching
	 * status, or during a migration without a repository; hasDynamicTableCache trusts it in those
	 * cases.
	 */
	private boolean isDynamicTablesLoaded = false;
	/**
	 * True after loadMultiPortalTables found tables referring to HelpDeskDetails. Only then do the
	 * LB checks look for MULTI_PORTAL_TABLES_CACHE.
	 */
	private boolean isMultiPortalTablesLoaded = false;
	/**
	 * Portal ids whose deletion is running, shared by all threads, unlike the per-thread mode
	 * maps.
	 */
	private List<Long> portalIdsMarkedForDeletion = new ArrayList<>();
	/**
	 * Fallback helpdesk id to {start to end} map, used by getAllocatedSequenceDetails when no
	 * cache repository exists. It starts as {1: {1: MAX_NO_OF_ROWS_PER_HELPDESK}}.
	 */
	private CustomMap<Long, CustomMap<Long,Long>> defaultSequenceDetails = null;
	/**
	 * Stops getAllocatedSequenceDetails from querying ESMSequenceConfig more than once during a
	 * migration. addNewStartSequence clears it so the next read sees the new block.
	 */
	private boolean isESMSequencesLoadedForMigration = false;
	/**
	 * Cached ServerStatus result; null until isMigrationOperationInvoked reads a row.
	 */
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
	/**
	 * Tables with an FK to HelpDeskDetails that loadMultiPortalTables leaves out of mdhtables.
	 */
	private CustomList<String> helpdeskCoreTable = null;
	/**
	 * Table names used by the orguser, user and technician entities, built once by
	 * getUserEntityTableList. Null means the AI-agent filtering step is skipped.
	 */
	private Set<String> userEntityTableList = null;
	
	private static final String MDHSETTINGS_ISANYHELPDESKCREATIONINPROCESS = "MDHSETTINGS_ISANYHELPDESKCREATIONINPROCESS";
	private static final String IS_MDH_SETUP_CACHE = "IS_MDH_SETUP_CACHE";
	private static final String USER_DEFAULT_HELPDESK_CACHE = "USER_DEFAULT_HELPDESK_CACHE";
	private static final String DYNAMIC_TABLES_CACHE = "DYNAMIC_TABLES_CACHE";
	private static final String PORTAL_SHORTNAME_FOR_HELPDESK_CACHE = "PORTAL_SHORTNAME_FOR_HELPDESK_CACHE";
	private static final String MULTI_PORTAL_TABLES_CACHE = "MULTI_PORTAL_TABLES_CACHE";
	private static final String ORGANIZATIONUSER = "OrganizationUser";
	/**
	 * Dependency list passed with IS_MDH_SETUP_CACHE whenever it is stored or read.
	 */
	private static final List<String> MDH_TABLES_LIST = new ArrayList<>(Arrays.asList(new String[] {"HelpDeskDetails"}));
	private static final String ZIAAGENTDEFINITION = "ZiaAgentDefinition";
	private static final String USERID = "USERID";
	
	private static final String IS_ENABLED = "IS_ENABLED";
	
	/**
	 * Picks the product flavour, registers for metadata changes and seeds the fixed table lists
	 * and default sequences. Table classification is left for the first getReferredMDHTables call.
	 */
	protected MDHSettings() {
		try {
			if (isAssetBuild == null) {
				// During a migration the product is read from the database, since Wield is not
				// consulted on that path. isAssetBuild becomes true when an AaaService row with
				// that NAME exists.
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
		
		// These two tables are also children of HelpDeskDetails, and loadMultiPortalTables skips
		// them when it builds the direct list.
		helpdeskCoreTable = new CustomList<>();
		helpdeskCoreTable.insert("HelpDeskAdditionalInfo");
		helpdeskCoreTable.insert("CustomHelpDeskDetails");
		
		// Listed tables keep shared rows even though they sit in the referred list, so
		// updateHelpdeskCriteria returns no condition for them.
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
		
		// Template tables whose CREATEDTIME column is exposed through
		// getAutoPopulateDateColumnDetails.
		autoPopulateDateColumnDetails.add("ReplyTemplate","CREATEDTIME");
		autoPopulateDateColumnDetails.add("RequestTemplate_List","CREATEDTIME");
		autoPopulateDateColumnDetails.add("TaskTemplateDetails","CREATEDTIME");
		
		// Until real sequences are read, the default helpdesk owns the block from 1 to
		// MAX_NO_OF_ROWS_PER_HELPDESK. getAvailableRange never offers 1 as a new start, so this
		// block stays reserved.
		defaultSequenceDetails = new CustomMap<>();
		CustomMap<Long,Long> sequenceDetails = new CustomMap<>();
		sequenceDetails.add(1L,MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK);
		defaultSequenceDetails.add(defaultHelpDesk,sequenceDetails);
		
		// Tables answered by isFlexiPersonalizationInvolvedTable.
		flexiPersonalizationInvolvedTables.add("SortColumnDetails");
		flexiPersonalizationInvolvedTables.add("DisplayColumnDetails");
		flexiPersonalizationInvolvedTables.add("FlexiPersonalization");
		flexiPersonalizationInvolvedTables.add("FlexiViewSQL");
	}
	
	/**
	 * Builds every table list from FK metadata. The order matters: direct tables first, then user
	 * PK tables and nonMDHTables, because loadReferredTables excludes both of those lists while it
	 * walks outwards from each direct table.
	 */
	private void loadMultiPortalTables() throws Exception{
		out.log(Level.INFO,"Loading all servicedesk instance tables");
		// Fresh lists replace any old ones. The referred lists are synchronized because other
		// callers add and remove entries through the *ToCache methods.
		mdhtables = new ArrayList<String>();
		referredMDHTables = Collections.synchronizedList(new ArrayList<>());
		referredNullableMDHTables = Collections.synchronizedList(new ArrayList<>());
		// A table with several FKs to HelpDeskDetails appears once per FK here, which is why
		// duplicates are checked before adding.
		List<ForeignKeyDefinition> tables = MetaDataUtil.getReferringForeignKeyDefinitions("HelpDeskDetails");
		// When nothing refers to HelpDeskDetails, mdhtables stays empty and
		// isMultiPortalTablesLoaded stays false, while referredMDHTables is an empty list rather
		// than null, so callers do not rebuild again.
		if (tables != null && tables.size() > 0) {
			for(ForeignKeyDefinition fkd : tables) {
				if(!mdhtables.contains(fkd.getSlaveTableName()) && !helpdeskCoreTable.contains(fkd.getSlaveTableName())) {
					mdhtables.add(fkd.getSlaveTableName());
				}
			}
			// SDSeqGenState has no FK to HelpDeskDetails but is still treated as a direct table
			// outside asset builds.
			if(!isAssetBuild) {
				mdhtables.add("SDSeqGenState");
			}
			
			// The user PK tables must exist before the referred walk below, since
			// loadReferredTables refuses to add them or to pass through them.
			referredPKUserTables = new ArrayList<>();
			loadUserReferredTables("SDUser");
			referredPKUserTables.add("SDUser");
			
			nonMDHTables= new ArrayList<String>();
			nonMDHTables.add("SDUser");
			
			// Account definitions are kept out of the helpdesk walk only under MSP or SCP
			// licenses, and portal link images only under SCP.
			if (MDHLicense.isMSPOrSCP()) {
				nonMDHTables.add("AccountDefinition");
			}
			
			nonMDHTables.add("ApprovalDetails");
			
			if (MDHLicense.isSCPLicense()) {
				nonMDHTables.add("PortalLinkImages");
			}
			
			nonMDHTables.add("DepartmentAdditionalFields");
			
			// Each direct table seeds a recursive walk over the tables referring to it. A direct
			// table with a nullable HELPDESKID also seeds the nullable list together with its
			// referrers.
			if(mdhtables.size() > 0) {
				for(String  fkTable : mdhtables) {
					loadReferredTables(mdhtables,fkTable);
					if(MetaDataUtil.getTableDefinitionByName(fkTable).getColumnDefinitionByName(HELPDESKID).isNullable()) {
						loadReferredNullableMDHTables(fkTable);
					}
				}
				// The direct tables are appended after the walk, so referredMDHTables always
				// contains every entry of mdhtables.
				for(String table : mdhtables) {
					if(!referredMDHTables.contains(table)){
						referredMDHTables.add(table);
					}
				}
			}
			
			// A user PK table whose composite key also has a column pointing at a helpdesk table
			// is moved into the helpdesk lists, and its referrers are walked in turn.
			// iterator.remove is used because the list is changed while it is being scanned.
			Iterator itr = referredPKUserTables.iterator();
			while (itr.hasNext()) {
				String pkUserTable = (String) itr.next();
				TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(pkUserTable);
				List<String> pkColumns = tableObj.getPrimaryKey().getColumnList();
				if (pkColumns.size() > 1) {
					for (String columnName : pkColumns) {
						if (isReferringMDHTable(tableObj, columnName)) {
							itr.remove();
							getReferredMDHTables().add(pkUserTable);
							loadReferredTables(mdhtables,pkUserTable);
							break;
						}
					}
				}
			}
			
			out.log(Level.INFO,"Loading user servicedesk instance tables");
			// Builds the table-to-column maps used by isReferringUserTable,
			// isColumnReferringUserTable and isColumnReferringCITable.
			loadReferredTables("AaaUser",referredUserTables);
			loadReferredTables("CI",referredCITables);
			
			// On an LB setup this writes the shared marker. Its later absence, after
			// reloadMultiPortalTablesForLB removes it, tells every node to rebuild its lists.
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
			isMultiPortalTablesLoaded = true;
		}
	}

	/**
	 * Returns the stored default helpdesk of a user, using the LRU common cache as a read-through
	 * map. Returns null when the user has none, when UserDefaultHelpDesk is empty or when any step
	 * fails.
	 */
	protected Long getUserDefaultHelpdesk(Long userID) throws Exception {
		try {
			Row rowObj = null;
			Iterator it = null;
			Map<?, ?> cachedObject = CacheUtil.getLRUCommonCacheAsLinkedHashMap(USER_DEFAULT_HELPDESK_CACHE);

			// The first use of the cache bulk-loads up to its configured maximum size of rows, so
			// later lookups mostly avoid the database.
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
				// A user missing from the warm cache is fetched alone and then added, so the cache
				// fills one user at a time past its bulk size.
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

	/**
	 * Drops the cached default only when the cache holds one for this user and it equals
	 * helpdeskID. A default pointing at another helpdesk is left alone.
	 */
	public void removeUserDefaultPortalFromCache(Long userID, Long helpdeskID) throws Exception {
		if ((userID != null) && (helpdeskID != null)) {
			if (isUserHaveAnyDefaultHelpdesk(userID) && helpdeskID.equals(getUserDefaultHelpdesk(userID))) {
				CacheUtil.removeFromLRUCommonCache(USER_DEFAULT_HELPDESK_CACHE, userID);
			}
		}
	}

	/**
	 * Deletes all UserDefaultHelpDesk rows of the user, then clears the cache entry if it pointed
	 * at the thread's current helpdesk. The comparison reads the still-cached value, which is why
	 * the cache is cleared after the delete.
	 */
	public void removeUserDefaultPortal(Long userId) throws Exception {
		if (userId != null) {
			Criteria cri = new Criteria(Column.getColumn("UserDefaultHelpDesk", "USERID"), userId,
					0);
			PersistenceUtil.getPersistence().delete(cri);
			removeUserDefaultPortalFromCache(userId, MDHThreadLocal.getHelpdesk());
		}
	}

	/**
	 * Returns null for a helpdesk that has no entry in the owners map.
	 */
	public CustomList<Long> getHelpdeskOwnerIds(Long helpdeskId) throws Exception {
		return getPortalOwnersDetails().get(helpdeskId);
	}

	/**
	 * Reads the helpdesk from MDHThreadLocal; null when no helpdesk is set or it is unknown.
	 */
	public String getHelpdeskStatus() {
		return getHelpdeskStatus(MDHThreadLocal.getHelpdesk());
	}

	/**
	 * Looks the status up in the status-name map built from HelpDeskDetails and
	 * HelpDeskStatusDefinition, so the value is an INTERNAL_NAME such as Production.
	 */
	public String getHelpdeskStatus(Long helpdeskId) {
		return getHelpdeskStatusNameDetails().get(helpdeskId);
	}
	/**
	 * Double-checked lazy access. The real construction happens in ObjectHolder's static
	 * initializer, which the JVM runs once on first use.
	 */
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
	 * Chooses the implementation: MSP and SCP licenses load MSPMDHSettings or SCPMDHSettings by
	 * name and call their static getInstance. Any failure there falls back to a plain MDHSettings
	 * and logs the cause.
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

	/**
	 * Recursive walk that adds each table referring to fkTable, and then that table's own
	 * referrers, to the referred list. Tables already listed stop the recursion, so cycles end;
	 * nonMDHTables and user PK tables are neither added nor passed through. Example: if X refers
	 * to a direct table and Y refers to X, both X and Y join the list.
	 */
	private void loadReferredTables(List<String> mdhtables, String fkTable) throws Exception{
		List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions(fkTable);
		if(referringTables != null && referringTables.size() > 0) {
			for(ForeignKeyDefinition referTable : referringTables) {
				if(!mdhtables.contains(referTable.getSlaveTableName())) {
					TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(referTable.getSlaveTableName());
					if(!getReferredMDHTables().contains(tableObj.getTableName()) &&  !mdhtables.contains(tableObj.getTableName()) && !nonMDHTables.contains(tableObj.getTableName()) && !nonMDHTables.contains(fkTable) && !referredPKUserTables.contains(tableObj.getTableName()) && !referredPKUserTables.contains(fkTable)) {
						getReferredMDHTables().add(tableObj.getTableName());
						loadReferredTables(mdhtables,tableObj.getTableName());
					}		
				}
			}
		}	
	}	
	
	/**
	 * Returns the live list of direct tables after two freshness checks. On an LB setup a missing
	 * MULTI_PORTAL_TABLES_CACHE entry forces a full rebuild through getReferredMDHTables, and a
	 * stale dynamic-table marker reloads the dynamic tables. Callers that add or remove entries
	 * change the shared list.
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
	
	/**
	 * Returns the live map built by loadMultiPortalTables; it is empty before the first load.
	 */
	protected Map<String,Object> getReferredUserTables(){
		return referredUserTables;
	}
	
	protected Map<String, Object> getReferredCITables() {
		return referredCITables;
	}
	
	/**
	 * Live list; it holds SDUser and its PK-referring tables once loaded.
	 */
	protected List<String> getReferredPKUserTables(){
		return referredPKUserTables;
	}
	
	/**
	 * Public trigger that forces the lazy table classification to run.
	 */
	public void loadReferredMDHTables() throws Exception {
		getReferredMDHTables();
	}
	
	/**
	 * Lazy entry point for table classification. It rebuilds when the list is null or, on an LB
	 * setup, when another node removed the shared marker; after that it refreshes dynamic tables
	 * whenever their cache marker is missing.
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
		
		// The first call, or one after invalidation, runs the full FK analysis and then merges
		// dynamic tables into the new lists.
		if(referredMDHTables == null) {
			loadMultiPortalTables();
			loadDynamicTables();
		}
		
		if(!hasDynamicTableCache()) {
			loadDynamicTables();
		}
		
		return referredMDHTables;
		
	}
	
	/**
	 * Adds a table to the referred list unless it is already there or is listed as non-MDH; the
	 * same guard keeps repeated adds harmless.
	 */
	protected void addReferredMDHTableToCache(String tableName) throws Exception
	{
		if(!getReferredMDHTables().contains(tableName) && !nonMDHTables.contains(tableName)){
			getReferredMDHTables().add(tableName);
		}
	
	}
	
	protected void removeReferredMDHTableFromCache(String tableName) throws Exception
	{
		getReferredMDHTables().remove(tableName);
	}
	
	/**
	 * Returns false for null names and while the list cannot be built.
	 */
	protected boolean isMDHTable(String tableName) throws Exception
	{
		if(tableName!= null && getReferredMDHTables() != null) {
			return getReferredMDHTables().contains(tableName);
		}
		
		return false;
	}
	
	/**
	 * Checks the direct list only. A table reached only through foreign keys is an MDH table but
	 * not a direct one.
	 */
	public boolean isDirectMDHTable(String tableName) throws Exception
	{
		if(tableName  != null && getMDHTables()  != null) {
			return getMDHTables().contains(tableName);
		}
		
		return false;
	}
	
	/**
	 * Same guards as addReferredMDHTableToCache, applied to the direct list.
	 */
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


    protected List<String> getNonMDHTables() {
        return nonMDHTables;
    }

    /**
     * Null never has access. Otherwise the helpdesk must appear among the current user's
     * accessible portals as built by getAccessiblePortals.
     */
    public boolean hasUserAccessToThisPortal(Long helpdeskId) throws Exception {
		return (helpdeskId != null) && getAccessiblePortals().containsKey(helpdeskId);
	}

    /**
     * The user comes from MDHUsers; with no user, only the anonymous rules in the private overload
     * apply.
     */
    public Map<Long, String> getAccessiblePortals() throws Exception {
		return getAccessiblePortals(MDHUsers.getInstance().getUserId());
    }

    /**
     * Switches the thread's helpdesk so that NonLoginAPIUtil checks "solution" support for the
     * target helpdesk, and restores the previous helpdesk in finally. Any error counts as not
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

    /**
     * Plain accessible list: only portals whose status and ownership rules let the user in.
     */
    public Map<Long, String> getAccessiblePortals(Long loggedUserId) throws Exception {
        return getAccessiblePortals(loggedUserId, false, false);
    }

    /**
     * Also returns New, Pre-Production, Retired and License expired portals of which the user is a
     * member but not an owner.
     */
    public Map<Long, String> getAvailablePortals(Long loggedUserId) throws Exception {
        return getAccessiblePortals(loggedUserId, true, false);
    }

    /**
     * Adds custom portals, named from the custom-helpdesk map, to the portals the user can access.
     */
    public Map<Long, String> getAccessiblePortals(Long loggedUserId, boolean canIncludeCustomPortalsToo) throws Exception {
        return getAccessiblePortals(loggedUserId, false, canIncludeCustomPortalsToo);
    }

    /**
     * Builds an ordered map from helpdesk id to display name. The order comes from the user's own
     * reorder list when reordering is allowed, otherwise from REORDERED_INDEX. A portal user sees
     * Production portals always, New and Pre-Production ones only as owner or with the available
     * flag, and Retired or expired ones under the same rule but with restricted names. An
     * anonymous caller gets Production portals that support non-login solutions; any other caller
     * gets custom portals only when asked for them.
     */
    private Map<Long, String> getAccessiblePortals(Long loggedUserId, boolean canIncludeAvailablePortalsToo, boolean canIncludeCustomPortalsToo) throws Exception {
        Map<Long, String> accessiblePortals = new LinkedHashMap<>();
        String statusName = null;
        CustomList<Long> ownerIds = null;
        List<Long> helpdeskDetails = null;
        if(isUserAllowedToReorderPortal()) {
            helpdeskDetails = getAccessiblePortalsForUser(loggedUserId);
        }
        // An empty or missing personal order falls back to the global index order, so every
        // helpdesk is still considered.
        if(helpdeskDetails == null || helpdeskDetails.size() == 0) {
            helpdeskDetails = getHelpdeskIDsByIndex();
        }
        for (Long helpdeskId : helpdeskDetails) {
            statusName = getHelpdeskStatus(helpdeskId);
            ownerIds = getHelpdeskOwnerIds(helpdeskId);
            if (MDHUsers.getInstance().isPortalUser(loggedUserId, helpdeskId)) {
                // Example: a Pre-Production portal owned by user 12 is listed for user 12. For
                // user 13 it appears only through getAvailablePortals.
                if ("Pre-Production".equals(statusName) || "New".equals(statusName)) {
                    if (canIncludeAvailablePortalsToo || (ownerIds != null && ownerIds.contains(loggedUserId))) {
                        accessiblePortals.put(helpdeskId, getHelpdeskName(helpdeskId));
                    }
                } else if ("Production".equals(statusName)) {
                    accessiblePortals.put(helpdeskId, getHelpdeskName(helpdeskId));
                } else if(("Retired".equals(statusName) || "License expired".equals(statusName)) && (canIncludeAvailablePortalsToo || ownerIds.contains(loggedUserId))){
                    // Retired and expired portals are missing from getHelpdeskDetails, so their
                    // names come from the restricted map instead.
                    accessiblePortals.put(helpdeskId, getRestrictedHelpdeskName(helpdeskId));
                }
            } else if(loggedUserId == null && statusName.equals("Production") && isSolutionEnabledForNonLogin(helpdeskId)){
                accessiblePortals.put(helpdeskId, getHelpdeskName(helpdeskId));
            }  else {
                if (canIncludeCustomPortalsToo && isCustomHelpdesk(helpdeskId) && isMDHSetup()) {
                    accessiblePortals.put(helpdeskId, getCustomHelpdeskDetails().get(helpdeskId));
                }
            }
        }
        return accessiblePortals;
    }



    /**
     * Maps the ids of Retired and License expired helpdesks to DISPLAYNAME, cached as
     * RESTRICTED_PORTALS_CACHE. Without a cache repository it queries on every call. A failed
     * query returns an empty or partly filled map that is not stored.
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
                    // Rows are grouped through the status rows. A helpdesk is added only when its
                    // STATUSID matches one of the two status rows that were read.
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

    /**
     * Null for any helpdesk that is neither Retired nor License expired.
     */
    public String getRestrictedHelpdeskName(Long helpdeskId) {
        return getRestrictedHelpdeskDetails().get(helpdeskId);
    }

    public boolean isRetiredOrLicenseExpiredHelpdesk(Long helpdeskID) {
        return getRestrictedHelpdeskDetails().containsKey(helpdeskID);
    }

    /**
     * Returns TRUE when access must be denied. With a user, an existing Pre-Production helpdesk is
     * denied unless the thread runs an org admin operation, the user owns it or user validation is
     * skipped; Retired or expired helpdesks are denied unless it is an org admin operation or the
     * user owns them. Without a user, every status other than Production and Pre-Production is
     * denied, and any error denies too.
     */
    public Boolean isRestrictedAccessHelpdesk(Long helpdeskId, Long userId) {
        try {
            String helpdeskStatus = getHelpdeskStatus(helpdeskId);
            if(helpdeskId != null && userId != null){
                Boolean isOrgAdminOperationEnabled =  (Boolean)MDHThreadLocal.get().get("IS_ORG_ADMIN_OPERATION_ENABLED");
                isOrgAdminOperationEnabled = isOrgAdminOperationEnabled == null ? Boolean.FALSE : isOrgAdminOperationEnabled ;

                if("Pre-Production".equals(helpdeskStatus) && isHelpdeskExist(helpdeskId)) {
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

    /**
     * Uses the status of the thread's current helpdesk.
     */
    public boolean canAllowHelpdeskDBOperations() {
        String helpdeskStatus =  getHelpdeskStatus();
        return canAllowHelpdeskDBOperations(helpdeskStatus);
    }
    /**
     * Allows writes for every status except Retired and License expired. Those two still allow
     * writes while this thread creates or deletes a helpdesk, or runs an org admin operation.
     * Example: a Retired helpdesk with no thread mode and no flag returns false.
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
    /**
     * Forces a rebuild of HELPDESK_CACHE from the database even when a cached copy exists.
     */
    private void reloadHelpdeskDetailsCache() {
        getHelpdeskDetails(true);
    }

    public  CustomMap<Long,String> getHelpdeskDetails() {
        return getHelpdeskDetails(false);
    }

    /**
     * Maps helpdesk id to DISPLAYNAME for helpdesks whose status INTERNAL_NAME is New,
     * Pre-Production or Production, with further criteria on creationHelpdeskId and the Custom
     * type. The map is stored as HELPDESK_CACHE only when the query returns rows, so an empty
     * result is queried again on the next call.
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
                    criteria = criteria.and(Column.getColumn("HelpDeskDetails", "ID"),creationHelpdeskId, 1);
                    criteria = criteria.and(Column.getColumn("HelpDeskTypeDefinition", "INTERNAL_NAME"), "Custom", 1);
                    sql.setCriteria(criteria);
                    DataObject dObject = getAllHelpdeskData(sql);
                    if(dObject.containsTable("HelpDeskDetails") && dObject.containsTable("HelpDeskStatusDefinition")) {
                        Row rowObj = null;
                        Criteria cri = null;
                        Long helpdeskID = null;
                        Long stausID = null;
                        // Outer loop over status rows and inner loop over the helpdesk rows with
                        // that STATUSID, so only helpdesks with one of the selected statuses are
                        // collected.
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
	 * Built on the active-status map, so Retired and License expired helpdesks count as not
	 * existing here. isValidHelpdeskId checks the restricted map separately.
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
     * Custom helpdesks take their name from the custom map because getHelpdeskDetails leaves them
     * out.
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


    /**
     * Serializes helpdesks from the cached details DataObject into {"portal_details": [...]}. Each
     * entry holds id, name, description, license, requester settings, whether it is the caller's
     * default, status, type and owners; a null helpdeskID means all helpdesks. An error is printed
     * and whatever JSON was already built is returned.
     */
    public JSONObject getAllHelpdeskDetails(Long helpdeskID) {
        JSONObject all_helpdesks = new JSONObject();
        try {
            DataObject dObject = getHelpDeskDetailsDOCache();
            org.json.JSONArray helpdesk_list = new org.json.JSONArray();

            if (dObject.containsTable("HelpDeskDetails")) {
                Row rowObj = null;
                Criteria cri = null;
                Long helpdeskId = null;
                Long statusId = null;
                Long typeId = null;
                Long ownedBy = null;
                Boolean isAllUserAsReq = false;
                Iterator it = null;

                if (helpdeskID != null) {
                    it = dObject.getRows("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskID, 0));
                } else {
                    it = dObject.getRows("HelpDeskDetails");
                }
                // Resolved once, outside the loop, so that is_default can be set for every
                // helpdesk by comparing its id with this value.
                Long userFavoritePortal=getUserDefaultHelpdesk();
                while (it.hasNext()) {
                    JSONObject helpdesk = new JSONObject();
                    rowObj = (Row) it.next();
                    helpdeskId = (Long) rowObj.get("ID");
                    statusId = (Long) rowObj.get("STATUSID");
                    typeId = (Long) rowObj.get("TYPEID");

                    helpdesk.put("id", helpdeskId);
                    helpdesk.put("name", rowObj.get("DISPLAYNAME"));
                    helpdesk.put("description", rowObj.get("DESCRIPTION"));
                    rowObj = dObject.getRow("HelpDeskAdditionalInfo",new Criteria(Column.getColumn("HelpDeskAdditionalInfo", "HELPDESKID"), helpdeskId, 0));
                    helpdesk.put("license_details",rowObj.get("LICENSE_COMPONENT_NAME"));
                    rowObj = dObject.getRow("HelpDeskAdditionalInfo",new Criteria(Column.getColumn("HelpDeskAdditionalInfo", "HELPDESKID"), helpdeskId, 0));
                    isAllUserAsReq =(Boolean)rowObj.get("IS_ALLUSER_AS_REQUESTER");
                    helpdesk.put("is_alluser_as_requester",isAllUserAsReq);

                    if (helpdeskId.equals(userFavoritePortal)) {
                        helpdesk.put("is_default", true);
                    } else {
                        helpdesk.put("is_default", false);
                    }

                    // Requester conditions are written only when IS_ALLUSER_AS_REQUESTER is
                    // explicitly false; a null flag leaves the key out.
                    if(isAllUserAsReq != null && isAllUserAsReq!=true){
                        org.json.JSONArray criteria_details = new org.json.JSONArray();

                        Row row =null;
                        Long id=null;
                        Long fieldID=null;
                        String fieldName=null;
                        Long criteriaID=null;
                        Long valueID = null;
                        String value =null;
                        cri = new Criteria(Column.getColumn("DynamicUserCriteria", "HELPDESKID"), helpdeskId, 0);
                        Iterator iter = dObject.getRows("DynamicUserCriteria", cri);
                        while (iter.hasNext()) {
                            row = (Row) iter.next();
                            JSONObject criteriaJSON = new JSONObject();
                            fieldID = (Long) row.get("FIELDID");
                            if (fieldID != null) {
                                cri = new Criteria(Column.getColumn("UserCriteriaFields", "ID"), fieldID, 0);
                                Row fieldRow = dObject.getRow("UserCriteriaFields", cri);
                                if (fieldRow != null) {
                                    fieldName =(String) fieldRow.get("NAME");
                                    criteriaJSON.put("field", fieldName);
                                }
                            }
                            criteriaID = (Long) row.get("CRITERIAID");
                            if (criteriaID != null) {
                                cri = new Criteria(Column.getColumn("UserCriteriaType", "ID"), criteriaID, 0);
                                Row criteriaTypeRow = dObject.getRow("UserCriteriaType", cri);
                                if (criteriaTypeRow != null) {
                                    criteriaJSON.put("condition", (String) criteriaTypeRow.get("NAME"));
                                }
                            }
                            criteriaJSON.put("logical_operator", (String) row.get("OPERATOR"));

                            id= (Long) row.get("ID");
                            if(id != null && fieldName != null){
                                org.json.JSONArray values = new org.json.JSONArray();
                                // Stored value ids are turned into names by field: Site rows into
                                // site names, Department rows into department names. Ids whose
                                // name cannot be resolved are dropped from the values array.
                                if ("Site".equals(fieldName)) {
                                    cri = new Criteria(Column.getColumn("UserCriteriaSiteValues", "CRITERIAID"), id, 0);
                                    Iterator iterat = dObject.getRows("UserCriteriaSiteValues", cri);
                                    while (iterat.hasNext()) {
                                        rowObj = (Row) iterat.next();
                                        valueID = (Long) rowObj.get("VALUEID");
                                        String siteName=ServiceDeskUtil.getInstance().getSiteName(valueID);
                                        if(siteName != null) {
                                            values.put(siteName);
                                        }
                                    }
                                }else if ("Department".equals(fieldName)) {
                                    cri = new Criteria(Column.getColumn("UserCriteriaDepartmentValues", "CRITERIAID"), id, 0);
                                    Iterator iterat = dObject.getRows("UserCriteriaDepartmentValues", cri);
                                    while (iterat.hasNext()) {
                                        rowObj = (Row) iterat.next();
                                        valueID = (Long) rowObj.get("VALUEID");
                                        String departName = ServiceDeskUtil.getInstance().getDepartmentName(valueID);
                                        if(departName != null) {
                                            values.put(departName);
                                        }
                                    }
                                }
                                criteriaJSON.put("values", values);
                            }
                            criteria_details.put(criteriaJSON);
                        }
                        helpdesk.put("requester_conditions", criteria_details);
                    }

                    // Status and type objects are added only when their definition row is present
                    // in the cached DataObject.
                    cri = new Criteria(Column.getColumn("HelpDeskStatusDefinition", "ID"), statusId, 0);
                    rowObj = dObject.getRow("HelpDeskStatusDefinition", cri);
                    if (rowObj != null) {
                        JSONObject statusJSON = new JSONObject();
                        statusJSON.put("id", statusId);
                        statusJSON.put("name", rowObj.get("INTERNAL_NAME"));
                        helpdesk.put("status", statusJSON);
                    }

                    cri = new Criteria(Column.getColumn("HelpDeskTypeDefinition", "ID"), typeId, 0);
                    rowObj = dObject.getRow("HelpDeskTypeDefinition", cri);
                    if (rowObj != null) {
                        JSONObject typeJSON = new JSONObject();
                        typeJSON.put("id", typeId);
                        typeJSON.put("name", rowObj.get("INTERNAL_NAME"));
                        helpdesk.put("type", typeJSON);
                    }

                    // Owner entries carry the user id together with the name looked up through
                    // ServiceDeskUtil.
                    org.json.JSONArray ownedByArray = new org.json.JSONArray();
                    cri = new Criteria(Column.getColumn("HelpDeskOwners", "HELPDESKID"), helpdeskId, 0);
                    Iterator iterator = dObject.getRows("HelpDeskOwners", cri);
                    while (iterator.hasNext()) {
                        rowObj = (Row) iterator.next();
                        ownedBy = (Long) rowObj.get("OWNEDBY");
                        JSONObject ownedByJSON = new JSONObject();
                        ownedByJSON.put("id", ownedBy);
                        ownedByJSON.put("name", ServiceDeskUtil.getInstance().getUserName(ownedBy));
                        ownedByArray.put(ownedByJSON);
                    }
                    helpdesk.put("owners", ownedByArray);

                    helpdesk_list.put(helpdesk);
                }
            }
            all_helpdesks.put("portal_details", helpdesk_list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return all_helpdesks;
    }

    private Long getUserDefaultHelpdesk(HttpServletRequest request) throws Exception {
        return getUserDefaultHelpdesk(request, null);
    }

    /**
     * Picks the helpdesk for a web request: a valid PORTALID cookie wins, except during login or
     * when no valid cookie exists; then a logged-in user's stored or computed default is used,
     * otherwise the default helpdesk. The chosen id may be written back as a cookie, and a New
     * helpdesk is promoted when its owner, as technician, lands on it.
     */
    protected Long getUserDefaultHelpdesk(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Check in request cookie for instance ID
        Long helpdeskId = null;
        try{
            // An absent cookie makes Long.valueOf(null) throw NumberFormatException, which is
            // caught below. Math.abs turns a value such as "-5" into 5.
            helpdeskId = Math.abs(Long.valueOf(getCookieValue(request, "PORTALID")));
        } catch (NumberFormatException npe) {
            out.log(Level.INFO, "Service desk instance ID not found in Cookie");
        }
        if (helpdeskId != null && !isValidHelpdeskId(helpdeskId)) {
            // Deleted portal
            helpdeskId = null;
        }
        Long loggedUserId = MDHThreadLocal.getUserId();
        // The login marker moves from the session to the request, so it applies to exactly one
        // request.
        Boolean isUserLoggingIn = Boolean.valueOf((String) request.getSession().getAttribute("isUserLoggingIn"));
        if (isUserLoggingIn) {
            request.getSession().removeAttribute("isUserLoggingIn");
            request.setAttribute("isUserLoggingIn", isUserLoggingIn.toString());
        }
        // get user favorite helpdesk from DB
        if(helpdeskId == null || isUserLoggingIn) { // fetch default helpdesk from user DB during login or when no valid cookie value exists.
            if(loggedUserId != null) {
            	helpdeskId = getUserDefaultHelpdesk(loggedUserId, request);
                // The cookie is set on path "/" with max age -1, which the Servlet API treats as a
                // browser-session cookie. Native mobile requests do not get it.
                if(response != null && !MDHThreadLocal.isRequestFromSDPMobileNative()) {
                  Cookie cookie = new Cookie("PORTALID", helpdeskId.toString());
                  cookie.setPath("/");
                  cookie.setMaxAge(-1);
                  response.addCookie(cookie);
                }
            } else {
                helpdeskId = defaultHelpDesk;
            }
        }
        // A New helpdesk becomes Pre-Production the first time an owner who is also a technician
        // there resolves to it.
        if(helpdeskId != null && "New".equals(getHelpdeskStatus(helpdeskId)) && isPortalOwnerForHelpdesk(helpdeskId,loggedUserId) && MDHUsers.getInstance().isPortalTechnician(loggedUserId,helpdeskId)) {
        updateHelpdeskStatus(helpdeskId, "Pre-Production");
        }
        return helpdeskId;
    }

    public Long getNonLoginPortalId(HttpServletRequest request) throws Exception {
        return getNonLoginPortalId(request, false, null);
    }

    protected Long getNonLoginPortalId(HttpServletRequest request, HttpServletResponse response) throws Exception {
        return getNonLoginPortalId(request, false, response);
    }

    /**
     * Resolves the helpdesk for a non-login request. A PORTALID request parameter is read first
     * (skipped when checkHeaderOnly is set), then a PORTALID header, and a valid id is returned.
     * Unparseable or invalid ids fall through to the defaults.
     */
    protected Long getNonLoginPortalId(HttpServletRequest request, boolean checkHeaderOnly, HttpServletResponse response) throws Exception {
        try {
            Long portalId = null;
            if (!checkHeaderOnly && request.getParameter("PORTALID") != null) {
                portalId = Long.valueOf(request.getParameter("PORTALID"));
            } else if (request.getHeader("PORTALID") != null) {
                portalId = Long.valueOf(request.getHeader("PORTALID"));
            }
            if (isValidHelpdeskId(portalId)) {
                return portalId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A thread user without LoggedUserId in the session gets the default helpdesk;
        // isPureRestAPICall tests the same pair of conditions. Otherwise the cookie and
        // user-default path decides.
        if (MDHThreadLocal.getUserId() != null && request.getSession().getAttribute("LoggedUserId") == null) {
            return getDefaultHelpdeskId();
        } else {
            return response == null ? getUserDefaultHelpdesk(request) : getUserDefaultHelpdesk(request, response);
        }
    }

    /**
     * Positive ids are looked up in both the active map and the restricted map. For example 0 or
     * -1 passes only while MDHThreadLocal reports an org admin operation, and any lookup error
     * yields false.
     */
    public boolean isValidHelpdeskId(Long portalId) {
        try {
            // positive ids must exist (or be retired/expired); non-positive ids are valid only for org admin operations
            if(portalId == null || (!((portalId > 0) ? (isHelpdeskExist(portalId) || isRetiredOrLicenseExpiredHelpdesk(portalId)) : MDHThreadLocal.isOrgAdminOperationEnabled()))) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Finds the start of the allocated block that contains a value, searching the blocks of every
     * helpdesk and then the one being created. Example: with a block 1001→2000, a value of 1500
     * returns 1001. A value inside no block throws.
     */
    private Long getStartSeqenceValueForRange(Long range) throws Exception {
        CustomMap<Long, CustomMap<Long, Long>> allocatedSequenceDetails = getAllocatedSequenceDetails(false);
        CustomMap<Long, Long> sequenceDetails = null;
        Long start = null, end = null;
        for (Long helpdeskID : allocatedSequenceDetails.keySet()) {
            sequenceDetails = allocatedSequenceDetails.get(helpdeskID);
            for (Long sequence : sequenceDetails.keySet()) {
                start = sequence;
                end = sequenceDetails.get(sequence);
                if (start <= range && end >= range) {
                    return start;
                }
            }
        }
        // A helpdesk in creation may be missing from the sequence cache, so its block is read
        // directly from ESMSequenceConfig.
        if (isHelpDeskCreationInProcess()) {
            Row row = getStartSequenceFirstRowFromDB(creationHelpdeskId);
            start = ((Long) row.get("START_SEQUENCE"));
            end = ((Long) row.get("END_SEQUENCE"));
            if (start <= range && end >= range) {
                return start;
            }
        }
        throw new Exception("ERROR : Given range doesn't matched in any start sequence.");
    }

    /**
     * Returns the highest start sequence allocated to the helpdesk. Example: blocks {1001→2000,
     * 5001→6000} give 5001. A helpdesk in creation that is not cached yet is read from the
     * database, and anything else throws.
     */
    public Long getStartSeqenceValue(Long helpdeskID) throws Exception {
        CustomMap<Long, CustomMap<Long, Long>> allocatedSequenceDetails = getAllocatedSequenceDetails(false);
        Map<Long, Long> sequenceDetails = null;
        List<Long> sequences = null;
        if (helpdeskID != null) {
            if (allocatedSequenceDetails.containsKey(helpdeskID)) {
                sequenceDetails = allocatedSequenceDetails.get(helpdeskID);
                sequences = new ArrayList<>(sequenceDetails.keySet());
                Collections.sort(sequences);
                return sequences.get(sequences.size() - 1); // always return latest (high) value
            } else if (isHelpDeskCreationInProcess() && helpdeskID.equals(creationHelpdeskId)) {
                return ((Long) getStartSequenceFirstRowFromDB(helpdeskID).get("START_SEQUENCE"));
            }
        }
        throw new Exception("Start sequence doesn't exists. Invalid Helpdesk ID provided. ####### HELPDESKID : " + helpdeskID + "; allocatedSequenceDetails : " + allocatedSequenceDetails);
    }

    /**
     * True only when currentBatchEnd passes the end of this helpdesk's block that contains
     * currentBatchStart. Non-positive starts, blocks owned by another helpdesk and any error
     * return false. Example: block 1001→2000 and batch 1990→2010 gives true.
     */
    protected boolean isAllocatedRangeReached(Long helpdeskID, Long currentBatchStart, Long currentBatchEnd) {
        try {
            if (currentBatchStart <= 0) {
                return false;
            }
            Long startSequence = getStartSeqenceValueForRange(currentBatchStart);
            Map<Long, Long> allowedRange = getAllowedRange(helpdeskID);
            if (!allowedRange.containsKey(startSequence)) {
                return false;
            }
            Long endSequence = allowedRange.get(startSequence);
            if (currentBatchEnd <= endSequence) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the helpdesk being created in this thread rather than the thread's current helpdesk, so
     * rows inserted during creation get the new helpdesk's ranges.
     */
    public Map<Long, Long> getAllowedRange() throws Exception {
        Long helpdeskID = MDHThreadLocal.getHelpdesk();
        if (isHelpDeskCreationInProcess()) {
            helpdeskID = getNewHelpDeskId();
        }
        return getAllowedRange(helpdeskID);
    }

    /**
     * Returns the start→end map of a helpdesk. A cached helpdesk returns its map from the sequence
     * cache; a helpdesk in creation gets a one-entry map from its database row; anything else gets
     * an empty map, which makes getRangeCriteria return null and isInAllowedRange return false.
     */
    public Map<Long, Long> getAllowedRange(Long helpdeskID) throws Exception {
        CustomMap<Long, CustomMap<Long, Long>> allocatedSequenceDetails = getAllocatedSequenceDetails(false);
        Map<Long, Long> allowedRanges = new HashMap<>();
        if (helpdeskID != null) {
            if (allocatedSequenceDetails.containsKey(helpdeskID)) {
                return allocatedSequenceDetails.get(helpdeskID);
            } else if (isHelpDeskCreationInProcess() && helpdeskID.equals(creationHelpdeskId)) {
                Row row = getStartSequenceFirstRowFromDB(helpdeskID);
                allowedRanges.put(((Long) row.get("START_SEQUENCE")), ((Long) row.get("END_SEQUENCE")));
            }
        }
        return allowedRanges;
    }

    /**
     * Maps a sequence value back to the cached helpdesk that owns its block. Returns null when no
     * block matches or on error, including values in a creating helpdesk's block that is not
     * cached yet.
     */
    public Long getHelpdeskId(Long range) {
        try {
            Long startSequence = getStartSeqenceValueForRange(range);
            CustomMap<Long, CustomMap<Long, Long>> allocatedSequenceDetails = getAllocatedSequenceDetails(false);
            for (Long helpdeskID : allocatedSequenceDetails.keySet()) {
                if (allocatedSequenceDetails.get(helpdeskID).containsKey(startSequence)) {
                    return helpdeskID;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the next start sequence allowed for the helpdesk after the block holding currentBatchStart,
     * allocating a new block when none is left.
     *
     * @param helpdeskID
     * @param currentBatchStart
     * @param name
     * @return
     */
    protected Long getNewStartSequence(Long helpdeskID, Long currentBatchStart, String name) throws Exception {
        Long startSeqValue = null;
        // With no current batch or no name there is nothing to continue from, so a fresh block is
        // allocated.
        if (currentBatchStart == null || name == null) {
            startSeqValue = addNewStartSequence(helpdeskID);
        } else {
            Long startSequence = getStartSeqenceValueForRange(currentBatchStart);
            Map<Long, Long> allowedRange = getAllowedRange(helpdeskID);
            List<Long> sequences = null;
            if (allowedRange.containsKey(startSequence)) {
                sequences = new ArrayList<>(allowedRange.keySet());
                Collections.sort(sequences);
                // Example: allowed {1001→2000, 5001→6000} and a batch in 1001's block move on to
                // 5001. A batch already in 5001's block, the highest one, triggers a new
                // allocation instead.
                int index = sequences.indexOf(startSequence);
                if (index > -1 && index < (sequences.size() - 1)) {
                    ++index;
                    startSeqValue = sequences.get(index);
                } else {
                    startSeqValue = addNewStartSequence(helpdeskID);
                }
            } else {
                // A block that is not in this helpdesk's allowed map, such as one owned by another
                // helpdesk, has its own start returned unchanged.
                startSeqValue = startSequence;
            }
        }
        return startSeqValue;
    }

    /**
     * Reserves the next free block of MAX_NO_OF_ROWS_PER_HELPDESK values for a helpdesk and
     * returns its start. It either widens the helpdesk's highest row or inserts a new
     * ESMSequenceConfig row.
     */
    private Long addNewStartSequence(Long helpdeskID) throws Exception {
        Long startSeqValue = getAvailableRange();
        // With block size M and a start of 3M+1, the end is 4M, so the block holds exactly M
        // values.
        Long endSeqValue = startSeqValue + (MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK - 1);
        Long currentStartSeqValue = null;
        Long currentEndSeqValue = null;

        // A helpdesk in creation has no existing block to merge with, so its first block is always
        // inserted as a new row.
        if (!isHelpDeskCreationInProcess()) { // fetching current start sequence only for existing helpdesk.
            currentStartSeqValue = getStartSeqenceValue(helpdeskID);
            currentEndSeqValue = getAllowedRange(helpdeskID).get(currentStartSeqValue);
        }

        // a block adjacent to the current one is merged into it by extending its end sequence
        if (currentStartSeqValue != null && currentEndSeqValue != null && (startSeqValue - 1) == currentEndSeqValue) {
            // Example: the current block is 1001→2000 and the new start is 2001, so the row's
            // END_SEQUENCE grows to 2000+M and no new row is added. getStartSeqenceValue still
            // returns 1001 for that helpdesk.
            UpdateQuery uQuery = new UpdateQueryImpl("ESMSequenceConfig");
            Criteria cri = new Criteria(Column.getColumn("ESMSequenceConfig", "START_SEQUENCE"), currentStartSeqValue, 0);
            cri = cri.and(Column.getColumn("ESMSequenceConfig", "HELPDESKID"), helpdeskID, 0);
            uQuery.setCriteria(cri);
            uQuery.setUpdateColumn("END_SEQUENCE", endSeqValue);
            PersistenceUtil.getPersistence().update(uQuery);
        } else {
            DataObject sequenceDO = PersistenceUtil.getPersistence().constructDataObject();
            Row sequenceRow = new Row("ESMSequenceConfig");
            sequenceRow.set("START_SEQUENCE", startSeqValue);
            sequenceRow.set("END_SEQUENCE", endSeqValue);
            sequenceRow.set("HELPDESKID", helpdeskID);
            sequenceDO.addRow(sequenceRow);
            PersistenceUtil.getPersistence().add(sequenceDO);
        }
        // During a migration, clearing the loaded flag and the fallback map makes the next
        // getAllocatedSequenceDetails read the new block from the database.
        if (isMigrationOperationInvoked()) {
            isESMSequencesLoadedForMigration = false;
            defaultSequenceDetails = new CustomMap<>();
            CustomMap<Long, Long> sequenceDetails = new CustomMap<>();
            sequenceDetails.add(1L, MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK);
            defaultSequenceDetails.add(defaultHelpDesk, sequenceDetails);
        }
        return startSeqValue;
    }

    /**
     * The helpdesk modes are keyed by Thread.getName(). They apply only to threads with that name,
     * and the same thread has to remove them once the operation ends.
     */
    protected void enableHelpDeskCreationMode(Long helpdeskId) {
        helpdeskCreationDetails.put(Thread.currentThread().getName(), helpdeskId);
    }

    protected void removeHelpDeskCreationMode() {
        helpdeskCreationDetails.remove(Thread.currentThread().getName());
    }

    protected void enableHelpDeskDeletionMode(Long helpdeskId) {
        helpdeskDeletionDetails.put(Thread.currentThread().getName(), helpdeskId);
    }

    protected void removeHelpDeskDeletionMode() {
        helpdeskDeletionDetails.remove(Thread.currentThread().getName());
    }

    public boolean isHelpDeskDeletionInProcess() {
        // The size check only short-cuts the lookup; the result depends on an entry for the
        // current thread name.
        return ((helpdeskDeletionDetails.size() > 0) && (helpdeskDeletionDetails.get(Thread.currentThread().getName()) != null));
    }

    protected void enableHelpDeskUpdateMode(Long helpdeskId) {
        helpdeskUpdateDetails.put(Thread.currentThread().getName(), helpdeskId);
    }

    protected void removeHelpDeskUpdateMode() {
        helpdeskUpdateDetails.remove(Thread.currentThread().getName());
    }

    public boolean isHelpDeskUpdateInProcess() {
        return ((helpdeskUpdateDetails.size() > 0) && (helpdeskUpdateDetails.get(Thread.currentThread().getName()) != null));
    }

    /**
     * Null outside creation mode for the calling thread.
     */
    public Long getNewHelpDeskId() {
        return helpdeskCreationDetails.get(Thread.currentThread().getName());
    }

    public boolean isHelpDeskCreationInProcess() {
        return (helpdeskCreationDetails.size() > 0) && (helpdeskCreationDetails.get(Thread.currentThread().getName()) != null);
    }



    /**
     * True while this thread is in any of the creation, update or deletion modes.
     * authorizePortalAccess uses it to skip portal checks during those operations.
     */
    public  Boolean isHelpdeskOperationInProcess(){

        return helpdeskCreationDetails.size() > 0 && helpdeskCreationDetails.get(Thread.currentThread().getName()) != null  ||
                helpdeskUpdateDetails.size() > 0 && helpdeskUpdateDetails.get(Thread.currentThread().getName()) != null ||
                helpdeskDeletionDetails.size() > 0 && helpdeskDeletionDetails.get(Thread.currentThread().getName()) != null ;
    }
    protected List<String> getCommonMDHTables() {
        return commonMDHTables;
    }
    /**
     * Works out a user's landing helpdesk. The order is: stored default; if the user can reach no
     * portal, null without a request, otherwise end the SSO session and return the default
     * helpdesk; the organization default when reachable; otherwise the first accessible portal or
     * the default helpdesk depending on license and status. Example: no stored default,
     * organization default 7 not reachable and an MSP license give the first id of
     * getAccessiblePortals.
     */
    public Long getUserDefaultHelpdesk(Long userId,HttpServletRequest request) throws Exception
    {
        Long tempId = getUserDefaultHelpdesk(userId);
        if(tempId != null)
        {
            return tempId;
        }
        Set<Long> accessibelPortals = getAccessiblePortals(userId).keySet();
        if(accessibelPortals.size() == 0)
        {
            if(request==null){
                return null;
            }
            // The SSO cookie name comes from a system property; without it, or without the cookie,
            // no session is invalidated.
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

            if(!isPortalOwnerForHelpdesk(orgDefaultPortalID,userId) && isRetiredOrLicenseExpiredHelpdesk(orgDefaultPortalID) )
            {
                // A Retired or expired organization default that the user does not own is skipped
                // in favour of the first portal in access order.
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

        return defaultHelpDesk;
    }
    public boolean isDefaultHelpdesk(Long helpdeskId)
    {
        // Null means the thread's current helpdesk.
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
    /**
     * Validates the helpdesk and the user's access, then switches the thread to that helpdesk and
     * user. If the helpdesk is New and the user owns it, it is promoted to Pre-Production and an
     * admin audit entry is written as the system user. Returns true whenever the checks pass, even
     * if nothing changed.
     */
    public boolean updateUserDefaultHelpdesk(HttpServletRequest request,Long userId, Long helpdeskId) throws Exception
    {
        if(userId != null && isValidHelpdeskId(helpdeskId) && hasUserAccessToThisPortal(helpdeskId))
        {
            try
            {
                MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
                MDHThreadLocal.setUserId(userId);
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
                return true;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Sets a helpdesk's status by INTERNAL_NAME and throws for unknown names. Retired and License
     * expired also replace the license component with "NO_LICENSE_ALLOCATED_<id>". The cache and
     * session cleanup runs in finally, and a system log entry records the change even when the
     * update printed an error.
     */
    public void updateHelpdeskStatus(Long helpdeskId, String statusName) throws Exception
    {
        String oldStatus = getHelpdeskStatus(helpdeskId);
        Long statusId = getPortalStatusId(statusName);
        if(statusId != null)
        {
            Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
            try
            {
                // The update runs with the target helpdesk loaded into the thread; the finally
                // block restores the previous one, or clears it when there was none.
                MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
                UpdateQuery uQuery = new UpdateQueryImpl("HelpDeskDetails");
                uQuery.setCriteria(new Criteria(Column.getColumn("HelpDeskDetails" , "ID"), helpdeskId, 0));
                uQuery.setUpdateColumn("STATUSID", statusId);
                PersistenceUtil.getPersistence().update(uQuery);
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
                // Leaving License expired for Production clears the owners' role caches. Entering
                // License expired also ends the sessions of users who are not owners but have this
                // helpdesk as default.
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
            // Example message: "Portal A instance 'Status' changed from 'New' to
            // 'Pre-Production'".
            String message = getHelpdeskName(helpdeskId)+" instance 'Status' changed from '"+oldStatus+"' to '"+statusName+"'";
            populateCommonMessageInSystemLog("ESM", "servicedesk instance", message, "service desk instance status has changed", "Update",MDHThreadLocal.getUserId());
        }
        else
        {
            throw new Exception("Status doesn't exists --> : "+statusName);
        }
    }

    /**
     * Public entry: throws when the caller may not reach the thread's helpdesk, then rewrites the
     * query in place.
     */
    public void updateHelpdeskCriteria(SelectQuery query) throws Exception
    {
        authorizePortalAccess();
        updateHelpdeskCriteria(query,false);
    }
    // Restricts the query (and its joins and derived tables) to the current helpdesk and filters AI agent users.
    protected void updateHelpdeskCriteria(SelectQuery query, boolean isCalledViaInterceptor) throws Exception
    {
        out.log(Level.FINE, "SQL Query START : {0}",RelationalAPI.getInstance().getSelectSQL(query));
        if(MDHThreadLocal.getCanSkipEsmCheck()==null || Boolean.FALSE.equals(MDHThreadLocal.getCanSkipEsmCheck())){
            // Helpdesk filtering applies when a helpdesk is set outside asset builds and the setup
            // is multi-helpdesk or a creation or deletion is running. Because of operator
            // precedence, isOnlyCommonDataToBeFetched alone is also enough.
            if(MDHThreadLocal.getHelpdesk() != null &&  !isAssetBuild && (isMDHSetup() || (!isMDHSetup() && isHelpDeskCreationInProcess()) || isHelpDeskDeletionInProcess())|| MDHThreadLocal.isOnlyCommonDataToBeFetched())
            {
                List<Table> tableList = query.getTableList();
                Criteria mdhCriteria = null;
                // The first table in the table list is the FROM table, and its alias is what the
                // added criteria refer to.
                String baseTableName = tableList.get(0).getTableName();
                String baseTableAlias = tableList.get(0).getTableAlias();
                if(getReferredMDHTables().contains(baseTableName)) {
                    mdhCriteria = updateHelpdeskCriteria(MetaDataUtil.getTableDefinitionByName(baseTableName), baseTableAlias, true);
                }
                else if(referredPKUserTables.contains(baseTableName)) {
                    // A user PK base table is filtered by membership of the helpdesk's portal
                    // users instead of by HELPDESKID.
                    mdhCriteria = getUserCriteria(query,baseTableName,baseTableAlias);
                }
                List<Join> joins = query.getJoins();
                int size = joins.size();

                if(size > 0)
                {
                    Join join = null;
                    Criteria portalUserCriteria=null;
                    for(int i = 0; i <= size-1; i++)
                    {
                        join = joins.get(i);
                        if(join.getReferencedTable() instanceof DerivedTable)
                        {
                            // Derived-table subqueries go through the public overload, so they are
                            // authorized and rewritten on their own.
                            updateHelpdeskCriteria((SelectQuery)((DerivedTable)join.getReferencedTable()).getSubQuery());
                        }
                        else
                        {
                            Criteria additionalCriteria = null;
                            boolean isBaseTableMDH = getReferredMDHTables().contains(join.getBaseTableName());
                            boolean isReferencedTableMDH = getReferredMDHTables().contains(join.getReferencedTableName());
                            boolean isUserBaseTable = referredPKUserTables.contains(join.getBaseTableName());
                            // A non-MDH base joined to an MDH table gets criteria on the joined
                            // side. CI joined from a user table is left out.
                            if(!isBaseTableMDH)
                            {
                                if(isReferencedTableMDH)
                                {
                                    if ("CI".equals(join.getReferencedTableName()) && isUserBaseTable) {
                                        continue;
                                    }
                                    additionalCriteria = updateHelpdeskCriteria(MetaDataUtil.getTableDefinitionByName(join.getReferencedTableName()), join.getReferencedTableAlias(), false);
                                    // Criteria on joined PortalUsers or PortalTechnicians are
                                    // OR-ed together and moved into the WHERE clause instead of
                                    // the join condition.
                                    if("PortalUsers".equals(join.getReferencedTableName()) || "PortalTechnicians".equals(join.getReferencedTableName())){
                                        portalUserCriteria=portalUserCriteria==null ? additionalCriteria : portalUserCriteria.or(additionalCriteria);
                                        additionalCriteria=null;
                                    }
                                }
                                else if(!isUserBaseTable && referredPKUserTables.contains(join.getReferencedTableName()))
                                {
                                    // A non-user base joined to a user PK table gets portal-user
                                    // criteria, unless the base join column already refers to a
                                    // user table.
                                    additionalCriteria = getUserCriteria(query,join);
                                }
                            }
                            else if(isReferencedTableMDH)
                            {
                                // Joins between two MDH tables get criteria only when the join
                                // does not follow an FK between them, or when a direct table
                                // involved has a nullable HELPDESKID.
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
                                        // A one-element array acts as an out-flag. A join whose
                                        // criteria hold no column-to-column comparison counts as
                                        // having no relationship.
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
                                if(join.getBaseTableColumns() != null && join.getBaseTableColumn(0) != null)
                                {
                                    // With column-based joins, the equality of the first column
                                    // pair is rebuilt explicitly and AND-ed with the existing join
                                    // criteria and the new ones; only that first pair is carried
                                    // over.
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
                    // The helpdesk criteria are placed before the caller's WHERE criteria and
                    // AND-ed with them.
                    existingCriteria = existingCriteria == null ? mdhCriteria :  mdhCriteria.and(existingCriteria);
                    query.setCriteria(existingCriteria);
                }
                if(baseTableName.equals("IDSFwEndpointAccessRule") && !MDHThreadLocal.isRequestFromSDPMobileNative()){
                    Criteria existingCriteria = query.getCriteria();
                    long portalID = MDHThreadLocal.getHelpdesk();
                    // Example: helpdesk 5 reads only the rule with DISPLAY_NAME "OPERATION_TFA_5",
                    // and a negative helpdesk id reads "OPERATION_TFA". Native mobile requests
                    // skip this filter.
                    String portalAccessRUleName = portalID < 0 ?  "OPERATION_TFA" : "OPERATION_TFA_"+MDHThreadLocal.getHelpdesk();
                    Criteria newCriteria = new Criteria(new Column("IDSFwEndpointAccessRule","DISPLAY_NAME"),portalAccessRUleName,0);

                    existingCriteria = existingCriteria == null ? newCriteria : newCriteria.and(existingCriteria);
                    query.setCriteria(existingCriteria);
                }
            }
        }
        // Runs even when the ESM check is skipped. Each user-relation column of a user-entity base
        // table gets a subquery criteria: without AI agents enabled it uses the SDUser AIAgent
        // type, otherwise the disabled ZiaAgentDefinition rows of the helpdesk.
        if (!isAssetBuild && !MDHThreadLocal.isAllAIAgentsEnabled() && getUserEntityTableList()!=null) {
            List<Table> tableList = query.getTableList();
            String baseTableName = tableList.get(0).getTableName();
            String baseTableAlias = tableList.get(0).getTableAlias();
            if (getUserEntityTableList().contains(baseTableName)) {
                Criteria aiUserAgentCriteria = null;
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
        // The FINE logs before and after show the SQL that each rewrite produced.
        out.log(Level.FINE, "SQL Query END ( {0} ) : {1}",new Object[]{MDHThreadLocal.getHelpdesk(),RelationalAPI.getInstance().getSelectSQL(query)});
    }

    /**
     * Built once, after Entity is initialized, from the tables of the orguser, user and technician
     * entities plus two attachment and field tables. Before that it returns null and the AI-agent
     * phase is skipped.
     */
    public Set<String> getUserEntityTableList() throws DataAccessException {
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
    /**
     * Compares the given column with a subquery of SDUser ids filtered on the AIAgent user type
     * id, built through ServiceDeskUtil.
     */
    protected Criteria getNonAIAgentUserCriteria(String tableName, String criteriaColumnName) throws Exception {
        SelectQuery subquery= new SelectQueryImpl(Table.getTable("SDUser"));
        subquery.addSelectColumn(Column.getColumn("SDUser","USERID"));
        Criteria tmpCri = new Criteria(Column.getColumn("SDUser","TYPEID"), ServiceDeskUtil.getInstance().getSDUserTypeID("AIAgent"), 1);
        subquery.setCriteria(tmpCri);
        Column dc = new DerivedColumn("TYPEID",subquery);
        Criteria aiAgentcriteria =  new Criteria(new Column(tableName, criteriaColumnName), dc, 8);
        return aiAgentcriteria;
    }
    /**
     * Compares the column with the USERIDs of ZiaAgentDefinition rows that are disabled in the
     * thread's helpdesk.
     */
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
     * Prefers the columns pointing at SDUser and falls back to those pointing at AaaUser. A table
     * with neither gets an empty list, so no AI-agent criteria are added for it.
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
     * getRelationshipColumns with allFKColumns set stores a List for the child table. A table with
     * no foreign key to userTable gives an empty result.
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

	
	/**
	 * Recursively checks a join's criteria tree. Each leaf comparing two columns must follow an FK
	 * between the join's tables, while leaves comparing with plain values are ignored. Example:
	 * "a.ID = b.AID AND b.X = 5" checks only the first leaf and sets the flag to true.
	 */
	public boolean isJoinCriteriaFormedByRelationshipColumn(Criteria criteria, Join join, boolean[] isAnyJoinRightCriteriaByColumn) throws Exception{
		if (criteria==null) {
			return true;
		}
		Criteria leftCriteria = criteria.getLeftCriteria();
		Criteria rightCriteria = criteria.getRightCriteria();
		Column leftColumn = null;
		Column rightColumn = null;
		if (leftCriteria == null && rightCriteria == null && criteria.getValue() instanceof Column) {
			isAnyJoinRightCriteriaByColumn[0] = Boolean.TRUE; //To identify joins defined in select query
			leftColumn = criteria.getColumn();
			rightColumn = (Column) criteria.getValue();
			// Which side belongs to the base table is decided by alias, so the columns are checked
			// in parent-then-child order whichever way the condition was written.
			String baseTableColumn = (join.getBaseTableAlias().equals(leftColumn.getTableAlias())) ? leftColumn.getColumnName() : rightColumn.getColumnName();
			String referencedTableColumn = (join.getReferencedTableAlias().equals(leftColumn.getTableAlias())) ? leftColumn.getColumnName() : rightColumn.getColumnName();
			if(!hasRelationshipBetweenTables(join.getBaseTableName(), join.getReferencedTableName(), baseTableColumn, referencedTableColumn)) {
				return false;
			}
		}
		return isJoinCriteriaFormedByRelationshipColumn(leftCriteria, join, isAnyJoinRightCriteriaByColumn) && isJoinCriteriaFormedByRelationshipColumn(rightCriteria, join, isAnyJoinRightCriteriaByColumn);
	}
	
	/**
	 * Returns no user criteria when any base-side join column already refers to a user table,
	 * because the join itself then ties the rows to a user.
	 */
	private Criteria getUserCriteria(SelectQuery query, Join join) throws Exception {
		List<String> baseTableColumns = (join.getBaseTableColumns() == null) ? fetchBaseTableColumnInJoinCriteria(join.getCriteria(), join, new ArrayList<>()) : Arrays.asList(join.getBaseTableColumns()[0]);
		for (String baseColumn : baseTableColumns) {
			if(isReferringUserTable(MetaDataUtil.getTableDefinitionByName(join.getBaseTableName()), baseColumn) ) {
				return null;
			}
		}
		return getUserCriteria(query, join.getReferencedTableName(), join.getReferencedTableAlias());
	}
	
	/**
	 * Collects the distinct base-side columns of the column-to-column leaves into the given list
	 * and returns that same list.
	 */
	public List<String> fetchBaseTableColumnInJoinCriteria(Criteria criteria, Join join, List<String> basetablecolumns) throws Exception {
		if (criteria==null) {
			return basetablecolumns;
		}
		if (criteria.getLeftCriteria() == null && criteria.getRightCriteria() == null && criteria.getValue() instanceof Column) {
			String baseTableColumn = (join.getBaseTableAlias().equals(criteria.getColumn().getTableAlias())) ? criteria.getColumn().getColumnName() : ((Column)criteria.getValue()).getColumnName();
			if(!basetablecolumns.contains(baseTableColumn)) {
				basetablecolumns.add(baseTableColumn);
			}
		}
		fetchBaseTableColumnInJoinCriteria(criteria.getLeftCriteria(), join, basetablecolumns);
		fetchBaseTableColumnInJoinCriteria(criteria.getRightCriteria(), join, basetablecolumns);
		return basetablecolumns; 
	}
	
	//User Criteria
	private Criteria getUserCriteria(SelectQuery query, String tableName, String tableAlias) throws Exception {
		if (MDHThreadLocal.getHelpdesk() == null || MDHThreadLocal.isOrgAdminOperationEnabled()) {
			return null; //No user criteria outside a helpdesk query or for an organization admin operation.
		}
		Criteria userCriteria = null;
		// The first PK column is only a starting value; an FK to SDUser, or else to AaaUser,
		// decides the column that is filtered.
		TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(tableName);
		String criteriaColumnName = (String)tableObj.getPrimaryKey().getColumnList().get(0);
		Map<String, String> relationshipColumns = getRelationshipColumns("SDUser", tableName, false);
		if(relationshipColumns.size() > 0) {
			criteriaColumnName = relationshipColumns.get(tableName);
		}
		else {
			criteriaColumnName = (String) getRelationshipColumns("AaaUser", tableName, false).get(tableName);
		}
		
		SelectQuery portalReqSubQuery = new SelectQueryImpl(Table.getTable("PortalUsers"));
		portalReqSubQuery.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
		if(!MDHThreadLocal.isOrgAdminOperationEnabled() || !isOrganizationAdmin()) {
			// The PortalUsers subquery is itself rewritten, which restricts it to the thread's
			// helpdesk and authorizes again.
			updateHelpdeskCriteria(portalReqSubQuery);
		}
		Column portalReqDerviedCol = new DerivedColumn("USERID",portalReqSubQuery);

		// When the query already joins PortalUsers or PortalTechnicians, those joins get their own
		// criteria, so null is returned here. Otherwise rows match a portal user, the system user
		// or a null key.
		if(!isTableAlreadyJoined(query, "PortalUsers") && !isTableAlreadyJoined(query, "PortalTechnicians")) {
			userCriteria = new Criteria(Column.getColumn(tableAlias, criteriaColumnName), portalReqDerviedCol, 8);
			userCriteria = userCriteria.or(new Criteria(Column.getColumn(tableAlias, criteriaColumnName), MDHUsers.getInstance().getSystemUser(), 0));
			userCriteria = userCriteria.or(new Criteria(Column.getColumn(tableAlias, (String)tableObj.getPrimaryKey().getColumnList().get(0)), null, 0));
		}
		return userCriteria;
	}
	
	/**
	 * Criteria limiting a table's user column to ACTIVE portal users of the current helpdesk.
	 * AaaUser keys on USER_ID, and every other table on USERID.
	 */
	public Criteria getUserCriteria(String tableName) throws Exception {
		Criteria userCriteria = null;
		SelectQuery portalReqSubQuery = new SelectQueryImpl(Table.getTable("PortalUsers"));
		portalReqSubQuery.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));		
		portalReqSubQuery.setCriteria(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
		if(!MDHThreadLocal.isOrgAdminOperationEnabled() || !isOrganizationAdmin()) {
			updateHelpdeskCriteria(portalReqSubQuery);
		}
		Column portalReqDerviedCol = new DerivedColumn("USERID",portalReqSubQuery);
		String columnName = "USERID";
		if("AaaUser".equals(tableName)) {
			columnName = "USER_ID";
		}
		userCriteria= new Criteria(Column.getColumn(tableName, columnName), portalReqDerviedCol, 8);
		return userCriteria;
	}

	/**
	 * True when the column is the child side of an FK whose parent table is one of the user-keyed
	 * tables in referredUserTables.
	 */
	protected boolean isReferringUserTable(TableDefinition tableObj, String columnName) throws Exception {
		List<ForeignKeyDefinition> tables = tableObj.getForeignKeyList();
		if (tables != null) {
			for (ForeignKeyDefinition fkd : tables) {
				ArrayList childColumnNames = (ArrayList) fkd.childColumnNames();
				if (childColumnNames != null && childColumnNames.contains(columnName) && referredUserTables.containsKey(fkd.parentTableName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when the column is the child side of an FK to any referred MDH table. Reaching an FK to
	 * PortalTechnicians while the column is a PortalTechnicians user-id column returns false at
	 * once, whatever FKs follow.
	 */
	protected boolean isReferringMDHTable(TableDefinition tableObj, String columnName) throws Exception {
		List<ForeignKeyDefinition> tables = tableObj.getForeignKeyList();
		if (tables != null) {
			ArrayList childColumnNames = null;
			for (ForeignKeyDefinition fkd : tables) {
				if ("PortalTechnicians".equals(fkd.parentTableName()) && isReferringPortalTechUserIDColumn(tableObj.getTableName(), columnName)) {
					return false; //Columns referring the PortalTechnicians user id are not treated as MDH references.
				}
				childColumnNames = (ArrayList) fkd.childColumnNames();
				if (childColumnNames != null && childColumnNames.contains(columnName) && getReferredMDHTables().contains(fkd.parentTableName()))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Follows the column's first FK. A parent with HELPDESKID decides by that column's
	 * nullability; a parent without it is followed further through the first parent column.
	 */
	private boolean isReferringNullableMDH(TableDefinition tableObj, String columnName) throws Exception {
		List<ForeignKeyDefinition> tables = tableObj.getForeignKeyList();
		if (tables != null) {
			for (ForeignKeyDefinition fkd : tables) {
				ArrayList<String> childColumnNames = (ArrayList) fkd.childColumnNames();
				if(childColumnNames != null && childColumnNames.contains(columnName)) { //if its referring some columns
					TableDefinition parentTableObj = MetaDataUtil.getTableDefinitionByName(fkd.parentTableName());
					if(parentTableObj.getColumnDefinitionByName("HELPDESKID")!=null) { //if its refering MDH columns.
						return  parentTableObj.getColumnDefinitionByName("HELPDESKID").isNullable();
					}
					else {
						return isReferringNullableMDH(parentTableObj, (String)fkd.parentColumnNames().get(0)); // if parent table is common, check whether FK columns in parent table is refering mdh table.
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Decides, in this order: PortalTechnicians user-id columns are excluded. An FK to an MDH
	 * parent includes the column; an FK to any other parent stops the scan. A non-generated PK
	 * column is excluded. Otherwise the column counts when its own table is an MDH table.
	 */
	protected boolean isColumnReferringMDHTable(TableDefinition tableObj,String columnName) throws Exception {
		List<ForeignKeyDefinition> tables = tableObj.getForeignKeyList();
		if (isReferringPortalTechUserIDColumn(tableObj.getTableName(), columnName)) {
			return false; //Columns referring the PortalTechnicians user id are not added to criteria
		}
		if (tables != null) {
			boolean isColumnReferringCommonTable = false;
			for (ForeignKeyDefinition fkd : tables) {
				ArrayList childColumnNames = (ArrayList) fkd.childColumnNames();
				if (childColumnNames != null && childColumnNames.contains(columnName)) {
					if (getReferredMDHTables().contains(fkd.parentTableName())) {
						return true;
					}
					else {
						isColumnReferringCommonTable = true;
						break;
					}
				}
			}
			List<String> pkColumns = tableObj.getPrimaryKey().getColumnList();
			if (pkColumns.contains(columnName) && tableObj.getColumnDefinitionByName(columnName).getUniqueValueGeneration() == null) {
				return false;
			}
			if(!isColumnReferringCommonTable && getReferredMDHTables().contains(tableObj.getTableName())) {
				return true;
			}
		}
		return false;
	}

	public Criteria updateHelpdeskCriteria(String mdhTable) throws Exception {
		return updateHelpdeskCriteria(mdhTable, true);
	}

	/**
	 * Builds the criteria that limit one table, under its own name as alias, to the thread's
	 * helpdesk. Returns null for asset builds, for common tables, for tables that are not
	 * referred, and outside multi-helpdesk, creation or deletion mode. allowCommonData decides
	 * whether rows with a null HELPDESKID may match as well.
	 */
	public Criteria updateHelpdeskCriteria(String mdhTable, boolean allowCommonData) throws Exception {
		Criteria additionalCriteria = null;
		Criteria rangeCriteria = null;
		if (isAssetBuild) {
			return null;
		}
		if ((isMDHSetup() || (!isMDHSetup() && (isHelpDeskCreationInProcess() || isHelpDeskDeletionInProcess()))) && getReferredMDHTables().contains(mdhTable) && !commonMDHTables.contains(mdhTable)) {
			TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(mdhTable);
			int pkColumnFK2NullableMDHCount = 0;
			if (tableObj != null) {
				List<String> pkColumns = tableObj.getPrimaryKey().getColumnList();
				for (String columnName : pkColumns) {
					// A PK column that is neither generated nor refers to an MDH table, on a table
					// that is not direct, says nothing about the helpdesk and is skipped.
					if (tableObj.getColumnDefinitionByName(columnName).getUniqueValueGeneration() == null && !isReferringMDHTable(tableObj, columnName) && !mdhtables.contains(tableObj.getTableName())) {
						continue;
					}
					 else  {
						// On an indirect table, each qualifying PK column adds a range criteria
						// AND-ed with the others, and the scan goes on through all PK columns. An
						// org admin operation is refused here.
						if (!mdhtables.contains(mdhTable)) {
							// Pk-Fk join query, pk Column belongs to non-mdh "any" common table
                            if(MDHThreadLocal.isOrgAdminOperationEnabled()) {
    							throw new Exception("You cannot do CRUD operations on helpdesk specific table under ESM Directory page : " + tableObj.getTableName());
    						}
							rangeCriteria = getRangeCriteria(mdhTable, columnName);
							if(rangeCriteria != null) {
								if(additionalCriteria==null) {
									additionalCriteria = rangeCriteria;
								}
								else {
									additionalCriteria = additionalCriteria.and(rangeCriteria);
								}
							}
							continue; // we check for all pk columns, while calculating range.
						}
						Long helpdeskid = MDHThreadLocal.getHelpdesk();
						// Common-only reads and org admin operations match only rows whose
						// HELPDESKID is null.
						if (MDHThreadLocal.isOnlyCommonDataToBeFetched() || MDHThreadLocal.isOrgAdminOperationEnabled()) {
							additionalCriteria = new Criteria(Column.getColumn(mdhTable, "HELPDESKID"), null, 0);
						} else {
							 additionalCriteria = new Criteria(Column.getColumn(mdhTable, "HELPDESKID"), helpdeskid, 0);
							// If HelpDeskid can be null also,query may return multiple helpdeskid data and common data
							if(tableObj.getColumnDefinitionByName("HELPDESKID").isNullable() && allowCommonData) {
								additionalCriteria = additionalCriteria.or(new Criteria(Column.getColumn(mdhTable, "HELPDESKID"), null, 0));
							}
						}
						// A direct table needs only its HELPDESKID criteria, so the PK scan stops
						// at the first qualifying column.
						break;
					}
				}
				
				// When the PK gave nothing, range criteria are added for the non-PK FK columns
				// that point at MDH tables.
				if (additionalCriteria == null) {
					// No criteria from the PK columns: add range criteria on FK columns referring MDH tables
					if(MDHThreadLocal.isOrgAdminOperationEnabled()) {
						throw new Exception("You cannot do CRUD operations on helpdesk specific table under ESM Directory page : " + tableObj.getTableName());
					}
					List<ForeignKeyDefinition> tables = tableObj.getForeignKeyList();
					if(tables != null) {
						for (ForeignKeyDefinition fkd : tables) {
							if(getReferredMDHTables().contains(fkd.parentTableName())) {
								if (pkColumns.contains((String)fkd.childColumnNames().get(0))) {
									continue;
								}
								rangeCriteria = getRangeCriteria(mdhTable, (String)fkd.childColumnNames().get(0));
								if(rangeCriteria != null) {
									if(additionalCriteria==null) {
										additionalCriteria = rangeCriteria;
									}
									else {
										additionalCriteria = additionalCriteria.and(rangeCriteria);
									}
								}
							}
						}
					}
				}
				return additionalCriteria;
			}
		}
		return additionalCriteria;
	}
	
	/**
	 * Same rules as the public table-name version, but it uses the given alias, substitutes the
	 * helpdesk being created, always admits null HELPDESKID on nullable columns, and refuses
	 * composite keys whose every column leads to a nullable MDH table.
	 */
	private Criteria updateHelpdeskCriteria(TableDefinition tableObj, String tableAlias, boolean isBaseTable) throws Exception {
		if (isAssetBuild || tableObj == null || readEnabledMDHTables.contains(tableObj.getTableName()) || commonMDHTables.contains(tableObj.getTableName())) {
			return null;
		}
		List<String> pkColumns = tableObj.getPrimaryKey().getColumnList();
		Criteria additionalCriteria = null;
		Criteria rangeCriteria = null;
		int pkColumnFK2NullableMDHCount = 0; //cases where PKFK with nullable MDH, cant add helpdesk criteria
		for (String columnName : pkColumns) {
			if (tableObj.getColumnDefinitionByName(columnName).getUniqueValueGeneration() == null && !isReferringMDHTable(tableObj, columnName) && !mdhtables.contains(tableObj.getTableName())) {
				continue;
			}
			 else  {
				if (!mdhtables.contains(tableObj.getTableName())) { //Pk-Fk join query, pk Column belongs to non-mdh table
					if(MDHThreadLocal.isOrgAdminOperationEnabled()) {
						throw new Exception("You cannot do CRUD operations on helpdesk specific table under ESM Directory page : " + tableObj.getTableName());
					}
					// Example: a table with key (A, B) where both columns lead to
					// nullable-HELPDESKID parents counts to 2, equal to the key size, and throws.
					// If only A does, B still gets range criteria.
					if(pkColumns.size() > 1 && isReferringNullableMDH(tableObj, columnName)) {
						 // common table && pk referring FK's  both refers nullable mdh, no case of adding range criteria
						pkColumnFK2NullableMDHCount++;
						if(pkColumnFK2NullableMDHCount == pkColumns.size()) {
							throw new Exception("Can't execute this query because both PK Column Referring Nullable MDH Table");
						}
						continue;
					}
					rangeCriteria = getRangeCriteria(tableAlias, columnName);
					if(rangeCriteria != null) {
						if(additionalCriteria==null) {
							additionalCriteria = rangeCriteria;
						}
						else {
							additionalCriteria = additionalCriteria.and(rangeCriteria);
						}
					}
					continue; // we check for all pk columns, while calculating range.
				}
				if (MDHThreadLocal.isOnlyCommonDataToBeFetched() || MDHThreadLocal.isOrgAdminOperationEnabled()) {
					additionalCriteria = new Criteria(Column.getColumn(tableAlias, "HELPDESKID"), null, 0);
				} else {
					Long helpdeskid = MDHThreadLocal.getHelpdesk();
					// During creation the new helpdesk's id is used, so its rows are readable
					// before the thread switches to it.
					if(isHelpDeskCreationInProcess()) {
						helpdeskid = getNewHelpDeskId();
					}
					additionalCriteria = new Criteria(Column.getColumn(tableAlias, "HELPDESKID"), helpdeskid, 0);
					// If HelpDeskid can be null also,query may return multiple helpdeskid data and common data
					if(tableObj.getColumnDefinitionByName("HELPDESKID").isNullable()) {
						additionalCriteria = additionalCriteria.or(new Criteria(Column.getColumn(tableAlias, "HELPDESKID"), null, 0));
					}
				}
				break;
			}
		}
		
		if (additionalCriteria == null) {
			// No criteria from the PK columns: add range criteria on FK columns referring MDH tables
			if(MDHThreadLocal.isOrgAdminOperationEnabled()) {
				throw new Exception("You cannot do CRUD operations on helpdesk specific table under ESM Directory page : " + tableObj.getTableName());
			}
			List<ForeignKeyDefinition> tables = tableObj.getForeignKeyList();
			if (tables != null) {
				for (ForeignKeyDefinition fkd : tables) {
					if (getReferredMDHTables().contains(fkd.parentTableName())) {
						if (pkColumns.contains((String)fkd.childColumnNames().get(0))) {
							continue;
						}
						rangeCriteria = getRangeCriteria(tableAlias, (String)fkd.childColumnNames().get(0));
						if(rangeCriteria != null) {
							if(additionalCriteria == null) {
								additionalCriteria = rangeCriteria;
							}
							else {
								additionalCriteria = additionalCriteria.and(rangeCriteria);
							}
						}
					}
				}
			}
		}
		return additionalCriteria;
	}
	
	/*
	 * To fetch column mapping between two tables
	 **/
	protected Map getRelationshipColumns(String parentTable, String childTable, boolean allFKColumns) throws Exception {
		List<ForeignKeyDefinition> fkdList = MetaDataUtil.getForeignKeys(parentTable, childTable);
		Map relationshipColumns = new LinkedHashMap(2); //<Table1, Table1ColumnMapping> --> <String, String>
		if (fkdList != null) {
			ArrayList childTableColumns = new ArrayList();
			for (ForeignKeyDefinition fkd : fkdList) {
				String definedColumn = null;
				try {
					definedColumn = MetaDataUtil.getDefinedColumnName(parentTable, (String)fkd.getFkColumns().get(0));
				}catch (Exception e) {}
				if(definedColumn != null) { //FK Column belongs to first table
					relationshipColumns.put(parentTable, getStringArray(fkd.getFkColumns().toArray())[0]);
					if(allFKColumns) {
						childTableColumns.add(getStringArray(fkd.getFkRefColumns().toArray())[0]);
					}
					else {
						relationshipColumns.put(childTable, getStringArray(fkd.getFkRefColumns().toArray())[0]);
					}
				}
				else { //FK Column belongs to second table
					relationshipColumns.put(parentTable, getStringArray(fkd.getFkRefColumns().toArray())[0]);
					if(allFKColumns) {
						childTableColumns.add(getStringArray(fkd.getFkColumns().toArray())[0]);
					}
					else {
						relationshipColumns.put(childTable, getStringArray(fkd.getFkColumns().toArray())[0]);
					}
				}
			}
			if(allFKColumns) {
				relationshipColumns.put(childTable,childTableColumns);
			}
		}
		return relationshipColumns;
	}
	
	/**
	 * Compares the given column names with containsIgnoreCase against comma-joined column lists of
	 * each FK between the two tables, after working out which table holds the FK columns.
	 */
	private boolean hasRelationshipBetweenTables(String parentTable, String childTable, String parentColumnName, String childColumnName) throws Exception {
		List<ForeignKeyDefinition> fkdList = MetaDataUtil.getForeignKeys(parentTable, childTable);
		if (fkdList != null) {
			for (ForeignKeyDefinition fkd : fkdList) {
				String definedColumn = null;
				String fkColumns = String.join(", ", fkd.getFkColumns());
				String fkRefColumns = String.join(", ", fkd.getFkRefColumns());
				try {
					definedColumn = MetaDataUtil.getDefinedColumnName(parentTable, (String)fkd.getFkColumns().get(0));
				}catch (Exception e) {}
				if(definedColumn != null) { //FK Column belongs to first table
					if( StringUtils.containsIgnoreCase(fkColumns, parentColumnName) && StringUtils.containsIgnoreCase(fkRefColumns, childColumnName)) {
						return Boolean.TRUE;
					}
				}
				else { //FK Column belongs to second table
					if(StringUtils.containsIgnoreCase(fkRefColumns, parentColumnName) && StringUtils.containsIgnoreCase(fkColumns, childColumnName)) {
						return Boolean.TRUE;
					}
				}
			}
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Turns each element into a String through toString().
	 */
	private String[] getStringArray(Object[] columnNames){
		String[] tmp = new String[columnNames.length];
		int i = 0;
		for(Object tmpColumnName : columnNames){
			tmp[i++] = tmpColumnName.toString();
		}
		return tmp;
	}
	
	@Deprecated
	private String[] getBaseJoinTable(SelectQuery query, String tableAlias) {
		List<Join> joins = query.getJoins();
		int size = joins.size();
		if (size > 0) {
			Join join = null;
			for (int i = 0; i <= size - 1; i++) {
				join = (Join)joins.get(i);
				if (tableAlias.equals(join.getReferencedTableAlias()))
					return new String[] { join.getBaseTableName(), join.getBaseTableAlias() };
			}
		}
		return new String[] { "", "" };
	}

	/**
	 * Compares table names, not aliases, so a second join of the same table under another alias
	 * also counts as joined.
	 */
	private boolean isTableAlreadyJoined(SelectQuery query, String tableName) {
		List<Table> tableList = query.getTableList();
		for (Table table : tableList) {
			if (tableName.equals(table.getTableName())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Scans in list order. "DynamicTables" returns false as soon as it is reached, so
	 * ["DynamicTables", X] is false while [X, "DynamicTables"] is true when X is an MDH table.
	 */
	public boolean isMDHTableInvolvedInMickeyCache(List tablesList) throws Exception{
		if(tablesList != null) {
			String tableName = null;
			for (Object table : tablesList) {
				tableName = table.toString();
				if("DynamicTables".equals(tableName)) {
					return false;
				}
				if(getReferredMDHTables().contains(tableName.toString())) {
					return true;
				}
			}
		}
		return false;
	}


    public String updateHelpdeskCriteriaForReport(String query) throws Exception {
        return updateHelpdeskCriteriaForReport(query, false);
    }

    /**
     * Parses the given SQL query and adds the helpdesk criteria to it.
     *
     * @param query
     * @throws Exception
     */

    public String updateHelpdeskCriteriaForReport(String query, boolean isInternalQuery) throws Exception {
        authorizePortalAccess();
        // Outside a multi-helpdesk setup the query comes back unchanged, except while this thread
        // creates a helpdesk in a non-asset build.
        if (!isMDHSetup() && (!isHelpDeskCreationInProcess() || isAssetBuild)) {
            return query;
        }
        SwisSQLAPI swisSQLAPI = new SwisSQLAPI();
        swisSQLAPI.setSQLString(query);
        return updateHelpdeskCriteriaForReport(swisSQLAPI.parse(), isInternalQuery).toString();
    }

    /**
     * Recursive dispatcher over the SwisSQL tree. Select columns, function arguments, CASE and
     * WHEN parts, set-operator right sides and vectors are walked, subqueries are rewritten in
     * place, and each full SELECT gets conditions for its FROM tables.
     */
    private Object updateHelpdeskCriteriaForReport(Object object, boolean isInternalQuery) throws Exception {
        if (object instanceof SelectColumn) {
            SelectColumn selectColumn = (SelectColumn) object;
            Vector columnExpression = selectColumn.getColumnExpression();
            for (int columnIter = 0; columnIter < columnExpression.size(); columnIter++) {
                Object columnObject = columnExpression.get(columnIter);
                if (columnObject instanceof FunctionCalls) {
                    FunctionCalls function = (FunctionCalls) columnObject;
                    Vector arguments = function.getFunctionArguments();
                    for (int argumentIter = 0; argumentIter < arguments.size(); argumentIter++) {
                        arguments.set(argumentIter, updateHelpdeskCriteriaForReport(arguments.get(argumentIter), isInternalQuery));
                    }
                } else if (columnObject instanceof SelectQueryStatement) {
                    columnExpression.set(columnIter, updateHelpdeskCriteriaForReport(columnObject, isInternalQuery));
                } else if (columnObject instanceof CaseStatement) {
                    columnExpression.set(columnIter, updateHelpdeskCriteriaForReport(columnObject, isInternalQuery));
                } else if (columnObject instanceof SelectColumn) {
                    columnExpression.set(columnIter, updateHelpdeskCriteriaForReport(columnObject, isInternalQuery));
                }
            }
            return selectColumn;
        } else if (object instanceof FromTable) {
            return updateHelpdeskCriteriaForReport((FromTable) object, null);
        } else if (object instanceof CaseStatement) {
            CaseStatement caseStatement = (CaseStatement) object;
            caseStatement.setCaseCondition((WhereExpression) updateHelpdeskCriteriaForReport(caseStatement.getCaseCondition(), isInternalQuery));
            caseStatement.setWhenStatementList((Vector) updateHelpdeskCriteriaForReport(caseStatement.getWhenClauseList(), isInternalQuery));
        } else if (object instanceof WhenStatement) {
            WhenStatement whenStatement = (WhenStatement) object;
            whenStatement.setWhenCondition((WhereExpression) updateHelpdeskCriteriaForReport(whenStatement.getWhenCondition(), isInternalQuery));
            whenStatement.setThenStatement((SelectColumn) updateHelpdeskCriteriaForReport(whenStatement.getThenStatement(), isInternalQuery));
        } else if (object instanceof SelectQueryStatement) {
            SelectQueryStatement selectQuery = (SelectQueryStatement) object;
            // Validates additional-field columns first, so an invalid UDF reference throws before
            // anything is rewritten.
            checkForOtherPortalFields(selectQuery);
            //For UNION & UNION ALL queries the right-hand query is held in the SetOperatorClause
            SetOperatorClause operatorClause = selectQuery.getSetOperatorClause();
            if (operatorClause != null) {
                operatorClause.setSelectQueryStatement((SelectQueryStatement) updateHelpdeskCriteriaForReport(operatorClause.getSelectQueryStatement(), isInternalQuery));
            }
            Vector selectItemList = selectQuery.getSelectStatement().getSelectItemList();
            for (int selectIter = 0; selectIter < selectItemList.size(); selectIter++) {
                Object selectObject = selectItemList.get(selectIter);
                selectItemList.set(selectIter, updateHelpdeskCriteriaForReport(selectObject, isInternalQuery));
            }
            // Derived tables in FROM are rewritten recursively. Subqueries that SwisSQL kept as
            // plain strings are detected by SELECT and FROM keywords and parsed again through the
            // public method.
            FromClause fromClause = selectQuery.getFromClause();
            if (fromClause != null) {
                Vector fromItemList = fromClause.getFromItemList();
                for (int fromIter = 0; fromIter < fromItemList.size(); fromIter++) {
                    Object fromObject = fromItemList.get(fromIter);
                    if (fromObject instanceof FromTable) {
                        FromTable fromTable = (FromTable) fromObject;
                        Object tableObject = fromTable.getTableName();
                        if (tableObject instanceof SelectQueryStatement) {
                            fromTable.setTableName("(" + updateHelpdeskCriteriaForReport(tableObject, isInternalQuery) + ")");
                            fromItemList.set(fromIter, fromTable);
                        } else if (tableObject instanceof String) {
                            String tableStr = (String) tableObject;
                            String upperCaseTableStr = tableStr.toUpperCase();
                            if (upperCaseTableStr.contains("SELECT") && upperCaseTableStr.contains("FROM")) {
                                fromTable.setTableName("(" + updateHelpdeskCriteriaForReport(tableStr, isInternalQuery) + ")");
                                fromItemList.set(fromIter, fromTable);
                            }
                        }
                    }
                }
                fromClause.setFromItemList(fromItemList);
                // joinMap maps each joined table to the table it is joined from.
                // tableRelationshipMap records, under "parent_child", whether that join follows an
                // FK.
                LinkedHashMap<String, String> joinMap = new LinkedHashMap<>();
                LinkedHashMap<String, Boolean> tableRelationshipMap = new LinkedHashMap<>();
                Vector fromTableList = removeQuotes(fromClause.getFromItemList());
                // Table names are normalized to their defined spelling and, where one exists, to
                // the helpdesk's dynamic table. aliasMap keeps alias to table name without regard
                // to case.
                TreeMap<String, String> aliasMap = updateJoinRelationshipForNativeSQL(fromTableList, joinMap, tableRelationshipMap);
                updateSelectColumnsHelpdeskCriteria(selectItemList, aliasMap);
                WhereExpression whereExpression = selectQuery.getWhereExpression();
                // An existing WHERE is wrapped in parentheses as one item, so appended conditions
                // are AND-ed with the whole of it. Example: "a OR b" becomes "(a OR b) AND
                // <helpdesk condition>".
                if (whereExpression == null) {
                    whereExpression = new WhereExpression();
                }else{
                    Vector whereItems = new Vector();
                    whereExpression.addOpenBrace("(");
                    whereExpression.addCloseBrace(")");
                    whereItems.add(whereExpression);
                    WhereExpression newWhereExpression = new WhereExpression();
                    newWhereExpression.setWhereItem(whereItems);
                    whereExpression = newWhereExpression;
                }
                for (int tableIter = 0; tableIter < fromTableList.size(); tableIter++) {
                    Object tableObject = fromTableList.get(tableIter);
                    if (tableObject instanceof FromTable) {
                        FromTable fromTable = (FromTable) tableObject;
                        String baseTableName = fromTable.getTableName().toString();
                        String baseAliasName = fromTable.getAliasName();
                        baseAliasName = baseAliasName == null ? baseTableName : baseAliasName;
                        String tableName = fromTable.getTableName().toString();
                        // Internal queries ignore join relationships, so their single processed
                        // table is handled as if it were joined from nothing.
                        String baseTable = isInternalQuery ? null : joinMap.get(tableName);
                        String aliasName = fromTable.getAliasName();
                        aliasName = aliasName != null ? aliasName : tableName;
                        boolean isBaseTableMDH = getReferredMDHTables().contains(baseTable);
                        boolean isTableMDH = getReferredMDHTables().contains(tableName);
                        boolean isUserBaseTable = referredPKUserTables.contains(baseTable);
                        if (!isBaseTableMDH) {
                            // An MDH table not joined from another MDH table gets its own
                            // HELPDESKID or range condition in WHERE. CI joined from a user table
                            // is left out.
                            if (isTableMDH) { //MDH Tables
                                if ("CI".equals(tableName) && isUserBaseTable) {
                                    continue;
                                }
                                fromTable = updateHelpdeskCriteriaForReport(fromTable, whereExpression);
                            }
                            else if (!isUserBaseTable && referredPKUserTables.contains(tableName)) { //User tables

                                WhereExpression userExpression = getUserWhereExpression(tableName, aliasName, fromTableList);
                                Vector joinExpressionList = fromTable.getJoinExpression();

                                // Without a join expression, a null placeholder routes the user
                                // condition into WHERE instead of an ON clause.
                                if(joinExpressionList == null){
                                    //No join expression: the user criteria goes into the where clause
                                    joinExpressionList = new Vector(1);
                                    joinExpressionList.add(null);
                                }

                                for (Object joinObject : joinExpressionList) {
                                    if (joinObject instanceof WhereExpression) {
                                        WhereExpression joinExpression = (WhereExpression) joinObject;// Join
                                        joinExpression.addWhereExpression(userExpression);
                                        joinExpression.addOperator("AND");
                                        userExpression.addOpenBrace("(");
                                        userExpression.addCloseBrace(")");
                                    }
                                    else { //Its only Where Clause
                                        userExpression.addOpenBrace("(");
                                        userExpression.addCloseBrace(")");
                                        if(!whereExpression.getWhereItems().isEmpty()) {
                                            whereExpression.addOperator("AND");    //where clause
                                        }
                                        whereExpression.addWhereExpression(userExpression);
                                        selectQuery.setWhereExpression(whereExpression);
                                    }
                                }
                            }
                        } else { //MDH Base Tables
                            if(isTableMDH) { //MDH Tables
                                TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(tableName);
                                // Between MDH tables a condition is added only for a direct table
                                // with a nullable HELPDESKID, or when the join does not follow an
                                // FK.
                                if((mdhtables.contains(tableName) && tableObj.getColumnDefinitionByName("HELPDESKID").isNullable()) || !tableRelationshipMap.get(baseTable + "_" + tableName)) {
                                    fromTable = updateHelpdeskCriteriaForReport(fromTable, whereExpression);
                                }
                            }
                        }
                        if ("HelpDeskDetails".equalsIgnoreCase(baseTableName)) {
                            if (whereExpression.getWhereItems() != null && !whereExpression.getWhereItems().isEmpty()) {
                                whereExpression.addOperator("AND");
                            }
                            // A HelpDeskDetails base table is pinned to the thread's helpdesk id.
                            // Example: helpdesk 5 adds "<alias>.ID = 5".
                            whereExpression.addWhereItem(constructWhereItem(baseAliasName, "ID", String.valueOf(MDHThreadLocal.getHelpdesk()), "="));
                        } else {
                            boolean isAAAUserBaseTable = "AaaUser".equalsIgnoreCase(baseTableName);
                            boolean isAAAAccountBaseTable = "AaaAccount".equalsIgnoreCase(baseTableName);
                            boolean isAAALoginTable = "AaaLogin".equalsIgnoreCase(baseTableName);
                            boolean isAaaContactInfoTable = "AaaContactInfo".equalsIgnoreCase(baseTableName);
                            if (!isAAAUserBaseTable && !isAAAAccountBaseTable && !isAAALoginTable && !isAaaContactInfoTable) {
                                // A non-MDH table joined from an MDH table can still get range
                                // conditions on PK columns that refer to MDH tables.
                                if (!isTableMDH && isBaseTableMDH) {
                                    updateHelpdeskCriteriaForReport(fromTable, whereExpression);
                                }
                            }

                            if (referredPKUserTables.contains(baseTableName) ||
                                    isAAAUserBaseTable || isAAALoginTable || isAAAAccountBaseTable || isAaaContactInfoTable) { //User tables
                                // The Aaa login, account, user and contact tables always get a
                                // portal-user membership condition in WHERE, whatever join they
                                // come from.
                                if(isAAAUserBaseTable || isAAALoginTable || isAAAAccountBaseTable || isAaaContactInfoTable) {
                                    if(!whereExpression.getWhereItems().isEmpty()) {
                                        whereExpression.addOperator("AND");   //where clause
                                    }
                                    WhereExpression userWhereExpression = getUserWhereExpression(baseTableName, baseAliasName, fromTableList);
                                    userWhereExpression.addOpenBrace("(");
                                    userWhereExpression.addCloseBrace(")");
                                    whereExpression.addWhereExpression(userWhereExpression);
                                }
                                // Under MSP or SCP licenses the hook below may add further
                                // conditions for user tables; it is empty in this class.
                                if(MDHLicense.isMSPOrSCP()) {
                                    updateHelpdeskCriteriaForReportForMSP(baseTableName, baseAliasName, whereExpression, fromTableList, fromTable);
                                }
                            }
                        }
                        selectQuery.setWhereExpression(whereExpression);
                        fromTableList.set(tableIter, fromTable);
                    }
                    // Internal queries process only the first FROM item.
                    if(isInternalQuery){
                        break;
                    }
                }
                fromClause.setFromItemList(fromTableList);
                selectQuery.setFromClause(fromClause);
            }
            return selectQuery;
        } else if (object instanceof Vector) {
            Vector vector = ((Vector) object);
            for (int iter = 0; iter < vector.size(); iter++) {
                vector.set(iter, updateHelpdeskCriteriaForReport(vector.get(iter), isInternalQuery));
            }
        }
        return object;
    }

    /**
     * Appends a parenthesized condition to whereExpression for each qualifying PK column of the
     * table and returns the FromTable unchanged. Direct tables get "HELPDESKID = id OR HELPDESKID
     * IS NULL"; indirect ones get "column BETWEEN ranges OR column IS NULL".
     */
    private FromTable updateHelpdeskCriteriaForReport(FromTable fromTable, WhereExpression whereExpression) throws Exception {
        // The set of tables outside every helpdesk-related list is computed from all table
        // definitions on each call; tables in it are skipped below.
        List<String> allTables = (List) MetaDataUtil.getTableDefinitions().stream()
                .map(table -> ((TableDefinition)table).getTableName())
                .collect(Collectors.toList());

        // Convert lists to sets for faster lookups
        Set<String> mdhTables = new HashSet<>(getMDHTables());
        Set<String> referredMDHTables;
        Set<String> referredPKUserTables;
        try
        {
            referredMDHTables = new HashSet<>(getReferredMDHTables());
            referredPKUserTables = new HashSet<>(getReferredPKUserTables());
        }  catch (Exception e) {
            throw new RuntimeException("Error fetching referred tables", e);
        }

        List<String> commonNonMDHTables = allTables.stream()
                .filter(table -> !mdhTables.contains(table))
                .filter(table -> !referredMDHTables.contains(table))
                .filter(table -> !referredPKUserTables.contains(table))
                .collect(Collectors.toList());

        if(whereExpression == null) {
            whereExpression = new WhereExpression();
        }
        String tableName = fromTable.getTableName().toString();
        String aliasName = fromTable.getAliasName();
        aliasName = aliasName == null ? tableName : aliasName;
        TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
        if (tableDefinition != null) {
            WhereItem mdhWhereItem = null;
            WhereItem nullWhereItem = null;
            WhereItem rangeWhereItem = null;
            if (!isAssetBuild && !readEnabledMDHTables.contains(tableName) && !commonMDHTables.contains(tableName)) {
                List<String> pKeyColumns = tableDefinition.getPrimaryKey().getColumnList();
                for (String columnName : pKeyColumns) {
                    String checkTableName = tableDefinition.getTableName();
                    boolean containsMDHTable = mdhtables.contains(checkTableName);
                    boolean isNonMDHTable = commonNonMDHTables.stream().anyMatch(checkTableName::equalsIgnoreCase);
                    //Considering only generator and FK columns for Req/All Other Table's
                    if (tableDefinition.getColumnDefinitionByName(columnName).getUniqueValueGeneration() == null
                            && !isReferringMDHTable(tableDefinition, columnName) && !containsMDHTable || isNonMDHTable) {
                        continue;
                    } else {
                        // Unlike the Criteria builder, the IS NULL alternative here is added for
                        // each direct table whether or not HELPDESKID is nullable.
                        if (containsMDHTable) {
                            if (MDHThreadLocal.isOnlyCommonDataToBeFetched() || MDHThreadLocal.isOrgAdminOperationEnabled()) {
                                mdhWhereItem = constructWhereItem(aliasName, "HELPDESKID", "NULL", "IS");
                            } else {
                                Long helpdeskId = MDHThreadLocal.getHelpdesk();
                                mdhWhereItem = constructWhereItem(aliasName, "HELPDESKID", String.valueOf(helpdeskId), "=");
                                nullWhereItem = constructWhereItem(aliasName, "HELPDESKID", "NULL", "IS");
                            }
                        } else {
                            // Indirect tables cannot be queried during org admin operations, which
                            // have no helpdesk ranges.
                            if(MDHThreadLocal.isOrgAdminOperationEnabled()){
                                throw new Exception("You cannot do CRUD operations on helpdesk specific table under ESM Directory page: " + tableName);
                            }
                            rangeWhereItem = getRangeWhereItem(aliasName, columnName);
                            nullWhereItem = constructWhereItem(aliasName, columnName, "NULL", "IS");
                        }
                        if(whereExpression.getWhereItems().size() != 0) {
                            whereExpression.addOperator("AND");
                        }
                        // Each qualifying PK column adds its own group, since the loop has no
                        // break, so composite keys produce several AND-ed groups.
                        WhereExpression newWhereExpression = new WhereExpression();
                        if (rangeWhereItem != null) {
                            newWhereExpression.addWhereItem(rangeWhereItem);
                        } else {
                            newWhereExpression.addWhereItem(mdhWhereItem);
                        }
                        if (nullWhereItem != null) {
                            newWhereExpression.addOperator("OR");
                            newWhereExpression.addWhereItem(nullWhereItem);
                        }
                        whereExpression.addWhereExpression(newWhereExpression);
                        newWhereExpression.addOpenBrace("(");
                        newWhereExpression.addCloseBrace(")");
                    }
                }
            }
        }
        return fromTable;
    }

    /**
     * Builds "col BETWEEN s1 AND e1 OR col BETWEEN s2 AND e2 ..." as one BETWEEN item whose right
     * side is a token vector. Example: ranges {1001→2000, 5001→6000} give the tokens [1001, AND,
     * 2000, OR, col, BETWEEN, 5001, AND, 6000].
     */
    private WhereItem getRangeWhereItem(String tableName, String columnName) throws Exception {
        WhereItem rangeItem = new WhereItem();
        TableColumn leftTableColumn = new TableColumn();
        leftTableColumn.setTableName(tableName);
        leftTableColumn.setColumnName(columnName);
        Vector leftColumnExpression = new Vector(1);
        leftColumnExpression.add(leftTableColumn);
        WhereColumn leftWhereColumn = new WhereColumn();
        leftWhereColumn.setColumnExpression(leftColumnExpression);
        rangeItem.setLeftWhereExp(leftWhereColumn);

        Map<Long, Long> rangeMap = getAllowedRange();
        Set<Long> rangeSet = rangeMap.keySet();
        int rangeCount = 0;
        // Each range contributes 3 tokens and each separator between ranges 3 more, so n ranges
        // need 6n-3 slots; two ranges need 9.
        Vector<String> rightWhereExpression = new Vector<>(rangeSet.size() * 6 - 3);
        for (Long startRange : rangeSet) {
            rangeCount++;
            rightWhereExpression.add(String.valueOf(startRange));
            rightWhereExpression.add("AND");
            rightWhereExpression.add(String.valueOf(rangeMap.get(startRange)));
            if (rangeSet.size() > 1) {
                if (rangeSet.size() != rangeCount) {
                    rightWhereExpression.add("OR");
                    rightWhereExpression.add(leftTableColumn.toString());
                    rightWhereExpression.add("BETWEEN");
                }
            }
            if (rangeSet.size() == rangeCount) {
                WhereColumn rightWhereColumn = new WhereColumn();
                rightWhereColumn.setColumnExpression(rightWhereExpression);
                rangeItem.setLeftWhereExp(leftWhereColumn);
                rangeItem.setRightWhereExp(rightWhereColumn);
                rangeItem.setOperator("BETWEEN");
            }
        }
        return rangeItem;
    }

    /**
     * The value is inserted as raw SQL text, so "NULL" with operator "IS" renders as IS NULL.
     */
    protected WhereItem constructWhereItem(String leftTableName, String leftColumnName, String value, String operator) {
        return constructWhereItem(leftTableName, leftColumnName, null, value, operator);
    }


    /**
     * Builds "<alias>.<col> IN (SELECT ... FROM PortalUsers WHERE HELPDESKID = id)" plus the
     * alternatives. The column comes from the FK to SDUser, or for AaaAccount through AaaLogin,
     * for AaaContactInfo through AaaUserContactInfo, and otherwise through AaaUser.
     */
    private WhereExpression getUserWhereExpression(String tableName, String tableAlias, Vector tableList) throws Exception {
        boolean isAaaAccountTable = "AaaAccount".equalsIgnoreCase(tableName);
        boolean isAaaContactInfoTable = "AaaContactInfo".equalsIgnoreCase(tableName);

        String criteriaColumn = null;
        Map relationshipColumns = getRelationshipColumns("SDUser", tableName, false);
        if(relationshipColumns.size() > 0) {
            criteriaColumn = (String)relationshipColumns.get(tableName);
        } else if(isAaaAccountTable) {
            criteriaColumn = (String)getRelationshipColumns("AaaLogin", tableName, false).get(tableName);
        } else if(isAaaContactInfoTable) {
            criteriaColumn = (String)getRelationshipColumns("AaaUserContactInfo", tableName, false).get(tableName);
        } else {
            criteriaColumn = (String)getRelationshipColumns("AaaUser", tableName, false).get(tableName);
        }

        // <alias>.<column> IN (SELECT <id column> FROM PortalUsers WHERE HELPDESKID = <helpdesk>) [OR <alias>.<column> = <system user>] OR <alias>.<column> IS NULL
        WhereItem portalWhereItem = new WhereItem();
        WhereColumn leftWhereColumn = new WhereColumn();
        TableColumn leftTableColumn = new TableColumn();
        leftTableColumn.setTableName(tableAlias);
        leftTableColumn.setColumnName(criteriaColumn);
        Vector leftColumnExpression = new Vector(1);
        leftColumnExpression.add(leftTableColumn);
        leftWhereColumn.setColumnExpression(leftColumnExpression);
        portalWhereItem.setLeftWhereExp(leftWhereColumn);
        portalWhereItem.setOperator("IN");
        SelectQueryStatement portalStatement = new SelectQueryStatement();
        TableColumn tableColumn = new TableColumn();
        // AaaAccount and AaaContactInfo compare login and contact ids, so the subquery selects
        // those ids through the join added below.
        if(isAaaAccountTable) {
            tableColumn.setColumnName("LOGIN_ID");
        } else if(isAaaContactInfoTable) {
            tableColumn.setColumnName("CONTACTINFO_ID");
        } else {
            tableColumn.setColumnName("USERID");
        }
        Vector columnExpression = new Vector(1);
        columnExpression.add(tableColumn);
        SelectColumn portalSelectColumn = new SelectColumn();
        portalSelectColumn.setColumnExpression(columnExpression);
        Vector selectItemList = new Vector(1);
        selectItemList.add(portalSelectColumn);
        SelectStatement selectStatement = new SelectStatement();
        selectStatement.setSelectClause("SELECT");
        selectStatement.setSelectItemList(selectItemList);
        portalStatement.setSelectStatement(selectStatement);
        FromTable fromTable = new FromTable();
        fromTable.setTableName("PortalUsers");
        Vector tableListVector = new Vector(1);
        tableListVector.add(fromTable);
        if(isAaaAccountTable || isAaaContactInfoTable) {
            tableListVector.add(getJoinTableForReportCriteria(tableName));
        }

        FromClause fromClause = new FromClause();
        fromClause.setFromClause("FROM");
        fromClause.setFromItemList(tableListVector);
        portalStatement.setFromClause(fromClause);
        WhereExpression portalWhereExpression = new WhereExpression();
        // The HELPDESKID column is left unqualified, so it resolves against the subquery's own
        // FROM tables.
        portalWhereExpression.addWhereItem(constructWhereItem(null, "HELPDESKID", String.valueOf(MDHThreadLocal.getHelpdesk()), "="));
        portalStatement.setWhereExpression(portalWhereExpression);
        portalWhereItem.setRightWhereSubQuery(portalStatement);

        WhereExpression whereExpression = new WhereExpression();
        whereExpression.addWhereItem(portalWhereItem);

        // OR <alias>.<column> = <system user>, only when no portal user/technician table is joined
        if(!isTableAlreadyJoined(tableList, "PortalUsers") && !isTableAlreadyJoined(tableList, "PortalTechnicians") && !isAaaAccountTable && !isAaaContactInfoTable) {
            whereExpression.addOperator("OR");
            whereExpression.addWhereItem(constructWhereItem(tableAlias, criteriaColumn, String.valueOf(MDHUsers.getInstance().getSystemUser()), "="));
        }

        whereExpression.addOperator("OR");
        whereExpression.addWhereItem(constructWhereItem(tableAlias, criteriaColumn, "NULL", "IS"));
        return whereExpression;
    }

    /**
     * Builds the INNER JOIN that supplies the subquery's id column. Example: for AaaAccount it is
     * "INNER JOIN AaaLogin ON PortalUsers.USERID = AaaLogin.USER_ID".
     */
    private FromTable getJoinTableForReportCriteria(String tableName) {
        boolean isAaaAccountTable = "AaaAccount".equalsIgnoreCase(tableName);
        boolean isAaaContactInfoTable = "AaaContactInfo".equalsIgnoreCase(tableName);

        WhereItem joinWhereItem = null;
        if(isAaaAccountTable) {
            joinWhereItem = constructWhereItem("PortalUsers", "USERID", "AaaLogin", "USER_ID", "=");
        } else if(isAaaContactInfoTable) {
            joinWhereItem = constructWhereItem("PortalUsers", "USERID", "AaaUserContactInfo", "USER_ID", "=");
        }

        Vector joinWhereItems = new Vector(1);
        joinWhereItems.add(joinWhereItem);

        String joinTableName = null;
        if(isAaaAccountTable) {
            joinTableName = "AaaLogin";
        } else if(isAaaContactInfoTable) {
            joinTableName = "AaaUserContactInfo";
        }
        FromTable fromTable = constructInnerJoinFromTable(joinTableName, joinWhereItems);
        return fromTable;
    }

    private FromTable constructInnerJoinFromTable(String joinTableName, Vector joinWhereItems) {
        FromTable joinTable = new FromTable();
        joinTable.setTableName(joinTableName);
        joinTable.setJoinClause("INNER JOIN");
        WhereExpression joinWhereExpression = new WhereExpression();
        joinWhereExpression.setWhereItem(joinWhereItems);
        Vector joinExpressions = new Vector(1);
        joinExpressions.add(joinWhereExpression);
        joinTable.setJoinExpression(joinExpressions);
        joinTable.setOnOrUsingJoin("ON");
        return joinTable;
    }

    /**
     * A null table name puts the bare string on that side. Example: (null, "HELPDESKID", null,
     * "5", "=") renders "HELPDESKID = 5".
     */
    private WhereItem constructWhereItem(String leftTableName, String leftColumnName, String rightTableName, String rightColumnName, String operator) {
        WhereItem whereItem = new WhereItem();
        WhereColumn leftWhereColumn = new WhereColumn();
        WhereColumn rightWhereColumn = new WhereColumn();
        Vector leftWhereColumnExpression = new Vector(1);
        if(leftTableName == null) {
            leftWhereColumnExpression.add(leftColumnName);
        } else {
            TableColumn leftTableColumn = new TableColumn();
            leftTableColumn.setTableName(leftTableName);
            leftTableColumn.setColumnName(leftColumnName);
            leftWhereColumnExpression.add(leftTableColumn);
        }
        leftWhereColumn.setColumnExpression(leftWhereColumnExpression);

        whereItem.setOperator(operator);
        Vector rightWhereColumnExpression = new Vector(1);
        if(rightTableName == null) {
            rightWhereColumnExpression.add(rightColumnName);
        } else {
            TableColumn rightTableColumn = new TableColumn();
            rightTableColumn.setTableName(rightTableName);
            rightTableColumn.setColumnName(rightColumnName);
            rightWhereColumnExpression.add(rightTableColumn);
        }
        rightWhereColumn.setColumnExpression(rightWhereColumnExpression);

        whereItem.setLeftWhereExp(leftWhereColumn);
        whereItem.setRightWhereExp(rightWhereColumn);
        return whereItem;
    }

    /**
     * Normalizes each named FROM table to its defined spelling and dynamic variant, records
     * aliases, and records each table's join relationship. Example: "requests" becomes "Requests",
     * or "Requests_1001" in helpdesk 1001 when that table exists.
     */
    private TreeMap<String, String> updateJoinRelationshipForNativeSQL(Vector fromTableList, LinkedHashMap<String, String> joinMap, LinkedHashMap<String, Boolean> tableRelationshipMap) throws Exception {
        TreeMap<String, String> aliasMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

        for (Object fromTableObject : fromTableList) {
            if (fromTableObject instanceof FromTable) {
                FromTable fromTable = (FromTable) fromTableObject;
                Object tableObject = fromTable.getTableName();
                if (tableObject instanceof String) {
                    String tableName = ((String) tableObject).trim();
                    tableName = getDynamicTableName(getDefinedTableName(tableName));
                    fromTable.setTableName(tableName);
                    String aliasName = fromTable.getAliasName();
                    if (aliasName != null) {
                        aliasMap.put(aliasName, fromTable.getTableName().toString());
                    }

                    updateJoinRelationshipForNativeSQL(fromTable, joinMap, tableRelationshipMap, aliasMap);
                }
            }
        }
        return aliasMap;
    }

    /**
     * Select-column qualifiers that are not known aliases are treated as table names and mapped to
     * the helpdesk's dynamic table, so they keep matching the renamed FROM tables.
     */
    private void updateSelectColumnsHelpdeskCriteria(Vector selectColumnList, TreeMap<String, String> aliasMap) throws Exception {
        for (int selectIter = 0; selectIter < selectColumnList.size(); selectIter++) {
            SelectColumn selectColumn = (SelectColumn) selectColumnList.get(selectIter);
            Vector columnExpression = selectColumn.getColumnExpression();
            for (int columnIter = 0; columnIter < columnExpression.size(); columnIter++) {
                Object columnObject = columnExpression.get(columnIter);
                if (columnObject instanceof TableColumn) {
                    TableColumn columnTable = ((TableColumn) columnObject);
                    if (columnTable.getTableName() != null) {
                        if (aliasMap.get(columnTable.getTableName()) == null) {
                            columnTable.setTableName(getDynamicTableName(columnTable.getTableName()));
                        }
                    }
                }
            }
        }
    }

    /**
     * Strips double quotes from non-subquery table names, aliases, and the column qualifiers and
     * names in join conditions, updating the vector in place. Example: "\"WorkOrder\"" becomes
     * WorkOrder. An error stops the pass and returns the vector as far as it got.
     */
    public Vector<FromTable> removeQuotes(Vector<FromTable> vector){
    try{
        for(int i=0; i<vector.size(); i++){
            FromTable fromTable = vector.get(i);
            Object table = fromTable.getTableName();
            if(!(table instanceof SelectQueryStatement)){
                String tableName = table.toString();
                String upperCase = tableName.toUpperCase();
                // Strings that still hold SELECT or FROM are unparsed subqueries and keep their
                // quotes.
                if(!(upperCase.contains("SELECT") || upperCase.contains("FROM"))){
                    fromTable.setTableName(tableName.replace("\"", ""));
                }
            }
            String aliasName = fromTable.getAliasName();
            if(aliasName != null){
                fromTable.setAliasName(aliasName.replace("\"",""));
            }
            Vector joinExp = fromTable.getJoinExpression();
            if(joinExp != null){
                for(int joinExpIter = 0; joinExpIter < joinExp.size(); joinExpIter++){
                    Object exp = joinExp.get(joinExpIter);
                    if(exp instanceof WhereExpression){
                        WhereExpression whereExpression = (WhereExpression) exp;
                        Vector whereItems = whereExpression.getWhereItems();
                        for(int whereIter = 0; whereIter < whereItems.size(); whereIter++){
                            Object where = whereItems.get(whereIter);
                            if(where instanceof WhereItem){
                                WhereItem whereItem = (WhereItem) where;
                                WhereColumn[] whereColumns = new WhereColumn[2];
                                whereColumns[0] = whereItem.getLeftWhereExp();
                                whereColumns[1] = whereItem.getRightWhereExp();
                                for(int whereColIter = 0; whereColIter < whereColumns.length; whereColIter++){
                                    WhereColumn whereColumn = whereColumns[whereColIter];
                                    if(whereColumn != null){
                                        Vector colExp = whereColumn.getColumnExpression();
                                        for(int leftIter = 0; leftIter < colExp.size(); leftIter++){
                                            Object column = colExp.get(leftIter);
                                            if(column instanceof TableColumn){
                                                TableColumn tableColumn = (TableColumn) column;
                                                String columnTable = tableColumn.getTableName();
                                                String columnName = tableColumn.getColumnName();
                                                if(columnTable != null){
                                                    tableColumn.setTableName(columnTable.replace("\"",""));
                                                }
                                                if(columnName != null){
                                                    tableColumn.setColumnName(columnName.replace("\"",""));
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }
            vector.set(i,fromTable);
        }
    }catch (Exception e){
        e.printStackTrace();
        out.log(Level.INFO,"exception occured while removing quotes in the FromTable");
    }
    return vector;
}

    /**
     * Runs the additional-field check for user fields and for department fields.
     */
    protected void checkForOtherPortalFields(SelectQueryStatement  selectQuery) throws Exception {
        String [] tableList = {"UserAdditionalFields","DepartmentAdditionalFields"};
        for(String table: tableList) {
            checkForOtherPortalFields(selectQuery, table);
        }
    }

    /**
     * Where the query uses the given additional-fields table, requires an alias for it and lets
     * select items name only fields configured in ColumnAliases. The allowed list is cached per
     * table and helpdesk, for example under "CurrentPortalUDF_UserAdditionalFields5".
     */
    protected void checkForOtherPortalFields(SelectQueryStatement  selectQuery, String udfTableName) throws Exception {
        FromClause fromClause = selectQuery.getFromClause();
        if(fromClause != null)
        {
            Vector tableList = removeQuotes(fromClause.getFromItemList());
            HashMap<String,String> aliasMap = new HashMap<String,String>(2);
            boolean containsAdditionalFields = false;
            for(Object object : tableList) {
                if(object instanceof FromTable) {
                    FromTable fromTable = ((FromTable)object);
                    String tableName = fromTable.getTableName().toString().trim();
                    // Names and aliases are unquoted, unbracketed and lowercased, so later lookups
                    // ignore case and quoting.
                    tableName = removeSquareBrackets(removeColumnQuotes(tableName)).trim().toLowerCase();
                    String aliasName = fromTable.getAliasName();
                    if (tableName.equalsIgnoreCase(udfTableName)) {
                        containsAdditionalFields = true;
                        if (aliasName == null) {
                            throw new Exception("Please use alias for " + udfTableName + " table");
                        }
                    }
                    if(aliasName != null) {
                        aliasName = removeSquareBrackets(removeColumnQuotes(aliasName.trim()));
                        aliasMap.put(aliasName.trim().toLowerCase(),tableName);
                    }else{
                        aliasMap.put(tableName,tableName);
                    }
                }
            }

            if (containsAdditionalFields == false) {
                return;
            }

            CacheRepository cacheRepository = CacheManager.getCacheRepository();
            ArrayList<String> fields = cacheRepository != null ? (ArrayList<String>) cacheRepository.getFromCache("CurrentPortalUDF_" + udfTableName + MDHThreadLocal.getHelpdesk()) : null;
            if(fields == null) {
                SelectQueryImpl fieldQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
                fieldQuery.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNALIASESID"));
                fieldQuery.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNNAME"));
                fieldQuery.setCriteria(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),udfTableName,2));
                DataObject fieldDO = PersistenceUtil.getPurePersistenceLite().get(fieldQuery);
                fields = new ArrayList<String>();
                Iterator<Row> rowIter = fieldDO.getRows("ColumnAliases");
                while(rowIter.hasNext()) {
                    Row row = rowIter.next();
                    fields.add(row.get("COLUMNNAME").toString().toLowerCase());
                }
                if(cacheRepository != null) {
                    cacheRepository.addToCache("CurrentPortalUDF_" + udfTableName + MDHThreadLocal.getHelpdesk(), fields, Collections.singletonList("ColumnAliases"));
                }
            }

            // check select statement
            Vector columnList = selectQuery.getSelectStatement().getSelectItemList();
            for(Object column : columnList) {
                columnCheck(column, aliasMap, fields, udfTableName);
            }
        }
    }

    /**
     * Walks one select item, recursing through expressions, functions, CASE and WHEN parts and
     * where items. An unqualified column named like a UDF column throws. A column qualified by the
     * UDF alias must appear in fields, and "*" or "alias.*" throw whenever the table is present.
     */
    private void columnCheck(Object column, HashMap<String, String> aliasMap, List fields, String udfTableName) throws Exception {
        boolean isUAFTablePresent = false;
        boolean isDeptAFTablePresent = false;

        for (String table_name : aliasMap.values()) {
            if (!udfTableName.equalsIgnoreCase(table_name)) {
                continue;
            }

            if ("UserAdditionalFields".equalsIgnoreCase(udfTableName)) {
                isUAFTablePresent = true;
            } else if ("DepartmentAdditionalFields".equalsIgnoreCase(udfTableName)) {
                isDeptAFTablePresent = true;
            }
            break;
        }

        if(column instanceof TableColumn) {
            TableColumn tableColumn = (TableColumn)column;
            String tempAliasName = tableColumn.getTableName();
            String tableName = null;
            if(tempAliasName != null) {
                // Unknown qualifiers leave tableName null, so such columns are checked as if
                // unqualified.
                tableName = aliasMap.get(removeSquareBrackets(removeColumnQuotes(tempAliasName.trim())).trim().toLowerCase());
            }

            String columnName = tableColumn.getColumnName().trim();
            if(tableName == null && (isUAFTablePresent || isDeptAFTablePresent) && columnName != null) {
                if(MetaDataUtil.getTableDefinitionByName(udfTableName).getColumnNames().stream()
                        .anyMatch(udfColumnName -> udfColumnName.equalsIgnoreCase(removeSquareBrackets(removeColumnQuotes(columnName))))) {
                    throw new Exception("Please use alias for all table column while querying " + udfTableName + " table");
                }
            }

            if (udfTableName.equalsIgnoreCase(tableName)) {
                isThisPortalField(columnName , fields, udfTableName);
            }
        } else if(column instanceof SelectColumn) {
            SelectColumn selectColumn = (SelectColumn) column;
            Vector columnExpression = selectColumn.getColumnExpression();
            // Star selections arrive as short expressions with a "*" string. The trailing comma is
            // removed before the check, so "*," is treated like "*".
            if(columnExpression != null && columnExpression.size() <= 2 && columnExpression.stream().filter(obj -> obj instanceof String).anyMatch(obj -> obj.equals("*") || obj.equals(".*")))
            {
                String selectColumnExpressionString = selectColumn.toString();
                selectColumnExpressionString = selectColumnExpressionString != null ? selectColumnExpressionString.trim() : null;
                if(",".equals(selectColumn.getEndsWith()) && selectColumnExpressionString != null) {
                    selectColumnExpressionString = selectColumnExpressionString.substring(0, selectColumnExpressionString.lastIndexOf(","));
                }
                if ("*".equals(selectColumnExpressionString)) {
                    isThisPortalField(selectColumnExpressionString, fields, udfTableName);
                }

                if (selectColumnExpressionString != null && selectColumnExpressionString.contains(".*")) {
                    isThisPortalField(selectColumnExpressionString, fields, udfTableName);
                }
            }
            columnCheck(columnExpression, aliasMap, fields, udfTableName);
        }
        else if(column instanceof FunctionCalls) {
            FunctionCalls functionCalls = (FunctionCalls)column;
            columnCheck(functionCalls.getFunctionArguments(), aliasMap, fields, udfTableName);
        }
        else if(column instanceof WhenStatement) {
            WhenStatement whenStatement = (WhenStatement)column;
            columnCheck(whenStatement.getThenStatement(), aliasMap, fields, udfTableName);
            columnCheck(whenStatement.getWhenCondition(), aliasMap, fields, udfTableName);
        }
        else if(column instanceof CaseStatement) {
            CaseStatement caseStatement = (CaseStatement)column;
            columnCheck(caseStatement.getElseStatement(), aliasMap, fields, udfTableName);
            columnCheck(caseStatement.getFunctionCall(), aliasMap, fields, udfTableName);
            columnCheck(caseStatement.getCaseCondition(), aliasMap, fields, udfTableName);
            columnCheck(caseStatement.getWhenClauseList(), aliasMap, fields, udfTableName);
        }
        else if(column instanceof WhereExpression) {
            WhereExpression whereExpression = (WhereExpression)column;
            columnCheck(whereExpression.getWhereItems(), aliasMap, fields, udfTableName);
        }
        else if(column instanceof WhereColumn) {
            WhereColumn whereColumn = (WhereColumn)column;
            columnCheck(whereColumn.getColumnExpression(), aliasMap, fields, udfTableName);
        }
        else if(column instanceof WhereItem) {
            WhereItem whereItem = (WhereItem)column;
            columnCheck(whereItem.getLeftWhereExp(), aliasMap, fields, udfTableName);
            columnCheck(whereItem.getRightWhereExp(), aliasMap, fields, udfTableName);
            columnCheck(whereItem.getRightWhereSubQuery(), aliasMap, fields, udfTableName);
        } else if(column instanceof Vector) {
            Vector columns = (Vector)column;
            for(Object object : columns) {
                columnCheck(object, aliasMap, fields, udfTableName);
            }
        }
    }

    /**
     * Throws for "*" or any ".*" field. Otherwise the unquoted, lowercased name must equal an
     * entry of fields. Example: "u.\"Col\"" missing from the list throws "Column not found".
     */
    private void isThisPortalField(String field, List fields, String udfTableName) throws Exception {
        if("*".equals(field) || (field != null && !field.isEmpty() && field.contains(".*"))) {
            throw new Exception("All columns (*) not allowed when " + udfTableName + " table is used");
        }

        String tempField = field.trim().toLowerCase();
        boolean isFieldPresent = false;
        for(Object temp : fields){
            if(removeSquareBrackets(removeColumnQuotes(tempField)).trim().equals(temp.toString())) {
                isFieldPresent = true;
                break;
            }
        }
        if(isFieldPresent == false){
            throw new Exception("Column not found: "+field);
        }
    }

    /**
     * Example: "[Name]" becomes "Name"; text without both brackets is returned unchanged.
     */
    private static String removeSquareBrackets(String value) {
        if(value.startsWith("[") && value.endsWith("]")) {
            value = value.substring(value.indexOf("[") + 1, value.lastIndexOf("]"));
        }
        return value;
    }


	// Strips the surrounding double quotes from a quoted column name.
	private static String removeColumnQuotes(String str) {
		
		// Example: "\"Name\"" becomes Name. A lone quote character is left alone, because its
		// first and last index are equal.
		if (str.contains("\"") && str.indexOf("\"") != str.lastIndexOf("\"") && str.startsWith("\"") && str.endsWith("\"")) {
			str=str.substring(str.indexOf("\"") + 1, str.lastIndexOf("\""));
		}
		
		return str;
	}


    
    /**
     * Reads only the first condition of the first ON expression, and only a column-to-column one.
     * Each qualifier is resolved through aliasMap or else treated as a table name. The side that
     * is not this FROM table becomes its parent: joinMap[child] = parent and
     * tableRelationshipObj["parent_child"] = whether the columns follow an FK. Example: "JOIN B ON
     * A.X = B.Y" stores B→A and "A_B".
     */
    private void updateJoinRelationshipForNativeSQL(FromTable fromTable, Map joinRelationshipObj, final Map tableRelationshipObj, final Map aliasMap) throws Exception {

        out.log(Level.FINE, "updateJoinRelationshipForNativeSQL() method called. FromTable: {0}", fromTable.toString());

        final Vector joinExpression = fromTable.getJoinExpression();

        if (joinExpression != null) {
            Object where = joinExpression.get(0);
            if (where instanceof WhereExpression) {

                final WhereExpression whereExpression = (WhereExpression) where;
                final Object whereItem = whereExpression.getWhereItem().get(0);

                if(whereItem instanceof WhereItem) {
                    final WhereItem onCondition = (WhereItem) whereItem;

                    final WhereColumn leftCondition = onCondition.getLeftWhereExp();

                    final WhereColumn rightCondition = onCondition.getRightWhereExp();

                    final Object leftColumnExpression = leftCondition.getColumnExpression().get(0);
                    final Object rightColumnExpression = rightCondition.getColumnExpression().get(0);

                    if(leftColumnExpression instanceof TableColumn  && rightColumnExpression instanceof TableColumn) {

                        final TableColumn leftTableColumn = (TableColumn) leftColumnExpression;
                        final TableColumn rightTableColumn = (TableColumn) rightColumnExpression;

                        final TableColumn[] tableColumns = new TableColumn[]{leftTableColumn, rightTableColumn};
                        String[] tableNames = new String[2];
                        String[] columnNames = new String[2];
                        String parentTableName = "";
                        String baseTableName = getDefinedTableName(fromTable.getTableName().toString());
                        String tableName = "";
                        String aliasName = "";
                        Object name = null;

                        for(int i = 0; i < 2; i++) {

                            aliasName = tableColumns[i].getTableName();

                            // A condition without qualifiers cannot be attributed to a table, so
                            // nothing is recorded.
                            if (aliasName == null) {
                                out.log(Level.FINE, "No alias name in the condition, so returning");
                                return;
                            }

                            aliasName = aliasName.replace("\"", "");

                            name = aliasMap.get(aliasName);
                            if(name instanceof String) 
                            {
                                tableName = (String) name;
                                tableNames[i] = getDefinedTableName(tableName);
                            }
                            else
                            {
                                // A qualifier that is a table name rather than an alias is
                                // rewritten in place to the helpdesk's dynamic table.
                                tableNames[i] = getDynamicTableName(getDefinedTableName(aliasName));
                                tableColumns[i].setTableName(tableNames[i]);
                            }

                            columnNames[i] = tableColumns[i].getColumnName().replace("\"", "");
                        }

                        if(tableNames[0].equals(baseTableName)) {
                            parentTableName = tableNames[1];
                        }
                        else {
                            parentTableName = tableNames[0];
                        }

                        boolean hasRelationShipColumn = true;

                        if(!hasRelationshipBetweenTables(tableNames[0], tableNames[1], columnNames[0],  columnNames[1])) {
                            hasRelationShipColumn = false;
                        }

                        out.log(Level.INFO, "Putting entry in joinRelationshipObj and tableRelationshipObj maps. Base table: {0}, Parent table: {1}, hasRelationship: {2}", new Object[] {baseTableName, parentTableName, hasRelationShipColumn});

                        joinRelationshipObj.put(baseTableName, parentTableName);
                        tableRelationshipObj.put(parentTableName + "_" + baseTableName, hasRelationShipColumn);
                    }
                }
            }
        }
    }


    /**
     * Compares the raw table names of the FROM items; subquery items never match.
     */
    private boolean isTableAlreadyJoined(final Vector tableObjs, final String tableName) {

        FromTable fromTable = null;
        boolean flag = false;
        for (int i = 0; i < tableObjs.size(); i++) {
            fromTable = (FromTable) tableObjs.get(i);
            if (fromTable.getTableName() instanceof String) {
                if (fromTable.getTableName().equals(tableName)) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * Lists the tables joined from tableName, plus tableName itself, all in defined spelling.
     */
    private List getReferencedJoinTables(Map<String, String> joinRelationshipObj, String tableName) {

        List<String> referencedJoinTables = new ArrayList<String>();
        try {
            for(Map.Entry<String, String> entry : joinRelationshipObj.entrySet()) {
                if(tableName.equalsIgnoreCase(entry.getValue())) {
                    referencedJoinTables.add(getDefinedTableName(entry.getKey()));
                }
            }
            referencedJoinTables.add(getDefinedTableName(tableName));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return referencedJoinTables;
    }

    /**
     * Returns the spelling stored in the referred MDH list, then in the user PK list, ignoring
     * case. Example: "REQUESTS" becomes "Requests" when listed; unlisted names are returned as
     * given.
     */
    private String getDefinedTableName(final String tableName) throws Exception {
        for (Object mdhTable : getReferredMDHTables()) {
            if (mdhTable.toString().equalsIgnoreCase(tableName)) {
                return mdhTable.toString();
            }
        }
        
        for (String userTable : referredPKUserTables) {
            if (userTable.equalsIgnoreCase(tableName)) {
                return userTable;
            }
        }
        
        return tableName;
    }

    /**
     * Collects the tables whose FK points at a PK column of tableName, apart from PortalUsers and
     * PortalTechnicians, and maps each to its referencing column. A table seen a second time has
     * the columns of all its FKs merged into a list. The walk continues into a child only when
     * some grandchild refers to that same child column.
     */
    private void loadReferredTables(final String tableName, final Map referredTableObj) throws Exception {

        final List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);

        if (referringTables != null && referringTables.size() > 0) {

            for (ForeignKeyDefinition fkd : referringTables) {
                TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(tableName);
                List<String> pkColumns = tableObj.getPrimaryKey().getColumnList(); 

                // If the referenced (parent) column is part of the parent PK, then add the corresponding (child) table.
                if (pkColumns.contains(fkd.parentColumnNames().get(0)) && !"PortalUsers".equals(fkd.getSlaveTableName()) && !"PortalTechnicians".equals(fkd.getSlaveTableName())) {
                    if (!referredTableObj.containsKey(fkd.getSlaveTableName())) {
                        Map relationshipColumns = getRelationshipColumns(tableName, fkd.getSlaveTableName(), false);
                        referredTableObj.put(fkd.getSlaveTableName(), relationshipColumns.get(fkd.getSlaveTableName()));
                        List<ForeignKeyDefinition> fkdReferringTables = MetaDataUtil.getReferringForeignKeyDefinitions(fkd.getSlaveTableName());
                        if (fkdReferringTables != null && fkdReferringTables.size() > 0) {
                            for (ForeignKeyDefinition fkdReferringTable : fkdReferringTables) {
                                Map<String, String> fkdRelationshipColumns = getRelationshipColumns(fkd.getSlaveTableName(), fkdReferringTable.getSlaveTableName(), false);
                                // The walk goes one level deeper only when the grandchild's FK
                                // uses the child column that holds the propagated key.
                                if (relationshipColumns.get(fkd.getSlaveTableName()).equals(fkdRelationshipColumns.get(fkd.getSlaveTableName()))) {
                                    loadReferredTables(fkd.getSlaveTableName(), referredTableObj);
                                    break;
                                }
                            }
                        }
                    } else {
                        ArrayList columnNames = new ArrayList();
                        if (referredTableObj.get(fkd.getSlaveTableName()) instanceof String) {
                            columnNames.add((String) referredTableObj.get(fkd.getSlaveTableName()));
                        } else {
                            columnNames = (ArrayList) referredTableObj.get(fkd.getSlaveTableName());
                        }

                        // If there are multiple Foreign Key Columns then, need to add all those columns in the referredTableObj map.
                        Map relationshipColumns = getRelationshipColumns(tableName, fkd.getSlaveTableName(), true);

                        for (Object fkColumnName : (ArrayList) relationshipColumns.get(fkd.getSlaveTableName())) {
                            if (!columnNames.contains((String) fkColumnName)) {
                                columnNames.add((String) fkColumnName);
                            }
                        }

                        referredTableObj.put(fkd.getSlaveTableName(), columnNames);
                    }
                }
            }
        }
    }
    
    /**
     * Handles both stored shapes, a single column name or a list of names.
     */
    protected boolean isColumnReferringUserTable(String tableName, String columnName) {
        if (referredUserTables.containsKey(tableName)) {
        	final Object referredColumnObj = referredUserTables.get(tableName);
            if ((referredColumnObj instanceof String && referredColumnObj.equals(columnName)) || (referredColumnObj instanceof ArrayList && ((ArrayList) referredColumnObj).contains(columnName))) {
            	return true;
            }
        }
        return false;
    }
    
    protected boolean isColumnReferringCITable(String tableName, String columnName) {
        if (referredCITables.containsKey(tableName)) {
            final Object referredColumnObj = referredCITables.get(tableName);
            if ((referredColumnObj instanceof String && referredColumnObj.equals(columnName)) || (referredColumnObj instanceof ArrayList && ((ArrayList) referredColumnObj).contains(columnName))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the children whose primary key contains the column referring to userTable, unless they
     * are already listed or are direct tables; it reads mdhtables, so direct tables must be known
     * first. Recursion continues only through SDUser.
     */
    private void loadUserReferredTables(String userTableName) throws Exception {
    	
        final List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions(userTableName);
        
        if (referringTables != null && referringTables.size() > 0) {
            
        	
        	for (ForeignKeyDefinition fkd : referringTables) {
            	
        		Map<String, String> relationshipColumns = getRelationshipColumns(userTableName, fkd.getSlaveTableName(), false);
        		
        		TableDefinition childTableObj = MetaDataUtil.getTableDefinitionByName(fkd.getSlaveTableName());
        		List<String> childPkColumns = childTableObj.getPrimaryKey().getColumnList(); 
                
            	if (!referredPKUserTables.contains(fkd.getSlaveTableName()) && !mdhtables.contains(fkd.getSlaveTableName()) && childPkColumns.contains(relationshipColumns.get(fkd.getSlaveTableName()))) {
            		
            		referredPKUserTables.add(fkd.getSlaveTableName());
            		 
            		if("SDUser".equals(fkd.getSlaveTableName())) {
            			loadUserReferredTables(fkd.getSlaveTableName());
            		}
            	}
            }
        }
    }
    
    /**
     * Appends the helpdesk suffix to view names. Example: "Requests" in helpdesk 5 gives
     * "Requests_HD_5"; "Requests_HD_5" in helpdesk 5 is returned unchanged. The default helpdesk,
     * org admin operations and names with RelView, ChooserListTypeInline or Changes also come back
     * unchanged.
     */
    public String getPortalViewName(final String viewName) {

        try {
            final Long helpdeskId = MDHThreadLocal.isOrgAdminOperationEnabled() ? getDefaultHelpdeskId() : MDHThreadLocal.getHelpdesk();

            Long origViewHelpdeskId = null;

            if (viewName != null && helpdeskId != null) {

                // No instance view name exists. Return the original one. For e.g. "Requests_HD_"
                if (viewName.lastIndexOf("_HD_") > 0) {

                    try {
                        // A non-numeric text after "_HD_" makes the name count as already final,
                        // and it is returned as is.
                        origViewHelpdeskId = Long.valueOf(viewName.substring(viewName.lastIndexOf("_HD_") + 4, viewName.length()));

                    } catch (final NumberFormatException num) {
                        return viewName;
                    }
                }

                if (!viewName.contains("RelView") && !viewName.equals("ChooserListTypeInline") && !viewName.equals("Changes") && !isDefaultHelpdesk(helpdeskId) && !helpdeskId.equals(origViewHelpdeskId)) {
                    return viewName + "_HD_" + helpdeskId;
                }

                return viewName;
            } else if (helpdeskId == null) {
                // A null helpdesk is reported through the catch below, and the name is returned
                // unchanged.
                throw new Exception("Servicedesk instance ID cannot be NULL.");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return viewName;
    }

    /**
     * Tells whether the dynamic-table lists are current. With a repository: true when they were
     * loaded locally while caching was off, or when DYNAMIC_TABLES_CACHE holds "true". Without a
     * repository, the local flag is trusted only during a migration. Any error means stale.
     */
    private boolean hasDynamicTableCache() {

        try {
            final Object cacheRepositoryObj = CacheManager.getCacheRepository();

            SDPCacheRepositoryImpl cacheRepository = null;

            if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
                cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
            }

            if (cacheRepository != null) {
            	
            	if(isDynamicTablesLoaded && !cacheRepository.getCachingStatus()) {
            		return true;
            	}
            	
                List tables = new ArrayList();
                tables.add("DynamicTables");
                String dynamicData = (String) cacheRepository.getFromCommonCache("DYNAMIC_TABLES_CACHE", tables, true);

                if (!Boolean.valueOf(dynamicData)) {
                    return false;
                }
            } else {

                if (!isMigrationOperationInvoked()) {
                    return false;
                }

                return isDynamicTablesLoaded;
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Error while fetching dynamic table details from cache.");
            return false;
        }

        return true;
    }


    /**
     * Merges the DynamicTables rows (filtered on HELPDESKID against null) into the table lists,
     * then marks DYNAMIC_TABLES_CACHE as "true". Only a change in count is acted on: fewer names
     * remove the vanished ones from all three lists, more names add each one through
     * addToMDHTableLocalCache. Errors are logged and leave the previous snapshot in place.
     */
    private void loadDynamicTables() {

        out.log(Level.FINE, "Loading dynamic table");

        try {

            final List<String> tableList = new ArrayList<String>();
            final List<String> existingTableList = dynamicTablesList == null ? new ArrayList<String>() : dynamicTablesList;
            Row rowObj = null;

            final DataObject dObject = DataAccess.get("DynamicTables", new Criteria(Column.getColumn("DynamicTables", "HELPDESKID"), null, 1));

            if (dObject.containsTable("DynamicTables")) {

                for (Iterator it = dObject.getRows("DynamicTables"); it.hasNext(); ) {
                    rowObj = (Row) it.next();
                    tableList.add((String) rowObj.get("TABLENAME"));
                }
            }

            if (existingTableList != null) {

                // Dynamic table deleted scenario.
                if (existingTableList.size() > tableList.size()) {

                    for (String tableName : existingTableList) {

                        if (!tableList.contains(tableName)) {

                            if (mdhtables.contains(tableName)) {
                                mdhtables.remove(tableName);
                            }

                            if (referredMDHTables.contains(tableName)) {
                                referredMDHTables.remove(tableName);
                            }

                            if (referredNullableMDHTables.contains(tableName)) {
                                referredNullableMDHTables.remove(tableName);
                            }
                        }
                    }
                } else if (existingTableList.size() < tableList.size()) {

                    for (String tableName : tableList) {
                        addToMDHTableLocalCache(tableName);
                    }
                }
            } else if (tableList.size() > 0) {

                for (String tableName : tableList) {

                    if (!referredMDHTables.contains(tableName)) {
                        addToMDHTableLocalCache(tableName);
                    }
                }
            }

            final Object cacheRepositoryObj = CacheManager.getCacheRepository();

            SDPCacheRepositoryImpl cacheRepository = null;

            if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
                cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
            }

            // Mark the dynamic tables as loaded in the common cache.
            if (cacheRepository != null) {
            	List tables = new ArrayList();
                tables.add("DynamicTables");
                cacheRepository.addToCommonCache("DYNAMIC_TABLES_CACHE", Boolean.TRUE.toString(),
                		tables);
                
                // With caching off this node trusts its own flag, and removing the LB marker makes
                // the other nodes rebuild their lists.
                if(!cacheRepository.getCachingStatus()) {
                	isDynamicTablesLoaded = true;
                	reloadMultiPortalTablesForLB(); // Reloading multiportal tables for all other instances in LB / other nodes.
                }
            } else if (isMigrationOperationInvoked()) {
                isDynamicTablesLoaded = true;
            }

            // The snapshot is replaced only after a successful pass, so a failed load compares
            // against the old list next time.
            this.dynamicTablesList = tableList;
        } catch (Exception e) {
            out.log(Level.INFO, "Error while loading dynamic table details into cache.");
        }
    }
    
    /**
     * Classifies one dynamic table. A direct FK to HelpDeskDetails.ID puts it in the direct and
     * referred lists, and in the nullable list when HELPDESKID is nullable. Otherwise it inherits
     * referred or nullable status from any of its master tables.
     */
    private void addToMDHTableLocalCache(String tableName) throws Exception {

        try {
            // Tables that hold the helpdesk column directly are added to the local caches.
            if (isDirectHelpdeskTable(tableName)) {
                if (!mdhtables.contains(tableName)) {
                    mdhtables.add(tableName);
                }

                if (!referredMDHTables.contains(tableName)) {
                    referredMDHTables.add(tableName);
                }

                if (MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName("HELPDESKID").isNullable()) {
                    if (!referredNullableMDHTables.contains(tableName)) {
                        referredNullableMDHTables.add(tableName);
                    }
                }
                return;
            }

            // Otherwise the table is referred if one of its master tables is referred.
            try {
                // This probe call makes tables with no usable metadata return quietly before the
                // loop.
                MetaDataUtil.getMasterTableNames(tableName);
            } catch (Exception e) {
                return;
            }

            for (Object masterTable : MetaDataUtil.getMasterTableNames(tableName)) {
                if (referredMDHTables.contains(masterTable.toString()) && !referredMDHTables.contains(tableName)) {
                    referredMDHTables.add(tableName);
                }

                if (referredNullableMDHTables.contains(masterTable.toString()) && !referredNullableMDHTables.contains(tableName)) {
                    referredNullableMDHTables.add(tableName);
                }
            }

        } catch (Exception e) {
            out.log(Level.INFO, "While loading dynamic table cache, The table {0} which is not exist in DB but present in the dynamic table", tableName);
            e.printStackTrace();
        }


    }

    /**
     * The method returns dynamic table name for the corresponding template table name. In helpdesk 1001, for Requests return Requests_1001.
     * Returns the template table name if the dynamic table does not exist.
     */
    public String getDynamicTableName(String templateTableName) {

        // Any metadata lookup error returns the template name, so callers always get a usable
        // name.
        try {
            final Long helpdeskId = MDHThreadLocal.getHelpdesk();
            // The default helpdesk uses the template tables themselves and is never given a
            // suffixed name.
            if (helpdeskId == null || isDefaultHelpdesk(helpdeskId)) {
                return templateTableName;
            } else {
                final TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(templateTableName + "_" + helpdeskId);
                if (tableObj == null) {
                    return templateTableName;
                }
                return tableObj.getTableName();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return templateTableName;
    }

    /**
     * Lazily loaded once; it stays null while HelpDeskStatusDefinition is empty or failing.
     */
    public Map<Long, String> getPortalStatusDetails() {

        try {
            if (portalStatus == null) {
                loadPortalStatusDetails();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return portalStatus;
    }

    private void loadPortalStatusDetails() throws Exception {

        DataObject dObject = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("HelpDeskStatusDefinition", (Criteria) null);

        if (dObject.containsTable("HelpDeskStatusDefinition")) {

            portalStatus = new LinkedHashMap<Long, String>();

            Row rowObj = null;
            for (Iterator it = dObject.getRows("HelpDeskStatusDefinition"); it.hasNext();) {
            	rowObj = (Row) it.next();
            	portalStatus.put((Long) rowObj.get("ID"), (String) rowObj.get("INTERNAL_NAME"));
            }
        }
    }

    /**
     * Null type ids return null without loading the map.
     */
    public String getPortalShortName(Long typeID) throws Exception {
        return typeID != null ? getPortalTypeShortNames().get(typeID) : null;
    }

    
    public String getPortalShortNameForHelpdesk() throws Exception {
    	return getPortalShortNameForHelpdesk(MDHThreadLocal.getHelpdesk());
    }

	
	/**
	 * Returns the SHORT_NAME of the helpdesk's type, from an id-to-short-name map cached as
	 * PORTAL_SHORTNAME_FOR_HELPDESK_CACHE. A null id throws. Helpdesks without a type row are
	 * missing, so the result is null for them.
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
			sql.addJoin(new Join("HelpDeskDetails", "HelpDeskTypeDefinition", new String[] { "TYPEID" }, new String[] { "ID" }, 1));
			DataObject dObject = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(sql);
			if (dObject.containsTable("HelpDeskDetails")) {
				Row rowObj = null; Long id = null;
				for(Iterator it = dObject.getRows("HelpDeskDetails") ; it.hasNext() ;) {
					rowObj = (Row) it.next();
					id = rowObj.getLong("ID");
					rowObj = dObject.getRow("HelpDeskTypeDefinition", new Criteria(Column.getColumn("HelpDeskTypeDefinition", "ID"), rowObj.getLong("TYPEID"), 0));
					if (rowObj != null) {
						((CustomMap) portalShortNamesForHelpdesk).add(id, rowObj.getString("SHORT_NAME"));
					}
				}
				if(cacheRepository != null) {
					cacheRepository.addToCommonCache("PORTAL_SHORTNAME_FOR_HELPDESK_CACHE", portalShortNamesForHelpdesk, tables);
				}
			}
		}
		return portalShortNamesForHelpdesk.get(helpdeskID);
	}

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
	 * Fills portalTypes and portalTypeShortNames in one pass, so both are loaded or both stay as
	 * they were.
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
		// The role name is matched exactly, and the first ProjectRoles row returned supplies the
		// id.
		Criteria cri = new Criteria(new Column("ProjectRoles", "ROLENAME"), roleName, 0);
		DataObject dObject = PersistenceUtil.getPurePersistenceLite().get("ProjectRoles", cri);
		if(dObject.containsTable("ProjectRoles")) {
			return (Long) dObject.getFirstRow("ProjectRoles").get("ROLEID");
		} else {
			return null;
		}
	}


	/**
	 * Return the PK ID of PortalUser table.
	 */
	protected Long getPortalUserPKID(Long userID) throws Exception {
		// The query filters only on USERID, so the first PortalUsers row returned decides the id.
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
		return isPortalTechnicianAlreadyExist(userId, MDHThreadLocal.getHelpdesk());
	}

	/**
	 * True when the user has an ACTIVE PortalUsers row in that helpdesk joined to a
	 * PortalTechnicians row with the same ID.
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

	/**
	 * True whenever an AaaLogin row exists for the user; helpdeskID takes no part in the query.
	 */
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
	 * Same join as the active check, but looks for a RESIGNED PortalUsers row.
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
	 * Checks every portal from getAvailablePortals except helpdeskID, so status and ownership
	 * rules do not hide memberships. A null helpdeskID checks all of them.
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

		// Errors are logged at INFO and reported as not an owner.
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
	 * Scans the cached HelpDeskOwners rows of every helpdesk for the user.
	 */
	public boolean isPortalOwnerInAnyPortal(Long userID) throws Exception {
		DataObject dObject = getHelpDeskDetailsDOCache();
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
	 * Loads one DataObject with helpdesk rows and their owners, sequences, logo, additional info,
	 * type, status and requester criteria, using criteria on creationHelpdeskId and the Custom
	 * type. It is cached as HELPDESKDETAILS_CACHE_DO against the six listed tables, and errors
	 * return null.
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
	 * Loaded on the first call and kept for the life of the instance.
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
	 * Answers from the snapshot of the last loadDynamicTables.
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

	
    /**
     * A helpdesk is IT when its type row has SHORT_NAME "it". The list of IT helpdesk ids is built
     * from the cached details DataObject and stored as IT_HELPDESKS. A null id throws.
     */
    public boolean isITHelpdesk(Long helpdeskID) throws Exception
    {
        if (helpdeskID == null)
        {
            throw new Exception("Servicedesk instance ID cannot be NULL.");
        }
        
        SDPCacheRepositoryImpl cacheRepositoryObj = null;
        Object objRepo = CacheManager.getCacheRepository();
        if (objRepo instanceof SDPCacheRepositoryImpl)
        {
        	cacheRepositoryObj = (SDPCacheRepositoryImpl)objRepo;
        }
        
        List tables = new ArrayList();
        tables.add("HelpDeskDetails");

        ArrayList<Long> itHelpdeskIDs = null;
        if (cacheRepositoryObj != null)
        {
	        itHelpdeskIDs = (ArrayList<Long>) cacheRepositoryObj.getFromCache("IT_HELPDESKS", tables, true);
        }
        if (itHelpdeskIDs == null)
        {
        	Criteria cri = null;
        	Iterator it = null;
	        
	        Long typeId = null;
	        Row rowObj = null;
	       
	        DataObject dObject = getHelpDeskDetailsDOCache();
	        if (dObject.containsTable("HelpDeskDetails") && dObject.containsTable("HelpDeskTypeDefinition"))
	        {
	        	itHelpdeskIDs = new ArrayList<Long>();
	
		        cri = new Criteria(Column.getColumn("HelpDeskTypeDefinition", "SHORT_NAME"), "it", 0);
		        rowObj = dObject.getRow("HelpDeskTypeDefinition", cri);
		        if (rowObj != null)
		        {
		            typeId = (Long)rowObj.get("ID");
		            cri = new Criteria(Column.getColumn("HelpDeskTypeDefinition", "ID"), typeId, 0);
		            for (it = dObject.getRows("HelpDeskDetails", cri); it.hasNext();)
		            {
		                rowObj = (Row)it.next();
		                itHelpdeskIDs.add((Long)rowObj.get("ID"));
		            }
		        }
	        }
	        if (cacheRepositoryObj != null)
	        {
	        	cacheRepositoryObj.addToCache("IT_HELPDESKS", itHelpdeskIDs, tables);
	        }
        }
         
        return itHelpdeskIDs.contains(helpdeskID);
    }
    public Map<Long,String> getITPortals() throws Exception
    {
        return getPortalsForShortName("it");
    }
    
    /**
     * Maps the ids of helpdesks whose type has the given SHORT_NAME to their DISPLAYNAME; an
     * unknown short name gives an empty map.
     */
    private Map<Long,String> getPortalsForShortName(String name) throws Exception
    {
        Map<Long,String> portals = new HashMap<Long,String>();
                
        Criteria cri = null;
        Iterator it = null;
        
        Long typeId = null;
        Row rowObj = null;
       
        DataObject dObject = getHelpDeskDetailsDOCache();
        if (dObject.containsTable("HelpDeskDetails") && dObject.containsTable("HelpDeskTypeDefinition"))
        {
	        cri = new Criteria(Column.getColumn("HelpDeskTypeDefinition", "SHORT_NAME"), name, 0);
	        rowObj = dObject.getRow("HelpDeskTypeDefinition", cri);
	        if (rowObj != null)
	        {
	            typeId = (Long)rowObj.get("ID");
	            cri = new Criteria(Column.getColumn("HelpDeskTypeDefinition", "ID"), typeId, 0);
	            for (it = dObject.getRows("HelpDeskDetails", cri); it.hasNext();)
	            {
	                rowObj = (Row)it.next();
	                portals.put((Long)rowObj.get("ID"), (String)rowObj.get("DISPLAYNAME"));
	            }
	        }
        }        
        return portals;
    }
    
    public boolean isRequestersConfigured() throws Exception
    {
        return isRequestersConfigured(MDHThreadLocal.getHelpdesk());
    }
    
    /**
     * True when the helpdesk's IS_ALLUSER_AS_REQUESTER holds any non-null value, true or false. A
     * null id throws.
     */
    public boolean isRequestersConfigured(Long helpdeskID) throws Exception
    {
	    if (helpdeskID == null)
	    {
	        throw new Exception("Servicedesk instance ID cannot be NULL.");
	    }
        Row rowObj = null;
       
        DataObject dObject = getHelpDeskDetailsDOCache();
        if (dObject.containsTable("HelpDeskAdditionalInfo"))
        {
        	rowObj = dObject.getRow("HelpDeskAdditionalInfo", new Criteria(Column.getColumn("HelpDeskAdditionalInfo", "HELPDESKID"), helpdeskID, 0));
        	if (rowObj != null && rowObj.get("IS_ALLUSER_AS_REQUESTER") != null)
        	{
        		return true;
        	}
        }     
        return false;
    }
    
    /**
     * Collects the AaaRole names of the CUDRoles rows. An error stops the pass and keeps the names
     * gathered so far.
     */
    private void loadCUDRoles()
    {
    	try
    	{
    		cudRoles = new ArrayList<>();
    		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("CUDRoles"));
    		sqImpl.addSelectColumn(Column.getColumn("CUDRoles", "*"));
    		sqImpl.addJoin(new Join("CUDRoles", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, 1));
    		sqImpl.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
    		sqImpl.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
    		DataObject cudRolesDO = getAllHelpdeskData(sqImpl);
    		
    		Row aaroleRow = null;
    		Iterator it = cudRolesDO.getRows("CUDRoles");
    		while(it.hasNext())
    		{
    			Row row = (Row) it.next();
    			aaroleRow = cudRolesDO.getRow("AaaRole", new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), row.get("ROLE_ID"), 0, true));
    			cudRoles.add((String)aaroleRow.get("NAME"));
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    public ArrayList<String> getCUDRoles()
    {
    	// An empty list is loaded again, so an empty CUDRoles table is queried on every call.
    	if (cudRoles == null || cudRoles.size() == 0)
    	{
    		loadCUDRoles();
    	}
    	return cudRoles;
    }
    
    /**
     * Linear search of the status map by INTERNAL_NAME; null names and unknown names return null.
     */
    public Long getPortalStatusId(String portalStatusName)
    {
    	Map<Long, String> portalStatusDetails = getPortalStatusDetails();
    	if (portalStatusName != null)
    	{
    		for (Long portalStatusId : portalStatusDetails.keySet())
    		{
    			if (portalStatusDetails.get(portalStatusId).equals(portalStatusName))
    			{
    				return portalStatusId;
    			}
    		}
    	}
    	return null;
    }
    
    /**
     * Messages are keyed by thread id, so each thread sees only its own. The map is created on
     * first use.
     */
    public void setMDHErrorMessage(Long threadId, String message) 
	{
		if (threadErrorMessages == null)
		{
			threadErrorMessages = new HashMap<>();
		}
		threadErrorMessages.put(threadId, message);
	}

	public String getMDHErrorMessage(Long threadId) 
	{
		if (threadErrorMessages == null)
		{
			return null;
		}
		return threadErrorMessages.get(threadId);
	}

	public void removeMDHErrorMessage(Long threadId) 
	{
		if (threadErrorMessages != null)
		{
			threadErrorMessages.remove(threadId);
		}
	}
	
	/**
	 * Uses the MDHUsers user, falling back to the thread user when there is none.
	 */
	public boolean isOrganizationAdmin()
	{
		try
		{
			Long userId = MDHUsers.getInstance().getUserId();
			if(userId == null)
			{
				userId = MDHThreadLocal.getUserId();
			}
			return isOrganizationAdmin(userId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * The current user's own role list is checked first; any other user is looked up in the cached
	 * list of organization admins.
	 */
	public boolean isOrganizationAdmin(Long userId)
	{
		try
		{	
			if (userId == null)
			{
				return false;
			}
			Long currentUserId = MDHUsers.getInstance().getUserId();
			if (currentUserId != null && currentUserId.equals(userId))
			{
				if (MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin"))
				{
					return true;
				}
			}
			return getAllOrganizationAdmins().contains(userId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the USER_IDs of ACTIVE users holding the SDOrgAdmin role, cached as
	 * ORGANIZATION_ADMIN against AaaAuthorizedRole. An empty result is not cached, so it is
	 * queried again on the next call.
	 */
	public ArrayList getAllOrganizationAdmins()
	{
		Object objRepo = CacheManager.getCacheRepository();
		SDPCacheRepositoryImpl cacheRepository = null;
		if (objRepo instanceof SDPCacheRepositoryImpl)
		{
			cacheRepository = (SDPCacheRepositoryImpl) objRepo;
		}
		ArrayList tableNames = new ArrayList();
		tableNames.add("AaaAuthorizedRole");
		ArrayList orgAdminUsers = (ArrayList)cacheRepository.getFromCache("ORGANIZATION_ADMIN", tableNames, false);
		try 
		{
			if (orgAdminUsers == null)
			{				
				orgAdminUsers = new ArrayList();
				SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
				sql.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
				sql.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
				sql.addSelectColumn(Column.getColumn("SDUser","USERID"));
				sql.addSelectColumn(Column.getColumn("AaaLogin","LOGIN_ID"));
				sql.addSelectColumn(Column.getColumn("AaaLogin","USER_ID"));
				sql.addSelectColumn(Column.getColumn("AaaAccount","ACCOUNT_ID"));
				sql.addSelectColumn(Column.getColumn("AaaAccount","LOGIN_ID"));
				sql.addSelectColumn(Column.getColumn("AaaAuthorizedRole","*"));
				sql.addSelectColumn(Column.getColumn("AaaRole","ROLE_ID"));
				sql.addSelectColumn(Column.getColumn("AaaRole","NAME"));
				
				Join sduserJoin = new Join("AaaUser", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, 2);
				sql.addJoin(sduserJoin);
				Join aaaLogin = new Join("AaaUser", "AaaLogin", new String[] {"USER_ID"}, new String[] {"USER_ID"}, 2);
				sql.addJoin(aaaLogin);			
				Join aaaAccount = new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, 2);
				sql.addJoin(aaaAccount);
				Join aaaAuthorizedRole = new Join("AaaAccount", "AaaAuthorizedRole", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, 2);
				sql.addJoin(aaaAuthorizedRole);
				Join aaaRole = new Join("AaaAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, 1);		
				sql.addJoin(aaaRole);
				
				Criteria orgAdminCriteria = new Criteria(Column.getColumn("AaaRole","NAME"), "SDOrgAdmin", 0, false);
				orgAdminCriteria = orgAdminCriteria.and(new Criteria(Column.getColumn("SDUser","STATUS"), "ACTIVE", 0, false));
				sql.setCriteria(orgAdminCriteria);
				DataObject rolesDObj = getAllHelpdeskData(sql);
				if(rolesDObj.containsTable("AaaUser"))
				{
					Iterator iter = rolesDObj.getRows("AaaUser");
					while(iter.hasNext())
					{
						Row row = (Row) iter.next();
						orgAdminUsers.add((Long) row.get("USER_ID"));
					}
				}			
				if(orgAdminUsers.size() > 0)
				{
					cacheRepository.addToCache("ORGANIZATION_ADMIN", orgAdminUsers, tableNames);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return orgAdminUsers;
	}
	
	/**
	 * Maps the ids of Production helpdesks to DISPLAYNAME from the cached details DataObject;
	 * errors return what was collected so far.
	 */
	public Map<Long,String> getProductionPortals()
	{
	    Map<Long,String> activePortals = new HashMap<Long,String>();
	    try
	    {
	        Long statusID = getPortalStatusId("Production");
	        if (statusID != null)
	        {
		        Criteria cri = null;
		        Iterator it = null;
		        
		        Row rowObj = null;
		        Long portalID = null;
		        String portalName = null;
		       
		        DataObject helpdeskDO = getHelpDeskDetailsDOCache();
			    if (helpdeskDO.containsTable("HelpDeskDetails"))
			    {
		            cri = new Criteria(Column.getColumn("HelpDeskDetails", "STATUSID"), statusID, 0);
		            for (it = helpdeskDO.getRows("HelpDeskDetails", cri); it.hasNext();)
		            {
		                rowObj = (Row)it.next();
		                portalID = (Long)rowObj.get("ID");
		                portalName = (String)rowObj.get("DISPLAYNAME");
		                activePortals.put(portalID, portalName);
		            }
	            }
	        }
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    }
	    return activePortals;
	}
	
   /**
    * Mirrored to the external cache so that other nodes read the same state through
    * isMDHSetupTransitionInProgress.
    */
   protected void setMDHSetupTransitionInProgress(Boolean inProgress)
	{
	    mdhSetupTransitionState = inProgress;
	    ExternalCacheRepositoryImpl.getInstance().addToCache("MDHSETTINGS_mdhSetupTransitionState", inProgress);
  	}
  	public boolean isMDHSetupTransitionInProgress()
  	{
  		// A value in the external cache overrides and refreshes the local one; without either, the
  		// answer is false.
  		Boolean isTransitionState = (Boolean) ExternalCacheRepositoryImpl.getInstance().getFromCache("MDHSETTINGS_mdhSetupTransitionState");
  		
	    if(isTransitionState != null)
	    {
	    	mdhSetupTransitionState = isTransitionState;
	    }
  
  		return mdhSetupTransitionState == null ? false:mdhSetupTransitionState;
  	}
  	
  	/**
  	 * On an LB setup the value is also published to the common cache, where isMDHSetup looks for
  	 * it.
  	 */
  	protected void setMDHSetup(boolean obj)
	{
	    isMDHSetup = obj;
	    if (AELoadbalancerUtil.getInstance().isLBSetup()) {
	        CacheUtil.addToCommonCache("IS_MDH_SETUP_CACHE", obj, MDH_TABLES_LIST);
	    }
	}   
  	public boolean isMDHSetup()
	{
  		// Computed on the first call. On an LB setup a missing IS_MDH_SETUP_CACHE entry forces a
  		// fresh count, so a change made on another node is picked up.
  		if (isMDHSetup == null)
  		{
  			isMDHSetup(false);
  		}
		if (AELoadbalancerUtil.getInstance().isLBSetup() && CacheUtil.getFromCommonCache("IS_MDH_SETUP_CACHE", MDH_TABLES_LIST, false) == null) {
			isMDHSetup(true);
		}
  		return isMDHSetup;
	}
  	// More than one non-custom helpdesk means the setup is multi-helpdesk
  	private boolean isMDHSetup(boolean reload)
	{
		// Exactly one non-custom helpdesk row means single-helpdesk mode; zero rows also set the
		// flag to true. A failing query returns false and leaves the field as it was.
		if (isMDHSetup == null || reload)
		{
			try 
			{
				SelectQuery sql = new SelectQueryImpl(new Table("HelpDeskDetails"));
				sql.addSelectColumn(new Column("HelpDeskDetails", "ID"));
				sql.addSelectColumn(new Column("HelpDeskDetails", "TYPEID"));
				sql.addSelectColumn(new Column("HelpDeskTypeDefinition", "ID"));
				sql.addSelectColumn(new Column("HelpDeskTypeDefinition", "INTERNAL_NAME"));
				sql.addJoin(new Join("HelpDeskDetails", "HelpDeskTypeDefinition", new String[] { "TYPEID" }, new String[] { "ID" }, 1));
				Criteria cri = new Criteria(Column.getColumn("HelpDeskTypeDefinition", "INTERNAL_NAME"), "Custom", 1);
				sql.setCriteria(cri);
				DataObject dObj = getAllHelpdeskData(sql);
				if(dObj.containsTable("HelpDeskDetails") && dObj.size("HelpDeskDetails") == 1)
				{
					isMDHSetup = false;
				}
				else
				{
					isMDHSetup = true;
				}
				CacheUtil.addToCommonCache("IS_MDH_SETUP_CACHE", isMDHSetup, MDH_TABLES_LIST);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				return false;
			}
		}	
		return isMDHSetup;
	}
	  	
	/**
	 * Compares MAX_HELPDESK_COUNT from GlobalConfig with the row count of the cached details.
	 * Example: a maximum of 5 with 5 rows returns false. A missing table or any error also returns
	 * false.
	 */
	public boolean canCreateNewInstance()
	{
		try 
		{
			Long maxHelpdeskCount = getMaxHelpDeskCount();
			DataObject dObject = getHelpDeskDetailsDOCache();
			if (!dObject.containsTable("HelpDeskDetails") || dObject.size("HelpDeskDetails") >= maxHelpdeskCount)
			{
				return false;
			}
			return true;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
        }
		return false;
	}
	
	/**
	 * Looks only at the LRU cache, not at UserDefaultHelpDesk, so an uncached default reads as
	 * absent.
	 */
	public boolean isUserHaveAnyDefaultHelpdesk(Long userID) throws Exception
	{
		return CacheUtil.checkLRUCommonCacheContainsKey("USER_DEFAULT_HELPDESK_CACHE", userID);
	}
	
	/**
	 * Case-insensitive; the input is trimmed but the stored names are not. Example: " Facilities "
	 * matches "facilities".
	 */
	public boolean isHelpdeskNameAlreadyExists(String helpdeskName) throws Exception
    {
		if (helpdeskName != null)
		{
			DataObject dObject = getHelpDeskDetailsDOCache();
	    	if (dObject.containsTable("HelpDeskDetails"))
	    	{
	    		Row rowObj = null;
	    		String name = null;
		    	for (Iterator it = dObject.getRows("HelpDeskDetails"); it.hasNext();)
		        {
		            rowObj = (Row)it.next();
		            name = (String)rowObj.get("DISPLAYNAME");
		            if (helpdeskName.trim().toLowerCase().equals(name.toLowerCase()))
		            {
		                return true;
		            }
		        }
	    	}
		}
		return false;
    }
	
	/**
	 * Compares in upper case without trimming either side.
	 */
	public boolean isHelpdeskShortNameAlreadyExists(String shortName) throws Exception
    {
		if (shortName != null)
		{
			DataObject dObject = getHelpDeskDetailsDOCache();
	    	if (dObject.containsTable("HelpDeskAdditionalInfo"))
	    	{
	    		Row rowObj = null;
	    		String name = null;
		    	for (Iterator it = dObject.getRows("HelpDeskAdditionalInfo"); it.hasNext();)
		        {
		            rowObj = (Row)it.next();
		            name = (String)rowObj.get("SHORT_NAME");
		            if (shortName.toUpperCase().equals(name.toUpperCase()))
		            {
		                return true;
		            }
		        }
	    	}
		}
		return false;
    }
	
	/**
	 * Writes an Info row to ErrorLog with MESSAGE and PROBABLECAUSE cut to 3500 characters,
	 * OWNERID 1 when no user is given, and the client address of the current request if there is
	 * one. Failures are logged and swallowed, so callers never fail because of logging.
	 */
	public void populateCommonMessageInSystemLog(String errorModule, String subErrorModule, String message, String cause, String action, Long userId) {
        DataObject dObject = null;
        String logtype = "Info";
        try {
	    	dObject = PersistenceUtil.getPersistence().constructDataObject();
        	Row rowObj = new Row("ErrorLog");
        	rowObj.set("OCCURREDTIME", new Long(System.currentTimeMillis()));
            if (message != null && message.length() > 3500) {
        		message = message.substring(0, 3500);
        	}
            
            if (cause != null && cause.length() > 3500) {
        		cause = cause.substring(0, 3500);
        	}

            if (userId == null) {
            	userId = Long.valueOf(1);
            }
        	rowObj.set("MESSAGE", message);
        	rowObj.set("ERRORMODULE", errorModule);
        	rowObj.set("PROBABLECAUSE", cause);
        	rowObj.set("OWNERID", userId);
        	rowObj.set("TYPE", logtype);
        	rowObj.set("SUBERRORMODULE", subErrorModule);
        	rowObj.set("ACTION", action);
        	HttpServletRequest httpServletRequest = SecurityUtil.getCurrentRequest();
			if(httpServletRequest != null) {
				rowObj.set("IPADDRESS",httpServletRequest.getRemoteAddr());
			}
			dObject.addRow(rowObj);
			addAllHelpdeskData(dObject);
        } catch (DataAccessException dae) {
            out.log(Level.SEVERE, "DataAccessException while trying to log "+logtype+" message in table ErrorLog. Details of error log : "+dObject);
            dae.printStackTrace();
        } catch (Exception dae) {
            out.log(Level.SEVERE, "Exception while trying to log "+logtype+" message in table ErrorLog. Details of error log : "+dObject);
            dae.printStackTrace();
        }
    }

    /**
     * The external cache value, when present, refreshes and overrides the local flag.
     */
    public boolean isAnyHelpdeskCreationInProcess(){
		Boolean cachedData = (Boolean) ExternalCacheRepositoryImpl.getInstance().getFromCache("MDHSETTINGS_ISANYHELPDESKCREATIONINPROCESS");
		if(cachedData != null) {
			isAnyHelpdeskCreationInProcess = cachedData;
		}
		return isAnyHelpdeskCreationInProcess;
	}

	public void setHelpdeskCreationInProcess(boolean isStarted){
		isAnyHelpdeskCreationInProcess = isStarted;
		ExternalCacheRepositoryImpl.getInstance().addToCache("MDHSETTINGS_ISANYHELPDESKCREATIONINPROCESS", isStarted);
	}
	
	/**
	 * Merges the active and the restricted name maps; both cover different statuses, so each id
	 * appears once.
	 */
	public Map getAllHelpdeskNames()
	{
		Map allHelpdeskNames = new HashMap();
		try {
			allHelpdeskNames.putAll(getHelpdeskDetails());
			allHelpdeskNames.putAll(getRestrictedHelpdeskDetails());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return allHelpdeskNames;
	}

	// ORs together one inclusive [start, end] criteria per allowed range
	protected Criteria getRangeCriteria(String tableName, String columnName) throws Exception 
	{
		Criteria returnCriteria = null;
		Map<Long, Long> startSeqValues = getAllowedRange();
		if (startSeqValues.size() > 0) 
		{
			Criteria cri = null;
			for (Long startRange : startSeqValues.keySet()) 
			{
				if (returnCriteria == null) {
					returnCriteria = new Criteria(Column.getColumn(tableName, columnName), startRange,
							4);
					returnCriteria = returnCriteria.and(Column.getColumn(tableName, columnName),
							startSeqValues.get(startRange), 6);
				} 
				else 
				{
					cri = new Criteria(Column.getColumn(tableName, columnName), startRange,
							4);
					cri = cri.and(Column.getColumn(tableName, columnName), startSeqValues.get(startRange),
							6);
					returnCriteria = returnCriteria.or(cri);
				}
			}
		}
		return returnCriteria;
	}

	
	/**
	 * Finds the lowest free block start of the form i·M+1 (i ≥ 1), where M is
	 * MAX_NO_OF_ROWS_PER_HELPDESK. Every stored row, including merged ones spanning several
	 * blocks, is expanded into its block starts. Example: rows {1→M, M+1→3M} expand to [1, M+1,
	 * 2M+1], so 3M+1 is returned.
	 */
	private Long getAvailableRange() throws Exception {

		Map<Long, Long> alloctedSequenceDetails = new HashMap<>();
		DataObject dObject = DataAccess.get("ESMSequenceConfig", (Criteria) null);
		if (dObject.containsTable("ESMSequenceConfig")) 
		{
			Row rowObj = null;
			for (Iterator it = dObject.getRows("ESMSequenceConfig"); it.hasNext();) 
			{
				rowObj = (Row) it.next();
				alloctedSequenceDetails.put((Long) rowObj.get("START_SEQUENCE"), (Long) rowObj.get("END_SEQUENCE"));
			}
		}
		if (alloctedSequenceDetails.size() > 0) 
		{
			List<Long> alloctedStartSequences = new ArrayList<>();
			Long end = null;
			Long diff = null;
			for (Long start : alloctedSequenceDetails.keySet()) 
			{
				end = alloctedSequenceDetails.get(start);
				// A merged row covering k blocks gives k, and a start is listed for each of them.
				diff = (end-(start-1))/MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK;
				if (diff == 1) {
					alloctedStartSequences.add(start);
				}
				else {
					alloctedStartSequences.add(start);
					for (Long i = 1l; i < diff; i++) {
						alloctedStartSequences.add((i * MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK) + start);
					}
				}
			}
			Collections.sort(alloctedStartSequences);
			Long startSeqValue = null;
			for (int i = 1; i < (alloctedStartSequences.size()+1); i++) {
				// Candidates begin at M+1, so the default helpdesk's block starting at 1 is never
				// handed out. An empty table, or all candidates taken, ends in the exception
				// below.
				startSeqValue = (i * MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK) + 1L;
				if (!alloctedStartSequences.contains(startSeqValue)) {
					return startSeqValue;
				}
			}
		}
		throw new Exception("This start sequence already allocated.");
	}
		
	/**
	 * In a multi-helpdesk setup any OutgoingMailServer row counts, read through the all-portal
	 * persistence; otherwise the default persistence decides.
	 */
	public boolean isOutgoingMailConfigured() 
	{
		try 
		{
			if (isMDHSetup()) {
				DataObject dObject = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("OutgoingMailServer", (Criteria)null);
				return dObject.containsTable("OutgoingMailServer");
			}
			else {
				DataObject dObj = PersistenceUtil.getPurePersistenceLite().get("OutgoingMailServer", (Criteria)null);
				if(!dObj.isEmpty()) {
					return true;
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * These helpers read through DataAccess and write through the all-portal persistence without
	 * notification, for data that spans helpdesks.
	 */
	public DataObject getAllHelpdeskData(SelectQuery sql) throws DataAccessException {
		return DataAccess.get(sql);
	}
	
	public DataObject getAllHelpdeskData(String tablename,Criteria cri) throws DataAccessException {
		return DataAccess.get(tablename, cri);
	}
	
	public DataObject addAllHelpdeskData(DataObject doObject) throws DataAccessException {
		return SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.add(doObject);
	}
	
	public void updateAllHelpdeskData(UpdateQuery uQuery) throws DataAccessException {
		SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.update(uQuery);
	}
	
	public void deleteAllHelpdeskData(Criteria cri) throws DataAccessException {
		SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.delete(cri);
	}
			
	/**
	 * Removes from userList, and returns that same list, every user who is an ACTIVE technician in
	 * any helpdesk. Example: [7, 8, 9] with 8 such a technician becomes [7, 9]. Errors return the
	 * list as modified so far.
	 */
	public List<Long> getPurePortalUsersList(List<Long> userList)
	{
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("PortalUsers"));

			Column columnObj = Column.getColumn("PortalUsers", "USERID");
			columnObj = columnObj.distinct();
			columnObj.setTableAlias("PortalUsers");
			columnObj.setColumnName("USERID");
			columnObj.setColumnAlias("USERID");
			query.addSelectColumn(columnObj);
			
			columnObj = Column.getColumn("PortalUsers", "ID");
			columnObj = columnObj.maximum();
			columnObj.setTableAlias("PortalUsers");
			columnObj.setColumnName("ID");
			columnObj.setColumnAlias("ID");
			query.addSelectColumn(columnObj);
			
			List<Column> columnList = new ArrayList<>();
			columnList.add(Column.getColumn("PortalUsers", "USERID"));
			GroupByClause gbc = new GroupByClause(columnList);
			query.setGroupByClause(gbc);

			query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] { "ID" }, new String[] { "ID" }, 2));
			// The grouped query returns one row per user, with the highest PortalUsers ID, so each
			// technician is listed once.
			Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userList.toArray(), 8);
			cri = cri.and(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
			query.setCriteria(cri);
			DataObject dObject = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(query);

			if (dObject.containsTable("PortalUsers"))
			{
				List<Object> techIds = new ArrayList<>();
				Row rowObj = null;
				for(Iterator<Row> it = dObject.getRows("PortalUsers"); it.hasNext();)
				{
					rowObj = it.next();
					techIds.add(rowObj.get("USERID"));
				}
				if (techIds.size() > 0)
				{
					for (Object techId : techIds)
					{
						if (userList.contains(techId))
						{
							// techId is typed Object, so List.remove(Object) removes the value
							// rather than an index.
							userList.remove(techId);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return userList;
	}
			
	private void reloadHelpdeskOwnersCache() throws Exception
	{
		getPortalOwnersDetails(true);
	}

	public CustomMap<Long, CustomList<Long>> getPortalOwnersDetails() throws Exception
	{
		return getPortalOwnersDetails(false);
	}

	/**
	 * Maps each helpdesk id to its owner ids, built from the cached details DataObject and stored
	 * as PORTAL_OWNERS_CACHE. Helpdesks without owners get an empty list. Nothing is built or
	 * cached when either table is missing from the DataObject.
	 */
	private CustomMap<Long, CustomList<Long>> getPortalOwnersDetails(boolean reloadCache) throws Exception
	{
		SDPCacheRepositoryImpl cacheRepository = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
		List<String> tables = new ArrayList<>();
		tables.add("HelpDeskOwners");
		CustomMap<Long, CustomList<Long>> portalOwnersDetails = (CustomMap<Long, CustomList<Long>>) cacheRepository.getFromCommonCache("PORTAL_OWNERS_CACHE", tables, false);
		if (portalOwnersDetails == null || reloadCache)
		{
			portalOwnersDetails = new CustomMap<>();
			DataObject dObject = getHelpDeskDetailsDOCache();
			if (dObject.containsTable("HelpDeskDetails") && dObject.containsTable("HelpDeskOwners"))
			{
				CustomList<Long> portalOwners = null;
				Row rowObj = null;
				Criteria cri = null;
				Long helpdeskID = null;
				for (Iterator it = dObject.getRows("HelpDeskDetails"); it.hasNext();)
				{
					portalOwners = new CustomList<>();
					rowObj = (Row) it.next();
					helpdeskID = (Long) rowObj.get("ID");
					cri = new Criteria(Column.getColumn("HelpDeskOwners", "HELPDESKID"), helpdeskID, 0);
					for (Iterator iter = dObject.getRows("HelpDeskOwners", cri); iter.hasNext();)
					{
						rowObj = (Row) iter.next();
						portalOwners.insert((Long) rowObj.get("OWNEDBY"));
					}
					portalOwnersDetails.add(helpdeskID, portalOwners);
				}
				cacheRepository.addToCommonCache("PORTAL_OWNERS_CACHE", portalOwnersDetails, tables);
			}
		}
		return portalOwnersDetails;
	}
		
	protected boolean isReferringPortalTechnicianTable(String tableName) throws Exception
	{
		return getPortalTechnicianRefTables().containsKey(tableName);
	}
	
	/**
	 * Compares with the part before "###", the column holding the PortalTechnicians user id.
	 * Example: for "UCOL###ICOL" only UCOL matches.
	 */
	protected boolean isReferringPortalTechUserIDColumn(String tableName, String columnName) throws Exception
	{
		try 
		{
			List <String> refColumnList = getPortalTechnicianRefTables().get(tableName);
			if(refColumnList != null) 
			{
				for (String refcolumnNames : refColumnList)
				{
					if (columnName.equals(refcolumnNames.split("###")[0]))
					{
						return true;
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
		
	/**
	 * Built once from the FKs referencing PortalTechnicians.USERID, pairing each child column
	 * mapped to USERID with the one mapped to ID. Errors are rethrown as a generic exception.
	 */
	protected Map<String, List<String>> getPortalTechnicianRefTables() throws Exception
	{
		if (portalTechRefTableDetails == null)
		{
			portalTechRefTableDetails = new HashMap<>();
			try 
			{
				List <ForeignKeyDefinition> fkObjList = MetaDataUtil.getReferringForeignKeyDefinitions("PortalTechnicians", "USERID");
				List<String> refColumnList = null;
				List<String> parentColumns = null;
				List<String> childColumns = null;
				String refTableName = null;
				String columnNames = null;
				for(ForeignKeyDefinition fkObj : fkObjList) 
				{
					refColumnList = new ArrayList<>();
					refTableName = fkObj.childTableName();
					parentColumns = fkObj.parentColumnNames();
					childColumns = fkObj.childColumnNames();
					columnNames = childColumns.get(parentColumns.indexOf("USERID")) + "###" + childColumns.get(parentColumns.indexOf("ID"));
					if(portalTechRefTableDetails.containsKey(refTableName)) 
					{
						portalTechRefTableDetails.get(refTableName).add(columnNames);
					}
					else 
					{
						refColumnList.add(columnNames);
						portalTechRefTableDetails.put(refTableName, refColumnList);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new Exception("Error occurred while getting portal technician referring table details...");
			}
		}
		return portalTechRefTableDetails;
	}
			
	private void reloadAllocatedSequenceDetails() throws Exception
	{
		getAllocatedSequenceDetails(true);
	}

	/**
	 * With a cache repository, HELPDESK_SEQUENCE_CACHE is used and rebuilt on a miss or reload,
	 * being stored only when non-empty. Without one, sequences are read once during a migration or
	 * a sequence correction; otherwise the default map from the constructor is returned.
	 */
	private CustomMap<Long, CustomMap<Long,Long>> getAllocatedSequenceDetails(boolean reloadCache) throws Exception
	{
		Object cacheRepositoryObj = CacheManager.getCacheRepository();
		SDPCacheRepositoryImpl cacheRepository = null;
		if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl)
		{
			cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
		}
		List<String> tables = new ArrayList<>();
		tables.add("ESMSequenceConfig");
		CustomMap<Long, CustomMap<Long,Long>> allocatedSequenceDetails = null;
		if (cacheRepository != null)
		{		
			allocatedSequenceDetails = (CustomMap<Long, CustomMap<Long,Long>>) cacheRepository.getFromCommonCache("HELPDESK_SEQUENCE_CACHE", tables, false);
			if (allocatedSequenceDetails == null || reloadCache)
			{
				allocatedSequenceDetails = getAllocatedSequenceDetails();
				if (allocatedSequenceDetails.size() > 0)
				{
					cacheRepository.addToCommonCache("HELPDESK_SEQUENCE_CACHE", allocatedSequenceDetails, tables);
				}
			}
			return allocatedSequenceDetails;
		}
		// Without the cache repository, sequences are loaded once only during migration or sequence correction
		if (isMigrationOperationInvoked() || Boolean.TRUE.equals((Boolean) MDHThreadLocal.getAdditionalInfo("isSeqValuesCorrectionInProgress")))
		{
			if (isESMSequencesLoadedForMigration) {
				return defaultSequenceDetails;
			}
			allocatedSequenceDetails = getAllocatedSequenceDetails();
			isESMSequencesLoadedForMigration = true;
			if (allocatedSequenceDetails.size() > 0)
			{
				defaultSequenceDetails = allocatedSequenceDetails;
			}
			return defaultSequenceDetails;
		}
		else 
		{
			return defaultSequenceDetails;
		}
	}

	/**
	 * Builds helpdesk id to {start to end}, one entry per ESMSequenceConfig row of that helpdesk.
	 * Helpdesks without rows are left out.
	 */
	private CustomMap<Long, CustomMap<Long,Long>> getAllocatedSequenceDetails() throws Exception
	{
		CustomMap<Long, CustomMap<Long,Long>> allocatedSequenceDetails = new CustomMap<>();
		CustomMap<Long,Long> sequenceDetails = new CustomMap<>();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
		sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
		sql.addSelectColumn(Column.getColumn("ESMSequenceConfig", "START_SEQUENCE"));
		sql.addSelectColumn(Column.getColumn("ESMSequenceConfig", "END_SEQUENCE"));
		sql.addSelectColumn(Column.getColumn("ESMSequenceConfig", "HELPDESKID"));
		sql.addJoin(new Join("HelpDeskDetails", "ESMSequenceConfig", new String[] {"ID"}, new String[] {"HELPDESKID"}, 1));
		sql.addSortColumn(new SortColumn(Column.getColumn("ESMSequenceConfig", "START_SEQUENCE"), true));
		DataObject dObject = getAllHelpdeskData(sql);
		if (dObject.containsTable("HelpDeskDetails") && dObject.containsTable("ESMSequenceConfig"))
		{
			Row rowObj = null;
			Long helpdeskID = null;
			Long startSequence = null;
			Long endSequence = null;
			Criteria cri = null;
			for (Iterator it = dObject.getRows("HelpDeskDetails"); it.hasNext();)
			{
				rowObj = (Row) it.next();
				helpdeskID = (Long) rowObj.get("ID");
				cri = new Criteria(Column.getColumn("ESMSequenceConfig", "HELPDESKID"), helpdeskID, 0);
				sequenceDetails = new CustomMap<>();
				for (Iterator it1 = dObject.getRows("ESMSequenceConfig", cri); it1.hasNext();)
				{
					rowObj = (Row) it1.next();
					startSequence = (Long) rowObj.get("START_SEQUENCE");
					endSequence = (Long) rowObj.get("END_SEQUENCE");
					// The first row of a helpdesk stores a new inner map; later rows of the same
					// helpdesk are added into it.
					if(allocatedSequenceDetails.containsKey(helpdeskID)) {
						allocatedSequenceDetails.get(helpdeskID).add(startSequence, endSequence);
					}
					else
					{
						sequenceDetails.add(startSequence, endSequence);
						allocatedSequenceDetails.add(helpdeskID,sequenceDetails);
					}
				}
			}
		}
		return allocatedSequenceDetails;
	}
		
	private void reloadHelpdeskStatusNameDetailsCache()
	{
		getHelpdeskStatusNameDetails(true);
	}
	
	public CustomMap<Long, String> getHelpdeskStatusNameDetails()
	{		
		return getHelpdeskStatusNameDetails(false);
	}
	
	/**
	 * Maps helpdesk id to status INTERNAL_NAME, ordered by REORDERED_INDEX, cached as
	 * HELPDESK_STATUSNAMES_CACHE. An empty or failed load is returned but not stored.
	 */
	private CustomMap<Long, String> getHelpdeskStatusNameDetails(boolean reloadCache)
	{
		Object cacheRepositoryObj = CacheManager.getCacheRepository();
		SDPCacheRepositoryImpl cacheRepository = null;
		if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl)
		{
			cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
		}
		List<String> tables = new ArrayList<>();
		tables.add("HelpDeskDetails");
		CustomMap<Long, String> helpdeskStatusNames = null;
		if (cacheRepository != null)
		{
			helpdeskStatusNames = (CustomMap<Long, String>) cacheRepository.getFromCommonCache("HELPDESK_STATUSNAMES_CACHE", tables, false);
		}
		if (helpdeskStatusNames == null || reloadCache)
		{
			helpdeskStatusNames = new CustomMap<>();
			try 
			{
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
				sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
				sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "NAME"));
				sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "DISPLAYNAME"));
				sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "STATUSID"));
				sql.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "ID"));
				sql.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "INTERNAL_NAME"));
				sql.addSortColumn(new SortColumn(Column.getColumn("HelpDeskDetails", "REORDERED_INDEX"), true));
				sql.addJoin(new Join("HelpDeskDetails", "HelpDeskStatusDefinition", new String[] {"STATUSID"}, new String[] {"ID"}, 1));
				DataObject dObject = getAllHelpdeskData(sql);
				if (dObject.containsTable("HelpDeskDetails") && dObject.containsTable("HelpDeskStatusDefinition"))
				{
					Row rowObj = null;
					Long helpdeskID = null;
					Long stausID = null;
					Criteria cri = null;
					for (Iterator it = dObject.getRows("HelpDeskDetails"); it.hasNext();)
					{
						rowObj = (Row) it.next();
						helpdeskID = (Long) rowObj.get("ID");
						stausID = (Long) rowObj.get("STATUSID");
						cri = new Criteria(Column.getColumn("HelpDeskStatusDefinition", "ID"), stausID, 0);
						rowObj = dObject.getRow("HelpDeskStatusDefinition", cri);
						if (rowObj != null)
						{
							helpdeskStatusNames.add(helpdeskID, (String) rowObj.get("INTERNAL_NAME"));
						}
					}
					if (cacheRepository != null)
					{
						cacheRepository.addToCommonCache("HELPDESK_STATUSNAMES_CACHE", helpdeskStatusNames, tables);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return helpdeskStatusNames;
	}
	
	public Map<String, String> getAutoPopulateDateColumnDetails(){
		return autoPopulateDateColumnDetails;
	}
	
	/**
	 * Loads the type maps on first use; stays null if the load fails.
	 */
	private Map<Long, String> getPortalTypeShortNames()
	{
		try 
		{
			if(portalTypeShortNames==null) {
				loadPortalTypeDetails();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return portalTypeShortNames;
	}
		
	/**
	 * @param helpdeskID
	 * @throws Exception
	 * Description -removing non owners active sessions from helpdesk
	 */
	public void removeNonOwnersActiveSessions(Long helpdeskID) throws Exception{
		// Picks the users whose default is this helpdesk and who are not among its owners. For
		// each one, remember-me tokens are deleted, sessions are ended and the cached default is
		// dropped; then their UserDefaultHelpDesk rows are deleted together.
		Criteria cri =  new Criteria(Column.getColumn("UserDefaultHelpDesk", "HELPDESKID"), helpdeskID, 0);
		cri = cri.and(new Criteria(Column.getColumn("UserDefaultHelpDesk", "USERID"), getHelpdeskOwnerIds(helpdeskID).toArray(), 9));
		DataObject dataObject = getAllHelpdeskData("UserDefaultHelpDesk", cri);
		Row row = null;
		Long portalUserId = null;
		for (Iterator it = dataObject.getRows("UserDefaultHelpDesk"); it.hasNext();)
		{
			row = (Row) it.next();
			portalUserId = (Long) row.get("USERID");
			PersistenceUtil.getPersistence().delete(new Criteria(Column.getColumn("RememberMeDetails", "USERID"),portalUserId,0));
			MDHUsers.getInstance().removeAllActiveSessions(portalUserId);
			removeUserDefaultPortalFromCache(portalUserId,helpdeskID);
		}
		deleteAllHelpdeskData(cri);
	}
	
	/**
	 * @param helpdeskId
	 * @throws Exception
	 * Desc - Remove all the role cache of helpdesk owners 
	 */
	public void removeAllOwnersRoleCache(Long helpdeskId) throws Exception{
		// Role caches are keyed by account, so each owner's account id is looked up before
		// removal.
		ArrayList<Long> ownerIds = getHelpdeskOwnerIds(helpdeskId);
		for(Long userId : ownerIds) {
			MDHUsers.getInstance().removeUserRolesFromLRU(MDHUsers.getInstance().getAccountId(userId), helpdeskId);
		}
	}
	
	public void removeHelpdeskAllowedRoles(Long helpdeskID) throws Exception {			
		MDHSettings.getInstance().deleteAllHelpdeskData(new Criteria(Column.getColumn("HelpdeskAllowedRoles", "HELPDESKID"), helpdeskID,0));			
	}	
	
	/**
	 * Method to get portal id of the newly created helpdesk
	 * @return Long portalID
	 */
	public Long getNewlyCreatedHelpdeskId() {
		return creationHelpdeskId;
	}
	
	/**
	 * Method to cache the newly created portal id, after helpdesk creation.
	 * @param helpdeskId
	 */
	protected void addNewlyCreatedHelpdeskIdIntoCache(Long helpdeskId) {
		creationHelpdeskId = helpdeskId;
	}
	
	/**
	 * Method to remove the newly created helpdesk id from cache.
	 */
	protected void removeNewlyCreatedHelpdeskIdFromCache() {
		this.creationHelpdeskId = null;
	}


    /**
     * Returns the first ESMSequenceConfig row of the helpdesk under a START_SEQUENCE sort, and
     * throws when the helpdesk has none.
     */
    private Row getStartSequenceFirstRowFromDB(Long helpdeskId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ESMSequenceConfig"));
        sql.addSelectColumn(Column.getColumn("ESMSequenceConfig", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("ESMSequenceConfig", "START_SEQUENCE"), false));
        sql.setCriteria(new Criteria(Column.getColumn("ESMSequenceConfig", "HELPDESKID"), helpdeskId, 0));
        DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(sql);
        if (dObj.containsTable("ESMSequenceConfig")) {
            return dObj.getFirstRow("ESMSequenceConfig");
        } else {
            throw new Exception("Start sequence doesn't exists. Invalid Helpdesk ID provided.");
        }
    }
    
    /**
     * The details DataObject is rebuilt first, because the owners map reads it. The custom
     * DataObject comes before the custom name map for the same reason.
     */
    protected void reloadHelpdeskTableRelatedCache() throws Exception {
		reloadHelpDeskDetailsDOCache();
		reloadHelpdeskDetailsCache();
		reloadHelpdeskOwnersCache();
		reloadHelpdeskStatusNameDetailsCache();
		reloadAllocatedSequenceDetails();
		loadDynamicTables();
		reloadCustomHelpDeskDetailsDOCache();
		reloadCustomHelpdeskDetailsCache();  
	} 
    
    //Workaround-pure rest api call detector
    public Boolean isPureRestAPICall(HttpServletRequest httprequest){
        if(MDHThreadLocal.getUserId()!=null && httprequest.getContextPath().equals("")){
            if(httprequest.getSession().getAttribute("LoggedUserId")==null){
                return true;
            }
        }
        return false;
    }
	
    /**
     * The first successful read of ServerStatus is cached for the life of the instance. An empty
     * table or an error returns false without caching, so the next call checks again.
     */
    public boolean isMigrationOperationInvoked(){
        try {
            if(isMigrationProgress == null){
                DataObject dObj = DataAccess.get("ServerStatus", (Criteria) null);
                if (!dObj.isEmpty() && dObj.containsTable("ServerStatus")) {
                    int statusID = (int) dObj.getFirstRow("ServerStatus").get("STATUS");
                    // status 6 marks a migration in progress
                    if(statusID == 6) {
                        isMigrationProgress = true;
                    } else {
                        isMigrationProgress = false;   
                    }
                    return isMigrationProgress;
                }
                return false;
            }
            else{
                return isMigrationProgress;
            }
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Adds the table and, recursively, every table referring to it that is not a direct MDH table
     * with a mandatory HELPDESKID column.
     */
    private void loadReferredNullableMDHTables(String tableName) throws Exception {
        if(!getReferredNullableMDHTables().contains(tableName)){
            getReferredNullableMDHTables().add(tableName);
        }
        List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
        if(referringTables != null && referringTables.size() > 0){
            for(ForeignKeyDefinition referTable : referringTables){
                String slaveTableName = referTable.getSlaveTableName();
                // Direct tables with a mandatory HELPDESKID, and tables already listed, stop the
                // walk; everything else referring to a nullable table is added and walked further.
                if(isDirectMDHTable(slaveTableName) && !MetaDataUtil.getTableDefinitionByName(slaveTableName)
                        .getColumnDefinitionByName("HELPDESKID").isNullable()
                        || getReferredNullableMDHTables().contains(slaveTableName)){
                    continue;
                }
                getReferredNullableMDHTables().add(slaveTableName);
                loadReferredNullableMDHTables(slaveTableName);
            }
        }
    }

    /**
     * Returns the live nullable list after the same LB and dynamic-table freshness checks as
     * getMDHTables.
     */
    private List<String> getReferredNullableMDHTables() throws Exception {
        if(AELoadbalancerUtil.getInstance().isLBSetup() && isMultiPortalTablesLoaded){
            Object cacheRepositoryObj = CacheManager.getCacheRepository();
            SDPCacheRepositoryImpl cacheRepository = null;
            if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl){
                cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
                // shared cache was cleared by another node, so the table lists are rebuilt
                if(cacheRepository != null
                        && cacheRepository.getFromCommonCache("MULTI_PORTAL_TABLES_CACHE", null, true) == null){
                    isMultiPortalTablesLoaded = false;
                    this.referredMDHTables = null;
                    getReferredMDHTables();
                }
            }
        }
        if(!hasDynamicTableCache()){
            loadDynamicTables();
        }
        return referredNullableMDHTables;
    }

    protected void addReferredNullableMDHTableToCache(String tableName) throws Exception {
        if(!isReferredNullableMDHTable(tableName)){
            getReferredNullableMDHTables().add(tableName);
        }
    }

    protected void removeReferredNullableMDHTableFromCache(String tableName) throws Exception {
        getReferredNullableMDHTables().remove(tableName);
    }

    /**
     * Errors are printed and read as "not nullable".
     */
    protected boolean isReferredNullableMDHTable(String tableName) {
        try {
            return getReferredNullableMDHTables().contains(tableName);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    protected boolean isFlexiPersonalizationInvolvedTable(String tableName) {
        return flexiPersonalizationInvolvedTables.contains(tableName);
    }

    /**
     * View IDs of flexi list views that belong to no helpdesk.
     */
    private List<Long> getCommonFlexiListviewIDs() {
        Object cacheRepositoryObj = CacheManager.getCacheRepository();
        SDPCacheRepositoryImpl cacheRepository = null;
        if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl){
            cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
        }
        List<String> tables = new ArrayList<>();
        tables.add("FlexiViews");
        // Stored only when FlexiViews returned rows with a null HELPDESKID, so an empty result is
        // queried again on each call.
        List<Long> commonFlexiViewIDs = (List<Long>) cacheRepository.getFromCommonCache("COMMON_FLEXI_LISTVIEW", tables, false);
        if(commonFlexiViewIDs == null){
            commonFlexiViewIDs = new ArrayList<>();
            try {
                DataObject dObject = PersistenceUtil.getPurePersistenceLite()
                        .get("FlexiViews", new Criteria(Column.getColumn("FlexiViews", "HELPDESKID"), null, 0));
                if(dObject.containsTable("FlexiViews")){
                    Row rowObj = null;
                    Iterator it = dObject.getRows("FlexiViews");
                    while(it.hasNext()){
                        rowObj = (Row) it.next();
                        commonFlexiViewIDs.add((Long) rowObj.get("VIEWID"));
                    }
                    cacheRepository.addToCache("COMMON_FLEXI_LISTVIEW", commonFlexiViewIDs, tables);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return commonFlexiViewIDs;
    }

    protected boolean isCommonFlexiListview(Long viewID) {
        return getCommonFlexiListviewIDs().contains(viewID);
    }

    /**
     * True when any FK from the table to HelpDeskDetails references its ID column.
     */
    private boolean isDirectHelpdeskTable(String tableName) throws Exception {
        List foreignKeys = MetaDataUtil.getForeignKeys(tableName, "HelpDeskDetails");
        if(foreignKeys != null && foreignKeys.size() > 0){
            ForeignKeyDefinition fkDefObj = null;
            for(int i = 0; i < foreignKeys.size(); i++){
                fkDefObj = (ForeignKeyDefinition) foreignKeys.get(i);
                if(fkDefObj.getFkRefColumns().contains("ID")){
                    return true;
                }
            }
        }
        return false;
    }

    public void updateAllHelpdeskData(DataObject doObject) throws DataAccessException {
        SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.update(doObject);
    }

    /**
     * Returns the value of the first cookie with exactly that name, or null.
     */
    private String getCookieValue(HttpServletRequest request, String cookieName) {
        if(request != null && cookieName != null){
            Cookie[] cookies = request.getCookies();
            if(cookies != null){
                for(Cookie obj : cookies){
                    if(cookieName.equals(obj.getName())){
                        return obj.getValue();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks whether a value falls inside one of the current helpdesk's allowed blocks, both ends
     * included. Example: {1001→2000} accepts 2000 and rejects 2001; an empty map rejects
     * everything.
     */
    public boolean isInAllowedRange(Long value) throws Exception {
        boolean isValid = false;
        Map<Long, Long> startSeqValues = getInstance().getAllowedRange();
        if(startSeqValues.size() > 0){
            for(Long startRange : startSeqValues.keySet()){
                if(value >= startRange && value <= startSeqValues.get(startRange).longValue()){
                    isValid = true;
                    return isValid;
                }
                isValid = false;
            }
            return isValid;
        }
        isValid = false;
        return isValid;
    }

    /**
     * Null when MDHUsers has no current user.
     */
    public Long getUserDefaultHelpdesk() throws Exception {
        Long userId = MDHUsers.getInstance().getUserId();
        if(userId != null){
            return getUserDefaultHelpdesk(userId);
        }
        return null;
    }

    /**
     * SDP Specific. Get organization default portal ID
     * @return the default portal ID, or null if none is set
     */
    public Long getOrganizationDefaultPortalID(){
        try {
            Object cacheRepositoryObj = (Object) CacheManager.getCacheRepository();
            SDPCacheRepositoryImpl cacheRepository = null;
            if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl){
                cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
            }
            List<String> tables = new ArrayList<>();
            tables.add("OrganizationDefaultPortal");
            Long orgDefaultPortalID = (Long) cacheRepository.getFromCommonCache("ORGANIZATION_DEFAULT_PORTAL",tables,false);
            if(orgDefaultPortalID == null){
                DataObject dObject = getAllHelpdeskData("OrganizationDefaultPortal",(Criteria) null);
                if(dObject.containsTable("OrganizationDefaultPortal")){
                    orgDefaultPortalID = dObject.getFirstRow("OrganizationDefaultPortal").getLong("HELPDESKID");
                }else{
                    orgDefaultPortalID = -1l;
                }
                cacheRepository.addToCommonCache("ORGANIZATION_DEFAULT_PORTAL",orgDefaultPortalID,tables);
            }
            if(orgDefaultPortalID != -1l){
                return orgDefaultPortalID;
            }else{
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only consulted when no organization default is set. The GlobalConfig value is cached once
     * found; a missing row gives false and is queried again next time.
     */
    public boolean isAllowedPreferredPortalForUsers() throws Exception{
        boolean is_allowed = false;
        try{
        if(getOrganizationDefaultPortalID() == null){
            Object cacheRepositoryObj = (Object) CacheManager.getCacheRepository();
            SDPCacheRepositoryImpl cacheRepository = null;
            if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl){
                cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
            }
            List<String> tables = new ArrayList<>();
            tables.add("GlobalConfig");
            Boolean isAllowedObj = (Boolean) cacheRepository.getFromCommonCache("IS_ALLOWED_PREFERRED_PORTAL_FOR_USERS",tables,false);
            if(isAllowedObj == null){
                Criteria cri = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "ESMPortalLanding", 0);
                cri = cri.and(Column.getColumn("GlobalConfig", "PARAMETER"), "Is_Allowed_Preferred_Portal_For_Users", 0);
                DataObject dObject = getAllHelpdeskData("GlobalConfig",cri);
                if(dObject.containsTable("GlobalConfig")){
                    is_allowed = Boolean.valueOf(dObject.getFirstRow("GlobalConfig").getString("PARAMVALUE"));
                    cacheRepository.addToCommonCache("IS_ALLOWED_PREFERRED_PORTAL_FOR_USERS",is_allowed,tables);
                }
            }else{
                is_allowed = isAllowedObj;
            }
        }
        }catch(Exception e){
            e.printStackTrace();
        }
        
        return is_allowed;
    }
    
    /**
     * True for web landings with more than one accessible portal and no explicit target, when the
     * user has no usable preferred portal. Integration frames, approval links and requests
     * carrying PORTALID are never redirected.
     */
    public boolean isRedirectToESMPortalPageForSDP(HttpServletRequest request) throws Exception{ //No I18N
        if(!isAssetBuild() && (getAccessiblePortals().size() > 1)){
        String uri = request.getRequestURI();
        boolean externalFrame  = false;
        externalFrame = "true".equals(request.getParameter("externalframe"));
        if("/ExternalIntegration.do".equals(uri) || "/externalCommFrame.do".equals(uri) || "/servlet/ApprovalAuthServlet".equals(uri) || request.getParameter("PORTALID") != null || externalFrame){ //No I18N
                return false;
        }
        Long orgDefaultPortalID = getOrganizationDefaultPortalID();
        if(orgDefaultPortalID == null){
            if(!isAllowedPreferredPortalForUsers()){
                return true;
            }else if(getUserDefaultHelpdesk() == null){
                return true;
            }
        }else if(!hasUserAccessToThisPortal(orgDefaultPortalID) && getUserDefaultHelpdesk()==null){
                return true;
        }
    }
    return false;
    }
    
    /**
     * Builds the logo URL. Example: helpdesk 5 with media 42 and "thumb" gives
     * "/api/v3/portals/5/images/42?res=50x50" for a logged-in user; anonymous callers get a key
     * parameter first and "&res=50x50". "original" is kept, any other value becomes 120x120, and
     * no logo gives "".
     */
    public String getPortalLogoPath(String imageResolution, Long helpdeskId) throws Exception{
        String logo_path = "";
        DataObject dObj = getHelpDeskDetailsDOCache();
        Row row = null;
        if(isCustomHelpdesk(helpdeskId)){
            dObj = getCustomHelpDeskDetailsDOCache();
            row = dObj.getRow("HelpDeskLogo",new Criteria(Column.getColumn("HelpDeskLogo", "HELPDESKID"), helpdeskId, 0));
        }else{
            row = dObj.getRow("HelpDeskLogo",new Criteria(Column.getColumn("HelpDeskLogo", "HELPDESKID"), helpdeskId, 0));
        }
        if(row != null){
            Long userID = MDHUsers.getInstance().getUserId();
            if(userID != null){
                logo_path = "/api/v3/portals/"+helpdeskId+"/images/"+row.get("MEDIAID");
            }else{
                logo_path = "/api/v3/portals/"+helpdeskId+"/images/"+row.get("MEDIAID")+"?key="+InlineImageUtil.getInstance().getImageToken("portal", helpdeskId, userID); //No I18N
            }
            if(imageResolution != null){
                if("thumb".equals(imageResolution)){
                    imageResolution = "50x50"; //No I18N
                }else if(!"original".equals(imageResolution)){ //No I18N
                    imageResolution = "120x120"; //No I18N
                }
                if(userID != null){
                    logo_path = logo_path + "?res="+imageResolution; //No I18N
                }else{
                    logo_path = logo_path + "&res="+imageResolution; //No I18N
                }
            }
        }
        return logo_path;
    }
    

	/**
	 * Rejects an alias that collides with a servlet mapping in the webapp's web.xml. Example:
	 * alias "help" fails if "/help" is a url-pattern.
	 */
	public void validateInstanceAliasURL(String aliasURL) throws Exception {
		String filePath = System.getProperty("server.dir") + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "web.xml"; //No I18N	
		File fileObj = new File(filePath);	
		if (!fileObj.exists()) {
			throw new Exception("File not exists");
		}
		List<String> urls = new ArrayList<>();
		DocumentBuilder db = SecurityUtil.createDocumentBuilder(false, false, null);
		Document doc = db.parse(fileObj);
		doc.getDocumentElement().normalize();
		NodeList nodeList = doc.getElementsByTagName("servlet-mapping");
		for (int itr = 0; itr < nodeList.getLength(); itr++) {
			Node node = nodeList.item(itr);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element eElement = (Element) node;
				if (eElement != null) {
					urls.add(eElement.getElementsByTagName("url-pattern").item(0).getTextContent());
				}
			}
		}
		if (aliasURL != null && urls.contains("/"+aliasURL)) {
			throw new SDPAPIException("mdh.instance.aliasurl.duplicate.key", aliasURL, 4004, "alias_url");
		}
	}
	/**
	 * Keeps a redirect rule in urlrewrite.xml for the portal. Example: id 5 and alias "hr" give
	 * from "^/portal/hr$" to "/ui/home?isFirstLogin=true&PORTALID=5". An existing rule for the
	 * portal is updated, or marked for removal when the alias is empty or null; a new rule is
	 * appended when none exists.
	 */
	public void saveInstanceAliasURL(EntityOperation operation, JSONObject inputJSON) throws Exception {
		try {
			if (operation == EntityOperation.ADD || operation == EntityOperation.UPDATE) {
				validateInstanceAliasURL(inputJSON.get("alias_url") != JSONObject.NULL ? inputJSON.get("alias_url").toString() : null);
			}
			Set<Element> nodesToBeDeleted = new HashSet<Element>();
			String filePath = System.getProperty("server.dir") + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "urlrewrite.xml"; //No I18N	
			File fileObj = new File(filePath);	
			if (!fileObj.exists()) {
				throw new Exception("File not exists");
			}
			DocumentBuilder db = SecurityUtil.createDocumentBuilder(false, false, null);
			Document doc = db.parse(fileObj);
			doc.getDocumentElement().normalize();
			NodeList nodeList = doc.getElementsByTagName("rule");
			boolean flag = false;
			for (int itr = 0; itr < nodeList.getLength(); itr++) {
				Node node = nodeList.item(itr);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) node;
					String instanceAliasUrl = eElement.getElementsByTagName("to").item(0).getTextContent();
					// The "to" text is split on "&", and a "PORTALID=<id>" part with exactly two
					// halves identifies the rule of this portal.
					String[] instanceAliasUrlParamters = instanceAliasUrl.split("&");
					for (String parameter : instanceAliasUrlParamters) {
						if (parameter.contains("PORTALID")) {
							String[] paramterNameValue = parameter.split("=");
							if (paramterNameValue.length == 2 && paramterNameValue[1].equals(inputJSON.get("id").toString())) {
								flag = true;
								if (inputJSON.get("alias_url") != JSONObject.NULL && !inputJSON.get("alias_url").toString().trim().isEmpty()) {
									eElement.getElementsByTagName("from").item(0).setTextContent("^/portal/" + inputJSON.get("alias_url").toString() + "$");
								} else {
									nodesToBeDeleted.add(eElement);
								}
								break;
							}
						}
					}
				}
			}
			if (!flag && inputJSON.get("alias_url") != JSONObject.NULL && !inputJSON.get("alias_url").toString().trim().isEmpty()) {
				Element newElement = doc.createElement("rule");
				Element fromElement = doc.createElement("from");
				fromElement.setTextContent("^/portal/" + inputJSON.get("alias_url").toString() + "$");
				Element toElement = doc.createElement("to");
				toElement.setAttribute("type", "redirect");
				toElement.setTextContent("/ui/home?isFirstLogin=true&PORTALID=" + inputJSON.get("id").toString());
				newElement.appendChild(fromElement);
				newElement.appendChild(toElement);
				NodeList nlist = doc.getElementsByTagName("urlrewrite");
				nlist.item(0).appendChild(newElement);
			}
			// Removal happens after the scan, since the NodeList from getElementsByTagName is live
			// and would shift while it is being iterated.
			for (Element element : nodesToBeDeleted) {
				doc.getElementsByTagName("urlrewrite").item(0).removeChild(element);
			}
			writeToFile(doc, fileObj);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Writes the document element back as indented XML, with external DTD and stylesheet access
	 * disabled on the factory. Transform errors are printed, and the writer is closed in every
	 * case.
	 */
	private void writeToFile(Document document, File writeFile) throws Exception {
		FileWriter writer = new FileWriter(writeFile);
		try {
			TransformerFactory fac = TransformerFactory.newInstance();
			fac.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			fac.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			Transformer trans = fac.newTransformer();
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource domSource = new DOMSource(document.getDocumentElement());
			StreamResult streamResult = new StreamResult(writer);
			trans.transform(domSource, streamResult);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.flush();
					writer.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

		
	// Joins the names as "a, b and c", truncated to 50 characters
	public String getAliasURLUpdatedHelpdeskName(String[] instances) {
		// Example: ["A", "B", "C"] gives "A, B and C" and ["A"] gives "A". Longer results are cut
		// to 50 characters plus "...".
		String updatedInstancesName = "";
		for(int instanceIndex = 0; instanceIndex < instances.length; instanceIndex++) {
			if(instanceIndex == instances.length - 1 && instances.length != 1) {
				updatedInstancesName += " and " + instances[instanceIndex];
			} else if(instanceIndex == 0) {
				updatedInstancesName = instances[instanceIndex];
			} else {
				updatedInstancesName += ", " + instances[instanceIndex];
			}
		}
		if(updatedInstancesName.length() > 50) {
			updatedInstancesName = updatedInstancesName.substring(0, 50) + "...";
		}
		return updatedInstancesName;
	}
	
	 /**
	  * Links the stock logo file "esm-<shortName>.png" to a helpdesk through a new MediaDetails
	  * row and a HelpDeskLogo row, saved together. During creation it uses the thread helpdesk,
	  * the current time and the current user; otherwise the default helpdesk, ADDEDON 1 and the
	  * system user.
	  */
	 public void addInstanceLogoConfigEntry(String portalInstanceShortName) throws Exception {
	        DataObject FileInfoDobj = (DataObject) SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.get("FileInfo", new Criteria(Column.getColumn("FileInfo", "NAME"), "esm-" + portalInstanceShortName + ".png", 0));
	        DataObject dObject = PersistenceUtil.getPersistence().constructDataObject();
	        Long helpdeskId = null;;
	        Long addedBy = null;;
	        Long addedOn = null;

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
	        rowObj.set("HELPDESKID", null);
	        dObject.addRow(rowObj);
	        
	        // The MEDIAID value of the unsaved media row goes into the logo row, so both rows are
	        // added in one DataObject.
	        Object mediaID = rowObj.get("MEDIAID");

	        rowObj = new Row("HelpDeskLogo");
	        rowObj.set("HELPDESKID", helpdeskId);
	        rowObj.set("MEDIAID", mediaID);

	        dObject.addRow(rowObj);
	        SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.add(dObject);

	    }

	/**
	 * Empty in this class; the report rewriter calls it for user tables under MSP or SCP licenses.
	 */
	protected void updateHelpdeskCriteriaForReportForMSP(String helpdeskFKName, String helpdeskFKTableAlias, WhereExpression selectCriteria, Vector fromTable, FromTable selectTable) throws Exception { }

	/**
	 * Reads CREATION_HELPDESKID under ESM from GlobalConfig; null when absent, and a non-numeric
	 * value throws NumberFormatException.
	 */
	public Long getPartiallyCreatedHelpDeskID() throws Exception {
		String helpdeskID = GlobalConfigUtil.getInstance().getGlobalConfigValue("CREATION_HELPDESKID", "ESM");
		Long helpdeskIDLong = null;
		if (helpdeskID != null) {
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
	                                dObject = (DataObject) SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(query);     
	                                if(cacheImpl!=null)
	                                { 
	                                        cacheImpl.addToCommonCache("CUSTOM_HELPDESKDETAILS_CACHE_DO",dObject,dependentTableNames);
	                                }
	                        }
	                        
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
	                
	                        DataObject dObject = this.getCustomHelpDeskDetailsDOCache();
	                       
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
	        return map;
	}
		
	/**
	 * Membership in the custom name map decides; it is rebuilt from the database on a cache miss.
	 */
	public boolean isCustomHelpdesk(Long helpdeskID){
	        boolean isCustom=false;
	        Map<Long, String> customHelpdeskNames = this.getCustomHelpdeskDetails();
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

	/**
	 * Compares MAX_CUSTOM_HELPDESK_COUNT from GlobalConfig with the number of
	 * CustomHelpDeskDetails rows; errors, including a missing value, return false.
	 */
	public boolean canCreateNewCustomInstance() {
		try {
			Long maxHelpdeskCount = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_CUSTOM_HELPDESK_COUNT", "ESM"));
			DataObject dObject = getCustomHelpDeskDetailsDOCache();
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
			return accessPortalsList;
	}
	
	/**
	 * Reads IS_USER_ALLOW_TO_REORDER_INSTANCE under ESMPortalCustomization; any missing or failing
	 * value means false.
	 */
	public boolean isUserAllowedToReorderPortal(){
		try{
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

	 /**
	  * Returns the type id whose INTERNAL_NAME is "Custom", and throws when there is none.
	  */
	 public Long getCustomPortalTypeID() throws Exception {

	        Map<Long, String> portalTypeDetails = getPortalTypeDetails();

	        for (final Long key : portalTypeDetails.keySet()) {
	            if ("Custom".equals(portalTypeDetails.get(key))) {
	                return key;
	             }
	        }

	        throw new Exception("Custom portal cannot be NULL");
	    }

	    /**
	     * Throws a DataAccessException wrapping an SDPAPIException in a multi-helpdesk setup when
	     * no filter has already authorized the request, this thread runs no helpdesk operation,
	     * and the user fails isUserAuthorizedForPortal.
	     */
	    private void authorizePortalAccess() throws Exception {
	        if (getInstance().isMDHSetup() && !MDHThreadLocal.isEsmAccessAuthorizedByFilter() && !getInstance().isHelpdeskOperationInProcess() && !isUserAuthorizedForPortal()) {
	            final Long helpDeskId = MDHThreadLocal.getHelpdesk();
	            final Long userId = MDHThreadLocal.getUserId();
	            throw new DataAccessException("User (" + userId + ") doesn't have a permission to access the helpdesk instance (" + helpDeskId + ").", new SDPAPIException(4002));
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

	    /**
	     * Reads MAX_HELPDESK_COUNT under ESM from GlobalConfig; a missing value makes parseLong
	     * throw.
	     */
	    public Long getMaxHelpDeskCount() throws Exception {
	        return Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_HELPDESK_COUNT", "ESM"));
	    }
	    /**
	     * Removes the shared marker. Every node, including this one, then rebuilds its table lists
	     * on the next getMDHTables, getReferredMDHTables or getReferredNullableMDHTables call.
	     */
	    protected void reloadMultiPortalTablesForLB() {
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
	    /**
	     * Returns the SHORT_NAME from HelpDeskAdditionalInfo for the helpdesk, or null when no row
	     * exists.
	     */
	    public String getAbbreviatePortalName(Long helpdeskId) throws Exception {
	        DataObject dObject = getHelpDeskDetailsDOCache();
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
	                    columnName = childColList.get(parentColList.indexOf("ID"));
	                    if (!integKeyRefTableDetails.containsKey(refTableName)) {
	                        integKeyRefTableDetails.put(refTableName, columnName);
	                    }
	                }
	            }
	        }
	        return integKeyRefTableDetails;
	    }

	 /**
	  * Stamps history rows written under an integration key with the key's id, and puts the system
	  * user into the table's actor column (UPDATEDBY, USERID or OPERATIONOWNERID). Rows of other
	  * tables, and keys that cannot be resolved, are left untouched; errors are logged and
	  * ignored.
	  */
	 public void updateIntegrationKeyForHistoryOperation(DataObject dObject, Row rowObj) {
	        try {
	            final String tableName = rowObj.getOriginalTableName();
	            if (isReferringIntegrationKeyTable(tableName)) {
	                final Long integrationKeyID = IntegrationKeyUtil.getInstance().getIntegrationKeyIDForKey(MDHThreadLocal.getIntegrationKey());
	                if (integrationKeyID != null) {
	                    rowObj.set(getInstance().getIntegrationKeyRefTables().get(tableName), integrationKeyID);
	                    final Long systemUserID = MDHUsers.getInstance().getSystemUser();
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
	            out.log(Level.INFO, "exception occured while updating integration key for history operations.");
	        }
	    }
	 
	    /**
	     * Unlike the per-thread modes, these marks are visible to every thread until they are
	     * removed.
	     */
	    public void setPortalDeletionOperation(final Long portalId) {
	        portalIdsMarkedForDeletion.add(portalId);
	    }

	    public void removePortalDeletionOperation(final Long portalId) {
	        portalIdsMarkedForDeletion.remove(portalId);
	    }

	    public boolean isPortalDeletionInProgress(final Long portalId) {
	        return portalIdsMarkedForDeletion.contains(portalId);
	    }

}
