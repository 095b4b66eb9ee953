/*
 * Turns second-based timestamps, today and yesterday into text, building a new SimpleDateFormat
 * with Locale.CHINA on each call in the default time zone; the get and format methods are second
 * names that only call the others.
 */
package com.dalrolor.common.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts for message lists. Times are given in seconds since 1970. Day texts are
 * "yyyy-MM-dd", so they compare equal for the same day and start with the year.
 */
public class DateUtils2 {
    private static final String DAY = "yyyy-MM-dd";
    private static final String HOUR_MINUTE = "HH:mm";
    private static final String MONTH_DAY = "MM-dd";

    private static String format(String pattern, long seconds) {
        // Multiplying by 1000 gives the milliseconds Date expects: 86400 becomes 86,400,000 ms,
        // which is 2 January 1970 in UTC.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(seconds * 1000));
    }

    private static String dayBefore(int days) {
        Calendar calendar = Calendar.getInstance();
        // Calendar carries across month and year ends, so one day back from 1 March gives the last
        // day of February.
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return new SimpleDateFormat(DAY, Locale.CHINA).format(calendar.getTime());
    }

    public static String todayString() {
        return dayBefore(0);
    }

    /**
     * Counted from the device clock, so the text changes at local midnight.
     */
    public static String yesterdayString() {
        return dayBefore(1);
    }

    public static String dateString(long seconds) {
        return format(DAY, seconds);
    }

    /**
     * Gives only the 24-hour time of day, such as 14:05, with no date part.
     */
    public static String dayString(long seconds) {
        return format(HOUR_MINUTE, seconds);
    }

    public static String monthDayString(long seconds) {
        return format(MONTH_DAY, seconds);
    }

    /**
     * Uses the same pattern as dateString, so both return identical text.
     */
    public static String fullDateString(long seconds) {
        return format(DAY, seconds);
    }

    public static String getToday() {
        return todayString();
    }

    public static String getYesterday() {
        return yesterdayString();
    }

    public static String formatDay(long seconds) {
        return dateString(seconds);
    }

    public static String formatHourMinute(long seconds) {
        return dayString(seconds);
    }

    public static String formatMonthDay(long seconds) {
        return monthDayString(seconds);
    }

    public static String formatYearMonthDay(long seconds) {
        return fullDateString(seconds);
    }
}
