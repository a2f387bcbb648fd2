/*
 * Reads a legacy report's filters from CustomReportFilterColumns into CriteriaDetails objects, one
 * per row, in ascending FILTERID order. The caller chooses whether each filter's match type is
 * filled in.
 */
package com.calvodex.servicedesk.reports.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.CriteriaDetails;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * The stored definition of a legacy report.
 */
public class ReportData {

    /**
     * Shared instance, created lazily by the synchronized getInstance.
     */
    private static ReportData instance = null;

    public static synchronized ReportData getInstance() {
        if (instance == null) {
            instance = new ReportData();
        }
        return instance;
    }

    /**
     * The report's filters (CustomReportFilterColumns, in the order stored) as CriteriaDetails. With
     * withMatchType false the match type of each filter is left out.
     */
    public ArrayList getCriteriaFrom(Long reportId, Locale locale, boolean withMatchType) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomReportFilterColumns"));
        query.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "*"));
        query.setCriteria(new Criteria(Column.getColumn("CustomReportFilterColumns", "REPORTID"), reportId, QueryConstants.EQUAL));
        // Sorting ascending by FILTERID keeps filters in the order stored, which matters because
        // each match type joins a filter to the next.
        query.addSortColumn(new SortColumn(Column.getColumn("CustomReportFilterColumns", "FILTERID"), true));
        Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("CustomReportFilterColumns");
        ArrayList<CriteriaDetails> criteria = new ArrayList<>();
        while (rows.hasNext()) {
            Row row = rows.next();
            CriteriaDetails details = new CriteriaDetails();
            details.columnID = row.getLong("COLUMN_ID");
            // String.valueOf turns a null CRITERIA_ID into the text "null", not a null reference.
            details.criteriaID = String.valueOf(row.get("CRITERIA_ID"));
            details.criteriaName = row.getString("CRITERIA_NAME");
            details.value = row.getString("VALUE");
            // With withMatchType false, matchType is null on every entry, whatever is stored.
            details.matchType = withMatchType ? row.getString("MATCH_TYPE") : null;
            criteria.add(details);
        }
        // A report without filters gives an empty list, never null.
        return criteria;
    }
}
