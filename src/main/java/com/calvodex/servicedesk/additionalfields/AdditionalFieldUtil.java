package com.calvodex.servicedesk.additionalfields;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.etag.ETagStore;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.servicedesk.reports.utils.ReportAPI;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.DynamicMetaDataUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers of the additional (user-defined) fields: the id of a field status (ColumnAliases.STATUS) and the
 * settings of a field category (for example "option_entity", "field_shareable"), read from the class-path
 * file additionalfields/category_config.json (category name to a JSON object of settings).
 */
public class AdditionalFieldUtil {

    private static final Logger LOGGER = Logger.getLogger(AdditionalFieldUtil.class.getName());

    private static final String CATEGORY_CONFIG_FILE = "additionalfields/category_config.json";

    private static final Map<String, Long> FIELD_STATUS_IDS = Map.of("published", 1L, "suspended", 2L, "draft", 3L, "retired", 4L);

    private static final Map<String, AdditionalFieldAgent> CATEGORY_AGENTS = new ConcurrentHashMap<>();

    /** An API name of a field: lower-case letters, digits and underscores, starting with a letter. */
    private static final Pattern FIELD_API_NAME_PATTERN = Pattern.compile("[a-z][a-z0-9_]*");

    private static JSONObject categoryConfig = null;

    private AdditionalFieldUtil() {
    }

    /**
     * The id of the field status "published" (1) or "suspended" (2).
     */
    public static long getFieldStatusId(String statusName) {
        Long statusId = FIELD_STATUS_IDS.get(statusName.toLowerCase());
        if (statusId == null) {
            throw new IllegalArgumentException("Unknown field status : " + statusName);
        }
        return statusId;
    }

    /**
     * The setting of the category, or null when the category or the setting is not configured.
     */
    public static Object getConfig(String categoryName, String key) {
        JSONObject config = getCategoryConfig().optJSONObject(categoryName);
        return (config == null || !config.has(key)) ? null : config.get(key);
    }

