package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Finds the select-list columns of a query report written as LONGTODATE(column[, 'format']): their positions
 * (1-based, as in the result set) are date columns, with the format where one is given. The format argument is
 * dropped from the statement, so the caller can strip the LONGTODATE name and run the SQL.
 */
public class LongToDateParser {

    public SelectQueryStatement statement;

    private final Vector<Integer> dateColumnIndex = new Vector<>();

    private final Hashtable<Integer, String> dateColumnFormat = new Hashtable<>();

    public LongToDateParser(SelectQueryStatement statement) {
        this.statement = statement;
        Vector items = statement.getSelectStatement().getSelectItemList();
        for (int index = 0; index < items.size(); index++) {
            Object item = items.get(index);
            if (!(item instanceof SelectColumn) || ((SelectColumn) item).getColumnExpression().isEmpty()) {
                continue;
            }
            Object first = ((SelectColumn) item).getColumnExpression().get(0);
            if (first instanceof FunctionCalls && "LONGTODATE".equalsIgnoreCase(((FunctionCalls) first).getFunctionName())) {
                Vector arguments = ((FunctionCalls) first).getFunctionArguments();
                dateColumnIndex.add(index + 1);
                if (arguments.size() > 1) {
                    String format = String.valueOf(arguments.get(1)).trim();
                    if (format.length() >= 2 && format.startsWith("'") && format.endsWith("'")) {
                        format = format.substring(1, format.length() - 1);
                    }
                    dateColumnFormat.put(index + 1, format);
                    arguments.setSize(1);
                }
            }
        }
    }

    public Vector getDateColumnIndex() {
        return dateColumnIndex;
    }

    public Hashtable getDateColumnFormat() {
        return dateColumnFormat;
    }
}
