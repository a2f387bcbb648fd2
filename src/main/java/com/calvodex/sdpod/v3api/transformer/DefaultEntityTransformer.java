package com.calvodex.sdpod.v3api.transformer;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;

/**
 * The transformer of every entity: a reference is stored as the referred id and shown as
 * {"id": ...}; a "json" field is stored as its JSON text; a boolean given as text is stored as
 * Boolean; other values pass through.
 */
public class DefaultEntityTransformer implements EntityTransformer {

    protected final Entity entity;

    public DefaultEntityTransformer(Entity entity) {
        this.entity = entity;
    }

    @Override
    public void putInJSONObject(EntityBeanObject bean, Field field, Object storedValue, Object context) throws Exception {
        if (storedValue == null || storedValue == JSONObject.NULL) {
            bean.put(field, JSONObject.NULL);
            return;
        }
        if (field.getFieldType() == FieldType.REFERED_FIELD) {
            if (storedValue instanceof JSONObject || storedValue instanceof JSONArray) {
                bean.put(field, storedValue);
            } else {
                JSONObject ref = EntityBeanObject.getNewBeanObject(field.getRefEntity(), null);
                ref.put("id", storedValue instanceof Number ? storedValue : Long.valueOf(storedValue.toString()));
                bean.put(field, ref);
            }
            return;
        }
        if ("json".equals(field.getType()) && storedValue instanceof String) {
            String text = ((String) storedValue).trim();
            bean.put(field, text.startsWith("[") ? new JSONArray(text) : new JSONObject(text));
            return;
        }
        bean.put(field, FieldTypes.valueOf(field, storedValue));
    }

    @Override
    public Object getValueToStore(Field field, Object apiValue) throws Exception {
        if ("json".equals(field.getType())) {
            return apiValue == null || apiValue == JSONObject.NULL ? null : apiValue.toString();
        }
        return FieldTypes.valueOf(field, apiValue);
    }

    /**
     * Checks the field of a criteria JSON ({field, condition, value}) against the entity and turns
     * a reference value given as an object into its id.
     */
    public void getTransformedCriteriaValue(String fieldName, JSONObject criteriaJSON, Entity criteriaEntity) throws Exception {
        Field field = criteriaEntity.getFieldByName(fieldName);
        if (field == null) {
            throw new IllegalArgumentException("Unknown field " + fieldName + " of " + criteriaEntity.getName());
        }
        Object value = criteriaJSON.opt("value");
        if (value instanceof JSONObject && ((JSONObject) value).has("id")) {
            criteriaJSON.put("value", ((JSONObject) value).get("id"));
        }
    }
}
