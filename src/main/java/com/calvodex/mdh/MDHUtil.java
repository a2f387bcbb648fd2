package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers for the helpdesks of a multi-helpdesk (MDH) setup.
 */
public class MDHUtil {

    private static final String SD_ADMIN_ROLE = "SDAdmin";
    private static final MDHUtil INSTANCE = new MDHUtil();

    private MDHUtil() {
    }

    public static MDHUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The administrators of the current helpdesk (MDHThreadLocal.getHelpdesk()); see getSDAdminList(Long).
     */
    public Map<Long, Long> getSDAdminList() throws Exception {
        return getSDAdminList(MDHThreadLocal.getHelpdesk());
    }

    /**
     * The administrators (role SDAdmin) who are technicians of the helpdesk: user id (AaaLogin.USER_ID) to account
     * id (AaaAccount.ACCOUNT_ID). Read across helpdesks: AaaRole, AaaAuthorizedRole(ACCOUNT_ID, ROLE_ID),
     * AaaAccount(ACCOUNT_ID, LOGIN_ID), AaaLogin(LOGIN_ID, USER_ID), PortalTechnicians(USERID, HELPDESKID).
     */
    public Map<Long, Long> getSDAdminList(Long helpdeskId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaRole"));
        query.addSelectColumn(Column.getColumn("AaaAccount", "*"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        query.addJoin(new Join("AaaRole", "AaaAuthorizedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaLogin", "PortalTechnicians", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), SD_ADMIN_ROLE, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("PortalTechnicians", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
        query.setCriteria(criteria);
        DataObject admins = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(query);
        Map<Long, Long> adminAccounts = new LinkedHashMap<>();
        if (admins.containsTable("AaaLogin")) {
            Iterator<?> logins = admins.getRows("AaaLogin");
            while (logins.hasNext()) {
                Row login = (Row) logins.next();
                Row account = admins.getRow("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), login.get("LOGIN_ID"), QueryConstants.EQUAL));
                adminAccounts.put(login.getLong("USER_ID"), account == null ? null : account.getLong("ACCOUNT_ID"));
            }
        }
        return adminAccounts;
    }

    /**
     * Refuses (throws) when the helpdesk has no key range (ESMSequenceConfig row): its rows could not be told apart.
     */
    public void validateESMSequenceConfigExists(Long helpdeskId) throws Exception {
        DataObject config = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("ESMSequenceConfig",
                new Criteria(Column.getColumn("ESMSequenceConfig", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
        if (!config.containsTable("ESMSequenceConfig")) {
            throw new Exception("ESM sequence configuration doesn't exist for the helpdesk : " + helpdeskId);
        }
    }

    /**
     * Removes the search-index definitions (IndexTable rows named after the tables, with their IndexColumn rows) of
     * a helpdesk's own tables.
     */
    public void deleteLuceneDynamicRows(String[] tableNames) throws Exception {
        SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.delete(
                new Criteria(Column.getColumn("IndexTable", "NAME"), tableNames, QueryConstants.IN));
    }

    /**
     * Closes the gap a deleted helpdesk leaves in the helpdesk order: every helpdesk placed after the position
     * (HelpDeskDetails.REORDERED_INDEX greater than it) moves up by one.
     */
    public void updateHelpdeskIndex(int index) throws Exception {
        DataObject helpdesks = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("HelpDeskDetails",
                new Criteria(Column.getColumn("HelpDeskDetails", "REORDERED_INDEX"), index, QueryConstants.GREATER_THAN));
        if (!helpdesks.containsTable("HelpDeskDetails")) {
            return;
        }
        Iterator<?> rows = helpdesks.getRows("HelpDeskDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            row.set("REORDERED_INDEX", ((Number) row.get("REORDERED_INDEX")).longValue() - 1);
            helpdesks.updateRow(row);
        }
        SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.update(helpdesks);
    }
}
