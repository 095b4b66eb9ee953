package com.dalrolor.entities;

/**
 * A bookable time slot of a doctor's day. workType is 1 for the morning; timeQuantum is the time
 * range; isOrder is 0 once the slot is full.
 */
public class OrderTimeSlot {
    public int id;
    public String timeQuantum;
    public int workType;
    public double registerFee;
    public int isOrder;
}
