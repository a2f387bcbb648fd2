package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerSynchronized;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.apifw.generate.APIMatrixReportGenerator;
import com.calvodex.servicedesk.reports.apifw.generate.APITabularReportGenerator;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.utils.WidgetUtil;
import com.zoho.authentication.AuthenticationUtil;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NoPermissionException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerialDashBoardUtil {

    private static Logger logger = Logger.getLogger(ManagerialDashBoardUtil.class.getName());
    private Map<String, Map<Integer, DashBoardWidgetDetailsEnum>> moduleWiseDashboardWidgetMap = null;
    public List<String> moduleNames = null;
    public List<Number> moduleIds = null;
    private final String base_url;
    private HashMap<String, String> moduleVsRoleMapping = null;
    private HashMap<String, String> moduleNameVsNormalizedNameMapping = null;
    private HashMap<String, DashBoardWidgetDetailsEnum> dashboardReportNameVsWidgetEnumMap = null;
    public HashMap<Integer, String> dashboardwidgetIdVsModuleName = null;
    private DashboardReportAccessValidator defaultReportValidator = null;
    private DashboardReportAccessValidator customReportValidator = null;

    /**
     * Lays out the first saved customization on a grid. Default widgets go first, then custom
     * report widgets, then custom app widgets, so this order fixes their positions. Each entry is
     * [row, column, size, size]. Columns run from 1 to numberOfColumns - 1. With numberOfColumns =
     * 4, max_cols is 3 and the cursor wraps to column 1 of the next row after column 3.
     */
    private void saveIntialDashboardCustomization(HttpServletRequest request, Map<String, JSONObject> typeVsDimensionJson, Long dashboardViewId, List<Long> defaultWidgetIds, List<String> customWidgetReportIds, List<String> customAppWidgetIds, int row, int col, int numberOfColumns, int minHeight, JSONObject widgetNameIDMapping) throws Exception {
        JSONObject newConfig = new JSONObject(); // new configuration that needs to be saved
        JSONObject prop = new JSONObject();
        prop.put("max_cols", numberOfColumns - 1);
        prop.put("min_height", minHeight);
        newConfig.put("properties", prop);
        JSONObject removedWidgetDimJson = new JSONObject();
        // The caller's map is changed here, so it also sees the "RemovedWidgets" entry.
        typeVsDimensionJson.put("RemovedWidgets", removedWidgetDimJson);
        for (Long widId : defaultWidgetIds) {
        	// getString throws if widgetNameIDMapping has no "DrillDownAnalysis" key, so the
        	// mapping must always carry it.
        	if(widId.toString().equals(widgetNameIDMapping.getString("DrillDownAnalysis"))) {
        	    // This widget always starts a row: it moves to a new row unless the cursor is
        	    // already at column 1. Its last entry is numberOfColumns - 1 instead of 1.
        	    row = col > 1 ? row+1 : row;
        	    col = 1;
        		removedWidgetDimJson.put(widId.toString(), new JSONArray().put(row).put(col).put(2).put((numberOfColumns - 1)));
        	}
        	else {
	            // Where need3XHeight holds, the last size entry is 3 instead of 1.
	            if (need3XHeight(widId.toString(), minHeight)) {
	                removedWidgetDimJson.put(widId.toString(), new JSONArray().put(row).put(col).put(1).put(3));
	            } else {
	                removedWidgetDimJson.put(widId.toString(), new JSONArray().put(row).put(col).put(1).put(1));
	            }
        	}
            // Every widget, the drill-down one included, moves the cursor by one column.
            col++;
            if (col == numberOfColumns) {
                row++;
                col = 1;
            }
        }
        for (String customWidReportId : customWidgetReportIds) {
            if (need3XHeight(customWidReportId, minHeight)) {
                removedWidgetDimJson.put(customWidReportId, new JSONArray().put(row).put(col).put(1).put(3));
            } else {
                removedWidgetDimJson.put(customWidReportId, new JSONArray().put(row).put(col).put(1).put(1));
            }
            col++;
            if (col == numberOfColumns) {
                row++;
                col = 1;
            }
        }
        for (String customAppWidId : customAppWidgetIds) {
            removedWidgetDimJson.put(customAppWidId, new JSONArray().put(row).put(col).put(1).put(1));
            col++;
            if (col == numberOfColumns) {
                row++;
                col = 1;
            }
        }
        // Copies the type-to-dimension map into the saved "diminfo". The external widget sections
        // always start empty.
        JSONObject diminfoJSON = new JSONObject(typeVsDimensionJson);
        diminfoJSON.put("ExternalWidgets", new JSONObject());
        diminfoJSON.put("NewExternalWidgets", new JSONObject());
        newConfig.put("diminfo", diminfoJSON);

        JSONObject urlInfoJson = getExternalUtlInfoJson(dashboardViewId);
        newConfig.put("urlinfo", urlInfoJson);
        logger.log(Level.FINE, "Storing the default customization {0} for DashboardView : {1}", new Object[]{newConfig, dashboardViewId});
        saveCustomization(request, dashboardViewId, newConfig.toString());
    }

    /**
     * Any exception is printed and swallowed, so the caller may get a partly filled object.
     * Without a reportWidRow the widget is "private" and has no dashboardTab.
     */
    private JSONObject getCustomWidgetInfoJson(Row widgetRow, Row reportWidRow, Long dashboardViewId, String reportMappingId, Long reportId) {
        JSONObject customWidgetDetailsJson = new JSONObject();
        try {
            String widgetIdStr = widgetRow.get("WIDGETID").toString();
            // Combined id, e.g. widget 12 with report 3001 gives "12_3001".
            String widgetReportStr = widgetIdStr + "_" + reportId.toString();
            customWidgetDetailsJson.put("isgraph", true);
            customWidgetDetailsJson.put("widgetid", widgetIdStr);
            customWidgetDetailsJson.put("url", base_url + "&custom_report=true&viewId=" + dashboardViewId + "&reportMappingId=" + reportMappingId);
            customWidgetDetailsJson.put("customwidgetid", widgetReportStr);
            customWidgetDetailsJson.put("showdelete", String.valueOf(WidgetUtil.getInstance().canShowEditButton(reportId)));
            String widgetAccessPermission = "private";
            if (reportWidRow != null) {
                Boolean isPublic = (Boolean) reportWidRow.get("ISPUBLIC");
                if (isPublic) {
                    widgetAccessPermission = "public";
                }
            }
            if (reportWidRow != null) {
                customWidgetDetailsJson.put("dashboardTab", reportWidRow.getString("DASHBOARDTAB"));
            }
            customWidgetDetailsJson.put("widgettype", widgetAccessPermission);
            String widgetType = (String) widgetRow.get("TYPE");
            customWidgetDetailsJson.put("widget_displayname", widgetRow.get("WIDGETNAME").toString());
            customWidgetDetailsJson.put("reportid", reportId.toString());
            customWidgetDetailsJson.put("reporttype", widgetType);
            customWidgetDetailsJson.put("module", "CustomReport");
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return customWidgetDetailsJson;
    }

    private class WidgetReportModuleMapping {

        private Long widgetId = null;
        private Long reportId = null;
        /**
         * -1 means the module id was not found in moduleIds.
         */
        private int moduleIdx = -1;

        public WidgetReportModuleMapping(Long wid, Long rid, int idx) {
            widgetId = wid;
            reportId = rid;
            moduleIdx = idx;
        }

        public Long getWidgetId() {
            return widgetId;
        }

        public Long getReportId() {
            return reportId;
        }

        public int getModuleIndex() {
            return moduleIdx;
        }
    }

    private interface DashboardReportAccessValidator {
        boolean isPermitted(String moduleName, Long userId, Number widgetId, Number reportId);
    }

    /**
     * @param dashboardViewId
     * @param mappingIdOrWidgetPointer Can be MappingId / "-1_moduleId_widgetId_reportId"
     */
    private WidgetReportModuleMapping getWidgetMappingData(String mappingIdOrWidgetPointer, long dashboardViewId) throws Exception {
        // Returns null when there is no report data or no detail row for this view. The caller
        // treats that as "no chart".
        DataObject dobj = getManagerialDashboardReportsDObj();
        if (dobj == null || dobj.isEmpty()) {
            return null;
        }
        Criteria crit = new Criteria(new Column("ManagerialDashboardDetails", "MDVID"), dashboardViewId, 0);
        Row dboardDetailsRow = dobj.getRow("ManagerialDashboardDetails", crit);
        if (dboardDetailsRow == null) {
            return null;
        }
        Long widgetId, reportId;
        int pos;
        // A pointer starts with -1 and has the form -1_moduleId_widgetId[_reportId]. Anything else
        // is parsed as a numeric mapping id of this view's DVDID.
        if (!mappingIdOrWidgetPointer.startsWith("-1")) {
            Object dvdid = dboardDetailsRow.get("DVDID");
            Criteria idCrit = new Criteria(new Column("DashboardViewToReportMapping", "DVDID"), dvdid, 0);
            idCrit = idCrit.and(new Criteria(new Column("DashboardViewToReportMapping", "ID"), Long.parseLong(mappingIdOrWidgetPointer), 0));
            Row reportMappingRow = dobj.getRow("DashboardViewToReportMapping", idCrit);
            widgetId = (Long) reportMappingRow.get("WIDGETID");
            reportId = (Long) reportMappingRow.get("REPORTID");
            // The module index is not checked on this path and may be -1, in which case the caller
            // returns null.
            pos = moduleIds.indexOf(reportMappingRow.get("MODULEID"));
        } else {
            String[] dataArr = mappingIdOrWidgetPointer.split("_");
            // indexOf compares with equals, so moduleIds must hold Long values for a parsed Long
            // to match.
            pos = moduleIds.indexOf(Long.parseLong(dataArr[1]));
            if ((pos < 0) || (pos >= moduleIds.size())) {
                throw new Exception("Unsupported moduleID : " + dataArr[1]);
            }
            widgetId = Long.parseLong(dataArr[2]);
            // "-1_5_3" yields widget 3 with no report id, and "-1_5_3_3001" adds report 3001.
            reportId = dataArr.length == 4 ? Long.parseLong(dataArr[3]) : null;
        }
        return new WidgetReportModuleMapping(widgetId, reportId, pos);
    }

    /**
     *
     * @param dashboardViewId
     * @param mappingIdOrWidgetPointer Can be MappingId / "-1_moduleId_widgetId"
     * @return JSONObject containing graphType and chartData
     * @throws Exception
     */
    public JSONObject getChartDataForDashboardViewReport(HttpServletRequest request, long dashboardViewId, String mappingIdOrWidgetPointer) throws Exception {
        // Checked before any lookup, so a user without view access learns nothing about the
        // mappings.
        if (!isUserPermittedToViewReport(dashboardViewId)) {
            throw new NoPermissionException("User do not have permission to access the Managerial Dashboard View report : " + dashboardViewId);
        }
        WidgetReportModuleMapping wrm = getWidgetMappingData(mappingIdOrWidgetPointer, dashboardViewId);
        if(wrm == null) {
        	return  new JSONObject();
        }
        int pos = wrm.getModuleIndex();
        Long widgetId = wrm.getWidgetId();
        Long reportId  = wrm.getReportId();
        HashMap hash = APIReportData.getInstance().getReportInformation(reportId);
        boolean isAPISupportNeeded;
        JSONObject resultJSON = null;
        // If the module index is -1, nothing is generated and null is returned.
        if (pos > -1) {
            String moduleName = moduleNames.get(pos);
            long userId = ServiceDeskUtil.getInstance().getUserId();
            if ("CustomReport".equals(moduleName)) {
                if (!customReportValidator.isPermitted(moduleName, userId, widgetId, reportId)) {
                    throw new NoPermissionException("User do not have permission to access this Managerial Dashboard View report : " + dashboardViewId);
                }
                // Serializes report generation per user. The interned string gives one monitor per
                // user id, and the LoadbalancerSynchronized lock is taken under the same key. The
                // user properties below are keyed only by user id, so two concurrent requests from
                // one user would overwrite each other's reportId and widgetId.
                synchronized (String.valueOf(userId).intern()) {
                    try (LoadbalancerSynchronized lock = new LoadbalancerSynchronized(String.valueOf(userId))) {
                        CoreReportDesigner crd = null;
                        if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                            crd = ReportUtil.getInstance().getDesignerObject(userId, request);
                        } else {
                            crd = DesignerObject.getDesignerObject(userId);
                        }
                        ReportUtil rutil = ReportUtil.getInstance();
                        // Clearing the user properties must come before setting the reportId, or
                        // values from an earlier report would carry over.
                        rutil.clearUserProperties(userId);
                        rutil.setUserReportProperties(userId + "_reportId", new Long(reportId.toString()));
                        Properties prop = rutil.getProperties(request);
                        prop.setProperty("reportId", reportId.toString());
                        prop.setProperty("widgetId", widgetId.toString());
                        crd.fetchAllData(reportId, Locale.getDefault());
                        DataObject customWidgetDO = WidgetUtil.getInstance().getWidgetConfigurationFromCache();
                        String reportType = (String) customWidgetDO.getValue("Widgets", "TYPE", new Criteria(new Column("Widgets", "WIDGETID"), widgetId, 0));
                        if((reportType != null) && reportType.equalsIgnoreCase("Chart")){
                            isAPISupportNeeded = APIReportUtil.getInstance().isAPISupported((Long)hash.get("MODULE_ID"));
                            if(isAPISupportNeeded) {
                                APITabularReportGenerator.getInstance().getChartForWidget(reportId,request,prop,userId);
                            } else {
                                crd.generateChartForWidget(request, prop);
                            }
                            // The chart generators leave the result in the "widgetData" request
                            // attribute.
                            resultJSON = (JSONObject) request.getAttribute("widgetData");
                            // A graph type the user saved, e.g. "Dashboard_Graph_12_3001",
                            // overrides the one generated.
                            String graphTypePrefKey = "Dashboard_Graph_" + widgetId + "_" + reportId;
                            String cachedGraphType = ServiceDeskUtil.getInstance().getUserPreference(request, graphTypePrefKey);
                            if (cachedGraphType != null) {
                                resultJSON.put("graphType", cachedGraphType);
                            }
                        } else if ((reportType != null) && reportType.equalsIgnoreCase("Matrix")) {
                            String folderid = rutil.getFolderID(reportId.toString());
                            String[] folderids = {folderid};
                            request.setAttribute("folderDetails", ReportDataUtil.getInstance().getFolderNames(folderids));
                            request.setAttribute("reportType", "Matrix");
                            isAPISupportNeeded = APIReportUtil.getInstance().isAPISupported((Long)hash.get("MODULE_ID"));
                            if (isAPISupportNeeded) {
                            	APIReportConfig rc = APIReportConfig.getInstance().getAPIReportConfig(reportId);
                                APIMatrixReportGenerator.getInstance().generateReport(rc, request, prop, Long.valueOf(userId), true);
                            } else {
                                crd.generateMatrixReport(request, prop, true);
                            }
                            if (request.getParameter("id") != null) {
                                request.setAttribute("windowId", request.getParameter("id"));
                            }
                            request.setAttribute("isJSPForward", "true");
                            request.setAttribute("forwardPath", "/reports/ReportWidget.jsp");
                        }
                    }
                }
            } else {
                // Default widgets are checked without a report id.
                if (!defaultReportValidator.isPermitted(moduleName, userId, widgetId, null)) {
                    throw new NoPermissionException("User do not have permission to access this Managerial Dashboard View report : " + dashboardViewId);
                }
                DashBoardWidgetDetailsEnum widgetEnum = moduleWiseDashboardWidgetMap.get(moduleName).get(widgetId.intValue());
                // Non-graph widgets are served by forwarding to their original URL, and null is
                // returned.
                if (!widgetEnum.isGraphBasedReport(request.getParameterMap())) {
                    request.setAttribute("isJSPForward", "true");
                    request.setAttribute("forwardPath", widgetEnum.getOrigBaseUrl());
                    return null;
                }
                // A widgetId request parameter takes precedence. Otherwise the module-local id is
                // exposed as the "widgetId" attribute.
                String widgetDefinitionId = request.getParameter("widgetId");
                if (widgetDefinitionId == null) {
                    widgetDefinitionId = widgetId.toString();
                    request.setAttribute("widgetId", widgetDefinitionId);
                }
                String data = DashBoardUtil.getInstance().getJSONData(request);
                // graphType is read from the request only after getJSONData has run on it.
                String graphType = (String) request.getAttribute("graphType");
                Map chartData = new HashMap();
                JSONObject chartDataJson = new JSONObject(data);
                chartData.put("chartData", chartDataJson);
                String displayText = chartDataJson.optString("displayText");
                if (!"".equals(displayText)) {
                    chartDataJson.put("displayText", displayText);
                }
                chartData.put("graphType", graphType);
                chartData.put("isJsonChartData", true);

                resultJSON = new JSONObject(chartData);

                // Remember the chosen widget for the request pie chart and SLA violated widgets
                if ("Request".equals(moduleName) && graphType != null) {
                    Long accountId = AuthenticationUtil.getAccountID();
                    DashBoardWidgetDetailsEnum widEnum=getInstance().getWidgetEnumOfReport(DashBoardUtil.getInstance().getWidgetName(widgetDefinitionId.toString()));
                    if (DashBoardWidgetDetailsEnum.OpenRequestPieChart == widEnum) {
                        ServiceDeskUtil.getInstance().setUserPreference(accountId.longValue(), "DASHBOARD-OPENREQ-PIECHART-WID", widgetDefinitionId);
                    } else if (DashBoardWidgetDetailsEnum.SLAViolatedChart == widEnum) {
                        ServiceDeskUtil.getInstance().setUserPreference(accountId.longValue(), "DASHBOARD-SLA-VIOLATED-WID", widgetDefinitionId);
                    }
                }
            }
        }
        return resultJSON;
    }
 
    public DashBoardWidgetDetailsEnum getWidgetEnumOfReport(String reportName){
    	return dashboardReportNameVsWidgetEnumMap.get(reportName);
    }

    /*
     *  Admins, the shared user, or a user holding one of the shared roles of the dashboard view can view the dashboard.
     */
    protected boolean isDashboardViewShared(Iterator mappingRowItr, Long userId) throws Exception {
        // Admins and site admins see every view without checking the sharing rows.
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")) {
            return true;
        }
        Map roleDetailsForUser = null;
        // Returns on the first matching row. No rows, or no match, means not shared.
        while (mappingRowItr.hasNext()) {
            Row sharedInfoRow = (Row) mappingRowItr.next();
            String refTable = (String) sharedInfoRow.get("REFERENCE_TABLE");
            Long refId = (Long) sharedInfoRow.get("REFERENCE_ID");
            switch (refTable) {
                case "SDUSER":
                    if (userId.equals(refId)) {
                        return true;
                    }
                    break;
                case "ORGROLE":
                    // ORGROLE rows never grant access here.
                    logger.log(Level.FINE, "ORGROLE is implemented only in HdManagerialDashBoardViewUtil");
                    break;
                case "USERROLE":
                    // Roles are fetched at most once, and only when a USERROLE row is reached.
                    if (roleDetailsForUser == null) {
                        roleDetailsForUser = ServiceDeskUtil.getInstance().getAssociatedRolesForUser(userId);
                    }
                    if (roleDetailsForUser.containsKey(refId)) {
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * Throws for a module with no supported widgets. The returned map is a read-only view ordered
     * by widget id.
     */
    public Map<Integer, DashBoardWidgetDetailsEnum> getIdVsDashboardEnumMapForModule(String moduleName) throws Exception {
        Map<Integer, DashBoardWidgetDetailsEnum> idVsEnumMap = moduleWiseDashboardWidgetMap.get(moduleName);
        if (idVsEnumMap == null) {
            logger.log(Level.FINE, "Given moduleName : {0} is not supported. Supported ModuleNames are : {1}", new Object[]{moduleName, moduleWiseDashboardWidgetMap.keySet()});
            throw new Exception("ModuleName : " + moduleName + " is unsupported");
        }
        return Collections.unmodifiableMap(idVsEnumMap);
    }

    /**
     * Builds every lookup from the enum values, skipping unsupported widgets. Later constants
     * overwrite earlier ones wherever keys collide. That covers a role or normalized name per
     * module, a widget id within a module, and a report name.
     */
    private void initModuleWiseDashboardWidgetMap() {
        moduleWiseDashboardWidgetMap = new HashMap<>();
        moduleVsRoleMapping = new HashMap<>();
        moduleNameVsNormalizedNameMapping = new HashMap<>();
        dashboardReportNameVsWidgetEnumMap = new HashMap<>();
        dashboardwidgetIdVsModuleName = new HashMap<>();
        DashBoardWidgetDetailsEnum[] dashboardEnumVals = DashBoardWidgetDetailsEnum.values();
        for (DashBoardWidgetDetailsEnum widgetEnum : dashboardEnumVals) {
            if (!widgetEnum.isUnsupportedWidget()) {
                String moduleName = widgetEnum.getModuleName();
                moduleVsRoleMapping.put(moduleName, widgetEnum.getModuleRoleName());
                moduleNameVsNormalizedNameMapping.put(moduleName, widgetEnum.getModuleNormalizedName());
                int widgetIdInModule = widgetEnum.getWidgetIdInModule();
                Map<Integer, DashBoardWidgetDetailsEnum> idVsEnumMap = moduleWiseDashboardWidgetMap.get(moduleName);
                if (idVsEnumMap == null) {
                    // A TreeMap keeps each module's widgets in ascending id order.
                    idVsEnumMap = new TreeMap<>();
                    moduleWiseDashboardWidgetMap.put(moduleName, idVsEnumMap);
                }
                idVsEnumMap.put(widgetIdInModule, widgetEnum);
                String[] reportNames = widgetEnum.widgetReportNames;
                for (String reportName : reportNames) {
                    dashboardReportNameVsWidgetEnumMap.put(reportName, widgetEnum);
                }
                // Keyed by widget id alone, so when two modules share an id, the last enum
                // constant's module wins.
                dashboardwidgetIdVsModuleName.put(widgetIdInModule, moduleName);
            }
        }
        logger.log(Level.FINE, "moduleWiseDashboardWidgetMap = {0}", moduleWiseDashboardWidgetMap);
    }
 
}
