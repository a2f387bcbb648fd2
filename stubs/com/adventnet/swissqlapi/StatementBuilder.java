// Part of the stand-in for the SQL translator (com.adventnet.swissqlapi): turns the statement JSqlParser parsed
// into the translator's statement model (SelectQueryStatement and its parts). Column references, function
// calls, sub-queries, CASE expressions and conditions become model objects; any other expression is kept as
// its SQL text.
package com.adventnet.swissqlapi;

import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.statement.select.CaseStatement;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectStatement;
import com.adventnet.swissqlapi.sql.statement.select.SetOperatorClause;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhenStatement;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.WithItem;

import java.util.List;
import java.util.Vector;

final class StatementBuilder {

    private StatementBuilder() {
    }

    static SelectQueryStatement statement(Select select) {
        if (select instanceof ParenthesedSelect) {
            return statement(((ParenthesedSelect) select).getSelect());
        }
        SelectQueryStatement statement;
        SelectQueryStatement last;
        if (select instanceof SetOperationList) {
            SetOperationList list = (SetOperationList) select;
            statement = statement(list.getSelects().get(0));
            last = statement;
            for (int index = 1; index < list.getSelects().size(); index++) {
                SelectQueryStatement next = statement(list.getSelects().get(index));
                SetOperatorClause clause = new SetOperatorClause();
                clause.setSetClause(list.getOperations().get(index - 1).toString());
                clause.setSelectQueryStatement(next);
                last.setSetOperatorClause(clause);
                last = next;
            }
        } else if (select instanceof PlainSelect) {
            statement = plainSelect((PlainSelect) select);
            last = statement;
        } else {
            throw new IllegalArgumentException("Unsupported query : " + select);
        }
        if (select.getOrderByElements() != null) {
            Vector items = new Vector();
            for (OrderByElement element : select.getOrderByElements()) {
                Vector tokens = tokens(element.getExpression());
                if (element.isAscDescPresent()) {
                    tokens.add(element.isAsc() ? "ASC" : "DESC");
                }
                if (element.getNullOrdering() != null) {
                    tokens.add(element.getNullOrdering() == OrderByElement.NullOrdering.NULLS_FIRST ? "NULLS FIRST" : "NULLS LAST");
                }
                items.add(column(tokens));
            }
            last.setOrderByItems(items);
        }
        StringBuilder limit = new StringBuilder();
        for (Object part : new Object[]{select.getLimit(), select.getOffset(), select.getFetch()}) {
            if (part != null) {
                limit.append(limit.length() == 0 ? "" : " ").append(part.toString().trim());
            }
        }
        if (limit.length() > 0) {
            last.setLimitClause(limit.toString());
        }
        if (select.getWithItemsList() != null && !select.getWithItemsList().isEmpty()) {
            StringBuilder with = new StringBuilder("WITH ");
            List<WithItem> items = select.getWithItemsList();
            for (int index = 0; index < items.size(); index++) {
                with.append(index == 0 ? "" : ", ").append(items.get(index));
            }
            statement.setWithClause(with.toString());
        }
        return statement;
    }

