package com.calvodex.sdpod.v3api.entity.validator;

import java.util.Map;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * The validator of an entity's records before they are written: on add every field the metadata
 * marks not nullable (other than the identifier) must be given (4012 naming the field); on update
 * such a field may not be cleared. The handler calls validate, then preProcess.
 */
public class DefaultEntityValidator {

    protected Entity entity;

    public DefaultEntityValidator(Entity entity) {
        this.entity = entity;
    }

    /**
     * @param diff the fields that differ from the stored record (empty on add)
     * @return true when the bean may be written
     */
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        boolean isAdd = apiRequest != null && apiRequest.operation == EntityOperation.ADD;
        for (Field field : entity.getFields()) {
            if (field.isNullable() || field.isIdentifier() || field.isInternal()) {
                continue;
            }
            if (isAdd || currentBean.has(field.getName())) {
                Object value = currentBean.opt(field.getName());
                if (value == null || value == JSONObject.NULL || (value instanceof String && ((String) value).trim().isEmpty())) {
                    throw new SDPAPIException(4012, field.getName());
                }
            }
        }
        return true;
    }

    /** Changes the bean before it is converted for the database; nothing here. */
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
    }
}
