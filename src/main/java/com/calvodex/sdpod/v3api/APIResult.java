package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The result of a v3 call handed to the servlet: the response (a record, a list, allowed values or a file).
 */
public class APIResult {

    public EntityOrRelationshipResponse er;

    public APIResult(EntityOrRelationshipResponse er) {
        this.er = er;
    }

    public int getFinalHttpStatusCode(EntityOperation operation) {
        return er.getFinalHttpStatusCode(operation);
    }

    public JSONObject getResultJSON(EntityOperation operation) {
        return er.getResultJSON(operation);
    }

    public void removeInternalFields(Entity entity) {
        er.removeInternalFields(entity);
    }
}
