/*
 * Renders service desk reports into in-memory byte streams and delivers them as a browser
 * download, as mail, or to a print preview page. There are two rendering paths. export() drives
 * the user's designer object for legacy report types. exportAPIReport() loads an API report config
 * and renders it through the tabular generator, or restores a saved JasperPrint for matrix
 * reports. mailReport, exportReport and showPrintPreviewPage pick a path and then hand the stream
 * to sendMail, sendAttachment or a request attribute. Reports shared as download links are written
 * to temp files, uploaded, and mapped to users in ReportsMiscFile rows, which
 * isAllowedForMiscFileDownload checks through a cached record store.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.CoreReportDesigner;
import com.adventnet.servicedesk.reports.utils.DesignerObject;
import com.adventnet.servicedesk.reports.utils.ReportStabilityUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.config.APITabularReportConfig;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.apifw.generate.APITabularReportGenerator;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.zchart.DataConstructor;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.FileAPIUtil;
import com.zoho.mickey.ds.Filter;
import com.zoho.mickey.ds.Filters;
import com.zoho.mickey.ds.Indexes;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.RecordStore;
import com.zoho.mickey.ds.RecordStores;
import com.zoho.mickey.ds.Records;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.export.Exporter;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton with a private constructor; callers obtain it only through getInstance.
 */
public class ReportUtilities {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ReportUtilities reportUtilities = null;
    private ReportUtilities() {

    }
    /**
     * Returns the shared instance and creates it if none exists yet. The class holds no
     * per-request fields, so every caller shares the same object and logger.
     */
    public static ReportUtilities getInstance() {
        if (reportUtilities == null) {
            reportUtilities = new ReportUtilities();
        }
        return reportUtilities;
    }

    /**
     * Most messages go out at INFO with a "Report ::" prefix; cache and lookup misses go out at
     * FINE.
     */
    private final Logger logger = Logger.getLogger(ReportUtilities.class.getName());
    /**
     * Renders a legacy (non-API) report. XLS, CSV and XLSX are dispatched on the designer's report
     * type through a Properties built from the request. Any other format uses the designer's own
     * export, unless a graph was generated for the user or HTML output is wanted, in which case
     * the tabular preview renders it.
     */
    private ByteArrayOutputStream export(Long userId, HttpServletRequest req) throws Exception {
        ByteArrayOutputStream byteArrayOutputStream = null;
        ReportUtil reportUtil = ReportUtil.getInstance();
        String file_type = req.getParameter("file_type");
        String report_type = reportUtil.getDesignerObject(userId, req).getReportType();

        if ("XLS".equals(file_type) || "CSV".equals(file_type) || "XLSX".equals(file_type)) {
            Properties prop = ReportUtil.getInstance().getProperties(req);
            // The report_type property is overwritten with the output format, for example "CSV".
            // The local report_type variable still holds the designer's report kind, and the
            // branches below test that variable.
            prop.setProperty("report_type", file_type);
            String report_id = prop.getProperty("report_id");
            if ("Tabular Reports".equals(report_type)) {
                byteArrayOutputStream = reportUtil.getDesignerObject(userId, req).generateTabularReportPreview(prop, req);
            } else if ("Matrix Reports".equals(report_type)) {
                byteArrayOutputStream = reportUtil.getDesignerObject(userId, req).generateMatrixReportPreview(prop);
            } else if ("QTabular Reports".equals(report_type)) {
                String reportTitle = reportUtil.getDesignerObject(userId, req).getReportTitle();
                // For a saved report, the stored REPORT_TITLE replaces the designer's title. new
                // Long throws NumberFormatException when the id is not numeric.
                if (report_id != null) {
                    HashMap rpt_dt = APIReportData.getInstance().getReportInformation(new Long(report_id));
                    reportTitle = (String) rpt_dt.get("REPORT_TITLE");
                }
                // Both properties must be in prop before generateSQLReport runs, because prop is
                // the only channel through which they reach it.
                prop.setProperty("EXPORT_ALL_PAGES", "true");
                prop.setProperty("module", req.getParameter("module"));
                byteArrayOutputStream = reportUtil.getDesignerObject(userId, req).generateSQLReport(req, reportTitle, true, prop);

            } else {
                // Any report type not matched above falls back to the preview overload that takes
                // no request.
                byteArrayOutputStream = reportUtil.getDesignerObject(userId, req).generateTabularReportPreview(prop);
            }
        } else {
            if ("QTabular Reports".equals(report_type)) {
                byteArrayOutputStream = reportUtil.getDesignerObject(userId, req).export(req.getParameter("file_type"));
            } else {
                // Direct export is used only when no generatedGraph_<userId> entry exists and the
                // format is neither HTML nor INLINEHTML. For example, PDF with no stored graph
                // calls export("PDF"). HTML, or PDF after a graph was generated, goes to the
                // preview with report_type set to the format.
                if (reportUtil.getUserReportProperties("generatedGraph_" + userId) == null && !("HTML".equals(file_type) || "INLINEHTML".equals(file_type))) {
                    byteArrayOutputStream = reportUtil.getDesignerObject(userId, req).export(req.getParameter("file_type"));
                } else {
                    Properties prop = reportUtil.getProperties(req);
                    prop.setProperty("report_type", file_type);
                    byteArrayOutputStream = reportUtil.getDesignerObject(userId, req).generateTabularReportPreview(prop, req);
                }
            }
        }
        return byteArrayOutputStream;
    }


