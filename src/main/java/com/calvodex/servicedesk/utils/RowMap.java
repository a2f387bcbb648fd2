package com.calvodex.servicedesk.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a query result as a map from column alias to value (built by HashDSTransformer). A key is
 * matched ignoring case when the exact key is absent, since the database may hand back aliases in
 * another case than the query wrote them.
 */
public class RowMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    public RowMap() {
        super();
    }

    @Override
    public V get(Object key) {
        V value = super.get(key);
        if (value == null && key instanceof String && !super.containsKey(key)) {
            for (Map.Entry<K, V> entry : entrySet()) {
                if (entry.getKey() instanceof String && ((String) entry.getKey()).equalsIgnoreCase((String) key)) {
                    return entry.getValue();
                }
            }
        }
        return value;
    }

    public Long getLong(String key) {
        Object value = get(key);
        if (value == null) {
            return null;
        }
        return (value instanceof Number) ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString().trim());
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public Boolean getBoolean(String key) {
        Object value = get(key);
        if (value == null) {
            return null;
        }
        return (value instanceof Boolean) ? (Boolean) value : Boolean.valueOf(value.toString().trim());
    }
}
