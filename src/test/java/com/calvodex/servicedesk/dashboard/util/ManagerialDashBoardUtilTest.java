package com.calvodex.servicedesk.dashboard.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.testutil.TestServer;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.NoPermissionException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The managerial dashboards of a signed-in administrator technician (user 300, role SDAdmin, default help
 * desk), called as the dashboard actions call them. No licence is installed, so every module dashboard and module
 * widget stays behind the licence check; the administrator's own custom report widget (7601, report 7701) is not.
 */
public class ManagerialDashBoardUtilTest {

    private static final long ADMIN = 300L;
    private static final long GONE = 302L;

    private static List<String> column(String sql) throws Exception {
        List<String> values = new ArrayList<>();
        try (Connection c = TestServer.connection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    private static void execute(String... sql) throws Exception {
        try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
            for (String statement : sql) {
                s.execute(statement);
            }
        }
    }

    @BeforeAll
    static void start() throws Exception {
        TestServer.start(Collections.emptyMap());
        execute("INSERT INTO aaauser (user_id, first_name) VALUES (300, 'Dash Admin'), (301, 'Dash Requester') ON CONFLICT DO NOTHING",
                "INSERT INTO sduser (userid, status, typeid) VALUES (300, 'ACTIVE', 2), (301, 'ACTIVE', 1) ON CONFLICT DO NOTHING",
                "INSERT INTO aaalogin (login_id, name, domainname, user_id) VALUES (300, 'dashadmin', '-', 300), (301, 'dashreq', '-', 301) ON CONFLICT DO NOTHING",
                "INSERT INTO aaaaccount (account_id, login_id) VALUES (300, 300), (301, 301) ON CONFLICT DO NOTHING",
                "INSERT INTO aaarole (name) SELECT r FROM (VALUES ('SDAdmin'), ('ViewRequests')) AS v (r) WHERE NOT EXISTS (SELECT 1 FROM aaarole WHERE name = v.r)",
                "INSERT INTO aaaauthorizedrole (account_id, role_id) SELECT 300, role_id FROM aaarole WHERE name IN ('SDAdmin', 'ViewRequests') ON CONFLICT DO NOTHING",
                "INSERT INTO portaltechnicians (id, userid, helpdeskid) VALUES (300, 300, 1) ON CONFLICT DO NOTHING",
                "INSERT INTO customreport_details (reportid, report_name, module_id, reporttype_id, ownerid, is_public, helpdeskid)"
                        + " VALUES (7701, 'Open by site', 1, 1, 300, false, 1)",
                // public widgets other test classes left behind without their report
                "DELETE FROM reportwidget WHERE reportid NOT IN (SELECT reportid FROM customreport_details)");
        // through the program's persistence, so the cached widget configuration learns of the widget
        Row widget = new Row("Widgets");
        widget.set("WIDGETID", 7601L);
        widget.set("TYPE", "Chart");
        widget.set("WIDGETNAME", "Open by site");
        Row reportWidget = new Row("ReportWidget");
        reportWidget.set("WIDGETID", 7601L);
        reportWidget.set("REPORTID", 7701L);
        reportWidget.set("CREATEDBY", ADMIN);
        reportWidget.set("ISPUBLIC", false);
        DataObject widgets = new WritableDataObject();
        widgets.addRow(widget);
        widgets.addRow(reportWidget);
        DataAccess.add(widgets);
    }

    @BeforeEach
    void signIn() {
        signIn(ADMIN);
    }

    private static void signIn(long userId) {
        MDHThreadLocal.setHelpdeskId(1L);
        MDHThreadLocal.setUserId(userId);
        AuthUtil.setUserCredential(new Credential(userId));
        ManagerialDashBoardUtil.clearPermittedViewsCache();
    }

    @AfterEach
    void signOut() {
        AuthUtil.setUserCredential(null);
        MDHThreadLocal.remove();
    }

    /** The dashboard form's request: no extra parameters. */
    private static final HttpServletRequest FORM = (HttpServletRequest) Proxy.newProxyInstance(
            ManagerialDashBoardUtilTest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> null);

    /** A view of the open-requests widget (module Request, widget 1), a module widget. */
    private static JSONObject requestView(String name) {
        return view(name, "Request", new JSONObject().put("widgetid", 1));
    }

    /** A view of the administrator's own custom report widget. */
    private static JSONObject reportView(String name) {
        return view(name, "CustomReport", new JSONObject().put("widgetid", 7601).put("reportid", 7701));
    }

    private static JSONObject view(String name, String module, JSONObject widget) {
        return new JSONObject().put("name", name).put("description", "d").put("max_cols", 3).put("reports", new JSONArray()
                .put(new JSONObject().put("module", module).put("report_details", new JSONArray().put(widget))));
    }

    /** The module dashboards (Dashboard1 and the others) stay behind the licence check; the administrator's own view is listed. */
    @Test
    void listDashboards() throws Exception {
        ManagerialDashBoardUtil util = ManagerialDashBoardUtil.getInstance();
        long id = util.addDashboardView(FORM, reportView("Listed view"));
        try {
            String views = util.getAllDashboardViews(new SDResourceBundle(ADMIN)).getJSONArray("dashboard_views").toString();
            assertTrue(views.contains("Listed view"), views);
            assertFalse(views.contains("Dashboard1"), views);
            assertFalse(util.getUserPermittedAllViewIdList().contains("Dashboard1"));
            signIn(301L);
            assertTrue(util.getUserPermittedAllViewIdList().isEmpty());
        } finally {
            signIn(ADMIN);
            util.removeDashboardView(id);
        }
    }

    /**
     * A view of a module widget alone is refused (licence check), a custom report view is created, renamed
     * (its module widget edit is not taken), ordered and removed; bad input and the module dashboard's id are refused.
     */
    @Test
    void createOrderAndDeleteView() throws Exception {
        ManagerialDashBoardUtil util = ManagerialDashBoardUtil.getInstance();
        assertEquals(-1L, util.addDashboardView(FORM, new JSONObject().put("name", " ").put("reports", new JSONArray())));
        assertEquals(-1L, util.addDashboardView(FORM, new JSONObject().put("name", "Empty").put("reports", new JSONArray())));
        assertEquals(-1L, util.addDashboardView(FORM, requestView("Requests view")));
        long id = util.addDashboardView(FORM, reportView("Ops view"));
        assertTrue(id > 0);
        assertEquals(id, util.updateDashboardView(FORM, id, requestView("Ops view 2")));
        assertEquals(List.of("7701"), column("SELECT m.reportid FROM dashboardviewtoreportmapping m JOIN dashboardviewdefinition d ON d.dvdid = m.dvdid"
                + " WHERE d.viewname = 'Ops view 2'"));
        assertThrows(Exception.class, () -> util.getDashboardViewDetails(999999L));
        util.saveUserDashboardOrderedViews(new JSONArray().put(String.valueOf(id)));
        assertFalse(column("SELECT prefvalue FROM userpreference WHERE accountid = 300 AND prefname = 'DASHBOARD-USER-ORDEREDVIEWS'").isEmpty());
        Exception gated = assertThrows(Exception.class, () -> util.saveUserDashboardSelectedViews(new JSONArray().put("Dashboard1")));
        assertEquals("Dashboard ViewId Dashboard1 is not an allowed dashboard for this user", gated.getMessage());
        util.removeDashboardView(id);
        assertTrue(column("SELECT mdvid FROM managerialdashboarddetails WHERE mdvid = " + id).isEmpty());
    }

    /** A view renders its custom report widget; the module widgets stay behind the licence check; others are refused. */
    @Test
    void renderWidgets() throws Exception {
        ManagerialDashBoardUtil util = ManagerialDashBoardUtil.getInstance();
        long id = util.addDashboardView(FORM, reportView("Render view"));
        try {
            JSONObject widgets = util.getDashboardWidgetJsonForView(FORM, id, null, new SDResourceBundle(ADMIN));
            assertTrue(widgets.getJSONArray("default_widgets").isEmpty(), widgets.toString());
            String reports = widgets.getJSONArray("custom_report").toString();
            assertTrue(reports.contains("\"customwidgetid\":\"7601_7701\"") && reports.contains("\"widget_displayname\":\"Open by site\""), reports);
            // the chart of the open-requests widget (module Request, 1; widget 1; no report)
            assertThrows(NoPermissionException.class, () -> util.getChartDataForDashboardViewReport(FORM, id, "-1_1_1"));
            signIn(301L);
            assertFalse(util.isUserPermittedToViewReport(id));
        } finally {
            signIn(ADMIN);
            util.removeDashboardView(id);
        }
    }

    /** A user with no stored default whose first view is his own custom one opens it by its view id. */
    @Test
    void defaultViewIsAddressedByViewId() throws Exception {
        // definition ids run ahead of view ids, so the two ids of the new view differ
        column("SELECT setval('dashboardviewdefinition_dvdid_seq', (SELECT coalesce(max(dvdid), 0) + 1000 FROM dashboardviewdefinition))");
        execute("DELETE FROM userpreference WHERE accountid = 300 AND prefname = 'DASHBOARD-DEFAULT-VIEW'");
        ManagerialDashBoardUtil util = ManagerialDashBoardUtil.getInstance();
        long id = util.addDashboardView(FORM, reportView("Default view"));
        try {
            assertEquals("DashboardView_" + id, util.getDefaultUserDashboardView());
        } finally {
            util.removeDashboardView(id);
        }
    }

    /** Background colour 1..4 and the wide layout are kept as the user's preferences. */
    @Test
    void layoutAndLook() throws Exception {
        ManagerialDashBoardUtil util = ManagerialDashBoardUtil.getInstance();
        assertEquals(1, util.getDashboardBGColor());
        assertTrue(util.isWideDashboardLayout());
        util.setDashboardBGColor(3);
        util.setDashboardBGColor(9);
        assertEquals(3, util.getDashboardBGColor());
        util.setDashboardLayout(false);
        assertFalse(util.isWideDashboardLayout());
    }

    /** A widget shared with a user brings its dashboard into his list; an unshared widget does not. */
    @Test
    void widgetSharing() throws Exception {
        execute("INSERT INTO widgetdefinition (widgetid, createdby, dashboardid, ispublic) VALUES (8801, 300, 4401, false), (8802, 300, 4402, false)",
                "INSERT INTO widgetshared (shareid, reference_id, reference_type) VALUES (8901, 301, 'user')",
                "INSERT INTO widgetsharemapping (widgetid, shareid, share_type) VALUES (8801, 8901, 'Shared')");
        signIn(301L);
        ManagerialDashBoardUtil util = ManagerialDashBoardUtil.getInstance();
        List<String> dashboards = util.getWidgetShared(new ArrayList<>());
        assertEquals(List.of("4401"), dashboards);
        assertTrue(util.isWidgetShared(8801L));
        assertFalse(util.isWidgetShared(8802L));
        assertEquals(Long.valueOf(4402L), util.getDashboardId(8802L));
    }

    /** A removed user's private and executive-private views go; his public view stays. */
    @Test
    void removedUserCleanup() throws Exception {
        execute("INSERT INTO dashboardviewdefinition (dvdid, viewname, createdby, viewtype) VALUES (9101, 'gone private', " + GONE + ", 'DASHBOARD'),"
                        + " (9102, 'gone public', " + GONE + ", 'DASHBOARD'), (9103, 'gone exec', " + GONE + ", 'DASHBOARD')",
                "INSERT INTO managerialdashboarddetails (dvdid, viewoption) VALUES (9101, 1), (9102, 3), (9103, 5)");
        ManagerialDashBoardUtil.getInstance().handleDashboardsOfRemovedUser(GONE);
        assertEquals(List.of("9102"), column("SELECT dvdid FROM managerialdashboarddetails WHERE dvdid IN (9101, 9102, 9103)"));
    }
}
