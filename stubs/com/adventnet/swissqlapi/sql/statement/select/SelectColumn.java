// Stands in for the SQL translator's com.adventnet.swissqlapi.sql.statement.select.SelectColumn: one expression
// of a select list (or a function argument, a GROUP BY or ORDER BY item, a THEN or ELSE value), as a list of
// tokens, with its alias and the separator that follows it in a select list ("," or none).
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class SelectColumn {

    private Vector columnExpression = new Vector();
    private String aliasName;
    private String endsWith;

    public SelectColumn() {
    }

    public Vector getColumnExpression() {
        return columnExpression;
    }

    public void setColumnExpression(Vector columnExpression) {
        this.columnExpression = columnExpression;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    /**
     * The separator written after the column: "," for all but the last of a select list, else null.
     */
    public String getEndsWith() {
        return endsWith;
    }

    public void setEndsWith(String endsWith) {
        this.endsWith = endsWith;
    }

    @Override
    public String toString() {
        return Tokens.toSQL(columnExpression) + (aliasName == null ? "" : " AS " + aliasName) + (endsWith == null ? "" : endsWith);
    }
}
