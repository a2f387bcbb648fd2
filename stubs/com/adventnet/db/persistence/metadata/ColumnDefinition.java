// Replaces the data-access framework's ColumnDefinition: one column of a table as the schema file
// defines it. Data types: BIGINT, INTEGER, BOOLEAN, CHAR (VARCHAR/TEXT), DATE, DATETIME, DOUBLE, DECIMAL.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class ColumnDefinition implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String tableName;
    private String columnName;
    private String dataType;
    private int maxLength = -1;
    private boolean nullable = true;
    private String defaultValue;
    private UniqueValueGeneration uniqueValueGeneration;
    private boolean key;
    private int index;

    public ColumnDefinition() {
    }

    public ColumnDefinition(String columnName, String dataType, int maxLength, String defaultValue, boolean nullable) {
        this.columnName = columnName;
        this.dataType = dataType;
        this.maxLength = maxLength;
        this.defaultValue = defaultValue;
        this.nullable = nullable;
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

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    /** The default as SQL text (e.g. 'x', 0, true), or null. */
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public UniqueValueGeneration getUniqueValueGeneration() {
        return uniqueValueGeneration;
    }

    public void setUniqueValueGeneration(UniqueValueGeneration uniqueValueGeneration) {
        this.uniqueValueGeneration = uniqueValueGeneration;
    }

    /** True when the column is part of the primary key. */
    public boolean isKey() {
        return key;
    }

    public void setKey(boolean key) {
        this.key = key;
    }

    /** 1-based position in the table. */
    public int index() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public ColumnDefinition clone() {
        try {
            ColumnDefinition c = (ColumnDefinition) super.clone();
            if (uniqueValueGeneration != null) {
                c.uniqueValueGeneration = new UniqueValueGeneration(uniqueValueGeneration.getGeneratorName());
            }
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return tableName + "." + columnName + " " + dataType;
    }
}
