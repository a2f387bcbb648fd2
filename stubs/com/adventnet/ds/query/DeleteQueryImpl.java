// Replaces the data-access framework's DeleteQueryImpl (see DeleteQuery).
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class DeleteQueryImpl implements DeleteQuery {

    private static final long serialVersionUID = 1L;

    private final String tableName;
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public DeleteQueryImpl(Table table) {
        this(table.getTableName());
    }

    public String getTableName() {
        return tableName;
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
        return "DELETE FROM " + tableName + " WHERE " + criteria;
    }
}
