// Replaces the data-access framework's DerivedTable: a sub-query joined under an alias.
package com.adventnet.ds.query;

public class DerivedTable extends Table {

    private static final long serialVersionUID = 1L;

    private final Query subQuery;

    public DerivedTable(String alias, Query subQuery) {
        super(alias, alias);
        this.subQuery = subQuery;
    }

    public Query getSubQuery() {
        return subQuery;
    }

    @Override
    public boolean equals(Object o) {
        return o == this;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return "(" + subQuery + ") " + getTableAlias();
    }
}
