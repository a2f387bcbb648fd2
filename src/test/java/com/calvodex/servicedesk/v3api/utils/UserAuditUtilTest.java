/*
 * Tests UserAuditUtil through two audit probes mounted under /api/v3 and one plain v3 API read.
 * Every request carries the v3 Accept type, the technician key and an X-Forwarded-For chain set in
 * setUp; POSTs send a form field data that the probe turns into an audit entry, and GETs send
 * input_data for the list. The probe on the second path reports a fixed remote address, so the
 * tests can compare how the recorded address is chosen for a local and a non-local caller. Entries
 * land in a table whose name the util derives and the tests query by SQL.
 */
package com.calvodex.servicedesk.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.testutil.TestServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The user access audit. Reads are audited by the v3 API itself; the audit list and direct entries are
 * served by a probe behind the program's filters, standing in for the missing audit endpoint.
 */
public class UserAuditUtilTest {

    /**
     * A mutable copy of the headers; the first X-Forwarded-For entry is the address a loopback
     * caller is recorded with.
     */
    private static Map<String, String> headers;

    /** The missing audit endpoint: GET lists the audit log, POST records the entry given in "data". */
    static class AuditProbe extends HttpServlet {
        /** The caller's own address as the connection gives it; null: the test's loopback address. */
        private final String peer;

