package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The import agent of a module without one of its own (import_config.json "agent" DefaultImportAgent), and the base
 * of the modules' agents: SDAdmin may import; every field of the entity's metainfo may be mapped except internal,
 * identifying and dummy ones; a row's cells become the field values, a reference by the referred record's name.
 * Mapped additional fields arrive in the mappings as "udf_fields.<field name>".
 */
public class DefaultImportAgent implements ImportAgent {

    protected static final String UDF_MAPPING_PREFIX = "udf_fields.";

    protected final String module;
    protected JSONObject inputFromClient = new JSONObject();
    protected Long userId;

    public DefaultImportAgent(String module) {
        this.module = module;
    }

    @Override
    public void initialise(JSONObject inputFromClient, Long userId) {
        this.inputFromClient = inputFromClient;
        this.userId = userId;
    }

    @Override
    public boolean isAuthorizedToViewImportWizard(String parentEntity, Long parentEntityId) throws Exception {
        return isAllowedToViewImportWizard(module, parentEntity, parentEntityId);
    }

    @Override
    public boolean isAllowedToViewImportWizard(String module, String parentEntity, Long parentEntityId) throws Exception {
        return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
    }

    @Override
    public JSONArray finaliseEntitiesListForUser(JSONArray entitiesToImport) {
        return null;
    }

    @Override
    public String getUrlToUploadFile(String module, String entity) {
        return entity == null || entity.isEmpty() ? module : entity;
    }

    @Override
    public ArrayList<String> getEntitiesToImportWith(ArrayList<String> entityList, String associatedEntityName, String module) {
        return ImportUtil.getInstance().getEntitiesToImportWith(entityList, associatedEntityName, module);
    }

    @Override
    public Predicate<Field> getFieldPredicate(String entityName) {
        return field -> field == null || field.isInternal() || field.isIdentifier() || field.isDummyColumn();
    }

