/*
 * Tests of the module endpoints, sent over HTTP through V3Client: listing all modules, filtering
 * them by category, reading a custom module's form, and the two refusals of get_feature_config.
 * Tests that need a module id look it up in entitydefinition by api_name first, because the ids
 * come from the seeded database and are not fixed in the code. The client keeps the status and raw
 * text of its latest response, and the asserts read those values right after each call.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The module/form customizer's operations over HTTP (ModuleHandler on `module`). */
public class ModuleHandlerTest {
    /**
     * One client per test instance; each call overwrites status and text, so every assert on
     * api.status refers to the call just before it.
     */
    private final V3Client api = new V3Client();

    @BeforeAll
    static void start() throws Exception {
        // V3Client.start only boots the server while its shared headers are unset, so each test
        // class can call it in @BeforeAll.
        V3Client.start();
    }

    @Test
    void allModulesAreListedByDisplayName() throws Exception {
        JSONArray modules = api.call("GET", "/modules/get_all_modules", null).getJSONArray("modules");
        assertEquals(200, api.status);
        JSONObject user = null;
        for (int i = 0; i < modules.length(); i++) {
            if (i > 0) {
                // Compares neighbouring entries without regard to case: "Assets" followed by
                // "changes" passes because compareToIgnoreCase is negative, while any descending
                // pair fails the test.
                assertEquals(true, modules.getJSONObject(i - 1).getString("display_name").compareToIgnoreCase(modules.getJSONObject(i).getString("display_name")) <= 0);
            }
            if ("user".equals(modules.getJSONObject(i).getString("name"))) {
                user = modules.getJSONObject(i);
            }
        }
        // If no module is named "user", user stays null and this line throws, which also fails the
        // test.
        assertEquals("users", user.getString("api_plural_name"));
    }

    @Test
    void featureConfigOfAFeatureTheModuleLacksIsRefused() throws Exception {
        // count returns the first column of the first row, so here it yields the module's id
        // rather than a number of rows.
        long userModule = V3Client.count("SELECT entity_id FROM entitydefinition WHERE api_name = 'user'");
        JSONObject json = api.call("GET", "/modules/" + userModule + "/get_feature_config", "{\"get_feature_config\":{\"name\":\"NONLOGIN\"}}");
        // Asking the user module for the NONLOGIN feature must give HTTP 403 carrying status code
        // 4002.
        assertEquals(403, api.status, api.text);
        assertEquals("4002", V3Client.failure(json));
    }
    /** The category filter keeps that category's modules (seeded modules without one included in the scan). */
    @Test
    void modulesAreFilteredByCategory() throws Exception {
        JSONArray modules = api.call("GET", "/modules/get_all_modules", "{\"category\":{\"name\":\"custom_module\"}}").getJSONArray("modules");
        assertEquals(200, api.status, api.text);
        // Exactly two modules belong to custom_module; the contains checks look for the quoted
        // names anywhere in the raw body.
        assertEquals(2, modules.length(), api.text);
        assertTrue(api.text.contains("\"cm_device\"") && api.text.contains("\"cm_visitor\""), api.text);
    }

    @Test
    void featureConfigWithoutInputAsksForTheName() throws Exception {
        long userModule = V3Client.count("SELECT entity_id FROM entitydefinition WHERE api_name = 'user'");
        JSONObject json = api.call("GET", "/modules/" + userModule + "/get_feature_config", null);
        // With null input no input_data parameter is sent at all, and the refusal must carry code
        // 4012; the HTTP status is not checked here.
        assertEquals("4012", V3Client.failure(json), api.text);
    }

    @Test
    void formOfACustomModuleCarriesItsFeaturesAndTheirConfigurationForm() throws Exception {
        long visitors = V3Client.count("SELECT entity_id FROM entitydefinition WHERE api_name = 'cm_visitor'");
        JSONArray features = api.call("GET", "/modules/" + visitors + "/form", null).getJSONObject("form").getJSONArray("features");
        assertEquals(200, api.status, api.text);
        // Relies on the non-login feature being the first entry of the form's features.
        JSONObject nonLogin = features.getJSONObject(0);
        assertEquals("Non-login access", nonLogin.getString("display_name"));
        JSONObject form = nonLogin.getJSONObject("configuration_metainfo");
        // Walks template, then first layout, then first section, then first field, and expects
        // that field to be non_login_fields.
        assertEquals("non_login_fields", form.getJSONObject("template").getJSONArray("layouts").getJSONObject(0).getJSONArray("sections")
                .getJSONObject(0).getJSONArray("fields").getJSONObject(0).getString("name"));
    }
}
