/*
 * Exercises additional-fields administration for the "user" category with its own administrator,
 * whom @BeforeAll seeds with the SDAdmin role and an API key. Two private helpers send requests
 * instead of V3Client.call: getConfig takes the key as an argument, so the same request can go out
 * as the administrator and as the default technician, while call always uses the administrator's
 * key and always sends input_data. Both helpers write the HTTP status into the shared client's
 * status field, so the status asserts and V3Client.failure work as in the other handler tests. The
 * second test follows one field through being added, used on user records, shown in metainfo, set
 * as a template default, read, edited, listed in history and deleted, checking the database after
 * each step.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.TestServer;

import java.io.OutputStream;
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
 * category's roles (SDAdmin) only; a field of the "user" category added (its ColumnAliases row, module mapping and
 * column in the category's table), read, edited and deleted over HTTP.
 */
public class UDFHandlerCategoryConfigTest {
    /**
     * The plain key sent in the TECHNICIAN_KEY header; the database stores only its SHA-256 hex
     * digest (see start).
     */
    private static final String ADMIN_KEY = "udf-admin-key";
    /** Calls on fields name their module next to the record too: UDFHandler's scoping of the field reads it there. */
    private static final String MODULE = "\"module\":{\"name\":\"user\"}";

    private final V3Client api = new V3Client();

