/*
 * Reads a module association record's values out of its underlying JSON through typed getters,
 * with each field looked up by the JSON key its enum constant carries. Module and association-type
 * references go through refId, which accepts either a bare id or an object holding "id" and turns
 * it into a Long. The names, display name and filters go through text, which maps an absent or
 * JSON-null value to Java null and anything else to its string form. As a result, a filter stored
 * as a nested object comes back as its JSON text.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * A record of the module relationship (association) entity: the source and destination modules,
 * their API names, filters and the association type.
 */
public class ModuleRelationship extends EntityBeanObject {

    /**
     * Each constant carries the JSON key its getter reads, so changing a constant's string changes
     * which key is looked up.
     */
    public enum ModuleRelationshipField {
        SOURCE_API_NAME("source_api_name"),
        SOURCE_API_PLURAL_NAME("source_api_plural_name"),
        DESTINATION_API_NAME("destination_api_name"),
        DESTINATION_API_PLURAL_NAME("destination_api_plural_name"),
        SOURCE_MODULE("source_module"),
        DESTINATION_MODULE("destination_module"),
        SOURCE_FILTER("source_filter"),
        DESTINATION_FILTER("destination_filter"),
        FIELDS("fields"),
        ASSOCIATION_TYPE("association_type"),
        SOURCE_DISPLAY_NAME("source_display_name");

        private final String name;

        ModuleRelationshipField(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public ModuleRelationship(Entity entity, JSONObject json) {
        super(entity, json);
    }

    /**
     * Traces: {"source_module": {"id": 12}} gives 12, {"source_module": 12} gives 12, and
     * {"source_module": "12"} gives 12 through Long.valueOf; a non-numeric string such as "abc"
     * throws NumberFormatException.
     */
    private Long refId(ModuleRelationshipField field) {
        Object value = opt(field.getName());
        if (value instanceof JSONObject) {
            value = ((JSONObject) value).opt("id");
        }
        // Covers a missing key, a JSON null, and an object that has no "id" or whose "id" is null.
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        // Numbers are cut to a long by longValue, so 12.7 becomes 12.
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    private String text(ModuleRelationshipField field) {
        Object value = opt(field.getName());
        // Non-string values are stringified: the number 5 becomes "5" and a filter object becomes
        // its JSON text.
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    public Long getSourceModuleID() {
        return refId(ModuleRelationshipField.SOURCE_MODULE);
    }

    public Long getDestinationModuleID() {
        return refId(ModuleRelationshipField.DESTINATION_MODULE);
    }

    public Long getAssociationTypeID() {
        return refId(ModuleRelationshipField.ASSOCIATION_TYPE);
    }

    public String getSourceApiName() {
        return text(ModuleRelationshipField.SOURCE_API_NAME);
    }

    public String getSourceApiPluralName() {
        return text(ModuleRelationshipField.SOURCE_API_PLURAL_NAME);
    }

    public String getDestinationApiName() {
        return text(ModuleRelationshipField.DESTINATION_API_NAME);
    }

    public String getDestinationApiPluralName() {
        return text(ModuleRelationshipField.DESTINATION_API_PLURAL_NAME);
    }

    public String getSourceDisplayName() {
        return text(ModuleRelationshipField.SOURCE_DISPLAY_NAME);
    }

    /** The source filter as its JSON string, or null. */
    public String getSourceFilter() {
        return text(ModuleRelationshipField.SOURCE_FILTER);
    }

    public String getDestinationFilter() {
        return text(ModuleRelationshipField.DESTINATION_FILTER);
    }

    /**
     * Read by a literal key rather than through the enum; false when the key is absent.
     */
    public boolean getIsInverse() {
        return optBoolean("is_inverse", false);
    }
}
