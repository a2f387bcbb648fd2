/*
 * Serves the API for UDF field definitions, which are stored as ColumnAliases rows tied to a
 * category and, through EntityFieldMapping, to modules. isAuthorized works out the field's
 * category from the stored bean, the input module or the input category, and for some operations
 * leaves it in the request's transient "category" value, which handleOperation and the history
 * transforms read later, so authorization has to run before them. Adding a field builds its
 * ColumnAliases row, its module mapping and its report sub-module entries, and editing reassigns
 * the option table columns that back option attributes. Deleting either retires the field through
 * its category agent or removes it, clearing report entries and foreign keys on the way. The
 * allowed-value and scoping hooks narrow queries to the fields, statuses and entities that are
 * valid for that category.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldConstants;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.reports.utils.ReportAPI;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.DynamicMetaDataUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overrides add UDF-specific steps around the AdminEntityHandler behaviour. The custom operations
 * get_config, type_wise_count and reference_entity_preview are served here, and anything else
 * falls back to the superclass.
 */
public class UDFHandler extends AdminEntityHandler {
    
    public UDFHandler(Entity entity) {
        super(entity);
    }

    private static final Logger LOGGER = Logger.getLogger(UDFHandler.class.getName());
    
    /**
     * Resolves the category of the field being acted on, because module enablement, the category
     * agent's own checks and the role list all depend on it. The long branch chain differs only in
     * where that category comes from. When the request policy sets skipAuthorization or
     * skipBasicValidation, the option, default-field and retired checks above still run, but the
     * method then returns true without any role check.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        boolean isOptionOperation = false;
        // For option requests the incoming bean describes the option, so it is swapped for the
        // bean of the UDF field that owns it, looked up by the option's id. The later checks on
        // eob, including is_udf and the category lookup, then read the parent field.
        if (apiRequest.entity.isDescendantOf(Entity.getByName("option")) || apiRequest.entity.equals(Entity.getByName("option"))) {
            eob = AdditionalFieldUtil.getUdfFieldBean(apiRequest, eob.getId());
            isOptionOperation = true;
        }
        // optBoolean defaults to true here, so a bean without is_udf passes. Only an explicit
        // false is refused, with the udf.defaultfields.notallowed error.
        if (eob != null && !eob.optBoolean("is_udf", true)) {
            throw new SDPAPIException("udf.defaultfields.notallowed", 4002);
        }
        // Edits aimed directly at the field, rather than at a child such as an option, are refused
        // once the stored status has internal_name retired. The check reads the old bean, so a
        // status sent in the same request plays no part.
        if(apiRequest.entity.equals(this.entity) && (EntityOperation.UPDATE.equals(apiRequest.operation))) {
            EntityBeanObject oldBean = info.oldBean;
            if (oldBean.getEntityBeanObject("status").getString("internal_name").equals("retired")) {
                LOGGER.log(Level.INFO, ":::::::::::::::::: RETIRED FIELDS ARE NOT ACCESSIBLE ::::::::::::::::");
                throw new SDPAPIException(4007);
            }
        }
        if (!apiRequest.requestPolicy.skipAuthorization && !apiRequest.requestPolicy.skipBasicValidation) {
            String operationName = apiRequest.convenienceOperationName;
            String category = null;
            // The three history operations take the category from the stored field when an id is
            // given and the bean is a UDF with a category. Otherwise the input must carry a module
            // object or, failing that, a category object, checked in that order.
            if (operationName != null && (operationName.equals("history") || operationName.equals("get_performed_by_for_history") || operationName.equals("get_records_for_history"))) {
                JSONObject inputJSON = apiRequest.inputData.getInputJSON();
                if (eob != null && eob.optBoolean("is_udf") && !eob.isNull("category") && apiRequest.entityId != null) {
                    category = eob.getEntityBeanObject("category").getString("name");
                } else {
                    if (inputJSON == null) {
                        throw new SDPAPIException(4012, "module");
                    } else {
                        if (inputJSON.optJSONObject("module") != null) {
                            JSONObject moduleObject = inputJSON.getJSONObject("module");
                            category = validateInputModuleAndGetCategory(moduleObject).getString("name");
                        } else {
                            if (inputJSON.optJSONObject("category") != null) {
                                EntityBeanObject categoryJSON = EntityBeanObject.getNewBeanObject(Entity.getByName("entity_category"), inputJSON.getJSONObject("category"));
                                JSONObject categoryJSONObject = validateInputCategory(categoryJSON);
                                category = categoryJSONObject.getString("name");
                            } else {
                                throw new SDPAPIException(4012, "module");
                            }
                        }
                    }
                }
                // Only the plain history listing stores the category, and it stores it as a
                // String: transformHistoryJson casts it to String and processAdditionalAttributes
                // calls toString on it. get_config and type_wise_count store a JSONObject under
                // the same key instead.
                if (operationName.equals("history")) {
                    apiRequest.setTransientValue("category", category); 
                }
            } else if("metainfo".equals(apiRequest.convenienceOperationName)) {
                return super.isAuthorized(info, definedRoles, eob, apiRequest);
            } else if("allowed_values".equals(apiRequest.convenienceOperationName)) {
                if(info.parentInfo != null) {
                    return super.isAuthorized(info, definedRoles, eob, apiRequest);
                } else {
                    if(apiRequest.inputData.getContextParam() != null) {
                        JSONObject categoryJson = null;
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("name", apiRequest.inputData.getContextParam());
                        if("refer_field".equals(info.referringField.getName())) {
                            categoryJson = validateInputCategory(EntityBeanObject.getNewBeanObject(Entity.getByName("entity_category"), jsonObject));
                        } else {
                            try {
                                categoryJson = validateInputModuleAndGetCategory(jsonObject);
                            } catch(SDPAPIException e) {
                                categoryJson = validateInputCategory(EntityBeanObject.getNewBeanObject(Entity.getByName("entity_category"), jsonObject));
                            }
                        }
                        if(categoryJson == null) {
                            throw new SDPAPIException(4001, "module");
                        }
                        category = categoryJson.getString("name");
                    } else {
                        throw new SDPAPIException(4012, "module");
                    }
                }
            } else if ("images".equals(apiRequest.convenienceOperationName)) {
                // Image requests are accepted only for fields whose bean has options_has_image
                // set; the category then comes from that stored bean.
                if (!eob.optBoolean("options_has_image")) {
                    throw new SDPAPIException(4007);
                }
                category = eob.getEntityBeanObject("category").getString("name");
            } else if ("get_config".equals(apiRequest.convenienceOperationName) || "type_wise_count".equals(apiRequest.convenienceOperationName)) {
                JSONObject inputJSON = apiRequest.inputData.getInputJSON();
                JSONObject categoryJSON = null;
                if (inputJSON == null || inputJSON.isEmpty()) {
                    throw new SDPAPIException(4012 , "module");
                } else {
                    if(!inputJSON.getJSONObject(apiRequest.convenienceOperationName).isNull("module")){
                        JSONObject moduleJSON = new JSONObject();
                        moduleJSON.put("name",inputJSON.getJSONObject(apiRequest.convenienceOperationName).getString("module"));
                        categoryJSON = validateInputModuleAndGetCategory(moduleJSON);
                    } else {
                        if (!inputJSON.getJSONObject(apiRequest.convenienceOperationName).isNull("category")) {
                            JSONObject categoryObject = new JSONObject();
                            categoryObject.put("name", inputJSON.getJSONObject(apiRequest.convenienceOperationName).getString("category"));
                            categoryJSON = validateInputCategory(EntityBeanObject.getNewBeanObject(Entity.getByName("entity_category"), categoryObject));
                        } else {
                            throw new SDPAPIException(4012 , "module");
                        }
                    }
                }
                apiRequest.setTransientValue("category", categoryJSON);
                category = categoryJSON.getString("name");
            } else if(apiRequest.operation.equals(EntityOperation.GET) && info.referringField == null) {
                if(apiRequest.entityId != null) {
                    if(!eob.optBoolean("is_udf") || eob.getEntityBeanObject("category") == null) {
                        throw new SDPAPIException(4007);
                    }
                    category = eob.getEntityBeanObject("category").getString("name");
                } else {
                    JSONObject inputJSON = apiRequest.inputData.getInputJSON();
                    if(inputJSON == null || inputJSON.optJSONObject("category") == null) {
                        if(inputJSON == null || inputJSON.optJSONObject("module") == null) {
                            throw new SDPAPIException(4012, "module");
                        } else {
                            category = validateInputModuleAndGetCategory(inputJSON.getJSONObject("module")).getString("name");
                        }
                    } else {
                        category = validateInputCategory(EntityBeanObject.getNewBeanObject(Entity.getByName("entity_category"), inputJSON.getJSONObject("category"))).getString("name");
                    }
                }
            } else if (EntityOperation.UPDATE.equals(apiRequest.operation) || EntityOperation.DELETE.equals(apiRequest.operation)) {
                category = isOptionOperation ? eob.getEntityBeanObject("category").getString("name") : info.oldBean.getEntityBeanObject("category").getString("name");
            } else {
                if(apiRequest.entityId != null) {
                    category = eob.getEntityBeanObject("category").getString("name");
                } else {
                    if(eob.getEntityBeanObject("category") != null) {
                        category = validateInputCategory(eob.getEntityBeanObject("category")).getString("name");
                    } else {
                        if(eob.getEntityBeanObject("module") != null) {
                            category = validateInputModuleAndGetCategory(eob.getEntityBeanObject("module")).getString("name");
                        } else {
                            throw new SDPAPIException(4012, "module");
                        }
                    }
                }
            }
            // If the category's module is not enabled, the request stops with code 7001 before the
            // category agent or any role check runs.
            if(!AdditionalFieldUtil.isModuleEnabled(category)) {
        		throw new SDPAPIException(7001);
            }
            // The category agent applies its own field-level rules first. The role list configured
            // for the category then replaces whatever definedRoles the caller passed, before the
            // generic check runs.
            AdditionalFieldUtil.getCategoryInstance(category).fieldsAuthorization(info, eob, apiRequest);
            definedRoles = (JSONArray)AdditionalFieldUtil.getConfig(category, "roles");
            return super.isAuthorized(info, definedRoles, eob, apiRequest);
        }
        return true;
    }
               
    /**
     * Runs the allowed-value check of this entity's category field on the given bean, which may
     * carry an id or a name. It returns the category's partial data for the resolved id, and
     * callers read its name key.
     */
    private JSONObject validateInputCategory(EntityBeanObject categoryObj) throws Exception {
    	long categoryId = APIFrameworkUtil.checkAllowedValueAndGetId(this.entity, EntityFields.getFieldByName(this.entity, "category"), null, categoryObj, null);
    	return APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("entity_category"), categoryId);
    }
    
    /**
     * Maps a module reference, through getSDModule, to the partial data of the category that
     * module belongs to.
     */
    private JSONObject validateInputModuleAndGetCategory(JSONObject moduleObj) throws Exception {
        SDModule module = getSDModule(moduleObj);
    	return APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("entity_category"), module.getCategoryId());
    }

    /**
     * An id key that is present and not null takes precedence over name. An empty object fails
     * with code 4012, and an id or name that matches no module fails with code 4001; both errors
     * carry the module field name.
     */
    private SDModule getSDModule(JSONObject moduleObj) throws Exception {
        if(moduleObj.isEmpty()) {
        	throw new SDPAPIException(4012, "module");
        } else {
        	SDModule module = (!moduleObj.isNull("id"))? SDModuleUtil.getModuleDetails(Long.valueOf(moduleObj.optLong("id"))) : SDModuleUtil.getModuleDetails(moduleObj.optString("name"));
        	if(module == null) {
        		throw new SDPAPIException(4001, "module");
        	} else {
        	    return module;
        	}
        }
    }

    /**
     * After the generic add, a failed call is followed by dropping the column named by the bean's
     * table_name and column_name. It is dropped from that table and from each extra table the
     * category agent lists for the field. Nothing is dropped when either name is empty, and the
     * superclass result on apiRequest is left as it was.
     */
    @Override
    public void add(APIRequest apiRequest) {
    	super.add(apiRequest);
    	if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
    		EntityBeanObject udfBeanObj = (EntityBeanObject) apiRequest.inputData.getCurrentBeanObject();
    		String tableName = udfBeanObj.optString("table_name");
            String columnName = udfBeanObj.optString("column_name");
            if(!tableName.isEmpty() && !columnName.isEmpty()) {
                try {
                    DynamicMetaDataUtil.removeColumn(tableName, columnName);
                    EntityBeanObject categoryBean = (EntityBeanObject) udfBeanObj.getEntityBeanObject("category");
                    final String categoryName = categoryBean.getString("name");
                    AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(categoryName);
                    List<String> extraTableList = udfAgent.getExtraTablesForColumnCreation(udfBeanObj);
                    if(!extraTableList.isEmpty()) {
                        for(String table: extraTableList) {
                            DynamicMetaDataUtil.removeColumn(table, columnName);
                        }
                    }
                } catch(Exception e) {}
            }
    	}
    }
    
    /**
     * Extends the generic ColumnAliases DataObject in three stages. First an API name for
     * categories that use internal API names, then module mapping and report sub-module rows when
     * a module is given, and last the API field type flags. fillGeneratedValues is called early
     * only when a stage needs COLUMNALIASESID before the row is stored.
     */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dataObject = super.convertToDO(apiRequest);
        EntityBeanObject udfBean = (EntityBeanObject)apiRequest.inputData.getCurrentBeanObject();
        String fieldType = udfBean.getString("field_type");
        CustomModuleConstants.CustomFieldType customFieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
        Row row = dataObject.getRow("ColumnAliases");
        String categoryName = udfBean.getEntityBeanObject("category").getString("name");
        Long columnAliasesId = null;
        // Categories that use internal API names get an API_NAME built from the field type's API
        // name and the new row id, so generated values must be filled first. For example, id 42
        // gives the type's API name followed by _42.
        if (AdditionalFieldUtil.isInternalAPIName(categoryName)) {
            DataAccessUtil.getInstance().fillGeneratedValues(dataObject);
            columnAliasesId = row.getLong("COLUMNALIASESID");
            String apiName = customFieldType.getApiName();
            row.set("API_NAME", apiName + "_" + columnAliasesId);
        }
        // A module on the bean links the field to it through an EntityFieldMapping row, unless the
        // generic conversion already put that table in the DataObject. For custom or
        // default-customizable modules the link starts with ASSOCIATED false; for other modules
        // that column is left unset.
        if (udfBean.getEntityBeanObject("module") != null) {
            Long moduleId = udfBean.getEntityBeanObject("module").getId();
            SDModule module = SDModuleUtil.getModuleDetails(moduleId);           
            if (!dataObject.containsTable("EntityFieldMapping")) {
                Row mappingRow = new Row("EntityFieldMapping");
                mappingRow.set("ENTITY_ID", moduleId);
                mappingRow.set("FIELD_ID", row.get("COLUMNALIASESID"));
                if (module.isCustomModule() || module.isDefaultCustomizable()) {
                    mappingRow.set("ASSOCIATED", Boolean.valueOf(false));
                }
                dataObject.addRow(mappingRow);
            }
            // Report entries are made only for non-custom modules that have report modules, and
            // only for selectable field types other than attachments. A selectable field with no
            // reference entity, in a category that saves selectable values as text, gets none.
            List<Long> reportModuleIds = CustomModuleUtil.getReportIdForModule(moduleId);
            if (!module.isCustomModule() && !reportModuleIds.isEmpty()) {
                if (!customFieldType.equals(CustomModuleConstants.CustomFieldType.ATTACHMENT)) {
                    if (customFieldType.isSelectable()) {
                        if (udfBean.isNull("reference_entity") && AdditionalFieldUtil.saveSelectableValueAsText(udfBean.getEntityBeanObject("category").getString("name"))) {
                            // no op
                        } else {
                            AdditionalFieldAgent agent = AdditionalFieldUtil.getCategoryInstance(categoryName);
                            // The agent is first asked, with a null report id, whether this field
                            // type needs any report entry. The same question is asked again for
                            // each report id below.
                            if (agent.isReportEntryNeededForReferEntityField(null, customFieldType)) {
                                Entity refEnt;
                                if (!udfBean.isNull("reference_entity")) {
                                    refEnt = Entity.getByName(udfBean.getEntityBeanObject("reference_entity").getString("name"));
                                } else {
                                    // Without a reference entity, the join target is the option
                                    // entity configured for the category.
                                    refEnt = Entity.getByName((String)AdditionalFieldUtil.getConfig(categoryName, "option_entity"));
                                }
                                // COLUMNALIASESID is part of the report sub-module name, so the id
                                // is generated here if the API-name step above did not already do
                                // it.
                                if (columnAliasesId == null) {
                                    DataAccessUtil.getInstance().fillGeneratedValues(dataObject);
                                    columnAliasesId = row.getLong("COLUMNALIASESID");
                                }
                                // The report column shows the referenced entity's primary field
                                // and joins on the referenced entity's identifier column.
                                String primaryFieldName = ((DefaultEntityHandler) refEnt.getHandlerInstance()).getPrimaryField(refEnt).getName();
                                String tableName = udfBean.getString("table_name");
                                String columnName = udfBean.getString("column_name");
                                String refColumn = refEnt.getFieldByName(primaryFieldName).getColumnName();
                                String refTable = refEnt.getIdentifierField().getTableName();
                                String refIdColumn = refEnt.getIdentifierField().getColumnName();
                                String refColumnTableName = refEnt.getFieldByName(primaryFieldName).getTableName();
                                // Here the primary field lives in a different table from the
                                // identifier. The referenced table's foreign keys are searched for
                                // one whose columns include the identifier column and whose master
                                // table holds the primary field. The join then targets that master
                                // table on the key's first referenced column. If no key matches,
                                // the identifier table and column stay.
                                if (!refTable.equals(refColumnTableName)) {
                                    List fks = MetaDataUtil.getTableDefinitionByName(refTable).getForeignKeyList();
                                    if (fks != null) {
                                        for (Iterator fkIterator = fks.iterator(); fkIterator.hasNext();) {
                                            ForeignKeyDefinition fkd = (ForeignKeyDefinition) fkIterator.next();
                                            if (fkd.getFkColumns().contains(refIdColumn) && refColumnTableName.equals(fkd.getMasterTableName())) {
                                                refIdColumn = (String) fkd.getFkRefColumns().get(0);
                                                refTable = refColumnTableName;
                                                break;
                                            }
                                        }
                                    }
                                }
                                // For dynamic entities, the primary field's table is used whatever
                                // the foreign-key search found, while refIdColumn keeps the value
                                // it reached above.
                                if (refEnt.isDynamicEntity()) {
                                    refTable = refEnt.getFieldByName(primaryFieldName).getTableName();
                                }
                                // The alias combines the joined table and the field's column, so
                                // table T and column C give T_C.
                                String refTableAlias = refTable + "_" + columnName;
                                DataObject subModulesDO = ReportUtil.getInstance().getReportSubModules();
                                Criteria tableNameCriteria = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, 0);
                                // One sub-module is added for each report id the agent accepts.
                                // Its join criteria read udfAlias.column=refAlias.refIdColumn,
                                // where udfAlias is the TABLE_ALIAS of the ReportSubModules row
                                // for the field's own table and that report. The sub-module is
                                // named Report_<reportId>_<columnAliasesId>, for example
                                // Report_7_42, the same pattern handleDelete rebuilds from the
                                // field id. The new column takes the order id one above the
                                // module's current maximum.
                                for (Long reportId : reportModuleIds) {
                                    if (agent.isReportEntryNeededForReferEntityField(reportId, customFieldType)) {
                                        Criteria reportIdCriteria = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), reportId, 0);
                                        Row udfSubModuleRow = subModulesDO.getRow("ReportSubModules", tableNameCriteria.and(reportIdCriteria));
                                        String criteria = udfSubModuleRow.getString("TABLE_ALIAS") + "." + columnName + "=" + refTableAlias + "." + refIdColumn;
                                        Long orderId = ReportAPI.getInstance().getMaximumOrderIdForModule(reportId) + 1L;
                                        Long map2submodule = ReportAPI.getInstance().addSubModule(reportId, "Report_" + reportId + "_" + columnAliasesId, refTable, refTableAlias, criteria, "LEFT");
                                        // The displayStatus flag passed for the column is true
                                        // only for fields with an explicit reference entity, not
                                        // for fields that rely on the category's option entity.
                                        boolean displayStatus = !udfBean.isNull("reference_entity");
                                        ReportAPI.getInstance().addReportColumnDetails(map2submodule, refColumn, null, udfBean.getString("display_name"),
                                                null, Boolean.valueOf(false), Boolean.valueOf(displayStatus), Long.valueOf(-1L), String.class.getName(), orderId, Boolean.valueOf(true), null);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Chooses API_FIELD_TYPE, starting from the type's own API type. Any field with a
        // reference entity becomes REFERED_FIELD. A selectable field without one becomes
        // REFERED_FIELD when the category stores option ids. When the category stores text, only
        // multi-select and checkbox change, to MULTI_SELECT, and other selectable types keep their
        // own type.
        String apiFieldType = customFieldType.getApiType();
        EntityBeanObject refEntity = udfBean.getEntityBeanObject("reference_entity");
        if (customFieldType.isSelectable()) {
            if (refEntity != null) {
                apiFieldType = FieldType.REFERED_FIELD.name();
            } else {
                if (AdditionalFieldUtil.saveSelectableValueAsText(categoryName)) {
                    if (CustomModuleConstants.CustomFieldType.MULTI_SELECT.equals(customFieldType) || CustomModuleConstants.CustomFieldType.CHECK_BOX.equals(customFieldType)) {
                        apiFieldType = FieldType.MULTI_SELECT.name();
                    }
                } else {
                    apiFieldType = FieldType.REFERED_FIELD.name();
                }
            }
        } else {
            if (refEntity != null) {
                apiFieldType = FieldType.REFERED_FIELD.name();
            }
        }
        // Multi-select and checkbox fields are flagged COLLECTION whether their values are stored
        // as text or as references.
        if (CustomModuleConstants.CustomFieldType.MULTI_SELECT.equals(customFieldType) || CustomModuleConstants.CustomFieldType.CHECK_BOX.equals(customFieldType)) {
            row.set("COLLECTION", Boolean.TRUE);
        }
        row.set("API_FIELD_TYPE", apiFieldType);
        // Only REFERED_FIELD types get FILL_ALLOWED_VALUES set; for other types the column stays
        // as the generic conversion left it.
        if (apiFieldType.equals(FieldType.REFERED_FIELD.name())) {
            row.set("FILL_ALLOWED_VALUES", Boolean.valueOf(true));
        }
        return dataObject;
    }    
    
    /**
     * Before the generic edit, a change to options_additional_attribute_config reassigns the
     * option table columns that back each attribute. After it, a display_name change is pushed to
     * the report column details. The diff compares the old bean from authInfo with the incoming
     * bean, so both must be present.
     */
    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject bean = (EntityBeanObject) apiRequest.inputData.getCurrentBeanObject();
        String category = bean.getEntityBeanObject("category").getString("name");
        String optionEntityName = (String) AdditionalFieldUtil.getConfig(category, "option_entity");
        String optionEntityTable = Entity.getByName(optionEntityName).getIdentifierField().getTableName();
        EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
        Map<String, FieldDiff> fieldDiffMap = EntityBeanUtil.getDiff(oldBean, bean);
        if (fieldDiffMap.containsKey("options_additional_attribute_config")) {
            Row row = dobj.getFirstRow("ColumnAliases");
            List<String> columnsInUse = new ArrayList<>();
            FieldDiff diff = fieldDiffMap.get("options_additional_attribute_config");
            // A cleared or absent config (null or JSONObject.NULL) is treated as an empty object on
            // either side.
            JSONObject newValue = (diff.getNewValue() instanceof JSONObject ? (JSONObject) diff.getNewValue() : new JSONObject());
            JSONObject oldValue = (diff.getOldValue() instanceof JSONObject ? (JSONObject) diff.getOldValue() : new JSONObject());
            // Attributes still present in the new config keep their old column, which is recorded
            // in columnsInUse. Attributes dropped from it have their column set to null on every
            // option row of this field, through one UpdateQuery filtered on FIELD_ID. For example,
            // old {a→C1, b→C2} and new {a→C1, c unassigned} clears C2 and leaves C1 in use.
            if (!oldValue.isEmpty()) {
                UpdateQuery updateQuery = new UpdateQueryImpl(optionEntityTable);
                Iterator<String> keys = oldValue.keys();
                while (keys.hasNext()) {
                    String attribute = keys.next();
                    JSONObject attributeConfig = oldValue.getJSONObject(attribute);
                    if (!newValue.isNull(attribute)) {
                        columnsInUse.add(attributeConfig.getString("column_name"));
                    } else {
                        if (!attributeConfig.isNull("column_name")) {
                            updateQuery.setUpdateColumn(attributeConfig.getString("column_name"), null);
                        }
                    }
                }
                if (!updateQuery.getUpdateColumns().isEmpty()) {
                    updateQuery.setCriteria(new Criteria(Column.getColumn(optionEntityTable, "FIELD_ID"), apiRequest.inputData.getCurrentEntityID(), 0));
                    DataAccessUtil.getInstance().update(updateQuery);
                }
            }
            // New attributes without a column_name take the next column from
            // ADDITIONAL_ATTRIBUTES_COLUMNS that is not in columnsInUse. The iterator is shared
            // across attributes, so each new attribute starts its search after the column handed
            // to the one before. Continuing the example, c gets the first listed column other than
            // C1.
            Iterator<String> newValueIterator = newValue.keys();
            Iterator<String> columnIterator = AdditionalFieldConstants.ADDITIONAL_ATTRIBUTES_COLUMNS.iterator();
            while (newValueIterator.hasNext()) {
                String attribute = newValueIterator.next();
                if (newValue.getJSONObject(attribute).isNull("column_name")) {
                    String columnName = columnIterator.next();                
                    while (columnsInUse.contains(columnName)) {
                        columnName = columnIterator.next();
                    }
                    newValue.getJSONObject(attribute).put("column_name", columnName);
                }
            }
            // An empty config is stored as null rather than as an empty object. The updated row
            // goes back into the DataObject that the generic edit then processes.
            row.set("OPTIONS_ADDITIONAL_ATTRIBUTES", newValue.isEmpty() ? null : newValue);
            dobj.updateRow(row);
        }
        super.updateDOForEdit(apiRequest, dobj);
        // convertToDO makes report entries only for selectable, non-attachment fields, and none
        // for text-saved fields without a reference entity. The same cases are filtered out here,
        // and the remaining ones update DISPLAY_NAME in the report details, located through the
        // old bean.
        if (fieldDiffMap.containsKey("display_name")) {
            CustomModuleConstants.CustomFieldType customFieldType = CustomModuleConstants.CustomFieldType.getFieldType(bean.getString("field_type"));
            String displayName = bean.optString("display_name");
            if (!customFieldType.equals(CustomModuleConstants.CustomFieldType.ATTACHMENT)) {
                if (customFieldType.isSelectable()) {
                    if (bean.isNull("reference_entity") && AdditionalFieldUtil.saveSelectableValueAsText(category)) {
                        // no op
                    } else {
                        AdditionalFieldUtil.updateReportDetails("DISPLAY_NAME", displayName, oldBean);
                    }
                }
            }
        }
    }
    
    /**
     * In the form_customizer context, listing this entity as allowed values returns twelve fields,
     * including reference, default-value and criteria data. Any other context returns six basic
     * fields.
     */
    @Override
    protected String[] getFieldsForAllowedValues() {
    	APIRequest req = APIContext.getAPIRequest();
    	if(req != null && "form_customizer".equals(req.inputData.getContextParam())) {
    		return new String[]{"id","name","display_name","field_type", "is_udf", "reference_entity", "nullable", "additional_attributes", "refer_field", "default_value", "criteria", "unique"};
    	} else {
    	    return new String[]{"id","name","field_type","display_name","inactive", "is_udf"};
    	}
    }
    
    /**
     * Options that resolve their parent field can skip the generic lookup when a bean for that id
     * was cached on the request under field_<id>, for example field_42; the cached bean's id is
     * returned. Input without an id, other referrers, and a missing cache entry all use the
     * superclass check.
     */
    @Override
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
    	APIRequest apiRequest = APIContext.getAPIRequest();
    	if((referringEntity.isDescendantOf(Entity.getByName("option")) || referringEntity.equals(Entity.getByName("option"))) && !thisEntityJSON.isNull("id") && apiRequest.getTransientValue("field_" + thisEntityJSON.get("id")) != null) {
    	    return ((EntityBeanObject)apiRequest.getTransientValue("field_" + thisEntityJSON.get("id"))).getId();
    	} else {
    	    return super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB);
    	}
    }
    
    /**
     * Limits list and history queries to UDF rows. It then narrows them to a category when the
     * input has a category object, and otherwise to the fields mapped to the input module.
     * getJSONObject throws when the input has neither. An id that is 0 or absent counts as
     * missing, and the name is looked up instead.
     */
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
    	Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, 0);
    	JSONObject inputJson = apiRequest.inputData.getInputJSON();
    	if(inputJson.optJSONObject("category") != null) {
			JSONObject categoryObj = inputJson.getJSONObject("category");
			long categoryId;
			if(categoryObj.optLong("id") != 0l) {
				categoryId = categoryObj.getLong("id");
			} else {
				String category = categoryObj.getString("name");
				Entity categoryEntity = Entity.getByName("entity_category");
				// The category name is resolved through the category handler's partial data, and
				// the id of the first match is used.
				CachedEntityHandler handler = (CachedEntityHandler)categoryEntity.getHandlerInstance();
		        JSONArray jsonArray = handler.getPartialData(new Object[]{category}, "name");
		        categoryId = jsonArray.getJSONObject(0).getLong("id");
			}
			criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId, 0));
    	} else {
    		SDModule module = null;
    		List<Long> moduleIds =  new ArrayList<>();
    		JSONObject moduleObj = inputJson.getJSONObject("module");
    		long moduleId;   		
    			if(moduleObj.optLong("id") != 0l) {
    				moduleId = moduleObj.getLong("id");
    			} else {
    				module = SDModuleUtil.getModuleDetails(moduleObj.getString("name"));
    				moduleId = module.getId();
    			}
    		// The module is loaded by id when it was given that way, because its handler decides
    		// whether another entity's fields are loaded along with it.
    		module = (module == null) ? SDModuleUtil.getModuleDetails(Long.valueOf(moduleId)) : module;
    		String moduleToAdd = ((DefaultEntityHandler)module.getHandlerInstance()).getAdditionalEntitiesForUDFLoading();
    		if(moduleToAdd != null) {
    			moduleIds.add(SDModuleUtil.getEntityID(moduleToAdd));
    		}
    		moduleIds.add(moduleId);  		
    		// The module id, plus the extra entity's id when there is one, feeds a subquery over
    		// EntityFieldMapping whose FIELD_ID values select the matching ColumnAliases rows.
    		SelectQuery subQuery = new SelectQueryImpl(new Table("EntityFieldMapping"));
    		subQuery.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID"));
    		subQuery.setCriteria(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), moduleIds.toArray(), 8));
    		DerivedColumn derivedColumn = new DerivedColumn("FIELD_ID", subQuery);
    		criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), (Object)derivedColumn, 8));
    	}
    	// The scope is merged into the query's existing criteria rather than replacing them.
    	Criteria baseCriteria = query.getCriteria();
    	baseCriteria = SDPAPIUtil.mergeCriteria(baseCriteria, criteria);
    	query.setCriteria(baseCriteria);
    }
        
    @Override
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        SelectQuery selectQuery = super.getSelectQueryForEntityGet(id);
        return selectQuery;
    }
    
    /**
     * Dynamic dependant fields get no reference-entity criteria from this handler; all other
     * fields use the generic rule.
     */
    @Override
    protected Criteria getRefEntityCriteriaForAllowedValues(JSONObject input, Field refEntityField, Field dependantField) throws Exception {
    	if(dependantField.isDynamicField()) {
    		return null;
    	} else {
    		return super.getRefEntityCriteriaForAllowedValues(input, refEntityField, dependantField);
    	}
    }
            
    @Override
    public RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean, String ruleContext) throws SDPAPIException {
    	return null;
    }

    /**
     * Without a current bean there is nothing to validate against, so null is returned before the
     * generic lookup.
     */
    @Override
    public RuleValidator getRuleValidatorInstance(Entity processingEntity, Field field, EntityBeanObject currentBean) throws SDPAPIException {
    	if(currentBean == null) {
    		return null;
    	} else {
    	    return super.getRuleValidatorInstance(processingEntity, field, currentBean);
    	}
    }
    
    /**
     * Serves three custom operations, each authorized through isAuthorized with a GET AuthInfo and
     * null roles and bean. For get_config and type_wise_count that authorization is what stores
     * the transient category JSON these branches read. Any other operation goes to the superclass.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        if (apiRequest.convenienceOperationName.equals("get_config")) {
            JSONObject inputJson = apiRequest.inputData.getInputJSON();
            // get_config requires a non-empty object under the get_config key; anything else fails
            // with code 4012 naming module.
            if(inputJson != null && !inputJson.isNull(apiRequest.convenienceOperationName) && inputJson.optJSONObject(apiRequest.convenienceOperationName) != null && !inputJson.getJSONObject(apiRequest.convenienceOperationName).isEmpty()){
            AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(entity, EntityOperation.GET, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                if (!isAuthorized(authInfo, null, null, apiRequest)) {
                    throw new SDPAPIException(4002);
                } else {
                    JSONObject jsonObject = new JSONObject();
                    JSONObject categoryObj= (JSONObject)apiRequest.getTransientValue("category");
                    String category = categoryObj.getString("name");
                    AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);
                    // The optional for value is passed to the agent both when asking for supported
                    // types and when asking for referable entities.
                    String forParam = inputJson.getJSONObject(apiRequest.convenienceOperationName).optString("for", null);
                    JSONArray fieldTypesWithCount = udfAgent.getSupportedFieldTypes(null, forParam);
                    List<String> fieldTypes = new ArrayList<>();
                    if(fieldTypesWithCount!=null)
                    {
                        // Each supported-type entry is cut at the first | and only its leading
                        // part is kept, so a|b yields a. These names decide which option limits
                        // are added below.
                        for(int index=0; index < fieldTypesWithCount.length(); index++) {
                            String fieldType = fieldTypesWithCount.getString(index);
                            String[] typeArr = fieldType.split("\\|");
                            fieldTypes.add(typeArr[0]);
                        }
                        jsonObject.put("field_types", fieldTypes);
                    }
                    // Referencing is reported as allowed whenever the agent returns any value,
                    // including an empty array.
                    Object object = udfAgent.getEntitiesToRefer(null, forParam);
                    if(object != null) {
                        jsonObject.put("reference_entity_allowed", true);
                    } else {
                        jsonObject.put("reference_entity_allowed", false);
                    }
                    object =   AdditionalFieldUtil.getConfig(category, "allow_options_additional_attribute");
                    if(object != null) {
                        jsonObject.put("allow_options_additional_attribute", object);
                    }
                    // Option limits appear only for the selectable types the category supports.
                    if(fieldTypes.contains(CustomModuleConstants.CustomFieldType.MULTI_SELECT.getFieldName())) {
                        jsonObject.put("multi_select_options_limit", AdditionalFieldUtil.getMaxOptionLimit(udfAgent, CustomModuleConstants.CustomFieldType.MULTI_SELECT));
                        jsonObject.put("max_multi_select_options_allowed_to_select", udfAgent.getMaxOptionsAllowedToSelect(CustomModuleConstants.CustomFieldType.MULTI_SELECT));
                    }
                    if(fieldTypes.contains(CustomModuleConstants.CustomFieldType.CHECK_BOX.getFieldName())) {
                        jsonObject.put("checkbox_options_limit", AdditionalFieldUtil.getMaxOptionLimit(udfAgent, CustomModuleConstants.CustomFieldType.CHECK_BOX));
                        jsonObject.put("max_checkbox_options_allowed_to_select", udfAgent.getMaxOptionsAllowedToSelect(CustomModuleConstants.CustomFieldType.CHECK_BOX));
                    }
                    if(fieldTypes.contains(CustomModuleConstants.CustomFieldType.PICK_LIST.getFieldName())) {
                        jsonObject.put("picklist_options_limit", AdditionalFieldUtil.getMaxOptionLimit(udfAgent, CustomModuleConstants.CustomFieldType.PICK_LIST));
                    }
                    if(fieldTypes.contains(CustomModuleConstants.CustomFieldType.RADIO.getFieldName())) {
                        jsonObject.put("radio_options_limit", AdditionalFieldUtil.getMaxOptionLimit(udfAgent, CustomModuleConstants.CustomFieldType.RADIO));
                    }
                    // These config values are copied as they are found. org.json's put removes the
                    // key when the value is null, so settings the category lacks are left out of
                    // the response.
                    jsonObject.put("display_name_char_limit", AdditionalFieldUtil.getConfig(category, "display_name_char_limit"));
                    jsonObject.put("sline_char_limit", AdditionalFieldUtil.getConfig(category, "sline_char_limit"));
                    jsonObject.put("mline_char_limit", AdditionalFieldUtil.getConfig(category, "mline_char_limit"));
                    jsonObject.put("max_option_name_char_limit", AdditionalFieldUtil.getConfig(category, "max_option_name_char_limit"));
                    jsonObject.put("pii_enabled", AdditionalFieldUtil.getConfig(category, "pii_enabled"));
                    jsonObject.put("encrypt_enabled", AdditionalFieldUtil.getConfig(category, "encrypt_enabled"));
                    jsonObject.put("is_udf_prefix_supported", AdditionalFieldUtil.getConfig(category, "is_udf_prefix_supported"));
                    jsonObject.put("is_inline_image_supported", AdditionalFieldUtil.getConfig(category, "is_inline_image_supported"));
                    // A configured field-group allowed-values href adds the group's choices. A
                    // dummy column supplies them directly. Otherwise an internal allowed_values
                    // list call is made on the referenced entity and its result is read under the
                    // field's name. A failed call leaves the array empty.
                    String allowedValuesUrl = (String) AdditionalFieldUtil.getConfig(category, "field_group_allowed_values_href");
                    if(allowedValuesUrl!=null) {
                        JSONArray allowedValuesJSON = new JSONArray();
                        NavigationInfo fieldGroupAllowedValuesNavInfo = APIFrameworkUtil.getNavigationInfo(allowedValuesUrl);
                        Field refField = fieldGroupAllowedValuesNavInfo.getRefField();
                        if(refField.isDummyColumn()) {
                            allowedValuesJSON = refField.getAllowedValues();
                        } else {
                            String refEntityName = refField.getRefEntityName();
                            APIRequest allowedValuesRequest = SDPAPIUtil.invokeListAPICall(refEntityName, null, fieldGroupAllowedValuesNavInfo, allowedValuesUrl, null, apiRequest.userId, true, true, "allowed_values", null, null, true);
                            if(SDPAPIUtil.isAPICallSuccessfull(allowedValuesRequest)) {
                                allowedValuesJSON = ((AllowedValues) (Object) allowedValuesRequest.result.er).getAllowedValuesAsJSON().getJSONArray(refField.getName());
                            }
                        }
                        jsonObject.put("field_group_allowed_values", allowedValuesJSON);
                        jsonObject.put("field_group_display_name", SDPAPIUtil.getI18NString((String) AdditionalFieldUtil.getConfig(category, "field_group_display_name")));
                        jsonObject.put("mandatory_field_group", AdditionalFieldUtil.getConfig(category, "mandatory_field_group"));
                        jsonObject.put("is_field_group_editable", AdditionalFieldUtil.getConfig(category, "is_field_group_editable"));
                    }
                    EntityOrRelationshipResponse entityOrRelationshipResponse = new EntityOrRelationshipResponse("config");
                    entityOrRelationshipResponse.setData(jsonObject);
                    entityOrRelationshipResponse.addMessages(new EntityMessages());
                    return new APIResult(entityOrRelationshipResponse);
                }
            }else{
                throw new SDPAPIException(4012, "module");
            }
        } else if (apiRequest.convenienceOperationName.equals("type_wise_count")) {            
            AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(entity, EntityOperation.GET, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
            if (!isAuthorized(authInfo, null, null, apiRequest)) {
                throw new SDPAPIException(4002);
            } else {
                JSONObject inputJSON = apiRequest.inputData.getInputJSON().optJSONObject("type_wise_count");
                JSONObject jsonObject = new JSONObject();
                JSONObject categoryJSON = (JSONObject) apiRequest.getTransientValue("category");
                if(!inputJSON.has("category")) {
                    inputJSON.put("category", categoryJSON.getString("name"));
                }
                AdditionalFieldUtil.getUDFTypeWiseCount(inputJSON,jsonObject);
                EntityOrRelationshipResponse entityOrRelationshipResponse = new EntityOrRelationshipResponse("type_wise_count");
                entityOrRelationshipResponse.setData(jsonObject);
                entityOrRelationshipResponse.addMessages(new EntityMessages());
                return new APIResult(entityOrRelationshipResponse);
            }
        } else if("reference_entity_preview".equals(apiRequest.convenienceOperationName)) {
            AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(entity, EntityOperation.GET, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
            if (!isAuthorized(authInfo, null, null, apiRequest)) {
                throw new SDPAPIException(4002);
            } else {
                JSONObject inputJSON = apiRequest.inputData.getInputJSON();
                String referenceEntityName = inputJSON.getJSONObject("reference_entity").getString("name");
                Entity referenceEntity = Entity.getByName(referenceEntityName);
                APIFrameworkUtil.checkAllowedValueAndGetId(entity, EntityFields.getFieldByName(entity, "reference_entity"), null, EntityBeanObject.getNewBeanObject(entity, inputJSON.getJSONObject("reference_entity")), null);
                Entity referringEntity = null;
                // The referring entity comes from the module name or, for field_shareable
                // categories, from the category agent's base entity. A category that is not
                // shareable leaves it null, and the request fails with code 4012.
                if(inputJSON.optJSONObject("module") != null) {
                    referringEntity = Entity.getByName(inputJSON.getJSONObject("module").getString("name"));
                } else if(inputJSON.optJSONObject("category") != null) {
                    EntityBeanObject entityBeanObject = EntityBeanObject.getNewBeanObject(Entity.getByName("entity_category"), inputJSON.getJSONObject("category"));
                    JSONObject categoryObj = validateInputCategory(entityBeanObject);
                    Boolean isFieldShareable = (Boolean) AdditionalFieldUtil.getConfig(categoryObj.getString("name"), "field_shareable");
                    if (isFieldShareable != null && isFieldShareable) {
                        AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(categoryObj.getString("name"));
                        referringEntity = Entity.getByName(udfAgent.getBaseEntity(categoryObj));
                    }

                }
                if(referringEntity == null) {
                    throw new SDPAPIException(4012 , "module");
                } else {
                    // When the referring entity has UDF holder fields, the first one anchors the
                    // dynamic field; otherwise the field is built on the reference entity alone.
                    Field udfHolder = (!EntityFields.getUDFHolderFields(referringEntity).isEmpty() ? (Field) EntityFields.getUDFHolderFields(referringEntity).get(0) : null);
                    JSONObject fieldJSON = new JSONObject();
                    fieldJSON.put("entity", referenceEntityName);
                    fieldJSON.put("additional_attributes", inputJSON.getJSONObject("additional_attributes").toString());
                    fieldJSON.put("name", inputJSON.getString("name"));
                    JSONObject inputData = new JSONObject();
                    // search_criteria is moved out of list_info into the field's criteria string,
                    // so it becomes part of the field definition instead of staying in the list
                    // input.
                    if(!inputJSON.isNull("list_info")) {
                        JSONObject listInfo = inputJSON.getJSONObject("list_info");
                        if(!listInfo.isNull("search_criteria")) {
                            fieldJSON.put("criteria", listInfo.get("search_criteria").toString());
                            listInfo.remove("search_criteria");
                        }
                        inputData.put("list_info", listInfo);
                    }
                    DynamicField dynamicField = (udfHolder != null) ? new DynamicField(udfHolder, fieldJSON, null) : new DynamicField(referenceEntity, fieldJSON);
                    NavigationInfo navigationInfo = new NavigationInfo(referringEntity, null, dynamicField, null);
                    HashMap transientValues = new HashMap();
                    // The transient for value marks the inner allowed_values call as coming from
                    // reference_entity_preview.
                    transientValues.put("for", "reference_entity_preview");
                    APIRequest allowedValues = SDPAPIUtil.invokeAPICall(referenceEntity.getName(), null, EntityOperation.GET, inputData, navigationInfo, "allowed_values", true, apiRequest.userId, false, transientValues);
                    return allowedValues.result;
                }
            }
        }
        return super.handleOperation(apiRequest);
    }

    /**
     * Builds one history diff entry for a single attribute key and runs it through the generic
     * diff transform. The field's display name then comes from the constant attribute map,
     * localised, or else from the category agent. If neither has one, it stays as the generic
     * transform set it.
     */
    private JSONObject transformAttributeHistoryDiff(String key, Object previousValue, Object currentValue, AdditionalFieldAgent additionalFieldAgent) throws Exception {
        JSONObject historyDiff = new JSONObject();
        historyDiff.put("field", key);
        historyDiff.put("previous_value", previousValue);
        historyDiff.put("current_value", currentValue);
        JSONObject historyDiffJson = super.transformHistoryDiffJson(historyDiff);
        JSONObject fieldJson = historyDiffJson.getJSONObject("field");
        String fieldName = fieldJson.getString("name");
        if(AdditionalFieldConstants.DEFAULT_FIELD_ATTRIBUTES_VS_DISPLAYNAME.containsKey(fieldName)) {
            fieldJson.put("display_name", SDPAPIUtil.getI18NString(AdditionalFieldConstants.DEFAULT_FIELD_ATTRIBUTES_VS_DISPLAYNAME.get(fieldName)));
        } else {
            String displayName = additionalFieldAgent.getDisplayNameHistoryDiff(fieldName);
            if(displayName != null) {
                fieldJson.put("display_name", displayName);
            }
        }
        return historyDiffJson;
    }
    
    /**
     * Rewrites the diff list before the generic history transform runs.
     * options_additional_attribute_config entries are dropped, and additional_attributes entries
     * are split into one entry per changed attribute. default_value and field_group entries get
     * readable values. The additional_attributes and field_group paths read the category transient
     * set during history authorization.
     */
    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
        if (historyJson != null) {
            JSONArray jsonArray = historyJson.optJSONArray("diff");
            JSONArray transformedArray = new JSONArray();
            for (int i = 0, len = jsonArray.length(); i < len; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                JSONObject fieldJson = jsonObject.getJSONObject("field");
                String fieldName = fieldJson.getString("name");
                if ("options_additional_attribute_config".equals(fieldName)) {
                    continue;
                }
                if("additional_attributes".equals(fieldName)) {
                    processAdditionalAttributes(jsonObject, transformedArray);
                } else {
                    // Default values are resolved only when the history carries the field's own
                    // data under the entity name, which supplies the field type and the category.
                    if("default_value".equals(fieldName) && (historyJson.opt(entity.getName()) instanceof JSONObject)) {
                        processDefaultValueForHistory(historyJson, jsonObject);
                    } else if("field_group".equals(fieldName)) {
                        APIRequest apiRequest = APIContext.getAPIRequest();
                        String categoryName = (String) apiRequest.getTransientValue("category");
                        String fieldGroupDisplayName = (String) AdditionalFieldUtil.getConfig(categoryName, "field_group_display_name");
                        if(fieldGroupDisplayName!=null) {
                            fieldJson.put("display_name", SDPAPIUtil.getI18NString(fieldGroupDisplayName));
                            JSONObject partialData = (JSONObject) AdditionalFieldUtil.getPartialDataForFieldGroup(categoryName, jsonObject.opt("previous_value"));
                            if(partialData != null) {
                                jsonObject.put("previous_value", partialData.getString("name"));
                            }
                            partialData = (JSONObject) AdditionalFieldUtil.getPartialDataForFieldGroup(categoryName, jsonObject.opt("current_value"));
                            if(partialData != null) {
                                jsonObject.put("current_value", partialData.getString("name"));
                            }
                        }
                    }
                    transformedArray.put(jsonObject);
                }
            }
        historyJson.put("diff", transformedArray);
        }
        return super.transformHistoryJson(historyJson, historyRowData);
    }

    /**
     * A key qualifies when its string form differs between the two sides, with a missing key read
     * as an empty string. Entries from both sides are collected, so keys present on only one side
     * count too. For example, previous {a:1, b:x} and current {a:2, b:x, c:y} yield a and c.
     */
    private void processAdditionalAttributes(JSONObject additionalAttributeDiff, JSONArray transformedArray) throws Exception {
        JSONObject previousValue = (additionalAttributeDiff.isNull("previous_value")? new JSONObject() : additionalAttributeDiff.getJSONObject("previous_value"));
        JSONObject currentValue = (additionalAttributeDiff.isNull("current_value")? new JSONObject() : additionalAttributeDiff.getJSONObject("current_value"));
        final Set<String> keys = Stream.concat(previousValue.toMap().entrySet().stream(), currentValue.toMap().entrySet().stream()).filter(entry -> !previousValue.optString(entry.getKey()).equals(currentValue.optString(entry.getKey()))).distinct().map(Map.Entry::getKey).collect(Collectors.toSet());
        APIRequest apiRequest = APIContext.getAPIRequest();
        AdditionalFieldAgent additionalFieldAgent = AdditionalFieldUtil.getCategoryInstance(apiRequest.getTransientValue("category").toString());
        for (String key : keys) {
            Object previousVal = previousValue.opt(key);
            Object currentVal = currentValue.opt(key);
        	// num_range is stored as min:max and is reported as separate min_range and max_range
        	// entries, each only when it changed. For example, 1:10 to 1:20 gives a single
        	// max_range entry from 10 to 20. A value without a colon is read as a min with an
        	// empty max.
        	if("num_range".equals(key)) {
        		String[] splitter = previousValue.optString(key).split(":");
        		String previousMin = splitter[0];
        		String previousMax = splitter.length == 2 ? splitter[1] : "";
        		
        		splitter = currentValue.optString(key).split(":");
        		String currentMin = splitter[0];
        		String currentMax = splitter.length == 2 ? splitter[1] : "";
        		List<String> rangeAttributes = Arrays.asList("max_range", "min_range");
        		for (String range : rangeAttributes) {
        			String prev = range.equals("max_range") ? previousMax : previousMin;
        			String curr = range.equals("max_range") ? currentMax : currentMin;
        			if (!prev.equals(curr)) {
                        transformedArray.put(transformAttributeHistoryDiff(range, prev, curr, additionalFieldAgent));
					}
				}
        		continue;
        	} else if("sort_order".equals(key)) {
        		previousVal = "asc".equalsIgnoreCase(previousValue.optString(key)) ? SDPAPIUtil.getI18NString("admin.udf.additional.attribute.asc") : SDPAPIUtil.getI18NString("admin.udf.additional.attribute.desc");
        		currentVal = "asc".equalsIgnoreCase(currentValue.optString(key)) ? SDPAPIUtil.getI18NString("admin.udf.additional.attribute.asc") : SDPAPIUtil.getI18NString("admin.udf.additional.attribute.desc");        		
        	}
            transformedArray.put(transformAttributeHistoryDiff(key, previousVal, currentVal, additionalFieldAgent));
        }
    }

    /**
     * Only radio and pick-list fields are handled. Each non-null side is read as an option id and
     * replaced by that option's partial data from the category's option entity, which is found
     * through the numeric category id in the field data.
     */
    private void processDefaultValueForHistory(JSONObject historyJson, JSONObject jsonObject) throws Exception {
        JSONObject fieldData = historyJson.getJSONObject(entity.getName());
        CustomModuleConstants.CustomFieldType fieldType = fieldData.has("field_type") ? CustomModuleConstants.CustomFieldType.getFieldType(fieldData.getString("field_type")) : null;
        if(fieldType != null && (fieldType.equals(CustomModuleConstants.CustomFieldType.RADIO) || fieldType.equals(CustomModuleConstants.CustomFieldType.PICK_LIST))) {
            JSONObject categoryObject = new JSONObject();
            categoryObject.put("id", fieldData.getLong("category"));
            Entity optionEntity = AdditionalFieldUtil.getOptionEntityByCategory(categoryObject);
            if(!jsonObject.isNull("previous_value")) {
                jsonObject.put("previous_value", getHistoryValueForOption(optionEntity, jsonObject.getLong("previous_value")));
            }
            if(!jsonObject.isNull("current_value")) {
                jsonObject.put("current_value", getHistoryValueForOption(optionEntity, jsonObject.getLong("current_value")));
            }
        }
    }

    /**
     * An option id that no longer resolves is shown as the id followed by a localised deleted
     * marker in brackets, for example 42 [marker] with a trailing space.
     */
    private Object getHistoryValueForOption(Entity optionEntity, Long originalValue) throws Exception {
        JSONObject jsonObject = APIFrameworkUtil.getRefEntityPartialData(optionEntity, originalValue);
        if(jsonObject == null) {
            return originalValue + " [" + SDPAPIUtil.getI18NString("sdp.itil.propview.deleted") + "] ";
        }
        return jsonObject;
    }

    /**
     * Criteria changes are recorded under a localised label with both values blanked, so the
     * history shows that the criteria changed but not how.
     */
    @Override
    protected Object transformHistoryDiffRow(Row historyDiffRowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
        if(fieldOrColumnName.equals("criteria")) {
            fieldOrColumnName = SDPAPIUtil.getI18NString("sdp.admin.rule.addrule.criteria");             
            previousValue = null;
            currentValue = null;
        }
        return super.transformHistoryDiffRow(historyDiffRowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
    }
    
    /**
     * The category agent marks the field as retired, and an event carrying a single status diff is
     * appended to the request. Only the first request and the first id are read. The field bean
     * comes from the old bean when authorization captured one, and is otherwise loaded by id. The
     * new status id is looked up from the transient field_status value. Any failure is logged and
     * reported as code 4004.
     */
    @Override
    protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException {
        try {
            String category = null;
            EntityBeanObject udfBean = null;
            APIRequest apiRequest = reqList.get(0);
            if(apiRequest.authInfo != null && apiRequest.authInfo.oldBean != null) {
                udfBean = apiRequest.authInfo.oldBean;
            } else {
                udfBean = EntityBeanUtil.getTempObject(apiRequest.entity, ids[0]);
            }
            category = udfBean.getEntityBeanObject("category").getString("name");
            AdditionalFieldAgent additionalFieldAgent = AdditionalFieldUtil.getCategoryInstance(category);
            additionalFieldAgent.markAsDelete(udfBean, "retired");
            JSONObject statusOldBeanObject = udfBean.getJSONObject("status");
            JSONObject statusNewBeanObject = new JSONObject().put("id", AdditionalFieldUtil.getFieldStatusId((String) apiRequest.getTransientValue("field_status")));
            Field isStatusField = EntityFields.getFieldByName(entity, "status");
            Map<String, FieldDiff> diffMap = new HashMap<>(1);
            diffMap.put(isStatusField.getName(), new FieldDiff(isStatusField.getName(), statusOldBeanObject, statusNewBeanObject));
            EventType eventType = EventType.MARKED_AS_DELETED;
            // The event is raised only when the request targets this entity itself. Its id comes
            // from the request or, failing that, from the current input entity.
            if(apiRequest.entity.getName().equals(entity.getName())) {               
                Long id = apiRequest.entityId;
                if(id == null) {
                    id = apiRequest.inputData.getCurrentEntityID();
                }
                EntityBeanObject newBean = EntityBeanUtil.getTempObject(entity, id);
                newBean.put(isStatusField.getName(), statusNewBeanObject);
                EntityEvent event = new EntityEvent(apiRequest, udfBean, newBean, null, eventType);
                event.differingValues = diffMap;
                apiRequest.appendEvent(event);
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
            throw new SDPAPIException(4004);
        }
    }
    
    /**
     * Deletes fail with code 4005 while the transient field_status is suspended or while the agent
     * refuses, and the modules named in the transient entity_names are reloaded before that throw.
     * Otherwise report entries are removed. For selectable fields stored as option ids, the
     * foreign keys on the field's column are also dropped around the generic delete.
     */
    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
        CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(entityJSON.getString("field_type"));
        String categoryName = entityJSON.getEntityBeanObject("category").getString("name");
        AdditionalFieldAgent additionalFieldAgent = AdditionalFieldUtil.getCategoryInstance(categoryName);
        if ((apiRequest.getTransientValue("field_status") != null && apiRequest.getTransientValue("field_status").toString().equals("suspended")) || 
            !additionalFieldAgent.isFieldAllowedToDelete(entityJSON)) { 
            if(apiRequest.getTransientValue("entity_names") != null) {
                AdditionalFieldUtil.reloadModules((List<String>) apiRequest.getTransientValue("entity_names"));
            }
            throw new SDPAPIException(4005);
        }
        String columnName = entityJSON.getString("column_name");
        boolean saveAsText = AdditionalFieldUtil.saveSelectableValueAsText(categoryName);
        // For each report module holding the field that the agent accepts, the per-field
        // sub-module is removed, column mapping first, using the name pattern from convertToDO.
        // This happens when the field has a non-attachment reference or stores option ids. The
        // column is also removed from each sub-module the category lists under report_submodules.
        List<Long> reportModuleIds = CustomModuleUtil.getReportModulesForField(entityJSON.getId());
        if (!reportModuleIds.isEmpty()) { 
            JSONArray subModules = (JSONArray) AdditionalFieldUtil.getConfig(categoryName, "report_submodules");
            for (Long reportId : reportModuleIds) {
                if(additionalFieldAgent.isReportEntryNeededForReferEntityField(reportId, fieldType)) {
                    if ((!entityJSON.isNull("reference_entity") && !fieldType.equals(CustomModuleConstants.CustomFieldType.ATTACHMENT))
                            || (fieldType.isSelectable() && !AdditionalFieldUtil.saveSelectableValueAsText(categoryName))) {
                        ReportAPI.getInstance().deleteColDetailsMap2Sub(ReportAPI.getInstance().getSubModuleID(reportId, "Report_" + reportId + "_" + entityJSON.getId()), columnName);
                        ReportAPI.getInstance().deleteSubmodule(reportId, "Report_" + reportId + "_" + entityJSON.getId());
                    }
                    if (subModules != null) {
                        for (int index = 0; index < subModules.length(); index++) {
                            ReportAPI.getInstance().deleteColumnDetails(ReportAPI.getInstance().getSubModuleID(reportId, subModules.getString(index)), columnName);
                        }
                    }
                }
            }
        }
        // Option-id fields have foreign keys from their column to the option table, in the field
        // table and in each extra table, the latter resolved to its dynamic table name. These keys
        // are dropped before the generic delete. If that delete throws DataAccessException, the
        // keys are recreated against PickListID and the exception is rethrown.
        if(fieldType.isSelectable() && entityJSON.isNull("reference_entity") && !saveAsText) {
            String optionEntityName = (String) AdditionalFieldUtil.getConfig(categoryName, "option_entity");
            String optionEntityTable = Entity.getByName(optionEntityName).getIdentifierField().getTableName();
            String tableName = entityJSON.getString("table_name");
            List<String> extraTableList = additionalFieldAgent.getExtraTablesForColumnCreation(entityJSON);
            DynamicMetaDataUtil.removeForeignKeys(tableName, columnName);
            for(String table: extraTableList) {
                DynamicMetaDataUtil.removeForeignKeys(MDHSettings.getInstance().getDynamicTableName(table), columnName);
            }
            try {
                super.handleDelete(entityDO, apiRequest, entityJSON);                
            } catch(DataAccessException dataAccessException) {
                DynamicMetaDataUtil.addForeignKey(tableName, optionEntityTable, columnName, "PickListID", 0);
                for(String table: extraTableList) {
                    DynamicMetaDataUtil.addForeignKey(MDHSettings.getInstance().getDynamicTableName(table), optionEntityTable, columnName, "PickListID", 0);
                }
                throw dataAccessException;
            }
        } else {
            super.handleDelete(entityDO, apiRequest, entityJSON);
        }
    }
    
    /**
     * Acts only when the transient field_status is set. A clone of the DataObject gets that status
     * id, and edit history is written by comparing the clone with the original. The clone is
     * stored only when the history reports at least one difference.
     */
    protected void handleSoftDelete(DataObject entityDO, EntityBeanObject beanObj, Long id, NavigationInfo navigationInfo) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        Object status = apiRequest.getTransientValue("field_status");
        if(status != null) {
        	Field statusField = this.entity.getFieldByName("status");
        	DataObject newDO = (DataObject) entityDO.clone();
        	Row row = newDO.getRow(statusField.getTableName());
        	row.set(statusField.getColumnName(), AdditionalFieldUtil.getFieldStatusId((String)status));
        	newDO.updateRow(row);
            List<FieldDiff> fieldDiffs = addHistoryForOperation(id, "edit", null, newDO, (DataObject)entityDO, navigationInfo, beanObj, null);
            if(fieldDiffs != null && !fieldDiffs.isEmpty()) {
                DataAccessUtil.getInstance().update(newDO);
            }
        }
    }
    
    /**
     * Option edits get the option's id appended to the operation name. For example, an operation
     * option_edit with option id 7 would become option_edit_7, which transformOperationName maps
     * back.
     */
    @Override
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
        if ((entityObj.getName().equals("option") || entityObj.isDescendantOf(Entity.getByName("option")))  && operation.contains("edit")) {
            return operation + "_" + entityIDMap.get(entityObj.getName());
        }
        return super.getOperationNameForHistory(entityObj, operation, entityIDMap);
    }
    
    /**
     * Suffixed option operation names collapse to their base, so option_edit_7 becomes
     * option_edit, while deletes are reported as option_deleted. All other names go to the
     * superclass.
     */
    @Override
    protected String transformOperationName(String operationName, DataObject historyDiffDO) {
        if (operationName.contains("option_edit")) {
            return "option_edit";
        } else if (operationName.contains("option_add")) {
            return "option_add";
        } else if (operationName.contains("option_delete")) {
            return "option_deleted";
        }
        return super.transformOperationName(operationName, historyDiffDO);
    }
    
    public boolean isSubReqErrorMsgNeeded() {
        return true;
    }
    /**
     * A field with both a reference entity and criteria refers to that named entity; all other
     * fields use the generic answer.
     */
    @Override
    public Entity getRefferedEntity(EntityBeanObject beanObj){
        if(beanObj != null && !beanObj.isNull("reference_entity") && !beanObj.isNull("criteria")) {
           EntityBeanObject refEnt = beanObj.getEntityBeanObject("reference_entity");
           return Entity.getByName(refEnt.getString("name"));
        }
        return super.getRefferedEntity(beanObj);
    } 
    /**
     * The column links this entity's identifier table to the identifier table of the current
     * request's entity; when the request has no entity, the result is null.
     */
    @Override
    public String getReferringColumnName(Field refField) throws Exception{
        Field idField = EntityFields.getIdentifierField(this.entity);
        Entity refEntity = APIContext.getAPIRequest().entity;
        if(refEntity!=null){
            return SDPMetaDataUtil.getReferringColumnName(idField.getTableName(),refEntity.getIdentifierField().getTableName(),refEntity);
        }
        return null;

    }
    
    /**
     * Adds a status filter to the generic allowed-values criteria. Published status ids apply to
     * every referrer, and option referrers get the extra statuses noted below.
     */
    @Override
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest)  throws Exception {
        Criteria criteria = super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
        // options may also refer to draft and suspended fields
        ArrayList<Long> status = new ArrayList<>();
        status.add(AdditionalFieldUtil.getFieldStatusId("published"));
        if (referringEntity.isDescendantOf(Entity.getByName("option")) || referringEntity.equals(Entity.getByName("option"))) {
            status.add(AdditionalFieldUtil.getFieldStatusId("draft")); 
            status.add(AdditionalFieldUtil.getFieldStatusId("suspended"));
        } 
        criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("ColumnAliases", "STATUS"), status.toArray(), 8));
        return criteria;
    }
    /**
     * Narrows allowed values in two cases. For refer_field on this entity, the candidates are
     * selectable UDF fields of the same category with no reference column or reference entity. For
     * reference_entity, the candidates are the entity API names the category may refer to. Every
     * other case uses the generic criteria.
     */
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        if(referEnt.equals(entity) && referringField.getName().equals("refer_field")) {
            Long catId = null;
            // Without an id, the category comes from, in order: the GET context parameter read as
            // a name, the bean's category, or the module's category. With an id, it is the stored
            // field's category.
            if(id == null) {
                Entity categoryEntity = Entity.getByName("entity_category");
                EntityBeanObject catObj = null;
                EntityBeanObject currentBean = apiRequest.inputData.getCurrentBeanObject();
                if(apiRequest.operation == EntityOperation.GET) {
                    catObj = (EntityBeanObject) categoryEntity.getNewBeanObject().put("name", apiRequest.inputData.getContextParam());
                } else if(currentBean.has("category")) {
                    catObj = currentBean.getEntityBeanObject("category");
                } else {
                    catId = SDModuleUtil.getModuleDetails(currentBean.getEntityBeanObject("module").getString("name")).getCategoryId();
                }
                if(catId == null && catObj != null) {
                    catId = SDPAPIUtil.checkAllowedValueAndGetId(categoryEntity, this.entity.getFieldByName("category"), null, catObj, null);
                }
            } else {
                catId = getPartialData(id).getEntityBeanObject("category").getId();
            }
            Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), catId, 0);
            crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "FIELD_TYPE"), AdditionalFieldConstants.SELECTABLE_FIELD_TYPES.toArray(), 8));
            crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "REFERENCE_COLUMN_ID"), null, 0));
            crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "REFERENCE_ENTITY_ID"), null, 0));
            crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, 0));
            return SDPAPIUtil.mergeCriteria(baseCrit, crit);
        } else if(referringField.getName().equals("reference_entity")) {
            JSONObject inputJSON = (apiRequest.operation != EntityOperation.GET)? apiRequest.inputData.getCurrentBeanObject() : (JSONObject)apiRequest.inputData.getInputJSON();
            // The request fails with code 4012 naming module in three cases: an add without module
            // and category, a GET without input, or a GET with no context parameter, no module and
            // no category.
            if((apiRequest.operation == EntityOperation.ADD && (inputJSON == null || inputJSON.isNull("module") && inputJSON.isNull("category"))) || (apiRequest.operation == EntityOperation.GET && (inputJSON == null || (apiRequest.inputData.getContextParam() == null && inputJSON.isNull("module") && inputJSON.isNull("category"))))) {
                throw new SDPAPIException(4012 , "module");
            } else {
                boolean isCustomConfigurationEntity = false;
                // Attachment fields being added skip the narrowing and fall through to the generic
                // criteria.
                if(apiRequest.operation == EntityOperation.GET || !inputJSON.optString("field_type").equals(CustomModuleConstants.CustomFieldType.ATTACHMENT.getFieldName())) {
                    // A given reference value must name a module whose license check passes;
                    // otherwise the request fails with code 7001 on reference_entity.
                    if(referEntData != null) {
                    	SDModule refModule = getSDModule((JSONObject) referEntData);
                    	if(!SDPAPIUtil.validateLicenseForEntity(refModule.getName())) {
                    		throw new SDPAPIException(7001, "reference_entity");
                    	}
                    }
                    JSONObject jsonObject = new JSONObject();
                    String category = null;
                    // The input category is used when neither a module nor a context parameter is
                    // given. Otherwise the module object or the context name is tried as a module,
                    // and is read as a category name if that lookup throws SDPAPIException.
                    // Configuration-type custom modules are flagged for the filtering below.
                    if(inputJSON.isNull("module") && apiRequest.inputData.getContextParam() == null) {
                        category = validateInputCategory(EntityBeanObject.getNewBeanObject(Entity.getByName("entity_category"), inputJSON.getJSONObject("category"))).getString("name");
                    } else {
                        if(!inputJSON.isNull("module")) {
                            jsonObject = inputJSON.getJSONObject("module");
                        } else {
                            jsonObject.put("name", apiRequest.inputData.getContextParam());
                        }
                        try {
                            SDModule module = getSDModule(jsonObject);
                            if(CustomModuleConstants.CustomEntityType.CONFIGURATION.equals(module.getCustomEntityType())){
                                isCustomConfigurationEntity = true;
                            }
                            category = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("entity_category"), module.getCategoryId()).getString("name");
                        } catch(SDPAPIException e) {
                            category = validateInputCategory(EntityBeanObject.getNewBeanObject(Entity.getByName("entity_category"), jsonObject)).getString("name");
                        }
                    } 
                    if(category != null) {
                        List<String> allowedEntitiesList = new ArrayList<>();
                        AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);
                        JSONArray entitiesToRefer = udfAgent.getEntitiesToRefer(apiRequest.inputData.getCurrentBeanObject(), apiRequest.inputData.getContextParam());
                        // For a configuration entity with no reference value given, asset_asset is
                        // taken off the agent's list.
                        if(isCustomConfigurationEntity && referEntData == null && entitiesToRefer != null){
                            List<Object> list = entitiesToRefer.toList();
                            list.remove("asset_asset");
                            entitiesToRefer = new JSONArray(list);
                        }
                        if(entitiesToRefer != null && !entitiesToRefer.isEmpty()) {
                            // Each listed entity must pass the license check. In the ESM directory
                            // only orguser, site and department are kept; otherwise every entity
                            // except orguser is kept. When custom modules are enabled and the
                            // requester is not itself a configuration entity, active non-draft
                            // configuration modules are added as well.
                            final List<String> esmEntities = Arrays.asList(new String [] {"orguser", "site", "department"});
                            for (int i = 0; i < entitiesToRefer.length(); i++) {
                            	String entityName = entitiesToRefer.getString(i);
                            	if(SDPAPIUtil.validateLicenseForEntity(entityName)) {
                                	if(MDHThreadLocal.isESMDirectory() && esmEntities.contains(entityName)) {
                                		allowedEntitiesList.add(entityName);
                                	} else if (!MDHThreadLocal.isESMDirectory() && !entityName.equals("orguser")) {
                                		allowedEntitiesList.add(entityName);
                                	}
                                }
                            }
                            if(!isCustomConfigurationEntity && CustomModuleUtil.isCustomModuleEnabled()){
                                Predicate<SDModule> predicate = m -> (m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.CONFIGURATION) && m.isActive() && !m.isDraft();
                                allowedEntitiesList.addAll(SDModuleUtil.getAllModuleListByPredicate(predicate).stream().map(Entity::getName).collect(Collectors.toList()));
                            }
                            Criteria criteria = new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), allowedEntitiesList.toArray(), 8);
                            return SDPAPIUtil.mergeCriteria(baseCrit, criteria);
                        } else {
                            // A category with a null or empty entities_to_refer list offers
                            // nothing to reference, so the request fails with code 4007 after
                            // logging.
                            LOGGER.log(Level.INFO, "==== Given category was not configured with entities_to_refer ====");
                            throw new SDPAPIException(4007);
                        }
                    }
                }
            }
        }
        return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
    }

    /**
     * Field history goes to the admin audit tables, with UDFHistoryMapping as the extra table that
     * fillHistoryRow fills and getHistoryScopeCriteria filters on.
     */
    @Override
    protected Map<String, String> getHistoryTables(NavigationInfo navigationInfo) {
        Map<String, String> historyTables = new HashMap<>();
        historyTables.put("historyTable", "AdminAuditHistory");
        historyTables.put("historyDiffTable", "AdminAuditHistoryDiff");
        historyTables.put("additionalTable", "UDFHistoryMapping");
        return historyTables;
    }
    
    /**
     * After the generic fill, records which field, module and category a history row belongs to.
     * For non-shareable categories this is the MODULE column on the history row, and in every case
     * a UDFHistoryMapping row is added to the same DataObject. For deletes whose DataObject lacks
     * ColumnAliases, the field's DataObject is reloaded by the current id first.
     */
    @Override
    protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
        Long moduleId = null;
        String moduleName = null;
        String fieldGroup = null;
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (operation.equals("delete") && !currentOrChildEntityDO.containsTable("ColumnAliases")) {
            currentOrChildEntityDO = getEntityDO(apiRequest.inputData.getCurrentEntityID());
        }
        Object fieldId;
        Long categoryId;
        String categoryName;
        // Option operations find the field through the option table's FIELD_ID and read the
        // category and field group from that field's bean. Other operations read them from the
        // ColumnAliases row.
        if (operation.contains("option")) {
            Entity optionEntity = apiRequest.entity;
            String optionTable = optionEntity.getIdentifierField().getTableName();
            fieldId = currentOrChildEntityDO.getFirstValue(optionTable, "FIELD_ID");
            EntityBeanObject udfFieldBean = AdditionalFieldUtil.getUdfFieldBean(apiRequest, (Long) fieldId);
            categoryName = udfFieldBean.getEntityBeanObject("category").getString("name");
            categoryId = udfFieldBean.getEntityBeanObject("category").getId();
            fieldGroup = udfFieldBean.optString("field_group");
        } else {
            fieldId = currentOrChildEntityDO.getFirstValue("ColumnAliases", "COLUMNALIASESID");
            categoryId = (Long) currentOrChildEntityDO.getFirstValue("ColumnAliases", "CATEGORY_ID");
            categoryName = CustomModuleUtil.getCategoryName(categoryId);
            fieldGroup = (String) currentOrChildEntityDO.getFirstValue("ColumnAliases", "FIELD_GROUP");
        }
        Boolean isFieldShareable = (Boolean) AdditionalFieldUtil.getConfig(categoryName, "field_shareable");
        // Shareable categories leave MODULE unset and the mapping's ENTITY_ID empty. Otherwise the
        // module is the one just mapped on add, or else the first entity the field is mapped to,
        // if there is one.
        if(isFieldShareable == null || !isFieldShareable) {
            if (operation.equals("add") && currentOrChildEntityDO.containsTable("EntityFieldMapping")) {
                Object entityId = currentOrChildEntityDO.getFirstValue("EntityFieldMapping", "ENTITY_ID");
                moduleId = ((Long) entityId).longValue();
                moduleName = SDModuleUtil.getEntityName(moduleId);
            } else {
                List<Long> entities = CustomModuleUtil.getEntitiesForField(((Long) fieldId).longValue());
                if (!entities.isEmpty()) {
                    moduleId = entities.get(0);
                    moduleName = SDModuleUtil.getEntityName(moduleId);
                }
            }
            // module is stored as "moduleName|fieldGroup" when the category captures field groups in history
            if((StringUtils.isNotEmpty(fieldGroup))){
                AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(categoryName);
                boolean captureFieldGroupInHistory = udfAgent.captureFieldGroupInHistory();
                if(captureFieldGroupInHistory){
                    moduleName = moduleName+"|"+fieldGroup;
                }
            }
            historyRow.set("MODULE", moduleName);
        }
        // The mapping row copies the HISTORYID already on historyRow, which is why the generic
        // fill has to run first.
        Row row = new Row("UDFHistoryMapping");
        row.set("HISTORYID", historyRow.get("HISTORYID"));
        row.set("FIELD_ID", fieldId);
        if (moduleId != null) {
            row.set("ENTITY_ID", moduleId);
        }
        row.set("CATEGORY_ID", categoryId);
        currentOrChildEntityDO.addRow(row);        
    }
    
    /**
     * History record queries get the same category or module scoping as field lists.
     */
    @Override
    protected void modifyQueryForGetHistoryRecord(SelectQuery sq) {
        try {
            applyScopingRulesForSelectQuery(sq, APIContext.getAPIRequest());
        } catch (Exception ex) {
        }
    }  
    
    /**
     * History is scoped through UDFHistoryMapping. A module input matches ENTITY_ID against the
     * module and its parent modules. Otherwise the category id, taken from the input id or looked
     * up by name when the id is 0 or absent, is matched against CATEGORY_ID.
     */
    @Override
    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
        Criteria baseCriteria = super.getHistoryScopeCriteria(navigationInfo);
        JSONObject inputData = APIContext.getAPIRequest().inputData.getInputJSON();
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("UDFHistoryMapping"));
        subQuery.addSelectColumn(Column.getColumn("UDFHistoryMapping", "HISTORYID"));
        if(!inputData.isNull("module")) {
            JSONObject moduleObj = inputData.getJSONObject("module");       
            String moduleName = moduleObj.getString("name");
            SDModule sdModuleDetail = SDModuleUtil.getModuleDetails(moduleName);

            long moduleId = sdModuleDetail.getId();
            List<Long> moduleIds = SDModuleUtil.getParentModules(moduleId);
            moduleIds.add(moduleId);
            baseCriteria = APIFrameworkUtil.mergeCriteria(baseCriteria, new Criteria(Column.getColumn("UDFHistoryMapping", "ENTITY_ID"), moduleIds.toArray(), 8));

            // also match the module name when the category captures field groups in history
            AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(sdModuleDetail.getCategoryName());
            boolean captureFieldGroupInHistory = udfAgent.captureFieldGroupInHistory();
            if(captureFieldGroupInHistory)
                baseCriteria = APIFrameworkUtil.mergeCriteria(baseCriteria, new Criteria(Column.getColumn("AdminAuditHistory", "MODULE"), moduleName,0));
        } else {
            JSONObject categoryJson = inputData.getJSONObject("category");
            Long categoryId = categoryJson.optLong("id");
            if(categoryId == 0l) {
                categoryId = CustomModuleUtil.getCategoryId(categoryJson.getString("name"));
            } 
            baseCriteria = APIFrameworkUtil.mergeCriteria(baseCriteria, new Criteria(Column.getColumn("UDFHistoryMapping", "CATEGORY_ID"), categoryId, 0));
        }   
        return baseCriteria;
    }
    
    /**
     * Checks that each child id is related to the parent. For udf_field options, the concrete
     * option entity of the parent field replaces the generic option entity. One query selects rows
     * of the child's identifier table whose referring column equals the parent id and whose
     * identifier is among the child ids. A row count that differs from the number of child ids
     * fails with code 4007.
     */
    @Override
    public void validateRelationship(Entity parentEntity, Long parentEntityId, Field refField, Long[] childEntityIds, NavigationInfo navigationInfo) throws Exception {
        Entity refEntity = refField.getRefEntity();
        if(refField.getEntity().getName().equals("udf_field") && refField.getRefEntity()!=null && "option".equals(refField.getRefEntity().getName())){
            Entity optionEntity = ApiInterfaceUtil.getApiInterfaceImpl().getOptionEntityByUDFFieldId(parentEntityId);
             if(optionEntity != null){
                 refEntity = optionEntity;
             }
        }
        String tableName = refEntity.getIdentifierField().getTableName();
        String columnName = refEntity.getIdentifierField().getColumnName();
        // An entity without an identifier table has nothing to check, so the method returns early.
        if(tableName == null) {
            return;
        }
        Column column = Column.getColumn(tableName, columnName);
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));

        String parentTableName = EntityFields.getIdentifierField(parentEntity).getTableName();  
        String parentColumnName = SDPMetaDataUtil.getReferringColumnName(parentTableName,tableName,parentEntity);
        Column parentColumn = Column.getColumn(tableName, parentColumnName);
        
        Criteria crit1 = new Criteria(parentColumn, parentEntityId, 0);  
        Criteria crit2 = new Criteria(column, childEntityIds, 8);   

        sq.addSelectColumn(Column.getColumn(tableName, columnName));
        sq.addSelectColumn(Column.getColumn(tableName, parentColumnName));
        sq.setCriteria(crit1.and(crit2));
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        int size = dobj.size(tableName);
        if (size != childEntityIds.length) {
                LOGGER.log(Level.SEVERE, "Row not present in relationship table {0}", tableName);
                throw new SDPAPIException(4007);
        }
    }
    
    /**
     * When allowed values are requested for the module entity, STANDALONE_CRUD and
     * ADD_REFERENCE_ENTITY are selected as well.
     */
    @Override
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
        super.addSelectColumnsToSelectQuery(query, input);
        if (input.getAllowedValuesInfo() != null && input.getAllowedValuesInfo().getReferringEntity().equals(Entity.getByName("module"))) {
            query.addSelectColumn(Column.getColumn("ColumnAliases", "STANDALONE_CRUD"));
            query.addSelectColumn(Column.getColumn("ColumnAliases", "ADD_REFERENCE_ENTITY"));
        }
    }
    
}
