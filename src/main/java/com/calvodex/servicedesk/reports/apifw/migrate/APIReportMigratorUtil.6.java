package com.calvodex.servicedesk.reports.apifw.migrate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APIReportMigratorUtil {

    private static APIReportMigratorUtil apiReportMigratorUtil = null;
    private final Logger logger = Logger.getLogger(APIReportMigratorUtil.class.getName());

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
                    // The per-helpdesk lookups and updates below run with this helpdesk in the
                    // thread local.
                    MDHThreadLocal.setHelpdeskId(helpdeskId);
                    // This finds the current helpdesk's CMDB report module, which becomes the new
                    // parent of the old CMDB modules.
                    Criteria criteria =new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"),"sdp.header.cmdb",0);
                    criteria = criteria.and(new Criteria(Column.getColumn("Report_Modules", "HELPDESKID"),helpdeskId, 0));
                    DataObject currentDataObj = DataAccessUtil.getInstance().get("Report_Modules",criteria);
                    Long newBaseElementReportModuleId = (Long) currentDataObj.getFirstValue("Report_Modules","MODULE_ID");
                    // Children are reparented and custom reports repointed before deletion, so
                    // nothing is left referring to the removed module ids.
                    replaceParentIdWithNewParentIdInReportModules(1054L, newBaseElementReportModuleId);
                    updateModuleIdInCustomReportModuleDetails(1054L, newBaseElementReportModuleId);
                    replaceParentIdWithNewParentIdInReportModules(1001L, newBaseElementReportModuleId);
                    // Custom reports on module 1001 move to module 10, while its child modules
                    // moved to the new base module on the line above.
                    updateModuleIdInCustomReportModuleDetails(1001L, 10L);
                    HashMap<String, Long> entityNameToOldReportModuleId = new HashMap<>(2);
                    entityNameToOldReportModuleId.put("cmdb_people", 1012L);
                    entityNameToOldReportModuleId.put("cmdb_departmentci", 1006L);
                    ArrayList<String> entityNames = new ArrayList<>(Arrays.asList("cmdb_people","cmdb_departmentci"));
                    criteria =new Criteria(Column.getColumn("Report_Modules", "PARENT_ID"),newBaseElementReportModuleId,0);
                    // Operator 8 matches any of the listed entity names, so every row here has a
                    // key in entityNameToOldReportModuleId.
                    criteria = criteria.and(new Criteria(Column.getColumn("Report_Modules", "ENTITY_NAME"),entityNames.toArray(new String[] {}),8));
                    currentDataObj = DataAccessUtil.getInstance().get("Report_Modules",criteria);
                    currentDataObj.getRowsAsStream("Report_Modules").forEach(row -> {
                        String entityName = row.getString("ENTITY_NAME");
                        Long existingReportModuleId = entityNameToOldReportModuleId.get(entityName);
                        Long newReportModuleId = row.getLong("MODULE_ID");
                        try {
                            replaceParentIdWithNewParentIdInReportModules(existingReportModuleId, newReportModuleId);
                            updateModuleIdInCustomReportModuleDetails(existingReportModuleId, newReportModuleId);
                        } catch (Exception e) {
                            // The lambda cannot throw a checked exception, so it is wrapped. This
                            // ends the helpdesk loop and skips the delete.
                            throw new RuntimeException(e);
                        }
                    });
                }
            }
            // This is reached only if every helpdesk was processed without an exception, so any
            // failure skips the delete below.
            isCMDBReportMigrationCompleted = true;
        } finally {
          // The helpdesk id is restored before the delete, so the delete runs under the caller's
          // helpdesk and not the last one in the loop.
          MDHThreadLocal.setHelpdeskId(oldHelpdeskId);       
        }
        if(isCMDBReportMigrationCompleted) {
          deleteUnnecessaryCMDBReportDetails();
        }
        logger.log(Level.INFO," ======== executeReportModulePendingTask for CMDB Module COMPLETED============ ");
    }

    /**
     * This moves every Report_Modules row that has existingModuleId as its parent under
     * toUpdateModuleId.
     */
    private void replaceParentIdWithNewParentIdInReportModules(Long existingModuleId, Long toUpdateModuleId) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("Report_Modules");
        updateQuery.setUpdateColumn("PARENT_ID", toUpdateModuleId);
        updateQuery.setCriteria(new Criteria(Column.getColumn("Report_Modules", "PARENT_ID"), existingModuleId, 0));
        ResourcesUtil.getInstance().update(updateQuery);
    }

    /**
     * This repoints custom reports from existingModuleId to toUpdateModuleId.
     */
    private void updateModuleIdInCustomReportModuleDetails(Long existingModuleId, Long toUpdateModuleId) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("CustomReport_Details");
        updateQuery.setUpdateColumn("MODULE_ID", toUpdateModuleId);
        updateQuery.setCriteria(new Criteria(Column.getColumn("CustomReport_Details", "MODULE_ID"), existingModuleId, 0));
        DataAccessUtil.getInstance().update(updateQuery);
    }

    private void deleteUnnecessaryCMDBReportDetails() throws Exception {
        // The old CMDB report modules are removed only after their children and custom reports
        // have been moved off them. The criteria names no helpdesk.
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"),new Long[]{1012L, 1006L, 1054L, 1000L, 1001L} ,8));
    }

    /**
     * This fills reportMapping and entityMapping, keyed by report column id, for custom fields of
     * this report module that refer to another entity.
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
        // The second join of EntityDefinition is aliased refentity so that the referenced entity's
        // API_NAME can be read apart from the report's own entity.
        sq.addJoin(new Join("ColumnAliases","EntityDefinition",new String[]{"REFERENCE_ENTITY_ID"},new String[]{"ENTITY_ID"}, "ColumnAliases","refentity",1));

        Criteria criteria = new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), reportModuleId, 0);
        // Only aliases that refer to another entity are kept, excluding those stored in
        // InstanceRelationship.
        criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "REFERENCE_ENTITY_ID"), null, 1));
        criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "InstanceRelationship", 1));
        // Aliases defined for all helpdesks (null HELPDESKID) and those of the current helpdesk
        // both qualify.
        Criteria helpdeskCriteria = new Criteria(Column.getColumn("ColumnAliases", "HELPDESKID"), null, 0);
        helpdeskCriteria = helpdeskCriteria.or(new Criteria(Column.getColumn("ColumnAliases", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0));
        criteria = criteria.and(helpdeskCriteria);
        sq.setCriteria(criteria);
        try {
            DataObject dataObject = DataAccessUtil.getInstance().get(sq);
            if(!dataObject.isEmpty()){
                Iterator itr = dataObject.getRows("ColumnAliases");
                // Every row is filtered to the one reportModuleId, so the first entity id is used
                // for all aliases.
                Long entityId = (Long)dataObject.getFirstValue("EntityDefinition","ENTITY_ID");
                while (itr.hasNext()) {
                    Row row = (Row)itr.next();
                    // The criteria excludes a null REFERENCE_ENTITY_ID, so unboxing here does not
                    // meet null.
                    long refEntityId = row.getLong("REFERENCE_ENTITY_ID");
                    String apiName = row.getString("API_NAME");
                    String displayName = row.getString("ALIASNAME");

                    Row refEntityRow = dataObject.getRow("refentity",new Criteria(Column.getColumn("refentity","ENTITY_ID"),refEntityId,0));
                    if (refEntityRow != null) {
                        String refEntityName =  refEntityRow.getString("API_NAME");
                        // Only these referenced entities map to a report table and column. Others
                        // add nothing to the maps.
                        if("technician".equals(refEntityName)) {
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
            // Unlike the helpers, a failure here is rethrown after logging.
            throw new RuntimeException(e);
        }
    }

    /**
     * The caller's criteria is narrowed to the given module ids. This returns null on failure.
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
     * This adds one entry per matching CMDB report column to both maps. Errors are logged and
     * leave the maps as they were so far.
     */
    public void handleReferEntityColumnDetails(HashMap<Long, String> reportMapping, HashMap<Long, String> entityMapping, String apiName, String tableName, String columnInfo, String subModuleName, String displayName, Long entityId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_NAME"), columnInfo, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ReportSubModules","TABLE_NAME"), tableName, 0));

            Boolean staticFields = false;
            Long reportModuleId = null;
            // When there is no display name, there is no alias lookup and no DISPLAY_NAME
            // condition, so the match goes by column, table and submodule only.
            if(displayName != null) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AliasChanges"));
                selectQuery.addSelectColumn(Column.getColumn("AliasChanges", "ALIASCHANGEID"));
                selectQuery.addSelectColumn(Column.getColumn("AliasChanges", "OLDERALIASNAME"));
                // Look up the original label if the alias was renamed
                Criteria aliasChangeCri = new Criteria(Column.getColumn("AliasChanges","NEWALIASNAME"), displayName, 0);
                aliasChangeCri = aliasChangeCri.and(new Criteria(Column.getColumn("AliasChanges", "ENTITYID"), entityId, 0));
                selectQuery.setCriteria(aliasChangeCri);

                DataObject aliasChangeDO = DataAccessUtil.getInstance().get(selectQuery);
                if(aliasChangeDO != null && !aliasChangeDO.isEmpty()){
                    displayName = aliasChangeDO.getFirstValue("AliasChanges", "OLDERALIASNAME").toString();
                }

                // Column details are matched by i18n key, so a label equal to the localized text
                // is turned back into its key. Some labels also pick a specific submodule.
                if(displayName.equals(SDPAPIUtil.getI18NString("ae.cmdb.base.businessImpact"))){
                    displayName = "ae.cmdb.base.businessImpact";
                    subModuleName = "Impact details";
                }else if(displayName.equals(SDPAPIUtil.getI18NString("sdp.inventory.newDomain.domainName"))){
                    displayName = "sdp.inventory.newDomain.domainName";
                }else if(displayName.equals(SDPAPIUtil.getI18NString("sdp.inventory.workstations.listview.domain"))){
                    displayName = "sdp.inventory.workstations.listview.domain";
                }else if(displayName.equals(SDPAPIUtil.getI18NString("ae.cmdb.datacentr.ownedBy"))){
                    staticFields = true;
                    // For the static-field labels, subModuleName still holds the report module id
                    // as text, which callers pass via reportModuleId.toString(). It is parsed back
                    // to a Long here before being replaced by a submodule name. A non-numeric
                    // value throws, and the catch below only logs it.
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
                criteria = criteria.and(new Criteria(Column.getColumn("ReportColumnDetails","DISPLAY_NAME"), displayName, 0));
            }
            criteria = criteria.and(new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_NAME"), subModuleName, 0));
            // Static fields are looked up only in the caller's own report module. All other
            // columns are searched across every CMDB module id.
            Set<Long> cmdbModuleIds = staticFields ? new HashSet<>(Arrays.asList(reportModuleId)) : apiReportMigratorUtil.getCMDBModuleIds().keySet();

            DataObject reportDo = getReportColumnsDOForCMDB(cmdbModuleIds, criteria);

            if (reportDo != null && !reportDo.isEmpty()) {
                Iterator itr = reportDo.getRows("ReportColumnDetails");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    long columnId = row.getLong("COLUMN_ID");
                    // The column id is appended so that each matching column gets its own key. For
                    // example, table AaaUser, column FIRST_NAME and column id 301 give
                    // "AaaUser.FIRST_NAME_301".
                    String mappingKey = tableName + "." + columnInfo + "_" + columnId;
                    // The same column id found again overwrites the earlier entry in both maps.
                    entityMapping.put(columnId, apiName);
                    reportMapping.put(columnId, mappingKey);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "API Reports Migration :: Exception on handling Refer Entity Column Details for : " + apiName, e);
        }
    }

    /**
     * The search is limited to report modules 10 and 20 to 24. This returns null if the query
     * fails.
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
     * The caller supplies reportDO. If it is null, the failure ends in the catch below and is only
     * logged.
     */
    public void handleReferEntityColumnDetails(DataObject reportDO, HashMap<Long, String> reportMapping, HashMap<Long, String> entityMapping, String apiName, String tableName, String columnInfo) {
        try {
            Iterator itr = reportDO.getRows("ReportColumnDetails");
            // Unlike the other overload, every matched column shares one key with no column id
            // suffix, e.g. "AaaUser.FIRST_NAME".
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
}
