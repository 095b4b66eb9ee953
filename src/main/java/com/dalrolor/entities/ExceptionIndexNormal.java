package com.dalrolor.entities;

/**
 * A result of a report that lies within its reference range.
 */
public class ExceptionIndexNormal {
    public String projectName;
    public String checkResult;
    public String compValue;
}
