package com.calvodex.servicedesk.utils;

import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One configuration field of a feature or a sub-entity (a ConfigurationMeta row, as ConfigurationMetaUtil turns it
 * into JSON): its name and type ("string", "boolean", "refered_field" for a lookup of entity, "criteria" for rules
 * on criteria_entity), i18n display key, help text, default (placeholder), allowed values, parent field for the
 * rows of a sub-form, and constraints. The constraints object may narrow what a field offers:
 * "field_names", "field_types" and "display_types" (arrays) filter the fields listed for $(cm_field_names) or
 * criteria, and "criteria_fields" ({entity: [field names]}) names the criteria fields of an entity.
 */
public class ConfigField extends Field {

    private final JSONObject config;
    private final List<ConfigField> childFields = new ArrayList<>();

    public ConfigField(JSONObject config) {
        super(null, toFieldMeta(config));
        this.config = config;
    }

    private static JSONObject toFieldMeta(JSONObject config) {
        JSONObject meta = new JSONObject(config.toString());
        String type = config.optString("type", "string");
        for (FieldType fieldType : FieldType.values()) {
            if (fieldType.name().equalsIgnoreCase(type)) {
                meta.put("field_type", fieldType.name());
            }
        }
        if (config.has("entity")) {
            meta.put("ref_entity", config.getString("entity"));
        }
        if (config.has("display_key")) {
            meta.put("display_name", SDPAPIUtil.getI18NString(config.getString("display_key")));
        }
        meta.put("internal", config.optBoolean("is_internal", false));
        return meta;
    }

    /**
     * The field's definition as read (the ConfigurationMeta row's JSON).
     */
    public JSONObject getConfig() {
        return config;
    }

    public String getHelpText() {
        return config.optString("help_text", null);
    }

    /**
     * The placeholder, for example "$(cm_field_names)" or "$(cm_field_meta)"; null when none.
     */
    public String getDefaultValue() {
        return config.optString("default", null);
    }

    /**
     * The name of the sub-form field this field is a row field of; null for a top-level field.
     */
    public String getParentField() {
        return config.optString("parent_field", null);
    }

    public List<ConfigField> getChildFields() {
        return childFields;
    }

    public void addChildField(ConfigField childField) {
        childFields.add(childField);
    }

    public String getCriteriaEntity() {
        return config.optString("criteria_entity", null);
    }

    /**
     * The fields of the entity that criteria may use; null for all of them.
     */
    public List<String> getCriteriaFields(String entityName) {
        JSONObject constraints = config.optJSONObject("constraints");
        JSONObject criteriaFields = constraints == null ? null : constraints.optJSONObject("criteria_fields");
        JSONArray names = criteriaFields == null ? null : criteriaFields.optJSONArray(entityName);
        if (names == null) {
            return null;
        }
        List<String> fields = new ArrayList<>();
        for (int i = 0; i < names.length(); i++) {
            fields.add(names.getString(i));
        }
        return fields;
    }

    public boolean isFieldNameAllowed(String fieldName) {
        return isAllowed("field_names", fieldName);
    }

    public boolean isFieldTypeAllowed(String fieldType) {
        return isAllowed("field_types", fieldType);
    }

    public boolean isFieldDisplayTypeAllowed(String displayType) {
        return isAllowed("display_types", displayType);
    }

    private boolean isAllowed(String constraint, String value) {
        JSONObject constraints = config.optJSONObject("constraints");
        JSONArray allowed = constraints == null ? null : constraints.optJSONArray(constraint);
        return allowed == null || allowed.toList().contains(value);
    }
}
