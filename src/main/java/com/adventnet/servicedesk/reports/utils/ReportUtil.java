package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.loadbalancer.LoadbalancerSynchronized;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.utils.RowMap;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;
import com.zoho.mickey.ds.Index;
import com.zoho.mickey.ds.Indexes;
import com.zoho.mickey.ds.RecordStore;
import com.zoho.mickey.ds.RecordStores;
import com.zoho.mickey.ds.Records;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import net.sf.jasperreports.engine.JRDataSource;
import org.json.JSONObject;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.cache.CacheManager;
import com.calvodex.mdh.MDHSettings;
import com.zoho.mickey.ds.Filter;
import com.zoho.mickey.ds.Filters;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Range;
import com.adventnet.model.table.CVTableModel;
import java.io.File;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.calvodex.servicedesk.reports.sdpswissql.LongToDateParser;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import com.adventnet.persistence.DataAccess;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.HashDSTransformer;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.JSONUtil;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ResourceBundle;
import javax.servlet.http.HttpServletResponse;
import net.sf.jasperreports.engine.JasperPrint;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import java.util.Set;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.ds.query.QueryConstants;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import org.apache.commons.io.IOUtils;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import java.sql.SQLException;
import net.sf.jasperreports.engine.util.JRStringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.util.CSVReader;
import com.calvodex.mdh.MDHUtil;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.CommonUtil;
import java.io.EOFException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Objects;
import javax.xml.parsers.ParserConfigurationException;
import net.sf.jasperreports.export.Exporter;
import org.json.JSONArray;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.reports.utils.XMLExporter;
import com.calvodex.servicedesk.reports.zchart.HTMLConstructor;
import com.calvodex.servicedesk.utils.PDFExport;
import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import net.sf.jasperreports.engine.JROrigin;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JROriginExporterFilter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.engine.type.BandTypeEnum;
import net.sf.jasperreports.export.ExporterOutput;
import net.sf.jasperreports.export.ReportExportConfiguration;
import net.sf.jasperreports.export.SimpleCsvReportConfiguration;
import net.sf.jasperreports.export.SimpleDocxReportConfiguration;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterConfiguration;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleHtmlReportConfiguration;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimplePdfReportConfiguration;
import net.sf.jasperreports.export.SimpleReportExportConfiguration;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;
import net.sf.jasperreports.export.SimpleXlsReportConfiguration;
import net.sf.jasperreports.export.SimpleXlsxReportConfiguration;
import net.sf.jasperreports.export.SimpleXmlExporterOutput;
import com.adventnet.servicedesk.reports.form.CustomReportHandlerForm;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.utils.ReportType;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.rule.Operation;
import java.sql.Time;
import java.time.DayOfWeek;
import java.time.LocalDate;
import org.apache.commons.lang3.RegExUtils;
import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.DatabaseMetaData;
import java.util.stream.Collectors;
import com.calvodex.servicedesk.reports.home.ReportHomeView;
import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPropertiesUtil;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.xml.JaxenXPathExecuterFactory;
import java.util.HashSet;
import java.util.Optional;
import java.util.regex.Pattern;

public class ReportUtil {
    private static ReportUtil repUtil = null;
    private static ReportUtil repUtilObj = null;
    private static final Logger LOGGER = Logger.getLogger(ReportUtil.class.getName());
    public static final String PERFORMANCE = "performance";
    public static final String PERFORMANCE_SETTINGS = "performance_settings";
    private static MyHashMap userReportProp = null;
    private static MyHashMap userReportPropObj = null;
    /**
     * The cache key is built from the class's simple name, so it is "REPORTUTIL" +
     * "USER_REPORT_PROPERTIES" = "REPORTUTILUSER_REPORT_PROPERTIES". Renaming the class changes
     * the key, and entries cached under the old name are no longer found.
     */
    private static final String USER_REPORT_PROPERTIES = ReportUtil.class.getSimpleName().toUpperCase()+ "USER_REPORT_PROPERTIES";
    private static boolean isSceduleReportRunning = false;
    private static final String IS_SCHEDULE_RUNNING = "REPORTS_IS_SCHEDULED_REPORT_RUUNING";
    public static final String PDF_FONT_NAME = "FontName";
    public static final String PDF_FONT_ENCODING = "Encoding";
    public static final String PDF_FONT_EMBEDDED = "Embedded";
    protected static ArrayList<String> reservedKeywordsList = new ArrayList<String>();
    protected static ArrayList<String> reservedTableList = new ArrayList<String>();
    public static final String REPORT_REORDER = "report-reorder";
    public static final String FOLDER_ID = "folderId";
    private static final String REPORT_ID = "REPORT_ID";
    private static final String FOLDER_OWNER = "FOLDER_OWNER";
    private static final String FOLDER_TITLE = "FOLDER_TITLE";
    private static final String FOLDER_DESC = "FOLDER_DESC";
    private static final String REPORT_TITLE = "REPORT_TITLE";
    private static final String FOLDER = "FOLDER";
    private static final String REPORT = "REPORT";
    private static final String REPORT_OWNER = "REPORT_OWNER";
    private static final String REPORT_TYPE = "REPORT_TYPE";
    private static final String REPORT_DESC = "REPORT_DESC";
    private static final String FOLDERNAME = "folderName";
    private static final String COUNT = "count";
    private static final String OWNER = "owner";
    static final String ID = "id";
    private final String ellipsis = "...";
    protected ArrayList<String> internalReservedTableList = new ArrayList<String>();

    protected ReportUtil() {
    }

    /**
     * Returns null when no Report_CustomDS row matches both ids or CLASS_NAME is empty. Otherwise
     * it instantiates the named class.
     */
    public JRDataSource getCustomDataSource(final Long reportId, final Long subReportId, final HashMap paramsMap) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Report_CustomDS"));
        sq.addSelectColumn(new Column("Report_CustomDS", "*"));
        Criteria c = new Criteria(new Column("Report_CustomDS", "REPORT_ID"), reportId, 0);
        c = c.and(new Criteria(new Column("Report_CustomDS", "SUB_REPORT_ID"), subReportId, 0));
        sq.setCriteria(c);
        final DataObject dobj = DataAccessUtil.getInstance().get(sq);
        String className = null;
        if (!dobj.isEmpty()) {
            final Row row = dobj.getRow("Report_CustomDS");
            className = (String)row.get("CLASS_NAME");
        }
        if (className == null) {
            return null;
        }
        final Class cls = Class.forName(className);
        final Class[] params = { HashMap.class };
        // The class must declare a public constructor whose parameter type is exactly HashMap.
        // getConstructor does not match a Map parameter. Exceptions thrown by that constructor
        // reach the caller wrapped in InvocationTargetException.
        final Constructor constructor = cls.getConstructor(params);
        final Object[] paramMap = { paramsMap };
        return (JRDataSource)constructor.newInstance(paramMap);
    }

    /**
     * Lazily builds the single shared instance. The concrete class comes from
     * getReportUtilClass(), and "NA" selects this base class. A named class needs a public no-arg
     * constructor. The first call also replaces userReportProp with an empty map.
     */
    public static ReportUtil getInstance() {
        if (repUtil == null) {
            ReportUtil.userReportProp = new MyHashMap();
            try {
                final String reportUtilClass = getReportUtilClass();
                if (!"NA".equals(reportUtilClass)) {
                    final Class cobj = Class.forName(reportUtilClass);
                    ReportUtil.repUtil = (ReportUtil) cobj.newInstance();
                }
                else {
                    ReportUtil.repUtil = new ReportUtil();
                }
                // The three reserved-list setup steps run in this order, and only when
                // construction succeeds.
                ReportUtil.repUtil.initReservedKeywordsList();
                ReportUtil.repUtil.setInternalReservedTables(ReportUtil.repUtil.initInternalReservedTables());
                ReportUtil.repUtil.initReservedTableList();
            }
            catch (final Exception e) {
                e.printStackTrace();
                // On any failure the fallback is a plain ReportUtil. None of the reserved-list
                // setup steps above run for it.
                ReportUtil.repUtil = new ReportUtil();
            }
        }
        return ReportUtil.repUtil;
    }

    /**
     * A second, independent instance with its own property map. Unlike getInstance(), it never
     * initialises the reserved keyword or table lists.
     */
    public static ReportUtil getObject() {
        if (ReportUtil.repUtilObj == null) {
            ReportUtil.userReportPropObj = new MyHashMap();
            try {
                final String reportUtilClass = getReportUtilClass();
                if (!"NA".equals(reportUtilClass)) {
                    final Class cobj = Class.forName(reportUtilClass);
                    ReportUtil.repUtilObj = (ReportUtil) cobj.newInstance();
                }
                else {
                    ReportUtil.repUtilObj = new ReportUtil();
                }
            }
            catch (final Exception e) {
                e.printStackTrace();
                ReportUtil.repUtilObj = new ReportUtil();
            }
        }
        return ReportUtil.repUtilObj;
    }

    /**
     * Writes the whole map back under the same cache key, not just the changed entry.
     */
    private void updateUserReportProp() {
        ExternalCacheRepositoryImpl.getInstance().addToCache(ReportUtil.USER_REPORT_PROPERTIES, ReportUtil.userReportProp);
    }

    /**
     * Replaces the local map with the cached copy when one exists. If nothing is cached, the local
     * map is kept. Every read and write calls this first so it works on the latest shared state.
     */
    private static MyHashMap getUserReportPropFromCache() {
        final MyHashMap temp = (MyHashMap)ExternalCacheRepositoryImpl.getInstance().getFromCache(ReportUtil.USER_REPORT_PROPERTIES);
        if (temp != null) {
            ReportUtil.userReportProp = temp;
        }
        return ReportUtil.userReportProp;
    }

    public void showUserReportProperties() {
        synchronized (ReportUtil.userReportProp) {
            getUserReportPropFromCache();
            try (LoadbalancerSynchronized sync = new LoadbalancerSynchronized()) {
                ReportUtil.LOGGER.log(Level.FINE, "============================================================");
                for (final Object key : ReportUtil.userReportProp.keySet()) {
                    ReportUtil.LOGGER.log(Level.FINE, "Report :: User Properties: --> {0} = {1}", new Object[] { key, ReportUtil.userReportProp.get(key) });
                }
                ReportUtil.LOGGER.log(Level.FINE, "============================================================");
            }
        }
    }

    /**
     * Rule for every accessor below: when the thread is marked as a scheduled or dashboard run,
     * values live only in a thread-local map. Otherwise they go to the shared cached map, which is
     * refreshed, changed and written back inside a LoadbalancerSynchronized block. That block is
     * closed on exit, even on exceptions.
     */
    public void setUserReportProperties(final String key, final Object obj) throws Exception {
        if (MDHThreadLocal.getReportScheduledOrDashboard() != null) {
            // The thread-local map is created on first write. Readers below return null until it
            // exists.
            if (MDHThreadLocal.getReportScheduledOrDashboardData() == null) {
                MDHThreadLocal.setReportScheduledOrDashboardData(new HashMap<>());
            }
            MDHThreadLocal.getReportScheduledOrDashboardData().put(key, obj);
        } else {
            try (LoadbalancerSynchronized sync = new LoadbalancerSynchronized()) {
                getUserReportPropFromCache();
                ReportUtil.userReportProp.add(key, obj);
                this.updateUserReportProp();
            }
        }
    }

    public Object getUserReportProperties(final String key) {
        if (MDHThreadLocal.getReportScheduledOrDashboard() != null) {
            if (MDHThreadLocal.getReportScheduledOrDashboardData() != null) {
                return MDHThreadLocal.getReportScheduledOrDashboardData().get(key);
            }
            return null;
        } else {
            getUserReportPropFromCache();
            synchronized (ReportUtil.userReportProp) {
                try (LoadbalancerSynchronized sync = new LoadbalancerSynchronized()) {
                    return (ReportUtil.userReportProp != null) ? ReportUtil.userReportProp.get(key) : null;
                }
            }
        }
    }

    public void removeUserProperty(final String key) {
        if (MDHThreadLocal.getReportScheduledOrDashboard() != null) {
            if (MDHThreadLocal.getReportScheduledOrDashboardData() != null) {
                MDHThreadLocal.getReportScheduledOrDashboardData().remove(key);
            }
        } else {
            synchronized (ReportUtil.userReportProp) {
                try (LoadbalancerSynchronized sync = new LoadbalancerSynchronized()) {
                    getUserReportPropFromCache();
                    if (ReportUtil.userReportProp != null) {
                        ReportUtil.userReportProp.removeKey(key);
                        this.updateUserReportProp();
                    }
                }
            }
        }
    }

    public synchronized void clearUserProperties(final Long userId) {
        // In scheduled/dashboard mode the thread-local map is cleared completely, whatever userId
        // is passed.
        if (MDHThreadLocal.getReportScheduledOrDashboard() != null) {
            if (MDHThreadLocal.getReportScheduledOrDashboardData() != null) {
                MDHThreadLocal.getReportScheduledOrDashboardData().clear();
            }
        } else {
            synchronized (ReportUtil.userReportProp) {
                try (LoadbalancerSynchronized sync = new LoadbalancerSynchronized()) {
                    getUserReportPropFromCache();
                    if (ReportUtil.userReportProp != null) {
                        Object userKey = null;
                        // Only keys that start with "<userId>_" are removed. For userId 5,
                        // "5_filter" goes but "15_filter" stays, because "5_" is found at index 1
                        // there, not 0. A null userId gives the prefix "null_".
                        final String compareKey = userId + "_";
                        // Matching keys are collected first and removed afterwards, so the key set
                        // is not changed while its iterator is still in use.
                        final ArrayList keys = new ArrayList();
                        final Iterator it = ReportUtil.userReportProp.keySet().iterator();
                        while (it.hasNext()) {
                            userKey = it.next();
                            if (userKey.toString().indexOf(compareKey) == 0) {
                                keys.add(userKey);
                            }
                        }
                        final int size = keys.size();
                        if (size > 0) {
                            for (int i = 0; i < size; ++i) {
                                ReportUtil.userReportProp.removeKey(keys.get(i));
                            }
                        }
                        this.updateUserReportProp();
                    }
                }
            }
        }
    }

    /**
     * Falls back to 18 when the setting is zero or negative. It also falls back to 18 on any
     * exception, which covers a missing key (null unboxing) and a non-Integer value.
     */
    public int maxColumnsBarChart() {
        try {
            final Hashtable m = this.getReportSettingVariables();
            final int max = (Integer) m.get("maxColsBC");
            if (max <= 0) {
                return 18;
            }
            return max;
        }
        catch (final Exception e) {
            return 18;
        }
    }

    /**
     * Only the first CustomReportSettings row is changed. If the table has no rows, nothing is
     * written and true is still returned.
     */
    public boolean updateCustomSettings(final Properties prop) {
        try {
            final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReportSettings"));
            sql.addSelectColumn(Column.getColumn("CustomReportSettings", "*"));
            DataObject dObject = DataAccessUtil.getInstance().get(sql);
            final DataObject oldDO = (DataObject) dObject.clone();
            if (dObject.containsTable("CustomReportSettings")) {
                final StringBuffer log = new StringBuffer("Custom settings has been updated.\n");
                final Row row = dObject.getFirstRow("CustomReportSettings");
                // A missing or non-numeric value for any numeric property throws here. The catch
                // then returns false, and nothing is persisted, because the update happens only
                // after every field is set.
                row.set("FSTEXTSIZE", new Long(prop.getProperty("SMALL_TEXT")));
                log.append("SMALL_TEXT = ").append(prop.getProperty("SMALL_TEXT")).append("\n");
                row.set("FTEXTSIZE", new Long(prop.getProperty("LARGE_TEXT")));
                log.append("LARGE_TEXT = ").append(prop.getProperty("LARGE_TEXT")).append("\n");
                row.set("FDATESIZE", new Long(prop.getProperty("DATE")));
                log.append("DATE = ").append(prop.getProperty("DATE")).append("\n");
                row.set("FTIMESIZE", new Long(prop.getProperty("TIME")));
                log.append("TIME = ").append(prop.getProperty("TIME")).append("\n");
                row.set("FNUMBERSIZE", new Long(prop.getProperty("NUMBER")));
                log.append("NUMBER = ").append(prop.getProperty("NUMBER")).append("\n");
                row.set("CELLWIDTH", new Long(prop.getProperty("CELLWIDTH")));
                log.append("CELLWIDTH = ").append(prop.getProperty("CELLWIDTH")).append("\n");
                row.set("CELLHEIGHT", new Long(prop.getProperty("CELLHEIGHT")));
                log.append("CELLHEIGHT = ").append(prop.getProperty("CELLHEIGHT")).append("\n");
                row.set("MAXCOLSBC", new Long(prop.getProperty("maxColsBC")));
                log.append("maxColsBC = ").append(prop.getProperty("maxColsBC")).append("\n");
                row.set("LABELLENGTHSBC", new Long(prop.getProperty("labelLengthSBC")));
                log.append("labelLengthSBC = ").append(prop.getProperty("labelLengthSBC")).append("\n");
                row.set("CHARTHEIGHT", prop.getProperty("chartHeight"));
                log.append("chartHeight = ").append(prop.getProperty("chartHeight")).append("\n");
                row.set("CHARTWIDTH", prop.getProperty("chartWidth"));
                log.append("chartWidth = ").append(prop.getProperty("chartWidth")).append("\n");
                row.set("COLUMNALIASLENGTH", prop.getProperty("COLUMNALIASLENGTH"));
                log.append("columnAliasLength = ").append(prop.getProperty("COLUMNALIASLENGTH")).append("\n");
                row.set("MAXSINGLESELECTABLECOLUMNS", prop.getProperty("MAXSINGLESELECTABLECOLUMNS"));
                log.append("maxSingleSelectableColumns = ").append(prop.getProperty("MAXSINGLESELECTABLECOLUMNS")).append("\n");
                row.set("MAXMULTISELECTABLECOLUMNS", prop.getProperty("MAXMULTISELECTABLECOLUMNS"));
                log.append("maxMultiSelectableColumns = ").append(prop.getProperty("MAXMULTISELECTABLECOLUMNS")).append("\n");
                row.set("REMOVETITLE", prop.getProperty("REMOVETITLE"));
                log.append("REMOVETITLE = ").append(row.getString("REMOVETITLE")).append("\n");
                // Checkbox-style flags: the property being present at all means TRUE, whatever its
                // value. Absence means FALSE.
                if (prop.getProperty("DISABLELINK") != null) {
                    row.set("DISABLELINK", Boolean.TRUE);
                }
                else {
                    row.set("DISABLELINK", Boolean.FALSE);
                }
                log.append("DISABLELINK = ").append(row.getBoolean("DISABLELINK")).append("\n");
                if (prop.getProperty("GROUPPERPAGE") != null) {
                    row.set("GROUPPERPAGE", Boolean.TRUE);
                }
                else {
                    row.set("GROUPPERPAGE", Boolean.FALSE);
                }
                log.append("GROUPPERPAGE = ").append(row.get("GROUPPERPAGE")).append("\n");
                // Unlike the flags, REPLACENULLAS and FONTPATH keep their stored values when the
                // property is absent.
                if (prop.getProperty("REPLACENULLAS") != null) {
                    row.set("REPLACENULLAS", prop.getProperty("REPLACENULLAS"));
                    log.append("REPLACENULLAS = ").append(prop.getProperty("REPLACENULLAS")).append("\n");
                }
                if (prop.getProperty("FONTPATH") != null) {
                    row.set("FONTPATH", prop.getProperty("FONTPATH"));
                    log.append("FONTPATH = ").append(prop.getProperty("FONTPATH")).append("\n");
                }
                if (prop.getProperty("INCLUDE_SHARE") != null) {
                    row.set("INCLUDE_SHARE", Boolean.TRUE);
                }
                else {
                    row.set("INCLUDE_SHARE", Boolean.FALSE);
                }
                if (prop.getProperty("CUSTOMIZE_EXCEL") != null) {
                    row.set("CUSTOMIZE_EXCEL", Boolean.TRUE);
                }
                else {
                    row.set("CUSTOMIZE_EXCEL", Boolean.FALSE);
                }
                log.append("INCLUDE_SHARE = ").append(row.getBoolean("INCLUDE_SHARE")).append("\n");
                row.set("DATEFORMAT", prop.getProperty("DATEFORMAT"));
                log.append("DATEFORMAT").append(prop.getProperty("DATEFORMAT")).append("\n");
                dObject.updateRow(row);
                ResourcesUtil.getInstance().update(dObject);
                ServiceDeskUtil.getInstance().populateSystemLog("Reports", "CUSTOM_SETTINGS", log.toString(), "CUSTOM_SETTINGS updated", 2, 2, ServiceDeskUtil.getInstance().getUserId());
            }
            return true;
        }
        catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void populateUserAuditLog(final String action, final String name, String subModule, final HttpServletRequest request, final JSONObject additionalParams) throws Exception {
        final JSONObject userAuditObject = new JSONObject();
        userAuditObject.put("module", "REPORT".toLowerCase());
        userAuditObject.put("action", action);
        // Plural sub-module names are mapped to their singular audit names. Any other value is
        // stored unchanged.
        if (subModule != null) {
            if (subModule.equalsIgnoreCase("ci_history_reports")) {
                subModule = "ci_history_report";
            }
            else if (subModule.equalsIgnoreCase("qtabular_reports")) {
                subModule = "query_report";
            }
            else if (subModule.equalsIgnoreCase("audit_reports")) {
                subModule = "audit_report";
            }
            else if (subModule.equalsIgnoreCase("summary_reports")) {
                subModule = "summary_report";
            }
            else if (subModule.equalsIgnoreCase("matrix_reports")) {
                subModule = "matrix_report";
            }
            else if (subModule.equalsIgnoreCase("tabular_reports")) {
                subModule = "tabular_report";
            }
            userAuditObject.put("sub_module", subModule);
        }
        if (name != null) {
            userAuditObject.put("name", name);
        }
        // Extra parameters are copied after module, action, sub_module and name, so they can
        // overwrite them. "mode" is set last and is therefore always "application".
        if (additionalParams != null && additionalParams.length() != 0) {
            final Iterator keys = additionalParams.keys();
            while (keys.hasNext()) {
                final String key = (String) keys.next();
                userAuditObject.put(key, additionalParams.get(key));
            }
        }
        userAuditObject.put("mode", "application");
        UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, request);
    }

    /**
     * Returns [name, description]. Both default to "NA" when the folder id is unknown.
     */
    public ArrayList getFolderDetails(final Long folderId, final Locale locale) throws Exception {
        final ArrayList list = new ArrayList(2);
        list.add(0, "NA");
        list.add(1, "NA");
        final RowMap<String,Object> folder = (RowMap) ReportDataUtil.getInstance().getReportFolders().get(folderId);
        final SDResourceBundle bnd = new SDResourceBundle(locale);
        String i18n = null;
        if (folder != null) {
            i18n = folder.get("FOLDER_NAME").toString();
            try {
                // The folder name is treated as a resource key. If the lookup throws, the raw name
                // stays.
                i18n = bnd.getString(i18n);
            }
            catch (final Exception e) {
                // no translation found: keep the raw folder name
            }
            list.set(0, i18n);
            final Object folderDesc = folder.get("FOLDER_DESC");
            // A null description becomes an empty string, so "NA" here always means the folder is
            // unknown.
            list.set(1, (folderDesc == null) ? "" : folderDesc.toString());
        }
        return list;
    }

    public String getFolderDescription(final String folderId) throws Exception {
        // A folderId that is not numeric throws NumberFormatException. An unknown id returns "NA".
        final RowMap<String,Object> folder = (RowMap) ReportDataUtil.getInstance().getReportFolders().get(Long.valueOf(folderId));
        return (folder == null) ? "NA" : folder.getString("FOLDER_DESC");
    }

    /**
     * Returns FIRST_NAME of the first matching user, or "" when there is no such user. It returns
     * null if that column is empty.
     */
    public String getUserName(final Long userId) throws Exception {
        final SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaUser"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "*"));
        final Column column1 = Column.getColumn("AaaUser", "USER_ID");
        final Criteria cri = new Criteria(column1, (Object)userId, 0);
        sql.setCriteria(cri);
        final DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("AaaUser")) {
            final Iterator it = dObject.getRows("AaaUser");
            if (it.hasNext()) {
                final Row userRow = (Row) it.next();
                return (String)userRow.get("FIRST_NAME");
            }
        }
        return "";
    }

    public String getOrganizationAddress() throws Exception {
        return "ACME";
    }
    
	/**
	 * Read-through cache for report folders. On a miss, it loads only these five columns into an
	 * in-memory store and then caches it. Callers must not expect other CustomReport_Folder
	 * columns.
	 */
	public RecordStore getCustomReportFoldersRecords() throws Exception {

		ArrayList tableNames = new ArrayList();
		tableNames.add("CustomReport_Folder");

		RecordStore customReportFoldersRecord = (RecordStore) CacheUtil.getFromCache("CustomReport_Folder", tableNames,
				true);
		if (customReportFoldersRecord == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReport_Folder"));
			sql.addSelectColumn(Column.getColumn("CustomReport_Folder", "FOLDER_ID"));
			sql.addSelectColumn(Column.getColumn("CustomReport_Folder", "FOLDER_NAME"));
			sql.addSelectColumn(Column.getColumn("CustomReport_Folder", "FOLDER_DESC"));
			sql.addSelectColumn(Column.getColumn("CustomReport_Folder", "OWNERID"));
			sql.addSelectColumn(Column.getColumn("CustomReport_Folder", "HELPDESKID"));

			// FOLDER_ID gets a non-unique index, so a lookup by id can return more than one
			// record.
			customReportFoldersRecord = RecordStores.indexedStoreBuilder()

					.addIndex(new Index[]{Indexes.createNonUniqueIndex("FOLDER_ID")}).asIndexStore();

			customReportFoldersRecord.addAll(Records.query(sql).type(com.zoho.mickey.ds.Record.Type.IN_MEMORY)::stream);
			CacheUtil.addToCache("CustomReport_Folder", customReportFoldersRecord, tableNames);

		}
		LOGGER.log(Level.FINER, "CUSTOMREPORT_FOLDER Record::" + customReportFoldersRecord);
		return customReportFoldersRecord;
	}

/**
 * Lookups for custom and summary reports. Several results are cached against the tables they read.
 */

    public RecordStore getCustomReportDetailsRecords() throws Exception {
        ArrayList tableNames = new ArrayList();
        tableNames.add("CustomReport_Details");
        // The store is cached under the CustomReport_Details table name. It is rebuilt from the
        // database only when the cache has no entry.
        RecordStore customReportDetailsRecord = (RecordStore) CacheUtil.getFromCache("CustomReport_Details", tableNames, true);
        if (customReportDetailsRecord == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReport_Details"));//NO I18N
            sql.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORTID"));//NO I18N
            sql.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORT_NAME"));//NO I18N
            sql.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORT_TITLE"));//NO I18N
            sql.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORT_DESC"));//NO I18N
            sql.addSelectColumn(Column.getColumn("CustomReport_Details", "MODULE_ID"));//NO I18N
            sql.addSelectColumn(Column.getColumn("CustomReport_Details", "FOLDER_ID"));//NO I18N
            sql.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"));//NO I18N
            sql.addSelectColumn(Column.getColumn("CustomReport_Details", "IS_PUBLIC"));//NO I18N
            sql.addSelectColumn(Column.getColumn("CustomReport_Details", "OWNERID"));//NO I18N
            sql.addSelectColumn(Column.getColumn("CustomReport_Details", "CHART_ID"));//NO I18N
            sql.addSelectColumn(Column.getColumn("CustomReport_Details", "ISREADONLY"));//NO I18N
            sql.addSelectColumn(Column.getColumn("CustomReport_Details", "HELPDESKID"));//NO I18N

            // The non-unique index on REPORTID backs the findFirst lookups in
            // canDeleteOrScheduleReport.
            customReportDetailsRecord = RecordStores.indexedStoreBuilder()
                    .addIndex(new Index[]{Indexes.createNonUniqueIndex("REPORTID")})
                    .asIndexStore();
            customReportDetailsRecord.addAll(Records.query(sql).type(com.zoho.mickey.ds.Record.Type.IN_MEMORY)::stream);
            CacheUtil.addToCache("CustomReport_Details", customReportDetailsRecord, tableNames);
        }
        LOGGER.log(Level.FINER, "CUSTOMREPORT_DETAILS Record::" + customReportDetailsRecord); //NO I18N
        return customReportDetailsRecord;
    }

    /**
     * Used to check whether the user can delete/ schedule the report or not.
     *
     * @param reportId
     * @param ownerId
     * @param isDelete
     * @return the report id of the report which is to be deleted / scheduled
     * @throws java.lang.Exception
     */
    public String canDeleteOrScheduleReport(Long reportId, Long ownerId, Boolean isDelete) throws Exception {
        String stringReportId = null;
        RecordStore customReportDetailsRecord = getCustomReportDetailsRecords();
        Filter filter = null;
        // isDelete is unboxed here, so a null argument throws NullPointerException.
        if (isDelete) { // Delete
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin")) {
                // A user with neither admin role can delete a report only if it exists, does not
                // have OWNERID -1, and is either public or owned by ownerId.
                filter = Filters.equal("REPORTID", reportId).and(Filters.notEqual("OWNERID", -1)).and(Filters.equal("IS_PUBLIC", Boolean.TRUE).or(Filters.equal("OWNERID", ownerId)));//NO I18N
            } else {
                // Admins may delete any report except one whose OWNERID is -1.
                filter = Filters.equal("REPORTID", reportId).and(Filters.notEqual("OWNERID", -1));//NO I18N
            }
        } else { // Schedule
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin")) {
                    filter = Filters.equal("REPORTID", reportId).and(Filters.equal("IS_PUBLIC", Boolean.TRUE).or(Filters.equal("OWNERID", ownerId)));//NO I18N
                } else {
                    filter = Filters.equal("REPORTID", reportId).and(Filters.equal("OWNERID", ownerId));//NO I18N
                }
            } else {
                filter = Filters.equal("REPORTID", reportId);//NO I18N
            }
        }
        // When no record matches, the lookup throws. The method then returns "-1" instead of a
        // report id, so callers must treat "-1" as a refusal.
        try {
            stringReportId = customReportDetailsRecord.findFirst(filter).get().getString("REPORTID");//NO I18N
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Exception on getting reportId for report deletion or schedule status: " + e.getMessage());//NO I18N
            e.printStackTrace(); //No I18N
            stringReportId = "-1"; //NO I18N
        }
        return stringReportId;
    }

    public Hashtable getReportSettingVariables() throws Exception {
        // For an ESM directory the helpdesk id on this thread is switched to the default helpdesk,
        // so the settings are read from there. The finally block below puts the caller's id back
        // even when the lookup throws.
        boolean isFromESM = MDHThreadLocal.isESMDirectory();
        long originalHelpDeskId = 0;
        try {
            if (isFromESM) {
                originalHelpDeskId = MDHThreadLocal.getHelpdesk();
                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            }
            List tableName = new ArrayList(1);
            tableName.add("CustomReportSettings");
            Hashtable hash = (Hashtable) CacheManager.getCacheRepository().getFromCache("reportsettings", tableName, true);
            if (hash == null) {
                hash = new Hashtable(5);
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReportSettings"));//NO I18N
                sql.addSelectColumn(Column.getColumn("CustomReportSettings", "*"));//NO I18N
                DataObject dObject = DataAccessUtil.getInstance().get(sql);
                // The settings are cached only when the query returns the table. Only the first
                // row is read, and an empty result caches an empty Hashtable.
                if (dObject.containsTable("CustomReportSettings")) {//NO I18N
                    Iterator it = dObject.getRows("CustomReportSettings");//NO I18N
                    Row userRow = null;
                    if (it.hasNext()) {
                        userRow = (Row) it.next();
                        hash.put("stext_field_size", userRow.get("FSTEXTSIZE").toString());//NO I18N
                        hash.put("text_field_size", userRow.get("FTEXTSIZE").toString());//NO I18N
                        hash.put("date_field_size", userRow.get("FDATESIZE").toString());//NO I18N
                        hash.put("group_date_format", userRow.get("GROUPDATEFORMAT").toString());//NO I18N
                        hash.put("time_field_size", userRow.get("FTIMESIZE").toString());//NO I18N
                        hash.put("number_field_size", userRow.get("FNUMBERSIZE").toString());//NO I18N
                        hash.put("cell_width", userRow.get("CELLWIDTH").toString());//NO I18N
                        hash.put("cell_height", userRow.get("CELLHEIGHT").toString());//NO I18N
                        hash.put("replace_null_as", userRow.get("REPLACENULLAS").toString());//NO I18N
                        hash.put("date_format", userRow.get("DATEFORMAT").toString());//NO I18N
                        hash.put("removeTitle", userRow.get("REMOVETITLE").toString());//NO I18N
                        hash.put("disableLink", userRow.get("DISABLELINK").toString());//NO I18N
                        hash.put("groupPerPage", userRow.get("GROUPPERPAGE").toString());//NO I18N
                        hash.put("includeShare", userRow.get("INCLUDE_SHARE").toString());//NO I18N
                        hash.put("maxColsBC", userRow.getInt("MAXCOLSBC"));//NO I18N
                        hash.put("labelLengthSBC", userRow.getInt("LABELLENGTHSBC"));//NO I18N
                        hash.put("fontpath", userRow.get("FONTPATH").toString());//NO I18N
                        // These three values are stored unconverted. Hashtable rejects null
                        // values, so a null in any of these columns throws instead of being
                        // cached.
                        hash.put("columnAliasLength", userRow.get("COLUMNALIASLENGTH"));//NO I18N
                        hash.put("maxSingleSelectableColumns", userRow.get("MAXSINGLESELECTABLECOLUMNS"));//NO I18N
                        hash.put("maxMultiSelectableColumns", userRow.get("MAXMULTISELECTABLECOLUMNS"));//NO I18N
                        hash.put("chartHeight", userRow.getInt("CHARTHEIGHT"));//NO I18N
                        hash.put("chartWidth", userRow.getInt("CHARTWIDTH"));//NO I18N
                        // This is the only column with a default: null becomes "false". The other
                        // columns read with toString() throw on null.
                        hash.put("customizeExcel", userRow.get("CUSTOMIZE_EXCEL") != null ? userRow.get("CUSTOMIZE_EXCEL").toString() : Boolean.FALSE.toString());
                    }
                    CacheManager.getCacheRepository().addToCache("reportsettings", hash, tableName);
                }
            }
            return hash;
        } finally {
            // The id is restored only when it was switched. A non-ESM thread keeps its id
            // untouched.
            if (isFromESM) {
                MDHThreadLocal.setHelpdeskId(originalHelpDeskId);
            }
        }
    }

    
    public HashMap getSummarySubReports(Long moduleId) throws Exception {
        HashMap hash = new LinkedHashMap();

        try{
            SelectQueryImpl sql = getSubReportsSQLForModuleId(moduleId);
            DataObject dObject = DataAccessUtil.getInstance().get(sql);
            // Rows are sorted by subreport title before they are copied, so that the LinkedHashMap
            // returns them in ascending title order. If a SUBREPORT_ID repeats, the later title
            // replaces the value but keeps the first position.
            dObject.sortRows("SubReportMapping", new SortColumn[]{new SortColumn(new Column("SubReportMapping", "REPORT_TITLE"), Boolean.TRUE.booleanValue())});//NO I18N
            if (dObject.containsTable("SubReportMapping")) {
                Iterator it = dObject.getRows("SubReportMapping");
                Row userRow =null;
                while (it.hasNext()) {
                    userRow = (Row) it.next();
                    hash.put(userRow.get("SUBREPORT_ID").toString(), userRow.get("REPORT_TITLE").toString());
                }
            }
            return hash;
        }
        catch(Exception e){
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Builds the query for summary subreports of moduleId. When the module has a parent, the query
     * also includes the reports of that parent module.
     */
    protected SelectQueryImpl getSubReportsSQLForModuleId(Long moduleId) throws Exception {
        // Get Module Name to decide if the module is parent or child
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));//NO I18N
        sql.addSelectColumn(Column.getColumn("Report_Modules", "*"));//NO I18N
        Column column = Column.getColumn("Report_Modules", "MODULE_ID");//NO I18N
        Criteria cri = new Criteria(column, moduleId, 0);
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        String parentId = null;
        if (dObject.containsTable("Report_Modules")) {//NO I18N
            Iterator it = dObject.getRows("Report_Modules");//NO I18N
            if (it.hasNext()) {
                Row userRow = (Row) it.next();
                Long tmp_id = (Long) userRow.get("PARENT_ID");
                if (tmp_id != null) {
                    parentId = tmp_id.toString();
                }
            }
        }
        sql = new SelectQueryImpl(Table.getTable("SummaryMainReportDetails"));//NO I18N
        String bs1[] = {"REPORTID"};//NO I18N
        String rf1[] = {"REPORT_ID"};//NO I18N
        Join join1 = new Join("SummaryMainReportDetails", "SubReportMapping", bs1, rf1, 2);//NO I18N
        sql.addJoin(join1);
        sql.addSelectColumn(Column.getColumn("SummaryMainReportDetails", "REPORTID"));//NO I18N
        sql.addSelectColumn(Column.getColumn("SummaryMainReportDetails", "REPORT_TITLE"));//NO I18N
        sql.addSelectColumn(Column.getColumn("SubReportMapping", "REPORT_ID"));//NO I18N
        sql.addSelectColumn(Column.getColumn("SubReportMapping", "SUBREPORT_ID"));//NO I18N
        sql.addSelectColumn(Column.getColumn("SubReportMapping", "REPORT_TITLE"));//NO I18N
        cri = new Criteria(Column.getColumn("SummaryMainReportDetails", "MODULE_ID"), moduleId, 0);//NO I18N
        if (parentId != null) {
            // The parent id is compared as its String form against MODULE_ID.
            cri = cri.or(Column.getColumn("SummaryMainReportDetails", "MODULE_ID"), parentId, 0);//NO I18N
        }
        sql.setCriteria(cri);
        return sql;
    }

       /**
        * A null userId falls back to the JVM default locale rather than a per-user locale.
        */
       public Locale getLocale(Long userId) throws Exception {
        Locale locale = null;
        if (userId != null) {
            locale = ResourcesUtil.getInstance().getLocale(userId);
        } else {
            locale = Locale.getDefault();
        }
        return locale;
    }

    /**
     * Doubles every backslash, so "a\b" becomes "a\\b" and "\\" becomes "\\\\". The loop revisits
     * the copies it inserts, so index tracks the next original backslash, and each one is doubled
     * exactly once. A null str throws NullPointerException when the StringBuffer is built.
     */
    public static String escapeBackslash(String str) {
        StringBuffer s = new StringBuffer(str);
        int index = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                index = s.indexOf("\\", index);
                if (index < 0) {
                    break;
                }
                s.insert(index, '\\');
                index += 2;
            }
        }
        return s.toString();
    }

    /**
     * A null string is returned unchanged.
     */
    public String escapeSpecialCharacters(String string) {
        if (string != null) {
            string = escapeBackslash(string);
            // Backslashes are escaped first so that the backslash added here in front of each
            // double quote is not doubled again. The replacement text reaches the regex engine as
            // \\\", which inserts one literal backslash and then the quote.
            string = string.replaceAll("\"", "\\\\\"");//NO I18N
         }
        return string;
    }

    /**
     * A found row caches true or false. With no SDOrgDetail row nothing is cached, so every call
     * queries again and returns false.
     */
    public boolean isOrgLogoEnabled() throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("SDOrgDetail");//NO I18N
        Boolean logoEnabled = (Boolean) CacheManager.getCacheRepository().getFromCache("LOGOENABLED", tableName, true);//NO I18N

        if (logoEnabled == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SDOrgDetail"));//NO I18N
            sql.addSelectColumn(Column.getColumn("SDOrgDetail", "*"));//NO I18N
            DataObject dObject = DataAccessUtil.getInstance().get(sql);
            if (dObject.containsTable("SDOrgDetail")) {//NO I18N
                Iterator it = dObject.getRows("SDOrgDetail");//NO I18N
                if (it.hasNext()) {
                    Row userRow = (Row) it.next();
                    // A null DISPLAYLOGOINPO throws here rather than counting as disabled.
                    if ("true".equals(userRow.get("DISPLAYLOGOINPO").toString())) {//NO I18N
                        logoEnabled = true;
                        CacheManager.getCacheRepository().addToCache("LOGOENABLED", true, tableName);//NO I18N
                    } else {
                        CacheManager.getCacheRepository().addToCache("LOGOENABLED", false, tableName);//NO I18N
                    }
                }
            }
        }
        if (logoEnabled == null) {
            return false;
        } else {
            return logoEnabled;
        }
    }

    /**
     *
     * @param reportTypeId
     * @return list of "modules ID's" based on "report types"
     * @throws Exception
     */
    public Vector getAvailableModules(String reportTypeId) throws Exception {
        Vector v = new Vector();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportModuleMapping"));//NO I18N
        sql.addSelectColumn(Column.getColumn("ReportModuleMapping", "*"));//NO I18N
        Column column1 = Column.getColumn("ReportModuleMapping", "TYPE_ID");//NO I18N
        // With a null reportTypeId no criterion is set, so the modules of every report type are
        // returned.
        if (reportTypeId != null) {
            Criteria cri = new Criteria(column1, reportTypeId, 0);
            sql.setCriteria(cri);
        }
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("ReportModuleMapping")) {//NO I18N
            Iterator it = dObject.getRows("ReportModuleMapping");//NO I18N
            while (it.hasNext()) {
                Row userRow = (Row) it.next();
                // A module mapped to more than one type appears once for each mapping.
                v.add(userRow.get("MODULE_ID").toString());
            }

        }
        return v;
    }

    /**
     *
     * @param reportId
     * @return folderID for report
     * @throws Exception
     */
    public String getFolderID(String reportId) throws Exception {
        if (reportId != null) {
            // reportId must be numeric, or new Long throws NumberFormatException. An unknown id
            // returns null.
            HashMap<String, Object> report = (HashMap) ReportDataUtil.getInstance().getReports().get(new Long(reportId));
            if (report != null) {
                return report.get("FOLDER_ID").toString();
            }
        }

        return null;
    }

    public ArrayList getSubReportColumnIds(Long[] subreportIds) throws Exception {
        ArrayList v = new ArrayList();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubReportColumns"));//NO I18N
        sql.addSelectColumn(Column.getColumn("SubReportColumns", "*"));//NO I18N
        Column column1 = Column.getColumn("SubReportColumns", "SUBREPORT_ID");//NO I18N

        Criteria cri = new Criteria(column1, subreportIds, 8);
        sql.setCriteria(cri);

        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("SubReportColumns")) {//NO I18N
            Iterator it = dObject.getRows("SubReportColumns");//NO I18N
            while (it.hasNext()) {
                Row userRow = (Row) it.next();
                // A column id is added once per matching row, so ids shared by several subreports
                // repeat.
                v.add((Long) userRow.get("COLUMN_ID"));//NO I18N
            }
        }
        return v;
    }

    /**
     * Get the main report column ids
     *
     * @param moduleId
     * @param filterDisplayCols
     * @return
     * @throws Exception
     */
    public ArrayList getMainReportColumnIds(Long moduleId, boolean filterDisplayCols) throws Exception {
        ArrayList v = new ArrayList();
        // Get Module Name to check if the module is parent or child
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));//NO I18N
        sql.addSelectColumn(Column.getColumn("Report_Modules", "*"));//NO I18N
        Column column = Column.getColumn("Report_Modules", "MODULE_ID");//NO I18N
        Criteria cri = new Criteria(column, moduleId, 0);
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        String parentId = null;
        if (dObject.containsTable("Report_Modules")) {//NO I18N
            Iterator it = dObject.getRows("Report_Modules");//NO I18N
            if (it.hasNext()) {
                Row userRow = (Row) it.next();
                Long tmp_id = (Long) userRow.get("PARENT_ID");
                if (tmp_id != null) {
                    parentId = tmp_id.toString();
                }
            }
        }
        // Only SummaryMainReportColumns fields are selected. The details table is used solely to
        // filter by module.
        sql = new SelectQueryImpl(Table.getTable("SummaryMainReportDetails"));//NO I18N
        sql.addSelectColumn(Column.getColumn("SummaryMainReportColumns", "*"));//NO I18N
        String bs[] = {"REPORTID"};
        String rf[] = {"REPORTID"};
        Join join1 = new Join("SummaryMainReportDetails", "SummaryMainReportColumns", bs, rf, 2);
        sql.addJoin(join1);
        Column column1 = Column.getColumn("SummaryMainReportDetails", "MODULE_ID");//NO I18N
        cri = new Criteria(column1, moduleId, 0);
        if (parentId != null) {
            cri = cri.or(column1, parentId, 0);//NO I18N
        }
        // When this is set, only columns whose DISPLAY_STATUS is true are kept.
        if (filterDisplayCols) {
            String bs1[] = {"COLUMN_ID"};
            String rf1[] = {"COLUMN_ID"};
            Join join2 = new Join("SummaryMainReportColumns", "ReportColumnDetails", bs1, rf1, 2);
            sql.addJoin(join2);
            Column column2 = Column.getColumn("ReportColumnDetails", "DISPLAY_STATUS");//NO I18N
            cri = cri.and(column2, Boolean.TRUE, 0);//NO I18N
        }
        sql.setCriteria(cri);
        RelationalAPI.getInstance().getSelectSQL(sql);
        dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("SummaryMainReportColumns")) {//NO I18N
            Iterator it = dObject.getRows("SummaryMainReportColumns");//NO I18N
            while (it.hasNext()) {
                Row userRow = (Row) it.next();
                v.add((Long) userRow.get("COLUMN_ID"));//NO I18N
            }

        }
        return v;
    }
    /**
     * A child module is replaced by its parent, so that the column details, the submodules and the
     * table names all come from the parent module.
     */
    public HashMap getSummaryColumnTableDetails(ArrayList colIds, Long moduleId, Locale locale) throws Exception {
        DataObject dObject = getModuleNames();

        Long parentId = null;
        if (dObject.containsTable("Report_Modules")) {//NO I18N
            Criteria cri = new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), moduleId, 0);//NO I18N
            Iterator it = dObject.getRows("Report_Modules", cri);//NO I18N
            if (it.hasNext()) {
                Row userRow = (Row) it.next();
                parentId = (Long) userRow.get("PARENT_ID");//NO I18N
                if (parentId != null) {
                    moduleId = parentId;
                }
            }
        }
        DataObject dObj = getAllReportColumnDetails(moduleId);
        Criteria cri = null;
        // The chosen column ids are ORed into one criterion.
        for (Object id : colIds) {
            if (cri != null) {
                cri = cri.or(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), id, 0);//NO I18N
            } else {
                cri = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), id, 0);//NO I18N
            }
        }

        Iterator it = dObj.getRows("ReportColumnDetails", cri);//NO I18N
        HashMap data = new LinkedHashMap();
        Row row = null;
        Row srow = null;
        Row dataType = null;
        Long colId = null;
        TableColumn tc = null;
        DataObject rDataType = ReportDataUtil.getInstance().getReportDataTypes();
        SDResourceBundle bnd=new SDResourceBundle(locale);        
        int bytesize=getColumnDisplayNameSize();
        while (it.hasNext()) {
            row = (Row) it.next();
            srow = getSubModule(moduleId, (Long) row.get("SUBMODULE_ID"));
            colId = (Long) row.get("COLUMN_ID");//NO I18N
            tc = new TableColumn();
            tc.tableName = (String) srow.get("TABLE_NAME");//NO I18N
            tc.tableAlias = (String) (srow.get("TABLE_ALIAS"));//NO I18N
            tc.columnName = row.get("COLUMN_NAME").toString();//NO I18N
            tc.displayName = row.get("DISPLAY_NAME").toString();//NO I18N
            tc.apiDisplayName = row.get("APIDISPLAY_NAME") == null ? null : row.get("APIDISPLAY_NAME").toString();//NO I18N
            if (row.get("COLUMN_ALIAS") != null) {
                tc.columnAlias = row.get("COLUMN_ALIAS").toString();//NO I18N
            } else {
                // With no alias set, the column name is used as the alias.
                tc.columnAlias = tc.columnName;
            }
            // When the bundle has no entry, the raw key is shown with its double quotes and dollar
            // signs removed.
            try {
                tc.displayName = bnd.getString(tc.displayName);
            } catch (Exception e) {
                tc.displayName = tc.displayName.replaceAll("\"", "");//NO I18N
                tc.displayName = tc.displayName.replaceAll("\\$", "");//NO I18N
            }
           // The length is measured in bytes of the platform default charset, not in characters.
           // For example, with bytesize 20 a 25-byte ASCII name keeps its first 17 bytes and gains
           // "...", making 20 bytes.
           if(tc.displayName.getBytes().length > bytesize){
                tc.displayName=new String(tc.displayName.getBytes(), 0 , bytesize - 3);
                tc.displayName = tc.displayName.concat("...");//NO I18N
            }            
            dataType = rDataType.getRow("RDTDefinition", new Criteria(Column.getColumn("RDTDefinition", "TYPE_ID"), (Long) row.get("DATA_TYPE"), 0));//NO I18N
            tc.dataType = dataType.get("TYPE_NAME").toString();//NO I18N
            // The result is keyed by the Long COLUMN_ID and keeps the order of the matched rows.
            data.put(colId, tc);
        }
        return data;
    }


    public HashMap getSubReportMappingDetails(Long subreportIds) throws Exception {
        // LinkedHashMap keeps REPORT_TITLE, ICON_FILE, MAP2 in insertion order.
        HashMap hash = new LinkedHashMap(2);
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubReportMapping"));
        // For MSP or SCP the query starts from SummaryMainReportDetails and joins SubReportMapping
        // on REPORTID = REPORT_ID. The select columns and the SUBREPORT_ID criterion are the same
        // in both cases.
        if (ServiceDeskUtil.isMSPOrSCP()) {
            sql = new SelectQueryImpl(Table.getTable("SummaryMainReportDetails"));
            sql.addJoin(new Join("SummaryMainReportDetails", "SubReportMapping", new String[]{"REPORTID"}, new String[]{"REPORT_ID"}, 2));
        }
        sql.addSelectColumn(Column.getColumn("SubReportMapping", "*"));
        Column column1 = Column.getColumn("SubReportMapping", "SUBREPORT_ID");
        Criteria cri = new Criteria(column1, subreportIds, 0);
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if (dObject.containsTable("SubReportMapping")) {
            Iterator it = dObject.getRows("SubReportMapping");
            // Only the first matching row is read. When no mapping exists the returned map is
            // empty.
            if (it.hasNext()) {
                Row userRow = (Row) it.next();
                hash.put("REPORT_TITLE", userRow.get("REPORT_TITLE").toString());
                hash.put("ICON_FILE", userRow.get("ICON_FILE").toString());
                hash.put("MAP2", userRow.get("MAP2").toString());
            }
        }
        return hash;
    }

    public ArrayList getSubReportColumnIds(Long subreportIds) throws Exception {
        return this.getSubReportColumnIds(new Long[]{subreportIds});
    }

    public HashMap getColumnTableDetails(Long moduleId, ArrayList colIds, Locale locale) throws Exception {
        return this.getColumnTableDetails(moduleId, colIds.toArray(), locale);
    }

    public ArrayList<Long> getHrefColumnIDs(ArrayList scolids, Long moduleId) throws Exception {
        ArrayList<Long> colids = new ArrayList<>();
        try {
            // The request metrics report has no hyperlinked columns, so it returns an empty list
            // without querying.
            if (moduleId != null && moduleId.equals(this.getModuleIdByName("request.metrics.report"))) {
                return colids;
            }
            DataObject dObject = getAllReportColumnDetails(moduleId);
            Column column = Column.getColumn("ReportColumnDetails", "COLUMN_ID");
            Criteria cri = null;
            Iterator it;
            for (Object tid : scolids) {
                if (cri != null) {
                    cri = cri.or(column, (Long) tid, 0);
                    continue;
                }
                cri = new Criteria(column, (Long) tid, 0);
            }
            column = Column.getColumn("ReportColumnDetails", "HREFID");
            cri = cri.and(new Criteria(column, null, 1));
            it = dObject.getRows("ReportColumnDetails", cri);
            Vector hrefids = new Vector();
            while (it.hasNext()) {
                hrefids.add(((Row) it.next()).get("HREFID"));
            }
            if (hrefids.size() > 0) {
                dObject = this.getHyperLinkConfiguration();
                if (dObject.containsTable("HyperlinkConfiguration")) {
                    cri = null;
                    for (Object id : hrefids) {
                        if (cri != null) {
                            cri = cri.or(Column.getColumn("HyperlinkConfiguration", "HREFID"), id, 0);
                            continue;
                        }
                        cri = new Criteria(Column.getColumn("HyperlinkConfiguration", "HREFID"), id, 0);
                    }
                    it = dObject.getRows("HyperlinkConfiguration", cri);
                    while (it.hasNext()) {
                        Row userRow = (Row) it.next();
                        this.addColumn((String) userRow.get("URL"), colids);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return colids;
    }

    /**
     * Returns null when no HyperlinkConfiguration row has this HREFID. The URL comes from the
     * cached copy, with placeholders already rewritten.
     */
    public String getLinkURL(Long hrefId) throws Exception {
        DataObject dObject = this.getHyperLinkConfiguration();
        Row row = dObject.getRow("HyperlinkConfiguration", new Criteria(Column.getColumn("HyperlinkConfiguration", "HREFID"), hrefId, 0));
        String url = null;
        if (row != null) {
            url = (String) row.get("URL");
        }
        return url;
    }

    private DataObject getHyperLinkConfiguration() throws Exception {
        DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_LINK_CONFIG", new ArrayList(), true);
        // On a cache miss the link table is rebuilt and stored under REPORT_LINK_CONFIG with its
        // URLs already rewritten. Every later caller, including getLinkURL and getHrefColumnIDs,
        // sees only the rewritten URLs.
        if (dObj == null) {
            dObj = DataAccessUtil.getInstance().get("HyperlinkConfiguration", (Criteria) null);
            LOGGER.log(Level.FINE, "Report :: HyperLinkConfiguration dObj ---> {0}", dObj);
            Criteria c = new Criteria(Column.getColumn("UVHValues", "GENVALUES"), 100000000, 7);
            c = c.and(new Criteria(Column.getColumn("UVHValues", "PATTERN"), "ReportColumnDetails:column_id:*", 2));
            DataObject dobj1 = DataAccessUtil.getInstance().get("UVHValues", c);
            // Keyed by the full PATTERN text, so a placeholder resolves only when it matches a
            // PATTERN exactly. A placeholder with no matching row keeps its original text.
            HashMap<String, Row> genValuesMap = new HashMap<>();
            if (dobj1.containsTable("UVHValues")) {
                Iterator dobj1Iterator = dobj1.getRows("UVHValues");
                while (dobj1Iterator.hasNext()) {
                    Row row = (Row) dobj1Iterator.next();
                    genValuesMap.put(row.getString("PATTERN"), row);
                }
            }
            Iterator itr = dObj.getRows("HyperlinkConfiguration");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String url = (String) row.get("URL");
                String newURL = "";
                // Rewrites each "$F{...}" placeholder in place. newURL takes everything up to and
                // including "$F{", the id text up to "}" is swapped for its UVHValues GENVALUES
                // when it is a ReportColumnDetails:column_id: pattern, and url keeps the "}"
                // onward so the next search starts after it. Example:
                // "v?a=$F{12}&b=$F{ReportColumnDetails:column_id:name}", with GENVALUES 100000005
                // for that pattern, becomes "v?a=$F{12}&b=$F{100000005}".
                for (int indexs = url.indexOf("$F{"); indexs >= 0; indexs = url.indexOf("$F{")) {
                    newURL = newURL + url.substring(0, indexs + 3);
                    url = url.substring(indexs + 3);
                    int indexe = url.indexOf("}");
                    String colId = url.substring(0, indexe);
                    LOGGER.log(Level.FINE, "Report :: colId-111 ---> {0}", colId);
                    if (colId.startsWith("ReportColumnDetails:column_id:")) {
                        Row genValue = genValuesMap.get(colId);
                        if (genValue != null) {
                            colId = genValue.get("GENVALUES") + "";
                        }
                    }
                    newURL = newURL + colId;
                    url = url.substring(indexe);
                }
                newURL = newURL + url;
                // The row is changed inside this DataObject, which is the object placed in the
                // cache.
                row.set("URL", newURL);
                dObj.updateRow(row);
            }
            LOGGER.log(Level.FINE, "Report :: Updated dObj-111 ---> {0}", dObj);
            CacheManager.getCacheRepository().addToCache("REPORT_LINK_CONFIG", dObj, new ArrayList<>());
        }
        return dObj;
    }

    /**
     * Collects the numbers between "$F{" and "}" in order of first appearance and skips ids
     * already in colids. Each id must parse as a Long after trimming, so the URL must already have
     * its placeholders resolved to numbers. new Long throws NumberFormatException otherwise.
     */
    private void addColumn(String url, ArrayList colids) throws Exception {
        int indexe;
        for (int indexs = url.indexOf("$F{"); indexs >= 0; indexs = url.indexOf("$F{", indexe)) {
            indexe = url.indexOf("}", indexs);
            String colId = url.substring(indexs + 3, indexe);
            Long columnId = new Long(colId.trim());
            if (!colids.contains(columnId)) {
                colids.add(columnId);
            }
        }
    }

    public String parseReportQuery(Long userId, String query) {
        return query;
    }

    public HashMap getColumnTableDetails(Long moduleId, Object[] colIds, Locale locale) throws Exception {
        DataObject dObj = this.getAllReportColumnDetails(moduleId);
        Criteria cri = null;
        for (Object id : colIds) {
            if (cri != null) {
                cri = cri.or(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), id, 0);
                continue;
            }
            cri = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), id, 0);
        }
        Iterator it = dObj.getRows("ReportColumnDetails", cri);
        // Keyed by COLUMN_ID in the order the filtered rows are returned. A column id with no
        // matching row is simply absent from the map.
        HashMap data = new LinkedHashMap();
        Row row = null;
        Row srow = null;
        Row dataType = null;
        Long colId = null;
        TableColumn tc = null;
        DataObject rDataType = ReportDataUtil.getInstance().getReportDataTypes();
        SDResourceBundle bnd = new SDResourceBundle(locale);
        int bytesize = this.getColumnDisplayNameSize();
        while (it.hasNext()) {
            row = (Row) it.next();
            srow = this.getSubModule(moduleId, (Long) row.get("SUBMODULE_ID"));
            colId = (Long) row.get("COLUMN_ID");
            tc = new TableColumn();
            tc.tableName = (String) srow.get("TABLE_NAME");
            tc.tableAlias = (String) srow.get("TABLE_ALIAS");
            tc.columnName = row.get("COLUMN_NAME").toString();
            tc.displayName = row.get("DISPLAY_NAME").toString();
            tc.apiDisplayName = row.get("APIDISPLAY_NAME") == null ? null : row.get("APIDISPLAY_NAME").toString();
            // Falls back to the column name so every TableColumn has a non-null alias.
            if (row.get("COLUMN_ALIAS") != null) {
                tc.columnAlias = row.get("COLUMN_ALIAS").toString();
            } else {
                tc.columnAlias = tc.columnName;
            }
            // A display name that is a resource key is localised. Otherwise the raw name passes
            // through modifyAdditionalField, and its double quotes and dollar signs are stripped.
            try {
                tc.displayName = bnd.getString(tc.displayName);
            } catch (Exception e) {
                tc.displayName = this.modifyAdditionalField(tc.displayName);
                tc.displayName = tc.displayName.replaceAll("\"", "");
                tc.displayName = tc.displayName.replaceAll("\\$", "");
            }
            // Display names longer than bytesize bytes in the default charset are cut to bytesize
            // - 3 bytes, then "..." is appended. Example: with bytesize 30, a 40-byte name keeps
            // its first 27 bytes.
            if (tc.displayName.getBytes().length > bytesize) {
                tc.displayName = new String(tc.displayName.getBytes(), 0, bytesize - 3);
                tc.displayName = tc.displayName.concat("...");
            }
            dataType = rDataType.getRow("RDTDefinition", new Criteria(Column.getColumn("RDTDefinition", "TYPE_ID"), (Long) row.get("DATA_TYPE"), 0));
            tc.dataType = dataType.get("TYPE_NAME").toString();
            data.put(colId, tc);
        }
        return data;
    }

    /**
     * Maps null to the string "-1". Any other value is returned via toString.
     */
    public static String replaceNullValue(Object str) {
        if (str == null) {
            return "-1";
        } else {
            return str.toString();
        }
    }

    /**
     * Uses binary units with whole-number division below 1 GB. 1536 gives "1 KB" and 5000000 gives
     * "4 MB". From 1073741824 (1024^3) up, the value is formatted with the configured decimal
     * places. Zero and negative input both give "0 b".
     */
    public static String convert(long data) throws Exception {
        String cdata = "0 b";
        if (data > 0L) {
            if (data < 1024L) {
                cdata = data + " b";
            } else if (data >= 1024L && data < 1048576L) {
                cdata = data / 1024L + " KB";
            } else if (data >= 1048576L && data < 1073741824L) {
                cdata = data / 1048576L + " MB";
            } else {
                cdata = DoubleFormat.format(new Double(data / 1.073741824E9), ServiceDeskUtil.getInstance().getNumberOfDecimalPointsAllowed(), DefaultReportCustomizer.getMinPrecision()) + " GB";
            }
        }
        return cdata;
    }

    public DataObject getSettingsColumnSize() throws Exception {
        String cacheKey = "REPORT_CUSTOM_SETTINGS_DO";
        List<String> tables = new ArrayList();
        tables.add("CustomReportSettings");
        // The settings DataObject is cached under a fixed key, registered with the
        // CustomReportSettings table list. The table is queried only when the entry is absent.
        DataObject result = (DataObject) CacheManager.getCacheRepository().getFromCache(cacheKey);
        if (result == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReportSettings"));
            sql.addSelectColumn(Column.getColumn("CustomReportSettings", "*"));
            result = DataAccessUtil.getInstance().get(sql);
            CacheManager.getCacheRepository().addToCache(cacheKey, result, tables);
        }
        return result;
    }

    /**
     * If the bundle lookup fails, the message is stored without the "sdp.success" prefix.
     */
    public static void addSuccessMessage(HttpServletRequest request, String message) {
        try {
            message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.success") + message;
        } catch (Exception e) {
            e.printStackTrace();
        }
        request.setAttribute("operation_success", message);
    }

    public boolean clearReportCache(File dir) {
        try {
            String logStr = "Going to clear report cache directory.  Directory to be deleted : " + dir.toString();
            ServiceDeskUtil instance = ServiceDeskUtil.getInstance();
            ServiceDeskUtil.getInstance();
            ServiceDeskUtil.getInstance();
            // The deletion is recorded in the system log before the directory is cleared.
            instance.populateSystemLog("Reports", "", logStr, "", 2, 2);
            return ServiceDeskUtil.getInstance().clearReportCache(dir);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Report :: Exception while clearing report cache directory : ", e);
            return false;
        }
    }

    public CVTableModel getTableModel(SelectQuery sqImpl) throws Exception {
        CVTableModel model = null;
        CustomViewManager cvMgr = ResourcesUtil.getInstance().getCustomViewManager();
        ViewData viewData = cvMgr.getData(new CustomViewRequest(sqImpl));
        model = (CVTableModel) viewData.getModel();
        return model;
    }

    public SelectQueryImpl getReportItemsQuery(String reportType, Long folderID, Long userId) throws Exception {
        try {
            String[] baseTblCol1;
            String[] refTblCol1;
            Table tbl = new Table("CustomReport_Details");
            SelectQueryImpl sqi = new SelectQueryImpl(tbl);
            sqi.addSelectColumn(new Column("CustomReport_Details", "REPORTID", "Report ID"));
            sqi.addSelectColumn(new Column("CustomReport_Details", "REPORTTYPE_ID", "ReportType ID"));
            sqi.addSelectColumn(new Column("CustomReport_Details", "REPORT_NAME", "Name"));
            sqi.addSelectColumn(new Column("CustomReport_Details", "REPORT_DESC", "Description"));
            sqi.addSelectColumn(new Column("CustomReport_Folder", "FOLDER_NAME", "Folder"));
            sqi.addSelectColumn(new Column("CustomReport_Details", "IS_PUBLIC", "Public report"));
            sqi.addSelectColumn(new Column("SDUser", "USERID", "OwnerID"));
            sqi.addSelectColumn(new Column("AaaUser", "FIRST_NAME", "Owner"));
            // Rows are ordered by folder first, then by report id within a folder.
            SortColumn sc = new SortColumn(new Column("CustomReport_Folder", "FOLDER_ID"), false);
            sqi.addSortColumn(sc);
            sc = new SortColumn(new Column("CustomReport_Details", "REPORTID", "Report ID"), true);
            sqi.addSortColumn(sc);
            baseTblCol1 = new String[]{"FOLDER_ID"};
            refTblCol1 = new String[]{"FOLDER_ID"};
            Join join1 = new Join("CustomReport_Details", "CustomReport_Folder", baseTblCol1, refTblCol1, 1);
            sqi.addJoin(join1);
            String[] baseTblCol4 = new String[]{"OWNERID"};
            String[] refTblCol4 = new String[]{"USERID"};
            Join join4 = new Join("CustomReport_Details", "SDUser", baseTblCol4, refTblCol4, 1);
            sqi.addJoin(join4);
            String[] baseTblCol5 = new String[]{"USERID"};
            String[] refTblCol5 = new String[]{"USER_ID"};
            Join join5 = new Join("SDUser", "AaaUser", baseTblCol5, refTblCol5, 1);
            sqi.addJoin(join5);
            Criteria criteria1 = null;
            Column col2;
            Criteria criteria2;
            // A null folder or -1 means reports from all folders.
            if (folderID != null && !new Long(-1L).equals(folderID)) {
                col2 = Column.getColumn("CustomReport_Details", "FOLDER_ID");
                criteria2 = new Criteria(col2, folderID, 0);
                criteria1 = criteria2;
            }
            // Visibility rule: the report is owned by userId, or is public, or has OWNERID "-1".
            // With a folder filter this becomes folder AND (own OR public OR -1). Without one it
            // is the OR alone.
            if (userId != null) {
                Column col3 = new Column("CustomReport_Details", "OWNERID");
                Criteria criteria3 = new Criteria(col3, userId, 0);
                Column col4 = Column.getColumn("CustomReport_Details", "IS_PUBLIC");
                Criteria criteria4 = new Criteria(col4, true, 0);
                Column col5 = new Column("CustomReport_Details", "OWNERID");
                Criteria criteria5 = new Criteria(col5, "-1", 0);
                if (criteria1 != null) {
                    criteria3 = criteria3.or(criteria4);
                    criteria3 = criteria3.or(criteria5);
                    criteria1 = criteria1.and(criteria3);
                } else {
                    criteria3 = criteria3.or(criteria5);
                    criteria1 = criteria3.or(criteria4);
                }
            }
            if (reportType != null) {
                Column col6 = new Column("CustomReport_Details", "REPORTTYPE_ID");
                Criteria criteria6 = new Criteria(col6, reportType, 0);
                // criteria1 can still be null here, and then the query has no criteria and returns
                // every report.
                criteria1 = criteria1 == null ? criteria6 : criteria1.and(criteria6);
            }
            LOGGER.log(Level.FINE, "Report :: Criteria to be excluded for modules : {0}", criteria1);
            sqi.setCriteria(criteria1);
            MDHSettings.getInstance().updateHelpdeskCriteria(sqi);
            return sqi;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Applies the owner restriction for users without an admin role.
     */
    public SelectQueryImpl getScheduleSelectQuery(Long ownerId) throws Exception {
        return this.getScheduleSelectQuery(ownerId, false);
    }

    public SelectQueryImpl getScheduleSelectQuery(Long ownerId, boolean skipUserCheck) throws Exception {
        Table tbl = Table.getTable("ReportScheduleTask");
        SelectQueryImpl sqi = new SelectQueryImpl(tbl);
        // Users with the SDAdmin or ReportConfigAdmin role, and callers passing skipUserCheck, see
        // every schedule. Everyone else sees only tasks whose OWNERID equals ownerId.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin") && !skipUserCheck) {
            Criteria cri = new Criteria(Column.getColumn("ReportScheduleTask", "OWNERID"), ownerId, 0);
            sqi.setCriteria(cri);
        }
        Range range = new Range(1, -1);
        sqi.setRange(range);
        String[] baseTblCol = new String[]{"TASKID"};
        String[] refTblCol = new String[]{"TASKID"};
        Join join = new Join("ReportScheduleTask", "ReportScheduleMapping", baseTblCol, refTblCol, 2);
        String[] baseTblCol1 = new String[]{"REPORTID"};
        String[] refTblCol1 = new String[]{"REPORTID"};
        Join join1 = new Join("ReportScheduleMapping", "CustomReport_Details", baseTblCol1, refTblCol1, 2);
        String[] baseTblCol2 = new String[]{"OWNERID"};
        String[] refTblCol2 = new String[]{"USERID"};
        Join join2 = new Join("ReportScheduleTask", "SDUser", baseTblCol2, refTblCol2, 2);
        String[] baseTblCol3 = new String[]{"USERID"};
        String[] refTblCol3 = new String[]{"USER_ID"};
        Join join3 = new Join("SDUser", "AaaUser", baseTblCol3, refTblCol3, 2);
        String[] tblCol4 = new String[]{"TASKID"};
        Join join4 = new Join("ReportScheduleTask", "ReportToScheduleAPIMapping", tblCol4, tblCol4, 2);
        String[] tblCol5 = new String[]{"SCHEDULE_ID"};
        Join join5 = new Join("ReportToScheduleAPIMapping", "Task_Input", tblCol5, tblCol5, 2);
        sqi.addJoin(join);
        sqi.addJoin(join1);
        sqi.addJoin(join2);
        sqi.addJoin(join3);
        sqi.addJoin(join4);
        sqi.addJoin(join5);
        sqi.addSelectColumn(new Column("CustomReport_Details", "REPORT_NAME", "Report Name"));
        sqi.addSelectColumn(new Column("CustomReport_Details", "REPORTTYPE_ID", "Report Type ID"));
        sqi.addSelectColumn(new Column("CustomReport_Details", "REPORTID"));
        sqi.addSelectColumn(new Column("AaaUser", "FIRST_NAME", "Owner"));
        sqi.addSelectColumn(new Column("ReportScheduleTask", "REPORT_TYPE", "Report Type"));
        sqi.addSelectColumn(new Column("ReportScheduleMapping", "REPORTID", "Report Id"));
        sqi.addSelectColumn(new Column("Task_Input", "SCHEDULE_TIME", "Start Time"));
        sqi.addSelectColumn(new Column("Task_Input", "ADMIN_STATUS"));
        sqi.addSelectColumn(new Column("Task_Input", "EXECUTION_FINISH_TIME", "End Time"));
        sqi.addSelectColumn(new Column("ReportScheduleTask", "MAILID", "Send To"));
        sqi.addSelectColumn(new Column("ReportScheduleTask", "TASKID", "id"));
        sqi.addSelectColumn(new Column("ReportToScheduleAPIMapping", "SCHEDULE_ID", "Schedule ID"));
        sqi.addSelectColumn(new Column("ReportScheduleTask", "OWNERID"));
        sqi.addSelectColumn(new Column("ReportScheduleTask", "SUBJECT"));
        sqi.addSelectColumn(new Column("ReportScheduleTask", "MESSAGE"));
        sqi.addSelectColumn(new Column("ReportScheduleTask", "SCHEDULELOCATION"));
        return sqi;
    }


	/**
	 * This method replaces each datetolong('date') in the where part of the
	 * query with the date converted into milliseconds. The date has to be in
	 * one of the formats 'yyyy-MM-dd HH:mm:ss', 'yyyy-MM-dd HH:mm',
	 * 'yyyy-MM-dd HH' or 'yyyy-MM-dd'.
	 * 
	 * Eg:
	 * select * from table where datefield >
	 * datetolong('2003-07-15 15:45:05')
	 * 
	 * @throws Exception
	 */
	public static String parseDateCriteriaColumns(String sqlQuery,String dbVendor) throws Exception {
		StringUtil stUtil = StringUtil.getInstance();
		int index = stUtil.getIndex(sqlQuery, "where", "first", "start");
		if (index < 0) {
			return sqlQuery;
		}
		String beforeWhile = sqlQuery.substring(0, index);
		String afterWhile = sqlQuery.substring(index, sqlQuery.length());
		StringBuffer sql = new StringBuffer(afterWhile);
		index = stUtil.getIndex(sql.toString(), "datetolong", "first", "start");

		while (index > 0) {
			int sindex = sql.indexOf("(", index);
			int eindex = sql.indexOf(")", index);

			if (sindex < 0 && eindex < 0) {
				break; // no need to while loop
			}
			if (sindex > index && sindex < eindex) {
				// correct parameter
			}
			else {
				throw new Exception("Syntax error : function DATETOLONG not closed properly!");
			}

			/* result example :   datetime > (DATETOLONG('2003-06-31':datetime)) */
			StringBuffer dateString = new StringBuffer(sql.substring(sindex, eindex + 1));
			String date = null;
			try {
				date = dateString.substring(dateString.indexOf("'") + 1, dateString.lastIndexOf("'")).trim();
			} catch (Exception e) {
				throw new Exception("Syntax error : near " + dateString);

			}
			if (date != null) {
				String[] formats = { "yyyy-MM-dd HH:mm:ss","yyyy-MM-dd HH:mm","yyyy-MM-dd HH","yyyy-MM-dd"};
				for(int i =0;(i<4);i++ ){
				try {
					SimpleDateFormat dObj = new SimpleDateFormat(formats[i]);
					long longDate = dObj.parse(date).getTime();
					if (longDate >= 0) {
						sql.replace(index, eindex + 1, new Long(longDate).toString());
						break;
					} else {
						throw new Exception(
								"Invalid Date Format : date criteria format should be 'yyyy-MM-dd HH:mm:ss'");
					}
				} catch (ParseException pe) {
					if(i == 3) // none of the formats matched
					{
						throw new Exception(pe.getMessage()
								+" and date criteria format should be \n'yyyy-MM-dd HH:mm:ss' [OR] \n'yyyy-MM-dd HH:mm' [OR] \n'yyyy-MM-dd HH' [OR] \n'yyyy-MM-dd'");
					}
				} catch (Exception e) {
					throw new Exception("Date format error : "
							+ e.getMessage()
							+ " and date criteria format should be 'yyyy-MM-dd HH:mm:ss'");
				}
			} 
		}
		index = stUtil.getIndex(sql.toString(), "datetolong", "first", "start"); // get next index
	}
		return beforeWhile + sql.toString();
	}

	private static String[] mergeDateColumns(String[] columns) throws Exception {
		Vector cols = new Vector();
		int size = columns.length;
		for (int i = 0; i < size; i++) {
			if (columns[i].trim().indexOf("LONGTODATE") >= 0 && columns[i].trim().lastIndexOf(")") == -1) {
				if (++i < size) {
					cols.add(columns[i - 1] + "," + columns[i]);
				}
			} else {
				cols.add(columns[i]);
			}
		}
		size = cols.size();
		String[] tmpCols = new String[size];
		for (int i = 0; i < size; i++) {
			tmpCols[i] = (String) cols.get(i);
		}
		return tmpCols;
	}

	/**
	 * This method parses the sql query and identify the date columns by
	 * identifying the LONGTODATE column and return the parsed column index,
	 * SQL with out LONGTODATE function and the format of the known date column
	 * as Properties. Parse errors are thrown with proper error message if any.
	 * 
	 * @param sql
	 * @return Properties - prop.put("SQL",SQLQuery);
	 * 					  - prop.put("DATE_FUNCTION_CI", date_columns);
	 * 					  - prop.put("DATE_FORMAT", date_formats);
	 * @throws Exception
	 */

	public static Properties parseDateColumns(String sql)  throws Exception {

		SwisSQLAPI transformer = new SwisSQLAPI(sql);

		SelectQueryStatement statement = (SelectQueryStatement)transformer.parse();

		LongToDateParser longToDateParser = new LongToDateParser(statement);
		Vector date_columns = longToDateParser.getDateColumnIndex();
		Hashtable date_formats = longToDateParser.getDateColumnFormat();
		sql = longToDateParser.statement.toString();
		sql = sql.replaceAll("(?i)LONGTODATE", "");

		Properties prop = new Properties();
		prop.put("SQL", sql);
		prop.put("DATE_FUNCTION_CI", date_columns);
		if (!date_formats.isEmpty()) {
			prop.put("DATE_FORMAT", date_formats);
		}

		return prop;
	}

	/**
	 * This method forms a group column from the order by column of the query.
	 * 
	 * @throws Exception
	 */
	public static ColumnData getGroupColumn(String query, ResultSetMetaData rsm) throws Exception {
		ColumnData cd = null;
		if (query == null) {
			return null;
		}
		try {
			String columnName = query.toLowerCase().split(" order ")[1].trim().split("by")[1].trim().split(",")[0]
					.trim();
			int group_column = -1;
			try {
				group_column = Integer.parseInt(columnName.split(" ")[0].trim());
			} catch (Exception e) {
				if (columnName.startsWith("'")) {
					columnName = columnName.substring(1, columnName.length() - 1);
					/** cut the alias name at the next quote **/
					if (columnName.indexOf("'") > 0) {
						columnName = getExactColumnName (columnName);
					}
				}
				int cnt = rsm.getColumnCount();
				String columnNameWithOutKeyWords = columnName.split(" ")[0].trim();
				int columnNameIndex = query.toLowerCase().indexOf(columnNameWithOutKeyWords);
				String columnNames = query.substring(columnNameIndex + columnNameWithOutKeyWords.length());
				columnNames = columnNames.trim().length() > 0 ? columnNames : null;
				String columnToBeCompared = columnNameWithOutKeyWords;
				// drop the table alias prefix
				if(columnNameWithOutKeyWords.contains("."))
				{
					 columnToBeCompared = columnNameWithOutKeyWords.substring(columnNameWithOutKeyWords.indexOf(".") + 1);
				}
				if(columnNames != null && ( !columnNames.startsWith(" limit ") && !(columnNames.startsWith("\"") && !columnNames.startsWith("'") ))){
					String quote = columnNames.contains("\"") ? "\"" : "'";
					String aliasName = columnNames;
					if(columnNames.contains(","))
					{
						aliasName = columnNames.substring(0, columnNames.indexOf(","));
					}
					columnToBeCompared = aliasName.substring(aliasName.indexOf(quote) + 1, StringUtil.getInstance().getIndex(aliasName, quote, "last", "start"));
				}
				for (int i = 1; i <= cnt; i++) {
					if (rsm.getColumnName(i).equals(columnToBeCompared) || rsm.getColumnName(i).toLowerCase().equals(columnToBeCompared)) {
						group_column = i;
						break;
					}
				}
			}
			if (group_column != -1) {
				cd = new ColumnData();
				cd.COLUMN_INDEX = group_column;
				cd.COLUMN_NAME = rsm.getColumnName(group_column);
				cd.DISPLAY_NAME = rsm.getColumnLabel(group_column);
				cd.DATA_TYPE = rsm.getColumnClassName(group_column);
			}
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Report :: NO Group Column Found");
		}
		return cd;
	}


	public  ArrayList getSQLColumnDetails(ResultSetMetaData rsm, ColumnData ignoreColumn) throws Exception {
		ArrayList cols = null;
		ColumnData cd = null;
		try {
			int cnt = rsm.getColumnCount();
			cols = new ArrayList(cnt);
			for (int i = 1; i <= cnt; i++) {
				if (ignoreColumn.COLUMN_INDEX != i) {
					cd = new ColumnData();
					cd.COLUMN_INDEX = i;
					cd.COLUMN_ID = new Integer(i).toString();
					cd.COLUMN_NAME = rsm.getColumnName(i);
					cd.DISPLAY_NAME = rsm.getColumnLabel(i);
					cd.DATA_TYPE = rsm.getColumnClassName(i);
					cols.add(cd);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Report :: NO Group Column Found");
		}
		return cols;
	}
	
	/**
	 * This method cuts the given column name at its first single quote.
	 * 
	 * @throws Exception
	 */
	private static String getExactColumnName (String columnName) throws Exception 
	{
		int length = columnName.length ();
		for (int i=0; i < length; i++)
		{
			if (columnName.charAt (i) == '\'')
			{
				columnName = columnName.substring (0, i);
				break;
			}
		}
		return columnName;
	}
	public static String removeUnwantedEmptySpaces(String query) {
		String splitby = " ";
		String[] sqlWords = query.split(splitby);
		StringBuffer trimmedSQLQuery = new StringBuffer();
		int size = sqlWords.length;
		for (int i = 0; i < size; i++) {
			if (!sqlWords[i].trim().equals("")) {
				trimmedSQLQuery.append(splitby + sqlWords[i].trim());
			}
		}
		return trimmedSQLQuery.toString();
	}

	public static ArrayList getSQLColumns(String query) throws Exception {
		return getSQLColumns(query, true, Locale.US);
	}

	public static ArrayList getSQLColumns(String query, boolean parseDateFunction, Locale locale) throws Exception {
		query = removeUnwantedEmptySpaces(query);
		Vector date_columns = null;
		if (parseDateFunction) {
			Properties sprop = parseDateColumns(query);
			query = (String) sprop.get("SQL");
			date_columns = (Vector) sprop.get("DATE_FUNCTION_CI");
		}
		Connection conn = null;
		Statement stmt = null;
		ResultSet dst = null;
		ArrayList sqlCols = null;

		StringUtil strUtil = StringUtil.getInstance();
		int whereLastIndex = strUtil.getIndex(query, "where", "last", "start");
		int groupByIndex = strUtil.getIndex(query, "group by", "last", "start");
		int orderByIndex = strUtil.getIndex(query, "order by", "last", "start");
		if (whereLastIndex == -1 && (orderByIndex > 0 || groupByIndex > 0)) {
			orderByIndex = (groupByIndex == -1) ? orderByIndex : groupByIndex;
			StringBuffer buff = new StringBuffer(query);
			buff.insert(orderByIndex, ' ');
			buff.insert(orderByIndex + 1, "where (1=0) ");
			query = buff.toString();
		} else if (whereLastIndex == -1 && (query.toLowerCase().indexOf("from") > 0)) {
			query = query + " where 1 = 0";
		}

		if (whereLastIndex > 0) {
			StringBuffer buff = new StringBuffer(query);
			buff.insert(whereLastIndex + 6, ' ');
			buff.insert(whereLastIndex + 7, '(');
			orderByIndex = (groupByIndex == -1) ? orderByIndex : groupByIndex;
			if (orderByIndex == -1) {
				buff.append(") and (1 = 0) ");
			} else {
				buff.insert(orderByIndex + 2, ") and (1 = 0) ");
			}
			query = buff.toString();
		}
		try {
			RelationalAPI.getInstance();
			conn = DBUtilities.getInstance().getConnection("Get SQL columns");
			stmt = conn.createStatement();
			dst = stmt.executeQuery(MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query));
			ResultSetMetaData rsm = dst.getMetaData();
			int numberOfColumns = rsm.getColumnCount();
			sqlCols = new ArrayList(numberOfColumns);

			ColumnData cd = null;
			for (int i = 1; i <= numberOfColumns; i++) 
			{
				cd = new ColumnData();
				cd.COLUMN_ID = rsm.getTableName(i) + "." + rsm.getColumnName(i);
				cd.COLUMN_INDEX = i;
				cd.COLUMN_NAME = rsm.getColumnName(i);
				cd.DISPLAY_NAME = rsm.getColumnLabel(i);
				/**
				 * columns wrapped in the LONGTODATE function are treated as date columns
				 **/
				if((date_columns != null) && (date_columns.contains(new Integer(i)))){
					cd.DATA_TYPE = "java.util.Date";
				}
				else{
					cd.DATA_TYPE = rsm.getColumnClassName(i);
				}
				sqlCols.add(cd);
			}

		} catch (Exception e) {
			throw e;
		} finally {
			DBUtilities.closeQuietly(dst);
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
		return sqlCols;
	}
	
	//Method to Fetch the Details of All Charts except the given ones
	
	public Iterator getChartTypes(Long[] removeChartIds) throws Exception {

		DataObject dObj =  (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_CHART_TYPES",new ArrayList(),true);
		if (dObj == null) { 
			dObj = DataAccessUtil.getInstance().get("ReportChartTypes", (Criteria) null);
			dObj.sortRows("ReportChartTypes", new SortColumn[] { new SortColumn(Column.getColumn("ReportChartTypes", "CHART_ID"), true), });
			CacheManager.getCacheRepository().addToCache("REPORT_CHART_TYPES", dObj,new ArrayList());
		}
		Criteria cri = null;	
		Long chartId = null;
		if (removeChartIds != null) {
			for(int i=0; i<removeChartIds.length; i++){
			chartId = removeChartIds[i];
			if (cri != null) {
				cri = cri.and(Column.getColumn("ReportChartTypes", "CHART_ID"),
						chartId, 1);
			} else {
				cri = new Criteria(Column.getColumn("ReportChartTypes", "CHART_ID"),
						chartId, 1);
			}
		}
	  }
		return (cri != null) ? dObj.getRows("ReportChartTypes", cri) : dObj.getRows("ReportChartTypes");
	}
	
	//Method to fetch the column details

	
	public synchronized DataObject getAllReportColumnDetails(Long moduleID) throws Exception {
		List tableName = new ArrayList(2);
		tableName.add("ReportColumnDetails");
		tableName.add("ColumnAliases");
		DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("ADV_REPORT_COLUMNS_" + moduleID,
				tableName, true);
		if (dObj == null) {
			updateAdditionalFields();
			
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
			sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));
			sql.addSortColumn(new SortColumn("ReportColumnDetails", "ORDERID", true));
			
			DataObject dObject = getModuleNames();
			Iterator it;
			Long tempModuleId = moduleID;
			Long parentId;
			ArrayList parentIds = new ArrayList();
			if (dObject.containsTable("Report_Modules")) {
				while (tempModuleId != null) {
					parentId = null;
					Criteria cri = new Criteria(Column.getColumn("Report_Modules",
							"MODULE_ID"), tempModuleId, 0);
					it = dObject.getRows("Report_Modules", cri);
					if (it.hasNext()) {
						Row userRow = (Row) it.next();
						parentId = (Long) userRow.get("PARENT_ID");
						if (parentId != null) {
							parentIds.add(parentId);
						}
					}
					tempModuleId = parentId == null ? null : parentId;
				}
			}
			DataObject tmpObj = getSubModules(moduleID, parentIds);
			ArrayList subids = new ArrayList(tmpObj.size("ReportSubModules"));
			it = tmpObj.getRows("ReportSubModules");
			while (it.hasNext()) {
				subids.add(((Row) it.next()).get("SUBMODULE_ID"));
			}
			
			Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), subids.toArray(),
					8);
			sql.setCriteria(cri);
			dObj = DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("ADV_REPORT_COLUMNS_" + moduleID, dObj, tableName);
		}
		return dObj;
	}
	
	
	public Row getSubModule(Long moduleId, Long subModuleId) throws Exception {
		return getSubModules(moduleId, null).getRow("ReportSubModules", new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), subModuleId, 0));
	}
	
	//Methods to Get the SubModules , Modules
	
	public DataObject getSubModules(Long moduleId, ArrayList<Long> parentModuleIds) throws Exception {
		List tableName = new ArrayList(1);
		tableName.add("ReportSubModules");
		DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_SUB_MODULES_" + moduleId,tableName, true);
		
		if (dObj == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
			sql.addSelectColumn(Column.getColumn("ReportSubModules", "*"));
			sql.addSortColumn(new SortColumn("ReportSubModules", "SUBMODULE_ID", true));
			Criteria cri = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, 0);
			
			cri = modifySubModuleCriteria(cri);
			
			//added to add criteria for parent ids.
			if (parentModuleIds != null && parentModuleIds.size() > 0) {
				Criteria parentCrit = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), parentModuleIds.toArray(), 8);
				// For the request metrics module only the allowed parent aliases are taken
				if (moduleId.equals(ReportUtil.getInstance().getModuleIdByName("request.metrics.report"))) {
					ArrayList<String> allowedAliases = getAllowedParentAliasesForRequestMetrics();
					parentCrit = parentCrit.and(new Criteria(Column.getColumn("ReportSubModules", "TABLE_ALIAS"), allowedAliases.toArray(), 8));
				}
				cri = cri.or(parentCrit);
			}
			
			sql.setCriteria(cri);
			dObj = DataAccessUtil.getInstance().get(sql);
			
			// Only the list with the parents' sub-modules is cached: the column details look their
			// sub-modules up in it.
			if (parentModuleIds != null) {
				CacheManager.getCacheRepository().addToCache("REPORT_SUB_MODULES_" + moduleId, dObj, tableName);
			}
		}
		return dObj;

	}
	private ArrayList<String> getAllowedParentAliasesForRequestMetrics(){
		ArrayList<String> allowedAliases = new ArrayList<String>();
		allowedAliases.add("wo");
		allowedAliases.add("wos");
		allowedAliases.add("cd");
		allowedAliases.add("scd");
		allowedAliases.add("std");
		allowedAliases.add("lvd");
		allowedAliases.add("sdu");
		allowedAliases.add("mdd");
		allowedAliases.add("dpt");
		allowedAliases.add("td");
		allowedAliases.add("ti");
		allowedAliases.add("slad");
		allowedAliases.add("slade");
		allowedAliases.add("woq");
		allowedAliases.add("qd");
		allowedAliases.add("siteDef");
		allowedAliases.add("pd");
		allowedAliases.add("aau");
		allowedAliases.add("ci");
		allowedAliases.add("urgdef");
		allowedAliases.add("impdef");
		allowedAliases.add("icd");
		allowedAliases.add("wo_tag");
		allowedAliases.add("tag");
		allowedAliases.add("tagcrsdu");
		allowedAliases.add("tagcraaau");
		if(ServiceDeskUtil.isMSPOrSCP()){
			MSPFactory.getMSPDeskUtil().handleAllowedParentAliasesForRequestMetricsForMSP(allowedAliases);
		}
		return allowedAliases;
		
	}
	
	// Return the list of Configuration Item type names which should be hidden from Reports.
	// Currently no type is hidden, so the list is always empty.
	
	public List getHiddenCITypeNames() throws Exception {
		final String REPORT_CI_TYPES = "REPORT_CI_TYPES";
		List hiddenCITypes = (List) CacheUtil.getFromCache(REPORT_CI_TYPES);
		return new ArrayList();
	}
	
	public DataObject getModuleNamesList(Boolean isALL) throws Exception {
		return null; 
	}
	public DataObject getModuleNames() throws Exception {

		List tableName = new ArrayList(2);
		tableName.add("Report_Modules");
		tableName.add("ReportSubModule_Mapping");
		DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("ADV_REPORT_MODULES", tableName,
				true);
		if (dObj == null) {

			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
			sql.addSelectColumn(Column.getColumn("Report_Modules", "*"));
			sql.addSelectColumn(Column.getColumn("ReportSubModule_Mapping", "*"));
			sql.addSortColumn(new SortColumn("Report_Modules", "PARENT_ID", false, false, true));
			sql.addSortColumn(new SortColumn("Report_Modules", "ORDERID", true));
			sql.addSortColumn(new SortColumn("Report_Modules", "MODULE_ID", true));
			sql.addJoin(new Join("Report_Modules", "ReportSubModule_Mapping", new String[] { "MODULE_ID" },
					new String[] { "MODULE_ID" }, 1));
			
			List hiddenCITypeNames = getHiddenCITypeNames();
			Criteria cri = new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"),hiddenCITypeNames.toArray(), 9);
			sql.setCriteria(cri);
			dObj = DataAccessUtil.getInstance().get(sql);

			CacheManager.getCacheRepository().addToCache("ADV_REPORT_MODULES", dObj, tableName);
		}
		return dObj;
	}


	public String getModuleName( Long moduleId ) throws Exception
  	{
    	DataObject dObj = getModuleNames() ;
        return (String) dObj.getValue("Report_Modules", "MODULE_NAME",new Criteria(new Column("Report_Modules", "MODULE_ID"),moduleId,0));
    }

    /**
     * Returns the parent module ID for a given module ID.
     *
     * @param moduleId The module ID for which the parent module ID needs to be retrieved.
     * @return The parent module ID for the given module ID.
     * @throws Exception If there is an error retrieving the parent module ID.
     */
    public Long getParentReportModuleIdByModuleId( Long moduleId ) throws Exception{
    	DataObject dObj = getModuleNames() ;
    	return (Long) dObj.getValue("Report_Modules", "PARENT_ID",new Criteria(new Column("Report_Modules", "MODULE_ID"),moduleId,0));

    }
  /**
   * Returns a two-element list: index 0 is the inclusive start and index 1 the inclusive end, both
   * in epoch milliseconds, computed on the user's personalised calendar. A null period returns
   * null. An unrecognised period returns a list holding 0 and 0.
   */
  public ArrayList getFromToDate(String period)throws Exception
    {
      if(period == null)
          return null;

      ArrayList htab = new ArrayList(2);

      long date1_inLong = 0;
      long date2_inLong = 0;
      Long userId = ServiceDeskUtil.getInstance().getUserId();

      	if(period.equals("today"))
      	{
      		Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		// The six-argument set leaves MILLISECOND untouched, so it is zeroed first. Otherwise
      		// the current millisecond would leak into the range start.
      		cal1.set(Calendar.MILLISECOND, 0);
      		cal1.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),cal.get(Calendar.DATE), 0, 0, 0);
      		date1_inLong = cal1.getTime().getTime();

      		cal1.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),cal.get(Calendar.DATE), 23, 59, 59);
      		cal1.set(Calendar.MILLISECOND, 999);
      		date2_inLong = cal1.getTime().getTime();
      	}
      	else if(period.equals("yesterday"))
      	{
      		Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		int month =0;  int year = 0; int date = 0;
      		month = cal1.get(Calendar.MONTH);
      		year = cal1.get(Calendar.YEAR);
      		// This can reach 0 or below on the first day of a month. The calendar normalises it
      		// when fields are read, so March 1 gives day 0, which becomes the last day of
      		// February.
      		date  = cal1.get(Calendar.DATE) - 1;

      		Calendar cal2 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		cal2.set(Calendar.MILLISECOND, 0);
      		cal2.set(year, month, date, 0, 0, 0);
      		date1_inLong = cal2.getTime().getTime();

      		// Reads the normalised date back from cal2 so the end falls on the same day as the
      		// start, even after a month or year rollover.
      		cal2.set(cal2.get(Calendar.YEAR), cal2.get(Calendar.MONTH), cal2.get(Calendar.DATE), 23, 59, 59);
      		cal2.set(Calendar.MILLISECOND, 999);
      		date2_inLong = cal2.getTime().getTime();
      	}
      	else if(period.equals("this_week"))
      	{
      		Calendar cal = TimeZoneUtil.getCalendarPersonalized( Locale.US , userId );

      		String weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
      		// Throws NumberFormatException if the configured week start is null or not numeric.
      		int startDayIndex = new Integer(weekStartDay);
      		// The stored week start is a zero-based index, while Calendar numbers SUNDAY as 1, so
      		// adding 1 maps index 0 to SUNDAY and 1 to MONDAY. Making it the first day of the week
      		// lets the DAY_OF_WEEK set below pick the start of the week that contains today. For
      		// example, a MONDAY start on a Wednesday gives the Monday two days earlier.
      		cal.setFirstDayOfWeek( startDayIndex + 1 );
      		cal.set(Calendar.DAY_OF_WEEK , startDayIndex+1);
      		cal.set(Calendar.HOUR_OF_DAY, 0);
      		cal.set(Calendar.MINUTE, 0);
      		cal.set(Calendar.SECOND, 0);
      		cal.set(Calendar.MILLISECOND, 0);

      		date1_inLong = cal.getTimeInMillis();

      		cal.add(Calendar.DATE , 6 );
      		cal.set(Calendar.HOUR_OF_DAY, 23);
      		cal.set(Calendar.MINUTE, 59);
      		cal.set(Calendar.SECOND, 59);
      		cal.set(Calendar.MILLISECOND, 999);

      		date2_inLong = cal.getTimeInMillis();
      	}
      	else if(period.equals("last_week"))
      	{
      		Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);

      		String weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
      		int startDayIndex = new Integer(weekStartDay);
      		cal.setFirstDayOfWeek( startDayIndex + 1 );
      		cal.set(Calendar.DAY_OF_WEEK , startDayIndex+1);
      		cal.set(Calendar.HOUR_OF_DAY, 0);
      		cal.set(Calendar.MINUTE, 0);
      		cal.set(Calendar.SECOND, 0);
      		cal.set(Calendar.MILLISECOND, 0);
      		// Applied after the start day is pinned, so the whole range shifts back exactly seven
      		// days.
      		cal.add(Calendar.WEEK_OF_YEAR, -1);

      		date1_inLong = cal.getTimeInMillis();

      		cal.add(Calendar.DATE , 6 );
      		cal.set(Calendar.HOUR_OF_DAY, 23);
      		cal.set(Calendar.MINUTE, 59);
      		cal.set(Calendar.SECOND, 59);
      		cal.set(Calendar.MILLISECOND, 999);

      		date2_inLong = cal.getTimeInMillis();
      	}
      	else if(period.equals("next_week"))
      	{
      		Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);

      		String weekStartDay = ServiceDeskUtil.getInstance().getWeekStartDay();
      		int startDayIndex = new Integer(weekStartDay);
      		cal.setFirstDayOfWeek(startDayIndex + 1);
      		cal.set(Calendar.DAY_OF_WEEK , startDayIndex+1);
      		cal.set(Calendar.HOUR_OF_DAY, 0);
      		cal.set(Calendar.MINUTE, 0);
      		cal.set(Calendar.SECOND, 0);
      		cal.set(Calendar.MILLISECOND, 0);
      		cal.add(Calendar.WEEK_OF_YEAR, 1);

      		date1_inLong = cal.getTimeInMillis();

      		cal.add(Calendar.DATE , 6 );
      		cal.set(Calendar.HOUR_OF_DAY, 23);
      		cal.set(Calendar.MINUTE, 59);
      		cal.set(Calendar.SECOND, 59);
      		cal.set(Calendar.MILLISECOND, 999);

      		date2_inLong = cal.getTimeInMillis();
      	}
      	else if(period.equals("this_month") || period.equals("current_month"))
      	{
      		Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		int month =0; int year = 0; Calendar cal_firstDay = null;
      		month = cal.get(Calendar.MONTH);
      		year = cal.get(Calendar.YEAR);
      		cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		cal_firstDay.set(Calendar.MILLISECOND, 0);
      		cal_firstDay.set(year, month, 1, 0, 0, 0);
      		date1_inLong = cal_firstDay.getTime().getTime();

      		// cal_firstDay still points into the target month, so getActualMaximum gives that
      		// month's length, e.g. 29 for February 2024.
      		cal_firstDay.set(cal_firstDay.get(Calendar.YEAR), cal_firstDay.get(Calendar.MONTH), cal_firstDay.getActualMaximum(Calendar.DATE), 23, 59, 59);
      		cal_firstDay.set(Calendar.MILLISECOND, 999);
      		date2_inLong = cal_firstDay.getTime().getTime();
      	}
      	else if(period.equals("last_month"))
      	{
      		Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		int month =0; int year = 0; Calendar cal_firstDay = null;
      		month = cal.get(Calendar.MONTH);
      		year = cal.get(Calendar.YEAR);

      		cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		cal_firstDay.set(Calendar.MILLISECOND, 0);
      		cal_firstDay.set(year, month, 1, 0, 0, 0);

      		// The day is pinned to 1 before the month is stepped, so the result is the first of
      		// the previous month and is never clamped from a day such as the 31st.
      		cal_firstDay.add(Calendar.MONTH , -1);

      		date1_inLong = cal_firstDay.getTime().getTime();

      		cal_firstDay.set(cal_firstDay.get(Calendar.YEAR), cal_firstDay.get(Calendar.MONTH), cal_firstDay.getActualMaximum(Calendar.DATE), 23, 59, 59);
      		cal_firstDay.set(Calendar.MILLISECOND, 999);
      		date2_inLong = cal_firstDay.getTime().getTime();
      	}
      	else if(period.equals("next_month"))
      	{
      		Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		int month =0; int year = 0; Calendar cal_firstDay = null;
      		month = cal.get(Calendar.MONTH);
      		year = cal.get(Calendar.YEAR);

      		cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		cal_firstDay.set(Calendar.MILLISECOND, 0);
      		cal_firstDay.set(year, month, 1, 0, 0, 0);

      		cal_firstDay.add(Calendar.MONTH, 1);

      		date1_inLong = cal_firstDay.getTime().getTime();

      		cal_firstDay.set(cal_firstDay.get(Calendar.YEAR), cal_firstDay.get(Calendar.MONTH), cal_firstDay.getActualMaximum(Calendar.DATE), 23, 59, 59);
      		cal_firstDay.set(Calendar.MILLISECOND, 999);
      		date2_inLong = cal_firstDay.getTime().getTime();
      	}
      	else if(period.equals("current_quater"))
      	{
      		Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		int month =0; int year = 0; int quater = 0; Calendar cal_firstDay = null;
      		month = cal.get(Calendar.MONTH);
      		year = cal.get(Calendar.YEAR);
      		// The quarter index runs 0 to 3. May (month 4) gives quarter 1 and start month April
      		// (3), and the range then ends on June 30.
      		quater = month/3;
      		int start_month = quater *3;

      		cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		cal_firstDay.set(Calendar.MILLISECOND, 0);
      		cal_firstDay.set(year, start_month, 1, 0, 0, 0);

      		date1_inLong = cal_firstDay.getTime().getTime();

      		// Moving to day 1 of the quarter's last month first makes getActualMaximum below
      		// return that month's length, not the start month's.
      		cal_firstDay.set(year, start_month + 2, 1, 0, 0, 0);
      		cal_firstDay.set(cal_firstDay.get(Calendar.YEAR), cal_firstDay.get(Calendar.MONTH), cal_firstDay.getActualMaximum(Calendar.DATE), 23, 59, 59);
      		cal_firstDay.set(Calendar.MILLISECOND, 999);
      		date2_inLong = cal_firstDay.getTime().getTime();
      	}
      	else if(period.equals("last_quater"))
      	{
      		Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		int month =0; int year = 0; int quater = 0; Calendar cal_firstDay = null;
      		month = cal.get(Calendar.MONTH);
      		year = cal.get(Calendar.YEAR);
      		quater = month/3;
      		// From January to March, the previous quarter is October to December of the year
      		// before.
      		if(quater == 0)
      		{//first quater of the year
      			year = year -1;
      			quater = 3;
      		}
      		else
      		{
      			quater = quater -1;
      		}
      		int start_month = quater *3;

      		cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		cal_firstDay.set(Calendar.MILLISECOND, 0);
      		cal_firstDay.set(year, start_month, 1, 0, 0, 0);

      		date1_inLong = cal_firstDay.getTime().getTime();

      		cal_firstDay.set(year, start_month + 2, 1, 0, 0, 0);
      		cal_firstDay.set(cal_firstDay.get(Calendar.YEAR), cal_firstDay.get(Calendar.MONTH), cal_firstDay.getActualMaximum(Calendar.DATE), 23, 59, 59);
      		cal_firstDay.set(Calendar.MILLISECOND, 999);
      		date2_inLong = cal_firstDay.getTime().getTime();
      	}
      	else if(period.equals("this_year"))
      	{
      		Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		int month =0; int year = 0; Calendar cal_firstDay = null;
      		month = 0;
      		year = cal.get(Calendar.YEAR);

      		cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		cal_firstDay.set(Calendar.MILLISECOND, 0);
      		cal_firstDay.set(year, month, 1, 0, 0, 0);

      		date1_inLong = cal_firstDay.getTime().getTime();

      		month = Calendar.DECEMBER;
      		cal_firstDay.set(year, month, 31, 23, 59, 59);
      		cal_firstDay.set(Calendar.MILLISECOND, 999);
      		date2_inLong = cal_firstDay.getTime().getTime();
      	}
      	else if(period.equals("last_year"))
      	{
      		Calendar cal = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		int month =0; int year = 0; Calendar cal_firstDay = null;
      		month = 0;
      		year = cal.get(Calendar.YEAR);
      		year = year-1;

      		cal_firstDay = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		cal_firstDay.set(Calendar.MILLISECOND, 0);
      		cal_firstDay.set(year, month, 1, 0, 0, 0);

      		date1_inLong = cal_firstDay.getTime().getTime();

      		month = Calendar.DECEMBER;
      		cal_firstDay.set(year, month, 31, 23, 59, 59);
      		cal_firstDay.set(Calendar.MILLISECOND, 999);
      		date2_inLong = cal_firstDay.getTime().getTime();
      	}

      	else if(period.equals("last_7_days"))
      	{
      		Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		int month =0;  int year = 0; int date = 0;
      		month = cal1.get(Calendar.MONTH);
      		year = cal1.get(Calendar.YEAR);
      		// The range covers N full days ending yesterday and leaves out today. For example, on
      		// the 10th with N = 7 it runs from the 3rd at 00:00 to the 9th at 23:59:59.999.
      		// Negative days roll back into the previous month.
      		date  = cal1.get(Calendar.DATE) - 7;

      		Calendar cal2 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		cal2.set(Calendar.MILLISECOND, 0);
      		cal2.set(year, month, date, 0, 0, 0);

      		date1_inLong = cal2.getTime().getTime();

      		// Takes today's fields from cal1, not cal2, so the end is always yesterday whatever
      		// the start normalised to.
      		cal2.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DATE)-1, 23, 59, 59);
      		cal2.set(Calendar.MILLISECOND, 999);
      		date2_inLong = cal2.getTime().getTime();
      	}
    	else if(period.equals("last_15_days"))
    	{
    		Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
    		int month =0;  int year = 0; int date = 0;
      		month = cal1.get(Calendar.MONTH);
      		year = cal1.get(Calendar.YEAR);
      		date  = cal1.get(Calendar.DATE) - 15;

    		Calendar cal2 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
    		cal2.set(Calendar.MILLISECOND, 0);
    		cal2.set(year, month, date, 0, 0, 0);

    		date1_inLong = cal2.getTime().getTime();

    		cal2.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DATE)-1, 23, 59, 59);
    		cal2.set(Calendar.MILLISECOND, 999);
    		date2_inLong = cal2.getTime().getTime();
    	}
      	else if(period.equals("last_30_days"))
      	{
      		Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		int month =0; int year = 0; int date = 0;
      		month = cal1.get(Calendar.MONTH);
      		year = cal1.get(Calendar.YEAR);
	  		date  = cal1.get(Calendar.DATE) - 30;

	  		Calendar cal2 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		cal2.set(Calendar.MILLISECOND, 0);
      		cal2.set(year, month, date, 0, 0, 0);

      		date1_inLong = cal2.getTime().getTime();

      		cal2.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DATE)-1, 23, 59, 59);
      		cal2.set(Calendar.MILLISECOND, 999);
      		date2_inLong = cal2.getTime().getTime();

    	}

      	else if(period.equals("next_7_days"))
      	{
      		Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		int month =0;  int year = 0; int date = 0;
      		month = cal1.get(Calendar.MONTH);
      		year = cal1.get(Calendar.YEAR);
      		// Forward ranges start tomorrow and end N days after today. For example, next_7_days
      		// on the 10th covers the 11th through the 17th. Days past the month end roll into the
      		// next month.
      		date  = cal1.get(Calendar.DATE) + 1;

      		Calendar cal2 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		cal2.set(Calendar.MILLISECOND, 0);
      		cal2.set(year, month, date, 0, 0, 0);

      		date1_inLong = cal2.getTime().getTime();

      		cal2.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DATE)+7, 23, 59, 59);
      		cal2.set(Calendar.MILLISECOND, 999);
      		date2_inLong = cal2.getTime().getTime();
      	}
      	else if(period.equals("next_15_days"))
      	{
      		Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		int month =0;  int year = 0; int date = 0;
      		month = cal1.get(Calendar.MONTH);
      		year = cal1.get(Calendar.YEAR);
      		date  = cal1.get(Calendar.DATE) + 1;

      		Calendar cal2 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		cal2.set(Calendar.MILLISECOND, 0);
      		cal2.set(year, month, date, 0, 0, 0);

      		date1_inLong = cal2.getTime().getTime();

      		cal2.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DATE)+15, 23, 59, 59);
      		cal2.set(Calendar.MILLISECOND, 999);
      		date2_inLong = cal2.getTime().getTime();
      	}
      	else if(period.equals("next_30_days"))
      	{
      		Calendar cal1 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		int month =0; int year = 0; int date = 0;
      		month = cal1.get(Calendar.MONTH);
      		year = cal1.get(Calendar.YEAR);
	  		date  = cal1.get(Calendar.DATE) + 1;

	  		Calendar cal2 = TimeZoneUtil.getCalendarPersonalized(Locale.US, userId);
      		cal2.set(Calendar.MILLISECOND, 0);
      		cal2.set(year, month, date, 0, 0, 0);

      		date1_inLong = cal2.getTime().getTime();

      		cal2.set(cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), cal1.get(Calendar.DATE)+30, 23, 59, 59);
      		cal2.set(Calendar.MILLISECOND, 999);
      		date2_inLong = cal2.getTime().getTime();
      	}

      htab.add(0,new Long(date1_inLong));
      htab.add(1,new Long(date2_inLong));

      return htab;
    }
  public ArrayList getColumnData(Long moduleId, Long columnId, Locale locale)throws Exception
   {
     	ArrayList<String> list = null;
     	
     	DataObject dObj = getAvailableModuleDisplayColumns( moduleId , locale );
     	Row row = dObj.getRow("ReportColumnDetails", new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_ID"), columnId, 0));
     	if(row == null)
    	{
        	// Falls back to reading the column straight from ReportColumnDetails when it is not
        	// among the module's available display columns.
        	row = DataAccessUtil.getInstance().get("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_ID"), columnId, 0)).getFirstRow("ReportColumnDetails");
    	}

    	DataObject dObject = getSubModules( moduleId , null );
    	String table = dObject.getRow("ReportSubModules", new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_ID"), row.get("SUBMODULE_ID"), 0)).get("TABLE_NAME").toString();

    	String columnName = row.get("COLUMN_NAME").toString();

    	if(table != null && columnName != null)
    	{
    		try
    		{
    			SelectQueryImpl sql = new SelectQueryImpl( Table.getTable(table) );
    			sql.addSelectColumn(Column.getColumn(table,columnName,columnName).distinct());
    			// Adds the table's first primary key column under the alias "id". Only the first
    			// selected column is read back below.
    			sql.addSelectColumn(Column.getColumn(table,(String) MetaDataUtil.getTableDefinitionByName(table).getPrimaryKey().getColumnList().get(0),"id"));
    			sql.addSortColumn(new SortColumn(table,columnName,true));

                // Must run before getSelectSQL so the helpdesk criteria it adds become part of the
                // generated SQL.
                MDHSettings.getInstance().updateHelpdeskCriteria( sql );

    			list = SDQueryExecutor.execQuery( RelationalAPI.getInstance().getSelectSQL( sql ), (SDQueryExecutor.SDDataSetTransformer<ArrayList<String>>) dbDataSet -> {
                    String tmp;
                    ArrayList<String> columnData = new ArrayList<>();
                    while(dbDataSet.next()){
                        tmp = dbDataSet.getAsString(1);
                        // Null values are skipped, so the list can be shorter than the number of
                        // rows returned.
                        if( tmp != null )
                        {
                            columnData.add(tmp);
                        }
                    }
                    return columnData;
                } );

    		}
			catch(Exception e)
    		{
				// On any query failure the error is printed and the method returns null instead of
				// a list.
				e.printStackTrace();
    		}
    	}
    	
    	return list;
    }
  	public Criteria getReportColumnScopingCriteria(Long moduleId,Criteria criteria) throws Exception
	{
  		// Access is refused only in MSP or SCP mode, and only when no module name exists for the
  		// ID. Otherwise the criteria passes through unchanged, so a null argument stays null.
  		if( ServiceDeskUtil.isMSPOrSCP() && getModuleName( moduleId ) == null )
		{
			throw new SDPAPIException("sdp.common.noprivilege",4002);
		}
		return criteria;
	}
    public HashMap getColumnDetails( Long moduleId , Locale locale ) throws Exception
    {
      // LinkedHashMap keeps the column rows in the order the data object returns them. Keys are
      // column IDs as Long.
      HashMap hash = new LinkedHashMap();

      DataObject dObject = getAllReportColumnDetails( moduleId );
      Iterator it = dObject.getRows("ReportColumnDetails", getReportColumnScopingCriteria( moduleId , (Criteria)null ));
      ColumnData cd = null;
      Row userRow=null;
      SDResourceBundle bnd = new SDResourceBundle( locale );
      int bytesize = getColumnDisplayNameSize();

      while(it.hasNext())
        {
          userRow = (Row)it.next();
          cd = new ColumnData();
          cd.COLUMN_ID = userRow.get("COLUMN_ID").toString();
          cd.SMID = userRow.get("SUBMODULE_ID").toString();
          cd.COLUMN_NAME = userRow.get("COLUMN_NAME").toString();
          cd.DISPLAY_NAME = userRow.get("DISPLAY_NAME").toString();
          try{
             	// A display name that is not a resource key makes the lookup throw. The raw name
             	// is then passed through modifyAdditionalField and stripped of double quotes and
             	// dollar signs.
             	cd.DISPLAY_NAME = bnd.getString(cd.DISPLAY_NAME);
          }catch(Exception e)
          {
        	 	cd.DISPLAY_NAME = modifyAdditionalField( cd.DISPLAY_NAME );
          		cd.DISPLAY_NAME = cd.DISPLAY_NAME.replaceAll("\"","");
          		cd.DISPLAY_NAME = cd.DISPLAY_NAME.replaceAll("\\$","");
          }
          // Lengths are measured in bytes of the platform default charset. A longer name keeps
          // bytesize - 3 bytes plus "...", so a 25-byte name with bytesize 20 becomes 17 bytes and
          // "...", 20 in all. For this to work, bytesize must be at least 3.
          if(cd.DISPLAY_NAME.getBytes().length > bytesize)
      	  {
      		cd.DISPLAY_NAME = new String(cd.DISPLAY_NAME.getBytes(),0,(bytesize-3));
      		cd.DISPLAY_NAME=cd.DISPLAY_NAME.concat("...");
      	  }

          cd.DISPLAY_STATUS = userRow.get("DISPLAY_STATUS").toString();
          cd.MAP2SUBMODULE = userRow.get("MAP2SUBMODULE").toString();
          cd.DATA_TYPE = getDataType((Long)userRow.get("DATA_TYPE"));
          cd.URL = getLinkURL((Long)userRow.get("HREFID"));

          hash.put(new Long(cd.COLUMN_ID), cd);
        }
      return hash;
    }
    public DataObject getColumnDetails( Object[] columnIds , Locale locale ) throws Exception
   {
		DataObject dObject = DataAccessUtil.getInstance().get("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_ID"), columnIds, 8));
	    Iterator it = dObject.getRows("ReportColumnDetails");
	    
	    String colId = null;
	    String disp_name = null;

	    Row userRow=null;
	    SDResourceBundle bnd = new SDResourceBundle( locale );
	    while(it.hasNext())
	    {
	      userRow = (Row)it.next();
	      colId = userRow.get("COLUMN_ID").toString();
	      disp_name = userRow.get("DISPLAY_NAME").toString();
	      try
	      {
	         	// Same lookup fallback as the map version, but without stripping quotes or dollar
	         	// signs and without truncation.
	         	disp_name = bnd.getString(disp_name);
	      }
	      catch(Exception e)
	      {
	         	disp_name = modifyAdditionalField( disp_name );
	      }
	      // The translated name is written into the row of the returned data object.
	      userRow.set("DISPLAY_NAME",disp_name);
	      dObject.updateRow(userRow);
	    }
	    
	    // Sorting runs after translation, so rows come back in ascending order of the localized
	    // display names.
	    dObject.sortRows("ReportColumnDetails",new SortColumn[] {new SortColumn(new Column("ReportColumnDetails","DISPLAY_NAME"), Boolean.TRUE.booleanValue())});

	    return dObject;
   }


    /**
     * Returns clones of the visible ReportColumnDetails rows for the module's sub modules, with
     * DISPLAY_NAME replaced by its text for the locale.
     */
    public DataObject getColumnDetails(Long mid, String[] filters, Locale locale,String forPage) throws Exception {
        DataObject dObject = getAllReportColumnDetails(mid);

        Column column = Column.getColumn("ReportColumnDetails", "SUBMODULE_ID");
        DataObject dObj = getSubModules(mid,(ArrayList) null);
        Criteria cri = null;
        if(dObj.containsTable("ReportSubModules")) {
            ArrayList<Long> list = new ArrayList<Long>(dObj.size("ReportSubModules"));
            // only sub modules without a one-to-many relation
            Criteria submc = new Criteria(Column.getColumn("ReportSubModules", "ONE2MANYRELATION"),false,0);
            Iterator it = dObj.getRows("ReportSubModules",submc);
            while(it.hasNext()) {
                list.add((Long)((Row)it.next()).get("SUBMODULE_ID"));
            }
            // Joins one equality term per sub module with OR, so a column matches if it belongs to
            // any of them.
            for(Long tsmid:list){
                if(cri != null) {
                    cri = cri.or(column, tsmid, 0);
                } else {
                    cri = new Criteria(column,tsmid,0);
                }
            }
        }
        if(filters != null) {
            Column column2 = Column.getColumn("ReportColumnDetails", "DATA_TYPE");
            cri = cri.and(column2 , getDataTypeIds(filters).toArray(),8);
        }
        // The DISPLAY_STATUS and MAP2SUBMODULE terms are ANDed after the OR chain, so they apply
        // to every sub module.
        column = Column.getColumn("ReportColumnDetails", "DISPLAY_STATUS");
        cri = cri.and(column, true, 0);

        column = Column.getColumn("ReportColumnDetails", "MAP2SUBMODULE");
        cri = cri.and(column, new Long(-1), 0);

        DataObject filteredCols = DataAccessUtil.getInstance().constructDataObject();
        Iterator it = dObject.getRows("ReportColumnDetails",cri);
        Row userRow = null;
        String colId = null;
        String disp_name = null;
        SDResourceBundle bnd = new SDResourceBundle(locale);
        while(it.hasNext()) {
            // Cloned so that renaming DISPLAY_NAME below leaves the rows of dObject unchanged.
            userRow = (Row)((Row)it.next()).clone();
            colId = userRow.get("COLUMN_ID").toString();
            disp_name = userRow.get("DISPLAY_NAME").toString();
            // A name with no bundle entry is handed to modifyAdditionalField instead of failing
            // the whole list.
            try {
                disp_name = bnd.getString(disp_name);
            }catch (Exception e) {
                disp_name = modifyAdditionalField(disp_name);
            }
            userRow.set("DISPLAY_NAME", disp_name);
            filteredCols.addRow(userRow);
        }

        return filteredCols;
    }

    /**
     * Returns COLUMN_ID (as text) mapped to the localized display name, limited to the given
     * column ids. columnIds must not be null. The map keeps no order.
     */
    public HashMap getColumnDetails(Long moduleId, List columnIds, String[] filters, Locale locale) throws Exception {
        DataObject dObject = getAllReportColumnDetails(moduleId);
        Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails",
                "COLUMN_ID"), columnIds.toArray(), 8);
        if (filters != null) {
            Column column2 = Column.getColumn("ReportColumnDetails", "DATA_TYPE");
            cri = cri.and(column2, getDataTypeIds(filters).toArray(), 8);
        }
        Column column = Column.getColumn("ReportColumnDetails", "DISPLAY_STATUS");
        cri = cri.and(column, true, 0);

        column = Column.getColumn("ReportColumnDetails", "MAP2SUBMODULE");
        cri = cri.and(column, new Long(-1), 0);

        HashMap filteredCols = new HashMap();
        Iterator it = dObject.getRows("ReportColumnDetails", cri);
        Row userRow = null;
        String colId = null;
        String disp_name = null;
        SDResourceBundle bnd = new SDResourceBundle(locale);
        while (it.hasNext()) {
            userRow = (Row) ((Row) it.next()).clone();
            colId = userRow.get("COLUMN_ID").toString();
            disp_name = userRow.get("DISPLAY_NAME").toString();
            try {
                disp_name = bnd.getString(disp_name);
            } catch (Exception e) {
                disp_name=modifyAdditionalField(disp_name);
            }
            
            filteredCols.put(colId, disp_name);
        }
        return filteredCols;
    }

    public DataObject getAllDataTypes() throws Exception {
        // RDTDefinition is read in full on the first call and then served from the cache entry
        // "REPORT_DATA_TYPE".
        DataObject dObject = (DataObject)CacheManager.getCacheRepository().getFromCache("REPORT_DATA_TYPE", new ArrayList(), true);
        if(dObject == null) {
            dObject = DataAccessUtil.getInstance().get("RDTDefinition", (Criteria) null);
            CacheManager.getCacheRepository().addToCache("REPORT_DATA_TYPE", dObject, new ArrayList());
        }
        return dObject;
    }

    /**
     * With null filters every TYPE_ID in RDTDefinition is returned.
     */
    public ArrayList getDataTypeIds(String[] filters) throws Exception {
        DataObject dObject = getAllDataTypes();
        Criteria cri = null;
        if(filters != null) {
            cri = new Criteria(Column.getColumn("RDTDefinition", "TYPE_NAME"), filters, 8);
        }
        Iterator it = dObject.getRows("RDTDefinition", cri);
        ArrayList list = new ArrayList();
        while(it.hasNext()) {
            list.add((Long)((Row)it.next()).get("TYPE_ID"));
        }
        return list;
    }

    public String getDataType(Long dataTypeId) throws Exception {
        DataObject dObject = getAllDataTypes();
        Row row = dObject.getRow("RDTDefinition", new Criteria(Column.getColumn("RDTDefinition", "TYPE_ID"), dataTypeId, 0));
        return (String)row.get("TYPE_NAME");
    }

    /**
     * Method to get the default column width for the SQL query report column from the SRColumnSettings table.
     *
     * @param displayName - Display name of the SQL report column
     * @return Integer - Default width of the passed column name, or null if none is set.
     * @throws Exception - If any exception occurs, it will be thrown.
     */
    public Integer getCustomSQLColumnWidth(String displayName) throws Exception {
        DataObject dObject = (DataObject)CacheManager.getCacheRepository().getFromCache("CUSTOM_SQL_COLUMN_WIDTH", new ArrayList(), true);
        if(dObject == null) {
            dObject = DataAccessUtil.getInstance().get("SRColumnSettings", (Criteria) null);
            CacheManager.getCacheRepository().addToCache("CUSTOM_SQL_COLUMN_WIDTH", dObject, new ArrayList());
        }
        Row row = dObject.getRow("SRColumnSettings", new Criteria(Column.getColumn("SRColumnSettings", "DISPLAY_NAME"), displayName, 0, false));
        
        if(row != null) {
            return (Integer)row.get("WIDTH");
        }
        return null;
    }

    /**
     * Reads CustomReportTimeChoice once into the cache entry "REPORT_DATE_FILTER_TYPE", then looks
     * up TIME_CHOICE by id.
     */
    public String getDateFilterTypeName(int dateFilterTypeID) throws Exception {
        DataObject dObject = (DataObject)CacheManager.getCacheRepository().getFromCache("REPORT_DATE_FILTER_TYPE", new ArrayList(), true);
        if(dObject == null) {
            dObject = DataAccessUtil.getInstance().get("CustomReportTimeChoice", (Criteria) null);
            CacheManager.getCacheRepository().addToCache("REPORT_DATE_FILTER_TYPE", dObject, new ArrayList());
        }
        Row row = dObject.getRow("CustomReportTimeChoice", new Criteria(Column.getColumn("CustomReportTimeChoice", "TIME_CHOICEID"), dateFilterTypeID, 0));
        return (String)row.get("TIME_CHOICE");
    }

    /**
     * Converts a date and time between the user's time zone and the JVM default zone. On any
     * failure, such as a date without three dash-separated numbers, the error is logged and an
     * empty map is returned.
     */
    public HashMap convertTimeForZone(String date, int hourOfDay, int minute, Long userId , boolean convertToServerTimeZone)
    {
        HashMap modifiedDate = new HashMap();
        try 
        {
            String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);
            TimeZone userTimeZone = TimeZone.getTimeZone(timeZoneCode);
            GregorianCalendar sourceCalendar = null;
            GregorianCalendar targetCalendar = null;
            if( convertToServerTimeZone ){
            	sourceCalendar = new GregorianCalendar(userTimeZone);                            
                targetCalendar = new GregorianCalendar();
            }else{
            	sourceCalendar = new GregorianCalendar();
                targetCalendar = new GregorianCalendar(userTimeZone);
            }

            String[] temp= date.split("-");
            int year = Integer.parseInt(temp[0]);
            // Calendar months are zero-based, so the parsed month is lowered by one here and
            // raised again when the result is formatted.
            int month = Integer.parseInt(temp[1])-1;
            int day = Integer.parseInt(temp[2]);
            // This set call leaves seconds and milliseconds at the values taken when the calendar
            // was created.
            sourceCalendar.set(year, month, day, hourOfDay, minute);
            targetCalendar.setTimeInMillis(sourceCalendar.getTimeInMillis());
            // targetCalendar now holds the converted time
            modifiedDate.put("modifiedtime", targetCalendar);
            // Month and day are written without zero padding.
            date = targetCalendar.get(Calendar.YEAR)+"-"+(targetCalendar.get(Calendar.MONTH) + 1)+"-"+targetCalendar.get(Calendar.DATE);
            modifiedDate.put("modifieddate",date);
        }
        catch(Exception e) {
          LOGGER.log(Level.INFO,"Report :: Exception while converting time for weekly schedule",e);
        }
        return modifiedDate;
    }

    /**
     * Converts a weekly schedule time and its weekdays between the user's zone and the JVM default
     * zone. The daysOfWeek array is rewritten in place, so the caller's array changes.
     */
    public HashMap convertTimeForWeeklySchedule(int weeklyHours,int weeklyMinutes, String[] daysOfWeek,Long userId, boolean convertToServerTimeZone) throws Exception {
        HashMap convertedWeeklyTime = new HashMap();
        try 
        {
            String timeZoneCode = ResourcesUtil.getInstance().getUserTimeZone(userId);

            TimeZone userTimeZone = TimeZone.getTimeZone(timeZoneCode);
            GregorianCalendar targetCalendar = null;
            GregorianCalendar sourceCalendar = null;
            if( convertToServerTimeZone ){
                targetCalendar = new GregorianCalendar();
                sourceCalendar = new GregorianCalendar(userTimeZone);
        	}else{
        		targetCalendar = new GregorianCalendar(userTimeZone);
                sourceCalendar = new GregorianCalendar();
        	}
            sourceCalendar.set(Calendar.HOUR_OF_DAY,weeklyHours);
            sourceCalendar.set(Calendar.MINUTE,weeklyMinutes);
            targetCalendar.setTimeInMillis(sourceCalendar.getTimeInMillis());
            // The stored calendar is the same object that the loop below keeps resetting, so after
            // the loop its date follows the last converted day. Its hour and minute stay the
            // converted time.
            convertedWeeklyTime.put("modifiedtime", targetCalendar);

            // converts each selected day of week in place
            for (int i = 0; i < daysOfWeek.length; i++) {
                if(daysOfWeek[i] != null) {
                	// Days are Calendar.DAY_OF_WEEK numbers, 1 for Sunday through 7 for Saturday.
                	// Setting the weekday stays within the current week, and the hour and minute
                	// set above are kept.
                	sourceCalendar.set(Calendar.DAY_OF_WEEK,Integer.parseInt(daysOfWeek[i]));
                    targetCalendar.setTimeInMillis(sourceCalendar.getTimeInMillis());
                	// A time near midnight can move to the neighbouring weekday. For example,
                	// 01:00 Monday in a zone five hours ahead of the default zone is 20:00 Sunday,
                	// so "2" becomes "1". Null entries are skipped and stay null.
                	daysOfWeek[i] = String.valueOf(targetCalendar.get(Calendar.DAY_OF_WEEK));
                	
                }
            }
            convertedWeeklyTime.put("modifieddays", daysOfWeek);
        }  
        catch(Exception e) {
              LOGGER.log(Level.INFO,"Report :: Exception while converting time for weekly schedule",e);
        }
        return convertedWeeklyTime;
    }

    /**
     * Returns COLUMN_ID mapped to the localized ALIAS, ordered by the localized alias.
     * filterDateColumn keeps only columns of type java.util.Date. colids, when given, narrows the
     * result to those ids.
     */
    public HashMap getFilterColumns(boolean filterDateColumn, String[] colids, Locale locale) throws Exception {
        HashMap hash = new LinkedHashMap();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueryFilterColumn"));
        Join join2 = new Join("QueryFilterColumn","RDTDefinition", new String[]{"TYPE_ID"},new String[]{"TYPE_ID"},1);
        sql.addJoin(join2);
        
        Criteria cri = null;
        if(filterDateColumn) {
            Column column1 = Column.getColumn("RDTDefinition", "TYPE_NAME");
            cri=new Criteria(column1, "java.util.Date", 0);
        }
        if(colids != null) {
            Column column1 = Column.getColumn("QueryFilterColumn", "COLUMN_ID");
            if(cri == null) {
                cri = new Criteria(column1, colids, 8);
            }
            else {
                cri = cri.and(column1, colids, 8);
            }
        }
        
        if(cri != null) {
            sql.setCriteria(cri);
        }
        sql.addSelectColumn(Column.getColumn("QueryFilterColumn", "COLUMN_ID"));
        sql.addSelectColumn(Column.getColumn("QueryFilterColumn", "ALIAS"));
        RelationalAPI.getInstance().getSelectSQL(sql);
        
        Row userRow = null;
        SDResourceBundle bnd = new SDResourceBundle(locale);
        String displayColumn = null;
        DataObject filteredCols = DataAccessUtil.getInstance().constructDataObject();
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if(dObject.containsTable("QueryFilterColumn")) {
            Iterator it = dObject.getRows("QueryFilterColumn");
            while(it.hasNext()) {
                userRow = (Row)it.next();
                displayColumn = userRow.get("ALIAS").toString();
                try{
                    displayColumn = bnd.getString(displayColumn);
                }catch(Exception e) {}
                userRow.set("ALIAS", displayColumn);
                filteredCols.addRow(userRow);
            }
        }
        // Sorting happens after translation, so the order follows the names shown in this locale.
        // The LinkedHashMap keeps that order.
        filteredCols.sortRows("QueryFilterColumn",new SortColumn[] {new SortColumn(new Column("QueryFilterColumn", "ALIAS"),Boolean.TRUE)});

        Iterator it = filteredCols.getRows("QueryFilterColumn");
        while(it.hasNext()) {
            userRow = (Row)it.next();
            hash.put(userRow.get("COLUMN_ID"),userRow.get("ALIAS"));
        }
        return hash;
    }

    /**
     * Same as getFilterColumns, but over CIQueryFilterColumn and always limited to rows whose NAME
     * equals ciQueryFilter.
     */
    public HashMap getCIHistoryFilterColumns(boolean filterDateColumn, String[] colids, Locale locale,String ciQueryFilter) throws Exception {
        HashMap hash = new LinkedHashMap();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CIQueryFilterColumn"));
        Join join2 = new Join("CIQueryFilterColumn","RDTDefinition", new String[]{"TYPE_ID"},new String[]{"TYPE_ID"},1);
        sql.addJoin(join2);
        
        Criteria cri = null;
        if(filterDateColumn) {
            Column column1 = Column.getColumn("RDTDefinition", "TYPE_NAME");
            cri=new Criteria(column1, "java.util.Date", 0);
        }
        if(colids != null) {
            Column column1 = Column.getColumn("CIQueryFilterColumn", "COLUMN_ID");
            if(cri == null) {
                cri = new Criteria(column1, colids, 8);
            }
            else {
                cri = cri.and(column1, colids, 8);
            }
        }
        // The NAME term is always added, so the criteria is never null when it is set below.
        if(cri!=null)
        {
        	cri = cri.and(new Criteria(Column.getColumn("CIQueryFilterColumn", "NAME"), ciQueryFilter, 0));
        }else
        {
        	cri = new Criteria(Column.getColumn("CIQueryFilterColumn", "NAME"), ciQueryFilter, 0);
        }
        if(cri != null) {
            sql.setCriteria(cri);
        }
        sql.addSelectColumn(Column.getColumn("CIQueryFilterColumn", "COLUMN_ID"));
        sql.addSelectColumn(Column.getColumn("CIQueryFilterColumn", "ALIAS"));
        RelationalAPI.getInstance().getSelectSQL(sql);
        
        Row userRow = null;
        SDResourceBundle bnd = new SDResourceBundle(locale);
        String displayColumn = null;
        DataObject filteredCols = DataAccessUtil.getInstance().constructDataObject();
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if(dObject.containsTable("CIQueryFilterColumn")) {
            Iterator it = dObject.getRows("CIQueryFilterColumn");
            while(it.hasNext()) {
                userRow = (Row)it.next();
                displayColumn = userRow.get("ALIAS").toString();
                try{
                    displayColumn = bnd.getString(displayColumn);
                }catch(Exception e) {}
                userRow.set("ALIAS", displayColumn);
                filteredCols.addRow(userRow);
            }
        }
        filteredCols.sortRows("CIQueryFilterColumn",new SortColumn[] {new SortColumn(new Column("CIQueryFilterColumn", "ALIAS"),Boolean.TRUE)});

        Iterator it = filteredCols.getRows("CIQueryFilterColumn");
        while(it.hasNext()) {
            userRow = (Row)it.next();
            hash.put(userRow.get("COLUMN_ID"),userRow.get("ALIAS"));
        }
        return hash;
    }

    public HashMap getQuerySummaryReports() throws Exception {
        // LinkedHashMap keeps the rows in the order they were read.
        HashMap hash = new LinkedHashMap();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueryReport"));
        sql.addSelectColumn(Column.getColumn("QueryReport", "QUERYID"));
        sql.addSelectColumn(Column.getColumn("QueryReport", "TITLE"));
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        if(dObject.containsTable("QueryReport")) {
            Iterator it = dObject.getRows("QueryReport");
            Row userRow = null;
            while(it.hasNext()) {
                userRow = (Row)it.next();
                hash.put(userRow.get("QUERYID"), userRow.get("TITLE"));
            }
        }
        return hash;
    }

    public HashMap getCIQueryReportTitle() throws Exception {
        HashMap hash = new HashMap();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CIQueryReport"));
        sql.addSelectColumn(Column.getColumn("CIQueryReport", "QUERYID"));
        sql.addSelectColumn(Column.getColumn("CIQueryReport", "TITLE"));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        if (dObj.containsTable("CIQueryReport")) {
            Iterator itr = dObj.getRows("CIQueryReport");
            Row row = null;
            while (itr.hasNext()) {
                row = (Row) itr.next();
                hash.put(row.get("QUERYID"), row.get("TITLE"));
            }
        }
        return hash;
    }

    /**
     * Rewrites the date bounds stored for the user into the query text. A null query gives "".
     */
    public String replaceDate(String query, ReportUtil rutil, Long userId) throws Exception {
        if(query == null) {
            return "";
        }
        // Every '{', '}' and '$' turns into '_'. A placeholder written as {P_fromdate} therefore
        // becomes _P_fromdate_, the form matched below.
        query = query.replace('{', '_');
        query = query.replace('}', '_');
        query = query.replace('$', '_');

        String preDateFilterType = (String) rutil.getUserReportProperties(userId+"_preDateFilterType");
        if(preDateFilterType != null) {
            if("predefined".equals(preDateFilterType))
            {
                String filterId = (String) rutil.getUserReportProperties(userId+"_dateFilterType");
                // Filter ids 1 to 8 each map to a pair of named from/to tokens. Any other id
                // leaves the placeholders in place.
                if("1".equals(filterId)) {
                    query = query.replaceAll("_P_fromdate_", "<from_today>");
                    query = query.replaceAll("_P_todate_", "<to_today>");
                } else if("2".equals(filterId)) {
                    query = query.replaceAll("_P_fromdate_", "<from_thisweek>");
                    query = query.replaceAll("_P_todate_", "<to_thisweek>");
                } else if("3".equals(filterId)) {
                    query = query.replaceAll("_P_fromdate_", "<from_lastweek>");
                    query = query.replaceAll("_P_todate_", "<to_lastweek>");
                } else if("4".equals(filterId)) {
                    query = query.replaceAll("_P_fromdate_", "<from_thismonth>");
                    query = query.replaceAll("_P_todate_", "<to_thismonth>");
                } else if("5".equals(filterId)) {
                    query = query.replaceAll("_P_fromdate_", "<from_lastmonth>");
                    query = query.replaceAll("_P_todate_", "<to_lastmonth>");
                } else if("6".equals(filterId)) {
                    query = query.replaceAll("_P_fromdate_", "<from_thisquarter>");
                    query = query.replaceAll("_P_todate_", "<to_thisquarter>");
                } else if("7".equals(filterId)) {
                    query = query.replaceAll("_P_fromdate_", "<from_lastquarter>");
                    query = query.replaceAll("_P_todate_", "<to_lastquarter>");
                } else if("8".equals(filterId)) {
                    query = query.replaceAll("_P_fromdate_", "<from_yesterday>");
                    query = query.replaceAll("_P_todate_", "<to_yesterday>");
                }
            } else
            {
                // For custom dates, the day-start millisecond value of the stored text, with a
                // space before it, is replaced by a datetolong call on that text. If the text does
                // not parse, getDateLongValue returns it unchanged, and that text is what gets
                // searched for.
                if((rutil.getUserReportProperties(userId+"_preFromDate") != null) && (!rutil.getUserReportProperties(userId+"_preFromDate").toString().trim().equals(""))) {
                    query = query.replaceAll(" "+getDateLongValue(rutil.getUserReportProperties(userId+"_preFromDate").toString()) , " datetolong('" + rutil.getUserReportProperties(userId+"_preFromDate") + "')");
                }
                if((rutil.getUserReportProperties(userId+"_preToDate") != null && !rutil.getUserReportProperties(userId+"_preToDate").toString().trim().equals(""))) {
                    query = query.replaceAll(" "+getDateLongValue(rutil.getUserReportProperties(userId+"_preToDate").toString()), " datetolong('" + rutil.getUserReportProperties(userId+"_preToDate") + "')");
                }
            }
        }
        return query;
    }

    public String getDateLongValue(String textDate) throws Exception{
        return getDateLongValue(textDate,"DayStart");
    }

    /**
     * Parses a yyyy-MM-dd date in the time zone of the current ServiceDeskUtil user and returns
     * its epoch milliseconds as text. "DayEnd" gives 23:59:59.999 of that day, and any other type
     * gives midnight. On a parse failure the input text comes back unchanged and only a FINE log
     * is written.
     */
    public String getDateLongValue(String textDate,String type) throws Exception{
        String longValue = textDate;
        try {
            SimpleDateFormat dObj = new SimpleDateFormat("yyyy-MM-dd");
            GregorianCalendar cal = new GregorianCalendar();
            TimeZone tz = TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(ServiceDeskUtil.getInstance().getUserId()));
            cal.setTimeZone(tz);
            dObj.setTimeZone(tz);
            Date d = dObj.parse(textDate);
            d.getTime();
            cal.setTime(d);
            if(type.equals("DayEnd")) {
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            }else{
            // Milliseconds are not cleared here. A date parsed from yyyy-MM-dd already has zero
            // milliseconds.
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            }
            // On a day without a daylight-saving change, the DayEnd value is the DayStart value
            // plus 86399999.
            longValue = (new Long(cal.getTime().getTime())).toString();
        }catch(Exception e) {
            LOGGER.log(Level.FINE,"Report :: Ignore Error ---> {0}",e.getMessage());
        }
        return longValue;
    }

    public DataObject getAvailableModuleDisplayColumns(Long moduleId, Locale locale) throws Exception {
        return getAvailableModuleDisplayColumns(moduleId, locale, null);
    }
	
	public DataObject getAvailableModuleDisplayColumns(Long moduleId, Locale locale, String forPage) throws Exception
	{
		
		return getColumnDetails(moduleId,null,locale,forPage);
		
	}	
	public void updateAdditionalFields() throws Exception {		

		HashMap hMap = new HashMap();
		hMap.put("orguserid", SDModuleUtil.getEntityID("orguser"));
		hMap.put("userid", SDModuleUtil.getEntityID("user"));
		hMap.put("technicianid", SDModuleUtil.getEntityID("technician"));
	
		// Account ids and the HELPDESKID column are only included for MSP or SCP setups.
		if(ServiceDeskUtil.isMSPOrSCP()) {
			hMap.put("accountid", SDModuleUtil.getEntityID("account"));
		}
		
		SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		// Select Columns
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID", "id"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "ADMINLABEL"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "CATEGORY_ID"));

		if(ServiceDeskUtil.isMSPOrSCP()) {
			selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "HELPDESKID"));
		}
		
		//Criteria
		Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "IS_ENCRYPTED"), false, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, 0));
		criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "STATUS"), new Long[]{Long.valueOf(AdditionalFieldUtil.getFieldStatusId("published")), Long.valueOf(AdditionalFieldUtil.getFieldStatusId("suspended"))},8));
		criteria = criteria.and(Column.getColumn("ColumnAliases", "FIELD_TYPE"), new String[] {"Attachment", "Html"}, 9);
		selectQuery.setCriteria(criteria);
		// This runs after setCriteria so the helpdesk step sees the finished criteria.
		MDHSettings.getInstance().updateHelpdeskCriteria(selectQuery);
		LinkedHashMap<Long, RowMap<String, Object>> dynamicColumnDetails = (LinkedHashMap<Long, RowMap<String, Object>>) SDQueryExecutor.execQuery(selectQuery, HashDSTransformer.getTransformer(), true);	

		LinkedHashMap<Long, RowMap<String, Object>> reportColumnDetails = (LinkedHashMap<Long, RowMap<String,Object>>) SDQueryExecutor.execQuery(ReportDataUtil.getInstance().getQuery("ReportColumnDetails"), HashDSTransformer.getTransformer(), false);

		SelectQueryImpl reportColumnDetailsQuery  = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
		Join reportSubModuleJoin = new Join("ReportColumnDetails", "ReportSubModules",new String[]{"SUBMODULE_ID"},new String[]{"SUBMODULE_ID"}, 1);
		reportColumnDetailsQuery.addJoin(reportSubModuleJoin);
		// Highest ORDERID per module, keyed by MODULE_ID under the alias "id", is handed to
		// addORUpdate together with the existing report columns.
		Column  maxOrderId = Column.getColumn("ReportColumnDetails","ORDERID").maximum();
		maxOrderId.setColumnAlias("MAX_ORDER_ID");
		reportColumnDetailsQuery.addSelectColumn(maxOrderId);
		reportColumnDetailsQuery.addSelectColumn(Column.getColumn("ReportSubModules","MODULE_ID","id"));
		reportColumnDetailsQuery.addGroupByColumn(Column.getColumn("ReportSubModules","MODULE_ID"));
		LinkedHashMap<Long, RowMap<String, Object>> reportColumnDetailsOrder = (LinkedHashMap<Long, RowMap<String,Object>>) SDQueryExecutor.execQuery(reportColumnDetailsQuery, HashDSTransformer.getTransformer(), false);
		
		if(dynamicColumnDetails != null && !dynamicColumnDetails.isEmpty()){

			Iterator<Map.Entry<Long, RowMap<String, Object>>> it = dynamicColumnDetails.entrySet().iterator();

			while(it.hasNext()){
				Map.Entry<Long, RowMap<String, Object>>	entry = it.next();															
				HashMap<String, Object> userRow = entry.getValue();
				ReportDataUtil.getInstance().addORUpdate(userRow, hMap, reportColumnDetails, reportColumnDetailsOrder);
				
			}
		}
		// This runs even when no dynamic columns were found. Stale report columns are then still
		// removed from the fixed table list.
		updateRemovedAdditionalFields(dynamicColumnDetails);
	}

	private void updateRemovedAdditionalFields(LinkedHashMap<Long, RowMap<String, Object>> hashMap) throws Exception {

		// Builds the request field table names, each with its Arc_ twin: ten
		// Request_Additional_Fields and five each of Request_Multi_Fields and
		// Request_Heavy_Fields, which makes 40 names. These, along with Project_Fields, go through
		// getDynamicTableName. The fixed tables below are added as they are.
		ArrayList tables = new ArrayList();
		HashMap<String, Integer> udfFieldsInfoMap = new HashMap<String, Integer>();
		udfFieldsInfoMap.put("Request_Additional_Fields",10);
		udfFieldsInfoMap.put("Request_Multi_Fields",5);
		udfFieldsInfoMap.put("Request_Heavy_Fields",5);
		List<String> udfTableKeys = new ArrayList<String>(udfFieldsInfoMap.keySet());
		Iterator itr = udfTableKeys.iterator();

		while(itr.hasNext()){
			String tableName = (String) itr.next();
			Integer maxTableCount = udfFieldsInfoMap.get(tableName);
			for(int i=1 ;i<=maxTableCount ;i++){
				String dynamicTableName = tableName + "_" + i;
				tables.add(MDHSettings.getInstance().getDynamicTableName(dynamicTableName));
				tables.add(MDHSettings.getInstance().getDynamicTableName("Arc_"+dynamicTableName));
			}
		}
		tables.add(MDHSettings.getInstance().getDynamicTableName("Project_Fields"));
		tables.add("UserAdditionalFields");
		tables.add("Problem_Fields");
		tables.add("Change_Fields");
		tables.add("PurchaseOrder_Fields");
		tables.add("Contract_Fields");

		if(ServiceDeskUtil.isMSPOrSCP()){
			tables.add("AccountAdditionalFields");
		}

		if(hashMap != null){
			Iterator<Map.Entry<Long, RowMap<String, Object>>>	it = hashMap.entrySet().iterator();			
			String tableName = null;

			while(it.hasNext()){
				Map.Entry<Long, RowMap<String, Object>>	entry = it.next();																					
				tableName = entry.getValue().get("TABLENAME").toString();
				// Table names from the current aliases are added only when absent, so no table is
				// scanned twice.
				if(!tables.contains(tableName)) {
					tables.add(tableName);
				}
			}
		}

		int size = tables.size();

		if(size > 0) {
			String tableName = null;
			for(int i=0; i< size; i++) {
				tableName = (String)tables.get(i);
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
				sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
				sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"));
				
				String[] subModuleKeys = {"SUBMODULE_ID"};
				Join join1 = new Join("ReportColumnDetails", "ReportSubModules",subModuleKeys,subModuleKeys, 2);
				sql.addJoin(join1);
				
				Criteria cri = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, 0);
				sql.setCriteria(cri);
				DataObject dObject = DataAccessUtil.getInstance().get(sql);
				
				if(dObject.containsTable("ReportColumnDetails")) {
					Iterator it = dObject.getRows("ReportColumnDetails");
					Row userRow = null;	
					while(it.hasNext()) {				
						 userRow = (Row)it.next();
						 // A report column is deleted as soon as its name has no alias entry for
						 // this table. This runs once per listed table.
						 if(isColumnRemoved(tableName, (String)userRow.get("COLUMN_NAME"))) {
							 DataAccess.delete(userRow);
						 }
					}
				}
			}				
		}

	}
	
	private boolean isColumnRemoved(String tableName, String columnName) throws Exception {

		List<String> tableList = new ArrayList<String>();
		tableList.add("ColumnAliases");
		final String REPORTS_COLUMNALIASES_CACHE = "REPORTS_COLUMNALIASES_CACHE";
		HashMap<String,HashMap<String,Row>> columnAliases = (HashMap<String,HashMap<String,Row>>)CacheUtil.getFromCache(REPORTS_COLUMNALIASES_CACHE);

		// The cache holds every ColumnAliases row, not only the unencrypted, published or
		// suspended UDF rows selected in updateAdditionalFields. A column that still has any alias
		// row is therefore never treated as removed here.
		if(columnAliases == null){
			columnAliases = new HashMap<String,HashMap<String,Row>>();
			DataObject dataObject = DataAccessUtil.getInstance().get("ColumnAliases",(Criteria)null);

			if(dataObject.size("ColumnAliases") > 0){
				Iterator iterator = dataObject.getRows("ColumnAliases");
				while(iterator.hasNext()){
					Row row = (Row)iterator.next();
					String table = (String)row.get("TABLENAME");
					String column = (String)row.get("COLUMNNAME");
					// Rows without a table or column name are left out of the cache, so columns
					// that would match them count as removed.
					if(table!=null && column!=null){
						table = table.toLowerCase();
						column = column.toLowerCase();
						if(columnAliases.get(table)!=null){
							columnAliases.get(table).put(column, row);
						}else{
							HashMap<String,Row> columnRow = new HashMap<String,Row>();
							columnRow.put(column, row);
							columnAliases.put(table, columnRow);
						}
					}
				}
			}
			CacheUtil.addToCache(REPORTS_COLUMNALIASES_CACHE,columnAliases,tableList);
		}

		// Archive request tables are checked against the aliases of their live table, so
		// "Arc_Request_Multi_Fields_3" is looked up as "Request_Multi_Fields_3".
		if(tableName.startsWith("Arc_Request_")){
			tableName = StringUtils.replace(tableName, "Arc_", "");
		}
		// Table and column names are matched in lower case, the same way the cache keys were
		// built.
		if(columnAliases.get(tableName.toLowerCase())!=null){
			return columnAliases.get(tableName.toLowerCase()).get(columnName.toLowerCase())==null;
		}else{
			// A table with no alias rows at all counts every one of its columns as removed.
			return true;
		}
	}
	
	private Criteria getSubModuleCriteriaForField(Long columnAliasId) throws Exception {
		Criteria moduleCrit = null;
		ArrayList<Long> reportIds = CustomModuleUtil.getReportModulesForField(columnAliasId);
		// Returns null when the field belongs to no report module, so callers must handle a
		// missing criteria.
		if(!reportIds.isEmpty()) {
			moduleCrit =  new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), reportIds.toArray(), 8);
		}
		return moduleCrit;
	}

	public HashMap getLongColumns(Long moduleId,Locale locale) throws Exception
	{
		DataObject dObj = getAvailableModuleDisplayColumns(moduleId,locale);	
		// LinkedHashMap keeps the columns in the row order of the DataObject.
		HashMap cols = new LinkedHashMap();
		Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails","DATA_TYPE"),new Long(2),0);
		Iterator it = dObj.getRows("ReportColumnDetails",cri);
		Row row = null;
		while(it.hasNext())
		{
			row = (Row) it.next();
			cols.put(row.get("COLUMN_ID"),row.get("DISPLAY_NAME"));
		}
		return cols;
	}

	public HashMap getDateColumns(Long moduleId,Locale locale) throws Exception
	{
		DataObject dObj = getAvailableModuleDisplayColumns(moduleId,locale);	
		HashMap cols = new LinkedHashMap();
		Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails","DATA_TYPE"),new Long(6),0);
		Iterator it = dObj.getRows("ReportColumnDetails",cri);
		Row row = null;
		while(it.hasNext())
		{
			row = (Row) it.next();
			cols.put(row.get("COLUMN_ID"),row.get("DISPLAY_NAME"));
		}
		return cols;
	}


	public HashMap getColumnDateFormats() throws Exception
	{
		HashMap formats = new LinkedHashMap();
		formats.put("-1","common.none");
		formats.put("Year","sdp.reports.customReport.year");
		formats.put("Month","sdp.reports.customReport.month");
		formats.put("Day","sdp.reports.customReport.day");
		formats.put("Week","sdp.reports.customReport.week");
		formats.put("Time","sdp.reports.customReport.time");
		formats.put("Year,Month","sdp.reports.customReport.yearmonth");
		formats.put("Year,Month,Week","reports.dateformat.yearmonthweek");
		formats.put("Year,Month,Day","sdp.reports.customReport.yearmonthday");
		return formats;
	}

	public HashMap getGroupingColumns(Long moduleId,Locale locale) throws Exception
	{
		DataObject dObj = getAvailableModuleDisplayColumns(moduleId,locale,"group");	
		HashMap cols = new LinkedHashMap();
		Criteria cri = new Criteria(Column.getColumn("ReportColumnDetails","DATA_TYPE"),new Long(4),0);
		cri = cri.or(Column.getColumn("ReportColumnDetails","DATA_TYPE"),new Long(5),0);
		cri = cri.or(Column.getColumn("ReportColumnDetails","DATA_TYPE"),new Long(6),0);
		cri = cri.or(Column.getColumn("ReportColumnDetails","DATA_TYPE"),new Long(10),0);
		cri = cri.or(Column.getColumn("ReportColumnDetails","DATA_TYPE"),Long.valueOf(3),0);
		cri = cri.or(Column.getColumn("ReportColumnDetails","DATA_TYPE"),new Long(2),0);

		// Submodules from getRequestUDFFieldsSubModuleIDs for "multiselect" are combined with the
		// data type alternatives using and, so it applies to all of them.
		ArrayList subModuleIDs = getRequestUDFFieldsSubModuleIDs("multiselect", moduleId);
		Criteria excludeMultiUDFCriteria = new Criteria(Column.getColumn("ReportColumnDetails","SUBMODULE_ID"),subModuleIDs.toArray(),9);
		cri = cri.and(excludeMultiUDFCriteria);

		Iterator it = dObj.getRows("ReportColumnDetails",cri);
		Row row = null;
		while(it.hasNext())
		{
			row = (Row) it.next();
			cols.put(row.get("COLUMN_ID"),row.get("DISPLAY_NAME"));
		}
		return cols;
	}

	public ArrayList getSubModulesIdArr(Long moduleId,String tableName) throws Exception{
		DataObject subModuleDO = null;
		// A null module id searches the submodules of all report modules.
		if(moduleId == null){
			subModuleDO = getReportSubModules();
		}else{
			subModuleDO = getSubModules(moduleId, null);
		}
		return getSubModulesIdArr(subModuleDO,tableName);
	}

	public ArrayList getSubModulesIdArr(DataObject subModuleDO,String tableName) throws Exception{
		ArrayList subModuleIdArr = new ArrayList();
		// The trailing "*" makes this a prefix match, so "Request_Additional_Fields" matches
		// "Request_Additional_Fields_1" through "_10".
		Criteria cri = new Criteria(Column.getColumn("ReportSubModules","TABLE_NAME"),tableName+"*",2);
		Iterator subModuleItr = subModuleDO.getRows("ReportSubModules", cri);
		while(subModuleItr.hasNext()){
			Row subModuleRow = (Row)subModuleItr.next();
			subModuleIdArr.add((Long)subModuleRow.get("SUBMODULE_ID"));
		}
		return subModuleIdArr;
	}

	public QueryReport getQueryReportDetails(Long queryId) throws Exception
	{
		return getQueryReportDetails(queryId, null);
	}

	public QueryReport getQueryReportDetails(Long queryId, Long[] siteIds) throws Exception
	{
		QueryReport qr = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueryReport"));
		sql.addSelectColumn(Column.getColumn("QueryReport", "*"));
		Criteria cri = new Criteria(Column.getColumn("QueryReport", "QUERYID"), (Object) queryId, 0);
		sql.setCriteria(cri);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);

		// Returns null when no QueryReport row matches. Only the first row is used. HEADERCOLUMN
		// and TITLE must be non-null.
		if(dObject.containsTable("QueryReport"))
		{
			Iterator it = dObject.getRows("QueryReport");	
			qr = new QueryReport();
			if(it.hasNext())
			{					
				Row userRow = (Row)it.next();

				qr.QUERYID = userRow.get("QUERYID").toString();
				// With null siteIds the stored query is used unchanged.
				if(siteIds != null){
					qr.QUERY = addSiteCriteria(userRow.get("QUERY").toString(), siteIds);
				}else{
					qr.QUERY = userRow.get("QUERY").toString();
				}
				if(userRow.get("PARAMCOLUMN")!=null)
				{
					qr.PARAMCOLUMN = userRow.get("PARAMCOLUMN").toString();
				}
				if(userRow.get("ICON_FILE")!=null)
				{
					qr.ICON_FILE = userRow.get("ICON_FILE").toString();
				}
				qr.HEADERCOLUMN = userRow.get("HEADERCOLUMN").toString();
				qr.TITLE = userRow.get("TITLE").toString();
			}
		}
		return qr;
	}

	//To get SubQueryReport details
	public ArrayList getSubQueryReportDetails(Long queryId) throws Exception
	{
		return getSubQueryReportDetails(queryId, null);
	}

	public ArrayList getSubQueryReportDetails(Long queryId, Long[] siteIds) throws Exception
	{
		ArrayList data = new ArrayList();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubQueryReport"));
		sql.addSelectColumn(Column.getColumn("SubQueryReport", "*"));
		Criteria cri = new Criteria(Column.getColumn("SubQueryReport", "QUERYID"), (Object) queryId, 0);
		sql.setCriteria(cri);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);

		if(dObject.containsTable("SubQueryReport"))
		{
			SubQueryReport qr = null;
			Iterator it = dObject.getRows("SubQueryReport");	
			while(it.hasNext())
			{
				qr = new SubQueryReport();
				Row userRow = (Row)it.next();
				qr.SUBQUERYID = userRow.get("SUBQUERYID").toString();
				qr.QUERYID = userRow.get("QUERYID").toString();
				
				// Site ids are applied to every sub query in the same way as the main query.
				if(siteIds != null){
					qr.QUERY = addSiteCriteria(userRow.get("QUERY").toString(), siteIds);
				}else{
					qr.QUERY = userRow.get("QUERY").toString();
				}
				
				if(userRow.get("MAP2")!=null)
				{
					qr.MAP2 = userRow.get("MAP2").toString();
				}
				// TITLE must be non-null, while MAP2, GROUPBY and ORDERBY may be absent.
				qr.TITLE = userRow.get("TITLE").toString();
				if(userRow.get("GROUPBY")!=null)
				{
					qr.GROUPBY = userRow.get("GROUPBY").toString();
				}					
				if(userRow.get("ORDERBY")!=null)
				{
					qr.ORDERBY = userRow.get("ORDERBY").toString();
				}
				data.add(qr);
			}
		}
		return data;
	}

	// Replaces the last "##" placeholder in the query with the comma-separated site ids
	private String addSiteCriteria(String query, Long[] siteIds) throws Exception {
		// Only the last "##" is replaced, so any earlier "##" in the query stays as it is. With
		// site ids {3, 7} the placeholder becomes "3,7".
		int ixHash = query.lastIndexOf("##");
		if(ixHash == -1){
			return query;
		}
		StringBuffer tmpQuery = new StringBuffer(query);
		StringBuffer sitesBuffer = new StringBuffer();
		for (int i=0;i<siteIds.length;i++) {
			sitesBuffer.append("" + siteIds[i]);
			sitesBuffer.append(",");
		}
		// An empty siteIds array leaves the buffer empty, so deleteCharAt(-1) throws and the
		// placeholder becomes "-1" instead of an empty list.
		try{
			sitesBuffer = sitesBuffer.deleteCharAt(sitesBuffer.length() - 1);
		}
		catch(StringIndexOutOfBoundsException si){
			sitesBuffer.append("-1");
		}

		tmpQuery.replace(ixHash,ixHash+2,sitesBuffer.toString());
		return tmpQuery.toString();
	}

	public String modifyAdditionalField(String column) {
		column = column.trim();
		column = column.replace('}',' ');
		// Replaces '?' with '-' in every character but the last, so "a?b?" becomes "a-b?". The
		// trimmed input must have at least one character.
		column = column.substring(0,column.length()- 1).replace('?','-') + column.substring(column.length() - 1);
		return column;
	}

	public String getColumnName(Long columnId, boolean mainReportColumnOnly) throws Exception {
		String columnName = null;

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueryFilterColumn"));
		Column column1 = Column.getColumn("QueryFilterColumn", "COLUMN_ID");
		Criteria cri = new Criteria(column1, (Object) columnId, 0);

		// The flag decides whether QUERYID or SUBQUERYID is the column compared against null. With
		// no match the result is null, and only the first matching row's NAME is used.
		if(mainReportColumnOnly){
			cri = cri.and(Column.getColumn("QueryFilterColumn", "QUERYID"),null,1);
		}
		else{
			cri = cri.and(Column.getColumn("QueryFilterColumn", "SUBQUERYID"),null,1);
		}

		sql.setCriteria(cri);

		sql.addSelectColumn(Column.getColumn("QueryFilterColumn", "COLUMN_ID"));
		sql.addSelectColumn(Column.getColumn("QueryFilterColumn", "NAME"));

		DataObject dObject = DataAccessUtil.getInstance().get(sql);

		if(dObject.containsTable("QueryFilterColumn")) {
			Iterator it = dObject.getRows("QueryFilterColumn");	
			if(it.hasNext()) {					
				Row userRow = (Row)it.next();
				columnName = (String)userRow.get("NAME");
			}
		}
		return columnName;
	}


    /**
     * Returns the NAME of the first matching row, or null. The flag selects whether the null
     * condition applies to QUERYID or to SUBQUERYID.
     */
    public String getCIHistoryColumnName(Long columnId, boolean mainReportColumnOnly) throws Exception {

        String columnName = null;

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CIQueryFilterColumn"));

        Column column1 = Column.getColumn("CIQueryFilterColumn", "COLUMN_ID");
        Criteria cri = new Criteria(column1, columnId, 0);

        if (mainReportColumnOnly) {
            cri = cri.and(Column.getColumn("CIQueryFilterColumn", "QUERYID"), null, 1);
        } else {
            cri = cri.and(Column.getColumn("CIQueryFilterColumn", "SUBQUERYID"), null, 1);
        }

        sql.setCriteria(cri);

        sql.addSelectColumn(Column.getColumn("CIQueryFilterColumn", "COLUMN_ID"));
        sql.addSelectColumn(Column.getColumn("CIQueryFilterColumn", "NAME"));
        DataObject dObject = DataAccessUtil.getInstance().get(sql);

        if (dObject.containsTable("CIQueryFilterColumn")) {

            Iterator it = dObject.getRows("CIQueryFilterColumn");

            if (it.hasNext()) {

                Row userRow = (Row) it.next();
                columnName = (String) userRow.get("NAME");

            }
        }

        return columnName;
    }
    public void setScheduleReportRunningStatus(boolean isSceduleReportRunning) {
        ReportUtil.isSceduleReportRunning = isSceduleReportRunning;
    }

    public boolean getScheduleReportRunningStatus() {
        return isSceduleReportRunning;
    }

    public HashMap getSummaryColumnDetails(Long moduleId, ArrayList columnIds, Locale locale) throws Exception {

	Object[] tmp = (columnIds == null) ? null : columnIds.toArray();
        // LinkedHashMap keeps the ORDERID sort of the query. Keys are COLUMN_ID as Long.
        HashMap hash = new LinkedHashMap();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
        sql.addSelectColumn(Column.getColumn("Report_Modules", "*"));
        Column column = Column.getColumn("Report_Modules", "MODULE_ID");
        Criteria cri = new Criteria(column, moduleId, 0);
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        String parent_id = null;
        if (dObject.containsTable("Report_Modules")) {
            Iterator it = dObject.getRows("Report_Modules");
            if (it.hasNext()) {
                Row userRow = (Row) it.next();
                Long tmp_id = (Long) userRow.get("PARENT_ID");
                if (tmp_id != null) {
                    parent_id = tmp_id.toString();
                }


            }
        }

        sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
        String bs1[] = {"SUBMODULE_ID"};
        String rf1[] = {"SUBMODULE_ID"};
        Join join1 = new Join("ReportSubModules", "ReportColumnDetails", bs1, rf1, 2);
        sql.addJoin(join1);
        String bs2[] = {"DATA_TYPE"};
        String rf2[] = {"TYPE_ID"};
        Join join2 = new Join("ReportColumnDetails", "RDTDefinition", bs2, rf2, 2);
        sql.addJoin(join2);
        sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));
        sql.addSelectColumn(Column.getColumn("RDTDefinition", "*"));
        Column column1 = Column.getColumn("ReportSubModules", "MODULE_ID");
        SortColumn sc = new SortColumn(Column.getColumn("ReportColumnDetails", "ORDERID"), true);
        sql.addSortColumn(sc);
        cri = new Criteria(column1, moduleId, 0);
        // Columns of the parent module are included along with the module's own.
        if (parent_id != null) {
            cri = cri.or(new Criteria(column1, parent_id, 0));
        }

        // A null column list means no column filter.
        if(tmp != null) {
            Column columnIdColumn = Column.getColumn("ReportColumnDetails", "COLUMN_ID");
            cri = cri.and(columnIdColumn, tmp, 8);
        }
        sql.setCriteria(cri);

        dObject = DataAccessUtil.getInstance().get(sql);


        if (dObject.containsTable("ReportColumnDetails")) {
            Iterator it = dObject.getRows("ReportColumnDetails");
            ColumnData cd = null;
            String dt = null;
            Column col = null;
            Criteria c = null;
            SDResourceBundle bnd = new SDResourceBundle(locale);
            int bytesize = getColumnDisplayNameSize();
            while (it.hasNext()) {
                Row userRow = (Row) it.next();
                cd = new ColumnData();

                cd.COLUMN_ID = userRow.get("COLUMN_ID").toString();


                cd.SMID = userRow.get("SUBMODULE_ID").toString();

                cd.COLUMN_NAME = userRow.get("COLUMN_NAME").toString();

                cd.DISPLAY_NAME = userRow.get("DISPLAY_NAME").toString();
                // The stored name is tried as a resource key first. If the lookup throws, it is
                // treated as an additional-field name.
                try {
                    cd.DISPLAY_NAME = bnd.getString(cd.DISPLAY_NAME);
                } catch (Exception e) {
                    cd.DISPLAY_NAME = modifyAdditionalField(cd.DISPLAY_NAME);

                }
                if(cd.DISPLAY_NAME.getBytes().length > bytesize) {
                    // This keeps the first bytesize-3 bytes and appends "...". With bytesize 20, a
                    // 25-byte name becomes 17 bytes plus "...", 20 bytes in total for single-byte
                    // text.
                    cd.DISPLAY_NAME = new String(cd.DISPLAY_NAME.getBytes(), 0, (bytesize-3));
                    cd.DISPLAY_NAME = cd.DISPLAY_NAME.concat("...");
                }
                cd.DISPLAY_STATUS = userRow.get("DISPLAY_STATUS").toString();

                cd.MAP2SUBMODULE = userRow.get("MAP2SUBMODULE").toString();


                dt = userRow.get("DATA_TYPE").toString();

                col = Column.getColumn("ReportColumnDetails", "DATA_TYPE");
                c = new Criteria(col, dt, 0);
                // A column whose data type has no matching RDTDefinition row is left out of the
                // result.
                Iterator it1 = dObject.getRows("RDTDefinition", c);
                if (it1.hasNext()) {
                    Row userRow1 = (Row) it1.next();
                    cd.DATA_TYPE = userRow1.get("TYPE_NAME").toString();
                    hash.put(new Long(cd.COLUMN_ID), cd);
                }

            }
        }
        return hash;
    }
    public Properties getProperties(HttpServletRequest req) throws Exception {

        Properties prop = new Properties();

        String userId = ServiceDeskUtil.getInstance().getLoggedInUserID(req).toString();
        prop.setProperty("user_id", userId);

        // The literal string "null" is treated like a missing report_id.
        if(req.getParameter("report_id") != null && !"null".equals(req.getParameter("report_id"))){
            prop.setProperty("reportId", req.getParameter("report_id"));
        }
        if(req.getParameter("file_type") != null) {
            prop.setProperty("report_type", req.getParameter("file_type"));

        }else{
            // With no file_type, the report type defaults to HTML.
            prop.setProperty("report_type", "HTML");
        }
        if(ReportUtil.getInstance().isOrgLogoEnabled()){
            String path = ServiceDeskUtil.getInstance().getCompanyLogo("getPath");
            if(path == null){
                // If the logo is enabled but has no path, an empty string is stored so the
                // property still exists.
                path = "";
            }
            prop.setProperty("logo",  path);
        }
        return prop;
	}

    /**
     * reportType is checked first. matrixReportType is looked at only when reportType matches none
     * of the three names, and any other value gives 4.
     */
    public Integer getReportTypeId(String reportType, String matrixReportType) {
        int reportTypeId = -1;
        if ("Tabular Reports".equals(reportType)) {
            reportTypeId = 1;
        } else if ("Summary Reports".equals(reportType)) {
            reportTypeId = 5;
        } else if ("QTabular Reports".equals(reportType)) {
            reportTypeId = 2;
        } else if ("simple".equals(matrixReportType)) {
            reportTypeId = 3;
        } else {
            reportTypeId = 4;
        }
        return new Integer(reportTypeId);
    }

    public void showErrorMessage(HttpServletResponse res, Exception e, boolean showErrorWindow) throws Exception {
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
        String msg = "";
        boolean pdf_err = false;

        // error codes whose message is shown to the user as an alert
        List<Long> errorCodes = Arrays.asList(70001L,70002L,70003L,70004L,70005L,70007L,70011L);
        if((e instanceof ReportException) && (errorCodes.contains(((ReportException)e).getErrorCode()))){
            msg = "AlertUser: "+e.getMessage();
            
        } else {
	   	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          	PrintStream print = new PrintStream(bytes);
            if (e.getMessage() != null) {
                print.println(e.getMessage());
            }
    
            print.println(bnd.getString("common.referlogs"));
    
    
            msg = bytes.toString();
    
            // The message holds the exception text followed by the "refer logs" line.
            if (msg.contains("puppeteer") && JSONUtil.isJSONObjectString(msg)) {
                pdf_err = true;
                res.setHeader("Content-disposition", "attachment; filename=pdf_err.json");
                res.setContentType("application/json");
                res.setCharacterEncoding("UTF-8");
                res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            else if (showErrorWindow) {
                msg = "<html><body><table style=\"border-width : 1px; border-spacing:2px;border-style:outset;border-color:red;border-collapse=collapse;background-color:#FAF0E6; padding:2px;\" width=\"100%\" border=\"1px\"><tr width=\"100%\"><td width=\"20%\">" + bnd.getString("sdp.feedback.message") + "</td><td>" + bnd.getString("sdp.reports.exceptionMessage") + "</td></tr> <tr width=\"100%\"><td>" + bnd.getString("sdp.reports.errorTrace") + "</td><td><ol>" + XSSEncoder.getInstance().encodeHTML(bytes.toString()) + "</ol></td></tr> </table></body></html>";
            }
	}

        // Errors other than the PDF JSON case are sent as HTML with status 201. The PDF JSON case
        // was already given status 500 and a JSON attachment above.
        if (!pdf_err) {
            res.setStatus(201);
            res.setContentType("text/html;charset=UTF-8");
        }

        PrintWriter pout = res.getWriter();

        pout.print(pdf_err ? new JSONObject(msg) : msg);
        pout.close();
    }

    public void showErrorMessage(HttpServletResponse res, Exception e) throws Exception {
        showErrorMessage(res, e, true);
    }

    public void writeJasperPrintIntoFile(JasperPrint print, Long userId) throws Exception {
        String jprint_file_path = null;
        String jmap_file_path = null;
        FileOutputStream jprint_file = null;
        ObjectOutputStream jprint_os = null;
        try {
            // There is one print file per user, <reportDir>/<userId>/<userId>.jrprint, overwritten
            // on each write. Write errors are only logged at FINE.
            jprint_file_path = getReportDirectory() + File.separator + userId + File.separator + userId + ".jrprint";
            jprint_file = new FileOutputStream(jprint_file_path);
            jprint_os = new ObjectOutputStream(jprint_file);
            jprint_os.writeObject(print);
            jprint_os.close();
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Report :: SDP Report ==> Error writing jprint into file ", e);
        } finally {
            if(jprint_file != null) {
                    jprint_file.close();
            }
            if(jprint_os != null) {
                    jprint_os.close();
            } 
        }           
    }

    /**
     * Returns null when the file is absent or cannot be read. Read errors are logged, not thrown.
     */
    public JasperPrint restoreJasperPrintObjectFromFile(Long userId) throws Exception {

        String fileName = getReportDirectory() + File.separator + userId + File.separator + userId + ".jrprint";
        LOGGER.log(Level.FINE, "Report :: SDP Report ==> gotta file {0}", fileName);

        JasperPrint print = null;

        if (new File(fileName).exists()) {
           FileInputStream fis = null;
           ObjectInputStream ois = null;
            try {
                fis = new FileInputStream(fileName);
                ois = new ObjectInputStream(fis);
                print = (JasperPrint)ois.readObject();
            } catch (Exception e) {


                LOGGER.log(Level.FINE, "Report :: Error reading file ", e);
            } finally {
                if(fis != null) {
                        fis.close();
                }
                if(ois != null) {
                        ois.close();
                } 
            }
        }
        return print;
    }

    public void renameJasper(DataObject dObj, Long userId, boolean editedDuplicateReport) throws Exception {

        String jasper_home = getReportDirectory();
        String jasper_file_old = jasper_home + File.separator + userId + File.separator + "temp.jasper";
        String jasper_file_new = jasper_home + File.separator + userId + File.separator;
        // temp.jasper becomes <reportId>.jasper in the user's folder, taken from the first
        // CustomReport_Details row. Nothing happens if temp.jasper or the table is absent.
        if (new File(jasper_file_old).exists() && dObj.containsTable("CustomReport_Details")) {
            Iterator it = dObj.getRows("CustomReport_Details");
            Long reportId = null;
            if (it.hasNext()) {
                Row userRow = (Row) it.next();
                reportId = (Long) userRow.get("REPORTID");
                if(editedDuplicateReport){
                    // An edited duplicate keeps temp.jasper and copies it instead. Files.copy
                    // throws if the target already exists.
                    Files.copy(new File(jasper_file_old).toPath(),new File(jasper_file_new + reportId + ".jasper").toPath());
                }else{
                // Any existing target is deleted first, since File.renameTo may fail onto an
                // existing file.
                new File(jasper_file_new + reportId + ".jasper").delete();
                new File(jasper_file_old).renameTo(new File(jasper_file_new + reportId + ".jasper"));
                }
            }
        }
    }


    public String getReportQuery(Long reportId) throws Exception {
        String query = null;
        SelectQueryImpl sql = APIReportData.getInstance().getBaseTableAsJoinInSQ("CustomReportQuery","REPORTID");

        sql.addSelectColumn(Column.getColumn("CustomReportQuery", "REPORTID"));
        sql.addSelectColumn(Column.getColumn("CustomReportQuery", "REPORT_QUERY"));
        sql.addSelectColumn(Column.getColumn("CustomReportQuery", "REPORT_QUERY_MSSQL"));
        sql.addSelectColumn(Column.getColumn("CustomReportQuery", "REPORT_QUERY_POSTGRESQL"));



        Column column1 = Column.getColumn("CustomReportQuery", "REPORTID");
        Criteria cri = new Criteria(column1, reportId, 0);

        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);

        if (dObject.containsTable("CustomReportQuery")) {
            Iterator it = dObject.getRows("CustomReportQuery");
            if (it.hasNext()) {
                // The database-specific query is used when present; otherwise the generic
                // REPORT_QUERY is used.
                String dbserver = getActiveDBServer();
                Row userRow = (Row) it.next();
                if ("mssql".equals(dbserver)) {
                    if (userRow.get("REPORT_QUERY_MSSQL") != null) {
                        query = userRow.get("REPORT_QUERY_MSSQL").toString();
                    }
                    else {
                        query = userRow.get("REPORT_QUERY").toString();
                    }
                }
                else if ("postgres".equals(dbserver)) {
                    if (userRow.get("REPORT_QUERY_POSTGRESQL") != null) {
                        query = userRow.get("REPORT_QUERY_POSTGRESQL").toString();
                    }
                    else {
                        query = userRow.get("REPORT_QUERY").toString();
                    }
                }
                else {
                    query = userRow.get("REPORT_QUERY").toString();
                }
            } else {
                // This throws only when the table is present without rows. If the table is absent,
                // null is returned.
                throw new Exception("Query not found !!!");
            }
        }
        return query;
    }

    public DataObject getReportScheduleMappingDO(Long reportId) throws Exception {
        // A null reportId returns an empty data object, not a query result.
        DataObject reportScheduleMappingDO = ResourcesUtil.getInstance().constructDataObject();
        if (reportId != null) {
            Criteria c = new Criteria(Column.getColumn("ReportScheduleMapping", "REPORTID"), reportId, 0);
            reportScheduleMappingDO = ResourcesUtil.getInstance().get("ReportScheduleMapping", c);
        }

        return reportScheduleMappingDO;
    }
    
    public String changeMSSQLCompatibleSQLQuery(String query) throws Exception{
		try {
			if (isSQLFunctionsAlreadyCreated()){
				// Apply this once per query. \b also matches between the dot and the name in
				// dbo.HOUR, so a second pass would add the prefix again.
				query = query.replaceAll("\\bFROM_UNIXTIME", "dbo.FROM_UNIXTIME");
				query = query.replaceAll("\\bHOUR", "dbo.HOUR");
				query = query.replaceAll("\\bMINUTE", "dbo.MINUTE");
				query = query.replaceAll("\\bDATE_FORMAT", "dbo.DATE_FORMAT");
			}
			// Concat runs before coalesce. Concat turns every comma inside its span into "+",
			// including commas of a nested coalesce, and the coalesce pass turns them back. For
			// example, concat(a, coalesce(b, c)) becomes (a+ coalesce(b+ c)) and then (a+
			// ISNULL_TMP(b, c)).
			while (query.toLowerCase().indexOf("concat") >= 0) {
				query = convertToMSSQLConcat(query, "concat");
			}
			while (query.toLowerCase().indexOf("coalesce") >= 0) {
				query = convertToMSSQLConcat(query, "coalesce");
			}
            
            // ISNULL_TMP stands in for coalesce so the coalesce loop above stops finding matches
            // and ends; it becomes COALESCE only after both loops are done.
            query = query.replace("ISNULL_TMP", "COALESCE");
            // The concat pass also turns the comma before a DATE_FORMAT pattern inside a concat
            // into "+"; this restores it.
            if (query.indexOf("+ '%a %b %d %Y'")>0){
                   query = query.replaceAll("\\+ '%a %b %d %Y'", ", '%a %b %d %Y'");
             }
			return query;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

    // Rewrites the first concat(...) into "+" concatenation, or the first coalesce(...) into a placeholder call
    private String convertToMSSQLConcat(String sql, String replaceStr) throws Exception {
		int concatStartIndex = StringUtil.getInstance().getIndex(sql,
				replaceStr, "first", "start");
		if (concatStartIndex < 0) {
			return sql;
		}
		// Scanning starts just past the keyword: 6 is the length of "concat" and 8 of "coalesce".
		int startIndex = 6;
		String tmp = sql.substring(concatStartIndex, sql.length());
		if ("coalesce".equals(replaceStr)) {
			startIndex = 8;
		}

		int size = tmp.length();
		int open = 0;
		// Spaces are skipped. The span ends at the first non-space character where the parenthesis
		// count is back to zero, so nested calls stay inside it.
		for (int i = startIndex; i < size; i++) {
			if (tmp.charAt(i) == ' ') {
				continue;
			} else if (tmp.charAt(i) == '(') {
				open++;
			} else if (tmp.charAt(i) == ')') {
				open--;
			}
			if (open == 0) {
				String concatStr = sql.substring(concatStartIndex,
						concatStartIndex + i + 1);
				String modifiedStr = concatStr;
				if ("concat".equals(replaceStr)) {
					modifiedStr = modifiedStr.replaceAll("(?i)concat", "")
							.replace(",", "+");
				} else {
					modifiedStr = modifiedStr.replaceAll("(?i)coalesce",
							"ISNULL_TMP").replace("+", ",");
				}
				// String.replace changes every identical copy of the span in the query, not just
				// the first.
				sql = sql.replace(concatStr, modifiedStr);
				return sql;
			}
		}
		return sql;
	}

    public boolean isSQLFunctionsAlreadyCreated() throws Exception {
		// A cached true skips the database. The DB-backed branch below does not add a value to the
		// cache after it creates the functions, so the next call reads the row and caches it.
		Boolean isCreated = (Boolean)CacheManager.getCacheRepository()
                                .getFromCache("MSFUNCTIONCREATED", new ArrayList(),true);
                    
                if(isCreated == null){
			Criteria cri = new Criteria(Column.getColumn("ReportModuleConfiguration", "CATEGORY"), "MSSQLDB", 0);
			cri = cri.and(Column.getColumn("ReportModuleConfiguration", "PARAMETER"), "FUNCTIONS", 0);
			DataObject dObj = DataAccessUtil.getInstance().get("ReportModuleConfiguration", cri);
			Row reportConfigRow = dObj.getRow("ReportModuleConfiguration");
			Boolean paramValue = ((reportConfigRow != null) ? Boolean.valueOf(reportConfigRow.get("PARAMVALUE").toString())
					: false);
			// When the row is missing or not TRUE, the functions are created first and the row is
			// then written as TRUE. If no row exists it is added, otherwise it is updated. When
			// the cache is empty, every path that does not throw returns true.
			if (paramValue){
	                            isCreated = true;
                                    CacheManager.getCacheRepository().addToCache("MSFUNCTIONCREATED", isCreated, new ArrayList());
                                } else {
	    		createMSSQLFunctions();
				Boolean isAdd = false;
				if (reportConfigRow == null) {
					reportConfigRow = new Row("ReportModuleConfiguration");
					isAdd = true;
				}
				reportConfigRow.set("CATEGORY", "MSSQLDB");
				reportConfigRow.set("PARAMETER", "FUNCTIONS");
				reportConfigRow.set("PARAMVALUE", "TRUE");
				if (isAdd) {
					dObj.addRow(reportConfigRow);
					MDHSettings.getInstance().addAllHelpdeskData(dObj);
				} else {
					dObj.updateRow(reportConfigRow);
					MDHSettings.getInstance().updateAllHelpdeskData(dObj);
				}
                                isCreated=true;
             		}
                }
		return isCreated;
	}

/**
 * Report helper with no fields, so each call works only from the cache, the
 * ReportModuleConfiguration table and the database.
 */

	/**
	 * Makes sure the PostgreSQL helper functions exist, creating them at most once per stored
	 * flag. Any value it computes itself is true; it returns early only when the cache already
	 * holds a value.
	 */
	public boolean isPOSTGRESQLFunctionsAlreadyCreated() throws Exception {
		Boolean isCreated = (Boolean) CacheManager.getCacheRepository().getFromCache("POSTGRESFUNCTIONCREATED",
				new ArrayList(), true);
		if (isCreated == null) {
			Criteria cri = new Criteria(Column.getColumn("ReportModuleConfiguration", "CATEGORY"), "POSTGRESQLDB",
					0);
			cri = cri.and(Column.getColumn("ReportModuleConfiguration", "PARAMETER"), "FUNCTIONS",
					0);
			DataObject dObj = DataAccessUtil.getInstance().get("ReportModuleConfiguration", cri);
			Row globalConfigRow = dObj.getRow("ReportModuleConfiguration");
			Boolean paramValue = globalConfigRow != null
					? Boolean.valueOf(globalConfigRow.get("PARAMVALUE").toString()).booleanValue()
					: false;

			if (paramValue) {
				isCreated = true;
				// Only this branch fills the cache. After a fresh creation the flag is stored in
				// the table only, and the next call finds it there and caches it.
				CacheManager.getCacheRepository().addToCache("POSTGRESFUNCTIONCREATED", isCreated, new ArrayList<>());
			} else {
				// The functions are created before the flag is written, so an exception thrown
				// from here leaves no flag and the next call tries again. A failure on a single
				// function is caught inside and does not stop the flag being set.
				createPOSTGRESQLFunctions();
				Boolean isAdd = false;
				if (globalConfigRow == null) {
					globalConfigRow = new Row("ReportModuleConfiguration");
					isAdd = true;
				}
				globalConfigRow.set("CATEGORY", "POSTGRESQLDB");
				globalConfigRow.set("PARAMETER", "FUNCTIONS");
				globalConfigRow.set("PARAMVALUE", "TRUE");
				// A new row goes through addRow with the matching MDHSettings add call. An
				// existing row with a false value goes through updateRow and the update call.
				if (isAdd) {
					dObj.addRow(globalConfigRow);
					MDHSettings.getInstance().addAllHelpdeskData(dObj);
				} else {
					dObj.updateRow(globalConfigRow);
					MDHSettings.getInstance().updateAllHelpdeskData(dObj);
				}
				isCreated = true;
			}
		}
		return isCreated;

	}

	// Drops and recreates each PostgreSQL helper function; a failure on one function is logged and skipped.
	private void createPOSTGRESQLFunctions() throws Exception {
		// These statements define from_unixtime, unix_timestamp, hour, minute and date_format on
		// PostgreSQL, with the same names as the MySQL functions. from_unixtime takes seconds
		// since the epoch and casts to timestamp in the session time zone, so 3600 gives one hour
		// past the epoch.
		String fromUnixTime = "CREATE FUNCTION from_unixtime(bigint) RETURNS TIMESTAMP AS 'SELECT to_timestamp($1)::timestamp' LANGUAGE SQL";
		String unixTimeStamp = "CREATE FUNCTION unix_timestamp(TIMESTAMP) RETURNS BIGINT AS 'SELECT EXTRACT(EPOCH FROM $1)::bigint' LANGUAGE SQL";
		String hour = "CREATE FUNCTION HOUR (TIMESTAMP) RETURNS DOUBLE PRECISION AS 'SELECT EXTRACT(HOUR FROM $1)' LANGUAGE SQL";
		String minute = "CREATE FUNCTION MINUTE(TIMESTAMP) RETURNS DOUBLE PRECISION AS 'SELECT EXTRACT(MINUTE FROM $1)' LANGUAGE SQL";
		// The text argument is ignored. The output always uses the 'Mon DD, YYYY' pattern.
		String dateformat = "CREATE FUNCTION DATE_FORMAT (TIMESTAMP, text) RETURNS text AS 'SELECT to_char($1,text ''Mon DD, YYYY'')' LANGUAGE SQL";
		// The GC functions read current_setting('sdp.helpdeskid'), so the session must set it
		// before calling them; PostgreSQL raises an error if it is undefined. Rows with no
		// RESOURCES match fail the helpdeskid test and are dropped. In PostgreSQL, || with any
		// NULL column gives NULL, and array_to_string skips NULLs, so an entry with a null field
		// vanishes. With no rows the function returns NULL. Example: CAPACITY 536870912000 /
		// 1073741824 gives "500 GB;" followed by model, serial and maker.
		String driveDetails = "CREATE FUNCTION GCDriveDetails(bigint) returns varchar as $$ select array_to_string(array_agg(DISTINCT( CEIL(hd.CAPACITY/(1024*1024*1024)) || ' GB' || ';' || hd.MODELNUMBER || ';' || hd.SERIALNUMBER || ';' || hd.MANUFACTURER)),E'\n')  from HardDiskInfo hd LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = hd.workstationid where hd.workstationid = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		// Each entry already spans several lines. Since entries are also joined with newlines,
		// entry boundaries cannot be told apart from the text alone.
		String monitorDetails = "CREATE FUNCTION GCMonitorDetails (bigint) returns varchar as $$ select array_to_string( array_agg(\tDISTINCT('Type : ' || moni.MONITORTYPE || E'\nResolution : ' || moni.MAXRESOLUTION || E'\nManufacturer : ' || moni.MANUFACTURER || E'\nSerial No : ' || moni.SERIALNUMBER )),E'\n') from MonitorInfo moni LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = moni.workstationid where moni.workstationid = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		String keyboardDetails = "CREATE FUNCTION GCKeyboardDetails (bigint) returns varchar as $$ SELECT array_to_string( array_agg(DISTINCT( kinf.KEYBOARDTYPE || ';' || kinf.MANUFACTURER || ';' || kinf.KEYBOARDSERIALNUMBER )),E'\n') FROM KeyboardInfo kinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = kinf.workstationid where kinf.workstationid = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		String processorDetails = "CREATE FUNCTION GCProcessorDetails(bigint) returns varchar as $$ select array_to_string(array_agg(DISTINCT(pinf.CPUNAME ||';'||  pinf.SPEED || ';' || pinf.VENDOR || ';' || pinf.CPUMODEL || ';' || pinf.NUMBEROFCORES)),E'\n')  from processorinfo pinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = pinf.workstationid where pinf.workstationid = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		String softwareDetails = "CREATE FUNCTION  GCSoftwareDetails(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(slist.SOFTWARENAME)),E'\n') FROM SoftwareInfo sinf LEFT JOIN SoftwareList slist ON sinf.SOFTWAREID = slist.SOFTWAREID WHERE sinf.WORKSTATIONID = $1 and slist.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		String newtowkinfo = "CREATE FUNCTION  GCNETWORKINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(  netinf.MACADDRESS || ';' ||  netinf.IPADDRESS || ';' || netinf.NICNAME  ||  ';' || netinf.IS_DHCP  ||  ';' || netinf.DHCPSERVER || ';' || netinf.NETWORK  )),E'\n') FROM NETWORKINFO netinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = netinf.workstationid WHERE netinf.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		String processorinfo = "CREATE FUNCTION  GCPROCESSORINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(prinf.CPUNAME || ';'|| prinf.CPUSTEPPING||';'|| prinf.VENDOR||';'||prinf.CPUSERIALNUMBER||';'||prinf.SPEED||';'||prinf.NUMBEROFCORES)),E'\n') FROM PROCESSORINFO prinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = prinf.workstationid WHERE prinf.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		String memorymoduleinfo = "CREATE FUNCTION  GCMEMORYMODULEINFO(bigint) returns varchar as $$ SELECT array_to_string( array_agg(DISTINCT(mminfo.SOCKETLABEL ||';'||mminfo.CAPACITY||';'|| mminfo.NAME ||';'||mminfo.BANKLABEL||';'||mminfo.MEMORYTYPE)),E'\n') FROM MEMORYMODULEINFO mminfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = mminfo.workstationid  WHERE mminfo.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		String harddiskinfo = "CREATE FUNCTION  GCHARDDISKINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(HARDDISKINFO.MODELNUMBER ||';'||HARDDISKINFO.SERIALNUMBER||';'||HARDDISKINFO.CAPACITY )),E'\n') FROM HARDDISKINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID =  HARDDISKINFO.WORKSTATIONID WHERE HARDDISKINFO.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		String driveinfo = "CREATE FUNCTION  GCDRIVEINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(DRIVEINFO.DRIVENAME ||';'||DRIVEINFO.DRIVETYPE||';'||DRIVEINFO.FILESYSTEM||';'||DRIVEINFO.SERIALNUMBER||';'||DRIVEINFO.CAPACITY||';'||DRIVEINFO.FREESPACE)),E'\n') FROM DRIVEINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = DRIVEINFO.WORKSTATIONID WHERE DRIVEINFO.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		String physicaldriveinfo = "CREATE FUNCTION  GCPHYSICALDRIVEINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(PHYSICALDRIVEINFO.DRIVENAME ||';'||PHYSICALDRIVEINFO.DESCRIPTION||';'||PHYSICALDRIVEINFO.MANUFACTURER||';'||PHYSICALDRIVEINFO.DRIVERVERSION||';'||PHYSICALDRIVEINFO.DRIVERPROVIDER)),E'\n') FROM PHYSICALDRIVEINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = PHYSICALDRIVEINFO.workstationid  WHERE PHYSICALDRIVEINFO.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int);$$ LANGUAGE SQL;";
		String printerinfo = "CREATE FUNCTION  GCPRINTERINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(PRINTERINFO.PRINTERNAME ||';'||PRINTERINFO.SERVERNAME||';'||PRINTERINFO.PRINTERMODEL||';'||PRINTERINFO.PRINTERTYPE||';'||PRINTERINFO.ISDEFAULTPRINTER||';'||PRINTERINFO.PRINTERLOCATION)),E'\n') FROM PRINTERINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = printerinfo.workstationid WHERE PRINTERINFO.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int);$$ LANGUAGE SQL;";
		String portinfo = "CREATE FUNCTION  GCPORTINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(portinfo.PORTNAME ||';'||portinfo.PORTSTATUS)),E'\n') FROM PORTINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = portinfo.workstationid WHERE portinfo.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		String usbinfo = "CREATE FUNCTION  GCUSBINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(USBNAME)),E'\n') FROM USBINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = USBINFO.WORKSTATIONID WHERE USBINFO.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		String contractdetails = "CREATE FUNCTION  GCCONTRACTDETAILS(bigint) returns varchar as $$ "
				+ "SELECT array_to_string( array_agg("
				+ "DISTINCT(MAINTENANCECONTRACT.CONTRACTNAME||';'||VENDORDEFINITION.NAME||';'||"
				+ " MAINTENANCECONTRACT.FROMDATE ||';'||MAINTENANCECONTRACT.TODATE)),E'\n')"
				+ "  FROM CONTRACTDETAILS LEFT JOIN MAINTENANCECONTRACT ON "
				+ "CONTRACTDETAILS.CONTRACTID=MAINTENANCECONTRACT.CONTRACTID "
				+ "LEFT JOIN VENDORDEFINITION ON MAINTENANCECONTRACT.MAINTENANCEVENDOR=VENDORDEFINITION.VENDORID "
				+ " WHERE CONTRACTDETAILS.RESOURCEID = $1 and MAINTENANCECONTRACT.helpdeskid = cast(current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		String resourcecost = "CREATE FUNCTION  GCRESOURCECOST(bigint) returns varchar as $$ "
				+ " SELECT array_to_string( array_agg(DISTINCT(RESOURCECOST.COST ||';'||"
				+ "RESOURCECOST.DATE ||';'||RESOURCECOST.DESCRIPTION||';'||RESOURCECOSTFACTOR.COSTFACTORDESC)),E'\n')"
				+ " FROM RESOURCECOST LEFT JOIN RESOURCECOSTFACTOR "
				+ "ON RESOURCECOSTFACTOR.RESOURCECOSTFACTORID=RESOURCECOST.RESOURCECOSTFACTORID "
				+ "LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = resourcecost.resourceid "
				+ "WHERE RESOURCECOST.RESOURCEID = $1 and resources.helpdeskid = cast(current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		String softwareinfo = "CREATE FUNCTION  GCSOFTWAREINFO(bigint) returns varchar as $$ "
				+ " SELECT array_to_string( array_agg(DISTINCT(SOFTWARELIST.SOFTWARENAME||';'||SOFTWAREINFO.FILEVERSION||';'||"
				+ "SOFTWARETYPE.SOFTWARETYPE||';'||SOFTWARECATEGORY.SOFTWARECATEGORY )),E'\n')"
				+ " FROM SOFTWAREINFO LEFT JOIN SOFTWARELIST ON SOFTWARELIST.SOFTWAREID=SOFTWAREINFO.SOFTWAREID "
				+ "LEFT JOIN SOFTWARETYPE ON SOFTWARETYPE.SOFTWARETYPEID=SOFTWARELIST.SOFTWARETYPEID "
				+ "LEFT JOIN SOFTWARECATEGORY ON SOFTWARECATEGORY.SOFTWARECATEGORYID=SOFTWARELIST.SOFTWARECATEGORYID "
				+ "WHERE SOFTWAREINFO.WORKSTATIONID = $1 and softwarelist.helpdeskid = cast(current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";

		Connection conn = null;
		Statement stmt = null;
		try {
			RelationalAPI.getInstance();
			conn = DBUtilities.getInstance().getConnection("Get SQL columns");
			stmt = conn.createStatement();
			// CREATE FUNCTION has no OR REPLACE, so it fails if the function already exists. That
			// is why each drop runs first. The drop's argument types must match the create's
			// signature, or the old overload stays and the create errors. Each pair has its own
			// try, so one failure does not stop the rest. A failed create after a successful drop
			// leaves that function absent.
			try {
				stmt.executeUpdate("drop function if exists from_unixtime(bigint)");
				stmt.executeUpdate(fromUnixTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stmt.executeUpdate("drop function if exists unix_timestamp(timestamp)");
				stmt.executeUpdate(unixTimeStamp);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stmt.executeUpdate("drop function if exists hour(timestamp)");
				stmt.executeUpdate(hour);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stmt.executeUpdate("drop function if exists minute(timestamp)");
				stmt.executeUpdate(minute);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stmt.executeUpdate("drop function if exists date_format(timestamp,text)");
				stmt.executeUpdate(dateformat);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stmt.executeUpdate("drop function if exists GCDriveDetails(bigint)");
				stmt.executeUpdate(driveDetails);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stmt.executeUpdate("drop function if exists GCMonitorDetails(bigint)");
				stmt.executeUpdate(monitorDetails);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stmt.executeUpdate("drop function if exists GCKeyboardDetails(bigint)");
				stmt.executeUpdate(keyboardDetails);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stmt.executeUpdate("drop function if exists GCProcessorDetails(bigint)");
				stmt.executeUpdate(processorDetails);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stmt.executeUpdate("drop function if exists GCSoftwareDetails(bigint)");
				stmt.executeUpdate(softwareDetails);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				stmt.executeUpdate("drop function if exists GCNETWORKINFO(bigint)");
				stmt.executeUpdate(newtowkinfo);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				stmt.executeUpdate("drop function if exists GCPROCESSORINFO(bigint)");
				stmt.executeUpdate(processorinfo);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				stmt.executeUpdate("drop function if exists GCMEMORYMODULEINFO(bigint)");
				stmt.executeUpdate(memorymoduleinfo);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				stmt.executeUpdate("drop function if exists GCHARDDISKINFO(bigint)");
				stmt.executeUpdate(harddiskinfo);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				stmt.executeUpdate("drop function if exists GCDRIVEINFO(bigint)");
				stmt.executeUpdate(driveinfo);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				stmt.executeUpdate("drop function if exists GCPHYSICALDRIVEINFO(bigint)");
				stmt.executeUpdate(physicaldriveinfo);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				stmt.executeUpdate("drop function if exists GCPRINTERINFO(bigint)");
				stmt.executeUpdate(printerinfo);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				stmt.executeUpdate("drop function if exists GCPORTINFO(bigint)");
				stmt.executeUpdate(portinfo);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				stmt.executeUpdate("drop function if exists GCUSBINFO(bigint)");
				stmt.executeUpdate(usbinfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				stmt.executeUpdate("drop function if exists GCCONTRACTDETAILS(bigint)");
				stmt.executeUpdate(contractdetails);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				stmt.executeUpdate("drop function if exists GCRESOURCECOST(bigint)");
				stmt.executeUpdate(resourcecost);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stmt.executeUpdate("drop function if exists GCSOFTWAREINFO(bigint)");
				stmt.executeUpdate(softwareinfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// The statement is closed before its connection, and both are closed on every path.
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}

	}

/**
 * Installs the SQL Server views and functions that report queries call. All the DDL runs through
 * one statement on one connection.
 */

    /*
     * Creates the SQL Server views and functions used by the reports. Each object is
     * dropped and recreated on its own, so one failure does not stop the others.
     */
    public void createMSSQLFunctions() throws Exception {
        // dd is the server's current local time minus UTC, in seconds. For example, it is 19800 at
        // UTC+5:30 and -18000 at UTC-5. Any function that needs the offset reads it from this
        // single-row view.
        String dateDiff = "CREATE VIEW sdp_DateDiff as select datediff(s,GETUTCDATE() ,getdate()) as dd"; //NO I18N
        // Adds the epoch seconds to 1970-01-01 and then adds the server's UTC offset from
        // sdp_DateDiff, so the result is server local time. With an offset of 19800 seconds, an
        // input of 0 returns 05:30 on the epoch day, and 3600 returns 06:30.
        String fromUnixTime = "CREATE FUNCTION from_unixtime (@dateValue bigint) RETURNS DATETIME AS BEGIN RETURN dateadd(s,(select dd from sdp_DateDiff) + (@dateValue),'1970-01-01 00:00:00') END"; //NO I18N
        // This is the inverse of from_unixtime. It parses the string as server local time, counts
        // the seconds from the epoch and subtracts the same offset. With an offset of 19800, the
        // string for 05:30 on the epoch day gives 0. The argument holds at most 25 characters and
        // must be text that CAST can read as DATETIME.
        String unixTimeStamp = "CREATE FUNCTION unix_timestamp (@dateString varchar(25)) RETURNS bigint AS BEGIN RETURN datediff(s, CAST('1970-01-01' AS DATETIME),CAST(@dateString AS DATETIME)) - (select dd from sdp_DateDiff) END"; //NO I18N
        // Returns the hour of the given datetime, from 0 to 23. MINUTE below returns the minute,
        // from 0 to 59. Both return NULL for a NULL input.
        String hour = "CREATE FUNCTION HOUR (@dateValue datetime) RETURNS INTEGER AS BEGIN RETURN datepart(hh,@dateValue) END"; //NO I18N
        String minute = "CREATE FUNCTION MINUTE (@dateValue datetime) RETURNS INTEGER AS BEGIN RETURN datepart(mi,@dateValue) END"; //NO I18N
        // Always converts with CONVERT style 107, which gives month abbreviation, day and year in
        // "Mon dd, yyyy" form. That is exactly 12 characters, so it fits NVARCHAR(12).
        String dateformat = "CREATE FUNCTION DATE_FORMAT (@date DATETIME, @format varchar(25)) RETURNS NVARCHAR(12) "+ 
                            "AS BEGIN RETURN CONVERT(NVARCHAR(12),@date,107) END"; //NO I18N
        // Builds one text block per disk. FOR XML PATH('') joins the rows, each of which starts
        // with CHAR(10), and STUFF(...,1,1,'') removes the first of those characters. DISTINCT
        // drops identical blocks. A row is skipped when its capacity is NULL or 0 and all three
        // text fields are NULL or empty. Any single missing field shows as '-'. Capacity is
        // divided by 1024^3 and rounded up, so 500107862016 gives 465.76 and shows as 466 GB. The
        // 1024.0 literals keep the division decimal so that CEILING has a fraction to round. When
        // no row qualifies, NULLIF turns the empty result into NULL. This also happens when
        // HELPDESKID is not set in SESSION_CONTEXT, because the comparison with NULL matches no
        // row.
        String driveDetails = "CREATE FUNCTION GCDriveDetails(@workstationId BIGINT) "+
				"RETURNS NVARCHAR(MAX) "+
				"AS BEGIN "+
				"DECLARE @result NVARCHAR(MAX) "+
				"SELECT @result = STUFF(("+
				"SELECT DISTINCT CHAR(10) + "+
				"'Capacity : ' + "+
				"CASE WHEN hd.CAPACITY IS NULL OR hd.CAPACITY = 0 THEN '-' "+
				"ELSE CAST(CEILING(hd.CAPACITY / (1024.0*1024.0*1024.0)) AS VARCHAR(20)) + ' GB' END "+
				"+ CHAR(10) + "+
				"'Model : ' + ISNULL(NULLIF(hd.MODELNUMBER, ''), '-') + "+
				"CHAR(10) + 'Serial No : ' + ISNULL(NULLIF(hd.SERIALNUMBER, ''), '-') + "+
				"CHAR(10) + 'Manufacturer : ' + ISNULL(NULLIF(hd.MANUFACTURER, ''), '-') + "+
				"CHAR(10) "+
				"FROM HardDiskInfo hd "+
				"INNER JOIN Resources r ON hd.WORKSTATIONID = r.RESOURCEID "+
				"WHERE hd.WORKSTATIONID = @workstationId "+
				"AND r.HELPDESKID = CONVERT(INT, SESSION_CONTEXT(N'HELPDESKID')) "+
				"AND ((hd.CAPACITY IS NOT NULL AND hd.CAPACITY <> 0) "+
				"OR NULLIF(hd.MODELNUMBER, '') IS NOT NULL "+
				"OR NULLIF(hd.SERIALNUMBER, '') IS NOT NULL "+
				"OR NULLIF(hd.MANUFACTURER, '') IS NOT NULL) "+
				"FOR XML PATH('')), 1, 1, '') "+
				"RETURN NULLIF(@result, '') "+
				"END";
        // This has the same shape as GCDriveDetails, but for monitors. A row is listed only when
        // at least one of type, resolution, manufacturer or serial number is non-empty, and any
        // empty field shows as '-'. With no qualifying row, the result is NULL.
        String monitorDetails = "CREATE FUNCTION GCMonitorDetails(@workstationId BIGINT) "+
				"RETURNS NVARCHAR(MAX) "+
				"AS BEGIN "+
				"DECLARE @result NVARCHAR(MAX) "+
				"SELECT @result = STUFF(("+
				"SELECT DISTINCT CHAR(10) + "+
				"'Type : ' + ISNULL(NULLIF(moni.MONITORTYPE, ''), '-') + "+
				"CHAR(10) + 'Resolution : ' + ISNULL(NULLIF(moni.MAXRESOLUTION, ''), '-') + "+
				"CHAR(10) + 'Manufacturer : ' + ISNULL(NULLIF(moni.MANUFACTURER, ''), '-') + "+
				"CHAR(10) + 'Serial No : ' + ISNULL(NULLIF(moni.SERIALNUMBER, ''), '-') + "+
				"CHAR(10) "+
				"FROM MonitorInfo moni "+
				"INNER JOIN Resources r ON moni.WORKSTATIONID = r.RESOURCEID "+
				"WHERE moni.WORKSTATIONID = @workstationId "+
				"AND r.HELPDESKID = CONVERT(INT, SESSION_CONTEXT(N'HELPDESKID')) "+
				"AND (NULLIF(moni.MONITORTYPE, '') IS NOT NULL "+
				"OR NULLIF(moni.MAXRESOLUTION, '') IS NOT NULL "+
				"OR NULLIF(moni.MANUFACTURER, '') IS NOT NULL "+
				"OR NULLIF(moni.SERIALNUMBER, '') IS NOT NULL) "+
				"FOR XML PATH('')), 1, 1, '') "+
				"RETURN NULLIF(@result, '') "+
				"END";
        // This has the same shape as GCDriveDetails, but for keyboards, with three fields. A row
        // needs at least one of type, serial number or manufacturer to be non-empty.
        String keyboardDetails = "CREATE FUNCTION GCKeyboardDetails(@workstationId BIGINT) "+
				"RETURNS NVARCHAR(MAX) "+
				"AS BEGIN "+
				"DECLARE @result NVARCHAR(MAX) "+
				"SELECT @result = STUFF(("+
				"SELECT DISTINCT CHAR(10) + "+
				"'Type : ' + ISNULL(NULLIF(kinf.KEYBOARDTYPE, ''), '-') + "+
				"CHAR(10) + 'Serial No : ' + ISNULL(NULLIF(kinf.KEYBOARDSERIALNUMBER, ''), '-') + "+
				"CHAR(10) + 'Manufacturer : ' + ISNULL(NULLIF(kinf.MANUFACTURER, ''), '-') + "+
				"CHAR(10) "+
				"FROM KeyboardInfo kinf "+
				"INNER JOIN Resources r ON kinf.WORKSTATIONID = r.RESOURCEID "+
				"WHERE kinf.WORKSTATIONID = @workstationId "+
				"AND r.HELPDESKID = CONVERT(INT, SESSION_CONTEXT(N'HELPDESKID')) "+
				"AND (NULLIF(kinf.KEYBOARDTYPE, '') IS NOT NULL "+
				"OR NULLIF(kinf.KEYBOARDSERIALNUMBER, '') IS NOT NULL "+
				"OR NULLIF(kinf.MANUFACTURER, '') IS NOT NULL) "+
				"FOR XML PATH('')), 1, 1, '') "+
				"RETURN NULLIF(@result, '') "+
				"END";
        // Speed shows '-' when it is NULL or blank after trimming; otherwise ' (GHz)' is appended.
        // A NULL core count shows '-'. A row is listed when any of name, speed, vendor, model or
        // core count is present.
        String processorDetails = "CREATE FUNCTION GCProcessorDetails(@workstationId BIGINT) "+
				"RETURNS NVARCHAR(MAX) "+
				"AS BEGIN "+
				"DECLARE @result NVARCHAR(MAX) "+
				"SELECT @result = STUFF(("+
				"SELECT DISTINCT CHAR(10) + "+
				"'Name : ' + ISNULL(NULLIF(pinf.CPUNAME, ''), '-') + "+
				"CHAR(10) + 'Speed : ' + "+
				"CASE WHEN pinf.SPEED IS NULL OR LTRIM(RTRIM(CAST(pinf.SPEED AS VARCHAR(20)))) = '' THEN '-' "+
				"ELSE CAST(pinf.SPEED AS VARCHAR(20)) + ' (GHz)' END + CHAR(10) + "+
				"'Vendor : ' + ISNULL(NULLIF(pinf.VENDOR, ''), '-') + "+
				"CHAR(10) + 'Model : ' + ISNULL(NULLIF(pinf.CPUMODEL, ''), '-') + "+
				"CHAR(10) + 'No Of Cores : ' + ISNULL(CAST(pinf.NUMBEROFCORES AS VARCHAR(20)), '-') + "+
				"CHAR(10) "+
				"FROM ProcessorInfo pinf "+
				"INNER JOIN Resources r ON pinf.WORKSTATIONID = r.RESOURCEID "+
				"WHERE pinf.WORKSTATIONID = @workstationId "+
				"AND r.HELPDESKID = CONVERT(INT, SESSION_CONTEXT(N'HELPDESKID')) "+
				"AND (NULLIF(pinf.CPUNAME, '') IS NOT NULL "+
				"OR pinf.SPEED IS NOT NULL "+
				"OR NULLIF(pinf.VENDOR, '') IS NOT NULL "+
				"OR NULLIF(pinf.CPUMODEL, '') IS NOT NULL "+
				"OR pinf.NUMBEROFCORES IS NOT NULL) "+
				"FOR XML PATH('')), 1, 1, '') "+
				"RETURN NULLIF(@result, '') "+
				"END";
        // Accumulates one name per row into @result. COALESCE leaves the first name without a
        // prefix and puts CR LF before each later one, so three rows give "a CR LF b CR LF c".
        // With no matching rows, @result stays NULL. The result is capped at NVARCHAR(2000).
        String softwareDetails = "CREATE FUNCTION GCSoftwareDetails(@ID AS BIGINT) "+
                            "RETURNS NVARCHAR(2000) AS BEGIN "+
                            "DECLARE @result NVARCHAR(2000) "+
                            "      SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + slist.SOFTWARENAME  "+
                            "FROM SoftwareInfo sinf LEFT JOIN SoftwareList slist ON sinf.SOFTWAREID = slist.SOFTWAREID "+
                            "WHERE sinf.WORKSTATIONID = @ID and slist.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) "+
                            "RETURN @result END"; //NO I18N	
        // Produces one line per adapter, with lines separated by LF. Each line holds the fields
        // MAC;IP;NIC name;DHCP flag;DHCP server;network. Here the help desk condition is part of
        // the join to RESOURCES rather than the WHERE clause.
        String newtowkinfo = "CREATE FUNCTION GCNETWORKINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                           "DECLARE @result VARCHAR(2000) "+ 
                           "SELECT @result = COALESCE(@result + CHAR(10), '') + ninfo.MACADDRESS +';'+ninfo.IPADDRESS+';'+ "+
                           "ninfo.NICNAME+';'+ninfo.IS_DHCP+';'+ninfo.DHCPSERVER+';'+ninfo.NETWORK "+
                           "FROM NETWORKINFO ninfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = ninfo.WORKSTATIONID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) "+
                           "WHERE ninfo.WORKSTATIONID = @ID "+
                           "RETURN @result END"; //NO I18N
        // Produces one line per processor with the fields name;stepping;vendor;serial;speed;cores.
        // Speed and cores are cast to text first because + between a number and a string is not
        // string concatenation.
        String processorinfo = "CREATE FUNCTION GCPROCESSORINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + proceinfo.CPUNAME +';'+proceinfo.CPUSTEPPING+';'+ "+
                               "proceinfo.VENDOR+';'+proceinfo.CPUSERIALNUMBER+';'+CAST(proceinfo.SPEED AS VARCHAR(100))+';'+CAST(proceinfo.NUMBEROFCORES AS VARCHAR(50)) "+
                               "FROM PROCESSORINFO proceinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = proceinfo.WORKSTATIONID  "+
                               "WHERE proceinfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) "+
                               "RETURN @result END"; //NO I18N
        // Produces one line per module with the fields socket;capacity;name;bank;type. Capacity is
        // cast to text before it is joined.
        String memorymoduleinfo = "CREATE FUNCTION GCMEMORYMODULEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + mminfo.SOCKETLABEL +';'+CAST(mminfo.CAPACITY AS VARCHAR(100))+';'+ "+
                               "mminfo.NAME +';'+mminfo.BANKLABEL+';'+mminfo.MEMORYTYPE "+
                               "FROM MEMORYMODULEINFO mminfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = mminfo.WORKSTATIONID  "+
                               "WHERE mminfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) "+
                               "RETURN @result END"; //NO I18N
        // Produces one line per disk with the fields model;serial;capacity. Capacity is the raw
        // stored value here, not converted to GB.
        String harddiskinfo = "CREATE FUNCTION GCHARDDISKINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + hdiskinfo.MODELNUMBER +';'+hdiskinfo.SERIALNUMBER+';'+CAST(hdiskinfo.CAPACITY AS VARCHAR(100)) "+
                               "FROM HARDDISKINFO hdiskinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = hdiskinfo.WORKSTATIONID  "+
                               "WHERE hdiskinfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) "+
                               "RETURN @result END"; //NO I18N
        // Produces one line per logical drive with the fields name;type;file
        // system;serial;capacity;free space. Capacity and free space are raw stored values.
        String driveinfo = "CREATE FUNCTION GCDRIVEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + driveInfo.DRIVENAME +';'+driveInfo.DRIVETYPE+';'+driveInfo.FILESYSTEM++';'+driveInfo.SERIALNUMBER+';'+CAST(driveInfo.CAPACITY AS VARCHAR(100))+';'+CAST(driveInfo.FREESPACE AS VARCHAR(100)) "+
                               "FROM DRIVEINFO driveInfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = driveInfo.WORKSTATIONID "+
                               "WHERE driveInfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) "+
                               "RETURN @result END"; //NO I18N
        // Produces one line per physical drive with the fields
        // name;description;manufacturer;driver version;driver provider.
        String physicaldriveinfo = "CREATE FUNCTION GCPHYSICALDRIVEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + pdriveinfo.DRIVENAME +';'+pdriveinfo.DESCRIPTION+';'+pdriveinfo.MANUFACTURER+';'+pdriveinfo.DRIVERVERSION+';'+pdriveinfo.DRIVERPROVIDER "+
                               "FROM PHYSICALDRIVEINFO pdriveinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = pdriveinfo.WORKSTATIONID  "+
                               "WHERE pdriveinfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) "+
                               "RETURN @result END"; //NO I18N
        // Produces one line per printer with the fields name;server;model;type;default
        // flag;location.
        String printerinfo = "CREATE FUNCTION GCPRINTERINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + printinfo.PRINTERNAME +';'+printinfo.SERVERNAME+';'+printinfo.PRINTERMODEL+';'+printinfo.PRINTERTYPE+';'+printinfo.ISDEFAULTPRINTER+';'+printinfo.PRINTERLOCATION "+
                               "FROM PRINTERINFO printinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = printinfo.WORKSTATIONID  "+
                               "WHERE printinfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) "+
                               "RETURN @result END"; //NO I18N
        // Produces one line per port with the fields name;status.
        String portinfo = "CREATE FUNCTION GCPORTINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + portinfo.PORTNAME +';'+portinfo.PORTSTATUS "+
                               "FROM PORTINFO portinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = portinfo.WORKSTATIONID  "+
                               "WHERE portinfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) "+
                               "RETURN @result END"; //NO I18N
        // Produces one USB device name per line. The WHERE clause ends in a closing parenthesis
        // and RETURN follows directly with no space, which T-SQL accepts.
        String usbinfo = "CREATE FUNCTION GCUSBINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + usbinfo.USBNAME "+
                               "FROM USBINFO usbinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = usbinfo.WORKSTATIONID  "+
                               "WHERE usbinfo.WORKSTATIONID = @ID  and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID'))"
                               + "RETURN @result END"; //NO I18N
        // This one is keyed by RESOURCEID rather than WORKSTATIONID. The help desk filter is on
        // MAINTENANCECONTRACT. Each contract gives the fields name;vendor name;from date;to date.
        String contractdetails = "CREATE FUNCTION GCCONTRACTDETAILS(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + MAINTENANCECONTRACT.CONTRACTNAME+';'+VENDORDEFINITION.NAME+';'+CAST(MAINTENANCECONTRACT.FROMDATE AS VARCHAR(100))+';'+CAST(MAINTENANCECONTRACT.TODATE AS VARCHAR(100)) "+
                               "FROM CONTRACTDETAILS LEFT JOIN MAINTENANCECONTRACT ON CONTRACTDETAILS.CONTRACTID=MAINTENANCECONTRACT.CONTRACTID "+
                               "LEFT JOIN VENDORDEFINITION ON MAINTENANCECONTRACT.MAINTENANCEVENDOR=VENDORDEFINITION.VENDORID  "+
                               "WHERE CONTRACTDETAILS.RESOURCEID = @ID and  MAINTENANCECONTRACT.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) "+
                               "RETURN @result END"; //NO I18N
        // Produces one line per cost entry with the fields cost;date;description;cost factor. The
        // help desk filter comes from the joined RESOURCES row.
        String resourcecost = "CREATE FUNCTION GCRESOURCECOST(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') +CAST(RESOURCECOST.COST AS VARCHAR(200))+';'+CAST(RESOURCECOST.DATE AS VARCHAR(200))+';'+RESOURCECOST.DESCRIPTION+';'+RESOURCECOSTFACTOR.COSTFACTORDESC "+   
                               "FROM RESOURCECOST LEFT JOIN RESOURCECOSTFACTOR ON RESOURCECOSTFACTOR.RESOURCECOSTFACTORID=RESOURCECOST.RESOURCECOSTFACTORID "+
                               "LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = RESOURCECOST.RESOURCEID  "+ 
                               "WHERE RESOURCECOST.RESOURCEID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) "+
                               "RETURN @result END"; //NO I18N
        // Produces one line per installed software entry with the fields name;file
        // version;type;category. The help desk filter is on SOFTWARELIST.
        String softwareinfo = "CREATE FUNCTION GCSOFTWAREINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') +SOFTWARELIST.SOFTWARENAME+';'+SOFTWAREINFO.FILEVERSION+';'+SOFTWARETYPE.SOFTWARETYPE+';'+SOFTWARECATEGORY.SOFTWARECATEGORY "+       
                               "FROM SOFTWAREINFO LEFT JOIN SOFTWARELIST ON SOFTWARELIST.SOFTWAREID=SOFTWAREINFO.SOFTWAREID "+
                               "LEFT JOIN SOFTWARETYPE ON SOFTWARETYPE.SOFTWARETYPEID=SOFTWARELIST.SOFTWARETYPEID "+
                               "LEFT JOIN SOFTWARECATEGORY ON SOFTWARECATEGORY.SOFTWARECATEGORYID=SOFTWARELIST.SOFTWARECATEGORYID "+
                               "WHERE SOFTWAREINFO.WORKSTATIONID = @ID and SOFTWARELIST.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) "+
                               "RETURN @result END"; //NO I18N
            
        String dbVersion = DBUtilities.getInstance().getDbVersion();
        // This default applies when no version is reported. Because 10 is below 13, a null version
        // selects the context_info forms below.
        Long sqlVersion = 10L;
        if(dbVersion != null){
            // The first two characters of the version string are taken as the major version, so a
            // string starting with 15 gives 15. If those two characters are not digits, parseLong
            // throws NumberFormatException here, before any connection is opened, and no object is
            // created.
            sqlVersion = Long.parseLong(dbVersion.substring(0, 2));
        }
                
            // Below major version 13 SESSION_CONTEXT is not available, so the help desk id is read from context_info
            if(sqlVersion < 13){
                // These forms keep the same function names as the SESSION_CONTEXT forms. The IF
                // EXISTS drop further down therefore replaces whichever form an earlier run
                // installed, whichever side of 13 it was. Here the help desk id comes from the
                // context_info of the current session (@@SPID), converted to int. Lines in these
                // forms are separated by CR LF rather than LF.
                driveDetails = "CREATE FUNCTION GCDriveDetails(@ID AS BIGINT) "+
                                "RETURNS NVARCHAR(2000) AS BEGIN "+
                                "DECLARE @result NVARCHAR(2000) "+
                                "SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + "+
                                "'Capacity : ' + CAST(CEILING(hd.CAPACITY/(1024*1024*1024)) AS CHAR(6)) + 'GB' + "+
                                "CHAR(13) + CHAR(10) + 'Model : ' + hd.MODELNUMBER + "+
                                "CHAR(13) + CHAR(10) + 'Serial No : ' + hd.SERIALNUMBER + "+
                                "CHAR(13) + CHAR(10) + 'Manufacturer : ' + hd.MANUFACTURER "+                    
                                "FROM HardDiskInfo hd "+
                                "LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = hd.WORKSTATIONID "
                                + "WHERE WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) "+
                                "RETURN @result END";

                monitorDetails = "CREATE FUNCTION GCMonitorDetails(@ID AS BIGINT) "+
                                "RETURNS NVARCHAR(2000) AS BEGIN "+
                                "DECLARE @result NVARCHAR(2000) " +
                                "SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Type : ' + moni.MONITORTYPE + CHAR(13) + CHAR(10) + "+
                                "'Resolution : ' + moni.MAXRESOLUTION + CHAR(13) + CHAR(10) + 'Manufacturer : ' + moni.MANUFACTURER + "+
                                "CHAR(13) + CHAR(10) + 'Serial No : ' + moni.SERIALNUMBER "+    
                                "FROM MonitorInfo moni LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = moni.WORKSTATIONID  "+ 
                                "WHERE moni.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) "+
                                "RETURN @result END";
                                              
                keyboardDetails = "CREATE FUNCTION GCKeyboardDetails(@ID AS BIGINT) "+
                                    "RETURNS NVARCHAR(2000) AS BEGIN "+
                                    "DECLARE @result NVARCHAR(2000) "+
                                    "SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Type : ' + kinf.KEYBOARDTYPE + CHAR(13) + CHAR(10) + "+
                                    " 'Manufacturer : ' + kinf.MANUFACTURER + CHAR(13) + CHAR(10) + 'Serial No : ' + kinf.KEYBOARDSERIALNUMBER "+
                                    "FROM KeyboardInfo kinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = kinf.WORKSTATIONID "+
                                    "WHERE kinf.WORKSTATIONID = @ID  and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) "+
                                    "RETURN @result END";
                                                
                processorDetails = "CREATE FUNCTION GCProcessorDetails(@ID AS BIGINT) "+
                                    "RETURNS NVARCHAR(2000) AS BEGIN "+
                                    "DECLARE @result NVARCHAR(2000) "+
                                    "SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Name : ' + pinf.CPUNAME + CHAR(13) + CHAR(10) +  "+
                                    "'Speed : ' + CAST(pinf.SPEED AS CHAR(50)) + CHAR(13) + CHAR(10) + 'Vendor : ' + pinf.VENDOR +  CHAR(13) + CHAR(10) + "+
                                    "'Model : ' + pinf.CPUMODEL + CHAR(13) + CHAR(10) + 'No Of Cores : ' + CAST(pinf.NUMBEROFCORES AS CHAR) "+
                                    "FROM ProcessorInfo pinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = pinf.WORKSTATIONID  "+
                                    "WHERE pinf.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) "+
                                    "RETURN @result END";  
                
                softwareDetails = "CREATE FUNCTION GCSoftwareDetails(@ID AS BIGINT) "+
                                    "RETURNS NVARCHAR(2000) AS BEGIN "+
                                    "DECLARE @result NVARCHAR(2000) "+
                                    "      SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + slist.SOFTWARENAME  "+
                                    "FROM SoftwareInfo sinf LEFT JOIN SoftwareList slist ON sinf.SOFTWAREID = slist.SOFTWAREID "+
                                    "WHERE sinf.WORKSTATIONID = @ID and slist.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) "+
                                    "RETURN @result END"; //NO I18N	
                newtowkinfo = "CREATE FUNCTION GCNETWORKINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                           "DECLARE @result VARCHAR(2000) "+ 
                           "SELECT @result = COALESCE(@result + CHAR(10), '') + ninfo.MACADDRESS +';'+ninfo.IPADDRESS+';'+ "+
                           "ninfo.NICNAME+';'+ninfo.IS_DHCP+';'+ninfo.DHCPSERVER+';'+ninfo.NETWORK "+
                           "FROM NETWORKINFO ninfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = ninfo.WORKSTATIONID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) "+
                           "WHERE ninfo.WORKSTATIONID = @ID "+
                           "RETURN @result END"; //NO I18N
                processorinfo = "CREATE FUNCTION GCPROCESSORINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + proceinfo.CPUNAME +';'+proceinfo.CPUSTEPPING+';'+ "+
                               "proceinfo.VENDOR+';'+proceinfo.CPUSERIALNUMBER+';'+CAST(proceinfo.SPEED AS VARCHAR(100))+';'+CAST(proceinfo.NUMBEROFCORES AS VARCHAR(50)) "+
                               "FROM PROCESSORINFO proceinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = proceinfo.WORKSTATIONID  "+
                               "WHERE proceinfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) "+
                               "RETURN @result END"; //NO I18N
                memorymoduleinfo = "CREATE FUNCTION GCMEMORYMODULEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + mminfo.SOCKETLABEL +';'+CAST(mminfo.CAPACITY AS VARCHAR(100))+';'+ "+
                               "mminfo.NAME +';'+mminfo.BANKLABEL+';'+mminfo.MEMORYTYPE "+
                               "FROM MEMORYMODULEINFO mminfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = mminfo.WORKSTATIONID  "+
                               "WHERE mminfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) "+
                               "RETURN @result END"; //NO I18N
                harddiskinfo = "CREATE FUNCTION GCHARDDISKINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + hdiskinfo.MODELNUMBER +';'+hdiskinfo.SERIALNUMBER+';'+CAST(hdiskinfo.CAPACITY AS VARCHAR(100)) "+
                               "FROM HARDDISKINFO hdiskinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = hdiskinfo.WORKSTATIONID  "+
                               "WHERE hdiskinfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) "+
                               "RETURN @result END"; //NO I18N
                driveinfo = "CREATE FUNCTION GCDRIVEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + driveInfo.DRIVENAME +';'+driveInfo.DRIVETYPE+';'+driveInfo.FILESYSTEM++';'+driveInfo.SERIALNUMBER+';'+CAST(driveInfo.CAPACITY AS VARCHAR(100))+';'+CAST(driveInfo.FREESPACE AS VARCHAR(100)) "+
                               "FROM DRIVEINFO driveInfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = driveInfo.WORKSTATIONID "+
                               "WHERE driveInfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) "+
                               "RETURN @result END"; //NO I18N
                physicaldriveinfo = "CREATE FUNCTION GCPHYSICALDRIVEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + pdriveinfo.DRIVENAME +';'+pdriveinfo.DESCRIPTION+';'+pdriveinfo.MANUFACTURER+';'+pdriveinfo.DRIVERVERSION+';'+pdriveinfo.DRIVERPROVIDER "+
                               "FROM PHYSICALDRIVEINFO pdriveinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = pdriveinfo.WORKSTATIONID  "+
                               "WHERE pdriveinfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) "+
                               "RETURN @result END"; //NO I18N
                printerinfo = "CREATE FUNCTION GCPRINTERINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + printinfo.PRINTERNAME +';'+printinfo.SERVERNAME+';'+printinfo.PRINTERMODEL+';'+printinfo.PRINTERTYPE+';'+printinfo.ISDEFAULTPRINTER+';'+printinfo.PRINTERLOCATION "+
                               "FROM PRINTERINFO printinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = printinfo.WORKSTATIONID  "+
                               "WHERE printinfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) "+
                               "RETURN @result END";
                portinfo = "CREATE FUNCTION GCPORTINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + portinfo.PORTNAME +';'+portinfo.PORTSTATUS "+
                               "FROM PORTINFO portinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = portinfo.WORKSTATIONID  "+
                               "WHERE portinfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) "+
                               "RETURN @result END"; //NO I18N
                usbinfo = "CREATE FUNCTION GCUSBINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + usbinfo.USBNAME "+
                               "FROM USBINFO usbinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = usbinfo.WORKSTATIONID  "+
                               "WHERE usbinfo.WORKSTATIONID = @ID  and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID)"
                               + "RETURN @result END"; //NO I18N
                contractdetails = "CREATE FUNCTION GCCONTRACTDETAILS(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + MAINTENANCECONTRACT.CONTRACTNAME+';'+VENDORDEFINITION.NAME+';'+CAST(MAINTENANCECONTRACT.FROMDATE AS VARCHAR(100))+';'+CAST(MAINTENANCECONTRACT.TODATE AS VARCHAR(100)) "+
                               "FROM CONTRACTDETAILS LEFT JOIN MAINTENANCECONTRACT ON CONTRACTDETAILS.CONTRACTID=MAINTENANCECONTRACT.CONTRACTID "+
                               "LEFT JOIN VENDORDEFINITION ON MAINTENANCECONTRACT.MAINTENANCEVENDOR=VENDORDEFINITION.VENDORID  "+
                               "WHERE CONTRACTDETAILS.RESOURCEID = @ID and  MAINTENANCECONTRACT.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) "+
                               "RETURN @result END"; //NO I18N
                resourcecost = "CREATE FUNCTION GCRESOURCECOST(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') +CAST(RESOURCECOST.COST AS VARCHAR(200))+';'+CAST(RESOURCECOST.DATE AS VARCHAR(200))+';'+RESOURCECOST.DESCRIPTION+';'+RESOURCECOSTFACTOR.COSTFACTORDESC "+   
                               "FROM RESOURCECOST LEFT JOIN RESOURCECOSTFACTOR ON RESOURCECOSTFACTOR.RESOURCECOSTFACTORID=RESOURCECOST.RESOURCECOSTFACTORID "+
                               "LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = RESOURCECOST.RESOURCEID  "+ 
                               "WHERE RESOURCECOST.RESOURCEID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) "+
                               "RETURN @result END"; //NO I18N
                softwareinfo = "CREATE FUNCTION GCSOFTWAREINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') +SOFTWARELIST.SOFTWARENAME+';'+SOFTWAREINFO.FILEVERSION+';'+SOFTWARETYPE.SOFTWARETYPE+';'+SOFTWARECATEGORY.SOFTWARECATEGORY "+       
                               "FROM SOFTWAREINFO LEFT JOIN SOFTWARELIST ON SOFTWARELIST.SOFTWAREID=SOFTWAREINFO.SOFTWAREID "+
                               "LEFT JOIN SOFTWARETYPE ON SOFTWARETYPE.SOFTWARETYPEID=SOFTWARELIST.SOFTWARETYPEID "+
                               "LEFT JOIN SOFTWARECATEGORY ON SOFTWARECATEGORY.SOFTWARECATEGORYID=SOFTWARELIST.SOFTWARECATEGORYID "+
                               "WHERE SOFTWAREINFO.WORKSTATIONID = @ID and SOFTWARELIST.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) "+
                               "RETURN @result END"; //NO I18N
                
            }
              
        
        Connection conn = null;
        Statement stmt = null;
        try {
            RelationalAPI.getInstance();
            conn = DBUtilities.getInstance().getConnection("Get SQL columns");
            stmt = conn.createStatement();
            
            // The drop and the create share one try block, so a failure on one object is printed
            // and the remaining objects are still attempted. If the CREATE fails, the old object
            // has already been dropped and stays absent until the next run.
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCSoftwareDetails') DROP FUNCTION GCSoftwareDetails"); //NO I18N 
                stmt.executeUpdate(softwareDetails);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCProcessorDetails') DROP FUNCTION GCProcessorDetails"); //NO I18N
                stmt.executeUpdate(processorDetails);
            }
            catch(Exception e){
                e.printStackTrace();
            } 
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCKeyboardDetails') DROP FUNCTION GCKeyboardDetails"); //NO I18N
                stmt.executeUpdate(keyboardDetails);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCMonitorDetails') DROP FUNCTION GCMonitorDetails"); //NO I18N
                stmt.executeUpdate(monitorDetails);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCDriveDetails') DROP FUNCTION GCDriveDetails"); //NO I18N
                stmt.executeUpdate(driveDetails);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            try{
                // This must run before from_unixtime and unix_timestamp are created below, because
                // both functions read dd from this view.
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'sdp_DateDiff') DROP VIEW sdp_DateDiff"); //NO I18N
                stmt.executeUpdate(dateDiff);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            try {
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'from_unixtime') DROP FUNCTION from_unixtime"); //NO I18N
                stmt.executeUpdate(fromUnixTime);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            try{
            stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'unix_timestamp') DROP FUNCTION unix_timestamp"); //NO I18N
            stmt.executeUpdate(unixTimeStamp);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The name checks in sysobjects are not filtered by type. The DROP FUNCTION runs
                // whenever any object already has this name.
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'HOUR') DROP FUNCTION HOUR"); //NO I18N
                stmt.executeUpdate(hour);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'MINUTE') DROP FUNCTION MINUTE"); //NO I18N
                stmt.executeUpdate(minute);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'DATE_FORMAT') DROP FUNCTION DATE_FORMAT"); //NO I18N
                stmt.executeUpdate(dateformat);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCNETWORKINFO') DROP FUNCTION GCNETWORKINFO"); //NO I18N
                 stmt.executeUpdate(newtowkinfo);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCPROCESSORINFO') DROP FUNCTION GCPROCESSORINFO"); //NO I18N
                stmt.executeUpdate(processorinfo);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCMEMORYMODULEINFO') DROP FUNCTION GCMEMORYMODULEINFO"); //NO I18N
                stmt.executeUpdate(memorymoduleinfo);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCHARDDISKINFO') DROP FUNCTION GCHARDDISKINFO"); //NO I18N
                stmt.executeUpdate(harddiskinfo);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCDRIVEINFO') DROP FUNCTION GCDRIVEINFO"); //NO I18N
                stmt.executeUpdate(driveinfo);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCPHYSICALDRIVEINFO') DROP FUNCTION GCPHYSICALDRIVEINFO");  //NO I18N
                stmt.executeUpdate(physicaldriveinfo);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCPRINTERINFO') DROP FUNCTION GCPRINTERINFO"); //NO I18N
                stmt.executeUpdate(printerinfo);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCPORTINFO') DROP FUNCTION GCPORTINFO"); //NO I18N
                stmt.executeUpdate(portinfo);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCUSBINFO') DROP FUNCTION GCUSBINFO"); //NO I18N
                stmt.executeUpdate(usbinfo);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCCONTRACTDETAILS') DROP FUNCTION GCCONTRACTDETAILS"); //NO I18N
                stmt.executeUpdate(contractdetails);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCRESOURCECOST') DROP FUNCTION GCRESOURCECOST"); //NO I18N
                stmt.executeUpdate(resourcecost);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCSOFTWAREINFO') DROP FUNCTION GCSOFTWAREINFO"); //NO I18N
                stmt.executeUpdate(softwareinfo);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Runs on every path, including the rethrow. The statement is closed before the
            // connection it came from.
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }

    }


    /**
     * Returns the active database server name, cached after the first lookup.
     */
    public String getActiveDBServer() throws Exception {
        // This entry is stored with an empty table list, unlike the CustomReportSettings entries
        // below, so it is not tied to any table's data.
        String dbserver = (String)CacheManager.getCacheRepository().getFromCache("ACTIVEDBSERVER", new java.util.ArrayList(),true);
        if(dbserver == null)
        {
            dbserver = getActiveDBName();
            CacheManager.getCacheRepository().addToCache("ACTIVEDBSERVER", (Object)dbserver,new java.util.ArrayList());
        }
        return dbserver;
    }

    public String getActiveDBName() throws Exception
    {
        return ConnectionUtil.getActiveDBServer();
    }


    /**
     * Returns the request handler class configured in CustomReportSettings,
     * cached; "NA" when none is set.
     */
    public String getRequestHandlerClass() throws Exception
            {
        List tableName = new ArrayList(1);
        tableName.add("CustomReportSettings");
        // A null here means a cache miss. "NA" is cached when no class is configured, so a missing
        // setting is not queried again on each call.
        String handleClass = (String)CacheManager.getCacheRepository().getFromCache("REQUESTHANDLER", tableName,true);
        if(handleClass == null)
        {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReportSettings"));
            sql.addSelectColumn(Column.getColumn("CustomReportSettings","*"));
            DataObject dObject = DataAccessUtil.getInstance().get(sql);
            if(dObject.containsTable("CustomReportSettings")){
                // Only the first CustomReportSettings row is read; any further rows are ignored.
                Row row = dObject.getFirstRow("CustomReportSettings");
                handleClass = (String)row.get("REQUESTHANDLERCLASS");
            }
            if(handleClass == null)
            {
                handleClass = "NA";
            }
            CacheManager.getCacheRepository().addToCache("REQUESTHANDLER", (Object)handleClass,tableName);
        }
        return handleClass;
            }

    /**
     * Returns the report modules under the given parent that have a sub module mapping.
     */
    public Iterator getModuleNamesBasedOnParentId(String parentid)throws Exception{

        SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("Report_Modules"));
        // Both joins use type 1 as passed here; the criteria below read ReportSubModule_Mapping,
        // so this join must stay in place for BASE_SMID to resolve.
        sql.addJoin(new Join("Report_Modules","ReportSubModule_Mapping",new String[] { "MODULE_ID" }, new String[] { "MODULE_ID" },1));
        Criteria criteria= new Criteria(Column.getColumn("Report_Modules","PARENT_ID"), parentid ,0);
        Criteria criteria1=new Criteria(Column.getColumn("ReportSubModule_Mapping","BASE_SMID"),null,1);
        Criteria crr=criteria.and(criteria1);

        sql.setCriteria(crr);
        sql.addSelectColumn(Column.getColumn("Report_Modules","MODULE_ID"));
        sql.addSelectColumn(Column.getColumn("Report_Modules","MODULE_NAME"));
        sql.addSortColumn(new SortColumn("Report_Modules","MODULE_ID",true));
        // Only the Report_Modules rows are returned, in MODULE_ID order as set above.
        return DataAccessUtil.getInstance().get(sql).getRows("Report_Modules");
    }

    /**
     * Returns the report util class configured in CustomReportSettings,
     * cached; "NA" when none is set.
     */

    protected static String getReportUtilClass() throws Exception{
        List tableName = new ArrayList(1);
        tableName.add("CustomReportSettings");
        // Same caching pattern as getRequestHandlerClass, under its own key "REPORTUTIL" but tied
        // to the same table.
        String handleClass = (String)CacheManager.getCacheRepository().getFromCache("REPORTUTIL", tableName,true);
        if(handleClass == null)
        {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReportSettings"));
            sql.addSelectColumn(Column.getColumn("CustomReportSettings","*"));
            DataObject dObject = DataAccessUtil.getInstance().get(sql);
            if(dObject.containsTable("CustomReportSettings")){
                Row row = dObject.getFirstRow("CustomReportSettings");
                handleClass = (String)row.get("REPORTUTILCLASS");
            }
            if(handleClass == null)
            {
                handleClass = "NA";
            }
            CacheManager.getCacheRepository().addToCache("REPORTUTIL", (Object)handleClass,tableName);
        }
        return handleClass;
    }
    /**
    *  Replaces the from/to placeholders of the current and last
    *  day/week/month/quarter/year in the query with the period's dates.
    *
    */

    public  String fillDate(String query) throws Exception{
        ArrayList fromToDates =null;
        // Each block runs only when one of its placeholders occurs, so getFromToDate is called
        // only for the periods the query uses. Element 0 of the result fills the "from"
        // placeholder and element 1 fills the "to" placeholder.
        if(query.indexOf("<from_today>") > 0 || query.contains("<to_today>"))
        {
            fromToDates = getFromToDate("today");
            query = query.replaceAll("<from_today>",fromToDates.get(0).toString());
            query = query.replaceAll("<to_today>",fromToDates.get(1).toString());
        }
        if(query.indexOf("<from_thisweek>") > 0 || query.contains("<to_thisweek>"))
        {
            fromToDates = getFromToDate("this_week");
            query = query.replaceAll("<from_thisweek>",fromToDates.get(0).toString());
            query = query.replaceAll("<to_thisweek>",fromToDates.get(1).toString());
        }
        if(query.indexOf("<from_lastweek>") > 0 || query.contains("<to_lastweek>"))
        {
            fromToDates = getFromToDate("last_week");
            query = query.replaceAll("<from_lastweek>",fromToDates.get(0).toString());
            query = query.replaceAll("<to_lastweek>",fromToDates.get(1).toString());
        }
        if(query.indexOf("<from_thismonth>") > 0 || query.contains("<to_thismonth>"))
        {
            fromToDates = getFromToDate("this_month");
            query = query.replaceAll("<from_thismonth>",fromToDates.get(0).toString());
            query = query.replaceAll("<to_thismonth>",fromToDates.get(1).toString());
        }
        if(query.indexOf("<from_lastmonth>") > 0 || query.contains("<to_lastmonth>"))
        {
            fromToDates = getFromToDate("last_month");
            query = query.replaceAll("<from_lastmonth>",fromToDates.get(0).toString());
            query = query.replaceAll("<to_lastmonth>",fromToDates.get(1).toString());
        }
        if(query.indexOf("<from_thisquarter>") > 0 || query.contains("<to_thisquarter>"))
        {
            // The period keys passed to getFromToDate do not always match the placeholder names:
            // "<from_thisquarter>" is filled from "current_quater".
            fromToDates = getFromToDate("current_quater");
            query = query.replaceAll("<from_thisquarter>",fromToDates.get(0).toString());
            query = query.replaceAll("<to_thisquarter>",fromToDates.get(1).toString());
        }
        if(query.indexOf("<from_lastquarter>") > 0 || query.contains("<to_lastquarter>"))
        {
            // "<from_lastquarter>" is filled from the "last_quater" period.
            fromToDates = getFromToDate("last_quater");
            query = query.replaceAll("<from_lastquarter>",fromToDates.get(0).toString());
            query = query.replaceAll("<to_lastquarter>",fromToDates.get(1).toString());
        }
        if(query.indexOf("<from_yesterday>") > 0 || query.contains("<to_yesterday>"))
        {
            fromToDates = getFromToDate("yesterday");
            query = query.replaceAll("<from_yesterday>",fromToDates.get(0).toString());
            query = query.replaceAll("<to_yesterday>",fromToDates.get(1).toString());
        }
        if(query.indexOf("<from_thisyear>") > 0 || query.contains("<to_thisyear>"))
        {
            fromToDates = getFromToDate("this_year");
            query = query.replaceAll("<from_thisyear>",fromToDates.get(0).toString());
            query = query.replaceAll("<to_thisyear>",fromToDates.get(1).toString());
        }
        if(query.indexOf("<from_lastyear>") > 0 || query.contains("<to_lastyear>"))
        {
            fromToDates = getFromToDate("last_year");
            query = query.replaceAll("<from_lastyear>",fromToDates.get(0).toString());
            query = query.replaceAll("<to_lastyear>",fromToDates.get(1).toString());
        }
        return query;
    }
    /**
     * Stores the report permissions of the given user.
     */
    public void setUserRole(Long userId,Boolean canView, Boolean canCreate, Boolean canModify,Boolean canDelete, Boolean showCustomSettings,Boolean showQueryReport, Boolean showManageFolder)throws Exception
    {
        // Each flag is stored under the user id joined with a suffix. For example, user 42 gives
        // "42_canview"; a null userId gives "null_canview".
        ReportUtil.getInstance().setUserReportProperties(userId+"_canview",canView);
        ReportUtil.getInstance().setUserReportProperties(userId+"_cancreate",canCreate);
        ReportUtil.getInstance().setUserReportProperties(userId+"_canmodify",canModify);
        ReportUtil.getInstance().setUserReportProperties(userId+"_candelete",canDelete);
        ReportUtil.getInstance().setUserReportProperties(userId+"_showcustomsettings",showCustomSettings);
        ReportUtil.getInstance().setUserReportProperties(userId+"_showqueryreport",showQueryReport);
        ReportUtil.getInstance().setUserReportProperties(userId+"_showmanagefolder",showManageFolder);
    }

    /**
     * Returns the report scheduler class configured in CustomReportSettings,
     * cached; "NA" when none is set.
     */

    public String getRequestSchedulerClass() throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("CustomReportSettings");
        // Shares the CustomReportSettings table list with the other settings entries; this lookup
        // goes through ResourcesUtil rather than DataAccessUtil.
        String handleClass = (String)CacheManager.getCacheRepository().getFromCache("REPORTSCHEDULER",tableName,true);
        if(handleClass == null)
        {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("CustomReportSettings"));
            sql.addSelectColumn(new Column("CustomReportSettings","*"));
            DataObject dObject = ResourcesUtil.getInstance().get(sql);
            if(dObject.containsTable("CustomReportSettings")){
                Row row = dObject.getFirstRow("CustomReportSettings");
                handleClass = (String)row.get("REPORTSCHEDULERCLASS");
            }
            if(handleClass == null)
            {
                handleClass = "NA";
            }
            CacheManager.getCacheRepository().addToCache("REPORTSCHEDULER",(Object)handleClass,tableName);
        }
        return handleClass;

    }
    /**
     * Builds and runs the grouped work order count query for a drill-down report.
     */
    public LinkedHashMap getData4DrillDownRpt(String identifier, String filter) {
        // If any step throws, the exception is printed and this empty map is returned in place of
        // the data.
        LinkedHashMap mapToBeReturned = new LinkedHashMap();
        try {
            SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
            // Every drill-down report starts from work orders whose ISPARENT is true; the filter
            // criteria are ANDed onto this.
            Criteria crit = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, 0);
            // The steps run in order: criteria, then joins, then the select and sort columns, then
            // grouping. getModifiedData receives the fully built query.
            sqlImpl = getCriteriaforSelectQuery(sqlImpl, crit, filter);
            sqlImpl = getSelectQueryJoin(sqlImpl);
            sqlImpl = getSelectandSortColumn(sqlImpl);
            sqlImpl = getGroupByClause(sqlImpl, identifier);
            mapToBeReturned = getModifiedData(sqlImpl, identifier);

        } catch (Exception e) {
            e.printStackTrace();

        }
        return mapToBeReturned;
    }

    /**
     * Copies the map into a LinkedHashMap keyed by the keys' string form.
     */
    private LinkedHashMap convertMap(HashMap map) {

        Set set = map.keySet();
        Iterator itr = set.iterator();
        LinkedHashMap mapToReturn = new LinkedHashMap();
        // The result's order follows the HashMap's iteration order. Keys whose toString values are
        // equal collapse into one entry, and the last one iterated wins. A null key throws
        // NullPointerException on toString.
        while (itr.hasNext()) {

            Object obj = itr.next();
            String key = obj.toString();
            mapToReturn.put(key , map.get(obj));

        }
        return mapToReturn;
    }

    /**
     * Adds the criteria given in the filter ("key=value" pairs joined by "&")
     * to the query, plus the site criteria for restricted users.
     */
    private SelectQueryImpl getCriteriaforSelectQuery(SelectQueryImpl sqlImpl, Criteria crit, String filter) throws Exception {
        String[] crit1 = null;
        String[] crit2 = null;
        String[] crit3 = null;
        Object nullObj = null;
        Column dtCol = null;
        Criteria criter = null;
        //to get details of filter
        if (filter != null) {
            // For example, "TECH=5&STAT=2" gives two pairs. A pair without "=" is split on "@"
            // instead. Unrecognised keys are ignored, and a repeated key adds its criterion again.
            crit1 = filter.split("&");
            for (int k = 0; k < crit1.length; k++) {
                crit2 = crit1[k].split("=");
                if (crit2.length <= 1) {
                    crit2 = crit1[k].split("@");
                }
                if (crit2[0].equals("dateCrit")) {
                    Map map = new LinkedHashMap();
                    // The dateCrit value has the form "code;from;to", with the dates written as
                    // yyyy/MM/dd. A code of "-1" adds no date criterion.
                    crit3 = crit2[1].split(";");
                    if (!crit3[0].equals("-1")) {
                        try {
                            // The bounds are set only when both dates are present. The from date
                            // is widened to 00:00:00 and the to date to 23:59:59, so both end days
                            // are covered. A parse failure is printed and leaves the bounds unset.
                            if (crit3.length == 3) {
                                String dateStr_1 = crit3[1] + " " + "00:00:00";
                                String dateStr_2 = crit3[2] + " " + "23:59:59";
                                new Long(DateTime.dateInLong(dateStr_1, "yyyy/MM/dd hh:mm:ss"));
                                new Long(DateTime.dateInLong(dateStr_2, "yyyy/MM/dd hh:mm:ss"));
                                map.put("fromdate", new Long(DateTime.dateInLong(dateStr_1, "yyyy/MM/dd hh:mm:ss")));
                                map.put("todate", new Long(DateTime.dateInLong(dateStr_2, "yyyy/MM/dd hh:mm:ss")));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (crit3[0].equals("2")) {
                            //Responded
                            dtCol = Column.getColumn("WorkOrder", "RESPONDEDTIME");
                        } else if (crit3[0].equals("1")) {
                            //WO Created
                            dtCol = Column.getColumn("WorkOrder", "CREATEDTIME");
                        } else if (crit3[0].equals("3")) {
                            //SLA Due
                            dtCol = Column.getColumn("WorkOrder", "DUEBYTIME");
                        } else if (crit3[0].equals("4")) {
                            //Completed
                            dtCol = Column.getColumn("WorkOrder", "COMPLETEDTIME");
                        } else if (crit3[0].equals("5")) {
                            //resolved
                            dtCol = Column.getColumn("WorkOrder", "RESOLVEDTIME");
                        }
                        // The lower bound uses operator 4 and the upper bound operator 6 on the
                        // column chosen by the code above.
                        criter = (new Criteria(dtCol,((Long)map.get("fromdate")),4));
                        criter = (criter.and(new Criteria(dtCol,((Long)map.get("todate")),6)));
                        crit = crit.and(criter);
                    }
                }
                if (crit2[0].equals("TECH")) {
                    // The literal text "null" builds the criterion with a null value. Any other
                    // value is parsed as a number, and a non-numeric value throws
                    // NumberFormatException to the caller.
                    if (crit2[1].equals("null"))
                        criter = (new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),nullObj,0));
                    else
                        criter = (new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),new Long(crit2[1]),0));
                    crit = crit.and(criter);
                }
                if (crit2[0].equals("LVL")) {
                    if (crit2[1].equals("null"))
                        criter = (new Criteria(Column.getColumn("WorkOrderStates","LEVELID"),nullObj,0));
                    else
                        criter = (new Criteria(Column.getColumn("WorkOrderStates","LEVELID"),new Long(crit2[1]),0));
                    crit = crit.and(criter);
                }
                if (crit2[0].equals("CAT")) {
                    if (crit2[1].equals("null"))
                        criter = (new Criteria(Column.getColumn("WorkOrderStates","CATEGORYID"),nullObj,0));
                    else
                        criter = (new Criteria(Column.getColumn("WorkOrderStates","CATEGORYID"),new Long(crit2[1]),0));

                    crit = crit.and(criter);
                }
                if (crit2[0].equals("PRIO")) {
                    if (crit2[1].equals("null"))
                        criter = (new Criteria(Column.getColumn("WorkOrderStates","PRIORITYID"),nullObj,0));
                    else
                        criter = (new Criteria(Column.getColumn("WorkOrderStates","PRIORITYID"),new Long(crit2[1]),0));

                    crit = crit.and(criter);
                }
                if (crit2[0].equals("STAT")) {
                    if (crit2[1].equals("null"))
                        criter = (new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),nullObj,0));
                    else
                        criter = (new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),new Integer(crit2[1]),0));

                    crit = crit.and(criter);
                }
                if (crit2[0].equals("MODE")) {
                    if (crit2[1].equals("null"))
                        criter = (new Criteria(Column.getColumn("WorkOrder","MODEID"),nullObj,0));
                    else
                        criter = (new Criteria(Column.getColumn("WorkOrder","MODEID"),new Long(crit2[1]),0));

                    crit = crit.and(criter);
                }
                if (crit2[0].equals("IMP")) {
                    if (crit2[1].equals("null"))
                        criter = (new Criteria(Column.getColumn("WorkOrderStates","IMPACTID"),nullObj,0));
                    else
                        criter = (new Criteria(Column.getColumn("WorkOrderStates","IMPACTID"),new Long(crit2[1]),0));

                    crit = crit.and(criter);
                }
                if (crit2[0].equals("URG")) {
                    if (crit2[1].equals("null"))
                        criter = (new Criteria(Column.getColumn("WorkOrderStates","URGENCYID"),nullObj,0));
                    else
                        criter = (new Criteria(Column.getColumn("WorkOrderStates","URGENCYID"),new Long(crit2[1]),0));

                    crit = crit.and(criter);
                }
                if (crit2[0].equals("TYPE")) {
                    if (crit2[1].equals("null"))
                        criter = (new Criteria(Column.getColumn("WorkOrderStates","REQUESTTYPEID"),nullObj,0));
                    else
                        criter = (new Criteria(Column.getColumn("WorkOrderStates","REQUESTTYPEID"),new Long(crit2[1]),0));

                    crit = crit.and(criter);
                }
                if (crit2[0].equals("SLA")) {
                    // Boolean.valueOf yields true only for "true", ignoring case; any other text
                    // gives false.
                    criter = (new Criteria(Column.getColumn("WorkOrderStates","ISOVERDUE"),Boolean.valueOf(crit2[1]),0));
                    crit = crit.and(criter);
                }

                if (crit2[0].equals("SITE")) {
                    if (crit2[1].equals("null"))
                        criter = (new Criteria(Column.getColumn("WorkOrder","SITEID"),nullObj,0));
                    else
                        criter = (new Criteria(Column.getColumn("WorkOrder","SITEID"),new Long(crit2[1]),0));

                    crit = crit.and(criter);
                }
            }
        }

        // The filter criteria are set first, and the site restriction for restricted users is
        // added to the query after that.
        sqlImpl.setCriteria(crit);
        if(ServiceDeskUtil.getInstance().isRestrictedAccess()){
            CustomReportDesigner custReportDes = new CustomReportDesigner();
            custReportDes.addSiteCriteria(sqlImpl,null,ServiceDeskUtil.getInstance().getUserId(),"WorkOrder","WorkOrder",false);
        }
        return sqlImpl;

    }

    /**
     * Adds the joins from WorkOrder to its state, owner and definition tables.
     */
    private SelectQueryImpl getSelectQueryJoin(SelectQueryImpl sqlImpl) {
        // These joins bring in WorkOrderStates and the definition tables that the filter criteria
        // and grouping refer to.
        Join join1 = new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, 1);
        sqlImpl.addJoin(join1);
        Join join2 = new Join("WorkOrderStates", "SDUser", new String[] {"OWNERID"}, new String[] {"USERID"}, 1);
        sqlImpl.addJoin(join2);
        // This join starts from SDUser, so it comes after join2, which brings SDUser into the
        // query.
        Join join3 = new Join("SDUser", "AaaUser", new String[] {"USERID"}, new String[] {"USER_ID"}, 1);
        sqlImpl.addJoin(join3);
        Join join4 = new Join("WorkOrderStates", "CategoryDefinition", new String[] {"CATEGORYID"}, new String[] {"CATEGORYID"}, 1);
        sqlImpl.addJoin(join4);
        Join join5 = new Join("WorkOrderStates", "PriorityDefinition", new String[] {"PRIORITYID"}, new String[] {"PRIORITYID"}, 1);
        sqlImpl.addJoin(join5);
        Join join6 = new Join("WorkOrderStates", "LevelDefinition", new String[] {"LEVELID"}, new String[] {"LEVELID"}, 1);
        sqlImpl.addJoin(join6);
        Join join7 = new Join("WorkOrderStates", "StatusDefinition", new String[] {"STATUSID"}, new String[] {"STATUSID"}, 1);
        sqlImpl.addJoin(join7);
        Join join8 = new Join("WorkOrder", "ModeDefinition", new String[] {"MODEID"}, new String[] {"MODEID"}, 1);
        sqlImpl.addJoin(join8);
        Join join9 = new Join("WorkOrderStates", "ImpactDefinition", new String[] {"IMPACTID"}, new String[] {"IMPACTID"}, 1);
        sqlImpl.addJoin(join9);
        Join join10 = new Join("WorkOrderStates", "UrgencyDefinition", new String[] {"URGENCYID"}, new String[] {"URGENCYID"}, 1);
        sqlImpl.addJoin(join10);
        Join join11 = new Join("WorkOrderStates", "RequestTypeDefinition",  new String[] {"REQUESTTYPEID"}, new String[] {"REQUESTTYPEID"}, 1);
        sqlImpl.addJoin(join11);
        Join join12 = new Join("WorkOrder", "SiteDefinition", new String[] {"SITEID"}, new String[] {"SITEID"}, 1);
        sqlImpl.addJoin(join12);

        // SiteDefinition links to SDOrganization through SITEID matching ORG_ID.
        Join join13 = new Join("SiteDefinition", "SDOrganization", new String[] {"SITEID"}, new String[] {"ORG_ID"}, 1);
        sqlImpl.addJoin(join13);
        return sqlImpl;
    }

    /**
     * Adds the work order count columns and sorts by the count, descending.
     */
    private SelectQueryImpl getSelectandSortColumn(SelectQueryImpl sqlImpl) {
        sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID").count());
        sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID").count());
        // A separate count column carrying the TEMP alias is built here, and the sort below refers
        // to this aliased column.
        Column woCnt = Column.getColumn("WorkOrder", "WORKORDERID").count();
        woCnt.setTableAlias("TEMP");
        Column count = woCnt;
        sqlImpl.addSelectColumn(count);
        SortColumn sc = new SortColumn(count, false);
        sqlImpl.addSortColumn(sc);


        return sqlImpl;
    }

/**
 * Builds grouped ticket counts and per-ticket detail lists for reports, and converts memory and
 * time strings into plain numbers.
 */

    /**
     * Adds the id and name columns for the chosen report dimension to both the select list and the
     * GROUP BY. An identifier with no branch gives an empty group list.
     */
    private SelectQueryImpl getGroupByClause(SelectQueryImpl sqlImpl,String identifier)throws Exception
    {

        List list = new ArrayList(3);

        if(identifier.equals("Technician"))
        {
            sqlImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sqlImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            list.add(Column.getColumn("AaaUser", "FIRST_NAME"));
            list.add(Column.getColumn("AaaUser", "USER_ID"));
        }
        else if(identifier.equals("Category"))
        {
            sqlImpl.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
            sqlImpl.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));

            list.add(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));
            list.add(Column.getColumn("CategoryDefinition", "CATEGORYID"));
        }
        else if(identifier.equals("Priority"))
        {
            sqlImpl.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYID"));
            sqlImpl.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));

            list.add(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));
            list.add(Column.getColumn("PriorityDefinition", "PRIORITYID"));

        }
        else if(identifier.equals("Level"))
        {
            sqlImpl.addSelectColumn(Column.getColumn("LevelDefinition", "LEVELID"));
            sqlImpl.addSelectColumn(Column.getColumn("LevelDefinition", "LEVELNAME"));

            list.add(Column.getColumn("LevelDefinition", "LEVELNAME"));
            list.add(Column.getColumn("LevelDefinition", "LEVELID"));

        }
        else if(identifier.equals("Status"))
        {

            sqlImpl.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
            sqlImpl.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));

            list.add(Column.getColumn("StatusDefinition", "STATUSNAME"));
            list.add(Column.getColumn("StatusDefinition", "STATUSID"));
        }
        else if(identifier.equals("Mode"))
        {

            sqlImpl.addSelectColumn(Column.getColumn("ModeDefinition", "MODEID"));
            sqlImpl.addSelectColumn(Column.getColumn("ModeDefinition", "MODENAME"));

            list.add(Column.getColumn("ModeDefinition", "MODENAME"));
            list.add(Column.getColumn("ModeDefinition", "MODEID"));
        }
        else if(identifier.equals("Impact"))
        {

            sqlImpl.addSelectColumn(Column.getColumn("ImpactDefinition", "IMPACTID"));
            sqlImpl.addSelectColumn(Column.getColumn("ImpactDefinition", "NAME"));

            list.add(Column.getColumn("ImpactDefinition", "NAME"));
            list.add(Column.getColumn("ImpactDefinition", "IMPACTID"));
        }
        else if(identifier.equals("Urgency"))
        {

            sqlImpl.addSelectColumn(Column.getColumn("UrgencyDefinition", "URGENCYID"));
            sqlImpl.addSelectColumn(Column.getColumn("UrgencyDefinition", "NAME"));

            list.add(Column.getColumn("UrgencyDefinition", "NAME"));
            list.add(Column.getColumn("UrgencyDefinition", "URGENCYID"));
        }
        else if(identifier.equals("Type"))
        {

            sqlImpl.addSelectColumn(Column.getColumn("RequestTypeDefinition", "REQUESTTYPEID"));
            sqlImpl.addSelectColumn(Column.getColumn("RequestTypeDefinition", "NAME"));

            list.add(Column.getColumn("RequestTypeDefinition", "NAME"));
            list.add(Column.getColumn("RequestTypeDefinition", "REQUESTTYPEID"));
        }
        else if(identifier.equals("SLA"))
        {

            sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "ISOVERDUE"));
            list.add(Column.getColumn("WorkOrderStates", "ISOVERDUE"));
        }
        else if(identifier.equals("Site"))
        {

            // Site groups on the ticket's SITEID, the site definition and the organisation name
            // and id, so tickets with no site still form their own group.
            sqlImpl.addSelectColumn(Column.getColumn("SDOrganization","ORG_ID"));
            sqlImpl.addSelectColumn(Column.getColumn("SiteDefinition","SITEID"));
            sqlImpl.addSelectColumn(Column.getColumn("WorkOrder","SITEID"));
            sqlImpl.addSelectColumn(Column.getColumn("SDOrganization","NAME"));

            list.add(Column.getColumn("WorkOrder","SITEID"));
            list.add(Column.getColumn("SiteDefinition","SITEID"));
            list.add(Column.getColumn("SDOrganization","NAME"));
            list.add(Column.getColumn("SDOrganization","ORG_ID"));


        }
        else if(identifier.equals("Stat"))
        {
            sqlImpl.addSelectColumn(Column.getColumn("StatusDefinition", "ISPENDING"));
            list.add(Column.getColumn("StatusDefinition", "ISPENDING"));
        }

        GroupByClause gbc = new GroupByClause(list);

        sqlImpl.setGroupByClause(gbc);

        // The same range is set on the detail query in getTicketDetails.
        Range range = new Range(1, 0);
        sqlImpl.setRange(range);


        return sqlImpl;
    }

    /**
     * Turns each grouped row into a "label;id" key mapped to its ticket count, in the order the
     * rows come back.
     */
    private LinkedHashMap getModifiedData(SelectQueryImpl sqlImpl,String identifier)
    {
        CVTableModel cvTableModel = null;
        try
        {
            cvTableModel = getTableModel(sqlImpl);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }


        LinkedHashMap result = new LinkedHashMap();

        for(int i=0;i<cvTableModel.getRowCount();i++)
        {
            LinkedHashMap hm = convertMap((HashMap)cvTableModel.getRow(i));
            String val = null,val1 = null;
            Long val2 = new Long(0);
            Integer cnt = new Integer(0);

            if(identifier.equals("Technician"))
            {
                val1 = (String)hm.get(Column.getColumn("AaaUser","FIRST_NAME").toString());
                if(val1 == null)
                {
                    val1 = "Not Assigned";
                }
                val2 = (Long)hm.get(Column.getColumn("AaaUser","USER_ID").toString());
                // Keys are "name;id", and a null id turns into the text "null", which
                // getTicketDetails matches as an IS NULL filter rather than as a number.
                val = val1+";"+val2;
            }
            else if(identifier.equals("Level"))
            {
                val1 = (String)hm.get(Column.getColumn("LevelDefinition","LEVELNAME").toString());
                if(val1 == null)
                {
                    val1 = "Not Assigned";
                }
                val2 = (Long)hm.get(Column.getColumn("LevelDefinition","LEVELID").toString());

                val = val1+";"+val2;
            }
            else if(identifier.equals("Category"))
            {

                val1 = (String)hm.get(Column.getColumn("CategoryDefinition","CATEGORYNAME").toString());
                if(val1 == null)
                {
                    val1 = "Not Assigned";
                }
                val2 = (Long)hm.get(Column.getColumn("CategoryDefinition","CATEGORYID").toString());

                val = val1+";"+val2;
            }
            else if(identifier.equals("Priority"))
            {
                val1 = (String)hm.get(Column.getColumn("PriorityDefinition","PRIORITYNAME").toString());
                if(val1 == null)
                {
                    val1 = "Not Assigned";
                }
                val2 = (Long)hm.get(Column.getColumn("PriorityDefinition","PRIORITYID").toString());

                val = val1+";"+val2;
            }
            else if(identifier.equals("Status"))
            {
                val1 = (String)hm.get(Column.getColumn("StatusDefinition","STATUSNAME").toString());
                if(val1 == null)
                {
                    val1 = "Not Assigned";
                }
                val2 = (Long)hm.get(Column.getColumn("StatusDefinition","STATUSID").toString());
                val = val1+";"+val2;
            }
            else if(identifier.equals("Mode"))
            {
                val1 = (String)hm.get(Column.getColumn("ModeDefinition","MODENAME").toString());
                if(val1 == null)
                {
                    val1 = "Not Assigned";
                }
                val2 = (Long)hm.get(Column.getColumn("ModeDefinition","MODEID").toString());
                val = val1+";"+val2;
            }
            else if(identifier.equals("Site"))
            {
                val1 = (String)hm.get(Column.getColumn("SDOrganization","NAME").toString());
                if(val1 == null)
                {
                    // Site rows use their own placeholder label; every other named dimension uses
                    // "Not Assigned".
                    val1 = "Not in any site";
                }
                val2 = (Long)hm.get(Column.getColumn("SDOrganization","ORG_ID").toString());
                val = val1+";"+val2;
            }
            else if(identifier.equals("Impact"))
            {
                val1 = (String)hm.get(Column.getColumn("ImpactDefinition","NAME").toString());
                if(val1 == null)
                {
                    val1 = "Not Assigned";
                }
                val2 = (Long)hm.get(Column.getColumn("ImpactDefinition","IMPACTID").toString());
                val = val1+";"+val2;
            }
            else if(identifier.equals("Urgency"))
            {
                val1 = (String)hm.get(Column.getColumn("UrgencyDefinition","NAME").toString());
                if(val1 == null)
                {
                    val1 = "Not Assigned";
                }
                val2 = (Long)hm.get(Column.getColumn("UrgencyDefinition","URGENCYID").toString());
                val = val1+";"+val2;
            }
            else if(identifier.equals("Type"))
            {
                val1 = (String)hm.get(Column.getColumn("RequestTypeDefinition","NAME").toString());
                if(val1 == null)
                {
                    val1 = "Not Assigned";
                }
                val2 = (Long)hm.get(Column.getColumn("RequestTypeDefinition","REQUESTTYPEID").toString());
                val = val1+";"+val2;
            }
            else if(identifier.equals("SLA"))
            {
                Boolean val4 = (Boolean)hm.get(Column.getColumn("WorkOrderStates","ISOVERDUE").toString());
                if(!val4)
                {
                    val1 = "Not Violated";
                }
                else
                {
                    val1 = "Violated";
                }
                // For SLA and Stat the id part is the boolean itself, for example "Violated;true".
                val = val1+";"+val4;
            }
            else if(identifier.equals("Stat"))
            {
                Boolean val4 = (Boolean)hm.get(Column.getColumn("StatusDefinition","ISPENDING").toString());
                if(!val4)
                {
                    val1 = "Completed";
                }
                else
                {
                    val1 = "Pending";
                }
                val = val1+";"+val4;
            }
            // getGroupByClause does not add this count column, so the query must already select it
            // under exactly this name or every count is null.
            cnt = (Integer)hm.get("COUNT(WorkOrder.WORKORDERID)");

            // Two rows that build the same key overwrite each other, so the last count wins. An
            // identifier with no branch leaves the key null for every row.
            result.put(val,cnt);
        }

        return result;
    }

    /**
     * Builds one query over parent tickets, ANDs in a filter for each recognised key of lhm, adds
     * the site restriction, and returns one map per ticket with WORKORDERID, TITLE, PRIORITY,
     * STATUS and ISSERVICEREQ.
     */
    public ArrayList getTicketDetails(LinkedHashMap lhm)
            throws Exception
    {
        SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("WorkOrder"));
        // Every result is limited to parent tickets, and each filter below is ANDed on top of this
        // one.
        Criteria crit = new Criteria(Column.getColumn("WorkOrder","ISPARENT"),Boolean.TRUE,0);
        Set keyVal = lhm.keySet();

        Iterator iter = keyVal.iterator();

        String key = null,value = null;
        Object obj = null,nullObj = null;
        ArrayList resultList = new ArrayList();
        Criteria criter = null,siteCrit = null;
        String[] crit3 = null;
        Column dtCol = null;
        while(iter.hasNext())
        {
            obj = iter.next();
            key = obj.toString();
            // Every value in lhm must be non-null, because it is turned into text before any key
            // is checked.
            value = lhm.get(obj).toString();

            // The value is "column;filterType" for a preset period or "column;fromDate;toDate" for
            // an explicit one, and a column code of "-1" adds no date filter at all.
            if(key.equals("dateCrit"))
            {
                // value is "column;filterType" or "column;fromDate;toDate"
                Map map = new LinkedHashMap();
                crit3 = value.split(";");
                if (!crit3[0].equals("-1")) {
					try {
						if (crit3.length == 2) {
							// The preset name is lowercased and spaces become underscores before
							// lookup, so "Last Week" becomes "last_week".
							String filter_type = getDateFilterTypeName(Integer
									.parseInt(crit3[1]));
							filter_type = filter_type.toLowerCase().replaceAll(
									" ", "_");
							Hashtable ht = com.adventnet.servicedesk.common.DateTime
									.determine_From_To_Times(filter_type);
							map.put("fromdate", ht.get("date1"));
							map.put("todate", ht.get("date2"));
						} else if (crit3.length == 3) {
							// The end date takes 23:59:59 so that tickets from anywhere on the
							// last chosen day are included.
							String dateStr_1 = crit3[1] + " 00:00:00";
							String dateStr_2 = crit3[2] + " 23:59:59";
							new Long(
									com.adventnet.servicedesk.common.DateTime
											.dateInLong(dateStr_1,
													"yyyy/MM/dd hh:mm:ss"));
							new Long(
									com.adventnet.servicedesk.common.DateTime
											.dateInLong(dateStr_2,
													"yyyy/MM/dd hh:mm:ss"));
							map
									.put(
											"fromdate",
											new Long(
													com.adventnet.servicedesk.common.DateTime
															.dateInLong(
																	dateStr_1,
																	"yyyy/MM/dd hh:mm:ss")));
							map
									.put(
											"todate",
											new Long(
													com.adventnet.servicedesk.common.DateTime
															.dateInLong(
																	dateStr_2,
																	"yyyy/MM/dd hh:mm:ss")));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// The column codes are 1 created, 2 responded, 3 due-by, 4 completed and 5
					// resolved. Any other code leaves dtCol unchanged.
					if (crit3[0].equals("2")) {
						dtCol = Column.getColumn("WorkOrder", "RESPONDEDTIME");
					} else if (crit3[0].equals("1")) {
						dtCol = Column.getColumn("WorkOrder", "CREATEDTIME");
					} else if (crit3[0].equals("3")) {
						dtCol = Column.getColumn("WorkOrder", "DUEBYTIME");
					} else if (crit3[0].equals("4")) {
						dtCol = Column.getColumn("WorkOrder", "COMPLETEDTIME");
					} else if (crit3[0].equals("5")) {
						dtCol = Column.getColumn("WorkOrder", "RESOLVEDTIME");
					}

					// The period is bounded by two checks on the same column, one against fromdate
					// and one against todate.
					criter = new Criteria(dtCol,
							(Long) map.get("fromdate"), 4);
					criter = criter.and(new Criteria(dtCol, (Long) map
							.get("todate"), 6));
					crit = crit.and(criter);
				}

            }
            if(key.equals("TECH"))
            {
                // The text "null" selects tickets with no value here. Any other text must parse as
                // a Long, or a NumberFormatException leaves this method.
                if(value.equals("null"))
                {
                    criter = new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),nullObj,0);
                }
                else
                {
                    criter = new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),new Long(value),0);
                }
                crit = crit.and(criter);
            }
            if(key.equals("LVL"))
            {
                if(value.equals("null"))
                {
                    criter = new Criteria(Column.getColumn("WorkOrderStates","LEVELID"),nullObj,0);
                }
                else
                {
                    criter = new Criteria(Column.getColumn("WorkOrderStates","LEVELID"),new Long(value),0);
                }

                crit = crit.and(criter);
            }
            if(key.equals("CAT"))
            {
                if(value.equals("null"))
                {
                    criter = new Criteria(Column.getColumn("WorkOrderStates","CATEGORYID"),nullObj,0);
                }
                else
                {
                    criter = new Criteria(Column.getColumn("WorkOrderStates","CATEGORYID"),new Long(value),0);
                }
                crit = crit.and(criter);
            }
            if(key.equals("PRIO"))
            {
                if(value.equals("null"))
                {
                    criter = new Criteria(Column.getColumn("WorkOrderStates","PRIORITYID"),nullObj,0);
                }
                else
                {
                    criter = new Criteria(Column.getColumn("WorkOrderStates","PRIORITYID"),new Long(value),0);
                }
                crit = crit.and(criter);
            }
            if(key.equals("STAT"))
            {
                if(value.equals("null"))
                {
                    criter = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),nullObj,0);
                }
                else
                {
                    criter = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),new Long(value),0);
                }
                crit = crit.and(criter);
            }
            if(key.equals("MODE"))
            {
                if(value.equals("null"))
                {
                    // Mode and site are filtered on WorkOrder columns; the other dimensions are
                    // filtered on WorkOrderStates.
                    criter = new Criteria(Column.getColumn("WorkOrder","MODEID"),nullObj,0);
                }
                else
                {
                    criter = new Criteria(Column.getColumn("WorkOrder","MODEID"),new Long(value),0);
                }
                crit = crit.and(criter);
            }
            if(key.equals("IMP"))
            {
                if(value.equals("null"))
                {
                    criter = new Criteria(Column.getColumn("WorkOrderStates","IMPACTID"),nullObj,0);
                }
                else
                {
                    criter = new Criteria(Column.getColumn("WorkOrderStates","IMPACTID"),new Long(value),0);
                }
                crit = crit.and(criter);
            }
            if(key.equals("URG"))
            {
                if(value.equals("null"))
                {
                    criter = new Criteria(Column.getColumn("WorkOrderStates","URGENCYID"),nullObj,0);
                }
                else
                {
                    criter = new Criteria(Column.getColumn("WorkOrderStates","URGENCYID"),new Long(value),0);
                }
                crit = crit.and(criter);
            }
            if(key.equals("TYPE"))
            {
                if(value.equals("null"))
                {
                    criter = new Criteria(Column.getColumn("WorkOrderStates","REQUESTTYPEID"),nullObj,0);
                }
                else
                {
                    criter = new Criteria(Column.getColumn("WorkOrderStates","REQUESTTYPEID"),new Long(value),0);
                }
                crit = crit.and(criter);
            }
            if(key.equals("SLA"))
            {
                // Boolean.valueOf gives true only for "true" in any letter case, so every other
                // value filters on tickets that are not overdue.
                criter = new Criteria(Column.getColumn("WorkOrderStates","ISOVERDUE"),Boolean.valueOf(value),0);

                crit = crit.and(criter);
            }
            if(key.equals("SITE"))
            {
                if(value.equals("null"))
                {
                    criter = new Criteria(Column.getColumn("WorkOrder","SITEID"),nullObj,0);
                }
                else
                {
                    criter = new Criteria(Column.getColumn("WorkOrder","SITEID"),new Long(value),0);
                }
                crit = crit.and(criter);
            }

        }

        sqlImpl.setCriteria(crit);
        sqlImpl.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" },
				new String[] { "WORKORDERID" }, 1));
		sqlImpl.addJoin(new Join("WorkOrderStates", "PriorityDefinition",
				new String[] { "PRIORITYID" }, new String[] { "PRIORITYID" },
				1));
		sqlImpl.addJoin(new Join("WorkOrderStates", "StatusDefinition",
				new String[] { "STATUSID" }, new String[] { "STATUSID" },
				1));
		// The WorkOrder_Queue join is needed because the site restriction below is built over
		// WorkOrder, WorkOrderStates and WorkOrder_Queue.
		sqlImpl.addJoin(new Join("WorkOrderStates", "WorkOrder_Queue",
				new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" },
				1));

        // Select Columns
        sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
        sqlImpl.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        sqlImpl.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYID"));
        sqlImpl.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));
        sqlImpl.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
        sqlImpl.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));
        sqlImpl.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));

        // Restrict to the records in the respective site(s)
        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
        siteCrit = sdpBridge.getRestrictionRoleCriteria("WorkOrder", "WorkOrderStates", "WorkOrder_Queue");

        // This must follow the key filters, because setCriteria at the end replaces the criteria
        // set just after the loop.
        crit = crit.and(siteCrit);

        sqlImpl.setCriteria(crit);
        sqlImpl.setRange(new Range(1, 0));

        CVTableModel cvTableModel = null;

        Long woID = null;
        String title = null,priority = null,status = null;
        Boolean isServiceReq = null;

        try
        {
            cvTableModel = getTableModel(sqlImpl);
            for (int j = 0; j < cvTableModel.getRowCount(); j++)
            {
                LinkedHashMap hm = convertMap((HashMap) cvTableModel.getRow(j));
                LinkedHashMap tktDtls = new LinkedHashMap();

                // This key belongs to WorkOrder. The WorkOrderStates id selected above is kept
                // under its own table-qualified key.
                woID = (Long) hm.get("WorkOrder.WORKORDERID");

                title = (String) hm.get(Column.getColumn("WorkOrder", "TITLE").toString());
                priority = (String) hm.get(Column.getColumn("PriorityDefinition", "PRIORITYNAME").toString());
                status = (String) hm.get(Column.getColumn("StatusDefinition", "STATUSNAME").toString());
                isServiceReq = (Boolean) hm.get("WorkOrder.IS_CATALOG_TEMPLATE");

                tktDtls.put("WORKORDERID", woID);
                tktDtls.put("TITLE", title);
                tktDtls.put("PRIORITY", priority);
                tktDtls.put("STATUS", status);
                tktDtls.put("ISSERVICEREQ", isServiceReq);

                resultList.add(tktDtls);

            }
        }
        catch (Exception e)
        {
            // A failed query or row read is only printed, and the rows collected up to that point
            // are still returned.
            e.printStackTrace();
        }

        return resultList;
    }

// convert MB to Bytes
    public Long convertMBToBytes(String memoryValue) throws java.lang.Exception
	{
		// Every "MB" is removed, so "512MB" and "512 MB" both give 512. Lowercase "mb" is left in
		// and fails to parse.
		String tmp = memoryValue.replaceAll("MB", "").trim();
		Long mb = new Long(tmp);
		long megabyte = mb.longValue();
		// 512 MB gives 512*1024*1024 = 536870912 bytes. Inputs above 8796093022207 overflow long
		// without any error.
		return new Long(megabyte*1024*1024);
	}

// convert hh:mm to milliseconds
	   public Long convertToMS(String hourminutes) throws java.lang.Exception
	    {
			// At least two parts are required, or reading hhmm[1] throws. A third part such as
			// seconds is ignored.
			String[] hhmm = hourminutes.split(":");
			long hours   = (new Long(hhmm[0].trim())).longValue();
			long minutes = (new Long(hhmm[1].trim())).longValue();
			// Minutes are not range-checked, so "0:90" counts as 90 minutes. For example, "01:30"
			// gives 90 minutes, which is 5400000 ms.
			minutes = ((hours*60)+minutes);
			return new Long(minutes*60*1000);

	    }

	
    /**
     * Reads the cached GlobalConfig rather than the database. It returns true only when the
     * REPORTS / PRINT_OVERFLOW_HEADER value equals "true" ignoring case. A missing row or any
     * other value gives false.
     */
    public boolean isPrintOverFlowEnabled() throws Exception{
        Criteria categoryCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "REPORTS" , QueryConstants.EQUAL);
        Criteria parameterCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "PRINT_OVERFLOW_HEADER" , QueryConstants.EQUAL);
        DataObject globaConfigDO=ServiceDeskUtil.getInstance().getGlobalConfigCache();
        String print_enabled=null;
        Object obj = globaConfigDO.getValue("GlobalConfig", "PARAMVALUE",categoryCriteria.and(parameterCriteria));
        if(obj != null)
		{
		    print_enabled = obj.toString();
            if(print_enabled.equalsIgnoreCase("true"))
            {
                return true;
            }
		}
        return false;
    }

	/**
	 * Rebuilds the shared static list from scratch on every call. It is cleared first, so repeated
	 * calls do not duplicate entries. Callers get the shared list itself, not a copy.
	 */
	public synchronized ArrayList<String> initReservedTableList() throws Exception {
		synchronized (reservedTableList) {
			if (reservedTableList != null) {
				reservedTableList.clear();
			} else {
				reservedTableList = new java.util.ArrayList();
			}
			
			reservedTableList.add("AaaAccHttpSession");
            reservedTableList.add("AaaPassword");
            reservedTableList.add("RememberMeDetails");
            reservedTableList.add("ADSTFAUserEnrollment");
            reservedTableList.add("IDSAuthnFwFactorTOTPEnrollment");
            reservedTableList.add("IDSAuthnFwFactorBackupCodeEnrollment");
            reservedTableList.add("IDSFwState");
            reservedTableList.add("IDSAuthnFwAuthnToken");
            reservedTableList.add("IDSAuthnFwAuthnTokenVsResources");
            reservedTableList.add("IDSAuthnFwEnrollmentSettings");
            reservedTableList.add("IDSAuthnFwEnrollmentSettingsVsFactorConfig");
            reservedTableList.add("IDSAuthnFwFactor");
            reservedTableList.add("IDSAuthnFwFactorBackupCodeConfig");
            reservedTableList.add("IDSAuthnFwFactorConfig");
            reservedTableList.add("IDSAuthnFwFactorEmailConfig");
            reservedTableList.add("IDSAuthnFwFactorEmailEnrollment");
            reservedTableList.add("IDSAuthnFwFactorTOTPConfig");
            reservedTableList.add("IDSAuthnFwMFAAttemptAudit");
            reservedTableList.add("IDSAuthnFwMFAAttemptAuditVsAuthnFactorAttempt");
            reservedTableList.add("IDSAuthnFwUserEnrollment");
            reservedTableList.add("IDSAuthnFwUserEnrollmentVsFactorConfig");
            reservedTableList.add("IDSFwEndpoint");
            reservedTableList.add("IDSFwEndpointAccessRule");
            reservedTableList.add("IDSFwEndpointAccessRuleAuthnSettings");
            reservedTableList.add("IDSFwEndpointAccessRuleVsAuthnFactorConfig");
            reservedTableList.add("IDSFwEndpointAccessRuleVsResources");
            reservedTableList.add("IDSFwEndpointModule");
            reservedTableList.add("CustomFunctionDetails");
           	reservedTableList.add("AdminAuditHistoryJson");
           	reservedTableList.add("MobileAuthKey");
           	reservedTableList.add("COMMONPASSWORD");
           	reservedTableList.add("PasswordInfo");
           	reservedTableList.add("PasswordResetLink");
           	reservedTableList.add("BackupSchedule");
           	reservedTableList.add("DBCredentialsAudit");
            reservedTableList.add("ChatJson");
            reservedTableList.add("PlatformAI_Configuration");
            reservedTableList.add("ThrottleExceedingHistory");
            reservedTableList.add("RateLimitHistory");
            reservedTableList.add("ThrottleExceededURLS");
            reservedTableList.add("IntegKeysThrottles");
            reservedTableList.add("ThrottleURLConfig");
            reservedTableList.add("URLPatterns");
            // These four tables are listed only when MDHSettings reports an MDH setup, so the
            // result depends on that setting at call time.
            if(MDHSettings.getInstance().isMDHSetup()) {
                reservedTableList.add("UserAdditionalFields_multiselect");
                reservedTableList.add("UserAdditionalFields_history");
                reservedTableList.add("UserAdditionalFields_historydiff");
                reservedTableList.add("CustomPickListValues");
            }
           	reservedTableList.add("OauthToken");
           	reservedTableList.add("OauthCredential");

           	reservedTableList.add("TaskTable");
           	reservedTableList.add("ReminderHistory");
           	reservedTableList.add("ReminderHistoryDiff");
            reservedTableList.add("CustomTrustStore");
            reservedTableList.add("TechnicianKeyDefinition");
           	reservedTableList.add("NetworkProxyDetails");

            reservedTableList.add("UDM_User_Connector");
            reservedTableList.add("UDM_User_Connector_Logo");
            reservedTableList.add("UDM_User_Connector_Documents");
            reservedTableList.add("UDM_User_Connector_Scope");
            reservedTableList.add("UDM_User_Connector_Auth_Param");
            reservedTableList.add("UDM_User_Connector_Param_Option");
            reservedTableList.add("UDM_User_Connector_OAuth_Configuration");
            reservedTableList.add("UDM_User_Connector_Dynamic_OAuth_Configuration");
            reservedTableList.add("UDM_Connected_Service");
            reservedTableList.add("UDM_Catered_Connected_Service");
            reservedTableList.add("UDM_User_Connected_Service");
            reservedTableList.add("UDM_Connector_Configuration");
            reservedTableList.add("UDM_Connector_Config_Permission");
            reservedTableList.add("UDM_Connection_Details");
            reservedTableList.add("UDM_Connection_Environment");
            reservedTableList.add("UDM_Connection_Authorization");
            reservedTableList.add("UDM_Connection_Environment_Authorization");
            reservedTableList.add("UDM_Proxied_Connection_Authorization");
            reservedTableList.add("UDM_Creator_Connection_Authorization");
            reservedTableList.add("UDM_Environment");
            reservedTableList.add("EncryptionCryptTags");
            reservedTableList.add("MobileNotifications");

            reservedTableList.add("AttachmentConfig");
			
		}
		return reservedTableList;
	}

	/**
	 * Fills the shared keyword list with lower-case entries: eight common ones, plus extras for
	 * the active database type. Any type other than mssql, mysql or postgres is logged and thrown
	 * as an Exception after the common entries have already been added.
	 */
	private void initReservedKeywordsList() throws Exception {
		String dbType = getActiveDBServer();
		// some keywords which are common to all supported databases.
		reservedKeywordsList.add("update");
		reservedKeywordsList.add("insert");
		reservedKeywordsList.add("delete");
		reservedKeywordsList.add("alter");
		reservedKeywordsList.add("drop");
		reservedKeywordsList.add("truncate");
		reservedKeywordsList.add("into");
		reservedKeywordsList.add("create");

		// adding database specific keywords
		if ("mssql".equals(dbType)) {
			reservedKeywordsList.add("exec");
			reservedKeywordsList.add("xp_cmdshell");
			reservedKeywordsList.add("sp_rename");
		} else if ("mysql".equals(dbType)) {
			reservedKeywordsList.add("load_file");
			reservedKeywordsList.add("infile");

		} else if ("postgres".equals(dbType)) {
			reservedKeywordsList.add("exec");
			reservedKeywordsList.add("copy");

		} else {
        	LOGGER.log(Level.SEVERE, "Report :: Unsupported DB Type: {0}", dbType);
        	throw new Exception("Unsupported DB Type: "+dbType);
		}
	}

    /**
     * Looked up by reflection, so this class compiles and runs without PIIUtil. The result is the
     * raw String from PIIUtil, or null if the class is absent or the call fails.
     */
    public String isFileProtectionRequired(){

        String isFileProtectionRequired = null;
        try {
            Class PIIUtil = Class.forName("com.calvodex.servicedesk.compliance.pii.PIIUtil");
            Method getInstance = PIIUtil.getMethod("getInstance");
            Object userObj = getInstance.invoke(PIIUtil);
            Method method = userObj.getClass().getMethod("isFileProtectionRequired");
            isFileProtectionRequired = (String) method.invoke(userObj);
        }catch (Exception e){
            LOGGER.log(Level.INFO, "Report :: Exception while obtaining file protection required status", e);
        }
        return isFileProtectionRequired;

    }

    /**
     * With a user id, fetches that user's file-protection password, passing true as the second
     * argument. With a null id, fetches the common one. Both are looked up by reflection, and any
     * failure, including a missing class, is logged and returns null.
     */
    public String getPasswordForUserId(Long userId){
        String password = null;
        try {
            if (userId != null){
                Class UserAdminUtil = Class.forName("com.adventnet.servicedesk.setup.util.UserAdminUtil");
                Method getInstance = UserAdminUtil.getMethod("getInstance");
                Object userObj = getInstance.invoke(UserAdminUtil);
                Method method = userObj.getClass().getMethod("getFileProtectPassword", Long.class,Boolean.class);
                password = (String) method.invoke(userObj, userId, true);
            } else {
                Class PIIUtil = Class.forName("com.calvodex.servicedesk.compliance.pii.PIIUtil");
                Method getInstance = PIIUtil.getMethod("getInstance");
                Object userObj = getInstance.invoke(PIIUtil);
                Method method = userObj.getClass().getMethod("getCommonFileProtectPassword");
                password = (String) method.invoke(userObj);
            }
        }catch (Exception e){
            LOGGER.log(Level.INFO, "Report :: Exception while obtaining password for userId: {0} {1}", new Object[]{userId, e});
        }
        return password;
    }

    /**
     * Adds the file to an AES-encrypted, deflated zip at the destination path. Any failure,
     * including a null password, surfaces as a plain Exception that names only the input file.
     */
    public File zipTheFile(String inputFile, String destination, String password) throws Exception {
	    try {
            ZipFile zipFile = new ZipFile(destination, password.toCharArray());
            File sourceFile = new File(inputFile);
            ZipParameters parameters = new ZipParameters();
            parameters.setEncryptionMethod(EncryptionMethod.AES);
            parameters.setEncryptFiles(true);
            parameters.setCompressionMethod(CompressionMethod.DEFLATE);
            parameters.setCompressionLevel(CompressionLevel.NORMAL);
            zipFile.addFile(sourceFile, parameters);
            return zipFile.getFile();
        }catch (Exception e) {
            throw new Exception("Exception while zipping the input file " + inputFile);
        }

    }

    /**
     * Wraps the whole buffer as one AES-encrypted, deflated entry. The entry is named from the
     * current time and the lower-cased file type, for example "<millis>.csv". A null password or
     * fileType, or any write error, is logged and whatever was already written is returned, which
     * may be empty.
     */
    public ByteArrayOutputStream zipTheStream(ByteArrayOutputStream byteArrayOutputStream, String password, String fileType) {
	    ByteArrayOutputStream zippedData = new ByteArrayOutputStream();
	    ZipOutputStream zipOS = null;
	    try {
            zipOS = new ZipOutputStream(zippedData, password.toCharArray());
            ZipParameters parameters = new ZipParameters();
            parameters.setEncryptionMethod(EncryptionMethod.AES);
            parameters.setEncryptFiles(true);
            parameters.setCompressionMethod(CompressionMethod.DEFLATE);
            parameters.setCompressionLevel(CompressionLevel.NORMAL);
            parameters.setFileNameInZip(System.currentTimeMillis() + "." + fileType.toLowerCase());
            long length = byteArrayOutputStream.size();
            int offset = 0;
            // write in chunks of at most 1 MB
            int chunkSize = (length > (1L * 1024 * 1024)) ? 1024 * 1024 : byteArrayOutputStream.size();
            new ZipEntry(System.currentTimeMillis() + "." + fileType.toLowerCase());
            zipOS.putNextEntry(parameters);
            while (offset < length) {
                zipOS.write(byteArrayOutputStream.toByteArray(), offset, chunkSize);
                offset += chunkSize;
                // The last chunk shrinks to the bytes that remain, so the write never reads past
                // the end of the buffer.
                chunkSize = length - offset > chunkSize ? chunkSize : byteArrayOutputStream.size() - offset;
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Report :: Exception while trying to zip report file", e);
            return zippedData;
        } finally {
            // Both streams are closed even on failure. Closing the ZipOutputStream writes the
            // archive trailer, so zippedData holds a complete archive only after this point.
            IOUtils.closeQuietly(zipOS);
            IOUtils.closeQuietly(zippedData);
        }
        return zippedData;
    }

    /**
     * Builds an all-pages export of the given SQL, with nulls rendered as empty strings. It runs
     * under the designer object of the current user from ServiceDeskUtil.
     */
    public ByteArrayOutputStream export(String sqlQuery, String exportFormat, String reportTitle, DefaultReportCustomizer rendererClass) throws Exception {
		Properties prop = new Properties();
		prop.setProperty("EXPORT_ALL_PAGES", "true");
		prop.setProperty("report_type", exportFormat);
		prop.setProperty("SQL_QUERY", sqlQuery);
		prop.setProperty("replace_null_as", "");
		prop.put("is_from_flexi_export", Boolean.TRUE);
		prop.setProperty("module", "export");
		CoreReportDesigner crd = DesignerObject.getDesignerObject(ServiceDeskUtil.getInstance().getUserId());
		return crd.generateSQLReport(null, reportTitle, true, prop, rendererClass, false);
	}

	/**
	 * Matching is case-sensitive on upper-case names. An unknown or null type yields the bare
	 * millisecond timestamp with no extension.
	 */
	public String getReportFileName(String fileType) {

        StringBuilder fileName = new StringBuilder(String.valueOf(System.currentTimeMillis()));

		if ("PDF".equals(fileType)) {
			fileName.append(".pdf");
		} else if ("XLS".equals(fileType)) {
			fileName.append(".xls");
		} else if ("XLSX".equals(fileType)) {
			fileName.append(".xlsx");
		} else if ("CSV".equals(fileType)) {
			fileName.append(".csv");
		} else if ("HTML".equals(fileType)) {
			fileName.append(".html");
		} else if ("XML".equals(fileType)) {
            fileName.append(".xml");
        } else if ("DOC".equals(fileType)) {
            fileName.append(".doc");
        } else if ("DOCX".equals(fileType)) {
            fileName.append(".docx");
        }
        return String.valueOf(fileName);
	}
	
	public CoreReportDesigner getDesignerObject( Long userId, HttpServletRequest req ) throws Exception {
		return DesignerObject.getDesignerObject( userId );
	}

	/**
	 * Returns the ID column of every row the report-items query yields for this user, as Long
	 * values. Database errors are rethrown, and the result set, statement and connection are
	 * closed in that order either way.
	 */
	public ArrayList getAllowedReportForUser( Long userId ) throws Exception {
		SelectQueryImpl sql = getReportItemsQuery(null,
				null,
				userId);
		Connection conn = null;
		Statement stmt = null;
		ArrayList reportList = new ArrayList();
		ResultSet dst = null;
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			conn = DBUtilities.getInstance().getConnection("Get report list for user");
			stmt = conn.createStatement();
			// The helpdesk criteria must be added to the query before it is turned into SQL,
			// otherwise the generated statement would not carry it.
			MDHSettings.getInstance().updateHelpdeskCriteria(sql);
			dst = stmt.executeQuery(relAPI.getSelectSQL(sql));
			while (dst.next()) {
				reportList.add(new Long(dst.getLong("Report ID")));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtilities.closeQuietly(dst);
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
		
		return reportList;
	}
	
	/**
	 * Selects the distinct values of one column, sorted ascending.
	 */
	public SelectQueryImpl constructSQL(String table_name,String column_name, String subModId) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(table_name));
		sql.addSelectColumn(Column.getColumn(table_name, column_name, column_name).distinct());
		sql.addSortColumn(new SortColumn(table_name, column_name, true));
		return sql;
	}
	
	/**
	 * Any error reading the setting is printed and treated as not disabled.
	 */
	public boolean isReportAverageAsDoubleDisabled() {
		boolean isReportAverageAsDoubleDisabled = false;
		try {
			isReportAverageAsDoubleDisabled = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral(
					"REPORTS", "DISABLE_REPORT_AVG_DOUBLE");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isReportAverageAsDoubleDisabled;
	}

    /**
     * A custom font file at the configured path wins for every locale. Otherwise a Windows font is
     * chosen per locale when that file exists, and anything unmatched or missing falls back to
     * non-embedded Helvetica with Cp1252.
     */
    public HashMap applyOtherLanguageStyle(String locale) throws Exception {
        HashMap fontStyle = new HashMap();
        boolean defaultFont = Boolean.TRUE;
        String custom_font_path = this.getReportSettingVariables().get("fontpath").toString();
        File f = new File(custom_font_path);

        if (f.exists()) {
            LOGGER.log(Level.FINE, "Report :: Applying Custom Font");
            fontStyle.put("FontName", custom_font_path);
            fontStyle.put("Encoding", "Identity-H");
            fontStyle.put("Embedded", Boolean.valueOf(true));
            defaultFont = Boolean.FALSE;
        } else {
            if ("ru".equals(locale)) {
                LOGGER.log(Level.FINE, "Report :: RussianFont ");
                File file = new File("C:\\Windows\\fonts\\tahoma.ttf");

                if (file.exists()) {
                    fontStyle.put("FontName", "C:\\Windows\\fonts\\tahoma.ttf");
                    // Russian uses the Cp1251 code page with Tahoma, while the other locale fonts
                    // use Identity-H.
                    fontStyle.put("Encoding", "Cp1251");
                    fontStyle.put("Embedded", true);
                    defaultFont = Boolean.FALSE;
                }
            } else if ("ar".equals(locale) || "cs".equals(locale) || "hr".equals(locale) || "vi".equals(locale) || "iw".equals(locale)) {
                LOGGER.log(Level.FINE, "Report :: ArabicFont / czechFont / Croatian / Hebrew");
                File file = new File("C:\\Windows\\fonts\\arial.ttf");

                if (file.exists()) {
                    fontStyle.put("FontName", "C:\\Windows\\fonts\\arial.ttf");
                    fontStyle.put("Encoding", "Identity-H");
                    fontStyle.put("Embedded", true);
                    defaultFont = Boolean.FALSE;
                }
            } else if ("th".equals(locale)) {
                LOGGER.log(Level.FINE, "Report :: Thai Font :: {0}", locale);
                File file = new File("C:\\Windows\\fonts\\tahoma.ttf");

                if (file.exists()) {
                    fontStyle.put("FontName", "C:\\Windows\\fonts\\tahoma.ttf");
                    fontStyle.put("Encoding", "Identity-H");
                    fontStyle.put("Embedded", true);
                    defaultFont = Boolean.FALSE;
                }
            }

            if (defaultFont) {
                LOGGER.log(Level.FINE, "Report :: Normal Font :: {0}", locale);
                fontStyle.put("FontName", "Helvetica");
                fontStyle.put("Encoding", "Cp1252");
                fontStyle.put("Embedded", Boolean.valueOf(false));
            }
        }

        return fontStyle;
    }

	/**
	 * The report must be present in the cached report map. It is generated as CSV under the report
	 * owner's id, not the calling user's.
	 */
	public ByteArrayOutputStream exportToCSV(Long reportId) throws Exception{
		RowMap<String,Object> report = (RowMap)ReportDataUtil.getInstance().getReports().get(reportId);
		Long userId = report.getLong("OWNERID");
		String reportFormat = "CSV";
		return generateReport(reportId, userId, reportFormat, null, null);
	}


	private static final String DEFAULT_TIME_FORMAT = "MM-dd-yyyy HH:mm";
	private static final int PLACEHOLDER_TIMEOUT = 60000;

	/**
	 * This method is used to generate the report
	 * @param reportId       - report id
	 * @param userId         - current loggedin user id
	 * @param reportFormat   - report export format
	 * @throws Exception     - throws Exception
	 * @return outPutStream  - this holds the downloadable content
	 */
	private ByteArrayOutputStream generateReport(Long reportId, Long userId, String reportFormat, Long accountId, Long siteId) throws Exception {
		ByteArrayOutputStream byteArrayOutputStream = null;
		Locale locale = ResourcesUtil.getInstance().getLocale(userId);
		Properties prop = new Properties();
		// The locale was taken from the requesting user above. From here on, the report runs as
		// the system user.
		userId = ServiceDeskUtil.getInstance().getSystemUser();
		prop.setProperty("user_id", ""+userId);
		prop.setProperty("reportId", ""+reportId);
		prop.setProperty("report_type",reportFormat);
		if(getInstance().isOrgLogoEnabled()){
			String icon = ServiceDeskUtil.getInstance().getCompanyLogo("getPath");
			prop.setProperty("logo", icon == null ? "" : icon);
		}
		
		String fpath = SDDataManager.getInstance().getRootDir() +"integration"+File.separator+"custom_schedule_reports";
		if(!(new File(fpath).isDirectory())){
			new File(fpath).mkdir();
		}
		String reportFile = null;
		HashMap<String, Object> report = (HashMap)ReportDataUtil.getInstance().getReports().get(reportId);
		Long helpdeskId = MDHThreadLocal.getHelpdesk();

		if(report != null) {

			// These characters are replaced before the title is used as a resource key. If the
			// lookup fails, the replaced title is kept.
			String reportTitle = (String)report.get("REPORT_TITLE");
			reportTitle = reportTitle.replace(',','_');
			reportTitle = reportTitle.replace('\'','_');
			reportTitle = reportTitle.replace('"','_');
			reportTitle = reportTitle.replace('&','_');

			// The graph file name includes the helpdesk id, so reports in different helpdesks do
			// not overwrite each other's image.
			prop.setProperty("graph_path",fpath+File.separator+reportId+"_"+helpdeskId+"_csh.png") ;
			SDResourceBundle bnd = new SDResourceBundle(locale);
			try{
				reportTitle = bnd.getString(reportTitle);
			}catch(Exception e){}
			Long reportType = (Long)report.get("REPORTTYPE_ID");
			LOGGER.log(Level.FINE, "Report :: REPORT_TYPE = {0}",reportType);
			// Designer properties are cleared before generation and again after it, so values from
			// one run do not carry into the next.
			getInstance().clearUserProperties(userId);
			CoreReportDesigner crd = DesignerObject.getDesignerObject(userId);
			if(ServiceDeskUtil.getInstance().isMSPLicense()){
				Properties crdProp = crd.getProperties();
				if(crdProp == null){
					crdProp = new Properties();
					crd.setProperties(crdProp);
				}
				// Under MSP a missing account becomes 0. A null siteId is written as the text
				// "null".
				if(accountId==null){
					accountId = new Long(0); 
				}
				crdProp.setProperty("account_id",""+accountId);
				crdProp.setProperty("site_id",""+siteId);
				prop.setProperty("account_id",""+accountId);
				prop.setProperty("site_id",""+siteId);
			}
			
			if(reportType.equals(new Long(3)) || reportType.equals(new Long(4)))
			{ // matrix reports
				byteArrayOutputStream = crd.generateMatrixReportCompiledJasper(null, prop);
			}
			else if(reportType.equals(new Long(1)))
			{
				byteArrayOutputStream = crd.generateReportCompiledJasper(null, prop);
			}
			else if(reportType.equals(new Long(5)))
			{ //for summary reports
				byteArrayOutputStream = crd.generateCompiledSummaryReport(null, prop);
			}
			else if(reportType.equals(new Long(6)))
			{
				AuditReportUtil autil = new AuditReportUtil(userId);
				byteArrayOutputStream = autil.generateCompiledReport(null, prop);
			}
			else{
				// Every other report type goes through the SQL report path, which exports all
				// pages.
				prop.setProperty("EXPORT_ALL_PAGES","true");
				byteArrayOutputStream = DesignerObject.getDesignerObject(userId).generateSQLReport(null,reportTitle,true,prop,new DefaultReportCustomizer(),true);
			}
		}
		// Returns null when the report id is not found.
		getInstance().clearUserProperties(userId);
				return byteArrayOutputStream;
	}
	
	public DataObject getReportSubModules() throws Exception{
		ArrayList table = new ArrayList();
		table.add(new String("ReportSubModules"));
		
		// The DataObject is cached on first load and reused by later calls until the cache drops
		// it.
		DataObject subModuleDO = (DataObject)CacheUtil.getFromCache("ReportSubModules", table, false);
		
		if(subModuleDO==null){
			
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
			sql.addSelectColumn(Column.getColumn("ReportSubModules","*"));
			subModuleDO = DataAccessUtil.getInstance().get(sql);
			CacheUtil.addToCache("ReportSubModules", subModuleDO, table);
		}
		
		return subModuleDO;
	}
	
	
	public Boolean isTextAreaColumn(String columnName,String submoduleID) throws Exception{
		
		// A null submodule never counts as a text-area column.
		if(submoduleID==null)
			return false;
		
		DataObject subModulesDO = getReportSubModules();
		Row submoduleRow = subModulesDO.getRow("ReportSubModules",new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), submoduleID,0));
		String tableName = (String)submoduleRow.get("TABLE_NAME");
		
		ArrayList escapeColumns = ResourcesUtil.getInstance().getEscapeColumns();
		
		// Checks for the key "TABLE_NAME.columnName" in the escape list.
		Boolean isTextAreaColumn = escapeColumns.contains(tableName+"."+columnName);
		
		return isTextAreaColumn;
	}

	/**
	 * Replaces each decrypt call with its column argument: pgp_sym_decrypt(T.C, x) becomes T.C. On
	 * MSSQL the third argument is used, and the ") " after it is consumed. On any failure the
	 * whole query is replaced by a localized error message.
	 */
	public String replaceEncryptionMethods(String reportQuery) throws Exception{
		
		Long userID = ServiceDeskUtil.getInstance().getUserId();
		
		SDResourceBundle bnd = new SDResourceBundle(getLocale(userID));
		
		try {
			int columnPosition = 0;
			String endChar = ")" ;
			String encryptionMethod = "pgp_sym_decrypt(";
			String dbserver = getInstance().getActiveDBServer();
			
			if("mssql".equalsIgnoreCase(dbserver)) {
				encryptionMethod = "decryptbykeyautocert(";
				columnPosition =2;
				endChar = ") " ;
			}
			
			while(reportQuery.contains(encryptionMethod)) {
				
				// split takes a regex, so "(" is escaped here and restored before the literal
				// replace below.
				encryptionMethod = encryptionMethod.replace("(", "\\(");
				String[] splitQuery = reportQuery.split(encryptionMethod);
				String functionContent = splitQuery[1];
				
				int endIndex = functionContent.indexOf(endChar);
				functionContent = functionContent.substring(0,endIndex);
				String[] params = functionContent.split(",");
				String columnName = params[columnPosition];
				
				LOGGER.log(Level.FINE, "Report :: Decrypted columns {0}",columnName);
				encryptionMethod = encryptionMethod.replace("\\(", "(");
				// String.replace rewrites every identical call at once. Each pass handles only the
				// first call found.
				reportQuery=reportQuery.replace(encryptionMethod+functionContent+endChar,columnName);
			}
			
			if(reportQuery.contains(encryptionMethod)){
				reportQuery = bnd.getString("sdp.reports.query.replacementerror");
			}
		}catch (Exception e) {
			reportQuery = bnd.getString("sdp.reports.query.replacementerror");
			e.printStackTrace();
		}
		
		return reportQuery;
		
	}

	public String getNoDataMessage()
	{
		return this.getNoDataMessage(Boolean.FALSE);
	}
	/**
	 * Falls back to the English text when the bundle or the key cannot be read.
	 */
	public String getNoDataMessage(boolean isWidget)
	{
	
		String noDataMessage = "No data to display";
		try
		{
			ResourcesUtil rsUtil = ResourcesUtil.getInstance();
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			ResourceBundle bnd = rsUtil.getResourceBundle(rsUtil.getLocale(userId));
			if (isWidget){
				noDataMessage = bnd.getString("sdp.common.nodata");
			}
			else{
				noDataMessage = bnd.getString("sdp.report.nodatamessage");
			}
				
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Report :: Exception in getting no data message key: {0} ",e.getMessage());
			noDataMessage = "No data to display";
		}
		return noDataMessage;
		
	}
	
	
	public SelectQueryImpl getBaseTableAsJoininSQ(String childTableName, String childPKColumnName) throws Exception 
	{
		String reportsBaseTable = "CustomReport_Details";
		String reportsBaseTablePKColumn  = "REPORTID";

		SelectQueryImpl sql =  new SelectQueryImpl(Table.getTable(reportsBaseTable));
		String[] bs1 = {reportsBaseTablePKColumn};
		String[] rf1 = {childPKColumnName};
		Join join1 = new Join(reportsBaseTable,childTableName, bs1, rf1, 2);
		sql.addJoin(join1);
		return sql;
	}

	public static Long getReportModuleId(String internalCiType){
		// Returns 0 when no module row matches or the lookup throws.
		Long moduleId = 0L;
		try{
			String moduleName = getReportModuleNameFromInternalCiType(internalCiType);
			DataObject reportDataObject = DataAccessUtil.getInstance().get("Report_Modules",
					new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), moduleName, 0));
			if (reportDataObject != null && !reportDataObject.isEmpty()){
				Row reportRow = reportDataObject.getFirstRow("Report_Modules");
				moduleId = (Long) reportRow.get("MODULE_ID");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return moduleId;
	}

	/**
	 * Returns an empty list when no submodule uses UserAdditionalFields.
	 */
	public ArrayList<Long> getUserSubModuleIds() throws Exception{
		ArrayList<Long> subModuleIDs = new ArrayList<Long>();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
		sql.addSelectColumn(Column.getColumn("ReportSubModules", "*"));
		Criteria subModuleCriteria = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), "UserAdditionalFields", 0);
		sql.setCriteria(subModuleCriteria);
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if (dObject.containsTable("ReportSubModules")) {
			Iterator it = dObject.getRows("ReportSubModules");
			Row subModuleRow = null;
			while (it.hasNext()){
				subModuleRow = (Row) it.next();
				subModuleIDs.add((Long) subModuleRow.get("SUBMODULE_ID"));
			}
		}
		return subModuleIDs;
	}

	/**
	 * Renames report columns whose display name is oldcolumnName, or that name with the User_ or
	 * technician prefix, within the given submodules. All changes are written by the single update
	 * at the end.
	 */
	public void updateUserRelatedRCDetails(String oldcolumnName,String newColumnName, ArrayList<Long> subModuleids) throws Exception{

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
		sql.addJoin(new Join("ReportSubModules","ReportColumnDetails",new String[]{"SUBMODULE_ID"},new String[]{"SUBMODULE_ID"},1));
		sql.addSelectColumn(Column.getColumn("ReportSubModules", "*"));
		sql.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));
		// The technician prefix depends on the license, so the match and the rename use the same
		// prefix.
		String techPrefix = "Tech_";
		if(ServiceDeskUtil.isSCPLicense()) {
		  techPrefix = "SupportRep_";			
		}
		Criteria encryptedCriteria = new Criteria(Column.getColumn("ReportColumnDetails","SUBMODULE_ID"), subModuleids.toArray(), 8);
		Criteria displayCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), oldcolumnName, 2);
		displayCriteria = displayCriteria.or(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), "User_"+oldcolumnName, 2));
		displayCriteria = displayCriteria.or(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), techPrefix+oldcolumnName, 2));
		encryptedCriteria = encryptedCriteria.and(displayCriteria);
		sql.setCriteria(encryptedCriteria);
		Long userReportModuleId = getReportModuleId("User");
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		if(dObject.containsTable("ReportSubModules")){
			Iterator submoduleit = dObject.getRows("ReportSubModules",new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"),userReportModuleId,1));
			while(submoduleit.hasNext()){
				Row subModuleRow = (Row)submoduleit.next();
				Long subModuleId = (Long)subModuleRow.get("SUBMODULE_ID");
				Iterator colIterator = dObject.getRows("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"),subModuleId,0));
				while(colIterator.hasNext()){
					String newColumnNameTemp = newColumnName;
					Row reportColRow = null;
					reportColRow =(Row) colIterator.next();
					String reportColumnName = (String) reportColRow.get("DISPLAY_NAME");
					// Outside the user module, the existing prefix is kept on the new name.
					if(reportColumnName.startsWith("User_")){
						newColumnNameTemp = "User_"+newColumnName;
					}else if(reportColumnName.startsWith(techPrefix)){
						newColumnNameTemp = techPrefix+newColumnName;
					}
					reportColRow.set("DISPLAY_NAME", newColumnNameTemp);
					dObject.updateRow(reportColRow);
					
				}
			}
			
			Iterator usersubmoduleit = dObject.getRows("ReportSubModules",new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"),userReportModuleId,0));
			while(usersubmoduleit.hasNext()){
				Row subModuleRow = (Row)usersubmoduleit.next();
				Long subModuleId = (Long)subModuleRow.get("SUBMODULE_ID");
				Iterator colIterator = dObject.getRows("ReportColumnDetails",new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"),subModuleId,0));
				while(colIterator.hasNext()){
					Row reportColRow = null;
					reportColRow =(Row) colIterator.next();
					// Inside the user module, the bare new name is stored without a prefix.
					reportColRow.set("DISPLAY_NAME", newColumnName);
					dObject.updateRow(reportColRow);
					
				}
			}
			DataAccessUtil.getInstance().update(dObject);
		}

	 }

	/*
	 * No mapping is defined; always returns null.
	 */
    public static String getReportModuleNameFromInternalCiType(String ciTypeName) throws Exception{
    	return null;
    }

    public String revertSpecialCharacters(String text) {
        if (text != null) {
        	// "&amp;" is decoded after the others, so "&amp;lt;" becomes "&lt;", not "<". "&nbsp;"
        	// is removed rather than turned into a space.
        	text = text.replace("&lt;","<");
			text = text.replace("&gt;",">");
			text = text.replace("&quot;","\"");
			text = text.replace("&amp;","&");
			text = text.replace("&nbsp;","");
			text = text.replace("&#39;","'");
        }
        return text;
    }

	static ResultSet executeReportQuery(String query, Connection connection) throws SQLException {
		int timeout = 0;
		ResultSet resultSet = null;
		try {
			timeout = connection.getNetworkTimeout();
			// The report timeout is multiplied by 60000, so a setting of 5 gives 300000 ms for the
			// network timeout.
			connection.setNetworkTimeout(null,
					ReportStabilityUtil.getInstance().getReportTimeOut().intValue() * PLACEHOLDER_TIMEOUT);
			resultSet = connection.createStatement().executeQuery(query);
		}
		finally {
			if (!connection.isClosed()) {
				connection.setNetworkTimeout(null, timeout);
			}
		}
		return resultSet;
	}

	static ResultSet executeReportQuery(String query, Statement statement) throws SQLException {
		// Query timeouts are in seconds, so a setting of 5 gives 300 seconds.
		statement.setQueryTimeout(ReportStabilityUtil.getInstance().getReportTimeOut().intValue() * 60);
		return statement.executeQuery(query);
	}

	String removeNonPrintableCharacters(String string) {
		return string;
	}
	
    public static String sanitizeDateFormat(String fmt, String defaultFmt) {
        if (fmt == null || fmt.trim().isEmpty()) return defaultFmt;
        // Remove Unicode escape sequences (backslash, 'u' and four hex digits)
        char[] raw = fmt.toCharArray();
        StringBuilder cleaned = new StringBuilder(raw.length);
        for (int i = 0; i < raw.length; i++) {
            if (raw[i] == '\\' && i + 5 < raw.length && raw[i + 1] == 'u') {
                boolean hex = true;
                for (int k = i + 2; k < i + 6; k++) {
                    int c = raw[k];
                    if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f'))) {
                        hex = false;
                        break;
                    }
                }
                if (hex) {
                    i += 5; // skip whole sequence
                    continue;
                }
            }
            cleaned.append(raw[i]);
        }
        char[] chars = cleaned.toString().toCharArray();
        for (char ch : chars) {
            int ascii = (int) ch;
            // The single quote is allowed so that date-format literals such as 'T' survive.
            boolean allowed = (ascii >= 65 && ascii <= 90)    // A-Z
                           || (ascii >= 97 && ascii <= 122)   // a-z
                           || (ascii >= 48 && ascii <= 57)    // 0-9
                           || ascii == 32   // space
                           || ascii == 45   // -
                           || ascii == 58   // :
                           || ascii == 46   // .
                           || ascii == 44   // ,
                           || ascii == 47   // /
                           || ascii == 43   // +
                           || ascii == 95   // _
                           || ascii == 39;  // '
            if (!allowed) {
                return defaultFmt; // fallback to safe default
            }
        }
        return cleaned.toString();
    }

	String getExpressionTextTimeZoneBased(String element,String nullValue,String dateFormat) throws Exception
	{
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			if(userId== null)
			{
				userId = ServiceDeskUtil.getInstance().getSystemUser();
			}
			String safeDateFormat = sanitizeDateFormat(dateFormat, DEFAULT_TIME_FORMAT);
			// The format is escaped after sanitizing because it is placed inside a double-quoted
			// literal in the generated expression.
			safeDateFormat = JRStringUtil.escapeJavaStringLiteral(safeDateFormat);
			// Builds expression text, not a value. For element "$F{D}" and nullValue "-", it
			// yields $F{D} != null ? ( $F{D}.longValue() <= 0 ? "-" : ...getDatePersonalized( new
			// Long($F{D}) ,"MM-dd-yyyy HH:mm",Long.valueOf(5))) : "-". Null or non-positive times
			// print nullValue.
			return new StringBuilder().append(element).append(" != null ? ( ").append(element).append(".longValue() <= 0 ? \"").append(nullValue).append("\" : com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized( new Long(").append(element).append(") ,\"").append(safeDateFormat).append("\",Long.valueOf(").append(userId).append("))) : \"").append(nullValue).append("\"").toString();
    }

    String getExpressionTextTimeZoneBased(String element,String nullValue,String dateFormat, boolean isDate) throws Exception
	{
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			String safeDateFormat = sanitizeDateFormat(dateFormat, DEFAULT_TIME_FORMAT);
			safeDateFormat = JRStringUtil.escapeJavaStringLiteral(safeDateFormat);
			// Same shape as the numeric variant, but element must offer getTime(). This variant
			// does not fall back to the system user.
			return new StringBuilder().append(element).append(" != null ? ( new Long(").append(element).append(".getTime()) <= 0 ? \"").append(nullValue).append("\" : com.adventnet.servicedesk.util.TimeZoneUtil.getDatePersonalized( new Long(").append(element).append(".getTime()) ,\"").append(safeDateFormat).append("\",Long.valueOf(").append(userId).append("))) : \"").append(nullValue).append("\"").toString();
    }


	/**
	 * Builds the folder and report details visible to the current user, in the order of the user's saved reorder preference
	 * @return JSON with the folder list under "FOLDER" and the reports of each folder id under "REPORT"
	 * @throws Exception
	 */
	public JSONObject getReportDetailsJSON() throws Exception{
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
		JSONObject jsonObject = new JSONObject();
		String reorderJSONStr = PersonalizationUtil.getInstance().getUserPersonalization("report-reorder","reorderJSON");
		LinkedHashMap<Long, RowMap<String, Object>> folders = ReportDataUtil.getInstance().getReportFolders(); 
		LinkedHashMap<Long, RowMap<String, Object>> reports = ReportDataUtil.getInstance().getReports();
		JSONObject folderDetails = new JSONObject();
		JSONArray folderArray = new JSONArray();

		if (reorderJSONStr != null) {
			JSONObject reorderJSON = new JSONObject(reorderJSONStr);
			for (int jsonIter=0; jsonIter<reorderJSON.length(); jsonIter++) {
				JSONObject folder = reorderJSON.getJSONObject(Integer.toString(jsonIter));
				JSONObject reportJSON = folder.getJSONObject("reportJSON");
				Long folderId = folder.getLong("folderId");
				HashMap<String, Object> folderMap = folders.get(folderId);

				if (folderMap != null) {
					String folderTitle = (String) folderMap.get("FOLDER_NAME");
					String folderDesc = (String) folderMap.get("FOLDER_DESC");

					try {
						folderDesc = bnd.getString(folderDesc);
					} catch (Exception ex) {
						// do nothing
					}
							
					Long folderOwnerId = (Long) folderMap.get("OWNERID");
					JSONObject folderJSON = new JSONObject();
					folderJSON.put("FOLDER_ID",folderId);
					try {
						folderTitle = bnd.getString(folderTitle);
					} catch (Exception ex) {
						// do nothing
					}

					String folderOwner = folderOwnerId.longValue() == -1L ? bnd.getString("sdp.reports.customReport.systemuser") : ServiceDeskUtil.getInstance().getUserName(folderOwnerId);
					folderJSON.put("FOLDER_TITLE", folderTitle);
					folderJSON.put("FOLDER_DESC", folderDesc);
					folderJSON.put("FOLDER_OWNER", folderOwner);
					folderArray.put(folderJSON);
					JSONArray reportArray = new JSONArray();

					for (int reportIter=0; reportIter <reportJSON.length(); reportIter++) {
						Long reportId = reportJSON.getLong(Integer.toString(reportIter));
						RowMap<String, Object> reportMap = reports.get(reportId);

						if (reportMap != null) {
							Long ownerId = reportMap.getLong("OWNERID");
							boolean isPublic = reportMap.getBoolean("IS_PUBLIC");

							if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ownerId.equals(userId) || ownerId.equals(-1L) || isPublic) {
								JSONObject report = new JSONObject();
								report.put("REPORT_ID",reportId);
								report.put("folderId", folderId);
								String reportTitle = reportMap.getString("REPORT_NAME");

								try {
									reportTitle = bnd.getString(reportTitle);
								} catch (Exception ex) {
									// do nothing
								}

								report.put("REPORT_TITLE", reportTitle);
								String reportDesc = reportMap.getString("REPORT_DESC");

								try {
									reportDesc = bnd.getString(reportDesc);
								} catch (Exception ex) {
									// do nothing
								}

								report.put("REPORT_DESC", reportDesc);
								Long reportOwnerId = reportMap.getLong("OWNERID");
								String reportOwner = reportOwnerId.longValue() == -1L ? bnd.getString("sdp.reports.customReport.systemuser") : ServiceDeskUtil.getInstance().getUserName(reportOwnerId);
								report.put("REPORT_OWNER", reportOwner);
								report.put("REPORT_TYPE", getReportType(reportMap.get("REPORTTYPE_ID")));
								reportArray.put(report);
							}
						}
					}
					
					folderDetails.put(folderId.toString(), reportArray);
				}
			}
			
			jsonObject.put("FOLDER",folderArray);
			jsonObject.put("REPORT", folderDetails);
		}

		return jsonObject;
	}
	/**
	 * Gets the localized Report Type of the report
	 * @param reporttype_id report type id of the report
	 * @return String, the id itself when no label can be resolved
	 */
	public String getReportType(Object reporttype_id) throws Exception {
		String reportIdStr = reporttype_id.toString();
		String i18N = null;

		switch (reportIdStr) {
			case "1":
				i18N = "sdp.reports.customReport.tabulareport"; // No I18N
				break;
			case "2":
				i18N = "sdp.reports.customReport.queryreport"; // No I18N
	    		break;
			case "3":
				i18N = "sdp.reports.customReport.matrixreport"; // No I18N
	    		break;
			case "4":
				i18N = "sdp.reports.customReport.advancedmatrixreport"; // No I18N
				break;
			case "5":
    			i18N = "sdp.reports.default.summary_rs"; // No I18N
    			break;
			case "6":
				i18N = "sdp.folder.auditreport"; // No I18N
	    		break;
			case "7":
				i18N = "sdp.inventory.ci.history"; // No I18N
	    		break;
			case "8":
    			i18N = "request.metrics.report"; // No I18N
    			break;
		}

		try {
   			return new SDResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).getString(i18N);
   		} catch(Exception e) {
   			e.printStackTrace();
   			return reportIdStr;
   		}
	}

	/**
	 * Gets Report Type of the report
	 * @param reporttype_id report type id of the report
	 * @return String
	 */
	public String getReportTypeOnEng(Object reporttype_id) throws Exception {
		String reportIdStr = reporttype_id.toString();
		String type = null;

		switch (reportIdStr) {
			case "1":
				type = "tabular_report"; // No I18N
				break;
			case "2":
				type = "query_report"; // No I18N
	    		break;
			case "3":
				type = "matrix_report"; // No I18N
	    		break;
			case "4":
				type = "advanced_matrix_report"; // No I18N
				break;
			case "5":
    			type = "summary_report"; // No I18N
    			break;
			case "6":
				type = "audit_report"; // No I18N
	    		break;
			case "7":
				type = "ci_history_report"; // No I18N
	    		break;
			case "8":
    			type = "request_metrics_report"; // No I18N
    			break;
		}

		return type;
	}

	/**
	 * Checks if the user specified is allowed to access the specified module.
	 * @param moduleId
	 */
	public boolean isModuleAllowed(Long moduleId) throws Exception	{
		return true;
	}

	public boolean isReportAllowed(Long reportId) throws Exception	{
		return true;
	}
	
	public boolean isTaskAllowed(Long instanceId, Long userId) throws Exception	{
		return true;
	}

	/**
	 * Logs an unauthorised report action and forwards to the authorisation error page.
	 * @param message
	 */
	public ActionForward throwReportException(ActionMapping map, String message)	{
		LOGGER.log(Level.INFO,"*** Not authorised report action performed ***. {0}",message);
		return map.findForward("AuthError");
	}

	public Criteria handleAccountManagerSQL(String subModId, Criteria cri) throws Exception	{
		return cri;
	}


	public ArrayList getMetricGroupColumns(HttpServletRequest req) throws Exception	{
		ArrayList metricGroupColumns = new ArrayList();

		for(int i=1; i<=5; i++)	{
			String groupBy = req.getParameter("metricGroupBy_"+i);
			if(groupBy == null || "-1".equals(groupBy))	{
				break;
			}

			metricGroupColumns.add(new Long(groupBy));
		}

		return metricGroupColumns;
	}	

	/**
	 * Gets the module-id for the specified module	
	 * @param moduleName name of the module for which ID has to be obtained
	 * @return ID of the module
	 * @throws Exception
	 */
	public Long getModuleIdByName(String moduleName) throws Exception
	{
		return getModuleIdByName(moduleName, false);		
	}

	public Long getModuleIdByName(String moduleName, Boolean isALL ) throws Exception{

		Long moduleId = null;
		DataObject moduleNames = getModuleNamesList(isALL);

		Criteria cri = new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"),moduleName,0);

		if(moduleNames != null && moduleNames.containsTable("Report_Modules")){
			moduleId = (Long)moduleNames.getValue("Report_Modules",1,cri);
		}

		return moduleId ;
	}

	/**
	 * To fetch the customFunction report details in JsonObject format	
	 * @param executor to get the reportId
	 * @return JSONObject
	 */
	public JSONObject getCustomFunctionEntityObj(String executor) throws Exception
	{
		JSONObject customFunctionObj = new JSONObject();
		try{
			String reportParamName = "$REPORTID:";  // No I18N
			executor = executor.trim();
			String[] buildExecutorString =   executor.split("\\s+"); // No I18N
			int aruguments_len = buildExecutorString.length;
			for(int i=0;i< aruguments_len;i++)
			{ 
				if(buildExecutorString[i].contains(reportParamName))										
				{
					try{

						String reportIdStr = buildExecutorString[i].substring(buildExecutorString[i].indexOf(":")+1,buildExecutorString[i].length());

						Long reportId = Long.parseLong(reportIdStr);
						HashMap hashReport  = APIReportData.getInstance().getReportInformation(reportId);
						String report_Name = (hashReport.get("REPORT_NAME")).toString();
						JSONArray reportArray = getReportAsJson(reportId);
						customFunctionObj.put(report_Name,reportArray);
					} catch(Exception e){
						e.printStackTrace();
					}
				}

			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return customFunctionObj;
	}

	/**
	 * To get the JsonArray str for the given reportId
	 * @param reportId to get the JsonOArray
	 * @return JSONArray
	 */
	public JSONArray getReportAsJson(Long reportId)
	{
		JSONArray inputArr = new JSONArray();
		String csvFilePath=null;
		try{
			ByteArrayOutputStream byteArrayOutputStream =	exportToCSV(reportId);
			csvFilePath=getReportDirectory()+File.separator+reportId+".csv";
			writeStreamToFile(byteArrayOutputStream,csvFilePath);
			String  json_file_path= csvToJSONConverter(csvFilePath,reportId);
			if(json_file_path == null)
			{
				return inputArr;
			}
			String inputData = CommonUtil.getInstance().readFile(json_file_path);
			inputArr = new JSONArray(inputData);

		}
		catch(Exception e)
		{
			e.printStackTrace();
			return inputArr;
		}
		finally
		{
			if (csvFilePath != null)
			{
				File csvFile = new File(csvFilePath);
				if (csvFile.exists())
				{
					csvFile.delete();
				}
			}
		}

		return inputArr;
	}

	/**
	 * Converts the CSV report file into a JSON array of header/value objects and writes it to a file
	 * @return path of the written JSON file, or null when it could not be written
	 */
	public String csvToJSONConverter(String csvFilePath, Long reportId){

		String output_file_path = null;

		JSONArray inputArray = new JSONArray();
		File file = new File(csvFilePath);
		FileInputStream stream=null;
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		try{
			stream = new FileInputStream(file);      
			CSVReader reader = new CSVReader(new InputStreamReader(stream), ',', '"',true, true);
			Vector headers = new Vector();
			Vector data;
			String output_dir = SDDataManager.getInstance().getRootDir() + "integration" + File.separator + "custom_schedule_reports" ;
			if(!(new File(output_dir).isDirectory())){
				new File(output_dir).mkdir();
			}


			try{
				headers.addAll(reader.getAllFieldsInLine());
				for (;;) {
					try {
						data = reader.getAllFieldsInLine();
						JSONObject jsonObject=new JSONObject();
						for(int i=0; i<data.size();i++){
							String strData = (String)data.get(i);
							String head = (String)headers.get(i);
							jsonObject.put(head,strData);
						}
						inputArray.put(jsonObject);
					}
					catch (EOFException e) {
						break;
					}
					catch (IOException e) {
						LOGGER.log(Level.SEVERE,"Some problem reading the report, possibly malformed data. Continuing...", e);
					}
				}
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE,"Report :: Exception occurred on converting report from CSV to JSON Format",e);
				reader.close();
			}

			                   
			output_file_path = output_dir+File.separator+reportId.toString()+"_"+helpdeskId+"_csh.json";
			File output = new File(output_file_path);
			FileWriter writer = new FileWriter(output);
			writer.write(inputArray.toString());
			writer.close();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				stream.close();
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}

		}
		
		return output_file_path;
	}
	
	public void sendMailNotification(HashMap reportConfig, boolean isEdited, Long userId) throws Exception
	{
		HashMap reportDetails = new HashMap();
		reportDetails.put("ownerid", Long.parseLong(reportConfig.get("OWNERID").toString()));
		reportDetails.put("report_name", reportConfig.get("REPORT_NAME").toString());
		reportDetails.put("isPublic", Boolean.parseBoolean(reportConfig.get("IS_PUBLIC").toString()));

		if(NotificationFactory.getInstance().getNotificationDetails("Report_EditDelete_Notification").getFirstRow("NotificationContent").getBoolean("ISENABLED")){
			sendMailNotification(reportDetails, isEdited, Boolean.FALSE, userId); 
		} else{
			LOGGER.log(Level.INFO, "Report :: SDAdmin has configured as not to send mail. Hence Technician is not notified");
		}

	}
	
	public void sendMailNotification(HashMap reportdetails, boolean isEdited, boolean isScheduleReport,Long userId){

		try{

			Long ownerId = (Long)reportdetails.get("ownerid");

			if (Objects.equals(userId,ownerId)) {
				return;
			}

			String mailId = ServiceDeskUtil.getInstance().getUserEMailID(ownerId);

			if(mailId == null || mailId.length() == 0){
				LOGGER.log(Level.INFO, "User ( id : {0} ) of  doesn't have any mailId. Hence, technician is not notified", ownerId);
			}
			ArrayList SDAdminList = new ArrayList(MDHUtil.getInstance().getSDAdminList().keySet());

			if(!SDAdminList.contains(ownerId.toString()) && mailId != null){

				mailId = getAdminMailIds(SDAdminList,userId)+mailId;
			}
			else{

				mailId = getAdminMailIds(SDAdminList,userId);
			}

			String mailSubject = null ;
			String mailMessage = null ;
			SDResourceBundle bnd = new SDResourceBundle(ownerId);
			if(isScheduleReport){
				String reportName = (String)reportdetails.get("report_name");
				String subject = (String)reportdetails.get("subject");;
				String message = (String)reportdetails.get("message");
				Object[] subParams = {ServiceDeskUtil.getInstance().getUserName(userId)};
				Object[] msgParams = {reportName,subject,message,ServiceDeskUtil.getInstance().getUserName(userId)};
				try{
					mailSubject = isEdited? bnd.getString("reports.schedule.editbyadmin.subject",subParams) : bnd.getString("reports.schedule.deletebyadmin.subject",subParams);
					mailMessage = isEdited? bnd.getString("reports.schedule.editbyadmin.message",msgParams) : bnd.getString("reports.schedule.deletebyadmin.message",msgParams);
					
					mailMessage = mailMessage+"\n\n"+bnd.getString("reports.schedule.automatedmail");
				}
				catch(Exception e){
					mailSubject = isEdited ? "Scheduled Report updated by "+subParams[0] : "Scheduled Report deleted by "+subParams[0];
					StringBuilder messageBuilder = new StringBuilder();
					messageBuilder.append("Hi");
					messageBuilder = isEdited ? messageBuilder.append(",\n\nThe scheduled report with the following details was updated by your administrator ").append(msgParams[3]) : messageBuilder.append(",\n\nThe scheduled report with the following details was deleted by your administrator ").append(msgParams[3]);
					mailMessage = messageBuilder.append(".").append("\n\nScheduled Report Name(s): ").append(msgParams[0]).append("\nSubject: ").append(msgParams[1]).append("\nMessage: ").append(msgParams[2])
						.append("\n\nThis is an automated message. Please do not reply to this email.\n\nRegards,\nIT Department.").toString();
				}

			}
			else{
				String reportType;
				try{
					reportType = ((Boolean)reportdetails.get("isPublic")) ? bnd.getString("sdp.dashboard.common.public") : bnd.getString("sdp.dashboard.common.private");
				} catch (Exception e) {
					reportType = ((Boolean)reportdetails.get("isPublic")) ? "Public" : "Private";		// NO OUTPUTENCODING
				}

				Object[] subParams = {reportType,ServiceDeskUtil.getInstance().getUserName(userId)};
				Object[] msgParams = {reportType, reportdetails.get("report_name"),ServiceDeskUtil.getInstance().getUserName(userId)};
				try{
					mailSubject = isEdited ? bnd.getString("reports.editedby.subject",subParams) : bnd.getString("reports.deletedby.subject",subParams);
					mailMessage = isEdited ? bnd.getString("reports.editedby.message",msgParams) : bnd.getString("reports.deletedby.message",msgParams);
					mailMessage = mailMessage+"\n\n"+bnd.getString("reports.schedule.automatedmail");
				}
				catch(Exception e){
					mailSubject = isEdited ? subParams[0]+" report updated by "+subParams[1] : "Report deleted by "+subParams[1];
					StringBuilder messageBuilder = new StringBuilder();
					messageBuilder.append("Hi,\n\n").append(msgParams[0]+" report : "+msgParams[1]+" ");
					mailMessage = isEdited ? messageBuilder.append("is updated by ").append(msgParams[2]).append(".").append("\n\nThis is an automated message. Please do not reply to this email.\n\nRegards,\nIT Department.").toString() 
						      				: messageBuilder.append("is deleted by ").append(msgParams[2]).append(".").append("\n\nThis is an automated message. Please do not reply to this email.\n\nRegards,\nIT Department.").toString();
				}
			}

			NotificationFactory.getInstance().sendMailNotification(mailId, mailSubject, mailMessage, null, "text/plain", null, null, null, null);

		}
		catch(Exception e){

			e.printStackTrace();
		}



	}

	/**
	 * handle flow after checking authorisation of user
	 * @param map
	 * @param reportId
	 * @param moduleId
	 * @param module
	 * @return
	 * @throws Exception
	 */
	public ActionForward checkAuthorisation(ActionMapping map, Long reportId, Long moduleId, String module) throws Exception{
		if(reportId != null && !isReportAllowed(reportId) || (moduleId != null && !isModuleAllowed(moduleId))){
			return throwReportException(map, module);
		}
		return null;
	}
	
	public Exporter getReportExporter(String type, ByteArrayOutputStream byteArrayOutputStream, JasperPrint print) throws ParserConfigurationException
	{
		return getReportExporter(type, byteArrayOutputStream, print, false);
	}


    /**
     * type selects the format: PDF, DOC/DOCX, XLS, XLSX, CSV, HTML/INLINEHTML or XML. A null type
     * produces HTML. The comparisons are case-sensitive. Input and output are attached to the
     * exporter after the format is chosen.
     */
    public Exporter getReportExporter( String type, ByteArrayOutputStream os, JasperPrint jasperPrint, boolean isWidget) throws ParserConfigurationException {

        Exporter exporter = null;
        SimpleExporterInput input = new SimpleExporterInput(jasperPrint);
        ExporterOutput output = new SimpleOutputStreamExporterOutput(os);
        boolean isCustomizeExcel = false;

        try{
                isCustomizeExcel = isRemoveExcelDatePersonalization();
            }catch(Exception e){
                e.printStackTrace();
                LOGGER.log(Level.INFO,"Report Custom Settings : Exception while fetching custom settings. (get exporter)");
            }

            if ("PDF".equals(type)) {
                exporter = new JRPdfExporter();
            } else if ("DOC".equals(type) || "DOCX".equals(type)) {
                exporter = new JRDocxExporter();
                SimpleDocxReportConfiguration configuration = new SimpleDocxReportConfiguration();	
                configuration.setFlexibleRowHeight(true);
                exporter.setConfiguration(configuration);
            }else if ("XLS".equals(type)) {
                exporter = new JRXlsExporter();
                SimpleXlsReportConfiguration configuration = new SimpleXlsReportConfiguration();
                configuration.setRemoveEmptySpaceBetweenRows(Boolean.TRUE);
                // 65535 rows stays within the 65536-row limit of the XLS format. Rows beyond that
                // go on to a further sheet.
                configuration.setMaxRowsPerSheet(65535);
                // isCustomizeExcel stays false when the setting could not be read, so cell types
                // are then not detected.
                if(isCustomizeExcel){
                    configuration.setDetectCellType(Boolean.TRUE);
                }
                exporter.setConfiguration(configuration);
            }else if ("XLSX".equals(type)) {
                exporter = new JRXlsxExporter();
                SimpleXlsxReportConfiguration configuration = new SimpleXlsxReportConfiguration();
                configuration.setRemoveEmptySpaceBetweenRows(Boolean.TRUE);
                configuration.setMaxRowsPerSheet(65535);
                if(isCustomizeExcel){
                    configuration.setDetectCellType(Boolean.TRUE);
                }
                exporter.setConfiguration(configuration);
            }else if ("CSV".equals(type)) {
                exporter = new JRCsvExporter();
                // JRCsvExporter writes characters rather than bytes, so the byte-stream output
                // created above is replaced with a writer output over the same stream, encoded as
                // UTF-8.
                output = new SimpleWriterExporterOutput(os, StandardCharsets.UTF_8.name());
            } else if ("INLINEHTML".equals(type) || "HTML".equals(type) || type == null) {
            exporter = new HtmlExporter();

            SimpleHtmlExporterConfiguration configuration =
                    new SimpleHtmlExporterConfiguration();
            // With an empty separator, pages are concatenated with nothing between them.
            configuration.setBetweenPagesHtml("");
            // A widget gets the report wrapped in a complete document and centred in a full-width
            // table. Otherwise no header or footer is set here.
            if (isWidget) {
                StringBuilder headContent = new StringBuilder();
                headContent.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n");
                headContent.append("<html>\n");
                headContent.append("<head>\n");
                headContent.append("  <title></title>\n");
                headContent.append("  <style type=\"text/css\">\n");
                headContent.append("    a {text-decoration: none}\n");
                headContent.append("  </style>\n");
                headContent.append("</head>\n");
                headContent.append("<body text=\"#000000\" link=\"#000000\" alink=\"#000000\" vlink=\"#000000\">\n");
                headContent.append("<table role=\"none\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">\n");
                headContent.append("<tr><td align=\"center\">\n");
                headContent.append("\n");
                configuration.setHtmlHeader(headContent.toString());
                StringBuilder cont = new StringBuilder();
                cont.append("</td></tr>\n");
                cont.append("</table>\n");
                cont.append("</body>\n");
                cont.append("</html>\n");
                configuration.setHtmlFooter(cont.toString());
            }
            // The exporter-level configuration (page separator, header, footer) and the
            // report-level configuration set below are separate types. Setting both keeps both.
            exporter.setConfiguration(configuration);

            SimpleHtmlReportConfiguration cnfg = new SimpleHtmlReportConfiguration();
            cnfg.setRemoveEmptySpaceBetweenRows(true);
            cnfg.setWhitePageBackground(false);
            cnfg.setEmbedImage(true);
            exporter.setConfiguration(cnfg);

            SimpleHtmlExporterOutput htmlOutput =
                    new SimpleHtmlExporterOutput(os);
            output = htmlOutput;
        }else if ("XML".equals(type)) {
            exporter = new XMLExporter();
            output = new SimpleXmlExporterOutput(os);
        }
        exporter.setExporterInput(input);
        exporter.setExporterOutput(output);
        return exporter;
    }

    public ReportExportConfiguration getHeaderRemovedExportConfiguration( String type){
        JROriginExporterFilter filter = new JROriginExporterFilter();
        // Elements that come from the TITLE band are excluded from the export, which drops the
        // report header.
        JROrigin jroigin=new JROrigin(BandTypeEnum.TITLE);
        filter.addOrigin(jroigin);
        ReportExportConfiguration configuration = new SimpleReportExportConfiguration();
      if ("PDF".equals(type)) {
        configuration = new SimplePdfReportConfiguration();
    } else if ("DOC".equals(type) || "DOCX".equals(type)) {
        configuration = new SimpleDocxReportConfiguration();
    }else if ("XLS".equals(type)) {
        SimpleXlsReportConfiguration cnfg = new SimpleXlsReportConfiguration();
        cnfg.setRemoveEmptySpaceBetweenRows(Boolean.TRUE);
        cnfg.setMaxRowsPerSheet(65535);
        configuration = cnfg;
    }else if ("XLSX".equals(type)) {
        SimpleXlsxReportConfiguration cnfg = new SimpleXlsxReportConfiguration();
        cnfg.setRemoveEmptySpaceBetweenRows(Boolean.TRUE);
        cnfg.setMaxRowsPerSheet(65535);
        configuration = cnfg;
    } else if ("CSV".equals(type)) {
        configuration = new SimpleCsvReportConfiguration();
    } else if ("INLINEHTML".equals(type) || "HTML".equals(type) || type == null) {
        SimpleHtmlReportConfiguration cnfg = new SimpleHtmlReportConfiguration();
        cnfg.setRemoveEmptySpaceBetweenRows(true);
        cnfg.setEmbedImage(true);
        configuration = cnfg;
    } 
        ((SimpleReportExportConfiguration)configuration).setExporterFilter(filter);
        return configuration;
    }

    public ReportExportConfiguration getHtmlPageReportConfiguration(int page) {
        SimpleHtmlReportConfiguration reportConfiguration =
                new SimpleHtmlReportConfiguration();
        // Jasper page indexes start at 0.
        reportConfiguration.setPageIndex(page);
        reportConfiguration.setRemoveEmptySpaceBetweenRows(true);
        reportConfiguration.setEmbedImage(true);
        return reportConfiguration;
    }

    /**
     * Failures are printed and not thrown. The stream is closed in every case.
     */
    public void writeStreamToFile( ByteArrayOutputStream content, String filePath) {
        OutputStream output = null;
        try {
            output = new BufferedOutputStream(new FileOutputStream(filePath));
            content.writeTo(output);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            IOUtils.closeQuietly(output);
        }
    }

    /**
     * Matching ignores case. Any other value, including null and INLINEHTML, throws.
     */
    public String getAttachmentType( String fileType) throws Exception {
        String attachmentType = null;
        if ("zip".equalsIgnoreCase(fileType)) {
            attachmentType = "application/zip";
        } else if ("DOC".equalsIgnoreCase(fileType)) {
            attachmentType = "application/msword";
        } else if("DOCX".equalsIgnoreCase(fileType)){
            attachmentType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        }else if ("XML".equalsIgnoreCase(fileType)) {
            attachmentType = "application/xml";
        } else if ("PDF".equalsIgnoreCase(fileType)) {
            attachmentType = "application/pdf";
        } else if ("XLS".equalsIgnoreCase(fileType)) {
            attachmentType = "application/excel";
        } else if ("XLSX".equalsIgnoreCase(fileType)) {
            attachmentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        } else if ("CSV".equalsIgnoreCase(fileType)) {
            attachmentType = "text/csv";
        } else if ("HTML".equalsIgnoreCase(fileType)) {
            attachmentType = "text/html";
        } else {
            throw new Exception("Content Type for given file type is not handled");
        }
        return attachmentType;
    }

    public int getColumnDisplayNameSize() throws Exception {
        int bytesize = (int)getReportSettingVariables().get("columnAliasLength");
        // A stored length of 0 means no setting. The default is 63 on PostgreSQL, which is its
        // identifier length limit, and 128 on other databases.
        if(bytesize == 0) {
            bytesize = "postgres".equalsIgnoreCase(ConnectionUtil.getActiveDBServer()) ? 63 : 128;
        }
        return bytesize;
    }
    
    public String sendMailNotification( String toAddress, 
    		String title, String description,
            String contentType, ArrayList<String> reportTitles,
            ArrayList<ByteArrayOutputStream> generatedReports,
            String attachmentType) throws Exception
    {
    	// The cc and bcc addresses are passed as null.
    	return sendMailNotification(toAddress, null, null, title, description,contentType, reportTitles, generatedReports, attachmentType);
    }

    public int getMaxSingleSelectableColumnsCount() throws Exception {
        int maxSingleSelectableColumnsCount = (int)getReportSettingVariables().get("maxSingleSelectableColumns");
        return maxSingleSelectableColumnsCount;
    }

    public int getMaxMultiSelectableColumnsCount() throws Exception {
        int maxMultiSelectableColumnsCount = (int)getReportSettingVariables().get("maxMultiSelectableColumns");
        return maxMultiSelectableColumnsCount;
    }

    public String sendMailNotification( String toAddress, String ccAddress,
            String bccAddress, String title, String description,
            String contentType, ArrayList<String> reportTitles,
            ArrayList<ByteArrayOutputStream> generatedReports,
            String attachmentType) throws Exception {
        OutgoingMailBuilder omb = new OutgoingMailBuilder();
        OutgoingMail outgoingMail = omb.setToAddress(toAddress).setCcAddress(ccAddress).setBccAddress(bccAddress)
                .setTitle(title).setDescription(description).setContentType(contentType)
                .setAttachmentDataSourceType(attachmentType).setReportTitles(reportTitles)
                .setGeneratedReports(generatedReports).build();
        return NotificationFactory.getInstance().sendMail(outgoingMail);
    }

    public ByteArrayOutputStream zipMultipleReports( ArrayList<String> reportTitles,
            ArrayList<ByteArrayOutputStream> generatedReports,
            String password, String fileType){
        ByteArrayOutputStream zippedData = new ByteArrayOutputStream();
        ZipOutputStream zipOS = null;
        try {
            // password must not be null. Every entry is AES-encrypted with it and compressed with
            // DEFLATE.
            zipOS = new ZipOutputStream(zippedData, password.toCharArray());
            ZipParameters parameters = new ZipParameters();
            parameters.setEncryptionMethod(EncryptionMethod.AES);
            parameters.setEncryptFiles(true);
            parameters.setCompressionMethod(CompressionMethod.DEFLATE);
            parameters.setCompressionLevel(CompressionLevel.NORMAL);
            // reportTitles and generatedReports are matched by index, so generatedReports must
            // hold at least as many streams as there are titles.
            for (int i = 0; i < reportTitles.size(); i++){
                // One ZipParameters object is reused, so only the file name changes per entry.
                parameters.setFileNameInZip(reportTitles.get(i) + "." + fileType.toLowerCase());
                ByteArrayOutputStream byteArrayOutputStream = generatedReports.get(i);
                long length = byteArrayOutputStream.size();
                int offset = 0;
                // Reports are written in chunks of at most 1 MiB. For example, a 2.5 MiB report is
                // written as 1 MiB, 1 MiB, then 0.5 MiB, because the last chunk shrinks to the
                // remainder. An empty report gives a zero chunk size, so the loop is skipped and
                // the entry is empty.
                int chunkSize = length > 1024 * 1024 ? 1024 * 1024 : byteArrayOutputStream.size();
                File file = new File(reportTitles.get(i) + "." + fileType.toLowerCase());
                // A title whose canonical path falls outside ResourcesUtil.getUserDir() is left
                // out of the archive with no error. The remaining reports are still zipped.
                if(file.getCanonicalPath().startsWith(ResourcesUtil.getUserDir())) {
                    zipOS.putNextEntry(parameters);
                    while (offset < length)  {
                        zipOS.write(byteArrayOutputStream.toByteArray(), offset, chunkSize);
                        offset += chunkSize;
                        chunkSize = ((length - offset) > chunkSize) ? chunkSize : (byteArrayOutputStream.size() - offset);
                    }
                    zipOS.closeEntry();
                }
            }
        } catch (Exception e) {
            // The exception is logged and not rethrown, so the caller receives whatever was
            // written to the archive before the failure.
            LOGGER.log(Level.INFO, "Report :: Exception while trying to zip Multiple report file", e);
        } finally {
            // The zip stream must be closed before zippedData is returned, so the archive is
            // completed in the buffer. Closing a ByteArrayOutputStream has no effect, so its bytes
            // stay readable.
            IOUtils.closeQuietly(zipOS);
            IOUtils.closeQuietly(zippedData);
        }
        return zippedData;
    }

    public String exportChart(JSONObject chartData) throws Exception{
    	String base64 = "";
        String outputFilePath = "";
        String[] jsFiles = new String[]{"zc_d3.min.js", "zc.min.js", "exportSVGPlot.js"};
    	// An empty result set returns an empty string and nothing is rendered. Only a row_count of
    	// exactly zero takes this path.
    	if(chartData != null && chartData.get("row_count") != null && chartData.getLong("row_count") == 0) {
    		return "";
    	}
        // A random UUID in a per-user folder keeps concurrent chart exports from writing to the
        // same PNG.
        outputFilePath = getReportDirectory()+File.separator+ServiceDeskUtil.getInstance().getUserId()+File.separator+UUID.randomUUID()+".png";
    	StringBuilder dummyHTMLFile = new StringBuilder();
        for (int i = 0; i < jsFiles.length; i++) {
            // Script names are rewritten in place to absolute paths under webapps/ROOT/scripts of
            // the root directory.
            jsFiles[i] = SDDataManager.getInstance().getRootDir()+"webapps"+File.separator+"ROOT"+File.separator+"scripts"+File.separator+jsFiles[i];
        }
        try {
            Hashtable hashtable = ReportUtil.getInstance().getReportSettingVariables();
            // chartData is embedded as a JSON literal in the script, and the size comes from the
            // report settings.
            String function = " var data ="+chartData+"; drawChart(data, "+hashtable.get("chartWidth")+","+hashtable.get("chartHeight")+", false, 1)";
            HTMLConstructor hc = new HTMLConstructor();
            hc.addSelector("container");
            hc.addJSExecution(jsFiles, function);
            String content = hc.getStringHTML();
            JSONObject pngOption = new JSONObject();

            // Embed HTML string 
            pngOption.put("options", new JSONObject());
            pngOption.getJSONObject("options").put("content", content);

            pngOption.put("screenshot", new JSONObject());
            pngOption.put("height", String.valueOf((int)getReportSettingVariables().get("chartHeight")));
            pngOption.put("width", String.valueOf((int)getReportSettingVariables().get("chartWidth")));

            JSONObject page_settings = new JSONObject();
            page_settings.put("selector_enabled", true);
            page_settings.put("waitfor_selector", ".zcnotes");

            pngOption.put("page_settings", page_settings);

            PDFExport pdfExport = new PDFExport();
            String result = pdfExport.excutePdf(pdfExport.updatePdfprop(outputFilePath, dummyHTMLFile, pngOption, null));

            // A non-blank result from the export is treated as an error message.
            if(result != null && !result.trim().isEmpty()) {
                throw new Exception(result);
            }
            File file = new File(outputFilePath);
    	    try (FileInputStream fileInputStreamReader = new FileInputStream(file)) {
                byte[] bytes = new byte[(int) file.length()];
                fileInputStreamReader.read(bytes);
                base64 =  Base64.getEncoder().encodeToString(bytes);
    	    } finally {
                if(!dummyHTMLFile.toString().isEmpty()) CommonUtil.getInstance().deleteFile(dummyHTMLFile.toString());
                CommonUtil.getInstance().deleteFile(outputFilePath);
    	    }
        } catch (Exception e) {
            // The failure is recorded in the system log and then rethrown to the caller.
            ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Chart Export", e.getMessage(), java.util.Arrays.toString(e.getStackTrace()), 1, 4, ServiceDeskUtil.getInstance().getUserId());
            throw e;
        }finally {
            // Cleanup is repeated here so the temporary files are also removed when a failure
            // happens before the inner try is reached. dummyHTMLFile is only deleted if it was
            // filled with a path.
            if(!dummyHTMLFile.toString().isEmpty()) CommonUtil.getInstance().deleteFile(dummyHTMLFile.toString());
            CommonUtil.getInstance().deleteFile(outputFilePath);
        }
        return base64;
    }

    /**
     * chartId is unboxed for each comparison, so a null id throws NullPointerException. The same
     * applies to the chart checks below.
     */
    public boolean isSingleSeriesChart(Long chartId){
        return ((chartId == 1) || ((chartId >= 14) && (chartId <= 17)));
    }

    public boolean isBarChartFamily(Long chartId){
        return ((chartId == 4) || (chartId == 6) || (chartId == 18));
    }

    public boolean isMultiSeriesChart(Long chartId){
    	return ((chartId == 10) || (chartId == 19) || (chartId == 20) || (chartId == 13));
    }

    public boolean isTimeSeriesChart(Long chartId){
        return (chartId == 11);
    }

    public boolean isAreaChart(Long chartId){
        return (chartId == 12);
    }

    public String getCriteriaType(int criteriaId) throws Exception{
        ReportDataUtil repdata = ReportDataUtil.getInstance();
        DataObject dObj = repdata.getReportCriterias();
        Row rcri = dObj.getRow("ReportCriteria",new Criteria(Column.getColumn("ReportCriteria", "CRITERIA_ID"), criteriaId,0));

        dObj = repdata.getReportCriteriaTypes();
        // This is a two-step lookup: the criteria row supplies CRITERIA_TYPEID, which then selects
        // the type row whose CRITERIA_TYPE is returned.
        rcri = dObj.getRow("ReportCriteriaType",new Criteria(Column.getColumn("ReportCriteriaType", "CRITERIA_TYPEID"), rcri.get("CRITERIA_TYPEID"),0));
        return (String) rcri.get("CRITERIA_TYPE");
    }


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

	
	private String getModuleAPIName(Long moduleId) throws Exception {
		String moduleName = this.getModuleName(moduleId);
		// The three request-view titles all share the "requests" API module; any other name is
		// returned unchanged and used as the key into the API-name map.
		if("sdp.home.summary.allRequestsTitle".equals(moduleName)) {
			moduleName = "requests";
		}
		else if("sdp.report.title.incidentrequest".equals(moduleName)) {
			moduleName = "requests";							
		}		
		else if("sdp.requests.viewrequest.servicerequests".equals(moduleName)) {
			moduleName = "requests";						  	
		}
		return moduleName;
	}
	
	/**
	 * Chart list view is offered only for these three request views.
	 */
	public boolean isListViewEnabledForCharts(Long moduleId) throws Exception {
		List<String> listViewAllowedModules = new ArrayList<>();
		listViewAllowedModules.add("sdp.home.summary.allRequestsTitle");
		listViewAllowedModules.add("sdp.report.title.incidentrequest");
		listViewAllowedModules.add("sdp.requests.viewrequest.servicerequests");
		String moduleName = this.getModuleName(moduleId);
		if (listViewAllowedModules.contains(moduleName)) {
			return true;
		}
		return false;
	}
	
	
	public JSONObject constructSearchCriteria(String field,Object value,String condition,String operator) {

		JSONObject jsonObject =new JSONObject();
		jsonObject.put("field", field);
		// An array goes under "values" (for IN, NOT IN, BETWEEN), a single value under "value";
		// callers must pass JSONArray, not a List, for multi-value conditions.
		if(value instanceof JSONArray) {
			jsonObject.put("values", value);
		}
		else {
			jsonObject.put("value", value);
		}
		jsonObject.put("condition", condition);
		jsonObject.put("logical_operator", operator);

		return jsonObject;
	}
	
	private JSONObject getModuleCriteriaDetails(String moduleName) {
		
		JSONObject moduleCriteria = null;
		// Incident and service-request views add an is_service_request filter; any other module
		// gets null, meaning no extra restriction.
		if("sdp.report.title.incidentrequest".equals(moduleName)) {										
			//is_service_request - false
			moduleCriteria = this.constructSearchCriteria("is_service_request", JSONObject.stringToValue(Boolean.FALSE.toString()), Operation.Conditions.IS.getKey(),"and");		
		}		
		else if("sdp.requests.viewrequest.servicerequests".equals(moduleName)) {											
			//is_service_request - True
			moduleCriteria = this.constructSearchCriteria("is_service_request", JSONObject.stringToValue(Boolean.TRUE.toString()), Operation.Conditions.IS.getKey(),"and");
		}
		
		return moduleCriteria;
	}
	
	/**
	 * Initiate the HashMap of All APINames for each column of Modules 
	 */
	protected HashMap<String, HashMap<String, String>> initAPINames() throws Exception {
		// Keys are display labels in the current user's locale, so lookups must use labels
		// rendered in that same locale.
		SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
		HashMap<String, HashMap<String, String>> columnAPINames = new HashMap<>();
		
		HashMap<String, String> requestsColumns = new HashMap<>();
		
		// Two keys that translate to the same label overwrite each other; the later put wins.
		requestsColumns.put(bnd.getString("sdp.dashboard.widgets.allassets"), "assets.name");
		requestsColumns.put(bnd.getString("sdp.approve.approvalstatus"), "approval_status.name");
		requestsColumns.put(bnd.getString("sdp.helpdesk.common.ciname"), "primary_asset.name");
		// These two labels are fixed English text, not bundle lookups, and match only that exact
		// label.
		requestsColumns.put("Assigned Time", "assigned_time");
		requestsColumns.put(bnd.getString("sdp.request.requested.for.cancel.title"), "cancel_requested");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.categoryname"), "category.name");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.completedtime"), "completed_time");
		requestsColumns.put(bnd.getString("sdp.requests.viewrequest.createdby"), "created_by.name");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.createdtime"), "created_time");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.deptname"), "department.name");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.duebytime"), "due_by_time");
		requestsColumns.put(bnd.getString("ae.contract.multiNotification.mailsToNotify"), "email_ids_to_notify");		
		requestsColumns.put("FCR", "is_fcr");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.froverduestatus"), "is_first_response_overdue");
		requestsColumns.put(bnd.getString("fr.sla.violated.group"), "fr_sla_violated_group.name");
		requestsColumns.put(bnd.getString("fr.sla.violated.technician"), "fr_sla_violated_technician.name");
		requestsColumns.put(bnd.getString("sdp.requests.common.queue"), "group.name");
		requestsColumns.put(bnd.getString("group.ola.violation.status"), "is_current_ola_violated");
		requestsColumns.put(bnd.getString("sdp.problem.impact"), "impact.name");
		requestsColumns.put(bnd.getString("sdp.problem.impactdetails"), "impact_details");
		requestsColumns.put(bnd.getString("request.isshared"), "is_shared");
		requestsColumns.put(bnd.getString("sdp.common.item"), "item.name");
		requestsColumns.put(bnd.getString("reports.notification.status"), "notification_status");
		requestsColumns.put(bnd.getString("sdp.requests.common.lastUpdateTime"), "last_updated_time");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.levelname"), "level.name");
		requestsColumns.put(bnd.getString("linked.requestid"), "linked_to_request");
		requestsColumns.put(bnd.getString("ola.group"), "ola_group");
		requestsColumns.put(bnd.getString("sdp.common.obouser"), "on_behalf_of.name");		
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.overduestatus"), "is_overdue");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod3.pendingstatus"), "status.in_progress");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.priorityname"), "priority.name");
		requestsColumns.put(bnd.getString("sdp.reports.request.reopenstatus"), "is_reopened");
		requestsColumns.put(bnd.getString("request.violation.age"), "age_after_violation");
		requestsColumns.put(bnd.getString("sdp.request.cancel.requesting.reason"), "reason_for_cancel");
		requestsColumns.put(bnd.getString("sdp.request.closurecode"), "closure_info.closure_code.name");
		requestsColumns.put(bnd.getString("sdp.request.closurecomments"), "closure_info.closure_comments");
		requestsColumns.put(bnd.getString("sdp.requests.common.requestid"), "id");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.requestmode"), "mode.name");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.requeststatus"), "status.name");
		requestsColumns.put(bnd.getString("sdp.requests.common.requesttype"), "request_type.name");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.requestername"), "requester.name");
		requestsColumns.put(bnd.getString("sdp.requests.viewrequest.resolutionby"), "resolution.submitted_by.name");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.resolvedtime"), "resolved_time");
		requestsColumns.put(bnd.getString("sdp.requests.viewrequest.respondeddate"), "responded_time");
		requestsColumns.put(bnd.getString("sdp.request.details.responsetime"), "first_response_due_by_time");
		requestsColumns.put(bnd.getString("sdp.request.serviceaffected"), "service_category.name");
		requestsColumns.put(bnd.getString("sdp.home.ssp.templates.tooltip.servicerequest"), "is_service_request");
		requestsColumns.put(bnd.getString("sdp.requests.common.site"), "site.name");
		requestsColumns.put(bnd.getString("sdp.admin.sla.addsla.name"), "sla.name");
		requestsColumns.put(bnd.getString("sla.violated.group"), "sla_violated_group.name");
		requestsColumns.put(bnd.getString("sla.violated.technician"), "sla_violated_technician.name");			
		requestsColumns.put(bnd.getString("sdp.common.subcategory"), "subcategory.name");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.title"), "subject");
		requestsColumns.put(bnd.getString("reports.tags.name"), "tags.name");
		requestsColumns.put(bnd.getString("sdp.reportcols.mod1.techname"), "technician.name");
		requestsColumns.put(bnd.getString("sdp.admin.requesttemplate.name"), "template.name");
		requestsColumns.put(bnd.getString("sdp.common.totalcost"), "total_cost");
		requestsColumns.put(bnd.getString("sdp.itil.common.urgency"), "urgency.name");
		requestsColumns.put(bnd.getString("sdp.admin.requesterDef.vipuser"), "requester.is_vipuser");
		
		// Only the "requests" module has entries; any other module name has no map here.
		columnAPINames.put("requests", requestsColumns);		

		return columnAPINames;
	}
	
	private String getApiName(String moduleName,String tablename,String dbColumnName,String columnName,HashMap<String, HashMap<String, String>> columnAPInames) throws Exception {
		return getApiName(moduleName, tablename, dbColumnName, columnName, columnAPInames, null);
	}
	
	private String getApiName(String moduleName,String tablename,String dbColumnName,String columnName,HashMap<String, HashMap<String, String>> columnAPInames, String chartEventValue) throws Exception {
		String apiName = null;
		try {
			// Any failure in this block surfaces only as the generic "Api Name not for column"
			// exception below. A module absent from the map has no preset labels.
			apiName = columnAPInames.getOrDefault(moduleName, new HashMap<>()).get(columnName);
			String fieldType = null;
			// A label found in the preset map is returned as is; only names resolved from
			// ColumnAliases go through the UDF mapping and the user-field prefixing further down.
			if(apiName == null) {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNALIASESID"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases","COLUMNNAME"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases","ALIASNAME"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases","HELPDESKID"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases","FIELD_TYPE"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases", "IS_UDF"));
			sql.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
			Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), Integer.valueOf(1), 0);
			if(tablename!=null && !tablename.isEmpty()) {
				criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tablename, 2));
			}
			if(dbColumnName!=null && !dbColumnName.isEmpty()) {
				criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), dbColumnName, 2));
			}
			// The criteria nest as ((IS_UDF = 1 AND table AND column) OR alias = columnName), so a
			// plain alias match is accepted whatever its table or IS_UDF flag.
			criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), columnName, 0));
			sql.setCriteria(criteria);
			DataObject columnAliasesDo = DataAccessUtil.getInstance().get(sql);
			if(columnAliasesDo!=null && columnAliasesDo.containsTable("ColumnAliases") && !columnAliasesDo.isEmpty()) {
				Iterator itr = columnAliasesDo.getRows("ColumnAliases");
				// Only the first matching row is used; further matches are ignored.
				if(itr.hasNext()) {
					Row columnAliasesRow = (Row) itr.next();
					Long helpdeskId = columnAliasesRow.getLong("HELPDESKID");
					String columnAliasApiName = columnAliasesRow.getString("API_NAME");
					fieldType = columnAliasesRow.getString("FIELD_TYPE");
					if(columnAliasApiName != null) {
						apiName = columnAliasApiName;
					}	
					if (apiName != null) {
						String colName = columnAliasesRow.getString("COLUMNNAME");
						// Pick-list custom columns hold a reference, so the API name points at its
						// name, e.g. "udf_region" becomes "udf_region.name".
						if(colName.startsWith("UDF_PICK")) {
							apiName = apiName + ".name";
						}
					}

					// Without a stored API name, a custom field gets one built from its type and
					// row id, e.g. type name "udf_sline" and id 301 give "udf_sline_301".
					if(helpdeskId != null && apiName == null) {
						CustomModuleConstants.CustomFieldType cus_fieldType = CustomModuleConstants.CustomFieldType.getFieldType(columnAliasesRow.getString("FIELD_TYPE"));							
						apiName = cus_fieldType.getApiName()+"_"+columnAliasesRow.getLong("COLUMNALIASESID");
					}
				}
			}
			if (apiName != null) {
				apiName = ReportDataUtil.getInstance().getAPINameForUDF(apiName, tablename, moduleName, fieldType, chartEventValue);
				// The same user additional field table serves both sides of a request, so the
				// column label decides the owner: "User_..." goes under requester.user_,
				// "Tech_..." under technician.technician_.
				if ("requests".equals(moduleName) && "UserAdditionalFields".equalsIgnoreCase(tablename)) {
					if (columnName.startsWith("User_")) {
						apiName = "requester.user_"+apiName;
					} else if(columnName.startsWith("Tech_")) {
						apiName = "technician.technician_"+apiName;
					}
				}
			}
		}
		} catch (Exception e) {
			throw new Exception("Api Name not for column : "+columnName);
		}
		// Callers never receive null; an unresolved column always raises an exception.
		if(apiName == null) {
			throw new Exception("Api Name not for column : "+columnName);
		}
		return apiName;
	}

	public JSONObject childCriteriaConstructor(JSONObject parentCriteria,JSONObject childCriteria) {
		String children = "children";
		// With no existing criteria the child itself becomes the root, so the first criterion is
		// not wrapped.
		if(parentCriteria == null || parentCriteria.length()<=0) {
			return childCriteria;
		}
		else if(parentCriteria.opt(children)!= null) {
			JSONArray childObj = parentCriteria.getJSONArray(children);
			childObj.put(childCriteria);
		}
		else {
			JSONArray childObj = new JSONArray();
			childObj.put(childCriteria);
			parentCriteria.put(children, childObj);
		}
		return parentCriteria;
	}
	
	/**
	 * Values that count as an empty date for IN: JSON null, 0 and -1.
	 */
	private JSONArray getEmptyDateValues() {
		JSONArray emptyDateValue = new JSONArray();
		emptyDateValue.put(JSONObject.NULL);
		emptyDateValue.put(0);
		emptyDateValue.put(-1);
		return emptyDateValue;
	}
	public JSONObject constructChartCriteria (JSONObject reportChartCriteria, ColumnData columnData, String chartEventValue, String apiColumnName, List<String> otherNegate) throws Exception {
		String andOperator = "and";
		SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
		// The null-bucket label comes from report settings and is translated if the bundle has the
		// key; otherwise the raw setting text is compared.
		String defaultValue=ReportUtil.getInstance().getReportSettingVariables().get("replace_null_as").toString();
		try {
			defaultValue = bnd.getString(defaultValue);
		} catch (Exception e) {}	
		String othersValue = "Others";
		try {
			othersValue = bnd.getString("sdp.inventory.assethome.others");
		} catch (Exception ex) {}
		// Pick List and Radio custom fields are filtered by name, except in the null bucket, which
		// matches the bare field.
		if(columnData.entity_name!=null && !defaultValue.equals(chartEventValue) && apiColumnName.startsWith("udf_fields")) {
			String displayType = columnData.display_type;
			if("Pick List".equalsIgnoreCase(displayType) || "Radio".equalsIgnoreCase(displayType)) {
				apiColumnName = apiColumnName.concat(".name");
			}
		}
		JSONObject criteria = null;
		if(chartEventValue!=null && apiColumnName!=null) {
			// A click on the null bucket matches missing values; dates also count 0 and -1 as
			// empty, hence IN rather than IS null.
			if (defaultValue.equals(chartEventValue)) {
				if(Date.class.getName().equals(columnData.DATA_TYPE)) {
					criteria = constructSearchCriteria(apiColumnName.contains("udf_fields") ? apiColumnName : ReportDataUtil.getInstance().getAPINameForNACase(apiColumnName), getEmptyDateValues(), Operation.Conditions.IN.getKey(), andOperator);
				} else {
					criteria = constructSearchCriteria(apiColumnName.contains("udf_fields") ? apiColumnName : ReportDataUtil.getInstance().getAPINameForNACase(apiColumnName), JSONObject.NULL, Operation.Conditions.IS.getKey(),andOperator);
				}
				reportChartCriteria = childCriteriaConstructor(reportChartCriteria,criteria);
			} else if (othersValue.equals(chartEventValue)) {
				// With nothing to exclude, "Others" adds no criterion and the input criteria are
				// returned unchanged.
				if(otherNegate!=null && !otherNegate.isEmpty()) {
					if(Date.class.getName().equals(columnData.DATA_TYPE)) {
						int index;
						// Each excluded day becomes (field < dayStart OR field >= dayEnd), nested
						// as its own child so the OR stays inside that group while the groups are
						// ANDed.
						for (index=0;index<otherNegate.size();index++) {
							chartEventValue=otherNegate.get(index);
							SimpleDateFormat dateFormat = new SimpleDateFormat(ServiceDeskUtil.getDateFormatForUser(ServiceDeskUtil.getInstance().getUserId()));
							Date date = dateFormat.parse(chartEventValue);
							dateFormat = new SimpleDateFormat("yyyy-MM-dd");
							Long fromDate=Long.valueOf(getDateLongValue(dateFormat.format(date),"DayStart"));
							Long toDate=Long.valueOf(getDateLongValue(dateFormat.format(date),"DayEnd"));
							JSONObject fromCriteria = constructSearchCriteria(apiColumnName,fromDate,Operation.Conditions.LT.getKey(),andOperator);
							JSONObject toCriteria = constructSearchCriteria(apiColumnName,toDate,Operation.Conditions.GTE.getKey(),"or");
							fromCriteria = childCriteriaConstructor(fromCriteria, toCriteria);
							reportChartCriteria = childCriteriaConstructor(reportChartCriteria, fromCriteria);
						}
					} else {
						// For non-date columns "Others" is everything not among the shown values,
						// expressed as one NOT IN.
						JSONArray otherNegateJsonArray = new JSONArray();
						for (String value: otherNegate) {
							otherNegateJsonArray.put(value);
						}
						criteria = constructSearchCriteria(apiColumnName, otherNegateJsonArray,Operation.Conditions.NOTIN.getKey(),andOperator);
						reportChartCriteria = childCriteriaConstructor(reportChartCriteria,criteria);
					}
				}
			} else if (Date.class.getName().equals(columnData.DATA_TYPE)) {
				// The clicked label is in the user's date format; it is reparsed and reformatted
				// as yyyy-MM-dd to get that day's start and end bounds. A label that does not
				// parse throws.
				SimpleDateFormat dateFormat = new SimpleDateFormat(ServiceDeskUtil.getDateFormatForUser(ServiceDeskUtil.getInstance().getUserId()));
				Date date = dateFormat.parse(chartEventValue);
				dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Long fromDate=Long.valueOf(getDateLongValue(dateFormat.format(date),"DayStart"));
				Long toDate=Long.valueOf(getDateLongValue(dateFormat.format(date),"DayEnd"));
				JSONArray dateFilterArray = new JSONArray();
				dateFilterArray.put(fromDate);
				dateFilterArray.put(toDate);
				reportChartCriteria = childCriteriaConstructor(reportChartCriteria,constructSearchCriteria(apiColumnName,dateFilterArray,Operation.Conditions.BETWEEN.getKey(),andOperator));
			} else if(String.class.getName().equals(columnData.DATA_TYPE) || Integer.class.getName().equals(columnData.DATA_TYPE) || Double.class.getName().equals(columnData.DATA_TYPE)) {
				criteria = constructSearchCriteria(apiColumnName, chartEventValue, Operation.Conditions.IS.getKey(),andOperator);
				reportChartCriteria = childCriteriaConstructor(reportChartCriteria,criteria);
			} else if (Boolean.class.getName().equals(columnData.DATA_TYPE)) {
				// Only "0", "no", "false" (any case) or text containing "(false)" map to false;
				// every other label, localized yes-words included, maps to true.
				criteria = constructSearchCriteria(apiColumnName, ("0".equalsIgnoreCase(chartEventValue)|| "no".equalsIgnoreCase(chartEventValue)|| Boolean.FALSE.toString().equalsIgnoreCase(chartEventValue)||(chartEventValue != null && chartEventValue.contains("(false)"))) ? JSONObject.stringToValue(Boolean.FALSE.toString()) : JSONObject.stringToValue(Boolean.TRUE.toString()),	Operation.Conditions.IS.getKey(), andOperator);
				reportChartCriteria = childCriteriaConstructor(reportChartCriteria,criteria);
			} else {
				criteria = constructSearchCriteria(apiColumnName, chartEventValue, Operation.Conditions.IS.getKey(),andOperator);
				reportChartCriteria = childCriteriaConstructor(reportChartCriteria,criteria);
			}
		} else {
			// With no clicked value or column, the incoming criteria are returned untouched.
			LOGGER.log(Level.INFO, "Report :: Chart List view Event Failed");
		}
		return reportChartCriteria;
	}
	
	private String getSearchCriteriaField(JSONObject searchCriteria) {
		return searchCriteria.has("field") ? searchCriteria.getString("field") : null;
	}
	
	private void getSearchCriteriaFields (JSONObject searchCriteria, ArrayList<String> fields) {
		if (fields == null) {
			fields = new ArrayList<String>();
		}
		String children = "children";
		if (getSearchCriteriaField(searchCriteria) != null) {
			fields.add(getSearchCriteriaField(searchCriteria));
		}
		if (searchCriteria.has(children)) {
			Object childObj = searchCriteria.get(children);
			// A single child object contributes only its own field, which may be null; its own
			// children are not visited.
			if (childObj instanceof JSONObject) {
				fields.add(getSearchCriteriaField(((JSONObject) childObj)));
			} else if (childObj instanceof JSONArray) {
				// Array children are walked depth-first in order, so fields come out parent before
				// children.
				for (Object obj : (JSONArray) childObj) {
					if (obj instanceof JSONObject) {
						getSearchCriteriaFields((JSONObject) obj, fields);
					}
				}
			}
		}
	}


    /**
     * Builds search criteria JSON from the report filter details, converting each
     * filter into a condition for its column's data type.
     */
    private JSONObject getSearchCriteria(ArrayList criteriaDetails, Long moduleId, JSONObject skipChartCriteria) throws Exception {
        SimpleDateFormat jsonDF = null;
        JSONObject searchCriteria = null;
        
        String condition = "";
        String matchType = "";
        
        ArrayList<String> skipFields = new ArrayList<String>();
        JSONArray jsonArray = new JSONArray();
        ArrayList values;
        
        HashMap<String, HashMap<String, String>> columnAPInames = initAPINames();

        if (criteriaDetails.isEmpty()) {
            return null;
        }
        CriteriaDetails cd = null;
        
        Row smRow;
        DataObject submoduleDo;

        // API names listed in the chart criteria are collected here, so filters already applied by
        // the chart are not added a second time.
        if ((skipChartCriteria != null) && (!skipChartCriteria.isEmpty())) {
            getSearchCriteriaFields(skipChartCriteria, skipFields);
        }
        for (int index = 0; index < criteriaDetails.size(); index++) {
            cd = (CriteriaDetails) criteriaDetails.get(index);
            matchType = "and";
            if (index > 0) {
                CriteriaDetails criteriaDetails1 = (CriteriaDetails) criteriaDetails.get(index - 1);
                // The match type stored on a criterion joins it to the one after it, so each
                // criterion takes its predecessor's value. The first criterion, and any
                // predecessor with a missing or "null" match type, falls back to "and".
                matchType = ((criteriaDetails1.matchType != null) && (!("null".equalsIgnoreCase(criteriaDetails1.matchType))) ) ? criteriaDetails1.matchType : "and";
            }
            // Column metadata is looked up in the current user's locale, keyed by the criterion's
            // column id.
            ColumnData columnData = (ColumnData) getColumnDetails(moduleId, ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(cd.columnID);
            String tableName = null;
            String dbColumnName = columnData.COLUMN_NAME;
            String columnApiName = null;
            
            // The table name stays null when the submodule table is absent. The API name lookup
            // then receives a null table name.
            submoduleDo = getReportSubModules();
            if (submoduleDo.containsTable("ReportSubModules")) {
                Criteria subModuleCriteria = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), columnData.SMID, 0);
                smRow = submoduleDo.getRow("ReportSubModules", subModuleCriteria);
                tableName = smRow.getString("TABLE_NAME");
            }
            
            // A criterion whose API name cannot be resolved is logged and left out; the remaining
            // filters are still built.
            try {
                columnApiName = getApiName(getModuleAPIName(moduleId), tableName, dbColumnName, columnData.DISPLAY_NAME, columnAPInames);
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Report :: Can't Fetch API column name for Column: {0}, skipping filter criterion", columnData.DISPLAY_NAME);
                continue;
            }
            if (skipFields.contains(columnApiName)) {
                continue;
            }
            if (columnApiName == null || columnApiName.isEmpty()) {
                LOGGER.log(Level.INFO, "Report :: Can't Fetch API column name for Column: {0}", columnData.COLUMN_ID);
                continue;
            }

            condition = "";
            values = new ArrayList();
            // A criterion id that is not a number throws out of the method instead of skipping the
            // criterion.
            int criteriaID = Integer.parseInt(cd.criteriaID);

            if (Boolean.class.getName().equals(columnData.DATA_TYPE)) {

                switch (criteriaID) {
                    case 18:
                        condition = Operation.Conditions.IS.getKey();
                        break;
                    case 19:
                        condition = Operation.Conditions.IS_NOT.getKey();
                        break;
                }

                // The values "0", "no" and "false" (any case), or any value containing "(false)",
                // mean false. Every other value, including null, means true. Criterion ids other
                // than 18 and 19 leave the condition empty.
                JSONObject searchCriteria1 = constructSearchCriteria(
                    columnApiName,
                    ("0".equalsIgnoreCase(cd.value) || "no".equalsIgnoreCase(cd.value) || Boolean.FALSE.toString().equalsIgnoreCase(cd.value) || (cd.value != null && cd.value.contains("(false)"))) ? JSONObject.stringToValue(Boolean.FALSE.toString()) : JSONObject.stringToValue(Boolean.TRUE.toString()),
                    condition, 
                    matchType
                    
                );
                jsonArray.put(searchCriteria1);

            } else if (Integer.class.getName().equals(columnData.DATA_TYPE)
                    || Double.class.getName().equals(columnData.DATA_TYPE)
                    || Long.class.getName().equals(columnData.DATA_TYPE)
                    || Float.class.getName().equals(columnData.DATA_TYPE)
                    || Time.class.getName().equals(columnData.DATA_TYPE)) {

                // A value containing ':' is converted to milliseconds before comparison. cd.value
                // is overwritten, so the caller's criterion object changes too.
                if (cd.value.contains(":")) {
                    cd.value = getInstance().convertToMS(cd.value).toString();
                }

                switch (criteriaID) {
                    case 7:
                        condition = Operation.Conditions.IS.getKey();
                        break;
                    case 8:
                        condition = Operation.Conditions.IS_NOT.getKey();
                        break;
                    case 9:
                        condition = Operation.Conditions.LT.getKey();
                        break;
                    case 10:
                        condition = Operation.Conditions.LTE.getKey();
                        break;
                    case 12:
                        condition = Operation.Conditions.GT.getKey();
                        break;
                    case 13:
                        condition = Operation.Conditions.GTE.getKey();
                        break;

                }
                JSONObject searchCriteria1 = constructSearchCriteria(
                    columnApiName,
                    Time.class.getName().equals(columnData.DATA_TYPE) ? (new JSONArray().put((Object) JSONObject.stringToValue(cd.value))) : JSONObject.stringToValue(cd.value),
                    condition,
                    matchType
                );
                // A plain "is not" on a numeric column would drop rows whose value is empty. The
                // OR "is null" child keeps them in the result.
                if (condition.equals(Operation.Conditions.IS_NOT.getKey())) {
                    searchCriteria1 = childCriteriaConstructor(searchCriteria1, constructSearchCriteria(columnApiName.contains("udf_fields") ? columnApiName : ReportDataUtil.getInstance().getAPINameForNACase(columnApiName), JSONObject.NULL, Operation.Conditions.IS.getKey(), "OR"));
                }
                jsonArray.put(searchCriteria1);

            } 
            else if (Date.class.getName().equals(columnData.DATA_TYPE)) {
                jsonDF = new SimpleDateFormat("yyyy-MM-dd");

                // A value that is not already epoch milliseconds is parsed as yyyy-MM-dd and
                // replaced in cd.value by that day's start. A value in any other format throws out
                // of the method.
                try {
                    Long.parseLong(cd.value);
                } catch (Exception e) {
                    cd.value = getDateLongValue(jsonDF.format(jsonDF.parse(cd.value)), "DayStart");
                }

                Date date = new Date(Long.parseLong(cd.value));

                JSONObject dateCriteria = null;

                switch (criteriaID) {
                    // "On" the day means at or after the day start and before the day end, joined
                    // by "and" as a child of the first condition.
                    case 20:
                        JSONObject fromDate = constructSearchCriteria(
                            columnApiName,
                            Long.parseLong(getDateLongValue(jsonDF.format(date), "DayStart")),
                            Operation.Conditions.GTE.getKey(),
                            matchType
                        );

                        JSONObject toDate = constructSearchCriteria(
                            columnApiName,
                            Long.parseLong(getDateLongValue(jsonDF.format(date), "DayEnd")),
                            Operation.Conditions.LT.getKey(),
                            "and"
                        );
                        fromDate.put("children", new JSONArray().put(toDate));
                        jsonArray.put(fromDate);
                        break;
                    case 21:
                        fromDate = constructSearchCriteria(
                            columnApiName,
                            Long.parseLong(getDateLongValue(jsonDF.format(date), "DayStart")),
                            Operation.Conditions.LT.getKey(),
                            matchType
                        );

                        toDate = constructSearchCriteria(
                            columnApiName,
                            Long.parseLong(getDateLongValue(jsonDF.format(date), "DayEnd")),
                            Operation.Conditions.GTE.getKey(),
                            "or"
                        );
                        fromDate.put("children", new JSONArray().put(toDate));
                        jsonArray.put(fromDate);
                        break;
                    // "Before" the day compares against the day start, so the day itself is
                    // excluded.
                    case 22:
                        dateCriteria = constructSearchCriteria(
                            columnApiName,
                            Long.parseLong(getDateLongValue(jsonDF.format(date), "DayStart")),
                            Operation.Conditions.LT.getKey(),
                            matchType
                        );
                        jsonArray.put(dateCriteria);
                        break;
                    // "After" the day compares against the day end, so the day itself is excluded.
                    case 23:
                        dateCriteria = constructSearchCriteria(
                            columnApiName,
                            Long.parseLong(getDateLongValue(jsonDF.format(date), "DayEnd")),
                            Operation.Conditions.GT.getKey(),
                            matchType
                        );
                        jsonArray.put(dateCriteria);
                        break;
                    // On or before the day: at most the day end.
                    case 24:
                        dateCriteria = constructSearchCriteria(
                            columnApiName,
                            Long.parseLong(getDateLongValue(jsonDF.format(date), "DayEnd")),
                            Operation.Conditions.LTE.getKey(),
                            matchType
                        );
                        jsonArray.put(dateCriteria);
                        break;
                    // On or after the day: at least the day start.
                    case 25:
                        dateCriteria = constructSearchCriteria(
                            columnApiName,
                            Long.parseLong(getDateLongValue(jsonDF.format(date), "DayStart")),
                            Operation.Conditions.GTE.getKey(),
                            matchType
                        );
                        jsonArray.put(dateCriteria);
                        break;
                }

            } else {
                if (String.class.getName().equals(columnData.DATA_TYPE)
                        || "javax.lang.Text".equals(columnData.DATA_TYPE)) {
                    String noneString = "none";
                    String nullString = "null";
                    String data = cd.value;

                    // A fully quoted value is read as a list of quoted items separated by commas.
                    // For example, "a", "b" becomes the items a and b. A quote that is not
                    // followed by optional blanks and a comma stays inside the item.
                    if (data.startsWith("\"") && data.endsWith("\"")) {
                        data = data.substring(1, data.length() - 1);

                        StringBuffer buffer = new StringBuffer(data);
                        int len = buffer.length();
                        int start = 0;

                        int i = 0;
                        int j = 0;
                        char c;
                        for (i = 0; i < len; i++) {

                            c = buffer.charAt(i);

                            if (c == '\"') {
                                j = i;
                                if (j + 1 < len) {
                                    c = buffer.charAt(++j);
                                }

                                while ((c == ' ' || c == '\t') && j + 1 < len) {
                                    c = buffer.charAt(++j);
                                }

                                c = buffer.charAt(j);

                                // A closing quote followed by a comma ends the current item. The
                                // new start skips past the blanks after the comma and past the
                                // next item's opening quote.
                                if (c == ',') {
                                    // found separation point
                                    // add this to the ArrayList
                                    values.add(data.substring(start, i));
                                    if (j + 1 < len) {
                                        c = buffer.charAt(++j);
                                    }

                                    while ((c == ' ' || c == '\t') && j + 1 < len) {
                                        c = buffer.charAt(++j);
                                    }
                                    start = j + 1;
                                }
                                i = j;
                            }
                        }
                        // add the last item also
                        values.add(data.substring(start, len));

                    } else if (data.indexOf(",") > 0) {
                        String tmp[] = data.split(",");
                        for (int i = 0; i < tmp.length; i++) {
                            values.add(tmp[i].trim());
                        }
                    } else {
                        values.add(data);
                    }

                    JSONObject searchCriteria1 = null;

                    // convert "none" / "null" to JSON null
                    if (values.remove(noneString) || values.remove(nullString)) {
                        values.add(JSONObject.NULL);
                    }
                    
                    // null value search condition
                    String naApiName = columnApiName.contains("udf_fields") ? (columnApiName.endsWith(".name") ? columnApiName.substring(0, columnApiName.lastIndexOf(".name")) : columnApiName) : ReportDataUtil.getInstance().getAPINameForNACase(columnApiName);
                    JSONObject childNACriteria = constructSearchCriteria(naApiName, JSONObject.NULL, Operation.Conditions.IS.getKey(), "OR");
                    
                    switch (Integer.parseInt(cd.criteriaID)) {
                        // "Is" with several values becomes an IN list. When null was among them,
                        // it is removed from the list and an OR "is null" child is added.
                        case 1:                    // is 
                            if (values.size() > 1) {
                                if (values.remove(JSONObject.NULL)) {
                                    searchCriteria1 = constructSearchCriteria(
                                        columnApiName,
                                        new JSONArray(values),
                                        Operation.Conditions.IN.getKey(),
                                        matchType
                                    );
                                     searchCriteria1 = childCriteriaConstructor(searchCriteria1, childNACriteria);
                                }
                                else{
                                    searchCriteria1 = constructSearchCriteria(
                                        columnApiName,
                                        new JSONArray(values),
                                        Operation.Conditions.IN.getKey(),
                                        matchType
                                    );
                                }
                            } else {
                                // A lone "none" or "null" becomes an "is null" test on the
                                // empty-value name rather than on the column itself.
                                if(values.get(0).equals(JSONObject.NULL)){
                                   searchCriteria1 = constructSearchCriteria(
                                        naApiName,
                                        values.get(0),
                                        Operation.Conditions.IS.getKey(),
                                        matchType
                                    ); 
                                }
                                else{
                                   searchCriteria1 = constructSearchCriteria(
                                        columnApiName,
                                        values.get(0),
                                        Operation.Conditions.IS.getKey(),
                                        matchType
                                    ); 
                                }
                                
                            }
                            break;
                        case 2:       // is not
                            
                            // For "is not" with several values, a null among them means empty rows
                            // must also be excluded, so an AND "is not null" child is added.
                            // Otherwise an OR "is null" child keeps rows with no value in the
                            // result.
                            if (values.size() > 1) {
                                boolean hasNull = values.remove(JSONObject.NULL);
                                searchCriteria1 = constructSearchCriteria(
                                    columnApiName,
                                    new JSONArray(values),
                                    Operation.Conditions.NOTIN.getKey(),
                                    matchType
                                );
                                JSONObject naCondition = hasNull ?  constructSearchCriteria(naApiName, JSONObject.NULL, Operation.Conditions.IS_NOT.getKey(), "AND") : childNACriteria;
                                searchCriteria1 = childCriteriaConstructor(searchCriteria1, naCondition);
                            } else {
                                Object value = values.get(0);
                                if(JSONObject.NULL.equals(value)){
                                    searchCriteria1 = constructSearchCriteria(naApiName, JSONObject.NULL, Operation.Conditions.IS_NOT.getKey(), matchType);                                    
                                }
                                else{
                                    searchCriteria1 = constructSearchCriteria(columnApiName, value, Operation.Conditions.IS_NOT.getKey(), matchType);
                                    searchCriteria1 = childCriteriaConstructor(searchCriteria1, childNACriteria);
                                }
                                
                            }
                            break;
                        // "Contains" with several values sends all of them as one LIKE array. A
                        // listed null becomes an OR "is null" child.
                        case 3:   // contains
                            if (values.size() > 1) {
                                if (values.remove(JSONObject.NULL)) {
                                    searchCriteria1 = constructSearchCriteria(
                                        columnApiName,
                                        new JSONArray(values),
                                        Operation.Conditions.LIKE.getKey(),
                                        matchType
                                    );
                                    searchCriteria1 = childCriteriaConstructor(searchCriteria1, childNACriteria);
                                }
                                else{
                                    searchCriteria1 = constructSearchCriteria(
                                        columnApiName,
                                        new JSONArray(values),
                                        Operation.Conditions.LIKE.getKey(),
                                        matchType
                                    );
                                }
                                
                            } else {
                                Object value = values.get(0);
                                if(JSONObject.NULL.equals(value)){
                                    searchCriteria1 = constructSearchCriteria(naApiName, JSONObject.NULL, Operation.Conditions.IS.getKey(), matchType);
                                }
                                else{
                                    searchCriteria1 = constructSearchCriteria(
                                        columnApiName,
                                        value,
                                        Operation.Conditions.LIKE.getKey(),
                                        matchType
                                    );
                                }
                            }
                            break;
                        case 4:        // not contains
                            // "Not contains" follows the same null handling as "is not": AND "is
                            // not null" when null was listed, and OR "is null" otherwise.
                            if (values.size() > 1) {
                                if (values.remove(JSONObject.NULL)) {
                                    searchCriteria1 = constructSearchCriteria(
                                        columnApiName,
                                        new JSONArray(values),
                                        Operation.Conditions.NOTLIKE.getKey(),
                                        matchType
                                    );
                                    searchCriteria1 = childCriteriaConstructor(searchCriteria1, constructSearchCriteria(naApiName, JSONObject.NULL, Operation.Conditions.IS_NOT.getKey(), "AND"));
                                }
                                else{
                                    searchCriteria1 = constructSearchCriteria(
                                        columnApiName,
                                        new JSONArray(values),
                                        Operation.Conditions.NOTLIKE.getKey(),
                                        matchType
                                    );
                                     searchCriteria1 = childCriteriaConstructor(searchCriteria1, childNACriteria);
                                }
                            } else {
                                Object value = values.get(0);
                                if(JSONObject.NULL.equals(value)){
                                    searchCriteria1 = constructSearchCriteria(naApiName, JSONObject.NULL, Operation.Conditions.IS_NOT.getKey(), matchType);
                                }
                                else{
                                    searchCriteria1 = constructSearchCriteria(
                                        columnApiName,
                                        value,
                                        Operation.Conditions.NOTLIKE.getKey(),
                                        matchType
                                    );
                                    searchCriteria1 = childCriteriaConstructor(searchCriteria1, childNACriteria);
                                }
                            }
                            break;
                        case 5:        // begins with
                            // Unlike the other string cases, JSON null is left inside the value
                            // array here. The OR "is null" child is added as well.
                            searchCriteria1 = constructSearchCriteria(
                                columnApiName,
                                new JSONArray(values),
                                Operation.Conditions.SW.getKey(),
                                matchType
                            );
                            if(values.contains(JSONObject.NULL)){
                                searchCriteria1 = childCriteriaConstructor(searchCriteria1, childNACriteria);
                            }
                            break;
                        case 6:        // ends with
                            searchCriteria1 = constructSearchCriteria(
                                columnApiName,
                                new JSONArray(values),
                                Operation.Conditions.EW.getKey(),
                                matchType
                            );
                            if(values.contains(JSONObject.NULL)){
                                searchCriteria1 = childCriteriaConstructor(searchCriteria1, childNACriteria);
                            }
                            break;
                    }
                    // An id outside 1 to 6 leaves searchCriteria1 null, and that null is still put
                    // into the array.
                    jsonArray.put(searchCriteria1);
                }
                
            }

        }

        // The first criterion becomes the root and every later one is appended to its "children",
        // after any children it already holds (a date range end or a null check). With no criteria
        // produced the method returns null.
        if (!jsonArray.isEmpty()) {
            searchCriteria = jsonArray.getJSONObject(0);
            jsonArray.remove(0);
            if (!jsonArray.isEmpty()) {
                if (searchCriteria.opt("children") != null) {
                    searchCriteria.getJSONArray("children").putAll(jsonArray);
                } else {
                    searchCriteria.put("children", jsonArray);
                }
            }
        }
        return searchCriteria;
    }

	

	/*
	 * Builds the list-view JSON for a report's chart, including its date and group filters.
	 */
	public JSONObject getListViewJSON(Long reportId,Map<String, String> chartColumnDetails) throws Exception{
		SDResourceBundle bnd = new SDResourceBundle(
	             ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));

		String defaultValue = getInstance().getReportSettingVariables()
				.get("replace_null_as").toString();
		String defaultValueWithResource = null;
		// If the setting value is not a bundle key, the raw value is used. Chart values are
		// compared against this label to find the null bucket.
		try {defaultValueWithResource = bnd.getString(defaultValue);}catch(Exception e) {defaultValueWithResource = defaultValue;}
		DataObject submoduleDo = getReportSubModules();
		JSONObject listInfo = new JSONObject();
		Long userID = ServiceDeskUtil.getInstance().getUserId();
		HashMap<String, HashMap<String, String>> columnAPInames = initAPINames();
		
		List<String> otherNegate = new ArrayList<>();
		if(chartColumnDetails.get("otherNegate") != null) {
			// The separator is the two-character sequence ":;". Arrays.asList gives a fixed-size
			// list, and it stays empty when the key is absent.
			otherNegate = Arrays.asList(chartColumnDetails.get("otherNegate").split(":;"));
		}
		
		String andOperator =  "and";
		String customReportFilters = "customReportFilters";
		String list_info = "list_info";
		String search_criteria = "search_criteria";
		String children = "children";
		listInfo.put(customReportFilters, new JSONObject());
		listInfo.getJSONObject(customReportFilters).put(list_info, new JSONObject().put(search_criteria, new JSONArray()));
		
		Boolean isEditedReport = (Boolean) getUserReportProperties(userID+"_editedReport");
		Boolean isFreshReport = (Boolean) getUserReportProperties(userID+"_freshReport");
		
		// A missing flag counts as TRUE. So without a reportId, designer data is fetched only when
		// both flags were explicitly stored as false.
		if(isEditedReport == null) {
			isEditedReport = Boolean.TRUE;
		}
		if(isFreshReport == null) {
			isFreshReport = Boolean.TRUE;
		}
		
		CoreReportDesigner reportDesigner = getDesignerObject(userID, null);
		if(((reportId != null && reportId != 0) || (!isEditedReport && !isFreshReport))) {
			// Both narrow and full data are loaded with the JVM default locale, not the user's
			// locale.
			reportDesigner.fetchNarrowData(reportId, Locale.getDefault());
			reportDesigner.fetchAllData(reportId, Locale.getDefault());
		}
		Long moduleId = (Long) reportDesigner.getModuleID();
		String moduleName = getModuleAPIName(moduleId);
		listInfo.put("module", moduleName);
		HashMap chartProperties = reportDesigner.getChartProperties();
		// chartType must be present and numeric; otherwise this throws before any criteria are
		// built.
		long chartType = Long.parseLong(chartProperties.get("chartType").toString());
		JSONObject reportChartCriteria = new JSONObject();
		
		if(chartType == 11L) {
			Long timeXDate = (Long) chartProperties.get("timeXDate");
			Long timeXGroup = (Long) chartProperties.get("timeXGroup");

			// Column details are keyed by column id, so a missing id gives a null ColumnData.
			ColumnData timeXDateColumn = (ColumnData) getColumnDetails(moduleId, ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(timeXDate);
			ColumnData timeXGroupColumn = (ColumnData) getColumnDetails(moduleId, ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(timeXGroup);
			String dFormat = chartProperties.get("timeDateFormat").toString().trim();
			String tableName = null;

			String dbColumnName = timeXDateColumn.COLUMN_NAME;
			
			
			if (submoduleDo.containsTable("ReportSubModules")) {
				Criteria subModuleCriteria = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), timeXDateColumn.SMID, 0);
				Row smRow = submoduleDo.getRow("ReportSubModules", subModuleCriteria);
				// A row for the column's SMID must exist when the table is present. Without the
				// table, tableName stays null for getApiName.
				tableName = smRow.getString("TABLE_NAME");
			}
	
			String chartEventValue = chartColumnDetails.get(timeXDateColumn.DISPLAY_NAME);
			String apiColumnName = getApiName(moduleName, tableName, dbColumnName, timeXDateColumn.DISPLAY_NAME, columnAPInames, chartEventValue);
			Long chartDayStart = null;
			Long chartDayEnd = null;
			// A bar whose value equals the null-replacement label filters for empty values, not a
			// range. Date columns match the set from getEmptyDateValues, and other columns match
			// IS null.
			if (defaultValueWithResource.equals(chartEventValue)) {
				JSONObject criteria = null;
				if (Date.class.getName().equals(timeXDateColumn.DATA_TYPE)) {
					criteria = constructSearchCriteria(apiColumnName.contains("udf_fields") ? apiColumnName : ReportDataUtil.getInstance().getAPINameForNACase(apiColumnName), getEmptyDateValues(), Operation.Conditions.IN.getKey(), andOperator);
				}
				else {
					criteria = constructSearchCriteria(apiColumnName.contains("udf_fields") ? apiColumnName : ReportDataUtil.getInstance().getAPINameForNACase(apiColumnName), JSONObject.NULL, Operation.Conditions.IS.getKey(), andOperator);
				}
				// This is assigned directly, not nested, because reportChartCriteria is still
				// empty at this point.
				reportChartCriteria = criteria;
			}
			else {
				switch (dFormat) {
				case "Year":
					dFormat = "yyyy";
					SimpleDateFormat chartDateFormat = new SimpleDateFormat(dFormat);
					Date chartDate = chartDateFormat.parse(chartEventValue);
					chartDateFormat = new SimpleDateFormat("yyyy-MM-dd");
					chartDayStart = Long.valueOf(getDateLongValue(chartDateFormat.format(chartDate), "DayStart"));
					Calendar c = Calendar.getInstance();
					c.setTime(chartDate);
					// The month must be set before the day of month, so the day maximum is taken
					// from December. For example, 2023 gives the range 2023-01-01 DayStart to
					// 2023-12-31 DayEnd.
					c.set(Calendar.MONTH, c.getActualMaximum(Calendar.MONTH));
					c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
					chartDayEnd = Long.valueOf(getDateLongValue(chartDateFormat.format(c.getTime()), "DayEnd"));
					break;
					
				case "Month":
					dFormat = "MMM-yyyy";
					chartDateFormat = new SimpleDateFormat(dFormat);
					chartDate = chartDateFormat.parse(chartEventValue);
					chartDateFormat = new SimpleDateFormat("yyyy-MM-dd");
					chartDayStart = Long.valueOf(getDateLongValue(chartDateFormat.format(chartDate), "DayStart"));
					c = Calendar.getInstance();
					c.setTime(chartDate);
					// For example, Feb-2024 gives 2024-02-01 to 2024-02-29, because the month
					// maximum follows the parsed year.
					c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
					chartDayEnd = Long.valueOf(getDateLongValue(chartDateFormat.format(c.getTime()), "DayEnd"));
					break;
	
				case "Day":
					dFormat = "dd-MMM-yyyy";
					chartDateFormat = new SimpleDateFormat(dFormat);
					chartDate = chartDateFormat.parse(chartEventValue);
					chartDateFormat = new SimpleDateFormat("yyyy-MM-dd");
					chartDayStart = Long.valueOf(getDateLongValue(chartDateFormat.format(chartDate), "DayStart"));
					// A single day uses the same date for both bounds, DayStart to DayEnd.
					chartDayEnd = Long.valueOf(getDateLongValue(chartDateFormat.format(chartDate), "DayEnd"));
					break;
					
				case "Week":
					// Week labels hold week-year, week number and day number, for example
					// 2024-W02-3. The parsed day is then widened to a Monday-to-Sunday range,
					// whatever the locale's first day of week.
					dFormat = "YYYY-'W'ww-u";
					chartDateFormat = new SimpleDateFormat(dFormat);
					chartDate = chartDateFormat.parse(chartEventValue);
					chartDateFormat = new SimpleDateFormat("yyyy-MM-dd");
					c = Calendar.getInstance();
			        c.setTime(chartDate);
			        LocalDate date = LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH));
					LocalDate start = date;
			        // For example, Wednesday 2024-01-10 walks back to Monday 2024-01-08 and
			        // forward to Sunday 2024-01-14, giving DayStart of the 8th and DayEnd of the
			        // 14th.
			        while (start.getDayOfWeek() != DayOfWeek.MONDAY) {
			            start = start.minusDays(1);
			        }
			        chartDayStart = Long.valueOf(getDateLongValue(chartDateFormat.format(Date.from(start.atStartOfDay().atZone(Calendar.getInstance().getTimeZone().toZoneId()).toInstant())), "DayStart"));
			        c = Calendar.getInstance();
					c.setTime(chartDate);
			        LocalDate end = date;
			        while (end.getDayOfWeek() != DayOfWeek.SUNDAY) {
			            end = end.plusDays(1);
			        }
			        chartDayEnd = Long.valueOf(getDateLongValue(chartDateFormat.format(Date.from(end.atStartOfDay().atZone(Calendar.getInstance().getTimeZone().toZoneId()).toInstant())), "DayEnd"));
					break;
					
				case "Quarter":
					String quarter = chartEventValue.split("-")[0];
					// The quarter label is quoted as a literal in the pattern, so only the year is
					// parsed. For example, Q2-2023 gives the pattern 'Q2'-yyyy and the date
					// 2023-01-01, before the month is moved.
					dFormat = "'" + quarter + "'-yyyy";
					chartDateFormat = new SimpleDateFormat(dFormat);
					chartDate = chartDateFormat.parse(chartEventValue);
					chartDateFormat = new SimpleDateFormat("yyyy-MM-dd");
					c = Calendar.getInstance();
					c.setTime(chartDate);
					// Q2 moves the start to April 1 and the end to June 30. A label other than Q1
					// to Q4 leaves the month at January for both bounds.
					if ("Q1".equals(quarter)) {
						c.set(Calendar.MONTH,  0);
					} else if ("Q2".equals(quarter)) {
						c.set(Calendar.MONTH, 3);
					} else if ("Q3".equals(quarter)) {
						c.set(Calendar.MONTH, 6);
					} else if ("Q4".equals(quarter)) {
						c.set(Calendar.MONTH, 9);
					}
					c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
					chartDayStart = Long.valueOf(getDateLongValue(chartDateFormat.format(c.getTime()), "DayStart"));
					if ("Q1".equals(quarter)) {
						c.set(Calendar.MONTH,  2);
					} else if ("Q2".equals(quarter)) {
						c.set(Calendar.MONTH, 5);
					} else if ("Q3".equals(quarter)) {
						c.set(Calendar.MONTH, 8);
					} else if ("Q4".equals(quarter)) {
						c.set(Calendar.MONTH, 11);
					}
					// The day is set after the month, because the maximum day depends on the month
					// just set: June gives 30, December gives 31.
					c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
					chartDayEnd = Long.valueOf(getDateLongValue(chartDateFormat.format(c.getTime()), "DayEnd"));
					break;
					
				default:
					break;
				}
				JSONArray dateFiltersArray = new JSONArray();
				dateFiltersArray.put(chartDayStart);
				dateFiltersArray.put(chartDayEnd);
				// The two bounds are sent as a two-element BETWEEN array, start then end.
				reportChartCriteria = childCriteriaConstructor(reportChartCriteria, constructSearchCriteria(apiColumnName, dateFiltersArray, Operation.Conditions.BETWEEN.getKey(), andOperator));
			}
			// This is reset so that, without ReportSubModules, the group column does not reuse the
			// date column's table name.
			tableName = null;

			dbColumnName = timeXGroupColumn.COLUMN_NAME;
			
			if (submoduleDo.containsTable("ReportSubModules")) {
				Criteria subModuleCriteria = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), timeXGroupColumn.SMID, 0);
				Row smRow = submoduleDo.getRow("ReportSubModules", subModuleCriteria);
				tableName = smRow.getString("TABLE_NAME");
			}

			chartEventValue = chartColumnDetails.get(timeXGroupColumn.DISPLAY_NAME);
			apiColumnName = getApiName(moduleName, tableName, dbColumnName, timeXGroupColumn.DISPLAY_NAME, columnAPInames, chartEventValue);
			
			// The group filter is nested after the date filter, so both apply together.
			reportChartCriteria = constructChartCriteria(reportChartCriteria, timeXGroupColumn, chartEventValue, apiColumnName, otherNegate);

			
		}else if(chartType == 1L || chartType == 4L || (chartType >= 14L &&  chartType <= 17L)) {

			Long groupColumn = null;
			if(chartType == 4L) {
				// Chart type 4 reads its group column from barXGroup1, and the other types in this
				// branch read group_column.
				groupColumn = (Long) chartProperties.getOrDefault("barXGroup1",null);
			}else {
				groupColumn = (Long) chartProperties.getOrDefault("group_column",null);
			}

			ColumnData groupColumnData = (ColumnData) getColumnDetails(moduleId,ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(groupColumn);
			String chartEventColumn = groupColumnData.DISPLAY_NAME;
			String tableName = null;
			String dbColumnName = groupColumnData.COLUMN_NAME;
			
			String apiColumnName = null;
			
			if (submoduleDo.containsTable("ReportSubModules")) {
				Criteria subModuleCriteria = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), groupColumnData.SMID, 0);
				Row smRow = submoduleDo.getRow("ReportSubModules", subModuleCriteria);
				tableName = smRow.getString("TABLE_NAME");
			}

			String chartEventValue = chartColumnDetails.get(groupColumnData.DISPLAY_NAME);
			apiColumnName = getApiName(moduleName, tableName, dbColumnName, chartEventColumn, columnAPInames, chartEventValue);
			reportChartCriteria = constructChartCriteria(reportChartCriteria, groupColumnData, chartEventValue, apiColumnName, otherNegate);

		}else if(chartType == 6L || chartType == 18L) {

			Long barXGroup1 = (Long) chartProperties.getOrDefault("barXGroup1",null);
			Long barXGroup2 = (Long) chartProperties.getOrDefault("barXGroup2",null);
			ColumnData barXGroup1ColumnData = (ColumnData) getColumnDetails(moduleId,ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(barXGroup1);
			ColumnData barXGroup2ColumnData = (ColumnData) getColumnDetails(moduleId,ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(barXGroup2);

			String tableName = null;
			String dbColumnName = barXGroup1ColumnData.COLUMN_NAME;
			
			if (submoduleDo.containsTable("ReportSubModules")) {
				Criteria subModuleCriteria = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), barXGroup1ColumnData.SMID, 0);
				Row smRow = submoduleDo.getRow("ReportSubModules", subModuleCriteria);
				tableName = smRow.getString("TABLE_NAME");
			}

			String chartEventValue = chartColumnDetails.get(barXGroup1ColumnData.DISPLAY_NAME);
			String apiColumnName = getApiName(moduleName, tableName, dbColumnName, barXGroup1ColumnData.DISPLAY_NAME, columnAPInames, chartEventValue);
			reportChartCriteria = constructChartCriteria(reportChartCriteria, barXGroup1ColumnData, chartEventValue, apiColumnName, otherNegate);
			
			
			tableName = null;
			dbColumnName = barXGroup2ColumnData.COLUMN_NAME;
			
			if (submoduleDo.containsTable("ReportSubModules")) {
				Criteria subModuleCriteria = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), barXGroup2ColumnData.SMID, 0);
				Row smRow = submoduleDo.getRow("ReportSubModules", subModuleCriteria);
				tableName = smRow.getString("TABLE_NAME");
			}

			chartEventValue = chartColumnDetails.get(barXGroup2ColumnData.DISPLAY_NAME);
			apiColumnName = getApiName(moduleName, tableName, dbColumnName, barXGroup2ColumnData.DISPLAY_NAME, columnAPInames, chartEventValue);
			reportChartCriteria = constructChartCriteria(reportChartCriteria, barXGroup2ColumnData, chartEventValue, apiColumnName, otherNegate);


		}else if(chartType == 10L || chartType == 12L || chartType == 13L || chartType == 19L || chartType == 20L) {
			JSONObject criteria = new JSONObject();
			Long chartXDate = null;
			Long chartXGroup = null;
			SimpleDateFormat chartDateFormat = null;
			String df = null;
			// Types 10, 13, 19 and 20 use the line keys, and type 12 uses the area keys.
			if(chartType == 10L || chartType == 13L || chartType == 19L || chartType == 20L) {
				chartXDate = (Long) chartProperties.getOrDefault("lineXDate",null);
				chartXGroup = (Long) chartProperties.getOrDefault("lineXGroup",null);
				df = (String) chartProperties.get("lineDateFormat"); 
			}else {
				chartXDate = (Long) chartProperties.getOrDefault("areaXDate",null);
				chartXGroup = (Long) chartProperties.getOrDefault("areaXGroup",null);
				df = (String) chartProperties.get("areaDateFormat");
			}
			ColumnData chartXDateColumn = (ColumnData) getColumnDetails(moduleId,ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(chartXDate);
			ColumnData chartXGroupColumn = (ColumnData) getColumnDetails(moduleId,ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(chartXGroup);
			
			String tableName = null;
			String dbColumnName = chartXDateColumn.COLUMN_NAME;

			if (submoduleDo.containsTable("ReportSubModules")) {
				Criteria subModuleCriteria = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), chartXDateColumn.SMID, 0);
				Row smRow = submoduleDo.getRow("ReportSubModules", subModuleCriteria);
				tableName = smRow.getString("TABLE_NAME");
			}

			String chartEventValue = chartColumnDetails.get(chartXDateColumn.DISPLAY_NAME);
			String apiColumnName = getApiName(moduleName, tableName, dbColumnName, chartXDateColumn.DISPLAY_NAME, columnAPInames, chartEventValue);
			if (defaultValueWithResource.equals(chartEventValue)) {
				if (Date.class.getName().equals(chartXDateColumn.DATA_TYPE)) {
					criteria = constructSearchCriteria(apiColumnName.contains("udf_fields") ? apiColumnName : ReportDataUtil.getInstance().getAPINameForNACase(apiColumnName), getEmptyDateValues(), Operation.Conditions.IN.getKey(), andOperator);
				}
				else {
					// Here a non-udf name keeps only the part before the first dot, for example
					// a.b becomes a, unlike the chart 11 branch, which uses getAPINameForNACase.
					criteria = constructSearchCriteria(apiColumnName.contains("udf_fields") ? apiColumnName : apiColumnName.split("[.]")[0], JSONObject.NULL, Operation.Conditions.IS.getKey(), andOperator);
				}
				reportChartCriteria = childCriteriaConstructor(reportChartCriteria, criteria);
			}
			else {
				chartDateFormat = new SimpleDateFormat(df);
				Date chartDate = chartDateFormat.parse(chartEventValue);
				chartDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Long chartDayStart = Long.valueOf(getDateLongValue(chartDateFormat.format(chartDate), "DayStart"));
				Long chartDayEnd = null;
				// The end bound depends on the stored pattern. A single day ends at its own
				// DayEnd, a month at its last day, and a year at December 31.
				if ("dd MMM yyyy".equals(df)) {
					chartDayEnd = Long.valueOf(getDateLongValue(chartDateFormat.format(chartDate), "DayEnd"));
				}
				else if ("MMM yyyy".equals(df)) {
					Calendar c = Calendar.getInstance();
					c.setTime(chartDate);
					c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
					chartDayEnd = Long.valueOf(getDateLongValue(chartDateFormat.format(c.getTime()), "DayEnd"));
				}
				else if ("yyyy".equals(df)) {
					Calendar c = Calendar.getInstance();
					c.setTime(chartDate);
					c.set(Calendar.MONTH, c.getActualMaximum(Calendar.MONTH));
					c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
					chartDayEnd = Long.valueOf(getDateLongValue(chartDateFormat.format(c.getTime()), "DayEnd"));
				}
				// The start bound is inclusive (GTE) and the end bound is exclusive (LT). Both are
				// grouped into one node before being nested into the chart criteria.
				JSONObject fromCriteria = constructSearchCriteria(apiColumnName, chartDayStart, Operation.Conditions.GTE.getKey(), andOperator);
				JSONObject toCriteria = constructSearchCriteria(apiColumnName, chartDayEnd, Operation.Conditions.LT.getKey(), andOperator);
				fromCriteria = childCriteriaConstructor(fromCriteria, toCriteria);
				reportChartCriteria = childCriteriaConstructor(reportChartCriteria, fromCriteria);
			}
			tableName = null;

			dbColumnName = chartXGroupColumn.COLUMN_NAME;

			if (submoduleDo.containsTable("ReportSubModules")) {
				Criteria subModuleCriteria = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), chartXGroupColumn.SMID, 0);
				Row smRow = submoduleDo.getRow("ReportSubModules", subModuleCriteria);
				tableName = smRow.getString("TABLE_NAME");
			}

			chartEventValue = chartColumnDetails.get(chartXGroupColumn.DISPLAY_NAME);
			apiColumnName = getApiName(moduleName, tableName, dbColumnName, chartXGroupColumn.DISPLAY_NAME, columnAPInames, chartEventValue);
			reportChartCriteria = constructChartCriteria(reportChartCriteria, chartXGroupColumn, chartEventValue, apiColumnName, otherNegate);
		}
		
		// The chart criteria must stay the first element of search_criteria, because the assets
		// branch reads index 0.
		listInfo.getJSONObject(customReportFilters).getJSONObject(list_info).getJSONArray(search_criteria).put(reportChartCriteria);
		ArrayList criteriaDetails = reportDesigner.getCriteriaDetails();
		// The chart criteria is passed in so the report's own criteria can be built alongside it.
		// A null result adds nothing.
		JSONObject searchCriteriaJSON = getSearchCriteria(criteriaDetails, moduleId, reportChartCriteria);
		if (searchCriteriaJSON != null) {
			listInfo.getJSONObject(customReportFilters).getJSONObject(list_info).getJSONArray(search_criteria).put(searchCriteriaJSON);
		}
		String dateFilterType = reportDesigner.getPreDateFilterType();
		if(dateFilterType != null) {
			JSONObject reportDateFilterSerachCriteria = null;
			JSONObject reportToDateFilterCriteria = null;

			ColumnData dateFilterColumnData = (ColumnData) getColumnDetails(moduleId,ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).get(reportDesigner.getDateFilterColumn());

			String tableName = null;
			String dbColumnName = dateFilterColumnData.COLUMN_NAME;
			if (submoduleDo.containsTable("ReportSubModules")) {
				Criteria subModuleCriteria = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), dateFilterColumnData.SMID, 0);
				Row smRow = submoduleDo.getRow("ReportSubModules", subModuleCriteria);
				tableName = smRow.getString("TABLE_NAME");
			}
			
			// This overload takes no chart event value, because the date filter comes from the
			// report definition, not the clicked bar.
			String dateFilterColumnApiName = getApiName(moduleName, tableName, dbColumnName, dateFilterColumnData.DISPLAY_NAME, columnAPInames);
			
			JSONArray dateFilterArray = new JSONArray();
			if(dateFilterType.equals("predefined")) {
				ArrayList ht;
				String filter_type = getInstance().getDateFilterTypeName(Integer.parseInt(reportDesigner.getDateFilterType()));
				// The type name is lower-cased and its spaces turned into underscores before
				// lookup, for example This Month becomes this_month.
				filter_type = RegExUtils.replaceAll(filter_type.toLowerCase()," ","_");
				ht = getInstance().getFromToDate(filter_type);
				// getFromToDate returns the from value at index 0 and the to value at index 1,
				// both as epoch longs.
				dateFilterArray.put(Long.parseLong(ht.get(0).toString()));
				dateFilterArray.put(Long.parseLong(ht.get(1).toString()));
				reportDateFilterSerachCriteria = constructSearchCriteria(dateFilterColumnApiName,dateFilterArray,Operation.Conditions.BETWEEN.getKey(),andOperator);
			}else {
				String fromDateValue = reportDesigner.getPreFromDate();
				String toDateValue = reportDesigner.getPreToDate();
				boolean isFromDateSet = false;
				// From only gives GTE, to only gives LTE at the to date's DayEnd, and both give
				// BETWEEN from the from value to the to date's DayEnd.
				if(fromDateValue != null && !fromDateValue.isEmpty()) {
					reportDateFilterSerachCriteria = constructSearchCriteria(dateFilterColumnApiName,new Long(getDateLongValue(fromDateValue)),Operation.Conditions.GTE.getKey(),andOperator);
					isFromDateSet = true;
				}
				if(toDateValue != null && !toDateValue.isEmpty()) {
					if (isFromDateSet) dateFilterArray.put(new Long(getDateLongValue(fromDateValue)));
					dateFilterArray.put(new Long(getDateLongValue(toDateValue,"DayEnd")));
					if(isFromDateSet) {
						reportDateFilterSerachCriteria = constructSearchCriteria(dateFilterColumnApiName,dateFilterArray,Operation.Conditions.BETWEEN.getKey(),andOperator);
					}else {
						reportDateFilterSerachCriteria = constructSearchCriteria(dateFilterColumnApiName,new Long(getDateLongValue(toDateValue,"DayEnd")),Operation.Conditions.LTE.getKey(),andOperator);
					}
				}
			}
			listInfo.getJSONObject(customReportFilters).getJSONObject(list_info).getJSONArray(search_criteria).put(reportDateFilterSerachCriteria);
		}
		// Modules other than assets get their module criteria as one more array element.
		if(!moduleName.equals("assets")) {
			JSONObject criteria = getModuleCriteriaDetails(getModuleName(moduleId));
			if (criteria != null) {
				listInfo.getJSONObject(customReportFilters).getJSONObject(list_info).getJSONArray(search_criteria).put(criteria);
			}
		}
		else {
			// assets takes a single criteria object: the remaining criteria are nested under the first one
			JSONArray searchArray = listInfo.getJSONObject(customReportFilters).getJSONObject(list_info).getJSONArray(search_criteria);
			// The assets module takes one criteria object, not an array. The first element is
			// always the chart criteria put at 368, so the other filters are nested under it as
			// children, added to any children it already has.
			JSONObject result = searchArray.getJSONObject(0);
			searchArray.remove(0);
			if(!searchArray.isEmpty()) {
				if(result.has(children)) {
					result.getJSONArray(children).putAll(searchArray);
				}
				else {
					result.put(children, searchArray);
				}
			}
		// The array is replaced by the single merged object.
		listInfo.getJSONObject(customReportFilters).getJSONObject(list_info).put(search_criteria, result);
		}
		listInfo.put("title", reportDesigner.getReportName());
		return listInfo;
		
	}

    public boolean isPathAccessible(String path) throws Exception {
        Path givenPath = Paths.get(path);
        if (!Files.isDirectory(givenPath)) {
            path = givenPath.getParent().toAbsolutePath().toString();
        }
        File file = new File(path);
        boolean isValidPath = false;
        String defaultAttachmentPath = ServiceDeskUtil.getInstance().getServerHomeDir();
        String newCanonicalPath = file.getCanonicalPath().toLowerCase() + File.separator;
        String serverCanonicalPath = new File(defaultAttachmentPath).getCanonicalPath().toLowerCase() + File.separator;
        String attachPattern="^(?!.*\\.\\.).*$";
        if (SecurityUtil.matchPattern(path, attachPattern)) {
            if (newCanonicalPath.equals(serverCanonicalPath) || newCanonicalPath.indexOf(serverCanonicalPath) != 0) {
                isValidPath = true;
            }
        }
            boolean pathAccessible = false;
            try {
                Path schedulePath = Paths.get(path);
                if (Files.isExecutable(schedulePath) && Files.isReadable(schedulePath) && Files.isWritable(schedulePath)) {
                    pathAccessible = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.log(Level.INFO,"Report :: Exception while checking path accessibility");
                return false;
            }
            return pathAccessible && isValidPath;
    }

    private void createReadOnlyUserAndRevokeFunctionsForBundledDB(DBAdapter dbAdapter, String url, String superUser, String superUserPassword, String userName, String password) throws RuntimeException{
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            connection = DriverManager.getConnection(url, superUser, superUserPassword);

            // single quotes in the password are doubled so the literal stays intact
            preparedStatement = connection.prepareStatement("CREATE USER "+ userName +" WITH LOGIN PASSWORD '"+ String.valueOf(password).replace("'", "''") +"';");
            preparedStatement.execute();

            preparedStatement = connection.prepareStatement("GRANT CONNECT ON DATABASE " + dbAdapter.getDBName(connection) + " TO "+ userName +";");
            preparedStatement.execute();

            preparedStatement = connection.prepareStatement("GRANT USAGE ON SCHEMA public TO "+ userName +";");
            preparedStatement.execute();

            preparedStatement = connection.prepareStatement("GRANT SELECT ON ALL TABLES IN SCHEMA public TO " + userName +";");
            preparedStatement.execute();

            String[] reservedFunctions = {"version","current_catalog","current_database","current_query","current_role","current_schema","current_user","inet_client_addr","inet_client_port","inet_server_addr","inet_server_port","pg_backend_pid","pg_conf_load_time","pg_is_other_temp_schema","pg_listening_channels","pg_my_temp_schema","pg_postmaster_start_time","pg_trigger_depth","session_user","user","has_any_column_privilege","has_column_privilege","has_database_privilege","has_foreign_data_wrapper_privilege","has_function_privilege","has_language_privilege","has_schema_privilege","has_sequence_privilege","has_server_privilege","has_table_privilege","has_tablespace_privilege","has_type_privilege","pg_has_role","pg_collation_is_visible","pg_conversion_is_visible","pg_function_is_visible","pg_opclass_is_visible","pg_operator_is_visible","pg_opfamily_is_visible","pg_table_is_visible","pg_ts_config_is_visible","pg_ts_dict_is_visible","pg_ts_parser_is_visible","pg_ts_template_is_visible","pg_type_is_visible","format_type","pg_describe_object","pg_get_constraintdef","pg_get_functiondef","pg_get_function_arguments","pg_get_function_identity_arguments","pg_get_function_result","pg_get_indexdef","pg_get_keywords","pg_get_ruledef","pg_get_serial_sequence","pg_get_triggerdef","pg_get_userbyid","pg_get_viewdef","pg_options_to_table","pg_tablespace_databases","pg_tablespace_location","pg_typeof","pg_collation_for","col_description","obj_description","shobj_description","txid_current","txid_current_snapshot","txid_snapshot_xip","txid_snapshot_xmax","txid_snapshot_xmin","txid_visible_in_snapshot","current_setting","set_config","pg_cancel_backend","pg_reload_conf","pg_rotate_logfile","pg_terminate_backend","pg_create_restore_point","pg_current_xlog_insert_location","pg_current_xlog_location","pg_start_backup","pg_stop_backup","pg_switch_xlog","pg_xlogfile_name","pg_xlogfile_name_offset","pg_xlog_location_diff","pg_is_in_recovery","pg_last_xlog_receive_location","pg_last_xlog_replay_location","pg_last_xact_replay_timestamp","pg_is_xlog_replay_paused","pg_xlog_replay_pause","pg_xlog_replay_resume","pg_column_size","pg_database_size","pg_indexes_size","pg_relation_size","pg_size_pretty","pg_table_size","pg_tablespace_size","pg_total_relation_size","pg_ls_dir","pg_read_file","pg_read_binary_file","pg_stat_file","pg_advisory_lock","pg_advisory_lock_shared","pg_advisory_unlock_all","pg_advisory_unlock_shared","pg_advisory_xact_lock","pg_advisory_xact_lock_shared","pg_try_advisory_lock","pg_try_advisory_lock_shared","pg_try_advisory_xact_lock","pg_try_advisory_xact_lock_shared","pg_settings","pg_stat_activity","pg_sleep","CERTENCODED","CERTPRIVATEKEY","CURRENT_USER","DATABASE_PRINCIPAL_ID","HAS_DBACCESS","HAS_PERMS_BY_NAME","IS_MEMBER","IS_ROLEMEMBER","IS_SRVROLEMEMBER","LOGINPROPERTY","ORIGINAL_LOGIN","PERMISSIONS","PWDENCRYPT","PWDCOMPARE","SESSION_USER","SESSIONPROPERTY","SUSER_ID","USER_NAME","SUSER_SID","SUSER_SNAME","SYSTEM_USER","USER","USER_ID","pg_advisory_unlock","pg_sleep_for","pg_sleep_until","pg_blocking_pids","pg_current_logfile","pg_notification_queue_usage","pg_safe_snapshot_blocking_pids","row_security_active","pg_statistics_obj_is_visible","pg_get_statisticsobjdef","pg_index_column_has_property","pg_index_has_property","pg_indexam_has_property","to_regclass","to_regproc","to_regprocedure","to_regoper","to_regoperator","to_regtype","to_regnamespace","to_regrole","pg_identify_object","pg_identify_object_as_address","txid_current_if_assigned","txid_status","pg_xact_commit_timestamp","pg_last_committed_xact","pg_control_checkpoint","pg_control_system","pg_control_init","pg_control_recovery","pg_current_wal_flush_lsn","pg_current_wal_insert_lsn","pg_current_wal_lsn","pg_is_in_backup","pg_backup_start_time","pg_switch_wal","pg_walfile_name","pg_walfile_name_offset","pg_wal_lsn_diff","pg_last_wal_receive_lsn","pg_last_wal_replay_lsn","pg_is_wal_replay_paused","pg_wal_replay_pause","pg_wal_replay_resume","pg_create_physical_replication_slot","pg_drop_replication_slot","pg_create_logical_replication_slot","pg_logical_slot_get_changes","pg_logical_slot_peek_changes","pg_logical_slot_get_binary_changes","pg_logical_slot_peek_binary_changes","pg_replication_origin_create","pg_replication_origin_drop","pg_replication_origin_oid","pg_replication_origin_session_setup","pg_replication_origin_session_reset","pg_replication_origin_session_is_setup","pg_replication_origin_session_progress","pg_replication_origin_xact_setup","pg_replication_origin_xact_reset","pg_replication_origin_advance","pg_replication_origin_progress","pg_logical_emit_message","pg_size_bytes","pg_filenode_relation","pg_collation_actual_version","pg_import_system_collations","brin_summarize_new_values","brin_summarize_range","brin_desummarize_range","gin_clean_pending_list","pg_ls_logdir","pg_ls_waldir","pg_stat_replication","pg_export_snapshot","pg_relation_filenode","pg_relation_filepath","pg_get_owned_sequence","pg_get_object_address","pg_read_all_stats","collationfor","collation for","current_catalog","current_role","current_schema","current_user","session_user","user"};
            List<String> functionList = Arrays.asList(reservedFunctions);
            preparedStatement = connection.prepareStatement("SELECT format('%I(%s)', p.proname, pg_catalog.pg_get_function_identity_arguments(p.oid)) AS functions FROM   pg_catalog.pg_proc p JOIN   pg_catalog.pg_namespace n ON n.oid = p.pronamespace WHERE p.proname in (" + functionList.stream().map(x -> "'".concat(x.trim()).concat("'")).collect(Collectors.joining(",")) + ") ORDER BY p.proname");
            resultSet = preparedStatement.executeQuery();
            functionList = new ArrayList<>();
            while (resultSet.next()) {
                String tempUserName = resultSet.getString("functions");
                if (!userName.equals(tempUserName) && !superUser.equals(tempUserName) ) {
                    functionList.add(tempUserName);
                }
            }
            List<String> userList = new ArrayList<>();
            preparedStatement = connection.prepareStatement("SELECT usename FROM pg_catalog.pg_user;");
            resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                String tempUserName = resultSet.getString("usename");
                if (!userName.equals(tempUserName) && !superUser.equals(tempUserName) ) {
                    userList.add(tempUserName);
                }
            }

            preparedStatement = connection.prepareStatement("REVOKE EXECUTE ON FUNCTION "+String.join(",",functionList)+" FROM public");
            preparedStatement.execute();

            preparedStatement = connection.prepareStatement("REVOKE EXECUTE ON FUNCTION "+String.join(",",functionList)+" FROM " + userName);
            preparedStatement.execute();

            for (String user : userList) {
                try {
                    preparedStatement = connection.prepareStatement("GRANT EXECUTE ON FUNCTION "+String.join(",",functionList)+" TO " + user);
                    preparedStatement.execute();
                    LOGGER.log(Level.FINE, "Report :: GRANT privilege are done for {0}", user);
                } catch (Exception e) {
                    LOGGER.log(Level.FINE, "Report :: GRANT privilege are failed for {0}",user);
                    LOGGER.log(Level.FINE, "GRANT :: Query {0} \n {1}", new Object[]{preparedStatement.toString(), e});
                }
            }

            LOGGER.log(Level.INFO, "Report :: Read Only User on {0} created", dbAdapter.getDBName(connection));
        }catch (Exception e){
            e.printStackTrace();
            if (e.getMessage().contains("already exists"))
            {
                dropReadOnlyUser(url, superUser, superUserPassword, userName);
                createReadOnlyUserAndRevokeFunctionsForBundledDB(dbAdapter, url, superUser, superUserPassword, userName, password);
            }
            else{
                throw new RuntimeException("Exception occurred while read only user creation :: "+e.getMessage());
            }
        }
        finally {
            try {
                if(resultSet != null){
                    resultSet.close();
                }
                if(preparedStatement != null){
                    preparedStatement.close();
                }
                if(connection != null){
                    connection.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Report :: Exception while closing connection when read only user creation\n {0}", e.getMessage());
            }
        }
    }
    public void revokeTableAccessPermissions() throws Exception {
        Properties dbProps = new Properties();
        FileInputStream fileIS = new FileInputStream(new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf"));
        Connection connection = null;
        PreparedStatement revokeTablePermissionStmt = null;
        ResultSet resultSet = null;
        try {
            dbProps.load(fileIS);
            String url;
            String username = null;
            String password = null;
            String superUserName=null;
            String superUserPassword=null;
            url = dbProps.getProperty("url");
            if (url == null) {
                throw new RuntimeException("" + "Invalid URL configured for DB\tURL\t:" + url);
            }
            username = dbProps.getProperty("rodatasource.username");
            password = dbProps.getProperty("rodatasource.password");
            password = CryptoUtil.decrypt(password);
            DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
            if (dbAdapter.isBundledDB())
            {
                DataObject dob = ResourcesUtil.getInstance().get("DBCredentialsAudit", (Criteria) null);
                if(dob != null && dob.containsTable("DBCredentialsAudit"))
                {
                    superUserName = (String) dob.getFirstValue("DBCredentialsAudit", "USERNAME");
                    superUserPassword = (String) dob.getFirstValue("DBCredentialsAudit", "PASSWORD");
                }
                superUserPassword = CryptoUtil.decrypt(superUserPassword);

                connection = DriverManager.getConnection(url, superUserName, superUserPassword);

                try {
                    if (ReportDataUtil.getInstance().getReportConfigParamValue("ROUser", "Use_ROUser") != null)
                    {
                        if (!Boolean.parseBoolean(ReportDataUtil.getInstance().getReportConfigParamValue("ROUser", "Use_ROUser")))
                        {
                            createReadOnlyUserAndRevokeFunctionsForBundledDB(dbAdapter, url, superUserName, superUserPassword, username, password);
                        }
                    }
                } catch (Exception e) {
                    if(e.getMessage().contains("already exists"))
                    {
                        LOGGER.log(Level.INFO,"Report :: Read Only User  :: {0}", e.getMessage());
                    }
                    else{
                        throw new Exception(e);
                    }

                }
                ReportDataUtil.getInstance().updateReportConfigParamValue("ROUser", "Use_ROUser", Boolean.TRUE.toString());

                for (String tableName : ReportUtil.getInstance().initReservedTableList()) {
                    DatabaseMetaData meta = connection.getMetaData();
                    resultSet = meta.getTables(null, "public", tableName.toLowerCase(), new String[]{"TABLE"});
                    if (resultSet.next()) {
                        revokeTablePermissionStmt = connection.prepareStatement("REVOKE SELECT ON " + tableName.toLowerCase() + " FROM " + username + ";");
                        revokeTablePermissionStmt.execute();
                    }
                }
            }
        } catch (Exception exception) {
            throw new RuntimeException("Exception while fetching reports data source properties\n" + exception.getMessage());
        } finally {
            if (connection != null) {
                connection.close();
            }
            if (revokeTablePermissionStmt != null) {
                revokeTablePermissionStmt.close();
            }
            fileIS.close();
            if (resultSet != null) {
                resultSet.close();
            }
        }
    }

    public Connection getReadOnlyUserConnection() throws Exception {
        Connection conn = null;
        String userCreated = ReportDataUtil.getInstance().getReportConfigParamValue("ROUser", "Use_ROUser");
        DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
        if (dbAdapter.isBundledDB() && Boolean.parseBoolean(userCreated))
        {
            conn= RelationalAPI.getInstance().getConnection("rodatasource");
        }
        else if(Boolean.parseBoolean(userCreated) ){
            conn= RelationalAPI.getInstance().getConnection("rodatasource");
        }
        else
        {
            conn = RelationalAPI.getInstance().getConnection();
        }
        return conn;

    }

    private ArrayList<String> initInternalReservedTables() throws Exception {
        Properties dbProps = new Properties();
        ArrayList<String> allTables = new ArrayList<>();
        String allTableSQL;
        if(ReportUtil.getInstance().getActiveDBServer().equals("mssql")){
            allTableSQL = "SELECT DISTINCT Name FROM ( SELECT name FROM sys.objects WHERE type_desc IN ('SYSTEM_TABLE', 'INTERNAL_TABLE', 'USER_TABLE', 'VIEW') UNION SELECT name FROM sys.tables UNION SELECT name FROM sysobjects WHERE xtype IN ('U', 'S') UNION SELECT name FROM sys.system_views UNION SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES ) AS t WHERE NOT EXISTS ( SELECT 1 FROM TableDetails WHERE TABLE_NAME = t.name ) AND NOT EXISTS ( SELECT 1 FROM sys.objects WHERE name = t.name AND type_desc = 'VIEW' AND is_ms_shipped = 0 );";
        }
        else{
            allTableSQL = "SELECT Distinct(table_name) as \"Name\"\n" +
                    "FROM information_schema.tables\n" +
                    "WHERE lower(table_name) NOT IN (SELECT lower(table_name)\n" +
                    "from TableDetails ) and (table_schema like 'information_schema' or table_schema like 'pg_catalog')\n" +
                    "ORDER BY table_name;";
        }
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        FileInputStream dbParamsInputStream = null;
        try {
            String url;
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            if (relationalAPI.getDBAdapter().isBundledDB())
            {
                dbParamsInputStream = new FileInputStream(System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf");
                dbProps.load(dbParamsInputStream);

                url = dbProps.getProperty("url");
                DataObject dob = ResourcesUtil.getInstance().get("DBCredentialsAudit", (Criteria) null);
                if (dob != null && dob.containsTable("DBCredentialsAudit")) {
                    String superUserName = (String) dob.getFirstValue("DBCredentialsAudit", "USERNAME");
                    String superUserPassword = (String) dob.getFirstValue("DBCredentialsAudit", "PASSWORD");

                    try {
                        connection = DriverManager.getConnection(url, superUserName, CryptoUtil.decrypt(superUserPassword));
                    } catch (Exception exception) {
                        LOGGER.log(Level.INFO,"Report :: Exception while fetching internal tables with super user in bundled DB", exception);
                        connection = relationalAPI.getConnection();
                    }

                }
            } else {
                connection = relationalAPI.getConnection();
            }
            preparedStatement = connection.prepareStatement(allTableSQL);
            resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                allTables.add(resultSet.getString("Name"));
            }
        } catch (Exception exception) {
            throw new Exception("Exception while fetching internal Tables.");
        } finally {
            if (dbParamsInputStream != null) {
                dbParamsInputStream.close();
            }

            DBUtilities.closeQuietly(connection);
            DBUtilities.closeQuietly(preparedStatement);
            DBUtilities.closeQuietly(resultSet);
        }
        return allTables;
    }

    private synchronized void setInternalReservedTables(ArrayList<String> tableList) {
        synchronized (internalReservedTableList) {
            this.internalReservedTableList = tableList;
        }
    }

/**
 * Report-module helpers. Most lookups are cached under a key built from their arguments and
 * registered against the tables they read.
 */


    /**
     * Fills the list on first use and returns the shared instance, so every caller sees the same
     * list. If initialisation yields an empty list, the next call initialises it again.
     */
    synchronized ArrayList<String> getInternalReservedTables() throws Exception {
        synchronized (internalReservedTableList) {
            if (internalReservedTableList != null && internalReservedTableList.isEmpty()) {
                internalReservedTableList = initInternalReservedTables();
            }
            return internalReservedTableList;
        }
    }



    // Grants the read-only user SELECT on all public tables, then revokes it on the reserved tables.
    public void configureReadOnlyUser() throws Exception {

        DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
        // Grants are only applied to the bundled database. For any other database, the read-only
        // user is left as is and only a warning is logged.
        if (dbAdapter.isBundledDB()) {
            ArrayList<String> reservedTables = initReservedTableList();

            Properties dbProps = new Properties();
            FileInputStream fileIS = null;
            Connection connection = null;
            PreparedStatement preparedStatement = null;
            ResultSet resultSet = null;

            try {
                // A missing or unreadable conf file ends in the catch below, so nothing is granted
                // and the method returns normally.
                fileIS = new FileInputStream(System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf");
                dbProps.load(fileIS);
                String url = dbProps.getProperty("url");
                String readOnlyUserName = null;
                String actualUserName = null;
                String actualPW = null;
                if (url != null) {
                    readOnlyUserName = dbProps.getProperty("rodatasource.username");

                    // The owner credentials come from the first DBCredentialsAudit row. The stored
                    // password is decrypted before connecting.
                    DataObject dob = ResourcesUtil.getInstance().get("DBCredentialsAudit", (Criteria) null);
                    if (dob != null && dob.containsTable("DBCredentialsAudit")) {
                        actualUserName = (String) dob.getFirstValue("DBCredentialsAudit", "USERNAME");
                        actualPW = (String) dob.getFirstValue("DBCredentialsAudit", "PASSWORD");
                    }
                    actualPW = CryptoUtil.decrypt(actualPW);
                } else {
                    // This is caught by the handler below and logged at INFO like every other
                    // failure in this block. Callers cannot tell whether the grants were applied.
                    throw new RuntimeException("" + "Invalid URL configured for DB\tURL\t:" + url);
                }

                connection = DriverManager.getConnection(url, actualUserName, actualPW);
                // GRANT must run before the REVOKEs. The schema-wide grant also covers the
                // reserved tables, so swapping the order would leave them readable.
                preparedStatement = connection.prepareStatement("GRANT SELECT ON ALL TABLES IN SCHEMA public TO " + readOnlyUserName + ";");
                preparedStatement.execute();

                for (String tableName : reservedTables) {
                    DatabaseMetaData meta = connection.getMetaData();
                    // Names are lower-cased because PostgreSQL stores unquoted identifiers in
                    // lower case and the metadata lookup matches them exactly.
                    resultSet = meta.getTables(null, "public", tableName.toLowerCase(), new String[]{"TABLE"});

                    // REVOKE only runs for tables that exist. A failing statement would jump to
                    // the catch and skip the remaining revokes.
                    if (resultSet.next()) {
                        preparedStatement = connection.prepareStatement("REVOKE SELECT ON " + tableName.toLowerCase() + " FROM " + readOnlyUserName + ";");
                        preparedStatement.execute();
                    }
                }
            } catch (Exception exception) {
                LOGGER.log(Level.INFO, "Report :: Exception while configuring readonly user", exception);
            } finally {
                try {
                    if (fileIS != null) {
                        fileIS.close();
                    }
                    if (connection != null) {
                        connection.close();
                    }
                    if (preparedStatement != null) {
                        preparedStatement.close();
                    }
                    if (resultSet != null) {
                        resultSet.close();
                    }
                } catch (Exception exception) {
                    LOGGER.log(Level.INFO, "Report :: Exception while configuring readonly user", exception);
                }
            }
        } else {
            LOGGER.log(Level.INFO, "Report :: Warning: Kindly reconfigure readonly user");
        }
    }

    /**
     * Returns COLUMN_IDs of ReportColumnDetails rows with DISPLAY_STATUS true and the given column
     * name. Their submodule must belong to the module, or to its parent, and map tableName. An
     * empty result is cached as well, so it is not recomputed until the cache drops it.
     */
    public ArrayList<Long> getRCDColumnIDs(Long moduleId, String tableName, String columnName) throws Exception {

        List tableNameArrList = new ArrayList(2);
        tableNameArrList.add("ReportColumnDetails");
        tableNameArrList.add("ReportSubModules");
        ArrayList columnIdsList = (ArrayList) CacheUtil.getFromCache("RCD_Moduleid_" + moduleId + "_TableName_" + tableName + "_ColumnName_" + columnName, tableNameArrList, true);

        if (columnIdsList == null) {
            columnIdsList = new ArrayList<Long>();
            Criteria reportSubModulesCri = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, 0);
            Long parentModuleID = getParentReportModuleIdByModuleId(moduleId);

            // The parent module is only added when one exists.
            if (parentModuleID != null) {
                reportSubModulesCri = reportSubModulesCri.or(new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), parentModuleID, 0));
            }

            // The table condition is ANDed onto the combined module condition, so it applies to
            // the parent module's submodules as well.
            reportSubModulesCri = reportSubModulesCri.and(new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, 0));

            ArrayList<Long> subModuleArr = new ArrayList<Long>();

            Iterator itr = getReportSubModules().getRows("ReportSubModules", reportSubModulesCri);

            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                Long subModuleID = row.getLong("SUBMODULE_ID");
                subModuleArr.add(subModuleID);
            }

            Object array[] = subModuleArr.toArray();

            Criteria rcdCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), array, 8);
            rcdCriteria = rcdCriteria.and(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), columnName, 0));
            rcdCriteria = rcdCriteria.and(new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_STATUS"), Boolean.TRUE, 0));

            itr = getAllReportColumnDetails(moduleId).getRows("ReportColumnDetails", rcdCriteria);

            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                Long columnID = row.getLong("COLUMN_ID");
                columnIdsList.add(columnID);
            }

            CacheUtil.addToCache("RCD_Moduleid_" + moduleId + "_TableName_" + tableName + "_ColumnName_" + columnName, columnIdsList, tableNameArrList);
        }
        return columnIdsList;
    }


    /**
     * Collects the distinct MAP2SUBMODULE values reachable from request UDF alias tables, cached
     * per module and field type. Only "refer" widens the search. Any other fieldType, including
     * null, uses the multi-fields tables alone.
     */
    public ArrayList<Long> getRequestUDFFieldsSubModuleIDs(String fieldType, Long moduleid) throws Exception {
        List tableNameArrList = new ArrayList(3);
        tableNameArrList.add("ColumnAliases");
        tableNameArrList.add("ReportColumnDetails");
        tableNameArrList.add("ReportSubModules");

        ArrayList subModulesIdList = (ArrayList) CacheUtil.getFromCache("UDFFields_SubMouduleIDs_" + moduleid + "_FieldType_" + fieldType, tableNameArrList, true);

        if (subModulesIdList == null) {
            Criteria udfCri = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Request_Multi_Fields*", 2);
            if ("refer".equals(fieldType)) {
                udfCri = udfCri.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Request_Additional_Fields*", 2));
                // This condition is ANDed onto both table-name patterns, not just the
                // additional-fields one.
                udfCri = udfCri.and(new Criteria(Column.getColumn("ColumnAliases", "REFERENCE_ENTITY_ID"), null, 1));
            }
            Iterator udfitr = getColumnAliasesDO(udfCri).getRows("ColumnAliases");
            subModulesIdList = new ArrayList<Long>();

            while (udfitr.hasNext()) {
                Row row = (Row) udfitr.next();
                String tableName = row.getString("TABLENAME");


                Criteria subModuleCri = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleid, 0);
                Criteria tableNameCri = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, 0);

                if ("refer".equals(fieldType)) {
                    // For "refer", the archived copy of each table ("Arc_" + name) is matched too.
                    tableNameCri = tableNameCri.or(new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), "Arc_" + tableName, 0));
                }

                subModuleCri = subModuleCri.and(tableNameCri);

                ArrayList<Long> subModuleArr = new ArrayList<Long>();

                Iterator subModuleItr = getReportSubModules().getRows("ReportSubModules", subModuleCri);

                while (subModuleItr.hasNext()) {
                    Row subModuleRow = (Row) subModuleItr.next();
                    Long subModuleID = subModuleRow.getLong("SUBMODULE_ID");
                    subModuleArr.add(subModuleID);
                }

                Object[] subModuleIdarrays = subModuleArr.toArray();
                Criteria subModuleIDCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), subModuleIdarrays, 8);
                subModuleIDCriteria = subModuleIDCriteria.and(new Criteria(Column.getColumn("ReportColumnDetails", "MAP2SUBMODULE"), -1, 1));
                Iterator itr = getAllReportColumnDetails(moduleid).getRows("ReportColumnDetails", subModuleIDCriteria);

                while (itr.hasNext()) {
                    Row reportColumnRow = (Row) itr.next();
                    Long subModuleID = reportColumnRow.getLong("MAP2SUBMODULE");
                    // Several alias tables can map to the same submodule. The check keeps each ID
                    // once, in first-seen order.
                    if (!subModulesIdList.contains(subModuleID)) {
                        subModulesIdList.add(subModuleID);
                    }
                }
            }

            CacheUtil.addToCache("UDFFields_SubMouduleIDs_" + moduleid + "_FieldType_" + fieldType, subModulesIdList, tableNameArrList);
        }
        return subModulesIdList;
    }

    /**
     * Logs and rethrows the same exception, so callers still see the failure.
     */
    public DataObject getColumnAliasesDO(Criteria criteria) throws Exception {
        try {
            SelectQuery columnAliasesSql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            columnAliasesSql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
            columnAliasesSql.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
            columnAliasesSql.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
            columnAliasesSql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
            columnAliasesSql.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
            columnAliasesSql.addSelectColumn(Column.getColumn("ColumnAliases", "REFERENCE_ENTITY_ID"));
            columnAliasesSql.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
            columnAliasesSql.setCriteria(criteria);
            return DataAccessUtil.getInstance().get(columnAliasesSql);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in getColumnAliasesDO {0}", ex);
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Module IDs are listed in the order of the name keys below and cached as one list. Adding a
     * module means adding its name key here.
     */
    public ArrayList<Long> getRequestReportModuleIds() throws Exception {
        List tableNameArrList = new ArrayList(1);
        tableNameArrList.add("Report_Modules");
        ArrayList reportModulesIdList = (ArrayList) CacheUtil.getFromCache("Request_Report_ModuleIds", tableNameArrList, true);

        if (reportModulesIdList == null) {
            reportModulesIdList = new ArrayList<Long>();
            String[] requestModuleNameArr = {"sdp.home.summary.allRequestsTitle",
                    "sdp.header.timespent",
                    "sdp.report.title.incidentrequest",
                    "sdp.requests.viewrequest.servicerequests",
                    "sdp.folder.timeAnalysis.status",
                    "sdp.folder.timeAnalysis.technician",
                    "sdp.folder.timeAnalysis.group",
                    "request.metrics.report",
                    "request.tasks",
                    "request.reports.notes",
                    "request.reports.conversation",
                    "sdp.archive.arcRequests",
                    "request.checklist"};

            for (int i = 0; i < requestModuleNameArr.length; i++) {
                reportModulesIdList.add(getModuleIdByName(requestModuleNameArr[i], Boolean.valueOf(true)));
            }

            CacheUtil.addToCache("Request_Report_ModuleIds", reportModulesIdList, tableNameArrList);
        }

        return reportModulesIdList;
    }




    /**
     * True only when the report has a CustomReport_Details row with REPORTTYPE_ID 2.
     */
    public boolean isValidCustomQueryReport(Long reportId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reportId, 0);
        crit = crit.and(new Criteria(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"), Long.valueOf(2L), 0));
        DataObject dObj = DBUtilities.getInstance().getRows("CustomReport_Details", crit);
        if (dObj.containsTable("CustomReport_Details")) {
            return true;
        }
        return false;
    }
    /**
     * Builds a map of lower-cased table name to (lower-cased column name to HREFID) and caches it
     * against ReportColumnDetails and ReportSubModules.
     */
    public HashMap<String, HashMap<String, Long>> getHREFMap() throws Exception {

        List<String> tableNames = new ArrayList<>();
        tableNames.add("ReportColumnDetails");
        tableNames.add("ReportSubModules");

        HashMap<String, HashMap<String, Long>> hrefTableColumnMap = (HashMap<String, HashMap<String, Long>>) CacheManager.getCacheRepository().getFromCache("REPORTS_HREF_COLUMNS", tableNames, true);
        if (hrefTableColumnMap == null) {
            HashMap<Long, HashMap<String, Long>> hrefReportColumnDetails = new HashMap<>();
            SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
            selectQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "HREFID"));
            selectQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "TABLE_NAME"));
            Join reportSubModuleJoin = new Join("ReportColumnDetails", "ReportSubModules", new String[]{"SUBMODULE_ID"}, new String[]{"SUBMODULE_ID"}, 1);
            selectQuery.addJoin(reportSubModuleJoin);
            Criteria hrefCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "HREFID"), null, 1);
            Criteria reportSubModuleCriteria = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), null, 1);
            Criteria reportColumnDetailsCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), null, 1);
            hrefCriteria = hrefCriteria.and(reportSubModuleCriteria.and(reportColumnDetailsCriteria));
            selectQuery.setCriteria(hrefCriteria);
            DataObject hrefTableColumnDO = DataAccessUtil.getInstance().get(selectQuery);
            Iterator reportColumnIter = hrefTableColumnDO.getRows("ReportColumnDetails");
            while (reportColumnIter.hasNext()) {
                Row reportColumnRow = (Row) reportColumnIter.next();
                Long subModuleId = reportColumnRow.getLong("SUBMODULE_ID");
                String columnName = reportColumnRow.getString("COLUMN_NAME");
                Long hrefId = reportColumnRow.getLong("HREFID");
                if (subModuleId != null && columnName != null && !columnName.isEmpty() && hrefId != null) {
                    String tempColName = columnName.toLowerCase();
                    // These are substring matches, so names such as "createdtime" or "subtitle"
                    // are excluded as well.
                    if (tempColName.contains("time") || tempColName.contains("title") || tempColName.contains("is_fr_overdue")|| tempColName.contains("isfcr") || tempColName.contains("isoverdue") || tempColName.contains("projectcode")) {
                        continue;
                    }
                    // A repeated column name within a submodule keeps the last HREFID read.
                    if (hrefReportColumnDetails.get(subModuleId) != null) {
                        hrefReportColumnDetails.get(subModuleId).put(tempColName, hrefId);
                    } else {
                        HashMap<String, Long> columnUrlMap = new HashMap<>();
                        columnUrlMap.put(tempColName, hrefId);
                        hrefReportColumnDetails.put(subModuleId, columnUrlMap);
                    }
                }
            }
            // When the query returns nothing, the map stays null. That null is cached and
            // returned, so callers must handle null.
            if (!hrefTableColumnDO.isEmpty()) {
                hrefTableColumnMap = new HashMap<>();
                Iterator reportSubModuleIter = hrefTableColumnDO.getRows("ReportSubModules");
                while (reportSubModuleIter.hasNext()) {
                    Row reportSubModuleRow = (Row) reportSubModuleIter.next();
                    String tableName = reportSubModuleRow.getString("TABLE_NAME");
                    Long subModuleId = reportSubModuleRow.getLong("SUBMODULE_ID");
                    if (subModuleId != null && tableName != null && !tableName.isEmpty()) {
                        tableName = tableName.toLowerCase();
                        // The first submodule seen for a table wins. The stored value is null when
                        // that submodule had no HREF columns left after filtering.
                        if (hrefTableColumnMap.get(tableName) == null) {
                            hrefTableColumnMap.put(tableName, hrefReportColumnDetails.get(subModuleId));
                        }
                    }
                }
            }
            CacheManager.getCacheRepository().addToCache("REPORTS_HREF_COLUMNS", hrefTableColumnMap, tableNames);
        }

        return hrefTableColumnMap;
    }



    /**
     * Loads a compiled report from the given path. The properties are set on the process-wide
     * default context, so every call changes them for all reports sharing it.
     */
    public JasperReport getJasperReport(String jasperFile) throws JRException {
        JasperReport jasperReport = (JasperReport) JRLoader.loadObject(new File(jasperFile));
        DefaultJasperReportsContext defaultJasperReportsContext = DefaultJasperReportsContext.getInstance();
        // Lets rendering go on when a font used by the report is not installed.
        defaultJasperReportsContext.setProperty("net.sf.jasperreports.awt.ignore.missing.font", String.valueOf(Boolean.TRUE));
        defaultJasperReportsContext.setProperty("net.sf.jasperreports.export.html.white.page.background", String.valueOf(Boolean.FALSE));
        defaultJasperReportsContext.setProperty("net.sf.jasperreports.export.graphics2d.white.page.background", String.valueOf(Boolean.FALSE));
        defaultJasperReportsContext.setProperty("net.sf.jasperreports.export.xls.white.page.background", String.valueOf(Boolean.FALSE));
        // XPath expressions in reports are evaluated with the Jaxen executer.
        JRPropertiesUtil.getInstance(defaultJasperReportsContext).setProperty("net.sf.jasperreports.xpath.executer.factory", JaxenXPathExecuterFactory.class.getName());
        jasperReport.setJasperReportsContext(defaultJasperReportsContext);
        return jasperReport;
    }

    /**
     * Returns true when reportID is null or empty, or when the user lacks the ReportConfigAdmin
     * role. For that role it returns false unless the report appears in the folder details, and
     * then it returns that entry's canEdit.
     */
    public boolean canReportAdminGenerateReport(String reportID, HashMap reportFolderDetails) throws Exception {
        boolean canEdit = true;

        if (reportID != null && !reportID.isEmpty() && ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin")) {
            canEdit = false;
            for (Object object : reportFolderDetails.values()) {
                if (object instanceof Vector) {
                    for (Object object1 : (Vector) object) {
                        if (object1 instanceof ReportHomeView) {
                            ReportHomeView reportHomeView = (ReportHomeView) object1;
                            // A non-numeric reportID throws NumberFormatException. The break only
                            // leaves the inner loop, so if the report appears in several vectors,
                            // the last match decides.
                            if (reportHomeView.report_id.equals(Long.parseLong(reportID))) {
                                canEdit = reportHomeView.canEdit;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return canEdit;
    }

    /**
     * Throws ReportException when canReportAdminGenerateReport denies the report, and returns
     * normally otherwise.
     */
    public void validateIfReportAdminAllowed(String reportId, HashMap reportFolderDetails) throws Exception {
        if (!ReportUtil.getInstance().canReportAdminGenerateReport(reportId, reportFolderDetails)) {
            throw new ReportException("Not Authorised: The requested report cannot be edited or generated by the user.", 70008L);
        }
    }


	public boolean isRemoveExcelDatePersonalization() {
		Object temp = null;
		try {
			temp = getInstance().getReportSettingVariables().get("customizeExcel");
		} catch (Exception e) {
			// Checked failures are rethrown unchecked so the method declares no exception.
			throw new RuntimeException(e);
		}
		// This is true only when the setting's text parses as "true", ignoring case. A missing
		// setting gives false.
		return (temp != null && Boolean.parseBoolean(temp.toString()) != false);
	}

	public String getReportDirectory() throws Exception {
		return ServiceDeskUtil.getInstance().getAttachPathForLB() + File.separator + "reports";
	}

	public Set<String> getAssetCMDBModuleEntityNames() throws Exception {
		LOGGER.log(Level.FINE, "==== Fetching Asset, CMDB Entity Names ====");
		Set<String> moduleEntityNames = (Set<String>) CacheUtil.getFromCache("ASSET_CMDB_MODULE_ENTITY_NAMES");
		if (moduleEntityNames == null) {
			ArrayList<Long> moduleIds = new ArrayList<Long>();
			moduleEntityNames = new HashSet<String>();
			moduleIds.add(10L);
			moduleIds.add(20L);
			String module_entity = "asset_asset";
			moduleEntityNames.add(module_entity);
			module_entity = "cmdb";
			moduleEntityNames.add(module_entity);
			moduleIds.add(getModuleIdByEntityName(module_entity));
			module_entity = "user";
			moduleEntityNames.add(module_entity);
			moduleIds.add(getModuleIdByEntityName(module_entity));
			// Size grows as child rows are appended, so the loop ends only when the PARENT_ID
			// links under these ids form no cycle. Ids 10 and 20 add no entity name of their own;
			// only their descendants do.
			int size = moduleIds.size();
			// Walks down the module tree: child modules found are appended and visited too
			for (int i = 0; i < size; i++) {
				Criteria parentIdCriteria = new Criteria(Column.getColumn("Report_Modules", "PARENT_ID"),
						moduleIds.get(i), 0);
				DataObject dObj = DataAccessUtil.getInstance().get("Report_Modules", parentIdCriteria);
				if (dObj.containsTable("Report_Modules")) {
					Iterator it = dObj.getRows("Report_Modules");
					while (it.hasNext()) {
						Row row = (Row) it.next();
						moduleIds.add(row.getLong("MODULE_ID"));
						moduleEntityNames.add(row.getString("ENTITY_NAME"));
						size++;
					}
				}
			}
			// The cached set is tied to Report_Modules, so a change to that table forces it to be
			// rebuilt.
			CacheUtil.addToCache("ASSET_CMDB_MODULE_ENTITY_NAMES", moduleEntityNames, Arrays.asList("Report_Modules"));
		}
		LOGGER.log(Level.FINE, "Asset, CMDB Module Entity Names: " + moduleEntityNames);
		return moduleEntityNames;
	}

	public RecordStore getReportModulesRecords() throws Exception {
		ArrayList tableNames = new ArrayList();
		tableNames.add("Report_Modules");
		RecordStore reportModulesRecord = (RecordStore) CacheUtil
				.getFromCache("Report_Modules_" + MDHThreadLocal.getHelpdesk(), tableNames, true);
		if (reportModulesRecord == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
			sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_ID"));
			sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_NAME"));
			sql.addSelectColumn(Column.getColumn("Report_Modules", "ENTITY_NAME"));
			sql.addSelectColumn(Column.getColumn("Report_Modules", "PARENT_ID"));
			sql.addSelectColumn(Column.getColumn("Report_Modules", "ORDERID"));
			sql.addSelectColumn(Column.getColumn("Report_Modules", "IS_API"));
			sql.addSelectColumn(Column.getColumn("Report_Modules", "HELPDESKID"));
			// Loads the shared rows that have no helpdesk, plus the current helpdesk's rows. The
			// cache key carries the helpdesk so each one keeps its own store.
			Criteria cri = new Criteria(Column.getColumn("Report_Modules", "HELPDESKID"), null, 0);
			cri = cri.or(new Criteria(Column.getColumn("Report_Modules", "HELPDESKID"), MDHThreadLocal.getHelpdesk(),
					0));
			sql.setCriteria(cri);
			reportModulesRecord = RecordStores.indexedStoreBuilder()
					.addIndex(new Index[] { Indexes.createNonUniqueIndex("MODULE_ID") }).asIndexStore();
			reportModulesRecord.addAll(Records.query(sql).type(com.zoho.mickey.ds.Record.Type.IN_MEMORY)::stream);
			CacheUtil.addToCache("Report_Modules_" + MDHThreadLocal.getHelpdesk(), reportModulesRecord, tableNames);
		}
		LOGGER.log(Level.FINER, "REPORT_MODULES Record::" + reportModulesRecord);
		return reportModulesRecord;
	}

	public long getModuleIdByEntityName(String entity_name) throws Exception {
		RecordStore reportModulesRecords = getReportModulesRecords();
		Filter filter = Filters.equal("ENTITY_NAME", entity_name);
		// get() throws NoSuchElementException when no row has this entity name.
		return reportModulesRecords.findFirst(filter).get().getLong("MODULE_ID");
	}

	public long getModuleIdByEntityName(String entity_name, Long helpDeskId) throws Exception {
		RecordStore reportModulesRecords = getReportModulesRecords();
		Filter filter = Filter.and(Filters.equal("ENTITY_NAME", entity_name),
				Filters.equal("HELPDESKID", helpDeskId));
		Optional<com.zoho.mickey.ds.Record> record = reportModulesRecords.findFirst(filter);
		if (record.isEmpty()) {
			// If no row has this exact helpdesk, any loaded row with the entity name is used, and
			// it may be a shared row.
			return getModuleIdByEntityName(entity_name);
		}
		return record.get().getLong("MODULE_ID");
	}
	
	public long getModuleIdByreportId(Long reportId) throws Exception {
		RecordStore customReportDetailsRecords = getCustomReportDetailsRecords();
		Filter filter = Filters.equal("REPORTID", reportId);
		// get() throws when the report id has no row.
		return customReportDetailsRecords.findFirst(filter).get().getLong("MODULE_ID");
	}

	public boolean isAPISupportedModuleById(Long moduleId) throws Exception {
		RecordStore reportModulesRecords = getReportModulesRecords();
		Filter filter = Filters.equal("MODULE_ID", moduleId);
		// get() throws when the module id has no row.
		return reportModulesRecords.findFirst(filter).get().getBoolean("IS_API");
	}

	protected Criteria modifySubModuleCriteria(Criteria cri) {
		return cri;
	}

	// Matches the opening of a Jasper expression such as $F{, $P{ or $V{
	private static final java.util.regex.Pattern JASPER_METACHAR_PATTERN = java.util.regex.Pattern
			.compile("\\$[A-Za-z]\\{");

	// Repeats the removal until no Jasper expression opening is left
	private static String removeJasperExpressionOpenings(String value) {
		String previous;
		String current = value;
		do {
			previous = current;
			current = JASPER_METACHAR_PATTERN.matcher(previous).replaceAll("");
		} while (!current.equals(previous));
		return current;
	}

	// Removes Jasper expression openings from the alias
	public String getSafeColumnAlias(String alias) {
		if (alias == null) {
			return "";
		}
		return removeJasperExpressionOpenings(alias);
	}

	public String getSafeAlias(String alias) {
		// Only null is mapped to empty here. No Jasper openings are stripped, unlike
		// getSafeColumnAlias.
		return (alias == null) ? "" : alias;
	}

	public String getSafeFieldName(String fieldName) {
		// Null and blank names both return an empty string.
		if (fieldName == null || fieldName.trim().isEmpty()) {
			return "";
		}
		String safe = fieldName;
		safe = safe.replaceAll("\\\\u[0-9a-fA-F]{4}", "");
		safe = safe.replaceAll("\\\\[0-7]{1,3}", "");
		safe = safe.replaceAll("(?i)new\\s+char\\s*\\[", "");
		safe = safe.replaceAll("(?i)char\\s*\\[", "");
		safe = safe.replaceAll("String\\.valueOf\\s*\\(", "");
		safe = safe.replaceAll("(?i)\\.concat\\s*\\(", "");
		safe = safe.replaceAll("\\\\[btnfr\"'\\\\]", "");
		// Strip Jasper expression openings such as $F{, $P{ or $V{
		safe = removeJasperExpressionOpenings(safe);
		// Escaping comes last so the backslashes it adds are not removed by the earlier patterns.
		safe = JRStringUtil.escapeJavaStringLiteral(safe);
		return safe;
	}

}
