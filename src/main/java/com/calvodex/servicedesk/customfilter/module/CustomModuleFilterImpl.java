package com.calvodex.servicedesk.customfilter.module;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The saved filters of a custom module; custom modules follow the default rules (DefaultFilterImpl).
 */
public class CustomModuleFilterImpl extends DefaultFilterImpl {

    public CustomModuleFilterImpl(Entity entity, String module) {
        super(entity, module);
    }
}
