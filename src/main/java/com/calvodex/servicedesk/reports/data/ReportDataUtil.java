/*
 * Manages custom report folders and reports. It creates, edits and deletes folders from servlet
 * requests, and deletes reports together with the schedule tasks only they use and their compiled
 * jasper files. It builds per-folder report lists with edit, delete and view flags derived from
 * the current user's roles, and keeps ReportColumnDetails in step with custom fields. It also
 * reads and updates report configuration parameters, filters folder name lists by enabled modules
 * and permissions, copies report widgets, removes deleted UDF columns from saved report settings,
 * and serves hyperlink and request UDF migration data. Several reads go through SDQueryExecutor
 * with HashDSTransformer, giving LinkedHashMaps that filterHashMap narrows in memory, and callers
 * share one object obtained from getInstance.
 */
package com.calvodex.servicedesk.reports.data;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.reports.utils.CustomReportUtil;
import com.adventnet.servicedesk.reports.utils.ReportException;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldConstants;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;
import com.calvodex.servicedesk.reports.home.ReportHome;
import com.calvodex.servicedesk.reports.home.ReportHomeView;
import com.calvodex.servicedesk.reports.utils.ReportAPI;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.HashDSTransformer;
import com.calvodex.servicedesk.utils.RowMap;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Class to fetch report data across Service Desk Plus.
 * Methods can be overriden in sub classes as needed.
 */
public class ReportDataUtil {
    /**
     * Shared ReportUtil used here for audit log entries, English report type names, schedule
     * mappings and deletion mails; as an instance field it is reachable from subclasses as well.
     */
    protected final ReportUtil reportUtil = ReportUtil.getInstance();

    /**
     * Protected so subclasses can extend the class; callers get the shared object from
     * getInstance, which builds this base class only when no other instance is supplied.
     */
    protected ReportDataUtil() {
    }

    /**
     * Lazily fills the static reportDataUtil: it first asks ServiceDeskUtil for the object
     * registered under REPORT_DATA_UTIL and falls back to a plain ReportDataUtil when that call
     * throws or yields null, so once set the same object is returned by later calls.
     */
    public static ReportDataUtil getInstance() {
        if (reportDataUtil == null) {
            try {
                // A returned object that is not a ReportDataUtil fails this cast with
                // ClassCastException, which the catch below logs, leaving the field null so the
                // fallback runs.
                reportDataUtil = (ReportDataUtil) ServiceDeskUtil.getUtilClassInstance("REPORT_DATA_UTIL", null);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while instantiating ReportDataUtil : ", ex);
            }
            if (reportDataUtil == null) {
                reportDataUtil = new ReportDataUtil();
            }
        }
        return reportDataUtil;
    }

