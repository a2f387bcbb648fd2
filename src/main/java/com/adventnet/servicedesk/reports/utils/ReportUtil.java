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
            getUserReportPropFromCache();
            try (LoadbalancerSynchronized sync = new LoadbalancerSynchronized()) {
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
            getUserReportPropFromCache();
            synchronized (ReportUtil.userReportProp) {
                try (LoadbalancerSynchronized sync = new LoadbalancerSynchronized()) {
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
            getUserReportPropFromCache();
            synchronized (ReportUtil.userReportProp) {
                try (LoadbalancerSynchronized sync = new LoadbalancerSynchronized()) {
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

}
