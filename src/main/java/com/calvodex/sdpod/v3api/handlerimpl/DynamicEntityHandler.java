package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The handler of modules defined in the database (EntityDefinition rows with LOAD_FROM_DB) that
 * the entity metadata gives no handler of their own.
 */
public class DynamicEntityHandler extends DefaultEntityHandler {

    public DynamicEntityHandler(Entity entity) {
        super(entity);
    }
}
