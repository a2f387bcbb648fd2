/*
 * Starts an embedded server whose three mapped paths all lead to one servlet that echoes the
 * thread's help-desk context as JSON, so each test sees what the filters in front of it set for a
 * request. Setup runs once: it starts the server, calls technicianKey before any key is sent, and
 * adds portal 2 to the database and the portal cache. Each test then sends requests that vary the
 * PORTALID parameter, the path, key headers or an integration body. It checks the echoed user,
 * help desk, mobile flag or throttle key.
 */
package com.calvodex.mdh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.TestServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The per-request help-desk context MDHFilter sets up, seen by a servlet behind the filters. */
public class MDHFilterTest {
    /**
     * The portal parameter tests use this page path; it carries no portal number, so its help desk
     * comes from PORTALID or the default.
     */
    private static final String PAGE = "/STATE_ID/3/HolidayListView.cc";
    /**
     * Unlike PAGE, this path names portal 7 itself, and the test expects the help desk to be taken
     * from it.
     */
    private static final String PORTAL_API = "/api/v3/portals/7/tsec_context";

    /** Stands behind the filters and reports the thread's context. */
    static class ContextServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // Each context value goes through String.valueOf, so an unset value comes back as the
            // string "null" and is still present in the JSON, rather than leaving the key out.
            JSONObject context = new JSONObject();
            context.put("user", String.valueOf(MDHThreadLocal.getUserId()));
            context.put("helpdesk", String.valueOf(MDHThreadLocal.getHelpdesk()));
            context.put("mobile", MDHThreadLocal.isRequestFromSDPMobileNative());
            context.put("throttle_key", String.valueOf(MDHThreadLocal.getAdditionalInfo("externalThrottleKey")));
            resp.getWriter().write(context.toString());
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // One servlet class serves the page, the portal API and the integration endpoint, so all
        // three paths report context the same way.
        TestServer.start(Map.of(PAGE, new ContextServlet(), PORTAL_API, new ContextServlet(), "/AppIntegrations", new ContextServlet()));
        // Runs before any test sends the key "test-technician-key"; the tests below expect that
        // key to resolve to user 100.
        TestServer.technicianKey();
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement()) {
            // Adds portal 2 as a Production Facilities desk. ON CONFLICT DO NOTHING lets this run
            // again against a database that already has the row.
            statement.execute("INSERT INTO helpdeskdetails (id, name, displayname, reordered_index, statusid, typeid) SELECT 2, 'Facilities Desk',"
                    + " 'Facilities Desk', 2, s.id, t.id FROM helpdeskstatusdefinition s, helpdesktypedefinition t"
                    + " WHERE s.internal_name = 'Production' AND t.internal_name = 'Facilities' ON CONFLICT DO NOTHING");
        }
        // The cached portal list is reloaded after the direct insert, so that portal 2 is known
        // before the first request asks for PORTALID=2.
        MDHSettings.getInstance().reloadHelpdeskTableRelatedCache();
    }

    /**
     * The status is checked first, so a filter that rejects or fails a request shows as a wrong
     * status, not as a JSON parse error on an error page.
     */
    private static JSONObject context(HttpURLConnection connection) throws IOException {
        assertEquals(200, connection.getResponseCode());
        return new JSONObject(TestServer.body(connection));
    }

    @Test
    void helpdeskComesFromPathParameterOrDefault() throws Exception {
        // With no parameter and no key, no user is set and the help desk falls back to 1.
        JSONObject page = context(TestServer.request("GET", PAGE, Collections.emptyMap()));
        assertEquals("null", page.getString("user"));
        assertEquals("1", page.getString("helpdesk"));
        assertEquals(false, page.getBoolean("mobile"));

        // Choosing portal 2 while also sending requestFrom=sdpmobilenative checks the portal
        // choice and the mobile flag in one request.
        HttpURLConnection chosen = TestServer.request("GET", PAGE + "?PORTALID=2", Map.of("requestFrom", "sdpmobilenative"));
        JSONObject chosenContext = context(chosen);
        assertEquals("2", chosenContext.getString("helpdesk"));
        assertTrue(chosenContext.getBoolean("mobile"));
        assertTrue(String.valueOf(chosen.getHeaderField("Set-Cookie")).startsWith("PORTALID=2"), "a chosen portal is remembered in a cookie");
        // A PORTALID with no matching portal, such as 99, falls back to help desk 1 instead of
        // failing the request.
        assertEquals("1", context(TestServer.request("GET", PAGE + "?PORTALID=99", Collections.emptyMap())).getString("helpdesk"), "no such portal");

        JSONObject portal = context(TestServer.request("GET", PORTAL_API, Map.of("TECHNICIAN_KEY", "test-technician-key")));
        assertEquals("7", portal.getString("helpdesk"));
    }

    @Test
    void keysResolveToTheirUser() throws Exception {
        // Gives user 100 a mobile key; the key lookups below resolve only after this row exists.
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement()) {
            statement.execute("INSERT INTO mobileauthkey (login_id, mobile_auth_key, device_uid) VALUES (100, 'tsec-mobile-key', 'device-1')");
        }
        // The same technician key is accepted as a TECHNICIAN_KEY header and as an AUTHTOKEN query
        // parameter.
        assertEquals("100", context(TestServer.request("GET", PAGE, Map.of("TECHNICIAN_KEY", "test-technician-key"))).getString("user"));
        assertEquals("100", context(TestServer.request("GET", PAGE + "?AUTHTOKEN=test-technician-key", Collections.emptyMap())).getString("user"));
        // With APICLIENT=sdp_mobile, the AUTHTOKEN header is looked up as a mobile key.
        assertEquals("100", context(TestServer.request("GET", PAGE, Map.of("AUTHTOKEN", "tsec-mobile-key", "APICLIENT", "sdp_mobile"))).getString("user"));
        // a technician key is not a mobile key, and an unknown key names nobody
        assertEquals("null", context(TestServer.request("GET", PAGE, Map.of("AUTHTOKEN", "test-technician-key", "APICLIENT", "sdp_mobile"))).getString("user"));
        assertEquals("null", context(TestServer.request("GET", PAGE, Map.of("TECHNICIAN_KEY", "no-such-key"))).getString("user"));
    }

    private static JSONObject integration(String service, String body) throws IOException {
        HttpURLConnection connection = TestServer.request("POST", "/AppIntegrations?serviceName=" + service, Map.of("X-Forwarded-For", "10.1.2.3", "Content-Type", "application/json"));
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return context(connection);
    }

    @Test
    void appIntegrationCallsGetTheirCallersThrottleKey() throws Exception {
        // For msTeams the key is the service name, an underscore, then from.aadObjectId: "msTeams"
        // and "aad-7" give "msTeams_aad-7".
        assertEquals("msTeams_aad-7", integration("msTeams", "{\"type\":\"message\",\"from\":{\"id\":\"29:x\",\"aadObjectId\":\"aad-7\"}}").getString("throttle_key"));
        assertEquals("outlookOffice_10.1.2.3", integration("outlookOffice", "").getString("throttle_key"));
        // For msCalendar the key comes from the subscriptionId of the first entry in value.
        assertEquals("msCalendar_sub-1", integration("msCalendar", "{\"value\":[{\"subscriptionId\":\"sub-1\"}]}").getString("throttle_key"));
        assertEquals("null", integration("msCalendar", "").getString("throttle_key"), "a validation call has no key");
    }
}
