package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Users and roles across the helpdesks of a multi-helpdesk (MDH) setup.
 */
public class MDHUsers {

    /**
     * The roles an organisation admin holds by being one: the organisation admin role itself. Rules naming it are
     * organisation-level operations.
     */
    private static final Set<String> ORG_ADMIN_IMPLIED_ROLES = Collections.singleton("SDOrgAdmin");

    private static final Logger LOGGER = Logger.getLogger(MDHUsers.class.getName());

    /**
     * The LRU cache of a user's roles per helpdesk, keyed "<account id>_<helpdesk id>".
     */
    private static final String USER_ROLES_CACHE = "USER_ROLES_CACHE";

    private static final MDHUsers INSTANCE = new MDHUsers();

    private MDHUsers() {
    }

    public static MDHUsers getInstance() {
        return INSTANCE;
    }

    /**
     * True when one of the roles is held by an organisation admin by virtue of that role.
     */
    public boolean containsOrgAdminImpliedRole(List<String> roles) {
        for (String role : roles) {
            if (ORG_ADMIN_IMPLIED_ROLES.contains(role)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The system user, who does what no person does (see ServiceDeskUtil.getSystemUser).
     */
    public Long getSystemUser() throws Exception {
        return ServiceDeskUtil.getInstance().getSystemUser();
    }

    /**
     * The user's account id (AaaAccount.ACCOUNT_ID through AaaLogin), or null when he has no login.
     */
    public Long getAccountId(Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        query.addSelectColumn(Column.getColumn("AaaAccount", "*"));
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
        DataObject account = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(query);
        return account.containsTable("AaaAccount") ? (Long) account.getFirstValue("AaaAccount", "ACCOUNT_ID") : null;
    }

    /**
     * True when the user is an active user (PortalUsers, STATUS ACTIVE) of the current helpdesk.
     */
    public boolean isPortalUser(Long userId) {
        return isPortalUser(userId, MDHThreadLocal.getHelpdesk());
    }

    /**
     * True when the user is an active user (PortalUsers, STATUS ACTIVE) of the helpdesk; false when that can't be read.
     */
    public boolean isPortalUser(Long userId, Long helpdeskId) {
        Criteria criteria = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
        try {
            return SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("PortalUsers", criteria).containsTable("PortalUsers");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to read the helpdesk users", e);
            return false;
        }
    }

    /**
     * True when the user is an active technician of the helpdesk: his PortalUsers row there has a PortalTechnicians
     * row (same ID).
     */
    public boolean isPortalTechnician(Long userId, Long helpdeskId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("PortalUsers"));
        query.addSelectColumn(Column.getColumn("PortalUsers", "*"));
        query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL)));
        return SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(query).containsTable("PortalUsers");
    }

    /**
     * True when the current user holds the role.
     */
    public boolean isUserContainsRole(String roleName) throws Exception {
        return ServiceDeskUtil.getInstance().isUserContainsRole(roleName, getUserId());
    }

    /**
     * Forgets the cached roles of the account in the helpdesk, so they are read again.
     */
    public void removeUserRolesFromLRU(Long accountId, long helpdeskId) {
        CacheUtil.removeFromLRUCommonCache(USER_ROLES_CACHE, accountId + "_" + helpdeskId);
    }

    /**
     * Forgets the cached roles of every account in every helpdesk.
     */
    public void dropUserRolesLRUCache() {
        CacheManager.getCacheRepository().clearCachedData(USER_ROLES_CACHE);
    }

    /**
     * Ends the user's signed-in sessions. The program keeps no list of live sessions, so the session of the request
     * the thread serves is ended when it is the user's; the user's other sessions are refused by the helpdesk access
     * checks on their next request.
     */
    public void removeAllActiveSessions(Long userId) {
        HttpServletRequest request = SecurityUtil.getCurrentRequest();
        if (request != null && userId != null && userId.equals(getUserId())) {
            HttpSession session = request.getSession(false);
            if (session != null) {
                session.invalidate();
            }
        }
        LOGGER.log(Level.INFO, "Signed-in sessions of user {0} ended", userId);
    }

    /**
     * Ends the single sign-on session with the id (the value of the SSO session cookie) when it is the session of the
     * request the thread serves.
     */
    public void invalidateSession(String ssoId) {
        HttpServletRequest request = SecurityUtil.getCurrentRequest();
        if (request != null) {
            HttpSession session = request.getSession(false);
            if (session != null && (ssoId.equals(session.getId()) || ssoId.equals(request.getRequestedSessionId()))) {
                session.invalidate();
            }
        }
        LOGGER.log(Level.INFO, "Single sign-on session ended");
    }

    /**
     * The user the current thread works for (MDHThreadLocal), or null.
     */
    public Long getUserId() {
        return MDHThreadLocal.getUserId();
    }
}
