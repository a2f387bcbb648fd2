package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The handler of modules whose records form a hierarchy (the module listing leaves their metainfo
 * out); otherwise the default handling.
 */
public class HierarchicalEntityHandler extends DefaultEntityHandler {

    public HierarchicalEntityHandler(Entity entity) {
        super(entity);
    }
}
