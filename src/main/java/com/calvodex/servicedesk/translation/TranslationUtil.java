package com.calvodex.servicedesk.translation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Translated values of records (names of statuses, priorities ... in the user's language) for the v3 API. No
 * translations are kept in this installation: every field is read from and compared on its own column, and values
 * come back as stored.
 */
public class TranslationUtil {

    private static final TranslationUtil INSTANCE = new TranslationUtil();

    private TranslationUtil() {
    }

    public static TranslationUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The column a search on the field compares: the field's own column, as no translation is kept.
     */
    public Column getTranslatedColumnForCriteria(APIRequest apiRequest, Entity entity, Field field) {
        return Column.getColumn(field.getTableName(), field.getColumnName());
    }

    /**
     * Adds the translated columns of the entity to a list query; none, as no translation is kept.
     */
    public void addTranslatedColumn(APIRequest apiRequest, SelectQuery query, Entity entity) {
        // no translated columns
    }

    /**
     * The column that holds the field's value for the base entity: the field's own column.
     */
    public Column getTranslatedColumn(String baseEntityName, Entity entity, Field field) {
        return Column.getColumn(field.getTableName(), field.getColumnName());
    }

    /**
     * Whether values of the referenced entity are translated when shown within the base entity: never here.
     */
    public boolean canPerformTranslation(String baseEntityName, String refEntityName) {
        return false;
    }

    /**
     * The values of a collection field as text, one per element (an element object gives its "name").
     */
    public List<String> getTranslatedValuesForCollectionField(Field field, Object value, String baseEntityName) {
        List<String> values = new ArrayList<>();
        if (value == null || value == JSONObject.NULL) {
            return values;
        }
        JSONArray array = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
        for (int i = 0; i < array.length(); i++) {
            Object element = array.opt(i);
            values.add(element instanceof JSONObject ? ((JSONObject) element).optString("name") : String.valueOf(element));
        }
        return values;
    }

    /**
     * The value of the field in the bean, as stored.
     */
    public Object getTranslatedValueFormBean(String baseEntityName, EntityBeanObject bean, Field field) {
        return bean.opt(field.getName());
    }
}
