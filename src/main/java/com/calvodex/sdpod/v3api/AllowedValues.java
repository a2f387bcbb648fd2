package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.message.EntityMessages;

/**
 * The allowed values of a field: the records that may be chosen (named after the field), with an image token for
 * media fields.
 */
public class AllowedValues extends EntityOrRelationshipResponse {

    private final JSONArray values;
    private String imageToken;

    public AllowedValues(String fieldName, JSONArray values) {
        super(fieldName, false);
        this.values = values != null ? values : new JSONArray();
        this.data = this.values;
        addMessages(new EntityMessages());
    }

    public void setImageToken(String imageToken) {
        this.imageToken = imageToken;
    }

    public String getImageToken() {
        return imageToken;
    }

    /** {<field name>: [values]} */
    public JSONObject getAllowedValuesAsJSON() {
        return new JSONObject().put(name, values);
    }

    /** The values as plain maps of their top-level keys to text. */
    public List<Map<String, String>> get() {
        List<Map<String, String>> list = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.optJSONObject(i);
            if (value == null) {
                continue;
            }
            Map<String, String> map = new HashMap<>();
            for (String key : value.keySet()) {
                Object item = value.get(key);
                map.put(key, item == JSONObject.NULL ? null : String.valueOf(item));
            }
            list.add(map);
        }
        return list;
    }

    @Override
    public JSONObject getResultJSON(EntityOperation operation) {
        JSONObject result = super.getResultJSON(operation);
        if (imageToken != null) {
            result.put("image_token", imageToken);
        }
        return result;
    }
}
