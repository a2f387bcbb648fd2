package com.calvodex.servicedesk.reports.apifw.migrate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import java.util.Locale;
import java.util.Map;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.swissqlapi.sql.parser.TokenMgrError;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.sdpswissql.OldSchemaReplacer;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import java.sql.SQLException;
import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.ds.query.Join;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.util.AbstractMap;
import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.CriteriaDetails;
import com.adventnet.servicedesk.reports.utils.CustomReportDBParser;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.adventnet.servicedesk.reports.utils.TableColumn;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.calvodex.servicedesk.reports.apifw.data.APITabularReportData;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.data.ReportData;
import com.calvodex.servicedesk.reports.utils.OrderDetails;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.RowMap;
import java.util.LinkedHashMap;

/**
 * Caches and looks up report tables, unsupported columns, column details,
 * module ids and table schema changes used during API report migration.
 */
public class APIReportMigratorUtil
{

    private final Logger logger = Logger.getLogger(APIReportMigratorUtil.class.getName());

    /**
     * The one shared instance, created by getInstance. Several instance methods reach other
     * members through this static field rather than through this, among them
     * getReportColumnDetails, getReportTablesList, getQuery, updateQueryReportDetails,
     * getFailedReports and revertCorruptedReports. The field is therefore only usable after
     * getInstance has run at least once.
     */
    private static APIReportMigratorUtil apiReportMigratorUtil = null;
	
	/**
	 * Built lazily by getReportTablesList: 34 'Table.COLUMN' strings, each naming a column of a
	 * report-definition table that stores a report column id. clearReportTableList sets it back to
	 * null, and the next call rebuilds the same fixed content.
	 */
	private List<String> reportsTableList = null;
	/**
	 * Built lazily by getUnsupportedColumnDetails and handed out as the same ArrayList object on
	 * every call, so additions or removals by one caller are seen by all later callers until
	 * clearUnsupportedColumnsList sets it back to null.
	 */
	private ArrayList<String> unSupportedColumns = null;
	/**
	 * A plain flag with no effect inside this class. It is only read and written through the two
	 * accessors below, so whatever it means is decided by the code that sets it.
	 */
	private boolean isMigrationRunning = false;

	public boolean getMigrationRunningStatus()
	{
		return isMigrationRunning;
	}

