package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.apifw.data.APITabularReportData;
import com.calvodex.servicedesk.reports.utils.OrderDetails;

import org.json.JSONArray;
import org.json.JSONObject;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.export.Exporter;
import net.sf.jasperreports.export.SimpleExporterInput;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The legacy report designer of one user (see DesignerObject): the report being designed or run - its module,
 * name, title, type, filters (CriteriaDetails), date filter and chart properties, read from the stored report
 * by fetchNarrowData / fetchAllData - and the building and running of its output.
 * <p>
 * A query report is run from its SQL (SQL_QUERY of the properties or the stored query, CustomReportQuery, with its
 * date placeholders filled and the helpdesk's criteria added); the result set becomes a Jasper report with one
 * column per result column, exported in the file type of the properties ("report_type", HTML by default).
 * A tabular, matrix or summary report is read from its module's tables: the sub-modules of its columns
 * (ReportSubModules, joined by their JOIN_CRITERIA) with the report's filters and date filter; a tabular report
 * shows its display columns (ordered by its group and sort columns), a matrix report counts the rows per left and top group value, a
 * summary report shows the module's summary columns and each of its sub-reports.
 */
public class CoreReportDesigner {

    private static final Logger LOGGER = Logger.getLogger(CoreReportDesigner.class.getName());

    private static final String MIGRATION_LOG = "reports_schema_replacer.log";

    private static final Map<Long, String> DESIGNER_REPORT_TYPES = Map.of(1L, "Tabular Reports", 2L, "QTabular Reports",
            3L, "Matrix Reports", 4L, "Matrix Reports", 5L, "Summary Reports");

    private Long moduleID;
    private Long reportId;
    private String reportName;
    private String reportTitle;
    private String reportType;
    private Properties properties = new Properties();
    private ArrayList criteriaDetails = new ArrayList();
    private Long dateFilterColumn;
    private String dateFilterType;
    private String preDateFilterType;
    private String preFromDate;
    private String preToDate;
    private HashMap chartProperties = new HashMap();
    private List<JasperPrint> lastPrints;
    private final List<Long> successReportIds = new ArrayList<>();
    private final List<Long> failedReportIds = new ArrayList<>();

    public CoreReportDesigner() {
    }

    public void setModuleID(Long moduleID) {
        this.moduleID = moduleID;
    }

    public Object getModuleID() {
        return moduleID;
    }

    public String getReportName() {
        return reportName;
    }

    public String getReportTitle() {
        return reportTitle;
    }

    /**
     * The designer's name of the report's type: "Tabular Reports", "QTabular Reports" (query), "Matrix Reports"
     * (matrix and advanced matrix) or "Summary Reports"; null for other types.
     */
    public String getReportType() {
        return reportType;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public ArrayList getCriteriaDetails() {
        return criteriaDetails;
    }

    public void setCriteriaDetails(ArrayList criteriaDetails) {
        this.criteriaDetails = criteriaDetails;
    }

    public Long getDateFilterColumn() {
        return dateFilterColumn;
    }

    public String getDateFilterType() {
        return dateFilterType;
    }

    public String getPreDateFilterType() {
        return preDateFilterType;
    }

    public String getPreFromDate() {
        return preFromDate;
    }

    public String getPreToDate() {
        return preToDate;
    }

    public HashMap getChartProperties() {
        return chartProperties;
    }

    /** Per chart table: its columns and the keys of getChartProperties they are read into. */
    private static final String[][] CHART_TABLES = {
            {"PieChartProperties", "FIRST_GROUP_COLUMNID", "group_column", "SECOND_GROUP_COLUMNID", "data_column"},
            {"BarChartProperties", "BARXGROUP1", "barXGroup1", "BARXGROUP2", "barXGroup2", "BARYCOUNTCOULMN", "barYCountColumn"},
            {"LineChartProperties", "LINEXDATE", "lineXDate", "LINEXGROUP", "lineXGroup", "LINEYCOUNTCOULMN", "lineYCountColumn", "DATEFORMAT", "lineDateFormat"},
            {"TimeChartProperties", "TIMEXDATE", "timeXDate", "TIMEXGROUP", "timeXGroup", "TIMEYCOUNTCOULMN", "timeYCountColumn", "DATEFORMAT", "timeDateFormat"},
            {"AreaChartProperties", "AREAXDATE", "areaXDate", "AREAXGROUP", "areaXGroup", "AREAYCOUNTCOULMN", "areaYCountColumn", "DATEFORMAT", "areaDateFormat"}};

    /**
     * Reads the stored report's details: module, name, title, type and chart (CustomReport_Details), and the
     * chart's properties from the table of its chart type.
     */
    public void fetchNarrowData(Long reportId, Locale locale) throws Exception {
        Row report = DataAccessUtil.getInstance().get("CustomReport_Details",
                new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reportId, QueryConstants.EQUAL)).getRow("CustomReport_Details");
        if (report == null) {
            throw new ReportException("No such report : " + reportId, 70001L);
        }
        this.reportId = reportId;
        moduleID = report.getLong("MODULE_ID");
        reportName = report.getString("REPORT_NAME");
        reportTitle = report.getString("REPORT_TITLE");
        reportType = DESIGNER_REPORT_TYPES.get(report.getLong("REPORTTYPE_ID"));
        chartProperties = new HashMap();
        if (report.get("CHART_ID") != null) {
            Long chartType = report.getLong("CHART_ID");
            chartProperties.put("chartType", chartType);
            ReportUtil util = ReportUtil.getInstance();
            String[] chart = CHART_TABLES[util.isSingleSeriesChart(chartType) ? 0 : util.isBarChartFamily(chartType) ? 1
                    : util.isMultiSeriesChart(chartType) ? 2 : util.isTimeSeriesChart(chartType) ? 3 : 4];
            Row properties = DataAccessUtil.getInstance().get(chart[0],
                    new Criteria(Column.getColumn(chart[0], "REPORTID"), reportId, QueryConstants.EQUAL)).getRow(chart[0]);
            for (int index = 1; properties != null && index < chart.length; index += 2) {
                if (properties.get(chart[index]) != null) {
                    chartProperties.put(chart[index + 1], properties.get(chart[index]));
                }
            }
        }
    }

    /**
     * Reads the stored report's details (fetchNarrowData), its filters (CustomReportFilterColumns) and its date
     * filter (CustomReport_DateFilter: column, filter type, from and to dates).
     */
    public void fetchAllData(Long reportId, Locale locale) throws Exception {
        fetchNarrowData(reportId, locale);
        dateFilterColumn = null;
        dateFilterType = null;
        preDateFilterType = null;
        preFromDate = null;
        preToDate = null;
        criteriaDetails = com.calvodex.servicedesk.reports.data.ReportData.getInstance().getCriteriaFrom(reportId, locale, true);
        Row dateFilter = DataAccessUtil.getInstance().get("CustomReport_DateFilter",
                new Criteria(Column.getColumn("CustomReport_DateFilter", "REPORTID"), reportId, QueryConstants.EQUAL)).getRow("CustomReport_DateFilter");
        if (dateFilter != null) {
            dateFilterColumn = dateFilter.getLong("COLUMN_ID");
            dateFilterType = dateFilter.get("TIME_CHOICE") == null ? null : String.valueOf(dateFilter.get("TIME_CHOICE"));
            preDateFilterType = dateFilter.getString("DATEFILTERTYPE");
            preFromDate = dateFilter.get("FROM_DATE") == null ? null : String.valueOf(dateFilter.get("FROM_DATE"));
            preToDate = dateFilter.get("TO_DATE") == null ? null : String.valueOf(dateFilter.get("TO_DATE"));
        }
    }

    /**
     * The list with the items of the other list it does not hold yet, added at its end.
     */
    public ArrayList append(ArrayList list, ArrayList others) {
        if (others != null) {
            for (Object item : others) {
                if (item != null && !list.contains(item)) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    /**
     * The columns followed by the other columns it does not hold yet.
     */
    public Long[] concat(Long[] columns, ArrayList<Long> others) {
        ArrayList<Long> all = new ArrayList<>();
        if (columns != null) {
            for (Long column : columns) {
                all.add(column);
            }
        }
        return (Long[]) append(all, others).toArray(new Long[0]);
    }

    /**
     * Adds to the columns the column of the module whose COLUMN_NAME and DISPLAY_NAME are given (a parent column
     * whose table must be joined), when the data holds it and the list does not.
     */
    public void addParentColumnID(DataObject columnDetails, ArrayList columns, String columnName, String displayName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), columnName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), displayName, QueryConstants.EQUAL));
        Row row = columnDetails.getRow("ReportColumnDetails", criteria);
        if (row != null && !columns.contains(row.getLong("COLUMN_ID"))) {
            columns.add(row.getLong("COLUMN_ID"));
        }
    }

    /**
     * The join of the join table at the index to a table before it, from its sub-module's JOIN_CRITERIA
     * ("alias.COLUMN=otherAlias.COLUMN") and JOIN_TYPE (INNER, else LEFT); null when the other table is not
     * among the join tables.
     */
    public Join getJoin(Vector joinTables, int index) {
        Row table = (Row) joinTables.get(index);
        String alias = table.getString("TABLE_ALIAS");
        String[] sides = String.valueOf(table.get("JOIN_CRITERIA")).replace(" ", "").split("=");
        String[] own = sides[sides.length - 1].split("\\.");
        String[] other = sides[0].split("\\.");
        if (!alias.equals(own[0])) {
            String[] swap = own;
            own = other;
            other = swap;
        }
        for (int previous = 0; previous < index && sides.length == 2; previous++) {
            Row base = (Row) joinTables.get(previous);
            if (other[0].equals(base.getString("TABLE_ALIAS"))) {
                return new Join(base.getString("TABLE_NAME"), table.getString("TABLE_NAME"), new String[]{other[1]}, new String[]{own[1]},
                        other[0], alias, "INNER".equalsIgnoreCase(table.getString("JOIN_TYPE")) ? Join.INNER_JOIN : Join.LEFT_JOIN);
            }
        }
        LOGGER.log(Level.FINE, "No join for {0}", alias);
        return null;
    }

    /**
     * The criteria of the filters (CriteriaDetails) on the module's columns, joined by their match types;
     * null when there is none.
     */
    public Criteria setCriteria(Long moduleId, Locale locale, ArrayList criteria, boolean isCIHistory, boolean isPreview, boolean isAPI) throws Exception {
        if (criteria == null || criteria.isEmpty()) {
            return null;
        }
        HashMap columns = ReportUtil.getInstance().getColumnTableDetails(moduleId, convertIds(criteria), locale);
        Criteria result = null;
        String matchType = "and";
        for (Object item : criteria) {
            CriteriaDetails details = (CriteriaDetails) item;
            TableColumn column = (TableColumn) columns.get(details.columnID);
            if (column == null) {
                continue;
            }
            int operator = getOperator(details.criteriaName);
            Object value = operator == QueryConstants.LIKE ? "*" + details.value + "*" : getValue(column.dataType, details.value);
            Criteria next = new Criteria(Column.getColumn(column.tableAlias, column.columnName), value, operator);
            result = result == null ? next : ("or".equalsIgnoreCase(matchType) ? result.or(next) : result.and(next));
            matchType = details.matchType == null ? "and" : details.matchType;
        }
        return result;
    }

    private Long[] convertIds(ArrayList criteria) {
        Long[] ids = new Long[criteria.size()];
        for (int index = 0; index < ids.length; index++) {
            ids[index] = ((CriteriaDetails) criteria.get(index)).columnID;
        }
        return ids;
    }

    /** The value as the column's data type (numbers, Boolean; dates, times and sizes as Long); text as it is. */
    private static Object getValue(String dataType, Object value) {
        if (value == null || "".equals(value)) {
            return null;
        }
        String text = String.valueOf(value);
        switch (String.valueOf(dataType)) {
            case "java.lang.Long":
            case "java.util.Date":
            case "java.sql.Time":
            case "javax.lang.Memory":
                return Long.valueOf(text);
            case "java.lang.Integer":
                return Integer.valueOf(text);
            case "java.lang.Double":
                return Double.valueOf(text);
            case "java.lang.Boolean":
                return Boolean.valueOf(text);
            default:
                return text;
        }
    }

    private static int getOperator(String criteriaName) {
        String name = criteriaName == null ? "" : criteriaName.toLowerCase();
        switch (name) {
            case "is not":
            case "not equal":
                return QueryConstants.NOT_EQUAL;
            case "contains":
                return QueryConstants.LIKE;
            case "greater or equal":
                return QueryConstants.GREATER_EQUAL;
            case "less or equal":
                return QueryConstants.LESS_EQUAL;
            default:
                return QueryConstants.EQUAL;
        }
    }

    /**
     * True when the query already sorts by the column (same table alias and column name).
     */
    public boolean isSortColumnAlreadyAdded(SelectQueryImpl query, Column column) {
        for (Object item : query.getSortColumns()) {
            Column sorted = ((SortColumn) item).getColumn();
            if (sorted.getColumnName().equalsIgnoreCase(column.getColumnName())
                    && String.valueOf(sorted.getTableAlias()).equalsIgnoreCase(String.valueOf(column.getTableAlias()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The last changes to a report's query before it is run: for a user with restricted (site) access the
     * query keeps to his sites (CustomReportDesigner.addSiteCriteria on WorkOrder when the query reads it).
     */
    public void alterFinalReportSQL(SelectQueryImpl query, HttpServletRequest req) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if (userId != null && ServiceDeskUtil.getInstance().isRestrictedAccess() && query.getTableList().contains(Table.getTable("WorkOrder"))) {
            new CustomReportDesigner().addSiteCriteria(query, null, userId, "WorkOrder", "WorkOrder", false);
        }
    }

    /**
     * The SQL with the criteria added to its WHERE clause (or as a new WHERE clause), before any GROUP BY or
     * ORDER BY.
     */
    public String appendQuery(String query, String criteria) {
        if (criteria == null || criteria.trim().isEmpty()) {
            return query;
        }
        String lower = query.toLowerCase();
        int end = lower.length();
        for (String clause : new String[]{" group by ", " order by "}) {
            int index = lower.lastIndexOf(clause);
            if (index >= 0 && index < end) {
                end = index;
            }
        }
        String head = query.substring(0, end);
        String connector = head.toLowerCase().contains(" where ") ? " AND " : " WHERE ";
        return head + connector + "(" + criteria + ")" + query.substring(end);
    }

    /**
     * The criteria text that replaces the query's site placeholder: the user's sites for a user with restricted
     * access, otherwise a condition that always holds.
     */
    public String getSiteCriteria(String query) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if (userId == null || !ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            return "1=1";
        }
        Collection<Long> sites = ServiceDeskUtil.getInstance().getUserSites(userId, "Request").keySet();
        if (sites.isEmpty()) {
            return "1=0";
        }
        StringBuilder ids = new StringBuilder();
        for (Long site : sites) {
            ids.append(ids.length() == 0 ? "" : ",").append(site);
        }
        return "WorkOrder.SITEID IN (" + ids + ")";
    }

    private File getMigrationLog() {
        return new File(ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "logs" + File.separator + MIGRATION_LOG);
    }

    /**
     * Loads the ids of the reports the schema replacer changed or failed on, as recorded in its log file so far.
     */
    public void loadSuccessAndFailedReportIds() throws IOException {
        successReportIds.clear();
        failedReportIds.clear();
        if (getMigrationLog().isFile()) {
            for (String line : Files.readAllLines(getMigrationLog().toPath())) {
                String[] entry = line.split("\t");
                if (entry.length > 1 && ("SUCCESS".equals(entry[0]) || "FAILURE".equals(entry[0]))) {
                    if ("SUCCESS".equals(entry[0])) {
                        failedReportIds.removeAll(List.of(Long.valueOf(entry[1])));
                    }
                    ("SUCCESS".equals(entry[0]) ? successReportIds : failedReportIds).add(Long.valueOf(entry[1]));
                }
            }
        }
    }

    /**
     * Records the outcome of the schema replacer for a report in the log file of the server's logs folder
     * (reports_schema_replacer.log): success or failure, id, title, old and new query, and the error. On success
     * the new query replaces the report's stored query (CustomReportQuery: REPORT_QUERY, and
     * REPORT_QUERY_POSTGRESQL where one is held), and the report is no longer counted as failed.
     */
    public void addInFile(boolean isSuccess, long reportId, String reportTitle, String oldQuery, String newQuery, String errorMessage) throws Exception {
        if (isSuccess) {
            for (String queryColumn : new String[]{"REPORT_QUERY", "REPORT_QUERY_POSTGRESQL"}) {
                UpdateQuery update = new UpdateQueryImpl("CustomReportQuery");
                update.setUpdateColumn(queryColumn, newQuery);
                Criteria criteria = new Criteria(Column.getColumn("CustomReportQuery", "REPORTID"), reportId, QueryConstants.EQUAL);
                update.setCriteria("REPORT_QUERY".equals(queryColumn) ? criteria
                        : criteria.and(new Criteria(Column.getColumn("CustomReportQuery", queryColumn), null, QueryConstants.NOT_EQUAL)));
                DataAccessUtil.getInstance().update(update);
            }
            failedReportIds.remove(reportId);
        }
        (isSuccess ? successReportIds : failedReportIds).add(reportId);
        File logFile = getMigrationLog();
        logFile.getParentFile().mkdirs();
        try (PrintWriter writer = new PrintWriter(new FileWriter(logFile, true))) {
            writer.println((isSuccess ? "SUCCESS" : "FAILURE") + "\t" + reportId + "\t" + reportTitle);
            writer.println("\tOld query : " + oldQuery);
            writer.println("\tNew query : " + newQuery);
            if (errorMessage != null) {
                writer.println("\tError : " + errorMessage);
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Unable to write " + logFile, e);
        }
    }

    /**
     * Runs the report's SQL (SQL_QUERY of the properties, else the query report's stored query: reportId of the
     * properties or the designer's report) and gives the output in the file type of the properties.
     */
    public ByteArrayOutputStream generateSQLReport(HttpServletRequest req, String title, boolean isExport, Properties prop) throws Exception {
        return generateSQLReport(req, title, isExport, prop, new DefaultReportCustomizer(), false);
    }

    public ByteArrayOutputStream generateSQLReport(HttpServletRequest req, String title, boolean isExport, Properties prop,
            DefaultReportCustomizer customizer, boolean isScheduled) throws Exception {
        String sql = prop == null ? null : prop.getProperty("SQL_QUERY");
        if (sql == null) {
            Long id = prop != null && prop.getProperty("reportId") != null ? Long.valueOf(prop.getProperty("reportId")) : reportId;
            if (id == null) {
                throw new ReportException("No report to run", 70001L);
            }
            sql = ReportUtil.getInstance().getReportQuery(id);
        }
        lastPrints = List.of(fill(title, sql));
        return export(prop == null ? null : prop.getProperty("report_type"));
    }

    /**
     * The saved tabular report of the properties (reportId), run: its display columns, its rows ordered by its group
     * column, then by its sort columns.
     */
    public ByteArrayOutputStream generateReportCompiledJasper(HttpServletRequest req, Properties prop) throws Exception {
        load(prop);
        ArrayList<Long> columns = getColumns(APITabularReportData.getInstance().getDisplayColumns(reportId, false));
        ArrayList<Long> sortColumns = getColumns(new Object[]{APITabularReportData.getInstance().getGroupColumn(reportId, false)});
        for (Object order : APITabularReportData.getInstance().getReportSortingInformation(reportId, false)) {
            sortColumns = append(sortColumns, getColumns(new Object[]{((OrderDetails) order).getColumnId()}));
        }
        List<TableColumn> selected = new ArrayList<>();
        List<Map<String, ?>> records = new ArrayList<>();
        for (Object[] row : read(columns, sortColumns, selected)) {
            Map<String, Object> record = new HashMap<>();
            for (int index = 0; index < row.length; index++) {
                record.put("F" + (index + 1), display(selected.get(index), row[index]));
            }
            records.add(record);
        }
        List<String> labels = new ArrayList<>();
        selected.forEach(column -> labels.add(column.displayName));
        lastPrints = List.of(JasperFillManager.fillReport(compile(reportTitle, labels), new HashMap<>(), new JRMapCollectionDataSource(records)));
        return export(prop.getProperty("report_type"));
    }

    /**
     * The saved matrix report of the properties (reportId), run: one row per left group value, one column per top
     * group value (MatrixReportDetails; the first row and column groups of an advanced matrix report) with the
     * count of the report's rows, and the row's total.
     */
    public ByteArrayOutputStream generateMatrixReportCompiledJasper(HttpServletRequest req, Properties prop) throws Exception {
        load(prop);
        List<TableColumn> selected = new ArrayList<>();
        LinkedHashMap<String, LinkedHashMap<String, Integer>> matrix = getMatrix(selected);
        List<String> tops = new ArrayList<>();
        for (LinkedHashMap<String, Integer> counts : matrix.values()) {
            tops = append(new ArrayList<>(tops), new ArrayList<>(counts.keySet()));
        }
        List<Map<String, ?>> records = new ArrayList<>();
        for (Map.Entry<String, LinkedHashMap<String, Integer>> left : matrix.entrySet()) {
            Map<String, Object> record = new HashMap<>();
            record.put("F1", left.getKey());
            for (int index = 0; index < tops.size(); index++) {
                record.put("F" + (index + 2), String.valueOf(left.getValue().getOrDefault(tops.get(index), 0)));
            }
            record.put("F" + (tops.size() + 2), String.valueOf(left.getValue().values().stream().mapToInt(Integer::intValue).sum()));
            records.add(record);
        }
        List<String> headers = new ArrayList<>(List.of(selected.get(0).displayName));
        headers.addAll(tops);
        headers.add("Total");
        lastPrints = List.of(JasperFillManager.fillReport(compile(reportTitle, headers), new HashMap<>(), new JRMapCollectionDataSource(records)));
        return export(prop.getProperty("report_type"));
    }

    /**
     * The saved summary report of the properties (reportId), run: the module's summary columns
     * (SummaryMainReportColumns), then each sub-report of the module (SubReportMapping, SubReportColumns), each
     * a SummarySubReport design of the report's rows, compiled into the user's report folder (<reportId>.jasper).
     */
    public ByteArrayOutputStream generateCompiledSummaryReport(HttpServletRequest req, Properties prop) throws Exception {
        load(prop);
        ReportUtil util = ReportUtil.getInstance();
        List<Object[]> sections = new ArrayList<>();
        sections.add(new Object[]{util.getMainReportColumnIds(moduleID, true), reportTitle});
        for (Object subReport : util.getSummarySubReports(moduleID).entrySet()) {
            Map.Entry entry = (Map.Entry) subReport;
            sections.add(new Object[]{util.getSubReportColumnIds(Long.valueOf(entry.getKey().toString())), entry.getValue()});
        }
        lastPrints = new ArrayList<>();
        for (Object[] section : sections) {
            ArrayList<Long> columns = (ArrayList<Long>) section[0];
            HashMap details = util.getSummaryColumnDetails(moduleID, columns, Locale.getDefault());
            columns.retainAll(details.keySet());
            if (columns.isEmpty()) {
                continue;
            }
            SummarySubReport design = new SummarySubReport(Locale.getDefault().getLanguage(), details);
            design.setHeaderText(String.valueOf(section[1]));
            design.addDetails(columns, 535);
            List<Map<String, ?>> records = new ArrayList<>();
            for (Object[] row : read(columns, columns, new ArrayList<>())) {
                Map<String, Object> record = new HashMap<>();
                for (int index = 0; index < row.length; index++) {
                    ColumnData column = (ColumnData) details.get(columns.get(index));
                    record.put(util.getSafeFieldName(column.DISPLAY_NAME), getValue(column.DATA_TYPE, row[index]));
                }
                records.add(record);
            }
            File jasper = new File(util.getReportDirectory() + File.separator + prop.getProperty("user_id", "0"), reportId + ".jasper");
            jasper.getParentFile().mkdirs();
            JRSaver.saveObject(JasperCompileManager.compileReport(design.getDesign()), jasper);
            lastPrints.add(JasperFillManager.fillReport(util.getJasperReport(jasper.getPath()), new HashMap<>(), new JRMapCollectionDataSource(records)));
        }
        return export(prop.getProperty("report_type"));
    }

    public ByteArrayOutputStream generateTabularReportPreview(Properties prop) throws Exception {
        return generateTabularReportPreview(prop, null);
    }

    public ByteArrayOutputStream generateTabularReportPreview(Properties prop, HttpServletRequest req) throws Exception {
        return generateReportCompiledJasper(req, prop);
    }

    public ByteArrayOutputStream generateMatrixReportPreview(Properties prop) throws Exception {
        return generateMatrixReportCompiledJasper(null, prop);
    }

    /**
     * The matrix of the saved report of the properties as the request attribute "matrixData": its left and top
     * columns and the counts per left and top value.
     */
    public void generateMatrixReport(HttpServletRequest req, Properties prop, boolean isWidget) throws Exception {
        load(prop);
        List<TableColumn> selected = new ArrayList<>();
        LinkedHashMap<String, LinkedHashMap<String, Integer>> matrix = getMatrix(selected);
        req.setAttribute("matrixData", new JSONObject().put("left", selected.get(0).displayName).put("top", selected.get(selected.size() - 1).displayName)
                .put("rows", new JSONObject(matrix)));
    }

    /** The chart of the saved report of the properties for a dashboard widget, as the request attribute "widgetData". */
    public void generateChartForWidget(HttpServletRequest req, Properties prop) throws Exception {
        load(prop);
        req.setAttribute("widgetData", getChartData());
    }

    /**
     * The chart of the report as the request attribute "graph_data" (the graph view shows it); false when the
     * report has no chart.
     */
    public boolean getChart(HttpServletRequest req, HttpServletResponse res) throws Exception {
        if (chartProperties == null || chartProperties.isEmpty()) {
            return false;
        }
        req.setAttribute("graph_data", getChartData().toString());
        return true;
    }

    /**
     * The last run report exported in the file type (HTML when null).
     */
    public ByteArrayOutputStream export(String fileType) throws Exception {
        if (lastPrints == null || lastPrints.isEmpty()) {
            throw new ReportException("No report has been generated", 70001L);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Exporter exporter = ReportUtil.getInstance().getReportExporter(fileType == null ? "HTML" : fileType.toUpperCase(), output, lastPrints.get(0));
        exporter.setExporterInput(SimpleExporterInput.getInstance(lastPrints));
        exporter.exportReport();
        return output;
    }

    /** Reads the saved report of the properties (reportId or report_id), else keeps the designer's report. */
    private void load(Properties prop) throws Exception {
        String id = prop == null ? null : prop.getProperty("reportId", prop.getProperty("report_id"));
        if (id != null) {
            fetchAllData(Long.valueOf(id), Locale.getDefault());
        } else if (reportId == null) {
            throw new ReportException("No report to run", 70001L);
        }
    }

    /** The value as shown: a date (milliseconds) in the date format of the report settings; null as "". */
    private static String display(TableColumn column, Object value) throws Exception {
        if (value instanceof Number && "java.util.Date".equals(column.dataType)) {
            String format = String.valueOf(ReportUtil.getInstance().getReportSettingVariables().get("date_format"));
            return new SimpleDateFormat(format).format(new Date(((Number) value).longValue()));
        }
        return value == null ? "" : String.valueOf(value);
    }

    private static ArrayList<Long> getColumns(Object[] ids) {
        ArrayList<Long> columns = new ArrayList<>();
        for (Object id : ids) {
            if (id != null && !"-1".equals(String.valueOf(id))) {
                columns.add(Long.valueOf(String.valueOf(id)));
            }
        }
        return columns;
    }

    /**
     * The counts of the report's rows per left and top group value (in the order of the left values), with the
     * two columns added to the list.
     */
    private LinkedHashMap<String, LinkedHashMap<String, Integer>> getMatrix(List<TableColumn> selected) throws Exception {
        boolean isAdvanced = Long.valueOf(4L).equals(DataAccessUtil.getInstance().get("CustomReport_Details",
                new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reportId, QueryConstants.EQUAL)).getRow("CustomReport_Details").getLong("REPORTTYPE_ID"));
        String table = isAdvanced ? "AdvMatrixReportDetails" : "MatrixReportDetails";
        Row matrix = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "REPORTID"), reportId, QueryConstants.EQUAL)).getRow(table);
        if (matrix == null) {
            throw new ReportException("No matrix details for the report " + reportId, 70001L);
        }
        ArrayList<Long> columns = getColumns(isAdvanced ? new Object[]{matrix.get("ROW_GROUP1"), matrix.get("COLUMN_GROUP")}
                : new Object[]{matrix.get("GROUP_LEFT_COLUMN"), matrix.get("GROUP_TOP_COLUMN")});
        LinkedHashMap<String, LinkedHashMap<String, Integer>> counts = new LinkedHashMap<>();
        for (Object[] row : read(columns, columns, selected)) {
            counts.computeIfAbsent(display(selected.get(0), row[0]), key -> new LinkedHashMap<>())
                    .merge(display(selected.get(row.length - 1), row[row.length - 1]), 1, Integer::sum);
        }
        return counts;
    }

    /**
     * The chart's data: title, chart properties and the count of the report's rows per value of the chart's group
     * column ([value, count] pairs).
     */
    private JSONObject getChartData() throws Exception {
        Object group = null;
        for (String key : new String[]{"group_column", "barXGroup1", "lineXGroup", "timeXGroup", "areaXGroup"}) {
            group = group == null ? chartProperties.get(key) : group;
        }
        ArrayList<Long> columns = getColumns(new Object[]{group});
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
        List<TableColumn> selected = new ArrayList<>();
        for (Object[] row : read(columns, columns, selected)) {
            counts.merge(display(selected.get(0), row[0]), 1, Integer::sum);
        }
        JSONArray points = new JSONArray();
        counts.forEach((value, count) -> points.put(new JSONArray().put(value).put(count)));
        return new JSONObject().put("title", reportTitle).put("chart_properties", new JSONObject(chartProperties)).put("data", points);
    }

    /**
     * The rows of the report's module with the values of the columns: their sub-modules joined to the module's
     * base table (CustomReportDBParser, getJoin), with the report's filters and date filter, sorted by the sort
     * columns. The columns read (with their tables) are added to the list.
     */
    private List<Object[]> read(List<Long> columns, List<Long> sortColumns, List<TableColumn> selected) throws Exception {
        Locale locale = Locale.getDefault();
        ArrayList filters = append(new ArrayList(criteriaDetails == null ? List.of() : criteriaDetails), getDateCriteria());
        ArrayList<Long> needed = append(new ArrayList<>(columns), new ArrayList<>(sortColumns));
        for (Object filter : filters) {
            needed = append(needed, new ArrayList<>(Arrays.asList(((CriteriaDetails) filter).columnID)));
        }
        Vector joinTables = new CustomReportDBParser().getJoinTables(moduleID, needed);
        if (joinTables.isEmpty()) {
            throw new ReportException("No tables for the report " + reportId, 70001L);
        }
        Row base = (Row) joinTables.get(0);
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable(base.getString("TABLE_NAME"), base.getString("TABLE_ALIAS")));
        for (int index = 1; index < joinTables.size(); index++) {
            Join join = getJoin(joinTables, index);
            if (join != null) {
                query.addJoin(join);
            }
        }
        HashMap details = ReportUtil.getInstance().getColumnTableDetails(moduleID, needed.toArray(), locale);
        for (Long id : columns) {
            TableColumn column = (TableColumn) details.get(id);
            if (column != null) {
                query.addSelectColumn(new Column(column.tableAlias, column.columnName));
                selected.add(column);
            }
        }
        for (Long id : sortColumns) {
            TableColumn column = (TableColumn) details.get(id);
            if (column != null) {
                query.addSortColumn(new SortColumn(new Column(column.tableAlias, column.columnName), true));
            }
        }
        query.setCriteria(setCriteria(moduleID, locale, filters, false, false, false));
        alterFinalReportSQL(query, null);
        List<Object[]> rows = new ArrayList<>();
        try (Connection connection = ReportUtil.getInstance().getReadOnlyUserConnection();
             DataSet result = RelationalAPI.getInstance().executeQuery(query, connection)) {
            while (result.next()) {
                Object[] row = new Object[selected.size()];
                for (int index = 0; index < row.length; index++) {
                    row[index] = result.getValue(index + 1);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The report's date filter as filters on its column: from and to date (a predefined range resolved now). */
    private ArrayList getDateCriteria() throws Exception {
        ArrayList dates = new ArrayList();
        if (dateFilterColumn == null) {
            return dates;
        }
        String from = preFromDate;
        String to = preToDate;
        if ("predefined".equals(preDateFilterType) && dateFilterType != null) {
            ArrayList range = ReportUtil.getInstance().getFromToDate(
                    ReportUtil.getInstance().getDateFilterTypeName(Integer.parseInt(dateFilterType)).toLowerCase().replace(' ', '_'));
            from = String.valueOf(range.get(0));
            to = String.valueOf(range.get(1));
        }
        String[][] bounds = {{"greater or equal", from}, {"less or equal", to}};
        for (String[] bound : bounds) {
            if (bound[1] != null && !"0".equals(bound[1])) {
                CriteriaDetails date = new CriteriaDetails();
                date.columnID = dateFilterColumn;
                date.criteriaName = bound[0];
                date.value = bound[1];
                date.matchType = "and";
                dates.add(date);
            }
        }
        return dates;
    }

    private JasperPrint fill(String title, String sql) throws Exception {
        List<Map<String, ?>> rows = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        String query = com.calvodex.mdh.MDHSettings.getInstance().updateHelpdeskCriteriaForReport(ReportUtil.getInstance().fillDate(sql));
        try (Connection connection = ReportUtil.getInstance().getReadOnlyUserConnection();
             Statement statement = connection.createStatement()) {
            try (ResultSet resultSet = ReportUtil.executeReportQuery(query, statement)) {
                ResultSetMetaData metaData = resultSet.getMetaData();
                for (int index = 1; index <= metaData.getColumnCount(); index++) {
                    labels.add(metaData.getColumnLabel(index));
                }
                while (resultSet.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int index = 1; index <= labels.size(); index++) {
                        Object value = resultSet.getObject(index);
                        row.put("F" + index, value == null ? "" : String.valueOf(value));
                    }
                    rows.add(row);
                }
            }
        }
        return JasperFillManager.fillReport(compile(title, labels), new HashMap<>(), new JRMapCollectionDataSource(rows));
    }

    /** A plain tabular design: the title, one header label and one text column (fields F1..Fn) per label. */
    public static JasperReport compile(String title, List<String> labels) throws JRException {
        int columnWidth = 120;
        JasperDesign design = new JasperDesign();
        design.setName("report");
        design.setPageWidth(Math.max(595, 40 + columnWidth * labels.size()));
        design.setColumnWidth(design.getPageWidth() - 40);
        design.setLeftMargin(20);
        design.setRightMargin(20);
        JRDesignBand titleBand = new JRDesignBand();
        titleBand.setHeight(30);
        JRDesignStaticText titleText = new JRDesignStaticText();
        titleText.setText(title == null ? "" : title);
        titleText.setWidth(design.getColumnWidth());
        titleText.setHeight(30);
        titleBand.addElement(titleText);
        design.setTitle(titleBand);
        JRDesignBand header = new JRDesignBand();
        header.setHeight(20);
        JRDesignBand detail = new JRDesignBand();
        detail.setHeight(20);
        for (int index = 0; index < labels.size(); index++) {
            JRDesignField field = new JRDesignField();
            field.setName("F" + (index + 1));
            field.setValueClass(String.class);
            design.addField(field);
            JRDesignStaticText label = new JRDesignStaticText();
            label.setText(labels.get(index));
            label.setX(index * columnWidth);
            label.setWidth(columnWidth);
            label.setHeight(20);
            header.addElement(label);
            JRDesignTextField value = new JRDesignTextField();
            value.setExpression(new JRDesignExpression("$F{F" + (index + 1) + "}"));
            value.setX(index * columnWidth);
            value.setWidth(columnWidth);
            value.setHeight(20);
            detail.addElement(value);
        }
        design.setColumnHeader(header);
        ((net.sf.jasperreports.engine.design.JRDesignSection) design.getDetailSection()).addBand(detail);
        return JasperCompileManager.compileReport(design);
    }
}
