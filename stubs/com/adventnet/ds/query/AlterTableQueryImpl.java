// Replaces the data-access framework's AlterTableQueryImpl: one schema change of a table, run by
// DataAccess.alterTable. Operation codes: 1 add column, 3 drop column, 7 drop constraint.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;

public class AlterTableQueryImpl {

    public static final int ADD_COLUMN = 1;
    public static final int DELETE_COLUMN = 3;
    public static final int DELETE_CONSTRAINT = 7;

    private final String tableName;
    private final int operationType;
    private String columnName;
    private String constraintName;
    private ColumnDefinition columnDefinition;

    public AlterTableQueryImpl(String tableName, int operationType) {
        this.tableName = tableName;
        this.operationType = operationType;
    }

    public AlterTableQueryImpl(String tableName, String columnName, int operationType) {
        this(tableName, operationType);
        this.columnName = columnName;
    }

    /** For ADD_COLUMN. */
    public AlterTableQueryImpl(String tableName, ColumnDefinition columnDefinition) {
        this(tableName, columnDefinition.getColumnName(), ADD_COLUMN);
        this.columnDefinition = columnDefinition;
    }

    public String getTableName() {
        return tableName;
    }

    public int getOperationType() {
        return operationType;
    }

    public String getColumnName() {
        return columnName;
    }

    public ColumnDefinition getColumnDefinition() {
        return columnDefinition;
    }

    public String getConstraintName() {
        return constraintName;
    }

    public void setConstraintName(String constraintName) {
        this.constraintName = constraintName;
    }
}
