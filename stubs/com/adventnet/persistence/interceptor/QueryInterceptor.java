// Stands in for the data-access framework's query and persistence interception: DataAccess shows each
// registered interceptor a copy of every SelectQuery it reads, asks it for the criteria to add to every
// UpdateQuery and DeleteQuery it runs, shows it every write before it runs (operation 600 adds,
// 601 updates, 602 deletes, with the written tables) and lets it hand out generated keys.
package com.adventnet.persistence.interceptor;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;

public interface QueryInterceptor {

    /** May add criteria (and join criteria) to the query before its SQL is built. */
    void interceptSelect(SelectQuery query) throws DataAccessException;

    /** Criteria ANDed into an UPDATE or DELETE of the table, or null for none. */
    Criteria getWriteCriteria(String tableName) throws DataAccessException;

    /** Sees a write before it runs; throwing stops it. */
    default void interceptWrite(PersistenceRequest request) throws DataAccessException {
    }

    /** The value to generate for the table's generated key column, or null for the next value of its sequence. */
    default Long getGeneratedValue(String tableName, String columnName) throws DataAccessException {
        return null;
    }
}
