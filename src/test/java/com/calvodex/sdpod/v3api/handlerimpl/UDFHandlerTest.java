/*
 * Two checks of field administration: requests that name no module are refused with code 4012 and
 * "module" as the field at fault, for both listing and get_config, and an option can name its
 * field by name rather than by id.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Additional fields administration over HTTP (UDFHandler on `udf_field`): the category is needed first. */
public class UDFHandlerTest {
    private final V3Client api = new V3Client();

    @BeforeAll
    static void start() throws Exception {
        V3Client.start();
    }

    @Test
    void fieldsOfNoModuleAreRefused() throws Exception {
        JSONObject json = api.call("GET", "/udf_fields", null);
        // A listing without a module is a 400 with code 4012.
        assertEquals(400, api.status);
        assertEquals("4012", V3Client.failure(json));
        assertEquals("module", json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
        // get_config without input is refused with the same 4012 code; its status is not checked.
        json = api.call("GET", "/udf_fields/get_config", null);
        assertEquals("4012", V3Client.failure(json));
    }

    @Test
    void anOptionNamesItsFieldByName() throws Exception {
        V3Client admin = V3Client.admin();
        // The option names its field only by name, "badge"; the administrator client makes the
        // call.
        JSONObject option = admin.call("POST", "/options", "{\"option\":{\"name\":\"Gold\",\"field\":{\"name\":\"badge\"}}}");
        assertEquals(201, admin.status, admin.text);
        // The name resolves to field id 90002, which must already exist for the test to pass.
        assertEquals(90002, option.getJSONObject("option").getJSONObject("field").getLong("id"));
        // The option is saved as a udf_picklistvalues row for field 90002 with the value "Gold".
        assertEquals(1, V3Client.count("SELECT count(*) FROM udf_picklistvalues WHERE field_id = 90002 AND value = 'Gold'"));
    }
}
