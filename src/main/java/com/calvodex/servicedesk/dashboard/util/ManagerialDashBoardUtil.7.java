package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.DepartmentApiUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Dashboard view permission checks and lookups, mostly answered from one cached DataObject. The
 * module lists and limitedShareView are per instance, so results depend on the instance used.
 */
public class ManagerialDashBoardUtil {

	/**
	 * Filled together by initModuleData in the same row order, so index i of moduleNames pairs
	 * with index i of moduleIds. Both stay null when the module table is empty.
	 */
	public List<String> moduleNames = null;
	public List<Number> moduleIds = null;
    /**
     * When true, isAnyViewSharedToUser stops after the direct-user and org-role checks.
     */
    protected boolean limitedShareView = false;

    /**
     * Loads dashboard views once and caches them under "DASHBOARD_VIEW_DETAILS". An empty cached
     * object counts as a miss and is reloaded. If loading throws, the error is printed and the
     * earlier value (null or empty) is returned uncached.
     */
    public DataObject getManagerialDashboardReportsDObj() throws Exception
    {
        DataObject dashboardViewDO = (DataObject) CacheUtil.getFromCache("DASHBOARD_VIEW_DETAILS");
        if (dashboardViewDO == null || dashboardViewDO.isEmpty()) {
            SelectQueryImpl select = new SelectQueryImpl(Table.getTable("DashboardViewDefinition"));
            select.addSelectColumn(new Column("DashboardViewDefinition", "*"));
            select.addSelectColumn(new Column("DashboardViewModules", "*"));
            select.addSelectColumn(new Column("ManagerialDashboardDetails", "*"));
            select.addSelectColumn(new Column("DashboardViewToReportMapping", "*"));
            select.addSelectColumn(new Column("DashboardViewToUserMapping", "*"));

            String[] joinIdCol = {"DVDID"};
            Join join = new Join("DashboardViewDefinition", "ManagerialDashboardDetails",
                    joinIdCol, joinIdCol, 2);
            select.addJoin(join);
            join = new Join("ManagerialDashboardDetails", "DashboardViewToReportMapping",
                    joinIdCol, joinIdCol, 1);
            select.addJoin(join);
            join = new Join("ManagerialDashboardDetails", "DashboardViewToUserMapping",
                    joinIdCol, joinIdCol, 1);
            select.addJoin(join);

            String[] moduleIdCol = {"MODULEID"};
            join = new Join("DashboardViewToReportMapping", "DashboardViewModules",
                    moduleIdCol, moduleIdCol, 1);
            select.addJoin(join);

            // Orders rows by view id, then by mapping ID, so each view's report mappings come out
            // together in ascending mapping ID order.
            SortColumn dvdIdSort = new SortColumn("DashboardViewDefinition", "DVDID", true);
            SortColumn mappingIdSort = new SortColumn("DashboardViewToReportMapping", "ID", true);
            List sortList = new ArrayList();
            sortList.add(dvdIdSort);
            sortList.add(mappingIdSort);
            select.addSortColumns(sortList);

            select.setCriteria(new Criteria(Column.getColumn("DashboardViewDefinition", "VIEWTYPE"), "DASHBOARD", 0));

            try {
                dashboardViewDO = DataAccessUtil.getInstance().get(select);
                ArrayList cacheTables = new ArrayList();
                cacheTables.add("ManagerialDashboardDetails");
                cacheTables.add("DashboardViewDefinition");
                cacheTables.add("DashboardViewToUserMapping");
                cacheTables.add("DashboardViewToReportMapping");
                CacheUtil.addToCache("DASHBOARD_VIEW_DETAILS", dashboardViewDO, cacheTables);
            }
            catch(Exception e) {
            	e.printStackTrace();
            }
        }
        return dashboardViewDO;
    }

