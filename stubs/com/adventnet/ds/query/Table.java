// Replaces the data-access framework's Table: a table name with an alias (the name when none is given).
package com.adventnet.ds.query;

import java.io.Serializable;

public class Table implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    String tableName;
    String tableAlias;

    public Table(String tableName) {
        this(tableName, tableName);
    }

    public Table(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias == null ? tableName : tableAlias;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public static Table getTable(String tableName, String tableAlias) {
        return new Table(tableName, tableAlias);
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Table) || o.getClass() != getClass()) {
            return false;
        }
        Table t = (Table) o;
        return Column.eqIgnoreCase(tableName, t.tableName) && Column.eqIgnoreCase(tableAlias, t.tableAlias);
    }

    @Override
    public int hashCode() {
        return (tableAlias == null ? 0 : tableAlias.toLowerCase().hashCode());
    }

    @Override
    public Table clone() {
        try {
            return (Table) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return tableName.equals(tableAlias) ? tableName : tableName + " " + tableAlias;
    }
}
