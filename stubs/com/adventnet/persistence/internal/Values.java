// Part of the data-access framework replacement (no counterpart of its own): value conversion to the
// Java type of a metadata data type (BIGINT -> Long, INTEGER -> Integer, BOOLEAN -> Boolean, CHAR ->
// String, DATE -> java.sql.Date, DATETIME -> Timestamp), and value comparison by value across types.
package com.adventnet.persistence.internal;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.json.JSONArray;

public final class Values {

    private Values() {
    }

    /** The value as the data type's Java type; values that do not convert are returned unchanged. */
    public static Object coerce(Object v, String dataType) {
        if (v == null || dataType == null) {
            return v;
        }
        try {
            switch (dataType.toUpperCase()) {
                case "BIGINT":
                    return v instanceof Long ? v : toLong(v);
                case "INTEGER": case "INT": case "TINYINT":
                    return v instanceof Integer ? v : toInteger(v);
                case "BOOLEAN":
                    Boolean b = toBoolean(v);
                    return b == null ? v : b;
                case "DOUBLE": case "FLOAT":
                    return v instanceof Number ? (Object) ((Number) v).doubleValue() : Double.valueOf(v.toString().trim());
                case "DECIMAL":
                    return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
                case "DATE":
                    if (v instanceof java.sql.Date) {
                        return v;
                    }
                    if (v instanceof java.util.Date) {
                        return new java.sql.Date(((java.util.Date) v).getTime());
                    }
                    if (v instanceof Number) {
                        return new java.sql.Date(((Number) v).longValue());
                    }
                    return java.sql.Date.valueOf(v.toString().trim());
                case "DATETIME": case "TIMESTAMP":
                    if (v instanceof Timestamp) {
                        return v;
                    }
                    if (v instanceof java.util.Date) {
                        return new Timestamp(((java.util.Date) v).getTime());
                    }
                    if (v instanceof Number) {
                        return new Timestamp(((Number) v).longValue());
                    }
                    return Timestamp.valueOf(v.toString().trim());
                case "CHAR": case "SCHAR": case "NCHAR": case "TEXT":
                    return v instanceof String ? v : String.valueOf(v);
                default:
                    return v;
            }
        } catch (RuntimeException e) {
            return v;
        }
    }

    public static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof java.util.Date) {
            return ((java.util.Date) v).getTime();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        return s.contains(".") ? (long) Double.parseDouble(s) : Long.valueOf(s);
    }

    public static Integer toInteger(Object v) {
        Long l = toLong(v);
        return l == null ? null : l.intValue();
    }

    public static Boolean toBoolean(Object v) {
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim().toLowerCase();
        switch (s) {
            case "true": case "t": case "1": case "yes": case "y": case "on":
                return Boolean.TRUE;
            case "false": case "f": case "0": case "no": case "n": case "off":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** Arrays (also primitive), collections, JSONArrays as a list; anything else as a one-element list. */
    public static List<Object> flatten(Object v) {
        List<Object> out = new ArrayList<>();
        if (v == null) {
            out.add(null);
        } else if (v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                out.add(Array.get(v, i));
            }
        } else if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) {
                out.add(a.isNull(i) ? null : a.get(i));
            }
        } else {
            out.add(v);
        }
        return out;
    }

    public static boolean isMulti(Object v) {
        return v != null && (v.getClass().isArray() || v instanceof Collection || v instanceof JSONArray);
    }

    /** Equality by value: numbers across Integer/Long/..., numbers against numeric strings, booleans against "true". */
    public static boolean equal(Object a, Object b, boolean caseSensitive) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.equals(b)) {
            return true;
        }
        Integer c = compareOrNull(a, b, caseSensitive);
        return c != null && c == 0;
    }

    /** Comparison by value; ClassCastException-free, null when the values are not comparable. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Integer compareOrNull(Object a, Object b, boolean caseSensitive) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof java.util.Date) {
            a = ((java.util.Date) a).getTime();
        }
        if (b instanceof java.util.Date) {
            b = ((java.util.Date) b).getTime();
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = decimal(a);
            BigDecimal y = decimal(b);
            return x == null || y == null ? null : x.compareTo(y);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = toBoolean(a);
            Boolean y = toBoolean(b);
            return x == null || y == null ? null : x.compareTo(y);
        }
        if (a instanceof String || b instanceof String) {
            String x = a.toString();
            String y = b.toString();
            return caseSensitive ? x.compareTo(y) : x.compareToIgnoreCase(y);
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return null;
    }

    private static BigDecimal decimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
