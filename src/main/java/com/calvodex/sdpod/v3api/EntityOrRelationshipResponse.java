/*
 * Collects what one v3 call answers and turns it into the JSON body and HTTP status. Handlers set
 * the data and add one EntityMessages per record, plus additional data and allowed values.
 * getResultJSON then writes response_status, the data under the response's name, each additional
 * key at top level, and allowed_values grouped by holder. getFinalHttpStatusCode takes its code
 * from the first failure found. removeInternalFields strips the entity's internal fields from the
 * record objects in place.
 */
package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.APICodes;

/**
 * The response of one v3 call: its name (the key the data is written under), the data (a record, an array of
 * records or any JSON), the messages, additional data, allowed values and the ETag.
 */
public class EntityOrRelationshipResponse {

    /**
     * Key the data is written under; with a null name the data is left out of the result.
     */
    protected final String name;
    protected final boolean entityResponse;
    /**
     * A JSONObject, a JSONObject[] or other JSON; AllowedValues stores a JSONArray here.
     */
    protected Object data;
    /**
     * With more than one entry, response_status becomes an array with one object per entry.
     */
    protected final List<EntityMessages> messages = new ArrayList<>();
    /**
     * Written after the data, so a key equal to the name or "response_status" replaces that entry.
     */
    protected final Map<String, Object> additionalData = new LinkedHashMap<>();
    protected final Map<String, AllowedValues> allowedValues = new LinkedHashMap<>();
    /**
     * Optional object name under allowed_values that groups fields; re-adding a field replaces its
     * values and holder.
     */
    protected final Map<String, String> allowedValuesHolders = new LinkedHashMap<>();
    protected final Map<String, ListInfo> allowedValuesListInfo = new LinkedHashMap<>();
    private String eTag;

    public EntityOrRelationshipResponse(String name) {
        this(name, true);
    }

    /** entityResponse false: the data is not a record of an entity (no internal fields are removed). */
    public EntityOrRelationshipResponse(String name, boolean entityResponse) {
        this.name = name;
        this.entityResponse = entityResponse;
    }

    public String getName() {
        return name;
    }

    public Object getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public void setData(JSONObject[] data) {
        this.data = data;
    }

    public void addMessages(EntityMessages entityMessages) {
        messages.add(entityMessages);
    }

    public List<EntityMessages> getMessages() {
        return messages;
    }

    public String getETag() {
        return eTag;
    }

    public void setETag(String eTag) {
        this.eTag = eTag;
    }

    public void addAdditionalData(String key, Object value) {
        additionalData.put(key, value);
    }

    public void addAllowedValues(String fieldName, AllowedValues values, String holderName) {
        allowedValues.put(fieldName, values);
        allowedValuesHolders.put(fieldName, holderName);
    }

    public void addListInfoForAllowedValues(String fieldName, ListInfo listInfo) {
        allowedValuesListInfo.put(fieldName, listInfo);
    }

    /** FAILED when any message is a failure, else SUCCESS. */
    public MessageType getFinalStatus() {
        for (EntityMessages entityMessages : messages) {
            // A single failing entry anywhere makes the whole response FAILED.
            if (entityMessages.hasFailure()) {
                return MessageType.FAILED;
            }
        }
        return MessageType.SUCCESS;
    }

    /** The HTTP status: the first failure's code decides; a successful add answers 201, anything else 200. */
    public int getFinalHttpStatusCode(EntityOperation operation) {
        for (EntityMessages entityMessages : messages) {
            // Entries are checked in the order they were added, and APICodes maps the first
            // failure's error code to the status.
            Message failure = entityMessages.getFirstFailure();
            if (failure != null) {
                return APICodes.getHttpStatus(failure.getErrorCode());
            }
        }
        // Any other operation answers 200 on success.
        return operation == EntityOperation.ADD ? 201 : 200;
    }

