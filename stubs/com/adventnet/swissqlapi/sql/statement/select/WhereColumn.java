// Stands in for the SQL translator's com.adventnet.swissqlapi.sql.statement.select.WhereColumn: one side of a
// condition, as a list of tokens (columns, functions, sub-queries and plain text).
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class WhereColumn {

    private Vector columnExpression = new Vector();

    public WhereColumn() {
    }

    public Vector getColumnExpression() {
        return columnExpression;
    }

    public void setColumnExpression(Vector columnExpression) {
        this.columnExpression = columnExpression;
    }

    @Override
    public String toString() {
        return Tokens.toSQL(columnExpression);
    }
}
