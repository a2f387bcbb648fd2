package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.zoho.authentication.AuthenticationUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.naming.NoPermissionException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerialDashBoardUtil {

    /**
     * Maps a dashboard id, as a string, to its default dashboard name. getWidgetShared uses it to
     * avoid adding defaults that viewIds already contains.
     */
    public final JSONObject defaultDashboardIds = new JSONObject();

    HashMap<String, String> getRequiredWidgetDetails(JSONObject app) throws Exception
    {

        JSONObject custom_widget = app.getJSONObject("custom_widget");
        HashMap<String,String> map =new HashMap<String, String>();
        String widget_name = app.getString("name");
        // toString accepts is_enabled stored either as a boolean or as a string.
        map.put("is_enabled", app.get("is_enabled").toString());
        //To ensure that the widget id should not have the prefix 'custom_'
        map.put("widgetid",  app.getString("id"));
        map.put("actualWidgetId", app.getString("id") );
        map.put("widgetname",  widget_name);
        map.put("widget_displayname", widget_name);
        // Description is optional and becomes an empty string when absent. Name, id and url are
        // required, and getString throws if any of them is missing.
        map.put("widgetDescription", custom_widget.optString("description"));
        map.put("url", app.getString("url"));
        map.put("customwidgetid", "custom_" + app.getString("id"));
        map.put("isgraph", "false");
        map.put("module", "CustomWidget");

        return map;
    }

    protected void removeCustomizationDimentions(Long userId, String name) {
    }

    protected JSONArray getExternalDashboardUrlInfo (Long dashboardViewId) throws Exception {
        return new JSONArray();
    }

    protected void addExternalDashboardUrlInfo(HttpServletRequest request, DataObject dobj, Object viewIdOrUVHID, JSONArray detailsArr) throws Exception {
    }

    protected void updateExternalUrlInfoViewName(Long dashboardViewId) throws Exception {
    	
    }
    
    protected boolean isUserAllowedForCustomization(Long dashboardViewId) {
        boolean permitted = false;
        try {
            DataObject dobj = getManagerialDashboardReportsDObj();
            if (dobj != null && !dobj.isEmpty()) {
                Criteria crit = new Criteria (new Column("ManagerialDashboardDetails", "MDVID"), dashboardViewId, QueryConstants.EQUAL);
                Row detailsRow = dobj.getRow("ManagerialDashboardDetails", crit);
                if (detailsRow != null) {
                    Long viewOption = (Long) detailsRow.get("VIEWOPTION");
                    Long userId = ServiceDeskUtil.getInstance().getUserId();
                    // View options 1 and 5 restrict customization to the creator of the view.
                    // Every other option requires the SDAdmin or SDSiteAdmin role.
                    if (viewOption == 1 || viewOption == 5) {
                        Row ViewDefinitionRow = dobj.getRow("DashboardViewDefinition", crit);
            if (ViewDefinitionRow != null) {
                Long ownerId = (Long) ViewDefinitionRow.get("CREATEDBY");
                permitted = ownerId.equals(userId);
                        }
                    } else {
                        permitted = (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin"));
                    }
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return permitted;
    }

    protected String updateWidgetDimensionDetails(String viewName, Long ownerOfView, String newConfig) {
        return "";
    }

    public String saveCustomization(HttpServletRequest request, Long dashboardViewId, String newConfig) throws Exception {
        // The permission check runs before the owner lookup, so an unauthorized user never reaches
        // any save path.
        if(!isUserAllowedForCustomization(dashboardViewId)) {
            throw new javax.naming.NoPermissionException("User do not have permission to save customization for Dashboard View : "+dashboardViewId);
        }
        // The view name must follow the same "DashboardView_" + id pattern used by the getter and
        // the exists check, for example id 301 gives "DashboardView_301". Otherwise saved
        // customizations are not found again.
        String viewName = "DashboardView_"+dashboardViewId;
        Long ownerOfView = getDashboardViewOwner(dashboardViewId);
        // Only the presence of the attribute matters, not its value. It routes the request to a
        // dimension-only update instead of a full save.
        if(request.getAttribute("UpdateWidgetDimension") != null) { // when updating widget dimension alone
            return updateWidgetDimensionDetails(viewName, ownerOfView, newConfig);
        }
        return  saveCustomization(request, ownerOfView, viewName, newConfig);
    }

    public String saveCustomization(HttpServletRequest request, Long ownerOfView, String viewName, String newConfig){
        return saveCustomizationInDB(request, ownerOfView, viewName, newConfig );
    }

    public String getDashboardCustomizationJSON(Long dashboardViewId) throws Exception {
        Long ownerOfView = getDashboardViewOwner(dashboardViewId);
        String viewName = "DashboardView_"+dashboardViewId;
        return getDashboardCustomizationFromDB(ownerOfView, viewName);
    }

    public String getDashboardCustomizationJSON(String viewName) {
        return getDashboardCustomizationFromDB(null, viewName);
    }

    public void setDashboardBGColor(int num) {
        try {
            // Only values 1 to 4 are stored. Anything else is silently ignored and the previous
            // preference is kept.
            if(num > 0 && num <= 4) {
                ServiceDeskUtil.getInstance().setUserPreference(AuthenticationUtil.getAccountID(), "DASHBOARD-BGCOLOR", num);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    public int getDashboardBGColor() {
        int prefBGColor = 1;
        try {
            String val = ServiceDeskUtil.getInstance().getUserPreference(AuthenticationUtil.getAccountID(), "DASHBOARD-BGCOLOR");
            if (val != null) {
                // A non-numeric stored value throws here, and the catch below keeps the default of
                // 1.
                prefBGColor = Integer.parseInt(val);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return prefBGColor;
    }

    public void setDashboardLayout(boolean wideLayout) {
        try {
            ServiceDeskUtil.getInstance().setUserPreference(AuthenticationUtil.getAccountID(), "DASHBOARD-WIDE_LAYOUT", wideLayout);
        } catch (Exception ee){
            ee.printStackTrace();
        }
    }

    public boolean isWideDashboardLayout() throws Exception {
        // The default stays true when the preference is unset or the lookup throws. Any stored
        // text other than "true" (ignoring case) reads as false.
        String wideLayout = "true";
        try {
            wideLayout = ServiceDeskUtil.getInstance().getUserPreference(AuthenticationUtil.getAccountID(), "DASHBOARD-WIDE_LAYOUT");
        } catch (Exception ee){
            ee.printStackTrace();
        }
        return (wideLayout != null) ? Boolean.parseBoolean(wideLayout) : true;
    }

    private boolean isDashboardCustomizationExists(Long dashboardViewId) throws Exception {
        Long ownerOfView = getDashboardViewOwner(dashboardViewId);
        String viewName = "DashboardView_"+dashboardViewId;
        return isCustomizationExistsInDB(ownerOfView, viewName);
    }

    // Default implementations for storing and loading dashboard customization
    protected String getDashboardCustomizationFromDB(Long ownerOfView, String viewName) {
        return "";
    }

    protected String saveCustomizationInDB(HttpServletRequest request, Long ownerOfView, String viewName, String newConfig) {
        return  "";
    }

    protected boolean isCustomizationExistsInDB(Long userId, String view) throws Exception {
        return false;
    }

    protected JSONObject getExternalUtlInfoJson (Long dashboardViewId) throws Exception {
        JSONObject urlInfoJson = new JSONObject();
        urlInfoJson.put("NewExtUrlInfo", new JSONObject());
        urlInfoJson.put("RemovedExtUrlInfo", new JSONArray());
        urlInfoJson.put("ExtUrlInfo", new JSONObject());
        return urlInfoJson;
    }

    protected JSONObject getDashboardDimensionInfo(Long owner, String viewName) throws Exception {
        return null;
    }

    protected void removeDashboardDimensionInfo(Long owner, String viewName) throws Exception {
    }

    protected void saveNumberOfColumns(Long dashboardId, long ownerOfView, String viewName, int max_cols, int min_height) throws  Exception{

    }

    protected int getDashboardNumberOfColumns(long dashboardViewId) throws Exception {
        return -1;
    }

    protected int getDashboardMinHeight(long dashboardViewId) throws Exception {
        return -1;
    }

    public int getDefaultAndCustomWidgetsCount(long userId, String dashboardViewName) throws Exception {
        return -1;
    }

    public int getExternalWidgetCount(long userId, String dashboardViewName) throws Exception {
        return 0;
    }

    AeSdpBridgeInterface sdpBridge = null;
    public ArrayList<Long> getOrgRolesForUser(long userId) {
        return null;
    }

    public List<String> getWidgetShared(List<String> viewIds) {
        try {
            // Asset builds skip widget sharing entirely and return the given views as they are.
            if(ServiceDeskUtil.getInstance().isAssetBuild()) {
                return viewIds;
            }
            long userId = ServiceDeskUtil.getInstance().getUserId();
            // Results are cached per user. On a hit the whole query below is skipped, and only the
            // caller's viewIds are merged into the cached dashboard list.
            List<String> dashIds = (List<String>) CacheUtil.getFromLRUCache("WIDGET_SHARED_DASHBOARDS", userId);
            if (dashIds == null) {
                dashIds = new ArrayList<String>();
                Hashtable userRoleMap = ServiceDeskUtil.getInstance().getAssociatedRolesForUser(userId);
                AeSdpBridgeInterface sdpBridge =(AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                ArrayList<Long> userGroupIds = sdpBridge.getUserGroupsForUser(userId);
                if (userGroupIds == null) {
                    userGroupIds = new ArrayList<Long>();
                }
                Object[] supObj = sdpBridge.getUserQueueIDs(userId);
                ArrayList<Long> supportGroups = new ArrayList<Long>();
                // Every queue id returned by the bridge must be a Long, or the cast fails and the
                // whole method falls back to viewIds.
                for (Object obj : supObj) {
                    supportGroups.add((Long) obj);
                }
                ArrayList<Long> orgIds = new ArrayList<Long>();
                JSONObject getJson = sdpBridge.getOrgRolesForUserId(userId, true);
                JSONArray orgroles = getJson.optJSONArray("orgroles");
                if (orgroles != null) {
                    int orgRolesCount = orgroles.length();
                    for (int i = 0; i < orgRolesCount; i++) {
                        JSONObject role = orgroles.optJSONObject(i);
                        if (role != null) {
                            JSONArray roleDetails = role.optJSONArray("role_details");
                            int rolesCount = roleDetails.length();
                            for (int j = 0; j < rolesCount; j++) {
                                long id = roleDetails.optJSONObject(j).optLong("id");
                                orgIds.add(id);
                            }
                        }
                    }
                }
                SelectQueryImpl select = new SelectQueryImpl(Table.getTable("WidgetDefinition"));
                select.addSelectColumn(Column.getColumn("WidgetDefinition", "WIDGETID"));
                Column refType = Column.getColumn("WidgetShared", "REFERENCE_TYPE");
                Criteria refType_tech = new Criteria(refType, "user", QueryConstants.EQUAL);
                Criteria refType_role = new Criteria(refType, "userRole", QueryConstants.EQUAL);
                Criteria refType_supGrp = new Criteria(refType, "supportGroup", QueryConstants.EQUAL);
                Criteria refType_orgRole = new Criteria(refType, "orgRole", QueryConstants.EQUAL);
                Criteria refType_userGrp = new Criteria(refType, "userGroup", QueryConstants.EQUAL);
                Column refId = Column.getColumn("WidgetShared", "REFERENCE_ID");
                Criteria refId_tech = new Criteria(refId, userId, QueryConstants.EQUAL);
                Criteria refId_role = new Criteria(refId, userRoleMap.keySet().toArray(), QueryConstants.IN);
                Criteria refId_supGrp = new Criteria(refId, supportGroups.toArray(), QueryConstants.IN);
                Criteria refId_orgRole = new Criteria(refId, orgIds.toArray(), QueryConstants.IN);
                Criteria refId_userGrp = new Criteria(refId, userGroupIds.toArray(), QueryConstants.IN);
                Criteria publicWidget = new Criteria(Column.getColumn("WidgetShareMapping", "SHARE_TYPE"), "Public", QueryConstants.EQUAL);
                Criteria sharedWidget = new Criteria(Column.getColumn("WidgetShareMapping", "SHARE_TYPE"), "Shared", QueryConstants.EQUAL);
                Criteria createdByCriteria = new Criteria(Column.getColumn("WidgetDefinition", "CREATEDBY"), (Long) userId, QueryConstants.EQUAL);
                String[] widgetIdCol = {"WIDGETID"};
                Join widgetDefJoin = new Join("WidgetDefinition", "WidgetShareMapping", widgetIdCol, widgetIdCol, 1);
                select.addJoin(widgetDefJoin);
                String[] joinCol = {"SHAREID"};
                Join join = new Join("WidgetShareMapping", "WidgetShared", joinCol, joinCol, 1);
                select.addJoin(join);
                // Each branch pairs a reference type with its own id set, so an id only matches
                // within its type. For example, user 5 matches REFERENCE_ID 5 only where
                // REFERENCE_TYPE is "user".
                Criteria refTypeId = refType_tech.and(refId_tech).or(refType_role.and(refId_role)).or(refType_supGrp.and(refId_supGrp)).or(refType_orgRole.and(refId_orgRole)).or(refType_userGrp.and(refId_userGrp));
                Criteria criteria = sharedWidget.and(refTypeId);
                // Technicians also see every public widget and every widget they created. Other
                // user types see only widgets explicitly shared with them as a user, role, support
                // group, organization role or user group.
                if ("technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
                    criteria = publicWidget.or(createdByCriteria).or(criteria);
                }
                select.setCriteria(criteria);
                DataObject dataObject = DataAccessUtil.getInstance().get(select);
                Iterator it = dataObject.getRows("WidgetDefinition");
                Hashtable<String, List<Long>> widgetIds = new Hashtable<String, List<Long>>();
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    long widgetId = (long) row.getLong("WIDGETID");
                    String dashboardId = String.valueOf(getDashboardId(widgetId));
                    // String.valueOf on a null Long yields the text "null", so widgets with no
                    // dashboard are skipped here but still end up grouped under the "null" key in
                    // widgetIds below.
                    if (!"null".equals(dashboardId) && !dashIds.contains(dashboardId)) {
                        // A dashboard is added only when its default name is not already in
                        // viewIds, so a default dashboard the caller already lists is not reported
                        // a second time under its id.
                        String defaultDashboardName = this.defaultDashboardIds.optString(dashboardId);
                        if (defaultDashboardName == null || viewIds.indexOf(defaultDashboardName) == -1) {
                            dashIds.add(dashboardId);
                        }
                    }
                    if (!widgetIds.containsKey(dashboardId)) {
                        widgetIds.put(dashboardId, new ArrayList<Long>());
                    }
                    List<Long> ids = widgetIds.get(dashboardId);
                    ids.add(widgetId);
                }
                List<String> tableNames = new ArrayList<String>();
                tableNames.add("WidgetDefinition");
                tableNames.add("WidgetShared");
                tableNames.add("WidgetShareMapping");
                tableNames.add("SDAuthorizedRole");
                tableNames.add("OrganizationRoleToUserMapping");
                tableNames.add("Queue_Technician");
                tableNames.add("UserGroups");
                tableNames.add("UserDepartment");
                tableNames.add("SDUser");
                tableNames.add("AaaUser");
                tableNames.add("AaaContactInfo");
                // Both entries are written together from the same query. isWidgetShared reads
                // WIDGET_SHARED_LIST, which is only filled here.
                CacheUtil.addToLRUCache("WIDGET_SHARED_DASHBOARDS", userId, dashIds, tableNames);
                CacheUtil.addToLRUCache("WIDGET_SHARED_LIST", userId, widgetIds, tableNames);
            }
            List<String> allIds = new ArrayList<String>();
            allIds.addAll(dashIds);
            allIds.addAll(viewIds);
            // The HashSet removes ids present in both lists, but the order of the returned list is
            // not kept.
            Set<String> idSet = new HashSet<String>(allIds);
            allIds = new ArrayList<String>(idSet);
            return allIds;
        }catch (Exception ex) {
            ex.printStackTrace();
            // Any failure falls back to the caller's list unchanged, so the user still sees their
            // own views.
            return viewIds;
        }
    }

    public Long getDashboardId(long widgetId){
        Long dashboardId = null;
        try {
            JSONObject widgetDashboardMapping = (JSONObject)  CacheUtil.getFromCache("DASHBOARD_WIDGETID_MAPPING");
            // An empty cached mapping is treated the same as a missing one, so the full WIDGETID
            // to DASHBOARDID table is reloaded.
            if(widgetDashboardMapping == null || widgetDashboardMapping.isEmpty()) {
                SelectQueryImpl select = new SelectQueryImpl(Table.getTable("WidgetDefinition"));
                select.addSelectColumn(Column.getColumn("WidgetDefinition", "WIDGETID"));
                select.addSelectColumn(Column.getColumn("WidgetDefinition", "DASHBOARDID"));
                DataObject dataObject = DataAccessUtil.getInstance().get(select);
                Iterator it = dataObject.getRows("WidgetDefinition");
                widgetDashboardMapping = new JSONObject();
                while(it.hasNext()){
                    Row row = (Row) it.next();
                    widgetDashboardMapping.put(String.valueOf(row.getLong("WIDGETID")),String.valueOf(row.getLong("DASHBOARDID")));
                }
                ArrayList cacheTables = new ArrayList();
                cacheTables.add("WidgetDefinition");
                CacheUtil.addToCache("DASHBOARD_WIDGETID_MAPPING",widgetDashboardMapping,cacheTables);
            }
            if(widgetDashboardMapping == null){
                return dashboardId;
            }
            // optLong returns 0 for a missing key or a non-numeric value such as "null". Because
            // of that, 0 is treated as "no dashboard" and returned as null.
            dashboardId = widgetDashboardMapping.optLong(String.valueOf(widgetId));
            if(dashboardId != 0){
                return dashboardId;
            }else{
                return null;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return dashboardId;
    }

    private void setDashboardId(List<Long> widgetIds, Long dashboardId){
        int widgetCount = widgetIds.size();
        // Each widget is updated separately. A failure on one widget is logged and the remaining
        // widgets are still processed.
        for(int i =0; i < widgetCount;i++){
            setDashboardId(widgetIds.get(i), dashboardId);
        }
    }

    private void setDashboardId(Long widgetId,Long dashboardId){
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("WidgetDefinition");
            updateQuery.setUpdateColumn("DASHBOARDID",dashboardId);
            String shareType = DashBoardUtil.getInstance().getWidgetShareType(widgetId);
            // ISPUBLIC is recomputed on every move, so it always follows the widget's current
            // share type rather than its old value.
            boolean changeToPublic = "Public".equals(shareType);
            updateQuery.setUpdateColumn("ISPUBLIC",changeToPublic);
            updateQuery.setCriteria(new Criteria(Column.getColumn("WidgetDefinition","WIDGETID"),widgetId,QueryConstants.EQUAL));
            ResourcesUtil.getInstance().update(updateQuery);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void deAssociateTableGraphWidgets(Long dashboardId){
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("WidgetDefinition");
            updateQuery.setUpdateColumn("DASHBOARDID",null);
            long shareType = ManagerialDashBoardUtil.getInstance().getDashboardShareType(dashboardId);
            // Widgets leaving a dashboard with view option 3 or 4 become public. For other options
            // ISPUBLIC is left as it was and only DASHBOARDID is cleared.
            boolean changeToPublic = shareType == 3 || shareType == 4;
            if(changeToPublic) {
                updateQuery.setUpdateColumn("ISPUBLIC",true);
            }
            updateQuery.setCriteria(new Criteria(Column.getColumn("WidgetDefinition","DASHBOARDID"),dashboardId,QueryConstants.EQUAL));
            ResourcesUtil.getInstance().update(updateQuery);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public long getDashboardShareType(Long dashboardId){
        try {
            DataObject dobj = getManagerialDashboardReportsDObj();
            // The lookup is by DVDID, not MDVID. A missing row or any error returns 0, which
            // matches no real view option.
            Criteria dboardCrit = new Criteria(Column.getColumn("ManagerialDashboardDetails", "DVDID"), dashboardId, QueryConstants.EQUAL);
            Row dashboardDetailRow = dobj.getRow("ManagerialDashboardDetails", dboardCrit);
            if(dashboardDetailRow == null){
                return 0;
            }
            long viewOption = (Long) dashboardDetailRow.get("VIEWOPTION");
            return viewOption;
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }


    /**
     * Maps an MDVID to its DVDID, for example "7" to "12". When no row is found or on any error,
     * the input is returned unchanged, so callers can pass either kind of id.
     */
    public String getDVDID(String mdvid){
        try {
            DataObject dobj = getManagerialDashboardReportsDObj();
            Criteria dboardCrit = new Criteria(Column.getColumn("ManagerialDashboardDetails", "MDVID"), mdvid, QueryConstants.EQUAL);
            Row dashboardDetailRow = dobj.getRow("ManagerialDashboardDetails", dboardCrit);
            if(dashboardDetailRow == null){
                return mdvid;
            }
            return String.valueOf(dashboardDetailRow.getLong("DVDID"));
        } catch (DataAccessException e) {
            return mdvid;
        }catch (Exception ex) {
            ex.printStackTrace();
            return mdvid;
        }
    }

    public boolean isWidgetShared(long widgetId) throws Exception{
        boolean isAuthorized =  false;
        long userId = ServiceDeskUtil.getInstance().getUserId();
        Hashtable<String, List<Long>> widgetIds = (Hashtable<String, List<Long>>) CacheUtil.getFromLRUCache("WIDGET_SHARED_LIST", userId);
        if (widgetIds == null) {
            // Calling getWidgetShared with an empty view list only serves to fill the per-user
            // WIDGET_SHARED_LIST cache. Its return value is ignored.
            getWidgetShared(new ArrayList<String>());
            widgetIds = (Hashtable<String, List<Long>> ) CacheUtil.getFromLRUCache("WIDGET_SHARED_LIST", userId);
        }
        if (widgetIds != null && !widgetIds.isEmpty()) {
            // Every dashboard's widget list is searched, because the widget may be shared through
            // any dashboard, including the "null" group.
            for(String key : widgetIds.keySet()){
                List<Long> ids = widgetIds.get(key);
                for(long id : ids){
                    if( id == widgetId){
                        isAuthorized = true;
                        break;
                    }
                }
                if( isAuthorized){
                    break;
                }
            }
        }
        return isAuthorized;
    }

	public boolean isHomeTabAccessible(Long homeTabId) {
		return false;
	}

}
