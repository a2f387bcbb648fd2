package com.calvodex.sdpod.v3api.entity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Converts an input value to the Java type that a field of the given kind holds.
 */
public final class FieldTypes {

    private FieldTypes() {
    }

    /**
     * The value converted for the field: numbers to Long/Integer/Double, "true"/"false" to Boolean,
     * a reference to its id (a Long, or the text of a text id such as "high"), a date read from a DATE column to its epoch milliseconds; JSON-null stays null.
     * A value that does not fit throws.
     */
    public static Object valueOf(Field field, Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (field.isCollection() && value instanceof JSONArray) {
            return value;
        }
        switch (field.getFieldType()) {
            case REFERED_FIELD:
                if (value instanceof JSONObject) {
                    JSONObject ref = (JSONObject) value;
                    return ref.has("id") ? refId(ref.get("id")) : ref;
                }
                return refId(value);
            case LONG:
            case DATE:
            case DATETIME:
                if (value instanceof JSONObject) {
                    return Long.valueOf(((JSONObject) value).get("value").toString());
                }
                if (value instanceof java.util.Date) {
                    // a DATE or TIMESTAMP column read back: its epoch milliseconds
                    return ((java.util.Date) value).getTime();
                }
                return Long.valueOf(value.toString());
            case INTEGER:
                return Integer.valueOf(value.toString());
            case DOUBLE:
                return Double.valueOf(value.toString());
            case BOOLEAN:
                if (value instanceof Boolean) {
                    return value;
                }
                String s = value.toString();
                if (!"true".equalsIgnoreCase(s) && !"false".equalsIgnoreCase(s)) {
                    throw new IllegalArgumentException("Not a boolean: " + s);
                }
                return Boolean.valueOf(s);
            case CRITERIA:
                return value instanceof String ? new JSONArray((String) value) : value;
            default:
                return value.toString();
        }
    }

    private static Object refId(Object id) {
        String text = id.toString();
        return text.matches("-?[0-9]+") ? (Object) Long.valueOf(text) : text;
    }
}
