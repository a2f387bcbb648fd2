package com.calvodex.servicedesk.reports.apifw.config;

import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The configuration of a report of the API framework: its type ("Tabular Reports", ...), entity, module, title,
 * display columns (API field names), chart properties and data. The report being designed by a user is kept as
 * the user report property "<userId>_apiReportConfig"; a request carries it as the JSON parameter
 * "previousConfig".
 * <p>
 * The column details of an entity are its fields as ColumnData keyed by the field name.
 */
public class APIReportConfig {

    private static final Logger LOGGER = Logger.getLogger(APIReportConfig.class.getName());

    public static final String USER_CONFIG_KEY = "_apiReportConfig";

    private static APIReportConfig instance = null;

    protected String reportType = "Tabular Reports";
    protected String entityName;
    protected Long moduleId;
    protected String reportTitle;
    protected String[] displayColumns = new String[0];
    protected HashMap chartProperties = new HashMap();
    protected JSONObject chartData;
    protected Integer totalRowCount;
    protected String reportShowQuery;
    protected Long reportId;

    public static synchronized APIReportConfig getInstance() {
        if (instance == null) {
            instance = new APIReportConfig();
        }
        return instance;
    }

    /**
     * The configuration the current user is designing, or null.
     */
    public APIReportConfig getAPIReportConfig() throws Exception {
        return (APIReportConfig) ReportUtil.getInstance().getUserReportProperties(ServiceDeskUtil.getInstance().getUserId() + USER_CONFIG_KEY);
    }

    /**
     * The configuration of the saved report (see APITabularReportConfig.getAPIReportConfig(Long)).
     */
    public APIReportConfig getAPIReportConfig(Long reportId) throws Exception {
        return APITabularReportConfig.getInstance().getAPIReportConfig(reportId);
    }

    /**
     * The configuration the request carries (parameter "previousConfig"), as a tabular configuration for report
     * type 1 and -1 (any); without the parameter, the one the current user is designing.
     */
    public APIReportConfig getAPIReportConfig(HttpServletRequest req, Object previous, int reportType) throws Exception {
        String previousConfig = req == null ? null : req.getParameter("previousConfig");
        if (previousConfig == null || previousConfig.isEmpty()) {
            return getAPIReportConfig();
        }
        APITabularReportConfig config = APITabularReportConfig.newInstance();
        config.parseJsonString(new JSONObject(previousConfig));
        return config;
    }

    /**
     * Reads the configuration from JSON: report_type, entity, module_id, title, display_columns (array of field
     * names), chart_properties (object) and chart_data (object).
     */
    public void parseJsonString(JSONObject json) {
        reportType = json.optString("report_type", reportType);
        entityName = json.optString("entity", entityName);
        moduleId = json.has("module_id") ? Long.valueOf(json.get("module_id").toString()) : moduleId;
        reportTitle = json.optString("title", reportTitle);
        JSONArray columns = json.optJSONArray("display_columns");
        if (columns != null) {
            displayColumns = new String[columns.length()];
            for (int index = 0; index < columns.length(); index++) {
                displayColumns[index] = columns.getString(index);
            }
        }
        JSONObject chart = json.optJSONObject("chart_properties");
        if (chart != null) {
            chartProperties = new HashMap(chart.toMap());
        }
        chartData = json.optJSONObject("chart_data");
    }

    /**
     * The saved report's id, or null for a report being designed.
     */
    public Long getReportId() {
        return reportId;
    }

    public String getReportType() {
        return reportType;
    }

    public String[] getDisplayColumns() {
        return displayColumns;
    }

    public String getReportTitle() {
        return reportTitle;
    }

    public String getEntityName() {
        return entityName;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public HashMap getChartProperties() {
        return chartProperties;
    }

    public JSONObject getChartData() {
        return chartData;
    }

    public void setChartData(JSONObject chartData) {
        this.chartData = chartData;
    }

    public void setTotalRowCount(Integer totalRowCount) {
        this.totalRowCount = totalRowCount;
    }

    /**
     * Keeps the SQL of the report's data ("show query").
     */
    public void setReportShowQuery(String query) {
        this.reportShowQuery = query;
    }

    /**
     * The column details of the field (by name, for example "status.name" or "udf_fields.udf_sline_12"), or null.
     */
    public ColumnData getColumnDataFromId(String entityName, String columnId) throws Exception {
        return getColumnDetailsHash(entityName).get(columnId);
    }

    /**
     * The fields of the entity as column details, in the entity's field order.
     */
    public LinkedHashMap<String, ColumnData> getColumnDetailsHash(String entityName) throws Exception {
        LinkedHashMap<String, ColumnData> details = new LinkedHashMap<>();
        Entity entity = Entity.getByName(entityName);
        if (entity == null) {
            return details;
        }
        for (Field field : entity.getFields()) {
            ColumnData data = new ColumnData();
            data.COLUMN_ID = field.getName();
            data.COLUMN_NAME = field.getName();
            data.DISPLAY_NAME = field.getDisplayValue() != null ? field.getDisplayValue() : field.getName();
            data.DATA_TYPE = getDataType(field.getType());
            data.entity_name = entityName;
            data.display_type = field.getDisplayType();
            if (field.getRefEntityName() != null) {
                data.lookup_entity = field.getRefEntityName();
                data.lookup_entity_attribute = field.getReferenceField();
            }
            data.is_multi_select_field = field.isCollection();
            data.is_html_field = "html".equalsIgnoreCase(field.getType());
            details.put(data.COLUMN_ID, data);
        }
        return details;
    }

    private static String getDataType(String fieldType) {
        if (fieldType == null) {
            return "java.lang.String";
        }
        switch (fieldType.toLowerCase()) {
            case "long":
            case "integer":
            case "int":
                return "java.lang.Long";
            case "double":
            case "decimal":
                return "java.lang.Double";
            case "boolean":
                return "java.lang.Boolean";
            case "date":
            case "datetime":
                return "java.util.Date";
            default:
                return "java.lang.String";
        }
    }
}
