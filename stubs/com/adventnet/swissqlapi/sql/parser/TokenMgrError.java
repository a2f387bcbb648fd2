// Stands in for the SQL translator's com.adventnet.swissqlapi.sql.parser.TokenMgrError: the SQL text could not
// be split into tokens (the message names the position). Thrown by SwisSQLAPI.parse.
package com.adventnet.swissqlapi.sql.parser;

public class TokenMgrError extends Error {

    private static final long serialVersionUID = 1L;

    public TokenMgrError(String message) {
        super(message);
    }
}
