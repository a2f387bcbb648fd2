package com.calvodex.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Reports shown as dashboard widgets (Widgets of TYPE "Chart" or "Matrix" with a ReportWidget row: report,
 * creator, dashboard tab, public or not). The request gives report_id, and optionally widget_id, dashboard_tab
 * and is_public. A user sees the widgets he created and the public ones.
 */
public class WidgetUtil {

    private static final String WIDGET_CACHE = "REPORT_WIDGET_CONFIGURATION";

    private static final List<String> WIDGET_TABLES = Arrays.asList("Widgets", "ReportWidget");

    private static WidgetUtil instance = null;

    public static synchronized WidgetUtil getInstance() {
        if (instance == null) {
            instance = new WidgetUtil();
        }
        return instance;
    }

    /**
     * Adds the chart of the request's report as a widget of the current user; the new widget's id.
     */
    public Long addReportChartAsWidget(HttpServletRequest req) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row widget = new Row("Widgets");
        widget.set("TYPE", "Chart");
        dataObject.addRow(widget);
        dataObject = DataAccessUtil.getInstance().add(dataObject);
        Long widgetId = dataObject.getRow("Widgets").getLong("WIDGETID");
        DataObject reportWidgetObject = DataAccessUtil.getInstance().constructDataObject();
        Row reportWidget = new Row("ReportWidget");
        reportWidget.set("WIDGETID", widgetId);
        reportWidget.set("REPORTID", Long.valueOf(req.getParameter("report_id")));
        reportWidget.set("CREATEDBY", ServiceDeskUtil.getInstance().getUserId());
        reportWidget.set("DASHBOARDTAB", req.getParameter("dashboard_tab") == null ? null : Long.valueOf(req.getParameter("dashboard_tab")));
        reportWidget.set("ISPUBLIC", Boolean.parseBoolean(req.getParameter("is_public")));
        reportWidgetObject.addRow(reportWidget);
        DataAccessUtil.getInstance().add(reportWidgetObject);
        return widgetId;
    }

    /**
     * Changes the dashboard tab and public flag of the request's widget (widget_id).
     */
    public void updateWidgetSettings(HttpServletRequest req) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get("ReportWidget",
                new Criteria(Column.getColumn("ReportWidget", "WIDGETID"), Long.valueOf(req.getParameter("widget_id")), QueryConstants.EQUAL));
        Row reportWidget = dataObject.getRow("ReportWidget");
        if (reportWidget == null) {
            throw new Exception("No such widget : " + req.getParameter("widget_id"));
        }
        if (req.getParameter("dashboard_tab") != null) {
            reportWidget.set("DASHBOARDTAB", Long.valueOf(req.getParameter("dashboard_tab")));
        }
        if (req.getParameter("is_public") != null) {
            reportWidget.set("ISPUBLIC", Boolean.parseBoolean(req.getParameter("is_public")));
        }
        dataObject.updateRow(reportWidget);
        DataAccessUtil.getInstance().update(dataObject);
    }

    /**
     * All report widgets (Widgets with their ReportWidget rows), cached until the tables change.
     */
    public DataObject getWidgetConfigurationFromCache() throws Exception {
        DataObject widgets = (DataObject) CacheUtil.getFromCache(WIDGET_CACHE, WIDGET_TABLES, true);
        if (widgets == null) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Widgets"));
            query.addSelectColumn(Column.getColumn("Widgets", "*"));
            query.addSelectColumn(Column.getColumn("ReportWidget", "*"));
            query.addJoin(new Join("Widgets", "ReportWidget", new String[]{"WIDGETID"}, new String[]{"WIDGETID"}, Join.INNER_JOIN));
            widgets = DataAccessUtil.getInstance().get(query);
            CacheUtil.addToCache(WIDGET_CACHE, widgets, WIDGET_TABLES);
        }
        return widgets;
    }

    /**
     * The report widgets the current user sees: those he created and the public ones.
     */
    public Criteria getCustomWidgetCriteria() {
        return new Criteria(Column.getColumn("ReportWidget", "CREATEDBY"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL)
                .or(new Criteria(Column.getColumn("ReportWidget", "ISPUBLIC"), Boolean.TRUE, QueryConstants.EQUAL));
    }

    /**
     * True when the current user may edit or remove the report's widget: an SDAdmin, or the report's owner.
     */
    public boolean canShowEditButton(Long reportId) throws Exception {
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            return true;
        }
        Row report = DataAccessUtil.getInstance().get("CustomReport_Details",
                new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reportId, QueryConstants.EQUAL)).getRow("CustomReport_Details");
        return report != null && ServiceDeskUtil.getInstance().getUserId() != null && ServiceDeskUtil.getInstance().getUserId().equals(report.getLong("OWNERID"));
    }

    /**
     * The most widgets a dashboard may hold: GlobalConfig REPORTS / MAX_DASHBOARD_WIDGETS, 20 when not set.
     */
    public long getMaxAllowedWidgetCount() throws Exception {
        return Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_DASHBOARD_WIDGETS", "REPORTS", "20").trim());
    }

    /**
     * The report widgets the current user sees, each as a map with widgetid, reportid, type and ispublic.
     */
    public List<Map> getAllCustomWidgetDetailsForUser() throws Exception {
        DataObject widgets = getWidgetConfigurationFromCache();
        List<Map> details = new ArrayList<>();
        Iterator<Row> rows = widgets.getRows("ReportWidget", getCustomWidgetCriteria());
        while (rows.hasNext()) {
            Row reportWidget = rows.next();
            Map<String, Object> widget = new HashMap<>();
            widget.put("widgetid", reportWidget.get("WIDGETID"));
            widget.put("reportid", reportWidget.get("REPORTID"));
            widget.put("type", widgets.getValue("Widgets", "TYPE", new Criteria(Column.getColumn("Widgets", "WIDGETID"), reportWidget.get("WIDGETID"), QueryConstants.EQUAL)));
            widget.put("ispublic", reportWidget.get("ISPUBLIC"));
            details.add(widget);
        }
        return details;
    }
}
