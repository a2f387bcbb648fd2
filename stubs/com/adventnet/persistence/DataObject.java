// Replaces the data-access framework's DataObject: rows grouped by table name or alias, read with
// in-memory criteria (also across related tables), and the pending inserts/updates/deletes that
// DataAccess writes.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public interface DataObject extends Cloneable {

    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    void deleteRow(Row row) throws DataAccessException;

    void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

    /** Sets the column on every row of the table and marks them updated. */
    void set(String tableName, String columnName, Object value) throws DataAccessException;

    void append(DataObject other) throws DataAccessException;

    boolean containsTable(String tableName) throws DataAccessException;

    boolean isEmpty() throws DataAccessException;

    int size(String tableName) throws DataAccessException;

    List<String> getTableNames() throws DataAccessException;

    Iterator<Row> getRows(String tableName) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Criteria criteria, Join join) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Row related) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Row related, Join join) throws DataAccessException;

    Stream<Row> getRowsAsStream(String tableName) throws DataAccessException;

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    Row getRow(String tableName, Row related) throws DataAccessException;

    Row getRow(String tableName, Row related, Join join) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    Object getFirstValue(String tableName, int columnIndex) throws DataAccessException;

    Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

    Object getValue(String tableName, int columnIndex, Criteria criteria) throws DataAccessException;

    DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException;

    DataObject getDataObject(List<String> tableNames, Row row) throws DataAccessException;

    /** The stored row with the same table and primary key values, or null. */
    Row findRow(Row row) throws DataAccessException;

    void sortRows(String tableName, SortColumn[] sortColumns) throws DataAccessException;

    List<ActionInfo> getOperations() throws DataAccessException;

    Object clone();
}
