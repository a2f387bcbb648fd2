// Replaces the filter type of the maker's in-memory record store: a predicate over records.
package com.zoho.mickey.ds;

public interface Filter {

    boolean test(Record record);

    default Filter and(Filter other) {
        return r -> test(r) && other.test(r);
    }

    default Filter or(Filter other) {
        return r -> test(r) || other.test(r);
    }

    static Filter and(Filter a, Filter b) {
        return a.and(b);
    }
}
