package com.calvodex.servicedesk.utils;

import java.util.LinkedHashMap;

/**
 * Turns a data set into a LinkedHashMap keyed by the column aliased "id", each value a RowMap of the row's
 * columns (alias to value), in the order of the rows.
 */
public class HashDSTransformer {

    private HashDSTransformer() {
    }

    public static SDQueryExecutor.SDDataSetTransformer<LinkedHashMap<Long, RowMap<String, Object>>> getTransformer() {
        return ds -> {
            LinkedHashMap<Long, RowMap<String, Object>> result = new LinkedHashMap<>();
            int count = ds.getColumnCount();
            while (ds.next()) {
                RowMap<String, Object> row = new RowMap<>();
                for (int index = 1; index <= count; index++) {
                    row.put(ds.getColumnName(index), ds.getValue(index));
                }
                result.put(row.getLong("id"), row);
            }
            return result;
        };
    }
}
