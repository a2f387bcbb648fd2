/*
 * Checks the MFA settings plug-in for help desk 1 against a started server and its database.
 * Direct calls cover three things: the portal access rule is created once, the listing reports
 * protected actions, and updates validate their input before writing. An HTTP test signs a seeded
 * admin in and saves through the settings endpoint. The tests share database state: the mail mode
 * is switched on only inside try/finally, and the last test disables every access rule on exit, so
 * each test can expect all modes off and MFA disabled.
 */
package com.calvodex.adsf.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.testutil.TestServer;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The MFA settings plug-in, called as the MFA framework's settings API is called, for help desk 1. */
public class MFAConfigAuditImplTest {

    /**
     * The server is started once for the class with no overrides; every test below relies on its
     * database.
     */
    @BeforeAll
    static void layout() throws Exception {
        TestServer.start(Map.of());
    }

    @BeforeEach
    void portal() {
        // The settings calls take the portal from the thread, so each test runs against help desk
        // 1.
        MDHThreadLocal.setHelpdeskId(1L);
    }

    @AfterEach
    void clear() {
        // Removing the thread value keeps help desk 1 from leaking into later tests run on the
        // same thread.
        MDHThreadLocal.remove();
    }

    @Test
    void portalRuleIsCreatedOnceDisabled() throws Exception {
        long id = MFAConfigAuditImpl.getInstance().getPortalAccessRuleID();
        assertTrue(id > 0);
        // A second call returning the same id shows the rule is stored on first use and looked up
        // afterwards.
        assertEquals(id, MFAConfigAuditImpl.getInstance().getPortalAccessRuleID());
        // The listing's first data entry is that rule; its display name and a false is_mfa_enabled
        // show it starts disabled.
        JSONObject rule = MFAConfigAuditImpl.getInstance().getAccessRuleSettings(new JSONObject()).getJSONArray("data").getJSONObject(0);
        assertEquals("OPERATION_TFA_1", rule.getJSONObject("attributes").getString("display_name"));
        assertFalse(rule.getJSONObject("attributes").getJSONObject("authnsettings").getBoolean("is_mfa_enabled"));
    }

