// Replaces the data-access framework's TableDefinition: a table's columns, primary key, unique keys and
// foreign keys as the schema file (or a run-time creation) defines them. Names keep the code's
// spelling and are looked up without regard to case.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TableDefinition implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String tableName;
    private ArrayList<ColumnDefinition> columns = new ArrayList<>();
    private PrimaryKeyDefinition primaryKey = new PrimaryKeyDefinition();
    private ArrayList<ForeignKeyDefinition> foreignKeys = new ArrayList<>();
    private ArrayList<UniqueKeyDefinition> uniqueKeys = new ArrayList<>();

    public TableDefinition(String tableName) {
        this.tableName = tableName;
        primaryKey.setTableName(tableName);
        primaryKey.setName(tableName + "_PK");
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void addColumnDefinition(ColumnDefinition cd) {
        cd.setTableName(tableName);
        columns.add(cd);
        cd.setIndex(columns.size());
    }

    public void removeColumnDefinition(String columnName) {
        ColumnDefinition cd = getColumnDefinitionByName(columnName);
        if (cd != null) {
            columns.remove(cd);
            for (int i = 0; i < columns.size(); i++) {
                columns.get(i).setIndex(i + 1);
            }
        }
    }

    public List<ColumnDefinition> getColumnList() {
        return columns;
    }

    public List<String> getColumnNames() {
        List<String> names = new ArrayList<>();
        for (ColumnDefinition cd : columns) {
            names.add(cd.getColumnName());
        }
        return names;
    }

    public int columnCount() {
        return columns.size();
    }

    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        for (ColumnDefinition cd : columns) {
            if (cd.getColumnName().equalsIgnoreCase(columnName)) {
                return cd;
            }
        }
        return null;
    }

    public boolean hasColumn(String columnName) {
        return getColumnDefinitionByName(columnName) != null;
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public List<ForeignKeyDefinition> getForeignKeyList() {
        return foreignKeys;
    }

    public ForeignKeyDefinition getForeignKeyDefinitionByName(String name) {
        for (ForeignKeyDefinition fk : foreignKeys) {
            if (fk.getName() != null && fk.getName().equalsIgnoreCase(name)) {
                return fk;
            }
        }
        return null;
    }

    public List<UniqueKeyDefinition> getUniqueKeys() {
        return uniqueKeys;
    }

    @Override
    public TableDefinition clone() {
        try {
            TableDefinition t = (TableDefinition) super.clone();
            t.columns = new ArrayList<>();
            for (ColumnDefinition cd : columns) {
                t.columns.add(cd.clone());
            }
            t.primaryKey = new PrimaryKeyDefinition();
            t.primaryKey.setName(primaryKey.getName());
            t.primaryKey.setTableName(primaryKey.getTableName());
            t.primaryKey.getColumnList().addAll(primaryKey.getColumnList());
            t.foreignKeys = new ArrayList<>();
            for (ForeignKeyDefinition fk : foreignKeys) {
                t.foreignKeys.add(fk.clone());
            }
            t.uniqueKeys = new ArrayList<>();
            for (UniqueKeyDefinition uk : uniqueKeys) {
                UniqueKeyDefinition c = new UniqueKeyDefinition();
                c.setName(uk.getName());
                c.getColumns().addAll(uk.getColumns());
                t.uniqueKeys.add(c);
            }
            return t;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return tableName + getColumnNames();
    }
}
