package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The audit history of admin settings: one AdminAuditHistory row per change (what, which
 * record, which operation, who, when, from where) with one AdminAuditHistoryDiff row per changed
 * field (previous and current value).
 */
public class AdminAuditHistoryUtil {

    private static final Logger LOGGER = Logger.getLogger(AdminAuditHistoryUtil.class.getName());
    private static final AdminAuditHistoryUtil INSTANCE = new AdminAuditHistoryUtil();
    private static final int MAX_VALUE_LENGTH = 250;

    private AdminAuditHistoryUtil() {
    }

    public static AdminAuditHistoryUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Stores one history entry with its field differences.
     *
     * @param fieldDiffs the changed fields (null or empty for none)
     * @param entityJson not used by these callers (null)
     * @param paramsMap module (the settings area, also the history ENTITY unless "entity" gives
     *            another entity name), operation ("add", "edit", "delete"...), entityId,
     *            userId (else the signed-in user), isCommonData (true: not tied to the current
     *            helpdesk), ip_address / user_agent
     */
    public void populateAdminAuditHistory(List<FieldDiff> fieldDiffs, Object entityJson, Map<String, Object> paramsMap) throws Exception {
        Object module = paramsMap.get("module");
        Object entity = paramsMap.get("entity");
        // An "entity" given as an Entity object is the entity of the module itself (its name is
        // the module), so only an entity given by name replaces the module.
        String entityName = entity instanceof String ? (String) entity : (module == null ? null : module.toString());

        Row historyRow = new Row("AdminAuditHistory");
        historyRow.set("ENTITY", entityName);
        historyRow.set("MODULE", module == null ? null : module.toString());
        historyRow.set("ENTITYID", toLong(paramsMap.get("entityId")));
        historyRow.set("OPERATION", paramsMap.get("operation") == null ? null : paramsMap.get("operation").toString());
        historyRow.set("OPERATIONOWNERID", getOwnerId(paramsMap.get("userId")));
        historyRow.set("OPERATIONTIME", System.currentTimeMillis());
        historyRow.set("IPADDRESS", truncate(paramsMap.get("ip_address")));
        historyRow.set("USERAGENT", truncate(paramsMap.get("user_agent")));
        historyRow.set("HELPDESKID", Boolean.TRUE.equals(paramsMap.get("isCommonData")) ? null : MDHThreadLocal.getHelpdesk());

        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        historyDO.addRow(historyRow);
        // One row per column: a later difference for the same column replaces an earlier one.
        Map<String, FieldDiff> diffsByColumn = new LinkedHashMap<>();
        if (fieldDiffs != null) {
            for (FieldDiff fieldDiff : fieldDiffs) {
                diffsByColumn.put(fieldDiff.getFieldOrColName(), fieldDiff);
            }
        }
        for (FieldDiff fieldDiff : diffsByColumn.values()) {
            Row diffRow = new Row("AdminAuditHistoryDiff");
            diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
            diffRow.set("COLUMNNAME", fieldDiff.getFieldOrColName());
            diffRow.set("PREV_VALUE", truncate(fieldDiff.getOldValue()));
            diffRow.set("CURRENT_VALUE", truncate(fieldDiff.getNewValue()));
            historyDO.addRow(diffRow);
        }
        DataAccessUtil.getInstance().add(historyDO);
        LOGGER.log(Level.FINE, "Admin audit history added for {0} {1}", new Object[]{entityName, paramsMap.get("operation")});
    }

    /**
     * Stores one history entry with the differences between the old and the new data: per table of the new
     * data, the values of its first row against the first row of the same table in the old data (a missing
     * side counts as no value).
     */
    public void populateAdminAuditHistory(DataObject newDataObject, DataObject oldDataObject, Map<String, Object> paramsMap) throws Exception {
        java.util.List<FieldDiff> fieldDiffs = new java.util.ArrayList<>();
        DataObject reference = newDataObject != null ? newDataObject : oldDataObject;
        if (reference != null) {
            for (String tableName : reference.getTableNames()) {
                Row newRow = newDataObject == null ? null : newDataObject.getRow(tableName);
                Row oldRow = oldDataObject == null ? null : oldDataObject.getRow(tableName);
                Row anyRow = newRow != null ? newRow : oldRow;
                if (anyRow == null) {
                    continue;
                }
                for (String column : anyRow.getColumns()) {
                    Object newValue = newRow == null ? null : newRow.get(column);
                    Object oldValue = oldRow == null ? null : oldRow.get(column);
                    if (newValue == null ? oldValue != null : !newValue.equals(oldValue)) {
                        fieldDiffs.add(new FieldDiff(column, oldValue, newValue));
                    }
                }
            }
        }
        populateAdminAuditHistory(fieldDiffs, null, paramsMap);
    }

    private static Long getOwnerId(Object userId) {
        Long ownerId = toLong(userId);
        if (ownerId == null && AuthUtil.getUserCredential() != null) {
            ownerId = AuthUtil.getUserCredential().getUserId();
        }
        return ownerId;
    }

    private static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString());
    }

    private static String truncate(Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString();
        return text.length() > MAX_VALUE_LENGTH ? text.substring(0, MAX_VALUE_LENGTH) : text;
    }
}
