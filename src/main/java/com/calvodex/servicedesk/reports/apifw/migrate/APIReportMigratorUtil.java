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

/**
 * Caches and looks up report tables, unsupported columns, column details,
 * module ids and table schema changes used during API report migration.
 */
public class APIReportMigratorUtil
{

    private final Logger logger = Logger.getLogger(APIReportMigratorUtil.class.getName());

    private static APIReportMigratorUtil apiReportMigratorUtil = null;
	
	private List<String> reportsTableList = null;
	private ArrayList<String> unSupportedColumns = null;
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
	 * Created on first call and shared afterwards. The caches and the migration flag all live on
	 * this one instance.
	 */
	public static APIReportMigratorUtil getInstance()
	{
		if(apiReportMigratorUtil == null)
		{
			apiReportMigratorUtil = new APIReportMigratorUtil();
		}
		return apiReportMigratorUtil;
	}

	/**
	 * Clearing only drops the cache; the next getter call rebuilds the same fixed contents.
	 */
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
	 * Union of every module id found by getModuleIdToBeMigrated. The getter returns this same set,
	 * not a copy.
	 */
	private Set<Long> moduleIdsToBeMigrated = new HashSet<>();

	public Set<Long> getAllModuleIdsToBeMigrated()
	{
		return moduleIdsToBeMigrated;
	}

