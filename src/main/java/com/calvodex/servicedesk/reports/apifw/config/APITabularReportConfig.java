/*
 * Loads a saved tabular report of the API framework into a fresh configuration and sets hyperlink
 * URLs on its column details. getAPIReportConfig reads the report's title and module, then the
 * module's entity, then the display column names. It fills these into a new object, so the shared
 * instance is not changed. updateUrlDetails uses the entityName of the object it is called on, so
 * it is meant for a config loaded this way; with no entity it returns the column details
 * unchanged.
 */
package com.calvodex.servicedesk.reports.apifw.config;

import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The configuration of a tabular report of the API framework. A saved report is read from CustomReport_Details
 * (title, module), Report_Modules (entity) and CustomReport_DisplayCols (the display columns, by their API field
 * names in COLUMN_NAME, in the stored order).
 */
public class APITabularReportConfig extends APIReportConfig {

    /**
     * The shared instance, created on first use; getInstance is synchronized so two threads cannot
     * each create one.
     */
    private static APITabularReportConfig instance = null;

    public static synchronized APITabularReportConfig getInstance() {
        if (instance == null) {
            instance = new APITabularReportConfig();
        }
        return instance;
    }

    /**
     * Unlike getInstance, each call gives a new, unshared object, so per-report fields set on it
     * never reach the singleton.
     */
    public static APITabularReportConfig newInstance() {
        return new APITabularReportConfig();
    }

    /**
     * The configuration of the saved report.
     */
    @Override
    public APIReportConfig getAPIReportConfig(Long reportId) throws Exception {
        // A fresh config keeps one report's title, module, entity and columns separate from any
        // other caller's.
        APITabularReportConfig config = newInstance();
        DataObject report = DataAccessUtil.getInstance().get("CustomReport_Details",
                new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reportId, QueryConstants.EQUAL));
        Row reportRow = report.getRow("CustomReport_Details");
        // A missing report fails here with its id, before any other table is read.
        if (reportRow == null) {
            throw new Exception("No such report : " + reportId);
        }
        config.reportTitle = reportRow.getString("REPORT_TITLE");
        // The module id must be read first because the Report_Modules lookup below depends on it.
        config.moduleId = reportRow.getLong("MODULE_ID");
        config.reportId = reportId;
        DataObject module = DataAccessUtil.getInstance().get("Report_Modules",
                new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), config.moduleId, QueryConstants.EQUAL));
        Row moduleRow = module.getRow("Report_Modules");
        // A module with no row leaves entityName null, which later makes updateUrlDetails return
        // early.
        config.entityName = moduleRow == null ? null : moduleRow.getString("ENTITY_NAME");
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomReport_DisplayCols"));
        query.addSelectColumn(Column.getColumn("CustomReport_DisplayCols", "*"));
        query.setCriteria(new Criteria(Column.getColumn("CustomReport_DisplayCols", "REPORTID"), reportId, QueryConstants.EQUAL));
        // Sorting ascending by DISPLAY_COLID keeps the stored column order; rows with ids 5, 2 and
        // 9 give their column names in the order 2, 5, 9.
        query.addSortColumn(new SortColumn(Column.getColumn("CustomReport_DisplayCols", "DISPLAY_COLID"), true));
        Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("CustomReport_DisplayCols");
        List<String> columns = new ArrayList<>();
        while (rows.hasNext()) {
            columns.add(rows.next().getString("COLUMN_NAME"));
        }
        // A report with no display columns gets an empty array, not null.
        config.displayColumns = columns.toArray(new String[0]);
        return config;
    }

    /**
     * Sets the link URL (href) of the columns whose table column has an API hyperlink configured
     * (ReportDataUtil.getApiFieldsHREFMap: table to column to link id, lower case).
     */
    public HashMap<String, ColumnData> updateUrlDetails(HashMap<String, ColumnData> colDetails, Long moduleId) throws Exception {
        // Nested map keyed by lower-case table name, then lower-case column name, giving a link
        // id.
        HashMap<String, HashMap<String, Long>> hrefMap = ReportDataUtil.getInstance().getApiFieldsHREFMap();
        Entity entity = entityName == null ? null : Entity.getByName(entityName);
        // Without links or a known entity nothing can be matched, so the same map comes back
        // untouched.
        if (hrefMap == null || hrefMap.isEmpty() || entity == null) {
            return colDetails;
        }
        for (Map.Entry<String, ColumnData> entry : colDetails.entrySet()) {
            // Keys of colDetails are API field names, resolved on the entity to find the table and
            // column behind them; unknown fields are skipped.
            Field field = entity.getFieldByName(entry.getKey());
            if (field == null || field.getTableName() == null || field.getColumnName() == null) {
                continue;
            }
            // Both names are lower-cased to match the map's keys, so "WorkOrder"/"OWNERID" finds
            // "workorder"/"ownerid".
            HashMap<String, Long> tableLinks = hrefMap.get(field.getTableName().toLowerCase());
            Long hrefId = tableLinks == null ? null : tableLinks.get(field.getColumnName().toLowerCase());
            if (hrefId != null) {
                // The ColumnData is changed in place, so the returned map is the same object that
                // was passed in.
                entry.getValue().href = ReportDataUtil.getInstance().getApiColumnLinkURL(hrefId);
            }
        }
        return colDetails;
    }
}
