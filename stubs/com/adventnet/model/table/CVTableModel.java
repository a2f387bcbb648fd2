// Stands in for the framework's com.adventnet.model.table.CVTableModel: the rows of a view, each a map from the
// column alias to its value, in the order of the query.
package com.adventnet.model.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CVTableModel {

    private final List<HashMap<String, Object>> rows;

    public CVTableModel(List<HashMap<String, Object>> rows) {
        this.rows = new ArrayList<>(rows);
    }

    public int getRowCount() {
        return rows.size();
    }

    public Object getRow(int index) {
        return rows.get(index);
    }
}
