package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * An entity whose definition is a row of the EntityDefinition table (a module), besides what the
 * metadata file says of it.
 */
public class DynamicEntity extends Entity {

    protected final Long moduleId;
    protected final Long subModuleId;

    protected DynamicEntity(JSONObject meta, Long moduleId, Long subModuleId) {
        super(meta);
        this.moduleId = moduleId;
        this.subModuleId = subModuleId;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public Long getSubModuleId() {
        return subModuleId;
    }

    @Override
    public boolean isDynamicEntity() {
        return meta.optBoolean("dynamic", false);
    }
}
