/*
 * Scenario tests that drive ReportUtil against the test server's database, with a GreenMail SMTP
 * server catching the mails it sends. start runs once before all tests and changes shared state:
 * it records and disables the enabled outgoing mail servers, adds one that points at GreenMail,
 * seeds a recipient user and enables the report edit/delete notification, and stop reverses those
 * steps. addLegacyReport builds a whole saved report and its ticket rows from one id, so each test
 * works on its own block of ids. The tests set the thread's user id around ReportUtil calls and
 * clear it in finally.
 */
package com.adventnet.servicedesk.reports.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.testutil.TestServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Saved reports run by the system, notifications, drill-down ticket reports, legacy chart
 * click (ReportUtil), on the program's classes and test database.
 */
public class ReportUtilScenarioTest {

    /**
     * One SMTP server shared by every test in the class; received mail piles up here, so the
     * notification test's count of one depends on no other test mailing the owner's address.
     */
    private static GreenMail greenMail;
    /**
     * Servers that were enabled before the class ran, so stop re-enables exactly these and no
     * others.
     */
    private static final List<Long> DISABLED = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        TestServer.start(Collections.emptyMap());
        TestServer.technicianKey();
        // Helpdesk 1 is the value written into every helpdeskid column seeded below.
        MDHThreadLocal.setHelpdeskId(1L);
        // A dynamic port avoids clashes with a fixed SMTP port; the chosen port is read back when
        // the port row is inserted.
        greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        greenMail.start();
        try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
            // the report mails go through the one enabled outgoing server: ours, for this class only
            try (ResultSet rs = s.executeQuery("SELECT serverid FROM outgoingmailserver WHERE isenabled")) {
                // Collected before the blanket disable below; after it, nothing would tell which
                // servers had been on.
                while (rs.next()) {
                    DISABLED.add(rs.getLong(1));
                }
            }
            s.execute("UPDATE outgoingmailserver SET isenabled = false");
            // Port row 22200 is what the outgoing server row on the next line points to through
            // its portid.
            s.execute("INSERT INTO mailportdetails (portid, port, helpdeskid) VALUES (22200, " + greenMail.getSmtp().getPort() + ", 1)");
            s.execute("INSERT INTO outgoingmailserver (serverid, hostname, isenabled, portid, helpdeskid) VALUES (22200, '127.0.0.1', true, 22200, 1)");
            // User 22200 and this contact address form the report owner that the notification test
            // mails through OWNERID 22200.
            s.execute("INSERT INTO aaacontactinfo (contactinfo_id, emailid) VALUES (22200, 'report.owner@example.com')");
            s.execute("INSERT INTO aaauser (user_id, first_name) VALUES (22200, 'Owner Nine')");
            s.execute("INSERT INTO aaausercontactinfo (user_id, contactinfo_id) VALUES (22200, 22200)");
            s.execute("INSERT INTO sduser (userid, status, typeid) VALUES (22200, 'ACTIVE', 2)");
            // Without this notification type enabled, sendMailNotification would have no template
            // to send; stop turns it off again.
            s.execute("UPDATE notificationcontent SET isenabled = true WHERE notificationtype = 'Report_EditDelete_Notification'");
        }
    }

    @AfterAll
    static void stop() throws Exception {
        try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
            s.execute("DELETE FROM outgoingmailserver WHERE serverid = 22200");
            s.execute("UPDATE notificationcontent SET isenabled = false WHERE notificationtype = 'Report_EditDelete_Notification'");
            // Only the recorded servers are switched back on, so a server that was already
            // disabled before the class stays that way.
            for (Long serverId : DISABLED) {
                s.execute("UPDATE outgoingmailserver SET isenabled = true WHERE serverid = " + serverId);
            }
        }
        greenMail.stop();
    }

    /**
     * A legacy report module of all requests (with their states joined) and a saved report of the type on it: display
     * columns title and priority, a "contains U<id>" filter, created from 500, sorted by title, a pie chart by priority.
     */
    public static void addLegacyReport(Statement s, long id, int type) throws Exception {
        // Prefix of a subquery; each use appends a quoted type name and a closing bracket, giving
        // e.g. (SELECT type_id FROM rdtdefinition WHERE type_name = 'java.lang.String').
        String types = "(SELECT type_id FROM rdtdefinition WHERE type_name = ";
        // Only this insert tolerates an existing row; the inserts after it have no conflict
        // clause.
        s.execute("INSERT INTO prioritydefinition (priorityid, priorityname) VALUES (" + id + ", 'P" + id + "') ON CONFLICT DO NOTHING");
        s.execute("INSERT INTO report_modules (module_id, module_name, is_api, helpdeskid) VALUES (" + id + ", 'sdp.home.summary.allRequestsTitle', false, 1)");
        // Two sub-modules: id on WorkOrder as wo, and id+1 on WorkOrderStates as wos, joined LEFT
        // on WORKORDERID, so requests without a states row still appear.
        s.execute("INSERT INTO reportsubmodules (submodule_id, module_id, submodule_name, table_name, table_alias, join_criteria, join_type) VALUES ("
                + id + ", " + id + ", 'Requests', 'WorkOrder', 'wo', null, null), (" + (id + 1) + ", " + id
                + ", 'States', 'WorkOrderStates', 'wos', 'wo.WORKORDERID = wos.WORKORDERID', 'LEFT')");
        s.execute("INSERT INTO reportsubmodule_mapping (module_id, base_smid) VALUES (" + id + ", " + id + ")");
        // Columns id (TITLE on wo), id+1 (PRIORITYID on wos) and id+2 (CREATEDTIME on wo); callers
        // space ids by ten so these and the workorder ids id..id+3 don't overlap.
        s.execute("INSERT INTO reportcolumndetails (column_id, column_name, data_type, display_name, display_status, submodule_id, map2submodule, hrefid) VALUES ("
                + id + ", 'TITLE', " + types + "'java.lang.String'), 'Title', true, " + id + ", -1, -1), (" + (id + 1) + ", 'PRIORITYID', " + types
                + "'java.lang.Long'), 'Priority', true, " + (id + 1) + ", -1, -1), (" + (id + 2) + ", 'CREATEDTIME', " + types + "'java.util.Date'), 'sdp.reportcols.mod1.createdtime', true, " + id + ", -1, -1)");
        // Owner 100 is the user id the tests set on the thread; the report type comes from the
        // caller, and the tests add matrix or summary rows for types 3 and 5.
        s.execute("INSERT INTO customreport_details (reportid, report_name, report_title, module_id, reporttype_id, ownerid, is_public, helpdeskid, chart_id)"
                + " VALUES (" + id + ", 'Legacy " + id + "', 'Legacy " + id + "', " + id + ", " + type + ", 100, true, 1, 1)");
        // Only title and priority are shown; created time is used only by the date filter below.
        s.execute("INSERT INTO customreport_displaycols (reportid, column_id) VALUES (" + id + ", " + id + "), (" + id + ", " + (id + 1) + ")");
        s.execute("INSERT INTO customreportfiltercolumns (reportid, column_id, criteria_id, criteria_name, value, match_type) VALUES (" + id + ", " + id + ", 3, 'contains', 'U" + id + "', 'and')");
        // A from date of 500 drops the "Old" workorder created at 1 and keeps those at 1000 and
        // 2000.
        s.execute("INSERT INTO customreport_datefilter (reportid, column_id, datefiltertype, from_date) VALUES (" + id + ", " + (id + 2) + ", 'custom', 500)");
        s.execute("INSERT INTO customreport_sorting (reportid, column_id) VALUES (" + id + ", " + id + ")");
        s.execute("INSERT INTO piechartproperties (reportid, first_group_columnid) VALUES (" + id + ", " + (id + 1) + ")");
        // For id 22210: 22210 "U22210 Mail" at 2000, 22211 "U22210 Disk" at 1000, 22212 "U22210
        // Old" at 1, 22213 "Other" at 1000; only Mail and Disk pass both the text and date
        // filters.
        s.execute("INSERT INTO workorder (workorderid, title, isparent, createdtime) VALUES (" + id + ", 'U" + id + " Mail', true, 2000), (" + (id + 1)
                + ", 'U" + id + " Disk', true, 1000), (" + (id + 2) + ", 'U" + id + " Old', true, 1), (" + (id + 3) + ", 'Other', true, 1000)");
        // Only Mail and Disk get a priority, both priority id, so grouping by priority puts them
        // in one group.
        s.execute("INSERT INTO workorderstates (workorderid, priorityid) VALUES (" + id + ", " + id + "), (" + (id + 1) + ", " + id + ")");
        // written past the persistence layer, so its cached module and sub-module lists are dropped as a write through it would
        CacheManager.getCacheRepository().removeCachedData(List.of("Report_Modules", "ReportSubModules"));
    }

    @Test
    void savedReportsAreRunByTheSystem() throws Exception {
        try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
            // Report ids ten apart keep each report's columns and workorders in its own block.
            addLegacyReport(s, 22210L, 1);
            addLegacyReport(s, 22220L, 3);
            // Matrix rows group by the priority column (id+1) and its columns by the title column
            // (id).
            s.execute("INSERT INTO matrixreportdetails (reportid, group_left_column, group_top_column) VALUES (22220, 22221, 22220)");
            addLegacyReport(s, 22230L, 5);
            // The summary's main part lists titles, and the sub-report below groups by the
            // priority column 22231 under the caption "By priority".
            s.execute("INSERT INTO summarymainreportdetails (reportid, module_id, report_title) VALUES (22230, 22230, 'Requests')");
            s.execute("INSERT INTO summarymainreportcolumns (reportid, column_id) VALUES (22230, 22230)");
            s.execute("INSERT INTO subreportmapping (report_id, subreport_id, report_title, icon_file) VALUES (22230, 22230, 'By priority', 'p.png')");
            s.execute("INSERT INTO subreportcolumns (subreport_id, column_id) VALUES (22230, 22231)");
        }
        String tabular = ReportUtil.getInstance().exportToCSV(22210L).toString("UTF-8");
        // Sorting by title puts Disk before Mail, and the priority cell holds the raw id 22210;
        // (?s) lets the leading .* span the header lines.
        assertTrue(tabular.matches("(?s).*Title,Priority\\s+U22210 Disk,22210\\s+U22210 Mail,22210\\s*"), tabular);

        String matrix = ReportUtil.getInstance().exportToCSV(22220L).toString("UTF-8");
        // One priority row, 22220, with one request under each title and a total of 2.
        assertTrue(matrix.matches("(?s).*Priority,U22220 Disk,U22220 Mail,Total\\s+22220,1,1,2\\s*"), matrix);

        String summary = ReportUtil.getInstance().exportToCSV(22230L).toString("UTF-8");
        assertTrue(summary.contains("U22230 Disk") && summary.contains("By priority") && summary.contains("22230") && !summary.contains("Old"), summary);
        // an SQL exported under the user's designer
        MDHThreadLocal.setUserId(100L);
        try {
            // Workorder 22211 is "U22210 Disk" from the first report seeded above; "Titles" is
            // expected as the heading line before the column name.
            String exported = ReportUtil.getInstance().export("SELECT title FROM workorder WHERE workorderid = 22211", "CSV", "Titles",
                    new DefaultReportCustomizer()).toString("UTF-8");
            assertTrue(exported.matches("(?s)Titles,?\\s+title\\s+U22210 Disk\\s*"), exported);
        } finally {
            // Cleared in finally so later tests don't run as user 100 when an assertion fails.
            MDHThreadLocal.setUserId(null);
        }
    }

    @Test
    void chartClickOfALegacyReportFiltersTheListView() throws Exception {
        try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
            addLegacyReport(s, 22240L, 1);
            // Display names become label keys, title and priority name, which the list view maps
            // to its own fields.
            s.execute("UPDATE reportcolumndetails SET display_name = CASE column_id WHEN 22240 THEN 'sdp.reportcols.mod1.title'"
                    + " ELSE 'sdp.reportcols.mod1.priorityname' END WHERE column_id IN (22240, 22241)");
            // the labels are the list view's keys only when kept whole: the seeded setting (0), which other tests change
            s.execute("UPDATE customreportsettings SET columnaliaslength = 0");
            // an asset report whose chart groups by an additional field, known only by its column alias
            addLegacyReport(s, 22250L, 1);
            // Renaming the module makes the list view target assets instead of requests.
            s.execute("UPDATE report_modules SET module_name = 'assets' WHERE module_id = 22250");
            // Column 22251 is PRIORITYID on WorkOrderStates; this name matches the alias inserted
            // below.
            s.execute("UPDATE reportcolumndetails SET display_name = 'Region 22250' WHERE column_id = 22251");
            // Leaves the asset report with only its "contains" filter.
            s.execute("DELETE FROM customreport_datefilter WHERE reportid = 22250");
            // The alias ties WorkOrderStates.PRIORITYID to api name udf_region, which the list
            // view is expected to emit as udf_fields.udf_region.
            s.execute("INSERT INTO columnaliases (tablename, columnname, aliasname, api_name, is_udf, field_type, helpdeskid)"
                    + " VALUES ('WorkOrderStates', 'PRIORITYID', 'Region 22250', 'udf_region', true, 'Single Line', 1)");
        }
        // The settings row was changed in SQL, so the cached copy is dropped to make ReportUtil
        // read the new alias length.
        CacheManager.getCacheRepository().removeCachedData(List.of("CustomReportSettings"));
        MDHThreadLocal.setUserId(100L);
        try {
            // The click names the chart slice by its label and value; the list view must turn it
            // into a priority.name criterion on the requests module.
            JSONObject listView = ReportUtil.getInstance().getListViewJSON(22240L, Map.of("Priority", "P22240"));
            assertEquals("requests", listView.getString("module"));
            assertEquals("Legacy 22240", listView.getString("title"));
            String criteria = listView.getJSONObject("customReportFilters").toString();
            assertTrue(criteria.contains("\"priority.name\"") && criteria.contains("P22240"), criteria);

            // Here the label is known only through the column alias, so the criterion must come
            // out as the additional field.
            JSONObject assetListView = ReportUtil.getInstance().getListViewJSON(22250L, Map.of("Region 22250", "East"));
            assertEquals("assets", assetListView.getString("module"));
            String assetCriteria = assetListView.getJSONObject("customReportFilters").toString();
            assertTrue(assetCriteria.contains("\"udf_fields.udf_region\"") && assetCriteria.contains("East"), assetCriteria);
        } finally {
            MDHThreadLocal.setUserId(null);
        }
    }

    @Test
    void logoShownInReportsWithoutALogoStillExports() throws Exception {
        try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
            addLegacyReport(s, 22260L, 1);
            // An org that asks for the logo but stores none; the CSV export must still produce the
            // rows.
            s.execute("INSERT INTO sdorgdetail (org_id, displaylogoinpo) VALUES (22260, true)");
        }
        // Direct SQL bypasses the cache, so it is cleared for ReportUtil to see the new org row.
        CacheManager.getCacheRepository().removeCachedData(List.of("SDOrgDetail"));
        try {
            String tabular = ReportUtil.getInstance().exportToCSV(22260L).toString("UTF-8");
            assertTrue(tabular.contains("U22260 Mail"), tabular);
        } finally {
            // Removed in finally and the cache cleared again so later tests see the org settings
            // as they were.
            try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
                s.execute("DELETE FROM sdorgdetail WHERE org_id = 22260");
            }
            CacheManager.getCacheRepository().removeCachedData(List.of("SDOrgDetail"));
        }
    }

    @Test
    void ownerIsToldWhenSomeoneElseDeletesHisReport() throws Exception {
        // Copied into a mutable HashMap because Map.of is immutable and the method takes a
        // HashMap.
        HashMap<String, Object> report = new HashMap<>(Map.of("OWNERID", 22200L, "REPORT_NAME", "Open tickets", "IS_PUBLIC", true));
        ReportUtil.getInstance().sendMailNotification(report, false, 100L);
        // Waits up to five seconds for one mail, as delivery may happen off the calling thread.
        assertTrue(greenMail.waitForIncomingEmail(5000, 1));
        MimeMessage mail = greenMail.getReceivedMessagesForDomain("report.owner@example.com")[0];
        assertTrue(mail.getSubject().contains("Tech One"), mail.getSubject());
        assertTrue(GreenMailUtil.getBody(mail).contains("Open tickets"), GreenMailUtil.getBody(mail));

        // the owner's own change is not mailed to him
        ReportUtil.getInstance().sendMailNotification(report, true, 22200L);
        // An absent mail can't be awaited, so a fixed pause gives a wrongly sent one time to
        // arrive before counting.
        Thread.sleep(500);
        assertEquals(1, greenMail.getReceivedMessagesForDomain("report.owner@example.com").length);

        // switching the notification needs the admin role
        MDHThreadLocal.setUserId(100L);
        try {
            // Every method of this proxy returns null, so the request carries nothing; any
            // Exception type satisfies the assertion.
            HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> null);
            assertThrows(Exception.class, () -> ReportUtil.getInstance().updateNotificationTemplatesStatus(request));
        } finally {
            MDHThreadLocal.setUserId(null);
        }
    }

    @Test
    void drillDownCountsOpenTicketsByPriorityAndListsThem() throws Exception {
        try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
            s.execute("INSERT INTO prioritydefinition (priorityid, priorityname) VALUES (22201, 'Drill-down High'), (22202, 'Drill-down Low')");
            // 22203 is not a parent request and must be left out of both the count and the list.
            s.execute("INSERT INTO workorder (workorderid, title, isparent, createdtime) VALUES (22201, 'Disk full', true, 1), (22202, 'Printer', true, 1),"
                    + " (22203, 'Child task', false, 1)");
            // All three share priority 22201; "Drill-down Low" has no tickets, so it must not
            // appear as a group.
            s.execute("INSERT INTO workorderstates (workorderid, priorityid) VALUES (22201, 22201), (22202, 22201), (22203, 22201)");
        }
        MDHThreadLocal.setUserId(100L);
        try {
            listTicketsOfPriority();
        } finally {
            MDHThreadLocal.setUserId(null);
        }
    }

    private void listTicketsOfPriority() throws Exception {
        // Groups are keyed "name;id"; the count is 2 because the child 22203 is excluded.
        LinkedHashMap counts = ReportUtil.getInstance().getData4DrillDownRpt("Priority", "PRIO=22201");
        assertEquals(2, ((Number) counts.get("Drill-down High;22201")).intValue(), counts.toString());
        assertEquals(1, counts.size(), counts.toString());

        // A raw LinkedHashMap, matching the type getTicketDetails takes, keyed by the same PRIO
        // field used in the drill-down filter.
        LinkedHashMap filter = new LinkedHashMap();
        filter.put("PRIO", "22201");
        ArrayList tickets = ReportUtil.getInstance().getTicketDetails(filter);
        assertEquals(2, tickets.size(), tickets.toString());
        // The list holds exactly the two parent tickets of priority 22201, with the child task
        // left out.
        assertTrue(tickets.toString().contains("Disk full") && !tickets.toString().contains("Child task"), tickets.toString());
    }
}
