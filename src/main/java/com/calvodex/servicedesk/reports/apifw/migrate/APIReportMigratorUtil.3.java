package com.calvodex.servicedesk.reports.apifw.migrate;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.swissqlapi.sql.parser.TokenMgrError;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.sdpswissql.OldSchemaReplacer;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Migration helpers that move reports onto the API report framework, then run the clean-up steps
 * in postMigrationOperations.
 */
public class APIReportMigratorUtil {

    /**
     * postMigrationOperations, updateColumnIdValueToNull and convertAsQueryReportForVMModules call
     * through this static field rather than through this.
     */
    private static APIReportMigratorUtil apiReportMigratorUtil = null;

    private final Logger logger = Logger.getLogger(APIReportMigratorUtil.class.getName());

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
            // When the value is JSON, the last dotted segment is dropped. For example,
            // "requester.department.name" becomes "requester.department".
            if (value != null && isJson) {
                // Value is JSON → drop the last dotted segment of the field name
                int lastDotIndex = existingFieldName.lastIndexOf('.');
                // A name with no dot, or whose only dot is at index 0, is returned unchanged.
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
        if (value == null || value.trim().isEmpty()) {
            return false;
        }

        try {
            String trimmedValue = value.trim();
            
            // Try parsing as array first (multiple values separated by commas)
            try {
                // Wrap the value in array brackets to parse as JSONArray
                String arrayJson = "[" + trimmedValue + "]";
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
            
            // The value parsed as an array of objects, but none of them had an "id" or a "name"
            // key.
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each getReportTablesList entry is "Table.Column". One select per table reads that column as
     * COLUMN_ID for the report, and the selects are chained into unions.
     */
    private Set<Long> getColumnsOfReport(Long reportId) throws SQLException, QueryConstructionException {
        try {
            SelectQuery baseQuery = null;
            SelectQuery subQuery = null;
            UnionQueryImpl baseUnionQuery = null;
            UnionQueryImpl finalUnionQuery = null;
            String[] tableColumnData = null;
            for (String columnData : getReportTablesList()) {
                // split takes a regex, so the dot must be escaped. Otherwise every character would
                // count as a separator.
                tableColumnData = columnData.split("\\.");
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

            logger.log(Level.FINE, "API Reports Migration :: Query to get all columnIds of Report Id: " + reportId + " is ===> " + RelationalAPI.getInstance().getSelectSQL(finalUnionQuery));
            // Column 2 is COLUMN_ID. Ids of 0 are skipped, and the Set merges ids found in more
            // than one table.
            Set<Long> columnIds = SDQueryExecutor.execQuery(finalUnionQuery, (SDQueryExecutor.SDDataSetTransformer<Set<Long>>) (ds -> {
                Set<Long> columnIdsList = new HashSet<>();
                while (ds.next()) {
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
            // Rethrown after logging, so the caller decides whether the migration stops.
            throw e;
        }
    }

    /**
     * Replaces the report's old definition with a query report that keeps the same REPORTID, so
     * the schedule mapping can point at it again.
     */
    public void updateQueryReportDetails(String query, Long reportId) throws Exception {
        ReportUtil reportUtil = ReportUtil.getInstance();
        DataObject reportScheduleMappingDO = ResourcesUtil.getInstance().constructDataObject();
        HashMap prevConfig = null;
        if (reportId != null) {
            // The schedule mapping and the previous config are read before deleteReport runs,
            // because the new rows are built from them.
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
        // This is the same type id that updateQueryReportsWithSchemaReplacer selects as query
        // reports.
        row1.set("REPORTTYPE_ID", 2L);
        row1.set("IS_PUBLIC", prevConfig.get("IS_PUBLIC"));
        row1.set("OWNERID", prevConfig.get("OWNERID"));
        row1.set("HELPDESKID", prevConfig.get("HELPDESKID"));

        if (!reportScheduleMappingDO.isEmpty()) {
            // The mapping is re-keyed to the reused REPORTID and saved in the same add as the new
            // report rows.
            reportScheduleMappingDO.set("ReportScheduleMapping", "REPORTID", row1.get("REPORTID"));
            DO.append(reportScheduleMappingDO);
        }

        DO.addRow(row1);

        Row row2 = new Row("CustomReportQuery");
        row2.set("REPORTID", row1.get("REPORTID"));
        // The same SQL is stored in all three query columns, so each database flavour reads the
        // same query.
        row2.set("REPORT_QUERY_MSSQL", query);
        row2.set("REPORT_QUERY_POSTGRESQL", query);
        row2.set("REPORT_QUERY", query);
        DO.addRow(row2);

        ResourcesUtil.getInstance().add(DO);
        logger.log(Level.INFO, "Query report details updated successfully for the report: {0}", reportId);
    }

    /**
     * Steps run in this order, and an exception from any of them skips the rest. Only the revert
     * step catches its own errors, so a failed revert does not stop the migration.
     */
    public void postMigrationOperations() throws Exception {
        handleMemoryFieldsInReportCriteria();
        convertAsQueryReportForVMModules();
        updateColumnIdValueToNull();
        handleCustomReportsModuleId();
        executeReportModulePendingTask();
        updateQueryReportsWithSchemaReplacer(getAllModuleIdsToBeMigrated());
        deletePendingTables();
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

    private void updateColumnIdValueToNull() throws Exception {
        logger.log(Level.INFO, "API Reports Migration :: Going to update Column Id values as NULL for API based module entries");
        UpdateQuery updateQuery = null;
        String[] tableColumnData = null;
        for (String tableColumnDetails : apiReportMigratorUtil.getReportTablesList()) {
            tableColumnData = tableColumnDetails.split("\\.");
            updateQuery = new UpdateQueryImpl(tableColumnData[0]);
            updateQuery.setUpdateColumn(tableColumnData[1], null);

            // The criteria column comes from getReportColumnDetails, keyed by the entry in upper
            // case. For example, "Foo.Bar" looks up "FOO.BAR".
            updateQuery.setCriteria(new Criteria(Column.getColumn(tableColumnData[0], (String) apiReportMigratorUtil.getReportColumnDetails().get(tableColumnDetails.toUpperCase())), null, 1));
            ResourcesUtil.getInstance().update(updateQuery);
            logger.log(Level.INFO, "Updated {0} as NULL in {1} table", new Object[]{tableColumnData[1], tableColumnData[0]});
        }
        logger.log(Level.INFO, "API Reports Migration :: Updated Column Id values as NULL for API based module entries");
    }

    private void convertAsQueryReportForVMModules() throws Exception {
        logger.log(Level.INFO, "API Reports Migration :: Virtual Machine and Virtual Hosts module reports are converted as Query reports begin");
        long moduleId = 0L, reportId = 0L;
        long reportTypeId = 0L;
        String report_query = null;
        // Picks reports of modules 23 and 24 whose REPORTTYPE_ID is 1, 3 or 4. Each one is
        // regenerated as SQL and saved through updateQueryReportDetails.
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


    private void deletePendingTables() throws Exception {
        try {
            // Each table is checked first, so a table that is already gone is logged instead of
            // failing the drop.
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
            // Rethrown after logging, so postMigrationOperations stops here.
            throw e;
        }
    }

    /**
     * Six fixed module keys come first, then the CMDB module names. The result is a list, so it is
     * not de-duplicated.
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

    public HashMap getReportEntityNames() {
        // Module id to ENTITY_NAME map, cached under a key tied to the Report_Modules table.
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
                // An empty result is not cached, so the next call queries again.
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
     * Runs each selected report's SQL through OldSchemaReplacer. The outcome of every report,
     * changed or failed, is recorded through CoreReportDesigner.addInFile.
     */
    public void updateQueryReportsWithSchemaReplacer(Set<Long> moduleIds) throws Exception {
        logger.log(Level.INFO, "API Reports Migration :: Updating Query reports with Schema replacer ");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomReport_Details"));
        selectQuery.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORTID"));
        selectQuery.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORT_TITLE"));
        Criteria criteria = new Criteria(Column.getColumn("CustomReport_Details", "OWNERID"), moduleIds.toArray(), 8);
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
            // Loaded before the loop so addInFile has the existing success and failure ids.
            crd.loadSuccessAndFailedReportIds();
            Iterator itr = dataObject.getRows("CustomReport_Details");
            while (itr.hasNext()) {
                // Reset for every row, so a report that fails is never recorded as changed because
                // of the report before it.
                isQueryChanged = false;
                Row row = (Row) itr.next();
                reportId = row.getLong("REPORTID");
                reportTitle = row.getString("REPORT_TITLE");
                logger.log(Level.INFO, "API Reports Migration :: Going to update schema replacer for the report : "+ reportId +" - "+ reportTitle);
                try {
                    oldQuery = ReportUtil.getObject().getReportQuery(reportId);
                    // The <SITE_CRITERIA> placeholder is replaced before parsing, since the
                    // replacer works on the final SQL text.
                    if (oldQuery.indexOf("<SITE_CRITERIA>") >= 0) {
                        oldQuery = RegExUtils.replaceAll(oldQuery,"<SITE_CRITERIA>",crd.getSiteCriteria(oldQuery));
                    }
                    OldSchemaReplacer replacer = (new OldSchemaReplacer(oldQuery)).replace();
                    isQueryChanged = replacer.isReplaced;
                    if (isQueryChanged){
                        // Newlines are flattened to spaces in the stored query.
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
                // Only changed queries are recorded as successes. Unchanged reports leave no
                // entry.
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
     * Fixed map of module id to asset name. It is built once and then served from the cache.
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

}
