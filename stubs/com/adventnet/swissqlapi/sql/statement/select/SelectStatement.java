// Stands in for the SQL translator's com.adventnet.swissqlapi.sql.statement.select.SelectStatement: "SELECT
// [DISTINCT]" with its select list (SelectColumn each, carrying its own trailing comma).
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class SelectStatement {

    private String selectClause = "SELECT";
    private String selectQualifier;
    private Vector selectItemList = new Vector();

    public SelectStatement() {
    }

    public void setSelectClause(String selectClause) {
        this.selectClause = selectClause;
    }

    public void setSelectQualifier(String selectQualifier) {
        this.selectQualifier = selectQualifier;
    }

    public Vector getSelectItemList() {
        return selectItemList;
    }

    public void setSelectItemList(Vector selectItemList) {
        this.selectItemList = selectItemList;
    }

    @Override
    public String toString() {
        StringBuilder sql = new StringBuilder(selectClause);
        if (selectQualifier != null) {
            sql.append(' ').append(selectQualifier);
        }
        for (Object item : selectItemList) {
            sql.append(' ').append(item);
        }
        return sql.toString();
    }
}
