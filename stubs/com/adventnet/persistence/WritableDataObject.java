// Replaces the data-access framework's WritableDataObject, the DataObject implementation (see DataObject).
// Rows of other tables are related through the joins of the query that filled the object, else through
// the foreign keys of the table definitions.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.internal.Values;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Holds rows in memory, grouped in insertion order under the lowercased table name, and records
 * the pending insert, update and delete actions as a list of ActionInfo entries: addRow and
 * updateRow queue a row at most once per kind, and deleteRow drops a row's queued actions, queuing
 * no delete when a never-loaded row had a pending insert. clearOperations then marks every row
 * clean. Criteria are evaluated here in memory through matches and leaf, and rows of another table
 * are reached by related, a breadth-first search over edges built from the stored joins (with any
 * extra join first), from column equalities in their criteria, and from foreign keys between the
 * tables present; it then filters each hop's rows by equal key values.
 */
public class WritableDataObject implements DataObject {

    private LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<>();
    private List<ActionInfo> operations = new ArrayList<>();
    private List<Join> joins = new ArrayList<>();

    public WritableDataObject() {
    }

    private static String key(String tableName) {
        return tableName.toLowerCase();
    }

    private List<Row> rows(String tableName) {
        List<Row> l = tables.get(key(tableName));
        return l == null ? Collections.<Row>emptyList() : l;
    }

    /** Adds a row read from the database (no pending operation). */
    void addLoadedRow(Row row) {
        tables.computeIfAbsent(key(row.getTableName()), k -> new ArrayList<>()).add(row);
    }

    void setJoins(List<Join> queryJoins) {
        joins = new ArrayList<>(queryJoins);
    }

    List<Join> getJoins() {
        return joins;
    }

    /** Every row, tables in order of appearance. */
    List<Row> allRows() {
        List<Row> out = new ArrayList<>();
        for (List<Row> l : tables.values()) {
            out.addAll(l);
        }
        return out;
    }

    /** Drops the pending operations after they were written. */
    void clearOperations() {
        for (ActionInfo ai : operations) {
            ai.getValue().markClean();
        }
        for (Row r : allRows()) {
            r.markClean();
        }
        operations.clear();
    }

    private static boolean containsRow(List<Row> l, Row row) {
        for (Row r : l) {
            if (r == row) {
                return true;
            }
        }
        return false;
    }

    public void addRow(Row row) {
        List<Row> l = tables.computeIfAbsent(key(row.getTableName()), k -> new ArrayList<>());
        if (!containsRow(l, row)) {
            l.add(row);
        }
        row.operationIndex = Row.OPERATION_ADD;
        operations.add(new ActionInfo(row, Row.OPERATION_ADD));
    }

    public void updateRow(Row row) {
        List<Row> l = tables.computeIfAbsent(key(row.getTableName()), k -> new ArrayList<>());
        if (!containsRow(l, row)) {
            l.add(row);
        }
        if (row.operationIndex == Row.OPERATION_ADD) {
            for (ActionInfo ai : operations) {
                if (ai.getValue() == row) {
                    return;
                }
            }
            operations.add(new ActionInfo(row, Row.OPERATION_ADD));
            return;
        }
        for (ActionInfo ai : operations) {
            if (ai.getValue() == row && ai.getOperation() == Row.OPERATION_UPDATE) {
                return;
            }
        }
        row.operationIndex = Row.OPERATION_UPDATE;
        operations.add(new ActionInfo(row, Row.OPERATION_UPDATE));
    }

    public void deleteRow(Row row) {
        List<Row> l = tables.get(key(row.getTableName()));
        if (l != null) {
            l.removeIf(r -> r == row);
            if (l.isEmpty()) {
                tables.remove(key(row.getTableName()));
            }
        }
        boolean pendingInsert = false;
        for (Iterator<ActionInfo> it = operations.iterator(); it.hasNext();) {
            ActionInfo ai = it.next();
            if (ai.getValue() == row) {
                pendingInsert |= ai.getOperation() == Row.OPERATION_ADD;
                it.remove();
            }
        }
        if (pendingInsert && !row.isLoaded()) {
            row.operationIndex = Row.OPERATION_NONE;
            return;
        }
        row.operationIndex = Row.OPERATION_DELETE;
        operations.add(new ActionInfo(row, Row.OPERATION_DELETE));
    }

