package com.calvodex.sdpod.v3api.operation;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An operation an entity offers (get_list, add, ...), from the entity metadata's "operations"
 * entry {name, roles}: the roles a user needs for it (none means anyone).
 */
public class Operation {

    private final JSONObject operationJSON;

    public Operation(JSONObject operationJSON) {
        this.operationJSON = operationJSON;
    }

    public String getName() {
        return operationJSON.getString("name");
    }

    public JSONArray getRoles() {
        return operationJSON.optJSONArray("roles");
    }
}