    /**
     * Queries only while both lists are null, so a filled instance never reloads. An empty table
     * leaves both null, and the next call queries again.
     */
    private void initModuleData()
    {
        if (moduleNames == null && moduleIds == null) {
            try {
                SelectQueryImpl select = new SelectQueryImpl(Table.getTable("DashboardViewModules"));
                select.addSelectColumn(new Column("DashboardViewModules", "*"));
            	DataObject moduleDObj=DataAccessUtil.getInstance().get(select);
            	if(!moduleDObj.isEmpty()) {
                    moduleNames = new ArrayList<>();
                    moduleIds = new ArrayList<>();

            		Iterator itr=moduleDObj.getRows("DashboardViewModules");
            		while(itr.hasNext()) {
            			Row moduleRow=(Row) itr.next();
            			moduleNames.add((String) moduleRow.get("MODULENAME"));
                        moduleIds.add((Long) moduleRow.get("MODULEID"));
            		}
            	}
            }
            catch (Exception e) {
            	e.printStackTrace();
            }
        }
    }

    /**
     * Returns false when there is no dashboard data, the login is not a technician, or the view is
     * unknown. Creator-only options allow only the creator. Every other option needs the SDAdmin
     * or SDSiteAdmin role.
     */
    public boolean isUserPermittedToEdit(long dashboardViewId) throws Exception
    {
        long userId = ServiceDeskUtil.getInstance().getUserId();
        DataObject dobj = getManagerialDashboardReportsDObj();
        if (dobj == null || dobj.isEmpty()) {
            return false;
        }
        if (!"technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
            return false;
        }
        String dvdId = getDVDID(String.valueOf(dashboardViewId));
        Criteria crit = new Criteria(new Column("ManagerialDashboardDetails", "DVDID"), dvdId, 0);
        Row dashboardDetailRow = dobj.getRow("ManagerialDashboardDetails", crit);
        if (dashboardDetailRow == null) {
            return false;
        }
        // VIEWOPTION must be set, because unboxing a null here throws out of the method.
        long viewOption = (Long) dashboardDetailRow.get("VIEWOPTION");
        // Dashboard views of these options may only be edited by their creator
        if (viewOption == 1 || viewOption == 5) {
            Object dvdid = dashboardDetailRow.get("DVDID");
            Criteria idCrit = new Criteria(new Column("DashboardViewDefinition", "DVDID"), dvdid, 0);
            Criteria createdByCrit = new Criteria(new Column("DashboardViewDefinition", "CREATEDBY"), userId, 0);
            try {
                // Both the view id and CREATEDBY must match. A lookup error is treated as not
                // permitted.
                Row row = dobj.getRow("DashboardViewDefinition", idCrit.and(createdByCrit));
                if (row == null) {
                    return false;
                }
                return true;
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }

        return (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId) ||
                ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin", userId));
    }

    /**
     * Checks run in a fixed order, and the first one that decides returns. Reordering changes
     * results. For example, an admin gets true before the group-share check, but never for
     * creator-only options.
     */
    public boolean isUserPermittedToViewReport(long dashboardViewId) throws Exception
    {
        DataObject dobj = getManagerialDashboardReportsDObj();
        // The id is replaced by getDVDID's result parsed as a long, so that result must be numeric
        // or NumberFormatException is thrown.
        dashboardViewId = Long.parseLong(getDVDID(String.valueOf(dashboardViewId)));
        Criteria dboardCrit = new Criteria(new Column("ManagerialDashboardDetails", "DVDID"), dashboardViewId, 0);
        Row dashboardDetailRow = dobj.getRow("ManagerialDashboardDetails", dboardCrit);
        if (dashboardDetailRow != null) {
            Object dvdid = dashboardDetailRow.get("DVDID");

            long viewOption = (Long) dashboardDetailRow.get("VIEWOPTION");
            long userId = ServiceDeskUtil.getInstance().getUserId();

            boolean isAdminUser = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId) ||
                                    ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin", userId);

            // Admins may view everything except creator-only dashboard views
            if (isAdminUser && (viewOption != 1 && viewOption != 5)) {
                return true;
            }
            boolean isTechUserLogin = "technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType());

            // Views shared through support groups and user groups
            if (viewOption == 6 && isTechUserLogin) {
                // Matched by the view's VIEWNAME, not its id. If there is no match, evaluation
                // falls through to the checks below.
                List<String> allUserPermittedViewList = new ArrayList<>(getUserPermittedAllViewIdList());
                Criteria dvdidCrit = new Criteria(Column.getColumn("DashboardViewDefinition", "DVDID"), dashboardViewId, 0);
                Row row = dobj.getRow("DashboardViewDefinition", dvdidCrit);
                String viewName = (String) row.get("VIEWNAME");
                if (allUserPermittedViewList.contains(viewName)) {
                    return true;
                }
            }
            // For Only Me noc
            if (viewOption == 3) {
                // Any technician login may view it and end users may not, whoever created the
                // view.
                return isTechUserLogin;
            }

            // Technicians may view the dashboard views they created
            if (isTechUserLogin) {
                Criteria idCrit = new Criteria(new Column("DashboardViewDefinition", "DVDID"), dvdid, 0);
                Criteria createdByCrit = new Criteria(new Column("DashboardViewDefinition", "CREATEDBY"), userId, 0);
                Row definitionRow = dobj.getRow("DashboardViewDefinition", idCrit.and(createdByCrit));
                if (definitionRow != null) {
                    return true;
                }
            }
            else {
                // Technicians-only views are not available to end users
                if (viewOption == 4) {
                    return false;
                }
            }

            // Shared with specific users, or technicians-only views for technician logins
            if (viewOption == 2 || (viewOption == 4 && isTechUserLogin)) {
                Iterator mappingRowItr = dobj.getRows("DashboardViewToUserMapping", new Criteria(new Column("DashboardViewToUserMapping", "DVDID"), dvdid, 0));
                return isDashboardViewShared(mappingRowItr, userId);
            }

            // Any option not granted above, such as creator-only views opened by someone else, is
            // denied.
            return false;
        }
        return false;
    }

