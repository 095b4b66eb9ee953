package com.dalrolor.common.utils;

import java.util.Calendar;

/**
 * Month arithmetic for the calendar views. Months are 1 to 12 (0 is taken as December and 13 as
 * January); weekdays are 1 (Monday) to 7 (Sunday).
 */
public class CalendarUtils {

    public boolean isLeapYear(int year) {
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    }

    public int getDaysOfMonth(boolean leapYear, int month) {
        switch (month) {
            case 2:
                return leapYear ? 29 : 28;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            default:
                return 31;
        }
    }

    /**
     * Weekday of the first day of the month.
     */
    public int getWeekdayOfMonth(int year, int month) {
        return getWeekdayOfDate(year, month, 1);
    }

    /**
     * Weekday of the last day of the month, given the month's day count.
     */
    public int getLastWeekdayOfMonth(int year, int month, int daysOfMonth) {
        return getWeekdayOfDate(year, month, daysOfMonth);
    }

    public int getWeekdayOfDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        int weekday = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        return weekday == 0 ? 7 : weekday;
    }
}
