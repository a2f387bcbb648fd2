/*
 * Exercises the shared ReportUtil instance against a started test server and its database,
 * checking what each helper returns or writes back. The @BeforeAll method starts the server, sets
 * helpdesk 1 on the thread and fetches the instance, so every test depends on that order. Tests
 * insert their own rows, either through the persistence layer with add or by raw SQL on a server
 * connection, and read stored values back with query. Several tests set a user id on the thread
 * and reset it in finally, so later tests never inherit it.
 */
package com.adventnet.servicedesk.reports.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.reports.utils.ReportAPI;
import com.calvodex.servicedesk.testutil.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ReportUtil's public helpers, called on the program's classes and test database. */
public class ReportUtilTest {

    /**
     * Set once in layout and shared by all tests, so every test runs against the same instance and
     * any state it keeps between calls.
     */
    private static ReportUtil util;

    @BeforeAll
    static void layout() throws Exception {
        // The server must be running before any persistence call or connection below; it is
        // started with an empty configuration map.
        TestServer.start(java.util.Collections.emptyMap());
        // The rows inserted by the tests carry HELPDESKID 1 to match this thread value.
        MDHThreadLocal.setHelpdeskId(1L);
        util = ReportUtil.getInstance();
    }

    /**
     * Builds one row from alternating column-name and value pairs, e.g. add("T", "A", 1, "B", 2)
     * sets A=1 and B=2; an odd count of values throws ArrayIndexOutOfBoundsException on the last
     * name. The row goes in a new WritableDataObject, and the table's first row from what
     * DataAccess.add returns is handed back, so callers can read generated ids such as MODULE_ID
     * or REPORTID.
     */
    static Row add(String table, Object... values) throws Exception {
        Row row = new Row(table);
        for (int i = 0; i < values.length; i += 2) {
            // Each even position must hold a String column name, or the cast throws
            // ClassCastException.
            row.set((String) values[i], values[i + 1]);
        }
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        return DataAccess.add(dataObject).getFirstRow(table);
    }

