/*
 * importDataFromFile reads the header row, then sends each later row through the agent to build a
 * record's input. It uses import_action and the agent's id lookup to choose between update, skip,
 * delete-then-add and add. After an add it records the file's id against the new one through
 * ImportUtil and adds the linked entities' records under it. The client input supplies the action,
 * the optional parent record and the per-entity "mappings". Counters collected across the loop
 * form the returned summary.
 */
package com.calvodex.servicedesk.imports;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs an import: each row of the file becomes one record of the first entity (added, updated, replaced or skipped
 * as the import_action asks: 1 add, 2 update, 3 add or update, 4 delete and add, 5 ignore duplicates), and records
 * of the entities imported with it (the other entities of the list) are added under it. Records are written through
 * the v3 API as the importing user; a row that fails is reported and the run goes on.
 */
public class ProcessMappedFields {

    private static final Logger LOGGER = Logger.getLogger(ProcessMappedFields.class.getName());

    /**
     * Any other import_action value matches none of the existing-record branches, so its rows are
     * added after an id lookup.
     */
    private static final int ADD = 1;
    private static final int UPDATE = 2;
    private static final int ADD_OR_UPDATE = 3;
    private static final int DELETE_AND_ADD = 4;
    private static final int IGNORE_DUPLICATES = 5;

    /**
     * Must hold a "mappings" object. getMappings throws without one, and for the first entity that
     * throw happens outside the per-row try, so the whole import fails.
     */
    private final JSONObject inputFromClient;
    private final Long userId;
    private final ImportAgent agent;

    public ProcessMappedFields(JSONObject inputFromClient, Long userId, ImportAgent agent) {
        this.inputFromClient = inputFromClient;
        this.userId = userId;
        this.agent = agent;
    }

    /**
     * Imports the rows after the header row and returns {"message": {"status": "completed", "total_records",
     * "added_count", "updated_count", "skipped_count", "failed_count", "failed_records": [{"row", "message"}]}}.
     */
    public JSONObject importDataFromFile(Long impHistoryId, ImportFileReader reader, ArrayList<String> entities) throws Exception {
        // An empty file returns null here, the loop never runs, and the summary shows all counts
        // as 0.
        Vector headers = reader.readRow();
        int total = 0;
        int added = 0;
        int updated = 0;
        int skipped = 0;
        JSONArray failedRecords = new JSONArray();
        // A non-numeric import_action throws NumberFormatException before any row is read.
        int operation = inputFromClient.optString("import_action").isEmpty() ? ADD : Integer.parseInt(inputFromClient.optString("import_action"));
        String parentEntity = inputFromClient.optString("parentEntity", null);
        Long parentEntityId = inputFromClient.has("parentEntityId") ? inputFromClient.optLong("parentEntityId") : null;
        String entityName = entities.get(0);
        Entity entity = Entity.getByName(entityName);
        Properties mappings = getMappings(entityName);
        // Navigation is used only when both parent values are given; otherwise records are added
        // at top level. It is also null when the parent has no collection field of this entity.
        NavigationInfo navigationInfo = parentEntity == null || parentEntityId == null ? null
                : getNavigationInfo(Entity.getByName(parentEntity), parentEntityId, entityName);
        String reqPath = agent.getReqPathForConvenienceOperation(entityName, parentEntity, parentEntityId, null);
        Vector row;
        // total doubles as the reported row number, with 1 for the first row after the header.
        while (headers != null && (row = reader.readRow()) != null) {
            total++;
            try {
                JSONObject input = agent.getInputData(parentEntity, parentEntityId, entity, mappings, headers, row, reqPath);
                // With ADD there is no lookup, so a row matching a stored record is still added.
                Long existingId = operation == ADD ? null : agent.getEntityId(entity, input, impHistoryId);
                APIRequest request;
                // Cases: a match with UPDATE or ADD_OR_UPDATE updates it. UPDATE without a match
                // skips the row, and so does IGNORE_DUPLICATES with a match. DELETE_AND_ADD with a
                // match deletes, then adds. Everything else adds. For example, ADD_OR_UPDATE with
                // no match falls through to the add.
                if (existingId != null && (operation == UPDATE || operation == ADD_OR_UPDATE)) {
                    request = SDPAPIUtil.invokeUpdateAPI(entityName, existingId, navigationInfo, input, userId, false, false, false, true, null, false, true);
                    checkSuccess(request, EntityOperation.UPDATE);
                    updated++;
                    continue;
                }
                if (operation == UPDATE || (existingId != null && operation == IGNORE_DUPLICATES)) {
                    skipped++;
                    continue;
                }
                if (existingId != null && operation == DELETE_AND_ADD) {
                    // If the delete call fails, checkSuccess throws, so the row is reported failed
                    // and no add is attempted.
                    checkSuccess(SDPAPIUtil.invokeBulkDelete(entityName, new Long[]{existingId}, navigationInfo, userId, false, false, false, null, true),
                            EntityOperation.DELETE);
                }
                request = SDPAPIUtil.invokeAddAPI(entityName, navigationInfo, input, userId, false, false, false, true, null, false, true);
                // The add result holds the new record under the entity name. Its id feeds both the
                // reference and the sub-entity parent.
                JSONObject created = checkSuccess(request, EntityOperation.ADD).getJSONObject(entityName);
                Long createdId = created.getLong("id");
                // input.opt("id") is the id from the file, if any, and may be null.
                ImportUtil.getInstance().addReferenceToDB(createdId, input.opt("id"), entityName, impHistoryId);
                // Linked entities start at list index 1. An exception here lands in the catch, so
                // the row counts as failed and not as added, even though the main record is
                // already written.
                for (int i = 1; i < entities.size(); i++) {
                    addSubEntity(entities.get(i), entity, createdId, headers, row, impHistoryId);
                }
                added++;
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Row " + total + " of import " + impHistoryId + " not imported", e);
                // String.valueOf turns a null exception message into "null".
                failedRecords.put(new JSONObject().put("row", total).put("message", String.valueOf(e.getMessage())));
            }
        }
        JSONObject message = new JSONObject();
        message.put("status", "completed");
        message.put("total_records", total);
        message.put("added_count", added);
        message.put("updated_count", updated);
        message.put("skipped_count", skipped);
        // Each row ends in exactly one of updated, skipped, added or failed, so total_records is
        // their sum.
        message.put("failed_count", failedRecords.length());
        message.put("failed_records", failedRecords);
        return new JSONObject().put("message", message);
    }

