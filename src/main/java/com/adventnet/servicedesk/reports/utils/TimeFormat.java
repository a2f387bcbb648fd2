/*
 * Time values of report cells, called from the expressions of the generated report designs (SummarySubReport).
 */
package com.adventnet.servicedesk.reports.utils;

import java.util.Calendar;
import java.util.Date;

public class TimeFormat {

    private TimeFormat() {
    }

    /**
     * A duration in milliseconds as hours and minutes, for example 5400000 as "1:30"; seconds are dropped. Null
     * gives null, which the cell shows blank.
     */
    public static String format(Long millis) {
        if (millis == null) {
            return null;
        }
        long minutes = millis / (1000 * 60);
        return String.format("%d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * The start (midnight, in the server's time zone) of the day holding the time in milliseconds, so that rows of
     * the same day fall into one group. Null gives null.
     */
    public static Date getYearMonthDay(Long millis) {
        if (millis == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
