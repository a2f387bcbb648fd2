package com.calvodex.sdpod.v3api.rule;

import org.json.JSONObject;

/**
 * The value a condition compares with: a single value, null, or a JSON array of values (in, between).
 */
public class BaseType extends Expression {

    private final Object value;

    private BaseType(Object value) {
        this.value = value;
    }

    /** The value as a base type; JSON null becomes null. */
    public static BaseType getBaseType(Object value) {
        return new BaseType(value == JSONObject.NULL ? null : value);
    }

    public Object getValue() {
        return value;
    }
}
