/*
 * Reads and writes the application's settings in the GlobalConfig table: one row per setting,
 * PARAMETER within a CATEGORY, its value in PARAMVALUE (for example REDIS_PORT of RedisCache).
 * Reads and writes go through DataAccessUtil, so they see the rows of the current helpdesk.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

public class GlobalConfigUtil {

    private static final Logger LOGGER = Logger.getLogger(GlobalConfigUtil.class.getName());

    private static final String TABLE = "GlobalConfig";

    private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

    protected GlobalConfigUtil() {
    }

    public static GlobalConfigUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Matches the row of the parameter within the category.
     */
    public Criteria getGlobalConfigCriteria(String parameter, String category) {
        Criteria criteria = new Criteria(Column.getColumn(TABLE, "PARAMETER"), parameter, 0);
        return criteria.and(new Criteria(Column.getColumn(TABLE, "CATEGORY"), category, 0));
    }

    /**
     * The PARAMVALUE of the parameter within the category, or null when there is no such row.
     */
    public String getGlobalConfigValue(String parameter, String category) throws DataAccessException {
        DataObject dataObject = DataAccessUtil.getInstance().get(TABLE, getGlobalConfigCriteria(parameter, category));
        if (!dataObject.containsTable(TABLE)) {
            return null;
        }
        return (String) dataObject.getFirstValue(TABLE, "PARAMVALUE");
    }

    /**
     * As getGlobalConfigValue(parameter, category), with the default given for a missing row or
     * a null value.
     */
    public String getGlobalConfigValue(String parameter, String category, String defaultValue) throws DataAccessException {
        String value = getGlobalConfigValue(parameter, category);
        return value == null ? defaultValue : value;
    }

    /**
     * Sets the value of an existing row; nothing is written when the row is missing.
     */
    public void updateGlobalConfigValue(String parameter, String category, String value) throws DataAccessException {
        UpdateQuery updateQuery = new UpdateQueryImpl(TABLE);
        updateQuery.setCriteria(getGlobalConfigCriteria(parameter, category));
        updateQuery.setUpdateColumn("PARAMVALUE", value);
        DataAccessUtil.getInstance().update(updateQuery);
    }

    /**
     * Sets the value, adding the row when the parameter is not there yet.
     */
    public void addOrUpdateGlobalConfig(String parameter, String category, String value) throws DataAccessException {
        DataObject dataObject = DataAccessUtil.getInstance().get(TABLE, getGlobalConfigCriteria(parameter, category));
        if (dataObject.containsTable(TABLE)) {
            Row row = dataObject.getFirstRow(TABLE);
            row.set("PARAMVALUE", value);
            dataObject.updateRow(row);
            DataAccessUtil.getInstance().update(dataObject);
        } else {
            Row row = new Row(TABLE);
            row.set("CATEGORY", category);
            row.set("PARAMETER", parameter);
            row.set("PARAMVALUE", value);
            dataObject = DataAccessUtil.getInstance().constructDataObject();
            dataObject.addRow(row);
            DataAccessUtil.getInstance().add(dataObject);
        }
        LOGGER.log(Level.FINE, "GlobalConfig {0}/{1} set", new Object[]{category, parameter});
    }

    /**
     * Deletes the rows of the parameter that a read sees (the current helpdesk's and the shared
     * one), also while a helpdesk is being deleted, when a criteria delete reaches that helpdesk's
     * rows alone.
     */
    public void deleteGlobalconfigRow(String parameter, String category) throws DataAccessException {
        DataObject dataObject = DataAccessUtil.getInstance().get(TABLE, getGlobalConfigCriteria(parameter, category));
        if (dataObject.containsTable(TABLE)) {
            dataObject.deleteRows(TABLE, null);
            DataAccessUtil.getInstance().update(dataObject);
        }
    }
}
