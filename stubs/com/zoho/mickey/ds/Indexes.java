// Replaces the index factory of the maker's in-memory record store.
package com.zoho.mickey.ds;

public final class Indexes {

    private Indexes() {
    }

    public static Index createNonUniqueIndex(String column) {
        return new Index(column, false);
    }
}
