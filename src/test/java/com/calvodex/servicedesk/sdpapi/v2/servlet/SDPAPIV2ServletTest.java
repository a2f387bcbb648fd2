/*
 * Exercises the v3 entity API over real HTTP on the section entity. It also covers an older Accept
 * header path, the activities list, the unsecure-API gate, a URL for every entity in the registry,
 * and a backward-compatibility hook observed through logging. call and callWithOldAcceptHeader
 * both store the last status and parsed body in the status and json fields, which the asserts and
 * failureCode read afterwards. So each check must follow the call whose result it inspects. JUnit
 * makes a new instance for each test method, so these fields don't carry over between tests.
 */
package com.calvodex.servicedesk.sdpapi.v2.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.TestServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The v3 entity API over HTTP, through the program's filters and SDPAPIV2Servlet, on the `section` entity. */
public class SDPAPIV2ServletTest {
    private static Map<String, String> headers;

    /**
     * Overwritten by every call, so they always describe the most recent response.
     */
    private int status;
    private JSONObject json;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start(Collections.emptyMap());
        headers = Map.of("Accept", "application/vnd.calvodex.sdp.v3+json", "TECHNICIAN_KEY", TestServer.technicianKey());
    }

    private JSONObject call(String method, String path, String inputData) throws IOException {
        String query = inputData == null ? "" : "input_data=" + URLEncoder.encode(inputData, StandardCharsets.UTF_8);
        // GET and DELETE carry input_data in the query string; other methods send it as a form
        // body.
        boolean inBody = !method.equals("GET") && !method.equals("DELETE");
        // A "?" is added only when the data goes in the URL and is non-empty. A GET with null
        // input keeps the path as given.
        HttpURLConnection connection = TestServer.request(method, "/api/v3" + path + (inBody || query.isEmpty() ? "" : "?" + query), headers);
        if (inBody) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(query.getBytes(StandardCharsets.UTF_8));
            }
        }
        status = connection.getResponseCode();
        // new JSONObject throws if the body is not a JSON object, whatever the status.
        json = new JSONObject(TestServer.body(connection));
        return json;
    }

    private String failureCode() {
        // Reads the first message's status_code as a string, whether the JSON holds it as a number
        // or as text.
        return json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).get("status_code").toString();
    }

    @Test
    void addListGetUpdateAndDeleteARecord() throws IOException {
        long first = call("POST", "/sections", "{\"section\":{\"name\":\"Hardware details\",\"description\":\"Disks\"}}")
                .getJSONObject("section").getLong("id");
        assertEquals(201, status);
        long second = call("POST", "/sections", "{\"section\":{\"name\":\"Billing\",\"description\":\"Costs\"}}")
                .getJSONObject("section").getLong("id");

        // Both seeded names contain "i". Sorted ascending, "Billing" precedes "Hardware details",
        // so row_count 1 returns only Billing, with total_count 2 and has_more_rows true.
        call("GET", "/sections", "{\"list_info\":{\"sort_field\":\"name\",\"sort_order\":\"asc\",\"row_count\":1,"
                + "\"get_total_count\":true,\"search_criteria\":{\"field\":\"name\",\"condition\":\"contains\",\"value\":\"i\"}}}");
        assertEquals(200, status);
        JSONArray sections = json.getJSONArray("sections");
        assertEquals(1, sections.length());
        assertEquals("Billing", sections.getJSONObject(0).getString("name"));
        assertEquals(2, json.getJSONObject("list_info").getInt("total_count"));
        assertTrue(json.getJSONObject("list_info").getBoolean("has_more_rows"));

        assertEquals("Hardware details", call("GET", "/sections/" + first, null).getJSONObject("section").getString("name"));
        call("PUT", "/sections/" + second, "{\"section\":{\"name\":\"Billing and costs\"}}");
        assertEquals(200, status);
        assertEquals("Billing and costs", call("GET", "/sections/" + second, null).getJSONObject("section").getString("name"));

        call("DELETE", "/sections/" + first, null);
        assertEquals(200, status);
        // After the delete, the same id must be answered as not found, with the same status code
        // the unknown-URL cases use.
        call("GET", "/sections/" + first, null);
        assertEquals(404, status);
        assertEquals("4007", failureCode());
    }

    @Test
    void missingMandatoryFieldIsRefused() throws IOException {
        call("POST", "/sections", "{\"section\":{\"description\":\"No name\"}}");
        assertEquals(400, status);
        assertEquals("4012", failureCode());
        assertEquals("name", json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
    }

    @Test
    void unknownEntityAndOperationAreInvalidUrls() throws IOException {
        call("GET", "/no_such_entity", null);
        assertEquals(404, status);
        assertEquals("4007", failureCode());
        call("GET", "/sections/_no_such_op", null);
        assertEquals(404, status);
        assertEquals("4007", failureCode());
    }

    private JSONObject callWithOldAcceptHeader(String path) throws IOException {
        return callWithOldAcceptHeader("GET", path, null);
    }

    private JSONObject callWithOldAcceptHeader(String method, String path, String inputData) throws IOException {
        // A plain application/json Accept header selects the older path. No Content-Type is set,
        // unlike call.
        HttpURLConnection connection = TestServer.request(method, "/api/v3" + path,
                Map.of("Accept", "application/json", "TECHNICIAN_KEY", headers.get("TECHNICIAN_KEY")));
        if (inputData != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("input_data=" + URLEncoder.encode(inputData, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            }
        }
        status = connection.getResponseCode();
        json = new JSONObject(TestServer.body(connection));
        return json;
    }

    @Test
    void olderAcceptHeaderAddsAndListsThroughTheModuleExecutor() throws IOException {
        // The record is wrapped under the plural "sections" key, unlike the singular wrapper call
        // sends.
        JSONObject added = callWithOldAcceptHeader("POST", "/sections", "{\"sections\":{\"name\":\"Older clients\"}}");
        assertEquals("success", added.getJSONObject("response_status").getString("status"));
        long id = added.getJSONObject("section").getLong("id");
        assertEquals("Older clients", call("GET", "/sections/" + id, null).getJSONObject("section").getString("name"));
        JSONArray sections = callWithOldAcceptHeader("/sections").getJSONArray("sections");
        assertEquals(200, status);
        assertTrue(sections.toString().contains("Older clients"));
    }

    @Test
    void olderAcceptHeaderDeletesTheGivenIds() throws IOException {
        long a = call("POST", "/sections", "{\"section\":{\"name\":\"Bulk A\"}}").getJSONObject("section").getLong("id");
        long b = call("POST", "/sections", "{\"section\":{\"name\":\"Bulk B\"}}").getJSONObject("section").getLong("id");
        // The ids go comma-separated in the query, with no input_data.
        JSONObject deleted = callWithOldAcceptHeader("DELETE", "/sections/_delete?ids=" + a + "," + b, null);
        assertEquals("success", deleted.getJSONObject("response_status").getString("status"), deleted.toString());
        call("GET", "/sections/" + a, null);
        assertEquals(404, status);
    }

    @Test
    void activitiesListTheCallersOperationsLatestFirst() throws IOException {
        long id = call("POST", "/sections", "{\"section\":{\"name\":\"Activity\"}}").getJSONObject("section").getLong("id");
        call("PUT", "/sections/" + id, "{\"section\":{\"name\":\"Activity two\"}}");
        // Entry 0 is expected to be the edit from the PUT just made, since the list is newest
        // first.
        JSONArray activities = callWithOldAcceptHeader("/activities").getJSONArray("activities");
        assertEquals(200, status);
        assertEquals("edit", activities.getJSONObject(0).getString("operation"));
        assertEquals(id, activities.getJSONObject(0).getLong("entity_id"));
        // The caller behind the shared technician key is expected to be user 100.
        assertEquals(100, activities.getJSONObject(0).getJSONObject("performed_by").getLong("id"));
    }

    @Test
    void unsecureApiRestrictionAppliesOnlyToMspOrScpEditions() throws Exception {
        // the restriction is on, but the licence grants no MSP/SCP edition: the gate lets the call through
        try (java.sql.Connection connection = TestServer.connection(); java.sql.Statement st = connection.createStatement()) {
            // ON CONFLICT DO NOTHING inserts the flag only when the parameter is absent.
            st.execute("INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('APIV3', 'RestrictUnsecureAPI', 'true') ON CONFLICT DO NOTHING");
        }
        assertEquals(false, com.adventnet.servicedesk.utils.ServiceDeskUtil.isMSPOrSCP());
        call("GET", "/sections", null);
        assertEquals(200, status);
    }

    @Test
    void everyEntityOfTheRegistryHasAUrl() throws IOException {
        // Loads the entity registry from the classpath; each plural_name becomes a URL under
        // /api/v3.
        JSONArray entities = new JSONObject(new String(SDPAPIV2ServletTest.class.getResourceAsStream("/v3api/entity_metadata.json").readAllBytes(),
                StandardCharsets.UTF_8)).getJSONArray("entities");
        for (int i = 0; i < entities.length(); i++) {
            String path = "/" + entities.getJSONObject(i).getString("plural_name");
            call("GET", path, null);
            // Any status except 404 passes, so an error such as 400 still counts as a known URL.
            assertTrue(status != 404, path + " " + json);
        }
    }

    @Test
    void customModuleListReachesTheBackwardCompatibilityHook() throws Exception {
        // CopyOnWriteArrayList, because the handler can be called from the server's request
        // threads while the test thread reads the list.
        java.util.List<Object[]> enabled = new java.util.concurrent.CopyOnWriteArrayList<>();
        java.util.logging.Handler handler = new java.util.logging.Handler() {
            public void publish(java.util.logging.LogRecord record) {
                // getMessage gives the unformatted pattern with {0}, so the prefix is matched on
                // it, and parameter 0 carries the flag.
                if (record.getMessage().startsWith("Backward compatibility enabled {0} for entity get")) {
                    enabled.add(record.getParameters());
                }
            }
            public void flush() { }
            public void close() { }
        };
        java.util.logging.Logger logger = java.util.logging.Logger.getLogger(SDPAPIV2Servlet.class.getName());
        logger.addHandler(handler);
        try (java.sql.Connection connection = TestServer.connection(); java.sql.Statement st = connection.createStatement()) {
            // Clearing the category first makes the first call run without the module listed.
            st.execute("DELETE FROM globalconfig WHERE category = 'CM_BACKWARD_COMPATIBILITY'");
            call("GET", "/cm_devices", null);
            st.execute("INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('CM_BACKWARD_COMPATIBILITY', 'CM_MODULES_LIST', 'cm_device')");
            call("GET", "/cm_devices", null);
            assertEquals(200, status);
            st.execute("DELETE FROM globalconfig WHERE category = 'CM_BACKWARD_COMPATIBILITY'");
        } finally {
            logger.removeHandler(handler);
        }
        // Records arrive in call order: disabled before cm_device is listed, enabled after.
        assertEquals(false, enabled.get(0)[0]);
        assertEquals(true, enabled.get(1)[0]);
    }
}
