package com.dalrolor.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * An abnormal test result of a family member (personId) of a user (uid), cached per pair.
 */
@Table(name = "ExceptionIndex")
public class ExceptionIndex extends BaseEntity {
    @Column(column = "uid")
    public String uid;
    @Column(column = "personId")
    public String personId;
    @Column(column = "itemId")
    public String itemId;
    @Column(column = "projectId")
    public String projectId;
    @Column(column = "mraid")
    public String mraid;
    @Column(column = "projectName")
    public String projectName;
    @Column(column = "checkResult")
    public String checkResult;
    @Column(column = "compValue")
    public String compValue;
}
