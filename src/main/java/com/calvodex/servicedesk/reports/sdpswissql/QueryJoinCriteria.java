package com.calvodex.servicedesk.reports.sdpswissql;

import java.util.ArrayList;
import java.util.List;

/**
 * The join type and the ON conditions of one table that a query rewriter joins in, in the order they are
 * written. A parent condition compares a column of the FROM table the joins belong to with a column of the
 * joined table; a main expression replacer is the condition that takes the place of the FROM item's own join
 * condition on the moved column.
 */
public class QueryJoinCriteria {

    private String joinType;

    final List<QueryJoinCondition> conditions = new ArrayList<>();

    QueryJoinCondition mainExpressionReplacer;

    public void setJoinType(String joinType) {
        this.joinType = joinType;
    }

    public String getJoinType() {
        return joinType;
    }

    /**
     * "table.column operator value" (a literal as written).
     */
    public void addCondition(String tableName, String columnName, String value, String operator, String connector) {
        conditions.add(new QueryJoinCondition(tableName, columnName, value, operator, connector, false, false));
    }

    /**
     * "table.column operator valueTable.valueColumn".
     */
    public void addCondition(String tableName, String columnName, String valueTable, String valueColumn, String operator, String connector) {
        conditions.add(new QueryJoinCondition(tableName, columnName, valueTable, valueColumn, operator, connector, false, false));
    }

    /**
     * "parentTable.parentColumn operator table.column", parentTable being the FROM table the joins belong to.
     */
    public void addParentCondition(String parentTable, String parentColumn, String tableName, String columnName, String operator, String connector) {
        addParentCondition(parentTable, parentColumn, tableName, columnName, operator, connector, false, false);
    }

    public void addParentCondition(String parentTable, String parentColumn, String tableName, String columnName, String operator, String connector, boolean isParentValue, boolean useJoinColumn) {
        conditions.add(new QueryJoinCondition(parentTable, parentColumn, tableName, columnName, operator, connector, isParentValue, useJoinColumn));
    }

    /**
     * "(table.column operator value siblingConnector sibling)".
     */
    public void addConditionWithSibling(String tableName, String columnName, String value, String operator, String connector, QueryJoinCondition sibling, String siblingConnector) {
        QueryJoinCondition condition = new QueryJoinCondition(tableName, columnName, value, operator, connector, false, false);
        condition.sibling = sibling;
        condition.siblingConnector = siblingConnector;
        conditions.add(condition);
    }

    public void addMainExpressionReplacer(String parentTable, String parentColumn, String tableName, String columnName, String operator, String connector, boolean isParentValue, boolean useJoinColumn) {
        mainExpressionReplacer = new QueryJoinCondition(parentTable, parentColumn, tableName, columnName, operator, connector, isParentValue, useJoinColumn);
    }
}
