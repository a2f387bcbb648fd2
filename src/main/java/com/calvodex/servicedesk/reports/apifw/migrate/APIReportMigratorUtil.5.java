package com.calvodex.servicedesk.reports.apifw.migrate;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.CriteriaDetails;
import com.adventnet.servicedesk.reports.utils.CustomReportDBParser;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.reports.utils.TableColumn;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.reports.apifw.data.APITabularReportData;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.data.ReportData;
import com.calvodex.servicedesk.reports.utils.OrderDetails;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;

/**
 * Builds the SELECT SQL text of a stored custom report. It gathers every column the report needs
 * (display, group, criteria, date filter, link, sort and parent), joins their tables and renders
 * the query as a string.
 */
public class APIReportMigratorUtil {

    private final Logger logger = Logger.getLogger(APIReportMigratorUtil.class.getName());

    /**
     * Throws when moduleId is null. When no display columns are stored, the report is read as a
     * matrix report, and its columns come from AdvMatrixReportDetails or MatrixReportDetails for
     * reportId.
     */
    public String getQuery(Locale locale, Long moduleId, Long reportId, Object reportTypeId) throws Exception{
        ReportUtil reportUtil = ReportUtil.getInstance();
        CoreReportDesigner crd = new CoreReportDesigner();
        APITabularReportData tReportData = APITabularReportData.getInstance();
        String reportType=reportUtil.getReportType(reportTypeId);
        if(moduleId == null) {
            throw new Exception("No module selected !!!");
        }
        crd.setModuleID(moduleId);
        Long[] display_cols = reportUtil.convertToLongArray(tReportData.getDisplayColumns(reportId, false));
        Long matrixGroup1 = null;
        Long matrixGroup2 = null;
        Long matrixGroup3 = null;
        Long matrixGroup4 = null;
        Long matrixGroup5 = null;
        Long matrixCountColumn = null;
        Long matrixGroupColumn1 = null;
        Long matrixGroupColumn2 = null;
        Long matrixGroupColumn3 = null;
        Long matrixGroupColumn4 = null;
        Long matrixGroupColumn5 = null;
        // Matrix reports store no display columns, so their group and summary columns stand in for
        // them.
        if (display_cols == null)
        {
            if (("Advanced Matrix Report").equals(reportType)) {
                Criteria advMatrixCriteria = new Criteria(Column.getColumn("AdvMatrixReportDetails", "REPORTID"), reportId, 0);
                DataObject dataObject = DataAccessUtil.getInstance().get("AdvMatrixReportDetails", advMatrixCriteria);
                Iterator itr = dataObject.getRows("AdvMatrixReportDetails");
                if (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    matrixGroup1 = row.getLong("ROW_GROUP1");
                    matrixGroup2 = row.getLong("ROW_GROUP2");
                    matrixGroup3 = row.getLong("ROW_GROUP3");
                    matrixGroup4 = row.getLong("ROW_GROUP4");
                    matrixGroup5 = row.getLong("ROW_GROUP5");
                    matrixCountColumn = row.getLong("SUMMARY_COLUMN");
                    matrixGroupColumn1 = row.getLong("COLUMN_GROUP");
                    matrixGroupColumn2 = row.getLong("COLUMN_GROUP2");
                    matrixGroupColumn3 = row.getLong("COLUMN_GROUP3");
                    matrixGroupColumn4 = row.getLong("COLUMN_GROUP4");
                    matrixGroupColumn5 = row.getLong("COLUMN_GROUP5");
                }
                // Only an advanced matrix row with a first row group produces display columns.
                // Otherwise display_cols stays null here.
                if (matrixGroup1 != null) {
                    // Shift the stored values when summary and column groups are missing
                    if (matrixCountColumn == null && matrixGroupColumn1 == null) {
                        // With only three row groups stored, e.g. 10, 20, 30, this gives row group
                        // 10, summary 20 and column group 30. The two row slots it frees become
                        // -1.
                        matrixCountColumn = matrixGroup2;
                        matrixGroupColumn1 = matrixGroup3;
                        matrixGroup2 = new Long(-1L);
                        matrixGroup3 = new Long(-1L);
                    } else if (matrixGroupColumn1 == null) {
                        // With summary 40 but no column group, and row groups 10, 20, 30, this
                        // gives column group 40, summary 30 and row groups 10, -1, 20.
                        matrixGroupColumn1 = matrixCountColumn;
                        matrixCountColumn = matrixGroup3;
                        matrixGroup3 = matrixGroup2;
                        matrixGroup2 = new Long(-1L);
                    }
                    // The layout is fixed: indexes 0-4 hold the row groups, 5 the summary and 6-10
                    // the column groups. A value of -1 marks an unused slot.
                    display_cols = new Long[11];
                    display_cols[0] = matrixGroup1;
                    display_cols[1] = matrixGroup2;
                    display_cols[2] = matrixGroup3;
                    display_cols[3] = matrixGroup4;
                    display_cols[4] = matrixGroup5;
                    display_cols[5] = matrixCountColumn;
                    display_cols[6] = matrixGroupColumn1;
                    display_cols[7] = matrixGroupColumn2;
                    display_cols[8] = matrixGroupColumn3;
                    display_cols[9] = matrixGroupColumn4;
                    display_cols[10] = matrixGroupColumn5;
                }
            } else {
                // Slot 0 is the top group, 1 the left group and 2 the summary. The slots stay null
                // when no MatrixReportDetails row exists.
                display_cols = new Long[3];
                Criteria matrixCriteria = new Criteria(Column.getColumn("MatrixReportDetails", "REPORTID"), reportId, 0);
                DataObject dataObject = DataAccessUtil.getInstance().get("MatrixReportDetails", matrixCriteria);
                Iterator itr = dataObject.getRows("MatrixReportDetails");
                if (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    display_cols[0] = row.getLong("GROUP_TOP_COLUMN");
                    display_cols[1] = row.getLong("GROUP_LEFT_COLUMN");
                    display_cols[2] = row.getLong("SUMMARY_COLUMN");
                }
                // When no summary is stored, or it matches the left group column, the left group
                // column is the one summarised. A String column is rejected with ReportException
                // 70005.
                if (display_cols[1] != null && (display_cols[2] == null || (display_cols[1] == display_cols[2]))) {
                    HashMap colDetails = reportUtil.getColumnDetails(new Long(moduleId.longValue()), locale);
                    ColumnData summary_col = (ColumnData) colDetails.get(display_cols[1]);
                    if (summary_col.DATA_TYPE.equalsIgnoreCase("java.lang.String")) {
                        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(locale);
                        throw new ReportException(bnd.getString("sdp.report.summary.column.string"), 70005L);
                    }
                }
            }
        }
        Join join1 = null;
        APIReportUtil apiReportUtil = APIReportUtil.getInstance();
        // From here disp_cols is the working list of every column the query needs. display_cols
        // keeps only the shown columns and is used again when the select list is built.
        ArrayList disp_cols = apiReportUtil.convertToArrayList(display_cols, false);
        Long groupColumn = (Long) tReportData.getGroupColumn(reportId, false);
        Long tabular_group_column = groupColumn == null ? null : Long.valueOf(Long.parseLong(groupColumn.toString()));
        // A value of -1 means no tabular grouping. The group column is added once so its table is
        // joined.
        if(tabular_group_column!=null && !(new Long(-1L)).equals(tabular_group_column))
        {
            if(!disp_cols.contains(tabular_group_column))
            disp_cols.add(tabular_group_column);
        }
        Long dateFilterColumn = null;
        String preDateFilterType = null;
        int dateFilterType = 0;
        long fromDate = 0L;
        long toDate = 0L;
        // Only the first CustomReport_DateFilter row is used. With no row, dateFilterColumn stays
        // null and no date criteria are built.
        Criteria dateFilterCriteria = new Criteria(Column.getColumn("CustomReport_DateFilter", "REPORTID"), reportId, 0);
        DataObject dataObject = DataAccessUtil.getInstance().get("CustomReport_DateFilter", dateFilterCriteria);
        if (dataObject.containsTable("CustomReport_DateFilter")) {
            Iterator itr = dataObject.getRows("CustomReport_DateFilter");
            if (itr.hasNext()) {
                Row row = (Row) itr.next();
                dateFilterColumn = row.getLong("COLUMN_ID");
                preDateFilterType = row.getString("DATEFILTERTYPE");
                // When TIME_CHOICE is null, dateFilterType stays 0.
                if (row.get("TIME_CHOICE") != null) {
                    dateFilterType = row.getInt("TIME_CHOICE");
                }
                fromDate = row.getLong("FROM_DATE");
                toDate = row.getLong("TO_DATE");
            }
        }
        ArrayList dateCriteriaList = null;
        if (dateFilterColumn != null) {
            dateCriteriaList = new ArrayList();
            // A predefined range is resolved now into a from/to pair. The type name is lower-cased
            // and its spaces turned into underscores before the lookup, so "Last Month" becomes
            // "last_month".
            if ("predefined".equals(preDateFilterType)) {
                CriteriaDetails cds1 = null;
                String filter_type = reportUtil.getDateFilterTypeName(dateFilterType);
                filter_type = RegExUtils.replaceAll(filter_type.toLowerCase(), " ", "_");
                ArrayList ht = reportUtil.getFromToDate(filter_type);
                cds1 = new CriteriaDetails();
                cds1.columnID = dateFilterColumn;
                cds1.criteriaID = "25";
                cds1.criteriaName = "greater or equal";
                // Index 0 of the pair is the lower bound and index 1 the upper. Both are parsed as
                // longs and formatted as yyyy-MM-dd.
                cds1.value = TimeZoneUtil.getDatePersonalized(Long.parseLong(ht.get(0).toString()), "yyyy-MM-dd", null);
                cds1.matchType = "and";
                dateCriteriaList.add(cds1);
                cds1 = new CriteriaDetails();
                cds1.columnID = dateFilterColumn;
                cds1.criteriaID = "24";
                cds1.criteriaName = "less or equal";
                cds1.value = TimeZoneUtil.getDatePersonalized(Long.parseLong(ht.get(1).toString()), "yyyy-MM-dd", null);
                cds1.matchType = "and";
                dateCriteriaList.add(cds1);
            } else {
                // For a custom range, a bound is left out when getDateLongValue returns an empty
                // string, so either end can be open. The upper bound is resolved with the "DayEnd"
                // option.
                CriteriaDetails cds1 = null;
                cds1 = new CriteriaDetails();
                cds1.columnID = dateFilterColumn;
                cds1.criteriaID = "25";
                cds1.criteriaName = "greater or equal";
                cds1.value = reportUtil.getDateLongValue(String.valueOf(fromDate));
                cds1.matchType = "and";
                if (!cds1.value.equals("")) {
                    dateCriteriaList.add(cds1);
                }
                cds1 = new CriteriaDetails();
                cds1.columnID = dateFilterColumn;
                cds1.criteriaID = "24";
                cds1.criteriaName = "less or equal";
                cds1.value = reportUtil.getDateLongValue(String.valueOf(toDate), "DayEnd");
                cds1.matchType = "and";
                if (!cds1.value.equals("")) {
                    dateCriteriaList.add(cds1);
                }
            }
        }
        // Criteria are read with Locale.getDefault(), not the locale passed in.
        ArrayList criteriaDetails = ReportData.getInstance().getCriteriaFrom(reportId, Locale.getDefault(), true);
        crd.setCriteriaDetails(criteriaDetails);
        ArrayList additionalSdOnlyCols = new ArrayList();
        CriteriaDetails cd = null;
        // Criteria columns are merged into the column list so their tables are joined even when
        // they are not displayed.
        if (criteriaDetails != null && criteriaDetails.size() > 0) {
            ArrayList criteriaColumnIds = new ArrayList();
            if (criteriaDetails != null) {
                int size = criteriaDetails.size();
                for (int i = 0; i < size; i++) {
                    cd = (CriteriaDetails) criteriaDetails.get(i);
                    criteriaColumnIds.add(cd.columnID);
                }
            }
            disp_cols = crd.append(disp_cols, criteriaColumnIds);
        }
        if (dateFilterColumn != null && !disp_cols.contains(dateFilterColumn)) {
            disp_cols.add(dateFilterColumn);
        }
        // hrefids is used again when the select list is built, so these link columns end up
        // selected as well as joined.
        ArrayList<Long> hrefids = ReportUtil.getInstance().getHrefColumnIDs(disp_cols, moduleId);
        if (hrefids.size() > 0) {
            disp_cols = crd.append(disp_cols, hrefids);
        }
        ArrayList sortCols = tReportData.getReportSortingInformation(reportId, false);
        int size = sortCols != null ? sortCols.size() : 0;
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                if (!disp_cols.contains(((OrderDetails) sortCols.get(i)).getColumnId())) {
                    disp_cols.add(Long.valueOf(Long.parseLong(((OrderDetails) sortCols.get(i)).getColumnId().toString())));
                }
            }
        }
        DataObject dObject = ReportUtil.getInstance().getAllReportColumnDetails(moduleId);
        // addParentColumnID is given disp_cols, so the loop walks a copy. This keeps it clear of
        // ConcurrentModificationException if the list grows while it runs.
        ArrayList<Long> dispColsCloned = (ArrayList) disp_cols.clone();
        for (Long col : dispColsCloned) {
            Criteria colIDCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), col, 0);
            Row colRow = dObject.getRow("ReportColumnDetails", colIDCriteria);
            if (colRow != null) {
                String dispName = (String) colRow.get("DISPLAY_NAME");
                // The display name decides which parent column is added, so that the parent's
                // table is part of the join.
                if("request.requester.reporting.to".equals(dispName) || "request.requester.department.head".equals(dispName))
                {
                    crd.addParentColumnID(dObject, disp_cols, "FIRST_NAME", "request.requester");
                }
                else if("status.changed.by".equals(dispName))
                {
                    crd.addParentColumnID(dObject, disp_cols, "STATUSNAME", "assessment.status.name");
                }
                else if("technician.changed.by".equals(dispName))
                {
                    crd.addParentColumnID(dObject, disp_cols, "FIRST_NAME", "assessment.technician.name");
                }
                else if("group.changed.by".equals(dispName))
                {
                    crd.addParentColumnID(dObject, disp_cols, "QUEUENAME", "assessment.group.name");
                }
            }
        }
        // The first join table is the base table of the query. The rest are joined in order, and a
        // table already in the FROM list is skipped.
        Vector joinTables = new CustomReportDBParser().getJoinTables(moduleId, disp_cols);
        String activeDB_Server = ReportUtil.getInstance().getActiveDBServer();
        Row td = (Row) joinTables.get(0);
        Table base_table = new Table(td.get("TABLE_NAME").toString(), td.get("TABLE_ALIAS").toString());
        SelectQueryImpl sql = new SelectQueryImpl(base_table);
        int len = 0;
        len = joinTables.size();
        for (int i = 1; i < len; i++) {
            Row joinRow = (Row) joinTables.get(i);
            Table joinTable = Table.getTable(joinRow.getString("TABLE_NAME"), joinRow.getString("TABLE_ALIAS"));
            join1 = crd.getJoin(joinTables, i);
            if (join1 != null && !sql.getTableList().contains(joinTable)) {
                sql.addJoin(join1);
            }
        }
        Criteria cri = crd.setCriteria(moduleId, locale, dateCriteriaList, false, false, true);
        // Unless it is null or "NIL", the base table's CRITERIA is ANDed ahead of the report
        // criteria.
        if (td.get("CRITERIA") != null && !td.get("CRITERIA").toString().equals("NIL")) {
            Criteria baseCrit = new Criteria(td.get("CRITERIA").toString());
            Long entityID =  Long.parseLong(baseCrit.getValue().toString());
            if (entityID != null) {
                // Widen the base criteria to the module and all of its child modules
                ArrayList<Long> childList = SDModuleUtil.getChildModules(entityID);
                childList.add(entityID);
                Column column = baseCrit.getColumn();
                baseCrit = new Criteria(column, childList.toArray(), 8);
            }
            cri = baseCrit.and(cri);
        }
        sql.setCriteria(cri);
        HashMap gc = null;
        // The group column goes first in cols, then the sort columns in stored order. For example,
        // group 5 with sorts 7 and 9 gives {5, 7, 9}.
        if (tabular_group_column != null && !(new Long(-1L)).equals(tabular_group_column) || sortCols != null && sortCols.size() > 0) {
            size = sortCols != null ? sortCols.size() : 0;
            if (tabular_group_column != null && !(new Long(-1L)).equals(tabular_group_column))
                size++;
            Long[] cols = new Long[size];
            int startIndex = 0;
            if (tabular_group_column != null && !(new Long(-1L)).equals(tabular_group_column)) {
                cols[startIndex++] = tabular_group_column;
            }
            if (sortCols != null && sortCols.size() > 0) {
                int sortColsSize = sortCols.size();
                for (int i = 0; i < sortColsSize; i++)
                    cols[startIndex++] = Long.parseLong(((OrderDetails) sortCols.get(i)).getColumnId().toString());
            }
            if (size > 0) {
                gc = ReportUtil.getInstance().getColumnTableDetails(moduleId, cols, locale);
            }
        }
        TableColumn scol = null;
        // The group column is selected and sorted ascending before any stored sort, so rows come
        // out grouped.
        if (tabular_group_column != null && !(new Long(-1L)).equals(tabular_group_column) && gc != null && gc.size() > 0) {
            TableColumn gcol = (TableColumn) gc.get(tabular_group_column);
            Column col = null;
            col = new Column(gcol.tableAlias, gcol.columnName);
            col.setColumnName(gcol.columnName);
            col.setColumnAlias(gcol.displayName);
            sql.addSelectColumn(col);
            sql.addSortColumn(new SortColumn(col, true));
        }
        size = sortCols != null ? sortCols.size() : 0;
        if (size > 0) {
            scol = null;
            for (int i = 0; i < size; i++) {
                OrderDetails orderDetails = (OrderDetails) sortCols.get(i);
                // gc is always set here, because a non-empty sortCols made size greater than 0
                // above. A sort column with no table details is skipped, and a column already in
                // the ORDER BY is not added twice.
                scol = (TableColumn) gc.get(Long.parseLong(orderDetails.getColumnId().toString()));
                if (scol != null) {
                    Column sortCol = null;
                    sortCol = new Column(scol.tableAlias, scol.columnName);
                    sortCol.setColumnName(scol.columnName);
                    sortCol.setTableAlias(scol.tableAlias);
                    if (!crd.isSortColumnAlreadyAdded(sql, sortCol)) {
                        sql.addSortColumn(new SortColumn(sortCol, orderDetails.isAscending().booleanValue()));
                    }
                }
            }
        }
        // For advanced matrix reports, the column groups are sorted ascending after the group and
        // stored sorts. Null or -1 groups are skipped.
        if (matrixGroup1 != null) {
            HashMap mdate = ReportUtil.getInstance().getColumnTableDetails(moduleId, new Long[] { matrixGroupColumn1, matrixGroupColumn2, matrixGroupColumn3, matrixGroupColumn4, matrixGroupColumn5 }, locale);
            TableColumn groupCol;
            if (mdate.size() > 0) {
                scol = (TableColumn) mdate.get(matrixGroupColumn1);
                if (scol != null) {
                    sql.addSortColumn(new SortColumn(new Column(scol.tableAlias, scol.columnName), true));
                }
                if (matrixGroupColumn2 != null && !(new Long(-1L)).equals(matrixGroupColumn2)) {
                    groupCol = (TableColumn) mdate.get(matrixGroupColumn2);
                    if (groupCol != null) {
                        sql.addSortColumn(new SortColumn(new Column(groupCol.tableAlias, groupCol.columnName), true));
                    }
                }
                if (matrixGroupColumn3 != null && !(new Long(-1L)).equals(matrixGroupColumn3)) {
                    groupCol = (TableColumn) mdate.get(matrixGroupColumn3);
                    if (groupCol != null) {
                        sql.addSortColumn(new SortColumn(new Column(groupCol.tableAlias, groupCol.columnName), true));
                    }
                }
                if (matrixGroupColumn4 != null && !(new Long(-1L)).equals(matrixGroupColumn4)) {
                    groupCol = (TableColumn) mdate.get(matrixGroupColumn4);
                    if (groupCol != null) {
                        sql.addSortColumn(new SortColumn(new Column(groupCol.tableAlias, groupCol.columnName), true));
                    }
                }
                if (matrixGroupColumn5 != null && !(new Long(-1L)).equals(matrixGroupColumn5)) {
                    groupCol = (TableColumn) mdate.get(matrixGroupColumn5);
                    if (groupCol != null) {
                        sql.addSortColumn(new SortColumn(new Column(groupCol.tableAlias, groupCol.columnName), true));
                    }
                }
            }
        }
        // The select list is rebuilt from the display and link columns only. Criteria, sort,
        // date-filter and parent columns were added earlier only so that their tables get joined.
        Long[] tmp_cols = crd.concat(display_cols, hrefids);
        HashMap ct = ReportUtil.getInstance().getColumnTableDetails(moduleId, tmp_cols, locale);
        disp_cols = apiReportUtil.convertToArrayList(tmp_cols, false);
        TableColumn tc = null;
        len = disp_cols.size();
        ArrayList dateCols = new ArrayList();
        Vector multiValueColumnIds = new Vector();
        Hashtable multiValueColumnHash = new Hashtable();
        Vector multiValueColumnDetails = new Vector();
        // The set drops duplicate ids, so the select columns follow HashSet iteration order rather
        // than the stored display order.
        Set<Long> dispColsSet = new HashSet<Long>(disp_cols);
        for (Long columnId:dispColsSet){
            tc = (TableColumn) ct.get(columnId);
            if (tc != null) {
                sql.addSelectColumn(new Column(tc.tableAlias, tc.columnName, tc.displayName));
                if ("java.util.Date".equals(tc.dataType))
                    dateCols.add(tc.tableAlias + "." + tc.columnName);
            }
        }
        multiValueColumnDetails.add(multiValueColumnIds);
        multiValueColumnDetails.add(multiValueColumnHash);
        crd.alterFinalReportSQL(sql, null);
        String rquery;
        // Generated SQL is stripped of BINARY keywords; falls back to the DB adapter's generator on failure
        try {
            rquery = RegExUtils.replaceAll(RelationalAPI.getInstance().getSelectSQL(sql),"BINARY","");
        }
        catch(Exception e) {
            logger.log(Level.INFO, "API Reports Migration :: Exception occurred on generating SQL query of report : {0}. So query generated using DBAdapter ", reportId);
            DBAdapter dbAdapter =RelationalAPI.getInstance().getDBAdapter();
            rquery = RegExUtils.replaceAll(dbAdapter.getSQLGenerator().getSQLForSelect(sql),"BINARY","");
        }
        // The CUSTOM_CRITERIA values of all join tables are concatenated in join order and
        // appended to the rendered SQL.
        StringBuilder customCriteria = null;
        len = joinTables.size();
        for (int i = 0; i < len; i++) {
            td = (Row) joinTables.get(i);
            if (td.get("CUSTOM_CRITERIA") != null) {
                if (customCriteria == null) {
                    customCriteria = new StringBuilder(String.valueOf(td.get("CUSTOM_CRITERIA")));
                } else {
                    customCriteria.append((String) td.get("CUSTOM_CRITERIA"));
                }
            }
        }
        if (customCriteria != null) {
            rquery = crd.appendQuery(rquery, String.valueOf(customCriteria));
        }
        // Replace suffixed column references with a CAST of the actual column
        for (Long col : dispColsSet) {
            tc = (TableColumn) ct.get(col);
            if (tc != null) {
               // For alias "wo" and column "STATUS", the text "wo.STATUS_" becomes "CAST(wo.STATUS
               // AS CHAR(1))".
               rquery = RegExUtils.replaceAll(rquery, tc.tableAlias + "." + tc.columnName + "_", "CAST(" + tc.tableAlias + "." + tc.columnName + " AS CHAR(1))");
            }
        }

        return rquery;
    }

}
