// Stands in for the SQL translator's com.adventnet.swissqlapi.sql.statement.select.FromTable: one item of a FROM
// clause - a table name (String) or a derived table (SelectQueryStatement), its alias and, for a joined table,
// the join ("LEFT JOIN", "INNER JOIN", ...) with its ON conditions (WhereExpression each) or USING columns.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class FromTable {

    private Object tableName;
    private String aliasName;
    private String joinClause;
    private String onOrUsingJoin;
    private Vector joinExpression;

    public FromTable() {
    }

    public Object getTableName() {
        return tableName;
    }

    public void setTableName(Object tableName) {
        this.tableName = tableName;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    /**
     * The join as written ("LEFT JOIN", "INNER JOIN", ...), or null for the first table and comma-separated tables.
     */
    public String getJoinClause() {
        return joinClause;
    }

    public void setJoinClause(String joinClause) {
        this.joinClause = joinClause;
    }

    public void setOnOrUsingJoin(String onOrUsingJoin) {
        this.onOrUsingJoin = onOrUsingJoin;
    }

    /**
     * The ON conditions (or the USING column list as text), or null when the item has none.
     */
    public Vector getJoinExpression() {
        return joinExpression;
    }

    public void setJoinExpression(Vector joinExpression) {
        this.joinExpression = joinExpression;
    }

    @Override
    public String toString() {
        StringBuilder sql = new StringBuilder();
        if (joinClause != null) {
            sql.append(joinClause).append(' ');
        }
        sql.append(tableName instanceof SelectQueryStatement ? "(" + tableName + ")" : String.valueOf(tableName));
        if (aliasName != null) {
            sql.append(' ').append(aliasName);
        }
        if (joinExpression != null && !joinExpression.isEmpty()) {
            sql.append(' ').append(onOrUsingJoin == null ? "ON" : onOrUsingJoin).append(' ');
            boolean using = "USING".equalsIgnoreCase(onOrUsingJoin);
            if (using) {
                sql.append('(');
            }
            for (int index = 0; index < joinExpression.size(); index++) {
                sql.append(index == 0 ? "" : " AND ").append(joinExpression.get(index));
            }
            if (using) {
                sql.append(')');
            }
        }
        return sql.toString();
    }
}
