/*
 * Checks ReportDataUtil's folder, report and settings operations on the started test server.
 * Folders are created and their ownership checked, and reports added through the persistence layer
 * are deleted while the built-in one stays. Report settings are read and updated, and a folder is
 * deleted through a servlet request built as a proxy. Tests that need a folder create their own,
 * so their rows do not overlap.
 */
package com.calvodex.servicedesk.reports.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.testutil.TestServer;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Report folders, report delete and report settings, on the program's classes and database. */
public class ReportDataUtilTest {

    private static ReportDataUtil util;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start(Collections.emptyMap());
        MDHThreadLocal.setHelpdeskId(1L);
        util = ReportDataUtil.getInstance();
    }

    /**
     * Adds a private report of type 1 in module 1 for helpdesk 1 and returns the REPORTID the
     * persistence layer generated; the delete test passes -1 as owner for its built-in report.
     */
    private static Long addReport(String name, Long folderId, Long ownerId) throws Exception {
        Row row = new Row("CustomReport_Details");
        row.set("REPORT_NAME", name);
        row.set("REPORT_TITLE", name);
        row.set("FOLDER_ID", folderId);
        row.set("OWNERID", ownerId);
        row.set("IS_PUBLIC", false);
        row.set("MODULE_ID", 1L);
        row.set("REPORTTYPE_ID", 1L);
        row.set("HELPDESKID", 1L);
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        return DataAccess.add(dataObject).getFirstRow("CustomReport_Details").getLong("REPORTID");
    }

    @Test
    void foldersAreCreatedAndOnlyTheirOwnerMayChangeThem() throws Exception {
        // The name is given with surrounding spaces and must be stored trimmed; the returned id is
        // parsed with Long.valueOf before it is used as a map key.
        Long folderId = Long.valueOf(util.createNewFolder(" Weekly ", null, 51L));
        assertEquals("Weekly", util.getReportFolders().get(folderId).get("FOLDER_NAME"));
        // Only the owner, user 51, may modify the folder; another user and a null folder id both
        // get false.
        assertTrue(util.canModifyFolder(folderId, 51L));
        assertFalse(util.canModifyFolder(folderId, 52L));
        assertFalse(util.canModifyFolder(null, 51L));
    }

    @Test
    void reportsAreDeletedButSystemReportsStay() throws Exception {
        Long folderId = Long.valueOf(util.createNewFolder("Deletions", "", 61L));
        Long reportId = addReport("Old tickets", folderId, 61L);
        Long systemId = addReport("Built in", folderId, -1L);
        MDHThreadLocal.setUserId(61L);
        try {
            // User 61's own report is deleted and disappears from getReports, while the report
            // owned by -1 is refused with false and stays.
            assertTrue(util.deleteReport(61L, reportId, true, false));
            assertNull(util.getReports().get(reportId));
            assertFalse(util.deleteReport(61L, systemId, true, false));
            assertNotNull(util.getReports().get(systemId));
        } finally {
            MDHThreadLocal.setUserId(null);
        }
    }

    @Test
    void reportSettingsAreUpdatedButNeverAdded() throws Exception {
        // The test database starts with Max_Doc_Columns at 20 under Report_Export; updating an
        // existing setting returns true and the new value reads back.
        assertEquals("20", util.getReportConfigParamValue("Report_Export", "Max_Doc_Columns"));
        assertTrue(util.updateReportConfigParamValue("Report_Export", "Max_Doc_Columns", "25"));
        assertEquals("25", util.getReportConfigParamValue("Report_Export", "Max_Doc_Columns"));
        // For a setting that does not exist the update returns false and adds nothing, so reading
        // it still gives null.
        assertFalse(util.updateReportConfigParamValue("Report_Export", "No_Such_Setting", "1"));
        assertNull(util.getReportConfigParamValue("Report_Export", "No_Such_Setting"));
    }

    @Test
    void aFolderIsDeletedWithItsReports() throws Exception {
        Long folderId = Long.valueOf(util.createNewFolder("Retired", "", 100L));
        Long reportId = addReport("Retired tickets", folderId, 100L);
        Map<String, Object> attributes = new HashMap<>();
        // The request's only parameter is folder_id, and setAttribute and getAttribute share the
        // attributes map, so the test can read what the delete recorded. Any other call returns
        // null, and for a void method such as setAttribute the proxy ignores the value the handler
        // returns.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getParameter" -> "folder_id".equals(args[0]) ? folderId.toString() : null;
                    case "setAttribute" -> attributes.put((String) args[0], args[1]);
                    case "getAttribute" -> attributes.get(args[0]);
                    case "getLocale" -> Locale.ENGLISH;
                    default -> null;
                });
        MDHThreadLocal.setUserId(100L);
        try {
            util.deleteReportFolder(request, 100L);
        } finally {
            MDHThreadLocal.setUserId(null);
        }
        // No error attribute may have been set, and both the folder and the report inside it must
        // be gone.
        assertNull(attributes.get("error"));
        assertNull(util.getReportFolders().get(folderId));
        assertNull(util.getReports().get(reportId));
    }
}
