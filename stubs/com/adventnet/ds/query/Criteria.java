// Replaces the data-access framework's Criteria: a leaf (column, value, comparator code, case flag) or an
// AND/OR node over two criteria. and()/or() return a new node and leave the receiver unchanged.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Criteria implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private static final Pattern LEAF = Pattern.compile(
            "^\\(*\\s*(\\w+)\\.(\\w+)\\s*(=|!=|<>|>=|<=|>|<|NOT IN|IN|NOT LIKE|LIKE)\\s*(.*?)\\s*\\)*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    private Criteria left;
    private Criteria right;
    private String operator;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this(column, value, comparator);
        this.caseSensitive = caseSensitive;
    }

    /** Parses the single-comparison form that toString() prints, e.g. "(Table.COL = 5)". */
    public Criteria(String text) {
        Matcher m = LEAF.matcher(text == null ? "" : text.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Unsupported criteria string: " + text);
        }
        this.column = Column.getColumn(m.group(1), m.group(2));
        String op = m.group(3).toUpperCase();
        String v = m.group(4).trim();
        switch (op) {
            case "=": comparator = QueryConstants.EQUAL; break;
            case "!=": case "<>": comparator = QueryConstants.NOT_EQUAL; break;
            case ">=": comparator = QueryConstants.GREATER_EQUAL; break;
            case ">": comparator = QueryConstants.GREATER_THAN; break;
            case "<=": comparator = QueryConstants.LESS_EQUAL; break;
            case "<": comparator = QueryConstants.LESS_THAN; break;
            case "IN": comparator = QueryConstants.IN; break;
            case "NOT IN": comparator = QueryConstants.NOT_IN; break;
            case "LIKE": comparator = QueryConstants.LIKE; break;
            default: comparator = QueryConstants.NOT_LIKE; break;
        }
        if (comparator == QueryConstants.IN || comparator == QueryConstants.NOT_IN) {
            String inner = v.replaceAll("^\\(|\\)$", "");
            String[] parts = inner.isEmpty() ? new String[0] : inner.split("\\s*,\\s*");
            for (int i = 0; i < parts.length; i++) {
                parts[i] = unquote(parts[i]);
            }
            value = parts;
        } else {
            value = "NULL".equalsIgnoreCase(v) ? null : unquote(v);
        }
    }

    private static String unquote(String s) {
        if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'")) {
            return s.substring(1, s.length() - 1).replace("''", "'");
        }
        return s;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria(this, "AND", other);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Criteria other) {
        return other == null ? this : new Criteria(this, "OR", other);
    }

    public Criteria or(Column column, Object value, int comparator) {
        return or(new Criteria(column, value, comparator));
    }

    public Criteria getLeftCriteria() {
        return left;
    }

    public Criteria getRightCriteria() {
        return right;
    }

    /** "AND" or "OR" on a compound node, null on a leaf. */
    public String getOperator() {
        return operator;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    @Override
    public Criteria clone() {
        try {
            Criteria c = (Criteria) super.clone();
            c.left = left == null ? null : left.clone();
            c.right = right == null ? null : right.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        if (operator != null) {
            return "(" + left + " " + operator + " " + right + ")";
        }
        String v;
        if (value == null) {
            v = "NULL";
        } else if (value.getClass().isArray()) {
            StringBuilder sb = new StringBuilder("(");
            for (int i = 0; i < Array.getLength(value); i++) {
                sb.append(i > 0 ? "," : "").append(literal(Array.get(value, i)));
            }
            v = sb.append(')').toString();
        } else {
            v = literal(value);
        }
        return "(" + column + " " + opText() + " " + v + ")";
    }

    private static String literal(Object o) {
        if (o instanceof String) {
            return "'" + ((String) o).replace("'", "''") + "'";
        }
        return String.valueOf(o);
    }

    private String opText() {
        switch (comparator) {
            case QueryConstants.EQUAL: return "=";
            case QueryConstants.NOT_EQUAL: return "!=";
            case QueryConstants.LIKE: return "LIKE";
            case QueryConstants.NOT_LIKE: return "NOT LIKE";
            case QueryConstants.GREATER_EQUAL: return ">=";
            case QueryConstants.GREATER_THAN: return ">";
            case QueryConstants.LESS_EQUAL: return "<=";
            case QueryConstants.LESS_THAN: return "<";
            case QueryConstants.IN: return "IN";
            case QueryConstants.NOT_IN: return "NOT IN";
            default: return "OP" + comparator;
        }
    }
}
