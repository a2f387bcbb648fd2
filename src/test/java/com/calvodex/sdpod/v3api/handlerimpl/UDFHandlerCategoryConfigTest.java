package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.testutil.TestServer;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Additional fields administration driven by the category's settings (additionalfields/category_config.json, read
 * by AdditionalFieldUtil and DefaultUDFAgent): get_config of the "user" category over HTTP, allowed to the
 * category's roles (SDAdmin) only.
 */
public class UDFHandlerCategoryConfigTest {
    private static final String ADMIN_KEY = "t2v3-admin-key";

    private final V3Client api = new V3Client();

    @BeforeAll
    static void start() throws Exception {
        V3Client.start();
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(ADMIN_KEY.getBytes(StandardCharsets.UTF_8))) {
            hash.append(String.format("%02x", b));
        }
        try (Connection connection = TestServer.connection(); Statement st = connection.createStatement()) {
            // an administrator (role SDAdmin) with an API key, and the "user" field category
            st.execute("INSERT INTO aaauser (user_id, first_name) VALUES (20000, 'Field Admin')");
            st.execute("INSERT INTO sduser (userid, status, typeid) VALUES (20000, 'ACTIVE', 2)");
            st.execute("INSERT INTO aaalogin (login_id, name, domainname, user_id) VALUES (20000, 'fieldadmin', '-', 20000)");
            st.execute("INSERT INTO aaaaccount (account_id, login_id) VALUES (20000, 20000)");
            st.execute("INSERT INTO aaarole (role_id, name) VALUES (20000, 'SDAdmin')");
            st.execute("INSERT INTO aaaauthorizedrole (account_id, role_id) VALUES (20000, 20000)");
            st.execute("INSERT INTO techniciankeydefinition (techniciankey, login_id) VALUES ('" + hash + "', 20000)");
            st.execute("INSERT INTO portalusers (id, userid, helpdeskid, status) VALUES (20000, 20000, 1, 'ACTIVE')");
            st.execute("INSERT INTO portaltechnicians (id, userid, helpdeskid) VALUES (20000, 20000, 1)");
            st.execute("INSERT INTO entitycategories (category_id, name, base_table) VALUES (20000, 'user', 'SDUser')");
        }
    }

    private JSONObject getConfig(String key) throws Exception {
        String query = "input_data=" + URLEncoder.encode("{\"get_config\":{\"category\":\"user\"}}", StandardCharsets.UTF_8);
        HttpURLConnection connection = TestServer.request("GET", "/api/v3/udf_fields/get_config?" + query,
                Map.of("Accept", "application/vnd.calvodex.sdp.v3+json", "TECHNICIAN_KEY", key));
        api.status = connection.getResponseCode();
        return new JSONObject(TestServer.body(connection));
    }

    @Test
    void configOfACategoryComesFromItsSettingsForItsRolesOnly() throws Exception {
        JSONObject config = getConfig(ADMIN_KEY);
        assertEquals(200, api.status, config.toString());
        config = config.getJSONObject("config");
        assertEquals(new JSONArray("[\"Single Line\",\"Multi Line\",\"Numeric\",\"Pick List\",\"Date/Time\"]").toList(),
                config.getJSONArray("field_types").toList());
        assertEquals(100, config.getInt("picklist_options_limit"));
        assertEquals(false, config.has("multi_select_options_limit"));
        assertEquals(250, config.getInt("sline_char_limit"));
        assertEquals(false, config.getBoolean("reference_entity_allowed"));

        // the technician of the other tests has no SDAdmin role
        JSONObject refused = getConfig(TestServer.technicianKey());
        assertEquals(403, api.status, refused.toString());
        assertEquals("4002", V3Client.failure(refused));
    }
}
