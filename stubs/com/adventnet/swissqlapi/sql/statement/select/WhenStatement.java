// Stands in for the SQL translator's com.adventnet.swissqlapi.sql.statement.select.WhenStatement: one
// "WHEN condition THEN value" of a CASE.
package com.adventnet.swissqlapi.sql.statement.select;

public class WhenStatement {

    private WhereExpression whenCondition;
    private SelectColumn thenStatement;

    public WhenStatement() {
    }

    public WhereExpression getWhenCondition() {
        return whenCondition;
    }

    public void setWhenCondition(WhereExpression whenCondition) {
        this.whenCondition = whenCondition;
    }

    public SelectColumn getThenStatement() {
        return thenStatement;
    }

    public void setThenStatement(SelectColumn thenStatement) {
        this.thenStatement = thenStatement;
    }

    @Override
    public String toString() {
        return "WHEN " + whenCondition + " THEN " + thenStatement;
    }
}
