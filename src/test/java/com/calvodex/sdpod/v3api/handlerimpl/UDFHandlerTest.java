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
        assertEquals(400, api.status);
        assertEquals("4012", V3Client.failure(json));
        assertEquals("module", json.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
        json = api.call("GET", "/udf_fields/get_config", null);
        assertEquals("4012", V3Client.failure(json));
    }
}
