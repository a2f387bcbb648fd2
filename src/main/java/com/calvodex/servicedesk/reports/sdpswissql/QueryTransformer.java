package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.statement.select.CaseStatement;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhenStatement;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The base of the rewriters of query-report SQL. Constructing a rewriter on a parsed SELECT runs
 * preProcess, then walks the statement and hands every column reference to transformQuery(TableColumn) and the
 * items of every FROM clause (the first table and the joined tables, as FromTable) to transformQuery(Vector),
 * then runs postProcess. Sub-queries are handed to newInstance. A subclass changes the statement in place and
 * sets isReplacementNeeded when it changed anything.
 * <p>
 * While a SELECT is walked, aliasMap maps each alias (or, for a table without alias, its name) of its FROM
 * clause to the table name, ignoring case; the empty alias maps to the one table written without alias, and
 * isMultipleAliasMissing is set when several tables have no alias (an unqualified column is then ambiguous and
 * looked up under null).
 */
public abstract class QueryTransformer {

    protected SelectQueryStatement statement;

    protected TreeMap<String, String> aliasMap = newAliasMap();

    protected boolean isMultipleAliasMissing;

    protected boolean isReplacementNeeded;

    /** The FROM items of the SELECT being walked; joins a subclass inserts count for initAliasMap. */
    private Vector currentFromItems;

    /** The columns rewritten in this run (see setCommentClause). */
    private final Set<TableColumn> commentedColumns = Collections.newSetFromMap(new IdentityHashMap<>());

    protected QueryTransformer(SelectQueryStatement statement) {
        this.statement = statement;
        preProcess();
        transformQuery(statement);
        postProcess();
    }

    protected void preProcess() {
    }

    public void postProcess() {
    }

    /**
     * Walks a sub-query (of a select list, condition or FROM clause) with this rewriter.
     */
    public void newInstance(SelectQueryStatement selectQueryStatement) {
        if (selectQueryStatement != null) {
            transformQuery(selectQueryStatement);
        }
    }

    public void transformQuery(TableColumn tableColumn) {
    }

    public void transformQuery(Vector vector) {
        if (vector == null) {
            return;
        }
        for (int index = 0; index < vector.size(); index++) {
            transformQuery(vector.get(index));
        }
    }

    /**
     * A FROM item: a derived table is walked as a sub-query. (The join conditions of the FROM items are walked
     * before the items themselves, see transformQuery(SelectQueryStatement).)
     */
    public void transformQuery(FromTable fromTable) {
        if (fromTable != null && fromTable.getTableName() instanceof SelectQueryStatement) {
            newInstance((SelectQueryStatement) fromTable.getTableName());
        }
    }

    public void transformQuery(Object object) {
        if (object instanceof TableColumn) {
            transformQuery((TableColumn) object);
        } else if (object instanceof FromTable) {
            transformQuery((FromTable) object);
        } else if (object instanceof Vector) {
            transformQuery((Vector) object);
        } else if (object instanceof SelectQueryStatement) {
            transformQuery((SelectQueryStatement) object);
        } else {
            walk(object);
        }
    }

    /**
     * Walks the SELECT: its select list, WHERE condition, GROUP BY, HAVING, ORDER BY and the join conditions of
     * its FROM items first, so that every moved column is known, then its FROM items, then the query joined to
     * it by a UNION.
     */
    public void transformQuery(SelectQueryStatement selectQueryStatement) {
        TreeMap<String, String> outerAliasMap = aliasMap;
        boolean outerMultipleAliasMissing = isMultipleAliasMissing;
        Vector outerFromItems = currentFromItems;
        try {
            currentFromItems = selectQueryStatement.getFromClause() == null ? null : selectQueryStatement.getFromClause().getFromItemList();
            initAliasMap();
            walk(selectQueryStatement.getSelectStatement().getSelectItemList());
            walk(selectQueryStatement.getWhereExpression());
            walk(selectQueryStatement.getGroupByItems());
            walk(selectQueryStatement.getHavingExpression());
            walk(selectQueryStatement.getOrderByItems());
            if (currentFromItems != null) {
                for (Object item : new ArrayList<>(currentFromItems)) {
                    if (item instanceof FromTable) {
                        walk(((FromTable) item).getJoinExpression());
                    }
                }
                transformQuery(currentFromItems);
            }
        } finally {
            aliasMap = outerAliasMap;
            isMultipleAliasMissing = outerMultipleAliasMissing;
            currentFromItems = outerFromItems;
        }
        if (selectQueryStatement.getSetOperatorClause() != null) {
            transformQuery(selectQueryStatement.getSetOperatorClause().getSelectQueryStatement());
        }
    }

