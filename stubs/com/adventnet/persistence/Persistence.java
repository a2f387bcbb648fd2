// Replaces the data-access framework's Persistence service interface (the instances the project hands out).
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

public interface Persistence {

    DataObject get(String tableName, Criteria criteria) throws DataAccessException;

    DataObject get(SelectQuery query) throws DataAccessException;

    DataObject add(DataObject dataObject) throws DataAccessException;

    DataObject update(DataObject dataObject) throws DataAccessException;

    int update(UpdateQuery query) throws DataAccessException;

    int delete(Criteria criteria) throws DataAccessException;

    int delete(DeleteQuery query) throws DataAccessException;

    DataObject constructDataObject() throws DataAccessException;

    /** The rows of a named group of tables; here the rows of the criteria's table. */
    DataObject getForPersonality(String personalityName, Criteria criteria) throws DataAccessException;
}
