package com.dalrolor.entities;

/**
 * A month page of the recommendation ranking: the year and the two-digit month.
 */
public class MonthItem {
    public String year;
    public String month;
}
