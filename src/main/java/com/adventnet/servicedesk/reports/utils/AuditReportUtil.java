package com.adventnet.servicedesk.reports.utils;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Runs the audit reports (report type 6) of a user. An audit report is stored as the tabular reports are (its
 * module, display columns, filters and date filter), so it is run by the user's report designer as one.
 */
public class AuditReportUtil {

    private final Long userId;

    public AuditReportUtil(Long userId) {
        this.userId = userId;
    }

    public ByteArrayOutputStream generateCompiledReport(HttpServletRequest req, Properties prop) throws Exception {
        return DesignerObject.getDesignerObject(userId).generateReportCompiledJasper(req, prop);
    }
}
