/*
 * Static helpers that answer field questions about an entity by scanning its fields with the Field
 * predicates. List results are new lists in metadata field order. Null handling differs per
 * method: getFields, getFieldByName, getUDFHolderFields and getRelationshipField accept a null
 * entity, while the others dereference it and throw NullPointerException.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Look-ups over the fields of an entity.
 */
public final class EntityFields {

    private EntityFields() {
    }

    public static List<Field> getFields(Entity entity) {
        return entity == null ? new ArrayList<Field>() : entity.getFields();
    }

    public static Map<String, Field> getFieldMap(Entity entity) {
        // Copies the read-only view into a new map the caller may change, keeping field order.
        return new LinkedHashMap<String, Field>(entity.getFieldMap());
    }

    public static Field getFieldByName(Entity entity, String fieldName) {
        return entity == null ? null : entity.getFieldByName(fieldName);
    }

    /**
     * Matching ignores case and the first match in field order wins; a null columnName matches
     * nothing, since equalsIgnoreCase(null) is false.
     */
    public static Field getFieldByColumnName(Entity entity, String columnName) {
        for (Field field : entity.getFields()) {
            if (field.getColumnName() != null && field.getColumnName().equalsIgnoreCase(columnName)) {
                return field;
            }
        }
        return null;
    }

    public static Field getIdentifierField(Entity entity) {
        return entity.getIdentifierField();
    }

    public static List<Field> getHtmlFields(Entity entity) {
        List<Field> list = new ArrayList<Field>();
        for (Field field : entity.getFields()) {
            if (field.isHtml()) {
                list.add(field);
            }
        }
        return list;
    }

    public static boolean hasHtmlFields(Entity entity) {
        return !getHtmlFields(entity).isEmpty();
    }

    /** Fields kept out of the history's main query and read separately (large texts). */
    public static List<Field> getPartialFields(Entity entity) {
        List<Field> list = new ArrayList<Field>();
        for (Field field : entity.getFields()) {
            // Counts fields that are HTML or are saved as attachments.
            if (field.isHtml() || field.saveAsAttachment()) {
                list.add(field);
            }
        }
        return list;
    }

    /** The field of the parent entity that refers to the child entity (the URL relationship). */
    public static Field getRelationshipField(Entity parent, Entity child) {
        if (parent == null || child == null) {
            return null;
        }
        // First pass prefers a field that refers to the child and is standalone CRUD or a
        // collection; for example, a plain reference that comes before a collection reference
        // loses to the collection.
        for (Field field : parent.getFields()) {
            if (child.getName().equals(field.getRefEntityName()) && (field.isStandaloneCRUD() || field.isCollection())) {
                return field;
            }
        }
        // Second pass falls back to the first field in order that refers to the child at all.
        for (Field field : parent.getFields()) {
            if (child.getName().equals(field.getRefEntityName())) {
                return field;
            }
        }
        return null;
    }

    public static List<Field> getRefEntityFields(Entity entity) {
        List<Field> list = new ArrayList<Field>();
        for (Field field : entity.getFields()) {
            if (field.getRefEntityName() != null) {
                list.add(field);
            }
        }
        return list;
    }

    public static List<Field> getStandaloneCrudFields(Entity entity) {
        List<Field> list = new ArrayList<Field>();
        for (Field field : entity.getFields()) {
            if (field.isStandaloneCRUD()) {
                list.add(field);
            }
        }
        return list;
    }

    public static List<Field> getTranslatedFields(Entity entity) {
        List<Field> list = new ArrayList<Field>();
        for (Field field : entity.getFields()) {
            if (field.isTranslatedPlaceHolder()) {
                list.add(field);
            }
        }
        return list;
    }

    public static List<Field> getUDFHolderFields(Entity entity) {
        List<Field> list = new ArrayList<Field>();
        if (entity == null) {
            return list;
        }
        for (Field field : entity.getFields()) {
            if (field.isUDFFieldHolder()) {
                list.add(field);
            }
        }
        return list;
    }

    /** Group name to the fields held in that group. */
    public static HashMap<String, ArrayList<Field>> getGroupFieldsWithGroupName(Entity entity) {
        // A HashMap, so group order is not kept; each group's list keeps field order, and fields
        // without a group are left out.
        HashMap<String, ArrayList<Field>> map = new HashMap<String, ArrayList<Field>>();
        for (Field field : entity.getFields()) {
            if (field.getGroup() != null) {
                map.computeIfAbsent(field.getGroup(), g -> new ArrayList<Field>()).add(field);
            }
        }
        return map;
    }

    public static List<Field> getDefaultFieldsForListView(Entity entity) {
        List<Field> list = new ArrayList<Field>();
        for (Field field : entity.getFields()) {
            // A field is listed only when it is marked for list view and is not internal, not
            // standalone CRUD and not HTML.
            if (field.isFieldForListView() && !field.isInternal() && !field.isStandaloneCRUD() && !field.isHtml()) {
                list.add(field);
            }
        }
        return list;
    }
}
