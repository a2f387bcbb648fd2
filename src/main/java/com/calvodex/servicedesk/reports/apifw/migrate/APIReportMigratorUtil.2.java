package com.calvodex.servicedesk.reports.apifw.migrate;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APIReportMigratorUtil {

	private final Logger logger = Logger.getLogger(APIReportMigratorUtil.class.getName());
	private static APIReportMigratorUtil apiReportMigratorUtil = null;
	
	/**
	 * Groups report module names with their entity names for the current helpdesk. One module name
	 * can map to several entities, such as an asset entity and a user entity. The result is cached
	 * per helpdesk, and the cache is tied to the Report_Modules table.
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

			// Picks modules whose entity name matches asset or user, plus every CMDB module id,
			// whatever its entity name.
			Criteria cri = new Criteria(Column.getColumn("Report_Modules", "ENTITY_NAME"), "*asset*", 2);
			cri = cri.or(new Criteria(Column.getColumn("Report_Modules", "ENTITY_NAME"), "user", 2));
			cri = cri.or(new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), getCMDBModuleIds().keySet().toArray(), 8));
			sql.setCriteria(cri);
			DataObject dObj = DataAccessUtil.getInstance().get(sql);
			if (dObj.containsTable("Report_Modules")) {
				moduleNameAndEntityNameMap = new HashMap<String, Set<String>>();
				Iterator itr = dObj.getRows("Report_Modules");
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					String moduleName = row.getString("MODULE_NAME");
					String entityName = row.getString("ENTITY_NAME");
					// Rows without an entity name add nothing, so their module name never gets a
					// key in the map.
					if(entityName == null) {
						continue;
					}
					Set<String> entityList = moduleNameAndEntityNameMap.getOrDefault(moduleName, new HashSet<String>());
					entityList.add(entityName);
					moduleNameAndEntityNameMap.put(moduleName, entityList);
				}
			}
			// This runs even when the query returned no Report_Modules rows. In that case the
			// value cached is still null.
			CacheUtil.addToCache("MODULE_NAME_AND_ENTITY_NAMES_MAP_" + MDHThreadLocal.getHelpdesk(), moduleNameAndEntityNameMap, Arrays.asList(new String[] { "Report_Modules" }));
		}
		return moduleNameAndEntityNameMap;
	}
	
	/**
	 * Moves each tabular CMDB report to the module whose entity owns all of its columns. If one
	 * entity does, the stored MODULE_ID is rewritten. If none does, the report is turned into a
	 * query report instead.
	 */
	public void updateAssetModuleReports(List<Object> mappings, List<Object> entityrelatedMapping, HashMap<Long, String> columnIdAndOldSchema) throws Exception {

		logger.log(Level.INFO, "API Reports Migration :: Classifying Asset module Reports from older modules Starts");
		HashMap<Long, ArrayList> columnIdAndUDFColumnMapping = (HashMap<Long, ArrayList>) getTableSchemaChanges().get(2);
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
				Set<Long> columnIds = getColumnsOfReport(reportId);
				// A report with no columns cannot be classified, so its module is left as it is.
				if(columnIds.isEmpty()) {
					logger.log(Level.INFO, "API Reports Migration :: No columns available for the report : {0}", reportId);
					continue;
				}
				newModuleId = getModuleIdForReport(reportId, oldModuleName, oldModuleId, reportTypeId, columnIds, mappings, entityrelatedMapping, columnIdAndUDFColumnMapping, columnIdAndOldSchema, assetProductAPIName);
				// Zero is returned when no single entity covers every column, including after a
				// query report conversion. In that case MODULE_ID stays as it was.
				if (newModuleId == 0 || newModuleId == oldModuleId) {// No new module id or module not changed, continue with the next
					continue;
				}
				// Update module id
				UpdateQuery updateQuery = new UpdateQueryImpl("CustomReport_Details");
				updateQuery.setCriteria(new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reportId, 0));
				updateQuery.setUpdateColumn("MODULE_ID", newModuleId);
				DataAccessUtil.getInstance().update(updateQuery);
				logger.log(Level.INFO, "API Reports Migration :: Module Id is updated from {0} to {1}", new Object[] {oldModuleId, newModuleId});
			}
		}
		logger.log(Level.INFO, "API Reports Migration :: Classifying Asset module Reports from older modules Ends");
	}

	/**
	 * Counts how many of the report's columns each candidate entity (asset, CMDB, user) can serve.
	 * A column may count for more than one entity.
	 */
	private long getModuleIdForReport(long reportId, String oldModuleName, long oldModuleId, long reportTypeId, Set<Long> columnIds, List<Object> mappings, List<Object> entityrelatedMapping, HashMap<Long, ArrayList> columnIdAndUDFColumnMapping, HashMap<Long, String> columnIdAndOldSchema, String assetProductAPIName) throws Exception {

		logger.log(Level.FINE, "API Reports Migration :: Fetching respective moduleId for old module : {0} - {1}", new Object[] {oldModuleId, oldModuleName});
		HashMap<Long, String> reportColumnIdAndTableMapping = (HashMap<Long, String>) mappings.get(0);
		HashMap<String, String> entityTableAndFieldMapping = (HashMap<String, String>) entityrelatedMapping.get(0);
		HashMap<String, Set<String>> entiytNameAndFieldListMapping = (HashMap<String, Set<String>>) entityrelatedMapping.get(1);
		HashMap<String, Long> entityNameAndModuleIdMapping = (HashMap<String, Long>) mappings.get(1);

		long moduleId = 0l;
		int assetFieldsCount = 0, cmdbFieldsCount = 0, userFieldsCount = 0, orphanFieldsCount = 0;
		String assetEntityName = null, cmdbEntityName = null, userEntityName = null, tableDetails, fieldName;
		Set<String> assetEntityFieldList = null, cmdbEntityFieldList = null, userEntityFieldList = null;
		logger.log(Level.INFO, "API Reports Migration :: Getting Entity name(s) for the old module : " + oldModuleName);
		Set<String> entityList = getCMDBAssetUserModuleNamesAndEntityName().get(oldModuleName);
		logger.log(Level.INFO, "API Reports Migration :: Entity List for the Module: {0} is:\n{1}", new Object[] {oldModuleName, entityList});
		for (String entityName : entityList) {
			// One entity name may contain both "asset" and "cmdb" and then fill both slots.
			if (entityName.contains("asset")) {
				assetEntityName = entityName;
				assetEntityFieldList = entiytNameAndFieldListMapping.get(assetEntityName);
				if (assetEntityFieldList == null) {
					// Falls back to reading the entity definition when the precomputed mapping has
					// no field list. This may still yield null if that lookup fails.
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
			// Both user and people entities are looked up under the fixed name "user". This name
			// is also the key used for the module id later.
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
			// UDF columns resolve through the old schema name to one or two physical column names.
			// For example, ["asset_x", "cmdb_x"] gives the asset side "asset_x" and the CMDB side
			// "cmdb_x", taken from index 1 because index 0 lacks the cmdb_ prefix.
			ArrayList<String> columnDetails = columnIdAndUDFColumnMapping.get(columnIdAndOldSchema.get(columnId));
			if (columnDetails != null && !columnDetails.isEmpty()) {
				assetColumnDetails = columnDetails.get(0).toLowerCase().startsWith("asset_") ? columnDetails.get(0) : columnDetails.size() == 2 ? columnDetails.get(1) : null;
				cmdbColumnDetails = columnDetails.get(0).toLowerCase().startsWith("cmdb_") ? columnDetails.get(0) : columnDetails.size() == 2 ? columnDetails.get(1) : null;

				assetUDFFieldName = assetColumnDetails != null ? entityTableAndFieldMapping.get(assetColumnDetails.replace("asset_", "")) : null;
				cmdbUDFFieldName = cmdbColumnDetails != null ? entityTableAndFieldMapping.get(cmdbColumnDetails.replace("cmdb_", "")) : null;
			}
			// Lookup order for the asset field: the UDF mapping first, then dynamic refer fields,
			// then the plain old schema mapping.
			if(assetUDFFieldName == null) {
				assetUDFFieldName = getAssetDynamicReferEntities().get(columnId);
			}
			if(assetUDFFieldName == null) { // Not a dynamic refer field, fall back to the old schema mapping
				assetUDFFieldName = entityTableAndFieldMapping.get(columnIdAndOldSchema.get(columnId));
			}
			tableDetails = reportColumnIdAndTableMapping.get(columnId);
			fieldName = entityTableAndFieldMapping.get(tableDetails);
			// An unsupported column is still part of totalColumns. It can never reach any entity's
			// count, so a single one forces conversion to a query report.
			if(fieldName == null && assetUDFFieldName == null && cmdbUDFFieldName == null)
			{
				unsupportedFields.put(columnId, reportColumnIdAndTableMapping.get(columnId));
				continue;
			}
			// The component name column is matched on the CMDB side against the asset product
			// field name.
			if(tableDetails.startsWith("ComponentDefinition.COMPONENTNAME"))
			{
				cmdbUDFFieldName = assetProductAPIName;
			}
			if (assetEntityFieldList != null && ((assetUDFFieldName != null && (assetEntityFieldList.contains(assetUDFFieldName))) || assetEntityFieldList.contains(fieldName))) {
				assetFieldsCount++;
				isFieldAvailable = true;
				if(assetUDFFieldName != null)
				{
					// From here on, tableDetails holds the physical UDF column. The CMDB and user
					// keys for this column are built from that value.
					tableDetails = assetColumnDetails;
					assetColumnIdAndFieldName.put(columnId, assetUDFFieldName);
				}
				assetFields.put(columnId+"."+tableDetails, fieldName);
			}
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
		// A module is chosen only when one entity covers every column. Asset is checked first,
		// then user, then CMDB.
		int totalColumns = columnIds.size();	
		
		if (assetFieldsCount == totalColumns) {
			moduleId = entityNameAndModuleIdMapping.get(assetEntityName);
			// UDF column names in the report are rewritten to the new entity's field names before
			// the caller changes MODULE_ID.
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
			// A failure to generate the SQL is logged and swallowed. The report is then left
			// unconverted and its module unchanged, since zero is returned.
			try {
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
	 * Lists the field names of an entity. Each field of a UDF holder is listed as
	 * "holder.udfField", and other fields by their own name.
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
						name = builder.append(field.getName()).append(".").append(udfField.getName()).toString();
						// Clears the shared builder so the next UDF name does not carry the
						// previous one.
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
			// If the lookup fails before the set is created, null is returned. A later failure
			// returns the names collected so far.
			logger.log(Level.INFO, "API Reports Migration :: Exception on getting fields list of the entity : {0}", entityName);
		}
		return entityFieldsList;
	}
	
	/**
	 * For every "table.idColumn" entry in the report column details, the mapped name column is set
	 * to the new field name. Only rows matching both the column id and this report are changed, so
	 * other reports using the same column id keep their values.
	 */
	private void updateUDFFieldsColumnName(HashMap<Long, String> columnIdAndFieldNameMapping, Long reportId) throws Exception {

		HashMap<String, String> columnDetails = apiReportMigratorUtil.getReportColumnDetails();
		for (String columnDetail : columnDetails.keySet()) {
			// Only the first two dot-separated parts of the key are used.
			String tableName = columnDetail.split("\\.")[0];
			String IdColumn = columnDetail.split("\\.")[1];
			String columnName = columnDetails.get(columnDetail);
			logger.log(Level.FINE, "MIGRATION START ==> " + tableName + " - " + columnName);

			for (Map.Entry<Long, String> idFieldNameDetails : columnIdAndFieldNameMapping.entrySet()) {
				String fieldName = idFieldNameDetails.getValue();
				String originalFieldName = fieldName;
				
				// For CustomReportFilterColumns, the column name is chosen based on the filter value of the same column ID
				if("CustomReportFilterColumns".equalsIgnoreCase(tableName)) {
					// fieldName is reset from the mapping on every pass. A filter-based choice
					// therefore only applies to this filter table row.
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
	
}
