package com.calvodex.sdpod.v3api.listener;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Marks an entity as audited: UserAuditUtil writes audit entries for the entities that have this
 * listener; the event itself is only logged here.
 */
public class UserAuditListener implements EntityListener {

    private static final Logger LOGGER = Logger.getLogger(UserAuditListener.class.getName());

    @Override
    public void handleEvent(EntityEvent event) {
        LOGGER.log(Level.FINE, "{0} on {1}", new Object[]{event.getType(), event.apiRequest == null ? null : event.apiRequest.entity});
    }
}
