package com.calvodex.sdpod.v3api.entity;

/**
 * The kind of value a field holds, as the handlers and validators test it.
 */
public enum FieldType {
    REFERED_FIELD, STRING, LONG, INTEGER, DOUBLE, BOOLEAN, DATE, DATETIME, HTML, ATTACHMENT, MULTI_SELECT, COLOR, CRITERIA, UNKNOWN;

    public static boolean isDate(FieldType type) {
        return type == DATE || type == DATETIME;
    }

    /** The field type for a data type of the entity metadata ("long", "string", "datetime" ...). */
    static FieldType forDataType(String dataType) {
        if (dataType == null) {
            return UNKNOWN;
        }
        switch (dataType.toLowerCase()) {
            case "string":
            case "password":
            case "char":
                return STRING;
            case "long":
            case "bigint":
                return LONG;
            case "int":
            case "integer":
                return INTEGER;
            case "double":
            case "decimal":
                return DOUBLE;
            case "boolean":
                return BOOLEAN;
            case "date":
                return DATE;
            case "datetime":
                return DATETIME;
            case "html":
                return HTML;
            case "attachment":
                return ATTACHMENT;
            case "color":
                return COLOR;
            case "criteria":
                return CRITERIA;
            default:
                return UNKNOWN;
        }
    }
}
