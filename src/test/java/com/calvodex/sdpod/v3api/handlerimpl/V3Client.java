/*
 * Shared helper for the handler tests. start boots the test server once and fixes the default
 * technician's headers. admin seeds an SDAdmin user with its own key the first time and returns
 * one shared client. sql and count each run on a new JDBC connection, and call sends one v3
 * request and keeps the status, content type and body on its instance. Because call overwrites
 * those fields, asserts must read them before the same client makes its next call.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.servicedesk.testutil.TestServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/** The handler tests' client: v3 calls over HTTP with the technician's key, and plain SQL on the test database. */
class V3Client {
    /**
     * Default request headers; while null the server has not been started, so the field also
     * serves as the started flag.
     */
    private static Map<String, String> headers;

    /**
     * The one administrator client, created by the first admin() call and reused after that.
     */
    private static V3Client admin;
    /**
     * Headers of this client's own key; null for default clients, which then send the shared
     * headers.
     */
    private Map<String, String> own;

    int status;
    String contentType;
    String text;

    /**
     * Synchronized so that classes starting at the same time boot the server only once.
     */
    static synchronized void start() throws Exception {
        if (headers == null) {
            TestServer.start(Collections.emptyMap());
            headers = Map.of("Accept", "application/vnd.calvodex.sdp.v3+json", "TECHNICIAN_KEY", TestServer.technicianKey());
        }
    }

    /** A client of an administrator (user 20100, role SDAdmin) with its own key, added once. */
    static synchronized V3Client admin() throws Exception {
        if (admin == null) {
            String key = "admin-key-20100";
            // The key is stored as the lowercase hex of its SHA-256 digest, two digits per byte,
            // which is what the server compares against.
            StringBuilder hash = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8))) {
                hash.append(String.format("%02x", b));
            }
            // All nine inserts go in one string separated by semicolons and run in a single
            // execute call, all sharing id 20100.
            sql("INSERT INTO aaauser (user_id, first_name) VALUES (20100, 'Admin');"
                    + "INSERT INTO sduser (userid, status, typeid) VALUES (20100, 'ACTIVE', 2);"
                    + "INSERT INTO aaalogin (login_id, name, domainname, user_id) VALUES (20100, 'admin20100', '-', 20100);"
                    + "INSERT INTO aaaaccount (account_id, login_id) VALUES (20100, 20100);"
                    + "INSERT INTO aaarole (role_id, name) VALUES (20100, 'SDAdmin');"
                    + "INSERT INTO aaaauthorizedrole (account_id, role_id) VALUES (20100, 20100);"
                    + "INSERT INTO techniciankeydefinition (techniciankey, login_id) VALUES ('" + hash + "', 20100);"
                    + "INSERT INTO portalusers (id, userid, helpdeskid, status) VALUES (20100, 20100, 1, 'ACTIVE');"
                    + "INSERT INTO portaltechnicians (id, userid, helpdeskid) VALUES (20100, 20100, 1)");
            admin = new V3Client();
            admin.own = Map.of("Accept", "application/vnd.calvodex.sdp.v3+json", "TECHNICIAN_KEY", key);
        }
        return admin;
    }

    static void sql(String statement) throws Exception {
        try (Connection connection = TestServer.connection();
                Statement st = connection.createStatement()) {
            st.execute(statement);
        }
    }

    static long count(String query) throws Exception {
        try (Connection connection = TestServer.connection();
                Statement st = connection.createStatement(); java.sql.ResultSet rs = st.executeQuery(query)) {
            // Only the first column of the first row is read, so the same method serves counts and
            // single-id lookups.
            rs.next();
            return rs.getLong(1);
        }
    }

    JSONObject call(String method, String path, String inputData) throws Exception {
        // A null inputData sends no input_data at all; otherwise the JSON is URL-encoded as the
        // one parameter.
        String query = inputData == null ? "" : "input_data=" + URLEncoder.encode(inputData, StandardCharsets.UTF_8);
        // Every method other than GET and DELETE sends input_data as a form body.
        boolean inBody = !method.equals("GET") && !method.equals("DELETE");
        // The query string is added only for GET or DELETE with input, so a GET with null input
        // requests just "/api/v3" + path.
        HttpURLConnection connection = TestServer.request(method, "/api/v3" + path + (inBody || query.isEmpty() ? "" : "?" + query), own != null ? own : headers);
        if (inBody) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(query.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request, so the body has to be written before this line.
        status = connection.getResponseCode();
        contentType = connection.getContentType();
        text = TestServer.body(connection);
        // A body that does not start with "{" gives null, and tests that chain a getter on the
        // result then fail with a NullPointerException.
        return text.startsWith("{") ? new JSONObject(text) : null;
    }

    /** The status_code of the first message of a failed response. */
    static String failure(JSONObject json) {
        // get(...).toString() gives "4002" whether status_code comes as a number or as a string.
        return json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).get("status_code").toString();
    }
}
