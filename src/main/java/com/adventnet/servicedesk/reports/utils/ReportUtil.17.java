package com.adventnet.servicedesk.reports.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.reports.utils.ReportType;
import com.calvodex.servicedesk.utils.RowMap;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ReportUtil {

    private static final Logger LOGGER = Logger.getLogger(ReportUtil.class.getName());

    // Splits a comma separated value; a fully quoted value is split at quote-comma boundaries
    public ArrayList parseString(String data) {
        ArrayList<String> v = new ArrayList<String>();
        // A value wrapped in double quotes is split only where a closing quote is followed by a
        // comma. Example: "a", "b" yields [a, b]. A null value throws here.
        if (data.startsWith("\"") && data.endsWith("\"")) {
            data = data.substring(1, data.length() - 1);
            StringBuilder builder = new StringBuilder(data);
            char c;
            int len = builder.length();
            int start = 0;
            // The loop scans the text after the outer quotes are removed. Quotes not followed by a
            // comma stay inside the current token.
            for (int i = 0; i < len; i++) {
                c = builder.charAt(i);
                if (c == '\"') {
                    int j = i;
                    if (j + 1 < len) {
                        c = builder.charAt(++j);
                    }
                    while (((c == ' ') || (c == '\t')) && (j + 1 < len)) {
                        c = builder.charAt(++j);
                    }
                    // The character at j is read again because the whitespace loop can stop on the
                    // last index while still holding a blank.
                    c = builder.charAt(j);
                    if (c == ',') {
                        // The token ends at i, so its closing quote is excluded.
                        v.add(data.substring(start, i));
                        if (j + 1 < len) {
                            c = builder.charAt(++j);
                        }
                        while (((c == ' ') || (c == '\t')) && (j + 1 < len)) {
                            c = builder.charAt(++j);
                        }
                        // After the comma and any blanks, j points at the next token's opening
                        // quote, and start skips past it.
                        start = j + 1;
                    }
                    i = j;
                }
            }
            v.add(data.substring(start, len));
        } else {
            // A comma at index 0 does not trigger a split, so such a value is kept whole. An empty
            // value gives a single empty element.
            if (data.indexOf(",") > 0) {
                // String.split drops trailing empty tokens, so "a,b," yields [a, b].
                String[] tmp = data.split(",");
                for (String s : tmp) {
                    v.add(s.trim());
                }
                return v;
            } else {
                v.add(data);
            }

        }
        return v;
    }

    private String getLongValue(String dateString) throws Exception {
        String longValue = "-1";
        try {
            // A blank date becomes "-1", which parseDate reads as one millisecond before the
            // epoch.
            if (dateString == null || dateString.trim().equals("")) {
                return longValue;
            }
            long milliSecond = TimeZoneUtil.getMilliSecondsPersonalized(
                    dateString,
                    "yyyy-MM-dd", ServiceDeskUtil.getInstance().getUserId());
            longValue = milliSecond + "";
        } catch (Exception e) {
            // If the value does not parse as yyyy-MM-dd, it is returned unchanged. It then must
            // already be a millisecond count, or parseDate throws NumberFormatException.
            longValue = dateString;
            e.printStackTrace();
        }
        return longValue;
    }

    /**
     * Returns {from, to} in the user's time zone. By default it covers the whole day of the date.
     * For a new custom view, both ends equal the base instant truncated to whole seconds.
     */
    public Long[] parseDate(String baseDate, boolean isCustomView, boolean isOldCustomView) throws Exception {
        baseDate = getLongValue(baseDate);
        Long[] l = new Long[2];
        long millis = Long.parseLong(baseDate);
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        Calendar base = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
        base.setTimeInMillis(millis);

        Calendar from = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
        // clear() zeroes all time fields, so the fields not set below (including milliseconds) are
        // 0.
        from.clear();
        from.set(Calendar.YEAR, base.get(Calendar.YEAR));
        from.set(Calendar.MONTH, base.get(Calendar.MONTH));
        from.set(Calendar.DATE, base.get(Calendar.DATE));
        if (isCustomView && !isOldCustomView) {
            from.set(Calendar.HOUR, base.get(Calendar.HOUR));
            from.set(Calendar.MINUTE, base.get(Calendar.MINUTE));
            from.set(Calendar.SECOND, base.get(Calendar.SECOND));
            from.set(Calendar.AM_PM, base.get(Calendar.AM_PM));
        }
        Calendar to = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
        to.clear();
        to.set(Calendar.YEAR, base.get(Calendar.YEAR));
        to.set(Calendar.MONTH, base.get(Calendar.MONTH));
        to.set(Calendar.DATE, base.get(Calendar.DATE));
        if (isCustomView && !isOldCustomView) {
            to.set(Calendar.HOUR, base.get(Calendar.HOUR));
            to.set(Calendar.MINUTE, base.get(Calendar.MINUTE));
            to.set(Calendar.SECOND, base.get(Calendar.SECOND));
            to.set(Calendar.AM_PM, base.get(Calendar.AM_PM));
        } else {
            // The end of the day is 23:59:59 with milliseconds left at 0.
            to.set(Calendar.HOUR, 23);
            to.set(Calendar.MINUTE, 59);
            to.set(Calendar.SECOND, 59);
        }
        l[0] = from.getTime().getTime();
        l[1] = to.getTime().getTime();
        return l;
    }

    public HashMap getChartProperties(CustomReportHandlerForm crf) throws Exception {
        HashMap hash = null;
        // Returns null when no chart type is given or the type is not a number. An unrecognised
        // numeric type gives an empty map.
        if (crf.getChartType() != null && !crf.getChartType().trim().equals("")) {
            Long chart_type = -1L;
            try {
                chart_type = Long.parseLong(crf.getChartType());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (chart_type == -1) {
                return null;
            }

            // LinkedHashMap keeps the keys in insertion order.
            hash = new LinkedHashMap();
            if (isSingleSeriesChart(chart_type)) {
                Long groupColumn = Long.parseLong(crf.getPieChartGroupColumn().toString());
                Long dataColumn = crf.getPieChartDataColumn() == null ? null : Long.parseLong(crf.getPieChartDataColumn().toString());
                hash.put("chartType", chart_type);
                hash.put("group_column", groupColumn);
                // The null check on the form value comes first so a null dataColumn is never
                // unboxed. A data column of -1 means unset, and the group column is used instead.
                if ((crf.getPieChartDataColumn()) != null && (dataColumn != -1)) {
                    hash.put("data_column", dataColumn);
                } else {
                    hash.put("data_column", groupColumn);
                }

                // The summary defaults to "count" when none is chosen.
                if (crf.getPieChartDataColumnSummary() == null) {
                    hash.put("summary_by", "count");
                } else {
                    hash.put("summary_by", crf.getPieChartDataColumnSummary());
                }
                hash.put("display_format", crf.getPieChartDisplayFormat());
            } else if (isBarChartFamily(chart_type)) {
                Long barXGroup1 = Long.parseLong(crf.getBarXGroup1().toString());
                Long barXGroup2 = Long.parseLong(crf.getBarXGroup2().toString());
                Long barYCountColumn = crf.getBarYCountColumn() == null ? null : Long.parseLong(crf.getBarYCountColumn().toString());
                hash.put("chartType", chart_type);
                hash.put("barXGroup1", barXGroup1);
                hash.put("barXGroup2", barXGroup2);
                hash.put("barChartBy", crf.getBarChartBy());
                // The Y column falls back to the second X group, then to the first, whenever the
                // preceding one is null or -1.
                if (crf.getBarYCountColumn() != null && (barYCountColumn != -1)) {
                    hash.put("barYCountColumn", barYCountColumn);
                } else if (crf.getBarXGroup2() != null && (barXGroup2 != -1)) {
                    hash.put("barYCountColumn", barXGroup2);
                } else {
                    hash.put("barYCountColumn", barXGroup1);
                }
            } else if (isMultiSeriesChart(chart_type)) {
                hash.put("chartType", chart_type);
                hash.put("lineXDate", Long.parseLong(crf.getLineXDate().toString()));
                hash.put("lineXGroup", Long.parseLong(crf.getLineXGroup().toString()));
                hash.put("lineYCountColumn", crf.getLineYCountColumn() == null ? null : Long.parseLong(crf.getLineYCountColumn().toString()));
                hash.put("lineDateFormat", crf.getLineXDateFormat());
            } else if (isTimeSeriesChart(chart_type)) {
                hash.put("chartType", chart_type);
                hash.put("timeXDate", Long.parseLong(crf.getTimeXDate().toString()));
                hash.put("timeXGroup", Long.parseLong(crf.getTimeXGroup().toString()));
                hash.put("timeYCountColumn", Long.parseLong(crf.getTimeYCountColumn().toString()));
                hash.put("timeDateFormat", crf.getTimeXDateFormat());
            } else if (isAreaChart(chart_type)) {
                hash.put("chartType", chart_type);
                hash.put("areaXDate", Long.parseLong(crf.getAreaXDate().toString()));
                hash.put("areaXGroup", Long.parseLong(crf.getAreaXGroup().toString()));
                hash.put("areaYCountColumn", crf.getAreaYCountColumn() == null ? null : Long.parseLong(crf.getAreaYCountColumn().toString()));
                hash.put("areaDateFormat", crf.getAreaXDateFormat());
            }
        }
        return hash;
    }

    /**
     * Null elements are skipped and the rest are packed to the front, leaving nulls at the end.
     * Example: [1, null, 3] gives [1, 3, null]. A null array returns null.
     */
    public Long[] convertToLongArray(Object arr[]) {
        Long longArr[] = null;
        if (arr != null) {
            longArr = new Long[arr.length];
            int index = 0;
            for (Object ele : arr) {
                if (ele != null) {
                    longArr[index++] = Long.parseLong(ele.toString());
                }
            }
        }
        return longArr;
    }

    public String getCurrentTimeStamp() {
        // Uses the server's default time zone, not the user's.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(cal.getTime());
    }

    public String getTrimmedLogMessage(StringBuffer logBuffer) {
        String message = null;
        try {
            // Messages are capped at 3500 characters. A null buffer is caught and makes the method
            // return null.
            if (logBuffer.length() > 3500) {
                message = logBuffer.substring(0, 3500);
            } else {
                message = logBuffer.toString();
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "Report :: Exception occurred on trimming log message. \n Original Message is {0}", logBuffer);
        }
        return message;
    }

    /**
     * Titles and reports are paired by index. generatedReport needs at least as many entries as
     * reportTitles.
     */
    public ByteArrayOutputStream inlineHtmlContent(ArrayList<String> reportTitles, ArrayList<ByteArrayOutputStream> generatedReport) throws IOException {
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        for (int i = 0; i < reportTitles.size(); i++) {
            String reportTitle = "<br><h3 align=center>" + reportTitles.get(i) + "</h3><br>";
            // getBytes() uses the platform default charset.
            byteArray.write(reportTitle.getBytes());
            byteArray.write(generatedReport.get(i).toByteArray());
        }
        return byteArray;
    }

    public HashMap<Long, String> getReportNamesMapping() throws Exception {
        ArrayList<String> tableList = new ArrayList<String>();
        tableList.add("ReportScheduleTask");
        tableList.add("ReportScheduleMapping");
        tableList.add("CustomReport_Details");
        // The mapping from task to report names is cached under "ReportNamesMapping", registered
        // with the three tables the query reads.
        HashMap<Long, String> reportNamesMapping = (HashMap<Long, String>) CacheUtil.getFromCache("ReportNamesMapping");
        if (reportNamesMapping == null) {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReportScheduleTask"));
            selectQuery.addSelectColumn(Column.getColumn("ReportScheduleTask", "TASKID"));
            selectQuery.addSelectColumn(Column.getColumn("ReportScheduleMapping", "REPORTID"));
            selectQuery.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORT_NAME"));
            Join join1 = new Join("ReportScheduleTask", "ReportScheduleMapping", new String[]{"TASKID"}, new String[]{"TASKID"}, 1);
            Join join2 = new Join("ReportScheduleMapping", "CustomReport_Details", new String[]{"REPORTID"}, new String[]{"REPORTID"}, 1);
            selectQuery.addJoin(join1);
            selectQuery.addJoin(join2);

            SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
            reportNamesMapping = SDQueryExecutor.execQuery(selectQuery, (SDQueryExecutor.SDDataSetTransformer<HashMap<Long, String>>) ds -> {
                HashMap<Long, String> reportNameMapping = new HashMap<>();
                while (ds.next()) {
                    long taskId = ds.getAsLong("TASKID");
                    String reportName = null;
                    try {
                        // The report name is treated as a resource key. If it cannot be resolved,
                        // the raw stored name is used.
                        reportName = bnd.getString(ds.getString("REPORT_NAME"));
                    } catch (Exception e) {
                        LOGGER.log(Level.INFO, "Exception occurred on getting I18N value for Report name (key): " + ds.getString("REPORT_NAME"));
                        reportName = ds.getString("REPORT_NAME");
                    }
                    // A task scheduled with several reports gets its names joined by a comma and a
                    // newline.
                    if (reportNameMapping.containsKey(taskId)) {
                        reportName = reportNameMapping.get(taskId) + ",\n" + reportName;
                    }
                    reportNameMapping.put(taskId, reportName);
                }
                return reportNameMapping;
            });
            CacheUtil.addToCache("ReportNamesMapping", reportNamesMapping, tableList);
        }
        return reportNamesMapping;
    }

    public DataObject getReportScheduleMapping() throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("ReportScheduleMapping");
        DataObject dObj = (DataObject) CacheUtil.getFromCache("ReportScheduleMappingDO", tableName, true);
        if (dObj == null) {
            dObj = ResourcesUtil.getInstance().get("ReportScheduleMapping", (Criteria) null);
            CacheUtil.addToCache("ReportScheduleMappingDO", dObj, tableName);
        }
        return dObj;
    }

    /**
     * Collects the e-mail addresses of every listed user except userId, each followed by a comma.
     * Users without an address are skipped. The result is "" when nothing matches.
     */
    public String getAdminMailIds(ArrayList userIdsList, Long userId) throws Exception {
        String mailIds = "";
        String mailId = "";
        for (int i = 0; i < userIdsList.size(); i++) {
            if (!userIdsList.get(i).toString().equals(userId.toString())) {
                mailId = ServiceDeskUtil.getInstance().getUserEMailID(Long.parseLong(userIdsList.get(i).toString()));
                if (mailId != null && mailId.length() != 0) {
                    mailIds = mailIds + mailId + ",";
                }
            }
        }
        return mailIds;
    }

    /**
     * Updates the enabled status of the report notification templates in DB from the request parameters.
     *
     * @param request
     * @throws java.lang.Exception
     */
    public void updateNotificationTemplatesStatus(HttpServletRequest request) throws Exception {
        // The permission check sits outside the try, so a missing role reaches the caller.
        // Failures inside the try are only logged.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin")) {
            throw new Exception(new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString("sdp.purchase.po.nopermission"));
        }
        try {
            ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
            // Getting all notification under "Report_EditDelete_Notification" module
            Criteria moduleCriteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "Report_EditDelete_Notification", 0);
            DataObject notificationContentDO = DataAccessUtil.getInstance().get("NotificationContent", moduleCriteria);
            // Updating rows with enabled status from request
            Row row;
            if (notificationContentDO.containsTable("NotificationContent")) {
                for (Iterator itr = notificationContentDO.getRows("NotificationContent"); itr.hasNext();) {
                    row = (Row) itr.next();
                    // Each notification type is read as a request parameter. "on" enables it, and
                    // any other value or a missing parameter disables it.
                    String notifyType = String.valueOf(row.get("NOTIFICATIONTYPE"));
                    Boolean isEnabled = "on".equals(request.getParameter(notifyType));
                    // Only rows whose status actually changes are written, logged and added to the
                    // audit diff.
                    if (!isEnabled.equals(row.getBoolean("ISENABLED"))) {
                        fieldDiffArrayList.add(new FieldDiff(notifyType.toLowerCase(), row.get("ISENABLED"), isEnabled));
                        row.set("ISENABLED", isEnabled);
                        String logMessage = isEnabled ? " is enabled" : " is disabled";
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "REPORT_NOTIFICATION", notifyType + logMessage, "", 2, 2);
                        notificationContentDO.updateRow(row);
                        ResourcesUtil.getInstance().update(notificationContentDO);
                    }
                }
            }

            // One audit entry covers all changes, with entity id 1. Nothing is audited when no
            // status changed.
            if (!fieldDiffArrayList.isEmpty()) {
                populatingAdminAuditHistory(fieldDiffArrayList, null, null, null, 1L, "notification_rules_reports", "edit");
            }
        } catch (Exception e) {
            // Catching exception & ignoring it
            LOGGER.log(Level.INFO, "Report :: Error ignored while updating notification templates status : {0}", e.getMessage());
        }

    }

    public void populatingAdminAuditHistory(List<FieldDiff> historyDiffValues, DataObject newDataObject, DataObject oldDataObject, EntityBeanObject entityJson, Long entityId, String module, String operation) throws Exception {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("entityId", entityId);
        paramMap.put("module", module);
        paramMap.put("operation", operation);
        HashMap userAuditParams = new HashMap();
        // Extra user-audit parameters are attached only for the performance_settings module.
        if (module.equals("performance_settings")) {
            userAuditParams.put("module", "performance");
            userAuditParams.put("sub_module", "performance_settings");
            userAuditParams.put("name", "configure_ReportsStabilitySettings");
            userAuditParams.put("mode", "application");
        }
        if (userAuditParams != null && !userAuditParams.isEmpty()) {
            paramMap.put("userAuditParams", userAuditParams);
        }
        // A non-null diff list, or both data objects being null, selects the diff-based audit.
        // Otherwise the old and new data objects are compared.
        if ((oldDataObject == null && newDataObject == null) || historyDiffValues != null) {
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, entityJson, paramMap);
        } else {
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(newDataObject, oldDataObject, paramMap);
        }
    }

    private void dropReadOnlyUser(String url, String superUser, String superUserPassword, String userName) {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        try {
            connection = DriverManager.getConnection(url, superUser, superUserPassword);
            // Function privileges are granted to public before this user's privileges are revoked.
            preparedStatement = connection.prepareStatement("GRANT ALL PRIVILEGES ON ALL FUNCTIONS IN SCHEMA public TO public;");
            preparedStatement.execute();
            // PostgreSQL refuses to drop a role that still holds privileges or owns objects. So
            // the privileges are revoked and owned objects dropped first, and DROP USER must stay
            // last.
            preparedStatement = connection.prepareStatement("REVOKE ALL PRIVILEGES ON ALL TABLES IN SCHEMA public FROM " + userName + ";");
            preparedStatement.execute();
            preparedStatement = connection.prepareStatement("REVOKE ALL PRIVILEGES ON ALL SEQUENCES IN SCHEMA public FROM " + userName + ";");
            preparedStatement.execute();
            preparedStatement = connection.prepareStatement("REVOKE ALL PRIVILEGES ON ALL FUNCTIONS IN SCHEMA public FROM " + userName + ";");
            preparedStatement.execute();
            preparedStatement = connection.prepareStatement("DROP OWNED BY " + userName + ";");
            preparedStatement.execute();
            preparedStatement = connection.prepareStatement("DROP USER " + userName + ";");
            preparedStatement.execute();
            LOGGER.log(Level.INFO, "Report :: Read Only User Dropped");
        } catch (Exception e) {
            // Any SQL failure is rethrown unchecked. Statements already run stay applied.
            throw new RuntimeException(e);
        } finally {
            try {
                if (preparedStatement != null) {
                    preparedStatement.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Returns the type of the report currently being worked on by the user.
     *
     * @exception Exception if fail to get report type.
     * @return reportType. Returns <b>null</b>, if the report type is not known
     */
    public ReportType getNewReportType() throws Exception {
        // The report type in progress is stored as a user property under "<userId>_reportType".
        ReportType type = ReportType.get((String) getUserReportProperties(ServiceDeskUtil.getInstance().getUserId() + "_reportType"));
        // Falls back to the API report configuration when no report type is stored for the user
        if (type == null) {
            APIReportConfig apiReportConfig = APIReportConfig.getInstance().getAPIReportConfig();
            // Only an API configuration of "Tabular Reports" is recognised here. Otherwise the
            // result stays null.
            if (apiReportConfig != null && "Tabular Reports".equals(apiReportConfig.getReportType())) {
                type = ReportType.TABULAR_REPORT;
            }
        }
        return type;
    }

    /**
     * Returns the type of the given report.
     *
     * @param reportId
     * @exception Exception if fail to get report type.
     * @return reportType.
     */
    public ReportType getReportType(Long reportId) throws Exception {
        // The report must be present in the loaded report map, or this throws.
        return ReportType.get(((RowMap) ReportDataUtil.getInstance().getReports().get(reportId)).getLong("REPORTTYPE_ID"));
    }

    /**
     * Returns whether XML export supported or not
     *
     * @param reportId
     * @exception Exception if fail to get report type.
     * @return true, impacted report type supports XML export
     */
    public boolean isXMLExportSupported(Long reportId) throws Exception {
        // A null reportId means the report currently being built. XML export is limited to tabular
        // and query reports.
        ReportType type = (reportId != null) ? getReportType(reportId) : getNewReportType();
        return (type != null) && (type.equals(ReportType.TABULAR_REPORT) || type.equals(ReportType.QUERY_REPORT));
    }

    /**
     * Returns whether DOC & DOCX export supported or not, based on the configured maximum number of columns.
     *
     * @param reportId
     * @param isAPISupported
     * @exception Exception if fail to get report type.
     * @return true, impacted report type supported DOC, DOCX exports.
     */
    public boolean isDOCExportSupported(Long reportId, boolean isAPISupported) throws Exception {
        boolean isSupported = false;
        // The column limit is parsed outside the try, so a missing or non-numeric setting reaches
        // the caller.
        int MAX_DOC_COLUMNS = Integer.parseInt(ReportDataUtil.getInstance().getReportConfigParamValue("Report_Export", "Max_Doc_Columns"));
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        ReportType type = (reportId != null) ? getReportType(reportId) : getNewReportType();
        int countOfReportColumns = 0;

        try {
            // API reports count the API display columns whatever their report type.
            if (isAPISupported) {
                countOfReportColumns = APIReportConfig.getInstance().getDisplayColumns().length;
            } else if (type.equals(ReportType.TABULAR_REPORT)) {
                countOfReportColumns = ((Object[]) getInstance().getUserReportProperties(userId + "_displayColumn")).length;
            } else if (type.equals(ReportType.QUERY_REPORT)) {
                // A missing stored column count is read as 0.
                countOfReportColumns = Integer.parseInt((getInstance().getUserReportProperties(userId + "_columnCount")) != null ? String.valueOf(getInstance().getUserReportProperties(userId + "_columnCount")) : Integer.toString(0));
            } else {
                // Report types other than tabular and query always allow DOC export.
                return true;
            }
        } catch (Exception exception) {
            // Any failure while counting leaves the count at 0, which passes the limit.
            LOGGER.log(Level.INFO, "Report :: Failed to fetch column count of reports for DOC & DOCX export", exception);
        }

        if (countOfReportColumns <= MAX_DOC_COLUMNS) {
            isSupported = true;
        }
        return isSupported;
    }
}