	private List<String> getReportTablesList()
	{
		logger.log(Level.INFO, "API Reports Migration :: get reports table list");
		if(reportsTableList == null)
		{
			// Arrays.asList gives a fixed-size list, so adding to the returned list throws
			// UnsupportedOperationException. Spellings such as COULMN are matched as text and must
			// stay exactly as they are.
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

	public ArrayList<String> getUnsupportedColumnDetails()
	{
		logger.log(Level.INFO, "API Reports Migration :: get unsupported column details");
		// Built once and cached. The returned list is the cached object itself, so changes made by
		// a caller persist until clearUnsupportedColumnsList.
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

	private HashMap<String,String> reportColumnDetails = null;
	
	/**
	 * Keys are upper-case TABLE.COLUMN, while getReportTablesList uses mixed case, so matching one
	 * against the other needs the case normalised. Each value is the name column paired with that
	 * id column.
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

	public HashMap<Long, List<Long>> getModuleIdToBeMigrated() throws Exception {
		logger.log(Level.INFO, "API Reports Migration :: Fetching Module Ids for Migration");
		HashMap<Long, List<Long>> moduleIdsMap = new HashMap<>();
		DataObject helpDeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
		if(helpDeskDO.containsTable("HelpDeskDetails")) {
			Iterator itr = helpDeskDO.getRows("HelpDeskDetails");
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				long helpDeskId = row.getLong("ID");
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Report_Modules"));
				selectQuery.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_ID"));
				selectQuery.addSelectColumn(Column.getColumn("Report_Modules", "PARENT_ID"));
				selectQuery.addSortColumn(new SortColumn("Report_Modules", "PARENT_ID", true, false, true));
				List<Long> moduleIds = new ArrayList<>();
				try {
					// Selects non-API modules that have an entity name and belong either to this
					// help desk or to none. Modules with a null HELPDESKID therefore appear in
					// every help desk's list.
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
					// Help desks without modules get no map entry. The shared set only grows here
					// and is never cleared in this class, so repeated calls accumulate ids.
					if(!moduleIds.isEmpty()) {
						moduleIdsMap.put(helpDeskId, moduleIds);
						moduleIdsToBeMigrated.addAll(moduleIds);
					}
				} catch (Exception e) {
					// A failed query for one help desk is logged and skipped. That help desk is
					// then absent from the map, and the remaining help desks are still processed.
					logger.log(Level.INFO, "API Reports Migration :: Exception occurred on getting module ids for helpDeskId : "+helpDeskId);
				}
			}
		}
		logger.log(Level.INFO, "API Reports Migration :: Module Ids to be Migrated: {0}", moduleIdsMap);
		return moduleIdsMap;
	}

	public List<Object> getTableSchemaChanges() throws Exception {
		logger.log(Level.INFO, "API Reports Migration :: Fetching Table Schema Changes");
		HashMap<String, HashMap<String, String>> schemaChangesMap = new HashMap<>();
		HashMap<String, String> tableSchemaChanges = new HashMap<>();
		HashMap<String, ArrayList<String>> oldAndNewColumnDetailsForAdditionalFields = new HashMap<>();
		DataObject apiMappingDO = DataAccessUtil.getInstance().get("APIMAPPING", (Criteria) null);
		if(apiMappingDO.containsTable("APIMAPPING")) {
			Iterator itr = apiMappingDO.getRows("APIMAPPING");
			String oldSchema = null, newSchema = null, entityName = null;
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				entityName = (String) row.getString("ENTITYNAME");
				// Keys have the form TABLE.COLUMN. A null name part is concatenated as the text
				// "null" rather than failing.
				oldSchema = (String) row.getString("OLDTABLENAME") + "." + (String) row.getString("OLDCOLUMNNAME");
				newSchema = (String) row.getString("NEWTABLENAME") + "." + (String) row.getString("NEWCOLUMNNAME");
				// When several rows rename the same old column, the first row wins in this flat
				// map. The per-entity map below keeps the last row for that entity instead.
				if(!tableSchemaChanges.containsKey(oldSchema)){
					tableSchemaChanges.put(oldSchema, newSchema);
				}
				HashMap<String,String> entitySchemaChanges = schemaChangesMap.getOrDefault(entityName, new HashMap<>());
				entitySchemaChanges.put(oldSchema, newSchema);
				schemaChangesMap.put(entityName, entitySchemaChanges);
				// Every old column gets an entry, even an empty list when the entity name contains
				// neither "asset" nor "cmdb". "asset" is tested first, so a name containing both
				// gets only the asset_ prefix. Example: old A.B mapped to C.D for an asset entity
				// gives "A.B" -> ["asset_C.D"].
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
		// Callers read the result by position: 0 is the flat old-to-new map, 1 is keyed by entity
		// name, and 2 holds the prefixed new columns for each old column. The list is fixed-size.
		return Arrays.asList(tableSchemaChanges,schemaChangesMap,oldAndNewColumnDetailsForAdditionalFields);
	}

	public HashMap<Long, String> getCMDBModuleIds() throws Exception {
		// Uses the lookup scoped to the current help desk.
		return getCMDBModuleIds(false);
	}

	public HashMap<Long, String> getCMDBModuleIds(boolean forPatchValidation) throws Exception {
		logger.log(Level.INFO, "API Reports Migration :: Fetching CMDB Module Ids");
		HashMap<Long, String> moduleIdsMap = null;
		// With forPatchValidation, the cache key has no help desk suffix and rows come from every
		// help desk. Otherwise both the key and the query are scoped to the current thread's help
		// desk, so the two results are cached separately.
		if(forPatchValidation) {
			moduleIdsMap = (HashMap<Long, String>)CacheUtil.getFromCache("CMDB_MODULE_MAP");
		}else {
			moduleIdsMap = (HashMap<Long, String>)CacheUtil.getFromCache("CMDB_MODULE_MAP" + "_" + MDHThreadLocal.getHelpdesk());
		}
		// On a cache miss the tree is rebuilt from module 1000, which is always in the result
		// under the name "ae.cmdb". Every descendant maps MODULE_ID to MODULE_NAME.
		if(moduleIdsMap == null) {
			moduleIdsMap = new HashMap<>();
			moduleIdsMap.put(1000l, "ae.cmdb");
			ArrayList<Long> moduleIds = new ArrayList<>();
			moduleIds.add(1000l);
			// moduleIds grows while iterating, so children of newly found modules are visited too
			int size = moduleIds.size();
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
						// Raising the bound here is what lets the for loop reach this child.
						// Without it, only direct children of module 1000 would be read, not
						// deeper descendants.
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

	public Set<String> getAssetModuleEntityNames() throws Exception {
		Set<String> assetEntityNames = (Set<String>)CacheUtil.getFromCache("ASSET_ENTITY_NAMES");
		if(assetEntityNames == null) {
			assetEntityNames = new HashSet<String>();
			SelectQuery sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
			sql.addSelectColumn(Column.getColumn("Report_Modules","MODULE_ID"));
			sql.addSelectColumn(Column.getColumn("Report_Modules","ENTITY_NAME"));
			// "*" is the wildcard in this LIKE pattern, so any entity name containing "asset"
			// matches. Names are kept in a set, so duplicates across modules collapse.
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
}
