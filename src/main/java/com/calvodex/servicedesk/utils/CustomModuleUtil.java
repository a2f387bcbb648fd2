package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;

import java.util.ArrayList;
import java.util.Set;
import java.util.List;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.collections4.BidiMap;
import org.json.JSONObject;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

/**
 * Lookups between additional fields (ColumnAliases), the entities they belong to (EntityFieldMapping,
 * EntityDefinition, EntityCategories) and the report modules of those entities (Report_Modules.ENTITY_NAME).
 */
public class CustomModuleUtil {

    private CustomModuleUtil() {
    }

    /**
     * The report modules (Report_Modules.MODULE_ID) of the entities the field belongs to; empty when none.
     */
    public static ArrayList<Long> getReportModulesForField(Long columnAliasId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Report_Modules"));
        query.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_ID"));
        query.addJoin(new Join("Report_Modules", "EntityDefinition", new String[]{"ENTITY_NAME"}, new String[]{"API_NAME"}, Join.INNER_JOIN));
        query.addJoin(new Join("EntityDefinition", "EntityFieldMapping", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), columnAliasId, QueryConstants.EQUAL));
        DataObject dataObject = DataAccessUtil.getInstance().get(query);
        ArrayList<Long> moduleIds = new ArrayList<>();
        Iterator<?> rows = dataObject.getRows("Report_Modules");
        while (rows.hasNext()) {
            moduleIds.add(((Row) rows.next()).getLong("MODULE_ID"));
        }
        return moduleIds;
    }

    /**
     * The entity (EntityDefinition.ENTITY_ID) the field belongs to, or null.
     */
    public static Long getEntityIDForField(Long columnAliasId) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get("EntityFieldMapping",
                new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), columnAliasId, QueryConstants.EQUAL));
        Row row = dataObject.getRow("EntityFieldMapping");
        return row == null ? null : row.getLong("ENTITY_ID");
    }

    /**
     * The id of the entity category of that name (EntityCategories.NAME, for example "cmdb"), or null. A failed
     * lookup is thrown unchecked (ModuleHandler.applyEntityScope calls it where no checked exception may pass).
     */
    public static Long getCategoryId(String categoryName) {
        try {
            DataObject dataObject = DataAccessUtil.getInstance().get("EntityCategories",
                    new Criteria(Column.getColumn("EntityCategories", "NAME"), categoryName, QueryConstants.EQUAL, false));
            Row row = dataObject.getRow("EntityCategories");
            return row == null ? null : row.getLong("CATEGORY_ID");
        } catch (DataAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The fields of the entity (module): field id (ColumnAliases.COLUMNALIASESID, through EntityFieldMapping) to
     * field name (ColumnAliases.API_NAME); empty for an entity without fields. A failed lookup is thrown unchecked.
     */
    public static BidiMap<Long, String> getFieldIdNameMap(Long entityId) {
        BidiMap<Long, String> fields = new DualHashBidiMap<>();
        try {
            DataObject dataObject = DataAccessUtil.getInstance().get(getEntityFieldsQuery(entityId, null));
            Iterator<?> rows = dataObject.getRows("ColumnAliases");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                fields.put(row.getLong("COLUMNALIASESID"), row.getString("API_NAME"));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unable to read the fields of entity " + entityId, e);
        }
        return fields;
    }

    /**
     * The id of the entity's field of that name (ColumnAliases.API_NAME), or null when the entity has none.
     */
    public static Long getFieldId(Long entityId, String fieldName) throws Exception {
        Row row = DataAccessUtil.getInstance().get(getEntityFieldsQuery(entityId, fieldName)).getRow("ColumnAliases");
        return row == null ? null : row.getLong("COLUMNALIASESID");
    }

    private static SelectQuery getEntityFieldsQuery(Long entityId, String fieldName) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        query.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
        query.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
        query.addJoin(new Join("ColumnAliases", "EntityFieldMapping", new String[]{"COLUMNALIASESID"}, new String[]{"FIELD_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), entityId, QueryConstants.EQUAL);
        if (fieldName != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), fieldName, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        return query;
    }

    /**
     * The name of the entity category (EntityCategories.NAME, for example "cmdb"), or null for an unknown one. A
     * failed lookup is thrown unchecked.
     */
    public static String getCategoryName(Long categoryId) {
        try {
            DataObject dataObject = DataAccessUtil.getInstance().get("EntityCategories",
                    new Criteria(Column.getColumn("EntityCategories", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
            Row row = dataObject.getRow("EntityCategories");
            return row == null ? null : row.getString("NAME");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The entities (EntityFieldMapping.ENTITY_ID) the field belongs to; empty when none.
     */
    public static List<Long> getEntitiesForField(Long columnAliasId) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get("EntityFieldMapping",
                new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), columnAliasId, QueryConstants.EQUAL));
        List<Long> entityIds = new ArrayList<>();
        Iterator<?> rows = dataObject.getRows("EntityFieldMapping");
        while (rows.hasNext()) {
            entityIds.add(((Row) rows.next()).getLong("ENTITY_ID"));
        }
        return entityIds;
    }

    /**
     * The fields mapped to the entity itself (EntityFieldMapping.FIELD_ID), not those it has from a parent entity.
     */
    public static Set<Long> getFieldIdsOnlyForCurrentEntity(Long entityId) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get("EntityFieldMapping",
                new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), entityId, QueryConstants.EQUAL));
        Set<Long> fieldIds = new HashSet<>();
        Iterator<?> rows = dataObject.getRows("EntityFieldMapping");
        while (rows.hasNext()) {
            fieldIds.add(((Row) rows.next()).getLong("FIELD_ID"));
        }
        return fieldIds;
    }

    /**
     * The name of the status (EntityStatus.NAME: draft, published, suspended, retired ...) of the id; null for no
     * id or an unknown one.
     */
    public static String getStatusName(Long statusId) throws Exception {
        if (statusId == null) {
            return null;
        }
        DataObject dataObject = DataAccessUtil.getInstance().get("EntityStatus",
                new Criteria(Column.getColumn("EntityStatus", "STATUS_ID"), statusId, QueryConstants.EQUAL));
        Row row = dataObject.getRow("EntityStatus");
        return row == null ? null : row.getString("NAME");
    }

    /**
     * The report modules (Report_Modules.MODULE_ID) of the module (EntityDefinition.ENTITY_ID); empty when none.
     */
    public static List<Long> getReportIdForModule(Long moduleId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Report_Modules"));
        query.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_ID"));
        query.addJoin(new Join("Report_Modules", "EntityDefinition", new String[]{"ENTITY_NAME"}, new String[]{"API_NAME"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), moduleId, QueryConstants.EQUAL));
        DataObject dataObject = DataAccessUtil.getInstance().get(query);
        List<Long> reportIds = new ArrayList<>();
        Iterator<?> rows = dataObject.getRows("Report_Modules");
        while (rows.hasNext()) {
            reportIds.add(((Row) rows.next()).getLong("MODULE_ID"));
        }
        return reportIds;
    }

    /**
     * The metainfo of the module for the form customizer: name, plural_name, display_name, its fields (the
     * non-internal ones, as the metainfo operation lists them) and allowed_values (field name to the values of
     * fields with a fixed list).
     */
    public static JSONObject getMetaInfoForDynamicEntities(SDModule module) {
        JSONObject metaInfo = new JSONObject();
        metaInfo.put("name", module.getName());
        metaInfo.put("plural_name", module.getPluralName());
        metaInfo.put("display_name", module.getDisplayValue());
        JSONObject fields = new JSONObject();
        JSONObject allowedValues = new JSONObject();
        for (Field field : module.getFields()) {
            if (field.isInternal()) {
                continue;
            }
            JSONObject fieldInfo = field.getMetaInfo(module.getPath() + "/", null);
            if (fieldInfo.has("allowed_values")) {
                allowedValues.put(field.getName(), fieldInfo.remove("allowed_values"));
            }
            fields.put(field.getName(), fieldInfo);
        }
        metaInfo.put("fields", fields);
        if (!allowedValues.isEmpty()) {
            metaInfo.put("allowed_values", allowedValues);
        }
        return metaInfo;
    }

    /**
     * True when custom modules are available: there is a module category named "custom_module".
     */
    public static boolean isCustomModuleEnabled() {
        try {
            return getCategoryId("custom_module") != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Puts the display name of the custom module named by the object's entity_name under display_value (the name
     * in lower case when the module is unknown). The module registry is the same for every helpdesk.
     */
    public static void setModuleNamesInModuleObj(Long helpdeskId, JSONObject moduleObj) {
        String moduleName = moduleObj.getString("entity_name");
        SDModule module = SDModuleUtil.getModuleDetails(moduleName);
        moduleObj.put("display_value", module != null ? module.getDisplayValue() : moduleName.toLowerCase());
    }

    /**
     * The form layout of the module (its default layout), for the module's metadata.
     */
    public static JSONObject getLayoutForEntity(com.calvodex.servicedesk.v3api.entity.SDModule module) {
        return com.calvodex.servicedesk.v3api.utils.SDModuleUtil.getDefaultLayout(module, module.getId());
    }
}
