package com.calvodex.sdpod.v3api.workflow;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * A record under evaluation: its entity, its DataObject and its bean (either may be null).
 */
public class EntityDOHolder {

    private final Entity entity;
    private final DataObject dataObject;
    private final EntityBeanObject bean;

    public EntityDOHolder(Entity entity, DataObject dataObject, EntityBeanObject bean) {
        this.entity = entity;
        this.dataObject = dataObject;
        this.bean = bean;
    }

    public EntityBeanObject getBean() {
        return bean;
    }
}
