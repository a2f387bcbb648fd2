package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The handler of entity_category_config: the additional-field settings of an entity category
 * (current_table, current_multiselect_table, max_fields, total_fields), one record per category id.
 */
public class EntityCategoryConfigHandler extends DefaultEntityHandler {

    public EntityCategoryConfigHandler(Entity entity) {
        super(entity);
    }

    /**
     * The settings of the category, or null when the category has none. A setting that is not set is left out
     * (SDGlobalSearchUtil asks has("current_multiselect_table") for a category without a multi-select table).
     */
    public EntityBeanObject getEntityCategoryConfigBean(Long categoryId) throws Exception {
        EntityBeanObject bean = get(categoryId);
        if (bean != null) {
            for (String key : new java.util.ArrayList<String>(bean.keySet())) {
                if (bean.isNull(key)) {
                    bean.remove(key);
                }
            }
        }
        return bean;
    }

    /**
     * The settings of the category as they stand for the module (SDGlobalSearchUtil passes the module's id): a
     * category has one settings record whatever module uses it, so the module id does not narrow it.
     */
    public EntityBeanObject getEntityCategoryConfigBean(Long categoryId, Long moduleId) throws Exception {
        return getEntityCategoryConfigBean(categoryId);
    }
}
