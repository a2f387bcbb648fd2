/*
 * Drives the module-relationship add endpoint over HTTP against a running test server and checks
 * how the validator answers. Setup starts the server once and looks up the ids of four modules by
 * API name. It then caps the association limit at one and stores a user-to-account relationship
 * directly in the database. Every test posts through add, which records the HTTP status in a field
 * and returns the first response message. Tests share that database, so rows one test inserts stay
 * visible to the others, and the one test that raises the limit sets it back to one.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.testutil.TestServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Module relationship validation (ModuleRelationshipValidator) on adds of `module_relationship` over HTTP. */
public class ModuleRelationshipValidatorTest {
    /**
     * Sent with every add: the versioned JSON media type and the technician key the server hands
     * out.
     */
    private static Map<String, String> headers;
    /**
     * Module ids resolved once by moduleId from entitydefinition; user and account are the pair
     * that setup already relates.
     */
    private static long user;
    private static long account;
    private static long software;
    private static long visitor;

    /**
     * Status of the latest add. It is an instance field, so under JUnit's default per-method
     * lifecycle each test starts at zero and must call add before reading it.
     */
    private int status;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start(Collections.emptyMap());
        headers = Map.of("Accept", "application/vnd.calvodex.sdp.v3+json", "TECHNICIAN_KEY", TestServer.technicianKey());
        user = moduleId("user");
        account = moduleId("account");
        software = moduleId("software");
        visitor = moduleId("cm_visitor");
        try (Connection connection = TestServer.connection(); Statement st = connection.createStatement()) {
            // With the limit at one, the relationship inserted next already fills the allowance
            // for user and account, which the limit test relies on.
            st.execute("UPDATE globalconfig SET paramvalue = '1' WHERE category = 'ASSOCIATION' AND parameter = 'MAX_ENTITY_ASSOCIATION'");
            // one relationship between user and account already exists
            st.execute("INSERT INTO modulerelationship (entity_id, source_moduleid, destination_moduleid, source_api_name, source_api_plural_name,"
                    + " destination_api_name, destination_api_plural_name) VALUES (20100, " + user + ", " + account + ", 'holder', 'holders', 'holding', 'holdings')");
        }
    }

    private static long moduleId(String name) throws Exception {
        // Looks up by exact api_name, spliced into the SQL, so only fixed module names are passed
        // in. If no row matches, rs.next() returns false and getLong throws an SQLException,
        // failing setup.
        try (Connection connection = TestServer.connection(); Statement st = connection.createStatement();
                ResultSet rs = st.executeQuery("SELECT entity_id FROM entitydefinition WHERE api_name = '" + name + "'")) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /** Adds a relationship; returns the failure message (status_code, field). */
    private JSONObject add(long source, long destination, String sourceName, String sourcePlural, String destinationName, String destinationPlural)
            throws Exception {
        // Wraps the six fields as a module_relationship object, URL-encodes its JSON as the form
        // field input_data and posts it. The status is saved before the body is read. The result
        // is the first entry of response_status.messages when that array is present; otherwise it
        // is response_status itself, which is what a success without messages returns.
        JSONObject relationship = new JSONObject().put("source_module", new JSONObject().put("id", source))
                .put("destination_module", new JSONObject().put("id", destination))
                .put("source_api_name", sourceName).put("source_api_plural_name", sourcePlural)
                .put("destination_api_name", destinationName).put("destination_api_plural_name", destinationPlural);
        String body = "input_data=" + URLEncoder.encode(new JSONObject().put("module_relationship", relationship).toString(), StandardCharsets.UTF_8);
        HttpURLConnection connection = TestServer.request("POST", "/api/v3/module_relationships", headers);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        status = connection.getResponseCode();
        JSONObject response = new JSONObject(TestServer.body(connection)).getJSONObject("response_status");
        return response.has("messages") ? response.getJSONArray("messages").getJSONObject(0) : response;
    }

    /**
     * Both adds use software to visitor, a pair with no stored relationship, so the limit plays no
     * part. A singular equal to its plural is flagged on source_api_plural_name. The name holder,
     * already the source name of the setup row, is flagged on source_api_name. Both failures carry
     * code 4008.
     */
    @Test
    void namesMustBeDistinctAndUnused() throws Exception {
        JSONObject failure = add(software, visitor, "licence", "licence", "installer", "installers");
        assertEquals(400, status);
        assertEquals(4008, failure.getInt("status_code"));
        assertEquals("source_api_plural_name", failure.getString("field"));

        failure = add(software, visitor, "holder", "licences", "installer", "installers");
        assertEquals(4008, failure.getInt("status_code"));
        assertEquals("source_api_name", failure.getString("field"));
    }

    /**
     * With the limit at one and the setup's user-to-account row stored, the test expects account
     * to user to be refused with 4018 as well. The opposite direction counts against the same
     * pair.
     */
    @Test
    void relationshipsBeyondTheMaximumAreRefused() throws Exception {
        JSONObject failure = add(account, user, "keeper", "keepers", "kept", "kepts");
        assertEquals(4018, failure.getInt("status_code"), failure.toString());
        // a second relationship got past the limit (e.g. the limit was lowered): still refused
        try (Connection connection = TestServer.connection(); Statement st = connection.createStatement()) {
            // Row 20101 goes straight into the table without validation, so two relationships now
            // exist against a limit of one.
            st.execute("INSERT INTO modulerelationship (entity_id, source_moduleid, destination_moduleid, source_api_name, source_api_plural_name,"
                    + " destination_api_name, destination_api_plural_name) VALUES (20101, " + account + ", " + user + ", 'payer', 'payers', 'paid', 'paids')");
        }
        failure = add(user, account, "lender", "lenders", "lent", "lents");
        assertEquals(4018, failure.getInt("status_code"), failure.toString());
    }

    /**
     * With user as source, the add is refused on source_module with 400 and 4001. In the second
     * add visitor passes as source, so the failure lands on destination_module, which means
     * software is refused there too.
     */
    @Test
    void onlyModulesThatCanAssociateAreJoined() throws Exception {
        // user is a built-in module (not loaded from the database): it cannot be associated
        JSONObject failure = add(user, software, "seat", "seats", "seated", "seateds");
        assertEquals(400, status);
        assertEquals(4001, failure.getInt("status_code"));
        assertEquals("source_module", failure.getString("field"));
        failure = add(visitor, software, "guest", "guests", "hosted", "hosteds");
        assertEquals("destination_module", failure.getString("field"));
    }
    /** A valid relationship is saved (under a limit that allows it). */
    @Test
    void aValidRelationshipIsSaved() throws Exception {
        // Raising the limit to 50 lets a visitor-to-device relationship through despite the cap
        // set in setup. The finally block restores one, so tests that run later still see the cap.
        long device = moduleId("cm_device");
        try (Connection connection = TestServer.connection(); Statement st = connection.createStatement()) {
            st.execute("UPDATE globalconfig SET paramvalue = '50' WHERE category = 'ASSOCIATION' AND parameter = 'MAX_ENTITY_ASSOCIATION'");
            JSONObject message = add(visitor, device, "visited", "visiteds", "visitor_of", "visitors_of");
            // The response text serves as the assertion message, so a refused add shows its
            // reason. The count query then requires exactly one stored row under the source name
            // visited.
            assertEquals(201, status, message.toString());
            try (ResultSet rs = st.executeQuery("SELECT count(*) FROM modulerelationship WHERE source_api_name = 'visited'")) {
                rs.next();
                assertEquals(1, rs.getInt(1));
            }
        } finally {
            try (Connection connection = TestServer.connection(); Statement st = connection.createStatement()) {
                st.execute("UPDATE globalconfig SET paramvalue = '1' WHERE category = 'ASSOCIATION' AND parameter = 'MAX_ENTITY_ASSOCIATION'");
            }
        }
    }
}
