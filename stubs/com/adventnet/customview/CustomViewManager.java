// Stands in for the framework's com.adventnet.customview.CustomViewManager: runs the select query of a view
// request over the persistence replacement and hands back its rows as a table model, each row keyed by the text
// of its select columns.
package com.adventnet.customview;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.model.table.CVTableModel;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class CustomViewManager {

    public ViewData getData(CustomViewRequest request) throws Exception {
        List<HashMap<String, Object>> rows = new ArrayList<>();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             DataSet dataSet = RelationalAPI.getInstance().executeQuery(request.getSelectQuery(), connection)) {
            int count = dataSet.getColumnCount();
            List<Column> selectColumns = request.getSelectQuery().getSelectColumns();
            while (dataSet.next()) {
                HashMap<String, Object> row = new LinkedHashMap<>();
                for (int index = 1; index <= count; index++) {
                    // keyed as the callers read them: the select column's text ("WorkOrder.TITLE",
                    // "COUNT(WorkOrder.WORKORDERID)"), counts as Integer
                    Column column = index <= selectColumns.size() ? selectColumns.get(index - 1) : null;
                    Object value = dataSet.getValue(index);
                    if (column != null && "COUNT".equals(column.getAggregate()) && value instanceof Long) {
                        value = ((Long) value).intValue();
                    }
                    row.put(column == null || "*".equals(column.getColumnName()) ? dataSet.getColumnName(index) : column.toString(), value);
                }
                rows.add(row);
            }
        }
        return new ViewData(new CVTableModel(rows));
    }
}
