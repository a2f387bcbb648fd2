package com.adventnet.servicedesk.reports.utils;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ReportUtil {

    private static final Logger LOGGER = Logger.getLogger(ReportUtil.class.getName());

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
}
