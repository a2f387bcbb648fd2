/*
 * Moves saved custom reports from old table and column references to API field names, one helpdesk
 * at a time, and runs as a task-engine job. executeTask reads a map of helpdesk id to module ids,
 * sets the helpdesk thread local for each entry and calls migrateToAPIReportsFW. That method
 * builds the column-id mappings, turns reports that use unsupported columns into query reports,
 * then rewrites display, filter and criteria columns for each module through updateDBValues and
 * flags the module IS_API. The fields moduleIds, reportColumnIdAndTableMapping and
 * updatedColumnList carry state between these steps, so the mapping must be stored before
 * updateUnsupportedReports and updateCriteriaNames read it. Caches and the running flag live in
 * the shared APIReportMigratorUtil singleton and are reset when executeTask ends.
 */
package com.calvodex.servicedesk.reports.apifw.migrate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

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

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Migrates the existing reports to Report API Framework.
 */
public class APIReportMigrator implements Task {

    private final Logger logger = Logger.getLogger(APIReportMigrator.class.getName());
    /**
     * Module ids of the helpdesk being migrated. executeTask replaces the list for each helpdesk,
     * and migrateToAPIReportsFW, getReportModuleConfigMapping and updateUnsupportedReports read
     * this field instead of taking the list as a parameter.
     */
    private List<Long> moduleIds = null;
    /**
     * Singleton helper that holds the running flag, column details, unsupported columns and
     * failed-report tracking. Its lists are shared beyond this instance, so executeTask clears
     * them in its finally block so that a later run starts empty.
     */
    private final APIReportMigratorUtil apiReportMigratorUtil = APIReportMigratorUtil.getInstance();

    /**
     * Only logs the name of the creating thread; no state is prepared here.
     */
    public APIReportMigrator () {
        logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
    }

    /**
     * Map to store the API column ID's and old schema columns.
     */
    HashMap<Long, String> reportColumnIdAndTableMapping = null;

    /**
     * ArrayList variable used to track the updated columns.
     */
    ArrayList<String> updatedColumnList = new ArrayList<>();
    List<Object> tableSchemaChangesList = null;

