/*
 * Checks the portal settings by calling the MDHSettings singleton directly and by sending requests
 * through the running server, then comparing the results with the database. Setup starts the
 * server, lays out an install directory and adds a custom link portal with its additional-info and
 * link rows. It reloads the portal cache, and the portal is removed again after all tests. Before
 * each test the thread's portal is set to 1, and MDHThreadLocal.remove runs after it. Tests that
 * switch on an operation mode, raise a cap or add rows undo the change in a finally block, so a
 * failed assertion does not affect later tests.
 */
package com.calvodex.mdh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.common.util.CommonAPIUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.testutil.TestServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The portal settings of the running program, called as MDHFilter and the portal operations call them, on the
 * seeded single-portal setup (the default IT help desk, 1) plus a custom link portal the test adds as an admin would.
 */
public class MDHSettingsTest {

    /**
     * Install directory made at startup; the alias test reads its rewrite file from here.
     */
    private static File home;
    /**
     * Generated id of the custom link portal, used by the directory and status-change tests and by
     * the cleanup.
     */
    private static long customPortal;

    /**
     * Returns the first column of the first row as text, or null when there are no rows;
     * MDHLicenseTest also uses it for INSERT ... RETURNING statements.
     */
    static String query(String sql) throws Exception {
        try (Connection c = TestServer.connection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * Runs one statement, or several separated by semicolons as the persistence test does, and
     * ignores any result.
     */
    static void execute(String sql) throws Exception {
        try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
            s.execute(sql);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        TestServer.start(Collections.emptyMap());
        // The install layout must exist before the alias test, which edits urlrewrite.xml under
        // it.
        home = TestServer.installLayout();
        // RETURNING id gives the new custom portal's generated key, so the test does not depend on
        // which ids are free.
        customPortal = Long.parseLong(query("INSERT INTO helpdeskdetails (name, displayname, reordered_index, statusid, typeid)"
                + " SELECT 'Settings Link', 'Settings Link', 9, s.id, t.id FROM helpdeskstatusdefinition s, helpdesktypedefinition t"
                + " WHERE s.name = 'Production' AND t.internal_name = 'Custom' RETURNING id"));
        // The portal is first given licence component 'ServiceDesk'; the status-change test
        // expects that component to be replaced when the portal is retired.
        execute("INSERT INTO helpdeskadditionalinfo (helpdeskid, short_name, license_component_name) VALUES (" + customPortal
                + ", 'custom', 'ServiceDesk')");
        execute("INSERT INTO customhelpdeskdetails (helpdeskid, url, open_in_new_tab) VALUES (" + customPortal + ", 'http://127.0.0.1/', false)");
        // Reloaded after the direct inserts, so the settings see the custom portal;
        // portalDirectory depends on this.
        MDHSettings.getInstance().reloadHelpdeskTableRelatedCache();
    }

    @AfterAll
    static void removePortal() throws Exception {
        // Rows are deleted in the reverse of their insertion order, and the cache is reloaded so
        // that later test classes on the same server no longer see the portal.
        execute("DELETE FROM customhelpdeskdetails WHERE helpdeskid = " + customPortal);
        execute("DELETE FROM helpdeskadditionalinfo WHERE helpdeskid = " + customPortal);
        execute("DELETE FROM helpdeskdetails WHERE id = " + customPortal);
        MDHSettings.getInstance().reloadHelpdeskTableRelatedCache();
    }

    @BeforeEach
    void portal() {
        // Every test starts on the default portal 1, which key ranges, query scoping and new
        // records depend on.
        MDHThreadLocal.setHelpdeskId(1L);
    }

    @AfterEach
    void clear() {
        MDHThreadLocal.remove();
    }

    /** One non-custom portal is not an MDH setup; operation modes belong to the thread that set them. */
    @Test
    void mdhModeAndPerThreadModes() throws Exception {
        MDHSettings settings = MDHSettings.getInstance();
        // With only one non-custom portal, the setup does not count as multi-portal.
        assertFalse(settings.isMDHSetup());
        settings.enableHelpDeskDeletionMode(77L);
        // Deletion mode is removed in finally, so a failed check does not leave later tests
        // running in deletion mode.
        try {
            assertTrue(settings.isHelpDeskDeletionInProcess());
            assertTrue(settings.isHelpdeskOperationInProcess());
            // The flag starts true, so the check below passes only if the other thread really ran
            // and read false; join makes sure it has finished before the flag is read.
            AtomicBoolean other = new AtomicBoolean(true);
            Thread thread = new Thread(() -> other.set(settings.isHelpDeskDeletionInProcess()));
            thread.start();
            thread.join();
            assertFalse(other.get());
        } finally {
            settings.removeHelpDeskDeletionMode();
        }
        assertFalse(settings.isHelpdeskOperationInProcess());
        // Unlike deletion mode, the portal-deletion mark is per portal id: setting it for 77 and
        // removing it again is checked on this thread only.
        settings.setPortalDeletionOperation(77L);
        assertTrue(settings.isPortalDeletionInProgress(77L));
        settings.removePortalDeletionOperation(77L);
        assertFalse(settings.isPortalDeletionInProgress(77L));
        // Error messages are stored per portal id, and removing one makes the lookup return null.
        settings.setMDHErrorMessage(5L, "m");
        assertEquals("m", settings.getMDHErrorMessage(5L));
        settings.removeMDHErrorMessage(5L);
        assertNull(settings.getMDHErrorMessage(5L));
    }

    /** The portal directory lists the default portal; custom portals apart; the portal-count cap. */
    @Test
    void portalDirectory() throws Exception {
        MDHSettings settings = MDHSettings.getInstance();
        assertEquals("IT Help Desk", settings.getHelpdeskDetails().get(1L));
        // The custom link portal is left out of the directory map but is still known as a custom
        // help desk.
        assertFalse(settings.getHelpdeskDetails().containsKey(customPortal));
        assertTrue(settings.isCustomHelpdesk(customPortal));
        assertTrue(settings.isHelpdeskNameAlreadyExists("IT Help Desk"));
        assertFalse(settings.isHelpdeskNameAlreadyExists("No Such Desk"));
        // portal_details is a JSON array; entry 0 is portal 1 here, with its status nested as an
        // object.
        JSONObject details = settings.getAllHelpdeskDetails(1L).getJSONArray("portal_details").getJSONObject(0);
        assertEquals("IT Help Desk", details.getString("name"));
        assertEquals("Production", details.getJSONObject("status").getString("name"));
        assertTrue(settings.canCreateNewInstance());
        // Lowering MAX_HELPDESK_COUNT to 1 turns creation off. The finally block writes 5 back, so
        // the cap is lifted again even if the assertion fails.
        execute("UPDATE globalconfig SET paramvalue = '1' WHERE category = 'ESM' AND parameter = 'MAX_HELPDESK_COUNT'");
        try {
            assertFalse(settings.canCreateNewInstance());
        } finally {
            execute("UPDATE globalconfig SET paramvalue = '5' WHERE category = 'ESM' AND parameter = 'MAX_HELPDESK_COUNT'");
        }
    }

    /** Portal selection per request through MDHFilter: PORTALID chosen, an unknown one falls back to the default. */
    @Test
    void portalSelectionPerRequest() throws Exception {
        // PORTALID=1 and the unknown PORTALID=999 must both end with a PORTALID=1 cookie: an
        // unknown portal falls back to the default.
        for (String path : new String[]{"/ui/home?PORTALID=1", "/ui/home?PORTALID=999"}) {
            HttpURLConnection connection = TestServer.request("GET", path, Collections.emptyMap());
            // Reading the response code sends the request, so the headers can be read after it.
            connection.getResponseCode();
            // All Set-Cookie headers are joined into one string, so the check still works when the
            // filter sets more than one cookie.
            String cookies = String.valueOf(connection.getHeaderFields().get("Set-Cookie"));
            assertTrue(cookies.contains("PORTALID=1"), path + " " + cookies);
        }
        assertEquals(1L, MDHSettings.getInstance().getOrganizationDefaultPortalID());
    }

    /** Access gating by portal status. */
    @Test
    void accessGatingByStatus() throws Exception {
        MDHSettings settings = MDHSettings.getInstance();
        // Portal 1 is not restricted, even when no second argument is passed.
        assertFalse(settings.isRestrictedAccessHelpdesk(1L, null));
        assertTrue(settings.canAllowHelpdeskDBOperations("Production"));
        assertFalse(settings.canAllowHelpdeskDBOperations("Retired"));
        assertFalse(settings.canAllowHelpdeskDBOperations("License expired"));
        assertTrue(settings.isValidHelpdeskId(1L));
        assertFalse(settings.isValidHelpdeskId(999L));
        // Id 0 is not a valid help desk for a normal operation, but it is accepted once an
        // organisation-admin operation is set on this thread. Retired portals then also allow
        // database operations.
        assertFalse(settings.isValidHelpdeskId(0L));
        MDHThreadLocal.setOrgAdminOperation(true);
        assertTrue(settings.canAllowHelpdeskDBOperations("Retired"));
        assertTrue(settings.isValidHelpdeskId(0L));
    }

    /** Query scoping: off on a single-portal setup; while a portal is being created its rows are scoped. */
    @Test
    void queryScopingToCurrentPortal() throws Exception {
        MDHSettings settings = MDHSettings.getInstance();
        SelectQuery plain = new SelectQueryImpl(Table.getTable("PortalUsers"));
        plain.addSelectColumn(Column.getColumn("PortalUsers", "*"));
        // On a single-portal setup, no criteria is added: the query keeps a null criteria, report
        // SQL comes back unchanged, and the table-name form returns null.
        settings.updateHelpdeskCriteria(plain);
        assertNull(plain.getCriteria());
        String sql = "SELECT * FROM PortalUsers";
        assertEquals(sql, settings.updateHelpdeskCriteriaForReport(sql));
        assertNull(settings.updateHelpdeskCriteria("PortalUsers"));
        // Creation mode for portal 1 turns scoping on; the finally block turns it off so later
        // tests see the unscoped behaviour again.
        settings.enableHelpDeskCreationMode(1L);
        try {
            SelectQuery scoped = new SelectQueryImpl(Table.getTable("PortalUsers"));
            scoped.addSelectColumn(Column.getColumn("PortalUsers", "*"));
            settings.updateHelpdeskCriteria(scoped);
            assertTrue(String.valueOf(scoped.getCriteria()).contains("HELPDESKID"), String.valueOf(scoped.getCriteria()));
            String report = settings.updateHelpdeskCriteriaForReport(sql);
            // Report SQL gets a literal HELPDESKID = 1 condition for the portal being created.
            assertTrue(report.contains("HELPDESKID = 1"), report);
        } finally {
            settings.removeHelpDeskCreationMode();
        }
    }

    /**
     * Query scoping through the persistence layer (the interceptor registered at start): with two portals, a read of a per-portal
     * table sees the current portal's rows and the shared ones; a delete reaches the same rows, never another portal's.
     */
    @Test
    void persistenceIsScopedToCurrentPortal() throws Exception {
        // Adds a second portal so there is another portal's row to hide; the setup flag below
        // still has to be forced on.
        long other = Long.parseLong(query("INSERT INTO helpdeskdetails (name, displayname, reordered_index, statusid, typeid)"
                + " SELECT 'Scope Two', 'Scope Two', 8, s.id, t.id FROM helpdeskstatusdefinition s, helpdesktypedefinition t"
                + " WHERE s.name = 'Production' AND t.internal_name = 'Facilities' RETURNING id"));
        // Three rows share one category: 'one' for portal 1, 'two' for the other portal and 'all'
        // with a NULL help desk for every portal.
        execute("INSERT INTO globalconfig (category, parameter, paramvalue, helpdeskid) VALUES ('ScopeTest', 'P', 'one', 1),"
                + " ('ScopeTest', 'P', 'two', " + other + "), ('ScopeTest', 'P', 'all', NULL)");
        MDHSettings settings = MDHSettings.getInstance();
        // Forcing multi-portal mode makes the persistence interceptor scope the read and delete
        // below. The finally block turns it off, deletes the rows and the portal, and reloads the
        // cache.
        settings.setMDHSetup(true);
        try {
            Criteria scope = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "ScopeTest", 0);
            DataObject read = DataAccess.get("GlobalConfig", scope);
            // Portal 1 sees two rows, its own 'one' and the shared 'all'; the other portal's 'two'
            // is hidden.
            assertEquals(2, read.size("GlobalConfig"));
            assertNull(read.getRow("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "PARAMVALUE"), "two", 0)));
            DeleteQueryImpl delete = new DeleteQueryImpl("GlobalConfig");
            delete.setCriteria(scope);
            // The delete reaches the same two rows, so only 'two' remains, and string_agg returns
            // just that value.
            assertEquals(2, DataAccess.delete(delete));
            assertEquals("two", query("SELECT string_agg(paramvalue, ',' ORDER BY paramvalue) FROM globalconfig WHERE category = 'ScopeTest'"));
        } finally {
            settings.setMDHSetup(false);
            execute("DELETE FROM globalconfig WHERE category = 'ScopeTest'; DELETE FROM helpdeskdetails WHERE id = " + other);
            settings.reloadHelpdeskTableRelatedCache();
        }
    }

    /** A record added over the v3 API on a portal table (the custom module cm_device) is the current portal's. */
    @Test
    void addedRecordsBelongToCurrentPortal() throws Exception {
        // The record is added while the thread's portal is 1 (set before each test), so it should
        // be stored with help desk 1.
        CommonAPIUtil.invokeAPICall("cm_device", null, EntityOperation.ADD, new JSONObject().put("cm_device", new JSONObject().put("name", "Portal scanner")),
                null, null, null, true, false, false, 100L, true, null, false);
        assertEquals("1", query("SELECT helpdeskid FROM cm_device WHERE name = 'Portal scanner'"));
        // The default portal's key comes from its block, recorded in SeqGenState
        assertEquals(query("SELECT deviceid FROM cm_device WHERE name = 'Portal scanner'"), query("SELECT currentbatchend FROM seqgenstate WHERE seqname ILIKE 'cm_device.deviceid'"));
        // The added device is deleted so a rerun can match the name to a single row again.
        execute("DELETE FROM cm_device WHERE name = 'Portal scanner'");
    }

    /** Table classification and per-portal names. */
    @Test
    void tableClassification() throws Exception {
        MDHSettings settings = MDHSettings.getInstance();
        // PortalUsers is a per-portal table and AaaUser is not.
        assertTrue(settings.isDirectMDHTable("PortalUsers"));
        assertFalse(settings.isDirectMDHTable("AaaUser"));
        // On portal 1 the names are unchanged.
        assertEquals("Requests", settings.getPortalViewName("Requests"));
        assertEquals("PortalUsers", settings.getDynamicTableName("PortalUsers"));
        // On portal 7 the suffix _HD_7 is added: "Requests" becomes "Requests_HD_7". A name that
        // already ends in the suffix stays as it is, and so does "RelView_2".
        MDHThreadLocal.setHelpdeskId(7L);
        assertEquals("Requests_HD_7", settings.getPortalViewName("Requests"));
        assertEquals("Requests_HD_7", settings.getPortalViewName("Requests_HD_7"));
        assertEquals("RelView_2", settings.getPortalViewName("RelView_2"));
    }

    /** Key ranges: the default portal owns the first block; unknown portals and ranges are refused. */
    @Test
    void keyRangeAllocation() throws Exception {
        MDHSettings settings = MDHSettings.getInstance();
        // Key 5 lies in the first block, so it maps to portal 1; a negative key maps to no portal.
        assertEquals(Long.valueOf(1L), settings.getHelpdeskId(5L));
        assertTrue(settings.isInAllowedRange(5L));
        // The allowed-range map for portal 1 maps 1 to MAX_NO_OF_ROWS_PER_HELPDESK.
        assertEquals(MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK, settings.getAllowedRange(1L).get(1L));
        assertNull(settings.getHelpdeskId(-5L));
        // A portal with no start sequence throws an exception whose message starts with the text
        // checked below.
        Exception unknown = assertThrows(Exception.class, () -> settings.getStartSeqenceValue(999L));
        assertTrue(unknown.getMessage().startsWith("Start sequence doesn't exists"));
        // With the same first two arguments, 10 is not reported as reached, but
        // MAX_NO_OF_ROWS_PER_HELPDESK + 1 is.
        assertFalse(settings.isAllocatedRangeReached(1L, 1L, 10L));
        assertTrue(settings.isAllocatedRangeReached(1L, 1L, MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK + 1));
    }

    /** A status change writes the status, frees the licence component and logs it; unknown status refused. */
    @Test
    void portalStatusChange() throws Exception {
        MDHSettings settings = MDHSettings.getInstance();
        // Retiring the custom portal writes the status and replaces its licence component with
        // NO_LICENSE_ALLOCATED_ followed by the portal id. It also logs a message that starts with
        // the portal name and contains "to 'Retired'".
        settings.updateHelpdeskStatus(customPortal, "Retired");
        assertEquals("Retired", query("SELECT s.name FROM helpdeskdetails d JOIN helpdeskstatusdefinition s ON s.id = d.statusid WHERE d.id = " + customPortal));
        assertEquals("NO_LICENSE_ALLOCATED_" + customPortal, query("SELECT license_component_name FROM helpdeskadditionalinfo WHERE helpdeskid = " + customPortal));
        assertTrue(query("SELECT message FROM errorlog WHERE message LIKE 'Settings Link%' ORDER BY occurredtime DESC").contains("to 'Retired'"));
        // Setting the status back to Production lets the portal return to that status before the
        // unknown status is tried.
        settings.updateHelpdeskStatus(customPortal, "Production");
        // An unknown status name is rejected with exactly this message.
        Exception unknown = assertThrows(Exception.class, () -> settings.updateHelpdeskStatus(customPortal, "Sleeping"));
        assertEquals("Status doesn't exists --> : Sleeping", unknown.getMessage());
        // Changing another portal's status leaves the thread's current portal at 1.
        assertEquals(Long.valueOf(1L), MDHThreadLocal.getHelpdesk());
    }

    /** Alias URLs: a servlet's URL is refused; a saved alias redirects to its portal, and is changed and removed. */
    @Test
    void aliasUrl() throws Exception {
        MDHSettings settings = MDHSettings.getInstance();
        File rewrite = new File(home, "webapps/ROOT/WEB-INF/urlrewrite.xml");
        assertThrows(SDPAPIException.class, () -> settings.validateInstanceAliasURL("api/v3/*"));
        settings.validateInstanceAliasURL("facilities");
        // The steps run in order: add alias "facilities" for portal 4, rename it to "fm", then
        // clear it. At the end the rewrite file has no rule for portal 4.
        settings.saveInstanceAliasURL(EntityOperation.ADD, new JSONObject().put("id", 4).put("alias_url", "facilities"));
        HttpURLConnection alias = TestServer.request("GET", "/portal/facilities", Collections.emptyMap());
        // Redirects are not followed, so the test sees the 302 and its Location header instead of
        // the page it points to.
        alias.setInstanceFollowRedirects(false);
        assertEquals(302, alias.getResponseCode());
        assertTrue(alias.getHeaderField("Location").endsWith("/ui/home?isFirstLogin=true&PORTALID=4"), alias.getHeaderField("Location"));
        settings.saveInstanceAliasURL(EntityOperation.UPDATE, new JSONObject().put("id", 4).put("alias_url", "fm"));
        String text = new String(Files.readAllBytes(rewrite.toPath()), StandardCharsets.UTF_8);
        // The rename rewrites the rule: the new pattern ^/portal/fm$ is present and the old name
        // has no trace left.
        assertTrue(text.contains("^/portal/fm$") && !text.contains("facilities"), text);
        settings.saveInstanceAliasURL(EntityOperation.UPDATE, new JSONObject().put("id", 4).put("alias_url", ""));
        assertFalse(new String(Files.readAllBytes(rewrite.toPath()), StandardCharsets.UTF_8).contains("PORTALID=4"));
    }

    /** A portal logo from its FileInfo row (seeded for each portal type), the logo's API path and its image. */
    @Test
    void portalLogo() throws Exception {
        MDHSettings settings = MDHSettings.getInstance();
        // A portal type with no seeded FileInfo row gives no logo entry and throws.
        assertThrows(Exception.class, () -> settings.addInstanceLogoConfigEntry("nologo"));
        settings.addInstanceLogoConfigEntry("it");
        String media = query("SELECT mediaid FROM helpdesklogo WHERE helpdeskid = 1");
        // The cache is reloaded after the logo row is written, so the path lookups below can find
        // the new media id.
        settings.reloadHelpdeskTableRelatedCache();
        MDHThreadLocal.setUserId(100L);
        // The size name chooses the res parameter: "thumb" gives 50x50 and "big" gives 120x120. A
        // portal without a logo, such as 999, gives an empty string.
        assertEquals("/api/v3/portals/1/images/" + media + "?res=50x50", settings.getPortalLogoPath("thumb", 1L));
        assertEquals("/api/v3/portals/1/images/" + media + "?res=120x120", settings.getPortalLogoPath("big", 1L));
        assertEquals("", settings.getPortalLogoPath("thumb", 999L));
        // the shipped placeholder art answers
        HttpURLConnection logo = TestServer.request("GET", settings.getPortalLogoPath("thumb", 1L),
                Collections.singletonMap("TECHNICIAN_KEY", TestServer.technicianKey()));
        assertEquals(200, logo.getResponseCode());
        assertEquals("image/png", logo.getContentType());
    }

    /** System-log rows, organisation admins, outgoing mail. */
    @Test
    void miscellaneous() throws Exception {
        MDHSettings settings = MDHSettings.getInstance();
        // A 4000-character message is stored cut to 3500 characters, which the length check below
        // confirms.
        settings.populateCommonMessageInSystemLog("ESM", "servicedesk instance", "x".repeat(4000), "cause", "Update", 100L);
        assertEquals("3500", query("SELECT length(message) FROM errorlog WHERE probablecause = 'cause'"));
        assertFalse(settings.isOrganizationAdmin(100L));
        assertFalse(settings.getAllOrganizationAdmins().contains(100L));
        // Mail counts as configured exactly when the outgoingmailserver table has at least one
        // row.
        assertEquals(!"0".equals(query("SELECT count(*) FROM outgoingmailserver")), settings.isOutgoingMailConfigured());
    }
}
