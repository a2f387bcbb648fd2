/*
 * Calls two migrator steps directly on a started test server, each against rows inserted with
 * fixed ids. One stores a query report, rewrites it with the schema replacer, and checks both the
 * stored SQL and the replacer's log file. The other creates a left-over table and a migrated
 * report with a named sort column, then runs the post-migration operations. It checks that they
 * are then no longer required, that the sort row lost its column id, and that the patch-validation
 * module list holds two expected keys.
 */
package com.calvodex.servicedesk.reports.apifw.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.testutil.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.Set;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Post-migration (with the schema replacer on query reports) and diagnostics (APIReportMigratorUtil), as the migration task calls them. */
public class APIReportPostMigrationTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start(Collections.emptyMap());
        // Set once for the class, since both tests make their migrator calls for helpdesk 1 on the
        // test thread without setting it again.
        MDHThreadLocal.setHelpdeskId(1L);
    }

    @Test
    void schemaReplacerStoresTheRewrittenQueryOfAQueryReport() throws Exception {
        try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
            // These plain inserts carry fixed ids and no conflict clause, so they need a database
            // that does not yet hold these rows.
            s.execute("INSERT INTO report_modules (module_id, module_name, is_api, helpdeskid) VALUES (22060, 'Workstations', false, 1)");
            s.execute("INSERT INTO customreport_details (reportid, report_name, report_title, module_id, reporttype_id, ownerid, helpdeskid)"
                    + " VALUES (22060, 'DHCP', 'DHCP', 22060, 2, 100, 1)");
            s.execute("INSERT INTO customreportquery (reportid, report_query) VALUES (22060, 'SELECT ni.ISDHCP FROM NetworkInfo ni')");
        }
        // The stored query names the column ISDHCP; after the replacer runs, the assertion below
        // expects the stored query to contain IS_DHCP.
        APIReportMigratorUtil.getInstance().updateQueryReportsWithSchemaReplacer(Set.of(22060L));
        try (Connection c = TestServer.connection(); ResultSet rs = c.createStatement().executeQuery("SELECT report_query FROM customreportquery WHERE reportid = 22060")) {
            assertTrue(rs.next() && rs.getString(1).contains("IS_DHCP"));
        }
        File log = new File(ServiceDeskUtil.getInstance().getServerHomeDir(), "logs/reports_schema_replacer.log");
        // Each log line is tab-separated; for this report it must read SUCCESS, the id 22060 and
        // DHCP, which is both the report's name and its title here.
        assertTrue(Files.readString(log.toPath()).contains("SUCCESS\t22060\tDHCP"));
    }

    @Test
    void postMigrationDropsTheLeftOverTableAndIsThenNoLongerRequired() throws Exception {
        // the table an older install still has, known to the persistence layer
        TableDefinition left = new TableDefinition("ResourceLocation");
        left.addColumnDefinition(new ColumnDefinition("RESOURCEID", "BIGINT", 0, null, true));
        // Creating the table under the Reports module makes the persistence layer know it, so the
        // check that follows must report post-migration as required.
        DataAccess.createTable("Reports", left);
        // a migrated report whose sort column is named: its old column id goes
        try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
            s.execute("INSERT INTO report_modules (module_id, module_name, entity_name, is_api, helpdeskid) VALUES (22300, 'Sorted', 'section', true, 1)");
            s.execute("INSERT INTO customreport_details (reportid, report_name, module_id, reporttype_id, ownerid, helpdeskid) VALUES (22300, 'Sorted', 22300, 1, 100, 1)");
            s.execute("INSERT INTO customreport_sorting (reportid, column_id, column_name) VALUES (22300, 5, 'name')");
        }
        APIReportMigratorUtil util = APIReportMigratorUtil.getInstance();
        // The flag must be true before the run and false after it; besides the sort row, that
        // change is the only sign of the cleanup this test checks.
        assertTrue(util.isPostMigrationRequired());
        util.postMigrationOperations();
        assertFalse(util.isPostMigrationRequired());
        try (Connection c = TestServer.connection(); ResultSet rs = c.createStatement().executeQuery("SELECT column_id, column_name FROM customreport_sorting WHERE reportid = 22300")) {
            assertTrue(rs.next());
            // Post-migration clears the old numeric column id 5 but keeps the column name the
            // migrated report sorts by.
            assertEquals(null, rs.getObject(1));
            assertEquals("name", rs.getString(2));
        }
        assertTrue(util.getReportModulesForPatchValidation().containsAll(
                java.util.List.of("sdp.folder.allcomputers", "sdp.inventory.asset.vmlistview.vms")));
    }
}