    private void walk(Object node) {
        if (node == null) {
            return;
        }
        if (node instanceof TableColumn) {
            transformQuery((TableColumn) node);
        } else if (node instanceof SelectQueryStatement) {
            newInstance((SelectQueryStatement) node);
        } else if (node instanceof List) {
            for (Object item : new ArrayList<>((List<?>) node)) {
                walk(item);
            }
        } else if (node instanceof SelectColumn) {
            walk(((SelectColumn) node).getColumnExpression());
        } else if (node instanceof WhereColumn) {
            walk(((WhereColumn) node).getColumnExpression());
        } else if (node instanceof FunctionCalls) {
            walk(((FunctionCalls) node).getFunctionArguments());
        } else if (node instanceof WhereExpression) {
            walk(((WhereExpression) node).getWhereItems());
        } else if (node instanceof WhereItem) {
            WhereItem item = (WhereItem) node;
            walk(item.getLeftWhereExp());
            walk(item.getRightWhereExp());
            walk(item.getRightWhereSubQuery());
        } else if (node instanceof CaseStatement) {
            CaseStatement caseStatement = (CaseStatement) node;
            walk(caseStatement.getCaseCondition());
            walk(caseStatement.getWhenClauseList());
            walk(caseStatement.getElseStatement());
        } else if (node instanceof WhenStatement) {
            walk(((WhenStatement) node).getWhenCondition());
            walk(((WhenStatement) node).getThenStatement());
        }
    }

    /**
     * Rebuilds aliasMap and isMultipleAliasMissing from the FROM items of the SELECT being walked.
     */
    protected void initAliasMap() {
        aliasMap = newAliasMap();
        isMultipleAliasMissing = false;
        if (currentFromItems == null) {
            return;
        }
        List<String> tablesWithoutAlias = new ArrayList<>();
        for (Object item : currentFromItems) {
            if (!(item instanceof FromTable)) {
                continue;
            }
            FromTable fromTable = (FromTable) item;
            String alias = fromTable.getAliasName() == null ? null : removeQuotes(fromTable.getAliasName());
            String tableName = (fromTable.getTableName() instanceof String) ? (String) fromTable.getTableName() : alias;
            if (alias != null) {
                aliasMap.put(alias, tableName);
            } else if (tableName != null) {
                aliasMap.put(removeQuotes(tableName), tableName);
                tablesWithoutAlias.add(tableName);
            }
        }
        if (tablesWithoutAlias.size() == 1) {
            aliasMap.put("", tablesWithoutAlias.get(0));
        }
        isMultipleAliasMissing = tablesWithoutAlias.size() > 1;
    }

