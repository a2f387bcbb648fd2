package com.calvodex.common.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Constants of custom modules.
 */
public class CustomModuleConstants {

    /**
     * Keys of a module definition that are never shown to users who are not signed in: who made or changed the
     * module and when, and its feature settings.
     */
    public static final List<String> NON_LOGIN_NOT_SUPPORTED_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "created_by", "created_time", "last_updated_by", "last_updated_time", "features"));

    /**
     * The list_info keys a list request of users who are not signed in may use: paging, sorting, the total count,
     * the search criteria and the fields to return (each field is checked against the module's non-login fields).
     */
    public static final Set<String> NON_LOGIN_LIST_INFO_TEMPLATE = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "row_count", "start_index", "page", "sort_field", "sort_order", "get_total_count", "search_criteria", "fields_required")));

    /**
     * How a custom entity is used: a sub-form inside a record, a sub-entity of a module, a configuration entity, or
     * a hidden entity that is not shown in the UI.
     */
    public enum CustomEntityType {
        SUB_FORM,
        SUB_ENTITY,
        CONFIGURATION,
        HIDDEN
    }

    /**
     * The types of additional fields by their ColumnAliases.FIELD_TYPE name, with the API name of the type and
     * whether the field's values are chosen from a list (pick list, radio, multi select, check box).
     */
    public enum CustomFieldType {
        SINGLE_LINE("Single Line", "sline", false),
        MULTI_LINE("Multi Line", "mline", false),
        PICK_LIST("Pick List", "pick", true),
        RADIO("Radio", "pick", true),
        DATE_TIME("Date/Time", "date", false),
        NUMERIC("Numeric", "long", false),
        DECIMAL("Decimal", "decimal", false),
        MULTI_SELECT("MultiSelect", "multiselect", true),
        CHECK_BOX("CheckBox", "multiselect", true),
        ATTACHMENT("Attachment", "attachment", false),
        HTML("Html", "html", false),
        EMAIL("Email", "email", false),
        URL("URL", "url", false),
        COLOR("Color", "color", false),
        PHONE("Phone", "phone", false),
        DATE("Date", "date", false),
        BOOLEAN("Boolean", "boolean", false);

        private final String fieldType;
        private final String apiName;
        private final boolean selectable;

        CustomFieldType(String fieldType, String apiName, boolean selectable) {
            this.fieldType = fieldType;
            this.apiName = apiName;
            this.selectable = selectable;
        }

        /**
         * The type of the FIELD_TYPE name (ignoring case); IllegalArgumentException for an unknown name.
         */
        public static CustomFieldType getFieldType(String fieldType) {
            for (CustomFieldType type : values()) {
                if (type.fieldType.equalsIgnoreCase(fieldType)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown field type : " + fieldType);
        }

        public String getApiName() {
            return apiName;
        }

        public boolean isSelectable() {
            return selectable;
        }

        /**
         * The ColumnAliases.FIELD_TYPE name of the type ("Single Line", "Pick List", ...).
         */
        public String getFieldName() {
            return fieldType;
        }

        /**
         * The label of the kind of field shown to administrators (ColumnAliases.ADMINLABEL), which reports map to a
         * column data type: "Numeric Field", "Decimal Field", "Date/Time Field", "Boolean Field", else "Text Field".
         */
        public String getAdminLabel() {
            switch (this) {
                case NUMERIC:
                    return "Numeric Field";
                case DECIMAL:
                    return "Decimal Field";
                case DATE:
                case DATE_TIME:
                    return "Date/Time Field";
                case BOOLEAN:
                    return "Boolean Field";
                default:
                    return "Text Field";
            }
        }

        /**
         * The API data type of a field of this type (ColumnAliases.API_FIELD_TYPE), a FieldType name: STRING, LONG,
         * DOUBLE, BOOLEAN, DATETIME, HTML, ATTACHMENT, MULTI_SELECT.
         */
        public String getApiType() {
            switch (this) {
                case NUMERIC:
                    return "LONG";
                case DECIMAL:
                    return "DOUBLE";
                case BOOLEAN:
                    return "BOOLEAN";
                case DATE:
                case DATE_TIME:
                    return "DATETIME";
                case HTML:
                    return "HTML";
                case ATTACHMENT:
                    return "ATTACHMENT";
                case MULTI_SELECT:
                case CHECK_BOX:
                    return "MULTI_SELECT";
                default:
                    return "STRING";
            }
        }

        /**
         * The data type of the column that holds a field of this type, as the schema metadata names it (CHAR,
         * BIGINT, DOUBLE, BOOLEAN, NCLOB for long text).
         */
        public String getDBDataType() {
            switch (this) {
                case NUMERIC:
                case DATE:
                case DATE_TIME:
                case ATTACHMENT:
                    return "BIGINT";
                case DECIMAL:
                    return "DOUBLE";
                case BOOLEAN:
                    return "BOOLEAN";
                case MULTI_LINE:
                case HTML:
                    return "NCLOB";
                default:
                    return "CHAR";
            }
        }
    }
}