    /**
     * Runs one SQL query on a new server connection and returns the first column of the first row
     * as a string, or null when there is no row; the connection and result set are closed by
     * try-with-resources.
     */
    static String query(String sql) throws Exception {
        try (Connection c = TestServer.connection(); ResultSet rs = c.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void sessionPropertiesAreKeptAndClearedPerUser() throws Exception {
        // Keys are prefixed by user id and an underscore; clearing user 5 must drop "5_reportType"
        // but keep "15_reportType", which also contains "5_", so the clear cannot match that text
        // anywhere in the key.
        util.setUserReportProperties("5_reportType", "tabular");
        util.setUserReportProperties("15_reportType", "matrix");
        assertEquals("tabular", util.getUserReportProperties("5_reportType"));
        util.clearUserProperties(5L);
        assertNull(util.getUserReportProperties("5_reportType"));
        assertEquals("matrix", util.getUserReportProperties("15_reportType"));
    }

    @Test
    void customSettingsAreWrittenAndRead() throws Exception {
        Properties prop = new Properties();
        // Every numeric setting gets the same value 20 so the first update passes, while maxColsBC
        // gets 12 so its read-back can be told apart.
        for (String key : new String[]{"SMALL_TEXT", "LARGE_TEXT", "DATE", "TIME", "NUMBER", "CELLWIDTH", "CELLHEIGHT",
                "labelLengthSBC", "chartHeight", "chartWidth", "COLUMNALIASLENGTH", "MAXSINGLESELECTABLECOLUMNS",
                "MAXMULTISELECTABLECOLUMNS"}) {
            prop.setProperty(key, "20");
        }
        prop.setProperty("maxColsBC", "12");
        prop.setProperty("REMOVETITLE", "pdf,csv,");
        prop.setProperty("DATEFORMAT", "dd-MM-yyyy");
        prop.setProperty("DISABLELINK", "on");
        assertTrue(util.updateCustomSettings(prop));
        assertEquals(12, util.maxColumnsBarChart());
        assertEquals("dd-MM-yyyy", util.getReportSettingVariables().get("date_format"));
        // DISABLELINK set to "on" is expected to read back as the string "true" under disableLink.
        assertEquals("true", util.getReportSettingVariables().get("disableLink"));
        assertEquals("pdf,csv,", util.getReportSettingVariables().get("removeTitle"));

        // A non-numeric SMALL_TEXT makes the whole update return false, and maxColumnsBarChart
        // still giving 12 shows the earlier values stay in place.
        prop.setProperty("SMALL_TEXT", "big");
        assertFalse(util.updateCustomSettings(prop));
        assertEquals(12, util.maxColumnsBarChart());
    }

    @Test
    void moduleNamesComeFromReportModules() throws Exception {
        // The parent's generated MODULE_ID becomes the child's PARENT_ID; only the child is
        // flagged IS_API, so that flag is checked on it.
        Long parent = add("Report_Modules", "MODULE_NAME", "Requests", "ENTITY_NAME", "request", "IS_API", false,
                "ORDERID", 1, "HELPDESKID", 1L).getLong("MODULE_ID");
        Long child = add("Report_Modules", "MODULE_NAME", "Request Tasks", "PARENT_ID", parent, "IS_API", true,
                "ORDERID", 2, "HELPDESKID", 1L).getLong("MODULE_ID");
        assertEquals("Requests", util.getModuleName(parent));
        assertEquals(parent, util.getParentReportModuleIdByModuleId(child));
        assertTrue(util.isAPISupportedModuleById(child));
        // An id with no row yields null rather than an exception.
        assertNull(util.getModuleName(-5L));
    }

    @Test
    void dateRangesSpanWholeDays() throws Exception {
        // Each range is a two-element list of from and to in epoch milliseconds; "today" spans 24
        // × 3600 × 1000 − 1 = 86,399,999 ms, so it ends on the last millisecond of the day.
        ArrayList today = util.getFromToDate("today");
        assertEquals(24L * 3600 * 1000 - 1, (Long) today.get(1) - (Long) today.get(0));
        ArrayList lastWeek = util.getFromToDate("last_week");
        // last_week covers seven whole days: 604,800,000 − 1 = 604,799,999 ms.
        assertEquals(7L * 24 * 3600 * 1000 - 1, (Long) lastWeek.get(1) - (Long) lastWeek.get(0));
        // An unknown key still returns a list whose bounds are both zero, read through Number so
        // their boxed type does not matter; only null input returns null.
        ArrayList unknown = util.getFromToDate("someday");
        assertEquals(0L, ((Number) unknown.get(0)).longValue());
        assertEquals(0L, ((Number) unknown.get(1)).longValue());
        assertNull(util.getFromToDate(null));
    }

    @Test
    void queryReportDateCriteriaBecomeMillis() throws Exception {
        // DATETOLONG('2024-01-02') is replaced by a literal millisecond count; the regex asks for
        // at least 12 digits after >=, and a 2024 timestamp in milliseconds has 13.
        String sql = ReportUtil.parseDateCriteriaColumns(
                "select * from WorkOrder where CREATEDTIME >= DATETOLONG('2024-01-02')", "postgres");
        assertFalse(sql.toLowerCase().contains("datetolong"), sql);
        assertTrue(sql.matches(".*>= *\\d{12,}.*"), sql);
        // SQL without the function comes back unchanged.
        assertEquals("select * from WorkOrder", ReportUtil.parseDateCriteriaColumns("select * from WorkOrder", "postgres"));
        // A date written as 02/01/2024 rather than year first with dashes makes parsing throw
        // instead of passing through.
        assertThrows(Exception.class, () -> ReportUtil.parseDateCriteriaColumns(
                "select * from WorkOrder where CREATEDTIME >= DATETOLONG('02/01/2024')", "postgres"));
    }

    @Test
    void reservedKeywordsAndTablesAreListedAtStart() throws Exception {
        // The two lists are read as static fields, without going through the instance.
        assertTrue(ReportUtil.reservedKeywordsList.containsAll(java.util.List.of("drop", "truncate", "copy")));
        assertTrue(ReportUtil.reservedTableList.contains("AaaPassword"));
        // The internal list holds PostgreSQL catalog tables such as pg_authid but not the
        // application table workorder.
        assertTrue(util.getInternalReservedTables().contains("pg_authid"));
        assertFalse(util.getInternalReservedTables().contains("workorder"));
    }

    @Test
    void postgresHelperFunctionsAreInstalledOnce() throws Exception {
        // The first call's result is ignored, since it may install the functions or find them
        // present; afterwards exactly one from_unixtime exists and the configuration flag reads
        // TRUE, so a second call must report them as created.
        util.isPOSTGRESQLFunctionsAlreadyCreated();
        assertEquals("1", query("SELECT count(*) FROM pg_proc WHERE proname = 'from_unixtime'"));
        assertEquals("TRUE", query("SELECT paramvalue FROM reportmoduleconfiguration WHERE category = 'POSTGRESQLDB' AND parameter = 'FUNCTIONS'"));
        assertTrue(util.isPOSTGRESQLFunctionsAlreadyCreated());
    }

    @Test
    void exportHelpersNameTypesAndZipWithAPassword() throws Exception {
        // Extensions match regardless of case (CSV gives text/csv), and an unsupported one such as
        // exe throws rather than returning a default.
        assertEquals("application/pdf", util.getAttachmentType("pdf"));
        assertEquals("text/csv", util.getAttachmentType("CSV"));
        assertThrows(Exception.class, () -> util.getAttachmentType("exe"));

        // The CSV is written to a fresh temp directory and zipped beside it with a password; zip4j
        // opening the result and reporting isEncrypted shows the password was applied, with no
        // extraction needed.
        File dir = Files.createTempDirectory("reports").toFile();
        File csv = new File(dir, "1.csv");
        Files.writeString(csv.toPath(), "a,b\n1,2\n");
        File zip = util.zipTheFile(csv.getPath(), new File(dir, "1.zip").getPath(), "secret");
        assertTrue(zip.length() > 0);
        net.lingala.zip4j.ZipFile read = new net.lingala.zip4j.ZipFile(zip);
        assertTrue(read.isEncrypted());
    }

    @Test
    void deleteAndScheduleRightsFollowOwnerAndPublicFlag() throws Exception {
        MDHThreadLocal.setUserId(41L);
        // Three reports: a private one owned by 41, a private one owned by 42, and a public one
        // owned by -1.
        Long own = add("CustomReport_Details", "REPORT_NAME", "Mine", "OWNERID", 41L, "IS_PUBLIC", false,
                "MODULE_ID", 1L, "REPORTTYPE_ID", 1L, "HELPDESKID", 1L).getLong("REPORTID");
        Long other = add("CustomReport_Details", "REPORT_NAME", "Theirs", "OWNERID", 42L, "IS_PUBLIC", false,
                "MODULE_ID", 1L, "REPORTTYPE_ID", 1L, "HELPDESKID", 1L).getLong("REPORTID");
        Long system = add("CustomReport_Details", "REPORT_NAME", "System", "OWNERID", -1L, "IS_PUBLIC", true,
                "MODULE_ID", 1L, "REPORTTYPE_ID", 1L, "HELPDESKID", 1L).getLong("REPORTID");
        try {
            // canDeleteOrScheduleReport returns the report id as a string when allowed and "-1"
            // when refused; with true as the third argument the public report owned by -1 is
            // refused, with false it is allowed.
            assertEquals(own.toString(), util.canDeleteOrScheduleReport(own, 41L, true));
            assertEquals("-1", util.canDeleteOrScheduleReport(other, 41L, true));
            assertEquals("-1", util.canDeleteOrScheduleReport(system, 41L, true));
            assertEquals(system.toString(), util.canDeleteOrScheduleReport(system, 41L, false));
            // the list of reports the user may open: his own and the public ones, by their ids
            ArrayList allowed = util.getAllowedReportForUser(41L);
            assertTrue(allowed.contains(own) && allowed.contains(system) && !allowed.contains(other), allowed.toString());
        } finally {
            MDHThreadLocal.setUserId(null);
        }
        // a report configuration administrator schedules his own report, and no other report stands in for one asked
        try (Connection c = TestServer.connection()) {
            // Gives user 43 a login, an account and the ReportConfigAdmin role in one
            // semicolon-separated statement; the role insert is guarded by NOT EXISTS so it works
            // whether or not the role is already seeded.
            c.createStatement().execute("INSERT INTO aaarole (name) SELECT 'ReportConfigAdmin' WHERE NOT EXISTS (SELECT 1 FROM aaarole WHERE name = 'ReportConfigAdmin');"
                    + "INSERT INTO aaauser (user_id, first_name) VALUES (43, 'Report Admin');"
                    + "INSERT INTO aaalogin (login_id, name, domainname, user_id) VALUES (43, 'reportadmin', '-', 43);"
                    + "INSERT INTO aaaaccount (account_id, login_id) VALUES (43, 43);"
                    + "INSERT INTO aaaauthorizedrole (account_id, role_id) SELECT 43, role_id FROM aaarole WHERE name = 'ReportConfigAdmin'");
        }
        Long adminsOwn = add("CustomReport_Details", "REPORT_NAME", "Admin's", "OWNERID", 43L, "IS_PUBLIC", false,
                "MODULE_ID", 1L, "REPORTTYPE_ID", 1L, "HELPDESKID", 1L).getLong("REPORTID");
        // The thread user must match the user passed to the checks; it is reset in finally as
        // above.
        MDHThreadLocal.setUserId(43L);
        try {
            // Asked with false, the admin gets his own report's id back and "-1" for the private
            // report of user 42.
            assertEquals(adminsOwn.toString(), util.canDeleteOrScheduleReport(adminsOwn, 43L, false));
            assertEquals("-1", util.canDeleteOrScheduleReport(other, 43L, false));
        } finally {
            MDHThreadLocal.setUserId(null);
        }
    }

    @Test
    void subModulesOfAChildModuleKeepTheParentsWhateverIsAskedFirst() throws Exception {
        try (Connection c = TestServer.connection()) {
            // Module 22721 is a child of 22720, and each has one sub-module and one column.
            c.createStatement().execute("INSERT INTO report_modules (module_id, module_name, helpdeskid) VALUES (22720, 'Parent', 1);"
                    + "INSERT INTO report_modules (module_id, module_name, helpdeskid, parent_id) VALUES (22721, 'Child', 1, 22720);"
                    + "INSERT INTO reportsubmodules (submodule_id, module_id, table_name, table_alias) VALUES (22720, 22720, 'WorkOrder', 'wo'),"
                    + " (22721, 22721, 'WorkOrderStates', 'wos');"
                    + "INSERT INTO reportcolumndetails (column_id, column_name, display_name, submodule_id) VALUES (22720, 'TITLE', 'Title', 22720),"
                    + " (22721, 'PRIORITYID', 'Priority', 22721)");
        }
        // The Report_Modules cache is dropped so the rows written by raw SQL, outside the
        // persistence layer, are seen.
        com.adventnet.persistence.cache.CacheManager.getCacheRepository().removeCachedData(List.of("Report_Modules"));
        // The child's own sub-module is asked first, then all columns, then the parent's
        // sub-module through the child; a count of 2 shows the parent's column is included, and
        // this order checks that the first lookup does not hide the parent's data.
        assertEquals("wos", util.getSubModule(22721L, 22721L).getString("TABLE_ALIAS"));
        DataObject columns = util.getAllReportColumnDetails(22721L);
        assertEquals(2, columns.size("ReportColumnDetails"), columns.toString());
        assertEquals("wo", util.getSubModule(22721L, 22720L).getString("TABLE_ALIAS"));
    }

    @Test
    void chartSettingsOfTheDesignerFormBecomeChartProperties() throws Exception {
        CustomReportHandlerForm form = new CustomReportHandlerForm();
        // Form values are strings; the properties come back as Long values, as the chartType check
        // of 4L shows.
        form.setChartType("4");
        form.setBarXGroup1("7");
        // Group 2 is -1 and no count column is set, so barYCountColumn takes group 1, which is 7.
        form.setBarXGroup2("-1");
        form.setBarChartBy("count");
        java.util.HashMap properties = util.getChartProperties(form);
        assertEquals(4L, properties.get("chartType"));
        assertEquals(7L, properties.get("barYCountColumn"), "an unset count column falls back past an unset second group");
        assertEquals("count", properties.get("barChartBy"));
    }

    @Test
    void catalogLabelsAndStringHelpers() throws Exception {
        // Report type 1 maps to tabular_report and 3, given as a string, to matrix_report,
        // covering both overloads.
        assertEquals("tabular_report", util.getReportTypeOnEng(1L));
        assertEquals("matrix_report", util.getReportTypeOnEng("3"));
        // convert formats byte counts: 512 stays in bytes, 2 × 1024 × 1024 = 2,097,152 prints as 2
        // MB, and a negative count prints as 0 b.
        assertEquals("512 b", ReportUtil.convert(512));
        assertEquals("2 MB", ReportUtil.convert(2L * 1024 * 1024));
        assertEquals("0 b", ReportUtil.convert(-3));
        // convertToMS reads hours and minutes: 01:30 is 90 minutes, and 90 × 60,000 = 5,400,000
        // ms.
        assertEquals(Long.valueOf(5400000L), util.convertToMS("01:30"));
        // Blank input trims to empty; $F{, $P{ and $V{ are the JasperReports field, parameter and
        // variable markers and are removed, so $P{$V{name leaves name.
        assertEquals("", util.getSafeFieldName("  "));
        assertFalse(util.getSafeFieldName("$F{x}").contains("$F{"));
        assertEquals("name", util.getSafeColumnAlias("$P{$V{name"));
    }

    @Test
    void theOthersSliceOfAChartExcludesTheShownValues() throws Exception {
        ColumnData column = new ColumnData();
        // Only DATA_TYPE is set on the column, naming String.
        column.DATA_TYPE = String.class.getName();
        MDHThreadLocal.setUserId(100L);
        try {
            // Slicing by "Others" with Open and Closed shown is expected to build a criteria
            // holding a "not in" comparison over those values.
            JSONObject criteria = util.constructChartCriteria(new JSONObject(), column, "Others", "name", List.of("Open", "Closed"));
            assertTrue(criteria.toString().contains("\"not in\""), criteria.toString());
        } finally {
            MDHThreadLocal.setUserId(null);
        }
    }

    @Test
    void readOnlyUserReadsButTheOwnerStays() throws Exception {
        try (Connection c = TestServer.connection()) {
            // The flag is forced to false, and the row inserted if it is missing, so the revoke
            // runs from a known state and must leave it true.
            c.createStatement().execute("UPDATE reportmoduleconfiguration SET paramvalue = 'false' WHERE category = 'ROUser' AND parameter = 'Use_ROUser'");
            if (query("SELECT 1 FROM reportmoduleconfiguration WHERE category = 'ROUser'") == null) {
                c.createStatement().execute("INSERT INTO reportmoduleconfiguration (category, parameter, paramvalue) VALUES ('ROUser', 'Use_ROUser', 'false')");
            }
        }
        try {
            util.revokeTableAccessPermissions();
            assertEquals("true", query("SELECT paramvalue FROM reportmoduleconfiguration WHERE category = 'ROUser'"));
            // The connection runs as the read-only role: it can count sectionconfig rows, but a
            // DELETE on that table throws.
            try (Connection readOnly = util.getReadOnlyUserConnection(); ResultSet rs = readOnly.createStatement().executeQuery("SELECT current_user, count(*) FROM sectionconfig")) {
                rs.next();
                assertEquals("sdpreadonly", rs.getString(1));
                assertThrows(Exception.class, () -> readOnly.createStatement().execute("DELETE FROM sectionconfig"));
            }
            // The postgres role keeps superuser, reported as 't', so the revoke leaves the owner's
            // rights in place.
            assertEquals("t", query("SELECT rolsuper FROM pg_roles WHERE rolname = 'postgres'"));
        } finally {
            try (Connection c = TestServer.connection()) {
                // Resets the flag, then drops the role's objects and the role; in PostgreSQL DROP
                // OWNED must come before DROP ROLE, which fails while the role still owns or holds
                // anything.
                c.createStatement().execute("UPDATE reportmoduleconfiguration SET paramvalue = 'false' WHERE category = 'ROUser'");
                c.createStatement().execute("DROP OWNED BY sdpreadonly; DROP ROLE IF EXISTS sdpreadonly");
            } catch (Exception e) {
                // still granted in another database: left for that one
            }
        }
    }

    @Test
    void numericAdditionalFieldBecomesALongReportColumn() throws Exception {
        try (Connection c = TestServer.connection()) {
            // Module 22710 and its sub-module on Problem_Fields give updateAdditionalFields a
            // table to attach the field to.
            c.createStatement().execute("INSERT INTO report_modules (module_id, module_name, helpdeskid) VALUES (22710, 'Problems', 1)");
            c.createStatement().execute("INSERT INTO reportsubmodules (submodule_id, module_id, table_name, table_alias)"
                    + " VALUES (22710, 22710, 'Problem_Fields', 'probAddFds')");
        }
        // A published, unencrypted Numeric user-defined field UDF_LONG7; the admin label and
        // status id come from the program's own lookups, not fixed values.
        add("ColumnAliases", "TABLENAME", "Problem_Fields", "COLUMNNAME", "UDF_LONG7", "ALIASNAME", "Spare parts",
                "FIELD_TYPE", "Numeric", "ADMINLABEL", CustomFieldType.getFieldType("Numeric").getAdminLabel(),
                "IS_UDF", true, "IS_ENCRYPTED", false, "STATUS", AdditionalFieldUtil.getFieldStatusId("published"), "HELPDESKID", 1L);
        util.updateAdditionalFields();
        // The stored data_type must equal ReportAPI's code for java.lang.Long, compared as strings
        // because query returns text.
        assertEquals(String.valueOf(ReportAPI.getInstance().getDataType("java.lang.Long")),
                query("SELECT data_type FROM reportcolumndetails WHERE submodule_id = 22710 AND column_name = 'UDF_LONG7'"));
    }
}
