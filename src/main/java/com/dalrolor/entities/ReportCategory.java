package com.dalrolor.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * A medical report type. rid is the server's type id, which records carry as their type.
 */
@Table(name = "ReportCategory")
public class ReportCategory extends BaseEntity {
    @Column(column = "rid")
    public int rid;
    @Column(column = "name")
    public String name;
}
