package com.calvodex.servicedesk.dashboard.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NoPermissionException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerialDashBoardUtil {
    private Map<String, Map<Integer, DashBoardWidgetDetailsEnum>> moduleWiseDashboardWidgetMap = null;
    private final List<String> defaultModules;
    public List<String> moduleNames = null;
    public List<Number> moduleIds = null;
    AeSdpBridgeInterface sdpBridge = null;
    private HashMap<String, String> moduleVsRoleMapping = null;
    private HashMap<String, String> moduleNameVsNormalizedNameMapping = null;

    public void emptyDashboardViewCache() throws Exception {
        ArrayList cacheTables = new ArrayList();
        cacheTables.add("ManagerialDashboardDetails");
        cacheTables.add("DashboardViewDefinition");
        cacheTables.add("DashboardViewToUserMapping");
        cacheTables.add("DashboardViewToReportMapping");
        String cacheName = "DASHBOARD_VIEW_DETAILS";
        CacheUtil.addToCache(cacheName, null, cacheTables);
    }

    public void removeDashboardView(Long dashboardViewId) throws Exception {
        // The edit check runs first, so a caller without rights gets NoPermissionException and
        // nothing is removed.
        if (!this.isUserPermittedToEdit(dashboardViewId)) {
            throw new NoPermissionException("User do not have permission to delete this Dashboard View");
        } else {
            // This must run before the delete: the owner is read from the view's data, which the
            // delete below removes.
            this.removeCustomizationDimentions(this.getDashboardViewOwner(dashboardViewId), "DashboardView_" + dashboardViewId);
            // Matches the ManagerialDashboardDetails rows whose MDVID equals the given id.
            Criteria crit = new Criteria(new Column("ManagerialDashboardDetails", "MDVID"), dashboardViewId, 0);
            ResourcesUtil.getInstance().delete(crit);
        }
    }

    private void removeSharedInfoDataFromDB(Object viewDefinitionId) {
        Criteria delCrit = new Criteria(new Column("DashboardViewToUserMapping", "DVDID"), viewDefinitionId, 0);

        try {
            ResourcesUtil.getInstance().delete(delCrit);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public JSONObject getDataForCreateDashboardView() throws Exception {
        JSONObject reportListingJSON = this.getModuleBasedDashboardViewListing();
        return reportListingJSON;
    }

    public JSONObject getDataForEditDashboardView(Long dashboardViewId) throws Exception {
        if (!this.isUserPermittedToEdit(dashboardViewId)) {
            // The permitted-views cache is dropped before denying, so the next check does not
            // reuse the cached result.
            clearPermittedViewsCache();
            throw new NoPermissionException("User do not have permission to edit the dashboardView : " + dashboardViewId);
        } else {
            DataObject dobj = this.getManagerialDashboardReportsDObj();
            // A missing or empty dashboard DataObject yields an empty JSON object rather than an
            // error.
            if (dobj != null && !dobj.isEmpty()) {
                JSONObject resultJSON = null;
                Criteria crit = new Criteria(new Column("ManagerialDashboardDetails", "MDVID"), dashboardViewId, 0);
                Row viewDefinitionRow = dobj.getRow("DashboardViewDefinition", crit);
                // With no definition row for the id, the method returns null, not an empty object.
                if (viewDefinitionRow != null) {
                    resultJSON = this.getModuleBasedDashboardViewListing(dashboardViewId);
                    String viewName = (String)viewDefinitionRow.get("VIEWNAME");
                    String desc = (String)viewDefinitionRow.get("DESCRIPTION");
                    resultJSON.put("name", viewName);
                    resultJSON.put("description", desc);
                    resultJSON.put("id", dashboardViewId);
                    JSONObject modifiedByJson = new JSONObject();
                    resultJSON.put("created_by", modifiedByJson);
                    Long createdByUserId = (Long)viewDefinitionRow.get("CREATEDBY");
                    modifiedByJson.put("id", createdByUserId);
                    String userName = ServiceDeskUtil.getInstance().getUserName(createdByUserId);
                    modifiedByJson.put("name", userName);
                    Row dashboardDetailsRow = dobj.getRow("ManagerialDashboardDetails", crit);
                    long viewOption = (Long)dashboardDetailsRow.get("VIEWOPTION");
                    // VIEWOPTION 2 or 5 marks an executive view and 3 marks a view shared to all
                    // technicians.
                    resultJSON.put("is_executive_view", viewOption == 2L || viewOption == 5L);
                    resultJSON.put("shared_to_all_tech", viewOption == 3L);
                    boolean isShared = false;
                    // Only options 2 and 4 carry per-entry share details, and isshared stays false
                    // unless at least one group comes back.
                    if (viewOption == 2L || viewOption == 4L) {
                        JSONArray shareInfoJSONArr = this.getSharedInfo(dobj, crit);
                        if (shareInfoJSONArr.length() > 0) {
                            resultJSON.put("share_info", shareInfoJSONArr);
                            isShared = true;
                        }
                    }

                    resultJSON.put("isshared", isShared);
                    resultJSON.put("max_cols",this.getDashboardNumberOfColumns(dashboardViewId));
                    resultJSON.put("min_height", this.getDashboardMinHeight(dashboardViewId));
                }

                return resultJSON;
            } else {
                return new JSONObject();
            }
        }
    }

    private JSONArray getSharedInfo(DataObject dboardReportsDObj, Criteria viewCrit) {
        try {
            // Lookup errors are printed and turned into an empty array, so callers never see an
            // exception from here.
            Iterator sharedDetailItr = dboardReportsDObj.getRows("DashboardViewToUserMapping", viewCrit);
            return this.getSharedInfo(sharedDetailItr);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    private JSONArray getSharedInfo(Row critRow) throws Exception {
        return this.getSharedInfo(this.getManagerialDashboardReportsDObj(), critRow);
    }

    private JSONArray getSharedInfo(DataObject dboardReportsDObj, Row critRow) {
        try {
            Iterator sharedDetailItr = dboardReportsDObj.getRows("DashboardViewToUserMapping", critRow);
            return this.getSharedInfo(sharedDetailItr);
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    // Groups the shared entries by reference table, resolving a display name for each referenced id.
    private JSONArray getSharedInfo(Iterator sharedDetailItr) {
        Map<String, JSONObject> refTableVsDetailsJson = new HashMap<>();

        try {
            while(sharedDetailItr.hasNext()) {
                Row detailRow = (Row)sharedDetailItr.next();
                Long refId = (Long)detailRow.get("REFERENCE_ID");
                String refTable = (String)detailRow.get("REFERENCE_TABLE");
                JSONObject json = new JSONObject();

                try {
                    String name = "";
                    Map userRoleMap = null;
                    DataObject supportgroupDO = null;
                    switch(refTable) {
                        case "SDUSER":
                            // Inactive users are left out of the share details
                            if (!this.isActiveUser(refId)) {
                                // This skips the row entirely, so an inactive user gets no id
                                // entry either, unlike a failed name lookup.
                                continue;
                            }

                            name = ServiceDeskUtil.getInstance().getUserName(refId);
                            break;
                        case "ORGROLE":
                            name = this.getOrgRoleName(refId);
                            break;
                        case "USERROLE":
                            if (userRoleMap == null) {
                                userRoleMap = this.getUserRoleMap();
                            }

                            name = this.getUserRoleName(refId, userRoleMap);
                            break;
                        case "SUPPORTGROUP":
                            if (supportgroupDO == null) {
                                supportgroupDO = this.getAllQueuesDO();
                            }

                            name = this.getSupportGroupName(refId, supportgroupDO);
                            break;
                        // Unknown reference tables still produce an entry, with an empty name.
                        default:
                            break;
                    }

                    json.put("name", name);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                json.put("id", refId);
                JSONObject detailJsonInMap = refTableVsDetailsJson.get(refTable);
                if (detailJsonInMap == null) {
                    detailJsonInMap = new JSONObject();
                    detailJsonInMap.put("type", refTable);
                    refTableVsDetailsJson.put(refTable, detailJsonInMap);
                }

                // append creates the details array on the first entry of a type and adds to it
                // afterwards, e.g. two SDUSER rows give one group {type: SDUSER, details: [two
                // entries]}.
                detailJsonInMap.append("details", json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Group order follows HashMap iteration, so types are not returned in row order.
        return new JSONArray(refTableVsDetailsJson.values());
    }

    private JSONObject getModuleBasedDashboardViewListing() throws Exception {
        return this.getModuleBasedDashboardViewListing(null);
    }

    private JSONObject getModuleBasedDashboardViewListing(Long dashboardViewId) throws Exception {
        // Only technicians may load this listing; every other user type is rejected.
        if (!"technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
            throw new NoPermissionException("Techinicians can only create/edit the Dashboard Views");
        } else {
            Map<Number, HashSet> moduleVsSelectedWidgets = this.getSelectedWidgetsForDashboardView(dashboardViewId);
            JSONArray widgetDetailsJsonArray = this.getModuleSpecificDefaultReportsJSON(moduleVsSelectedWidgets);
            JSONObject customJson = this.getModuleBasedCustomReportListing(moduleVsSelectedWidgets);
            JSONObject customModuleJson = this.getCustomModuleApps(moduleVsSelectedWidgets);
            // Custom report and custom module groups are appended only when they contain
            // something.
            if (customJson.length() > 0) {
                widgetDetailsJsonArray.put(customJson);
            }

            if (customModuleJson.length() > 0) {
                widgetDetailsJsonArray.put(customModuleJson);
            }

            // The External group is added only when an existing view is being edited; create
            // passes null.
            if (dashboardViewId != null) {
                JSONArray externalUrlJSON = this.getExternalDashboardUrlInfo(dashboardViewId);
                widgetDetailsJsonArray.put((new JSONObject()).put("module", "External").put("report_details", externalUrlJSON));
            }

            JSONObject resultJson = (new JSONObject()).put("reports", widgetDetailsJsonArray);
            return resultJson;
        }
    }

    private JSONArray getModuleSpecificDefaultReportsJSON(Map<Number, HashSet> moduleVsSelectedWidgets) throws Exception {
        String nameStr = "name";
        String idKeyName = "widgetid";
        String displayNameKey = "displaynamekey";
        String displayParams = "displaynameparams";
        String moduleKey = "module";
        String detailsKey = "report_details";
        String isSelectedKey = "is_selected";
        JSONArray defaultWidgetDetails = new JSONArray();
        boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");

        // Project needs the bridge and the projects-tab right, and MSP_Executive needs only its
        // role. The AllBU variants need the ENABLEDDASHBOARD/ALLBU flag plus their role. Every
        // other module needs SDAdmin, or its role with the module enabled.
        for (String module : this.defaultModules) {
            // A module is listed only when the current user may see it
            if ("Project".equals(module) && this.sdpBridge != null && this.sdpBridge.isUserAllowedToViewProjectsTab()
                    || !"Project".equals(module) && !"MSP_Executive".equals(module) && !"AllBU".equals(module)
                        && !"AllBUAccountContract".equals(module)
                        && (isSDAdmin || ServiceDeskUtil.getInstance().isUserContainsRole(this.moduleVsRoleMapping.get(module))
                            && ServiceDeskUtil.getInstance().isModuleEnabled(this.moduleNameVsNormalizedNameMapping.get(module)))
                    || "MSP_Executive".equals(module)
                        && ServiceDeskUtil.getInstance().isUserContainsRole(this.moduleVsRoleMapping.get(module))
                    || ("AllBU".equals(module) || "AllBUAccountContract".equals(module))
                        && ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("ENABLEDDASHBOARD", "ALLBU")
                        && ServiceDeskUtil.getInstance().isUserContainsRole(this.moduleVsRoleMapping.get(module))) {
                // Each listed module must have an entry in moduleWiseDashboardWidgetMap, or
                // isEmpty below fails on null.
                Map<Integer, DashBoardWidgetDetailsEnum> widgetEnumMap = this.moduleWiseDashboardWidgetMap.get(module);
                if (!widgetEnumMap.isEmpty()) {
                    JSONObject moduleDataJson = new JSONObject();
                    defaultWidgetDetails.put(moduleDataJson);
                    moduleDataJson.put(moduleKey, module);
                    JSONArray moduleReportDetailJson = new JSONArray();
                    moduleDataJson.put(detailsKey, moduleReportDetailJson);
                    Iterator<Map.Entry<Integer, DashBoardWidgetDetailsEnum>> itr = widgetEnumMap.entrySet().iterator();

                    while(itr.hasNext()) {
                        Map.Entry<Integer, DashBoardWidgetDetailsEnum> entry = itr.next();
                        JSONObject reportDetails;
                        Number moduleId;
                        long reportIdFromEnum;
                        HashSet prevSelectedWidgets;
                        // Both branches build the same entry; the only difference is the
                        // WorkStations/Software filter outside IT helpdesk.
                        if (MDHSettings.getInstance().isITHelpdesk()) {
                            reportDetails = new JSONObject();
                            moduleReportDetailJson.put(reportDetails);
                            reportDetails.put(nameStr, entry.getValue().name());
                            reportDetails.put(idKeyName, entry.getKey());
                            reportDetails.put(displayNameKey, entry.getValue().getI18nKey());
                            reportDetails.put(displayParams, entry.getValue().getI18nParam());
                            // moduleNames and moduleIds are parallel lists: the id of a module
                            // sits at the same index as its name.
                            moduleId = this.moduleIds.get(this.moduleNames.indexOf(module));
                            // The key is widened to long so contains compares Long with Long; an
                            // Integer 3 is not equal to a Long 3.
                            reportIdFromEnum = ((Number)entry.getKey()).longValue();
                            prevSelectedWidgets = moduleVsSelectedWidgets.get(moduleId);
                            // is_selected is only ever written as true; an absent key means the
                            // widget was not selected.
                            if (prevSelectedWidgets != null && prevSelectedWidgets.contains(reportIdFromEnum)) {
                                reportDetails.put(isSelectedKey, true);
                            }
                        } else {
                            // Outside IT helpdesk the workstation and software widgets are not offered
                            String match = entry.getValue().name().toString();
                            if (!match.equals("WorkStations") && !match.equals("Software")) {
                                reportDetails = new JSONObject();
                                moduleReportDetailJson.put(reportDetails);
                                reportDetails.put(nameStr, entry.getValue().name());
                                reportDetails.put(idKeyName, entry.getKey());
                                reportDetails.put(displayNameKey, entry.getValue().getI18nKey());
                                reportDetails.put(displayParams, entry.getValue().getI18nParam());
                                moduleId = this.moduleIds.get(this.moduleNames.indexOf(module));
                                reportIdFromEnum = ((Number)entry.getKey()).longValue();
                                prevSelectedWidgets = moduleVsSelectedWidgets.get(moduleId);
                                if (prevSelectedWidgets != null && prevSelectedWidgets.contains(reportIdFromEnum)) {
                                    reportDetails.put(isSelectedKey, true);
                                }
                            }
                        }
                    }
                }
            }
        }

        return defaultWidgetDetails;
    }

    public JSONObject getDashboardWidgetJsonForView( HttpServletRequest request,long dashboardViewId, String siteId, SDResourceBundle bnd) throws Exception {
        // Access is granted if the user may view the report or the dashboard is widget-shared.
        if (!this.isUserPermittedToViewReport(dashboardViewId) && !this.isWidgetSharedDashboard(String.valueOf(dashboardViewId))) {
            clearPermittedViewsCache();
            throw new NoPermissionException("User do not have permission to access the Managerial Dashboard View report : " + dashboardViewId);
        } else {
            DataObject dashboardViewDO = this.getManagerialDashboardReportsDObj();
            Long dvdID;
            if (dashboardViewDO != null && !dashboardViewDO.isEmpty()) {
                String dvdIdString = this.getDVDID(String.valueOf(dashboardViewId));
                // parseLong throws if the DVDID lookup returns null or a non-numeric string.
                dvdID = Long.parseLong(dvdIdString);
                Criteria crit = new Criteria(new Column("ManagerialDashboardDetails", "DVDID"), dvdID, 0);
                Row viewDefinitionRow = dashboardViewDO.getRow("DashboardViewDefinition", crit);
                long createdBy = viewDefinitionRow.getLong("CREATEDBY");
                long userId = ServiceDeskUtil.getInstance().getUserId();
                List defaultWidgets = new ArrayList();
                List customReports = new ArrayList();
                List customAppWidgets = new ArrayList();
                String viewName = (String)dashboardViewDO.getRow("DashboardViewDefinition", crit).get("VIEWNAME");
                Row dashboardDetailsRow = dashboardViewDO.getRow("ManagerialDashboardDetails", crit);
                Object dvdid = dashboardDetailsRow.get("DVDID");
                Criteria dvdidCrit = new Criteria(new Column("DashboardViewToReportMapping", "DVDID"), dvdid, 0);
                Iterator mappingRowsItr = dashboardViewDO.getRows("DashboardViewToReportMapping", dvdidCrit);
                long viewOption = (Long)dashboardDetailsRow.get("VIEWOPTION");
                boolean isAdminUser = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin");
                // Owners of private views, executive views and admins get every widget instead of only the configured ones
                boolean includeAllWidgets = viewOption == 1L && createdBy == userId || viewOption == 5L || isAdminUser;
                // VIEWOPTION 2 and 5 are treated as executive dashboards, the same pair as in the
                // edit data.
                boolean isExecutiveDashboard = viewOption == 2L || viewOption == 5L;
                JSONObject hasReportsJson = new JSONObject();
                JSONObject completeWidgetDetails = new JSONObject();
                // Widget-shared dashboards skip filling the lists, so they return empty widget
                // arrays and both has-reports flags false.
                if (!this.isWidgetSharedDashboard(String.valueOf(dashboardViewId))) {
                    hasReportsJson = includeAllWidgets ? this.addAllWidgetsIntoList(request, mappingRowsItr, Long.valueOf(dashboardViewId), siteId, bnd, defaultWidgets, customReports, customAppWidgets, isExecutiveDashboard) : this.addConfiguredWidgetsIntoList(mappingRowsItr, Long.valueOf(dashboardViewId), siteId, bnd, defaultWidgets, customReports, customAppWidgets);
                    if (!includeAllWidgets) {
                        // In the configured path the table/graph entry is expected to be the last
                        // element of defaultWidgets. It is moved to its own key and removed, so
                        // default_widgets holds only the rest.
                        int tgIndex = defaultWidgets.size() - 1;
                        completeWidgetDetails.put("TableGraphWidgets", defaultWidgets.get(tgIndex));
                        defaultWidgets.remove(tgIndex);
                    }
                }

                completeWidgetDetails.put("default_widgets", new JSONArray(defaultWidgets));
                completeWidgetDetails.put("custom_report", new JSONArray(customReports));
                completeWidgetDetails.put("custom_widget", new JSONArray(customAppWidgets));
                completeWidgetDetails.put("name", viewName);
                completeWidgetDetails.put("id", dashboardViewId);
                // optBoolean gives false when the key is absent, e.g. when no widgets were loaded.
                completeWidgetDetails.put("hasRequestModuleReports", hasReportsJson.optBoolean("hasRequestModuleReports"));
                completeWidgetDetails.put("hasChangeModuleReports", hasReportsJson.optBoolean("hasChangeModuleReports"));
                // shareType carries the raw VIEWOPTION number, not a label.
                completeWidgetDetails.put("shareType", viewOption);
                return completeWidgetDetails;
            } else {
                return new JSONObject();
            }
        }
    }

}
