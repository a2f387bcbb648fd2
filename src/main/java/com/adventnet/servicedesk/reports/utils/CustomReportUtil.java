package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * The report helper of this edition (the class ReportUtil's settings name as REPORTUTILCLASS): the report list
 * query also gives each report's id as "id" and its MODULE_ID, and every module, report folder and report is
 * open to the user's role (the base class's permission answers).
 */
public class CustomReportUtil extends ReportUtil {

    private static CustomReportUtil instance = null;

    public CustomReportUtil() {
        super();
    }

    public static synchronized CustomReportUtil getInstance() {
        if (instance == null) {
            instance = new CustomReportUtil();
        }
        return instance;
    }

    @Override
    public SelectQueryImpl getReportItemsQuery(String reportType, Long folderID, Long userId) throws Exception {
        SelectQueryImpl query = super.getReportItemsQuery(reportType, folderID, userId);
        query.addSelectColumn(new Column("CustomReport_Details", "REPORTID", "id"));
        query.addSelectColumn(new Column("CustomReport_Details", "MODULE_ID", "MODULE_ID"));
        return query;
    }

    /**
     * The names of the report folders the user may not see for lack of module permission: none, since every
     * module is allowed (isModuleAllowed).
     */
    public List<String> getRejectFilesListBasedOnPermission() throws Exception {
        return new ArrayList<>();
    }
}
