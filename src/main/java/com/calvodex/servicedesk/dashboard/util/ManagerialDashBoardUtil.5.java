package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.CustomReportUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.utils.WidgetUtil;
import com.zoho.authentication.AuthenticationUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerialDashBoardUtil
{
    private static Logger logger = Logger.getLogger(ManagerialDashBoardUtil.class.getName());
    private Map<String,Map<Integer,DashBoardWidgetDetailsEnum>> moduleWiseDashboardWidgetMap = null;
    private final List<String> defaultModules;
    public List<String> moduleNames = null;
    public List<Number> moduleIds = null;
    private final String base_url;
    AeSdpBridgeInterface sdpBridge = null;
    private HashMap<String, String> moduleVsRoleMapping = null;
    private HashMap<String, String> moduleNameVsNormalizedNameMapping = null;
    private DashboardReportAccessValidator defaultReportValidator = null;
    private DashboardReportAccessValidator customReportValidator = null;
    
    
    /**
     * Builds the widget lists from saved mapping rows, routing each row by module name. Returns
     * whether any permitted Request or Change widget was added.
     */
    private JSONObject addConfiguredWidgetsIntoList(Iterator mappingRowsItr, Long dashboardViewId, String siteId, SDResourceBundle bnd, List defaultWidgets, List customReports, List customAppWidgets) throws Exception {
        DataObject customReportDObj = WidgetUtil.getInstance().getWidgetConfigurationFromCache();
        long userId = ServiceDeskUtil.getInstance().getUserId();
        Long accountId = AuthenticationUtil.getAccountID();
        boolean hasRequestModuleReports = false;
        boolean hasChangeModuleReports = false;
        JSONArray tableGraphWidgets = new JSONArray();
        while (mappingRowsItr.hasNext()) {
            Row r = (Row)mappingRowsItr.next();
            long moduleId = (Long) r.get("MODULEID");
            // moduleIds holds Numbers, and indexOf uses equals. The boxed Long only matches an
            // entry that is a Long with the same value.
            int moduleIdIndex = this.moduleIds.indexOf(moduleId);
            if (moduleIdIndex < 0) {
                logger.log(Level.FINE, "ModuleId : {0} got from ReportMapping Table is not in DefaultModules : {1}", new Object[]{moduleId, this.moduleIds});
                continue;
            }
            String moduleName = this.moduleNames.get(moduleIdIndex);
            Long reportMappingId = (Long) r.get("ID");
            Long widgetId = (Long) r.get("WIDGETID");
            if ("Table".equals(moduleName) || "Graph".equals(moduleName)) {
                // Table and Graph entries skip the module checks and are only collected, e.g.
                // widget 5 becomes "Table_5".
                tableGraphWidgets.put(moduleName + "_" + widgetId);
                continue;
            }
            if (this.defaultModules.contains(moduleName)) {
                if (!this.defaultReportValidator.isPermitted(moduleName, userId, widgetId, null)) {
                    logger.log(Level.FINE, "User dont have permission to view moduleName {0}, widgetid : {1}", new Object[]{moduleName, widgetId});
                    continue;
                }
                // Once set, a flag stays true. It is only set for widgets the user passed the
                // permission check for.
                if (!hasRequestModuleReports) {
                    hasRequestModuleReports = "Request".equals(moduleName);
                }
                if (!hasChangeModuleReports) {
                    hasChangeModuleReports = "Change".equals(moduleName);
                }
                try {
                    Map<Integer, DashBoardWidgetDetailsEnum> idVsWidgetEnumMap = this.moduleWiseDashboardWidgetMap.get(moduleName);
                    if (idVsWidgetEnumMap != null) {
                        DashBoardWidgetDetailsEnum widgetEnum = idVsWidgetEnumMap.get(widgetId.intValue());
                        if (widgetEnum == null) {
                            continue;
                        }
                        JSONObject viewDetailsJson = widgetEnum.getWidgetDetailJson(bnd, accountId, siteId, widgetId.toString(), this.base_url + "&viewId=" + dashboardViewId + "&reportMappingId=" + reportMappingId);
                        if (viewDetailsJson.isEmpty()) {
                            continue;
                        }
                        viewDetailsJson.put("widgetName", widgetEnum.name());
                        defaultWidgets.add(viewDetailsJson);
                        continue;
                    } else {
                        logger.log(Level.FINE, "module_Vs_DashboardWidgetEnumMap don't have entry for Module {0}", moduleName);
                        continue;
                    }
                } catch (Exception e) {
                    // A failing widget is only logged, so the remaining mapping rows are still
                    // processed.
                    e.printStackTrace();
                    continue;
                }
            }
            else if ("CustomReport".equals(moduleName)) {
                Long reportId = (Long)r.get("REPORTID");
                HashMap hash = APIReportData.getInstance().getReportInformation(reportId);
                Long reportModuleId = (Long)hash.get("MODULE_ID");
                boolean isAllowed = CustomReportUtil.getInstance().isModuleAllowed(reportModuleId);
                if (!isAllowed) {
                    continue;
                }
                if (!this.customReportValidator.isPermitted(moduleName, userId, widgetId, reportId)) {
                    logger.log(Level.FINE, "User dont have permission to view moduleName : {0}, widgetid : {1}, reportid : {2}", new Object[]{moduleName, widgetId, reportId});
                    continue;
                }
                Row tempRow = new Row("Widgets");
                tempRow.set("WIDGETID", widgetId);
                // findRow swaps tempRow for the cached Widgets row. null means the widget is not
                // in the cache, so it is skipped.
                if ((tempRow = customReportDObj.findRow(tempRow)) == null) {
                    continue;
                }
                String[] joinCol = {"WIDGETID"};
                Join customReportJoin = new Join("Widgets", "ReportWidget", joinCol, joinCol, 2);
                Row reportWidRow = customReportDObj.getRow("ReportWidget", tempRow, customReportJoin);
                customReports.add(this.getCustomWidgetInfoJson(tempRow, reportWidRow, dashboardViewId, reportMappingId.toString(), reportId));
                continue;
            }
            else {
                if (!"CustomWidget".equals(moduleName)) {
                    continue;
                }
                Long reportId = (Long)r.get("WIDGETID");
                // Only the first element of the result is used. An empty result makes get(0) throw
                // outside the try, which ends the whole call.
                customAppWidgets.add(this.getRequiredWidgetDetails((JSONObject) this.getCustomAppWidgetDetails(reportId).get(0)));
            }
        }
        // The Table/Graph id array is appended even when empty. defaultWidgets always ends with
        // one JSONArray after the JSONObjects.
        defaultWidgets.add(tableGraphWidgets);
        JSONObject hasReportsJson = new JSONObject();
        hasReportsJson.put("hasRequestModuleReports", hasRequestModuleReports);
        hasReportsJson.put("hasChangeModuleReports", hasChangeModuleReports);
        return hasReportsJson;
    }
    /**
     * Widget enum names excluded from the executive dashboard.
     */
    public List<String> getNonExecutiveWidgetsList() {
		List<String> nonExecutiveWidgetsList = new ArrayList<String>();
		
		nonExecutiveWidgetsList.add("OLAViolatedOpenChart");
		nonExecutiveWidgetsList.add("ApproachingOLA");
		nonExecutiveWidgetsList.add("OLAViolatedChart");
		
		return nonExecutiveWidgetsList;
	}
    
    /**
     * Adds every widget the user may see. When the view has no saved customization, it also lays
     * the widgets out on a grid and saves that layout.
     */
    private JSONObject addAllWidgetsIntoList(HttpServletRequest request, Iterator mappingRowsItr, Long dashboardViewId, String siteId, SDResourceBundle bnd, List defaultWidgets, List customReports, List customAppWidgets, boolean isExecutiveDashboard) throws Exception {
        Long accountId = AuthenticationUtil.getAccountID();
        boolean hasRequestModuleReports = false;
        boolean hasChangeModuleReports = false;
        // Under an SCP license the user is never treated as SDAdmin here.
        boolean isSDAdmin = ServiceDeskUtil.getInstance().isSCPLicense() ? false : ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
        // The executive dashboard only offers Request module widgets.
        List<String> defaultModulesToAddWidgets = isExecutiveDashboard ? Arrays.asList("Request") : this.defaultModules;
        List<Long> defaultWidgetIds = new ArrayList<>();
        org.json.JSONObject widgetNameIDMapping = new org.json.JSONObject();
        List<String> nonExecutiveWidgetsList = getNonExecutiveWidgetsList();
        for (String module : defaultModulesToAddWidgets) {
			if (!ServiceDeskUtil.getInstance().isModuleEnabled(moduleNameVsNormalizedNameMapping.get(module))) {
				continue;
			}
            // Module-specific access check: Project tab access, role-based access, MSP executive role, or all-BU dashboard setting
            if ((
            	(sdpBridge != null && "Project".equals(module)) ?
            		sdpBridge.isUserAllowedToViewProjectsTab() :
            			(!"Project".equals(module)
            				&& !("MSP_Executive".equals(module)) && !("AllBU".equals(module)) && !("AllBUAccountContract".equals(module))) ?
            						(isSDAdmin ||
            							(ServiceDeskUtil.getInstance().isUserContainsRole(moduleVsRoleMapping.get(module)) && ServiceDeskUtil.getInstance().isModuleEnabled(moduleNameVsNormalizedNameMapping.get(module)))) :
            								("MSP_Executive".equals(module) ? ServiceDeskUtil.getInstance().isUserContainsRole(moduleVsRoleMapping.get(module)) : ((("AllBU".equals(module) || "AllBUAccountContract".equals(module)) && 
        	            							ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("ENABLEDDASHBOARD", "ALLBU") && ServiceDeskUtil.getInstance().isUserContainsRole(moduleVsRoleMapping.get(module))))))
            	) {

                // Every module reached here needs an entry in moduleWiseDashboardWidgetMap. A
                // missing entry is null, and isEmpty throws.
                Map<Integer,DashBoardWidgetDetailsEnum> widgetEnumMap = this.moduleWiseDashboardWidgetMap.get(module);
                if (widgetEnumMap.isEmpty()) {
                    continue;
                }
                Number moduleId = this.moduleIds.get(this.moduleNames.indexOf(module));
                Iterator<java.util.Map.Entry<Integer, DashBoardWidgetDetailsEnum>> itr = widgetEnumMap.entrySet().iterator();
                while (itr.hasNext()) {
                    java.util.Map.Entry<Integer, DashBoardWidgetDetailsEnum> entry = itr.next();
                    try {
                    	Long widgetIdFromEnum = ((Number) entry.getKey()).longValue();
						// The id is recorded before the null and executive filters.
						// defaultWidgetIds therefore holds every id in the module's map.
						// preCalculateWidgetDimension removes the ids found in mapping rows, and
						// the rest go to the initial save.
						defaultWidgetIds.add(widgetIdFromEnum);
						// For module id 1 and widget 12 this gives "-1_1_12".
						String reportMappingId = "-1_" + moduleId + "_" + widgetIdFromEnum;
						DashBoardWidgetDetailsEnum widgetEnum = entry.getValue();
                        if (widgetEnum == null || (isExecutiveDashboard && nonExecutiveWidgetsList.indexOf(widgetEnum.name()) != -1)) {
							continue;
						}
						// Enum constants are single shared instances, so this viewType is seen by
						// every later use of the constant, not only by this dashboard.
						widgetEnum.viewType = dashboardViewId.toString();
						JSONObject viewDetailsJson = widgetEnum.getWidgetDetailJson(bnd, accountId, siteId, widgetIdFromEnum.toString(), base_url + "&viewId=" + dashboardViewId + "&reportMappingId=" + reportMappingId);
						if (viewDetailsJson.isEmpty()) {
							continue;
						}
						viewDetailsJson.put("widgetName", widgetEnum.name());
						// The name-to-id map lets preCalculateWidgetDimension recognise the
						// DrillDownAnalysis widget.
						widgetNameIDMapping.put(widgetEnum.name(), widgetIdFromEnum.toString());
						defaultWidgets.add(viewDetailsJson);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        List<String> customWidgetReportIds = new ArrayList<>();
        List<String> customAppWidgetIds = new ArrayList<>();
        if (!isExecutiveDashboard) {
	        DataObject customReportDObj = WidgetUtil.getInstance().getWidgetConfigurationFromCache();
	        Criteria customWidCrit = WidgetUtil.getInstance().getCustomWidgetCriteria();
	        Iterator customWidItr = customReportDObj.getRows("ReportWidget", customWidCrit);
	        String[] joinCol = {"WIDGETID"};
	        Join customReportJoin = new Join("Widgets", "ReportWidget", joinCol, joinCol, 2);
	        // CustomReport must be in moduleNames. Otherwise indexOf returns -1 and get throws.
	        Number moduleId = this.moduleIds.get(this.moduleNames.indexOf("CustomReport"));
	        while (customWidItr.hasNext()) {
	            Row reportWidRow = (Row)customWidItr.next();
	            Row widgetRow = customReportDObj.getRow("Widgets", reportWidRow, customReportJoin);
	            if (widgetRow == null) {
	                continue;
	            }
	            Long reportId = (Long)reportWidRow.get("REPORTID");
	            HashMap hash = APIReportData.getInstance().getReportInformation(reportId);
	            Long reportModuleId = (Long)hash.get("MODULE_ID");
	            boolean isAllowed = CustomReportUtil.getInstance().isModuleAllowed(reportModuleId);
	            if (!isAllowed) {
	                continue;
	            }
	            // This must match the "widgetId_reportId" form built in
	            // preCalculateWidgetDimension so that remove finds it. Widget 7 with report 1003
	            // gives "7_1003" and a mapping id of "-1_<moduleId>_7_1003".
	            String widgetReportId =  reportWidRow.get("WIDGETID") + "_" + reportId;
	            String reportMappingId = "-1_" + moduleId + "_" + widgetReportId;
	            customWidgetReportIds.add(widgetReportId);
	            customReports.add(this.getCustomWidgetInfoJson(widgetRow, reportWidRow, dashboardViewId, reportMappingId, reportId));
	        }
	        customAppWidgets.addAll(this.getCustomAppWidgetDetailsForDashboard(customAppWidgetIds));
        }
        
        // The layout is only computed and saved the first time, when no customization exists for
        // this view.
        boolean shouldSaveInitialCustomization = !isDashboardCustomizationExists(dashboardViewId);
        // These defaults apply unless the saved dimension props give max_cols or min_height.
        int numberOfColumns = 2;
        int minHeight = 300;
        Map<String, JSONObject> typeVsDimensionJson = shouldSaveInitialCustomization ? new HashMap<>() : null;
        if (shouldSaveInitialCustomization) {
	        Long ownerOfView = getDashboardViewOwner(dashboardViewId);
	        String viewName = "DashboardView_" + dashboardViewId;
	        JSONObject dimensionJSON = this.getDashboardDimensionInfo(ownerOfView, viewName);
	        if (dimensionJSON.has("props")) {
	        	JSONObject properties = dimensionJSON.getJSONObject("props");
	        	if(properties.has("max_cols")) {
	        		numberOfColumns = properties.getInt("max_cols");
	        	}
	        	if(properties.has("min_height")) {
	        		minHeight = properties.getInt("min_height");
	        	}
	        }
        }
        int row = 1;
        int col = 1;
        // This turns numberOfColumns into an exclusive bound on the 1-based col. With 2 columns it
        // becomes 3, so col runs 1, 2, then wraps to the next row. Full-width widgets use
        // numberOfColumns - 1, which is the real column count.
        numberOfColumns += 1;
        Number reqModuleId = ManagerialDashBoardUtil.this.moduleIds.get(ManagerialDashBoardUtil.this.moduleNames.indexOf("Request"));
        Number changeModuleId = ManagerialDashBoardUtil.this.moduleIds.get(ManagerialDashBoardUtil.this.moduleNames.indexOf("Change"));
        while (mappingRowsItr.hasNext()) {
            Row mappingRow = (Row)mappingRowsItr.next();
            Number widgetModuleId = (Number)mappingRow.get("MODULEID");
            // Unlike the configured path, these flags come from the module id alone, with no
            // permission check.
            if (!hasRequestModuleReports) {
                hasRequestModuleReports = widgetModuleId.equals(reqModuleId);
            }
            if (!hasChangeModuleReports) {
                hasChangeModuleReports = widgetModuleId.equals(changeModuleId);
            }
            if(shouldSaveInitialCustomization) {
            	// The row and col changes that preCalculateWidgetDimension makes for full-width
            	// widgets stay inside that call, since ints are passed by value. Here the grid
            	// advances one cell per mapping row, including rows it skips.
            	preCalculateWidgetDimension(mappingRow, typeVsDimensionJson, defaultWidgetIds, customWidgetReportIds, customAppWidgetIds, row, col, minHeight, numberOfColumns, widgetNameIDMapping);
            	col++;
                if(col == numberOfColumns) {
                	row++;
                	col = 1;
                }
            }
        }
        JSONObject hasReportsJson = new JSONObject();
        hasReportsJson.put("hasRequestModuleReports", hasRequestModuleReports);
        hasReportsJson.put("hasChangeModuleReports", hasChangeModuleReports);
        if (shouldSaveInitialCustomization) {
        	// The DefaultWidgets key is always present in what gets saved, even when no default
        	// widget was placed.
        	if(typeVsDimensionJson.get("DefaultWidgets") == null) {
        		typeVsDimensionJson.put("DefaultWidgets", new JSONObject());
        	}
	        // Ids not found in the mapping rows are passed with the next free row and col so they
	        // can be placed after the mapped ones.
	        saveIntialDashboardCustomization(request, typeVsDimensionJson, dashboardViewId, defaultWidgetIds, customWidgetReportIds, customAppWidgetIds, row, col, numberOfColumns, minHeight, widgetNameIDMapping);
        }
        return hasReportsJson;
    }
    
    /**
     * Stores [row, col, a, b] per widget under DefaultWidgets or TableGraphWidgets. Rows whose
     * module is unknown are skipped with no entry.
     */
    private void preCalculateWidgetDimension(Row mappingRow, Map<String, JSONObject> typeVsDimensionJson, List<Long> defaultWidgetIds, List<String> customWidgetReportIds, List<String> customAppWidgetIds, int row, int col, int minHeight, int numberOfColumns, org.json.JSONObject jsonObject) throws Exception {
    	long moduleId = (Long) mappingRow.get("MODULEID");
        int moduleIdIndex = this.moduleIds.indexOf(moduleId);
        if (moduleIdIndex < 0) {
        	logger.log(Level.FINE, "ModuleId : {0} got from ReportMapping Table is not in DefaultModules : {1}", new Object[] { moduleId, this.moduleIds });
        	return;
        }
        String moduleName = this.moduleNames.get(moduleIdIndex);
        String typeName = "DefaultWidgets";
        Long widgetId = (Long) mappingRow.get("WIDGETID");
        String widgetDataId;
        if ("CustomReport".equals(moduleName)) {
        	Long reportId = (Long) mappingRow.get("REPORTID");
            widgetDataId =  widgetId.toString() + "_" + reportId.toString();
            // Removing the placed id keeps it from being placed a second time as a leftover at
            // save time.
            customWidgetReportIds.remove(widgetDataId);
        } else if ("CustomWidget".equals(moduleName)) {
            widgetDataId = "custom_" + widgetId.toString();
            customAppWidgetIds.remove(widgetDataId);
        } else if ("Table".equals(moduleName) || "Graph".equals(moduleName)) {
        	widgetDataId = moduleName + "_" + widgetId.toString();
        	typeName = "TableGraphWidgets";
        } else if (this.defaultModules.contains(moduleName)){
        	// widgetId is a Long, so this calls remove(Object) and drops the matching id, not the
        	// element at that index.
        	defaultWidgetIds.remove(widgetId);
        	widgetDataId = widgetId.toString();
        } else {
        	return;
        }
        JSONObject dimensionJson = typeVsDimensionJson.get(typeName);
        if(dimensionJson == null) {
        	dimensionJson = new JSONObject();
            typeVsDimensionJson.put(typeName, dimensionJson);
        }
        // getString throws when DrillDownAnalysis was never put into widgetNameIDMapping, for
        // example when that widget was filtered out. The exception aborts the layout pass.
        if(widgetDataId.equals(jsonObject.getString("DrillDownAnalysis"))) {
        	// Full-width widgets start on a fresh row when the current one is partly filled, and
        	// always at column 1.
        	row = col > 1 ? row + 1 : row;
        	col = 1;
        	dimensionJson.put(widgetDataId, new JSONArray().put(row).put(col).put(2).put(numberOfColumns - 1));
        } else if("Table".equals(moduleName)) {
        	row = col > 1 ? row + 1 : row;
        	col = 1;
        	dimensionJson.put(widgetDataId, new JSONArray().put(row).put(col).put(numberOfColumns - 1).put(1));
        } else if (need3XHeight(widgetDataId, minHeight)) {	
        	dimensionJson.put(widgetDataId, new JSONArray().put(row).put(col).put(1).put(3));
        } else {
        	dimensionJson.put(widgetDataId, new JSONArray().put(row).put(col).put(1).put(1));
        }
    }
    
    /**
     * Always false at the default min height of 300. Ids 37 to 42 are never tall. The check uses
     * the widget data id, so custom report ids such as "7_1003" never match the exclusions.
     */
    private boolean need3XHeight(String widgetId, int minHeight)
	{
		if (minHeight == 300)	
		{
			return false;
		}
		if (widgetId.equals("37") || widgetId.equals("38") || widgetId.equals("39") || widgetId.equals("40") || widgetId.equals("41") || widgetId.equals("42"))		
		{
			return false;
		}
		return true;
	}

}
