/*
 * Stand-in for the MFA framework's SettingsAPI (com.calvodex.wsmfw.ids.authn.base.common.apis): reads and writes
 * an endpoint access rule (IDSFwEndpointAccessRule with its IDSFwEndpointAccessRuleAuthnSettings and
 * IDSFwEndpointAccessRuleVsResources rows) in the shape the settings page uses. Written from its callers in this
 * project; the application's MFAConfigAuditImpl extends it.
 */
package com.calvodex.wsmfw.ids.authn.base.common.apis;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adsf.authfactor.impl.MFAConfigurationUtil;
import com.calvodex.wsmfw.ids.authn.base.common.handlers.SettingsHandler;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsAPI {

    private static final Logger LOGGER = Logger.getLogger(SettingsAPI.class.getName());

    private static final String RULE = "IDSFwEndpointAccessRule";
    private static final String SETTINGS = "IDSFwEndpointAccessRuleAuthnSettings";
    private static final String RESOURCES = "IDSFwEndpointAccessRuleVsResources";
    /** The numeric authentication settings: attribute name = lower-case column name. */
    private static final String[] SETTING_COLUMNS = {"AUTHN_TOKEN_TIMEOUT", "AUTHN_TOKEN_TIMEOUT_UNIT_TYPE", "TXN_IDLE_TIMEOUT",
            "TXN_SESSION_TIMEOUT", "MFA_TRUST_PERIOD", "MFA_TRUST_PERIOD_UNIT_TYPE"};

    protected SettingsAPI() {
    }

    /**
     * The access rule named by "id" (or data.id) of the request, else the current portal's rule, as
     * {data:[{id, type, attributes:{display_name, authnsettings:{is_mfa_enabled, authn_token_timeout, ...,
     * mfa_trust_period, mfa_trust_period_unit_type, resources:{actions:[{action_name, is_protected}]}}}}]}, one
     * action per sensitive action; {data:[]} when there is no such rule.
     */
    public JSONObject getAccessRuleSettings(JSONObject requestObject) throws Exception {
        JSONObject response = new JSONObject().put("data", new JSONArray());
        Row rule = getRule(requestObject);
        if (rule == null) {
            return response;
        }
        Long ruleId = rule.getLong("ACCESS_RULE_ID");
        JSONObject authnSettings = new JSONObject();
        authnSettings.put("is_mfa_enabled", Boolean.TRUE.equals(rule.getBoolean("IS_ENABLED")));
        DataObject settings = DataAccess.get(SETTINGS, new Criteria(Column.getColumn(SETTINGS, "ENDPOINT_ACCESS_RULE_ID"), ruleId, QueryConstants.EQUAL));
        if (settings.containsTable(SETTINGS)) {
            Row settingsRow = settings.getFirstRow(SETTINGS);
            for (String column : SETTING_COLUMNS) {
                if (settingsRow.get(column) != null) {
                    authnSettings.put(column.toLowerCase(), settingsRow.get(column));
                }
            }
        }
        Set<String> protectedResources = getResourceNames(ruleId);
        JSONArray actions = new JSONArray();
        for (String actionName : SettingsHandler.getSensitiveActions()) {
            boolean isProtected = false;
            for (String resource : protectedResources) {
                isProtected |= resource.equals(actionName) || resource.startsWith(actionName + ".");
            }
            actions.put(new JSONObject().put("action_name", actionName).put("is_protected", isProtected));
        }
        authnSettings.put("resources", new JSONObject().put("actions", actions));
        JSONObject attributes = new JSONObject().put("display_name", rule.getString("DISPLAY_NAME")).put("authnsettings", authnSettings);
        response.getJSONArray("data").put(new JSONObject().put("id", ruleId).put("type", "endpoint_access_rule").put("attributes", attributes));
        return response;
    }

    /**
     * Writes data.attributes of the request to the rule data.id: is_mfa_enabled, the numeric settings and
     * resources (a list of action or "action.permission" names replacing the protected ones; invalid names are
     * skipped). Other attributes are ignored. Returns {status:"success"}, or {status:"failure", status_msg} when the
     * rule does not exist.
     */
    public JSONObject updateAccessRuleSettings(JSONObject requestObject) throws Exception {
        JSONObject data = requestObject.getJSONObject("data");
        Row ruleRow = getRule(requestObject);
        if (ruleRow == null) {
            return new JSONObject().put("status", "failure").put("status_msg", "No such access rule: " + data.opt("id"));
        }
        Long ruleId = ruleRow.getLong("ACCESS_RULE_ID");
        JSONObject attributes = data.optJSONObject("attributes") == null ? new JSONObject() : data.getJSONObject("attributes");

        if (attributes.has("is_mfa_enabled")) {
            DataObject rule = DataAccess.get(RULE, new Criteria(Column.getColumn(RULE, "ACCESS_RULE_ID"), ruleId, QueryConstants.EQUAL));
            Row row = rule.getFirstRow(RULE);
            row.set("IS_ENABLED", attributes.getBoolean("is_mfa_enabled"));
            rule.updateRow(row);
            DataAccess.update(rule);
        }

        DataObject settings = DataAccess.get(SETTINGS, new Criteria(Column.getColumn(SETTINGS, "ENDPOINT_ACCESS_RULE_ID"), ruleId, QueryConstants.EQUAL));
        boolean newSettings = !settings.containsTable(SETTINGS);
        Row settingsRow = newSettings ? new Row(SETTINGS) : settings.getFirstRow(SETTINGS);
        boolean settingsChanged = false;
        for (String column : SETTING_COLUMNS) {
            if (attributes.has(column.toLowerCase())) {
                settingsRow.set(column, Long.valueOf(attributes.get(column.toLowerCase()).toString()));
                settingsChanged = true;
            }
        }
        if (settingsChanged) {
            if (newSettings) {
                settingsRow.set("ENDPOINT_ACCESS_RULE_ID", ruleId);
                settings.addRow(settingsRow);
            } else {
                settings.updateRow(settingsRow);
            }
            DataAccess.update(settings);
        }

        if (attributes.has("resources")) {
            JSONArray resources = attributes.getJSONArray("resources");
            DataAccess.delete(new Criteria(Column.getColumn(RESOURCES, "ENDPOINT_ACCESS_RULE_ID"), ruleId, QueryConstants.EQUAL));
            DataObject resourceRows = DataAccess.constructDataObject();
            Set<String> added = new HashSet<>();
            for (int i = 0; i < resources.length(); i++) {
                String resource = resources.optString(i);
                if (!SettingsHandler.isValidResource(resource, false)) {
                    LOGGER.log(Level.INFO, "Invalid resource name skipped: {0}", resource);
                } else if (added.add(resource)) {
                    Row row = new Row(RESOURCES);
                    row.set("ENDPOINT_ACCESS_RULE_ID", ruleId);
                    row.set("RESOURCE_NAME", resource);
                    resourceRows.addRow(row);
                }
            }
            if (!added.isEmpty()) {
                DataAccess.add(resourceRows);
            }
        }
        return new JSONObject().put("status", "success");
    }

    private Row getRule(JSONObject requestObject) throws Exception {
        Object id = requestObject.opt("id");
        if (id == null && requestObject.optJSONObject("data") != null) {
            id = requestObject.getJSONObject("data").opt("id");
        }
        Criteria criteria = id != null
                ? new Criteria(Column.getColumn(RULE, "ACCESS_RULE_ID"), Long.valueOf(id.toString()), QueryConstants.EQUAL)
                : new Criteria(Column.getColumn(RULE, "DISPLAY_NAME"), MFAConfigurationUtil.getPortalAccessRuleName(), QueryConstants.EQUAL);
        DataObject rule = DataAccess.get(RULE, criteria);
        return rule.containsTable(RULE) ? rule.getFirstRow(RULE) : null;
    }

    private Set<String> getResourceNames(Long ruleId) throws Exception {
        Set<String> names = new HashSet<>();
        DataObject resources = DataAccess.get(RESOURCES, new Criteria(Column.getColumn(RESOURCES, "ENDPOINT_ACCESS_RULE_ID"), ruleId, QueryConstants.EQUAL));
        if (resources.containsTable(RESOURCES)) {
            Iterator<Row> rows = resources.getRows(RESOURCES);
            while (rows.hasNext()) {
                names.add(rows.next().getString("RESOURCE_NAME"));
            }
        }
        return names;
    }
}
