/*
 * Manages user-defined fields for one category, with most limits and options read through
 * AdditionalFieldUtil.getConfig keyed by the category given to the constructor. It checks name
 * lengths and option counts, picks the table and column type for a new field's column, enforces
 * uniqueness and resolves foreign-key constraint codes. It also marks fields deleted by status and
 * keeps a configured client list view in step. getUDFTable can move a category to a new table once
 * the current one reaches its column limit, and it saves the new table name on the category.
 * isUniqueField clears the thread-local helpdesk and user ids in ESM directory mode and restores
 * them in a finally block.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.EntityCategoryConfigHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultUDFAgent implements AdditionalFieldAgent {

    /**
     * Fixed at construction and used as the key for every config lookup; isUniqueField and
     * validateOptionNameLength instead use the category name read from the bean, in local
     * variables that hide this field.
     */
    private final String category;
    private static final Logger LOGGER = Logger.getLogger(DefaultUDFAgent.class.getName());

    public DefaultUDFAgent(String category){
        this.category = category;
    }

    @Override
    public void validateDisplayName(EntityBeanObject currentBean) throws Exception {
        // The setting is turned into a string and parsed, so it can be stored as a number or as a
        // string; if the key is missing, toString throws before any check runs.
        int entityURNameLimit = Integer.parseInt((AdditionalFieldUtil.getConfig(category,"display_name_char_limit")).toString());
        // Length is counted in UTF-16 chars and a name equal to the limit passes; with a limit of
        // 50, a 51-character display name is rejected.
        if (currentBean.getString("display_name").length() > entityURNameLimit) {
            throw new SDPAPIException(ApiInterfaceUtil.getApiInterfaceImpl().
                    getMessageForErrorCode(APICodes.CodeEnum.UDF_DISPLAY_NAME_LENGTH_EXCEEDED.getCode()), new Object[]{AdditionalFieldUtil.getConfig(category, "display_name_char_limit")}, APICodes.CodeEnum.UDF_DISPLAY_NAME_LENGTH_EXCEEDED.getCode(), (JSONObject) null);
        }
    }

    @Override
    public String getUDFTable(EntityBeanObject udfBean) throws Exception {
        String fieldTypeStr = udfBean.getString("field_type");
        CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldTypeStr);

        String tableName = null;

        // HTML fields use the category's rich-text table when one is configured, and its name is
        // resolved through MDHSettings.getDynamicTableName.
        if(fieldType == CustomModuleConstants.CustomFieldType.HTML){
            tableName = (String) AdditionalFieldUtil.getConfig(category,"rta_table");
            if(tableName != null && !tableName.isEmpty()){
                tableName = MDHSettings.getInstance().getDynamicTableName(tableName);
            }
        }

        // Any field that is not HTML, or an HTML field whose rta_table setting is null, falls back
        // to the table currently recorded in the category config.
        if(tableName == null){
            // Checkbox and multi-select fields share the separate multiselect table; all other
            // types go to the regular current table.
            boolean isMultiSelect = (CustomModuleConstants.CustomFieldType.MULTI_SELECT == fieldType) || (CustomModuleConstants.CustomFieldType.CHECK_BOX == fieldType);

            EntityBeanObject categoryBean = udfBean.getEntityBeanObject("category");
            EntityBeanObject categoryConfigBean = ((EntityCategoryConfigHandler) Entity.getByName("entity_category_config").getHandlerInstance()).getEntityCategoryConfigBean(categoryBean.getId());
            tableName = isMultiSelect ? categoryConfigBean.optString("current_multiselect_table") : categoryConfigBean.optString("current_table");

            // If the table has no metadata definition, the name is returned as is without a limit
            // check.
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
            // When the column limit is reached, the next table name is computed and saved to the
            // category config right away, so the next field added to this category starts from the
            // new table.
            if (tableDef != null && AdditionalFieldUtil.isMaxColumnLimitReached(isMultiSelect, tableDef.columnCount(), categoryBean.getInt("max_columns"))) {
                tableName = AdditionalFieldUtil.getNextUDFTableName(tableName, isMultiSelect, categoryBean.getString("name"), categoryBean.getInt("max_columns"));
                AdditionalFieldUtil.updateCategoryTableName(categoryBean.getId(), tableName, isMultiSelect);
            }
        }

        LOGGER.log(Level.INFO, "additional field table for column creation: " + tableName);
        return tableName;
    }

    @Override
    public String getColumnDataType(EntityBeanObject udfBean, CustomModuleConstants.CustomFieldType fieldType, Boolean saveAsText, String tableName) throws Exception {
        // The type's default DB type can be overridden: an encrypted field always becomes SCHAR. A
        // selectable field with no reference_entity becomes CHAR when saveAsText is true; for
        // example, a pick list saved as text gives CHAR, while a pick list that refers to an
        // entity keeps its default type.
        String dataType = fieldType.getDBDataType();
        if (udfBean.optBoolean("is_encrypted")) {
            dataType = "SCHAR";
        } else if (fieldType.isSelectable() && udfBean.isNull("reference_entity") && saveAsText) {
            dataType = "CHAR";
        }
        return dataType;
    }

    @Override
    public int getMaxOptionsAllowedLimit(CustomModuleConstants.CustomFieldType fieldType) {
        // Each selectable type has its own options limit setting, and String.valueOf lets the
        // setting be either a number or a string; types not listed return 0.
        switch (fieldType) {
            case CHECK_BOX:
                return Integer.parseInt(String.valueOf(AdditionalFieldUtil.getConfig(category,"checkbox_options_limit")));
            case MULTI_SELECT:
                return Integer.parseInt(String.valueOf(AdditionalFieldUtil.getConfig(category,"multi_select_options_limit")));
            case RADIO:
                return Integer.parseInt(String.valueOf(AdditionalFieldUtil.getConfig(category,"radio_options_limit")));
            case PICK_LIST:
                return Integer.parseInt(String.valueOf(AdditionalFieldUtil.getConfig(category,"picklist_options_limit")));
            default:
                return 0;
        }
    }

    @Override
    public int getMaxOptionsAllowedToSelect(CustomModuleConstants.CustomFieldType fieldType) {
        // Only checkbox and multi-select fields cap how many options can be selected; every other
        // type returns 0.
        if (fieldType.equals(CustomModuleConstants.CustomFieldType.CHECK_BOX)) {
            return Integer.parseInt(String.valueOf(AdditionalFieldUtil.getConfig(category,"max_checkbox_options_allowed_to_select")));
        } else if (fieldType.equals(CustomModuleConstants.CustomFieldType.MULTI_SELECT)) {
            return Integer.parseInt(String.valueOf(AdditionalFieldUtil.getConfig(category,"max_multi_select_options_allowed_to_select")));
        }
        return 0;
    }

    @Override
    public void validateAdditionalAttributes(JSONObject additionalAttributeConfig, JSONObject option) throws Exception {
        AdditionalFieldUtil.validateAdditionalAttributes(additionalAttributeConfig, option);
    }

    @Override
    public boolean shouldDisplayNameBeUnique(EntityBeanObject udfBean) throws Exception {
        // This agent always requires unique display names; isUniqueField asks the agent for the
        // bean's category, which may not be this agent.
        return true;
    }

    @Override
    public boolean isUniqueField(Map<String, FieldDiff> diff, EntityBeanObject currentBean, Entity entity) throws Exception {
        // The current thread-local values are saved before any change, so the finally block can
        // restore them exactly even if a check throws.
        boolean isESMDirectory =  MDHThreadLocal.isESMDirectory();
        Long originalHelpdeskId = MDHThreadLocal.getHelpdesk();
        Long originalUserId = MDHThreadLocal.getUserId();

        try {
            // In ESM directory mode the helpdesk and user ids are cleared while the checks run.
            if (isESMDirectory) {
                MDHThreadLocal.setHelpdeskId(null);
                MDHThreadLocal.setUserId(null);
            }

            List<Field> uniqueFields = new ArrayList<>();

            // Display name and category are checked as one combined key, so the same display name
            // can appear under another category.
            uniqueFields.add(EntityFields.getFieldByName(entity, "display_name"));
            uniqueFields.add(EntityFields.getFieldByName(entity, "category"));

            // Read from the bean, not from this agent, and used both for agent lookup and for the
            // config reads below.
            String category = currentBean.getEntityBeanObject("category").getString("name");
            AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);

            boolean shouldDisplayNameBeUnique = udfAgent.shouldDisplayNameBeUnique(currentBean);
            if (shouldDisplayNameBeUnique) {
                EntityBeanUtil.checkCombinedUniqueFields(entity, currentBean, diff, uniqueFields, false);
            }

            // Name checks run only on ADD requests; an update does not check the name again.
            if (APIContext.getAPIRequest().operation.equals(EntityOperation.ADD)) {
                /* check only if request is ADD
                 *  check field name uniqueness against that particular module only (module_name_field_name)
                 */
                if (!AdditionalFieldUtil.isInternalAPIName(category)) {
                    // When the category does not prefix field names, a new name could clash with
                    // an existing field of the target module, so the module's fields are searched
                    // by that name and a match is rejected with the entity's unique error code on
                    // "name".
                    if (!(Boolean) AdditionalFieldUtil.getConfig(category, "is_udf_prefix_supported")) {
                        SDModule module = SDModuleUtil.getModuleDetails(currentBean.getEntityBeanObject("module").getId());
                        Field field = EntityFields.getFieldByName(module, currentBean.getString("name"));
                        if (field != null) {
                            throw new SDPAPIException(entity.getErrorCode("unique").intValue(), "name");
                        }
                    }

                    // The name and category pair is then checked as a combined key, like the
                    // display-name check above.
                    uniqueFields = new ArrayList<>();
                    uniqueFields.add(EntityFields.getFieldByName(entity, "name"));
                    uniqueFields.add(EntityFields.getFieldByName(entity, "category"));
                    EntityBeanUtil.checkCombinedUniqueFields(entity, currentBean, diff, uniqueFields, false);
                }
            }

            // Any violation is raised as an exception, so a normal return is always true.
            return true;
        }
        finally {
            // Ids are restored only when they were cleared, leaving the thread-locals untouched
            // outside ESM directory mode.
            if (isESMDirectory) {
                MDHThreadLocal.setHelpdeskId(originalHelpdeskId);
                MDHThreadLocal.setUserId(originalUserId);
            }
        }
    }

    @Override
    public void updateFieldsCount(EntityBeanObject udfBean, EntityBeanObject categoryBean) throws Exception {
        // The count is refreshed for the whole category by its id.
        AdditionalFieldUtil.udfFieldsCountUpdate(categoryBean.getId(), null);
    }

    @Override
    public String getBaseEntity(JSONObject categoryObj) throws Exception {
        // Reads EntityDefinition rows whose CATEGORY_ID is compared with the category's id and
        // whose PARENT_ID is compared with null, returning the API name.
        SelectQuery selectQuery = new SelectQueryImpl(new Table("EntityDefinition"));
        selectQuery.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
        selectQuery.addSelectColumn(Column.getColumn("EntityDefinition", "API_NAME"));
        Criteria criteria = new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), categoryObj.get("id"), 0);
        criteria = criteria.and(new Criteria(Column.getColumn("EntityDefinition", "PARENT_ID"), null, 0));

        selectQuery.setCriteria(criteria);
        // getFirstValue takes the API_NAME from the first row returned; the query sets no sort
        // order.
        return (String) DataAccessUtil.getInstance().get(selectQuery).getFirstValue("EntityDefinition", "API_NAME");
    }

    @Override
    public JSONArray getSupportedFieldTypes(EntityBeanObject entityBeanObject, String context) {
        Object fieldTypes = AdditionalFieldUtil.getConfig(category, "field_types");
        // Returns null when the category has no field_types setting; any other value is cast to
        // JSONArray.
        return fieldTypes != null ? (JSONArray) fieldTypes : null;
    }

    @Override
    public EntityBeanObject getCategoryConfigBean(EntityBeanObject udfBean) throws Exception{
        // Uses the same category config lookup as getUDFTable, keyed by the id of the bean's
        // category.
        return ((EntityCategoryConfigHandler) Entity.getByName("entity_category_config").getHandlerInstance()).getEntityCategoryConfigBean(udfBean.getEntityBeanObject("category").getId());
    }

    @Override
    public int getMaxFieldCount(EntityBeanObject categoryConfigBean, EntityBeanObject udfBean) {
        // The limit comes only from the category config's max_fields; the field bean plays no
        // part.
        return categoryConfigBean.getInt("max_fields");
    }

    @Override
    public void validateOptionNameLength(EntityBeanObject udfBean, String optionName) throws Exception{
        String category = udfBean.getEntityBeanObject("category").getString("name");
        Object optionNameCharLimit = AdditionalFieldUtil.getConfig(category,"max_option_name_char_limit");
        // With no limit configured, option names of any length are accepted.
        if(optionNameCharLimit != null){
            int optionNameLen = optionName.length();
            // The setting is cast to String before parsing, so it must be stored as a string; with
            // a limit of "100", a 101-character option fails with code 4001 on "name".
            if(optionNameLen > Integer.parseInt((String)optionNameCharLimit)){
                throw new SDPAPIException("form.udf.options.char.length",new Object[]{optionNameCharLimit},4001,"name");
            }
        }
    }

    @Override
    public boolean isReportEntryNeededForReferEntityField(Long reportId, CustomModuleConstants.CustomFieldType customFieldType) throws Exception {
        // Returns false for checkbox and multi-select fields and true for every other type.
        if(CustomModuleConstants.CustomFieldType.CHECK_BOX.equals(customFieldType) || CustomModuleConstants.CustomFieldType.MULTI_SELECT.equals(customFieldType)){
            return false;
        }
        return true;
    }

    @Override
    public int getFKConstraint(String tableName, EntityBeanObject udfBean) throws Exception {
        int fkConstraint;
        // A field without a reference entity uses the constraint named in its own fk_constraint,
        // turned into a code through FK_CONSTRAINTS.
        if(udfBean.isNull("reference_entity")) {
            fkConstraint = (Integer) AdditionalFieldConstants.FK_CONSTRAINTS.getKey(udfBean.getString("fk_constraint"));
        }
        else
        {
            EntityBeanObject referenceEntityBean = udfBean.getEntityBeanObject("reference_entity");
            Entity referenceEntity = Entity.getByName(referenceEntityBean.getString("name"));
            Entity assetEntity = Entity.getByName("asset_asset");
            // References to asset_asset, to any entity descending from it, or to vendor always get
            // set_null, whatever fk_constraint the bean asks for.
            if ((assetEntity != null && assetEntity.equals(referenceEntity)) || referenceEntity.isDescendantOf(assetEntity) || "vendor".equals(referenceEntityBean.getString("name"))) {
                fkConstraint = (Integer) AdditionalFieldConstants.FK_CONSTRAINTS.getKey("set_null");
            }
            else
            {
                fkConstraint = (Integer) AdditionalFieldConstants.FK_CONSTRAINTS.getKey(udfBean.getString("fk_constraint"));
            }
        }
        return fkConstraint;
    }

    @Override
    public List<String> getExtraTablesForColumnCreation(EntityBeanObject udfBean) {
        // The extra tables depend on this agent's category and on the table_name already set on
        // the bean.
        return AdditionalFieldUtil.getExtraTablesForColumnCreation(category, udfBean.getString("table_name"));
    }


    @Override
    public JSONArray getEntitiesToRefer(EntityBeanObject fieldObject, String context) {
        // Returns the same configured list for every field and context.
        return (JSONArray) AdditionalFieldUtil.getConfig(category, "entities_to_refer");
    }

    @Override
    public void markAsDelete(EntityBeanObject fieldObj, String status) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();

        // Deleting here only writes a status on the field's ColumnAliases row, found by the
        // field's id; no column is dropped in this method.
        UpdateQuery updateQuery = new UpdateQueryImpl("ColumnAliases");
        updateQuery.setUpdateColumn("STATUS" , AdditionalFieldUtil.getFieldStatusId(status));
        updateQuery.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), fieldObj.getId(), 0));
        DataAccessUtil.getInstance().update(updateQuery);

        // The status is kept on the current request so later steps of the same request can read
        // it.
        apiRequest.setTransientValue("field_status", status);
    }

    @Override
    public boolean isFieldAllowedToDelete(EntityBeanObject fieldObj) throws Exception {
        // This agent never blocks a delete.
        return true;
    }

    @Override
    public void fieldsPostDBOperations(EntityEvent event){
        // The list-view sync runs only when the category enables it; the flag is read as a string,
        // so a Boolean or a "true" string both work.
        if (Boolean.parseBoolean(AdditionalFieldUtil.getConfig(category, "add_field_to_mickey_list_view").toString())) {
            try {
                String clientViewName = (String) AdditionalFieldUtil.getConfig(category, "mickey_client_view_name");
                // On delete there is no new bean, so the read-only old bean supplies the column
                // and display name.
                EntityBeanObject udfBean = event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj;
                String columnName = udfBean.optString("column_name");
                String displayName = udfBean.optString("display_name");
                boolean isDateTime = false;
                // Date/Time is matched ignoring case, and the flag is passed along only when the
                // column is added.
                if (((String)udfBean.get("field_type")).equalsIgnoreCase("Date/Time")) {
                    isDateTime = true;
                }


                // ADD adds the column and DELETE removes it; for any other event the view is
                // changed only when display_name is among the changed values.
                if (event.getType().equals(EventType.ADD)) {
                    AdditionalFieldUtil.addColumnToViewConfig(MDHSettings.getInstance().getPortalViewName(clientViewName), columnName, displayName, true, isDateTime, false);
                } else if (event.getType().equals(EventType.DELETE)) {
                    AdditionalFieldUtil.deleteColumnInMCView(MDHSettings.getInstance().getPortalViewName(clientViewName), columnName);
                } else if (event.differingValues.containsKey("display_name")) {
                    AdditionalFieldUtil.updateMickeyColumnName(MDHSettings.getInstance().getPortalViewName(clientViewName), columnName, displayName);
                }
            } catch (Exception exception) {
                // Errors are logged and not rethrown, so a failed view sync does not fail the
                // field operation.
                LOGGER.log(Level.SEVERE, "Unexpected error occurred in adding additional fields to mickey client list view", exception);
            }
        }
    }
}
