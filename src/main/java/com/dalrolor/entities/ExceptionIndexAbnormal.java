package com.dalrolor.entities;

/**
 * A result of a report that lies outside its reference range.
 */
public class ExceptionIndexAbnormal {
    public String projectName;
    public String checkResult;
    public String compValue;
}
