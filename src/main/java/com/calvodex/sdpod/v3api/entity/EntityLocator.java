/*
 * Static lookup that returns the handler an entity supplies through getHandlerInstance, or null
 * when no entity is given.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.handler.APIHandler;

/**
 * Finds the handler of an entity.
 */
public final class EntityLocator {

    private EntityLocator() {
    }

    public static APIHandler getEntityHandler(Entity entity) throws com.calvodex.sdpod.v3api.SDPAPIException {
        return entity == null ? null : entity.getHandlerInstance();
    }
}
