// Stands in for the SQL translator's com.adventnet.swissqlapi.sql.statement.select.CaseStatement: "CASE
// [value] WHEN ... THEN ... [ELSE ...] END". The value of a simple CASE is held as the case condition (a
// condition of its value alone); the function call is the function a CASE is an argument of, when the parser
// records one (it records none).
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.sql.functions.FunctionCalls;

import java.util.Vector;

public class CaseStatement {

    private WhereExpression caseCondition;
    private Vector whenStatementList = new Vector();
    private SelectColumn elseStatement;
    private FunctionCalls functionCall;

    public CaseStatement() {
    }

    public WhereExpression getCaseCondition() {
        return caseCondition;
    }

    public void setCaseCondition(WhereExpression caseCondition) {
        this.caseCondition = caseCondition;
    }

    public Vector getWhenClauseList() {
        return whenStatementList;
    }

    public void setWhenStatementList(Vector whenStatementList) {
        this.whenStatementList = whenStatementList;
    }

    public SelectColumn getElseStatement() {
        return elseStatement;
    }

    public void setElseStatement(SelectColumn elseStatement) {
        this.elseStatement = elseStatement;
    }

    public FunctionCalls getFunctionCall() {
        return functionCall;
    }

    @Override
    public String toString() {
        StringBuilder sql = new StringBuilder("CASE");
        if (caseCondition != null) {
            sql.append(' ').append(caseCondition);
        }
        for (Object when : whenStatementList) {
            sql.append(' ').append(when);
        }
        if (elseStatement != null) {
            sql.append(" ELSE ").append(elseStatement);
        }
        return sql.append(" END").toString();
    }
}
