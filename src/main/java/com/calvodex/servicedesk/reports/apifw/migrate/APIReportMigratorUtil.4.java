package com.calvodex.servicedesk.reports.apifw.migrate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class APIReportMigratorUtil {

    private final Logger logger = Logger.getLogger(APIReportMigratorUtil.class.getName());

    //******************* PRODUCT TYPE UDF Changes *********************//
    /**
     * Updates the module IDs of custom reports created on 'All Computers' and its sub-modules
     * to the module IDs now registered in Report_Modules.
     *
     * @throws Exception
     */
    private void handleCustomReportsModuleId() throws Exception {
        try {
            logger.log(Level.INFO, "API Reports Migration :: Updating new module IDs for All Computers and its sub modules");
            HashMap<Long, String> allComputersModuleDetails = getAllComputersModulesDetails();

            //Module IDs 23 and 24 are left out
            allComputersModuleDetails.remove(Long.valueOf(23));
            allComputersModuleDetails.remove(Long.valueOf(24));

            // Only custom reports of these report types get their MODULE_ID rewritten; other
            // report types keep the old ID.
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
                    Row row = dObj.getRow("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "ENTITY_NAME"), moduleEntry.getValue(), 0));
                    long newModuleID = row.getLong("MODULE_ID");

                    //Updating Module Id in CustomReport_Details table
                    UpdateQuery updateQuery = new UpdateQueryImpl("CustomReport_Details");
                    updateQuery.setUpdateColumn("MODULE_ID", newModuleID);
                    // Each update matches on the old module ID from getAllComputersModulesDetails
                    // and writes the ID now registered in Report_Modules for the same entity name.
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
            // Logged and rethrown, so the caller decides whether the migration stops.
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
                    // Values already stored as JSON by an earlier run fail to parse and are
                    // skipped silently, so a rerun never converts a row twice. Negative numbers
                    // are also left as they are.
                    long memory = Long.parseLong(memoryValue);
                    if (memory >= 0) {
                        // Bytes to MB with integer division, which truncates. For example,
                        // 2147483648 gives 2048, and anything under 1048576 gives 0.
                        memory = memory / 1024 / 1024;
                        r.set("VALUE", new JSONObject().put("value", String.valueOf(memory)).put("unit", "MB").toString());
                        dObj.updateRow(r);
                        updateNeeded = true;
                    }
                } catch (Exception e) {
                }
            }
            // The write runs only when at least one row was rewritten, so a pass with nothing to
            // convert performs no update.
            if (updateNeeded) {
                DataAccessUtil.getInstance().update(dObj);
            }

            // Shared by the FLASHSIZE and NVRAMSIZE passes. It limits both passes to router and
            // switch submodules.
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
                        // The number is kept unchanged and only labelled as KB; no division
                        // happens here, unlike the data type pass above.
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
                        // Kept unchanged and labelled as MB.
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
        // Only elements 0 and 2 of mapping are read here: column ID to table column name, and
        // entity name to its column IDs.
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

            if (entityTableSchemaChanges != null) {
                // Asset entities also take the changes under "asset_asset". They are applied after
                // the entity's own map, so on a shared key the asset_asset mapping wins.
                if (entityname.contains("asset")) {
                    entityTableSchemaChanges.putAll(assetEntityCommonTableSchemaChanges);
                }
                // Entity-specific changes are added after the common ones, so on a shared key the
                // entity's mapping replaces the common mapping.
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
                                // Written into mapping.get(0) in place, so the caller sees the
                                // renamed table columns through its own list. For example, a
                                // column mapped to "A.X" becomes "B.Y" when the merged changes
                                // hold "A.X" -> "B.Y".
                                reportColumnIdAndTableMapping.put(columnId, tableSchemaChanges.get(tableColumnName));
                            }
                        }
                    }
                });
            }
        }
    }

    public HashMap<Long, String> getReportCriteriaNames() throws Exception {
        // Built once from ReportCriteria and cached against that table. The map is criteria ID to
        // criteria name.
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

    public HashMap<String, HashMap<String, Long>> getUDFValuesFromColumnAliases() throws Exception {
        logger.log(Level.INFO, "API Reports Migration :: Fetching Id and values of options of selectable UDF fields");
        // The cache key includes the current helpdesk from MDHThreadLocal, so each helpdesk builds
        // and reads its own map.
        HashMap<String, HashMap<String, Long>> udfFieldIdValues = (HashMap<String, HashMap<String, Long>>) CacheUtil.getFromCache("COLUMNALIASES_FIELD_VALUES_" + MDHThreadLocal.getHelpdesk());

        if (udfFieldIdValues == null) {
            udfFieldIdValues = new HashMap<>();
            // Only these field types have options in UDF_PickListValues, so only they are
            // collected.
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
                    // The key has the form "TABLENAME.COLUMNNAME", the same form used for
                    // reference tables in getReferEntityUDFFieldIdValues, so both sources share
                    // one map.
                    String tableColumnName = String.valueOf(fieldName.append(columnAliasesRow.getString("TABLENAME")).append(".").append(columnAliasesRow.getString("COLUMNNAME")));
                    Criteria fieldIdCriteria = new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"), columnAliasesRow.getLong("COLUMNALIASESID"), 0);
                    Iterator iterator = dataObject.getRows("UDF_PickListValues", fieldIdCriteria);

                    while (iterator.hasNext()) {
                        Row pickListValuesRow = (Row) iterator.next();
                        HashMap<String, Long> columnAndValuesMapping = udfFieldIdValues.getOrDefault(tableColumnName, new HashMap<>());
                        // Option value mapped to its PickListID. When two options of one field
                        // share a value, the last row read wins.
                        columnAndValuesMapping.put(pickListValuesRow.getString("VALUE"), pickListValuesRow.getLong("PickListID"));
                        udfFieldIdValues.put(tableColumnName, columnAndValuesMapping);
                        fieldName.setLength(0);
                    }
                }
            }

            // Reference-table names are merged into the same map after the pick-list options. On a
            // shared key and value, the reference row ID replaces the PickListID.
            getReferEntityUDFFieldIdValues(udfFieldIdValues);
            // Cached against ColumnAliases only, so the cached map is rebuilt on changes to that
            // table and not on changes to pick-list or reference-table rows.
            CacheUtil.addToCache("COLUMNALIASES_FIELD_VALUES_" + MDHThreadLocal.getHelpdesk(), udfFieldIdValues, Arrays.asList("ColumnAliases"));
        }
        logger.log(Level.INFO, "API Reports Migration :: Id and values of options of selectable UDF fields : {0}", udfFieldIdValues);
        return udfFieldIdValues;
    }

    /**
     * Adds a "TABLE.NAMECOLUMN" -> (name -> row ID) map to udfFieldIdValues for each reference
     * table, so reference-type values can be turned into IDs just like pick-list options.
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
        // Custom configurations are added after the fixed tables. A module whose primary field
        // lives in one of those tables replaces that table's ID/name column pair.
        for (SDModule sdModule : customConfigurations) {
            Field idField = sdModule.getIdentifierField();
            Field field = EntityFields.getFieldByName(sdModule, sdModule.getPrimaryField());
            // Modules whose primary field cannot be resolved are skipped and add no entry.
            if (field != null) {
                referFieldsTableColumns.put(field.getTableName(), new AbstractMap.SimpleEntry<>(idField.getColumnName(), field.getColumnName()));
            }
        }

        for (Map.Entry<String, Map.Entry<String, String>> entry : referFieldsTableColumns.entrySet()) {
            String tableName = entry.getKey();
            String idColumn = entry.getValue().getKey();
            String nameColumn = entry.getValue().getValue();

            String tableColumnName = String.valueOf(new StringBuilder(tableName).append(".").append(nameColumn));

            // Existing entries for the same key are kept and extended rather than replaced.
            HashMap<String, Long> columnAndValuesMapping = udfFieldIdValues.getOrDefault(tableColumnName, new HashMap<>());

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addSelectColumn(Column.getColumn(tableName, idColumn));
            selectQuery.addSelectColumn(Column.getColumn(tableName, nameColumn));

            // SDOrganization is the only table read through a join; it pairs each organization
            // with SiteDefinition on ORG_ID = SITEID.
            if ("SDOrganization".equals(tableName)) {
                Join join = new Join("SDOrganization", "SiteDefinition", new String[]{"ORG_ID"}, new String[]{"SITEID"}, 2);
                selectQuery.addJoin(join);
            }

            DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
            // A table that returns no rows adds no key at all, so callers cannot tell an empty
            // table from an unknown one.
            if (dataObject.containsTable(tableName)) {
                Iterator iterator = dataObject.getRows(tableName);
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    // Duplicate names within a table keep the ID of the last row read.
                    columnAndValuesMapping.put(row.getString(nameColumn), row.getLong(idColumn));
                }
                udfFieldIdValues.put(tableColumnName, columnAndValuesMapping);
            }
        }

    }

}
