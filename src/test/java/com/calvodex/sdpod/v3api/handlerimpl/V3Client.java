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
    private static Map<String, String> headers;

    int status;
    String contentType;
    String text;

    static synchronized void start() throws Exception {
        if (headers == null) {
            TestServer.start(Collections.emptyMap());
            headers = Map.of("Accept", "application/vnd.calvodex.sdp.v3+json", "TECHNICIAN_KEY", TestServer.technicianKey());
        }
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
            rs.next();
            return rs.getLong(1);
        }
    }

    JSONObject call(String method, String path, String inputData) throws Exception {
        String query = inputData == null ? "" : "input_data=" + URLEncoder.encode(inputData, StandardCharsets.UTF_8);
        boolean inBody = !method.equals("GET") && !method.equals("DELETE");
        HttpURLConnection connection = TestServer.request(method, "/api/v3" + path + (inBody || query.isEmpty() ? "" : "?" + query), headers);
        if (inBody) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(query.getBytes(StandardCharsets.UTF_8));
            }
        }
        status = connection.getResponseCode();
        contentType = connection.getContentType();
        text = TestServer.body(connection);
        return text.startsWith("{") ? new JSONObject(text) : null;
    }

    /** The status_code of the first message of a failed response. */
    static String failure(JSONObject json) {
        return json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).get("status_code").toString();
    }
}
