package com.calvodex.servicedesk.reports.apifw.migrate;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Helpers for moving reports onto API entity field names: they map old report columns to API field
 * paths and find report rows whose column names are still unset.
 */
public class APIReportMigratorUtil {

	private static APIReportMigratorUtil apiReportMigratorUtil = null;
	private final Logger logger = Logger.getLogger(APIReportMigratorUtil.class.getName());

	public HashMap<Long, String> getAssetDynamicReferEntities(){
		// The map is cached under ASSET_DYNAMIC_REFER_ENTITIES and tied to the APIMAPPING table,
		// so after the first complete build it is rebuilt only once that cache entry is gone.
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
			// Only asset category user-defined fields that reference another entity are taken.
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
				DataObject apiMappingDO = getAPIMappingDO(columnAliasesId);
				// Aliases with no APIMAPPING row are skipped, so they add no entry.
				if(apiMappingDO != null && apiMappingDO.containsTable("APIMAPPING")){
					Row apiMappingRow = apiMappingDO.getFirstRow("APIMAPPING");
					String tableName = apiMappingRow.getString("OLDTABLENAME");
					String columnName = apiMappingRow.getString("OLDCOLUMNNAME");
					// The old table and column are resolved to the report column that finally
					// holds the data, following any sub module redirection.
					Long reportColumnId = getReportColumnId(tableName, columnName);
					if(reportColumnId != null){
						// The key is the report column id and the value is the API path, for
						// example API_NAME "cost" gives "udf_fields.cost". When two aliases
						// resolve to the same column, the later row wins.
						reportAPIMapping.put(reportColumnId,"udf_fields."+apiName);
					}
				}
			}
			// This is reached only when every row was processed. On an exception the partly filled
			// map is still returned but is not cached, so the next call queries again.
			CacheUtil.addToCache("ASSET_DYNAMIC_REFER_ENTITIES", reportAPIMapping, Arrays.asList("APIMAPPING"));
		}catch (Exception e) {
			logger.log(Level.INFO, "API Reports Migration :: Exception on getting Asset Dynamic Refer Entities ",e);
		}
		return reportAPIMapping;
	}

	/**
	 * Returns null when the query fails, and callers must check for that.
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
	 * Returns null when no report column matches, when the MAP2SUBMODULE chain leads to a sub
	 * module with no columns, or on any error. A null MAP2SUBMODULE throws while unboxing, and the
	 * catch turns that into null as well.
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
			// Only the first matching row is used, even if several sub modules share the table and
			// column.
			if(dObj.containsTable("ReportColumnDetails")){
				Row reportColumnRow = dObj.getFirstRow("ReportColumnDetails");
				Long reportColumnId = reportColumnRow.getLong("COLUMN_ID");
				Long map2SubModule = reportColumnRow.getLong("MAP2SUBMODULE");
				// The Long is unboxed, so this is a numeric test against -1, which marks a column
				// with no mapped sub module.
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
	 * Unlike the other lookups, query errors reach the caller here instead of being logged.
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
				// The key is HELPDESKID, so only one Asset Product alias is kept per help desk,
				// and a later row replaces an earlier one.
				toReturn.put(helpdeskId, "udf_fields."+apiName);
			}
		}
		return toReturn;
	}

	/**
	 * Table names are matched without regard to case, and entries that are not TableDefinition are
	 * ignored.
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
	 * Any exception gives false, which means no post migration is run.
	 */
	public boolean isPostMigrationRequired() {
		try {
			return !getFailedReports().isEmpty() || isTablePresent("ResourceLocation") || !apiReportMigratorUtil.getFailedReports().isEmpty();
		}catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Maps each API field name to the path reports should use. A plain field maps to itself. A
	 * lookup field gets its lookup field appended, so "site" with lookup_field "name" becomes
	 * "site.name". A udf field is expanded into one self-mapped entry per inner field, such as
	 * "udf_fields.txt_a".
	 */
	HashMap<String, String> getMetaInfo(String entityName) throws Exception {
		HashMap transientObj = null;
		// Only the user entity gets the isReportMigration flag in the transient data of the
		// metainfo call.
		if ("user".equals(entityName)) {
			transientObj = new HashMap();
			transientObj.put("isReportMigration", true);
		}
		APIRequest apiRequest = SDPAPIUtil.invokeAPICall(entityName, null, EntityOperation.GET, new JSONObject().put("for", "reports"), null, "metainfo", true, null, false, transientObj);
		JSONObject fieldListFromMetaInfo = apiRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("metainfo").getJSONObject("fields");
		HashMap<String, String> metaInfoFieldsDetails = new HashMap<>();
		Iterator keys = fieldListFromMetaInfo.keys();
		while (keys.hasNext()) {
			String fieldName = (String) keys.next();
			JSONObject metaInfoFieldObj = fieldListFromMetaInfo.getJSONObject(fieldName);
			// An empty or missing type is treated as null, so such a field takes the plain branch
			// and maps to itself.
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
					// get throws when lookup_entity is absent, which aborts the whole metainfo
					// read.
					lookUpEntity = metaInfoFieldObj.get("lookup_entity");
					// Descriptive field lookups always use "description", whatever lookup_field
					// says.
					if (lookUpEntity.toString().endsWith("_descriptive_field")) {
						lookUpField = "description";
					} else {
						// optString yields an empty string when lookup_field is missing. The check
						// below then still passes, and the path ends with a bare dot.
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
	 * Display columns of API-backed report modules (IS_API true and ENTITY_NAME set) whose
	 * COLUMN_NAME is still null.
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

		// Report_Modules is joined under the alias New_Report_Modules, and the criteria and select
		// columns below must use that alias.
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
	 * A matrix report counts as failed when any one of its left group, top group or summary column
	 * names is null.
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
	 * Picks filter rows that still have a COLUMN_ID but no COLUMN_NAME. The variable names below
	 * describe the opposite of their criteria.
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
	 * Applies the same rule as the filter check to date filters: COLUMN_ID set but COLUMN_NAME
	 * null.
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
}
