package com.calvodex.sdpod.v3api.listener;

/**
 * Told of each record event of the entities whose metadata lists it (key "listeners").
 */
public interface EntityListener {

    void handleEvent(EntityEvent event) throws Exception;
}
