/*
 * Exercises LuceneIndexUtil end to end: a search module over ErrorLog is built from JSON
 * configuration, records are queued in pendingindexrecords, indexed by executeIndexing and found
 * by search, and then rows are changed, reindexed and deleted. The tests run in @Order sequence
 * and share state. The module created in the first test and the rows inserted in setUp are used by
 * the next two, so running one of those alone fails. Later tests build a module over WorkOrder and
 * derive one from the cm_device custom module's fields. The portal id bound on MDHThreadLocal
 * scopes every search.
 */
package com.calvodex.servicedesk.lucene.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.testutil.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Global search on Lucene 8.11, with a search module an administrator configures over the system log
 * (ErrorLog: key ERRORLOGID, text MESSAGE, portal HELPDESKID, both indexed), its index in the layout's LuceneIndex folder.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class LuceneIndexUtilTest {

    /**
     * Used both as the module name and in the index folder name MODULE + "_index".
     */
    private static final String MODULE = "SystemLogs";

    /**
     * Returns a new connection on each call, which the caller closes. The ErrorLog read runs
     * through the program first, so its tables exist before any raw SQL touches them.
     */
    static Connection db() throws Exception {
        TestServer.installLayout();
        // the program's first database use creates its tables
        com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ErrorLog", (com.adventnet.ds.query.Criteria) null);
        return TestServer.connection();
    }

    /**
     * Returns the first column of the first row, so it suits single-value aggregates such as
     * count(*), which always yield one row.
     */
    static long count(String sql) throws Exception {
        try (Connection c = db(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /**
     * Removes any index folder left from an earlier run, because stale documents on disk would
     * otherwise outlive the fresh database. It then inserts two ErrorLog rows for portal 1 and
     * binds this thread to portal 1.
     */
    @BeforeAll
    static void setUp() throws Exception {
        // the database is fresh for each run; so is the module's index
        File index = new File(TestServer.installLayout(), "LuceneIndex/" + MODULE + "_index");
        if (index.exists()) {
            try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(index.toPath())) {
                // Paths are deleted in reverse order so that files inside a folder go before the
                // folder itself, since File.delete does not remove a non-empty directory.
                files.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        try (Connection c = db(); Statement st = c.createStatement()) {
            // Row 8801 is meant to match "printer" and row 8802 the phrase "mail server".
            st.execute("INSERT INTO errorlog (errorlogid, message, helpdeskid) VALUES (8801, 'Printer queue jammed on floor two', 1),"
                    + " (8802, 'Mail server unreachable', 1)");
        }
        MDHThreadLocal.setHelpdeskId(1L);
    }

    @Test
    @Order(1)
    void searchModuleConfigurationAndSettings() throws Exception {
        // The comma-separated columnname, displayname and tablealias lists pair up by position:
        // MESSAGE is shown as Message from ErrorLog, and HELPDESKID as helpdeskid from ErrorLog.
        JSONObject config = new JSONObject()
                .put("SearchModule", new JSONArray().put(new JSONObject().put("name", MODULE).put("basetable", "ErrorLog")))
                .put("IndexTable", new JSONArray().put(new JSONObject().put("name", "ErrorLog").put("alias", "ErrorLog")))
                .put("IndexColumn", new JSONArray().put(new JSONObject().put("columnname", "MESSAGE,HELPDESKID").put("displayname", "Message,helpdeskid")
                        .put("tablealias", "ErrorLog,ErrorLog").put("tablename", "ErrorLog").put("validcolumn", "MESSAGE")));
        LuceneIndexUtil util = LuceneIndexUtil.getInstance();
        util.createSearchModule(config);
        Long moduleId = util.getSearchModuleID(MODULE);
        assertNotNull(moduleId);
        assertEquals("ErrorLog", util.getBaseTableName(MODULE));
        assertEquals(MODULE, util.getModuleNameById(moduleId));
        // The display name Message is expected to be stored lower-cased, and the validcolumn
        // MESSAGE gets its own row in validcolumnconfiguration.
        assertEquals(1, count("SELECT count(*) FROM indexcolumn WHERE name = 'MESSAGE' AND displayname = 'message'"));
        assertEquals(1, count("SELECT count(*) FROM validcolumnconfiguration WHERE name = 'MESSAGE'"));
        // Settings
        assertTrue(util.isLuceneSearchEnabled());
        // The key is written as EnableSearch and read back as enablesearch, so the lookup is
        // expected to ignore case.
        util.updateLuceneSettings("EnableSearch", "false");
        assertEquals("false", util.getLuceneSettingValue("enablesearch"));
        assertFalse(util.isLuceneSearchEnabled());
        // Search is switched back on so that the later ordered tests still index and search.
        util.updateLuceneSettings("EnableSearch", "true");
        assertTrue(util.isLuceneSearchEnabled());
    }

    @Test
    @Order(2)
    void queuedRecordsAreIndexedAndFound() throws Exception {
        LuceneIndexUtil util = LuceneIndexUtil.getInstance();
        Long moduleId = util.getSearchModuleID(MODULE);
        // Each Add puts one row in pendingindexrecords for the module, and nothing is indexed
        // until executeIndexing runs.
        util.addRecordForIndexing(new JSONObject().put("module", MODULE).put("operation", "Add").put("primary_key_id", 8801L).put("helpdesk_id", 1L));
        util.addRecordForIndexing(new JSONObject().put("module", MODULE).put("operation", "Add").put("primary_key_id", 8802L).put("helpdesk_id", 1L));
        assertEquals(2, count("SELECT count(*) FROM pendingindexrecords WHERE moduleid = " + moduleId));
        // Draining the queue leaves the module with no pending rows and makes both records
        // searchable.
        util.executeIndexing();
        assertEquals(0, count("SELECT count(*) FROM pendingindexrecords WHERE moduleid = " + moduleId));
        assertEquals(Arrays.asList(8801L), util.search(moduleId, "printer"));
        // The quoted query is a phrase search, so only 8802, whose message has "mail server" in
        // that order, matches.
        assertEquals(Arrays.asList(8802L), util.search(moduleId, "\"mail server\""));
        assertTrue(util.search(moduleId, "scanner").isEmpty());
        // another portal's search does not see portal 1's records
        MDHThreadLocal.setHelpdeskId(2L);
        // The portal is restored in finally so that the later tests keep searching as portal 1
        // even if this assertion fails.
        try {
            assertTrue(util.search(moduleId, "printer").isEmpty());
        } finally {
            MDHThreadLocal.setHelpdeskId(1L);
        }
    }

    @Test
    @Order(3)
    void deleteAndReindex() throws Exception {
        LuceneIndexUtil util = LuceneIndexUtil.getInstance();
        Long moduleId = util.getSearchModuleID(MODULE);
        try (Connection c = db(); Statement st = c.createStatement()) {
            // Neither change is queued for indexing, so only the reindex below brings 8801's new
            // text and row 8803 into the index.
            st.execute("UPDATE errorlog SET message = 'Printer fixed, scanner broken' WHERE errorlogid = 8801");
            st.execute("INSERT INTO errorlog (errorlogid, message, helpdeskid) VALUES (8803, 'Scanner offline', 1)");
        }
        // Reindex picks up every row as it is now
        assertEquals("success", util.reIndexData(MODULE));
        // Both rows now mention scanner, and the expected list fixes the order of hits with 8803
        // first.
        assertEquals(Arrays.asList(8803L, 8801L), util.search(moduleId, "scanner"));
        // An unknown module gives the warning result rather than an exception.
        assertEquals("show_warning_message", util.reIndexData("NoSuchModule"));
        // A delete queued and run drops the record from the index
        util.addRecordForIndexing(new JSONObject().put("module", MODULE).put("operation", "delete").put("primary_key_id", 8803L).put("helpdesk_id", 1L));
        // The queued delete for 8803 removes only that document, leaving 8801 as the one scanner
        // hit.
        util.executeIndexing();
        assertEquals(Arrays.asList(8801L), util.search(moduleId, "scanner"));
    }

    @Test
    @Order(4)
    void customModuleIndexDefinitionFromItsFields() throws Exception {
        // The custom module cm_device (feature "lucene") is added: its index is described from its fields (the
        // owner reference by the referred user's name, joined through the user's tables), its records queued, indexed
        // and found, the unsearchable notes not at all
        if (!com.calvodex.sdpod.v3api.entity.Entity.isInitialized()) {
            // Entity metadata may already be loaded by another test class in the same JVM, so it
            // is initialised only when needed.
            com.calvodex.sdpod.v3api.entity.Entity.initialize();
        }
        TestServer.technicianKey();
        com.calvodex.servicedesk.v3api.entity.SDModule devices = (com.calvodex.servicedesk.v3api.entity.SDModule)
                com.calvodex.sdpod.v3api.entity.Entity.getByName("cm_device");
        try (Connection c = TestServer.connection(); Statement st = c.createStatement()) {
            // Owner 100 ties the device to a user whose name is expected to match "tech". The
            // notes text "spare toner" must stay unsearchable.
            st.execute("INSERT INTO cm_device (deviceid, name, serial, ownerid, notes, helpdeskid) VALUES (21201, 'Label printer', 'SN77AB', 100, 'spare toner', 1)");
        }
        com.calvodex.sdpod.v3api.bean.EntityBeanObject bean = new com.calvodex.sdpod.v3api.bean.EntityBeanObject(null, new JSONObject()
                .put("name", "cm_device").put("id", devices.getId()).put("category", new JSONObject().put("id", devices.getCategoryId())));
        // An ADD event for the module's bean goes through the global-search handler, which is
        // expected to create the search module from the fields and queue the existing row.
        com.calvodex.servicedesk.utils.SDGlobalSearchUtil.handleLuceneSearch(new com.calvodex.sdpod.v3api.listener.EntityEvent(null, null, bean, null,
                com.calvodex.sdpod.v3api.listener.EventType.ADD));
        LuceneIndexUtil util = LuceneIndexUtil.getInstance();
        Long moduleId = util.getSearchModuleID("cm_device");
        assertNotNull(moduleId);
        // The base table is expected as CM_Device, not the lower-case module name.
        assertEquals("CM_Device", util.getBaseTableName("cm_device"));
        // The owner field is expected to become an AaaUser table aliased owner, with FIRST_NAME
        // indexed, reached through SDUser joined on OWNERID.
        assertEquals(1, count("SELECT count(*) FROM indexcolumn c JOIN indextable t ON t.indextableid = c.indextableid"
                + " WHERE t.moduleid = " + moduleId + " AND t.alias = 'owner' AND t.name = 'AaaUser' AND c.name = 'FIRST_NAME'"));
        assertEquals(1, count("SELECT count(*) FROM indextable WHERE moduleid = " + moduleId + " AND name = 'SDUser' AND joinwith = 'OWNERID'"));
        assertEquals(0, count("SELECT count(*) FROM indexcolumn c JOIN indextable t ON t.indextableid = c.indextableid"
                + " WHERE t.moduleid = " + moduleId + " AND c.name = 'NOTES'"));
        // Exactly one record is pending: device 21201 inserted above.
        assertEquals(1, count("SELECT count(*) FROM pendingindexrecords WHERE moduleid = " + moduleId));
        util.executeIndexing();
        // The lower-case term still finds serial SN77AB.
        assertEquals(Arrays.asList(21201L), util.search(moduleId, "sn77ab"));
        assertEquals(Arrays.asList(21201L), util.search(moduleId, "label"));
        assertTrue(util.search(moduleId, "toner").isEmpty());
        // The owner's name is indexed with the record
        assertEquals(Arrays.asList(21201L), util.search(moduleId, "tech"));
        // A reindex of the module finds the record again
        assertEquals("success", util.reIndexData("cm_device"));
        assertEquals(Arrays.asList(21201L), util.search(moduleId, "tech"));
    }

    @Test
    @Order(5)
    void requestsAreReadForIndexingThroughTheBridge() throws Exception {
        LuceneIndexUtil util = LuceneIndexUtil.getInstance();
        // A one-column module on WorkOrder.TITLE, configured in the same shape as SystemLogs.
        util.createSearchModule(new JSONObject()
                .put("SearchModule", new JSONArray().put(new JSONObject().put("name", "RequestIndex").put("basetable", "WorkOrder")))
                .put("IndexTable", new JSONArray().put(new JSONObject().put("name", "WorkOrder").put("alias", "WorkOrder")))
                .put("IndexColumn", new JSONArray().put(new JSONObject().put("columnname", "TITLE").put("displayname", "Title")
                        .put("tablealias", "WorkOrder").put("tablename", "WorkOrder").put("validcolumn", "TITLE"))));
        try (Connection c = db(); Statement st = c.createStatement()) {
            st.execute("INSERT INTO workorder (workorderid, title) VALUES (8811, 'VPN token expired'), (8812, 'Laptop battery swollen')");
        }
        Long moduleId = util.getSearchModuleID("RequestIndex");
        util.addRecordForIndexing(new JSONObject().put("module", "RequestIndex").put("operation", "Add").put("primary_key_id", 8811L).put("helpdesk_id", 1L));
        util.addRecordForIndexing(new JSONObject().put("module", "RequestIndex").put("operation", "Add").put("primary_key_id", 8812L).put("helpdesk_id", 1L));
        // Both queued requests are indexed, and each search term then matches exactly one title.
        util.executeIndexing();
        assertEquals(Arrays.asList(8812L), util.search(moduleId, "battery"));
        assertEquals(Arrays.asList(8811L), util.search(moduleId, "vpn"));
        // A reindex of the module queues and indexes its records again
        assertEquals("success", util.reIndexData("RequestIndex"));
        assertEquals(Arrays.asList(8811L), util.search(moduleId, "vpn"));
    }
}
