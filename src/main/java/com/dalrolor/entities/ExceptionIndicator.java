package com.dalrolor.entities;

/**
 * The explanation of one abnormal result: what the item is and, for a high value, its causes,
 * what to watch, the expert's advice and health tips.
 */
public class ExceptionIndicator {
    public String projectName;
    public String compValue;
    public String introduction;
    public String highAbnormalReason;
    public String highFocusObservation;
    public String highExpertAdvice;
    public String highHealthyTips;
}
