/*
 * Builds module descriptions for the v3 API by merging each EntityDefinition row with the entity
 * metadata JSON of the same API name, and serves typed views of the merged JSON. loadModules is
 * the only place that constructs modules: it reads EntityCategories into a name map first, then
 * copies each module's metadata and fills in what is missing from the row's lower-cased columns,
 * plus derived defaults for "dynamic", "handler" and "plural_name". The accessors then read the
 * merged JSON with fallbacks. The row flags are kept in fields and also supply several of those
 * fallbacks.
 */
package com.calvodex.servicedesk.v3api.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;

/**
 * A module: an entity defined by a row of the EntityDefinition table (ENTITY_ID, API_NAME,
 * CATEGORY_ID, PARENT_ID, IS_CUSTOMIZABLE, LOAD_FROM_DB). Its fields, tables and classes come from
 * the entity metadata of the same name; its descriptive values (display names, icon, status,
 * features, operations ...) from that metadata, else from columns of the row of the same name
 * where the table has them.
 */
public class SDModule extends DynamicEntity {

    private static final Logger LOGGER = Logger.getLogger(SDModule.class.getName());

    private static final String DYNAMIC_HANDLER = "com.calvodex.sdpod.v3api.handlerimpl.DynamicEntityHandler";

    /**
     * The row values are kept here as well as being merged into the metadata, so accessors can use
     * them even when the metadata carries a conflicting key of the same name.
     */
    private final Long categoryId;
    private final String categoryName;
    private final Long parentId;
    private final boolean customizable;
    private final boolean loadFromDB;

    protected SDModule(JSONObject meta, Long moduleId, Long categoryId, String categoryName, Long parentId, boolean customizable, boolean loadFromDB) {
        super(meta, moduleId, null);
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.parentId = parentId;
        this.customizable = customizable;
        this.loadFromDB = loadFromDB;
    }

