// Replaces the data-access framework's UnionQueryImpl: left UNION [ALL] right.
package com.adventnet.ds.query;

public class UnionQueryImpl implements Query {

    private static final long serialVersionUID = 1L;

    private final Query leftQuery;
    private final Query rightQuery;
    private final boolean retainDuplicates;

    public UnionQueryImpl(Query leftQuery, Query rightQuery, boolean retainDuplicates) {
        this.leftQuery = leftQuery;
        this.rightQuery = rightQuery;
        this.retainDuplicates = retainDuplicates;
    }

    public Query getLeftQuery() {
        return leftQuery;
    }

    public Query getRightQuery() {
        return rightQuery;
    }

    public boolean isRetainDuplicates() {
        return retainDuplicates;
    }

    @Override
    public String toString() {
        return "(" + leftQuery + ") UNION" + (retainDuplicates ? " ALL" : "") + " (" + rightQuery + ")";
    }
}
