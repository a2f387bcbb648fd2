// Replaces the data-access framework's DeleteQuery: DELETE FROM table WHERE criteria (joins allowed).
package com.adventnet.ds.query;

import java.util.List;

public interface DeleteQuery extends Query {

    String getTableName();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addJoin(Join join);

    List<Join> getJoins();
}
