// Replaces the record type of the maker's in-memory record store: one result row by column name.
package com.zoho.mickey.ds;

import com.adventnet.persistence.internal.Values;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Record {

    /** How a query's records are held; only IN_MEMORY is used. */
    public enum Type {
        IN_MEMORY
    }

    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

    public Record(Map<String, Object> columnValues) {
        for (Map.Entry<String, Object> e : columnValues.entrySet()) {
            values.put(e.getKey().toUpperCase(), e.getValue());
        }
    }

    public Object get(String column) {
        return values.get(column.toUpperCase());
    }

    public Long getLong(String column) {
        return Values.toLong(get(column));
    }

    public Long getAsLong(String column) {
        return getLong(column);
    }

    public String getString(String column) {
        Object v = get(column);
        return v == null ? null : v.toString();
    }

    public Boolean getBoolean(String column) {
        return Values.toBoolean(get(column));
    }

    /** The values in select order. */
    public List<Object> getValues() {
        return new ArrayList<>(values.values());
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
