package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.swissqlapi.SwisSQLAPI;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;

/**
 * Rewrites a stored query report written against the old schema: the columns that moved to other tables are
 * renamed and their tables joined in (ColumnMoverWithCriteria). After replace(), isReplaced tells whether
 * anything changed and newQuery holds the rewritten SQL.
 */
public class OldSchemaReplacer {

    private final String oldQuery;

    public boolean isReplaced;

    public String newQuery;

    public OldSchemaReplacer(String oldQuery) {
        this.oldQuery = oldQuery;
    }

    public OldSchemaReplacer replace() throws Exception {
        SelectQueryStatement statement = (SelectQueryStatement) new SwisSQLAPI(oldQuery).parse();
        isReplaced = ColumnMoverWithCriteria.moveColumns(statement);
        newQuery = isReplaced ? statement.toString() : oldQuery;
        return this;
    }
}