    /**
     * Adds the row's record of an entity imported with the main one, under the record just made.
     */
    private void addSubEntity(String subEntityName, Entity parent, Long parentId, Vector headers, Vector row, Long impHistoryId) throws Exception {
        Properties mappings = getMappings(subEntityName);
        // A linked entity that has no mappings, or whose mapped cells are all blank, adds nothing
        // and still lets the row count as added.
        if (mappings.isEmpty()) {
            return;
        }
        Entity subEntity = Entity.getByName(subEntityName);
        // The request path is built under the parent record just created.
        String reqPath = agent.getReqPathForConvenienceOperation(subEntityName, parent.getName(), parentId, null);
        JSONObject input = agent.getInputData(parent.getName(), parentId, subEntity, mappings, headers, row, reqPath);
        if (input.isEmpty()) {
            return;
        }
        APIRequest request = SDPAPIUtil.invokeAddAPI(subEntityName, getNavigationInfo(parent, parentId, subEntityName), input, userId, false, false,
                false, true, null, false, true);
        Long createdId = checkSuccess(request, EntityOperation.ADD).getJSONObject(subEntityName).getLong("id");
        ImportUtil.getInstance().addReferenceToDB(createdId, input.opt("id"), subEntityName, impHistoryId);
    }

    /**
     * The client's mappings of the entity (field name to column header) as properties; mapped additional fields
     * under "udf_fields.<field name>".
     */
    private Properties getMappings(String entityName) {
        Properties mappings = new Properties();
        // An entity missing from the mappings gives empty properties.
        JSONObject entityMappings = inputFromClient.getJSONObject("mappings").optJSONObject(entityName);
        if (entityMappings == null) {
            return mappings;
        }
        for (String fieldName : entityMappings.keySet()) {
            // The nested object is flattened, so {"udf_fields": {"x": "Col"}} becomes the property
            // "udf_fields.x" = "Col", which DefaultImportAgent.getInputData nests again. getString
            // throws when a mapped value is not a string.
            if ("udf_fields".equals(fieldName)) {
                JSONObject udfMappings = entityMappings.getJSONObject(fieldName);
                for (String udfName : udfMappings.keySet()) {
                    mappings.setProperty(DefaultImportAgent.UDF_MAPPING_PREFIX + udfName, udfMappings.getString(udfName));
                }
            } else {
                mappings.setProperty(fieldName, entityMappings.getString(fieldName));
            }
        }
        return mappings;
    }

    /**
     * The navigation from the parent record to the entity: through the parent's field that holds records of it.
     */
    private NavigationInfo getNavigationInfo(Entity parent, Long parentId, String entityName) throws Exception {
        for (Field field : EntityFields.getFields(parent)) {
            // The first collection field of the parent that refers to the entity wins, and the
            // path is "<parent path>/<id>/<field name>".
            if (entityName.equals(field.getRefEntityName()) && field.isCollection()) {
                return APIFrameworkUtil.getNavigationInfo(parent.getPath() + "/" + parentId + "/" + field.getName());
            }
        }
        return null;
    }

    /**
     * The call's result JSON; throws with the response status when the call failed.
     */
    private JSONObject checkSuccess(APIRequest request, EntityOperation operation) throws Exception {
        // The result is read before the success test so that the thrown message can carry
        // response_status, or "null" when that is absent.
        JSONObject result = request.result.er.getResultJSON(operation);
        if (!SDPAPIUtil.isAPICallSuccessfull(request)) {
            throw new Exception(String.valueOf(result.opt("response_status")));
        }
        return result;
    }
}
