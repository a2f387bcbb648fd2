package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;

/**
 * Where a sub-entity request sits below its parent: /parents/{parentId}/{refField} (and the
 * grandparent above, if any).
 */
public class NavigationInfo {

    private final Entity parentEntity;
    private final Long parentId;
    private final Field refField;
    private final NavigationInfo grandParentInfo;

    public NavigationInfo(Entity parentEntity, Long parentId, Field refField, NavigationInfo grandParentInfo) {
        this.parentEntity = parentEntity;
        this.parentId = parentId;
        this.refField = refField;
        this.grandParentInfo = grandParentInfo;
    }

    public Entity getParentEntity() {
        return parentEntity;
    }

    public Long getParentId() {
        return parentId;
    }

    public Field getRefField() {
        return refField;
    }

    public NavigationInfo getGrandParentInfo() {
        return grandParentInfo;
    }

    /** The parent record, read through the parent entity's handler (null when there is none). */
    public EntityBeanObject getParentBean() throws Exception {
        if (parentEntity == null || parentId == null) {
            return null;
        }
        return ((PreDefaultEntityHandler) parentEntity.getHandlerInstance()).get(parentId);
    }
}
