package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * Turns stored values of an entity's fields into their API form and back.
 */
public interface EntityTransformer {

    /** Puts the stored value of the field into the bean in its API form (null puts JSON-null). */
    void putInJSONObject(EntityBeanObject bean, Field field, Object storedValue, Object context) throws Exception;

    /** The value to store for the API value of the field. */
    Object getValueToStore(Field field, Object apiValue) throws Exception;
}
