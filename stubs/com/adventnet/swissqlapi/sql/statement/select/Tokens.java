// Part of the stand-in for the SQL translator's statement model (com.adventnet.swissqlapi): writes a list of
// expression tokens (columns, functions, sub-queries, CASE, nested expressions and plain text such as operators
// and literals) back as SQL text.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.List;

final class Tokens {

    private Tokens() {
    }

    static String toSQL(List<?> tokens) {
        StringBuilder sql = new StringBuilder();
        if (tokens == null) {
            return "";
        }
        String previous = null;
        for (Object token : tokens) {
            String text = token instanceof SelectQueryStatement ? "(" + token + ")" : String.valueOf(token);
            boolean glue = previous == null || text.startsWith(".") || text.equals(")") || text.equals(",")
                    || previous.equals("(") || previous.endsWith(".");
            if (!glue) {
                sql.append(' ');
            }
            sql.append(text);
            previous = text;
        }
        return sql.toString();
    }
}
