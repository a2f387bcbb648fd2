// Stands in for the SQL translator's com.adventnet.swissqlapi.sql.statement.select.TableColumn: a column
// reference of a statement, "table.column" (table being a table name or alias) or a bare "column".
package com.adventnet.swissqlapi.sql.statement.select;

public class TableColumn {

    private String tableName;
    private String columnName;

    public TableColumn() {
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    @Override
    public String toString() {
        return tableName == null ? String.valueOf(columnName) : tableName + "." + columnName;
    }
}
