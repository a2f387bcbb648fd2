package com.calvodex.servicedesk.reports.zchart;

import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.calvodex.servicedesk.reports.apifw.config.APITabularReportConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the data the chart script draws (drawChart(data, ...)): the chart properties of the report, its title,
 * whether a click opens the list view, and one [label, value] pair per group of the chart data.
 */
public class DataConstructor {

    private static DataConstructor instance = null;

    public static synchronized DataConstructor getInstance() {
        if (instance == null) {
            instance = new DataConstructor();
        }
        return instance;
    }

    public JSONObject constructChartData(APITabularReportConfig config, HashMap<String, ColumnData> columnDetails, boolean isWidget,
            Locale locale, HashMap chartData, boolean isPreview, boolean isListViewSupported) {
        JSONObject data = new JSONObject();
        data.put("title", config.getReportTitle());
        data.put("chart_properties", new JSONObject(config.getChartProperties() == null ? new HashMap() : config.getChartProperties()));
        data.put("list_view_supported", isListViewSupported);
        JSONArray points = new JSONArray();
        for (Object entry : chartData.entrySet()) {
            Map.Entry point = (Map.Entry) entry;
            points.put(new JSONArray().put(String.valueOf(point.getKey())).put(point.getValue()));
        }
        data.put("data", points);
        return data;
    }
}
