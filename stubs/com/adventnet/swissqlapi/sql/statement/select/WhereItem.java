// Stands in for the SQL translator's com.adventnet.swissqlapi.sql.statement.select.WhereItem: one condition,
// "left operator right" (for example "a.X = 5", "a.X IS NULL", "a.X IN (SELECT ...)", "EXISTS (SELECT ...)");
// the right side is a sub-query when one is set.
package com.adventnet.swissqlapi.sql.statement.select;

public class WhereItem {

    private WhereColumn leftWhereExp;
    private String operator;
    private WhereColumn rightWhereExp;
    private SelectQueryStatement rightWhereSubQuery;

    public WhereItem() {
    }

    public WhereColumn getLeftWhereExp() {
        return leftWhereExp;
    }

    public void setLeftWhereExp(WhereColumn leftWhereExp) {
        this.leftWhereExp = leftWhereExp;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public WhereColumn getRightWhereExp() {
        return rightWhereExp;
    }

    public void setRightWhereExp(WhereColumn rightWhereExp) {
        this.rightWhereExp = rightWhereExp;
    }

    public SelectQueryStatement getRightWhereSubQuery() {
        return rightWhereSubQuery;
    }

    public void setRightWhereSubQuery(SelectQueryStatement rightWhereSubQuery) {
        this.rightWhereSubQuery = rightWhereSubQuery;
    }

    @Override
    public String toString() {
        StringBuilder sql = new StringBuilder();
        if (leftWhereExp != null) {
            sql.append(leftWhereExp);
        }
        if (operator != null) {
            sql.append(sql.length() == 0 ? "" : " ").append(operator);
        }
        if (rightWhereSubQuery != null) {
            sql.append(" (").append(rightWhereSubQuery).append(")");
        } else if (rightWhereExp != null) {
            sql.append(" ").append(rightWhereExp);
        }
        return sql.toString();
    }
}
