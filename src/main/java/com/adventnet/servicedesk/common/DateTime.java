package com.adventnet.servicedesk.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.logging.Logger;

/**
 * Date helpers of the ticket filters: a date text in a pattern as epoch milliseconds, and the from and to
 * times of a named period ("today", "this_week", ...).
 */
public class DateTime {

    private static final Logger LOGGER = Logger.getLogger(DateTime.class.getName());

    private DateTime() {
    }

    /**
     * The date text in the pattern (for example "yyyy/MM/dd hh:mm:ss") as milliseconds since the epoch, in the
     * server's time zone.
     */
    public static long dateInLong(String date, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(date).getTime();
    }

    /**
     * The start ("date1") and end ("date2") of the named period as Long milliseconds: today, yesterday,
     * this_week, last_week, this_month, last_month, this_quarter, last_quarter, this_year, last_year,
     * last_7_days, last_15_days, last_30_days. An unknown name gives an empty table.
     */
    public static Hashtable determine_From_To_Times(String filterType) {
        Hashtable<String, Long> result = new Hashtable<>();
        Calendar from = startOfDay(Calendar.getInstance());
        Calendar to = startOfDay(Calendar.getInstance());
        String type = filterType == null ? "" : filterType.toLowerCase();
        switch (type) {
            case "today":
                to.add(Calendar.DAY_OF_MONTH, 1);
                break;
            case "yesterday":
                from.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case "this_week":
                from.set(Calendar.DAY_OF_WEEK, from.getFirstDayOfWeek());
                to.setTimeInMillis(from.getTimeInMillis());
                to.add(Calendar.WEEK_OF_YEAR, 1);
                break;
            case "last_week":
                from.set(Calendar.DAY_OF_WEEK, from.getFirstDayOfWeek());
                to.setTimeInMillis(from.getTimeInMillis());
                from.add(Calendar.WEEK_OF_YEAR, -1);
                break;
            case "this_month":
                from.set(Calendar.DAY_OF_MONTH, 1);
                to.setTimeInMillis(from.getTimeInMillis());
                to.add(Calendar.MONTH, 1);
                break;
            case "last_month":
                from.set(Calendar.DAY_OF_MONTH, 1);
                to.setTimeInMillis(from.getTimeInMillis());
                from.add(Calendar.MONTH, -1);
                break;
            case "this_quarter":
            case "last_quarter":
                from.set(Calendar.DAY_OF_MONTH, 1);
                from.set(Calendar.MONTH, (from.get(Calendar.MONTH) / 3) * 3);
                if (type.startsWith("last")) {
                    from.add(Calendar.MONTH, -3);
                }
                to.setTimeInMillis(from.getTimeInMillis());
                to.add(Calendar.MONTH, 3);
                break;
            case "this_year":
            case "last_year":
                from.set(Calendar.DAY_OF_YEAR, 1);
                if (type.startsWith("last")) {
                    from.add(Calendar.YEAR, -1);
                }
                to.setTimeInMillis(from.getTimeInMillis());
                to.add(Calendar.YEAR, 1);
                break;
            case "last_7_days":
            case "last_15_days":
            case "last_30_days":
                to.add(Calendar.DAY_OF_MONTH, 1);
                from.add(Calendar.DAY_OF_MONTH, 1 - Integer.parseInt(type.split("_")[1]));
                break;
            default:
                LOGGER.fine("Unknown date filter " + filterType);
                return result;
        }
        result.put("date1", from.getTimeInMillis());
        result.put("date2", to.getTimeInMillis() - 1);
        return result;
    }

    /**
     * The named period's from and to times for the user; users keep the server's time zone, so the same as
     * determine_From_To_Times(filterType).
     */
    public static Hashtable determine_From_To_Times(String filterType, Long userId) {
        return determine_From_To_Times(filterType);
    }

    /**
     * A calendar at the current time in the zone; the server's zone for null.
     */
    public static Calendar getCalendarInstance(TimeZone timeZone) {
        return timeZone == null ? Calendar.getInstance() : Calendar.getInstance(timeZone);
    }

    /**
     * The last millisecond of the day of the instant, in the zone (the server's for null).
     */
    public static long getDayEndTime(long timeInMillis, TimeZone timeZone) {
        Calendar calendar = getCalendarInstance(timeZone);
        calendar.setTimeInMillis(timeInMillis);
        startOfDay(calendar);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis() - 1;
    }

    /**
     * The instant as text in the pattern (for example "MMM d, yyyy hh:mm a"), in the server's time zone.
     */
    public static String longdateToString(long timeInMillis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(timeInMillis));
    }

    /**
     * Today's date as text, "yyyy-MM-dd", in the server's time zone.
     */
    public static String dateString() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private static Calendar startOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
