// Stands in for the SQL translator's com.adventnet.swissqlapi.sql.statement.select.WhereExpression: conditions
// (WhereItem or nested WhereExpression) joined by the operators between them ("AND" / "OR"), optionally
// enclosed in braces.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class WhereExpression {

    private Vector whereItems = new Vector();
    private final Vector<String> operators = new Vector<>();
    private String openBrace;
    private String closeBrace;

    public WhereExpression() {
    }

    public void addWhereItem(WhereItem whereItem) {
        whereItems.add(whereItem);
    }

    public void addWhereExpression(WhereExpression whereExpression) {
        whereItems.add(whereExpression);
    }

    /**
     * The operator between the last condition and the next one.
     */
    public void addOperator(String operator) {
        operators.add(operator);
    }

    public void addOpenBrace(String openBrace) {
        this.openBrace = openBrace;
    }

    public void addCloseBrace(String closeBrace) {
        this.closeBrace = closeBrace;
    }

    public Vector getWhereItems() {
        return whereItems;
    }

    public Vector getWhereItem() {
        return whereItems;
    }

    public void setWhereItem(Vector whereItems) {
        this.whereItems = whereItems;
    }

    public boolean isEmpty() {
        return whereItems == null || whereItems.isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder sql = new StringBuilder();
        if (openBrace != null) {
            sql.append(openBrace);
        }
        for (int index = 0; whereItems != null && index < whereItems.size(); index++) {
            if (index > 0) {
                sql.append(' ').append(index - 1 < operators.size() ? operators.get(index - 1) : "AND").append(' ');
            }
            sql.append(whereItems.get(index));
        }
        if (closeBrace != null) {
            sql.append(closeBrace);
        }
        return sql.toString();
    }
}
