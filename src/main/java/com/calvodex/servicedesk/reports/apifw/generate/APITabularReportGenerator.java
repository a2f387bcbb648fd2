package com.calvodex.servicedesk.reports.apifw.generate;

import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.ReportStabilityUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.config.APITabularReportConfig;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.apifw.utils.CriteriaDetails;
import com.calvodex.servicedesk.reports.zchart.DataConstructor;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.export.Exporter;
import net.sf.jasperreports.export.SimpleExporterInput;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Runs tabular reports of the API framework: their rows come from the list API of the report's entity
 * (APIReportUtil.getResultMap with the display columns), a report design with one column per display column is
 * compiled to a .jasper file in the user's report folder, filled with the rows and exported. The chart data of
 * a report counts its rows per value of the chart's group column (chart property "group_column").
 */
public class APITabularReportGenerator {

    private static APITabularReportGenerator instance = null;

    private final ThreadLocal<JSONObject> graphData = new ThreadLocal<>();

    private final ThreadLocal<Integer> totalRowCount = ThreadLocal.withInitial(() -> 0);

    public static synchronized APITabularReportGenerator getInstance() {
        if (instance == null) {
            instance = new APITabularReportGenerator();
        }
        return instance;
    }

    /**
     * The rows of the report (key 1, a JSONArray), whether there are more (key 2) and TOTAL_ROW_COUNT; rowCount 0
     * asks for all rows up to the export limit (ReportStabilityUtil.getMaxRowsToBeExported).
     */
    public HashMap getAPIData(int startIndex, APITabularReportConfig config, Long userId, boolean isExport, int rowCount) throws Exception {
        HashMap result = APIReportUtil.getInstance().getResultMap(new ArrayList<>(Arrays.asList(config.getDisplayColumns())), config.getEntityName(),
                new ArrayList<CriteriaDetails>(), new ArrayList<CriteriaDetails>(), new ArrayList<>(), new ArrayList<>(),
                startIndex + 1, rowCount > 0 ? rowCount : ReportStabilityUtil.getInstance().getMaxRowsToBeExported(), userId);
        Object total = result.get("TOTAL_ROW_COUNT");
        totalRowCount.set(total == null ? 0 : Integer.parseInt(total.toString()));
        return result;
    }

    /**
     * The chart data built by the last graph run of this thread, or null.
     */
    public JSONObject getGraphData() {
        return graphData.get();
    }

    public int getTotalRowCountValue() {
        return totalRowCount.get();
    }

    /**
     * The report's rows (key 1) and its chart data (key 6, group value to row count) when the chart has a group
     * column.
     */
    public Hashtable getReportData(APITabularReportConfig config, boolean isPreview) throws Exception {
        Hashtable data = new Hashtable();
        HashMap result = getAPIData(0, config, com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserId(), false, 0);
        JSONArray rows = (JSONArray) result.get(1);
        data.put(1, rows == null ? new JSONArray() : rows);
        Object groupColumn = config.getChartProperties() == null ? null : config.getChartProperties().get("group_column");
        if (groupColumn != null && rows != null) {
            LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
            ColumnData columnData = config.getColumnDataFromId(config.getEntityName(), groupColumn.toString());
            for (int index = 0; index < rows.length(); index++) {
                Object value = columnData == null ? rows.getJSONObject(index).opt(groupColumn.toString())
                        : APIReportUtil.getInstance().getFieldValue(columnData, rows.getJSONObject(index), true, null);
                counts.merge(String.valueOf(value), 1, Integer::sum);
            }
            data.put(6, new HashMap<>(counts));
        }
        return data;
    }

