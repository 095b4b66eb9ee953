package com.dalrolor.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * A province or city. uid is the server's area id; type is 0 for the provinces that ChooseArea
 * lists and 1 for the cities that ChooseArea2 lists under their pid.
 */
@Table(name = "Area")
public class Area extends BaseEntity {
    @Column(column = "uid")
    public int uid;
    @Column(column = "name")
    public String name;
    @Column(column = "pid")
    public int pid;
    @Column(column = "iscustomer")
    public int isCustomer;
    @Column(column = "nodelevel")
    public int nodeLevel;
    @Column(column = "type")
    public int type;

    public Area() {
        super();
    }

    public Area(int uid, String name, int pid, int isCustomer, int nodeLevel) {
        super();
        this.uid = uid;
        this.name = name;
        this.pid = pid;
        this.isCustomer = isCustomer;
        this.nodeLevel = nodeLevel;
    }

    public int getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
