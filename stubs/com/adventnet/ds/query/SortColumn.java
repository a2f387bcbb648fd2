// Replaces the data-access framework's SortColumn: an ORDER BY item.
package com.adventnet.ds.query;

import java.io.Serializable;

public class SortColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Column column;
    private final boolean ascending;
    private final boolean caseSensitive;
    private final Boolean nullsFirst;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
        this.caseSensitive = true;
        this.nullsFirst = null;
    }

    public SortColumn(String tableAlias, String columnName, boolean ascending) {
        this(Column.getColumn(tableAlias, columnName), ascending);
    }

    /** Also a case flag and whether nulls sort first. */
    public SortColumn(String tableAlias, String columnName, boolean ascending, boolean caseSensitive, boolean nullsFirst) {
        this.column = Column.getColumn(tableAlias, columnName);
        this.ascending = ascending;
        this.caseSensitive = caseSensitive;
        this.nullsFirst = nullsFirst;
    }

    public Column getColumn() {
        return column;
    }

    public boolean isAscending() {
        return ascending;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public Boolean getNullsFirst() {
        return nullsFirst;
    }

    @Override
    public String toString() {
        return column + (ascending ? " ASC" : " DESC");
    }
}
