// Stands in for the SQL translator's com.adventnet.swissqlapi.sql.statement.select.SetOperatorClause: the
// "UNION [ALL]" (or INTERSECT / EXCEPT) that joins a query to the next one.
package com.adventnet.swissqlapi.sql.statement.select;

public class SetOperatorClause {

    private String setClause;
    private SelectQueryStatement selectQueryStatement;

    public SetOperatorClause() {
    }

    public void setSetClause(String setClause) {
        this.setClause = setClause;
    }

    public SelectQueryStatement getSelectQueryStatement() {
        return selectQueryStatement;
    }

    public void setSelectQueryStatement(SelectQueryStatement selectQueryStatement) {
        this.selectQueryStatement = selectQueryStatement;
    }

    @Override
    public String toString() {
        return setClause + " " + selectQueryStatement;
    }
}
