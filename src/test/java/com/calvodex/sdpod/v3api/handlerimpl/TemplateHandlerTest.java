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
        JSONObject added = api.call("POST", "/modules/" + userModule + "/templates", "{\"template\":{\"name\":\"New joiner\",\"module\":{\"id\":" + userModule + "},\"layouts\":[]}}");
        assertEquals(201, api.status, api.text);
        assertEquals("New joiner", added.getJSONObject("template").getString("name"));
        JSONArray templates = api.call("GET", "/modules/" + userModule + "/templates", null).getJSONArray("templates");
        assertEquals(1, templates.length());
        assertEquals(0, api.call("GET", "/modules/" + softwareModule + "/templates", null).getJSONArray("templates").length());
    }
}
