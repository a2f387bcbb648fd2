// Stands in for the SQL translator's com.adventnet.swissqlapi.sql.statement.select.FromClause: "FROM" with its
// items (FromTable), a comma written before each later item that has no join.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class FromClause {

    private String fromClause = "FROM";
    private Vector fromItemList = new Vector();

    public FromClause() {
    }

    public void setFromClause(String fromClause) {
        this.fromClause = fromClause;
    }

    public Vector getFromItemList() {
        return fromItemList;
    }

    public void setFromItemList(Vector fromItemList) {
        this.fromItemList = fromItemList;
    }

    @Override
    public String toString() {
        StringBuilder sql = new StringBuilder(fromClause);
        for (int index = 0; index < fromItemList.size(); index++) {
            Object item = fromItemList.get(index);
            boolean isJoin = item instanceof FromTable && ((FromTable) item).getJoinClause() != null;
            sql.append(index > 0 && !isJoin ? ", " : " ").append(item);
        }
        return sql.toString();
    }
}