    private static TreeMap<String, String> newAliasMap() {
        return new TreeMap<>(Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER));
    }

    /**
     * The alias a table joined in for the FROM item with that alias gets: "<alias>_<table>", the alias being the
     * table name for an item without alias.
     */
    protected String getNewTableAlias(String aliasName, String newTableName) {
        String base = (aliasName == null || aliasName.isEmpty()) ? removeQuotes(aliasMap.get(aliasName)) : aliasName;
        return base + "_" + newTableName;
    }

    /**
     * Builds the FROM item that joins the table to the FROM item: "joinType table alias ON conditions". Table
     * names in the conditions become the FROM item's alias (for its own table) or the aliases the joined tables
     * get (getNewTableAlias); a condition marked useJoinColumn takes the qualifier of joinColumn for its first
     * table when joinColumn is set. The criteria's main expression replacer takes the place of the FROM item's
     * own join condition on the moved column.
     */
    protected FromTable constructJoinTable(FromTable fromTable, String joinType, String tableName, String aliasName,
            QueryJoinCriteria joinCriteria, TableColumn joinColumn) {
        String fromAlias = fromTable.getAliasName() == null ? "" : removeQuotes(fromTable.getAliasName());
        String parentTable = removeQuotes(String.valueOf(fromTable.getTableName()));
        String parentReference = fromTable.getAliasName() != null ? fromTable.getAliasName() : String.valueOf(fromTable.getTableName());
        WhereExpression condition = new WhereExpression();
        for (QueryJoinCondition joinCondition : joinCriteria.conditions) {
            if (!condition.getWhereItems().isEmpty()) {
                condition.addOperator(joinCondition.connector);
            }
            addCondition(condition, joinCondition, fromAlias, parentTable, parentReference, joinColumn);
        }
        if (joinCriteria.mainExpressionReplacer != null && fromTable.getJoinExpression() != null) {
            WhereExpression replacement = new WhereExpression();
            addCondition(replacement, joinCriteria.mainExpressionReplacer, fromAlias, parentTable, parentReference, joinColumn);
            replaceMainExpression(fromTable.getJoinExpression(), (WhereItem) replacement.getWhereItems().get(0));
        }
        FromTable joinTable = new FromTable();
        joinTable.setTableName(tableName);
        joinTable.setAliasName(aliasName != null ? aliasName : getNewTableAlias(fromAlias, tableName));
        joinTable.setJoinClause(joinType);
        joinTable.setOnOrUsingJoin("ON");
        Vector joinExpression = new Vector();
        joinExpression.add(condition);
        joinTable.setJoinExpression(joinExpression);
        return joinTable;
    }

    private void addCondition(WhereExpression expression, QueryJoinCondition joinCondition, String fromAlias, String parentTable,
            String parentReference, TableColumn joinColumn) {
        WhereItem item = conditionItem(joinCondition, fromAlias, parentTable, parentReference, joinColumn);
        if (joinCondition.sibling == null) {
            expression.addWhereItem(item);
            return;
        }
        WhereExpression nested = new WhereExpression();
        nested.addWhereItem(item);
        nested.addOperator(joinCondition.siblingConnector);
        nested.addWhereItem(conditionItem(joinCondition.sibling, fromAlias, parentTable, parentReference, joinColumn));
        nested.addOpenBrace("(");
        nested.addCloseBrace(")");
        expression.addWhereExpression(nested);
    }

    private WhereItem conditionItem(QueryJoinCondition joinCondition, String fromAlias, String parentTable, String parentReference, TableColumn joinColumn) {
        TableColumn left = new TableColumn();
        if (joinCondition.useJoinColumn && joinColumn != null && joinColumn.getTableName() != null) {
            left.setTableName(joinColumn.getTableName());
        } else {
            left.setTableName(tableReference(joinCondition.tableName, fromAlias, parentTable, parentReference));
        }
        left.setColumnName(joinCondition.columnName);
        Vector leftTokens = new Vector();
        leftTokens.add(left);
        Vector rightTokens = new Vector();
        if (joinCondition.valueTable != null) {
            TableColumn right = new TableColumn();
            right.setTableName(tableReference(joinCondition.valueTable, fromAlias, parentTable, parentReference));
            right.setColumnName(joinCondition.value);
            rightTokens.add(right);
        } else {
            rightTokens.add(joinCondition.value);
        }
        WhereColumn leftColumn = new WhereColumn();
        leftColumn.setColumnExpression(leftTokens);
        WhereColumn rightColumn = new WhereColumn();
        rightColumn.setColumnExpression(rightTokens);
        WhereItem item = new WhereItem();
        item.setLeftWhereExp(leftColumn);
        item.setOperator(joinCondition.operator);
        item.setRightWhereExp(rightColumn);
        return item;
    }

    private String tableReference(String tableName, String fromAlias, String parentTable, String parentReference) {
        return tableName.equalsIgnoreCase(parentTable) ? parentReference : getNewTableAlias(fromAlias, tableName);
    }

    /**
     * Replaces, in the join conditions, each condition that compares a column rewritten in this run.
     */
    private void replaceMainExpression(Vector joinExpression, WhereItem replacement) {
        for (Object expression : joinExpression) {
            if (expression instanceof WhereExpression) {
                Vector items = ((WhereExpression) expression).getWhereItems();
                for (int index = 0; index < items.size(); index++) {
                    Object item = items.get(index);
                    if (item instanceof WhereItem && !collectColumns((WhereItem) item).stream().noneMatch(commentedColumns::contains)) {
                        items.set(index, replacement);
                    } else if (item instanceof WhereExpression) {
                        Vector nested = new Vector();
                        nested.add(item);
                        replaceMainExpression(nested, replacement);
                    }
                }
            }
        }
    }

    /**
     * True when a column rewritten in this run appears in the join conditions.
     */
    protected boolean isTransformedColumnPresent(Vector joinExpression) {
        for (TableColumn column : collectColumns(joinExpression)) {
            if (commentedColumns.contains(column)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The column that a join condition compares with a column rewritten in this run, or null.
     */
    protected TableColumn getJoinColumn(Vector joinExpression) {
        return findJoinColumn(joinExpression);
    }

    private TableColumn findJoinColumn(Object node) {
        if (node instanceof List) {
            for (Object item : (List<?>) node) {
                TableColumn found = findJoinColumn(item);
                if (found != null) {
                    return found;
                }
            }
        } else if (node instanceof WhereExpression) {
            return findJoinColumn(((WhereExpression) node).getWhereItems());
        } else if (node instanceof WhereItem) {
            WhereItem item = (WhereItem) node;
            TableColumn left = firstColumn(item.getLeftWhereExp());
            TableColumn right = firstColumn(item.getRightWhereExp());
            if (left != null && right != null) {
                if (commentedColumns.contains(left) && !commentedColumns.contains(right)) {
                    return right;
                }
                if (commentedColumns.contains(right) && !commentedColumns.contains(left)) {
                    return left;
                }
            }
        }
        return null;
    }

    private static TableColumn firstColumn(WhereColumn column) {
        if (column == null || column.getColumnExpression() == null || column.getColumnExpression().size() != 1) {
            return null;
        }
        Object token = column.getColumnExpression().get(0);
        return token instanceof TableColumn ? (TableColumn) token : null;
    }

    private List<TableColumn> collectColumns(Object node) {
        List<TableColumn> columns = new ArrayList<>();
        collect(node, columns);
        return columns;
    }

    private void collect(Object node, List<TableColumn> columns) {
        if (node instanceof TableColumn) {
            columns.add((TableColumn) node);
        } else if (node instanceof List) {
            for (Object item : (List<?>) node) {
                collect(item, columns);
            }
        } else if (node instanceof WhereExpression) {
            collect(((WhereExpression) node).getWhereItems(), columns);
        } else if (node instanceof WhereItem) {
            collect(((WhereItem) node).getLeftWhereExp(), columns);
            collect(((WhereItem) node).getRightWhereExp(), columns);
        } else if (node instanceof WhereColumn) {
            collect(((WhereColumn) node).getColumnExpression(), columns);
        } else if (node instanceof SelectColumn) {
            collect(((SelectColumn) node).getColumnExpression(), columns);
        } else if (node instanceof FunctionCalls) {
            collect(((FunctionCalls) node).getFunctionArguments(), columns);
        }
    }

    /**
     * Marks the column as rewritten in this run, so that the joins added later can find it; removeCommentClause
     * clears the marks.
     */
    protected void setCommentClause(TableColumn tableColumn) {
        commentedColumns.add(tableColumn);
    }

    protected void removeCommentClause(SelectQueryStatement selectQueryStatement) {
        commentedColumns.clear();
    }

    /**
     * The old column mapped to [new column, new table].
     */
    protected static TreeMap<String, ArrayList<String>> createColumnMapping(String oldColumnName, String newColumnName, String newTableName) {
        TreeMap<String, ArrayList<String>> mapping = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        ArrayList<String> details = new ArrayList<>();
        details.add(newColumnName);
        details.add(newTableName);
        mapping.put(oldColumnName, details);
        return mapping;
    }

    /**
     * The name without surrounding double quotes, back-quotes or brackets.
     */
    protected static String removeQuotes(String name) {
        if (name == null || name.length() < 2) {
            return name;
        }
        char first = name.charAt(0);
        char last = name.charAt(name.length() - 1);
        if ((first == '"' && last == '"') || (first == '`' && last == '`') || (first == '[' && last == ']')) {
            return name.substring(1, name.length() - 1);
        }
        return name;
    }

    protected static boolean containsDoubleQuotes(String name) {
        return name != null && name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"");
    }

    protected static String addDoubleQuotes(String name) {
        return "\"" + name + "\"";
    }

    protected static String addSingleQuotes(String value) {
        return "'" + value + "'";
    }
}
