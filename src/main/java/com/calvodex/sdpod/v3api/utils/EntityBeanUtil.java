package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers over the beans of v3 entities: a record read as its bean, and uniqueness checks of field combinations.
 */
public class EntityBeanUtil {

    private EntityBeanUtil() {
    }

    /**
     * The stored record of the entity (by name) as a bean, or null when there is none.
     */
    public static EntityBeanObject getTempObject(String entityName, Long id) throws Exception {
        return getTempObject(Entity.getByName(entityName), id);
    }

    /**
     * The stored record of the entity as a bean, read through the entity's handler; null when there is none.
     */
    public static EntityBeanObject getTempObject(Entity entity, Long id) throws Exception {
        return ((PreDefaultEntityHandler) entity.getHandlerInstance()).get(id);
    }

    /**
     * Throws the entity's "unique" error for the first field when another record of the entity already holds the
     * same values in all the fields (a reference field is compared by the id it refers to). The changes of the
     * request (diff) are already in the bean.
     */
    public static void checkCombinedUniqueFields(Entity entity, EntityBeanObject bean, Map<String, FieldDiff> diff, List<Field> uniqueFields,
            boolean caseSensitive) throws Exception {
        Criteria criteria = null;
        for (Field field : uniqueFields) {
            Object value = bean.opt(field.getName());
            if (value instanceof JSONObject) {
                value = ((JSONObject) value).opt("id");
            }
            if (value == JSONObject.NULL) {
                value = null;
            }
            Criteria fieldCriteria = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), value, QueryConstants.EQUAL, caseSensitive);
            criteria = criteria == null ? fieldCriteria : criteria.and(fieldCriteria);
        }
        Long id = bean.getId();
        if (id != null) {
            Field identifier = entity.getIdentifierField();
            criteria = criteria.and(new Criteria(Column.getColumn(identifier.getTableName(), identifier.getColumnName()), id, QueryConstants.NOT_EQUAL));
        }
        DataObject existing = DataAccessUtil.getInstance().get(entity.getTable(), criteria);
        if (existing.containsTable(entity.getTable())) {
            throw new SDPAPIException(entity.getErrorCode("unique"), uniqueFields.get(0).getName());
        }
    }

    /**
     * The fields whose value in the new bean differs from the old bean, by field name. Only the fields the new
     * bean holds are compared (a field it does not hold is unchanged); a reference is compared by its id, other
     * JSON values by content. A null old bean counts as empty.
     */
    public static Map<String, FieldDiff> getDiff(EntityBeanObject oldBean, EntityBeanObject newBean) {
        Map<String, FieldDiff> diff = new LinkedHashMap<>();
        if (newBean == null) {
            return diff;
        }
        for (String key : newBean.keySet()) {
            Object oldValue = oldBean == null || oldBean.isNull(key) ? null : oldBean.opt(key);
            Object newValue = newBean.isNull(key) ? null : newBean.opt(key);
            if (!sameValue(oldValue, newValue)) {
                diff.put(key, new FieldDiff(key, oldValue, newValue));
            }
        }
        return diff;
    }

    private static boolean sameValue(Object oldValue, Object newValue) {
        if (oldValue == null || newValue == null) {
            return oldValue == newValue;
        }
        if (oldValue instanceof JSONObject && newValue instanceof JSONObject) {
            JSONObject oldJson = (JSONObject) oldValue;
            JSONObject newJson = (JSONObject) newValue;
            if (oldJson.has("id") && newJson.has("id")) {
                return String.valueOf(oldJson.get("id")).equals(String.valueOf(newJson.get("id")));
            }
            return oldJson.similar(newJson);
        }
        if (oldValue instanceof JSONArray && newValue instanceof JSONArray) {
            return ((JSONArray) oldValue).similar(newValue);
        }
        return String.valueOf(oldValue).equals(String.valueOf(newValue));
    }
}
