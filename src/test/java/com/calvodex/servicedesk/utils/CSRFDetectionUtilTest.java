/*
 * Checks how CSRFDetectionUtil responds to database writes made while an HTTP request is served,
 * and how it loads its exclusion list, table list and properties from the conf folder. One
 * WritingServlet is mounted once for the class and updates whichever probe-row column the query
 * string names. Each test rewrites conf files, reloads the util with initialise or loadTables,
 * sends GET or POST through write, and reads the stored column back over JDBC with probeValue. The
 * tests share the probe row and the conf files, so restore puts the installed files back, reloads
 * both lists and turns detection off after every test.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.testutil.TestServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * CSRFDetectionUtil on the writes the persistence layer shows it while a request is served (over HTTP), and
 * its configuration files in the conf folder.
 */
public class CSRFDetectionUtilTest {

    /**
     * Built once in start and sent with every probe request; it carries the test server's
     * technician key.
     */
    private static Map<String, String> headers;

    /** A handler that writes while serving the request: sets a column of the GlobalConfig row GET_WRITE_PROBE. */
    static class WritingServlet extends HttpServlet {
        /**
         * Finds the probe row by its PARAMETER value, sets the column and value taken from the
         * query string, and saves it through DataAccess, so the write happens inside request
         * handling where the util sees it. A DataAccessException becomes status 500 with the
         * message as body, which is how the tests read a refusal; String.valueOf writes "null"
         * rather than failing when the message is null.
         */
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                DataObject dataObject = DataAccess.get("GlobalConfig",
                        new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "GET_WRITE_PROBE", QueryConstants.EQUAL));
                // The probe row is inserted in start, and this lookup relies on it being there.
                Row row = dataObject.getFirstRow("GlobalConfig");
                // The column name comes from the request, so each test picks which column the
                // write touches.
                row.set(req.getParameter("column"), req.getParameter("value"));
                dataObject.updateRow(row);
                // Persisting is the write the util inspects; when it refuses, the catch below
                // answers 500 and the stored row keeps its old value, as the tests check.
                DataAccess.update(dataObject);
                resp.getWriter().write("written");
            } catch (DataAccessException e) {
                resp.setStatus(500);
                resp.getWriter().write(String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * Starts the shared server with the probe servlet on one path and inserts probe row 23001
     * directly over JDBC; ON CONFLICT DO NOTHING lets a rerun on the same database keep the
     * existing row instead of failing on the duplicate.
     */
    @BeforeAll
    static void start() throws Exception {
        TestServer.start(Map.of("/api/v3/csrf_probe", new WritingServlet()));
        headers = Map.of("TECHNICIAN_KEY", TestServer.technicianKey());
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement()) {
            statement.execute("INSERT INTO globalconfig (globalconfigid, category, parameter, paramvalue, description)"
                    + " VALUES (23001, 'GET_WRITE_TEST', 'GET_WRITE_PROBE', 'v0', 'd0') ON CONFLICT DO NOTHING");
        }
    }

    /** Back to the files the install has and detection off. */
    @AfterEach
    void restore() throws Exception {
        // The copy under BASEDIR counts as the installed file: it overwrites the test layout's
        // copy, and where none is installed the test's file is deleted, so a file a test created
        // does not reach the next test.
        for (String name : new String[]{"CSRFColumns.txt", "CSRFTables.txt", "csrfdetection-conf.properties"}) {
            File installed = new File(TestServer.BASEDIR, "conf/" + name);
            if (installed.exists()) {
                Files.copy(installed.toPath(), conf(name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.deleteIfExists(conf(name).toPath());
            }
        }
        // Reloading both lists after the files are back makes the in-memory state match them;
        // detection is switched off last because a test may have turned it on through
        // GlobalConfig.
        CSRFDetectionUtil.getInstance().initialise();
        CSRFDetectionUtil.loadTables();
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("EnableCSRFDetection", "isEnabled", "false");
    }

    /**
     * Tests write into the test install layout, not into BASEDIR, which restore treats as the
     * source of installed files.
     */
    private static File conf(String name) throws IOException {
        return new File(TestServer.installLayout(), "conf/" + name);
    }

    private static void writeConf(String name, String text) throws IOException {
        Files.write(conf(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Column and value go into the query string unencoded, so callers pass only plain names and
     * values.
     */
    private static HttpURLConnection write(String method, String column, String value) throws IOException {
        return TestServer.request(method, "/api/v3/csrf_probe?column=" + column + "&value=" + value, headers);
    }

    /**
     * Reads the column with plain SQL, outside the persistence layer, so the check sees what
     * actually reached the database; the column name is pasted into the query and rs.next is not
     * checked, since the row from start is assumed present.
     */
    private static String probeValue(String column) throws Exception {
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery("SELECT " + column + " FROM globalconfig WHERE globalconfigid = 23001")) {
            rs.next();
            return rs.getString(1);
        }
    }

    /**
     * A Table.COLUMN exclusion line lets a GET write just that column: GET on PARAMVALUE stores
     * v1, GET on DESCRIPTION gets 500 and leaves d0, and POST writes DESCRIPTION freely. These
     * refusals happen with isEnabled still false, as restore left it.
     */
    @Test
    void getWritesOutsideTheExclusionListAreRefused() throws Exception {
        // The loader must skip the # line, since a line without a usable Table.COLUMN split makes
        // initialise throw (see the third test).
        writeConf("CSRFColumns.txt", "# columns a GET may write\nGlobalConfig.PARAMVALUE\n");
        CSRFDetectionUtil.getInstance().initialise();
        HttpURLConnection excluded = write("GET", "PARAMVALUE", "v1");
        assertEquals(200, excluded.getResponseCode(), TestServer.body(excluded));
        assertEquals("v1", probeValue("paramvalue"));

        HttpURLConnection otherColumn = write("GET", "DESCRIPTION", "d1");
        assertEquals(500, otherColumn.getResponseCode());
        assertTrue(TestServer.body(otherColumn).startsWith("Not all ColumnIndices"));
        assertEquals("d0", probeValue("description"));

        HttpURLConnection post = write("POST", "DESCRIPTION", "d2");
        assertEquals(200, post.getResponseCode(), TestServer.body(post));
        assertEquals("d2", probeValue("description"));

        // With only an SDUser column listed, a GET to GlobalConfig fails on the table check
        // instead, and paramvalue keeps the v1 written above.
        writeConf("CSRFColumns.txt", "SDUser.STATUS\n");
        CSRFDetectionUtil.getInstance().initialise();
        HttpURLConnection otherTable = write("GET", "PARAMVALUE", "v2");
        assertEquals(500, otherTable.getResponseCode());
        assertEquals("There exists tables which are not configured in exclusion list", TestServer.body(otherTable));
        assertEquals("v1", probeValue("paramvalue"));
    }

    /**
     * GlobalConfig.* covers every column, yet with prePersistence on and detection enabled a GET
     * write is still stopped unless CSRFTables.txt names the table. Trace: v3 passes while
     * disabled, v4 is refused once enabled, v5 passes after the table is listed, and v6 is refused
     * again once enable_whitelisting is set.
     */
    @Test
    void getWritesToChosenTablesAreRecordedAndStoppedBeforePersistence() throws Exception {
        writeConf("CSRFColumns.txt", "GlobalConfig.*\n");
        writeConf("csrfdetection-conf.properties", "prePersistence=true\nprintRequestParams=true\n");
        CSRFDetectionUtil.getInstance().initialise();
        // Before isEnabled is switched on the write goes through, setting v3 as the value the next
        // refusal is checked against.
        HttpURLConnection disabled = write("GET", "PARAMVALUE", "v3");
        assertEquals(200, disabled.getResponseCode(), TestServer.body(disabled));

        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("EnableCSRFDetection", "isEnabled", "true");
        HttpURLConnection unlisted = write("GET", "PARAMVALUE", "v4");
        assertEquals(500, unlisted.getResponseCode());
        assertEquals("CSRF Vulnerability found. Restricting DB Modification", TestServer.body(unlisted));
        assertEquals("v3", probeValue("paramvalue"));

        // The table is listed in lower case, and reloading with loadTables alone is enough for the
        // next write to pass.
        writeConf("CSRFTables.txt", "globalconfig\n");
        CSRFDetectionUtil.loadTables();
        HttpURLConnection listed = write("GET", "PARAMVALUE", "v5");
        assertEquals(200, listed.getResponseCode(), TestServer.body(listed));
        assertEquals("v5", probeValue("paramvalue"));

        // The properties are rewritten without printRequestParams and with enable_whitelisting,
        // then reloaded by initialise; the same listed-table GET now gets 500 and v5 stays stored.
        writeConf("csrfdetection-conf.properties", "prePersistence=true\nenable_whitelisting=true\n");
        CSRFDetectionUtil.getInstance().initialise();
        HttpURLConnection whitelisted = write("GET", "PARAMVALUE", "v6");
        assertEquals(500, whitelisted.getResponseCode());
        assertEquals("v5", probeValue("paramvalue"));
    }

    /**
     * Each bad exclusion line makes initialise throw with a message naming the problem: nothing
     * after the dot, an unknown table, or an unknown column of a known table. With the properties
     * file deleted, readConfProps still returns all three keys, each "false".
     */
    @Test
    void badExclusionLinesAbortTheLoadAndMissingSettingsAreFalse() throws Exception {
        writeConf("CSRFColumns.txt", "GlobalConfig.\n");
        Exception noColumn = assertThrows(Exception.class, () -> CSRFDetectionUtil.getInstance().initialise());
        assertEquals("Problem while splitting the linedata:GlobalConfig.", noColumn.getMessage());
        writeConf("CSRFColumns.txt", "NoSuchTable.NAME\n");
        Exception noTable = assertThrows(Exception.class, () -> CSRFDetectionUtil.getInstance().initialise());
        assertEquals("Table with name 'NoSuchTable' does not exist", noTable.getMessage());
        writeConf("CSRFColumns.txt", "GlobalConfig.NO_SUCH_COLUMN\n");
        Exception noColumnName = assertThrows(Exception.class, () -> CSRFDetectionUtil.getInstance().initialise());
        assertEquals("Column with name 'NO_SUCH_COLUMN' in table 'GlobalConfig' does not exist", noColumnName.getMessage());

        // After the test, restore copies the installed properties back, or leaves the file absent
        // if none is installed.
        Files.delete(conf("csrfdetection-conf.properties").toPath());

        assertEquals(Map.of("prePersistence", "false", "printRequestParams", "false", "enable_whitelisting", "false"),
                CSRFDetectionUtil.readConfProps());
    }
}
