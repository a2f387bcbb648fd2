// Part of the data-access framework replacement: the placeholder a new Row holds in a generated key column
// until DataAccess assigns the real value (every copy of the same placeholder gets the same Long).
package com.adventnet.persistence;

import java.io.Serializable;

final class UniqueValueHolder implements Serializable {

    private static final long serialVersionUID = 1L;

    final String table;
    final String column;

    UniqueValueHolder(String table, String column) {
        this.table = table;
        this.column = column;
    }

    @Override
    public String toString() {
        return "UVH@" + table + "." + column + "@" + Integer.toHexString(System.identityHashCode(this));
    }
}
