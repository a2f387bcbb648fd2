package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The input of a v3 API call: the raw input_data JSON, its list_info (listInfoObj), the other top-level keys as
 * params (the "for" value is the context param), the ids of a bulk call, include/excluded fields and the bean
 * objects of the records being added or updated.
 */
public class InputData {

    public ListInfo listInfoObj;

    private final Entity entity;
    private final JSONObject inputJSON;
    private final Map<String, Object> params = new HashMap<>();
    private Long entityId;
    private Long[] entityIDs;
    private List<String> includeFields = new ArrayList<>();
    private List<String> excludedFields;
    private EntityBeanObject[] beanObjects;
    private boolean internal;

    /** The input of one record: the record's JSON (or bean) for the entity and id. */
    public InputData(JSONObject recordJSON, Entity entity, Long entityId) {
        this(recordJSON, null, entity, entityId, false);
    }

    public InputData(Entity entity, ListInfo listInfo) {
        this.entity = entity;
        this.inputJSON = new JSONObject();
        this.listInfoObj = listInfo != null ? listInfo : new ListInfo();
    }

    public InputData(JSONObject recordJSON, ListInfo listInfo, Entity entity, Long entityId, boolean internal) {
        this.entity = entity;
        this.entityId = entityId;
        this.internal = internal;
        this.listInfoObj = listInfo != null ? listInfo : new ListInfo();
        this.inputJSON = new JSONObject();
        if (recordJSON != null) {
            if (recordJSON instanceof EntityBeanObject) {
                beanObjects = new EntityBeanObject[]{(EntityBeanObject) recordJSON};
            }
            if (entity != null) {
                inputJSON.put(entity.getName(), recordJSON);
            }
        }
    }

    private InputData(JSONObject inputJSON, Entity entity, Long entityId, Long[] entityIDs) {
        this.entity = entity;
        this.entityId = entityId;
        this.entityIDs = entityIDs;
        this.inputJSON = inputJSON != null ? inputJSON : new JSONObject();
        Object listInfo = this.inputJSON.opt("list_info");
        this.listInfoObj = listInfo instanceof JSONObject ? new ListInfo(entity, (JSONObject) listInfo) : new ListInfo();
        for (String key : this.inputJSON.keySet()) {
            if (entity != null && (key.equals(entity.getName()) || key.equals(entity.getPluralName()))) {
                continue;
            }
            if (!"list_info".equals(key)) {
                params.put(key, this.inputJSON.get(key));
            }
        }
        Object include = this.inputJSON.opt("include");
        if (include instanceof JSONArray) {
            for (Object name : (JSONArray) include) {
                includeFields.add(String.valueOf(name));
            }
        } else if (include instanceof String) {
            for (String name : ((String) include).split(",")) {
                includeFields.add(name.trim());
            }
        }
    }

    /** The input of a call from its raw input_data (entity JSON, list_info, "for" and other params). */
    public static InputData getInputDataForCustomOperation(JSONObject inputJSON, Entity entity, Long entityId) {
        return new InputData(inputJSON, entity, entityId, null);
    }

    /** The input parsed from an HTTP request: input_data plus the ids of a bulk call and request parameters. */
    public static InputData fromRequest(JSONObject inputJSON, Entity entity, Long entityId, Long[] entityIDs, Map<String, String> requestParams) {
        InputData inputData = new InputData(inputJSON, entity, entityId, entityIDs);
        for (Map.Entry<String, String> param : requestParams.entrySet()) {
            inputData.params.putIfAbsent(param.getKey(), param.getValue());
        }
        return inputData;
    }

    public Entity getEntity() {
        return entity;
    }

    /** The raw input_data JSON. */
    public JSONObject getInputJSON() {
        return inputJSON;
    }

    public ListInfo getListInfo() {
        return listInfoObj;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /** The "for" value: the context the call is made in (for example "form_customizer", "reports"). */
    public String getContextParam() {
        Object value = params.get("for");
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Long[] getEntityIDs() {
        return entityIDs;
    }

    public Long getCurrentEntityID() {
        if (entityId != null) {
            return entityId;
        }
        EntityBeanObject bean = getCurrentBeanObject();
        return bean != null ? bean.getId() : null;
    }

    public boolean isInternal() {
        return internal;
    }

    public boolean isKeyInInclude(String key) {
        return includeFields.contains(key);
    }

    public List<String> getExcludedFields() {
        return excludedFields;
    }

    public void setExcludedFields(List<String> excludedFields) {
        this.excludedFields = excludedFields;
    }

    public void setEntityBeanObject(EntityBeanObject beanObject) {
        this.beanObjects = new EntityBeanObject[]{beanObject};
    }

    public void setEntityBeanObjects(EntityBeanObject[] beanObjects) {
        this.beanObjects = beanObjects;
    }

    /** The bean of the record being added or updated; built from input_data.<entity name> when none was set. */
    public EntityBeanObject getCurrentBeanObject() {
        if (beanObjects == null && entity != null) {
            Object record = inputJSON.opt(entity.getName());
            if (record instanceof JSONObject) {
                beanObjects = new EntityBeanObject[]{EntityBeanObject.getNewBeanObject(entity, (JSONObject) record)};
            }
        }
        return beanObjects != null && beanObjects.length > 0 ? beanObjects[0] : null;
    }
}
