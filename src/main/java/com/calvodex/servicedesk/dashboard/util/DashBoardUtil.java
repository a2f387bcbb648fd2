package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data of the dashboard widgets: the chart data of a default widget, and the owner and sharing of a user's widget
 * (WidgetDefinition, WidgetShareMapping).
 */
public class DashBoardUtil {

    private static final Logger LOGGER = Logger.getLogger(DashBoardUtil.class.getName());

    private static final DashBoardUtil INSTANCE = new DashBoardUtil();

    private DashBoardUtil() {
    }

    public static DashBoardUtil getInstance() {
        return INSTANCE;
    }

    /**
     * The chart data of the default widget the request names, as JSON text: {"displayText": text shown instead of an
     * empty chart, "data": [{"name": group value, "value": count}, ...]}, the rows of the widget's table counted by its
     * column. The widget comes from the request's "reportMappingId" ("-1_<module id>_<widget id>", or the id of a
     * DashboardViewToReportMapping row) and its widget id (parameter or attribute "widgetId"). The chart type is left
     * in the request attribute "graphType".
     */
    public String getJSONData(HttpServletRequest request) throws Exception {
        DashBoardWidgetDetailsEnum widget = getWidget(request);
        JSONObject chart = new JSONObject();
        JSONArray data = new JSONArray();
        if (widget == null) {
            chart.put("displayText", "No data");
            chart.put("data", data);
            return chart.toString();
        }
        request.setAttribute("graphType", widget.getGraphType());
        if (widget.getDataTable() != null) {
            Map<String, Integer> counts = new LinkedHashMap<>();
            DataObject rows = DataAccessUtil.getInstance().get(widget.getDataTable(), (Criteria) null);
            Iterator<?> it = rows.getRows(widget.getDataTable());
            while (it.hasNext()) {
                Object value = ((Row) it.next()).get(widget.getGroupColumn());
                counts.merge(String.valueOf(value), 1, Integer::sum);
            }
            for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                data.put(new JSONObject().put("name", entry.getKey()).put("value", entry.getValue()));
            }
        }
        chart.put("displayText", data.length() == 0 ? "No data" : "");
        chart.put("data", data);
        return chart.toString();
    }

    private DashBoardWidgetDetailsEnum getWidget(HttpServletRequest request) throws Exception {
        String mappingId = request.getParameter("reportMappingId");
        Object widgetIdValue = request.getParameter("widgetId") != null ? request.getParameter("widgetId") : request.getAttribute("widgetId");
        if (mappingId == null) {
            return null;
        }
        Long moduleId;
        Long widgetId;
        if (mappingId.startsWith("-1_")) {
            String[] parts = mappingId.split("_");
            moduleId = Long.valueOf(parts[1]);
            widgetId = Long.valueOf(parts[2]);
        } else {
            DataObject mapping = DataAccessUtil.getInstance().get("DashboardViewToReportMapping",
                    new Criteria(Column.getColumn("DashboardViewToReportMapping", "ID"), Long.valueOf(mappingId), QueryConstants.EQUAL));
            if (!mapping.containsTable("DashboardViewToReportMapping")) {
                return null;
            }
            Row row = mapping.getFirstRow("DashboardViewToReportMapping");
            moduleId = (Long) row.get("MODULEID");
            widgetId = (Long) row.get("WIDGETID");
        }
        if (widgetIdValue != null && mappingId.startsWith("-1_")) {
            widgetId = Long.valueOf(widgetIdValue.toString());
        }
        DataObject module = DataAccessUtil.getInstance().get("DashboardViewModules",
                new Criteria(Column.getColumn("DashboardViewModules", "MODULEID"), moduleId, QueryConstants.EQUAL));
        if (!module.containsTable("DashboardViewModules")) {
            return null;
        }
        String moduleName = (String) module.getFirstValue("DashboardViewModules", "MODULENAME");
        for (DashBoardWidgetDetailsEnum widget : DashBoardWidgetDetailsEnum.values()) {
            if (widget.getModuleName().equals(moduleName) && widget.getWidgetIdInModule() == widgetId.intValue()) {
                return widget;
            }
        }
        LOGGER.log(Level.FINE, "No default widget {0} in module {1}", new Object[]{widgetId, moduleName});
        return null;
    }

    /**
     * The report name of the request dashboard's default widget with the id (its first report name), or null.
     */
    public String getWidgetName(String widgetId) {
        for (DashBoardWidgetDetailsEnum widget : DashBoardWidgetDetailsEnum.values()) {
            if ("Request".equals(widget.getModuleName()) && String.valueOf(widget.getWidgetIdInModule()).equals(widgetId)) {
                return widget.widgetReportNames[0];
            }
        }
        return null;
    }

    /**
     * The user who created the widget (WidgetDefinition.CREATEDBY); -1 for an unknown widget.
     */
    public long getWidgetOwner(long widgetId) throws Exception {
        DataObject widget = DataAccessUtil.getInstance().get("WidgetDefinition",
                new Criteria(Column.getColumn("WidgetDefinition", "WIDGETID"), widgetId, QueryConstants.EQUAL));
        Object owner = widget.containsTable("WidgetDefinition") ? widget.getFirstValue("WidgetDefinition", "CREATEDBY") : null;
        return owner == null ? -1 : ((Number) owner).longValue();
    }

    /**
     * How the widget is shared (WidgetShareMapping.SHARE_TYPE): "Public", "Shared"; "Private" when it is not shared.
     */
    public String getWidgetShareType(long widgetId) throws Exception {
        DataObject share = DataAccessUtil.getInstance().get("WidgetShareMapping",
                new Criteria(Column.getColumn("WidgetShareMapping", "WIDGETID"), widgetId, QueryConstants.EQUAL));
        return share.containsTable("WidgetShareMapping") ? (String) share.getFirstValue("WidgetShareMapping", "SHARE_TYPE") : "Private";
    }
}
