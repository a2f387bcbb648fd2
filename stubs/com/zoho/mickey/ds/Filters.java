// Replaces the filter factory of the maker's in-memory record store (values compared by value across types).
package com.zoho.mickey.ds;

import com.adventnet.persistence.internal.Values;

public final class Filters {

    private Filters() {
    }

    public static Filter equal(String column, Object value) {
        return new ColumnFilter(column, value, true);
    }

    public static Filter notEqual(String column, Object value) {
        return new ColumnFilter(column, value, false);
    }

    /** Column filters are also what an index answers. */
    static final class ColumnFilter implements Filter {
        final String column;
        final Object value;
        final boolean equal;

        ColumnFilter(String column, Object value, boolean equal) {
            this.column = column;
            this.value = value;
            this.equal = equal;
        }

        public boolean test(Record r) {
            return Values.equal(r.get(column), value, true) == equal;
        }
    }
}