    /**
     * The graph view of the report being designed: its chart data is built and kept for getGraphData, and set as
     * the request attribute "graph_data" (ReportUtilities.showGraphView reads it).
     */
    public void generateReport(APIReportConfig config, HttpServletRequest req, Properties prop, Long userId, boolean isExport, boolean isGraph) throws Exception {
        if (!(config instanceof APITabularReportConfig)) {
            throw new Exception("No report configuration to show");
        }
        APITabularReportConfig tabularConfig = (APITabularReportConfig) config;
        Hashtable data = getReportData(tabularConfig, false);
        HashMap chartData = (HashMap) data.get(6);
        Locale locale = req != null ? ResourcesUtil.getInstance().getLocale(req) : ResourcesUtil.getInstance().getLocale(userId);
        JSONObject chart = DataConstructor.getInstance().constructChartData(tabularConfig, tabularConfig.getColumnDetailsHash(tabularConfig.getEntityName()),
                false, locale, chartData == null ? new HashMap() : chartData, false, APIReportUtil.getInstance().isListViewSupported(tabularConfig.getEntityName()));
        graphData.set(chart);
        tabularConfig.setChartData(chart);
        if (req != null) {
            req.setAttribute("graph_data", chart.toString());
        }
    }

    /**
     * The chart of the saved report for a dashboard widget, set as the request attribute "widgetData".
     */
    public void getChartForWidget(Long reportId, HttpServletRequest req, Properties prop, long userId) throws Exception {
        APIReportConfig config = APIReportConfig.getInstance().getAPIReportConfig(reportId);
        generateReport(config, req, prop, userId, false, true);
        req.setAttribute("widgetData", getGraphData());
    }

    /**
     * Compiles the report design (one column per display column, headed by its display name) into
     * <report folder>/<userId>/<reportId or temp>.jasper; the file's path.
     */
    public String getJasperFilePath(HashMap<String, ColumnData> columnDetails, APITabularReportConfig config, HttpServletRequest req, Long userId,
            Properties prop, String pageMode, boolean hasGraph) throws Exception {
        String reportId = prop == null ? null : prop.getProperty("reportId");
        File folder = new File(ReportUtil.getInstance().getReportDirectory() + File.separator + userId);
        folder.mkdirs();
        File jasperFile = new File(folder, (reportId == null || "null".equals(reportId) ? "temp" : reportId) + ".jasper");
        List<String> labels = new ArrayList<>();
        for (String column : config.getDisplayColumns()) {
            ColumnData data = columnDetails.get(column);
            labels.add(data == null ? column : data.DISPLAY_NAME);
        }
        JRSaver.saveObject(CoreReportDesigner.compile(config.getReportTitle(), labels), jasperFile);
        return jasperFile.getAbsolutePath();
    }

    /**
     * Fills the compiled report with the rows (the display columns' values) and exports it in the file type
     * (HTML when null).
     */
    public Object generateReport(APITabularReportConfig config, String jasperFile, String fileType, HashMap reportProperties, boolean isInteractive,
            boolean isWidget, JSONArray rows, boolean isPreview, boolean isScheduled, boolean isDashboard) throws Exception {
        JasperReport report = (JasperReport) JRLoader.loadObjectFromFile(jasperFile);
        HashMap<String, ColumnData> columnDetails = config.getColumnDetailsHash(config.getEntityName());
        String[] columns = config.getDisplayColumns();
        List<Map<String, ?>> records = new ArrayList<>();
        for (int index = 0; rows != null && index < rows.length(); index++) {
            JSONObject row = rows.getJSONObject(index);
            Map<String, Object> record = new HashMap<>();
            for (int column = 0; column < columns.length; column++) {
                ColumnData data = columnDetails.get(columns[column]);
                Object value = data == null ? row.opt(columns[column]) : APIReportUtil.getInstance().getFieldValue(data, row, false, null);
                record.put("F" + (column + 1), value == null || JSONObject.NULL.equals(value) ? "" : String.valueOf(value));
            }
            records.add(record);
        }
        JasperPrint print = JasperFillManager.fillReport(report, new HashMap<>(), new JRMapCollectionDataSource(records));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Exporter exporter = ReportUtil.getInstance().getReportExporter(fileType == null ? "HTML" : fileType.toUpperCase(), output, print);
        exporter.setExporterInput(new SimpleExporterInput(print));
        exporter.exportReport();
        return output;
    }
}
