package com.calvodex.servicedesk.reports.apifw.data;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashMap;

/**
 * The stored details of a report (CustomReport_Details).
 */
public class APIReportData {

    private static final String[] REPORT_COLUMNS = {"REPORT_NAME", "REPORT_TITLE", "REPORT_DESC", "MODULE_ID", "FOLDER_ID",
            "REPORTTYPE_ID", "IS_PUBLIC", "OWNERID", "HELPDESKID"};

    private static APIReportData instance = null;

    public static synchronized APIReportData getInstance() {
        if (instance == null) {
            instance = new APIReportData();
        }
        return instance;
    }

    /**
     * The report's REPORT_NAME, REPORT_TITLE, REPORT_DESC, MODULE_ID, FOLDER_ID, REPORTTYPE_ID, IS_PUBLIC, OWNERID
     * and HELPDESKID; throws when there is no such report.
     */
    public HashMap getReportInformation(Long reportId) throws Exception {
        Row row = DataAccessUtil.getInstance().get("CustomReport_Details",
                new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reportId, QueryConstants.EQUAL)).getRow("CustomReport_Details");
        if (row == null) {
            throw new Exception("No such report : " + reportId);
        }
        HashMap<String, Object> information = new HashMap<>();
        for (String column : REPORT_COLUMNS) {
            information.put(column, row.get(column));
        }
        return information;
    }

    /**
     * A query of CustomReport_Details joined (inner) with the child table on REPORTID = the child's column.
     */
    public SelectQueryImpl getBaseTableAsJoinInSQ(String childTableName, String childPKColumnName) throws Exception {
        return ReportUtil.getInstance().getBaseTableAsJoininSQ(childTableName, childPKColumnName);
    }
}
