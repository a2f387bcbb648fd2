/*
 * Calls SDPAPIV2Util.makeInternalAPIV3Call directly, without HTTP. Each call passes an operation
 * name, a navigation list of entity and id maps, and optional input JSON, and gets back the same
 * response shape the HTTP API returns. The test adds and lists sections, fetches user 100, then
 * checks the messages for an unknown module and an empty navigation list.
 */
package com.calvodex.servicedesk.sdpapi.v2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.testutil.TestServer;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The internal module-executor call, as a caller in the program makes it. */
public class SDPAPIV2UtilTest {

    /**
     * Reads the text of the first message under response_status.
     */
    private static String message(JSONObject output) {
        return output.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message");
    }

    /**
     * Builds a one-step navigation list: the entity's plural name and an id, left null for the
     * whole collection.
     */
    private static LinkedList<HashMap<String, Object>> target(String entity, Long id) {
        HashMap<String, Object> target = new HashMap<>();
        target.put("entity", entity);
        target.put("id", id);
        return new LinkedList<>(java.util.List.of(target));
    }

    @Test
    void internalCallsReachTheEntitiesAndReportBadModulesAndNavigation() throws Exception {
        TestServer.start(java.util.Collections.emptyMap());
        JSONObject section = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("add", target("sections", null),
                new JSONObject("{\"section\":{\"name\":\"Internal\"}}"));
        long id = section.getJSONObject("section").getLong("id");
        JSONObject output = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET_ALL", target("sections", null), null);
        assertEquals("success", output.getJSONObject("response_status").getString("status"));
        // The new section is expected at index 0 of the default list.
        assertEquals(id, output.getJSONArray("sections").getJSONObject(0).getLong("id"));
        TestServer.technicianKey();
        output = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET", target("users", 100L), null);
        assertEquals("Tech One", output.getJSONObject("user").getString("name"));

        output = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET_ALL", target("no_such_module", null), null);
        assertEquals("The module is not supported by this API.", message(output));
        // An empty navigation list yields the invalid-URL message, not the unsupported-module one.
        output = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET_ALL", new LinkedList<>(), null);
        assertEquals("The URL is not valid.", message(output));
    }
}
