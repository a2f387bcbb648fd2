package com.calvodex.servicedesk.reports.apifw.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.reports.utils.OrderDetails;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The stored columns of a tabular report: display columns (CustomReport_DisplayCols), group column
 * (CustomReport_Grouping) and sort columns (CustomReport_Sorting). A legacy report's columns are the
 * ReportColumnDetails ids (COLUMN_ID); an API report's are the field names (COLUMN_NAME).
 */
public class APITabularReportData {

    private static APITabularReportData instance = null;

    public static synchronized APITabularReportData getInstance() {
        if (instance == null) {
            instance = new APITabularReportData();
        }
        return instance;
    }

    public Object[] getDisplayColumns(Long reportId, boolean isAPIReport) throws Exception {
        return readColumns("CustomReport_DisplayCols", "DISPLAY_COLID", reportId, isAPIReport).toArray();
    }

    /**
     * The group column, or null when the report is not grouped.
     */
    public Object getGroupColumn(Long reportId, boolean isAPIReport) throws Exception {
        ArrayList<Object> columns = readColumns("CustomReport_Grouping", null, reportId, isAPIReport);
        return columns.isEmpty() ? null : columns.get(0);
    }

    /**
     * The sort columns as OrderDetails (ascending), in the order stored.
     */
    public ArrayList getReportSortingInformation(Long reportId, boolean isAPIReport) throws Exception {
        ArrayList<OrderDetails> orders = new ArrayList<>();
        for (Object column : readColumns("CustomReport_Sorting", null, reportId, isAPIReport)) {
            orders.add(new OrderDetails(column, Boolean.TRUE));
        }
        return orders;
    }

    private ArrayList<Object> readColumns(String tableName, String orderColumn, Long reportId, boolean isAPIReport) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        query.setCriteria(new Criteria(Column.getColumn(tableName, "REPORTID"), reportId, QueryConstants.EQUAL));
        if (orderColumn != null) {
            query.addSortColumn(new SortColumn(Column.getColumn(tableName, orderColumn), true));
        }
        Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows(tableName);
        ArrayList<Object> columns = new ArrayList<>();
        while (rows.hasNext()) {
            Row row = rows.next();
            columns.add(isAPIReport ? row.get("COLUMN_NAME") : row.get("COLUMN_ID"));
        }
        return columns;
    }
}
