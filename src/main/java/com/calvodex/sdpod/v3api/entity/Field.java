/*
 * Wraps one field's metadata JSON together with its owning entity, and answers each question by
 * reading that JSON on every call, so nothing is cached. Missing keys fall back to defaults: the
 * table to the entity's table, the type to "string", and most flags to false. getFieldType derives
 * the field kind from an explicit key, a reference or the data type, and getMetaInfo combines
 * these readers into the JSON of the metainfo listing.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Table;

/**
 * One field of an entity, described by its entry in the entity metadata: the API name, the table
 * and column that store it, its data type ("long", "int", "string", "boolean", "double", "date",
 * "datetime", "html", "password" ...), the entity it refers to and its flags.
 */
public class Field {

    protected final Entity entity;
    protected final JSONObject meta;

    /**
     * Keeps the given JSON object itself, so later changes to it change what this field reports.
     */
    public Field(Entity entity, JSONObject meta) {
        this.entity = entity;
        this.meta = meta;
    }

    public String getName() {
        // Throws a JSONException when the metadata has no "name" key, unlike the optional readers
        // below.
        return meta.getString("name");
    }

    public Long getId() {
        return meta.has("id") ? meta.getLong("id") : null;
    }

    public Entity getEntity() {
        return entity;
    }

    public String getTableName() {
        // A field stored in another table names it under "table"; without that key the owning
        // entity's main table is used, and the result is null only when the key is missing and
        // there is no entity.
        String table = meta.optString("table", null);
        if (table == null && entity != null) {
            table = entity.getTable();
        }
        return table;
    }

    public Table getTable() {
        return getTableName() == null ? null : Table.getTable(getTableName());
    }

    public String getColumnName() {
        return meta.optString("column", null);
    }

    /** The data type of the stored value, e.g. "long", "string", "html", "password". */
    public String getType() {
        return meta.optString("type", "string");
    }

    public FieldType getFieldType() {
        // An explicit "field_type" wins and is upper-cased to the enum name, so "refered_field"
        // gives REFERED_FIELD, while an unknown name makes valueOf throw. Next, any "ref_entity"
        // gives REFERED_FIELD. Only then is the data type mapped, e.g. "bigint" gives LONG and a
        // missing type gives STRING.
        if (meta.has("field_type")) {
            return FieldType.valueOf(meta.getString("field_type").toUpperCase());
        }
        if (meta.has("ref_entity")) {
            return FieldType.REFERED_FIELD;
        }
        return FieldType.forDataType(getType());
    }

    public String getRefEntityName() {
        return meta.optString("ref_entity", null);
    }

    public Entity getRefEntity() {
        // Looks the referred entity up by name on every call; getMetaInfo tests the result for
        // null before using it.
        return Entity.getByName(getRefEntityName());
    }

    /** The field of the referred entity that identifies a reference by value (null means "name"). */
    public String getReferenceField() {
        return meta.optString("reference_field", null);
    }

    public String getDisplayType() {
        return meta.optString("display_type", null);
    }

    public String getDisplayValue() {
        return meta.optString("display_name", getName());
    }

    public String getDisplayKey() {
        return meta.optString("display_key", null);
    }

    /** The name of the group field (a JSON object in the bean) that holds this field, if any. */
    public String getGroup() {
        return meta.optString("group", null);
    }

    public String getAttachmetColumnName() {
        return meta.optString("attachment_column", null);
    }

    public String getUdfModuleName() {
        return meta.optString("udf_module", entity == null ? null : entity.getName());
    }

    public String getUdfTemplateTablePK() {
        return meta.optString("udf_template_table_pk", null);
    }

    public String getAddRefEntity() {
        return meta.optString("add_ref_entity", null);
    }

    public JSONArray getDependsOnFields() {
        return meta.optJSONArray("depends_on");
    }

    public JSONArray getAllowedValues() {
        return meta.optJSONArray("allowed_values");
    }

    public Object getSecurityAttr() {
        return meta.opt("security");
    }