    /**
     * Starts migrating the reports to APIs
     * @param taskContext contains the map of helpdesk id and module ids to migrate.
     * @throws TaskExecutionException If any exception occurs
     */
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        // Helpdesks are migrated one after another in the map's iteration order. An exception from
        // any helpdesk jumps to the outer catch, so the remaining helpdesks and the post-migration
        // operations are skipped for this run.
        try {
            logger.log(Level.INFO, "=============== API Reports Migration :: Begins ===============");
            apiReportMigratorUtil.setMigrationRunningStatus(true);
            // The user object must be a HashMap of helpdesk id to module ids. A value of another
            // type fails here and is handled by the outer catch.
            HashMap<Long, List<Long>> moduleIdsMap = (HashMap<Long, List<Long>>) taskContext.getUserObject();
            for (Map.Entry<Long, List<Long>> mapEntries : moduleIdsMap.entrySet()) {
                logger.log(Level.INFO, "=============== API Reports Migration :: Begins for HelpDesk : " + mapEntries.getKey() + " ===============");
                // Set before migrating because updateColumnName reads MDHThreadLocal.getHelpdesk()
                // to limit ReportColumnDetails rows to this helpdesk or to rows with no helpdesk.
                MDHThreadLocal.setHelpdeskId(mapEntries.getKey());
                // Each helpdesk's list replaces the previous one. Every per-helpdesk method reads
                // this field, so it must be set before migrateToAPIReportsFW is called.
                this.moduleIds = mapEntries.getValue();

                // Builds the mappings, converts unsupported reports and rewrites stored column
                // names for this helpdesk's modules.
                migrateToAPIReportsFW();
                logger.log(Level.INFO, "=============== API Reports Migration :: Completed Successfully for HelpDesk : " + mapEntries.getKey() + " ===============");
            }
            MDHThreadLocal.removeHelpdesk();
            logger.log(Level.INFO, "=============== API Reports Migration :: Completed Successfully ===============");

            logger.log(Level.INFO, "=============== API Reports Migration :: Invoking Post Migration Operations ===============");
            // Post-migration operations run once, after all helpdesks, with the helpdesk thread
            // local already removed.
            apiReportMigratorUtil.postMigrationOperations();

            // Reports that the helper recorded as failed are reverted. A failure while reverting
            // is logged, and the method still goes on to its completion logging.
            if (!apiReportMigratorUtil.getFailedReports().isEmpty()) {
                logger.log(Level.INFO, "Reverting Corrupted Reports");
                try {
                    apiReportMigratorUtil.revertCorruptedReports();
                } catch (Exception exception) {
                    logger.log(Level.SEVERE, "API Reports Migration :: Exception on Reverting Corrupted Reports", exception);
                }
                logger.log(Level.INFO, "Reverting Corrupted Reports :: Completed Successfully");
                logger.log(Level.INFO, "Continuing with API Reports Migration");
            }

            logger.log(Level.INFO, "=============== API Reports Migration :: Completed Post Migration Operations Successfully===============");

        } catch (Exception e) {
            // The exception is logged here and written to the system log by logException, but it
            // is not rethrown, so the task engine sees a normal return.
            logger.log(Level.INFO, "API Reports Migration :: Exception occurred during migration : " + e.getMessage());
            logException(e);
        } finally {
            // Runs on success and on failure, so the running flag is reset and the helper's table,
            // unsupported-column and column-detail lists are emptied. The updatedColumnList on
            // this instance is not cleared here.
            apiReportMigratorUtil.setMigrationRunningStatus(false);
            MDHThreadLocal.removeHelpdesk();
            apiReportMigratorUtil.clearReportTableList();
            apiReportMigratorUtil.clearUnsupportedColumnsList();
            apiReportMigratorUtil.clearReportColumnDetails();
        }
    }

    /**
     * Converts reports of new data model to API Framework
     * @throws Exception If any exception occurs during the migration
     */
    public void migrateToAPIReportsFW() throws Exception {
        // Index 0 maps column id to 'TABLE.COLUMN', index 1 maps entity name to module id, and
        // index 2 maps entity name to its column ids. All three are built by one query in
        // getReportModuleConfigMapping.
        List<Object> mapping = getReportModuleConfigMapping();
        // Stored on the instance because updateUnsupportedReports and updateCriteriaNames read it
        // later, within this same call.
        this.reportColumnIdAndTableMapping = (HashMap<Long, String>) mapping.get(0);

        HashMap<Long, String> columnIdAndOldSchema = new HashMap<Long, String>();
        columnIdAndOldSchema.putAll(reportColumnIdAndTableMapping);

        HashMap<String, Long> entityNameAndModuleIdMapping = (HashMap<String, Long>) mapping.get(1);
        // Copied into a new set so that adding entity names below does not change the key set of
        // the mapping passed on to the helper.
        Set<String> entityNames = new HashSet<>(entityNameAndModuleIdMapping.keySet());

        // Adds the entities that the helper registers for the requested modules, even when no
        // ReportColumnDetails row named them. An entity that is already present is re-pointed to
        // this module id.
        for (Long moduleId : moduleIds) {
            String entityName = (String) apiReportMigratorUtil.getReportEntityNames().get(moduleId);
            if (entityName != null) {
                entityNames.add(entityName);
                entityNameAndModuleIdMapping.put(entityName, moduleId);
            }
        }

        // entityTableAndFieldMapping will contain mapping b/w report column id and entity field name
        List<Object> entityRelatedMappings = getEntityMapping(  entityNameAndModuleIdMapping);
        // Index 0 maps a report column id to the API field name that will replace the old column
        // reference in report rows.
        HashMap<Long, String> entityTableAndFieldMapping = (HashMap<Long, String>) entityRelatedMappings.get(0);

        //Updating table schema changes
        apiReportMigratorUtil.updateTableSchemaChanges(entityNames, mapping);

        // An empty module list means there is nothing left to migrate for this helpdesk, so no
        // report rows are touched.
        if (this.moduleIds.size() > 0) {
            // Reports that use unsupported columns are converted to query reports first, before
            // the column references are rewritten below.
            updateUnsupportedReports(this.moduleIds);
            boolean isUpdated = false;
            for (Long moduleId : this.moduleIds) {
                logger.log(Level.INFO, "API Reports Migration :: Migration happening for moduleId : " + moduleId);
                // updateDBValues returns false only when it caught an exception. In that case the
                // module is left without the IS_API flag and can be picked up again.
                isUpdated = updateDBValues(moduleId, entityTableAndFieldMapping);
                // Modules listed in the helper's all-computers map are migrated, but this code
                // never flags them IS_API.
                if (isUpdated && !apiReportMigratorUtil.getAllComputersModulesDetails().keySet().contains(moduleId)){
                    // The update matches Report_Modules on MODULE_ID only, so exactly the migrated
                    // module is flagged.
                    UpdateQueryImpl updateQuery = new UpdateQueryImpl("Report_Modules");
                    updateQuery.setUpdateColumn("IS_API", true);
                    updateQuery.setCriteria(new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
                    ResourcesUtil.getInstance().update(updateQuery);
                }
            }
        } else {
            logger.log(Level.INFO, "API Reports Migration :: Already Migrated");
        }
    }

    /**
     * <p>
     * Method used to map old report column ids with their table and column names.
     * </p>
     * <p>
     * Eg:- <b>AssetHandler.NAME</b>.
     * </p>
     * @return List containing 'reportColumnIdAndTableMapping', 'entityNameAndModuleIdMapping', and 'map of entity names as keys and list of
     * Report column id as values'
     * @throws Exception If any exception occurs
     */
    private List<Object> getReportModuleConfigMapping() throws Exception {
        // Filled inside the query callback below. For each entity, putIfAbsent keeps only the
        // first module id that is seen.
        HashMap<String, Long> entityNameAndModuleIdMapping = new HashMap<String, Long>();
        HashMap<String, ArrayList<Long>> entityNameAndColumnIDs = new HashMap<String, ArrayList<Long>>();

        StringBuilder builder = new StringBuilder();

        // Joins each column detail to its submodule and then to its module, so one row yields the
        // column id, its table, its entity and its module.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
        Join join1 = new Join("ReportColumnDetails", "ReportSubModules", new String[]{"SUBMODULE_ID"}, new String[]{"SUBMODULE_ID"}, 1);
        sql.addJoin(join1);
        Join join2 = new Join("ReportSubModules", "Report_Modules", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 1);
        sql.addJoin(join2);

        sql.addSelectColumn(new Column("ReportColumnDetails", "COLUMN_ID"));
        sql.addSelectColumn(new Column("ReportSubModules", "TABLE_NAME"));
        sql.addSelectColumn(new Column("ReportColumnDetails", "COLUMN_NAME"));
        sql.addSelectColumn(new Column("Report_Modules", "ENTITY_NAME"));
        sql.addSelectColumn(new Column("Report_Modules", "MODULE_ID"));
        sql.addSelectColumn(new Column("Report_Modules", "MODULE_NAME"));
        sql.addSelectColumn(new Column("ReportColumnDetails", "SUBMODULE_ID"));
        sql.addSelectColumn(new Column("ReportColumnDetails", "MAP2SUBMODULE"));

        // Restricts the rows to the modules being migrated for the current helpdesk.
        Criteria cri = new Criteria(new Column("Report_Modules", "MODULE_ID"), moduleIds.toArray(), QueryConstants.IN);
        sql.setCriteria(cri);

        // The callback walks every row and returns column id to 'TABLE.COLUMN'. As a side effect
        // it also fills the two outer maps, which are returned alongside the result.
        HashMap<Long, String> reportColumnIdAndTableMapping = SDQueryExecutor.execQuery(sql, (ds) -> {
            HashMap<Long, String> reportMapping = new HashMap<>();
            while (ds.next()) {
                long columnId = ds.getAsLong("COLUMN_ID");
                String tableName = null;
                String columnName = ds.getAsString("COLUMN_NAME");
                long subModuleID = ds.getAsLong("SUBMODULE_ID");
                // A column named VALUE (case ignored) is a placeholder. The real column is the
                // ReportColumnDetails row whose MAP2SUBMODULE points back at this row's submodule.
                if("VALUE".equalsIgnoreCase(columnName)){
                    try {
                        SelectQueryImpl reportColumnDetailsQuery = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
                        reportColumnDetailsQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
                        reportColumnDetailsQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"));
                        reportColumnDetailsQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"));
                        reportColumnDetailsQuery.setCriteria(new Criteria(Column.getColumn("ReportColumnDetails", "MAP2SUBMODULE"), subModuleID, QueryConstants.EQUAL));
                        // Only the row returned by getRow is used, even if several column details
                        // map to this submodule.
                        DataObject dObj = (DataObject) DataAccessUtil.getInstance().get(reportColumnDetailsQuery);
                        if (dObj.containsTable("ReportColumnDetails")) {
                            Row columnDetailsRow = dObj.getRow("ReportColumnDetails");
                            columnName = (String) columnDetailsRow.getString("COLUMN_NAME");
                            // Only mapped columns whose name starts with UDF get a table name,
                            // taken from their own submodule. For any other mapped column, or when
                            // no row is found, tableName stays null and the mapping becomes
                            // 'null.COLUMN', because StringBuilder appends null as text.
                            if (columnName.startsWith("UDF")) {
                                long reportsubmoduleId = (long) columnDetailsRow.getLong("SUBMODULE_ID");
                                SelectQueryImpl reportSubmodulesQuery = new SelectQueryImpl(Table.getTable("ReportSubModules"));
                                reportSubmodulesQuery.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID"));
                                reportSubmodulesQuery.addSelectColumn(Column.getColumn("ReportSubModules", "TABLE_NAME"));
                                Criteria submoduleCriteria = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), reportsubmoduleId, QueryConstants.EQUAL);
                                reportSubmodulesQuery.setCriteria(submoduleCriteria);
                                DataObject submoduleDObj = DataAccess.get(reportSubmodulesQuery);
                                if (submoduleDObj.containsTable("ReportSubModules")) {
                                    Row submoduleRow = submoduleDObj.getRow("ReportSubModules");
                                    tableName = (String) submoduleRow.getString("TABLE_NAME");
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failed lookup is only logged. tableName stays null and the row is
                        // still mapped.
                        logger.log(Level.INFO, "API Reports Migration :: Exception on getting Report Module Config Mapping. ", e);
                    }
                }else{
                    tableName = ds.getAsString("TABLE_NAME");
                }
                String entityname = ds.getAsString("ENTITY_NAME");
                // For example, table X with column Y gives 'X.Y'. The builder is shared by all
                // rows and is reset right after, so the next row starts empty.
                String tableColumnName = String.valueOf(builder.append(tableName).append(".").append(columnName));
                reportMapping.put(columnId, tableColumnName);
                builder.setLength(0);
                // Modules that have no ENTITY_NAME take their entity from the helper's
                // all-computers map. A failure there is rethrown unchecked and aborts the whole
                // query and this helpdesk.
                if (entityname == null) {
                    try {
                        entityname = (String) apiReportMigratorUtil.getAllComputersModulesDetails().get(ds.getAsLong("MODULE_ID"));
                    } catch (Exception e) {
                        logger.log(Level.INFO,"API Reports Migration :: Exception on getting All computers modules entity names");
                        throw new RuntimeException(e);
                    }
                }
                // getOrDefault followed by put either appends to the existing list or stores a new
                // one, so each entity ends up with all of its column ids.
                ArrayList<Long> columnIds = entityNameAndColumnIDs.getOrDefault(entityname, new ArrayList<>());
                columnIds.add(columnId);
                entityNameAndColumnIDs.put(entityname, columnIds);
                entityNameAndModuleIdMapping.putIfAbsent(entityname, ds.getAsLong("MODULE_ID"));
            }
            return reportMapping;
        });
        // Callers read these three maps by position, so their order must stay fixed.
        return Arrays.asList(new Object[]{reportColumnIdAndTableMapping, entityNameAndModuleIdMapping, entityNameAndColumnIDs});
    }

    /**
     * <p>
     * Method used to map report column ids with the API field names of the entities
     * </p>
     *
     * @param entityModuleIDMapping map of entity name and module id
     * @return List<HashMap> - Index 0 - Map of report column id and API field name
     * @throws Exception If any exception occurs
     */
    private List getEntityMapping(HashMap<String, Long> entityModuleIDMapping) throws Exception {
        // A single builder is reused for all UDF names. It is reset after each composite name is
        // built, including on the skip path, so names never run together.
        StringBuilder builder = new StringBuilder();
        HashMap<Long, String> entityTableAndFieldMapping = new HashMap<>();
        HashMap<String, Set<String>> entiytNameAndFieldListMapping = new HashMap<>();
        Set<String> fieldList = null;
        HashMap<String, String> metaInfoFields = null;
        try {
            //Set the thread local that sample entries should be added to the response during sdpod entity fetching operation.
            MDHThreadLocal.setAdditionalInfo("SAMPLE_ENTRIES","true");
            // Iterates the entity names, including those added from the helper in
            // migrateToAPIReportsFW.
            for (String entityName : entityModuleIDMapping.keySet()) {
                Entity entity = Entity.getByName(entityName);
                // An entity with no meta info fails inside this try, and so does a null result
                // from getByName. Either way the entity is skipped, and the mapping goes on with
                // the others.
                try {
                    // The keys are the API field names that may be migrated. For plain fields, the
                    // value is the name that gets written into report rows.
                    metaInfoFields = apiReportMigratorUtil.getMetaInfo(entity.getName());
                } catch (Exception e) {
                    logger.log(Level.INFO, "API Reports Migration :: Exception on getting meta-info for the entity : " + entityName, e);
                    logger.log(Level.INFO, "API Reports Migration :: No meta-info fields found for the entity : " + entityName);
                    continue;
                }
                List<Field> entityField = entity.getFields();
                // Reassigned for each entity.
                fieldList = new HashSet<String>();

                for (Field field : entityField) {
                    // A UDF holder field expands into its dynamic UDF fields, each named
                    // 'holder.udfName'. A field is kept only if that composite name is a meta-info
                    // key. Unlike plain fields, the composite name itself is stored as the target,
                    // not the meta-info value.
                    if (field.isUDFFieldHolder()) {
                        Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(field);
                        for (String udfFieldName : udfFields.keySet()) {
                            Field udfField = udfFields.get(udfFieldName);
                            String name = builder.append(field.getName()).append(".").append(udfField.getName()).toString();
                            if (!metaInfoFields.containsKey(name)) {
                                builder.setLength(0);
                                continue;
                            }
                            builder.setLength(0);
                            String tableName = udfField.getTableName();
                            String columnName = udfField.getColumnName();
                            // Lookup fields are matched through a display field of the referenced
                            // entity: 'name', unless the field names another. refTable and
                            // refColumn stay null for non-reference fields, and when the
                            // referenced entity lacks that field.
                            String referFieldName = udfField.getReferenceField() != null ? udfField.getReferenceField() : "name";
                            String refTable = null;
                            String refColumn = null;
                            Entity refEntity = udfField.getRefEntity();
                            if (refEntity != null) {
                                Field referField = refEntity.getFieldByName(referFieldName);
                                if (referField != null) {
                                    refTable = referField.getTableName();
                                    refColumn = referField.getColumnName();
                                }
                            }

                            // fetchColumnId finds the old report column for this module by table,
                            // column and reference. No match means the field has no old
                            // counterpart and is skipped, with a log line.
                            Long columnId = apiReportMigratorUtil.fetchColumnId(entityModuleIDMapping.get(entityName), tableName, columnName, refTable, refColumn);
                            if (columnId == null) {
                                logger.log(Level.INFO, "ColumnID is null on Module ID is {0} Api name is {1}", new Object[]{entityModuleIDMapping.get(entityName), name});
                                continue;
                            }
                            // If several fields resolve to the same column id, the one processed
                            // last decides the stored name.
                            entityTableAndFieldMapping.put(columnId, name);
                            builder.setLength(0);
                        }
                        continue;
                    }
                    // Plain fields are filtered by meta info in the same way as UDF fields, but by
                    // their bare API name.
                    String name = field.getName();
                    if (!metaInfoFields.containsKey(name)) {
                        continue;
                    }
                    // The meta-info value replaces the API name as the mapping target.
                    name = metaInfoFields.get(name);
                    String tableName = field.getTableName();
                    String columnName = field.getColumnName();
                    String referFieldName = field.getReferenceField() != null ? field.getReferenceField() : "name";
                    String refTable = null;
                    String refColumn = null;
                    Entity refEntity = field.getRefEntity();
                    if (refEntity != null) {
                        Field referField = refEntity.getFieldByName(referFieldName);
                        if (referField != null) {
                            refTable = referField.getTableName();
                            refColumn = referField.getColumnName();
                        }
                    }
                    // Same lookup as the UDF path, keyed by the module id of the entity.
                    Long columnId = apiReportMigratorUtil.fetchColumnId(entityModuleIDMapping.get(entityName), tableName, columnName, refTable, refColumn);
                    if (columnId == null) {
                        logger.log(Level.INFO, "ColumnID is null on Module ID is {0} Api name is {1}", new Object[]{entityModuleIDMapping.get(entityName), name});
                        continue;
                    }
                    entityTableAndFieldMapping.put(columnId, name);
                    builder.setLength(0);
                }
            }
        } catch (Exception e) {
            // Logged and then rethrown, so migrateToAPIReportsFW and the current helpdesk stop.
            logger.log(Level.INFO, "API Reports Migration :: Exception on getting entity mapping", e);
            throw e;
        } finally {
            // Always removes the SAMPLE_ENTRIES flag set above, so it does not stay on this thread
            // after the mapping is built.
            MDHThreadLocal.removeAdditionalInfo("SAMPLE_ENTRIES");
        }
        // Only index 0 is read by migrateToAPIReportsFW.
        return Arrays.asList(new HashMap[]{entityTableAndFieldMapping, entiytNameAndFieldListMapping});
    }

    /**
     * Method used to remove partial field id e.g. technician.status.1 into technician
     *
     * @param metainfo
     */
    private HashMap<String, ColumnData> removePartialFieldID(HashMap<String, ColumnData> metainfo) {
        // Keys are cut at the first dot, so technician.status.1 becomes technician. When two keys
        // share a prefix, the one that HashMap iteration reaches last wins.
        HashMap<String, ColumnData> metainfoOrigKey = new HashMap<>();
        for (String key : metainfo.keySet()) {
            metainfoOrigKey.put(key.split("\\.")[0], metainfo.get(key));
        }
        return metainfoOrigKey;
    }

    private Long getConfigFileID(String fileName) throws Exception {
        // Looks up ConfFile rows whose URL matches fileName using comparator 11 and returns the
        // FILEID of the first row. No row at all raises an exception that names the file.
        DataObject tempDO = DataAccessUtil.getInstance().get("ConfFile", new Criteria(Column.getColumn("ConfFile", "URL"), fileName, 11));
        if (tempDO.containsTable("ConfFile")) {
            return (Long) tempDO.getFirstRow("ConfFile").get("FILEID");
        } else {
            throw new Exception("No such a configuration file : " + fileName);
        }
    }

    /**
     * Returns GENVALUES from the UVHValues row that matches both the pattern and the file id, or
     * null when there is none.
     */
    private Long getGenValueForPattern(String pattern, Long fileID) throws Exception {
        Long genValue = null;
        Criteria crit = new Criteria(Column.getColumn("UVHValues", "PATTERN"), pattern, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("UVHValues", "FILEID"), fileID, QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get("UVHValues", crit);
        if (dob.containsTable("UVHValues")) {
            Row row = dob.getRow("UVHValues");
            genValue = (Long) row.get("GENVALUES");
        }
        return genValue;
    }

    /**
     * Fetches all the reports, and iterates through all the reports to update the table and column names from old schemas to API Framework column names
     * @param moduleId          MoudleID
     * @param entityMapping     Map with key - column id and value - API field name
     * @return                  True when the method successfully executes, otherwise false
     */
    private boolean updateDBValues(Long moduleId, HashMap<Long, String> entityMapping) {
        // The steps run in a fixed order: column names, then criteria names and filter values,
        // then the operator shift. An exception from either of the first two skips the rest and
        // returns false.
        try{
            logger.log(Level.INFO, "API Reports Migration :: Updating DB values");
            // Keys have the form 'TABLE.IDCOLUMN' and each value names the column to overwrite.
            // For example, key 'T.C' with value N rewrites column N of table T in rows whose C
            // column holds a mapped id. A key without a dot throws here and the method returns
            // false.
            HashMap<String, String> columnDetails = apiReportMigratorUtil.getReportColumnDetails();
            for (String columnDetail : columnDetails.keySet()) {
                String tableName = columnDetail.split("\\.")[0];
                String columnId = columnDetail.split("\\.")[1];
                String columnName = columnDetails.get(columnDetail);
                logger.log(Level.FINE, "MIGRATION START ==> " + tableName + " - " + columnName);
                // REPORTID is the column used to join every one of these tables to
                // CustomReport_Details.
                updateColumnName(moduleId, entityMapping, new String[]{"REPORTID", columnId, tableName, columnName});
                logger.log(Level.FINE, "MIGRATION END ==> " + tableName + " - " + columnName);
            }
            logger.log(Level.FINE, "MIGRATION START ==> CUSTOMREPORTFILTERCOLUMNS - CRITERIA_NAME");
            // Runs after the column names are rewritten, and reads the column-id mapping stored by
            // migrateToAPIReportsFW.
            updateCriteriaNames(moduleId);
            logger.log(Level.FINE, "MIGRATION END ==> CUSTOMREPORTFILTERCOLUMNS - CRITERIA_NAME");
            logger.log(Level.INFO, "API Reports Migration :: DB values updated Successfully");
            logger.log(Level.INFO, "MIGRATION START ==> CUSTOMREPORTFILTERCOLUMNS - MATCH_TYPE");
            // shiftLogicalOperator catches its own exceptions, so a failure there still lets this
            // method return true.
            shiftLogicalOperator(moduleId);
            logger.log(Level.INFO, "MIGRATION END ==> CUSTOMREPORTFILTERCOLUMNS - MATCH_TYPE");
            return true;
        } catch (Exception e) {
            logException(e);
            return false;
        }
    }

    /**
     * Shifts match_type of filters - each filter takes the match type of the previous one, the first keeps its own
     * @param moduleId The module ID for which to shift logical operators
     */
    private void shiftLogicalOperator(Long moduleId) {
        // Reads the module's filters sorted by report id and then filter id, groups them by
        // report, and rewrites only reports that mix 'and' and 'or'. Filter i takes the original
        // type of filter i-1, and the first filter keeps its own. For example, [and, or, and]
        // becomes [and, and, or].
        try {
            logger.log(Level.INFO, "API Reports Migration :: Shifting logical operators for module: {0}", moduleId);

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomReportFilterColumns"));
            selectQuery.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "FILTERID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "REPORTID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "MATCH_TYPE"));

            // The join to CustomReport_Details exists only so that filters can be limited to
            // reports of this module.
            Join join = new Join("CustomReportFilterColumns", "CustomReport_Details",
                    new String[]{"REPORTID"}, new String[]{"REPORTID"}, 1);
            selectQuery.addJoin(join);

            Criteria moduleIdCri = new Criteria(Column.getColumn("CustomReport_Details", "MODULE_ID"), moduleId, QueryConstants.EQUAL);
            selectQuery.setCriteria(moduleIdCri);

            selectQuery.addSortColumn(new SortColumn(Column.getColumn("CustomReportFilterColumns", "REPORTID"), true));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("CustomReportFilterColumns", "FILTERID"), true));

            DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);

            // A module whose reports have no filters returns here and changes nothing.
            if (!dataObject.containsTable("CustomReportFilterColumns")) {
                logger.log(Level.INFO, "API Reports Migration :: No filters found for module: {0}", moduleId);
                return;
            }

            // Each report's list keeps the order in which rows come out of the DataObject. That
            // order decides which filter counts as first and which is each filter's predecessor.
            HashMap<Long, java.util.List<Row>> reportFiltersMap = new HashMap<>();
            Iterator it = dataObject.getRows("CustomReportFilterColumns");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                Long reportId = (Long) row.getLong("REPORTID");
                reportFiltersMap.computeIfAbsent(reportId, k -> new ArrayList<>()).add(row);
            }

            for (Map.Entry<Long, java.util.List<Row>> entry : reportFiltersMap.entrySet()) {
                Long reportId = entry.getKey();
                java.util.List<Row> filters = entry.getValue();

                // A single filter has no predecessor to take an operator from, so it is left as
                // is.
                if (filters.size() <= 1) {
                    logger.log(Level.FINE, "API Reports Migration :: Skipping report {0} - only one filter", reportId);
                    continue;
                }

                // The comparison ignores case. A null or any other MATCH_TYPE counts as neither,
                // so a report that has only 'and' and null values is skipped.
                boolean hasAnd = false, hasOr = false;
                for (Row filter : filters) {
                    String matchType = (String) filter.getString("MATCH_TYPE");
                    if ("and".equalsIgnoreCase(matchType)) hasAnd = true;
                    else if ("or".equalsIgnoreCase(matchType)) hasOr = true;
                }

                if (!hasAnd || !hasOr) {
                    logger.log(Level.FINE, "API Reports Migration :: Skipping report {0} - all filters use same operator", reportId);
                    continue;
                }

                logger.log(Level.INFO, "API Reports Migration :: Shifting operators for report {0} with {1} filters", new Object[]{reportId, filters.size()});

                // The original types are copied before any update, so each filter reads its
                // predecessor's old value and not one that was already shifted.
                java.util.List<String> matchTypes = new ArrayList<>();
                for (Row filter : filters) {
                    matchTypes.add((String) filter.getString("MATCH_TYPE"));
                }

                for (int i = 0; i < filters.size(); i++) {
                    Row filter = filters.get(i);
                    Long filterId = (Long) filter.getLong("FILTERID");

                    String newMatchType;
                    if (i == 0) {
                        newMatchType = matchTypes.get(0);
                    } else {
                        newMatchType = matchTypes.get(i - 1);
                    }

                    // Every filter of a qualifying report is written, including the first one,
                    // which gets its unchanged value. Each update matches a single FILTERID.
                    UpdateQuery updateQuery = new UpdateQueryImpl("CustomReportFilterColumns");
                    Criteria filterIdCriteria = new Criteria(Column.getColumn("CustomReportFilterColumns", "FILTERID"), filterId, QueryConstants.EQUAL);
                    updateQuery.setCriteria(filterIdCriteria);
                    updateQuery.setUpdateColumn("MATCH_TYPE", newMatchType);

                    ResourcesUtil.getInstance().update(updateQuery);
                    logger.log(Level.FINE, "API Reports Migration :: Updated filter {0} match_type from {1} to {2}", new Object[]{filterId, matchTypes.get(i), newMatchType});
                }
            }

            logger.log(Level.INFO, "API Reports Migration :: Completed shifting logical operators for module: {0}", moduleId);
        } catch (Exception e) {
            // Errors are logged and sent to the system log but not rethrown. Filters already
            // updated for earlier reports stay updated.
            logger.log(Level.SEVERE, "API Reports Migration :: Exception while shifting logical operators", e);
            logException(e);
        }
    }

    /**
     * Method to log any exceptions
     * @param e                     Exception
     */
    private void logException(Exception e) {
        try {
            // Arrays.toString gives '[frame, frame]'. Replacing every space with a newline puts
            // each frame, and any words inside a frame, on separate lines.
            String stackTrace = StringUtils.replace(Arrays.toString(e.getStackTrace()), " ", "\n");
            StringBuilder message = new StringBuilder();
            message.append("API Reports Migration :: Failed").append(".\nMessage : ")
                    .append(e.getMessage()).append("\nStack Trace : ").append(stackTrace);
            logger.log(Level.SEVERE, message.toString());
            // The same text goes to the system log under Reports. A failure here is only logged,
            // so logException never throws to its caller.
            ServiceDeskUtil.getInstance().populateSystemLog("Reports", "API Framework", message.toString(), stackTrace, 1, 1);
        } catch (Exception e1) {
            logger.log(Level.SEVERE, "API Reports Migration :: Exception occurred while populating system log", e1);
        }
    }

    /**
     * Updates table names/column names from old schema schema to API Framework based schema
     * @param entityMapping map of report column id and API field name
     * @param names                 {reportid, columnid, tableName, columnName}
     * @throws Exception
     */

    private void updateColumnName(Long moduleId, HashMap<Long, String> entityMapping, String[] names) throws Exception {
        // names holds column names, not values: the report-id join column, the column-id column,
        // the table, and the column to overwrite.
        String reportID = names[0];
        String columnID = names[1];
        String tableName = names[2];
        String columnName = names[3];

        // Selects the distinct column ids used by this module's reports of type 1, 3 or 4 whose
        // column detail belongs to no helpdesk or to the current one.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
        Join join = new Join(tableName, "CustomReport_Details", new String[]{reportID}, new String[]{"REPORTID"}, 1);
        sql.addJoin(join);
        Join reportColumnDetailsJoin = new Join(tableName, "ReportColumnDetails", new String[]{columnID}, new String[]{"COLUMN_ID"}, 1);
        sql.addJoin(reportColumnDetailsJoin);
        Join reportSubmoduleJoin = new Join("ReportColumnDetails", "ReportSubModules", new String[]{"SUBMODULE_ID"}, new String[]{"SUBMODULE_ID"}, 1);
        sql.addJoin(reportSubmoduleJoin);
        Criteria moduleIdCri = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, QueryConstants.EQUAL);
        Criteria reportTypeCri = new Criteria(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"), new Long[]{1L, 3L, 4L}, QueryConstants.IN);
        Criteria helpDeskCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "HELPDESKID"), null, QueryConstants.EQUAL);
        helpDeskCriteria = helpDeskCriteria.or(new Criteria(Column.getColumn("ReportColumnDetails", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
        sql.setCriteria(moduleIdCri.and(reportTypeCri).and(helpDeskCriteria));

        sql.addSelectColumn(Column.getColumn(tableName, columnID).distinct());
        Set<Long> displayCols = SDQueryExecutor.execQuery(sql, (ds) -> {
            Set<Long> displayCols1 = new HashSet<>();
            while (ds.next()) {
                long columnId = ds.getAsLong(columnID);
                // Column id 0 is never collected and so never updated.
                if (columnId != 0) {
                    displayCols1.add(ds.getAsLong(columnID));
                }
            }
            return displayCols1;
        });

        for (Long columnId : displayCols) {
            // Each key of table, id column and column id is updated at most once per instance. The
            // key is stored in updatedColumnList, which nothing in this class clears, so later
            // modules and helpdesks in the same run skip it too. Column ids without an API mapping
            // are left untouched.
            if (updatedColumnList.contains(tableName + "_" + columnID + "_" + columnId) || !entityMapping.containsKey(columnId)){
                continue;
            }
            // The update matches on column id alone, so every row of the table that holds this id
            // is rewritten, not only rows of this module's reports.
            UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
            Criteria columnIdCri = new Criteria(Column.getColumn(tableName, columnID), columnId, QueryConstants.EQUAL);
            updateQuery.setCriteria(columnIdCri);
            updateQuery.setUpdateColumn(columnName, entityMapping.get(columnId));
            ResourcesUtil.getInstance().update(updateQuery);
            updatedColumnList.add(tableName + "_" + columnID + "_" + columnId);
        }

    }

    /**
     * Updates criteria names and values from old schema to API framework based schema
     * @param moduleId Module ID
     * @throws Exception
     */
    private void updateCriteriaNames(Long moduleId) throws Exception {
        // Writes each criteria id-to-name pair from the helper into CRITERIA_NAME of every filter
        // in the module. Any failure is logged and rethrown, so updateDBValues returns false.
        try {
            logger.log(Level.INFO, "API Reports Migration :: Updating criteria names for the module: {0}", moduleId);
            for (Map.Entry<Long, String> reportCriterias : apiReportMigratorUtil.getReportCriteriaNames().entrySet()) {
                UpdateQuery updateQuery = new UpdateQueryImpl("CustomReportFilterColumns");
                Join join = new Join("CustomReportFilterColumns", "CustomReport_Details", new String[]{"REPORTID"}, new String[]{"REPORTID"}, 1);
                Criteria moduleIdCri = new Criteria(Column.getColumn("CustomReport_Details", "MODULE_ID"), moduleId, QueryConstants.EQUAL);
                updateQuery.addJoin(join);
                Criteria criId = new Criteria(Column.getColumn("CustomReportFilterColumns", "CRITERIA_ID"), reportCriterias.getKey(), QueryConstants.EQUAL);
                updateQuery.setCriteria(criId.and(moduleIdCri));
                updateQuery.setUpdateColumn("CRITERIA_NAME", reportCriterias.getValue());
                ResourcesUtil.getInstance().update(updateQuery);
            }
        } catch (Exception e) {
			logger.log(Level.INFO, "API Reports Migration :: Exception occurred on updating the criteria name for the module : " + moduleId, e);
            throw e;
        }

		// Second phase: rewrites VALUE and COLUMN_NAME of filters on selectable UDF columns as
		// id/name JSON, and blanks 'null' values on other columns. Only filters with a non-null
		// COLUMN_NAME in this module are read.
		logger.log(Level.INFO, "API Reports Migration :: going to check and update id value pairs in filter criteria value for selectable UDF fields");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomReportFilterColumns"));
        selectQuery.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "FILTERID"));
        selectQuery.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "REPORTID"));
        selectQuery.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "COLUMN_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "COLUMN_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "CRITERIA_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "VALUE"));

        //Join report details table to filter by module
        Join join = new Join("CustomReportFilterColumns", "CustomReport_Details", new String[]{"REPORTID"}, new String[]{"REPORTID"}, 1);
        selectQuery.addJoin(join);

        //Criteria for moduleIDs
        Criteria moduleIdCri = new Criteria(Column.getColumn("CustomReport_Details", "MODULE_ID"), moduleId, QueryConstants.EQUAL);

        //Criteria for getting only filters having a column name
        Criteria columnNameCriteria = new Criteria(Column.getColumn("CustomReportFilterColumns", "COLUMN_NAME"), null, QueryConstants.NOT_EQUAL);
        selectQuery.setCriteria(columnNameCriteria.and(moduleIdCri));
        DataObject dataObject = DataAccess.get(selectQuery);
		logger.log(Level.INFO, "API Reports Migration :: DataObject of CustomReportFilterColumns table for the moduleId: {0} is :\n{1}", new Object[]{moduleId, dataObject});

        if (dataObject.containsTable("CustomReportFilterColumns")) {
            // Maps the 'TABLE.COLUMN' of a UDF column to its allowed values and their ids.
            HashMap<String,HashMap<String,Long>> udfFieldIdValues = apiReportMigratorUtil.getUDFValuesFromColumnAliases(); // Map contains UDF fields and their value and id pairs
            HashMap<String, Long> valueAndIdMap = null; // value and its id of the current UDF field
            String reportTableColumnName = null; // table.column name of the filter column

            // Declared outside the loop so that the per-row catch can log the values last read.
            long filterid = 0L;
            long reportid = 0L;
            long columnId = 0L;
            String columnName = null;
            String criteriaName = null;
            String value=null;
            for (Iterator iterator = (Iterator) dataObject.getRows("CustomReportFilterColumns"); iterator.hasNext(); ) {
                try {
                    JSONArray filterValuesArray = new JSONArray(); // contains value and UDF id
                    Row row = (Row) iterator.next();
                    filterid = row.getLong("FILTERID");
                    reportid = row.getLong("REPORTID");
                    columnId = row.getLong("COLUMN_ID");
                    columnName = row.getString("COLUMN_NAME");
                    criteriaName = row.getString("CRITERIA_NAME");
                    value = row.getString("VALUE");
                    String[] values = null;
                    // Translates the filter's column id to 'TABLE.COLUMN'. An id that is missing
                    // from the map yields null, which throws on the next lookup and sends the row,
                    // unchanged, to the per-row catch.
                    reportTableColumnName = this.reportColumnIdAndTableMapping.get(columnId);

                    UpdateQuery updateQuery = new UpdateQueryImpl("CustomReportFilterColumns");
                    Criteria filterIdCriteria = new Criteria(Column.getColumn("CustomReportFilterColumns", "FILTERID"), filterid, QueryConstants.EQUAL);
                    updateQuery.setCriteria(filterIdCriteria);

                    //Also look up the name without its last underscore suffix
                    int lastUnderscore = reportTableColumnName.lastIndexOf('_');
                    // For example, 'A.B_2' is also tried as 'A.B'. A name without an underscore is
                    // tried only as it is.
                    String reportTableColNameSplit = reportTableColumnName;
                    if(lastUnderscore!=-1){
                        reportTableColNameSplit = reportTableColumnName.substring(0,lastUnderscore);
                    }
                    if(udfFieldIdValues.containsKey(reportTableColumnName) || udfFieldIdValues.containsKey(reportTableColNameSplit)) {
                        // The exact name takes priority over the trimmed one.
                        valueAndIdMap = udfFieldIdValues.get(reportTableColumnName) != null ? udfFieldIdValues.get(reportTableColumnName) : udfFieldIdValues.get(reportTableColNameSplit);
						logger.log(Level.INFO, "API Rpeorts Migration :: Going to update the CustomFilterColumns values for the report with mentioned details:\nFilterId : {0}\nReportId : {1}\nColumnId :{2}\nColumnName : {3}\nValue : {4}\nUDF Values and Id Map : {5}",
								new Object[]{filterid,reportid,columnId,columnName,value,valueAndIdMap});
                        // Splits the stored list on the quote-comma-quote separator. For example,
                        // "1001","1002","1003" gives "1001 and 1002 and 1003", and the stray outer
                        // quotes are removed below.
                        values = value.split("\",\""); // "1001","1002","1003"

                        // Only 'is' and 'is not' filters are converted. Other criteria on UDF
                        // columns keep their stored value.
                        if (criteriaName.equals("is") || criteriaName.equals("is not")) {

                            // if columnName didn't match with UDF columns naming convention, keep only its first part
                            if(!columnName.startsWith("udf_fields.") && !columnName.startsWith("cm_fields.")) {
                                // For example, 'x.y' becomes 'x'. Names under udf_fields. or
                                // cm_fields. keep their full dotted form.
                                columnName = columnName.split("\\.")[0];
                            }

                            int size = values.length;

                            for (int i = 0; i < size; i++) {
                                String filterValue = values[i];
                                // A single value loses every quote. In a list, only the leading
                                // quote of the first value and the last character of the last
                                // value are removed.
                                if (size == 1) {
                                    filterValue = filterValue != null ? filterValue.replace("\"", "") : null;
                                } else {
                                    filterValue = i == 0 ? filterValue.replaceFirst("\"", "") : i == size - 1 ? filterValue.substring(0,
                                            filterValue.length() - 1) : filterValue;  // strip the outer quotes
                                }
                                // The text null, in any case, becomes a JSON null entry in the
                                // array.
                                if ("null".equalsIgnoreCase(filterValue)) {
                                    filterValuesArray.put(JSONObject.NULL);
                                } else {
                                    JSONObject valueJsonObject = new JSONObject();
                                    // An id is found only when the unquoted value exactly matches
                                    // a key of the UDF value map.
                                    String id = valueAndIdMap.get(filterValue) != null ? String.valueOf(valueAndIdMap.get(filterValue)) : null;
                                    if (id == null) {
                                        //if id not found for the single given value, delete the filter
                                        if (size == 1) {
											logger.log(Level.INFO, "API Reports Migration :: Id not found for the given value. Hence, deleting the filter. \nFilter Detials:\nFilterId : {0} \nReportId : {1}\nColumnId :{2}\nColumnName : {3}\nValue : {4}\nUDF Values and Id Map : {5}\"",
													new Object[]{filterid, reportid, columnId, columnName, value, valueAndIdMap});
                                            Criteria filterCriteria = new Criteria(Column.getColumn("CustomReportFilterColumns", "FILTERID"), filterid, QueryConstants.EQUAL);
                                            ResourcesUtil.getInstance().delete(filterCriteria);
                                        }
                                    } else {
                                        valueJsonObject.put("id", String.valueOf(valueAndIdMap.get(filterValue)));
                                        valueJsonObject.put("name", String.valueOf(filterValue));
                                        filterValuesArray.put(valueJsonObject);
                                    }
                                }
                            }
                            logger.log(Level.INFO,"API Reports Migration :: filterValue for the reportId {0} is : {1)",new Object[]{reportid,String.valueOf(filterValuesArray)});
                            String filterValues = String.valueOf(filterValuesArray);
                            // The JSONArray text is stored without its brackets, so
                            // '[{...},{...}]' is stored as '{...},{...}'.
                            if (filterValues.startsWith("[") && filterValues.endsWith("]")) {
                                filterValues = filterValues.substring(1, filterValues.length() - 1);
                            }

                            //handle "null" or null values if no values is set to the filter
                            if (size == 1 && ("\"null\"".equalsIgnoreCase(value) || "null".equalsIgnoreCase(value))) {
                                updateQuery.setUpdateColumn("VALUE", "");
                            } else {
                                updateQuery.setUpdateColumn("VALUE", filterValues);
                            }
                            // Writes the possibly shortened column name together with the new
                            // value for this one filter.
                            updateQuery.setUpdateColumn("COLUMN_NAME", columnName);
                            ResourcesUtil.getInstance().update(updateQuery);

                            logger.log(Level.INFO, "API Reports Migration :: CustomReportFilterColumns value is updated successfully for the report : {0}", reportid);
                        }
                    }else if("\"null\"".equalsIgnoreCase(value) || "null".equalsIgnoreCase(value)){
                        updateQuery.setUpdateColumn("VALUE", "");
                        ResourcesUtil.getInstance().update(updateQuery);
                    }
                } catch (Exception e) {
                    // A failing row is logged and skipped, so the remaining filters still migrate.
                    logger.log(Level.INFO, "Exception occurred on updating the criteria values of report with mentioned details:\nFilterId : {0}\nReportId : {1}\nColumnId :{2}\nColumnName : {3}\nValue : {4}\nUDF Values and Id Map : {5}",
                            new Object[]{filterid,reportid,columnId,columnName,value,valueAndIdMap});
                }
            }
        }
    }

    /**
     * Finds reports of the given modules, of type 1, 3 or 4, that use any listed column id in
     * display, filter, date filter, grouping, sorting, totals, matrix or chart settings. Returns a
     * map of report id to the list [module id, report type id].
     */
    public HashMap<Long,ArrayList<Long>> getUnsupportedReportDetailForApi(ArrayList columnIds,List<Long> moduleIds) throws Exception {
        HashMap<Long,ArrayList<Long>> reportModuleAndTypeIdsMap=new HashMap<>();
        int[] reportTypeIds = new int[] {1, 3, 4};
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReport_Details"));
        sql.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORTID"));
        sql.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"));
        sql.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORT_TITLE"));
        sql.addSelectColumn(Column.getColumn("CustomReport_Details", "MODULE_ID"));

        // Each settings table is joined on REPORTID so that one criteria can test the column-id
        // columns of all of them.
        sql.addJoin(new Join("CustomReport_Details", "CustomReport_DisplayCols", new String[] { "REPORTID" },new String[] { "REPORTID" }, 1));
        sql.addJoin(new Join("CustomReport_Details", "CustomReport_DateFilter", new String[] { "REPORTID" },new String[] { "REPORTID" }, 1));
        sql.addJoin(new Join("CustomReport_Details", "CustomReportFilterColumns", new String[] { "REPORTID" },new String[] { "REPORTID" }, 1));
        sql.addJoin(new Join("CustomReport_Details", "CustomReport_Grouping", new String[] { "REPORTID" },new String[] { "REPORTID" }, 1));
        sql.addJoin(new Join("CustomReport_Details", "CustomReport_Sorting", new String[] { "REPORTID" },new String[] { "REPORTID" }, 1));
        sql.addJoin(new Join("CustomReport_Details", "CustomReport_ColsToTotal", new String[] { "REPORTID" },new String[] { "REPORTID" }, 1));
        sql.addJoin(new Join("CustomReport_Details", "MatrixReportDetails", new String[] { "REPORTID" },new String[] { "REPORTID" }, 1));
        sql.addJoin(new Join("CustomReport_Details", "AdvMatrixReportDetails", new String[] { "REPORTID" },new String[] { "REPORTID" }, 1));
        sql.addJoin(new Join("CustomReport_Details", "PieChartProperties", new String[] { "REPORTID" },new String[] { "REPORTID" }, 1));
        sql.addJoin(new Join("CustomReport_Details", "BarChartProperties", new String[] { "REPORTID" },new String[] { "REPORTID" }, 1));
        sql.addJoin(new Join("CustomReport_Details", "LineChartProperties", new String[] { "REPORTID" },new String[] { "REPORTID" }, 1));
        sql.addJoin(new Join("CustomReport_Details", "TimeChartProperties", new String[] { "REPORTID" },new String[] { "REPORTID" }, 1));
        sql.addJoin(new Join("CustomReport_Details", "AreaChartProperties", new String[] { "REPORTID" },new String[] { "REPORTID" }, 1));
        // Each IN criteria gets its own array copy of the same column ids.
        Criteria criteria =new Criteria(Column.getColumn("CustomReport_DisplayCols", "COLUMN_ID"), columnIds.toArray(), QueryConstants.IN);
        criteria =criteria.or(new Criteria(Column.getColumn("CustomReportFilterColumns", "COLUMN_ID"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.or(new Criteria(Column.getColumn("CustomReport_DateFilter", "COLUMN_ID"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.or(new Criteria(Column.getColumn("CustomReport_Grouping", "COLUMN_ID"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.or(new Criteria(Column.getColumn("CustomReport_Sorting", "COLUMN_ID"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.or(new Criteria(Column.getColumn("CustomReport_ColsToTotal", "COLUMN_ID"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.or(new Criteria(Column.getColumn("MatrixReportDetails", "GROUP_LEFT_COLUMN"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.or(new Criteria(Column.getColumn("MatrixReportDetails", "GROUP_TOP_COLUMN"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.or(new Criteria(Column.getColumn("MatrixReportDetails", "SUMMARY_COLUMN"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.or(new Criteria(Column.getColumn("AdvMatrixReportDetails", "ROW_GROUP1"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.or(new Criteria(Column.getColumn("AdvMatrixReportDetails", "ROW_GROUP2"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.or(new Criteria(Column.getColumn("AdvMatrixReportDetails", "ROW_GROUP3"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.or(new Criteria(Column.getColumn("AdvMatrixReportDetails", "ROW_GROUP4"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.or(new Criteria(Column.getColumn("AdvMatrixReportDetails", "ROW_GROUP5"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.or(new Criteria(Column.getColumn("AdvMatrixReportDetails", "COLUMN_GROUP"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.or(new Criteria(Column.getColumn("AdvMatrixReportDetails", "COLUMN_GROUP2"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.or(new Criteria(Column.getColumn("AdvMatrixReportDetails", "COLUMN_GROUP3"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.or(new Criteria(Column.getColumn("AdvMatrixReportDetails", "COLUMN_GROUP4"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.or(new Criteria(Column.getColumn("AdvMatrixReportDetails", "COLUMN_GROUP5"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.or(new Criteria(Column.getColumn("AdvMatrixReportDetails", "SUMMARY_COLUMN"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.or(new Criteria(Column.getColumn("PieChartProperties", "FIRST_GROUP_COLUMNID"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.or(new Criteria(Column.getColumn("PieChartProperties", "SECOND_GROUP_COLUMNID"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.or(new Criteria(Column.getColumn("BarChartProperties", "BARXGROUP1"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.or(new Criteria(Column.getColumn("BarChartProperties", "BARXGROUP2"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.or(new Criteria(Column.getColumn("BarChartProperties", "BARYCOUNTCOULMN"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.or(new Criteria(Column.getColumn("LineChartProperties", "LINEXDATE"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.or(new Criteria(Column.getColumn("LineChartProperties", "LINEXGROUP"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.or(new Criteria(Column.getColumn("LineChartProperties", "LINEYCOUNTCOULMN"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.or(new Criteria(Column.getColumn("TimeChartProperties", "TIMEXDATE"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.or(new Criteria(Column.getColumn("TimeChartProperties", "TIMEXGROUP"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.or(new Criteria(Column.getColumn("TimeChartProperties", "TIMEYCOUNTCOULMN"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.or(new Criteria(Column.getColumn("AreaChartProperties", "AREAXDATE"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.or(new Criteria(Column.getColumn("AreaChartProperties", "AREAXGROUP"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.or(new Criteria(Column.getColumn("AreaChartProperties", "AREAYCOUNTCOULMN"), columnIds.toArray(), QueryConstants.IN));
        criteria =criteria.and(new Criteria(Column.getColumn("CustomReport_Details", "MODULE_ID"), moduleIds.toArray(), QueryConstants.IN));
        criteria =criteria.and(new Criteria(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"), reportTypeIds, QueryConstants.IN));
        sql.setCriteria(criteria);
        DataObject dObject =DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("CustomReport_Details")) {
            Iterator iterator =(Iterator)dObject.getRows("CustomReport_Details");
            while(iterator.hasNext()) {
                Row row = (Row)iterator.next();
                long reportId =row.getLong("REPORTID");
                long reportTypeId =row.getLong("REPORTTYPE_ID");
                long moduleId =row.getLong("MODULE_ID");
                // Keyed by report id, so the duplicate rows that the joins produce collapse into
                // one entry.
                reportModuleAndTypeIdsMap.put(reportId,new ArrayList<Long>(Arrays.asList(moduleId,reportTypeId)));
            }
        }
        return reportModuleAndTypeIdsMap;
    }

    /**
     * Needs reportColumnIdAndTableMapping, so it can only run after migrateToAPIReportsFW has
     * stored that mapping.
     */
    private void updateUnsupportedReports(List<Long> moduleIds) throws Exception {
        logger.log(Level.INFO, "API Reports Migration :: Updating unsupported Reports");
        // Works on a copy, so the caller's module list keeps all its ids.
        ArrayList<Long> modifiedModuleIdsList = new ArrayList<>(moduleIds);
        // remove receives a long, which boxes to Long and so removes the value 1012 rather than
        // the element at an index.
        modifiedModuleIdsList.remove(1012L);
        ArrayList<String> unsupportedColumns = apiReportMigratorUtil.getUnsupportedColumnDetails();
        ArrayList<Long> columnIds = new ArrayList<>();
        // Collects the column ids whose 'TABLE.COLUMN' the helper lists as unsupported.
        for(Long columnId : this.reportColumnIdAndTableMapping.keySet()) {
            if(unsupportedColumns.contains(this.reportColumnIdAndTableMapping.get(columnId))) {
                columnIds.add(columnId);
            }
        }
        logger.log(Level.INFO, "API Reports Migration :: Unsupported ColumnIds: " + columnIds);
        // With no unsupported columns, no reports are queried or converted.
        if(!columnIds.isEmpty()) {
            HashMap<Long, ArrayList<Long>> reportDetails = getUnsupportedReportDetailForApi(columnIds,modifiedModuleIdsList);
            logger.log(Level.INFO, "API Reports Migration :: Reports with unsupported columns are : {0}",reportDetails.keySet());
            for(Map.Entry<Long,ArrayList<Long>> reportDetail : reportDetails.entrySet()) {
                logger.log(Level.INFO, "API Reports Migration :: Going to convert Report (id): "+String.valueOf(reportDetail.getKey())+" to Query Report");
                String report_query=null;
                try {
                    // Builds SQL from the report's module id and report type with the default
                    // locale, then stores it as a query report. A failure only skips this report.
                    report_query = apiReportMigratorUtil.getQuery(Locale.getDefault(),reportDetail.getValue().get(0) ,reportDetail.getKey(),reportDetail.getValue().get(1));
                    logger.log(Level.INFO,"Query Generated for the Report: \n{0}",report_query);
                    apiReportMigratorUtil.updateQueryReportDetails(report_query,reportDetail.getKey());
                }catch(Exception e){
                    logger.log(Level.INFO, "API Reports Migration :: Exception occurred on generating SQL for the report : " + String.valueOf(reportDetail.getKey()), e);
                }
            }
        }
        logger.log(Level.INFO, "API Reports Migration :: Unsupported reports are converted as Query reports successfully");
    }

    /**
     * Stop requests are ignored, and a running migration completes on its own.
     */
    @Override
    public void stopTask() throws TaskExecutionException {
    }

}
