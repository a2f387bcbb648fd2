// Replaces the maker's in-memory record store: records held in a list with hash indexes on the chosen
// columns; an equal-filter on an indexed column is answered from the index.
package com.zoho.mickey.ds;

import com.adventnet.persistence.internal.Values;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RecordStore {

    private final List<Record> records = new ArrayList<>();
    private final Map<String, Map<Object, List<Record>>> indexes = new HashMap<>();

    RecordStore(List<Index> indexList) {
        for (Index i : indexList) {
            indexes.put(i.getColumn().toUpperCase(), new HashMap<Object, List<Record>>());
        }
    }

    private static Object indexKey(Object v) {
        if (v instanceof Number) {
            return Values.toLong(v);
        }
        return v == null ? null : v.toString();
    }

    public synchronized void addAll(Supplier<Stream<Record>> source) {
        try (Stream<Record> s = source.get()) {
            s.forEach(r -> {
                records.add(r);
                for (Map.Entry<String, Map<Object, List<Record>>> e : indexes.entrySet()) {
                    e.getValue().computeIfAbsent(indexKey(r.get(e.getKey())), k -> new ArrayList<>()).add(r);
                }
            });
        }
    }

    private synchronized List<Record> candidates(Filter f) {
        if (f instanceof Filters.ColumnFilter) {
            Filters.ColumnFilter cf = (Filters.ColumnFilter) f;
            Map<Object, List<Record>> index = indexes.get(cf.column.toUpperCase());
            if (index != null && cf.equal) {
                List<Record> l = index.get(indexKey(cf.value));
                return l == null ? new ArrayList<Record>() : new ArrayList<>(l);
            }
        }
        return new ArrayList<>(records);
    }

    public Optional<Record> findFirst(Filter filter) {
        return candidates(filter).stream().filter(filter::test).findFirst();
    }

    public List<Record> findAll(Filter filter) {
        return candidates(filter).stream().filter(filter::test).collect(Collectors.toList());
    }

    public synchronized Stream<Record> stream() {
        return new ArrayList<>(records).stream();
    }
}
