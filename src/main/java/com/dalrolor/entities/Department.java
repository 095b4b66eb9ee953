package com.dalrolor.entities;

import com.google.gson.annotations.SerializedName;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * A hospital department. did is the server's department id and parentid the did of its top
 * department (0 for a top one). subDepartment keeps the JSON text of a top department's children.
 */
@Table(name = "Department")
public class Department extends BaseEntity {
    @Column(column = "did")
    public int did;
    @Column(column = "name")
    public String name;
    @Column(column = "parentid")
    public int parentid;
    @Column(column = "status")
    public String status;
    @Column(column = "disorder")
    public String disorder;
    @SerializedName("departmentname")
    @Column(column = "departmentName")
    public String departmentName;
    @Column(column = "subDepartment")
    public String subDepartment;
    @Column(column = "hospitalId")
    public int hospitalId;

    public Department() {
        super();
    }

    public Department(int did, String name, int parentid, String status, String disorder,
                      String departmentName, String subDepartment) {
        super();
        this.did = did;
        this.name = name;
        this.parentid = parentid;
        this.status = status;
        this.disorder = disorder;
        this.departmentName = departmentName;
        this.subDepartment = subDepartment;
    }
}
