/*
 * Reorders the home page's folder-to-reports map by the user's stored order, and lists as JSON the
 * folders the user may modify. applyReorder parses the order text, turns each folder id into a
 * name through ReportDataUtil's folder rows, and rebuilds the map in a LinkedHashMap, whose
 * insertion order carries the sequence. getManageFolderJSON walks the same folder rows and keeps
 * those canModifyFolder allows. One shared instance is created lazily by getInstance.
 */
package com.calvodex.servicedesk.reports.home;

import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.utils.RowMap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * The reports home page: the user's order of folders and reports (personalization "report-reorder" /
 * "reorderJSON": {"0": {"folderId": id, "reportJSON": {"0": reportId, ...}}, ...}) and the folders the user
 * may manage.
 */
public class ReportHome {

    private static final Logger LOGGER = Logger.getLogger(ReportHome.class.getName());

    private static ReportHome instance = null;

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized ReportHome getInstance() {
        if (instance == null) {
            instance = new ReportHome();
        }
        return instance;
    }

    /**
     * The folder-name to reports map in the user's order: the ordered folders first (their reports in the
     * ordered sequence, then the others), then the folders the order does not name. Unchanged when the user
     * has no order.
     */
    public HashMap applyReorder(HashMap folderReports, boolean isAllFolders, boolean isAllViews) throws Exception {
        String reorderJSONStr = PersonalizationUtil.getInstance().getUserPersonalization(ReportUtil.REPORT_REORDER, "reorderJSON");
        // With no stored order or nothing to sort, the caller gets its own map object back, not a
        // copy.
        if (reorderJSONStr == null || folderReports == null || folderReports.isEmpty()) {
            return folderReports;
        }
        JSONObject reorderJSON = new JSONObject(reorderJSONStr);
        LinkedHashMap<Long, RowMap<String, Object>> folders = ReportDataUtil.getInstance().getReportFolders();
        LinkedHashMap result = new LinkedHashMap();
        // Folder entries are read only under the keys "0" up to length()-1; for keys {"0", "2"}
        // the length is 2, so "2" is never read.
        for (int folderIndex = 0; folderIndex < reorderJSON.length(); folderIndex++) {
            JSONObject folder = reorderJSON.optJSONObject(Integer.toString(folderIndex));
            if (folder == null) {
                continue;
            }
            // A folder id unknown to ReportDataUtil, or whose name has no reports in the map, is
            // skipped here; the final loop then keeps that folder's original list.
            RowMap<String, Object> folderRow = folders.get(folder.getLong("folderId"));
            String folderName = folderRow == null ? null : folderRow.getString("FOLDER_NAME");
            Vector<ReportHomeView> reports = folderName == null ? null : (Vector<ReportHomeView>) folderReports.get(folderName);
            if (reports == null) {
                continue;
            }
            Vector<ReportHomeView> ordered = new Vector<>();
            JSONObject reportJSON = folder.optJSONObject("reportJSON");
            // Each listed id pulls its matching views in order, and the contains check keeps a
            // repeated id from adding a view twice. For reports [A(5), B(7), C(9)] and order {"0":
            // 9, "1": 5}, this gives [C, A], and the next loop makes it [C, A, B].
            for (int reportIndex = 0; reportJSON != null && reportIndex < reportJSON.length(); reportIndex++) {
                // An absent or non-numeric id becomes -1.
                long reportId = reportJSON.optLong(Integer.toString(reportIndex), -1L);
                for (ReportHomeView view : reports) {
                    if (view.report_id != null && view.report_id == reportId && !ordered.contains(view)) {
                        ordered.add(view);
                    }
                }
            }
            for (ReportHomeView view : reports) {
                if (!ordered.contains(view)) {
                    ordered.add(view);
                }
            }
            result.put(folderName, ordered);
        }
        // Folders the order did not place follow, in the input map's iteration order.
        for (Object entry : folderReports.entrySet()) {
            Map.Entry folderEntry = (Map.Entry) entry;
            if (!result.containsKey(folderEntry.getKey())) {
                result.put(folderEntry.getKey(), folderEntry.getValue());
            }
        }
        return result;
    }

    /**
     * The folders the user may change, as JSON text: [{"FOLDER_ID", "FOLDER_NAME", "FOLDER_DESC"}, ...].
     */
    public String getManageFolderJSON(Long userId) throws Exception {
        JSONArray result = new JSONArray();
        for (Map.Entry<Long, RowMap<String, Object>> entry : ReportDataUtil.getInstance().getReportFolders().entrySet()) {
            RowMap<String, Object> folder = entry.getValue();
            // Output order follows getReportFolders; with no permitted folder the result is "[]".
            if (ReportDataUtil.getInstance().canModifyFolder(entry.getKey(), userId)) {
                JSONObject folderJSON = new JSONObject();
                folderJSON.put("FOLDER_ID", entry.getKey());
                folderJSON.put("FOLDER_NAME", folder.getString("FOLDER_NAME"));
                folderJSON.put("FOLDER_DESC", folder.getString("FOLDER_DESC"));
                result.put(folderJSON);
            }
        }
        return result.toString();
    }
}
