// Stands in for the framework's com.adventnet.customview.CustomViewManager: runs the select query of a view
// request over the persistence replacement and hands back its rows as a table model.
package com.adventnet.customview;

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
            while (dataSet.next()) {
                HashMap<String, Object> row = new LinkedHashMap<>();
                for (int index = 1; index <= count; index++) {
                    row.put(dataSet.getColumnName(index), dataSet.getValue(index));
                }
                rows.add(row);
            }
        }
        return new ViewData(new CVTableModel(rows));
    }
}
