/*
 * The application's read and write entry to the database for the current helpdesk. Each call is
 * handed to the persistence framework (DataAccess) as it is; access across all helpdesks goes
 * through SDPersistenceBeanUtil instead. A data object passed to add or update comes back with
 * the generated keys filled in.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;

import java.util.List;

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

    /**
     * Rows of the first table matching the criteria, together with their related rows in the
     * other tables, joined along the foreign keys between them.
     */
    public DataObject get(List<String> tableNames, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableNames, criteria);
    }

    public DataObject constructDataObject() {
        return new WritableDataObject();
    }

    public DataObject add(DataObject dataObject) throws DataAccessException {
        return DataAccess.add(dataObject);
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

    /**
     * Deletes the rows of the criteria column's table that match it.
     */
    public int delete(Criteria criteria) throws DataAccessException {
        return DataAccess.delete(criteria);
    }

    /**
     * Creates the table of the definition (for example a per-portal copy) under the given module
     * and registers it with the schema metadata.
     */
    public void createTable(String moduleName, TableDefinition tableDefinition) throws DataAccessException {
        DataAccess.createTable(moduleName, tableDefinition);
    }
}
