package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The asset entities: the entities (EntityDefinition.API_NAME) of the entity category "asset".
 */
public class AssetModuleEntityUtil {

    private static final Logger LOGGER = Logger.getLogger(AssetModuleEntityUtil.class.getName());

    private static AssetModuleEntityUtil instance = null;

    public static synchronized AssetModuleEntityUtil getInstance() {
        if (instance == null) {
            instance = new AssetModuleEntityUtil();
        }
        return instance;
    }

    /**
     * The helper for one asset entity; the asset entities share one helper.
     */
    public static AssetModuleEntityUtil getInstance(String entityName) {
        return getInstance();
    }

    /**
     * The names of the asset entities; empty when they cannot be read.
     */
    public List<String> getAssetEntityNames() {
        List<String> names = new ArrayList<>();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("EntityDefinition"));
            query.addSelectColumn(Column.getColumn("EntityDefinition", "*"));
            query.addJoin(new Join("EntityDefinition", "EntityCategories", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN));
            query.setCriteria(new Criteria(Column.getColumn("EntityCategories", "NAME"), "asset", QueryConstants.EQUAL, false));
            DataObject dataObject = DataAccessUtil.getInstance().get(query);
            Iterator<Row> rows = dataObject.getRows("EntityDefinition");
            while (rows.hasNext()) {
                names.add(rows.next().getString("API_NAME"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unable to read the asset entities", e);
        }
        return names;
    }

    /**
     * Whether the asset entity is in use: every asset entity this install defines is active, others are not.
     */
    public Boolean isActive(String entityName) {
        return getAssetEntityNames().contains(entityName);
    }
}