    /**
     * True when the category keeps the values of selectable fields as text rather than as pick-list ids
     * (setting "save_selectable_value_as_text").
     */
    public static boolean saveSelectableValueAsText(String categoryName) {
        Object value = getConfig(categoryName, "save_selectable_value_as_text");
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * The agent of the category: the class named by its setting "agent" (constructor taking the category name),
     * else a DefaultUDFAgent; one instance per category.
     */
    public static AdditionalFieldAgent getCategoryInstance(String categoryName) {
        return CATEGORY_AGENTS.computeIfAbsent(categoryName, category -> {
            Object agentClass = getConfig(category, "agent");
            if (agentClass == null) {
                return new DefaultUDFAgent(category);
            }
            try {
                return (AdditionalFieldAgent) Class.forName(agentClass.toString()).getConstructor(String.class).newInstance(category);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create the additional field agent " + agentClass + " of category " + category, e);
            }
        });
    }

    /**
     * The additional field (udf_field bean) a request acts on: the parent udf_field of the request's URL
     * (options of a field), else the field of the given id.
     */
    public static EntityBeanObject getUdfFieldBean(APIRequest apiRequest, Long fieldId) throws Exception {
        Entity udfEntity = Entity.getByName("udf_field");
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        Long id = fieldId;
        if (navigationInfo != null && navigationInfo.getParentEntity() != null && udfEntity.equals(navigationInfo.getParentEntity())) {
            id = navigationInfo.getParentId();
        }
        if (id == null) {
            return null;
        }
        return ((PreDefaultEntityHandler) udfEntity.getHandlerInstance()).get(id);
    }

    /**
     * The most options a field of the type may have in the agent's category.
     */
    public static int getMaxOptionLimit(AdditionalFieldAgent agent, CustomModuleConstants.CustomFieldType fieldType) {
        return agent.getMaxOptionsAllowedLimit(fieldType);
    }

    /**
     * False when the category's setting "enabled" is false (the module of the category is not available).
     */
    public static boolean isModuleEnabled(String categoryName) {
        Object enabled = getConfig(categoryName, "enabled");
        return enabled == null || Boolean.parseBoolean(enabled.toString());
    }

    /**
     * True when the fields of the category get internal API names (type API name + "_" + field id; setting
     * "internal_api_name").
     */
    public static boolean isInternalAPIName(String categoryName) {
        Object value = getConfig(categoryName, "internal_api_name");
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * True when the field's type (field_type) is one of the types the category's agent supports for the entity.
     */
    public static boolean isSupportedFieldType(EntityBeanObject udfBean, String entity) throws Exception {
        String categoryName = udfBean.getEntityBeanObject("category").getString("name");
        JSONArray fieldTypes = getCategoryInstance(categoryName).getSupportedFieldTypes(udfBean, entity);
        return fieldTypes != null && fieldTypes.toList().contains(udfBean.optString("field_type"));
    }

    /**
     * True when the value can be read as the data type (a FieldType name or a metadata data type: long, int,
     * double, boolean, datetime; any text for the others).
     */
    public static boolean isValidDataType(String value, String dataType) {
        if (value == null) {
            return false;
        }
        try {
            switch (dataType.toLowerCase()) {
                case "long":
                case "datetime":
                case "date":
                    Long.parseLong(value);
                    return true;
                case "int":
                case "integer":
                    Integer.parseInt(value);
                    return true;
                case "double":
                    Double.parseDouble(value);
                    return true;
                case "boolean":
                    return "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
                default:
                    return true;
            }
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * True when fields of the category may refer to the entity (the agent's entities to refer).
     */
    public static boolean isEntityAllowedToRefer(Entity refEntity, String categoryName, EntityBeanObject udfBean) throws Exception {
        JSONArray entitiesToRefer = getCategoryInstance(categoryName).getEntitiesToRefer(udfBean, null);
        return entitiesToRefer != null && entitiesToRefer.toList().contains(refEntity.getName());
    }

    /**
     * Checks the API name of a new field: letters, digits and underscores starting with a letter, not a reserved
     * key word; 4001 "name" otherwise.
     */
    public static void validateFieldAPIName(String name, String categoryName) throws Exception {
        if (name == null || name.isEmpty()) {
            return;
        }
        if (!FIELD_API_NAME_PATTERN.matcher(name).matches() || AdditionalFieldAgent.RESERVED_KEY_WORDS.contains(name)) {
            LOGGER.log(Level.INFO, "Invalid additional field name {0} in category {1}", new Object[]{name, categoryName});
            throw new SDPAPIException(4001, "name");
        }
    }

    /**
     * The option entity of the category (setting "option_entity"); the category given by id or name.
     */
    public static Entity getOptionEntityByCategory(JSONObject category) {
        String categoryName = category.optString("name", null);
        if (categoryName == null && category.has("id")) {
            categoryName = CustomModuleUtil.getCategoryName(category.getLong("id"));
        }
        Object optionEntity = categoryName == null ? null : getConfig(categoryName, "option_entity");
        return Entity.getByName(optionEntity == null ? "option" : optionEntity.toString());
    }

    /**
     * The partial data ({id, name, ...}) of the field group of the given id, from the entity the category's
     * setting "field_group_entity" names; null for no value or no such setting.
     */
    public static Object getPartialDataForFieldGroup(String categoryName, Object fieldGroupId) throws Exception {
        Object groupEntity = getConfig(categoryName, "field_group_entity");
        if (groupEntity == null || fieldGroupId == null || JSONObject.NULL.equals(fieldGroupId)) {
            return null;
        }
        Entity entity = Entity.getByName(groupEntity.toString());
        return ((PreDefaultEntityHandler) entity.getHandlerInstance()).getPartialData(Long.valueOf(fieldGroupId.toString()));
    }

    /**
     * Puts into result the number of additional fields per field type (ColumnAliases.FIELD_TYPE) and "total",
     * of the category ("category": name) and module ("module": {id} or name, through EntityFieldMapping) that the
     * input names (the input itself, or its "udf_metrics"/"type_wise_count" object); retired fields are not
     * counted.
     */
    public static void getUDFTypeWiseCount(JSONObject input, JSONObject result) throws Exception {
        JSONObject filter = input == null ? new JSONObject() : input;
        if (filter.optJSONObject("udf_metrics") != null) {
            filter = filter.getJSONObject("udf_metrics");
        } else if (filter.optJSONObject("type_wise_count") != null) {
            filter = filter.getJSONObject("type_wise_count");
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        query.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
        query.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), Boolean.TRUE, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "STATUS"), getFieldStatusId("retired"), QueryConstants.NOT_EQUAL));
        String categoryName = filter.optString("category", null);
        if (filter.optJSONObject("category") != null) {
            categoryName = filter.getJSONObject("category").optString("name", null);
        }
        if (categoryName != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), CustomModuleUtil.getCategoryId(categoryName), QueryConstants.EQUAL));
        }
        Long moduleId = null;
        if (filter.optJSONObject("module") != null) {
            JSONObject module = filter.getJSONObject("module");
            moduleId = module.has("id") ? module.getLong("id") : SDModuleUtil.getEntityID(module.getString("name"));
        } else if (filter.optString("module", null) != null) {
            moduleId = SDModuleUtil.getEntityID(filter.getString("module"));
        }
        if (moduleId != null) {
            query.addJoin(new Join("ColumnAliases", "EntityFieldMapping", new String[]{"COLUMNALIASESID"}, new String[]{"FIELD_ID"}, Join.INNER_JOIN));
            criteria = criteria.and(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), moduleId, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        DataObject dataObject = DataAccess.get(query);
        int total = 0;
        Iterator<Row> rows = dataObject.getRows("ColumnAliases");
        while (rows.hasNext()) {
            String fieldType = rows.next().getString("FIELD_TYPE");
            result.put(fieldType, result.optInt(fieldType) + 1);
            total++;
        }
        result.put("total", total);
    }

