package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.SelectQuery;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs select queries of the v3 API that give a single value, such as a count, rather than rows of records.
 */
public class DButilities {

    private static final DButilities INSTANCE = new DButilities();

    private DButilities() {
    }

    public static DButilities getInstance() {
        return INSTANCE;
    }

    /**
     * The number the query selects in the given column (1-based), for example the count of
     * Column.getColumn(table, "ID").count(); 0 when it selects no row.
     */
    public Long executeAndGetCountFromDB(SelectQuery countQuery, int columnIndex) throws Exception {
        return SDQueryExecutor.execQuery(countQuery, dataSet -> {
            if (dataSet != null && dataSet.next()) {
                Long count = dataSet.getAsLong(columnIndex);
                return count == null ? 0L : count;
            }
            return 0L;
        });
    }

    /**
     * The rows the query selects: with singleValue each element is the value of the first column, otherwise an
     * Object[] of the selected columns (index 0 is the first column).
     */
    public List<Object> executeAndGetValueFromDB(SelectQuery query, boolean singleValue) throws Exception {
        return SDQueryExecutor.execQuery(query, dataSet -> {
            List<Object> rows = new ArrayList<>();
            if (dataSet == null) {
                return rows;
            }
            int columnCount = dataSet.getColumnCount();
            while (dataSet.next()) {
                if (singleValue) {
                    rows.add(dataSet.getValue(1));
                } else {
                    Object[] row = new Object[columnCount];
                    for (int i = 0; i < columnCount; i++) {
                        row[i] = dataSet.getValue(i + 1);
                    }
                    rows.add(row);
                }
            }
            return rows;
        });
    }
}
