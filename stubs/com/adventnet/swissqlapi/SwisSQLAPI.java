// Stands in for the SQL translator's com.adventnet.swissqlapi.SwisSQLAPI: parses an SQL text into the statement
// model (SelectQueryStatement and its parts). The parsing is handed on to JSqlParser (StatementBuilder turns its
// result into the model).
package com.adventnet.swissqlapi;

import com.adventnet.swissqlapi.sql.parser.TokenMgrError;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.parser.TokenMgrException;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.Select;

public class SwisSQLAPI {

    private String sql;

    public SwisSQLAPI() {
    }

    public SwisSQLAPI(String sql) {
        this.sql = sql;
    }

    public void setSQLString(String sql) {
        this.sql = sql;
    }

    /**
     * The statement model of the SQL text: a SelectQueryStatement for a SELECT (or a UNION of selects).
     * A text that cannot be tokenized throws TokenMgrError; other syntax errors and other statement kinds
     * throw Exception.
     */
    public Object parse() throws Exception {
        Statement statement;
        try {
            statement = CCJSqlParserUtil.parse(sql);
        } catch (JSQLParserException e) {
            Throwable cause = e.getCause();
            while (cause != null) {
                if (cause instanceof TokenMgrException) {
                    throw new TokenMgrError(cause.getMessage());
                }
                cause = cause.getCause();
            }
            throw new Exception("Unable to parse the query : " + e.getMessage(), e);
        }
        if (!(statement instanceof Select)) {
            throw new Exception("Only select queries are supported : " + sql);
        }
        return StatementBuilder.statement((Select) statement);
    }
}
