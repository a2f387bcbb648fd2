package com.calvodex.servicedesk.v3api.entity;

import org.json.JSONObject;

/**
 * A feature of a module (e.g. "nonlogin"), as the module's "features" entry describes it:
 * {name, display_name, mapping_id, configurations}.
 */
public class SDFeature {

    private final JSONObject featureJSON;

    public SDFeature(JSONObject featureJSON) {
        this.featureJSON = featureJSON;
    }

    public String getName() {
        return featureJSON.getString("name");
    }

    public String getDisplayName() {
        return featureJSON.optString("display_name", getName());
    }

    public Long getMappingId() {
        return featureJSON.has("mapping_id") ? featureJSON.getLong("mapping_id") : null;
    }

    public JSONObject getConfigurations() {
        return featureJSON.optJSONObject("configurations");
    }

    public JSONObject getFeatureJSON() {
        return featureJSON;
    }
}
