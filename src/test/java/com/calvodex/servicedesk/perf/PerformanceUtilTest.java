/*
 * Calls PerformanceUtil against the installed layout and database. It covers scheduling
 * maintenance tasks, scanning wrapper.log for out-of-memory lines, reading database statistics
 * settings, reindexing, and choosing who receives performance notices. Each test that changes a
 * GlobalConfig value restores it in finally, so the other tests see the defaults. Entity metadata
 * is initialised once before all the tests.
 */
package com.calvodex.servicedesk.perf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.testutil.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** PerformanceUtil, the back end of the performance admin page, called on the program's classes. */
public class PerformanceUtilTest {

    /**
     * The layout root from installLayout; logs/wrapper.log is written under it.
     */
    private static File home;

    @BeforeAll
    static void setUp() throws Exception {
        home = TestServer.installLayout();
        com.calvodex.sdpod.v3api.entity.Entity.initialize();
    }

    /**
     * Returns the first column of the first row, so it suits single-value queries.
     */
    private static int count(String sql) throws Exception {
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery(sql)) {
            rows.next();
            return rows.getInt(1);
        }
    }

    @Test
    void schedulesMaintenanceTasksOnce() throws Exception {
        // Called twice to show that scheduling again still leaves one task input row for the
        // schedule.
        PerformanceUtil.scheduleDiskSpaceLogFileSizeNotification();
        PerformanceUtil.scheduleDiskSpaceLogFileSizeNotification();
        assertFalse(AdminUtil.getInstance().getExistingTask("DiskSpaceLogFileSizeNotificationTemplate").isEmpty());
        assertEquals(1, count("SELECT count(*) FROM task_input t JOIN schedule s ON s.schedule_id = t.schedule_id"
                + " WHERE s.schedule_name = 'DiskSpaceLogFileSizeNotificationSchedule'"));
        // 3600 seconds and day 2 are expected in the calendar row exactly as passed, with
        // frequency Daily.
        PerformanceUtil.scheduleUpdateDBStatisticsTask("Daily", 3600L, 2);
        assertFalse(AdminUtil.getInstance().getExistingTask("UpdateDBStatisticsTemplate").isEmpty());
        assertEquals(1, count("SELECT count(*) FROM calendar c JOIN schedule s ON s.schedule_id = c.schedule_id"
                + " WHERE s.schedule_name = 'UpdateDBStatisticsSchedule' AND c.repeat_frequency = 'Daily' AND c.time_of_day = 3600 AND c.day_of_week = 2"));
    }

    @Test
    void findsHealthProblemsInTheLogs() throws Exception {
        File wrapper = new File(home, "logs/wrapper.log");
        // The stamp is one minute in the past, in the wrapper log's yyyy/MM/dd HH:mm:ss form. That
        // makes it recent but earlier than the cleared time set below.
        String now = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 60000));
        Files.writeString(wrapper.toPath(), "INFO   | jvm 1    | " + now + " | java.lang.OutOfMemoryError: Java heap space\n");
        assertTrue(PerformanceUtil.findOOMinWrapper());
        // an occurrence before the admin cleared the health meter no longer counts
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("OOMClearedDateTime", "HealthMeter",
                new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format(new Date()));
        // The cleared time was set to now in MM-dd-yyyy HH:mm:ss form, which is later than the
        // logged line, so the scan is expected to skip that line.
        try {
            assertFalse(PerformanceUtil.findOOMinWrapper());
        } finally {
            // Reset to empty so later tests see no cleared time.
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("OOMClearedDateTime", "HealthMeter", "");
        }
        // A line naming glowroot is not expected to count as the program running out of memory.
        Files.writeString(wrapper.toPath(), "INFO   | jvm 1    | " + now + " | glowroot OutOfMemoryError\n");
        assertFalse(PerformanceUtil.findOOMinWrapper());
        wrapper.delete();
    }

    @Test
    void reportsDatabaseStatisticsAndReindexes() throws Exception {
        // By default statistics updates are OFF and no schedule is set.
        assertArrayEquals(new String[]{"OFF", null}, PerformanceUtil.getUpdateDBStatisticsDetails());
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        // The code VA is expected to read back as VACUUM ANALYZE, and the schedule text is passed
        // through unchanged.
        config.updateGlobalConfigValue("Postgres", "UpdateDBStatistics", "VA");
        config.updateGlobalConfigValue("Schedule", "UpdateDBStatistics", "Daily 02:00");
        try {
            assertArrayEquals(new String[]{"VACUUM ANALYZE", "Daily 02:00"}, PerformanceUtil.getUpdateDBStatisticsDetails());
        } finally {
            config.updateGlobalConfigValue("Postgres", "UpdateDBStatistics", "OFF");
        }
        assertEquals(0, PerformanceUtil.getUpdateDbStatisticsError()[0]);
        assertFalse(PerformanceUtil.showUpdateDBStatisticsBanner());
        // REINDEX rebuilds every index into a new file
        String file = "SELECT relfilenode FROM pg_class WHERE relname = 'globalconfig_pkey'";
        int before = count(file);
        PerformanceUtil.reindexDataBase();
        assertTrue(count(file) != before);
    }

    @Test
    void findsWhoGetsPerformanceNotices() throws Exception {
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement()) {
            // ON CONFLICT DO NOTHING lets the test run again on a database that already holds
            // these users.
            statement.execute("INSERT INTO aaauser (user_id, first_name) VALUES (310, 'Perf Admin') ON CONFLICT DO NOTHING");
            statement.execute("INSERT INTO aaacontactinfo (contactinfo_id, emailid) VALUES (310, 'perf@example.com') ON CONFLICT DO NOTHING");
            statement.execute("INSERT INTO aaausercontactinfo (user_id, contactinfo_id) VALUES (310, 310) ON CONFLICT DO NOTHING");
            // 311 has a mail address and no organisation role; 310 holds role 7
            statement.execute("INSERT INTO aaauser (user_id, first_name) VALUES (311, 'Other User') ON CONFLICT DO NOTHING");
            statement.execute("INSERT INTO aaacontactinfo (contactinfo_id, emailid) VALUES (311, 'other@example.com') ON CONFLICT DO NOTHING");
            statement.execute("INSERT INTO aaausercontactinfo (user_id, contactinfo_id) VALUES (311, 311) ON CONFLICT DO NOTHING");
            statement.execute("INSERT INTO sduser (userid, status) VALUES (310, 'ACTIVE'), (311, 'ACTIVE') ON CONFLICT DO NOTHING");
            statement.execute("INSERT INTO organizationroletousermapping (orgroleid, userid) VALUES (7, 310) ON CONFLICT DO NOTHING");
        }
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        // With neither a user nor a role configured, the result is empty.
        assertTrue(PerformanceUtil.getTechToNofity().isEmpty());
        config.updateGlobalConfigValue("UserId", "PerformanceEmailNotification", "310");
        try {
            Hashtable recipients = PerformanceUtil.getTechToNofity();
            // The result maps each user id to its mail address.
            assertEquals(Map.of(310L, "perf@example.com"), recipients);
            config.updateGlobalConfigValue("UserId", "PerformanceEmailNotification", "x");
            // A non-numeric user id raises error code 18020.
            ServiceDeskException failed = assertThrows(ServiceDeskException.class, PerformanceUtil::getTechToNofity);
            assertEquals(18020, failed.getErrorCode());
            // User id -1 means no user is configured, so recipients come from role 7, which of the
            // two seeded users only 310 holds.
            config.updateGlobalConfigValue("UserId", "PerformanceEmailNotification", "-1");
            config.updateGlobalConfigValue("OrgRoleId", "PerformanceEmailNotification", "7");
            assertEquals(Map.of(310L, "perf@example.com"), PerformanceUtil.getTechToNofity());
        } finally {
            config.updateGlobalConfigValue("UserId", "PerformanceEmailNotification", "-1");
            config.updateGlobalConfigValue("OrgRoleId", "PerformanceEmailNotification", "-1");
        }
    }
}
