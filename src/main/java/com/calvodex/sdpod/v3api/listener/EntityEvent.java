package com.calvodex.sdpod.v3api.listener;

import java.util.Map;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * An event raised when a record was written: its type, the request, the record before (read-only)
 * and after, and the fields that differ.
 */
public class EntityEvent {

    public final APIRequest apiRequest;
    public final EntityBeanObject old_ro_beanobj;
    public final EntityBeanObject new_beanobj;
    public Map<String, FieldDiff> differingValues;
    private final EventType type;

    public EntityEvent(APIRequest apiRequest, EntityBeanObject oldBean, EntityBeanObject newBean, Map<String, FieldDiff> differingValues, EventType type) {
        this.apiRequest = apiRequest;
        this.old_ro_beanobj = oldBean;
        this.new_beanobj = newBean;
        this.differingValues = differingValues;
        this.type = type;
    }

    public EventType getType() {
        return type;
    }
}
