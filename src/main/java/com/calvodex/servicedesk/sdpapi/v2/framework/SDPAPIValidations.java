package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks the input of a request on the module-executor path.
 */
public class SDPAPIValidations {

    private static SDPAPIValidations instance = null;

    public static synchronized SDPAPIValidations getInstance() {
        if (instance == null) {
            instance = new SDPAPIValidations();
        }
        return instance;
    }

    /**
     * True when every attribute of every input record is one that the executor declares in its field type map;
     * otherwise the first unknown attribute is recorded on the form and a ServiceDeskException is thrown.
     */
    public Boolean invokeAPIInputValidation(SDPAPIForm apiForm) throws Exception {
        Map fieldTypeMap = apiForm.getModuleExecutor().getFieldTypeMap();
        JSONArray inputArray = apiForm.getEntityInputArray();
        for (int i = 0; i < inputArray.length(); i++) {
            JSONObject input = inputArray.getJSONObject(i);
            for (String attribute : input.keySet()) {
                if (!fieldTypeMap.containsKey(attribute)) {
                    apiForm.setFailedEntityAttribute(attribute);
                    throw MessageUtil.getInstance().constructSDException("sdp.api.validation.attribute.invalid");
                }
            }
        }
        return Boolean.TRUE;
    }
}
