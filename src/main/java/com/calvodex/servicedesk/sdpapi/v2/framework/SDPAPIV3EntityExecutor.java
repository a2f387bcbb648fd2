/*
 * Serves any v3 entity through the generic module-executor path. Operation names map to v3
 * operations, and the form's URL parts become a v3 path. The input is rebuilt around the first
 * record, and the request goes to SDPAPIUtil as either a bulk delete or a single call. The
 * result's keys are merged into the form's output, except response_status, which is kept only when
 * it says failed. The field type map and singular name come from the same Entity.getByPath lookup,
 * so an unknown entity yields an empty map and an empty name instead of an error.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The module executor of the entities of the v3 API: each operation of the form is handed to the entity's v3
 * handler, on the path that the form's entity, id, parent, grandparent and operation name, and the handler's answer
 * becomes the form's output.
 */
public class SDPAPIV3EntityExecutor extends SDPAPIV2ModuleExecutor {

    private static final Logger LOGGER = Logger.getLogger(SDPAPIV3EntityExecutor.class.getName());

    /**
     * Keys are matched exactly, so "ADD" or "Add" is unknown. GET and GET_ALL both map to GET, so
     * only the path built in invokeOperation differs between them.
     */
    private static final Map<String, EntityOperation> OPERATIONS = new HashMap<String, EntityOperation>();
    static {
        OPERATIONS.put("GET", EntityOperation.GET);
        OPERATIONS.put("GET_ALL", EntityOperation.GET);
        OPERATIONS.put("add", EntityOperation.ADD);
        OPERATIONS.put("update", EntityOperation.UPDATE);
        OPERATIONS.put("delete", EntityOperation.DELETE);
    }

    public SDPAPIV3EntityExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    /**
     * Unlike getSingularModuleName and getFieldTypeMap, this throws when the URL entity is
     * unknown, which stops invokeOperation before any call.
     */
    private Entity getEntity() throws Exception {
        Entity entity = Entity.getByPath("/" + apiForm.getEntity());
        if (entity == null) {
            throw MessageUtil.getInstance().constructSDException("sdp.api.module.notsupported");
        }
        return entity;
    }

    @Override
    public String getSingularModuleName() {
        Entity entity = Entity.getByPath("/" + apiForm.getEntity());
        return entity != null ? entity.getName() : "";
    }

    /**
     * The entity's fields but its identifier: a reference field as "Entity_<entity>", any other as its type.
     */
    @Override
    public Map getFieldTypeMap() {
        // A new map is built on each call. It is empty for an unknown entity, so SDPAPIValidations
        // then rejects every input attribute.
        Map<String, String> types = new HashMap<String, String>();
        Entity entity = Entity.getByPath("/" + apiForm.getEntity());
        if (entity != null) {
            for (Field field : entity.getFields()) {
                // The identifier is left out, so an input record that names it fails
                // SDPAPIValidations.
                if (!field.isIdentifier()) {
                    types.put(field.getName(), field.getRefEntity() != null ? "Entity_" + field.getRefEntity().getName() : field.getType());
                }
            }
        }
        return types;
    }

    @Override
    public void invokeOperation() throws Exception {
        Entity entity = getEntity();
        EntityOperation operation = OPERATIONS.get(apiForm.getOperationName());
        // Any operation name outside the five mapped keys is treated as an invalid URL.
        if (operation == null) {
            throw MessageUtil.getInstance().constructSDException("sdp.api.validation.url.invalid");
        }
        StringBuilder path = new StringBuilder();
        // With grandparent a/1, parent b/2, entity c, id 3 and sophisticatedOperation d, the path
        // is "/a/1/b/2/c/3/d"; a grandparent without a parent is left out.
        if (apiForm.getParentEntity() != null) {
            if (apiForm.getGrandParent() != null) {
                path.append('/').append(apiForm.getGrandParent()).append('/').append(apiForm.getGrandParentId());
            }
            path.append('/').append(apiForm.getParentEntity()).append('/').append(apiForm.getParentEntityID());
        }
        path.append('/').append(apiForm.getEntity());
        if (apiForm.getEntityID() != null) {
            path.append('/').append(apiForm.getEntityID());
        }
        if (apiForm.getSophisticatedOperation() != null) {
            path.append('/').append(apiForm.getSophisticatedOperation());
        }
        // Copying through toString keeps the removal and puts below from changing the form's own
        // input data.
        JSONObject input = new JSONObject(apiForm.getAPIInputData().toString());
        input.remove(apiForm.getEntity());
        // The record goes under the entity's name, which may differ from the URL entity name
        // removed above. An empty first record adds nothing.
        if (apiForm.getEntityInputArray().length() > 0 && apiForm.getEntityInputArray().getJSONObject(0).length() > 0) {
            input.put(entity.getName(), apiForm.getEntityInputArray().getJSONObject(0));
        }
        if (apiForm.getListInfoJson() != null) {
            input.put("list_info", apiForm.getListInfoJson());
        }
        LOGGER.log(Level.FINE, "Handing {0} {1} to the entity API", new Object[]{apiForm.getOperationName(), path});
        APIRequest apiRequest;
        // With bulk ids, delete ignores the path, including any id in it.
        if (operation == EntityOperation.DELETE && apiForm.getEntityIDs().size() > 0) {
            apiRequest = SDPAPIUtil.invokeBulkDelete(entity.getName(), apiForm.getEntityIDs().toArray(new Long[0]), null, MDHThreadLocal.getUserId(),
                    false, false, true, null, false);
        } else {
            apiRequest = SDPAPIUtil.invokeConvenienceOperation(null, null, path.toString(), operation, input, MDHThreadLocal.getUserId(), null, null,
                    false, false, true, false, null, false);
        }
        JSONObject result = apiRequest.result.getResultJSON(operation);
        JSONObject status = result.optJSONObject("response_status");
        // Removing the handler's status keeps it out of the merged output, since
        // SDPAPIResponseConstructor adds its own response_status.
        result.remove("response_status");
        for (String key : result.keySet()) {
            apiForm.getOutputJson().put(key, result.get(key));
        }
        // A status other than "failed" is dropped, so the form keeps a null status and the answer
        // reports success.
        if (status != null && "failed".equals(status.optString("status"))) {
            apiForm.setResponseStatus(status);
        }
    }
}
