package com.dalrolor.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * What a form last held, so it can be filled in again. A row is found by the user (uid), the form
 * (subjection) and the family member it was filled for (personId, a family id).
 */
@Table(name = "CacheInfo")
public class CacheInfo extends BaseEntity {
    @Column(column = "uid")
    public String uid;
    @Column(column = "subjection")
    public String subjection;
    @Column(column = "personId")
    public String personId;
    @Column(column = "hospitalId")
    public String hospitalId;
    @Column(column = "hospitalName")
    public String hospitalName;
    @Column(column = "hospitalCode")
    public String hospitalCode;
    @Column(column = "department")
    public String department;
    @Column(column = "reportType")
    public String reportType;
    @Column(column = "barcode")
    public String barcode;
    @Column(column = "medicalCardNum")
    public String medicalCardNum;
    @Column(column = "phoneNum")
    public String phoneNum;
    @Column(column = "cid")
    public String cid;
    @Column(column = "currentTime")
    public String currentTime;
}