    /** Turns the mail mode on or off as the admin's two-factor page would (all modes start off). */
    private static void mailMode(boolean enabled) throws Exception {
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement()) {
            // The boolean is concatenated into the SQL as the literal true or false.
            statement.execute("UPDATE adstfaprovidermodes SET enabled = " + enabled + " WHERE mode_name = 'TFA_MAIL_AUTHENTICATOR'");
        }
    }

    @Test
    void listingKeepsMappedActionsWithLabels() throws Exception {
        // Creating the rule first makes this test independent of the order in which JUnit runs the
        // tests.
        MFAConfigAuditImpl.getInstance().getPortalAccessRuleID();
        JSONObject settings;
        // The mode is on only for the listing call, and the finally turns it off even if the call
        // throws, so updateValidatesThenWrites still sees no mode enabled.
        mailMode(true);
        try {
            settings = MFAConfigAuditImpl.getInstance().getAccessRuleSettings(new JSONObject());
        } finally {
            mailMode(false);
        }
        JSONArray actions = settings.getJSONArray("data").getJSONObject(0).getJSONObject("attributes").getJSONObject("authnsettings")
                .getJSONObject("resources").getJSONArray("actions");
        assertTrue(actions.length() > 0);
        boolean protectedSchedule = false;
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.getJSONObject(i);
            assertTrue(action.has("display_name"), action.toString());
            // The |= accumulates over all actions, so the flag ends true if any schedule_report
            // entry is protected.
            protectedSchedule |= "schedule_report".equals(action.getString("action_name")) && action.getBoolean("is_protected");
        }
        assertTrue(protectedSchedule, "a default resource of the new rule is listed as protected");
        assertTrue(settings.has("authenticatorList"), "listed while a mode is on");
        assertFalse(settings.getBoolean("is_demo_build"));
    }

    @Test
    void updateValidatesThenWrites() throws Exception {
        MFAConfigAuditImpl settings = MFAConfigAuditImpl.getInstance();
        // With no authentication mode enabled, turning MFA on is refused; its message is checked
        // further down.
        JSONObject noMode = settings.updateAccessRuleSettings(new JSONObject().put("data", new JSONObject().put("attributes",
                new JSONObject().put("is_mfa_enabled", true))));
        assertEquals("failure", noMode.getString("status"));
        // An empty resources array is refused with its own message.
        JSONObject noResources = settings.updateAccessRuleSettings(new JSONObject().put("data", new JSONObject().put("attributes",
                new JSONObject().put("resources", new JSONArray()))));
        assertEquals("failure", noResources.getString("status"));
        assertEquals("Select at least one action to protect.", noResources.getString("status_msg"));
        assertEquals("Enable at least one authentication method before enabling two-factor authentication.", noMode.getString("status_msg"));
        // A trust period of 31 with unit type 4 is refused, while 12 with unit type 3 below is
        // accepted.
        JSONObject longTrust = settings.updateAccessRuleSettings(new JSONObject().put("data", new JSONObject().put("attributes",
                new JSONObject().put("mfa_trust_period", 31).put("mfa_trust_period_unit_type", 4))));
        assertEquals("failure", longTrust.getString("status"));

        // The saved resources hold only custom_menus, so a listing afterwards should no longer
        // show schedule_report as protected.
        JSONObject saved = settings.updateAccessRuleSettings(new JSONObject().put("data", new JSONObject().put("attributes",
                new JSONObject().put("mfa_trust_period", 12).put("mfa_trust_period_unit_type", 3)
                        .put("resources", new JSONArray().put("custom_menus")))));
        assertEquals("success", saved.getString("status"), saved.toString());
        JSONObject authn = settings.getAccessRuleSettings(new JSONObject()).getJSONArray("data").getJSONObject(0)
                .getJSONObject("attributes").getJSONObject("authnsettings");
        assertEquals(12, authn.getInt("mfa_trust_period"));
        JSONArray actions = authn.getJSONObject("resources").getJSONArray("actions");
        // The loop asserts only on a schedule_report entry; if none is listed, the replacement is
        // not checked.
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.getJSONObject(i);
            if ("schedule_report".equals(action.getString("action_name"))) {
                assertFalse(action.getBoolean("is_protected"), "resources are replaced");
            }
        }
    }

    @Test
    void frameworkSettingsCallsTurnTheBannerOffWithMfa() throws Exception {
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement()) {
            // Seeds user 402 as an active admin with a login, an account, the SDAdmin role and a
            // place on portal 1, so the HTTP sign-in below can succeed.
            statement.execute("INSERT INTO aaauser (user_id, first_name) VALUES (402, 'Ada Admin')");
            statement.execute("INSERT INTO sduser (userid, status, typeid) VALUES (402, 'ACTIVE', 2)");
            statement.execute("INSERT INTO aaalogin (login_id, name, domainname, user_id) VALUES (402, 'ada', '-', 402)");
            statement.execute("INSERT INTO aaaaccount (account_id, login_id) VALUES (402, 402)");
            // The role is inserted only when absent, so this works whether or not the seed data
            // already holds SDAdmin.
            statement.execute("INSERT INTO aaarole (name) SELECT 'SDAdmin' WHERE NOT EXISTS (SELECT 1 FROM aaarole WHERE name = 'SDAdmin')");
            statement.execute("INSERT INTO aaaauthorizedrole (account_id, role_id) SELECT 402, role_id FROM aaarole WHERE name = 'SDAdmin'");
            statement.execute("INSERT INTO portaltechnicians (id, userid, helpdeskid) VALUES (402, 402, 1)");
            // The stored hash is the hex SHA-256 of the salt 'y' followed by the password that the
            // login request sends.
            statement.execute("INSERT INTO aaapassword (password_id, algorithm, salt, password) VALUES (402, 'SHA-256', 'y', encode(sha256('yAda-pass'::bytea), 'hex'))");
            statement.execute("INSERT INTO aaaaccpassword (account_id, password_id) VALUES (402, 402)");
        }
        // Without a session cookie the settings endpoint answers 401.
        assertEquals(401, TestServer.request("GET", "/ids-authn/v1/settings", Map.of()).getResponseCode());
        HttpURLConnection login = TestServer.request("POST", "/RestAPI/TwoFactorAction?action=login&username=ada&password=Ada-pass", Map.of());
        assertTrue(new JSONObject(TestServer.body(login)).getBoolean("IS_SUCCESS"));
        // Only the name=value part of Set-Cookie is sent back, which is enough to carry the
        // session.
        Map<String, String> session = Map.of("Cookie", login.getHeaderField("Set-Cookie").split(";")[0]);
        HttpURLConnection listing = TestServer.request("GET", "/ids-authn/v1/settings", session);
        assertEquals(200, listing.getResponseCode());
        assertTrue(new JSONObject(TestServer.body(listing)).has("is_demo_build"));

        mailMode(true);
        try {
            // The request body goes as a URL-encoded JSON string in the input_data query
            // parameter.
            String update = URLEncoder.encode(new JSONObject().put("data", new JSONObject().put("attributes", new JSONObject().put("is_mfa_enabled", true))).toString(), StandardCharsets.UTF_8);
            HttpURLConnection saved = TestServer.request("POST", "/ids-authn/v1/settings?input_data=" + update, session);
            assertEquals("success", new JSONObject(TestServer.body(saved)).getString("status"));
            // Turning MFA on through the endpoint stores "false" for TFA_BANNER_IN_ESM.
            assertEquals("false", GlobalConfigUtil.getInstance().getGlobalConfigValue("TFA_BANNER_IN_ESM", "SECURITY_BANNER"));
        } finally {
            mailMode(false);
            try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement()) {
                // Disabling every access rule leaves the portal rule off again, as
                // portalRuleIsCreatedOnceDisabled expects.
                statement.execute("UPDATE idsfwendpointaccessrule SET is_enabled = false");
            }
        }
    }
}
