/*
 * Runs the report migration end to end on a started test server. It seeds a non-API report module
 * with one filtered report and checks that the migrator lists that module as pending for helpdesk
 * 1. It then schedules the migration the way startup does and polls the database until the
 * scheduled task records a finish time. The final checks expect the module flagged as API, the
 * migrator no longer running and no failed reports.
 */
package com.calvodex.servicedesk.reports.apifw.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.startup.SDStartupListener;
import com.calvodex.servicedesk.testutil.TestServer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The report migration task, run as the scheduler runs it, and its helper's checks. */
public class APIReportMigratorTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start(Collections.emptyMap());
    }

    /**
     * Adds a Report_Modules row for helpdesk 1 through the persistence layer with IS_API false, so
     * the module still counts as unmigrated, and returns the MODULE_ID the persistence layer
     * generated for it.
     */
    private static Long addModule(String name, String entity) throws Exception {
        Row row = new Row("Report_Modules");
        row.set("MODULE_NAME", name);
        row.set("ENTITY_NAME", entity);
        row.set("IS_API", false);
        row.set("HELPDESKID", 1L);
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        return DataAccess.add(dataObject).getFirstRow("Report_Modules").getLong("MODULE_ID");
    }

    /**
     * Returns the first column of the first row as a string, or null when there is no row; a row
     * whose value is still null also gives null, which keeps the polling loop below waiting.
     */
    private static String query(String sql) throws Exception {
        try (Connection c = TestServer.connection(); ResultSet rs = c.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void scheduledMigrationFlagsTheModuleAsAPI() throws Exception {
        Long moduleId = addModule("Migrated Requests", "request");
        try (Connection c = TestServer.connection()) {
            c.createStatement().execute("INSERT INTO customreport_details (reportid, report_name, module_id, reporttype_id, ownerid, helpdeskid)"
                    + " VALUES (22400, 'Old requests', " + moduleId + ", 1, 100, 1)");
            c.createStatement().execute("INSERT INTO customreportfiltercolumns (reportid, column_name, criteria_name, value) VALUES (22400, 'subject', 'is', 'Printer')");
        }
        APIReportMigratorUtil util = APIReportMigratorUtil.getInstance();
        MDHThreadLocal.setHelpdeskId(1L);
        // The pending map is keyed by helpdesk id, so the new module must appear in the list under
        // key 1.
        HashMap<Long, List<Long>> pending = util.getModuleIdToBeMigrated();
        assertTrue(pending.get(1L).contains(moduleId), pending.toString());

        // scheduled as the start schedules it; the task engine's replacement runs it when due
        SDStartupListener.scheduleReportMigration();
        MDHThreadLocal.setHelpdeskId(1L);
        String finished = null;
        // Polls at most 120 times, 500 ms apart, so the scheduled task gets about 60 seconds to
        // finish before the assertion below fails.
        for (int i = 0; i < 120 && finished == null; i++) {
            Thread.sleep(500);
            finished = query("SELECT t.execution_finish_time FROM task_input t JOIN schedule s ON s.schedule_id = t.schedule_id"
                    + " WHERE s.schedule_name = 'APIReportMigration'");
        }
        assertTrue(finished != null, "the task engine ran no migration");
        // is_api is read back through getString, so a true flag is expected as the text t.
        assertEquals("t", query("SELECT is_api FROM report_modules WHERE module_id = " + moduleId));
        assertFalse(util.getMigrationRunningStatus());
        assertTrue(util.getFailedReports().isEmpty());
    }
}
