package com.calvodex.servicedesk.dashboard.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NoPermissionException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerialDashBoardUtil {
    
    private static Logger logger = Logger.getLogger(ManagerialDashBoardUtil.class.getName());
    
    private final String[] defaultViewNames = this.getDefaultViewNamesForInit();
    
    private final String[] defaultViewI18nKeys = this.getDefaultViewI18nKeysForInit();
    
    /**
     * Builds one JSON entry for each default view index and keys it by its display order. An entry
     * with an order id already in the map replaces the earlier one.
     */
    private void addDefaultViewDetailsIntoMap(Map<Integer, JSONObject> orderIdVsJsonMap, List<Integer> defaultViewPointers, List<String> reorderedDashboardIds, HashSet<String> selectedViews, AtomicInteger prevMaxOrderId, SDResourceBundle bnd) throws Exception {
        for (int viewPos : defaultViewPointers) {
            JSONObject detailJson = new JSONObject();
            detailJson.put("name", bnd.getString(this.defaultViewI18nKeys[viewPos]));
            String portalShortName = MDHSettings.getInstance().getPortalShortNameForHelpdesk();
            String viewName = this.defaultViewNames[viewPos];
            String portalName = MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk());
            // Facility portals label the asset dashboard with their own key.
            if ("facility".equals(portalShortName) && "assetHome".equals(viewName)) {
                detailJson.put("name", bnd.getString("dashboard.facilityAsset"));
            }
            long dvdid = getDefaultDashboardId(viewName);
            if ("Dashboard1".equals(viewName)) {
                detailJson.put("description", bnd.getString("sdp.dashboard.helpdesk.description"));
                detailJson.put("dvdid", dvdid);
            } else if ("BirdsView".equals(viewName)) {
                boolean isChgEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule");
                boolean isProbEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule");
                boolean isProbChgEnabled = isProbEnabled && isChgEnabled;
                String description = "";
                if (isProbChgEnabled || isChgEnabled || isProbEnabled) {
                    String title = null;
                    // The name and description depend on which of the change and problem modules
                    // are enabled and which view roles the user holds. With none of these, the
                    // description part is empty and the default name stays.
                    if (isProbChgEnabled && ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems")) {
                        detailJson.put("name", bnd.getString("sdp.home.dashboard.problemchange"));
                        description = bnd.getString("sdp.problem.problems") + " " + bnd.getString("sdp.admin.common.and") + " " + bnd.getString("sdp.header.changes");
                    } else if (isChgEnabled && ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges")) {
                        detailJson.put("name", bnd.getString("sdp.home.dashboard.change"));
                        description = bnd.getString("sdp.header.changes");
                    } else if (isProbEnabled && ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems")) {
                        detailJson.put("name", bnd.getString("sdp.home.dashboard.problem"));
                        description = bnd.getString("sdp.problem.problems");
                    }
                }
                detailJson.put("description", bnd.getString("sdp.dashboard.problemchange.description", new Object[]{portalName, description}));
                detailJson.put("dvdid", dvdid);
            } else if ("assetHome".equals(viewName)) {
                detailJson.put("description", bnd.getString("sdp.dashboard.asset.description", new Object[]{portalName}));
                detailJson.put("dvdid", dvdid);
            } else if ("ProjectHome".equals(viewName)) {
                detailJson.put("description", bnd.getString("sdp.dashboard.project.description"));
                detailJson.put("dvdid", dvdid);
            } else if ("MSP_Executive".equals(viewName)) {
                detailJson.put("description", bnd.getString("sdp.msp.dashboard.description"));
                detailJson.put("dvdid", dvdid);
            } else if ("Customer".equals(viewName)) {
                // This description is a fixed text, not a resource key.
                detailJson.put("description", "Customer");
                detailJson.put("dvdid", dvdid);
            } else if ("AllBU".equals(viewName)) {
                detailJson.put("description", bnd.getString("sdp.admin.departmentsettings.departments.all"));
                detailJson.put("dvdid", dvdid);
            }
            detailJson.put("id", viewName);
            detailJson.put("viewtype", viewName);
            detailJson.put("is_selected", selectedViews.contains(viewName));
            detailJson.put("report_url", this.getReportUrlForDashBoard(viewName));
            detailJson.put("is_executive_view", false);
            detailJson.put("shared_to_all_tech", false);
            detailJson.put("isshared", false);
            detailJson.put("is_default_view", true);
            JSONObject modifiedByJson = new JSONObject();
            // created_by is stored before it is filled. The later puts still show in detailJson
            // because the JSONObject is held by reference.
            detailJson.put("created_by", modifiedByJson);
            // An id of -1 with the name "System" marks a built-in view.
            modifiedByJson.put("id", -1);
            modifiedByJson.put("name", "System");
            int viewOrder = this.getOrderIdOfViewJson(viewName, reorderedDashboardIds, prevMaxOrderId);
            orderIdVsJsonMap.put(viewOrder, detailJson);
        }
    }
    
    protected String getReportUrlForDashBoard(String viewName) {
        return "/DashBoard.do?action=getConfig&viewType=" + viewName;
    }
    
    // Looks up the id of the system-created dashboard view with the given name; -1 when none is found
    public long getDefaultDashboardId(String name) {
        // Returns -1 when no view matches or the lookup fails.
        long dvdid = -1L;
        try {
            DataObject dobj = this.getManagerialDashboardReportsDObj();
            if (dobj != null && !dobj.isEmpty()) {
                Criteria nameCriteria = new Criteria(Column.getColumn("DashboardViewDefinition", "VIEWNAME"), (Object)name, 0);
                // Only views created by the system user match, so a user view with the same name
                // is ignored.
                Criteria createdByCriteria = new Criteria(Column.getColumn("DashboardViewDefinition", "CREATEDBY"), ServiceDeskUtil.getInstance().getSystemUser(), 0);
                Row row = dobj.getRow("DashboardViewDefinition", nameCriteria.and(createdByCriteria));
                if (row != null) {
                    dvdid = row.getLong("DVDID");
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return dvdid;
    }
    
    public String getDashboardViewName(Long dashboardViewId) throws Exception {
        DataObject dobj = this.getManagerialDashboardReportsDObj();
        if (dobj != null && !dobj.isEmpty()) {
            // The details-table criteria selects the linked definition row. The method returns
            // null if there is none or the lookup fails.
            Criteria crit = new Criteria(new Column("ManagerialDashboardDetails", "MDVID"), (Object)dashboardViewId, 0);
            Row definitionRow = null;
            try {
                definitionRow = dobj.getRow("DashboardViewDefinition", crit);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            if (definitionRow != null) {
                return (String)definitionRow.get("VIEWNAME");
            }
            return null;
        }
        return null;
    }
    
    public long addDashboardView(HttpServletRequest request, JSONObject inputJSON) throws Exception {
        // The name must be non-blank and reports must be a non-empty array. Otherwise -1 is
        // returned and nothing is created.
        if (inputJSON != null && !"".equals(inputJSON.optString("name").trim())) {
            JSONArray moduleSpecificDetailArr = inputJSON.optJSONArray("reports");
            if (moduleSpecificDetailArr != null && moduleSpecificDetailArr.length() != 0) {
                DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
                String viewNameInput = inputJSON.optString("name").trim();
                if (this.isViewNameAlreadyExist(dobj, viewNameInput, null)) {
                    logger.log(Level.WARNING, "Given ViewName {0} is already exists. Give an unique name", viewNameInput);
                    return -1L;
                }
                Row dvdRow = new Row("DashboardViewDefinition");
                dvdRow.set("VIEWNAME", viewNameInput);
                String desc = inputJSON.optString("description").trim();
                if (!desc.isEmpty()) {
                    // Descriptions are cut to 250 characters. For example, a 300-character text
                    // keeps its first 250.
                    desc = (desc.length() > 250) ? desc.substring(0, 250) : desc;
                    dvdRow.set("DESCRIPTION", desc);
                }
                dvdRow.set("CREATEDBY", ServiceDeskUtil.getInstance().getUserId());
                dobj.addRow(dvdRow);
                // This id links the details row and the report mappings to the new definition row
                // inside the same DataObject.
                Object viewDefinitionId = dvdRow.get("DVDID");
                Row dashboardViewRow = new Row("ManagerialDashboardDetails");
                dashboardViewRow.set("DVDID", viewDefinitionId);
                List<Long> tableGraphWidgets = new ArrayList<>();
                boolean hasReports = this.addWidgetReportsToDataObject(request, dobj, dashboardViewRow.get("MDVID"), viewDefinitionId, dobj, moduleSpecificDetailArr, tableGraphWidgets);
                // Returns before anything is written when no listed widget or report is valid.
                if (!hasReports) {
                    logger.log(Level.WARNING, "Input JSON should have atleast one valid widgetid/reportid for the View");
                    return -1L;
                }
                // Non-admin users never get VIEWOPTION set here.
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) {
                    boolean isExecutiveView = inputJSON.optBoolean("is_executive_view");
                    boolean isSharedToAllTech = inputJSON.optBoolean("shared_to_all_tech");
                    boolean shared = inputJSON.optBoolean("isshared") && inputJSON.optJSONArray("share_info") != null;
                    // share_info is used only when the view is not already shared to all
                    // technicians. The result reports whether any share was actually added.
                    if (!isSharedToAllTech && shared) {
                        shared = this.addSharingInfoToDataObject(viewDefinitionId, dobj, inputJSON.optJSONArray("share_info"), isExecutiveView);
                    }
                    // Encodes the sharing mode: executive and shared is 2, executive and not
                    // shared is 5, shared to all technicians is 3, shared to specific users or
                    // roles is 4, and private is 1.
                    long viewOption = isExecutiveView ? (shared ? 2L : 5L) : (isSharedToAllTech ? 3L : (shared ? 4L : 1L));
                    dashboardViewRow.set("VIEWOPTION", viewOption);
                }
                dobj.addRow(dashboardViewRow);
                DataObject addedDObj = ResourcesUtil.getInstance().add(dobj);
                // The definition id is read again after add, for the widgets collected while
                // adding reports.
                this.setDashboardId(tableGraphWidgets, dvdRow.getLong("DVDID"));
                this.emptyDashboardViewCache();
                Long addedViewId = (Long)addedDObj.getRow("ManagerialDashboardDetails").get("MDVID");
                this.addIntoUserSelectedViewCache(addedViewId);
                this.updateExternalUrlInfoViewName(addedViewId);
                // The column count must lie in 1..4, or 1..6 for MSP/SCP. Anything else, including
                // a missing value, becomes 2. For example, 5 on a non-MSP setup becomes 2.
                int max_cols = inputJSON.optInt("max_cols", -1);
                int noOfCols = 4;
                if (ServiceDeskUtil.isMSPOrSCP()) {
                    noOfCols = 6;
                }
                if (max_cols < 1 || max_cols > noOfCols) {
                    max_cols = 2;
                }
                int min_height = inputJSON.optInt("min_height", 300);
                Long ownerOfView = this.getDashboardViewOwner(addedViewId);
                String viewName = "DashboardView_" + addedViewId;
                this.saveNumberOfColumns(addedViewId, ownerOfView, viewName, max_cols, min_height);
                // The UpdateWidgetDimension attribute is present only while the new layout is
                // saved.
                if (request.getParameter("new_config") != null) {
                    request.setAttribute("UpdateWidgetDimension", true);
                    this.saveCustomization(request, addedViewId, request.getParameter("new_config"));
                    request.removeAttribute("UpdateWidgetDimension");
                }
                ServiceDeskUtil.getInstance().populateSystemLog("Dashboard", "", "Dashboard View \"" + getInstance().getDashboardViewName(addedViewId) + "\" created", "", 2, 1);
                return addedViewId;
            }
        }
        return -1L;
    }
    
    private void addIntoUserSelectedViewCache(Long viewId) {
        try {
            // Appends the new view to the user's selected views and stores the whole list again.
            List userSelectedViews = this.getUserSelectedViewIdList();
            userSelectedViews.add(viewId.toString());
            this.insertUserPreferenceQueryId(userSelectedViews, "DASHBOARD-USER-SELECTEDVIEWS");
        }
        catch (Exception ee) {
            ee.printStackTrace();
        }
    }
    
    private boolean isViewNameAlreadyExist(DataObject cachedDO, String viewName, Long dashboardViewId) throws Exception {
        // Matches names without regard to case, so "Sales" and "sales" collide.
        Criteria nameCrit = new Criteria(Column.getColumn("DashboardViewDefinition", "VIEWNAME"), (Object)viewName, 0, false);
        if (dashboardViewId != null) {
            Criteria crit = new Criteria(new Column("ManagerialDashboardDetails", "MDVID"), (Object)dashboardViewId, 0);
            // The given id must exist in cachedDO. Otherwise definitionRow is null and the next
            // line throws.
            Row definitionRow = cachedDO.getRow("DashboardViewDefinition", crit);
            Object viewDefinitionId = definitionRow.get("DVDID");
            nameCrit.and(new Criteria(Column.getColumn("DashboardViewDefinition", "DVDID"), viewDefinitionId, 1));
        }
        return cachedDO.getRow("DashboardViewDefinition", nameCrit) != null;
    }
    
    private boolean hasNumberOfColumnsChanged(long ownerOfView, String viewName, int max_cols, int min_height) throws Exception {
        JSONObject dimensionJSON = this.getDashboardDimensionInfo(ownerOfView, viewName);
        int numberOfColumns = -1;
        // If nothing is stored, the column count defaults to -1, so any requested value counts as
        // a change. The height defaults to 300.
        int minheight = 300;
        if (dimensionJSON.has("props")) {
            JSONObject properties = dimensionJSON.getJSONObject("props");
            if (properties.has("max_cols")) {
                numberOfColumns = properties.getInt("max_cols");
            }
            if (properties.has("min_height")) {
                minheight = properties.getInt("min_height");
            }
        }
        return max_cols != numberOfColumns || min_height != minheight;
    }
    
    public void removeDimensionDetailAndSave(long dashboardViewId, int max_cols) throws Exception {
        // Passing min_height 0 means any stored or default height of 300 counts as changed. For
        // example, stored (2, 300) versus a call with max_cols 2 still resaves.
        this.removeDimensionDetailAndSave(dashboardViewId, max_cols, 0);
    }
    
    public void removeDimensionDetailAndSave(long dashboardViewId, int max_cols, int min_height) throws Exception {
        Long ownerOfView = this.getDashboardViewOwner(dashboardViewId);
        String viewName = "DashboardView_" + dashboardViewId;
        if (this.hasNumberOfColumnsChanged(ownerOfView, viewName, max_cols, min_height)) {
            // The old dimension entry is removed before the new one is saved.
            this.removeDashboardDimensionInfo(ownerOfView, viewName);
            this.saveNumberOfColumns(dashboardViewId, ownerOfView, viewName, max_cols, min_height);
        }
    }
    
    public long updateDashboardView(HttpServletRequest request, Long dashboardViewId, JSONObject inputJSON) throws Exception {
        StringBuilder updatedFields = new StringBuilder();
        // A negative id or a missing input returns -1 before the permission check.
        if (dashboardViewId < 0L || inputJSON == null) {
            return -1L;
        }
        // Permission is checked before anything is read or changed.
        if (!this.isUserPermittedToEdit(dashboardViewId)) {
            throw new NoPermissionException("User do not have permission to edit this Dashboard View");
        }
        DataObject dobj = this.getManagerialDashboardReportsDObj();
        // Rows below are changed on this clone, not on the object
        // getManagerialDashboardReportsDObj returned.
        dobj = (DataObject)dobj.clone();
        Criteria crit = new Criteria(new Column("ManagerialDashboardDetails", "MDVID"), (Object)dashboardViewId, 0);
        Row definitionRow = dobj.getRow("DashboardViewDefinition", crit);
        if (definitionRow == null) {
            return -1L;
        }
        List updateTableNames = Arrays.asList("DashboardViewDefinition", "ManagerialDashboardDetails");
        // Only rows of these two tables that are linked to the definition row are written by the
        // final update.
        DataObject updateDObj = dobj.getDataObject(updateTableNames, definitionRow);
        String viewName = inputJSON.optString("name").trim();
        String desc = inputJSON.optString("description").trim();
        if (!viewName.isEmpty() || !desc.isEmpty()) {
            if (!viewName.isEmpty()) {
                // A change only in letter case skips the duplicate check. The check itself ignores
                // case.
                if (!viewName.equalsIgnoreCase((String)definitionRow.get("VIEWNAME")) && this.isViewNameAlreadyExist(dobj, viewName, dashboardViewId)) {
                    logger.log(Level.WARNING, "Given ViewName {0} is already exists. Give an unique name", viewName);
                    return -1L;
                }
                definitionRow.set("VIEWNAME", viewName);
            }
            if (!desc.isEmpty()) {
                desc = ((desc.length() > 250) ? desc.substring(0, 250) : desc);
                definitionRow.set("DESCRIPTION", desc);
            }
            updateDObj.updateRow(definitionRow);
        }
        Object viewDefinitionId = definitionRow.get("DVDID");
        long createdByUserId = (long)definitionRow.get("CREATEDBY");
        // Sharing is changed only by SDAdmin or SDSiteAdmin, and only when isshared or
        // shared_to_all_tech is sent.
        if ((ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) && (inputJSON.has("isshared") || inputJSON.has("shared_to_all_tech"))) {
            Row dashboardViewRow = dobj.getRow("ManagerialDashboardDetails", crit);
            long prevViewOption = (long)dashboardViewRow.get("VIEWOPTION");
            boolean isExecutiveView = inputJSON.optBoolean("is_executive_view");
            // Works out the new sharing mode the same way as in addDashboardView, with two
            // differences. If share_info is absent or null, the mode becomes 1. If share_info is
            // an empty array, the previous mode is kept. For example, a non-executive view with
            // shared_to_all_tech false and an empty share_info array keeps a previous mode of 4.
            long modifiedViewOption = isExecutiveView ? (inputJSON.optBoolean("isshared") ? 2L : 5L) : (inputJSON.optBoolean("shared_to_all_tech") ? 3L : (inputJSON.isNull("share_info") ? 1L : ((inputJSON.optJSONArray("share_info").length() == 0) ? prevViewOption : 4L)));
            // Only the creator may turn a view private. For anyone else, the stored mode and share
            // entries are left as they are.
            boolean restrictNonOwner = modifiedViewOption == 1L && createdByUserId != ServiceDeskUtil.getInstance().getUserId();
            if (restrictNonOwner) {
                logger.log(Level.WARNING, "Stopped to change share permission from {0} to Private due to non-owner access", prevViewOption);
            }
            else {
                if (!inputJSON.isNull("share_info")) {
                    // Old share entries are deleted in the database right away, before the rebuilt
                    // ones are committed with updateDObj.
                    this.removeSharedInfoDataFromDB(viewDefinitionId);
                    boolean shared = this.addSharingInfoToDataObject(viewDefinitionId, updateDObj, inputJSON.optJSONArray("share_info"), isExecutiveView);
                    // The mode is recomputed from what was actually added. An executive view with
                    // no share added drops to 5, and a non-executive view with shares becomes 4.
                    // Otherwise the mode computed above stands.
                    modifiedViewOption = ((isExecutiveView && !shared) ? 5L : ((shared && !isExecutiveView) ? 4L : modifiedViewOption));
                }
                else if (modifiedViewOption != 4L) {
                    this.removeSharedInfoDataFromDB(viewDefinitionId);
                }
                dashboardViewRow.set("VIEWOPTION", modifiedViewOption);
                updateDObj.updateRow(dashboardViewRow);
            }
            // Modes 2 and 5 add no text to the log entry.
            String share_mode = (modifiedViewOption == 1L) ? "Sharing mode changed to \"private\"." : ((modifiedViewOption == 3L) ? "Sharing mode changed to \"public\"." : ((modifiedViewOption == 4L) ? "Shared to specific user(s)/ organization role(s)." : ""));
            updatedFields = updatedFields.append(share_mode);
        }
        if (inputJSON.has("reports")) {
            List<Long> tableGraphWidgets = new ArrayList<>();
            boolean hasReports = this.addWidgetReportsToDataObject(request, updateDObj, dashboardViewId, viewDefinitionId, updateDObj, inputJSON.optJSONArray("reports"), tableGraphWidgets);
            if (!hasReports) {
                logger.log(Level.WARNING, "Input JSON should have atleast one valid widgetid/reportid for the View. we are retaining the previous reports as no valid reportids in input_data");
            }
            else {
                Criteria delCrit = new Criteria(new Column("DashboardViewToReportMapping", "DVDID"), viewDefinitionId, 0);
                // Old report mappings are deleted directly in the database. This happens only
                // after the new list was accepted, so an invalid list leaves the previous reports
                // in place.
                ResourcesUtil.getInstance().delete(delCrit);
                if (request.getParameter("new_config") == null) {
                    // A new report set invalidates the saved widget layout, unless the request
                    // carries a new one in new_config.
                    this.removeCustomizationDimentions(createdByUserId, "DashboardView_" + dashboardViewId);
                }
            }
            updatedFields = updatedFields.append(" Reports added or updated.");
        }
        ResourcesUtil.getInstance().update(updateDObj);
        this.emptyDashboardViewCache();
        int max_cols = inputJSON.optInt("max_cols", -1);
        int noOfCols = 4;
        if (ServiceDeskUtil.isMSPOrSCP()) {
            noOfCols = 6;
        }
        if (max_cols < 1 || max_cols > noOfCols) {
            max_cols = 2;
        }
        if (request.getParameter("new_config") != null) {
            request.setAttribute("UpdateWidgetDimension", true);
            this.saveCustomization(request, dashboardViewId, request.getParameter("new_config"));
            request.removeAttribute("UpdateWidgetDimension");
        }
        else {
            int min_height = inputJSON.optInt("min_height", 300);
            // Uses the raw input, not the clamped value. If max_cols is absent or zero, the view's
            // current column count is kept.
            max_cols = inputJSON.optInt("max_cols");
            if (max_cols == 0) {
                max_cols = this.getDashboardNumberOfColumns(dashboardViewId);
            }
            this.removeDimensionDetailAndSave(dashboardViewId, max_cols, min_height);
        }
        ServiceDeskUtil.getInstance().populateSystemLog("Dashboard", "", "Dashboard view \"" + getInstance().getDashboardViewName(dashboardViewId) + "\" updated. " + updatedFields.toString(), "", 2, 2);
        return dashboardViewId;
    }
    
}
