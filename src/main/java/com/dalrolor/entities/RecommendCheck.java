package com.dalrolor.entities;

/**
 * A person the user recommended: the registration day, the person's mobile and the user's
 * recommendation total.
 */
public class RecommendCheck {
    public String registerDay;
    public String registerNum;
    public int count;
}
