package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * A record of the template entity (or one of its descendants): its name, the default flag, the
 * layouts and the bean of the templated module (the key named after that module's entity).
 */
public class TemplateBean extends EntityBeanObject {

    public TemplateBean(Entity entity, JSONObject json) {
        super(entity, json);
    }

    public String getName() {
        return optString("name", null);
    }

    public boolean isDefaultTemplate() {
        return optBoolean("is_default", false);
    }

    public JSONArray getLayouts() {
        return optJSONArray("layouts");
    }

    /**
     * The bean of the templated module: the value under the templated entity's name, i.e. the key
     * that is no field of the template entity but names an entity and holds an object (e.g.
     * "request" in a request template). Null when there is none.
     */
    public EntityBeanObject getModuleBean() {
        for (String key : keySet()) {
            if ((entity == null || entity.getFieldByName(key) == null) && Entity.getByName(key) != null && optJSONObject(key) != null) {
                Object value = opt(key);
                if (value instanceof EntityBeanObject) {
                    return (EntityBeanObject) value;
                }
                EntityBeanObject bean = EntityBeanObject.getNewBeanObject(Entity.getByName(key), (JSONObject) value);
                put(key, bean);
                return bean;
            }
        }
        return null;
    }
}
