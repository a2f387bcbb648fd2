package com.adventnet.servicedesk.reports.utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats a number with at most the given decimals and at least the minimum precision, for example
 * format(2.5, 2, 1) gives "2.5" and format(2.0, 2, 1) gives "2.0".
 */
public class DoubleFormat {

    private DoubleFormat() {
    }

    public static String format(Double value, int maxDecimals, int minPrecision) {
        if (value == null) {
            return "";
        }
        DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
        format.setMaximumFractionDigits(Math.max(maxDecimals, minPrecision));
        format.setMinimumFractionDigits(Math.min(maxDecimals, minPrecision));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }
}
