/*
 * Drives WhatsNewUtil on an install whose upgrade history is seeded with one row. setUp mounts
 * TourProbe under /api/v3, installs the layout, writes the upgrade row and keeps the current
 * build's tour folder. Calls that take an HttpSession go over HTTP to the probe with the
 * technician key, so they run inside a real request session; the others are made directly on the
 * singleton. Progress saved by one call is read by later ones, so the assertions in
 * showsTheToursOfTheUpgradeAndKeepsProgress depend on their order.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.TestServer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The "What's New" tour of an upgraded install (first installed build 14810, current build 15200). The
 * session-based calls run in a probe behind the program's filters, standing in for the missing page action.
 */
public class WhatsNewUtilTest {

    /**
     * Sent with every probe call, so each request is authenticated with the technician key
     * TestServer hands out.
     */
    private static Map<String, String> headers;
    private static File tourFolder;

    /** The missing page action: GET reads the tour of "version", POST saves "slide" of "version". */
    static class TourProbe extends HttpServlet {
        /**
         * Any failure becomes status 500 with no body, which call() then rejects; a null tour
         * would be written as the text null.
         */
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            try {
                resp.getWriter().write(String.valueOf(WhatsNewUtil.getInstance().getWhatsNewTour(req.getSession(), req.getParameter("version"))));
            } catch (Exception e) {
                resp.setStatus(500);
            }
        }

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // No catch here: the save result, or null for a version outside the tour list, is
            // written in its string form.
            resp.getWriter().write(String.valueOf(WhatsNewUtil.getInstance().updateLastSlide(req.getSession(), req.getParameter("slide"),
                    req.getParameter("version"))));
        }
    }

    @BeforeAll
    static void setUp() throws Exception {
        TestServer.start(Map.of("/api/v3/whats_new_probe", new TourProbe()));
        File home = TestServer.installLayout();
        com.calvodex.sdpod.v3api.entity.Entity.initialize();
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement()) {
            // from is quoted because FROM is an SQL keyword. Starting at 14810, the tours listed
            // later are those of 14900, 15100 and 15200.
            statement.execute("INSERT INTO upgradehistory (\"from\") VALUES (14810)");
        }
        // the tour content the install ships for build 15200
        tourFolder = new File(home, "custom/ProductTour/WhatsNew/15200");
        headers = Map.of("TECHNICIAN_KEY", TestServer.technicianKey());
    }

    /**
     * Fails the test on any status but 200 and otherwise returns the body as text.
     */
    private static String call(String method, String query) throws IOException {
        HttpURLConnection connection = TestServer.request(method, "/api/v3/whats_new_probe?" + query, headers);
        assertEquals(200, connection.getResponseCode());
        return TestServer.body(connection);
    }

    @Test
    void showsTheToursOfTheUpgradeAndKeepsProgress() throws Exception {
        WhatsNewUtil util = WhatsNewUtil.getInstance();
        // The first check reports the tour as required for technician 100, and UserProgress.json
        // is then present in the current build's folder.
        assertTrue(util.isWhatsNewTourRequired(100L));
        assertTrue(new File(tourFolder, "UserProgress.json").exists());
        assertEquals(List.of("14900", "15100", "15200"), util.getToursToDisplay().toList());

        String answer = call("GET", "version=15200");
        assertTrue(answer.startsWith("{"), answer);
        JSONObject tour = new JSONObject(answer);
        // Nothing has been saved yet, so lastSlide is 0; of the shipped slides, two remain for
        // this technician.
        assertEquals("0", tour.getString("lastSlide"));
        JSONArray slides = tour.getJSONArray("slides");
        assertEquals(1, slides.length());
        JSONArray shown = slides.getJSONObject(0).getJSONArray("data");
        assertEquals(2, shown.length());
        // the slide for Change Managers is left out; technician 100 is no administrator
        assertEquals("global_search_owner", shown.getJSONObject(0).getString("id"));
        assertEquals("technician_features", shown.getJSONObject(1).getString("id"));
        // A listed older version still answers, but with an empty slide list.
        assertTrue(new JSONObject(call("GET", "version=14900")).getJSONArray("slides").isEmpty());

        // Saving slide 2 of the current build is enough for the tour to stop being required; the
        // later save of slide 3 overwrites the stored value.
        assertEquals("true", call("POST", "slide=2&version=15200"));
        assertFalse(util.isWhatsNewTourRequired(100L));
        assertEquals("true", call("POST", "slide=3&version=15200"));
        assertEquals("3", new JSONObject(call("GET", "version=15200")).getString("lastSlide"));
        // an unlisted version is not saved
        assertEquals("null", call("POST", "slide=1&version=99999"));
    }

    @Test
    void showsAnAdministratorTheSlidesOfHisRoleAndNotThoseHiddenFromHim() throws Exception {
        // Admin 510 is seeded in one execute of several statements: user, active sduser of type 2,
        // login, account, SDAdmin role, portal user and technician of help desk 1.
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement()) {
            statement.execute("INSERT INTO aaauser (user_id, first_name) VALUES (510, 'Admin');"
                    + "INSERT INTO sduser (userid, status, typeid) VALUES (510, 'ACTIVE', 2);"
                    + "INSERT INTO aaalogin (login_id, name, domainname, user_id) VALUES (510, 'admin510', '-', 510);"
                    + "INSERT INTO aaaaccount (account_id, login_id) VALUES (510, 510);"
                    + "INSERT INTO aaarole (role_id, name) VALUES (510, 'SDAdmin');"
                    + "INSERT INTO aaaauthorizedrole (account_id, role_id) VALUES (510, 510);"
                    + "INSERT INTO portalusers (id, userid, helpdeskid, status) VALUES (510, 510, 1, 'ACTIVE');"
                    + "INSERT INTO portaltechnicians (id, userid, helpdeskid) VALUES (510, 510, 1)");
        }
        // The slides are read straight from the shipped file and filtered for 510 with no session
        // involved, so no probe call is needed.
        JSONArray slides = new JSONArray(Files.readString(new File(tourFolder, "whats_new.json").toPath()));
        JSONArray shown = WhatsNewUtil.getInstance().getRoleBasedSlides(slides, 510L).getJSONObject(0).getJSONArray("data");
        assertEquals(2, shown.length());
        assertEquals("global_search_owner", shown.getJSONObject(0).getString("id"));
        // Where technician 100 saw technician_features second, the administrator sees
        // custom_module_features.
        assertEquals("custom_module_features", shown.getJSONObject(1).getString("id"));
    }
}
