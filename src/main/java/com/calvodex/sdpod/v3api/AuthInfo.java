package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * What an authorisation check is about: the entity, the operation, the record (old bean for an update), the
 * original operation of a convenience operation, the parent of a sub-entity and the field it is reached by.
 */
public class AuthInfo {

    public Entity entity;
    public EntityOperation operation;
    public EntityOperation originalEntityOperation;
    public EntityBeanObject oldBean;
    public NavigationInfo parentInfo;
    public Field referringField;

    public AuthInfo(Entity entity, EntityOperation operation, EntityBeanObject oldBean) {
        this.entity = entity;
        this.operation = operation;
        this.originalEntityOperation = operation;
        this.oldBean = oldBean;
    }
}
