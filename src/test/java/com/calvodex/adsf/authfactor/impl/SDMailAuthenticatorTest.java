/*
 * Drives the mail second factor in two ways: directly, calling SDMailAuthenticator with a built
 * request and session, and end to end, posting to the sign-in servlet while a GreenMail SMTP
 * server catches the code mails. Setup seeds user 401 with a login, an active user row and a
 * primary address. The end-to-end test also points outgoing mail at GreenMail, gives the account a
 * password and enables the mail mode, then in finally disables the mode and removes its server
 * rows. Thread-local values are cleared after each test.
 */
package com.calvodex.adsf.authfactor.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.testutil.TestServer;
import com.calvodex.servicedesk.utils.AuthenticationUtilTest;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The e-mail second factor, called as the two-factor framework calls its mail authenticator during a login. */
public class SDMailAuthenticatorTest {

    @BeforeAll
    static void layout() throws Exception {
        TestServer.start(Map.of());
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement()) {
            // ON CONFLICT DO NOTHING lets the seed run again when these ids already exist in the
            // database.
            statement.execute("INSERT INTO aaauser (user_id, first_name) VALUES (401, 'Mia Mail') ON CONFLICT DO NOTHING");
            statement.execute("INSERT INTO aaalogin (login_id, name, domainname, user_id) VALUES (401, 'mia', '-', 401) ON CONFLICT DO NOTHING");
            statement.execute("INSERT INTO sduser (userid, status, typeid) VALUES (401, 'ACTIVE', 2) ON CONFLICT DO NOTHING");
            statement.execute("INSERT INTO aaacontactinfo (contactinfo_id, emailid) VALUES (401, 'mia@example.test') ON CONFLICT DO NOTHING");
            statement.execute("INSERT INTO aaausercontactinfo (user_id, contactinfo_id) VALUES (401, 401) ON CONFLICT DO NOTHING");
        }
    }

    @AfterEach
    void clear() {
        MDHThreadLocal.remove();
    }

    @Test
    void unenrolledUserSeesPrimaryAddressAndOnlyItGetsACode() throws Exception {
        MDHThreadLocal.setHelpdeskId(1L);
        // The session names login mia in domain "-", matching the seeded login row.
        HttpServletRequest request = AuthenticationUtilTest.request(Map.of(), Map.of());
        request.getSession().setAttribute("TFA_LOGIN_NAME", "mia");
        request.getSession().setAttribute("TFA_DOMAIN_NAME", "-");
        SDMailAuthenticator authenticator = new SDMailAuthenticator();
        // With no enrollment yet, the details offer the primary address as AUTH_SECRET_KEY.
        assertEquals("mia@example.test", authenticator.getEnrollmentDetails(request).getString("AUTH_SECRET_KEY"));

        // Sending to an address other than the user's fails with IS_SUCCESS false and a non-empty
        // message.
        JSONObject other = authenticator.sendSecretCode(request, null, "someone.else@example.test");
        assertFalse(other.getBoolean("IS_SUCCESS"));
        assertEquals(false, other.getString("MESSAGE").isEmpty());
    }

    /** One step of the framework's sign-in servlet, in the session of the cookie. */
    private static JSONObject step(Map<String, String> cookie, String query) throws Exception {
        HttpURLConnection connection = TestServer.request("POST", "/RestAPI/TwoFactorAction?" + query, cookie);
        JSONObject answer = new JSONObject(TestServer.body(connection)).put("http_status", connection.getResponseCode());
        String session = connection.getHeaderField("Set-Cookie");
        if (session != null) {
            // Only the name=value part before the first ';' is kept, dropping attributes such as
            // Path.
            cookie.put("Cookie", session.split(";")[0]);
        }
        return answer;
    }

    private static String mailedCode(GreenMail greenMail, int count) throws Exception {
        // Waits up to 5 seconds for count mails in all, then reads the six-digit code in bold from
        // the count-th mail, index count − 1; count 2 gives the second code.
        assertTrue(greenMail.waitForIncomingEmail(5000, count));
        Matcher code = Pattern.compile("<b>(\\d{6})</b>").matcher(GreenMailUtil.getBody(greenMail.getReceivedMessages()[count - 1]));
        assertTrue(code.find());
        return code.group(1);
    }

    @Test
    void signInMailsACodeThatEnrollsAndSignsIn() throws Exception {
        // dynamicPort picks a free SMTP port, written into mailportdetails below.
        GreenMail greenMail = new GreenMail(ServerSetup.dynamicPort(new ServerSetup[]{ServerSetupTest.SMTP}));
        greenMail.start();
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement()) {
            statement.execute("DELETE FROM outgoingmailserver");
            statement.execute("INSERT INTO mailportdetails (portid, emailtype, port, tlsenabled, authtypeid, helpdeskid) VALUES (941, 'smtp', "
                    + greenMail.getSmtp().getPort() + ", false, 1, 1)");
            statement.execute("UPDATE outgoingmailserver SET isenabled = false");
            statement.execute("INSERT INTO outgoingmailserver (serverid, hostname, portid, authtypeid, isenabled, helpdeskid) VALUES (941, '127.0.0.1', 941, 1, true, 1)");
            statement.execute("INSERT INTO outgoingmailaliases (id, serverid, fromemailid, sendername) VALUES (941, 941, 'help@desk.test', 'Help Desk')");
            statement.execute("INSERT INTO aaaaccount (account_id, login_id) VALUES (401, 401) ON CONFLICT DO NOTHING");
            // The stored hash is the hex SHA-256 of the salt 'x' followed by the password, which
            // the login step must reproduce for Mia-pass.
            statement.execute("INSERT INTO aaapassword (password_id, algorithm, salt, password) VALUES (401, 'SHA-256', 'x', encode(sha256('xMia-pass'::bytea), 'hex'))");
            statement.execute("INSERT INTO aaaaccpassword (account_id, password_id) VALUES (401, 401)");
            statement.execute("UPDATE adstfaprovidermodes SET enabled = true WHERE mode_name = 'TFA_MAIL_AUTHENTICATOR'");
            Map<String, String> cookie = new HashMap<>();
            // A wrong password answers 401 before any code is sent.
            assertEquals(401, step(cookie, "action=login&username=mia&password=wrong").getInt("http_status"));
            JSONObject login = step(cookie, "action=login&username=mia&password=Mia-pass");
            assertTrue(login.getBoolean("TFA_REQUIRED"));
            assertEquals("mia@example.test", login.getString("AUTH_SECRET_KEY"), "not enrolled: the primary address");
            assertTrue(step(cookie, "action=send_code&mail_id=mia%40example.test").getBoolean("IS_SUCCESS"));
            String code = mailedCode(greenMail, 1);
            // The wrong code is chosen so it cannot equal the real one and must answer 401; the
            // real code then succeeds and records an enrollment holding the address.
            assertEquals(401, step(cookie, "action=verify&code=" + (code.equals("000000") ? "111111" : "000000")).getInt("http_status"));
            assertTrue(step(cookie, "action=verify&code=" + code).getBoolean("IS_SUCCESS"));
            ResultSet enrollment = statement.executeQuery("SELECT mode_name, attribute_value FROM adstfauserenrollment WHERE login_id = 401");
            assertTrue(enrollment.next());
            assertEquals("mia@example.test", enrollment.getString(2));

            // enrolled: the password step mails the code at once
            Map<String, String> again = new HashMap<>();
            JSONObject enrolled = step(again, "action=login&username=mia&password=Mia-pass");
            assertTrue(enrolled.getBoolean("IS_SUCCESS"));
            assertEquals("mia@example.test", enrolled.getString("MAIL_ID"));
            assertTrue(step(again, "action=verify&code=" + mailedCode(greenMail, 2)).getBoolean("IS_SUCCESS"));
        } finally {
            // The seeded account and password rows stay; only the mode and the mail server rows
            // are reset.
            greenMail.stop();
            try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement()) {
                statement.execute("UPDATE adstfaprovidermodes SET enabled = false WHERE mode_name = 'TFA_MAIL_AUTHENTICATOR'");
                statement.execute("DELETE FROM outgoingmailserver WHERE serverid = 941; DELETE FROM mailportdetails WHERE portid = 941");
            }
        }
    }
}