    /**
     * The entity's fields from its metainfo (by name), without those the predicate marks as not importable. A
     * failed metainfo call is thrown unchecked.
     */
    @Override
    public JSONObject getFields(String entityName, String parentEntity, Long parentEntityId) {
        try {
            APIRequest request = SDPAPIUtil.invokeConvenienceOperation(entityName, null, null, EntityOperation.GET, null, userId, "metainfo", null,
                    Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null, false);
            JSONObject metaFields = request.result.er.getResultJSON(EntityOperation.GET).getJSONObject("metainfo").getJSONObject("fields");
            Entity entity = Entity.getByName(entityName);
            Predicate<Field> notImportable = getFieldPredicate(entityName);
            JSONObject fields = new JSONObject();
            for (String fieldName : metaFields.keySet()) {
                if (!notImportable.test(EntityFields.getFieldByName(entity, fieldName))) {
                    fields.put(fieldName, metaFields.getJSONObject(fieldName));
                }
            }
            return fields;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The fields whose metainfo marks them mandatory.
     */
    @Override
    public JSONObject getMandatoryFieldsFromInput(JSONObject fields, String entityName) {
        JSONObject mandatoryFields = new JSONObject();
        for (String fieldName : fields.keySet()) {
            JSONObject field = fields.optJSONObject(fieldName);
            if (field != null && field.optBoolean("mandatory")) {
                mandatoryFields.put(fieldName, field);
            }
        }
        return mandatoryFields;
    }

    /**
     * Adds the fields (of the holder named by fieldsKey, such as "udf_fields") to fieldsTypeWise under their type:
     * {type: {field name: field}}; returns fieldsTypeWise.
     */
    protected JSONObject getFieldsTypeWise(JSONObject fields, String entityName, String fieldsKey, JSONObject fieldsTypeWise) {
        Iterator<String> names = fields.keys();
        while (names.hasNext()) {
            String fieldName = names.next();
            JSONObject field = fields.getJSONObject(fieldName);
            String type = field.optString("type", "string");
            JSONObject ofType = fieldsTypeWise.optJSONObject(type);
            if (ofType == null) {
                ofType = new JSONObject();
                fieldsTypeWise.put(type, ofType);
            }
            ofType.put(fieldName, field.put("holder", fieldsKey));
        }
        return fieldsTypeWise;
    }

    /**
     * {moduleFields: the optional fields, mandatoryFields: the mandatory ones}.
     */
    @Override
    public JSONObject getModuleFieldForImport(String entityName, String parentEntity, Long parentEntityId) {
        JSONObject fields = getFields(entityName, parentEntity, parentEntityId);
        JSONObject mandatoryFields = getMandatoryFieldsFromInput(fields, entityName);
        for (String fieldName : mandatoryFields.keySet()) {
            fields.remove(fieldName);
        }
        return new JSONObject().put("moduleFields", fields).put("mandatoryFields", mandatoryFields);
    }

    @Override
    public String getMappingUrl() {
        return "/import/MapFields.jsp";
    }

    /**
     * "<entity plural>/<operation>", or under the parent record "<parent plural>/<id>/<entity plural>/<operation>".
     */
    @Override
    public String getReqPathForConvenienceOperation(String entity, String parentEntity, Long parentEntityId, String convenienceOperationName) {
        String path = Entity.getByName(entity).getPath().substring(1);
        if (parentEntity != null && !parentEntity.isEmpty() && parentEntityId != null) {
            path = Entity.getByName(parentEntity).getPath().substring(1) + "/" + parentEntityId + "/" + path;
        }
        return convenienceOperationName == null ? path : path + "/" + convenienceOperationName;
    }

    @Override
    public JSONObject getInputData(String parentEntityName, Long parentEntityId, Entity entity, Properties mappings, Vector headers, Vector rowData,
            String reqPath) throws Exception {
        JSONObject inputData = new JSONObject();
        for (String fieldName : mappings.stringPropertyNames()) {
            String cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, mappings.getProperty(fieldName), rowData);
            if (cellValue == null || cellValue.isEmpty()) {
                continue;
            }
            if (fieldName.startsWith(UDF_MAPPING_PREFIX)) {
                JSONObject udfFields = inputData.optJSONObject("udf_fields");
                if (udfFields == null) {
                    udfFields = new JSONObject();
                    inputData.put("udf_fields", udfFields);
                }
                udfFields.put(fieldName.substring(UDF_MAPPING_PREFIX.length()), cellValue);
                continue;
            }
            Field field = EntityFields.getFieldByName(entity, fieldName);
            if (field != null) {
                constructInputJsonFromMappings(inputData, cellValue, field, reqPath);
            }
        }
        return inputData;
    }

    /**
     * The record whose id the input names, or null (this agent matches records by id only).
     */
    @Override
    public Long getEntityId(Entity entity, JSONObject inputJSON, Long impHistoryId) {
        return inputJSON.has("id") ? inputJSON.optLong("id") : null;
    }

    @Override
    public Boolean isRetrospectiveImport() {
        return false;
    }

    /**
     * Puts the cell as the field's value: a reference as {<reference field, default name>: cell}, numbers and
     * true/false by their type, anything else (a label a plug-in turns into its number, too) as the text; an empty
     * cell puts nothing.
     */
    @Override
    public void constructInputJsonFromMappings(JSONObject inputJSON, String cellValue, Field field, String reqPath) throws Exception {
        if (cellValue == null || cellValue.isEmpty()) {
            return;
        }
        FieldType fieldType = field.getFieldType();
        if (fieldType == FieldType.REFERED_FIELD) {
            String referenceField = field.getReferenceField() != null ? field.getReferenceField() : "name";
            inputJSON.put(field.getName(), new JSONObject().put(referenceField, cellValue));
        } else if ((fieldType == FieldType.LONG || fieldType == FieldType.INTEGER) && cellValue.trim().matches("-?[0-9]+")) {
            inputJSON.put(field.getName(), Long.valueOf(cellValue.trim()));
        } else if (fieldType == FieldType.DOUBLE) {
            try {
                inputJSON.put(field.getName(), Double.valueOf(cellValue.trim()));
            } catch (NumberFormatException e) {
                inputJSON.put(field.getName(), cellValue);
            }
        } else if (fieldType == FieldType.BOOLEAN) {
            inputJSON.put(field.getName(), Boolean.parseBoolean(cellValue.trim()));
        } else {
            inputJSON.put(field.getName(), cellValue);
        }
    }
}
