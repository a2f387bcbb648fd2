// Replaces the data-access framework's UpdateQueryImpl (see UpdateQuery).
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {

    private static final long serialVersionUID = 1L;

    private final String tableName;
    private final Map<Column, Object> updateColumns = new LinkedHashMap<>();
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(Column.getColumn(tableName, columnName), value);
    }

    public Map<Column, Object> getUpdateColumns() {
        return updateColumns;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public List<Join> getJoins() {
        return joins;
    }

    @Override
    public String toString() {
        return "UPDATE " + tableName + " SET " + updateColumns + " WHERE " + criteria;
    }
}
