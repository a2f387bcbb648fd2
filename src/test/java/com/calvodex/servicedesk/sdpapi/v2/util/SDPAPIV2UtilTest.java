package com.calvodex.servicedesk.sdpapi.v2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.testutil.TestServer;

import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The internal module-executor call, as a caller in the program makes it. */
public class SDPAPIV2UtilTest {

    private static String message(JSONObject output) {
        return output.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message");
    }

    @Test
    void internalCallsReportModulesWithoutExecutorAndBadNavigation() throws Exception {
        TestServer.installLayout();
        LinkedList<HashMap<String, Object>> navigation = new LinkedList<>();
        HashMap<String, Object> target = new HashMap<>();
        target.put("entity", "sections");
        navigation.add(target);
        JSONObject output = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET_ALL", navigation, null);
        assertEquals("failed", output.getJSONObject("response_status").getString("status"));
        assertEquals("The module is not supported by this API.", message(output));

        output = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET_ALL", new LinkedList<>(), null);
        assertEquals("The URL is not valid.", message(output));
    }
}
