// Replaces the data-access framework's SQL generator (DBAdapter.getSQLGenerator()): turns the query model
// into PostgreSQL. Table and column names are lower-cased (quoted where reserved), select items are
// labelled with the code's spelling, values go in as JDBC parameters (or as literals for
// getSQLForSelect's printable text).
package com.adventnet.db.adapter;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.internal.Values;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns the query model into PostgreSQL text: select, update and delete build a Statement whose
 * SQL holds ? placeholders with their values gathered in order in params or, in inline mode (used
 * by getSQLForSelect), literal values. Selects recurse through unions, derived tables and subquery
 * columns, each level getting a Ctx that resolves table aliases case-insensitively and falls back
 * to the enclosing level, while SelectItems record how each output column maps back to a table and
 * column. Updates and deletes that need joins, given or found by joinsFor, are narrowed through a
 * ctid IN subselect holding those joins.
 */
public class SQLGenerator {

    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList(("all analyse analyze and any array as asc "
            + "asymmetric authorization binary both case cast check collate collation column concurrently constraint create "
            + "cross current_catalog current_date current_role current_schema current_time current_timestamp current_user "
            + "default deferrable desc distinct do else end except false fetch for foreign freeze from full grant group "
            + "having ilike in initially inner intersect into is isnull join lateral leading left like limit localtime "
            + "localtimestamp natural not notnull null offset on only or order outer overlaps placing primary references "
            + "returning right select session_user similar some symmetric system_user table tablesample then to trailing "
            + "true union unique user using variadic verbose when where window with").split(" ")));

    /** A select item as it maps back to a DataObject: target table alias and column, and its source. */
    public static final class SelectItem {
        public final String tableAlias;
        public final String tableName;
        public final String columnName;
        public final Column source;

        SelectItem(String tableAlias, String tableName, String columnName, Column source) {
            this.tableAlias = tableAlias;
            this.tableName = tableName;
            this.columnName = columnName;
            this.source = source;
        }

        /** COUNT(...) items, read back as Integer. */
        public boolean isCount() {
            return ("COUNT".equals(source.getAggregate()))
                    || (source instanceof Function && "COUNT".equalsIgnoreCase(((Function) source).getFunctionName()))
                    || source.getType() == Types.INTEGER && (source instanceof Function || source.getAggregate() != null);
        }
    }

    /** SQL text with its parameters (and, for a select, its items). */
    public static final class Statement {
        public final String sql;
        public final List<Object> params;
        public final List<SelectItem> items;

        Statement(String sql, List<Object> params, List<SelectItem> items) {
            this.sql = sql;
            this.params = params;
            this.items = items;
        }

        @Override
        public String toString() {
            return sql + (params.isEmpty() ? "" : " " + params);
        }
    }

    private static final class Ctx {
        final Ctx parent;
        final boolean inline;
        final List<Object> params;
        final Map<String, Table> aliases = new LinkedHashMap<>();

        Ctx(Ctx parent, boolean inline, List<Object> params) {
            this.parent = parent;
            this.inline = inline;
            this.params = params;
        }

        void register(Table t) {
            if (t != null && !aliases.containsKey(t.getTableAlias().toLowerCase())) {
                aliases.put(t.getTableAlias().toLowerCase(), t);
            }
        }

        Table lookup(String alias) {
            if (alias == null) {
                return null;
            }
            Table t = aliases.get(alias.toLowerCase());
            return t != null || parent == null ? t : parent.lookup(alias);
        }
    }

    /** A table or column name as PostgreSQL takes it: lower case, quoted when reserved or unusual. */
    public static String name(String id) {
        String l = id.toLowerCase();
        if (RESERVED.contains(l) || !l.matches("[a-z_][a-z0-9_$]*")) {
            return "\"" + l.replace("\"", "\"\"") + "\"";
        }
        return l;
    }

    private static String label(String s) {
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    /** Printable SELECT text with literal values (for logging, storing and plain JDBC). */
    public String getSQLForSelect(Query query) {
        return select(query, true).sql;
    }

    public Statement select(Query query, boolean inline) {
        List<Object> params = new ArrayList<>();
        List<SelectItem> items = new ArrayList<>();
        String sql = query(new Ctx(null, inline, params), query, items);
        return new Statement(sql, params, items);
    }

    private String query(Ctx parent, Query q, List<SelectItem> items) {
        if (q instanceof UnionQueryImpl) {
            UnionQueryImpl u = (UnionQueryImpl) q;
            String left = query(parent, u.getLeftQuery(), items);
            String right = query(parent, u.getRightQuery(), new ArrayList<SelectItem>());
            return "(" + left + ") UNION " + (u.isRetainDuplicates() ? "ALL " : "") + "(" + right + ")";
        }
        if (!(q instanceof SelectQuery)) {
            throw new IllegalArgumentException("Not a select query: " + q);
        }
        return selectSQL(new Ctx(parent, parent.inline, parent.params), (SelectQuery) q, items);
    }

    private String selectSQL(Ctx ctx, SelectQuery q, List<SelectItem> items) {
        List<Table> tables = q.getTableList();
        for (Table t : tables) {
            ctx.register(t);
        }
        for (Join j : q.getJoins()) {
            ctx.register(j.getBaseTable());
        }
        List<Column> columns = q.getSelectColumns();
        if (columns.isEmpty()) {
            columns.add(Column.getColumn(tables.get(0).getTableAlias(), "*"));
        }
        boolean distinct = false;
        List<String> exprs = new ArrayList<>();
        Map<Column, String> labels = new LinkedHashMap<>();
        for (Column c : columns) {
            if ("DISTINCT".equals(c.getAggregate())) {
                distinct = true;
            }
            if ("*".equals(c.getColumnName()) && c.getAggregate() == null && !(c instanceof Function)) {
                for (Table t : tables) {
                    if (c.getTableAlias() == null || t.getTableAlias().equalsIgnoreCase(c.getTableAlias())) {
                        for (String col : columnsOf(ctx, t)) {
                            exprs.add(ref(ctx, t.getTableAlias(), col) + " AS " + label(col));
                            items.add(new SelectItem(t.getTableAlias(), t.getTableName(), col, Column.getColumn(t.getTableAlias(), col)));
                        }
                    }
                }
                continue;
            }
            Column shown = "DISTINCT".equals(c.getAggregate()) ? c.getInnerColumn() : c;
            String lbl = c.getColumnAlias() != null ? c.getColumnAlias() : c.getColumnName();
            exprs.add(expr(ctx, shown, null) + (lbl == null ? "" : " AS " + label(lbl)));
            labels.put(c, lbl);
            Table t = ctx.lookup(c.getTableAlias());
            String canonical = c.getColumnName();
            TableDefinition td = t == null || t instanceof DerivedTable ? null : MetaDataUtil.getTableDefinitionByName(t.getTableName());
            if (td != null && td.getColumnDefinitionByName(canonical) != null) {
                canonical = td.getColumnDefinitionByName(canonical).getColumnName();
            }
            items.add(new SelectItem(c.getTableAlias(), t == null ? c.getTableAlias() : t.getTableName(), canonical, c));
        }
        StringBuilder sb = new StringBuilder("SELECT ");
        if (distinct) {
            sb.append("DISTINCT ");
        }
        sb.append(String.join(", ", exprs));
        sb.append(" FROM ").append(tableRef(ctx, tables.get(0)));
        for (Join j : q.getJoins()) {
            sb.append(j.getJoinType() == Join.INNER_JOIN ? " INNER JOIN " : " LEFT OUTER JOIN ");
            sb.append(tableRef(ctx, j.getReferencedTable())).append(" ON ").append(joinCondition(ctx, j));
        }
        if (q.getCriteria() != null) {
            sb.append(" WHERE ").append(criteria(ctx, q.getCriteria()));
        }
        GroupByClause g = q.getGroupByClause();
        if (g != null && !g.getGroupByColumns().isEmpty()) {
            List<String> gs = new ArrayList<>();
            for (Column c : g.getGroupByColumns()) {
                gs.add(expr(ctx, c, null));
            }
            sb.append(" GROUP BY ").append(String.join(", ", gs));
        }
        if (!q.getSortColumns().isEmpty()) {
            List<String> os = new ArrayList<>();
            for (SortColumn s : q.getSortColumns()) {
                os.add(sortExpr(ctx, s.getColumn(), labels) + (s.isAscending() ? " ASC" : " DESC")
                        + (s.getNullsFirst() == null ? "" : s.getNullsFirst() ? " NULLS FIRST" : " NULLS LAST"));
            }
            sb.append(" ORDER BY ").append(String.join(", ", os));
        }
        Range r = q.getRange();
        if (r != null) {
            int start = Math.max(1, r.getStartIndex());
            if (r.getNumberOfObjects() > 0) {
                sb.append(" LIMIT ").append(r.getNumberOfObjects());
            }
            if (start > 1) {
                sb.append(" OFFSET ").append(start - 1);
            }
        }
        return sb.toString();
    }

    private String sortExpr(Ctx ctx, Column c, Map<Column, String> labels) {
        for (Map.Entry<Column, String> e : labels.entrySet()) {
            // a label that several select items share is ambiguous in ORDER BY: the expression itself is used then
            if (e.getKey() == c && e.getValue() != null && java.util.Collections.frequency(labels.values(), e.getValue()) == 1) {
                return label(e.getValue());
            }
        }
        if (c.getAggregate() != null || c instanceof Function) {
            String lbl = labels.get(c);
            if (lbl != null && java.util.Collections.frequency(labels.values(), lbl) == 1) {
                return label(lbl);
            }
        }
        if (c.getTableAlias() == null && c.getColumnName() != null && labels.containsValue(c.getColumnName())) {
            return label(c.getColumnName());
        }
        return expr(ctx, c, null);
    }

    private List<String> columnsOf(Ctx ctx, Table t) {
        if (t instanceof DerivedTable) {
            List<SelectItem> sub = new ArrayList<>();
            query(new Ctx(ctx, true, new ArrayList<>()), ((DerivedTable) t).getSubQuery(), sub);
            List<String> out = new ArrayList<>();
            for (SelectItem i : sub) {
                out.add(i.source.getColumnAlias() != null ? i.source.getColumnAlias() : i.columnName);
            }
            return out;
        }
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(t.getTableName());
        if (td == null) {
            throw new IllegalArgumentException("Unknown table " + t.getTableName());
        }
        return td.getColumnNames();
    }

    private String tableRef(Ctx ctx, Table t) {
        if (t instanceof DerivedTable) {
            return "(" + query(ctx, ((DerivedTable) t).getSubQuery(), new ArrayList<SelectItem>()) + ") " + name(t.getTableAlias());
        }
        String s = name(t.getTableName());
        return t.getTableAlias().equalsIgnoreCase(t.getTableName()) ? s : s + " " + name(t.getTableAlias());
    }

    private String joinCondition(Ctx ctx, Join j) {
        List<String> parts = new ArrayList<>();
        if (j.getBaseTableColumns() != null) {
            for (int i = 0; i < j.getBaseTableColumns().length; i++) {
                parts.add(ref(ctx, j.getBaseTableAlias(), j.getBaseTableColumn(i)) + " = "
                        + ref(ctx, j.getReferencedTableAlias(), j.getReferencedTableColumn(i)));
            }
        }
        if (j.getCriteria() != null) {
            parts.add(criteria(ctx, j.getCriteria()));
        }
        return parts.isEmpty() ? "1 = 1" : String.join(" AND ", parts);
    }

    private String ref(Ctx ctx, String alias, String column) {
        if ("*".equals(column)) {
            return alias == null ? "*" : name(alias) + ".*";
        }
        if (alias == null) {
            return name(column);
        }
        Table t = ctx.lookup(alias);
        if (t instanceof DerivedTable) {
            return name(alias) + "." + label(column);
        }
        return name(alias) + "." + name(column);
    }

    private String dataType(Ctx ctx, Column c) {
        if (c == null || c.getAggregate() != null || c instanceof Function || c instanceof DerivedColumn
                || c instanceof CaseExpression || c.getTableAlias() == null) {
            return null;
        }
        Table t = ctx.lookup(c.getTableAlias());
        String table = t == null ? c.getTableAlias() : t instanceof DerivedTable ? null : t.getTableName();
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(c.getColumnName());
        return cd == null ? null : cd.getDataType();
    }

    private String expr(Ctx ctx, Object o, String dataType) {
        if (o instanceof DerivedColumn) {
            return "(" + query(ctx, ((DerivedColumn) o).getSubQuery(), new ArrayList<SelectItem>()) + ")";
        }
        if (o instanceof CaseExpression) {
            StringBuilder sb = new StringBuilder("CASE");
            for (Object[] w : ((CaseExpression) o).getWhens()) {
                sb.append(" WHEN ").append(criteria(ctx, (Criteria) w[0])).append(" THEN ").append(expr(ctx, w[1], null));
            }
            return sb.append(" END").toString();
        }
        if (o instanceof Function) {
            return function(ctx, (Function) o);
        }
        if (o instanceof Column) {
            Column c = (Column) o;
            if (c.getAggregate() != null) {
                Column in = c.getInnerColumn();
                if ("DISTINCT".equals(c.getAggregate())) {
                    return "DISTINCT " + expr(ctx, in, null);
                }
                String inner = "*".equals(in.getColumnName()) && in.getAggregate() == null ? "*" : expr(ctx, in, null);
                return c.getAggregate() + "(" + inner + ")";
            }
            return ref(ctx, c.getTableAlias(), c.getColumnName());
        }
        if (o instanceof Function.ReservedParameter) {
            return o.toString();
        }
        return param(ctx, Values.coerce(o, dataType));
    }

    private String function(Ctx ctx, Function f) {
        String fn = f.getFunctionName().toUpperCase();
        Object[] a = f.getFunctionArguments();
        switch (fn) {
            case "LONG_TO_DATE":
            case "LONG_TO_DATE_2": {
                String s = "to_char(to_timestamp(" + expr(ctx, a[0], null) + " / 1000.0), " + literal(a[1]) + ")";
                return f.getType() == Types.BIGINT || f.getType() == Types.INTEGER ? "CAST(" + s + " AS BIGINT)" : s;
            }
            case "COALESCE2":
                return "COALESCE(" + (a[1] instanceof String ? "CAST(" + expr(ctx, a[0], null) + " AS TEXT)" : expr(ctx, a[0], null))
                        + ", " + expr(ctx, a[1], null) + ")";
            case "STRING_AGG":
                return "string_agg(CAST(" + expr(ctx, a[0], null) + " AS TEXT), " + literal(a[1]) + ")";
            default: {
                List<String> args = new ArrayList<>();
                for (Object arg : a) {
                    args.add(expr(ctx, arg, null));
                }
                return fn + "(" + String.join(", ", args) + ")";
            }
        }
    }

    private String param(Ctx ctx, Object v) {
        if (ctx.inline) {
            return literal(v);
        }
        ctx.params.add(v);
        return "?";
    }

    /** A value as SQL literal text. */
    public static String literal(Object v) {
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "TRUE" : "FALSE";
        }
        if (v instanceof java.sql.Date) {
            return "DATE '" + v + "'";
        }
        if (v instanceof Timestamp) {
            return "TIMESTAMP '" + v + "'";
        }
        if (v instanceof java.util.Date) {
            return "TIMESTAMP '" + new Timestamp(((java.util.Date) v).getTime()) + "'";
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    private String criteria(Ctx ctx, Criteria c) {
        if (c.getOperator() != null) {
            return "(" + criteria(ctx, c.getLeftCriteria()) + " " + c.getOperator() + " " + criteria(ctx, c.getRightCriteria()) + ")";
        }
        Column col = c.getColumn();
        String type = dataType(ctx, col);
        String left = expr(ctx, col, null);
        Object v = c.getValue();
        int cmp = c.getComparator();
        boolean ci = !c.isCaseSensitive();
        if (v instanceof DerivedColumn) {
            String sub = expr(ctx, v, null);
            switch (cmp) {
                case 8: return left + " IN " + sub;
                case 9: return left + " NOT IN " + sub;
                default: return left + " " + op(cmp) + " " + sub;
            }
        }
        if (v instanceof Column) {
            return left + " " + op(cmp) + " " + expr(ctx, v, null);
        }
        if (cmp == 8 || cmp == 9 || ((cmp == 0 || cmp == 1) && Values.isMulti(v))) {
            boolean in = cmp == 8 || cmp == 0;
            List<Object> values = Values.flatten(v);
            boolean hasNull = values.remove(null);
            while (values.remove(null)) {
                hasNull = true;
            }
            String target = left;
            boolean lower = ci && !values.isEmpty() && values.get(0) instanceof String;
            if (lower) {
                target = "LOWER(" + left + ")";
            }
            List<String> ps = new ArrayList<>();
            for (Object o : values) {
                ps.add(lower ? "LOWER(" + param(ctx, o) + ")" : param(ctx, Values.coerce(o, type)));
            }
            String list = ps.isEmpty() ? null : target + (in ? " IN (" : " NOT IN (") + String.join(", ", ps) + ")";
            if (in) {
                if (list == null) {
                    return hasNull ? left + " IS NULL" : "1 = 0";
                }
                return hasNull ? "(" + list + " OR " + left + " IS NULL)" : list;
            }
            if (list == null) {
                return hasNull ? left + " IS NOT NULL" : "1 = 1";
            }
            return hasNull ? "(" + list + " AND " + left + " IS NOT NULL)" : list;
        }
        if (v == null) {
            return left + (cmp == 1 || cmp == 9 || cmp == 3 ? " IS NOT NULL" : " IS NULL");
        }
        switch (cmp) {
            case 2: case 3: case 10: case 11: case 12: {
                String s = v.toString();
                String pattern;
                if (cmp == 2 || cmp == 3) {
                    pattern = escapeLike(s).replace("*", "%");
                } else {
                    pattern = (cmp == 11 || cmp == 12 ? "%" : "") + escapeLike(s) + (cmp == 10 || cmp == 12 ? "%" : "");
                }
                String target = type == null || "CHAR".equals(type) || "SCHAR".equals(type) ? left : "CAST(" + left + " AS TEXT)";
                return target + (cmp == 3 ? " NOT" : "") + (ci ? " ILIKE " : " LIKE ") + param(ctx, pattern);
            }
            case 14: case 15: {
                List<Object> range = Values.flatten(v);
                return left + (cmp == 15 ? " NOT" : "") + " BETWEEN " + param(ctx, Values.coerce(range.get(0), type))
                        + " AND " + param(ctx, Values.coerce(range.get(1), type));
            }
            default:
                if (ci && v instanceof String) {
                    return "LOWER(" + left + ") " + op(cmp) + " LOWER(" + param(ctx, v) + ")";
                }
                return left + " " + op(cmp) + " " + param(ctx, Values.coerce(v, type));
        }
    }

    private static String escapeLike(String s) {
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    private static String op(int cmp) {
        switch (cmp) {
            case 0: case 8: return "=";
            case 1: case 9: return "<>";
            case 4: return ">=";
            case 5: return ">";
            case 6: return "<=";
            case 7: return "<";
            default: throw new IllegalArgumentException("Unsupported comparator " + cmp);
        }
    }

    /** The table aliases a criteria refers to (lower case). */
    public static Set<String> aliases(Criteria c, Set<String> out) {
        if (c == null) {
            return out;
        }
        if (c.getOperator() != null) {
            aliases(c.getLeftCriteria(), out);
            return aliases(c.getRightCriteria(), out);
        }
        if (c.getColumn() != null && c.getColumn().getTableAlias() != null) {
            out.add(c.getColumn().getTableAlias().toLowerCase());
        }
        if (c.getValue() instanceof Column && !(c.getValue() instanceof DerivedColumn)
                && ((Column) c.getValue()).getTableAlias() != null) {
            out.add(((Column) c.getValue()).getTableAlias().toLowerCase());
        }
        return out;
    }

    /** Joins needed to reach the other tables a criteria names from the table, via foreign keys. */
    public static List<Join> joinsFor(String table, Criteria c, List<Join> given) {
        List<Join> joins = new ArrayList<>(given);
        Set<String> known = new LinkedHashSet<>();
        known.add(table.toLowerCase());
        for (Join j : joins) {
            known.add(j.getReferencedTableAlias().toLowerCase());
            known.add(j.getBaseTableAlias().toLowerCase());
        }
        List<String> needed = new ArrayList<>();
        needed.add(table);
        for (String a : aliases(c, new LinkedHashSet<String>())) {
            if (!known.contains(a)) {
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(a);
                needed.add(td != null ? td.getTableName() : a);
            }
        }
        if (needed.size() > 1) {
            joins.addAll(QueryConstructor.getJoins(needed));
        }
        return joins;
    }

    public Statement update(UpdateQuery uq) {
        List<Object> params = new ArrayList<>();
        Ctx ctx = new Ctx(null, false, params);
        Table t = Table.getTable(uq.getTableName());
        ctx.register(t);
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(uq.getTableName());
        List<String> sets = new ArrayList<>();
        for (Map.Entry<Column, Object> e : uq.getUpdateColumns().entrySet()) {
            ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(e.getKey().getColumnName());
            sets.add(name(e.getKey().getColumnName()) + " = " + expr(ctx, e.getValue(), cd == null ? null : cd.getDataType()));
        }
        String sql = "UPDATE " + name(uq.getTableName()) + " SET " + String.join(", ", sets)
                + where(ctx, t, uq.getCriteria(), joinsFor(uq.getTableName(), uq.getCriteria(), uq.getJoins()));
        return new Statement(sql, params, null);
    }

    public Statement delete(DeleteQuery dq) {
        List<Object> params = new ArrayList<>();
        Ctx ctx = new Ctx(null, false, params);
        Table t = Table.getTable(dq.getTableName());
        ctx.register(t);
        String sql = "DELETE FROM " + name(dq.getTableName())
                + where(ctx, t, dq.getCriteria(), joinsFor(dq.getTableName(), dq.getCriteria(), dq.getJoins()));
        return new Statement(sql, params, null);
    }

    private String where(Ctx ctx, Table t, Criteria c, List<Join> joins) {
        if (c == null && joins.isEmpty()) {
            return "";
        }
        if (joins.isEmpty()) {
            return " WHERE " + criteria(ctx, c);
        }
        Ctx sub = new Ctx(null, false, ctx.params);
        sub.register(t);
        for (Join j : joins) {
            sub.register(j.getReferencedTable());
            sub.register(j.getBaseTable());
        }
        StringBuilder sb = new StringBuilder(" WHERE ctid IN (SELECT ").append(name(t.getTableName())).append(".ctid FROM ")
                .append(name(t.getTableName()));
        for (Join j : joins) {
            sb.append(j.getJoinType() == Join.INNER_JOIN ? " INNER JOIN " : " LEFT OUTER JOIN ");
            sb.append(tableRef(sub, j.getReferencedTable())).append(" ON ").append(joinCondition(sub, j));
        }
        if (c != null) {
            sb.append(" WHERE ").append(criteria(sub, c));
        }
        return sb.append(")").toString();
    }
}
