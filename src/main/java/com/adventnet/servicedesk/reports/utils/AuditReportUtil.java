package com.adventnet.servicedesk.reports.utils;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Runs the audit reports (report type 6) of a user. Their definitions belong to the legacy designer, whose
 * module metadata this install does not hold, so running one throws a ReportException.
 */
public class AuditReportUtil {

    private final Long userId;

    public AuditReportUtil(Long userId) {
        this.userId = userId;
    }

    public ByteArrayOutputStream generateCompiledReport(HttpServletRequest req, Properties prop) throws Exception {
        throw new ReportException("Audit reports of the legacy designer cannot be run in this install (user " + userId + ")", 70001L);
    }
}
