package com.dalrolor.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * A category of health articles. tid is the server's category id; bsNumber is the article type
 * that the category's articles are stored under.
 */
@Table(name = "ZiXunType")
public class ZiXunType extends BaseEntity {
    @Column(column = "tid")
    public String tid;
    @Column(column = "bsCode")
    public String bsCode;
    @Column(column = "bsName")
    public String bsName;
    @Column(column = "parentId")
    public String parentId;
    @Column(column = "bsLevel")
    public String bsLevel;
    @Column(column = "bsNumber")
    public int bsNumber;

    public ZiXunType() {
        super();
    }

    public ZiXunType(String tid, String bsCode, String bsName, String parentId, String bsLevel, int bsNumber) {
        super();
        this.tid = tid;
        this.bsCode = bsCode;
        this.bsName = bsName;
        this.parentId = parentId;
        this.bsLevel = bsLevel;
        this.bsNumber = bsNumber;
    }
}
