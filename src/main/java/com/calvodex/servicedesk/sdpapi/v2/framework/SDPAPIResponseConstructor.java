package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import org.json.JSONObject;

/**
 * Builds the JSON answer of a request on the module-executor path.
 */
public class SDPAPIResponseConstructor {

    private static SDPAPIResponseConstructor instance = null;

    public static synchronized SDPAPIResponseConstructor getInstance() {
        if (instance == null) {
            instance = new SDPAPIResponseConstructor();
        }
        return instance;
    }

    /**
     * The executor's output plus "response_status": the recorded failure, or success when none was recorded.
     */
    public void invokeResponseConstruction(SDPAPIForm apiForm) {
        JSONObject output = new JSONObject();
        JSONObject outputJson = apiForm.getOutputJson();
        for (String key : outputJson.keySet()) {
            output.put(key, outputJson.get(key));
        }
        JSONObject status = apiForm.getResponseStatus();
        if (status == null) {
            status = new JSONObject();
            status.put("status_code", APICodes.SUCCESS_CODE);
            status.put("status", "success");
        }
        output.put("response_status", status);
        apiForm.setResponseOutput(output);
    }
}
