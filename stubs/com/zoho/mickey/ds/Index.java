// Replaces the index type of the maker's in-memory record store: a hash index on one column.
package com.zoho.mickey.ds;

public class Index {

    private final String column;
    private final boolean unique;

    Index(String column, boolean unique) {
        this.column = column;
        this.unique = unique;
    }

    public String getColumn() {
        return column;
    }

    public boolean isUnique() {
        return unique;
    }
}
