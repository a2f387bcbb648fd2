package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.home.ReportHomeView;
import com.zoho.framework.utils.crypto.CryptoUtil;
import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPropertiesUtil;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.xml.JaxenXPathExecuterFactory;

/**
 * Report-module helpers. Most lookups are cached under a key built from their arguments and
 * registered against the tables they read.
 */
public class ReportUtil {

    private static final Logger LOGGER = Logger.getLogger(ReportUtil.class.getName());
    
    protected ArrayList<String> internalReservedTableList = new ArrayList<String>();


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
}
