/*
 * Wraps one page of listed records and adds list_info to the result JSON the parent class builds.
 * The constructor copies the records into a JSONObject array as data; getResultJSON then reshapes
 * a success status into an array, makes sure the entity's key is present, and attaches the paging
 * info, with total_count only when setTotalCount was called first.
 */
package com.calvodex.sdpod.v3api;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.message.EntityMessages;

/**
 * The response of a list call: the records (data is a JSONObject[]), the list_info with has_more_rows, row_count
 * and, when asked for, total_count.
 */
public class ListResponse extends EntityOrRelationshipResponse {

    private final ListInfo listInfo;
    private final int rowCount;
    private final boolean hasMoreRows;
    private Long totalCount;

    public ListResponse(String name, JSONArray records, ListInfo listInfo, EntityMessages messages, int rowCount, boolean hasMoreRows) {
        super(name);
        // A null records array gives an empty page rather than failing.
        JSONObject[] recordArray = new JSONObject[records != null ? records.length() : 0];
        for (int i = 0; i < recordArray.length; i++) {
            recordArray[i] = records.getJSONObject(i);
        }
        this.data = recordArray;
        this.listInfo = listInfo != null ? listInfo : new ListInfo();
        this.rowCount = rowCount;
        this.hasMoreRows = hasMoreRows;
        if (messages != null) {
            addMessages(messages);
        }
    }

    public ListInfo getListInfo() {
        return listInfo;
    }

    public boolean hasMoreRows() {
        return hasMoreRows;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    @Override
    public JSONObject getResultJSON(EntityOperation operation) {
        JSONObject result = super.getResultJSON(operation);
        // a listed page answers its success as an array of one status (APIReportUtil.getResultMap reads it so)
        Object status = result.opt("response_status");
        // Only a success status is wrapped; an error status stays a single object.
        if (status instanceof JSONObject && "success".equals(((JSONObject) status).optString("status"))) {
            result.put("response_status", new JSONArray().put(status));
        }
        // An empty array under the name keeps the key present when the parent wrote no records.
        if (name != null && !result.has(name)) {
            result.put(name, new JSONArray());
        }
        // The list_info is built fresh from this page's returned count and has_more_rows flag.
        JSONObject listInfoJSON = listInfo.getResponseListInfo(rowCount, hasMoreRows);
        if (totalCount != null) {
            listInfoJSON.put("total_count", totalCount);
        }
        result.put("list_info", listInfoJSON);
        return result;
    }
}