    public List<TupleProperty> getTuplePropertyList() {
        // Returns null, not an empty list, when there is no "tuple_properties" array; otherwise a
        // new list with one TupleProperty per element, in order.
        JSONArray arr = meta.optJSONArray("tuple_properties");
        if (arr == null) {
            return null;
        }
        List<TupleProperty> list = new ArrayList<TupleProperty>();
        for (int i = 0; i < arr.length(); i++) {
            list.add(new TupleProperty(arr.getJSONObject(i)));
        }
        return list;
    }

    /** Metainfo JSON of the field as the metainfo operation lists it. */
    public JSONObject getMetaInfo(String pathPrefix, Object context) {
        // Builds a fresh object on each call, and the optional keys appear only when set. Because
        // mandatory is the negation of nullable, a field without a "nullable" key reports
        // mandatory false.
        JSONObject info = new JSONObject();
        info.put("name", getName());
        info.put("display_name", getDisplayValue());
        info.put("type", getType());
        info.put("field_type", getFieldType().name().toLowerCase());
        if (getRefEntityName() != null) {
            Entity ref = getRefEntity();
            info.put("ref_entity", getRefEntityName());
            if (ref != null && pathPrefix != null) {
                // For example, prefix "requests/" and field "status" give
                // "requests/_metainfo/allowed_values/status"; the URL is added only when the
                // referred entity resolves and a prefix is given.
                info.put("allowed_values_url", pathPrefix + "_metainfo/allowed_values/" + getName());
            }
        }
        if (getAllowedValues() != null) {
            info.put("allowed_values", getAllowedValues());
        }
        info.put("is_collection", isCollection());
        info.put("mandatory", !isNullable());
        if (getDisplayType() != null) {
            info.put("display_type", getDisplayType());
        }
        return info;
    }

    private boolean flag(String key) {
        // Every flag read through here is false unless the metadata sets it.
        return meta.optBoolean(key, false);
    }

    public boolean isIdentifier() {
        return flag("identifier");
    }

    public boolean isPrimary() {
        return flag("primary");
    }

    public boolean isCollection() {
        return flag("collection");
    }

    public boolean isDummyColumn() {
        return flag("dummy");
    }

    public boolean isDynamicField() {
        return false;
    }

    public boolean isEncrypted() {
        return flag("encrypted");
    }

    public boolean isHtml() {
        // True from either the "html" flag or a data type of "html", so the two need not both be
        // set.
        return flag("html") || "html".equals(getType());
    }

    public boolean isInternal() {
        return flag("internal");
    }

    public boolean isNullable() {
        // Unlike the flags, this defaults to true: a field is nullable unless the metadata says
        // "nullable": false.
        return meta.optBoolean("nullable", true);
    }

    public boolean isSelectable() {
        return flag("selectable");
    }

    public boolean isStandaloneCRUD() {
        return flag("standalone_crud");
    }

    public boolean isStringInDB() {
        return flag("string_in_db");
    }

    public boolean isTranslatedPlaceHolder() {
        return flag("translated_placeholder");
    }

    public boolean isUDFFieldHolder() {
        return flag("udf_holder");
    }

    public boolean isGroupHolder() {
        return flag("group_holder");
    }

    public boolean isAddRefEntityEnabled() {
        return getAddRefEntity() != null;
    }

    public boolean isFieldForListView() {
        return meta.optBoolean("list_view", true);
    }

    public boolean isFormField() {
        return flag("form_field");
    }

    public boolean isPartialFieldForReports() {
        return flag("partial_for_reports");
    }

    public boolean isSearchableColumn() {
        // Without an explicit "searchable" key, a field is searchable exactly when it has its own
        // column and is not a collection.
        return meta.optBoolean("searchable", getColumnName() != null && !isCollection());
    }

    public boolean saveAsAttachment() {
        return flag("save_as_attachment");
    }

    @Override
    public String toString() {
        // Qualifies the name with the entity name, e.g. "request.subject", or gives the bare name
        // when there is no entity.
        return (entity == null ? "" : entity.getName() + ".") + getName();
    }
}
