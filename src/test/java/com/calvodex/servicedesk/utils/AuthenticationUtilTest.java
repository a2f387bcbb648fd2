/*
 * Calls AuthenticationUtil directly, with the web application running and the test database
 * seeded. It checks logins, domains, tokens, reset links, mobile client checks and the v3 JSON
 * helpers. Class setup adds technician 100 with its key, user 361 (domain CORP, active, with an
 * email), user 362 (local, inactive) and two domains, one public and one not. Each test starts
 * with help desk 1 on the thread and calls MDHThreadLocal.remove() afterwards, so thread values
 * are not left for the next test. Requests are dynamic proxies built by request(), so these calls
 * need no servlet container. Tests that change global settings undo them in finally blocks.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.testutil.TestServer;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The login and authentication helpers, called on the program's classes and test database. */
public class AuthenticationUtilTest {

    @BeforeAll
    static void layout() throws Exception {
        // The server must be up before the raw inserts below, because the tables they write to are
        // created by the program.
        TestServer.start(Map.of());
        TestServer.technicianKey();
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement()) {
            statement.execute("INSERT INTO aaauser (user_id, first_name) VALUES (361, 'Dora Domain'), (362, 'Dora Local') ON CONFLICT DO NOTHING");
            // Both logins are named dora: 361 in domain CORP and 362 in the local domain "-". The
            // domain lookup test expects both.
            statement.execute("INSERT INTO aaalogin (login_id, name, domainname, user_id) VALUES (361, 'dora', 'CORP', 361), (362, 'dora', '-', 362) ON CONFLICT DO NOTHING");
            statement.execute("INSERT INTO aaaaccount (account_id, login_id) VALUES (361, 361) ON CONFLICT DO NOTHING");
            statement.execute("INSERT INTO sduser (userid, status, typeid) VALUES (361, 'ACTIVE', 2), (362, 'INACTIVE', 2) ON CONFLICT DO NOTHING");
            statement.execute("INSERT INTO aaacontactinfo (contactinfo_id, emailid) VALUES (361, 'Dora@Corp.example') ON CONFLICT DO NOTHING");
            statement.execute("INSERT INTO aaausercontactinfo (user_id, contactinfo_id) VALUES (361, 361) ON CONFLICT DO NOTHING");
            // Unlike the other inserts this one has no ON CONFLICT clause, so inserting these
            // domains a second time in the same run would fail. CORP is public and LAB is not.
            statement.execute("INSERT INTO domaininfo (domainname, ispublic) VALUES ('CORP', true), ('LAB', false)");
        }
    }

    @BeforeEach
    void portal() {
        // 1 is the help desk that technicianKey gave technician 100, which the token test looks
        // up.
        MDHThreadLocal.setHelpdeskId(1L);
    }

    @AfterEach
    void clear() {
        MDHThreadLocal.remove();
    }

    /** A request as the servlet container would hand it over: headers, parameters and a session. */
    public static HttpServletRequest request(Map<String, String> headers, Map<String, String> params) {
        // Request attributes and session attributes are kept in separate maps, created fresh for
        // each request(), so one built request never sees another's values.
        Map<String, Object> attributes = new HashMap<>();
        Map<String, Object> sessionAttributes = new HashMap<>();
        // The session proxy supports only getAttribute, setAttribute and removeAttribute; every
        // other method returns null.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(AuthenticationUtilTest.class.getClassLoader(), new Class<?>[]{HttpSession.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getAttribute": return sessionAttributes.get(args[0]);
                        case "setAttribute": sessionAttributes.put((String) args[0], args[1]); return null;
                        case "removeAttribute": sessionAttributes.remove(args[0]); return null;
                        default: return null;
                    }
                });
        // Every call describes the same POST to the v3 authenticate URI from loopback.
        // getServerPort returns 8080 rather than null, because null for an int return would throw.
        return (HttpServletRequest) Proxy.newProxyInstance(AuthenticationUtilTest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getHeader": return headers.get(args[0]);
                        case "getParameter": return params.get(args[0]);
                        // The parameter map is always empty, so only getParameter sees params;
                        // code that walks the map finds nothing.
                        case "getParameterMap": return new HashMap<String, String[]>();
                        case "getAttribute": return attributes.get(args[0]);
                        case "setAttribute": attributes.put((String) args[0], args[1]); return null;
                        case "removeAttribute": attributes.remove(args[0]); return null;
                        case "getSession": return session;
                        case "getRequestURI": return "/api/v3/app_resources/authenticate";
                        case "getContextPath": return "";
                        case "getMethod": return "POST";
                        case "getScheme": return "http";
                        case "getServerName": return "localhost";
                        case "getServerPort": return 8080;
                        case "getRemoteAddr": return "127.0.0.1";
                        // null is what the servlet API returns when a request carries no cookies.
                        case "getCookies": return null;
                        case "getLocale": return java.util.Locale.ENGLISH;
                        default: return null;
                    }
                });
    }

    /**
     * The cast holds because each caller passes the result of assertThrows(SDPAPIException.class,
     * ...).
     */
    private static int code(Exception e) {
        return ((SDPAPIException) e).getErrorCode();
    }

    @Test
    void loginDomainLists() throws Exception {
        // "Not in Domain" stands for login 362's "-" domain and comes before CORP from login 361.
        assertEquals(Arrays.asList("Not in Domain", "CORP"), AuthenticationUtil.searchLocalAuthDomain("dora"));
        // true keeps only public domains, leaving CORP; false returns both CORP and LAB.
        assertEquals(List.of("CORP"), AuthenticationUtil.getAllDomainForLogin(true));
        assertEquals(2, AuthenticationUtil.getAllDomainForLogin(false).size());
    }

    @Test
    void mechanismFlagsFollowSettings() throws Exception {
        assertTrue(AuthenticationUtil.isLocalAuthEnabled());
        assertFalse(AuthenticationUtil.isAdAuthEnabled());
        assertFalse(AuthenticationUtil.isNoAuthEnabled());
        // The setting is shared with every test in the run, so it is switched back in finally even
        // if the assertion fails.
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("Enable_LocalAuthentication_Login", "User_Login", "false");
        try {
            assertFalse(AuthenticationUtil.isLocalAuthEnabled());
        } finally {
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("Enable_LocalAuthentication_Login", "User_Login", "true");
        }
        // OAuth sign-in is offered once it is on and a provider has its login feature on
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement()) {
            statement.execute("INSERT INTO loginconfig (category, parameter, paramvalue) VALUES ('OAUTH_SSO', 'ENABLED', 'true')");
            // With the switch on but no provider, OAuth sign-in is still refused.
            assertFalse(AuthenticationUtil.isOAuthSsoAllowed());
            statement.execute("INSERT INTO oauthproviders (provider_id, name, display_name) VALUES (1, 'okta', 'Okta')");
            statement.execute("INSERT INTO oauthfeatures (provider_id, feature, is_enabled) VALUES (1, 'LOGIN', true)");
            assertTrue(AuthenticationUtil.isOAuthSsoAllowed());
            // One statement string deletes the provider and the OAUTH_SSO switch row, so the next
            // check starts without them.
            statement.execute("DELETE FROM oauthproviders; DELETE FROM loginconfig WHERE category = 'OAUTH_SSO'");
        }
    }

    @Test
    void apiLoginRefusesBadInput() {
        HttpServletRequest request = request(Map.of(), Map.of());
        // Expected codes are 4012 for a missing password, 4001 for an unknown auth_type, and 4510
        // for AD login while isAdAuthEnabled is false.
        assertEquals(4012, code(assertThrows(SDPAPIException.class, () -> AuthenticationUtil.authenticateUser(
                new JSONObject().put("auth_type", "local_auth").put("username", "dora"), request))));
        assertEquals(4001, code(assertThrows(SDPAPIException.class, () -> AuthenticationUtil.authenticateUser(
                new JSONObject().put("auth_type", "kerberos").put("username", "dora").put("password", "x"), request))));
        assertEquals(4510, code(assertThrows(SDPAPIException.class, () -> AuthenticationUtil.authenticateUser(
                new JSONObject().put("auth_type", "AD_AUTH").put("username", "dora").put("password", "x"), request))));
    }

    @Test
    void apiLoginChecksTheStoredPassword() throws Exception {
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement()) {
            statement.execute("INSERT INTO aaaaccount (account_id, login_id) VALUES (100, 100) ON CONFLICT DO NOTHING");
            // The stored password is the hex SHA-256 of salt followed by password, here "s1" +
            // "Right-1". The login succeeds only if the program checks it the same way.
            statement.execute("INSERT INTO aaapassword (password_id, algorithm, salt, password) VALUES (100, 'SHA-256', 's1', encode(sha256('s1Right-1'::bytea), 'hex'))");
            statement.execute("INSERT INTO aaaaccpassword (account_id, password_id) VALUES (100, 100)");
        }
        assertTrue(AuthenticationUtil.authenticateUser(new JSONObject().put("auth_type", "local_auth").put("username", "techone").put("password", "Right-1"), request(Map.of(), Map.of())));
        // The same login with a wrong password gives 4002.
        assertEquals(4002, code(assertThrows(SDPAPIException.class, () -> AuthenticationUtil.authenticateUser(
                new JSONObject().put("auth_type", "local_auth").put("username", "techone").put("password", "Wrong-1"), request(Map.of(), Map.of())))));
    }

    @Test
    void tokenIsTheUsersKey() throws Exception {
        // a requester without a help desk gets no token, and the thread keeps its help desk
        assertEquals(4002, code(assertThrows(SDPAPIException.class,
                () -> AuthenticationUtil.populateKeyAndRoles("dora", "CORP", false, request(Map.of(), Map.of())))));
        assertEquals(Long.valueOf(1L), MDHThreadLocal.getHelpdesk());
        // An unknown login in the local domain gives 4004, which is distinct from 4002 for a user
        // who exists but has no help desk.
        assertEquals(4004, code(assertThrows(SDPAPIException.class,
                () -> AuthenticationUtil.populateKeyAndRoles("nobody", "-", false, request(Map.of(), Map.of())))));
        // the technician of help desk 1 gets the key kept for the login
        JSONObject info = AuthenticationUtil.populateKeyAndRoles("techone", "-", false, request(Map.of(), Map.of())).getJSONObject("user_info");
        // 64 characters is the length of the hex SHA-256 that TestServer stores for this login.
        assertEquals(64, info.getString("auth_token").length());
        assertTrue(info.getInt("role_code") >= 0);
        // Help desk 1 is still on the thread after a successful call too.
        assertEquals(Long.valueOf(1L), MDHThreadLocal.getHelpdesk());
    }

    @Test
    void resetLinksLiveUntilReplaced() throws Exception {
        String first = AuthenticationUtil.generateUuid();
        // A reset token is 64 lowercase hex characters.
        assertTrue(first.matches("[0-9a-f]{64}"));
        AuthenticationUtil.assignUuid(100L, first);
        assertTrue(AuthenticationUtil.isUuidValid(first));
        assertEquals(Long.valueOf(100L), AuthenticationUtil.getUserId(first));
        String second = AuthenticationUtil.generateUuid();
        // Assigning a second token to user 100 invalidates the first, so only the latest link
        // works.
        AuthenticationUtil.assignUuid(100L, second);
        assertFalse(AuthenticationUtil.isUuidValid(first));
        assertTrue(AuthenticationUtil.getPasswordResetLink(second).endsWith("/ResetPassword?token=" + second));
        // Defaults: a validity of 15, and forgot-password allowed.
        assertEquals(15L, AuthenticationUtil.getForgotPasswordLinkValidity());
        assertTrue(AuthenticationUtil.canAllowForgotPassword());
    }

    @Test
    void accountLookupByEmailFindsActiveUsers() throws Exception {
        // The stored email has different letter case, so a match here shows case is ignored; user
        // 361 is active.
        DataObject account = AuthenticationUtil.getAccountDOForEmail("dora@corp.EXAMPLE");
        assertEquals(361L, ((Number) account.getFirstValue("AaaUser", "USER_ID")).longValue());
        // An unknown address gives an empty DataObject, not null.
        assertTrue(AuthenticationUtil.getAccountDOForEmail("nobody@corp.example").isEmpty());
    }

    @Test
    void mobileAppDetectionAndVersions() throws Exception {
        // requestFrom sdpmobilenative marks the mobile app; an APICLIENT header of sdp_web does
        // not.
        assertTrue(AuthenticationUtil.isRequestFromMobileApp(request(Map.of("requestFrom", "sdpmobilenative"), Map.of())));
        assertFalse(AuthenticationUtil.isRequestFromMobileApp(request(Map.of("APICLIENT", "sdp_web"), Map.of())));
        // The header has the form app/platform/version. Android 6.0.1 passes, and on iOS 2.2.4
        // fails while 2.10 passes. That fits a part-by-part numeric comparison: 10 > 2, whereas as
        // text 2.10 would sort before 2.2.4.
        assertTrue(AuthenticationUtil.isMobileAppCompatible(request(Map.of("mobile-app-version", "SDP/Android/6.0.1"), Map.of())));
        assertFalse(AuthenticationUtil.isMobileAppCompatible(request(Map.of("mobile-app-version", "Other/iOS/2.2.4"), Map.of())));
        assertTrue(AuthenticationUtil.isMobileAppCompatible(request(Map.of("mobile-app-version", "Other/iOS/2.10"), Map.of())));
        // Without the header the check throws 4510 instead of returning false.
        assertEquals(4510, code(assertThrows(SDPAPIException.class, () -> AuthenticationUtil.isMobileAppCompatible(request(Map.of(), Map.of())))));
    }

    @Test
    void basePropertiesForClients() throws Exception {
        JSONObject props = AuthenticationUtil.getBasePropsJson(request(Map.of(), Map.of()));
        assertTrue(props.getJSONObject("product_info").has("release_number"));
        assertTrue(props.getJSONObject("forgot_password").getBoolean("is_enabled"));
        assertTrue(props.getBoolean("v3_header_supported"));
        assertTrue(props.getJSONObject("auth_types").getJSONObject("local_auth").getBoolean("is_enabled"));
    }

    @Test
    void tfaLoginRules() throws Exception {
        assertTrue(AuthenticationUtil.isTFARequiredForUser("techone", "-"), "no rules: everyone");
        JSONArray sameField = new JSONArray("[{\"field\":\"user_type\",\"condition\":\"is\",\"values\":[\"technician\"]},"
                + "{\"field\":\"user_type\",\"condition\":\"is\",\"values\":[\"requester\"]}]");
        // Two rules on the same field are rejected with eSTATUS tfa.login.rules.invalid, and so is
        // one user_type rule listing two types.
        assertEquals("tfa.login.rules.invalid", AuthenticationUtil.validateTFALoginRules(sameField).getString("eSTATUS"));
        JSONArray twoTypes = new JSONArray("[{\"field\":\"user_type\",\"condition\":\"is\",\"values\":[\"technician\",\"requester\"]}]");
        assertEquals("tfa.login.rules.invalid", AuthenticationUtil.validateTFALoginRules(twoTypes).getString("eSTATUS"));
        JSONArray users = new JSONArray("[{\"field\":\"user\",\"condition\":\"is\",\"values\":[\"361\",\"362\"]}]");
        // A user rule is valid, giving an empty result, and is edited in place: inactive user 362
        // is dropped from its values, leaving only 361.
        assertTrue(AuthenticationUtil.validateTFALoginRules(users).isEmpty());
        assertEquals("[\"361\"]", users.getJSONObject(0).getJSONArray("values").toString(), "inactive users are dropped");
    }

    @Test
    void loggedInMeansSessionOrMobileKey() throws Exception {
        assertFalse(AuthenticationUtil.isUserLoggedin(361L));
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement()) {
            // One ACTIVE session row for account 361 is enough. The row is not removed, so 361
            // stays logged in for the rest of the run.
            statement.execute("INSERT INTO aaaaccsession (account_id, status) VALUES (361, 'ACTIVE')");
        }
        assertTrue(AuthenticationUtil.isUserLoggedin(361L));
    }

    @Test
    void signInMarksTechnicianOnlineUnlessOffline() throws Exception {
        // Availability marking is on only inside this test and is switched off in finally.
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("isEnabled", "Tech_availability_marking", "true");
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement()) {
            // With no row for technician 100 yet, sign-in creates one with status 1.
            AuthenticationUtil.addTechnicianStatus(100L);
            ResultSet status = statement.executeQuery("SELECT statusid FROM techavailabilitystatus WHERE technicianid = 100");
            assertTrue(status.next());
            assertEquals(1L, status.getLong(1));
            // Status 2 is set in SQL, and a second sign-in must leave it unchanged.
            statement.execute("UPDATE techavailabilitystatus SET statusid = 2 WHERE technicianid = 100");
            AuthenticationUtil.addTechnicianStatus(100L);
            status = statement.executeQuery("SELECT statusid FROM techavailabilitystatus WHERE technicianid = 100");
            assertTrue(status.next());
            assertEquals(2L, status.getLong(1), "an offline technician stays offline");
        } finally {
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("isEnabled", "Tech_availability_marking", "false");
        }
    }

    @Test
    void v3ResponseAndInputHelpers() throws Exception {
        // The named parameter is read as JSON: missing gives 4012, and the unparsable "{x" gives
        // 4001.
        assertEquals(4012, code(assertThrows(SDPAPIException.class, () -> AuthenticationUtil.ensureAndGetJson(request(Map.of(), Map.of()), "input_data"))));
        assertEquals(4001, code(assertThrows(SDPAPIException.class, () -> AuthenticationUtil.ensureAndGetJson(request(Map.of(), Map.of("input_data", "{x")), "input_data"))));
        assertEquals("CORP", AuthenticationUtil.getDomainFromInputJson(new JSONObject().put("auth_type", "ad_auth").put("domain", "CORP")));
        // The domain is kept for ad_auth but replaced by "-" for ldap_auth.
        assertEquals("-", AuthenticationUtil.getDomainFromInputJson(new JSONObject().put("auth_type", "ldap_auth").put("domain", "CORP")));
        // The wrapper maps error code 4002 to HTTP 403, a non-JSON string to 500 and a JSON object
        // to 200.
        JSONObject failure = AuthenticationUtil.getV3JsonAndStatus(new SDPAPIException(4002));
        assertEquals(403, failure.getInt("http_status"));
        assertEquals(500, AuthenticationUtil.getV3JsonAndStatus("not json").getInt("http_status"));
        assertEquals(200, AuthenticationUtil.getV3JsonAndStatus(new JSONObject().put("a", 1)).getInt("http_status"));
    }
}
