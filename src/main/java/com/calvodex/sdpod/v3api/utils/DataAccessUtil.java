/*
 * The v3 API's entry to the database: reads and writes of entity handlers, the additional-field
 * handler and the operational-hours utility. Each call is handed to the persistence framework
 * (DataAccess) as it is.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;

public class DataAccessUtil {

    private static final DataAccessUtil INSTANCE = new DataAccessUtil();

    protected DataAccessUtil() {
    }

    public static DataAccessUtil getInstance() {
        return INSTANCE;
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    /**
     * Rows of one table matching the criteria; a null criteria gives every row.
     */
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    public DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /**
     * Writes the pending changes of the data object: updated rows, and rows added or deleted on
     * it as well.
     */
    public DataObject update(DataObject dataObject) throws DataAccessException {
        return DataAccess.update(dataObject);
    }

    public int update(UpdateQuery updateQuery) throws DataAccessException {
        return DataAccess.update(updateQuery);
    }

    public int delete(DeleteQuery deleteQuery) throws DataAccessException {
        return DataAccess.delete(deleteQuery);
    }

    /**
     * Gives every generated key of the data object its real value without writing anything, so
     * the ids can be used before the later add or update writes the rows.
     */
    public DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        return DataAccess.fillGeneratedValues(dataObject);
    }
}
