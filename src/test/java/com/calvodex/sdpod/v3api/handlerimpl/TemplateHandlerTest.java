/*
 * Tests templates nested under a module: creating and listing them per module with the default
 * technician, then, as the administrator, switching the default, copying and reactivating. Results
 * are checked both in the responses and directly in templatedefinition through V3Client.count.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Templates of a module over HTTP (TemplateHandler on `template`, nested under /modules/{id}/templates). */
public class TemplateHandlerTest {
    private final V3Client api = new V3Client();

    @BeforeAll
    static void start() throws Exception {
        V3Client.start();
    }

    @Test
    void templatesAreSavedAndListedPerModule() throws Exception {
        long userModule = V3Client.count("SELECT entity_id FROM entitydefinition WHERE api_name = 'user'");
        long softwareModule = V3Client.count("SELECT entity_id FROM entitydefinition WHERE api_name = 'software'");
        // The module id appears both in the path and in the template's own module object.
        JSONObject added = api.call("POST", "/modules/" + userModule + "/templates", "{\"template\":{\"name\":\"New joiner\",\"module\":{\"id\":" + userModule + "},\"layouts\":[]}}");
        assertEquals(201, api.status, api.text);
        assertEquals("New joiner", added.getJSONObject("template").getString("name"));
        JSONArray templates = api.call("GET", "/modules/" + userModule + "/templates", null).getJSONArray("templates");
        // One template is expected, which holds only if the user module has no other template in
        // the shared database when this runs.
        assertEquals(1, templates.length());
        // The software module lists none, showing that the listing is limited to the module in the
        // path.
        assertEquals(0, api.call("GET", "/modules/" + softwareModule + "/templates", null).getJSONArray("templates").length());
    }
    /** A new default template unsets the old one; copy_template and activate write through the module's templates. */
    @Test
    void defaultSwitchCopyAndActivate() throws Exception {
        // This local client shadows the field, so every call in this test uses the administrator's
        // key.
        V3Client api = V3Client.admin();
        long module = V3Client.count("SELECT entity_id FROM entitydefinition WHERE api_name = 'orguser'");
        String path = "/modules/" + module + "/templates";
        long first = api.call("POST", path, "{\"template\":{\"name\":\"First\",\"is_default\":true,\"module\":{\"id\":" + module + "},\"layouts\":[]}}")
                .getJSONObject("template").getLong("id");
        long second = api.call("POST", path, "{\"template\":{\"name\":\"Second\",\"is_default\":true,\"module\":{\"id\":" + module + "},\"layouts\":[]}}")
                .getJSONObject("template").getLong("id");
        // Only the second POST's status is checked; its id and the first one's feed the default
        // checks below.
        assertEquals(201, api.status, api.text);
        assertEquals(1, V3Client.count("SELECT count(*) FROM templatedefinition WHERE template_id = " + second + " AND is_default"));
        // Saving a second default clears is_default on the first, leaving one default for the
        // module.
        assertEquals(0, V3Client.count("SELECT count(*) FROM templatedefinition WHERE template_id = " + first + " AND is_default"));

        api.call("PUT", path + "/" + first + "/copy_template", "{\"copy_template\":{\"number_of_copies\":1}}");
        assertEquals(200, api.status, api.text);
        // In the SQL, \_ makes the underscore literal, so the pattern matches names starting with
        // "First_"; one copy is expected for number_of_copies 1.
        assertEquals(1, V3Client.count("SELECT count(*) FROM templatedefinition WHERE templatename LIKE 'First\\_%'"));
        // Soft-deletes the first template directly in SQL so that activate has a deletion to undo.
        V3Client.sql("UPDATE templatedefinition SET isdeleted = true WHERE template_id = " + first);
        api.call("PUT", path + "/" + first + "/activate", null);
        assertEquals(200, api.status, api.text);
        // After activate no row of the first template remains marked isdeleted.
        assertEquals(0, V3Client.count("SELECT count(*) FROM templatedefinition WHERE template_id = " + first + " AND isdeleted"));
    }
}
