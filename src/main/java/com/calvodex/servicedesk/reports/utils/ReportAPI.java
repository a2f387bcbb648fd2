package com.calvodex.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;

/**
 * Changes to the module metadata of the legacy reports: data types (RDTDefinition), sub-modules
 * (ReportSubModules: a table joined to the module, with its join condition and type) and report columns
 * (ReportColumnDetails).
 */
public class ReportAPI {

    private static ReportAPI instance = null;

    public static synchronized ReportAPI getInstance() {
        if (instance == null) {
            instance = new ReportAPI();
        }
        return instance;
    }

    /**
     * The TYPE_ID of the data type name (for example "java.lang.Long"); "*" in the name matches any text, so
     * "*String" finds "java.lang.String".
     */
    public long getDataType(String typeName) throws Exception {
        DataObject types = DataAccessUtil.getInstance().get("RDTDefinition",
                new Criteria(Column.getColumn("RDTDefinition", "TYPE_NAME"), typeName, typeName.contains("*") ? QueryConstants.LIKE : QueryConstants.EQUAL));
        Row type = types.getRow("RDTDefinition");
        if (type == null) {
            throw new Exception("No such report data type : " + typeName);
        }
        return type.getLong("TYPE_ID");
    }

    /**
     * The sub-module of the module whose name matches the pattern ("*" matches any text), or null.
     */
    public Long getSubModuleID(Long moduleId, String namePattern) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_NAME"), namePattern, namePattern.contains("*") ? QueryConstants.LIKE : QueryConstants.EQUAL));
        Row subModule = DataAccessUtil.getInstance().get("ReportSubModules", criteria).getRow("ReportSubModules");
        return subModule == null ? null : subModule.getLong("SUBMODULE_ID");
    }

    /**
     * Adds a sub-module to the module: the table (with its alias) joined by the condition and join type
     * ("LEFT", "INNER"); the new SUBMODULE_ID.
     */
    public Long addSubModule(Long moduleId, String subModuleName, String tableName, String tableAlias, String joinCriteria, String joinType) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("ReportSubModules");
        row.set("MODULE_ID", moduleId);
        row.set("SUBMODULE_NAME", subModuleName);
        row.set("TABLE_NAME", tableName);
        row.set("TABLE_ALIAS", tableAlias);
        row.set("JOIN_CRITERIA", joinCriteria);
        row.set("JOIN_TYPE", joinType);
        row.set("ONE2MANYRELATION", false);
        dataObject.addRow(row);
        return DataAccessUtil.getInstance().add(dataObject).getRow("ReportSubModules").getLong("SUBMODULE_ID");
    }

    /**
     * Adds a report column to the sub-module: its column name, the sub-module it maps to (null: none), display
     * name, whether it is shown, its link (HREFID, -1: none), data type name, order and whether it is a pick-list
     * column; the new COLUMN_ID. The alias, API name, the flag before the display status and the helpdesk are
     * not kept for a sub-module column.
     */
    public Long addReportColumnDetails(Long subModuleId, String columnName, Long map2SubModule, String displayName, String apiName,
            boolean isEditable, boolean displayStatus, long hrefId, String dataType, long orderId, boolean pickStatus, Long helpdeskId) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("ReportColumnDetails");
        row.set("SUBMODULE_ID", subModuleId);
        row.set("COLUMN_NAME", columnName);
        row.set("MAP2SUBMODULE", map2SubModule == null ? -1L : map2SubModule);
        row.set("DISPLAY_NAME", displayName);
        row.set("PICKSTATUS", pickStatus);
        row.set("DISPLAY_STATUS", displayStatus);
        row.set("HREFID", hrefId);
        row.set("DATA_TYPE", getDataType(dataType));
        row.set("ORDERID", (int) orderId);
        dataObject.addRow(row);
        return DataAccessUtil.getInstance().add(dataObject).getRow("ReportColumnDetails").getLong("COLUMN_ID");
    }

    /**
     * The highest ORDERID of the report columns of the module's sub-modules; 0 when it has none.
     */
    public Long getMaximumOrderIdForModule(Long moduleId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
        query.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
        query.addSelectColumn(Column.getColumn("ReportColumnDetails", "ORDERID"));
        query.addJoin(new Join("ReportColumnDetails", "ReportSubModules", new String[]{"SUBMODULE_ID"}, new String[]{"SUBMODULE_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
        Iterator<?> rows = DataAccessUtil.getInstance().get(query).getRows("ReportColumnDetails");
        long maxOrderId = 0L;
        while (rows.hasNext()) {
            Object orderId = ((Row) rows.next()).get("ORDERID");
            if (orderId != null) {
                maxOrderId = Math.max(maxOrderId, ((Number) orderId).longValue());
            }
        }
        return maxOrderId;
    }

    /**
     * Removes the report columns of the column name that map to the sub-module (MAP2SUBMODULE); nothing for no
     * sub-module.
     */
    public void deleteColDetailsMap2Sub(Long subModuleId, String columnName) throws Exception {
        if (subModuleId == null) {
            return;
        }
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ReportColumnDetails", "MAP2SUBMODULE"), subModuleId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), columnName, QueryConstants.EQUAL)));
    }

    /**
     * Removes the module's sub-module of the name, with its own report columns; nothing when there is none.
     */
    public void deleteSubmodule(Long moduleId, String subModuleName) throws Exception {
        Long subModuleId = getSubModuleID(moduleId, subModuleName);
        if (subModuleId == null) {
            return;
        }
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), subModuleId, QueryConstants.EQUAL));
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), subModuleId, QueryConstants.EQUAL));
    }

    /**
     * Removes the report column of the column name from the sub-module; nothing for no sub-module.
     */
    public void deleteColumnDetails(Long subModuleId, String columnName) throws Exception {
        if (subModuleId == null) {
            return;
        }
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), subModuleId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), columnName, QueryConstants.EQUAL)));
    }
}
