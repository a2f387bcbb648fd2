// Stands in for the SQL translator's com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement: a
// parsed SELECT - its WITH text, select list, FROM clause, WHERE condition, GROUP BY, HAVING and ORDER BY items,
// its LIMIT / OFFSET text and the UNION that follows it. The rewriters change it in place; toString gives the SQL.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class SelectQueryStatement {

    private String withClause;
    private SelectStatement selectStatement = new SelectStatement();
    private FromClause fromClause;
    private WhereExpression whereExpression;
    private Vector groupByItems;
    private WhereExpression havingExpression;
    private Vector orderByItems;
    private String limitClause;
    private SetOperatorClause setOperatorClause;

    public SelectQueryStatement() {
    }

    public void setWithClause(String withClause) {
        this.withClause = withClause;
    }

    public SelectStatement getSelectStatement() {
        return selectStatement;
    }

    public void setSelectStatement(SelectStatement selectStatement) {
        this.selectStatement = selectStatement;
    }

    public FromClause getFromClause() {
        return fromClause;
    }

    public void setFromClause(FromClause fromClause) {
        this.fromClause = fromClause;
    }

    public WhereExpression getWhereExpression() {
        return whereExpression;
    }

    public void setWhereExpression(WhereExpression whereExpression) {
        this.whereExpression = whereExpression;
    }

    /**
     * The GROUP BY items (SelectColumn each), or null.
     */
    public Vector getGroupByItems() {
        return groupByItems;
    }

    public void setGroupByItems(Vector groupByItems) {
        this.groupByItems = groupByItems;
    }

    public WhereExpression getHavingExpression() {
        return havingExpression;
    }

    public void setHavingExpression(WhereExpression havingExpression) {
        this.havingExpression = havingExpression;
    }

    /**
     * The ORDER BY items (SelectColumn each, ending with ASC / DESC where written), or null.
     */
    public Vector getOrderByItems() {
        return orderByItems;
    }

    public void setOrderByItems(Vector orderByItems) {
        this.orderByItems = orderByItems;
    }

    public void setLimitClause(String limitClause) {
        this.limitClause = limitClause;
    }

    public SetOperatorClause getSetOperatorClause() {
        return setOperatorClause;
    }

    public void setSetOperatorClause(SetOperatorClause setOperatorClause) {
        this.setOperatorClause = setOperatorClause;
    }

    @Override
    public String toString() {
        StringBuilder sql = new StringBuilder();
        if (withClause != null) {
            sql.append(withClause).append(' ');
        }
        sql.append(selectStatement);
        if (fromClause != null) {
            sql.append(' ').append(fromClause);
        }
        if (whereExpression != null && !whereExpression.isEmpty()) {
            sql.append(" WHERE ").append(whereExpression);
        }
        appendList(sql, " GROUP BY ", groupByItems);
        if (havingExpression != null && !havingExpression.isEmpty()) {
            sql.append(" HAVING ").append(havingExpression);
        }
        appendList(sql, " ORDER BY ", orderByItems);
        if (limitClause != null) {
            sql.append(' ').append(limitClause);
        }
        if (setOperatorClause != null) {
            sql.append(' ').append(setOperatorClause);
        }
        return sql.toString();
    }

    private static void appendList(StringBuilder sql, String keyword, Vector items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        sql.append(keyword);
        for (int index = 0; index < items.size(); index++) {
            sql.append(index == 0 ? "" : ", ").append(items.get(index));
        }
    }
}
