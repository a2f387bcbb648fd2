package com.calvodex.sdpod.v3api.listener;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

/**
 * Marks an entity as audited and writes the user audit entry of each write of an outside call
 * (action add/update/delete, the record's id and name, under its parent for a sub-entity, and the
 * history row the write made), as UserAuditUtil records it.
 */
public class UserAuditListener implements EntityListener {

    private static final Logger LOGGER = Logger.getLogger(UserAuditListener.class.getName());

    @Override
    public void handleEvent(EntityEvent event) {
        APIRequest apiRequest = event.apiRequest;
        if (apiRequest == null || apiRequest.entity == null || apiRequest.isInternalCall()) {
            return;
        }
        try {
            EntityBeanObject bean = event.new_beanobj != null ? event.new_beanobj : event.old_ro_beanobj;
            Object id = bean == null ? apiRequest.entityId : bean.opt("id");
            JSONObject data = new JSONObject();
            data.put("action", event.getType().name().toLowerCase());
            data.put("isAdminEntity", "Admin".equals(apiRequest.entity.getSysLogModule()));
            if (apiRequest.navigationInfo != null) {
                data.put("module", apiRequest.navigationInfo.getParentEntity().getName());
                data.put("module_id", apiRequest.navigationInfo.getParentId());
                data.put("sub_module", apiRequest.entity.getName());
                data.put("sub_module_id", id);
            } else {
                data.put("module", apiRequest.entity.getName());
                data.put("module_id", id);
            }
            if (bean != null) {
                data.put("name", UserAuditUtil.getInstance().getEntityName(bean));
            }
            // the history row's key, once the write has given it a value
            Object historyId = apiRequest.getTransientValue("history_UVH");
            if (historyId instanceof Number) {
                data.put("historyId", historyId);
            }
            UserAuditUtil.getInstance().addUserAuditLogs(data, null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "User audit of " + event.getType() + " on " + apiRequest.entity.getName() + " not written", e);
        }
    }
}
