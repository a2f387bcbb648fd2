package com.calvodex.sdpod.v3api.entity.validator;

import java.util.Map;

import org.json.JSONArray;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * The validator of admin configuration entities: before validation the handler lets it adjust the
 * new bean against the old one (validateAndPreProcess); validation adds the combined-unique check
 * over the field sets the metadata lists under "unique_fields" (a clash answers the entity's
 * "unique" error code naming the first field).
 */
public class AdminEntityValidator extends DefaultEntityValidator {

    public AdminEntityValidator(Entity entity) {
        super(entity);
    }

    /** Adjusts the new bean (oldBean is null on add); nothing here. */
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        boolean isValid = super.validate(diff, currentBean, apiRequest);
        if (!doCombinedUniqueCheck(diff, currentBean)) {
            JSONArray unique = entity.getMeta().optJSONArray("unique_fields");
            String fieldName = unique != null && unique.length() > 0 ? unique.getJSONArray(0).getString(0) : "name";
            throw new SDPAPIException(entity.getErrorCode("unique"), fieldName);
        }
        return isValid;
    }

    /**
     * True when no other record holds the same values for any of the "unique_fields" sets
     * (text compared without case).
     */
    protected boolean doCombinedUniqueCheck(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        JSONArray uniqueSets = entity.getMeta().optJSONArray("unique_fields");
        if (uniqueSets == null) {
            return true;
        }
        Field idField = entity.getIdentifierField();
        for (int i = 0; i < uniqueSets.length(); i++) {
            JSONArray set = uniqueSets.getJSONArray(i);
            Criteria criteria = null;
            boolean complete = true;
            for (int j = 0; j < set.length(); j++) {
                Field field = entity.getFieldByName(set.getString(j));
                Object value = currentBean.opt(field.getName());
                if (value instanceof org.json.JSONObject) {
                    value = ((org.json.JSONObject) value).opt("id");
                }
                if (value == null || value == org.json.JSONObject.NULL) {
                    complete = false;
                    break;
                }
                Criteria c = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), value, QueryConstants.EQUAL, false);
                criteria = criteria == null ? c : criteria.and(c);
            }
            if (!complete || criteria == null) {
                continue;
            }
            if (currentBean.getId() != null) {
                criteria = criteria.and(new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), currentBean.getId(), QueryConstants.NOT_EQUAL));
            }
            DataObject existing = DataAccess.get(entity.getTable(), criteria);
            if (!existing.isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