    /** response_status: one object, or an array with one object per record when several records answered. */
    protected Object getResponseStatus() {
        if (messages.size() <= 1) {
            // With no messages, a fresh EntityMessages still yields a status object. The second
            // argument is true only in the array form below.
            EntityMessages entityMessages = messages.isEmpty() ? new EntityMessages() : messages.get(0);
            return entityMessages.getMessagesJSON(name, false);
        }
        JSONArray statusArray = new JSONArray();
        for (EntityMessages entityMessages : messages) {
            statusArray.put(entityMessages.getMessagesJSON(name, true));
        }
        return statusArray;
    }

    protected Object getDataJSON() {
        // Record arrays are converted to a JSONArray; any other data is written as it is.
        if (data instanceof JSONObject[]) {
            JSONArray array = new JSONArray();
            for (JSONObject record : (JSONObject[]) data) {
                array.put(record);
            }
            return array;
        }
        return data;
    }

    public JSONObject getResultJSON(EntityOperation operation) {
        JSONObject result = new JSONObject();
        result.put("response_status", getResponseStatus());
        Object dataJSON = getDataJSON();
        if (name != null && dataJSON != null) {
            result.put(name, dataJSON);
        }
        for (Map.Entry<String, Object> entry : additionalData.entrySet()) {
            result.put(entry.getKey(), entry.getValue());
        }
        if (!allowedValues.isEmpty()) {
            JSONObject allowedValuesJSON = new JSONObject();
            for (Map.Entry<String, AllowedValues> entry : allowedValues.entrySet()) {
                JSONObject values = entry.getValue().getAllowedValuesAsJSON();
                // getAllowedValuesAsJSON keys the values by the AllowedValues' own name. If it was
                // registered under another field name, opt finds nothing and the whole {name:
                // values} object becomes "values".
                Object fieldValues = values.opt(entry.getKey());
                JSONObject fieldJSON = new JSONObject().put("values", fieldValues != null ? fieldValues : values);
                ListInfo listInfo = allowedValuesListInfo.get(entry.getKey());
                if (listInfo != null) {
                    fieldJSON.put("list_info", listInfo.getListInfo());
                }
                String holder = allowedValuesHolders.get(entry.getKey());
                if (holder != null) {
                    // Fields sharing a holder H nest under one object: fields a and b give {H: {a:
                    // {values: ...}, b: {values: ...}}}.
                    JSONObject holderJSON = allowedValuesJSON.optJSONObject(holder);
                    if (holderJSON == null) {
                        holderJSON = new JSONObject();
                        allowedValuesJSON.put(holder, holderJSON);
                    }
                    holderJSON.put(entry.getKey(), fieldJSON);
                } else {
                    allowedValuesJSON.put(entry.getKey(), fieldJSON);
                }
            }
            result.put("allowed_values", allowedValuesJSON);
        }
        return result;
    }

    /** Removes the entity's internal fields from the records of the response. */
    public void removeInternalFields(Entity entity) {
        // Skipped for non-entity responses such as AllowedValues, for a null entity and for absent
        // data.
        if (!entityResponse || entity == null || data == null) {
            return;
        }
        List<String> internalFields = new ArrayList<>();
        for (Field field : EntityFields.getFields(entity)) {
            if (field.isInternal()) {
                internalFields.add(field.getName());
            }
        }
        if (internalFields.isEmpty()) {
            return;
        }
        // Changes the record objects in place; data of any other type, such as a JSONArray, is
        // left untouched.
        if (data instanceof JSONObject) {
            removeKeys((JSONObject) data, internalFields);
        } else if (data instanceof JSONObject[]) {
            for (JSONObject record : (JSONObject[]) data) {
                removeKeys(record, internalFields);
            }
        }
    }

    private static void removeKeys(JSONObject record, List<String> keys) {
        // Null slots in a record array are skipped.
        if (record == null) {
            return;
        }
        for (String key : keys) {
            record.remove(key);
        }
    }
}
