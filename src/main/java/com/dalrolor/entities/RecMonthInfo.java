package com.dalrolor.entities;

/**
 * The user's recommendation result of one month (yyyyMM): the place, the gap to the place above
 * (rangeNum) and how many people were brought in.
 */
public class RecMonthInfo {
    public String status;
    public String month;
    public String ranking;
    public String rangeNum;
    public String count;

    public RecMonthInfo(String status, String month, String ranking, String rangeNum, String count) {
        this.status = status;
        this.month = month;
        this.ranking = ranking;
        this.rangeNum = rangeNum;
        this.count = count;
    }
}
