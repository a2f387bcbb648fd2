package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.zoho.mickey.ds.Filter;
import com.zoho.mickey.ds.Filters;
import com.zoho.mickey.ds.Index;
import com.zoho.mickey.ds.Indexes;
import com.zoho.mickey.ds.RecordStore;
import com.zoho.mickey.ds.RecordStores;
import com.zoho.mickey.ds.Records;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lookups for custom and summary reports. Several results are cached against the tables they read.
 */
public class ReportUtil {

    private static final Logger LOGGER = Logger.getLogger(ReportUtil.class.getName());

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
                    filter = Filters.equal("REPORTID", reportId).or(Filters.equal("OWNERID", ownerId));//NO I18N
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
}
