/*
 * Converts date texts to milliseconds and computes day ranges, using the server's default time
 * zone and locale.
 */
package com.adventnet.servicedesk.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * Dates as milliseconds, in the server's time zone.
 */
public class DateTime {

    public static long dateInLong(String date, String pattern) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Non-lenient parsing makes a day 32 throw ParseException instead of rolling into the next
        // month.
        format.setLenient(false);
        return format.parse(date).getTime();
    }

    public static Long convertDateTimeStrToLong(String pattern, String date) throws Exception {
        return dateInLong(date, pattern);
    }

    /** The time the given number of days before now. */
    public static Long getMillisBeforeDays(int days) {
        // 24L makes the product long; with int arithmetic, 30 days (2,592,000,000 ms) would
        // overflow.
        return System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
    }

    /** The first (date1) and last (date2) millisecond of "today" or "yesterday". */
    public static Hashtable<String, Long> determine_From_To_Times(String period) {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // The comparison ignores case, and a null or unknown period throws.
        if ("yesterday".equalsIgnoreCase(period)) {
            start.add(Calendar.DATE, -1);
        } else if (!"today".equalsIgnoreCase(period)) {
            throw new IllegalArgumentException("Unknown period: " + period);
        }
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DATE, 1);
        Hashtable<String, Long> times = new Hashtable<>();
        times.put("date1", start.getTimeInMillis());
        // The end is the next local midnight minus one millisecond, so a day that gains or loses
        // an hour spans 25 or 23 hours.
        times.put("date2", end.getTimeInMillis() - 1);
        return times;
    }

    public static Hashtable<String, Long> getFromToTimes(String period) {
        return determine_From_To_Times(period);
    }
}
