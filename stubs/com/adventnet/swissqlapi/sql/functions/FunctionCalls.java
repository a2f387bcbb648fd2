// Stands in for the SQL translator's com.adventnet.swissqlapi.sql.functions.FunctionCalls: a function call,
// "NAME(argument, ...)", each argument a SelectColumn.
package com.adventnet.swissqlapi.sql.functions;

import java.util.Vector;

public class FunctionCalls {

    private String functionName;
    private Vector functionArguments = new Vector();

    public FunctionCalls() {
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public Vector getFunctionArguments() {
        return functionArguments;
    }

    public void setFunctionArguments(Vector functionArguments) {
        this.functionArguments = functionArguments;
    }

    @Override
    public String toString() {
        StringBuilder sql = new StringBuilder(functionName).append('(');
        for (int index = 0; index < functionArguments.size(); index++) {
            sql.append(index == 0 ? "" : ", ").append(functionArguments.get(index));
        }
        return sql.append(')').toString();
    }
}