    /**
     * Sets the column (e.g. DISPLAY_NAME) of the report columns made for the field (the sub-modules
     * "Report_<reportId>_<fieldId>" of the reports of its modules) to the value.
     */
    public static void updateReportDetails(String columnName, String value, EntityBeanObject udfBean) throws Exception {
        Long fieldId = udfBean.getId();
        for (Long reportId : CustomModuleUtil.getReportModulesForField(fieldId)) {
            Long subModuleId = ReportAPI.getInstance().getSubModuleID(reportId, "Report_" + reportId + "_" + fieldId);
            if (subModuleId == null) {
                continue;
            }
            UpdateQuery updateQuery = new UpdateQueryImpl("ReportColumnDetails");
            updateQuery.setUpdateColumn(columnName, value);
            updateQuery.setCriteria(new Criteria(Column.getColumn("ReportColumnDetails", "MAP2SUBMODULE"), subModuleId, QueryConstants.EQUAL));
            DataAccess.update(updateQuery);
        }
    }

    /**
     * Makes the modules read their additional fields again: the cached field data and ETags tied to the field
     * tables are dropped.
     */
    public static void reloadModules(List<String> entityNames) {
        LOGGER.log(Level.INFO, "Reloading the additional fields of the modules {0}", entityNames);
        ETagStore.invalidate("ColumnAliases");
        ETagStore.invalidate("EntityFieldMapping");
        ETagStore.invalidate("UDF_PickListValues");
    }

