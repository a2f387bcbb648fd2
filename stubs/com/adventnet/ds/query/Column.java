// Replaces the data-access framework's Column: a table column (by table alias), "*", or an aggregate of
// one (count/distinct/maximum). toString() is "Table.COLUMN". Function columns keep their own
// table alias/column name as the place their value goes in a DataObject.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

public class Column implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    String tableAlias;
    String columnName;
    String columnAlias;
    int type = Types.OTHER;
    /** COUNT, MAX or DISTINCT applied to {@link #inner}; null for a plain column. */
    String aggregate;
    Column inner;

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this(tableAlias, columnName);
        this.columnAlias = columnAlias;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    public static Function createFunction(String name, Object[] args) {
        return new Function(name, args);
    }

    private Column aggregate(String name) {
        Column c = new Column(tableAlias, columnName);
        c.aggregate = name;
        c.inner = this;
        c.type = "COUNT".equals(name) ? Types.INTEGER : type;
        return c;
    }

    public Column count() {
        return aggregate("COUNT");
    }

    public Column distinct() {
        return aggregate("DISTINCT");
    }

    public Column maximum() {
        return aggregate("MAX");
    }

    public String getAggregate() {
        return aggregate;
    }

    public Column getInnerColumn() {
        return inner;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    private ColumnDefinition definition() {
        if (tableAlias == null || columnName == null) {
            return null;
        }
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableAlias);
        return td == null ? null : td.getColumnDefinitionByName(columnName);
    }

    /** The column's position (1-based) in its table's definition, as ColumnDefinition.index(). */
    public Integer getColumnIndex() {
        ColumnDefinition cd = definition();
        return cd == null ? null : cd.index();
    }

    /** The metadata type name (BIGINT, INTEGER, CHAR, BOOLEAN, ...), null when not a defined column. */
    public String getDataType() {
        ColumnDefinition cd = definition();
        return cd == null ? null : cd.getDataType();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        Column c = (Column) o;
        return eqIgnoreCase(tableAlias, c.tableAlias) && eqIgnoreCase(columnName, c.columnName)
                && Objects.equals(columnAlias, c.columnAlias) && Objects.equals(aggregate, c.aggregate)
                && Objects.equals(inner, c.inner);
    }

    static boolean eqIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableAlias == null ? null : tableAlias.toLowerCase(),
                columnName == null ? null : columnName.toLowerCase(), columnAlias, aggregate);
    }

    @Override
    public Column clone() {
        try {
            Column c = (Column) super.clone();
            if (inner != null) {
                c.inner = inner.clone();
            }
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        String plain = (tableAlias == null ? "" : tableAlias + ".") + columnName;
        return aggregate == null ? plain : aggregate + "(" + inner + ")";
    }
}
