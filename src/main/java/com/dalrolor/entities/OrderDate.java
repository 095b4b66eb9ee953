package com.dalrolor.entities;

/**
 * A day on which a doctor works: the date, the day of the week, the work type and whether numbers
 * are left (hasNo).
 */
public class OrderDate {
    public int id;
    public String workDate;
    public int workType;
    public String workWeek;
    public int hasNo;
}
