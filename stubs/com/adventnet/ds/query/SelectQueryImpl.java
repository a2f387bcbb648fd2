// Replaces the data-access framework's SelectQueryImpl (see SelectQuery).
package com.adventnet.ds.query;

import com.adventnet.db.adapter.SQLGenerator;
import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

    private static final long serialVersionUID = 1L;

    private Table baseTable;
    private ArrayList<Column> selectColumns = new ArrayList<>();
    private ArrayList<Join> joins = new ArrayList<>();
    private ArrayList<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private Range range;
    private GroupByClause groupByClause;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void addSelectColumns(List<Column> columns) {
        selectColumns.addAll(columns);
    }

    public void removeSelectColumn(Column column) {
        if (!selectColumns.remove(column)) {
            return;
        }
    }

    public List<Column> getSelectColumns() {
        return new ArrayList<>(selectColumns);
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

    public List<Table> getTableList() {
        List<Table> tables = new ArrayList<>();
        tables.add(baseTable);
        for (Join j : joins) {
            tables.add(j.getReferencedTable());
        }
        return tables;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public void addSortColumns(List<SortColumn> columns) {
        sortColumns.addAll(columns);
    }

    public List<SortColumn> getSortColumns() {
        return sortColumns;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public Range getRange() {
        return range;
    }

    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupByClause = groupByClause;
    }

    public GroupByClause getGroupByClause() {
        return groupByClause;
    }

    public void addGroupByColumns(List<Column> columns) {
        if (groupByClause == null) {
            groupByClause = new GroupByClause(new ArrayList<Column>());
        }
        groupByClause.getGroupByColumns().addAll(columns);
    }

    public void addGroupByColumn(Column column) {
        List<Column> one = new ArrayList<>();
        one.add(column);
        addGroupByColumns(one);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object clone() {
        try {
            SelectQueryImpl q = (SelectQueryImpl) super.clone();
            q.selectColumns = (ArrayList<Column>) selectColumns.clone();
            q.sortColumns = (ArrayList<SortColumn>) sortColumns.clone();
            q.joins = new ArrayList<>();
            for (Join j : joins) {
                q.joins.add(j.clone());
            }
            q.criteria = criteria == null ? null : criteria.clone();
            q.groupByClause = groupByClause == null ? null
                    : new GroupByClause(new ArrayList<>(groupByClause.getGroupByColumns()));
            return q;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        try {
            return new SQLGenerator().getSQLForSelect(this);
        } catch (RuntimeException e) {
            return "SelectQuery[" + baseTable + ", columns=" + selectColumns + ", joins=" + joins + ", criteria=" + criteria + "]";
        }
    }
}
