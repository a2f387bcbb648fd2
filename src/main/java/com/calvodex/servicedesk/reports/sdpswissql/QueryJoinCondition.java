package com.calvodex.servicedesk.reports.sdpswissql;

/**
 * One condition of a join that a query rewriter adds: "table.column operator value", where the value is
 * another "table.column" (when valueColumn is set) or a literal as written (for example "NULL", "'asset'",
 * "(5, 7)"), joined to the conditions before it by the connector ("AND" / "OR").
 * <p>
 * isParentValue marks a condition whose value side is the column of the FROM table the joins are added to;
 * useJoinColumn marks a condition whose FROM-table side is taken from the column the FROM item's own join
 * compares with a moved column, when there is such a column.
 */
public class QueryJoinCondition {

    String tableName;
    String columnName;
    String valueTable;
    String value;
    String operator;
    String connector;
    boolean isParentValue;
    boolean useJoinColumn;
    QueryJoinCondition sibling;
    String siblingConnector;

    public QueryJoinCondition(String tableName, String columnName, String value, String operator, String connector, boolean isParentValue, boolean useJoinColumn) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.value = value;
        this.operator = operator;
        this.connector = connector;
        this.isParentValue = isParentValue;
        this.useJoinColumn = useJoinColumn;
    }

    QueryJoinCondition(String tableName, String columnName, String valueTable, String valueColumn, String operator, String connector, boolean isParentValue, boolean useJoinColumn) {
        this(tableName, columnName, valueColumn, operator, connector, isParentValue, useJoinColumn);
        this.valueTable = valueTable;
    }
}