    private static SelectQueryStatement plainSelect(PlainSelect select) {
        SelectQueryStatement statement = new SelectQueryStatement();
        SelectStatement selectStatement = new SelectStatement();
        StringBuilder qualifier = new StringBuilder();
        if (select.getTop() != null) {
            qualifier.append(select.getTop());
        }
        if (select.getDistinct() != null) {
            qualifier.append(qualifier.length() == 0 ? "" : " ").append(select.getDistinct().toString().trim());
        }
        if (qualifier.length() > 0) {
            selectStatement.setSelectQualifier(qualifier.toString());
        }
        Vector items = new Vector();
        List<SelectItem<?>> selectItems = select.getSelectItems();
        for (int index = 0; index < selectItems.size(); index++) {
            SelectItem<?> item = selectItems.get(index);
            Expression expression = item.getExpression();
            Vector tokens = new Vector();
            if (expression instanceof AllTableColumns) {
                tokens.add(((AllTableColumns) expression).getTable().getFullyQualifiedName());
                tokens.add(".*");
            } else if (expression instanceof AllColumns) {
                tokens.add("*");
            } else {
                addTokens(tokens, expression);
            }
            SelectColumn column = column(tokens);
            if (item.getAlias() != null) {
                column.setAliasName(item.getAlias().getName());
            }
            if (index < selectItems.size() - 1) {
                column.setEndsWith(",");
            }
            items.add(column);
        }
        selectStatement.setSelectItemList(items);
        statement.setSelectStatement(selectStatement);
        if (select.getFromItem() != null) {
            FromClause fromClause = new FromClause();
            Vector fromItems = new Vector();
            fromItems.add(fromTable(select.getFromItem(), null));
            if (select.getJoins() != null) {
                for (Join join : select.getJoins()) {
                    fromItems.add(fromTable(join.getRightItem(), join));
                }
            }
            fromClause.setFromItemList(fromItems);
            statement.setFromClause(fromClause);
        }
        if (select.getWhere() != null) {
            statement.setWhereExpression(where(select.getWhere()));
        }
        if (select.getGroupBy() != null && select.getGroupBy().getGroupByExpressionList() != null) {
            Vector groupBy = new Vector();
            for (Object expression : select.getGroupBy().getGroupByExpressionList()) {
                groupBy.add(column(tokens((Expression) expression)));
            }
            statement.setGroupByItems(groupBy);
        }
        if (select.getHaving() != null) {
            statement.setHavingExpression(where(select.getHaving()));
        }
        return statement;
    }

    private static FromTable fromTable(FromItem item, Join join) {
        FromTable fromTable = new FromTable();
        if (item instanceof Table) {
            fromTable.setTableName(((Table) item).getFullyQualifiedName());
            fromTable.setAliasName(item.getAlias() == null ? null : item.getAlias().getName());
        } else if (item instanceof ParenthesedSelect) {
            fromTable.setTableName(statement(((ParenthesedSelect) item).getSelect()));
            fromTable.setAliasName(item.getAlias() == null ? null : item.getAlias().getName());
        } else {
            fromTable.setTableName(item.toString());
        }
        if (join != null && !join.isSimple()) {
            String text = join.toString();
            int index = text.toUpperCase().indexOf("JOIN");
            fromTable.setJoinClause(index < 0 ? "JOIN" : text.substring(0, index + 4).trim());
            if (join.getOnExpressions() != null && !join.getOnExpressions().isEmpty()) {
                Vector conditions = new Vector();
                for (Expression expression : join.getOnExpressions()) {
                    conditions.add(where(expression));
                }
                fromTable.setOnOrUsingJoin("ON");
                fromTable.setJoinExpression(conditions);
            } else if (join.getUsingColumns() != null && !join.getUsingColumns().isEmpty()) {
                Vector columns = new Vector();
                StringBuilder using = new StringBuilder();
                for (Column column : join.getUsingColumns()) {
                    using.append(using.length() == 0 ? "" : ", ").append(column);
                }
                columns.add(using.toString());
                fromTable.setOnOrUsingJoin("USING");
                fromTable.setJoinExpression(columns);
            }
        }
        return fromTable;
    }

    static WhereExpression where(Expression expression) {
        WhereExpression where = new WhereExpression();
        addCondition(where, expression);
        return where;
    }