    /**
     * Answers whether a folder with the trimmed name already exists. When folderId is given, a
     * FOLDER_ID condition is ANDed onto the name condition; updateReportFolder passes the folder
     * being edited, while the create paths pass null so only the name is checked. A null
     * folderName throws NullPointerException at trim, and the result is true as soon as the query
     * returns at least one row.
     */
    private boolean isExistingFolder(Long folderId, String folderName) throws Exception {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("CustomReport_Folder"));
        sqi.addSelectColumn(Column.getColumn("CustomReport_Folder", "FOLDER_NAME"));
        // Aliasing FOLDER_ID as id follows the same pattern getQuery uses for primary keys; the
        // other maps built this way are looked up by that id.
        sqi.addSelectColumn(Column.getColumn("CustomReport_Folder", "FOLDER_ID", id));
        Column column1 = Column.getColumn("CustomReport_Folder", "FOLDER_NAME");
        Criteria cri = new Criteria(column1, folderName.trim(), 0, false);
        if (folderId != null) {
            Column column2 = Column.getColumn("CustomReport_Folder", "FOLDER_ID", id);
            cri = cri.and(column2, folderId, 1);
        }
        sqi.setCriteria(cri);
        // Lets MDHSettings adjust the query before it runs, as getQuery and getReportFolderDetails
        // also do, so the check covers the same rows those listings read.
        MDHSettings.getInstance().updateHelpdeskCriteria(sqi);
        LinkedHashMap<Long, RowMap<String, Object>> dataMap = SDQueryExecutor.execQuery(sqi, HashDSTransformer.getTransformer(), true);
        return dataMap.size() > 0;
    }

    /**
     * Inserts one CustomReport_Folder row and returns its FOLDER_ID as text. The name is trimmed
     * here as in isExistingFolder, so the stored name matches what the duplicate check compared; a
     * null description becomes an empty string and OWNERID is only set when an owner is given.
     */
    public String createNewFolder(String folderName, String folderDesc, Long ownerId) throws Exception {
        if (folderName != null) {
            folderName = folderName.trim();
        }
        try {
            folderDesc = (folderDesc == null) ? "" : folderDesc;
            ResourcesUtil pr = ResourcesUtil.getInstance();
            DataObject DO = pr.constructDataObject();
            Row row1 = new Row("CustomReport_Folder");
            row1.set("FOLDER_NAME", folderName);
            row1.set("FOLDER_DESC", folderDesc);
            if (ownerId != null) {
                row1.set("OWNERID", ownerId);
            }
            DO.addRow(row1);
            ResourcesUtil.getInstance().add(DO);
            // The id is read from the row only after add has run on the DataObject holding it.
            return row1.get("FOLDER_ID").toString();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Servlet endpoint: reads folder_name and folder_desc, writes the new folder id, or NA when a
     * folder with that name exists, and then closes the response writer. A missing folder_name
     * parameter makes isExistingFolder throw before anything is written.
     */
    public void createReportFolder(HttpServletRequest req, HttpServletResponse res, Long userId) throws Exception {
        String folder_name = req.getParameter("folder_name");
        String folder_desc = req.getParameter("folder_desc");
        PrintWriter pout = res.getWriter();
        if (isExistingFolder(null, folder_name) == false) {
            pout.print(createNewFolder(folder_name, folder_desc, userId));
        } else {
            pout.print("NA");
        }
        pout.close();
    }

    /**
     * Loads the folder by id, overwrites name and description, saves, then writes a system log
     * entry. The old values are read before the row changes because the log compares them with the
     * new ones: same name with a new description logs the name only, a changed name logs old and
     * new names, and unchanged name and description log nothing. Example: renaming Sales to
     * Revenue logs both names whatever the description. Nothing happens when no row has the id.
     */
    private void updateFolder(Long folderId, String folderName, String folderDesc, Long ownerId) throws Exception {
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("CustomReport_Folder"));
        Column column1 = Column.getColumn("CustomReport_Folder", "FOLDER_ID");
        Criteria cri = new Criteria(column1, folderId, 0);
        sqi.setCriteria(cri);
        sqi.addSelectColumn(Column.getColumn("CustomReport_Folder", "*"));
        DataObject dObject = DataAccessUtil.getInstance().get(sqi);
        if (dObject.containsTable("CustomReport_Folder")) {
            Iterator it = dObject.getRows("CustomReport_Folder");
            if (it.hasNext()) {
                Row userRow = (Row) it.next();
                String oldFolderName = (String) userRow.get("FOLDER_NAME");

                String oldFolderDesc = (String) userRow.get("FOLDER_DESC");
                oldFolderDesc = (oldFolderDesc == null) ? "" : oldFolderDesc;

                userRow.set("FOLDER_NAME", folderName);
                userRow.set("FOLDER_DESC", folderDesc);
                dObject.updateRow(userRow);
                ResourcesUtil.getInstance().update(dObject);

                if (!oldFolderDesc.equals(folderDesc) && oldFolderName.equals(folderName)) {
                    ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report Folder", "Report Folder Edited \nFolder ID: " + folderId + "\nFolder Name: " + folderName, "Edit Initiated", 2, 2);
                } else if (!oldFolderName.equals(folderName)) {
                    ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report Folder", "Report Folder Edited \nFolder ID: " + folderId + "\nOld Folder Name: " + oldFolderName + "\nNew Folder Name: " + folderName, "Edit Initiated", 2, 2);
                }
            }
        }
    }

    /**
     * Handles the folder form for both edit and create: a folderId parameter means edit, otherwise
     * a new folder is created. Every failure inside the outer try, including the
     * DataAccessException used to stop on a duplicate name or a missing permission, is only
     * printed, so the method then goes on to refresh folder details and set folderJSON. Problems
     * reach the page only through the error request attribute.
     */
    public void updateReportFolder(HttpServletRequest req, Long userId, Boolean canModify) throws Exception {
        try {
            SDResourceBundle bnd = new SDResourceBundle(req);
            if (req.getParameter("folderId") != null) {
                // canModify is unboxed here, so a null value throws NullPointerException; the
                // DataAccessException thrown on refusal sets no error attribute.
                if (!canModify) {
                    throw new DataAccessException();
                }
                Long folderId = new Long(req.getParameter("folderId"));
                String folderName = req.getParameter("folderName");
                // The edited folder's id is passed so the FOLDER_ID condition in isExistingFolder
                // applies; a match sets the localized duplicate message and stops the edit.
                if (isExistingFolder(folderId, folderName)) {
                    req.setAttribute("error", bnd.getString("sdp.reports.customReport.folderexcep"));
                    throw new DataAccessException();
                }
                String folderDesc = req.getParameter("folderDesc");
                try {
                    updateFolder(folderId, folderName, folderDesc, userId);
                    reportUtil.populateUserAuditLog("UPDATE", folderName, "folder", req, null);
                } catch (Exception e) {
                    // Duplicate-key errors from the update are recognised by the text Duplicate
                    // entry and mapped to the same localized message as the pre-check; a null
                    // message makes contains throw, which the outer catch prints.
                    if (e.getMessage().contains("Duplicate entry")) {
                        req.setAttribute("error", bnd.getString("sdp.reports.customReport.folderexcep"));
                    } else {
                        req.setAttribute("error", e.getMessage());
                    }
                }
            } else {
                String folderName = req.getParameter("folderName");

                // Same duplicate check as the edit branch but without a folder id, so any folder
                // with this name blocks creation.
                if (isExistingFolder(null, folderName)) {
                    req.setAttribute("error", bnd.getString("sdp.reports.customReport.folderexcep"));
                    throw new DataAccessException();
                }
                String folderDesc = req.getParameter("folderDesc");
                try {
                    createNewFolder(folderName, folderDesc, userId);
                    reportUtil.populateUserAuditLog("ADD", folderName, "folder", req, null);
                } catch (Exception e) {
                    if (e.getMessage().contains("Exception occured while inserting rows")) {
                        req.setAttribute("error", bnd.getString("sdp.reports.customReport.folderexcep"));
                    } else {
                        req.setAttribute("error", e.getMessage());
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        getReportFolderDetails(null, null, userId);
        // The folder JSON is set after both success and failure of the edit or create.
        req.setAttribute("folderJSON", ReportHome.getInstance().getManageFolderJSON(userId));
    }

    /**
     * True when every filter column equals the row's value for that column; an empty filter
     * matches every row. equals is type-sensitive, so a Long 5 in the row does not match an
     * Integer 5 in the filter, and a column missing from the row yields null and throws
     * NullPointerException. The AtomicBoolean lets the lambda record a mismatch, since a lambda
     * cannot assign a local variable.
     */
    private boolean isMatched(RowMap<String, Object> rowMap, HashMap<String, Object> filterMap) {
        final AtomicBoolean matched = new AtomicBoolean(true);
        filterMap.forEach((column, value) -> {
            if (!rowMap.get(column).equals(value)) {
                matched.set(false);
            }
        });
        return matched.get();
    }

    /**
     * Returns a new LinkedHashMap with only the entries whose rows match all filter entries, in
     * the source map's order; the source map is not changed. The merge function never runs because
     * the keys come from one map and are already unique.
     */
    private LinkedHashMap<Long, RowMap<String, Object>> filterHashMap(LinkedHashMap<Long, RowMap<String, Object>> dataMap, HashMap<String, Object> filterMap) {
        return dataMap.entrySet().stream().filter(
                dataMapEntry -> {
                    RowMap<String, Object> rowMap = dataMapEntry.getValue();
                    return isMatched(rowMap, filterMap);
                }
        )
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));
    }

    /**
     * Single-column form of the filter; for example column FOLDER_ID with value 12L keeps only
     * rows whose FOLDER_ID equals the Long 12.
     */
    public LinkedHashMap<Long, RowMap<String, Object>> filterHashMap(LinkedHashMap<Long, RowMap<String, Object>> hashMap, String column, Object value) {
        HashMap<String, Object> filterMap = new HashMap<>(4);
        filterMap.put(column, value);
        return filterHashMap(hashMap, filterMap);
    }

    private boolean hasReports(Long folderId) throws Exception {
        LinkedHashMap<Long, RowMap<String, Object>> dataMap = getReports();
        dataMap = filterHashMap(dataMap, "FOLDER_ID", folderId);
        return dataMap.size() > 0;
    }

    /**
     * A report counts as default when its OWNERID is null or -1; an id missing from the
     * CustomReport_Details map gives false. Example: OWNERID -1 gives true, OWNERID 305 gives
     * false.
     */
    public boolean isDefaultReport(Long reportId) throws Exception {
        RowMap<String, Object> report = getReports().get(reportId);
        if (report != null) {
            Long ownerId = report.getLong("OWNERID");
            return ownerId == null || ownerId.equals(-1L);
        }
        return false;
    }

    /**
     * Builds the report list shown per folder. Each row of the CustomReportUtil items query
     * becomes a ReportHomeView, rows for inactive asset modules that the API framework supports
     * are dropped, and the edit, delete and view flags are set by a fixed sequence of rules in
     * which later rules overwrite earlier ones, so their order matters. Views are grouped into
     * Vectors keyed by folder name, then applyReorder arranges the map; role flags are read once
     * before the loop.
     */
    public HashMap getReportFolderDetails(String viewName, Long folderId, Long userId) throws Exception {
        SelectQueryImpl sql = CustomReportUtil.getInstance().getReportItemsQuery(viewName, folderId, userId);
        HashMap hash = new LinkedHashMap();
        boolean isRestrictedAccess = ServiceDeskUtil.getInstance().isRestrictedAccess();
        boolean isSiteAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin");
        boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
        boolean isReportConfigAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin");
        boolean isQueryReportRole = ServiceDeskUtil.getInstance().isUserContainsRole("CreateQueryReport");
        MDHSettings.getInstance().updateHelpdeskCriteria(sql);
        LinkedHashMap<Long, RowMap<String, Object>> dataMap = SDQueryExecutor.execQuery(sql, HashDSTransformer.getTransformer(), true);
        HashMap apiModules = APIReportUtil.getInstance().getReportEntityNames();

        for (Object key : dataMap.keySet()) {
            RowMap<String, Object> rowMap = dataMap.get(key);
            ReportHomeView rhv = new ReportHomeView();
            rhv.report_id = rowMap.getLong("id");
            // The type id is parsed from the column's text, so a null value throws
            // NullPointerException and stops the whole listing.
            rhv.report_type_id = Integer.parseInt(rowMap.get("ReportType ID").toString());
            rhv.report_name = rowMap.getString("Name");
            rhv.report_desc = rowMap.getString("Description");
            rhv.report_folder = rowMap.getString("Folder");
            rhv.report_priviledge = rowMap.getBoolean("Public report");
            // A module counts as API supported when its id is a key in the map of report entity
            // names.
            rhv.isAPISupported = apiModules.get(rowMap.getLong("MODULE_ID")) != null;
            if (rhv.isAPISupported && APIReportUtil.getInstance().is_asset_entity(rowMap.getLong("MODULE_ID"))
                    && APIReportUtil.getInstance().is_asset_inactive(rowMap.getLong("MODULE_ID"))) {
                continue;
            }

            String owner = rowMap.getString("Owner");
            // Reports without an owner name keep the resource key for the system user in place of
            // a name.
            rhv.owner = owner == null ? "sdp.reports.customReport.systemuser" : owner;

            boolean reportOwner = false;
            Long ownerId = rowMap.getLong("OwnerID");
            if (ownerId != null && ownerId.equals(userId)) {
                reportOwner = true;
            }

            // Type id 2 is what the rules below treat as a query report, and a missing Public
            // report value counts as not public.
            boolean isQueryReport = Integer.valueOf(2).equals(rhv.report_type_id);
            boolean isPublicReport = Boolean.TRUE.equals(rhv.report_priviledge);
            Long moduleId = (Long) rowMap.get("MODULE_ID");

            // Rule 1: SDAdmin may edit any report. Because && binds tighter than ||, other users
            // may edit only a non-query report that is default or public and whose module
            // CustomReportUtil allows; query reports get canEdit only from the owner rule further
            // down.
            if (isSDAdmin || ((isDefaultReport(rhv.report_id) || isPublicReport) && (CustomReportUtil.getInstance().isModuleAllowed(moduleId))) && !isQueryReport) {
                rhv.canEdit = true;
            }

            // Rule 2: under restricted access, default reports lose canEdit, even for SDAdmin,
            // unless the license is MSP and the user is a site admin.
            if (ServiceDeskUtil.getInstance().isRestrictedAccess() && (!ServiceDeskUtil.isMSPLicense() || !isSiteAdmin)) {
                if (isDefaultReport(rhv.report_id)) {
                    rhv.canEdit = false;
                }
            }

            // Rule 3: the owner of a public query report who also holds the CreateQueryReport role
            // may edit and delete it.
            if (reportOwner && isQueryReportRole && isQueryReport && isPublicReport) {
                rhv.canEdit = true;
                rhv.candelete = true;
            }

            // Rule 4: a query report the user does not own, seen by someone who is neither SDAdmin
            // nor ReportConfigAdmin, is marked view only.
            if (!isSDAdmin && !isReportConfigAdmin && !reportOwner && isQueryReport && (2 == rhv.report_type_id)) {
                rhv.canEdit = false;
                rhv.candelete = false;
                rhv.canView = true;
            }

            // Rule 5: any public query report is viewable by users with the CreateQueryReport
            // role, owned or not.
            if (isQueryReport && isQueryReportRole && isPublicReport) {
                rhv.canView = true;
            }

            // Rule 6: ReportConfigAdmin may view reports it owns and any non-query report of an
            // allowed module; && binds tighter than || here, so ownership alone is enough.
            if (isReportConfigAdmin && (reportOwner || CustomReportUtil.getInstance().isModuleAllowed(moduleId) && !isQueryReport)) {
                rhv.canView = true;
            }

            // Rule 7 runs last and only for reports with an OwnerID: without restricted access, or
            // for the owner or a ReportConfigAdmin, candelete is set. Because it follows rule 4,
            // it can turn delete back on for a query report rule 4 marked view only, for example
            // for a non-owner without admin roles when restricted access is off. Reports with a
            // null OwnerID never get candelete.
            if (ownerId != null) {
                if (!isRestrictedAccess || reportOwner || isReportConfigAdmin) {
                    rhv.candelete = true;
                }
            }

            // The first report of a folder creates its Vector and later ones append to it; hash is
            // a LinkedHashMap, so folders keep the order in which their first report arrived until
            // applyReorder runs.
            Vector<ReportHomeView> v;
            if (hash.get(rhv.report_folder) != null) {
                v = (Vector) hash.get(rhv.report_folder);
            } else {
                v = new Vector<ReportHomeView>();
            }
            v.add(rhv);
            hash.put(rhv.report_folder, v);
        }
        // applyReorder receives whether all folders were listed, meaning no folderId, and whether
        // no view name was given.
        hash = ReportHome.getInstance().applyReorder(hash, folderId == null, viewName == null);
        return hash;
    }

    /**
     * Deletes a folder and what is tied to its reports. First, while only reading, it collects the
     * folder's reports and each report's schedule tasks that no other report uses. Then it
     * confirms the folder row exists and, for users without SDAdmin or ReportConfigAdmin, that
     * ownerId owns it; only after that check does it delete schedules and jasper files, snapshot
     * report details, delete the folder row and write notifications, system log entries and audit
     * entries.
     */
    private void deleteReportFolder(Long folderId, Long ownerId, HttpServletRequest req) throws Exception {
        String log = "";
        if (folderId != null) {
            Vector reportIds = null;
            HashMap hashFolderNames = getFolderNames(ownerId);
            HashMap<Long, Vector> hashInstance = null;
            HashMap hashFolderDetails = getReportFolderDetails(null, folderId, ownerId);
            // Folder names come from getFolderNames, so when the folder is not in that map, for
            // example because it is hidden for a disabled module, folder_Name is null and the
            // toString calls below throw NullPointerException.
            Object folder_Name = hashFolderNames.get(folderId.toString());
            if (hashFolderDetails.get(folder_Name.toString()) != null) {
                hashInstance = new HashMap();
                reportIds = (Vector) hashFolderDetails.get(folder_Name.toString());
                Iterator report_It = reportIds.iterator();
                while (report_It.hasNext()) {
                    ReportHomeView rhv = (ReportHomeView) report_It.next();
                    Long report_Id = rhv.report_id;
                    Vector taskVector = getTaskIds(report_Id);
                    hashInstance.put(report_Id, taskVector);
                }
            }
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("CustomReport_Folder"));
            Column column1 = Column.getColumn("CustomReport_Folder", "FOLDER_ID");
            Criteria cri = new Criteria(column1, folderId, 0);

            // Non-admins may only match their own folder, so the check below fails for a folder
            // owned by another user.
            if (ownerId != null && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin")) {
                Column column2 = Column.getColumn("CustomReport_Folder", "OWNERID");
                cri = cri.and(column2, ownerId, 0);
            }

            sqi.setCriteria(cri);
            sqi.addSelectColumn(Column.getColumn("CustomReport_Folder", "FOLDER_ID"));
            sqi.addSelectColumn(Column.getColumn("CustomReport_Folder", "OWNERID"));
            DataObject dObject = DataAccessUtil.getInstance().get(sqi);
            // Either exception stops the deletion before any schedule, file or row has been
            // removed.
            if (!dObject.containsTable("CustomReport_Folder")) {
                throw new Exception("You can't delete this folder");
            }
            Iterator it = dObject.getRows("CustomReport_Folder");
            if (!it.hasNext()) {
                throw new Exception("You can't delete this folder, may be created by some other user...");
            }
            if (hashFolderDetails.get(folder_Name.toString()) != null) {
                // The log text gets its header line only when the folder holds at least one
                // report.
                Iterator report_It = reportIds.iterator();
                if (report_It.hasNext()) {
                    log = log.concat("\nAlso the following associated reports and schedules are deleted\n");
                }
                while (report_It.hasNext()) {
                    ReportHomeView rhv = (ReportHomeView) report_It.next();
                    String report_Name = rhv.report_name;
                    Long report_Id = rhv.report_id;
                    HashMap hashReport = APIReportData.getInstance().getReportInformation(report_Id);
                    Object reportTypeId = hashReport.get("REPORTTYPE_ID");
                    String report_type = (reportTypeId != null) ? reportUtil.getReportTypeOnEng(reportTypeId) : null;
                    log = log.concat("Report Name: " + report_Name + "(" + report_Id + ")");
                    Vector<Long> taskIds = hashInstance.get(report_Id);
                    if (!taskIds.isEmpty()) {
                        log = log.concat(" and its asociated schedule task ids are: " + hashInstance.get(report_Id));
                        // Only tasks returned by getTaskIds, that is tasks no other report shares,
                        // are bulk deleted through the scheduled_report entity.
                        SDPAPIUtil.invokeBulkDelete("scheduled_report", taskIds.toArray(new Long[taskIds.size()]), null, ServiceDeskUtil.getInstance().getUserId(), Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, null, Boolean.FALSE);
                    }
                    // The jasper file is looked for under the report directory in a subfolder
                    // named by the ownerId argument, e.g. dir/305/1042.jasper for report 1042; a
                    // missing file is skipped and only an existing one is noted in the log.
                    String jasper_file = ReportUtil.getInstance().getReportDirectory();
                    jasper_file = jasper_file + File.separator + ownerId;
                    jasper_file = jasper_file + File.separator + report_Id + ".jasper";
                    File jasperFile = new File(jasper_file);
                    if (jasperFile.exists()) {
                        jasperFile.delete();
                        log = log.concat(" (jasper file deleted)");
                    }
                    log = log.concat(" || ");
                }
            }

            // Rebuilds the same conditions used for the ownership check, so the delete targets
            // only the row that check confirmed.
            column1 = Column.getColumn("CustomReport_Folder", "FOLDER_ID");
            cri = new Criteria(column1, folderId, 0);
            if (ownerId != null && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin")) {
                Column column2 = Column.getColumn("CustomReport_Folder", "OWNERID");
                cri = cri.and(column2, ownerId, 0);
            }

            // Report details are captured before the folder row is deleted so that the mails and
            // log entries written afterwards still have them; reports with empty details are left
            // out and get no mail.
            HashMap<Long, HashMap> preDeleteReportInfo = new HashMap<>();
            if (hashFolderDetails.get(folder_Name.toString()) != null) {
                Iterator report_It = reportIds.iterator();
                while (report_It.hasNext()) {
                    ReportHomeView rhv = (ReportHomeView) report_It.next();
                    Long report_Id = rhv.report_id;
                    HashMap hashReport = APIReportData.getInstance().getReportInformation(report_Id);
                    if (!hashReport.isEmpty()) {
                        preDeleteReportInfo.put(report_Id, hashReport);
                    }
                }
            }
            try {
                ResourcesUtil.getInstance().delete(cri);
                // The notification goes to the OWNERID of the checked folder row and names the
                // logged-in user from the request as the one who deleted it;
                // sendFolderDeletionNotification catches its own errors, so a mail failure does
                // not stop the steps after it.
                sendFolderDeletionNotification(folderId, folder_Name, (Long) dObject.getFirstValue("CustomReport_Folder", "OWNERID"), ServiceDeskUtil.getInstance().getLoggedInUserID(req));
                ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report", "\nReport Folder deleted\nFolder Name: " + folder_Name + "\nFolder ID: " + folderId + log, "Delete Initiated", 2, 3);
                reportUtil.populateUserAuditLog("DELETE", (String) folder_Name, "folder", req, null);
                // For each report snapshotted above, sends the deletion mail, writes a system log
                // entry marked as part of folder deletion and an audit entry linking it to the
                // folder name.
                if (!preDeleteReportInfo.isEmpty()) {
                    Iterator report_It = reportIds.iterator();
                    while (report_It.hasNext()) {
                        ReportHomeView rhv = (ReportHomeView) report_It.next();
                        String report_Name = rhv.report_name;
                        Long report_Id = rhv.report_id;
                        HashMap hashReport = preDeleteReportInfo.get(report_Id);
                        if (hashReport != null && !hashReport.isEmpty()) {
                            Object reportTypeId = hashReport.get("REPORTTYPE_ID");
                            String report_type = (reportTypeId != null) ? reportUtil.getReportTypeOnEng(reportTypeId) : null;
                            reportUtil.sendMailNotification(hashReport, Boolean.FALSE.booleanValue(), ownerId);
                            ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report", "Report Deleted \nReportID: " + report_Id + "\nReportName: " + report_Name + "\nFolder ID: " + folderId + "\nFolder Name: " + folder_Name + "\nDeleted as part of folder deletion", "Report Deleted", 2, 3);
                            reportUtil.populateUserAuditLog("DELETE", report_Name, report_type, req, new JSONObject().put("userID", ownerId).put("deletedWithFolder", folder_Name));
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure is rethrown as a plain Exception carrying only the original message,
                // which the request-based deleteReportFolder puts into the error attribute.
                throw new Exception(e.getMessage());
            }
        }
    }

    /**
     * Returns the schedule task ids of this report that no other report uses. For each mapping row
     * of the report, all ReportScheduleMapping rows with the same TASKID are fetched; the first is
     * skipped, and the task is kept only when no second row follows. Example: task 7 mapped to
     * reports 10 and 11 gives two rows and is left alone, while task 8 mapped only to report 10
     * gives one row and is returned for deletion.
     */
    private Vector getTaskIds(Long reportId) throws Exception {
        Vector v = new Vector();
        DataObject reportScheduleMappingDo = reportUtil.getReportScheduleMappingDO(reportId);
        Iterator itr = reportScheduleMappingDo.getRows("ReportScheduleMapping");
        while (itr.hasNext()) {
            Long taskId = ((Row) itr.next()).getLong("TASKID");
            Iterator taskItr = reportUtil.getReportScheduleMapping().getRows("ReportScheduleMapping", new Criteria(Column.getColumn("ReportScheduleMapping", "TASKID"), taskId, 0));
            taskItr.next();
            if (!taskItr.hasNext()) {
                v.add(taskId);
            }
        }
        return v;
    }

    /**
     * Returns the SCHEDULE_ID of the first ReportToScheduleAPIMapping row for the task, or null
     * when the task has no mapping.
     */
    public Long getScheduleID(Long taskId) throws Exception {
        Long scheduleID = null;
        Column column = new Column("ReportToScheduleAPIMapping", "TASKID");
        Criteria cri = new Criteria(column, taskId, 0);
        DataObject dObject = ResourcesUtil.getInstance().get("ReportToScheduleAPIMapping", cri);
        if (dObject.containsTable("ReportToScheduleAPIMapping")) {
            Iterator it = dObject.getRows("ReportToScheduleAPIMapping");
            if (it.hasNext()) {
                Row userRow = (Row) it.next();
                scheduleID = (Long) userRow.get("SCHEDULE_ID");
            }
        }
        return scheduleID;
    }

    /**
     * Returns the two sub-schedule ids of a Composite schedule as a two-element array, or null
     * when the schedule has no Composite row, which ends the walk in
     * deleteExistingCalendarSchedules.
     */
    public Long[] getScheduleIDs(Long scheduleId) throws Exception {
        Long[] l = new Long[2];
        Column column = Column.getColumn("Composite", "SCHEDULE_ID");
        Criteria cri = new Criteria(column, scheduleId, 0);
        DataObject dObject = ResourcesUtil.getInstance().get("Composite", cri);
        if (dObject.containsTable("Composite")) {
            Iterator it = dObject.getRows("Composite");
            if (it.hasNext()) {
                Row userRow = (Row) it.next();
                l[0] = (Long) userRow.get("SUB_SCHEDULE_ID1");
                l[1] = (Long) userRow.get("SUB_SCHEDULE_ID2");
                return l;
            }
        }
        return null;
    }

    /**
     * Collects the given schedule and its composite children, then deletes all matching Schedule
     * rows with one criteria delete. Only the first sub-schedule is followed further down.
     * Example: 100 composed of 101 and 102, and 101 composed of 103 and 104, with 103 not
     * composite, gives [100, 101, 102, 103, 104].
     */
    public void deleteExistingCalendarSchedules(Long scheduleId) throws Exception {
        Vector<Long> v = new Vector<>();
        v.add(scheduleId);
        Long[] tmp;
        while ((tmp = getScheduleIDs(scheduleId)) != null) {
            v.add(tmp[0]);
            v.add(tmp[1]);
            scheduleId = tmp[0];
        }
        Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), v.toArray(), 8);
        ResourcesUtil.getInstance().delete(c);
    }

    /**
     * Deletes one report row and writes a system log entry. Outside migration, reports whose
     * OWNERID is -1 are refused with false and the folder name is looked up for the log; during
     * migration both steps are skipped and DataAccess deletes directly. deleteAll additionally
     * removes the report's unshared schedule tasks and its jasper file, sends the deletion mail
     * and writes an audit entry; saveReportUsingTransaction calls this with deleteAll false.
     */
    public boolean deleteReport(Long userId, Long reportId, boolean deleteAll, boolean forMigration) throws Exception {
        String log = "";
        // Report details are fetched first; a null REPORT_NAME makes toString throw
        // NullPointerException.
        HashMap hashReport = APIReportData.getInstance().getReportInformation(reportId);
        Long folder_Id = (Long) hashReport.get("FOLDER_ID");
        String report_Name = hashReport.get("REPORT_NAME").toString();
        Object folder_Name = null;
        if (reportId == null) {
            return false;
        }
        if (!forMigration) {
            if ((!forMigration)) {
                if ("-1".equals(String.valueOf(hashReport.get("OWNERID")))) {
                    return false;
                }
            }

            HashMap hashFolderNames = getFolderNames(userId);
            // A null FOLDER_ID throws NullPointerException here; a folder missing from
            // getFolderNames leaves folder_Name null, which appears as the text null in the log.
            folder_Name = hashFolderNames.get(folder_Id.toString());
        }
        if (deleteAll) {
            Vector<Long> taskIds = getTaskIds(reportId);

            if (!taskIds.isEmpty()) {
                log = log.concat("\nAlso the following schedule task ids are deleted: " + taskIds);
                SDPAPIUtil.invokeBulkDelete("scheduled_report", taskIds.toArray(new Long[taskIds.size()]), null, ServiceDeskUtil.getInstance().getUserId(), Boolean.TRUE, Boolean.TRUE, Boolean.FALSE, null, Boolean.FALSE);
            }
            // The jasper file is looked for under the report directory in a subfolder named by
            // userId; File.delete returns false without error when it does not exist.
            String jasper_file = ReportUtil.getInstance().getReportDirectory();
            jasper_file = jasper_file + File.separator + userId;
            jasper_file = jasper_file + File.separator + reportId + ".jasper";
            File jasperFile = new File(jasper_file);
            jasperFile.delete();
            reportUtil.sendMailNotification(hashReport, Boolean.FALSE.booleanValue(), userId);
        }
        // The report type is read while the report row still exists, before the delete below; an
        // id absent from getReports makes get return null and this line throw
        // NullPointerException.
        String report_type = reportUtil.getReportTypeOnEng(reportDataUtil.getReports().get(reportId).get("REPORTTYPE_ID"));
        Column column1 = Column.getColumn("CustomReport_Details", "REPORTID");
        Criteria cri = new Criteria(column1, reportId, 0);
        // Migration deletes go through DataAccess directly instead of ResourcesUtil.
        if (!forMigration) {
            ResourcesUtil.getInstance().delete(cri);
        } else {
            DataAccess.delete(cri);
        }
        ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Report", "Report Deleted \nReportID: " + reportId + "\nReportName: " + report_Name + "\nFolder ID: " + folder_Id + "\nFolder Name: " + folder_Name + log, "Report Deleted", 2, 3);

        // Audit entries are written only for full deletions, not for the replacement deletes made
        // while saving.
        if (deleteAll) {
            reportUtil.populateUserAuditLog("DELETE", report_Name, report_type, null, new JSONObject().put("userID", userId));
        }

        return true;
    }

    /**
     * Servlet helper: prints the report id on success or false when deleteReport refuses a default
     * report, then closes the writer; other failures propagate as exceptions.
     */
    public void deleteReport(PrintWriter pout, Long reportId, Long userId) throws Exception {
        if (deleteReport(userId, reportId, true, false)) {
            pout.print(reportId);
        } else {
            pout.print(false);
        }
        pout.close();
    }


    /**
     * Parses folder_id and deletes that folder with userId as owner; a missing or non-numeric
     * parameter throws NumberFormatException. Every failure becomes the error request attribute,
     * and folderJSON is set afterwards in both cases.
     */
    public void deleteReportFolder(HttpServletRequest req, Long userId) throws Exception {
        try {
            deleteReportFolder(new Long(req.getParameter("folder_id")), userId, req);
        } catch (Exception e) {
            e.printStackTrace();
            req.setAttribute("error", e.getMessage());
        }
        req.setAttribute("folderJSON", ReportHome.getInstance().getManageFolderJSON(userId));
    }

    /**
     * Returns a criterion limiting ReportSubModules to the report modules CustomModuleUtil lists
     * for the field, or null when there are none; addORUpdate uses that null to skip fields that
     * have a category.
     */
    private Criteria getSubModuleCriteriaForField(Long columnAliasId) throws Exception {
        Criteria moduleCrit = null;
        ArrayList<Long> reportIds = CustomModuleUtil.getReportModulesForField(columnAliasId);
        if (!reportIds.isEmpty()) {
            moduleCrit = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), reportIds.toArray(), 8);
        }
        return moduleCrit;
    }

    /**
     * Builds a select over every column of a table from its metadata, aliasing the primary key
     * column as id so the result rows can be looked up by it. Tables with a composite key are
     * rejected with a bare Exception, so getHashFromCache and the methods built on it work only
     * for tables with a single-column key.
     */
    public SelectQueryImpl getQuery(String tableName) throws Exception {
        TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
        List<String> columnList = definition.getColumnNames();
        List<String> pKeyColumns = definition.getPrimaryKey().getColumnList();
        if (pKeyColumns.size() > 1) {
            throw new Exception();
        }
        SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        String pKeyColumn = pKeyColumns.get(0);
        for (String columnName : columnList) {
            if (columnName.equals(pKeyColumn)) {
                selectQuery.addSelectColumn(Column.getColumn(tableName, columnName, id));
            } else {
                selectQuery.addSelectColumn(Column.getColumn(tableName, columnName));
            }
        }
        MDHSettings.getInstance().updateHelpdeskCriteria(selectQuery);
        return selectQuery;
    }

    /**
     * Brings ReportColumnDetails in line with one custom field, given as a ColumnAliases row, for
     * every report sub-module built on the field's table. A column already present for a
     * sub-module gets its display name updated; otherwise a new column row is appended to its
     * module's order. Both maps passed in are updated in place, so a caller looping over many
     * fields sees earlier inserts and order ids. hMap supplies entity ids under orguserid, userid,
     * technicianid and accountid, which are compared with the field's entity id.
     */
    public void addORUpdate(HashMap<String, Object> columnAliasRow, HashMap hMap, LinkedHashMap<Long, RowMap<String, Object>> reportColumnDetails, LinkedHashMap<Long, RowMap<String, Object>> reportColumnDetailsOrder) throws Exception {
        Long entityID = CustomModuleUtil.getEntityIDForField((Long) columnAliasRow.get("id"));
        Long columnAliasesId = (Long) columnAliasRow.get("id");
        String tableName = (String) columnAliasRow.get("TABLENAME");
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ReportSubModules"));
        selectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID", "id"));
        selectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "TABLE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "MODULE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "TABLE_ALIAS"));
        Criteria criteria = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, 0);
        // Request additional, multi and heavy field tables also match sub-modules whose table name
        // is the same name prefixed with Arc_.
        if (tableName.startsWith("Request_Additional_Fields_") || tableName.startsWith("Request_Multi_Fields_") || tableName.startsWith("Request_Heavy_Fields_")) {
            criteria = criteria.or(new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), "Arc_" + tableName, 0));
        }
        // With module limits the search is narrowed to those modules; without them, a field that
        // has a CATEGORY_ID is left alone entirely.
        Criteria moduleCriteria = getSubModuleCriteriaForField((Long) columnAliasRow.get("id"));
        if (moduleCriteria != null) {
            criteria = criteria.and(moduleCriteria);
        } else {
            if (columnAliasRow.get("CATEGORY_ID") != null) {
                return;
            }
        }
        selectQuery.setCriteria(criteria);
        MDHSettings.getInstance().updateHelpdeskCriteria(selectQuery);
        LinkedHashMap<Long, RowMap<String, Object>> reportSubModules = SDQueryExecutor.execQuery(selectQuery, HashDSTransformer.getTransformer(), true);
        if (reportSubModules == null || reportSubModules.isEmpty()) {
            return;
        }
        String columnName = (String) columnAliasRow.get("COLUMNNAME");
        String displayName = (String) columnAliasRow.get("ALIASNAME");
        Iterator<Entry<Long, RowMap<String, Object>>> it = reportSubModules.entrySet().iterator();
        String dispName = displayName;
        String dType = (String) columnAliasRow.get("ADMINLABEL");
        String fieldType = (String) columnAliasRow.get("FIELD_TYPE");
        CustomModuleConstants.CustomFieldType cusFieldType = null;
        // An unknown FIELD_TYPE leaves cusFieldType null, which sends the field down the data-type
        // path further below.
        try {
            cusFieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
        } catch (IllegalArgumentException e) {
        }

        Long reportId = null;
        Long orderId = null;
        while (it.hasNext()) {
            Entry<Long, RowMap<String, Object>> entry = it.next();
            RowMap<String, Object> row = entry.getValue();
            String tableAlias = (String) row.get("TABLE_ALIAS");
            // Fields of the user and org-user entities on techAddFds sub-modules, and technician
            // fields there, get a Tech_ prefix, or SupportRep_ under an SCP license; technician
            // fields on any other sub-module are skipped, and userAddFds sub-modules use User_.
            // Example: alias Cost Center on techAddFds becomes Tech_Cost Center.
            if ("techAddFds".equals(tableAlias) && (hMap.get("orguserid").equals(entityID) || hMap.get("userid").equals(entityID))) {
                displayName = "Tech_" + dispName;
                if (ServiceDeskUtil.isSCPLicense()) {
                    displayName = "SupportRep_" + dispName;
                }
            } else if ((hMap.get("technicianid").equals(entityID) && "techAddFds".equals(tableAlias))) {
                displayName = "Tech_" + dispName;
                if (ServiceDeskUtil.isSCPLicense()) {
                    displayName = "SupportRep_" + dispName;
                }
            } else if (hMap.get("technicianid").equals(entityID) && !"techAddFds".equals(tableAlias)) {
                continue;
            }
            if ("userAddFds".equals(tableAlias)) {
                displayName = "User_" + dispName;
            }
            HashMap<String, Object> filterMap = new HashMap<>(2);
            filterMap.put("COLUMN_NAME", columnName);
            filterMap.put("SUBMODULE_ID", row.get("id"));
            // A match on COLUMN_NAME plus SUBMODULE_ID means the column already exists, so only
            // its display name is updated, both in the table and in the map.
            LinkedHashMap<Long, RowMap<String, Object>> temp = filterHashMap(reportColumnDetails, filterMap);
            if (temp != null && temp.size() > 0) {
                Entry<Long, RowMap<String, Object>> row1 = temp.entrySet().iterator().next();
                UpdateQueryImpl updateQuery = new UpdateQueryImpl("ReportColumnDetails");
                updateQuery.setCriteria(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), row1.getKey(), 0));
                updateQuery.setUpdateColumn("DISPLAY_NAME", displayName);
                ResourcesUtil.getInstance().update(updateQuery);
                reportColumnDetails.get(row1.getKey()).put("DISPLAY_NAME", displayName);
            } else {
                // Order ids are tracked per report module: when the module changes, the counter
                // restarts from MAX_ORDER_ID in reportColumnDetailsOrder, or 1 when absent, and
                // each new row takes one more. Example: module 3 with MAX_ORDER_ID 40 gives new
                // rows 41 and then 42, while a module with no entry starts at 2.
                Long tempReportId = (Long) row.get("MODULE_ID");
                if (reportId == null || !reportId.equals(tempReportId)) {
                    reportId = tempReportId;
                    orderId = null;
                    if (reportColumnDetailsOrder.get(reportId) != null) {
                        orderId = reportColumnDetailsOrder.get(reportId).getLong("MAX_ORDER_ID");
                    }
                    orderId = (orderId != null) ? orderId : 1L;
                }
                // The thread-local flag is set for org-user fields, and for account fields under
                // MSP or SCP when the field has no HELPDESKID, and removed otherwise, so a flag
                // left by an earlier iteration does not apply to this insert.
                if (hMap.get("orguserid").equals(entityID) || (ServiceDeskUtil.isMSPOrSCP() && hMap.get("accountid").equals(entityID) && (Long) columnAliasRow.get("HELPDESKID") == null)) {
                    MDHThreadLocal.setAdditionalInfo("is_user_submodule", "true");
                } else {
                    MDHThreadLocal.removeAdditionalInfo("is_user_submodule");
                }
                DataObject DO = ResourcesUtil.getInstance().constructDataObject();
                Row row1 = new Row("ReportColumnDetails");
                row1.set("SUBMODULE_ID", row.get("id"));
                row1.set("COLUMN_NAME", columnName);
                row1.set("DISPLAY_NAME", displayName);
                row1.set("DISPLAY_STATUS", true);
                // -1 marks a column not linked to a pick-list sub-module; the selectable branch
                // below may replace it.
                row1.set("MAP2SUBMODULE", -1L);
                row1.set("ORDERID", ++orderId);
                RowMap<String, Object> rowMap = new RowMap<>();
                // The order map is updated at once so the next insert for this module continues
                // from the new order id.
                rowMap.put("MAX_ORDER_ID", orderId);
                reportColumnDetailsOrder.put(reportId, rowMap);
                String categoryName = null;
                JSONObject jsonObject = null;
                if (columnAliasRow.get("CATEGORY_ID") != null) {
                    jsonObject = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("entity_category"), (Long) columnAliasRow.get("CATEGORY_ID"));
                    categoryName = jsonObject.getString("name");
                }
                // A selectable field is stored as a pick-list reference when its category does not
                // save selections as text, or when its column is not a UDF_CHAR column and its
                // table is not a Project_Fields table; && binds tighter than ||. Example: a
                // selectable field in UDF_LONG1 without a category takes this branch, while one in
                // UDF_CHAR1 without a category falls to the data-type branch.
                if (cusFieldType != null && cusFieldType.isSelectable() && (categoryName != null && !AdditionalFieldUtil.saveSelectableValueAsText(categoryName)
                        || !columnName.contains("UDF_CHAR") && !tableName.startsWith("Project_Fields"))) {
                    String reportSubModulesTableName = (String) row.get("TABLE_NAME");
                    // Arc_Request sub-modules show the value directly as a string; other
                    // sub-modules keep a hidden Long id and link it to a pick-list sub-module
                    // through MAP2SUBMODULE.
                    if (reportSubModulesTableName.startsWith("Arc_Request")) {
                        row1.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("*String")));
                        row1.set("DISPLAY_STATUS", true);
                    } else {
                        row1.set("DISPLAY_STATUS", false);
                        row1.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.lang.Long")));
                        Long map2submodule = ReportAPI.getInstance().getSubModuleID(reportId, "*_" + columnAliasRow.get("id"));
                        // When no pick-list sub-module is found, a LEFT-joined one over
                        // Request_UDF_PickListValues is created for this module and field, with a
                        // VALUE column carrying the display name. Example: table alias t and
                        // column UDF_LONG1 give the join condition
                        // t.UDF_LONG1=Request_UDF_PickListValues_UDF_LONG1.PickListID and the
                        // sub-module name Report_<module id>_<alias id>.
                        if (map2submodule == null) {
                            String reqPickUDFTableName = "Request_UDF_PickListValues";
                            String reqPickUDFTableAliasName = reqPickUDFTableName + "_" + columnName;
                            String refIdColumn = "PickListID";
                            String refCriteria = tableAlias + "." + columnName + "=" + reqPickUDFTableAliasName + "." + refIdColumn;
                            String subModuleName = "Report_" + reportId + "_" + columnAliasesId;
                            map2submodule = ReportAPI.getInstance().addSubModule(reportId, subModuleName, reqPickUDFTableName, reqPickUDFTableAliasName, refCriteria, "LEFT");
                            ReportAPI.getInstance().addReportColumnDetails(map2submodule,
                                    "VALUE", null, displayName, null,
                                    false, true, -1L, String.class.getName(), 999L, true, null);
                        }
                        map2submodule = (map2submodule != null) ? map2submodule : -1L;
                        row1.set("MAP2SUBMODULE", map2submodule);
                    }
                    row1.set("PICKSTATUS", true);
                } else {
                    // Non-selectable fields take their data type from the ADMINLABEL text; a label
                    // matching none of these leaves DATA_TYPE unset, and a null ADMINLABEL or
                    // FIELD_TYPE throws NullPointerException. Text fields whose FIELD_TYPE is
                    // single line, pick list or radio are also marked pickable.
                    if (dType.contains("Text Field")) {
                        row1.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.lang.String")));
                        if (fieldType.contains("Single Line") || fieldType.contains("Pick List") || fieldType.contains("Radio")) {
                            row1.set("PICKSTATUS", true);
                        }
                    } else if (dType.contains("Numeric Field")) {
                        row1.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.lang.Long")));
                    } else if (dType.contains("Date")) {
                        row1.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.util.Date")));
                    } else if (dType.contains("Cost Field")) {
                        row1.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.lang.Double")));
                    } else if (dType.contains("Decimal")) {
                        row1.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.lang.Double")));
                    } else if (dType.contains("Boolean")) {
                        row1.set("DATA_TYPE", Long.valueOf(ReportAPI.getInstance().getDataType("java.lang.Boolean")));
                    }
                }
                DO.addRow(row1);
                // The rows of the DataObject returned by add are copied into reportColumnDetails,
                // so later iterations and later calls find this column through filterHashMap and
                // update it instead of inserting it again.
                updateReportColumnDetails(ResourcesUtil.getInstance().add(DO), reportColumnDetails);
            }
        }
    }

    /**
     * Copies every column of each added ReportColumnDetails row into a RowMap stored under the
     * value of the table's first primary key column. The count check requires that key column to
     * appear exactly once among the table's columns, otherwise an SQLException stops the copy.
     */
    private void updateReportColumnDetails(DataObject newFields, LinkedHashMap<Long, RowMap<String, Object>> reportColumnDetails) throws DataAccessException, MetaDataException, SQLException {
        String tableName = "ReportColumnDetails";
        Iterator iterator = newFields.getRows(tableName);
        TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
        List<String> columnList = definition.getColumnNames();
        List<String> pKeyColumns = definition.getPrimaryKey().getColumnList();
        String pkColumn = pKeyColumns.get(0);
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            int uniqColumnCount = 0;
            RowMap<String, Object> rowMap = new RowMap<>();
            for (String columnName : columnList) {
                if (pkColumn.equals(columnName)) {
                    uniqColumnCount++;
                }
                rowMap.put(columnName, row.get(columnName));
            }
            if (uniqColumnCount != 1) {
                throw new SQLException("UNIQUE KEY: \"id\" Not Found");
            }
            reportColumnDetails.put(row.getLong(pkColumn), rowMap);
        }
    }

    /**
     * Returns PARAMVALUE of the first ReportModuleConfiguration row whose CATEGORY and PARAMETER
     * equal the arguments, or null when none match; matching is an exact, case-sensitive equals on
     * the loaded values.
     */
    public String getReportConfigParamValue(String category, String parameter) throws Exception {
        String paramValue = null;
        LinkedHashMap<Long, RowMap<String, Object>> dataMap = getHashFromCache("ReportModuleConfiguration");
        HashMap<String, Object> filterMap = new HashMap<>();
        filterMap.put("CATEGORY", category);
        filterMap.put("PARAMETER", parameter);
        dataMap = filterHashMap(dataMap, filterMap);
        Iterator<Entry<Long, RowMap<String, Object>>> iter = dataMap.entrySet().iterator();
        if (iter.hasNext()) {
            paramValue = (String) iter.next().getValue().get("PARAMVALUE");
        }
        return paramValue;
    }

    /**
     * Updates an existing parameter only and never inserts one. Returns false for a null value or
     * an unknown parameter, and true when the parameter exists whether or not the value changed;
     * equal values skip the database update.
     */
    public boolean updateReportConfigParamValue(String category, String parameter, String value) throws Exception {
        if (value == null) {
            return false;
        }
        String existingValue = getReportConfigParamValue(category, parameter);
        if (existingValue != null) {
            if (!existingValue.equals(value)) {
                UpdateQueryImpl updateQuery = new UpdateQueryImpl("ReportModuleConfiguration");
                Criteria criteria = new Criteria(Column.getColumn("ReportModuleConfiguration", "CATEGORY"), category, 0);
                criteria = criteria.and(Column.getColumn("ReportModuleConfiguration", "PARAMETER"), parameter, 0);
                updateQuery.setCriteria(criteria);
                updateQuery.setUpdateColumn("PARAMVALUE", value);
                ResourcesUtil.getInstance().update(updateQuery);
            } else {
                logger.log(Level.INFO, "Report :: New value is same as existing value hence skipping db update");
            }
            return true;
        }
        return false;
    }

    public LinkedHashMap<Long, RowMap<String, Object>> getReportFolders() throws Exception {
        return getHashFromCache("CustomReport_Folder");
    }

    public LinkedHashMap<Long, RowMap<String, Object>> getReports() throws Exception {
        return getHashFromCache("CustomReport_Details");
    }

    /**
     * Loads every row of the table through getQuery, so the map is keyed by the primary key
     * aliased as id and the table must have a single-column key.
     */
    public LinkedHashMap<Long, RowMap<String, Object>> getHashFromCache(String tableName) throws Exception {
        return SDQueryExecutor.execQuery(getQuery(tableName), HashDSTransformer.getTransformer(), true);
    }

    /**
     * Returns the folders no report refers to: starting from the full folder map, it removes each
     * FOLDER_ID found among the reports, and reports with a null FOLDER_ID remove nothing.
     * Example: folders 1, 2 and 3 with reports only in 1 and 3 leave folder 2.
     */
    public LinkedHashMap<Long, RowMap<String, Object>> getEmptyReportFolders() throws Exception {
        LinkedHashMap<Long, RowMap<String, Object>> reports = getReports();
        LinkedHashMap<Long, RowMap<String, Object>> folders = getInstance().getReportFolders();
        LinkedHashMap<Long, RowMap<String, Object>> emptyFolders = getInstance().getReportFolders();
        emptyFolders.putAll(folders);
        for (Object reportId : reports.keySet()) {
            RowMap<String, Object> report = reports.get(reportId);
            Long folderId = report.getLong("FOLDER_ID");
            emptyFolders.remove(folderId);
        }
        return emptyFolders;
    }


    /**
     * Defaults selectAll to false.
     */
    public HashMap getFolderNames(Long ownerId) throws Exception {
        return getFolderNames(ownerId, false);
    }

    /**
     * Defaults selectAll to false for the id-based lookup.
     */
    public HashMap getFolderNames(String[] folderId) throws Exception {
        return getFolderNames(folderId, false);
    }

    /**
     * Collects the ids of folders the user can see and passes them to the id-based overload. A
     * folder qualifies through a joined report that is a default report (OWNERID -1), owned by
     * ownerId or public. Under restricted access the public condition is merged with the site
     * condition by SDPAPIUtil.mergeCriteria, and a REPORTTYPE_ID condition against 2, the query
     * report type in getReportFolderDetails, is added. With no matching rows the ids stay null.
     */
    public HashMap getFolderNames(Long ownerId, boolean selectAll) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReport_Folder"));
        sql.addJoin(new Join("CustomReport_Folder", "CustomReport_Details", new String[]{"FOLDER_ID"}, new String[]{"FOLDER_ID"}, 1));
        Column cc = Column.getColumn("CustomReport_Folder", "FOLDER_ID").distinct();
        cc.setColumnName("FOLDER_ID");
        cc.setColumnAlias("FOLDER_ID");
        cc.setTableAlias("CustomReport_Folder");
        sql.addSelectColumn(cc);
        sql.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORTID"));
        String[] tmp_ids = null;
        Column column = Column.getColumn("CustomReport_Details", "OWNERID");
        Criteria cri = new Criteria(column, "-1", 0);
        column = Column.getColumn("CustomReport_Details", "OWNERID");
        cri = cri.or(new Criteria(column, ownerId, 0));
        Criteria critIsPublic = new Criteria(Column.getColumn("CustomReport_Details", "IS_PUBLIC"), Boolean.TRUE, 0);
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            cri = SDPAPIUtil.mergeCriteria(cri, (SDPAPIUtil.mergeCriteria(getSiteRestrictedCriteria(ownerId), critIsPublic)), false);
        } else {
            cri = cri.or(critIsPublic);
        }
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            cri = cri.and(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"), 2L, 1);
        }
        // The folder-owner clause is ORed onto the whole criteria built so far, so a user's own
        // folder qualifies regardless of the report conditions.
        cri = cri.or(Column.getColumn("CustomReport_Folder", "OWNERID"), ownerId, 0);
        sql.setCriteria(cri);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        // Folder ids are joined into a comma-separated string and then split, giving the String
        // array form the next overload accepts.
        StringBuilder folderIds = null;
        if (dObject.containsTable("CustomReport_Folder")) {
            Iterator it = dObject.getRows("CustomReport_Folder");
            while (it.hasNext()) {
                Row userRow = (Row) it.next();
                if (folderIds == null) {
                    folderIds = new StringBuilder(userRow.get("FOLDER_ID").toString());
                } else {
                    folderIds.append(",").append(userRow.get("FOLDER_ID").toString());
                }
            }
        }
        if (folderIds != null) {
            tmp_ids = folderIds.toString().split(",");
        }
        return getFolderNames(tmp_ids, selectAll);
    }

    public Criteria getSiteRestrictedCriteria(Long ownerId) throws Exception {
        return TechSiteMappingUtil.getInstance().getLogicalTechForLoggedInTech(ownerId, "CustomReport_Details", "OWNERID", true);
    }

    /**
     * Converts ids to Longs, skipping null entries and the text null; skipped entries leave null
     * slots at the end of the array, e.g. ["3","null","5"] becomes [3, 5, null]. A non-numeric id
     * throws NumberFormatException.
     */
    public HashMap getFolderNames(String[] folderId, boolean selectAll) throws Exception {
        Long[] folderIdValues = null;
        if (folderId != null) {
            folderIdValues = new Long[folderId.length];
            int i = 0;
            for (String id : folderId) {
                if (id != null && !"null".equals(id)) {
                    folderIdValues[i++] = new Long(id);
                }
            }
        }
        return getFolderNames(folderIdValues, selectAll);
    }

    /**
     * Returns a LinkedHashMap from folder id text to folder name. With a report-reorder
     * personalization, folders follow that JSON's order and folders absent from it are left out;
     * with selectAll, folders whose reportJSON is empty are left out too. Without it, all folders
     * appear in getReportFolders order. The folderIds filter applies only when selectAll is true,
     * so with selectAll false the ids passed in do not narrow the result. Hidden folder names are
     * removed last.
     */
    public HashMap getFolderNames(Long[] folderIds, boolean selectAll) throws Exception {
        HashMap<String, Object> hash = new LinkedHashMap<>();
        List<Long> folderIdList = null;
        if (selectAll && folderIds != null) {
            folderIdList = Arrays.asList(folderIds);
        }
        String reorderJSONStr = PersonalizationUtil.getInstance().getUserPersonalization("report-reorder", "reorderJSON");

        LinkedHashMap<Long, RowMap<String, Object>> folders = getInstance().getReportFolders();
        if (reorderJSONStr != null) {
            JSONObject reorderJSON = new JSONObject(reorderJSONStr);
            // The personalization JSON uses the keys 0 to length minus one as positions, each
            // holding folderId and reportJSON; a missing position key makes getJSONObject throw.
            int reorderJSONLength = reorderJSON.length();
            for (int i = 0; i < reorderJSONLength; i++) {
                JSONObject folder = reorderJSON.getJSONObject(Integer.toString(i));
                Long folderId = folder.getLong("folderId");
                if (!selectAll || folder.getJSONObject("reportJSON").length() != 0) {
                    if (folderIdList == null || folderIdList.contains(folderId)) {
                        HashMap<String, Object> folderMap = folders.get(folderId);
                        if (folderMap != null) {
                            hash.put(folderId.toString(), folderMap.get("FOLDER_NAME"));
                        }
                    }
                }
            }
        } else {
            for (Entry<Long, RowMap<String, Object>> folder : folders.entrySet()) {
                if (folderIdList == null || folderIdList.contains(folder.getKey())) {
                    hash.put(folder.getKey().toString(), folder.getValue().get("FOLDER_NAME"));
                }
            }
        }
        // Module-based hiding applies to everyone, while the permission reject list is added only
        // for users who are neither SDAdmin nor ReportConfigAdmin; the list comes back as a new
        // ArrayList, so adding to it changes nothing shared.
        List list = hideReportFoldersBasedOnModules();
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin")) {
            List<String> rList = CustomReportUtil.getInstance().getRejectFilesListBasedOnPermission();
            list.addAll(rList);
        }
        if (list.size() > 0) {
            hideReportFolder(hash, list);
        }
        return hash;
    }

    /**
     * Returns the folder names to hide because a module is disabled, in the same form as the
     * FOLDER_NAME values they are compared with. ChangeModule governs release folders as well as
     * change folders, the Assets module also governs the FAQ reports folder, and the CI history
     * folder is hidden only when both CMDBModule and Assets are disabled.
     */
    public List hideReportFoldersBasedOnModules() throws Exception {
        List<String> list = new ArrayList<>();
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
            list.add("sdp.folder.servicerequests");
            list.add("sdp.folder.incidentrequests");
        }
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
            list.add("sdp.folder.allproblems");
            list.add("sdp.folder.pendingproblems");
            list.add("sdp.folder.completedproblems");
        }
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            list.add("sdp.folder.allchanges");
            list.add("sdp.folder.pendingchanges");
            list.add("sdp.folder.completedchanges");
        }
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            list.add("sdp.folder.allreleases");
        }
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Purchase")) {
            list.add("sdp.header.purchase");
        }
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Contracts")) {
            list.add("sdp.header.contracts");
        }
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
            list.add("sdp.inventory.assets.all");
            list.add("sdp.folder.auditreport");
            list.add("sdp.folder.WSreport");
            list.add("sdp.folder.software");
            list.add("sdp.folder.servers");
            list.add("sdp.folder.allcomputers");
            list.add("sdp.report.default.faqreports");

        }
        if ((!ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) && (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets"))) {
            list.add("sdp.folder.cihistoryreport");
        }
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Projects")) {
            list.add("sdp.folder.projects");
        }

        return list;
    }

    /**
     * Removes entries whose folder name is in folderNames. Matching keys are collected first and
     * removed afterwards, because removing while iterating over keySet would throw
     * ConcurrentModificationException. A null folder name throws NullPointerException.
     */
    private void hideReportFolder(HashMap hash, List folderNames) {
        ArrayList<String> list = new ArrayList();
        for (Object o : hash.keySet()) {
            String folderId = o.toString();
            if (folderNames.contains(hash.get(folderId).toString())) {
                list.add(folderId);
            }
        }
        for (String id : list) {
            hash.remove(id);
        }
    }

    /**
     * Returns the Widgets rows joined with their ReportWidget rows for a report; a null report id,
     * or any exception, which is only printed, gives null, so callers must handle a null result.
     */
    public DataObject getWidgetDetailsDO(Long reportId) throws Exception {
        DataObject widgetDO = null;
        try {
            if (reportId != null) {
                SelectQueryImpl widgetSql = new SelectQueryImpl(new Table("Widgets"));
                String[] joinCol1 = {"WIDGETID"};
                String[] joinCol2 = {"WIDGETID"};
                Join reportWidgetJoin = new Join("Widgets", "ReportWidget", joinCol1, joinCol2, 1);
                widgetSql.addJoin(reportWidgetJoin);
                widgetSql.addSelectColumn(Column.getColumn("Widgets", "*"));
                widgetSql.addSelectColumn(Column.getColumn("ReportWidget", "*"));
                Column reportCol = Column.getColumn("ReportWidget", "REPORTID");
                Criteria widgetCriteria = new Criteria(reportCol, reportId, 0);
                widgetSql.setCriteria(widgetCriteria);
                widgetDO = DataAccessUtil.getInstance().get(widgetSql);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return widgetDO;
    }

    /**
     * Copies a report's widgets as new rows. For a private save, the ReportWidget rows picked by
     * othersCriteria on CREATEDBY and userId are removed from the in-memory object and each
     * remaining ReportWidget row is marked not public. Then all Widgets and ReportWidget rows are
     * moved into a new DataObject and added together; nothing is added when no ReportWidget rows
     * remain. A null widgetDO throws NullPointerException, and add failures are only printed.
     */
    public void addWidgetDetailsToSavedReport(DataObject widgetDO, boolean isPrivate, Long userId) throws Exception {
        if (isPrivate) {
            Criteria othersCriteria = new Criteria(Column.getColumn("ReportWidget", "CREATEDBY"), userId, 1);
            widgetDO.deleteRows("ReportWidget", othersCriteria);
            if (!widgetDO.isEmpty() && widgetDO.containsTable("ReportWidget")) {
                Iterator itr = widgetDO.getRows("ReportWidget");
                while (itr.hasNext()) {
                    Row reportWidgetRow = (Row) itr.next();
                    reportWidgetRow.set("ISPUBLIC", false);
                }
            }
        }
        try {
            if (!widgetDO.isEmpty() && widgetDO.containsTable("ReportWidget")) {
                DataObject newWidgetDO = ResourcesUtil.getInstance().constructDataObject();
                Iterator widgetItr = widgetDO.getRows("Widgets");
                while (widgetItr.hasNext()) {
                    newWidgetDO.addRow((Row) widgetItr.next());
                }
                widgetItr = widgetDO.getRows("ReportWidget");
                while (widgetItr.hasNext()) {
                    newWidgetDO.addRow((Row) widgetItr.next());
                }
                ResourcesUtil.getInstance().add(newWidgetDO);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns all ReportCriteria rows from the cache repository, loading the whole table on a miss
     * and caching it under REPORT_CRITERIAS with an empty table list; the next two methods do the
     * same for ReportCriteriaType and RDTDefinition.
     */
    public DataObject getReportCriterias() throws Exception {
        DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_CRITERIAS", new ArrayList<>(), true);
        if (dObj == null) {
            dObj = DataAccessUtil.getInstance().get("ReportCriteria", (Criteria) null);
            CacheManager.getCacheRepository().addToCache("REPORT_CRITERIAS", dObj, new ArrayList<>());
        }
        return dObj;
    }

    public DataObject getReportCriteriaTypes() throws Exception {
        DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_CRITERIA_TYPES", new ArrayList<>(), true);
        if (dObj == null) {
            dObj = DataAccessUtil.getInstance().get("ReportCriteriaType", (Criteria) null);
            CacheManager.getCacheRepository().addToCache("REPORT_CRITERIA_TYPES", dObj, new ArrayList<>());
        }
        return dObj;
    }

    public DataObject getReportDataTypes() throws Exception {
        DataObject dObj = (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_DATA_TYPES", new ArrayList<>(), true);
        if (dObj == null) {
            dObj = DataAccessUtil.getInstance().get("RDTDefinition", (Criteria) null);
            CacheManager.getCacheRepository().addToCache("REPORT_DATA_TYPES", dObj, new ArrayList<>());
        }
        return dObj;
    }

    /**
     * Maps a Java type name to a criteria type id, 1 for String and Text, 2 for Long, Integer and
     * Double, 3 for Boolean and 4 for Date, then finds the cached ReportCriteria row with that
     * CRITERIA_TYPEID and CRITERIA_NAME. The result is that row's value at index 1 parsed as an
     * int, or null when no row matches. An unlisted type name leaves dt null, so the search
     * compares CRITERIA_TYPEID with null.
     */
    public Integer getCriteriaId(String dataType, String criteriaName) throws Exception {
        Integer dt = null;
        Integer criteriaId = null;
        if ("java.lang.String".equals(dataType) || ("javax.lang.Text".equals(dataType))) {
            dt = 1;
        } else if ("java.lang.Long".equals(dataType) || "java.lang.Integer".equals(dataType) || "java.lang.Double".equals(dataType)) {
            dt = 2;
        } else if ("java.lang.Boolean".equals(dataType)) {
            dt = 3;
        } else if ("java.util.Date".equals(dataType)) {
            dt = 4;
        }
        DataObject dataObject = getReportCriterias();
        Criteria criteria = new Criteria(Column.getColumn("ReportCriteria", "CRITERIA_TYPEID"), dt, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ReportCriteria", "CRITERIA_NAME"), criteriaName, 0));
        Iterator itr = dataObject.getRows("ReportCriteria", criteria);
        if (itr.hasNext()) {
            Row row = (Row) itr.next();
            criteriaId = Integer.parseInt(row.get(1).toString());
        }
        return criteriaId;
    }

    /**
     * Removes references to deleted UDF columns from the saved settings of one module's reports.
     * Each id is qualified with the entity's first UDF holder field name, e.g. holder udf_fields
     * and id udf_sline_1 give udf_fields.udf_sline_1, and each delete is limited to reports whose
     * MODULE_ID is moduleId. The deletes run one after another; the first exception stops the
     * rest, is logged, and makes the method return false.
     */
    public boolean handleUDFDelete(Long moduleId, ArrayList<String> udfIds) {
        try {
            String udfHolder;
            String[] udfId = new String[udfIds.size()];
            int i = 0;
            udfHolder = ((Field) EntityFields.getUDFHolderFields(Entity.getByName(APIReportUtil.getInstance().getReportEntityName(moduleId))).get(0)).getName();
            for (String id : udfIds) {
                udfId[i++] = udfHolder + "." + id;
            }
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReport_Details"));
            sql.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORTID"));
            sql.setCriteria(new Criteria(Column.getColumn("CustomReport_Details", "MODULE_ID"), moduleId, 0));
            // One derived REPORTID subquery over this module's reports is reused by every delete
            // below.
            Column dc = new DerivedColumn("REPORTID", sql);
            DeleteQuery deleteQuery = new DeleteQueryImpl("CustomReport_DisplayCols");
            Criteria criteria = new Criteria(Column.getColumn("CustomReport_DisplayCols", "COLUMN_NAME"), udfId, 8);
            criteria = criteria.and(new Criteria(Column.getColumn("CustomReport_DisplayCols", "REPORTID"), dc, 8));
            deleteQuery.setCriteria(criteria);
            DeleteUtil.executeDelete(deleteQuery);
            deleteQuery = new DeleteQueryImpl("CustomReport_DateFilter");
            criteria = new Criteria(Column.getColumn("CustomReport_DateFilter", "COLUMN_NAME"), udfId, 8);
            criteria = criteria.and(new Criteria(Column.getColumn("CustomReport_DateFilter", "REPORTID"), dc, 8));
            deleteQuery.setCriteria(criteria);
            DeleteUtil.executeDelete(deleteQuery);
            deleteQuery = new DeleteQueryImpl("CustomReportFilterColumns");
            criteria = new Criteria(Column.getColumn("CustomReportFilterColumns", "COLUMN_NAME"), udfId, 8);
            criteria = criteria.and(new Criteria(Column.getColumn("CustomReportFilterColumns", "REPORTID"), dc, 8));
            deleteQuery.setCriteria(criteria);
            DeleteUtil.executeDelete(deleteQuery);
            deleteQuery = new DeleteQueryImpl("CustomReport_Grouping");
            criteria = new Criteria(Column.getColumn("CustomReport_Grouping", "COLUMN_NAME"), udfId, 8);
            criteria = criteria.and(new Criteria(Column.getColumn("CustomReport_Grouping", "REPORTID"), dc, 8));
            deleteQuery.setCriteria(criteria);
            DeleteUtil.executeDelete(deleteQuery);
            deleteQuery = new DeleteQueryImpl("CustomReport_Sorting");
            criteria = new Criteria(Column.getColumn("CustomReport_Sorting", "COLUMN_NAME"), udfId, 8);
            criteria = criteria.and(new Criteria(Column.getColumn("CustomReport_Sorting", "REPORTID"), dc, 8));
            deleteQuery.setCriteria(criteria);
            DeleteUtil.executeDelete(deleteQuery);
            deleteQuery = new DeleteQueryImpl("CustomReport_ColsToTotal");
            criteria = new Criteria(Column.getColumn("CustomReport_ColsToTotal", "COLUMN_NAME"), udfId, 8);
            criteria = criteria.and(new Criteria(Column.getColumn("CustomReport_ColsToTotal", "REPORTID"), dc, 8));
            deleteQuery.setCriteria(criteria);
            DeleteUtil.executeDelete(deleteQuery);
            deleteQuery = new DeleteQueryImpl("PieChartProperties");
            criteria = new Criteria(Column.getColumn("PieChartProperties", "FIRST_GROUP_COLUMNNAME"), udfId, 8);
            criteria = criteria.and(new Criteria(Column.getColumn("PieChartProperties", "REPORTID"), dc, 8));
            deleteQuery.setCriteria(criteria);
            DeleteUtil.executeDelete(deleteQuery);
            deleteQuery = new DeleteQueryImpl("BarChartProperties");
            // Chart property tables hold grouping and value columns in more than one field, so
            // their criteria OR those fields together before ANDing the report restriction.
            criteria = (new Criteria(Column.getColumn("BarChartProperties", "BARXGROUP1_COLUMNNAME"), udfId, 8)).or(new Criteria(Column.getColumn("BarChartProperties", "BARXGROUP2_COLUMNNAME"), udfId, 8));
            criteria = criteria.and(new Criteria(Column.getColumn("BarChartProperties", "REPORTID"), dc, 8));
            deleteQuery.setCriteria(criteria);
            DeleteUtil.executeDelete(deleteQuery);
            deleteQuery = new DeleteQueryImpl("LineChartProperties");
            criteria = (new Criteria(Column.getColumn("LineChartProperties", "LINEYCOUNT_COULMNNAME"), udfId, 8)).or(new Criteria(Column.getColumn("LineChartProperties", "LINEXGROUP_COLUMNNAME"), udfId, 8));
            criteria = criteria.or(new Criteria(Column.getColumn("LineChartProperties", "LINEXDATE_COLUMNNAME"), udfId, 8));
            criteria = criteria.and(new Criteria(Column.getColumn("LineChartProperties", "REPORTID"), dc, 8));
            deleteQuery.setCriteria(criteria);
            DeleteUtil.executeDelete(deleteQuery);
            deleteQuery = new DeleteQueryImpl("AreaChartProperties");
            criteria = (new Criteria(Column.getColumn("AreaChartProperties", "AREAYCOUNT_COLUMNNAME"), udfId, 8)).or(new Criteria(Column.getColumn("AreaChartProperties", "AREAXGROUP_COLUMNNAME"), udfId, 8));
            criteria = criteria.or(new Criteria(Column.getColumn("AreaChartProperties", "AREAXDATE_COLUMNNAME"), udfId, 8));
            criteria = criteria.and(new Criteria(Column.getColumn("AreaChartProperties", "REPORTID"), dc, 8));
            deleteQuery.setCriteria(criteria);
            DeleteUtil.executeDelete(deleteQuery);
            deleteQuery = new DeleteQueryImpl("TimeChartProperties");
            criteria = (new Criteria(Column.getColumn("TimeChartProperties", "TIMEYCOUNT_COLUMNNAME"), udfId, 8)).or(new Criteria(Column.getColumn("TimeChartProperties", "TIMEXGROUP_COLUMNNAME"), udfId, 8));
            criteria = criteria.or(new Criteria(Column.getColumn("TimeChartProperties", "TIMEXDATE_COLUMNNAME"), udfId, 8));
            criteria = criteria.and(new Criteria(Column.getColumn("TimeChartProperties", "REPORTID"), dc, 8));
            deleteQuery.setCriteria(criteria);
            DeleteUtil.executeDelete(deleteQuery);
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Report :: UDF Fields stored in reports are not deleted.", e);
        }
        return false;
    }

    /**
     * Returns the hyperlink configuration joined with its URLs, keyed by HREF_ID aliased as id,
     * each row also holding MODULE_ID, COLUMN_NAME, URL_ID and URL. The map is built only on a
     * cache miss and stored under API_REPORT_URL_CONFIG with the two table names passed to
     * CacheUtil.
     */
    public LinkedHashMap<Long, RowMap<String, Object>> getAPIHyperLinkConfigurationMap() throws Exception{
        HashMap<Long,String> apiHrefMap = new HashMap<>();
        LinkedHashMap<Long, RowMap<String, Object>> map = (LinkedHashMap<Long, RowMap<String, Object>>)CacheUtil.getFromCache("API_REPORT_URL_CONFIG");
        if(map == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("APICustomReport_HyperLinkConfiguration"));
            Join join = new Join("APICustomReport_HyperLinkConfiguration", "APICustomReport_HyperLink", new String[]{"URL_ID"}, new String[]{"URL_ID"}, 1);
            sql.addJoin(join);
            sql.addSelectColumn(Column.getColumn("APICustomReport_HyperLinkConfiguration","HREF_ID", "id"));
            sql.addSelectColumn(Column.getColumn("APICustomReport_HyperLinkConfiguration","MODULE_ID"));
            sql.addSelectColumn(Column.getColumn("APICustomReport_HyperLinkConfiguration","COLUMN_NAME"));
            sql.addSelectColumn(Column.getColumn("APICustomReport_HyperLinkConfiguration","URL_ID"));
            sql.addSelectColumn(Column.getColumn("APICustomReport_HyperLink","URL"));
            logger.log(Level.FINE, "API Report :: HYPERLINK QUERY -- {0}", sql.toString());
            map = SDQueryExecutor.execQuery(sql, HashDSTransformer.getTransformer(), true);
            logger.log(Level.FINE, "API Report :: HYPERLINK Row Map : {0}", map);
            CacheUtil.addToCache("API_REPORT_URL_CONFIG", map, Arrays.asList("APICustomReport_HyperLinkConfiguration","APICustomReport_HyperLink"));
        }
        return map;
    }

    /**
     * Maps each COLUMN_NAME to its URL for one module. The comparison unboxes both sides, so
     * values are compared rather than Long references, and a null moduleId or MODULE_ID throws
     * NullPointerException. A later row with the same column name replaces an earlier one.
     */
    public HashMap<String,String> getAPIHyperLinkConfiguration(Long moduleId) throws Exception {
        LinkedHashMap<Long, RowMap<String, Object>> map = getAPIHyperLinkConfigurationMap();
        HashMap<String, String> hyperLinkDetails = new HashMap<String, String>();
        for(Long id : map.keySet()){
            RowMap<String,Object> rowMap = map.get(id);
            if(moduleId == rowMap.getLong("MODULE_ID").longValue()){
                hyperLinkDetails.put(rowMap.get("COLUMN_NAME").toString(),rowMap.get("URL").toString());
            }
        }
        return hyperLinkDetails;
    }

    /**
     * Returns the udf_fields-prefixed API name, except for selectable field types whose chart
     * value equals the localized replace_null_as setting, where getAPINameForNACase drops the last
     * segment. Example: apiName udf_pick_1 gives udf_fields.udf_pick_1, or just udf_fields for the
     * null-replacement value. When the resource bundle has no entry for the setting, its raw value
     * is compared instead.
     */
    public String getAPINameForUDF(String apiName, String tablename, String moduleName, String fieldType, String chartEvenValue) throws Exception {
        String resultName =  "udf_fields." + apiName;
        String defaultValueWithResource = null;
        if(null != chartEvenValue && AdditionalFieldConstants.SELECTABLE_FIELD_TYPES.contains(fieldType)) {
            SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()));
            String defaultValue = ReportUtil.getInstance().getReportSettingVariables().get("replace_null_as").toString();
            try {
                defaultValueWithResource = bnd.getString(defaultValue);
            } catch (Exception ignored) {
                defaultValueWithResource = defaultValue;
            }

            if (null != defaultValueWithResource && defaultValueWithResource.equals(chartEvenValue)) {
                resultName = getAPINameForNACase(resultName);
            }
        }
        return resultName;
    }

    /**
     * Drops everything from the last dot onwards, e.g. udf_fields.udf_pick_1 becomes udf_fields;
     * null, empty or dot-free names come back unchanged.
     */
    public String getAPINameForNACase(String apiColumnName){
        return  ((apiColumnName != null && !apiColumnName.isEmpty()) && apiColumnName.contains("."))? apiColumnName.substring(0,apiColumnName.lastIndexOf(".")) : apiColumnName;
    }

    /**
     * To get the API Report Module URL Hyperlink Column Details.
     */
    public String getApiColumnLinkURL(Long hrefId) throws Exception {
        // Finds the URL_ID for the href id in the hyperlink configuration, then resolves it
        // through a separate URL_ID to URL map cached under API_REPORT_MODULE_HREF against
        // APICustomReport_HyperLink; rows with a null id or URL are left out of that map. An
        // unknown href id, or a URL_ID with no URL, gives null.
        String API_REPORT_MODULE_HREF = "API_REPORT_MODULE_HREF";
        String url = null;
        LinkedHashMap<Long, RowMap<String, Object>> apiHrefConfMap = getAPIHyperLinkConfigurationMap();
        if (apiHrefConfMap.get(hrefId) != null) {
            RowMap<String, Object> row = apiHrefConfMap.get(hrefId);
            List<String> tableNames = new ArrayList<>();
            tableNames.add("APICustomReport_HyperLink");
            Long urlId = (Long) row.get("URL_ID");
            HashMap<Long, String> apiHrefMap = (HashMap<Long, String>) CacheManager.getCacheRepository().getFromCache(API_REPORT_MODULE_HREF, tableNames, true);
            if (apiHrefMap == null) {
                apiHrefMap = new HashMap();
                DataObject apiCustomReportHyperlinkDO = DataAccessUtil.getInstance().get("APICustomReport_HyperLink", (Criteria) null);
                Iterator apiCustomReportHyperlinkIter = apiCustomReportHyperlinkDO.getRows("APICustomReport_HyperLink");
                while (apiCustomReportHyperlinkIter.hasNext()) {
                    Row apiCustomReportHyperlinkRow = (Row) apiCustomReportHyperlinkIter.next();
                    Long id = apiCustomReportHyperlinkRow.getLong("URL_ID");
                    String urlVal = apiCustomReportHyperlinkRow.getString("URL");
                    if (id != null && urlVal != null) {
                        apiHrefMap.put(id, urlVal);
                    }
                }
                CacheManager.getCacheRepository().addToCache(API_REPORT_MODULE_HREF, apiHrefMap, tableNames);
            }
            url = apiHrefMap.get(urlId);
        }
        return url;
    }

    /**
     * To get the API Report URL HyperLink Config Details for API Columns.
     *
     */
    public HashMap<String, HashMap<String, Long>> getApiFieldsHREFMap() throws Exception {
        // Builds, and caches under REPORTS_HREF_API_COLUMNS, a map from lowercased table name to
        // lowercased column name to the configuration's HREF_ID, the key getApiColumnLinkURL
        // takes. A configuration entry is used only when its COLUMN_NAME equals the name of an
        // entity field that starts or ends with id, ignoring case, and the first such field ends
        // the search. Example: a field owner_id on table T_A with column OWNER_ID yields {"t_a":
        // {"owner_id": href id}}.
        String REPORTS_HREF_API_COLUMNS = "REPORTS_HREF_API_COLUMNS";
        List<String> tableNames = new ArrayList<>();
        tableNames.add("APICustomReport_HyperLinkConfiguration");
        HashMap<String, HashMap<String, Long>> hrefTableColumnMap = (HashMap<String, HashMap<String, Long>>) CacheManager.getCacheRepository().getFromCache(REPORTS_HREF_API_COLUMNS, tableNames, true);
        if (hrefTableColumnMap == null) {
            LinkedHashMap<Long, RowMap<String, Object>> apiHrefMap = getAPIHyperLinkConfigurationMap();
            hrefTableColumnMap = new HashMap();
            if (apiHrefMap != null && !apiHrefMap.isEmpty()) {
                for (Entry<Long, RowMap<String, Object>> entry : apiHrefMap.entrySet()) {
                    RowMap<String, Object> apiReportModuleHrefConfRowMap = entry.getValue();
                    Long apiHrefFieldUrlId = (Long) apiReportModuleHrefConfRowMap.get("id");
                    String apiHrefFieldName = (String) apiReportModuleHrefConfRowMap.get("COLUMN_NAME");
                    Long apiReportModuleId = (Long) apiReportModuleHrefConfRowMap.get("MODULE_ID");
                    String entityName = APIReportUtil.getInstance().getReportEntityName(apiReportModuleId);
                    if (entityName != null) {
                        Entity entity = Entity.getByName(entityName);
                        List<Field> entityFields = EntityFields.getFields(entity);
                        if (apiHrefFieldName != null && !apiHrefFieldName.isEmpty()) {
                            for (Field field : entityFields) {
                                if (field.getName() != null && !field.getName().isEmpty() && (field.getName().toLowerCase().startsWith("id") || field.getName().toLowerCase().endsWith("id")) && apiHrefFieldName.equals(field.getName())) {
                                    String fieldTableName = field.getTableName();
                                    String fieldColumnName = field.getColumnName();
                                    String tempColName = fieldColumnName.toLowerCase();
                                    if (hrefTableColumnMap.get(fieldTableName.toLowerCase()) != null) {
                                        hrefTableColumnMap.get(fieldTableName.toLowerCase()).put(tempColName, apiHrefFieldUrlId);
                                        break;
                                    } else {
                                        HashMap<String, Long> columnUrlMap = new HashMap<>();
                                        columnUrlMap.put(tempColName, apiHrefFieldUrlId);
                                        hrefTableColumnMap.put(fieldTableName.toLowerCase(), columnUrlMap);
                                        break;
                                    }

                                }
                            }
                        }
                    }
                }
            }
            CacheManager.getCacheRepository().addToCache(REPORTS_HREF_API_COLUMNS, hrefTableColumnMap, tableNames);
        }
        return hrefTableColumnMap;
    }

    /**
     * To get the Request UDF fields migration status.
     *
     * @param moduleId
     * @return requestUDFMigrationStatusJSON
     */
    public JSONObject getRequestUDFMigrationStatus(String moduleId) {
        // The global config value defaults to true when unset, so only an explicit false counts as
        // pending. moduleId is parsed only when the value is false; a non-numeric id throws, and
        // the catch returns the JSON without the key.
        logger.log(Level.INFO,"getRequestUDFMigrationStatus -> moduleId : " + moduleId);
        JSONObject requestUDFMigrationStatusJSON = new JSONObject();
        try{
            String isRequestUDFMigrationCompleted = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED_FOR_PORTAL" , "RequestUDFMigration","true");

            // A pending migration only matters for request report modules
            if("false".equals(isRequestUDFMigrationCompleted) && !reportUtil.getRequestReportModuleIds().contains(new Long(moduleId)))
                isRequestUDFMigrationCompleted = "true";

            requestUDFMigrationStatusJSON.put("requestUDFMigrationCompleted",isRequestUDFMigrationCompleted);
        }catch (Exception ex){
            logger.log(Level.INFO, "Exception occurred : ");
            ex.printStackTrace();
        }
        return requestUDFMigrationStatusJSON;
    }

    /**
     * To count the selected request UDF columns per category (non-selectable, single select and multi select)
     * along with the allowed limits for selectable columns.
     * While the request UDF migration is pending, all counted request UDF columns are added to the total count.
     *
     * @param selectedColumnIds
     * @return udfColumnsTotalAndAllowedLimitCountJson
     */
    public JSONObject getRequestUDFColumnsCount(String selectedColumnIds) {
        // Column id lists for the three kinds are built on first use and cached against
        // ReportColumnDetails, ReportSubModules and ColumnAliases. The loop starts at index 1, so
        // the first comma-separated entry is never counted, and each id counts in the first list
        // containing it. Example: 0,11,21,31 with 11 non-selectable, 21 a pick list and 31 multi
        // select counts one of each. A null argument throws at split, and the catch returns an
        // empty JSON.
        logger.log(Level.INFO,"getRequestUDFColumnsCount -> selectedColumnIds : " + selectedColumnIds);
        JSONObject udfColumnsTotalAndAllowedLimitCountJson = new JSONObject();
        try{
            ArrayList<String> requestNonSelectableUDFsReportColumnIdsList;
            ArrayList<String> requestPickListReportColumnIdsList;
            ArrayList<String> requestMultiSelectReportColumnIdsList;
            List tableNameArrList = new ArrayList(3);
            tableNameArrList.add("ReportColumnDetails");
            tableNameArrList.add("ReportSubModules");
            tableNameArrList.add("ColumnAliases");
            requestNonSelectableUDFsReportColumnIdsList = (ArrayList<String>) CacheUtil.getFromCache("Request_Non_Selectable_UDFs_ReportColumnIds_List",tableNameArrList,true);
            requestPickListReportColumnIdsList = (ArrayList<String>) CacheUtil.getFromCache("RequestPickList_ReportColumnIds_List",tableNameArrList,true);
            requestMultiSelectReportColumnIdsList = (ArrayList<String>) CacheUtil.getFromCache("RequestMultiSelect_ReportColumnIds_List",tableNameArrList,true);

            if (requestNonSelectableUDFsReportColumnIdsList == null) {
                requestNonSelectableUDFsReportColumnIdsList = getColumnIDsForUDFFields(false,"Request*", "udf*");
                CacheUtil.addToCache("Request_Non_Selectable_UDFs_ReportColumnIds_List", requestNonSelectableUDFsReportColumnIdsList,tableNameArrList);
            }
            if (requestPickListReportColumnIdsList == null) {
                requestPickListReportColumnIdsList = getColumnIDsForUDFFields(true,"Request_Additional_Fields*", "udf_pick*");
                CacheUtil.addToCache("RequestPickList_ReportColumnIds_List", requestPickListReportColumnIdsList,tableNameArrList);
            }
            if (requestMultiSelectReportColumnIdsList == null) {
                requestMultiSelectReportColumnIdsList = getColumnIDsForUDFFields(true,"Request_Multi_Fields*", "udf_multiselect*");
                CacheUtil.addToCache("RequestMultiSelect_ReportColumnIds_List", requestMultiSelectReportColumnIdsList,tableNameArrList);
            }
            int allRequestUDFColumnCount = 0;
            int singleSelectableColumnCount = 0;
            int multiSelectableColumnCount = 0;

            String[] columnIdsArray = selectedColumnIds.split(",");
            for(int i = 1 ; i < columnIdsArray.length; i++){
                String columnId = columnIdsArray[i];
                if(requestNonSelectableUDFsReportColumnIdsList.contains(columnId)){
                    ++allRequestUDFColumnCount;
                }
                else if(requestPickListReportColumnIdsList.contains(columnId)){
                    ++singleSelectableColumnCount;
                }
                else if(requestMultiSelectReportColumnIdsList.contains(columnId)){
                    ++multiSelectableColumnCount;
                }
            }
            int maxSingleSelectableColumnsCount = reportUtil.getMaxSingleSelectableColumnsCount();
            int maxMultiSelectableColumnsCount = reportUtil.getMaxMultiSelectableColumnsCount();

            udfColumnsTotalAndAllowedLimitCountJson.put("maxSingleSelectableColumnsCount",maxSingleSelectableColumnsCount);
            udfColumnsTotalAndAllowedLimitCountJson.put("maxMultiSelectableColumnsCount",maxMultiSelectableColumnsCount);
            udfColumnsTotalAndAllowedLimitCountJson.put("singleSelectableColumnCount",singleSelectableColumnCount);
            udfColumnsTotalAndAllowedLimitCountJson.put("multiSelectableColumnCount",multiSelectableColumnCount);

            String isRequestUDFMigrationCompleted = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED_FOR_PORTAL" , "RequestUDFMigration","true");

            // Example: counts of 2, 1 and 1 report a total of 4 while migration is pending and 0
            // once it is completed.
            if("true".equals(isRequestUDFMigrationCompleted))
                allRequestUDFColumnCount = 0;
            else
                allRequestUDFColumnCount += (singleSelectableColumnCount + multiSelectableColumnCount);

            udfColumnsTotalAndAllowedLimitCountJson.put("allRequestUDFColumnCount",allRequestUDFColumnCount);
        }catch (Exception ex){
            logger.log(Level.INFO, "Exception occurred : ");
            ex.printStackTrace();
        }
        logger.log(Level.INFO,"getRequestUDFColumnsCount -> udfColumnsTotalAndAllowedLimitCountJson : " + udfColumnsTotalAndAllowedLimitCountJson);
        return udfColumnsTotalAndAllowedLimitCountJson;
    }

    /**
     * To get the list of all report column_ids for the UDF fields matching the given table and API name prefixes.
     *
     * @param isSelectableField
     * @param tableNamePrefix
     * @param apiNamePrefix
     * @return requestReportColumnIdsList
     */
    public ArrayList<String> getColumnIDsForUDFFields(Boolean isSelectableField, String tableNamePrefix, String apiNamePrefix){
        // Finds ColumnAliases rows matching the table and API name patterns with no FIELD_GROUP;
        // non-selectable searches also exclude udf_pick* and udf_multiselect* names. For each
        // alias it looks up ReportColumnDetails rows with the same display name in sub-modules on
        // the same table. Selectable fields return the ids of columns in the pick-list sub-modules
        // named by MAP2SUBMODULE, others the matching columns themselves. Ids are returned as
        // strings, and after an exception the ids gathered so far are returned.
        logger.log(Level.INFO,"getColumnIDsForUDFFields -> isSelectableField : " + isSelectableField + "tableNamePrefix : " + tableNamePrefix + " apiNamePrefix : " + apiNamePrefix);
        ArrayList<String> requestReportColumnIdsList = new ArrayList<String>();
        try{
            Criteria columnAliasesCri = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableNamePrefix, 2);
            columnAliasesCri = columnAliasesCri.and(new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), apiNamePrefix, 2));
            if (!isSelectableField) {
                columnAliasesCri = columnAliasesCri.and(new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), "udf_pick*", 3));
                columnAliasesCri = columnAliasesCri.and(new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), "udf_multiselect*", 3));
            }
            columnAliasesCri = columnAliasesCri.and(new Criteria(Column.getColumn("ColumnAliases", "FIELD_GROUP"), null, 0));

            Iterator itr = reportUtil.getColumnAliasesDO(columnAliasesCri).getRows("ColumnAliases");
            while(itr.hasNext()){
                Row colAliasesRow = (Row) itr.next();
                String tableName = colAliasesRow.get("TABLENAME").toString();
                String aliasName = colAliasesRow.get("ALIASNAME").toString();

                // Report columns of the sub modules built on this field's table
                SelectQuery reportSubModulesColumnDetailsSql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
                // For selectable fields the first query becomes the MAP2SUBMODULE subquery of this
                // one, so a single query runs per alias.
                SelectQuery reportColumnDetailsSql = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
                Join sqljoin = new Join("ReportSubModules", "ReportColumnDetails", new String[]{"SUBMODULE_ID"}, new String[]{"SUBMODULE_ID"}, 2);
                reportSubModulesColumnDetailsSql.addJoin(sqljoin);
                Criteria reportSubModulesColumnDetailsCri = new Criteria(Column.getColumn("ReportColumnDetails", "DISPLAY_NAME"), aliasName, 0);
                reportSubModulesColumnDetailsCri = reportSubModulesColumnDetailsCri.and(new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, 0));
                reportSubModulesColumnDetailsSql.setCriteria(reportSubModulesColumnDetailsCri);
                if(isSelectableField){
                    reportSubModulesColumnDetailsSql.addSelectColumn(Column.getColumn("ReportColumnDetails", "MAP2SUBMODULE"));
                    Column dc = new DerivedColumn("MAP2SUBMODULE", reportSubModulesColumnDetailsSql);
                    reportColumnDetailsSql.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
                    reportColumnDetailsSql.setCriteria(new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), dc, 8));
                }else{
                    reportSubModulesColumnDetailsSql.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
                }
                DataObject reportColumnDetailsDObj = DataAccessUtil.getInstance().get(isSelectableField ? reportColumnDetailsSql:reportSubModulesColumnDetailsSql);

                if(reportColumnDetailsDObj != null && reportColumnDetailsDObj.containsTable("ReportColumnDetails")) {
                    Iterator rcdItr = reportColumnDetailsDObj.getRows("ReportColumnDetails");
                    while(rcdItr.hasNext()){
                        Row rcdRow = (Row) rcdItr.next();
                        String columnId = rcdRow.get("COLUMN_ID").toString();
                        requestReportColumnIdsList.add(columnId);
                    }
                }
            }
        }catch (Exception ex){
            logger.log(Level.INFO, "Exception occurred : ");
            ex.printStackTrace();
        }
        logger.log(Level.INFO,"getColumnIDsForUDFFields -> requestReportColumnIdsList : " + requestReportColumnIdsList);
        return requestReportColumnIdsList;
    }

    /**
     * To check whether the user has permission to modify the folder.
     * Only folder owner, SDAdmin or ReportConfigAdmin can modify the folder.
     *
     * @param folderId
     * @param userId
     * @return true if the user can modify the folder, false otherwise
     * @throws Exception
     */
    public boolean canModifyFolder(Long folderId, Long userId) throws Exception {
        // Null ids are denied. Admin roles are checked before the folder lookup, so they may
        // modify any id, even one with no folder row; other users must match the folder's OWNERID,
        // and a folder with a null OWNERID or an unknown id is denied.
        if (folderId == null || userId == null) {
            return false;
        }

        boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
        boolean isReportConfigAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin");

        if (isSDAdmin || isReportConfigAdmin) {
            return true;
        }

        LinkedHashMap<Long, RowMap<String, Object>> reportFolders = getReportFolders();
        RowMap<String, Object> folderMap = reportFolders.get(folderId);

        if (folderMap != null) {
            Long ownerId = (Long) folderMap.get("OWNERID");
            return ownerId != null && ownerId.equals(userId);
        }

        return false;
    }

    /**
     * Sends email notification to folder owner when their folder is deleted by someone else
     *
     * @param folderId - ID of the deleted folder
     * @param folderName - Name of the deleted folder
     * @param ownerId - ID of the folder owner
     * @param deletedByUserId - ID of the user who deleted the folder
     */
    private void sendFolderDeletionNotification(Long folderId, Object folderName, Long ownerId, Long deletedByUserId) {
        // Nothing is sent when the owner deleted the folder, when the
        // Report_EditDelete_Notification content is disabled, or when the owner has no email.
        // Subject and text come from the owner's resource bundle, with fixed English text if any
        // key lookup fails. All exceptions are logged as warnings and not thrown, so
        // deleteReportFolder continues with its logging and audit.
        try {
            if (ownerId != null && ownerId.equals(deletedByUserId)) {
                return;
            }

            if (!NotificationFactory.getInstance().getNotificationDetails("Report_EditDelete_Notification").getFirstRow("NotificationContent").getBoolean("ISENABLED")) {
                logger.log(Level.INFO, "Report :: Folder deletion notification is disabled. Hence owner is not notified");
                return;
            }

            String mailId = ServiceDeskUtil.getInstance().getUserEMailID(ownerId);
            if (mailId == null || mailId.length() == 0) {
                logger.log(Level.INFO, "Folder owner (id: {0}) doesn't have email. Hence not notified", ownerId);
                return;
            }

            SDResourceBundle bnd = new SDResourceBundle(ownerId);
            String deletedByUserName = ServiceDeskUtil.getInstance().getUserName(deletedByUserId);
            Object[] subParamsKeys = {deletedByUserName};
            Object[] msgParamsKeys = {folderName.toString(), deletedByUserName};

            String mailSubject;
            String mailMessage;
            try {
                mailSubject = bnd.getString("sdp.reports.folder.deletedby.subject", subParamsKeys);
                mailMessage = bnd.getString("sdp.reports.folder.deletedby.message", msgParamsKeys);
                mailMessage += "\n\n" + bnd.getString("reports.schedule.automatedmail");
            } catch (Exception e) {
                mailSubject = "Report Folder deleted by " + deletedByUserName;
                mailMessage = "Hi,\n\nYour report folder '" + folderName.toString() + "' was deleted by " + deletedByUserName + ".\n\nAll reports within this folder have also been deleted.\n\nThis is an automated message. Please do not reply to this email.\n\nRegards,\nIT Department.";
            }

            NotificationFactory notifObj = NotificationFactory.getInstance();
            notifObj.sendMailNotification(mailId, mailSubject, mailMessage, null, "text/plain", null, null, null, null);

        } catch (Exception e) {
            logger.log(Level.WARNING, "Error sending folder deletion notification", e);
        }
    }

    /**
     * Saves the report in a single transaction: an existing report with the given id is deleted first,
     * so the new data is added only if the old data was deleted successfully.
     *
     * @param userId
     * @param reportId
     * @param reportDataObject
     * @param req
     * @param isEditedReport
     * @return reportDataObject
     * @throws Exception
     */
    public DataObject saveReportUsingTransaction(long userId, Long reportId, DataObject reportDataObject, HttpServletRequest req, boolean isEditedReport) throws Exception {
        // Delete and add run inside one SDTxHandler transaction. A null or -1 reportId means a new
        // report and skips the delete. The delete passes deleteAll false, so schedules, the jasper
        // file, the mail and the audit entry are left untouched; deleteReport also returns false
        // without deleting for a report with OWNERID -1, and the add still runs. Calling through
        // getInstance lets a subclass's deleteReport apply.
        try {
            SDTxHandler.runInTransaction(() -> {
                if (reportId != null && !reportId.equals(-1L)) {
                    getInstance().deleteReport(Long.valueOf(userId), reportId, false , false);
                }
                ResourcesUtil.getInstance().add(reportDataObject);
            });
            return reportDataObject;
        } catch (Exception e) {
            // Failures become a ReportException with the localized save message for edited or new
            // reports, in the request's locale, followed by the original message; only that
            // message is carried over.
            Locale loc = ResourcesUtil.getInstance().getLocale(req);
            SDResourceBundle bnd = new SDResourceBundle(loc);
            StringBuilder exceptionMessage = new StringBuilder();
            if (isEditedReport) {
                logger.log(Level.INFO, "Reports :: Exception on adding edited report in DB.");
                exceptionMessage.append(bnd.getString("reports.unableToSave.edited.report"));
            } else {
                logger.log(Level.INFO, "Reports :: Exception on adding report in DB.");
                exceptionMessage.append(bnd.getString("reports.unableToSave.report"));
            }
            exceptionMessage.append("  \n").append(bnd.getString("sdp.reports.errorTrace")).append(e.getMessage());
            throw new ReportException(String.valueOf(exceptionMessage), 70009L);
        }
    }

    /**
     * Shared instance set by getInstance; deleteReport reads it directly, so getInstance must have
     * run before that call.
     */
    private static ReportDataUtil reportDataUtil = null;

    /**
     * Alias given to primary key columns in getQuery and to FOLDER_ID in isExistingFolder; other
     * queries and row lookups in this class use the same text as a literal.
     */
    private final String id = "id";

    /**
     * Class-wide logger for instantiation failures, skipped updates, notification outcomes and UDF
     * column counts.
     */
    private static Logger logger = Logger.getLogger(ReportDataUtil.class.getName());
}
