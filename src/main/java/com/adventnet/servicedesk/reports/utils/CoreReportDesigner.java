package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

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
import net.sf.jasperreports.export.Exporter;
import net.sf.jasperreports.export.SimpleExporterInput;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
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
 * A report is run from its SQL (the query of a query report, CustomReportQuery, with its date placeholders filled
 * and the helpdesk's criteria added); the result set becomes a Jasper report with one column per result column,
 * exported in the file type of the properties
 * ("report_type", HTML by default). A tabular, matrix or summary report of the legacy designer is built from
 * its module's join metadata, which this install does not hold; running one throws a ReportException.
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
    private JasperPrint lastPrint;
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

    /**
     * Reads the stored report's details: module, name, title, type and chart (CustomReport_Details).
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
            chartProperties.put("chartType", report.get("CHART_ID"));
        }
    }

    /**
     * Reads the stored report's details (fetchNarrowData), its filters (CustomReportFilterColumns) and its date
     * filter (CustomReport_DateFilter: column, filter type, from and to dates).
     */
    public void fetchAllData(Long reportId, Locale locale) throws Exception {
        fetchNarrowData(reportId, locale);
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
     * The join of the join table at the index to the base table (the first). The join columns of the
     * module's tables are not held in this install, so there is none (null).
     */
    public Join getJoin(Vector joinTables, int index) {
        LOGGER.log(Level.FINE, "No join metadata for {0}", joinTables.get(index));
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
            Criteria next = new Criteria(Column.getColumn(column.tableAlias, column.columnName), details.value, getOperator(details.criteriaName));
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

    /**
     * Clears the lists of reports the schema replacer changed or failed on in this run.
     */
    public void loadSuccessAndFailedReportIds() {
        successReportIds.clear();
        failedReportIds.clear();
    }

    /**
     * Records the outcome of the schema replacer for a report in the log file of the server's logs folder
     * (reports_schema_replacer.log): success or failure, id, title, old and new query, and the error.
     */
    public void addInFile(boolean isSuccess, long reportId, String reportTitle, String oldQuery, String newQuery, String errorMessage) {
        (isSuccess ? successReportIds : failedReportIds).add(reportId);
        File logFile = new File(ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "logs" + File.separator + MIGRATION_LOG);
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
     * Runs the report's SQL (the query report's stored query, reportId of the properties or the designer's
     * report) and gives the output in the file type of the properties.
     */
    public ByteArrayOutputStream generateSQLReport(HttpServletRequest req, String title, boolean isExport, Properties prop) throws Exception {
        return generateSQLReport(req, title, isExport, prop, new DefaultReportCustomizer(), false);
    }

    public ByteArrayOutputStream generateSQLReport(HttpServletRequest req, String title, boolean isExport, Properties prop,
            DefaultReportCustomizer customizer, boolean isScheduled) throws Exception {
        Long id = prop != null && prop.getProperty("reportId") != null ? Long.valueOf(prop.getProperty("reportId")) : reportId;
        if (id == null) {
            throw new ReportException("No report to run", 70001L);
        }
        String sql = ReportUtil.getInstance().getReportQuery(id);
        lastPrint = fill(title, sql);
        return export(prop == null ? null : prop.getProperty("report_type"));
    }

    public ByteArrayOutputStream generateReportCompiledJasper(HttpServletRequest req, Properties prop) throws Exception {
        throw designerReportNotSupported();
    }

    public ByteArrayOutputStream generateMatrixReportCompiledJasper(HttpServletRequest req, Properties prop) throws Exception {
        throw designerReportNotSupported();
    }

    public ByteArrayOutputStream generateCompiledSummaryReport(HttpServletRequest req, Properties prop) throws Exception {
        throw designerReportNotSupported();
    }

    public ByteArrayOutputStream generateTabularReportPreview(Properties prop) throws Exception {
        return generateTabularReportPreview(prop, null);
    }

    public ByteArrayOutputStream generateTabularReportPreview(Properties prop, HttpServletRequest req) throws Exception {
        throw designerReportNotSupported();
    }

    public ByteArrayOutputStream generateMatrixReportPreview(Properties prop) throws Exception {
        throw designerReportNotSupported();
    }

    public void generateMatrixReport(HttpServletRequest req, Properties prop, boolean isWidget) throws Exception {
        throw designerReportNotSupported();
    }

    public void generateChartForWidget(HttpServletRequest req, Properties prop) throws Exception {
        throw designerReportNotSupported();
    }

    /**
     * The chart of the report on the response; false when the report has no chart.
     */
    public boolean getChart(HttpServletRequest req, HttpServletResponse res) throws Exception {
        return chartProperties != null && !chartProperties.isEmpty() && lastPrint != null;
    }

    /**
     * The last run report exported in the file type (HTML when null).
     */
    public ByteArrayOutputStream export(String fileType) throws Exception {
        if (lastPrint == null) {
            throw new ReportException("No report has been generated", 70001L);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Exporter exporter = ReportUtil.getInstance().getReportExporter(fileType == null ? "HTML" : fileType.toUpperCase(), output, lastPrint);
        exporter.setExporterInput(new SimpleExporterInput(lastPrint));
        exporter.exportReport();
        return output;
    }

    private ReportException designerReportNotSupported() {
        return new ReportException("Reports of the legacy designer need the join metadata of their module, which this install does not hold", 70001L);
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