    private static void addCondition(WhereExpression where, Expression expression) {
        if (expression instanceof AndExpression || expression instanceof OrExpression) {
            BinaryExpression binary = (BinaryExpression) expression;
            addCondition(where, binary.getLeftExpression());
            where.addOperator(expression instanceof AndExpression ? "AND" : "OR");
            addCondition(where, binary.getRightExpression());
        } else if (expression instanceof Parenthesis || (expression instanceof ParenthesedExpressionList && ((List<?>) expression).size() == 1)) {
            Expression inner = expression instanceof Parenthesis ? ((Parenthesis) expression).getExpression()
                    : (Expression) ((List<?>) expression).get(0);
            WhereExpression nested = where(inner);
            nested.addOpenBrace("(");
            nested.addCloseBrace(")");
            where.addWhereExpression(nested);
        } else if (expression instanceof NotExpression) {
            WhereExpression nested = where(((NotExpression) expression).getExpression());
            nested.addOpenBrace("NOT (");
            nested.addCloseBrace(")");
            where.addWhereExpression(nested);
        } else {
            where.addWhereItem(item(expression));
        }
    }

    private static WhereItem item(Expression expression) {
        WhereItem item = new WhereItem();
        if (expression instanceof IsNullExpression) {
            IsNullExpression isNull = (IsNullExpression) expression;
            item.setLeftWhereExp(whereColumn(tokens(isNull.getLeftExpression())));
            item.setOperator(isNull.isNot() ? "IS NOT" : "IS");
            item.setRightWhereExp(whereColumn(text("NULL")));
        } else if (expression instanceof InExpression) {
            InExpression in = (InExpression) expression;
            item.setLeftWhereExp(whereColumn(tokens(in.getLeftExpression())));
            item.setOperator(in.isNot() ? "NOT IN" : "IN");
            setRight(item, in.getRightExpression());
        } else if (expression instanceof Between) {
            Between between = (Between) expression;
            item.setLeftWhereExp(whereColumn(tokens(between.getLeftExpression())));
            item.setOperator(between.isNot() ? "NOT BETWEEN" : "BETWEEN");
            Vector right = tokens(between.getBetweenExpressionStart());
            right.add("AND");
            addTokens(right, between.getBetweenExpressionEnd());
            item.setRightWhereExp(whereColumn(right));
        } else if (expression instanceof ExistsExpression) {
            ExistsExpression exists = (ExistsExpression) expression;
            item.setOperator(exists.isNot() ? "NOT EXISTS" : "EXISTS");
            setRight(item, exists.getRightExpression());
        } else if (expression instanceof LikeExpression) {
            LikeExpression like = (LikeExpression) expression;
            item.setLeftWhereExp(whereColumn(tokens(like.getLeftExpression())));
            item.setOperator((like.isNot() ? "NOT " : "") + like.getLikeKeyWord());
            Vector right = tokens(like.getRightExpression());
            if (like.getEscape() != null) {
                right.add("ESCAPE");
                addTokens(right, like.getEscape());
            }
            item.setRightWhereExp(whereColumn(right));
        } else if (expression instanceof BinaryExpression) {
            BinaryExpression binary = (BinaryExpression) expression;
            item.setLeftWhereExp(whereColumn(tokens(binary.getLeftExpression())));
            item.setOperator(binary.getStringExpression());
            setRight(item, binary.getRightExpression());
        } else {
            item.setLeftWhereExp(whereColumn(tokens(expression)));
        }
        return item;
    }

    private static void setRight(WhereItem item, Expression right) {
        if (right instanceof ParenthesedSelect) {
            item.setRightWhereSubQuery(statement(((ParenthesedSelect) right).getSelect()));
        } else {
            item.setRightWhereExp(whereColumn(tokens(right)));
        }
    }

    static Vector tokens(Expression expression) {
        Vector tokens = new Vector();
        addTokens(tokens, expression);
        return tokens;
    }

