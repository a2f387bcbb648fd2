package com.calvodex.servicedesk.v3api.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A custom operation of a module, from the module's "operations" entry: {name, is_default,
 * method, custom_function, without_id, custom_input, required_fields: [{field_name, form_field,
 * default_value, mandatory}], required_sub_entity_fields: {field: [...]}}.
 */
public class SDOperation {

    private final JSONObject operationJSON;

    public SDOperation(JSONObject operationJSON) {
        this.operationJSON = operationJSON;
    }

    public String getName() {
        return operationJSON.getString("name");
    }

    public boolean isDefault() {
        return operationJSON.optBoolean("is_default", false);
    }

    /** The HTTP method the operation answers (GET, POST, PUT, DELETE). */
    public String getMethod() {
        return operationJSON.optString("method", "GET");
    }

    /** The id of the custom function the operation runs, or null. */
    public Long getCustomFunction() {
        return operationJSON.has("custom_function") && !operationJSON.isNull("custom_function") ? operationJSON.getLong("custom_function") : null;
    }

    public boolean isWithoutID() {
        return operationJSON.optBoolean("without_id", false);
    }

    public JSONObject getCustomInput() {
        return operationJSON.optJSONObject("custom_input");
    }

    public List<JSONObject> getRequiredFields() {
        return toList(operationJSON.optJSONArray("required_fields"));
    }

    public Map<String, List<JSONObject>> getRequiredSubEntityFields() {
        Map<String, List<JSONObject>> map = new HashMap<String, List<JSONObject>>();
        JSONObject subFields = operationJSON.optJSONObject("required_sub_entity_fields");
        if (subFields != null) {
            for (String key : subFields.keySet()) {
                map.put(key, toList(subFields.getJSONArray(key)));
            }
        }
        return map;
    }

    private static List<JSONObject> toList(JSONArray arr) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                list.add(arr.getJSONObject(i));
            }
        }
        return list;
    }
}
