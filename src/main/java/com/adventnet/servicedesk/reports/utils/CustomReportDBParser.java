/*
 * Gathers the tables a legacy report must join for a module and a list of column ids.
 * getJoinTables collects sub-module ids: the module's base sub-module first, then each column's
 * sub-module. It then fetches those ReportSubModules rows in one query and copies each into a new
 * Row, in collection order.
 */
package com.adventnet.servicedesk.reports.utils;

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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

/**
 * The tables a legacy report of a module reads: the module's base sub-module (ReportSubModule_Mapping.BASE_SMID)
 * first, then the sub-modules of the report's columns, each once.
 */
public class CustomReportDBParser {

    /**
     * Rows with TABLE_NAME, TABLE_ALIAS, CRITERIA ("NIL": none), CUSTOM_CRITERIA (null: none), and the
     * sub-module's JOIN_CRITERIA and JOIN_TYPE.
     */
    public Vector getJoinTables(Long moduleId, ArrayList columnIds) throws Exception {
        // Insertion order is kept and repeats are dropped: base 5 and columns in sub-modules 5, 7,
        // 7 give [5, 7].
        Set<Long> subModuleIds = new LinkedHashSet<>();
        Row mapping = DataAccessUtil.getInstance().get("ReportSubModule_Mapping",
                new Criteria(Column.getColumn("ReportSubModule_Mapping", "MODULE_ID"), moduleId, QueryConstants.EQUAL)).getRow("ReportSubModule_Mapping");
        if (mapping != null && mapping.get("BASE_SMID") != null) {
            subModuleIds.add(mapping.getLong("BASE_SMID"));
        }
        // A null or empty list skips the column lookup, so only the base sub-module (if any) is
        // returned.
        if (columnIds != null && !columnIds.isEmpty()) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
            query.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));
            query.setCriteria(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), columnIds.toArray(), QueryConstants.IN));
            Iterator<Row> columns = DataAccessUtil.getInstance().get(query).getRows("ReportColumnDetails");
            while (columns.hasNext()) {
                subModuleIds.add(columns.next().getLong("SUBMODULE_ID"));
            }
        }
        Vector<Row> tables = new Vector<>();
        // With neither a base mapping nor columns, this returns before issuing an IN query with no
        // values.
        if (subModuleIds.isEmpty()) {
            return tables;
        }
        DataObject subModules = DataAccessUtil.getInstance().get("ReportSubModules",
                new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), subModuleIds.toArray(), QueryConstants.IN));
        // Walking the id set rather than the fetched rows keeps the base table first; an id with
        // no ReportSubModules row is skipped.
        for (Long subModuleId : subModuleIds) {
            Row subModule = subModules.getRow("ReportSubModules", new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), subModuleId, QueryConstants.EQUAL));
            if (subModule != null) {
                Row table = new Row("ReportSubModules");
                table.set("TABLE_NAME", subModule.get("TABLE_NAME"));
                table.set("TABLE_ALIAS", subModule.get("TABLE_ALIAS"));
                // "NIL" and null mark that this table carries no extra or custom filter.
                table.set("CRITERIA", "NIL");
                table.set("CUSTOM_CRITERIA", null);
                table.set("JOIN_CRITERIA", subModule.get("JOIN_CRITERIA"));
                table.set("JOIN_TYPE", subModule.get("JOIN_TYPE"));
                tables.add(table);
            }
        }
        return tables;
    }
}