	public void setMigrationRunningStatus(boolean status)
	{
		isMigrationRunning = status;
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 * This call is also what assigns the static field that other methods of the class read, so it
	 * has to come before any of them.
	 */
	public static APIReportMigratorUtil getInstance()
	{
		if(apiReportMigratorUtil == null)
		{
			apiReportMigratorUtil = new APIReportMigratorUtil();
		}
		return apiReportMigratorUtil;
	}

	public void clearReportTableList()
	{
		reportsTableList = null;
	}

	public void clearUnsupportedColumnsList()
	{
		unSupportedColumns = null;
	}

	public void clearReportColumnDetails()
	{
		reportColumnDetails = null;
	}

	/**
	 * Collects, over every getModuleIdToBeMigrated call, the MODULE_ID of each old-style report
	 * module found for any helpdesk. Nothing in this class removes entries.
	 * postMigrationOperations passes this set to updateQueryReportsWithSchemaReplacer, so the set
	 * must be filled first; otherwise that step filters MODULE_ID with an empty array.
	 */
	private Set<Long> moduleIdsToBeMigrated = new HashSet<>();

	/**
	 * Returns the field itself, so any change a caller makes to the set is seen by
	 * postMigrationOperations.
	 */
	public Set<Long> getAllModuleIdsToBeMigrated()
	{
		return moduleIdsToBeMigrated;
	}

	/**
	 * Returns the fixed list of 'Table.COLUMN' slots that hold report column ids.
	 * getColumnsOfReport unions one select per entry, and updateColumnIdValueToNull updates one
	 * table per entry. Each entry, upper-cased, must also be a key of getReportColumnDetails,
	 * because that map is how the paired name column of an id column is found.
	 */
	private List<String> getReportTablesList()
	{
		logger.log(Level.INFO, "API Reports Migration :: get reports table list");
		if(reportsTableList == null)
		{
			// Arrays.asList gives a fixed-size list: callers may read it but cannot add or remove
			// entries. Order matters only to getColumnsOfReport, which builds its base query from
			// the first entry and unions the rest onto it.
			reportsTableList = Arrays.asList(
							"CustomReport_DisplayCols.COLUMN_ID",
							"CustomReportFilterColumns.COLUMN_ID",
							"CustomReport_DateFilter.COLUMN_ID",
							"CustomReport_Grouping.COLUMN_ID",
							"CustomReport_Sorting.COLUMN_ID",
							"CustomReport_ColsToTotal.COLUMN_ID",
							"PieChartProperties.FIRST_GROUP_COLUMNID",
							"PieChartProperties.SECOND_GROUP_COLUMNID",
							"BarChartProperties.BARXGROUP1",
							"BarChartProperties.BARXGROUP2",
							"BarChartProperties.BARYCOUNTCOULMN",
							"LineChartProperties.LINEXDATE",
							"LineChartProperties.LINEXGROUP",
							"LineChartProperties.LINEYCOUNTCOULMN",
							"TimeChartProperties.TIMEXDATE",
							"TimeChartProperties.TIMEXGROUP",
							"TimeChartProperties.TIMEYCOUNTCOULMN",
							"AreaChartProperties.AREAXDATE",
							"AreaChartProperties.AREAXGROUP",
							"AreaChartProperties.AREAYCOUNTCOULMN",
							"MatrixReportDetails.GROUP_LEFT_COLUMN",
							"MatrixReportDetails.GROUP_TOP_COLUMN",
							"MatrixReportDetails.SUMMARY_COLUMN",
							"AdvMatrixReportDetails.ROW_GROUP1",
							"AdvMatrixReportDetails.ROW_GROUP2",
							"AdvMatrixReportDetails.ROW_GROUP3",
							"AdvMatrixReportDetails.ROW_GROUP4",
							"AdvMatrixReportDetails.ROW_GROUP5",
							"AdvMatrixReportDetails.COLUMN_GROUP",
							"AdvMatrixReportDetails.COLUMN_GROUP2",
							"AdvMatrixReportDetails.COLUMN_GROUP3",
							"AdvMatrixReportDetails.COLUMN_GROUP4",
							"AdvMatrixReportDetails.COLUMN_GROUP5",
							"AdvMatrixReportDetails.SUMMARY_COLUMN"
			);
		}
		return reportsTableList;
	}

	/**
	 * Returns 32 old inventory 'Table.COLUMN' names as a mutable ArrayList. The list is built on
	 * the first call and then shared by all callers until clearUnsupportedColumnsList drops it.
	 */
	public ArrayList<String> getUnsupportedColumnDetails()
	{
		logger.log(Level.INFO, "API Reports Migration :: get unsupported column details");
		if(unSupportedColumns == null)
		{
			unSupportedColumns = new ArrayList<>();
			unSupportedColumns.add("ComputerGroups.NAME");
			unSupportedColumns.add("SoundCardInfo.SOUNDCARDNAME");
			unSupportedColumns.add("MultiMediaInfo.VIDOECARDNAME");
			unSupportedColumns.add("MultiMediaInfo.VIDEOCARDMEMORY");
			unSupportedColumns.add("MultiMediaInfo.VIDOECARDCHIPSET");
			unSupportedColumns.add("MultiMediaInfo.VIDEOCARDBIOSVERSION");
			unSupportedColumns.add("MemoryInfo.FREEMEMORY");
			unSupportedColumns.add("MemoryInfo.FREEVIRTUALMEMORY");
			unSupportedColumns.add("ProcessorInfo.CPUSTEPPING");
			unSupportedColumns.add("ProcessorInfo.VENDOR");
			unSupportedColumns.add("ProcessorInfo.CPUSERIALNUMBER");
			unSupportedColumns.add("ProcessorInfo.SPEED");
			unSupportedColumns.add("KeyboardInfo.KEYBOARDTYPE");
			unSupportedColumns.add("KeyboardInfo.KEYBOARDSERIALNUMBER");
			unSupportedColumns.add("KeyboardInfo.MANUFACTURER");
			unSupportedColumns.add("MonitorInfo.MONITORTYPE");
			unSupportedColumns.add("MonitorInfo.MAXRESOLUTION");
			unSupportedColumns.add("MonitorInfo.MANUFACTURER");
			unSupportedColumns.add("MonitorInfo.SERIALNUMBER");
			unSupportedColumns.add("MouseInfo.MOUSETYPE");
			unSupportedColumns.add("MouseInfo.MOUSEBUTTONS");
			unSupportedColumns.add("MouseInfo.MOUSESERIALNUMBER");
			unSupportedColumns.add("MouseInfo.MOUSEMANUFACTURER");
			unSupportedColumns.add("DomainInfo.DOMAINNAME");
			unSupportedColumns.add("SoftwareInfo.SOFTWARE");
			unSupportedColumns.add("SoftwareInfo.LOCATION");
			unSupportedColumns.add("SoftwareInfo.FILESIZE");
			unSupportedColumns.add("SoftwareInfo.FILECREATEDTIME");
			unSupportedColumns.add("SoftwareInfo.SOFTWAREID");
			unSupportedColumns.add("SoftwareInfo.SOFTWAREINFOID");
			unSupportedColumns.add("SWUsageInfo.SOFTWAREUSAGETYPEID");
			unSupportedColumns.add("SWUsageTypes.TYPENAME");
		}
		return unSupportedColumns;
	}

	/**
	 * Maps an upper-case 'TABLE.ID_COLUMN' key to the column in the same table that holds the API
	 * field name for that id. Example: 'PIECHARTPROPERTIES.FIRST_GROUP_COLUMNID' maps to
	 * 'FIRST_GROUP_COLUMNNAME'. getReportColumnDetails builds it lazily, and
	 * clearReportColumnDetails resets it.
	 */
	private HashMap<String,String> reportColumnDetails = null;
	
	/**
	 * Keys are upper-case, so a lookup from a mixed-case getReportTablesList entry must upper-case
	 * that entry first, as updateColumnIdValueToNull does. The id and name columns are not always
	 * named alike: COLUMN_GROUP pairs with COLUMN_GROUP1_NAME and LINEYCOUNTCOULMN with
	 * LINEYCOUNT_COULMNNAME. Keep the spellings exactly as written here. Each of the 34 keys
	 * matches one getReportTablesList entry.
	 */
	public HashMap<String,String> getReportColumnDetails()
	{
		if(reportColumnDetails == null)
		{
			reportColumnDetails = new HashMap<>();
			reportColumnDetails.put("CUSTOMREPORT_DISPLAYCOLS"+"."+"COLUMN_ID","COLUMN_NAME");
			reportColumnDetails.put("CUSTOMREPORT_DATEFILTER"+"."+"COLUMN_ID","COLUMN_NAME");
			reportColumnDetails.put("CUSTOMREPORTFILTERCOLUMNS"+"."+"COLUMN_ID","COLUMN_NAME");
			reportColumnDetails.put("CUSTOMREPORT_GROUPING"+"."+"COLUMN_ID","COLUMN_NAME");
			reportColumnDetails.put("CUSTOMREPORT_SORTING"+"."+"COLUMN_ID","COLUMN_NAME");
			reportColumnDetails.put("CUSTOMREPORT_COLSTOTOTAL"+"."+"COLUMN_ID","COLUMN_NAME");
			reportColumnDetails.put("PIECHARTPROPERTIES"+"."+"FIRST_GROUP_COLUMNID","FIRST_GROUP_COLUMNNAME");
			reportColumnDetails.put("PIECHARTPROPERTIES"+"."+"SECOND_GROUP_COLUMNID","SECOND_GROUP_COLUMNNAME");
			reportColumnDetails.put("BARCHARTPROPERTIES"+"."+"BARXGROUP1","BARXGROUP1_COLUMNNAME");
			reportColumnDetails.put("BARCHARTPROPERTIES"+"."+"BARXGROUP2","BARXGROUP2_COLUMNNAME");
			reportColumnDetails.put("BARCHARTPROPERTIES"+"."+"BARYCOUNTCOULMN","BARYCOUNT_COLUMNNAME");
			reportColumnDetails.put("LINECHARTPROPERTIES"+"."+"LINEXDATE","LINEXDATE_COLUMNNAME");
			reportColumnDetails.put("LINECHARTPROPERTIES"+"."+"LINEXGROUP","LINEXGROUP_COLUMNNAME");
			reportColumnDetails.put("LINECHARTPROPERTIES"+"."+"LINEYCOUNTCOULMN","LINEYCOUNT_COULMNNAME");
			reportColumnDetails.put("TIMECHARTPROPERTIES"+"."+"TIMEXDATE","TIMEXDATE_COLUMNNAME");
			reportColumnDetails.put("TIMECHARTPROPERTIES"+"."+"TIMEXGROUP","TIMEXGROUP_COLUMNNAME");
			reportColumnDetails.put("TIMECHARTPROPERTIES"+"."+"TIMEYCOUNTCOULMN","TIMEYCOUNT_COLUMNNAME");
			reportColumnDetails.put("AREACHARTPROPERTIES"+"."+"AREAXDATE","AREAXDATE_COLUMNNAME");
			reportColumnDetails.put("AREACHARTPROPERTIES"+"."+"AREAXGROUP","AREAXGROUP_COLUMNNAME");
			reportColumnDetails.put("AREACHARTPROPERTIES"+"."+"AREAYCOUNTCOULMN","AREAYCOUNT_COLUMNNAME");
			reportColumnDetails.put("MATRIXREPORTDETAILS"+"."+"GROUP_LEFT_COLUMN","GROUP_LEFT_COLUMNNAME");
			reportColumnDetails.put("MATRIXREPORTDETAILS"+"."+"GROUP_TOP_COLUMN","GROUP_TOP_COLUMNNAME");
			reportColumnDetails.put("MATRIXREPORTDETAILS"+"."+"SUMMARY_COLUMN","SUMMARY_COLUMNNAME");
			reportColumnDetails.put("ADVMATRIXREPORTDETAILS"+"."+"ROW_GROUP1","ROW_GROUP1_NAME");
			reportColumnDetails.put("ADVMATRIXREPORTDETAILS"+"."+"ROW_GROUP2","ROW_GROUP2_NAME");
			reportColumnDetails.put("ADVMATRIXREPORTDETAILS"+"."+"ROW_GROUP3","ROW_GROUP3_NAME");
			reportColumnDetails.put("ADVMATRIXREPORTDETAILS"+"."+"ROW_GROUP4","ROW_GROUP4_NAME");
			reportColumnDetails.put("ADVMATRIXREPORTDETAILS"+"."+"ROW_GROUP5","ROW_GROUP5_NAME");
			reportColumnDetails.put("ADVMATRIXREPORTDETAILS"+"."+"COLUMN_GROUP","COLUMN_GROUP1_NAME");
			reportColumnDetails.put("ADVMATRIXREPORTDETAILS"+"."+"COLUMN_GROUP2","COLUMN_GROUP2_NAME");
			reportColumnDetails.put("ADVMATRIXREPORTDETAILS"+"."+"COLUMN_GROUP3","COLUMN_GROUP3_NAME");
			reportColumnDetails.put("ADVMATRIXREPORTDETAILS"+"."+"COLUMN_GROUP4","COLUMN_GROUP4_NAME");
			reportColumnDetails.put("ADVMATRIXREPORTDETAILS"+"."+"COLUMN_GROUP5","COLUMN_GROUP5_NAME");
			reportColumnDetails.put("ADVMATRIXREPORTDETAILS"+"."+"SUMMARY_COLUMN","SUMMARY_COLUMN_NAME");
		}
		return reportColumnDetails;
	}

	/**
	 * Maps each helpdesk id to the old-style report modules that helpdesk can see, and adds every
	 * id found to moduleIdsToBeMigrated. A module qualifies when ENTITY_NAME is set, IS_API is
	 * false, and HELPDESKID equals this helpdesk or is null, so a shared module appears under
	 * every helpdesk. Example: helpdesks 1 and 2 both see shared module 7, and helpdesk 2 also
	 * owns module 9. The result is {1=[7], 2=[7,9]}, each list sorted by PARENT_ID, and the set
	 * becomes {7,9}.
	 */
	public HashMap<Long, List<Long>> getModuleIdToBeMigrated() throws Exception {
		logger.log(Level.INFO, "API Reports Migration :: Fetching Module Ids for Migration");
		HashMap<Long, List<Long>> moduleIdsMap = new HashMap<>();
		// The helpdesk list comes from the HelpDeskDetails object cached by MDHSettings, not from
		// a new query. A helpdesk added since that cache was filled is not visited.
		DataObject helpDeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
		if(helpDeskDO.containsTable("HelpDeskDetails")) {
			Iterator itr = helpDeskDO.getRows("HelpDeskDetails");
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				long helpDeskId = row.getLong("ID");
				// A new query is built for each helpdesk because its criteria carry that
				// helpdesk's id.
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Report_Modules"));
				selectQuery.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_ID"));
				selectQuery.addSelectColumn(Column.getColumn("Report_Modules", "PARENT_ID"));
				selectQuery.addSortColumn(new SortColumn("Report_Modules", "PARENT_ID", true, false, true));
				List<Long> moduleIds = new ArrayList<>();
				// A failure for one helpdesk is logged at INFO and skipped. The remaining
				// helpdesks are still collected, and the failed one just has no key in the result
				// and adds nothing to the set.
				try {
					Criteria criteria = new Criteria(Column.getColumn("Report_Modules", "ENTITY_NAME"), null, QueryConstants.NOT_EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("Report_Modules", "IS_API"), false, QueryConstants.EQUAL));
					Criteria helpDeskCriteria = new Criteria(Column.getColumn("Report_Modules", "HELPDESKID"), helpDeskId, QueryConstants.EQUAL);
					helpDeskCriteria = helpDeskCriteria.or(new Criteria(Column.getColumn("Report_Modules", "HELPDESKID"), null, QueryConstants.EQUAL));
					criteria = criteria.and(helpDeskCriteria);
					selectQuery.setCriteria(criteria);
					DataObject dataObject = DataAccess.get(selectQuery);
					Iterator iterator = dataObject.getRows("Report_Modules");
					while(iterator.hasNext()) {
						Row moduleRow = (Row) iterator.next();
						moduleIds.add(moduleRow.getLong("MODULE_ID"));
					}
					// Only non-empty lists are stored, so every key in the returned map has at
					// least one module id.
					if(!moduleIds.isEmpty()) {
						moduleIdsMap.put(helpDeskId, moduleIds);
						moduleIdsToBeMigrated.addAll(moduleIds);
					}
				} catch (Exception e) {
					logger.log(Level.INFO, "API Reports Migration :: Exception occurred on getting module ids for helpDeskId : "+helpDeskId);
				}
			}
		}
		logger.log(Level.INFO, "API Reports Migration :: Module Ids to be Migrated: {0}", moduleIdsMap);
		return moduleIdsMap;
	}

	/**
	 * Reads all APIMAPPING rows and returns three views of the old-to-new 'TABLE.COLUMN' mapping,
	 * in a fixed order. Index 0 maps each old name to the new name from the first row seen for it.
	 * Index 1 maps entity name to that entity's own old-to-new map. Index 2 maps each old name to
	 * its new names, prefixed 'asset_' or 'cmdb_' by entity kind. Callers cast the three by index,
	 * so the order must not change.
	 */
	public List<Object> getTableSchemaChanges() throws Exception {
		logger.log(Level.INFO, "API Reports Migration :: Fetching Table Schema Changes");
		HashMap<String, HashMap<String, String>> schemaChangesMap = new HashMap<>();
		HashMap<String, String> tableSchemaChanges = new HashMap<>();
		HashMap<String, ArrayList<String>> oldAndNewColumnDetailsForAdditionalFields = new HashMap<>();
		DataObject apiMappingDO = DataAccessUtil.getInstance().get("APIMAPPING", (Criteria) null);
		// With no APIMAPPING rows, all three maps come back empty rather than null, so callers can
		// index and iterate without null checks.
		if(apiMappingDO.containsTable("APIMAPPING")) {
			Iterator itr = apiMappingDO.getRows("APIMAPPING");
			String oldSchema = null, newSchema = null, entityName = null;
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				entityName = (String) row.getString("ENTITYNAME");
				oldSchema = (String) row.getString("OLDTABLENAME") + "." + (String) row.getString("OLDCOLUMNNAME");
				newSchema = (String) row.getString("NEWTABLENAME") + "." + (String) row.getString("NEWCOLUMNNAME");
				// The first row wins in the common map. Example: rows for 'asset_x' and then
				// 'cmdb_y' both map old 'A.B'. Index 0 keeps the asset_x target, while index 1
				// keeps each entity's own target under its entity name.
				if(!tableSchemaChanges.containsKey(oldSchema)){
					tableSchemaChanges.put(oldSchema, newSchema);
				}
				// getOrDefault returns a fresh map for an entity not seen before, and the put
				// below stores it. For a known entity the put just re-stores the same map.
				HashMap<String,String> entitySchemaChanges = schemaChangesMap.getOrDefault(entityName, new HashMap<>());
				entitySchemaChanges.put(oldSchema, newSchema);
				schemaChangesMap.put(entityName, entitySchemaChanges);
				// Example: rows (asset_a, A.B to N.C) and (cmdb_b, A.B to M.D) give 'A.B' to
				// ['asset_N.C', 'cmdb_M.D']; getModuleIdForReport reads this list by position. An
				// entity name that contains neither word still creates an entry, with an empty
				// list. A name containing both words gets only the asset prefix, because of the
				// else.
				ArrayList<String> newColumnDetails = oldAndNewColumnDetailsForAdditionalFields.getOrDefault(oldSchema, new ArrayList<>());
				if(entityName.contains("asset")){
					newColumnDetails.add("asset_"+newSchema);
				}else if(entityName.contains("cmdb")){
					newColumnDetails.add("cmdb_"+newSchema);
				}
				oldAndNewColumnDetailsForAdditionalFields.put(oldSchema,newColumnDetails);
			}
		}
		logger.log(Level.INFO, "API Reports Migration :: Table Schema Changes: "+schemaChangesMap);
		return Arrays.asList(tableSchemaChanges,schemaChangesMap,oldAndNewColumnDetailsForAdditionalFields);
	}

	/**
	 * Runs the per-helpdesk variant. Rows are read through DataAccessUtil, and the cache key
	 * carries the current helpdesk id from MDHThreadLocal.
	 */
	public HashMap<Long, String> getCMDBModuleIds() throws Exception {
		return getCMDBModuleIds(false);
	}

	/**
	 * Collects module 1000 and every module below it by following PARENT_ID, and returns module id
	 * to MODULE_NAME, with 1000 seeded as 'ae.cmdb'. With forPatchValidation, rows come from
	 * MDHSettings.getAllHelpdeskData and the result is cached under one key. Otherwise rows come
	 * from DataAccessUtil and the key has the current helpdesk id appended. Either cache entry is
	 * registered against Report_Modules.
	 */
	public HashMap<Long, String> getCMDBModuleIds(boolean forPatchValidation) throws Exception {
		logger.log(Level.INFO, "API Reports Migration :: Fetching CMDB Module Ids");
		HashMap<Long, String> moduleIdsMap = null;
		if(forPatchValidation) {
			moduleIdsMap = (HashMap<Long, String>)CacheUtil.getFromCache("CMDB_MODULE_MAP");
		}else {
			moduleIdsMap = (HashMap<Long, String>)CacheUtil.getFromCache("CMDB_MODULE_MAP" + "_" + MDHThreadLocal.getHelpdesk());
		}
		if(moduleIdsMap == null) {
			moduleIdsMap = new HashMap<>();
			moduleIdsMap.put(1000l, "ae.cmdb");
			ArrayList<Long> moduleIds = new ArrayList<>();
			moduleIds.add(1000l);
			// moduleIds grows while iterating, so children of newly found modules are visited too
			int size = moduleIds.size();
			// Example walk: the list starts as [1000] with size 1. If 1000 has children 1001 and
			// 1054, both are appended and size becomes 3, so i=1 and i=2 then visit them. Their
			// own children are appended in the same way. The loop ends when i reaches the end of
			// the list and no new rows have been added.
			for(int i=0;i<size;i++) {
				DataObject dObj = null;
				Criteria parentIdCriteria = new Criteria(Column.getColumn("Report_Modules","PARENT_ID"), moduleIds.get(i), QueryConstants.EQUAL);
				if(forPatchValidation) {
					dObj = MDHSettings.getInstance().getAllHelpdeskData("Report_Modules", parentIdCriteria);
				}else {
					dObj = DataAccessUtil.getInstance().get("Report_Modules", parentIdCriteria);
				}
				if(dObj.containsTable("Report_Modules")) {
					Iterator it = dObj.getRows("Report_Modules");
					while(it.hasNext()) {
						Row row = (Row) it.next();
						moduleIdsMap.put(row.getLong("MODULE_ID"), (String) row.getString("MODULE_NAME"));
						moduleIds.add(row.getLong("MODULE_ID"));
						size++;
					}
				}
			}
			logger.log(Level.INFO, "API Reports Migration :: CMDB Module Ids: {0}", moduleIds);
			if(forPatchValidation) {
				CacheUtil.addToCache("CMDB_MODULE_MAP", moduleIdsMap, Arrays.asList("Report_Modules"));
			}else {
				CacheUtil.addToCache("CMDB_MODULE_MAP" + "_" + MDHThreadLocal.getHelpdesk(), moduleIdsMap, Arrays.asList("Report_Modules"));
			}
		}
		return moduleIdsMap;
	}

	/**
	 * Returns the ENTITY_NAME of every Report_Modules row matching the LIKE pattern '*asset*'. The
	 * ASSET_ENTITY_NAMES cache entry is checked first; when it holds nothing, the set is rebuilt
	 * from the query.
	 */
	public Set<String> getAssetModuleEntityNames() throws Exception {
		Set<String> assetEntityNames = (Set<String>)CacheUtil.getFromCache("ASSET_ENTITY_NAMES");
		if(assetEntityNames == null) {
			assetEntityNames = new HashSet<String>();
			SelectQuery sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
			sql.addSelectColumn(Column.getColumn("Report_Modules","MODULE_ID"));
			sql.addSelectColumn(Column.getColumn("Report_Modules","ENTITY_NAME"));
			Criteria cri = new Criteria( Column.getColumn("Report_Modules","ENTITY_NAME") , "*asset*" , QueryConstants.LIKE);
			sql.setCriteria(cri);
			DataObject dataObject = DataAccessUtil.getInstance().get(sql);
			if (dataObject.containsTable("Report_Modules")) {
				Iterator itr = dataObject.getRows("Report_Modules");
				while(itr.hasNext()) {
					Row row = (Row) itr.next();
					assetEntityNames.add((String) row.getString("ENTITY_NAME"));
				}
			}
		}
		return assetEntityNames;
	}

	
	/**
	 * Maps MODULE_NAME to the set of ENTITY_NAMEs for Report_Modules rows that meet any of three
	 * tests: ENTITY_NAME compared with '*asset*', ENTITY_NAME compared with 'user', or MODULE_ID
	 * inside the CMDB tree. The result is cached per helpdesk. Rows from different helpdesks can
	 * share a MODULE_NAME, so one name can collect entity names from several rows.
	 * getModuleIdForReport looks up a report's old module by name here.
	 */
	public HashMap<String, Set<String>> getCMDBAssetUserModuleNamesAndEntityName() throws Exception {

		logger.log(Level.INFO, "API Reports Migration :: Fetching CMDB Module Entity names");
		HashMap<String, Set<String>> moduleNameAndEntityNameMap = (HashMap<String, Set<String>>) CacheUtil
				.getFromCache("MODULE_NAME_AND_ENTITY_NAMES_MAP_" + MDHThreadLocal.getHelpdesk());
		if (moduleNameAndEntityNameMap == null) {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
			sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_ID"));
			sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_NAME"));
			sql.addSelectColumn(Column.getColumn("Report_Modules", "ENTITY_NAME"));
			sql.addSelectColumn(Column.getColumn("Report_Modules", "HELPDESKID"));

			Criteria cri = new Criteria(Column.getColumn("Report_Modules", "ENTITY_NAME"), "*asset*", 2);
			cri = cri.or(new Criteria(Column.getColumn("Report_Modules", "ENTITY_NAME"), "user", 2));
			// getCMDBModuleIds() is the helpdesk-scoped variant, so the CMDB part of this filter
			// follows the current thread's helpdesk.
			cri = cri.or(new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), getCMDBModuleIds().keySet().toArray(), 8));
			sql.setCriteria(cri);
			DataObject dObj = DataAccessUtil.getInstance().get(sql);
			if (dObj.containsTable("Report_Modules")) {
				// The map is created only when rows came back. With no rows it stays null, and
				// that null is what gets passed to the cache and returned. getModuleIdForReport
				// allows for this by treating a null map as an empty entity list.
				moduleNameAndEntityNameMap = new HashMap<String, Set<String>>();
				Iterator itr = dObj.getRows("Report_Modules");
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					String moduleName = row.getString("MODULE_NAME");
					String entityName = row.getString("ENTITY_NAME");
					// A row without an entity name gives nothing to classify by, so it is skipped
					// and never creates an empty set for its module name.
					if(entityName == null) {
						continue;
					}
					Set<String> entityList = moduleNameAndEntityNameMap.getOrDefault(moduleName, new HashSet<String>());
					entityList.add(entityName);
					moduleNameAndEntityNameMap.put(moduleName, entityList);
				}
			}
			CacheUtil.addToCache("MODULE_NAME_AND_ENTITY_NAMES_MAP_" + MDHThreadLocal.getHelpdesk(), moduleNameAndEntityNameMap, Arrays.asList(new String[] { "Report_Modules" }));
		}
		return moduleNameAndEntityNameMap;
	}
	
	/**
	 * Re-homes reports of types 1, 3 and 4 that sit on a CMDB-tree module. For each report,
	 * getModuleIdForReport picks the asset, user or cmdb module whose fields cover every column,
	 * and MODULE_ID is rewritten to it. Reports no module covers are converted to query reports
	 * inside that call and keep their module id here. mappings holds column id to old
	 * 'Table.COLUMN' at index 0 and entity to module id at index 1. entityrelatedMapping holds
	 * 'Table.COLUMN' to API field name at index 0 and entity to field names at index 1.
	 */
	public void updateAssetModuleReports(List<Object> mappings, List<Object> entityrelatedMapping, HashMap<Long, String> columnIdAndOldSchema) throws Exception {

		logger.log(Level.INFO, "API Reports Migration :: Classifying Asset module Reports from older modules Starts");
		// Index 2 of getTableSchemaChanges is keyed by old 'TABLE.COLUMN' strings, and the
		// declared Long key exists only in this cast. getModuleIdForReport looks it up with a
		// String taken from columnIdAndOldSchema, which matches those keys at runtime because
		// generic types are erased.
		HashMap<Long, ArrayList> columnIdAndUDFColumnMapping = (HashMap<Long, ArrayList>) getTableSchemaChanges().get(2);
		// The Asset Product field name for the current helpdesk, in the form 'udf_fields.<api
		// name>'. It is null when that helpdesk has no such alias, and getModuleIdForReport then
		// uses null for ComponentDefinition columns.
		String assetProductAPIName = (String) getAssetProductApiName().get(MDHThreadLocal.getHelpdesk());
		int[] reportTypeIds = { 1, 3, 4 };
		HashMap<Long, String> cmdbModuleIdsMap = getCMDBModuleIds();
		Criteria reportCriteria = new Criteria(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"), reportTypeIds, 8);
		reportCriteria = reportCriteria.and(new Criteria(Column.getColumn("CustomReport_Details", "MODULE_ID"), cmdbModuleIdsMap.keySet().toArray(), 8));
		DataObject dObj = DataAccessUtil.getInstance().get("CustomReport_Details", reportCriteria);
		if (dObj.containsTable("CustomReport_Details")) {
			Iterator itr = dObj.getRows("CustomReport_Details");
			long newModuleId = 0l;
			long oldModuleId = 0l;
			String oldModuleName = null;
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				long reportId = row.getLong("REPORTID");
				long reportTypeId = row.getLong("REPORTTYPE_ID");
				oldModuleId = row.getLong("MODULE_ID");
				oldModuleName = cmdbModuleIdsMap.get(oldModuleId);
				logger.log(Level.INFO, "API Reports Migration :: Going to fetch respective module id of Report ID: " + reportId);
				// The set of distinct non-zero column ids the report uses in any display, filter,
				// date, grouping, sorting, totals, chart or matrix slot. An exception from this
				// call is rethrown and ends the whole pass. A report with no columns cannot be
				// classified, so it is skipped.
				Set<Long> columnIds = getColumnsOfReport(reportId);
				if(columnIds.isEmpty()) {
					logger.log(Level.INFO, "API Reports Migration :: No columns available for the report : {0}", reportId);
					continue;
				}
				newModuleId = getModuleIdForReport(reportId, oldModuleName, oldModuleId, reportTypeId, columnIds, mappings, entityrelatedMapping, columnIdAndUDFColumnMapping, columnIdAndOldSchema, assetProductAPIName);
				if (newModuleId == 0 || newModuleId == oldModuleId) {// No new module id or module not changed, continue with the next
					continue;
				}
				// Update module id
				UpdateQuery updateQuery = new UpdateQueryImpl("CustomReport_Details");
				// Only CustomReport_Details.MODULE_ID changes in this update. The column ids
				// stored in the report's detail tables are untouched; only the UDF renames done
				// inside getModuleIdForReport reach those tables.
				updateQuery.setCriteria(new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reportId, 0));
				updateQuery.setUpdateColumn("MODULE_ID", newModuleId);
				DataAccessUtil.getInstance().update(updateQuery);
				logger.log(Level.INFO, "API Reports Migration :: Module Id is updated from {0} to {1}", new Object[] {oldModuleId, newModuleId});
			}
		}
		logger.log(Level.INFO, "API Reports Migration :: Classifying Asset module Reports from older modules Ends");
	}

	/**
	 * Chooses the target module for one report. It gathers the field lists of the asset, cmdb and
	 * user entities tied to the old module's name, then checks every column of the report against
	 * each list. One column may count for more than one kind. The report goes to a kind only if
	 * that kind matched every column, checked in the order asset, user, cmdb. If no kind covers
	 * all columns, the report is rewritten as an SQL query report and 0 is returned; 0 also comes
	 * back when no field list exists at all.
	 */
	private long getModuleIdForReport(long reportId, String oldModuleName, long oldModuleId, long reportTypeId, Set<Long> columnIds, List<Object> mappings, List<Object> entityrelatedMapping, HashMap<Long, ArrayList> columnIdAndUDFColumnMapping, HashMap<Long, String> columnIdAndOldSchema, String assetProductAPIName) throws Exception {

		logger.log(Level.FINE, "API Reports Migration :: Fetching respective moduleId for old module : {0} - {1}", new Object[] {oldModuleId, oldModuleName});
		// The four maps are read by fixed index from the caller's lists; updateAssetModuleReports
		// describes what each index holds.
		HashMap<Long, String> reportColumnIdAndTableMapping = (HashMap<Long, String>) mappings.get(0);
		HashMap<String, String> entityTableAndFieldMapping = (HashMap<String, String>) entityrelatedMapping.get(0);
		HashMap<String, Set<String>> entiytNameAndFieldListMapping = (HashMap<String, Set<String>>) entityrelatedMapping.get(1);
		HashMap<String, Long> entityNameAndModuleIdMapping = (HashMap<String, Long>) mappings.get(1);

		long moduleId = 0l;
		int assetFieldsCount = 0, cmdbFieldsCount = 0, userFieldsCount = 0, orphanFieldsCount = 0;
		String assetEntityName = null, cmdbEntityName = null, userEntityName = null, tableDetails, fieldName;
		Set<String> assetEntityFieldList = null, cmdbEntityFieldList = null, userEntityFieldList = null;
		logger.log(Level.INFO, "API Reports Migration :: Getting Entity name(s) for the old module : " + oldModuleName);
		HashMap<String, Set<String>> moduleNameAndEntityNames = getCMDBAssetUserModuleNamesAndEntityName();
		Set<String> entityList = moduleNameAndEntityNames != null ? moduleNameAndEntityNames.get(oldModuleName) : null;
		logger.log(Level.INFO, "API Reports Migration :: Entity List for the Module: {0} is:\n{1}", new Object[] {oldModuleName, entityList});
		// For each kind, the last matching entity name wins, and the names come from a set with no
		// fixed order. A name containing 'user' or 'people' always selects the 'user' entity
		// rather than itself. One name can fill more than one kind, e.g. a name containing both
		// 'asset' and 'user' sets both.
		for (String entityName : entityList != null ? entityList : new HashSet<String>()) {
			if (entityName.contains("asset")) {
				assetEntityName = entityName;
				// Field lists prepared by the caller are used first. getEntityFieldsList is only
				// the fallback, and it may itself return null when the entity cannot be loaded,
				// which leaves that kind without a list.
				assetEntityFieldList = entiytNameAndFieldListMapping.get(assetEntityName);
				if (assetEntityFieldList == null) {
					assetEntityFieldList = getEntityFieldsList(assetEntityName);
				}
				logger.log(Level.FINE, "API Reports Migration :: Asset module Entity Name and field Details: \nOld module name: " + oldModuleName + "\nAsset Entity Name: " + entityName + "\nAsset field list: " + assetEntityFieldList);
			}
			if (entityName.contains("cmdb")) {
				cmdbEntityName = entityName;
				cmdbEntityFieldList = entiytNameAndFieldListMapping.get(cmdbEntityName);
				if (cmdbEntityFieldList == null) {
					cmdbEntityFieldList = getEntityFieldsList(cmdbEntityName);
				}
				logger.log(Level.FINE, "API Reports Migration :: CMDB module Entity Name and field Details: \nOld module name: " + oldModuleName + "\nCMDB Entity Name: " + entityName + "\nCMDB field list: " + cmdbEntityFieldList);
			}
			if (entityName.contains("user") || entityName.contains("people")) {
				userEntityName = "user";
				userEntityFieldList = entiytNameAndFieldListMapping.get(userEntityName);
				if (userEntityFieldList == null) {
					userEntityFieldList = getEntityFieldsList(userEntityName);
				}
				logger.log(Level.FINE, "API Reports Migration :: User module Entity Name and field Details: \nOld module name: " + oldModuleName + "\nUser Entity Name: " + entityName + "\nUser field list: " + userEntityFieldList);
			}
		}
		HashMap<Long, String> unsupportedFields = new HashMap<Long, String>();
		HashMap<String, String> cmdbFields = new HashMap<String, String>();
		HashMap<String, String> assetFields = new HashMap<String, String>();
		HashMap<String, String> userFields = new HashMap<String, String>();
		HashMap<String, String> orphanFields = new HashMap<String, String>();
		HashMap<Long, String> assetColumnIdAndFieldName = new HashMap<Long, String>();
		HashMap<Long, String> cmdbColumnIdAndFieldName = new HashMap<Long, String>();
		// With no field list for any kind there is nothing to compare against. Returning 0 makes
		// the caller skip the report without moving or converting it.
		if ( (cmdbEntityFieldList == null && assetEntityFieldList == null && userEntityFieldList == null))
		{
			logger.log(Level.INFO, "API Reports Migration :: No fields list available for this module : {0}", oldModuleName);
			return 0l;
		}
		for (Long columnId : columnIds) {
			boolean isFieldAvailable = false;
			String assetUDFFieldName = null, cmdbUDFFieldName = null, assetColumnDetails = null, cmdbColumnDetails = null;
			tableDetails = null;
			fieldName = null;
			// columnIdAndOldSchema gives the column's pre-change 'TABLE.COLUMN'. The schema-change
			// entry for that name holds the 'asset_'/'cmdb_' prefixed targets built by
			// getTableSchemaChanges, or null when the name never changed.
			ArrayList<String> columnDetails = columnIdAndUDFColumnMapping.get(columnIdAndOldSchema.get(columnId));
			if (columnDetails != null && !columnDetails.isEmpty()) {
				// Picks one candidate per kind from a list of one or two entries. Example
				// ['cmdb_M.D', 'asset_N.C']: element 0 is not asset-prefixed and the size is 2, so
				// asset takes 'asset_N.C', and cmdb takes element 0. With ['asset_N.C'] alone,
				// asset takes it and cmdb gets null. When element 0 is asset-prefixed and a second
				// entry exists, cmdb takes element 1 without checking its prefix.
				assetColumnDetails = columnDetails.get(0).toLowerCase().startsWith("asset_") ? columnDetails.get(0) : columnDetails.size() == 2 ? columnDetails.get(1) : null;
				cmdbColumnDetails = columnDetails.get(0).toLowerCase().startsWith("cmdb_") ? columnDetails.get(0) : columnDetails.size() == 2 ? columnDetails.get(1) : null;

				// The prefix is stripped before the lookup because entityTableAndFieldMapping is
				// keyed by bare 'TABLE.COLUMN' text.
				assetUDFFieldName = assetColumnDetails != null ? entityTableAndFieldMapping.get(assetColumnDetails.replace("asset_", "")) : null;
				cmdbUDFFieldName = cmdbColumnDetails != null ? entityTableAndFieldMapping.get(cmdbColumnDetails.replace("cmdb_", "")) : null;
			}
			// Fallback order for the asset-side name: first the schema-change target, then the
			// asset dynamic refer field registered for this column id, then the name mapped from
			// the column's old schema.
			if(assetUDFFieldName == null) {
				assetUDFFieldName = getAssetDynamicReferEntities().get(columnId);
			}
			if(assetUDFFieldName == null) { // Not a dynamic refer field, fall back to the old schema mapping
				assetUDFFieldName = entityTableAndFieldMapping.get(columnIdAndOldSchema.get(columnId));
			}
			// fieldName is the API name of the column's current 'Table.COLUMN' and is tried
			// against every kind. Each UDF name only counts for its own kind.
			tableDetails = reportColumnIdAndTableMapping.get(columnId);
			fieldName = entityTableAndFieldMapping.get(tableDetails);
			// A column with no name under any lookup is recorded as unsupported. It still counts
			// toward the total but for no kind, and that alone sends the report down the
			// query-report path.
			if(fieldName == null && assetUDFFieldName == null && cmdbUDFFieldName == null)
			{
				unsupportedFields.put(columnId, reportColumnIdAndTableMapping.get(columnId));
				continue;
			}
			// Columns whose table details start with ComponentDefinition.COMPONENTNAME are matched
			// on the cmdb side through the helpdesk's Asset Product field name, which replaces any
			// cmdb name found above.
			if(tableDetails.startsWith("ComponentDefinition.COMPONENTNAME"))
			{
				cmdbUDFFieldName = assetProductAPIName;
			}
			// A match through the asset UDF name replaces tableDetails with the asset-prefixed
			// schema text and records the column for the rename done later. A match through
			// fieldName alone does neither. The 'columnId.tableDetails' keys only feed the log
			// message below.
			if (assetEntityFieldList != null && ((assetUDFFieldName != null && (assetEntityFieldList.contains(assetUDFFieldName))) || assetEntityFieldList.contains(fieldName))) {
				assetFieldsCount++;
				isFieldAvailable = true;
				if(assetUDFFieldName != null)
				{
					tableDetails = assetColumnDetails;
					assetColumnIdAndFieldName.put(columnId, assetUDFFieldName);
				}
				assetFields.put(columnId+"."+tableDetails, fieldName);
			}
			// tableDetails may already hold the asset-prefixed text from the block above. A cmdb
			// UDF match overwrites it, and the user and orphan keys use whatever value is left.
			if (cmdbEntityFieldList != null && ((cmdbUDFFieldName != null && cmdbEntityFieldList.contains(cmdbUDFFieldName)) || cmdbEntityFieldList.contains(fieldName))) {
				cmdbFieldsCount++;
				isFieldAvailable = true;
				if(cmdbUDFFieldName != null)
				{
					tableDetails = cmdbColumnDetails;
					cmdbColumnIdAndFieldName.put(columnId, cmdbUDFFieldName);
				}
				cmdbFields.put(columnId+"."+tableDetails, fieldName);
			}
			if (userEntityFieldList != null && userEntityFieldList.contains(fieldName)) {
				userFieldsCount++;
				isFieldAvailable = true;
				userFields.put(columnId+"."+tableDetails, fieldName);
			}
			if (!isFieldAvailable) {
				orphanFields.put(columnId+"."+tableDetails, fieldName);
				orphanFieldsCount++;
			}
		}
		// Worked decision with 4 columns. Asset 4 and cmdb 4 gives the asset module, because asset
		// is checked first. Asset 3 and user 4 gives user. Asset 3, cmdb 3 and user 0 gives no
		// module, so the report is converted and 0 is returned. A single unsupported column keeps
		// every count below 4.
		int totalColumns = columnIds.size();	
		
		if (assetFieldsCount == totalColumns) {
			// The chosen entity name must be present in entityNameAndModuleIdMapping, because the
			// looked-up Long is unboxed into the long moduleId.
			moduleId = entityNameAndModuleIdMapping.get(assetEntityName);
			// Only columns matched through a UDF name get renamed in the report tables, and each
			// receives the API field name found for it. Columns matched through fieldName keep
			// what is stored.
			if (!assetColumnIdAndFieldName.isEmpty() && assetColumnIdAndFieldName.size() > 0) {
				updateUDFFieldsColumnName(assetColumnIdAndFieldName, reportId);
			}
		} else if(userFieldsCount == totalColumns) {
			moduleId = entityNameAndModuleIdMapping.get(userEntityName);
		} else if (cmdbFieldsCount == totalColumns) {
			moduleId = entityNameAndModuleIdMapping.get(cmdbEntityName);
			if (!cmdbColumnIdAndFieldName.isEmpty() && cmdbColumnIdAndFieldName.size() > 0) {
				updateUDFFieldsColumnName(cmdbColumnIdAndFieldName, reportId);
			}
		} else {
			logger.log(Level.INFO, "API Reports Migration :: Going to convert Report (id): {0} to Query Report. \n" + "This report is converted to Query report due to the below reasons: \n" + "======== Field counts of each modules ======== \n" + "Total Fields Count: {1} \n" + "Asset Fields Count: {2} \n{3} \n\n" + "User Fields Count: {4} \n{5} \n\n" + "CMDB Fields Count: {6} \n{7} \n\n" + "Orphan Fields Count: {8} \n{9}", new Object[] {
					reportId, totalColumns, assetFieldsCount, assetFields, userFieldsCount, userFields, cmdbFieldsCount, cmdbFields, orphanFieldsCount, orphanFields });
			logger.log(Level.INFO, "Unsupported Fields list : {0}", unsupportedFields);
			String report_query = null;
			try {
				// The query is built against the old module from the report's stored columns. The
				// report is then deleted and recreated as a query report under the same id. If
				// getQuery throws, nothing has been changed yet and the failure is only logged.
				report_query = getQuery(Locale.getDefault(), oldModuleId, reportId, reportTypeId);
				logger.log(Level.INFO, "Query Generated for the Report: \n{0}", report_query);
				updateQueryReportDetails(report_query, reportId);
			} catch (Exception e) {
				// Exception occurred on generating report SQL
				logger.log(Level.INFO, "Exception occurred on generating SQL for the report : " + reportId, e);
			}
		}
		return moduleId;
	}
	
	/**
	 * Lists an entity's API field names: plain fields by name, and each dynamic field of a UDF
	 * holder as 'holder.udf', e.g. 'udf_fields.udf_char1'. A failure before the set exists, such
	 * as an unknown entity name, returns null. A failure later returns the names gathered so far.
	 */
	private Set<String> getEntityFieldsList(String entityName) {
		Set<String> entityFieldsList = null;
		try {
			Entity entity = Entity.getByName(entityName);
			List<Field> entityField = entity.getFields();
			entityFieldsList = new HashSet<String>();
			String name = null;
			StringBuilder builder = new StringBuilder();
			for (Field field : entityField) {
				if (field.isUDFFieldHolder()) {
					Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(field);
					for (String udfFieldName : udfFields.keySet()) {
						Field udfField = udfFields.get(udfFieldName);
						// One builder is reused for every name, and setLength(0) right after each
						// toString stops names from running together.
						name = builder.append(field.getName()).append(".").append(udfField.getName()).toString();
						builder.setLength(0);	
						entityFieldsList.add(name);	
					}
				} else {
					name = field.getName();
					entityFieldsList.add(name);
				}
			}
		}catch(Exception e)
		{
			logger.log(Level.INFO, "API Reports Migration :: Exception on getting fields list of the entity : {0}", entityName);
		}
		return entityFieldsList;
	}
	
	/**
	 * Writes API field names into the name columns of every report-definition table, issuing one
	 * update per pair of table slot and column id. A row is updated only when it belongs to this
	 * report and its id column equals that id. Example: column 501 mapped to
	 * 'udf_fields.udf_char1' sets COLUMN_NAME on CUSTOMREPORT_DISPLAYCOLS rows with COLUMN_ID 501.
	 * It also sets FIRST_GROUP_COLUMNNAME on PIECHARTPROPERTIES rows with FIRST_GROUP_COLUMNID
	 * 501, and so on across all 34 slots.
	 */
	private void updateUDFFieldsColumnName(HashMap<Long, String> columnIdAndFieldNameMapping, Long reportId) throws Exception {

		HashMap<String, String> columnDetails = apiReportMigratorUtil.getReportColumnDetails();
		for (String columnDetail : columnDetails.keySet()) {
			// Keys look like 'CUSTOMREPORT_DISPLAYCOLS.COLUMN_ID', so element 0 is the upper-case
			// table name and element 1 the id column.
			String tableName = columnDetail.split("\\.")[0];
			String IdColumn = columnDetail.split("\\.")[1];
			String columnName = columnDetails.get(columnDetail);
			logger.log(Level.FINE, "MIGRATION START ==> " + tableName + " - " + columnName);

			for (Map.Entry<Long, String> idFieldNameDetails : columnIdAndFieldNameMapping.entrySet()) {
				String fieldName = idFieldNameDetails.getValue();
				String originalFieldName = fieldName;
				
				// For CustomReportFilterColumns, the column name is chosen based on the filter value of the same column ID
				if("CustomReportFilterColumns".equalsIgnoreCase(tableName)) {
					// equalsIgnoreCase is what lets the upper-case table name from the key match
					// here. The adjusted name applies only to the filter table; every other table
					// receives the name unchanged.
					fieldName = getFilterColumnNameBasedOnValue(idFieldNameDetails.getKey(), reportId, fieldName);
					logger.log(Level.INFO, "API Reports Migration :: Filter column update - tableName: {0}, columnId: {1}, reportId: {2}, originalFieldName: {3}, newFieldName: {4}", 
						new Object[] {tableName, idFieldNameDetails.getKey(), reportId, originalFieldName, fieldName});
				}
				
				UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
				Criteria columnIdCri = new Criteria(Column.getColumn(tableName, IdColumn), idFieldNameDetails.getKey(), 0);
				Criteria reportIdCri = new Criteria(Column.getColumn(tableName, "REPORTID"), reportId, 0);
				updateQuery.setCriteria(columnIdCri.and(reportIdCri));
				updateQuery.setUpdateColumn(columnName, fieldName);
				ResourcesUtil.getInstance().update(updateQuery);
			}
			logger.log(Level.FINE, "MIGRATION END ==> " + tableName + " - " + columnName);
		}
	}


    /**
     * Get the filter column name based on the value stored in CustomReportFilterColumns.
     * If the value is JSON with an id/name pair, the last dotted segment of the field name is dropped,
     * otherwise the field name is returned unchanged.
     */
    private String getFilterColumnNameBasedOnValue(Long columnId, Long reportId, String existingFieldName) {
        // Skip UDF fields and CM fields
        if (existingFieldName == null || existingFieldName.startsWith("udf_fields.") || existingFieldName.startsWith("cm_fields.")) {
            return existingFieldName;
        }

        // Reads the filter row for this report and column. A missing row, a missing table or any
        // exception all return the name passed in unchanged.
        try {
            // Get the filter value from CustomReportFilterColumns
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("CustomReportFilterColumns"));
            selectQuery.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "*"));

            Criteria columnIdCri = new Criteria(Column.getColumn("CustomReportFilterColumns", "COLUMN_ID"), columnId, 0);
            Criteria reportIdCri = new Criteria(Column.getColumn("CustomReportFilterColumns", "REPORTID"), reportId, 0);
            selectQuery.setCriteria(columnIdCri.and(reportIdCri));

            DataObject dataObject = ResourcesUtil.getInstance().get(selectQuery);

            if (!dataObject.containsTable("CustomReportFilterColumns")) {
                logger.log(Level.INFO, "API Reports Migration :: No filter row found for columnId: {0}, reportId: {1}", new Object[]{columnId, reportId});
                return existingFieldName;
            }

            Row row = dataObject.getFirstRow("CustomReportFilterColumns");
            if (row == null) {
                return existingFieldName;
            }

            String value = row.getString("VALUE");
            logger.log(Level.INFO, "API Reports Migration :: getFilterColumnNameBasedOnValue - columnId: {0}, reportId: {1}, value: {2}", new Object[]{columnId, reportId, value});

            // Check if value is JSON with id/name pair
            boolean isJson = isJsonWithIdNamePair(value);
            logger.log(Level.INFO, "API Reports Migration :: isJsonWithIdNamePair result: {0}", isJson);
            if (value != null && isJson) {
                // Value is JSON → drop the last dotted segment of the field name
                int lastDotIndex = existingFieldName.lastIndexOf('.');
                // Example: 'department.name' with value {"id":"4","name":"HR"} becomes
                // 'department'. The index must be above 0, so a name with no dot, or a name whose
                // only dot is the first character, is returned as is.
                return lastDotIndex > 0 ? existingFieldName.substring(0, lastDotIndex) : existingFieldName;
            }

            // Value is not JSON → use existing field name
            return existingFieldName;

        } catch (Exception e) {
            logger.log(Level.INFO, "API Reports Migration :: Exception checking filter value for columnId: " + columnId, e);
            return existingFieldName;
        }
    }

    /**
     * Check if the filter value contains single or array of JSON objects with id/name pairs
     * Handles both single values: {"id":"15408","name":"Implementation - Abc"}
     * And multiple values: {"id":"15408","name":"Implementation - Abc"},{"id":"15407","name":"implementation"}
     */
    private boolean isJsonWithIdNamePair(String value) {
        // Null or blank text is never treated as JSON, so such filters keep their field name
        // unchanged.
        if (value == null || value.trim().isEmpty()) {
            return false;
        }

        try {
            String trimmedValue = value.trim();
            
            // Try parsing as array first (multiple values separated by commas)
            try {
                // Wrap the value in array brackets to parse as JSONArray
                String arrayJson = "[" + trimmedValue + "]";
                // Wrapping turns comma-joined objects into one array, and a match on any element
                // is enough. If an element is not an object, getJSONObject throws and the
                // single-object parse runs, which also fails for such text and yields false.
                // Example: '15' becomes '[15]' and parses, but element 0 is a number, so both
                // parses fail and the result is false. '{}' parses as one empty object with
                // neither key and also gives false.
                JSONArray jsonArray = new JSONArray(arrayJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    // Check if it has either id or name field (like {"id":"value","name":"display"} or {"name":"display"})
                    if (json.has("id") || json.has("name")) {
                        return true;
                    }
                }
            } catch (Exception e) {
                // If array parsing fails, try parsing as single JSON object
                JSONObject json = new JSONObject(trimmedValue);
                // Check if it has either id or name field
                return json.has("id") || json.has("name");
            }
            
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the distinct non-zero column ids this report stores in any slot from
     * getReportTablesList. Each slot gives one select with its id column aliased COLUMN_ID and a
     * filter on the report. The selects are chained into a left-deep union, ((q1 U q2) U q3) and
     * so on, so finalUnionQuery is the last union built. Exceptions are logged and rethrown.
     */
    private Set<Long> getColumnsOfReport(Long reportId) throws SQLException, QueryConstructionException {
        try {
            SelectQuery baseQuery = null;
            SelectQuery subQuery = null;
            UnionQueryImpl baseUnionQuery = null;
            UnionQueryImpl finalUnionQuery = null;
            String[] tableColumnData = null;
            for (String columnData : getReportTablesList()) {
                tableColumnData = columnData.split("\\.");
                // The first entry becomes the base query. From the second entry on, each new
                // select is unioned onto everything built so far.
                if (baseQuery == null) {
                    baseQuery = new SelectQueryImpl(Table.getTable(tableColumnData[0]));
                    baseQuery.addSelectColumn(Column.getColumn(tableColumnData[0], "REPORTID", "REPORTID"));
                    baseQuery.addSelectColumn(Column.getColumn(tableColumnData[0], tableColumnData[1], "COLUMN_ID"));
                    baseQuery.setCriteria(new Criteria(Column.getColumn(tableColumnData[0], "REPORTID"), reportId, 0));
                } else {
                    subQuery = new SelectQueryImpl(Table.getTable(tableColumnData[0]));
                    subQuery.addSelectColumn(Column.getColumn(tableColumnData[0], "REPORTID", "REPORTID"));
                    subQuery.addSelectColumn(Column.getColumn(tableColumnData[0], tableColumnData[1], "COLUMN_ID"));
                    subQuery.setCriteria(new Criteria(Column.getColumn(tableColumnData[0], "REPORTID"), reportId, 0));
                    if (baseUnionQuery == null) {
                        baseUnionQuery = new UnionQueryImpl(baseQuery, subQuery, true);
                    } else {
                        finalUnionQuery = new UnionQueryImpl(baseUnionQuery, subQuery, true);
                        baseUnionQuery = finalUnionQuery;
                    }
                }
            }

            // finalUnionQuery is assigned from the third entry onward, which the fixed 34-entry
            // list guarantees, so it is set by the time it is logged and run.
            logger.log(Level.FINE, "API Reports Migration :: Query to get all columnIds of Report Id: " + reportId + " is ===> " + RelationalAPI.getInstance().getSelectSQL(finalUnionQuery));
            Set<Long> columnIds = SDQueryExecutor.execQuery(finalUnionQuery, (SDQueryExecutor.SDDataSetTransformer<Set<Long>>) (ds -> {
                Set<Long> columnIdsList = new HashSet<>();
                while (ds.next()) {
                    // Column 2 of each union row is the aliased COLUMN_ID and column 1 is
                    // REPORTID. A 0 read here is skipped.
                    long columnId = ds.getAsLong(2);
                    if (columnId != 0L) {
                        columnIdsList.add(columnId);
                    }
                }
                return columnIdsList;
            }));
            return columnIds;
        } catch (Exception e) {
            logger.log(Level.INFO, "API Reports Migration :: Exception on getting column Ids of Report Id: " + reportId, e);
            // Rethrowing means updateAssetModuleReports stops at the first report whose columns
            // cannot be read, instead of classifying it with an empty set.
            throw e;
        }
    }

    /**
     * Turns a report into an SQL query report in place. It keeps the schedule mapping and header
     * values, deletes the old report definition, then adds back a CustomReport_Details row with
     * the same REPORTID and REPORTTYPE_ID 2. That row also keeps the old name, description,
     * module, folder, title, visibility, owner and helpdesk. A CustomReportQuery row holds the
     * query. Callers pass a non-null reportId; prevConfig is loaded only in that case and is read
     * unconditionally below.
     */
    public void updateQueryReportDetails(String query, Long reportId) throws Exception {
        ReportUtil reportUtil = ReportUtil.getInstance();
        DataObject reportScheduleMappingDO = ResourcesUtil.getInstance().constructDataObject();
        HashMap prevConfig = null;
        if (reportId != null) {
            // Both the schedule mapping and the header values are read before deleteReport runs,
            // so they are still available when the rows are rebuilt.
            reportScheduleMappingDO = reportUtil.getReportScheduleMappingDO(reportId);

            prevConfig = APIReportData.getInstance().getReportInformation(reportId);

            // delete the previous config
            ReportDataUtil.getInstance().deleteReport(Long.valueOf(Long.parseLong(prevConfig.get("OWNERID").toString())), reportId, false, true);
        }

        DataObject DO = ResourcesUtil.getInstance().constructDataObject();
        Row row1 = new Row("CustomReport_Details");

        if (reportId != null) {
            row1.set("REPORTID", reportId);
        }

        row1.set("REPORT_NAME", prevConfig.get("REPORT_NAME"));
        row1.set("REPORT_DESC", prevConfig.get("REPORT_DESC"));
        row1.set("MODULE_ID", prevConfig.get("MODULE_ID"));
        row1.set("FOLDER_ID", prevConfig.get("FOLDER_ID"));
        row1.set("REPORT_TITLE", prevConfig.get("REPORT_TITLE"));
        row1.set("REPORTTYPE_ID", 2L);
        row1.set("IS_PUBLIC", prevConfig.get("IS_PUBLIC"));
        row1.set("OWNERID", prevConfig.get("OWNERID"));
        row1.set("HELPDESKID", prevConfig.get("HELPDESKID"));

        if (!reportScheduleMappingDO.isEmpty()) {
            // The schedule rows are re-pointed at the kept report id before being appended, so
            // they are written by the same add as the new header row.
            reportScheduleMappingDO.set("ReportScheduleMapping", "REPORTID", row1.get("REPORTID"));
            DO.append(reportScheduleMappingDO);
        }

        DO.addRow(row1);

        Row row2 = new Row("CustomReportQuery");
        row2.set("REPORTID", row1.get("REPORTID"));
        // The same text goes into the MSSQL, PostgreSQL and generic query columns, whichever
        // database is active.
        row2.set("REPORT_QUERY_MSSQL", query);
        row2.set("REPORT_QUERY_POSTGRESQL", query);
        row2.set("REPORT_QUERY", query);
        DO.addRow(row2);

        // One add writes the schedule mapping, the header row and the query row together.
        ResourcesUtil.getInstance().add(DO);
        logger.log(Level.INFO, "Query report details updated successfully for the report: {0}", reportId);
    }

    /**
     * Runs the post-migration fix-ups in a fixed order. The order is: memory filter values, query
     * conversion for modules 23 and 24, clearing of id columns against their name columns, module
     * moves for the All Computers modules, CMDB module re-parenting, schema replacement in query
     * reports of the migrated modules, dropping leftover tables, and reverting reports whose
     * columns failed. The first two steps read reports through their stored column ids, so they
     * run before updateColumnIdValueToNull rewrites those ids. Any step other than the revert that
     * throws stops the rest.
     */
    public void postMigrationOperations() throws Exception {
        handleMemoryFieldsInReportCriteria();
        convertAsQueryReportForVMModules();
        updateColumnIdValueToNull();
        handleCustomReportsModuleId();
        executeReportModulePendingTask();
        updateQueryReportsWithSchemaReplacer(getAllModuleIdsToBeMigrated());
        deletePendingTables();
        // The revert runs only when getFailedReports finds something. Its own exception is logged
        // so the method still returns normally. revertCorruptedReports queries the failed reports
        // again instead of reusing this result.
        if(!apiReportMigratorUtil.getFailedReports().isEmpty()){
            logger.log(Level.INFO, "Reverting Corrupted Reports");
            try{
                apiReportMigratorUtil.revertCorruptedReports();
            } catch (Exception exception){
                logger.log(Level.SEVERE, "API Reports Migration :: Exception on Reverting Corrupted Reports", exception);
            }
            logger.log(Level.INFO, "Reverting Corrupted Reports :: Completed Successfully");
            logger.log(Level.INFO, "Continuing with API Reports Migration");
        }
    }

    /**
     * For each 'Table.ID_COLUMN' entry, sets the id column to null on rows chosen by a null
     * comparison on the paired name column, across all reports. The name column comes from
     * getReportColumnDetails using the upper-cased entry as key. Example:
     * 'PieChartProperties.FIRST_GROUP_COLUMNID' becomes 'PIECHARTPROPERTIES.FIRST_GROUP_COLUMNID'
     * and yields FIRST_GROUP_COLUMNNAME. One update runs per entry, 34 in all.
     */
    private void updateColumnIdValueToNull() throws Exception {
        logger.log(Level.INFO, "API Reports Migration :: Going to update Column Id values as NULL for API based module entries");
        UpdateQuery updateQuery = null;
        String[] tableColumnData = null;
        for (String tableColumnDetails : apiReportMigratorUtil.getReportTablesList()) {
            tableColumnData = tableColumnDetails.split("\\.");
            updateQuery = new UpdateQueryImpl(tableColumnData[0]);
            updateQuery.setUpdateColumn(tableColumnData[1], null);

            updateQuery.setCriteria(new Criteria(Column.getColumn(tableColumnData[0], (String) apiReportMigratorUtil.getReportColumnDetails().get(tableColumnDetails.toUpperCase())), null, 1));
            ResourcesUtil.getInstance().update(updateQuery);
            logger.log(Level.INFO, "Updated {0} as NULL in {1} table", new Object[]{tableColumnData[1], tableColumnData[0]});
        }
        logger.log(Level.INFO, "API Reports Migration :: Updated Column Id values as NULL for API based module entries");
    }

    /**
     * Converts every type 1, 3 or 4 report on modules 23 and 24, which the log text names as
     * virtual machine and virtual host modules, into a query report built from its own columns.
     * Converted reports get REPORTTYPE_ID 2 and keep module 23 or 24. A failure is logged for that
     * report and the loop moves on.
     */
    private void convertAsQueryReportForVMModules() throws Exception {
        logger.log(Level.INFO, "API Reports Migration :: Virtual Machine and Virtual Hosts module reports are converted as Query reports begin");
        long moduleId = 0L, reportId = 0L;
        long reportTypeId = 0L;
        String report_query = null;
        Criteria criteria = new Criteria(Column.getColumn("CustomReport_Details", "MODULE_ID"), new Long[]{23L, 24L}, 8);
        criteria = criteria.and(new Criteria(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"), new int[]{1,3,4}, 8));
        DataObject dataObject = DataAccessUtil.getInstance().get("CustomReport_Details", criteria);
        if (dataObject.containsTable("CustomReport_Details")) {
            Iterator itr = dataObject.getRows("CustomReport_Details");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                moduleId = row.getLong("MODULE_ID");
                reportId = row.getLong("REPORTID");
                reportTypeId = row.getLong("REPORTTYPE_ID");
                logger.log(Level.INFO, "API Reports Migration :: Going to convert Report (id): {0} to Query Report", reportId);
                try {
                    report_query = apiReportMigratorUtil.getQuery(Locale.getDefault(), moduleId, reportId, reportTypeId);
                    logger.log(Level.INFO, "Query Generated for the Report: \n{0}", report_query);
                    apiReportMigratorUtil.updateQueryReportDetails(report_query, reportId);
                } catch (Exception e) {
                    logger.log(Level.INFO, "API Reports Migration :: Exception occurred on generating SQL for the report : " + reportId, e);
                }
            }
            logger.log(Level.INFO, "API Reports Migration :: Virtual Machine and Virtual Hosts module reports are converted as Query reports successfully");
        } else {
            logger.log(Level.INFO, "API Reports Migration :: There is no reports available for Virtual Machine and Virtual Hosts module to convert it as Query reports");
        }
    }


    /**
     * Drops each table in the pending list, which holds only ResourceLocation, when the metadata
     * still defines it; a table that is not there is just logged. Errors are logged and rethrown,
     * which ends postMigrationOperations before the revert step. isPostMigrationRequired also
     * checks for this table, so once it is dropped only failed reports can make that check true.
     */
    private void deletePendingTables() throws Exception {
        try {
            List<String> pendingDropTableList = new ArrayList();
            pendingDropTableList.add("ResourceLocation");
            logger.log(Level.INFO, "pendingDropTableList count :: " + pendingDropTableList.size());
            for (String tableName : pendingDropTableList) {
                logger.log(Level.INFO, "droptable in pendingDropTableList - {0}", tableName);
                boolean check = isTablePresent(tableName);
                if (check) {
                    logger.log(Level.INFO, "Pending Table : " + tableName + " present => proceed further with deletion. ");
                    ResourcesUtil.getInstance().dropTable(tableName);
                    logger.log(Level.INFO, "Pending Table : Deleted");
                } else {
                    logger.log(Level.INFO, "Pending Table : " + tableName + " not found");
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "API Reports Migration :: Exception on deleting pending tables", e);
            throw e;
        }
    }

    /**
     * Names the old report modules to check after patching: six fixed module names, plus every
     * name in the CMDB tree read across all helpdesks, since forPatchValidation is true. Different
     * module ids can share a name, so the returned list may repeat names.
     */
    public List<String> getReportModulesForPatchValidation() throws Exception {
        List<String> moduleNames = new ArrayList<>();
        moduleNames.add("sdp.inventory.assets.all");
        moduleNames.add("sdp.folder.allcomputers");
        moduleNames.add("sdp.reports.newreport.module.wsalone");
        moduleNames.add("sdp.reports.newreport.module.serveralone");
        moduleNames.add("sdp.inventory.asset.vmhostslistview.vmhosts");
        moduleNames.add("sdp.inventory.asset.vmlistview.vms");
        HashMap<Long, String> cmdbModuleMap = getCMDBModuleIds(true);
        for (String moduleName : cmdbModuleMap.values()) {
            moduleNames.add(moduleName);
        }
        return moduleNames;
    }

    /**
     * Maps MODULE_ID to ENTITY_NAME for Report_Modules rows picked by comparing ENTITY_NAME with
     * an empty string, cached under REPORTS_MODULE_ENTITY_NAMES_MAP. The cache is filled only when
     * at least one row came back, so an empty result is queried again on every call. A query
     * failure is logged and returns the map built so far.
     */
    public HashMap getReportEntityNames() {
        HashMap<Long, String> apiModuleMap = (HashMap<Long, String>) CacheUtil.getFromCache("REPORTS_MODULE_ENTITY_NAMES_MAP");
        if (apiModuleMap == null) {
            apiModuleMap = new HashMap();
            try {
                Criteria criteria = new Criteria(Column.getColumn("Report_Modules", "ENTITY_NAME"), "", 1);
                DataObject dataObject = DataAccess.get("Report_Modules", criteria);
                Iterator itr = dataObject.getRows("Report_Modules");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    apiModuleMap.put(row.getLong("MODULE_ID"), row.getString("ENTITY_NAME"));
                }
                if (apiModuleMap.size() > 0) {
                    List tables = new ArrayList();
                    tables.add("Report_Modules");
                    CacheUtil.addToCache("REPORTS_MODULE_ENTITY_NAMES_MAP", apiModuleMap, tables);
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "API Report :: Unable to Fetch Data from Report_Modules", e);
            }
        }
        return apiModuleMap;
    }


    /**
     * For query reports (REPORTTYPE_ID 2) on the given modules, loads each stored SQL, fills in
     * the <SITE_CRITERIA> placeholder and runs OldSchemaReplacer over it. When the replacer's
     * isReplaced flag is set, its newQuery is flattened and passed to CoreReportDesigner.addInFile
     * with success true. Tokenizer errors and other failures are passed to addInFile with success
     * false. Each report is handled separately, so one failure does not stop the rest.
     */
    public void updateQueryReportsWithSchemaReplacer(Set<Long> moduleIds) throws Exception {
        logger.log(Level.INFO, "API Reports Migration :: Updating Query reports with Schema replacer ");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomReport_Details"));
        selectQuery.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORTID"));
        selectQuery.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORT_TITLE"));
        Criteria criteria = new Criteria(Column.getColumn("CustomReport_Details", "MODULE_ID"), moduleIds.toArray(), 8);
        criteria = criteria.and(new Criteria(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"), 2, 0));
        selectQuery.setCriteria(criteria);
        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
        if (dataObject.containsTable("CustomReport_Details")) {
            long reportId = 0L;
            String oldQuery = null;
            String updatedQuery = null;
            Boolean isQueryChanged = false;
            String reportTitle = null;

            CoreReportDesigner crd = new CoreReportDesigner();
            // Called once before the loop, on the same designer instance that every addInFile call
            // below uses.
            crd.loadSuccessAndFailedReportIds();
            Iterator itr = dataObject.getRows("CustomReport_Details");
            while (itr.hasNext()) {
                // Per-report state is reset at the top of each pass, so a failure cannot carry the
                // previous report's query into this report's record.
                isQueryChanged = false;
                oldQuery = null;
                updatedQuery = null;
                Row row = (Row) itr.next();
                reportId = row.getLong("REPORTID");
                reportTitle = row.getString("REPORT_TITLE");
                logger.log(Level.INFO, "API Reports Migration :: Going to update schema replacer for the report : "+ reportId +" - "+ reportTitle);
                try {
                    oldQuery = ReportUtil.getObject().getReportQuery(reportId);
                    // The placeholder is replaced with the designer's site criteria for this query
                    // before parsing, so the replacer sees plain SQL instead of the marker.
                    if (oldQuery.indexOf("<SITE_CRITERIA>") >= 0) {
                        oldQuery = RegExUtils.replaceAll(oldQuery,"<SITE_CRITERIA>",crd.getSiteCriteria(oldQuery));
                    }
                    OldSchemaReplacer replacer = (new OldSchemaReplacer(oldQuery)).replace();
                    isQueryChanged = replacer.isReplaced;
                    if (isQueryChanged){
                        // Line breaks become spaces, so the recorded query is a single line.
                        updatedQuery = StringUtils.replace(replacer.newQuery, "\n", " ");
                    }
                } catch (TokenMgrError tokenError) {
                    String errorMessage = "SQL Tokenization failed for report: " + reportId + " at position: " + tokenError.getMessage();
                    logger.log(Level.SEVERE, errorMessage);
                    crd.addInFile(false, reportId, reportTitle, oldQuery, oldQuery, errorMessage);
                } catch (Exception e) {
                    String errorMessage = "Exception occurred while replacing table schema changes for the report: " + reportId + " - " + reportTitle + ", \nQuery: " + oldQuery;
                    logger.log(Level.INFO, errorMessage);
                    logger.log(Level.INFO, "API Reports Migration :: Error trace : ", e);
                    crd.addInFile(false, reportId, reportTitle, oldQuery, updatedQuery, errorMessage);
                }
                // The success record is written outside the parse try block, so a failure while
                // recording is logged on its own and the report is not also recorded as failed.
                if (isQueryChanged) {
                    try {
                        crd.addInFile(true, reportId, reportTitle, oldQuery, updatedQuery, null);
                        logger.log(Level.INFO, "API Reports Migration :: Replaced and updated the table schema changes for the report: {0}", reportId);
                    } catch (Exception e) {
                        logger.log(Level.INFO, "API Reports Migration :: Exception occurred while updating the table schema replaced query for the report: {0}, \nQuery: ", new Object[]{reportId, oldQuery});
                        logger.log(Level.INFO, "API Reports Migration :: Error trace: ", e);
                    }
                }
            }
        }
    }

    /**
     * Returns the old All Computers module ids 20, 21 and 22 mapped to their API entity names,
     * read from the LRU cache when present. The map is cached with no table list attached.
     */
    public HashMap<Long, String> getAllComputersModulesDetails() throws Exception {
        HashMap<Long, String> allComputersmoduleDetails = CacheUtil.getLRUCacheAsLinkedHashMap("ALL_COMPUTERS_MODULES_DETAILS");
        if (allComputersmoduleDetails == null) {
            allComputersmoduleDetails = new HashMap<>();
            allComputersmoduleDetails.put(20L, "asset_computer");
            allComputersmoduleDetails.put(21L, "asset_workstation");
            allComputersmoduleDetails.put(22L, "asset_server");
            CacheUtil.addToCache("ALL_COMPUTERS_MODULES_DETAILS", allComputersmoduleDetails, null);
        }
        return allComputersmoduleDetails;
    }


    //******************* PRODUCT TYPE UDF Changes *********************//
    /**
     * Updates the module IDs of custom reports created on 'All Computers' and its sub-modules
     * to the module IDs now registered in Report_Modules.
     *
     * @throws Exception
     */
    private void handleCustomReportsModuleId() throws Exception {
        // For each of modules 20 to 22, finds the Report_Modules row whose ENTITY_NAME equals the
        // mapped name and moves every type 1, 3 or 4 report from the old id to that row's
        // MODULE_ID. Example: reports on module 21 move to the module whose ENTITY_NAME is
        // 'asset_workstation'. Type 2 reports stay where they are. Errors are logged and rethrown,
        // which stops postMigrationOperations.
        try {
            logger.log(Level.INFO, "API Reports Migration :: Updating new module IDs for All Computers and its sub modules");
            HashMap<Long, String> allComputersModuleDetails = getAllComputersModulesDetails();

            //Module IDs 23 and 24 are left out
            allComputersModuleDetails.remove(Long.valueOf(23));
            allComputersModuleDetails.remove(Long.valueOf(24));

            int[] reportTypeIds = {1, 3, 4};
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Report_Modules"));
            sq.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_ID"));
            sq.addSelectColumn(Column.getColumn("Report_Modules", "ENTITY_NAME"));
            Criteria cri = new Criteria(Column.getColumn("Report_Modules", "ENTITY_NAME"), allComputersModuleDetails.values()
                    .toArray(), 8);
            sq.setCriteria(cri);
            DataObject dObj = DataAccessUtil.getInstance().get(sq);
            if (dObj.containsTable("Report_Modules")) {
                for (Map.Entry<Long, String> moduleEntry : allComputersModuleDetails.entrySet()) {
                    // The row is found in the object already fetched, so one query above serves
                    // all three entity names.
                    Row row = dObj.getRow("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "ENTITY_NAME"), moduleEntry.getValue(), 0));
                    long newModuleID = row.getLong("MODULE_ID");

                    //Updating Module Id in CustomReport_Details table
                    UpdateQuery updateQuery = new UpdateQueryImpl("CustomReport_Details");
                    updateQuery.setUpdateColumn("MODULE_ID", newModuleID);
                    Criteria uqCri = new Criteria(Column.getColumn("CustomReport_Details", "MODULE_ID"), moduleEntry.getKey(), 0);
                    uqCri = uqCri.and(new Criteria(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"), reportTypeIds, 8));
                    updateQuery.setCriteria(uqCri);
                    DataAccessUtil.getInstance().update(updateQuery);
                    logger.log(Level.INFO, "API Reports Migration :: Asset Module Id updated from {0} to {1} for the entity : {2}",
                            new Object[]{moduleEntry.getKey(), newModuleID, moduleEntry.getValue()});
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "API Reports Migration :: Exception occured while updating new module IDs for All Computers and its sub modules", e);
            throw e;
        }
    }

    /**
     * Rewrites numeric memory values stored in custom report filters as JSON with a value and a unit:
     * memory type columns are converted from bytes to MB, FLASHSIZE of routers and switches is kept as KB
     * and NVRAMSIZE of routers and switches is kept as MB.
     *
     * @throws Exception
     */
    private void handleMemoryFieldsInReportCriteria() throws Exception {
        // Three passes over filter values. Each pass selects rows, rewrites numeric values in
        // memory, and saves with one update only if some row changed. A value that does not parse
        // as a long, such as JSON written by an earlier run, is skipped silently. A rerun
        // therefore leaves already converted rows as they are.
        try {
            logger.log(Level.INFO, " ========Product Type UDF handleMemoryFieldsInReportCriteria STARTED============ ");
            SelectQuery sq = new SelectQueryImpl(Table.getTable("CustomReportFilterColumns"));
            sq.addJoin(new Join("CustomReportFilterColumns", "ReportColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1));
            sq.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "FILTERID"));
            sq.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "REPORTID"));
            sq.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "COLUMN_ID"));
            sq.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "COLUMN_NAME"));
            sq.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "VALUE"));
            sq.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
            sq.addSelectColumn(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"));
            sq.addSelectColumn(Column.getColumn("ReportColumnDetails", "DATA_TYPE"));
            Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails", "DATA_TYPE"), Long.valueOf(9L), 0);
            cri = cri.and(new Criteria(Column.getColumn("CustomReportFilterColumns", "VALUE"), null, 1));
            sq.setCriteria(cri);
            DataObject dObj = DataAccessUtil.getInstance().get(sq);
            Boolean updateNeeded = false;
            Iterator itr = dObj.getRows("CustomReportFilterColumns");
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                String memoryValue = r.getString("VALUE");
                try {
                    long memory = Long.parseLong(memoryValue);
                    if (memory >= 0) {
                        // Integer division from bytes to MB. Example: 5368709120 becomes 5120 and
                        // is stored as {"value":"5120","unit":"MB"}. Values under 1048576 become
                        // 0, and negative numbers are not changed.
                        memory = memory / 1024 / 1024;
                        r.set("VALUE", new JSONObject().put("value", String.valueOf(memory)).put("unit", "MB").toString());
                        dObj.updateRow(r);
                        updateNeeded = true;
                    }
                } catch (Exception e) {
                }
            }
            if (updateNeeded) {
                DataAccessUtil.getInstance().update(dObj);
            }

            // Shared by the next two passes: it limits them to columns whose sub module table is
            // RouterCI or SwitchCI.
            Criteria tableCri = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), "RouterCI", 0);
            tableCri = tableCri.or(new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), "SwitchCI", 0));

            sq = new SelectQueryImpl(Table.getTable("CustomReportFilterColumns"));
            sq.addJoin(new Join("CustomReportFilterColumns", "ReportColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1));
            sq.addJoin(new Join("ReportColumnDetails", "ReportSubModules", new String[]{"SUBMODULE_ID"}, new String[]{"SUBMODULE_ID"}, 1));
            sq.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "FILTERID"));
            sq.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "REPORTID"));
            sq.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "COLUMN_ID"));
            sq.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "COLUMN_NAME"));
            sq.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "VALUE"));
            sq.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
            sq.addSelectColumn(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"));
            sq.addSelectColumn(Column.getColumn("ReportColumnDetails", "DATA_TYPE"));
            sq.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID"));
            sq.addSelectColumn(Column.getColumn("ReportSubModules", "TABLE_NAME"));
            sq.addSelectColumn(Column.getColumn("ReportSubModules", "MODULE_ID"));

            cri = new Criteria(Column.getColumn("CustomReportFilterColumns", "VALUE"), null, 1);
            Criteria columnCri = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), "FLASHSIZE", 0);
            sq.setCriteria(cri.and(columnCri).and(tableCri));
            dObj = DataAccessUtil.getInstance().get(sq);
            updateNeeded = false;
            itr = dObj.getRows("CustomReportFilterColumns");
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                String memoryValue = r.getString("VALUE");
                try {
                    long memory = Long.parseLong(memoryValue);
                    if (memory >= 0) {
                        // FLASHSIZE keeps its number and only gains a unit. Example: 512 becomes
                        // {"value":"512","unit":"KB"}.
                        r.set("VALUE", new JSONObject().put("value", String.valueOf(memory)).put("unit", "KB").toString());
                        dObj.updateRow(r);
                        updateNeeded = true;
                    }
                } catch (Exception e) {
                }
            }
            if (updateNeeded) {
                DataAccessUtil.getInstance().update(dObj);
            }

            sq = new SelectQueryImpl(Table.getTable("CustomReportFilterColumns"));
            sq.addJoin(new Join("CustomReportFilterColumns", "ReportColumnDetails", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, 1));
            sq.addJoin(new Join("ReportColumnDetails", "ReportSubModules", new String[]{"SUBMODULE_ID"}, new String[]{"SUBMODULE_ID"}, 1));
            sq.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "FILTERID"));
            sq.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "REPORTID"));
            sq.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "COLUMN_ID"));
            sq.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "COLUMN_NAME"));
            sq.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "VALUE"));
            sq.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
            sq.addSelectColumn(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"));
            sq.addSelectColumn(Column.getColumn("ReportColumnDetails", "DATA_TYPE"));
            sq.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID"));
            sq.addSelectColumn(Column.getColumn("ReportSubModules", "TABLE_NAME"));
            sq.addSelectColumn(Column.getColumn("ReportSubModules", "MODULE_ID"));

            cri = new Criteria(Column.getColumn("CustomReportFilterColumns", "VALUE"), null, 1);
            columnCri = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), "NVRAMSIZE", 0);
            sq.setCriteria(cri.and(columnCri).and(tableCri));
            dObj = DataAccessUtil.getInstance().get(sq);
            updateNeeded = false;
            itr = dObj.getRows("CustomReportFilterColumns");
            while (itr.hasNext()) {
                Row r = (Row) itr.next();
                String memoryValue = r.getString("VALUE");
                try {
                    long memory = Long.parseLong(memoryValue);
                    if (memory >= 0) {
                        // NVRAMSIZE also keeps its number unchanged and is tagged MB.
                        r.set("VALUE", new JSONObject().put("value", String.valueOf(memory)).put("unit", "MB").toString());
                        dObj.updateRow(r);
                        updateNeeded = true;
                    }
                } catch (Exception e) {
                }
            }
            if (updateNeeded) {
                DataAccessUtil.getInstance().update(dObj);
            }

            logger.log(Level.INFO, " ========Product Type UDF handleMemoryFieldsInReportCriteria COMPLETED============ ");
        } catch (Exception e) {
            logger.log(Level.SEVERE, " ========Product Type UDF handleMemoryFieldsInReportCriteria ERROR OCCURED============ " + e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }
    //******************* PRODUCT TYPE UDF Changes END *********************//


    //************************* Table Schema Changes *******************//

    /**
     * This method is used to update custom fields data based on migration changes to columnDetails data
     * @param entityNames
     * @param mapping
     */
    public void updateTableSchemaChanges(Set<String> entityNames, List<Object> mapping) throws Exception {
        // Rewrites the caller's column-id-to-'Table.COLUMN' map (mapping index 0) in place, for
        // the columns of each entity listed under mapping index 2. Each entity gets the common
        // old-to-new map overlaid with its own changes; asset entities also get the asset_asset
        // changes. Non-asset entities rewrite any column found in the merged map. Asset entities
        // rewrite only columns named in their own changes or the asset_asset changes. An asset
        // entity with no own entry rewrites nothing.
        HashMap<Long, String> reportColumnIdAndTableMapping = (HashMap<Long, String>) mapping.get(0);
        HashMap<String, ArrayList<Long>> entityNameAndColumnIDs = (HashMap<String, ArrayList<Long>>) mapping.get(2);

        List<Object> tableSchemaChangesList = getTableSchemaChanges();

        HashMap<String, HashMap<String, String>> entityWiseSchemaChangesList
                = (HashMap<String, HashMap<String, String>>) tableSchemaChangesList.get(1);
        HashMap<String, String> assetEntityCommonTableSchemaChanges = entityWiseSchemaChangesList.get("asset_asset");

        for (String entityname : entityNames) {
            //This tableSchemachanges is common for all entities
            HashMap<String, String> tableSchemaChanges = new HashMap<>((HashMap<String, String>) tableSchemaChangesList.get(0));
            //This tableSchemaChanges is entity specific
            HashMap<String, String> entityTableSchemaChanges = entityWiseSchemaChangesList.containsKey(entityname) ? new HashMap<>(entityWiseSchemaChangesList.get(entityname)) : null;

            // Copies are taken, so merging never alters the maps returned by
            // getTableSchemaChanges. Example for 'asset_x': common {A.B to N.B, C.D to N.D}, own
            // {E.F to N.F}, asset_asset {A.B to M.B}. The merged map is A.B to M.B, C.D to N.D,
            // E.F to N.F, and only columns named A.B or E.F are rewritten.
            if (entityTableSchemaChanges != null) {
                if (entityname.contains("asset")) {
                    entityTableSchemaChanges.putAll(assetEntityCommonTableSchemaChanges);
                }
                tableSchemaChanges.putAll(entityTableSchemaChanges);
            }
            ArrayList<Long> entityColumnIds = entityNameAndColumnIDs.get(entityname);
            if (entityColumnIds != null) {
                entityColumnIds.stream().forEach(columnId -> {
                    String tableColumnName = reportColumnIdAndTableMapping.get(columnId);
                    //Update only records which are updated by asset or entity specific
                    if (((!entityname.contains("asset")) || (entityTableSchemaChanges != null && entityTableSchemaChanges.containsKey(tableColumnName)))) {
                        if (tableSchemaChanges != null && !tableSchemaChanges.isEmpty()) {
                            if (tableSchemaChanges.containsKey(tableColumnName)) {
                                reportColumnIdAndTableMapping.put(columnId, tableSchemaChanges.get(tableColumnName));
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Maps CRITERIA_ID to CRITERIA_NAME for every ReportCriteria row, cached under
     * REPORT_CRITERIA_NAMES and tied to that table.
     */
    public HashMap<Long, String> getReportCriteriaNames() throws Exception {
        HashMap<Long, String> reportCriteria = (HashMap<Long, String>) CacheUtil.getFromCache("REPORT_CRITERIA_NAMES");
        if (reportCriteria == null) {
            reportCriteria = new HashMap<>();
            DataObject dataObject = ReportDataUtil.getInstance().getReportCriterias();
            Iterator itr = dataObject.getRows("ReportCriteria");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                reportCriteria.put(row.getLong("CRITERIA_ID"), row.getString("CRITERIA_NAME"));
            }
            CacheUtil.addToCache("REPORT_CRITERIA_NAMES", reportCriteria, Arrays.asList("ReportCriteria"));
        }
        return reportCriteria;
    }

    /**
     * Builds, per helpdesk, a map from the 'TABLE.COLUMN' of each choice-type UDF (Pick List,
     * MultiSelect, Radio, CheckBox) to its option text and PickListID. It then adds entries of the
     * same shape for reference tables through getReferEntityUDFFieldIdValues. Example: options
     * 'Low' id 11 and 'High' id 12 on 'T.UDF_CHAR1' give 'T.UDF_CHAR1' to {Low=11, High=12}.
     * Options with equal text keep the id read last.
     */
    public HashMap<String, HashMap<String, Long>> getUDFValuesFromColumnAliases() throws Exception {
        logger.log(Level.INFO, "API Reports Migration :: Fetching Id and values of options of selectable UDF fields");
        HashMap<String, HashMap<String, Long>> udfFieldIdValues = (HashMap<String, HashMap<String, Long>>) CacheUtil.getFromCache("COLUMNALIASES_FIELD_VALUES_" + MDHThreadLocal.getHelpdesk());

        if (udfFieldIdValues == null) {
            udfFieldIdValues = new HashMap<>();
            String[] fieldTypes = {"Pick List", "MultiSelect", "Radio", "CheckBox"};
            StringBuilder fieldName = new StringBuilder();

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "PickListID"));
            selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
            selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
            selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
            selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "FIELD_ID"));
            selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "VALUE"));

            Criteria fieldTypeCriteria = new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"), fieldTypes, 8);
            Join join = new Join("ColumnAliases", "UDF_PickListValues", new String[]{"COLUMNALIASESID"}, new String[]{"FIELD_ID"}, 2);
            selectQuery.setCriteria(fieldTypeCriteria);
            selectQuery.addJoin(join);
            DataObject dataObject = DataAccess.get(selectQuery);
            if (dataObject.containsTable("ColumnAliases")) {
                Iterator itr = dataObject.getRows("ColumnAliases");
                while (itr.hasNext()) {
                    Row columnAliasesRow = (Row) itr.next();
                    String tableColumnName = String.valueOf(fieldName.append(columnAliasesRow.getString("TABLENAME")).append(".").append(columnAliasesRow.getString("COLUMNNAME")));
                    Criteria fieldIdCriteria = new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"), columnAliasesRow.getLong("COLUMNALIASESID"), 0);
                    // Options are picked from the one fetched object by FIELD_ID =
                    // COLUMNALIASESID, the same condition as the join, instead of running one
                    // query per alias.
                    Iterator iterator = dataObject.getRows("UDF_PickListValues", fieldIdCriteria);

                    while (iterator.hasNext()) {
                        Row pickListValuesRow = (Row) iterator.next();
                        HashMap<String, Long> columnAndValuesMapping = udfFieldIdValues.getOrDefault(tableColumnName, new HashMap<>());
                        columnAndValuesMapping.put(pickListValuesRow.getString("VALUE"), pickListValuesRow.getLong("PickListID"));
                        udfFieldIdValues.put(tableColumnName, columnAndValuesMapping);
                        fieldName.setLength(0);
                    }
                }
            }

            getReferEntityUDFFieldIdValues(udfFieldIdValues);
            CacheUtil.addToCache("COLUMNALIASES_FIELD_VALUES_" + MDHThreadLocal.getHelpdesk(), udfFieldIdValues, Arrays.asList("ColumnAliases"));
        }
        logger.log(Level.INFO, "API Reports Migration :: Id and values of options of selectable UDF fields : {0}", udfFieldIdValues);
        return udfFieldIdValues;
    }

    /**
     * Adds reference-table lookups to udfFieldIdValues: 'TABLE.NAMECOLUMN' to name text and id,
     * for seven fixed tables and for the primary field of each custom module. An existing entry
     * under the same key is extended, not replaced. Names that repeat keep the id of the last row
     * read.
     */
    private void getReferEntityUDFFieldIdValues(HashMap<String, HashMap<String, Long>> udfFieldIdValues) throws Exception {

        Map<String, Map.Entry<String, String>> referFieldsTableColumns = new HashMap<String, Map.Entry<String, String>>();

        referFieldsTableColumns.put("DepartmentDefinition", new AbstractMap.SimpleEntry<>("DEPTID", "DEPTNAME"));
        referFieldsTableColumns.put("AaaUser", new AbstractMap.SimpleEntry<>("USER_ID", "FIRST_NAME"));
        referFieldsTableColumns.put("SDOrganization", new AbstractMap.SimpleEntry<>("ORG_ID", "NAME"));
        referFieldsTableColumns.put("ImpactDefinition", new AbstractMap.SimpleEntry<>("IMPACTID", "NAME"));
        referFieldsTableColumns.put("StatusDefinition", new AbstractMap.SimpleEntry<>("STATUSID", "STATUSNAME"));
        referFieldsTableColumns.put("Resources", new AbstractMap.SimpleEntry<>("RESOURCEID", "RESOURCENAME"));
        referFieldsTableColumns.put("VendorDefinition", new AbstractMap.SimpleEntry<>("VENDORID", "NAME"));

        List<SDModule> customConfigurations = SDModuleUtil.getCustomConfigurations(true);
        for (SDModule sdModule : customConfigurations) {
            Field idField = sdModule.getIdentifierField();
            // A custom module contributes only when its primary field resolves to a field. Its
            // table is then entered with the identifier column and the primary field column,
            // replacing any fixed entry for the same table.
            Field field = EntityFields.getFieldByName(sdModule, sdModule.getPrimaryField());
            if (field != null) {
                referFieldsTableColumns.put(field.getTableName(), new AbstractMap.SimpleEntry<>(idField.getColumnName(), field.getColumnName()));
            }
        }

        for (Map.Entry<String, Map.Entry<String, String>> entry : referFieldsTableColumns.entrySet()) {
            String tableName = entry.getKey();
            String idColumn = entry.getValue().getKey();
            String nameColumn = entry.getValue().getValue();

            String tableColumnName = String.valueOf(new StringBuilder(tableName).append(".").append(nameColumn));

            HashMap<String, Long> columnAndValuesMapping = udfFieldIdValues.getOrDefault(tableColumnName, new HashMap<>());

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addSelectColumn(Column.getColumn(tableName, idColumn));
            selectQuery.addSelectColumn(Column.getColumn(tableName, nameColumn));

            // SDOrganization rows are read through a join to SiteDefinition on ORG_ID = SITEID, so
            // the organization names paired with ids come from that joined set.
            if ("SDOrganization".equals(tableName)) {
                Join join = new Join("SDOrganization", "SiteDefinition", new String[]{"ORG_ID"}, new String[]{"SITEID"}, 2);
                selectQuery.addJoin(join);
            }

            DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
            if (dataObject.containsTable(tableName)) {
                Iterator iterator = dataObject.getRows(tableName);
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    columnAndValuesMapping.put(row.getString(nameColumn), row.getLong(idColumn));
                }
                udfFieldIdValues.put(tableColumnName, columnAndValuesMapping);
            }
        }

    }


    /**
     * Builds the SELECT SQL that reproduces a tabular or matrix report of the given module from
     * its stored definition. It gathers the column ids the report needs: display, matrix slots,
     * grouping, date filter, criteria, link, sort and parent columns. CustomReportDBParser then
     * supplies the join tables, and the method adds joins, criteria and sorts, selects the display
     * and link columns, renders SQL, appends CUSTOM_CRITERIA and rewrites suffixed columns as
     * CASTs. Only the type name 'Advanced Matrix Report' takes the eleven-slot matrix branch.
     */
    public String getQuery(Locale locale, Long moduleId, Long reportId, Object reportTypeId) throws Exception{
        ReportUtil reportUtil = ReportUtil.getInstance();
        CoreReportDesigner crd = new CoreReportDesigner();
        APITabularReportData tReportData = APITabularReportData.getInstance();
        String reportType=reportUtil.getReportType(reportTypeId);
        // A null module is rejected before any lookup, because every column and join lookup below
        // is scoped by module.
        if(moduleId == null) {
            throw new Exception("No module selected !!!");
        }
        crd.setModuleID(moduleId);
        // When no display columns are stored, the column list is taken from the matrix tables
        // instead, in the branches below.
        Long[] display_cols = reportUtil.convertToLongArray(tReportData.getDisplayColumns(reportId, false));
        Long matrixGroup1 = null;
        Long matrixGroup2 = null;
        Long matrixGroup3 = null;
        Long matrixGroup4 = null;
        Long matrixGroup5 = null;
        Long matrixCountColumn = null;
        Long matrixGroupColumn1 = null;
        Long matrixGroupColumn2 = null;
        Long matrixGroupColumn3 = null;
        Long matrixGroupColumn4 = null;
        Long matrixGroupColumn5 = null;
        if (display_cols == null)
        {
            if (("Advanced Matrix Report").equals(reportType)) {
                Criteria advMatrixCriteria = new Criteria(Column.getColumn("AdvMatrixReportDetails", "REPORTID"), reportId, 0);
                DataObject dataObject = DataAccessUtil.getInstance().get("AdvMatrixReportDetails", advMatrixCriteria);
                Iterator itr = dataObject.getRows("AdvMatrixReportDetails");
                if (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    matrixGroup1 = row.getLong("ROW_GROUP1");
                    matrixGroup2 = row.getLong("ROW_GROUP2");
                    matrixGroup3 = row.getLong("ROW_GROUP3");
                    matrixGroup4 = row.getLong("ROW_GROUP4");
                    matrixGroup5 = row.getLong("ROW_GROUP5");
                    matrixCountColumn = row.getLong("SUMMARY_COLUMN");
                    matrixGroupColumn1 = row.getLong("COLUMN_GROUP");
                    matrixGroupColumn2 = row.getLong("COLUMN_GROUP2");
                    matrixGroupColumn3 = row.getLong("COLUMN_GROUP3");
                    matrixGroupColumn4 = row.getLong("COLUMN_GROUP4");
                    matrixGroupColumn5 = row.getLong("COLUMN_GROUP5");
                }
                // Examples: row groups a, b, c with no summary and no column group become summary
                // b and column group c, with row groups 2 and 3 set to -1. Row groups a, b, c with
                // summary s and no column group become column group s, summary c and row group 3
                // b, with row group 2 set to -1. -1 fills each vacated slot.
                if (matrixGroup1 != null) {
                    // Shift the stored values when summary and column groups are missing
                    if (matrixCountColumn == null && matrixGroupColumn1 == null) {
                        matrixCountColumn = matrixGroup2;
                        matrixGroupColumn1 = matrixGroup3;
                        matrixGroup2 = new Long(-1L);
                        matrixGroup3 = new Long(-1L);
                    } else if (matrixGroupColumn1 == null) {
                        matrixGroupColumn1 = matrixCountColumn;
                        matrixCountColumn = matrixGroup3;
                        matrixGroup3 = matrixGroup2;
                        matrixGroup2 = new Long(-1L);
                    }
                    // Slot order is fixed: five row groups, then the summary, then five column
                    // groups. Null slots stay null and are dropped when the list is converted
                    // below.
                    display_cols = new Long[11];
                    display_cols[0] = matrixGroup1;
                    display_cols[1] = matrixGroup2;
                    display_cols[2] = matrixGroup3;
                    display_cols[3] = matrixGroup4;
                    display_cols[4] = matrixGroup5;
                    display_cols[5] = matrixCountColumn;
                    display_cols[6] = matrixGroupColumn1;
                    display_cols[7] = matrixGroupColumn2;
                    display_cols[8] = matrixGroupColumn3;
                    display_cols[9] = matrixGroupColumn4;
                    display_cols[10] = matrixGroupColumn5;
                }
            } else {
                // Simple matrix slots are top group, left group and summary. A missing
                // MatrixReportDetails row leaves all three null.
                display_cols = new Long[3];
                Criteria matrixCriteria = new Criteria(Column.getColumn("MatrixReportDetails", "REPORTID"), reportId, 0);
                DataObject dataObject = DataAccessUtil.getInstance().get("MatrixReportDetails", matrixCriteria);
                Iterator itr = dataObject.getRows("MatrixReportDetails");
                if (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    display_cols[0] = row.getLong("GROUP_TOP_COLUMN");
                    display_cols[1] = row.getLong("GROUP_LEFT_COLUMN");
                    display_cols[2] = row.getLong("SUMMARY_COLUMN");
                }
                // When the summary is missing or equals the left group, the left group is checked
                // as the summary column. A java.lang.String column cannot serve there, so
                // ReportException 70005 is thrown with the localized
                // 'sdp.report.summary.column.string' message.
                if (display_cols[1] != null && (display_cols[2] == null || display_cols[1].equals(display_cols[2]))) {
                    HashMap colDetails = reportUtil.getColumnDetails(new Long(moduleId.longValue()), locale);
                    ColumnData summary_col = (ColumnData) colDetails.get(display_cols[1]);
                    if (summary_col.DATA_TYPE.equalsIgnoreCase("java.lang.String")) {
                        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(locale);
                        throw new ReportException(bnd.getString("sdp.report.summary.column.string"), 70005L);
                    }
                }
            }
        }
        Join join1 = null;
        APIReportUtil apiReportUtil = APIReportUtil.getInstance();
        ArrayList disp_cols = apiReportUtil.convertToArrayList(display_cols, false);
        Long groupColumn = (Long) tReportData.getGroupColumn(reportId, false);
        // -1 means no grouping. Otherwise the group column is added to the column list, once.
        Long tabular_group_column = groupColumn == null ? null : Long.valueOf(Long.parseLong(groupColumn.toString()));
        if(tabular_group_column!=null && !(new Long(-1L)).equals(tabular_group_column))
        {
            if(!disp_cols.contains(tabular_group_column))
            disp_cols.add(tabular_group_column);
        }
        Long dateFilterColumn = null;
        String preDateFilterType = null;
        int dateFilterType = 0;
        long fromDate = 0L;
        long toDate = 0L;
        // Only the first CustomReport_DateFilter row of the report is used. TIME_CHOICE is read
        // only when present, so dateFilterType stays 0 otherwise.
        Criteria dateFilterCriteria = new Criteria(Column.getColumn("CustomReport_DateFilter", "REPORTID"), reportId, 0);
        DataObject dataObject = DataAccessUtil.getInstance().get("CustomReport_DateFilter", dateFilterCriteria);
        if (dataObject.containsTable("CustomReport_DateFilter")) {
            Iterator itr = dataObject.getRows("CustomReport_DateFilter");
            if (itr.hasNext()) {
                Row row = (Row) itr.next();
                dateFilterColumn = row.getLong("COLUMN_ID");
                preDateFilterType = row.getString("DATEFILTERTYPE");
                if (row.get("TIME_CHOICE") != null) {
                    dateFilterType = row.getInt("TIME_CHOICE");
                }
                fromDate = row.getLong("FROM_DATE");
                toDate = row.getLong("TO_DATE");
            }
        }
        ArrayList dateCriteriaList = null;
        if (dateFilterColumn != null) {
            dateCriteriaList = new ArrayList();
            // Predefined range example: a TIME_CHOICE whose type name is 'This Week' becomes
            // 'this_week', and getFromToDate returns start and end millis. Two criteria are built
            // on the date column: '25' greater or equal to the start date and '24' less or equal
            // to the end date, both as yyyy-MM-dd.
            if ("predefined".equals(preDateFilterType)) {
                CriteriaDetails cds1 = null;
                String filter_type = reportUtil.getDateFilterTypeName(dateFilterType);
                filter_type = RegExUtils.replaceAll(filter_type.toLowerCase(), " ", "_");
                ArrayList ht = reportUtil.getFromToDate(filter_type);
                cds1 = new CriteriaDetails();
                cds1.columnID = dateFilterColumn;
                cds1.criteriaID = "25";
                cds1.criteriaName = "greater or equal";
                cds1.value = TimeZoneUtil.getDatePersonalized(Long.parseLong(ht.get(0).toString()), "yyyy-MM-dd", null);
                cds1.matchType = "and";
                dateCriteriaList.add(cds1);
                cds1 = new CriteriaDetails();
                cds1.columnID = dateFilterColumn;
                cds1.criteriaID = "24";
                cds1.criteriaName = "less or equal";
                cds1.value = TimeZoneUtil.getDatePersonalized(Long.parseLong(ht.get(1).toString()), "yyyy-MM-dd", null);
                cds1.matchType = "and";
                dateCriteriaList.add(cds1);
            } else {
                CriteriaDetails cds1 = null;
                cds1 = new CriteriaDetails();
                cds1.columnID = dateFilterColumn;
                cds1.criteriaID = "25";
                cds1.criteriaName = "greater or equal";
                cds1.value = reportUtil.getDateLongValue(String.valueOf(fromDate));
                cds1.matchType = "and";
                if (!cds1.value.equals("")) {
                    dateCriteriaList.add(cds1);
                }
                cds1 = new CriteriaDetails();
                cds1.columnID = dateFilterColumn;
                cds1.criteriaID = "24";
                cds1.criteriaName = "less or equal";
                cds1.value = reportUtil.getDateLongValue(String.valueOf(toDate), "DayEnd");
                cds1.matchType = "and";
                if (!cds1.value.equals("")) {
                    dateCriteriaList.add(cds1);
                }
            }
        }
        // The report's stored criteria are handed to the designer, and their columns are merged
        // into the column list. Because getJoinTables is given that list, tables the criteria need
        // get joined even when nothing from them is displayed.
        ArrayList criteriaDetails = ReportData.getInstance().getCriteriaFrom(reportId, Locale.getDefault(), true);
        crd.setCriteriaDetails(criteriaDetails);
        ArrayList additionalSdOnlyCols = new ArrayList();
        CriteriaDetails cd = null;
        if (criteriaDetails != null && criteriaDetails.size() > 0) {
            ArrayList criteriaColumnIds = new ArrayList();
            if (criteriaDetails != null) {
                int size = criteriaDetails.size();
                for (int i = 0; i < size; i++) {
                    cd = (CriteriaDetails) criteriaDetails.get(i);
                    criteriaColumnIds.add(cd.columnID);
                }
            }
            disp_cols = crd.append(disp_cols, criteriaColumnIds);
        }
        if (dateFilterColumn != null && !disp_cols.contains(dateFilterColumn)) {
            disp_cols.add(dateFilterColumn);
        }
        // Link (href) columns for the collected columns are added here, and they are also selected
        // in the final SELECT list.
        ArrayList<Long> hrefids = ReportUtil.getInstance().getHrefColumnIDs(disp_cols, moduleId);
        if (hrefids.size() > 0) {
            disp_cols = crd.append(disp_cols, hrefids);
        }
        // Sort columns join the list so their tables get joined; their ORDER BY entries are built
        // further down.
        ArrayList sortCols = tReportData.getReportSortingInformation(reportId, false);
        int size = sortCols != null ? sortCols.size() : 0;
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                if (!disp_cols.contains(((OrderDetails) sortCols.get(i)).getColumnId())) {
                    disp_cols.add(Long.valueOf(Long.parseLong(((OrderDetails) sortCols.get(i)).getColumnId().toString())));
                }
            }
        }
        // Some columns need a parent column joined: a requester's reporting-to or department-head
        // column pulls in the requester FIRST_NAME column. The 'changed by' columns pull in the
        // status, technician or group name columns. A clone is iterated because addParentColumnID
        // receives disp_cols and may add to it.
        DataObject dObject = ReportUtil.getInstance().getAllReportColumnDetails(moduleId);
        ArrayList<Long> dispColsCloned = (ArrayList) disp_cols.clone();
        for (Long col : dispColsCloned) {
            Criteria colIDCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), col, 0);
            Row colRow = dObject.getRow("ReportColumnDetails", colIDCriteria);
            if (colRow != null) {
                String dispName = (String) colRow.get("DISPLAY_NAME");
                if("request.requester.reporting.to".equals(dispName) || "request.requester.department.head".equals(dispName))
                {
                    crd.addParentColumnID(dObject, disp_cols, "FIRST_NAME", "request.requester");
                }
                else if("status.changed.by".equals(dispName))
                {
                    crd.addParentColumnID(dObject, disp_cols, "STATUSNAME", "assessment.status.name");
                }
                else if("technician.changed.by".equals(dispName))
                {
                    crd.addParentColumnID(dObject, disp_cols, "FIRST_NAME", "assessment.technician.name");
                }
                else if("group.changed.by".equals(dispName))
                {
                    crd.addParentColumnID(dObject, disp_cols, "QUEUENAME", "assessment.group.name");
                }
            }
        }
        // The parser returns the tables to join in order. Element 0 is the FROM base table and
        // carries the module's base CRITERIA. Any element may carry CUSTOM_CRITERIA.
        Vector joinTables = new CustomReportDBParser().getJoinTables(moduleId, disp_cols);
        String activeDB_Server = ReportUtil.getInstance().getActiveDBServer();
        Row td = (Row) joinTables.get(0);
        Table base_table = new Table(td.get("TABLE_NAME").toString(), td.get("TABLE_ALIAS").toString());
        SelectQueryImpl sql = new SelectQueryImpl(base_table);
        int len = 0;
        len = joinTables.size();
        for (int i = 1; i < len; i++) {
            Row joinRow = (Row) joinTables.get(i);
            Table joinTable = Table.getTable(joinRow.getString("TABLE_NAME"), joinRow.getString("TABLE_ALIAS"));
            join1 = crd.getJoin(joinTables, i);
            // A join is skipped when crd.getJoin returns none or the aliased table is already in
            // the query, so a repeated table is joined only once.
            if (join1 != null && !sql.getTableList().contains(joinTable)) {
                sql.addJoin(join1);
            }
        }
        // The designer builds the WHERE criteria from the stored criteria set earlier plus the
        // date criteria list.
        Criteria cri = crd.setCriteria(moduleId, locale, dateCriteriaList, false, false, true);
        // Example: a stored 'NIL' means no base criteria. Otherwise the criterion's value is read
        // as an entity id, say 40. It is replaced by a criterion on the same column over the child
        // module ids from SDModuleUtil plus 40 itself, say [41, 42, 40]. The widened criterion is
        // then ANDed ahead of the designer's criteria.
        if (td.get("CRITERIA") != null && !td.get("CRITERIA").toString().equals("NIL")) {
            Criteria baseCrit = new Criteria(td.get("CRITERIA").toString());
            Long entityID =  Long.parseLong(baseCrit.getValue().toString());
            if (entityID != null) {
                // Widen the base criteria to the module and all of its child modules
                ArrayList<Long> childList = SDModuleUtil.getChildModules(entityID);
                childList.add(entityID);
                Column column = baseCrit.getColumn();
                baseCrit = new Criteria(column, childList.toArray(), 8);
            }
            cri = baseCrit.and(cri);
        }
        sql.setCriteria(cri);
        HashMap gc = null;
        // ORDER BY details are fetched in one call for the group column, placed first when set,
        // and every sort column; size counts both.
        if (tabular_group_column != null && !(new Long(-1L)).equals(tabular_group_column) || sortCols != null && sortCols.size() > 0) {
            size = sortCols != null ? sortCols.size() : 0;
            if (tabular_group_column != null && !(new Long(-1L)).equals(tabular_group_column))
                size++;
            Long[] cols = new Long[size];
            int startIndex = 0;
            if (tabular_group_column != null && !(new Long(-1L)).equals(tabular_group_column)) {
                cols[startIndex++] = tabular_group_column;
            }
            if (sortCols != null && sortCols.size() > 0) {
                int sortColsSize = sortCols.size();
                for (int i = 0; i < sortColsSize; i++)
                    cols[startIndex++] = Long.parseLong(((OrderDetails) sortCols.get(i)).getColumnId().toString());
            }
            if (size > 0) {
                gc = ReportUtil.getInstance().getColumnTableDetails(moduleId, cols, locale);
            }
        }
        TableColumn scol = null;
        // The group column is both selected, under its display name, and sorted ascending ahead of
        // every other sort.
        if (tabular_group_column != null && !(new Long(-1L)).equals(tabular_group_column) && gc != null && gc.size() > 0) {
            TableColumn gcol = (TableColumn) gc.get(tabular_group_column);
            Column col = null;
            col = new Column(gcol.tableAlias, gcol.columnName);
            col.setColumnName(gcol.columnName);
            col.setColumnAlias(gcol.displayName);
            sql.addSelectColumn(col);
            sql.addSortColumn(new SortColumn(col, true));
        }
        // Stored sorts follow, each in its own direction, skipping any column already sorted, such
        // as the group column.
        size = sortCols != null ? sortCols.size() : 0;
        if (size > 0) {
            scol = null;
            for (int i = 0; i < size; i++) {
                OrderDetails orderDetails = (OrderDetails) sortCols.get(i);
                scol = (TableColumn) gc.get(Long.parseLong(orderDetails.getColumnId().toString()));
                if (scol != null) {
                    Column sortCol = null;
                    sortCol = new Column(scol.tableAlias, scol.columnName);
                    sortCol.setColumnName(scol.columnName);
                    sortCol.setTableAlias(scol.tableAlias);
                    if (!crd.isSortColumnAlreadyAdded(sql, sortCol)) {
                        sql.addSortColumn(new SortColumn(sortCol, orderDetails.isAscending().booleanValue()));
                    }
                }
            }
        }
        // For matrix reports the column group slots add ascending sorts in slot order. Slots that
        // are null or -1 are skipped, as are ids with no table details.
        if (matrixGroup1 != null) {
            HashMap mdate = ReportUtil.getInstance().getColumnTableDetails(moduleId, new Long[] { matrixGroupColumn1, matrixGroupColumn2, matrixGroupColumn3, matrixGroupColumn4, matrixGroupColumn5 }, locale);
            TableColumn groupCol;
            if (mdate.size() > 0) {
                scol = (TableColumn) mdate.get(matrixGroupColumn1);
                if (scol != null) {
                    sql.addSortColumn(new SortColumn(new Column(scol.tableAlias, scol.columnName), true));
                }
                if (matrixGroupColumn2 != null && !(new Long(-1L)).equals(matrixGroupColumn2)) {
                    groupCol = (TableColumn) mdate.get(matrixGroupColumn2);
                    if (groupCol != null) {
                        sql.addSortColumn(new SortColumn(new Column(groupCol.tableAlias, groupCol.columnName), true));
                    }
                }
                if (matrixGroupColumn3 != null && !(new Long(-1L)).equals(matrixGroupColumn3)) {
                    groupCol = (TableColumn) mdate.get(matrixGroupColumn3);
                    if (groupCol != null) {
                        sql.addSortColumn(new SortColumn(new Column(groupCol.tableAlias, groupCol.columnName), true));
                    }
                }
                if (matrixGroupColumn4 != null && !(new Long(-1L)).equals(matrixGroupColumn4)) {
                    groupCol = (TableColumn) mdate.get(matrixGroupColumn4);
                    if (groupCol != null) {
                        sql.addSortColumn(new SortColumn(new Column(groupCol.tableAlias, groupCol.columnName), true));
                    }
                }
                if (matrixGroupColumn5 != null && !(new Long(-1L)).equals(matrixGroupColumn5)) {
                    groupCol = (TableColumn) mdate.get(matrixGroupColumn5);
                    if (groupCol != null) {
                        sql.addSortColumn(new SortColumn(new Column(groupCol.tableAlias, groupCol.columnName), true));
                    }
                }
            }
        }
        // The SELECT list is rebuilt from the stored display columns plus link columns only.
        // Columns added earlier for criteria, dates and sorting shape the joins but are not
        // selected unless also displayed.
        Long[] tmp_cols = crd.concat(display_cols, hrefids);
        HashMap ct = ReportUtil.getInstance().getColumnTableDetails(moduleId, tmp_cols, locale);
        disp_cols = apiReportUtil.convertToArrayList(tmp_cols, false);
        TableColumn tc = null;
        len = disp_cols.size();
        ArrayList dateCols = new ArrayList();
        Vector multiValueColumnIds = new Vector();
        Hashtable multiValueColumnHash = new Hashtable();
        Vector multiValueColumnDetails = new Vector();
        // The set drops duplicate ids and keeps the stored display order.
        Set<Long> dispColsSet = new java.util.LinkedHashSet<Long>(disp_cols);
        for (Long columnId:dispColsSet){
            tc = (TableColumn) ct.get(columnId);
            if (tc != null) {
                sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, tc.displayName));
                if ("java.util.Date".equals(tc.dataType))
                    dateCols.add(tc.tableAlias + "." + tc.columnName);
            }
        }
        multiValueColumnDetails.add(multiValueColumnIds);
        multiValueColumnDetails.add(multiValueColumnHash);
        // The designer may adjust the finished query object here, before rendering, so its changes
        // appear in the SQL text.
        crd.alterFinalReportSQL(sql, null);
        String rquery;
        // Generated SQL is stripped of BINARY keywords; falls back to the DB adapter's generator on failure
        try {
            rquery = RegExUtils.replaceAll(RelationalAPI.getInstance().getSelectSQL(sql),"BINARY","");
        }
        catch(Exception e) {
            logger.log(Level.INFO, "API Reports Migration :: Exception occurred on generating SQL query of report : {0}. So query generated using DBAdapter ", reportId);
            DBAdapter dbAdapter =RelationalAPI.getInstance().getDBAdapter();
            rquery = RegExUtils.replaceAll(dbAdapter.getSQLGenerator().getSQLForSelect(sql),"BINARY","");
        }
        // The CUSTOM_CRITERIA texts of all join tables are concatenated in join order, with no
        // separator, and attached once through crd.appendQuery.
        StringBuilder customCriteria = null;
        len = joinTables.size();
        for (int i = 0; i < len; i++) {
            td = (Row) joinTables.get(i);
            if (td.get("CUSTOM_CRITERIA") != null) {
                if (customCriteria == null) {
                    customCriteria = new StringBuilder(String.valueOf(td.get("CUSTOM_CRITERIA")));
                } else {
                    customCriteria.append((String) td.get("CUSTOM_CRITERIA"));
                }
            }
        }
        if (customCriteria != null) {
            rquery = crd.appendQuery(rquery, String.valueOf(customCriteria));
        }
        // Replace suffixed column references with a CAST of the actual column
        for (Long col : dispColsSet) {
            // Example: for alias 't2' and column 'ISOVERDUE', every 't2.ISOVERDUE_' in the SQL
            // becomes 'CAST(t2.ISOVERDUE AS CHAR(1))'.
            tc = (TableColumn) ct.get(col);
            if (tc != null) {
               rquery = RegExUtils.replaceAll(rquery, tc.tableAlias + "." + tc.columnName + "_", "CAST(" + tc.tableAlias + "." + tc.columnName + " AS CHAR(1))");
            }
        }

        return rquery;
    }


    /**
     * For each helpdesk, re-homes the old CMDB report modules under that helpdesk's
     * 'sdp.header.cmdb' module. Children of 1054 and 1001 get it as parent, and reports on 1054
     * move to it. Children and reports of 1012 and 1006 move to the helpdesk's 'cmdb_people' and
     * 'cmdb_departmentci' modules found under it. The thread's helpdesk id is switched for each
     * pass and restored in finally. Modules 1012, 1006, 1054, 1000 and 1001 are deleted only after
     * every helpdesk has finished.
     */
    private void executeReportModulePendingTask() throws Exception {
        logger.log(Level.INFO," ======== executeReportModulePendingTask for CMDB Module STARTED============ ");
        Long oldHelpdeskId=MDHThreadLocal.getHelpdesk();
        boolean isCMDBReportMigrationCompleted; 
        try{
            DataObject dObject = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
            if(dObject !=null && dObject.containsTable("HelpDeskDetails")) {
                Iterator itr = dObject.getRows("HelpDeskDetails");
                while (itr.hasNext()) {
                    Long helpdeskId = ((Row) itr.next()).getLong("ID");
                    MDHThreadLocal.setHelpdeskId(helpdeskId);
                    Criteria criteria =new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"),"sdp.header.cmdb",0);
                    criteria = criteria.and(new Criteria(Column.getColumn("Report_Modules", "HELPDESKID"),helpdeskId, 0));
                    DataObject currentDataObj = DataAccessUtil.getInstance().get("Report_Modules",criteria);
                    // MODULE_ID of this helpdesk's 'sdp.header.cmdb' row, the new parent that the
                    // old CMDB children and reports are moved under.
                    Long newBaseElementReportModuleId = (Long) currentDataObj.getFirstValue("Report_Modules","MODULE_ID");
                    replaceParentIdWithNewParentIdInReportModules(1054L, newBaseElementReportModuleId);
                    updateModuleIdInCustomReportModuleDetails(1054L, newBaseElementReportModuleId);
                    replaceParentIdWithNewParentIdInReportModules(1001L, newBaseElementReportModuleId);
                    // Unlike 1054, reports on 1001 move to the fixed module 10 rather than to the
                    // new CMDB module, while 1001's child modules still go under the new module.
                    updateModuleIdInCustomReportModuleDetails(1001L, 10L);
                    HashMap<String, Long> entityNameToOldReportModuleId = new HashMap<>(2);
                    entityNameToOldReportModuleId.put("cmdb_people", 1012L);
                    entityNameToOldReportModuleId.put("cmdb_departmentci", 1006L);
                    ArrayList<String> entityNames = new ArrayList<>(Arrays.asList("cmdb_people","cmdb_departmentci"));
                    criteria =new Criteria(Column.getColumn("Report_Modules", "PARENT_ID"),newBaseElementReportModuleId,0);
                    criteria = criteria.and(new Criteria(Column.getColumn("Report_Modules", "ENTITY_NAME"),entityNames.toArray(new String[] {}),8));
                    currentDataObj = DataAccessUtil.getInstance().get("Report_Modules",criteria);
                    // Each module found takes over the children and reports of its old
                    // counterpart, matched by entity name. Checked exceptions are wrapped because
                    // forEach cannot throw them, and they end the whole task.
                    currentDataObj.getRowsAsStream("Report_Modules").forEach(row -> {
                        String entityName = row.getString("ENTITY_NAME");
                        Long existingReportModuleId = entityNameToOldReportModuleId.get(entityName);
                        Long newReportModuleId = row.getLong("MODULE_ID");
                        try {
                            replaceParentIdWithNewParentIdInReportModules(existingReportModuleId, newReportModuleId);
                            updateModuleIdInCustomReportModuleDetails(existingReportModuleId, newReportModuleId);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
                }
            }
            // Reached only when the loop finished. If any helpdesk threw, the exception leaves
            // through finally, so the delete below never runs.
            isCMDBReportMigrationCompleted = true;
        } finally {
          MDHThreadLocal.setHelpdeskId(oldHelpdeskId);       
        }
        if(isCMDBReportMigrationCompleted) {
          deleteUnnecessaryCMDBReportDetails();
        }
        logger.log(Level.INFO," ======== executeReportModulePendingTask for CMDB Module COMPLETED============ ");
    }

    /**
     * Re-parents every Report_Modules row whose PARENT_ID is existingModuleId; rows of all
     * helpdesks that match are moved.
     */
    private void replaceParentIdWithNewParentIdInReportModules(Long existingModuleId, Long toUpdateModuleId) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("Report_Modules");
        updateQuery.setUpdateColumn("PARENT_ID", toUpdateModuleId);
        updateQuery.setCriteria(new Criteria(Column.getColumn("Report_Modules", "PARENT_ID"), existingModuleId, 0));
        ResourcesUtil.getInstance().update(updateQuery);
    }

    /**
     * Moves every CustomReport_Details row on existingModuleId to toUpdateModuleId, whatever its
     * report type.
     */
    private void updateModuleIdInCustomReportModuleDetails(Long existingModuleId, Long toUpdateModuleId) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("CustomReport_Details");
        updateQuery.setUpdateColumn("MODULE_ID", toUpdateModuleId);
        updateQuery.setCriteria(new Criteria(Column.getColumn("CustomReport_Details", "MODULE_ID"), existingModuleId, 0));
        DataAccessUtil.getInstance().update(updateQuery);
    }

    /**
     * Deletes the five old CMDB module rows by id, once their reports and children have been moved
     * elsewhere.
     */
    private void deleteUnnecessaryCMDBReportDetails() throws Exception {
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"),new Long[]{1012L, 1006L, 1054L, 1000L, 1001L} ,8));
    }

    /**
     * Registers UDF reference fields of the API entity behind reportModuleId, so report columns
     * can be matched to them. EntityDefinition is joined to its Report_Modules row by API name and
     * to its fields, and under the alias 'refentity' to the entity each field references. Rows are
     * filtered on REFERENCE_ENTITY_ID against null, TABLENAME against InstanceRelationship, and
     * HELPDESKID null or current. Each field referencing one of seven named entities is passed on
     * as 'udf_fields.<API_NAME>' with the old table and name column.
     */
    public void handleDynamicReferEntity(Long reportModuleId, HashMap<Long, String> reportMapping, HashMap<Long, String> entityMapping) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("EntityDefinition", "EntityDefinition"));
        sq.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
        sq.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_ID"));
        sq.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
        sq.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
        sq.addSelectColumn(Column.getColumn("ColumnAliases", "REFERENCE_ENTITY_ID"));
        sq.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
        sq.addSelectColumn(Column.getColumn("refentity", "API_NAME"));
        sq.addSelectColumn(Column.getColumn("refentity", "ENTITY_ID"));

        sq.addJoin(new Join("EntityDefinition","Report_Modules",new String[]{"API_NAME"},new String[]{"ENTITY_NAME"}, "EntityDefinition","Report_Modules",1));
        sq.addJoin(new Join("EntityDefinition","EntityFieldMapping",new String[]{"ENTITY_ID"},new String[]{"ENTITY_ID"}, "EntityDefinition","EntityFieldMapping",1));
        sq.addJoin(new Join("EntityFieldMapping","ColumnAliases",new String[]{"FIELD_ID"},new String[]{"COLUMNALIASESID"}, "EntityFieldMapping","ColumnAliases",1));
        sq.addJoin(new Join("ColumnAliases","EntityDefinition",new String[]{"REFERENCE_ENTITY_ID"},new String[]{"ENTITY_ID"}, "ColumnAliases","refentity",1));

        Criteria criteria = new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), reportModuleId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "REFERENCE_ENTITY_ID"), null, 1));
        criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "InstanceRelationship", 1));
        Criteria helpdeskCriteria = new Criteria(Column.getColumn("ColumnAliases", "HELPDESKID"), null, 0);
        helpdeskCriteria = helpdeskCriteria.or(new Criteria(Column.getColumn("ColumnAliases", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0));
        criteria = criteria.and(helpdeskCriteria);
        sq.setCriteria(criteria);
        try {
            DataObject dataObject = DataAccessUtil.getInstance().get(sq);
            if(!dataObject.isEmpty()){
                Iterator itr = dataObject.getRows("ColumnAliases");
                // The owning entity id is the first EntityDefinition value. The alias-change
                // lookup in the callee uses it.
                Long entityId = (Long)dataObject.getFirstValue("EntityDefinition","ENTITY_ID");
                while (itr.hasNext()) {
                    Row row = (Row)itr.next();
                    long refEntityId = row.getLong("REFERENCE_ENTITY_ID");
                    String apiName = row.getString("API_NAME");
                    String displayName = row.getString("ALIASNAME");

                    // The referenced entity's API name is found among the joined 'refentity' rows
                    // by id. Entities outside the seven handled names are ignored.
                    Row refEntityRow = dataObject.getRow("refentity",new Criteria(Column.getColumn("refentity","ENTITY_ID"),refEntityId,0));
                    if (refEntityRow != null) {
                        String refEntityName =  refEntityRow.getString("API_NAME");
                        if("technician".equals(refEntityName)) {
                            // reportModuleId.toString() fills the subModuleName parameter. The
                            // callee filters on it as a sub module name and, for its six
                            // fixed-label fields, parses it back into the module id.
                            handleReferEntityColumnDetails(reportMapping, entityMapping, "udf_fields." + apiName, "AaaUser", "FIRST_NAME", reportModuleId.toString(), displayName, entityId);
                        }else if("site".equals(refEntityName)) {
                            handleReferEntityColumnDetails(reportMapping, entityMapping, "udf_fields." + apiName, "SDOrganization", "NAME", reportModuleId.toString(), displayName, entityId);
                        } else if("impact".equals(refEntityName)) {
                            handleReferEntityColumnDetails(reportMapping, entityMapping, "udf_fields." + apiName, "ImpactDefinition", "NAME", reportModuleId.toString(), displayName, entityId);
                        } else if("department".equals(refEntityName)) {
                            handleReferEntityColumnDetails(reportMapping, entityMapping, "udf_fields." + apiName, "DepartmentDefinition", "DEPTNAME", reportModuleId.toString(), displayName, entityId);
                        } else if("region".equals(refEntityName)) {
                            handleReferEntityColumnDetails(reportMapping, entityMapping, "udf_fields." + apiName, "RegionDefinition", "REGIONNAME", reportModuleId.toString(), displayName, entityId);
                        } else if("software".equals(refEntityName)) {
                            handleReferEntityColumnDetails(reportMapping, entityMapping, "udf_fields." + apiName, "SoftwareList", "SOFTWARENAME", reportModuleId.toString(), displayName, entityId);
                        } else if("asset_computer".equals(refEntityName)) {
                            handleReferEntityColumnDetails(reportMapping, entityMapping, "udf_fields." + apiName, "SystemInfo", "WORKSTATIONNAME", reportModuleId.toString(), displayName, entityId);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "API Reports Migration :: Exception on handling Refer Entity Column Details for : " + reportModuleId, e);
            // Unlike the callee, a failure here is rethrown unchecked and stops whatever loop
            // called this method.
            throw new RuntimeException(e);
        }
    }

    /**
     * Selects report columns of the given CMDB modules by ANDing a module filter onto the caller's
     * criteria. Returns null on any failure, which the caller treats as no rows.
     */
    private DataObject getReportColumnsDOForCMDB(Set<Long> cmdbModuleIds, Criteria criteria) {
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
            sq.addJoin(new Join("ReportColumnDetails","ReportSubModules",new String[]{"SUBMODULE_ID"},new String[]{"SUBMODULE_ID"},1));
            sq.addSelectColumn(Column.getColumn("ReportColumnDetails","COLUMN_ID"));
            sq.addSelectColumn(Column.getColumn("ReportColumnDetails","COLUMN_NAME"));
            sq.addSelectColumn(Column.getColumn("ReportColumnDetails","DISPLAY_NAME"));
            sq.addSelectColumn(Column.getColumn("ReportSubModules","SUBMODULE_ID"));
            sq.addSelectColumn(Column.getColumn("ReportSubModules","TABLE_NAME"));
            sq.addSelectColumn(Column.getColumn("ReportSubModules","SUBMODULE_NAME"));
            sq.addSelectColumn(Column.getColumn("ReportSubModules","MODULE_ID"));

            criteria = criteria.and(new Criteria(Column.getColumn("ReportSubModules","MODULE_ID"), cmdbModuleIds.toArray(), 8));
            sq.setCriteria(criteria);
            return DataAccessUtil.getInstance().get(sq);
        } catch (Exception e) {
            logger.log(Level.INFO, "API Reports Migration :: Exception on getting Report Columns DO  : ", e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps each report column that matches one reference field to the field's API name in
     * entityMapping, and to a key 'TABLE.COLUMN_<columnId>' in reportMapping, e.g.
     * 'AaaUser.FIRST_NAME_5012'. Columns are matched by COLUMN_NAME, sub module TABLE_NAME and
     * SUBMODULE_NAME, and by DISPLAY_NAME when a display name is given. Errors are logged, and the
     * maps keep whatever was added before the failure.
     */
    public void handleReferEntityColumnDetails(HashMap<Long, String> reportMapping, HashMap<Long, String> entityMapping, String apiName, String tableName, String columnInfo, String subModuleName, String displayName, Long entityId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_NAME"), columnInfo, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ReportSubModules","TABLE_NAME"), tableName, 0));

            Boolean staticFields = false;
            Long reportModuleId = null;
            if(displayName != null) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AliasChanges"));
                selectQuery.addSelectColumn(Column.getColumn("AliasChanges", "ALIASCHANGEID"));
                selectQuery.addSelectColumn(Column.getColumn("AliasChanges", "OLDERALIASNAME"));
                // Look up the original label if the alias was renamed
                Criteria aliasChangeCri = new Criteria(Column.getColumn("AliasChanges","NEWALIASNAME"), displayName, 0);
                aliasChangeCri = aliasChangeCri.and(new Criteria(Column.getColumn("AliasChanges", "ENTITYID"), entityId, 0));
                selectQuery.setCriteria(aliasChangeCri);

                // If the alias was renamed for this entity, the older alias text replaces
                // displayName, so the comparisons below see the older label.
                DataObject aliasChangeDO = DataAccessUtil.getInstance().get(selectQuery);
                if(aliasChangeDO != null && !aliasChangeDO.isEmpty()){
                    displayName = aliasChangeDO.getFirstValue("AliasChanges", "OLDERALIASNAME").toString();
                }

                // Known labels are compared with their localized text and swapped for the key used
                // in the DISPLAY_NAME filter, some with a fixed sub module name as well. The last
                // six branches (owned by, managed by, assigned to, source department, workstation,
                // software) also set staticFields. They parse subModuleName as the report module
                // id, narrowing the search to that module instead of the whole CMDB tree.
                if(displayName.equals(SDPAPIUtil.getI18NString("ae.cmdb.base.businessImpact"))){
                    displayName = "ae.cmdb.base.businessImpact";
                    subModuleName = "Impact details";
                }else if(displayName.equals(SDPAPIUtil.getI18NString("sdp.inventory.newDomain.domainName"))){
                    displayName = "sdp.inventory.newDomain.domainName";
                }else if(displayName.equals(SDPAPIUtil.getI18NString("sdp.inventory.workstations.listview.domain"))){
                    displayName = "sdp.inventory.workstations.listview.domain";
                }else if(displayName.equals(SDPAPIUtil.getI18NString("ae.cmdb.datacentr.ownedBy"))){
                    staticFields = true;
                    reportModuleId = Long.parseLong(subModuleName);
                    displayName = "ae.cmdb.datacentr.ownedBy";
                    subModuleName = "Ownedby details";
                }else if(displayName.equals(SDPAPIUtil.getI18NString("ae.cmdb.itServ.manageBy"))){
                    staticFields = true;
                    reportModuleId = Long.parseLong(subModuleName);
                    displayName = "ae.cmdb.itServ.manageBy";
                    subModuleName = "Manager details";
                }else if(displayName.equals(SDPAPIUtil.getI18NString("ae.cmdb.rack.assignTo"))){
                    staticFields = true;
                    reportModuleId = Long.parseLong(subModuleName);
                    displayName = "ae.cmdb.rack.assignTo";
                    subModuleName = "User details";
                }else if(displayName.equals(SDPAPIUtil.getI18NString("ae.cmdb.source.dept"))){
                    staticFields = true;
                    reportModuleId = Long.parseLong(subModuleName);
                    displayName = "ae.cmdb.source.dept";
                    subModuleName = "Department details";
                }else if(displayName.equals(SDPAPIUtil.getI18NString("ae.cmdb.source.ws"))){
                    staticFields = true;
                    reportModuleId = Long.parseLong(subModuleName);
                    displayName = "ae.cmdb.source.ws";
                    subModuleName = "WS details";
                }else if(displayName.equals(SDPAPIUtil.getI18NString("ae.cmdb.source.sw"))){
                    staticFields = true;
                    reportModuleId = Long.parseLong(subModuleName);
                    displayName = "ae.cmdb.source.sw";
                    subModuleName = "Software details";
                }
                // A label with no matching branch is filtered on exactly as given.
                criteria = criteria.and(new Criteria(Column.getColumn("ReportColumnDetails","DISPLAY_NAME"), displayName, 0));
            }
            criteria = criteria.and(new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_NAME"), subModuleName, 0));
            // staticFields narrows the module set to the one parsed id. Otherwise every module of
            // the current helpdesk's CMDB tree is searched.
            Set<Long> cmdbModuleIds = staticFields ? new HashSet<>(Arrays.asList(reportModuleId)) : apiReportMigratorUtil.getCMDBModuleIds().keySet();

            DataObject reportDo = getReportColumnsDOForCMDB(cmdbModuleIds, criteria);

            if (reportDo != null && !reportDo.isEmpty()) {
                Iterator itr = reportDo.getRows("ReportColumnDetails");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    long columnId = row.getLong("COLUMN_ID");
                    // The column id suffix keeps keys distinct when several matched columns share
                    // the same table and column, e.g. one per CMDB sub module.
                    String mappingKey = tableName + "." + columnInfo + "_" + columnId;
                    entityMapping.put(columnId, apiName);
                    reportMapping.put(columnId, mappingKey);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "API Reports Migration :: Exception on handling Refer Entity Column Details for : " + apiName, e);
        }
    }

    /**
     * Selects column ids for one table, column and sub module name within the fixed old modules 10
     * and 20 to 24. Returns null on failure.
     */
    public DataObject getReportColumnsDO(String tableName, String columnName, String subModuleName) {
        try {
            ArrayList<Long> moduleIds = new ArrayList<>(Arrays.asList(10L, 20L, 21L, 22L, 23L, 24L));

            SelectQuery sq = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
            sq.addJoin(new Join("ReportColumnDetails","ReportSubModules",new String[]{"SUBMODULE_ID"},new String[]{"SUBMODULE_ID"},1));
            sq.addSelectColumn(Column.getColumn("ReportColumnDetails","COLUMN_ID"));
            sq.addSelectColumn(Column.getColumn("ReportSubModules","SUBMODULE_ID"));

            Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_NAME"), columnName, 0);
            cri = cri.and(new Criteria(Column.getColumn("ReportSubModules","TABLE_NAME"), tableName, 0));
            cri = cri.and(new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_NAME"), subModuleName, 0));
            cri = cri.and(new Criteria(Column.getColumn("ReportSubModules","MODULE_ID"), moduleIds.toArray(), 8));
            sq.setCriteria(cri);

            return DataAccessUtil.getInstance().get(sq);
        } catch (Exception e) {
            logger.log(Level.INFO, "API Reports Migration :: Exception on getting Report Columns DO for : " + tableName + " - " + columnName + " - " + subModuleName, e);
        }
        return null;
    }

    /**
     * Maps every column in reportDO to the same apiName and the same 'TABLE.COLUMN' key, with no
     * id suffix, unlike the overload above. A null reportDO ends in the catch and leaves both maps
     * unchanged.
     */
    public void handleReferEntityColumnDetails(DataObject reportDO, HashMap<Long, String> reportMapping, HashMap<Long, String> entityMapping, String apiName, String tableName, String columnInfo) {
        try {
            Iterator itr = reportDO.getRows("ReportColumnDetails");
            String mappingKey = tableName + "." + columnInfo;
            while (itr.hasNext()) {
                Row row = (Row) itr.next();

                entityMapping.put(row.getLong("COLUMN_ID"), apiName);
                reportMapping.put(row.getLong("COLUMN_ID"), mappingKey);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "API Reports Migration :: Exception on handling Refer Entity Column Details for : " + apiName, e);
        }
    }


	/**
	 * Maps old report column ids to 'udf_fields.<API_NAME>' for asset-category UDFs that reference
	 * another entity. For each UDF, the first APIMAPPING row supplies the old table and column,
	 * and getReportColumnId turns that into a column id. The map is cached under
	 * ASSET_DYNAMIC_REFER_ENTITIES, tied to APIMAPPING. On failure, the part built so far is
	 * returned without being cached. getModuleIdForReport calls this once per column, so every
	 * call after the first is served from the cache.
	 */
	public HashMap<Long, String> getAssetDynamicReferEntities(){
		HashMap<Long,String> reportAPIMapping = (HashMap) CacheUtil.getFromCache("ASSET_DYNAMIC_REFER_ENTITIES");
		if(reportAPIMapping != null){
			return reportAPIMapping;
		}
		reportAPIMapping = new HashMap<>();
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ColumnAliases"));
			sq.addJoin(new Join("ColumnAliases","EntityCategories",new String[]{"CATEGORY_ID"},new String[]{"CATEGORY_ID"},2));
			sq.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNALIASESID"));
			sq.addSelectColumn(Column.getColumn("ColumnAliases","API_NAME"));
			sq.addSelectColumn(Column.getColumn("EntityCategories","CATEGORY_ID"));
			sq.addSelectColumn(Column.getColumn("EntityCategories","NAME"));
			Criteria cri = new Criteria(Column.getColumn("EntityCategories", "NAME"), "asset", QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("ColumnAliases", "REFERENCE_ENTITY_ID"), null,QueryConstants.NOT_EQUAL));
			cri = cri.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true,QueryConstants.EQUAL));
			sq.setCriteria(cri);
			DataObject dObj = DataAccessUtil.getInstance().get(sq);
			Iterator itr = dObj.getRows("ColumnAliases");
			while(itr.hasNext()){
				Row row = (Row)itr.next();
				String apiName = row.getString("API_NAME");
				Long columnAliasesId = row.getLong("COLUMNALIASESID");
				// One query per UDF alias; a UDF with no APIMAPPING row, or whose old column
				// cannot be resolved, adds nothing.
				DataObject apiMappingDO = getAPIMappingDO(columnAliasesId);
				if(apiMappingDO != null && apiMappingDO.containsTable("APIMAPPING")){
					Row apiMappingRow = apiMappingDO.getFirstRow("APIMAPPING");
					String tableName = apiMappingRow.getString("OLDTABLENAME");
					String columnName = apiMappingRow.getString("OLDCOLUMNNAME");
					Long reportColumnId = getReportColumnId(tableName, columnName);
					if(reportColumnId != null){
						reportAPIMapping.put(reportColumnId,"udf_fields."+apiName);
					}
				}
			}
			CacheUtil.addToCache("ASSET_DYNAMIC_REFER_ENTITIES", reportAPIMapping, Arrays.asList("APIMAPPING"));
		}catch (Exception e) {
			logger.log(Level.INFO, "API Reports Migration :: Exception on getting Asset Dynamic Refer Entities ",e);
		}
		return reportAPIMapping;
	}

	/**
	 * Returns all APIMAPPING rows for one COLUMNALIASESID, or null when the query fails.
	 */
	public DataObject getAPIMappingDO(Long columnAliasesId) {
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("APIMAPPING"));
			sq.addSelectColumn(Column.getColumn("APIMAPPING", "APIMAPPINGID"));
			sq.addSelectColumn(Column.getColumn("APIMAPPING", "COLUMNALIASESID"));
			sq.addSelectColumn(Column.getColumn("APIMAPPING", "OLDTABLENAME"));
			sq.addSelectColumn(Column.getColumn("APIMAPPING", "OLDCOLUMNNAME"));
			Criteria cri = new Criteria(Column.getColumn("APIMAPPING", "COLUMNALIASESID"), columnAliasesId,QueryConstants.EQUAL);
			sq.setCriteria(cri);
			return DataAccessUtil.getInstance().get(sq);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "API Reports Migration :: Exception on getting API Mapping DO for : "+columnAliasesId,e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Finds the column id for an old table and column. Then, while the row's MAP2SUBMODULE is not
	 * -1, it jumps to the first column row returned for the mapped sub module. Example: a row in
	 * sub module 40 with MAP2SUBMODULE 55 leads to the first row of 55. If that row has
	 * MAP2SUBMODULE -1, its COLUMN_ID is returned. No starting match, a mapped sub module with no
	 * rows, or a failure gives null.
	 */
	public Long getReportColumnId(String tableName, String columnName) {
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
			sq.addJoin(new Join("ReportColumnDetails", "ReportSubModules", new String[]{"SUBMODULE_ID"}, new String[]{"SUBMODULE_ID"}, 1));
			sq.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
			sq.addSelectColumn(Column.getColumn("ReportColumnDetails", "MAP2SUBMODULE"));
			sq.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID"));
			Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), columnName, QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, QueryConstants.EQUAL));
			sq.setCriteria(cri);
			DataObject dObj = DataAccessUtil.getInstance().get(sq);
			if(dObj.containsTable("ReportColumnDetails")){
				Row reportColumnRow = dObj.getFirstRow("ReportColumnDetails");
				Long reportColumnId = reportColumnRow.getLong("COLUMN_ID");
				Long map2SubModule = reportColumnRow.getLong("MAP2SUBMODULE");
				while (map2SubModule != -1) {
					// Follow MAP2SUBMODULE until a row with no mapped sub module is reached
					Criteria criteria = new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), map2SubModule, QueryConstants.EQUAL);
					dObj = DataAccessUtil.getInstance().get("ReportColumnDetails", criteria);
					if (!dObj.containsTable("ReportColumnDetails")) {
						return null;
					}
					reportColumnRow = dObj.getFirstRow("ReportColumnDetails");
					reportColumnId = reportColumnRow.getLong("COLUMN_ID");
					map2SubModule = reportColumnRow.getLong("MAP2SUBMODULE");

				}
				return reportColumnId;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "API Reports Migration :: Exception on getting Report Columns DO for : "+tableName+" - "+columnName,e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Maps helpdesk id to 'udf_fields.<API_NAME>' of the 'Asset Product' alias in the cmdb
	 * category, one entry per helpdesk that has it. A later row for the same helpdesk replaces an
	 * earlier one.
	 */
	public HashMap<Long, String> getAssetProductApiName() throws DataAccessException {
		HashMap<Long, String> toReturn = new HashMap<>();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
		sql.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
		sql.addSelectColumn(Column.getColumn("ColumnAliases", "HELPDESKID"));
		Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), "Asset Product", QueryConstants.EQUAL, true);
		criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), CustomModuleUtil.getCategoryId("cmdb"), QueryConstants.EQUAL));
		sql.setCriteria(criteria);
		DataObject dataObject = DataAccess.get(sql);
		if (!dataObject.isEmpty()) {
			Iterator itr = dataObject.getRows("ColumnAliases");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				Long helpdeskId = row.getLong("HELPDESKID");
				String apiName = row.getString("API_NAME");
				toReturn.put(helpdeskId, "udf_fields."+apiName);
			}
		}
		return toReturn;
	}

	/**
	 * Case-insensitive scan of all table definitions known to MetaDataUtil, stopping at the first
	 * name match.
	 */
	private boolean isTablePresent(String tableName) throws Exception {
		boolean isTablePresent = false;
		for(Object definition : MetaDataUtil.getTableDefinitions()) {
			if(definition instanceof TableDefinition){
				TableDefinition tableDefinition = (TableDefinition) definition;
				if(tableDefinition.getTableName().equalsIgnoreCase(tableName)){
					isTablePresent = true;
					break;
				}
			}
		}
		return isTablePresent;
	}

	/**
	 * True when a failed report exists or ResourceLocation is still defined, the two conditions
	 * postMigrationOperations acts on in its last steps. Any exception, such as a failed-report
	 * query failing, gives false.
	 */
	public boolean isPostMigrationRequired() {
		try {
			return !getFailedReports().isEmpty() || isTablePresent("ResourceLocation") || !apiReportMigratorUtil.getFailedReports().isEmpty();
		}catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Calls the entity's metainfo API for reports and maps each field to the name reports store.
	 * UDF holders expand to 'holder.udf' as both key and value. Lookup fields map to
	 * 'field.<lookup_field>', or to 'field.description' when lookup_entity ends in
	 * '_descriptive_field'. Other fields map to themselves. Example: lookup 'site' with
	 * lookup_field 'name' gives 'site' to 'site.name'.
	 */
	HashMap<String, String> getMetaInfo(String entityName) throws Exception {
		HashMap transientObj = null;
		if ("user".equals(entityName)) {
			transientObj = new HashMap();
			transientObj.put("isReportMigration", true);
		}
		// For 'user', a transient flag isReportMigration is passed with the call; every other
		// entity gets a null transient map.
		APIRequest apiRequest = SDPAPIUtil.invokeAPICall(entityName, null, EntityOperation.GET, new JSONObject().put("for", "reports"), null, "metainfo", true, null, false, transientObj);
		JSONObject fieldListFromMetaInfo = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("metainfo").getJSONObject("fields");
		HashMap<String, String> metaInfoFieldsDetails = new HashMap<>();
		Iterator keys = fieldListFromMetaInfo.keys();
		while (keys.hasNext()) {
			String fieldName = (String) keys.next();
			JSONObject metaInfoFieldObj = fieldListFromMetaInfo.getJSONObject(fieldName);
			// optString returns an empty string when type is missing, and that is turned into null
			// here so the field falls to the plain-field branch.
			String fieldType = "".equals(metaInfoFieldObj.optString("type")) ? null : metaInfoFieldObj.getString("type");
			if ("udf".equalsIgnoreCase(fieldType)) {
				JSONObject udfFields = metaInfoFieldObj.optJSONObject("fields");
				if (udfFields != null) {
					Iterator udfKeyList = udfFields.keys();
					while (udfKeyList.hasNext()) {
						String udfFieldName = (String) udfKeyList.next();
						String name = fieldName + "." + udfFieldName;
						metaInfoFieldsDetails.put(name, name);
					}
				}
			} else {
				String name = fieldName;
				if ("lookup".equalsIgnoreCase(fieldType)) {
					Object lookUpEntity = null;
					String lookUpField = null;
					lookUpEntity = metaInfoFieldObj.get("lookup_entity");
					if (lookUpEntity.toString().endsWith("_descriptive_field")) {
						lookUpField = "description";
					} else {
						lookUpField = metaInfoFieldObj.optString("lookup_field");
					}
					if (lookUpField != null) {
						fieldName = fieldName + "." + lookUpField;
					}
				}
				metaInfoFieldsDetails.put(name, fieldName);
			}
		}
		return metaInfoFieldsDetails;
	}

	/**
	 * Finds display rows of reports now on API modules (IS_API true, ENTITY_NAME set) whose
	 * COLUMN_NAME is null. Each row becomes one map through convertDataObjectToListHelper.
	 * Report_Modules is joined under the alias New_Report_Modules, the table name that helper
	 * looks for.
	 */
	private List<Map<String, Object>> getFailedDisplayColumnReports() throws Exception {
		List<Map<String, Object>> allFailedReports = new ArrayList<>();
		SelectQueryImpl displayColsQuery = new SelectQueryImpl(Table.getTable("CustomReport_DisplayCols"));
		displayColsQuery.addSelectColumn(Column.getColumn("CustomReport_DisplayCols", "*"));
		displayColsQuery.addSelectColumn(Column.getColumn("CustomReport_Details", "*"));
		displayColsQuery.addSelectColumn(Column.getColumn("New_Report_Modules", "*"));

		Join crdJoin = new Join("CustomReport_DisplayCols", "CustomReport_Details",
				new String[] { "REPORTID" }, new String[] { "REPORTID" }, 1);
		displayColsQuery.addJoin(crdJoin);

		Join rmJoin = new Join("CustomReport_Details", "Report_Modules",
				new String[] { "MODULE_ID" }, new String[] { "MODULE_ID" },
				"CustomReport_Details", "New_Report_Modules", 1);
		displayColsQuery.addJoin(rmJoin);

		Criteria isApiCriteria = new Criteria(Column.getColumn("New_Report_Modules", "IS_API"), true, QueryConstants.EQUAL);
		Criteria entityNameNotNullCriteria = new Criteria(Column.getColumn("New_Report_Modules", "ENTITY_NAME"), null, QueryConstants.NOT_EQUAL);
		Criteria columnNameNullCriteria = new Criteria(Column.getColumn("CustomReport_DisplayCols", "COLUMN_NAME"), null, QueryConstants.EQUAL);

		Criteria finalCriteria = isApiCriteria.and(entityNameNotNullCriteria).and(columnNameNullCriteria);
		displayColsQuery.setCriteria(finalCriteria);

		DataObject displayColsResultDO = ResourcesUtil.getInstance().get(displayColsQuery);
		allFailedReports.addAll(convertDataObjectToListHelper(displayColsResultDO, "CustomReport_DisplayCols"));
		return allFailedReports;
	}

	/**
	 * The same search for simple matrix reports: a report matches when any of its left, top or
	 * summary name columns is null.
	 */
	private List<Map<String, Object>> getFailedMatrixReportColumnReports() throws Exception {
		List<Map<String, Object>> allFailedReports = new ArrayList<>();
		SelectQueryImpl matrixQuery = new SelectQueryImpl(Table.getTable("MatrixReportDetails"));
		matrixQuery.addSelectColumn(Column.getColumn("MatrixReportDetails", "*"));
		matrixQuery.addSelectColumn(Column.getColumn("CustomReport_Details", "*"));
		matrixQuery.addSelectColumn(Column.getColumn("New_Report_Modules", "*"));

		Join crdJoin = new Join("MatrixReportDetails", "CustomReport_Details", new String[] { "REPORTID" },
				new String[] { "REPORTID" }, 1);
		matrixQuery.addJoin(crdJoin);

		Join rmJoin = new Join("CustomReport_Details", "Report_Modules", new String[] { "MODULE_ID" },
				new String[] { "MODULE_ID" }, "CustomReport_Details", "New_Report_Modules", 1);
		matrixQuery.addJoin(rmJoin);

		Criteria isApiCriteria = new Criteria(Column.getColumn("New_Report_Modules", "IS_API"), true, QueryConstants.EQUAL);
		Criteria entityNameNotNullCriteria = new Criteria(Column.getColumn("New_Report_Modules", "ENTITY_NAME"), null, QueryConstants.NOT_EQUAL);
		Criteria columnNameNullCriteria = (new Criteria(Column.getColumn("MatrixReportDetails", "GROUP_LEFT_COLUMNNAME"), null, QueryConstants.EQUAL))
				.or(new Criteria(Column.getColumn("MatrixReportDetails", "GROUP_TOP_COLUMNNAME"), null, QueryConstants.EQUAL))
				.or(new Criteria(Column.getColumn("MatrixReportDetails", "SUMMARY_COLUMNNAME"), null, QueryConstants.EQUAL));

		Criteria finalCriteria = isApiCriteria.and(entityNameNotNullCriteria).and(columnNameNullCriteria);

		matrixQuery.setCriteria(finalCriteria);

		DataObject matrixResultDO = ResourcesUtil.getInstance().get(matrixQuery);
		allFailedReports.addAll(convertDataObjectToListHelper(matrixResultDO, "MatrixReportDetails"));
		return allFailedReports;
	}

	/**
	 * The same search for filters: COLUMN_NAME equal to null while COLUMN_ID is not null, so only
	 * rows that still carry an id are listed.
	 */
	private List<Map<String, Object>> getFailedFilterReports() throws Exception {
		List<Map<String, Object>> failedReports = new ArrayList<>();
		SelectQueryImpl filterQuery = new SelectQueryImpl(Table.getTable("CustomReportFilterColumns"));
		filterQuery.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "*"));
		filterQuery.addSelectColumn(Column.getColumn("CustomReport_Details", "*"));
		filterQuery.addSelectColumn(Column.getColumn("New_Report_Modules", "*"));

		Join crdJoin = new Join("CustomReportFilterColumns", "CustomReport_Details",
				new String[] { "REPORTID" }, new String[] { "REPORTID" }, 1);
		filterQuery.addJoin(crdJoin);

		Join rmJoin = new Join("CustomReport_Details", "Report_Modules", new String[] { "MODULE_ID" },
				new String[] { "MODULE_ID" }, "CustomReport_Details", "New_Report_Modules", 1);
		filterQuery.addJoin(rmJoin);

		Criteria isApiCriteria = new Criteria(Column.getColumn("New_Report_Modules", "IS_API"), true, QueryConstants.EQUAL);
		Criteria entityNameNotNullCriteria = new Criteria(Column.getColumn("New_Report_Modules", "ENTITY_NAME"), null, QueryConstants.NOT_EQUAL);
		Criteria columnNameNotNullCriteria = new Criteria(Column.getColumn("CustomReportFilterColumns", "COLUMN_NAME"), null, QueryConstants.EQUAL);
		Criteria columnIdNullCriteria = new Criteria(Column.getColumn("CustomReportFilterColumns", "COLUMN_ID"), null, QueryConstants.NOT_EQUAL);

		Criteria finalCriteria = isApiCriteria.and(entityNameNotNullCriteria).and(columnNameNotNullCriteria).and(columnIdNullCriteria);
		filterQuery.setCriteria(finalCriteria);

		DataObject filterResultDO = ResourcesUtil.getInstance().get(filterQuery);
		failedReports.addAll(convertDataObjectToListHelper(filterResultDO, "CustomReportFilterColumns"));
		return failedReports;
	}

	/**
	 * The same search as getFailedFilterReports, run on CustomReport_DateFilter rows.
	 */
	private List<Map<String, Object>> getFailedDateFilterReports() throws Exception {
		List<Map<String, Object>> failedReports = new ArrayList<>();
		SelectQueryImpl dateFilterQuery = new SelectQueryImpl(Table.getTable("CustomReport_DateFilter"));
		dateFilterQuery.addSelectColumn(Column.getColumn("CustomReport_DateFilter", "*"));
		dateFilterQuery.addSelectColumn(Column.getColumn("CustomReport_Details", "*"));
		dateFilterQuery.addSelectColumn(Column.getColumn("New_Report_Modules", "*"));

		Join crdJoin = new Join("CustomReport_DateFilter", "CustomReport_Details",
				new String[] { "REPORTID" }, new String[] { "REPORTID" }, 1);
		dateFilterQuery.addJoin(crdJoin);

		Join rmJoin = new Join("CustomReport_Details", "Report_Modules", new String[] { "MODULE_ID" },
				new String[] { "MODULE_ID" }, "CustomReport_Details", "New_Report_Modules", 1);
		dateFilterQuery.addJoin(rmJoin);

		Criteria isApiCriteria = new Criteria(Column.getColumn("New_Report_Modules", "IS_API"), true, QueryConstants.EQUAL);
		Criteria entityNameNotNullCriteria = new Criteria(Column.getColumn("New_Report_Modules", "ENTITY_NAME"), null, QueryConstants.NOT_EQUAL);
		Criteria columnNameNotNullCriteria = new Criteria(Column.getColumn("CustomReport_DateFilter", "COLUMN_NAME"), null, QueryConstants.EQUAL);
		Criteria columnIdNullCriteria = new Criteria(Column.getColumn("CustomReport_DateFilter", "COLUMN_ID"), null, QueryConstants.NOT_EQUAL);

		Criteria finalCriteria = isApiCriteria.and(entityNameNotNullCriteria).and(columnNameNotNullCriteria).and(columnIdNullCriteria);
		dateFilterQuery.setCriteria(finalCriteria);

		DataObject dateFilterResultDO = ResourcesUtil.getInstance().get(dateFilterQuery);
		failedReports.addAll(convertDataObjectToListHelper(dateFilterResultDO, "CustomReport_DateFilter"));
		return failedReports;
	}