    public void deleteRows(String tableName, Criteria criteria) {
        for (Row r : select(tableName, criteria, null)) {
            deleteRow(r);
        }
    }

    public void set(String tableName, String columnName, Object value) {
        for (Row r : new ArrayList<>(rows(tableName))) {
            r.set(columnName, value);
            updateRow(r);
        }
    }

    public void append(DataObject other) {
        WritableDataObject o = (WritableDataObject) other;
        for (Row r : o.allRows()) {
            List<Row> l = tables.computeIfAbsent(key(r.getTableName()), k -> new ArrayList<>());
            if (!containsRow(l, r)) {
                l.add(r);
            }
        }
        operations.addAll(o.operations);
        for (Join j : o.joins) {
            if (!joins.contains(j)) {
                joins.add(j);
            }
        }
    }

    public boolean containsTable(String tableName) {
        return tableName != null && !rows(tableName).isEmpty();
    }

    public boolean isEmpty() {
        for (List<Row> l : tables.values()) {
            if (!l.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public int size(String tableName) {
        return rows(tableName).size();
    }

    public List<String> getTableNames() {
        List<String> out = new ArrayList<>();
        for (List<Row> l : tables.values()) {
            if (!l.isEmpty()) {
                out.add(l.get(0).getTableName());
            }
        }
        return out;
    }

    public Iterator<Row> getRows(String tableName) {
        return new ArrayList<>(rows(tableName)).iterator();
    }

    public Iterator<Row> getRows(String tableName, Criteria criteria) {
        return select(tableName, criteria, null).iterator();
    }

    public Iterator<Row> getRows(String tableName, Criteria criteria, Join join) {
        return select(tableName, criteria, join).iterator();
    }

    public Iterator<Row> getRows(String tableName, Row related) {
        return related(related, tableName, null).iterator();
    }

    public Iterator<Row> getRows(String tableName, Row related, Join join) {
        return related(related, tableName, join).iterator();
    }

    public Stream<Row> getRowsAsStream(String tableName) {
        return new ArrayList<>(rows(tableName)).stream();
    }

    public Row getRow(String tableName) {
        List<Row> l = rows(tableName);
        return l.isEmpty() ? null : l.get(0);
    }

    public Row getRow(String tableName, Criteria criteria) {
        List<Row> l = select(tableName, criteria, null);
        return l.isEmpty() ? null : l.get(0);
    }

    public Row getRow(String tableName, Row related) {
        List<Row> l = related(related, tableName, null);
        return l.isEmpty() ? null : l.get(0);
    }

    public Row getRow(String tableName, Row related, Join join) {
        List<Row> l = related(related, tableName, join);
        return l.isEmpty() ? null : l.get(0);
    }

    public Row getFirstRow(String tableName) {
        return getRow(tableName);
    }

    public Object getFirstValue(String tableName, String columnName) {
        Row r = getRow(tableName);
        return r == null ? null : r.get(columnName);
    }

    public Object getFirstValue(String tableName, int columnIndex) {
        Row r = getRow(tableName);
        return r == null ? null : r.get(columnIndex);
    }

    public Object getValue(String tableName, String columnName, Criteria criteria) {
        Row r = getRow(tableName, criteria);
        return r == null ? null : r.get(columnName);
    }

    public Object getValue(String tableName, int columnIndex, Criteria criteria) {
        Row r = getRow(tableName, criteria);
        return r == null ? null : r.get(columnIndex);
    }

    public DataObject getDataObject(String tableName, Criteria criteria) {
        WritableDataObject d = new WritableDataObject();
        d.joins = new ArrayList<>(joins);
        for (Row r : select(tableName, criteria, null)) {
            d.addLoadedRow(r);
        }
        return d;
    }

    public DataObject getDataObject(List<String> tableNames, Row row) {
        WritableDataObject d = new WritableDataObject();
        d.joins = new ArrayList<>(joins);
        d.addLoadedRow(row);
        for (String t : tableNames) {
            if (!t.equalsIgnoreCase(row.getTableName())) {
                for (Row r : related(row, t, null)) {
                    d.addLoadedRow(r);
                }
            }
        }
        return d;
    }

    public Row findRow(Row row) {
        List<String> pk = row.getPKColumns();
        for (Row r : rows(row.getTableName())) {
            if (r == row) {
                return r;
            }
            if (!pk.isEmpty()) {
                List<Object> a = r.values(pk, false);
                List<Object> b = row.values(pk, false);
                boolean same = true;
                for (int i = 0; i < a.size() && same; i++) {
                    same = Values.equal(a.get(i), b.get(i), true);
                }
                if (same) {
                    return r;
                }
            }
        }
        return null;
    }

    public void sortRows(String tableName, final SortColumn[] sortColumns) {
        List<Row> l = tables.get(key(tableName));
        if (l == null) {
            return;
        }
        l.sort((x, y) -> {
            for (SortColumn s : sortColumns) {
                Object a = x.get(s.getColumn().getColumnName());
                Object b = y.get(s.getColumn().getColumnName());
                int c;
                if (a == null || b == null) {
                    c = a == b ? 0 : a == null ? 1 : -1;
                } else {
                    Integer cmp = Values.compareOrNull(a, b, s.isCaseSensitive());
                    c = cmp == null ? 0 : cmp;
                }
                if (c != 0) {
                    return s.isAscending() ? c : -c;
                }
            }
            return 0;
        });
    }

    public List<ActionInfo> getOperations() {
        return new ArrayList<>(operations);
    }

    @Override
    public Object clone() {
        WritableDataObject d = new WritableDataObject();
        IdentityHashMap<Row, Row> copies = new IdentityHashMap<>();
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            List<Row> l = new ArrayList<>();
            for (Row r : e.getValue()) {
                Row c = r.clone();
                copies.put(r, c);
                l.add(c);
            }
            d.tables.put(e.getKey(), l);
        }
        for (ActionInfo ai : operations) {
            Row c = copies.get(ai.getValue());
            if (c == null) {
                c = ai.getValue().clone();
                copies.put(ai.getValue(), c);
            }
            d.operations.add(new ActionInfo(c, ai.getOperation()));
        }
        d.joins = new ArrayList<>(joins);
        return d;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<DO");
        for (List<Row> l : tables.values()) {
            for (Row r : l) {
                sb.append("\n  ").append(r);
            }
        }
        return sb.append("\n>").toString();
    }

    // ---- in-memory criteria and relations ----

    private List<Row> select(String tableName, Criteria criteria, Join extra) {
        List<Row> out = new ArrayList<>();
        for (Row r : rows(tableName)) {
            if (criteria == null || matches(criteria, r, extra)) {
                out.add(r);
            }
        }
        return out;
    }

    private boolean matches(Criteria c, Row r, Join extra) {
        if (c.getOperator() != null) {
            boolean left = matches(c.getLeftCriteria(), r, extra);
            if ("AND".equals(c.getOperator())) {
                return left && matches(c.getRightCriteria(), r, extra);
            }
            return left || matches(c.getRightCriteria(), r, extra);
        }
        if (c.getValue() instanceof DerivedColumn) {
            throw new IllegalArgumentException("Sub-query criteria cannot be evaluated in a DataObject: " + c);
        }
        List<Object> actual = values(c.getColumn(), r, extra);
        List<Object> others = c.getValue() instanceof Column ? values((Column) c.getValue(), r, extra) : null;
        for (Object a : actual) {
            if (others == null) {
                if (leaf(a, c.getValue(), c.getComparator(), c.isCaseSensitive())) {
                    return true;
                }
            } else {
                for (Object o : others) {
                    if (leaf(a, o, c.getComparator(), c.isCaseSensitive())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private List<Object> values(Column col, Row r, Join extra) {
        List<Object> out = new ArrayList<>();
        String alias = col.getTableAlias();
        if (alias == null || alias.equalsIgnoreCase(r.getTableName())
                || (alias.equalsIgnoreCase(r.getOriginalTableName()) && !tables.containsKey(key(alias)))) {
            out.add(r.get(col.getColumnName()));
            return out;
        }
        for (Row o : related(r, alias, extra)) {
            out.add(o.get(col.getColumnName()));
        }
        if (out.isEmpty()) {
            out.add(null);
        }
        return out;
    }

    static boolean leaf(Object a, Object v, int cmp, boolean cs) {
        switch (cmp) {
            case 0:
                if (Values.isMulti(v)) {
                    return member(a, v, cs);
                }
                return v == null ? a == null : Values.equal(a, v, cs);
            case 1:
                if (Values.isMulti(v)) {
                    return !member(a, v, cs);
                }
                return v == null ? a != null : !Values.equal(a, v, cs);
            case 8:
                return member(a, v, cs);
            case 9:
                return a != null && !member(a, v, cs);
            case 2: case 3: {
                if (a == null || v == null) {
                    return false;
                }
                String[] parts = v.toString().split("\\*", -1);
                StringBuilder regex = new StringBuilder();
                for (int i = 0; i < parts.length; i++) {
                    regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
                }
                boolean m = Pattern.compile(regex.toString(), cs ? Pattern.DOTALL : Pattern.DOTALL | Pattern.CASE_INSENSITIVE)
                        .matcher(a.toString()).matches();
                return cmp == 2 ? m : !m;
            }
            case 10: case 11: case 12: {
                if (a == null || v == null) {
                    return false;
                }
                String s = cs ? a.toString() : a.toString().toLowerCase();
                String p = cs ? v.toString() : v.toString().toLowerCase();
                return cmp == 10 ? s.startsWith(p) : cmp == 11 ? s.endsWith(p) : s.contains(p);
            }
            case 4: case 5: case 6: case 7: {
                Integer c = Values.compareOrNull(a, v, cs);
                if (c == null) {
                    return false;
                }
                return cmp == 4 ? c >= 0 : cmp == 5 ? c > 0 : cmp == 6 ? c <= 0 : c < 0;
            }
            case 14: case 15: {
                List<Object> range = Values.flatten(v);
                Integer lo = Values.compareOrNull(a, range.get(0), cs);
                Integer hi = Values.compareOrNull(a, range.get(1), cs);
                boolean in = lo != null && hi != null && lo >= 0 && hi <= 0;
                return cmp == 14 ? in : a != null && !in;
            }
            default:
                throw new IllegalArgumentException("Unsupported comparator " + cmp);
        }
    }

    private static boolean member(Object a, Object list, boolean cs) {
        for (Object o : Values.flatten(list)) {
            if (o == null ? a == null : Values.equal(a, o, cs)) {
                return true;
            }
        }
        return false;
    }

    /** A relation: columns of table alias a equal columns of table alias b. */
    private static final class Edge {
        final String a;
        final List<String> aCols;
        final String b;
        final List<String> bCols;

        Edge(String a, List<String> aCols, String b, List<String> bCols) {
            this.a = a.toLowerCase();
            this.aCols = aCols;
            this.b = b.toLowerCase();
            this.bCols = bCols;
        }
    }

    private List<Edge> edges(Join extra) {
        List<Edge> out = new ArrayList<>();
        List<Join> all = new ArrayList<>(joins);
        if (extra != null) {
            all.add(0, extra);
        }
        for (Join j : all) {
            if (j.getBaseTableColumns() != null) {
                List<String> a = new ArrayList<>();
                List<String> b = new ArrayList<>();
                Collections.addAll(a, j.getBaseTableColumns());
                Collections.addAll(b, j.getReferencedTableColumns());
                out.add(new Edge(j.getBaseTableAlias(), a, j.getReferencedTableAlias(), b));
            }
            if (j.getCriteria() != null) {
                equalities(j.getCriteria(), out);
            }
        }
        List<String> names = new ArrayList<>(tables.keySet());
        for (String x : names) {
            Row rx = getRow(x);
            if (rx == null) {
                continue;
            }
            for (String y : names) {
                Row ry = getRow(y);
                if (ry == null || x.equals(y)) {
                    continue;
                }
                for (ForeignKeyDefinition fk : MetaDataUtil.getForeignKeys(ry.getOriginalTableName(), rx.getOriginalTableName())) {
                    // only the keys x defines (getForeignKeys answers both directions)
                    if (fk.getSlaveTableName().equalsIgnoreCase(rx.getOriginalTableName())) {
                        out.add(new Edge(x, fk.getFkColumns(), y, fk.getFkRefColumns()));
                    }
                }
            }
        }
        return out;
    }

    private static void equalities(Criteria c, List<Edge> out) {
        if (c.getOperator() != null) {
            if ("AND".equals(c.getOperator())) {
                equalities(c.getLeftCriteria(), out);
                equalities(c.getRightCriteria(), out);
            }
            return;
        }
        if (c.getComparator() == 0 && c.getValue() instanceof Column && !(c.getValue() instanceof DerivedColumn)) {
            Column l = c.getColumn();
            Column r = (Column) c.getValue();
            if (l.getTableAlias() != null && r.getTableAlias() != null) {
                out.add(new Edge(l.getTableAlias(), Collections.singletonList(l.getColumnName()), r.getTableAlias(),
                        Collections.singletonList(r.getColumnName())));
            }
        }
    }

    /** Rows of the target table related to the row, following joins/foreign keys (breadth first). */
    private List<Row> related(Row from, String target, Join extra) {
        String start = key(from.getTableName());
        String goal = key(target);
        List<Edge> edges = edges(extra);
        Map<String, Edge> via = new LinkedHashMap<>();
        Deque<String> queue = new ArrayDeque<>();
        Set<String> seen = new LinkedHashSet<>();
        queue.add(start);
        seen.add(start);
        while (!queue.isEmpty() && !seen.contains(goal)) {
            String cur = queue.poll();
            for (Edge e : edges) {
                String next = e.a.equals(cur) ? e.b : e.b.equals(cur) ? e.a : null;
                if (next != null && seen.add(next)) {
                    via.put(next, e);
                    queue.add(next);
                }
            }
        }
        if (!seen.contains(goal) || start.equals(goal)) {
            return new ArrayList<>();
        }
        List<String> path = new ArrayList<>();
        for (String n = goal; !n.equals(start);) {
            path.add(0, n);
            Edge e = via.get(n);
            n = e.a.equals(n) ? e.b : e.a;
        }
        List<Row> current = new ArrayList<>();
        current.add(from);
        String at = start;
        for (String n : path) {
            Edge e = via.get(n);
            List<String> fromCols = e.a.equals(at) ? e.aCols : e.bCols;
            List<String> toCols = e.a.equals(at) ? e.bCols : e.aCols;
            List<Row> next = new ArrayList<>();
            for (Row candidate : rows(n)) {
                for (Row r : current) {
                    if (sameValues(r, fromCols, candidate, toCols)) {
                        next.add(candidate);
                        break;
                    }
                }
            }
            current = next;
            at = n;
        }
        return current;
    }

    private static boolean sameValues(Row a, List<String> aCols, Row b, List<String> bCols) {
        for (int i = 0; i < aCols.size(); i++) {
            Object x = a.get(aCols.get(i));
            Object y = b.get(bCols.get(i));
            if (x == null || y == null || !(x == y || Values.equal(x, y, true))) {
                return false;
            }
        }
        return true;
    }
}