    private static synchronized JSONObject getCategoryConfig() {
        if (categoryConfig == null) {
            categoryConfig = new JSONObject();
            try (InputStream stream = AdditionalFieldUtil.class.getClassLoader().getResourceAsStream(CATEGORY_CONFIG_FILE)) {
                if (stream != null) {
                    categoryConfig = new JSONObject(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Unable to read " + CATEGORY_CONFIG_FILE, e);
            }
        }
        return categoryConfig;
    }

    /** The additional attributes a field may carry (additional_attributes of a udf_field). */
    private static final List<String> ADDITIONAL_ATTRIBUTES = List.of("precision", "min-len", "max-len", "num_range", "sort_order",
            "is_inline_image_supported");

    /**
     * True when the additional-field table cannot take another field: its columns other than the key column number
     * the category's max_columns. A multi-select table holds one column per field as well.
     */
    public static boolean isMaxColumnLimitReached(boolean isMultiSelect, int columnCount, int maxColumns) {
        return columnCount - 1 >= maxColumns;
    }

    /**
     * The name of the table that follows a full additional-field table: "<table>_1" after "<table>", "<table>_<n+1>"
     * after "<table>_<n>".
     */
    public static String getNextUDFTableName(String tableName, boolean isMultiSelect, String categoryName, int maxColumns) {
        java.util.regex.Matcher numbered = Pattern.compile("(.*)_(\\d+)").matcher(tableName);
        if (numbered.matches()) {
            return numbered.group(1) + "_" + (Integer.parseInt(numbered.group(2)) + 1);
        }
        return tableName + "_1";
    }

    /**
     * Makes the table the category's current additional-field table (or its multi-select one) (EntityCategoryConfig).
     */
    public static void updateCategoryTableName(Long categoryId, String tableName, boolean isMultiSelect) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("EntityCategoryConfig");
        updateQuery.setUpdateColumn(isMultiSelect ? "CURRENT_MULTISELECT_TABLE" : "CURRENT_TABLE", tableName);
        updateQuery.setCriteria(new Criteria(Column.getColumn("EntityCategoryConfig", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
        DataAccess.update(updateQuery);
        ETagStore.invalidate("EntityCategoryConfig");
    }

    /**
     * Gives a new additional field its column (UDFHandler.add drops it again when the add fails): the category
     * agent's table for the field (created keyed by the category's base table's key when it is not there yet), a
     * column of the agent's data type named UDF_<type><n> with the first n the table does not hold (UDF_CHAR1,
     * UDF_LONG1, ...; "_<helpdesk id>" appended when the agent asks for it), added to the agent's extra tables as
     * well. The table and column go to the bean's table_name and column_name.
     */
    public static void addFieldColumn(EntityBeanObject udfBean) throws Exception {
        EntityBeanObject categoryBean = udfBean.getEntityBeanObject("category");
        String categoryName = categoryBean.getString("name");
        AdditionalFieldAgent agent = getCategoryInstance(categoryName);
        CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(udfBean.getString("field_type"));
        String tableName = agent.getUDFTable(udfBean);
        String dataType = agent.getColumnDataType(udfBean, fieldType, saveSelectableValueAsText(categoryName), tableName);
        TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
        if (tableDef == null) {
            Row category = DataAccess.get("EntityCategories", new Criteria(Column.getColumn("EntityCategories", "CATEGORY_ID"), categoryBean.getId(), QueryConstants.EQUAL))
                    .getRow("EntityCategories");
            String keyColumn = MetaDataUtil.getTableDefinitionByName(category.getString("BASE_TABLE")).getPrimaryKey().getColumnList().get(0);
            DynamicMetaDataUtil.createDynamicTable(tableName, null, keyColumn, false, null);
            tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
        }
        String prefix = "UDF_" + ("BIGINT".equals(dataType) ? "LONG" : "NCLOB".equals(dataType) ? "TEXT" : dataType);
        String suffix = agent.isHelpDeskIDAppendInColumnName(udfBean) ? "_" + MDHThreadLocal.getHelpdesk() : "";
        int number = 1;
        while (tableDef.getColumnDefinitionByName(prefix + number + suffix) != null) {
            number++;
        }
        String columnName = prefix + number + suffix;
        int maxLength = "CHAR".equals(dataType) ? Integer.parseInt(String.valueOf(getConfig(categoryName, "sline_char_limit"))) : -1;
        DynamicMetaDataUtil.addDynamicColumn(tableName, columnName, dataType, maxLength, null, true);
        udfBean.put("table_name", tableName);
        udfBean.put("column_name", columnName);
        for (String table : agent.getExtraTablesForColumnCreation(udfBean)) {
            DynamicMetaDataUtil.addDynamicColumn(table, columnName, dataType, maxLength, null, true);
        }
        LOGGER.log(Level.INFO, "Column {0} of {1} added for the additional field {2}", new Object[]{columnName, tableName, udfBean.optString("name")});
    }

    /**
     * Stores the category's number of additional fields (EntityCategoryConfig.TOTAL_FIELDS): its ColumnAliases rows
     * of additional fields, in the given helpdesk (null: every helpdesk).
     */
    public static void udfFieldsCountUpdate(Long categoryId, Long helpdeskId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), Boolean.TRUE, QueryConstants.EQUAL));
        if (helpdeskId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
        }
        int count = 0;
        Iterator<?> rows = DataAccess.get("ColumnAliases", criteria).getRows("ColumnAliases");
        while (rows.hasNext()) {
            rows.next();
            count++;
        }
        UpdateQuery updateQuery = new UpdateQueryImpl("EntityCategoryConfig");
        updateQuery.setUpdateColumn("TOTAL_FIELDS", count);
        updateQuery.setCriteria(new Criteria(Column.getColumn("EntityCategoryConfig", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL));
        DataAccess.update(updateQuery);
        ETagStore.invalidate("EntityCategoryConfig");
    }

    /**
     * Refuses (4001 additional_attributes) attributes a field cannot carry, and a min-len above the max-len. The
     * existing attributes are those the field had before; the new ones are checked as they will stand.
     */
    public static void validateAdditionalAttributes(JSONObject additionalAttributes, JSONObject existingAttributes) throws Exception {
        if (additionalAttributes == null) {
            return;
        }
        for (String attribute : additionalAttributes.keySet()) {
            if (!ADDITIONAL_ATTRIBUTES.contains(attribute)) {
                throw new SDPAPIException(4001, "additional_attributes");
            }
        }
        JSONObject merged = existingAttributes == null ? new JSONObject() : new JSONObject(existingAttributes.toString());
        for (String attribute : additionalAttributes.keySet()) {
            merged.put(attribute, additionalAttributes.get(attribute));
        }
        if (merged.has("min-len") && merged.has("max-len") && merged.optInt("max-len") >= 0 && merged.optInt("min-len") > merged.optInt("max-len")) {
            throw new SDPAPIException(4001, "additional_attributes");
        }
    }

    /**
     * The other tables that need the column of a new field of the table: its archive copy "Arc_<table>" when the
     * schema has one.
     */
    public static List<String> getExtraTablesForColumnCreation(String categoryName, String tableName) {
        List<String> tables = new java.util.ArrayList<>();
        if (tableName != null && MetaDataUtil.getTableDefinitionByName("Arc_" + tableName) != null) {
            tables.add("Arc_" + tableName);
        }
        return tables;
    }

    /**
     * Adds the column to the client list view (ACTableViewConfig NAME -> its column list, ACColumnConfiguration).
     */
    public static void addColumnToViewConfig(String viewName, String columnName, String displayName, boolean isVisible, boolean isDateTime,
            boolean isSortEnabled) throws Exception {
        String configName = getColumnConfigList(viewName);
        if (configName == null) {
            LOGGER.log(Level.INFO, "No client list view {0}; column {1} not added", new Object[]{viewName, columnName});
            return;
        }
        Row row = new Row("ACColumnConfiguration");
        row.set("CONFIGNAME", configName);
        row.set("COLUMNALIAS", columnName);
        row.set("DISPLAYNAME", displayName);
        row.set("VISIBLE", isVisible);
        row.set("IS_DATETIME", isDateTime);
        row.set("SORTENABLED", isSortEnabled);
        DataObject columnDO = DataAccess.constructDataObject();
        columnDO.addRow(row);
        DataAccess.add(columnDO);
    }

    /**
     * Removes the column from the client list view.
     */
    public static void deleteColumnInMCView(String viewName, String columnName) throws Exception {
        String configName = getColumnConfigList(viewName);
        if (configName != null) {
            DataAccess.delete(new Criteria(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"), configName, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"), columnName, QueryConstants.EQUAL)));
        }
    }