        AuditProbe(String peer) {
            this.peer = peer;
        }

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                resp.getWriter().write(UserAuditUtil.getInstance().getUserAuditLogData(req).toString());
            } catch (Exception e) {
                resp.setStatus(400);
                resp.getWriter().write(e instanceof SDPAPIException ? "code " + ((SDPAPIException) e).getErrorCode() : String.valueOf(e));
            }
        }

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                // Only getRemoteAddr is replaced; the data parameter is still read from the
                // original request.
                HttpServletRequest request = peer == null ? req : new HttpServletRequestWrapper(req) {
                    @Override
                    public String getRemoteAddr() {
                        return peer;
                    }
                };
                UserAuditUtil.getInstance().addUserAuditLogs(new JSONObject(req.getParameter("data")), request);
            } catch (Exception e) {
                // A failure yields 500, which the tests assert against.
                resp.setStatus(500);
            }
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // The same class on two paths: null keeps the connection's own loopback address, while the
        // other instance reports a fixed non-local address.
        TestServer.start(Map.of("/api/v3/user_audit_probe", new AuditProbe(null), "/api/v3/user_audit_probe_remote", new AuditProbe("192.0.2.5")));
        headers = new HashMap<>(Map.of("Accept", "application/vnd.calvodex.sdp.v3+json", "TECHNICIAN_KEY", TestServer.technicianKey(),
                "X-Forwarded-For", "10.9.8.7, 10.0.0.1", "User-Agent", "JUnit"));
    }

    /**
     * Builds name=URL-encoded value, or an empty string when name is null. GET puts it in the URL
     * only when a name is given; every other method sends it as a form body, even when empty.
     */
    private static HttpURLConnection call(String method, String path, String name, String value) throws IOException {
        String query = name == null ? "" : name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
        HttpURLConnection connection = TestServer.request(method, path + (method.equals("GET") && name != null ? "?" + query : ""), headers);
        if (!method.equals("GET")) {
            // HttpURLConnection refuses getOutputStream unless output is enabled first, and the
            // form content type lets the servlet read data as a request parameter.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(query.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    @Test
    void recordsAnEntryInTheMonthsTable() throws Exception {
        // A 600-character name is stored cut to 498 characters, as asserted below.
        String longName = "n".repeat(600);
        JSONObject data = new JSONObject().put("module", "solution").put("action", "add").put("module_id", 7).put("name", longName);
        assertEquals(200, call("POST", "/api/v3/user_audit_probe", "data", data.toString()).getResponseCode());
        String table = UserAuditUtil.getInstance().getUserAuditTableName();
        // The name must be USERAUDITLOG_ plus three capital letters and four digits, and that
        // table must exist once the entry is written; the query then reads it by its lower-case
        // name.
        assertTrue(table.matches("USERAUDITLOG_[A-Z]{3}_[0-9]{4}"), table);
        assertTrue(UserAuditUtil.getInstance().isTableExists(table));
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement();
                ResultSet rows = statement.executeQuery("SELECT ip_address, userid, name, client_type, helpdeskid FROM " + table.toLowerCase()
                        + " WHERE module = 'solution' AND action = 'add'")) {
            assertTrue(rows.next());
            // The caller is on loopback, so the first forwarded address is recorded; the recorded
            // user is 100 and the help desk 1.
            assertEquals("10.9.8.7", rows.getString(1));
            assertEquals(100L, rows.getLong(2));
            assertEquals(498, rows.getString(3).length());
            assertEquals(1L, rows.getLong(5));
        }
        // a caller that is not a proxy on this machine is recorded by its own address, whatever it forwards
        JSONObject direct = new JSONObject().put("module", "solution").put("action", "update").put("module_id", 7).put("name", "direct");
        // Same headers, but this probe reports its fixed address, and that address is recorded
        // instead of the forwarded one.
        assertEquals(200, call("POST", "/api/v3/user_audit_probe_remote", "data", direct.toString()).getResponseCode());
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement();
                ResultSet rows = statement.executeQuery("SELECT ip_address FROM " + table.toLowerCase() + " WHERE module = 'solution' AND action = 'update'")) {
            assertTrue(rows.next());
            assertEquals("192.0.2.5", rows.getString(1));
        }
    }

    @Test
    void auditsApiReadsAndListsTheLog() throws Exception {
        // Reading sections through the v3 API records a list entry for module section by itself,
        // with no probe call.
        HttpURLConnection read = call("GET", "/api/v3/sections", null, null);
        assertEquals(200, read.getResponseCode(), TestServer.body(read));
        // Asks for up to 50 rows, three fields and only entries whose module equals section;
        // status_code 2000 marks success.
        HttpURLConnection list = call("GET", "/api/v3/user_audit_probe", "input_data",
                "{\"list_info\":{\"row_count\":50,\"fields_required\":[\"action\",\"ip_address\",\"module\"],\"search_criteria\":{\"field\":\"module\",\"condition\":\"equal\",\"value\":\"section\"}}}");
        String body = TestServer.body(list);
        assertEquals(200, list.getResponseCode(), body);
        JSONObject answer = new JSONObject(body);
        assertEquals(2000, answer.getJSONObject("response_status").getInt("status_code"));
        JSONArray logs = answer.getJSONArray("user_audit_logs");
        assertTrue(logs.length() >= 1, answer.toString());
        // The first row is expected to be the list entry just recorded, with module given as an
        // object holding entity_name.
        JSONObject log = logs.getJSONObject(0);
        assertEquals("list", log.optString("action"), log.toString());
        assertEquals("section", log.getJSONObject("module").getString("entity_name"));
        assertEquals("10.9.8.7", log.getString("ip_address"));
        // more than 100 rows a page is refused
        HttpURLConnection tooMany = call("GET", "/api/v3/user_audit_probe", "input_data", "{\"list_info\":{\"row_count\":101}}");
        assertEquals(400, tooMany.getResponseCode());
        assertEquals("code 4001", TestServer.body(tooMany));
    }

    @Test
    void listsTheLogWithoutInputData() throws Exception {
        JSONObject data = new JSONObject().put("module", "problem").put("action", "view").put("module_id", 8);
        // An entry is added first so the default page cannot be empty.
        assertEquals(200, call("POST", "/api/v3/user_audit_probe", "data", data.toString()).getResponseCode());
        // no input_data at all: the default page is listed, with has_more_rows in list_info
        HttpURLConnection list = call("GET", "/api/v3/user_audit_probe", null, null);
        String body = TestServer.body(list);
        assertEquals(200, list.getResponseCode(), body);
        JSONObject answer = new JSONObject(body);
        assertTrue(answer.getJSONArray("user_audit_logs").length() >= 1, body);
        assertTrue(answer.getJSONObject("list_info").has("has_more_rows"), body);
    }
}