// Collects the API reports whose column references failed to migrate, and reverts the
// corrupted ones by re-linking their display, filter, grouping, sorting and matrix columns
// to the column IDs of the old module.

    private List<Map<String, Object>> getFailedSortingReports() throws Exception {
        // The same search as getFailedFilterReports, run on CustomReport_Sorting rows.
        List<Map<String, Object>> failedReports = new ArrayList<>();
        
        // Query sorting columns joined with report details and module details
        SelectQueryImpl sortingQuery = new SelectQueryImpl(Table.getTable("CustomReport_Sorting"));
        sortingQuery.addSelectColumn(Column.getColumn("CustomReport_Sorting", "*"));
        sortingQuery.addSelectColumn(Column.getColumn("CustomReport_Details", "*"));
        sortingQuery.addSelectColumn(Column.getColumn("New_Report_Modules", "*"));
        
        // Join sorting with custom report details
        Join crdJoin = new Join("CustomReport_Sorting", "CustomReport_Details", new String[]{"REPORTID"}, new String[]{"REPORTID"}, 1);
        sortingQuery.addJoin(crdJoin);
        
        // Join custom report details with new report modules
        Join rmJoin = new Join("CustomReport_Details", "Report_Modules", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, "CustomReport_Details", "New_Report_Modules", 1);
        sortingQuery.addJoin(rmJoin);
        
        // API report with an entity name, sorting column name is null but column ID is set
        Criteria isApiCriteria = new Criteria(Column.getColumn("New_Report_Modules", "IS_API"), Boolean.valueOf(true), 0);
        Criteria entityNameNotNullCriteria = new Criteria(Column.getColumn("New_Report_Modules", "ENTITY_NAME"), null, 1);
        Criteria columnNameNotNullCriteria = new Criteria(Column.getColumn("CustomReport_Sorting", "COLUMN_NAME"), null, 0);
        Criteria columnIdNullCriteria = new Criteria(Column.getColumn("CustomReport_Sorting", "COLUMN_ID"), null, 1);
        Criteria finalCriteria = isApiCriteria.and(entityNameNotNullCriteria).and(columnNameNotNullCriteria).and(columnIdNullCriteria);
        sortingQuery.setCriteria(finalCriteria);
        
        DataObject sortingResultDO = ResourcesUtil.getInstance().get(sortingQuery);
        failedReports.addAll(convertDataObjectToListHelper(sortingResultDO, "CustomReport_Sorting"));
        
        return failedReports;
    }

    /**
     * The same search as getFailedFilterReports, run on CustomReport_Grouping rows.
     */
    private List<Map<String, Object>> getFailedGroupingReports() throws Exception {
        List<Map<String, Object>> failedReports = new ArrayList<>();
        
        // Query grouping columns joined with report details and module details
        SelectQueryImpl groupingQuery = new SelectQueryImpl(Table.getTable("CustomReport_Grouping"));
        groupingQuery.addSelectColumn(Column.getColumn("CustomReport_Grouping", "*"));
        groupingQuery.addSelectColumn(Column.getColumn("CustomReport_Details", "*"));
        groupingQuery.addSelectColumn(Column.getColumn("New_Report_Modules", "*"));
        
        // Join grouping with custom report details
        Join crdJoin = new Join("CustomReport_Grouping", "CustomReport_Details", new String[]{"REPORTID"}, new String[]{"REPORTID"}, 1);
        groupingQuery.addJoin(crdJoin);
        
        // Join custom report details with new report modules
        Join rmJoin = new Join("CustomReport_Details", "Report_Modules", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, "CustomReport_Details", "New_Report_Modules", 1);
        groupingQuery.addJoin(rmJoin);
        
        // API report with an entity name, grouping column name is null but column ID is set
        Criteria isApiCriteria = new Criteria(Column.getColumn("New_Report_Modules", "IS_API"), Boolean.valueOf(true), 0);
        Criteria entityNameNotNullCriteria = new Criteria(Column.getColumn("New_Report_Modules", "ENTITY_NAME"), null, 1);
        Criteria columnNameNotNullCriteria = new Criteria(Column.getColumn("CustomReport_Grouping", "COLUMN_NAME"), null, 0);
        Criteria columnIdNullCriteria = new Criteria(Column.getColumn("CustomReport_Grouping", "COLUMN_ID"), null, 1);
        Criteria finalCriteria = isApiCriteria.and(entityNameNotNullCriteria).and(columnNameNotNullCriteria).and(columnIdNullCriteria);
        groupingQuery.setCriteria(finalCriteria);
        
        DataObject groupingResultDO = ResourcesUtil.getInstance().get(groupingQuery);
        failedReports.addAll(convertDataObjectToListHelper(groupingResultDO, "CustomReport_Grouping"));
        
        return failedReports;
    }

    /**
     * A report matches when, in any of the ten row and column group slots, the name is null while
     * the id is set. The summary slot is not part of this test, though processAdvMatrixColumns
     * relinks it too.
     */
    private List<Map<String, Object>> getFailedAdvMatrixReports() throws Exception {
        List<Map<String, Object>> failedReports = new ArrayList<>();
        
        // Query advanced matrix details joined with report details and module details
        SelectQueryImpl advMatrixQuery = new SelectQueryImpl(Table.getTable("AdvMatrixReportDetails"));
        advMatrixQuery.addSelectColumn(Column.getColumn("AdvMatrixReportDetails", "*"));
        advMatrixQuery.addSelectColumn(Column.getColumn("CustomReport_Details", "*"));
        advMatrixQuery.addSelectColumn(Column.getColumn("New_Report_Modules", "*"));
        
        // Join advanced matrix with custom report details
        Join crdJoin = new Join("AdvMatrixReportDetails", "CustomReport_Details", new String[]{"REPORTID"}, new String[]{"REPORTID"}, 1);
        advMatrixQuery.addJoin(crdJoin);
        
        // Join custom report details with new report modules
        Join rmJoin = new Join("CustomReport_Details", "Report_Modules", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, "CustomReport_Details", "New_Report_Modules", 1);
        advMatrixQuery.addJoin(rmJoin);
        
        // API report with an entity name
        Criteria isApiCriteria = new Criteria(Column.getColumn("New_Report_Modules", "IS_API"), Boolean.valueOf(true), 0);
        Criteria entityNameNotNullCriteria = new Criteria(Column.getColumn("New_Report_Modules", "ENTITY_NAME"), null, 1);
        
        // Check for corruption in all row and column groups: name is null but column ID is set
        String[] rowGroupColumns = {"ROW_GROUP1", "ROW_GROUP2", "ROW_GROUP3", "ROW_GROUP4", "ROW_GROUP5", "COLUMN_GROUP", "COLUMN_GROUP2", "COLUMN_GROUP3", "COLUMN_GROUP4", "COLUMN_GROUP5"};
        String[] rowGroupNames = {"ROW_GROUP1_NAME", "ROW_GROUP2_NAME", "ROW_GROUP3_NAME", "ROW_GROUP4_NAME", "ROW_GROUP5_NAME", "COLUMN_GROUP1_NAME", "COLUMN_GROUP2_NAME", "COLUMN_GROUP3_NAME", "COLUMN_GROUP4_NAME", "COLUMN_GROUP5_NAME"};
        
        Criteria colsCriteria = null;
        // The ten per-slot tests are ORed together. Example: ROW_GROUP2 set while ROW_GROUP2_NAME
        // is null is enough on its own.
        for (int i = 0;i < rowGroupColumns.length;i++) {
            Criteria rowNameNullCriteria = new Criteria(Column.getColumn("AdvMatrixReportDetails", rowGroupNames[i]), null, 0);
            Criteria rowIdNotNullCriteria = new Criteria(Column.getColumn("AdvMatrixReportDetails", rowGroupColumns[i]), null, 1);
            Criteria rowCriteria = rowNameNullCriteria.and(rowIdNotNullCriteria);
            
            if (colsCriteria == null) {
                colsCriteria = rowCriteria;
            } else {
                colsCriteria = colsCriteria.or(rowCriteria);
            }
        }
        
        Criteria finalCriteria = isApiCriteria.and(entityNameNotNullCriteria).and(colsCriteria);
        
        advMatrixQuery.setCriteria(finalCriteria);
        
        DataObject advMatrixResultDO = ResourcesUtil.getInstance().get(advMatrixQuery);
        failedReports.addAll(convertDataObjectToListHelper(advMatrixResultDO, "AdvMatrixReportDetails"));
        
        return failedReports;
    }

    /**
     * Runs all seven searches, display columns first. It then keeps one entry per report id, the
     * first found, among reports of types 1, 3 and 4. Because the first entry wins, a report
     * failing in several tables is reverted with the Old_Module_ID and entity name of its display
     * or matrix row. Entries with no type, or another type, are dropped.
     */
    List<Map<String, Object>> getFailedReports() throws Exception  {
        List<Map<String, Object>> allFailedReports = new ArrayList<>();
        allFailedReports.addAll(getFailedDisplayColumnReports());
        allFailedReports.addAll(getFailedMatrixReportColumnReports());
        allFailedReports.addAll(getFailedFilterReports());
        allFailedReports.addAll(getFailedDateFilterReports());
        allFailedReports.addAll(getFailedGroupingReports());
        allFailedReports.addAll(getFailedSortingReports());
        allFailedReports.addAll(getFailedAdvMatrixReports());
        
        // Filter reports to only include reporttype_id in [1, 3, 4]
        // Also ensure uniqueness based on report ID
        List<Map<String, Object>> filteredReports = new ArrayList<>();
        Set<Long> processedReportIds = new HashSet<>();
        
        for (Map<String, Object> report : allFailedReports) {
            Long reportId = (Long) report.get("Failed_Report_ID");
            Long reportTypeId = (Long) report.get("Failed_Report_Type_ID");
            Long ownerId = (Long) report.get("Owner_ID");
            
            // Check if reporttype_id is in [1, 3, 4] and report ID is not already processed
            if (reportTypeId != null && 
                (reportTypeId == 1L || reportTypeId == 3L || reportTypeId == 4L) &&
                !processedReportIds.contains(reportId)) {
                
                filteredReports.add(report);
                processedReportIds.add(reportId);
            }
        }
        
        logger.log(Level.INFO, "Total failed reports before filtering: " + allFailedReports.size());
        logger.log(Level.INFO, "Total failed reports after filtering (unique reports with reporttype_id in [1,3,4] and owner_id != -1): " + filteredReports.size());
        
        return filteredReports;
    }

    /**
     * Queries the failed reports again and reverts each one on its own. A failure is logged at
     * WARNING and the loop goes on.
     */
    public void revertCorruptedReports() throws Exception {
        List<Map<String,Object>> failedReports = getFailedReports();
        
        for (Map<String,Object> report : failedReports) {
            try {
                revertSingleReport(report);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Failed to revert report: " + report.get("Failed_Report_ID"), e);
            }
        }
    }

    /**
     * Relinks one report's columns to the old module named in its map, then rebuilds it as a query
     * report on that module. The entity mapping turns stored API names back into
     * 'TABLE.COLUMN[:REFTABLE.REFCOLUMN]'; an entity that cannot be loaded throws before anything
     * is changed. Type 1 relinks display, grouping and sorting rows. Types 3 and 4 relink their
     * matrix tables. All three relink date filters and filters.
     */
    private void revertSingleReport(Map<String,Object> report) throws Exception {
        String sourceTable = (String)report.get("Source_Table");
        String entityName = (String)report.get("New_Entity_Name");
        Long oldModuleId = (Long)report.get("Old_Module_ID");
        Long failedReportId = (Long)report.get("Failed_Report_ID");
        Long failedReportTypeId = (Long)report.get("Failed_Report_Type_ID");
        logger.log(Level.INFO, "Reverting Corrupted Report : " + failedReportId + " for Entity : " + entityName + " for Module : " + oldModuleId + " for Report Type : " + failedReportTypeId + " from " + sourceTable);
        HashMap<String, String> entityMapping = getEntityMappingForReport(entityName);

        // Only types 1, 3 and 4 pass getFailedReports, so failedReportTypeId is non-null here. A
        // false result from any step is only logged, and the report is still pointed back to the
        // old module below (unless no old module id was found for it). An exception from any step
        // ends the method before updateReportDetails and updateQuery run.
        switch(failedReportTypeId.intValue()){
            case 1:
            // Display rows are resolved and written one at a time. A null list, meaning no named
            // display rows, skips this part.
            List<Row> migratedDisplayColumns = getMigratedDisplayColumns(failedReportId);
            if(migratedDisplayColumns != null){
                for (Row displayColumnRow : migratedDisplayColumns) {
                    if(processDisplayColumn(displayColumnRow, entityMapping, oldModuleId)){
                        logger.log(Level.INFO, "Display Column Reverted Successfully : " + displayColumnRow.getLong("DISPLAY_COLID"));
                    }
                    else{
                        logger.log(Level.INFO, "Display Column Reverted Failed : " + displayColumnRow.getLong("DISPLAY_COLID") + " for Report : " + failedReportId + " for Module : " + oldModuleId + " for Report Type : " + failedReportTypeId);
                    }
                }
            }
            if(processDateFilterColumns(failedReportId, oldModuleId, entityMapping)){
                logger.log(Level.INFO, "Date Filter Reverted Successfully for Report : " + failedReportId);
            }
            else{
                logger.log(Level.INFO, "Date Filter Reverted Failed for Report : " + failedReportId);
            }
            if(processFilterColumns(failedReportId, oldModuleId, entityMapping)){
                logger.log(Level.INFO, "Filter Reverted Successfully for Report : " + failedReportId);
            }
            else{
                logger.log(Level.INFO, "Filter Reverted Failed for Report : " + failedReportId);
            }
            if(processGroupingColumns(failedReportId, oldModuleId, entityMapping)){
                logger.log(Level.INFO, "Grouping Reverted Successfully for Report : " + failedReportId);
            }
            else{
                logger.log(Level.INFO, "Grouping Reverted Failed for Report : " + failedReportId);
            }
            if(processSortingColumns(failedReportId, oldModuleId, entityMapping)){
                logger.log(Level.INFO, "Sorting Reverted Successfully for Report : " + failedReportId);
            }
            else{
                logger.log(Level.INFO, "Sorting Reverted Failed for Report : " + failedReportId);
            }
            break;

            case 3:
            if(processMatrixColumn(failedReportId, oldModuleId, entityMapping)){
                logger.log(Level.INFO, "Matrix Column Reverted Successfully for Report : " + failedReportId);
            }
            else{
                logger.log(Level.INFO, "Matrix Column Reverted Failed for Report : " + failedReportId);
            }
            if(processDateFilterColumns(failedReportId, oldModuleId, entityMapping)){
                logger.log(Level.INFO, "Date Filter Reverted Successfully for Report : " + failedReportId);
            }
            else{
                logger.log(Level.INFO, "Date Filter Reverted Failed for Report : " + failedReportId);
            }
            if(processFilterColumns(failedReportId, oldModuleId, entityMapping)){
                logger.log(Level.INFO, "Filter Reverted Successfully for Report : " + failedReportId);
            }
            else{
                logger.log(Level.INFO, "Filter Reverted Failed for Report : " + failedReportId);
            }
            break;

            case 4:
            if(processAdvMatrixColumns(failedReportId, oldModuleId, entityMapping)){
                logger.log(Level.INFO, "Adv Matrix Reverted Successfully for Report : " + failedReportId);
            }
            else{
                logger.log(Level.INFO, "Adv Matrix Reverted Failed for Report : " + failedReportId);
            }
            if(processDateFilterColumns(failedReportId, oldModuleId, entityMapping)){
                logger.log(Level.INFO, "Date Filter Reverted Successfully for Report : " + failedReportId);
            }
            else{
                logger.log(Level.INFO, "Date Filter Reverted Failed for Report : " + failedReportId);
            }
            if(processFilterColumns(failedReportId, oldModuleId, entityMapping)){
                logger.log(Level.INFO, "Filter Reverted Successfully for Report : " + failedReportId);
            }
            else{
                logger.log(Level.INFO, "Filter Reverted Failed for Report : " + failedReportId);
            }
            break;
        }
        
        if (oldModuleId == null) {
            logger.log(Level.INFO, "Old module ID not found for Report : " + failedReportId);
            return;
        }
        // Point the report details and query back to the old module
        updateReportDetails(failedReportId, oldModuleId);
        // updateQuery regenerates SQL for the old module and rewrites the report as a query report
        // (REPORTTYPE_ID 2) with the old module id. If SQL generation fails, the report keeps its
        // type, with the relinked columns and the old module.
        updateQuery(oldModuleId, failedReportId, failedReportTypeId);
    }



    /**
     * Resolves one display row. Its COLUMN_NAME is translated through entityMapping, e.g.
     * 'site.name' to 'T.C:RT.RC', then parsed. fetchColumnId finds the matching column in the old
     * module, and that id is written into the row's COLUMN_ID. Returns false, without writing,
     * when either step finds nothing.
     */
    private boolean processDisplayColumn(Row displayColumnRow, HashMap<String, String> entityMapping, Long oldModuleId) {
        Long displayColumnId = displayColumnRow.getLong("DISPLAY_COLID");
        String columnName = displayColumnRow.getString("COLUMN_NAME");
        
        // Get table.column mapping from entity mapping
        String tableColumn = entityMapping.get(columnName);
        if (tableColumn == null) {
            logger.log(Level.INFO, "No mapping found for column: " + columnName);
            return false;
        }
        
        // Parse table.column and optional refer_table.refer_column
        MetaColumnInfo columnInfo = parseColumnInfo(tableColumn);
        
        // Extract table and column
        String referTable = null;
        String referColumn = null;
        
        // Check if there's a refer column mapping
        if (columnInfo.referColumn != null && columnInfo.referTable != null) {
            referTable = columnInfo.referTable;
            referColumn = columnInfo.referColumn;
        }

        String table = columnInfo.table;
        String column = columnInfo.column;
        
        // Fetch column ID for the old module
        Long columnId = fetchColumnId(oldModuleId, table, column, referTable, referColumn);
        if (columnId == null) {
            logger.log(Level.INFO, "Column ID not found for table: " + table + 
                ", column: " + column + ", referTable: " + referTable + ", referColumn: " + referColumn);
            return false;
        }
        
        // Update display column ID in database
        updateDisplayCols(displayColumnId, columnId);
        logger.log(Level.INFO, "Updated display column ID {0} with column ID {1}", 
            new Object[]{displayColumnId, columnId});
        return true;
    }

    /**
     * Returns the report's display rows filtered on COLUMN_NAME against null, or null rather than
     * an empty list when there are none.
     */
    private List<Row> getMigratedDisplayColumns(Long failedReportId) throws Exception {
        SelectQueryImpl migratedDisplayColumnsQuery = new SelectQueryImpl(Table.getTable("CustomReport_DisplayCols"));
        migratedDisplayColumnsQuery.addSelectColumn(Column.getColumn("CustomReport_DisplayCols", "*"));
        migratedDisplayColumnsQuery.setCriteria(new Criteria(Column.getColumn("CustomReport_DisplayCols", "REPORTID"), failedReportId, 0).and(new Criteria(Column.getColumn("CustomReport_DisplayCols", "COLUMN_NAME"), null, 1)));
        DataObject migratedDisplayColumnsDO = ResourcesUtil.getInstance().get(migratedDisplayColumnsQuery);
        if(migratedDisplayColumnsDO.containsTable("CustomReport_DisplayCols")){
            Iterator migratedDisplayColumnsIterator = migratedDisplayColumnsDO.getRows("CustomReport_DisplayCols");
            List<Row> migratedDisplayColumnsList = new ArrayList<>();
            while (migratedDisplayColumnsIterator.hasNext()) {
                migratedDisplayColumnsList.add((Row)migratedDisplayColumnsIterator.next());
            }
            return migratedDisplayColumnsList;
        }
        return null;
    }

    /**
     * Relinks a simple matrix report: date filters and filters first, then the left, top and
     * summary slots from their name columns. The matrix row is saved once if anything changed. The
     * result is true when any of these steps changed something, even if the matrix row itself did
     * not change. A failed save returns false.
     */
    private boolean processMatrixColumn(Long reportId, Long oldModuleId, HashMap<String, String> entityMapping) throws Exception {
        boolean anyColumnProcessed = false;
        if(processDateFilterColumns(reportId, oldModuleId, entityMapping)){
            anyColumnProcessed = true;
        }
        if(processFilterColumns(reportId, oldModuleId, entityMapping)){
            anyColumnProcessed = true;
        }
        SelectQuery updateSelectQuery = new SelectQueryImpl(Table.getTable("MatrixReportDetails"));
        updateSelectQuery.addSelectColumn(Column.getColumn("MatrixReportDetails", "*"));
        updateSelectQuery.setCriteria(new Criteria(Column.getColumn("MatrixReportDetails", "REPORTID"), reportId, 0));
        DataObject updateDO = ResourcesUtil.getInstance().get(updateSelectQuery);
        Row updateRow = null;

        // When the report has no MatrixReportDetails row, the method still returns whatever the
        // date filter and filter passes reported.
        if(updateDO.containsTable("MatrixReportDetails")){
            updateRow = updateDO.getFirstRow("MatrixReportDetails");

            if (updateRow == null) {
                logger.log(Level.WARNING, "No matrix row found for report ID: {0}", reportId);
                return false;
            }
            
            // Process GROUP_LEFT_COLUMN
            String leftColumnName = updateRow.getString("GROUP_LEFT_COLUMNNAME");
            if (leftColumnName != null) {
                Long columnId = getColumnIdFromMapping(leftColumnName, entityMapping, oldModuleId);
                if (columnId != null) {
                    updateRow.set("GROUP_LEFT_COLUMN", columnId);
                    anyColumnProcessed = true;
                    logger.log(Level.INFO, "Updated GROUP_LEFT_COLUMN for column name: {0}", leftColumnName);
                }
            }
            
            // Process GROUP_TOP_COLUMN
            String topColumnName = updateRow.getString("GROUP_TOP_COLUMNNAME");
            if (topColumnName != null) {
                Long columnId = getColumnIdFromMapping(topColumnName, entityMapping, oldModuleId);
                if (columnId != null) {
                    updateRow.set("GROUP_TOP_COLUMN", columnId);
                    anyColumnProcessed = true;
                    logger.log(Level.INFO, "Updated GROUP_TOP_COLUMN for column name: {0}", topColumnName);
                }
            }
            
            // Process SUMMARY_COLUMN
            String summaryColumnName = updateRow.getString("SUMMARY_COLUMNNAME");
            if (summaryColumnName != null) {
                Long columnId = getColumnIdFromMapping(summaryColumnName, entityMapping, oldModuleId);
                if (columnId != null) {
                    updateRow.set("SUMMARY_COLUMN", columnId);
                    anyColumnProcessed = true;
                    logger.log(Level.INFO, "Updated SUMMARY_COLUMN for column name: {0}", summaryColumnName);
                }
            }
            
            // Update the row in database if any column was processed
            if (anyColumnProcessed) {
                try {
                    updateDO.updateRow(updateRow);
                    ResourcesUtil.getInstance().update(updateDO);
                    logger.log(Level.INFO, "Successfully updated matrix columns in database for report ID: {0}", reportId);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Failed to update matrix columns in database for report ID: {0}", reportId);
                    logger.log(Level.SEVERE, "Exception: {0}", e);
                    return false;
                }
            }
        } else {
            logger.log(Level.WARNING, "No matrix details found for report ID: {0}", reportId);
        }
        
        return anyColumnProcessed;
    }


    /**
     * Process filter columns for a report
     * 
     * @param reportId Report ID
     * @param oldModuleId Old module ID
     * @param entityMapping Entity mapping
     * @return true if any columns were processed, false otherwise
     */
    private boolean processFilterColumns(Long reportId, Long oldModuleId, HashMap<String, String> entityMapping) throws Exception {
        // Each row with a COLUMN_NAME gets the id resolved from its name; a row whose name cannot
        // be resolved keeps its old id. All changed rows are saved in one update, and a failed
        // save returns false even though ids were resolved.
        logger.log(Level.INFO, "Processing filter columns for report ID: {0}", reportId);
        
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("CustomReportFilterColumns"));
        query.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "*"));
        query.setCriteria(new Criteria(Column.getColumn("CustomReportFilterColumns", "REPORTID"), reportId, 0));
        DataObject resultDO = ResourcesUtil.getInstance().get(query);
        
        boolean anyProcessed = false;
        if (resultDO.containsTable("CustomReportFilterColumns")) {
            Iterator iterator = resultDO.getRows("CustomReportFilterColumns");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String columnName = row.getString("COLUMN_NAME");
                if (columnName != null) {
                    logger.log(Level.FINE, "Processing filter column with name: {0}", columnName);
                    Long columnId = getColumnIdFromMapping(columnName, entityMapping, oldModuleId);
                    if (columnId != null) {
                        row.set("COLUMN_ID", columnId);
                        resultDO.updateRow(row);
                        anyProcessed = true;
                        logger.log(Level.INFO, "Updated filter column ID for column name: {0}", columnName);
                    } else {
                        logger.log(Level.WARNING, "Could not find column ID for filter column name: {0}", columnName);
                    }
                }
            }
        }
        
        if (anyProcessed) {
            try {
                ResourcesUtil.getInstance().update(resultDO);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to update filter columns in database for report ID: {0}", reportId);
                logger.log(Level.SEVERE, "Exception: {0}", e);
                return false;
            }
        }
        
        return anyProcessed;
    }
    
    /**
     * Process date filter columns for a report
     * 
     * @param reportId Report ID
     * @param oldModuleId Old module ID
     * @param entityMapping Entity mapping
     * @return true if any columns were processed, false otherwise
     */
    private boolean processDateFilterColumns(Long reportId, Long oldModuleId, HashMap<String, String> entityMapping) throws Exception {
        // Follows the same steps as processFilterColumns, applied to CustomReport_DateFilter rows.
        logger.log(Level.INFO, "Processing date filter columns for report ID: {0}", reportId);
        
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("CustomReport_DateFilter"));
        query.addSelectColumn(Column.getColumn("CustomReport_DateFilter", "*"));
        query.setCriteria(new Criteria(Column.getColumn("CustomReport_DateFilter", "REPORTID"), reportId, 0));
        DataObject resultDO = ResourcesUtil.getInstance().get(query);
        
        boolean anyProcessed = false;
        if (resultDO.containsTable("CustomReport_DateFilter")) {
            Iterator iterator = resultDO.getRows("CustomReport_DateFilter");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String columnName = row.getString("COLUMN_NAME");
                if (columnName != null) {
                    logger.log(Level.FINE, "Processing date filter column with name: {0}", columnName);
                    Long columnId = getColumnIdFromMapping(columnName, entityMapping, oldModuleId);
                    if (columnId != null) {
                        row.set("COLUMN_ID", columnId);
                        resultDO.updateRow(row);
                        anyProcessed = true;
                        logger.log(Level.INFO, "Updated date filter column ID for column name: {0}", columnName);
                    } else {
                        logger.log(Level.WARNING, "Could not find column ID for date filter column name: {0}", columnName);
                    }
                }
            }
        }
        
        if (anyProcessed) {
            try {
                ResourcesUtil.getInstance().update(resultDO);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to update date filter columns in database for report ID: {0}", reportId);
                logger.log(Level.SEVERE, "Exception: {0}", e);
                return false;
            }
        }
        
        return anyProcessed;
    }
    
    /**
     * Process sorting columns for a report
     * 
     * @param reportId Report ID
     * @param oldModuleId Old module ID
     * @param entityMapping Entity mapping
     * @return true if any columns were processed, false otherwise
     */
    private boolean processSortingColumns(Long reportId, Long oldModuleId, HashMap<String, String> entityMapping) throws Exception {
        // Follows the same steps as processFilterColumns, applied to CustomReport_Sorting rows.
        logger.log(Level.INFO, "Processing sorting columns for report ID: {0}", reportId);
        
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("CustomReport_Sorting"));
        query.addSelectColumn(Column.getColumn("CustomReport_Sorting", "*"));
        query.setCriteria(new Criteria(Column.getColumn("CustomReport_Sorting", "REPORTID"), reportId, 0));
        DataObject resultDO = ResourcesUtil.getInstance().get(query);
        
        boolean anyProcessed = false;
        if (resultDO.containsTable("CustomReport_Sorting")) {
            Iterator iterator = resultDO.getRows("CustomReport_Sorting");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String columnName = row.getString("COLUMN_NAME");
                if (columnName != null) {
                    logger.log(Level.FINE, "Processing sorting column with name: {0}", columnName);
                    Long columnId = getColumnIdFromMapping(columnName, entityMapping, oldModuleId);
                    if (columnId != null) {
                        row.set("COLUMN_ID", columnId);
                        resultDO.updateRow(row);
                        anyProcessed = true;
                        logger.log(Level.INFO, "Updated sorting column ID for column name: {0}", columnName);
                    } else {
                        logger.log(Level.WARNING, "Could not find column ID for sorting column name: {0}", columnName);
                    }
                }
            }
        }
        
        if (anyProcessed) {
            try {
                ResourcesUtil.getInstance().update(resultDO);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to update sorting columns in database for report ID: {0}", reportId);
                logger.log(Level.SEVERE, "Exception: {0}", e);
                return false;
            }
        }
        
        return anyProcessed;
    }
    
    /**
     * Process grouping columns for a report
     * 
     * @param reportId Report ID
     * @param oldModuleId Old module ID
     * @param entityMapping Entity mapping
     * @return true if any columns were processed, false otherwise
     */
    private boolean processGroupingColumns(Long reportId, Long oldModuleId, HashMap<String, String> entityMapping) throws Exception {
        // Follows the same steps as processFilterColumns, applied to CustomReport_Grouping rows.
        logger.log(Level.INFO, "Processing grouping columns for report ID: {0}", reportId);
        
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("CustomReport_Grouping"));
        query.addSelectColumn(Column.getColumn("CustomReport_Grouping", "*"));
        query.setCriteria(new Criteria(Column.getColumn("CustomReport_Grouping", "REPORTID"), reportId, 0));
        DataObject resultDO = ResourcesUtil.getInstance().get(query);
        
        boolean anyProcessed = false;
        if (resultDO.containsTable("CustomReport_Grouping")) {
            Iterator iterator = resultDO.getRows("CustomReport_Grouping");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String columnName = row.getString("COLUMN_NAME");
                if (columnName != null) {
                    logger.log(Level.FINE, "Processing grouping column with name: {0}", columnName);
                    Long columnId = getColumnIdFromMapping(columnName, entityMapping, oldModuleId);
                    if (columnId != null) {
                        row.set("COLUMN_ID", columnId);
                        resultDO.updateRow(row);
                        anyProcessed = true;
                        logger.log(Level.INFO, "Updated grouping column ID for column name: {0}", columnName);
                    } else {
                        logger.log(Level.WARNING, "Could not find column ID for grouping column name: {0}", columnName);
                    }
                }
            }
        }
        
        if (anyProcessed) {
            try {
                ResourcesUtil.getInstance().update(resultDO);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to update grouping columns in database for report ID: {0}", reportId);
                logger.log(Level.SEVERE, "Exception: {0}", e);
                return false;
            }
        }
        
        return anyProcessed;
    }
    
    /**
     * Process advanced matrix columns for a report
     * 
     * @param reportId Report ID
     * @param oldModuleId Old module ID
     * @param entityMapping Entity mapping
     * @return true if any columns were processed, false otherwise
     */
    private boolean processAdvMatrixColumns(Long reportId, Long oldModuleId, HashMap<String, String> entityMapping) throws Exception {
        logger.log(Level.INFO, "Processing advanced matrix columns for report ID: {0}", reportId);
        
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AdvMatrixReportDetails"));
        query.addSelectColumn(Column.getColumn("AdvMatrixReportDetails", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AdvMatrixReportDetails", "REPORTID"), reportId, 0));
        DataObject resultDO = ResourcesUtil.getInstance().get(query);
        
        // Unlike processMatrixColumn, a missing matrix row returns false here before the date
        // filter and filter passes run, so those are left untouched for such a report.
        if (!resultDO.containsTable("AdvMatrixReportDetails")) {
            logger.log(Level.WARNING, "No advanced matrix details found for report ID: {0}", reportId);
            return false;
        }
        
        Row row = resultDO.getFirstRow("AdvMatrixReportDetails");
        if (row == null) {
            logger.log(Level.WARNING, "No advanced matrix row found for report ID: {0}", reportId);
            return false;
        }
        
        boolean anyProcessed = false;
        
        // Process date filter columns
        if (processDateFilterColumns(reportId, oldModuleId, entityMapping)) {
            anyProcessed = true;
        }
        
        // Process filter columns
        if (processFilterColumns(reportId, oldModuleId, entityMapping)) {
            anyProcessed = true;
        }
        
        // Process advanced matrix columns
        String[] nameColumns = {"ROW_GROUP1_NAME", "ROW_GROUP2_NAME", "ROW_GROUP3_NAME", "ROW_GROUP4_NAME", "ROW_GROUP5_NAME",
                              "COLUMN_GROUP1_NAME", "COLUMN_GROUP2_NAME", "COLUMN_GROUP3_NAME", "COLUMN_GROUP4_NAME", "COLUMN_GROUP5_NAME",
                              "SUMMARY_COLUMN_NAME"};
        // nameColumns and idColumns are parallel arrays. Index 5 pairs COLUMN_GROUP1_NAME with
        // COLUMN_GROUP, and index 10 pairs SUMMARY_COLUMN_NAME with SUMMARY_COLUMN.
        String[] idColumns = {"ROW_GROUP1", "ROW_GROUP2", "ROW_GROUP3", "ROW_GROUP4", "ROW_GROUP5",
                            "COLUMN_GROUP", "COLUMN_GROUP2", "COLUMN_GROUP3", "COLUMN_GROUP4", "COLUMN_GROUP5",
                            "SUMMARY_COLUMN"};
        
        for (int i = 0; i < nameColumns.length; i++) {
            String columnName = row.getString(nameColumns[i]);
            if (columnName != null) {
                Long columnId = getColumnIdFromMapping(columnName, entityMapping, oldModuleId);
                if (columnId != null) {
                    row.set(idColumns[i], columnId);
                    anyProcessed = true;
                    logger.log(Level.INFO, "Updated {0} for column name: {1}", new Object[]{idColumns[i], columnName});
                }
            }
        }
        
        if (anyProcessed) {
            try {
                resultDO.updateRow(row);
                ResourcesUtil.getInstance().update(resultDO);
                logger.log(Level.INFO, "Successfully updated advanced matrix columns for report ID: {0}", reportId);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to update advanced matrix columns in database for report ID: {0}", reportId);
                logger.log(Level.SEVERE, "Exception: {0}", e);
                return false;
            }
        }
        
        return anyProcessed;
    }
    
    /**
     * Get column ID from mapping using column name
     * 
     * @param columnName Column name
     * @param entityMapping Entity mapping
     * @param oldModuleId Old module ID for context
     * @return Column ID or null if not found
     */
    private Long getColumnIdFromMapping(String columnName, HashMap<String, String> entityMapping, Long oldModuleId) {
        // Every failure path, including exceptions from the lookup, returns null, so callers leave
        // that column's id unchanged.
        try {
            if (columnName == null) {
                logger.log(Level.INFO, "Cannot get column ID from mapping: column name is null");
                return null;
            }
            
            logger.log(Level.FINE, "Getting column ID for column name: " + columnName + " with old module ID: " + oldModuleId);
            
            // Get table and column from mapping
            String tableColumn = entityMapping.get(columnName);
            if (tableColumn == null) {
                logger.log(Level.INFO, "No mapping found for column name: " + columnName + " in entity mapping");
                return null;
            }
            
            logger.log(Level.FINE, "Found table column mapping: " + tableColumn + " for column name: " + columnName);
            
            // Parse column info
            MetaColumnInfo columnInfo = parseColumnInfo(tableColumn);
            if (columnInfo == null) {
                logger.log(Level.WARNING, "Failed to parse column info from table column: " + tableColumn);
                return null;
            }
            
            logger.log(Level.FINE, "Parsed column info - table: " + columnInfo.table + 
                      ", column: " + columnInfo.column + 
                      ", referTable: " + columnInfo.referTable + 
                      ", referColumn: " + columnInfo.referColumn);
            
            // Get column ID
            Long columnId = fetchColumnId(oldModuleId, columnInfo.table, columnInfo.column, columnInfo.referTable, columnInfo.referColumn);
            
            if (columnId == null) {
                logger.log(Level.INFO, "Column ID not found for column name: " + columnName + 
                          ", table: " + columnInfo.table + 
                          ", column: " + columnInfo.column + 
                          ", module ID: " + oldModuleId);
            } else {
                logger.log(Level.INFO, "Found column ID " + columnId + " for column name: " + columnName + 
                          ", module ID: " + oldModuleId);
            }
            
            return columnId;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error getting column ID from mapping for column name: " + columnName + 
                      ", module ID: " + oldModuleId, e);
            return null;
        }
    }

    /**
     * Get entity mapping for a report
     * 
     * @param entityName Entity name
     * @return Entity mapping
     */
    private HashMap<String, String> getEntityMappingForReport(String entityName) throws Exception {
        // Builds, for one API entity, a map from the field name reports store, as given by
        // getMetaInfo, to 'TABLE.COLUMN', with ':REFTABLE.REFCOLUMN' appended when the field
        // references another entity. Fields missing from the meta-info are left out. A missing
        // entity or a meta-info failure is rethrown.
        StringBuilder builder = new StringBuilder();
        HashMap<String, String> entityTableAndFieldMapping = new HashMap<>();
        HashMap<String, String> metaInfoFields = null;
        try {
            // The SAMPLE_ENTRIES thread flag stays set for the whole build and is removed in
            // finally, on success and on failure.
            MDHThreadLocal.setAdditionalInfo("SAMPLE_ENTRIES", "true");
            Entity entity = Entity.getByName(entityName);
            if (entity == null) {
                throw new Exception("Entity not found: " + entityName);
            }
            try {
                metaInfoFields = getMetaInfo(entity.getName());
            } catch(Exception e) {
                logger.log(Level.INFO, "API Reports Migration :: Exception on getting meta-info for the entity : " + entityName, e);
                logger.log(Level.INFO, "API Reports Migration :: No meta-info fields found for the entity : " +entityName);
                throw e;
            }

            List<Field> entityField = entity.getFields();
            for (Field field : entityField) {

                if (field.isUDFFieldHolder()) {
                    Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(field);
                    for (String udfFieldName : udfFields.keySet()) {
                        Field udfField = udfFields.get(udfFieldName);
                        // UDF keys stay 'holder.udf'. The refer part is taken from the holder
                        // field's reference, not from the UDF itself. Example:
                        // 'udf_fields.udf_ref1' to 'T.C:RT.RC'.
                        String name = builder.append(field.getName()).append(".").append(udfField.getName()).toString();
                        builder.setLength(0);
                        if (!metaInfoFields.containsKey(name)) {
                            continue;
                        }
                        String tableName = udfField.getTableName();
                        String columnName = udfField.getColumnName();
                        builder.append(tableName).append(".").append(columnName);
                        if (field.getRefEntity() != null) {
                            Entity fieldReferEntity = field.getRefEntity();
                            Field fieldReferField = fieldReferEntity.getFieldByName(field.getReferenceField());
                            if (fieldReferField != null && fieldReferField.getTableName() != null && fieldReferField.getColumnName() != null) {
                                builder.append(':').append(fieldReferField.getTableName()).append(".").append(fieldReferField.getColumnName());
                            }
                        }
                        entityTableAndFieldMapping.put(name, builder.toString());
                        builder.setLength(0);
                    }
                } else {
                    String name = field.getName();
                    if (!metaInfoFields.containsKey(name)) {
                        continue;
                    }
                    // Non-UDF keys are replaced by the meta-info value, so a lookup 'site' is
                    // keyed 'site.name'. The part after the dot picks the referenced field whose
                    // table and column form the refer part. Example: field 'site' stored in T.C,
                    // referencing an entity whose 'name' field is RT.RC, gives 'site.name' to
                    // 'T.C:RT.RC'.
                    name = metaInfoFields.get(name);
                    String tableName = field.getTableName();
                    String columnName = field.getColumnName();
                    builder.append(tableName).append(".").append(columnName);
                    if (field.getRefEntity() != null) {
                        Entity fieldReferEntity = field.getRefEntity();
                        String[] nameParts = name.split("\\.");
                        if (nameParts.length > 1) {
                            Field fieldReferField = fieldReferEntity.getFieldByName(nameParts[1]);
                            if (fieldReferField != null) {
                                builder.append(':').append(fieldReferField.getTableName()).append(".").append(fieldReferField.getColumnName());
                            }
                        }
                    }
                    entityTableAndFieldMapping.put(name, builder.toString());
                    builder.setLength(0);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "API Reports Migration :: Exception on getting entity mapping", e);
            throw e;
        }
        finally {
            MDHThreadLocal.removeAdditionalInfo("SAMPLE_ENTRIES");
        }
        return entityTableAndFieldMapping;
    }

    /**
     * Parse column info from table column string
     * 
     * @param tableColumn Table column string
     * @return Column info
     */
    private MetaColumnInfo parseColumnInfo(String tableColumn) {
        // Example splits: 'A.B:C.D' gives table A, column B and refer C.D. 'A.B:C' drops the refer
        // part. 'A' and 'A.B.C' give a no-argument MetaColumnInfo, and so does null.
        if (tableColumn == null) {
            return new MetaColumnInfo();
        }
        
        String tableColumnPart = tableColumn;
        String referTable = null;
        String referColumn = null;
        
        // Check if it contains a reference to another table
        if (tableColumn.contains(":")) {
            String[] mainParts = tableColumn.split(":");
            tableColumnPart = mainParts[0];
            
            if (mainParts.length > 1) {
                // Parse the reference table and column
                String[] refParts = mainParts[1].split("\\.");
                if (refParts.length == 2) {
                    referTable = refParts[0];
                    referColumn = refParts[1];
                }
            }
        }
        
        // Parse the table and column
        String[] parts = tableColumnPart.split("\\.");
        if (parts.length != 2) {
            return new MetaColumnInfo();
        }
        
        return new MetaColumnInfo(parts[0], parts[1], referTable, referColumn);
    }

    /**
     * Update query for a report
     * 
     * @param oldModuleId Old module ID
     * @param failedReportId Report ID
     * @param failedReportTypeId Report type ID
     */
    private void updateQuery(Long oldModuleId, Long failedReportId, Long failedReportTypeId) {
        // Regenerates the SQL from the report's stored definition against the old module and
        // stores it as a query report through updateQueryReportDetails. Any failure is only
        // logged.
        try {
            String report_query = getQuery(Locale.getDefault(), oldModuleId, failedReportId, failedReportTypeId);
             updateQueryReportDetails(report_query, failedReportId);
            logger.log(Level.INFO, "UpdateQueryImpl: " + failedReportId + " " + oldModuleId + " " + failedReportTypeId + " NEW Query : " + report_query);
        } catch (Exception exception) {
            logger.log(Level.INFO, "UpdateQueryImpl failed", exception);
        }
    }
    
    /**
     * Find and set old module ID for a report
     * 
     * @param rowMap Row map
     * @param columnId Column ID
     * @return true if successful, false otherwise
     */
    private boolean findAndSetOldModuleId(Map<String, Object> rowMap, Object columnId) {
        // Finds the module a column id belongs to through two cached tables: column id to
        // SUBMODULE_ID in ReportColumnDetails, then SUBMODULE_ID to MODULE_ID in ReportSubModules.
        // The result is stored as 'Old_Module_ID'. Example: column 5012 in sub module 300 of
        // module 20 stores 20. Any missing link returns false without touching the map.
        if (columnId == null) {
            logger.log(Level.INFO, "Cannot find old module ID: column ID is null");
            return false;
        }
        
        try {
            logger.log(Level.FINE, "Looking up old module ID for column ID: " + columnId);
            
            // Get report column details and submodules from cache
            LinkedHashMap<Long, RowMap<String, Object>> reportColumnDetails = ReportDataUtil.getInstance().getHashFromCache("ReportColumnDetails");
            LinkedHashMap<Long, RowMap<String, Object>> reportSubModules = ReportDataUtil.getInstance().getHashFromCache("ReportSubModules");
            
            if (reportColumnDetails == null || reportColumnDetails.isEmpty()) {
                logger.log(Level.WARNING, "Report column details cache is null or empty");
                return false;
            }
            
            // Cast columnId to Long
            Long columnIdLong;
            try {
                // A value that is not a Long, such as an Integer, fails the cast and returns false
                // rather than being converted.
                columnIdLong = (Long) columnId;
            } catch (ClassCastException e) {
                logger.log(Level.WARNING, "Column ID is not a Long: " + columnId, e);
                return false;
            }
            
            // Get submodule ID from report column details
            RowMap<String, Object> reportColumnDetailsRowMap = reportColumnDetails.get(columnIdLong);
            if (reportColumnDetailsRowMap == null) {
                logger.log(Level.INFO, "No column details found in cache for column ID: " + columnIdLong);
                return false;
            }
            
            Long submoduleId = reportColumnDetailsRowMap.getLong("SUBMODULE_ID");
            if (submoduleId == null) {
                logger.log(Level.INFO, "Submodule ID is null for column ID: " + columnIdLong);
                return false;
            }
            
            if (reportSubModules == null || reportSubModules.isEmpty()) {
                logger.log(Level.WARNING, "Report submodules cache is null or empty");
                return false;
            }
            
            // Get module ID from submodule
            RowMap<String, Object> reportSubModuleRowMap = reportSubModules.get(submoduleId);
            if (reportSubModuleRowMap == null) {
                logger.log(Level.INFO, "No submodule details found in cache for submodule ID: " + submoduleId);
                return false;
            }
            
            Long oldModuleId = reportSubModuleRowMap.getLong("MODULE_ID");
            if (oldModuleId == null) {
                logger.log(Level.INFO, "Module ID is null for submodule ID: " + submoduleId);
                return false;
            }
            
            // Store old module ID in row map
            rowMap.put("Old_Module_ID", oldModuleId);
            logger.log(Level.INFO, "Found old module ID: " + oldModuleId + " for report: " + rowMap.get("Failed_Report_ID") + ", column ID: " + columnIdLong);
            
            return true;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error finding old module ID for column ID: " + columnId, e);
            return false;
        }
    }

	
	
	
	// converting each record in the table to a Map
		// Source_Table will be set as field
		// Necessary fields from the table will be fetched
		private List<Map<String, Object>> convertDataObjectToListHelper(
				DataObject dataObject,
				String sourceTable
			) throws Exception {
				// Turns each row of sourceTable into a map. The map holds 'Source_Table',
				// table-specific 'Failed_...' ids and 'Failed_Report_ID', and 'Old_Module_ID' from
				// the first column id that resolves. From the joined rows it also takes
				// 'New_Module_ID', 'Failed_Report_Type_ID', 'Owner_ID' and 'New_Entity_Name'. A
				// key whose lookup fails is simply absent, and getFailedReports drops entries that
				// lack a type.
				List<Map<String, Object>> resultList = new ArrayList<>();
				
				if (dataObject != null && dataObject.containsTable(sourceTable)) {
					Iterator iterator = dataObject.getRows(sourceTable);
					
					while (iterator.hasNext()) {
						Row row = (Row) iterator.next();
						Map<String, Object> rowMap = new HashMap<>();
						
						rowMap.put("Source_Table", sourceTable);
						
						// Key names differ by table. The callers only read 'Failed_Report_ID',
						// 'Failed_Report_Type_ID', 'Owner_ID', 'Old_Module_ID', 'New_Entity_Name'
						// and 'Source_Table'.
						switch (sourceTable) {
							case "CustomReport_DisplayCols":
								rowMap.put("Failed_Display_Column_Id", row.get("DISPLAY_COLID"));
								rowMap.put("Failed_Column_ID", row.get("COLUMN_ID"));
								rowMap.put("Failed_Report_ID", row.get("REPORTID"));
								break;
							case "MatrixReportDetails":
								rowMap.put("Failed_Group_Left_Column", row.get("GROUP_LEFT_COLUMN"));
								rowMap.put("Failed_Group_Top_Column", row.get("GROUP_TOP_COLUMN"));
								rowMap.put("Failed_Summary_Column", row.get("SUMMARY_COLUMN"));
								rowMap.put("Failed_Report_ID", row.get("REPORTID"));
								break;
							case "CustomReportFilterColumns":
								rowMap.put("Failed_Filter_Id", row.get("FILTERID"));
								rowMap.put("Failed_Column_ID", row.get("COLUMN_ID"));
								rowMap.put("Failed_Report_ID", row.get("REPORTID"));
								break;
							case "CustomReport_DateFilter":
								rowMap.put("Failed_Date_Filter_ID", row.getLong("DATEFILTER_ID"));
								rowMap.put("Failed_Date_Filter_Column_ID", row.getLong("COLUMN_ID"));
								rowMap.put("Failed_Report_ID", row.get("REPORTID"));
								break;
							case "CustomReport_Sorting":
								rowMap.put("Failed_Sorting_ID", row.getLong("SORTING_COLID"));
								rowMap.put("Failed_Sort_Column_ID", row.getLong("COLUMN_ID"));
								rowMap.put("Failed_Report_ID", row.get("REPORTID"));
								break;
							case "CustomReport_Grouping":
								rowMap.put("Failed_Grouping_ID", row.getLong("GROUPING_COLID"));
								rowMap.put("Failed_Group_Column_ID", row.get("COLUMN_ID"));
								rowMap.put("Failed_Report_ID", row.get("REPORTID"));
								break;
							case "AdvMatrixReportDetails":
								rowMap.put("Failed_Report_ID", row.getLong("REPORTID"));
								rowMap.put("Failed_Column_Group", row.get("COLUMN_GROUP"));
								rowMap.put("Failed_Column_Group2", row.get("COLUMN_GROUP2"));
								rowMap.put("Failed_Column_Group3", row.get("COLUMN_GROUP3"));
								rowMap.put("Failed_Column_Group4", row.get("COLUMN_GROUP4"));
								rowMap.put("Failed_Column_Group5", row.get("COLUMN_GROUP5"));
								rowMap.put("Failed_Row_Group1", row.get("ROW_GROUP1"));
								rowMap.put("Failed_Row_Group2", row.get("ROW_GROUP2"));
								rowMap.put("Failed_Row_Group3", row.get("ROW_GROUP3"));
								rowMap.put("Failed_Row_Group4", row.get("ROW_GROUP4"));
								rowMap.put("Failed_Row_Group5", row.get("ROW_GROUP5"));
								rowMap.put("Failed_Summary_Column", row.get("SUMMARY_COLUMN"));
								break;
						}
						
						
						// Set the old_module_id
						try {
							// Single-column tables resolve from their own COLUMN_ID. Matrix tables
							// try their slots in a fixed order, with column groups first for
							// advanced matrices, and stop at the first slot that resolves.
							switch (sourceTable) {
								case "CustomReport_DisplayCols":
								case "CustomReportFilterColumns":
								case "CustomReport_DateFilter":
								case "CustomReport_Sorting":
								case "CustomReport_Grouping": {
									Object columnId = row.get("COLUMN_ID");
									
									logger.log(Level.FINE, "Processing display column with column ID: " + columnId + " for report ID: " + rowMap.get("Failed_Report_ID"));
									
									if (columnId != null) {
										if (findAndSetOldModuleId(rowMap, columnId)) {
											logger.log(Level.INFO, "Successfully found old module ID for display column with column ID: " + columnId);
										} else {
											logger.log(Level.WARNING, "Failed to find old module ID for display column with column ID: " + columnId);
										}
									} else {
										logger.log(Level.WARNING, "Column ID is null for display column in report ID: " + rowMap.get("Failed_Report_ID"));
									}
									break;
								}
									
								case "AdvMatrixReportDetails":
								case "MatrixReportDetails":
									logger.log(Level.FINE, "Processing matrix report with report ID: " + rowMap.get("Failed_Report_ID"));
									
									// Try to fetch module ID from any available column in the matrix report
									boolean foundModuleId = false;
									String[] columns = null;
									
									if (sourceTable.equals("AdvMatrixReportDetails")) {
										columns = new String[] {
											"COLUMN_GROUP", "COLUMN_GROUP2", "COLUMN_GROUP3", "COLUMN_GROUP4", "COLUMN_GROUP5",
											"ROW_GROUP1", "ROW_GROUP2", "ROW_GROUP3", "ROW_GROUP4", "ROW_GROUP5", "SUMMARY_COLUMN"
										};
									} else {
										columns = new String[] {
											"GROUP_LEFT_COLUMN", "GROUP_TOP_COLUMN", "SUMMARY_COLUMN"
										};
									}
									
									for (String column : columns) {
										Object columnId = row.get(column);
										if (columnId != null) {
											logger.log(Level.FINE, "Trying column: " + column + " with column ID: " + columnId);
											if (findAndSetOldModuleId(rowMap, columnId)) {
												logger.log(Level.INFO, "Found old module ID from " + column + " for report ID: " + rowMap.get("Failed_Report_ID"));
												foundModuleId = true;
												break;
											}
										}
									}
									
									if (!foundModuleId) {
										logger.log(Level.WARNING, "Failed to find old module ID for any column in matrix report ID: " + rowMap.get("Failed_Report_ID"));
									}
									break;
									
								default:
									// No action needed for other tables
									break;
							}
						} catch (Exception e) {
							logger.log(Level.SEVERE, "Error processing old module ID for " + sourceTable + " with report ID: " + rowMap.get("Failed_Report_ID"), e);
						}
						
						
						// Check if CustomReport_Details table is present
						if(dataObject.containsTable("CustomReport_Details")) {
							
							// Get the report id
							Long reportId = (Long) rowMap.get("Failed_Report_ID");
							
							// Get the row from the report details table
							if(reportId != null) {
	
								// Within the joined object, the report's header row gives its
								// current module, type and owner. The New_Report_Modules row of
								// that module gives the entity name used to translate column names
								// back.
								Row customReportDetailsRow = dataObject.getRow("CustomReport_Details", 
																													// criteria
																													new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reportId, 0));
								
								if(customReportDetailsRow != null) {
									
									// Module id
									Long moduleId = (Long) customReportDetailsRow.getLong("MODULE_ID");
									rowMap.put("New_Module_ID", moduleId);
									
									// Report type id
									rowMap.put("Failed_Report_Type_ID", customReportDetailsRow.getLong("REPORTTYPE_ID"));
									
									// Owner id
									rowMap.put("Owner_ID", customReportDetailsRow.getLong("OWNERID"));
									
									
									// Check if New_Report_Modules table is present
									if(dataObject.containsTable("New_Report_Modules")) {
										
										// Get the row from the report modules table
										Row reportModulesRow = dataObject.getRow("New_Report_Modules", 
																																					// criteria
																																					new Criteria(Column.getColumn("New_Report_Modules", "MODULE_ID"), moduleId, 0));
										
										if(reportModulesRow != null) {
											
											// Set the entity name
											rowMap.put("New_Entity_Name", reportModulesRow.get("ENTITY_NAME"));
										}
									}
								}
							}
						}
						
						// Every row is added even when lookups failed, so a report can appear once
						// per failing row; getFailedReports collapses those by report id.
						resultList.add(rowMap);
						
					 } // While loop ends
				 } // If statement ends
		
				 return resultList;
		}
		
		
		// Finds the column ID of the given table and column within the given module
		public Long fetchColumnId(Long moduleId, String table, String column, String referTable, String referColumn) {
			
			// Defensive check: ensure required parameters are not null
			if (moduleId == null || table == null || column == null) {
				logger.log(Level.WARNING, "Invalid parameters: moduleId, table, and column cannot be null");
				return null;
			}
			
			// Step 1: Build single query with all joins to get complete data
			SelectQueryImpl reportColumnDetailsQuery = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
			reportColumnDetailsQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));
			reportColumnDetailsQuery.addSelectColumn(Column.getColumn("Report_Modules", "*"));
			reportColumnDetailsQuery.addSelectColumn(Column.getColumn("ReportSubModules", "*"));
			
			// ReportColumnDetails -> ReportSubModules
			Join rsmJoin = new Join("ReportColumnDetails", "ReportSubModules", new String[]{"SUBMODULE_ID"}, new String[]{"SUBMODULE_ID"}, 1);
			reportColumnDetailsQuery.addJoin(rsmJoin);
			
			// ReportSubModules -> Report_Modules
			Join rmJoin = new Join("ReportSubModules", "Report_Modules", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 1);
			reportColumnDetailsQuery.addJoin(rmJoin);
			
			// Single criteria with all conditions
			Criteria moduleIdCriteria = new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), moduleId, 0);
			Criteria tableNameCriteria;
			Criteria columnNameCriteria;
			
			// Example with 'T.C:RT.RC': the first search looks for RT.RC in the module and may
			// find several rows, one per sub module of RT. The second search finds T.C, whose
			// MAP2SUBMODULE, say 77, selects the RT.RC row in sub module 77.
			if((referTable != null) && (referColumn != null)) {
				tableNameCriteria = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), referTable, 2, false);
				columnNameCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), referColumn, 2, false);
			} else {
				tableNameCriteria = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), table, 2, false);
				columnNameCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), column, 2, false);
			}
			
			reportColumnDetailsQuery.setCriteria(moduleIdCriteria.and(tableNameCriteria).and(columnNameCriteria));
			
			try {
				// Step 2: Execute once
				DataObject resultDO = DataAccessUtil.getInstance().get(reportColumnDetailsQuery);
				
				if(resultDO != null && resultDO.containsTable("ReportColumnDetails")) {
					
					// Step 3: Process based on the rules provided
					// Rule 1: If only one column exists, return it
					if(resultDO.size("ReportColumnDetails") == 1 && referColumn == null && referTable == null) {
						Row firstRow = resultDO.getFirstRow("ReportColumnDetails");
						if(firstRow != null) {
							return (Long) firstRow.getLong("COLUMN_ID");
						}
						return null;
					}
					
					// Rule 2: If a refer table and column are given, resolve the column through the mapped sub module
					if (referTable != null && referColumn != null) {
						SelectQueryImpl findColumnIDQuery = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
						findColumnIDQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));
						findColumnIDQuery.addSelectColumn(Column.getColumn("Report_Modules", "*"));
						findColumnIDQuery.addSelectColumn(Column.getColumn("ReportSubModules", "*"));
						
						// ReportColumnDetails -> ReportSubModules
						Join rsmJoin1 = new Join("ReportColumnDetails", "ReportSubModules", new String[]{"SUBMODULE_ID"}, new String[]{"SUBMODULE_ID"}, 1);
						findColumnIDQuery.addJoin(rsmJoin1);
						
						// ReportSubModules -> Report_Modules
						Join rmJoin1 = new Join("ReportSubModules", "Report_Modules", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 1);
						findColumnIDQuery.addJoin(rmJoin1);
						
						// Single criteria with all conditions
						tableNameCriteria = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), table, 2, false);
						columnNameCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), column, 2, false);					
						findColumnIDQuery.setCriteria(moduleIdCriteria.and(tableNameCriteria).and(columnNameCriteria));
						
						DataObject findColumnIDDO = DataAccessUtil.getInstance().get(findColumnIDQuery);
						
						if(findColumnIDDO != null && findColumnIDDO.containsTable("ReportColumnDetails")) {
							Row findRow = findColumnIDDO.getFirstRow("ReportColumnDetails");
							Long childSubModuleId = (Long) findRow.getLong("MAP2SUBMODULE");
							
							// Find the row with this child_submodule_id from our already fetched data
							Row row = resultDO.getRow("ReportColumnDetails", new Criteria(new Column("ReportColumnDetails", "SUBMODULE_ID"), childSubModuleId, 0));
							
							// When no first-search row has that sub module, getRow yields nothing,
							// and the exception that follows is caught below and turns into null.
							return (Long) row.getLong("COLUMN_ID");
						}
						
						return null;
					}
					
					return null;
					
				} else {
					// Step 4: If direct approach failed, try API mapping approach
					SelectQueryImpl apiMappingQuery = new SelectQueryImpl(Table.getTable("APIMAPPING"));
					apiMappingQuery.addSelectColumn(Column.getColumn("APIMAPPING", "*"));
					apiMappingQuery.setCriteria(
						new Criteria(Column.getColumn("APIMAPPING", "NEWCOLUMNNAME"), column, 0)
						.and(new Criteria(Column.getColumn("APIMAPPING", "NEWTABLENAME"), table, 2, false))
					);
					
					resultDO = DataAccessUtil.getInstance().get(apiMappingQuery);
					
					if(resultDO != null && resultDO.containsTable("APIMAPPING")) {
						Row mappingRow = resultDO.getFirstRow("APIMAPPING");
						if(mappingRow != null) {
							String oldTableName = (String) mappingRow.getString("OLDTABLENAME");
							String oldColumnName = (String) mappingRow.getString("OLDCOLUMNNAME");
							// The retry passes null refer parts, so it can only succeed through
							// the single-row rule or through another APIMAPPING step.
							return fetchColumnId(moduleId, oldTableName, oldColumnName, null, null);
						}
					}
					
					return null;
				}
				
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Failed to fetch column ID for moduleId: " + moduleId + ", table: " + table + ", column: " + column, e);
				return null;
			}
			
		}
		
		
		// Update the display columns
		private void updateDisplayCols(Long displayColId, Long columnId) {
			
			// Defensive check: ensure displayColId is not null
			if (displayColId == null) {
				logger.log(Level.WARNING, "Display column ID cannot be null");
				return;
			}
			
			// Fetch the row
			SelectQueryImpl updateSelectQuery = new SelectQueryImpl(Table.getTable("CustomReport_DisplayCols"));
			updateSelectQuery.addSelectColumn(Column.getColumn("CustomReport_DisplayCols", "*"));
			updateSelectQuery.setCriteria(new Criteria(Column.getColumn("CustomReport_DisplayCols", "DISPLAY_COLID"), displayColId, 0));
			
			try {
				DataObject resultDO = ResourcesUtil.getInstance().get(updateSelectQuery);
				
				if(resultDO != null && resultDO.containsTable("CustomReport_DisplayCols")) {
					Row row = resultDO.getFirstRow("CustomReport_DisplayCols");
					if(row != null) {
						row.set("COLUMN_ID", columnId);
						
						// Apply update
						resultDO.updateRow(row);
						ResourcesUtil.getInstance().update(resultDO);
						logger.log(Level.INFO, "Successfully updated display column ID: {0} with column ID: {1}", new Object[]{displayColId, columnId});
					}
				} else {
					logger.log(Level.WARNING, "No display column found with ID: " + displayColId);
				}
				
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Failed to update display column ID: " + displayColId, e);
			}
			
		}
		
		
		// Update the module id in the report details
		private void updateReportDetails(Long reportId, Long oldModuleId) {
			
			// Defensive check: ensure reportId is not null
			if (reportId == null) {
				logger.log(Level.WARNING, "Report ID cannot be null");
				return;
			}
			
			// Fetch the row
			SelectQueryImpl updateSelectQuery = new SelectQueryImpl(Table.getTable("CustomReport_Details"));
			updateSelectQuery.addSelectColumn(Column.getColumn("CustomReport_Details", "*"));
			updateSelectQuery.setCriteria(new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reportId, 0));
			
			try {
				DataObject updateDo = ResourcesUtil.getInstance().get(updateSelectQuery);
				
				if(updateDo != null && updateDo.containsTable("CustomReport_Details")) {
					Row row = updateDo.getFirstRow("CustomReport_Details");
					if(row != null) {
						row.set("MODULE_ID", oldModuleId);
						
						// Apply update
						updateDo.updateRow(row);
						ResourcesUtil.getInstance().update(updateDo);
						logger.log(Level.INFO, "Successfully updated report ID: " + reportId + " with old module ID: " + oldModuleId);
					}
				} else {
					logger.log(Level.WARNING, "No report found with ID: " + reportId);
				}
				
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Failed to update report ID: " + reportId, e);
			}
			
		}
		
		
		// Logs the reports that have no entries in their report type's table
		public void getDataLossReports() {
			
			// Logs every type 1, 3 or 4 report that has no row in the table defining its columns:
			// CustomReport_DisplayCols for type 1, MatrixReportDetails for 3,
			// AdvMatrixReportDetails for 4. It only logs and changes nothing.
			logger.log(Level.INFO, "=============== API Reports Migration :: Data Loss Reports Start ===============");
			
			
			SelectQuery customReportDetailsSelectQuery = new SelectQueryImpl(Table.getTable("CustomReport_Details"));
			customReportDetailsSelectQuery.addSelectColumn(Column.getColumn("CustomReport_Details", "*"));
			customReportDetailsSelectQuery.setCriteria(new Criteria(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"), Arrays.asList(1, 3, 4).toArray(), 8));
			
			try {
				
				DataObject customReportDetailsDo = ResourcesUtil.getInstance().get(customReportDetailsSelectQuery);
				
				if(customReportDetailsDo != null && customReportDetailsDo.containsTable("CustomReport_Details")) {
					
					Iterator customReportDetailsIter = customReportDetailsDo.getRows("CustomReport_Details");
					
					if(customReportDetailsIter != null) {	
						
						while (customReportDetailsIter.hasNext()) {
							Row customReportDetailsRow = (Row) customReportDetailsIter.next();	
							
							Long reportId = customReportDetailsRow.getLong("REPORTID");
							Long moduleId = customReportDetailsRow.getLong("MODULE_ID");
							Long reportTypeId = customReportDetailsRow.getLong("REPORTTYPE_ID");
							String reportName = customReportDetailsRow.getString("REPORT_NAME");
							
							// Define the check table
							String checkTableName = null;
							
							// Pick the check table by report type
							switch(reportTypeId.intValue()) {
								case 1:
									checkTableName = "CustomReport_DisplayCols";
									break;
								case 3:
									checkTableName = "MatrixReportDetails";
									break;
								case 4:
									checkTableName = "AdvMatrixReportDetails";
									break;
								default:
									logger.log(Level.INFO, "Invalid report type ID: " + reportTypeId);
									break;
							}
							
							// Check if the report has any entries in the check table
							if(checkTableName != null && checkForEmptyRecords(checkTableName, reportId)) {
								logger.log(Level.INFO, "Data Loss Report ID: " + reportId + " Module ID: " + moduleId + " Report Type ID: " + reportTypeId);
								logger.log(Level.INFO, "No entries found for report ID: " + reportId + "| report name : " + reportName);
							} else {
								logger.log(Level.INFO, "Entries found for report ID: " + reportId);
							}
							
						}
						
					}
				
				}
				
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Failed to fetch report details", e);
			}
			
			logger.log(Level.INFO, "=============== API Reports Migration :: Data Loss Reports End ===============");
			
		}
		
		
		// Helper method to check if no record of the report exists in the table
		private boolean checkForEmptyRecords(String tableName, Long reportId) {
			
			// Null arguments count as empty. A query failure is logged and counts as not empty, so
			// a report is logged as data loss only when the lookup succeeded and found no rows.
			if(reportId == null || tableName == null) {
				return true;
			}
			
			String REPORTID = "REPORTID";
			
			// Select query
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
			selectQuery.setCriteria(new Criteria(Column.getColumn(tableName, REPORTID), reportId, 0));
			
			try {
				
				// Fetch the data
				DataObject result = ResourcesUtil.getInstance().get(selectQuery);
				
				// If no entries are found
				if((result == null) || (result != null && !result.containsTable(tableName))) {
					return true;
				}
				
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Failed to fetch display cols", e);
			}
			
			// Default return value
			return false;
		}
}
