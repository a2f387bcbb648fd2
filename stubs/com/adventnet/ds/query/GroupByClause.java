// Replaces the data-access framework's GroupByClause: the GROUP BY columns.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupByClause implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Column> groupByColumns;

    public GroupByClause(List<Column> groupByColumns) {
        this.groupByColumns = new ArrayList<>(groupByColumns);
    }

    public List<Column> getGroupByColumns() {
        return groupByColumns;
    }
}
