package com.dalrolor.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * A report with abnormal results in a family member's (personId) health archive, cached per user
 * (uid). mraid is the report's id.
 */
@Table(name = "HealthyDocExceptionReport")
public class HealthyDocExceptionReport extends BaseEntity {
    @Column(column = "uid")
    public String uid;
    @Column(column = "personId")
    public String personId;
    @Column(column = "mraid")
    public String mraid;
    @Column(column = "date")
    public String date;
    @Column(column = "hospitalName")
    public String hospitalName;
    @Column(column = "deptName")
    public String deptName;
}
