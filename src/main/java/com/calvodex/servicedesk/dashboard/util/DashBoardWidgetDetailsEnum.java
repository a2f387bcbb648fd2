package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The default widgets of the managerial dashboards, module by module (the module names are those of
 * DashboardViewModules.MODULENAME). Each widget has an id inside its module, a label (i18n key), the report names it
 * answers to, and either chart data computed by DashBoardUtil (a graph widget: count of the rows of a table grouped by
 * a column) or a page it is shown by (a table widget, forwarded to its URL).
 */
public enum DashBoardWidgetDetailsEnum {

    OpenRequestPieChart("Request", 1, "sdp.dashboard.widget.openrequests", "pie", "WorkOrderStates", "STATUSID", "OpenRequestsByStatus"),
    SLAViolatedChart("Request", 2, "sdp.dashboard.widget.slaviolated", "bar", "WorkOrderStates", "PRIORITYID", "SLAViolatedRequests"),
    RequestsByPriority("Request", 3, "sdp.dashboard.widget.requestsbypriority", "bar", "WorkOrderStates", "PRIORITYID", "RequestsByPriority"),
    RequestsByTechnician("Request", 4, "sdp.dashboard.widget.requestsbytechnician", "bar", "WorkOrderStates", "OWNERID", "RequestsByTechnician"),
    DrillDownAnalysis("Request", 5, "sdp.dashboard.widget.drilldown", null, null, null, "DrillDownAnalysis"),
    ChangesByStatus("Change", 1, "sdp.dashboard.widget.changesbystatus", "pie", null, null, "ChangesByStatus"),
    ProblemsByStatus("Problem", 1, "sdp.dashboard.widget.problemsbystatus", "pie", null, null, "ProblemsByStatus"),
    WorkStations("Asset", 1, "sdp.dashboard.widget.workstations", "pie", "Resources", "RESOURCESTATEID", "WorkStationsByState"),
    Software("Asset", 2, "sdp.dashboard.widget.software", "bar", null, null, "SoftwareByCategory"),
    ProjectsByStatus("Project", 1, "sdp.dashboard.widget.projectsbystatus", "pie", null, null, "ProjectsByStatus");

    private static final Logger LOGGER = Logger.getLogger(DashBoardWidgetDetailsEnum.class.getName());

    /**
     * The page a table widget is shown by.
     */
    private static final String TABLE_WIDGET_URL = "/DashBoard.do?action=getConfig";

    private final String moduleName;
    private final int widgetIdInModule;
    private final String i18nKey;
    private final String graphType;
    private final String dataTable;
    private final String groupColumn;

    /**
     * The dashboard view the widget was last laid out for (set by ManagerialDashBoardUtil).
     */
    public String viewType = null;

    /**
     * The report names the widget answers to.
     */
    public final String[] widgetReportNames;

    DashBoardWidgetDetailsEnum(String moduleName, int widgetIdInModule, String i18nKey, String graphType, String dataTable,
            String groupColumn, String... widgetReportNames) {
        this.moduleName = moduleName;
        this.widgetIdInModule = widgetIdInModule;
        this.i18nKey = i18nKey;
        this.graphType = graphType;
        this.dataTable = dataTable;
        this.groupColumn = groupColumn;
        this.widgetReportNames = widgetReportNames;
    }

    /**
     * The modules that have default widgets, in the order of their first widget.
     */
    public static List<String> getUnmodifiedModuleNameList() {
        List<String> modules = new ArrayList<>();
        for (DashBoardWidgetDetailsEnum widget : values()) {
            if (!modules.contains(widget.moduleName)) {
                modules.add(widget.moduleName);
            }
        }
        return modules;
    }

    public String getModuleName() {
        return moduleName;
    }

    public int getWidgetIdInModule() {
        return widgetIdInModule;
    }

    public String getI18nKey() {
        return i18nKey;
    }

    /**
     * The values filled into the label's placeholders: none.
     */
    public String getI18nParam() {
        return "";
    }

    /**
     * The role a user needs to see the module's widgets.
     */
    public String getModuleRoleName() {
        switch (moduleName) {
            case "Request":
                return "ViewRequests";
            case "Change":
                return "ViewChanges";
            case "Problem":
                return "ViewProblems";
            case "Asset":
                return "ViewInventoryWS";
            default:
                return "ViewProjects";
        }
    }

    /**
     * The module's name as ServiceDeskUtil.isModuleEnabled knows it.
     */
    public String getModuleNormalizedName() {
        switch (moduleName) {
            case "Request":
                return "Requests";
            case "Change":
                return "ChangeModule";
            case "Problem":
                return "ProblemModule";
            case "Asset":
                return "Assets";
            default:
                return "Projects";
        }
    }

    /**
     * Every widget is supported in this build.
     */
    public boolean isUnsupportedWidget() {
        return false;
    }

    /**
     * True for a chart widget, whose data DashBoardUtil computes; false for a table widget shown by its page.
     */
    public boolean isGraphBasedReport(Map parameters) {
        return graphType != null;
    }

    /**
     * The page a table widget is shown by.
     */
    public String getOrigBaseUrl() {
        return TABLE_WIDGET_URL + "&widgetName=" + name();
    }

    /**
     * The chart type: "pie" or "bar"; null for a table widget.
     */
    String getGraphType() {
        return graphType;
    }

    /**
     * The table whose rows a chart widget counts, and the column it groups them by; null when this fragment has no
     * such table (the chart is then empty).
     */
    String getDataTable() {
        return dataTable;
    }

    String getGroupColumn() {
        return groupColumn;
    }

    /**
     * What the dashboard shows of the widget: its id, name, label, chart type and the URL of its data. Empty when the
     * module is off (the caller then leaves the widget out).
     */
    public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String widgetId, String url) {
        JSONObject details = new JSONObject();
        if (!ServiceDeskUtil.getInstance().isModuleEnabled(getModuleNormalizedName())) {
            LOGGER.log(Level.FINE, "Module {0} is off; widget {1} left out", new Object[]{moduleName, name()});
            return details;
        }
        details.put("widgetId", widgetId);
        details.put("module", moduleName);
        details.put("title", bnd == null ? i18nKey : bnd.getString(i18nKey));
        details.put("isGraph", graphType != null);
        if (graphType != null) {
            details.put("graphType", graphType);
        }
        details.put("viewType", viewType == null ? JSONObject.NULL : viewType);
        details.put("url", siteId == null ? url : url + "&siteId=" + siteId);
        return details;
    }
}
