/*
 * Serves API requests for the template entity, whose records hold default field values for another
 * module (the templating entity), which is found from the request's navigation parent id. Every
 * list, fetch and allowed-value query is narrowed to that module through
 * TemplateDefinition.ENTITY_ID. On add and edit, handleTemplateJSON turns the nested module values
 * into TemplateFieldValues rows. On read, convertToJSON rebuilds them, deleting or rewriting
 * stored values whose referenced ids no longer resolve. The instance field templateID is shared
 * state: handleTemplateJSON sets it, and setDefaultValueInDO and deleteOldDefaultValues read it,
 * so they must run after it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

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
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.utils.Layouts;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.collections4.BidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateHandler extends AdminEntityHandler {

    /**
     * TEMPLATE_ID of the TemplateDefinition row currently being written. It stays null until
     * handleTemplateJSON reads it from the template DataObject, and it keeps its last value on
     * this handler instance between calls.
     */
    private Object templateID=null;

    /**
     * Extra tables listed with every cached template in get, alongside the entity's own tables and
     * the tables of its add-ref-enabled referenced entities.
     */
    private static final Set<String> TEMPLATE_TABLE_LIST = Set.of("TemplateFieldValues", "ColumnAliases", "SiteDefinition", "Workflow");

    public TemplateHandler(Entity entity) {
        super(entity);
    }

    /**
     * Checks that every id exists and belongs to the module named in the current request path. The
     * IN query returns one row per matching id, so the result is true only when the row count
     * equals ids.length. For example, ids {5, 7, 7} match at most two rows against a length of 3
     * and give false, as does any id that belongs to another module.
     */
    public boolean isValidEntity(Long[] ids) throws Exception {

        Field idField = EntityFields.getIdentifierField(entity);
        String table = idField.getTableName();
        String columnName = idField.getColumnName();
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
        Column column = Column.getColumn(table, columnName);
        sq.addSelectColumn(column);
        Criteria crit = new Criteria(column, ids, QueryConstants.IN);

        //template is also restricted.So validation criteria needed.
        Criteria moduleCrit = getModuleCriteriaForTemplate();
        // The module criterion is ANDed in so that a template id from another module is counted as
        // missing.
        sq.setCriteria(crit.and(moduleCrit));

        DataObject dobj = DataAccessUtil.getInstance().get(sq);

        int size = dobj.size(table);
        return size == ids.length;
    }

    /**
     * Merges the module criterion into whatever criteria the query already has, so that list and
     * fetch queries return only templates of the module in the request path.
     */
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        Criteria crit = query.getCriteria();
        Criteria moduleCrit = getModuleCriteriaForTemplate();
        crit = SDPAPIUtil.mergeCriteria(crit, moduleCrit);
        query.setCriteria(crit);
    }

    // get subEntities list available for the template
    public Set<String> getSubEntitiesAvailableForTemplate() throws SDPAPIException {
        Set<String> subEntities = new HashSet<>();
        DefaultEntityHandler templatingEntityHandler = (DefaultEntityHandler) Entity.getByName(getEntityNameForTemplate()).getHandlerInstance();
        EntityFields.getStandaloneCrudFields(Entity.getByName(getEntityNameForTemplate())).forEach(field -> {
            if (templatingEntityHandler.isTemplatableField(field)) {
                subEntities.add(field.getName());
            }
        });
        return subEntities;
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        // The base criteria come from the parent first, and then two referring fields get an extra
        // restriction merged in; any other field returns the parent result unchanged.
        Criteria criteria = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
        // For the "fields" field, allowed values are limited to ColumnAliases rows whose
        // CATEGORY_ID is the templating module's category.
        if (referringField.getName().equals("fields")) {
            Long categoryId = SDModuleUtil.getModuleDetails(getEntityNameForTemplate()).getCategoryId();
            Criteria categoryCriteria = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
            return SDPAPIUtil.mergeCriteria(criteria, categoryCriteria);
        }
        // For the "sections" field, allowed values are limited to SectionConfig rows of the
        // templating entity that are flagged IS_COMMON.
        if(referringField.getName().equals("sections")){
            Criteria moduleCrit = new Criteria(Column.getColumn("SectionConfig", "ENTITY_ID"), TemplateUtil.getTemplatingEntityId(entity.getName()), QueryConstants.EQUAL);
            Criteria commonCriteria = new Criteria(Column.getColumn("SectionConfig", "IS_COMMON"), true, QueryConstants.EQUAL);
            Criteria crit = SDPAPIUtil.mergeCriteria(moduleCrit, commonCriteria);
            return SDPAPIUtil.mergeCriteria(criteria, crit);
        }
        return criteria;
    }

    //get module criteria for template.
    protected Criteria getModuleCriteriaForTemplate() throws SDPAPIException {
        SDModule module = SDModuleUtil.getModuleDetails(getEntityNameForTemplate());
        if (module != null) {
            return new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), module.getId(), QueryConstants.EQUAL);
        } else {
            return null;
        }
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        // The parent builds the DataObject first because handleTemplateJSON reads TEMPLATE_ID from
        // its TemplateDefinition row. The default-flag handling runs before the field values are
        // written.
        DataObject dob = super.convertToDO(apiRequest);
        handleDefaultTemplate(apiRequest);
        handleTemplateJSON(apiRequest, dob);
        return dob;
    }

    /**
     * When the input sets is_default to true, clears the flag on the current default template
     * through a separate update call, so this template can take over the flag. For example, if
     * template 12 is the default and template 15 is edited with is_default true, template 12 is
     * updated to false; editing 12 itself makes no call. On ADD the id comparison is skipped and
     * any existing default is cleared.
     */
    protected void handleDefaultTemplate(APIRequest apiRequest) throws Exception {
        TemplateBean templateBean = (TemplateBean) apiRequest.inputData.getCurrentBeanObject();
        if (templateBean.has("is_default") && templateBean.isDefaultTemplate()) {
            Long defaultTemplateId = TemplateUtil.getDefaultTemplateId(entity, getEntityNameForTemplate());
            if (defaultTemplateId != null && (apiRequest.operation == EntityOperation.ADD || !templateBean.getId().equals(defaultTemplateId))) {
                APIRequest updateRequest = SDPAPIUtil.invokeUpdateAPI(entity.getName(), defaultTemplateId, apiRequest.navigationInfo, new JSONObject().put("is_default", false), apiRequest.userId, false, false, true, false, null, false, false);
                // If demoting the old default fails, the whole request fails with 4004 rather than
                // leaving two templates flagged.
                if (updateRequest.er.getFinalStatus() == MessageType.FAILED) {
                    throw new SDPAPIException("custom.defaultTemplate.error", 4004);
                }
            }
        }
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        // Like convertToDO, the default flag is handled after the parent has applied the edit to
        // dobj.
        super.updateDOForEdit(apiRequest, dobj);
        handleDefaultTemplate(apiRequest);
        // Internal calls, such as the is_default demotion above, and convenience operations, such
        // as enable, disable and mark_default, carry only one flag. They skip the rewrite, so the
        // stored field defaults stay intact.
        if (!apiRequest.isInternalCall() && apiRequest.convenienceOperationName == null) {
            // For UPDATE, handleTemplateJSON only adds rows to dobj without writing them. The
            // stored TemplateFieldValues rows are then deleted by criteria, leaving the pending
            // rows as the replacement set.
            handleTemplateJSON(apiRequest, dobj);
            deleteOldDefaultValues();
        }
    }

    /**
     * Deletes every TemplateFieldValues row whose TEMPLATE_ID equals templateID. It relies on
     * handleTemplateJSON having set that field first.
     */
    private void deleteOldDefaultValues() throws Exception {
        ResourcesUtil.getInstance().delete(new Criteria(new Column("TemplateFieldValues", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
    }

    private Entity getTemplatingEntity() throws SDPAPIException {
       return Entity.getByName(getEntityNameForTemplate());
    }

    /**
     * Reads the templating module's values nested in the template input (the module bean) together
     * with the template's layouts. Each templating field that has a non-null value, is not
     * standalone CRUD and is not a group holder is converted to its stored form and passed to
     * setDefaultValueInDO. Fields absent from every layout are dropped there. On ADD the
     * DataObject is persisted here; on UPDATE the old and new module beans are diffed for the HTML
     * step.
     */
    private void handleTemplateJSON(APIRequest apiRequest, DataObject templateDO) throws Exception {
        TemplateBean templateBean = (TemplateBean) apiRequest.inputData.getCurrentBeanObject();
        Long moduleId = TemplateUtil.getTemplatingEntityId(entity.getName());
        Entity templatingEntity = getTemplatingEntity();
        // A two-way map between field id and field name for the templating module. getKey(name)
        // gives the FIELD_ID that is stored, and convertToJSON uses get(id) to go back.
        BidiMap<Long, String> entityFieldMap = CustomModuleUtil.getFieldIdNameMap(moduleId);
        EntityBeanObject templatingEntityJSON = templateBean.getModuleBean();
        Layouts layouts = Layouts.parse(templateBean.getJSONArray("layouts"));

        // authInfo.oldBean holds the template as it was before the edit. Its layout field names
        // are compared with the new layout's names so that rules tied to fields that left the
        // layouts can be removed.
        if (EntityOperation.UPDATE.equals(apiRequest.operation)) {
            Layouts oldLayout = Layouts.parse(apiRequest.authInfo.oldBean.getJSONArray("layouts"));
            Set<String> oldFieldSet = new HashSet<>(oldLayout.getFieldNames());
            Set<String> newFieldSet = new HashSet<>(layouts.getFieldNames());
            deleteFAFR(templatingEntity.getName(), templateBean.getId(), oldFieldSet, newFieldSet);
        }
        // Must be set before the first setDefaultValueInDO call, which copies it into every new
        // row. It assumes the DataObject already has a TemplateDefinition row.
        templateID = templateDO.getFirstRow("TemplateDefinition").get("TEMPLATE_ID");
        // With no module bean, or an empty one, no default rows are added, nothing is persisted
        // here and HTML handling is skipped.
        if (templatingEntityJSON != null && templatingEntityJSON.length() > 0) {
            List<Field> entityFields = EntityFields.getFields(templatingEntity);
            for (Field field : entityFields) {
                String fieldName = field.getName();
                Object fieldValue = templatingEntityJSON.opt(field);
                // Null values, standalone CRUD fields and group holders are not stored from here.
                if (!templatingEntityJSON.isNull(field) && fieldValue != null && !field.isStandaloneCRUD() &&!field.isGroupHolder()) {
                    EntityTransformer transformer = field.getEntity().getTransformer();
                    Entity refEntity = field.getRefEntity();
                    // A bare identifier (the templating record's own id) is not a default value,
                    // so it is skipped; an identifier that references another entity still goes
                    // through.
                    if(field.isIdentifier() && refEntity==null){
                        continue;
                    }
                    // A UDF holder's value is an object keyed by UDF field name. Keys that
                    // getDynamicFields does not know are ignored, and null or JSONObject.NULL
                    // entries are skipped.
                    if (field.isUDFFieldHolder()) {
                        if (templatingEntityJSON.has(field.getName())) {
                            Map<String, Field> fields = UDFValueHandler.getDynamicFields(field);
                            JSONObject jsonObj = templatingEntityJSON.getJSONObject(field.getName());
                            for (Object o : jsonObj.keySet()) {
                                String key = (String)o;
                                if (jsonObj.has(key)&&jsonObj.get(key) != null && jsonObj.get(key) != JSONObject.NULL) {
                                    Object udfValue = jsonObj.get(key);
                                    Field udfField = fields.get(key);
                                    if(udfField!=null) {
                                        TemplateUtil.checkFieldInTemplate(templateBean, field.getName());
                                    Entity optionEntity = ApiInterfaceUtil.getApiInterfaceImpl().getOptionEntityByUDFField(udfField);
                                    String optionTable = optionEntity.getIdentifierField().getTableName();
                                    // For a single-select picklist without a ref entity, the input
                                    // carries the option's display value. It is matched in the
                                    // option table by TABLENAME, COLUMNNAME and VALUE among
                                    // non-deleted rows, and the matching PickListID is stored
                                    // instead of the text.
                                    if (udfField.isSelectable() && !udfField.isCollection() && udfField.getRefEntity() == null) {
                                        Set<String> valueList = new HashSet<>();
                                        valueList.add(udfValue.toString());
                                        Criteria criteria = new Criteria(Column.getColumn(optionTable, "TABLENAME"), udfField.getTableName(), QueryConstants.EQUAL);
                                        criteria = criteria.and(new Criteria(Column.getColumn(optionTable, "COLUMNNAME"), udfField.getColumnName(), QueryConstants.EQUAL));
                                        criteria = criteria.and(new Criteria(Column.getColumn(optionTable, "VALUE"), valueList.toArray(), QueryConstants.IN, false));
                                        criteria = criteria.and(new Criteria(Column.getColumn(optionTable, "IS_DELETED"), false, QueryConstants.EQUAL));
                                        DataObject dobj = DataAccessUtil.getInstance().get(optionTable, criteria);
                                        Long id = (Long) dobj.getFirstValue(optionTable, "PickListID");
                                        udfValue = id;
                                    } else if (udfField.isSelectable() && udfField.isCollection() && udfField.getRefEntity() == null) {
                                        JSONArray valueArray = (JSONArray) udfValue;
                                        List<String> idList = new ArrayList<>();
                                        for (int v = 0; v < valueArray.length(); v++) {
                                            Set<String> valueList = new HashSet<>();
                                            valueList.add(valueArray.getString(v));
                                            Criteria criteria = new Criteria(Column.getColumn(optionTable, "TABLENAME"), udfField.getTableName(), QueryConstants.EQUAL);
                                            criteria = criteria.and(new Criteria(Column.getColumn(optionTable, "COLUMNNAME"), udfField.getColumnName(), QueryConstants.EQUAL));
                                            criteria = criteria.and(new Criteria(Column.getColumn(optionTable, "VALUE"), valueList.toArray(), QueryConstants.IN, false));
                                            criteria = criteria.and(new Criteria(Column.getColumn(optionTable, "IS_DELETED"), false, QueryConstants.EQUAL));
                                            DataObject dobj = DataAccessUtil.getInstance().get(optionTable, criteria);
                                            Long id = (Long) dobj.getFirstValue(optionTable, "PickListID");
                                            idList.add(id.toString());
                                        }
                                        udfValue = idList;
                                    } else if (udfField.getRefEntity() != null) {
                                        if(udfField.isSelectable() && udfField.isCollection()){
                                            JSONArray valueArray = (JSONArray) udfValue;
                                            List<String> idList =new ArrayList<>();
                                            for(int v=0; v <valueArray.length();v++){
                                                JSONObject refObj = valueArray.getJSONObject(v);
                                                idList.add(refObj.optString("id"));
                                            }
                                            udfValue= idList;
                                        } else {
                                            JSONObject refObj = udfValue instanceof JSONObject ? (JSONObject) udfValue : new JSONObject(udfValue.toString());
                                            udfValue = refObj.opt("id");
                                        }
                                    }
                                    // The transformer turns the value into its storage form.
                                    // layouts.getField returns the layout entry for the UDF, and
                                    // when that is null, setDefaultValueInDO drops the value.
                                    setDefaultValueInDO(templateDO, key, transformer.getValueToStore(udfField, udfValue), layouts.getField(udfField.getName()), entityFieldMap);
                                }
                            }
                            }
                        }
                    } else if (refEntity == null) {
                        // A plain collection is stored as the raw JSONArray without the
                        // transformer. checkFieldInTemplate runs only for a non-empty array, but
                        // even an empty array is handed to setDefaultValueInDO.
                        if (field.isCollection()) {
                            if (((JSONArray) fieldValue).length() > 0) {
                                TemplateUtil.checkFieldInTemplate(templateBean, fieldName);
                            }
                            setDefaultValueInDO(templateDO, fieldName, fieldValue, layouts.getField(fieldName), entityFieldMap);
                        } else if (!field.isHtml()) {
                            TemplateUtil.checkFieldInTemplate(templateBean, fieldName);
                            setDefaultValueInDO(templateDO, fieldName, transformer.getValueToStore(field, fieldValue), layouts.getField(fieldName), entityFieldMap);
                        }
                    } else {
                        // A referenced collection is reduced to a list of "id" strings; fieldValue
                        // must be a JSONArray of objects, or the casts fail.
                        if (field.isCollection()) {
                            if (((JSONArray) fieldValue).length() > 0) {
                                TemplateUtil.checkFieldInTemplate(templateBean, fieldName);
                            }
                            JSONArray valueArray = (JSONArray) fieldValue;
                            List<String> idList = new ArrayList<>();
                            for (int v = 0; v < valueArray.length(); v++) {
                                JSONObject refObj = valueArray.getJSONObject(v);
                                idList.add(refObj.optString("id"));
                            }
                            setDefaultValueInDO(templateDO, fieldName, idList, layouts.getField(fieldName), entityFieldMap);
                        } else {
                            TemplateUtil.checkFieldInTemplate(templateBean, fieldName);
                            // A single reference is stored as the id of the nested bean;
                            // fieldValue must be an EntityBeanObject here.
                            setDefaultValueInDO(templateDO, fieldName, ((EntityBeanObject) fieldValue).getId(), layouts.getField(fieldName), entityFieldMap);
                        }
                    }
                }
            }
            // Stays empty for ADD, so handleHTMLContent then receives no field differences.
            Map<String, FieldDiff> fieldDiff = new HashMap<>();
            if (apiRequest.operation == EntityOperation.ADD) {
                // Only ADD writes the DataObject here, and the stored copy replaces templateDO for
                // the HTML step. UPDATE leaves the writing to the edit flow.
                templateDO = DataAccessUtil.getInstance().update(templateDO);
            }
            if (apiRequest.operation == EntityOperation.UPDATE) {
                EntityBeanObject oldTemplatingBean = ((TemplateBean) apiRequest.authInfo.oldBean).getModuleBean();
                // The difference is taken between the old and the new module beans, not the
                // template beans.
                fieldDiff = EntityBeanUtil.getDiff(oldTemplatingBean, templatingEntityJSON);
            }
            handleHTMLContent(templateBean, templateDO, apiRequest, fieldDiff);
        }
    }

    /**
     * Does nothing when TemplateUtil reports no FAFR support for the templating entity. Otherwise
     * it loads the bridge implementation by class name and passes both field-name sets to
     * deleteRulesForRemovedFieldsInFWTemplates. Any exception, including a missing class, is
     * logged as a warning and rethrown as SDPAPIException 4004 without its cause.
     */
    private void deleteFAFR(String templatingEntityName, long templateId,Set<String> oldFieldSet,Set<String> newFieldSet) throws SDPAPIException {
        try {
            if (!TemplateUtil.isFAFRSupported(templatingEntityName)) {
                return;
            }
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            sdpBridge.deleteRulesForRemovedFieldsInFWTemplates(templatingEntityName, templateId, oldFieldSet, newFieldSet);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error occurred while deleting FAFR rules for entity: {0}", new Object[]{templatingEntityName});
            throw new SDPAPIException(4004);
        }
    }

    /**
     * Adds one TemplateFieldValues row only when the field name is known to the module's field map
     * and the field is placed in a layout; otherwise the value is silently dropped. For example, a
     * field mapped to id 42 that appears in a layout yields the row (templateID, 42, value). Each
     * call adds a separate row, so a field handled twice gets two rows.
     */
    protected void setDefaultValueInDO(DataObject templateDO,String fieldName, Object fieldValue, LayoutField layouField,BidiMap<Long, String> entityFieldMap) throws DataAccessException {
        if (entityFieldMap.getKey(fieldName) != null && layouField != null) {
            Row row = new Row("TemplateFieldValues");
            row.set("TEMPLATE_ID", templateID);
            row.set("FIELD_ID", entityFieldMap.getKey(fieldName));
            row.set("DEFAULT_VALUE", fieldValue);
            templateDO.addRow(row);
        }
    }

    /**
     * Both arguments are ignored: rule fields are always resolved by name against the templating
     * entity.
     */
    public Field getFieldForJSONRuleConstruction(Entity entityFromURIParseResult, String param) throws Exception {
        return EntityFields.getFieldByName(Entity.getByName(getEntityNameForTemplate()), param);
    }

    public boolean isSubReqErrorMsgNeeded() {
        return true;
    }

    /**
     * Returns a name only when a request is bound to APIContext and targets the "template" entity
     * itself, mapping its navigation parent id to a module entity name. Requests on other
     * entities, including sub-entities, get null, which makes getModuleCriteriaForTemplate return
     * null as well.
     */
    public String getEntityNameForTemplate() throws SDPAPIException {
        String entityName=null;
        APIRequest request = APIContext.getAPIRequest();
        if (request != null && request.entity.getName().equals("template")) {
            entityName = SDModuleUtil.getEntityName(request.navigationInfo.getParentId());
        }
        return entityName;
    }

    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        // The parent builds the template JSON first, and this method then adds the templating
        // module's defaults under a key named after the templating entity. Stored ids that no
        // longer resolve are removed from TemplateFieldValues, or rewritten there, while the
        // response is being built.
        EntityBeanObject jobj = super.convertToJSON(apiRequest, dobj);
        Entity templatingEntity = getTemplatingEntity();
        EntityBeanObject entityJSON = templatingEntity.getNewBeanObject();
        EntityTransformer transformer = templatingEntity.getTransformer();
        List<Field> fields = EntityFields.getFields(templatingEntity);
        DataObject dataObject = DataAccessUtil.getInstance().get("TemplateFieldValues", new Criteria(Column.getColumn("TemplateFieldValues", "TEMPLATE_ID"), jobj.getId(), QueryConstants.EQUAL));
        // The fetched rows are kept on the request under "TemplateFieldValues_<template id>" so
        // that later steps of the same request can reuse them.
        apiRequest.setTransientValue("TemplateFieldValues_" + jobj.getId(), dataObject);
        Iterator<Row> fieldIterator = dataObject.getRows("TemplateFieldValues");
        Map<String, List<String>> defaultValues = new HashMap<>();
        BidiMap<Long, String> fieldIDNameMap = CustomModuleUtil.getFieldIdNameMap(TemplateUtil.getTemplatingEntityId(entity.getName()));
        // Groups the stored values by field name. For example, rows (42, "5") and (42, "7") become
        // {name of 42: ["5", "7"]}. A field id missing from the map is grouped under a null key.
        while (fieldIterator.hasNext()) {
            Row row=fieldIterator.next();
            Long fieldId = row.getLong("FIELD_ID");
            // String.valueOf turns a null DEFAULT_VALUE into the text "null".
            String defaultValue = String.valueOf(row.get("DEFAULT_VALUE"));
            List<String> values;
            if(!defaultValues.containsKey(fieldIDNameMap.get(fieldId))){
                values = new ArrayList<>();
                values.add(defaultValue);
            } else {
                values=defaultValues.get(fieldIDNameMap.get(fieldId));
                values.add(defaultValue);
            }
            defaultValues.put(fieldIDNameMap.get(fieldId), values);
        }
        Layouts layouts = Layouts.parse(jobj.getJSONArray("layouts"));
        for (Field field : fields) {
            String fieldName = field.getName();
            List<String> values = null;
            boolean hasValue = defaultValues.containsKey(fieldName);
            if(hasValue){
                values=defaultValues.get(fieldName);
            }
            // Identifiers and standalone CRUD fields get no entry. Outside group holders and UDFs,
            // a field that is absent from every layout also gets no key at all.
            if(!field.isIdentifier() && !field.isStandaloneCRUD()) {
                if (field.isUDFFieldHolder()) {
                    Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(field);
                    for (Map.Entry<String, Field> fieldEntry : udfFields.entrySet()) {
                        // Only UDFs placed in a layout are emitted; a UDF in a layout that has no
                        // stored value still gets an empty array or null.
                        if(layouts.hasField(fieldEntry.getKey())) {
                            Field udfField = fieldEntry.getValue();
                            if (defaultValues.containsKey(udfField.getName())) {
                                for (Object value : defaultValues.get(udfField.getName())) {
                                    if (udfField.getRefEntity() != null) {
                                        if (udfField.isSelectable() && udfField.isCollection()) {
                                            // A referenced multi-select value is parsed back as a
                                            // JSON array, and each id is checked with
                                            // checkReferEntityId. For example, a stored ["5", "9"]
                                            // where 9 no longer passes gives idList [5]. Because 1
                                            // differs from 2, the stored value is rewritten to [5]
                                            // and the response shows partial data for 5. If no id
                                            // passes, the row is deleted and an empty array is
                                            // shown.
                                            JSONArray valueArray = new JSONArray(value.toString());
                                            List<Long> idList = new ArrayList<>();
                                            for (int v = 0; v < valueArray.length(); v++) {
                                                boolean isValid = checkReferEntityId(udfField, valueArray.getLong(v));
                                                if (isValid) {
                                                    idList.add(Long.parseLong(valueArray.get(v).toString()));
                                                }
                                            }
                                            if (idList.isEmpty()) {
                                                TemplateUtil.deleteTemplateValue(jobj.getId(), (Long) fieldIDNameMap.getKey(udfField.getName()), value);
                                            }else if(idList.size()!=valueArray.length()){
                                                TemplateUtil.UpdateTemplateValue(jobj.getId(), (Long) fieldIDNameMap.getKey(udfField.getName()), idList);
                                            }
                                            if(idList.size() > 0) {
                                                Long[] ids = new Long[idList.size()];
                                                idList.toArray(ids);
                                                JSONArray refEntityPartialData = APIFrameworkUtil.getRefEntityPartialData(udfField.getRefEntity(), ids);
                                                value = refEntityPartialData;
                                            } else {
                                                value = new JSONArray();
                                            }
                                            entityJSON.put(udfField, value);
                                            } else {
                                            // A single reference is checked through
                                            // checkAllowedValueAndGetId. If that throws
                                            // SDPAPIException, the stored value is deleted and the
                                            // field is shown as null.
                                            EntityBeanObject ebo = EntityBeanObject.getNewBeanObject(udfField.getRefEntity(), new JSONObject().put("id", Long.parseLong(value.toString())));
                                            try {
                                                APIFrameworkUtil.checkAllowedValueAndGetId(udfField.getEntity(), udfField, null, ebo, null);
                                                transformer.putInJSONObject(entityJSON, udfField, value, null);
                                            } catch (SDPAPIException e) {
                                                TemplateUtil.deleteTemplateValue(jobj.getId(), (Long) fieldIDNameMap.getKey(udfField.getName()), value);
                                                transformer.putInJSONObject(entityJSON, udfField, null, null);
                                            }
                                        }
                                    } else {
                                        // Picklist UDFs without a ref entity store PickListIDs.
                                        // Each id is checked by checkidForOptions against the
                                        // field's non-deleted options and pruned or rewritten with
                                        // the same rules as referenced collections; the response
                                        // gets the option's partial data.
                                        if (udfField.isSelectable()) {
                                            if (udfField.isCollection()) {
                                                Entity refEntity = ApiInterfaceUtil.getApiInterfaceImpl().getOptionEntityByUDFField(udfField);
                                                JSONArray valueArray = new JSONArray(value.toString());
                                                List<Long> idList = new ArrayList<>();
                                                for (int v = 0; v < valueArray.length(); v++) {
                                                    boolean isValid = checkidForOptions(udfField, valueArray.getLong(v));
                                                    if (isValid) {
                                                        idList.add(valueArray.getLong(v));
                                                    }

                                                }
                                                if (idList.isEmpty()) {
                                                    TemplateUtil.deleteTemplateValue(jobj.getId(), (Long) fieldIDNameMap.getKey(udfField.getName()), value);
                                                }else if(idList.size()!=valueArray.length()){
                                                    TemplateUtil.UpdateTemplateValue(jobj.getId(), (Long) fieldIDNameMap.getKey(udfField.getName()), idList);
                                                }
                                                if (idList.size() > 0) {
                                                    Long[] ids = new Long[idList.size()];
                                                    idList.toArray(ids);
                                                    JSONArray refEntityPartialData = APIFrameworkUtil.getRefEntityPartialData(refEntity, ids);
                                                    value = refEntityPartialData;
                                                } else {
                                                    value = new JSONArray();
                                                }
                                                entityJSON.put(udfField, value);
                                            } else {
                                                Entity refEntity = ApiInterfaceUtil.getApiInterfaceImpl().getOptionEntityByUDFField(udfField);
                                                Long id = Long.parseLong(value.toString());
                                                boolean isValid = checkidForOptions(udfField, id);
                                                if (isValid) {
                                                    JSONObject refEntityPartialData = APIFrameworkUtil.getRefEntityPartialData(refEntity, id);
                                                    value = refEntityPartialData;
                                                } else {
                                                    // An option that was deleted or belongs to another
                                                    // field is removed from storage and shown as null.
                                                    TemplateUtil.deleteTemplateValue(jobj.getId(), (Long) fieldIDNameMap.getKey(udfField.getName()), value);
                                                    value = null;
                                                }
                                                entityJSON.put(udfField, value);
                                            }
                                        } else {
                                            // Stored values come back as strings, so DOUBLE UDFs
                                            // are parsed to a Double before the transformer sees
                                            // them; other types are passed on as the string.
                                            if(udfField.getFieldType().equals(FieldType.DOUBLE)) {
                                                value = Double.parseDouble(value.toString());
                                            }
                                            transformer.putInJSONObject(entityJSON, udfField, value, null);
                                        }
                                    }
                                }
                            } else {
                                // Keeps the key present for UDFs in a layout without a stored
                                // value: an empty array for collections, otherwise null.
                                if (udfField.isCollection()) {
                                    entityJSON.put(udfField, new JSONArray());
                                } else {
                                    transformer.putInJSONObject(entityJSON, udfField, null, null);
                                }
                            }
                        }
                    }
                } else {
                    if (field.isCollection()) {
                        if (layouts.hasField(fieldName)) {
                            if (hasValue) {
                                if (field.getRefEntity() != null) {
                                    Object value = null;
                                    // Only the first stored row (values.get(0)) is used for a
                                    // collection. The ids are validated and pruned the same way as
                                    // in the UDF branch.
                                    JSONArray valueArray = new JSONArray(values.get(0).toString());
                                    List<Long> idList = new ArrayList<>();
                                    for (int v = 0; v < valueArray.length(); v++) {
                                        boolean isValid = checkReferEntityId(field, valueArray.getLong(v));
                                        if (isValid) {
                                            idList.add(Long.parseLong(valueArray.get(v).toString()));
                                        }
                                    }
                                    if (idList.isEmpty()) {
                                        TemplateUtil.deleteTemplateValue(jobj.getId(), (Long) fieldIDNameMap.getKey(field.getName()), values.get(0));
                                    }else if(idList.size()!=valueArray.length()){
                                        TemplateUtil.UpdateTemplateValue(jobj.getId(), (Long) fieldIDNameMap.getKey(field.getName()), idList);
                                    }
                                    if(idList.size() > 0) {
                                        Long[] ids = new Long[idList.size()];
                                        idList.toArray(ids);
                                        JSONArray refEntityPartialData = APIFrameworkUtil.getRefEntityPartialData(field.getRefEntity(), ids);
                                        value = refEntityPartialData;
                                    } else {
                                        value = new JSONArray();
                                    }
                                    entityJSON.put(field, value);
                                    } else {
                                    // A collection without a ref entity is handed to the
                                    // transformer as the raw stored string.
                                    transformer.putInJSONObject(entityJSON, field, values.get(0), null);
                                }
                            } else {
                                // A collection in a layout with no stored value gets an empty
                                // array, keyed by field name.
                                entityJSON.put(fieldName, new JSONArray());
                            }
                        }
                    } else if (field.isGroupHolder()) {
                        // A group holder is expanded to its member fields. Each member placed in a
                        // layout is emitted on its own: a referenced id is checked and deleted
                        // from storage if it fails, a plain value is passed through, and a missing
                        // value becomes null.
                        HashMap<String, ArrayList<Field>> groupHolderFields = EntityFields.getGroupFieldsWithGroupName(templatingEntity);
                        List<Field> groupFields = groupHolderFields.get(field.getName());
                        for (Field groupField : groupFields) {
                            if (layouts.hasField(groupField.getName())) {
                                if (defaultValues.containsKey(groupField.getName())) {
                                    if (groupField.getRefEntity() != null) {
                                        EntityBeanObject value = EntityBeanObject.getNewBeanObject(groupField.getRefEntity(), new JSONObject().put(groupField.getRefEntity().getIdentifierField().getName(), defaultValues.get(groupField.getName()).get(0)));
                                        try {
                                            APIFrameworkUtil.checkAllowedValueAndGetId(groupField.getEntity(), groupField, Long.parseLong(defaultValues.get(groupField.getName()).get(0).toString()), value, null);
                                            transformer.putInJSONObject(entityJSON, groupField, defaultValues.get(groupField.getName()).get(0), null);
                                        } catch (SDPAPIException e) {
                                            TemplateUtil.deleteTemplateValue(jobj.getId(), (Long) fieldIDNameMap.getKey(groupField.getName()), defaultValues.get(groupField.getName()).get(0));
                                            transformer.putInJSONObject(entityJSON, groupField, null, null);
                                        }
                                    } else {
                                        transformer.putInJSONObject(entityJSON, groupField, defaultValues.get(groupField.getName()).get(0), null);
                                    }
                                } else {
                                    transformer.putInJSONObject(entityJSON, groupField, null, null);
                                }
                            }
                        }
                    } else {
                       // A single non-group field: a referenced id is checked through
                       // checkAllowedValueAndGetId and deleted from storage if it fails; a field
                       // without a stored value is emitted as null.
                       if (layouts.hasField(fieldName)) {
                           if (hasValue) {
                            if (field.getRefEntity() != null) {
                                EntityBeanObject value = EntityBeanObject.getNewBeanObject(field.getRefEntity(), new JSONObject().put(field.getRefEntity().getIdentifierField().getName(), values.get(0)));
                                try {
                                    APIFrameworkUtil.checkAllowedValueAndGetId(field.getEntity(), field, null, value, null);
                                    transformer.putInJSONObject(entityJSON, field, values.get(0), null);

                                } catch (SDPAPIException e) {
                                    TemplateUtil.deleteTemplateValue(jobj.getId(), (Long) fieldIDNameMap.getKey(field.getName()), values.get(0));
                                    transformer.putInJSONObject(entityJSON, field, null, null);
                                }
                            } else {
                                transformer.putInJSONObject(entityJSON, field, values.get(0), null);
                            }
                        } else {
                            transformer.putInJSONObject(entityJSON, field, null, null);
                        }
                    }
                 }
               }
            }
        jobj.put(templatingEntity.getName() , entityJSON);
        }
        return jobj;
    }


    /**
     * Returns true when the field's option table has a non-deleted row with this PickListID for
     * the UDF's own TABLENAME and COLUMNNAME. A DataAccessException is rethrown unchecked, so it
     * ends the whole convertToJSON call.
     */
    private boolean checkidForOptions(Field udfField, Long id) {
        try {
            Set<String> valueList = new HashSet<>();
            valueList.add(id.toString());
            Entity optionEntity = ApiInterfaceUtil.getApiInterfaceImpl().getOptionEntityByUDFField(udfField);
            String optionTable = optionEntity.getIdentifierField().getTableName();
            Criteria criteria = new Criteria(Column.getColumn(optionTable, "TABLENAME"), udfField.getTableName(), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(optionTable, "COLUMNNAME"), udfField.getColumnName(), QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn(optionTable, "IS_DELETED"), false, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn(optionTable, "PickListID"), id, QueryConstants.EQUAL));
            DataObject dobj = DataAccessUtil.getInstance().get(optionTable, criteria);
            if (!dobj.isEmpty()) {
                return true;
            } else {
                return false;
            }
        } catch (DataAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true when a row with this id exists in the ref entity's identifier table. If the ref
     * entity has an inactive field, the row must also meet the criteria that the ref entity's
     * handler builds for that field, and that handler must be an AbstractEntityHandler. It is used
     * for plain fields as well as UDFs. Any failure is rethrown as a RuntimeException.
     */
    private boolean checkReferEntityId(Field udfField, Long id) {
        try {
            Field idField = udfField.getRefEntity().getIdentifierField();
            String tableName = idField.getTableName();
            String columnName = idField.getColumnName();
            APIHandler handler = udfField.getRefEntity().getHandlerInstance();
            Field deleted = APIFrameworkUtil.getInactiveField(udfField.getRefEntity());
            Criteria criteria=new Criteria(Column.getColumn(tableName, columnName), id, QueryConstants.EQUAL);
            if(deleted!=null) {
                criteria = criteria.and(((AbstractEntityHandler) handler).getInActiveFieldCriteria(deleted));
            }
            DataObject dobj = DataAccessUtil.getInstance().get(tableName, criteria);
            if (!dobj.isEmpty()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Handle the operations that are not handled by the core
     *
     * @param apiRequest the API Req
     * @return the API Result
     * @exception Exception the exception
     * <p>
     * 1. Templates provide a few custom operations.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        // A name in this list is dispatched here only when TemplateUtil allows the user that
        // operation; a listed name that is not allowed fails with 4002. Unlisted names and
        // requests without a convenience name go to the parent. Each of the seven cases returns or
        // throws, so a listed name never reaches the parent.
        List<String> convenienceOperations = Arrays.asList(new String[]{"default", "master", "mark_default", "enable", "disable", "copy_template", "activate"});
        if (apiRequest.convenienceOperationName != null && convenienceOperations.contains(apiRequest.convenienceOperationName) && TemplateUtil.isUserAllowed(entity.getName(), apiRequest.userId, apiRequest.convenienceOperationName)) {
            switch (apiRequest.convenienceOperationName) {
                case "mark_default":
                    // Runs an edit whose input has only is_default true. handleDefaultTemplate
                    // demotes the previous default, and because convenienceOperationName is set,
                    // updateDOForEdit leaves the field defaults untouched.
                    return handleCustomOperation(apiRequest, new JSONObject().put("is_default", true));
                case "default":
                    // Returns the template that TemplateUtil reports as default for the module,
                    // with an empty message set. When there is none, it fails with 4004 instead of
                    // returning empty data.
                    EntityBeanObject ebo = TemplateUtil.getDefaultTemplate(entity, getEntityNameForTemplate());
                    EntityMessages messages = new EntityMessages();
                    if (ebo != null) {
                        apiRequest.er.setData(ebo);
                        apiRequest.er.addMessages(messages);
                        return new APIResult(apiRequest.er);
                    } else {
                        throw new SDPAPIException("custom.defaultTemplate.notFound", 4004);
                    }
                case "master":
                    ebo = TemplateUtil.getMasterTemplate(entity, getEntityNameForTemplate());
                    messages = new EntityMessages();
                    if (ebo != null) {
                        apiRequest.er.setData(ebo);
                        apiRequest.er.addMessages(messages);
                        return new APIResult(apiRequest.er);
                    } else {
                        throw new SDPAPIException("custom.masterTemplate.notFound", 4004);
                    }
                case "copy_template":
                    return copyTemplate(apiRequest);
                case "enable":
                    // Enable and disable only toggle the draft flag through the same edit path as
                    // mark_default.
                    return handleCustomOperation(apiRequest, new JSONObject().put("draft", false));
                case "disable":
                    return handleCustomOperation(apiRequest, new JSONObject().put("draft", true));
                case "activate":
                    // Reactivates the template by updating deleted to false. The result of that
                    // separate request is returned, not apiRequest.er.
                    APIRequest activateTemplateRequest = SDPAPIUtil.invokeUpdateAPI(entity.getName(),
                            apiRequest.entityId, apiRequest.navigationInfo, new JSONObject().put("deleted", false),
                            apiRequest.userId, false, false, false, true, null, false, true);
                    return activateTemplateRequest.result;

            }
        } else if (apiRequest.convenienceOperationName != null && convenienceOperations.contains(apiRequest.convenienceOperationName) && !TemplateUtil.isUserAllowed(entity.getName(), apiRequest.userId, apiRequest.convenienceOperationName)) {
            throw new SDPAPIException(4002);
        }
        return super.handleOperation(apiRequest);
    }

    /**
     * Handle the custom operations
     *
     * @param apiRequest the API Req
     * @param input a JSON input.
     * @return the API Result
     * @exception Exception the exception
     * <p>
     * 1. Templates provide a few custom operations.
     */
    protected APIResult handleCustomOperation(APIRequest apiRequest, JSONObject input) throws Exception {
        // Replaces the request's input with the small JSON, bound to this entity and entityId, so
        // edit sees only that one field. The response is whatever edit leaves in apiRequest.er.
        apiRequest.inputData = new InputData(input, entity, apiRequest.entityId);
        edit(apiRequest);
        return new APIResult(apiRequest.er);
    }

    /**
     * Copy the Existed template
     *
     * @param apiRequest the API Req
     * @return the API Result
     * @exception Exception the exception
     *
     * <p>
     * <p>
     * 1. Get the input to fetch the template to be copied
     * 2. Get the number of copies of the same template to be possibly created
     * 3. Fetch the template bean to be copied
     * 4. Use this template bean to get the JSON input for new templates.
     * 5. Finally call the ADD operation and set the required JSON result
     */
    protected APIResult copyTemplate(APIRequest apiRequest) throws Exception {
        // A missing source template fails with 4007. All copies are added inside one transaction
        // on the outer request, because each ADD request has beginNewTxn set to false.
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
        TemplateBean sourceTemplateBean = (TemplateBean) SDPAPIUtil.getEntityBeanObject(entity.getName(), apiRequest.entityId);
        if (sourceTemplateBean == null) {
            throw new SDPAPIException(4007);
        }
        // The copy parameters may arrive wrapped under "copy_template" or flat at the top level.
        JSONObject copyInput = apiRequest.inputData.getInputJSON();
        if (copyInput.has("copy_template")) {
            copyInput = copyInput.getJSONObject("copy_template");
        }
        // Defaults to one copy. A value of 0 or less runs no iterations and commits an empty
        // response.
        int number_of_copies = copyInput.opt("number_of_copies") != null ? copyInput.getInt("number_of_copies") : 1;
        try {
            apiRequest.beginTxn();
            for (int i = 0; i < number_of_copies; i++) {
                EntityMessages messages = new EntityMessages();
                try {
                    TemplateBean templateBean = constructInputForCopyTemplate(sourceTemplateBean, copyInput, i);
                    APIRequest req = APIRequest.getInstance(new InputData(templateBean, entity, null), apiRequest.navigationInfo, false, EntityOperation.ADD, false, null);
                    req.beginNewTxn = false;
                    copyTemplatePreHandling(req, copyInput, sourceTemplateBean, templateBean);
                    APIResult result = SDPAPIUtil.invokeAPIRequest(req);
                    // The first copy that does not succeed stops the loop. Its messages are joined
                    // into one text and the code of the last message is used, so commitTxn is
                    // skipped while endTxn still runs in the finally block.
                    if (result.er.getFinalStatus() != MessageType.SUCCESS) {
                        StringBuilder msgString = new StringBuilder(SDPAPIUtil.getI18NString("Error while copying templates. "));
                        int errorCode = 4001;
                        for (EntityMessages msgs : result.er.getMessages()) {
                            for (Message msg : msgs.getMessages()) {
                                errorCode = msg.getErrorCode();
                                msgString.append(ApiInterfaceUtil.getApiInterfaceImpl().getMessageForErrorCode(errorCode)).append(" ");
                            }
                        }
                        throw new SDPAPIException(msgString.toString(), errorCode);
                    }
                    // Each added template's JSON is passed to the response, and the hook receives
                    // the same JSON from the add result.
                    er.setData(result.er.getResultJSON(EntityOperation.ADD).getJSONObject(entity.getName()));
                    JSONObject currentTemplate = result.er.getResultJSON(EntityOperation.ADD).getJSONObject(entity.getName());
                    copyTemplatePostHandling(currentTemplate, sourceTemplateBean, templateBean, req);
                } finally {
                    er.addMessages(messages);
                }
            }
            apiRequest.commitTxn();
        } finally {
            apiRequest.endTxn();
            // The copy response replaces apiRequest.er even when a copy failed.
            apiRequest.er = er;
        }
        return new APIResult(er);
    }

    /**
     * No-op hook, called after the copy's ADD request is built and before it is invoked.
     */
    protected void copyTemplatePreHandling(APIRequest req, JSONObject copyInput, TemplateBean sourceTemplateBean, TemplateBean templateBean) {
        //Override in child Handler for pre handling of copy of templates.
    }

    /**
     * No-op hook, called only after a copy has been added successfully.
     */
    protected void copyTemplatePostHandling(JSONObject currentTemplate, TemplateBean sourceTemplate, TemplateBean addedTemplate, APIRequest req) throws Exception {
        //Override in child Handler for post handling of copy of templates.
    }

    /**
     * Construct the template input from the input of a copy template
     *
     * @param sourceTemplateBean the source to be copied
     * @param copyInput JSON copy request
     * @param copyNumber the count of the copied template
     * @return the template bean object
     * <p>
     * <p>
     * 1. Add the name of the new template if there's just one copy
     * 2. Otherwise generate the name of every copied template by appending the number to the template name of the one that is given in the input
     * 3. Remove the following from the input to add a new template.
     *      a. id
     *      b. created_time
     *      c. created_by
     *      d. is_default
     *      e. deleted
     *      f. updated_time
     *      g. updated_by
     *      h.draft
     *
     * 4. Also remove the ids of the layout attributes of every layout and their sections.
     */
    protected TemplateBean constructInputForCopyTemplate(TemplateBean sourceTemplateBean, JSONObject copyInput, int copyNumber) throws Exception {
        // Works on a clone of the source, which is cloned again for every copy number. Common
        // sections keep their id, while layout ids and the ids of other sections are removed, and
        // the "entity" key is stripped from every section.
        TemplateBean templateBean = (TemplateBean) sourceTemplateBean.clone();

        List<String> fieldsToRemove = Arrays.asList(new String[]{"id", "created_time", "created_by", "is_default", "deleted", "updated_time", "updated_by", "draft"});
        fieldsToRemove.forEach(templateBean::remove);
        Layouts layouts = Layouts.parse(templateBean.getLayouts());
        layouts.forEach(layout -> {
            layout.getAttributes().remove("id");
            layout.getSections().forEach(layoutSection -> {
                if (!layoutSection.isCommon()) {
                    layoutSection.getSectionJson().remove("id");
                }
                layoutSection.getSectionJson().remove("entity");
            });

        });

            String copyTemplateName = null;
            // A generated name is used when copy_template_name is missing, or when
            // number_of_copies is present and not 1; otherwise the given name is used as it is.
            // For example, with no name given, three copies of "Incident" become "Incident_0",
            // "Incident_1" and "Incident_2", and a single copy becomes "Incident_0". With the name
            // "New", one copy is named "New" and two copies are named "New_0" and "New_1".
            if (copyInput.isNull("copy_template_name") || (!copyInput.isNull("number_of_copies") && copyInput.optInt("number_of_copies") !=1)) {
            copyTemplateName = getNameForCopiedTemplate(sourceTemplateBean, copyInput, copyNumber);
        } else {
                copyTemplateName = copyInput.optString("copy_template_name");
            }
        templateBean.put("name", copyTemplateName);
        return templateBean;
    }

    /**
     * Get the name of the copied template
     *
     * @param templateBean the source to be copied
     * @param copyInput JSON copy request
     * @param copyNumber the count of the copied template
     * @return the name
     * <p>
     * <p>
     * The copy number is appended to copy_template_name if it is given, otherwise to the source template's name.
     */
    protected String getNameForCopiedTemplate(TemplateBean templateBean, JSONObject copyInput, int copyNumber) {
        // copyNumber comes straight from the zero-based loop counter in copyTemplate, so numbering
        // starts at 0.
        String separator = "_";
        if (!copyInput.isNull("copy_template_name")) {
            return copyInput.optString("copy_template_name") + separator + copyNumber;
        } else {
            return templateBean.getName() + separator + copyNumber;
        }
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // A DELETE aimed at the template entity itself is refused with 4001 when the bean is
        // flagged is_default, before any role check. Deletes of sub-entities pass straight to the
        // parent.
        if (apiRequest.operation.equals(EntityOperation.DELETE) && apiRequest.entity.equals(entity) && eob != null) {
            if (!eob.isNull("is_default") && eob.optBoolean("is_default")) {
                throw new SDPAPIException("custom.defaultTemplate.delete", 4001);
            }
        }
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    @Override
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        // The module criterion is merged in before the parent adds its own base criteria.
        Criteria moduleCrit = getModuleCriteriaForTemplate();
        crit = SDPAPIUtil.mergeCriteria(crit, moduleCrit);
        return super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
    }

    @Override
    public EntityBeanObject get(Long id) throws Exception {
        // Looks the bean up in an LRU cache per entity, keyed by template id. On a miss, the bean
        // is built from the entity's DataObject and stored with the table list from
        // getTableListForCache.
        String cacheKey = entity.getCacheKey() + "_TEMPLATEOBJ_CACHE";
        EntityBeanObject toRet = (EntityBeanObject) CacheUtil.getFromLRUCache(cacheKey, id);
        if (toRet == null) {
            DataObject dobj = getEntityDO(id);
            toRet = get(id, dobj);
            Set<String> templateTableList = getTableListForCache();
            CacheUtil.addToLRUCache(cacheKey, id, toRet, new ArrayList<>(templateTableList));
        }
        return toRet;
    }

    /**
     * Combines the entity's own tables, the tables reachable through add-ref-enabled references
     * found by setReferEntityTables, and the fixed TEMPLATE_TABLE_LIST.
     */
    public Set<String> getTableListForCache() {
        Set<String> templateTableList = new HashSet<>();
        templateTableList.addAll(entity.getAllTables());
        setReferEntityTables(entity,templateTableList);
        templateTableList.addAll(TEMPLATE_TABLE_LIST);
        return templateTableList;
    }

    /**
     * For every field that has add-ref enabled and a ref entity, adds the field's table and all of
     * the ref entity's tables, then descends into the ref entity. The set removes duplicates but
     * is not used to stop the descent.
     */
    private void setReferEntityTables(Entity entity, Set<String> allTables) {
        List<Field> fields= EntityFields.getFields(entity);
        for(Field field:fields){
           if(field.isAddRefEntityEnabled() && field.getRefEntity()!=null){
               allTables.add(field.getTableName());
               allTables.addAll(field.getRefEntity().getAllTables());
               setReferEntityTables(field.getRefEntity(),allTables);
           }
        }
    }

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        // Diffs on updated_time and updated_by, matched case-insensitively, are removed, so a
        // change that touches only those columns produces an empty list.
        List<FieldDiff> diffs = super.getDiff(olddo, newdo);
        List<FieldDiff> toRemove = new ArrayList<>();
        for (FieldDiff diff : diffs) {
            String fieldName = diff.getFieldOrColName();
            if ("updated_time".equalsIgnoreCase(fieldName) || "updated_by".equalsIgnoreCase(fieldName)) {
                toRemove.add(diff);
            }
        }
        diffs.removeAll(toRemove);
        return diffs;
    }

    @Override
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
        // mark_default is recorded as an edit. Section operations get the section id from
        // entityIDMap appended, so "layout_section_edit" with id 77 becomes
        // "layout_section_edit_77", which transformHistoryJson later parses.
        if (operation.equals("mark_default")) {
            return "edit";
        } else if (operation.contains("layout_section")) {
            return String.join("_", operation, entityIDMap.get("layout_section").toString());
        }
        return super.getOperationNameForHistory(entityObj, operation, entityIDMap);
    }

    @Override
    protected Object transformHistoryDiffRow(Row historyDiffRowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
        // For add, edit and delete entries, a style_properties change returns null instead of
        // being passed to the parent.
        if (operationName.equals("add") || operationName.equals("edit") || operationName.equals("delete")) {
            if (fieldOrColumnName.equals("style_properties")) {
                return null;
            }
        } else if (operationName.contains("layout_section")) {
            // For section operations, the field label becomes the localized section label. For
            // section adds and deletes, a name of "-1" is shown as the localized untitled text.
            fieldOrColumnName = SDPAPIUtil.getI18NString("common.section.label");
            if (operationName.contains("layout_section_add") || operationName.contains("layout_section_delete")) {
                if ("-1".equals(previousValue)) {
                    previousValue = SDPAPIUtil.getI18NString("common.untitled");
                }
                if ("-1".equals(currentValue)) {
                    currentValue = SDPAPIUtil.getI18NString("common.untitled");
                }
            }
        }
        return super.transformHistoryDiffRow(historyDiffRowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
        JSONObject transformedHistoryJson = super.transformHistoryJson(historyJson, historyRowData);
        String operationName = transformedHistoryJson.getString("operation");
        // A section edit has its diff replaced by one entry that shows the section's current name.
        // The id is parsed from the suffix after the last underscore. A missing section shows
        // "<id> [deleted]" in localized text, and a name of "-1" shows as untitled. If the suffix
        // is not numeric, the diff becomes an empty array.
        if (operationName.contains("layout_section_edit")) {
            JSONArray diffArray = new JSONArray();
            try {
                Long sectionId = Long.parseLong(operationName.substring(operationName.lastIndexOf("_") + 1));
                JSONObject transformedDiff = new JSONObject();
                transformedDiff.put("field", new JSONObject().put("name", SDPAPIUtil.getI18NString("common.section.label")));
                transformedDiff.put("previous_value", JSONObject.NULL);
                transformedDiff.put("current_value", JSONObject.NULL);
                Entity sectionEntity = Entity.getByName("section");
                JSONObject sectionPartialData = ((PreDefaultEntityHandler) sectionEntity.getHandlerInstance()).getPartialData(sectionId);
                if (sectionPartialData == null) {
                    transformedDiff.put("current_value", sectionId + " [" + SDPAPIUtil.getI18NString("sdp.itil.propview.deleted") + "]");
                } else {
                    String sectionName = sectionPartialData.getString("name");
                    transformedDiff.put("current_value", "-1".equals(sectionName) ? SDPAPIUtil.getI18NString("common.untitled") : sectionName);
                }
                diffArray.put(transformedDiff);
            } catch (NumberFormatException ignored) {
                // do nothing
            }
            transformedHistoryJson.put("diff", diffArray);
        }
        return transformedHistoryJson;
    }

    /**
     * Returns true if this request, or any parent in its chain of sub-requests, is an ADD on the
     * template entity or one of its descendants. The recursion walks up through getParentRequest.
     */
    private boolean isTemplateAdd(APIRequest apiRequest) {
        if (apiRequest.entity.isDescendantOf(Entity.getByName("template")) && apiRequest.operation.equals(EntityOperation.ADD)) {
            return true;
        }
        if (apiRequest.isSubRequest()) {
            return isTemplateAdd(((APIRequest.SubApiRequest)apiRequest).getParentRequest());
        }
        return false;
    }

    @Override
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        // Child history is suppressed while a template is being added, and the deletion of a
        // section whose SectionConfig row is flagged IS_SUBFORM is never recorded.
        if (isTemplateAdd(APIContext.getAPIRequest())) {
            return;
        }
        if (operation.contains("layout_section_delete")) {
            Row sectionConfig = childDO.getFirstRow("SectionConfig");
            if (sectionConfig != null && sectionConfig.getBoolean("IS_SUBFORM")) {
                return;
            }
        }
        super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
    }
}
