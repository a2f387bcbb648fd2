package com.calvodex.adsf.authfactor.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.testutil.TestServer;
import com.calvodex.servicedesk.utils.AuthenticationUtilTest;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** S27: the e-mail second factor, called as the two-factor framework calls its mail authenticator during a login. */
public class SDMailAuthenticatorTest {

    @BeforeAll
    static void layout() throws Exception {
        TestServer.start(Map.of());
        try (Connection connection = TestServer.connection(); Statement statement = connection.createStatement()) {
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
        HttpServletRequest request = AuthenticationUtilTest.request(Map.of(), Map.of());
        request.getSession().setAttribute("TFA_LOGIN_NAME", "mia");
        request.getSession().setAttribute("TFA_DOMAIN_NAME", "-");
        SDMailAuthenticator authenticator = new SDMailAuthenticator();
        assertEquals("mia@example.test", authenticator.getEnrollmentDetails(request).getString("AUTH_SECRET_KEY"));

        JSONObject other = authenticator.sendSecretCode(request, null, "someone.else@example.test");
        assertFalse(other.getBoolean("IS_SUCCESS"));
        assertEquals(false, other.getString("MESSAGE").isEmpty());
    }
}
