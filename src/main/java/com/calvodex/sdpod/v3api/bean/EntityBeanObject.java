package com.calvodex.sdpod.v3api.bean;

import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * The JSON form of one record of an entity. Besides the JSONObject methods it reads and writes
 * values by Field (a field of a group lives in the group's object) and remembers which keys the
 * caller gave.
 */
public class EntityBeanObject extends JSONObject {

    private static final Logger LOGGER = Logger.getLogger(EntityBeanObject.class.getName());

    protected final Entity entity;
    private final Set<String> userGivenFields = new HashSet<String>();

    public EntityBeanObject(Entity entity) {
        super();
        this.entity = entity;
    }

    public EntityBeanObject(Entity entity, JSONObject json) {
        super();
        this.entity = entity;
        if (json != null) {
            for (String key : json.keySet()) {
                super.put(key, json.opt(key));
                userGivenFields.add(key);
            }
        }
    }

    /** A new, empty bean of the entity, of the bean class the entity metadata names. */
    public static EntityBeanObject getNewBeanObject(Entity entity) {
        return getNewBeanObject(entity, null);
    }

    /** A bean of the entity holding the keys of the given JSON. */
    public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject json) {
        String beanClass = entity == null ? null : entity.getBeanClassName();
        if (beanClass != null) {
            try {
                Constructor<?> ctor = Class.forName(beanClass).getConstructor(Entity.class, JSONObject.class);
                return (EntityBeanObject) ctor.newInstance(entity, json);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Cannot create bean " + beanClass + " for " + entity.getName(), e);
            }
        }
        return new EntityBeanObject(entity, json);
    }

    /** The name of the entity (or relationship) that this bean is a record of. */
    public String getEntityOrRelationName() {
        return entity == null ? null : entity.getName();
    }

    public Long getId() {
        Object id = opt("id");
        if (id == null || id == JSONObject.NULL) {
            return null;
        }
        return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString());
    }

    public boolean isUserGivenField(String key) {
        return userGivenFields.contains(key);
    }

    /**
     * The value under key as a bean of the referred entity (the field's ref entity), or null when
     * absent or JSON-null.
     */
    public EntityBeanObject getEntityBeanObject(String key) {
        Object value = opt(key);
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof EntityBeanObject) {
            return (EntityBeanObject) value;
        }
        if (!(value instanceof JSONObject)) {
            return null;
        }
        Field field = entity == null ? null : entity.getFieldByName(key);
        Entity refEntity = field == null ? null : field.getRefEntity();
        EntityBeanObject bean = getNewBeanObject(refEntity, (JSONObject) value);
        super.put(key, bean);
        return bean;
    }

    /** A date-time value: the long under key, or the "value" of a {value, display_value} object. */
    public Long getDateTimeValue(String key) {
        Object value = opt(key);
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            value = ((JSONObject) value).opt("value");
            if (value == null || value == JSONObject.NULL) {
                return null;
            }
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    private JSONObject holderOf(Field field, boolean create) {
        if (field.getGroup() == null) {
            return this;
        }
        JSONObject group = optJSONObject(field.getGroup());
        if (group == null && create) {
            group = new JSONObject();
            super.put(field.getGroup(), group);
        }
        return group;
    }

    public Object get(Field field) {
        JSONObject holder = holderOf(field, false);
        if (holder == null) {
            throw new org.json.JSONException("JSONObject[\"" + field.getGroup() + "\"] not found.");
        }
        return holder == this ? super.get(field.getName()) : holder.get(field.getName());
    }

    public Object opt(Field field) {
        JSONObject holder = holderOf(field, false);
        if (holder == null) {
            return null;
        }
        return holder == this ? super.opt(field.getName()) : holder.opt(field.getName());
    }

    public String optString(Field field) {
        Object value = opt(field);
        return value == null || value == JSONObject.NULL ? "" : value.toString();
    }

    public boolean isNull(Field field) {
        Object value = opt(field);
        return value == null || value == JSONObject.NULL;
    }

    public EntityBeanObject put(Field field, Object value) {
        JSONObject holder = holderOf(field, true);
        if (holder == this) {
            super.put(field.getName(), value);
        } else {
            holder.put(field.getName(), value);
        }
        return this;
    }

    @Override
    public EntityBeanObject clone() {
        EntityBeanObject copy = getNewBeanObject(entity, new JSONObject(this.toString()));
        copy.userGivenFields.clear();
        copy.userGivenFields.addAll(userGivenFields);
        return copy;
    }
}
