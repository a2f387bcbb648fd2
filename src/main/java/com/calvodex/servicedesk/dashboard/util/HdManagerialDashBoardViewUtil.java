/*
 * Overrides the storage hooks of ManagerialDashBoardUtil so that all of a view's settings live in
 * one JSON document in a DashboardCustomization row found by VIEWNAME alone. Reads go through
 * getCustomizationRow and getStoredConfig. Each write reads the stored JSON, merges its change and
 * passes the whole object to storeConfig, which either inserts or updates. Owner ids are written
 * only when a row is added and never used to select rows. Role and support-group lookups read
 * whole tables without criteria.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The managerial dashboards of the help-desk build (ManagerialDashBoardUtil loads it by name outside the asset build).
 * It keeps each view's customization (DashboardCustomization: the layout JSON of view "DashboardView_<id>", with the
 * column count and minimum widget height under "props") and resolves the user roles and support groups views are
 * shared with.
 */
public class HdManagerialDashBoardViewUtil extends ManagerialDashBoardUtil {

    private static final Logger LOGGER = Logger.getLogger(HdManagerialDashBoardViewUtil.class.getName());

    /**
     * Every query, insert, update and delete here targets this table.
     */
    private static final String TABLE = "DashboardCustomization";

    /**
     * Created lazily by the synchronized getInstance, so at most one instance is ever built.
     */
    private static HdManagerialDashBoardViewUtil instance = null;

    protected HdManagerialDashBoardViewUtil() {
        super();
    }

    public static synchronized HdManagerialDashBoardViewUtil getInstance() {
        if (instance == null) {
            instance = new HdManagerialDashBoardViewUtil();
        }
        return instance;
    }

    /**
     * Selects by VIEWNAME only. When several rows match, only the first is used; when none match,
     * the result is null.
     */
    private Row getCustomizationRow(String viewName) throws Exception {
        DataObject customization = DataAccessUtil.getInstance().get(TABLE,
                new Criteria(Column.getColumn(TABLE, "VIEWNAME"), viewName, QueryConstants.EQUAL));
        return customization.containsTable(TABLE) ? customization.getFirstRow(TABLE) : null;
    }

    /**
     * A missing row, a null CONFIG and an empty CONFIG all become a new empty object, so callers
     * can merge into it. Malformed stored text throws a JSONException instead.
     */
    private JSONObject getStoredConfig(String viewName) throws Exception {
        Row row = getCustomizationRow(viewName);
        String config = row == null ? null : (String) row.get("CONFIG");
        return config == null || config.isEmpty() ? new JSONObject() : new JSONObject(config);
    }

    /**
     * Stores the view's customization JSON (adds its row, or replaces the JSON of the row it has).
     */
    private void storeConfig(Long owner, String viewName, JSONObject config) throws Exception {
        // The insert path writes OWNERID, VIEWNAME and CONFIG. The update path changes only
        // CONFIG, so an existing row keeps its original owner.
        Row row = getCustomizationRow(viewName);
        if (row == null) {
            row = new Row(TABLE);
            row.set("OWNERID", owner);
            row.set("VIEWNAME", viewName);
            row.set("CONFIG", config.toString());
            DataObject added = new WritableDataObject();
            added.addRow(row);
            ResourcesUtil.getInstance().add(added);
        } else {
            UpdateQuery update = new UpdateQueryImpl(TABLE);
            update.setUpdateColumn("CONFIG", config.toString());
            // The update applies to every row with this VIEWNAME, not just the first one read
            // above.
            update.setCriteria(new Criteria(Column.getColumn(TABLE, "VIEWNAME"), viewName, QueryConstants.EQUAL));
            ResourcesUtil.getInstance().update(update);
        }
    }

    @Override
    protected String getDashboardCustomizationFromDB(Long ownerOfView, String viewName) {
        try {
            Row row = getCustomizationRow(viewName);
            // Returns "" when there is no row, no CONFIG or an error, so callers cannot tell a
            // failure from an absent customization.
            return row == null || row.get("CONFIG") == null ? "" : (String) row.get("CONFIG");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to read the customization of " + viewName, e);
            return "";
        }
    }

    /**
     * Saves the view's layout JSON, keeping the column settings ("props") already stored unless the new JSON has
     * its own. Returns "success", or "failure" when it can't be saved.
     */
    @Override
    protected String saveCustomizationInDB(HttpServletRequest request, Long ownerOfView, String viewName, String newConfig) {
        try {
            // A malformed newConfig throws here and yields "failure" before anything is read or
            // stored.
            JSONObject config = new JSONObject(newConfig);
            JSONObject stored = getStoredConfig(viewName);
            // Example: stored {"props":{"max_cols":3},"old":1} and new {"w1":{}} save as
            // {"w1":{},"props":{"max_cols":3}}. Other stored keys such as "old" are dropped, and a
            // new JSON that brings its own props keeps those instead.
            if (!config.has("props") && stored.has("props")) {
                config.put("props", stored.getJSONObject("props"));
            }
            storeConfig(ownerOfView, viewName, config);
            return "success";
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to save the customization of " + viewName, e);
            return "failure";
        }
    }

