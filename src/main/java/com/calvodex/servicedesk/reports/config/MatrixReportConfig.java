/*
 * Finds, among a legacy report's display columns given as id strings, those whose data type is
 * numeric and can be summed. The ids are parsed, then one query joins ReportColumnDetails to
 * RDTDefinition on the data type and keeps rows matching both the ids and the numeric type names.
 */
package com.calvodex.servicedesk.reports.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;
import java.util.Locale;

/**
 * The configuration of legacy matrix reports.
 */
public class MatrixReportConfig {

    /** The data types a matrix report can summarise. */
    public static final String[] SUMMARY_DATA_TYPES = {"java.lang.Long", "java.lang.Integer", "java.lang.Double"};

    /**
     * Shared instance, created lazily by the synchronized getInstance.
     */
    private static MatrixReportConfig instance = null;

    public static synchronized MatrixReportConfig getInstance() {
        if (instance == null) {
            instance = new MatrixReportConfig();
        }
        return instance;
    }

    /**
     * The ReportColumnDetails rows of the display columns (ids) that hold numbers and so can be summarised.
     */
    public Iterator getSummaryColumns(String[] displayColumns, Long moduleId, Locale locale) throws Exception {
        // Each entry must be a number in text; trim accepts " 12", but a non-numeric entry throws
        // NumberFormatException.
        Long[] columnIds = new Long[displayColumns.length];
        for (int index = 0; index < displayColumns.length; index++) {
            columnIds[index] = Long.valueOf(displayColumns[index].trim());
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
        query.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));
        // An inner join drops any column whose DATA_TYPE has no RDTDefinition row.
        query.addJoin(new Join("ReportColumnDetails", "RDTDefinition", new String[]{"DATA_TYPE"}, new String[]{"TYPE_ID"}, Join.INNER_JOIN));
        // Both conditions must hold: for ids 3 and 7, where 7 is text-typed, only column 3 comes
        // back.
        query.setCriteria(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), columnIds, QueryConstants.IN)
                .and(new Criteria(Column.getColumn("RDTDefinition", "TYPE_NAME"), SUMMARY_DATA_TYPES, QueryConstants.IN)));
        return DataAccessUtil.getInstance().get(query).getRows("ReportColumnDetails");
    }
}
