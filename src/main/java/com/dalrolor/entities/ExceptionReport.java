package com.dalrolor.entities;

/**
 * A report with abnormal results as the exception report list sends it; mraid is the report's id.
 */
public class ExceptionReport {
    public String mraid;
    public String date;
    public String hospitalName;
    public String deptName;
}
