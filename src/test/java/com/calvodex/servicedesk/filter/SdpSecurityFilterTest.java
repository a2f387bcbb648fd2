/*
 * Tests the security gate over real HTTP with no servlets of its own, so every answer comes from
 * the filter chain or the rules it loaded at start. The helpers read responses without following
 * redirects and take the first status code and message from the JSON error body. The tests share
 * database state. One inserts a requester holding an API key, one reads rate-limit history rows,
 * and the portal-alias test writes an alias and restores it in finally so other tests see the row
 * unchanged.
 */
package com.calvodex.servicedesk.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.TestServer;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The security gate (SdpSecurityFilter over the security framework's filter), as web.xml joins it. */
public class SdpSecurityFilterTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start(Collections.emptyMap());
        // Sets up the technician key that the first API request sends in its TECHNICIAN_KEY
        // header.
        TestServer.technicianKey();
    }

    /**
     * Redirects are not followed, so the gate's own 302 and Location can be checked.
     */
    private static HttpURLConnection get(String method, String path, Map<String, String> headers) throws Exception {
        HttpURLConnection connection = TestServer.request(method, path, headers);
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    /**
     * Joins the code and text of response_status.messages[0], for example "4007 …", so tests can
     * match on the code prefix; a body of another shape makes the JSON calls throw.
     */
    private static String failure(HttpURLConnection connection) throws Exception {
        JSONObject message = new JSONObject(TestServer.body(connection)).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
        return message.get("status_code") + " " + message.getString("message");
    }

    @Test
    void doubleSlashesAndRequesterOnTechnicianApiAreRefused() throws Exception {
        HttpURLConnection api = get("GET", "/api/v3//sections", Map.of("TECHNICIAN_KEY", "test-technician-key"));
        // A double slash in an API URL is refused with JSON code 4007, even with a valid
        // technician key.
        assertTrue(failure(api).startsWith("4007 "), "API URL with // answers 4007");

        // On a page URL the same double slash gets a redirect to the error page carrying the
        // invalid-URL message, not a JSON error.
        HttpURLConnection page = get("GET", "/STATE_ID//7/HolidayListView.cc", Collections.emptyMap());
        assertEquals(302, page.getResponseCode());
        assertTrue(page.getHeaderField("Location").endsWith("/jsp/AuthError.jsp?ErrorMsg=sdp.api.validation.url.invalid"));

        // a requester (no PortalTechnicians row) with an API key, on a rule without user_type=all
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement()) {
            // ON CONFLICT DO NOTHING keeps these inserts harmless when the database already holds
            // the rows. The key is stored as the hex SHA-256 of the raw key, so the raw header
            // value sent below matches it.
            statement.execute("INSERT INTO aaauser (user_id, first_name) VALUES (201, 'Requester One') ON CONFLICT DO NOTHING");
            statement.execute("INSERT INTO aaalogin (login_id, name, domainname, user_id) VALUES (201, 'reqone', '-', 201) ON CONFLICT DO NOTHING");
            statement.execute("INSERT INTO techniciankeydefinition (techniciankey, login_id) VALUES "
                    + "(encode(sha256('test-requester-key'::bytea), 'hex'), 201) ON CONFLICT DO NOTHING");
        }
        // This login has a valid key but no technician row, so the technician API answers 403 with
        // code 4002.
        HttpURLConnection requester = get("GET", "/api/v3/sections", Map.of("TECHNICIAN_KEY", "test-requester-key"));
        assertEquals(403, requester.getResponseCode());
        assertTrue(failure(requester).startsWith("4002 "));
    }

    @Test
    void throttleViolationIsRecordedOncePerLockPeriod() throws Exception {
        // The first forwarded address is the one the history row is recorded under; the query
        // below filters on it.
        Map<String, String> caller = Map.of("X-Forwarded-For", "10.9.8.7, 127.0.0.1");
        int last = 0;
        // Seven POSTs to the authenticate URL go over the threshold of 5 that the history row
        // records, so the last answer is 429.
        for (int i = 0; i < 7; i++) {
            HttpURLConnection connection = get("POST", "/api/v3/app_resources/authenticate", caller);
            last = connection.getResponseCode();
        }
        assertEquals(429, last);
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement()) {
            ResultSet history = statement.executeQuery("SELECT h.ip, h.threshold, h.userid, u.url, u.http_method, p.pattern FROM ratelimithistory h "
                    + "JOIN throttleexceededurls u ON u.id = h.url_id JOIN urlpatterns p ON p.id = u.url_pattern_id WHERE h.ip = '10.9.8.7'");
            assertTrue(history.next());
            assertEquals(5, history.getLong("threshold"));
            assertEquals("/api/v3/app_resources/authenticate", history.getString("url"));
            assertEquals("POST", history.getString("http_method"));
            assertEquals("/api/v3/app_resources/authenticate", history.getString("pattern"));
            // Several requests over the limit still leave a single row, because the violation is
            // recorded once per lock period.
            assertTrue(!history.next(), "one history row for the lock period");
        }
    }

    @Test
    void rulesLoadedAtStartDecideUnknownPaths() throws Exception {
        // A path that no loaded rule covers is 404, while a ruled API path sent without
        // credentials is 401.
        assertEquals(404, get("GET", "/no/rule/here.do", Collections.emptyMap()).getResponseCode());
        assertEquals(401, get("GET", "/api/v3/sections", Collections.emptyMap()).getResponseCode());
    }

    @Test
    void portalAliasRedirectsToItsPortal() throws Exception {
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement()) {
            // The alias is written after the server started, and the redirect below is still
            // expected.
            statement.execute("UPDATE helpdeskadditionalinfo SET alias_url = 'itdesk' WHERE helpdeskid = 1");
        }
        try {
            HttpURLConnection alias = get("GET", "/portal/itdesk", Collections.emptyMap());
            assertEquals(302, alias.getResponseCode());
            // The alias resolves to help desk 1 and redirects to its home page with PORTALID=1;
            // the Location is passed as the failure message.
            assertTrue(alias.getHeaderField("Location").endsWith("/ui/home?isFirstLogin=true&PORTALID=1"), alias.getHeaderField("Location"));
            // An alias that no help desk holds is answered 404.
            assertEquals(404, get("GET", "/portal/nodesk", Collections.emptyMap()).getResponseCode());
        } finally {
            // Clearing the alias in finally restores the shared row even when an assertion fails.
            try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement()) {
                statement.execute("UPDATE helpdeskadditionalinfo SET alias_url = NULL WHERE helpdeskid = 1");
            }
        }
    }
}
