package com.adventnet.servicedesk.util;

import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates in the user's own time zone (ResourcesUtil.getUserTimeZone); a null user means the server's zone.
 */
public class TimeZoneUtil {

    private TimeZoneUtil() {
    }

    private static TimeZone getTimeZone(Long userId) {
        if (userId == null) {
            return TimeZone.getDefault();
        }
        String zone = ResourcesUtil.getInstance().getUserTimeZone(userId);
        return zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone);
    }

    /**
     * A calendar set to now in the user's time zone.
     */
    public static Calendar getCalendarPersonalized(Locale locale, Long userId) {
        return Calendar.getInstance(getTimeZone(userId), locale == null ? Locale.getDefault() : locale);
    }

    /**
     * The date text in the pattern, read in the user's time zone, as epoch milliseconds.
     */
    public static long getMilliSecondsPersonalized(String date, String pattern, Long userId) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(getTimeZone(userId));
        return format.parse(date).getTime();
    }

    /**
     * The epoch milliseconds as text in the pattern, in the user's time zone.
     */
    public static String getDatePersonalized(long millis, String pattern, Long userId) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(getTimeZone(userId));
        return format.format(new Date(millis));
    }
}
