// Replaces the data-access framework's DerivedColumn: a sub-query used as a Criteria value
// (col IN (sub), col NOT IN (sub), col = (sub)).
package com.adventnet.ds.query;

public class DerivedColumn extends Column {

    private static final long serialVersionUID = 1L;

    private final Query subQuery;

    public DerivedColumn(String columnName, Query subQuery) {
        super(null, columnName);
        this.subQuery = subQuery;
    }

    public Query getSubQuery() {
        return subQuery;
    }

    @Override
    public String toString() {
        return "(" + subQuery + ")";
    }
}