    /**
     * Method to export/schedule api reports as attachment
     */
    public ByteArrayOutputStream exportAPIReport(Long userId, HttpServletRequest req, Properties prop) throws Exception {
        // The finally block only logs; any exception still propagates to the caller.
        try {
            ByteArrayOutputStream byteArrayOutputStream = null;
            ReportUtil reportUtil = ReportUtil.getInstance();
            HashMap reportPropMap = new HashMap();
            String file_type = null;
            String module = null;
            Long reportId = null;
            // There are two calling modes. With a request (interactive export, preview or mail),
            // values come from request parameters and the user's cached preview map. With req null
            // (scheduled run), they come from prop, which must carry report_type, module and a
            // numeric reportId, or parseLong fails.
            if (req != null) {
                // The cached map is cloned so that the graph, module, exportFileType and
                // pagination keys put below do not change the user's stored preview map.
                if (reportUtil.getUserReportProperties(userId + "_previewmap") != null )
                    reportPropMap = (HashMap)((HashMap)reportUtil.getUserReportProperties(userId + "_previewmap")).clone();

                file_type = req.getParameter("file_type");
                module = req.getParameter("module");
                reportId = req.getParameter("report_id") != null ? Long.parseLong(req.getParameter("report_id")) : null;
            } else {
                file_type = prop.getProperty("report_type");
                module = prop.getProperty("module");
                reportId = Long.parseLong(prop.getProperty("reportId"));
                // Scheduled output is generated without the page footer.
                reportPropMap.put("REMOVE_PAGE_FOOTER", "true");
            }
            // Pagination is kept only for PDF. Every other format, including a null file_type, is
            // rendered with pagination ignored.
            if ("PDF".equals(file_type)) {
                reportPropMap.put("IS_IGNORE_PAGINATION", Boolean.FALSE);
            } else {
                reportPropMap.put("IS_IGNORE_PAGINATION", Boolean.TRUE);
            }
            // reportContext stays null unless the graph is blanked in the tabular branch. In the
            // matrix branch it is always null when passed to setReportContext.
            CustomReportContext reportContext = null;
            byteArrayOutputStream = new ByteArrayOutputStream();
            // A matrixreport key in the preview map means the previewed report was a matrix. Its
            // JasperPrint is restored for the user instead of regenerated, and no print at all is
            // an error.
            if (reportPropMap.containsKey("matrixreport")) {
                JasperPrint print = reportUtil.restoreJasperPrintObjectFromFile(userId);
                if (print == null) {
                    throw new Exception("Unable to generate html file!!!");
                }
                Exporter exporter = reportUtil.getReportExporter(file_type, byteArrayOutputStream, print);
                // For export and schedule_export, the title header is removed when the removeTitle
                // setting contains the lower-cased format followed by a comma. For example,
                // removeTitle "pdf,xls," with file_type "XLS" matches "xls,".
                if (("export".equals(module) || "schedule_export".equals(module)) && file_type != null) {
                    String removeTitle = ReportUtil.getInstance().getReportSettingVariables().get("removeTitle").toString();
                    if (removeTitle.contains(file_type.toLowerCase() + ",")) {
                        exporter.setConfiguration(ReportUtil.getInstance().getHeaderRemovedExportConfiguration(file_type));
                    }
                }
                exporter.setReportContext(reportContext);
                exporter.exportReport();
            } else {
                // The flag is true only when the global setting is on and the format is XLS or
                // XLSX, compared case-insensitively.
                boolean removeExcelDatePersonalization = ReportUtil.getInstance().isRemoveExcelDatePersonalization() && ("XLS".equalsIgnoreCase(file_type) || "XLSX".equalsIgnoreCase(file_type));
                APITabularReportConfig trc = null;
                // A saved report is loaded by id. The request-built config in the else branch is
                // reached only with a request, because the scheduled path always parses a
                // reportId.
                if (reportId != null) {
                    trc = (APITabularReportConfig) APITabularReportConfig.getInstance().getAPIReportConfig(reportId);
                } else {
                    trc = (APITabularReportConfig) APIReportConfig.getInstance().getAPIReportConfig(req, null, 1);
                }
                // An existing graph entry is changed only for interactive, non-CSV exports. Print
                // preview or empty chart data blanks it and flags the report context as report
                // generation. Otherwise the chart is exported from the config's chart data.
                if (reportPropMap.get("graph") != null && req != null && !"CSV".equals(file_type)) {
                    if ("print_preview".equals(module) || trc.getChartData() == null || "".equals(trc.getChartData().toString())) {
                        reportPropMap.put("graph", "");
                        reportContext = new CustomReportContext();
                        reportContext.setParameterValue("isReportGeneration", true);
                    } else {
                        reportPropMap.put("graph", reportUtil.exportChart(trc.getChartData()));
                    }
                }
                reportPropMap.put("module", module);
                reportPropMap.put("exportFileType", file_type);

                // Under an MSP license, the config is updated with the session's
                // persistentAccountId and the site parameter before data is fetched.
                if (ServiceDeskUtil.isMSPLicense() && trc != null && req != null) {
                    MSPFactory.getMSPDeskUtil().updateAccountSiteInAPIReportConfig(trc, (String) req.getSession().getAttribute("persistentAccountId"), req.getParameter("site"));
                }
                // Fetches the report data. The JSONArray under Integer key 1 is passed to
                // generateReport below. When TOTAL_ROW_COUNT is present it is set on the config
                // and copied into prop, so a caller that passed prop can read it after the call.
                HashMap result = APITabularReportGenerator.getInstance().getAPIData(0, trc, userId, true, 0);
                if (result.get("TOTAL_ROW_COUNT") != null) {
                    trc.setTotalRowCount((Integer) result.get("TOTAL_ROW_COUNT"));
                    if (prop != null) {
                        prop.put("TOTAL_ROW_COUNT", result.get("TOTAL_ROW_COUNT"));
                    }
                }
                // Column details are built for the entity and then given URL details for the
                // module. Both chart reconstruction and the Jasper layout use the updated map.
                HashMap<String, ColumnData> colDetails = trc.getColumnDetailsHash(trc.getEntityName());
                colDetails = trc.updateUrlDetails(colDetails, trc.getModuleId());
                JSONObject graph_dt = null;
                String jasper_file = null;
                HashMap chartProperties = trc.getChartProperties();
                Locale locale = null;
                // Chart data is looked up in order: the generator's last graph data, then the
                // config's chart data. Only for a saved report is it then rebuilt from entry 6 of
                // the report data in the user's locale, and the rebuilt data is stored back on the
                // config. Any non-null result overrides the graph entry set earlier.
                if (chartProperties != null && !chartProperties.isEmpty()) {
                    graph_dt = APITabularReportGenerator.getInstance().getGraphData();
                    if (graph_dt == null) {
                        graph_dt = trc.getChartData();
                    }
                    if (graph_dt == null &&  reportId != null) {
                        // The locale comes from the request when there is one, otherwise from the
                        // user id.
                        locale = req != null ? ResourcesUtil.getInstance().getLocale(req) : ResourcesUtil.getInstance().getLocale(userId);
                        Hashtable reportData = APITabularReportGenerator.getInstance().getReportData(trc, false);
                        HashMap chartData = (HashMap) reportData.get(6);
                        if (chartData != null) {
                            graph_dt = DataConstructor.getInstance().constructChartData(trc, colDetails, false, locale, chartData, false, APIReportUtil.getInstance().isListViewSupported(trc.getEntityName()));
                            trc.setChartData(graph_dt);
                        }
                    }
                    if (graph_dt != null) {
                        reportPropMap.put("graph", reportUtil.exportChart(graph_dt));
                    }
                }
                // Interactive callers pass null, so a fresh Properties is created. Scheduled
                // callers keep their own prop and see the keys set below.
                if (prop == null) {
                    prop = new Properties();
                }
                if (ReportUtil.getInstance().isOrgLogoEnabled()) {
                    String icon = ServiceDeskUtil.getInstance().getCompanyLogo("getPath");
                    prop.setProperty("logo", icon == null ? "" : icon);
                }
                // reportId is written even when null, which gives the string "null".
                prop.setProperty("reportId", String.valueOf(reportId));
                prop.setProperty("forExport", "true");
                prop.setProperty("removeExcelDatePersonalization", String.valueOf(removeExcelDatePersonalization));
                // The layout path depends on whether the map has a graph key, so the chart steps
                // above must run before this call.
                jasper_file = String.valueOf(APITabularReportGenerator.getInstance().getJasperFilePath(colDetails, trc, req, userId, prop, "singlePage", reportPropMap.containsKey("graph")));
                byteArrayOutputStream = (ByteArrayOutputStream) APITabularReportGenerator.getInstance().generateReport(trc, jasper_file, file_type,
                        reportPropMap, req != null, false, (JSONArray) result.get(Integer.valueOf(1)), false, false, false);
                // For a saved report exported with a request, exceeding the maximum exportable row
                // count sets isOverLimitReport on the request. sendMail reads that attribute to
                // switch to a download link and add a note.
                if (reportId != null && req != null && ((APITabularReportGenerator.getInstance().getTotalRowCountValue()) > ReportStabilityUtil.getInstance().getMaxRowsToBeExported())) {
                    req.setAttribute("isOverLimitReport", Boolean.TRUE);
                }
            }
            return byteArrayOutputStream;
        } finally {
            // Logged on both success and failure.
            logger.log(Level.INFO, "Report :: Jasper Exporter have been configured");
        }
    }

    /**
     * Returns true only when a login row exists for the user. A null id or any lookup exception
     * gives false. sendMail uses the result to choose between the recipient's own password and the
     * one returned for a null user id.
     */
    public boolean isUserLoginEnabled(Long userId) {
        if (userId != null) {
            try {
                Row isLoginEnabled = ServiceDeskUtil.getInstance().hasLogin(userId);
                return (isLoginEnabled != null);
            } catch (Exception exception) {
                logger.log(Level.INFO, "Report :: Excpetion while checking if login enabled for user.");
                return false;
            }
        }
        return false;
    }

