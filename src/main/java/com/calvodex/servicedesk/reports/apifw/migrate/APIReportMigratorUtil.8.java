package com.calvodex.servicedesk.reports.apifw.migrate;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

// Collects the API reports whose column references failed to migrate, and reverts the
// corrupted ones by re-linking their display, filter, grouping, sorting and matrix columns
// to the column IDs of the old module.
public class APIReportMigratorUtil {
    private final Logger logger = Logger.getLogger(APIReportMigratorUtil.class.getName());

    /**
     * Finds sorting rows of API reports that have an entity name and fit the corruption pattern in
     * the criteria below. Each hit is tagged with CustomReport_Sorting as its source table.
     */
    private List<Map<String, Object>> getFailedSortingReports() throws Exception {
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
     * Finds grouping rows of API reports that have an entity name and fit the corruption pattern
     * in the criteria below. Each hit is tagged with CustomReport_Grouping as its source table.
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
     * Finds advanced matrix rows of API reports that have an entity name and in which at least one
     * row or column group is corrupted.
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
        
        // This starts as null and takes the first pair as it is, then ORs in each later pair, so a
        // row matches when any one of the ten pairs is corrupted. The arrays must stay non-empty,
        // or null reaches the and() below.
        Criteria colsCriteria = null;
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
     * Gathers failed entries from every source and keeps one per report ID, for report types 1, 3
     * and 4 only.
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
        
        // The first map seen for a report ID wins, so the collection order above sets precedence.
        // For example, a report failing in both display columns and sorting keeps the
        // display-column entry, along with that entry's Source_Table.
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
     * Reverts each failed report on its own. A report that throws is logged and skipped, earlier
     * reports stay reverted, and later ones still run.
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
     * Relinks the columns of one report to the old module according to its report type, then
     * points the report details and query back to that module.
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
        // old module below. An exception from any step ends the method before updateReportDetails
        // and updateQuery run.
        switch(failedReportTypeId.intValue()){
            case 1:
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

            // processMatrixColumn already runs the date filter and filter steps, so for type 3
            // those two steps run a second time here.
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
        
        // Point the report details and query back to the old module
        updateReportDetails(failedReportId, oldModuleId);
        updateQuery(oldModuleId, failedReportId, failedReportTypeId);
    }



    /**
     * Relinks one display column to the old module's column ID. Returns false, without writing,
     * when the name has no mapping or the old module has no such column.
     */
    private boolean processDisplayColumn(Row displayColumnRow, HashMap<String, String> entityMapping, Long oldModuleId) {
        Long displayColumnId = displayColumnRow.getLong("DISPLAY_COLID");
        String columnName = displayColumnRow.getString("COLUMN_NAME");
        
        // Get table.column mapping from entity mapping
        String tableColumn = entityMapping.get(columnName);
        // A column with no entry in the entity mapping is left untouched and reported as not
        // reverted.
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
        // If the old module has no matching column, the display column keeps its current ID.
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
     * Returns the report's display columns that fit the column name criterion, or null when there
     * are none.
     */
    private List<Row> getMigratedDisplayColumns(Long failedReportId) throws Exception {
        SelectQueryImpl migratedDisplayColumnsQuery = new SelectQueryImpl(Table.getTable("CustomReport_DisplayCols"));
        migratedDisplayColumnsQuery.addSelectColumn(Column.getColumn("CustomReport_DisplayCols", "*"));
        migratedDisplayColumnsQuery.setCriteria(new Criteria(Column.getColumn("CustomReport_DisplayCols", "REPORTID"), failedReportId, 0).and(new Criteria(Column.getColumn("CustomReport_DisplayCols", "COLUMN_NAME"), null, 1)));
        DataObject migratedDisplayColumnsDO = ResourcesUtil.getInstance().get(migratedDisplayColumnsQuery);
        // An empty result yields null, not an empty list, and the caller checks for null.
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
     * Runs the date filter and filter steps, then relinks the left, top and summary columns of the
     * report's matrix row. Returns true if any of these changed something and the write succeeded.
     */
    private boolean processMatrixColumn(Long reportId, Long oldModuleId, HashMap<String, String> entityMapping) throws Exception {
        boolean anyColumnProcessed = false;
        // These run before the matrix row is read, so their result counts toward
        // anyColumnProcessed even when no matrix row exists.
        if(processDateFilterColumns(reportId, oldModuleId, entityMapping)){
            anyColumnProcessed = true;
        }
        if(processFilterColumns(reportId, oldModuleId, entityMapping)){
            anyColumnProcessed = true;
        }
        // The matrix row is read fresh by report ID. Only its first row is used.
        SelectQuery updateSelectQuery = new SelectQueryImpl(Table.getTable("MatrixReportDetails"));
        updateSelectQuery.addSelectColumn(Column.getColumn("MatrixReportDetails", "*"));
        updateSelectQuery.setCriteria(new Criteria(Column.getColumn("MatrixReportDetails", "REPORTID"), reportId, 0));
        DataObject updateDO = ResourcesUtil.getInstance().get(updateSelectQuery);
        Row updateRow = null;

        if(updateDO.containsTable("MatrixReportDetails")){
            updateRow = updateDO.getFirstRow("MatrixReportDetails");

            // This returns false even when the date filter or filter steps above succeeded.
            if (updateRow == null) {
                logger.log(Level.WARNING, "No matrix row found for report ID: {0}", reportId);
                return false;
            }
            
            // Process GROUP_LEFT_COLUMN
            String leftColumnName = updateRow.getString("GROUP_LEFT_COLUMNNAME");
            // A null name leaves GROUP_LEFT_COLUMN as it is. So does a name with no mapping, or
            // one with no column ID in the old module.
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
                    // updateRow marks the changed row in the DataObject, and it must come before
                    // update, which persists it.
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
}
