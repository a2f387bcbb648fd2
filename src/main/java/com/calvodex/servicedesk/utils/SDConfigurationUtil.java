package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.entity.SDFeature;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The configurations of modules: the settings of a module's features (SDModule's feature map, for example
 * "custom_views" or "import"), and the settings a module keeps for one of its sub-entities (for example the
 * "worklogs" of "request"), stored as JSON in SubEntityConfiguration.
 */
public class SDConfigurationUtil {

    private SDConfigurationUtil() {
    }

    /**
     * The settings of the module's feature; an empty object when the module or the feature is unknown.
     */
    public static JSONObject getFeatureConfigurations(String moduleName, String featureName) {
        SDModule module = SDModuleUtil.getModuleDetails(moduleName);
        SDFeature feature = module == null ? null : module.getFeatureMap().get(featureName);
        JSONObject configurations = feature == null ? null : feature.getConfigurations();
        return configurations == null ? new JSONObject() : configurations;
    }

    /**
     * True when the module has the feature switched on; false for an unknown module.
     */
    public static Boolean isFeatureEnabled(String moduleName, String featureName) {
        SDModule module = SDModuleUtil.getModuleDetails(moduleName);
        return module != null && module.isFeatureEnabled(featureName);
    }

    /**
     * The module's settings for the sub-entity field; {"configuration": []} (no option chosen) when none are
     * stored.
     */
    public static JSONObject getSubEntityConfigurations(String entityName, String fieldName) throws Exception {
        Row row = getSubEntityConfigurationRow(entityName, fieldName).getRow("SubEntityConfiguration");
        if (row == null || row.getString("CONFIGURATION") == null) {
            return new JSONObject().put("configuration", new JSONArray());
        }
        return new JSONObject(row.getString("CONFIGURATION"));
    }

    /**
     * Stores the module's settings for the sub-entity field, over any stored before.
     */
    public static void updateSubEntityConfigurations(SDModule module, String fieldName, JSONObject configurations) throws Exception {
        DataObject configDO = getSubEntityConfigurationRow(module.getName(), fieldName);
        Row row = configDO.getRow("SubEntityConfiguration");
        if (row == null) {
            row = new Row("SubEntityConfiguration");
            row.set("ENTITY_NAME", module.getName());
            row.set("FIELD_NAME", fieldName);
            row.set("CONFIGURATION", configurations.toString());
            DataObject newDO = DataAccessUtil.getInstance().constructDataObject();
            newDO.addRow(row);
            DataAccessUtil.getInstance().add(newDO);
        } else {
            row.set("CONFIGURATION", configurations.toString());
            configDO.updateRow(row);
            DataAccessUtil.getInstance().update(configDO);
        }
    }

    private static DataObject getSubEntityConfigurationRow(String entityName, String fieldName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SubEntityConfiguration", "ENTITY_NAME"), entityName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("SubEntityConfiguration", "FIELD_NAME"), fieldName, QueryConstants.EQUAL));
        return DataAccessUtil.getInstance().get("SubEntityConfiguration", criteria);
    }

    /**
     * The names of the features (FeatureDefinition.NAME) by their id (FEATURE_ID).
     */
    public static Map<Long, String> getFeatureNameMap() throws Exception {
        Map<Long, String> featureNames = new HashMap<>();
        DataObject dataObject = DataAccessUtil.getInstance().get("FeatureDefinition", (Criteria) null);
        Iterator<?> rows = dataObject.getRows("FeatureDefinition");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            featureNames.put(row.getLong("FEATURE_ID"), row.getString("NAME"));
        }
        return featureNames;
    }
}
