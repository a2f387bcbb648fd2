/*
 * How the reports show their cells by default.
 */
package com.adventnet.servicedesk.reports.utils;

public class DefaultReportCustomizer {

    /**
     * The fewest decimals a decimal value is shown with (1: "2.0" rather than "2").
     */
    public static int getMinPrecision() {
        return 1;
    }

    /**
     * The report expression (Java) that shows a decimal cell as text with two decimals and thousands separators,
     * for example 1234.5 as "1,234.50". fieldExpr is the expression of the cell's value, for example "$F{Cost}",
     * and must not be null where the result is evaluated.
     */
    public static String formatDoubleCell(String fieldExpr) {
        return "new java.text.DecimalFormat(\"#,##0.00\","
                + " java.text.DecimalFormatSymbols.getInstance(java.util.Locale.US)).format(" + fieldExpr + ")";
    }
}