    /**
     * True only when the view is in the user's widget-shared list but not in their permitted view
     * list. Asset builds, an empty id and any exception give false.
     */
    public boolean isWidgetSharedDashboard(String dashboardViewId)
    {
        try {
            if (ServiceDeskUtil.getInstance().isAssetBuild() || "".equals(dashboardViewId)) {
                return false;
            }
            boolean isShared = false;
            boolean isPermitted = false;
            long userId = ServiceDeskUtil.getInstance().getUserId();
            dashboardViewId = getDVDID(dashboardViewId);
            // This LRU cache is keyed by user id. On a miss, getWidgetShared is expected to fill
            // it. If it is still absent, isShared stays false.
            List<String> dashIds = (List) CacheUtil.getFromLRUCache("WIDGET_SHARED_DASHBOARDS", userId);
            if (dashIds == null) {
                getWidgetShared(new ArrayList<String>());
                dashIds = (List) CacheUtil.getFromLRUCache("WIDGET_SHARED_DASHBOARDS", userId);
            }
            if (dashIds != null && !dashIds.isEmpty()) {
                isShared = dashIds.contains(dashboardViewId);
            }
            List<String> viewIds = getUserPermittedAllViewIdList();
            if (viewIds != null && !viewIds.isEmpty()) {
                isPermitted = viewIds.contains(dashboardViewId);
            }
            boolean isSharedAlone = isShared && (!isPermitted);
            return isSharedAlone;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Checks run in this order: direct user share, org-role share (database count), then, unless
     * limitedShareView is set, user roles, support groups and user groups. The first hit returns
     * true. Exceptions are printed and give false.
     */
    private boolean isAnyViewSharedToUser(DataObject dobj, Long userId, boolean isTechLogin)
    {
        Connection conn = null;
        try {
            if (!dobj.containsTable("DashboardViewToUserMapping")) {
                return false;
            }
            String[] joinCol = {"DVDID"};
            Join join = new Join("ManagerialDashboardDetails", "DashboardViewToUserMapping",
                    joinCol, joinCol, 2);
            // Shared directly with the user
            Criteria userCrit = new Criteria(new Column("DashboardViewToUserMapping", "REFERENCE_TABLE"), "SDUSER", 0).and(
                    new Criteria(new Column("DashboardViewToUserMapping", "REFERENCE_ID"), userId, 0));
            Iterator itr = dobj.getRows("DashboardViewToUserMapping", userCrit, join);
            if (itr.hasNext()) {
                return true;
            }
            // The database query runs only if the cached data holds at least one ORGROLE mapping
            // row.
            Criteria orgRoleCrit = new Criteria(Column.getColumn("DashboardViewToUserMapping", "REFERENCE_TABLE"), "ORGROLE", 0, false);
            if (dobj.getRow("DashboardViewToUserMapping", orgRoleCrit) != null) {
                SelectQueryImpl orgroleSharedDashboards = new SelectQueryImpl(Table.getTable("ManagerialDashboardDetails"));
                orgroleSharedDashboards.addSelectColumn(Column.getColumn("DashboardViewToUserMapping", "MDUMID").count());
                orgroleSharedDashboards.addJoin(join);
                // For end-user logins, org-role shares count only on views with VIEWOPTION 2.
                if (!isTechLogin) {
                    orgRoleCrit = orgRoleCrit.and(new Criteria(new Column("ManagerialDashboardDetails","VIEWOPTION"),Long.valueOf(2L),0));
                }
                SelectQueryImpl rolesForUserQry = new SelectQueryImpl(Table.getTable("QueueRoleToUserMapping"));
                rolesForUserQry.addSelectColumn(Column.getColumn("QueueRoleToUserMapping", "ORGROLEID"));
                rolesForUserQry.setCriteria(new Criteria(Column.getColumn("QueueRoleToUserMapping", "USERID"), userId, 0));
                DerivedColumn roleIdsDC = new DerivedColumn("ORGROLEID", rolesForUserQry);
                // Each role table adds a subquery of the user's ORGROLEIDs. The five criteria are
                // ORed, so membership in any one of them matches.
                Criteria roleCrit = new Criteria(Column.getColumn("DashboardViewToUserMapping", "REFERENCE_ID"), roleIdsDC, 8);

                rolesForUserQry = new SelectQueryImpl(Table.getTable("SiteRoleToUserMapping"));
                rolesForUserQry.addSelectColumn(Column.getColumn("SiteRoleToUserMapping", "ORGROLEID"));
                rolesForUserQry.setCriteria(new Criteria(Column.getColumn("SiteRoleToUserMapping", "USERID"), userId, 0));
                roleIdsDC = new DerivedColumn("ORGROLEID", rolesForUserQry);
                roleCrit = roleCrit.or(new Criteria(Column.getColumn("DashboardViewToUserMapping", "REFERENCE_ID"), roleIdsDC, 8));

                rolesForUserQry = new SelectQueryImpl(Table.getTable("RegionRoleToUserMapping"));
                rolesForUserQry.addSelectColumn(Column.getColumn("RegionRoleToUserMapping", "ORGROLEID"));
                rolesForUserQry.setCriteria(new Criteria(Column.getColumn("RegionRoleToUserMapping", "USERID"), userId, 0));
                roleIdsDC = new DerivedColumn("ORGROLEID", rolesForUserQry);
                roleCrit = roleCrit.or(new Criteria(Column.getColumn("DashboardViewToUserMapping", "REFERENCE_ID"), roleIdsDC, 8));

                rolesForUserQry = new SelectQueryImpl(Table.getTable("DeptRoleToUserMapping"));
                rolesForUserQry.addSelectColumn(Column.getColumn("DeptRoleToUserMapping", "ORGROLEID"));
                rolesForUserQry.setCriteria(new Criteria(Column.getColumn("DeptRoleToUserMapping", "USERID"), userId, 0));
                roleIdsDC = new DerivedColumn("ORGROLEID", rolesForUserQry);
                roleCrit = roleCrit.or(new Criteria(Column.getColumn("DashboardViewToUserMapping", "REFERENCE_ID"), roleIdsDC, 8));

                rolesForUserQry = new SelectQueryImpl(Table.getTable("OrganizationRoleToUserMapping"));
                rolesForUserQry.addSelectColumn(Column.getColumn("OrganizationRoleToUserMapping", "ORGROLEID"));
                rolesForUserQry.setCriteria(new Criteria(Column.getColumn("OrganizationRoleToUserMapping", "USERID"), userId, 0));
                roleIdsDC = new DerivedColumn("ORGROLEID", rolesForUserQry);
                roleCrit = roleCrit.or(new Criteria(Column.getColumn("DashboardViewToUserMapping", "REFERENCE_ID"), roleIdsDC, 8));

                // Department heads also match the department-head org role, when that id can be
                // found.
                if (DepartmentApiUtil.getInstance().isDeptHead(userId)) {
                    Long orgRoleId = getDeptHeadOrgRoleId();
                    if (orgRoleId != null) {
                        roleCrit = roleCrit.or(new Criteria(Column.getColumn("DashboardViewToUserMapping", "REFERENCE_ID"), orgRoleId, 0));
                    }
                }
                // Counts ORGROLE mappings, limited to option 2 for end users, whose REFERENCE_ID
                // is one of the user's org roles. A count above zero means shared.
                orgroleSharedDashboards.setCriteria(orgRoleCrit.and(roleCrit));
                RelationalAPI rapi = RelationalAPI.getInstance();
                DataSet ds = null;
                try {
                    conn = rapi.getConnection();
                    ds = rapi.executeQuery(orgroleSharedDashboards, conn);
                    if (ds.next() && ds.getLong(1) > 0) {
                        return true;
                    }
                }
                finally {
                    // Closed in finally, so the connection is released even on the early true
                    // return.
                    DBUtilities.closeQuietly(ds);
                    DBUtilities.closeQuietly(conn);
                }
            }
            // Limited share view skips the role, support group and user group checks
            if (limitedShareView) {
                return false;
            }

            //Roles shared with user
            Hashtable userRoleMap = ServiceDeskUtil.getInstance().getAssociatedRolesForUser(userId);
            // The keys of the user's associated roles are matched against USERROLE mappings in the
            // cached data.
            Criteria roleCrit = new Criteria(new Column("DashboardViewToUserMapping", "REFERENCE_TABLE"), "USERROLE", 0).and(
                    new Criteria(new Column("DashboardViewToUserMapping", "REFERENCE_ID"), userRoleMap.keySet().toArray(), 8));
            itr = dobj.getRows("DashboardViewToUserMapping", roleCrit, join);
            if (itr.hasNext()) {
                return true;
            }
            // Shared through support groups or user groups
            if (isAnyViewSharedBySupportGroupForUser(dobj, join, userId)) {
                return true;
            }
            if (isAnyViewSharedByUserGroupForUser(dobj, join, userId)) {
                return true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Groups a view's selected widgets by module id. Custom report rows with a REPORTID are stored
     * as "widgetId_reportId" strings, and other rows as Long widget ids, so one set can hold both
     * types. For example, widget 12 with report 40 is stored as "12_40". This needs the module
     * lists loaded with a "CustomReport" entry, or the module lookup below throws.
     */
    private Map<Number, HashSet> getSelectedWidgetsForDashboardView(Long dashboardViewId) throws Exception
    {
        if (dashboardViewId != null) {
            DataObject reportDObj = getManagerialDashboardReportsDObj();
            if (reportDObj != null && !reportDObj.isEmpty()) {
                Map<Number, HashSet> moduleVsPrevSelectedWidgets = new HashMap<Number, HashSet>();
                Criteria crit = new Criteria(new Column("ManagerialDashboardDetails", "MDVID"), dashboardViewId, 0);
                Iterator reportRows = reportDObj.getRows("DashboardViewToReportMapping", crit);
                boolean hasData = false;
                Number customReportModuleId = moduleIds.get(moduleNames.indexOf("CustomReport"));
                while(reportRows.hasNext()) {
                    hasData = true;
                    Row r = (Row)reportRows.next();
                    Number moduleId = (Number) r.get("MODULEID");
                    HashSet prevSelectedWidgets = moduleVsPrevSelectedWidgets.get(moduleId);
                    if (prevSelectedWidgets == null) {
                        prevSelectedWidgets = new HashSet();
                        moduleVsPrevSelectedWidgets.put(moduleId, prevSelectedWidgets);
                    }
                    Long selectedWidgetId = (Long)r.get("WIDGETID");
                    Object reportId = r.get("REPORTID");
                    if (reportId != null && customReportModuleId.equals(moduleId)) {
                        prevSelectedWidgets.add(selectedWidgetId +"_"+reportId);
                    }
                    else {
                        prevSelectedWidgets.add(selectedWidgetId);
                    }
                }
                return moduleVsPrevSelectedWidgets;
            }
            else {
                // This shared empty map is immutable, so callers must not add to it.
                return Collections.EMPTY_MAP;
            }
        }
        return Collections.EMPTY_MAP;
    }

}
