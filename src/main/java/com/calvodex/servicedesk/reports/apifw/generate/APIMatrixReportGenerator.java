/*
 * Builds a two-way count table for a saved matrix report. It reads the left and top field names
 * from MatrixReportDetails and builds a throwaway tabular config that shows only those two fields.
 * APITabularReportGenerator.getAPIData then fetches the entity's rows, and the code counts each
 * left/top value pair. Because the fetch goes through getAPIData, it also sets that generator's
 * per-thread total row count.
 */
package com.calvodex.servicedesk.reports.apifw.generate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.apifw.config.APITabularReportConfig;
import com.calvodex.servicedesk.reports.apifw.utils.APIReportUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Runs matrix reports of the API framework: the rows of the report's entity are counted per value of the left
 * group column (rows) and of the top group column (columns) (MatrixReportDetails GROUP_LEFT_COLUMNNAME and
 * GROUP_TOP_COLUMNNAME, API field names). The result, {"left", "top", "rows": {left value: {top value:
 * count}}}, is set as the request attribute "matrixData".
 */
public class APIMatrixReportGenerator {

    /**
     * Shared instance, created lazily by the synchronized getInstance.
     */
    private static APIMatrixReportGenerator instance = null;

    public static synchronized APIMatrixReportGenerator getInstance() {
        if (instance == null) {
            instance = new APIMatrixReportGenerator();
        }
        return instance;
    }

    public void generateReport(APIReportConfig config, HttpServletRequest req, Properties prop, Long userId, boolean isWidget) throws Exception {
        Row matrix = DataAccessUtil.getInstance().get("MatrixReportDetails",
                new Criteria(Column.getColumn("MatrixReportDetails", "REPORTID"), config.getReportId(), QueryConstants.EQUAL)).getRow("MatrixReportDetails");
        // A report without a MatrixReportDetails row cannot be run, so it fails here with the
        // report id.
        if (matrix == null) {
            throw new Exception("No matrix details for the report " + config.getReportId());
        }
        String left = matrix.getString("GROUP_LEFT_COLUMNNAME");
        String top = matrix.getString("GROUP_TOP_COLUMNNAME");
        // A new config is used so the shared tabular config is not changed. The JSON given to
        // parseJsonString names the entity, title and the two fields as display columns, which
        // getAPIData passes to the list API.
        APITabularReportConfig tabular = APITabularReportConfig.newInstance();
        JSONObject json = new JSONObject().put("entity", config.getEntityName()).put("title", config.getReportTitle())
                .put("display_columns", new JSONArray().put(left).put(top));
        tabular.parseJsonString(json);
        // Start index 0 becomes list position 1 inside getAPIData, and a row count of 0 asks for
        // rows up to the export limit; rows past that limit are not counted.
        HashMap result = APITabularReportGenerator.getInstance().getAPIData(0, tabular, userId, false, 0);
        JSONArray rows = (JSONArray) result.get(1);
        // When the field has column data, its formatted value is counted; otherwise the raw JSON
        // value is used. A missing field gives null, which String.valueOf turns into "null".
        ColumnData leftData = config.getColumnDataFromId(config.getEntityName(), left);
        ColumnData topData = config.getColumnDataFromId(config.getEntityName(), top);
        LinkedHashMap<String, LinkedHashMap<String, Integer>> counts = new LinkedHashMap<>();
        // A null result array skips the loop and leaves "rows" empty.
        for (int index = 0; rows != null && index < rows.length(); index++) {
            JSONObject row = rows.getJSONObject(index);
            String leftValue = String.valueOf(leftData == null ? row.opt(left) : APIReportUtil.getInstance().getFieldValue(leftData, row, true, null));
            String topValue = String.valueOf(topData == null ? row.opt(top) : APIReportUtil.getInstance().getFieldValue(topData, row, true, null));
            // Rows (Open, High), (Open, Low), (Open, High), (Closed, High) give {Open: {High: 2,
            // Low: 1}, Closed: {High: 1}}; LinkedHashMap keeps values in the order first seen.
            counts.computeIfAbsent(leftValue, key -> new LinkedHashMap<>()).merge(topValue, 1, Integer::sum);
        }
        JSONObject matrixData = new JSONObject().put("left", left).put("top", top).put("rows", new JSONObject(counts));
        // The page reads the table from the "matrixData" request attribute.
        req.setAttribute("matrixData", matrixData);
    }
}