    @BeforeAll
    static void start() throws Exception {
        V3Client.start();
        // Builds the lowercase hex form of the key's SHA-256 digest: 32 bytes become 64
        // characters.
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(ADMIN_KEY.getBytes(StandardCharsets.UTF_8))) {
            // %02x keeps the leading zero, so byte 0x0a gives "0a" and not "a", and a negative
            // byte is printed unsigned, so -1 gives "ff".
            hash.append(String.format("%02x", b));
        }
        try (Connection connection = TestServer.connection(); Statement st = connection.createStatement()) {
            // an administrator (role SDAdmin) with an API key (the "user" field category is the seed's)
            st.execute("INSERT INTO aaauser (user_id, first_name) VALUES (20000, 'Field Admin')");
            // Every seeded row uses id 20000, linking user, service-desk user, login, account,
            // role, role grant, key and portal rows into one account.
            st.execute("INSERT INTO sduser (userid, status, typeid) VALUES (20000, 'ACTIVE', 2)");
            st.execute("INSERT INTO aaalogin (login_id, name, domainname, user_id) VALUES (20000, 'fieldadmin', '-', 20000)");
            st.execute("INSERT INTO aaaaccount (account_id, login_id) VALUES (20000, 20000)");
            st.execute("INSERT INTO aaarole (role_id, name) VALUES (20000, 'SDAdmin')");
            st.execute("INSERT INTO aaaauthorizedrole (account_id, role_id) VALUES (20000, 20000)");
            // Stores the digest and not the plain key, so the request's header value must hash to
            // this string.
            st.execute("INSERT INTO techniciankeydefinition (techniciankey, login_id) VALUES ('" + hash + "', 20000)");
            // Makes the administrator an active user and a technician of helpdesk 1.
            st.execute("INSERT INTO portalusers (id, userid, helpdeskid, status) VALUES (20000, 20000, 1, 'ACTIVE')");
            st.execute("INSERT INTO portaltechnicians (id, userid, helpdeskid) VALUES (20000, 20000, 1)");
        }
    }

    /**
     * Always asks for the "user" category's config; only the key changes, and with it the caller's
     * roles.
     */
    private JSONObject getConfig(String key) throws Exception {
        String query = "input_data=" + URLEncoder.encode("{\"get_config\":{\"category\":\"user\"}}", StandardCharsets.UTF_8);
        HttpURLConnection connection = TestServer.request("GET", "/api/v3/udf_fields/get_config?" + query,
                Map.of("Accept", "application/vnd.calvodex.sdp.v3+json", "TECHNICIAN_KEY", key));
        // Stores the status on the shared client so the asserts read it the same way as after
        // V3Client.call.
        api.status = connection.getResponseCode();
        // The body is parsed as JSON whatever the status, so the error responses are read as JSON
        // objects too.
        return new JSONObject(TestServer.body(connection));
    }

    /**
     * inputData is always encoded, so reads pass "{}" or the module fragment instead of null.
     */
    private JSONObject call(String method, String path, String inputData) throws Exception {
        String query = "input_data=" + URLEncoder.encode(inputData, StandardCharsets.UTF_8);
        // Only POST and PUT carry input_data in a form body; GET and DELETE put it in the query
        // string.
        boolean inBody = method.equals("POST") || method.equals("PUT");
        HttpURLConnection connection = TestServer.request(method, "/api/v3" + path + (inBody ? "" : "?" + query),
                Map.of("Accept", "application/vnd.calvodex.sdp.v3+json", "TECHNICIAN_KEY", ADMIN_KEY));
        if (inBody) {
            // setDoOutput must come before getOutputStream, and the body has to be written before
            // getResponseCode, which sends the request.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(query.getBytes(StandardCharsets.UTF_8));
            }
        }
        api.status = connection.getResponseCode();
        return new JSONObject(TestServer.body(connection));
    }

    @Test
    void configOfACategoryComesFromItsSettingsForItsRolesOnly() throws Exception {
        JSONObject config = getConfig(ADMIN_KEY);
        assertEquals(200, api.status, config.toString());
        config = config.getJSONObject("config");
        // Compared as lists, so both the field types and their order have to match the category's
        // settings.
        assertEquals(new JSONArray("[\"Single Line\",\"Multi Line\",\"Numeric\",\"Pick List\",\"Date/Time\"]").toList(),
                config.getJSONArray("field_types").toList());
        assertEquals(100, config.getInt("picklist_options_limit"));
        // The setting is absent from the config altogether, not present with a false or zero
        // value.
        assertEquals(false, config.has("multi_select_options_limit"));
        assertEquals(250, config.getInt("sline_char_limit"));
        assertEquals(false, config.getBoolean("reference_entity_allowed"));

        // the technician of the other tests has no SDAdmin role
        JSONObject refused = getConfig(TestServer.technicianKey());
        assertEquals(403, api.status, refused.toString());
        // The refusal is a 403 with code 4002, the same code the module handler gives for a
        // refused feature.
        assertEquals("4002", V3Client.failure(refused));
    }

    @Test
    void aFieldAddedToTheUserCategoryGetsItsColumnThenIsEditedAndDeleted() throws Exception {
        // The user category's id, used below to check where the new field's ColumnAliases row
        // lands.
        long category = V3Client.count("SELECT category_id FROM entitycategories WHERE name = 'user'");

        // MODULE appears twice: inside the record and again at the top level of the input.
        JSONObject added = call("POST", "/udf_fields",
                "{\"udf_field\":{\"display_name\":\"Badge\",\"name\":\"badge\",\"field_type\":\"Single Line\",\"module\":{\"name\":\"user\"}}," + MODULE + "}");
        assertEquals(201, api.status, added.toString());
        long id = added.getJSONObject("udf_field").getLong("id");
        // The stored name gains the prefix: "badge" is returned as "udf_badge".
        assertEquals("udf_badge", added.getJSONObject("udf_field").getString("name"));
        // The field's id is its columnaliasesid, and the field takes column UDF_CHAR1 of
        // SDUser_Fields in the user category.
        assertEquals(1, V3Client.count("SELECT count(*) FROM columnaliases WHERE columnaliasesid = " + id
                + " AND tablename = 'SDUser_Fields' AND columnname = 'UDF_CHAR1' AND category_id = " + category));
        // information_schema holds names in lower case, so the check looks for
        // sduser_fields.udf_char1 to confirm the column really exists.
        assertEquals(1, V3Client.count("SELECT count(*) FROM information_schema.columns WHERE table_name = 'sduser_fields' AND column_name = 'udf_char1'"));
        // count reads the value of total_fields here, which must be 1 after this one field is
        // added.
        assertEquals(1, V3Client.count("SELECT total_fields FROM entitycategoryconfig WHERE category_id = " + category));
        // The field must also be mapped to the user entity in entityfieldmapping.
        assertEquals(1, V3Client.count("SELECT count(*) FROM entityfieldmapping m JOIN entitydefinition d ON d.entity_id = m.entity_id"
                + " WHERE m.field_id = " + id + " AND d.api_name = 'user'"));

        // The field takes a value on a user's add and update, shown on the record under the additional-fields holder
        long user = call("POST", "/users", "{\"user\":{\"name\":\"Badge Holder\",\"udf_fields\":{\"udf_badge\":\"B-1\"}}}").getJSONObject("user").getLong("id");
        // The value is stored in the user's row of sduser_fields, in the column the field was
        // given.
        assertEquals(1, V3Client.count("SELECT count(*) FROM sduser_fields WHERE userid = " + user + " AND udf_char1 = 'B-1'"));
        call("PUT", "/users/" + user, "{\"user\":{\"udf_fields\":{\"udf_badge\":\"B-7\"}}}");
        // The PUT's answer is ignored; the later GET must return the new value "B-7".
        assertEquals("B-7", call("GET", "/users/" + user, "{}").getJSONObject("user").getJSONObject("udf_fields").getString("udf_badge"));
        // a user with no row of the field's table yet gets one
        call("PUT", "/users/100", "{\"user\":{\"udf_fields\":{\"udf_badge\":\"B-8\"}}}");
        assertEquals("B-8", call("GET", "/users/100", "{}").getJSONObject("user").getJSONObject("udf_fields").getString("udf_badge"));
        // The field shows up in the user metainfo, nested under the udf_fields holder's own
        // fields.
        assertTrue(call("GET", "/users/metainfo", "{}").getJSONObject("metainfo").getJSONObject("fields").getJSONObject("udf_fields")
                .getJSONObject("fields").has("udf_badge"));
        long userModule = V3Client.count("SELECT entity_id FROM entitydefinition WHERE api_name = 'user'");
        // The template puts udf_badge into its layout and gives it "B-1" as a default value under
        // the record's udf_fields.
        JSONObject template = call("POST", "/modules/" + userModule + "/templates", "{\"template\":{\"name\":\"Badge default\",\"module\":{\"id\":"
                + userModule + "},\"layouts\":[{\"sections\":[{\"fields\":[{\"name\":\"udf_badge\"}]}]}],\"user\":{\"udf_fields\":{\"udf_badge\":\"B-1\"}}}}");
        assertEquals(201, api.status, template.toString());
        // The default value is saved in templatefieldvalues against the field's id.
        assertEquals(1, V3Client.count("SELECT count(*) FROM templatefieldvalues WHERE field_id = " + id + " AND default_value = 'B-1'"));
        long templateId = template.getJSONObject("template").getLong("id");
        // Deletes the template's values before the template row, in one execute call holding two
        // statements.
        V3Client.sql("DELETE FROM templatefieldvalues WHERE template_id = " + templateId + "; DELETE FROM templatedefinition WHERE template_id = " + templateId);
        JSONObject unknownType = call("POST", "/udf_fields",
                "{\"udf_field\":{\"display_name\":\"Odd\",\"name\":\"odd\",\"field_type\":\"Hologram\",\"module\":{\"name\":\"user\"}}," + MODULE + "}");
        // An unknown field_type is refused with code 4001, and the first message names field_type
        // as the field at fault.
        assertEquals("4001", V3Client.failure(unknownType), unknownType.toString());
        assertEquals("field_type", unknownType.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));

        JSONObject field = call("GET", "/udf_fields/" + id, "{" + MODULE + "}");
        assertEquals(200, api.status, field.toString());
        assertEquals("Badge", field.getJSONObject("udf_field").getString("display_name"));
        // The read answer names the field's module as "user".
        assertEquals("user", field.getJSONObject("udf_field").getJSONObject("module").getString("name"));

        JSONObject edited = call("PUT", "/udf_fields/" + id, "{\"udf_field\":{\"display_name\":\"Badge number\",\"field_type\":\"Single Line\"," + MODULE + "}," + MODULE + "}");
        assertEquals(200, api.status, edited.toString());
        // The new display name is saved as the ColumnAliases aliasname.
        assertEquals(1, V3Client.count("SELECT count(*) FROM columnaliases WHERE columnaliasesid = " + id + " AND aliasname = 'Badge number'"));

        JSONArray history = call("GET", "/udf_fields/" + id + "/history", "{" + MODULE + "}").getJSONArray("history");
        assertEquals(200, api.status);
        // The newest history entry is the last one in the array, and it is attributed to the
        // seeded administrator by first name.
        assertEquals("Field Admin", history.getJSONObject(history.length() - 1).getJSONObject("by").getString("name"));

        // deleting removes the field and its module mapping; the column stays (see the README)
        JSONObject deleted = call("DELETE", "/udf_fields/" + id, "{" + MODULE + "}");
        assertEquals(200, api.status, deleted.toString());
        // After the delete neither the ColumnAliases row nor the module mapping remains.
        assertEquals(0, V3Client.count("SELECT count(*) FROM columnaliases WHERE columnaliasesid = " + id));
        assertEquals(0, V3Client.count("SELECT count(*) FROM entityfieldmapping WHERE field_id = " + id));
        // The delete is recorded as a 'delete' entry in adminaudithistory, linked to the field
        // through udfhistorymapping.
        assertEquals(1, V3Client.count("SELECT count(*) FROM adminaudithistory h JOIN udfhistorymapping m ON m.historyid = h.historyid"
                + " WHERE m.field_id = " + id + " AND h.operation = 'delete'"));
    }
}
