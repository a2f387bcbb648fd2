package com.calvodex.servicedesk.reports.apifw.migrate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.utils.RowMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Migration helper that rewrites stored column ids in report tables by resolving each row's
 * COLUMN_NAME through an entity mapping to a column id for the old module.
 */
public class APIReportMigratorUtil {
    
    private final Logger logger = Logger.getLogger(APIReportMigratorUtil.class.getName());
    
    private HashMap<String,String> reportColumnDetails = null;

    /**
     * Process filter columns for a report
     * 
     * @param reportId Report ID
     * @param oldModuleId Old module ID
     * @param entityMapping Entity mapping
     * @return true if any columns were processed, false otherwise
     */
    private boolean processFilterColumns(Long reportId, Long oldModuleId, HashMap<String, String> entityMapping) throws Exception {
        logger.log(Level.INFO, "Processing filter columns for report ID: {0}", reportId);
        
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("CustomReportFilterColumns"));
        query.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "*"));
        query.setCriteria(new Criteria(Column.getColumn("CustomReportFilterColumns", "REPORTID"), reportId, 0));
        DataObject resultDO = ResourcesUtil.getInstance().get(query);
        
        // Rows are changed in the DataObject one by one and persisted with a single update call
        // only if at least one row got a new id.
        boolean anyProcessed = false;
        if (resultDO.containsTable("CustomReportFilterColumns")) {
            Iterator iterator = resultDO.getRows("CustomReportFilterColumns");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String columnName = row.getString("COLUMN_NAME");
                // Rows without a column name are left as they are; rows whose name cannot be
                // resolved keep their old COLUMN_ID.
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
                // A failed write returns false just like "nothing to update", so callers cannot
                // tell the two apart.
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
        
        // Returning here also skips the date filter and filter columns, so a report with no matrix
        // details row gets none of its columns remapped.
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
        // Each entry must stay at the same index as its name in nameColumns, so index 5 writes
        // COLUMN_GROUP1_NAME's id into COLUMN_GROUP; reordering either array moves ids into the
        // wrong column.
        String[] idColumns = {"ROW_GROUP1", "ROW_GROUP2", "ROW_GROUP3", "ROW_GROUP4", "ROW_GROUP5",
                            "COLUMN_GROUP", "COLUMN_GROUP2", "COLUMN_GROUP3", "COLUMN_GROUP4", "COLUMN_GROUP5",
                            "SUMMARY_COLUMN"};
        
        for (int i = 0; i < nameColumns.length; i++) {
            String columnName = row.getString(nameColumns[i]);
            if (columnName != null) {
                Long columnId = getColumnIdFromMapping(columnName, entityMapping, oldModuleId);
                // An unmapped matrix name is skipped without a warning, unlike the filter, sorting
                // and grouping methods.
                if (columnId != null) {
                    row.set(idColumns[i], columnId);
                    anyProcessed = true;
                    logger.log(Level.INFO, "Updated {0} for column name: {1}", new Object[]{idColumns[i], columnName});
                }
            }
        }
        
        // anyProcessed is also true when only the date or filter columns changed, so updateRow and
        // update then run even if no matrix column was set.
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
        // Every failure, including exceptions from fetchColumnId, ends as null, and callers then
        // leave the existing column id untouched.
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
        StringBuilder builder = new StringBuilder();
        HashMap<String, String> entityTableAndFieldMapping = new HashMap<>();
        HashMap<String, String> metaInfoFields = null;
        try {
            // The SAMPLE_ENTRIES flag is set on the thread for entity and meta-info lookups and is
            // always removed in the finally block, so it does not carry over to later work on the
            // same thread.
            MDHThreadLocal.setAdditionalInfo("SAMPLE_ENTRIES", "true");
            Entity entity = Entity.getByName(entityName);
            if (entity == null) {
                throw new Exception("Entity not found: " + entityName);
            }
            try {
                // A meta-info failure is rethrown, so the caller never receives a partial mapping.
                metaInfoFields = getMetaInfo(entity.getName());
            } catch(Exception e) {
                logger.log(Level.INFO, "API Reports Migration :: Exception on getting meta-info for the entity : " + entityName, e);
                logger.log(Level.INFO, "API Reports Migration :: No meta-info fields found for the entity : " +entityName);
                throw e;
            }

            List<Field> entityField = entity.getFields();
            for (Field field : entityField) {

                // Custom fields are keyed by holder name plus custom field name, such as "h.f",
                // and appear only if that composed key is in the meta-info.
                if (field.isUDFFieldHolder()) {
                    Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(field);
                    for (String udfFieldName : udfFields.keySet()) {
                        Field udfField = udfFields.get(udfFieldName);
                        String name = builder.append(field.getName()).append(".").append(udfField.getName()).toString();
                        // The builder is cleared before the meta-info check because the continue
                        // below would otherwise skip the reset and leak this name into the next
                        // entry.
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
                            // Here the reference part is added only when the referenced field has
                            // both a table and a column name; the ordinary-field branch below
                            // appends whatever the referenced field returns.
                            if (fieldReferField != null && fieldReferField.getTableName() != null && fieldReferField.getColumnName() != null) {
                                builder.append(':').append(fieldReferField.getTableName()).append(".").append(fieldReferField.getColumnName());
                            }
                        }
                        // A later field producing the same key replaces the earlier entry.
                        entityTableAndFieldMapping.put(name, builder.toString());
                        builder.setLength(0);
                    }
                } else {
                    String name = field.getName();
                    if (!metaInfoFields.containsKey(name)) {
                        continue;
                    }
                    // For ordinary fields the map key is the meta-info value, not the field name,
                    // and that value's second dotted part picks the referenced field below; for
                    // example a meta-info value "a.b" gives key "a.b" and looks up field "b" on
                    // the referenced entity.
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
                    // The stored value has the form "TABLE.COLUMN" or
                    // "TABLE.COLUMN:REFTABLE.REFCOLUMN", which parseColumnInfo splits again.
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
        // Null input gives a no-argument MetaColumnInfo rather than null.
        if (tableColumn == null) {
            return new MetaColumnInfo();
        }
        
        String tableColumnPart = tableColumn;
        String referTable = null;
        String referColumn = null;
        
        // Check if it contains a reference to another table
        if (tableColumn.contains(":")) {
            // Only the first two colon-separated segments are used. "T.C:R.D" gives table T,
            // column C, referTable R, referColumn D; "T.C:R" keeps T and C but no reference.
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
        // The main part needs exactly two dotted segments; "S.T.C" or "T" yields a no-argument
        // MetaColumnInfo and any parsed reference is discarded too.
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
        try {
            // The query is built with the JVM default locale, not a per-user locale.
            String report_query = getQuery(Locale.getDefault(), oldModuleId, failedReportId, failedReportTypeId);
             updateQueryReportDetails(report_query, failedReportId);
            logger.log(Level.INFO, "UpdateQueryImpl: " + failedReportId + " " + oldModuleId + " " + failedReportTypeId + " NEW Query : " + report_query);
        } catch (Exception exception) {
            // Failures are logged and swallowed, so the caller gets no sign that the query was not
            // updated.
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
                // Only a Long passes; an Integer or String id fails the cast and the lookup
                // returns false.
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
            
            // The submodule cache is only checked once a column's submodule id is known, so an
            // empty submodule cache is reported only for columns that have details.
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
}
