package com.calvodex.sdpod.v3api;

/**
 * One changed field (or column) of a record: its old and new value; for a dynamic field also the holder it is in.
 */
public class FieldDiff {

    private final String fieldOrColName;
    private final String udfHolderName;
    private final Object oldValue;
    private final Object newValue;

    public FieldDiff(String fieldOrColName, Object oldValue, Object newValue) {
        this(fieldOrColName, null, oldValue, newValue);
    }

    public FieldDiff(String fieldOrColName, String udfHolderName, Object oldValue, Object newValue) {
        this.fieldOrColName = fieldOrColName;
        this.udfHolderName = udfHolderName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getFieldOrColName() {
        return fieldOrColName;
    }

    public String getUdfHolderName() {
        return udfHolderName;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
