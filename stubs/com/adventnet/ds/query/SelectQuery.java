// Replaces the data-access framework's SelectQuery: the select model (tables and joins, columns,
// criteria, group by, sort, range) that the SQL generator turns into one SELECT.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {

    void addSelectColumn(Column column);

    void addSelectColumns(List<Column> columns);

    void removeSelectColumn(Column column);

    /** A copy of the select list. */
    List<Column> getSelectColumns();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addJoin(Join join);

    /** The query's own (live) join list, an ArrayList. */
    List<Join> getJoins();

    /** The base table first, then each joined table. */
    List<Table> getTableList();

    void addSortColumn(SortColumn sortColumn);

    void addSortColumns(List<SortColumn> sortColumns);

    List<SortColumn> getSortColumns();

    void setRange(Range range);

    Range getRange();

    void setGroupByClause(GroupByClause groupByClause);

    GroupByClause getGroupByClause();

    void addGroupByColumns(List<Column> columns);

    void addGroupByColumn(Column column);

    Object clone();
}
