// Replaces the data-access framework's function column (Column.createFunction): a named SQL function
// over columns, literals and reserved keyword parameters (LONG_TO_DATE, COALESCE2, COUNT, REPLACE,
// STRING_AGG ...). The SQL generator maps the names to PostgreSQL.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.Arrays;

public class Function extends Column {

    private static final long serialVersionUID = 1L;

    private final String functionName;
    private final Object[] arguments;

    public Function(String functionName, Object[] arguments) {
        super(null, functionName);
        this.functionName = functionName;
        this.arguments = arguments == null ? new Object[0] : arguments;
        if ("COUNT".equalsIgnoreCase(functionName)) {
            setType(java.sql.Types.INTEGER);
        }
    }

    public static Function createFunction(String name, Object[] args) {
        return new Function(name, args);
    }

    public String getFunctionName() {
        return functionName;
    }

    public Object[] getFunctionArguments() {
        return arguments;
    }

    @Override
    public String toString() {
        return functionName + Arrays.toString(arguments);
    }

    /** A keyword-like argument (e.g. "dd", "yyyy"), printed unquoted. */
    public static class ReservedParameter implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String parameter;

        public ReservedParameter(String parameter) {
            this.parameter = parameter;
        }

        public String getParameter() {
            return parameter;
        }

        @Override
        public String toString() {
            return parameter;
        }
    }
}
