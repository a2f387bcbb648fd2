package com.calvodex.servicedesk.utils;

import org.json.JSONObject;

/**
 * A field placed in a section of a form layout: {"name": api name, "id": field id, ...} (a plain string is the
 * name alone).
 */
public class LayoutField {

    private final JSONObject fieldJson;

    public LayoutField(Object field) {
        this.fieldJson = field instanceof JSONObject ? (JSONObject) field : new JSONObject().put("name", String.valueOf(field));
    }

    public String getName() {
        return fieldJson.optString("name", null);
    }

    public Long getId() {
        return fieldJson.has("id") && !fieldJson.isNull("id") ? fieldJson.optLong("id") : null;
    }
}