    /**
     * Changes only the widget dimensions: the keys of the new JSON replace the stored ones.
     */
    @Override
    protected String updateWidgetDimensionDetails(String viewName, Long ownerOfView, String newConfig) {
        try {
            JSONObject stored = getStoredConfig(viewName);
            JSONObject changes = new JSONObject(newConfig);
            // Shallow merge: each key in the changes replaces that key's whole stored value, and
            // untouched keys remain. Example: stored {"a":1,"b":2} with changes {"b":5} becomes
            // {"a":1,"b":5}.
            for (String key : changes.keySet()) {
                stored.put(key, changes.get(key));
            }
            storeConfig(ownerOfView, viewName, stored);
            return "success";
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to save the widget dimensions of " + viewName, e);
            return "failure";
        }
    }

    @Override
    protected boolean isCustomizationExistsInDB(Long userId, String view) throws Exception {
        // userId plays no part; a row for the view from any owner counts as existing.
        return getCustomizationRow(view) != null;
    }

    @Override
    protected void removeCustomizationDimentions(Long userId, String name) {
        try {
            // Deletes every row whose VIEWNAME equals name. Failures are only logged, so the
            // caller never sees them.
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn(TABLE, "VIEWNAME"), name, QueryConstants.EQUAL));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to remove the customization of " + name, e);
        }
    }

    /**
     * The view's stored customization JSON (with "props" when columns were set); empty when none is stored.
     */
    @Override
    protected JSONObject getDashboardDimensionInfo(Long owner, String viewName) throws Exception {
        // The owner is not consulted; the view name alone picks the row.
        return getStoredConfig(viewName);
    }

    @Override
    protected void removeDashboardDimensionInfo(Long owner, String viewName) throws Exception {
        Row row = getCustomizationRow(viewName);
        // When no row exists nothing is written, so clearing props never creates an empty row.
        if (row != null) {
            JSONObject stored = getStoredConfig(viewName);
            stored.remove("props");
            storeConfig(owner, viewName, stored);
        }
    }

    @Override
    protected void saveNumberOfColumns(Long dashboardId, long ownerOfView, String viewName, int max_cols, int min_height) throws Exception {
        JSONObject stored = getStoredConfig(viewName);
        // Reuses the stored props object so that keys other than max_cols and min_height survive,
        // and creates props when it is absent.
        JSONObject props = stored.optJSONObject("props") == null ? new JSONObject() : stored.getJSONObject("props");
        props.put("max_cols", max_cols);
        props.put("min_height", min_height);
        stored.put("props", props);
        storeConfig(ownerOfView, viewName, stored);
    }

    @Override
    protected int getDashboardNumberOfColumns(long dashboardViewId) throws Exception {
        // The view name is rebuilt from the id, for example 12 gives "DashboardView_12". Values
        // saved under another view name are therefore not found here. The result is -1 when there
        // are no props or no max_cols.
        JSONObject props = getStoredConfig("DashboardView_" + dashboardViewId).optJSONObject("props");
        return props == null ? -1 : props.optInt("max_cols", -1);
    }

    @Override
    protected int getDashboardMinHeight(long dashboardViewId) throws Exception {
        JSONObject props = getStoredConfig("DashboardView_" + dashboardViewId).optJSONObject("props");
        // Same lookup as the column count, with -1 when min_height was never saved.
        return props == null ? -1 : props.optInt("min_height", -1);
    }

    /**
     * The user roles views may be shared with: role id (AaaRole.ROLE_ID) to name.
     */
    @Override
    protected Map getUserRoleMap() {
        // Keys and values are the raw column objects. If reading fails midway, the roles gathered
        // so far are still returned.
        Map<Object, Object> roles = new HashMap<>();
        try {
            DataObject roleDO = DataAccessUtil.getInstance().get("AaaRole", (Criteria) null);
            Iterator<?> it = roleDO.getRows("AaaRole");
            while (it.hasNext()) {
                Row role = (Row) it.next();
                roles.put(role.get("ROLE_ID"), role.get("NAME"));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to read the roles", e);
        }
        return roles;
    }

    /**
     * The support groups and their technicians (QueueDefinition, Queue_Technician).
     */
    @Override
    protected DataObject getSupportGroupDO() throws Exception {
        // Both tables are fetched in full in one DataObject, with no criteria.
        return DataAccessUtil.getInstance().get(java.util.Arrays.asList("QueueDefinition", "Queue_Technician"), (Criteria) null);
    }

    @Override
    protected DataObject getAllQueuesDO() throws Exception {
        // Every queue is taken to be a support group, so this returns the same DataObject as
        // getSupportGroupDO.
        return getSupportGroupDO();
    }
}