    /**
     * Shows the column of the client list view under the new display name.
     */
    public static void updateMickeyColumnName(String viewName, String columnName, String displayName) throws Exception {
        String configName = getColumnConfigList(viewName);
        if (configName != null) {
            UpdateQuery updateQuery = new UpdateQueryImpl("ACColumnConfiguration");
            updateQuery.setUpdateColumn("DISPLAYNAME", displayName);
            updateQuery.setCriteria(new Criteria(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"), configName, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"), columnName, QueryConstants.EQUAL)));
            DataAccess.update(updateQuery);
        }
    }

    /** The column list (ACTableViewConfig.COLUMNCONFIGLIST) of the client list view, or null. */
    private static String getColumnConfigList(String viewName) throws Exception {
        Row view = DataAccess.get("ACTableViewConfig", new Criteria(Column.getColumn("ACTableViewConfig", "NAME"), viewName, QueryConstants.EQUAL))
                .getRow("ACTableViewConfig");
        return view == null ? null : view.getString("COLUMNCONFIGLIST");
    }

    /**
     * The additional field a ColumnAliases row defines, as a field of the entity held by the holder (udfHolder,
     * e.g. "udf_fields"): name API_NAME (else "<type api name>_<id>"), its column TABLENAME.COLUMNNAME, the
     * data type from API_FIELD_TYPE (else from FIELD_TYPE), the referenced module (REFERENCE_ENTITY_ID) and the
     * flags of the row. criteria: a rule restricting the referenced records, or null.
     */
    public static com.calvodex.sdpod.v3api.entity.Field getDynamicField(Entity entity, com.calvodex.sdpod.v3api.entity.Field udfHolder, Row row,
            Object criteria) {
        Long id = (Long) row.get("COLUMNALIASESID");
        CustomModuleConstants.CustomFieldType fieldType = row.get("FIELD_TYPE") == null ? CustomModuleConstants.CustomFieldType.SINGLE_LINE
                : CustomModuleConstants.CustomFieldType.getFieldType((String) row.get("FIELD_TYPE"));
        String apiType = row.get("API_FIELD_TYPE") != null ? (String) row.get("API_FIELD_TYPE") : fieldType.getApiType();
        JSONObject definition = new JSONObject();
        definition.put("id", id);
        definition.put("name", row.get("API_NAME") != null ? (String) row.get("API_NAME") : fieldType.getApiName() + "_" + id);
        definition.put("display_name", row.get("ALIASNAME"));
        definition.put("table", row.get("TABLENAME"));
        definition.put("column", row.get("COLUMNNAME"));
        definition.put("type", apiType.toLowerCase());
        definition.put("field_type", fieldType.getFieldName());
        definition.put("selectable", fieldType.isSelectable());
        definition.put("collection", row.get("COLLECTION") != null ? Boolean.TRUE.equals(row.get("COLLECTION")) : "MULTI_SELECT".equals(apiType));
        definition.put("html", fieldType == CustomModuleConstants.CustomFieldType.HTML);
        definition.put("encrypted", Boolean.TRUE.equals(row.get("IS_ENCRYPTED")));
        definition.put("standalone_crud", Boolean.TRUE.equals(row.get("STANDALONE_CRUD")));
        definition.put("form_field", !Boolean.FALSE.equals(row.get("FORM_FIELD")));
        definition.put("add_ref_entity", Boolean.TRUE.equals(row.get("ADD_REFERENCE_ENTITY")));
        if (row.get("FIELD_GROUP") != null) {
            definition.put("group", row.get("FIELD_GROUP"));
        }
        if (row.get("REFERENCE_ENTITY_ID") != null) {
            String refEntity = SDModuleUtil.getEntityName((Long) row.get("REFERENCE_ENTITY_ID"));
            if (refEntity != null) {
                definition.put("ref_entity", refEntity);
            }
        }
        return udfHolder != null ? new com.calvodex.sdpod.v3api.entity.DynamicField(udfHolder, definition, criteria)
                : new com.calvodex.sdpod.v3api.entity.DynamicField(entity, definition);
    }

    /**
     * The additional fields of the modules (EntityFieldMapping of the module ids), as fields of the holder, by
     * status: "published" and "suspended" (retired and draft fields are left out), each by field name in id
     * order.
     */
    public static Map<String, java.util.LinkedHashMap<String, com.calvodex.sdpod.v3api.entity.Field>> getDynamicFields(Entity entity,
            com.calvodex.sdpod.v3api.entity.Field udfHolder, java.util.Set<Long> moduleIds) throws Exception {
        Map<String, java.util.LinkedHashMap<String, com.calvodex.sdpod.v3api.entity.Field>> fields = new java.util.HashMap<>();
        fields.put("published", new java.util.LinkedHashMap<>());
        fields.put("suspended", new java.util.LinkedHashMap<>());
        if (moduleIds == null || moduleIds.isEmpty()) {
            return fields;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
        query.addJoin(new Join("ColumnAliases", "EntityFieldMapping", new String[]{"COLUMNALIASESID"}, new String[]{"FIELD_ID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), moduleIds.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("ColumnAliases", "STATUS"), new Long[]{getFieldStatusId("published"), getFieldStatusId("suspended")}, QueryConstants.IN));
        query.setCriteria(criteria);
        query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), true));
        DataObject dobj = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(query);
        Iterator<?> rows = dobj.getRows("ColumnAliases");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            com.calvodex.sdpod.v3api.entity.Field field = getDynamicField(entity, udfHolder, row, null);
            String status = Long.valueOf(getFieldStatusId("suspended")).equals(row.get("STATUS")) ? "suspended" : "published";
            fields.get(status).put(field.getName(), field);
        }
        return fields;
    }

    /**
     * The published additional fields of field categories (ColumnAliases rows with a CATEGORY_ID) whose API name
     * is named in fields_required, by name; none for no fields_required.
     */
    public static Map<String, com.calvodex.sdpod.v3api.entity.Field> getCategoryBasedFields(List<String> fieldsRequired) throws Exception {
        Map<String, com.calvodex.sdpod.v3api.entity.Field> fields = new java.util.HashMap<>();
        if (fieldsRequired == null || fieldsRequired.isEmpty()) {
            return fields;
        }
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), fieldsRequired.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), null, QueryConstants.NOT_EQUAL))
                .and(new Criteria(Column.getColumn("ColumnAliases", "STATUS"), getFieldStatusId("published"), QueryConstants.EQUAL));
        Iterator<?> rows = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get("ColumnAliases", criteria).getRows("ColumnAliases");
        while (rows.hasNext()) {
            com.calvodex.sdpod.v3api.entity.Field field = getDynamicField(null, null, (Row) rows.next(), null);
            fields.put(field.getName(), field);
        }
        return fields;
    }

    /**
     * The HTML additional fields of the entity whose category supports inline images (setting
     * "is_inline_image_supported").
     */
    public static List<com.calvodex.sdpod.v3api.entity.Field> getHtmlUDFFieldsWhichSupportInlineImage(Entity entity) throws Exception {
        List<com.calvodex.sdpod.v3api.entity.Field> htmlFields = new java.util.ArrayList<>();
        if (!(entity instanceof com.calvodex.servicedesk.v3api.entity.SDModule)) {
            return htmlFields;
        }
        String category = ((com.calvodex.servicedesk.v3api.entity.SDModule) entity).getCategoryName();
        if (category == null || !Boolean.parseBoolean(String.valueOf(getConfig(category, "is_inline_image_supported")))) {
            return htmlFields;
        }
        for (com.calvodex.sdpod.v3api.entity.Field holder : com.calvodex.sdpod.v3api.entity.EntityFields.getUDFHolderFields(entity)) {
            for (com.calvodex.sdpod.v3api.entity.Field field : com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler.getDynamicFields(holder).values()) {
                if (field.isHtml()) {
                    htmlFields.add(field);
                }
            }
        }
        return htmlFields;
    }
}