    /**
     * Mails the rendered report in one of three ways: as an inline HTML body, as a per-recipient
     * password-protected zip when file protection is "true", or as one attachment mail. In the
     * last two, a requested link or an over-limit report switches to sendDownloadableLinkMail.
     * Every exception is caught, and the response body is either "success" or the exception
     * message.
     */
    private void sendMail(ByteArrayOutputStream byteArrayOutputStream, HttpServletRequest req, HttpServletResponse res) throws Exception {
        ReportUtil reportUtil= ReportUtil.getInstance();
        String isFileProtectionReq=reportUtil.isFileProtectionRequired();
        String status = "success";
        try{
            // sdBnd uses the logged-in user's locale for the defaults of the shared mail. The zip
            // branch builds a separate bundle for each recipient.
            SDResourceBundle sdBnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getLoggedInUserID(req)));
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            NotificationFactory nf = NotificationFactory.getInstance();
            String to = req.getParameter("to");
            String toCc = req.getParameter("toCc");
            String toBcc = req.getParameter("toBcc");
            String sub = req.getParameter("emailsubject");
            StringBuilder message = req.getParameter("Message") == null ? new StringBuilder() : new StringBuilder(req.getParameter("Message"));
            String file_type = req.getParameter("file_type");
            boolean isDownloadableLink = Boolean.parseBoolean(req.getParameter("isDownloadableLink"));
            boolean isAPISupported = APIReportUtil.getInstance().isAPISupported(req);
            boolean isOverLimitReport = false;
            // The attribute is set only by exportAPIReport, so when it is absent the report counts
            // as within the limit.
            if(req.getAttribute("isOverLimitReport") != null){
                isOverLimitReport = (Boolean)req.getAttribute("isOverLimitReport");
            }
            String reportTitle;
            // API report titles are looked up as resource keys in the server's default locale;
            // when the lookup throws, the raw parameter is used. Legacy report titles come from
            // the current user's designer object.
            if (isAPISupported) {
                SDResourceBundle sdResourceBundle = new SDResourceBundle(Locale.getDefault());
                try {
                    reportTitle = sdResourceBundle.getString(req.getParameter("reportTitle"));
                } catch (Exception e) {
                    reportTitle = req.getParameter("reportTitle");
                }
            } else {
                reportTitle = DesignerObject.getDesignerObject(ServiceDeskUtil.getInstance().getUserId()).getReportTitle();
            }
            // A missing or blank To address stops processing before anything is sent, and "Invalid
            // mail id" becomes the response body.
            if (to == null || to.trim().equals("")) {
                throw new Exception("Invalid mail id");
            }
            sub = sub == null ? "" : sub;
            boolean isDownloadableLinkOrOverLimitReport = isDownloadableLink || isOverLimitReport;
            // INLINEHTML becomes HTML when a link is requested or the report is over the row
            // limit, so these requests go through the attachment or link branches below.
            if ("INLINEHTML".equals(file_type) && isDownloadableLinkOrOverLimitReport) {
                file_type = "HTML";
            }
            // The limit is 30 * 1024 * 1024 = 31,457,280 bytes. A larger inline report, for
            // example 40 MB, is also switched to HTML.
            int maxInlineBase64Size = 30 * 1024 * 1024;
            if ("INLINEHTML".equals(file_type) && (byteArrayOutputStream.size() > maxInlineBase64Size)) {
                file_type = "HTML";
            }
            if ("INLINEHTML".equals(file_type)) {
                // The user's message is stripped of HTML, and each \n or \r\n becomes <br>, before
                // it is placed ahead of the report.
                message = new StringBuilder(RegExUtils.replaceAll(ServiceDeskUtil.getInstance().getHTMLStrippedValue(String.valueOf(message)), "\r?\n", "<br>"));
                // The mail body is the message, a <br>, and the report output itself, decoded by
                // ByteArrayOutputStream.toString with the platform charset. To, Cc and Bcc are the
                // raw request parameters.
                OutgoingMail outgoingMail = new OutgoingMailBuilder().setToAddress(to).setCcAddress(toCc).setBccAddress(toBcc).setTitle(ServiceDeskUtil.getInstance().getHTMLStrippedValue(sub)).setDescription(message + "<br>" + byteArrayOutputStream).setContentType("text/html").setHasBase64InlineImage(true).build();
                nf.sendMail(outgoingMail);
                byteArrayOutputStream.flush();
            }
        else if ("true".equals(isFileProtectionReq)) {
            // Each comma-separated To address gets its own mail. The zip is encrypted with that
            // recipient's password when the address maps to a login-enabled user, otherwise with
            // the password returned for a null user id. The same Cc and Bcc go on every one of
            // these mails.
            String[] mailIdList = to.split(",");
            Long emailUserId;
            SDResourceBundle bnd;
            String emailPassword;
            ByteArrayOutputStream zippedReport;
            StringBuilder messageForUser;

            for (String s : mailIdList) {
                // The message is copied for each recipient, so the privacy note and defaults
                // appended below do not build up across the loop.
                messageForUser = new StringBuilder(message);
                String mailId= s.trim();
                emailUserId = ServiceDeskUtil.getInstance().getUserIdForMail(mailId);

                // An address that maps to no user falls back to the sender's locale.
                if (emailUserId != null) {
                    bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(emailUserId));
                } else {
                    bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getLoggedInUserID(req)));
                }

                // Retrieve password based on whether user login is enabled
                emailPassword = reportUtil.getPasswordForUserId(isUserLoginEnabled(emailUserId) ? emailUserId : null);

                messageForUser.append("\n\n" + bnd.getString("sdp.reports.mail.privacy.message"));
                if (emailPassword != null) {
                    try {
                        // Each zip is built from the same rendered stream with that recipient's
                        // password, and it is always attached with the extension zip.
                        zippedReport = reportUtil.zipTheStream(byteArrayOutputStream, emailPassword, req.getParameter("file_type"));
                        logger.log(Level.INFO, "Report :: Mail sent for password protected zip file");
                        if (messageForUser.length() == 0) {
                            messageForUser.append(bnd.getString("sdp.viewuserdetails.nodesc"));
                        }
                        // Each recipient gets its own subject. An empty shared subject falls back
                        // to that recipient's localized default.
                        String subForUser = sub;
                        if (subForUser == null || subForUser.isEmpty()) {
                            subForUser = bnd.getString("sdp.app.common.nocontent");
                        }
                        // A plain zip attachment is sent only when neither a link nor an
                        // over-limit report applies. Otherwise the zip is uploaded and shared as a
                        // link, and over-limit reports get an extra note.
                        if (!isDownloadableLink && !isOverLimitReport) {
                            reportUtil.sendMailNotification(mailId, toCc, toBcc, subForUser, String.valueOf(messageForUser),
                                    "text/html",
                                    new ArrayList<String>(Arrays.asList(reportTitle)),
                                    new ArrayList<ByteArrayOutputStream>(Arrays.asList(zippedReport)), "zip");
                        } else {
                            if (isOverLimitReport) {
                                messageForUser.append("\n\n").append(bnd.getString("sdp.common.notes")).append(" : ").append(bnd.getString("reports.permalink.mail.info")).append("\n");
                            }
                            sendDownloadableLinkMail("zip", userId, true, mailId, toCc, toBcc, String.valueOf(messageForUser), subForUser, nf, new ArrayList<>(Arrays.asList(reportTitle)), new ArrayList<>(Arrays.asList(zippedReport)));
                        }
                    } catch (Exception e) {
                        logger.log(Level.INFO, "Report :: Exception while trying to zip report file and send mail for userId {0} \n {1}", new Object[]{emailUserId, e});
                        // A zip or send failure is rethrown, which stops the remaining recipients.
                        // The outer catch turns it into the response body.
                        throw e;
                    }
                } else {
                    // Recipients without a password are logged and get no mail; the loop
                    // continues.
                    logger.log(Level.INFO, "Report :: Password obtained for userID {0} is null", emailUserId);
                }
            }
        }
        else {
                // Plain path: a single mail goes to the whole To list.
                logger.log(Level.INFO, "Report :: Mail sent for other types except inline html");
                // An empty message or subject falls back to localized defaults in the logged-in
                // user's locale.
                if (message.length() == 0) {
                    message.append(sdBnd.getString("sdp.viewuserdetails.nodesc"));
                }
                if (sub.isEmpty()) {
                    sub = sdBnd.getString("sdp.app.common.nocontent");
                }
                if (!isDownloadableLink && !isOverLimitReport) {
                    // The attachment extension is the lower-cased format, for example "XLSX"
                    // becomes "xlsx".
                    reportUtil.sendMailNotification(to, toCc, toBcc, sub, String.valueOf(message), "text/html",
                            new ArrayList<String>(Arrays.asList(reportTitle)),
                            new ArrayList<ByteArrayOutputStream>(Arrays.asList(byteArrayOutputStream)),
                            file_type.toLowerCase());
                } else {
                    if (isOverLimitReport) {
                        message.append("\n\n").append(sdBnd.getString("sdp.common.notes")).append(" : ").append(sdBnd.getString("reports.permalink.mail.info")).append("\n");
                    }
                    // Link mails use the possibly rewritten file_type, so a former INLINEHTML
                    // request is uploaded as an .html file.
                    sendDownloadableLinkMail(file_type, userId, true, to, toCc, toBcc, String.valueOf(message), sub, nf, new ArrayList<>(Arrays.asList(reportTitle)), new ArrayList<>(Arrays.asList(byteArrayOutputStream)));
                }
            }
        } catch (Exception e) {
            // Failures are not propagated. The exception message is sent to the client, and an
            // exception without a message produces the body "null".
            e.printStackTrace();
            status = e.getMessage();
        }
        // The status is written in both outcomes, which closes the response writer.
        res.setContentType("text/plain");
        PrintWriter pout = res.getWriter();
        pout.print(status);
        pout.close();
    }
    /**
     * Returns the current time plus the configured number of link-expiry days, in epoch
     * milliseconds. For example, an expiry of 7 gives now plus 7 calendar days in the JVM's
     * default time zone.
     */
    private long getPermaLinkExpiryTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, ReportStabilityUtil.getInstance().getReportLinkExpiry());
        return calendar.getTimeInMillis();
    }
    /**
     * Renders through the chosen path, then mails the result. A rendering failure is only logged,
     * and no response body is written. Once rendering succeeds, sendMail writes its own status.
     */
    public void mailReport(Long userId, HttpServletRequest req, HttpServletResponse res, boolean isAPISupported) {
        ByteArrayOutputStream byteArrayOutputStream;
        try {
            byteArrayOutputStream = isAPISupported ? exportAPIReport(userId, req, null) : export(userId, req);
            sendMail(byteArrayOutputStream, req, res);
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Report :: Exception while sending report as mail for userId {0}", userId);
        }
    }

    /**
     * Streams a report as a download named <current millis>.<extension>. A null file_type falls
     * back to the request parameter. An unlisted type leaves the content type unset and the name
     * without an extension.
     */
    public void sendAttachment(HttpServletRequest req, HttpServletResponse res, String file_type, ByteArrayOutputStream byteArrayOutputStream) throws Exception {
        StringBuilder file_name = new StringBuilder(String.valueOf(System.currentTimeMillis()));
        if (file_type == null) {
            file_type = req.getParameter("file_type");
        }
        if ("zip".equals(file_type)) {
            res.setContentType("application/zip");
            file_name.append(".zip");
        } else if ("PDF".equals(file_type)) {
            res.setContentType("application/pdf");
            file_name.append(".pdf");
        } else if ("XLS".equals(file_type)) {
            res.setContentType("application/excel");
            file_name.append(".xls");
        } else if ("XLSX".equals(file_type)) {
            res.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            file_name.append(".xlsx");
        } else if ("CSV".equals(file_type)) {
            res.setContentType("text/csv");
            file_name.append(".csv");
        } else if ("HTML".equals(file_type)) {
            res.setContentType("text/html");
            file_name.append(".html");
        } else if ("MPP".equals(file_type)) {
            res.setContentType("application/mpp");
            file_name.append(".mpp");
        } else if ("DOC".equals(file_type)) {
            res.setContentType("application/msword");
            file_name.append(".doc");
        } else if ("DOCX".equals(file_type)) {
            res.setContentType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
            file_name.append(".docx");
        }else if ("XML".equals(file_type)) {
            res.setContentType("application/xml");
            file_name.append(".xml");
        }
        long length = byteArrayOutputStream.size();
        if (length > Integer.MAX_VALUE) {
            logger.log(Level.INFO,"Report :: Send Attachment File is too large to process");
        } else {
            String agent = req.getHeader("USER-AGENT");
            String extension =file_name.substring(file_name.lastIndexOf(".") + 1);
            // Inline preview applies only to PDFs requested with mode=view. AttachmentUtil builds
            // the Content-disposition value from the name, the user agent and this flag.
            boolean isPreview= "pdf".equalsIgnoreCase(extension)?"view".equals(req.getParameter("mode")):false;
            String encName = AttachmentUtil.getInstance().getFileName(String.valueOf(file_name), agent, isPreview);
            res.setHeader("Content-disposition", encName + ";");
            res.setHeader("Pragma", "public");
            res.setHeader("Cache-Control", "max-age=0");
            // The content length is the exact byte count and is set before any body bytes are
            // written.
            res.setContentLength((int) length);
            OutputStream os = null;
            try {
                os = new BufferedOutputStream(res.getOutputStream());
                // Writes in chunks of at most 1,048,576 bytes. For 2,621,440 bytes, the chunks are
                // 1,048,576, then 1,048,576, then the remaining 524,288, which ends at offset
                // 2,621,440.
                int offset = 0;
                int chunkSize = length > 1048576 ? 1048576 : byteArrayOutputStream.size();
                while (offset < length) {
                    os.write(byteArrayOutputStream.toByteArray(), offset, chunkSize);
                    offset += chunkSize;
                    chunkSize = length - offset > chunkSize ? chunkSize : byteArrayOutputStream.size() - offset;
                }
            } catch (Exception e) {
                // Write errors are printed and swallowed, and the stream is still closed in
                // finally.
                e.printStackTrace();
            } finally {
                if (os != null) {
                    os.close();
                }
            }
        }
    }

    /**
     * Renders and then downloads the report. With file protection "true", the output is zipped
     * with the requesting user's password and sent as zip, and a null password raises an
     * exception. Rendering exceptions propagate directly; delivery exceptions are logged and
     * rethrown.
     */
    public void exportReport(Long userId, HttpServletRequest req, HttpServletResponse res, boolean isAPISupported) throws Exception {
        ByteArrayOutputStream byteArrayOutputStream;
        String isFileProtectionReq = ReportUtil.getInstance().isFileProtectionRequired();

        byteArrayOutputStream = isAPISupported ? exportAPIReport(userId, req, null) : export(userId, req);

        ReportUtil reportUtil = ReportUtil.getInstance();
        try {
            if ("true".equals(isFileProtectionReq)) {
                String password = reportUtil.getPasswordForUserId(userId);
                if (password == null) {
                    throw new Exception("password obtained for userID " + userId + " is null");
                }
                byteArrayOutputStream = reportUtil.zipTheStream(byteArrayOutputStream, password, req.getParameter("file_type"));
                sendAttachment(req, res, "zip", byteArrayOutputStream);
            } else {
                sendAttachment(req, res, null, byteArrayOutputStream);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Report :: Exception while trying to export report for userId {0}", userId);
            throw e;
        }
    }

    /**
     * Renders a report into the request attribute "report" for the print preview page. API reports
     * go through exportAPIReport with no prop. Legacy reports dispatch on the cached report type,
     * and a type that matches no branch leaves the attribute null.
     */
    public void showPrintPreviewPage(Long userId, HttpServletRequest req) throws Exception {
        ByteArrayOutputStream byteArrayOutputStream = null;
        if (APIReportUtil.getInstance().isAPISupported(req)) {
            byteArrayOutputStream = exportAPIReport(userId, req, null);
        } else {
            Properties prop = ReportUtil.getInstance().getProperties(req);
            ReportUtil reportUtil = ReportUtil.getInstance();
            String report_type = (String) ReportUtil.getInstance().getUserReportProperties(userId + "_reportType");
            // "Request Metrics Report" is matched ignoring case, while "Tabular Reports" must
            // match exactly. Both use the tabular preview with module print_preview.
            if ("Tabular Reports".equals(report_type) || "Request Metrics Report".equalsIgnoreCase(report_type)) {
                prop.setProperty("module", "print_preview");
                byteArrayOutputStream = reportUtil.getDesignerObject(userId, req).generateTabularReportPreview(prop, req);
            } else if ("Matrix Reports".equals(report_type)) {
                prop.setProperty("module", "print_preview");
                byteArrayOutputStream = reportUtil.getDesignerObject(userId, req).generateMatrixReportPreview(prop);
            } else if ("QTabular Reports".equals(report_type)) {
                prop.setProperty("EXPORT_ALL_PAGES", "true");
                byteArrayOutputStream = reportUtil.getDesignerObject(userId, req).generateSQLReport(req, (String) ReportUtil.getInstance().getUserReportProperties(userId + "_reportTitle"), true, prop);
            }
        }
        req.setAttribute("report", byteArrayOutputStream);
    }


    /**
     * The response body is status:widgetId, for example "success:42", or the exception message
     * followed by ":null" when adding fails.
     */
    public void addWidget(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String status = "success";
        Long widgetId = null;
        try {
            widgetId = WidgetUtil.getInstance().addReportChartAsWidget(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            status = ex.getMessage();
        }
        res.setContentType("text/plain");
        PrintWriter pout = res.getWriter();
        pout.print(status + ":" + widgetId);
        pout.close();
    }

    /**
     * The response body is "success" or the exception message of the failed update.
     */
    public void editWidget(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String status = "success";
        try {
            WidgetUtil.getInstance().updateWidgetSettings(req);
        } catch (Exception ex) {
            ex.printStackTrace();
            status = ex.getMessage();
        }
        res.setContentType("text/plain");
        PrintWriter pout = res.getWriter();
        pout.print(status);
        pout.close();
    }

    /**
     * Returns the view name "graph_view" when a chart is ready, and null when the response has
     * already been handled. Legacy reports fetch narrow data for a given report_id before
     * getChart, and a false result returns null. API reports are generated into the request, and a
     * missing graph_data attribute produces a small HTML error page.
     */
    public String showGraphView(Long userId, HttpServletRequest req, HttpServletResponse res, Locale locale) throws Exception {
        if (!APIReportUtil.getInstance().isAPISupported(req)) {
            CoreReportDesigner crd = ReportUtil.getInstance().getDesignerObject(userId, req);
            if (req.getParameter("report_id") != null) {
                crd.fetchNarrowData(new Long(req.getParameter("report_id")), locale);
            }
            if (!crd.getChart(req, res)) {
                return null;
            }
        } else {
            APIReportConfig rc = APIReportConfig.getInstance().getAPIReportConfig(req, null, -1);
            APITabularReportGenerator.getInstance().generateReport(rc, req, ReportUtil.getInstance().getProperties(req), userId, false, true);

            if (req.getAttribute("graph_data") == null) {
                res.setContentType("text/html;charset=UTF-8");
                PrintWriter writer = res.getWriter();
                writer.println("<HTML>");
                // The report title is HTML-encoded before it is written into the page.
                writer.println("<HEAD><TITLE>" + XSSEncoder.getInstance().encodeHTML(rc.getReportTitle()) + "</TITLE></HEAD>");
                writer.println("<BODY><TABLE width=\"100%\" height=\"100%\"><TR><TD align=\"center\">");
                writer.println("Unable to generate graph view");
                writer.println("</TD></TR></TABLE></BODY>");
                writer.println("</HTML>");
                writer.close();
                return null;
            }
        }
        return "graph_view";
    }

    /**
     * For each report, writes a temp file, uploads it with one shared expiry, maps the file to the
     * sender and to every To address that resolves to a user, and appends a download link. One
     * mail then carries the message, all links and the expiry line.
     */
    public void sendDownloadableLinkMail(String file_type, Long userId, boolean isPrivateLink, String to, String cc, String bcc, String message, String sub, NotificationFactory nf,
            ArrayList<String> reportTitles, ArrayList<ByteArrayOutputStream> generatedReports) throws Exception {
        // An empty list is only logged; the mail below is still sent with the message alone.
        if (generatedReports.isEmpty()) {
            logger.log(Level.INFO, "No reports to send as downloadable link");
        }
        StringBuilder fileApiMessage = new StringBuilder();
        if (!generatedReports.isEmpty()) {
            // A single expiry time applies to every file, formatted in the sender's personalized
            // time zone.
            long expiryTime = getPermaLinkExpiryTime();
            String formattedExpiryDate = TimeZoneUtil.getDatePersonalized(expiryTime, "MMM d, yyyy HH:mm:ss Z", userId);
            SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
            // Only addresses that resolve to user ids appear here, keyed by trimmed address, so a
            // repeated address is mapped once.
            TreeMap<String, Long> toUserIds = getEmailUserIds(to);
            int size = generatedReports.size();
            // reportTitles is read by the same index as generatedReports, so it needs at least as
            // many entries.
            for (int index = 0; index < size; index++) {
                String reportTitle = reportTitles.get(index);
                // A null or empty title becomes the localized "untitled" string.
                reportTitle = reportTitle != null && !reportTitle.isEmpty() ? reportTitle : bnd.getString("common.untitled");
                // path separators are replaced as well so the file stays inside the temp directory
                StringBuilder tempFileName = new StringBuilder(RegExUtils.replaceAll(reportTitle, "[ /\\\\]", "_")).append(".").append(file_type.toLowerCase());
                // The unique temp directory is created when it does not exist yet.
                File file = new File(AttachmentUtil.getInstance().getUniqueAttachmentTempDirectory());
                if (!file.exists()) {
                    file.mkdirs();
                }
                file = new File(file.getAbsolutePath() + File.separator + tempFileName);
                // A write failure is logged and rethrown, which ends the method before any mail is
                // sent.
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    generatedReports.get(index).writeTo(fileOutputStream);
                } catch (IOException e) {
                    logger.log(Level.INFO, "Exception occurred while writing report to file for sharing as link", e);
                    throw e;
                }
                APIResult fileApiResult = null;
                // Private links use a plain upload. Otherwise a token that works without login is
                // requested. Both calls in this class pass true.
                if (isPrivateLink) {
                    fileApiResult = FileAPIUtil.getInstance().uploadFile(file, "report", userId, expiryTime, false);
                } else {
                    fileApiResult = FileAPIUtil.getInstance().uploadFileAndGetNonLoginBasedToken(file, "report", userId, expiryTime);
                }
                JSONObject resultJson = (JSONObject) fileApiResult.er.getData();
                // The link has the form <web URL>/servlet/ReportLinkServlet?fileID=<uploaded file
                // id>.
                StringBuilder fileURL = new StringBuilder(ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol());
                fileURL.append("/servlet/ReportLinkServlet?fileID=");
                fileURL.append(resultJson.getLong("id"));
                Long fileId = Long.parseLong(resultJson.getString("id"));
                // The sender is mapped first. The id is then removed from the recipient list and
                // checked again, so the sender never gets a second row.
                // isAllowedForMiscFileDownload later reads these rows.
                updateUserIdForFile(fileId, userId);
                List<Long> toUserIdList = new ArrayList<>(toUserIds.values());
                toUserIdList.remove(userId);
                for (Long sharedUserId : toUserIdList) {
                    if (!sharedUserId.equals(userId)) {
                        updateUserIdForFile(fileId, sharedUserId);
                    }
                }
                // The link text is the HTML-stripped title, and the anchor carries the download
                // attribute.
                fileApiMessage.append("<br>").append(bnd.getString("sdp.dc.patch.download")).append(" : ").append("<a href=\"").append(fileURL).append("\" rel=\"noopener noreferrer\" download>").append(ServiceDeskUtil.getInstance().getHTMLStrippedValue(reportTitle)).append("</a>");
            }
            // The expiry line is appended once, after all the links.
            fileApiMessage.append("<br><p>").append(bnd.getString("sdp.common.link")).append(" ").append(bnd.getString("sdp.license.expires")).append(" :").append(formattedExpiryDate).append("</p>");
        }
        OutgoingMail outgoingMail = new OutgoingMailBuilder().setToAddress(to).setCcAddress(cc).setBccAddress(bcc).setTitle(ServiceDeskUtil.getInstance().getHTMLStrippedValue(sub)).setDescription(message + "<br>" + fileApiMessage).setContentType("text/html")
                .setHasBase64InlineImage(true).build();
        nf.sendMail(outgoingMail);
    }

    /**
     * Inserts one ReportsMiscFile row pairing the file id with the user id. Any failure is wrapped
     * in a RuntimeException, which aborts sendDownloadableLinkMail before the mail is sent.
     */
    private void updateUserIdForFile(Long fileId, Long userId) {
        try {
            DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
            Row row = new Row("ReportsMiscFile");
            row.set("FILEID", fileId);
            row.set("USERID", userId);
            dataObject.addRow(row);
            ResourcesUtil.getInstance().add(dataObject);
            logger.log(Level.FINE, "File mapped to userid");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the ReportsMiscFile rows as a cached in-memory store. On a cache miss, it loads ID,
     * FILEID and USERID for every row into a store with a non-unique index on ID and caches it
     * under the table name. If caching fails, this is logged and the freshly loaded store is still
     * returned.
     */
    private RecordStore getReportsMiscFiles() {
        ArrayList<String> cachedTableNames = new ArrayList<String>();
        cachedTableNames.add("ReportsMiscFile");
        RecordStore reportMiscFileRecords = (RecordStore) CacheUtil.getFromCache("ReportsMiscFile", cachedTableNames, true);

        if (reportMiscFileRecords == null) {
            SelectQueryImpl reportMiscFileSQL = new SelectQueryImpl(Table.getTable("ReportsMiscFile"));
            reportMiscFileSQL.addSelectColumn(Column.getColumn("ReportsMiscFile", "ID"));
            reportMiscFileSQL.addSelectColumn(Column.getColumn("ReportsMiscFile", "FILEID"));
            reportMiscFileSQL.addSelectColumn(Column.getColumn("ReportsMiscFile", "USERID"));

            reportMiscFileRecords = RecordStores.indexedStoreBuilder().addIndex(Indexes.createNonUniqueIndex("ID")).asIndexStore();
            reportMiscFileRecords.addAll(Records.query(reportMiscFileSQL).type(Record.Type.IN_MEMORY)::stream);
            try {
                CacheUtil.addToCache("ReportsMiscFile", reportMiscFileRecords, cachedTableNames);
            } catch (Exception e) {
                logger.log(Level.FINE, "Reports :: Exception occurred while adding ReportMiscFile to cache" + e);
            }
        }
        return reportMiscFileRecords;
    }

    /**
     * Collects the USERID of every row whose FILEID matches. The list is empty for an unknown file
     * and keeps duplicates.
     */
    private ArrayList<Long> getMiscFileSharedUsers(Long fileId) {
        ArrayList<Long> userIds = new ArrayList<>();
        RecordStore records = getReportsMiscFiles();
        Filter fileFilter = Filters.equal("FILEID", fileId);
        records.findAll(fileFilter).forEach(record -> userIds.add(record.getLong("USERID")));
        return userIds;
    }

    /**
     * Allows the download only when the thread-local logged-in user id appears among the users
     * mapped to the file. A null file id always returns false.
     */
    public boolean isAllowedForMiscFileDownload(Long fileId) {
        if (fileId == null) {
            return false;
        }
        ArrayList<Long> userIds = getMiscFileSharedUsers(fileId);
        Long loggedInUserID = MDHThreadLocal.getUserId();
        boolean isAuthorized = userIds.stream().anyMatch(id -> loggedInUserID.equals(id));
        return isAuthorized;
    }

    /**
     * Splits the To list on commas, trims each address, and maps it to its user id. Addresses
     * whose lookup fails or returns null are left out, so two addresses of which only the first
     * belongs to a user give a one-entry map.
     */
    private TreeMap<String, Long> getEmailUserIds(String to) {
        TreeMap<String, Long> toEmailUserIds = new TreeMap<>();
        String[] mailIdList = to.split(",");
        for (String s : mailIdList) {
            String mailId = s.trim();
            Long emailUserId = null;
            try {
                emailUserId = ServiceDeskUtil.getInstance().getUserIdForMail(mailId);
            } catch (Exception e) {
                logger.log(Level.FINE, "Reports :: Exception while fetching userid for sending report as URL");
            }
            if (emailUserId != null) {
                toEmailUserIds.put(mailId, emailUserId);
            }
        }
        return toEmailUserIds;
    }


    /**
     * Builds the list-view request for a chart drill-down from the saved report config and the
     * clicked point's values, which are keyed by column display name. The result holds module,
     * entity and title, plus a single search criteria object. Date-axis chart types turn the
     * clicked label into a range (GTE day start, LT day end), and group columns add criteria
     * through constructChartCriteria.
     */
    public JSONObject getAPIListViewJSON(Long reportId, Map<String, String> chartColumnDetails, JSONObject previousConfig) throws Exception {
        ReportUtil reportUtil = ReportUtil.getInstance();
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        String andOperator = "and";
        String customReportFilters = "customReportFilters";
        String list_info = "list_info";
        String search_criteria = "search_criteria";
        String moduleName = "module";
        String children = "children";
        SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(userID));
        // The replace_null_as setting is the label charts show for null values. It is resolved as
        // a resource key when possible, and a clicked value equal to it becomes an IS NULL
        // criterion.
        String defaultValue = ReportUtil.getInstance().getReportSettingVariables().get("replace_null_as").toString();
        String defaultValueWithResource;
        try {
            defaultValueWithResource = bnd.getString(defaultValue);
        } catch (Exception ignored) {
            defaultValueWithResource = defaultValue;
        }

        // The otherNegate entry is split on ":;" and passed to every constructChartCriteria call.
        List<String> otherNegate = new ArrayList<>();
        if(chartColumnDetails.get("otherNegate") != null) {
            otherNegate = Arrays.asList(chartColumnDetails.get("otherNegate").split(":;"));
        }

        APITabularReportConfig apiTabularReportConfig = APITabularReportConfig.newInstance();
        apiTabularReportConfig.parseJsonString(previousConfig);
        String moduleEntityName = apiTabularReportConfig.getEntityName();
        LinkedHashMap<String, ColumnData> columnDetailsHash = apiTabularReportConfig.getColumnDetailsHash(moduleEntityName);
        Entity moduleEntity = Entity.getByName(moduleEntityName);

        JSONObject listInfo = new JSONObject();
        listInfo.put(customReportFilters, new JSONObject());
        // Asset entities use the module "asset_assets"; any other entity uses its plural name as
        // the module.
        listInfo.put(moduleName, AssetModuleEntityUtil.getInstance().getAssetEntityNames().contains(moduleEntityName) ? "asset_assets" : moduleEntity.getPluralName());
        listInfo.put("entity", moduleEntity.getPluralName());
        listInfo.put("title", apiTabularReportConfig.getReportTitle());
        listInfo.getJSONObject(customReportFilters).put(list_info, new JSONObject().put(search_criteria, new JSONArray()));
        HashMap chartProperties = apiTabularReportConfig.getChartProperties();
        // chartType is read as a long through its string form and selects one of the branches
        // below. Any other type adds an empty criteria object.
        long chartType = Long.parseLong(chartProperties.get("chartType").toString());
        JSONObject reportChartCriteria = new JSONObject();
        // Type 11 reads its date column from timeXDate, its group column from timeXGroup and its
        // label format from timeDateFormat.
        if (chartType == 11) {
            String timeXDate = (String) chartProperties.get("timeXDate");
            String timeXGroup = (String) chartProperties.get("timeXGroup");
            ColumnData timeXDateColumn = columnDetailsHash.get(timeXDate);
            ColumnData timeXGroupColumn = columnDetailsHash.get(timeXGroup);

            String dFormat = chartProperties.get("timeDateFormat").toString().trim();
            String tableName = null;
            String chartEventValue = chartColumnDetails.get(timeXDateColumn.DISPLAY_NAME);
            Long chartDayStart = null;
            Long chartDayEnd = null;
            // For a null date label, the field name is used as-is when it contains udf_fields, and
            // otherwise only the part before the first dot, so "a.b" becomes "a". The criterion
            // replaces reportChartCriteria.
            if(defaultValueWithResource.equals(chartEventValue)) {
                JSONObject criteria = reportUtil.constructSearchCriteria((timeXDate.contains("udf_fields")) ? timeXDate : timeXDate.split("[.]")[0], JSONObject.NULL, Operation.Conditions.IS.getKey(), andOperator);
                reportChartCriteria = criteria;
            }
            else {
                // Each format label chooses the SimpleDateFormat pattern that parses the clicked
                // label, and the range ends are then derived from it. For example, with "Year" and
                // a label Y, the range runs from Y-01-01 DayStart to Y-12-31 DayEnd, because the
                // month and day are set to their maximums.
                switch (dFormat) {
                    case "Year":
                        dFormat = "yyyy";
                        SimpleDateFormat chartDateFormat = new SimpleDateFormat(dFormat);
                        Date chartDate = chartDateFormat.parse(chartEventValue);
                        chartDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        chartDayStart = Long.valueOf(reportUtil.getDateLongValue(chartDateFormat.format(chartDate), "DayStart"));
                        Calendar c = Calendar.getInstance();
                        c.setTime(chartDate);
                        c.set(Calendar.MONTH, c.getActualMaximum(Calendar.MONTH));
                        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
                        chartDayEnd = Long.valueOf(reportUtil.getDateLongValue(chartDateFormat.format(c.getTime()), "DayEnd"));
                        break;
                    case "Month":
                        // For a label such as "Feb-Y", the range runs from February 1 to the
                        // month's actual last day, which is 28 or 29.
                        dFormat = "MMM-yyyy";
                        chartDateFormat = new SimpleDateFormat(dFormat);
                        chartDate = chartDateFormat.parse(chartEventValue);
                        chartDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        chartDayStart = Long.valueOf(reportUtil.getDateLongValue(chartDateFormat.format(chartDate), "DayStart"));
                        c = Calendar.getInstance();
                        c.setTime(chartDate);
                        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
                        chartDayEnd = Long.valueOf(reportUtil.getDateLongValue(chartDateFormat.format(c.getTime()), "DayEnd"));
                        break;
                    case "Day":
                        dFormat = "dd-MMM-yyyy";
                        chartDateFormat = new SimpleDateFormat(dFormat);
                        chartDate = chartDateFormat.parse(chartEventValue);
                        chartDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        chartDayStart = Long.valueOf(reportUtil.getDateLongValue(chartDateFormat.format(chartDate), "DayStart"));
                        chartDayEnd = Long.valueOf(reportUtil.getDateLongValue(chartDateFormat.format(chartDate), "DayEnd"));
                        break;
                    case "Week":
                        // The week label is parsed with week-year, week number and day number. The
                        // parsed date is then walked back to Monday and forward to Sunday, and
                        // those two days become the range.
                        dFormat = "YYYY-'W'ww-u";
                        chartDateFormat = new SimpleDateFormat(dFormat);
                        chartDate = chartDateFormat.parse(chartEventValue);
                        chartDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        c = Calendar.getInstance();
                        c.setTime(chartDate);
                        LocalDate date = LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH));
                        LocalDate start = date;
                        while (start.getDayOfWeek() != DayOfWeek.MONDAY) {
                            start = start.minusDays(1);
                        }
                        chartDayStart = Long.valueOf(reportUtil.getDateLongValue(chartDateFormat.format(Date.from(start.atStartOfDay().atZone(Calendar.getInstance().getTimeZone().toZoneId()).toInstant())), "DayStart"));
                        c = Calendar.getInstance();
                        c.setTime(chartDate);
                        LocalDate end = date;
                        while (end.getDayOfWeek() != DayOfWeek.SUNDAY) {
                            end = end.plusDays(1);
                        }
                        chartDayEnd = Long.valueOf(reportUtil.getDateLongValue(chartDateFormat.format(Date.from(end.atStartOfDay().atZone(Calendar.getInstance().getTimeZone().toZoneId()).toInstant())), "DayEnd"));
                        break;
                    case "Quarter":
                        // For a label such as "Q3-Y", the quarter prefix becomes a quoted literal
                        // in the pattern, so only the year is parsed. The range is then set to the
                        // quarter's first month, day 1, through its third month, last day; for Q3
                        // that is July 1 to September 30.
                        String quarter = chartEventValue.split("-")[0];
                        dFormat = "'" + quarter +"'" + "-yyyy";
                        chartDateFormat = new SimpleDateFormat(dFormat);
                        chartDate = chartDateFormat.parse(chartEventValue);
                        chartDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        c = Calendar.getInstance();
                        c.setTime(chartDate);
                        if ("Q1".equals(quarter)) {
                            c.set(Calendar.MONTH, Calendar.JANUARY);
                        } else if ("Q2".equals(quarter)) {
                            c.set(Calendar.MONTH, Calendar.APRIL);
                        } else if ("Q3".equals(quarter)) {
                            c.set(Calendar.MONTH, Calendar.JULY);
                        } else if ("Q4".equals(quarter)) {
                            c.set(Calendar.MONTH, Calendar.OCTOBER);
                        }
                        c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
                        chartDayStart = Long.valueOf(reportUtil.getDateLongValue(chartDateFormat.format(c.getTime()), "DayStart"));

                        if ("Q1".equals(quarter)) {
                            c.set(Calendar.MONTH, Calendar.MARCH);
                        } else if ("Q2".equals(quarter)) {
                            c.set(Calendar.MONTH, Calendar.JUNE);
                        } else if ("Q3".equals(quarter)) {
                            c.set(Calendar.MONTH, Calendar.SEPTEMBER);
                        } else if ("Q4".equals(quarter)) {
                            c.set(Calendar.MONTH, Calendar.DECEMBER);
                        }
                        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
                        chartDayEnd = Long.valueOf(reportUtil.getDateLongValue(chartDateFormat.format(c.getTime()), "DayEnd"));
                }
                // The GTE-start and LT-end criteria are nested together as children, and the pair
                // is then nested under reportChartCriteria.
                JSONObject fromChartCriteria = reportUtil.constructSearchCriteria(timeXDate, chartDayStart, Operation.Conditions.GTE.getKey(), andOperator);
                JSONObject toChartCriteria = reportUtil.constructSearchCriteria(timeXDate, chartDayEnd, Operation.Conditions.LT.getKey(), andOperator);
                fromChartCriteria = reportUtil.childCriteriaConstructor(fromChartCriteria, toChartCriteria);
                reportChartCriteria = reportUtil.childCriteriaConstructor(reportChartCriteria, fromChartCriteria);
            }
            // The clicked group value is added after the date range, using the group column's
            // display name to look it up.
            chartEventValue = chartColumnDetails.get(timeXGroupColumn.DISPLAY_NAME);
            reportChartCriteria = reportUtil.constructChartCriteria(reportChartCriteria, timeXGroupColumn, chartEventValue, timeXGroup, otherNegate);
        } else if (chartType == 1 || chartType == 4 || (chartType >= 14 && chartType <=17)) {
            String groupColumn;
            if (chartType == 4) {
                groupColumn = (String) chartProperties.getOrDefault("barXGroup1", null);
            } else {
                groupColumn = (String) chartProperties.getOrDefault("group_column", null);
            }
            ColumnData groupColumnData = columnDetailsHash.get(groupColumn);
            String chartEventValue = chartColumnDetails.get(groupColumnData.DISPLAY_NAME);
            reportChartCriteria = reportUtil.constructChartCriteria(reportChartCriteria, groupColumnData, chartEventValue, groupColumn, otherNegate);
        } else if (chartType == 6 || chartType == 18) {
            String barXGroup1 = (String) chartProperties.getOrDefault("barXGroup1", null);
            String barXGroup2 = (String) chartProperties.getOrDefault("barXGroup2", null);
            ColumnData barXGroup1ColumnData = columnDetailsHash.get(barXGroup1);
            ColumnData barXGroup2ColumnData = columnDetailsHash.get(barXGroup2);
            String chartEventValue = chartColumnDetails.get(barXGroup1ColumnData.DISPLAY_NAME);
            reportChartCriteria = reportUtil.constructChartCriteria(reportChartCriteria, barXGroup1ColumnData, chartEventValue, barXGroup1, otherNegate);
            chartEventValue = chartColumnDetails.get(barXGroup2ColumnData.DISPLAY_NAME);
            reportChartCriteria = reportUtil.constructChartCriteria(reportChartCriteria, barXGroup2ColumnData, chartEventValue, barXGroup2, otherNegate);
        } else if (chartType == 10 || chartType == 12 || chartType == 13 || chartType == 19 || chartType == 20) {
            String chartXDate = null;
            String chartXGroup = null;
            SimpleDateFormat chartDateFormat = null;
            Date chartDate = null;
            String df = null;
            if (chartType == 10 || chartType == 13 || chartType == 19 || chartType == 20) {
                chartXDate = (String) chartProperties.getOrDefault("lineXDate", null);
                chartXGroup = (String) chartProperties.getOrDefault("lineXGroup", null);
                df = (String) chartProperties.get("lineDateFormat");
            } else if (chartType == 12) {
                chartXDate = (String) chartProperties.getOrDefault("areaXDate", null);
                chartXGroup = (String) chartProperties.getOrDefault("areaXGroup", null);
                df = (String) chartProperties.get("areaDateFormat");
            }
            ColumnData chartXDateColumn = columnDetailsHash.get(chartXDate);
            ColumnData chartXGroupColumn = columnDetailsHash.get(chartXGroup);
            String chartEventValue = chartColumnDetails.get(chartXDateColumn.DISPLAY_NAME);
            // Unlike type 11, the IS NULL criterion here is merged into reportChartCriteria rather
            // than replacing it.
            if(defaultValueWithResource.equals(chartEventValue)) {
                JSONObject criteria = reportUtil.constructSearchCriteria((chartXDate.contains("udf_fields")) ? chartXDate : chartXDate.split("[.]")[0], JSONObject.NULL, Operation.Conditions.IS.getKey(), andOperator);
                reportChartCriteria = reportUtil.childCriteriaConstructor(reportChartCriteria, criteria);
            }
            else {
                chartDateFormat = new SimpleDateFormat(df);
                chartDate = chartDateFormat.parse(chartEventValue);
                chartDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Long chartDayStart = Long.valueOf(reportUtil.getDateLongValue(chartDateFormat.format(chartDate), "DayStart"));
                Long chartDayEnd = null;
                // "dd MMM yyyy" ends the range on the same day, "MMM yyyy" on the month's last
                // day, and "yyyy" on the year's last day. Any other pattern leaves chartDayEnd
                // null, which is passed as the upper bound.
                if ("dd MMM yyyy".equals(df)) {
                    chartDayEnd = Long.valueOf(reportUtil.getDateLongValue(chartDateFormat.format(chartDate), "DayEnd"));
                } else if ("MMM yyyy".equals(df)) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(chartDate);
                    c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
                    chartDayEnd = Long.valueOf(reportUtil.getDateLongValue(chartDateFormat.format(c.getTime()), "DayEnd"));
                } else if ("yyyy".equals(df)) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(chartDate);
                    c.set(Calendar.MONTH, c.getActualMaximum(Calendar.MONTH));
                    c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
                    chartDayEnd = Long.valueOf(reportUtil.getDateLongValue(chartDateFormat.format(c.getTime()), "DayEnd"));
                }
                JSONObject fromCriteria = reportUtil.constructSearchCriteria(chartXDate, chartDayStart, Operation.Conditions.GTE.getKey(), andOperator);
                JSONObject toCriteria = reportUtil.constructSearchCriteria(chartXDate, chartDayEnd, Operation.Conditions.LT.getKey(), andOperator);
                fromCriteria = reportUtil.childCriteriaConstructor(fromCriteria, toCriteria);
                reportChartCriteria = reportUtil.childCriteriaConstructor(reportChartCriteria, fromCriteria);

            }
            chartEventValue = chartColumnDetails.get(chartXGroupColumn.DISPLAY_NAME);
            reportChartCriteria = reportUtil.constructChartCriteria(reportChartCriteria, chartXGroupColumn, chartEventValue, chartXGroup, otherNegate);
        }

        // The built criteria are added to the search_criteria array created earlier.
        listInfo.getJSONObject(customReportFilters).getJSONObject(list_info).getJSONArray(search_criteria).put(reportChartCriteria);

        JSONArray searchArray = listInfo.getJSONObject(customReportFilters).getJSONObject(list_info).getJSONArray(search_criteria);

        // The first entry becomes the root criterion, and any further entries are attached under
        // its children array. search_criteria is then replaced by this single object rather than
        // an array.
        JSONObject result = searchArray.getJSONObject(0);
        searchArray.remove(0);

        if (!searchArray.isEmpty()) {
            if (result.has(children)) {
                result.getJSONArray("children").putAll(searchArray);
            } else {
                result.put("children", searchArray);
            }
        }

        listInfo.getJSONObject(customReportFilters).getJSONObject(list_info).put(search_criteria, result);

        // Returns listInfo with module, entity, title and
        // customReportFilters.list_info.search_criteria filled in.
        return listInfo;
    }
}
