/*
 * Drives /DynamicNotification.do over HTTP. Each test inserts a notification and an unread row for
 * user 100, opens it, and checks the 302 Location and that isread became true. A SignIn servlet
 * registered at start yields a session cookie holding Credential(100), which the requests send as
 * their sign-in. A non-numeric id or an unknown type comes back as 500, and a request with no
 * cookie comes back as 401.
 */
package com.calvodex.servicedesk.notification.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.calvodex.servicedesk.testutil.TestServer;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A technician opens a bell notification (/DynamicNotification.do); it is marked read and the browser is sent to its page. */
public class DynamicNotificationActionTest {

    /**
     * The name=value cookie pair from the sign-in reply, without its attributes.
     */
    static String session;

    /** The web sign-in (a stand-in in this fragment): the technician of the API key gets a signed-in session. */
    static class SignIn extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
            // Creating the session here makes the reply carry the session cookie that start reads.
            req.getSession(true).setAttribute("JSESSIONIDSSO", "sso");
            req.getSession().setAttribute(Credential.class.getName(), new Credential(100L));
        }
    }

    @BeforeAll
    static void start() throws Exception {
        TestServer.start(Map.of("/api/v3/test_sign_in", new SignIn()));
        HttpURLConnection signIn = TestServer.request("GET", "/api/v3/test_sign_in",
                Map.of("Accept", "application/vnd.calvodex.sdp.v3+json", "TECHNICIAN_KEY", TestServer.technicianKey()));
        assertEquals(200, signIn.getResponseCode());
        // Keeps only the text before the first ';', dropping Path and the other attributes.
        session = signIn.getHeaderField("Set-Cookie").split(";")[0];
    }

    /**
     * Runs any statement. For queries, including INSERT ... RETURNING, it gives the first column
     * of the first row; it gives null when there is no result set or no row.
     */
    static String query(String sql) throws Exception {
        try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
            if (!s.execute(sql)) {
                return null;
            }
            try (ResultSet rs = s.getResultSet()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    static HttpURLConnection open(String type, long moduleId, String notificationId, String cookie) throws Exception {
        HttpURLConnection connection = TestServer.request("GET", "/DynamicNotification.do?method=redirectModuleUrl&notifyType=" + type
                + "&moduleId=" + moduleId + "&dynamicNotifId=" + notificationId, cookie == null ? Map.of() : Map.of("Cookie", cookie));
        // Redirects are not followed so the test can read the 302 and its Location header.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    @Test
    void openMarksReadAndRedirects() throws Exception {
        String notification = query("INSERT INTO dynamicnotifications (module, moduleid, notify_type, notify_time, ownerid)"
                + " VALUES ('MAIL_FETCHING', 1, 'mailfetching-stopped', 0, 100) RETURNING dynamicnotificationid");
        // User 100's copy starts unread.
        query("INSERT INTO usernotifications (dynamicnotificationid, userid, isread) VALUES (" + notification + ", 100, false)");
        HttpURLConnection opened = open("mailfetching-stopped", 1, notification, session);
        assertEquals(302, opened.getResponseCode());
        assertTrue(opened.getHeaderField("Location").endsWith("/app#/admin/mail-server-settings?moduleId=1"), opened.getHeaderField("Location"));
        // PostgreSQL returns boolean true as the text "t" through getString.
        assertEquals("t", query("SELECT isread FROM usernotifications WHERE dynamicnotificationid = " + notification));
        // the id of the notification's record is required
        assertEquals(500, open("mailfetching-stopped", 1, "x", session).getResponseCode());
        // a type the program does not know has no redirect, and the failure reaches the caller
        assertEquals(500, open("no-such-type", 1, notification, session).getResponseCode());
    }

    @Test
    void approvalNotificationOpensTheRequestWithThePendingApproval() throws Exception {
        String notification = query("INSERT INTO dynamicnotifications (module, moduleid, notify_type, notify_time, ownerid)"
                + " VALUES ('Request', 42, 'req-approval', 0, 100) RETURNING dynamicnotificationid");
        query("INSERT INTO usernotifications (dynamicnotificationid, userid, isread) VALUES (" + notification + ", 100, false)");
        // These rows are decoys: another approver's pending approval, user 100's approved one, and
        // a PurchaseRequest approval. Only the next row is user 100's pending Request approval on
        // 42.
        query("INSERT INTO approvaldetails (module, moduleid, approverid, status) VALUES ('Request', 42, 7, 'Pending'),"
                + " ('Request', 42, 100, 'Approved'), ('PurchaseRequest', 42, 100, 'Pending')");
        String approval = query("INSERT INTO approvaldetails (module, moduleid, approverid, status) VALUES ('Request', 42, 100, 'Pending')"
                + " RETURNING approvalid");

        HttpURLConnection opened = open("req-approval", 42, notification, session);
        assertEquals(302, opened.getResponseCode());
        // The URL carries request 42, the approval id from RETURNING, and portal 1.
        assertTrue(opened.getHeaderField("Location").endsWith("/ui/requests?mode=detail&from=notification&requestId=42&approval_id="
                + approval + "&PORTALID=1"), opened.getHeaderField("Location"));
        assertEquals("t", query("SELECT isread FROM usernotifications WHERE dynamicnotificationid = " + notification));

        // a purchase request's approval notification carries the user's pending approval of the purchase request
        String prApproval = query("SELECT approvalid FROM approvaldetails WHERE module = 'PurchaseRequest' AND moduleid = 42");
        // For PR-approval, user 100's PurchaseRequest approval is picked, even though the same
        // notification row is used.
        assertTrue(open("PR-approval", 42, notification, session).getHeaderField("Location").contains("&approval_id=" + prApproval + "&"));
        // no signed-in user: refused
        assertEquals(401, open("req-approval", 42, notification, null).getResponseCode());
    }
}
