package com.calvodex.servicedesk.reports.apifw.config;

import com.adventnet.servicedesk.reports.utils.ColumnData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The configuration of matrix reports of the API framework.
 */
public class APIMatrixReportConfig extends APIReportConfig {

    private static final List<String> SUMMARY_DATA_TYPES = Arrays.asList("java.lang.Long", "java.lang.Integer", "java.lang.Double");

    private static APIMatrixReportConfig instance = null;

    public static synchronized APIMatrixReportConfig getInstance() {
        if (instance == null) {
            instance = new APIMatrixReportConfig();
        }
        return instance;
    }

    /**
     * The display columns (field names) of the entity that hold numbers and so can be summarised, in order.
     */
    public ArrayList<ColumnData> getSummaryColumn(String entityName, String[] displayColumns) throws Exception {
        ArrayList<ColumnData> summaryColumns = new ArrayList<>();
        for (String column : displayColumns) {
            ColumnData data = getColumnDataFromId(entityName, column);
            if (data != null && SUMMARY_DATA_TYPES.contains(data.DATA_TYPE)) {
                summaryColumns.add(data);
            }
        }
        return summaryColumns;
    }
}