    private static void addTokens(Vector tokens, Expression expression) {
        if (expression == null) {
            return;
        }
        if (expression instanceof Column) {
            Column column = (Column) expression;
            TableColumn tableColumn = new TableColumn();
            Table table = column.getTable();
            tableColumn.setTableName(table == null || table.getName() == null ? null : table.getFullyQualifiedName());
            tableColumn.setColumnName(column.getColumnName());
            tokens.add(tableColumn);
        } else if (expression instanceof Function && ((Function) expression).getOrderByElements() == null
                && ((Function) expression).getKeep() == null && ((Function) expression).getAttribute() == null) {
            tokens.add(function((Function) expression));
        } else if (expression instanceof ParenthesedSelect) {
            tokens.add(statement(((ParenthesedSelect) expression).getSelect()));
        } else if (expression instanceof CaseExpression) {
            tokens.add(caseStatement((CaseExpression) expression));
        } else if (expression instanceof Parenthesis) {
            tokens.add("(");
            addTokens(tokens, ((Parenthesis) expression).getExpression());
            tokens.add(")");
        } else if (expression instanceof ExpressionList) {
            boolean parenthesed = expression instanceof ParenthesedExpressionList;
            if (parenthesed) {
                tokens.add("(");
            }
            List<?> items = (List<?>) expression;
            for (int index = 0; index < items.size(); index++) {
                if (index > 0) {
                    tokens.add(",");
                }
                addTokens(tokens, (Expression) items.get(index));
            }
            if (parenthesed) {
                tokens.add(")");
            }
        } else if (expression instanceof CastExpression && ((CastExpression) expression).isUseCastKeyword()) {
            CastExpression cast = (CastExpression) expression;
            FunctionCalls function = new FunctionCalls();
            function.setFunctionName("CAST");
            Vector argument = tokens(cast.getLeftExpression());
            argument.add("AS");
            argument.add(String.valueOf(cast.getColDataType()));
            Vector arguments = new Vector();
            arguments.add(column(argument));
            function.setFunctionArguments(arguments);
            tokens.add(function);
        } else if (expression instanceof BinaryExpression && !(expression instanceof AndExpression) && !(expression instanceof OrExpression)) {
            BinaryExpression binary = (BinaryExpression) expression;
            addTokens(tokens, binary.getLeftExpression());
            tokens.add(binary.getStringExpression().trim());
            addTokens(tokens, binary.getRightExpression());
        } else {
            tokens.add(expression.toString());
        }
    }

    private static FunctionCalls function(Function function) {
        FunctionCalls call = new FunctionCalls();
        call.setFunctionName(function.getName());
        Vector arguments = new Vector();
        if (function.isAllColumns()) {
            arguments.add(column(text("*")));
        } else if (function.getParameters() != null) {
            for (Object parameter : function.getParameters()) {
                arguments.add(column(tokens((Expression) parameter)));
            }
        }
        if ((function.isDistinct() || function.isUnique()) && !arguments.isEmpty()) {
            ((SelectColumn) arguments.get(0)).getColumnExpression().add(0, function.isDistinct() ? "DISTINCT" : "UNIQUE");
        }
        call.setFunctionArguments(arguments);
        return call;
    }

    private static CaseStatement caseStatement(CaseExpression expression) {
        CaseStatement statement = new CaseStatement();
        if (expression.getSwitchExpression() != null) {
            WhereExpression value = new WhereExpression();
            WhereItem item = new WhereItem();
            item.setLeftWhereExp(whereColumn(tokens(expression.getSwitchExpression())));
            value.addWhereItem(item);
            statement.setCaseCondition(value);
        }
        Vector whens = new Vector();
        for (WhenClause clause : expression.getWhenClauses()) {
            WhenStatement when = new WhenStatement();
            when.setWhenCondition(where(clause.getWhenExpression()));
            when.setThenStatement(column(tokens(clause.getThenExpression())));
            whens.add(when);
        }
        statement.setWhenStatementList(whens);
        if (expression.getElseExpression() != null) {
            statement.setElseStatement(column(tokens(expression.getElseExpression())));
        }
        return statement;
    }

    private static Vector text(String text) {
        Vector tokens = new Vector();
        tokens.add(text);
        return tokens;
    }

    private static SelectColumn column(Vector tokens) {
        SelectColumn column = new SelectColumn();
        column.setColumnExpression(tokens);
        return column;
    }

    private static WhereColumn whereColumn(Vector tokens) {
        WhereColumn column = new WhereColumn();
        column.setColumnExpression(tokens);
        return column;
    }
}
