/*
 * Drives ReportDataUtil against the test database as one shared scenario. The class setup creates
 * API module 22100 and folder 22100, holding a private type 1 report owned by user 100 and a
 * public type 2 report owned by user 7. The tests check the per-user flags in the folder listing,
 * schedule lookup and deletion of composite calendar schedules, API hyperlinks and UDF field
 * names, and request UDF figures. A last test saves an edited report, which replaces the old row,
 * and then copies the old report's widgets. Tests that need a current user set it on
 * MDHThreadLocal and clear it in finally.
 */
package com.calvodex.servicedesk.reports.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.reports.home.ReportHomeView;
import com.calvodex.servicedesk.testutil.TestServer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Report list with permissions, schedules, API hyperlinks, request UDF migration,
 * widgets and save (ReportDataUtil), on the program's classes and the test database.
 */
public class ReportDataScenarioTest {

    /**
     * Set in the class setup and shared by every test.
     */
    private static ReportDataUtil util;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start(Collections.emptyMap());
        TestServer.technicianKey();
        MDHThreadLocal.setHelpdeskId(1L);
        util = ReportDataUtil.getInstance();
        // through the program's persistence, so the cached module-to-entity map learns of the module
        Row module = new Row("Report_Modules");
        // An explicit MODULE_ID lets the raw inserts below and in the tests refer to module 22100.
        module.set("MODULE_ID", 22100L);
        module.set("MODULE_NAME", "Sections");
        module.set("ENTITY_NAME", "section");
        module.set("IS_API", true);
        module.set("HELPDESKID", 1L);
        DataObject modules = new WritableDataObject();
        modules.addRow(module);
        com.adventnet.persistence.DataAccess.add(modules);
        try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
            s.execute("INSERT INTO customreport_folder (folder_id, folder_name, ownerid, helpdeskid) VALUES (22100, 'Team Folder', 100, 1)");
            // Report 22100 is type 1, private and owned by user 100; report 22101 is type 2,
            // public and owned by user 7, so the listing test sees one report of each kind.
            s.execute("INSERT INTO customreport_details (reportid, report_name, report_title, folder_id, module_id, reporttype_id, ownerid, is_public, helpdeskid)"
                    + " VALUES (22100, 'Own tabular', 'Own', 22100, 22100, 1, 100, false, 1), (22101, 'Their query', 'Query', 22100, 22100, 2, 7, true, 1)");
        }
    }

    /** The designer's request: the save reads only its locale. */
    private static final HttpServletRequest REQUEST = (HttpServletRequest) Proxy.newProxyInstance(ReportDataScenarioTest.class.getClassLoader(),
            new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> "getLocale".equals(method.getName()) ? Locale.ENGLISH : null);

    /**
     * Returns the first column of the first row as a long; it is used only with count(*) queries,
     * which return exactly one row.
     */
    private static long count(String sql) throws Exception {
        try (Connection c = TestServer.connection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    void reportListMarksWhatTheUserMayEditViewAndDelete() throws Exception {
        MDHThreadLocal.setUserId(100L);
        try {
            HashMap folders = util.getReportFolderDetails(null, 22100L, 100L);
            Vector<ReportHomeView> reports = (Vector<ReportHomeView>) folders.get("Team Folder");
            assertEquals(2, reports.size(), folders.toString());
            // The result maps a folder name to the reports in it; as their order is not fixed, the
            // two reports are picked out by id.
            ReportHomeView own = reports.get(0).report_id == 22100L ? reports.get(0) : reports.get(1);
            ReportHomeView query = reports.get(0).report_id == 22101L ? reports.get(0) : reports.get(1);
            // User 100 owns report 22100 in the IS_API module, so it is API-supported and
            // deletable; report 22101 is public but owned by user 7, so it is viewable but not
            // editable.
            assertTrue(own.isAPISupported);
            assertTrue(own.candelete);
            assertFalse(query.canEdit);
            assertTrue(query.canView);
        } finally {
            // Clearing the user keeps it from carrying over into later tests on the same thread.
            MDHThreadLocal.setUserId(null);
        }
    }

    @Test
    void schedulesAreFoundAndCalendarChainsDeleted() throws Exception {
        try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
            // Schedule 22101 is the main schedule, composite links it to sub-schedules 22102 and
            // 22103, and 22104 is unrelated; the mapping ties task 22101 to schedule 22101.
            s.execute("INSERT INTO schedule (schedule_id, schedule_name) VALUES (22101, 'main'), (22102, 'sub1'), (22103, 'sub2'), (22104, 'other')");
            s.execute("INSERT INTO composite (schedule_id, sub_schedule_id1, sub_schedule_id2) VALUES (22101, 22102, 22103)");
            s.execute("INSERT INTO reporttoscheduleapimapping (taskid, schedule_id) VALUES (22101, 22101)");
        }
        // A mapped id returns its schedule id and an unmapped one returns null; task and schedule
        // ids are both 22101 here, so the lookup does not show which of the two it takes.
        assertEquals(Long.valueOf(22101L), util.getScheduleID(22101L));
        assertNull(util.getScheduleID(22999L));
        // Deleting must remove the main schedule together with both sub-schedules it chains to,
        // and leave 22104 in place.
        util.deleteExistingCalendarSchedules(22101L);
        assertEquals(0, count("SELECT count(*) FROM schedule WHERE schedule_id IN (22101, 22102, 22103)"));
        assertEquals(1, count("SELECT count(*) FROM schedule WHERE schedule_id = 22104"));
    }

    @Test
    void apiHyperlinksAndUDFNames() throws Exception {
        try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
            s.execute("INSERT INTO apicustomreport_hyperlink (url_id, url) VALUES (22100, '/ui/sections?id=$id')");
            s.execute("INSERT INTO apicustomreport_hyperlinkconfiguration (href_id, column_name, module_id, url_id) VALUES (22100, 'name', 22100, 22100)");
        }
        // The configuration maps each column name to its link URL, with the $id placeholder kept
        // as stored; an unknown id gives an empty map here and null from getApiColumnLinkURL.
        assertEquals("/ui/sections?id=$id", util.getAPIHyperLinkConfiguration(22100L).get("name"));
        assertTrue(util.getAPIHyperLinkConfiguration(22999L).isEmpty());
        assertEquals("/ui/sections?id=$id", util.getApiColumnLinkURL(22100L));
        assertNull(util.getApiColumnLinkURL(22999L));
        // A request UDF column gets the udf_fields. prefix, and getAPINameForNACase keeps only the
        // part before the dot.
        assertEquals("udf_fields.udf_sline_1", util.getAPINameForUDF("udf_sline_1", "Request_Fields", "Requests", "Single Line", null));
        assertEquals("udf_fields", util.getAPINameForNACase("udf_fields.udf_pick_2"));
    }

    @Test
    void requestUDFMigrationStatusAndColumnLimits() throws Exception {
        // The status comes back as a JSON object whose flag is the string true, not a boolean.
        assertEquals("true", util.getRequestUDFMigrationStatus("22100").getString("requestUDFMigrationCompleted"));
        // For the comma-separated list 0,1,2 the request UDF column count is 0; for the two
        // maximum keys only their presence is checked, not their values.
        org.json.JSONObject counts = util.getRequestUDFColumnsCount("0,1,2");
        assertEquals(0, counts.getInt("allRequestUDFColumnCount"));
        assertTrue(counts.has("maxSingleSelectableColumnsCount") && counts.has("maxMultiSelectableColumnsCount"), counts.toString());
    }

    @Test
    void savedReportReplacesTheOldOneAndKeepsOnlyOwnWidgetsWhenPrivate() throws Exception {
        try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
            // Report 22110 is public and has two public widgets, one created by user 100 and one
            // by user 7.
            s.execute("INSERT INTO customreport_details (reportid, report_name, folder_id, module_id, reporttype_id, ownerid, is_public, helpdeskid)"
                    + " VALUES (22110, 'Before edit', 22100, 22100, 1, 100, true, 1)");
            s.execute("INSERT INTO widgets (widgetid, type) VALUES (22110, 'chart'), (22111, 'chart')");
            s.execute("INSERT INTO reportwidget (widgetid, createdby, ispublic, reportid) VALUES (22110, 100, true, 22110), (22111, 7, true, 22110)");
        }
        // The widget details are read while report 22110 still exists, because the save below
        // removes that report.
        DataObject widgets = util.getWidgetDetailsDO(22110L);
        assertEquals(2, count("SELECT count(*) FROM reportwidget WHERE reportid = 22110"));

        // The new row has no REPORTID, so the persistence layer assigns one, which is read back
        // from the returned DataObject.
        Row report = new Row("CustomReport_Details");
        report.set("REPORT_NAME", "After edit");
        report.set("MODULE_ID", 22100L);
        report.set("REPORTTYPE_ID", 1L);
        report.set("OWNERID", 100L);
        report.set("IS_PUBLIC", false);
        report.set("HELPDESKID", 1L);
        DataObject saved = new WritableDataObject();
        saved.addRow(report);
        MDHThreadLocal.setUserId(100L);
        try {
            // Passing the old id 22110 makes the save replace that report: afterwards it is gone
            // and exactly one After edit row exists.
            saved = util.saveReportUsingTransaction(100L, 22110L, saved, REQUEST, true);
        } finally {
            MDHThreadLocal.setUserId(null);
        }
        Long newId = saved.getFirstRow("CustomReport_Details").getLong("REPORTID");
        assertEquals(0, count("SELECT count(*) FROM customreport_details WHERE reportid = 22110"));
        assertEquals(1, count("SELECT count(*) FROM customreport_details WHERE report_name = 'After edit'"));

        // a private copy keeps only the saver's own widgets, no longer public
        util.addWidgetDetailsToSavedReport(widgets, true, 100L);
        java.util.Iterator rows = widgets.getRows("ReportWidget");
        Row own = (Row) rows.next();
        assertEquals(Long.valueOf(100L), own.getLong("CREATEDBY"));
        assertEquals(Boolean.FALSE, own.get("ISPUBLIC"));
        assertFalse(rows.hasNext());

        // A second save whose row reuses the new report's REPORTID must fail with a
        // ReportException carrying error code 70009.
        DataObject broken = new WritableDataObject();
        Row bad = new Row("CustomReport_Details");
        bad.set("REPORTID", newId);
        bad.set("REPORT_NAME", "Duplicate id");
        broken.addRow(bad);
        ReportException refused = assertThrows(ReportException.class,
                () -> util.saveReportUsingTransaction(100L, null, broken, REQUEST, false));
        assertEquals(Long.valueOf(70009L), refused.getErrorCode());
    }
}