    /**
     * One SDModule per EntityDefinition row, built on the metadata of the entity of that API name
     * (or on a metadata of its own when there is none). Category names come from EntityCategories.
     */
    public static List<SDModule> loadModules(Map<String, JSONObject> metaByName) {
        List<SDModule> modules = new ArrayList<SDModule>();
        Map<Long, String> categoryNames = new HashMap<Long, String>();
        // A failure reading categories is only logged: modules are still built, each with a null
        // category name.
        try {
            DataObject categories = DataAccess.get("EntityCategories", null);
            Iterator<Row> catRows = categories.getRows("EntityCategories");
            while (catRows.hasNext()) {
                Row row = catRows.next();
                categoryNames.put(row.getLong("CATEGORY_ID"), row.getString("NAME"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Entity categories could not be read; modules get no category name", e);
        }
        try {
            DataObject definitions = DataAccess.get("EntityDefinition", null);
            Iterator<Row> rows = definitions.getRows("EntityDefinition");
            while (rows.hasNext()) {
                Row row = rows.next();
                String apiName = row.getString("API_NAME");
                // The metadata is re-parsed from its text so that the puts below change a private
                // copy, not the shared entry in metaByName.
                JSONObject meta = metaByName.containsKey(apiName) ? new JSONObject(metaByName.get(apiName).toString()) : new JSONObject().put("name", apiName);
                for (String column : row.getColumns()) {
                    String key = column.toLowerCase();
                    Object value = row.get(column);
                    // Metadata keys win over the row: CATEGORY_ID becomes "category_id" and is
                    // added only when the metadata has no such key and the value is not null.
                    if (value != null && !meta.has(key)) {
                        meta.put(key, value);
                    }
                }
                // Only a Boolean true counts, so a null or missing column gives false.
                boolean loadFromDB = Boolean.TRUE.equals(row.get("LOAD_FROM_DB"));
                if (!meta.has("dynamic")) {
                    meta.put("dynamic", loadFromDB);
                }
                // Only database-loaded modules get the dynamic handler by default; an explicit
                // "handler" in the metadata is kept either way.
                if (!meta.has("handler") && loadFromDB) {
                    meta.put("handler", DYNAMIC_HANDLER);
                }
                if (!meta.has("plural_name") && meta.has("api_plural_name")) {
                    meta.put("plural_name", meta.get("api_plural_name"));
                }
                Long categoryId = row.getLong("CATEGORY_ID");
                modules.add(new SDModule(meta, row.getLong("ENTITY_ID"), categoryId, categoryNames.get(categoryId),
                        row.getLong("PARENT_ID"), Boolean.TRUE.equals(row.get("IS_CUSTOMIZABLE")), loadFromDB));
            }
        } catch (Exception e) {
            // An exception partway through ends the loop, and the modules built before the failing
            // row are still returned.
            LOGGER.log(Level.SEVERE, "Modules of EntityDefinition could not be loaded; only the entity metadata is served", e);
        }
        return modules;
    }

    public Long getId() {
        return moduleId;
    }

    public Long getParentId() {
        return parentId;
    }

    public String getApiPluralName() {
        return getPluralName();
    }

    public String getDisplayPluralName() {
        return meta.optString("display_plural_name", getDisplayValue());
    }

    public String getModuleEntityType() {
        return meta.optString("entity_type", null);
    }

    public boolean isDefault() {
        // Without "is_default", a module counts as default exactly when it is not loaded from the
        // database.
        return meta.optBoolean("is_default", !loadFromDB);
    }

    public String getDescription() {
        return meta.optString("description", null);
    }

    /** The media id of the module's icon, or null. */
    public Long getIcon() {
        // The isNull check makes a JSON null yield null instead of letting getLong throw.
        return meta.has("icon") && !meta.isNull("icon") ? meta.getLong("icon") : null;
    }

    public Long getStatusId() {
        return meta.has("status_id") && !meta.isNull("status_id") ? meta.getLong("status_id") : null;
    }

    private String getStatus() {
        return meta.optString("status", "active");
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    /** The name of the field that names a record of the module. */
    public String getPrimaryField() {
        // The explicit "primary_field" comes first, then the first field flagged primary, and
        // otherwise "name".
        if (meta.has("primary_field")) {
            return meta.getString("primary_field");
        }
        for (com.calvodex.sdpod.v3api.entity.Field field : getFields()) {
            if (field.isPrimary()) {
                return field.getName();
            }
        }
        return "name";
    }

    public Map<String, SDFeature> getFeatureMap() {
        // The map keeps the array's order; a later entry with the same name replaces the value but
        // keeps the first entry's position.
        Map<String, SDFeature> map = new LinkedHashMap<String, SDFeature>();
        JSONArray features = meta.optJSONArray("features");
        if (features != null) {
            for (int i = 0; i < features.length(); i++) {
                SDFeature feature = new SDFeature(features.getJSONObject(i));
                map.put(feature.getName(), feature);
            }
        }
        return map;
    }

    public boolean isFeatureEnabled(String featureName) {
        SDFeature feature = getFeatureMap().get(featureName);
        // A missing feature is disabled, and a listed one is enabled unless it says "enabled":
        // false. The map is rebuilt on each call.
        return feature != null && feature.getFeatureJSON().optBoolean("enabled", true);
    }

    public Map<String, SDOperation> getOperationMap() {
        Map<String, SDOperation> map = new LinkedHashMap<String, SDOperation>();
        JSONArray operations = meta.optJSONArray("operations");
        if (operations != null) {
            for (int i = 0; i < operations.length(); i++) {
                SDOperation operation = new SDOperation(operations.getJSONObject(i));
                map.put(operation.getName(), operation);
            }
        }
        return map;
    }

    public CustomModuleConstants.CustomEntityType getCustomEntityType() {
        String type = meta.optString("custom_entity_type", null);
        // Uppercasing lets "form" match a FORM constant; a value that matches no constant makes
        // valueOf throw IllegalArgumentException.
        return type == null ? null : CustomModuleConstants.CustomEntityType.valueOf(type.toUpperCase());
    }

    public boolean isCustomModule() {
        return loadFromDB && "custom_module".equals(categoryName);
    }

    public boolean isDefaultCustomizable() {
        return customizable && !loadFromDB;
    }

    public boolean canAssociate() {
        return meta.optBoolean("can_associate", loadFromDB);
    }

    public boolean canBeReferred() {
        return meta.optBoolean("can_be_referred", true);
    }

    public boolean isActive() {
        return "active".equals(getStatus());
    }

    public boolean isDraft() {
        return meta.optBoolean("is_draft", false);
    }

    /** The module as the module listings show it. */
    public JSONObject getModuleDetailAsJSON() {
        JSONObject json = new JSONObject();
        json.put("id", moduleId);
        json.put("name", getName());
        json.put("api_plural_name", getApiPluralName());
        json.put("display_name", getDisplayValue());
        json.put("display_plural_name", getDisplayPluralName());
        json.put("is_default", isDefault());
        json.put("is_customizable", customizable);
        // JSONObject.NULL keeps the "id" and "name" keys present as JSON null, because putting a
        // Java null would drop the key.
        json.put("category", new JSONObject().put("id", categoryId == null ? JSONObject.NULL : categoryId).put("name", categoryName == null ? JSONObject.NULL : categoryName));
        json.put("primary_field", getPrimaryField());
        return json;
    }
}
