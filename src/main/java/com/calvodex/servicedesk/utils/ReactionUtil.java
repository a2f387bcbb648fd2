/*
 * Stores and summarizes users' reactions to one record of an entity in the EntityReaction table.
 * handleReactions first checks that the request names a record. For "react" it deletes the current
 * user's row for that entity and record, then adds a new row when a non-empty reaction was given.
 * For every operation it then reads all rows of the record and groups them by reaction text into
 * counts, marking the reactions the current user gave.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reactions of users to records ("like" ...), one per user and record, stored in table EntityReaction.
 */
public class ReactionUtil {

    private static final ReactionUtil INSTANCE = new ReactionUtil();

    private ReactionUtil() {
    }

    public static ReactionUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Serves the convenience operations of the record apiRequest.entityId: "react" sets the current user's
     * reaction from the input ({"react": {"reaction": "like"}} or {"reaction": "like"}; a null or empty reaction
     * takes it back); both "react" and "get_reactions" answer {"reactions": [{"reaction", "count", "reacted"}]}.
     */
    public JSONObject handleReactions(Entity entity, APIRequest apiRequest) throws Exception {
        Long recordId = apiRequest.entityId;
        // Fails with error 4012 on "id" before any table is touched.
        if (recordId == null) {
            throw new SDPAPIException(4012, "id");
        }
        Criteria recordCriteria = new Criteria(Column.getColumn("EntityReaction", "ENTITY_NAME"), entity.getName(), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("EntityReaction", "RECORD_ID"), recordId, QueryConstants.EQUAL));
        if ("react".equals(apiRequest.convenienceOperationName)) {
            JSONObject input = apiRequest.inputData == null ? null : apiRequest.inputData.getInputJSON();
            // Unwrapping a nested "react" object lets both input shapes reach the same lookup.
            if (input != null && input.optJSONObject("react") != null) {
                input = input.getJSONObject("react");
            }
            // isNull is also true when the key is absent, so input with no "reaction" key takes
            // the reaction back.
            String reaction = input == null || input.isNull("reaction") ? null : input.getString("reaction");
            Criteria userCriteria = recordCriteria.and(new Criteria(Column.getColumn("EntityReaction", "USERID"), apiRequest.userId, QueryConstants.EQUAL));
            // Deleting before inserting makes a new reaction replace the user's old one, so these
            // writes keep at most one row per user and record; a null or empty reaction stops
            // after the delete.
            DeleteQueryImpl delete = new DeleteQueryImpl("EntityReaction");
            delete.setCriteria(userCriteria);
            DataAccessUtil.getInstance().delete(delete);
            if (reaction != null && !reaction.isEmpty()) {
                DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
                Row row = new Row("EntityReaction");
                row.set("ENTITY_NAME", entity.getName());
                row.set("RECORD_ID", recordId);
                row.set("USERID", apiRequest.userId);
                row.set("REACTION", reaction);
                dobj.addRow(row);
                DataAccessUtil.getInstance().update(dobj);
            }
        }
        // LinkedHashMap keeps reactions in the order first met among the rows.
        Map<String, JSONObject> byReaction = new LinkedHashMap<>();
        DataObject rows = DataAccessUtil.getInstance().get("EntityReaction", recordCriteria);
        Iterator<Row> iterator = rows.getRows("EntityReaction");
        while (iterator.hasNext()) {
            Row row = iterator.next();
            String reaction = (String) row.get("REACTION");
            // Example: rows like by user 1, like by user 2 and heart by user 1, read by user 2,
            // give [{like, 2, true}, {heart, 1, false}].
            JSONObject summary = byReaction.computeIfAbsent(reaction, r -> new JSONObject().put("reaction", r).put("count", 0).put("reacted", false));
            summary.put("count", summary.getInt("count") + 1);
            // With no user id on the request, nothing is marked as reacted.
            if (apiRequest.userId != null && apiRequest.userId.equals(row.get("USERID"))) {
                summary.put("reacted", true);
            }
        }
        return new JSONObject().put("reactions", new JSONArray(byReaction.values()));
    }
}
