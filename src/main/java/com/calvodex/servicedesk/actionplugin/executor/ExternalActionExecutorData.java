package com.calvodex.servicedesk.actionplugin.executor;

import org.json.JSONObject;

/**
 * The data an external action (custom function, trigger) receives: the record as it is now, the record as it was
 * before the operation, and the difference between the two.
 */
public class ExternalActionExecutorData {

    private final JSONObject dataJSON;
    private JSONObject oldJSON;
    private final JSONObject diffJSON;

    public ExternalActionExecutorData(JSONObject dataJSON, JSONObject oldJSON, JSONObject diffJSON) {
        this.dataJSON = dataJSON;
        this.oldJSON = oldJSON;
        this.diffJSON = diffJSON;
    }

    public JSONObject getDataJSON() {
        return dataJSON;
    }

    public JSONObject getOldJSON() {
        return oldJSON;
    }

    public void setOldJSON(JSONObject oldJSON) {
        this.oldJSON = oldJSON;
    }

    public JSONObject getDiffJSON() {
        return diffJSON;
    }
}
