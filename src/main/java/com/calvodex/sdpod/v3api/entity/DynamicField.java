package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A field defined at run time (an additional field of a UDF holder, or a transient field for a
 * preview), described by a JSON object with the keys: name, display_name, column_name, table_name,
 * field_type or type, entity (the referred entity's name, or reference_entity {name}), is_collection,
 * criteria (a rule as JSON object/array, or its string form) and id.
 */
public class DynamicField extends Field {

    private final Field udfHolder;
    private final Object criteria;

    public DynamicField(Field udfHolder, JSONObject definition, Object criteria) {
        super(udfHolder == null ? null : udfHolder.getEntity(), normalise(definition));
        this.udfHolder = udfHolder;
        this.criteria = criteria != null ? criteria : parseCriteria(definition.opt("criteria"));
    }

    public DynamicField(Entity entity, JSONObject definition) {
        super(entity, normalise(definition));
        this.udfHolder = null;
        this.criteria = parseCriteria(definition.opt("criteria"));
    }

    private static JSONObject normalise(JSONObject definition) {
        JSONObject meta = new JSONObject(definition.toString());
        if (!meta.has("column") && meta.has("column_name")) {
            meta.put("column", meta.get("column_name"));
        }
        if (!meta.has("table") && meta.has("table_name")) {
            meta.put("table", meta.get("table_name"));
        }
        if (!meta.has("ref_entity")) {
            Object ref = meta.has("entity") ? meta.get("entity") : meta.opt("reference_entity");
            if (ref instanceof JSONObject) {
                ref = ((JSONObject) ref).optString("name", null);
            }
            if (ref instanceof String) {
                meta.put("ref_entity", ref);
            }
        }
        if (!meta.has("collection") && meta.has("is_collection")) {
            meta.put("collection", meta.get("is_collection"));
        }
        if (!meta.has("name")) {
            meta.put("name", meta.optString("api_name", "dynamic_field"));
        }
        return meta;
    }

    private static Object parseCriteria(Object value) {
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.startsWith("[")) {
                return new org.json.JSONArray(s);
            }
            if (s.startsWith("{")) {
                return new JSONObject(s);
            }
            return null;
        }
        return value == JSONObject.NULL ? null : value;
    }

    public Field getUdfHolder() {
        return udfHolder;
    }

    /** The rule (JSONObject or JSONArray) that narrows the referred records, or null. */
    public Object getCriteria() {
        return criteria;
    }

    @Override
    public Entity getRefEntity() {
        return super.getRefEntity();
    }

    /** The kind of the field from its data type (its field_type names the additional-field type, e.g. "Single Line"). */
    @Override
    public FieldType getFieldType() {
        return getRefEntityName() != null ? FieldType.REFERED_FIELD : FieldType.forDataType(getType());
    }

    @Override
    public boolean isDynamicField() {
        return true;
    }
}
