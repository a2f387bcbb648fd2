// Replaces the data-access framework's UpdateQuery: UPDATE table SET ... WHERE criteria (joins allowed).
package com.adventnet.ds.query;

import java.util.List;
import java.util.Map;

public interface UpdateQuery extends Query {

    String getTableName();

    void setUpdateColumn(String columnName, Object value);

    /** Column (with table alias) to new value: a literal or a Column/Function expression. */
    Map<Column, Object> getUpdateColumns();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addJoin(Join join);

    List<Join> getJoins();
}
